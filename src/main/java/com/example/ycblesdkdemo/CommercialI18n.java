package com.example.ycblesdkdemo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The app's one translator. Source text is Chinese: zh-CN shows it as is, every other language
 * gets AppI18n's English table, the whole text first, then the table's phrases inside it (Arabic
 * too, laid out right to left with numbers kept left-to-right by RtlBidiStabilizer). Text the
 * table does not cover, such as user input, is returned unchanged.
 */
public final class CommercialI18n {
    /**
     * Set by install and read by drawText, which may run before it.
     */
    private static volatile Context appContext;

    private CommercialI18n() {
    }

    /** Applies the stored language to the application's configuration. */
    public static void install(Application application) {
        appContext = application.getApplicationContext();
        // The stored code, such as "zh-CN", "en" or "ar", becomes the application's locale.
        Locale locale = Locale.forLanguageTag(code(application));
        Configuration configuration = new Configuration(application.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Layout direction follows the locale, so "ar" lays views out right to left.
        configuration.setLayoutDirection(locale);
        application.getResources().updateConfiguration(configuration, application.getResources().getDisplayMetrics());
    }

    public static String code(Context context) {
        return AppI18n.code(context);
    }

    public static boolean isRtl(Context context) {
        // Matches "ar" and any "ar-" region tag, ignoring case.
        return context != null && code(context).toLowerCase(Locale.ROOT).startsWith("ar");
    }

    public static String tr(Context context, String source) {
        // Empty or null text, a missing context and the Chinese UI all return the source
        // unchanged.
        if (TextUtils.isEmpty(source) || context == null || AppI18n.isChinese(context)) return source;
        String english = AppI18n.en(source);
        // en returns its input when it has no whole-text entry; only then are the table's phrases
        // replaced inside the text.
        if (english.equals(source)) english = AppI18n.enPhrases(source);
        return RtlBidiStabilizer.apply(context, english);
    }

    public static Toast makeToast(Context context, String message, int duration) {
        return Toast.makeText(context, tr(context, message), duration);
    }

    public static void setText(TextView view, CharSequence text) {
        if (view == null) return;
        // Only plain Strings are translated. A styled CharSequence, such as rendered AI text, is
        // shown as is so its spans survive.
        if (text instanceof String) {
            view.setText(tr(view.getContext(), (String) text));
        } else {
            view.setText(text == null ? "" : text);
        }
        // EditText is left out so typed text keeps its own direction.
        if (isRtl(view.getContext()) && !(view instanceof EditText)) {
            view.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    public static void setHint(TextView view, String hint) {
        if (view != null) view.setHint(tr(view.getContext(), hint));
    }

    public static void setContentDescription(View view, String description) {
        if (view != null) view.setContentDescription(tr(view.getContext(), description));
    }

    /** Draws translated text; views without a context of their own use the application's. */
    public static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        // Before install there is no context, so the text is drawn untranslated.
        canvas.drawText(appContext == null ? text : tr(appContext, text), x, y, paint);
    }

    /** Keeps the text on one line, shrinking it from maxSp down to minSp until it fits. */
    public static void fitSingleLine(TextView view, int minSp, int maxSp) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Steps through every whole sp from maxSp down to minSp. The ellipsis shows only when even
        // minSp does not fit.
        view.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
