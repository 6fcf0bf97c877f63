/*
 * Runs the creation of one instant clone for a pool as a pending operation. runTheOp marks the VM
 * as cloning and records it in LDAP. It then builds a provisioning spec through NgvcHelper from
 * the driver and the pool's current image, submits it to the clone prep service and waits for the
 * request to end. On success it stores the new clone's moid, if the service reports one, and
 * finishes the operation; any throwable goes to cloneLCError instead.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VmException25;

/**
 * Creates one instant clone of a pool through the clone prep service, from the pool's current
 * image, and records its moid.
 */
public class CloneNgvcVmPO extends PendingOperation {

   private static final Logger log = Logger.getLogger(CloneNgvcVmPO.class);

   /**
    * Fetched from the ServiceFactory singleton once, at construction, and used both to submit the
    * request and to wait for it.
    */
   private final ClonePrepService ngvcService;

   public CloneNgvcVmPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = VM_CLONING_NGVC;
      ngvcService = ServiceFactory.getInstance().getCloneService();
   }

   @Override
   protected void runTheOp() {
      try {
         // vmInfo, poolInfo and vmName come from the PendingOperation base and must be set before
         // the operation runs; the VM gets its LDAP entry before the clone is requested, and
         // updateVmMoidInLdap further down writes the moid to that same VM.
         vmInfo.setState(VmInformation.VmState.CLONING);
         vmInfo.insertVmIntoLdap();

         CloneProvisioningSpec spec = new CloneProvisioningSpec();
         spec.vcConnSpec = NgvcHelper.buildVcConnectionSpec(myVcDriver);
         spec.masterVmSpec = NgvcHelper.buildMasterVmSpec(poolInfo.getCurrentImage());
         spec.guestCustSpec = NgvcHelper.buildGuestCustomizationSpec(poolInfo, poolInfo.getCurrentImage());
         spec.networkSpecs = NgvcHelper.buildNetworkSpecs(poolInfo, myVcDriver);
         // The Active Directory spec is only added when the pool names a container; otherwise
         // spec.adConnSpec keeps its default.
         if (poolInfo.getContainerPathRDN() != null) {
            spec.adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
         }
         SingleCloneCreationSpec single = new SingleCloneCreationSpec();
         single.cloneName = vmName;
         single.guestComputerName = vmName;
         // One clone per request, with vmName as both the clone name and the guest computer name,
         // so only the first entry of the progress is read below.
         spec.singleCloneSpecs = new SingleCloneCreationSpec[] { single };
         spec.activate = true;

         String requestId = ngvcService.provisionClones(spec, null);
         RequestProgress progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId, poolInfo,
               (int) getOperationTimeout());
         // Any end state other than SUCCEEDED becomes a VmException25, so it takes the same path
         // to cloneLCError as other failures.
         if (progress.state != RequestProgress.RequestProgressState.SUCCEEDED) {
            throw new VmException25("Instant clone of " + vmName + " ended " + progress.state);
         }
         // The moid is optional: with an empty or null clone progress, or no provision context, it
         // stays null, the stored moid is left as it was, and the clone still counts as created.
         String moid = null;
         if (progress.cloneProgress != null && progress.cloneProgress.length > 0) {
            CloneProgress.CloneContext cxt = progress.cloneProgress[0].cloneContext;
            if (cxt != null && cxt.provisionCloneCxt != null) {
               moid = cxt.provisionCloneCxt.moid;
            }
         }
         if (moid != null) {
            vmInfo.updateVmMoidInLdap(moid);
            vmInfo.setMoid(moid);
         }
         log.info("Pool " + poolInfo.getName() + "::Created instant clone " + vmName);
         finishOperation();
      } catch (Throwable t) {
         log.warn("Instant clone of " + vmName + " failed: " + t.getMessage());
         cloneLCError(t);
      }
   }
}
