/*
 * Keeps the upload queue in one table of upload_queue.db. Each row carries its key, path, payload,
 * creation time, last try time and try count. A row is pending while synced_at is 0, and it is
 * closed by writing a sync time either by id or by key. A failed try only stamps tried_at and
 * increments attempts, so the row stays pending. Every method is synchronized on this helper, so
 * calls from the upload worker and from other threads run one at a time.
 */
package com.example.ycblesdkdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * UploadQueueDao on SQLite; every value goes in as a bound parameter. A row is pending while
 * synced_at is 0.
 */
final class UploadQueueSqliteDao extends SQLiteOpenHelper implements UploadQueueDao {
    private static final String TABLE = "upload_queue";

    UploadQueueSqliteDao(Context context) {
        // Schema version 1 with no cursor factory; the database file is opened lazily by the first
        // get*Database call.
        super(context, "upload_queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // synced_at, tried_at and attempts default to 0, so insert need not set them. A sync time
        // of 0 passed to markSynced would leave a row pending.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, record_key TEXT NOT NULL,"
                + " path TEXT NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL,"
                + " synced_at INTEGER NOT NULL DEFAULT 0, tried_at INTEGER NOT NULL DEFAULT 0,"
                + " attempts INTEGER NOT NULL DEFAULT 0)");
        // The index starts with synced_at, which every pending filter here uses, and then
        // record_key for the key-based delete and update.
        db.execSQL("CREATE INDEX upload_queue_pending ON " + TABLE + " (synced_at, record_key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Drops a still-pending row with the same key, so only the newest copy of a record goes out. */
    @Override
    public synchronized long insert(UploadQueueEntity entity) {
        SQLiteDatabase db = getWritableDatabase();
        // Only pending rows of the key are removed; synced rows of the same key stay. Example: key
        // K pending as id 4, enqueued again, leaves only the new row, id 5.
        db.delete(TABLE, "record_key = ? AND synced_at = 0", new String[]{entity.key});
        ContentValues values = new ContentValues();
        values.put("record_key", entity.key);
        values.put("path", entity.path);
        values.put("payload", entity.payload);
        values.put("created_at", entity.createdAt);
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is written
        // back into the caller's entity as well as returned.
        entity.id = db.insert(TABLE, null, values);
        return entity.id;
    }

    @Override
    public synchronized List<UploadQueueEntity> pending(int limit) {
        List<UploadQueueEntity> rows = new ArrayList<>();
        // The limit goes in as text. The id ASC order is oldest-first because AUTOINCREMENT ids
        // only grow.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "synced_at = 0", null, null, null,
                "id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                UploadQueueEntity row = new UploadQueueEntity();
                // Columns are looked up by name, and getColumnIndexOrThrow throws if the table
                // lacks one.
                row.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                row.key = cursor.getString(cursor.getColumnIndexOrThrow("record_key"));
                row.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                row.payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
                row.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
                row.triedAt = cursor.getLong(cursor.getColumnIndexOrThrow("tried_at"));
                row.attempts = cursor.getInt(cursor.getColumnIndexOrThrow("attempts"));
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public synchronized void markSynced(long id, long syncedAt) {
        // Sets the sync time by id whatever the row's current state, including an already synced
        // row.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET synced_at = ? WHERE id = ?", new Object[]{syncedAt, id});
    }

    @Override
    public synchronized void markSyncedByKey(String key, long syncedAt) {
        // Only pending rows of the key are closed; rows synced earlier keep their first sync time.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET synced_at = ? WHERE record_key = ? AND synced_at = 0",
                new Object[]{syncedAt, key});
    }

    @Override
    public synchronized void markFailed(long id, long triedAt) {
        // The count is incremented in SQL, so the attempts value held by the entity is not used.
        // synced_at is untouched, so the row stays pending.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET tried_at = ?, attempts = attempts + 1 WHERE id = ?",
                new Object[]{triedAt, id});
    }
}
