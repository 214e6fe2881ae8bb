/*
 * Builds the consult sheet's view tree and turns AI answers into styled text. buildSheet stacks a
 * header, a row of report chips, a weighted message area and the input row. Every button calls a
 * private static method of AifAiConsultPatch through hook, which finds it by name and parameter
 * types only when it runs, so a renamed or re-typed method there fails at runtime with a logged
 * warning. refreshComposerLanguage reads the host activity's aiFamInputEdit field by reflection to
 * translate the composer hint.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lays out the AI consult sheet: a header with the leading action, the report chips, the chat
 * messages in a ScrollView (tagged MESSAGES_SCROLL, its only child holds the bubbles) and the
 * input row. AifAiConsultPatch's private hooks are reached by reflection, as the patches reach
 * each other elsewhere.
 */
public final class AifAiConsultDesignPatch {
    /**
     * Tag put on the message ScrollView so code holding only the sheet can find the scroll area;
     * any lookup must use this same string.
     */
    static final String MESSAGES_SCROLL = "aiFamMessagesScroll";

    private AifAiConsultDesignPatch() {
    }

    public static LinearLayout buildSheet(final Activity activity, final boolean overlay) {
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        // The overlay form gets 28dp of top padding instead of 12dp; the sides stay 16dp and the
        // bottom 12dp.
        sheet.setPadding(dp(activity, 16), dp(activity, overlay ? 28 : 12), dp(activity, 16), dp(activity, 12));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView leading = new AifCenteredChevronView(activity, -1);
        // The parameter array must match onLeadingAction's exact signature, including the
        // primitive boolean, or the lookup fails and the tap does nothing.
        leading.setOnClickListener(v -> hook("onLeadingAction", new Class<?>[]{boolean.class, Activity.class, View.class},
                overlay, activity, leading));
        header.addView(leading);
        TextView title = new TextView(activity);
        title.setText(AifEnglishAiResponsePatch.aiText(activity, "AI 健康咨询", "AI Health Consultation"));
        title.setTextSize(17);
        title.setTextColor(Color.rgb(24, 25, 27));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        sheet.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 44)));

        LinearLayout chips = new LinearLayout(activity);
        // Each chip gets its index (0, 1, 2) for chipLp and the name of the AifAiConsultPatch
        // action its tap runs.
        addChip(activity, chips, 0, AifEnglishAiResponsePatch.aiText(activity, "AI咨询", "Consult"), "showConsultReady");
        addChip(activity, chips, 1, AifEnglishAiResponsePatch.aiText(activity, "今日报告", "Today"), "startTodayReport");
        addChip(activity, chips, 2, AifEnglishAiResponsePatch.aiText(activity, "近三天健康分析", "Three-day report"), "startThreeDayReport");
        LinearLayout.LayoutParams chipsLp = new LinearLayout.LayoutParams(-1, -2);
        chipsLp.topMargin = dp(activity, 8);
        sheet.addView(chips, chipsLp);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag(MESSAGES_SCROLL);
        scroll.setFillViewport(true);
        LinearLayout messages = new LinearLayout(activity);
        messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(0, 0, 0, dp(activity, 12));
        scroll.addView(messages, new ScrollView.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the message area all the height the header, chips and input
        // row leave, which keeps the input row at the bottom.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Only the camera slot of buildInputRow is filled; the other two slots are null.
        Runnable camera = () -> hook("openImagePicker", new Class<?>[]{Activity.class}, activity);
        sheet.addView(AifAiConsultPatch.buildInputRow(activity, overlay, null, camera, null), new LinearLayout.LayoutParams(-1, -2));
        // Runs after the input row is built and only reads whatever the activity holds in
        // aiFamInputEdit at that moment.
        refreshComposerLanguage(activity);
        return sheet;
    }

    /** Markdown-light: "**x**" is bold, and a line starting with "#" is a larger bold heading. */
    public static CharSequence renderAiMessage(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // A null text renders as empty. The -1 limit keeps trailing empty strings, so "a\n\n"
        // gives three lines and both newlines survive.
        String[] lines = (text == null ? "" : text).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int lineStart = out.length();
            boolean heading = line.startsWith("#");
            // Strips all leading "#" characters and the spaces after them, so "## Plan" renders as
            // "Plan" and a lone "#" renders nothing.
            if (heading) line = line.replaceFirst("^#+\\s*", "");
            int cursor = 0;
            while (cursor < line.length()) {
                int open = line.indexOf("**", cursor);
                // A pair is styled only when a closing "**" follows the opening one; in "a **b"
                // there is none, so the rest of the line is appended with its asterisks.
                int close = open < 0 ? -1 : line.indexOf("**", open + 2);
                if (close < 0) {
                    out.append(line.substring(cursor));
                    break;
                }
                out.append(line, cursor, open);
                int boldStart = out.length();
                out.append(line, open + 2, close);
                // For "x **Tip** y", this appends "x " and then a bold "Tip". The cursor then
                // moves past the closing marker, and the next pass appends " y".
                out.setSpan(new StyleSpan(Typeface.BOLD), boldStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cursor = close + 2;
            }
            // An empty heading gets no zero-length span. Otherwise the whole line, inner bold
            // parts included, is set bold and 1.12 times larger.
            if (heading && out.length() > lineStart) {
                out.setSpan(new StyleSpan(Typeface.BOLD), lineStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(1.12f), lineStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (i < lines.length - 1) out.append('\n');
        }
        return out;
    }

    /** Puts the composer's hint in English when the AI speaks English; accepts null. */
    public static void refreshComposerLanguage(Activity activity) {
        // Sessions answered in Chinese keep the hint as it is.
        if (activity == null || !AifEnglishAiResponsePatch.usesEnglishAi(activity)) return;
        try {
            // Looked up on the runtime class by name; a host without this field is skipped through
            // the ignored exception.
            Field field = activity.getClass().getDeclaredField("aiFamInputEdit");
            field.setAccessible(true);
            Object edit = field.get(activity);
            if (edit instanceof EditText && ((EditText) edit).getHint() != null) {
                String hint = ((EditText) edit).getHint().toString();
                ((EditText) edit).setHint(CommercialI18n.tr(activity, hint));
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void addChip(final Activity activity, LinearLayout row, int index, String text, final String action) {
        // The action name is resolved only when the chip is tapped, so a wrong name shows up as a
        // logged warning at that moment.
        Object chip = hook("chip", new Class<?>[]{Activity.class, String.class, Runnable.class}, activity, text,
                (Runnable) () -> hook(action, new Class<?>[]{Activity.class}, activity));
        Object lp = hook("chipLp", new Class<?>[]{Activity.class, int.class}, activity, index);
        // If either hook returned null or an unexpected type, the chip is left out of the row.
        if (chip instanceof View && lp instanceof LinearLayout.LayoutParams) {
            row.addView((View) chip, (LinearLayout.LayoutParams) lp);
        }
    }

    private static Object hook(String name, Class<?>[] types, Object... args) {
        try {
            Method method = AifAiConsultPatch.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // The null receiver means every hooked method must be static. An exception thrown
            // inside it arrives wrapped as InvocationTargetException and ends in the same warning
            // and null.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            Log.w("AifAiConsultDesign", "hook failed: " + name, e);
            return null;
        }
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels and rounds: 16dp at density 2.75 is 44px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
