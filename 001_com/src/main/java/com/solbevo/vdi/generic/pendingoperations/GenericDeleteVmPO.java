/*
 * Deletes one pool VM through the provisioning service and then removes its LDAP entry, run as a
 * pending operation whose lock id is the VM path. startOperation records whether the VM carries an
 * orphan marker, fills in the operation including an optional callback, and starts it if
 * canProceed allows. runTheOp takes a permit from the provider's operation limiter when one
 * exists, marks the VM DELETING and sends a shutdown, then asks CpeHelper to delete. Success, or a
 * failure whose fault is ENTITY_NOT_FOUND, runs the post-delete cleanup; other failures and
 * exceptions raise an error event and move the VM to ERROR. finishOperation runs in every case.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.desktopcontroller.PendingOpCallback;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.ModificationItem;

public class GenericDeleteVmPO extends PendingOperation {
   private static final Logger log = Logger.getLogger(GenericDeleteVmPO.class);
   private CommonProvisioningService cpeService = ServiceFactory.getInstance()
         .getCommonProvisioningService();
   private static final EventLogger events = new EventLogger();
   /**
    * Captured in startOperation, before the delete runs, and used only to carry the orphan marker
    * into the stored error text.
    */
   private boolean wasOrphan;
   /**
    * Standard constructor
    * 
    * @param theController
    *           - GenericController
    */
   public GenericDeleteVmPO(GenericController theController) {
      super(theController);
   }

   /**
    * Static function to start a pending operation.
    */
   public static void startOperation(GenericController theController, PoolInformation poolInfo,
         VmInformation vmInfo, boolean required, PendingOpCallback callback) {

      GenericDeleteVmPO op = new GenericDeleteVmPO(theController);
      op.wasOrphan = OrphanReplacementHelper.hasOrphanMarker(vmInfo);
      op.operationType = "Deleting";
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      op.lockId = vmInfo.getVmPath();
      op.vmInfo = vmInfo;
      op.poolInfo = poolInfo;
      op.required = required;
      // Callback supplied by the caller; it may be null.
      op.callback = callback;

      log.info("Pool control for desktop {} is deleting VM {} ", poolInfo.getName(), vmInfo.getName());

      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {

      // The limiter is looked up by provider id and operation type; a null limiter means the
      // delete runs without taking a permit.
      PendingOperationLimiter opsLimiter = getPendingOperationLimiter(
              genericController.getProviderConfig().getId(), operationType);
      // if ops limiter is not null, acquire permit
      if (opsLimiter != null) {
         opsLimiter.acquire();
      }

      Throwable problem = null;
      try {
         preDeleteActions();
         RequestProgress progress = CpeHelper.deleteVm(cpeService, poolInfo, genericController,
               vmInfo);
         switch (progress.state) {
            case SUCCEEDED:
               log.debug("{} VM {} from pool {} successfully", "Deleted", vmInfo.getName(),
                     poolInfo.getName());
               postDeleteActions();
               break;
            case FAILED:
            case CANCELLED:
               Fault fault = CpeHelper.getFault(progress);
               // A delete that fails because the VM is already gone counts as done: the same
               // cleanup as on success runs, and break leaves the switch without reporting an
               // error.
               if (fault != null && fault.type == Fault.FaultType.ENTITY_NOT_FOUND) {
                  log.debug("VM {} from pool {} is already deleted.", vmInfo.getName(), poolInfo.getName());
                  postDeleteActions();
                  break;
               }
               problem = CpeHelper.getClonePrepFaultFromFault(fault,
                     "Delete of VM " + vmInfo.getName() + " has failed: ");
               log.error(problem.getMessage());
               handleDeleteFailure(problem);
               break;
            default:
               break;
         }
      }
      catch (Exception e) {
         log.debug("Delete of VM {} has failed.", vmInfo.getName(), e);
         handleDeleteFailure(e);
      } finally {
         finishOperation();
      }
   }

   private void preDeleteActions() {
      vmInfo.setInTransition(true);
      // The state change is skipped if the VM is already DELETING; a failure to publish it is only
      // logged, so the delete still goes ahead.
      if (vmInfo.getState() != VmInformation.VmState.DELETING) {
         try {
            vmInfo.publishStateChange(VmInformation.VmState.DELETING);
         }
         catch (Exception ex) {
            log.debug("Unable to set VM state to deleting", ex);
         }
      }
      // The shutdown is sent even if the state change above failed.
      sendShutdownCmd();
   }

   private void postDeleteActions() {
      // Updates the in-memory VM first, then removes its LDAP entry by cn; an LDAP failure is
      // logged only, so the operation still finishes normally.
      vmInfo.onDeleted();

      // try-with-resources closes the LDAP context after the delete.
      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         AdamVMManager.getInstance().delete(ctx, vmInfo.getCn());
      }
      catch (ADAMServerException e) {
         log.error("Failed to delete VM entry: " + vmInfo.getCn() + " from LDAP", e);
      }
   }

   private void handleDeleteFailure(Throwable problem) {
      // send delete failed event
      Event event = events.create(EventType.BROKER_PROVISIONING_SVI_ERROR_REMOVING_VM);
      // The event identifies the VM by both its cn and its name, with the failure message as text.
      event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
      event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
      event.put(EventAttribute.PROP_EVENT_TEXT, problem.getMessage());
      events.send(event);

      // When the VM had an orphan marker at start, the stored error text keeps that marker;
      // otherwise it is the plain failure message.
      String errorMessage = wasOrphan? OrphanReplacementHelper.withOrphanMarker(problem.getMessage()): problem.getMessage();
      try {
         List<ModificationItem> modifications = new ArrayList<ModificationItem>();
         // update the LDAP entry of the VM.
         vmInfo.updateSviOperationError(errorMessage);
         vmInfo.prepareModification("pae-SVIVmOperationLastError", errorMessage, modifications);
         // The error is saved in memory and written as pae-SVIVmOperationLastError together with
         // the move to ERROR; a failure here is only logged.
         vmInfo.publishStateChange(modifications, VmInformation.VmState.ERROR, errorMessage);
      }
      catch (Exception ex) {
         log.debug("Failed to publish ERROR state while deleting VM", ex);
      }
   }

}
