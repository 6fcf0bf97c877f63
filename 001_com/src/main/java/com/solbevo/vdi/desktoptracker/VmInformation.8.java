package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.desktopcontroller.AmazonWorkspaceDriver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.exception.ConfigurationException;
import com.solbevo.vdi.exception.DesktopControllerFault;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.VirtualDeviceBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.ArrayUtils;

public class VmInformation extends MachineInformation {
   
    private static final Logger a = Logger.getLogger(VmInformation.class);

    /**
     * Built from three arrays in this order: d, then commonConfigurationParams, then the
     * UnManagedMachineInformation configuration names. Duplicates across the sources are kept, not
     * merged.
     */
    private static final String[] e = 
        (String[]) ArrayUtils.addAll(
        (String[]) ArrayUtils.addAll(VmInformation.d,
                VmInformation.commonConfigurationParams),
        UnManagedMachineInformation.ConfigurationParams.getNames());

    public enum VmState {
        UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY, DELETING, MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR, LOGOUT, ARCHIVEERROR;
    }

    private String h = "";
    private String i = "";
    private Map<String, String> j = null;
    private String l = null;
    private long n = 0L;
    private List<String> s = new ArrayList<>();
    private boolean A = false;

    private String D = "";

    private SVIConstants.SviOperationStatus P = null;
    private SVIConstants.SviOperation at = null;

    // last name-value pair settings written by setResolvedNetworkId
    private Map<String, String> aH = new HashMap<>();

    /** network labels keyed by NIC label */
    private Map<String /*nic label*/, String /*networkLabel*/> aS = null;

    private void j(final String diskDn) throws Exception {
        // Read-modify-write of the VM entry. Only the given disk DN is dropped from the attached
        // list.
        VM vm = getAdamVm();
        a.debug("Disk entry for {} on VM {} was successfully removed from LDAP", new Object[]{diskDn, getName()});
        vm.removeSviUddDN(diskDn);
        updateAdamVm(vm);
    }

    public boolean isDetachUdd() throws Exception{
        return getSviPendingOperation() != null && getSviPendingOperation().equals(SVIConstants.SviOperation.detachUdd);
    }

    public boolean isAttachUdd() throws Exception{
        return getSviPendingOperation() != null && getSviPendingOperation().equals(SVIConstants.SviOperation.attachUdd);
    }

    public void markUddAsDetachedInLDAP(final String vcdn)  throws Exception{

        DataDisk dataDisk = (DataDisk) AdamDataDiskManager.getInstance()
                .getById(VDIContextFactory.defaultVDIContext(), getSviOperationFlags().getDataDiskId());

        if(null != dataDisk) {

            //Build the path of the disk within the datastore
            String datastorePathWithinBaseDir = "[" + CachedDatastore.get(Util.nameFromDn(dataDisk.getVcDN()), vcdn).getSummaryName()
                    + "]" + " DetachedDisks/" + dataDisk.getName();

            dataDisk.setDiskType(DataDisk.DataDiskType.UNATTACHED);
            dataDisk.setDatastorePath(datastorePathWithinBaseDir);
            dataDisk.setLastArchiveTime(new Date());

            a.debug("Marking disk {} as unattached in the datdisk entry", new Object[]{dataDisk.getId()});

            //Remove user dataDisk from vm's attached user data disk list
            removeUddDN(dataDisk);

            //Update user dataDisk with changes
            updateAdamDataDisk(dataDisk);
        }
    }

    public void markUddAsAttachedInLdap(final String datastorePath) throws Exception {

        DataDisk dataDisk = (DataDisk) AdamDataDiskManager.getInstance()
                .getById(VDIContextFactory.defaultVDIContext(), getSviOperationFlags().getDataDiskId());

        if(null != dataDisk) {
            // The disk takes its owner, pool and admin folder from this VM, so it follows the
            // current assignment.
            dataDisk.setDiskType(DataDisk.DataDiskType.SECONDARY);
            dataDisk.setDatastorePath(datastorePath);
            dataDisk.setUserSID(getOwnerSid());
            dataDisk.setLastArchiveTime(new Date());
            dataDisk.setLastPoolDN(getServerPoolDn());
            dataDisk.setAdminFolderDN(getAdminFolderDn());

            a.debug("Marking disk {} as secondary in the datdisk entry", new Object[]{dataDisk.getId()});

            //Add user dataDisk to vm's attached user data disk list
            addUddDN(dataDisk);

            //Update user dataDisk with changes
            updateAdamDataDisk(dataDisk);
        }
    }

    /**
     * Suspend idle vm if beyond current idle session threshold
     */
    private void a(final PoolInformation poolInformation) {
        // Idle suspension applies only to AWS pools in manual running mode with a positive idle
        // limit, and only on the node that manages this machine.
        if (poolInformation == null
                || !poolInformation.isAwsManualRunningMode()
                || poolInformation.getMaxIdleSessionTimeMins() <= 0
                || !getDesktopTracker().isManagedByThisNode(getNormalizedItemDn())) {
            return;
        }
        if (A) {
            a.trace("VM {} is already suspended, no action needed", new Object[]{getName()});
            return;
        }
        // A machine in transition is skipped. A later call checks again.
        if (!isInTransition() && hasExceededIdleTimeout()) {
            a.debug("AWSCore: The user-session on VM {} has exceeded the idle timeout and will be suspended. VmState: {}",
                    new Object[]{getName(), getState()});
            try {
                ((AmazonWorkspaceDriver) getPoolInformation().getDriver()).suspend(this, true);
            } catch (final Exception exception) {
                String message = String.format("AWSCore: Failed to suspend idle VM %s", getName());
                a.error(message);
                a.debug(message, exception);
            }
        }
    }

    /**
     * Checks whether current idle session exceeds threshold
     *
     */
    public boolean hasExceededIdleTimeout() {
        SessionInformation currentSession = getLastActiveSession();
        boolean exceededIdleDuration = false;

        if (currentSession != null) {
            if (currentSession.isInState(SessionEventData.SessionState.TYPE_DISCONNECT)) { // idle time since client disconnected
                Long disconnectTime = currentSession.getLastDisconnectTimeInMs();
                // Converts the pool's idle limit from minutes to milliseconds. For example, 30
                // minutes gives 1,800,000 ms, so a session that disconnected at or before now
                // minus 1,800,000 counts as idle.
                long threshold = getPoolInformation().getMaxIdleSessionTimeMins() * 60000L; // convert from minutes to millis
                long filterTime = ZonedDateTime.now().toInstant().toEpochMilli() - threshold;
                // A session with no recorded disconnect time is never treated as having exceeded
                // the limit.
                exceededIdleDuration = ((disconnectTime != null) && (disconnectTime <= filterTime));
                a.debug("{} disconnected for: {} ms, max idle time {} ms and is idle -> {}",
                        new Object[]{getName(), disconnectTime, Long.valueOf(filterTime), Boolean.valueOf(exceededIdleDuration)});
            } else if (currentSession.isInState(SessionEventData.SessionState.TYPE_CONNECT)) { // client is connected, compare its idle duration
                long activityIdleTime = currentSession.getIdleDuration();
                long idleTimeout = getPoolInformation().getMaxIdleSessionTimeMins(); // idle timeout from pool settings
                // For a connected session, the idle duration is compared directly with the pool's
                // configured limit value.
                exceededIdleDuration = activityIdleTime >= idleTimeout;
            }
        }
        return exceededIdleDuration;
    }

    /**
     * @return true if this machine is in a state which needs to be cleaned up or reset
     */
    @Override
    public boolean isInErrorState() {
        return isInError() || isCloningError();
    }

    /**
     * @return true if this VM is in a state which allows powering off or suspending
     */
    public boolean canPowerOffOrSuspend() {
        // Power-off or suspend requires an unassigned, alive, idle, ready VM that is running and
        // not suspended.
        return isReady() && !isInTransition() && isPoweredOn() && !isSuspended() && !isBusy() && isAlive() && !isAssigned();
    }

    /**
     * @return true if this machine is in a state where powering on is allowed (and not already running)
     */
    public boolean canPowerOnOrResume() {
        // Covers both a powered-off VM and a suspended one, which still reports powered on.
        return isReady() && (!isInTransition() && !isAssigned()) &&
                (!isPoweredOn() || isSuspended());
    }

    /**
     * @return true if this machine is in a state where resuming is allowed
     */
    public boolean canResume() {
        return isSuspended() && isReady() && !isInTransition() && !isAssigned();
    }

    /**
     * @return true if this machine is in a state where powering on is allowed (and not already running)
     */
    public boolean canPowerOn() {
        return !isPoweredOn() && (isReady() && !isInTransition() && !isAssigned());
    }

    /**
     * Syncs the network labels for this machine with what the backend returns and writes them to LDAP if there are any diffs.
     */
    private void n() {
        PoolInformation poolInfo = getPoolInformation();
        if (poolInfo == null) {
            a.trace("Missing pool information for {}, skipping networkLabelSync operation", new Object[]{getName()});
            return;
        }

        VirtualCenterDriver driver = PoolManager.GetPoolManager().GetVirtualCenterDriver(poolInfo.getVmVCDN());

        if (driver == null) {
            a.trace("{} is missing in available vcenter drivers list", new Object[]{poolInfo.getVmVCDN()});
            return;
        }

        ServiceConnection25 serviceConnection25 = driver.getServiceConnection25();

        try {
            VmController25 vmController25 = new VmController25(h, D, driver.getServiceConnection());
            // TreeMap keeps entries sorted by NIC label, so the list written to LDAP comes out in
            // the same order on every sync.
            Map<String, String> networkLabel = new TreeMap<>();
            List<VirtualEthernetCard> designatedNics = new ArrayList<>(
                    driver.getServiceConnection25().getObjectNetworks(getMoid(), "VirtualMachine"));

            for (int nicDeviceNumber = 0; nicDeviceNumber < designatedNics.size(); nicDeviceNumber++) {

                VirtualEthernetCard eth = designatedNics.get(nicDeviceNumber);
                VirtualDeviceBackingInfo backing = eth.getBacking();
                String networkMoId = null;
                if (backing == null) {
                    a.trace("Cannot retrieve the backing for Vm name {}, VMmoid {}", new Object[]{getName(), h});
                    continue;
                }
                // Only these three backing kinds yield a network id. Any other kind leaves
                // networkMoId null, so no available network matches that NIC.
                if (backing instanceof VirtualEthernetCardNetworkBackingInfo) {
                    networkMoId = ((VirtualEthernetCardNetworkBackingInfo) backing).getNetwork().getValue();
                } else if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                    networkMoId = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) backing).getPort().getPortgroupKey();
                } else if (backing instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
                    networkMoId = ((VirtualEthernetCardOpaqueNetworkBackingInfo) backing).getOpaqueNetworkId();
                }

                ManagedObjectReference computeResource = null;
                // Manual pools and farms take the cluster from the VM itself. Other pools use the
                // owner of the cached resource pool. If that pool is not cached, an empty
                // reference is passed.
                if (poolInfo.isManualPool() || poolInfo.isManualFarm()) {
                    computeResource = vmController25.getClusterComputeResource();
                } else {
                    CachedResourcePool pool = CachedResourcePool.get(driver.getName(), poolInfo.getRpMoid());
                    ManagedObjectReference ref = new ManagedObjectReference();
                    if (pool != null) {
                        ref.setValue(pool.getOwnerMoid().toString());
                        ref.setType("ComputeResource");
                    }
                    computeResource = ref;
                }
                List<ManagedObjectReference> availableNics = vmController25
                        .getClusterComputeResourceNetworks(computeResource);
                if (availableNics != null) {
                    for (ManagedObjectReference nic : availableNics) {
                        String moid = null;
                        // Only references whose value is a String can be compared with the NIC's
                        // network id. Others are skipped.
                        if (nic.getValue() instanceof String) {
                            moid = (String) nic.getValue();
                        } else {
                            a.trace("Could not get the network name for network moid {}", new Object[]{nic.getValue()});
                            continue;
                        }
                        if (moid.equals(networkMoId)) {
                            Object nicLabel = serviceConnection25.getProperty(nic, "name");
                            if (nicLabel instanceof String) {
                                // Keyed by the NIC device label. If two NICs share a label, the
                                // later one overwrites the earlier.
                                networkLabel.put(eth.getDeviceInfo().getLabel(), String.valueOf(nicLabel));
                            } else {
                                a.trace("Could not get the network label name for network moid {}",
                                        new Object[]{nic.getValue()});
                            }
                        }
                    }

                }
            }
            // An empty result leaves the stored labels untouched, so a VM with no resolvable
            // networks never clears them.
            if (networkLabel == null || networkLabel.isEmpty()) {
                return;
            }
            // LDAP is written only when the labels differ from the cached ones. Map.equals ignores
            // order, so only content changes trigger a write.
            if (!networkLabel.equals(getNetworkLabelsByNic())) {
                setNetworkLabelsByNic(networkLabel);
                updateMachineAttrInLdap("pae-AutoAssignedNetworkLabels",
                        Util.nameValuePairAttrAsStringList(networkLabel, true));
                if (a.isTraceEnabled()) {
                    a.trace("Updated networklabels for machine {}, networkLabelsByNic {}",
                            new Object[]{getName(), networkLabel});
                }
            }
        } catch (Exception ex) {
            a.trace("Could not read networks on target VM {}: {}", new Object[]{getName(), ex});
        }
    }

    /**
     * Schedules the proactive data collection (archive) operation for this VM in ADAM
     */
    public void scheduleProActiveDataOp() throws ConfigurationException, PendingOperationException {
        VM vm = null;
        String proactiveDataDS = null;
        boolean poActive = false;
        try {
            vm = getAdamVm();
            VirtualCenterDriver driver = (VirtualCenterDriver) getPoolInformation().getDriver();
            proactiveDataDS = getPoolInformation().getProactiveDataCollectionDatastore();
            poActive = driver.hasCurrentPO(vm.getVmPath(), "ArchiveNGVC");
        } catch (Exception e) {
            a.error("Unable to schedule proactive data collection operation: {}", new Object[]{e.getMessage()});
            a.debug("Unable to schedule proactive data collection operation", e);
        }

        // A missing archival datastore ends scheduling with a ConfigurationException, whether it
        // is unset in the pool or was never read because of an earlier error.
        if (proactiveDataDS == null) {
            String tmpError = String.format(
                    "Failed to schedule proactive data collection operation on vm %s as archival datastores not set",
                    getName());
            a.error(tmpError);
            throw new ConfigurationException(tmpError, DesktopControllerFault.FaultType.INVALID_DATASTORE);
        }

        // An archive already queued on the backend or already pending in the VM entry makes this
        // call a no-op.
        if (poActive || vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {
            String tmpError = String.format("Proactive data collection operation already scheduled for vm %s", getName());
            a.debug(tmpError);
            return;
        }

        try {
            vm.setSviPendingOperation(SVIConstants.SviOperation.archive);
            // The local status is set to scheduled together with the VM entry fields. The entry is
            // then written in one update, and priority is raised only after that write.
            P = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());
            updateAdamVm(vm);
            a.debug("Proactive data collection operation scheduled for vm {}", new Object[]{vm.getDisplayName()});
            raiseSchedulingPriority();
        } catch (Exception e) {
            a.error("Unable to schedule proactive data collection operation: {}", new Object[]{e.getMessage()});
            a.debug("Unable to schedule proactive data collection operation", e);
        }
    }
    /**
     *
     * Checks if vm state is right to execute scheduled operations
     */
    public boolean isVmEligibleForScheduledOps() {
        VmState vmState = getState();
        SVIConstants.SviOperationStatus opStatus;
        SVIConstants.SviOperationPolicy pendingAutoRefreshPolicy;
       // Only these states can run scheduled operations, and only when not in transition.
       if ((vmState == VmState.MAINTENANCE
                || vmState == VmState.MAINTENANCE_INTERNAL
                || vmState == VmState.READY
               || vmState == VmState.CUSTOMIZING
                || vmState == VmState.ERROR
                || vmState == VmState.MAINTENANCE_ADMIN) && !isInTransition()) {
            opStatus = localSviOperationStatus();
            pendingAutoRefreshPolicy = localSviPendingAutoRefreshPolicy();
           // Eligible when an operation is scheduled or being cancelled, or when any auto-refresh
           // policy is pending.
           return ((opStatus == SVIConstants.SviOperationStatus.scheduled ||
                    opStatus == SVIConstants.SviOperationStatus.cancelling) ||
                   pendingAutoRefreshPolicy != null);
        }
        return false;
    }


    /**
     * @return get the pending Image status of this VM
     */
    public boolean hasPendingImage() {
        try {
            return getSviVmPendingImage() == VM.ImageType.PENDING_IMAGE.getType();
        } catch (Exception e) {
            a.debug("Failed to determine pending image for VM {}: {}", new Object[]{getName(), e.getMessage()});
            return false;
        }
    }

    @Override
    public boolean isVCManaged() {
        PoolInformation poolInformation = getPoolInformation();
        return poolInformation != null && poolInformation.getPoolType().isVcManaged();
    }

    /**
     * @return whether the machine has a scheduled operation with stop on error
     */
    public boolean isScheduledWithStopOnError() {
        return localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                && localSviOperationFlags().isStopOnError();
    }

    // Waits until a startup message arrives or the VM is powered on, or the timeout passes
    private boolean e(long timeout) {
        try {
            synchronized (startupQueryLock) {
                long initialWaitTime = TimeUtil.getElapsedTimeMillis();
                long waitTime = timeout;
                // Waits in slices of at most 30 s and recomputes the remaining time from the
                // elapsed clock after each wake. For example, a 70,000 ms timeout waits 30,000,
                // then 30,000, then 10,000. This also absorbs early or spurious wakeups.
                while (!startupUpdate && waitTime > 0 && !isPoweredOn()) {
                    long logWait = Math.min(30000L, waitTime);
                    startupQueryLock.wait(logWait);
                    if (startupUpdate || isPoweredOn()) {
                        a.debug("VM {} received startup message: {}, isPoweredOn: {}",
                                new Object[]{getName(), Boolean.valueOf(startupUpdate), Boolean.valueOf(isPoweredOn())});
                        // Returns true only when the startup message or power-on is seen after a
                        // wait. If either already holds on entry, the loop body never runs and
                        // false is returned.
                        return true;
                    }
                    waitTime = timeout - (TimeUtil.getElapsedTimeMillis() - initialWaitTime);
                }
            }
        } catch (Exception ex) {
            a.debug("Caught exception while waiting for startup message: {} exception:{}", new Object[]{getName(), ex});
            return false;
        }
        return false;
    }

    public void powerOnAwsWorkspace(long timeout) {
        long start = TimeUtil.getElapsedTimeMillis();
        // The flag is cleared before waiting, so only a startup message that arrives from here on
        // ends the wait.
        startupUpdate = false;
        if (e(timeout)) {
            if (getCurrentState() == null) {
                // The session wait gets only what is left of the overall budget. For example, with
                // a 60,000 ms timeout and 20,000 ms already spent, it waits 40,000 ms.
                long elapsedTime = timeout - (TimeUtil.getElapsedTimeMillis() - start);
                if (!waitSessionUpdate(elapsedTime)) {
                    a.debug("Did not receive session update: AWS Machine {}", new Object[]{getName()});
                }
            }
        } else {
            a.debug("wait ended for powerOn : AWS Machine {}", new Object[]{getName()});
        }
    }

    public boolean isAwsProvisionedNoSpare() {
        PoolInformation poolInformation = getPoolInformation();
        // True only when the headroom count is exactly zero.
        return poolInformation != null && poolInformation.isAwsProvisioned() && poolInformation.getVmHeadroomCount() == 0;
    }

    public void prepareModification(String attrName, String attrValue, List<ModificationItem> modificationItems) {
        BasicAttribute attr = new BasicAttribute(attrName, attrValue);
        modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }

    public void prepareModificationForMultiAttr(
            String attrName,
            List<ModificationItem> modificationItems,
            Map<String, String> nameValuesMap) {

        List<String> nameValuePairs = new ArrayList<String>();

        if (nameValuesMap != null) {
             // A null value is written as "key=". A null or empty map yields an attribute with no
             // values, and an LDAP replace with no values removes the attribute from the entry.
             for(Map.Entry<String,String> entry : nameValuesMap.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();

                if(value == null){
                    value = "";
                }
                String nameValuePair = key + '=' + value;
                nameValuePairs.add(nameValuePair);
             }
        }
        BasicAttribute attr = new BasicAttribute(attrName);
        for (String nameValuePair : nameValuePairs) {
            attr.add(nameValuePair);
        }
        modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }

     /**
     * Update attribute-values at entry in LDAP
     * @throws ADAMServerException
     */
    public void updateInLdap(String dn, ModificationItem[] modificationItems)
            throws ADAMServerException {

        LdapContext ctx = null;

        try {
            // The context is closed in finally on every path. Only NamingException is wrapped;
            // other exceptions pass through unchanged.
            ctx = ldap.getLdapContext();
            ctx.modifyAttributes(dn, modificationItems);
        } catch (NamingException exp) {
            throw new ADAMServerException(
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_REPLACE_ATTRIBUTE_ERROR.getErrorCode(),
                    exp.getMessage(), exp);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    public boolean  isOnDemandPendingOperation() {
        if (at == null) {
            return false;
        }

        return at == SVIConstants.SviOperation.powerOn
                || at == SVIConstants.SviOperation.powerOff
                || at == SVIConstants.SviOperation.shutdown
                || at == SVIConstants.SviOperation.restart
                || at == SVIConstants.SviOperation.refresh;
    }

    /**
     * Set or reset meta data marking this VM for a pending on-demand operation
     * in ADLDS.
     *
     * @param opMetaData
     * @throws Exception
     */
    public void setCpOpMetaDataInADLDS(CpeOpHelper.CpOpMetaData opMetaData) throws Exception {
        // A non-CPE pool only logs a warning, and the metadata is still written.
        if (!isCpeProvisioned()) {
            a.warn("Not a CPE provisioned pool, still set pending operation and status for VM: {}",
                    new Object[]{getName()});
        }

        Map<String, String> nameValuePairs = null;
        VM vm = null;
        if (opMetaData != null) {
            // The duplicate check uses the locally held operation and status, not the LDAP entry.
            // Only an identical operation that is still scheduled is skipped.
            if (at == opMetaData.operation()
                    && P == SVIConstants.SviOperationStatus.scheduled) {
                a.trace("VM: {} already has pending operation {} and status {}, skipping on-demand operation: {}",
                        new Object[]{getName(), at, P, opMetaData});
                return;
            }
            vm = getAdamVm();
            nameValuePairs = vm.getNameValuePairSettings();
            CpeOpHelper.CpOpMetaData current = CpeOpHelper.parseAsCpOpMetaData(nameValuePairs);

            // When the metadata already matches, the settings are left as read but are still
            // written back below.
            if (!opMetaData.equals(current)) {
                if (nameValuePairs == null) {
                     nameValuePairs = new HashMap<>();
                }
                nameValuePairs.putAll(opMetaData.toMetadataNVP());
            }
        } else {
            vm = getAdamVm();
            nameValuePairs = vm.getNameValuePairSettings();
            CpeOpHelper.clearCPOpMetadata(nameValuePairs);
        }

        // The VM entry is always rewritten, whether metadata was added, left the same or cleared.
        vm.setNameValuePairSettings(nameValuePairs);
        updateAdamVm(vm);
        if (a.isDebugEnabled()) {
            a.debug("VM: {} has set pending operation {}", new Object[]{getName(), opMetaData});
        }
    }

    /**
     * Get the network id for the VM.
     *
     * @return the network id or null
     */
    public String getResolvedNetworkId() {
        Map<String, String> nameValuePairs = getNameValuePairs();
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            // The value stored in the VM's name-value settings wins. The network_id entry in the
            // NIC label map is only a fallback. Blank values count as absent in both.
            String networkId = nameValuePairs.get("pae-AutoAssignedNetworkLabels");
            if (networkId != null && !networkId.isBlank()) {
                return networkId;
            }
        }

        Map<String, String> networkLabels = getNetworkLabelsByNic();
        if (networkLabels != null && !networkLabels.isEmpty()) {
            String networkId = networkLabels.get("network_id");
            if (networkId != null && !networkId.isBlank()) {
                return networkId;
            }
        }

        return null;
    }

    /**
     * Set the network id for the VM.
     *
     * @param networkId network id
     * @throws Exception when failing to save to ldap
     */
    public void setResolvedNetworkId(String networkId) throws Exception {
        VM vm = getAdamVm();

        Map<String, String> nvp = vm.getNameValuePairSettings();
        if (nvp == null) {
            nvp = new HashMap<>();
        } else {
            // Works on a copy, so the settings map returned by the VM entry is not changed in
            // place before the update.
            nvp = new HashMap<>(nvp);
        }

        Map<String, String> networkLabels = new HashMap<>();
        Map<String, String> currentNetworkLabels = getNetworkLabelsByNic();
        if (currentNetworkLabels != null) {
            networkLabels.putAll(currentNetworkLabels);
        }

        // A null or blank id removes the entry from both maps instead of storing an empty value.
        if (networkId != null && !networkId.isBlank()) {
            nvp.put("pae-AutoAssignedNetworkLabels", networkId);
            networkLabels.put("network_id", networkId);
        } else {
            nvp.remove("pae-AutoAssignedNetworkLabels");
            networkLabels.remove("network_id");
        }

        vm.setNameValuePairSettings(nvp);
        // The VM entry is written before the label attribute. If either write throws, the cached
        // maps below keep their old values.
        updateAdamVm(vm);
        updateMachineAttrInLdap("pae-AutoAssignedNetworkLabels",
                Util.nameValuePairAttrAsStringList(networkLabels, true));
        // The caches are replaced only after both LDAP writes succeed.
        aH = nvp;
        aS = networkLabels;
    }
}
