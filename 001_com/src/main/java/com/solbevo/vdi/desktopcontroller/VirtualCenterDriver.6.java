package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VmException25;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class VirtualCenterDriver extends Driver
{
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);
    /**
     * Caps outstanding NGVC provisioning operations. Only a fraction of this cap, given by the
     * ratio, is spent on deletes.
     */
    protected int vmNgvcProvisionLimit = 20;

    // Holds the allocated VM name together with the next server suffix and start index
    private static class VmNameAllocationResult {
        private String vmName;
        private int nextServerSuffix;
        private int nextStartIndex;

        public VmNameAllocationResult(String vmName, int incomingSuffix, int newServerSuffix) {
            this.vmName = vmName;
            // Math.max keeps the suffix from moving backwards when a lower gap is reused. For
            // example, incoming 7 and found index 3 give next suffix 7 and next start index 4.
            this.nextServerSuffix = Math.max(incomingSuffix, newServerSuffix);
            this.nextStartIndex = newServerSuffix + 1;
        }

        public String getVmName() {
            return vmName;
        }

        public int getNextServerSuffix() {
            return nextServerSuffix;
        }
        
        public int getNextStartIndex() {
            return nextStartIndex;
        }
    }

    // Seconds after a VM was first seen alive during which no power operation is performed on it
    private long startupProtectionWindowForPoolPowerOps = 300L;

    /**
     * Issue a clone of a single VM, allocating a VM name if none is given
     *
     * @param poolInfo
     * @param serverSuffix
     * @param vmDn
     * @param vmName
     * @param vmPath
     * @param vmUddInfo 
     * @return the next server suffix
     */
    private int cloneVm(PoolInformation poolInfo, int serverSuffix, String vmDn, String vmName, String vmPath, VmInformation vmUddInfo)
    {
        try
        {
            if (!poolInfo.isProvisioningEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Provisioning is disabled, can't clone VM " + vmDn);
                return serverSuffix;
            }
            
            log.debug(poolInfo.getItemDn() + "::Attempting clone of " + vmDn);

            // A name is allocated only when none is given or when it is the literal "unknown". The
            // search always starts at index 1.
            if (vmName == null || "unknown".equals(vmName)) {
                VmNameTemplateParser vntp = new VmNameTemplateParser();
                List<ExpansionObject> expansionObjects=null;
                try {
                    expansionObjects = vntp.parse(poolInfo.getVmNamePrefix());
                } catch(VmNameTemplateException ex)
                {
                    // A bad name template marks the pool as a config error. The rethrow is caught
                    // below, so the caller gets the suffix unchanged.
                    poolInfo.setError("config");
                    poolInfo.onCloneError(ex, "VMNames parsing error. " + ex.getMessage());
                    throw ex;
                }
                
                // allocate a vm name
                VmNameAllocationResult result = allocateVmName(poolInfo, 1, serverSuffix, expansionObjects);

                // Get allocated vm name
                vmName = result.getVmName();
                vmPath = poolInfo.getVmFolder() + vmName;
                serverSuffix = result.getNextServerSuffix();
            }

            log.debug(poolInfo.getItemDn() + "::Attempting to clone " + vmPath);
            PendingOperation.CloneVm(this, poolInfo, vmDn, vmName, vmPath);

            // For a single clone this check only logs. Nothing is cancelled.
            if (poolInfo.isInError(new String[]{"disk", "config", "resource"}))
            {
                log.warn("Pool is in error state: limiting clone operations.");
            }
        }
        catch (Exception e)
        {
            log.error("Failed to clone VMs: " + e.getMessage(), e);
        }
        return serverSuffix;
    }

    /**
     * Issue clones for the given number of VMs
     *
     * @param poolInfo
     * @param serverSuffix
     * @param numberToClone
     * @param vmUddInfo
     * @return the next server suffix
     */
    private int cloneVMs(PoolInformation poolInfo, int serverSuffix, int numberToClone, VmInformation vmUddInfo)
    {
        try
        {
            if (numberToClone <= 0)
            {
                log.error(poolInfo.getItemDn() + "::Attempting clone of " + numberToClone);
                return serverSuffix;
            }

            if (!poolInfo.isProvisioningEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Provisioning is disabled, can't clone " + numberToClone + " VMs");
                return serverSuffix;
            }
            
            log.debug(poolInfo.getItemDn() + "::Attempting clone of " + numberToClone);
            VmNameTemplateParser vntp = new VmNameTemplateParser();
            List<ExpansionObject> expansionObjects=null;
            int startIndex = 1;
            
            try {
                expansionObjects = vntp.parse(poolInfo.getVmNamePrefix());
            } catch(VmNameTemplateException ex)
            {
                poolInfo.setError("config");
                poolInfo.onCloneError(ex, "VMNames parsing error. " + ex.getMessage());
                throw ex;
            }
            
            while (numberToClone > 0)
            {
                // allocate a vm name
                VmNameAllocationResult result = allocateVmName(poolInfo, startIndex, serverSuffix, expansionObjects);

                // Get allocated vm name
                String newName = result.getVmName();
                String newVmPath = poolInfo.getVmFolder() + newName;
                serverSuffix = result.getNextServerSuffix();

                // Log and create operation
                startIndex = result.getNextStartIndex();
                log.debug(poolInfo.getItemDn() + "::Attempting to clone " + newVmPath);
                PendingOperation.CloneVm(this, poolInfo, null, newName, newVmPath);
                numberToClone--;
                // The clone issued above still counts. Only the remaining ones are abandoned once
                // the pool enters a disk, config or resource error.
                if (poolInfo.isInError(new String[]{"disk", "config", "resource"}) && numberToClone > 0)
                {
                    log.warn("Pool is in error state: limiting clone operations.");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Clones issued before a failure stay issued. The suffix returned reflects the last
            // allocation made.
            log.error("Failed to clone VMs: " + e.getMessage(), e);
        }
        return serverSuffix;
    }

    private VmNameAllocationResult findDeletedVMIndex(PoolInformation poolInfo, int startIndex, int incomingSuffix, List<ExpansionObject> expansionObjects) throws Exception {

        // Every other path in this method dereferences poolInfo, so a null value is rejected up
        // front.
        if (poolInfo == null) {
            log.debug("Invalid PoolInfo object");
            throw new VmException25("PoolInfo Object is null");
        }

        if (log.isDebugEnabled())
        {
            log.debug("Finding deleted VMs in the pool:" + poolInfo.getName());
        }

        Set<String> vmNames = poolInfo.getVmNames();

        // Check name for the current index; increment index if name exists
        int missingVMIndex = startIndex;
        // This has no upper bound. It returns only when a name is absent from the pool, from
        // pending operations and from LDAP. A NamingException from the lookup ends the search and
        // propagates to the caller.
        while (true) {

            // Generate vm name using current index
            String vmName = generateVmName(missingVMIndex, expansionObjects);

            // Check if vm name exists in pool
            if (!vmNames.contains(vmName)) {

                // Determine the full path and check if record exists in ldap
                String vmPath = poolInfo.getVmFolder() + vmName;

                // Check if ldap record exists
                if (serverNameAvailable(vmPath)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Returning deleted VM index: " + missingVMIndex);
                    }

                    // Return a POJO for VM name and next server suffix
                    return new VmNameAllocationResult(vmName, incomingSuffix, missingVMIndex);

                }

                if (log.isTraceEnabled()) {
                    log.trace("Name clash found for: " + vmPath + ", trying again");
                }
            }

            // Otherwise move to next virtual machine number
            missingVMIndex++;
        }
    }

    /**
     * A helper routine to check that a server name is not in use by a pending operation
     * or in LDAP for pae-vmPath
     * Search data: ou=Servers, pae-vmPath=
     */
    private boolean serverNameAvailable(String vmPath) throws NamingException
    {
        // The pending set is checked first, so names claimed by in-flight operations are rejected
        // without an LDAP query.
        if (pendingOperationSet.isInSet(vmPath))
        {
            if (log.isTraceEnabled())
            {
                log.trace("serverNameAvailable - PendingOperation clash found for " + vmPath);
            }
            return false;
        }

        DirContext context = null;
        try
        {
            context = ldap.getLdapContext();
            String searchString = "(pae-vmPath={0})";
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(null);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The path is passed as a filter argument for {0}, so the provider escapes it instead
            // of it being spliced into the filter text. The subtree scope covers every entry under
            // ou=Servers.
            NamingEnumeration<SearchResult> vmQuery = context.search("ou=Servers", searchString, new Object[]{vmPath}, controls);
            boolean available = true;
            // Any single match makes the name unavailable. The loop still drains the enumeration
            // so that every clash is traced.
            while (vmQuery != null && vmQuery.hasMoreElements())
            {
                SearchResult sr = vmQuery.next();
                available = false;
                if (log.isTraceEnabled())
                {
                    log.trace("serverNameAvailable - LDAP record clash found for " + sr.getNameInNamespace());
                }
            }
            return available;
        }
        finally
        {
            // This runs on both normal and exceptional exit, so the context is released even when
            // the search throws.
            Util.closeContext(context, false);
        }
    }

    private void stopVMs(PoolInformation poolInfo, int numberToStop, String vmDeletePolicy)
    {
        // The policy is matched case-insensitively and must be non-null. Any policy other than
        // suspend, poweroff or delete leaves every VM running.
        if (!vmDeletePolicy.equalsIgnoreCase("suspend") && !vmDeletePolicy.equalsIgnoreCase("poweroff") && !vmDeletePolicy.equalsIgnoreCase("delete"))
        {
            if (log.isDebugEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Not stopping VMs as policy is " + vmDeletePolicy);
            }
            return;
        }
        // Zero is logged as an error here, so callers should call this only when at least one stop
        // is needed.
        if (numberToStop <= 0)
        {
            log.error(poolInfo.getItemDn() + "::Attempting stop of " + numberToStop);
            return;
        }

        log.debug(poolInfo.getItemDn() + "::Attempting stop of " + numberToStop);

        // The multiplication is done in long arithmetic. With 300 seconds the threshold is now
        // minus 300000 ms, so VMs first seen alive in the last five minutes are skipped.
        long aliveThreshold = System.currentTimeMillis() - (1000 * startupProtectionWindowForPoolPowerOps);

        Iterator<VmInformation> pos = poolInfo.getVms().iterator();
        while (pos.hasNext() && numberToStop > 0)
        {
            VmInformation theVm = pos.next();

            if (theVm.isReady() && !theVm.isInTransition()
                    && theVm.isPoweredOn() && !theVm.isSuspended() && !theVm.isBusy()
                    && theVm.isAlive() && !theVm.isAssigned())
            {

                if (theVm.getFirstAliveTimestamp() >= aliveThreshold)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("VM " + theVm.getName() + " has only recently been seen alive, no power operation will be performed");
                    }
                    // Skipped VMs do not reduce numberToStop, so the loop moves on to find another
                    // eligible VM.
                    continue;
                }

                // Persistent NGVC pools are always powered off for both suspend and poweroff
                // policies, never suspended.
                if (poolInfo.isPersistentNgvcPool() && (vmDeletePolicy.equalsIgnoreCase("suspend") || vmDeletePolicy.equalsIgnoreCase("poweroff")))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::stopVMs: Attempting stop non-assigned dedicated instant clone " + theVm.getName() + " with power policy " + vmDeletePolicy);
                    }
                    PendingOperation.StopVm(this, poolInfo, theVm, false);
                }
                else if (vmDeletePolicy.equalsIgnoreCase("suspend"))
                {
                    PendingOperation.SuspendVm(this, poolInfo, theVm, false);
                }
                else if (vmDeletePolicy.equalsIgnoreCase("poweroff"))
                {
                    PendingOperation.StopVm(this, poolInfo, theVm, false);
                }
                else if ((vmDeletePolicy.equalsIgnoreCase("delete")))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::stopVMs: Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM is not in use)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                }
                numberToStop--;
            }
        }
    }

    /**
     * Deletes in passes of decreasing preference: VMs already DELETING first, then unassigned
     * powered-off VMs, then unassigned suspended VMs, then any unassigned idle VM. The loop stops
     * as soon as the quota is met.
     */
    private void deleteVMs(PoolInformation poolInfo, int numberToDelete)
    {
        if (numberToDelete <= 0)
        {
            log.error(poolInfo.getItemDn() + "::Attempting delete of " + numberToDelete);
            return;
        }

        // We need to delete some VMs... but which ones?
        // First find and delete the VMs that are in state: deleting

        log.debug(poolInfo.getItemDn() + "::Attempting delete of " + numberToDelete);
        Iterator<VmInformation> pos;

        DesktopTracker tracker = DesktopTracker.getInstance();

        Set<VmInformation> vms = poolInfo.getVms();
        pos = vms.iterator();
        while (pos.hasNext() && numberToDelete > 0)
        {
            VmInformation theVm = pos.next();
            if (theVm.getState() == VmInformation.VmState.DELETING)
            {
                if (!theVm.isInTransition())
                {
                    // Removing through the iterator keeps later passes over the same set from
                    // choosing this VM a second time.
                    pos.remove();

                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was marked for deletion)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                }

                // A DELETING VM that is still in transition counts toward the quota but is neither
                // removed nor deleted again, because its deletion is treated as already under way.
                numberToDelete--;
            }
        }

        // if not enough VMs were in state "deleting", we need to find more...

        if (numberToDelete > 0) // unassigned and powered off 
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();

                // Machines held by the tracker are excluded here and in the later passes, but not
                // in the DELETING pass above.
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && !theVm.isPoweredOn() && !theVm.isSuspended() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();    // removes the current VM
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and powered off)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        if (numberToDelete > 0) // unassigned and suspended
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && theVm.isSuspended() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();

                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and suspended)");
                    }

                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        // In this last pass a VM may be powered on, as long as it is not busy, unassigned and not
        // held.
        if (numberToDelete > 0) // unassigned and not busy
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && !theVm.isBusy() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and not busy)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        if (numberToDelete > 0)
        {
            log.debug("Could not find enough VMs to delete all that were required, number left: " + numberToDelete);
        }
    }

    private void determineDeletingChanges(PoolInformation poolInfo, double currentICDelProvRatio) throws Exception
    {
        int numToDelete = 0;

        if (poolInfo.getPoolType().isNgvcProvisioned())
        {
            if (vmNgvcProvisionLimit > 0)
            {
                /* There is a configured limit, but only a portion should be applied to deletes */
                numToDelete = (int) (vmNgvcProvisionLimit * currentICDelProvRatio - pendingOperationSet.outstandingNgvcProvisionOps(null));
            }
            else
            {
                /* There is no configured provision limit, but we still do not want
                to delete an exorbitant number of VMs at once.
                Use 5 as a ceiling.
                 */
                numToDelete = 5 - pendingOperationSet.outstandingNgvcProvisionOps(null);
            }
        }
        else if (poolInfo.getPoolType().isVcManaged())
        {
            if (vmProvisionLimit > 0)
            {
                numToDelete = vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null);
            }
            else
            {
                /* There are no restrictions on the number of VMs to delete, but only
                operate on 5 VMs at a time */
                numToDelete = 5 - pendingOperationSet.outstandingProvisionOps(null);
            }
        }

        // Pool types that are neither NGVC-provisioned nor VC-managed leave the budget at 0 and
        // reach this early return.
        if (numToDelete <= 0)
        {
            return;
        }

        // Candidates are visited in the order sortBySchedulingPriority returns. Unlike deleteVMs,
        // nothing is removed from the pool's VM set here.
        Iterator<VmInformation> pos = sortBySchedulingPriority(poolInfo.getVms()).iterator();

        while (numToDelete > 0 && pos.hasNext())
        {
            VmInformation theVm = pos.next();

            if (log.isTraceEnabled())
            {
                log.trace(poolInfo.getItemDn() + "::determineDeletingChanges::IPHost=" + theVm.getFormattedIpHostNumber()
                        + "IsTransition=" + String.valueOf(theVm.isInTransition())
                        + "isBusy=" + String.valueOf(theVm.isBusy()));
            }

            // A VM qualifies either by its own DELETING state, or by the whole pool being marked
            // for delete when the pool is not manually managed.
            if (!theVm.isInTransition() && !theVm.isBusy()
                    && (theVm.getState() == VmInformation.VmState.DELETING
                    || (poolInfo.getMarkedForDelete() && !poolInfo.isManuallyManagedPool())))
            {
                numToDelete--;

                if (log.isDebugEnabled())
                {
                    log.debug(poolInfo.getItemDn() + "::determineDeletingChanges::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was marked for deletion)");
                }
                PendingOperation.DeleteVm(this, poolInfo, theVm, false);
            }
        }
    }
}
