package com.solbevo.horizon.sg.xpe.lib.config;

import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;

import lombok.extern.slf4j.Slf4j;

/**
 * Centralized resolution for the XPE Nutanix session-reuse knob.
 * <p>
 * Contract: {@value #SESSION_REUSE_KEY}
 * <ul>
 *   <li>When set: parse {@code "true"} (case-insensitive) → {@code true}, anything else →
 *       {@code false}.</li>
 *   <li>When unset: HCS default ENABLED (session reuse on), non-HCS default DISABLED.</li>
 * </ul>
 */
@Slf4j
public final class XpeSessionSettings {

  /**
   * Environment variable / system property key controlling Prism session reuse.
   */
  public static final String SESSION_REUSE_KEY = "XPE_NUTANIX_SESSION_REUSE";

  private XpeSessionSettings() {
    // utility
  }

  /**
   * Convenience overload for clients that don't know (or care) whether the target is HCS — defaults
   * session reuse to {@code false} when the env/JVM knob is unset.
   *
   * @see #isSessionReuseEnabled(DeploymentType)
   */
  public static boolean isSessionReuseEnabled() {
    return isSessionReuseEnabled(null);
  }

  /**
   * Resolve session reuse enablement. JVM system property has priority over the process
   * environment, matching the precedence used by the timeout knob.
   *
   * <p><b>When the knob is unset:</b> defaults to ENABLED for HCS (session cookie reuse) and
   * DISABLED for every other deployment type (Basic auth on every request). Operators can always
   * override explicitly with {@code true}/{@code false}.
   */
  public static boolean isSessionReuseEnabled(DeploymentType deploymentType) {
    String value = System.getProperty(SESSION_REUSE_KEY);
    if (value != null) {
      log.info("{} system property {}", SESSION_REUSE_KEY, value);
    } else {
      value = System.getenv(SESSION_REUSE_KEY);
      if (value != null) {
        log.info("{} environment variable {}", SESSION_REUSE_KEY, value);
      }
    }
    if (value == null) {
      boolean hcsDefault = DeploymentType.HCS.equals(deploymentType);
      if (hcsDefault) {
        log.info("{} not set, HCS default ENABLED (session cookie reuse)", SESSION_REUSE_KEY);
      } else {
        log.info("{} not set, falling back to default false (Basic auth on every request)",
            SESSION_REUSE_KEY);
      }
      return hcsDefault;
    }
    boolean enabled = Boolean.parseBoolean(value.trim());
    log.info("Prism session reuse {}", enabled ? "ENABLED" : "disabled");
    return enabled;
  }
}
