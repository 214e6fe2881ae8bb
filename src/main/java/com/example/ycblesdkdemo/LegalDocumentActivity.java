/*
 * Shows a legal document chosen by the "type" intent extra, with the whole view tree built in
 * code. The type defaults to "user" and picks the title and body text from LegalTexts. The screen
 * is a header row with a back chevron that finishes the activity, then an intro line, then a
 * ScrollView that fills the remaining height. The system bars take the page background colour, and
 * on API 30+ the status bar is switched to dark icons.
 */
package com.example.ycblesdkdemo;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

public class LegalDocumentActivity extends AppCompatActivity {
    public static final String EXTRA_TYPE = "type";
    private static final int BG = Color.parseColor("#F2F3F7");
    private static final int TEXT = Color.parseColor("#111111");
    private static final int MUTED = Color.parseColor("#333333");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // A missing extra also yields null, which the next line turns into "user".
        String type = getIntent() == null ? "user" : getIntent().getStringExtra(EXTRA_TYPE);
        if (type == null) type = "user";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        root.setPadding(dp(28), documentTopPadding(), dp(28), dp(24));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This runs via post, after setContentView has attached the view tree. A null insets
            // controller is simply skipped.
            root.post(() -> {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    // Passing the flag as both value and mask turns on dark status-bar icons,
                    // which suit the light BG colour.
                    controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            });
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView back = new AifCenteredChevronView(this, Color.WHITE);
        back.setTextColor(TEXT);
        back.setGravity(Gravity.CENTER);
        back.setIncludeFontPadding(false);
        back.setPadding(0, 0, 0, 0);
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                dp(40), dp(40));
        // The negative margin pulls the 40dp touch target 10dp into the root's 28dp left padding,
        // so the chevron sits nearer the edge.
        backLp.leftMargin = dp(-10);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(back, backLp);
        TextView title = rawText(LegalTexts.title(this, type), 18, TEXT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        View rightSpacer = new View(this);
        // The back button takes 40dp minus the 10dp margin, so 30dp wide. This 30dp spacer
        // balances it, keeping the weighted title centred on the screen.
        header.addView(rightSpacer, new LinearLayout.LayoutParams(
                dp(30), ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(header, new LinearLayout.LayoutParams(-1, dp(40)));

        TextView intro = text("请仔细阅读以下内容", 17, TEXT, Typeface.NORMAL);
        LinearLayout.LayoutParams introLp = new LinearLayout.LayoutParams(-1, -2);
        // The "privacy" page gets a 44dp gap above the intro; every other type gets 12dp.
        introLp.topMargin = dp("privacy".equals(type) ? 44 : 12);
        content.addView(intro, introLp);

        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 lets the ScrollView take only the space left under the header and
        // intro, so a long body scrolls rather than growing the layout.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollLp.topMargin = dp(12);
        content.addView(scroll, scrollLp);

        TextView body = rawText(LegalTexts.body(this, type), 17, MUTED, Typeface.NORMAL);
        // Adds 8dp between lines on top of normal spacing (multiplier 1).
        body.setLineSpacing(dp(8), 1f);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    }

    /**
     * Unlike rawText, the value first goes through AppI18n.tr. rawText shows LegalTexts output as
     * given and turns null into "".
     */
    private TextView text(String value, int sp, int color, int style) {
        TextView tv = new TextView(this);
        CommercialI18n.setText(tv, AppI18n.tr(this, value));
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, style);
        tv.setIncludeFontPadding(true);
        return tv;
    }

    private TextView rawText(String value, int sp, int color, int style) {
        TextView tv = new TextView(this);
        CommercialI18n.setText(tv, value == null ? "" : value);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, style);
        tv.setIncludeFontPadding(true);
        return tv;
    }

    private int dp(int v) {
        // For density 2.75, dp(28) = round(77.0) = 77 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private int documentTopPadding() {
        int statusBarHeight = 0;
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(id);
        }
        // At density 3 with a 72px status bar: max(108, 72+30) = 108, plus 30 gives 138px. A 120px
        // bar gives max(108, 150) + 30 = 180px. If the resource is missing, the height is 0 and
        // the result is 138px.
        return Math.max(dp(36), statusBarHeight + dp(10)) + dp(10);
    }
}
