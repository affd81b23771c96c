package com.bytedance.sdk.open.aweme.openprofile;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertiesUtil {

    private static final String TAG = "SystemPropertiesUtil";

    private SystemPropertiesUtil() {
    }

    /**
     * return the int value
     *
     * @param key the build.Prop's key
     * @param defVal the value returned when the property is not a number
     * @return the int value of the key
     */
    public static int getInt(String key, int defVal) {
        int result = defVal;
        try {
            // A blank or unreadable property yields defVal: getProperty returns "" on failure, and
            // "" fails parseInt, so NumberFormatException is swallowed here.
            result = Integer.parseInt(getProperty(key).trim());
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * return the String value
     *
     * @param key the build.Prop's key
     * @return the String value of the key
     */
    public static String getProperty(String key) {
        String prop = "";
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // lookup or invoke failure is logged and leaves prop as "".
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method m = clazz.getDeclaredMethod("get", new Class<?>[]{String.class});
            // The method is static, so the receiver passed to invoke is ignored.
            prop = (String) m.invoke(clazz, new Object[]{key});
            Log.d(TAG, "key is:" + key + " prop is: " + prop);
        } catch (Exception e) {
            Log.e(TAG, "read the content of build.prop exception.",e);
        }
        return prop;
    }
}
