/*
 * Drops entries below the handler's level, which starts at INFO. It formats each remaining entry
 * with LogFormatter and writes it under the tag YCBTSDK at the android.util.Log priority of the
 * entry's level. FATAL falls to the default case and goes out through Log.wtf.
 */
package com.lanrovio.ycbtsdk.log.handler;

import android.util.Log;

import com.lanrovio.ycbtsdk.log.LogEntry;
import com.lanrovio.ycbtsdk.log.LogFormatter;
import com.lanrovio.ycbtsdk.log.LogLevel;

/**
 * SDK 默认处理器：用 LogFormatter 格式化日志，并按日志级别写入 android.util.Log。
 */
public class SdkHandler implements LogHandler {
    private static final String TAG = "YCBTSDK";
    private volatile LogLevel level = LogLevel.INFO;

    @Override
    public void setLevel(LogLevel level) {
        // A null level is ignored and the previous level kept.
        if (level != null) this.level = level;
    }

    @Override
    public void handle(LogEntry entry) {
        // With level WARN, DEBUG (ordinal 0) and INFO (1) return here, while WARN (2), ERROR and
        // FATAL pass.
        if (entry == null || entry.getLevel().ordinal() < level.ordinal()) return;
        String line = LogFormatter.format(entry);
        switch (entry.getLevel()) {
            case DEBUG:
                Log.d(TAG, line);
                break;
            case INFO:
                Log.i(TAG, line);
                break;
            case WARN:
                Log.w(TAG, line);
                break;
            case ERROR:
                Log.e(TAG, line);
                break;
            default:
                Log.wtf(TAG, line);
                break;
        }
    }
}
