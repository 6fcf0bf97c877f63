package com.solbevo.vdi.desktopcontroller;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.pendingoperations.ConfigureExtraConfigPO;
import com.solbevo.vdi.vcsupport25.DatastoreSelectorCached25;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vdi.vlsivc.vsansupport.PBMClient;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Driver that polls one vCenter, identified by dn, and reconciles the VMs of its pools with what
 * vCenter reports. Each pass also starts the power, extraConfig, CBRC and customization-timeout
 * work for those VMs.
 */
public class VirtualCenterDriver extends Driver {
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    /** Logger for audit events */
    private final EventLogger events = new EventLogger();

    /**
     * 10 * 60 * 1000 = 600000 ms, the customization timeout for NGVC pools that are not sysprep
     * pools.
     */
    private long cloneprepCustomizationTimeout = 10 * 60 * 1000;
    /**
     * 60 * 60 * 1000 = 3600000 ms, the customization timeout for sysprep NGVC pools.
     */
    private long ngvcSysprepCustomizationTimeout = 60 * 60 * 1000;

    private String vcUsername;
    private String vcPassword;
    private String vcUrl;

    protected ServiceConnection25 serviceConnection25;

    /**
     * Used to listen for service connection status change events
     */
    private VCServiceStatusListener vcServiceStatusListener;

    /** Handler for Vsan Policy connections */
    protected PBMClient pbmClient;

    /** Indicates timestamp when datastore checks were last done. */
    private long lastDatastoreCheckTS = 0L;

    /** True if NGVC for this Virtual Center was successfully initialized. */
    private volatile boolean isNgvcInitializedForVC = false;

    /** True if NGVC is running */
    private volatile static boolean isNgvcRunning = false;

    /**
     * Represents last-known feature-set for NGVC under this virtual center.
     */
    private BigInteger featureSetVal = Feature.getDefaultFeatureSet();

    /**
     * indicates whether cleanup of NGVC parent vms is pending
     */
    private boolean cleanupParentVmsOp = false;

    /**
     * Empty until the first refresh, which happens only on the managing node when NGVC is running
     * and EDRS is supported.
     */
    private Map<String, Integer> clusterProvLimits = Collections.emptyMap();
    /**
     * Starts at 0, so the first eligible pass always queries the limits.
     */
    private long lastLimitsUpdateTime;
    /**
     * Its vcConnectionSpec is nulled when connection details change and rebuilt lazily before the
     * limits are queried.
     */
    private ProvisioningLimitsSpec provLimitsSpec = getDefaultLimitsSpec();

    /**
     * Main loop of the driver thread
     */
    public void run() {
        // Used only for the one-time debug message that reports how long initialization took.
        long start = System.currentTimeMillis();

        log.debug("VirtualCenterDriver starting for " + dn);
        events.addInstanceAttribute(EventAttribute.PROP_VC_ID, Util
                .nameFromDn(dn)); 

        Thread missingVMsScanner = null;
        Thread requiredOpsResubmissionThread = null;
        Thread cbrcValidateVmsThread = null;
        Thread networkLabelsSyncThread = null;

        try {
            initializeVCConnections();

            if (cancelled) {
                return;
            }

            // Cleared only after the connections are set up and the driver was not cancelled
            // meanwhile.
            temporarilyDisabled = false;

            //initialize ngvc for tracker if it's on this node
            if (DesktopTracker.getInstance().isManagingThisDriver(this)) {
                // NGVC is initialized only on the node whose tracker manages this driver; the main
                // loop re-checks this on every pass.
                initializeNgvcIfNeeded();
            }

            requestPendingOperations();

            // wait for dependencies to be initalized
            while (!cancelled && !dependenciesInitialized()) {
                // Polls every 2 seconds, re-reading LDAP, until the dependencies are ready or the
                // driver is cancelled.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Interruption expected on shutdown
                }

                readLdapParametersAndEntries();
            }

            rePropagateForThisDriver();

            // Validate that the VMs still exist.
            validateVMs();

            if (cancelled) {
                return;
            }

            // Kick off thread to detect missing VMs
            missingVMsScanner = startMissingVMScanner();

            requiredOpsResubmissionThread = new Thread("RequiredOps-" + guid) {
                public void run() {
                    runResubmitLoop();
                }
            };
            requiredOpsResubmissionThread.start();

            // Start CBRC Validate VMs
            cbrcValidateVmsThread = cbrcStartValidateVms();
            
            // Start Network Labels sync
            networkLabelsSyncThread = startNetworkLabelSync();

            /*
             * Start of main VC driver loop
             */
            while (!cancelled) {
                try {
                    // re-read LDAP parameters
                    readLdapParametersAndEntries();

                    if (cancelled) {
                        return;
                    }

                    // True only when the LDAP-read credentials or URL differ from what the
                    // connection already holds.
                    boolean updateNeeded = serviceConnection25.updateDetails(vcUsername,
                            vcPassword, vcUrl);
                    if (updateNeeded) {
                        // vc connection details changed, mark the connection
                        // spec as dirty so that it is rebuilt.
                        provLimitsSpec.vcConnectionSpec = null;
                    }

                    // The PBM client is refreshed only on a change, and only if one was created.
                    if (pbmClient != null && updateNeeded) {
                        pbmClient.forceUpdateDetails(vcUsername, vcPassword, vcUrl);
                    }

                    // isInitialized() stays false until a full pass reaches setInitialized, so
                    // this logs only before the first successful pass.
                    if (log.isDebugEnabled() && !isInitialized()) {
                        log.debug("VirtualCenterDriver connections initialised for "
                            + dn + " in "
                            + (System.currentTimeMillis() - start) + "ms");
                    }

                    /*
                     * First, fetch the VM details from VC and the VM Moids from ldap
                     */
                    Map<String, VcVmQuery> vcState = new HashMap<>();
                    Set<String> datastores = new HashSet<>();

                    // Fills both collections in place; the state map is keyed by VM moid and is
                    // looked up by moid for the rest of the pass.
                    fetchVmsAndDatastores(vcState, datastores);
                    if (cancelled) {
                        return;
                    }

                    /*
                     * Second, determine the moids that are missing and query VC for
                     * additional details to the Vm state list
                     */
                    determineMissingMoids(vcState);
                    if (cancelled) {
                        return;
                    }

                    populateVmVcState(vcState);

                    // Handle the Datastore collection cases
                    if ((System.currentTimeMillis() - lastDatastoreCheckTS) > (5 * 60 * 1000)) {
                        // An empty or null set skips the query but still resets the timestamp
                        // below.
                        if ((datastores != null) && (!datastores.isEmpty())) {
                            queryDatastores(datastores);
                        }
                        // Limits datastore queries to one every 5 minutes (300000 ms) of
                        // wall-clock time.
                        lastDatastoreCheckTS = System.currentTimeMillis();
                    }

                    if (cancelled) {
                        return;
                    }

                    /*
                     * Finally iterate over the set of VM dn's and their moids and
                     * update their status accordingly
                     */

                    Enable();

                    // Counters are per pass. outstandingPowerOps is shared by every pool below, so
                    // reconfigurations and extraConfig changes started for one VM count against
                    // the limit for later VMs.
                    int outstandingPowerOps = 0;
                    int reconfigsNotAttempted = 0;
                    int reconfigsChecked = 0;

                    /*
                     * Count outstanding power operations in PendingOps; VM
                     * reconfigurations are limited by the same power limit.
                     */
                    for (Object pendingOperationEntryObject : pendingOperationSet.entrySetByVmPath()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, PendingOperation> pendingOperationEntry = (Map.Entry<String, PendingOperation>) pendingOperationEntryObject;
                        // Only operations on VMs that already exist and whose moid vCenter
                        // reported in this pass are counted. The rest neither count toward the
                        // power limit nor get the suspended callback.
                        if ((pendingOperationEntry.getValue().vmInfo != null) &&
                            (!pendingOperationEntry.getValue().vmInfo.isBeingCreated())) {
                            VcVmQuery queryItem = vcState.get(pendingOperationEntry.getValue().vmInfo.getMoid());
                            if (queryItem != null) {
                                if ("suspended".equalsIgnoreCase(queryItem.powerState)) {
                                    pendingOperationEntry.getValue().OnFoundSuspended();
                                }
                                if (PendingOperationSet.isPowerOperation(pendingOperationEntry.getValue().operationType)) {
                                    outstandingPowerOps++;
                                }
                            }
                        }
                    }
                    if (cancelled) {
                        return;
                    }

                    // The broker key and its hash are read once per pass and handed to every
                    // reconfigureVm call below.
                    MessageSecurityHandler msHandler = JMSMessageSecurity.getHandler();
                    String brokerPublicKey = msHandler.getBrokerPublicKeyString();
                    String brokerPublicKeyHash = JMSMessageSecurity.stringToConfigurationHash(brokerPublicKey);
                    // Recomputed every pass because managing ownership can move between nodes. A
                    // node that loses it disables and schedules shutdown of its NGVC work in the
                    // else branch.
                    onManagingNode = DesktopTracker.getInstance().isManagingThisDriver(this);
                    if (onManagingNode) {
                        initializeNgvcIfNeeded();
                        if (isNgvcRunning) {
                            // Gather cluster limits
                            if (Feature.EDRS.isSupported(featureSetVal)) {
                                // create connection spec if not already created.
                                if (provLimitsSpec.vcConnectionSpec == null) {
                                    provLimitsSpec.vcConnectionSpec = NgvcHelper.buildVcConnectionSpec(this);
                                }

                                // Cluster provisioning limits are refreshed at most once every 90
                                // * 1000 = 90000 ms. Between refreshes, the previous map is kept.
                                if (System.currentTimeMillis() - lastLimitsUpdateTime > 90 * 1000) {
                                    clusterProvLimits = queryClusterProvLimits();
                                    lastLimitsUpdateTime = System.currentTimeMillis();
                                }
                            }

                            if (cleanupParentVmsOp) {
                                removeNgvcParentVms();
                            }
                        }
                    } else {
                        disableNgvcBackgroundTasksIfNeeded();
                        scheduleNgvcShutdownIfNeeded();
                    }

                    for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                        Set<VmInformation> vmSet = null;
                        // A pool whose read lock cannot be taken is skipped for this pass only.
                        if (!poolInfo.lockForRead()) {
                            log.fatal("Unable to lock pool "
                                + poolInfo.getItemDn() + " whilst fetching VM list");
                            continue;
                        } else {
                            // The lock is held only while fetching the set. The VMs are iterated
                            // after it is released.
                            try {
                                vmSet = poolInfo.getVms();
                            } finally {
                                poolInfo.releaseReadLock();
                            }
                        }

                        if (vmSet == null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Did not obtain set of Vms for " + poolInfo.getName());
                            }
                            continue;
                        }

                        // Read once per pool, so every VM in the pool uses the same blackout
                        // decision for this pass.
                        boolean cbrcPoolBlackout = poolInfo.isCurrentlyBlackedOut();

                        for (VmInformation vmInfo : vmSet) {
                            VcVmQuery queryItem = vcState.get(vmInfo.getMoid());
                            if (queryItem == null) {
                                continue;
                            }

                            // Replaced on every pass with the values from the latest vCenter
                            // query.
                            vmInfo.agentStatusValues = queryItem.agentStatusValues;

                            String powerState = queryItem.powerState;

                            // A live VM that VC reports powered off or suspended
                            // since the last agent message is marked OFFLINE.
                            if (!vmInfo.isInTransition() && vmInfo.isAlive()) {
                                // Applies only when vCenter's lastUpdated is newer than the last
                                // agent message status, so an agent message newer than the query
                                // keeps the VM online.
                                if (vmInfo.getLastAgentMessageStatus() < queryItem.lastUpdated) {
                                    if ("poweredoff".equalsIgnoreCase(powerState)
                                        || "suspended".equalsIgnoreCase(powerState)) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("VM " + vmInfo.getName() + " is in power state " + powerState +
                                                " since the last agent update. Marking as OFFLINE.");
                                        }
                                        vmInfo.markAgentOffline();
                                    }
                                }
                            }

                            // Update the power state of VMs that are not alive
                            if (!vmInfo.isBeingCloned() && !vmInfo.isInTransition() && !vmInfo.isAlive()) {
                                // A null moid ends all handling for this VM in this pass,
                                // including reconfiguration, the SVI lookup and the customization
                                // checks.
                                if (queryItem.moid == null) {
                                    continue;
                                }

                                if ("poweredon".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(true);
                                    vmInfo.setSuspended(false);
                                    // If vm is customizing and in paused state,
                                    // pause state will be released here
                                    if (vmInfo.isCustomizing() && vmInfo.isHoldCustomization()) {
                                        vmInfo.setHoldCustomization(false);
                                    }
                                } else if ("suspended".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(false);
                                    vmInfo.setSuspended(true);
                                } else if ("poweredoff".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(false);
                                    vmInfo.setSuspended(false);
                                    VM.VmState vmState = vmInfo.getVmState();
                                    // Only LOGOUT is moved to READY. Other states of a powered-off
                                    // VM are left unchanged.
                                    if ((vmState == VM.VmState.LOGOUT)) {
                                        // a logged out VM that VC reports as powered off
                                        // goes back to READY
                                        try {
                                            // Failure is ignored, so the loop continues with the
                                            // remaining checks for this VM.
                                            vmInfo.publishStateChange(VmInformation.VmState.READY);
                                        } catch (Exception e) {
                                            // Ignore the exception. Probably, vm state was changed.
                                        }
                                    }
                                } else {
                                    // Unrecognized non-blank states are ignored without logging.
                                    // Only blank ones produce a warning.
                                    if (StringUtils.isBlank(powerState)) {
                                        log.warn("Empty power state for VM: "
                                                + vmInfo.getVmPath() + ", MOID: " + vmInfo.getMoid());
                                    }
                                }
                            }

                            /*
                             * Nothing to do for VMs that are still being created.
                             */
                            if (onManagingNode && !vmInfo.isBeingCreated() && (powerState != null)) {
                                // VM reconfiguration
                                // Limit the number of outstanding power operations

                                if ((vmPowerLimit > 0) && (outstandingPowerOps >= vmPowerLimit)) {
                                    // vmPowerLimit <= 0 means no limit. Otherwise a VM is not
                                    // considered once outstanding operations reach the limit, e.g.
                                    // limit 5 with 5 outstanding means no reconfiguration check.
                                    reconfigsNotAttempted++;
                                } else {
                                    // A true result is counted as a new power operation. Every
                                    // attempt, successful or not, counts as checked.
                                    if (reconfigureVm(vmInfo, queryItem.machineIdFiltered,
                                            brokerPublicKey, brokerPublicKeyHash)) {
                                        outstandingPowerOps++;
                                    }
                                    reconfigsChecked++;
                                }

                                /**
                                 * Set extraConfig and check CBRC for VC/SVI pools.
                                 */
                                if (!poolInfo.getPoolType().isNgvcProvisioned()) {
                                    // set extraConfig details
                                    if ("poweredoff".equalsIgnoreCase(powerState)
                                            && ((vmPowerLimit <= 0) || (outstandingPowerOps < vmPowerLimit))) {
                                        // Only powered-off VMs in non-NGVC pools get extraConfig
                                        // updates, and only while under the power limit. Each
                                        // started update consumes one slot of that limit.
                                        PendingOperation.ExtraConfigChanges extraConfig = getUpdatedExtraConfig(vmInfo);
                                        if (extraConfig.hasChanges()) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("getUpdatedExtraConfig detected updated extraConfig for "
                                                        + vmInfo.getNormalizedItemDn() + ", updating " + vmInfo.getName());
                                            }

                                            ConfigureExtraConfigPO.startConfig(
                                                    this,
                                                    vmInfo.getPoolInformation(),
                                                    vmInfo, extraConfig, false);
                                            outstandingPowerOps++;
                                        }
                                    }

                                    // check CBRC.
                                    if (serviceConnection25.supportsCBRC()) {
                                        // During a pool blackout only the digest staleness check
                                        // runs. The full digest check runs outside blackout.
                                        if (cbrcPoolBlackout) {
                                            cbrcAreDigestsOutOfDate(vmInfo,
                                                    poolInfo);
                                        } else {
                                            checkCbrcDigests(vmInfo, poolInfo,
                                                    queryItem);
                                        }
                                    } // supportsCBRC
                                }
                            }

                            // Runs for any powered-on VM on the managing node, including VMs still
                            // being created.
                            if (onManagingNode && "poweredon".equalsIgnoreCase(powerState)) {
                                // check and start SE-Sparse disk shrink process
                                checkAndStartSeSparseSpaceReclamation(vmInfo, poolInfo);
                            }

                            // If the SVI operation cannot be read, the rest of this VM's handling
                            // is skipped, including the customization timeout checks.
                            SVIConstants.SviOperation operation = null;
                            try {
                                operation = vmInfo.getSviPendingOperation();
                            } catch (Exception e) {
                                String msg = "Unable to retrieve SviPendingOperation for VM "
                                        + vmInfo.getName() + ": "
                                        + e.getMessage();
                                log.error(msg);
                					log.debug(msg, e);
                                continue;
                            }

                            if (vmInfo.isCustomizing()) {
                                // A newer boot time resets the powered-on-for-customization timestamp
                                if (queryItem.lastBootTime > vmInfo.getLastBootTime()) {
                                    // A boot time newer than the one recorded marks a new boot
                                    // during customization, so the powered-on-for-customization
                                    // timestamp restarts from now.
                                    vmInfo.setLastBootTime(queryItem.lastBootTime);
                                    long currentTime = System.currentTimeMillis();
                                    if (log.isTraceEnabled()
                                            && vmInfo.getPoweredOnForCustomizationTS() > 0) {
                                        log.trace("Updating poweredOnForCustomizationTS for VM "
                                                + vmInfo.getName()
                                                + ". Difference is "
                                                + (currentTime - vmInfo.getPoweredOnForCustomizationTS()) + " mSecs");
                                    }
                                    vmInfo.setPoweredOnForCustomizationTS(currentTime);
                                }
                                //set customization timeouts only when vm is powered-on
                                if ("poweredon".equalsIgnoreCase(powerState)) {
                                    // Timeouts are evaluated only while vCenter reports the VM as
                                    // powered on.
                                    markCustomizationTimeouts(poolInfo, vmInfo, queryItem);
                                }
                            }

                            // A cancellation leaves the VM loop, then the pool loop, and the check
                            // after the summary returns.
                            if (cancelled) {
                                break;
                            }
                        }

                        if (cancelled) {
                            break;
                        }
                    }

                    if (log.isDebugEnabled() && ((reconfigsNotAttempted > 0) || (reconfigsChecked > 0))) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("VMs checked for reconfiguration: ");
                        sb.append(reconfigsChecked);
                        sb.append("; not checked for reconfiguration: ");
                        sb.append(reconfigsNotAttempted);
                        if (reconfigsNotAttempted > 0) {
                            sb.append(" as outstanding power ops (");
                            sb.append(outstandingPowerOps);
                            sb.append(") >= limit (");
                            sb.append(vmPowerLimit).append(")");
                        }
                        log.debug(sb);
                    }

                    if (cancelled) {
                        return;
                    }

                    rePropagateForThisDriver();

                    // Reached only when a full pass completes without exception or cancellation.
                    setInitialized(true);
                } catch (VmException25 vme) {
                    log.error("VirtualCenterDriver for " + vcUrl + " encountered an error", vme);
                    // Only VmException25 disables the driver. Any other exception is logged, and
                    // the loop sleeps and retries.
                    Disable("Exception in run loop");
                } catch (Exception npe) {
                    log.error("Exception in VirtualCenterDriver loop: " + npe, npe);
                }

                // Each pass waits a randomized delay before the next one.
                long randomPollDelay = getRandomizedPollDelay();

                try {
                    Thread.sleep(randomPollDelay);
                } catch (InterruptedException e) {
                    log.debug("Interrupted " + e, e);// Ignore this exception ...
                    // An interrupt ends the loop only when cancellation is set; otherwise polling
                    // continues.
                    if (cancelled) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            log.error("Exception in VirtualCenterDriver thread: " + e, e);
            return;
        } catch (Error e) {
            log.error("Error in VirtualCenterDriver thread: " + e, e);
            // Errors are rethrown after the finally block runs. Other Throwables end the thread
            // quietly after logging.
            throw e;
        } catch (Throwable t) {
            log.error("Throwable in VirtualCenterDriver thread: " + t, t);
            return;
        } finally {
            log.debug("VirtualCenterDriver stopping: cancelled=" + cancelled);

            // Set before interrupting the helper threads so their loops see cancellation when
            // woken.
            cancelled = true;

            if (missingVMsScanner != null) {
                try {
                    missingVMsScanner.interrupt();
                } catch (Exception e) {
                }
            }

            if (requiredOpsResubmissionThread != null) {
                try {
                    requiredOpsResubmissionThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (cbrcValidateVmsThread != null) {
                try {
                    cbrcValidateVmsThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (networkLabelsSyncThread != null) {
                try {
                    networkLabelsSyncThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (serviceConnection25 != null) {
                if (vcServiceStatusListener != null) {
                    // The status listener is removed before the shared connection instance for
                    // this dn is released.
                    ServiceConnection25.removeStatusListener(vcServiceStatusListener);
                    vcServiceStatusListener = null;
                }
                // The connection field is nulled so later cleanup steps do not reuse it.
                ServiceConnection25.exitInstance(dn);
                serviceConnection25 = null;
            }

            if (pbmClient != null) {
                PBMClient.exitInstance(dn);
                pbmClient = null;
            }

            if (isNgvcInitializedForVC) {
                // NGVC is shut down only if it was initialized for this VC.
                shutdownNgvcNow();
            }

            DatastoreSelectorCached25.removeCacheInstance(this.getName());

            if (thePoolManager != null) {
                thePoolManager.removeDriver(this);
                thePoolManager = null;
            }

            DirContext context = null;
            try {
                context = ldap.getLdapContext();
                try {
                    // If the VC's properties entry still exists in LDAP, the driver is only
                    // stopping, not being removed, so the federated manager task keeps running. A
                    // NamingException is treated as the entry being gone.
                    String shortDn = "cn=" + guid + "," + "ou=virtualcenter,ou=properties";
                    context.getAttributes(shortDn);
                    log.debug("VC " + dn + " still exists, will not stop Federated Manager Task.");
                } catch (NamingException vcDoesNotExist) {
                    // the entry does not exists, so stop the manager task
                    FederatedManagerTask.FederatedManagerTaskFactory.stopManagerTask(this);
                }
            } catch (Exception e1) {
                log.error(e1.getMessage());
                log.debug(e1.getMessage(), e1);
            } catch (Throwable e1) {
                log.error(e1.getMessage(), e1);
            } finally {
                // The context is closed here whether the lookup succeeded or threw.
                Util.closeContext(context, false);
            }

            Stop();

            TomcatWorkItem.RemoveClient(this);
            log.debug("VirtualCenterDriver stopped");
        }
    }

    /**
     * Decides from the agent's error code and customization state whether to report a networking
     * error or check the customization timeout. Expects agentStatusValues to be non-null.
     */
    private void markCustomizationTimeouts(PoolInformation poolInfo, VmInformation vmInfo, VcVmQuery queryItem) {
        log.trace("Inside check for VM {} stuck in customization state", new Object[]{vmInfo.getName()});
        String agentErrorCode = queryItem.agentStatusValues.get(VmInformation.AgentAttribute.ERROR_CODE.toString());
        String customizationState = queryItem.agentStatusValues.get(VmInformation.AgentAttribute.CUSTOMIZATIONSTATE.toString());

        // An absent error code always leads to the timeout check. A present one does so only when
        // the state is "success".
        if (agentErrorCode != null) {
            if (!agentErrorCode.equals("0")) {
                log.debug("VM:{} is in error state. ErrorCode:{}. CustomizationState: {}",
                        new Object[]{vmInfo.getName(), agentErrorCode, customizationState});
            }
            // This literal is matched before parsing. Integer.parseInt would reject it with radix
            // 16 because it exceeds Integer.MAX_VALUE. It ends processing without a timeout check.
            if (agentErrorCode.equals("ffffffff")) {
                vmInfo.reportCustomizationError("networking");
                return;
            } else {
                try {
                    // The parsed value is discarded. A code that is not valid hex is only logged
                    // at debug level and processing continues.
                    Integer.parseInt(agentErrorCode, 16);
                } catch (NumberFormatException e) {
                    log.debug("Invalid errorcode returned by View Agent: " + agentErrorCode);
                }
            }
            if ("success".equalsIgnoreCase(customizationState)) {
                checkAndMarkCustomizationTimeouts(vmInfo, poolInfo);
            }
        } else {
            log.trace("VM is in customization state:{}. Agent returned no error", new Object[]{customizationState});
            checkAndMarkCustomizationTimeouts(vmInfo, poolInfo);
        }
    }

    private void checkAndMarkCustomizationTimeouts(VmInformation vmInfo, PoolInformation poolInfo) {
        // 0 means no start time recorded, so the first check stamps the start and reports 0 ms
        // elapsed.
        if (vmInfo.getCustomizationStartedTS() == 0L) {
            vmInfo.setCustomizationStartedTS(System.currentTimeMillis());
        }
        // Elapsed time is wall-clock time, so it still counts across passes in which the VM was
        // not powered on.
        long timeInCustomizationState = System.currentTimeMillis() - vmInfo.getCustomizationStartedTS();
        if (log.isTraceEnabled()) {
            log.trace("VM " + vmInfo.getName() + " has been in customization state for "
                    + timeInCustomizationState / 1000 + " secs");
            if (!vmInfo.isPoweredOn()) {
                log.trace("VM " + vmInfo.getName() + " is not powered-on");
            }
        }

        // NGVC pools time out after 600000 ms, or 3600000 ms for sysprep. VC pools that are not
        // SVI pools time out after 120 * 60 * 1000 = 7200000 ms, and only when a customization
        // spec is set. Other pools never time out here.
        if (poolInfo.getPoolType().isNgvcProvisioned()) {
            boolean isSysprep = poolInfo.isSysprepNgvcPool();
            long customizationTimeout = isSysprep ? ngvcSysprepCustomizationTimeout : cloneprepCustomizationTimeout;
            if (timeInCustomizationState > customizationTimeout) {
                log.debug("VM: " + vmInfo.getName() + " timed out in customization state. Customization start time: "
                        + vmInfo.getCustomizationStartedTS() + ". In Customization state for "
                        + timeInCustomizationState + " msecs.  Customization method: "
                        + (isSysprep ? "sysprep" : "cloneprep"));
                vmInfo.reportCustomizationError("timeout");
            }
        } else if (poolInfo.getPoolType().isVcProvisioned() && !poolInfo.getPoolType().isSviProvisioned()) {
            // VC clones with a customization spec time out after two hours
            if (StringUtils.isNotBlank(vmInfo.getVmTemplateCustomizationSpec()) && timeInCustomizationState > 120 * 60 * 1000) {
                // The timeout is reported on every later pass while the VM stays in customization
                // and powered on, because the start time is not reset here.
                log.debug("VM: " + vmInfo.getName() + " timed out in customization state");
                vmInfo.reportCustomizationError("timeout");
            }
        }
    }

}
