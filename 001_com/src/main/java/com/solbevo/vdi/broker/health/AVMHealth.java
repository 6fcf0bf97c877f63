/*
 * Polls every App Volumes Manager instance configured in the directory and records each one's
 * health in a tracker. getAVMHealth rebuilds the instance map from a one-level LDAP search and
 * registers any stored certificate thumbprint. It then logs in to each instance, writes state,
 * version and certificate attributes to a per-instance tracker object, and sends status events the
 * first time an instance is seen and whenever its health flips. runMonitorLoop polls once at once
 * and then after each wait of up to 60 seconds on lock. onReconfigure polls directly when AVM
 * properties change and notifies the lock, and stopMonitor clears running and notifies so the loop
 * ends.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.coreadmin.monitor.AVMMonitor;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktopcontroller.LdapThumbprintManager;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerClient;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UserLockedException;
import com.solbevo.vdi.ssl.CertContext;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.ssl.ThumbprintManager;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.net.ConnectException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton held in the static instance field; the private constructor keeps it the only one, and
 * the static methods and onReconfigure all act on it.
 */
public class AVMHealth implements IReconfigureNotification {
    private static final Logger logger = Logger.getLogger(AVMHealth.class);
    private static final EventLogger eventLogger = new EventLogger();

    /**
     * Asks the partition util to append the application partition after a leading comma, so
     * getDnCommonAvmProperties yields the full DN that reconfigure targets are matched against.
     */
    private static String getDnSuffix() {
        return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
    }

    private static String getDnCommonAvmProperties() {
        return "ou=AppVolumesManager,ou=properties" + getDnSuffix();
    }

    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    /**
     * Upper-cased once and used as the prefix of every tracker ID, as in "HOST1|avm1".
     */
    private static final String computerName = HealthUtil.getComputerName().toUpperCase();
    private static final TrackerInstance trackerInstance = trackerManager.getTrackerInstance("AVMHealth");
    private static final LdapContextManager ldapContextManager = LdapContextManager.getInstance();

    /**
     * Volatile so that the write in stopMonitor is seen by the thread spinning in runMonitorLoop.
     */
    private volatile boolean running = true;
    /**
     * Used only for wait/notify between the loop and its wakers; the shared maps are guarded by
     * the synchronized getAVMHealth instead.
     */
    private final Object lock = new Object();
    /**
     * Maps tracker ID to the Boolean health from the last poll; it survives across polls so that
     * events fire only on first sight or on a change.
     */
    private Map healthStates = new HashMap();
    /**
     * Maps an instance's cn to its connection DTO; cleared and refilled on every poll.
     */
    private Map avmInstances = new HashMap();

    private static final AVMHealth instance = new AVMHealth();

    @Override
    public void onReconfigure(String domain, PropertyBag properties) {
        String target;
        String category = properties.get("Category", "");

        // Any change outside the Properties and AppVolumesManager categories is ignored.
        if (!"Properties".equalsIgnoreCase(category) &&
                !"AppVolumesManager".equalsIgnoreCase(category)) {
            return;
        }
        // A target that cannot be normalised yields null and is ignored.
        if ((target = Util.normaliseDN(properties.get("Target", ""))) == null) {
            return;
        }
        // Suffix match, so a change to any object under the AVM properties container triggers an
        // immediate poll on the caller's thread; the notify then wakes the loop, which polls
        // again.
        if (target.endsWith(getDnCommonAvmProperties())) {
            getAVMHealth();
            synchronized (lock) {
                lock.notify(); // signal the update thread to wake up
            }
        }
    }

    /**
     * Synchronized on this instance so a reconfigure poll and a loop poll never interleave on
     * avmInstances and healthStates.
     */
    private synchronized void getAVMHealth() {
        // Cleared before the read, so if the LDAP context cannot be obtained the map stays empty
        // and every previously tracked instance is removed by the final loop.
        avmInstances.clear();

        // Labelled block so a failure to get a context can break straight to the health pass
        // without searching.
        readInstances: {
            DirContext ldapContext;
            try {
                ldapContext = ldapContextManager.getLdapContext();
            } catch (Exception e) {
                logger.error("Error while getting ldap conext", e); //NOSONAR
                break readInstances;
            }
            try {
                String[] objectClass = {"pae-AppVolumesManager"};
                String totalArray[] = {"cn", "pae-AdDomainUsername", "pae-ADPassword", "pae-PortNumber", "pae-URL", "pae-VCSslCertThumbprint", "pae-VCSslCertThumbprintAlgorithm"};

                String filter = "(objectClass=" + objectClass[0] + ")";
                String context = "ou=AppVolumesManager,ou=properties";

                final SearchControls searchControls = new SearchControls();
                searchControls.setReturningAttributes(totalArray);
                searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

                // One-level scope returns only the direct children of the AVM container whose
                // objectClass is pae-AppVolumesManager.
                NamingEnumeration<SearchResult> answer = ldapContext.search(context, filter, searchControls);

                while (answer != null && answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attributes = sr.getAttributes();

                    Attribute attr = null;
                    // cn, username, password and URL are read without null checks; a missing one
                    // throws into the catch below, which ends the search while keeping the entries
                    // already put in the map.
                    String name = attributes.get("cn").get().toString();
                    String username = attributes.get("pae-AdDomainUsername").get().toString();
                    String password = attributes.get("pae-ADPassword").get().toString();
                    // 443 is passed as the fallback for the port attribute.
                    int port = Util.parseIntAttr(attributes, "pae-PortNumber", 443);
                    String url = attributes.get("pae-URL").get().toString();

                    // The stored password is handed over in its cipher-string form, wrapped by
                    // DestroyableString.fromCipherString.
                    AppVolumesManagerDTO avmDTO = new AppVolumesManagerDTO(port, url, DestroyableString.fromCipherString(password, true), username);
                    this.avmInstances.put(name, avmDTO);

                    String thumbprint = null;
                    String thumbprintAlgorithm = null;
                    if ((attr = attributes.get("pae-VCSslCertThumbprint")) != null) {
                        thumbprint = attr.get().toString();
                    }
                    if ((attr = attributes.get("pae-VCSslCertThumbprintAlgorithm")) != null) {
                        thumbprintAlgorithm = attr.get().toString();
                    }

                    // A thumbprint is registered only when non-blank; for cn "avm1" the key is
                    // "CN=avm1,OU=AppVolumesManager" together with the https URI built from the
                    // URL and port. The algorithm may still be null.
                    if (!StringUtils.isBlank(thumbprint)) {
                        int port2 = port;
                        String url2 = url;
                        ((LdapThumbprintManager) ThumbprintManager.getDefault())
                                .addAVMCertificateThumbprintToMap(
                                        "CN=" + name + ",OU=AppVolumesManager",
                                        NetworkAddressUtil.buildURIString("https", url2, port2, null),
                                        thumbprint, thumbprintAlgorithm);
                    }
                }

            } catch (Exception e) {
                logger.error("Failed to get App Volumes Manager instances", e); //NOSONAR
            } finally {
                // Runs on success and on failure, so the pooled context is always closed once the
                // search is done.
                Util.closeContext(ldapContext, false);
            }
        }
        Set instances = null;
        String trackerId = null;
        Map.Entry entry = null;
        String instanceName = null;
        AppVolumesManagerDTO avmDTO = null;
        TrackerObject trackerObject = null;
        TrackerObject.Updater updater = null;
        String statusDescription;
        String version;
        String url;
        boolean isNewObject;
        Exception exception = null;
        CertContext.CertContainer container = null;
        Map refrenceHealthStates = null;
        EventType eventType;

        // Copy of the previous states; each instance polled below removes its ID, so the IDs left
        // at the end belong to instances no longer configured.
        refrenceHealthStates = new HashMap(healthStates);
        instances = avmInstances.entrySet();
        for (Iterator entries = instances.iterator(); entries.hasNext();) {
            entry = (Map.Entry) entries.next();
            instanceName = (String) entry.getKey();
            // Combines this host with the instance name, for example "HOST1|avm1".
            trackerId = computerName + "|" + instanceName;
            isNewObject = false;

            trackerObject = trackerInstance.getTrackerObject(trackerId);
            if (trackerObject == null) {
                trackerObject = new TrackerObject(trackerId);
                isNewObject = true;
            }

            // A fresh container goes into the thread-local before login; the certificate and
            // thumbprint flags read from it after the call come from this container, and it is
            // removed in the finally below.
            container = new CertContext.CertContainer();
            CertContext.getThreadLocal().setCertContainer(container);

            // Reset on every iteration so that no result leaks from the previous instance.
            boolean isHealthy = true;
            statusDescription = "Success";
            version = "Unknown";
            exception = null;
            avmDTO = (AppVolumesManagerDTO) entry.getValue();

            try {
                // Login must come before the version query; only the three caught exception types
                // mark the instance unhealthy, and any other exception leaves getAVMHealth.
                AppVolumesManagerClient.getInstance().login(avmDTO);
                version = AppVolumesManagerClient.getInstance().getAppVolumesManagerVersion(avmDTO).getVersion();
            } catch (AppVolumesManagerException | UnauthorizedException | UserLockedException ex) {
                isHealthy = false;
                statusDescription = "Failure";
                // Store exception in context and handle it later
                exception = ex;

                logger.error("Error in connecting with AVM {}", new Object[]{ex.getMessage()}); //NOSONAR
                logger.debug("Error in connecting with AVM {} ", ex);
            }
            updater = trackerObject.getUpdater();
            // OK when login and the version query both succeeded, otherwise ERROR.
            updater.setString(AVMMonitor.TrackerAttribute.STATE.toString(), isHealthy ? AVMMonitor.AVMHealthState.OK.toString() : AVMMonitor.AVMHealthState.ERROR.toString());
            updater.setString(AVMMonitor.TrackerAttribute.DESCRIPTION.toString(), statusDescription);
            updater.setString(AVMMonitor.TrackerAttribute.VERSION.toString(), version);

            // Check for certificate errors
            X509Certificate certificate = container.certificate;
            // Three cases: with a matched thumbprint the dates are cleared; with a certificate but
            // no match the dates are written; with no certificate, only a new object polled
            // without error gets true/true, while an existing object keeps its earlier values.
            if (certificate != null) {
                if (container.thumbprintMatched) {
                    updater.setString(AVMMonitor.TrackerAttribute.CERT_VALID.toString(), "false");
                    updater.setString(AVMMonitor.TrackerAttribute.THUMBPRINT_MATCHED.toString(), "true");
                    writeCertificateDates(updater, null);
                } else {
                    // A certificate counts as invalid only when the failure's cause is an
                    // InvalidCertificateException; a mismatch from any other failure still reports
                    // valid.
                    boolean invalid = (exception != null && exception.getCause() instanceof InvalidCertificateException);
                    updater.setString(AVMMonitor.TrackerAttribute.CERT_VALID.toString(), invalid ? "false" : "true");
                    updater.setString(AVMMonitor.TrackerAttribute.THUMBPRINT_MATCHED.toString(), "false");
                    writeCertificateDates(updater, certificate);
                }
            } else if (isNewObject && exception == null) {
                updater.setString(AVMMonitor.TrackerAttribute.CERT_VALID.toString(), "true");
                updater.setString(AVMMonitor.TrackerAttribute.THUMBPRINT_MATCHED.toString(), "true");
            }

            // Epoch milliseconds of this poll, written on every pass whether healthy or not.
            updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());

            url = avmDTO.getUrl();
            boolean sendEvent = false;
            // An event goes out on first sight or on a flip: if the stored value is true and this
            // poll fails, the stored value becomes false and a DOWN event is sent.
            if (healthStates.containsKey(trackerId)) {
                Boolean isOldHealthy = (Boolean) healthStates.get(trackerId);
                if (isOldHealthy != isHealthy) {
                    sendEvent = true;
                    healthStates.put(trackerId, isHealthy);
                }
            } else {
                sendEvent = true;
                healthStates.put(trackerId, isHealthy);
            }
            if (sendEvent) {
                if (isHealthy) {
                    eventType = EventType.APP_VOLUMES_MANAGER_STATUS_UP;
                    sendStatusEvent(eventType, url);
                } else {
                    eventType = EventType.APP_VOLUMES_MANAGER_STATUS_DOWN;
                    sendStatusEvent(eventType, url);

                    // exception is non-null here because isHealthy is false only when the catch
                    // above set it; at most one detail event follows the general DOWN event.
                    if (exception.getCause() instanceof UnauthorizedException) {
                        sendStatusEvent(EventType.APP_VOLUMES_MANAGER_STATUS_DOWN_INVALID_CREDENTIALS, url);
                    } else if (exception.getCause() instanceof InvalidCertificateException) {
                        sendStatusEvent(EventType.APP_VOLUMES_MANAGER_STATUS_DOWN_INVALID_CERT, url);
                    } else if (exception.getCause() instanceof ConnectException) {
                        sendStatusEvent(EventType.APP_VOLUMES_MANAGER_STATUS_DOWN_CONNECTION_ERROR, url);
                    }
                }
            }

            // Marks this ID as still configured so that the cleanup loop does not remove it.
            if (refrenceHealthStates.containsKey(trackerId)) {
                refrenceHealthStates.remove(trackerId);
            }

            try {
                // Updates are pushed before a new object is added; if either step fails the error
                // is logged and the next poll retries.
                updater.pushUpdates();
                if (isNewObject) {
                    trackerInstance.addTrackerObject(trackerObject, false);
                }
            } catch (UpdateException updateEx) {
                logger.error("Error while updating tracker object", updateEx); //NOSONAR
            } catch (AddException addEx) {
                logger.error("Error while adding new tracker object", addEx); //NOSONAR
            } finally {
                try {
                    // The thread-local is dropped even when the tracker update fails, so the
                    // container never outlives this iteration.
                    CertContext.removeThreadLocal();
                } catch (Exception e) {
                    // ignore
                }
            }

        }

        // Removes the tracker object and stored state of each instance gone from configuration; if
        // it comes back, it is treated as new and sends a fresh event.
        for (Iterator iterator = refrenceHealthStates.keySet().iterator(); iterator.hasNext();) {
            String trackerObjectId = (String) iterator.next();
            logger.debug("remove tracker object {}", new Object[]{trackerObjectId});
            try {
                trackerInstance.removeTrackerObject(trackerObjectId);
            } catch (RemoveException removeEx) {
                logger.error("Error while removing new tracker object", removeEx); //NOSONAR
            }
            healthStates.remove(trackerObjectId);
        }
    }

    /**
     * Helper, Date -> String
     *
     * @param updater
     */
    private static void writeCertificateDates(TrackerObject.Updater updater, X509Certificate certificate) {

        // A null certificate writes empty strings, which clears dates left from an earlier poll.
        if (certificate == null) {
            updater.setString(AVMMonitor.TrackerAttribute.CERT_EXPIRES.toString(), "");
            updater.setString(AVMMonitor.TrackerAttribute.CERT_STARTS.toString(), "");
            return;
        }

        // Validity bounds are written as epoch milliseconds in decimal text.
        final long expires = certificate.getNotAfter().getTime();
        final long starts = certificate.getNotBefore().getTime();

        updater.setString(AVMMonitor.TrackerAttribute.CERT_EXPIRES.toString(), Long.toString(expires));
        updater.setString(AVMMonitor.TrackerAttribute.CERT_STARTS.toString(), Long.toString(starts));
    }

    /**
     * Create, populate, and send an event based on the parameters.
     *
     * @param eventType
     * @param serverName
     */
    private static void sendStatusEvent(EventType eventType, String serverName) {
        // The server name attribute carries the instance URL taken from its DTO.
        Event event = eventLogger.create(eventType);
        event.put(EventAttribute.PROP_SERVER_NAME, serverName);
        eventLogger.send(event);
    }

    /**
     * The first pass polls without waiting; later passes wait up to 60000 ms or until notified.
     * Throwable is caught so that the monitoring thread survives any failure of a poll.
     */
    public static void runMonitorLoop() {
        boolean firstLoop = true;
        while (instance.running) {
            try {
                if (firstLoop) {
                    firstLoop = false;
                } else {
                    try {
                        synchronized (instance.lock) {
                            instance.lock.wait(60000L);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt is logged only while still running; either way the poll
                        // below runs.
                        if (instance.running) {
                            logger.debug("thread interrupted", ex); //NOSONAR
                        }
                    }
                }
                instance.getAVMHealth();
            } catch (Throwable ex) {
                logger.debug("Caught throwable in AVM Health monitoring thread", ex); //NOSONAR
            }
        }
    }

    private AVMHealth() {
    }

    /**
     * The notify under lock wakes a loop that is waiting, so it need not sleep out the full 60
     * seconds before it sees running is false.
     */
    public static void stopMonitor() {
        instance.running = false;
        synchronized (instance.lock) {
            instance.lock.notify();
        }
    }
}
