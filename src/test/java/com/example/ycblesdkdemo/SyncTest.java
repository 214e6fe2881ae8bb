/*
 * Drives ring syncs end to end under Robolectric and checks what they leave behind: the toast that
 * ends each sync, the local health cache, the upload queue and the pages that show the data. A
 * failure is forced by stopping StandInServer. The sleep chart is checked through its private tick
 * and step lists.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.example.ycblesdkdemo.health.SleepTimelineView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class SyncTest extends AppTestBase {
    private static UploadQueueRepository queue() {
        return UploadQueueRepository.get(RuntimeEnvironment.getApplication());
    }

    private static void syncFromHome(MainActivity activity) {
        syncFromHome(activity, "刷新数据");
    }

    /**
     * Grants the Bluetooth permissions, presses the labelled button and waits for a toast. Old
     * toasts are cleared first, so the wait ends only on this sync's own success or failure toast.
     */
    static void syncFromHome(MainActivity activity, String button) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowToast.reset();
        click(activity.getWindow().getDecorView(), button);
        waitUntil("sync end", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void syncKeepsCachesUploadsAndTheSleepDetailShowsTheServersNight() throws Exception {
        String phone = newPhone();
        MainActivity activity = startSignedInWithRing(phone);
        syncFromHome(activity);
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        JSONObject sleep = HealthLocalCache.loadSleep(prefs());
        assertEquals(450, sleep.getInt("sleepMinutes"));
        assertEquals(90, sleep.getInt("deepSleepMinutes"));
        assertEquals(600, HealthLocalCache.loadEcg(prefs()).getJSONArray("ecgWaveform").length());
        assertTrue(queue().pending(10).isEmpty());
        assertEquals("118/78", activity.primaryMetric("bloodPressure"));
        View home = activity.getWindow().getDecorView();
        assertTrue(shows(home, "7小时30分钟"));
        // 450 minutes is 7 h 30 min. The score must match the calculator's result for 450, 90, 270
        // and 90 minutes, the same night that the detail page breaks down below.
        assertTrue(shows(home, "睡眠评分 " + SleepScoreCalculator.calculate(450, 90, 270, 90)));

        // With the cached night removed (it is keyed by phone and ring name), the detail page can
        // only show the server's history. That history arrives asynchronously, hence the wait for
        // the upload text.
        prefs().edit().remove("cache_sleep_json_" + phone + "_R20-1A2B").commit();
        SleepDetailActivity detail = Robolectric.buildActivity(SleepDetailActivity.class).setup().get();
        View page = detail.getWindow().getDecorView();
        waitUntil("server history", () -> shows(page, "上传"));
        assertTrue(shows(page, "7小时30分钟"));
        // 90 + 270 + 90 = 450 minutes asleep. The 15 awake minutes are listed but are not part of
        // the 7 h 30 min.
        assertTrue(shows(page, "深睡 1小时30分钟 · 浅睡 4小时30分钟 · REM 1小时30分钟 · 清醒 0小时15分钟"));
        SleepTimelineView chart = MetricPagesTest.find(page, SleepTimelineView.class);
        List<SleepTimelineView.AxisTick> ticks = chartList(chart, "axisTicks");
        List<SleepTimelineView.Step> steps = chartList(chart, "steps");
        assertEquals("23:10", ticks.get(0).label);
        assertEquals(0f, steps.get(0).left, 0.01f);
        assertTrue(steps.get(1).left > steps.get(0).left);
    }

    @Test
    public void aCachedNightWithTimeOnlySegmentsIsChartedPastMidnight() throws Exception {
        prefs().edit().putBoolean("loggedIn", true).putString("phone", newPhone()).commit();
        // Both segments carry the same date, so placing 00:40 after 23:10 has to come from the
        // times alone.
        HealthLocalCache.saveSleep(prefs(), new JSONObject().put("sleepMinutes", 210).put("sleepSegments", new org.json.JSONArray()
                .put(new JSONObject("{date:'2026-12-11',startTime:'23:10',endTime:'00:40',type:'deep',minutes:90}"))
                .put(new JSONObject("{date:'2026-12-11',startTime:'00:40',endTime:'02:40',type:'light',minutes:120}"))));
        SleepDetailActivity detail = Robolectric.buildActivity(SleepDetailActivity.class).setup().get();
        SleepTimelineView chart = MetricPagesTest.find(detail.getWindow().getDecorView(), SleepTimelineView.class);
        List<SleepTimelineView.Step> steps = chartList(chart, "steps");
        List<SleepTimelineView.AxisTick> ticks = chartList(chart, "axisTicks");
        // Steps are placed in percent of the night's minutes. The light step begins after 90 of
        // 210 minutes, 90 × 100 / 210 ≈ 42.86, and midnight gets the second tick.
        assertEquals(90 * 100f / 210, steps.get(1).left, 0.01f);
        assertEquals("00:00", ticks.get(1).label);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> chartList(SleepTimelineView chart, String name) throws Exception {
        Field field = SleepTimelineView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<T>) field.get(chart);
    }

    @Test
    public void aFailedUploadStaysPendingAndGoesOutWithTheNextSync() throws Exception {
        MainActivity activity = startSignedInWithRing(newPhone());
        // With the server stopped, the sync times out. Restarting it in finally keeps it up for
        // the later checks even if the sync throws.
        StandInServer.stop();
        try {
            syncFromHome(activity);
        } finally {
            StandInServer.start();
        }
        assertEquals("同步超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(queue().pending(10).isEmpty());
        assertTrue(queue().pending(10).get(0).attempts > 0);
        syncFromHome(activity);
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());
        assertTrue(queue().pending(10).isEmpty());
    }

    @Test
    public void theHourlyTickReachesTheSyncThroughReceiverAndCoordinator() {
        MainActivity activity = startSignedInWithRing(newPhone());
        Robolectric.buildService(RingHourlySyncService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        Intent tick = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(RingHourlySyncService.ACTION_HOURLY_SYNC, tick.getAction());
        waitUntil("passive sync", () -> HealthLocalCache.loadEcg(prefs()) != null);
        waitUntil("upload", () -> queue().pending(10).isEmpty());
    }

    @Test
    public void noSyncWhenSignedOutOrWithoutARing() {
        prefs().edit().putBoolean("loggedIn", true).putString("phone", newPhone()).commit();
        MainActivity activity = startApp();
        activity.dispatchPassiveAutoSync();
        prefs().edit().putBoolean("loggedIn", false).putString("deviceName", "R20-1A2B")
                .putString("deviceMac", "C4:7F:0E:21:1A:2B").commit();
        activity.dispatchPassiveAutoSync();
        // Idling two seconds lets any posted work run, so the null checks mean no sync started in
        // either case.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(HealthLocalCache.loadEcg(prefs()));
    }
}
