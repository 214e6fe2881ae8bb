/*
 * Shows one night of sleep from the health-history service: the total, a per-stage breakdown, a
 * stage timeline and a list of up to ten recent nights. Each resume reloads: loadSleep checks the
 * stored phone and ring name, then get fetches 30 days of history on OkHttp's background thread
 * and hands the parsed object back through runOnUiThread to renderSleep. When the user is not
 * signed in, no ring name is stored, or the request fails, the screen falls back to the sleep
 * snapshot kept in HealthLocalCache. renderSleepMetrics fills the top views and the timeline, and
 * renderSleepHistory fills the list; both rely on buildUi having created their views.
 */
package com.example.ycblesdkdemo;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ycblesdkdemo.health.SleepChartHelper;
import com.example.ycblesdkdemo.health.SleepTimelineView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepDetailActivity extends AppCompatActivity {
    /**
     * Base for every request; cleanBaseUrl returns it unchanged and get appends the path.
     */
    private static final String DEFAULT_BASE_URL = "https://www.sleep-health.example";
    private static final int BLACK = 0xff000000;
    private static final int TEXT = 0xffffffff;
    private static final int PANEL = 0xff18181a;
    private static final int GOLD = 0xffe8d2a0;
    private static final int MUTED = 0xff8a8a91;

    private SharedPreferences prefs;
    /**
     * One client per screen instance, reused by every get call.
     */
    private final OkHttpClient http = new OkHttpClient();
    private TextView durationView;
    private TextView statsView;
    private TextView syncTimeView;
    private TextView historyView;
    private SleepTimelineView timelineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // buildUi runs here, before onResume calls loadSleep, so the view fields are set before
        // any render method writes to them.
        super.onCreate(savedInstanceState);
        prefs = AppPrefs.of(this);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the data every time the screen comes back to the
        // front, not only at creation.
        loadSleep();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BLACK);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts to pixels at the screen's density, e.g. 20 becomes 55 px at density 2.75.
        root.setPadding(dp(20), dp(24), dp(20), dp(40));
        // The column is as wide as the scroll view and as tall as its children, so it scrolls once
        // the timeline and history exceed the screen.
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView back = label("← 返回", 14, GOLD, Typeface.BOLD);
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView title = label("睡眠详情", 24, TEXT, Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the text.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = dp(16);
        root.addView(title, titleLp);

        // Starts at "0", the same text formatMinutes gives for no sleep, until a load replaces it.
        durationView = label("0", 34, GOLD, Typeface.BOLD);
        LinearLayout.LayoutParams durationLp = new LinearLayout.LayoutParams(-1, -2);
        durationLp.topMargin = dp(8);
        root.addView(durationView, durationLp);

        statsView = label("", 13, MUTED, Typeface.NORMAL);
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(-1, -2);
        statsLp.topMargin = dp(10);
        root.addView(statsView, statsLp);

        timelineView = new SleepTimelineView(this);
        // The timeline gets a fixed 280 dp height because its size doesn't come from text.
        LinearLayout.LayoutParams timelineLp = new LinearLayout.LayoutParams(-1, dp(280));
        timelineLp.topMargin = dp(18);
        root.addView(timelineView, timelineLp);

        syncTimeView = label("", 12, MUTED, Typeface.NORMAL);
        LinearLayout.LayoutParams syncLp = new LinearLayout.LayoutParams(-1, -2);
        syncLp.topMargin = dp(10);
        root.addView(syncTimeView, syncLp);

        TextView historyTitle = label("历史睡眠记录", 15, TEXT, Typeface.BOLD);
        LinearLayout.LayoutParams historyTitleLp = new LinearLayout.LayoutParams(-1, -2);
        historyTitleLp.topMargin = dp(20);
        root.addView(historyTitle, historyTitleLp);

        historyView = label("加载中...", 12, MUTED, Typeface.NORMAL);
        LinearLayout.LayoutParams historyLp = new LinearLayout.LayoutParams(-1, -2);
        historyLp.topMargin = dp(8);
        root.addView(historyView, historyLp);

        setContentView(scroll);
    }

    private void loadSleep() {
        // Guards against running before buildUi has created the views.
        if (durationView == null) return;
        // Example: a stored "+86 100 0000 0000" is cut to "10000000000", 11 digits, which passes
        // the check below.
        String phone = cleanPhone(prefs.getString("phone", ""));
        // Fewer than 11 digits counts as not signed in: no request is made, and the history shows
        // its empty text.
        if (phone.length() < 11) {
            CommercialI18n.setText(durationView, AppI18n.tr(this, "未登录"));
            renderSleepHistory(null);
            return;
        }
        HashMap<String, String> query = new HashMap<>();
        query.put("phone", phone);
        query.put("days", "30");
        String deviceName = currentDeviceName();
        // Without a recognized ring name no request is made; the cached snapshot, if any, is shown
        // instead.
        if (TextUtils.isEmpty(deviceName)) {
            renderLocalSleepFallback();
            return;
        }
        // Both callbacks fire off the main thread, so each hops back with runOnUiThread before
        // touching views; a network error, a non-2xx status or bad JSON all end in the local
        // fallback.
        query.put("deviceName", deviceName);
        get("/api/user/health-history", query, json -> runOnUiThread(() -> renderSleep(json)), () -> runOnUiThread(this::renderLocalSleepFallback));
    }

    private String currentDeviceName() {
        // Returns "" unless the stored name passes isSpecificRingDeviceName, so loadSleep treats
        // an unrecognized name like no name.
        String value = prefs.getString("deviceName", "");
        String deviceName = (value == null ? "" : value).trim();
        return isSpecificRingDeviceName(deviceName) ? deviceName : "";
    }

    private boolean isSpecificRingDeviceName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        String upper = name.trim().toUpperCase(Locale.US);
        // Needs one of the listed prefixes starting at a word boundary, an optional space, dash or
        // underscore, then exactly four hex digits ending at a word boundary; "tk8-ab12" becomes
        // "TK8-AB12" and matches, while "TK8-AB123" doesn't.
        return upper.matches(".*\\b(TK|TK5|TK8|TK60|LK|LK06|R20)\\s*[-_ ]?[0-9A-F]{4}\\b.*");
    }

    private void renderSleep(JSONObject json) {
        // Null when the payload has no "list" array; pickBestSleepRecord and renderSleepHistory
        // both accept null.
        JSONArray history = json.optJSONArray("list");
        // ── 优先取有 sleepSegments 的那天，否则取 sleepMinutes > 0 的天 ──
        JSONObject item = pickBestSleepRecord(history);
        // A server record without stage segments loses to a cached snapshot: if one exists it
        // fills the metrics and timeline, while the list still comes from the server history.
        if (!hasSleepTimeline(item)) {
            JSONObject cachedSleep = HealthLocalCache.loadSleep(prefs);
            if (cachedSleep != null) {
                renderSleepMetrics(cachedSleep, null);
                renderSleepHistory(history);
                return;
            }
        }
        // Reached with no usable record and no cached snapshot; the timeline is cleared with empty
        // lists so an earlier chart doesn't stay on screen.
        if (item == null) {
            CommercialI18n.setText(durationView, AppI18n.tr(this, "暂无数据"));
            timelineView.setChart(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "");
            CommercialI18n.setText(syncTimeView, "");
            renderSleepHistory(history);
            return;
        }
        JSONObject metrics = item.optJSONObject("metrics");
        // Records may nest their values under "metrics" or carry them flat; the whole record still
        // goes along as the chart's sync source.
        renderSleepMetrics(metrics != null ? metrics : item, item);
        renderSleepHistory(history);
    }

    private boolean hasSleepTimeline(JSONObject item) {
        if (item == null) {
            return false;
        }
        JSONObject metrics = item.optJSONObject("metrics");
        JSONArray segments = (metrics != null ? metrics : item).optJSONArray("sleepSegments");
        return segments != null && segments.length() > 0;
    }

    private void renderSleepMetrics(JSONObject metrics, JSONObject syncSource) {
        // A null object renders as all zeros, "0" for the total and each stage.
        if (metrics == null) metrics = new JSONObject();
        int sleepMinutes = metrics.optInt("sleepMinutes", 0);

        // ── 主时长显示 ──
        CommercialI18n.setText(durationView, formatMinutes(sleepMinutes));

        // ── 睡眠阶段统计行 ──
        int deep   = metrics.optInt("deepSleepMinutes", 0);
        int light  = metrics.optInt("lightSleepMinutes", 0);
        int rem    = metrics.optInt("remSleepMinutes", 0);
        int wake   = metrics.optInt("wakeMinutes", 0);
        String stats;
        if (AppI18n.isChinese(this)) {
            stats = "深睡 " + formatMinutes(deep) + " · 浅睡 " + formatMinutes(light) + " · REM " + formatMinutes(rem) + " · 清醒 " + formatMinutes(wake);
        } else {
            stats = "Deep " + formatMinutes(deep) + " · Light " + formatMinutes(light) + " · REM " + formatMinutes(rem) + " · Awake " + formatMinutes(wake);
        }
        CommercialI18n.setText(statsView, stats);

        // ── 时间轴图表 ──
        SleepChartHelper.ChartData chart = SleepChartHelper.build(metrics, syncSource);
        timelineView.setChart(chart.steps, chart.axisTicks, chart.legend, chart.note);

        // ── 同步时间 ──
        String syncTime = chart.syncTime;
        // Sync time falls back step by step: the chart's value, then the metrics' "recordedAt",
        // then the time the cached snapshot was saved; if all are empty the line shows "--".
        if (syncTime.isEmpty()) syncTime = metrics.optString("recordedAt", "");
        if (syncTime.isEmpty()) syncTime = HealthLocalCache.loadSleepSavedAt(prefs);
        CommercialI18n.setText(syncTimeView, (AppI18n.isChinese(this) ? "最近同步时间：" : "Last sync: ") + (syncTime.isEmpty() ? "--" : syncTime));
    }

    private void renderSleepHistory(JSONArray history) {
        // Guard for calls before buildUi.
        if (historyView == null) return;
        if (history == null || history.length() == 0) {
            CommercialI18n.setText(historyView, AppI18n.tr(this, "暂无历史记录"));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Stops after 10 shown lines; skipped entries don't count toward the limit.
        for (int i = 0; i < history.length() && count < 10; i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            JSONObject metrics = item.optJSONObject("metrics");
            if (metrics == null) metrics = item;
            int mins = metrics.optInt("sleepMinutes", 0);
            JSONArray segs = metrics.optJSONArray("sleepSegments");
            // A day is skipped only when it has neither minutes above zero nor any segments, so a
            // day with segments but 0 minutes still shows as "0".
            if (mins <= 0 && (segs == null || segs.length() == 0)) continue;
            String date = item.optString("date", "");
            // 取动态时间：优先 latestRecordedAt，fallback updatedAt
            String uploadTime = firstNonEmpty(item.optString("latestRecordedAt", ""), item.optString("updatedAt", ""));
            // Puts a line break between entries, never before the first.
            if (!sb.toString().isEmpty()) sb.append("\n");
            sb.append(date).append("  ·  ").append(formatMinutes(mins));
            // The upload time is left off when both timestamps are blank.
            if (!uploadTime.isEmpty()) sb.append("  ·  上传 ").append(formatSyncTime(uploadTime));
            count++;
        }
        // An empty builder means every entry was skipped, which shows the same empty text as an
        // empty array.
        CommercialI18n.setText(historyView, AppI18n.tr(this, sb.length() == 0 ? "暂无历史记录" : sb.toString()));
    }

    private String formatSyncTime(String value) {
        // Keeps the first 16 characters, through the minutes of an ISO-style timestamp, and swaps
        // the "T" separator for a space; shorter values pass through unchanged.
        if (value.length() >= 16) {
            return value.substring(0, 16).replace('T', ' ');
        }
        return value;
    }

    private String firstNonEmpty(String... values) {
        for (String v : values) {
            // Returns the first value with non-whitespace text, trimmed; null and blank values are
            // skipped, and "" comes back if none qualify.
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    private void renderLocalSleepFallback() {
        // Used when signed in with no known ring or when the request fails; the snapshot carries
        // no history, so the list shows its empty text.
        JSONObject cachedSleep = HealthLocalCache.loadSleep(prefs);
        if (cachedSleep != null) {
            renderSleepMetrics(cachedSleep, null);
            renderSleepHistory(null);
            return;
        }
        CommercialI18n.setText(durationView, AppI18n.tr(this, "暂无数据"));
        timelineView.setChart(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "");
        CommercialI18n.setText(syncTimeView, "");
        if (historyView != null) {
            CommercialI18n.setText(historyView, AppI18n.tr(this, "暂无历史记录"));
        }
    }

    /** 从历史数组中选最佳睡眠记录：优先选 sleepSegments 非空的，否则选 sleepMinutes > 0 的，都没有则取第一条 */
    private JSONObject pickBestSleepRecord(JSONArray history) {
        // Like hasSleepTimeline, both search passes read "metrics", or the item itself when its
        // fields are flat.
        if (history == null || history.length() == 0) return null;
        // 优先找有 sleepSegments 的
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            JSONObject m = item.optJSONObject("metrics");
            if (m == null) m = item;
            JSONArray segs = m.optJSONArray("sleepSegments");
            if (segs != null && segs.length() > 0) return item;
        }
        // 其次找 sleepMinutes > 0 的
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            JSONObject m = item.optJSONObject("metrics");
            if (m == null) m = item;
            if (m.optInt("sleepMinutes", 0) > 0) return item;
        }
        // Neither pass found a record, so the first entry is returned as is; it is null when that
        // entry isn't an object, which renderSleep then shows as no data.
        return history.optJSONObject(0);
    }

    private String formatMinutes(int minutes) {
        // Zero and negative totals print as a bare "0" in both languages.
        if (minutes <= 0) return "0";
        if (!AppI18n.isChinese(this)) {
            // Example: 450 minutes gives "7h 30min" and 45 gives "45min"; the Chinese form below
            // always includes hours, so 45 becomes 0 hours 45 minutes.
            int h = minutes / 60, m = minutes % 60;
            return h > 0 ? h + "h " + m + "min" : m + "min";
        }
        return (minutes / 60) + "小时" + (minutes % 60) + "分钟";
    }

    private void get(String path, HashMap<String, String> query, JsonCallback cb, Runnable onFail) {
        // An unparsable URL fails at once, on the calling thread, before any request is made.
        HttpUrl base = HttpUrl.parse(cleanBaseUrl() + path);
        if (base == null) {
            if (onFail != null) onFail.run();
            return;
        }
        HttpUrl.Builder url = base.newBuilder();
        // Each map entry becomes one encoded query parameter; HashMap gives no fixed order.
        for (String key : query.keySet()) url.addQueryParameter(key, query.get(key));
        http.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (onFail != null) onFail.run();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status check, so the stream is consumed on
                // every path.
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    if (onFail != null) onFail.run();
                    return;
                }
                try {
                    JSONObject root = new JSONObject(body);
                    // A response wrapped in a "data" object is unwrapped; otherwise the root
                    // itself goes to the callback.
                    JSONObject data = root.optJSONObject("data");
                    cb.onJson(data != null ? data : root);
                } catch (JSONException e) {
                    // A body that isn't a JSON object takes the same failure path as a network
                    // error.
                    if (onFail != null) onFail.run();
                }
            }
        });
    }

    private String cleanPhone(String raw) {
        String phone = (raw == null ? "" : raw).replaceAll("\\D", "");
        // The leading 86 is dropped only when the digit string is 13 or more long, so an 11-digit
        // number starting with 86 is kept whole.
        if (phone.startsWith("86") && phone.length() >= 13) phone = phone.substring(2);
        return phone;
    }

    private TextView label(String text, int sp, int color, int style) {
        TextView view = new TextView(this);
        // Text passes through AppI18n.tr before it is set, so each label built here is translated
        // once, at build time.
        CommercialI18n.setText(view, AppI18n.tr(this, text));
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String cleanBaseUrl() {
        return DEFAULT_BASE_URL;
    }

    /**
     * Receives the unwrapped response object on OkHttp's callback thread.
     */
    private interface JsonCallback {
        void onJson(JSONObject data);
    }
}
