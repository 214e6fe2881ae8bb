/*
 * Steers AI health responses toward English when the app language is not Chinese. prepareRequest
 * adds English language fields and a mode-specific system prompt to the request body.
 * normalizeResponse swaps a failed reply that contains non-Latin script for a canned English
 * report. The language comes from CommercialI18n through reflection, then from saved preferences,
 * and defaults to Chinese; the mode is read from the activity's aiFamMode field.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class AifEnglishAiResponsePatch {
    private AifEnglishAiResponsePatch() {
    }

    public static void prepareRequest(Activity activity, JSONObject body, String fallbackAiFamMode) {
        // Leaves the body untouched for Chinese locales or a null body. A failed put is swallowed,
        // so the body may be left partly filled.
        if (!usesEnglishAi(activity) || body == null) return;
        try {
            body.put("language", "en");
            body.put("locale", "en");
            body.put("responseLanguage", "en");
            body.put("systemPrompt", englishPrompt(fallbackAiFamMode));
            body.put("contextHint", "Respond in English only. Do not use any other language. Use clear headings and practical health guidance.");
        } catch (Throwable ignored) {
        }
    }

    // Replaces a non-English reply with an English fallback when the request did not succeed.
    public static String normalizeResponse(Activity activity, String text, boolean apiSuccess) {
        // A single matching character anywhere in the text is enough to trigger the fallback.
        if (apiSuccess || !usesEnglishAi(activity) || !containsNonEnglishScript(text)) return text;
        return englishFallback(currentMode(activity));
    }

    public static String aiText(Activity activity, String zh, String en) {
        return usesEnglishAi(activity) ? en : zh;
    }

    /**
     * Any code that does not start with "zh" after normalizing counts as English: "zh_TW" becomes
     * "zh-tw" and returns false, while "ja" returns true. A null activity resolves to "zh-CN", so
     * it returns false.
     */
    public static boolean usesEnglishAi(Activity activity) {
        String code = languageCode(activity).trim().replace('_', '-').toLowerCase();
        return !code.startsWith("zh");
    }

    private static String languageCode(Activity activity) {
        if (activity == null) return "zh-CN";
        try {
            // The class is looked up by name and the static method is invoked with a null
            // receiver, so a missing class or method only drops through to the preferences lookup.
            Class<?> commercial = Class.forName("com.example.ycblesdkdemo.CommercialI18n");
            Method method = commercial.getMethod("code", Context.class);
            Object value = method.invoke(null, activity);
            if (value instanceof String && !TextUtils.isEmpty(((String) value).trim())) {
                return ((String) value).trim();
            }
        } catch (Throwable ignored) {
        }
        try {
            String saved = activity.getApplicationContext()
                    .getSharedPreferences("ring_apk", Context.MODE_PRIVATE)
                    .getString("appLanguage", "");
            // An empty or absent saved value, or any error while reading preferences, defaults to
            // "zh-CN".
            return !TextUtils.isEmpty(saved) ? saved.trim() : "zh-CN";
        } catch (Throwable ignored) {
            return "zh-CN";
        }
    }

    /**
     * Any failure or non-string value yields "consult", which selects the general consultation
     * texts.
     */
    private static String currentMode(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("aiFamMode");
            field.setAccessible(true);
            Object value = field.get(activity);
            return value instanceof String ? (String) value : "consult";
        } catch (Throwable ignored) {
            return "consult";
        }
    }

    // Detects CJK, Kana, Hangul, Greek/Cyrillic, Hebrew/Arabic, Devanagari and Thai characters.
    private static boolean containsNonEnglishScript(String value) {
        // Each UTF-16 unit is tested on its own. Accented Latin letters fall outside every range
        // and do not count.
        if (TextUtils.isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 0x3400 && ch <= 0x9FFF)
                    || (ch >= 0xF900 && ch <= 0xFAFF)
                    || (ch >= 0x3040 && ch <= 0x30FF)
                    || (ch >= 0xAC00 && ch <= 0xD7AF)
                    || (ch >= 0x0370 && ch <= 0x052F)
                    || (ch >= 0x0590 && ch <= 0x08FF)
                    || (ch >= 0x0900 && ch <= 0x097F)
                    || (ch >= 0x0E00 && ch <= 0x0E7F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "today_report" and "three_day_report" get report templates. Every other mode, including
     * null, gets the general consultation prompt.
     */
    private static String englishPrompt(String mode) {
        if ("today_report".equals(mode)) {
            return "You are an AI health consultant. Respond in English only. Follow the AI health analysis template: personalized greeting and date, relevant historical examination with age, Sleep, Vital Signs, Activity and Stress, then numbered Health Recommendations. Never invent missing values.";
        }
        if ("three_day_report".equals(mode)) {
            return "You are an AI health consultant. Respond in English only. Follow the AI health analysis template and compare the most recent three days: personalized greeting and date, relevant historical examination with age, Sleep, Vital Signs, Activity and Stress, then numbered Health Recommendations. Never invent missing values.";
        }
        return "You are an AI health consultant. Respond in English only. Use the user's health profile, historical data, current question, and image when available to provide professional, practical health guidance. Do not use any other language.";
    }

    /**
     * Matches the same modes as englishPrompt, and each text ends with the same AI-content
     * disclaimer.
     */
    private static String englishFallback(String mode) {
        if ("today_report".equals(mode)) {
            return "Today's Health Report\n\nSleep\nSleep data may still be syncing.\n\nVital Signs\nSome vital-sign measurements may still be syncing.\n\nActivity and Stress\nActivity or stress measurements may still be syncing.\n\nHealth Recommendations\n1. Keep wearing and synchronizing the device.\n2. Review trends rather than a single reading.\n3. Seek medical care promptly for severe or persistent symptoms.\n\n**Content is generated by AI and is for health reference only. It is not a basis for diagnosis or treatment. If you feel unwell, seek medical care promptly.**";
        }
        if ("three_day_report".equals(mode)) {
            return "Three-Day Health Report\n\nSleep\nThere is not enough synchronized sleep data for a reliable three-day comparison.\n\nVital Signs\nSome vital-sign measurements may still be syncing.\n\nActivity and Stress\nActivity or stress measurements may still be syncing.\n\nHealth Recommendations\n1. Wear the device consistently and allow each day to finish syncing.\n2. Maintain regular sleep, hydration, meals, and activity.\n3. Seek medical care promptly for severe or persistent symptoms.\n\n**Content is generated by AI and is for health reference only. It is not a basis for diagnosis or treatment. If you feel unwell, seek medical care promptly.**";
        }
        return "AI Health Consultation\n\nYour health question has been received. Please continue wearing and synchronizing your device so the consultation can use a more complete health trend. Seek medical care promptly for severe or persistent symptoms.\n\n**Content is generated by AI and is for health reference only. It is not a basis for diagnosis or treatment. If you feel unwell, seek medical care promptly.**";
    }
}
