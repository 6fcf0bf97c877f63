/*
 * Runs a recurring scheduled push for a pool as a pending operation keyed to the current image's
 * parent VM path, MOID and lock id. Unless the current image is UNPUBLISHING, it pushes that image
 * to the pool's VMs with the scheduled operation's policy and then updates the next recurring
 * maintenance time. finishOperation follows in either case.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

public class GenericRecurringPushImagePO extends PendingOperation {
    private static final Logger log = Logger.getLogger(GenericRecurringPushImagePO.class);

    public GenericRecurringPushImagePO(GenericController theController) {
        super(theController);
        // The operation type is fixed here rather than passed in.
        operationType = NGVC_RECURRING_SCHEDULED_PUSH;
    }

    public static void startRefresh(GenericController theController, PoolInformation poolInfo, boolean required) {
        GenericRecurringPushImagePO op = new GenericRecurringPushImagePO(theController);
        DesktopPool.Image currentImage = poolInfo.getCurrentImage();

        op.vmPath = currentImage.getParentVMPath();
        op.moid = currentImage.getParentVmMOID();
        op.lockId = currentImage.getLockId();
        op.vmInfo = null;
        op.poolInfo = poolInfo;
        op.required = required;

        if (op.canProceed()) {
            op.Start();
        }
    }

    @Override
    protected void runTheOp() {
        recurringPushImageOp();
        finishOperation();
    }

    private void recurringPushImageOp() {
        DesktopPool.ImageState currentImageState = poolInfo.getCurrentImage().getParentImageState();
        // While the current image is being unprimed, neither the push nor the maintenance time
        // update happens.
        if (currentImageState != null && currentImageState == DesktopPool.ImageState.UNPUBLISHING) {
            log.warn("The current image for pool " + poolInfo.getName() + " is currently being unprimed. Skipping recurring maintenance.");
            return;
        }

        CpeHelper.initiatePushImageToVms(poolInfo, poolInfo.getNgvcOperation().getOperationPolicy());
        // Called only after the push has been started, so a skipped run leaves the next
        // maintenance time as it was.
        CpeHelper.updateNextRecurringMaintenanceTime(poolInfo);
    }

}
