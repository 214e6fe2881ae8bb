/*
 * Declares the levels in rising severity. Handlers filter by comparing ordinals, so this
 * declaration order is the severity order and must not be rearranged.
 */
package com.lanrovio.ycbtsdk.log;

/**
 * 日志级别，按严重程度从低到高排列；处理器只输出不低于自身级别的日志。
 */
public enum LogLevel {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR"),
    FATAL("FATAL");

    /**
     * 日志级别的描述，写入日志行的第一段
     */
    private final String desc;

    LogLevel(String desc) {
        this.desc = desc;
    }

    /**
     * 获取日志级别的描述
     *
     * @return 日志级别的描述
     */
    public String getDesc() {
        return desc;
    }
}
