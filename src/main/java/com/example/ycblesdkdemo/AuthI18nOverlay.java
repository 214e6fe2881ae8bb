/*
 * Adds translated, non-clickable TextViews on top of an already laid-out login, register or reset
 * page. Each view is placed at fractions of the FrameLayout's current width and height. apply
 * chooses the login set or the shared register/reset set, and both build their views through
 * label, with bottomAction handling the two-colour prompt. Each call adds a new set of views and
 * removes none, so calling it again stacks a second copy.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Overlays translated text labels on the login, register and reset pages at fixed
 * fractions of the layout size.
 */
public final class AuthI18nOverlay {
    private static final int BLACK = Color.rgb(24, 24, 24);
    private static final int MUTED = Color.rgb(141, 146, 138);
    private static final int GREEN = Color.rgb(58, 190, 153);

    private AuthI18nOverlay() {
    }

    public static void apply(Activity activity, FrameLayout layout, String page) {
        // Positions come from the measured size, so a layout that has not been measured yet (width
        // or height 0) gets no labels.
        if (activity == null || layout == null || page == null || layout.getWidth() <= 0 || layout.getHeight() <= 0) {
            return;
        }
        // Keeps the container left-to-right in every locale; each label sets its own direction in
        // label.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if ("login".equals(page)) {
            login(activity, layout);
        } else {
            codePage(activity, layout, "reset".equals(page));
        }
    }

    private static void login(Activity activity, FrameLayout layout) {
        label(activity, layout, "账号", 0.050f, 0.399f, 0.900f, 0.036f, 21, BLACK, Gravity.START, 1, false);
        label(activity, layout, "密码", 0.050f, 0.518f, 0.900f, 0.038f, 21, BLACK, Gravity.START, 1, false);
        // Shares the password row but is right-aligned in a 0.88-wide box, so its text ends at
        // 0.93 of the layout width.
        label(activity, layout, "忘记密码", 0.050f, 0.518f, 0.880f, 0.038f, 17, MUTED, Gravity.END, 1, false);
        // Up to two lines, so a longer translation of the agreement text can wrap.
        label(activity, layout, "我已阅读并同意用户协议和隐私政策", 0.225f, 0.628f, 0.675f, 0.041f, 15, MUTED,
                Gravity.CENTER, 2, false);
        label(activity, layout, "登录", 0.324f, 0.810f, 0.350f, 0.064f, 21, Color.WHITE, Gravity.CENTER, 1, true);
        bottomAction(activity, layout, "没有账号", "去注册");
    }

    private static void codePage(Activity activity, FrameLayout layout, boolean reset) {
        label(activity, layout, reset ? "找回密码" : "注册", 0.180f, 0.075f, 0.640f, 0.050f, 28, BLACK, Gravity.CENTER, 2, false);
        label(activity, layout, "账号", 0.050f, 0.151f, 0.900f, 0.036f, 21, BLACK, Gravity.START, 1, false);
        label(activity, layout, "验证码", 0.050f, 0.267f, 0.900f, 0.036f, 21, BLACK, Gravity.START, 1, false);
        label(activity, layout, reset ? "设置新密码" : "密码", 0.050f, 0.383f, 0.900f, 0.036f, 21, BLACK,
                Gravity.START, 1, false);
        label(activity, layout, reset ? "确认" : "创建账号", 0.324f, 0.810f, 0.350f, 0.064f, 18, Color.WHITE,
                Gravity.CENTER, 1, true);
        bottomAction(activity, layout, "已有账号", "去登录");
    }

    private static void bottomAction(Activity activity, FrameLayout layout,
                                     String left, String right) {
        String leftTranslated = CommercialI18n.tr(activity, left);
        String joined = leftTranslated + "  " + CommercialI18n.tr(activity, right);
        // The span starts after the translated left part plus the two joining spaces. With "No
        // account?" (11 chars), it starts at 13 and colours only the right part.
        int rightStart = leftTranslated.length() + 2;
        SpannableString text = new SpannableString(joined);
        text.setSpan(new ForegroundColorSpan(GREEN), rightStart, joined.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), rightStart, joined.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Empty source text; the spanned text set on the next line replaces it.
        TextView view = label(activity, layout, "", 0.200f, 0.878f, 0.600f, 0.040f, 16, MUTED, Gravity.CENTER, 1, false);
        view.setText(text);
    }

    /**
     * Converts the fractions to pixels by rounding, with sizes never below 1 px. On a
     * 1080-pixel-wide layout, left 0.050 and width 0.900 give a 54 px margin and a 972 px width.
     */
    private static TextView label(Activity activity, FrameLayout layout,
                                  String raw, float left, float top, float width, float height,
                                  int sp, int color, int gravity, int lines, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(CommercialI18n.tr(activity, raw));
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setMaxLines(lines);
        view.setIncludeFontPadding(false);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        view.setLayoutDirection(CommercialI18n.isRtl(activity)
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.setTypeface(Typeface.DEFAULT,
                bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setClickable(false);
        view.setFocusable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, text shrinks to fit, down to sp minus 6 clamped to 7–10: 21 sp
            // gives 10, and 15 sp gives 9. Older versions keep the fixed size.
            view.setAutoSizeTextTypeUniformWithConfiguration(Math.max(7, Math.min(10, sp - 6)),
                    sp, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // The floor of 1 keeps the sizes positive even if the layout shrinks to zero after the
        // check in apply.
        int layoutWidth = Math.max(1, layout.getWidth());
        int layoutHeight = Math.max(1, layout.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(layoutWidth * width)), Math.max(1, Math.round(layoutHeight * height)));
        params.leftMargin = Math.round(layoutWidth * left);
        params.topMargin = Math.round(layoutHeight * top);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        layout.addView(view, params);
        return view;
    }
}
