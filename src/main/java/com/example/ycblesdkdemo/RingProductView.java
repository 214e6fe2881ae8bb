/*
 * Draws the ring bitmap centred and scaled to fit, above a soft oval shadow, and animates it with
 * two endless linear animators. One swings the tilt between -18 and -8 degrees over 5.2 s; the
 * other bobs it up by 10 px over 3.6 s. Each update stores its value and invalidates, so onDraw
 * always reads the latest tiltY and floatOffset.
 */
package com.example.ycblesdkdemo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RingProductView extends View {
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -14 shows only until the first swing frame. tiltX stays fixed and is applied as a canvas
     * rotation on top of tiltY.
     */
    private float tiltY = -14f;
    private float tiltX = 6f;
    private float floatOffset = 0f;
    private ValueAnimator swing;
    private ValueAnimator bob;

    public RingProductView(Context context) {
        super(context);
        init();
    }

    public RingProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ring_product);
        // The animation runs -18 to -8 and back to -18, so each cycle ends where it began and the
        // repeats join without a jump.
        swing = ValueAnimator.ofFloat(-18f, -8f, -18f);
        swing.setDuration(5200);
        swing.setRepeatCount(ValueAnimator.INFINITE);
        swing.setInterpolator(new LinearInterpolator());
        swing.addUpdateListener(animation -> {
            tiltY = (float) animation.getAnimatedValue();
            invalidate();
        });
        swing.start();

        bob = ValueAnimator.ofFloat(0f, -10f, 0f);
        bob.setDuration(3600);
        bob.setRepeatCount(ValueAnimator.INFINITE);
        bob.setInterpolator(new LinearInterpolator());
        bob.addUpdateListener(animation -> {
            floatOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        bob.start();
    }

    /** The animators run forever, so they stop while the view is detached and go on when it is back. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init already started both animators, so the first attach leaves them alone. After a
        // detach cancels them, isStarted is false and they start again.
        if (!swing.isStarted()) swing.start();
        if (!bob.isStarted()) bob.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        swing.cancel();
        bob.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before layout gives a size, or when the resource failed to decode.
        if (w <= 0 || h <= 0 || bitmap == null) return;
        float cx = w / 2f;
        float cy = h / 2f + floatOffset;
        paint.setColor(Color.parseColor("#33000000"));
        // The shadow uses cy, so it bobs with the ring. It spans 56% of the width and lies 22% to
        // 28% of the height below the centre.
        canvas.drawOval(cx - w * 0.28f, cy + h * 0.22f, cx + w * 0.28f, cy + h * 0.28f, paint);
        // The bitmap fits within 82% of the width and 78% of the height while keeping its aspect
        // ratio. For example, a 400x400 view and a 1000x800 bitmap give min(0.328, 0.39) = 0.328.
        float scale = Math.min((w * 0.82f) / bitmap.getWidth(), (h * 0.78f) / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // Scaling, then translating, then rotating about (cx, cy) centres the scaled image and
        // tilts it about its own middle.
        matrix.postRotate(tiltY, cx, cy);
        canvas.save();
        canvas.rotate(tiltX, cx, cy);
        // setColor also resets the alpha that was left at 0x33 by the shadow, so the bitmap is
        // drawn fully opaque.
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
}
