package com.solbevo.vdi.installer.ui.utils;

/**
 * Helpers for request paths of static resources.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * @return the extension of the path's last segment without the dot (e.g. "wasm" for
     *         "/portal/app/x.wasm?v=2"), or an empty string when it has none
     */
    public static String getExtension(final String path) {
        if (path == null) {
            return "";
        }
        String file = path;
        final int query = file.indexOf('?');
        if (query >= 0) {
            file = file.substring(0, query);
        }
        file = file.substring(file.lastIndexOf('/') + 1);
        final int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1);
    }
}
