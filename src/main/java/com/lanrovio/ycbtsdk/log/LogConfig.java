package com.lanrovio.ycbtsdk.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 日志配置管理类
 * <p>
 * 此类用于管理日志配置，包括默认模块名称映射、全局日志级别和SDK版本等配置。
 * <p>
 * 主要用途：
 *   <ul>
 *     <li>定义类与模块名称的映射关系</li>
 *     <li>设置默认SDK模块名称</li>
 *     <li>管理全局日志级别</li>
 *     <li>存储SDK版本信息</li>
 *   </ul>
 *
 */
public class LogConfig {

    /**
     * 默认SDK模块名称
     * <p>
     * 当无法根据类名确定模块名称时使用的默认值
     */
    private static String defaultSdkModule = "SDK";

    /**
     * SDK版本
     * <p>
     * 用于标识当前SDK的版本，在日志输出时使用
     */
    private static String sdkVersion = "1.0.7";

    /**
     * 全局日志级别
     * <p>
     * 控制整个SDK的日志输出级别
     */
    private static LogLevel globalLevel = LogLevel.INFO;

    /**
     * 模块映射表
     * <p>
     * 缓存类名与模块名称的映射关系，提高查找效率
     */
    private static final Map<String, String> MODULE_MAPPINGS = new ConcurrentHashMap<>();

    /**
     * 类名模块缓存
     * <p>
     * 缓存类对象与模块名称的映射，优化性能
     */
    private static final Map<Class<?>, String> CLASS_MODULE_CACHE = new ConcurrentHashMap<>();

    /**
     * 静态初始化块
     * <p>
     * 在类加载时初始化默认的模块映射表
     */
    static {
        initDefaultModuleMappings();
    }

    /**
     * 从包名中提取模块名称
     * <p>
     * 根据包名提取合适的模块名称。例如，给定包名 {@code com.example.module.class}，
     * 此方法将返回 {@code module}。如果包名为空，则返回默认模块名称。
     *
     * @param packageName 包名，例如 {@code com.example.module.class}
     * @return 提取的模块名称，如果包名为空则返回默认模块名称
     */
    private static String extractModuleFromPackage(String packageName) {
        // A class in the default package has an empty package name and falls back to the default
        // module here.
        if (packageName == null || packageName.isEmpty()) {
            return defaultSdkModule;
        }
        String[] parts = packageName.split("\\.");
        // For "com.example.module.sub" this yields "module", the second-to-last segment; a
        // one-segment name such as "app" is returned as is.
        return parts.length >= 2 ? parts[parts.length - 2] : parts[parts.length - 1];
    }

    /**
     * 获取默认SDK模块名称
     * <p>
     * 当无法根据类名确定模块名称时使用的默认值
     *
     * @return 默认SDK模块名称
     */
    public static String getDefaultSdkModule() {
        return defaultSdkModule;
    }

    /**
     * 获取全局日志级别
     * <p>
     * 获取当前全局日志级别，用于控制日志输出
     *
     * @return 当前全局日志级别
     */
    public static LogLevel getGlobalLevel() {
        return globalLevel;
    }

    /**
     * 根据类对象获取对应的模块名称
     * <p>
     * 此方法会优先使用缓存中的映射，如果缓存中不存在，则根据类名和包名自动生成模块名称
     *
     * @param clazz 目标类对象
     * @return 对应的模块名称
     */
    public static String getModuleByClass(Class<?> clazz) {
        // 首先检查缓存
        String cached = CLASS_MODULE_CACHE.get(clazz);
        // Only packages derived names and explicit registrations are cached; a MODULE_MAPPINGS hit
        // is returned without caching, so later mapping changes still take effect for such
        // classes.
        if (cached != null) {
            return cached;
        }
        // Lookup is by simple name, so two classes with the same simple name in different packages
        // share one mapping.
        String className = clazz.getSimpleName();
        // 检查简单的类名映射
        String module = MODULE_MAPPINGS.get(className);
        if (module == null) {
            // 根据包名自动生成模块名称并缓存
            module = extractModuleFromPackage(clazz.getPackage().getName());
            CLASS_MODULE_CACHE.put(clazz, module);
        }
        return module;
    }

    /**
     * 根据类名获取对应的模块名称
     * <p>
     * 此方法会检查映射表中是否存在指定的类名，如果存在，则返回对应的模块名称，否则返回类名本身
     *
     * @param className 类名
     * @return 对应的模块名称
     */
    public static String getModuleByClassName(String className) {
        String module = MODULE_MAPPINGS.get(className);
        // Unlike getModuleByClass, an unknown name falls back to the class name itself, not to a
        // package segment or the default module.
        return module != null ? module : className;
    }

    /**
     * 获取SDK版本
     * <p>
     * 获取当前SDK的版本号，用于日志输出
     *
     * @return 当前SDK版本号
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 初始化默认模块映射
     * <p>
     * 注册常用类名对应的默认模块名称
     */
    private static void initDefaultModuleMappings() {
        // 注册默认模块映射
        MODULE_MAPPINGS.put("DeviceService", "设备连接模块");
        MODULE_MAPPINGS.put("DataCollector", "数据采集模块");
        MODULE_MAPPINGS.put("ConfigManager", "配置管理模块");
        MODULE_MAPPINGS.put("NetworkService", "网络服务模块");
        MODULE_MAPPINGS.put("SecurityService", "安全服务模块");
        MODULE_MAPPINGS.put("StorageService", "存储服务模块");
    }

    /**
     * 注册类与模块的映射关系
     * <p>
     * 手动注册类与模块的映射关系，以便在日志输出时正确显示模块名称
     *
     * @param clazz 目标类对象
     * @param module 对应的模块名称
     */
    public static void registerClassModule(Class<?> clazz, String module) {
        String className = clazz.getSimpleName();
        // Both maps are written, so a cached package-derived value for this class is replaced and
        // name-only lookups also see the new module.
        MODULE_MAPPINGS.put(className, module);
        // 覆盖缓存中的旧值
        CLASS_MODULE_CACHE.put(clazz, module);
    }

    /**
     * 注册类名与模块的映射关系
     * <p>
     * 手动注册类名与模块的映射关系，以便在日志输出时正确显示模块名称
     *
     * @param className 类名
     * @param module 对应的模块名称
     */
    public static void registerClassNameModule(String className, String module) {
        // Only the name map is updated; a class already in CLASS_MODULE_CACHE keeps returning its
        // cached module from getModuleByClass.
        MODULE_MAPPINGS.put(className, module);
    }

    /**
     * 设置默认SDK模块名称
     * <p>
     * 设置默认SDK模块名称，当无法根据类名确定模块名称时使用的值
     *
     * @param module 默认SDK模块名称
     */
    public static void setDefaultSdkModule(String module) {
        // Only affects later lookups; modules already derived and cached are not recomputed.
        defaultSdkModule = module;
    }

    /**
     * 设置全局日志级别
     * <p>
     * 设置全局日志级别，控制SDK输出日志的严格程度
     *
     * @param level 全局日志级别
     */
    public static void setGlobalLevel(LogLevel level) {
        globalLevel = level;
    }

    /**
     * 设置SDK版本号
     * <p>
     * 设置SDK版本号，用于日志输出和版本管理
     *
     * @param version SDK版本号
     */
    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

}
