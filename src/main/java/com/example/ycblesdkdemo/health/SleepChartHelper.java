/*
 * Turns a sleep metrics JSON object into the steps, hour ticks, legend and caption for a sleep
 * timeline. It reads the segment list and adds up the segment minutes. When that total is well
 * above the declared sleep length, it rebuilds the durations from the segment start times. Next it
 * fixes a night start from the metrics, the day row or the first segment, falling back to the
 * current time. Each segment then becomes a coloured step whose left edge and width are
 * percentages of the total minutes. Whenever a time has to be inferred, the result is marked
 * approximate: labels get a "约" prefix and the note says how the axis was built.
 */
package com.example.ycblesdkdemo.health;

import android.graphics.Color;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SleepChartHelper {
    /**
     * All fields start as empty lists or empty strings, so callers get non-null values even from
     * the early returns in build.
     */
    public static class ChartData {
        public List<SleepTimelineView.Step> steps = new ArrayList<>();
        public List<SleepTimelineView.AxisTick> axisTicks = new ArrayList<>();
        public List<SleepTimelineView.LegendItem> legend = new ArrayList<>();
        public String note = "";
        public String syncTime = "";
    }

    private static final class LegendMeta {
        final String label;
        final String color;
        /**
         * Copied unchanged into each step's top field, so it fixes the vertical placement of every
         * sleep type.
         */
        final float top;

        LegendMeta(String label, String color, float top) {
            this.label = label;
            this.color = color;
            this.top = top;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so the legend always lists deep, light, REM and then
     * awake.
     */
    private static final Map<String, LegendMeta> TYPE_META = new LinkedHashMap<>();

    static {
        TYPE_META.put("deep", new LegendMeta("深睡", "#008661", 78f));
        TYPE_META.put("light", new LegendMeta("浅睡", "#B1E3D4", 58f));
        TYPE_META.put("rem", new LegendMeta("快速眼动", "#3BBE98", 26f));
        TYPE_META.put("awake", new LegendMeta("清醒", "#FFD257", 10f));
    }

    private SleepChartHelper() {
    }

    public static ChartData build(JSONObject metrics, JSONObject dayRow) {
        ChartData data = new ChartData();
        // A missing metrics object is handled like one without segments: there are no steps, but
        // the full legend is still returned.
        if (metrics == null) {
            metrics = new JSONObject();
        }
        JSONArray arr = metrics.optJSONArray("sleepSegments");
        if (arr == null || arr.length() == 0) {
            data.legend = defaultLegend();
            return data;
        }

        int rawTotal = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject seg = arr.optJSONObject(i);
            if (seg == null) {
                continue;
            }
            rawTotal += segmentMinutes(seg);
        }
        if (rawTotal <= 0) {
            data.legend = defaultLegend();
            return data;
        }

        int declaredMinutes = metrics.optInt("sleepMinutes", 0);
        // Repair starts only when the raw total is above the larger of declared + 90 and declared
        // × 1.35. Example: for 420 declared minutes the limit is max(510, 567) = 567; for 200 it
        // is max(290, 270) = 290.
        if (declaredMinutes > 0 && rawTotal > Math.max(declaredMinutes + 90, (int) (declaredMinutes * 1.35f))) {
            JSONArray repaired = repairSegmentsFromStarts(arr, declaredMinutes);
            if (repaired.length() == 0) {
                data.legend = defaultLegend();
                return data;
            }
            arr = repaired;
            // After a repair, widths are computed against the declared minutes, not against the
            // sum that was rebuilt.
            rawTotal = declaredMinutes;
        }

        JSONObject first = arr.optJSONObject(0);
        String dateContext = firstDateOf(arr);
        // The metrics' own start time wins over the first segment's start. Even so, a first
        // segment with no readable start marks the whole chart as approximate.
        Date metricsStart = parseDate(
                firstNonEmpty(
                        metrics.optString("sleepStartTime", ""),
                        metrics.optString("startTime", ""),
                        dayRow != null ? dayRow.optString("latestRecordedAt", "") : ""
                ),
                dateContext
        );
        Date firstStart = parseDate(segmentStart(first), dateContext);
        Date start = metricsStart != null ? metricsStart : firstStart;
        boolean approximate = false;
        if (start == null) {
            start = new Date();
            approximate = true;
        } else if (firstStart == null) {
            approximate = true;
        }

        // The cursor tracks how far the laid-out segments reach from the start. A segment without
        // a start time is placed at the cursor, which moves forward by its minutes or to its end,
        // whichever is later.
        long cursorMs = 0L;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject seg = arr.optJSONObject(i);
            if (seg == null) {
                continue;
            }
            int minutes = segmentMinutes(seg);
            if (minutes <= 0) {
                continue;
            }
            Date segStart = parseNightDate(segmentStart(seg), dateContext, start);
            Date segEnd = parseNightDate(segmentEnd(seg), dateContext, start);
            if (segStart == null) {
                segStart = new Date(start.getTime() + cursorMs);
                // The approximate flag never resets, so every step after the first inferred time
                // also gets the prefix.
                approximate = true;
            }
            if (segEnd == null) {
                segEnd = new Date(segStart.getTime() + minutes * 60_000L);
                approximate = true;
            }
            // A segment that begins before the night start is clamped to the left edge.
            long offsetMs = Math.max(0L, segStart.getTime() - start.getTime());
            cursorMs = Math.max(cursorMs + minutes * 60_000L, segEnd.getTime() - start.getTime());
            String type = sleepType(seg);
            LegendMeta meta = TYPE_META.getOrDefault(type, TYPE_META.get("light"));

            SleepTimelineView.Step step = new SleepTimelineView.Step();
            step.key = type;
            step.color = parseColor(meta.color);
            step.top = meta.top;
            // Example: with 400 total minutes, a segment starting 100 minutes in and lasting 50
            // minutes gets left 25 and width 12.5; widths never go below 1.2 so that short
            // segments stay visible.
            step.left = Math.max(0f, (offsetMs / 60_000f) / rawTotal * 100f);
            step.width = Math.max(1.2f, minutes * 100f / rawTotal);
            step.label = (approximate ? "约" : "") + clock(segStart) + "-" + clock(segEnd) + " " + meta.label;
            data.steps.add(step);
        }

        // The axis ends at the last segment's end time; without one, it ends at start + total
        // minutes.
        Date end = parseNightDate(segmentEnd(arr.optJSONObject(arr.length() - 1)), dateContext, start);
        if (end == null) {
            end = new Date(start.getTime() + rawTotal * 60_000L);
        }
        data.axisTicks = buildAxisTicks(start, end, rawTotal, approximate);
        data.legend = defaultLegend();
        data.note = approximate ? "时间轴按分段时长推算，与后台同款颜色图例" : "时间轴来自设备分段起止时间";
        // The sync time prefers the day row's latest record time, then its update time, then the
        // metrics' record time.
        data.syncTime = firstNonEmpty(
                dayRow != null ? dayRow.optString("latestRecordedAt", "") : "",
                dayRow != null ? dayRow.optString("updatedAt", "") : "",
                metrics.optString("recordedAt", "")
        );
        return data;
    }

    private static List<SleepTimelineView.LegendItem> defaultLegend() {
        List<SleepTimelineView.LegendItem> legend = new ArrayList<>();
        for (Map.Entry<String, LegendMeta> entry : TYPE_META.entrySet()) {
            SleepTimelineView.LegendItem item = new SleepTimelineView.LegendItem();
            item.key = entry.getKey();
            item.label = entry.getValue().label;
            item.color = parseColor(entry.getValue().color);
            legend.add(item);
        }
        return legend;
    }

    /**
     * Ticks are the start at 0%, each whole hour strictly between start and end, and the end at
     * 100%. An hour tick within 10 minutes of either edge is dropped so labels do not overlap.
     * Example: start 22:40 with 480 minutes puts 23:00 at 20 / 480 ≈ 4.2%.
     */
    private static List<SleepTimelineView.AxisTick> buildAxisTicks(Date start, Date end, int rawTotal, boolean approximate) {
        List<SleepTimelineView.AxisTick> ticks = new ArrayList<>();
        if (start == null || end == null || rawTotal <= 0) {
            return ticks;
        }

        SleepTimelineView.AxisTick startTick = new SleepTimelineView.AxisTick();
        startTick.left = 0f;
        startTick.label = (approximate ? "约" : "") + clock(start);
        ticks.add(startTick);

        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Rounds down to the hour, then moves one hour ahead unless that is already later than the
        // start, so the first hour tick is never at or before the start.
        if (!cal.getTime().after(start)) {
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        while (cal.getTime().before(end)) {
            long offset = (cal.getTimeInMillis() - start.getTime()) / 60_000L;
            if (offset > 10 && rawTotal - offset > 10) {
                SleepTimelineView.AxisTick tick = new SleepTimelineView.AxisTick();
                tick.left = offset * 100f / rawTotal;
                tick.label = clock(cal.getTime());
                ticks.add(tick);
            }
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        SleepTimelineView.AxisTick endTick = new SleepTimelineView.AxisTick();
        endTick.left = 100f;
        endTick.label = (approximate ? "约" : "") + clock(end);
        ticks.add(endTick);
        return ticks;
    }

    private static int segmentMinutes(JSONObject seg) {
        // Falls back from "minutes" to "duration" to "sleepLen", and then to 0.
        return seg.optInt("minutes", seg.optInt("duration", seg.optInt("sleepLen", 0)));
    }

    private static String segmentStart(JSONObject seg) {
        if (seg == null) {
            return "";
        }
        return firstNonEmpty(
                seg.optString("startTime", ""),
                seg.optString("sleepStartTime", ""),
                seg.optString("time", "")
        );
    }

    private static String segmentEnd(JSONObject seg) {
        if (seg == null) {
            return "";
        }
        return firstNonEmpty(
                seg.optString("endTime", ""),
                seg.optString("sleepEndTime", "")
        );
    }

    private static String sleepType(JSONObject seg) {
        // Several text and numeric codes are folded into four keys; anything else, including an
        // empty type, counts as light sleep.
        String raw = seg.optString("type", seg.optString("sleepType", "")).toLowerCase(Locale.US);
        if ("deep".equals(raw) || "1".equals(raw) || "241".equals(raw)) {
            return "deep";
        }
        if ("rem".equals(raw) || "rapid".equals(raw) || "3".equals(raw) || "243".equals(raw)) {
            return "rem";
        }
        if ("awake".equals(raw) || "wake".equals(raw) || "5".equals(raw) || "244".equals(raw)) {
            return "awake";
        }
        return "light";
    }

    private static String clock(Date date) {
        if (date == null) {
            return "--:--";
        }
        // A null date prints as "--:--" instead of throwing.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
    }

    private static Date parseDate(String raw) {
        return parseDate(raw, "");
    }

    private static Date parseDate(String raw, String dateHint) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String text = raw.trim();
        // A value without a leading year-month-day gets the hint date in front, so a bare time is
        // read as a time on that day.
        if (!text.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*")
                && dateHint != null && !dateHint.isEmpty()) {
            text = dateHint + " " + text;
        }
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy/MM/dd HH:mm",
                "HH:mm:ss",
                "HH:mm"
        };
        // Patterns are tried in order and the first one that parses wins, so a value with seconds
        // is read with seconds. A bare time with no hint falls through to the time-only patterns
        // and lands on the epoch day.
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Like parseDate, but a time-only value that falls before the night's start belongs to the
     * next day: the night goes on past midnight while the hinted date stays the evening's.
     */
    private static Date parseNightDate(String raw, String dateHint, Date nightStart) {
        Date date = parseDate(raw, dateHint);
        // With no night start given, as for the first segment during a repair, nothing is shifted.
        if (date != null && nightStart != null && date.before(nightStart)
                && !raw.trim().matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*")) {
            return new Date(date.getTime() + 24 * 60 * 60_000L);
        }
        return date;
    }

    /**
     * Takes the first segment whose date, start or end begins with a date made of four digits, two
     * digits and two digits, separated by dashes or slashes; it returns an empty string if none
     * does.
     */
    private static String firstDateOf(JSONArray arr) {
        if (arr == null) {
            return "";
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject seg = arr.optJSONObject(i);
            if (seg == null) {
                continue;
            }
            String raw = firstNonEmpty(
                    seg.optString("date", ""),
                    seg.optString("startTime", ""),
                    seg.optString("endTime", "")
            );
            if (raw.length() >= 10) {
                String day = raw.substring(0, 10);
                if (day.matches("^\\d{4}[-/]\\d{2}[-/]\\d{2}$")) {
                    return day;
                }
            }
        }
        return "";
    }

    private static String formatDate(Date date) {
        // Writes the same pattern that parseDate tries first, so the repaired times read back
        // exactly.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /**
     * 按相邻分段的起点重新推算每段时长；无法推算或与声明总时长偏差过大时返回空数组。
     */
    private static JSONArray repairSegmentsFromStarts(JSONArray arr, int declaredMinutes) {
        JSONArray repaired = new JSONArray();
        String dateHint = firstDateOf(arr);
        int derivedTotal = 0;
        Date nightStart = null;
        // Each segment's length is the gap to the next start. If there is none, the segment's own
        // end is used, and after that whatever remains of the declared minutes. A null segment, an
        // unreadable start or a length outside 1 to 240 minutes drops the whole repair.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject seg = arr.optJSONObject(i);
            if (seg == null) {
                return new JSONArray();
            }
            Date start = parseNightDate(segmentStart(seg), dateHint, nightStart);
            if (start == null) {
                return new JSONArray();
            }
            if (nightStart == null) {
                nightStart = start;
            }
            Date nextStart = i + 1 < arr.length()
                    ? parseNightDate(segmentStart(arr.optJSONObject(i + 1)), dateHint, nightStart)
                    : null;
            int inferredMinutes = 0;
            if (nextStart != null && nextStart.after(start)) {
                inferredMinutes = Math.round((nextStart.getTime() - start.getTime()) / 60_000f);
            } else {
                Date end = parseNightDate(segmentEnd(seg), dateHint, nightStart);
                if (end != null && end.after(start)) {
                    inferredMinutes = Math.round((end.getTime() - start.getTime()) / 60_000f);
                }
            }
            if (inferredMinutes <= 0 && declaredMinutes > derivedTotal) {
                inferredMinutes = declaredMinutes - derivedTotal;
            }
            if (inferredMinutes <= 0 || inferredMinutes > 240) {
                return new JSONArray();
            }
            try {
                // Each repaired segment is a copy made from the JSON text, so the input array is
                // left as it was.
                JSONObject fixed = new JSONObject(seg.toString());
                Date end = new Date(start.getTime() + inferredMinutes * 60_000L);
                fixed.put("minutes", inferredMinutes);
                fixed.put("startTime", formatDate(start));
                fixed.put("endTime", formatDate(end));
                repaired.put(fixed);
                derivedTotal += inferredMinutes;
            } catch (Exception ignored) {
                return new JSONArray();
            }
        }
        // The rebuilt total must be within max(45, 30% of declared) minutes of the declared
        // length. For 420 declared minutes that allows a difference of 126.
        if (declaredMinutes > 0 && Math.abs(derivedTotal - declaredMinutes) > Math.max(45f, declaredMinutes * 0.30f)) {
            return new JSONArray();
        }
        return repaired;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            // Blank strings count as empty, and the chosen value is returned trimmed.
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static int parseColor(String hex) {
        return Color.parseColor(hex);
    }
}
