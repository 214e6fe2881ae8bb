/*
 * Exercises the Mine page and the work it starts: language switching and right-to-left layout, a
 * sweep for leftover Chinese after a sync in English, avatar cropping, offline feedback delivery,
 * per-activity static state cleanup and the family QR scanner. openMine fakes a signed-in session
 * in preferences before start-up, while tests that need the server to know the account go through
 * AuthTest's direct HTTP helpers. chinese walks the visible view tree, and for the two chart views
 * it captures the text they draw, so assertEnglish covers canvas labels as well as widgets.
 * StandInServer.kept() exposes the server's stored records, which the feedback and family tests
 * count.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ycblesdkdemo.health.HealthTrendView;
import com.example.ycblesdkdemo.health.SleepTimelineView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class MinePageTest extends AppTestBase {
    private static MainActivity openMine(String phone) {
        // The session flags are committed before start-up, so the app opens signed in without a
        // login.
        prefs().edit().putBoolean("loggedIn", true).putString("phone", phone).commit();
        MainActivity activity = startApp();
        activity.showMine();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void englishUsesTheTableAndArabicLaysOutRightToLeftWithNumbersIsolated() {
        String phone = newPhone();
        MainActivity activity = openMine(phone);
        click(page(activity), "English");
        assertEquals("en", prefs().getString("appLanguage", ""));
        assertTrue(shows(page(activity), "Add Family"));
        assertTrue(shows(page(activity), "Search Ring"));
        assertFalse(shows(page(activity), "添加亲友"));
        click(page(activity), "العربية");
        // Arabic flips the layout direction yet keeps the English labels checked here.
        assertEquals(View.LAYOUT_DIRECTION_RTL, page(activity).getLayoutDirection());
        assertTrue(shows(page(activity), "Add Family"));
        // The phone number must sit inside U+2066 and U+2069, the Unicode left-to-right isolate
        // pair, so its digits keep their order inside right-to-left text.
        assertTrue(shows(page(activity), "\u2066" + phone + "\u2069"));
    }

    /**
     * Strings that may stay in Chinese on an English screen; only whole-string equality exempts a
     * string.
     */
    private static final List<String> KEPT = Arrays.asList("日", "周", "月", "选择日期", "中文");

    /** Texts, hints, content descriptions and chart labels on screen that hold CJK, bar the kept ones. */
    private static List<String> chinese(View view) {
        List<String> found = new ArrayList<>();
        // An invisible view hides its whole subtree, so nothing under it is reported.
        if (view == null || view.getVisibility() != View.VISIBLE) return found;
        List<CharSequence> shown = new ArrayList<>();
        shown.add(view.getContentDescription());
        if (view instanceof TextView) {
            shown.add(((TextView) view).getText());
            shown.add(((TextView) view).getHint());
        }
        if (view instanceof SleepTimelineView || view instanceof HealthTrendView) {
            // The chart views are drawn onto a throwaway bitmap through a Canvas that records
            // text; Math.max(1, ...) keeps the size positive for views with no width or height.
            // Only text drawn through the String drawText overload is captured.
            view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    shown.add(text);
                }
            });
        }
        for (CharSequence text : shown) {
            // Null descriptions, texts and hints count as empty strings, so they never match.
            String value = text == null ? "" : text.toString();
            if (AppI18n.hasCjk(value) && !KEPT.contains(value)) found.add(value);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(chinese(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static void assertEnglish(String where, View view) {
        // The page name is the failure message, and the list of offending strings shows which
        // texts are left.
        assertEquals(where, Collections.emptyList(), chinese(view));
    }

    @Test
    public void inEnglishEveryPageAfterASyncShowsNoChinese() throws Exception {
        MainActivity activity = startSignedInWithRing(newPhone());
        activity.showMine();
        click(page(activity), "English");
        assertEnglish("mine", page(activity));
        click(page(activity), "Home");
        SyncTest.syncFromHome(activity, "Refresh Data");
        assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
        // 450 minutes of sleep must show as "7 h 30 min".
        assertTrue(shows(page(activity), "7 h 30 min"));
        assertTrue(shows(page(activity), "Sleep score " + SleepScoreCalculator.calculate(450, 90, 270, 90)));
        assertEnglish("home", page(activity));
        click(page(activity), "Heart Rate");
        assertTrue(shows(page(activity), "bpm"));
        assertEnglish("metric detail", page(activity));
        activity.onBackPressed();
        click(page(activity), "ECG");
        assertEnglish("ECG", page(activity));
        activity.onBackPressed();
        click(page(activity), "Me");
        click(page(activity), "Bound Device");
        assertEquals("BIND", activity.screen);
        assertEnglish("bind", page(activity));
        activity.onBackPressed();
        click(page(activity), "Home");
        AiConsultTest.openOverlay(activity, "Type or hold to talk");
        assertEnglish("AI sheet", page(activity));
        AiConsultTest.send(activity, "我的心率正常吗", "Send");
        // The user's own Chinese question must still appear verbatim; no English check follows the
        // send.
        assertTrue(texts(page(activity)).stream().anyMatch(view -> "我的心率正常吗".contentEquals(view.getText())));

        SleepDetailActivity detail = Robolectric.buildActivity(SleepDetailActivity.class).setup().get();
        View sleep = detail.getWindow().getDecorView();
        // The sleep detail activity loads its history from the server, so the check waits for that
        // before sweeping the page.
        waitUntil("server history", () -> shows(sleep, "Uploaded"));
        ShadowLooper.idleMainLooper();
        assertEnglish("sleep detail", sleep);
    }

    @Test
    public void aCroppedAvatarIsSavedAs512SquareJpegAndShown() throws Exception {
        MainActivity activity = openMine(newPhone());
        ImageView avatar = MetricPagesTest.find(page(activity), ImageView.class);
        avatar.performClick();
        // The avatar click starts a picker for a result; the same intent is answered below with a
        // file URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File source = new File(activity.getFilesDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // An 800x600 non-square source, so the 512 square output shows the crop and scale took
            // place.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        waitUntil("crop page", () -> dialogRoot() != null && shows(dialogRoot(), "确定"));
        click(dialogRoot(), "确定");
        waitUntil("saved avatar", () -> !prefs().getString("profileAvatarUri", "").isEmpty());
        String saved = Uri.parse(prefs().getString("profileAvatarUri", "")).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: the size is read without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, options);
        assertEquals(512, options.outWidth);
        assertEquals(512, options.outHeight);
        byte[] head = java.nio.file.Files.readAllBytes(new File(saved).toPath());
        // FF D8 is the JPEG start-of-image marker, which shows the file is JPEG whatever its name.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        assertNotNull(MetricPagesTest.find(page(activity), ImageView.class).getDrawable());
    }

    @Test
    public void feedbackWrittenOfflineReachesTheServerOnce() throws Exception {
        MainActivity activity = openMine(newPhone());
        // nanoTime makes the text unique, so counts on the server see only this test's entry.
        String content = "戒指充电很慢 " + System.nanoTime();
        click(page(activity), "意见与反馈");
        View form = dialogRoot();
        for (TextView view : texts(form)) if (view instanceof EditText) view.setText(content);
        click(form, "戒指相关");
        // With the server down the submit cannot be delivered; the finally block restarts it even
        // if the wait fails, so later tests still have a server.
        StandInServer.stop();
        try {
            click(form, "提交");
            waitUntil("stored", () -> dialogRoot() != null && shows(dialogRoot(), "提交完成"));
        } finally {
            StandInServer.start();
        }
        // Right after the restart nothing has been sent yet; the next showMine is what the test
        // expects to deliver the stored entry.
        assertEquals(0, feedbackWith(content));
        activity.showMine();
        waitUntil("delivered", () -> feedbackWith(content) == 1);
        activity.showMine();
        // A second pass plus half a second of waiting must not deliver the same entry again.
        long until = System.currentTimeMillis() + 500;
        waitUntil("second pass", () -> System.currentTimeMillis() > until);
        assertEquals(1, feedbackWith(content));
    }

    private static int feedbackWith(String content) {
        int count = 0;
        // Server feedback is a map of JSON records; only the content field is compared.
        for (Object record : ((Map<?, ?>) StandInServer.kept().get("feedback")).values()) {
            if (content.equals(((JSONObject) record).optString("content"))) count++;
        }
        return count;
    }

    @Test
    public void aDestroyedActivityLeavesNoChatNavigationOrPendingCameraStateBehind() throws Exception {
        prefs().edit().putBoolean("loggedIn", true).putString("phone", newPhone()).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        AiConsultTest.openOverlay(activity, "输入或按住说话");
        activity.showMine();
        ShadowLooper.idleMainLooper();
        click(page(activity), "添加亲友");
        // Three static maps keyed by activity; each must hold this activity while its overlay,
        // navigation and camera action are live.
        Map<?, ?>[] kept = {staticMap(AifAiConsultPatch.class, "STATES"), staticMap(AifNavigationScrollState.class, "STATES"),
                staticMap(AifPermissionCompliancePatch.class, "PENDING_CAMERA_ACTIONS")};
        for (Map<?, ?> map : kept) assertTrue(map.containsKey(activity));
        controller.pause().stop().destroy();
        // After destroy each key must be gone, or the map would keep a reference to the destroyed
        // activity.
        for (Map<?, ?> map : kept) assertFalse(map.containsKey(activity));
    }

    private static Map<?, ?> staticMap(Class<?> owner, String name) throws Exception {
        // The fields are private statics, so setAccessible is needed and get takes null as the
        // target.
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    @Test
    public void theScannerHasItsBackButtonAndAScannedPhoneSendsARequest() throws Exception {
        // Camera permission is granted in advance, so tapping Add Family goes straight to the
        // scanner without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String me = newPhone();
        AuthTest.registerOnServer(me, "123456");
        // The token is fetched straight from the server and stored as the sign-in flow would store
        // it, so the app's family request runs for a known account.
        String token = AuthTest.post("/api/auth/login", new JSONObject().put("phone", me).put("password", "123456"))
                .getJSONObject("data").getString("token");
        prefs().edit().putString("accountAuthToken", token).commit();
        MainActivity activity = openMine(me);
        click(page(activity), "添加亲友");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        // Only create() runs, which is enough to build the scanner's views and click its back
        // button.
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, scan).create().get();
        View back = null;
        for (TextView view : texts(scanner.getWindow().getDecorView())) {
            if ("返回".contentEquals(String.valueOf(view.getContentDescription()))) back = view;
        }
        assertNotNull(back);
        back.performClick();
        assertTrue(scanner.isFinishing());

        // Scan results are fed straight into onActivityResult with the integrator's request code;
        // text that is not a phone number must be refused locally.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        String family = newPhone();
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", family));
        waitUntil("request sent", () -> "发送请求".equals(ShadowToast.getTextOfLatestToast()));
        List<?> requests = (List<?>) StandInServer.kept().get("familyRequests");
        // The request must be stored on the server with this account as sender and the scanned
        // number as target.
        assertTrue(requests.stream().anyMatch(r -> family.equals(((JSONObject) r).optString("target"))
                && me.equals(((JSONObject) r).optString("from"))));
    }
}
