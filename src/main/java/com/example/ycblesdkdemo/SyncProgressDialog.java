/*
 * Shows one thin horizontal progress bar for a data sync, pinned just above a 72 dp bottom band of
 * the owning activity's content view, and only while that activity is MainActivity with its sync
 * home visible. Its state is static and shared: a weak reference to the owner, the bar, and the
 * current percentage; each entry point except refreshVisibility hops to the main thread through
 * runOnMain. A sync runs begin, then any number of update calls, then complete or fail, which
 * shows a toast and schedules removal. Meanwhile a watchdog re-checks visibility every 100 ms
 * until progress returns to zero.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class SyncProgressDialog {
    /**
     * Bound to the main looper, so posted work and delayed removals run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable VISIBILITY_WATCHDOG = new VisibilityWatchdog();
    /**
     * Kept as single instances so removeCallbacks cancels exactly what was posted.
     */
    private static final Runnable REMOVE_PROGRESS = SyncProgressDialog::removeProgress;

    /**
     * Weak, so this static field doesn't keep a finished activity from being collected.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    private static ProgressBar progressBar;

    /**
     * 0 means no sync in progress; refreshVisibility removes the bar and stops the watchdog when
     * it sees 0.
     */
    private static int currentProgress;

    private SyncProgressDialog() {
    }

    public static void begin(Activity activity) {
        runOnMain(() -> beginOnMain(activity));
    }

    public static void update(Activity activity, int progress, String message) {
        runOnMain(() -> updateOnMain(activity, progress));
    }

    public static void complete(Activity activity) {
        runOnMain(() -> finishOnMain(activity, true));
    }

    public static void fail(Activity activity) {
        runOnMain(() -> finishOnMain(activity, false));
    }

    public static void release(Activity activity) {
        runOnMain(() -> {
            // Only the current owner can release the bar, so a closing screen can't clear a sync
            // shown on another one.
            if (owner.get() == activity) {
                removeProgress();
                owner = new WeakReference<>(null);
            }
        });
    }

    private static void beginOnMain(Activity activity) {
        if (!isUsable(activity)) return;
        // A removal still pending from the previous sync's end must not clear this one.
        MAIN.removeCallbacks(REMOVE_PROGRESS);
        // A different activity takes over: the old bar is removed before the new owner is stored.
        if (owner.get() != activity) {
            removeProgress();
            owner = new WeakReference<>(activity);
        }
        // A new sync restarts at 5%, even if an earlier one had gone further.
        currentProgress = 5;
        if (isHomeVisible(activity)) {
            ensureProgress(activity);
            if (progressBar != null) progressBar.setProgress(currentProgress);
        } else {
            // Off the sync home the bar is detached but the percentage kept, so the watchdog can
            // reattach it later.
            hideProgressView();
        }
        scheduleVisibilityWatchdog();
    }

    private static void updateOnMain(Activity activity, int progress) {
        if (!isUsable(activity)) return;
        if (owner.get() != activity) {
            removeProgress();
            owner = new WeakReference<>(activity);
        }
        // Clamped to 1..99 and never lowered: with 40 shown, 30 keeps 40 and 150 becomes 99; only
        // complete sets 100.
        currentProgress = Math.max(currentProgress, Math.min(99, Math.max(1, progress)));
        if (isHomeVisible(activity)) {
            ensureProgress(activity);
            if (progressBar != null) progressBar.setProgress(currentProgress, true);
        } else {
            hideProgressView();
        }
        scheduleVisibilityWatchdog();
    }

    private static void finishOnMain(Activity activity, boolean success) {
        // Ignored unless sent by the current, still usable owner.
        if (owner.get() != activity || !isUsable(activity)) return;
        if (success && progressBar != null) {
            currentProgress = 100;
            progressBar.setProgress(100, true);
        }
        CommercialI18n.makeToast(activity, success ? "同步完成" : "同步超时，请稍后重试",
                Toast.LENGTH_SHORT).show();
        // Removal waits 450 ms after success so the full bar is seen, 150 ms after failure; begin
        // cancels it if a new sync starts first.
        MAIN.postDelayed(REMOVE_PROGRESS, success ? 450L : 150L);
    }

    private static void ensureProgress(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // The bar already sits in this content view: its layout is refreshed and it is raised
        // above views added since.
        if (progressBar != null && progressBar.getParent() == root) {
            progressBar.setLayoutParams(progressLayoutParams(activity));
            progressBar.bringToFront();
            return;
        }
        // A bar left in another view is detached before a fresh one is built at the current
        // percentage.
        hideProgressView();
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setMax(100);
        bar.setProgress(currentProgress);
        bar.setProgressTintList(ColorStateList.valueOf(Color.rgb(45, 164, 119)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(225, 232, 228)));
        bar.setClickable(false);
        bar.setFocusable(false);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        progressBar = bar;
        root.addView(bar, progressLayoutParams(activity));
    }

    private static FrameLayout.LayoutParams progressLayoutParams(Activity activity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 3)
        );
        lp.gravity = Gravity.BOTTOM;
        // The margin lifts the bar above the bottom 72 dp band.
        lp.bottomMargin = mainTabHeight(activity);
        return lp;
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void removeProgress() {
        // Unlike hideProgressView, this also stops the watchdog and resets progress to 0.
        MAIN.removeCallbacks(VISIBILITY_WATCHDOG);
        if (progressBar != null) {
            ViewParentCompat.remove(progressBar);
            progressBar = null;
        }
        currentProgress = 0;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static void runOnMain(Runnable runnable) {
        // Runs at once when already on the main thread, keeping calls there synchronous; otherwise
        // it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    private static void hideProgressView() {
        if (progressBar != null) {
            ViewParentCompat.remove(progressBar);
            progressBar = null;
        }
    }

    /** 进度条只在 MainActivity 的同步主页可见时显示。 */
    private static boolean isHomeVisible(Activity activity) {
        // Any other activity type never shows the bar.
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).isSyncHomeVisible();
        }
        return false;
    }

    private static int mainTabHeight(Activity activity) {
        return dp(activity, 72);
    }

    public static void refreshVisibility() {
        Activity owningActivity = owner.get();
        // Ends the cycle when the owner is gone or finishing, or no sync is running.
        if (!isUsable(owningActivity) || currentProgress <= 0) {
            removeProgress();
            return;
        }
        if (isHomeVisible(owningActivity)) {
            ensureProgress(owningActivity);
            if (progressBar != null) {
                progressBar.setProgress(currentProgress);
            }
        } else {
            hideProgressView();
        }
        // Reschedules itself, so the check repeats every 100 ms until removeProgress cancels it.
        scheduleVisibilityWatchdog();
    }

    private static void scheduleVisibilityWatchdog() {
        // Removing first keeps at most one check pending.
        MAIN.removeCallbacks(VISIBILITY_WATCHDOG);
        MAIN.postDelayed(VISIBILITY_WATCHDOG, 100L);
    }

    private static final class VisibilityWatchdog implements Runnable {
        @Override
        public void run() {
            SyncProgressDialog.refreshVisibility();
        }
    }

    private static final class ViewParentCompat {
        private static void remove(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
