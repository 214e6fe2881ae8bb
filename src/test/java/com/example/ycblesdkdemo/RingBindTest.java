/*
 * Covers finding and binding a ring, how the ring graphic is drawn and animated, the chain that
 * turns on background monitors, the nearby-device permission refusal and live measurement. Ring
 * SDK calls are checked through their "RingHealth" log lines, which monitorLogs counts, and
 * through what lands in preferences and on the server. Most tests grant BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT before scanning; the refusal test does not, so the app has to ask and is then
 * denied. Device names, the MAC and readings such as 76 come from the ring data the test
 * environment supplies, which the monitor chain test replaces through the ring.data system
 * property.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.lanrovio.ycbtsdk.bean.ScanDeviceBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

public class RingBindTest extends AppTestBase {
    private static void grantNearby() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static MainActivity openBindPage(String phone) {
        prefs().edit().putBoolean("loggedIn", true).putString("phone", phone).commit();
        MainActivity activity = startApp();
        activity.showMine();
        click(page(activity), "搜索指环");
        assertEquals("BIND", activity.screen);
        return activity;
    }

    static View page(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Counts only successful calls, logged as the setting name followed by " code=0", so failed
     * attempts are not counted.
     */
    private static int monitorLogs(String setting) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RingHealth")) {
            if (item.msg.startsWith(setting + " code=0")) count++;
        }
        return count;
    }

    @Test
    public void bindingARingStoresItAndItsInfoThenSetsTheMonitors() throws Exception {
        grantNearby();
        String phone = newPhone();
        MainActivity activity = openBindPage(phone);
        click(page(activity), "重新搜索");
        waitUntil("scan", () -> shows(page(activity), "Band Pro") && shows(page(activity), "R20-1A2B"));
        // The ring must come first in traversal order, above the band, and its top must not be
        // negative.
        assertTrue("likely ring listed first", findText(page(activity), "R20-1A2B").getTop() >= 0
                && texts(page(activity)).indexOf(findText(page(activity), "R20-1A2B"))
                < texts(page(activity)).indexOf(findText(page(activity), "Band Pro")));
        click(page(activity), "R20-1A2B");
        // The blood-pressure monitor is awaited because the other assertions depend on binding and
        // device info being done by then.
        waitUntil("monitors", () -> monitorLogs("settingBloodPressureMonitor") == 1);
        assertEquals("C4:7F:0E:21:1A:2B", prefs().getString("deviceMac", ""));
        assertEquals("R20-1A2B", prefs().getString("deviceName", ""));
        assertEquals("2.1.4", new JSONObject(prefs().getString("deviceInfo", "{}")).getString("deviceVersion"));
        assertEquals(1, monitorLogs("settingTemperatureMonitor"));
        assertEquals(1, monitorLogs("settingBloodOxygenModeMonitor"));
        // Server devices are keyed by phone and device name joined with "|".
        waitUntil("device upload", () -> ((Map<?, ?>) StandInServer.kept().get("devices")).containsKey(phone + "|R20-1A2B"));
        assertTrue(shows(page(activity), "已绑定设备"));
    }

    @Test
    public void theRingIsDrawnOpaqueAndStopsTurningWhileDetached() throws Exception {
        MainActivity activity = startSignedInWithRing(newPhone());
        activity.showBind();
        RingProductView ring = MetricPagesTest.find(page(activity), RingProductView.class);
        // The view is laid out by hand at 400x400 so that drawing has a defined size.
        ring.layout(0, 0, 400, 400);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888);
        ring.draw(new android.graphics.Canvas(drawn));
        int opaque = 0;
        for (int x = 0; x < 400; x++) {
            // Keeps the highest alpha over all pixels; 255 means at least one pixel is fully
            // opaque.
            for (int y = 0; y < 400; y++) opaque = Math.max(opaque, android.graphics.Color.alpha(drawn.getPixel(x, y)));
        }
        assertEquals(255, opaque);
        int turning = runningAnimators();
        android.view.ViewGroup parent = (android.view.ViewGroup) ring.getParent();
        int index = parent.indexOfChild(ring);
        parent.removeView(ring);
        // Detaching must stop exactly two animators and re-attaching must start them again.
        assertEquals(turning - 2, runningAnimators());
        parent.addView(ring, index);
        assertEquals(turning, runningAnimators());
    }

    /** The main thread's count of running animators (the platform's own test hook). */
    private static int runningAnimators() throws Exception {
        // getAnimationCount is static, so invoke takes null; it is reached by reflection.
        return (int) Class.forName("android.animation.AnimationHandler").getMethod("getAnimationCount").invoke(null);
    }

    @Test
    public void monitorChainSetsOnlySupportedMonitorsAndStopsOnAFailure() throws Exception {
        // The ring reports only heart and temperature support, so the chain must skip the
        // blood-oxygen and blood-pressure monitors.
        System.setProperty("ring.data", ringDataWith("functions", new org.json.JSONArray().put("isHasHeart").put("isHasTemp")));
        MainActivity activity = startSignedInWithRing(newPhone());
        com.lanrovio.ycbtsdk.YCBTClient.connectBle("C4:7F:0E:21:1A:2B", null);
        // A zero code stands for success, which moves the chain on to the next supported monitor.
        new MonitorChainResponse(activity, 60).onDataResponse(0, 1f, new HashMap());
        waitUntil("temperature monitor", () -> monitorLogs("settingTemperatureMonitor") == 1);
        assertEquals(0, monitorLogs("settingBloodOxygenModeMonitor"));
        assertEquals(0, monitorLogs("settingBloodPressureMonitor"));
        // A non-zero code must end the chain, so no further setting call is logged.
        new MonitorChainResponse(activity, 60).onDataResponse(1, 0f, new HashMap());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, monitorLogs("settingTemperatureMonitor"));
    }

    @Test
    public void deniedNearbyPermissionDoesNotScan() {
        MainActivity activity = openBindPage(newPhone());
        click(page(activity), "重新搜索");
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(disclosure);
        // Accepting the disclosure dialog is what leads to the runtime permission request.
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // 7001 must match the request code the app used; both permissions come back denied.
        activity.onRequestPermissionsResult(7001, requested, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获得附近设备权限，无法搜索或连接指环", ShadowToast.getTextOfLatestToast());
        long until = System.currentTimeMillis() + 600;
        // Waits out a scan window so a scan started in spite of the refusal would have time to
        // list the ring.
        waitUntil("scan window", () -> System.currentTimeMillis() > until);
        assertFalse(shows(page(activity), "R20-1A2B"));
    }

    @Test
    public void measurementTakesTheBoundRingsBroadcastAndDropsStaleScans() {
        grantNearby();
        MainActivity activity = startSignedInWithRing(newPhone());
        activity.showMetricDetail("heartRate");
        // The active measurement is for another metric, so the heart-rate broadcast below is stale
        // and must be ignored.
        activity.measuringKey = "bloodOxygen";
        HashMap<String, Object> broadcast = new HashMap<>();
        broadcast.put("heartRate", 140);
        new MeasureScanResponse(activity, "heartRate").onScanResponse(0, new ScanDeviceBean("R20-1A2B", "C4:7F:0E:21:1A:2B", -50, broadcast));
        assertEquals("--", activity.primaryMetric("heartRate"));

        click(page(activity), "心率测量");
        waitUntil("measured value", () -> "76".equals(activity.primaryMetric("heartRate")));
        waitUntil("page redrawn", () -> shows(page(activity), "76 次/分"));
        // A finished measurement clears measuringKey to the empty string.
        assertEquals("", activity.measuringKey);
    }
}
