/*
 * Reads the stored app language and maps fixed Chinese UI text to English, either as a whole
 * string or phrase by phrase. The pair table EN is built first; the static block then loads it
 * into a hash map for exact lookups and into a copy sorted by source length for substring
 * replacement. Because EN_BY_LENGTH is initialised from EN, EN must stay declared above both
 * lookup fields. en and enPhrases only read these structures after class initialisation. hasCjk is
 * the test enPhrases uses to decide whether every Chinese phrase was replaced.
 */
package com.example.ycblesdkdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Language selection helpers; text translation is delegated to CommercialI18n.
 */
public final class AppI18n {
    private AppI18n() {
    }

    /**
     * Returns the language code, with "zh-CN" as the fallback: when the key is missing, when the
     * stored value is empty or null, and when it is the bare "zh". Any other stored value, such as
     * "en", is returned as it is.
     */
    public static String code(Context context) {
        SharedPreferences preference = AppPrefs.of(context);
        // A null preferences object becomes "", which the next line turns into "zh-CN".
        String stored = preference == null ? "" : preference.getString("appLanguage", "zh-CN");
        return "zh".equals(stored) || TextUtils.isEmpty(stored) ? "zh-CN" : stored;
    }

    /**
     * True only for the exact normalised code "zh-CN", so a stored "zh" also counts as Chinese.
     */
    public static boolean isChinese(Context context) {
        return "zh-CN".equals(code(context));
    }

    /**
     * Checks each UTF-16 char against four ideograph blocks and stops at the first match. Null or
     * empty text gives false. Full-width punctuation is outside these blocks, so "Hi，" alone gives
     * false.
     */
    public static boolean hasCjk(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders pairs by source length, longest first. Equal lengths compare as 0, and Arrays.sort on
     * objects is stable, so ties keep their order from EN. For example, "读取指环信息失败" (8 chars) sorts
     * ahead of "读取指环信息" (6 chars), so the longer phrase is replaced whole before the shorter one
     * can split it.
     */
    private static int compareByLengthDesc(String[] left, String[] right) {
        return Integer.compare(right[0].length(), left[0].length());
    }

    /**
     * The English table: each pair is a Chinese source text and its English, for the fixed texts
     * that the app's pages, dialogs, toasts and content descriptions show.
     */
    private static final String[][] EN = {
            {"指环数据同步", "Ring data sync"},
            {"消息和设备提醒", "Messages and device alerts"},
            {"读取指环信息", "Reading ring information"},
            {"重连已绑定设备", "Reconnect Bound Device"},
            {"请选择正确的性别，以便更好地进行健康分析", "Choose the correct gender for better health analysis"},
            {"\u2039  返回", "Back"},
            {"去添加 \u203a", "Add"},
            {"请先阅读并勾选协议", "Please read and agree to the terms first"},
            {"管理消息提醒与设备通知", "Manage message reminders and device notifications"},
            {"请输入手机号", "Enter phone number"},
            {"请输入邀请码", "Enter invite code"},
            {"请输入姓名", "Enter name"},
            {"个人资料完善", "Complete Profile"},
            {"女", "Female"},
            {"1天", "1 Day"},
            {"7天", "7 Days"},
            {"男", "Male"},
            {"30天", "30 Days"},
            {"断开", "Disconnect"},
            {"返回", "Back"},
            {"连接", "Connect"},
            {"总睡眠", "Total Sleep"},
            {"收缩压", "Systolic"},
            {"舒张压", "Diastolic"},
            {"\u2190 返回", "Back"},
            {"选择附近指环即可连接，已绑定设备会保留在列表中。", "Select a nearby ring to connect. Bound devices remain in the list."},
            {"亲友关爱", "Family Care"},
            {"亲友请求", "Requests"},
            {"体温测量", "Temperature Measure"},
            {"刷新数据", "Refresh Data"},
            {"压力测量", "Stress Measure"},
            {"发送请求", "Send Request"},
            {"FAQ、产品手册", "FAQ, product manual"},
            {"心率测量", "Heart Rate Measure"},
            {"心电测量", "ECG Measure"},
            {"我的亲友", "My Family"},
            {"指环状态", "Ring Status"},
            {"推荐指环", "Recommended Ring"},
            {"搜索指环", "Search Ring"},
            {"添加亲友", "Add Family"},
            {"睡眠详情", "Sleep Details"},
            {"蓝牙状态", "Bluetooth status"},
            {"血压测量", "Blood Pressure Measure"},
            {"血氧测量", "SpO2 Measure"},
            {"血糖测量", "Blood Glucose Measure"},
            {"重新搜索", "Search Again"},
            {"Hi，你的性别是？", "Hi, what is your gender?"},
            {"附近设备", "Nearby Device"},
            {"请选择列表里的实际指环设备，换手机或换指环时重新搜索后连接即可", "Select the actual ring in the list. Search again when changing phone or ring."},
            {"每小时自动同步指环健康数据", "Automatically sync ring health data every hour"},
            {"添加亲友账号", "Add family account"},
            {"已绑定设备", "Bound Device"},
            {"读取指环信息失败", "Failed to read ring information"},
            {"读取指环信息完成", "Ring information loaded"},
            {"亲友手机号", "Family phone number"},
            {"请输入正确手机号", "Enter a valid phone number"},
            {"首页", "Home"},
            {"我的", "Me"},
            {"心率", "Heart Rate"},
            {"血压", "Blood Pressure"},
            {"血氧", "SpO2"},
            {"体温", "Temperature"},
            {"次/分", "bpm"},
            {"小时", " h "},
            {"分钟", " min"},
            {"睡眠评分", "Sleep score"},
            {"心电", "ECG"},
            {"上传", "Uploaded"},
            {"平均", "Average"},
            {"最低", "Lowest"},
            {"最高", "Highest"},
            {"请先绑定指环", "Please bind a ring first"},
            {"暂无数据", "No data"},
            {"头像", "Avatar"},
            {"网络请求失败，请稍后再试", "Network request failed. Please try again later."},
            {"请求失败", "Request failed"},
            {"同步完成", "Sync complete"},
            {"同步超时，请稍后重试", "Sync timed out. Please try again later."},
            {"历史睡眠记录", "Sleep History"},
            {"加载中...", "Loading..."},
            {"未登录", "Not signed in"},
            {"暂无历史记录", "No history yet"},
            {"浅睡", "Light"},
            {"深睡", "Deep"},
            {"清醒", "Awake"},
            {"快速眼动", "REM"},
            {"约", "~"},
            {"时间轴按分段时长推算，与后台同款颜色图例", "Timeline estimated from segment lengths, colours as in the console legend"},
            {"时间轴来自设备分段起止时间", "Timeline from the ring's segment start and end times"},
            {"暂无睡眠分段图", "No sleep stage chart"},
            {"暂无趋势数据", "No trend data"},
            {"进入", "Open"},
            {"调整头像", "Adjust Avatar"},
            {"正在加载图片…", "Loading image…"},
            {"图片读取失败，请重新选择", "Could not read the image. Please choose another."},
            {"拖动图片调整位置，双指缩放大小", "Drag to position the image, pinch to resize"},
            {"取消", "Cancel"},
            {"确定", "OK"},
            {"头像保存失败，请重试", "Could not save the avatar. Please try again."},
            {"头像已更新", "Avatar updated"},
            {"输入或按住说话", "Type or hold to talk"},
            {"已添加图片，请输入问题后发送", "Image added. Type your question and send"},
            {"请按住左侧语音键说话，松开后转文字", "Hold the voice key to talk, release to convert"},
            {"正在录音，松开后转文字...", "Recording, release to convert..."},
            {"正在转换文字...", "Converting to text..."},
            {"正在准备离线语音，请继续按住...", "Preparing offline speech, keep holding..."},
            {"打开语音输入", "Open voice input"},
            {"按住说话，松开转文字", "Hold to talk, release to convert"},
            {"正在录音，松开转文字", "Recording, release to convert"},
            {"需要麦克风权限才能使用语音输入", "Voice input needs microphone access"},
            {"麦克风权限已开启，请再次按住说话", "Microphone access is on. Hold to talk again."},
            {"语音输入框未就绪，请稍后再试", "Voice input is not ready. Please try again later."},
            {"离线语音首次初始化中，请稍后再按住说话", "Offline speech is starting for the first time. Hold to talk again shortly."},
            {"离线语音启动失败，请确认麦克风未被其他应用占用", "Offline speech failed to start. Make sure no other app is using the microphone."},
            {"离线语音初始化失败，请重新打开应用后再试", "Offline speech failed to start. Reopen the app and try again."},
            {"没有识别到语音，请靠近麦克风再试一次", "No speech recognized. Move closer to the microphone and try again."},
            {"语音结果无法写入输入框", "Could not write the speech result into the input box"},
            {"无法请求麦克风权限", "Cannot request microphone access"},
            {"AI咨询已就绪", "AI consult ready"},
            {"语音输入", "Voice input"},
            {"添加图片", "Add image"},
            {"从相册添加照片", "Add photo from gallery"},
            {"发送", "Send"},
            {"思考完成", "Completed"},
            {"思考中", "Thinking"},
            {"生成今日健康报告分析", "Generate today's health report"},
            {"生成近三天健康分析", "Generate a three-day health analysis"},
            {"请结合我的健康数据分析", "Analyze my health data"},
            {"待发送图片，点击查看大图", "Image to send, tap to enlarge"},
            {"删除待发送图片", "Remove the image to send"},
            {"图片预览，可双指缩放", "Image preview, pinch to zoom"},
            {"关闭图片预览", "Close image preview"},
            {"已发送图片，点击查看大图", "Sent image, tap to enlarge"},
            {"账号", "Account"},
            {"密码", "Password"},
            {"忘记密码", "Forgot password"},
            {"我已阅读并同意用户协议和隐私政策", "I have read and agree to the User Agreement and Privacy Policy"},
            {"登录", "Sign In"},
            {"没有账号", "No account?"},
            {"去注册", "Sign up"},
            {"找回密码", "Reset Password"},
            {"注册", "Sign Up"},
            {"验证码", "Code"},
            {"设置新密码", "New password"},
            {"确认", "Confirm"},
            {"创建账号", "Create Account"},
            {"已有账号", "Have an account?"},
            {"去登录", "Sign in"},
            {"页面素材加载失败", "Could not load the page images"},
            {"输入手机号", "Enter phone number"},
            {"6-16位数字", "6-16 digits"},
            {"4位数字", "4 digits"},
            {"验证码已发送", "Code sent"},
            {"测试验证码：", "Test code: "},
            {"请稍后再试", "Please try again later"},
            {"获取验证码", "Get code"},
            {"重新获取", "Resend "},
            {"请输入6-16位数字密码", "Enter a 6-16 digit password"},
            {"请输入4位验证码", "Enter the 4-digit code"},
            {"登录成功", "Signed in"},
            {"用户协议", "User Agreement"},
            {"隐私政策", "Privacy Policy"},
            {"请仔细阅读以下内容", "Please read the following carefully"},
            {LegalTexts.body(LegalTexts.TYPE_USER), LegalTexts.userAgreementEn()},
            {LegalTexts.body(LegalTexts.TYPE_PRIVACY), LegalTexts.privacyPolicyEn()},
    };
    /**
     * Exact source-to-English map for en. If a source appeared twice in EN, the later pair would
     * overwrite the earlier one.
     */
    private static final Map<String, String> EN_BY_SOURCE = new HashMap<>();
    /**
     * A shallow clone: the inner pair arrays are shared with EN, and only this outer array is
     * reordered. EN itself therefore keeps its declared order.
     */
    private static final String[][] EN_BY_LENGTH = EN.clone();

    static {
        // Fills the exact-match map once, when the class is first used.
        for (String[] pair : EN) EN_BY_SOURCE.put(pair[0], pair[1]);
        // Sorts once so that every enPhrases call tries longer keys before shorter ones.
        Arrays.sort(EN_BY_LENGTH, AppI18n::compareByLengthDesc);
    }

    /**
     * Whole-string lookup only: text that merely contains a table phrase is returned untranslated.
     * A null source is also returned as null, because HashMap.get(null) finds no pair.
     */
    static String en(String source) {
        String english = EN_BY_SOURCE.get(source);
        return english == null ? source : english;
    }

    /**
     * Replaces the table's phrases inside the text, longest first, so "6小时20分钟" becomes
     * "6 h 20 min". Text that keeps CJK after that, such as what a user typed or a server sent,
     * is returned unchanged.
     */
    static String enPhrases(String source) {
        String text = source;
        // Applies every pair in turn, each to the output of the previous one. For "约7天", "7天" (2
        // chars) is replaced before "约" (1 char), which gives "~7 Days". source must not be null,
        // because replace is called on it.
        for (String[] pair : EN_BY_LENGTH) text = text.replace(pair[0], pair[1]);
        // Returns the original string rather than a half-translated mix. For "血压偏高", "血压" becomes
        // "Blood Pressure" but "偏高" has no pair and stays CJK, so "血压偏高" comes back.
        return hasCjk(text) ? source : text;
    }

    /**
     * The public text entry point; the English lookups above are package-private and are not used
     * by this method.
     */
    public static String tr(Context context, String source) {
        return CommercialI18n.tr(context, source);
    }
}
