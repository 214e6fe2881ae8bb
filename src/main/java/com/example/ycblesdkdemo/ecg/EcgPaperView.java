/*
 * Draws scrollable ECG paper: a pink grid of small and major squares, a red calibration pulse on
 * the left, and then the samples in plist as a red polyline. Every grid size comes from screen
 * density times MULTIPLE, and the same sizes are used for measuring, so the view grows wider as
 * plist grows. plist is public and is read both when measuring and when drawing, so a change to it
 * shows only after a new measure and draw pass. Vertical scaling comes from
 * EcgWaveformUtil.calibration, which snaps its baseline the same way the pulse does here.
 */
package com.example.ycblesdkdemo.ecg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EcgPaperView extends View {
    /**
     * Halving density makes one small square 5 dp; at density 2 that is 10 px, and a major square
     * is 50 px.
     */
    private static final float MULTIPLE = 0.5f;

    private int viewWidth;
    private int viewHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();

    /**
     * Samples to draw, placed one every 3 × gridMultiple px from waveStartX.
     */
    public final List<Integer> plist = new ArrayList<>();
    /**
     * Set in onSizeChanged to how many 3 × gridMultiple steps fit the width; for example, 1000 px
     * at density 2 gives 333.
     */
    public int widthDots = 0;

    public EcgPaperView(Context context) { super(context); }

    public EcgPaperView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Rounds to the nearest pixel; for example, 220 dp at density 2.625 gives 577.5 + 0.5, which
     * becomes 578 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 网格倍率 = density × MULTIPLE；小格 = 10 × 倍率，大格 = 5 小格。
     */
    public static float gridMultiple(Context c) {
        return c.getResources().getDisplayMetrics().density * MULTIPLE;
    }

    /** 单小格边长（px） */
    private int smallGridPx() {
        // The result is truncated to int, so at density 1.5 the 7.5 px square becomes 7 px, and
        // every grid position uses that value.
        return (int) (gridMultiple(getContext()) * 10f);
    }

    /** 大格边长（px） */
    private int majorGridPx() {
        return smallGridPx() * 5;
    }

    /**
     * 波形起画的 X（与 {@link #onDraw} 一致）：横向格数 × {@link #smallGridPx()}。
     */
    private int waveStartX() {
        int small = smallGridPx();
        // Clears the calibration pulse, which ends at 4 small squares plus 1 major square, and
        // then adds a gap of 2 small squares; at density 2 this gives 40 + 50 + 20 = 110 px.
        return 4 * small + majorGridPx() + 2 * small;
    }

    /**
     * 由 {@link #plist} 信号点数推算波形区所需像素宽度（含左侧网格与右侧留白）。
     */
    public int preferredWidthPx() {
        float step = 3f * gridMultiple(getContext());
        // The view is never narrower than the screen width less 48 dp, and never narrower than 320
        // dp.
        int minVisible = Math.max(
                getResources().getDisplayMetrics().widthPixels - dp(48), dp(320));
        if (plist.isEmpty()) {
            return minVisible;
        }
        int pad = smallGridPx() * 8;
        // For example, at density 2 with 1000 samples: 110 + 3000 + 80 = 3190 px, where 80 px is
        // the right margin of 8 small squares.
        int needed = waveStartX() + (int) (plist.size() * step) + pad;
        return Math.max(minVisible, needed);
    }

    // 仅清空数据并 invalidate
    public void resetViewport() {
        // Only invalidate is called, so the width measured for the earlier data stays until a new
        // layout pass runs.
        plist.clear();
        widthDots = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = preferredWidthPx();
        int h = dp(220);
        int measuredW = resolveSize(w, widthMeasureSpec);
        int measuredH = resolveSize(h, heightMeasureSpec);
        // Keeps the content width even when the parent's spec is smaller, so the whole trace gets
        // laid out.
        measuredW = Math.max(measuredW, w);
        setMeasuredDimension(measuredW, measuredH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        widthDots = (int) (w / gridMultiple(getContext()) / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses getWidth and getHeight when onSizeChanged has not yet stored a size.
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        int smallG = smallGridPx();
        int majorG = majorGridPx();
        // Stops when the truncated square size is 0, which would otherwise make the divisions
        // below divide by zero.
        if (smallG <= 0 || majorG <= 0) {
            return;
        }

        // ── 纸面网格 ───────────────────────────────────────────
        canvas.drawColor(Color.parseColor("#FFF5F5"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#FFD0D0"));
        // The +1 draws one more line at or past the right and bottom edges.
        int colCount = viewWidth / smallG + 1;
        int rowCount = viewHeight / smallG + 1;
        for (int c = 0; c < colCount; c++) {
            canvas.drawLine(c * smallG, 0, c * smallG, rowCount * smallG, paint);
        }
        for (int r = 0; r < rowCount; r++) {
            canvas.drawLine(0, r * smallG, viewWidth, r * smallG, paint);
        }
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#E8A0A0"));
        int majCol = viewWidth / majorG + 1;
        int majRow = viewHeight / majorG + 1;
        for (int r = 0; r < majRow; r++) {
            canvas.drawLine(0, r * majorG, viewWidth, r * majorG, paint);
        }
        for (int c = 0; c < majCol; c++) {
            paint.setColor(Color.parseColor("#E8A0A0"));
            canvas.drawLine(c * majorG, 0, c * majorG, majRow * majorG, paint);
        }

        // ── 标准矩形定标（画在左侧，与波形共用同一 baseline） ───────────
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#C62828"));
        paint.setStrokeWidth(3f);
        // The baseline sits 58% of the way down, snapped to the nearest major line; at height 440
        // with major 50, 255.2 / 50 rounds to 5, giving 250. If the snap lands above the second
        // major line, the raw 58% position is used.
        int baselineY = Math.round((viewHeight * 0.58f) / majorG) * majorG;
        if (baselineY < 2 * majorG) baselineY = Math.round(viewHeight * 0.58f);
        // The pulse runs flat from 1 to 2 small squares, rises two major squares, stays up for one
        // major square, drops, then runs flat to 4 small squares plus 1 major; at density 2, x
        // goes 10, 20, 70, 90 and the pulse rises 100 px.
        int xL = smallG * 1;
        int xStart = smallG * 2;
        int xEnd = xStart + majorG;
        int xR = smallG * 4 + majorG;
        Path cal = new Path();
        cal.moveTo(xL, baselineY);
        cal.lineTo(xStart, baselineY);
        cal.lineTo(xStart, baselineY - 2 * majorG);
        cal.lineTo(xEnd, baselineY - 2 * majorG);
        cal.lineTo(xEnd, baselineY);
        cal.lineTo(xR, baselineY);
        canvas.drawPath(cal, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getResources().getDisplayMetrics().density * 12f);

        if (plist.isEmpty()) {
            return;
        }

        // Starts where the gap after the pulse ends and uses the same step as preferredWidthPx, so
        // measuring and drawing agree.
        final int x0 = waveStartX();
        final float px = 3f * gridMultiple(getContext());
        // Rebuilt on every draw from the whole list, so appending samples can rescale the entire
        // trace.
        EcgWaveformUtil.Calibration calibration = EcgWaveformUtil.calibration(
                plist, viewHeight, smallG, majorG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#C62828"));
        paint.setStrokeWidth(2.2f * getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        wavePath.reset();
        // The first point starts the subpath and each later point adds a line segment; the round
        // joins soften sharp turns.
        for (int i = 0; i < plist.size(); i++) {
            float x = x0 + i * px;
            float y = EcgWaveformUtil.yFromValueCalibrated(plist.get(i), calibration);
            if (i == 0) {
                wavePath.moveTo(x, y);
            } else {
                wavePath.lineTo(x, y);
            }
        }
        canvas.drawPath(wavePath, paint);
    }

}
