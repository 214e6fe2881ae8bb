/*
 * Turns raw ECG samples into display values and maps them to pixel y positions on the paper.
 * prepareEcgWaveform drops nulls, trims zero padding at both ends, keeps the newest samples and,
 * for long noisy records, picks one stable window. It then clamps, scales up or median-centres the
 * values, depending on the peak magnitude of the retained record. calibration derives a centre and
 * a gain from the prepared values, and yFromValueCalibrated applies them one sample at a time.
 * valueRange and yFromValueFit give a separate mapping that uses plain min and max.
 */
package com.example.ycblesdkdemo.ecg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 将心电采样值预处理并转为纸带绘图 Y 值。
 */
public final class EcgWaveformUtil {

    private EcgWaveformUtil() {}

    /**
     * 默认最多保留 5000 个样点，超出时取最近一段。
     */
    public static List<Integer> prepareEcgWaveform(List<Integer> rawVol) {
        // With 6000 samples, only the last 5000 are kept.
        return prepareEcgWaveform(rawVol, 5000);
    }

    /**
     * 去除空值与首尾零填充，保留最近 maxPoints 个样点，选取稳定窗口后换算为显示值。
     */
    public static List<Integer> prepareEcgWaveform(List<Integer> rawVol, int maxPoints) {
        // Copies the input without nulls; a null list gives an empty result.
        List<Integer> in = new ArrayList<>();
        if (rawVol != null) {
            for (Integer v : rawVol) {
                if (v != null) {
                    in.add(v);
                }
            }
        }
        if (in.size() < 2) {
            return new ArrayList<>();
        }
        List<Integer> trimmed = trimZeroPadding(in);
        if (trimmed.size() < 2) {
            return new ArrayList<>();
        }
        // For example, 6000 points with maxPoints 5000 keeps indices 1000 to 5999.
        if (trimmed.size() > maxPoints) {
            trimmed = new ArrayList<>(trimmed.subList(trimmed.size() - maxPoints, trimmed.size()));
        }
        // The peak magnitude is taken before windowing, so the branch below depends on the whole
        // retained record, not on the chosen window.
        int amp = 0;
        for (Integer v : trimmed) {
            amp = Math.max(amp, Math.abs(v));
        }
        trimmed = stableDisplayWindow(trimmed);

        // 幅度已在显示范围内：直接限幅到 ±500。
        if (amp >= 5 && amp <= 520) {
            List<Integer> out = new ArrayList<>(trimmed.size());
            for (Integer v : trimmed) {
                out.add(clampDisplayValue(v));
            }
            return out;
        }

        // 显示值极小时放大到 ±500
        if (amp > 0 && amp < 5) {
            // amp is an integer from 1 to 4 here; with amp 2, a sample of -1 becomes -250 and a
            // sample of 2 becomes 500.
            double safe = Math.max(amp, 1e-3);
            List<Integer> out = new ArrayList<>(trimmed.size());
            for (Integer v : trimmed) {
                out.add(clampDisplayValue((int) Math.round(v * 500.0 / safe)));
            }
            return out;
        }

        // 先减去中位数居中，再以相邻跳变中位数的 10 倍（至少 12000）限制尖峰。
        ArrayList<Integer> sorted = new ArrayList<>(trimmed);
        Collections.sort(sorted);
        final double med = median(sorted);

        List<Double> d = new ArrayList<>(trimmed.size());
        for (Integer v : trimmed) {
            d.add(v - med);
        }
        List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < d.size(); i++) {
            deltas.add(Math.abs(d.get(i) - d.get(i - 1)));
        }
        Collections.sort(deltas);
        // Uses the upper median of the absolute steps between neighbouring samples.
        double medianDelta = deltas.isEmpty() ? 1000.0 : deltas.get(deltas.size() / 2);
        // A median step of 2000 gives a limit of 20000; any median step below 1200 leaves the
        // limit at 12000.
        double spikeLimit = Math.max(12000.0, medianDelta * 10.0);
        // Each step is limited relative to the previous output, so a large step is spread out;
        // with limit 12000, 0, 30000, 30000, 30000 becomes 0, 12000, 24000, 30000.
        List<Double> slewLimited = clampSpikeDeltas(d, spikeLimit);
        List<Integer> out = new ArrayList<>(slewLimited.size());
        for (Double v : slewLimited) {
            out.add((int) Math.round(v));
        }
        return out;
    }

    /**
     * 返回 {最小值, 最大值, 跨度}；无有效值时返回 {0, 1, 1}。
     */
    public static float[] valueRange(List<Integer> vals) {
        float lo = Float.POSITIVE_INFINITY;
        float hi = Float.NEGATIVE_INFINITY;
        if (vals != null) {
            for (Integer v : vals) {
                if (v == null) continue;
                float f = v;
                if (f < lo) lo = f;
                if (f > hi) hi = f;
            }
        }
        if (!Float.isFinite(lo) || !Float.isFinite(hi)) {
            return new float[]{0f, 1f, 1f};
        }
        // The span has a floor of 1e-9, so a list holding one value still gives a nonzero divisor
        // for yFromValueFit.
        return new float[]{ lo, hi, Math.max(hi - lo, 1e-9f) };
    }

    /**
     * 中位数对齐基线，使用 P95 幅度拟合可见区间，并限制换算倍率。
     */
    public static Calibration calibration(
            List<Integer> values,
            int viewHeightPx,
            int smallGridPx,
            int majorGridPx
    ) {
        List<Integer> finite = new ArrayList<>();
        if (values != null) {
            for (Integer v : values) {
                if (v != null) {
                    finite.add(v);
                }
            }
        }

        // The snapping matches EcgPaperView.onDraw, so the waveform baseline lines up with the
        // calibration pulse.
        float baseline = viewHeightPx * 0.58f;
        float snapped = Math.round(baseline / majorGridPx) * majorGridPx;
        if (snapped < majorGridPx * 2f) {
            snapped = baseline;
        }
        // Keeps every plotted point at least 1.5 small squares from the top and bottom edges.
        float margin = smallGridPx * 1.5f;
        if (finite.isEmpty()) {
            return new Calibration(0f, 1f, baseline, margin, viewHeightPx - margin);
        }

        ArrayList<Integer> sorted = new ArrayList<>(finite);
        Collections.sort(sorted);
        float center = (float) median(sorted);
        List<Float> abs = new ArrayList<>(finite.size());
        for (Integer v : finite) {
            abs.add(Math.abs(v - center));
        }
        Collections.sort(abs);
        // With 100 values this is index 95; with one value, the min and max keep it at 0.
        int p95 = Math.min(abs.size() - 1, Math.max(0, (int) Math.floor(abs.size() * 0.95f)));
        // A floor of 1 avoids dividing by zero when all values equal the centre.
        float amplitude = Math.max(abs.get(p95), 1f);

        // 把 P95 振幅拟合到约 1.35 个大格，并限制最小/最大增益。
        float unitPerSmall = 500f;
        float pxPerUnitReadable = majorGridPx * 0.75f / unitPerSmall;
        float pxPerUnitFullRange = majorGridPx * 2.2f / 120f;
        float targetAmplitudePx = majorGridPx * 1.35f;
        // At major 50, the gain is held between 0.075 px per unit (500 units fill 0.75 major
        // square) and 110 / 120 ≈ 0.917. The target is 67.5 / amplitude: amplitude 500 gives
        // 0.135, amplitude 20 is capped at 0.917, and amplitude 2000 is raised to 0.075.
        float pxPerUnit = Math.max(pxPerUnitReadable, Math.min(pxPerUnitFullRange, targetAmplitudePx / amplitude));
        return new Calibration(center, pxPerUnit, snapped, margin, viewHeightPx - margin);
    }

    public static float yFromValueCalibrated(float value, Calibration cal) {
        // Screen y grows downward, so values above the centre plot above the baseline, and the
        // result is clamped to the margins.
        float py = cal.baselineY - (value - cal.center) * cal.pxPerUnit;
        return Math.max(cal.topLimit, Math.min(cal.bottomLimit, py));
    }

    /**
     * Immutable; the private constructor means only calibration creates instances.
     */
    public static final class Calibration {
        public final float center;
        public final float pxPerUnit;
        public final float baselineY;
        public final float topLimit;
        public final float bottomLimit;

        private Calibration(
                float center,
                float pxPerUnit,
                float baselineY,
                float topLimit,
                float bottomLimit
        ) {
            this.center = center;
            this.pxPerUnit = pxPerUnit;
            this.baselineY = baselineY;
            this.topLimit = topLimit;
            this.bottomLimit = bottomLimit;
        }
    }

    /**
     * Always leaves at least one element, so an all-zero input comes back as a single zero.
     */
    private static List<Integer> trimZeroPadding(List<Integer> in) {
        int start = 0;
        int end = in.size() - 1;
        while (start < end && Math.abs(in.get(start)) < 1) {
            start++;
        }
        while (end > start && Math.abs(in.get(end)) < 1) {
            end--;
        }
        return new ArrayList<>(in.subList(start, end + 1));
    }

    /**
     * When a long record contains many saturated samples or large jumps,
     * choose the most stable window for display instead of the whole record.
     */
    private static List<Integer> stableDisplayWindow(List<Integer> in) {
        // Records under 650 samples are shown whole.
        if (in.size() < 650) {
            return in;
        }
        double saturatedRatio = saturatedRatio(in, 0, in.size());
        double jumpRatio = jumpRatio(in, 0, in.size());
        // A record is kept whole when under 2% of its samples are saturated and under 3% of its
        // steps are jumps.
        if (saturatedRatio < 0.02 && jumpRatio < 0.03) {
            return in;
        }
        // For example, 3000 samples give a window of 600, 1000 give 500, and 6000 give 900 because
        // 1200 exceeds the cap.
        int windowSize = Math.min(900, Math.max(500, in.size() / 5));
        if (in.size() <= windowSize) {
            return in;
        }
        int bestStart = 0;
        double bestScore = Double.POSITIVE_INFINITY;
        int step = 25;
        // Scans in strides of 25, so up to 24 trailing start positions are never scored.
        for (int start = 0; start <= in.size() - windowSize; start += step) {
            double score = ecgWindowScore(in, start, start + windowSize);
            if (score < bestScore) {
                bestScore = score;
                bestStart = start;
            }
        }
        // The window is accepted only if its saturation is no more than max(0.06, 0.65 × the whole
        // record's); a whole-record ratio of 0.2 allows up to 0.13.
        if (saturatedRatio(in, bestStart, bestStart + windowSize) <= Math.max(0.06, saturatedRatio * 0.65)) {
            return new ArrayList<>(in.subList(bestStart, bestStart + windowSize));
        }
        return in;
    }

    /**
     * Lower scores are better. Saturation, jumps, a range below 180 and a range above 920 add
     * penalties, while larger range, spread and direction reversals subtract, each up to a cap.
     */
    private static double ecgWindowScore(List<Integer> in, int start, int end) {
        double saturated = saturatedRatio(in, start, end);
        double jumps = jumpRatio(in, start, end);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        double sum = 0.0;
        int n = 0;
        int turns = 0;
        for (int i = start; i < end && i < in.size(); i++) {
            int v = in.get(i);
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
            n++;
        }
        if (n <= 2) {
            return Double.POSITIVE_INFINITY;
        }
        double mean = sum / n;
        double var = 0.0;
        for (int i = start; i < end && i < in.size(); i++) {
            double dv = in.get(i) - mean;
            var += dv * dv;
            // A turn is a sign change between consecutive differences; a zero difference on either
            // side does not count.
            if (i > start + 1) {
                int d1 = in.get(i - 1) - in.get(i - 2);
                int d2 = in.get(i) - in.get(i - 1);
                if ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) {
                    turns++;
                }
            }
        }
        double range = Math.max(1, max - min);
        double std = Math.sqrt(var / n);
        double flatPenalty = Math.max(0.0, 180.0 - range);
        double extremePenalty = range > 920.0 ? (range - 920.0) : 0.0;
        return saturated * 240.0
                + jumps * 110.0
                + flatPenalty * 0.12
                + extremePenalty * 0.08
                - Math.min(range, 760.0) * 0.018
                - Math.min(std, 180.0) * 0.025
                - Math.min(turns, 80) * 0.05;
    }

    private static double saturatedRatio(List<Integer> in, int start, int end) {
        int count = 0;
        // The divisor is the requested span, even where it runs past the list end.
        int n = Math.max(1, end - start);
        for (int i = start; i < end && i < in.size(); i++) {
            // 495 counts samples at or near the ±500 display clamp.
            if (Math.abs(in.get(i)) >= 495) {
                count++;
            }
        }
        return count / (double) n;
    }

    private static double jumpRatio(List<Integer> in, int start, int end) {
        int count = 0;
        int n = Math.max(1, end - start - 1);
        // Starting at max(start + 1, 1) keeps i - 1 inside the list.
        for (int i = Math.max(start + 1, 1); i < end && i < in.size(); i++) {
            if (Math.abs(in.get(i) - in.get(i - 1)) >= 420) {
                count++;
            }
        }
        return count / (double) n;
    }

    /**
     * Expects a sorted list; an even-sized list averages the two middle values.
     */
    private static double median(List<Integer> sorted) {
        if (sorted.isEmpty()) {
            return 0.0;
        }
        int mid = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(mid);
        }
        return (sorted.get(mid - 1) + sorted.get(mid)) / 2.0;
    }

    /** 限制相邻跳变，抑制尖峰。 */
    private static List<Double> clampSpikeDeltas(List<Double> obs, double limit) {
        if (obs.size() < 2) {
            return new ArrayList<>(obs);
        }
        ArrayList<Double> out = new ArrayList<>(obs.size());
        out.add(obs.get(0));
        for (int i = 1; i < obs.size(); i++) {
            double prev = out.get(i - 1);
            double cur = obs.get(i);
            double delta = cur - prev;
            if (Math.abs(delta) > limit) {
                cur = prev + Math.signum(delta) * limit;
            }
            out.add(cur);
        }
        return out;
    }

    private static int clampDisplayValue(int value) {
        return Math.max(-500, Math.min(500, value));
    }

    /**
     * 将样点值映射到纸带上方为大的屏幕坐标（像素）
     */
    public static float yFromValueFit(
            float y,
            float yMin,
            float range,
            int viewHeightPx,
            int smallGridPx
    ) {
        // The result is not clamped: yMin maps to bottom and yMin + range maps to top. With height
        // 440 and small square 10, top is 5 and bottom 435, so a value halfway up the range maps
        // to 220.
        float top = smallGridPx * 0.5f;
        float bottom = viewHeightPx - top;
        float t = (y - yMin) / range;
        return bottom - t * (bottom - top);
    }
}
