/*
 * Runs a pending operation that asks the clone-prep service to snapshot one instant clone VM and
 * then waits for the result. The clone id comes from vmInfo, and a guest shutdown is tried before
 * anything else. A SnapshotSpec is then built and submitted, and the request is polled until it
 * ends or three minutes pass. On success the SVI operation is marked completed and the operation
 * finishes. A failed or cancelled request, or any exception on the way, becomes a ClonePrepFault
 * that puts the VM in ERROR and finishes the operation as failed.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SnapshotSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;

public class CreateSnapshotPO extends PendingOperation {

   /**
    * Three minutes, 3 * 60 * 1000 = 180000 ms, passed to NgvcHelper.waitForRequestToComplete as
    * the polling limit for the snapshot request.
    */
   private static final int SNAPSHOT_TIMEOUT_MS = 3 * 60 * 1000;
   /**
    * Clone-prep client taken from the ServiceFactory singleton when the operation is built; it
    * both submits the snapshot and polls its progress.
    */
   private final ClonePrepService ngvcService;
   
   public CreateSnapshotPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "SnapshotNGVC";
      this.ngvcService = ServiceFactory.getInstance().getCloneService();
   }
   
   @Override
   protected void runTheOp() {
      createIcSnapshot();
   }

   private void createIcSnapshot() {
      
      if (log.isDebugEnabled()) {
         log.debug("We are about to create a snapshot for the vm {}"  + " through ngvc service.", vmInfo.getName());
      }

      // Get the clone uuid
      String cloneUuid = null;
      // Set by the FAILED/CANCELLED branch of the switch or by the catch block; a non-null value
      // after the try is what sends control into the error-state path at the end.
      Throwable snapshotError = null;
      // Without a clone id there is nothing to snapshot, so the operation ends as failed right
      // away and the error-state publishing below never runs.
      try {
         cloneUuid = vmInfo.getSviCloneId();
      } catch (Exception e1) {
         if (log.isDebugEnabled()) {
            log.warn("Skipping create the snapshot for vm {}"  + " as we could not get clone uuid for the clone.", vmInfo.getName());
         }
         finishOperation(false);
         return;
      }
      
      // TODO: Shutdown the VM and check if it was successful before creating the snapshot 
      try {
         VmController25 vmController = new VmController25(moid, vmPath, myVcDriver.getServiceConnection25());
         // Shutdown is best effort with a 300000 ms (five minute) wait: a VmException25 is logged
         // and the snapshot is still requested.
         shutdownVm(vmController, 300000L);
      } catch (VmException25 e) {
         log.warn("Unable to shutdown vm {}. Ignoring. {}", moid,e.getMessage());
      }

      try {
         SnapshotSpec snapshotSpec = getSnapshotSpec(cloneUuid);
         String requestId = ngvcService.createSnapshot(snapshotSpec, null);
         if (log.isDebugEnabled()) {
            log.debug("NGVC requestID= {} created to create snapshot for {} and cloneUuid {}.", requestId, vmInfo.getName(), cloneUuid);
         }

         // Wait for some time before polling the progress
         RequestProgress progress;
         try {
            // A fixed 2000 ms pause after submission, before the first progress poll.
            Thread.sleep(2000);
            progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId, vmInfo.getPoolInformation(), SNAPSHOT_TIMEOUT_MS);
         } catch (ClonePrepProgressTimeoutFault cptof) {
            throw cptof;
         }

         // Only SUCCEEDED finishes the operation here; CANCELLED and FAILED record snapshotError
         // so the shared error path below handles them.
         switch (progress.state) {
            case SUCCEEDED:
               cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
               finishOperation();
               break;
            case CANCELLED:
            case FAILED:
               Fault fault = NgvcHelper.getFault(progress);
               String msg = String.format("Create snapshot for VM %s has failed.", vmInfo.getName());
               snapshotError = NgvcHelper.getClonePrepFaultFromFault(fault, msg);
               log.error(snapshotError.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("{} : {}", snapshotError.getMessage(), fault.stackTrace);
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         String msg = String.format("Create snapshot for VM %s has failed, %s", vmInfo.getName(), e.getMessage());
         snapshotError = new ClonePrepFault(msg, e);
         log.error(msg);
         if (log.isDebugEnabled()) {
            log.debug("{} : {}", msg, e);
         }
      }

      // The finally block makes sure finishOperation(false) runs even if recording the fault
      // status or publishing the ERROR state throws.
      if (snapshotError != null) {
         try {
            vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.fault);
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, snapshotError.getMessage());
         }
         catch (Exception e) {
            log.error("Failed setting error state for VM {} : {}", vmPath, e.getMessage());
         }
         finally {
            finishOperation(false);
         }
      }
      if (log.isTraceEnabled()) {
         log.trace("CreateSnapshotPO completes for VM {}", vmPath);
      }
   }
   
   /**
    * The request carries the VC connection built from the driver, the clone id, the pool's
    * resource pool MOID, and activate set to true.
    */
   private SnapshotSpec getSnapshotSpec(String cloneUuid) throws Exception {
      SnapshotSpec snapshotSpec = new SnapshotSpec();
      
      snapshotSpec.vcSpec = NgvcHelper.buildVcConnectionSpec(myVcDriver);
      snapshotSpec.cloneUuid = cloneUuid;
      snapshotSpec.rpMoid = poolInfo.getRpMoid();
      snapshotSpec.activate = true;
      return snapshotSpec;
   }

}
