/*
 * Turns blood-pressure readings into a "systolic/diastolic" label for a chosen statistic.
 * formatStat searches a JSON tree for readings. formatActivityStat reads paired systolic and
 * diastolic timelines from an activity through reflection, and falls back to the activity's
 * current reading. Both feed a Stats accumulator and pick the min, the max or the average by mode.
 * An empty result becomes "0/0".
 */
package com.example.ycblesdkdemo;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AifBloodPressureUiPatch {
    private AifBloodPressureUiPatch() {
    }

    /**
     * Any mode other than "min" or "max" gives the average. Example: readings 120/80 and 130/90
     * sum to 250/170 over a count of 2, giving "125/85".
     */
    public static String formatStat(JSONArray points, String mode) {
        Stats stats = new Stats();
        collect(points, stats);
        if (stats.count <= 0) return "0/0";
        float systolic;
        float diastolic;
        if ("min".equals(mode)) {
            systolic = stats.minSys;
            diastolic = stats.minDia;
        } else if ("max".equals(mode)) {
            systolic = stats.maxSys;
            diastolic = stats.maxDia;
        } else {
            systolic = stats.sumSys / stats.count;
            diastolic = stats.sumDia / stats.count;
        }
        return Math.round(systolic) + "/" + Math.round(diastolic);
    }

    /**
     * Matching is exact and case-sensitive, so "Systolic" returns false, and so does null.
     */
    public static boolean isBloodPressureMetric(String metric) {
        if (metric == null) return false;
        return "bloodPressure".equals(metric)
                || "bloodPressureSystolic".equals(metric)
                || "bloodPressureDiastolic".equals(metric)
                || "systolic".equals(metric)
                || "diastolic".equals(metric);
    }

    @SuppressWarnings("unchecked")
    public static String formatActivityStat(Activity activity, String mode) {
        if (activity == null) return "0/0";
        try {
            // The activity's private timeline accessor is reached via reflection.
            Method method = activity.getClass().getDeclaredMethod("metricTimelinePoints", String.class);
            method.setAccessible(true);
            List<?> systolic = (List<?>) method.invoke(activity, "systolic");
            List<?> diastolic = (List<?>) method.invoke(activity, "diastolic");
            // Points are paired by index, so the Nth systolic point is matched with the Nth
            // diastolic point.
            Stats stats = pairedStats(systolic, diastolic);
            if (stats.count > 0) {
                float sys;
                float dia;
                if ("min".equals(mode)) {
                    sys = stats.minSys;
                    dia = stats.minDia;
                } else if ("max".equals(mode)) {
                    sys = stats.maxSys;
                    dia = stats.maxDia;
                } else {
                    sys = stats.sumSys / stats.count;
                    dia = stats.sumDia / stats.count;
                }
                return Math.round(sys) + "/" + Math.round(dia);
            }
        } catch (Throwable ignored) {
        }
        return currentBloodPressure(activity);
    }

    /**
     * Recurses through arrays and objects. An object that holds both a positive systolic and a
     * positive diastolic value counts as one reading. Its nested children are still searched
     * afterwards, so readings at any depth are gathered.
     */
    private static void collect(Object value, Stats stats) {
        if (value == null || value == JSONObject.NULL) return;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collect(array.opt(i), stats);
            }
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject) value;
        // The first key in each list that yields a finite number wins, e.g. "sbp" is used only if
        // "systolic" and "bloodPressureSystolic" give nothing.
        double systolic = firstFinite(object, "systolic", "bloodPressureSystolic", "sbp", "high", "highPressure");
        double diastolic = firstFinite(object, "diastolic", "bloodPressureDiastolic", "dbp", "low", "lowPressure");
        if (Double.isFinite(systolic) && Double.isFinite(diastolic) && systolic > 0 && diastolic > 0) {
            stats.add((float) systolic, (float) diastolic);
        }
        // Nested objects and arrays may hold further readings.
        JSONArray names = object.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            Object child = object.opt(names.optString(i, ""));
            if (child instanceof JSONObject || child instanceof JSONArray) {
                collect(child, stats);
            }
        }
    }

    /**
     * A numeric value is taken directly. Otherwise the string form is parsed, using only the text
     * before the first slash when that slash is not at the start, so "120/80" yields 120.
     */
    private static double firstFinite(JSONObject object, String... names) {
        for (String name : names) {
            double direct = object.optDouble(name, Double.NaN);
            if (Double.isFinite(direct)) return direct;
            String text = object.optString(name, "");
            int slash = text.indexOf('/');
            double parsed = slash > 0 ? parseNumber(text.substring(0, slash)) : parseNumber(text);
            if (Double.isFinite(parsed)) return parsed;
        }
        return Double.NaN;
    }

    /**
     * Keeps the first run of digits and dots and stops at the next other character, so "BP 128.5
     * mmHg" gives 128.5. A run such as "1.2.3" fails to parse and gives NaN.
     */
    private static double parseNumber(String text) {
        if (text == null) return Double.NaN;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                out.append(c);
            } else if (out.length() > 0) {
                break;
            }
        }
        if (out.length() == 0) return Double.NaN;
        try {
            return Double.parseDouble(out.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Stats pairedStats(List<?> systolic, List<?> diastolic) throws NoSuchFieldException, IllegalAccessException {
        Stats stats = new Stats();
        if (systolic == null || diastolic == null) return stats;
        // Extra points in the longer list are ignored.
        int count = Math.min(systolic.size(), diastolic.size());
        for (int i = 0; i < count; i++) {
            float sys = pointValue(systolic.get(i));
            float dia = pointValue(diastolic.get(i));
            if (Float.isFinite(sys) && Float.isFinite(dia) && sys > 0 && dia > 0) {
                stats.add(sys, dia);
            }
        }
        return stats;
    }

    /**
     * Reads a field named value declared on the point's own class. A point without it throws, and
     * formatActivityStat catches that.
     */
    private static float pointValue(Object point) throws NoSuchFieldException, IllegalAccessException {
        if (point == null) return Float.NaN;
        Field field = point.getClass().getDeclaredField("value");
        field.setAccessible(true);
        return field.getFloat(point);
    }

    /**
     * Returns the activity's bloodPressure metric text only when it contains a slash after the
     * first character. Anything else, including a failed call, becomes "0/0".
     */
    private static String currentBloodPressure(Activity activity) {
        try {
            Method method = activity.getClass().getDeclaredMethod("primaryMetric", String.class);
            method.setAccessible(true);
            Object value = method.invoke(activity, "bloodPressure");
            String text = value == null ? "" : String.valueOf(value);
            if (text.indexOf('/') > 0) return text;
        } catch (Throwable ignored) {
        }
        return "0/0";
    }

    /**
     * minSys and maxSys start at the float extremes, so the first add replaces both. minDia and
     * maxDia hold the diastolic value paired with the lowest and highest systolic, not the
     * diastolic extremes; they are read only when count is above zero.
     */
    private static final class Stats {
        float minSys = Float.MAX_VALUE;
        float minDia;
        float maxSys = -Float.MAX_VALUE;
        float maxDia;
        float sumSys;
        float sumDia;
        int count;

        void add(float systolic, float diastolic) {
            sumSys += systolic;
            sumDia += diastolic;
            count++;
            if (systolic < minSys) {
                minSys = systolic;
                minDia = diastolic;
            }
            if (systolic > maxSys) {
                maxSys = systolic;
                maxDia = diastolic;
            }
        }
    }
}
