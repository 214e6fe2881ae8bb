/*
 * Robolectric tests of the AI consult overlay on MainActivity. Each starts signed in with a ring
 * and one saved reading: heart rate 72, blood pressure 118/78. The overlay opens from its home row
 * and its views are driven by visible text or content description. The tests cover answers built
 * from that reading in Chinese and English, the scroll position after several answers, gallery and
 * camera image attachment, held voice input, a denied microphone and the today-report chip.
 * Answers arrive asynchronously, so the tests poll with waitUntil while the main looper is idled.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AiConsultTest extends AppTestBase {
    /**
     * The reading is saved as a one-element JSON array under health_records; commit() writes at
     * once, so it is in place before the activity is built.
     */
    private static MainActivity startWithReadings() throws Exception {
        prefs().edit().putString("health_records", "[" + new JSONObject().put("time", "2026-12-12 09:00:00")
                .put("heartRate", 72).put("systolic", 118).put("diastolic", 78) + "]").commit();
        return startSignedInWithRing(newPhone());
    }

    /** Opens the overlay from the home page's inline row. */
    private static EditText openOverlay(MainActivity activity) {
        return openOverlay(activity, "输入或按住说话");
    }

    /**
     * Idles the main looper for 300 ms after the click before asserting that the overlay is open
     * and its input field exists.
     */
    static EditText openOverlay(MainActivity activity, String row) {
        click(activity.getWindow().getDecorView(), row);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(AifAiConsultPatch.isOpen(activity));
        assertNotNull(activity.aiFamInputEdit);
        return activity.aiFamInputEdit;
    }

    /**
     * Depth-first search that returns the first view whose content description equals the text
     * exactly. A null description becomes the text "null" via String.valueOf.
     */
    private static View described(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void send(MainActivity activity, String question) {
        send(activity, question, "发送");
    }

    static void send(MainActivity activity, String question, String button) {
        activity.aiFamInputEdit.setText(question);
        // Throws NullPointerException if no view carries that description, which fails the test.
        described(activity.getWindow().getDecorView(), button).performClick();
    }

    @Test
    public void aQuestionShowsItsBubbleAndAnAnswerFromTheSyncedValues() throws Exception {
        MainActivity activity = startWithReadings();
        openOverlay(activity);
        send(activity, "我的心率正常吗");
        View screen = activity.getWindow().getDecorView();
        assertTrue(shows(screen, "我的心率正常吗"));
        // The expected lines are built from the saved reading: 72 falls inside 60-100 and 118/78
        // is reported as not raised.
        waitUntil("answer", () -> shows(screen, "心率 72 次/分，处于60-100 的正常范围。"));
        assertTrue(shows(screen, "血压 118/78 mmHg，未见偏高。"));
        assertTrue(shows(screen, "思考完成"));
        assertEquals(false, activity.aiFamLoading);
    }

    @Test
    public void aLaterAnswerIsScrolledIntoViewFromItsStatusLine() throws Exception {
        MainActivity activity = startWithReadings();
        openOverlay(activity);
        View screen = activity.getWindow().getDecorView();
        // Each wait expects one more status line than questions asked, so 3 after the second
        // question, and also that loading has ended.
        for (int asked = 1; asked <= 4; asked++) {
            send(activity, "第" + asked + "个问题：我的心率正常吗");
            int answers = asked + 1;
            waitUntil("answer " + asked, () -> statusLines(screen).size() == answers && !activity.aiFamLoading);
        }
        // A further second of idling lets any posted scroll finish before scrollY is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.widget.ScrollView scroll = screen.findViewWithTag(AifAiConsultDesignPatch.MESSAGES_SCROLL);
        List<TextView> statuses = statusLines(screen);
        View last = statuses.get(statuses.size() - 1);
        int top = 0;
        // Adds getTop of the last status line and of each ancestor below the scroll view, giving
        // the line's offset inside the scrolled content.
        for (View view = last; view != scroll; view = (View) view.getParent()) top += view.getTop();
        assertTrue("list taller than its window", scroll.getChildAt(0).getHeight() > scroll.getHeight());
        // The expected scroll is 12 px above that line, capped at the largest possible scroll.
        // Example: top 900, content 1000, window 400 gives min(888, 600) = 600.
        assertEquals(Math.min(top - 12, scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());
    }

    private static List<TextView> statusLines(View screen) {
        List<TextView> found = new java.util.ArrayList<>();
        for (TextView view : texts(screen)) {
            // Status lines are found by their ending text, so both the bare status and one with
            // leading text match.
            if (view.getText().toString().endsWith("思考完成")) found.add(view);
        }
        return found;
    }

    @Test
    public void inEnglishTheRequestAsksForAnEnglishAnswer() throws Exception {
        // The language is saved before start, so the overlay is built with English labels and
        // hint.
        prefs().edit().putString("appLanguage", "en").commit();
        MainActivity activity = startWithReadings();
        openOverlay(activity, "Type or hold to talk");
        assertEquals("Type or hold to talk", String.valueOf(activity.aiFamInputEdit.getHint()));
        send(activity, "How is my heart?", "Send");
        View screen = activity.getWindow().getDecorView();
        waitUntil("answer", () -> shows(screen, "Heart rate 72 bpm is within the 60-100 range."));
        assertTrue(shows(screen, "Completed"));
    }

    @Test
    public void anAttachedGalleryImageIsEncodedIntoTheRequest() throws Exception {
        MainActivity activity = startWithReadings();
        openOverlay(activity);
        described(activity.getWindow().getDecorView(), "从相册添加照片").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(activity.getFilesDir(), "meal.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40x30 PNG is written so that the answer can report its size and byte count.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file as the picker's result; the activity must hold it as the pending image
        // before the question is sent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Uri.fromFile(file), activity.aiFamPendingImageUri);
        send(activity, "这顿饭健康吗");
        View screen = activity.getWindow().getDecorView();
        waitUntil("answer", () -> shows(screen, "已收到图片："));
        assertTrue(shows(screen, "40x30，" + file.length() + " 字节。"));
    }

    /** Robolectric's package manager grants every permission the app asks for, so the ask is taken out. */
    private static void denyMicrophone() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(info.requestedPermissions[i])) {
                info.requestedPermissions[i] = "not." + Manifest.permission.RECORD_AUDIO;
            }
        }
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at (1, 1) with down and event time both now. It is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aHeldVoicePressWritesTheSpokenTextOnce() throws Exception {
        // The property holds the text this test then expects to find in the editor.
        System.setProperty("sherpa.spoken", "今天心率怎么样");
        MainActivity activity = startWithReadings();
        EditText edit = openOverlay(activity);
        View voice = described(activity.getWindow().getDecorView(), "按住说话，松开转文字");
        press(voice, MotionEvent.ACTION_DOWN);
        // Keeps the press down for 1.5 s of wall time, while waitUntil keeps idling the main
        // looper.
        long until = System.currentTimeMillis() + 1500;
        waitUntil("recording", () -> System.currentTimeMillis() > until);
        press(voice, MotionEvent.ACTION_UP);
        waitUntil("transcript", () -> edit.getText().length() > 0);
        // Exact equality, so text written twice or appended to would fail.
        assertEquals("今天心率怎么样", edit.getText().toString());
    }

    @Test
    public void aDeniedMicrophoneLeavesTheEditorAsItWas() throws Exception {
        denyMicrophone();
        MainActivity activity = startWithReadings();
        EditText edit = openOverlay(activity);
        edit.setText("血压");
        View voice = described(activity.getWindow().getDecorView(), "按住说话，松开转文字");
        press(voice, MotionEvent.ACTION_DOWN);
        // Pressing the voice button first shows a disclosure dialog; only after its positive
        // button is the permission asked for.
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(disclosure);
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        press(voice, MotionEvent.ACTION_UP);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates the system denying RECORD_AUDIO. A toast must follow, and the text typed
        // before the press must be unchanged.
        activity.onRequestPermissionsResult(7021, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要麦克风权限才能使用语音输入", ShadowToast.getTextOfLatestToast());
        assertEquals("血压", edit.getText().toString());
    }

    @Test
    public void theTodayChipAsksForTodaysReport() throws Exception {
        MainActivity activity = startWithReadings();
        openOverlay(activity);
        click(activity.getWindow().getDecorView(), "今日报告");
        View screen = activity.getWindow().getDecorView();
        assertTrue(shows(screen, "生成今日健康报告分析"));
        waitUntil("report", () -> shows(screen, "您的问题：今日健康报告"));
        assertEquals("consult", activity.aiFamMode);
    }

    @Test
    public void aCameraPhotoGoesThroughTheDisclosureIntoTheAppsFileProvider() throws Exception {
        // CAMERA is granted up front, so the camera path needs no permission request here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startWithReadings();
        openOverlay(activity);
        described(activity.getWindow().getDecorView(), "添加图片").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the choice dialog is taken as the camera option; the intent check below fails
        // otherwise.
        shadowOf(choice).clickOnItem(0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's FileProvider authority, the package name plus
        // ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());
        // The result carries no data, so the pending image can only be the EXTRA_OUTPUT Uri the
        // activity chose.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(output, activity.aiFamPendingImageUri);
    }
}
