/*
 * Deletes the AWS workspace behind one pool machine as a pending operation. runTheOp marks the
 * machine DELETING and then confirms the workspace still exists. It logs off any sessions,
 * optionally after a warning message and a wait, then terminates the workspace and polls until
 * termination completes. Finally it marks the machine deleted and removes it from LDAP. An
 * exception from any of these steps goes to handleDeleteFailure instead, and finishOperation runs
 * in every case.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.aws.sdk.handler.AwsSdkHandler;
import com.solbevo.vdi.aws.sdk.handler.WorkspacesClientSettings;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AwsDeleteWorkspacePO extends PendingOperation {
	private static final Logger log = Logger.getLogger(AwsDeleteWorkspacePO.class);
	private static final Logger profilingLog = ProfilingLog.getLogger(AwsDeleteWorkspacePO.class);
	private final AwsSdkHandler awsSdkHandler;
	private static final EventLogger events = new EventLogger();

	/**
	 * Passed as the timeout to waitForWorkspaceTermination, which is called only after the fixed
	 * 45 second pause that follows the terminate call.
	 */
	private static int AWS_DELETE_TIMEOUT_SEC = 300;
	/**
	 * Passed to sendMessageBox once for each active session that has an id, before a forced
	 * logoff.
	 */
	public static final int SESSION_REQUEST_TIMEOUT = 25000;

	/**
	 * Set by preDeleteActions to the clone id, or to the machine name if fetching the clone id
	 * throws; used only in log messages.
	 */
	private String vmId;

	/**
	 * The SDK handler is built from the driver's region and provider credentials, so every
	 * workspace call in this operation targets that region.
	 */
	public AwsDeleteWorkspacePO(Driver driver) {
		super(driver);
		operationType = "DeleteAWS";

		awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(),
				driver.getProviderId(), driver.getProviderKey()));
	}

	@Override
	protected void runTheOp() {
		// Captured before the try so that the profiling entry in finally times failed deletions as
		// well.
		long taskStarted = TimeUtil.getElapsedTimeMillis();
		try {
			NDC.push("AWSCore");
			preDeleteActions();
			log.debug("Deleting Amazon Workspace from pool {}. VmId:{}", poolInfo.getName(), vmId);
			deleteAwsWorkspace();
			postDeleteActions();
		} catch (Exception e) {
			// If deleteAwsWorkspace throws, postDeleteActions is skipped, so the machine is
			// neither marked deleted nor removed from LDAP.
			handleDeleteFailure(e);
		} finally {
			finishOperation();
			if (profilingLog.isDebugEnabled()) {
				profilingLog.debug(ProfilingLog.message("DeleteAwsWorkspace", "VmPath", vmPath,
						TimeUtil.getElapsedTimeMillis() - taskStarted));
			}
			NDC.pop();
		}
	}

	private void preDeleteActions() {
		try {
			vmId = vmInfo.getSviCloneId();
		} catch (Exception e) {
			log.warn("Failed to fetch VmId. VmName:{}", vmInfo.getName(), e.getMessage());
			vmId = vmInfo.getName();
		}
		// Set before the DELETING publish. A failed publish is only logged, and deletion carries
		// on.
		vmInfo.setInTransition(true);
		if (vmInfo.getState() != VmInformation.VmState.DELETING) {
			try {
				vmInfo.publishStateChange(VmInformation.VmState.DELETING);
			} catch (Exception e) {
				log.error("Failed to publish DELETING state. VmId:{}. Error:{}", vmId, e.getMessage());
			}
		}
	}

	/**
	 * The SDK calls take lists, so the machine's moid is wrapped as a one-element list.
	 */
	private List<String> buildAwsWorkspaceDeleteSpec() {
		List<String> workspaceIds = new ArrayList<>();
		workspaceIds.add(vmInfo.getMoid());
		return workspaceIds;
	}

	private void deleteAwsWorkspace() throws Exception {
		try {
			List<String> wsIds = buildAwsWorkspaceDeleteSpec();

			String wsId = wsIds.get(0);
			// A blank id returns without throwing, so runTheOp continues to postDeleteActions and
			// the machine is treated as deleted.
			if (StringUtils.isBlank(wsId)) {
				log.debug("Workspace ID not found for machine {}. VMID: {}", vmInfo.getName(), vmId);
				return;
			}

			// Check that the workspace exists before deleting it.
			List<AwsWorkspace> awsWorkspaces = awsSdkHandler.getWorkspaces(wsIds);
			// A workspace that AWS no longer reports is also treated as already gone, and the
			// machine is removed normally.
			if (awsWorkspaces.isEmpty()) {
				log.debug("Workspace {} not found. workspaceId:{}", vmInfo.getName(), wsId);
				return;
			}

			PoolManager poolManager = PoolManager.GetPoolManager();
			// With forced logoff messages enabled, the thread sleeps for the configured minutes (a
			// timeout of 5 gives 300000 ms) before sessions are logged out. Without them, logout
			// happens at once.
			if (!vmInfo.isEmptyOrNoSessions()) { // user/s connected to vm
				if (poolManager.showForcedLogoffMessage()) { // send forced logoff message
					List<String> sessionIds = vmInfo.getActiveSessionIds();
					for (String sessionId : sessionIds) {
						if (org.apache.commons.lang3.StringUtils.isEmpty(sessionId)) {
							continue; // skip sessions without an id
						}
						log.debug("Sending forced logoff message to user {}", vmInfo.getName());
						vmInfo.sendMessageBox(sessionId, poolManager.getForcedLogoffMessage(), SESSION_REQUEST_TIMEOUT);
					}
					// wait for the forced logoff timeout (minutes)
					Thread.sleep(poolManager.getForcedLogoffTimeout() * 60L * 1000L);
				}
				vmInfo.logoutSession(); // finally terminate remaining session/s
			}

			awsSdkHandler.terminateWorkspaces(wsIds);
			log.debug("Terminating workspace {}. workspaceId:{}", vmInfo.getName(), wsId);
			// Fixed 45 second pause between the terminate request and the first poll.
			Thread.sleep(45 * 1000L);

			// A false result becomes an exception, which the catch below logs and rethrows so that
			// runTheOp reports it as a failure.
			if (!awsSdkHandler.getAwsSdkHelper().waitForWorkspaceTermination(wsId, AWS_DELETE_TIMEOUT_SEC)) {
				throw new PendingOperationException(String.format("Failed waiting for workspace %s termination.", vmInfo.getName()));
			}

			log.info("Successfully terminated Amazon workspace {}. workspaceId:{}", vmInfo.getName(), wsId);
		} catch (Exception e) {
			log.debug("Failed to terminate Amazon workspace {}", vmInfo.getName(), e);
			throw e;
		}
	}

	/**
	 * Builds text such as "Failed to terminate Amazon Workspace m1. WorkspaceId: ws-1. Error:
	 * timeout". The WorkspaceId part is left out when the moid is null.
	 */
	private String getError(Exception deleteException) {
		StringBuilder errorBuilder = new StringBuilder();
		errorBuilder.append(String.format("Failed to terminate Amazon Workspace %s. ", vmInfo.getName()));
		if (vmInfo.getMoid() != null) {
			errorBuilder.append(String.format("WorkspaceId: %s. ", vmInfo.getMoid()));
		}
		errorBuilder.append(String.format("Error: %s", deleteException.getMessage()));
		return errorBuilder.toString();
	}

	private void handleDeleteFailure(Exception deleteException) {
		String error = getError(deleteException);
		log.error(error);

		// Sent before any state change, so the event goes out even if publishing ERROR fails
		// below.
		Event event = events.create(EventType.BROKER_PROVISIONING_SVI_ERROR_REMOVING_VM);

		event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
		event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
		event.put(EventAttribute.PROP_EVENT_TEXT, error);

		events.send(event);

		// Clears maintenance mode so that the machine is left in ERROR rather than disabled.
		if (vmInfo.isDisabledForMaintenance()) {
			vmInfo.changeMachineStatusForMaintenance(false);
		}
		try {
			// setSviOperationError runs only if the ERROR publish did not throw.
			vmInfo.publishStateChange(VmInformation.VmState.ERROR, error);
			vmInfo.setSviOperationError(error);
		} catch (Exception e) {
			log.error("Failed to publish ERROR state while deleting workspace. VmId {}. Error:{}", vmId,
					e.getMessage());
		}
	}

	/**
	 * Reached only when deleteAwsWorkspace returns normally, including its early returns for a
	 * blank or missing workspace.
	 */
	private void postDeleteActions() {
		vmInfo.onDeleted();
		removeFromLdap();
	}
}
