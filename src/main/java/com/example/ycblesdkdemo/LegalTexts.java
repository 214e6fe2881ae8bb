/*
 * Builds the in-app user agreement and privacy policy as plain strings. A type key chooses between
 * them, and the build-time brand check fills in the app name and operator. The public title and
 * body methods treat only the privacy key as the privacy policy; any other value, null included,
 * yields the user agreement. The Context overloads pass the Chinese text through
 * CommercialI18n.tr, while the English texts are reached through their own methods. Sections are
 * separated by blank lines so they read as separate paragraphs.
 */
package com.example.ycblesdkdemo;

import android.content.Context;

final class LegalTexts {
    /**
     * These are the keys callers pass as the type. Only TYPE_PRIVACY is ever compared, so
     * TYPE_USER works only as a readable name for the default.
     */
    static final String TYPE_USER = "user";
    static final String TYPE_PRIVACY = "privacy";

    /**
     * There are no instances; every member is static.
     */
    private LegalTexts() {
    }

    /**
     * Returns the Chinese title for the type. The constant comes first in equals, so a null type
     * is allowed and falls back to the user agreement title.
     */
    static String title(String type) {
        return TYPE_PRIVACY.equals(type) ? "隐私政策" : "用户协议";
    }

    /**
     * Makes the same choice as title, so a given type always gets a matching title and body.
     */
    static String body(String type) {
        return TYPE_PRIVACY.equals(type) ? privacyPolicy() : userAgreement();
    }

    // The brand is fixed at build time, so this always selects the AiFam texts.
    private static boolean isAiFam() {
        return BuildConfig.APP_BRAND.equalsIgnoreCase("AiFam");
    }

    /**
     * Each helper re-runs the brand check, so all brand-dependent names in one text come from the
     * same branch.
     */
    private static String appName() {
        return isAiFam() ? "AiFam" : "启航健";
    }

    private static String operator() {
        return isAiFam() ? "示例科技有限公司" : "示例健康科技（运营主体以 App 内公示为准）";
    }

    /**
     * This English operator name is used only by the English texts and has to be changed together
     * with operator when a brand's name changes.
     */
    private static String operatorEn() {
        return isAiFam() ? "Example Technology Co., Ltd." : "Example Health Technology";
    }

    /**
     * This shared closing line points users to the Me page. Only the Chinese texts use it; the
     * English ones spell out their own line.
     */
    private static String contact() {
        return "请通过「我的」页面与我们联系。";
    }

    /**
     * The text is assembled on each call rather than cached, so changes in the brand helpers show
     * up with no other edits. Section headings use Chinese ordinal numerals.
     */
    private static String userAgreement() {
        return "更新日期：2026年6月17日\n\n"
                + "一、协议说明\n"
                + "欢迎使用 " + appName() + "（以下简称「本服务」）。本协议由您与" + operator() + "（以下简称「我们」）订立。\n"
                + "请您在注册、登录或使用前仔细阅读并充分理解本协议；如您不同意，请勿使用本服务。\n"
                + "您勾选同意或实际使用本服务，即表示您已阅读并同意受本协议约束。\n\n"
                + "二、服务内容\n"
                + "本服务向您提供健康指环设备绑定、体征数据同步与展示、健康趋势分析、亲友关注、消息提醒等功能。具体功能以实际版本为准。\n"
                + "本服务展示的健康数据仅供参考，不能替代专业医疗诊断、治疗或紧急救助。如有不适，请及时就医。\n\n"
                + "三、账号与邀请码\n"
                + "您应使用真实、有效的手机号码及合法取得的邀请码完成注册/登录。\n"
                + "您应妥善保管账号信息，并对账号下的操作行为负责。\n\n"
                + "四、用户行为规范\n"
                + "您不得利用本服务从事违法违规活动，不得干扰服务正常运行，不得未经授权访问、抓取或传播他人数据。\n\n"
                + "五、知识产权\n"
                + "本服务中的界面、标识、文案、软件及相关内容的知识产权归我们或权利人所有。未经授权，不得复制、修改、传播或用于商业用途。\n\n"
                + "六、免责声明\n"
                + "因网络、设备、第三方服务、不可抗力等导致的服务中断或数据延迟，我们将在合理范围内协助处理。\n"
                + "设备测量结果可能受佩戴方式、环境等因素影响，请以实际使用说明为准。\n\n"
                + "七、联系我们\n"
                + contact();
    }

    /**
     * Names the operator twice, in the introduction and in the closing line. It ends with the
     * filing lines that the English version repeats word for word.
     */
    private static String privacyPolicy() {
        return "更新日期：2026年6月17日\n\n"
                + "一、引言\n"
                + operator() + "重视您的个人信息保护。本政策说明 " + appName() + " 如何收集、使用、存储与保护您的个人信息，以及您享有的权利。\n\n"
                + "二、我们收集的信息\n"
                + "1. 账号信息：手机号码、邀请码，用于注册登录与账号归属识别。\n"
                + "2. 个人资料：昵称、性别、生日、身高、体重等，用于健康分析展示。\n"
                + "3. 设备与健康数据：指环连接信息、电量、心率、血氧、睡眠、步数、体温、血压等体征数据，用于同步、展示与趋势分析。\n"
                + "4. 蓝牙与位置权限：用于搜索、连接附近指环设备，并按系统要求申请。\n"
                + "5. 日志信息：为保障服务安全与稳定，我们可能记录设备型号、系统版本、操作日志等。\n\n"
                + "三、信息使用目的\n"
                + "我们仅在实现登录、设备绑定、健康数据同步展示、亲友关注、提醒、客服支持、安全风控与合规要求所必需的范围内使用您的信息。\n\n"
                + "四、信息共享与披露\n"
                + "我们不会向第三方出售您的个人信息。仅在获得您明确同意、法律法规要求，或与授权合作伙伴共享实现功能所必需的最少信息时进行共享。\n\n"
                + "五、信息存储与安全\n"
                + "我们在中华人民共和国境内存储数据，并采取加密传输、访问控制等安全措施保护您的信息。\n\n"
                + "六、您的权利\n"
                + "您有权查询、更正、删除您的个人资料，撤回授权，注销账号，或就隐私问题联系我们。\n\n"
                + "七、政策更新\n"
                + "我们可能适时更新本政策，更新后将在应用内展示。重大变更将以显著方式提示您重新阅读并确认。\n\n"
                + "运营主体：" + operator() + "。\n\n"
                + "应用备案号：京ICP备2026041786号-3A\n"
                + "备案查询：https://beian.miit.gov.cn/";
    }

    /**
     * English counterpart of the user agreement; AppI18n's table pairs it with the Chinese body,
     * so it has to be kept in step by hand.
     */
    static String userAgreementEn() {
        // Uses operatorEn instead of operator and has no shared contact helper, so edits to the
        // Chinese body must be mirrored here by hand.
        return "Updated: June 17, 2026\n\n"
                + "1. Agreement\n"
                + "Welcome to " + appName() + ". This agreement is made between you and " + operatorEn() + ". "
                + "Please read it carefully before registration, login or use.\n\n"
                + "2. Services\n"
                + "The app provides smart ring binding, health data sync and display, trend analysis, family care and message reminders. "
                + "Health data is for reference only and does not replace medical diagnosis or emergency care.\n\n"
                + "3. Account\n"
                + "Please use a real and valid phone number and a legitimate invite code. You are responsible for actions under your account.\n\n"
                + "4. User Conduct\n"
                + "Do not use the service for illegal activities, interfere with normal operation, or access, collect or disclose other users' data without authorization.\n\n"
                + "5. Intellectual Property\n"
                + "The interface, marks, text, software and related content belong to us or the right holders. Do not copy, modify, distribute or use them commercially without authorization.\n\n"
                + "6. Disclaimer\n"
                + "Network, device, third-party service or force majeure issues may cause interruptions or data delays. Measurement results may be affected by wearing method and environment.\n\n"
                + "7. Contact\n"
                + "Contact us from Me in the app.";
    }

    /**
     * English counterpart of the privacy policy, with the same filing lines as the Chinese one;
     * AppI18n's table pairs it with the Chinese body.
     */
    static String privacyPolicyEn() {
        // Both operator mentions go through operatorEn, matching the two operator mentions in the
        // Chinese policy.
        return "Updated: June 17, 2026\n\n"
                + "1. Introduction\n"
                + operatorEn() + " values your privacy. This policy explains how " + appName()
                + " collects, uses, stores and protects your personal information and your rights.\n\n"
                + "2. Information We Collect\n"
                + "Account information such as phone number and invite code; profile information such as nickname, gender, birthday, height and weight; "
                + "device and health data such as ring connection, battery, heart rate, SpO2, sleep, steps, temperature and blood pressure; "
                + "Bluetooth and location permissions used to find and connect nearby ring devices; and necessary logs for security and stability.\n\n"
                + "3. Use of Information\n"
                + "We use information only as needed for login, device binding, health data sync and display, family care, reminders, support, security and compliance.\n\n"
                + "4. Sharing\n"
                + "We do not sell your personal information. We share only when you authorize it, when required by law, or when necessary with authorized partners to provide the service.\n\n"
                + "5. Storage and Security\n"
                + "Data is stored in mainland China with security measures such as encrypted transmission and access control.\n\n"
                + "6. Your Rights\n"
                + "You may view, correct or delete your profile, withdraw authorization, close your account, or contact us about privacy questions.\n\n"
                + "7. Updates\n"
                + "We may update this policy in the app. Material changes will be highlighted.\n\n"
                + "Operator: " + operatorEn() + ".\n\n"
                + "App filing: 京ICP备2026041786号-3A\n"
                + "Record query: https://beian.miit.gov.cn/";
    }

    /**
     * Looks up the Chinese body for the type, then hands it to CommercialI18n.tr together with the
     * context.
     */
    static String body(Context context, String type) {
        return CommercialI18n.tr(context, body(type));
    }

    /**
     * Takes the same path as body(Context, String), but for the title.
     */
    static String title(Context context, String type) {
        return CommercialI18n.tr(context, title(type));
    }
}
