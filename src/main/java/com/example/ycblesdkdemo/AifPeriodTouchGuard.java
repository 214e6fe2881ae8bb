/*
 * Takes over every touch gesture that starts on a period tab and fires that tab's click itself
 * when the finger lifts. A period tab is a clickable, enabled TextView with one of three
 * one-character labels, whose parent also has a child with a specific content description.
 * ACTION_DOWN on such a tab stores its label and raw position for the Activity. A later ACTION_UP
 * within 32 dp of that position clicks the tab under the finger, or else a shown tab with the same
 * label. Every event of such a gesture returns true; any event with no pending press returns
 * false.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Turns a tap on a period tab (month/week/day) into a click on that tab. */
public final class AifPeriodTouchGuard {
    /**
     * Holds at most one pending press per Activity. It is set on DOWN and removed on UP, on
     * CANCEL, or on a DOWN that misses every tab.
     */
    private static final WeakHashMap<Activity, Press> PRESSES = new WeakHashMap<>();

    private AifPeriodTouchGuard() {
    }

    public static boolean handleTouch(Activity activity, MotionEvent event) {
        if (activity == null || event == null) {
            return false;
        }
        int action = event.getActionMasked();
        float x = event.getRawX();
        float y = event.getRawY();
        if (action == MotionEvent.ACTION_DOWN) {
            TextView target = findAt(activity.getWindow().getDecorView(), x, y);
            synchronized (PRESSES) {
                if (target == null) {
                    PRESSES.remove(activity);
                    return false;
                }
                PRESSES.put(activity, new Press(target.getText().toString(), x, y));
                return true;
            }
        }
        Press press;
        synchronized (PRESSES) {
            press = PRESSES.get(activity);
        }
        if (press == null) {
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            synchronized (PRESSES) {
                PRESSES.remove(activity);
            }
            return true;
        }
        // Moves and any other non-UP actions are consumed but leave the press in place, so the
        // gesture is still decided on release.
        if (action == MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        synchronized (PRESSES) {
            PRESSES.remove(activity);
        }
        // The slop is 32 dp converted to pixels; e.g. at density 3 it is 96 px, so a release 60 px
        // right and 80 px down (a distance of 100) counts as a drag. It clicks nothing, but the
        // gesture is still consumed. Comparing squared distances avoids a square root.
        float slop = 32f * activity.getResources().getDisplayMetrics().density;
        float dx = x - press.x;
        float dy = y - press.y;
        if (dx * dx + dy * dy > slop * slop) {
            return true;
        }
        View decor = activity.getWindow().getDecorView();
        // If the tab under the finger is gone or now shows a different label, any shown tab with
        // the pressed label is used instead.
        TextView target = findAt(decor, x, y);
        if (target == null || !press.label.contentEquals(target.getText())) {
            target = findByLabel(decor, press.label);
        }
        if (target != null && target.isShown() && target.isEnabled()) {
            target.performClick();
        }
        return true;
    }

    /**
     * Children are searched from last to first, so where views overlap the one drawn on top wins;
     * hidden subtrees are skipped whole.
     */
    private static TextView findAt(View view, float x, float y) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && isPeriodTab((TextView) view) && contains(view, x, y)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView match = findAt(group.getChildAt(i), x, y);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    private static TextView findByLabel(View view, String label) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (label.contentEquals(text.getText()) && isPeriodTab(text)) {
                return text;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView match = findByLabel(group.getChildAt(i), label);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Requires the view to be clickable and enabled, to show exactly one of the three labels, and
     * to have a sibling (or itself) with the date-picker content description. That sibling test
     * separates these tabs from other text with the same label.
     */
    private static boolean isPeriodTab(TextView view) {
        if (!view.isClickable() || !view.isEnabled()) {
            return false;
        }
        CharSequence label = view.getText();
        if (!"月".contentEquals(label)
                && !"周".contentEquals(label)
                && !"日".contentEquals(label)) {
            return false;
        }
        if (!(view.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            CharSequence description = parent.getChildAt(i).getContentDescription();
            if (description != null && "选择日期".contentEquals(description)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds the float position to the nearest pixel before testing the view's visible rectangle;
     * a view with no visible area never matches.
     */
    private static boolean contains(View view, float x, float y) {
        Rect bounds = new Rect();
        return view.getGlobalVisibleRect(bounds)
                && bounds.contains(Math.round(x), Math.round(y));
    }

    private static final class Press {
        final String label;
        final float x;
        final float y;

        Press(String label, float x, float y) {
            this.label = label;
            this.x = x;
            this.y = y;
        }
    }
}
