package com.example.ycblesdkdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Language selection helpers; text translation is delegated to CommercialI18n.
 */
public final class AppI18n {
    private AppI18n() {
    }

    public static String code(Context context) {
        SharedPreferences preference = AppPrefs.of(context);
        // The default "zh-CN" applies only when the key is absent; a null preference object yields
        // "" and then falls through to "zh-CN" below.
        String stored = preference == null ? "" : preference.getString("appLanguage", "zh-CN");
        // A stored bare "zh", an empty value or a missing file all resolve to "zh-CN", so callers
        // never receive an empty code.
        return "zh".equals(stored) || TextUtils.isEmpty(stored) ? "zh-CN" : stored;
    }

    public static boolean isChinese(Context context) {
        // Only the exact "zh-CN" code counts as Chinese after normalisation, so other Chinese
        // variants such as "zh-TW" return false.
        return "zh-CN".equals(code(context));
    }

    /**
     * Returns true as soon as one character falls in a CJK ideograph block; null or empty text
     * returns false.
     */
    public static boolean hasCjk(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Checks single UTF-16 chars, so characters from Extension B, which lie outside the
            // BMP and arrive as surrogate pairs, never match that block here.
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
     * Sorts pairs by the length of their first element, longest first, so longer source phrases
     * are tried before shorter ones they contain.
     */
    private static int compareByLengthDesc(String[] left, String[] right) {
        return Integer.compare(right[0].length(), left[0].length());
    }

    /**
     * Exact-match lookup from a Chinese source string to English; any string not listed is
     * returned unchanged.
     */
    static String en(String source) {
        switch (source) {
            case "指环数据同步":
                return "Ring data sync";
            case "消息和设备提醒":
                return "Messages and device alerts";
            case "读取指环信息":
                return "Reading ring information";
            case "重连已绑定设备":
                return "Reconnect Bound Device";
            case "请选择正确的性别，以便更好地进行健康分析":
                return "Choose the correct gender for better health analysis";
            case "\u2039  返回":
                return "Back";
            case "去添加 \u203a":
                return "Add";
            case "请先阅读并勾选协议":
                return "Please read and agree to the terms first";
            case "管理消息提醒与设备通知":
                return "Manage message reminders and device notifications";
            case "请输入手机号":
                return "Enter phone number";
            case "请输入邀请码":
                return "Enter invite code";
            case "请输入姓名":
                return "Enter name";
            case "个人资料完善":
                return "Complete Profile";
            case "女":
                return "Female";
            case "1天":
                return "1 Day";
            case "7天":
                return "7 Days";
            case "男":
                return "Male";
            case "30天":
                return "30 Days";
            case "断开":
                return "Disconnect";
            case "返回":
                return "Back";
            case "连接":
                return "Connect";
            case "总睡眠":
                return "Total Sleep";
            case "收缩压":
                return "Systolic";
            case "舒张压":
                return "Diastolic";
            case "\u2190 返回":
                return "Back";
            case "选择附近指环即可连接，已绑定设备会保留在列表中。":
                return "Select a nearby ring to connect. Bound devices remain in the list.";
            case "亲友关爱":
                return "Family Care";
            case "亲友请求":
                return "Requests";
            case "体温测量":
                return "Temperature Measure";
            case "刷新数据":
                return "Refresh Data";
            case "压力测量":
                return "Stress Measure";
            case "发送请求":
                return "Send Request";
            case "FAQ、产品手册":
                return "FAQ, product manual";
            case "心率测量":
                return "Heart Rate Measure";
            case "心电测量":
                return "ECG Measure";
            case "我的亲友":
                return "My Family";
            case "指环状态":
                return "Ring Status";
            case "推荐指环":
                return "Recommended Ring";
            case "搜索指环":
                return "Search Ring";
            case "添加亲友":
                return "Add Family";
            case "睡眠详情":
                return "Sleep Details";
            case "蓝牙状态":
                return "Bluetooth status";
            case "血压测量":
                return "Blood Pressure Measure";
            case "血氧测量":
                return "SpO2 Measure";
            case "血糖测量":
                return "Blood Glucose Measure";
            case "重新搜索":
                return "Search Again";
            case "Hi，你的性别是？":
                return "Hi, what is your gender?";
            case "附近设备":
                return "Nearby Device";
            case "请选择列表里的实际指环设备，换手机或换指环时重新搜索后连接即可":
                return "Select the actual ring in the list. Search again when changing phone or ring.";
            case "每小时自动同步指环健康数据":
                return "Automatically sync ring health data every hour";
            case "添加亲友账号":
                return "Add family account";
            case "已绑定设备":
                return "Bound Device";
            case "读取指环信息失败":
                return "Failed to read ring information";
            case "读取指环信息完成":
                return "Ring information loaded";
            case "亲友手机号":
                return "Family phone number";
            case "请输入正确手机号":
                return "Enter a valid phone number";
            default:
                return source;
        }
    }

    /**
     * All public translation goes through CommercialI18n; the local English table is not consulted
     * here.
     */
    public static String tr(Context context, String source) {
        return CommercialI18n.tr(context, source);
    }
}
