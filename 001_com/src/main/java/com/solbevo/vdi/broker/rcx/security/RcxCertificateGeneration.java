/*
 * Keeps this server's RCX SSL certificate current and publishes its thumbprints to LDAP. One
 * instance, obtained through getInstance, runs a background loop. On each pass it reads the key
 * size, validity period and check interval from the common configuration and pushes any change
 * into the RcxCertificateManager singleton. It then lets that manager freshen the certificates and
 * rewrites the LDAP thumbprint list when it no longer matches. prepare runs one check on the
 * caller's thread, start launches the loop, and stop ends it by clearing the running flag and
 * waking the thread from its timed wait on the shared lock.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

/**
 * Manages the generation of SSL certificates.
 *
 * <p>This singleton manages the generation and persistence of the RCX SSL certificate.
 */
public class RcxCertificateGeneration implements Runnable {

  private static final Logger logger = Logger.getLogger(RcxCertificateGeneration.class);
  /**
   * One day, 86400 seconds, used when rcx-ssl-check-interval-secs is not configured.
   */
  private static final long defaultCheckIntervalSecs = TimeUnit.DAYS.toSeconds(1);
  /**
   * Lower bound for the check interval: 300 seconds, so a configured value of 60 still waits 300
   * seconds between passes.
   */
  private static final long minCheckIntervalSecs = TimeUnit.MINUTES.toSeconds(5);
  /**
   * Static and updated by the loop on every pass; the wait at the end of each pass reads it, so a
   * new value takes effect after the wait that is already running.
   */
  private static long checkIntervalSecs = RcxCertificateGeneration.defaultCheckIntervalSecs;
  private static RcxCertificateGeneration instance;
  /**
   * Monitor used only for the timed wait between passes and for the wake-up from stop.
   */
  private final Object lock = new Object();

  private String computerName;
  private boolean settingsLogged = false;
  /**
   * Volatile so that stop, called from another thread, is seen by the loop without holding the
   * lock.
   */
  private volatile boolean running = true;

  public static synchronized RcxCertificateGeneration getInstance() {
    if (RcxCertificateGeneration.instance == null) {
      RcxCertificateGeneration.instance = new RcxCertificateGeneration();
    }
    return RcxCertificateGeneration.instance;
  }

  private RcxCertificateGeneration() {}

  public final void prepare() {
    RcxCertificateGeneration.logger.debug(
        "Preparing to start certificate (re)generation thread");
    // Runs synchronously on the caller's thread, so a certificate can exist before the loop is
    // started; checkCertificates is synchronized, so this call and the loop's call never overlap.
    checkCertificates();
  }

  public final void start() {
    RcxCertificateGeneration.logger.debug("Starting certificate (re)generation");
    new Thread(this, "RcxCertificateGeneration").start();
  }

  public final void stop() {
    RcxCertificateGeneration.logger.debug("Stopping certificate (re)generation");
    // The flag is cleared before the notify, and the loop checks it inside the same monitor before
    // waiting, so a stop that arrives just before the wait is not lost.
    this.running = false;
    synchronized (this.lock) {
      this.lock.notify();
    }
  }

  @Override
  public void run() {
    try {
      RcxCertificateGeneration.logger.debug("RCX certificate management started.");

      while (this.running) {
        try {
          final CommonConfiguration commonConfig =
              CommonConfiguration.getCommonConfiguration();
          if (commonConfig.getCloudManaged()) {
            // Retrieve and apply configured RCX SSL keysize if different than the current value
            boolean settingChanged = false;
            final RcxCertificateManager certMgr = RcxCertificateManager.getInstance();
            // Values below 1024 are raised to it; for example, a configured 512 gives 1024, and a
            // missing entry gives the manager's default length.
            final int keysize = Math.max(
                commonConfig.getIntNvp("rcx-ssl-keysize",
                    RcxCertificateManager.defaultKeyLengthBits), 1024);
            if (certMgr.getKeySize() != keysize) {
              settingChanged = true;
              certMgr.setKeySize(keysize);
            }

            // Retrieve and apply configured RCX SSL cert validity period if different
            // than the current value
            final int validityDays = Math.max(
                commonConfig.getIntNvp("rcx-ssl-cert-validity-days", 14)
                , 1);
            // The configured value is floored at 1 day and defaults to 14 when absent.
            if (certMgr.getCertValidityPeriod() != validityDays) {
              settingChanged = true;
              certMgr.setCertValidityPeriod(validityDays, TimeUnit.DAYS);
            }

            // Retrieve and apply configured RCX SSL check interval if different
            // than the current value
            final long checkInterval = Math.max(
                commonConfig.getLongNvp("rcx-ssl-check-interval-secs",
                    RcxCertificateGeneration.defaultCheckIntervalSecs),
                RcxCertificateGeneration.minCheckIntervalSecs);
            // Only the static field changes here; nothing else is recomputed.
            if (checkInterval != RcxCertificateGeneration.checkIntervalSecs) {
              settingChanged = true;
              RcxCertificateGeneration.checkIntervalSecs = checkInterval;
            }

            // Print the values on the first pass or when they have changed
            if (settingChanged || !this.settingsLogged) {
              RcxCertificateGeneration.logger.info(
                  "RCX SSL keysize: {}", certMgr.getKeySize());
              RcxCertificateGeneration.logger.info(
                  "RCX SSL validity period: {} days", certMgr.getCertValidityPeriod());
              RcxCertificateGeneration.logger.info(
                  "RCX SSL check interval: {} seconds",
                  RcxCertificateGeneration.checkIntervalSecs);
              this.settingsLogged = true;
            }

            // Runs only when the server is cloud managed; otherwise the pass just logs and goes on
            // to the wait.
            this.checkCertificates();
          } else {
            RcxCertificateGeneration.logger.debug(
                "Server is not cloud managed, skipping certificate check.");
          }
        } catch (final Exception e) {
          RcxCertificateGeneration.logger.error(
              "Unexpected failure in the RCX certificate management: {}", e.getMessage());
          RcxCertificateGeneration.logger.debug("Exception details:", e);
        }

        // An InterruptedException from the wait is outside the inner try, so it reaches the outer
        // catch and ends the thread.
        synchronized (this.lock) {
          if (this.running) {
            // A wake-up from stop or a spurious wake-up simply starts the next pass early; the
            // loop condition then decides whether to exit.
            this.lock.wait(
                TimeUnit.SECONDS.toMillis(RcxCertificateGeneration.checkIntervalSecs));
          }
        }
      }
    } catch (final Throwable t) {
      RcxCertificateGeneration.logger.error(
          "RCX certificate management exception: {}", t.getMessage());
      RcxCertificateGeneration.logger.debug("Exception details:", t);
    } finally {
      RcxCertificateGeneration.logger.debug("RCX certificate management stopped.");
    }
  }

  /**
   * Caches only a non-null result, so while the server RDN is unavailable every call asks Util
   * again.
   */
  private String getComputerName() {
    String cn;
    if (this.computerName != null) {
      cn = this.computerName;
    } else {
      final String rdn = Util.determineServerRdn();
      if (rdn != null) {
        this.computerName = Util.nameFromDn(rdn);
        cn = this.computerName;
      } else {
        cn = null;
      }
    }
    return cn;
  }

  /**
   * Catches every Exception, so neither prepare nor the loop sees a failure here beyond the log
   * entries.
   */
  private synchronized void checkCertificates() {
    try {
      RcxCertificateGeneration.logger.debug("RCX certificate check starting...");

      final String serverName = this.getComputerName();
      if (serverName == null) {
        RcxCertificateGeneration.logger.debug(
            "Server RDN not yet available, skipping RCX certificate check.");
        return;
      }
      final String thisServerCN = serverName;
      final String thisServerFqdn = serverName;
      // For example, a server named BRK1 gives the principal name rcx/BRK1.
      final String servicePrincipalName = "rcx" + '/' + serverName;

      final RcxCertificateManager certMgr = RcxCertificateManager.getInstance();
      // The returned list is compared with the LDAP copy as an unordered collection with equal
      // sizes, so [a,b] matches [b,a], but [a,a] against [a,b] fails the containment check.
      final List currentCertThumbprints = certMgr
          .freshenCertificates(servicePrincipalName);

      /*
       * Update the RCX thumbprints in LDAP if needed.
       */
      final List ldapThumbprints = RcxThumbprintLdapUtil
          .getRcxServerThumbprints(thisServerCN);

      if (ldapThumbprints.size() == currentCertThumbprints.size()
          && ldapThumbprints.containsAll(currentCertThumbprints)) {
        // Compare sizes and containment so that the order of the thumbprints does not matter.
        RcxCertificateGeneration.logger
            .debug("Thumbprints in LDAP match current certificate thumbprints");
      } else {
        RcxCertificateGeneration.logger
            .debug("Current certificate thumbprints: {} do not match thumbprints"
                + " in LDAP: {}", currentCertThumbprints, ldapThumbprints);

        try {
          // A NamingException is logged here and not rethrown, so the check still reports
          // completion and the next pass tries the write again.
          RcxThumbprintLdapUtil.updateRcxServerThumbprints(thisServerCN,
              currentCertThumbprints);
        } catch (final NamingException e) {
          RcxCertificateGeneration.logger
              .error("Failed to write RCX thumbprints for " + thisServerCN + " to LDAP: {}",
                  e.getMessage());
          RcxCertificateGeneration.logger.debug("Exception details:", e);
        }
      }
      RcxCertificateGeneration.logger.debug("RCX certificate check completed");
    } catch (final Exception e) {
      RcxCertificateGeneration.logger
          .error("RCX certificate check failed: {}", e.getMessage());
      RcxCertificateGeneration.logger.debug("Exception details:", e);
    }

  }
}
