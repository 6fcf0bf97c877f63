package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.AdServiceManager;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.SVIDatastore;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.HostRuntimeInfo;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import org.apache.commons.lang3.StringUtils;

/**
 * Broker-side view of one desktop pool's settings, its member VMs and machines, and its
 * provisioning error flags. Most getters hand out the field itself, so callers share the live
 * object.
 */
public class PoolInformation extends InformationBase {
	private static final Logger log = Logger.getLogger(PoolInformation.class);
	private static final EventLogger events = new EventLogger();

	private static final LdapContextManager ldap = LdapContextManager.getInstance();

	private final Object membershipChangeLock = new Object();

	private final Map<String, VmInformation> memberVms = Collections.synchronizedMap(new HashMap<>());

	private final Map<String, MachineInformation> memberMachines = Collections.synchronizedMap(new HashMap<>());

	private final ErrorState errorState = new ErrorState();

	private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;

	private String sviVmParentVM = null;

	private String currentParentVMMoid = null;

	private String sviVmSnapshot = null;

	private String sviVmSnapshotMOID = null;

	private int sviVmCurrentImage = VM.ImageType.UNSET_IMAGE.getType();

	private String sviVmRefreshPolicy = null;

	private int emptySessionTimeout = 1;

	private boolean emptySessionLogoff = false;

	private int preLaunchSessionTimeout = 10;

	private Map<String, String> extraConfig = new HashMap<>();

	private int vcGraphicsType = 0;

	private String ngvcDomainConnectionDN = null;

	private String domainConnectionDNPendingImage;

	private AdConfig.AdConnectionSpec adConnectionSpec;

	private AdConfig.AdConnectionSpec adConnectionSpecPendingImage;

	private String adDomainSite = null;

	private String containterPathRDN = null;

	private String pendingContainerPathRDN = null;

	private String displayName = null;

	private boolean ignoreADServiceError = false;

	private DesktopPool.Image currentImage = new DesktopPool.Image();

	private DesktopPool.Image pendingImage = new DesktopPool.Image();

	private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();

	private int ngvcFinalUnpublishRetryCount = 0;

	private String postSyncScriptAndParams = null;

	private String powerOffScriptAndParams = null;

	private boolean sysprepDomainJoinEnabled = false;

	private String unprimedCluster;

	private String unprimedReplicaDatastore = null;

	List<SVIDatastore> unprimedDatastores = new ArrayList<>();

	private String vmFolder = null;

	private int vmMinimumCount = 0;

	private int vmMaximumCount = 0;

	private int vmHeadroomCount = 0;

	private String vmPowerPolicy = "";

	private String vmDeletePolicy = "";

	private String vmTemplateName = "";

	private String controllerDN = "";

	private String vmTemplateCustomizationSpec = "";

	private String vmTemplateUpdatePolicy = "";

	private String vmNamePrefix = "";

	private String vmResourcePool = "";

	private List<String> vmDatastores = new ArrayList<>();

	private List<SVIDatastore> sviDatastores = new ArrayList<>();

	private List<SVIDataStoreSpec> sviDatastoreSpecs = new ArrayList<>();

	private String sviReplicaDatastore = null;

	private int vmDisconnectTimeout = 0;

	private int vmGracePeriod = 120;

	private boolean isDisabled = false;

	private boolean startClonedVMs = true;

	private boolean assignOnFirstLogon = true;

	private boolean allowMultipleAssignments = false;

	private boolean forceFullRefresh = false;

	private String adminFolderDN = null;

	private VmInformation.VmState vmPostCloneState = VmInformation.VmState.READY;

	private boolean checkpointEnabled = true;

	private String svi_datastore_selection_algorithm = null;

	/**
	 * A failure to read the pool from the directory, or a pool that is missing, gives false. A
	 * resource pool that cannot be found on vCenter throws instead, so callers must handle both
	 * outcomes.
	 */
	public boolean isPoolResourceValidForSVI() throws Exception {
		VDIContext defaultCtx = null;
		DesktopPool pool = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			pool = AdamPoolManager.getInstance().getByDN(defaultCtx, getItemDn());
		} catch (Exception e) {
			log.error("Failed to retrieve information for pool " + getName() + ": " + e.getMessage(), e);
			return false;
		} finally {
			// The directory context is released before the vCenter lookup, so it is never held
			// during the remote call.
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
		if (pool == null) {
			log.error("Unable to retrieve information for pool " + getName());
			return false;
		}

		ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN())
				.getServiceConnection();

		ManagedObjectReference poolRef = serviceConnection.findManagedObject(getVmResourcePool());
		if (poolRef == null) {
			throw new VmException25(
					"Resource cluster '" + getVmResourcePool() + "' not found for pool: " + getName());
		}
		return true;
	}

	/**
	 * Throws VmException25 when the resource pool path cannot be found on the pool's vCenter. The
	 * host loop only runs when the pool's owner is a cluster or a standalone compute resource; for
	 * any other owner type the method returns true without checking hosts.
	 */
	public boolean isPoolResourceUseable() throws Exception {
		ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN())
				.getServiceConnection();

		ManagedObjectReference poolRef = serviceConnection.findManagedObject(getVmResourcePool());
		if (poolRef == null) {
			throw new VmException25(
					"Resource cluster '" + getVmResourcePool() + "' not found for pool: " + getName());
		}

		// The "owner" of a resource pool is the compute resource it belongs to, and that resource
		// holds the host list.
		ManagedObjectReference resourcesRef = (ManagedObjectReference) serviceConnection.getProperty(poolRef, "owner");

		if ((resourcesRef.getType().equals("ClusterComputeResource"))
				|| (resourcesRef.getType().equals("ComputeResource"))) {

			ArrayOfManagedObjectReference hostVal = (ArrayOfManagedObjectReference) serviceConnection
					.getProperty(resourcesRef, "host");

			List<ManagedObjectReference> hosts = hostVal.getManagedObjectReference();
			for (ManagedObjectReference host : hosts) {

				HostRuntimeInfo runtimeInfo = (HostRuntimeInfo) serviceConnection.getProperty(host, "summary.runtime");
				String hostConnState = runtimeInfo.getConnectionState().value();

				if ((runtimeInfo.isInMaintenanceMode() == false)
						&& (!StringUtils.equalsIgnoreCase(hostConnState, "disconnected"))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This returns the live list, so changes made by callers change the pool's own state.
	 */
	public List<String> getVmDatastores() {
		return vmDatastores;
	}

	public List<SVIDatastore> getSviDatastores() {
		return sviDatastores;
	}

	public String getSviReplicaDatastore() {
		return sviReplicaDatastore;
	}

	public PoolType getPoolType() {
		return poolType;
	}

	public List<SVIDataStoreSpec> getSviDatastoreSpecs() {
		return sviDatastoreSpecs;
	}

	public String getSviVmParentVM() {
		return sviVmParentVM;
	}

	public String getCurrentParentVMMoid() {
		return currentParentVMMoid;
	}

	public String getSviVmSnapshot() {
		return sviVmSnapshot;
	}

	public String getSviVmSnapshotMOID() {
		return sviVmSnapshotMOID;
	}

	public int getSviVmCurrentImage() {
		return sviVmCurrentImage;
	}

	public String getSviVmRefreshPolicy() {
		return sviVmRefreshPolicy;
	}

	/**
	 * Only null falls back to the broker-wide default. An empty URL is returned unchanged.
	 */
	public String getEffectiveVCOpsServerURL() {
		String vcopsServerURL = getVCOpsServerURL();
		if (vcopsServerURL != null) {
			return vcopsServerURL;
		}
		return PoolManager.GetPoolManager().getDefaultVCOpsServerURL();
	}

	public String getEffectiveMirageServerURL() {
		// The override flag alone picks the source, so a pool with the override set returns its
		// own URL even if that URL is null.
		if (getMirageOverrideURL()) {
			return getMirageServerURL();
		} else {
			return PoolManager.GetPoolManager().getDefaultMirageServerURL();
		}
	}

	public String getVmFolder() {
		return vmFolder;
	}

	public int getVmMinimumCount() {
		return vmMinimumCount;
	}

	public int getVmMaximumCount() {
		return vmMaximumCount;
	}

	public int getVmHeadroomCount() {
		return vmHeadroomCount;
	}

	public String getVmPowerPolicy() {
		return vmPowerPolicy;
	}

	public VmInformation.VmState getVmPostCloneState() {
		return vmPostCloneState;
	}

	public String getVmDeletePolicy() {
		return vmDeletePolicy;
	}

	public String getVmTemplateName() {
		return vmTemplateName;
	}

	/**
	 * The vCenter DN is the controller DN, so both getters always agree.
	 */
	public String getVmVCDN() {
		return this.getControllerDN();
	}

	public String getControllerDN() {
		return controllerDN;
	}

	public String getVmTemplateCustomizationSpec() {
		return vmTemplateCustomizationSpec;
	}

	public String getVmTemplateUpdatePolicy() {
		return vmTemplateUpdatePolicy;
	}

	public String getVmNamePrefix() {
		return vmNamePrefix;
	}

	public String getVmResourcePool() {
		return vmResourcePool;
	}

	public int getVmDisconnectTimeout() {
		return vmDisconnectTimeout;
	}

	public int getVmGracePeriod() {
		return vmGracePeriod;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public int getEmptySessionTimeout() {
		return emptySessionTimeout;
	}

	public boolean getEmptySessionLogoff() {
		return emptySessionLogoff;
	}

	public int getPreLaunchSessionTimeout() {
		return preLaunchSessionTimeout;
	}

	// Determines if the pool is a non-persistent pool.
	public boolean isSingleUse() {
		// The policy names are compared without regard to case. Any other delete policy, including
		// an empty one, counts as persistent.
		return ("deleteonuse".equalsIgnoreCase(vmDeletePolicy) || "refreshonuse".equalsIgnoreCase(vmDeletePolicy));
	}

	private volatile Boolean isLinuxOnly = null;

	// Return true if this looks like a Linux pool. The check is quick and
	// fail-safe: the pool counts as Linux only if all of its members are
	// unmanaged machines with a Linux OS version. The result is cached.
	public boolean isLinuxOnly() {
		// Once a result has been computed it is reused. When the read lock cannot be taken, false
		// is returned but not stored, so the next call tries again.
		Boolean result = isLinuxOnly;
		if (result == null) {
			if (lockForRead()) {
				try {
					result = !findNonLinuxMember();
					isLinuxOnly = result;
				} finally {
					releaseReadLock();
				}
			} else {
				log.error("Could not lock pool for read - assuming isLinuxOnly=false");
				result = false;
			}
		}
		if (log.isTraceEnabled()) {
			log.trace(this.getStringID() + ": isLinuxOnly=" + result);
		}
		return result;
	}

	/**
	 * Returns true when the pool must not be treated as Linux-only. Any doubt gives true: an empty
	 * pool, any VM member, a machine that is not an unmanaged machine, or an OS version that is
	 * missing or not numeric.
	 */
	private boolean findNonLinuxMember() {
		if (memberMachines.size() == 0) {
			// Empty pool - treat as non-linux since might have types added
			if (log.isTraceEnabled()) {
				log.trace(this.getStringID() + " has no machines, not Linux");
			}
			return true;
		}

		if (memberVms.size() > 0) {
			// Pool with VMs - treat as non-Linux
			if (log.isTraceEnabled()) {
				log.trace(this.getStringID() + " has one or more VMs, not Linux");
			}
			return true;
		}

		// Every member must be an unmanaged machine of non-Windows type
		for (MachineInformation mi : memberMachines.values()) {
			if (mi instanceof UnManagedMachineInformation umi) {
				String osVersion = umi.getOsVersion();
				int ver = -1;
				try {
					ver = osVersion != null ? Integer.parseInt(osVersion) : -1;
				} catch (NumberFormatException x) {
					// Ignore
				}
				// Worked values: null or "abc" becomes -1 and counts as unknown, "5" counts as
				// Windows, and "120" passes as Linux. Only versions of 100 or more pass.
				if (ver < 0) {
					if (log.isTraceEnabled()) {
						log.trace(this.getStringID() + " has invalid OS version " + osVersion + " for "
								+ mi.getStringID() + ", assume not Linux");
					}
					return true;
				} else if (ver < 100) {
					if (log.isTraceEnabled()) {
						log.trace(this.getStringID() + " has Windows OS version " + ver + " for " + mi.getStringID()
								+ ", not Linux");
					}
					return true;
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace(this.getStringID() + " has unexpected machine type for " + mi.getStringID()
							+ ", assume not Linux");
				}
				return true;
			}
		}

		return false;
	}

	public boolean isStartClonedVMs() {
		return startClonedVMs;
	}

	public String getErrors() {
		return errorState.toString();
	}

	public boolean isInError(String[] errors) {
		return errorState.inError(errors);
	}

	/**
	 * Error names are matched without regard to case. An unknown name is still recorded in the
	 * error state but raises no event.
	 */
	public void setError(String error) {
		this.errorState.setError(error);

		EventType ev = null;
		if ("config".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_CONFIG_SET;
		} else if ("disk".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_DISK_SET;
		} else if ("license".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_LICENCE_SET;
		} else if ("networking".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_NETWORKING_SET;
		} else if ("resource".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_RESOURCE_SET;
		} else if ("timeout".equalsIgnoreCase(error)) {
			ev = EventType.BROKER_PROVISIONING_ERROR_TIMEOUT_CUSTOMIZATION_SET;
		} else {
			log.error("error state does not have an associated event to raise:" + error);
		}

		if (ev != null) {
			Event event = events.create(ev);
			event.put(EventAttribute.PROP_POOL_ID, this.getName());
			events.send(event);
		}
	}

	/**
	 * The event is sent only for errors that are set right now, so clearing an error that is not
	 * set stays silent. The state is cleared only after the loop, because the inError check needs
	 * the old state.
	 */
	public void clearErrors(String[] errors) {
		for (String error : errors) {
			if (this.errorState.inError(error)) {
				EventType ev = null;
				if ("config".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_CONFIG_CLEARED;
				} else if ("disk".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_DISK_CLEARED;
				} else if ("license".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_LICENCE_CLEARED;
				} else if ("networking".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_NETWORKING_CLEARED;
				} else if ("resource".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_RESOURCE_CLEARED;
				} else if ("timeout".equalsIgnoreCase(error)) {
					ev = EventType.BROKER_PROVISIONING_ERROR_TIMEOUT_CUSTOMIZATION_CLEARED;
				} else {
					log.error("error state does not have an associated event to raise:" + error);
				}

				if (ev != null) {
					Event event = events.create(ev);
					event.put(EventAttribute.PROP_POOL_ID, this.getName());
					events.send(event);
				}
			}
		}
		this.errorState.clearErrors(errors);
	}

	public String getAdminFolderDN() {
		return adminFolderDN;
	}

	public boolean isAssignAtFirstLogonAllowed() {
		return assignOnFirstLogon;
	}

	public boolean isAllowMultipleAssignments() {
		return allowMultipleAssignments;
	}

	// Adds the VM's DN to the pool's membership attribute
	public void modifyLdapMembership(String vmDn, DirContext context) throws NamingException {
		// ADD_ATTRIBUTE appends the VM's DN to the multi-valued pae-MemberDN attribute. The
		// existing values are not replaced.
		ModificationItem poolModification = new ModificationItem(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute("pae-MemberDN", vmDn));

		// Keep the full RDN to pass to Modify(), since it expects a relative
		// DN.
		final String poolRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());

		log.trace("About to update pool membership for VM: " + vmDn);
		// This lock only orders membership updates made through this object. Writers that use
		// other instances or other processes are not covered by it.
		synchronized (membershipChangeLock) {
			log.trace("Got lock to update pool membership for VM: " + vmDn);
			context.modifyAttributes(poolRdn, new ModificationItem[] { poolModification });
			log.trace("Finished updating pool membership for VM: " + vmDn);
		}
	}

	public Map<String, String> getExtraConfig() {
		return extraConfig;
	}

	public boolean isGRIDEnabled() {
		return (vcGraphicsType == 1);
	}

	public String getNgvcDomainConnectionDN() {
		return ngvcDomainConnectionDN;
	}

	public String getPendingNgvcDomainConnectionDN() {
		return domainConnectionDNPendingImage;
	}

	public String getPendingContainerPathRDN() {
		return pendingContainerPathRDN;
	}

	public AdConfig.AdConnectionSpec getAdConnectionSpec() {
		return adConnectionSpec;
	}

	public AdConfig.AdConnectionSpec getAdConnectionSpecPendingImage() {
		return adConnectionSpecPendingImage;
	}

	public String getAdDomainSite() {
		return adDomainSite;
	}

	/**
	 * A null site skips the check. A site that fails the check is still stored; only a warning is
	 * logged. The check uses the current NGVC domain connection DN, so that DN should be set
	 * first.
	 */
	public void setAdDomainSite(String newSite) {
		// log a warning if we think site name is probably invalid
		if (newSite != null && !AdServiceManager.getInstance().isValidAdSite(ngvcDomainConnectionDN, newSite)) {
			log.warn("Pool {} configured with invalid pae-AdDomainSite {}. "
					+ "Please verify site name for NGVC domain account {}",
					new Object[] { displayName, newSite, ngvcDomainConnectionDN });
		}
		adDomainSite = newSite;
	}

	public String getContainerPathRDN() {
		return containterPathRDN;
	}

	public boolean ignoreADServiceError() {
		return ignoreADServiceError;
	}

	public DesktopPool.Image getCurrentImage() {
		return currentImage;
	}

	public DesktopPool.Image getPendingImage() {
		return pendingImage;
	}

	public DesktopPool.NgvcOperation getNgvcOperation() {
		return ngvcOperation;
	}

	public int getNgvcFinalUnpublishRetryCount() {
		return ngvcFinalUnpublishRetryCount;
	}

	/**
	 * Post-increment returns the count from before this call. The first call returns 0 and leaves
	 * the count at 1.
	 */
	public int incrementNgvcFinalUnpublishRetryCount() {
		return ngvcFinalUnpublishRetryCount++;
	}

	public String getPostSyncScriptAndParams() {
		return postSyncScriptAndParams;
	}

	public String getPowerOffScriptAndParams() {
		return powerOffScriptAndParams;
	}

	public boolean isSysprepDomainJoinEnabled() {
		return sysprepDomainJoinEnabled;
	}

	public String getUnprimedCluster() {
		return unprimedCluster;
	}

	public String getUnprimedReplicaDatastore() {
		return unprimedReplicaDatastore;
	}

	public List<SVIDatastore> getUnprimedDatastores() {
		return unprimedDatastores;
	}

	// Parses the name=value pairs of pae-VirtualCenterExtraConfig into the
	// given map; malformed entries are logged and skipped.
	public void readExtraConfig(Map<String, String> configToAddTo, Attributes attrs, String itemDn) {
		// Values are split at the first '=': "a=b=c" gives key "a" and value "b=c", and "k=" gives
		// key "k" with an empty value. A later duplicate key overwrites an earlier one. When the
		// attribute is absent, the map is left unchanged.
		List<String> extraConfigNVPairs = Util.processMultiStringAttr(attrs, itemDn, "pae-VirtualCenterExtraConfig",
				false);

		if (extraConfigNVPairs != null) {
			for (String nvp : extraConfigNVPairs) {
				int index = nvp.indexOf('=');
				// An index of -1 means there is no '='. An index of 0 means the name is empty.
				// Both are rejected.
				if (index < 1) {
					log.error("The extraConfig value \"" + nvp + "\" is not a valid name value pair (value ignored).");
				} else {
					String keyName = nvp.substring(0, index);
					String keyValue = nvp.substring(index + 1);
					configToAddTo.put(keyName, keyValue);
				}
			}
		}
	}

	private Boolean isVC4xOnward = null;

	/**
	 * The answer is computed once and cached. A version string that cannot be compared is cached
	 * as false. Errors from getting the driver or the version string are not caught here, and in
	 * that case nothing is cached.
	 */
	public boolean isVC4xOnward() {
		if (null == isVC4xOnward) {
			// The cast assumes this pool's driver is a VirtualCenterDriver.
			VirtualCenterDriver vcDriver = (VirtualCenterDriver) this.getDriver();
			ServiceConnection25 vcConn = vcDriver.getServiceConnection();
			String version = vcConn.getProductVersion();
			try {
				isVC4xOnward = (VCUtils.compareVersions(version, "4.0.0") >= 0);
			} catch (Exception e) {
				// versions that cannot be compared are treated as older than 4.0
				isVC4xOnward = false;
			}
		}
		return isVC4xOnward;
	}

	public boolean isCheckpointEnabled() {
		return this.checkpointEnabled;
	}

	public String getSviDatastoreSelectionAlgorithm() {
		return svi_datastore_selection_algorithm;
	}

	public boolean isForceFullRefresh() {
		return forceFullRefresh;
	}

	/**
	 * A plain manual pool also counts as individual when it has exactly one member VM. That result
	 * changes as VMs join or leave.
	 */
	public boolean isIndividualManualPool() {
		if (this.poolType == PoolType.SINGLE_FREE_TYPE) {
			return true;
		} else if (this.poolType == PoolType.FREE_TYPE && this.memberVms.size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isManualPool() {
		return (this.poolType == PoolType.STICKY_FREE_TYPE || this.poolType == PoolType.FREE_TYPE);
	}

	public boolean isUnmanagedManualPool() {
		return (this.poolType == PoolType.STICKY_FREE_UNMANAGED_TYPE
				|| this.poolType == PoolType.FREE_UNMANAGED_TYPE);
	}

	/**
	 * True for both the managed and the unmanaged manual pool types.
	 */
	public boolean isManuallyManagedPool() {
		return (isManualPool() || isUnmanagedManualPool());
	}

}
