package net.calvero.workspace.windowsagent.properties;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The settings store behind {@link WSProperties}: named values under a configuration path (such
 * as "C:\ProgramData\...\Configuration" or "HKLM\SOFTWARE\..."), kept in the Java preferences
 * (the registry on Windows). Shared settings are machine-wide (system preferences), the others
 * belong to the user. Writes go to the machine-wide store.
 */
public final class WSPropertiesNative {

    private WSPropertiesNative() {
    }

    static String getProperty(final String configPath, final String entry, final String defaultVal,
            final boolean shared) {
        return node(configPath, shared).get(entry, defaultVal);
    }

    public static String getPropertyEx(final String section, final String entry, final String defaultVal,
            final boolean shared) {
        return node(section, shared).get(entry, defaultVal);
    }

    /**
     * A null value removes the entry.
     */
    static boolean setProperty(final String configPath, final String entry, final String value) {
        final Preferences node = node(configPath, true);
        if (value == null) {
            node.remove(entry);
        } else {
            node.put(entry, value);
        }
        return true;
    }

    /**
     * Sets a value under a full path (such as "HKLM\\SYSTEM\\...") and writes it to the backing
     * store at once. The value type (a registry type such as 1 for text or 4 for a number) is not
     * kept: every value is stored as text. A null value removes the entry.
     *
     * @return false when the value could not be written to the backing store
     */
    public static boolean setPropertyEx(final String section, final String entry, final String value,
            final int type) {
        setProperty(section, entry, value);
        return flushToDisk(section);
    }

    /**
     * @return false when the settings could not be written to the backing store
     */
    static boolean flushToDisk(final String configPath) {
        try {
            node(configPath, true).flush();
            return true;
        } catch (BackingStoreException e) {
            return false;
        }
    }

    /**
     * Maps a Windows style path to a preferences node: "C:\a\b" becomes node "/C:/a/b".
     */
    private static Preferences node(final String path, final boolean shared) {
        final Preferences root = shared ? Preferences.systemRoot() : Preferences.userRoot();
        final StringBuilder nodePath = new StringBuilder();
        for (final String part : (path == null ? "" : path).split("[\\\\/]+")) {
            if (!part.isEmpty()) {
                nodePath.append('/').append(part);
            }
        }
        return nodePath.length() == 0 ? root : root.node(nodePath.toString());
    }
}
