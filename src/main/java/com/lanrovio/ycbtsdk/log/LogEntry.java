package com.lanrovio.ycbtsdk.log;

/**
 * 日志记录类
 * <p>
 * 这个类表示一个日志记录，包含了日志的各种属性，如时间、级别、SDK版本、生成日志的模块、
 * 日志事件的具体内容等。日志记录类还包含了日志相关的上下文信息，这些信息对于调试和监控系统的运行情况至关重要。
 * 通过使用 {@link Builder} 类来创建日志记录对象，可以确保日志记录的各个属性被正确设置。
 */
public class LogEntry {

    /**
     * 日志事件的具体内容。 大多数情况下是指操作类型
     * <p>
     * 这个字段描述了日志事件的具体内容和上下文，这对于理解日志的意图和行为非常重要。
     */
    private final String what;

    /**
     * 日志事件的发生位置，表示日志事件发生的位置，通常是指调用日志记录操作的方法或类。
     * <p>
     * 这个字段标识了具体的代码位置或方法，有助于调试。
     */
    private final String where;

    /**
     * 日志事件的发起者，表示发起日志事件的实体或对象。
     * <p>
     * 例如，可以是一个用户或系统组件。
     */
    private final String who;

    /**
     * 日志事件的原因，解释是什么原因导致了这个日志事件的发生。
     * <p>
     * 这个字段描述了事件背后的动机或意图，非常重要。
     */
    private final String why;

    /**
     * 日志事件传递的方式
     * <p>
     * 这个字段描述了数据是通过何种方式传递的，例如 API 或 CALLBACK。
     */
    private final String how;

    /**
     * 日志的时间戳，记录日志生成的具体时间。
     * <p>
     * 这个字段包含日志的生成时间，理解日志顺序和上下文的关键。
     */
    private final String time;

    /**
     * 日志的级别，通常是 debug、info、warn 或 error 等。
     * <p>
     * 这个字段表示日志的严重性或重要性。
     */
    private final LogLevel level;

    /**
     * SDK版本号
     * <p>
     * 这个字段包含SDK的版本信息。
     */
    private final String sdkVersion;

    /**
     * 生成日志的 SDK 模块名，表示是哪个组件或模块生成的日志。
     */
    private final String sdkModule;

    /**
     * 与日志相关的参数或附加数据，这些可能是传递给日志方法的其他信息。
     */
    private final Object val;

    /**
     * 上下文信息，记录与当前日志事件相关的上下文数据。
     */
    private final String ctx;

    /**
     * 私有构造函数，用于创建日志记录对象
     * <p>
     * 该构造函数从 Builder 类中获取各个属性并初始化日志记录对象。
     *
     * @param builder 日志记录的构建器对象
     */
    private LogEntry(Builder builder) {
        // All fields are copied once from the builder, so later builder changes do not affect an
        // entry already built.
        this.time = builder.time;
        this.level = builder.level;
        this.sdkVersion = builder.sdkVersion;
        this.sdkModule = builder.sdkModule;
        this.what = builder.what;
        this.where = builder.where;
        this.who = builder.who;
        this.why = builder.why;
        this.how = builder.how;
        this.val = builder.val;
        this.ctx = builder.ctx;
    }

    /**
     * 获取上下文信息
     * <p>
     * 返回日志记录的上下文信息。
     *
     * @return 上下文信息
     */
    public String getCtx() {
        return ctx;
    }

    /**
     * 获取日志事件发送方式
     * <p>
     * 返回日志事件发送方式。
     *
     * @return 日志事件发送方式
     */
    public String getHow() {
        return how;
    }

    /**
     * 获取日志级别
     * <p>
     * 返回日志的级别。
     *
     * @return 日志级别
     */
    public LogLevel getLevel() {
        return level;
    }

    /**
     * 获取生成日志的模块名
     * <p>
     * 返回生成日志的 SDK 模块名。
     *
     * @return 生成日志的模块名
     */
    public String getSdkModule() {
        return sdkModule;
    }

    /**
     * 获取SDK版本号
     * <p>
     * 返回SDK的版本号。
     *
     * @return SDK版本号
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 获取日志时间戳
     * <p>
     * 返回日志生成的时间戳。
     *
     * @return 日志时间戳
     */
    public String getTime() {
        return time;
    }

    /**
     * 获取附加数据
     * <p>
     * 返回与日志相关的附加数据。
     *
     * @return 附加数据
     */
    public Object getVal() {
        return val;
    }

    /**
     * 获取日志具体内容
     * <p>
     * 返回日志事件的具体内容。
     *
     * @return 日志具体内容
     */
    public String getWhat() {
        return what;
    }

    /**
     * 获取日志生成位置
     * <p>
     * 返回日志事件发生的位置。
     *
     * @return 日志生成位置
     */
    public String getWhere() {
        return where;
    }

    /**
     * 获取日志发起者
     * <p>
     * 返回日志事件的发起者。
     *
     * @return 日志发起者
     */
    public String getWho() {
        return who;
    }

    /**
     * 获取日志事件原因
     * <p>
     * 返回日志事件发生的原因。
     *
     * @return 日志事件原因
     */
    public String getWhy() {
        return why;
    }

    /**
     * Builder 类用于构建 LogEntry 对象
     * <p>
     * 该类提供了设置日志条目的各种属性的方法，并最终构建一个 LogEntry 实例。
     */
    public static class Builder {
        private String time;
        private LogLevel level;
        private String sdkVersion;
        private String sdkModule;
        private String what;
        private String where;
        private String who;
        private String why;
        private String how;
        private Object val;
        private String ctx;

        /**
         * 构建并返回 LogEntry 对象。
         * <p>
         * 此方法确保日志条目的必要字段有默认值。如果没有指定某些字段，它将使用默认值。
         *
         * @return 构建的 LogEntry 对象
         */
        public LogEntry build() {
            // Only level, sdkVersion and sdkModule get defaults; the other fields can stay null
            // and consumers must handle that.
            if (this.level == null) this.level = LogLevel.INFO;
            // This "1.0.0" default is separate from the version held in LogConfig, so an entry
            // built without a version does not pick up the configured one.
            if (this.sdkVersion == null) this.sdkVersion = "1.0.0";
            if (this.sdkModule == null) this.sdkModule = "DEFAULT_MODULE";
            // build() writes the defaults into the builder itself, so reusing the same builder
            // keeps those values for the next entry.
            return new LogEntry(this);
        }

        /**
         * 设置日志的上下文信息。
         *
         * @param ctx 日志的上下文信息
         * @return 当前 Builder 对象
         */
        public Builder ctx(String ctx) {
            this.ctx = ctx;
            return this;
        }

        /**
         * 设置日志的发送方式。
         *
         * @param how 日志的发送方式
         * @return 当前 Builder 对象
         */
        public Builder how(String how) {
            this.how = how;
            return this;
        }

        /**
         * 设置日志的级别。
         *
         * @param level 日志的级别
         * @return 当前 Builder 对象
         */
        public Builder level(LogLevel level) {
            this.level = level;
            return this;
        }

        /**
         * 设置生成日志的 SDK 模块。
         *
         * @param sdkModule 生成日志的 SDK 模块名称
         * @return 当前 Builder 对象
         */
        public Builder sdkModule(String sdkModule) {
            this.sdkModule = sdkModule;
            return this;
        }

        /**
         * 设置 SDK 版本号。
         *
         * @param sdkVersion SDK 的版本号
         * @return 当前 Builder 对象
         */
        public Builder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        /**
         * 设置与日志相关的附加数据。
         *
         * @param val 日志相关的附加数据
         * @return 当前 Builder 对象
         */
        public Builder val(Object val) {
            this.val = val;
            return this;
        }

        /**
         * 设置日志的具体操作类型。
         *
         * @param what 日志的具体操作类型
         * @return 当前 Builder 对象
         */
        public Builder what(String what) {
            this.what = what;
            return this;
        }

        /**
         * 设置日志生成的位置。
         *
         * @param where 日志生成的位置
         * @return 当前 Builder 对象
         */
        public Builder where(String where) {
            this.where = where;
            return this;
        }

        /**
         * 设置日志记录的用户或系统。
         *
         * @param who 日志记录的用户或系统
         * @return 当前 Builder 对象
         */
        public Builder who(String who) {
            this.who = who;
            return this;
        }

        /**
         * 设置日志生成的原因。
         *
         * @param why 日志生成的原因
         * @return 当前 Builder 对象
         */
        public Builder why(String why) {
            this.why = why;
            return this;
        }

    }
}
