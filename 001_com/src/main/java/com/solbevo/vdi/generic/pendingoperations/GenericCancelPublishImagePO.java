/*
 * Cancels an image publish for a pool, whether it is still only scheduled or already in progress,
 * and runs as a pending operation. doStart builds the operation from the pool's pending image. If
 * that image has no parent VM MOID, doStart marks the image FAILED and resets the schedule
 * instead. runTheOp either just clears a publish still in PENDING_PUBLISH, or marks the image
 * UNPUBLISHING and unprimes it through CpeHelper using internal-template values from the pending
 * server pool flags. It then unsets the current-image flag on VMs of the pending image and calls
 * finishOperation.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.CpeSpecBuilder;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;
import java.util.Set;

public class GenericCancelPublishImagePO extends PendingOperation {
   private static final Logger log = Logger.getLogger(GenericCancelPublishImagePO.class);
   /**
    * Provisioning service taken from the ServiceFactory singleton when the operation is
    * constructed; it is only handed on to CpeHelper.unprime.
    */
   private CommonProvisioningService cpeService;

   public GenericCancelPublishImagePO(GenericController theController){
      super(theController);
      // This type is also what the unprime log line reports as the initiator.
      this.operationType = NGVC_CANCEL_SCHEDULED_PUSH;
      this.cpeService = ServiceFactory.getInstance().getCommonProvisioningService();
   }

   /**
    * Static function to start a pending operation.
    */
   public static void doStart(GenericController theController, PoolInformation poolInfo,
         boolean required) {
      DesktopPool.Image pendingImage = poolInfo.getPendingImage();
      // A null parent MOID leaves nothing to unprime, so no operation is created; the pending
      // image is marked FAILED and the scheduled operation is reset with true.
      if(pendingImage.getParentVmMOID() == null){
         log.warn("Skipping unpriming as the image to publish is null for pool {}",
               poolInfo.getName());
         poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
         poolInfo.resetScheduledNgvcOperation(true);
         return;
      }
      GenericCancelPublishImagePO op = new GenericCancelPublishImagePO(theController);

      op.vmPath = pendingImage.getParentVMPath();
      op.moid = pendingImage.getParentVmMOID();
      op.lockId = pendingImage.getLockId();
      // The operation targets the pool's pending image rather than one VM, so there is no vmInfo
      // and the lock id comes from the image.
      op.vmInfo = null;
      op.poolInfo = poolInfo;
      op.required = required;
      // If canProceed refuses, the operation is dropped here without starting.
      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      // Cancel first, then clear VM flags, and call finishOperation last; these calls are not
      // wrapped in a try, so an exception from the cancel step skips the later two.
      cancelPublishImageOp();
      //clean up current image flags on VMs
      clearCurrentImageFlagForSelectivePushVms();
      finishOperation();
   }

   private void cancelPublishImageOp() {
      DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();
      // A publish still waiting to run has pushed nothing yet, so resetting the schedule and image
      // is enough and the unprime path below is skipped.
      if (pendingImageState == DesktopPool.ImageState.PENDING_PUBLISH) {
         log.debug("Cancelling scheduled Image publish ");
         poolInfo.resetScheduledNgvcOperationAndImage();
         return;
      }

      // Change image state of pending image before unprime to cancel publish in progress
      poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
      log.info("Unpriming initiated by {} for pool {}", operationType, poolInfo.getName());

      //Build all parameters to Unprime
      Map<String, String> pendingServerPoolFlags = poolInfo.getPendingServerPoolFlagsMap();
      // Each lookup is guarded against a missing flags map; without a map, all three
      // internal-template values are null and are passed on as null.
      String internalTemplateName = pendingServerPoolFlags != null
            ? pendingServerPoolFlags.get("internal-template-name") : null;
      String itComputerName = pendingServerPoolFlags != null
            ? pendingServerPoolFlags.get("internal-template-computer-account") : null;
      String itMoid = pendingServerPoolFlags != null
            ? pendingServerPoolFlags.get("internal-template-moid") : null;
      String domainAccountDN = PoolConfigUtil.getDomainForUnprime(poolInfo);
      String adContainer = PoolConfigUtil.getADContainerForUnprime(poolInfo);
      GuestCustomizationSpec guestCustSpec = CpeSpecBuilder.buildGuestCustomizationSpec(
            poolInfo.getPendingImage().getCustomizationStrategy());
      ResourceInfo.WorkloadContainerSpec workloadContainerSpec = CpeSpecBuilder.buildWorkloadContainerSpec(
            poolInfo, true);

      CpeHelper.UnprimeParameters params = new CpeHelper.UnprimeParameters(
            internalTemplateName, guestCustSpec, itComputerName, domainAccountDN,
            adContainer, false, workloadContainerSpec, itMoid);

      // The schedule and the pending push attributes are reset only after unprime returns.
      CpeHelper.unprime(this.cpeService, poolInfo, genericController, params);
      // reset schedule operation
      poolInfo.resetScheduledNgvcOperationAndImage();
      poolInfo.clearPendingPushImageAttributes();
   }

   private void clearCurrentImageFlagForSelectivePushVms() {
      // Only VMs on the pending image are reset to UNSET_IMAGE; a failure on one VM is logged with
      // its message and the loop moves on to the next.
      Set<VmInformation> vms = poolInfo.getVmsOnImage(VM.ImageType.PENDING_IMAGE);
      for (VmInformation vmInfo : vms) {
         try {
            vmInfo.setSviVmCurrentImage(VM.ImageType.UNSET_IMAGE.getType());
         }
         catch (Exception e) {
            log.warn("Unable to update VM {} on secondary image in the pool {}. {}", vmInfo.getName(),
                  poolInfo.getName(), e.getMessage());
         }
      }
   }

}
