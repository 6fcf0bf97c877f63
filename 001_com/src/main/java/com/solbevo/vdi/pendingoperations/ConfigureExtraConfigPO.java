/*
 * Queues and runs a pending operation that applies a set of extra config changes to one VM.
 * startConfig copies the VM's path and moid and the pool into a new operation and starts it only
 * when canProceed allows. runTheOp hands the stored changes and the network label flag to the
 * inherited configureExtraConfig and then ends the operation.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * Writes changed extra config entries to a VM, as its pool's settings now require.
 */
public class ConfigureExtraConfigPO extends PendingOperation {

   private static final Logger log = Logger.getLogger(ConfigureExtraConfigPO.class);

   private ExtraConfigChanges changes;
   private boolean persistNetworkLabel;

   public ConfigureExtraConfigPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = VM_CONFIGURE_EXTRA_CONFIG;
   }

   public static void startConfig(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
         ExtraConfigChanges changes, boolean persistNetworkLabel) {
      ConfigureExtraConfigPO op = new ConfigureExtraConfigPO(theController);
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      // Locks on the VM's moid, the same key the other per VM operations in this package use.
      op.lockId = vmInfo.getMoid();
      op.vmInfo = vmInfo;
      op.poolInfo = poolInfo;
      op.changes = changes;
      op.persistNetworkLabel = persistNetworkLabel;
      // When canProceed refuses, the operation is dropped without a log line or an error.
      if (op.canProceed()) {
         log.debug("Pool " + poolInfo.getName() + " is updating the extra config of " + vmInfo.getName());
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      try {
         configureExtraConfig(changes, persistNetworkLabel);
      } finally {
         finishOperation();
      }
   }
}
