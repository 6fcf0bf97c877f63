package com.solbevo.vdi.logger.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class LoggerSystemPropsHelper.
 */
public class LoggerSystemPropsHelper {

    /** The Constant localCache. */
    public static final Map<String, String> localCache = new ConcurrentHashMap<>();
    
    /**
     * Instantiates a new logger system props helper.
     */
    private LoggerSystemPropsHelper() {
        // private constructor to avoid instantiation
    }

    /**
     * Sets the sys variable.
     * Sets the value to System.property variable
     * @param key the key
     * @param value the value
     * @param overwriteValue the overwrite value
     */
    public static void setSysVariable(String key, String value, boolean overwriteValue) {
        // A write happens when the key is absent, or when it is present and overwriteValue is
        // true.
        boolean setValue = false;

        if (isSysVarAvailable(key)) {
            if (overwriteValue) {
                setValue = true;
            }

        } else {
            setValue = true;
        }

        if (setValue) {
            // A null key or value makes System.setProperty throw NullPointerException, so the
            // cache is never updated.
            System.setProperty(key, value);
            // Lookups check the cache before System properties, so this value takes precedence
            // over later outside changes to the property.
            localCache.put(key, value);
        }
    }

    /**
     * Checks if is sys var available.
     *
     * @param key the key
     * @return true, if is sys var available
     */
    private static boolean isSysVarAvailable(String key) {
        if (key == null) {
            return false;
        }
        String value = null;

        // A SecurityException while reading is swallowed, and the key is then treated as absent.
        value = localCache.get(key);
        try {
            if (value == null) {
                value = System.getProperty(key);
            }
            //If there is a security manager available DO NOT proceed
        } catch (SecurityException ex) {

        }

        return value != null;
    }

    /**
     * Gets the sys variable.
     *
     * @param key the key
     * @return the sys variable
     */
    public static String getSysVariable(String key) {
        if (key == null) {
            return key;
        }

        String value = localCache.get(key);
        try {
            if (value == null) {
                value = System.getProperty(key);
            }
            // If there is a security manager available DO NOT proceed
        } catch (SecurityException ex) {

        }

        return value;
    }

    /**
     * Checks if is yes or true.
     * Checks if a value matches either true, yes or Y.
     * Ignore case is set to true
     * @param value the value
     * @return true, if is yes or true
     */
    public static boolean isYesOrTrue(String value) {
        // Only "true", "yes" and "y" match, ignoring case; null or "1" give false.
        return value != null && (value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("y"));
    }

    /**
     * After clearing, lookups fall back to System properties alone.
     */
    public static void clearLocalCache() {
        localCache.clear();
    }
}
