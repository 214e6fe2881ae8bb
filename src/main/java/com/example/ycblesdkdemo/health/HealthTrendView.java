/*
 * Draws a small trend chart of a numeric series, either as a filled line or as rounded bars.
 * setSeries stores the values, axis labels, average and mode, then calls invalidate. onDraw works
 * out the value range and turns it into a padded scale with niceScale. It then draws, in order,
 * the grid with value labels, the series, the average line and the shortened x labels. All drawing
 * goes through one shared Paint, so each helper sets its own style, colour, text settings and
 * shader before it draws.
 */
package com.example.ycblesdkdemo.health;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.example.ycblesdkdemo.AppI18n;
import com.example.ycblesdkdemo.CommercialI18n;

import java.util.ArrayList;
import java.util.List;

/**
 * 手绘趋势线/柱状图。
 */
public class HealthTrendView extends View {
    /**
     * One Paint serves every draw step; a gradient shader left on it would tint later text and
     * lines, which is why drawAxis and drawLabels clear the shader first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both paths are reused across frames and reset at the start of drawAreaLine.
     */
    private final Path linePath = new Path();
    private final Path areaPath = new Path();

    private final List<Float> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * NaN means no average line; drawAverage also skips any average outside the computed scale.
     */
    private float average = Float.NaN;
    private boolean barMode = false;
    private String unit = "";

    public HealthTrendView(Context context) {
        super(context);
        // Clears the skip-drawing flag so onDraw is called for this view.
        setWillNotDraw(false);
    }

    public HealthTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Copies the elements into the view's own lists, so later edits to the caller's lists show
     * only after another setSeries call; null lists become empty and a null unit becomes an empty
     * string.
     */
    public void setSeries(List<Float> data, List<String> axisLabels, float avg, boolean bars, String unit) {
        values.clear();
        labels.clear();
        if (data != null) {
            values.addAll(data);
        }
        if (axisLabels != null) {
            labels.addAll(axisLabels);
        }
        average = avg;
        barMode = bars;
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size can be zero, and the chart sizes below would then be negative.
        if (w <= 0 || h <= 0) {
            return;
        }
        canvas.drawColor(Color.WHITE);

        // The left padding leaves room for the right-aligned value labels, and the bottom padding
        // holds the x labels that drawLabels places at h - dp(12).
        float padL = dp(52);
        float padR = dp(14);
        float padT = dp(16);
        float padB = dp(42);
        float chartW = w - padL - padR;
        float chartH = h - padT - padB;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#222222"));
        paint.setTextSize(dp(13));
        paint.setTextAlign(Paint.Align.CENTER);

        // With no values, a placeholder message is shown over an empty grid scaled from 0 to 100.
        if (values.isEmpty()) {
            paint.setColor(Color.parseColor("#999999"));
            CommercialI18n.drawText(
                    canvas,
                    AppI18n.tr(getContext(), "暂无趋势数据"),
                    w / 2f,
                    h / 2f,
                    paint
            );
            drawAxis(canvas, padL, padT, chartW, chartH, 0f, 100f);
            return;
        }

        // Null and non-finite entries are left out of the range; if none are finite, only the
        // white background is drawn.
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (Float v : values) {
            if (v == null || !Float.isFinite(v)) {
                continue;
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (!Float.isFinite(min) || !Float.isFinite(max)) {
            return;
        }
        // Example: values from 60 to 100 give a padding of 40 × 0.18 = 7.2, so the scale runs from
        // 52.8 to 107.2.
        float[] scale = niceScale(min, max);

        drawAxis(canvas, padL, padT, chartW, chartH, scale[0], scale[1]);
        // The series is drawn over the grid, the average line over the series, and the labels last
        // so that nothing covers them.
        if (barMode) {
            drawBars(canvas, padL, padT, chartW, chartH, scale[0], scale[1]);
        } else {
            drawAreaLine(canvas, padL, padT, chartW, chartH, scale[0], scale[1]);
        }
        drawAverage(canvas, padL, padT, chartW, chartH, scale[0], scale[1]);
        drawLabels(canvas, padL, padT, chartW, h);
    }

    private void drawAxis(Canvas canvas, float padL, float padT, float chartW, float chartH, float min, float max) {
        paint.setShader(null);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#11000000"));
        for (int i = 0; i <= 4; i++) {
            float y = padT + chartH / 4f * i;
            canvas.drawLine(padL, y, padL + chartW, y, paint);
        }

        paint.setColor(Color.parseColor("#777777"));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 4; i++) {
            float ratio = i / 4f;
            float v = max - (max - min) * ratio;
            CommercialI18n.drawText(canvas, formatAxis(v), padL - dp(12), padT + chartH / 4f * i + dp(4), paint);
        }

        paint.setColor(Color.parseColor("#9A9A9A"));
        paint.setStrokeWidth(1f);
        canvas.drawLine(padL, padT + chartH, padL + chartW, padT + chartH, paint);
    }

    /**
     * The area path starts on the baseline below the first point, follows the line and drops back
     * to the baseline at the last point. Its gradient fill then fades from full pink at the top to
     * transparent at the baseline.
     */
    private void drawAreaLine(Canvas canvas, float padL, float padT, float chartW, float chartH, float min, float max) {
        int n = Math.max(values.size(), 1);
        linePath.reset();
        areaPath.reset();
        float baseY = padT + chartH;
        float lastX = padL;
        float firstX = padL;
        boolean started = false;
        for (int i = 0; i < values.size(); i++) {
            Float value = values.get(i);
            if (value == null || !Float.isFinite(value)) {
                continue;
            }
            // x is spaced by the index across n - 1 gaps, counting skipped entries. A null value
            // therefore leaves its slot empty, and the line joins the points on either side of it.
            float x = n <= 1 ? padL + chartW / 2f : padL + chartW / (n - 1) * i;
            // Maps min to the baseline and max to the top of the chart; the divisor is at least 1,
            // so a range under 1 puts the points lower than their share of the range.
            float y = baseY - ((value - min) / Math.max(1f, max - min)) * chartH;
            if (!started) {
                linePath.moveTo(x, y);
                areaPath.moveTo(x, baseY);
                areaPath.lineTo(x, y);
                firstX = x;
                lastX = x;
                started = true;
            } else {
                linePath.lineTo(x, y);
                areaPath.lineTo(x, y);
                lastX = x;
            }
        }
        if (!started) {
            return;
        }
        areaPath.lineTo(lastX, baseY);
        areaPath.lineTo(firstX, baseY);
        areaPath.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(
                0,
                padT,
                0,
                baseY,
                new int[]{Color.parseColor("#F64F93"), Color.parseColor("#BDF64F93"), Color.TRANSPARENT},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawPath(areaPath, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.2f));
        paint.setColor(Color.parseColor("#F64F93"));
        canvas.drawPath(linePath, paint);
    }

    private void drawBars(Canvas canvas, float padL, float padT, float chartW, float chartH, float min, float max) {
        int n = Math.max(values.size(), 1);
        // Bar width is 48% of one slot, with at least four slots assumed and a floor of dp(5).
        // Example: chartW 300 px and 7 values give 300 / 7 × 0.48 ≈ 20.6 px.
        float barW = Math.max(dp(5), chartW / Math.max(4, n) * 0.48f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, padT, 0, padT + chartH, Color.parseColor("#F64F93"), Color.parseColor("#22F64F93"), Shader.TileMode.CLAMP));
        for (int i = 0; i < values.size(); i++) {
            Float value = values.get(i);
            if (value == null || !Float.isFinite(value)) {
                continue;
            }
            // Bars use the same x positions as the line mode, so a bar is centred on its point; at
            // i = 0 and i = n - 1, half of the bar lies in the padding.
            float x = n <= 1 ? padL + chartW / 2f : padL + chartW / (n - 1) * i;
            float y = padT + chartH - ((value - min) / Math.max(1f, max - min)) * chartH;
            // Each bar runs from its value's y down to the baseline.
            RectF r = new RectF(x - barW / 2f, y, x + barW / 2f, padT + chartH);
            canvas.drawRoundRect(r, dp(3), dp(3), paint);
        }
        paint.setShader(null);
    }

    private void drawAverage(Canvas canvas, float padL, float padT, float chartW, float chartH, float min, float max) {
        // NaN fails the isFinite check, so it also turns the line off.
        if (!Float.isFinite(average) || average < min || average > max) {
            return;
        }
        float y = padT + chartH - ((average - min) / Math.max(1f, max - min)) * chartH;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(Color.parseColor("#33F64F93"));
        canvas.drawLine(padL, y, padL + chartW, y, paint);
    }

    private void drawLabels(Canvas canvas, float padL, float padT, float chartW, float h) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#222222"));

        // Spacing uses the longer of the two lists, so labels line up with the value points only
        // while there are no more labels than values.
        int n = Math.max(values.size(), labels.size());
        if (labels.isEmpty()) {
            return;
        }
        int step = labelStep(n);
        for (int i = 0; i < labels.size(); i++) {
            // The first and last labels are always drawn; the ones between them are thinned to
            // every step-th index.
            if (i != 0 && i != labels.size() - 1 && step > 1 && i % step != 0) {
                continue;
            }
            float x = n <= 1 ? padL + chartW / 2f : padL + chartW / (n - 1) * i;
            String text = shortLabel(labels.get(i));
            float tw = paint.measureText(text);
            // Keeps the centred text inside the chart, so the edge labels sit a little inward from
            // their points.
            x = Math.max(padL + tw / 2f, Math.min(padL + chartW - tw / 2f, x));
            CommercialI18n.drawText(canvas, text, x, h - dp(12), paint);
        }
    }

    private float[] niceScale(float min, float max) {
        // A flat series gets a spread of one unit either side, with the lower end floored at 0.
        // Example: 5 and 5 become 4 and 6, padded to 3.64 and 6.36; the top is then raised to 10.
        if (min == max) {
            min = Math.max(0f, min - 1f);
            max = max + 1f;
        }
        float range = max - min;
        float pad = range * 0.18f;
        float outMin = Math.max(0f, min - pad);
        float outMax = max + pad;
        // The top of the scale is never below 10, so a series of small values fills only the lower
        // part of the chart.
        if (outMax <= 10f) {
            outMax = 10f;
        }
        return new float[]{outMin, outMax};
    }

    private String formatAxis(float v) {
        // Values within 0.05 of a whole number print without decimals; others are rounded to one
        // decimal, so 80.02 prints as "80" and 93.6 as "93.6".
        if (Math.abs(v - Math.round(v)) < 0.05f) {
            return String.valueOf(Math.round(v));
        }
        return String.valueOf(Math.round(v * 10f) / 10f);
    }

    private String shortLabel(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        // For text shaped like "yyyy-MM-dd HH:mm…", returns the HH:mm part.
        if (s.length() >= 16 && s.charAt(10) == ' ') {
            return s.substring(11, 16);
        }
        // For a date that has no time part, drops the year and shows month and day with a slash.
        if (s.length() >= 10 && s.charAt(4) == '-') {
            return s.substring(5).replace("-", "/");
        }
        // Any other label keeps only its last five characters.
        return s.length() > 5 ? s.substring(s.length() - 5) : s;
    }

    private float dp(float value) {
        // Converts density-independent units to pixels using the screen density.
        return value * getResources().getDisplayMetrics().density;
    }

    private int labelStep(int count) {
        // Example: 30 points give a step of 6, so the labels drawn are indexes 0, 6, 12, 18 and
        // 24, plus the last one, 29.
        if (count <= 8) {
            return 1;
        }
        if (count <= 16) {
            return 2;
        }
        return 6;
    }
}
