package com.lanrovio.ycbtsdk.log;

/**
 * How: 表示日志的传递方式。
 * <p>
 * 示例值：
 * <ul>
 *   <li>API</li>
 *   <li>CALLBACK</li>
 * </ul>
 * <p>
 * 在日志中表示数据的传递方式。
 */
public enum How {
    /**
     * Only the desc string reaches LogEntry through SdkLogger.createBuilder; the int passed here
     * is stored but never read by the shown logging code.
     */
    API(0, "API"),
    CALLBACK(1, "CALLBACK");

    /**
     * 数据传递方式的原因
     */
    private final int why;

    /**
     * 数据传递方式的描述
     */
    private final String desc;

    /**
     * 构造函数，用于设置传递方式的原因和描述
     *
     * @param why 传递方式的原因
     * @param desc 传递方式的描述
     */
    How(int why, String desc) {
        this.why = why;
        this.desc = desc;
    }

    /**
     * 获取传递方式的描述
     *
     * @return 传递方式的描述
     */
    public String getDesc() {
        return desc;
    }

    /**
     * 获取传递方式的原因
     *
     * @return 传递方式的原因
     */
    public int getWhy() {
        return why;
    }
}
