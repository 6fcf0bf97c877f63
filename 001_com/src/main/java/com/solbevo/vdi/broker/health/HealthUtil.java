/*
 * Static helpers for broker health monitoring: they build an LDAP DN, read and cache the computer
 * name and the server object GUID, turn certificate errors into text, and run a federated task
 * that prunes stale health tracker entries. registerFederatedTask gives HealthTaskFactory to the
 * task controller, and each StaleHealthReaper it creates calls removeStaleEntries every ten
 * minutes. The cached names and GUID are static fields that stay null until first use, so every
 * caller shares the same values.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.tracker.TrackerManager;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

public class HealthUtil {

    protected final static Logger logger = Logger.getLogger(HealthUtil.class);

    /**
     * Get the suffix which should be added to the distinguished LDAP name
     */
    private static String getDnSuffix() {
        // The result ends the DN, so a DN built with it has the form "...,ou=properties" followed
        // by whatever appendApplicationPartition returns for ",".
        return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
    }

    /**
     * Get the DN for the OU for the common vc properties.
     * @return The DN for the OU for common vc properties.
     */
    public static String getDnCommonVcProperties() {
        // Builds "OU=VirtualCenter,ou=properties" and then adds the partition suffix.
        StringBuilder sb = new StringBuilder();
        sb.append("OU=VirtualCenter");
        sb.append(",");
        sb.append("ou=properties");
        sb.append(HealthUtil.getDnSuffix());
        return sb.toString();
    }

    /**
     * Fetched once at class load and used by registerFederatedTask.
     */
    private static TaskController taskController = TaskAccess.getTaskController();

    /**
     * Once set, this stays non-null, because a null lookup falls back to the local name or
     * "localhost". After the first call, getComputerName returns it without another lookup.
     */
    private static String netBiosComputerName = null;
    private static String localComputerName = null;

    /**
     * Set only by a successful LDAP read in getCSObjectGuid.
     */
    private static String serverGuid = null;

    final static TrackerManager trackerManager = TrackerManager.getInstance();;

    /**
     * An entry is stale once its last update is more than 3,600,000 ms old.
     */
    static long oneHourMillis = 60 * 60 * 1000;

    static int tenMinutesMillis = 10 * 60 * 1000;

    /**
     * removeStaleEntries scans each of these trackers, and it skips any tracker the manager does
     * not return.
     */
    final static String trackerNames[] = {
        "BrokerHealth",
        "SGHealth",
        "VCHealth",
        "DomainHealth",
        "SamlAuthHealth",
        "ApplicationHealth",
        "AVMHealth",
        "GWHealth"
    };

    public static String getComputerName() {
        if (netBiosComputerName == null) {
            localComputerName = WinAuthUtils.getLocalComputerName();
            if (localComputerName == null) {
                logger.warn("Failed to find local computer name, defaulting to localhost");
                localComputerName = "localhost";
            }
            // If no NetBIOS name is found, the local name from the step above is used, which may
            // itself be "localhost".
            netBiosComputerName = WinAuthUtils.getNetBIOSComputerName();
            if (netBiosComputerName == null) {
                logger.warn("Failed to find the NetBIOS name, defaulting to default server name.");
                netBiosComputerName = localComputerName;
            }
        }
        return netBiosComputerName;
    }

    /**
     * Adds a token for each flag that is set, in a fixed order, with single spaces between them.
     * For example, an expired and revoked certificate gives "EXPIRED REVOKED". If no flag is set,
     * the result is the empty string.
     */
    public static String getCertErrorDescription(InvalidCertificateException ice) {
        StringBuilder errorDescription = new StringBuilder();
        if (ice.isExpired()) errorDescription.append("EXPIRED");
        if (ice.isInvalidUsage()) {
            // A space goes in only when something is already written, so there is never a leading
            // or double space.
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("INVALID_USAGE");
        }
        if (ice.isNameMismatch()) {
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("NAME_MISMATCH");
        }
        if (ice.isNotTrusted()) {
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("NOT_TRUSTED");
        }
        if (ice.isNotYetValid()) {
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("NOT_STARTED");
        }
        if (ice.isRevoked()) {
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("REVOKED");
        }
        if (ice.cantCheckRevoked()) {
            if (errorDescription.length() > 0)
                errorDescription.append(' ');
            errorDescription.append("CANT_CHECK_REVOKED");
        }
        return errorDescription.toString();
    }

    public static void registerFederatedTask() {
        taskController.createFederatedTask("HealthTask-factory",
                new HealthTaskFactory(),
                "Health-federatedtask");
    }
    public static String getCSObjectGuid() {
        // The lookup is cached only when it succeeds. After a NamingException the GUID stays null,
        // and the next call queries LDAP again.
        if (serverGuid == null) {
            LdapContextManager ldapContextManager = LdapContextManager.getInstance();
            LdapContext ldapCtx = null;
            try {
                ldapCtx = ldapContextManager.getLdapContext();
                // The server's RDN is normalised into the DN whose attributes hold the object
                // GUID.
                String serverRdn = Util.determineServerRdn();
                String internalConnServerDN = Util.normaliseDN(serverRdn);
                Attributes attributes = ldapCtx.getAttributes(internalConnServerDN);
                serverGuid = Utility.getObjectGUID(attributes);
            } catch (NamingException ne) {
                logger.warn("Unable to read connection server's object guid: " + ne.getMessage());
            } finally {
                // The context goes back in finally, so it is released whether the read succeeds or
                // fails.
                Util.closeContext(ldapCtx, true);
            }
        }

        return serverGuid;
    }

    /**
     * Creates the task that, every ten minutes, removes from the health trackers every entry that
     * has not been updated for an hour (its server or monitor has gone away).
     */
    static final class HealthTaskFactory implements TaskImplFactory {
        @Override
        public TaskImpl createTaskImpl(String taskId, String taskType) {
            // taskId and taskType are not used, and each call returns a new reaper.
            return new StaleHealthReaper();
        }
    }

    /** The looper behind HealthTaskFactory. */
    public static final class StaleHealthReaper extends SimpleLooperFederatedTask {
        @Override
        protected void looperStartup() {
            logger.debug("Starting stale health entry removal");
        }

        @Override
        protected void looperContents() {
            removeStaleEntries(System.currentTimeMillis());
            // Runs one pruning pass and then waits ten minutes, so the first pass happens as soon
            // as the looper starts.
            looperWait(tenMinutesMillis);
        }

        @Override
        protected void looperTeardown() {
            logger.debug("Stopping stale health entry removal");
        }
    }

    /**
     * Removes the entries whose HEALTH_LAST_UPDATE_TIME is more than an hour before now. Entries
     * that never recorded an update time are kept.
     */
    static void removeStaleEntries(long now) {
        for (String trackerName : trackerNames) {
            TrackerInstance instance = trackerManager.getTrackerInstance(trackerName);
            if (instance == null) {
                continue;
            }
            for (TrackerObject object : instance.getTrackerObjects()) {
                Long lastUpdate = object.getLong("HEALTH_LAST_UPDATE_TIME");
                // Uses a strict comparison. With now = 10,000,000 and lastUpdate = 6,000,000, the
                // gap is 4,000,000, which is more than 3,600,000, so the entry is removed. A gap
                // of exactly one hour keeps it.
                if (lastUpdate != null && now - lastUpdate > oneHourMillis) {
                    try {
                        instance.removeTrackerObject(object.getId());
                        logger.debug("Removed stale " + trackerName + " entry " + object.getId());
                    } catch (Exception e) {
                        logger.debug("Unable to remove stale " + trackerName + " entry " + object.getId() + ": " + e.getMessage());
                    }
                }
            }
        }
    }
}
