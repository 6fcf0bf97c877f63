package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ComputePolicy;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.ReclaimVmSpacePO;
import com.solbevo.vdi.vccache.VcCacheFederatedTask;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.VirtualMachineToolsRunningStatus;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.naming.directory.Attributes;

public class VirtualCenterDriver extends Driver
{
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    /*
     * This is the timeout which will prevent deadlocks if suspend and poll is broken.
     */
    private long    pollSuspendTimeout     = 90*1000;

    /*
     * These two are for suspend/resume polling.
     */
    private long    pollSuspendTime        = 1000; // poll interval

    private String  vcUrl;

    /*
     * Service connection object to vVC
     */
    protected ServiceConnection25 serviceConnection25;

    /*
     * Maximum number of allowed NGVC VM provisionings on this VC.
     */
    protected int vmNgvcProvisionLimit       = 20;

    /*
     * Maximum number of allowed VM refitting/re-customizations on this VC.
     */
    protected int vmAllRefitLimit            = 12;

    /*
     * Maximum number of allowed VM refitting/re-customizations after a warning on this VC.
     */
    protected int vmWarningThenRefitLimit    = 6;

    /*
     * Maximum number of allowed digest calculations on this VC.
     */
    private int vmDigestLimit                = 50;

    /*
     * Maximum number of allowed space reclamation on this VC.
     */
    private int vmSpaceReclamationLimit      = 12;

    /*
     * Maximum number of parallel priority power operations for this VC.
     */
    protected int vmPriorityPowerOpLimit     = vmPowerLimit;

    /*
     * Config NVP to force maxperf gpu setting on all machines in this pool/vc if a single gpu profile is being used
     * NOTE: This is the config NVP, if it is not set, the value will be null.
     */
    private Boolean maxPerfForSingleGpuProfile = null;

    /*
     *  Compute policies applied to the VMs
     */
    private Set<ComputePolicy> computePolicies =  ComputePolicy.getComputePolicies(null);
    
    /*
     *  Config NVP to fail replica for any monf entities
     */
    private boolean failReplicaOnCbrcMonf = false; 

    /*
     * Indicates whether background tasks are enabled on NGVC *for this VC*
     */
    private volatile boolean ngvcBackgroundTasksEnabled = false;

    /*
     * Used for synchronizing enabling and disabling of NGVC background tasks.
     */
    private static Object ngvcLock = new Object();

    /*
     *  Flag to check if seSparse space reclamation should be attempted
     */
    private boolean seSparseReclamationEnable = false;

    private BigInteger featureSetVal = Feature.getDefaultFeatureSet();

    // Flag used to check if NGVC parent VMs cleanup has to be triggered or not
    private boolean cleanupParentVmsOp = false;

    // VC Provision limits returned from endpoint via getProvisionLimits call
    private Map<String, Integer> clusterProvLimits = Collections.emptyMap();

    // VC provisioning limits spec needed to call getProvisionLimits
    private ProvisioningLimitsSpec provLimitsSpec = getDefaultLimitsSpec();

    // per-VC limit on concurrent customizing VMs, for an IC sysprep NGVC pool
    private int icSysprepCustomizingLimit = 0;

    private List<String> archivalDatastores = null;

    private int vmArchivingLimit = 5;

    protected static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();

    /**
     * This stays null until cbrcStartValidateVms runs on a connection that supports CBRC.
     */
    private LinkedBlockingQueue<VmInformation> vmsToValidate = null;

    // Reads the common configuration from ADAM
    private static CommonConfiguration getCommonConfig() throws VmException25 {
        // A missing manager, an ADAM error and a missing COMMON entry all end in VmException25; an
        // ADAM error is only logged, and then the null check turns it into that exception.
        ADAMCommonConfigManager configMgr = ADAMCommonConfigManager.Factory
                .getInstance();
        if (configMgr == null) {
            throw new VmException25("Unable to retrieve common config manager.");
        }
        VDIContext defaultCtx = null;
        CommonConfiguration commonCfg = null;

        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            commonCfg = configMgr.getById(defaultCtx, "COMMON");
        } catch (ADAMServerException e) {
            log.error("Failed to get CommonConfiguration.");
        } finally {
            // The context is released whether or not the lookup succeeded.
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        if (commonCfg == null) {
            throw new VmException25("Unabled to retrieve common config information.");
        }
        return commonCfg;
    }

    private Thread cbrcStartValidateVms() {
        if (!getServiceConnection25().supportsCBRC()) {
            // Without CBRC support no thread is started and vmsToValidate stays null, so anything
            // that adds to it must allow for null.
            return null;
        }
        // The queue must exist before the thread starts, because run() reads the field directly.
        vmsToValidate = new LinkedBlockingQueue<>();

        Thread t = new Thread("CBRC-Validate-VMs-" + guid) {
            public void run() {
                // take() blocks, so cancelled is seen only after the next item arrives or the
                // thread is interrupted. Each item's exceptions are caught so one VM cannot end
                // the loop.
                while (!cancelled) {
                    try {
                        VmInformation vmInfo = vmsToValidate.take();
                        cbrcDoValidateDigests(vmInfo);
                    } catch (InterruptedException e) {
                        log.debug("CBRC validate VMs thread interrupted");
                    } catch (Exception e) {
                        log.error("CBRC validate VMs thread caught Exception: " + e);
                        log.debug("CBRC validate VMs thread caught Exception", e);
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /*
     * Add network label sync timer
     */
    private Thread startNetworkLabelSync() {

        CommonConfigCache configCache = CommonConfigCache.getInstance();

        Thread runVmsNlUpdate = new Thread("NetworkLabelSync-" + guid) {
            public void run() {
                while (!cancelled) {
                    try {
                        // how often the thread runs
                        int interval = configCache.getIntNVP("cs-networklabelsyncMS", 600000);
                        Thread.sleep(interval);
                        if (configCache.isNetworkLabelSyncDisabled()) {
                            log.trace("Network label sync is disabled");
                            continue;
                        }
                        // Only the cluster controller node refreshes labels; other nodes just keep
                        // sleeping.
                        if (!taskController.isNodeClusterController()) {
                            continue;
                        }
                         // refresh network labels of all vCenter managed
                         // machines in the DesktopTracker cache
                        Collection<MachineInformation> mInfos = DesktopTracker.getInstance().getAllMachines();
                        for (MachineInformation mInfo : mInfos) {
                            // Machines not managed by vCenter, or not VmInformation, are skipped.
                            if (mInfo.isVCManaged() && mInfo instanceof VmInformation) {
                                ((VmInformation) mInfo).refreshVCenterUpdateForNetworkLabels(false);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not stop the thread; the loop checks cancelled again
                        // and sleeps once more.
                        log.debug("NetworkLabelSync interrupted {}", e);
                    } catch (Exception e) {
                        log.error("NetworkLabelSync caught Exception: {}", e);
                    }
                }
            }
        };

        runVmsNlUpdate.start();
        return runVmsNlUpdate;
    }


    public long getPollSuspendTimeout() {
        return pollSuspendTimeout;
    }

    /**
     * Poll interval in ms; with the 90000 ms suspend timeout this allows about 90 polls before
     * giving up.
     */
    public long getPollSuspendTime() {
        return pollSuspendTime;
    }

    private boolean isGuestEligibleForSpaceReclamation(VmInformation vmInfo) {

        if (vmInfo == null) {
            return false;
        }

        //Get vm properties based on query constants
        final String [] queries = {"guest.toolsRunningStatus", "config.guestId", "summary.runtime.host"};
        // Results are indexed in the same order as queries: 0 is the tools status, 1 the guest id
        // and 2 the runtime host.
        Object [] properties = null;
        try {
            VmController25 vmController25 =
                    new VmController25(vmInfo.getMoid(), null, serviceConnection25);

            properties = vmController25.getProperties(queries);
        } catch (VmException25 e) {
            if (log.isDebugEnabled()) {
                log.debug("vm:" + vmInfo.getMoid() + " guest validation for space reclamation caught Exception:" + e);
            }
            return false;
        }

        //Ensure all query results correspond to all query members
        if (properties == null || properties.length != queries.length) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guest properties for space reclamation");
            }
            return false;
        }

        if (!(properties[0] instanceof String) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guest tools running status");
            }
            return false;
        }

        if (!(properties[1] instanceof String) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guestId");
            }
            return false;
        }

        if (!(properties[2] instanceof ManagedObjectReference) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query runtime host");
            }
            return false;
        }

        // If tools are not running, we need to bail out.
        String toolsRunningStatus = ((String)properties[0]);
        String guestToolsRunning =
            VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value();

        if (!guestToolsRunning.equals(toolsRunningStatus)) {
            if (log.isTraceEnabled()) {
                log.trace("vm:" + vmInfo.getMoid() + " Skipping reclamation - VM tools are not running");
            }
            return false;
        }

        String guestId = (String)(properties[1]);
        // Non-Win8 guests are eligible once tools are running. Win8 guests also need the host's
        // product version to support reclamation.
        if (VCUtils.isGuestOSWin8(guestId)) {
            // If it is win8 guest then we will proceed only if underlying esx version supports it.
            ManagedObjectReference hostRef = (ManagedObjectReference)(properties[2]);
            try {
                CachedHostSystem hostcache = CachedHostSystem.get(guid, hostRef.getValue());
                // A host that is missing from the VC cache, or a null entry, makes the VM
                // ineligible rather than failing.
                if (hostcache == null ||
                        !VCUtils.hostSupportsWin8SpaceReclamation(hostcache.getConfigProductVersion())) {
                    return false;
                }
            } catch (NotInCacheException e) {
                log.info("Host " + hostRef.getValue() + " no longer in VC cache.");
                return false;
            }

        }

        return true;
    }

    private void checkAndStartSeSparseSpaceReclamation(VmInformation vmInfo, PoolInformation poolInfo) {

        // The cheap local checks come first. isGuestEligibleForSpaceReclamation queries VC, so it
        // runs last and only for powered-on READY VMs.
        if (!seSparseReclamationEnable) {
            return;
        }

        if (vmInfo == null || poolInfo == null) {
            return;
        }

        if (poolInfo.isDisabled()) {
            return;
        }

        if (!GetPoolManager().isSeSparseGlobalEnabled()) {
            return;
        }

        if (!poolInfo.isSeSparseFormatEnabled() ) {
            return;
        }

        // A threshold of 0 or less turns off seSparse reclamation for the pool.
        if (poolInfo.getSeSparseThreshold() <= 0) {
            // Value of 0 or below disables seSparse threshold
            return;
        }

        if (!vmInfo.needsSpaceReclamation()) {
            return;
        }

        // An explicit reclamation request overrides the pool's blackout window; otherwise nothing
        // starts while the pool is blacked out.
        if (!poolInfo.isCurrentlyBlackedOut() ||
                vmInfo.needsExplicitSpaceReclamation()) {
            // Not current blackout time OR explicit reclamation must be performed
            if (!vmInfo.isPoweredOn()) {
                return;
            }

            // Only reclaim space on VMs in READY state
            VM.VmState vmState = vmInfo.getVmState(); 
            if (vmState != VM.VmState.READY) {
                return;
            }

            if (!isGuestEligibleForSpaceReclamation(vmInfo)) {
                return;
            }

            ReclaimVmSpacePO.doStart( this, poolInfo, vmInfo );
        }
    }

    private void processVsanSpecLdapUpdates (Attributes attrs, String dn) {
        // Process VsanSpecs to be updated, if the value is not null.
        List<String> vsanSpecLdapUpdatesStr = Util.processMultiStringAttrNonNull(attrs, dn, "pae-VsanPolicyDataSpecs", false);

        // A null list means there is nothing to apply, so no update is made.
        if (vsanSpecLdapUpdatesStr != null) {
            VsanPolicyUtil.getInstance().processVsanSpecLdapUpdates(vsanSpecLdapUpdatesStr);
        }
    }

    public Boolean getMaxPerfForSingleGpuProfile() {
        return maxPerfForSingleGpuProfile;
    }
    
    public boolean getFailReplicaOnCbrcMonf() {
        return failReplicaOnCbrcMonf;
    }

    public Set<ComputePolicy> getComputePolicies() {
        return computePolicies;
    }

    private int getClusterProvLimit(String rpMoid) {
        // Return cluster-specific limit only if it was queried before (i.e., is
        // available in provisioning limits map)
        if (rpMoid != null) {
            try {
                CachedResourcePool rp = CachedResourcePool.get(guid, rpMoid);
                String clusterMoid = rp.getOwnerMoid();
                // A cluster-specific limit applies only if that cluster was in the last queried
                // map; otherwise, or on a cache miss, the VC-wide vmNgvcProvisionLimit is used.
                if (clusterProvLimits.get(clusterMoid) != null) {
                    return clusterProvLimits.get(clusterMoid);
                }
            } catch (NotInCacheException e) {
                log.trace("Resource pool {} not in VCCache", new Object[] { rpMoid });
            }
        }
        return vmNgvcProvisionLimit;
    }

    private Map<String, Integer> queryClusterProvLimits() throws ClonePrepFault {
        Map<String, Integer> queriedLimits = ServiceFactory.getInstance().getCloneService()
                                                                        .getProvisionLimits(provLimitsSpec);
        // Log only changed limits; a first-time limit equal to the VC-wide
        // default is not logged.
        for (String clsMoid: queriedLimits.keySet()) {
            Integer queriedLimit = queriedLimits.get(clsMoid);
            Integer existingLimit = clusterProvLimits.get(clsMoid);
            // A limit is skipped when it is unchanged, or when it is new and equals the VC-wide
            // default. equals(null) is false, so a new cluster with any other value is logged.
            // Values in the returned map must be non-null.
            if ( queriedLimit.equals(existingLimit) 
                  || (existingLimit == null && queriedLimit.equals(vmNgvcProvisionLimit))) {
                continue;
            }
            String clsName = null;
            try {
                clsName = CachedComputeResource.get(guid, clsMoid).getName();
            } catch (NotInCacheException e) {
                // fall back to the cluster moid in the log message
            }
            log.debug("Provisioning concurrency for cluster: {} is now {}",
                        new Object[] { (clsName != null)? clsName: clsMoid, queriedLimit });
        }

        return queriedLimits;
    }

    /**
     * Construct ProvisioningLimitsSpec with default values
     */
    private ProvisioningLimitsSpec getDefaultLimitsSpec() {
        // Baseline cluster size 4, minimum per-cluster limit 1, and CPU and memory thresholds of
        // 75.0 (low) and 96.0 (high).
        ProvisioningLimitsSpec limitsSpec = new ProvisioningLimitsSpec();
        limitsSpec.baselineClusterSize   = 4;
        // This reads vmNgvcProvisionLimit while the provLimitsSpec field initializer runs, so it
        // sees 20 only because that field is declared and set earlier; declaring it below
        // provLimitsSpec would make this 0.
        limitsSpec.maxVCProvLimit        = vmNgvcProvisionLimit;
        limitsSpec.minClusterProvLimit   = 1;
        limitsSpec.cpuThresholdLo        = 75.0;
        limitsSpec.cpuThresholdHi        = 96.0;
        limitsSpec.memThresholdLo        = 75.0;
        limitsSpec.memThresholdHi        = 96.0;
        return limitsSpec;
    }

    /**
     * Returns new ProvisioningLimitsSpec based on the parameter string
     * @param tmpProvLimitsStr comma separated name/value pairs, may be null
     * @return the limits spec, with defaults for values not given
     */
    private ProvisioningLimitsSpec constructNewProvLimitsSpec(String tmpProvLimitsStr) {
        ProvisioningLimitsSpec limitsSpec = getDefaultLimitsSpec();

        // A null string yields the plain default spec.
        if (tmpProvLimitsStr == null) {
            return limitsSpec;
        }

        // Each comma-separated entry is handed to Util as a name/value pair; keys left out keep
        // the same defaults as getDefaultLimitsSpec.
        List<String> limitsList =
                Stream.of(tmpProvLimitsStr.split(","))
                .collect(Collectors.toList());
        Map<String, String> limitsMap =
                Util.nameValuePairAttrFromStringList(limitsList, true, false);

        // The VC-wide maximum always comes from this driver, never from the config string, so
        // cluster limits cannot exceed it through configuration.
        limitsSpec.maxVCProvLimit = vmNgvcProvisionLimit; // not from LDAP config
        limitsSpec.baselineClusterSize = Util.getIntNVP(limitsMap, "baseclustersize", 4);
        limitsSpec.minClusterProvLimit = Util.getIntNVP(limitsMap, "minclusterprovlimit", 1);
        limitsSpec.cpuThresholdLo = Util.getDoubleNVP(limitsMap, "cpuLo", 75.0);
        limitsSpec.cpuThresholdHi = Util.getDoubleNVP(limitsMap, "cpuHi", 96.0);
        limitsSpec.memThresholdLo = Util.getDoubleNVP(limitsMap, "memLo", 75.0);
        limitsSpec.memThresholdHi = Util.getDoubleNVP(limitsMap, "memHi", 96.0);

        return limitsSpec;
    }

    private void removeNgvcParentVms() {
        log.trace("Invoking Ngvc Parent VMs removal for {}", new Object[] { vcUrl });
        try {
            VcConfig.VcConnectionSpec vcConnSpec = NgvcHelper.buildVcConnectionSpec(this);
            /*
             *  Invoke ngvc's method to remove stale parent VMs  
             */
            String requestId = ServiceFactory.getInstance()
                                        .getCloneService()
                                        .cleanupParents(vcConnSpec, null);

            log.debug("Queued request {} for Ngvc Parent VMs removal on {}",
                                                new Object[] { requestId, vcUrl });
            // The flag is cleared only once the request is queued; on an exception it stays true,
            // so a caller that checks it can request cleanup again.
            cleanupParentVmsOp = false;
        } catch (Exception e) {
            log.error("Request to remove Ngvc Parent Vms failed with {}",
                            new Object[] { e.getMessage() });
            log.debug("Request to remove Ngvc Parent Vms failed", e);
        }
    }

    public BigInteger getFeatureSetVal() {
        return featureSetVal;
    }

    private int getICSysprepCustomizingLimit(PoolInformation poolInfo) {
        // return config specified limit, if provided
        if (icSysprepCustomizingLimit != 0) {
            return icSysprepCustomizingLimit;
        }

        // using domain join: at most 50. otherwise: at most 100.
        return NgvcHelper.isSysprepDomainJoinEnabled(poolInfo) ? 50 : 100;
    }

    private int getICSysprepProvisioningLimit(PoolInformation poolInfo,
                                              PoolInformation.PoolStats stats,
                                              int provLimit) {
        // Only sysprep NGVC pools get this extra cap; every other pool keeps provLimit unchanged.
        if (poolInfo.isSysprepNgvcPool()) {
            int icCustomizingRoom = getICSysprepCustomizingLimit(poolInfo) -
                                    stats.getCustomizingVMs();
            // Negative room is clamped to zero so an overfull pool stops provisioning. For
            // example, with a limit of 50 and 53 customizing VMs the room is -3, giving min(20, 0)
            // = 0; with a limit of 100 and 30 customizing it is min(20, 70) = 20.
            provLimit = Math.min(provLimit, Math.max(0, icCustomizingRoom));
        }
        return provLimit;
    }

    public List<String> getArchivalDatastores() {
        return archivalDatastores;
    }

    public boolean hasCurrentPO(String vmPath, String operationType) {
        PendingOperation currentOp = getPendingOperationSet().getItem(vmPath);
        return currentOp != null && currentOp.operationType == operationType;
    }

    /**
     * Used for actions that are not specific to a VC.
     */
    @Override
    public void startupDependentTasks(String dn) {
        // VC Cache Task gets hosts, clusters, datastores, vCenters for the
        // server.
        VcCacheFederatedTask.Factory.startTask(dn);
        log.debug("started VcCache task for " + dn);
        // Configures cluster and host attributes for cbrc
        ConfigureHostsForCbrcFederatedTask.Factory.startTask(dn);
        log.debug("started ConfigureHostsForCbrc task for " + dn);

        // SE Sparse Scan task
        SeSparseScanTask.Factory.startTask(dn);
    }

    /*
     * Override the checkPOLimits method to create other NGVC related limits.
     */
    protected boolean checkPOLimits(HAResourceResponse haResource, AtomicBoolean checkedOperation)
    {
        // Check NGVC provisioning limit
        if (checkLimit(haResource, PendingOperationSet.NGVC_PROVISION_OPERATIONS,
                       vmNgvcProvisionLimit,
                       pendingOperationSet.outstandingNgvcProvisionOps(null),
                       "Provisioning limit exceeded",
                       checkedOperation))
        {
            return true;
        }

        // OPERATIONTYPE must be present; a null value would throw on the next line.
        String operationType = haResource.GetRequestItem("OPERATIONTYPE");

        // This is marked after the provisioning check but before the refit, archiving, power,
        // digest and reclamation checks, so those checks see the operation as already checked.
        if (operationType.equalsIgnoreCase("CancellingRefit") ||
            operationType.equalsIgnoreCase("TaggingNGVC")) {
            // Cancelling refit and tagging operations are marked as checked
            checkedOperation.set(true);
        }

        if (checkLimit(haResource, PendingOperationSet.ALL_REFIT_OPERATIONS,
                       vmAllRefitLimit,
                       pendingOperationSet.outstandingRefitOps(null),
                       "Refitting operation limit exceeded",
                       checkedOperation))
        {
            return true;
        }

        if (checkLimit(haResource, PendingOperationSet.WARNING_THEN_REFIT_OPERATIONS, 
                       vmWarningThenRefitLimit,
                       pendingOperationSet.outstandingWarningThenRefitOps(null),
                       "Warning then refitting operation limit exceeded",
                       checkedOperation))
        {
            return true;
        }
        if (checkLimit(haResource, PendingOperationSet.ARCHIVING_OPERATIONS, vmArchivingLimit,
                pendingOperationSet.outstandingArchivingOps(null), "Archiving operation limit exceeded",
                checkedOperation)) {
           return true;
        }
        // Verify limits for priority power op
        if (checkLimit(haResource, PendingOperationSet.PRIORITY_POWER_OPERATIONS,
                       vmPriorityPowerOpLimit,
                       pendingOperationSet.outstandingPriorityPowerOps(),
                       "Priority Power op limit exceeded",
                       checkedOperation)) {
            return true;
        }

        // Verify limits for Digests
        if (checkLimit(haResource, PendingOperationSet.DIGEST_OPERATIONS,
                       vmDigestLimit,
                       pendingOperationSet.outstandingDigestOps(),
                       "Digest operation limit exceeded",
                       checkedOperation)) {
            return true;
        }

        // Verify limits for SpaceReclamation
        Set<String> spaceReclamationOps = Set.of("ReclaimSpace");
        if (checkLimit(haResource, spaceReclamationOps,
                       vmSpaceReclamationLimit,
                       pendingOperationSet.outstandingSpaceReclamationOps(),
                       "Space reclamation operation limit exceeded",
                       checkedOperation)) {
            return true;
        }

        return false;
    }

    /**
     * Disables NGVC background tasks if they are enabled for this VC.
     */
    private void disableNgvcBackgroundTasksIfNeeded() {
        // Only one thread at a time should disable background tasks if necessary
        synchronized (ngvcLock) {
            if (!ngvcBackgroundTasksEnabled) return;
            
            try {
                ServiceFactory.getInstance().getCloneService().disableBackgroundTasks("");
                if (log.isDebugEnabled())
                    log.debug("Background tasks disabled on NGVC for " + vcUrl);

                // The flag is cleared only after the call succeeds, so after a failure the next
                // call tries again.
                ngvcBackgroundTasksEnabled = false;
            } catch (Throwable t) {
                log.error("Throwable while disabling background tasks for NGVC server for " 
                            + vcUrl + ": " + t, t);
            }
        }
    }

}
