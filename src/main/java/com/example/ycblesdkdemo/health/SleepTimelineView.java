/*
 * Draws a sleep-stage timeline as a custom Android view. Callers pass blocks, axis ticks, legend
 * entries and a note through setChart, or blocks only through setSteps; both copy the data into
 * the view's lists and ask for a redraw. onDraw builds the layout from fixed dp offsets: a shaded
 * band with stage labels on its left, colored blocks placed by percentages of the band, a tick
 * axis, a legend row, an optional note, and a placeholder when there are no blocks.
 */
package com.example.ycblesdkdemo.health;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.example.ycblesdkdemo.AppI18n;
import com.example.ycblesdkdemo.CommercialI18n;

import java.util.ArrayList;
import java.util.List;

public class SleepTimelineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Step> steps = new ArrayList<>();
    private final List<AxisTick> axisTicks = new ArrayList<>();
    private final List<LegendItem> legend = new ArrayList<>();
    private String note = "";

    public SleepTimelineView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public SleepTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Replaces all chart content. Null lists become empty and a null note becomes "", so onDraw
     * never reads null. The caller's lists are not kept, but the element objects inside them are
     * shared.
     */
    public void setChart(List<Step> data, List<AxisTick> ticks, List<LegendItem> legendItems, String noteText) {
        steps.clear();
        axisTicks.clear();
        legend.clear();
        if (data != null) steps.addAll(data);
        if (ticks != null) axisTicks.addAll(ticks);
        if (legendItems != null) legend.addAll(legendItems);
        note = noteText == null ? "" : noteText;
        invalidate();
    }

    /**
     * Clears the ticks, legend and note along with replacing the blocks.
     */
    public void setSteps(List<Step> data) {
        setChart(data, new ArrayList<>(), new ArrayList<>(), "");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Returns before laying anything out if the view has not yet been sized.
        if (w <= 0 || h <= 0) return;

        float leftPad = dp(42);
        float rightPad = dp(8);
        // With density 1 the band spans y 22 to 118, the axis sits at 124 and the legend at 148.
        float topPad = dp(8) + dp(14);
        float chartHeight = dp(96);
        float bottomPad = topPad + chartHeight;
        float axisY = bottomPad + dp(6);
        float legendY = axisY + dp(24);
        float chartWidth = w - leftPad - rightPad;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F1F4F8"));
        canvas.drawRect(leftPad, topPad, w - rightPad, bottomPad, paint);

        String[] stages = new String[]{"REM", AppI18n.tr(getContext(), "浅睡"), AppI18n.tr(getContext(), "深睡"), AppI18n.tr(getContext(), "清醒")};
        // Each value is the vertical percent of the band for the stage with the same index. At
        // density 1, deep sleep's baseline is 22 + 96 * 0.78 + 8 = 104.88.
        float[] positions = new float[]{26, 58, 78, 10};

        paint.setColor(Color.parseColor("#667085"));
        paint.setTextSize(dp(9));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < stages.length; i++) {
            float y = topPad + chartHeight * positions[i] / 100f + dp(8);
            CommercialI18n.drawText(canvas, stages[i], leftPad - dp(4), y, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (Step s : steps) {
            // left, width and top are percents of the band. With chartWidth 300, left 25 and width
            // 10, the block starts 75px into the band and is 30px wide. The width never drops
            // below 4dp, so very short segments stay visible.
            float x = leftPad + chartWidth * s.left / 100f;
            float blockWidth = Math.max(dp(4), chartWidth * s.width / 100f);
            float y = topPad + chartHeight * s.top / 100f;
            paint.setColor(s.color);
            canvas.drawRoundRect(x, y, x + blockWidth, y + dp(12), dp(6), dp(6), paint);
        }

        paint.setColor(Color.parseColor("#98A2B3"));
        paint.setStrokeWidth(dp(1));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(leftPad, axisY, w - rightPad, axisY, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setTextAlign(Paint.Align.CENTER);
        // Each tick uses the same percent scale as the blocks, and a null label is drawn as empty
        // text.
        for (AxisTick tick : axisTicks) {
            float x = leftPad + chartWidth * tick.left / 100f;
            canvas.drawLine(x, axisY, x, axisY + dp(4), paint);
            CommercialI18n.drawText(canvas, tick.label == null ? "" : tick.label, x, axisY + dp(16), paint);
        }

        float legendX = leftPad;
        paint.setTextAlign(Paint.Align.LEFT);
        for (LegendItem item : legend) {
            String label = AppI18n.tr(getContext(), item.label);
            paint.setColor(item.color);
            canvas.drawRoundRect(legendX, legendY, legendX + dp(10), legendY + dp(10), dp(2), dp(2), paint);
            paint.setColor(Color.parseColor("#344054"));
            paint.setTextSize(dp(10));
            CommercialI18n.drawText(canvas, label, legendX + dp(14), legendY + dp(9), paint);
            // Each item moves the next one right by swatch, gap, measured text and 12dp. The row
            // does not wrap.
            legendX += dp(14) + paint.measureText(label) + dp(12);
        }

        if (!note.isEmpty()) {
            paint.setColor(Color.parseColor("#98A2B3"));
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.LEFT);
            // The note's baseline is 6dp above the view's bottom edge, whatever the legend takes
            // up.
            CommercialI18n.drawText(canvas, AppI18n.tr(getContext(), note), leftPad, h - dp(6), paint);
        }

        // The placeholder is centered in the whole view, and the band, axis and legend are still
        // drawn beneath it.
        if (steps.isEmpty()) {
            paint.setColor(Color.parseColor("#98A2B3"));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            CommercialI18n.drawText(canvas, AppI18n.tr(getContext(), "暂无睡眠分段图"), w / 2f, h / 2f, paint);
        }

    }

    /**
     * Turns dp units into pixels using the screen density.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * onDraw reads only left, width, top and color; key and label are not used here.
     */
    public static class Step {
        public float left;
        public float width;
        public float top;
        public int color;
        public String key = "light";
        public String label = "";
    }

    public static class AxisTick {
        public float left;
        public String label = "";
    }

    /**
     * The label is translated through AppI18n before it is drawn and measured; key is not read
     * here.
     */
    public static class LegendItem {
        public String key = "";
        public String label = "";
        public int color;
    }
}
