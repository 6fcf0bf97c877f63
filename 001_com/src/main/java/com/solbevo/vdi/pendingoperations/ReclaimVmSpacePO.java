/*
 * Runs a pending operation that reclaims unused disk space of one VM. doStart copies the VM's path
 * and moid and the pool into a new operation, locked on the VM's moid, and starts it when
 * canProceed allows. runTheOp builds a VmController25 for the VM over the driver's service
 * connection and calls reclaimSpace. A failure is only logged, and the operation is always
 * finished.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.vcsupport25.VmController25;

import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * Gives the unused space of a VM's space efficient disks back to the datastore: the guest wipes
 * its free blocks, then the disks are shrunk.
 */
public class ReclaimVmSpacePO extends PendingOperation {

   private static final Logger log = Logger.getLogger(ReclaimVmSpacePO.class);

   public ReclaimVmSpacePO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "ReclaimSpace";
   }

   public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo) {
      ReclaimVmSpacePO op = new ReclaimVmSpacePO(theController);
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      op.lockId = vmInfo.getMoid();
      op.vmInfo = vmInfo;
      op.poolInfo = poolInfo;
      // If canProceed refuses, nothing is started and only the debug line is skipped.
      if (op.canProceed()) {
         log.debug("Reclaiming space of " + vmInfo.getName());
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      try {
         // A fresh controller is built on each run from the stored moid and path, so those fields
         // must be set before Start.
         new VmController25(moid, vmPath, myVcDriver.getServiceConnection25()).reclaimSpace();
         log.info("Pool " + poolInfo.getName() + "::Reclaimed space of " + vmPath);
      } catch (Exception e) {
         log.warn("Reclaiming space of " + vmPath + " failed: " + e.getMessage());
      } finally {
         finishOperation();
      }
   }
}
