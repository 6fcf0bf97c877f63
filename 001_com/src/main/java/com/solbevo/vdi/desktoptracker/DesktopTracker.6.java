package com.solbevo.vdi.desktoptracker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.util.Credential;
import com.solbevo.vdi.servercommon.util.EncryptionUtils;
import com.solbevo.vdi.servercommon.util.WrapKeyAccessor;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
    private static final WrapKeyAccessor wrapKeyAccessor = new WrapKeyAccessor();

    private static final Logger log = Logger.getLogger(DesktopTracker.class);

    public final LdapContextManager ldap = LdapContextManager.getInstance();

    /**
     * Defaults: up to 10000 queued notifications, a full poll every 300000 ms (five minutes), and
     * a 1000 ms batching delay.
     */
    public static int MaxLDAPNotificationsOutstanding = 10000;
    public static long FullLDAPPollPeriod = 300000L;
    public static long LDAPNagleTime = 1000L;
    /**
     * Capacity is read from MaxLDAPNotificationsOutstanding once, when the tracker is built.
     * Changing the static value later does not resize this queue.
     */
    protected BlockingQueue<LDAPNotification> ldapNotifications = new LinkedBlockingQueue<LDAPNotification>(MaxLDAPNotificationsOutstanding);
    protected boolean fullLDAPUpdate = false;

    private ConcurrentMap<String, MachineInformation> machineNameMap = new ConcurrentHashMap<String, MachineInformation>();
    /**
     * Expiry is fixed when the tracker is built, at twice the full-poll period: with the default
     * 300000 ms that is 600000 ms, ten minutes. A later change to FullLDAPPollPeriod does not
     * alter it.
     */
    private final Cache<String, Message> pendingAgentInfoMessages
            = CacheBuilder.newBuilder()
            .expireAfterWrite(2 * FullLDAPPollPeriod, TimeUnit.MILLISECONDS)
            .build();
    private ConcurrentMap<String, PoolInformation> poolNameMap = new ConcurrentHashMap<String, PoolInformation>();
    private ConcurrentMap<String, String> ipHostNumberToDNMap = new ConcurrentHashMap<String, String>();
    private boolean cancelled = false;
    private final Object initialisedGate = new Object();
    private boolean configUpdate = false;
    /**
     * Volatile so threads waiting for initialisation see the reader's write.
     */
    private volatile boolean deskTopTrackerInitialised = false;
    private final Set<INotify> callbacks = new HashSet<INotify>();

    private static void populateCustomizationReply(MapMessage reply, VmInformation vmInformation) throws JMSException {
        final Map<String, String> nvps = vmInformation.getNameValuePairs();
        final PoolInformation poolInformation = vmInformation.getPoolInformation();
        if (nvps != null) {
            final boolean isPendingImage = nvps.containsKey("PENDING_IMAGE");
            // A machine carrying PENDING_IMAGE is served from the pending flags, so the key and
            // template MAC match the image being pushed.
            final Map<String, String> poolFlags = isPendingImage ? poolInformation.getPendingServerPoolFlagsMap() : poolInformation.getServerPoolFlagsMap();

            final String operationType = nvps.get("OPERATION_TYPE");
            final String machinePassword = vmInformation.getMachinePassword();
            final String itVmMac = poolFlags.get("internal-template-mac");
            reply.setString("OPERATION_TYPE", operationType);

            // Clone-prep machines always get the encrypted password. Sysprep machines get it only
            // on a refresh clone; any other sysprep operation skips this block, even when the
            // password is null.
            final boolean isSysPrepRefresh = vmInformation.isSysPrep() && "REFRESH_CLONE".equals(operationType);
            final boolean isClonePrep = !vmInformation.isSysPrep();
            if (isSysPrepRefresh || isClonePrep) {
                if (machinePassword != null) {
                    // The wrap key is registered under the template MAC plus a fixed suffix, and
                    // only for the span of this one encryption.
                    final String iceKeyName = itVmMac + "ICe";
                    // This is set only after register succeeds, so the finally block unregisters
                    // only a key this call actually registered.
                    boolean releaseLock = false;
                    byte[] encPubKeyBytes = Base64.decodeFromString(poolFlags.get("ic-encryption-public-key"));
                    try {
                        wrapKeyAccessor.register(iceKeyName, encPubKeyBytes);
                        releaseLock = true;
                        final EncryptionUtils encryptionUtils = new EncryptionUtils();
                        Credential credential = encryptionUtils.encryptCredentials(vmInformation.getName().toLowerCase(), machinePassword, iceKeyName, poolInformation.useOldCPPairing());
                        reply.setString("WRAPPED_KEY", Base64.encodeToString(credential.getWrappedKey()));
                        reply.setString("MACHINE_PASSWORD", Base64.encodeToString(credential.getEncPassword().getBytes(StandardCharsets.UTF_8)));
                    } catch (KeyVaultException | SecurityManagerException e) {
                        log.debug("Unable to encrypt the password using the IC Agent Encryption key");
                        throw new JMSException("Unable to encrypt the machine Password of the clone VM");
                    } finally {
                        if (releaseLock) {
                            wrapKeyAccessor.unRegister(iceKeyName);
                        }
                    }

                    if (isClonePrep) {
                        reply.setString("DCNAME", nvps.get("preferredDcName"));
                        reply.setString("POOLID", poolInformation.getCn());
                        reply.setString("HOSTNAME", vmInformation.getName());
                        AdConfig.AdConnectionSpec adConnectionSpec = isPendingImage? poolInformation.getAdConnectionSpecPendingImage()
                                : poolInformation.getAdConnectionSpec();
                        // If the pending image has no AD connection spec of its own, the pool's
                        // current one is used.
                        adConnectionSpec = adConnectionSpec == null? poolInformation.getAdConnectionSpec() : adConnectionSpec;
                        reply.setString("DOMAINNAME", adConnectionSpec.adConnId.fqdn);
                    }
                } else {
                    throw new JMSException("Machine Password is not set for vm " + vmInformation.getName());
                }
            }
        }

        // The scripts are sent even when the machine has no name-value pairs.
        String postSyncScriptAndParams = poolInformation.getPostSyncScriptAndParams();
        if (postSyncScriptAndParams != null) {
            log.trace("Sending POST_CUSTOMIZATION : {}", postSyncScriptAndParams);
            reply.setString("POST_CUSTOMIZATION", postSyncScriptAndParams);
        }
        String preShutDownScriptAndParams = poolInformation.getPowerOffScriptAndParams();
        if (preShutDownScriptAndParams != null) {
            log.trace("Sending PRE_SHUTDOWN : {}", preShutDownScriptAndParams);
            reply.setString("PRE_SHUTDOWN", preShutDownScriptAndParams);
        }
    }

    MachineInformation findMachine(String machineDnsName) {
        MachineInformation machine = findMachineWithName(machineDnsName);

        if (machine != null) {
            log.debug("Found machine {} with DNS Name {}", machine.getNormalizedItemDn(), machineDnsName);
        } else {
            log.debug("Did not find machine with DNS name {}", machineDnsName);
        }
        return machine;
    }

    /** Find a machine by its DNS name through the ipHostNumber to DN map. */

    MachineInformation findMachineWithName(String machineDnsName) {
        MachineInformation machine = null;

        try {
            // Search by machine name
            String machineDN = ipHostNumberToDNMap.get(machineDnsName.toLowerCase());
            if (machineDN != null) {
                machine = getMachineInfoByDn(machineDN);
            }

        } catch (Exception e) {
            log.debug("Exception while searching for machines", e);
        }

        return machine;
    }

    private void runLdapReader() {
        try {
            loadNotificationConfig();

            StringBuilder sb = new StringBuilder();
            sb.append("LDAP notification configuration: ")
                    .append("MaxLDAPNotificationsOutstanding=").append(MaxLDAPNotificationsOutstanding)
                    .append(", LDAPNagleTime=").append(LDAPNagleTime).append("ms")
                    .append(", FullLDAPPollPeriod=").append(FullLDAPPollPeriod).append("ms");
            
            log.info(sb.toString());
            sb = null;

            boolean isFirstRun = true;
            long nextFullPoll = 0;
            GlobalConfigData globalConfig;
            try {
                // If global configuration cannot be read at start, the reader ends and the tracker
                // is never marked initialised.
                globalConfig = new GlobalConfigData();
            } catch (Exception e) {
                log.fatal("Cannot get global configuration data: " + e.getMessage());
                return;
            }

            for (; !cancelled; ) {
                try {
                    List<LDAPNotification> notifications = new LinkedList<LDAPNotification>();
                    if (!isFirstRun) {
                        // The wait is the time left until the next full poll. Once that is
                        // overdue, queued notifications are still drained, but the reader does not
                        // block.
                        long waitTime = nextFullPoll - System.currentTimeMillis();
                        // If the change notifications have started backing up
                        // then still drain all of the ones currently in the
                        // queue but don't wait for any more to arrive.
                        if (waitTime < 0)
                            waitTime = 0;
                        if (log.isTraceEnabled()) {
                            log.trace("Starting notification run: waitTime=" + waitTime);
                        }

                        try {
                            // A null result means the wait timed out. The notification list is
                            // then empty, which forces a full poll.
                            LDAPNotification n = ldapNotifications.poll(waitTime,
                                    TimeUnit.MILLISECONDS);
                            if (n != null) {
                                if (log.isTraceEnabled())
                                    log.trace("LDAP notification: " + n);
                                notifications.add(n);
                                // Wait Nagle time for more notifications, and
                                // then drain the notification list.
                                Thread.sleep(LDAPNagleTime);
                                ldapNotifications.drainTo(notifications);
                                if (log.isTraceEnabled())
                                    log.trace("Draining notifications: " + notifications.size());
                            }
                        }
                        catch (InterruptedException ie) {
                            log.debug("Interrupted");
                            // An interrupt skips this pass; cancelled is checked again before the
                            // next one.
                            continue;
                        }
                    }

                    long now = System.currentTimeMillis();

                    // A full poll runs on the first pass, when the wait timed out with no
                    // notification, when the poll is overdue, or when one was requested.
                    boolean fullPoll = isFirstRun || notifications.isEmpty() || now > nextFullPoll || fullLDAPUpdate;
                    // The request flag is cleared before the poll starts, so a request made during
                    // the poll causes another full poll on the next pass.
                    fullLDAPUpdate = false;
                    LdapContext context = ldap.getLdapContext();
                    try {
                        if (fullPoll) {
                            loadNotificationConfig();
                            // The next poll is timed from the start of this one, not its end.
                            nextFullPoll = now + FullLDAPPollPeriod;
                            log.debug("Performing full poll.");
                            configUpdate = false;
                            try {
                                GlobalConfigData currentGlobalConfig = new GlobalConfigData();
                                if (!currentGlobalConfig.isEqual(globalConfig) || isFirstRun) {
                                    // configUpdate is true only while pollFullLDAP runs and only
                                    // if the global config changed or this is the first run. It is
                                    // reset once the poll is over.
                                    configUpdate = true;
                                    globalConfig = currentGlobalConfig;
                                }
                            } catch (Exception e) {
                                log.error("Cannot update global configuration data: " + e.getMessage());
                            }
                            try {
                                pollFullLDAP(context);
                            } catch (Exception e) {
                                log.warn("Problem encountered during full LDAP poll: " + e.getMessage());
                                log.debug("Problem encountered during full LDAP poll", e);
                            }
                            // Keep invalidating timed out pending messages
                            pendingAgentInfoMessages.cleanUp();
                            configUpdate = false;

                            if (log.isDebugEnabled()) {
                                log.debug("Full poll completed, next one scheduled for: " +
                                        new Date(nextFullPoll));
                            }
                        } else {
                            pollSpecificLDAP(context, notifications);
                        }
                    } finally {
                        Util.closeContext(context, false);
                    }

                    isFirstRun = false;
                    // This is set after every pass, even one whose full poll failed and was only
                    // logged. It means the first pass has finished, not that LDAP was read in
                    // full. Waiters on initialisedGate are woken here.
                    deskTopTrackerInitialised = true;
                    synchronized (initialisedGate) {
                        initialisedGate.notifyAll();
                    }
                } catch (Throwable t) {
                    if (cancelled) {
                        log.debug("Error in LDAP reader while cancelling: " + t, t);
                        return;
                    } else {
                        log.error("Unexpected error in LDAP reader: " + t);
                        log.debug("Unexpected error in LDAP reader: " + t, t);
                    }
                }
            }
        } finally {
            log.info("LDAP reader is terminating");
        }
    }

    protected void pollSpecificLDAP(DirContext context,
                                    List<LDAPNotification> notifications)
            throws Exception {
        // The time is taken before any reads and passed to deleteMissingServers, so deletions are
        // judged against the start of this batch.
        Long searchTime = TimeUtil.getElapsedTimeMillis();
        Set<String> addModifyPools = new HashSet<String>();
        Set<String> deletePools = new HashSet<String>();
        Set<String> addModifyServers = new HashSet<String>();
        Set<String> deleteServers = new HashSet<String>();
        Map<String, String> dnToDenormalizedDNMap = new HashMap<String, String>();

        // Notifications are applied in order: a later add/modify cancels an earlier delete for the
        // same DN, and the reverse.
        for (LDAPNotification n : notifications) {
            if (LDAPNotification.ChangeCategory.ServerGroups == n.changeCategory) {
                // Remember the denormalized DN for the pool update.
                dnToDenormalizedDNMap.put(n.Dn, n.denormalizedDN);
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    addModifyPools.add(n.Dn);
                    deletePools.remove(n.Dn);
                } else {
                    deletePools.add(n.Dn);
                    addModifyPools.remove(n.Dn);
                }
            } else if (LDAPNotification.ChangeCategory.ThinApplications == n.changeCategory) {
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    VDIContext defaultCtx = null;
                    try {
                        defaultCtx = VDIContextFactory.defaultVDIContext();
                        Desktop rdsDesktop = AdamDesktopManager.getInstance().getByDN(defaultCtx,
                                n.Dn);
                        if (rdsDesktop != null && rdsDesktop.getPoolDN() != null) {
                            String poolDnDenormalized = rdsDesktop.getPoolDN();
                            String poolDnNormalized = Util.normaliseDN(poolDnDenormalized);
                            dnToDenormalizedDNMap.put(poolDnNormalized, poolDnDenormalized);
                            addModifyPools.add(poolDnNormalized);
                        } else {
                            log.trace("For Desktop application notification application not found or has no server pool DN; ignoring.");
                        }
                    } catch (Exception e) {
                        log.trace("For Desktop application notification application not found or has no server pool DN; ignoring.", e);
                    } finally {
                        if (defaultCtx != null) {
                            VDIContext.release(defaultCtx);
                        }
                    }
                } else {
                    log.trace("Ignoring " + LDAPNotification.ChangeCategory.ThinApplications + " delete notification so it is not processed as a server change");
                }
            } else {
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    addModifyServers.add(n.Dn);
                    deleteServers.remove(n.Dn);
                } else {
                    deleteServers.add(n.Dn);
                    addModifyServers.remove(n.Dn);
                }
            }
        }
        int numberOfModifiedServers = addModifyServers.size();
        if(log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Handling ").append(notifications.size()).append(" LDAP notifications. Categories: AddModifyPool:")
                .append(addModifyPools.size()).append(", addModifyServer:")
                .append(numberOfModifiedServers).append(", deletePools:")
                .append(deletePools.size()).append(", deleteServers:")
                .append(deleteServers.size());
            log.debug(sb.toString());
        }

        List<PoolInformation> inconsistentPools = new LinkedList<PoolInformation>();
        try {
            Set<String> serversModifiedForPool = updatePoolsFromLDAP(context, addModifyPools,
                    deletePools, inconsistentPools, dnToDenormalizedDNMap);
            if (log.isDebugEnabled()) {
                if(!serversModifiedForPool.isEmpty())
                    log.debug("Handling an extra " + (serversModifiedForPool.size() - numberOfModifiedServers) + " server(s) due to pool modification(s).");
            }
            // Machines in pools whose configuration changed are read again along with the directly
            // changed servers.
            addModifyServers.addAll(serversModifiedForPool);
            updateServersFromLDAP(context,
                    addModifyServers,
                    deleteServers);
            // Deletions run after the updates because the updates may turn entries that no longer
            // exist into deletes in these same sets.
            deleteMissingServers(deleteServers, searchTime);
            deleteMissingPools(deletePools);
        } finally {
            // Start the pools back up so no worries caused by
            // interruption
            for (PoolInformation p : inconsistentPools) {
                p.setConsistent(true);
            }
        }
    }

    /**
     * Returns the item DNs of the servers in the modified pools whose pool configuration
     * changed, so that those servers are read again as well.
     */
    protected Set<String> updatePoolsFromLDAP(DirContext context,
                                                                 Set<String> modifiedPools,
                                                                 Set<String> missingPools,
                                                                 List<PoolInformation> inconsistentPools,
                                                                 Map<String, String> dnToDenormalizedDNMap) throws Exception {
        Set<String> outOfSyncServers = new HashSet<String>();
        for (String dn : modifiedPools) {
            try {
                String rdn = Util.dnToRdn(dn, context.getNameInNamespace());
                try {
                    Attributes a = context.getAttributes(rdn);
                    // If the pool is still in the tables, make sure that it is
                    // inconsistent *before* we start to update it so no other
                    // threads try to use it while it is out of date.
                    PoolInformation poolInformation = poolNameMap.get(dn);
                    if (poolInformation != null) {
                        poolInformation.setConsistent(false);
                        inconsistentPools.add(poolInformation);
                    }
                    PoolInformation updated = updatePoolFromLDAP(poolInformation, dn, a, false, dnToDenormalizedDNMap.get(dn));
                    // A newly created pool is recorded too, so the caller's finally marks it
                    // consistent.
                    if (poolInformation == null && updated != null)
                        inconsistentPools.add(updated);

                    if (updated != null && updated.isPoolConfigChanged()) {
                        Set<MachineInformation> machines = updated.getMachines();
                        for (MachineInformation machine : machines) {
                            machine.poolConfigChanged();
                            outOfSyncServers.add(machine.getNormalizedItemDn());
                        }
                    }
                } catch (NameNotFoundException nnfe) {
                    if(log.isDebugEnabled()) {
                        log.debug("Pool no longer found, converting to a delete: " + dn);
                    }
                    // Queue this one to be handled as a delete
                    missingPools.add(dn);
                }
            } catch (Exception e) {
                String msg = "Failed to update pool from LDAP: " + dn + ": " + e;
                log.warn(msg);
                if(log.isDebugEnabled()) {
                    log.debug(msg, e);
                }
            }
        }
        return outOfSyncServers;
    }

    protected void updateServersFromLDAP(DirContext context,
                                                        Set<String> modifiedServers,
                                                        Set<String> missingServers) throws Exception {
        List<String> skippedServers = new LinkedList<String>();
        // One change number is shared by every server read in this batch.
        long readChangeNumber = getNextChangeNumber();
        for (String dn : modifiedServers) {
            try {
                String rdn = Util.dnToRdn(dn, context.getNameInNamespace());
                try {
                    Long searchTime = TimeUtil.getElapsedTimeMillis();
                    Attributes machine = context.getAttributes(rdn);
                    updateServerFromLDAP(dn, machine, readChangeNumber, searchTime, skippedServers, false);
                } catch (NameNotFoundException nnfe) {
                    if(log.isDebugEnabled()) {
                        log.debug("Machine no longer found, converting to a delete: " + dn);
                    }
                    // Queue this one to be handled as a delete
                    missingServers.add(dn);
                }
            } catch (Exception e) {
                String msg = "Failed to update machine from LDAP: " + dn + ": " + e;
                log.warn(msg);
                if(log.isDebugEnabled()) {
                    log.debug(msg,e);
                }
            }
        }
        // Skipped servers are queued again as add/modify notifications, so a later pass reads
        // them.
        for(String dn : skippedServers) {
            ldapNotifications.add(new LDAPNotification(dn, LDAPNotification.ChangeType.AddModify, LDAPNotification.ChangeCategory.Servers));
        }
    }

    // Try to delete servers
    protected void deleteMissingServers(Set<String> missingServers, Long searchTime) {
        MachineInformation mInfo;
        for (String missingServerDn : missingServers) {
            mInfo = machineNameMap.get(missingServerDn);
            if(mInfo == null) {
                continue;
            }
            // A machine known only locally and not yet in LDAP as of searchTime is not deleted.
            if (mInfo.isLocalNotInLDAP(searchTime)) {
                if (log.isTraceEnabled()) {
                    log.trace("The Machine/VM " + mInfo.getNormalizedItemDn() + " isn't in LDAP. Skipping the onDeleted()");
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Handling deleted server: " + missingServerDn);
            }
            // On the local partition, an unmanaged machine under an old DN ending "dc=int" that
            // already exists under its converted DN is not unregistered when the old entry is
            // deleted.
            if (LdapPartitionUtil.getInstance().isHznLocalPartition() && (mInfo instanceof UnManagedMachineInformation) && missingServerDn.endsWith("dc=int")) {
                String newDn = Util.convertToNewDn(missingServerDn);
                MachineInformation newDNInfo = machineNameMap.get(newDn);
                if (newDNInfo != null) {
                     ((UnManagedMachineInformation) mInfo).setMarkedForUnregisterOnDelete(false);
                }
            }
            mInfo.onDeleted();
        }
    }

    // Try to delete pools
    protected void deleteMissingPools(Set<String> missingPools) {
        for (String missingPoolDn : missingPools) {
            PoolInformation poolInfo  = poolNameMap.get(missingPoolDn);
            if(poolInfo == null) {
                continue;
            }
            if(log.isDebugEnabled()) {
                log.debug("Pool no longer in LDAP, handling deletion: " + missingPoolDn);
            }
            poolInfo.onDeleted();
        }
    }

    private void putMachine(String machineDn, MachineInformation machineInformation) {
        MachineInformation previousMachineInformation = machineNameMap.put(machineDn, machineInformation);
        if (log.isTraceEnabled() && (null == previousMachineInformation)) {
            log.trace("Added new MachineInformation for " + machineDn);
        }
        // Read then invalidate, so a deferred AGENTINFO is replayed at most once. It runs only
        // after the machine is in machineNameMap, so the replay can find it.
        Message deferredAgentInfo = pendingAgentInfoMessages.getIfPresent(machineDn);
        pendingAgentInfoMessages.invalidate(machineDn);
        if (deferredAgentInfo != null) {
            log.debug("Replaying deferred AGENTINFO for {}",machineDn);
            parseAgentInfoMessage(deferredAgentInfo);
        }
    }

    private void putMachineInIpHostNumberMap(String machineDN, String ipHostNumber, MachineInformation machineInformation){
        PoolInformation poolInformation = machineInformation.getPoolInformation();
        // Only AWS- or CPE-provisioned pools are indexed by ipHostNumber, so findMachineWithName
        // finds no other machines. The key is lowercased to match the lookup.
        if(poolInformation != null && (poolInformation.isAwsProvisioned() || poolInformation.isCpeProvisioned()) && ipHostNumber != null){
            ipHostNumberToDNMap.put(ipHostNumber.toLowerCase(), machineDN);
        }
    }

    /**
     * Callbacks are copied under the lock and run outside it, so a callback can subscribe or
     * unsubscribe without deadlock.
     */
    private Set<INotify> copyCallbacks() {
        synchronized (callbacks) {
            return new HashSet<INotify>(callbacks);
        }
    }

    private Set<INotify> notifySyncStarted() {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for (INotify callback : localCallbacks) {
                callback.syncStarted();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Sync started");
        }
        // The snapshot is returned so syncDone reaches exactly the subscribers that got
        // syncStarted.
        return localCallbacks;
    }

    private void notifySyncDone(Set<INotify> syncStartedSubscribers) {
        if (null != syncStartedSubscribers) {
            for (INotify callback : syncStartedSubscribers) {
                callback.syncDone();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Sync done");
        }
    }

    private void notifyUpdateMachine(MachineInformation machineInformation) {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for (INotify callback : localCallbacks) {
                callback.updateMachine(machineInformation);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Update machine: " + machineInformation.getNormalizedItemDn());
        }
    }

}
