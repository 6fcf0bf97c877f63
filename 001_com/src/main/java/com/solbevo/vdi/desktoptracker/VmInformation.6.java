package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.TaggedManagedObjectReference;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.InvalidPropertyFaultMsg;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class VmInformation extends MachineInformation {

	private static final Logger logger = Logger.getLogger(VmInformation.class);

	private static final EventLogger eventLogger = new EventLogger();

	private boolean dirty = false;

	// vm attributes
	private String moid = "";

	private String currentConfig = "";

	private Map<String, String> extraConfig = null;

	private Boolean screenDmaConfig = null;

	private String preProvisionedDataDiskDn = null;

	private String vmCloneError = null;

	// when error occurred
	private long vmCloneErrorTime = 0;

	private static final String[] allConfigurationParams =
			(String[])ArrayUtils.addAll(ArrayUtils.addAll(configurationParams, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());

	private static final String[] baseConfigurationParams = (String[])ArrayUtils.addAll(configurationParams, commonConfigurationParams);

	// --------------------------- VM State related attributes -----------------

	public static enum VmState {
		UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY, DELETING, MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR, LOGOUT, ARCHIVEERROR
	}

	/**
	 * Cached because values() allocates a new array on each call.
	 */
	public static final VmState[] VM_STATES = VmState.values();

	private List<String> appsEntitled = new ArrayList<>();
	private List<String> appsPendingInstallDNs = new ArrayList<>();
	private List<String> appsPendingUninstallDNs = new ArrayList<>();
	private List<String> appsInstalledDNs = new ArrayList<>();
	private List<String> appsInErrorState = new ArrayList<>();
	private List<String> appsInUninstalledErrorState = new ArrayList<>();

	private VmState currentState = VmState.UNDEFINED;
	private VmState postCloneState = VmState.UNDEFINED;
	private long customizationStartedTS;
	private long poweredOnForCustomizationTS = 0;

	private long lastBootTime = 0;
	private boolean configured = false;
	private String vmPath = "";
	private String vmTemplateName = "";
	private String vmTemplateCustomizationSpec = "";

	private String vmCreated = "";
	private String machinePassword;
	private String imageName;

	private SVIConstants.SviOperationStatus vmSviOperationStatus = null;
	//
	// Vm Failure Recovery
	//

	/**
	 * Scheduling priority. A smaller value means a higher priority; zero is the default.
	 */
	private int schedulingPriority = 0;

	/**
	 * Number of recovery attempts; -1 when no recovery is in progress.
	 */
	private int recoveryCount = -1;

	/**
	 * When the current recovery action was started.
	 */
	private long recoveryActionStart = 0;

	/**
	 * When overall recovery started.
	 */
	private long recoveryStart = 0;

	/**
	 * Indicates if recovery has failed.
	 */
	private boolean recoveryFailed = false;

	/**
	 * Possible values of pae-CBRCStatus in LDAP.
	 */
	public static enum CBRC_STATUS {
		OFF,
		CURRENT,
		OUTOFDATE,
		ERROR
	}

	private CBRC_STATUS cbrcStatus = null;

	private Set<Integer> cbrcCachedDisks = null;

	private Date cbrcCacheRefreshLastTime;

	/**
	 * When persisting the error state of VM's CBRC was last attempted.
	 */
	private long cbrcTimeOfError = 0L;

	/**
	 * When persisting the incomplete configuration state of VM's CBRC was last attempted.
	 */
	private long cbrcTimeOfIncompleteConfigAttempt = 0;

	private volatile long timeForLogoff;

	// Whether this VM is marked for logoff
	private volatile  boolean markedForLogoff = false;

	/**
	 * Whether the VM is currently in the notification queue.
	 */
	private volatile boolean inNotificationQueue = false;

	private SVIConstants.SviOperationPolicy vmSviPendingAutoRefreshPolicy = null;

	private Map<String, String> appInstallTypes = new HashMap<>();

	private Map<String, String> appOperationErrorDetails = new HashMap<>();

	private String vmInitialSnapshotMoid = null;

	private final List<String> cbrcCachedDiskTypes = new ArrayList<>();

	/**
	 * The parameter selects the error kind and is not a path; it hides the vmPath field. Any value
	 * other than "networking" or "timeout" sends the generic customization event with an empty
	 * message. An empty message leaves pae-VmCloneError unwritten.
	 */
	public void reportCustomizationError(String vmPath) {
	    String msg = "";

	    EventType eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_ERROR;

	    if ( "networking".equals(vmPath) ) {
	      msg = "No network communication between the View Agent and Connection Server. "
	          + "Please verify that the virtual desktop can ping the Connection Server via the FQDN.";
	      eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_NETWORKING;
	    }

	    if ( "timeout".equals(vmPath) ) {
	      msg = "Customization operation timed out";
	      eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_TIMEOUT;
	    }

	    // The event is sent before the state change. A failed state change is only logged, so the
	    // event may exist while the state stays as it was.
	    Event event = eventLogger.create(eventType);
	    event.put(EventAttribute.PROP_MACHINE_ID, this.getCn());
	    event.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
	    eventLogger.send(event);

	    try {
	      this.publishStateChange(VmState.ERROR, msg);
	    } catch (Exception e) {
	      // this.vmPath refers to the field, not the reason parameter.
	      logger.error("Failed to set customization error state for a VM: " + this.vmPath + ": " + e.getMessage(), e);
	    }
	}

	//
	// VM state accessories.
	//

	public VmState getState() {
		return currentState;
	}

	/**
	 * Any failure while reading the VM object yields null instead of an exception.
	 */
	public VM.VmState getVmState() {
		try {
			return getAdamVm().getState();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only updates memory; nothing is written to LDAP. Setting the same state again is a no-op and
	 * keeps the existing customization start time.
	 */
	public void setState(VmState state) {

		if (currentState != state) {

			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") state " + state);
			}

			currentState = state;

			// Remember when customization started
			if (VmState.CUSTOMIZING.equals(state)) {
				customizationStartedTS = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The first defined state wins; later calls are ignored until postCloneState is UNDEFINED
	 * again.
	 */
	public void setPostCloneStateIfNotSet(VmState state) {

		if (postCloneState == VmState.UNDEFINED) {

			postCloneState = state;

			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") post clone state " + state);
			}
		}
	}

	public void setConfigured(boolean value) {

		if (configured != value) {
			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") isConfigured " + value);
			}
			configured = value;
		}
	}

	/* end of vm state accessories */

	public boolean isConfigured() {
		return configured;
	}

	public boolean isReadyForAppOperations() {
		return isAgentEnabled() && isReady() && isAlive();
	}

	/**
	 * Sessions are keyed by this machine's item DN. When there are several, only the first one's
	 * SESSIONID is returned, and null when there are none.
	 */
	@SuppressWarnings("unchecked")
	public String getActiveSessionId() {
		HashMap<?, ?> map = createSDMessageManager(10000).listActiveSessions();

		String sessionId = null;
		if (map != null && !map.isEmpty()) {
			List<HashMap<String, String>> listOfSessions = (List<HashMap<String, String>>) map.get(getItemDn());
			if (listOfSessions != null && !listOfSessions.isEmpty()) {
				// just pick the first one
				HashMap<String, String> sessionData = listOfSessions.get(0);
				if (sessionData != null) {
					sessionId = sessionData.get("SESSIONID");
				}
			}
		}
		return sessionId;
	}

	/**
	 * Never returns null. Null entries and entries without SESSIONID are skipped.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getActiveSessionIds() {

		HashMap<?, ?> map = createSDMessageManager(10000).listActiveSessions();

		List<String> sessionIds = new ArrayList<>();

		if (map != null && !map.isEmpty()) {
			List<HashMap<String, String>> listOfSessions = (List<HashMap<String, String>>) map.get(getItemDn());
			if (listOfSessions != null && !listOfSessions.isEmpty()) {
				for (HashMap<String, String> session : listOfSessions) {
					if (session != null) {
						String sessionId = session.get("SESSIONID");
						if (sessionId != null) {
							sessionIds.add(sessionId);
						}
					}
				}
			}
		}
		return sessionIds;
	}

	public void publishStateChange(VmState state, String message) throws Exception {
		publishStateChange(new ArrayList<ModificationItem>(), state, message);
	}

	/**
	 * Holds both the instance monitor and ldapWriteLock. The local vmPath changes only after the
	 * LDAP modify succeeds. Unlike changeState, this does not bump the LDAP change number.
	 */
	public synchronized void publishVmPathChange(String vmPath) throws Exception {
		synchronized (ldapWriteLock) {
			logger.debug("::Updating VM path " + this.vmPath + " to " + vmPath);
			DirContext context = null;

			try {
				ModificationItem[] mods = new ModificationItem[1];
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmPath", vmPath));
				context = this.ldap.getLdapContext();
				context.modifyAttributes(Util.dnToRdn(this.getItemDn(), this.ldap.getBaseDN()), mods);
				logger.debug("Updated VM path " + this.vmPath + " to " + vmPath);
				this.vmPath = vmPath;
			} catch (Exception e) {
				logger.debug("Unable to update VM path: " + e.getMessage(), e);
				throw e;
			} finally {
				// The context is closed on both success and failure.
				Util.closeContext(context, false);
			}

		}
	}

	public void publishStateChange(VmState state) throws Exception {

		publishStateChange(state, null);
	}

	/**
	 * A machine marked missing is not ready even when its state is READY.
	 */
	public boolean isReady() {
		return (VmState.READY.equals(currentState) && !isMissing());
	}

	public boolean isPoweringOn() {
		return VmState.POWERING_ON.equals(currentState);
	}

	public boolean isMaintenanceInternal() {
		return (VmState.MAINTENANCE_INTERNAL.equals(currentState));
	}

	public void publishStateChange(List<ModificationItem> attributesToBeModified, VmState state, String message) throws Exception {
		changeState(attributesToBeModified, state, message, false);

	}

	/**
	 * Will set state to the VM even if it's currently in READY state.
	 * @param state - state to set
	 */
	public void publishStateChangeForced(VmState state) throws Exception {
		changeState(new ArrayList<>(), state, null, true);
	}

	/**
	 * Writes the new state to LDAP under ldapWriteLock, bumps the change number, and only then
	 * changes the in-memory state. If the LDAP write throws, the exception propagates before
	 * setState, so the local state keeps its old value.
	 */
	private void changeState (List<ModificationItem> attributesToBeModified, VmState state, String message, boolean force ) throws Exception {
		synchronized (ldapWriteLock) {

			// Unless forced, a READY machine asked to go to CUSTOMIZING is left alone and the call
			// returns quietly. Nothing is written, and neither the change number nor the local
			// state is touched.
			if (!force && currentState == VmState.READY && state == VmState.CUSTOMIZING) {
				if (logger.isDebugEnabled()) {
					logger.debug("::Ignoring invalid VM state transition from READY->CUSTOMIZING: " + vmPath);
				}
				// can't go back to customizing from ready
				// do not spam with exceptions when this happens
				return;
			}

			logger.debug("::Updating VM state " + vmPath + " " + state
					+ ((message != null && message.length() != 0) ? " ERROR: " + message : ""));

			// Leaving CUSTOMIZING sets both customization timestamps to now. Any later timing
			// measured from them starts from this transition.
			if (isCustomizing() && !VmState.CUSTOMIZING.equals(state)) {
				logger.debug("Re-setting inCustomization counters. VM state changed.");
				customizationStartedTS = System.currentTimeMillis();
				poweredOnForCustomizationTS = System.currentTimeMillis();
			}

			try {
				prepareModification("pae-VmState", state.toString(), attributesToBeModified);

				// A null or empty message writes only pae-VmState. The previous clone error and
				// its time stay as they are in LDAP and in memory.
				if (message != null && message.length() > 0) {
					prepareModification("pae-VmCloneError", message, attributesToBeModified);
					// The error time is stored in whole seconds, not milliseconds. For example,
					// 1700000000123 ms becomes "1700000000".
					prepareModification("pae-VmCloneErrorTime", String.valueOf(System.currentTimeMillis() / 1000), attributesToBeModified);
				}

				updateInLdap(Util.dnToRdn(this.getItemDn(), this.ldap.getBaseDN()), attributesToBeModified.toArray(new ModificationItem[0]));

				// Update state locally.
				if (message != null && message.length() > 0) {
					this.vmCloneError = message;
					this.vmCloneErrorTime = System.currentTimeMillis() / 1000;
				}

				logger.debug("Updated VM state " + vmPath + " " + state);

			} catch (Exception e) {
				logger.debug("Unable to update VM state: " + e.getMessage(), e);
				throw e;
			}
		}

		// This runs outside ldapWriteLock, after the write. It is skipped when the write fails or
		// the transition is ignored.
		updateLdapChangeNumber();

		setState(state);
	}

	public boolean isDeleting() {
		return VmState.DELETING.equals(currentState);
	}

	/**
	 * When power-on or un-suspend has to be forced here, the result is reported as false even if
	 * the superclass saw a change.
	 */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected boolean onAlive(List ipAddresses, Map discoveredBaseConfigurationParams) {

		boolean isChanged = super.onAlive(ipAddresses, discoveredBaseConfigurationParams);

		// if vm is alive and ready to listen, then it is poweredOn
		// (sometimes we don't receive this event)
		if (!isPoweredOn()) {
			setPoweredOn(true);
			isChanged = false;
		}
		// Check if the VM is suspended and un-suspend it
		if (isSuspended()) {
			setSuspended(false);
			isChanged = false;
			// The suspended flag is also cleared through setVmSuspended, but only for AWS- or
			// CPE-provisioned machines.
			if ((getPoolInformation().isAwsProvisioned()) || (isCpeProvisioned())) {
				setVmSuspended(false);
			}
		}
		return isChanged;
	}

	/**
	 * Converts a state name to the virtual machine state.
	 * @param stateName - name of the virtual machine state
	 * @return virtual machine state, or null if the name is unknown
	 */
	public static VmState stringToState(String stateName) {

		// The match is exact and case-sensitive. Null or unknown names return null.
		for (VmState state : VM_STATES) {
			if (state.toString().equals(stateName)) {
				return state;
			}
		}
		return null;
	}

	/**
	 * A null or empty key is ignored silently.
	 */
	public void updateToLdap(String key, Object value) throws Exception {
		if (StringUtils.isEmpty(key)) {
			return;
		}
		Map<String, Object> keyValMap = new HashMap<>(1);
		keyValMap.put(key, value);
		updateToLdap(keyValMap);
	}

	/**
	 * A null or empty map is a no-op and does not bump the change number.
	 */
	public void updateToLdap(Map<String, Object> nameValues) throws Exception {
		if (nameValues == null || nameValues.isEmpty()) {
			return;
		}
		updateMachineAttrInLdap(nameValues);
		updateLdapChangeNumber();
	}

	// VM attribute accessories.

	public String getMoid() {
		return this.moid;
	}

	public String getCurrentConfig() {
		return this.currentConfig;
	}

	public long getCustomizationStartedTS() {
		return customizationStartedTS;
	}

	public long getPoweredOnForCustomizationTS() {
		return poweredOnForCustomizationTS;
	}

	public String getVmPath()
	{
		return this.vmPath;
	}

	public String getVmTemplateCustomizationSpec() {
		return this.vmTemplateCustomizationSpec;
	}

	public String getVmCreated() {
		return this.vmCreated;
	}

	public String getMachinePassword() {
		return machinePassword;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * The field is set before the VM object is updated. If updateAdamVm throws, memory and the
	 * stored VM disagree.
	 */
	public void setImageName(String imageName) throws Exception {

		this.imageName = imageName;
		VM vm = getAdamVm();
		vm.setImageName(imageName);
		updateAdamVm(vm);
	}

	public int getSchedulingPriority() {
		return schedulingPriority;
	}

	/**
	 * Each call resets recoveryCount to 0. The start time is recorded and persisted only on the
	 * first call, while recoveryStart is still 0 or less.
	 */
	public void setRecoveryStarted() {
		recoveryCount = 0;
		if (recoveryStart <= 0) {
			recoveryStart = System.currentTimeMillis();
			updateRecoveryInfoToLdap();
		}
	}

	public void setRecoveryActionStarted() {
		recoveryActionStart = System.currentTimeMillis();
	}

	public void incrementRecoveryCount() {
		recoveryCount++;
	}

	public void setRecoveryCountForPoolDeletion() {
		recoveryCount = 1000;
	}

	/**
	 * This is the only shown place that clears recoveryStart, which ends isRecoveryInProgress.
	 */
	public void setRecoverySucceeded() {
		recoveryCount = -1;
		recoveryActionStart = 0;
		recoveryStart = 0;
		recoveryFailed = false;
		updateRecoveryInfoToLdap();
	}

	public void setRecoveryFailed() {
		recoveryFailed = true;
		updateRecoveryInfoToLdap();
	}

	public int getRecoveryCount() {
		return recoveryCount;
	}

	/**
	 * With no action started this returns Integer.MAX_VALUE, so any limit compared against it
	 * counts as exceeded. Otherwise seconds are truncated: 90,900 ms gives 90.
	 */
	public int getRecoveryActionDurSecs() {
		int dur = Integer.MAX_VALUE;
		if (recoveryActionStart > 0) {
			dur = (int) ((System.currentTimeMillis() - recoveryActionStart) / 1000);
		}
		return dur;
	}

	/**
	 * Returns 0 when recovery has not started.
	 */
	public int getRecoveryTotalDurSecs() {
		int dur = 0;
		if (recoveryStart > 0) {
			dur = (int) ((System.currentTimeMillis() - recoveryStart) / 1000);
		}
		return dur;
	}

	public boolean isRecoveryInProgress() {
		return recoveryStart > 0 && recoveryFailed == false;
	}

	public boolean isRecoveryComplete() {
		return isRecoveryInProgress() && isReady();
	}

	public boolean isRecoveryFailed() {
		return recoveryFailed;
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether LDAP holds the recovery
	 * data. The start time is written in milliseconds.
	 */
	public void updateRecoveryInfoToLdap() {
		try {
			Map<String, Object> pendingChanges = new HashMap<>();
			pendingChanges.put("pae-RecoveryFailed", recoveryFailed);
			pendingChanges.put("pae-RecoveryStartTime", String.valueOf(recoveryStart));
			updateToLdap(pendingChanges);
		} catch (Exception e) {
			logger.error("Exception while updating VM recovery information: " + e);
			if (logger.isDebugEnabled()) {
				logger.debug("Exception while updating VM recovery information.", e);
			}

		}
	}

	public List<String> getAppsInstalledDNs() {
		return appsInstalledDNs;
	}

	public List<String> getAppsEntitled() {
		return appsEntitled;
	}

	public List<String> getAppsPendingInstallDNs() {
		return appsPendingInstallDNs;
	}

	public List<String> getAppsPendingUninstallDNs() {
		return appsPendingUninstallDNs;
	}

	public List<String> getAppsInErrorState() {
		return appsInErrorState;
	}

	public List<String> getAppsInUninstalledErrorState() {
		return appsInUninstalledErrorState;
	}

	public Map<String, String> getAppInstallTypes() {
		return appInstallTypes;
	}

	public Map<String, String> getAppOperationErrorDetails() {
		return appOperationErrorDetails;
	}

	public String getVmInitialSnapshotMoid() {
		return this.vmInitialSnapshotMoid;
	}

	public String getPreProvisionedDataDiskDn() {
		return this.preProvisionedDataDiskDn;
	}

	public String getVmCloneError() {
		return this.vmCloneError;
	}

	public String getVmTemplateName() {
		return this.vmTemplateName;
	}

	public long getVmCloneErrorTime() {
		return this.vmCloneErrorTime;
	}

	public void setMoid(String moid) {
		this.moid = moid;
	}

	public void setCurrentConfig(String vmCurrentConfig) {
		this.currentConfig = vmCurrentConfig;
	}

	public void setCustomizationStartedTS(long customizationStartedTS) {
		this.customizationStartedTS = customizationStartedTS;
	}

	public void setPoweredOnForCustomizationTS(long poweredOnForCustomizationTS) {
		this.poweredOnForCustomizationTS = poweredOnForCustomizationTS;
	}

	public long getLastBootTime() {
		return this.lastBootTime;
	}

	public void setLastBootTime( long lastBootTime ) {
		this.lastBootTime = lastBootTime;
	}

	public long getTimeForLogoff() {
		return timeForLogoff;
	}

	public void setTimeForLogoff(long timeForLogoff) {
		this.timeForLogoff = timeForLogoff;
	}

	public void setMarkedForLogoff(boolean value) {
		markedForLogoff = value;
	}

	public boolean isMarkedForLogoff() {
		return markedForLogoff;
	}

	public boolean isInNotificationQueue() {
		return inNotificationQueue;
	}

	public void setInNotificationQueue(boolean state) {
		inNotificationQueue = state;
	}

	public void setVmPath( String vmPath )
	{
		this.vmPath = vmPath;
	}

	public void setVmTemplateCustomizationSpec( String vmTemplateCustomizationSpec ) {
		this.vmTemplateCustomizationSpec = vmTemplateCustomizationSpec;
	}

	public void setVmSviOperationStatus(SVIConstants.SviOperationStatus vmSviOperationStatus) {
		this.vmSviOperationStatus = vmSviOperationStatus;
	}

	public void setVmSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy vmSviPendingAutoRefreshPolicy) {
		this.vmSviPendingAutoRefreshPolicy = vmSviPendingAutoRefreshPolicy;
	}

	/*
	 * Failure recovery scheduling. A smaller schedulingPriority value means
	 * a higher priority; zero is the default.
	 */
	public void raiseSchedulingPriority() {
		schedulingPriority--;
	}

	public void lowerSchedulingPriority() {
		schedulingPriority++;
	}

	public void resetSchedulingPriority() {
		schedulingPriority = 0;
	}

	/**
	 * The result is "<name>.<fqdn>", using the AD connection for a pending image when the
	 * PENDING_IMAGE key is present. It falls back to the pool's normal spec when the pending-image
	 * spec is null. If both are null, the fqdn lookup throws.
	 */
	public String getExpectedDnsName() {
		PoolInformation pool = getPoolInformation();
		if (pool == null) {
			throw new IllegalStateException("VM doesn't belong to any pool");
		}

		Map<String, String> data = getNameValuePairs();
		boolean pendingImage = data != null && data.containsKey("PENDING_IMAGE");

		AdConfig.AdConnectionSpec adConnectionSpec = pendingImage ? pool.getAdConnectionSpecPendingImage() : pool.getAdConnectionSpec();
		if (adConnectionSpec == null) {
			adConnectionSpec = pool.getAdConnectionSpec();
		}

		return String.format("%s.%s", getName(), adConnectionSpec.adConnId.fqdn);
	}

	/**
	 * The VM is assigned first and then each data disk in turn. If one disk update throws, the
	 * earlier disks stay assigned and the later ones are not.
	 */
	@Override
	public void assignVmInLdap(String userSID) throws Exception {

		// assign VM first
		super.assignVmInLdap(userSID);

		// update data disk
		List<DataDisk> dataDisks = getAllAdamDataDisks();
		if (dataDisks != null && !dataDisks.isEmpty()) {
			for (DataDisk dd : dataDisks) {

				// all disks are assigned to the same user
				dd.setUserSID(userSID);
				updateAdamDataDisk(dd);
			}
		}
	}

	/**
	 * Reconfigure a single VM device.
	 * @param statelessServiceConnection - connection to the virtual center
	 * @param vm - reference to the virtual machine
	 * @param deviceSpec - specification for the device change
	 * @throws Exception
	 */
	public static void reconfigDevice(ServiceConnection25 statelessServiceConnection, ManagedObjectReference vm, VirtualDeviceConfigSpec deviceSpec)
	throws Exception {
		reconfigDevices(statelessServiceConnection, vm, new VirtualDeviceConfigSpec[] { deviceSpec });
	}

	/**
	 * Reconfigure devices of VM in the given order and wait for the task.
	 *
	 * @param statelessServiceConnection
	 * @param vm
	 * @param deviceSpecs
	 * @throws Exception
	 */
	public static void reconfigDevices(ServiceConnection25 statelessServiceConnection, ManagedObjectReference vm, VirtualDeviceConfigSpec[] deviceSpecs)
	throws Exception {

		// All specs go into a single reconfigure task in array order. The call blocks until that
		// task completes.
		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
		vmSpec.getDeviceChange().addAll(Arrays.asList(deviceSpecs));

		ManagedObjectReference vmTask = statelessServiceConnection.reconfigVM_Task(vm, vmSpec);

		statelessServiceConnection.waitForTask(vmTask);
	}

	// Builds a tagged reference to this VM with its inventory path.
	private ManagedObjectReference createTaggedVmReference() {
		ManagedObjectReference vm = new ManagedObjectReference();
		TaggedManagedObjectReference taggedVm = new TaggedManagedObjectReference();
		taggedVm.setValue(moid);
		taggedVm.setType("VirtualMachine");
		taggedVm.setServerGuid(vm.getServerGuid());
		taggedVm.setInventoryPath(vmPath);
		return taggedVm;
	}

	/**
	 * Returns null rather than an empty list when the property cannot be read or is empty. The
	 * value is split on commas: "2000,2001" gives [2000, 2001].
	 */
	public List<Integer> getICOsDiskKeys(ServiceConnection25 sc25) {
		List<Integer> diskKeys = new ArrayList<>();

		ManagedObjectReference vm = new ManagedObjectReference();
		vm.setValue(moid);
		vm.setType("VirtualMachine");

		String imageDetails = "";
		try {
			imageDetails = (String) sc25.getProperty(vm, "config.extraConfig[\"devices.osDiskKeys\"].value");
		} catch (InvalidPropertyFaultMsg | VmException25 e) {
			logger.warn("Failed to retrieve the os disk key list for VM: " + getName());
			return null;
		}

		if (imageDetails == null || imageDetails.isEmpty()) {
			logger.warn("VM " + getName() + " has no os disk known by Instant Clone");
			return null;
		}

		String[] diskKeyList = imageDetails.split(",");

		for (String diskKeyString : diskKeyList) {
			// A non-numeric or space-padded entry such as " 2001" throws NumberFormatException out
			// of this method.
			diskKeys.add(Integer.valueOf(diskKeyString));
		}

		return diskKeys;
	}

	public List<String> getCbrcCachedDiskTypes() {
		return cbrcCachedDiskTypes;
	}

	/**
	 * Get stored configuration parameters for VM.
	 *
	 * @return the stored configuration, or the one built from the pool
	 */
	public Map<String, String> getExtraConfig() {

		// A stored map is returned as is and may be modified by the caller. Otherwise a fresh map
		// is built on every call and not cached.
		if (this.extraConfig != null) {
			return this.extraConfig;
		}

		return buildExtraConfig((Attributes) null);
	}

	// Pool configuration, overridden by the given attributes; svga.autodetect is always false.
	private Map<String, String> buildExtraConfig (Attributes attributes) {
		// The pool map is copied so the caller's edits never reach the pool. Attribute values
		// override pool values. svga.autodetect is set last, so nothing can override it.
		Map<String, String> configMap = new HashMap<>();

		Map<String, String> poolConfig = getPoolInformation().getExtraConfig();
		if (poolConfig != null) {
			configMap = new HashMap<>(poolConfig);

			if (logger.isTraceEnabled()) {
				StringBuilder log = new StringBuilder("extraConfig (from pool) for VM ");
				log.append(getNormalizedItemDn());

				for (Map.Entry<String, String> config : poolConfig.entrySet()) {
					log.append(' ').append(config.getKey());
					log.append('=').append(config.getValue());
				}

				logger.trace(log.toString());
			}
		}

		if (attributes != null) {
			getPoolInformation().readExtraConfig(configMap, attributes, getNormalizedItemDn());
		}

		configMap.put("svga.autodetect", "false");

		return configMap;
	}

	/**
	 * Checks if screen DMA configuration is unset or set to false.
	 *
	 * @return true if unset or disabled
	 */
	public boolean isScreenDMAConfigUnsetOrDisabled() {
		// An unset value counts as both disabled and enabled: with null, both this and
		// isScreenDMAConfigUnsetOrEnabled return true.
		return screenDmaConfig == null ? true : !screenDmaConfig.booleanValue();
	}

	/**
	 * Checks if screen DMA configuration is unset or set to true.
	 *
	 * @return true if unset or enabled
	 */
	public boolean isScreenDMAConfigUnsetOrEnabled() {
		return screenDmaConfig == null ? true : screenDmaConfig.booleanValue();
	}

	public void  setScreenDMAConfig (boolean flag) {
		screenDmaConfig = Boolean.valueOf(flag);
	}

	@Override
	public boolean isDirtyForNewSessions() {

		return this.dirty;
	}

	/**
	 * A missing attribute clears the matching field to null. An unparsable status only logs and
	 * leaves the previous status in place. A NamingException stops the remaining reads, so fields
	 * read before it keep their new values.
	 */
	private void readCbrcAttributes(Attributes attributes) {
		try {

			Attribute attribute = attributes.get("pae-CBRCCachedDisks");

			if (attribute == null) {
				this.setCbrcCachedDisks(null);
			} else {
				Set<Integer> cbrcCachedDisksTmp = new HashSet<>();

				// Values are parsed one by one. A bad entry is logged and skipped without dropping
				// the rest, and duplicate values collapse in the set.
				for (int i = 0; i < attribute.size(); i++) {
					Object rawValue = attribute.get(i);
					if (rawValue != null) {

						String value = rawValue.toString();
						try {
							cbrcCachedDisksTmp.add(Integer.valueOf(value));
						} catch (Exception e) {
							logger.error("Invalid value for pae-CBRCCachedDisks: " + value);
						}
					}
				}

				this.setCbrcCachedDisks(cbrcCachedDisksTmp);
			}

			attribute = attributes.get("pae-CBRCCacheRefreshLastTime");

			if (attribute == null) {
				this.setCbrcCacheRefreshLastTime(null);
			} else {
				// Only the first value of a multi-valued attribute is used.
				this.setCbrcCacheRefreshLastTime(parseLdapDate((attribute.get().toString())));
			}

			attribute = attributes.get("pae-CBRCStatus");

			if (attribute == null) {
				this.setCbrcStatus(null);
			} else {
				String value = attribute.get().toString();
				try {
					this.setCbrcStatus(CBRC_STATUS.valueOf(value));
				} catch (Exception e) {
					logger.error("Invalid value for pae-CBRCStatus: " + value);
				}
			}
		} catch (NamingException e) {

			logger.error("Problem reading VM's CBRC attributes from LDAP: " + e);
		}
	}

	/**
	 * A null status, meaning nothing was read from LDAP, counts as not disabled.
	 */
	public boolean isCbrcDisabled() {

		if (CBRC_STATUS.OFF.equals(getCbrcStatus())) {
			return true;
		}

		return false;
	}

	public CBRC_STATUS getCbrcStatus() {
		return cbrcStatus;
	}

	public long getCbrcTimeOfError() {
		return this.cbrcTimeOfError;
	}

	public long getCbrcTimeOfIncompleteConfigAttempt() {
		return this.cbrcTimeOfIncompleteConfigAttempt;
	}

	public Set<Integer> getCbrcCachedDisks() {
		return cbrcCachedDisks;
	}

	public Date getCbrcCacheRefreshLastTime() {
		return cbrcCacheRefreshLastTime;
	}

	public void setCbrcCachedDisks(Set<Integer> cbrcCachedDisks) {
		this.cbrcCachedDisks = cbrcCachedDisks;
	}

	public void setCbrcCacheRefreshLastTime(Date cbrcCacheRefreshLastTime) {
		this.cbrcCacheRefreshLastTime = cbrcCacheRefreshLastTime;
	}
}
