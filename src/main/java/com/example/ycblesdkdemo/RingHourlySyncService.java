/*
 * Runs as a foreground service that, about once an hour on the main thread, sends an app-private
 * ACTION_HOURLY_SYNC broadcast while holding a partial wake lock for up to two minutes. onCreate
 * schedules the tick Runnable, which reposts itself, so ticks repeat until onDestroy or a
 * logged-out onStartCommand clears the handler queue. RingPassiveSyncReceiver accepts this action
 * and passes it on to RingPassiveSyncCoordinator.
 */
package com.example.ycblesdkdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground timer that wakes the passive sync coordinator roughly every hour.
 */
public class RingHourlySyncService extends Service {
    /**
     * RingPassiveSyncReceiver drops any intent whose action differs from this one.
     */
    public static final String ACTION_HOURLY_SYNC = "com.xitongyuanma.ringapk.ACTION_HOURLY_SYNC";

    private static final String CHANNEL_ID = "ring_hourly_sync";
    private static final int NOTIFICATION_ID = 20260527;
    private static final long HOUR_MS = 60L * 60L * 1000L;
    /**
     * The ticks and the wake-lock release both run on the main looper, like the lifecycle
     * callbacks, so syncWakeLock is only touched on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily and not reference-counted. It is set back to null on release, so the next
     * tick builds a fresh lock.
     */
    private PowerManager.WakeLock syncWakeLock;
    private final Runnable releaseWakeLock = new Runnable() {
        @Override
        public void run() {
            releaseSyncWakeLock();
        }
    };
    /**
     * The next tick is posted only after the broadcast, so each interval is measured from the end
     * of the previous tick. The first tick comes one hour after onCreate, not immediately.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Log.d("RingHealth", "hourlyService tick");
            dispatchPassiveSync();
            handler.postDelayed(this, HOUR_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // On API 26+ the channel must exist before startForeground posts a notification on it.
            ensureChannel();
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException | LinkageError e) {
            AifStabilityDiagnostics.recordFailure("hourly_service_foreground", e);
            stopSelf();
            return;
        }
        // Removing first keeps at most one tick pending.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, HOUR_MS);
        Log.d("RingHealth", "hourlyService started intervalMs=" + HOUR_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request rechecks the login flag. When it is false, the pending tick and
        // release runnables are dropped, the lock is freed and this start is stopped; otherwise
        // START_STICKY lets the system recreate the service.
        if (!AppPrefs.of(this).getBoolean("loggedIn", false)) {
            handler.removeCallbacksAndMessages(null);
            releaseSyncWakeLock();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releaseSyncWakeLock();
        super.onDestroy();
    }

    private void dispatchPassiveSync() {
        acquireSyncWakeLock();
        try {
            Intent broadcast = new Intent(ACTION_HOURLY_SYNC);
            // Setting the package limits delivery to receivers inside this app.
            broadcast.setPackage(getPackageName());
            sendBroadcast(broadcast);
        } catch (Exception e) {
            Log.d("RingHealth", "hourlyService broadcast failed", e);
        }
        // Resetting the timer pushes the release to 120 s after the latest broadcast.
        handler.removeCallbacks(releaseWakeLock);
        handler.postDelayed(releaseWakeLock, 120000L);
    }

    private void acquireSyncWakeLock() {
        try {
            if (syncWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) return;
                syncWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RingApk:PassiveSync");
                syncWakeLock.setReferenceCounted(false);
            }
            // A lock that is already held is left alone. The 120 s timeout lets the lock expire
            // even if releaseWakeLock never runs.
            if (syncWakeLock != null && !syncWakeLock.isHeld()) {
                syncWakeLock.acquire(120000L);
            }
        } catch (Exception e) {
            Log.d("RingHealth", "hourlyService wakeLock acquire failed", e);
        }
    }

    private void releaseSyncWakeLock() {
        try {
            if (syncWakeLock != null && syncWakeLock.isHeld()) {
                syncWakeLock.release();
            }
            // The field is cleared even when the lock was not held, so later calls start from a
            // new lock.
            syncWakeLock = null;
        } catch (Exception e) {
            Log.d("RingHealth", "hourlyService wakeLock release failed", e);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. Request code 0 with FLAG_IMMUTABLE gives a
        // fixed, unmodifiable intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(AppI18n.tr(this, "指环数据同步"))
                .setContentText(AppI18n.tr(this, "每小时自动同步指环健康数据"))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder's low
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                AppI18n.tr(this, "指环数据同步"),
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }
}
