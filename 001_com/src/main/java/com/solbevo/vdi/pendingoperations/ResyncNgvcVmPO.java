/*
 * Runs a resync of one instant-clone VM through the clone-prep service, or an archive of it when
 * the archive flag is set. runTheOp calls resyncNgvcVm, which reads the clone id, checks the VC
 * monitor state, prepares the VM in preResyncActions, builds a CloneResyncSpec with
 * getCloneResyncSpec and buildSingleClonePersistentDiskActionSpec, submits it and waits for the
 * request to finish. On success it records user data disk changes, refreshes the VM's MOID, image
 * and state data in resyncCloneNGVCCompleted, and runs resyncPostProcessing. A failed or cancelled
 * request, or any exception, is turned into a problem that is reported through resyncNgvcError
 * once the VM is out of maintenance. The inherited vmInfo, poolInfo, myVcDriver, moid and vmPath
 * fields are read throughout and are expected to be filled in before the operation runs.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.ExistingDiskSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.PersistentDiskActionSpec;
import com.solbevo.daas.cloneprep.service.ProvisioningDiskSpec;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.monitor.VCMonitor;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktopcontroller.VsanPolicyUtil;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class ResyncNgvcVmPO extends PendingOperation {
    private final static Logger log = Logger.getLogger(ResyncNgvcVmPO.class);
    private final static Logger profilingLog = ProfilingLog.getLogger(ResyncNgvcVmPO.class);
    private ClonePrepService ngvcService;
    private final static EventLogger events = new EventLogger();
    /**
     * 600000 ms is 10 minutes; resyncNgvcVm uses it only when the master VM customization type is
     * not "sysprep" and the operation is not an archive.
     */
    private static int RESYNCING_TIMEOUT_MS = 600000; //10 minutes
    /**
     * When set, the operation type is "ArchiveNGVC", the VM is forensically unprotected before the
     * resync, an archive spec is added to the single clone spec, and the wait uses the operation
     * timeout.
     */
    private final boolean archive;

    public ResyncNgvcVmPO(VirtualCenterDriver theController, boolean archive) {
        super(theController);
        // Later steps compare operationType against "RefittingNGVC" and "ArchiveNGVC" to choose
        // how the operation completes; this constructor only ever sets one of the two values
        // shown.
        this.operationType = archive ? "ArchiveNGVC" : "ResyncNGVC";
        ngvcService = ServiceFactory.getInstance().getCloneService();
        this.archive = archive;
    }

    @Override
    protected void runTheOp() {
        resyncNgvcVm();
    }

    /**
     * Puts the VM into internal maintenance, clears its dirty flag for new
     * sessions, updates the agent customization flags and shuts the VM down
     * before the resync.
     *
     * @param image - image to which VM is being resynced
     */
    private void preResyncActions(DesktopPool.Image image) throws Exception {
        // The VM is put into internal maintenance and kept out of new sessions before it is
        // touched; resyncNgvcVm takes it out of maintenance again whatever the outcome.
        vmInfo.publishStateChange(VmInformation.VmState.MAINTENANCE_INTERNAL);
        vmInfo.setDirtyForNewSessions(false);
        try {
            // A VmException25 from building the controller, updating the flags or shutting down is
            // only logged, so the resync still goes ahead. Because the flag update runs first in
            // the same try, a failed flag read also skips the shutdown. Other exceptions reach the
            // catch in resyncNgvcVm.
            VmController25 vmController = new VmController25(this.moid, this.vmPath, myVcDriver.getServiceConnection25());
            updateAgentCustomizationFlagsForResyncCleanup(vmController, image);
            shutdownVm(vmController, myVcDriver.getGuestOsShutdownAgentTimeout());
        } catch (VmException25 ex) {
            /*
            * This is not a serious error, since the NGVC MP will reattempt to shutdown the VM.
            */
            log.warn("Unable to shutdown {}, {}. Ignoring since NGVC will re-attempt shutdown on VM.", new Object[]{moid, ex.getMessage()});
        }
        // Archive runs drop forensic protection here; resyncPostProcessing adds it again for held
        // machines after a successful resync.
        if (archive) {
            vmInfo.forensicUnprotectVm();
        }
        vmInfo.resetMessageSecurityKeys();
    }

    /**
     * Update agent customization flags extra-config key of the VM for kerberos cleanup.
     */
    private void updateAgentCustomizationFlagsForResyncCleanup(VmController25 vmController, DesktopPool.Image image) throws VmException25 {
        // Any other strategy returns without touching the VM, so the controller is not used for
        // this step.
        if (!CustomizationStrategy.fromString(image.getCustomizationStrategy()).equals(CustomizationStrategy.SYSPREP_DOMAIN_JOIN)) {
            /*
            * IC agent customization flags are set ONLY for sysprep domain join images
            * based on customizationStrategy.
            */
            return;
        }

        String agentFlagsKey = VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS.toString();
        String existingFlagsStr = getVmExtraConfigProperty(agentFlagsKey);
        // A missing key is reported as VmException25, which preResyncActions logs and ignores.
        if (existingFlagsStr == null) {
            throw new VmException25("Failed to read value for extra-config key " + agentFlagsKey);
        }

        // Add the 0x1000 flag bit to the existing flags
        Integer updatedFlagsInt = Integer.parseInt(existingFlagsStr) | 0x1000;
        // Example: a stored value of "4" parses to 4, and 4 | 0x1000 = 4100, which is written back
        // as "4100". A value that already has the bit stays the same. Text that is not a decimal
        // integer makes parseInt throw NumberFormatException, which is not caught in
        // preResyncActions and fails the resync.
        Map<String, String> extraConfigMap = new HashMap<>(1);
        extraConfigMap.put(agentFlagsKey, updatedFlagsInt.toString());

        vmController.setExtraConfig(extraConfigMap, null);
        log.debug("Updated IC agent customization flags for VM {} from {} to {}.", new Object[]{vmInfo.getName(), existingFlagsStr, updatedFlagsInt});
    }

    /**
     * Errors are gathered in problem instead of being thrown, so the maintenance cleanup and the
     * error reporting at the end always run once the clone id and VC checks have passed.
     */
    private void resyncNgvcVm() {
        String resyncCloneUuid = null;
        Throwable problem = null;
        // Start time for the profiling entry written on success.
        long taskStarted = TimeUtil.getElapsedTimeMillis();

        // Check if clone has Id
        try {
            // If the clone id cannot be read, the operation ends with finishOperation(false)
            // before any state change, and no resync error is raised.
            resyncCloneUuid = vmInfo.getSviCloneId();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(vmInfo.getName() + ":: Skipping resyncing as could not get cloneId for the clone.");
            }
            finishOperation(false);
            return;
        }

        // getVCStatus gives UNKNOWN when no monitor exists for this VC, so a missing monitor fails
        // the operation here as well, before the VM enters maintenance.
        VCMonitor.VCState vcState = getVCStatus(myVcDriver.getName());
        if (!VCMonitor.VCState.OK.equals(vcState)) {
            this.resyncNgvcError(new Throwable(String.format("Resync operation failed: vCenter '%s' is not available (current state: %s).", myVcDriver.getName(), vcState)));
            return;
        }

        try {
            // Any exception from here on, including a resync spec that cannot be built, becomes a
            // ClonePrepFault in the catch below.
            DesktopPool.Image resyncImage = NgvcHelper.determineResyncImage(poolInfo, vmInfo);

            //Pre-resync actions
            preResyncActions(resyncImage);
            CloneResyncSpec cloneResyncSpec = getCloneResyncSpec(resyncCloneUuid, resyncImage);
            String requestId = ngvcService.resyncClones(cloneResyncSpec, null);
            if (log.isDebugEnabled()) {
                log.debug("NGVC requestID=" + requestId + " created for resyncing " + vmInfo.getName() + " and cloneUuid "
                        + resyncCloneUuid);
            }

            RequestProgress progress;
            try {
                // Pauses three seconds after submitting before progress polling starts.
                Thread.sleep(3000);
                // Sysprep customization and archive use the operation timeout,
                // everything else uses the fixed resync timeout.
                progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId, this.vmInfo.getPoolInformation(),
                        (!"sysprep".equals(cloneResyncSpec.newMasterVmSpec.customizationType)
                                && !archive ? RESYNCING_TIMEOUT_MS : getOperationTimeout()));
            } catch (ClonePrepProgressTimeoutFault e) {
                // A progress timeout is rethrown unchanged and is wrapped as a ClonePrepFault by
                // the outer catch.
                throw e;
            }


            // Only SUCCEEDED, FAILED and CANCELLED are handled; any other state leaves problem
            // null, so nothing is reported.
            switch (progress.state) {
                case SUCCEEDED:
                    // Disk changes are recorded first from the spec that was sent, then
                    // resyncCloneNGVCCompleted refreshes the MOID and VM state and calls
                    // finishOperation.
                    updateUserDataDiskInLdap(cloneResyncSpec);
                    resyncCloneNGVCCompleted();
                    if (profilingLog.isDebugEnabled()) {
                        profilingLog.debug(ProfilingLog.message("CloneResync",
                                "VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - taskStarted));
                    }
                    resyncPostProcessing();
                    break;
                case FAILED:
                case CANCELLED:
                    // The service fault is converted into a ClonePrepFault whose message starts
                    // with the VM name, and that fault is reported below.
                    Fault fault = NgvcHelper.getFault(progress);
                    problem = NgvcHelper.getClonePrepFaultFromFault(
                            fault,
                            "Resync of VM " + vmInfo.getName() + " has failed: ");
                    log.error(problem.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug(problem.getMessage() + " : " + fault.stackTrace);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception in the prepare, submit, wait or completion steps lands here and is
            // kept as the problem to report.
            String msg = "Resync of VM " + vmInfo.getName() + " has failed. " + e.getMessage();
            problem = new ClonePrepFault(msg, e);
            log.error(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + " : ", e);
            }
        }

        // Runs after success and after failure alike, so a VM left disabled for maintenance does
        // not stay that way.
        if(vmInfo.isDisabledForMaintenance()){
            //Take the VM out of maintenance once the resync is over
            vmInfo.changeMachineStatusForMaintenance(false);
        }
        
        // Errors are reported only after the VM has left maintenance; a refit operation
        // additionally gets refitNgvcError.
        if (null != problem) {
            this.resyncNgvcError(problem);
            if (this.operationType == "RefittingNGVC") {
                this.refitNgvcError();
            }
        }
    }

    /**
     * Collects the AD, VC, master VM, compute, network, storage, disk, folder, policy and
     * customization settings into one request that resyncs exactly one clone. Any helper failure
     * is thrown to resyncNgvcVm.
     */
    private CloneResyncSpec getCloneResyncSpec(String resyncCloneUuid, DesktopPool.Image resyncImage) throws Exception {
        CloneResyncSpec cloneResyncSpec = new CloneResyncSpec();

        cloneResyncSpec.adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
        cloneResyncSpec.vcConnSpec = NgvcHelper.buildVcConnectionSpec(myVcDriver);
        cloneResyncSpec.newMasterVmSpec = NgvcHelper.buildMasterVmSpec(resyncImage);
        cloneResyncSpec.computeSpec = NgvcHelper.buildComputeSpec(poolInfo.getVmResourcePool(), myVcDriver, poolInfo,
                NgvcHelper.PrepOp.PRIMING);
        cloneResyncSpec.networkSpecs = NgvcHelper.buildNetworkSpecs(poolInfo, myVcDriver);
        // A value of "true" in any letter case gives true; a missing key or any other text gives
        // false, as does an empty flags map.
        if (!poolInfo.getServerPoolFlagsMap().isEmpty()) {
            cloneResyncSpec.reuseAdAccount = Boolean.valueOf(poolInfo.getServerPoolFlagsMap().get("ReuseComputerAccount"));
        } else {
            cloneResyncSpec.reuseAdAccount = false;
        }

        cloneResyncSpec.storageSpec = NgvcHelper.buildStorageSpec(poolInfo, this.myVcDriver, null);

        // On vSAN, storage policy profile ids are taken from the profile map and the OS disk uses
        // the persistent or floating OS policy to match the pool type. A null map leaves every id
        // null, the same as a non-vSAN pool.
        if (poolInfo.isUseVSAN()) {
            boolean isPersistent = poolInfo.getPoolType().isPersistent();
            Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = NgvcHelper.getProfileMap(myVcDriver, isPersistent, cloneResyncSpec.computeSpec.resourcePoolMoId);
            String osProfileID = null;
            if (profileMap != null) {
                cloneResyncSpec.replicaProfileId = getProfileID(profileMap, VsanPolicyUtil.ViewPolicyTypes.REPLICA_DISK);
                cloneResyncSpec.cloneProfileId = getProfileID(profileMap, VsanPolicyUtil.ViewPolicyTypes.VM_HOME);
                osProfileID = getProfileID(profileMap, isPersistent ? VsanPolicyUtil.ViewPolicyTypes.OS_DISK : VsanPolicyUtil.ViewPolicyTypes.OS_DISK_FLOATING);
            }
            // The OS disk is always placed on the first clone datastore; an empty datastore array
            // throws and fails the resync.
            cloneResyncSpec.diskSpecs = new ProvisioningDiskSpec[] { NgvcHelper.buildOsDiskProvisioningSpec(cloneResyncSpec.storageSpec.cloneDatastoreMoIds[0],
                    myVcDriver.getName(), osProfileID) };
        } else {
            cloneResyncSpec.diskSpecs = new ProvisioningDiskSpec[] { NgvcHelper.buildOsDiskProvisioningSpec(cloneResyncSpec.storageSpec.cloneDatastoreMoIds[0],
                    myVcDriver.getName(), null) };
        }

        // The request always carries a single clone entry, and later code reads it as
        // singleCloneSpecs[0].
        SingleCloneResyncSpec[] singleCloneSpecs = new SingleCloneResyncSpec[1];
        SingleCloneResyncSpec singleCloneSpec = new SingleCloneResyncSpec();
        singleCloneSpec.cloneUUID = resyncCloneUuid;
        singleCloneSpec.cloneName = vmInfo.getName();
        singleCloneSpec.guestComputerName = vmInfo.getName();
        singleCloneSpec.advConfig = NgvcHelper.buildAdvancedConfigurationSpecForCloning(myVcDriver, poolInfo, vmInfo,
                cloneResyncSpec.computeSpec.resourcePoolMoId);
        singleCloneSpec.diskActionSpec = buildSingleClonePersistentDiskActionSpec();

        singleCloneSpecs[0] = singleCloneSpec;
        cloneResyncSpec.singleCloneSpecs = singleCloneSpecs;
        cloneResyncSpec.activate = true;

        cloneResyncSpec.markAsPrimed = NgvcHelper.shouldMarkAsPrimed(poolInfo);

        cloneResyncSpec.itMachineName = poolInfo.getPrimingComputerAccount();

        // Look up the pool's VM folder in VC
        ManagedObjectReference vmFolderRef = myVcDriver.getServiceConnection25().findManagedObject(
                poolInfo.getVmFolder());
        // If the folder lookup yields null, getValue throws and the resync fails through the
        // caller's catch.
        cloneResyncSpec.folderMoid = vmFolderRef.getValue();

        // If any smart policies are applicable, set them here
        cloneResyncSpec.smartSpec = NgvcHelper.buildSmartSpec(poolInfo, vmInfo);

		// Proactive data collection pools pass the pool info when building the archive spec; other
		// pools build it from the VM and the VC driver only.
		if (archive) {
			// Proactive data collection pools build the archive spec with the pool info
			if (poolInfo.isProactiveDataCollection()) {
				try {
					cloneResyncSpec.singleCloneSpecs[0].cloneArchiveSpec = NgvcHelper.buildCloneArchiveSpec(vmInfo,
							poolInfo, myVcDriver);
				} catch (Exception e) {
					throw e;
				}
			} else {
				cloneResyncSpec.singleCloneSpecs[0].cloneArchiveSpec = NgvcHelper.buildCloneArchiveSpec(vmInfo,
						myVcDriver);
			}
		}

        //Need to set the computeOverride/CustomizationSpec for Resync
        cloneResyncSpec.computeOrideSpec = NgvcHelper.buildComputeOverrideSpec(resyncImage);

        cloneResyncSpec.guestCustSpec = NgvcHelper.buildGuestCustomizationSpec(poolInfo, resyncImage);
        // Set from the pool's vGPU change check rather than from a comparison of images.
        cloneResyncSpec.isImageChanged = NgvcHelper.isVgpuChanged(poolInfo);
        return cloneResyncSpec;
    }

    /**
     * Starts with every user disk marked for resync, then adds an attach spec and/or a detach spec
     * from the VM's operation flags. Example: with disks "a" and "b" and a detach of "b", only "a"
     * is resynced and "b" goes into the detach spec.
     */
    private PersistentDiskActionSpec buildSingleClonePersistentDiskActionSpec() throws Exception {
        PersistentDiskActionSpec diskActionSpec = new PersistentDiskActionSpec();

        // Set all the persistent disks to resync
        List<ExistingDiskSpec> resyncDisks = NgvcHelper.buildUserDiskResyncSpec(vmInfo);

        if (vmInfo.isAttachUdd()) {
            diskActionSpec.provisioningDiskSpec = NgvcHelper.buildUserDiskAttachSpec(vmInfo, poolInfo);
        }

        if (vmInfo.isDetachUdd()) {
            // The disk being detached is found through the data disk id in the VM's operation
            // flags.
            DataDisk disk = vmInfo.getAdamDataDiskById(vmInfo.getSviOperationFlags().getDataDiskId());
            Iterator<ExistingDiskSpec> iterator = resyncDisks.iterator();

            while (iterator.hasNext()) {
                ExistingDiskSpec resyncDisk = iterator.next();
                // Only the first disk whose name matches is removed, so it is detached rather than
                // resynced.
                if (resyncDisk.existingDiskInfo.diskName.equals(disk.getName())) {
                    iterator.remove();
                    break;
                }
            }

            diskActionSpec.detachDiskSpec = NgvcHelper.buildUserDiskDetachSpec(vmInfo, poolInfo);
        }

        diskActionSpec.resyncDiskSpec = resyncDisks.toArray(new ExistingDiskSpec[resyncDisks.size()]);
        return diskActionSpec;
    }

    /**
     * Runs only after a successful request. It re-reads the VM's MOID by path, updates timestamps
     * and flags, sets the image data, completes the operation record when needed, and ends with
     * finishOperation on every path that returns normally.
     */
    private void resyncCloneNGVCCompleted() throws Exception {

        // The folder and name are joined with no separator, so the folder value must end with its
        // own separator for the lookup to match.
        String vmPath = poolInfo.getVmFolder() + vmInfo.getName();
        ManagedObjectReference vmRef = myVcDriver.getServiceConnection25().findManagedObject(vmPath);

        // When the VM is not found, the stored MOID is kept and processing continues with only a
        // debug message.
        if (vmRef != null) {
            String moid = vmRef.getValue();
            vmInfo.updateVmMoidInLdap(moid);
            vmInfo.setMoid(moid);
        } else if (log.isDebugEnabled()) {
            log.debug("Moid with path " + vmPath + "not found in VC. This means resync failed.");
        }

        vmInfo.setSviLastRefresh(new Date());
        vmInfo.setPoweredOn(true);
        vmInfo.setInTransition(false);

        DesktopPool.Image pendingImage = poolInfo.getPendingImage();
        DesktopPool.Image currentImage = poolInfo.getCurrentImage();
        String vmSnapshotMoid = vmInfo.getSviVmSnapshotMOID();

        // If the VM's snapshot MOID is null or matches the current or pending image, the image
        // data is left alone and only logged. Otherwise, and always for a refit, the current
        // image's parent path and snapshot are written back. Example: a snapshot MOID equal to the
        // pending image's leaves the image data unchanged.
        if (!"RefittingNGVC".equals(operationType) &&
                (vmSnapshotMoid == null
                        || vmSnapshotMoid.equals(currentImage.getParentVMSnapshotMOID())
                        || (pendingImage != null && vmSnapshotMoid.equals(pendingImage.getParentVMSnapshotMOID())))) {
            if (vmSnapshotMoid == null) {
                log.debug("{} is on a null snapshot moid", new Object[]{vmInfo.getName()});
            }
            if (currentImage != null) {
                log.trace("Current image has snapshot moid {}", new Object[]{currentImage.getParentVMSnapshotMOID()});
            }
            if (pendingImage != null) {
                log.trace("Secondary image has snapshot moid {}", new Object[]{pendingImage.getParentVMSnapshotMOID()});
            }
        } else {
            postResyncAdamSetting(
                    currentImage.getParentVMPath(),
                    currentImage.getParentVMSnapshotMOID(),
                    currentImage.getParentVMSnapshotPath());
        }


        // Refit and archive operations finish with the no-argument postResyncAdamSetting and a
        // completed operation status. Plain resyncs clear the pending auto-refresh policy and mark
        // the operation completed only for disk attach or detach.
        if (this.operationType == "RefittingNGVC" || this.operationType == "ArchiveNGVC") {
            postResyncAdamSetting();
            cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
        } else {
            vmInfo.setSviPendingAutoRefreshPolicy(null);
            if(vmInfo.isAttachUdd() || vmInfo.isDetachUdd()) {
                // This is disk operation hence requires separate handling
                // while performing the operation completion.
                cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
            }
        }

        log.info("Resynced Instant Clone VM " + vmInfo.getVmPath() + " (Clone Id: " + vmInfo.getSviCloneId() + ") successfully");

        // A VM already being deleted keeps its state; the operation is finished without moving it
        // to CUSTOMIZING.
        VM.VmState vmState = vmInfo.getVmState();

        //If the VM is under deletion then we should not change its state.
        if (vmState == VM.VmState.DELETING) {
            if (log.isDebugEnabled()) {
                log.debug("Not changing VM to CUSTOMIZING. It is already in DELETING state.");
            }
            finishOperation();
            return;
        }
        // Reaching CUSTOMIZING also clears the missing flag and requests a refresh of network
        // labels from VC before the operation finishes.
        vmInfo.publishStateChange(VmInformation.VmState.CUSTOMIZING);
        vmInfo.setMissing(false);
        vmInfo.refreshVCenterUpdateForNetworkLabels(true);
        finishOperation();
    }

    /**
     * Reads the disk details back from the spec built in buildSingleClonePersistentDiskActionSpec,
     * so the detach and attach checks must give the same result as they did when the spec was
     * built.
     */
    private void updateUserDataDiskInLdap(CloneResyncSpec cloneResyncSpec) throws Exception {
        DiskInfo.DetachableDiskInfo detachableDiskInfo;
        DiskInfo.AttachableDiskInfo attachableDiskInfo;

        if (vmInfo.isDetachUdd()) {
            detachableDiskInfo = cloneResyncSpec.singleCloneSpecs[0].diskActionSpec.detachDiskSpec.detachableDiskInfo;
            if (detachableDiskInfo != null) {
                vmInfo.markUddAsDetachedInLDAP(detachableDiskInfo.datastoreMoid);
            }
        }

        if (vmInfo.isAttachUdd()) {
            attachableDiskInfo = cloneResyncSpec.singleCloneSpecs[0].diskActionSpec.provisioningDiskSpec.attachableDiskInfo;
            if (attachableDiskInfo != null) {
                ServiceConnection25 vcConn = myVcDriver.getServiceConnection25();
                ManagedObjectReference vmRef = vcConn.findManagedObject(vmInfo.getVmPath());
                String vmPathName = (String) vcConn.getProperty(vmRef, "summary.config.vmPathName");
                // Keeps the datastore prefix up to and including ']' from the VM's config path.
                // Example: "[ds1] vm-1/vm-1.vmx" with VM name "vm-1" and disk "udd.vmdk" gives
                // "[ds1] vm-1/udd.vmdk".
                String diskDsPath = vmPathName.substring(0, vmPathName.lastIndexOf(']') + 1) +
                        " " + vmInfo.getName() + "/" + attachableDiskInfo.existingDiskInfo.diskName;
                vmInfo.markUddAsAttachedInLdap(diskDsPath);
            }
        }
    }

    private void resyncPostProcessing() {

        // Only machines the desktop tracker reports as held get the attach-tag operation scheduled
        // and forensic protection applied.
        if (vmInfo.getDesktopTracker().isMachineHeld(vmInfo.getCn())) {

            vmInfo.scheduleTaggingOp(VmInformation.TaggingOpType.attachTag);

            vmInfo.forensicProtectVm();
        }

    }

    private VCMonitor.VCState getVCStatus(String vcCN) {
        VCMonitor vcStatus = ViewMonitor.getViewMonitor().getVCMonitor(vcCN);
        // UNKNOWN stands in for VCs that have no monitor, so callers need only one comparison
        // against OK.
        return vcStatus != null ? vcStatus.getCurrentState() : VCMonitor.VCState.UNKNOWN;
    }
}
