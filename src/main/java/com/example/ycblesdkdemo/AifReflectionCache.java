/*
 * Invokes a method by name on an object, searching its runtime class and then each superclass for
 * a declared method of any visibility, made accessible, and memoizing the hit in a static map
 * keyed by class, name and parameter types.
 */
package com.example.ycblesdkdemo;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/** Small thread-safe cache of reflectively looked-up methods. */
public final class AifReflectionCache {
    private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<String, Method>();

    private AifReflectionCache() {
    }

    /**
     * Returns null when the target or name is null, when no method matches, when the method
     * returns null, or when it throws, so callers can't tell these cases apart. Misses are not
     * cached, so each call for an absent method walks the hierarchy again.
     */
    public static Object invoke(Object target, String name, Class<?>[] params, Object[] args) {
        if (target == null || name == null) return null;
        Class<?>[] safeParams = params == null ? new Class<?>[0] : params;
        Object[] safeArgs = args == null ? new Object[0] : args;
        try {
            Class<?> type = target.getClass();
            String key = key(type, name, safeParams);
            Method method = METHODS.get(key);
            if (method == null) {
                Class<?> cursor = type;
                while (cursor != null) {
                    try {
                        method = cursor.getDeclaredMethod(name, safeParams);
                        method.setAccessible(true);
                        // putIfAbsent keeps whichever Method a racing thread stored first, and
                        // that one is used.
                        Method previous = METHODS.putIfAbsent(key, method);
                        if (previous != null) method = previous;
                        break;
                    } catch (NoSuchMethodException ignored) {
                        cursor = cursor.getSuperclass();
                    }
                }
            }
            return method == null ? null : method.invoke(target, safeArgs);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String key(Class<?> type, String name, Class<?>[] params) {
        StringBuilder sb = new StringBuilder(type.getName()).append('#').append(name).append('(');
        for (Class<?> param : params) {
            sb.append(param == null ? "null" : param.getName()).append(';');
        }
        return sb.append(')').toString();
    }
}
