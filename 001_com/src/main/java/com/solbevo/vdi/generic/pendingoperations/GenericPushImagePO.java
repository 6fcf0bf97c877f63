/*
 * Carries out a scheduled image push for a pool as a pending operation. startPushImage fills the
 * inherited fields from the pending image and starts the operation when canProceed allows it;
 * runTheOp runs pushImage and then finishOperation. When the pending parent image is held, only
 * selected VMs are pushed and the image becomes READY_HELD. Otherwise the outgoing template
 * details are saved for unpriming, VM networks are backfilled, the pending attributes and flags
 * are promoted, the pending image is upgraded, and VMs are pushed unless the pool is dedicated and
 * persistent.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.PushImageAttributes;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.CpeSpecBuilder;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericPushImagePO extends PendingOperation {
    private static final Logger log = Logger.getLogger(GenericPushImagePO.class);

    public GenericPushImagePO(GenericController theController, DesktopPool.NgvcOperationType operationType) {
        super(theController);
        this.operationType = operationType.toString(); // To indicate if it's an intial push or schedule push. 
    }

    public static void startPushImage(GenericController theController, PoolInformation poolInfo, boolean required) {
        DesktopPool.Image pendingImage = poolInfo.getPendingImage();
        // The operation type is read from the pool's scheduled NGVC operation, and unlike the
        // publish operation's doStart, no check is made for a missing parent VM MOID.
        GenericPushImagePO op = new GenericPushImagePO(theController, poolInfo.getNgvcOperation().getOperationType());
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
        pushImage();
        finishOperation();
    }

    private void pushImage() {
        DesktopPool.NgvcOperation operation = poolInfo.getNgvcOperation();

        // A held pending image is only pushed to the selected VMs; the pool image is not upgraded.
        if (operation.isPendingParentImageHeld()) {
            DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();
            // The held branch checks the pending image's state, whereas the other branch checks
            // the current image's state.
            if (pendingImageState == DesktopPool.ImageState.UNPUBLISHING) {
                log.warn("The pending image for pool {} is currently being unprimed. Skipping publish.", poolInfo.getName());
                return;
            }
            CpeHelper.initiatePushImageToSelectedVms(poolInfo, operation.getOperationPolicy());
            // Set after the push to selected VMs is started; the current image and server pool
            // flags are left unchanged.
            poolInfo.updatePendingImageState(DesktopPool.ImageState.READY_HELD);
        } else {
            log.debug("Push image initiated on pool: {} ", poolInfo.getName());
            DesktopPool.ImageState currentImageState = poolInfo.getCurrentImage().getParentImageState();
            if (currentImageState == DesktopPool.ImageState.UNPUBLISHING) {
                log.warn("The current image for pool {} is currently being unprimed. Skipping publish.", poolInfo.getName());
                return;
            }
            // Update internal template details to the current image
            Map<String, String> unprimeItVMDetails = new HashMap<>();
            // Read before the pending flags overwrite the server pool flags below, so they
            // describe the outgoing image's internal template; getServerPoolFlagsMap must not
            // return null here.
            unprimeItVMDetails.put("internal-template-name", poolInfo.getServerPoolFlagsMap().get("internal-template-name"));
            unprimeItVMDetails.put("internal-template-moid", poolInfo.getServerPoolFlagsMap().get("internal-template-moid"));
            unprimeItVMDetails.put("internal-template-computer-account",
                    poolInfo.getServerPoolFlagsMap().get("internal-template-computer-account"));
            unprimeItVMDetails.put("customization-strategy", poolInfo.getCurrentImage().getCustomizationStrategy());
            unprimeItVMDetails.put("ngvcDomainConnectionDN", poolInfo.getNgvcDomainConnectionDN());
            unprimeItVMDetails.put("containerPathRDN", poolInfo.getContainerPathRDN());

            List<String> wcAttributes = poolInfo.getWorkloadContainerSpecs();
            // Only the first workload container spec is used, and an absent id or name key is left
            // out of the map rather than stored as null.
            if (wcAttributes != null && !wcAttributes.isEmpty()) {
                // Parse the first workload container specification
                Map<String, String> wcMap = CpeSpecBuilder.parseKeyValuePairs(wcAttributes.get(0));
                String wcId = wcMap.get("workload_container_id");
                String wcName = wcMap.get("name");

                if (wcId != null) {
                    unprimeItVMDetails.put("workloadContainerId", wcId);
                }
                if (wcName != null) {
                    unprimeItVMDetails.put("workloadContainerName", wcName);
                }
            }

            poolInfo.updateUnPrimeItVMDetails(unprimeItVMDetails);
            // Runs before the pending flags and pending image are promoted.
            backfillVmResolvedNetworkFromCurrentPool(poolInfo);
            // The pending push attributes are copied into a new PushImageAttributes, then the
            // pending flags replace the current ones and are cleared, and only after that is the
            // pending image made current.
            poolInfo.updatePushImageAttributes(new PushImageAttributes(poolInfo.getPendingPushImageAttributes()));
            poolInfo.updateServerPoolFlags(poolInfo.getPendingServerPoolFlagsMap());
            poolInfo.clearPendingServerPoolFlags();
            poolInfo.upgradePendingImage();
            // Only dedicated persistent pools skip the push; for example, a dedicated
            // non-persistent pool or a non-dedicated persistent pool is pushed with the scheduled
            // policy.
            if (!poolInfo.isDedicated() || !poolInfo.isPersistent()) {
                CpeHelper.initiatePushImageToVms(poolInfo, operation.getOperationPolicy());
            }
        }
        // Reached by both branches but skipped on an early UNPUBLISHING return, so the schedule
        // stays set in that case.
        poolInfo.resetScheduledNgvcOperation(false);
    }

    /**
     * Gives each VM that has no resolved network id the pool's single current network id; if there
     * is no such id, or the pool is not read-locked, no VM is changed. The VM set is read under
     * the read lock, which is released before the VMs are updated, and a failure on one VM is
     * logged while the loop continues.
     */
    private void backfillVmResolvedNetworkFromCurrentPool(PoolInformation poolInfo) {
        String legacyNetworkId = resolveSingleCurrentPoolNetworkId(poolInfo != null ? poolInfo.getNetLabelSpecs() : null);
        if (legacyNetworkId == null || legacyNetworkId.isBlank()) {
            log.info("Skipping VM network backfill for pool {}: current pool network is absent/ambiguous",
                    poolInfo != null ? poolInfo.getName() : "null");
            return;
        }

        int total = 0;
        int alreadySet = 0;
        int backfilled = 0;
        int failed = 0;
        boolean locked = poolInfo.lockForRead();
        if (!locked) {
            log.warn("Failed to acquire pool read lock for VM network backfill in pool {}", poolInfo.getName());
            return;
        }
        Set<VmInformation> vmSnapshot;
        try {
            vmSnapshot = poolInfo.getVms();
        } finally {
            poolInfo.releaseReadLock();
        }

        for (VmInformation vm : vmSnapshot) {
            total++;
            String existing = vm.getResolvedNetworkId();
            if (existing != null && !existing.isBlank()) {
                alreadySet++;
                continue;
            }
            try {
                vm.setResolvedNetworkId(legacyNetworkId);
                backfilled++;
            } catch (Exception e) {
                failed++;
                log.warn("Failed to backfill resolved network for VM {} in pool {}", vm.getName(), poolInfo.getName(), e);
            }

        }
    }

    /**
     * Returns the network_id shared by all specs, or null when the list is null or empty, any spec
     * has a blank or missing id, or two ids differ; for example A, A gives A, while A, B gives
     * null.
     */
    private String resolveSingleCurrentPoolNetworkId(List<String> currentSpecs) {
        if (currentSpecs == null || currentSpecs.isEmpty()) {
            return null;
        }

        String singleId = null;
        for (String spec : currentSpecs) {
            Map<String, String> parsed = Utility.parseNetworkAttribute(spec);
            String networkId = parsed.get("network_id");
            if (networkId == null || networkId.isBlank()) {
                return null;
            }
            if (singleId == null) {
                singleId = networkId;
                continue;
            }
            if (!singleId.equals(networkId)) {
                return null;
            }
        }

        return singleId;
    }
}
