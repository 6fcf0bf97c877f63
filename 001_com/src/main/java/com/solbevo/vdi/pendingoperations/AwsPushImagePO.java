/*
 * Applies a pool's pending bundle and image change to Amazon WorkSpaces. startPushImage builds the
 * operation from the pool's state and starts it only when canProceed allows. runTheOp stores the
 * pending bundle id in LDAP and updates the bundle's image through the SDK. For non-dedicated
 * pools it then schedules the push onto the pool's workspaces. Failures are recorded in
 * pushImageFailed rather than propagated. postPushActionCleanup always runs afterwards: it reverts
 * the scheduled pushImage state on VMs when the push failed, then resets the pool's scheduled NGVC
 * operation and pending push attributes and finishes the operation.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.handler.AwsSdkHandler;
import com.solbevo.vdi.aws.sdk.handler.WorkspacesClientSettings;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.AmazonWorkspaceDriver;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AwsPushImagePO extends PendingOperation {
    private static final Logger log = Logger.getLogger(AwsPushImagePO.class);
    private static final Logger profilingLog = ProfilingLog.getLogger(AwsPushImagePO.class);
    private final AwsSdkHandler awsSdkHandler;
    /**
     * Set only by handlePushImageFailure and read in postPushActionCleanup to decide whether VM
     * state must be reverted.
     */
    private boolean pushImageFailed = false;

    public AwsPushImagePO(AmazonWorkspaceDriver driver,
			  DesktopPool.NgvcOperationType operationType) {
	super(driver);
	// The operation type is the string form of the pool's NGVC operation type, passed in by
	// startPushImage.
	this.operationType = operationType.toString();

        awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));
    }

    /**
     * Start and enqueue an AwsPushImagePO for the AWS PushImage operation
     * @param required Indicates whether this operation is required
     */    
    public static void startPushImage(AmazonWorkspaceDriver theController,
				      PoolInformation poolInfo,
				      boolean required)
    {
	// The pool must have an NGVC operation set, because its type is read here without a null
	// check.
	AwsPushImagePO op = new AwsPushImagePO(theController,
						 poolInfo.getNgvcOperation().getOperationType());
			
	// vmPath holds the bundle being pushed, which is the pending bundle if one is set and
	// otherwise the current one. It is used in the profiling entry.
	op.vmPath = poolInfo.getAwsPendingBundleId() != null ? poolInfo.getAwsPendingBundleId() : poolInfo.getBundle();
	op.lockId = poolInfo.getServerGroupObjectGUID();
	// This is a pool-level operation with no single machine, so vmInfo stays null.
	op.vmInfo = null;
	op.poolInfo = poolInfo;

	// Mark whether this operation was required
	op.required = required;

	// If canProceed is false, the operation is dropped and never started.
	if( op.canProceed() )
	{
	    log.debug("Starting pending operation {} for pool {} can proceed", op.operationType, poolInfo.getName());
	    op.Start();
	}
    }

    @Override
    protected void runTheOp() {
	long taskStarted = TimeUtil.getElapsedTimeMillis();
	try {
		NDC.push("AWSCore");
		// Bundle update runs before image update. An exception from either skips the workspace
		// update and goes to handlePushImageFailure.
		awsUpdateBundle();
		awsUpdateImage();
		log.debug("Successfully updated bundle/image for pool {}", poolInfo.getName());
		// Dedicated pools get the new bundle and image, but their existing workspaces are not
		// pushed.
		if (isUpdateImageAllowedToWorkspaces()) {
			log.debug("Updating workspaces for push image to pool {}", poolInfo.getName());
			updateWorkspaces();
		}
	} catch (Exception e) {
		handlePushImageFailure(e);
	} finally {
		// Runs after both success and failure, and includes finishOperation.
		postPushActionCleanup();
		if (profilingLog.isDebugEnabled()) {
			profilingLog.debug(ProfilingLog.message("PushImageAwsPool", "VmPath", vmPath,
					TimeUtil.getElapsedTimeMillis() - taskStarted));
		}		
		NDC.pop();
	}
    }

    /** 
	If a pending bundle id is present and differs from the current bundle id, store the new bundle id in LDAP
    **/
    private void awsUpdateBundle() {
	String currentBundleId = poolInfo.getBundle();
	String pendingBundleId = poolInfo.getAwsPendingBundleId();
	// Pending "b-2" with current "b-1" is written to LDAP. A null, empty or unchanged pending id
	// only logs a warning, and the push is not failed.
	if (!StringUtils.isEmpty(pendingBundleId) && !pendingBundleId.equals(currentBundleId)) {
		log.debug("Updating bundle {} with new bundle {}", currentBundleId, pendingBundleId);
		poolInfo.updateAwsBundleIdInLdap(pendingBundleId);
	} else {
		log.warn("No new bundle supplied for pool {}. Skipping update", poolInfo.getName());
	}
    }
    
    /**
	Call UpdateImage api to update the image associated with the bundle
    **/
    private void awsUpdateImage() {
	String pendingImageId = poolInfo.getAwsPendingImageId();
        String currentBundleId = poolInfo.getBundle();
	// If pendingImageId is set, update the bundle image in AWS
	if (!StringUtils.isEmpty(pendingImageId)) {
		try {
			log.debug("Updating image for bundle {} with new image {}", currentBundleId, pendingImageId);
			// An AwsSdkException from this call is logged and rethrown, so it reaches runTheOp's
			// catch and marks the push as failed, like other exceptions.
			awsSdkHandler.updateBundleImage(currentBundleId, pendingImageId);
		} catch (AwsSdkException e) {
			log.error("Error updating image with new image {}.", pendingImageId, e);
			throw new IllegalStateException(
					String.format("Failed to update bundle %s with image %s.", currentBundleId, pendingImageId), e);
		}
	} else {
			log.warn("No new image supplied for pool {}. Skipping update",
					poolInfo.getName());
		} 
	}

    private boolean isUpdateImageAllowedToWorkspaces() {
		// Only non-dedicated pools allow the pushed image to be applied to their workspaces.
		return !poolInfo.isDedicated();
	}

    private void prePushAction() {
	}

    private void updateWorkspaces() {
		// Defaults to an immediate push unless the pool's NGVC operation carries its own policy.
		SVIConstants.SviOperationPolicy policy = SVIConstants.SviOperationPolicy.immediate;
		DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();
		if (ngvcOp != null && ngvcOp.getOperationPolicy() != null) {
			policy = ngvcOp.getOperationPolicy();
		}
		try {
			boolean schedulingSucceeded = NgvcHelper.initiatePushImageToWorkspaces(poolInfo, policy);
			// A false result and a RuntimeException are both recorded through
			// handlePushImageFailure instead of being thrown, so runTheOp still logs success for
			// the bundle and image.
			if (!schedulingSucceeded) {
				handlePushImageFailure(new IllegalStateException(
						String.format("Failed to schedule push image to workspaces for pool %s.", poolInfo.getName())));
			}
		} catch (RuntimeException e) {
			handlePushImageFailure(e);
		}
	}

    /**
     * Cleanup after the push image operation completes (successfully or otherwise):
     * 
     * If the operation failed, clear scheduled push image state on the pool's VMs.
     * Reset the scheduled NGVC operation and the pending push image attributes of the pool.
     */
    private void postPushActionCleanup() {
	// VM state is reverted only after a failure. The pool-level reset below runs in both cases.
	if (pushImageFailed) {
		Set<VmInformation> vms = null;
		// The read lock is held only while fetching the VM set, and the set is iterated after the
		// lock is released. If the lock cannot be taken, no VM is reverted, but the pool is still
		// reset.
		if (poolInfo.lockForRead()) {
			try {
				vms = poolInfo.getVms();
			} finally {
				poolInfo.releaseReadLock();
			}
		} else {
			log.trace("postPushActionCleanup: Unable to lock pool {} for read; scheduled VM state may remain set.", poolInfo.getName());
		}
		if (vms != null) {
			for (VmInformation vmInfo : vms) {
				try {
					VM vm = vmInfo.getAdamVm();
					// Only VMs whose status is scheduled and whose pending operation is pushImage
					// are reverted. VMs in any other state are left as they are.
					if (vm.getSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled &&
						vm.getSviPendingOperation() == SVIConstants.SviOperation.pushImage) {
						vm.setSviOperationStatus(SVIConstants.SviOperationStatus.completed);
						vm.setSviPendingOperation(null);
						vm.setSviPendingOperationPolicy(null);
						vm.setSviOperationSchedule(null);
						// The stored VM record is updated first, then the in-memory status. Both
						// are set to completed.
						vmInfo.updateAdamVm(vm);
						vmInfo.setVmSviOperationStatus(SVIConstants.SviOperationStatus.completed);
						log.trace("postPushActionCleanup: Cleared scheduled push image state for VM {} in pool {}.", vmInfo.getName(), poolInfo.getName());
					}
				} catch (Exception e) {
					log.error("postPushActionCleanup: Failed to clear scheduled push image state for VM {} in pool {}.", vmInfo.getName(), poolInfo.getName(), e);
				}
			}
		}
	}

		// Reset NGVC state and operation type
	poolInfo.resetScheduledNgvcOperation(false);
		// reset pending push image attributes
	poolInfo.clearPendingPushImageAttributes();

	// Finish the operation
	finishOperation();
        }

    /**
     * Only sets the flag and logs. No event is sent and no pool state is published here.
     */
    protected void handlePushImageFailure(Exception pushImageException) {
	pushImageFailed = true;
	String error = getError(pushImageException);
	log.error(error);
    }

    /**
     * Builds text such as "Failed to push image for Amazon Workspace pool p1. Error: timeout".
     */
    private String getError(Exception pushImageException) {
	StringBuilder errorBuilder = new StringBuilder();
	errorBuilder.append(String.format("Failed to push image for Amazon Workspace pool %s. ", poolInfo.getName()));
	errorBuilder.append(String.format("Error: %s", pushImageException.getMessage()));
	return errorBuilder.toString();
    }
}
