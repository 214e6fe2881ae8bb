package com.example.ycblesdkdemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Keeps the auth page's container at its backdrop image's aspect ratio, centred in the dialog, so
 * the controls R5AuthPatch places as fractions of the container line up with the artwork on any
 * screen shape. The space around it takes the backdrop's corner colour.
 */
public final class AifAuthAspectPatch {
    private AifAuthAspectPatch() {
    }

    /** Returns the container the auth views go into, added to the given root. */
    public static FrameLayout install(Activity activity, FrameLayout root) {
        AspectFrame frame = new AspectFrame(activity);
        // Fills the root. onMeasure then shrinks it to the aspect ratio, and CENTER gravity splits
        // the leftover space evenly on both sides.
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return frame;
    }

    public static void updateBackdrop(FrameLayout container, Bitmap backdrop) {
        // A null or zero-height bitmap leaves the previous aspect and colour in place.
        if (!(container instanceof AspectFrame) || backdrop == null || backdrop.getHeight() <= 0) return;
        AspectFrame frame = (AspectFrame) container;
        // Width over height: a 1080x1920 backdrop gives 0.5625.
        frame.aspect = backdrop.getWidth() / (float) backdrop.getHeight();
        // The top-left pixel colours the bars around the frame.
        if (frame.getParent() instanceof View) ((View) frame.getParent()).setBackgroundColor(backdrop.getPixel(0, 0));
        frame.requestLayout();
    }

    private static final class AspectFrame extends FrameLayout {
        float aspect;

        AspectFrame(Context context) {
            super(context);
        }

        /** The largest width/height at the aspect ratio that fits the space given. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Until updateBackdrop sets a positive aspect, or when a spec has no size, the
            // parent's specs pass through unchanged.
            if (aspect > 0 && width > 0 && height > 0) {
                // Space 1080x2400 (0.45) with aspect 0.5625 keeps the width and sets the height to
                // round(1080/0.5625) = 1920. Space 2000x1000 keeps the height and sets the width
                // to round(1000*0.5625) = 563.
                if (width / (float) height > aspect) {
                    width = Math.round(height * aspect);
                } else {
                    height = Math.round(width / aspect);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
