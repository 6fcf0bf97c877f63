/*
 * Provisions one AWS WorkSpace for a desktop pool and records it through the inherited vmInfo and
 * poolInfo. runTheOp runs three steps in order. preCreateActions marks the machine CLONING and
 * writes its LDAP attributes; createAwsWorkspace submits the create request and waits first for a
 * hostname, then for the available state; postCreateActions publishes CUSTOMIZING. Any exception
 * goes to handleCreateFailure. The nested callback runs after the operation and stops the new
 * workspace when the pool's manual running mode and power schedule call for suspend.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.handler.AwsSdkHandler;
import com.solbevo.vdi.aws.sdk.handler.AwsSdkHelper;
import com.solbevo.vdi.aws.sdk.handler.WorkspacesClientSettings;
import com.solbevo.vdi.aws.sdk.model.AwsBundle;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspaceCreateSpec;
import com.solbevo.vdi.aws.workspace.schedulers.AwsWorkspaceFederatedTask;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.AmazonWorkspaceDriver;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PendingOpCallback;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pending operation for creating AWS Workspace.
 */
public class AwsCreateWorkspacePO extends PendingOperation {

	private static final Logger log = Logger.getLogger(AwsCreateWorkspacePO.class);
	private static final Logger profilingLog = ProfilingLog.getLogger(AwsCreateWorkspacePO.class);
	/**
	 * Built once in the constructor from the driver's region and provider credentials, and used by
	 * every AWS call in the operation; the callback builds its own from the pool's driver.
	 */
	private final AwsSdkHandler awsSdkHandler;

	private static final EventLogger events = new EventLogger();

	/**
	 * Timeout in seconds that the callback passes to waitForStoppedState.
	 */
	private static int AWS_QUERY_TIMEOUT_IN_SEC = 600;

	/**
	 * Random UUID assigned in preCreateActions and stored as the clone id; it stays null if the
	 * operation fails before that point, so failure logs may show null.
	 */
	private String vmId;
	/**
	 * The only name placed in the create spec, so exactly one workspace is requested.
	 */
	private String workspaceName;
	/**
	 * When non-null, preCreateActions assigns the new machine to this user in LDAP.
	 */
	private String userSid;

	/**
	 * Constructor.
	 *
	 * @param driver Amazon Workspace driver
	 */
	public AwsCreateWorkspacePO(Driver driver, String workspaceName, String userSid) {
		super(driver);
		this.operationType = "CreateAWS";
		this.workspaceName = workspaceName;
		this.userSid = userSid;
		awsSdkHandler = AwsSdkHandler
				.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));
	}

	@Override
	protected void runTheOp() {
		long taskStarted = TimeUtil.getElapsedTimeMillis();
		try {

			// Pushed before any step and popped in the finally block, so every log line of the
			// operation carries this context, including those from failures.
			NDC.push("AWSCore");
			// Pre-Create completion actions - VmInfo, GUIDs etc.
			preCreateActions();

			log.debug("Creating new Amazon Workspace for pool {}. VmId:{}", poolInfo.getName(), vmId);
			// Create new Amazon Workspace.
			createAwsWorkspace();
			// Post-Create completion actions - VmInfo etc.
			postCreateActions();

		} catch (Exception e) {
			// Every exception from the three steps, including LDAP errors and wait timeouts, ends
			// here and is not rethrown.
			handleCreateFailure(e);
		} finally {
			// Runs on both success and failure, before the profiling entry is written.
			finishOperation();
			if (profilingLog.isDebugEnabled()) {
				profilingLog.debug(ProfilingLog.message("CreateAwsWorkspace", "VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - taskStarted));
			}
			NDC.pop();
		}
	}

	/**
	 * Callback for handling actions to do after the Create operation.
	 *
	 */
	public static final class AwsCreateWorkspaceCallback extends PendingOpCallback {

		/**
		 * Read again each time the callback runs, so a deletion or cloning error that starts
		 * during creation is seen before the workspace is stopped.
		 */
		private final VmInformation vmInfo;

		public AwsCreateWorkspaceCallback(VmInformation vmInfo) {
			this.vmInfo = vmInfo;
		}

		/**
		 * Does nothing unless creation succeeded and the machine is neither in cloning error nor
		 * being deleted.
		 */
		@Override
		public void onFinished(PendingOperation op, boolean success) {

			// Skip if creation failed or the machine is being deleted meanwhile.
			if (!success || vmInfo.isCloningError() || vmInfo.isDeleting()) {
				log.debug("Skip callback on completing create Amazon Workspace {}. VmState: {}, Success: {}", vmInfo.getName(),
						vmInfo.getState().toString(), success);
				return;
			}
			log.debug("Processing callback after creating Amazon Workspace {}", vmInfo.getName());
			applyPowerSchedule();
		}

		/**
		 * The suspend schedule is checked twice, before and after waiting for READY, because the
		 * wait can last up to the create timeout and the schedule may change in between. Pools not
		 * in manual running mode are left untouched.
		 */
		private void applyPowerSchedule() {
			PoolInformation poolInfo = vmInfo.getPoolInformation();
			if (!poolInfo.isAwsManualRunningMode()) {
				return;
			}

			if (!AwsWorkspaceFederatedTask.isPoolScheduledForSuspend(poolInfo)) {
				/*
				 * Do not suspend if pool is not enabled in resume schedule. Let it be in
				 * running state.
				 */
				log.debug("Machine {} is created during resume schedule.", vmInfo.getName());
				return;
			}

			/*
			 * Wait for ready state to suspend. And then check again if schedule still
			 * allows it.
			 */
			long waitedMs = 0L;
			// Polls every 10 s and counts only the sleeps, not the time spent in checks. For
			// example, a create timeout of 3600 s allows at most 360 sleeps before giving up.
			while (!vmInfo.isReady()) {
				if (vmInfo.isCloningError() || vmInfo.isDeleting()
						|| waitedMs >= AmazonWorkspaceDriver.getAwsCreateTimeoutSecs() * 1000L) {
					log.warn("Machine {} did not reach READY state. Skip applying power schedule.", vmInfo.getName());
					return;
				}
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the caller can still see the interruption
					// after this method returns.
					Thread.currentThread().interrupt();
					log.error("Thread interrupted while waiting for READY state. Skip applying power schedule to machine:{}",
							vmInfo.getName(), e);
					return;
				}
				waitedMs += 10000L;
				log.debug("Waiting for machine {} to be ready for use.", vmInfo.getName());
			}

			if (!AwsWorkspaceFederatedTask.isPoolScheduledForSuspend(poolInfo)) {
				/*
				 * Do not suspend if pool is not enabled in resume schedule. Let it be in
				 * running state.
				 */
				return;
			}

			log.debug("Machine {} is ready. Attempting to suspend as per power schedule.", vmInfo.getName());
			Driver driver = poolInfo.getDriver();
			if (driver == null) {
				return;
			}
			AwsSdkHandler awsSdkHandler = AwsSdkHandler
					.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));

			try {
				// A false result or an SDK exception leaves the machine flags unchanged.
				if (!awsSdkHandler.stopWorkspacesRetryable(Arrays.asList(vmInfo.getMoid()))) {
					log.error("Failed to stop workspace {}.", vmInfo.getName());
					return;
				}
			} catch (AwsSdkException e) {
				log.error("Failed to stop workspace {}. Error: {}", vmInfo.getName(), e.getMessage());
				return;
			}

			List<String> failedIds = awsSdkHandler.getAwsSdkHelper().waitForStoppedState(Arrays.asList(vmInfo.getMoid()),
					AWS_QUERY_TIMEOUT_IN_SEC);
			// A null result is treated the same as an empty list, meaning the workspace stopped.
			if (failedIds != null && !failedIds.isEmpty()) {
				log.error("Workspace {} did not reach stopped state.", vmInfo.getName());
				return;
			}
			// The flags are changed only after the stopped state is confirmed.
			vmInfo.setVmSuspended(true);
			vmInfo.setPoweredOn(false);
			log.info("Machine {} has been suspended.", vmInfo.getName());
		}
	}

	/**
	 * The machine is inserted into LDAP in CLONING state before the clone id, attribute and user
	 * assignment updates that follow. Any failure is logged and rethrown, so runTheOp goes
	 * straight to handleCreateFailure.
	 */
	private void preCreateActions() throws Exception {
		try {
			// Set VM in transition until the clone is completed.
			vmInfo.setInTransition(true);
			vmInfo.setState(VmInformation.VmState.CLONING);

			// Insert vmInfo into LDAP with state attribute VM.CLONING
			vmInfo.insertVmIntoLdap();

			// Assign a new clone id for the workspace.
			vmId = UUID.randomUUID().toString();
			// The clone id is the new vmId, and the bundle id is recorded as the snapshot.
			vmInfo.setSviCloneId(vmId);
			vmInfo.setSviVmSnapshot(poolInfo.getBundle());
			log.info("VmId {} assigned for new AWS Workspace. VmName:{}", vmId, vmInfo.getName());

			Map<String, String> attrs = new HashMap<>();
			attrs.put("pae-SVIVmParentVM", poolInfo.getSviVmParentVM());

			// Automated farms also persist the maximum sessions.
			if (poolInfo.isAutomatedFarm()) {
				// Only automated farms record the maximum sessions, both in LDAP as a string and
				// on vmInfo.
				attrs.put("pae-OptMaximumSessions", String.valueOf(poolInfo.getRdsMaxSessions()));
				vmInfo.setMaximumSessions(poolInfo.getRdsMaxSessions());
			}
			vmInfo.updateMachineAttrInLdap(attrs);

			// A failure to resolve the image id does not fail the creation; it only skips setting
			// the image name.
			String imageId = resolveImageIdFromBundle(poolInfo.getBundle());
			log.info("preCreateActions: poolBundle={}, resolvedImageId={}, vmName={}", poolInfo.getBundle(), imageId, vmInfo.getName());
			if (imageId != null) {
				vmInfo.setImageName(imageId);
			} else {
				log.warn("preCreateActions: imageId is null, pae-Name will not be set for {}", vmInfo.getName());
			}
			if (userSid != null) {
				vmInfo.assignVmInLdap(userSid);
			}

		} catch (Exception e) {
			log.error("Error adding new Amazon Workspace attributes to LDAP. VmName:{}. Error:{}", vmInfo.getName(), e.getMessage());
			throw e;
		}
	}

	/**
	 * The spec comes from pool settings plus the single workspace name; the assertion is checked
	 * only when assertions are enabled.
	 */
	private AwsWorkspaceCreateSpec buildAwsWorkspaceCreateSpec() {

		AwsWorkspaceCreateSpec createWsSpec = new AwsWorkspaceCreateSpec();
		createWsSpec.directoryId = poolInfo.getDirectory();
		createWsSpec.bundleId = poolInfo.getBundle();
		createWsSpec.poolName = poolInfo.getName();
		createWsSpec.workspaceNames = Arrays.asList(workspaceName);
		createWsSpec.runningMode = poolInfo.getAwsWorkspaceRunningMode();
		createWsSpec.awsEncryptedWorkspaceKey = poolInfo.getAwsEncryptedWorkspaceKey();

		log.debug("Creating Amazon workspace with workspaceName {} VmName:{}", workspaceName, vmInfo.getName());
		assert (createWsSpec.workspaceNames.size() == 1);
		return createWsSpec;
	}

	private void createAwsWorkspace() throws Exception {
		// Create new AWS WorkSpace
		AwsWorkspaceCreateSpec createAwsSpec = buildAwsWorkspaceCreateSpec();
		AwsWorkspace workspace;
		try {
			List<AwsWorkspace> wsList = awsSdkHandler.createWorkspaces(createAwsSpec);
			assert (wsList.size() == 1);
			// Only the first returned workspace is used, which matches the single name in the
			// spec.
			workspace = wsList.get(0);
		} catch (Exception e) {
			log.debug("Failed to initiate workspace creation {}.", vmInfo.getName(), e);
			throw e;
		}
		log.debug("Successfully initiated workspace creation. Waiting for workspace to be available. " + "workspaceId:{}, VmId:{}",
				workspace.workspaceId, vmId);

		try {
			// The workspace id is stored as the moid before any waiting, so later failures include
			// it in the getError message.
			vmInfo.setMoid(workspace.workspaceId);
			vmInfo.updateVmMoidInLdap(workspace.workspaceId);

			// Wait for 5 mins before checking whether workspace state is available.
			Thread.sleep(300000L);
			// The same timeout is applied separately to the hostname wait and to the
			// available-state wait, after a fixed 300 s sleep. The worst case is therefore about
			// 300 s plus twice the timeout.
			int hostNameTimeoutSec = AmazonWorkspaceDriver.getAwsCreateTimeoutSecs();
			String hostname = waitForHostname(workspace.workspaceId, hostNameTimeoutSec);
			// A null hostname, whether from a timeout, an interruption or a workspace that was not
			// found, fails the operation.
			if (hostname == null) {
				String errorMsg = String.format("Failed waiting for workspace %s to update hostname.", vmInfo.getName());
				throw new PendingOperationException(errorMsg);
			}
			Map<String, String> attrs = new HashMap<>();
			// The workspace's computer name is stored as the machine's ipHostNumber.
			attrs.put("ipHostNumber", hostname);
			vmInfo.updateMachineAttrInLdap(attrs);

			List<String> failedIds = awsSdkHandler.getAwsSdkHelper().waitForAvailableState(Arrays.asList(workspace.workspaceId),
					hostNameTimeoutSec);
			if (!failedIds.isEmpty()) {
				String errorMsg = String.format("Failed waiting for workspace %s to reach available state.", vmInfo.getName());
				throw new PendingOperationException(errorMsg);
			}
		} catch (Exception e) {
			log.debug("Failed to update workspace {} attributes in LDAP.", vmInfo.getName(), e);
			throw e;
		}
	}

	/**
	 * Polls getWorkspaces until the workspace reports a computername and returns it, or returns
	 * null. It stops early when the workspace is not found or the thread is interrupted, and keeps
	 * polling after SDK errors. The wait counts the actual randomized delays. For example, with a
	 * 60 s timeout and delays of 28 s and 33 s, it makes two queries and stops at 61 s.
	 */
	public String waitForHostname(String wsId, long timeoutSec) {
		String hostname = null;
		final long AWS_QUERY_DELAY_SEC = 30;
		long curWaitTimeSec = 0;

		do {
			try {
				List<AwsWorkspace> wsList = awsSdkHandler.getWorkspaces(Arrays.asList(wsId));
				if (wsList.isEmpty()) {
					log.debug("Workspace not found. workspaceId: {}", wsId);
					break;
				}

				hostname = wsList.get(0).computername;
				if (hostname != null) {
					log.debug("Workspace hostname found: {}. workspaceId: {} state: {}", hostname, wsId, wsList.get(0).state);
					break;
				}
				log.debug("Workspace {} hostname not set. Waiting {}/{} seconds in {} state", wsId, curWaitTimeSec, timeoutSec,
						wsList.get(0).state);
			} catch (AwsSdkException e) {
				log.debug("getWorkspaces failed for workspaceId:{} with error:{}. Waiting {}/{} seconds.", wsId, e.getMessage(), curWaitTimeSec,
						timeoutSec);
			}

			long delaySec = AwsSdkHelper.getRandomizedDelay(AWS_QUERY_DELAY_SEC);
			try {
				// Wait for machine state to be updated.
				Thread.sleep(delaySec * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.error("Thread interrupted. workspaceId:{}", wsId, e);
				break;
			}

			curWaitTimeSec += delaySec;
		} while (curWaitTimeSec < timeoutSec);

		// This is reached only when the time ran out; an early break by a found hostname, a
		// missing workspace or an interrupt leaves the count below the timeout.
		if (curWaitTimeSec >= timeoutSec) {
			log.error("Failed to identify hostname for Amazon Workspace after {} seconds. workspaceId: {}", curWaitTimeSec, wsId);
		}

		return hostname;
	}

	/**
	 * Builds a message such as "Failed to create Amazon Workspace X. WorkspaceId: Y. Error: Z".
	 * The WorkspaceId part appears only once a moid has been set.
	 */
	private String getError(Exception createException) {
		StringBuilder errorBuilder = new StringBuilder();
		errorBuilder.append(String.format("Failed to create Amazon Workspace %s. ", vmInfo.getName()));
		if (vmInfo.getMoid() != null) {
			errorBuilder.append(String.format("WorkspaceId: %s. ", vmInfo.getMoid()));
		}
		errorBuilder.append(String.format("Error: %s", createException.getMessage()));
		return errorBuilder.toString();
	}

	protected void handleCreateFailure(Exception createException) {
		String error = getError(createException);
		log.error(error);
		// The pool is told of the clone error even when the machine is being deleted; only the
		// event and the state change are skipped in that case.
		poolInfo.onCloneError(new PendingOperationException(error), error);

		/*
		 * There is scenario in which vm is in DELETING state and still Create Machine
		 * could be executing If this is the case, we need not set it to be CLONINGERROR
		 */
		if (vmInfo.getVmState() == VM.VmState.DELETING) {
			log.debug("Workspace is in DELETING state. Skip setting ERROR state. VmId: {}", vmId);
			return;
		}

		// Send an event viewer message about the cloning error.
		Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
		// The event identifies the machine by its cn and name and carries the full error text.
		event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
		event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
		event.put(EventAttribute.PROP_EVENT_TEXT, error);
		events.send(event);

		// A failure to publish is only logged, so this method never throws into runTheOp's finally
		// block.
		try {
			// Set the vm to the CLONINGERROR state.
			vmInfo.publishStateChange(VmInformation.VmState.CLONINGERROR, error);
		} catch (Exception e) {
			log.warn("Failed to publish CLONINGERROR state while creating Workspace." + " VmId:{}. Error:{}", vmId, e.getMessage());
		}
	}

	/**
	 * Marks the machine refreshed, not suspended and its operation completed, even when it is
	 * being deleted.
	 */
	private void postCreateActions() throws Exception {
		/*
		 * Update VmInformation after successful creation.
		 */
		vmInfo.setSviLastRefresh(new Date());
		vmInfo.setVmSuspended(false);
		vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.completed);

		log.info("Successfully created new Amazon Workspace {}. workspaceId:{}, VmId:{}", vmInfo.getName(), vmInfo.getMoid(), vmId);
		// Set the state to customizing unless the workspace is being deleted.
		if (vmInfo.getVmState() == VM.VmState.DELETING) {
			log.debug("Workspace is in DELETING state. Skip setting CUSTOMIZING state." + " VmId:{}", vmId);
		} else {
			// CUSTOMIZING is published only when the machine is not being deleted; otherwise its
			// DELETING state is kept.
			vmInfo.publishStateChange(VmInformation.VmState.CUSTOMIZING);
		}
	}

	/**
	 * Resolve the image ID (used as pae-Name) from a bundle ID.
	 *
	 * @param bundleId the bundle ID
	 * @return image ID from the bundle, or null if resolution fails
	 */
	private String resolveImageIdFromBundle(String bundleId) {
		// A pool without a bundle yields null, and preCreateActions then leaves the image name
		// unset.
		if (bundleId == null) {
			log.debug("resolveImageIdFromBundle: bundleId is null, skipping");
			return null;
		}

		try {
			// Any lookup exception is logged and turned into null, so image resolution never
			// aborts the creation.
			AwsBundle bundle = awsSdkHandler.getBundleById(bundleId);
			if (bundle == null) {
				log.warn("resolveImageIdFromBundle: getBundleById returned null for {}", bundleId);
				return null;
			}
			return bundle.imageId;
		} catch (Exception e) {
			log.warn("Error resolving image ID for bundle {}", bundleId, e);
			return null;
		}
	}

	/**
	 * Removes the machine records when the clone is aborted.
	 */
	@Override
	protected void cleanUpVmOnCloneAbort() {
		// Called with false to remove the machine's records when the clone is aborted.
		vmInfo.onDeleted(false);
	}
}
