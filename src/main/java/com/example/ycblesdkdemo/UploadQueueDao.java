/*
 * Storage operations for queued uploads: add one, read pending ones up to a limit, and mark synced
 * or failed.
 */
package com.example.ycblesdkdemo;

import java.util.List;

public interface UploadQueueDao {
    long insert(UploadQueueEntity entity);

    List<UploadQueueEntity> pending(int limit);

    void markSynced(long id, long syncedAt);

    void markSyncedByKey(String key, long syncedAt);

    void markFailed(long id, long triedAt);
}
