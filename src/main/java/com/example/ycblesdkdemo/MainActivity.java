/*
 * Runs the ring health app: its pages, ring binding, syncing and AI consult. A sync connects to
 * the bound ring and reads SYNC_KINDS one by one through chained callbacks. It then merges heart,
 * blood pressure, oxygen and temperature rows into health_records, caches the night's sleep and
 * the newest ECG, queues one upload per day, and flushes the queue before rebuilding the visible
 * page. Pages read that store through records(), latestValues() and HealthLocalCache, and are
 * rebuilt rather than updated in place. The patch classes reach aiFamInputEdit,
 * aiFamPendingImageUri and createAiFamCameraOutputUri by reflection under those exact names, so
 * renaming them breaks those features only at runtime.
 */
package com.example.ycblesdkdemo;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.ycblesdkdemo.ecg.EcgPaperView;
import com.example.ycblesdkdemo.ecg.EcgWaveformUtil;
import com.example.ycblesdkdemo.health.HealthTrendView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanrovio.ycbtsdk.YCBTClient;
import com.lanrovio.ycbtsdk.bean.ScanDeviceBean;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one activity. Every page is a ScrollView built in code into root, framed by
 * AifNavigationScrollState (beforePageShell, build, attach) so back restores the previous page at
 * its scroll offset; a 72dp tab bar sits below. Synced records live in the "health_records"
 * preference as a JSON array, one object per reading with its time and metric fields.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "RingHealth";
    private static final String AUTH_BASE_URL = "https://auth.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Avatar picker result code; onActivityResult checks it only after the AI image picker has
     * passed on the result.
     */
    private static final int REQUEST_AVATAR = 3101;
    /**
     * Used both for the heart monitor setting and by the response chain that applies the remaining
     * monitors.
     */
    private static final int MONITOR_INTERVAL = 60;
    /**
     * The order readHistory reads kinds in; its length of 6 also sets the progress steps.
     */
    private static final String[] SYNC_KINDS = {"sleep", "heart", "bloodPressure", "bloodOxygen", "temperature", "ecg"};
    /**
     * Home cards follow this order, two per row.
     */
    private static final String[] METRICS = {"heartRate", "bloodPressure", "bloodOxygen", "temperature"};
    private static final int GREEN = Color.rgb(58, 190, 153);
    private static final int TEXT = Color.rgb(24, 25, 27);
    private static final int MUTED = Color.rgb(138, 141, 146);
    private static final int PAGE = Color.rgb(242, 243, 247);

    /**
     * Callback for pickDate; the metric page stores the picked value in metricDate, which
     * pickedDay parses as yyyy-MM-dd.
     */
    interface DatePicked {
        void onPicked(String date);
    }

    /** One reading on a metric's timeline. */
    static final class TimelinePoint {
        /**
         * Always at least 16 characters, because metricTimelinePoints skips shorter times; this
         * lets the chart labels cut out HH:mm or MM-dd.
         */
        final String time;
        final float value;

        TimelinePoint(String time, float value) {
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Network replies and scan callbacks post their UI work here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient();
    private SharedPreferences prefs;
    /**
     * Holds only the current page; beginPage empties it.
     */
    private FrameLayout root;
    private LinearLayout tabBar;
    private LinearLayout ringList;
    private ImageView avatarView;
    /**
     * At most one entry per MAC; likely rings come first, then the strongest signal.
     */
    private final List<ScanDeviceBean> foundRings = new ArrayList<>();
    /**
     * Blocks a second sync while one runs. Set in dispatchPassiveAutoSync; cleared by failSync or
     * by the upload flush callback.
     */
    private boolean syncing;
    /**
     * "日", "周" or "月" (day, week, month); sets both the chart span and its label format.
     */
    private String metricPeriod = "日";
    private String metricDate = day(new Date());

    /**
     * Page name set by beginPage; navigation, tab highlighting and refreshes switch on it.
     */
    String screen = "";
    /**
     * Cleared by every beginPage so one page's back action never carries over to the next.
     */
    Runnable screenBackAction;
    String activeMetricDetailValueKey = "";
    ScrollView activeScrollView;
    String measuringKey = "";
    String appLanguage;
    /**
     * AifAiConsultDesignPatch reads this field by reflection under this exact name.
     */
    EditText aiFamInputEdit;
    /**
     * AifAiImagePickerPatch writes this field by reflection. submitAiFamHomeQuestion sends the
     * image and clears it.
     */
    Uri aiFamPendingImageUri;
    /**
     * Sent with each question and reset to "consult" when the reply arrives.
     */
    String aiFamMode = "consult";
    boolean homeAiPanelExpanded;
    /**
     * While true, submitAiFamHomeQuestion ignores new questions; the reply clears it.
     */
    boolean aiFamLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPrefs.of(this);
        appLanguage = AppI18n.code(this);
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(PAGE);
        root = new FrameLayout(this);
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(-1, -1);
        // The root's bottom margin equals the 72dp tab bar height, so pages never draw under the
        // bar.
        rootLp.bottomMargin = dp(72);
        shell.addView(root, rootLp);
        tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setElevation(dp(4));
        shell.addView(tabBar, new FrameLayout.LayoutParams(-1, dp(72), Gravity.BOTTOM));
        setContentView(shell);
        // Runs after setContentView so the decor view holding the content takes the direction.
        applyLayoutDirection();
        RingPassiveSyncCoordinator.bind(this);
        showHome();
        // The auth overlay goes on top of the already built home page when no sign-in is stored.
        if (!prefs.getBoolean("loggedIn", false)) R5AuthPatch.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on every resume keeps passive sync pointed at this activity after a pause.
        RingPassiveSyncCoordinator.bind(this);
        AifPermissionCompliancePatch.resumePendingCameraAction(this);
    }

    @Override
    protected void onDestroy() {
        RingPassiveSyncCoordinator.unbind(this);
        SyncProgressDialog.release(this);
        AifSpeechInputPatch.release(this);
        AifAiConsultPatch.release(this);
        AifNavigationScrollState.release(this);
        AifPermissionCompliancePatch.release(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The consult overlay sees touches first, then the period guard; if either consumes the
        // event, normal dispatch is skipped.
        if (AifAiConsultPatch.handleTouch(this, event)) return true;
        if (AifPeriodTouchGuard.handleTouch(this, event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (!handleBack()) super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The compliance patch may claim the request code first; only unclaimed results reach
        // speech input.
        if (AifPermissionCompliancePatch.onRequestPermissionsResult(this, requestCode, grantResults)) return;
        AifSpeechInputPatch.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image picker consumes its own codes whatever the outcome; avatar results come next,
        // and anything left is parsed as a QR scan.
        if (AifAiImagePickerPatch.onActivityResult(this, requestCode, resultCode, data)) return;
        if (requestCode == REQUEST_AVATAR) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                AifQrAvatarPatch.showAvatarCrop(this, data.getData(), data.getFlags());
            }
            return;
        }
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null) sendFamilyRequest(scan.getContents());
    }

    // ---- navigation ----

    /** Back key and back chevrons: the page's own action, then the AI overlay, then the previous page. */
    private boolean handleBack() {
        if (AifNavigationScrollState.runScreenBackAction(this)) return true;
        if (AifAiConsultPatch.closeIfOpen(this)) return true;
        return navigateBack();
    }

    private boolean navigateBack() {
        // After a restore the tab bar is rebuilt. Otherwise a page other than home falls back to
        // home, and false on home lets the system handle back.
        if (AifNavigationScrollState.restorePreviousPage(this) || AifNavigationScrollState.restoreHomeIfPrevious(this)) {
            renderTabs();
            return true;
        }
        if (!"HOME".equals(screen)) {
            showHome();
            return true;
        }
        return false;
    }

    private LinearLayout beginPage(String name) {
        // Runs while the outgoing page is still in root and screen still names it, before either
        // changes.
        AifNavigationScrollState.beforePageShell(this);
        screen = name;
        screenBackAction = null;
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(20), dp(18), dp(24));
        scroll.addView(page, new ScrollView.LayoutParams(-1, -2));
        // Every caller of beginPage must end with endPage, so the new scroll view gets attached to
        // the navigation state.
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        activeScrollView = scroll;
        renderTabs();
        return page;
    }

    private void endPage() {
        AifNavigationScrollState.attach(this, activeScrollView);
    }

    private void renderTabs() {
        tabBar.removeAllViews();
        // Only HOME and MINE light a tab; every other page shows both tabs unselected.
        addTab("首页", "HOME".equals(screen), v -> showHome());
        addTab("我的", "MINE".equals(screen), v -> showMine());
    }

    private void addTab(String label, boolean selected, View.OnClickListener click) {
        TextView tab = text(label, 15, selected ? GREEN : MUTED, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(click);
        tabBar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }

    private LinearLayout header(LinearLayout page, String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new AifCenteredChevronView(this, -1);
        // The chevron takes the same path as the hardware back key.
        back.setOnClickListener(v -> handleBack());
        row.addView(back);
        row.addView(text(title, 20, TEXT, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(row, new LinearLayout.LayoutParams(-1, dp(48)));
        return row;
    }

    // ---- home ----

    void showHome() {
        LinearLayout page = beginPage("HOME");
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(BuildConfig.APP_BRAND, 24, TEXT, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1));
        TextView sync = button("刷新数据", true);
        sync.setOnClickListener(v -> AifPermissionCompliancePatch.runNearbyDeviceAction(this, "dispatchPassiveAutoSync"));
        top.addView(sync, new LinearLayout.LayoutParams(-2, dp(40)));
        page.addView(top);

        LinearLayout grid = null;
        for (int i = 0; i < METRICS.length; i++) {
            // A new row starts at each even index, and the second card in a row gets a 12dp left
            // gap; four metrics give two rows.
            if (i % 2 == 0) {
                grid = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = dp(12);
                page.addView(grid, lp);
            }
            final String key = METRICS[i];
            LinearLayout card = card();
            card.addView(text(metricName(key), 14, MUTED, Typeface.NORMAL));
            card.addView(text(primaryMetric(key) + " " + metricUnit(key), 22, TEXT, Typeface.BOLD));
            card.setOnClickListener(v -> showMetricDetail(key));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % 2 == 1) lp.leftMargin = dp(12);
            grid.addView(card, lp);
        }

        JSONObject sleep = HealthLocalCache.loadSleep(prefs);
        LinearLayout sleepCard = card();
        sleepCard.addView(text("总睡眠", 14, MUTED, Typeface.NORMAL));
        int minutes = sleep == null ? 0 : sleep.optInt("sleepMinutes");
        // 0 or missing shows "--"; 450 minutes shows "7小时30分钟".
        sleepCard.addView(text(minutes <= 0 ? "--" : minutes / 60 + "小时" + minutes % 60 + "分钟", 22, TEXT, Typeface.BOLD));
        if (sleep != null) {
            // The score appears only when a night's sleep is cached.
            int score = SleepScoreCalculator.calculate(minutes, sleep.optInt("deepSleepMinutes"),
                    sleep.optInt("lightSleepMinutes"), sleep.optInt("remSleepMinutes"));
            sleepCard.addView(text("睡眠评分 " + score, 14, GREEN, Typeface.BOLD));
        }
        sleepCard.setOnClickListener(v -> startActivity(new Intent(this, SleepDetailActivity.class)));
        addBlock(page, sleepCard);

        JSONObject ecg = HealthLocalCache.loadEcg(prefs);
        LinearLayout ecgCard = card();
        ecgCard.addView(text("心电", 14, MUTED, Typeface.NORMAL));
        ecgCard.addView(text(ecg == null ? "--" : ecg.optString("ecgAt"), 16, TEXT, Typeface.BOLD));
        ecgCard.setOnClickListener(v -> showEcg());
        addBlock(page, ecgCard);

        LinearLayout aiCard = card();
        TextView aiTitle = text(AifEnglishAiResponsePatch.aiText(this, "AI 健康咨询", "AI Health Consultation"), 16, TEXT, Typeface.BOLD);
        // Tapping the title expands the panel by rebuilding the whole home page.
        aiTitle.setOnClickListener(v -> {
            homeAiPanelExpanded = true;
            showHome();
        });
        aiCard.addView(aiTitle);
        FrameLayout aiWrap = new FrameLayout(this);
        // Expanded shows the full 420dp sheet; collapsed shows only the input row.
        if (homeAiPanelExpanded) {
            aiWrap.addView(AifAiConsultPatch.buildSheet(this), new FrameLayout.LayoutParams(-1, dp(420)));
        } else {
            aiWrap.addView(AifAiConsultPatch.buildInputRow(this, false, null, null, null), new FrameLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(-1, -2);
        wrapLp.topMargin = dp(10);
        aiCard.addView(aiWrap, wrapLp);
        addBlock(page, aiCard);
        endPage();
    }

    boolean isSyncHomeVisible() {
        // False while the consult overlay is open, so syncs then leave the page alone.
        return "HOME".equals(screen) && !isFinishing() && !AifAiConsultPatch.isOpen(this);
    }

    void collapseHomeAiPanel() {
        homeAiPanelExpanded = false;
        if ("HOME".equals(screen)) showHome();
    }

    // ---- sync ----

    /** Runs a sync when signed in with a bound ring; the hourly tick and the home button land here. */
    void dispatchPassiveAutoSync() {
        String mac = prefs.getString("deviceMac", "");
        // Needs a stored sign-in and a bound MAC, and does nothing while a sync is running.
        if (!prefs.getBoolean("loggedIn", false) || TextUtils.isEmpty(mac) || syncing) return;
        syncing = true;
        SyncProgressDialog.begin(this);
        YCBTClient.connectBle(mac, (code, ratio, map) -> {
            if (code != 0) {
                failSync();
                return;
            }
            readHistory(0, new JSONObject());
        });
    }

    /**
     * Reads one kind per callback, so reads run strictly in order. Any failed read aborts the
     * whole sync, and after the last kind finishSync runs.
     */
    private void readHistory(final int index, final JSONObject collected) {
        if (index == SYNC_KINDS.length) {
            finishSync(collected);
            return;
        }
        YCBTClient.healthHistoryData(SYNC_KINDS[index], (code, ratio, map) -> {
            if (code != 0 || map == null) {
                failSync();
                return;
            }
            try {
                // The ring's data is wrapped and stored under the kind's name; finishSync reads
                // list data back with optJSONArray.
                collected.put(SYNC_KINDS[index], JSONObject.wrap(map.get("data")));
            } catch (JSONException e) {
                failSync();
                return;
            }
            // Integer progress: after the first kind it is 10 + 70 / 6 = 21, and after the sixth
            // it is 80; the upload step shows 90.
            SyncProgressDialog.update(this, 10 + 70 * (index + 1) / SYNC_KINDS.length, "读取指环信息");
            readHistory(index + 1, collected);
        });
    }

    private void failSync() {
        syncing = false;
        SyncProgressDialog.fail(this);
    }

    private void finishSync(JSONObject collected) {
        JSONArray readings = new JSONArray();
        // Only these four kinds become records; sleep and ECG are cached separately.
        for (String kind : new String[]{"heart", "bloodPressure", "bloodOxygen", "temperature"}) {
            JSONArray rows = collected.optJSONArray(kind);
            for (int i = 0; rows != null && i < rows.length(); i++) readings.put(rows.optJSONObject(i));
        }
        addRecords(readings);
        JSONObject sleep = nightOfSleep(collected.optJSONArray("sleep"));
        if (sleep != null) HealthLocalCache.saveSleep(prefs, sleep);
        JSONArray ecgRows = collected.optJSONArray("ecg");
        // Only the last ECG row is kept.
        JSONObject ecg = ecgRows == null || ecgRows.length() == 0 ? null : ecgRows.optJSONObject(ecgRows.length() - 1);
        if (ecg != null) HealthLocalCache.saveEcg(prefs, ecg);
        // Runs after addRecords, so the new readings are already in records().
        queueDailyUploads(sleep);
        SyncProgressDialog.update(this, 90, "上传");
        // The flush callback ends the sync, whatever its result, and redraws the page on screen.
        UploadQueueRepository.get(this).flush((sent, failed) -> {
            syncing = false;
            if (failed == 0) SyncProgressDialog.complete(this);
            else SyncProgressDialog.fail(this);
            refreshCurrentVisiblePageAfterDeviceUpdate();
        });
    }

    /** Totals the ring's sleep segments into one night, dated by the day it ends. */
    private JSONObject nightOfSleep(JSONArray segments) {
        // Types other than deep, rem and awake count as light, and awake time stays out of
        // sleepMinutes. Example: deep 90, light 200, rem 60 and awake 15 give sleepMinutes 350 and
        // wakeMinutes 15.
        if (segments == null || segments.length() == 0) return null;
        int deep = 0, light = 0, rem = 0, wake = 0;
        String start = "", end = "";
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            int minutes = segment.optInt("minutes");
            switch (segment.optString("type")) {
                case "deep": deep += minutes; break;
                case "rem": rem += minutes; break;
                case "awake": wake += minutes; break;
                default: light += minutes; break;
            }
            // Timestamps compare as strings, so the latest endTime and earliest non-empty
            // startTime win.
            if (segment.optString("endTime").compareTo(end) > 0) end = segment.optString("endTime");
            String from = segment.optString("startTime");
            if (!from.isEmpty() && (start.isEmpty() || from.compareTo(start) < 0)) start = from;
        }
        try {
            // The night is dated by the first 10 characters of its end time; with no end time it
            // takes today.
            return new JSONObject().put("date", end.length() >= 10 ? end.substring(0, 10) : day(new Date()))
                    .put("sleepMinutes", deep + light + rem).put("deepSleepMinutes", deep)
                    .put("lightSleepMinutes", light).put("remSleepMinutes", rem).put("wakeMinutes", wake)
                    .put("sleepStartTime", start).put("sleepSegments", segments);
        } catch (JSONException e) {
            return null;
        }
    }

    /** One upload per day: that day's latest readings, and the night's sleep on the day it ended. */
    private void queueDailyUploads(JSONObject sleep) {
        // Every day in the stored records is rebuilt and queued on each sync, not only the days
        // that were just read.
        String phone = prefs.getString("phone", "");
        String device = prefs.getString("deviceName", "");
        HashMap<String, JSONObject> days = new HashMap<>();
        JSONArray records = records();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                String date = record.optString("time").length() >= 10 ? record.optString("time").substring(0, 10) : "";
                if (date.isEmpty()) continue;
                // Records are kept sorted oldest first, so later readings overwrite earlier ones.
                // A 70 at morning and a 64 at night on the same day upload 64.
                JSONObject metrics = days.computeIfAbsent(date, k -> new JSONObject());
                for (String key : new String[]{"heartRate", "systolic", "diastolic", "bloodOxygen", "temperature"}) {
                    if (record.has(key)) metrics.put(key, record.get(key));
                }
            }
            if (sleep != null) {
                JSONObject metrics = days.computeIfAbsent(sleep.optString("date"), k -> new JSONObject());
                for (String key : new String[]{"sleepMinutes", "deepSleepMinutes", "lightSleepMinutes", "remSleepMinutes", "wakeMinutes", "sleepStartTime", "sleepSegments"}) {
                    // All seven keys are present, because nightOfSleep always puts them.
                    metrics.put(key, sleep.get(key));
                }
            }
            for (String date : days.keySet()) {
                JSONObject payload = new JSONObject().put("phone", phone).put("deviceName", device).put("date", date)
                        .put("metrics", days.get(date)).put("recordedAt", now());
                // The queue key is built from phone, device and date, so each day gets one key.
                UploadQueueRepository.get(this).enqueue("health|" + phone + "|" + device + "|" + date, "/api/user/health-upload", payload);
            }
        } catch (JSONException e) {
            Log.w(TAG, "upload payload", e);
        }
    }

    private JSONArray records() {
        try {
            // Missing or malformed stored data reads as an empty array.
            return new JSONArray(prefs.getString("health_records", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Adds readings not already kept (same time and fields), oldest first. */
    private void addRecords(JSONArray readings) {
        JSONArray records = records();
        HashSet<String> seen = new HashSet<>();
        // Duplicates are found by comparing each record's full JSON text.
        for (int i = 0; i < records.length(); i++) seen.add(records.optJSONObject(i).toString());
        List<JSONObject> merged = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) merged.add(records.optJSONObject(i));
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            if (reading != null && seen.add(reading.toString())) merged.add(reading);
        }
        // Sorts by the time string, which for this format is chronological, so the store stays
        // oldest first.
        merged.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
        prefs.edit().putString("health_records", new JSONArray(merged).toString()).apply();
    }

    /** The newest value of each metric, with blood pressure also as "sys/dia". */
    private JSONObject latestValues() {
        JSONObject latest = new JSONObject();
        JSONArray records = records();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                for (String key : new String[]{"heartRate", "systolic", "diastolic", "bloodOxygen", "temperature"}) {
                    // Going oldest to newest, the last write leaves each key's newest value.
                    if (record.has(key)) latest.put(key, record.get(key));
                }
            }
            // Builds text such as "120/80". If diastolic is missing, getInt throws and the catch
            // returns without bloodPressure or sleepMinutes.
            if (latest.has("systolic")) latest.put("bloodPressure", latest.getInt("systolic") + "/" + latest.getInt("diastolic"));
            JSONObject sleep = HealthLocalCache.loadSleep(prefs);
            if (sleep != null) latest.put("sleepMinutes", sleep.optInt("sleepMinutes"));
        } catch (JSONException ignored) {
        }
        return latest;
    }

    // ---- metric detail ----

    void showMetricDetail(String key) {
        // Period and date go back to today's day view only when a different metric is opened.
        if (!key.equals(activeMetricDetailValueKey)) {
            metricPeriod = "日";
            metricDate = day(new Date());
        }
        activeMetricDetailValueKey = key;
        renderMetricDetail();
    }

    private void renderMetricDetail() {
        // Each tab or date change rebuilds the whole page through this method.
        final String key = activeMetricDetailValueKey;
        LinearLayout page = beginPage("METRIC_DETAIL");
        header(page, metricName(key));
        page.addView(text(primaryMetric(key) + " " + metricUnit(key), 34, TEXT, Typeface.BOLD));
        TextView measure = button(metricName(key) + "测量", true);
        measure.setOnClickListener(v -> AifPermissionCompliancePatch.runNearbyDeviceAction(this, "measureActiveMetric"));
        addBlock(page, measure);

        LinearLayout periods = new LinearLayout(this);
        periods.setGravity(Gravity.CENTER_VERTICAL);
        for (final String period : new String[]{"日", "周", "月"}) {
            TextView tab = new TextView(this);
            tab.setText(period);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15);
            tab.setTextColor(period.equals(metricPeriod) ? Color.WHITE : TEXT);
            tab.setBackground(round(period.equals(metricPeriod) ? GREEN : Color.WHITE, dp(16)));
            tab.setOnClickListener(v -> {
                metricPeriod = period;
                renderMetricDetail();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(34));
            lp.rightMargin = dp(8);
            periods.addView(tab, lp);
        }
        TextView date = new TextView(this);
        date.setText(metricDate);
        date.setTextColor(TEXT);
        date.setGravity(Gravity.CENTER);
        date.setContentDescription("选择日期");
        date.setOnClickListener(v -> pickDate(picked -> {
            metricDate = picked;
            renderMetricDetail();
        }));
        periods.addView(date, new LinearLayout.LayoutParams(0, dp(34), 1));
        addBlock(page, periods);

        // Blood pressure is charted by its systolic value.
        List<TimelinePoint> points = metricTimelinePoints("bloodPressure".equals(key) ? "systolic" : key);
        List<Float> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float sum = 0;
        for (TimelinePoint point : points) {
            values.add(point.value);
            // The day view labels points HH:mm; the week and month views label them MM-dd.
            labels.add("日".equals(metricPeriod) ? point.time.substring(11, 16) : point.time.substring(5, 10));
            sum += point.value;
        }
        HealthTrendView trend = new HealthTrendView(this);
        // The average line is the mean of the points, or 0 when there are none.
        trend.setSeries(values, labels, values.isEmpty() ? 0 : sum / values.size(), false, metricUnit(key));
        LinearLayout.LayoutParams trendLp = new LinearLayout.LayoutParams(-1, dp(220));
        trendLp.topMargin = dp(12);
        page.addView(trend, trendLp);

        if (AifBloodPressureUiPatch.isBloodPressureMetric(key)) {
            LinearLayout stats = card();
            stats.addView(text("平均 " + AifBloodPressureUiPatch.formatActivityStat(this, "avg") + " mmHg", 15, TEXT, Typeface.NORMAL));
            stats.addView(text("最低 " + AifBloodPressureUiPatch.formatActivityStat(this, "min") + " mmHg", 15, TEXT, Typeface.NORMAL));
            stats.addView(text("最高 " + AifBloodPressureUiPatch.formatActivityStat(this, "max") + " mmHg", 15, TEXT, Typeface.NORMAL));
            addBlock(page, stats);
        }
        endPage();
    }

    private void pickDate(DatePicked picked) {
        Calendar calendar = pickedDay();
        new DatePickerDialog(this, new UnifiedDatePickerListener(picked), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The metric page's picked day, or today when it cannot be read. */
    private Calendar pickedDay() {
        // Falls back to now when metricDate cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(metricDate));
        } catch (ParseException ignored) {
        }
        return calendar;
    }

    /** The metric's readings in the chosen period: the picked day, or the 7 or 30 days up to it. */
    List<TimelinePoint> metricTimelinePoints(String key) {
        // A week ending on day D covers D-6 through D: 7 days, both ends included.
        int span = "月".equals(metricPeriod) ? 30 : "周".equals(metricPeriod) ? 7 : 1;
        Calendar from = pickedDay();
        from.add(Calendar.DAY_OF_MONTH, 1 - span);
        String first = day(from.getTime());
        List<TimelinePoint> points = new ArrayList<>();
        JSONArray records = records();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            String time = record.optString("time");
            if (!record.has(key) || time.length() < 16) continue;
            String date = time.substring(0, 10);
            // yyyy-MM-dd strings compare in date order.
            if (date.compareTo(first) >= 0 && date.compareTo(metricDate) <= 0) {
                points.add(new TimelinePoint(time, (float) record.optDouble(key)));
            }
        }
        return points;
    }

    /** The newest reading as shown on cards, "120/80" for blood pressure, "--" when there is none. */
    String primaryMetric(String key) {
        JSONObject latest = latestValues();
        if ("bloodPressure".equals(key)) return latest.optString("bloodPressure", "--");
        if (!latest.has(key)) return "--";
        double value = latest.optDouble(key);
        // 36.98 is within 0.05 of 37 and shows "37"; 36.94 shows "36.9". Locale.US keeps the
        // decimal point.
        return Math.abs(value - Math.round(value)) < 0.05 ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
    }

    /** Measures the open metric page's metric from the bound ring's broadcast. */
    private void measureActiveMetric() {
        if (TextUtils.isEmpty(prefs.getString("deviceMac", ""))) {
            appToast("请先绑定指环");
            return;
        }
        // Remembered so the broadcast handler knows which fields to keep.
        measuringKey = activeMetricDetailValueKey;
        appToast(metricName(measuringKey) + "测量");
        YCBTClient.startScanBle(new MeasureScanResponse(this, measuringKey), 10);
    }

    String scanMac(ScanDeviceBean bean) {
        // Normalizes the MAC to trimmed upper case so scan results and the stored binding compare
        // equal.
        return bean.getDeviceMac() == null ? "" : bean.getDeviceMac().trim().toUpperCase(Locale.US);
    }

    /** A ring model name with its four-digit id, e.g. "R20-1A2B"; other devices sort after rings. */
    boolean likelyRing(ScanDeviceBean bean) {
        String name = bean.getDeviceName() == null ? "" : bean.getDeviceName().toUpperCase(Locale.US);
        // The name is uppercased first. "LK06_00FF" and "r20-1a2b" match; "TK8 12" does not,
        // because four hex digits are required.
        return name.matches(".*\\b(TK|TK5|TK8|TK60|LK|LK06|R20)\\s*[-_ ]?[0-9A-F]{4}\\b.*");
    }

    /** Keeps the bound ring's broadcast reading of the measured metric as a new record. */
    void mergeBroadcastRecord(ScanDeviceBean bean, boolean measuring) {
        // Only the bound ring's broadcasts are kept.
        if (!scanMac(bean).equalsIgnoreCase(prefs.getString("deviceMac", ""))) return;
        String key = measuringKey;
        HashMap<String, Object> broadcast = bean.getBroadcast();
        JSONObject record = new JSONObject();
        try {
            record.put("time", now());
            String[] fields = "bloodPressure".equals(key) ? new String[]{"systolic", "diastolic"} : new String[]{key};
            for (String field : fields) {
                // Any field that is missing or not a number drops the whole reading unsaved.
                if (!(broadcast.get(field) instanceof Number)) return;
                record.put(field, broadcast.get(field));
            }
        } catch (JSONException e) {
            return;
        }
        addRecords(new JSONArray().put(record));
        // A measuring broadcast ends the measurement and the scan.
        if (measuring) {
            measuringKey = "";
            YCBTClient.stopScanBle();
        }
        // The page refresh is posted to the main thread.
        main.post(new VisibleRefreshRunnable(this));
    }

    /** Rebuilds the page on screen with the new data, keeping its place. */
    void refreshCurrentVisiblePageAfterDeviceUpdate() {
        // Pages without a case, such as MINE, are not rebuilt.
        if (isFinishing() || AifAiConsultPatch.isOpen(this)) return;
        switch (screen) {
            case "HOME": showHome(); break;
            case "METRIC_DETAIL": renderMetricDetail(); break;
            case "ECG": showEcg(); break;
            case "BIND": showBind(); break;
            default: break;
        }
    }

    // ---- ECG ----

    void showEcg() {
        LinearLayout page = beginPage("ECG");
        header(page, "心电");
        JSONObject ecg = HealthLocalCache.loadEcg(prefs);
        if (ecg == null) {
            addBlock(page, text("暂无数据", 15, MUTED, Typeface.NORMAL));
            endPage();
            return;
        }
        page.addView(text("心率 " + ecg.optInt("ecgHeart") + " 次/分", 20, TEXT, Typeface.BOLD));
        page.addView(text(ecg.optString("ecgAt"), 14, MUTED, Typeface.NORMAL));
        List<Integer> raw = new ArrayList<>();
        JSONArray wave = ecg.optJSONArray("ecgWaveform");
        for (int i = 0; wave != null && i < wave.length(); i++) raw.add(wave.optInt(i));
        EcgPaperView paper = new EcgPaperView(this);
        paper.plist.addAll(EcgWaveformUtil.prepareEcgWaveform(raw));
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        // Wrap-content width lets the long waveform scroll sideways.
        scroller.addView(paper, new FrameLayout.LayoutParams(-2, dp(220)));
        addBlock(page, scroller);
        endPage();
    }

    // ---- bind ----

    void showBind() {
        LinearLayout page = beginPage("BIND");
        header(page, "搜索指环");
        // Stops the scan before leaving. navigateBack is called directly, skipping the other steps
        // of handleBack.
        screenBackAction = () -> {
            YCBTClient.stopScanBle();
            navigateBack();
        };
        page.addView(text("选择附近指环即可连接，已绑定设备会保留在列表中。", 14, MUTED, Typeface.NORMAL));
        page.addView(new RingProductView(this), new LinearLayout.LayoutParams(-1, dp(180)));
        String bound = prefs.getString("deviceName", "");
        if (!bound.isEmpty()) {
            LinearLayout boundCard = card();
            boundCard.addView(text("已绑定设备", 13, MUTED, Typeface.NORMAL));
            boundCard.addView(text(bound, 17, TEXT, Typeface.BOLD));
            addBlock(page, boundCard);
        }
        TextView search = button("重新搜索", true);
        search.setOnClickListener(v -> AifPermissionCompliancePatch.runNearbyDeviceAction(this, "startRingScan"));
        addBlock(page, search);
        addBlock(page, text("附近设备", 15, TEXT, Typeface.BOLD));
        ringList = new LinearLayout(this);
        ringList.setOrientation(LinearLayout.VERTICAL);
        page.addView(ringList);
        // Shows results already found before the page was rebuilt.
        renderRingList();
        endPage();
    }

    private void startRingScan() {
        foundRings.clear();
        renderRingList();
        YCBTClient.startScanBle((code, bean) -> {
            if (bean == null || scanMac(bean).isEmpty()) return;
            for (int i = 0; i < foundRings.size(); i++) {
                // i-- rechecks the index the following entry shifts into.
                if (scanMac(foundRings.get(i)).equals(scanMac(bean))) foundRings.remove(i--);
            }
            foundRings.add(bean);
            // Likely rings first, then the stronger signal: -50 dBm sorts before -70.
            foundRings.sort((a, b) -> likelyRing(a) != likelyRing(b) ? (likelyRing(a) ? -1 : 1)
                    : Integer.compare(b.getDeviceRssi(), a.getDeviceRssi()));
            renderRingList();
        }, 10);
    }

    private void renderRingList() {
        // Null until the bind page has been built.
        if (ringList == null) return;
        ringList.removeAllViews();
        for (final ScanDeviceBean bean : foundRings) {
            LinearLayout row = card();
            row.addView(text(bean.getDeviceName(), 16, TEXT, Typeface.BOLD));
            row.addView(text(scanMac(bean) + "  " + bean.getDeviceRssi() + " dBm", 12, MUTED, Typeface.NORMAL));
            row.setOnClickListener(v -> connectRing(bean));
            addBlock(ringList, row);
        }
    }

    /** Connects, keeps the ring as the bound one, reads its info, then sets the monitors. */
    private void connectRing(final ScanDeviceBean bean) {
        // Stops scanning before connecting.
        YCBTClient.stopScanBle();
        final String mac = scanMac(bean);
        YCBTClient.connectBle(mac, (code, ratio, map) -> {
            if (code != 0) {
                appToast("读取指环信息失败");
                return;
            }
            // The binding is stored only after a successful connect.
            prefs.edit().putString("deviceName", bean.getDeviceName()).putString("deviceMac", mac).apply();
            appToast("读取指环信息");
            YCBTClient.getDeviceInfo(new DeviceInfoUploadResponse(this, (infoCode, infoRatio, info) -> {
                appToast(infoCode == 0 ? "读取指环信息完成" : "读取指环信息失败");
                // Monitors are set whether or not the info read succeeded.
                YCBTClient.settingHeartMonitor(1, MONITOR_INTERVAL, new MonitorChainResponse(this, MONITOR_INTERVAL));
                // Redraws the bind page only if it is still on screen.
                if ("BIND".equals(screen)) showBind();
            }));
        });
    }

    void mergeDeviceInfo(HashMap map) {
        // Replaces any earlier device info.
        prefs.edit().putString("deviceInfo", new JSONObject(map).toString()).apply();
    }

    void uploadDeviceOnly(HashMap map) {
        String phone = prefs.getString("phone", "");
        String device = prefs.getString("deviceName", "");
        try {
            JSONObject payload = new JSONObject().put("phone", phone).put("deviceName", device)
                    .put("mac", prefs.getString("deviceMac", "")).put("info", new JSONObject(map));
            UploadQueueRepository.get(this).enqueue("device|" + phone + "|" + device, "/api/user/device", payload);
            // Flushes straight away, with no result callback.
            UploadQueueRepository.get(this).flush(null);
        } catch (JSONException e) {
            Log.w(TAG, "device upload", e);
        }
    }

    // ---- mine ----

    void showMine() {
        LinearLayout page = beginPage("MINE");
        LinearLayout profile = new LinearLayout(this);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        avatarView = new ImageView(this);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setBackground(round(Color.rgb(214, 236, 227), dp(32)));
        avatarView.setClipToOutline(true);
        CommercialI18n.setContentDescription(avatarView, "头像");
        avatarView.setOnClickListener(v -> {
            // The result goes through onActivityResult to the avatar crop.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_AVATAR);
        });
        showAvatar();
        profile.addView(avatarView, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView phone = text(prefs.getString("phone", ""), 18, TEXT, Typeface.BOLD);
        phone.setPadding(dp(14), 0, 0, 0);
        profile.addView(phone);
        page.addView(profile);

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        String bound = prefs.getString("deviceName", "");
        menu.addView(hMineMenuRow(bound.isEmpty() ? "搜索指环" : "已绑定设备", v -> showBind()));
        menu.addView(hMineMenuRow("添加亲友", v ->
                AifPermissionCompliancePatch.runCameraAction(this, this, "openFamilyScanner", "family")));
        AifFeedbackPatch.addMenuEntry(this, menu);
        addBlock(page, menu);

        LinearLayout languages = new LinearLayout(this);
        String[][] choices = {{"zh-CN", "中文"}, {"en", "English"}, {"ar", "العربية"}};
        for (final String[] choice : choices) {
            // The option matching appLanguage is drawn as the primary button.
            TextView option = button(choice[1], choice[0].equals(appLanguage));
            option.setOnClickListener(v -> setAppLanguage(choice[0]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
            lp.rightMargin = dp(8);
            languages.addView(option, lp);
        }
        addBlock(page, languages);
        endPage();
    }

    private View hMineMenuRow(String title, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(20), 0, dp(16), 0);
        row.setBackground(round(Color.WHITE, dp(12)));
        row.addView(text(title, 16, TEXT, Typeface.NORMAL), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new AifCenteredChevronView(this, 1));
        row.setOnClickListener(click);
        row.setLayoutParams(blockParams(dp(52)));
        return row;
    }

    private void setAppLanguage(String code) {
        appLanguage = code;
        // commit stores the code before CommercialI18n.install looks the language up again.
        prefs.edit().putString("appLanguage", code).commit();
        CommercialI18n.install(getApplication());
        applyLayoutDirection();
        // The page is rebuilt so its text appears in the new language.
        showMine();
    }

    private void applyLayoutDirection() {
        getWindow().getDecorView().setLayoutDirection(CommercialI18n.isRtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    private void showAvatar() {
        String uri = prefs.getString("profileAvatarUri", "");
        // Clearing first makes the ImageView reload even when a new crop was saved under the same
        // Uri.
        avatarView.setImageURI(null);
        if (!uri.isEmpty()) avatarView.setImageURI(Uri.parse(uri));
    }

    public void onProfileAvatarCropSaved(String uri) {
        prefs.edit().putString("profileAvatarUri", uri).apply();
        if (avatarView != null) showAvatar();
    }

    public void onProfileAvatarCropCancelled() {
        if (avatarView != null) showAvatar();
    }

    private void openFamilyScanner() {
        new IntentIntegrator(this).setCaptureActivity(QrScanActivity.class).setOrientationLocked(true)
                .setBeepEnabled(false).setPrompt(CommercialI18n.tr(this, "添加亲友账号")).initiateScan();
    }

    /** A scanned 11-digit phone becomes a family request; anything else is refused. */
    private void sendFamilyRequest(String contents) {
        String target = contents.trim();
        // Accepts exactly 11 digits starting with 1.
        if (!target.matches("1\\d{10}")) {
            appToast("请输入正确手机号");
            return;
        }
        try {
            JSONObject body = new JSONObject().put("phone", prefs.getString("phone", ""))
                    .put("target", target).put("token", prefs.getString("accountAuthToken", ""));
            postJson(AUTH_BASE_URL + "/api/family/request", body, (data, error) -> appToast(error == null ? "发送请求" : error));
        } catch (JSONException ignored) {
        }
    }

    // ---- AI consult ----

    private void submitAiFamHomeQuestion(String text) {
        String question = text == null ? "" : text.trim();
        // An empty question is sent only with a pending image or in a mode other than consult.
        if (aiFamLoading || (question.isEmpty() && aiFamPendingImageUri == null && "consult".equals(aiFamMode))) return;
        Uri image = aiFamPendingImageUri;
        JSONObject body = new JSONObject();
        try {
            body.put("question", question).put("mode", aiFamMode).put("phone", prefs.getString("phone", ""))
                    .put("deviceName", prefs.getString("deviceName", "")).put("latest", latestValues());
            JSONArray records = records();
            JSONArray recent = new JSONArray();
            // Records are sorted oldest first, so this sends the newest 50, or all of them when
            // there are fewer.
            for (int i = Math.max(0, records.length() - 50); i < records.length(); i++) recent.put(records.get(i));
            body.put("records", recent);
            // putOpt skips the key when encoding returns null.
            if (image != null) body.putOpt("image", AifImagePayloadPatch.encode(this, image));
        } catch (JSONException e) {
            return;
        }
        AifAiConsultPatch.startSmoothLoading(this, body, aiFamMode, image);
        if (aiFamInputEdit != null) aiFamInputEdit.setText("");
        // The pending image is cleared only after the body holding it is built.
        if (image != null) {
            aiFamPendingImageUri = null;
            AifAiConsultPatch.onImageCleared(this);
        }
        postJson(UploadQueueRepository.HEALTH_BASE_URL + "/api/ai/consult", body, (data, error) -> {
            // Whether the request succeeded or failed, loading ends and the mode returns to
            // consult.
            aiFamLoading = false;
            aiFamMode = "consult";
            setAiFamAnswer(error == null ? data.optString("answer") : error);
        });
    }

    private void startAiFamLoading(String prefix) {
        aiFamLoading = true;
        setAiFamAnswer(prefix + "...");
    }

    private void setAiFamAnswer(String answer) {
        AifAiConsultPatch.onAnswerUpdated(this, answer);
    }

    private void clearAiFamPendingImage(Uri uri) {
        // Clears the field only if it still holds the given Uri, so a newer pick survives.
        if (uri != null && uri.equals(aiFamPendingImageUri)) aiFamPendingImageUri = null;
    }

    /**
     * AifAiImagePickerPatch.CameraLauncher calls this by reflection. The timestamped name gives
     * each photo its own file, and the authority must be the one FileProvider is registered under.
     */
    private Uri createAiFamCameraOutputUri() throws IOException {
        File dir = new File(getCacheDir(), "ai_camera");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no camera folder");
        File file = new File(dir, "ai_photo_" + System.currentTimeMillis() + ".jpg");
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    private boolean isChineseUi() {
        return AppI18n.isChinese(this);
    }

    void appToast(String message) {
        CommercialI18n.makeToast(this, message, Toast.LENGTH_SHORT).show();
    }

    private interface JsonReply {
        void onReply(JSONObject data, String error);
    }

    /** Posts JSON; the reply's "data" (or the error message) comes back on the main thread. */
    private void postJson(String url, JSONObject body, JsonReply reply) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, data is null and the error is a translated message.
                main.post(() -> reply.onReply(null, CommercialI18n.tr(MainActivity.this, "网络请求失败，请稍后再试")));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's thread, and only the reply is posted to the main thread. Text
                // that is not JSON becomes an empty object.
                String text = response.body() == null ? "" : response.body().string();
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
                // An inner "data" object is unwrapped when present; otherwise the whole reply is
                // passed on.
                final JSONObject data = json.optJSONObject("data") == null ? json : json.optJSONObject("data");
                // A non-2xx reply carries the server's message, or a default one; data is still
                // passed along with it.
                final String error = response.isSuccessful() ? null : json.optString("message", "请求失败");
                main.post(() -> reply.onReply(data, error));
            }
        });
    }

    // ---- helpers ----

    private static String metricName(String key) {
        // Any key other than the first three is named as temperature.
        switch (key) {
            case "heartRate": return "心率";
            case "bloodPressure": return "血压";
            case "bloodOxygen": return "血氧";
            default: return "体温";
        }
    }

    private static String metricUnit(String key) {
        switch (key) {
            case "heartRate": return "次/分";
            case "bloodPressure": return "mmHg";
            case "bloodOxygen": return "%";
            default: return "℃";
        }
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    private static String now() {
        // This format matches what day() produces and the string comparisons rely on; Locale.CHINA
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private TextView text(String value, int sp, int color, int style) {
        TextView view = new TextView(this);
        // Goes through CommercialI18n so Chinese source text is translated and the direction is
        // set.
        CommercialI18n.setText(view, value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private TextView button(String value, boolean primary) {
        TextView view = text(value, 15, primary ? Color.WHITE : TEXT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setMinHeight(dp(40));
        view.setBackground(round(primary ? GREEN : Color.WHITE, dp(20)));
        return view;
    }

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(round(Color.WHITE, dp(14)));
        return card;
    }

    private void addBlock(LinearLayout parent, View child) {
        parent.addView(child, blockParams(ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout.LayoutParams blockParams(int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, height);
        lp.topMargin = dp(12);
        return lp;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * 12dp at density 3 is 36px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
