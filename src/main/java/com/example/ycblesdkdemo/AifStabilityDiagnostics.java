/*
 * Records crash, init-failure and last-exit text in the "aif_stability" preferences. install must
 * run first: it saves the application context that every write uses, and it puts a recording
 * handler in front of any existing crash handler. recordFailure logs each failure and, once
 * installed, stores one entry per step name; a repeated step overwrites its entry.
 * recordPreviousExitAsync fills previous_exit from a background thread, and getProcessName reports
 * the current process name.
 */
package com.example.ycblesdkdemo;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Keeps a small record of startup failures, the last uncaught crash and the previous process exit
 * in private preferences, so a failing init step is logged instead of stopping the app.
 */
public final class AifStabilityDiagnostics {
    private static final String TAG = "AifStability";
    private static final String STORE = "aif_stability";
    /**
     * Volatile so other threads, such as the exit reader, see the context once install has set it.
     */
    private static volatile Context appContext;

    private AifStabilityDiagnostics() {
    }

    /** Records an uncaught crash before handing it to the previous handler. */
    public static void install(Application application) {
        appContext = application.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // commit writes synchronously because the process is about to end; an apply might not
            // reach disk in time.
            store().edit().putString("last_crash", thread.getName() + ": " + error).commit();
            // Without a previous handler, nothing runs after the crash is recorded.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void recordFailure(String step, Throwable error) {
        Log.w(TAG, "init step failed: " + step, error);
        // Before install, only the log line is written; the stored key is "failure_" plus the step
        // name.
        if (appContext != null) store().edit().putString("failure_" + step, String.valueOf(error)).apply();
    }

    /** Reads why the previous process ended (API 30+), off the main thread. */
    public static void recordPreviousExitAsync(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        new Thread(() -> {
            try {
                ActivityManager manager = context.getSystemService(ActivityManager.class);
                List<ApplicationExitInfo> exits = manager == null ? null
                        : manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
                if (exits != null && !exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    store().edit().putString("previous_exit", exit.getReason() + " " + exit.getDescription()).apply();
                }
            } catch (RuntimeException error) {
                // Any RuntimeException from these steps, store() included, is only logged.
                Log.w(TAG, "previous exit unavailable", error);
            }
        }, "aif-exit-reason").start();
    }

    public static String getProcessName(Context context) {
        // Before API 28, it searches the running processes for this pid and falls back to the
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        for (int i = 0; processes != null && i < processes.size(); i++) {
            if (processes.get(i).pid == Process.myPid()) return processes.get(i).processName;
        }
        return context.getPackageName();
    }

    private static SharedPreferences store() {
        return appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
