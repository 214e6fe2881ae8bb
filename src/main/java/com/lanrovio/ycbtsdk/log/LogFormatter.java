/*
 * Renders a LogEntry as one text line: level description, SDK version and module in brackets, then
 * the what, where, who, why, how, value and context fields separated by pipes.
 */
package com.lanrovio.ycbtsdk.log;

/**
 * 日志格式化器
 * 将结构化日志条目转换为可读的日志行内容
 * <p>
 * 此类负责将日志条目转换为标准化的日志行内容，便于日志记录和分析。
 */
public class LogFormatter {
    /**
     * 默认的日志格式模板
     * <pre>
     * [日志级别][SDK版本][日志模块] What:操作类型|Where:具体位置|Who:操作主体|Why:事件原因|How:传递方式|Val:参数值|Ctx:上下文信息
     * </pre>
     */
    private static final String TEMPLATE =
            "[%s][%s][%s] What:%s|Where:%s|Who:%s|Why:%s|How:%s|Val:%s|Ctx:%s";


    /**
     * 将 LogEntry 格式化为可读的日志行内容
     *
     * @param entry 需要格式化的日志条目
     * @return 格式化后的日志行
     */
    public static String format(LogEntry entry) {
        try {
            // A null value prints as empty, and a string such as "[1,2]" prints unchanged.
            String valJson = JsonUtils.toJson(entry.getVal());
            String logLevel = entry.getLevel().getDesc();
            String sdkVersion = entry.getSdkVersion();
            String sdkModule = entry.getSdkModule();
            // Null text fields become empty strings; version and module need no guard because
            // build() gives them defaults.
            String what = entry.getWhat() != null ? entry.getWhat() : "";
            String where = entry.getWhere() != null ? entry.getWhere() : "";
            String who = entry.getWho() != null ? entry.getWho() : "";
            String why = entry.getWhy() != null ? entry.getWhy() : "";
            String how = entry.getHow() != null ? entry.getHow() : "";
            String ctx = entry.getCtx() != null ? entry.getCtx() : "";
            return String.format(TEMPLATE, logLevel, sdkVersion, sdkModule, what, where, who, why, how, valJson, ctx);
        } catch (Exception e) {
            // Any failure, such as a null entry, yields an error line instead of reaching the
            // handler.
            return "[ERROR] Failed to format log entry: " + e.getMessage();
        }
    }
}
