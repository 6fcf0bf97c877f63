/*
 * Runs one provider directory entry's pools of workspace machines. Start launches a driver thread
 * that reads the entry's LDAP attributes (display name, region, encrypted credentials, concurrency
 * limits) until dependencies are ready, then re-propagates pools on each randomized poll; a
 * propagation thread and a resubmission thread run runPropagationLoop and runResubmitLoop. For
 * each pool that getDirtyPool hands out, determineActions takes the driver and pool locks and runs
 * image-push, power, provisioning and deletion decisions in that order against one PoolStats
 * snapshot. Each decision turns counts into PendingOperation submissions, reduced by outstanding
 * operations and capped by the power, provision and delete limits.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperation;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationPolicy;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationStatus;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation.PoolStats;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.desktoptracker.VmInformation.VmState;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.pendingoperations.AwsPushImagePO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * The power and provision limits are inherited fields set in the constructor and by each LDAP
 * read; a limit of 0 or less turns off its cap wherever the code tests it.
 */
public class AmazonWorkspaceDriver extends Driver {
	static Logger log = Logger.getLogger(AmazonWorkspaceDriver.class);
	static Logger audit = Logger.getLogger("broker.Audit");

	/**
	 * Tagged with the directory entry's name when run starts, so events logged by this driver
	 * carry it.
	 */
	private final EventLogger events = new EventLogger();
	/**
	 * Region and display name stay null until the first successful readLdapParametersAndEntries.
	 */
	private String awdRegion;
	private String awdDisplayName;
	/**
	 * Both credentials are decrypted from the entry's cipher strings, and are replaced only when
	 * the attribute is present, so a missing attribute keeps the previous value.
	 */
	private DestroyableString accessKeyId;
	private DestroyableString secretAccessKey;
	/**
	 * Upper bound of the accepted range [0, 1024] for limits read from LDAP; values outside it are
	 * rejected and the current limit is kept.
	 */
	public static final int AWD_MAX_CONCURRENCY_LIMIT = 1024;
	public static final int AWD_DEFAULT_PROVISIONING_LIMIT = 80;
	/**
	 * Shared by both limit attributes, so a valid value for one re-enables error logging for the
	 * other.
	 */
	private boolean ldapReadConcurrencyLimitError = false;
	public static final int AWD_DEFAULT_DELETE_LIMIT = 20;
	public static final int AWD_DEFAULT_POWER_LIMIT = 50;
	/**
	 * States checked with isInError after each create submission to stop further creates in that
	 * pass.
	 */
	public static final String[] poolErrorStates = new String[] { "disk", "config", "resource" };
	/**
	 * Fallback batch size, used when the configured cs-AwsCreateBatchSizeLimit is 0 or less.
	 */
	public static final int AWS_CREATE_BATCH_SIZE_LIMIT = 25;
	public static final int AWS_CREATE_TIMEOUT_SEC = 1800; // 30 mins
	/**
	 * Caps outstanding delete operations; replaced by pae-VCDeleteDampFactor on each LDAP read,
	 * and 0 means no cap.
	 */
	protected int vmDeleteLimit = AWD_DEFAULT_DELETE_LIMIT;
	/**
	 * Created only after the driver thread has re-propagated its pools, so it is null before that
	 * and Stop and doWait test for null.
	 */
	protected Thread requiredOpsResubmissionThread;
	/**
	 * When true, pools get one machine per entitled user without one, unentitled machines are
	 * marked for deletion, and max-size deletes are skipped.
	 */
	protected boolean provisionByUserEntitlement = false;
	/**
	 * Passed as the last argument of power operations started by restart, suspend and startAction;
	 * the pool-driven stop and start pass null instead.
	 */
	public static final String VM_CONTROL_PROVIDER = "vmControlProvider";

	public AmazonWorkspaceDriver(String directoryDN, PoolManager theManager) {
		super(directoryDN, theManager);
		// Defaults apply until the first LDAP read; the delete limit takes its default from the
		// field initializer.
		vmPowerLimit = AWD_DEFAULT_POWER_LIMIT;
		vmProvisionLimit = AWD_DEFAULT_PROVISIONING_LIMIT;
		log.debug("AmazonWorkspaceDriver created for DN={}", dn);
	}

	@Override
	public String getName() {
		// Null until pae-DisplayName is read from LDAP.
		return awdDisplayName;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	protected void Stop() {
		// Set before interrupting, so each loop sees the cancellation when its sleep or wait is
		// broken.
		cancelled = true;

		if (requiredOpsResubmissionThread != null && !requiredOpsResubmissionThread.isInterrupted()) {
			requiredOpsResubmissionThread.interrupt();
		}
		// Expects Start to have created propagateThread and driverThread.
		if (!propagateThread.isInterrupted()) {
			propagateThread.interrupt();
		}

		if (!driverThread.isInterrupted()) {
			driverThread.interrupt();
		}

	}

	@Override
	protected void Start() {
		// Resetting the flag lets a stopped driver be started again.
		cancelled = false;
		TomcatWorkItem.AddClient(this);
		// Global settings load with retries before any thread starts, so the first pass sees them.
		updateGlobalSettings(true);
		driverThread = new Thread(this, "AmazonWorkspaceDriver-" + getGUID());
		driverThread.start();
		// The resubmission thread is not started here; run starts it once dependencies are ready.
		startPropagationThread();
	}

	@Override
	protected boolean doWait() {
		// Joins in turn so the method returns only after all three threads end, unless an
		// interrupted join finds the driver cancelled.
		while (true) {
			try {
				if (requiredOpsResubmissionThread != null)
					requiredOpsResubmissionThread.join();
				propagateThread.join();
				driverThread.join();
				break;
			} catch (InterruptedException E) {
				// Keep waiting unless we've been cancelled
				if (isCancelled())
					break;
			}
		} // End of while loop
		// True only when every thread finished without a cancellation.
		return !isCancelled();
	}

	@Override
	public void run() {
		// Paired with the NDC.pop in the finally block.
		NDC.push("AWSCore");
		log.debug("Amazon Workspace Driver starting for {}", dn);
		events.addInstanceAttribute(EventAttribute.PROP_VC_ID, Util.nameFromDn(dn));

		try {
			temporarilyDisabled = false;
			// Requested before waiting on dependencies so the operations can arrive while the
			// driver is not yet initialized.
			requestPendingOperations();
			// Polls LDAP every 2 seconds until dependencies are ready; a deleted entry sets
			// cancelled and ends this wait.
			while (!isCancelled() && !dependenciesInitialized()) {
				try {
					Thread.sleep(2 * 1000L);
				} catch (InterruptedException e) {
				}
				readLdapParametersAndEntries();
			}

			// Pools are propagated once before the resubmission thread exists, and a cancellation
			// seen here skips starting it.
			rePropagateForThisDriver();
			if (isCancelled()) {
				return;
			}

			startResubmitThread();

			// Each pass rereads LDAP so limit and credential changes apply without a restart; an
			// exception is logged and the loop continues to the next poll.
			while (!isCancelled()) {
				try {
					readLdapParametersAndEntries();
					if (isCancelled())
						return;

					Enable();
					// Recomputed on every pass because the managing node can change between polls.
					onManagingNode = DesktopTracker.getInstance().isManagingThisDriver(this);
					if (onManagingNode) {
						// Do operations specific to managing node
					}

					if (isCancelled())
						return;
					rePropagateForThisDriver();
					// Set after the first complete pass; determineActions does nothing until this
					// is true.
					setInitialized(true);
				} catch (Exception e) {
					log.error("Exception in AmazonWorkspaceDriver loop: " + e, e);
				}

				long randomPollDelay = getRandomizedPollDelay();

				try {
					Thread.sleep(randomPollDelay);
				} catch (InterruptedException e) {
					log.debug("AWD Random poll sleep interrupted.", e);
					if (isCancelled()) {
						return;
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception in AmazonWorkspaceDriver thread", e);
		} finally {
			// Teardown order: mark cancelled, interrupt the resubmission thread, detach from the
			// pool manager, stop the federated task if the entry is gone, interrupt the other
			// threads, then unregister.
			log.debug("AmazonWorkspaceDriver stopping: cancelled={}", isCancelled());
			cancelled = true;
			if (this.requiredOpsResubmissionThread != null) {
				try {
					if (!this.requiredOpsResubmissionThread.isInterrupted()) {
						this.requiredOpsResubmissionThread.interrupt();
					}
				} catch (Exception e) {
					// Ignore
				}
			}

			if (this.thePoolManager != null) {
				this.thePoolManager.removeDriver(this);
				// Nulling the manager ensures removeDriver runs at most once for this driver.
				this.thePoolManager = null;
			}

			// The federated manager task is stopped only when the entry cannot be found in LDAP.
			deleteAwsDriverIfNotExistsInLDAP(this.getGUID());

			Stop();

			TomcatWorkItem.RemoveClient(this);
			log.debug("Amazon Workspace Driver stopped");
			NDC.pop();
		}
	}

	private void startPropagationThread() {
		// Runs runPropagationLoop once; an exception is logged, followed by a 5 second sleep, and
		// the thread then ends without restarting.
		propagateThread = new Thread("AwdPropagate-" + getGUID()) {
			@Override
			public void run() {
				NDC.push("AWSCore");
				log.debug("Propagation thread for {} starting", getGUID());
				try {
					runPropagationLoop();
				} catch (Exception e) {
					log.warn("Unexpected error in propagation loop, ignoring: ", e);

					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException ie) {
					}
				} finally {
					// Ending while not cancelled is logged as a warning because nothing starts the
					// thread again.
					if (!isCancelled()) {
						log.warn("Propagation thread for {} has terminated unexpectedly", getGUID());
					} else {
						log.debug("Propagation thread for {} has finished", getGUID());
					}
					NDC.pop();
				}
			}
		};
		propagateThread.start();
	}

	/**
	 * Examines the PoolInformation object and determines what actions are required
	 * for that PoolInformation object
	 * 
	 * @param poolInfo
	 */
	@Override
	protected void determineActions(PoolInformation poolInfo) {
		// stats stays null on the disabled path unless the pool is an automated farm.
		PoolStats stats = null;
		String poolDn = poolInfo.getNormalizedItemDn();

		// The driver write lock is held for the whole pass, the same lock that restart, suspend
		// and startAction take.
		if (!LockForWrite()) {
			log.fatal("Unable to lock driver {} for read", getGUID());
			return;
		}

		try {
			// Both the tracker and this driver must be initialized; otherwise the pass only takes
			// and releases the driver lock.
			if (DesktopTracker.getInstance().isInitialized && isInitialized()) {
				// Required operations are resubmitted under the pool read lock; a failure ends the
				// pass for this pool before any decision is made.
				if (!poolInfo.lockForRead()) {
					log.fatal("Unable to lock pool {} for read", poolDn);
					return;
				}
				try {
					resubmitRequiredOperations();
				} catch (Exception e) {
					log.debug("Failed to resubmit required ops.", e);
					return;
				} finally {
					poolInfo.releaseReadLock();
				}

				// The read lock is released before the write lock is taken, so the pool can change
				// between the two.
				if (!poolInfo.lockForWrite()) {
					log.fatal("Unable to lock pool {} for write", poolDn);
					return;
				}

				try {
					if (!poolInfo.isConsistent()) {
						log.debug("Pool Info currently inconsistent, skipping determineActions for pool {}", poolDn);
						return;
					}
					// A temporarily disabled driver skips every pool; a disabled pool skips
					// everything except deletions, and those only for automated farms.
					if (temporarilyDisabled || poolInfo.isDisabled()) {
						String msg = ", skipping determineActions for pool: " + poolDn;
						if (temporarilyDisabled) {
							log.debug("Driver is temporarily disabled {}", msg);
							return;
						}
						if (poolInfo.isDisabled()) {
							log.debug("Pool is disabled {}", msg);
							// Disabled automated farms still get their deletions processed
							if (poolInfo.isAutomatedAWSFarm()) {
								stats = poolInfo.buildStats();
								determineDeletingChanges(poolInfo, stats);
							}
						}
						return;
					}

					// Built once and shared by all steps, so later steps see earlier submissions
					// only through pendingOperationSet counts.
					stats = poolInfo.buildStats();
					int vmMaximumCount = poolInfo.getVmMaximumCount();
					int vmMinimumCount = poolInfo.getVmMinimumCount();
					int vmHeadroomCount = poolInfo.getVmHeadroomCount();

					if (log.isDebugEnabled()) {
						log.debug(
								"Determine actions for pool {}: stats={}, vmMaximumCount={}, vmMinimumCount={}, vmHeadroomCount={}",
								poolDn, stats.toMap(), vmMaximumCount, vmMinimumCount, vmHeadroomCount);
					}

					// Push Image
					initiatePushIfNeeded(poolInfo);

					// Power Management
					determinePowerChanges(poolInfo, stats);

					// Provisioning changes - create
					determineProvisioningChanges(poolInfo, stats);

					// Provisioning changes - delete
					determineDeletingChanges(poolInfo, stats);
				} catch (Exception e) {
					log.debug("Unexpected error in determineActions", e);
				} finally {
					// Released here even when a step throws, which also skips the steps after it.
					poolInfo.releaseWriteLock();
				}
			}
		} finally {
			ReleaseWriteLock();
		}
	}

	/**
	 * Performs power operations for an AWS pool in manual running mode, stopping or
	 * starting unassigned machines so the available count matches the headroom.
	 * 
	 * @param pool  The pool
	 * @param stats status of the pool
	 */
	private void determinePowerChanges(PoolInformation pool, PoolStats stats) {
		// Only pools in manual running mode that are not scheduled for suspend and have a headroom
		// of 0 or more are power-managed.
		if (!pool.isAwsManualRunningMode()) {
			return;
		}

		if (pool.isScheduledForSuspend()) {
			return;
		}

		int vmHeadroomCount = pool.getVmHeadroomCount();
		if (vmHeadroomCount < 0) {
			return;
		}

		// Zombie machines are counted as available
		int availableVMs = stats.getAvailableCount() + stats.getZombieCount();

		// Example: headroom 5, 8 available and 1 zombie gives 9, so 4 to stop; 1 outstanding stop
		// leaves 3; a power limit of 50 with 48 power ops outstanding caps it at 2.
		if (availableVMs > vmHeadroomCount) {
			log.debug("Stop power change for pool {} triggered as availableVMs({}) > vmHeadroomCount({})",
					pool.getNormalizedItemDn(), availableVMs, vmHeadroomCount);

			int vmsToStop = availableVMs - vmHeadroomCount;
			log.trace("Initial number of vms to stop: {}", vmsToStop);

			vmsToStop -= pendingOperationSet.outstandingStops(pool);
			log.trace("After outstanding stops: {}", vmsToStop);

			// The power cap uses driver-wide outstanding power ops (pool argument null), so pools
			// share one budget.
			if (vmPowerLimit > 0) {
				vmsToStop = Math.min(vmsToStop, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
			}
			log.trace("Final number of VMs to stop, after limiting power ops: {}", vmsToStop);

			if (vmsToStop > 0) {
				stopAmazonWorkspaces(pool, vmsToStop);
			}
		}

		// Disjoint from the stop branch; when available equals headroom neither runs.
		if (availableVMs < vmHeadroomCount) {
			log.debug("Start power change for pool {} triggered as availableVMs({}) < vmHeadroomCount({})",
					pool.getNormalizedItemDn(), availableVMs, vmHeadroomCount);

			// Example: headroom 5 with 2 available gives 3 to start; 1 outstanding start leaves 2
			// before the power cap.
			int vmsToStart = vmHeadroomCount - availableVMs;
			log.trace("Initial number of vms to start: {}", vmsToStart);

			vmsToStart -= pendingOperationSet.outstandingStarts(pool);
			log.trace("After outstanding starts: {}", vmsToStart);

			if (vmPowerLimit > 0) {
				vmsToStart = Math.min(vmsToStart, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
			}
			log.trace("Final number of VMs to start, after limiting power ops: {}", vmsToStart);

			if (vmsToStart > 0) {
				startAmazonWorkspaces(pool, vmsToStart);
			}
		}
	}

	/**
	 * Tells AWS endpoint to stop a specific number of machines.
	 * 
	 * @param pool      Pool that new machines belong to
	 * @param vmsToStop Number of VMs to stop
	 */
	private void stopAmazonWorkspaces(PoolInformation pool, int vmsToStop) {
		// Callers pass only positive counts, so reaching this guard is logged as an error.
		if (vmsToStop <= 0) {
			log.error("Pool {} attempting to stop {} workspaces", pool.getName(), vmsToStop);
			return;
		}

		log.debug("Pool {} attempting to stop {} workspaces", pool.getName(), vmsToStop);
		// Machines seen alive within this window are not stopped
		long startupProtectionWindowSec = 300L;
		// Example: at now = 1,000,000 ms the threshold is 700,000 ms; a machine first seen alive
		// at 750,000 is skipped.
		long aliveThreshold = System.currentTimeMillis() - startupProtectionWindowSec * 1000;
		int vmsStopped = 0;
		// Stops when the requested count is reached or the pool's machines run out, so fewer may
		// be stopped than asked.
		for (Iterator<VmInformation> vmItr = pool.getVms().iterator(); vmItr.hasNext()
				&& vmsStopped < vmsToStop;) {
			VmInformation vm = vmItr.next();
			// Only unassigned, idle, alive, ready machines that are not suspended or in transition
			// are stopped.
			if (vm.isVmSuspended() || vm.isAssigned() || vm.isBusy() || !vm.isAlive() || !vm.isReady()
					|| vm.isInTransition()) {
				if (log.isTraceEnabled()) {
					log.trace("Attempt to stop AWS Workspace was unsuccessful : {}", vm);
				}
				continue;
			}

			if (vm.getFirstAliveTimestamp() >= aliveThreshold) {
				log.debug("VM {} has only recently been seen alive, no power operation will be performed for "
						+ (startupProtectionWindowSec / 60) + " mins",
						vm.getName());
				continue;
			}

			log.debug("Pool {} is attempting to stop machine {}", pool.getName(), vm.getName());

			// Submitted as not required and with no provider tag, unlike suspend.
			PendingOperation.AwsWorkspacePowerOp(this, vm, "StopAWS", false, null);
			vmsStopped++;
			// Throttled after each submission to pace requests to the endpoint.
			PendingOperation.throttle();
		}

		if (vmsStopped < vmsToStop) {
			log.debug("Pool {} could stop {}/{} machines.", pool.getName(), vmsStopped, vmsToStop);
		} else {
			log.debug("Pool {} successfully processed stop for {}/{} machines.", pool.getName(), vmsStopped, vmsToStop);
		}
	}

	/**
	 * Tells AWS endpoint to start a specific number of machines.
	 * 
	 * @param pool       Pool that new machines belong to
	 * @param vmsToStart Number of VMs to start
	 */
	private void startAmazonWorkspaces(PoolInformation pool, int vmsToStart) {
		// Callers pass only positive counts, so reaching this guard is logged as an error.
		if (vmsToStart <= 0) {
			log.error("Pool {} attempting to start {} workspaces", pool.getName(), vmsToStart);
			return;
		}

		log.debug("Pool {} attempting to start {} workspaces", pool.getName(), vmsToStart);
		int vmsStarted = 0;
		for (Iterator<VmInformation> vmItr = pool.getVms().iterator(); vmItr.hasNext()
				&& vmsStarted < vmsToStart;) {
			VmInformation vm = vmItr.next();
			// A machine qualifies when it is suspended or powered off, unassigned, ready and not
			// in transition; busy and alive state are not checked here.
			if ((!vm.isVmSuspended() && vm.isPoweredOn()) || vm.isAssigned() || !vm.isReady()
					|| vm.isInTransition()) {
				continue;
			}

			log.debug("Pool {} is attempting to start machine {}", pool.getName(), vm.getName());
			// Submitted as not required and with no provider tag, unlike startAction.
			PendingOperation.AwsWorkspacePowerOp(this, vm, "StartAWS", false, null);
			vmsStarted++;
			PendingOperation.throttle();
		}

		if (vmsStarted < vmsToStart) {
			log.debug("Pool {} could start {}/{} machines.", pool.getName(), vmsStarted, vmsToStart);
		} else {
			log.debug("Pool {} successfully processed start for {}/{} machines.", pool.getName(), vmsStarted,
					vmsToStart);
		}
	}

	/**
	 * In the default mode the minimum-size and spare steps both run in the same pass against the
	 * same stats.
	 */
	private void determineProvisioningChanges(PoolInformation poolInfo, PoolStats stats) {
		if (provisionByUserEntitlement) {
			provisionByUserEntitlement(poolInfo, stats);
		} else {
			provisionMachinesByMinPoolSize(poolInfo, stats);
			provisionSpareMachines(poolInfo, stats);
		}
	}

	/**
	 * Provision machine for a pool based on entitled users and existing machines
	 * 
	 * @param poolInfo
	 * @param stats
	 */
	private void provisionByUserEntitlement(PoolInformation poolInfo, PoolStats stats) {
		// Users with no machine assigned by SID count as new and get one machine each.
		List<SecurityPrincipal> users = poolInfo.getEntitledUsers();
		log.debug("DetermineProvisioning pool({}), totalVMsCreated({}), entitledUsers({})", poolInfo.getNormalizedItemDn(),
				stats.getTotalCount(), users.size());
		List<SecurityPrincipal> newUsers = new ArrayList<>();
		for (SecurityPrincipal user : users) {
			Set<String> machineDNs = poolInfo.getAssignedMachinesForUser(user.getObjectSid());
			log.trace("UserCn({}), SID({}), machines({})", user.getCn(), user.getObjectSid(), machineDNs);
			if (machineDNs.isEmpty()) { // new user!
				log.debug("Found New User: UserCn({}), SID({})", user.getCn(), user.getObjectSid());
				newUsers.add(user);
			}
		}

		if (newUsers.isEmpty()) { // no need to continue
			return;
		}

		// Example: 10 new users with a provision limit of 80 and 75 outstanding provision ops
		// gives min(10, 5) = 5, so only the first 5 listed users get machines this pass.
		int numberToClone = newUsers.size();
		log.trace("Initial number to clone: " + numberToClone);
		if (vmProvisionLimit > 0) {
			numberToClone = Math.min(numberToClone, vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
			log.debug("Number of VMs to clone after provision limiting: {}", numberToClone);
		}

		if (numberToClone > 0) {
			createAmazonWorkspaceForUsers(poolInfo, numberToClone, newUsers);
		}
	}

	/**
	 * Provision machine for a pool based on min pool size setting
	 * 
	 * @param poolInfo
	 * @param stats
	 */
	private void provisionMachinesByMinPoolSize(PoolInformation poolInfo, PoolStats stats) {
		// A minimum of 0 or less disables minimum-size provisioning.
		int vmMinimumCount = poolInfo.getVmMinimumCount();
		if (vmMinimumCount <= 0) {
			// Nothing to do
			return;
		}

		if (stats.getTotalCount() < vmMinimumCount) {
			log.debug("Provisioning for pool {} triggered by vmMinimumCount as totalVMs({}) < vmMinimumCount({})",
					poolInfo.getNormalizedItemDn(), stats.getTotalCount(), vmMinimumCount);
			// Example: minimum 10 and 6 machines gives 4; 1 pending pool provision leaves 3; a
			// limit of 80 with 79 outstanding caps it at 1.
			int numberToCreate = vmMinimumCount - stats.getTotalCount();
			log.trace("Initial number of machines to create: {}", numberToCreate);

			numberToCreate -= pendingOperationSet.outstandingProvisionOps(poolInfo);
			log.trace("Creates after pending provisioning ops: {}", numberToCreate);

			if (vmProvisionLimit > 0) {
				numberToCreate = Math.min(numberToCreate,
						vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
				log.trace("Creates after factoring to provisioning limit: {}", numberToCreate);
			}

			log.debug("Total number of machines to create: {}", numberToCreate);
			// Pending operations can drive the count to zero or below, in which case nothing is
			// created.
			if (numberToCreate > 0) {
				createAmazonWorkspaces(poolInfo, numberToCreate);
			}
		}
	}

	/**
	 * Computes the number of spare machines in a pool.
	 * 
	 * @param poolInfo
	 * @param stats
	 * @return the spare machine count
	 */
	private static int computeSpareMachineCount(PoolInformation poolInfo, PoolStats stats) {
		int spareCount;
		// Example: with 12 machines and 7 assigned, a manual pool scheduled for suspend counts 5
		// spares; other pools count only available machines.
		if (poolInfo.isAwsManualRunningMode() && poolInfo.isScheduledForSuspend()) {
			// All unassigned machines count as spares
			spareCount = stats.getTotalCount() - stats.getAssignedCount();
			log.debug("Spare count for powered off aws manual pool {}: {}", poolInfo.getName(), spareCount);
		} else {
			// Available VMs are spare
			spareCount = stats.getAvailableCount();
			log.debug("Spare count for powered on aws pool {}: {}", poolInfo.getName(), spareCount);
		}
		return spareCount;
	}

	/**
	 * Spare provisioning helper for a pool
	 * 
	 * @param poolInfo
	 * @param stats
	 */
	private void provisionSpareMachines(PoolInformation poolInfo, PoolStats stats) {
		// The spare count is computed before the headroom check but used only when headroom is
		// positive.
		int vmSpareCount = computeSpareMachineCount(poolInfo, stats);
		int vmHeadroomCount = poolInfo.getVmHeadroomCount();
		if (vmHeadroomCount <= 0) {
			// Nothing to do -> keep headroom size of 0 to disable spares
			return;
		}
		if (vmSpareCount < vmHeadroomCount) {
			log.debug("Spare provisioning for pool {} triggered by vmHeadroomCount as vmSpareCount({}) < vmHeadroomCount({})",
					poolInfo.getNormalizedItemDn(), vmSpareCount, vmHeadroomCount);
			// Example: headroom 5 and 1 spare gives 4; minus 1 pending pool provision gives 3;
			// minus 1 customizing gives 2; a maximum of 20 with 19 machines clamps it to 1.
			int numberToCreate = vmHeadroomCount - vmSpareCount;
			log.trace("Initial number of spare machines to create: {}", numberToCreate);

			numberToCreate -= pendingOperationSet.outstandingProvisionOps(poolInfo);
			log.trace("Spare creates after pending provisioning ops: {}", numberToCreate);

			// Account for machines that are still customizing
			numberToCreate -= stats.getCustomizingVMs();
			log.trace("Spare creates after customizing ops: {}", numberToCreate);

			// A maximum of 0 or less leaves spare creation unbounded by pool size.
			if (poolInfo.getVmMaximumCount() > 0) {
				numberToCreate = Math.min(poolInfo.getVmMaximumCount() - stats.getTotalCount(), numberToCreate);
				log.trace("Spare creates after clamp to maximum: {}", numberToCreate);
			}

			if (vmProvisionLimit > 0) {
				numberToCreate = Math.min(numberToCreate,
						vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
				log.trace("Spare creates after factoring to provisioning limit: {}", numberToCreate);
			}

			log.debug("Total number of spare machines to create: {}", numberToCreate);
			if (numberToCreate > 0) {
				createAmazonWorkspaces(poolInfo, numberToCreate);
			}
		}
	}

	/**
	 * Determines the number of VMs to delete due to a reduction in pool size.
	 *      This function makes a pure calculation and does NOT execute any deletions.
	 */
	private int computeMachinesToDeleteByMaxPoolSize(PoolInformation poolInfo, PoolStats stats) {
		// A maximum of 0 or less never triggers deletes by count.
		int vmMaximumCount = poolInfo.getVmMaximumCount();
		if (vmMaximumCount <= 0) {
			return 0; // Nothing to do
		}

		if (stats.getTotalCount() > vmMaximumCount) {
			log.debug("Delete for pool {} triggered by vmMaximumCount as totalVMs({}) > vmMaximumCount({})",
					poolInfo.getNormalizedItemDn(), stats.getTotalCount(), vmMaximumCount);
			// Example: 25 machines over a maximum of 20 gives 5; 1 outstanding pool delete gives
			// 4; 1 matching required delete gives 3; a delete limit of 20 with 19 outstanding caps
			// it at 1.
			int numberToDelete = stats.getTotalCount() - vmMaximumCount;
			log.trace("Initial number of machines to delete: {}", numberToDelete);

			numberToDelete -= pendingOperationSet.outstandingDeletes(poolInfo);
			log.trace("Deletes after outstanding delete ops: {}", numberToDelete);

			numberToDelete -= outstandingOperations(poolInfo, PendingOperationSet.DELETE_OPERATIONS);
			log.trace("Deletes after pending delete ops: {}", numberToDelete);

			if (vmDeleteLimit > 0) {
				numberToDelete = Math.min(numberToDelete, vmDeleteLimit - pendingOperationSet.outstandingDeletes(null));
				log.trace("Deletes after factoring delete limit: {}", numberToDelete);
			}

			log.debug("Final number of machines to delete: {}", numberToDelete);
			return numberToDelete;
		}
		return 0;
	}

	/**
	 * Tells AWS endpoint to create a specific number of machines for new users
	 * 
	 * @param poolInfo
	 * @param numberToClone
	 * @param newUsers      List of users that have new entitlements and need machine
	 *                      to be created for them
	 */
	private void createAmazonWorkspaceForUsers(PoolInformation poolInfo, int numberToClone,
			List<SecurityPrincipal> newUsers) {

		// A count of 0 or less or an empty user list is logged as an error and nothing is created.
		if (numberToClone <= 0 || newUsers.isEmpty()) {
			log.error("Attempting to create {} machines for ({}) new users in pool {}.", numberToClone,
					newUsers.size(), poolInfo.getName());
			return;
		}

		if (!poolInfo.isProvisioningEnabled()) {
			log.debug("Provisioning is disabled for pool {}, can't create {} machines.", poolInfo.getName(),
					numberToClone);
			return;
		}

		log.debug("Attempting to create {} entitled machines for pool {}", numberToClone, poolInfo.getName());
		// index stays inside newUsers because the only caller caps numberToClone at
		// newUsers.size().
		int index = 0;
		try {
			while (numberToClone > 0) {
				// Each machine is named after the user's cn and created with the user's SID as
				// owner.
				String newName = newUsers.get(index).getCn();
				String newVmPath = poolInfo.getDirectory() + "/" + poolInfo.getName() + "/" + newName;

				log.debug("Pool {} is attempting to create Amazon workspace {}", poolInfo.getName(), newVmPath);
				PendingOperation.createVm(this, poolInfo, null, newName, newVmPath, newUsers.get(index).getObjectSid());
				numberToClone--;
				index++;
				// At least one create is submitted before the error state can stop the loop, and
				// the check is skipped after the last one.
				if (poolInfo.isInError(poolErrorStates) && numberToClone > 0) {
					log.warn("Pool is in error state: limiting clone operations.");
					break;
				}
			}
		} catch (Exception e) {
			// The logged count is the number of creates still remaining when the exception
			// occurred.
			log.error("Failed to create {} machines in pool {}", numberToClone, poolInfo.getName(), e);
		}
	}

	/**
	 * Tells AWS endpoint to create a specific number of machines. Name allocation
	 * is handled here.
	 * 
	 * @param poolInfo        Pool that new machines belong to
	 * @param numberToClone     Number of VMs to create
	 */
	private void createAmazonWorkspaces(PoolInformation poolInfo, int numberToClone) {
		if (numberToClone <= 0) {
			log.error("Attempting to create {} machines in pool {}.", numberToClone, poolInfo.getName());
			return;
		}

		if (!poolInfo.isProvisioningEnabled()) {
			log.debug("Provisioning is disabled for pool {}, can't create {} machines", poolInfo.getName(), numberToClone);
			return;
		}

		// Compute name
		String machineNamePrefix = poolInfo.getVmNamePrefix();
		// A blank name prefix falls back to the pool name.
		if (machineNamePrefix.isBlank()) {
			machineNamePrefix = poolInfo.getName();
			log.debug("Machine naming pattern not found. Using pool name {} as naming pattern", poolInfo.getName());
		}

		String machinePathPrefix = poolInfo.getDirectory() + "/" + poolInfo.getName() + "/";

		// allocate
		MachineNameAllocator machineNameAllocator = new MachineNameAllocator(this, poolInfo);
		try {
			List<String> machineNames = machineNameAllocator.allocateMachineName(machineNamePrefix, machinePathPrefix,
					numberToClone);
			if (machineNames == null || (machineNames != null && machineNames.size() != numberToClone)) {
				log.error("Failed to allocate machine names for {} machines in pool {}", numberToClone,
						poolInfo.getName());
				return;
			}

			final int batchSize;
			int awsCreateBatchSize = getAwsCreateBatchSizeLimit();
			// A configured batch size of 0 or less falls back to 25.
			if (awsCreateBatchSize > 0) {
				batchSize = awsCreateBatchSize;
			} else {
				batchSize = AWS_CREATE_BATCH_SIZE_LIMIT;
			}

			// Create in batches
			for (int start = 0; start < numberToClone; start += batchSize) {
				int end = Math.min(start + batchSize, numberToClone);
				List<String> batchMachineNames = machineNames.subList(start, end);
				List<String> batchMachinePaths = batchMachineNames.stream().map(name -> machinePathPrefix + name)
						.toList();

				// The single-machine call is used only when the batch size itself is 1; a short
				// final batch still goes through createVms.
				if (batchSize == 1) {
					// singular
					String machineName = batchMachineNames.get(0);
					String machinePath = batchMachinePaths.get(0);
					log.debug("Pool {} is attempting to create Amazon workspace: {}", poolInfo.getName(),
							machinePath);
					PendingOperation.createVm(this, poolInfo, null, machineName, machinePath, null);
				} else {
					// batch
					log.debug("Pool {} is attempting to create Amazon workspaces in batch: {}",
							poolInfo.getName(), batchMachinePaths);
					PendingOperation.createVms(this, poolInfo, null, batchMachineNames, batchMachinePaths, null);
				}

				PendingOperation.throttle();

				// Checked after every batch, so an error state stops the remaining batches; the
				// log shows how many were skipped.
				if (poolInfo.isInError(poolErrorStates)) {
					log.warn("Pool is in error state. Limiting {} provisioning operations.",
							numberToClone - end);
					return;
				}
			}

		} catch (Exception e) {
			log.error("Failed to create {} machines in pool {}.", numberToClone, poolInfo.getName(), e);
		}

	}

	/**
	 * Marks deletion for any machines which are in assigned state but assigned user
	 * does not have entitlement for the pool.
	 * 
	 * @param poolInfo
	 */
	private void markUnentitledWorkspaceForDeletion(PoolInformation poolInfo) {
		// Only called in entitlement mode, before the delete-by-status loop.
		List<SecurityPrincipal> users = poolInfo.getEntitledUsers();
		int totalVMsCreated = poolInfo.getMachineCount();

		// Example: 8 machines and 8 entitled users are taken to mean no entitlement was removed,
		// so the scan is skipped.
		if (totalVMsCreated == users.size()) {
			// No users have been removed recently
			return;
		}

		log.debug("checking for Workspaces with removed entitlements pool({}), totalVMsCreated({}), entitledUsers({})",
				poolInfo.getItemDn(), totalVMsCreated, users.size());

		// Cached for performance reasons
		Set<String> userSids = users.stream().map(SecurityPrincipal::getObjectSid)
				.collect(Collectors.toSet());

		// A machine whose owner SID is not entitled, that is not in transition and not already
		// DELETING, is set to DELETING; a publish failure is logged and the scan goes on.
		for (VmInformation vmInfo : poolInfo.getVms()) {
			if (userSids.contains(vmInfo.getOwnerSid()) || vmInfo.isInTransition()
					|| vmInfo.getState() == VmState.DELETING) {
				// Skip
			} else {
				try {
					vmInfo.publishStateChange(VmState.DELETING);
					log.debug("user({}) entitlement removed. Workspace({}) marked for deletion", vmInfo.getOwnerSid(),
							vmInfo.getNormalizedItemDn());
				} catch (Exception ex) {
					log.error("Failed to publish DELETING state. VmName:{}. Error:{}", vmInfo.getName(), ex.getMessage());
				}
			}
		}

	}

	/**
	 * Processes scheduled deletions, then deletes machines by status and by count,
	 * as long as the delete limit allows it.
	 */
	private void determineDeletingChanges(PoolInformation poolInfo, PoolStats stats) {
		// With a delete limit set, this returns when no delete capacity is left; the count itself
		// is not passed on.
		int numToDelete = vmDeleteLimit - pendingOperationSet.outstandingDeletes(null);

		if (vmDeleteLimit > 0 && numToDelete <= 0) {
			return;
		}

		// Acquire a snapshot of Vms for this pool
		poolInfo.lockForRead();
		// The sorted set fixes the order in which the steps below pick machines, and both delete
		// steps remove entries from it.
		Set<VmInformation> vms = sortBySchedulingPriority(poolInfo.getVms());
		poolInfo.releaseReadLock();

		// Promote VMs with a scheduled image push to DELETING
		processScheduledDeletions(poolInfo, vms, stats);

		deleteMachinesByStatus(poolInfo, vms);

		deleteMachinesByCount(poolInfo, stats, vms);
	}

	/**
	 * Promotes VMs with a scheduled push image operation to DELETING, honoring the
	 * session policy and the pool's headroom.
	 */
	private void processScheduledDeletions(PoolInformation poolInfo, Set<VmInformation> vms, PoolStats stats) {

		// A suspended machine still waiting on a scheduled image push freezes all online
		// promotions in this pass.
		boolean hasPendingSuspendedVms = false;
		for (VmInformation vm : vms) {
			if (vm.localSviOperationStatus() == SviOperationStatus.scheduled && vm.isSuspended()) {
				try {
					if (vm.getSviPendingOperation() == SVIConstants.SviOperation.pushImage) {
						hasPendingSuspendedVms = true;
						break;
					}
				} catch (Exception e) {
					log.trace("processScheduledDeletions: Failed to read pending operation for VM {}.",
							vm.getName(), e);
				}
			}
		}

		// Online machines are promoted only while spares stay above the headroom.
		int availableSpares = stats.getAvailableCount();
		int requiredHeadroom = poolInfo.getVmHeadroomCount();
		int onlineSparesPromotedThisTick = 0;

		log.trace("processScheduledDeletions: pool={}, hasPendingSuspended={}, availableSpares={}, requiredHeadroom={}",
				poolInfo.getName(), hasPendingSuspendedVms, availableSpares, requiredHeadroom);

		Iterator<VmInformation> pos = vms.iterator();
		while (pos.hasNext()) {
			VmInformation theVm = pos.next();

			// Only scheduled operations are considered; promoted machines move to progressing and
			// are skipped later.
			if (theVm.localSviOperationStatus() != SviOperationStatus.scheduled) {
				continue;
			}

			SviOperation pendingOp;
			SviOperationPolicy policy;

			// A machine whose operation or policy cannot be read is skipped for this pass.
			try {
				pendingOp = theVm.getSviPendingOperation();
				policy = theVm.getSviPendingOperationPolicy();
			} catch (Exception e) {
				log.trace("processScheduledDeletions: Failed to read SVI pending operation/policy for VM {} in pool {}.",
						theVm.getName(), poolInfo.getName(), e);
				continue;
			}
			if (pendingOp != SviOperation.pushImage) {
				continue;
			}

			boolean hasActiveSession = !theVm.isEmptyOrNoSessions();
			boolean isSuspended = theVm.isSuspended();

			// Online machines leave service for new connections as soon as a push is scheduled,
			// even when promotion must wait.
			if (!isSuspended && !theVm.isDisabledForMaintenance()) {
				log.trace("processScheduledDeletions: Disabling VM {} for maintenance to prevent new connections.",
						theVm.getName());
				theVm.changeMachineStatusForMaintenance(true);
			}

			// Policy Handling
			if (hasActiveSession) {
				// With an active session, next-logoff waits; any other policy promotes at once
				// without using the spare budget.
				if (policy == SviOperationPolicy.nextLogoff) {
					continue; // Wait for logoff. Do not consume available bench capacity.
				}

				// IMMEDIATE policy matches: falls through
				log.trace("processScheduledDeletions: VM {} has active session but policy is IMMEDIATE. Promoting to DELETING.",
						theVm.getName());
			} else {
				// Bench capacity consumption check if VM is capable of servicing users
				boolean canServiceUsers = !isSuspended && !hasActiveSession;
				if (canServiceUsers) {
					if (hasPendingSuspendedVms) {
						// Freeze online promotions while suspended VMs are still pending
						continue;
					}

					// Example: 7 available spares and headroom 5 promote two online machines (7 >
					// 5, 6 > 5), then 5 > 5 fails and the rest wait.
					int projectedSpares = availableSpares - onlineSparesPromotedThisTick;
					if (projectedSpares > requiredHeadroom) {
						onlineSparesPromotedThisTick++; // Consume the bench capacity
					} else {
						continue; // Honor headroom limit
					}
				}
			}

			// Promote to active deletion lifecycle
			log.trace("processScheduledDeletions: Promoting VM {} to DELETING (isSuspended={}, hasActiveSession={}, policy={}).",
					theVm.getName(), isSuspended, hasActiveSession, policy);
			try {
				// Marked progressing before the state change, so a later pass skips this machine
				// at the scheduled-status check.
				theVm.setSviOperationStatus(SviOperationStatus.progressing);
				theVm.publishStateChange(VmInformation.VmState.DELETING);
			} catch (Exception e) {
				log.error("processScheduledDeletions: Failed to promote VM {} in pool {} to DELETING state.",
						theVm.getName(), poolInfo.getName(), e);
			}
		}
	}

	/**
	 * Marks machine for deletion which are at a state that manual deletion is
	 * required or marked for delete.
	 * 
	 * @param poolInfo Pool associated with machines
	 */
	private int deleteMachinesByStatus(PoolInformation poolInfo, Set<VmInformation> vms) {
		int machinesDeleted = 0;
		// A delete limit of 0 or less means no cap, using Integer.MAX_VALUE as the count.
		int numToDelete = vmDeleteLimit > 0 ? vmDeleteLimit - pendingOperationSet.outstandingDeletes(poolInfo)
				: Integer.MAX_VALUE;
		if (numToDelete <= 0) {
			return 0;
		}

		if (provisionByUserEntitlement) {
			markUnentitledWorkspaceForDeletion(poolInfo);
		}

		// Execution mechanism for Deleting-state VMs
		Iterator<VmInformation> pos = vms.iterator();
		while (numToDelete > 0 && pos.hasNext()) {
			VmInformation theVm = pos.next();

			log.trace("deleteMachinesByStatus for pool {}. VM={}, IPHost={}, inTransition={}, isBusy={}.",
					poolInfo.getNormalizedItemDn(), theVm.getVmPath(), theVm.getFormattedIpHostNumber(),
					theVm.isInTransition(), theVm.isBusy());

			boolean isDeleting = theVm.getState() == VmInformation.VmState.DELETING;

			// A DELETING machine is deleted even while in transition; any other machine is deleted
			// only when the pool is marked for delete and the machine is not in transition.
			if ((theVm.isInTransition() && !isDeleting) || (!isDeleting && !poolInfo.getMarkedForDelete())) {
				continue;
			}

			log.debug(
					"deleteMachinesByStatus is attempting deletion of {} machine in pool {}. Machine was marked for deletion.",
					theVm.getVmPath(), poolInfo.getNormalizedItemDn());

			// Removing the machine from the shared set keeps deleteMachinesByCount from selecting
			// it again in this pass.
			PendingOperation.DeleteVm(this, poolInfo, theVm, false, null);

			pos.remove();
			numToDelete--;
			machinesDeleted++;
			PendingOperation.throttle();
		}

		if (machinesDeleted > 0) {
			log.debug("deleteMachinesByStatus scheduled {} machines for deletion.", machinesDeleted);
		}

		return machinesDeleted;
	}

	// Deletes unassigned, idle machines while the pool exceeds its maximum size
	private int deleteMachinesByCount(PoolInformation poolInfo, PoolStats stats, Set<VmInformation> vms) {
		int machinesDeleted = 0;
		// Max-size deletes are skipped because entitlement mode does not provision by pool size.
		if (provisionByUserEntitlement) {
			// if provisionByEntitlement is enabled, we do not need to check for max pool
			// size for provisioning.
			return 0;
		}

		int numToDelete = computeMachinesToDeleteByMaxPoolSize(poolInfo, stats);
		if (numToDelete <= 0) {
			return 0;
		}

		Iterator<VmInformation> pos = vms.iterator();
		while (pos.hasNext() && numToDelete > 0) {
			VmInformation theVm = pos.next();

			// Only unassigned, ready, idle machines not in transition are deleted by count.
			if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition() && !theVm.isBusy()) {
				log.debug(
						"deleteMachinesByCount is attempting deletion of machine {} in pool {}. Machine was unassigned and not busy.",
						theVm.getVmPath(), poolInfo.getNormalizedItemDn());

				PendingOperation.DeleteVm(this, poolInfo, theVm, false, null);
				// Removed from the set as each deletion is submitted, matching
				// deleteMachinesByStatus.
				pos.remove();
				numToDelete--;
				machinesDeleted++;
				PendingOperation.throttle();
			}
		}
		log.debug("deleteMachinesByCount scheduled {} machines for deletion. Pending deletes {}", 
			machinesDeleted, numToDelete);
		
		return machinesDeleted;

	}

	/**
	 * Called on every pass of determineActions before the power step.
	 */
	private void initiatePushIfNeeded(PoolInformation poolInfo) {
		NgvcOperation operation = poolInfo.getNgvcOperation();
		Date currentTime = new Date();

		if (operation == null || operation.getOperationType() == null) {
			log.debug("Operation type is null. Skipping.");
			return;
		}
		
		// Only the two scheduled push types act; any other type leaves the switch without doing
		// anything.
		switch (operation.getOperationType()) {
		case RecurringSchedulePushImage:
		case SchedulePushImage:
			// Check when the push should happen
			Date scheduledTime = operation.getOperationSchedule();
			// A missing schedule or a time not after now starts the push at once; a future time is
			// checked again on a later pass.
			if (scheduledTime == null || !scheduledTime.after(currentTime)) {
				// In the past or immediate
				log.debug("Pushing image for pool {}", poolInfo.getName());
				AwsPushImagePO.startPushImage(this, poolInfo, false);
			} else {
				log.debug("Image push in the future. Skipping.");
			}
			break;				
		}
	}
	
	@Override
	protected PoolInformation getDirtyPool() throws InterruptedException {
		PoolInformation pi;
		// Callers block here until a pool has been dirty for the propagation Nagle time or the
		// driver is cancelled.
		synchronized (dirtyPools) {
			while (dirtyPools.isEmpty() && !isCancelled()) {
				log.debug("inside dirty pool wait");
				dirtyPools.wait();	
			}
			// The head is reread after each timed wait, since notifications can wake the thread
			// early or the list can change meanwhile.
			while (!isCancelled()) {
				VirtualCenterDriver.Timed<PoolInformation> tpi = dirtyPools.get(0);
				long waitTime = tpi.getWaitTime(PropagateNagleTime);
				if (waitTime > 0)
					dirtyPools.wait(waitTime);
				else {
					pi = tpi.getItem();
					dirtyPools.remove(0);
					// The membership set mirrors the list; a missing entry is only logged and the
					// pool is still returned.
					if (!dirtyPoolsMembers.remove(pi))
						log.warn("Dirty pool members set did not contain the pool we just removed: {}",
								pi.getNormalizedItemDn());
					return pi;
				} 

			} // End of while loop
		} // End of dirtyPools Synchronized setup

		// Reached only on cancellation, so the caller can tell a stop apart from a returned pool.
		throw new InterruptedException("AWDriver cancelled");
	}

	/**
	 * A null pool yields 0.
	 */
	protected int outstandingOperations(PoolInformation poolInfo, Set<String> opTypes) {
		if (poolInfo == null) {
			return 0;
		}

		int outstandingOps = 0;
		// Counts required operations of the given types that belong to this pool, matched by
		// normalized DN ignoring case, or that have no pool at all.
		for (PendingOperation pendingOperation : requiredOperations) {
			if ((pendingOperation.poolInfo == null
					|| pendingOperation.poolInfo.getNormalizedItemDn().equalsIgnoreCase(poolInfo.getNormalizedItemDn()))
					&& opTypes.contains(pendingOperation.operationType)) {
				outstandingOps++;
			}
		}
		return outstandingOps;
	}

	@Override
	public boolean hasCapacity(String operationType) {
		// Example: with a power limit of 50, capacity exists at 49 outstanding power ops but not
		// at 50; a limit of 0 or less always has capacity.
		if (PendingOperationSet.isPowerOperation(operationType)) {
			return vmPowerLimit <= 0 || pendingOperationSet.outstandingPowerOps(null) < vmPowerLimit;
		}
		if (PendingOperationSet.isProvisionOperation(operationType)) {
			return vmProvisionLimit <= 0 || pendingOperationSet.outstandingProvisionOps(null) < vmProvisionLimit;
		}

		// Operation types that are neither power nor provision are never limited here.
		return true;
	}

	private void startResubmitThread() {
		// Started once from run, after the first re-propagation.
		requiredOpsResubmissionThread = new Thread("AwdRequiredOps-" + getGUID()) {
			@Override
			public void run() {
				runResubmitLoop();
			}
		};
		requiredOpsResubmissionThread.start();
	}

	/**
	 * Loads the global name/value pair configuration from LDAP.
	 */
	@Override
	protected synchronized void updateGlobalSettings(boolean allowRetries) {
		DesktopTracker dt = DesktopTracker.getInstance();
		// Invoked from Start with retries before any thread runs; null attributes leave the
		// settings unchanged.
		Attributes attrs = dt.fetchConfigFromLDAP(allowRetries);

		try {
			if (attrs != null)
				Util.processNameValuePairsAttr(attrs, dn, "pae-NameValuePair", false);
		} catch (Exception e) {
			// Processing errors are logged at debug level only and the method returns normally.
			log.debug("Failed to process config: {}", e.getMessage(), e);
		}
	}

	private void readLdapParametersAndEntries() {
		DirContext context = null;

		try {
			context = getLdapContext();
			// Reads the driver's own entry by DN relative to the LDAP base.
			String awdRdn = Util.dnToRdn(dn, ldap.getBaseDN());
			Attributes awdEntry = context.getAttributes(awdRdn);
			awdDisplayName = Util.processStringAttr(awdEntry, dn, "pae-DisplayName", true);
			awdRegion = Util.processStringAttr(awdEntry, dn, "pae-Region", true);

			String providerId = Util.processStringAttr(awdEntry, dn, "pae-ProviderId", true);
			// A missing credential attribute keeps the previously decrypted value.
			if (providerId != null) {
				this.accessKeyId = DestroyableString.fromCipherString(providerId, true);
			}

			String providerKey = Util.processStringAttr(awdEntry, dn, "pae-ProviderKey", true);
			if (providerKey != null) {
				this.secretAccessKey = DestroyableString.fromCipherString(providerKey, true);
			}

			// Each limit falls back to its current value when the new one is invalid and to its
			// default when the attribute is absent.
			vmProvisionLimit = readLdapConcurrencyLimit(awdEntry, "pae-VCCreateRampFactor", vmProvisionLimit, 0,
					AWD_MAX_CONCURRENCY_LIMIT, AWD_DEFAULT_PROVISIONING_LIMIT);
			vmDeleteLimit = readLdapConcurrencyLimit(awdEntry, "pae-VCDeleteDampFactor", vmDeleteLimit, 0,
					AWD_MAX_CONCURRENCY_LIMIT, AWD_DEFAULT_DELETE_LIMIT);

		} catch (NameNotFoundException e) {
			log.debug("AWD entry is no longer in LDAP. DN={}", dn, e);
			// AWD entry deleted
			cancelled = true;
		} catch (NamingException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		} finally {
			// The context is closed on every path, including the error paths.
			Util.closeContext(context, false);
		}
	}

	public int readLdapConcurrencyLimit(Attributes awdEntry, String attr, int currentVal, int minVal, int maxVal,
			int defaultVal) {
		// The attribute is read as optional.
		String newTempLimitStr = Util.processStringAttr(awdEntry, this.dn, attr, false);
		// An absent attribute resets to the default and logs only when that changes the value.
		if (newTempLimitStr == null) {
			if (currentVal != defaultVal) {
				this.ldapReadConcurrencyLimitError = false;
				log.info("{} for provider {} is now {}.", attr, getName(), defaultVal);
			}
			return defaultVal;
		}

		int newTempLimit;
		try {
			// Example: " 40 " trims and parses to 40; "abc" fails and keeps the current value.
			newTempLimit = Integer.parseInt(newTempLimitStr.trim());
		} catch (Exception e) {
			// Logged once until a valid value clears the flag.
			if (!this.ldapReadConcurrencyLimitError) {
				this.ldapReadConcurrencyLimitError = true; // suppress further logging until config is fixed
				log.error("{} value {} for provider {} is invalid. Error: {}. Retaining current/default value {}",
						attr, newTempLimitStr, getName(), e.getMessage(), currentVal);
			}
			return currentVal; // leave the limit as-is
		}

		if (newTempLimit == currentVal) {
			return currentVal; // Value has not changed. No reason to log.
		}

		// Example: with range [0, 1024], 2000 is rejected and the current limit kept; 0 is
		// accepted and disables the limit.
		if (newTempLimit >= minVal && newTempLimit <= maxVal) {
			this.ldapReadConcurrencyLimitError = false;
			log.info("{} for provider {} is now {}", attr, getName(), newTempLimit);
			return newTempLimit;
		}

		// Above unchanged/valid cases failed. Not in a valid range
		if (!this.ldapReadConcurrencyLimitError) {
			this.ldapReadConcurrencyLimitError = true; // suppress further logging until config is fixed
			log.error("{} value {} for provider {} is invalid."
					+ " Valid range is [{}-{}]. Retaining current/default value {}.",
					attr, newTempLimitStr, getName(), minVal, maxVal, currentVal);
		}
		return currentVal; // leave the limit as-is
	}

	public void deleteAwsDriverIfNotExistsInLDAP(String cn) {
		String shortDn;
		DirContext context = null;
		try {
			context = getLdapContext();
			try {
				// Looks up the entry by cn under a fixed properties path rather than the driver's
				// full DN.
				shortDn = "cn=" + cn + ",ou=CapacityServer,ou=properties";
				context.getAttributes(shortDn);
				log.debug("Amazon Workspace driver {} still exists, will not stop Federated Manager Task.", dn);
			} catch (NamingException e) {
				log.debug("Failed to find CN={} in LDAP.", cn);
				FederatedManagerTask.FederatedManagerTaskFactory.stopManagerTask(this);
			}

		} catch (Exception e) {
			// Errors outside the lookup, such as getting the context, are logged and the task is
			// left running.
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		} finally {
			Util.closeContext(context, false);
		}

	}

	@Override
	public String getRegion() {
		// Null until pae-Region is read from LDAP.
		return awdRegion;
	}

	@Override
	public DestroyableString getProviderId() {
		// Returns the latest decrypted value, or null before any read.
		return accessKeyId;
	}

	@Override
	public DestroyableString getProviderKey() {
		return secretAccessKey;
	}

	/**
	 * Send restart command for a machine
	 * 
	 * @param theVm WSCore virtual machine info
	 * @throws ADAMConnectionFailedException
	 * @throws ADAMServerException
	 */
	@Override
	protected boolean restart(VmInformation theVm, boolean required)
			throws ADAMConnectionFailedException, ADAMServerException {
		// True means the operation was submitted, not that the machine restarted.
		if (theVm == null) {
			log.error("Restart failed : Unable to find WSC instance info");
			return false;
		}

		// Suspended machines are not restarted and the call returns false.
		if (theVm.isVmSuspended()) {
			log.debug("No need to restart WSCore instance {} since it'suspended. No op.", theVm.getMoid());
			return false;
		}

		if (!LockForWrite()) {
			log.error("Restart failed : Unable to acquire lock");
			return false;
		}

		try {
			// The caller's required flag and the provider tag are passed through.
			PendingOperation.AwsWorkspacePowerOp(this, theVm, "RestartAWS", required,
					VM_CONTROL_PROVIDER);
			return true;
		} finally {
			ReleaseWriteLock();
		}
	}

	/**
	 * Send suspend command for a machine
	 * 
	 * @param theVm
	 * @return
	 * @throws ADAMServerException
	 * @throws ADAMConnectionFailedException
	 */
	public boolean suspend(VmInformation theVm, boolean required)
			throws ADAMConnectionFailedException, ADAMServerException {
		// Submits StopAWS tagged with the provider; true means submitted, not completed.
		if (theVm == null) {
			log.error("Suspend failed : Unable to find WSCore instance info");
			return false;
		}

		// An already suspended machine is not stopped again and the call returns false.
		if (theVm.isVmSuspended()) {
			log.debug("No need to suspend WSCore instance {} since it is already suspended. No op.", theVm.getMoid());
			return false;
		}

		if (!LockForWrite()) {
			log.error("Suspend failed : Unable to acquire lock");
			return false;
		}
		try {
			PendingOperation.AwsWorkspacePowerOp(this, theVm, "StopAWS", required,
					VM_CONTROL_PROVIDER);
			return true;
		} finally {
			ReleaseWriteLock();
		}

	}

	/**
	 * Send start command for a machine
	 * 
	 * @param theVm WSCore virtual machine info
	 * @throws ADAMConnectionFailedException
	 * @throws ADAMServerException
	 */
	protected boolean startAction(VmInformation theVm, boolean required)
			throws ADAMConnectionFailedException, ADAMServerException {
		// Unlike suspend and restart, there is no power-state check, so StartAWS is submitted for
		// any machine passed in.
		if (theVm == null) {
			log.error("Start failed : Unable to find WSCore instance info");
			return false;
		}

		if (!LockForWrite()) {
			log.error("Start failed : Unable to acquire lock");
			return false;
		}

		try {
			PendingOperation.AwsWorkspacePowerOp(this, theVm, "StartAWS", required,
					VM_CONTROL_PROVIDER);
			return true;
		} finally {
			ReleaseWriteLock();
		}
	}

	/**
	 * Only delete operations are checked against a limit here, using driver-wide outstanding
	 * deletes.
	 */
	@Override
	protected boolean checkPOLimits(HAResourceResponse haResource, AtomicBoolean checkedOperation) {
		return checkLimit(haResource, PendingOperationSet.DELETE_OPERATIONS, vmDeleteLimit,
				pendingOperationSet.outstandingDeletes(null), "Delete limit exceeded", checkedOperation);
	}

	/**
	 * Read from the shared config cache, so changes apply to the next create call; values of 0 or
	 * less are replaced by the caller.
	 */
	protected static int getAwsCreateBatchSizeLimit() {
		return CommonConfigCache.getInstance().getIntNVP("cs-AwsCreateBatchSizeLimit", AWS_CREATE_BATCH_SIZE_LIMIT);
	}

	/**
	 * Falls back to 1800 seconds when the name/value pair is not set.
	 */
	public static int getAwsCreateTimeoutSecs() {
		return CommonConfigCache.getInstance().getIntNVP("cs-AwsCreateTimeoutSecs", AWS_CREATE_TIMEOUT_SEC);
	}

}
