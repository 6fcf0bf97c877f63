/*
 * Builds product data folder paths. The base folder comes from WinAuthUtils and is cached in a
 * static field, with a fixed ProgramData path used when that lookup yields null. Any child names
 * are appended with the platform separator.
 */
package com.solbevo.vdi.common.winauth.util;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.logger.Logger;

import java.io.File;

public class ProductPaths
{
  private final static Logger                log             = Logger.getLogger(ProductPaths.class);

  private static String                      appdataFolder   = null;
  private static final String                defaultFolder   = String.join(File.separator, "C:",
                                                                "ProgramData", "Solbevo", "Horizon");

  public static String productDataFolder(final String... children)
  {
    return buildPath(children);
  }

  private static String buildPath(final String... children)
  {
    // A null result is not cached, so the lookup is retried on every call until it returns a
    // value.
    if (appdataFolder == null)
    {
      appdataFolder = WinAuthUtils.getAppdataLocation();
    }
    String basePath = appdataFolder != null ? appdataFolder : defaultFolder;
    if ((children != null) && (children.length > 0))
    {
      final String tail = String.join(File.separator, children);
      // If the children join to an empty string, as with a single empty element, the base path is
      // returned unchanged.
      if (!tail.isEmpty())
      {
        basePath = String.join(File.separator, basePath, tail);
      }
    }
    log.trace("Built ProductPath:  {}", basePath);

    return basePath;
  }
}
