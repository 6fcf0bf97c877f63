package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.StartVmPO;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {
   static Logger log = Logger.getLogger(VirtualCenterDriver.class);
   
   protected int vmNgvcProvisionLimit = 20;
   
   private int determinePowerChanges(final PoolInformation poolInfo, final String poolDn,
         final int vmHeadroomCount, final PoolInformation.PoolStats stats) {
      if (poolInfo.getVmPowerPolicy().equalsIgnoreCase("alwayson")) {
         if (stats.getPoweredOffVMs() + stats.getSuspendedVMs() > 0) {
            int numberLeftToStart =
                  stats.getPoweredOffVMs() + stats.getSuspendedVMs();
            
            // Check for more VMs than we can handle
            log.debug(
                  poolDn + "::Control path is policyAlwaysOn-start, attempting to start " +
                  numberLeftToStart);
            // The always-on limit subtracts outstanding starts across all pools. A negative result
            // makes the loop below start nothing.
            if (vmPowerLimit > 0) {
               numberLeftToStart = Math
                     .min(numberLeftToStart, vmPowerLimit - pendingOperationSet.outstandingStarts(null));
               if (log.isTraceEnabled()) {
                  log.trace("After power op limiting: " + numberLeftToStart);
               }
            }
            
            // Start all the VMs in the always on pool
            for (final VmInformation vm : poolInfo.getVms()) {
               if (numberLeftToStart <= 0) {
                  break;
               }
               
               // Only ready VMs with no pending operation are started, so repeated passes do not
               // double-start a VM.
               if (vm.isReady() && !vm.isPoweredOn() &&
                     !pendingOperationSet.isInSet(vm.getVmPath())) {
                  // Start any non-powered on, stopped VM
                  StartVmPO.doStart(this, poolInfo, vm, false, false);
                  numberLeftToStart--;
               }
            }
         }
      }
      
      // Manual pools still get their always-on starts above but skip headroom balancing entirely.
      if (poolInfo.isIndividualManualPool()) {
         // power limiting won't work for these
         return 0;
      }
      else {
         int outstandingStops = pendingOperationSet.outstandingStops(poolInfo);
         
         // Zombie and internal-maintenance VMs count as available, so they can trigger stops and
         // suppress starts.
         final int availableCount = stats.getAvailableCount() +
               stats.getZombieCount() + stats.getMaintenanceInternalCount();
         // The stop and start branches below are exclusive: stops run only when available is above
         // headroom, starts only when below, and nothing happens when they are equal or headroom
         // is 0. For example, headroom 5, available 8 and 1 outstanding stop give 2 to stop. With
         // a power limit of 10 and 8 power operations already outstanding, that stays min(2, 2) =
         // 2.
         if (vmHeadroomCount > 0 && availableCount > vmHeadroomCount) {
            // Pool has too many powered on VMs, stop some unless we're
            // already meeting demand
            log.debug(poolDn + "::Control path is vmHeadroomCount-stop as availableVMs(" + availableCount +
                  ") > vmHeadroomCount(" + vmHeadroomCount + ")");
            int numberToStop = availableCount - vmHeadroomCount;
            if (log.isTraceEnabled()) {
               log.trace("Initial number to stop: " + numberToStop);
            }
            numberToStop = numberToStop - outstandingStops;
            if (log.isTraceEnabled()) {
               log.trace("After outstanding stops: " + numberToStop);
            }
            if (vmPowerLimit > 0) {
               numberToStop = Math
                     .min(numberToStop, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
               if (log.isTraceEnabled()) {
                  log.trace("After power limiting: " + numberToStop);
               }
            }
            if (numberToStop > 0) {
               stopVMs(poolInfo, numberToStop, poolInfo.getVmPowerPolicy());
            }
         }
         if (vmHeadroomCount > 0 && availableCount < vmHeadroomCount) {
            // pool has too few powered on VMs, start some unless we
            // already have them
            log.debug(poolDn + "::Control path is vmHeadroomCount-start as availableVMs(" + stats.getAvailableCount() +
                  ") < vmHeadroomCount(" + vmHeadroomCount + ")");
            
            int numberToStart = vmHeadroomCount - availableCount;
            if (log.isTraceEnabled()) {
               log.trace("Initial number to start: " + numberToStart);
            }
            numberToStart = numberToStart - pendingOperationSet.outstandingStarts(poolInfo);
            if (log.isTraceEnabled()) {
               log.trace("After outstanding starts: " + numberToStart);
            }
            if (vmPowerLimit > 0) {
               numberToStart = Math
                     .min(numberToStart, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
            }
            if (log.isTraceEnabled()) {
               log.trace("After power limiting: " + numberToStart);
            }
            if (numberToStart > 0) {
               // Returns how many VMs could not be started. Every other path returns 0.
               return startVMs(poolInfo, numberToStart);
            }
         }
      }
      return 0;
   }
   
   private int determineProvisioningWithUdd(final PoolInformation poolInfo, int serverSuffix) {
      if (poolInfo.isPersistentNgvcPool() && poolInfo.getPersistentDiskSpec() != null) {
         for (final VmInformation vmInfo : poolInfo.getVms()) {
            // Clone VMs that are not in transition and whose SVI operation status is create
            if (!vmInfo.isInTransition()
                  && vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.create) {
               // Cloning stops at the first VM found without capacity. The rest wait for a later
               // pass.
               if (!hasCapacity("CloningNGVC")) {
                  break;
               }
               // cloneVm returns the suffix to pass to the next clone.
               serverSuffix = cloneVm(poolInfo, serverSuffix, vmInfo.getNormalizedItemDn(),
                     vmInfo.getName(), vmInfo.getVmPath(), vmInfo);
            }
         }
      }
      return serverSuffix;
   }
   
   private void determineProvisioningChanges(final PoolInformation poolInfo,
         int headroomVMsToClone, final String poolDn, final int vmMinimumCount,
         final int vmMaximumCount, int serverSuffix, final PoolInformation.PoolStats stats) {
      
      // Are there VMs that need to start for customization?
      if (stats.getCustomizingVMs() > 0) {
         // Although written with two clauses, this only skips customization when provisioning is
         // disabled and the pool is not in the lc_disk_reservation error. Such an error lets
         // customization starts proceed even with provisioning off.
         if (!poolInfo.isProvisioningEnabled() && (poolInfo.isProvisioningEnabled() ||
               !poolInfo.isInError(new String[]{"lc_disk_reservation"}))) {
            // don't customize it if provisioning is disabled
            // but still customize if lc_disk_reservation error has been
            // set against the pool
            log.debug(poolDn + "::Provisioning disabled, not starting VMs for customization");
         }
         else {
            // MAX_VALUE means no power limit. A limit already used up skips customization starts
            // for this pass.
            int maxCanStart = Integer.MAX_VALUE;
            if (vmPowerLimit > 0) {
               maxCanStart = vmPowerLimit -
                     pendingOperationSet.outstandingPowerOps(null);
            }
            
            if (maxCanStart > 0) {
               final Set<VmInformation> customizing = poolInfo.getVMsToCustomize();
               int toStart = 0;
               // Removing through the iterator leaves the set holding exactly the VMs chosen to
               // start, which is what gets passed to startSpecificVMs.
               for (final Iterator<VmInformation> i = customizing.iterator(); i.hasNext();) {
                  final VmInformation vm = i.next();
                  
                  if (!poolInfo.getPoolType().isSviProvisioned() &&
                        StringUtils.isBlank(vm.getVmTemplateCustomizationSpec()) &&
                        !poolInfo.isStartClonedVMs()) {
                     // there is no customization spec and pool will not power on the
                     // clones - basically leaves the VMs as they are
                     if (log.isTraceEnabled()) {
                        log.trace(
                              "VM has no Customization Spec and pool will not power on clones, ignoring: " +
                                    vm.getVmPath());
                     }
                     i.remove();
                  }
                  else if (vm.isHoldCustomization()) {
                     if (log.isTraceEnabled()) {
                        log.trace("Skipping VM as it is currently holding customization: " +
                              vm.getVmPath());
                     }
                     
                     i.remove();
                  }
                  else if (vm.isPoweredOn()) {
                     // user could have powered the vm on
                     if (log.isTraceEnabled()) {
                        log.trace("VM has already been powered on, ignoring: " + vm.getVmPath());
                     }
                     i.remove();
                  }
                  else if (pendingOperationSet.isInSet(vm.getVmPath())) {
                     // this should stop multiple power ons
                     if (log.isTraceEnabled()) {
                        log.trace("VM is already being acted upon, ignoring: " + vm.getVmPath());
                     }
                     i.remove();
                  }
                  else {
                     SVIConstants.SviOperation operation = null;
                     
                     // For SVI pools, a VM whose pending operation cannot be read is dropped from
                     // this pass rather than started.
                     if (poolInfo.getPoolType().isSviProvisioned()) {
                        try {
                           operation = vm.getSviPendingOperation();
                        } catch (final Exception e) {
                           log.error("Unable to retrieve SviPendingOperation for VM " + vm.getName() +
                                 ": " + e.getMessage(), e);
                           i.remove();
                           continue;
                        }
                     }
                     
                     // VMs beyond the power ramp are dropped and left for a later pass.
                     if (toStart >= maxCanStart) {
                        // run out of ramp
                        if (log.isTraceEnabled()) {
                           log.trace("Run out of ramp, ignoring: " + vm.getVmPath());
                        }
                        i.remove();
                     }
                     else {
                        if (log.isTraceEnabled()) {
                           log.trace("VM needs starting: " + vm.getVmPath());
                        }
                        toStart++;
                     }
                  }
               }
               if (!customizing.isEmpty()) {
                  log.debug(
                        poolDn + "::Control path is customizing-start as " +
                        customizing.size() + " are available to customize");
                  // startSpecificVMs rechecks transition and power state before each start.
                  startSpecificVMs(poolInfo, customizing);
               }
            }
         }
      }
      
      // Pools not provisioned by vCenter stop after customization starts.
      if (!poolInfo.getPoolType().isVcProvisioned()) {
         return;
      }
      else if (poolInfo.getPoolType().isOnRequest()) {
         // On-request NGVC pools provision nothing until the parent image is READY.
         if (poolInfo.getPoolType().isNgvcProvisioned() &&
               poolInfo.getCurrentImage().getParentImageState() != DesktopPool.ImageState.READY) {
            return;
         }
         
         final Set<VmInformation> vms = poolInfo.getVms();
         int numProvisioned = 0;
         final int provisionLimit;
         int provisionCapacity;
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            provisionLimit = getClusterProvLimit(poolInfo.getRpMoid());
            // NGVC capacity is clamped at 0. For other pools the capacity can be negative, which
            // stops the loop at the first VM when a limit is set.
            provisionCapacity = Math.max(0,
                  provisionLimit - pendingOperationSet.outstandingNgvcProvisionOps(null));
            provisionCapacity = getICSysprepProvisioningLimit(poolInfo, stats, provisionCapacity);
         }
         else {
            provisionLimit = vmProvisionLimit;
            provisionCapacity = provisionLimit - pendingOperationSet.outstandingProvisionOps(null);
         }
         for (final VmInformation vm : vms) {
            // A limit of 0 means unlimited. The check runs before each VM, and only
            // pre-provisioned VMs count against the capacity.
            if (provisionLimit > 0 && numProvisioned >= provisionCapacity) {
               if (log.isDebugEnabled()) {
                  log.debug("Skipping further pre-provisioned VM provisioning this iteration - hit concurrent operation limit. " +
                        "max number of provisions that can be initiated: " +
                        provisionCapacity +
                        " number of provisions initiated: " + numProvisioned +
                        " configured limit for provision operations: " +
                        provisionLimit);
               }
               break;
            }
            if (vm.isPreProvisioned()) {
               if (log.isTraceEnabled()) {
                  log.trace("Attempting pre-provisioned clone of VM with Dn: " + vm.getItemDn());
               }
               serverSuffix = cloneVm(poolInfo, serverSuffix, vm.getItemDn(), vm.getName(),
                     vm.getVmPath(), null);
               numProvisioned++;
            }
         }
         return;
      }
      
      // Are there VMs you should delete?
      if (vmMaximumCount > 0 && stats.getTotalCount() > vmMaximumCount) {
         if (log.isDebugEnabled()) {
            log.debug(
                  poolDn + "::Control path is vmMaximumCount-stop as totalVMs(" +
                  stats.getTotalCount() + ") > vmMaximumCount(" +
                  vmMaximumCount + ")");
         }
         int numberToDelete = stats.getTotalCount() - vmMaximumCount;
         if (log.isTraceEnabled()) {
            log.trace("Initial number to stop: " + numberToDelete);
         }
         numberToDelete = numberToDelete - pendingOperationSet.outstandingDeletes(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding deletes: " + numberToDelete);
         }
         // Delete-type operations are subtracted on top of the outstanding deletes counted above.
         numberToDelete = numberToDelete -
               outstandingOperations(poolInfo, PendingOperationSet.DELETE_OPERATIONS);
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            // NGVC deletes are damped by vmNgvcProvisionLimit (20 by default), while NGVC clones
            // use the cluster limit.
            if (vmNgvcProvisionLimit > 0) {
               numberToDelete = Math
                     .min(numberToDelete,
                           vmNgvcProvisionLimit -
                                 pendingOperationSet.outstandingNgvcProvisionOps(null));
            }
         }
         else if (vmProvisionLimit > 0) {
            numberToDelete =
                  Math.min(numberToDelete, vmProvisionLimit -
                        pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isTraceEnabled()) {
            log.trace("After damping: " + numberToDelete);
         }
         if (numberToDelete > 0) {
            deleteVMs(poolInfo, numberToDelete);
            
            return;
         }
      }
      
      // run off the end if server suffix cannot be used yet
      if (serverSuffix < 0) {
         if (log.isTraceEnabled()) {
            log.trace(poolDn + ":: Will not check for clone operations");
         }
         return;
      }
      
      // NGVC cloning waits for the published image to reach READY.
      if (poolInfo.getPoolType().isNgvcProvisioned() &&
            poolInfo.getCurrentImage().getParentImageState() != DesktopPool.ImageState.READY) {
         if (log.isDebugEnabled()) {
            log.trace(poolDn +
                  ":: Skipping cloning as image not yet published. Current State:" +
                  poolInfo.getCurrentImage().getParentImageState());
         }
         return;
      }
      
      // Are there VMs to clone?
      if (vmMinimumCount > 0 && stats.getTotalCount() < vmMinimumCount) {
         log.debug(
               poolDn + "::Control path is vmMinimumCount-clone as totalVMs(" +
               stats.getTotalCount() + ") < vmMinimumCount(" +
               vmMinimumCount + ")");
         
         int numberToClone = vmMinimumCount - stats.getTotalCount();
         if (log.isTraceEnabled()) {
            log.trace("Initial number to clone: " + numberToClone);
         }
         numberToClone = numberToClone - pendingOperationSet.outstandingClones(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding starts: " + numberToClone);
         }
         
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            int clusterProvLimit = getClusterProvLimit(poolInfo.getRpMoid());
            if (clusterProvLimit > 0) {
               numberToClone = Math.min(numberToClone, Math.max(0,
                     clusterProvLimit - pendingOperationSet.outstandingNgvcProvisionOps(null)));
            }
            numberToClone = getICSysprepProvisioningLimit(poolInfo, stats, numberToClone);
         }
         else if (vmProvisionLimit > 0) {
            numberToClone = Math.min(numberToClone,
                  vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isDebugEnabled()) {
            log.debug("Number of VMs to clone after provision limiting: " + numberToClone);
         }
         if (numberToClone > 0) {
            serverSuffix = cloneVMs(poolInfo, numberToClone, serverSuffix);
            // The minimum-count clone ends the pass, so headroom cloning waits for a later pass.
            return;
         }
      }
      
      if (headroomVMsToClone > 0) {
         log.debug(
               poolDn + "::Control path is vmHeadroomCount-clone as headroomVMsToClone(" +
               headroomVMsToClone + ") > 0");
         int numberToClone = headroomVMsToClone;
         if (log.isTraceEnabled()) {
            log.trace("Initial number to clone: " + numberToClone);
         }
         numberToClone = numberToClone - pendingOperationSet.outstandingClones(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding clones: " + numberToClone);
         }
         // VMs still customizing will become available, so they are not cloned again for headroom.
         numberToClone = numberToClone - stats.getCustomizingVMs();
         if (log.isTraceEnabled()) {
            log.trace("After number customizing: " + numberToClone);
         }
         if (vmMaximumCount > 0) {
            // When the total is already at or above the maximum, this goes to 0 or below and
            // nothing is cloned.
            numberToClone = Math.min(vmMaximumCount - stats.getTotalCount(), numberToClone);
         }
         if (log.isTraceEnabled()) {
            log.trace("After clamp to maximum: " + numberToClone);
         }
         
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            int clusterProvLimit = getClusterProvLimit(poolInfo.getRpMoid());
            if (clusterProvLimit > 0) {
               numberToClone = Math.min(numberToClone, Math.max(0,
                     clusterProvLimit - pendingOperationSet.outstandingNgvcProvisionOps(null)));
            }
            numberToClone = getICSysprepProvisioningLimit(poolInfo, stats, numberToClone);
         }
         else if (vmProvisionLimit > 0) {
            numberToClone = Math.min(numberToClone,
                  vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isTraceEnabled()) {
            log.trace("After provision limiting: " + numberToClone);
         }
         
         if (numberToClone > 0) {
            serverSuffix = cloneVMs(poolInfo, numberToClone, serverSuffix);
            return;
         }
      }
   }
   
   /**
    * Attempt to start all the VMs in the provided set of VMs
    * 
    * @param poolInfo - pool to which these VMS belong
    * @param vms - VMs to power on
    */
   private void startSpecificVMs(final PoolInformation poolInfo, final Set<VmInformation> vms) {
      // loop through all vms and start them up
      for (final VmInformation theVm : vms) {
         if (!theVm.isInTransition() && !theVm.isPoweredOn()) {
            if (log.isDebugEnabled()) {
               log.debug(poolInfo.getItemDn() + "::Attempting poweron of " + theVm.getName() + " (" +
                     theVm.getFormattedIpHostNumber() + ")");
            }
            StartVmPO.doStart(this, poolInfo, theVm, false, false);
         }
      }
   }
   
   /**
    * Attempt to start the specified number of VMs in the given pool, preferring to resume VMs in
    * preference to powering them on
    * 
    * @param poolInfo pool to start VMs in
    * @param numberToStart number to start
    * @return number left to start
    */
   private int startVMs(final PoolInformation poolInfo, final int numberToStart) {
      // A non-positive request is logged as an error and nothing is started.
      if (numberToStart <= 0) {
         log.error(poolInfo.getItemDn() + "::Attempting start of " + numberToStart);
         return 0;
      }
      
      int count = numberToStart;
      log.debug(poolInfo.getItemDn() + "::Attempting start of " + count);
      
      final Set<VmInformation> vms = poolInfo.getVms();
      
      // First pick off suspended VMs
      for (Iterator<VmInformation> pos = vms.iterator(); pos.hasNext() && count > 0;) {
         VmInformation theVm = pos.next();
         if (theVm.isReady() && !theVm.isInTransition() && theVm.isSuspended() &&
               !theVm.isAssigned()) {
            // Resume any suspended VM
            if (log.isDebugEnabled()) {
               log.debug(poolInfo.getItemDn() + "::Attempting resume of " + theVm.getName() + " (" +
                     theVm.getFormattedIpHostNumber() + ")");
            }
            StartVmPO.doStart(this, poolInfo, theVm, false, false);
            count--;
         }
      }
      
      // Still not done ...
      if (count > 0) {
         for (Iterator<VmInformation> pos = vms.iterator(); pos.hasNext() && count > 0;) {
            VmInformation theVm = pos.next();
            if (theVm.isReady() && !theVm.isInTransition() && !theVm.isPoweredOn() &&
                  !theVm.isSuspended() && !theVm.isAssigned()) {
               // Start any non-powered on, stopped VM
               if (log.isDebugEnabled()) {
                  log.debug(poolInfo.getItemDn() +
                        "::Attempting poweron of " + theVm.getName() + " (" +
                        theVm.getFormattedIpHostNumber() + ")");
               }
               StartVmPO.doStart(this, poolInfo, theVm, false, false);
               count--;
            }
         }
      }
      return count;
   }
   
   private int cloneVMs(final PoolInformation poolInfo, final int numberToClone,
         final int serverSuffix) {
      // The overload takes the suffix before the count, so the two int arguments are swapped here
      // on purpose.
      return cloneVMs(poolInfo, serverSuffix, numberToClone, null);
   }
   
   // Allocated VM name together with the next server suffix and start index to use.
   private static class VmNameAllocationResult {
      private String vmName;
      private int nextServerSuffix;
      private int nextStartIndex;
      
      public VmNameAllocationResult(final String vmName, final int incomingSuffix,
            final int newServerSuffix) {
         this.vmName = vmName;
         // The next suffix never moves backwards when a lower name is reused. For example, an
         // incoming suffix of 12 and a reused index of 5 give a next suffix of 12 and a next start
         // index of 6.
         nextServerSuffix = Math.max(incomingSuffix, newServerSuffix);
         nextStartIndex = newServerSuffix + 1;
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
   
   private VmNameAllocationResult allocateVmName(final PoolInformation poolInfo,
         final int itemNumber, final int serverSuffix,
         final List<ExpansionObject> expansionObjects) throws Exception {
      try {
         int serverSuffixLocal = serverSuffix;
         
         // Deleted-name reuse is tried only when the pool allows it and its total VM count differs
         // from the current suffix. Otherwise the name is found by scanning upward.
         if (poolInfo.isVmNameReuseAllowed() &&
               poolInfo.calculateTotalVMs() != serverSuffixLocal) {
            // Scan the pool for a deleted vm to reuse its name.
            final VmNameAllocationResult result =
                  findDeletedVMIndex(poolInfo, itemNumber, serverSuffix, expansionObjects);
            if (log.isTraceEnabled()) {
               log.trace("Found a deleted VM in pool:" + poolInfo.getName() + " with index:" +
                     serverSuffix);
            }
            return result;
         }
         else {
            // Find a VMname which does not clash with an existing VM
            while (!cancelled) {
               serverSuffixLocal++;
               final String newName = generateVmName(serverSuffixLocal, expansionObjects);
               final String newVmPath = poolInfo.getVmFolder() + newName;
               if (serverNameAvailable(newVmPath) == true) {
                  return new VmNameAllocationResult(newName, serverSuffix, serverSuffixLocal);
               }
               if (log.isTraceEnabled()) {
                  log.trace("Name clash found for: " + newVmPath + ", trying again");
               }
            }
         }
      } catch (final Exception e) {
         // set error state to aid debugging
         poolInfo.setError("config");
         poolInfo.onCloneError(e, e.getMessage());
         throw e;
      }
      // Else we've been told to stop
      throw new InterruptedException("VCDriver cancelled");
   }
   
   /*
    * Method to generate the VM Name based on the ExpansionObjects.
    */
   private String generateVmName(final int serverSuffix, final List<ExpansionObject> expansionObjs)
         throws Exception {
      final StringBuilder output = new StringBuilder();
      Map<String, String> nvp;
      ExpansionObject expObj;
      final Iterator<ExpansionObject> eos = expansionObjs.iterator();
      
      while (eos.hasNext()) {
         expObj = eos.next();
         final ExpansionObject.ExpansionType eType = expObj.getExpansionType();
         if (eType == ExpansionObject.ExpansionType.Number) {
            nvp = expObj.getArguments();
            boolean isFixed = false;
            if ((nvp != null) && (nvp.size() > 0)) {
               for (final Map.Entry<String, String> nvpEntry : nvp.entrySet()) {
                  final String key = nvpEntry.getKey();
                  final String value = nvpEntry.getValue();
                  // The "fixed" key matches case-insensitively. Any other Number arguments are
                  // ignored and leave the suffix unpadded.
                  if (key.toLowerCase().equals("fixed")) {
                     // Fixed should use padded name of length "value" else error out
                     isFixed = true;
                     // A non-numeric value makes parseInt throw NumberFormatException, which
                     // allocateVmName turns into a pool config error.
                     final int len = Integer.parseInt(value);
                     
                     // The width check uses the decimal text of the suffix. With fixed=3, suffix 7
                     // becomes "007" and 999 fits, but 1000 throws with a message built from the
                     // name so far, the suffix and the values of every remaining expansion object.
                     if (Integer.toString(serverSuffix).length() <= len) {
                        output.append(String.format("%0" + len + "d", serverSuffix));
                     }
                     else {
                        final StringBuilder sb =
                              new StringBuilder().append("VMNames limit reached. Cannot create ")
                                    .append(output).append(serverSuffix);
                        
                        while (eos.hasNext()) {
                           final ExpansionObject trailingExpObj = eos.next();
                           final Map<String, String> trailingArgs = trailingExpObj.getArguments();
                           for (final String trailingEntry : trailingArgs.values()) {
                              sb.append(trailingEntry);
                           }
                        }
                        throw new Exception(sb.toString());
                     }
                  }
               }
            }
            // Without "fixed", the suffix is written with no padding.
            if (!isFixed) {
               output.append(String.format("%d", serverSuffix));
            }
         }
         else if (eType == ExpansionObject.ExpansionType.String) {
            // String objects append all their argument values. Expansion types other than Number
            // and String add nothing.
            nvp = expObj.getArguments();
            for (final String value : nvp.values()) {
               output.append(value);
            }
         }
      }
      return output.toString();
   }
}
