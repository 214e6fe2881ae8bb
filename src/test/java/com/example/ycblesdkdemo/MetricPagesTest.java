/*
 * Checks the metric detail pages against health records seeded straight into shared preferences:
 * blood-pressure summaries, the day and week tabs, date picking, ECG drawing and returning home.
 * Records go in through keepRecords, or HealthLocalCache for ECG, before the page that reads them
 * is opened, and dates are built relative to today by daysAgo so the tests do not age. tap sends
 * real touch events through the activity, whereas click and performClick skip touch handling. find
 * is the shared depth-first lookup that other test classes also use.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.ycblesdkdemo.ecg.EcgPaperView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MetricPagesTest extends AppTestBase {
    /**
     * Returns the date N days before now plus the clock text, e.g. daysAgo(0, "07:00:00") is
     * today's date followed by " 07:00:00"; an empty clock leaves a trailing space. The fixed
     * locale keeps the format independent of the device default.
     */
    private static String daysAgo(int days, String clock) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()) + " " + clock;
    }

    private static void keepRecords(JSONObject... records) {
        // Replaces the whole record list; commit writes synchronously, so the app reads these
        // records as soon as it starts.
        prefs().edit().putString("health_records", new JSONArray(java.util.Arrays.asList(records)).toString()).commit();
    }

    private static View page(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the view's centre through the activity's own touch dispatch. */
    private static void tap(MainActivity activity, View view) {
        // Global visible bounds put the tap where the view actually is on screen, so a covered or
        // scrolled-off view gets no hit.
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and point; recycle returns each event to the pool
            // after dispatch.
            MotionEvent event = MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bloodPressurePageShowsAverageLowestAndHighest() throws Exception {
        // Averages are (120+140+100)/3 = 120 and (80+90+70)/3 = 80; the 09:00 reading 100/70 is
        // the latest.
        keepRecords(new JSONObject().put("time", daysAgo(0, "07:00:00")).put("systolic", 120).put("diastolic", 80),
                new JSONObject().put("time", daysAgo(0, "08:00:00")).put("systolic", 140).put("diastolic", 90),
                new JSONObject().put("time", daysAgo(0, "09:00:00")).put("systolic", 100).put("diastolic", 70));
        MainActivity activity = startSignedInWithRing(newPhone());
        click(page(activity), "血压");
        assertEquals("METRIC_DETAIL", activity.screen);
        assertEquals("bloodPressure", activity.activeMetricDetailValueKey);
        assertTrue(shows(page(activity), "100/70 mmHg"));
        assertTrue(shows(page(activity), "平均 120/80 mmHg"));
        // Here the lowest systolic and lowest diastolic belong to the same record, so this does
        // not tell a per-field minimum from a per-record one.
        assertTrue(shows(page(activity), "最低 100/70 mmHg"));
        assertTrue(shows(page(activity), "最高 140/90 mmHg"));
    }

    @Test
    public void periodTabsAndThePickedDateChangeTheSeries() throws Exception {
        keepRecords(new JSONObject().put("time", daysAgo(3, "10:00:00")).put("heartRate", 90),
                new JSONObject().put("time", daysAgo(0, "10:00:00")).put("heartRate", 70));
        MainActivity activity = startSignedInWithRing(newPhone());
        click(page(activity), "心率");
        // The default day view holds only today's 70 reading; the record from three days ago first
        // appears under the week tab.
        assertEquals(1, activity.metricTimelinePoints("heartRate").size());

        tap(activity, findText(page(activity), "周"));
        assertEquals(2, activity.metricTimelinePoints("heartRate").size());
        tap(activity, findText(page(activity), "日"));
        assertEquals(1, activity.metricTimelinePoints("heartRate").size());

        TextView dateButton = null;
        for (TextView view : texts(page(activity))) {
            // The date button is found by its content description; the last match wins.
            if ("选择日期".contentEquals(String.valueOf(view.getContentDescription()))) dateButton = view;
        }
        dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String target = daysAgo(3, "").trim();
        // The substrings cut yyyy-MM-dd into year, month and day; the month drops by one because
        // DatePickerDialog counts months from zero.
        picker.updateDate(Integer.parseInt(target.substring(0, 4)), Integer.parseInt(target.substring(5, 7)) - 1,
                Integer.parseInt(target.substring(8, 10)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shows(page(activity), target));
        // Back in day mode, the picked day holds only the 90 reading.
        assertEquals(90f, activity.metricTimelinePoints("heartRate").get(0).value, 0.01f);
    }

    @Test
    public void ecgPageDrawsTheCachedSamples() throws Exception {
        JSONArray wave = new JSONArray();
        // A baseline of 2048 with a small sine ripple and a +800 spike every 50 samples, e.g. i =
        // 0 gives 2848 and i = 8 gives 2048 + 25 = 2073.
        for (int i = 0; i < 300; i++) wave.put(2048 + (i % 50 == 0 ? 800 : (int) (30 * Math.sin(i / 8.0))));
        MainActivity activity = startSignedInWithRing(newPhone());
        HealthLocalCache.saveEcg(prefs(), new JSONObject().put("ecgAt", "2026-12-12 09:05:00").put("heartRate", 68).put("ecgWaveform", wave));
        // The ECG is saved after start-up, so showHome is called to make the home page read the
        // cache again.
        activity.showHome();
        ShadowLooper.idleMainLooper();
        click(page(activity), "心电");
        assertEquals("ECG", activity.screen);
        assertTrue(shows(page(activity), "心率 68 次/分"));
        EcgPaperView paper = find(page(activity), EcgPaperView.class);
        assertFalse(paper.plist.isEmpty());
        // The paper must measure wider than the display for 300 samples.
        assertTrue(paper.getMeasuredWidth() > paper.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void backFromAMetricPageRestoresHomeAtItsScrollOffset() {
        MainActivity activity = startSignedInWithRing(newPhone());
        ScrollView home = find(page(activity), ScrollView.class);
        home.scrollTo(0, 120);
        // The actual offset is read back because scrollTo clamps to the content height; the
        // following assert makes sure it moved at all.
        int offset = home.getScrollY();
        assertTrue(offset > 0);
        click(page(activity), "体温");
        assertEquals("METRIC_DETAIL", activity.screen);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("HOME", activity.screen);
        assertEquals(offset, find(page(activity), ScrollView.class).getScrollY());

        click(page(activity), "血氧");
        ShadowLooper.idleMainLooper();
        // The second exit path goes through the page's chevron rather than the system back press.
        View chevron = find(page(activity), AifCenteredChevronView.class);
        chevron.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("HOME", activity.screen);
        assertEquals(offset, find(page(activity), ScrollView.class).getScrollY());
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Visibility is checked only on a matching view: an invisible container's children are
        // still searched, and null comes back when nothing matches.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
