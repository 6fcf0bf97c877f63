/*
 * Keeps an in-memory map of RCX client identity to allowed certificate thumbprints, loaded from
 * LDAP. The TLS trust check can then read it without a directory call. The map is reloaded at
 * start, on a timer thread whose interval comes from the common configuration, and whenever a
 * Tomcat reconfigure notification targets the RCXClient properties. A reload replaces the whole
 * map in one volatile write, so readers always see either the old map or the new one.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Monitors the client thumbprints in LDAP and caches them locally for quick access during mTLS
 * setup.
 */
public class RcxClientManager implements Runnable,
    IReconfigureNotification {

  private static Logger logger = Logger.getLogger(RcxClientManager.class);
  private static RcxClientManager instance = null;

  /**
   * Static and rewritten by the loop; the default 15 matches the configuration fallback.
   */
  private static long checkIntervalMins = 15;

  private final Object lock = new Object();
  private boolean settingsLogged = false;
  private volatile boolean running = true;
  /**
   * Never modified in place; refreshThumbprints swaps in a new map, which lets getThumbprints read
   * it without a lock.
   */
  private volatile Map thumbprints;

  public static synchronized RcxClientManager getInstance() {
    if (instance == null) {
      instance = new RcxClientManager();
    }
    return instance;
  }

  private RcxClientManager() {}

  public final void start() {
    RcxClientManager.logger.debug("Starting RcxClientManager");
    // Loaded before registering for notifications and before the timer thread starts, so lookups
    // have data as soon as start returns.
    refreshThumbprints();
    TomcatWorkItem.AddClient(instance);
    new Thread(this, "RcxClientManager").start();
  }

  public final void stop() {
    RcxClientManager.logger.debug("Stopping RcxClientManager");
    // Unregisters first, so no reconfigure event triggers a refresh after the loop has been told
    // to stop.
    TomcatWorkItem.RemoveClient(instance);
    this.running = false;
    synchronized (this.lock) {
      this.lock.notify();
    }
  }

  /**
   * Returns null for an identity with no LDAP entry; the verifier treats null and an empty list
   * alike as a rejection.
   */
  public final List getThumbprints(String id) {
    return (List) this.thumbprints.get(id);
  }

  public void onReconfigure(String type, PropertyBag properties) {
    RcxClientManager.logger.debug("Reconfigure Event {}: {}", type, properties);
    String category = properties.get("Category", "");
    // The category is compared case-insensitively, and an absent category defaults to an empty
    // string and is ignored.
    if (!"RCXClient".equalsIgnoreCase(category)) {
      return;
    }
    String nodeTarget = properties.get("Target", "");
    nodeTarget = Util.normaliseDN(nodeTarget);

    // A case-sensitive substring test on the normalised DN, so a refresh happens only when the
    // normalised form contains this lowercase text.
    if (nodeTarget.contains("ou=rcxclient,ou=properties")) {
      this.refreshThumbprints();
    }
  }

  @Override
  public void run() {
    try {
      RcxClientManager.logger.debug("RCX client check started.");

      while (this.running) {
        try {
          final CommonConfiguration commonConfig =
              CommonConfiguration.getCommonConfiguration();
          if (commonConfig.getCloudManaged()) {
            // Retrieve and apply configured RCX client check interval if different
            // than the current value
            boolean settingChanged = false;
            // Floored at 2 minutes; a configured 1 becomes 2, which makes the wait 120000 ms.
            final long checkInterval = Math.max(
                commonConfig.getIntNvp("rcx-client-check-interval-mins", 15),
                2);
            if (checkInterval != RcxClientManager.checkIntervalMins) {
              settingChanged = true;
              RcxClientManager.checkIntervalMins = checkInterval;
            }

            // Print the values on the first pass or when they have changed
            if (settingChanged || !this.settingsLogged) {
              RcxClientManager.logger.info(
                  "RCX client check interval: {} minutes",
                  RcxClientManager.checkIntervalMins);
              this.settingsLogged = true;
            }

            this.refreshThumbprints();
          } else {
            RcxClientManager.logger.debug(
                "Server is not cloud managed, skipping RCX client check.");
          }
        } catch (final Exception e) {
          RcxClientManager.logger.error(
              "Unexpected failure in the RCX client check: {}", e.getMessage());
          RcxClientManager.logger.debug("Exception details:", e);
        }

        synchronized (this.lock) {
          if (this.running) {
            // The running check inside the monitor pairs with stop's notify, so a stop issued just
            // before the wait still ends the loop.
            this.lock.wait(TimeUnit.MINUTES.toMillis(RcxClientManager.checkIntervalMins));
          }
        }
      }
    } catch (final Throwable t) {
      RcxClientManager.logger.error(
          "RCX client check exception: {}", t.getMessage());
      RcxClientManager.logger.debug("Exception details:", t);
    } finally {
      RcxClientManager.logger.debug("RCX client check stopped.");
    }
  }

  /**
   * Synchronized because start, the timer thread and reconfigure callbacks can all call it.
   */
  private synchronized void refreshThumbprints() {
    final Map newThumbprints =
        RcxThumbprintLdapUtil.getAllRcxClientThumbprints();
    // Map.equals compares contents, so an identical reload leaves the cached reference untouched;
    // a null result from LDAP falls to the else branch and replaces the cache.
    if (newThumbprints != null && newThumbprints.equals(this.thumbprints)) {
      RcxClientManager.logger.debug(
          "Thumbprints in LDAP match cached thumbprints");
    } else {
      RcxClientManager.logger.debug("Cached thumbprints: {} do not match thumbprints"
              + " in LDAP: {}",
          this.thumbprints, newThumbprints);
      this.thumbprints = newThumbprints;
    }
  }

}
