/*
 * Provisions one pool VM by cloning it through the provisioning service, run as a pending
 * operation whose lock id is the VM path. startOperation copies the VM's name, path and info into
 * the operation and starts it if canProceed allows. runTheOp first writes the VM's LDAP entry and
 * a fresh clone UUID, then asks CpeHelper to clone. On success it records the parent VM, snapshot
 * and completed status in LDAP and moves the VM to CUSTOMIZING. On failure, cancellation or any
 * exception it sends a cloning-error event and moves the VM to CLONINGERROR, and finishOperation
 * runs in every case from the finally block.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.StringUtils;

public class GenericCloneVmPO extends PendingOperation {
   private static final Logger log = Logger.getLogger(GenericCloneVmPO.class);
   /**
    * Fetched from the factory singleton each time an operation instance is created.
    */
   private CommonProvisioningService cpeService = ServiceFactory.getInstance()
         .getCommonProvisioningService();
   /**
    * One event logger is shared by all clone operations.
    */
   private static final EventLogger events = new EventLogger();

   public GenericCloneVmPO(GenericController theController) {
      super(theController);
   }

   public static void startOperation(GenericController theController, PoolInformation poolInfo,
         VmInformation vmInformation, boolean required) {
      GenericCloneVmPO op = new GenericCloneVmPO(theController);
      op.operationType = "Cloning";
      op.poolInfo = poolInfo;
      op.vmName = vmInformation.getName();
      op.vmPath = vmInformation.getVmPath();
      // The lock id is the VM path, the same value stored in vmPath.
      op.lockId = vmInformation.getVmPath();
      op.vmInfo = vmInformation;
      // Runs before canProceed, so the VM's post-clone state is set even when the operation is
      // never started.
      op.vmInfo.setPostCloneStateIfNotSet(poolInfo.getVmPostCloneState());
      op.required = required;

      log.info("Pool control for desktop {} is provisioning VM {}", poolInfo.getName(),
            vmInformation.getName());

      if (op.canProceed()) {
         op.Start();
      }
   }

   @Override
   protected void runTheOp() {
      // Holds the ClonePrepFault built from a failed or cancelled request; it supplies the logged
      // message and is passed to handleCloneFailure.
      Throwable problem = null;
      try {
         preCreateActions();

         // start the clone
         RequestProgress progress = CpeHelper.cloneVm(cpeService, poolInfo, genericController,
               vmInfo);
         // Any state other than these three gets neither success nor failure handling;
         // finishOperation still runs.
         switch (progress.state) {
            case SUCCEEDED:
               postCreateActions(progress);
               break;
            case FAILED:
            case CANCELLED:
               Fault fault = CpeHelper.getFault(progress);
               // A fault that asks for orphan cleanup first marks the VM recovery-failed, then
               // still goes through the normal failure handling below.
               if (OrphanReplacementHelper.hasOrphanCleanupFault(fault)) {
                  vmInfo.setRecoveryFailed();
                  log.debug("Clone VM {} has failed with orphan cleanup request. Marking as recovery failed.",
                             vmInfo.getName());
               }
               problem = CpeHelper.getClonePrepFaultFromFault(fault,
                     "Cloning of VM " + vmInfo.getName() + " has failed: ");
               log.error(problem.getMessage());
               handleCloneFailure(problem);
               break;
            default:
               break;
         }

      }
      catch (Exception e) {
         // Catches exceptions from preCreateActions, cloneVm and postCreateActions alike, so an
         // error in the post-clone LDAP writes also ends in CLONINGERROR.
         log.debug("Clone VM {} has failed.", vmInfo.getName(), e);
         handleCloneFailure(e);
      } finally {
         finishOperation();
      }
   }

   /**
    * Sets the VM in transition, then either updates the LDAP entry of a pre-provisioned VM or sets
    * CLONING and inserts a new entry. It then stores a new random clone UUID both in memory and in
    * pae-SVIVmCloneId. Any exception is logged and rethrown, so runTheOp never reaches the clone
    * call.
    */
   private void preCreateActions() throws Exception {
      try {
         vmInfo.setInTransition(true);
         // update LDAP
         if (vmInfo.isPreProvisioned()) {
            log.info("Updating LDAP entries for the pre-provisioned VM: {}",vmInfo.getName());
            vmInfo.updatePreProvisionedVmInLdap();
         }
         else{
            vmInfo.setState(VmInformation.VmState.CLONING);
            vmInfo.insertVmIntoLdap();
         }
         // assign a new clone ID to the VM

         String newVmUuid = UUID.randomUUID().toString();
         log.info("CloneUuid {} assigned for new VM {} ",newVmUuid, vmInfo.getName());
         vmInfo.updateSviCloneId(newVmUuid);
         vmInfo.updateMachineAttrInLdap("pae-SVIVmCloneId", newVmUuid);
      }
      catch (Exception e) {
         log.error("Error adding new VM attributes to the LDAP. VmName:{}. Error:{}",
               vmInfo.getName(), e.getMessage());
         throw e;
      }
   }

   private void postCreateActions(RequestProgress progress) throws Exception {
      // Only the first entry of cloneProgress is read.
      CloneProgress cloneProgress = progress.cloneProgress[0];
      CloneProgress.CloneContext cloneContext = cloneProgress.cloneContext;
      Map<String, Object> attrs = new HashMap<>();
      // store parent VM ID and snapshot
      attrs.put("pae-SVIVmParentVM", poolInfo.getCurrentParentVMMoid());
      attrs.put("pae-SVIVmSnapshot", poolInfo.getSviVmSnapshot());
      String rdsMaxSessions = poolInfo.getRdsMaxSessions();
      // Maximum sessions are written only for CPE RDS pools with a non-blank value, both to the
      // LDAP map and to the in-memory VM.
      if(poolInfo.isCpeRDSProvisioned() && StringUtils.isNotBlank(rdsMaxSessions)){
         attrs.put("pae-OptMaximumSessions",rdsMaxSessions);
         vmInfo.setMaximumSessions(rdsMaxSessions);
      }
      // The in-memory status and the pae-SVIVmOperationStatus attribute are both set to completed,
      // and the refresh time is the current Date.
      vmInfo.updateSviOperationStatus(SVIConstants.SviOperationStatus.completed);
      // LDAP attributes to be updated
      attrs.put("pae-SVIVmOperationStatus", SVIConstants.SviOperationStatus.completed.toString());
      attrs.put("pae-SVIVmRefreshed", new Date());
      vmInfo.setPoweredOn(false);
      vmInfo.setInTransition(false);
      // save back to LDAP
      vmInfo.updateMachineAttrInLdap(attrs);
      // publish state change
      if (vmInfo.getVmState() == VM.VmState.DELETING) {
         // A delete requested while the clone ran is not overwritten by CUSTOMIZING.
         log.debug("Not changing VM to CUSTOMIZING. It is already in DELETING state.");
      } else {
         vmInfo.publishStateChange(VmInformation.VmState.CUSTOMIZING);
      }
   }

   /**
    * Sends the error event first, then stores the last error, publishes CLONINGERROR, records the
    * error in memory and notifies the pool. Errors in these steps are only logged, so this method
    * does not throw back into runTheOp.
    */
   private void handleCloneFailure(Throwable exception) {
      // send clone failed event
      Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
      // The VM is identified by the vmName copied in startOperation.
      event.put(EventAttribute.PROP_SVI_VM, this.vmName);
      event.put(EventAttribute.PROP_SVI_FAULT_TEXT, exception.getMessage());
      events.send(event);

      String errorMessage = exception.getMessage();
      try {
         List<ModificationItem> modifications = new ArrayList<ModificationItem>();

         vmInfo.prepareModification("pae-SVIVmOperationLastError", errorMessage, modifications);
         vmInfo.publishStateChange(modifications, VmInformation.VmState.CLONINGERROR, errorMessage);
         vmInfo.updateSviOperationError(errorMessage);

         poolInfo.onCloneError(exception, errorMessage);
      }
      catch (Exception ex) {
         log.error("Failed to publish cloning error state", ex);
      }
   }

}
