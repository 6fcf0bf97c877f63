/*
 * Primes a pool's pending image as a pending operation, then changes the pool's image state
 * according to the operation type that asked for it. doStart checks that the pending image has a
 * parent VM, fills the inherited fields (moid, lock id, pool, required) and starts the operation
 * only when canProceed allows it. runTheOp marks the pending image PUBLISHING, calls
 * CpeHelper.prime, and passes the returned progress to a handler for InitialPublish or for the two
 * scheduled push types. On FAILED or CANCELLED, outside debug mode, both handlers unprime the
 * internal template before recording the error. finishOperation is called once publishImageOp
 * returns.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.CpeSpecBuilder;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenericPublishImagePO extends PendingOperation {
    private static final Logger log = Logger.getLogger(GenericPublishImagePO.class);
    /**
     * Type that triggered the publish; postPrimeAction switches on it to pick a handler, and its
     * string form is stored as operationType and passed to prime.
     */
    private DesktopPool.NgvcOperationType initiatingOp;
    /**
     * Obtained from the ServiceFactory singleton when the operation is built, and used for both
     * prime and unprime calls.
     */
    private CommonProvisioningService cpeService;
    
    public GenericPublishImagePO(GenericController theController, DesktopPool.NgvcOperationType ngvcOperationType) {
        super(theController);
        this.initiatingOp = ngvcOperationType;
        this.operationType = ngvcOperationType.toString();
        this.cpeService = ServiceFactory.getInstance().getCommonProvisioningService();
    }
    
    /**
     * When the pending image has no parent VM MOID there is nothing to prime, so the pending image
     * is marked FAILED and the scheduled operation reset with true, and no operation is created.
     */
    public static void doStart(GenericController theController, PoolInformation poolInfo, boolean required, DesktopPool.NgvcOperationType ngvcOperationType) {
        DesktopPool.Image pendingImage = poolInfo.getPendingImage();
        if (pendingImage.getParentVmMOID() == null) {
            log.warn("Skipping priming as the image to publish is null for pool {} for {} ", poolInfo.getName(), ngvcOperationType);
            poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
            poolInfo.resetScheduledNgvcOperation(true);
            return;
        }
        GenericPublishImagePO op = new GenericPublishImagePO(theController, ngvcOperationType);
        // The operation is keyed to the pending image's parent VM and lock id rather than to one
        // VM, which is why vmInfo stays null.
        op.moid = pendingImage.getParentVmMOID();
        op.lockId = pendingImage.getLockId();
        op.vmInfo = null;
        op.poolInfo = poolInfo;
        op.required = required;

        // If canProceed returns false, doStart returns without starting and without changing the
        // pending image state.
        if (op.canProceed()) {
            op.Start();
        }
    }
    
    @Override
    protected void runTheOp() {
        publishImageOp();
        // Also reached after the early return for an unpriming current image, so the operation is
        // finished in that case too.
        finishOperation();
    }
    
    
    private void publishImageOp() {
        
        DesktopPool.ImageState currentImageState = poolInfo.getCurrentImage().getParentImageState();
        // While the current image is UNPUBLISHING, nothing is primed, the pending image state is
        // left as it was, and no post-prime handler runs.
        if ( currentImageState != null && currentImageState == DesktopPool.ImageState.UNPUBLISHING) {
            log.warn("The current image for pool {} is currently being unprimed. Skipping publish.", poolInfo.getName());
            return;
        }
        
        log.info("Publish image initiated by {} for pool {} ", this.initiatingOp, poolInfo.getName());
        // The state is set to PUBLISHING before prime is called; the state of the returned
        // RequestProgress is what the handlers below switch on.
        poolInfo.updatePendingImageState(DesktopPool.ImageState.PUBLISHING);
        log.debug("Priming {} for pool {} ", poolInfo.getPendingImage().toString(), poolInfo.getName());
        RequestProgress primeProgress = CpeHelper.prime(this.cpeService, poolInfo, genericController, this.initiatingOp.toString());
        postPrimeAction(primeProgress);
    }
    
    private void postPrimeAction(RequestProgress primeProgress) {
        
        log.debug("Performing post-priming action needed by {} for pool {}", this.initiatingOp, poolInfo.getName());
        
        // Both scheduled push types share one handler; any other type leaves the pending image in
        // PUBLISHING with no reset of the scheduled operation.
        switch (this.initiatingOp) {
        case InitialPublish:
            initialPublishStateChange(primeProgress);
            break;
        case SchedulePushImage:
        case RecurringSchedulePushImage:
            scheduledPushStateChange(primeProgress);
            break;
        default:
            break;
        }
        
    }
    
    /**
     * On SUCCEEDED the template attributes from the prime result are stored and the pending image
     * becomes current; on FAILED or CANCELLED the pool gets a clone error; any other state changes
     * nothing except the reset at the end.
     */
    private void initialPublishStateChange(RequestProgress primeProgress) {

        switch (primeProgress.state) {
        case SUCCEEDED:
            log.debug("Initial image published successfully for {} ", poolInfo.getName());
            poolInfo.updateInternalTemplateDetails(getItVmAttributes(primeProgress));
            poolInfo.upgradePendingImage();
            break;
        case FAILED:
        case CANCELLED:
            if (log.isDebugEnabled()) {
                log.debug("Initial image published failed for {}. Pool is unusable.", poolInfo.getName());
            }
            // In debug mode the unprime step is skipped and the state goes straight to FAILED.
            if (!genericController.getProviderConfig().isDebugModeEnabled()) {
                poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
                Map<String, String> serverPoolFlags = poolInfo.getServerPoolFlagsMap();
                // Unlike the scheduled path, the template identifiers come from the current server
                // pool flags, not the pending ones; each lookup yields null when the map is null.
                String internalTemplateName = (serverPoolFlags != null) ? serverPoolFlags.get("internal-template-name") : null;
                String itMoid = (serverPoolFlags != null) ? serverPoolFlags.get("internal-template-moid") : null;
                String itComputerName = null;
                // The priming computer account wins; the flag value is used only when that account
                // is null.
                if (poolInfo.getPrimingComputerAccount() != null) {
                    itComputerName = poolInfo.getPrimingComputerAccount();
                } else if (serverPoolFlags != null) {
                    itComputerName = serverPoolFlags.get("internal-template-computer-account");
                }
                GuestCustomizationSpec guestCustSpec = CpeSpecBuilder.buildGuestCustomizationSpec(poolInfo.getCurrentImage().getCustomizationStrategy());
                ResourceInfo.WorkloadContainerSpec workloadContainerSpec = CpeSpecBuilder.buildWorkloadContainerSpec(poolInfo, false);
                String ngvcDomainConnectionDN = poolInfo.getNgvcDomainConnectionDN();
                String containerPathRDN = poolInfo.getContainerPathRDN();
                
                // The sixth argument is true here and false in the scheduled path, and the domain
                // and container come straight from the pool rather than from PoolConfigUtil.
                CpeHelper.UnprimeParameters params = new CpeHelper.UnprimeParameters(
                        internalTemplateName,
                        guestCustSpec,
                        itComputerName,
                        ngvcDomainConnectionDN,
                        containerPathRDN,
                        true,
                        workloadContainerSpec,
                        itMoid);
                CpeHelper.unprime(this.cpeService, poolInfo, genericController, params);
            }

            // FAILED is set only after the unprime call, so UNPUBLISHING covers just the unprime
            // step.
            poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);

            Fault fault = CpeHelper.getFault(primeProgress);
            // The fault is prefixed with "Initial publish failed: " and passed to onCloneError,
            // whereas the scheduled path stores it only as a pending image error.
            ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(fault, "Initial publish failed: ");
            poolInfo.onCloneError(cpf, cpf.getMessage());
            break;
        default:
            break;
        }
        // Runs for every prime state, success included, and passes false; the scheduled failure
        // path resets with true.
        poolInfo.resetScheduledNgvcOperation(false);
    }
    
    /**
     * On SUCCEEDED the template attributes are saved and the pending image is marked READY for the
     * scheduled push; on FAILED or CANCELLED the pending template is unprimed (outside debug
     * mode), the error is stored on the pending image, and the scheduled operation is reset; other
     * states change nothing and reset nothing.
     */
    private void scheduledPushStateChange(RequestProgress primeProgress) {
        
        switch (primeProgress.state) {
        case SUCCEEDED:
            log.debug("Pending image published successfully for {}. Marking as READY. Will be pushed at : {}", poolInfo.getName(), poolInfo.getNgvcOperation().getOperationSchedule());
            poolInfo.updateInternalTemplateDetails(getItVmAttributes(primeProgress));
            poolInfo.updatePendingImageState(DesktopPool.ImageState.READY);
            break;
        case FAILED:
        case CANCELLED:
            log.debug("Pending image publish failed for {}. Resetting the pending publish operation.", poolInfo.getName());

            
            if (!genericController.getProviderConfig().isDebugModeEnabled()) {
                poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
                
                // Here the identifiers come from the pending server pool flags, each null when
                // that map is null, and the domain and AD container are resolved through
                // PoolConfigUtil.
                Map<String, String> pendingServerPoolFlags = poolInfo.getPendingServerPoolFlagsMap();
                String internalTemplateName = (pendingServerPoolFlags != null) ? pendingServerPoolFlags.get("internal-template-name") : null;
                String itMoid = (pendingServerPoolFlags != null) ? pendingServerPoolFlags.get("internal-template-moid") : null;
                String itComputerName = (pendingServerPoolFlags != null) ? pendingServerPoolFlags.get("internal-template-computer-account") : null;
                String domainAccountDN = PoolConfigUtil.getDomainForUnprime(poolInfo);
                String adContainer = PoolConfigUtil.getADContainerForUnprime(poolInfo);
                GuestCustomizationSpec guestCustSpec = CpeSpecBuilder.buildGuestCustomizationSpec(poolInfo.getPendingImage().getCustomizationStrategy());
                // Passed true here, where the initial publish path passes false.
                ResourceInfo.WorkloadContainerSpec workloadContainerSpec = CpeSpecBuilder.buildWorkloadContainerSpec(poolInfo, true);
                
                CpeHelper.UnprimeParameters params = new CpeHelper.UnprimeParameters(
                        internalTemplateName,
                        guestCustSpec,
                        itComputerName,
                        domainAccountDN,
                        adContainer,
                        false,
                        workloadContainerSpec,
                        itMoid);
                CpeHelper.unprime(this.cpeService, poolInfo, genericController, params);
            }

            Fault fault = CpeHelper.getFault(primeProgress);
            ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(fault, "");
            poolInfo.updatePendingImageError(cpf.getMessage());

            // For a selective push, the VMs in standby SVI status have their pending operation
            // cleared through CpeHelper before the schedule is reset.
            if (poolInfo.isSelectivePush()) {
                Set<VmInformation> vmInfos = poolInfo.getVMsBySviStatus(SVIConstants.SviOperationStatus.standby);
                CpeHelper.clearPendingOpForSelectedVms(poolInfo, vmInfos);
            }
            
            poolInfo.resetScheduledNgvcOperation(true);
            break;
        default:
            break;
        }
    }
    
    /**
     * Called only on SUCCEEDED and expects primeResourcesProgress and its resourceContext to be
     * set; the three keys match those the failure paths read back when unpriming.
     */
    private Map<String, String> getItVmAttributes(RequestProgress primeProgress) {
        PrimeResourcesProgress.ResourceContext resourceContext = primeProgress.primeResourcesProgress.resourceContext;
        Map<String, String> poolFlags = new HashMap<>();
        poolFlags.put("internal-template-name", resourceContext.internalTemplateName);
        poolFlags.put("internal-template-moid", resourceContext.internalTemplateMoid);
        poolFlags.put("internal-template-computer-account", resourceContext.internalTemplateComputerName);
        return poolFlags;
    }
}
