package com.solbevo.vdi.common.winauth.util;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.logger.Logger;

import java.io.File;

/**
 * Provides build paths for Windows programdata folder.
 */
public class ProductPaths {
    private static final Logger logger = Logger.getLogger(ProductPaths.class);
    private static String appdataLocation;
    private static final String defaultDataFolder = String.join(File.separator, "C:", "ProgramData", "Solbevo", "Horizon");

    /**
     * @param relUnixPath possibly nested subfolders
     * @return The Windows ProgramData base location for AppData (e.g.
     * C:/ProgramData/Solbevo/Horizon) or the default folder, with relUnixPath appended as a sub-folder path.
     */
    public static String productDataFolder(String... relUnixPath) {
        return buildProductPath(relUnixPath);
    }

    /*
     *
     * @param relUnixPath possibly nested subfolders
     * @return The Windows ProgramData base location for AppData (e.g.
     * C:/ProgramData/Solbevo/Horizon) or the default folder, with relUnixPath appended as a sub-folder path.
     */
    private static String buildProductPath(String... relUnixPath) {
        // A found location is kept for all later calls; a null result is not stored, so the lookup
        // runs again next time.
        if (appdataLocation == null) {
            appdataLocation = WinAuthUtils.getAppdataLocation();
        }
        // Falls back to the fixed default folder when no location is found.
        String prefix = appdataLocation != null ? appdataLocation : defaultDataFolder;
        if (relUnixPath != null && relUnixPath.length > 0) {
            // For example, ("logs", "vdm") gives prefix\logs\vdm on Windows. Null, no arguments or
            // one empty string leave the prefix unchanged.
            String join = String.join(File.separator, relUnixPath);
            if (!join.isEmpty())
                prefix = String.join(File.separator, prefix, join);
        }
        logger.trace("Built ProductPath:  {}", new Object[]{prefix});
        return prefix;
    }
}
