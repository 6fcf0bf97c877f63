/*
 * Pushes a pool's pending image to selected VMs as a pool-level operation. doStart checks that the
 * pending image has a parent VM path, sets up an operation from the image's path, MOID and lock id
 * with no VM attached, and starts it if canProceed allows. runTheOp calls selectivePushImageOp,
 * which hands the push to NgvcHelper, marks the image READY_HELD and clears the scheduled
 * operation; finishOperation runs whether it succeeds or fails.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;

public class SelectivePushImagePO extends PendingOperation {
	private final static Logger log = Logger.getLogger(SelectivePushImagePO.class);
	private final static Logger profilingLog = ProfilingLog.getLogger(SelectivePushImagePO.class);
	private ClonePrepService ngvcService;
	private final static EventLogger events = new EventLogger();

	public SelectivePushImagePO(VirtualCenterDriver theController, DesktopPool.NgvcOperationType operationType) {
		super(theController);
		this.operationType = operationType.toString();
		ngvcService = ServiceFactory.getInstance().getCloneService();
	}

	public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, boolean required) {
		DesktopPool.Image pendingImage = poolInfo.getPendingImage();

		// Without a parent VM path no operation is created; the image is marked FAILED and the
		// scheduled operation is cleared.
		if (pendingImage.getParentVMPath() == null) {
			log.warn("Skipping push image as the image is null for pool {}.", new Object[] { poolInfo.getName() });
			poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
			poolInfo.resetScheduledNgvcOperation(false);
			return;
		}

		SelectivePushImagePO op = new SelectivePushImagePO(theController, poolInfo.getNgvcOperation()
				.getOperationType());
		op.vmPath = pendingImage.getParentVMPath();
		op.moid = pendingImage.getParentVmMOID();
		op.lockId = pendingImage.getLockId();
		// No VM is attached because the operation acts on the pool and its image.
		op.vmInfo = null;
		op.poolInfo = poolInfo;
		op.required = required;

		if (op.canProceed()) {
			op.Start();
		}
	}

	@Override
	protected void runTheOp() {
		// Exceptions are logged and not rethrown, and the finally block makes sure finishOperation
		// runs in both cases.
		try {
			selectivePushImageOp();
		} catch (Exception e) {
			log.error("Selective Push operation has failed. {}", new Object[] { e.getMessage() });
			return;
		} finally {
			finishOperation();
		}
	}

	private void selectivePushImageOp() {
		DesktopPool.Image pendingImage = poolInfo.getPendingImage();
		DesktopPool.ImageState pendingImageState = pendingImage.getParentImageState();

		// While the image is unpublishing, the push is skipped without changing the image state or
		// the schedule.
		if (pendingImageState != null && pendingImageState == DesktopPool.ImageState.UNPUBLISHING) {
			log.warn("The pending image for pool {} is currently being unprimed. Skipping publish.",
					new Object[] { poolInfo.getName() });
			return;
		}

		DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();
		// The state is updated only after the push has been started, so an exception here leaves
		// both the image state and the schedule unchanged.
		NgvcHelper.initiatePushImageToSelectedVms(poolInfo, ngvcOp.getOperationPolicy());
		poolInfo.updatePendingImageState(DesktopPool.ImageState.READY_HELD);
		poolInfo.resetScheduledNgvcOperation(false);
	}
}
