/*
 * Links into a chain of IActionHandler objects and, on each handle call, reads a pool's pending
 * image state, current image state and NGVC operation to decide which pending operation to start:
 * publish, push, cancel, recurring push or unpublish. It then passes the same pool on to the next
 * handler. Within handle the steps run in a fixed order: the delete mark first, then the pending
 * image, then unprimed IT VMs, then the current image. Because of that order, a current image set
 * to PENDING_UNPUBLISH for deletion is seen by the final check in the same pass. The only state
 * shared between the methods is the PoolInformation passed in and the controller given at
 * construction.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.pendingoperations.GenericCancelPublishImagePO;
import com.solbevo.vdi.generic.pendingoperations.GenericPublishImagePO;
import com.solbevo.vdi.generic.pendingoperations.GenericPushImagePO;
import com.solbevo.vdi.generic.pendingoperations.GenericRecurringPushImagePO;
import com.solbevo.vdi.generic.pendingoperations.GenericUnpublishImagePO;
import com.solbevo.vdi.logger.Logger;

import java.util.Date;

/**
 * Manages golden-image operations for a pool (publish, unpublish, push image,
 * recurring maintenance).
 */
public class ImageOperationHandler implements IActionHandler {
    static Logger log = Logger.getLogger(ImageOperationHandler.class);

    /**
     * The next link in the chain. While it is null, this handler is the last and handle stops
     * after its own work.
     */
    private IActionHandler nextHandler;
    /**
     * This controller is passed to every pending-operation start call made in this class.
     */
    private GenericController controller;

    public ImageOperationHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        // If pool is marked for delete, schedule a final unpublish and mark the
        // current image as pending unpublish.
        if (poolInfo.getMarkedForDelete()) {
            // Both calls run on each handle call for as long as the pool stays marked for delete,
            // not just once.
            poolInfo.scheduledFinalUnpublishNgvcOperation();
            poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
        }

        // The pending image is handled before the current image, so the current-image unpublish
        // check sees any state change made above.
        handlePendingImageState(poolInfo);
        handleUnprimedItVM(poolInfo);
        handleCurrentImageState(poolInfo);

        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    private void handleUnprimedItVM(PoolInformation poolInfo) {
        // Any unprimed IT VM starts this unpublish. The same non-empty map also holds back the
        // current-image unpublish in handleCurrentImageState.
        if (!poolInfo.getUnprimedItVmMap().isEmpty()) {
            GenericUnpublishImagePO.startHandle(controller, poolInfo, false, true);
        }
    }

    /**
     * Dispatch to the matching helper based on the state of the pending image.
     */
    private void handlePendingImageState(PoolInformation poolInfo) {
        DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();

        // With no pending image state, the only work checked is recurring maintenance.
        if (pendingImageState == null) {
            initiateRecurringMaintenanceIfNeeded(poolInfo);
        } else {
            switch (pendingImageState) {
                case PENDING_PUBLISH:
                    initiatePublishIfNeeded(poolInfo);
                    break;
                // READY and READY_HELD share the push path, which honours the operation's
                // scheduled time.
                case READY:
                case READY_HELD:
                    initiatePushIfNeeded(poolInfo);
                    break;
                case FAILED:
                    // Retry only when provisioning is enabled, the pending image has a
                    // parent VM set and there is no current image yet.
                    if (poolInfo.isProvisioningEnabled()
                            && poolInfo.getPendingImage().getParentVmMOID() != null
                            && poolInfo.getCurrentImage().getParentImageState() == null) {
                        log.info("Pool {}: Provisioning re-enabled, retrying InitialPublish (IT VM Priming failure)",
                                poolInfo.getName());

                        // Only initiate the publish if the retry was accepted.
                        if (poolInfo.retryInitialPublishOnProvisioningEnabled()) {
                            initiatePublishIfNeeded(poolInfo);
                        }
                    }
                    break;
                // Any other pending state starts nothing here.
                default:
                    break;
            }
        }
    }

    /**
     * Unpublish the current image when it is marked for unpublish, the pool has
     * no VMs left and there are no unprimed IT VMs.
     */
    private void handleCurrentImageState(PoolInformation poolInfo) {
        DesktopPool.ImageState currentImageState = poolInfo.getCurrentImage().getParentImageState();
        // For example, PENDING_UNPUBLISH with 3 VMs waits. Once calculateTotalVMs returns 0 and no
        // unprimed IT VMs remain, the unpublish starts.
        if (currentImageState == DesktopPool.ImageState.PENDING_UNPUBLISH && poolInfo.calculateTotalVMs() == 0
                && poolInfo.getUnprimedItVmMap().isEmpty()) {
            GenericUnpublishImagePO.startHandle(controller, poolInfo, false, false);
        }
    }

    private void initiatePublishIfNeeded(PoolInformation poolInfo) {
        DesktopPool.NgvcOperation operation = poolInfo.getNgvcOperation();
        DesktopPool.NgvcOperationType ngvcOperationType = operation.getOperationType();
        // A null operation type starts nothing; without this check the switch would throw a
        // NullPointerException.
        if (ngvcOperationType != null) {
            switch (ngvcOperationType) {
                case InitialPublish:
                case SchedulePushImage:
                case RecurringSchedulePushImage:
                    // All three publish-type operations share one start call, which receives the
                    // type to tell them apart.
                    GenericPublishImagePO.doStart(controller, poolInfo, false, ngvcOperationType);
                    break;
                case CancelScheduledPushImage:
                    log.debug("Checking if cancel scheduled Image publish can proceed");
                    GenericCancelPublishImagePO.doStart(controller, poolInfo, false);
                    break;
                default:
                    break;
            }
        }
    }

    private void initiatePushIfNeeded(PoolInformation poolInfo) {
        DesktopPool.NgvcOperation operation = poolInfo.getNgvcOperation();
        // The current time is read once, so the scheduled push is compared against a single
        // instant.
        Date currentTime = new Date();
        if (operation.getOperationType() != null) {
            switch (operation.getOperationType()) {
                case SchedulePushImage:
                case RecurringSchedulePushImage:
                    Date scheduledTime = operation.getOperationSchedule();
                    // For example, a 10:00 schedule checked at 09:30 is skipped. At exactly 10:00
                    // after() is false, so the push starts. A null schedule pushes at once.
                    if (scheduledTime != null && scheduledTime.after(currentTime)) {
                        log.trace("Image push in the future. Skipping.");
                    } else {
                        GenericPushImagePO.startPushImage(controller, poolInfo, false);
                    }
                    break;
                case CancelScheduledPushImage:
                    log.debug("Trying to cancel an already published Image for a scheduled push.");
                    GenericCancelPublishImagePO.doStart(controller, poolInfo, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kick off a recurring maintenance refresh when the pool is configured for it
     * and its next-operation time has arrived.
     */
    private void initiateRecurringMaintenanceIfNeeded(PoolInformation poolInfo) {
        DesktopPool.NgvcOperation operation = poolInfo.getNgvcOperation();
        DesktopPool.NgvcOperationType ngvcOperationType = operation.getOperationType();
        // Only a RecurringSchedulePushImage operation continues; a null or any other type returns
        // after a trace log.
        if (ngvcOperationType == null || ngvcOperationType != DesktopPool.NgvcOperationType.RecurringSchedulePushImage) {
            log.trace("Recurring maintenance not configured for {} ", poolInfo.getName());
            return;
        }

        Date currentTime = new Date();
        Date scheduledTime = operation.getOperationSchedule();
        // A missing schedule is filled in by NgvcHelper and this call returns, so the refresh
        // cannot start before a later pass sees the new time.
        if (scheduledTime == null) {
            NgvcHelper.updateNextRecurringMaintenanceTime(poolInfo);
            return;
        } else if (scheduledTime.after(currentTime)) {
            log.trace("Next recurring maintenance for {} planned for {} , skipping for now.", poolInfo.getName(),
                    scheduledTime);
            return;
        }

        log.info("Starting recurring maintenance on {}  planned for {}", poolInfo.getName(), scheduledTime);

        // Unlike the other start calls in this class, this one passes true as its flag.
        GenericRecurringPushImagePO.startRefresh(controller, poolInfo, true);
    }
}
