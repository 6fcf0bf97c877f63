package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.StartVmPO;
import com.solbevo.vdi.vcsupport25.MachineId;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.VirtualDisk;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class VirtualCenterDriver extends Driver {
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    protected ServiceConnection25 serviceConnection25;
    
    /**
     * Concurrency limits per operation category. A value of zero or less disables the limit in
     * hasCapacity.
     */
    protected int vmNgvcProvisionLimit = 20;
    protected int vmAllRefitLimit = 12;
    protected int vmWarningThenRefitLimit = 6;
    private int vmDigestLimit = 50;
    private int vmSpaceReclamationLimit = 12;
    /**
     * Copies vmPowerLimit once, when this object is constructed (superclass fields are set first).
     * A later change to vmPowerLimit does not carry over to the priority power limit.
     */
    protected int vmPriorityPowerOpLimit = vmPowerLimit;
    private int vmArchivingLimit = 5;

    private void queryDatastores(Set<String> datastores) {

        if (log.isTraceEnabled()) {
            log.trace("Querying for following datastores:");
            for (String s : datastores) log.trace("\t" + s);
        }

        // moids of the accessible datastores to refresh
        Set<String> dsMoidsToRefresh = new HashSet<String>();

        try {
            // Only this lookup can reach the outer catch. Inner lookups are caught per compute
            // resource, so an error here leaves the refresh set empty.
            List<String> crMoids = CachedComputeResource.getMoids(guid);
            nextDatastore: for (String dsPath : datastores) {
                // split path into parent and datastore name
                int index = dsPath.lastIndexOf('/');
                // A path with no '/' or only a leading '/' has no parent, so it is skipped.
                if (index < 1) continue;    // invalid path
                String parentPath = dsPath.substring(0, index);
                String dsName = dsPath.substring(index + 1);

                // for each compute resource... check if it is the parent object
                for (String crMoid : crMoids) {
                    try {
                        CachedComputeResource cr = CachedComputeResource.get(guid, crMoid);
                        if (!parentPath.equals(cr.getFullVcPath())) continue;

                        // found parent - now find the datastore
                        List<String> dsMoids = cr.getDatastoreMoids();
                        // No datastore list means this path cannot be resolved, so the search
                        // stops instead of trying the other compute resources.
                        if (dsMoids == null) break;

                        for (String dsMoid : dsMoids) {
                            CachedDatastore ds = CachedDatastore.get(guid, dsMoid);
                            if (!dsName.equals(ds.getSummaryName())) continue;

                            // found DS, is it accessible?
                            if (ds.getSummaryAccessible() != null && ds.getSummaryAccessible())
                            	dsMoidsToRefresh.add(dsMoid);
                            // The path counts as resolved even if the datastore is not accessible.
                            // An accessibility value of null counts as not accessible.
                            continue nextDatastore;
                        }
                        // The first compute resource whose path matches ends the search for this
                        // datastore path, whether or not the name was found. Other resources with
                        // the same path are never checked.
                        log.warn("Datastore " + dsName + " not found under ComputeResource " + parentPath);
                        break;

                    } catch (NotInCacheException nice) {
                    }
                }
            }
        } catch (NotInCacheException e2) {
            log.error("VC " + guid + "missing from cache");     // shouldn't happen
        }

        // send refresh message for each datastore
        for (String dsMoid : dsMoidsToRefresh) {
            try {
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setValue(dsMoid);
                mor.setType("Datastore");
                if (log.isDebugEnabled()) log.debug("Refreshing " + dsMoid);
                // A failed refresh is only logged, so the remaining datastores are still
                // refreshed.
                serviceConnection25.refreshDatastore(mor);
                if (log.isDebugEnabled()) log.debug("Refreshed " + dsMoid);
            } catch (Exception e) {
                log.warn("Unable to refresh datastore " + dsMoid + ": " + e);
            }
        }

        // wait for a bit to let the info update
        try {
            // The 5 s wait happens even when nothing was refreshed. An interrupt is swallowed here
            // and the interrupt flag stays cleared.
            Thread.sleep(5000);
        } catch (InterruptedException e1) {
        }

        // log usage data
        DecimalFormat df = new DecimalFormat("##0.##");
        for (String dsMoid : dsMoidsToRefresh) {
            try {
                CachedDatastore ds = CachedDatastore.get(guid, dsMoid);
                double free = ds.getSummaryFreeSpace();
                double cap = ds.getSummaryCapacity();
                // Example: free 40 and capacity 1000 give 4% free, so 96% full, which triggers the
                // warning. A capacity of 0 gives NaN or -Infinity rather than an exception, so it
                // never warns.
                double freePer = (free / cap) * 100;
                double fullPer = 100 - freePer;

                if (fullPer > 95) {
                    log.warn("Managed Datastore:" + ds.getSummaryName() + " is low on disk space (" + df.format(fullPer) + "% full)");
                } else {
                    if (log.isDebugEnabled()) log.debug("Managed Datastore:" + ds.getSummaryName() + " is " + df.format(fullPer) + "% full");
                }

            } catch (Exception e) {
                // A failed lookup or read for one datastore skips only that datastore's usage
                // line.
                continue;
            }
        }
    }

    /**
     * Returns false only when the write lock is not obtained. The lock is released even if
     * starting the VM throws.
     */
    protected boolean powerOn(String serverDn, boolean required) {
        if (!LockForWrite()) return false;
        try {

            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            StartVmPO.doStart(this, theVm.getPoolInformation(), theVm, true, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }
        
    protected boolean suspend(String serverDn, boolean required) {
        if (!LockForWrite()) {
            return false;
        }
        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.SuspendVm(this, theVm.getPoolInformation(), theVm, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }
     
    protected boolean resetAndPowerOff(String serverDn, boolean required) {

        if (!LockForWrite()) return false;

        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.StopVm(this, theVm.getPoolInformation(), theVm, true, false, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }

    protected boolean resetAndRestart(String serverDn) {

        if (!LockForWrite()) return false; 

        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.ReStartVm(this, theVm.getPoolInformation(), theVm, true);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }


    /**
     * Returns false when there is no VM or the write lock cannot be taken. Otherwise the chosen
     * operation is issued under the lock and true is returned.
     */
    protected boolean reset(VmInformation theVm, boolean required) throws ADAMConnectionFailedException, ADAMServerException {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            PoolInformation poolinfo = theVm.getPoolInformation();
            // A held machine takes precedence over the pool's delete policy and is only reset.
            if (theVm.isMachineHeld()) {
                PendingOperation.ResetVm(this, poolinfo, theVm, required);
            } else if ("deleteonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, true, required);
                // The VM is stopped first. It is then resynced or marked for delete only if it is
                // not empty and has sessions.
                if (!theVm.isEmptyOrNoSessions()) {
                    // Floating pools with up-front provisioning resync the VM instead of deleting
                    // it.
                    if (poolinfo.isFloatingNgvcPool() && poolinfo.isUpFrontProvisioning())
                        theVm.ngvcResyncOnUse();
                    else
                        AdamVMManager.getInstance().markVMForDelete(VDIContextFactory.defaultVDIContext(), theVm.getCn());
                }
            } else if ("refreshonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, true, required);
                theVm.refreshVM();
            } else if (poolinfo.isPersistentNgvcPool() && !theVm.isEmptyOrNoSessions() && "Always".equals((new SVIRefreshPolicy(poolinfo.getSviVmRefreshPolicy()).getRefreshPolicyType()))) {
                theVm.ngvcResyncOnUse();
            } else {
                PendingOperation.ResetVm(this, poolinfo, theVm, required);
            }
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }
    
    /**
     * Uses the same branch order as reset. Here the default and held paths use a graceful restart,
     * and StopVm gets false for its fourth flag. Keep the two methods in step.
     */
    @Override
    protected boolean restart(VmInformation theVm, boolean required) throws ADAMConnectionFailedException, ADAMServerException {
        if (theVm == null) {
            log.error("Restart failed : Unable to find VM info");
            return false;
        }
        
        if (!LockForWrite()) {
            log.error("Restart failed : Unable to acquire lock");
            return false;
        }
        
        try {
            PoolInformation poolinfo = theVm.getPoolInformation();
            if(theVm.isMachineHeld()) {
                PendingOperation.ReStartVmGraceful(this, poolinfo, theVm, required);
            } else if ("deleteonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, false, required);
                if(!theVm.isEmptyOrNoSessions()) {
                    if (poolinfo.isFloatingNgvcPool() && poolinfo.isUpFrontProvisioning()) {
                        theVm.ngvcResyncOnUse();
                    } else {
                        AdamVMManager.getInstance().markVMForDelete(VDIContextFactory.defaultVDIContext(), theVm.getCn());
                    }
                }
            } else if ("refreshonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, false, required);
                theVm.refreshVM();
            } else if (poolinfo.isPersistentNgvcPool() && !theVm.isEmptyOrNoSessions() && "Always".equals((new SVIRefreshPolicy(poolinfo.getSviVmRefreshPolicy()).getRefreshPolicyType()))) {
                theVm.ngvcResyncOnUse();
            } else {
                PendingOperation.ReStartVmGraceful(this, poolinfo, theVm, required);
            }
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }

    
    protected boolean rebuild(VmInformation theVm, boolean required) {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            PendingOperation.RebuildVm(this, theVm.getPoolInformation(), theVm, required);
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }


    protected boolean resync(VmInformation theVm, boolean required) {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            theVm.ngvcResyncOnUse();
        } finally {
            ReleaseWriteLock();
        }

        return true;
    }

    protected String getVMDiskFile(VmInformation vmInfo, int diskDeviceKey, String snapshotID) {

        try {
            VirtualDisk disk = getVMDiskDevice(vmInfo, diskDeviceKey, snapshotID);
            if (disk != null)
                return VmController25.getFileBacking(disk);
            else
                log.error("Failed to get disk device for snapshot: "+snapshotID);
        } catch (Exception e) {
            // Returns null both when the device is not found and when reading its backing file
            // fails.
            log.error("Failed to get disk file for snapshot: "+snapshotID);
            if (log.isDebugEnabled()) log.debug("Failed to get disk file.", e);
        }
        
        return null;
    }

    protected VirtualDisk getVMDiskDevice(VmInformation vmInfo, int diskDeviceKey, String snapshotID) {
        
        try {
            VmController25 vmController25 = new VmController25(vmInfo.getVmPath(), serviceConnection25); 
            // A snapshot ID must name the current snapshot, or null is returned. Without an ID,
            // the VM's current disk is used.
            if (snapshotID != null) { // find disk file for the snapshot
                boolean snapshotIsCurrent = vmController25.isCurrentSnapshot(snapshotID);
                if (!snapshotIsCurrent) {
                    log.error("Snapshot: "+snapshotID+" is not a current snapshot.");
                    return null;
                } else {
                    return vmController25.getSnapshotDiskDevice(diskDeviceKey, snapshotID);
                }
            } else { // find the current diskfile for the vm
                return vmController25.getCurrentDiskDevice(diskDeviceKey);
            }
        } catch (Exception e) {
            log.error("Failed to get disk device for snapshot: "+snapshotID);
            if (log.isDebugEnabled()) log.debug("Failed to get disk device.", e);
        }
        return null;
    }

    private void addXmlElement(Element parent, String name, String content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(content);
        parent.add(element);
    }
    
    private void addXmlElement(Element parent, String name, int content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(Integer.toString(content));
        parent.add(element);
    }
   
    private void addXmlElement(Element parent, String name, boolean content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(Boolean.toString(content));
        parent.add(element);
    }
    
    /**
     * Only the provision and power limits, the disabled flag, the DN and the pending operation set
     * are written. The other limits do not appear in the state XML.
     */
    public Element getStateXml() {
        Element element = DocumentHelper.createElement("VirtualCenterDriver");
        addXmlElement(element, "vmProvisionLimit", vmProvisionLimit);
        addXmlElement(element, "vmPowerLimit", vmPowerLimit);
        addXmlElement(element, "temporarilyDisabled", temporarilyDisabled);
        addXmlElement(element, "dn", dn);
        Element pendingOperationSetElement = DocumentHelper.createElement("pendingOperationSet");
        pendingOperationSetElement.add(pendingOperationSet.getStateXml());
        element.add(pendingOperationSetElement);
        return element;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
    
    public String GetState() {
        Document doc = DocumentHelper.createDocument(getStateXml());
        return doc.asXML();
    }

    /**
     * A limit of zero or less means unlimited. The first matching operation category decides, so
     * the branch order matters for any type that matches more than one category.
     */
    @Override
    public boolean hasCapacity(String operationType) {
        if (PendingOperationSet.isPowerOperation(operationType)) {
            return (vmPowerLimit <= 0 || pendingOperationSet.outstandingPowerOps(null) < vmPowerLimit);
        } else if (PendingOperationSet.isProvisionOperation(operationType)) {
            return (vmProvisionLimit <= 0 || pendingOperationSet.outstandingProvisionOps(null) < vmProvisionLimit);
        } else if (PendingOperationSet.isDigestOperation(operationType)) {
            return (vmDigestLimit <= 0 || pendingOperationSet.outstandingDigestOps() < vmDigestLimit);
        } else if (PendingOperationSet.isNgvcProvisionOperation(operationType)) {
            return (vmNgvcProvisionLimit <= 0 || pendingOperationSet.outstandingNgvcProvisionOps(null) < vmNgvcProvisionLimit);
        } else if (PendingOperationSet.isRefitOperation(operationType)) {
           // Refit work must pass the overall refit limit first, then its own sub-limit. Example:
           // with 12 refits outstanding, nothing passes. With 10 refits and 6 warning-then-refit
           // outstanding, a warning-then-refit op is refused but a plain refit is allowed.
           boolean ret = (vmAllRefitLimit <= 0 || pendingOperationSet.outstandingRefitOps(null) < vmAllRefitLimit); 
           if (ret && PendingOperationSet.isWarningThenRefitOperation(operationType)) {
               return (vmWarningThenRefitLimit <= 0 || pendingOperationSet.outstandingWarningThenRefitOps(null) < vmWarningThenRefitLimit); 
           } else if (ret && PendingOperationSet.isArchivingOperation(operationType)) {
               return (vmArchivingLimit <= 0 || pendingOperationSet.outstandingArchivingOps(null) < vmArchivingLimit);                
           }
           return ret;
        } else if (PendingOperationSet.isSpaceReclamationOperation(operationType)) {
            return (vmSpaceReclamationLimit <= 0 || pendingOperationSet.outstandingSpaceReclamationOps() < vmSpaceReclamationLimit);
        } else if (PendingOperationSet.isPriorityPowerOperation(operationType)) {
            return (vmPriorityPowerOpLimit <= 0 || pendingOperationSet.outstandingPriorityPowerOps() < vmPriorityPowerOpLimit);
        }   else {
            // no limit for this operation
            return true;
        }
    }

    public ServiceConnection25 getServiceConnection() {
        return serviceConnection25;
    }

    /**
     * Finds all VM machine ids, skipping blank ones, and returns them as a Map of VM moid -> machine id string.
     * A cached VM might not contain the machine id yet.
     *
     * @return Map of VM Moid vs machine id
     */
    private Map<String, String> allMachineIds() throws Exception {

        Map<String, String> moidMid = new HashMap<String, String>();
        List<String> moids = CachedVirtualMachine.getMoids(guid);
        for (String moid : moids) {
            CachedVirtualMachine vm = CachedVirtualMachine.get(guid, moid);
            if (vm != null && !StringUtils.isBlank(vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED)))
                moidMid.put(moid, vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED));
        }
        return moidMid;
    }

    protected void scanForMissingVMs() throws Exception {
        try {
            log.debug("Starting scan for missing VMs");
            
            Map<String, String> moidMid = allMachineIds();
            
            //Make a Hashmap of all the missing VMs keyed by Dn
            Map<String, VmInformation> missingVmsByDn = new HashMap<String, VmInformation>();
            //Make a Hashmap of all the missing VMs keyed by MOID
            Map<String, VmInformation> missingVmsByMoid = new HashMap<String, VmInformation>();
            
            for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                // Pools whose read lock cannot be taken are skipped for this scan, and their
                // missing VMs are not reported.
                if (!poolInfo.lockForRead()) continue;
                try {
                    for (VmInformation vmInfo : poolInfo.getVms()) {
                        if (vmInfo.isMissing()) {
                            if (log.isTraceEnabled()) {
                                log.trace("VM missing: " + vmInfo.getItemDn());
                            }
                            missingVmsByDn.put(vmInfo.getItemDn(), vmInfo);
                            missingVmsByMoid.put(vmInfo.getMoid(), vmInfo);
                        }
                    }
                } finally {
                    poolInfo.releaseReadLock();
                }
            }
            
            //Perform the actual VM ID match.
            for (Map.Entry<String, String> entry : moidMid.entrySet()) {
                String moid = entry.getKey();
                MachineId mid = new MachineId(entry.getValue());
                // Only machine ids that carry an item DN can match a missing VM by DN. The moid
                // check below runs either way.
                String foundDn = mid.get("vdi.broker.itemDn");
                
                if (foundDn != null) {
                    VmInformation vm = missingVmsByDn.get(foundDn);
                    if (vm != null) {
                        log.debug("Found a missing VM: " + foundDn);
                        // LDAP is updated before the in-memory state. If the update throws, the VM
                        // stays marked missing and the whole scan ends.
                        vm.updateVmMoidInLdap(moid);
                        vm.setMoid(moid);
                        vm.setMissing(false);
                        
                        missingVmsByDn.remove(foundDn);
                    }
                }
                //also check the moid match
                VmInformation vm = missingVmsByMoid.get(moid);
                    if (vm != null) {
                        try {
                            CachedVirtualMachine cachedVm = CachedVirtualMachine.get(guid, moid);
                            String path = cachedVm.getFullVcPath();
                            if (path == null) {
                                log.warn("Cannot determine VM path for: " + moid);
                                // Moves on to the next machine id entry without checking the path.
                                continue;
                            }
                            if (path.equalsIgnoreCase(vm.getVmPath())) {
                                    log.debug("VM has a different identity. New DN: " + foundDn + " old DN: " +vm.getItemDn());
                                    // foundDn may be null here. Removing it only affects the
                                    // still-missing report below; the VM's missing flag is left as
                                    // it is.
                                    missingVmsByDn.remove(foundDn);
                                 }
                        } catch(NotInCacheException nice) {
                        }
                    }
            }
            
            if (log.isDebugEnabled()) {
                for (VmInformation vm : missingVmsByDn.values()) {
                    log.debug("VM " + vm.getName() + " with DN:" + vm.getItemDn() +" is still missing");
                 }
            } 
        } finally {
            log.debug("Finishing scan for missing VMs");
        }
    }
    

    /**
     * VM validation
     */
    protected void validateVMs() {
        // Retries the whole pass every 5 s after an unexpected error, until a pass completes, the
        // driver is cancelled, or the sleep is interrupted.
        while (!cancelled) {
            log.info("Validating VMs");

            try {
                Map<String, String> machineIds = allMachineIds();
    
                for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                    if (!poolInfo.lockForRead()) continue;
                    try {
                        for (VmInformation vmInfo : poolInfo.getVms()) {
                            // VMs that are being cloned, are already missing, or have no moid are
                            // not validated.
                            if (vmInfo.isBeingCloned() || vmInfo.isMissing()) continue;
                            if (StringUtils.isBlank(vmInfo.getMoid())) continue;
                            String moid = vmInfo.getMoid();
    
                            if (log.isTraceEnabled()) log.trace("Validating VM: " + moid + ": " + vmInfo.getVmPath());
                            String midS = machineIds.get(moid);
                            MachineId mid = (midS == null) ? null : new MachineId(midS);
                            boolean reresolve = false;
    
                            if (mid == null) {
    
                                // VM is not yet tracked
                                log.warn("VM not found, re-resolving: " + moid + ": " + vmInfo.getVmPath());
                                reresolve = true;
                            } else {
    
                                // Previously tracked - check item DN
                                String midDn = mid.get("vdi.broker.itemDn");
                                // Comparison ignores case. A machine id without an item DN counts
                                // as a mismatch.
                                if (!StringUtils.equalsIgnoreCase(vmInfo.getItemDn(), midDn)) {
                                    log.warn("VM fails validation, re-resolving: " + moid + ": " + vmInfo.getVmPath());
                                    reresolve = true;
                                }
                            }
    
                            if (reresolve) {
                                try {
                                    reresolveVm(vmInfo);
                                } catch (Exception e) {
                                    // A failed re-resolve marks the VM as missing, which hands it
                                    // to the missing-VM scan.
                                    log.warn("Failed to reresolve VM, marking as missing: " + moid + ": " + vmInfo.getVmPath());
                                    vmInfo.setMissing(true);
                                }
                            } else {
                                if (log.isTraceEnabled()) {
                                    log.trace("VM OK: " + moid + ": " + vmInfo.getVmPath());
                                }
                            }
                        }
    
                    } finally {
                        poolInfo.releaseReadLock();
                    }
                }
    
                log.info("Finished validating VMs");
                // One complete pass is enough; the loop only repeats after an error.
                break;
    
            } catch (Exception e) {
                log.error("Unexpected error whilst validating VMs: " + e, e);
                try {
                    log.debug("Sleeping before validation retry.");
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    break; // out of while loop
                }
            }
        }
    }
}
