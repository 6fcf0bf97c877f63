/*
 * Creates a batch of Amazon WorkSpaces for a desktop pool as one pending operation and mirrors
 * their progress into LDAP through the inherited VmInformation entries. runTheOp runs a fixed
 * sequence. preCreateActions marks each machine as cloning and writes its first attributes.
 * createAwsWorkspaces sends one batch request, stores the returned workspace ids, polls for
 * hostnames and waits for the available state. postCreateActions then moves each machine to
 * customizing. Any exception in that sequence goes to handleCreateFailure, which marks the
 * machines as clone errors. vmInfos, vmIds, userSids and the returned workspaces are paired by
 * list index throughout, and the nested callback later stops new workspaces when the pool's power
 * schedule calls for suspension.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * AwsCreateWorkspacesPO is responsible for following:
 * <ol>
 * <li>Initiate creation of a batch of Amazon Workspaces.</li>
 * <li>Update Vm moid in the VmInformation on task initiation.</li>
 * <li>Update the ipHostNumber in the Vm in LDAP after creation is complete.</li>
 * </ol>
 */
public class AwsCreateWorkspacesPO extends PendingOperation {
	/**
	 * log.
	 */
	private static final Logger log = Logger.getLogger(AwsCreateWorkspacesPO.class);
	
	/**
	 * profilingLog.
	 */
	private static final Logger profilingLog = ProfilingLog.getLogger(AwsCreateWorkspacesPO.class);
	
	/**
	 * AWS SDK handler instance.
	 */
	private final AwsSdkHandler awsSdkHandler;

	/**
	 * events.
	 */
	private static final EventLogger events = new EventLogger();
	
	/**
	 * AWS_QUERY_TIMEOUT_IN_SEC.
	 */
	private static final int AWS_QUERY_TIMEOUT_IN_SEC = 600;
	
	/**
	 * AWS_CREATE_SYSPREP_TIMEOUT_IN_MS.
	 */
	private static final int AWS_CREATE_SYSPREP_TIMEOUT_IN_MS = 300000; // 5 mins hard coded settings.
	
	/**
	 * vmIds.
	 */
	private List<String> vmIds;

	/**
	 * Workspace names.
	 */
	private List<String> workspaceNames;
	/**
	 * userSids.
	 */
	private List<String> userSids;

	/**
	 * Create AwsCreateWorkspacesPO.
	 *
	 * @param driver The desktop driver.
	 * @param workspaceNames workspace names
	 * @param userSids userSids
	 */
	public AwsCreateWorkspacesPO(Driver driver, List<String> workspaceNames, List<String> userSids) {
		super(driver);

		// Sets the inherited operation type to the batch-create label; the same string also tags
		// the profiling entry written in runTheOp.
		operationType = "BatchCreateAWS";
		this.workspaceNames = workspaceNames;
		this.userSids = userSids;
		// vmIds starts empty and is filled only by preCreateActions, one entry per processed
		// machine.
		vmIds = new ArrayList<String>();
		// The handler is built once from the driver's region and provider credentials and is
		// reused for every AWS call this operation makes.
		awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(
			new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));
	}

	/**
	 * Initiate the clone operation for new AWS Workspaces.
	 * @see com.solbevo.vdi.desktopcontroller.PendingOperation#runTheOp()
	 */
	@Override
	protected void runTheOp() {
		// Start time for the profiling entry in finally, which is written whether the batch
		// succeeds or fails.
		long taskStarted = TimeUtil.getElapsedTimeMillis();

		try {
			// The matching pop in finally keeps the logging context stack balanced even when a
			// step throws.
			NDC.push("AWSCoreBatch");

			// Order matters: LDAP entries and vmIds must exist before creation so moids and
			// hostnames can be written onto them, and postCreateActions runs only if creation and
			// every wait succeeded.
			preCreateActions();

			log.debug("Creating new Amazon Workspaces via batching for pool {}. VmIds:{}", poolInfo.getName(), vmIds);

			createAwsWorkspaces();

			postCreateActions();

		} catch (Exception e) {
			// Catches the failure of any step, including interruption of the sleeps, so one error
			// fails the whole batch rather than single machines.
			handleCreateFailure(e);
		} finally {
			// Runs on both paths, after success and after the failure handler.
			finishOperation();

			if (profilingLog.isDebugEnabled()) {
				profilingLog.debug(ProfilingLog.message("BatchCreateAWS",
					"VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - taskStarted));
			}

			NDC.pop();
		}
	}

	private void preCreateActions() throws Exception {

		try {

			// Looked up once for the whole batch because every machine uses the pool's bundle;
			// null when the pool has no bundle or the lookup fails, which only skips setting the
			// image name.
			String imageId = resolveImageIdFromBundle(poolInfo.getBundle());
			log.info("preCreateActions: poolBundle={}, resolvedImageId={}", poolInfo.getBundle(), imageId);
			for (int i = 0; i < vmInfos.size(); i++) {
				VmInformation vmInfo = vmInfos.get(i);

				// Each machine is marked in transition and cloning before any AWS call, so a later
				// failure leaves it for handleCreateFailure to clear.
				vmInfo.setInTransition(true);
				vmInfo.setState(VmInformation.VmState.CLONING);
				vmInfo.insertVmIntoLdap();
				// vmIds gets one entry per processed machine, in vmInfos order. The failure
				// handler reads it by the same index, or logs null past the last entry.
				String vmId = UUID.randomUUID().toString();
				// A random UUID is recorded as the clone id, and the bundle id is stored as the
				// machine's snapshot.
				vmInfo.setSviCloneId(vmId);
				vmInfo.setSviVmSnapshot(poolInfo.getBundle());
				if (imageId != null) {
					vmInfo.setImageName(imageId);
				} else {
					log.warn("preCreateActions: imageId is null, pae-Name will not be set for {}", vmInfo.getName());
				}

				vmIds.add(vmId);
				log.info("VmId {} assigned for new AWS Workspace. VmName:{}", vmId, vmInfo.getName());

				// update pae-SVIVmParentVM attribute with template vm name to which the current batch of vms will be assigned to.
				Map<String, String> attrs = new HashMap<String, String>();
				attrs.put("pae-SVIVmParentVM", poolInfo.getSviVmParentVM());

				// Automated farms also record the pool's RDS session limit, both in LDAP and on
				// the in-memory object.
				if (poolInfo.isAutomatedFarm()) {
					attrs.put("pae-OptMaximumSessions", String.valueOf(poolInfo.getRdsMaxSessions()));
					vmInfo.setMaximumSessions(poolInfo.getRdsMaxSessions());
				}

				vmInfo.updateMachineAttrInLdap(attrs);

				// If user is permanently associated with this machine update it in LDAP
				if (userSids != null
					&& userSids.size() > i
					&& userSids.get(i) != null) {
					// userSids may be null or shorter than vmInfos; machine i is assigned only
					// when entry i exists and is non-null, e.g. with three machines and userSids
					// [sidA, null] only the first machine is assigned.
					vmInfo.assignVmInLdap(userSids.get(i));
				}
			}

		} catch (Exception e) {
			// Logs and rethrows so runTheOp still routes the failure to handleCreateFailure;
			// machines handled before the error already have LDAP entries.
			log.error("Error adding new Amazon Workspace attributes to LDAP. Error:{}", e.getMessage());
			throw e;
		}
	}

	/**
	 * Build AwsWorkspaceCreateSpec from the pool info and workspace names
	 * @return AwsWorkspaceCreateSpec
	 */
	private AwsWorkspaceCreateSpec buildAwsWorkspaceCreateSpec() {
		// The names list is passed as given; the count AWS returns is later checked against
		// vmInfos, not against this list.
		AwsWorkspaceCreateSpec createWsSpec = new AwsWorkspaceCreateSpec();
		createWsSpec.directoryId = poolInfo.getDirectory();
		createWsSpec.bundleId = poolInfo.getBundle();
		createWsSpec.poolName = poolInfo.getName();
		createWsSpec.workspaceNames = workspaceNames;
		createWsSpec.runningMode = poolInfo.getAwsWorkspaceRunningMode();
		createWsSpec.awsEncryptedWorkspaceKey = poolInfo.getAwsEncryptedWorkspaceKey();
		log.debug("Creating Amazon workspaces with workspaceNames {}", workspaceNames);
		return createWsSpec;
	}


	/**
	 * create AWS workspaces.
	 * @throws Exception exception
	 */
	private void createAwsWorkspaces() throws Exception {

		List<AwsWorkspace> workspaces;
		AwsWorkspaceCreateSpec createAwsSpec = buildAwsWorkspaceCreateSpec();
		log.debug("Creating Amazon Workspaces with spec: {}", createAwsSpec);
		try {
			// One batch call for all names; the result must hold exactly one workspace per
			// machine, or the operation fails before anything is written back.
			workspaces = awsSdkHandler.createWorkspaces(createAwsSpec);
	
			// Example: four machines but three returned workspaces raises the mismatch error with
			// requested 4 and created 3.
			if (workspaces.size() != vmInfos.size()) {
				throw new PendingOperationException(
					String.format("Mismatch between requested (%d) and created (%d) workspaces count.", vmInfos.size(), workspaces.size()));
			}

		} catch (Exception e) {
			log.debug("Failed to initiate workspace creation.", e);
			throw e;
		}

		log.debug("Successfully initiated workspace creation. Waiting for workspaces to be available. workspaceIds:{}, VmIds:{}", getWorkspaceIds(workspaces), vmIds);

		// Update db with the workspace moid.
		try {
			int i;

			// Pairs workspace i with machine i purely by list position; each moid is set in memory
			// and persisted to LDAP.
			for (i = 0; i < workspaces.size(); ++i) {
				VmInformation vmInfo = vmInfos.get(i);
				AwsWorkspace workspace = workspaces.get(i);

				vmInfo.setMoid(workspace.workspaceId);
				vmInfo.updateVmMoidInLdap(workspace.workspaceId);

			}
			// There is a delay from API call to creating the AWS instance and
			// the AWS attributes may be null. By sleeping for fixed duration
			// reduces extra retries in the getHostNames function
			Thread.sleep(AWS_CREATE_SYSPREP_TIMEOUT_IN_MS);

			// The same driver-wide timeout bounds both the hostname polling and the later wait for
			// the available state, so the total wait can reach twice this value plus the
			// five-minute sleep.
			int hostNameTimeoutSec = AmazonWorkspaceDriver.getAwsCreateTimeoutSecs();
			List<String> wsIds = getWorkspaceIds(workspaces);
			Map<String, String> hostnames = getHostnames(wsIds, hostNameTimeoutSec);

			for (int j = 0; j < workspaces.size(); ++j) {
				VmInformation vmInfo = vmInfos.get(j);
				String wsId = workspaces.get(j).workspaceId;
	
				String hostname = hostnames.get(wsId);
				// A workspace still without a computer name after polling fails the whole batch;
				// machines earlier in the list keep the ipHostNumber already written.
				if (hostname == null) {
					String errorMsg = String.format("Failed waiting for workspace %s to update hostname.", vmInfo.getName());
					throw new PendingOperationException(errorMsg);
				}
	
				Map<String, String> attrs = new HashMap<String, String>();
				attrs.put("ipHostNumber", hostname);
	
				vmInfo.updateMachineAttrInLdap(attrs);
			}

			// Ensure we wait for workspaces to reach available state.
			List<String> failedIds = awsSdkHandler.getAwsSdkHelper().waitForAvailableState(wsIds, hostNameTimeoutSec);
			// waitForAvailableState returns the ids that did not get there in time; any entry
			// fails the batch even though every hostname was recorded.
			if (!failedIds.isEmpty()) {
				String errorMsg = String.format("Failed waiting for workspaces %s to reach available state.", failedIds);
				throw new PendingOperationException(errorMsg);
			}

		} catch (Exception e) {
			log.debug("Failed to update workspaces attributes in LDAP.", e);
			throw e;
		}
	}

	private List<String> getWorkspaceIds(List<AwsWorkspace> workspaces) {
		// Keeps the input order, so the ids line up with vmInfos by index.
		List<String> ids = new ArrayList<String>();
		for (AwsWorkspace ws : workspaces) {
			ids.add(ws.workspaceId);
		}
		return ids;
	}

	/**
	 * getHostnames.
	 * @param wsIds workspace ids
	 * @param timeoutSec timeout
	 * @return hostnames
	 */
	public Map<String, String> getHostnames(List<String> wsIds, long timeoutSec) {
		// Only workspaces still missing a computer name are queried, so each round asks about
		// fewer ids.
		Map<String, String> hostnames = new HashMap<String, String>();
		long AWS_QUERY_DELAY_SEC = 30;
		long curWaitTimeSec = 0;
		List<String> pendingIds = new ArrayList<String>(wsIds);

		// The budget counts only sleep time, not the time spent in getWorkspaces. With a timeout
		// of 90 and delays of exactly 30, queries run at counter values 0, 30 and 60, and the loop
		// stops once the counter reaches 90.
		while (!pendingIds.isEmpty() && curWaitTimeSec < timeoutSec) {
			try {

				List<AwsWorkspace> wsList = awsSdkHandler.getWorkspaces(pendingIds);
				for (AwsWorkspace ws : wsList) {
					if (ws.computername != null) {
						hostnames.put(ws.workspaceId, ws.computername);
					}
				}

				// Resolved ids are dropped; a workspace reported with a null computer name stays
				// pending for the next round.
				pendingIds.removeAll(hostnames.keySet());

				for (String wsId : pendingIds) {
					log.debug("Workspace {} hostname not set. Waiting {}/{} seconds in state", wsId, curWaitTimeSec, timeoutSec);
				}
			} catch (AwsSdkException e) {
				// An SDK failure counts as one round: it is logged, and the loop still sleeps and
				// adds the delay to the counter.
				log.debug("getWorkspaces failed for workspaceIds:{} with error:{}. Waiting {}/{} seconds.",
					pendingIds, e.getMessage(), curWaitTimeSec, timeoutSec);
			}

			long delaySec = AwsSdkHelper.getRandomizedDelay(AWS_QUERY_DELAY_SEC);
			try {
				Thread.sleep(delaySec * 1000);
				curWaitTimeSec += delaySec;
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends polling early; the partial map is returned,
				// and the caller fails on the first missing hostname.
				Thread.currentThread().interrupt();
				log.error("Thread interrupted. workspaceIds:{}", pendingIds, e);
				break;
			}
		}

		if (!pendingIds.isEmpty()) {
			log.error("Failed to identify hostnames for Amazon Workspaces after {} seconds. workspaceIds: {}", curWaitTimeSec, pendingIds);
		}

		// May be incomplete, so callers must check each id themselves.
		return hostnames;
	}

	private String getError(Exception createException) {
		StringBuilder errorBuilder = new StringBuilder();

		errorBuilder.append("Failed to create Amazon Workspaces. ");
		// Only the exception message goes into the text used for the pool error, the event and the
		// state change, not its stack trace.
		errorBuilder.append(String.format("Error: %s", createException.getMessage()));

		return errorBuilder.toString();
	}

	/**
	 * onCloneError for multiple vms
	 * @param createException create exception.
	 */
	protected void handleCreateFailure(Exception createException) {
		String error = getError(createException);

		log.error(error);
		// The pool is notified once for the whole batch, before the per-machine handling.
		poolInfo.onCloneError(new PendingOperationException(error), error);

		for (int i = 0; i < vmInfos.size(); i++) {
			VmInformation vmInfo = vmInfos.get(i);
	
			// Every machine leaves transition, whatever its state.
			vmInfo.setInTransition(false);
	
			// Machines already being deleted keep that state; each other machine gets a
			// provisioning error event and a CLONINGERROR state.
			if (vmInfo.getVmState() == VM.VmState.DELETING) {
				log.debug("Workspace is in DELETING state. Skip setting ERROR state. VmId: {}", i < vmIds.size() ? vmIds.get(i) : null);
			} else {
				Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
				event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
				event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
				event.put(EventAttribute.PROP_EVENT_TEXT, error);
				events.send(event);
	
				try {
					// A failed publish is only logged, so the remaining machines are still
					// handled.
					vmInfo.publishStateChange(VmInformation.VmState.CLONINGERROR, error);
				} catch (Exception e) {
					log.warn("Failed to publish CLONINGERROR state while creating Workspace. VmId:{}. Error:{}", i < vmIds.size() ? vmIds.get(i) : null, e.getMessage());
				}
			}
		}
	}

	private void postCreateActions() throws Exception {
		// Reached only when every workspace has a hostname and reached the available state; each
		// machine is stamped as refreshed, not suspended and completed.
		for (VmInformation vmInfo : vmInfos) {
			vmInfo.setSviLastRefresh(new Date());
			vmInfo.setVmSuspended(false);
			vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.completed);

			log.info("Successfully created new Amazon Workspace {}. workspaceId:{}, VmId:{}", vmInfo.getName(), vmInfo.getMoid(), vmInfo.getSviCloneId());

			if (vmInfo.getVmState() == VM.VmState.DELETING) {
				log.debug("Workspace is in DELETING state. Skip setting CUSTOMIZING state. VmId:{}", vmInfo.getSviCloneId());
			} else {
				// An exception here leaves runTheOp's try and sends the whole batch to
				// handleCreateFailure, even after earlier machines were moved to customizing.
				vmInfo.publishStateChange(VmInformation.VmState.CUSTOMIZING);
			}
		}
	}

	@Override
	protected void cleanUpVmOnCloneAbort() {
		for (VmInformation vmInfo: vmInfos) {
			vmInfo.onDeleted(false);
		}
	}

	/**
	 * Runs once the operation ends and applies the pool's suspend schedule to each successfully
	 * created machine; it keeps the list it is given.
	 */
	public static final class AwsCreateWorkspacesCallback extends PendingOpCallback {
		private final List<VmInformation> vmInfos;

		public AwsCreateWorkspacesCallback(List<VmInformation> vmInfos) {
			this.vmInfos = vmInfos;
		}

		@Override
		public void onFinished(PendingOperation op, boolean success) {
			for (VmInformation vmInfo : vmInfos) {
				// When the operation failed, every machine is skipped; otherwise machines in clone
				// error or being deleted are skipped one by one.
				if (!success || vmInfo.isCloningError() || vmInfo.isDeleting()) {
					log.debug("Skip callback on completing create Amazon Workspace {}. VmState: {}, Success: {}",
						vmInfo.getName(), vmInfo.getState().toString(), success);
					continue;
				}

				log.debug("Processing callback after creating Amazon Workspace {}", vmInfo.getName());
				// Machines are handled one after another, so a slow machine delays the rest by up
				// to the readiness timeout plus the stop wait.
				applyPowerSchedule(vmInfo);
			}
		}
		

		private void applyPowerSchedule(VmInformation vmInfo) {
			PoolInformation poolInfo = vmInfo.getPoolInformation();

			// Skip checking if the workspace should be suspended if the pool is set to always on.
			if (!poolInfo.isAwsManualRunningMode()) {
				log.debug("Always ON running mode. Skip applying power schedule to machine: {} in pool: {}", vmInfo.getName(), poolInfo.getName());
				return;
			}

			// Checked before waiting, so a machine created during a resume window is left running
			// without any polling.
			if (!AwsWorkspaceFederatedTask.isPoolScheduledForSuspend(poolInfo)) {
				log.debug("Machine {} is created during resume schedule.", vmInfo.getName());
				return;
			}

			// wait till vm moves to ready state (VmState.READY).
			long readyWaitStart = TimeUtil.getElapsedTimeMillis();
			// Polls every ten seconds until the machine is ready, and gives up on clone error,
			// deletion or once the driver's create timeout has passed; with a 1800-second timeout
			// that is about 180 checks.
			while (!vmInfo.isReady()) {
				if (vmInfo.isCloningError() || vmInfo.isDeleting()
					|| TimeUtil.getElapsedTimeMillis() - readyWaitStart > AmazonWorkspaceDriver.getAwsCreateTimeoutSecs() * 1000L) {
					log.debug("Machine {} did not become ready. Skip applying power schedule.", vmInfo.getName());
					return;
				}
				try {
					// Sleep 10 seconds to reduce mem queries.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					log.error("Thread interrupted while waiting for READY state. Skip applying power schedule to machine:{}", vmInfo.getName(), e);
					return;
				}

				log.debug("Waiting for machine {} to be ready for use.", vmInfo.getName());
			}

			// check again after machine is ready, if pool is scheduled for suspend
			if (!AwsWorkspaceFederatedTask.isPoolScheduledForSuspend(poolInfo)) {
				return;
			}

			log.debug("Machine {} is ready. Attempting to suspend as per power schedule.", vmInfo.getName());

			Driver driver = poolInfo.getDriver();
			if (driver == null) {
				log.debug("Driver is null. Skip applying power schedule to machine: {}", vmInfo.getName());
				return;
			}

			// A handler is obtained from the pool's driver because this static callback has no
			// reference to the operation's own handler.
			AwsSdkHandler awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(
				new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));

			try {
				// A false result or an SDK exception leaves the machine's suspended and power
				// flags unchanged.
				if (!awsSdkHandler.stopWorkspacesRetryable(Arrays.asList(vmInfo.getMoid()))) {
					log.error("Failed to stop workspace {}.", vmInfo.getName());
					return;
				}
			} catch (AwsSdkException e) {
				log.error("Failed to stop workspace {}. Error: {}", vmInfo.getName(), e.getMessage());
				return;
			}

			// Waits up to 600 seconds for the stop; the machine is marked suspended and powered
			// off only when no id failed.
			List<String> failedIds = awsSdkHandler.getAwsSdkHelper().waitForStoppedState(Arrays.asList(vmInfo.getMoid()),
				AWS_QUERY_TIMEOUT_IN_SEC);
			if (failedIds != null && !failedIds.isEmpty()) {
				log.error("Workspace {} did not reach stopped state.", vmInfo.getName());
				return;
			}

			vmInfo.setVmSuspended(true);
			vmInfo.setPoweredOn(false);
			log.info("Machine {} has been suspended.", vmInfo.getName());
		}
	}

	/**
	 * Resolve the image ID of an AWS bundle.
	 *
	 * @param bundleId The AWS bundle ID
	 * @return The bundle's image ID, or null if the bundle is not found or the lookup fails
	 */
	private String resolveImageIdFromBundle(String bundleId) {
		// Never throws: a null bundle id, a missing bundle and any lookup exception all yield
		// null.
		if (bundleId == null) {
			log.debug("resolveImageIdFromBundle: bundleId is null, skipping");
			return null;
		}
		try {
			log.debug("resolveImageIdFromBundle: looking up bundle {}", bundleId);
			AwsBundle bundle = awsSdkHandler.getBundleById(bundleId);
			if (bundle == null) {
				log.warn("resolveImageIdFromBundle: getBundleById returned null for {}", bundleId);
				return null;
			}
			log.debug("resolveImageIdFromBundle: resolved imageId {} from bundle {}", bundle.imageId, bundleId);
			return bundle.imageId;
		} catch (Exception e) {
			log.warn("Error resolving image ID for bundle {}", bundleId, e);
		}
		return null;
	}
}
