package com.lanrovio.ycbtsdk.log;

/**
 * 日志常量接口
 * <p>
 * 此接口定义了日志模块的常量。
 * 模块类型用于标识不同的日志来源，
 * 这些常量有助于在日志记录时提供上下文信息。
 */
public interface LogConstants {

    // 模块类型定义

    /**
     * 核心模块
     * <p>
     * 表示核心功能模块，通常用以负责应用程序的核心逻辑和基本功能
     */
    String MODULE_CORE = "core";

    /**
     * 设备模块
     * <p>
     * 表示设备相关操作的模块，通常用以负责与设备交互和管理设备状态
     */
    String MODULE_DEVICE = "device";

    /**
     * 发现模块
     * <p>
     * 表示设备发现操作的模块，通常用以负责扫描和识别外部设备
     */
    String MODULE_SCAN = "scan";

    /**
     * 连接模块
     * <p>
     * 表示设备连接操作的模块，通常用以负责建立和管理与外部设备的连接
     */
    String MODULE_CONNECT = "connect";

    /**
     * 重连模块
     * <p>
     * 表示设备重连操作的模块，通常用以负责在设备断开连接后重新建立连接
     */
    String MODULE_RECONNECT = "reconnect";

    /**
     * 命令模块
     * <p>
     * 表示设备命令操作的模块，通常用以负责发送和处理与设备相关的命令
     */
    String MODULE_COMMAND = "command";

    /**
     * Gatt模块
     * <p>
     * 表示 Bluetooth GATT (General Attribute Profile) 相关操作的模块，通常用以负责与 Bluetooth 设备的服务和特征进行交互
     */
    String MODULE_GATT = "GATT";

    /**
     * 采集模块
     * <p>
     * 表示数据采集的模块，通常用以负责从设备或传感器中收集数据
     */
    String MODULE_COLLECT = "collect";

    /**
     * Ota模块
     * <p>
     * 表示空中升级（Over-The-Air）相关操作的模块，通常用以负责固件或软件的远程更新
     */
    String MODULE_OTA = "OTA";

    /**
     * ecg模块
     * <p>
     * 表示心电图（ECG）相关操作的模块，通常用以负责采集、处理和分析心电数据
     */
    String MODULE_ECG = "ECG";

    /**
     * Dial模块
     * <p>
     * 表示表盘相关操作的模块，通常用以负责显示和管理设备的表盘设置
     */
    String MODULE_DIAL = "DIAL";

    /**
     * 其他模块
     * <p>
     * 用于标识不属于以上任何模块的日志
     */
    String MODULE_OTHER = "other";


}
