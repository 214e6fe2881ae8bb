package com.example.ycblesdkdemo;

/**
 * One queued upload: the JSON body for the health server and its path. The key identifies the
 * record (for example one day of one ring), so a re-queued record replaces its pending copy.
 */
public final class UploadQueueEntity {
    /**
     * This stays 0 until UploadQueueSqliteDao.insert sets it, and becomes -1 if that insert fails.
     */
    public long id;
    public String key = "";
    public String path = "";
    public String payload = "";
    public long createdAt;
    public long triedAt;
    public int attempts;
}
