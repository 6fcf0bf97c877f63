/*
 * Cancels a pool's pending image push, either by dropping a publish that is only scheduled or by
 * unpriming an image already pushed through the clone-prep service. doStart checks the pending
 * image and copies its parent VM path, MOID and lock into the operation before starting it.
 * runTheOp then cancels or unprimes, clears the image marker on VMs assigned to the pending image,
 * and finishes the operation.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;

import java.util.Set;

public class NgvcCancelPublishImagePO extends PendingOperation {

   private static final Logger log = Logger.getLogger(NgvcCancelPublishImagePO.class);
   private ClonePrepService ngvcService;

   private static final EventLogger events = new EventLogger();

   public NgvcCancelPublishImagePO(VirtualCenterDriver theController) {
      super(theController);
      operationType = NGVC_CANCEL_SCHEDULED_PUSH;
      this.ngvcService = ServiceFactory.getInstance().getCloneService();
   }

   /**
    * A pending image with no parent VM path is marked FAILED and the scheduled operation is reset,
    * and no operation is created. Otherwise the operation targets the pending image's parent VM
    * and lock, has no per-VM info, and starts only if canProceed allows.
    */
   public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, boolean required) {

      DesktopPool.Image pendingImage = poolInfo.getPendingImage();
      if (pendingImage.getParentVMPath() == null) {
         log.warn("Skipping priming as the image to publish is null for pool " + poolInfo.getName());
         poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
         poolInfo.resetScheduledNgvcOperation(true);
         return;
      }

      // The essential data
      NgvcCancelPublishImagePO op = new NgvcCancelPublishImagePO(theController);
      op.vmPath = pendingImage.getParentVMPath();
      op.moid = pendingImage.getParentVmMOID();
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
      // Actually make the changes
      ngvcCancelPublishImageOp();

      // Clean the SVI state for associated VMs
      clearCurrentImageFlagForSelectivePushVms();

      finishOperation();
   }

   private void ngvcCancelPublishImageOp() {

      // scheduled operation
      DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();
      // A publish that is still only scheduled needs no service call, so clearing the scheduled
      // operation and image is enough. Any other state is treated as already pushed: the state
      // goes to UNPUBLISHING first and the image is then unprimed with retries.
      if (pendingImageState == DesktopPool.ImageState.PENDING_PUBLISH) {
         if (log.isDebugEnabled()) {
            log.debug("Cancelling scheduled Image publish ");
         }
         poolInfo.resetScheduledNgvcOperationAndImage();
      }
      else {
         // Initiate unpublish operation
         poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
         log.info("Unpriming initiated by " + operationType + " for pool " + poolInfo.getName());
         NgvcHelper.unprimeWithRetry(this.ngvcService, poolInfo, myVcDriver, poolInfo.getPendingImage(), false, operationType);
         poolInfo.resetScheduledNgvcOperationAndImage();
      }
   }

   /**
    * Resets each VM on the pending image to UNSET_IMAGE; a failure on one VM is logged and the
    * loop goes on with the rest.
    */
   private void clearCurrentImageFlagForSelectivePushVms() {
      Set<VmInformation> vms = poolInfo.getVmsOnImage(VM.ImageType.PENDING_IMAGE);
      for (VmInformation vmInfo : vms) {
         try {
            vmInfo.setSviVmCurrentImage(VM.ImageType.UNSET_IMAGE.getType());
         } catch (Exception e) {
            log.warn("Unable to update VM {} on secondary image in the pool {}. {}", vmInfo.getName(), poolInfo.getName(), e.getMessage());
         }
      }
   }

}
