package com.example.ycblesdkdemo;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Keeps the consult sheet's input row above the soft keyboard: the overlay's window insets become
 * the sheet's bottom padding (the keyboard's height while it shows, else the navigation bar's).
 */
public final class AifAiImeInsetPatch {
    private AifAiImeInsetPatch() {
    }

    public static void bind(Activity activity, FrameLayout overlay, LinearLayout sheet) {
        if (activity == null || overlay == null || sheet == null) return;
        // Read once, before the listener exists, so each insets pass sets the padding from the
        // same base instead of adding to it.
        final int baseBottom = sheet.getPaddingBottom();
        overlay.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The keyboard inset already spans the navigation bar, so the larger of the two is
                // right whether the keyboard shows or not.
                bottom = Math.max(insets.getInsets(WindowInsets.Type.ime()).bottom,
                        insets.getInsets(WindowInsets.Type.systemBars()).bottom);
            } else {
                // Before API 30, the combined system window inset stands for both.
                bottom = insets.getSystemWindowInsetBottom();
            }
            sheet.setPadding(sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(), baseBottom + bottom);
            return insets;
        });
        // Asks for a pass now, so the padding is set without waiting for the next insets change.
        overlay.requestApplyInsets();
    }
}
