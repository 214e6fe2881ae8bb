/*
 * Stores each record through the SQLite DAO and later posts its payload to HEALTH_BASE_URL plus
 * the record's path. A 2xx reply marks the row synced; any other outcome records a failed try.
 * Inserts from enqueue and every flush run in turn on one single-thread worker. So a record
 * enqueued before flush is called is stored before that flush reads the queue, and two flushes
 * never overlap. pending() reads on the caller's own thread instead, and flush results come back
 * on the main thread.
 */
package com.example.ycblesdkdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Queues health uploads in SQLite and sends them to the health server in order. A record whose
 * upload fails stays pending and goes out with the next flush.
 */
public final class UploadQueueRepository {
    static final String HEALTH_BASE_URL = "https://www.sleep-health.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Replaced whenever get sees a different application context than the one the current instance
     * holds.
     */
    private static volatile UploadQueueRepository instance;

    private final Context app;
    private final UploadQueueDao dao;
    /**
     * A connect longer than 10 s or a read longer than 15 s throws inside the call, so the row is
     * counted as failed and stays pending.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * The only thread that writes the queue for enqueue and flush, which keeps inserts and sends
     * in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface FlushCallback {
        void onFlushed(int sent, int failed);
    }

    private UploadQueueRepository(Context context) {
        app = context.getApplicationContext();
        dao = new UploadQueueSqliteDao(app);
    }

    /** One queue per application; a new Application instance gets its own. */
    public static synchronized UploadQueueRepository get(Context context) {
        // The contexts are compared by identity, so only a new Application object leads to a new
        // queue and a new DAO.
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new UploadQueueRepository(context);
        }
        return instance;
    }

    public void enqueue(String key, String path, JSONObject payload) {
        UploadQueueEntity entity = new UploadQueueEntity();
        entity.key = key;
        entity.path = path;
        // The JSON is turned into text now, on the caller's thread, so later changes to the
        // caller's JSONObject do not reach the queued copy.
        entity.payload = payload.toString();
        entity.createdAt = System.currentTimeMillis();
        // The insert runs later on the worker, so enqueue returns before the row exists and a
        // pending() call right after it may not see the row yet.
        worker.execute(() -> dao.insert(entity));
    }

    public List<UploadQueueEntity> pending(int limit) {
        // Runs on the calling thread rather than the worker; the DAO's methods are synchronized,
        // so this does not interleave with a flush's writes.
        return dao.pending(limit);
    }

    /** Sends every pending record; the callback runs on the main thread with the counts. */
    public void flush(FlushCallback callback) {
        worker.execute(() -> {
            int sent = 0;
            int failed = 0;
            // At most 200 rows per flush, oldest id first. Rows beyond that wait for the next
            // flush.
            for (UploadQueueEntity row : dao.pending(200)) {
                // One timestamp per row, written either as its sync time or as its try time.
                long now = System.currentTimeMillis();
                Request request = new Request.Builder().url(HEALTH_BASE_URL + row.path)
                        .post(RequestBody.create(row.payload, JSON)).build();
                try (Response response = http.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        dao.markSynced(row.id, now);
                        sent++;
                        // Skips the failure marking below, which every other path through the loop
                        // body reaches.
                        continue;
                    }
                } catch (Exception e) {
                    Log.d("RingHealth", "upload failed key=" + row.key, e);
                }
                // Reached on a non-2xx response or an exception from the call. The row keeps
                // synced_at at 0, so the next flush sends it again.
                dao.markFailed(row.id, now);
                failed++;
            }
            final int finalSent = sent;
            final int finalFailed = failed;
            // A null callback is allowed; the counts are copied to final locals so the posted
            // lambda can read them.
            if (callback != null) main.post(() -> callback.onFlushed(finalSent, finalFailed));
        });
    }
}
