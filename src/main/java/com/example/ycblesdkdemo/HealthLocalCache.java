/*
 * Keeps the latest sleep summary and the latest ECG record as JSON strings in SharedPreferences,
 * each with a text timestamp of when it was saved, and reads them back. Every key gets a suffix
 * built from the stored "phone" and "deviceName" values, so a load only finds what was saved while
 * both values were the same. The save methods skip records with no usable data and drop the write
 * on a JSONException. The load methods return null when nothing, or text that is not valid JSON,
 * is stored.
 */
package com.example.ycblesdkdemo;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HealthLocalCache {
    /**
     * Base key names only; the key actually stored is one of these plus the phone and device
     * suffix from scopedKey.
     */
    private static final String KEY_SLEEP = "cache_sleep_json";
    private static final String KEY_SLEEP_AT = "cache_sleep_saved_at";
    private static final String KEY_ECG = "cache_ecg_json";
    private static final String KEY_ECG_AT = "cache_ecg_saved_at";

    private HealthLocalCache() {
    }

    public static void saveSleep(SharedPreferences sp, JSONObject sleep) {
        if (sp == null || sleep == null) return;
        JSONArray segments = sleep.optJSONArray("sleepSegments");
        int minutes = sleep.optInt("sleepMinutes", 0);
        // A record is stored only if it has at least one segment or a positive sleepMinutes;
        // otherwise the earlier cached entry stays. For example, an empty segment array with 0
        // minutes writes nothing.
        if ((segments == null || segments.length() == 0) && minutes <= 0) return;
        try {
            JSONObject cache = new JSONObject();
            cache.put("date", sleep.optString("date", ""));
            cache.put("sleepMinutes", minutes);
            cache.put("deepSleepMinutes", sleep.optInt("deepSleepMinutes", 0));
            cache.put("lightSleepMinutes", sleep.optInt("lightSleepMinutes", 0));
            cache.put("remSleepMinutes", sleep.optInt("remSleepMinutes", 0));
            cache.put("wakeMinutes", sleep.optInt("wakeMinutes", 0));
            // Without segments the key is left out, so a loaded object may lack "sleepSegments".
            if (segments != null && segments.length() > 0) {
                cache.put("sleepSegments", segments);
            }
            // Data and timestamp go through one editor, so apply() commits them together, without
            // blocking.
            sp.edit().putString(scopedKey(sp, KEY_SLEEP), cache.toString())
                    .putString(scopedKey(sp, KEY_SLEEP_AT), nowText())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    public static JSONObject loadSleep(SharedPreferences sp) {
        return parseObject(sp == null ? "" : sp.getString(scopedKey(sp, KEY_SLEEP), ""));
    }

    public static void saveEcg(SharedPreferences sp, JSONObject ecg) {
        if (sp == null || ecg == null) return;
        JSONArray wave = ecg.optJSONArray("ecgWaveform");
        // A waveform with fewer than 20 samples is not cached, and the previous ECG entry stays.
        if (wave == null || wave.length() < 20) return;
        try {
            JSONObject cache = new JSONObject();
            cache.put("ecgAt", ecg.optString("ecgAt", ""));
            // Each field falls back to an alias key. Input {"ecgHrv":45} stores hrv=45 and
            // ecgHrv=45. If both keys are present, each keeps its own value.
            cache.put("ecgHeart", ecg.optInt("ecgHeart", ecg.optInt("heartRate", 0)));
            cache.put("hrv", ecg.optInt("hrv", ecg.optInt("ecgHrv", 0)));
            cache.put("ecgHrv", ecg.optInt("ecgHrv", ecg.optInt("hrv", 0)));
            cache.put("systolic", ecg.optInt("systolic", 0));
            cache.put("diastolic", ecg.optInt("diastolic", 0));
            cache.put("bloodPressure", ecg.optString("bloodPressure", ""));
            cache.put("ecgWaveform", wave);
            sp.edit().putString(scopedKey(sp, KEY_ECG), cache.toString())
                    .putString(scopedKey(sp, KEY_ECG_AT), nowText())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    public static JSONObject loadEcg(SharedPreferences sp) {
        return parseObject(sp == null ? "" : sp.getString(scopedKey(sp, KEY_ECG), ""));
    }

    public static String loadSleepSavedAt(SharedPreferences sp) {
        return sp == null ? "" : sp.getString(scopedKey(sp, KEY_SLEEP_AT), "");
    }

    public static String loadEcgSavedAt(SharedPreferences sp) {
        return sp == null ? "" : sp.getString(scopedKey(sp, KEY_ECG_AT), "");
    }

    // Cache entries are kept separately per stored phone and device name.
    private static String scopedKey(SharedPreferences sp, String key) {
        if (sp == null) return key;
        String phone = sp.getString("phone", "");
        String device = sp.getString("deviceName", "");
        // Phone " 138 0000 " and device "Ring-A1" give "cache_sleep_json_138_0000_Ring-A1". With
        // neither stored, the key is "cache_sleep_json__".
        return key + "_" + cleanScopePart(phone) + "_" + cleanScopePart(device);
    }

    private static String cleanScopePart(String value) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.isEmpty()) return "";
        // Every character outside ASCII letters, digits, underscore and hyphen, including spaces
        // and non-Latin letters, becomes an underscore.
        return clean.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String nowText() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared. The
        // time uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static JSONObject parseObject(String value) {
        if (TextUtils.isEmpty(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return null;
        }
    }
}
