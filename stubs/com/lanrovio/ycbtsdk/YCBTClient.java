/*
 * Rings are matched by MAC, ignoring case. A missing or unreadable file acts as one with no rings,
 * so each reply then carries code 1 and a scan reports nothing.
 */
package com.lanrovio.ycbtsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrovio.ycbtsdk.bean.ScanDeviceBean;
import com.lanrovio.ycbtsdk.response.BleDataResponse;
import com.lanrovio.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.lanrovio.ycbtsdk.response.BleScanResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the ring SDK client. There is no ring here: the rings nearby, their device info,
 * supported functions, broadcast readings and health history come from the JSON data file named
 * by the system property "ring.data" (sample: stubs/ring-data.json), read again on every request.
 * Every callback is posted to the main thread; a code of 0 is success, 1 means no connected ring
 * or a MAC that is not nearby.
 */
public final class YCBTClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static BleDeviceToAppDataResponse deviceToApp;
    private static String connectedMac = "";
    private static int scanGeneration;

    private YCBTClient() {
    }

    public static void initClient(Context context, boolean debug) {
        connectedMac = "";
    }

    /**
     * The listener is kept but never called here, so no unrequested data arrives, unlike the SDK,
     * which delivers the ring's pushed data through it.
     */
    public static void deviceToApp(BleDeviceToAppDataResponse response) {
        deviceToApp = response;
    }

    /** Reports every ring in the data file, then stops; a newer scan or stopScanBle drops the rest. */
    public static void startScanBle(BleScanResponse response, int timeoutSeconds) {
        // timeoutSeconds is ignored: the scan ends after the last listed ring, with rings reported
        // 50 ms apart.
        final int generation = ++scanGeneration;
        JSONArray rings = world().optJSONArray("rings");
        for (int i = 0; rings != null && i < rings.length(); i++) {
            JSONObject ring = rings.optJSONObject(i);
            final ScanDeviceBean bean = new ScanDeviceBean(ring.optString("name"), ring.optString("mac"),
                    ring.optInt("rssi", -80), toMap(ring.optJSONObject("broadcast")));
            MAIN.postDelayed(() -> {
                if (generation == scanGeneration) response.onScanResponse(0, bean);
            }, 50L * (i + 1));
        }
    }

    public static void stopScanBle() {
        scanGeneration++;
    }

    public static void connectBle(String mac, BleDataResponse response) {
        boolean nearby = ring(mac) != null;
        if (nearby) connectedMac = mac;
        reply(response, nearby ? 0 : 1, new HashMap<>());
    }

    public static void getDeviceInfo(BleDataResponse response) {
        JSONObject ring = ring(connectedMac);
        reply(response, ring == null ? 1 : 0, ring == null ? null : toMap(ring.optJSONObject("deviceInfo")));
    }

    public static boolean isSupportFunction(String function) {
        JSONObject ring = ring(connectedMac);
        JSONArray functions = ring == null ? null : ring.optJSONArray("functions");
        for (int i = 0; functions != null && i < functions.length(); i++) {
            if (functions.optString(i).equals(function)) return true;
        }
        return false;
    }

    /**
     * In these four setting calls, mode, interval and on are ignored and nothing is applied. The
     * reply only says whether the ring lists the function.
     */
    public static void settingHeartMonitor(int mode, int interval, BleDataResponse response) {
        setting("isHasHeart", response);
    }

    public static void settingTemperatureMonitor(boolean on, int interval, BleDataResponse response) {
        setting("isHasTemp", response);
    }

    public static void settingBloodOxygenModeMonitor(boolean on, int interval, BleDataResponse response) {
        setting("isHasBloodOxygen", response);
    }

    public static void settingBloodPressureMonitor(int mode, int interval, BleDataResponse response) {
        setting("isHasBlood", response);
    }

    /**
     * History of one kind ("sleep", "heart", "bloodPressure", "bloodOxygen", "temperature",
     * "ecg") as resultMap "data": a list of maps, one per record of the data file.
     */
    public static void healthHistoryData(String kind, BleDataResponse response) {
        JSONObject ring = ring(connectedMac);
        if (ring == null) {
            reply(response, 1, null);
            return;
        }
        JSONObject history = ring.optJSONObject("history");
        JSONArray rows = history == null ? null : history.optJSONArray(kind);
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) list.add(toMap(rows.optJSONObject(i)));
        HashMap<String, Object> map = new HashMap<>();
        map.put("data", list);
        reply(response, 0, map);
    }

    private static void setting(String function, BleDataResponse response) {
        reply(response, isSupportFunction(function) ? 0 : 1, new HashMap<>());
    }

    private static void reply(BleDataResponse response, int code, HashMap map) {
        if (response != null) MAIN.post(() -> response.onDataResponse(code, code == 0 ? 1f : 0f, map));
    }

    private static JSONObject ring(String mac) {
        JSONArray rings = world().optJSONArray("rings");
        for (int i = 0; mac != null && rings != null && i < rings.length(); i++) {
            JSONObject ring = rings.optJSONObject(i);
            if (mac.equalsIgnoreCase(ring.optString("mac"))) return ring;
        }
        return null;
    }

    private static JSONObject world() {
        String path = System.getProperty("ring.data", "stubs/ring-data.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) return map;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) value = toMap((JSONObject) value);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    list.add(item instanceof JSONObject ? toMap((JSONObject) item) : item);
                }
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }
}
