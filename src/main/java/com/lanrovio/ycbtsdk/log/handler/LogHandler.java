package com.lanrovio.ycbtsdk.log.handler;

import com.lanrovio.ycbtsdk.log.LogEntry;
import com.lanrovio.ycbtsdk.log.LogLevel;

/**
 * 日志处理器：SdkLogger 把每条日志交给处理器链中的每个处理器。
 */
public interface LogHandler {
    /**
     * 设置处理器级别，低于该级别的日志不再输出
     *
     * @param level 日志级别
     */
    void setLevel(LogLevel level);

    /**
     * 处理一条日志
     *
     * @param entry 日志条目
     */
    void handle(LogEntry entry);
}
