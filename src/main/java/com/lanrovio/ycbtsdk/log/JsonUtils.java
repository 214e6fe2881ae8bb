/*
 * Turns log values into JSON text through one shared Gson instance set for a millisecond date
 * format, no HTML escaping and null fields written out. toJson passes strings that already look
 * like JSON through unchanged and turns serialization failures into a small JSON error object.
 */
package com.lanrovio.ycbtsdk.log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON工具类
 * <p>
 * 此类提供了JSON序列化和反序列化的工具方法，默认配置了Gson实例。
 */
public class JsonUtils {

    /**
     * Gson实例，用于JSON序列化和反序列化
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    /**
     * 获取Gson实例
     *
     * @return Gson实例
     */
    public static Gson getGson() {
        return GSON;
    }

    /**
     * 检查字符串是否是JSON字符串
     *
     * @param str 要检查的字符串
     * @return 如果字符串是JSON格式则返回true，否则返回false
     */
    private static boolean isJsonString(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        String trimmed = str.trim();
        // Only the first and last characters are checked, so "{not json}" counts as JSON and
        // passes through unparsed.
        return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }

    /**
     * 将对象转换为JSON字符串
     *
     * @param object 要转换为JSON的对象
     * @return JSON字符串，如果对象为null则返回空字符串，如果序列化失败则返回错误信息
     */
    public static String toJson(Object object) {
        // Null gives an empty string, not the JSON literal null.
        if (object == null) {
            return "";
        }
        if (object instanceof String strValue) {
            if (isJsonString(strValue)) {
                return strValue;
            }
        }
        try {
            return GSON.toJson(object);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // A null exception message shows up as the text null inside the quotes.
            return "{\"serializationError\":\"" + errorMessage + "\"}";
        }
    }

}
