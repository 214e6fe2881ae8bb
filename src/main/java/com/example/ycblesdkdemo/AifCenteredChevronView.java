/*
 * Draws a grey stroked chevron pointing left or right inside a TextView whose own text drawing is
 * suppressed. The constructor normalizes the direction, sets a 40dp minimum touch size and a
 * direction-dependent content description, and installs a ChevronDrawable as the background. That
 * drawable does all the painting, centered in the view's bounds and scaled by screen density.
 */
package com.example.ycblesdkdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

public final class AifCenteredChevronView extends TextView {
    private final int direction;

    public AifCenteredChevronView(Context context, int direction) {
        super(context);
        // Any negative value means left-pointing; zero and positive values mean right-pointing.
        this.direction = direction < 0 ? -1 : 1;
        int touch = Math.round(dp(40f));
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setPadding(0, 0, 0, 0);
        // Both TextView's and View's minimum sizes are set, so the 40dp touch area is kept either
        // way.
        setMinWidth(touch);
        setMinHeight(touch);
        setMinimumWidth(touch);
        setMinimumHeight(touch);
        setSingleLine(true);
        CommercialI18n.setContentDescription(this, this.direction < 0 ? "返回" : "进入");
        setBackground(new ChevronDrawable(this.direction, getResources().getDisplayMetrics().density));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // The chevron is drawn by the background drawable only.
    @Override
    protected void onDraw(Canvas canvas) {
    }

    private static final class ChevronDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int direction;
        private final float density;

        ChevronDrawable(int direction, float density) {
            this.direction = direction < 0 ? -1 : 1;
            this.density = density;
            paint.setColor(0xFF8A8D91);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float half = 4f * density;
            float height = 7f * density;
            // Example at density 2 with center (40,40), pointing right: tip x is 48, open x is 32,
            // and the lines run from (32,26) to (48,40) to (32,54).
            float tip = cx + (direction < 0 ? -half : half);
            float open = cx + (direction < 0 ? half : -half);
            canvas.drawLine(open, cy - height, tip, cy, paint);
            canvas.drawLine(tip, cy, open, cy + height, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
