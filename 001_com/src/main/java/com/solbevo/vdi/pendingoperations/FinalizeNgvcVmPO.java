/*
 * Runs a pending operation that finalizes one instant clone VM through the clone-prep service,
 * with guest customization and a resync of its user disks. finalizeClones reads the clone id and
 * tries a shutdown, whose failure does not stop the flow. It then builds a CloneFinalizeSpec from
 * the pool, the VM's current image and its user disks, submits it, and polls for up to five
 * minutes. Success completes the SVI operation and finishes it. A failed or cancelled request, or
 * any exception, publishes an ERROR state and finishes the operation as failed.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.ExistingDiskSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.PersistentDiskActionSpec;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;

import java.util.List;

public class FinalizeNgvcVmPO extends PendingOperation {

   /**
    * Five minutes, 5 * 60 * 1000 = 300000 ms, the polling limit for the finalize request.
    */
   private final static int FINALIZE_TIMEOUT_MS = 5 * 60 * 1000;

   private final ClonePrepService ngvcService;

   public FinalizeNgvcVmPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "FinalizeNGVC";
      this.ngvcService = ServiceFactory.getInstance().getCloneService();
   }

   @Override
   protected void runTheOp() {
      finalizeClones();
   }

   private void finalizeClones() {

      // Get clone uuid
      String cloneUuid = null;
      // Non-null after the main try means the finalize did not succeed; it drives the error path
      // at the end of the method.
      Throwable finalizeCloneError = null;

      log.debug("Attempting to finalize instant clone VM {} through NGVC service.", vmInfo.getName());

      try {
         // Without the clone id no spec can be built, so the operation ends as failed before any
         // shutdown or service call.
         cloneUuid = vmInfo.getSviCloneId();
      } catch (Exception e) {
         log.warn("Failed to retrieve clone UUID for VM {}. Failed to initiate finalize instant clone PO.", vmInfo.getName());
         finishOperation(false);
         return;
      }

      // The result is only logged; the finalize request is sent whether or not the shutdown
      // worked.
      if (!shutdownVirtualMachine()) {
         log.debug("Unable to shutdown VM {} with MOID {}. Ignoring since NGVC will also attempt shutdown.", vmInfo.getName(), moid);
      }

      try {
         CloneFinalizeSpec cloneFinalizeSpec = buildCloneFinalizeSpec(cloneUuid);
         String requestId = ngvcService.finalizeClones(cloneFinalizeSpec, null);

         log.debug("NGVC initiated clone finalize for vm={}, cloneUuid={}, requestID={}.", vmInfo.getName(), cloneUuid, requestId);

         RequestProgress progress;
         try {
            // Fixed 2000 ms pause between submitting the request and the first progress poll.
            Thread.sleep(2000);
            progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId, vmInfo.getPoolInformation(), FINALIZE_TIMEOUT_MS);
         } catch (ClonePrepProgressTimeoutFault cptof) {
            throw cptof;
         }

         // SUCCEEDED marks the SVI operation completed and finishes normally; CANCELLED and FAILED
         // turn the service fault into a ClonePrepFault carrying the message built here, which the
         // block after the try then handles.
         switch (progress.state) {
            case SUCCEEDED:
               cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
               finishOperation();
               break;
            case CANCELLED:
            case FAILED:
               Fault fault = NgvcHelper.getFault(progress);
               String msg = String.format("Failed to finalize NGVC clone VM %s.", vmInfo.getName());
               finalizeCloneError = NgvcHelper.getClonePrepFaultFromFault(fault, msg);
               log.error(finalizeCloneError.getMessage());
               log.debug("{} : {}", finalizeCloneError.getMessage(), fault.stackTrace);
               break;
            default:
               break;
         }
      } catch (Exception e) {
         String msg = String.format("Failed to finalize NGVC clone VM %s. Error: %s", vmInfo.getName(), e.getMessage());
         finalizeCloneError = new ClonePrepFault(msg, e);
         log.error(msg);
         log.debug("{} : {}", msg, e);
      }

      // The finally block guarantees the operation is finished as failed even when setting the
      // fault status or publishing ERROR throws.
      if (finalizeCloneError != null) {
         try {
            vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.fault);
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, finalizeCloneError.getMessage());
         }
         catch (Exception e) {
            log.error("Failed setting error state for VM {} : {}", vmPath, e.getMessage());
         }
         finally {
            finishOperation(false);
         }
      }
      log.trace("FinalizeNgvcVmPO completes for VM {}", vmPath);
   }

   /**
    * Copies the user disks that NgvcHelper reports for this VM into the resync array; an empty
    * list gives an empty array.
    */
   private PersistentDiskActionSpec buildSingleClonePersistentDiskActionSpec() {
      PersistentDiskActionSpec diskActionSpec = new PersistentDiskActionSpec();

      List<ExistingDiskSpec> resyncDisks = NgvcHelper.buildUserDiskResyncSpec(vmInfo);
      diskActionSpec.resyncDiskSpec = resyncDisks.toArray(new ExistingDiskSpec[resyncDisks.size()]);

      return diskActionSpec;
   }

   /**
    * Returns true only when shutdownVm returns without a VmException25 within the 300000 ms wait;
    * the exception is logged, not rethrown.
    */
   private boolean shutdownVirtualMachine() {
      boolean bRet = false;
      try {
         VmController25 vmController = new VmController25(moid, vmPath, myVcDriver.getServiceConnection25());
         shutdownVm(vmController, 300000L);
         bRet = true;
      } catch (VmException25 e) {
         log.warn("Unable to shutdown VM {} with MOID {}. Error: {}", vmInfo.getName(), moid, e.getMessage());
      }

      return bRet;
   }

   /**
    * Two images are involved: guest customization uses the image this VM is on, while the master
    * VM spec uses the pool's current image.
    */
   private CloneFinalizeSpec buildCloneFinalizeSpec(String cloneUuid) throws Exception {
      CloneFinalizeSpec finalizeSpec = new CloneFinalizeSpec();

      finalizeSpec.vcConnSpec = NgvcHelper.buildVcConnectionSpec(myVcDriver);
      finalizeSpec.adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
      DesktopPool.Image vmCurrentImage = NgvcHelper.getCurrentImageForVM(vmInfo);
      finalizeSpec.guestCustSpec = NgvcHelper.buildGuestCustomizationSpec(poolInfo, vmCurrentImage);
      finalizeSpec.masterVmSpec = NgvcHelper.buildMasterVmSpec(poolInfo.getCurrentImage());
      finalizeSpec.singleCloneSpecs = buildSingleCloneFinalizeSpec(cloneUuid);
      finalizeSpec.rpMoid = poolInfo.getRpMoid();
      finalizeSpec.activate = true;
      return finalizeSpec;
   }

   /**
    * The array always has one element, since this operation finalizes only the clone in vmInfo;
    * both the clone name and the guest computer name take the VM name.
    */
   private SingleCloneFinalizeSpec[] buildSingleCloneFinalizeSpec(String cloneUuid) {
      SingleCloneFinalizeSpec[] singleCloneSpecs = new SingleCloneFinalizeSpec[1];

      SingleCloneFinalizeSpec singleCloneSpec = new SingleCloneFinalizeSpec();
      singleCloneSpec.cloneUUID = cloneUuid;
      singleCloneSpec.cloneName = vmInfo.getName();
      singleCloneSpec.guestComputerName = vmInfo.getName();
      singleCloneSpec.diskActionSpec = buildSingleClonePersistentDiskActionSpec();

      singleCloneSpecs[0] = singleCloneSpec;

      return singleCloneSpecs;
   }
}
