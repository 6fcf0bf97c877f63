package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;

import java.util.concurrent.atomic.AtomicReference;

public final class DataSourceProvider {
  // Last non-null config passed to remember(); NativeDb falls back to it.
  private static final AtomicReference<DatabaseConfig> LAST_CONFIG = new AtomicReference<>();

  private DataSourceProvider() {
  }

  /**
   * Null is ignored, so a stored config is never cleared. The last caller wins across threads.
   */
  public static void remember(DatabaseConfig cfg) {
    if (cfg != null) {
      LAST_CONFIG.set(cfg);
    }
  }

  public static DatabaseConfig peekLastConfig() {
    return LAST_CONFIG.get();
  }
}
