/*
 * Runs a pending operation that recomputes the read cache digests of one VM. doStart fills a new
 * operation with the VM's path and moid and the pool, locked on the VM's moid, and starts it when
 * canProceed allows. runTheOp asks a VmController25 for the VM's disk keys and recomputes digests
 * for all of them. A failure is logged as a warning, and the operation always finishes.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.vcsupport25.VmController25;

import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * Recomputes the content based read cache digests of a VM's disks once they are out of date.
 */
public class RecomputeVmDigestsPO extends PendingOperation {

   private static final Logger log = Logger.getLogger(RecomputeVmDigestsPO.class);

   public RecomputeVmDigestsPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "RecomputeDigests";
   }

   public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo) {
      RecomputeVmDigestsPO op = new RecomputeVmDigestsPO(theController);
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      op.lockId = vmInfo.getMoid();
      op.vmInfo = vmInfo;
      op.poolInfo = poolInfo;
      // If canProceed refuses, nothing runs and nothing is logged.
      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      try {
         VmController25 vm = new VmController25(moid, vmPath, myVcDriver.getServiceConnection25());
         // Every disk key the controller reports for the VM is passed in, so no subset is chosen
         // here.
         vm.recomputeDigests(vm.getDiskKeys(), false);
         log.debug("Recomputed digests of " + vmPath);
      } catch (Exception e) {
         // The exception is swallowed after logging, so callers see no failure; finishOperation
         // still runs.
         log.warn("Recomputing digests of " + vmPath + " failed: " + e.getMessage());
      } finally {
         finishOperation();
      }
   }
}
