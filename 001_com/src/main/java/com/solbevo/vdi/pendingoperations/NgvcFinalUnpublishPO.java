/*
 * Removes a pool's images from the clone-prep service before the pool is deleted. doStart clears
 * the pool at once when its current image was never published. Otherwise it sets the operation up
 * on that image's parent VM and lock. runTheOp unprimes a ready pending image and then the current
 * image. Success clears the image for deletion and calls removeVm(null); cancel or failure marks
 * the current image FAILED.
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
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;

public class NgvcFinalUnpublishPO extends PendingOperation {

   private static final Logger log = Logger.getLogger(NgvcFinalUnpublishPO.class);
   private ClonePrepService ngvcService;

   private static final EventLogger events = new EventLogger();

   public NgvcFinalUnpublishPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = NGVC_FINAL_UNPUBLISH;
      this.ngvcService = ServiceFactory.getInstance().getCloneService();
   }

   public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, boolean required) {

      DesktopPool.Image currentImage = poolInfo.getCurrentImage();
      // A null parent VM path means the current image was never published, so the pool is cleared
      // without creating an operation or calling the service.
      if (currentImage.getParentVMPath() == null) {
         // The image was never published, so there is nothing to unprime
         log.info("Skipping unpriming as the image was never published for pool " + poolInfo.getName());
         poolInfo.clearImageForDeletion();
         poolInfo.removeVm(null);
         return;
      }

      // The essential data
      NgvcFinalUnpublishPO op = new NgvcFinalUnpublishPO(theController);
      op.vmPath = currentImage.getParentVMPath();
      op.moid = currentImage.getParentVmMOID();
      op.lockId = currentImage.getLockId();
      op.vmInfo = null;
      op.poolInfo = poolInfo;
      op.required = required;

      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      // Actually make the changes
      ngvcFinalUnpublish();

      finishOperation();
   }

   private void ngvcFinalUnpublish() {

      // scheduled operation
      DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();
      // A pending image that is still being primed stops the whole unpublish, including the
      // current image; runTheOp still calls finishOperation afterwards.
      if (pendingImageState != null && pendingImageState == DesktopPool.ImageState.PUBLISHING) {
         log.warn("The pending image for pool " + poolInfo.getName() + " is currently being primed. Skiping unpublish.");
         return;
      }
      else if (pendingImageState == DesktopPool.ImageState.READY || pendingImageState == DesktopPool.ImageState.READY_HELD) {
         // Initiate unpublish operation
         poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
         log.info("Unpriming pending image initiated by {} for pool {}", operationType, poolInfo.getName());
         NgvcHelper.unprimeWithRetry(this.ngvcService, poolInfo, myVcDriver, poolInfo.getPendingImage(), false, operationType);
         poolInfo.resetScheduledNgvcOperationAndImage();
      }

      // UNPUBLISHING is recorded before the call; the switch below then either clears the image
      // for deletion or sets it to FAILED.
      poolInfo.updateCurrentImageState(DesktopPool.ImageState.UNPUBLISHING);
      RequestProgress unprimeProgress = NgvcHelper.unprimeWithRetry(this.ngvcService, poolInfo, myVcDriver, poolInfo.getCurrentImage(), false, operationType);

      switch (unprimeProgress.state) {
         case SUCCEEDED:
            poolInfo.clearImageForDeletion();
            poolInfo.removeVm(null);
            break;
         case CANCELLED:
         case FAILED:
            this.poolInfo.updateCurrentImageState(DesktopPool.ImageState.FAILED);
            break;
         default:
            break;
      }
   }
}
