/*
 * Runs the recurring push of a pool's pending instant clone image and schedules the next one.
 * doStart checks that the image has a parent VM path, failing the image and resetting the schedule
 * when it has none. Otherwise it creates an operation on the image's parent VM and lock id and
 * starts it if canProceed allows. runTheOp starts the push with the scheduled policy, moves the
 * next maintenance time and resets the schedule; an exception marks the image FAILED and resets
 * it.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * Recurring maintenance of an instant clone pool: its clones are refreshed from the current image, and the next maintenance time is set.
 */
public class NgvcRecurringPushImagePO extends PendingOperation {

   private static final Logger log = Logger.getLogger(NgvcRecurringPushImagePO.class);

   public NgvcRecurringPushImagePO(VirtualCenterDriver theController, DesktopPool.NgvcOperationType opType) {
      super(theController);
      operationType = opType.toString();
   }

   public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, boolean required) {
      DesktopPool.Image image = poolInfo.getPendingImage();
      if (image.getParentVMPath() == null) {
         log.warn("Skipping push image as the image is null for pool " + poolInfo.getName());
         poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
         poolInfo.resetScheduledNgvcOperation(false);
         return;
      }
      // The operation type is read from the pool's scheduled operation, so the pool must have one
      // set.
      NgvcRecurringPushImagePO op = new NgvcRecurringPushImagePO(theController, poolInfo.getNgvcOperation().getOperationType());
      op.vmPath = image.getParentVMPath();
      op.moid = image.getParentVmMOID();
      op.lockId = image.getLockId();
      op.vmInfo = null;
      op.poolInfo = poolInfo;
      op.required = required;
      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      try {
         DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();
         NgvcHelper.initiatePushImageToVms(poolInfo, ngvcOp.getOperationPolicy());
      // The next maintenance time moves only after the push was started without an exception; if
      // the push throws, the time stays where it was.
      NgvcHelper.updateNextRecurringMaintenanceTime(poolInfo);
         poolInfo.resetScheduledNgvcOperation(false);
      } catch (Exception e) {
         log.error("Push of the image of pool " + poolInfo.getName() + " failed: " + e.getMessage());
         poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
         poolInfo.resetScheduledNgvcOperation(false);
      } finally {
         finishOperation();
      }
   }
}
