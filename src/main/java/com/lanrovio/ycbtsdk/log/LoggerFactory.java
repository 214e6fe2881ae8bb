package com.lanrovio.ycbtsdk.log;

import com.lanrovio.ycbtsdk.log.handler.LogHandler;
import com.lanrovio.ycbtsdk.log.handler.SdkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 日志工厂类
 * 管理SDK日志实例的创建和全局配置
 * <p>
 * 此类负责管理所有日志实例的创建、配置和缓存。
 * 它提供了一套完整的API来获取、配置和管理SDK的日志实例。
 */
public class LoggerFactory {

    // 日志实例缓存，用于存储和复用已创建的日志实例
    private static final Map<String, SdkLogger> LOGGER_CACHE = new ConcurrentHashMap<>();

    // 全局配置
    private static String globalWho = "";
    /**
     * Loggers copy globalCtx when created, so changing it later affects only loggers created
     * afterwards.
     */
    private static String globalCtx = "";
    /**
     * Copied into each new SdkLogger; existing cached loggers keep the version they were created
     * with.
     */
    private static String globalSdkVersion = "1.0.0";

    // 全局默认日志级别
    private static LogLevel globalLogLevel = LogLevel.INFO;

    // 全局处理器链，默认包含一个SDK处理器
    private static final List<LogHandler> globalHandlers = new CopyOnWriteArrayList<>();

    // 模块映射（类名 -> 模块名称）
    private static final Map<String, String> MODULE_MAPPINGS = new ConcurrentHashMap<>();

    static {
        // 添加默认处理器
        addGlobalHandler(new SdkHandler());
        // 初始化默认映射
        initDefaultModuleMappings();
    }

    /**
     * 添加全局处理器
     * <p>
     * 向全局处理器链添加一个新的日志处理器
     *
     * @param handler 日志处理器
     */
    public static void addGlobalHandler(LogHandler handler) {
        if (handler != null) {
            handler.setLevel(globalLogLevel);
            // The handler list is copy-on-write, so adding or removing while another thread
            // creates a logger or iterates is safe.
            globalHandlers.add(handler);
        }
    }

    /**
     * 清除日志实例缓存
     * <p>
     * 清除缓存中的所有日志实例
     */
    public static void clearCache() {
        LOGGER_CACHE.clear();
    }

    /**
     * 获取所有日志实例
     * <p>
     * 返回缓存中的所有日志实例，用于管理多个日志实例
     *
     * @return 所有日志实例的集合
     */
    public static Map<String, SdkLogger> getAllLoggers() {
        // Returns a snapshot copy; changes to the returned map do not touch the cache.
        return new HashMap<>(LOGGER_CACHE);
    }

    /**
     * 根据类获取日志实例
     * <p>
     * 根据类名获取对应的日志实例，自动识别模块名称
     *
     * @param clazz 类
     * @return 日志实例
     */
    public static SdkLogger getLogger(Class<?> clazz) {
        // The full class name is the key, so same-named classes in different packages get separate
        // loggers even when they map to the same module.
        String cacheKey = clazz.getName(); // 使用完整类名作为缓存键

        return LOGGER_CACHE.computeIfAbsent(cacheKey, k -> {
            // 从类名获取模块映射
            String module = getModuleByClass(clazz);
            // The logger copies the handler list at creation; global handlers added or removed
            // later do not reach cached loggers.
            SdkLogger logger = new SdkLogger(globalSdkVersion, module, globalCtx, globalHandlers);
            logger.updateDefaultWho(globalWho);
            return logger;
        });
    }

    /**
     * 根据类获取模块名称
     * <p>
     * 根据类名获取模块名称，用于区分不同模块的日志
     * @param clazz 类
     * @return 模块名称
     */
    public static String getModuleByClass(Class<?> clazz) {
        String className = clazz.getSimpleName(); // 获取简单类名

        // 检查映射表
        String module = MODULE_MAPPINGS.get(className);
        if (module != null) {
            return module;
        }

        // 没有映射时使用默认格式
        return className;
    }

    /**
     * 初始化默认模块映射
     * <p>
     * 注册常用类名对应的默认模块名称
     */
    private static void initDefaultModuleMappings() {
        // 注册SDK中核心模块映射
        MODULE_MAPPINGS.put("DeviceService", "设备连接模块");
        MODULE_MAPPINGS.put("DataCollector", "数据采集模块");
        MODULE_MAPPINGS.put("ConfigManager", "配置管理模块");
        MODULE_MAPPINGS.put("NetworkService", "网络服务模块");
    }

    /**
     * 注册模块映射
     * <p>
     * 注册类名与模块名称的映射
     *
     * @param className  类名
     * @param moduleName 模块名称
     */
    public static void registerModule(String className, String moduleName) {
        MODULE_MAPPINGS.put(className, moduleName);
    }

    /**
     * 移除全局处理器
     * <p>
     * 从全局处理器链中移除指定的日志处理器
     *
     * @param handler 日志处理器
     */
    public static void removeGlobalHandler(LogHandler handler) {
        // Existing loggers hold their own copy of the list and keep calling the removed handler.
        globalHandlers.remove(handler);
    }

    /**
     * 设置全局上下文ID
     * <p>
     * 设置所有日志实例的上下文ID
     *
     * @param ctx 全局上下文ID
     */
    public static void setGlobalCtx(String ctx) {
        globalCtx = ctx;
    }

    /**
     * 设置全局日志级别
     * <p>
     * 设置全局日志级别，并应用到所有全局处理器
     *
     * @param level 全局日志级别
     */
    public static void setGlobalLogLevel(LogLevel level) {
        globalLogLevel = level;

        // 应用到所有处理器
        for (LogHandler handler : globalHandlers) {
            // Levels are pushed into the handler objects, which are shared by reference with
            // existing loggers, so this reaches them too.
            handler.setLevel(level);
        }
    }

    /**
     * 设置全局SDK版本号
     * <p>
     * 设置之后新建的日志实例所使用的SDK版本
     *
     * @param version 全局SDK版本号
     */
    public static void setGlobalSdkVersion(String version) {
        globalSdkVersion = version;
    }

    /**
     * 关闭并清理资源
     * <p>
     * 清空全局处理器链并清除缓存
     */
    public static void shutdown() {
        // Handlers are not closed or flushed here. Cached loggers are dropped, but any logger a
        // caller still holds keeps its own handler copy and still logs.
        globalHandlers.clear();

        // 清除缓存
        clearCache();
    }

    /**
     * 更新全局用户ID
     * <p>
     * 设置全局用户ID，并应用到所有日志实例
     *
     * @param who 全局用户ID
     */
    public static void updateGlobalWho(String who) {
        globalWho = who;
        for (Map.Entry<String, SdkLogger> loggerEntry : LOGGER_CACHE.entrySet()) {
            // Loggers created afterwards get globalWho when getLogger creates them.
            loggerEntry.getValue().updateDefaultWho(globalWho);
        }
    }

    /**
     * 根据模块名称获取日志实例
     * <p>
     * 直接使用指定的模块名称创建或获取日志实例
     *
     * @param moduleName 模块名称
     * @return 日志实例
     */
    public static SdkLogger getLogger(String moduleName) {
        // 对于直接指定模块名称的情况，缓存键使用特殊前缀
        String cacheKey = "module:" + moduleName;

        // The "module:" prefix keeps these keys apart from class-based keys, which are full class
        // names.
        return LOGGER_CACHE.computeIfAbsent(cacheKey, k -> {
            SdkLogger logger = new SdkLogger(
                    globalSdkVersion,
                    moduleName,
                    globalCtx,
                    globalHandlers
            );
            logger.updateDefaultWho(globalWho);
            return logger;
        });
    }
}
