package com.solbevo.vdi.pendingoperations;

import java.util.Set;

import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * Turns the content based read cache digests of a VM's disks on and off, in the background.
 */
public class ConfigureVmDigestsPO extends PendingOperation {

   private static final Logger log = Logger.getLogger(ConfigureVmDigestsPO.class);

   private Set<Integer> disksEnabled;
   private Set<Integer> disksDisabled;

   public ConfigureVmDigestsPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "ConfigureDigests";
   }

   /**
    * @param disksEnabled keys of the disks whose digests to turn on
    * @param disksDisabled keys of the disks whose digests to turn off
    */
   public static void initiateVmDigestsConfiguration(VirtualCenterDriver theController, PoolInformation poolInfo,
         VmInformation vmInfo, Set<Integer> disksEnabled, Set<Integer> disksDisabled) {
      ConfigureVmDigestsPO op = new ConfigureVmDigestsPO(theController);
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      op.lockId = vmInfo.getMoid();
      op.vmInfo = vmInfo;
      op.poolInfo = poolInfo;
      op.disksEnabled = disksEnabled;
      op.disksDisabled = disksDisabled;
      if (op.canProceed()) {
         log.debug("Configuring digests of " + vmInfo.getName());
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      try {
         myVcDriver.configureDigests(vmInfo, disksEnabled, disksDisabled);
      } finally {
         finishOperation();
      }
   }
}
