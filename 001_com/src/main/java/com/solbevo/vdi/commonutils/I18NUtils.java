package com.solbevo.vdi.commonutils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized messages in resource bundles and fills in their parameters
 * ({@link MessageFormat} patterns).
 */
public final class I18NUtils {

    private I18NUtils() {
    }

    /**
     * @param bundle base name of the resource bundle
     * @param key    message key
     * @param params values for the {0}, {1}, ... placeholders
     * @return the formatted message; the key itself when the bundle or key is missing
     */
    public static String getString(String bundle, String key, Object... params) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        if (params == null || params.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, params);
    }

    /**
     * Same as {@link #getString(String, String, Object...)} with the constant's name as key.
     */
    public static String getString(String bundle, Enum<?> key, Object... params) {
        return getString(bundle, key.name(), params);
    }
}
