/*
 * Runs a background check of every configured SAML authenticator and publishes each one's health
 * into a tracker instance, keyed by this computer's name and the authenticator's CN. monitorLoop
 * runs a check straight away, then waits up to 60 seconds on a shared lock between checks.
 * onReconfigure runs a check on the notifying thread and wakes the loop; stop clears the running
 * flag and wakes it so the loop exits and unregisters from tomcat. Each check validates the
 * authenticator with a thread-local CertContainer, writes its state and certificate attributes,
 * and removes tracker objects for CNs that are no longer configured. Certificate events are
 * limited to one per metadata URL per day.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.common.saml.SamlAuthenticator;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState;
import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.TrackerAttribute;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ssl.CertContext;
import com.solbevo.vdi.ssl.CertContext.CertContainer;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.ssl.MismatchedThumbprintException;
import com.solbevo.vdi.ssl.NoTrustedThumbprintException;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject.Updater;
import com.solbevo.vdi.tracker.UpdateException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class SamlAuthenticatorHealth implements IReconfigureNotification {

    private static final Logger logger = Logger.getLogger(SamlAuthenticatorHealth.class);
    private static final EventLogger eventLogger = new EventLogger();
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    /**
     * Upper-cased so every tracker key this host writes has the form "HOST|cn", both when it is
     * added and when it is later removed.
     */
    private static final String computerName = HealthUtil.getComputerName().toUpperCase();
    private static final TrackerInstance trackerInstance = trackerManager.getTrackerInstance("SamlAuthHealth");

    /**
     * The single instance, shared by monitorLoop, stop and the tomcat client registration; the
     * private constructor keeps it the only one.
     */
    private static final SamlAuthenticatorHealth instance = new SamlAuthenticatorHealth();

    /**
     * Used only for wait/notify to wake the loop early; it is separate from the object monitor
     * taken by the synchronized health check.
     */
    private final Object lock = new Object();
    /**
     * Volatile so that the write made by stop on another thread is seen by the loop's condition.
     */
    private volatile boolean running = true;
    /**
     * Maps a metadata URL to the time its last certificate event was sent; it is only touched
     * inside the synchronized health check.
     */
    private final Map lastCertEventTimes = new HashMap<String, Long>();

    /**
     * Only reconfigures that SamlLdapUtil recognises trigger anything. The check runs on the
     * calling thread, and the notify then wakes the loop, which runs one more check right away and
     * restarts its 60-second wait.
     */
    public void onReconfigure(String target, PropertyBag options) {
        if (SamlLdapUtil.isPaeAuthenticatorReconfigure(target, options)) {
            // trigger a health check.
            if (logger.isTraceEnabled()) {
                logger.trace("Triggered by LDAP notification for " + options.get("Target", ""));
            }
            getSamlAuthenticatorHealth();
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Synchronized so that a reconfigure-triggered check and a loop check never interleave over
     * the tracker objects and lastCertEventTimes.
     */
    private synchronized void getSamlAuthenticatorHealth() {

        // Read the SAML configuration.
        SamlLdapConfiguration config = SamlLdapUtil.fetchSamlSettings();
        // With no authenticators every known CN is stale, so their tracker objects are removed
        // before returning.
        if (!config.hasAuthenticators()) {
            removeStaleTrackerObjects(SamlLdapUtil.getAllSAMLAuthenticatorCns());
            return;
        }

        // get CN's for all authenticators so we can remove stale ones later
        List allSamlCns = SamlLdapUtil.getAllSAMLAuthenticatorCns();
        // Fetched once per check and written to every authenticator's tracker object.
        String csObjectGuid = HealthUtil.getCSObjectGuid();

        for (SamlAuthenticator samlAuth : config.getAuthenticators()) {

            // Taking each configured CN out of the list leaves only the stale ones, for example
            // LDAP CNs [a, b, c] with a and c configured leaves [b] for removal at the end.
            allSamlCns.remove(samlAuth.getCn());

            // Get the unique tracker key for this authenticator.
            String key = computerName + "|" + samlAuth.getCn();

            boolean sendAddEvent = false;
            TrackerObject obj;

            // An existing object is updated in place; a new one is only added to the instance
            // after its first push succeeds.
            if ((obj = trackerInstance.getTrackerObject(key)) == null) {
                sendAddEvent = true;
                obj = new TrackerObject(key);
            }

            // Holds the certificate problem found during validation, if any.
            InvalidCertificateException warningEx = null;
            // Stays empty when validation succeeds.
            String stateDescription = "";

            boolean ok = false;
            // Installed on the thread before validation; writeCertificateAttributes later reads
            // the certificate and flags from it and writes UNKNOWN when no certificate was set.
            CertContainer container = new CertContainer();
            CertContext.getThreadLocal().setCertContainer(container);

            try {
                SamlUtil.validateAuthenticator(samlAuth, null);
                // Reached only if validation throws nothing, so OK means no exception of any kind.
                ok = true;
            } catch (MismatchedThumbprintException ex) {
                // Both thumbprint exceptions carry the underlying certificate exception as their
                // cause, and that cause supplies the invalid reasons.
                warningEx = ex.getCause();
                stateDescription = ex.toString();
            } catch (NoTrustedThumbprintException ex) {
                warningEx = ex.getCause();
                stateDescription = ex.toString();
            } catch (InvalidCertificateException ex) {
                warningEx = ex;
                stateDescription = ex.toString();
            } catch (IOException ex) {
                // Connection and SAML failures mark the state ERROR but leave warningEx null, so
                // no certificate reasons are added.
                stateDescription = ex.getMessage();
                if (logger.isDebugEnabled()) {
                    logger.debug("problem connecting to SAML authenticator at " + samlAuth.getMetadataUrl() + " - "
                            + ex);
                }
            } catch (SamlException ex) {
                stateDescription = ex.getMessage();
                if (logger.isDebugEnabled()) {
                    logger.debug("invalid SAML authenticator at " + samlAuth.getMetadataUrl() + " - " + ex);
                }
            }

            Updater updater = obj.getUpdater();

            setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.STATE, ok ? SAMLAuthenticatorState.OK.toString() : SAMLAuthenticatorState.ERROR.toString());
            setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.STATEDESCRIPTION, stateDescription);
            setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.LABEL, samlAuth.getLabel());
            setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.METADATAURL, samlAuth.getMetadataUrl());
            setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.CS_OBJECT_GUID, csObjectGuid);

            // Write the certificate attributes; on a certificate problem
            // also record the reasons it is invalid.
            if (warningEx == null) {
                writeCertificateAttributes(updater, container, samlAuth);
            } else {
                writeCertificateAttributes(updater, container, samlAuth);
                // This must follow writeCertificateAttributes, which sets the reasons to "" or
                // UNKNOWN; the exception's description then replaces that value.
                setAttribute(updater, SAMLAuthenticatorMonitor.TrackerAttribute.CERTINVALIDREASONS,
                        HealthUtil.getCertErrorDescription(warningEx));
            }
            // update health check time
            updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());

            try {
                // Push updates to Tracker
                updater.pushUpdates();

                // Add the object to the instance if it's not there already.
                if (sendAddEvent) {
                    // If pushUpdates throws, the add is skipped; the lookup still returns null on
                    // the next check, so the object is built and added again then.
                    trackerInstance.addTrackerObject(obj, false);
                }

            } catch (UpdateException ex) {
                logger.error("Problem updating SAML Authenticator health: " + ex.getMessage());
                logger.debug("Problem updating SAML Authenticator health.", ex);
            } catch (AddException ex) {
                logger.error("Problem adding SAML Authenticator health: " + ex.getMessage());
                logger.debug("Problem adding SAML Authenticator health.", ex);
            } finally {
                // ensure CertContext is always removed from thread map, no matter what
                try {
                    // Runs in finally so the next authenticator or check never sees this
                    // container; any error from the removal is ignored.
                    CertContext.removeThreadLocal();
                } catch (Exception e) {
                }
            }
        }

        // now go through list of authenticator cn's which are now no longer there and remove them from tracker
        for (Iterator it = allSamlCns.iterator(); it.hasNext();) {
            String cn = (String) it.next();

            // Create the unique tracker key for the no longer present SAML
            // authenticator
            String key = computerName + "|" + cn;
            try {
                // Remove this authenticator from the tracker
                trackerInstance.removeTrackerObject(key);
            } catch (RemoveException ex) {
                logger.error("Problem removing SAML Authenticator tracker object: " + ex.getMessage());
                logger.debug("Problem removing SAML Authenticator tracker object", ex);
            }
        }
    }

    private SamlAuthenticatorHealth() {
        // prevent instantiation
        super();
    }

    /**
     * Used when no authenticators are configured; a failed removal is logged and the remaining CNs
     * are still processed.
     */
    private void removeStaleTrackerObjects(List cns) {
        for (Iterator it = cns.iterator(); it.hasNext();) {
            String key = computerName + "|" + (String) it.next();
            try {
                trackerInstance.removeTrackerObject(key);
            } catch (RemoveException ex) {
                logger.error("Problem removing SAML Authenticator tracker object: " + ex.getMessage());
                logger.debug("Problem removing SAML Authenticator tracker object", ex);
            }
        }
    }

    /**
     * Blocks the calling thread until stop clears running. A Throwable from one check is logged
     * and the loop continues, and the finally block always unregisters from tomcat.
     */
    public static void monitorLoop() {
        SamlAuthenticatorHealth instance = SamlAuthenticatorHealth.instance;

        // Register ourselves as an event client with tomcat
        TomcatWorkItem.AddClient(instance, 991);

        try {
            boolean initialIteration = true;
            while (instance.running) {
                try {
                    if (!initialIteration) {
                        // sleep for 60 seconds
                        try {
                            synchronized (instance.lock) {
                                // Returns after 60 seconds or on a notify from onReconfigure or
                                // stop; either way a check runs before running is tested again, so
                                // stop is followed by one last check.
                                instance.lock.wait(60000);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt after stop is expected and is not logged.
                            if (instance.running && logger.isDebugEnabled()) {
                                logger.debug("thread interrupted", ex);
                            }
                        }
                    } else {
                        initialIteration = false;
                    }
                    instance.getSamlAuthenticatorHealth();
                } catch (Throwable ex) {
                    logger.warn("Caught throwable in SAML Authenticator Health monitoring thread");
                    if (logger.isDebugEnabled()) {
                        logger.debug("Caught throwable in SAML Authenticator Health monitoring thread", ex);
                    }
                }
            }
        } finally {
            // Unregister ourselves with tomcat
            TomcatWorkItem.RemoveClient(instance);
        }
    }

    /**
     * If the notify comes before the loop is waiting, the 60-second timeout still bounds how long
     * the loop takes to exit.
     */
    public static void stop() {
        SamlAuthenticatorHealth instance = SamlAuthenticatorHealth.instance;
        instance.running = false;
        synchronized (instance.lock) {
            instance.lock.notify();
        }
    }

    private void writeCertificateAttributes(Updater updater, CertContainer container, SamlAuthenticator samlAuth) {

        X509Certificate cert = container.certificate;
        // No certificate was recorded during validation, so all six certificate attributes are
        // UNKNOWN.
        if (cert == null) {
            setAttribute(updater, TrackerAttribute.CERTABOUTTOEXPIRE, "UNKNOWN");
            setAttribute(updater, TrackerAttribute.CERTEXPIRES, "UNKNOWN");
            setAttribute(updater, TrackerAttribute.CERTSTARTS, "UNKNOWN");
            setAttribute(updater, TrackerAttribute.CERTTHUMBPRINTMATCHED, "UNKNOWN");
            setAttribute(updater, TrackerAttribute.CERTVALID, "UNKNOWN");
            setAttribute(updater, TrackerAttribute.CERTINVALIDREASONS, "UNKNOWN");
            return;
        }

        String certExpires;
        String certAboutToExpire;
        String certStarts;

        // A thumbprint-trusted certificate gets blank dates and never triggers certificate events.
        if (container.thumbprintMatched) {
            // if the certificate is thumbprint trusted, we just write the
            // empty string
            // its key is in the certificate thumbprint trust
            // store so we ignore dates.
            certExpires = "";
            certAboutToExpire = "";
            certStarts = "";
        } else {

            long timeNow = System.currentTimeMillis();
            long expiresAt = cert.getNotAfter().getTime();
            CommonConfiguration config = CommonConfiguration.getCommonConfiguration();
            // the warning period is configured in days
            boolean expiring = (expiresAt - timeNow) < (config.getCertExpireWarning() * 86400000L);

            certExpires = Long.toString(expiresAt);
            certAboutToExpire = expiring ? "true" : "false";
            certStarts = Long.toString(cert.getNotBefore().getTime());
            // don't report too often
            Long lastEventTime;
            // An unseen URL counts as last reported at time 0, so its first problem is reported at
            // once.
            if ((lastEventTime = (Long) lastCertEventTimes.get(samlAuth.getMetadataUrl())) == null) {
                lastEventTime = 0L;
            }

            long timeSinceLastEvent = timeNow - lastEventTime;
            // At most one event per URL per 24 hours, chosen in the order expired, invalid,
            // expiring; the clock only starts when an event is actually sent.
            if (timeSinceLastEvent >= 86400000L) {
                if (timeNow > expiresAt) {
                    sendCertEvent(EventType.BROKER_SAML_CERT_EXPIRED, samlAuth, timeNow);
                } else if (!container.certValid) {
                    sendCertEvent(EventType.BROKER_SAML_CERT_INVALID, samlAuth, timeNow);
                } else if (expiring) {
                    sendCertEvent(EventType.BROKER_SAML_CERT_EXPIRY_WARNING, samlAuth, timeNow);
                }
            }
        }

        setAttribute(updater, TrackerAttribute.CERTEXPIRES, certExpires);
        setAttribute(updater, TrackerAttribute.CERTABOUTTOEXPIRE, certAboutToExpire);
        setAttribute(updater, TrackerAttribute.CERTSTARTS, certStarts);
        // The validity and thumbprint flags come from the container even when the dates are blank.
        setAttribute(updater, TrackerAttribute.CERTVALID, container.certValid ? "true" : "false");
        setAttribute(updater, TrackerAttribute.CERTTHUMBPRINTMATCHED, container.thumbprintMatched ? "true" : "false");
        setAttribute(updater, TrackerAttribute.CERTINVALIDREASONS, "");

    }

    private void sendCertEvent(EventType type, SamlAuthenticator samlAuth, long timeNow) {
        Event evt = eventLogger.create(type);
        evt.put(EventAttribute.PROP_SAML_AUTHENTICATOR_METADATA_URL, samlAuth.getMetadataUrl());
        evt.put(EventAttribute.PROP_SAML_AUTHENTICATOR_LABEL, samlAuth.getLabel());
        eventLogger.send(evt);
        // Stores the check's own time, which the next day's 24-hour comparison uses.
        lastCertEventTimes.put(samlAuth.getMetadataUrl(), timeNow);
    }

    private static void setAttribute(Updater tu, TrackerAttribute attr, String value) {
        // The attribute's toString value is the tracker key.
        tu.setString(attr.toString(), value);
    }

}
