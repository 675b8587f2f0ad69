/*
 * Reads and writes Android system properties by reflecting into the hidden
 * android.os.SystemProperties class, resolving the class and method afresh on every call. Each
 * typed getter falls back to its default on any exception, and the one-argument get falls back to
 * null; set ignores failures, so callers cannot tell a rejected write from a successful one.
 */
package com.prineza.uxrplugin.utils;

import java.lang.reflect.Method;

public class PropertiesUtils {
    public static String get(String key) {
        String value = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            // The Class object is passed as receiver only to satisfy invoke; the methods are
            // static, so it is ignored.
            value = (String) get.invoke(SystemProperties, key);
        } catch (Exception e) {
        }
        return value;
    }

    public static String get(String key, String defValue) {
        String value = defValue;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            value = (String) get.invoke(SystemProperties, key, defValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static int getInt(String key,int defValue){
        int value = defValue;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            // invoke returns a boxed Integer that the cast unboxes; getLonf and getBoolean do the
            // same for their types.
            value = (int) get.invoke(SystemProperties, key, defValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static long getLonf(String key,long defValue){
        long value = defValue;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getLong", String.class, long.class);
            value = (long) get.invoke(SystemProperties, key, defValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static boolean getBoolean(String key,boolean defValue){
        boolean value = defValue;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getBoolean", String.class, boolean.class);
            value = (boolean) get.invoke(SystemProperties, key, defValue);
        } catch (Exception e) {
        }
        return value;
    }
    public static void set(String key, String value) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method set = SystemProperties.getMethod("set", String.class, String.class);
            set.invoke(SystemProperties, key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Writing ctl.start asks init to start the service named rklog; ctl.stop below stops it, and
     * either fails silently without the needed privilege.
     */
    public static void startRkLog() {
        set("ctl.start", "rklog");
    }

    public static void stopRkLog() {
        set("ctl.stop", "rklog");
    }
}
