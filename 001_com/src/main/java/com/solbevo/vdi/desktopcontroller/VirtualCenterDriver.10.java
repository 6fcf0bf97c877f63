package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver
{
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    // Every 10 minutes check for missing VMs. This interval is used when there
    // are missing VMs
    public long missingVmScanDelay = 10 * 60 * 1000 + 1;

    private String vcUrl; // Unique identifier of VC

    // Flag that indicates if we have checked to see if we need to enable background tasks
    // on the NGVC server.
    private volatile boolean isNgvcInitializedForVC = false;
    private static volatile boolean isNgvcRunning = false;

    // Background tasks are enabled on NGVC on receiving the "initialize" call.
    private volatile boolean ngvcBackgroundTasksEnabled = false;
    private static Object ngvcLock = new Object();

    private boolean cleanupParentVmsOp = false;
    /**
     * The lock is static and shared by every driver, but the initialized flag is per vCenter. This
     * unlocked check is only a fast path; both flags are re-read under the lock before anything is
     * sent to NGVC.
     */
    private void initializeNgvcIfNeeded()
    {
        if (!thePoolManager.isNgvcEnabled()) {
            return;
        }
        else if (!isNgvcInitializedForVC || !isNgvcRunning) {
            synchronized(ngvcLock) {
                // NGVC is already running for another vCenter, so only background tasks are
                // enabled here. If that fails, the flag stays false and the next call retries.
                if (!isNgvcInitializedForVC && isNgvcRunning) {
                    // Enable background tasks on NGVC.
                     try {
                        ServiceFactory.getInstance().getCloneService().enableBackgroundTasks("");
                        if (log.isDebugEnabled()) {
                            log.debug("Background tasks enabled on NGVC for " + vcUrl);
                        }
                        isNgvcInitializedForVC = true;
                        ngvcBackgroundTasksEnabled = true;
                    } catch (Throwable t) {
                        log.error("Throwable while enabling background tasks for NGVC server for " + vcUrl + ": " + t, t);
                    }
                }
                else if (!isNgvcRunning) {
                    ClonePrepServiceInitSpec initSpec = new ClonePrepServiceInitSpec();
                    initSpec.clientUUID = DesktopTracker.getInstance().getClusterGuid();
                    initSpec.outOfBandAdOperation = false;
                    initSpec.clientCipherSuites = SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT);
                    initSpec.clientSecureProtocols = SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT);
                    initSpec.clientPreferredProtocol = SslUtils.getPreferredProtocol(SslUtils.sslRole.CLIENT);
                    log.debug("Send the following security settings to NGVC:\n"
                            + "clientCipherSuites: " + Arrays.toString(initSpec.clientCipherSuites)
                            + "\nclientSecureProtocols: " + Arrays.toString(initSpec.clientSecureProtocols)
                            + "\nclientPreferredProtocol: " + initSpec.clientPreferredProtocol);

                    // If building the spec fails, the list is never assigned and initialize is
                    // still attempted below.
                    try {
                        VcConfig.VcConnectionSpec vcConnSpec = NgvcHelper.buildVcConnectionSpec(this);
                        initSpec.vcConnectionSpecList = new ArrayList<VcConfig.VcConnectionSpec>();
                        initSpec.vcConnectionSpecList.add(vcConnSpec);
                        if (log.isDebugEnabled()) {
                            log.debug("VC connection spec built for: " + vcUrl);
                        }
                    }
                    catch (Throwable e) {
                        log.warn("Error initializing NGVC while building connection spec" + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("Error initializing NGVC while building connection spec", e);
                        }
                    }
                    initSpec.initMap = NgvcHelper.getConfigManagerInitMap();

                    if (log.isDebugEnabled()) {
                        log.debug("Initializing NGVC for " + vcUrl);
                    }
                    // Only these two faults are caught and retried later. Any other exception from
                    // initialize reaches the caller, and no flag is set.
                    try {
                        ServiceFactory.getInstance().getCloneService().initialize(initSpec);
                        isNgvcInitializedForVC = true;
                        // The static running flag lets other drivers take the enable-only branch
                        // above instead of initializing again.
                        isNgvcRunning = true;
                        ngvcBackgroundTasksEnabled = true;
                        log.info("Successfully started NGVC for " + vcUrl);
                    } catch (ClonePrepInvalidParamFault | InitializationFault e) {
                        log.warn("Error initializing NGVC. Will try later. " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("Error initializing NGVC for " + vcUrl, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * This unlocked fast path also resets the parent-VM cleanup flag whenever nothing needs
     * shutting down.
     */
    private void scheduleNgvcShutdownIfNeeded()
    {
        if (!isNgvcInitializedForVC) {
            cleanupParentVmsOp = false;
            return;
        }

        synchronized(ngvcLock) {
            if (isNgvcInitializedForVC) {
                // Wait for some grace period of time (20 minutes) before "shutdownVC"-ing NGVC.

                Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
						shutdownNgvcScheduled();
                    }
                }, 20, TimeUnit.MINUTES);
                if (log.isDebugEnabled()) {
                    log.debug("NGVC scheduled to shutdown after a grace period of 20 minutes for " + vcUrl);
                }
                isNgvcInitializedForVC = false;
            }
        }
    }

	private void shutdownNgvcScheduled()
	{
		synchronized (ngvcLock) {
			// The flag is true here only if initializeNgvcIfNeeded ran again after the shutdown
			// was scheduled. In that case NGVC is still in use and must stay up.
			if (!isNgvcInitializedForVC) {
				// Shutting down NGVC for this vCenter.
				shutdownNgvcNow();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Skipping the scheduled NGVC shutdown as it has been initialized again for " + vcUrl);
				}
			}
		}
	}

	/**
	 * Callers hold ngvcLock. On failure both flags keep their old values. Clearing the static
	 * running flag makes the next initialize from any driver take the full initialize branch.
	 */
	private void shutdownNgvcNow()
	{
		try {
			log.info("Shutting down NGVC for " + vcUrl);
			VcConfig.VcConnectionSpec vcSpec = NgvcHelper.buildVcConnectionSpec(this);
			ServiceFactory.getInstance().getCloneService().shutdownVc(vcSpec);
			isNgvcInitializedForVC = false;
			isNgvcRunning = false;
		}
		catch (Throwable t) {
			log.error("Throwable while Ngvc shutdown in VirtualCenterDriver thread: "+t, t);
		}
	}

    private Thread startMissingVMScanner()
    {
        VirtualCenterDriver vcd = this;
        Thread missingVMsScanner = new Thread("MissingVMScanner-" + guid)
        {
            public void run()
            {
                try {
                    log.info("Scanner started");
                    // The first check runs immediately. The cancel flag is only seen after a full
                    // sleep, so prompt shutdown relies on interrupting the thread.
                    while (!vcd.IsCancelledFlag()) {
                        try {
                            if (areMissingVMsForDriver(vcd)) {
                                vcd.scanForMissingVMs();
                            }
                            else {
                                log.debug("No VMs missing, no scan required.");
                            }
                        }
                        catch(Exception e) {
                            log.error("Error in scan: " + e, e);
                        }

                        try {
                            Thread.sleep(missingVmScanDelay);
                        }
                        catch (InterruptedException e) {
                            // Interrupted, give back so can kill off the thread
                            log.debug("Scanner interrupted");
                            break;
                        }
                    }
                }
                finally {
                    log.info("Scanner stopped");
                }
            }

            // Returns on the first pool that reports missing VMs. The remaining pools are not
            // inspected.
            private boolean areMissingVMsForDriver(VirtualCenterDriver vcd)
            {
                // Loop through all pools that use this driver
                for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(vcd))
                {
                    if (poolInfo.hasMissingVMs()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Pool: " + poolInfo.getItemDn() + " has missing VMs, trigger a scan");
                        }

                        return true;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Pool: " + poolInfo.getItemDn() + " has no missing VMs");
                    }
                }

                return false;
            }
        };

        missingVMsScanner.start();
        return missingVMsScanner;
    }

    /**
     * Fills vcState keyed by MOID. A later VM with the same MOID replaces an earlier entry.
     * Datastores are accumulated into the caller's set.
     */
    private void fetchVmsAndDatastores(Map<String, VcVmQuery> vcState, Set<String> datastores)
            throws Exception
    {
        List<VmInformation> noMoidVms = null;

        // Get the list of all VMs we know about (excluding those that are missing)
        // Cannot access a list returned by a live datastructure so have to get all the VMs
        // while the pool is locked then use the list later
        for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this))
        {
            // A pool whose read lock cannot be taken is skipped for this pass, and none of its VMs
            // or datastores are collected.
            if (!poolInfo.lockForRead())
                continue;

            try
            {
                for (VmInformation vmInfo : poolInfo.getVms())
                {
                    if (vmInfo.isMissing())
                    {
                        if (log.isTraceEnabled())
                            log.trace("Ignoring missing VM whilst creating list to check: "+vmInfo.getMoid());

                        continue;
                    }

                    // If we are in the process of cloning the VM then don't check against VC
                    // as at this stage it won't exist in VC
                    if (vmInfo.isBeingCloned()) {
                        continue;
                    }

                    // If we haven't resolved the MOID to a VM in VC yet then we can't query
                    // VC for updates
                    // We accumulate a list of the VMs
                    String vmInfoMoid = vmInfo.getMoid();
                    if (StringUtils.isNotBlank(vmInfoMoid)) {
                        vcState.put(vmInfoMoid, new VcVmQuery(vmInfo, vmInfoMoid));
                    }
                    else {
                        if (noMoidVms == null)
                            noMoidVms = new LinkedList<VmInformation>();

                        if (log.isDebugEnabled())
                            log.debug("Missing MOID for VM: "+vmInfo.getVmPath());

                        noMoidVms.add(vmInfo);
                    }
                }

                // if the pool has any datastores then accumulate those datastores for monitoring
                if (poolInfo.getVmDatastores() != null) {
                    datastores.addAll(poolInfo.getVmDatastores());
                }
            }
            finally {
                poolInfo.releaseReadLock();
            }
        }

        // Re-resolution is done only after every pool lock has been released. A VM is added only
        // if re-resolution succeeds, and it is keyed by the MOID read after that call.
        if (noMoidVms != null) {
            for (VmInformation vmInfo : noMoidVms) {
                if (reresolveVm(vmInfo)) {
                    String vmInfoMoid = vmInfo.getMoid();
                    vcState.put(vmInfoMoid, new VcVmQuery(vmInfo, vmInfoMoid));
                }
            }
        }
    }

    /**
     * An empty map is left untouched. Entries whose MOID is not in the cached list are removed,
     * and each is either re-inserted under its re-resolved MOID or dropped.
     */
    private void determineMissingMoids(Map<String, VcVmQuery> vcState)
            throws NotInCacheException, Exception
    {
        if (vcState.size() > 0) {
            // First check VMs that have a MOID and check that they still exist in VC
            // using the MOID.
            List<String> knownVcVms = CachedVirtualMachine.getMoids(guid);
            // The MOIDs are gathered first and removed afterwards, because removing entries while
            // iterating the map's values would break the iteration.
            List<String> missingMoids = new LinkedList<String>();
            for (VcVmQuery vcVmQuery : vcState.values()) {
                // Check to see if the MOID specified exists in VC
                // It will not if the VM has been deleted then one with the same name
                // has been created
                if (StringUtils.isNotBlank(vcVmQuery.moid) && !knownVcVms.contains(vcVmQuery.moid)) {
                    missingMoids.add(vcVmQuery.moid);
                    if (log.isDebugEnabled()) {
                        log.debug("VC reports that VM no longer exists: " + vcVmQuery.moid);
                    }
                }
            }

            // We need to attempt to resolve the VM if it has been deleted on VC
            for (String missingMoid : missingMoids) {
                VcVmQuery vcVmQuery = vcState.remove(missingMoid);
                VmInformation missingVm = vcVmQuery.vmInfo;

                // Only attempt to re-resolve VM if not deleting
                if (!missingVm.isDeleting() && reresolveVm(missingVm)) {
                    String missingVmMoid = missingVm.getMoid();
                    vcState.put(missingVmMoid, new VcVmQuery(missingVm, missingVmMoid));
                }
                else {
                    log.debug("Removing VM "+vcVmQuery.vmPath+" from VC query");
                }
            }

            // This can only be reached when the map was non-empty on entry.
            if (vcState.size() == 0) {
                log.error("VC is reporting that all VMs no longer exist.");
            }
        }

    }

    /**
     * Only values are modified during this iteration, never keys. Each field is overwritten only
     * when the cache returns a non-null value, so older values survive any gaps.
     */
    private void populateVmVcState(Map<String, VcVmQuery> vcState)
            throws Exception
    {
        // Get the data from the VCCache
        for (Map.Entry<String, VcVmQuery> entry : vcState.entrySet()) {
            String moid = entry.getKey();
            VcVmQuery vcVmQuery = entry.getValue();
            CachedVirtualMachine vm;
            try {
                vm = CachedVirtualMachine.get(guid, moid);
            }
            catch (NotInCacheException e) {
                if (log.isDebugEnabled()) {
                    log.debug("VC reports that VM no longer exists: " + moid);
                }
                continue;
            }

            // Update the other details
            String val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED);
            if (val != null) {
                vcVmQuery.machineIdFiltered = val;
            }

            vcVmQuery.lastUpdated = vm.getTOLastUpdateTime();

            // Update the agent status
            val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ERRORCODE);
            if (val != null) {
              StringBuilder guestInfoLogText = new StringBuilder();
              boolean agentErrorCodeIsZero = false;
              if(log.isDebugEnabled()) {
                guestInfoLogText.append(" ,GuestInfo Agent [Error Code:");
                guestInfoLogText.append(val);
              }
              if("0".equals(val)) {
                agentErrorCodeIsZero = true;
              }
              vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ERROR_CODE, val);
              val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ERRORTEXT);
              if (val != null) {
                if(log.isDebugEnabled()) {
                  guestInfoLogText.append(", Error Text:");
                  guestInfoLogText.append(val);
                }
                vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ERROR_TEXT, val);
              }

              val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ACTIVEBROKER);
              if (val != null) {
                if(log.isDebugEnabled()) {
                  guestInfoLogText.append(", Active Broker:");
                  guestInfoLogText.append(val);
                  // The closing bracket is appended only when an active broker value exists.
                  guestInfoLogText.append("]");
                }
                vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ACTIVE_BROKER, val);
              }
              // An error code of "0" is logged only at trace level, while any other code is logged
              // at debug level.
              if(!agentErrorCodeIsZero || log.isTraceEnabled()) {
                StringBuilder logText = new StringBuilder();
                logText.append("VM Name:");
                logText.append(vcVmQuery.vmInfo.getName());
                logText.append(", VM IP:");
                logText.append(vcVmQuery.vmInfo.getIpHostNumber());
                logText.append(guestInfoLogText);
                if(agentErrorCodeIsZero) {
                  if(log.isTraceEnabled()) {
                    log.trace(logText.toString());
                  }
                } else if(log.isDebugEnabled()){
                  log.debug(logText.toString());
                }
              }
            }


            val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_CUSTOMIZATION_STATE);
            if (null != val) {
              vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.CUSTOMIZATIONSTATE, val);
            }

            // Update the power state and when we last booted
            val = vm.getRuntimePowerStateString();
            if (val != null) {
                vcVmQuery.powerState = val;
            }

            Long bootTime = vm.getRuntimeBootTime();
            if (bootTime != null) {
                vcVmQuery.lastBootTime = bootTime;
            }

            // And the overall health status from vCenter
            CachedVirtualMachine.Status oStatus = vm.getOverallStatus();
            if (oStatus != null) {
                vcVmQuery.overallStatus = oStatus;
            }

            // Update the VM path, notify listeners and update the local data structure if it has
            // changed
            String path = vm.getFullVcPath();
            if (path == null) {
                log.warn("Cannot determine VM path for: " + vcVmQuery.vmInfo.getItemDn());
            }
            else if (path.contains("ClonePrepResyncVmFolder")) {
                // Ignore VMs that are in the resync folder.
                log.trace("Ignoring VM {} since it is undergoing a resync.", vm.getMoid());
            } else if (!path.equals(vcVmQuery.vmPath)) {
                log.info("VM has moved from: " + vcVmQuery.vmPath + " to: " + path);
                // Both notify listeners and update the locals data structure
                vcVmQuery.vmPath = path;
                vcVmQuery.vmInfo.publishVmPathChange(path);
            }
        }
    }

}
