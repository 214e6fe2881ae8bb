package com.lanrovio.ycbtsdk.log;

import android.text.TextUtils;

import com.lanrovio.ycbtsdk.log.handler.LogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK日志记录器
 * <p>
 * 此类用于记录SDK运行过程中的各种状态和事件，提供不同级别的日志记录功能。
 */
public class SdkLogger {

    /**
     * Version, module and context are fixed at construction; only defaultWho can change
     * afterwards.
     */
    private final String sdkVersion;
    private final String sdkModule;
    private final String sdkCtx;
    /**
     * Set by LoggerFactory to its global who when the logger is created, and by updateDefaultWho.
     */
    private String defaultWho;
    private final List<LogHandler> handlers;

    /**
     * 构造SDK日志记录器
     *
     * @param version       SDK版本号
     * @param module        日志模块名称
     * @param ctx           日志上下文ID
     * @param initHandlers  初始日志处理器列表
     */
    SdkLogger(String version, String module, String ctx, List<LogHandler> initHandlers) {
        this.sdkVersion = version;
        this.sdkModule = module;
        this.sdkCtx = ctx;
        // Copied so later changes to the factory list do not alter this logger's chain, and
        // addHandler here does not affect other loggers.
        this.handlers = new ArrayList<>(initHandlers);
    }

    /**
     * 创建日志条目构建器
     * <p>
     * 根据提供的操作类型、原因和参数创建一个日志条目构建器实例。
     *
     * @param what 操作类型描述
     * @param how 数据的传递方式
     * @param why 操作说明
     * @param val 操作参数
     * @return 日志条目构建器实例
     */
    private LogEntry.Builder createBuilder(String what, How how, String why, Object val) {
        String where = getCallerMethod();
        // An empty or null reason is recorded as "record", so every entry has a non-empty why.
        String finalWhy = TextUtils.isEmpty(why) ? "record" : why;
        // A null transport defaults to API.
        How finalHow = how == null ? How.API : how;
        return new LogEntry.Builder()
                .sdkVersion(sdkVersion)
                .sdkModule(sdkModule)
                .what(what)
                .where(where)
                .why(finalWhy)
                .how(finalHow.getDesc())
                .who(defaultWho)
                .val(val)
                .ctx(sdkCtx);
    }

    /**
     * 获取调用者方法名
     * <p>
     * 通过检查堆栈跟踪获取调用者方法的简化格式，包括类名和方法名。
     *
     * @return 调用者方法名的简化格式
     */
    private String getCallerMethod() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 4 assumes a fixed call depth: getStackTrace, getCallerMethod, createBuilder, the
        // public logging method and then its caller. A public method that reaches createBuilder
        // through another one would shift this and report the wrong frame.
        if (stack.length > 4) {
            StackTraceElement caller = stack[4];
            String className = caller.getClassName();
            String[] parts = className.split("\\.");
            // A class in the default package has no dot and falls back to "<module>.unknown".
            if (parts.length > 1) {
                return parts[parts.length - 1] + "." + caller.getMethodName();
            }
        }
        return sdkModule + ".unknown";
    }

    /**
     * 获取异常堆栈跟踪信息
     * <p>
     * 将异常对象转换为字符串格式的堆栈跟踪信息。
     *
     * @param throwable 异常对象
     * @return 异常堆栈跟踪信息的字符串表示
     */
    private String getStackTrace(Throwable throwable) {
        // A null throwable yields an empty trace instead of throwing.
        if (throwable == null) return "";

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * 记录日志的核心方法
     * <p>
     * 该方法是日志记录功能的核心，负责将日志信息通过处理器链进行输出。
     * 它接受日志级别和日志构建器作为参数，并构建日志条目对象。
     * 然后，它遍历处理器链，将日志条目传递给每个处理器，以便进行相应的处理。
     *
     * @param level   日志级别，用于标识日志的重要程度
     * @param builder 日志条目构建器，用于构建日志对象
     */
    private void log(LogLevel level, LogEntry.Builder builder) {
        try {
            // The level passed in overrides any level already on the builder.
            LogEntry entry = builder.level(level).build();
            // 直接通过处理器链处理日志
            for (LogHandler handler : handlers) {
                // Each handler is isolated so one failing handler does not stop the others from
                // receiving the entry.
                try {
                    handler.handle(entry);
                } catch (Exception e) {
                    System.err.println("日志处理器异常: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to log entry: " + e.getMessage());
        }
    }

    /**
     * 添加日志处理器到处理器链中。
     * <p>
     * 此方法用于动态添加新的日志处理器到处理器链中，以便处理日志条目。
     * 它允许开发者根据需要自定义日志处理方式。
     *
     * @param handler 要添加的日志处理器
     *                <p>
     *                添加的处理器将在日志记录时被调用，可以对日志条目进行额外的处理或格式化。
     *                注意，如果传入null值，则不会添加任何处理器。
     */
    public void addHandler(LogHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * 记录调试日志
     *
     * @param what 调试信息
     */
    public void debug(String what) {
        // The empty string for val is formatted as the JSON string "" rather than as an empty
        // field.
        log(LogLevel.DEBUG, createBuilder(what, null, "", ""));
    }

    /**
     * 记录错误日志
     *
     * @param what 错误信息
     */
    public void error(String what) {
        log(LogLevel.ERROR, createBuilder(what, null, "", ""));
    }

    /**
     * 记录致命错误日志
     *
     * @param what 致命错误信息
     */
    public void fatal(String what) {
        log(LogLevel.FATAL, createBuilder(what, null, "", ""));
    }

    /**
     * 记录信息日志
     *
     * @param what 信息内容
     */
    public void info(String what) {
        log(LogLevel.INFO, createBuilder(what, null, "", ""));
    }

    /**
     * 记录方法进入日志
     *
     * @param methodName 方法名称
     * @param args       方法参数
     */
    public void methodEnter(String methodName, Object... args) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // Keys are positional, e.g. two args give param0 and param1; a null args array would
            // throw on length.
            params.put("param" + i, args[i]);
        }

        // where, why and how set here override the values createBuilder derived; how becomes
        // "enter" instead of a How value.
        log(LogLevel.DEBUG, createBuilder("方法进入", null, "", "")
                .where(sdkModule + "." + methodName)
                .why("method_call")
                .how("enter")
                .val(params));
    }

    /**
     * 记录方法异常日志
     *
     * @param methodName 方法名称
     * @param throwable  异常对象
     */
    public void methodError(String methodName, Throwable throwable) {
        Map<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("exception", throwable.getClass().getName());
        errorInfo.put("message", throwable.getMessage());
        errorInfo.put("stackTrace", getStackTrace(throwable));

        // Like methodEnter and methodExit, the method name is the where; who stays the default.
        log(LogLevel.ERROR, createBuilder("方法异常", null, "", "")
                .where(sdkModule + "." + methodName)
                .val(errorInfo));
    }

    /**
     * 记录方法退出日志
     *
     * @param methodName 方法名称
     * @param result     方法返回值
     */
    public void methodExit(String methodName, Object result) {
        log(LogLevel.DEBUG, createBuilder("方法退出", null, "", "")
                .where(sdkModule + "." + methodName)
                .why("method_call")
                .how("exit")
                .val(result));
    }

    /**
     * 快速记录错误日志
     *
     * @param what        错误信息
     * @param who         用户标识
     * @param errorCode   错误代码
     * @param errorMessage 错误消息
     */
    public void quickError(String what, String who, String errorCode, String errorMessage) {
        Map<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("errorCode", errorCode);
        errorInfo.put("errorMsg", errorMessage);

        log(LogLevel.ERROR, createBuilder(what, null, "", "")
                .who(who)
                .val(errorInfo));
    }

    /**
     * 快速记录信息日志
     *
     * @param what 信息内容
     * @param who  用户标识
     * @param params 参数
     */
    public void quickInfo(String what, String who, Object params) {
        log(LogLevel.INFO, createBuilder(what, null, "", "").who(who).val(params));
    }

    /**
     * 设置日志级别
     *
     * @param level 日志级别
     */
    public void setLevel(LogLevel level) {
        // Handlers may be shared with other loggers and the factory list, so this changes the
        // level for all of them.
        for (LogHandler handler : handlers) {
            handler.setLevel(level);
        }
    }

    /**
     * 更新默认用户标识
     *
     * @param who 用户标识
     */
    public void updateDefaultWho(String who) {
        this.defaultWho = who;
    }

    /**
     * 记录警告日志
     *
     * @param what 警告内容
     */
    public void warn(String what) {
        log(LogLevel.WARN, createBuilder(what, null, "", ""));
    }

    /**
     * 记录调试日志
     *
     * @param what 调试信息
     * @param params 调试数据
     */
    public void debug(String what, Object params) {
        log(LogLevel.DEBUG, createBuilder(what, null, "", params));
    }

    /**
     * 记录错误日志
     *
     * @param what           错误内容
     * @param errorCodeStr   错误码
     */
    public void error(String what, String errorCodeStr) {
        // The error code string is stored as val, so it is formatted as JSON through JsonUtils.
        log(LogLevel.ERROR, createBuilder(what, null, "", errorCodeStr));
    }

    /**
     * 记录致命错误日志
     *
     * @param what    错误内容
     * @param params  错误数据
     */
    public void fatal(String what, String params) {
        log(LogLevel.FATAL, createBuilder(what, null, "", params));
    }

    /**
     * 记录信息日志
     *
     * @param what    信息内容
     * @param params  信息数据
     */
    public void info(String what, String params) {
        log(LogLevel.INFO, createBuilder(what, null, "", params));
    }

    /**
     * 记录警告日志
     *
     * @param what 警告内容
     * @param params 警告数据
     */
    public void warn(String what, String params) {
        log(LogLevel.WARN, createBuilder(what, null, "", params));
    }

    /**
     * 记录调试日志
     *
     * @param what   调试内容
     * @param how    操作方式
     * @param params 调试数据
     */
    public void debug(String what, How how, Object params) {
        log(LogLevel.DEBUG, createBuilder(what, how, "", params));
    }

    /**
     * 记录错误日志
     *
     * @param what         错误内容
     * @param how          操作方式
     * @param errorCodeStr 错误详情
     */
    public void error(String what, How how, String errorCodeStr) {
        log(LogLevel.ERROR, createBuilder(what, how, "", errorCodeStr));
    }

    /**
     * 记录致命错误日志
     *
     * @param what        错误内容
     * @param how         操作方式
     * @param params      错误数据
     */
    public void fatal(String what, How how, String params) {
        log(LogLevel.FATAL, createBuilder(what, how, "", params));
    }

    /**
     * 记录信息日志
     *
     * @param what        信息内容
     * @param how         操作方式
     * @param params      信息数据
     */
    public void info(String what, How how, String params) {
        log(LogLevel.INFO, createBuilder(what, how, "", params));
    }

    /**
     * 记录警告日志
     *
     * @param what 警告内容
     * @param how  操作方式
     * @param params 警告数据
     */
    public void warn(String what, How how, String params) {
        log(LogLevel.WARN, createBuilder(what, how, "", params));
    }

    /**
     * 记录调试日志
     *
     * @param what   调试内容
     * @param how    操作方式
     * @param why    事件原因
     * @param params 调试数据
     */
    public void debug(String what, How how, String why, Object params) {
        log(LogLevel.DEBUG, createBuilder(what, how, why, params));
    }

    /**
     * 记录错误日志
     *
     * @param what         错误内容
     * @param how          操作方式
     * @param why          事件原因
     * @param errorCodeStr 错误详情
     */
    public void error(String what, How how, String why, String errorCodeStr) {
        log(LogLevel.ERROR, createBuilder(what, how, why, errorCodeStr));
    }

    /**
     * 记录致命错误日志
     *
     * @param what        错误内容
     * @param how         操作方式
     * @param why         事件原因
     * @param params      错误数据
     */
    public void fatal(String what, How how, String why, String params) {
        log(LogLevel.FATAL, createBuilder(what, how, why, params));
    }

    /**
     * 记录信息日志
     *
     * @param what        信息内容
     * @param how         操作方式
     * @param why         事件原因
     * @param params      信息数据
     */
    public void info(String what, How how, String why, String params) {
        log(LogLevel.INFO, createBuilder(what, how, why, params));
    }

    /**
     * 记录警告日志
     *
     * @param what 警告内容
     * @param how  操作方式
     * @param why  事件原因
     * @param params 警告数据
     */
    public void warn(String what, How how, String why, String params) {
        log(LogLevel.WARN, createBuilder(what, how, why, params));
    }

    /**
     * @deprecated 使用builder代替
     */
    @Deprecated(since = "使用builder代替")
    public void error(String what, String who, Throwable throwable) {
        Map<String, Object> errorInfo = new HashMap<>();
        // A null throwable throws here before getStackTrace's null check is reached, and the outer
        // log call never runs.
        errorInfo.put("exception", throwable.getClass().getName());
        errorInfo.put("message", throwable.getMessage());
        errorInfo.put("stackTrace", getStackTrace(throwable));

        log(LogLevel.ERROR, createBuilder(what, null, "", "")
                .who(who)
                .val(errorInfo));
    }

}
