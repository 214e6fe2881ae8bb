package com.example.ycblesdkdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Forwards passive sync triggers to the bound foreground MainActivity.
 */
public final class RingPassiveSyncCoordinator {
    /**
     * Held weakly so a destroyed activity can still be collected while bound.
     */
    private static WeakReference<MainActivity> owner;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RingPassiveSyncCoordinator() {
    }

    static void bind(MainActivity activity) {
        owner = new WeakReference<>(activity);
    }

    /**
     * Only clears the binding if this activity is the bound one, so a new activity bound before
     * the old one unbinds is kept.
     */
    static void unbind(MainActivity activity) {
        if (owner != null && owner.get() == activity) owner = null;
    }

    /** Posts to the main thread; ignored when no live activity is bound. */
    public static void trigger(Context context) {
        // A null context is ignored.
        if (context == null) return;
        MAIN.post(() -> {
            MainActivity activity = owner == null ? null : owner.get();
            // Triggers with no live, unfinished activity are dropped, not queued.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Log.d("RingHealth", "passiveCoordinator skip: no foreground activity");
                return;
            }
            Log.d("RingHealth", "passiveCoordinator dispatch activity");
            activity.dispatchPassiveAutoSync();
        });
    }
}
