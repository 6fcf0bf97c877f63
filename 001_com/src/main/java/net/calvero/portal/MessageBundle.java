package net.calvero.portal;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one resource bundle in one locale. A missing bundle has no messages; a
 * missing message reads as its key (or the default given).
 */
public class MessageBundle {

    /** Package of the message bundles; a bundle "auth" is "net.calvero.portal.messages.auth". */
    public static final String BUNDLE_PACKAGE = "net.calvero.portal.messages.";

    private final String name;
    private final Locale locale;
    private final ResourceBundle bundle;

    /**
     * @param name   the bundle's name, e.g. "auth"
     * @param locale the locale wanted; the nearest available is used
     */
    public MessageBundle(String name, Locale locale) {
        this.name = name;
        this.locale = locale == null ? Locale.getDefault() : locale;
        ResourceBundle b;
        try {
            b = ResourceBundle.getBundle(BUNDLE_PACKAGE + name, this.locale);
        } catch (MissingResourceException e) {
            b = null;
        }
        this.bundle = b;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the message, or the key when there is none
     */
    public String getMessage(String key) {
        return getMessage(key, key);
    }

    /**
     * @return the message, or defaultValue when there is none
     */
    public String getMessage(String key, String defaultValue) {
        if (bundle == null || key == null) {
            return defaultValue;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * @return the message with its {0}, {1}, ... placeholders filled
     */
    public String getMessage(String key, String[] args) {
        String pattern = getMessage(key);
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, (Object[]) args);
    }

    /**
     * Same as {@link #getMessage(String, String)}.
     */
    public String getMessageOrDefault(String key, String defaultValue) {
        return getMessage(key, defaultValue);
    }

    /**
     * @return the message with its placeholder {0} filled with arg
     */
    public String getFormattedMessage(String key, String arg) {
        return getMessage(key, new String[] {arg});
    }

    /**
     * @return the keys of the messages; none for a missing bundle
     */
    public Enumeration<String> getKeys() {
        return bundle == null ? Collections.emptyEnumeration() : bundle.getKeys();
    }
}
