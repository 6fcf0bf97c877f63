package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmThinDiskUtil25;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Standard handler for Virtual Machine (VM) events.
 *
 */
public class VmInformation extends MachineInformation {

	private static final Logger a = Logger.getLogger(VmInformation.class);
	private static final Logger b = ProfilingLog.getLogger(VmInformation.class);
	private static final EventLogger c = new EventLogger();
	/**
	 * Empty base array for the configuration parameter concatenations below.
	 */
	private static final String[] d = {};
	/*
	 * Configuration parameters for all virtual machines
	 */
	private static final String e[] = (String[]) ArrayUtils.addAll((String[]) ArrayUtils.addAll(d, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());

	/*
	 * Configuration parameters for VMs
	 */
	private static final String f[] = ArrayUtils.addAll(d, commonConfigurationParams);

	/**
	 * A short description of the VM state
	 */
	public static enum VmState {
		UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY, DELETING, MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR, LOGOUT, ARCHIVEERROR
	}

	private boolean g = false;
	private String h = "";
	private String i = "";
	private String l = null;
	private List<String> s = new ArrayList<String>();
	private boolean z = false;
	private String D = "";
	/**
	 * The pending grace-period timer handler, or null when none is scheduled.
	 */
	private VmInfoTimerHandler N;
	/**
	 * Starts as UNSET_IMAGE; isSysPrep compares it with PENDING_IMAGE.
	 */
	private int an = VM.ImageType.UNSET_IMAGE.getType();

	@Override
	protected void sessionConnected(EventData eventData) {
		String brokerUserSid = ((SessionEventData) eventData).userSid;

		// A new connection cancels any timer started at a previous logoff or disconnect.
		b();
		PoolInformation pool = getPoolInformation();
		if (pool != null) {
			// These branches are exclusive: a held user's forensic hold takes precedence over
			// proactive data collection and dirty marking.
			if (pool.getPoolType().isNgvcProvisioned() && !pool.isFarm() && getDesktopTracker().isUserOrGroupHeld(brokerUserSid)) {
				addVmToForensicHold(brokerUserSid);
			}
			else if (pool.isFloatingNgvcPool() && pool.isProactiveDataCollection()) {
				try {
					if (taskController.isNodeClusterController()) {
						scheduleProActiveDataOp();
					} else {
						a.trace("This node is not managing VM {} on VC {} driver, not scheduling proactive data OP", getNormalizedItemDn(), getPoolInformation().getVmVCDN());
					}
				} catch (Exception e) {
					a.error("Failed to schedule  the proactive data collection operations. Error was: {}", e.getLocalizedMessage());
					a.debug("Failed to schedule  the proactive data collection operations. Attached exception: ", e);
				}
			}
			else if (pool.isSingleUse() && pool.getVmDirtyPolicy() != 1) {
				setDirtyForNewSessions(true);
			}
		}

		appCheckOperationsSessionConnected(pool);
		super.sessionConnected(eventData);
	}
	
	protected void appCheckOperationsSessionConnected(PoolInformation pool) {
		try {
			if (pool != null && pool.isAwsProvisioned())
			{
				return;
			}
			String vcdn = getPoolInformation().getVmVCDN();
			Driver driver = PoolManager.GetPoolManager().getDriver(vcdn);
			if (driver != null) {
				if (getDesktopTracker().isManagingThisDriver(driver)) {
					a.debug("This node is managing VM {} on Driver {}, propagating app Op: {}", getNormalizedItemDn(), vcdn, driver.getControllerId());
				} else {
					a.debug("This node is not managing VM {} on Driver {}, not propagating app Op: {}", getNormalizedItemDn(), vcdn, driver.getControllerId());
				}
			} else {
				a.warn("Failed to get driver for {}", vcdn);
			}
		} catch (Exception e) {
			a.error("Failed to start pending application operations. Error was: {}", e.getLocalizedMessage());
			a.debug("Failed to start pending application operations. Attached exception: ", e);
		}				
	}

	/**
	 * Logout the session-id of this Virtual Machine.
	 */
	public void logoutSession(boolean terminateLockedSession) {
		final int MESSAGE_TIMEOUT_SECONDS = 120;

		String sessionID = getActiveSessionId();
		// Without an active session no message is sent.
		if (sessionID == null) {
			return;
		}

		String message;
		HashMap<String, String> messageParams = new HashMap<String, String>();

		messageParams.put("SESSIONID", sessionID);

		// KillSession needs at least one of the user DN or SID. If both are blank, nothing is
		// sent.
		if (terminateLockedSession) {
			// We must pass user information to kill an existing session that is locked
			message = "KillSession";
			SessionInformation session = f(sessionID);
			String userDn = session != null ? session.getUserDn() : null;
			String userSid = session != null ? session.getSessionSID() : null;

			if (StringUtils.isNotBlank(userDn)) {
				messageParams.put("USERDN", userDn);
			}
			if (StringUtils.isNotBlank(userSid)) {
				messageParams.put("USERSID", userSid);
			}
			if (StringUtils.isBlank(userDn) && StringUtils.isBlank(userSid)) {
				a.warn("Cannot force-kill locked session {} on machine {}: no UserDn/UserSid available on session",
						sessionID, getName());
				return;
			}
		} else {
			message = "LogoutSession";
		}

		a.debug("{} user with sessionId {} on machine {} (terminateLockedSession={})",
				(terminateLockedSession ? "Force logging out" : "Logging out"), sessionID, getName(), terminateLockedSession);

		Object resp = sendMessageToVm(message, messageParams, MESSAGE_TIMEOUT_SECONDS, true);
		if (resp != null) {
			a.debug("Session {} on machine {}: {}",
					(terminateLockedSession ? "force logout" : "logout"), getName(), resp.toString());
		}
	}
	

	/**
	 * Attempts to find the specified session from the current state of this VM
	 *
	 * @param sessionId Session id to search for
	 * @return SessionInformation for the specified session id, or null if session not found
	 */
	private SessionInformation f(String sessionId) {
		MachineState currentState = getCurrentState();
		if (currentState == null) {
			return null;
		}

		// Returns the first session with a matching id; the caller always passes a non-null id.
		return currentState.getSessions().stream()
				.filter(s -> sessionId.equals(s.getSessionId()))
				.findFirst()
				.orElse(null);
	}

	public void logoutSession() {
		logoutSession(false);
	}

	/**
	 * Does nothing for a null session id. The reply from sendMessage is not read.
	 */
	public void sendMessageBox(String sessionID, String message, int timeoutSeconds) {
		if (sessionID == null) {
			return;
		}

		final String MESSAGE_NAME = "MessageBox";
		SDMessageManager messageManager = createSDMessageManager(timeoutSeconds);
		HashMap<String, String> messageParams = new HashMap<String, String>();

		messageParams.put("SESSIONID", sessionID);
		messageParams.put("TEXT", message);
		messageParams.put("ICON", "WARNING");
		messageParams.put("AsyncRespMsgName", "");
		messageManager.sendMessage(MESSAGE_NAME, messageParams);
	}

	/**
	 * Sends a session agent message to the VM tracked within this object.<br>
	 *
	 * @param messageName message name to send
	 * @param messageParams message parameters
	 * @param timeoutSeconds message timeout
	 * @param logParams if true, parameters will be logged
	 * @return message response, null if error occurred
	 */
	@SuppressWarnings("unchecked")
	protected Object sendMessageToVm(String messageName, HashMap<?, ?> messageParams, int timeoutSeconds, boolean logParams) {
		if (a.isDebugEnabled()) {
			StringBuilder message = new StringBuilder();
			message.append("sendMessageToVm ").append(getNormalizedItemDn()).append(": ").append(messageName);
			if (logParams && !messageParams.isEmpty()) {
				message.append(", params=").append(messageParams);
			}
			a.debug(message);
		}
		String vmDn = getNormalizedItemDn();
		String poolDn = getServerPoolDn();
		// Falls back to the pool DN when no server pool DN is set.
		if (poolDn == null && getPoolInformation() != null) {
			poolDn = getPoolInformation().getNormalizedItemDn();
		}
		SDMessageManager messageManager = new SDMessageManager(vmDn, timeoutSeconds, poolDn);
		HashMap<?, ?> result = messageManager.sendMessage(messageName, messageParams);
		// The response map is keyed by VM DN, so only this VM's entry is returned.
		return result != null ? result.get(vmDn) : null;
	}

	@Override
	protected void sessionEnded(EventData eventData) {
		SessionEventData evt = (SessionEventData) eventData;
		PoolInformation poolInfo = getPoolInformation();
		this.getDesktopTracker();
		// The logoff timer is not set up for deleteonuse pools or pools whose SVI refresh policy
		// is Always.
		if (c() && (!"deleteonuse".equalsIgnoreCase(poolInfo.getVmDeletePolicy()))
				&& !"Always".equals(new SVIRefreshPolicy(poolInfo.getSviVmRefreshPolicy()).getRefreshPolicyType())) {
			g(poolInfo.getVmPowerPolicy());
		} else {
			a.trace("VmInfoTimerHandler is not setup because of policy set for Pool: {}", poolInfo.getNormalizedItemDn());
		}
		if (!isMachineHeld()) {
			if (poolInfo.isSingleUse()) {
				l();
			} else {
				setDirtyForNewSessions(false);
				VM.VmState vmState = getVmState();
				if (vmState == VM.VmState.LOGOUT)
				{
					//Set VM state to READY
					try {
						//Wait briefly, then re-check the state before publishing
						Thread.sleep(5l);
						// The state is read again after the pause, so a change made meanwhile is
						// not overwritten with READY.
						if (getVmState() == VM.VmState.LOGOUT) {
							publishStateChange(VmInformation.VmState.READY);
						}
					} catch (Exception e) {
						a.warn("Fail to publish VM state to READY", e);
					}
				} else if (vmState != VM.VmState.DELETING) {
					e();
				}
			}
		}

		super.sessionEnded(eventData);
	}

	/**
	 * Cancels and clears the pending timer handler; does nothing if none is set.
	 */
	private void b() {
		if (N != null) {
			N.cancel();
			N = null;
			if (a.isDebugEnabled()) {
				a.debug("Cancelled timer handler for " + getName());
			}
		}
	}

	private void g(String vmpowerpolicy) {
		if (getDesktopTracker().isManagedByThisNode(getNormalizedItemDn())) {
			// Any earlier handler is cancelled first, so at most one timer is pending per VM.
			// Nothing is scheduled on nodes that do not manage this VM.
			b();
			N = new VmInfoTimerHandler(this, vmpowerpolicy);
			// The grace period is scaled by 1000 before scheduling, e.g. 300 becomes 300000.
			getDesktopTracker().poolTimer.schedule(N, getPoolInformation().getVmGracePeriod() * 1000);
		}
	}


	/**
	 * True for assigned, persistent, VC-managed VMs and for individual manual pools; only these
	 * get a power-policy timer.
	 */
	private boolean c() {
		PoolInformation poolInformation = getPoolInformation();
		final PoolType poolType = poolInformation.getPoolType();
		if (poolType.isVcManaged() && poolType.isPersistent() && isAssigned()) {
			return true;
		}
		if (poolInformation.isIndividualManualPool()) {
			return true;
		}

		return false;
	}

	private boolean d() {
		return getDesktopTracker().getSuspendOnDisconnect();
	}


	/**
	 * Marks a persistent NGVC or CPE clone for refresh on logoff when the pool's SVI refresh
	 * policy says it is due. Any exception is logged and not rethrown.
	 */
	private void e() {
		try {
			//Check the pool
			PoolType poolType = getPoolInformation().getPoolType();
			boolean isNgvc = poolType.isNgvcProvisioned();
			boolean isCpe = poolType.isCpeProvisioned();
			boolean isPersistent = poolType.isPersistent();

			//Skip unless the VM is CPE provisioned, or NGVC provisioned and persistent
			if ((isCpe || (isNgvc && isPersistent)) == false) {
				return;
			}

			//If in maintenance, skip
			if (isBeingMaintained() || isDeleting()) {
				return;
			}

			//If pool SVIVMREFRESHPOLICY in empty, skip
			if (getPoolInformation().getSviVmRefreshPolicy() == null) {
				return;
			}

			SVIRefreshPolicy policy = new SVIRefreshPolicy(getPoolInformation().getSviVmRefreshPolicy());
			// This default reason is only logged for the Always policy; Conditional overwrites it.
			String refreshReason = "(policy: always refresh on logoff)";
			//Skip if pool SVIVMREFRESHPOLICY is never
			if ("Never".equals(policy.getRefreshPolicyType())) {
				return;
			}

			if ("Conditional".equals(policy.getRefreshPolicyType())) {
				//Check how long ago it was refreshed

				if (policy.getRefreshPolicyDays() != null) {
					Date lastRefresh = getSviLastRefresh();
					// A VM with no recorded last refresh is never refreshed under the day rule.
					if (lastRefresh == null) {
						return;
					}

					Date now = new Date();
					long secondsSinceLastRefresh = (now.getTime() - lastRefresh.getTime()) / 1000;
					// The day count is widened to long before multiplying, e.g. 7 days gives 7 *
					// 24 * 3600 = 604800 seconds.
					long policyInSeconds = policy.getRefreshPolicyDays().longValue() * 24 * 3600;
					if (secondsSinceLastRefresh < policyInSeconds) {
						return;
					}
					refreshReason = "(policy: refresh after " + policy.getRefreshPolicyDays() + " days)";
				} //Check how much OS disk is in use
				else if (policy.getRefreshPolicyUsage() != null) {
					String vmPath = h;
					String vmName = D;

					VirtualCenterDriver driver = (VirtualCenterDriver) PoolManager.GetPoolManager().GetVirtualCenterDriver(getPoolInformation().getVmVCDN());
					Double percentOSDiskUsage = new Double(0);
					ServiceConnection25 connection = (ServiceConnection25) driver.getServiceConnection();

					VmThinDiskUtil25 thinDiskUtil25 = null;
					if (getPoolInformation().getPoolType().isNgvcProvisioned()) {
						thinDiskUtil25 = new VmThinDiskUtil25(vmPath, vmName, getPoolInformation().getVmResourcePool(),
								connection, getICOsDiskKeys(connection), -1);
					}
					if (thinDiskUtil25 != null) {
						percentOSDiskUsage = thinDiskUtil25.getOSDiskUsage();
					}
					
					// The usage stays 0 for pools that are not NGVC provisioned, so those skip the
					// refresh unless the threshold is 0 or below.
					if (percentOSDiskUsage < policy.getRefreshPolicyUsage()) {
						return;
					}
					refreshReason = "(policy: disk usage exceeds " + policy.getRefreshPolicyUsage() + "% usage.)";
				} else {
					return;
				}
			} else if (!"Always".equals(policy.getRefreshPolicyType())) {
				return;
			}

			//Here means the clone is due for refresh.  Early return if it is already scheduled.
			if (g()) {
				return;
			}

			//Mark for refresh on next logoff
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.nextLogoff);
			a.debug("Clone " + D + " is scheduled for refresh on logoff " + refreshReason);

			//call SviRefresh if it is a CPE VM
			if (poolType.isCpeProvisioned()) {
				a.debug("Initiating the refresh operation for the CPE-provisioned VM {} as the scheduled time has been reached.", D);
				refreshVM();
			}
		} catch (Exception e) {
			a.error("Unable to refresh clone on logoff: ", e);
		}
	}


	public void refreshVM() {
		PoolType poolType = getPoolInformation().getPoolType();
		boolean isNgvc = poolType.isNgvcProvisioned();
		boolean isPersistent = poolType.isPersistent();
		boolean isCpe = poolType.isCpeProvisioned();

		// This reads as isNgvc || (isCpe && !isPersistent), so persistent CPE VMs fall through to
		// f() unless the pool is AWS core provisioned.
		if (isNgvc || isCpe && !isPersistent) {
			ngvcResyncOnUse();
		} else if (poolType.isAwsCoreProvisioned()) {
			a.warn("Refresh amazon workspace not supported. Ignoring refresh call for workspace {}.", getName());
		} else {
			f();
		}
	}

	private void f() {
		try {
			VM.VmState vmState = getVmState();
			if (vmState == VM.VmState.MAINTENANCE || vmState == VM.VmState.MAINTENANCE_INTERNAL || vmState == VM.VmState.DELETING) {
				return;
			}

			// When an operation is already due, only the MAINTENANCE state is published and the
			// pending policy is left unchanged.
			if (g()) {
				publishStateChange(VmState.MAINTENANCE);
				return;
			}

			publishStateChange(VmState.MAINTENANCE);
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.immediate);
		} catch (Exception e) {
			a.error("Failed to refresh linked clone " + getVmPath() + " after use: " + e.getMessage(), e);
		}
	}

	public void ngvcResyncOnUse() {
		try {
			VM.VmState vmState = getVmState();
			// Unlike f(), this also skips VMs in MAINTENANCE_ADMIN.
			if (vmState == VM.VmState.MAINTENANCE || vmState == VM.VmState.MAINTENANCE_INTERNAL || vmState == VM.VmState.DELETING
					|| vmState == VM.VmState.MAINTENANCE_ADMIN) {
				return;
			}

			// As in f(), an operation that is already due keeps its pending policy.
			if (g()) {
				publishStateChange(VmState.MAINTENANCE);
				return;
			}

			publishStateChange(VmState.MAINTENANCE);
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.immediate);

			//CPE provisioned VMs also get a pending refresh operation
			if (getPoolInformation().getPoolType().isCpeProvisioned()) {
				setSviPendingOperation(SVIConstants.SviOperation.refresh);
			}
		} catch (Exception e) {
			a.error("Failed to resync instant clone " + getVmPath() + " after use: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when an operation is scheduled, its time is known and already past, and it
	 * is either queued to run soon or set for next logoff; every other case returns false.
	 */
	private boolean g() throws Exception {
		//If clone already marked for auto refresh, skip
		if (getSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled) {
			Date clonePlannedTime = getSviOperationSchedule();
			if (clonePlannedTime != null) {
				//If it is due now, refresh immediately
				if (new Date().after(clonePlannedTime)) {
					if (getSviPendingRefitQueuedToRunSoon() || getSviPendingOperationPolicy() == SVIConstants.SviOperationPolicy.nextLogoff) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void sessionDisconnected(EventData eventData) {
		// The timer starts on disconnect only if suspend on disconnect is enabled and the power
		// policy is not poweroff.
		if (c()
				&& d()
				&& !"poweroff".equalsIgnoreCase(getPoolInformation().getVmPowerPolicy())) {
			g(getPoolInformation().getVmPowerPolicy());
		}
		super.sessionDisconnected(eventData);
	}

	@Override
	protected void sessionPending(EventData eventData) {
		b();

		super.sessionPending(eventData);
	}

	@Override
	protected void sessionReconnected(EventData eventData) {
		b();

		PoolInformation pool = getPoolInformation();
		if (pool != null && pool.isSingleUse() && pool.getVmDirtyPolicy() != 1 && !isMachineHeld()) {
			setDirtyForNewSessions(true);
		}
		appCheckOperationsSessionConnected(pool);
		super.sessionReconnected(eventData);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onSessionInformation(List sessionList, Map userSettings) {
		PoolInformation pool = getPoolInformation();
		if (sessionList != null && pool != null && pool.isSingleUse() && userSettings != null) {
			int dirtyPolicy = pool.getVmDirtyPolicy();

			// With dirty policy 0 or 2, a clean VM is marked dirty on its first valid session.
			// Once no sessions remain, policy 2 calls l(), policy 1 clears the flag, and policy 0
			// leaves it set.
			if ((!isDirtyForNewSessions()) && (dirtyPolicy == 0 || dirtyPolicy == 2)) {
				a(sessionList);
			} else if (isDirtyForNewSessions() && sessionList.isEmpty()) {
				//Once all sessions gone, reset dirty flag depending on policy
				if (dirtyPolicy == 2) {
					l();
				} else if (dirtyPolicy == 1) {
					setDirtyForNewSessions(false);
				}
			}
		} else if (pool != null && !pool.isSingleUse() && isDirtyForNewSessions()) {
			//Reset dirty flag because pool may have changed from single use to multi use
			a.debug("Clear \"dirty for new sessions\" flag as pool is no longer configured for a single use");
			setDirtyForNewSessions(false);
		}

		boolean continueUpdate = super.onSessionInformation(sessionList, userSettings);
		a(pool);
		return continueUpdate;
	}

	/**
	 * Marks this VM as dirty, if and only if the logged in user is found in the session list
	 *
	 * @param sessionList list of sessions
	 */
	private void a(List<?> sessionList) {
		// Entries with a blank SID or a session id that is not a non-negative integer are skipped.
		// Only the first valid entry is used, and a held machine is never marked dirty.
		for (Map sessionInfo : (List<Map>) sessionList) {
			String brokerUserSid = (String) sessionInfo.get("BROKERUSERSID");
			String sessionId = (String) sessionInfo.get("SESSIONID");

			if (StringUtils.isNotBlank(sessionId) && StringUtils.isNotBlank(brokerUserSid)) {
				int sessionIdA = -1;
				try {
					sessionIdA = Integer.parseInt(sessionId);
				} catch (NumberFormatException ex) {
				}
				if (sessionIdA < 0) {
					continue;
				}

				//If this VM is held for the user, dirty flag not set. Normal logic for dirty policy when not held
				boolean dirtyFlag = !isMachineHeld();
				if (dirtyFlag) {
					a.debug("User found on single use machine {} for broker user SID {} and session {}", getName(), brokerUserSid, sessionId);
					setDirtyForNewSessions(dirtyFlag);
				}

				break; //Only the first valid session is checked
			}
		}
	}

	@Override
	protected void onStartup(EventData eventData) {
		super.onStartup(eventData);
		setAlive(true);
		setPoweredOn(true);
		setSuspended(false);
		setBusy(false);
		setInTransition(false);

		PoolInformation poolInformation = getPoolInformation();
		// AWS core VMs return early after propagating, so the NGVC and CPE handling below never
		// runs for them.
		if (poolInformation.getPoolType().isAwsCoreProvisioned()) {
			a.debug("onStartup {}", eventData);
			setAgentEnabled(true);
			VM.VmState currentVmState = getVmState();
			a.debug("VmState {}", currentVmState);
			if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR) {
				configPostProvisioningState();
			}
			propagate();
			return;
		}

		// Startup data is handled only for CPE pools or VmEventData; anything else is logged and
		// dropped.
		if (poolInformation.isCpeProvisioned() || eventData instanceof VmEventData) {
			VM.VmState currentVmState = getVmState();
			boolean sysPrep = isSysPrep();

			if (poolInformation.getPoolType().isNgvcOrCpeProvisioned()) {
				// A nonzero customizing status raises an event, marks the VM ERROR and returns
				// without propagating.
				if (eventData.sviCustomizingStatus != 0) {
					try {
						String msg = "Instant Clone agent initialization state error (" + eventData.sviCustomizingStatus + "): "
								+ eventData.sviCustomizingStatusText + " (waited " + eventData.sviCustomizingWaited + " seconds)";
						a.error("The VM: " + D + " - encountered an error: " + msg);

						Event event = c.create(EventType.BROKER_PROVISIONING_NGVC_ERROR_COMPOSER_AGENT_INIT_FAILED);
						event.put(EventAttribute.PROP_MACHINE_ID, getCn());
						event.put(EventAttribute.PROP_MACHINE_NAME, getName());
						c.send(event);

						setSviOperationError(msg);
						publishStateChange(VmState.ERROR, msg);
					} catch (Exception e) {
						a.error("Unable to mark VM as error: " + D + ": " + e.getMessage());
						if (a.isDebugEnabled()) {
							a.debug("Unable to mark VM as error: " + D, e);
						}
					}

					return;
				} else if (sysPrep && eventData.sviCheckpointSupported && (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR)) {
					a.debug("NGVC SVICHECKPOINTSUPPORTED=1. Scheduling ngvcFinalize op for vm {}.", D);
					// An ERROR VM is moved back to CUSTOMIZING before the finalize operation is
					// scheduled.
					if (currentVmState == VM.VmState.ERROR) {
						try {
							publishStateChange(VmState.CUSTOMIZING);
						} catch (Exception e) {
							if (a.isDebugEnabled()) {
								a.warn("Fail to publish VM state to CUSTOMIZING: " + D, e);
							}
						}
					}
					scheduleNgvcFinalizeOp();
					return;
				}

				a(eventData);

				// Assigned dedicated clones that are still customizing get a poweroff timer when
				// the power policy is suspend or poweroff.
				if (poolInformation.isDedicatedNgvcOrCpePool() && isAssigned()) {
					if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.MAINTENANCE_INTERNAL) {
						String powerPolicy = poolInformation.getVmPowerPolicy();
						if ("suspend".equalsIgnoreCase(powerPolicy) || "poweroff".equalsIgnoreCase(powerPolicy)) {
							if (a.isDebugEnabled()) {
								a.debug(poolInformation.getItemDn() + "::stopVMs: Attempting stop assigned dedicated instant clone " + getName() + " with power policy " + powerPolicy);
							}
							g("poweroff");
						}
					}
				}
			}

			setAgentEnabled(true);

			// Because && binds tighter than ||, CUSTOMIZING and ERROR always qualify here, while
			// CLONING and MAINTENANCE_INTERNAL qualify only for NGVC or CPE pools that lack either
			// SysPrep or checkpoint support.
			if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR
					|| (poolInformation.getPoolType().isNgvcOrCpeProvisioned()
					&& (!sysPrep || !eventData.sviCheckpointSupported))
					&& (currentVmState == VM.VmState.CLONING || currentVmState == VM.VmState.MAINTENANCE_INTERNAL)) {
				// When this test setting is on, the event is dropped before post-provisioning
				// state is configured or propagated.
				if (CommonConfigCache.getInstance().getBoolNVP("test-simulate-startup-miss", false)) {
					a.warn("test-simulate-startup-miss is enabled - dropping STARTUP event for VM {}", getName());
					return;
				}
				configPostProvisioningState();
				
				if (poolInformation.getPoolType().isNgvcOrCpeProvisioned()) {
					setMissing(false);
				}
			}

			propagate();
		} else {
			a.error("Dropping onStartup data since it is not VmEventData");
		}
	}

	/**
	 * Checks if the VM is using SysPrep
	 *
	 * @return true if the VM is using SysPrep
	 */
	public boolean isSysPrep() {
		PoolInformation pool = getPoolInformation();
		if (pool.isCpeProvisioned()) {
			// CPE pools read the customization strategy from the pending image when this VM is on
			// the pending image type, and from the current image otherwise. Other pools count as
			// SysPrep when a customize spec is set.
			String customizationStrategy = an == VM.ImageType.PENDING_IMAGE.getType() ? pool.getPendingImage().getCustomizationStrategy() : pool.getCurrentImage().getCustomizationStrategy();
			return CustomizationStrategy.SYSPREP_DOMAIN_JOIN.name().equals(customizationStrategy);
		}

		return pool.getCurrentImage().getVmTemplateCustomizeSpec() != null;
	}

}
