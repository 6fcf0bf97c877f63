package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.NgvcCancelPublishImagePO;
import com.solbevo.vdi.pendingoperations.NgvcFinalUnpublishPO;
import com.solbevo.vdi.pendingoperations.NgvcPublishImagePO;
import com.solbevo.vdi.pendingoperations.NgvcPushImagePO;
import com.solbevo.vdi.pendingoperations.NgvcRecurringPushImagePO;
import com.solbevo.vdi.pendingoperations.SelectivePushImagePO;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {
	static Logger log = Logger.getLogger(VirtualCenterDriver.class);
	private VCServiceStatusListener vcServiceStatusListener;
	/**
	 * Callback attached to each recovery action. A null event type starts the action without
	 * logging an event.
	 */
	private static final class VmRecoveryOpMonitor extends PendingOpCallback
	{
		private VmInformation vm;
		private EventType eventType;
		
		public VmRecoveryOpMonitor(VmInformation theVm, EventType eventTypeToLog) {
			vm = theVm;
			eventType = eventTypeToLog;
		}

		@Override
		public void onRunning(PendingOperation op) {
			vm.setRecoveryActionStarted();
			if (eventType != null) {
				vm.logRecoveryEvent(eventType);
			}
		}

		@Override
		public void onFinished(PendingOperation op, boolean success) {
			// The count rises whether or not the action succeeded, so every finished action moves
			// the VM one step along the recovery ladders below.
			vm.incrementRecoveryCount();
		}
	}
	
	private void determineImageOperations(PoolInformation poolInfo)
	{
		if(poolInfo.getPoolType().isNgvcProvisioned())
		{
			DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
			DesktopPool.NgvcOperationType opType= op.getOperationType();
			//NPE when opType is not yet set.
			if (opType == null) {
				if (poolInfo.getMarkedForDelete()) {
					poolInfo.scheduledFinalUnpublishNgvcOperation();
					poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
				}
			} else {
				Date opScheduleTime=op.getOperationSchedule();
				// Grace period is the publish timeout plus 10 minutes, in ms. For example, 60
				// minutes gives (60 + 10) * 60 * 1000 = 4,200,000. The int holds this only for
				// timeouts up to 35,781 minutes.
				int ngvcImageOpTimeoutMilis = (GetPoolManager().getPublishImageTimeoutMins() + 10) * 60 * 1000;
				// An operation with no schedule time never times out here.
				if (opScheduleTime!=null && ((System.currentTimeMillis() - opScheduleTime.getTime()) >  ngvcImageOpTimeoutMilis)) {
					log.error(opType + " on PendingImage="+
							poolInfo.getPendingImage()+"and CurrentImage"+ poolInfo.getCurrentImage() + " timed out. Operation started at " + opScheduleTime);
					switch(opType) {
						case InfrastructureChange:
						case CancelScheduledPushImage:
						case SchedulePushImage:
						case RecurringSchedulePushImage:
							// Push-type operations are failed only when the pending image never
							// reached READY. A READY image is left alone so the push step below
							// can still run.
							if(poolInfo.getPendingImage().getParentImageState() != DesktopPool.ImageState.READY) {
								NgvcHelper.unprimePendingImage(this, poolInfo);
								poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
								poolInfo.resetScheduledNgvcOperation(false);
							}
							
						break;
						case InitialPublish:
							NgvcHelper.unprimePendingImage(this, poolInfo);
							poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
							poolInfo.resetScheduledNgvcOperation(true);
							String publishFailedMsg = "Initial publish timed out";
							poolInfo.onCloneError(new ClonePrepFault(publishFailedMsg), publishFailedMsg);
							break;
						case NgvcFinalUnpublish:
							int finalUnpublishRetry = poolInfo.getNgvcFinalUnpublishRetryCount();
							// Three retries are allowed. The count is logged before it is
							// incremented, so retries log as 0, 1 and 2.
							if (finalUnpublishRetry < 3) {
								poolInfo.incrementNgvcFinalUnpublishRetryCount();
								log.info("Retrying " +opType + " on image " + poolInfo.getCurrentImage() + " . RetryCount=" + finalUnpublishRetry);
								poolInfo.scheduledFinalUnpublishNgvcOperation();
								poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
							} else {
								log.warn("Giving up on  " +opType + " on image " + poolInfo.getCurrentImage() + ". Clearing ldap entries and removing pool " + poolInfo.getName());
								poolInfo.clearImageForDeletion();
								poolInfo.removeVm(null);
							}
						break;
					}
				}
			}
			// Runs after the timeout handling, so a pending image just marked FAILED matches no
			// case and nothing is started for it.
			DesktopPool.ImageState pendingImageState=poolInfo.getPendingImage().getParentImageState();
			if(pendingImageState != null)
			{
				switch(pendingImageState) {
					case PENDING_PUBLISH:
						if (poolInfo.getMarkedForDelete()) {
							// opType may still be null here when no operation was set.
							log.trace("Skipping {} on {} since the pool {} is marked for deletion.", new Object[]{opType, 
										poolInfo.getPendingImage(), poolInfo.getName()});
							poolInfo.scheduledFinalUnpublishNgvcOperation();
							poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
						} else {
							initiatePublishIfNeeded(poolInfo);
						}
						break;
					case READY:
					case READY_HELD:
						initiatePushIfNeeded(poolInfo);
						break;
				}
			}
			else
			{
				initiateRecurringMaintenanceIfNeeded(poolInfo);
			}
			
			// start the final unpublish of the current image once it is pending unpublish
			DesktopPool.ImageState currentImageState=poolInfo.getCurrentImage().getParentImageState();
			if(currentImageState!=null) {
				switch(currentImageState) {
					case PENDING_UNPUBLISH:
						NgvcFinalUnpublishPO.doStart(this, poolInfo, false);
						break;
				}
			}
		}
	}
	
	
	/**
	 * Does nothing when no operation type is set. Operation types not listed, such as
	 * NgvcFinalUnpublish, are ignored.
	 */
	private void initiatePublishIfNeeded(PoolInformation poolInfo)
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		DesktopPool.NgvcOperationType opType= op.getOperationType();
		
		if(opType == null) {
			return;
		}
		
		switch(opType)
		{
			case InitialPublish:
			case InfrastructureChange:
			case SchedulePushImage:
			case RecurringSchedulePushImage:
				NgvcPublishImagePO.startPublishImage(this, poolInfo, false, opType);
				break;
				
			case CancelScheduledPushImage:
				if (log.isDebugEnabled()) {
					log.debug("Checking if cancel scheduled Image publish can proceed");
				}
				
				NgvcCancelPublishImagePO.doStart(this, poolInfo, false);
				
				break;
			
		}
	}
	
	/**
	 * A push starts only when its schedule is null or not in the future. A held pending parent
	 * image uses the selective push instead of the full push.
	 */
	private void initiatePushIfNeeded(PoolInformation poolInfo)
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		Date nowTime=new Date();
		if(op.getOperationType()==null)
			return;
		
		switch(op.getOperationType())
		{
			case SchedulePushImage:
			case RecurringSchedulePushImage:
				Date opScheduleTime = op.getOperationSchedule();
				if(opScheduleTime != null && opScheduleTime.after(nowTime))
				{
					if (log.isTraceEnabled()) {
						log.trace("Image push in the future. Skipping.");
					}
					
				}
				else
				{
					if(op.isPendingParentImageHeld())
						SelectivePushImagePO.doStart(this, poolInfo, false);
					else
						NgvcPushImagePO.doStart(this, poolInfo, false);
				}
				break;
				
			case CancelScheduledPushImage:
				if (log.isDebugEnabled()) {
					log.debug("Trying to cancel an already published Image for a scheduled push.");
				}
				
				NgvcCancelPublishImagePO.doStart(this, poolInfo, false);
				
				break;		
		}
	}

	/**
	 * A null schedule only computes the next maintenance time; the push waits for a later pass. A
	 * time now or in the past starts it.
	 */
	private void initiateRecurringMaintenanceIfNeeded(PoolInformation poolInfo) 
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		DesktopPool.NgvcOperationType opType= op.getOperationType();
		
		if(opType == DesktopPool.NgvcOperationType.RecurringSchedulePushImage) {
			Date nowTime=new Date();
			Date opMaintenanceTime = op.getOperationSchedule();
			if(opMaintenanceTime == null) {
				NgvcHelper.updateNextRecurringMaintenanceTime(poolInfo);
			}
			else if(opMaintenanceTime.after(nowTime)) {
				if (log.isTraceEnabled()) {
					log.trace("Next recurring maintenance for " + poolInfo.getName() + " planned for " + 
							opMaintenanceTime + ", skipping for now.");
				}
			} else {
				log.info("Starting recurring maintenance on " + poolInfo.getName()+" planned for " + opMaintenanceTime);
				NgvcRecurringPushImagePO.doStart(this, poolInfo, true);
			}
		} else if(log.isTraceEnabled())
			log.trace("Recurring maintenance not configured for "+poolInfo.getName());
	}
	
	/**
	 * Recovery bookkeeping for finished VMs runs before the VC status check, so completions are
	 * recorded even while the VC service is down.
	 */
	private void determineRecoveryOperations(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
		// update recovery status for recently-recovered VMs
		int recentlyRecoveredVMs = poolStats.getRecentlyRecoveredVMs();
		if (0 == recentlyRecoveredVMs) {
			if (log.isTraceEnabled()) {
				log.trace("Pool " + poolInfo.getName() + ": no recovered VMs found");
			}
		} else {
			for (VmInformation vm : poolInfo.getVms()) {
				if (vm.isRecoveryComplete()) {
					vm.setRecoverySucceeded();
					if (vm.getState() != VmInformation.VmState.DELETING){
						vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_COMPLETE);
					}
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + ": recovery complete for " + vm.getName() + " (state=" + vm.getState().toString() + ")");
					}
				}
			}
		}
		
		// With no listener, recovery proceeds without a VC status check.
		if(vcServiceStatusListener!=null) {	
			if(vcServiceStatusListener.isVCServiceUp() == false) {
				if (log.isDebugEnabled()) {
					log.debug("Skipping auto-recovery since the VC "+dn + " is not up."); 
				}
				return;
			}
		}
		
		if (!isPoolEligibleForRecovery(poolInfo, poolStats)) {
			return;
		}
		
		boolean isFloatingNgvcPool = poolInfo.isFloatingNgvcPool();
		boolean isNgvcPool = poolInfo.getPoolType().isNgvcProvisioned();
		int recoveryFailedCount = 0;
		
		// where required, update recovery status and perform recovery operations
		for (VmInformation vm : poolInfo.getVms()) {
			// Branch order matters because the first match wins. Already-failed VMs are only
			// counted, and VMs that are busy, in transition or inside an action's wait window are
			// skipped for this pass.
			if (vm.isInError() || vm.isCloningError() || vm.isArchiveError()) {
				if (vm.isRecoveryFailed()) {
					if (log.isTraceEnabled()) {
						log.trace("Pool " + poolInfo.getName() + " recovery: recovery already failed for " + vm.getName());
					}
					recoveryFailedCount++;
				} else if (StringUtils.isEmpty(vm.getMoid()) && (!isNgvcPool)) {
					vm.setRecoveryFailed();
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + ": unable to recover " + vm.getName() + " as MOID is null");
					}
				} else if (vm.isInTransition()) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting on current operation for " + vm.getName());
					}
				} else if (vm.isBusy()) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting for session to disconnect for " + vm.getName());
					}
				} else if (vm.getRecoveryCount() >= 0 && vm.getRecoveryActionDurSecs() < 900) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting for result of recovery action for " + vm.getName());
					}
				} else if (vm.getRecoveryTotalDurSecs() > 3*60*60) {
					// Give up on this VM after three hours of recovery
					vm.setRecoveryFailed();
					vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
					
					log.error("Pool {} recovery: all recovery attempts failed for {}", new Object[]{poolInfo.getName(), vm.getName()});
				} else if (!poolInfo.isProvisioningEnabled() && poolInfo.isProactiveDataCollection() && vm.isArchiveError()) {
					// Give up on VMs in this category and not try to resolve errors
					vm.setRecoveryFailed();
					vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
					
					log.error("Pool {} recovery: Recovery failed due to ARCHIVEERROR for {}", new Object[]{poolInfo.getName(), vm.getName()});
				} else if ((vm.getState() == VmInformation.VmState.ERROR) && vm.isDirtyForNewSessions() && 
						(poolInfo.getVmDirtyPolicy()==0) && (!isFloatingNgvcPool)) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: no recovery for  " + vm.getName() + " which is marked as dirty for new sessions");
					}
				} else {
					try {
						// A count of -1 means recovery has not begun for this VM, so the start
						// event is logged only once.
						if (-1 == vm.getRecoveryCount()) {
							vm.setRecoveryStarted();
							vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_START);
							if (log.isDebugEnabled()) {
								log.debug("Pool " + poolInfo.getName() + ": beginning recovery for " + vm.getName());
							}
						}
						
						if (isNgvcPool) {
							recoverResyncErrorVm(vm, poolInfo);
						} else {
							// Cloning errors and SVI faults take the delete path, while other
							// errors use the restart ladder. A VM with only an archive error gets
							// no action here.
							if (vm.isCloningError() || (vm.isInError() && vm.getSviOperationStatus() == SVIConstants.SviOperationStatus.fault)) {
								recoverCloningErrorVm(vm, poolInfo);
							} else if (vm.isInError()) {
								recoverErrorVm(vm, poolInfo);
							}
						}
					} catch (Exception e) {
						String msg = "Pool " + poolInfo.getName() + " recovery: exception during recovery of " + vm.getName();
						log.error(msg + ": " + e);
						if (log.isDebugEnabled()) {
							log.debug(msg, e);
						}
					}
				}
			}
		}
		
		if (recoveryFailedCount > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Pool " + poolInfo.getName() + " recovery: " + recoveryFailedCount + " error VMs have exceeded maximum recovery time and will require manual cleanup.");
			}
		}
	}

	/**
	 * A pool marked for deletion allows deleting any VM, even an assigned one. Otherwise only
	 * unassigned VMs in pools with provisioning enabled qualify.
	 */
	private boolean isVmEligibleForDeletion(VmInformation vm, PoolInformation poolInfo) {
		if (poolInfo.getMarkedForDelete()) {
			return true;
		}
		if (vm.isAssigned()) {
			return false;
		}
		if (!poolInfo.isProvisioningEnabled()) {
			return false;
		}
		
		return true;
	}

	private void recoverVmRestart(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to reboot " + vm.getName() + vmStateMsg);
		}
		PendingOperation.ReStartVm(this, poolInfo, vm, true, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_RESTART));
	}

	private void recoverVmDelete(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to delete " + vm.getName() + vmStateMsg);
		}
		PendingOperation.DeleteVm(this, poolInfo, vm, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_DELETE));
	}
	
	private void recoverVmResync(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to resync " + vm.getName() + vmStateMsg);
		}
		PendingOperation.ResyncVm(this, poolInfo, vm, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_RESYNC));
	}
	
	// recovery for generic clone error state
	private void recoverErrorVm(VmInformation vm, PoolInformation poolInfo) {
		// Called before the switch so the count it sets selects the branch.
		if(poolInfo.getMarkedForDelete())
			vm.setRecoveryCountForPoolDeletion();
		// Counts 0 to 2 restart. Counts 3 and 4 delete where allowed and otherwise restart. A
		// count of 5 or more deletes where allowed and otherwise gives up.
		switch (vm.getRecoveryCount()) {
			case 0: // recovery status was just set -- perform reboot
			case 1: // reboot failed
			case 2:
				recoverVmRestart(vm, poolInfo);
				break;
			case 3:
			case 4:
				// reboots have failed, so delete the VM where allowed,
				// otherwise reboot it again
				if (isVmEligibleForDeletion(vm, poolInfo)) {
					recoverVmDelete(vm, poolInfo);
				} else {
					recoverVmRestart(vm, poolInfo);
				}
				break;
			default:
				// all recovery attempts failed, so give up on this VM,
				// unless it is possible to delete it outright
				if (isVmEligibleForDeletion(vm, poolInfo)) {
					recoverVmDelete(vm, poolInfo);
				} else {
					vm.setRecoveryFailed();
					
					log.error("Pool " + poolInfo.getName() + " recovery: all recovery attempts failed for " + vm.getName() +
								"(deletion inappropriate for this VM)");
				}
				break;
		}
	}
	
	// recovery for error VMs in NGVC pools, by resync
	private void recoverResyncErrorVm(VmInformation vm, PoolInformation poolInfo) {
		if(poolInfo.getMarkedForDelete())
			vm.setRecoveryCountForPoolDeletion();
		// Allows two resyncs (counts 0 and 1) before recovery is marked failed.
		if (vm.getRecoveryCount() < 2) {
			// recovery status was just set or resync failed -- perform resync
			recoverVmResync(vm, poolInfo);
		} else {
			vm.setRecoveryFailed();
			log.error("Pool " + poolInfo.getName() + " recovery: recovery failed for " + vm.getName() +
					"(resync inappropriate for this VM)");
		}
	}
	
	/**
	 * No restart is tried. The VM is deleted when eligible and otherwise fails at once.
	 */
	private void recoverCloningErrorVm(VmInformation vm, PoolInformation poolInfo) {
		// recovery status was just set or deletion failed -- perform deletion
		if (isVmEligibleForDeletion(vm, poolInfo)) {
			recoverVmDelete(vm, poolInfo);
		} else {
			vm.setRecoveryFailed();
			log.error("Pool " + poolInfo.getName() + " recovery: recovery failed for " + vm.getName() +
					"(deletion inappropriate for this VM)");
		}
	}
}
