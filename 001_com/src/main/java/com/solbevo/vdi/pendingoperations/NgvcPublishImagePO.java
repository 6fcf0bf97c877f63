/*
 * Starts and runs the publish of a pool's pending instant clone image. startPublishImage gives up
 * at once when the image has no parent VM path, marking it FAILED and resetting the scheduled
 * operation. Otherwise it builds an operation on the image's parent VM and lock id and starts it
 * if canProceed allows. runTheOp marks the image PUBLISHING, has NgvcHelper.prime run the request,
 * and sets READY or FAILED from the result.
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
 * Publishes a pool's pending image for instant clones: the clone prep service primes the image on
 * the pool's resources, after which new clones can be made from it.
 */
public class NgvcPublishImagePO extends PendingOperation {

   private static final Logger log = Logger.getLogger(NgvcPublishImagePO.class);

   private final ClonePrepService ngvcService;

   public NgvcPublishImagePO(VirtualCenterDriver theController, DesktopPool.NgvcOperationType opType) {
      super(theController);
      operationType = opType.toString();
      ngvcService = ServiceFactory.getInstance().getCloneService();
   }

   public static void startPublishImage(VirtualCenterDriver theController, PoolInformation poolInfo, boolean required,
         DesktopPool.NgvcOperationType opType) {
      DesktopPool.Image pendingImage = poolInfo.getPendingImage();
      // With no parent VM path there is nothing to prime, so no operation is created; the reset
      // passes true here, where the push operations pass false.
      if (pendingImage.getParentVMPath() == null) {
         log.warn("Skipping publish as the image is null for pool " + poolInfo.getName());
         poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
         poolInfo.resetScheduledNgvcOperation(true);
         return;
      }
      NgvcPublishImagePO op = new NgvcPublishImagePO(theController, opType);
      op.vmPath = pendingImage.getParentVMPath();
      op.moid = pendingImage.getParentVmMOID();
      // Locks on the image's own lock id rather than a VM moid, and vmInfo stays null because no
      // single VM record belongs to this operation.
      op.lockId = pendingImage.getLockId();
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
         poolInfo.updatePendingImageState(DesktopPool.ImageState.PUBLISHING);
         // operationType, the opType string set in the constructor, is handed on to prime.
         RequestProgress progress = NgvcHelper.prime(ngvcService, poolInfo, myVcDriver, operationType);
         // A null progress counts as failure, as does any state other than SUCCEEDED; if prime
         // throws instead, the image is left in PUBLISHING, finishOperation still runs and the
         // exception propagates.
         boolean ok = progress != null && progress.state == RequestProgress.RequestProgressState.SUCCEEDED;
         poolInfo.updatePendingImageState(ok ? DesktopPool.ImageState.READY : DesktopPool.ImageState.FAILED);
         log.info("Publish of the image of pool " + poolInfo.getName() + (ok ? " succeeded" : " failed"));
      } finally {
         finishOperation();
      }
   }
}
