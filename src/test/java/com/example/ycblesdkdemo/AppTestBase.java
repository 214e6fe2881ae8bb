/*
 * Base for the Robolectric tests. Before each test it starts StandInServer and points the
 * ring.data system property at a temp copy of the sample ring data, with its dates moved to today
 * and yesterday. Static helpers seed SharedPreferences and start MainActivity with the main looper
 * idled. Other helpers poll conditions while idling, and find visible TextViews by substring for
 * assertions and clicks.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server and gives the tests the app's start and a few view look-ups. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Unseeded, so each run draws different phone numbers.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void startStandIns() throws Exception {
        StandInServer.start();
        // The stub path is relative to the working directory; ringData throws if the file is not
        // there.
        System.setProperty("ring.data", ringData("stubs/ring-data.json"));
    }

    /** The sample ring data with its two days moved to yesterday and today. */
    static String ringData(String source) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.UTF_8);
        // Dates are formatted in the default time zone, so today means the local day of the
        // machine running the tests.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        long now = System.currentTimeMillis();
        // Through a mark, so that yesterday, when it is 2026-12-12, is not moved a second time.
        text = text.replace("2026-12-11", "YESTERDAY").replace("2026-12-12", day.format(new Date(now)))
                .replace("YESTERDAY", day.format(new Date(now - 86_400_000L)));
        // Every call writes a new temp file, so ringDataWith edits only its own copy and never the
        // sample file.
        Path file = Files.createTempFile("ring-data", ".json");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** The sample ring data (dates moved as above) with one ring's fields changed. */
    static String ringDataWith(String field, Object value) throws Exception {
        String path = ringData("stubs/ring-data.json");
        org.json.JSONObject world = new org.json.JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        // Only the first entry of rings changes; put replaces the field if it exists and adds it
        // otherwise.
        world.getJSONArray("rings").getJSONObject(0).put(field, value);
        Files.write(Paths.get(path), world.toString().getBytes(StandardCharsets.UTF_8));
        return path;
    }

    static String newPhone() {
        // Always 11 digits: 139 plus eight zero-padded digits, so nextInt 42 gives 13900000042.
        return "139" + String.format(Locale.US, "%08d", RANDOM.nextInt(100_000_000));
    }

    static SharedPreferences prefs() {
        return AppPrefs.of(RuntimeEnvironment.getApplication());
    }

    static MainActivity startApp() {
        // setup() takes the activity through create, start and resume; idling then runs the work
        // it posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A signed-in start with the sample ring bound. */
    static MainActivity startSignedInWithRing(String phone) {
        // commit() writes at once, so the flags are saved before the activity reads them.
        prefs().edit().putBoolean("loggedIn", true).putString("phone", phone)
                .putString("deviceName", "R20-1A2B").putString("deviceMac", "C4:7F:0E:21:1A:2B").commit();
        return startApp();
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked before any waiting, so one that is already true returns at
        // once. Otherwise the loop gives up after 15 s of wall time.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each pass advances the main looper 20 ms and then sleeps 10 ms of real time, so
            // other threads can progress between checks.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, which fails the test instead of being
                // swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A null or non-VISIBLE view ends that branch. Views are collected parent first, in child
        // order, so findText returns the first match in that order.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    static TextView findText(View view, String text) {
        for (TextView candidate : texts(view)) {
            // Substring match, so a longer line containing the text also counts.
            if (candidate.getText().toString().contains(text)) return candidate;
        }
        return null;
    }

    static boolean shows(View view, String text) {
        return findText(view, text) != null;
    }

    /** Clicks the nearest clickable view holding the text. */
    static void click(View view, String text) {
        View target = findText(view, text);
        if (target == null) fail("no view shows " + text);
        // Walks up from the matched text to the first ancestor with a click listener, so a label
        // inside a clickable row clicks the row.
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) fail("nothing clickable holds " + text);
        target.performClick();
        // Idles after the click so work posted by the click has run before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }
}
