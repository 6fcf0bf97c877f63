package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.solbevo.vdi.aws.workspace.schedulers.AwsWorkspaceFederatedTask;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.workspaces.model.RunningMode;

public class PoolInformation extends InformationBase {
	private static final Logger log = Logger.getLogger(PoolInformation.class);
	private static final LdapContextManager ldap = LdapContextManager.getInstance();

	private final Map<String, VmInformation> memberVms = Collections.synchronizedMap(new HashMap<String, VmInformation>());
	private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;

	public Desktop.Protocols getDefaultProtocol() {
		if (serverProtocolDefault != null) {
			// valueOf throws IllegalArgumentException if the stored protocol is not the exact name
			// of a Desktop.Protocols constant.
			return Desktop.Protocols.valueOf(serverProtocolDefault);
		}

		return null;
	}

	private DesktopPool.Image pendingImage = new DesktopPool.Image();
	private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();
	private String accessGroupObjectGUID = null;
	private String serverGroupObjectGUID = null;
	private String desktopPoolObjectGUID = null;
	private String desktopPoolCN = null;
	private String uemServerDN = null;
	private List<String> computeProfile = null;
	private List<String> pendingComputeProfile = null;
	private int vmMinimumCount = 0;
	private int vmMaximumCount = 0;
	private int vmHeadroomCount = 0;
	private String customSpecDn;

	private Map<String, String> customSpec;
	private Map<String, String> pendingServerPoolFlagsMap = new HashMap<>();
	private Map<String, String> unprimedItVmMap = Collections.emptyMap();
	private String serverProtocolDefault = null;
	private String avManagerGuid = null;
	private String directory = null;
	private String bundle = null;
	private String currentImageTagDN = null;
	private String awsWorkspaceRunningMode = null;
	private String awsEncryptedWorkspaceKey = null;
	private Map<String, String> powerSchedules;
	private boolean isScheduledForSuspend = true;
	private int maxIdleSessionTime = 0;
	private long lastPowerScheduleTimestamp = 0;
	private List<String> netLabelSpecs;
	private List<String> storageSpecs;
	private List<String> workloadContainerSpecs;
	private boolean proactiveDataCollectionEnabled = false;
	private String proactiveDataCollectionTarget = null;
	private String proactiveDataCollectionDatastore = null;
	private String proactiveDataCollectionFolderPath = null;
	private int proactiveDataCollectionThreshold = 0;
	private Map<String,String> pendingPushImageAttributes;
	private boolean cloudManaged = false;
	private final String denormalizedPoolDN;
	private String sessionTimeOut;
	private boolean foreverSessionEnabled  = false;
	private SVIPersistentDiskSpec persistentDiskSpec;
	private boolean entraSsoEnabled = false;
	private Map<String, String> nvpLists;

	public boolean isCloudManaged() {
		return cloudManaged;
	}

	public void setCloudManaged(boolean cloudManaged) {
		this.cloudManaged = cloudManaged;
	}

	public void updatePendingImageProgress(Integer overallPercentage) {
		try {
			VDIContext ctx = VDIContextFactory.defaultVDIContext();
			AdamPoolManager.getInstance().updatePendingImageProgress(ctx, this.getName(), overallPercentage);
		} catch (ADAMServerException e) {
			log.warn("Cannot update the ldap entry for pending image progress of pool: " + this.getName() + " due to problem: " +  e.getMessage());
		}
	}

	public Optional<String> getDenormalizedCN() {
		// Empty when no name can be taken from denormalizedPoolDN.
		return Optional.ofNullable(Util.nameFromDn(denormalizedPoolDN));
	}

	/**
	 * Checks whether the VM population of this pool is provisioned up front.
	 *
	 * @return True if the minimum or headroom count equals the maximum count
	 */
	public boolean isUpFrontProvisioning() {
		// For example, min 5, headroom 10 and max 10 count as up front, because headroom already
		// reaches the maximum.
		return vmMinimumCount == vmMaximumCount || vmHeadroomCount == vmMaximumCount;
	}
	
	public String getAccessGroupObjectGUID() {
		return accessGroupObjectGUID;
	}

	public String getServerGroupObjectGUID() {
		return serverGroupObjectGUID;
	}

	public String getDesktopPoolObjectGUID() {
		return desktopPoolObjectGUID;
	}

	public String getDesktopPoolCN() {
		return desktopPoolCN;
	}

	private boolean isLocalPowerOnEligible() {
		// Power-on goes to the control provider unless the pool is GRID-enabled, persistent and
		// NGVC-provisioned at once. Those pools only publish POWERING_ON here.
		return !isGRIDEnabled()
				|| !getPoolType().isPersistent()
				|| !getPoolType().isNgvcProvisioned();
	}

	public void handlePowerOnAction(VmInformation pos) {
		if (isLocalPowerOnEligible()) {
			getDesktopTracker().controlProvider.powerOnVm(pos.getItemDn(), getControllerDN(), true);
		} else {
			try {
				pos.publishStateChange(VmInformation.VmState.POWERING_ON);
			} catch (Exception e) {
				// A failed publish is only logged; the wait for power-on below still runs.
				log.warn("Failed to publish VM state of VM: {} to POWERING_ON", pos.getMoid());
			}
		}
		if (isAwsProvisioned()) {
			// Both paths wait up to 300000 ms, which is five minutes.
			pos.powerOnAwsWorkspace(300000L);
		} else {
			pos.waitForPowerOn(300000L);
		}
	}

	public String getSessionTimeOut() {
		return sessionTimeOut;
	}

	public void setSessionTimeOut(String sessionTimeOut) {
		this.sessionTimeOut = sessionTimeOut;
	}

	public boolean isForeverSessionEnabled() {
		return foreverSessionEnabled;
	}


	public boolean isSelectivePush() {
		// && binds tighter than ||, so a held parent image reported by ngvcOperation is enough on
		// its own, even when pendingImage is null. ngvcOperation itself must therefore never be
		// null.
		return pendingImage != null && pendingImage.getParentImageState() == DesktopPool.ImageState.READY_HELD || ngvcOperation.isPendingParentImageHeld();
	}

	public String getAvManagerGuid() {
		return avManagerGuid;
	}
	
	public SVIPersistentDiskSpec getPersistentDiskSpec() {
		return this.persistentDiskSpec;
	}

	/**
	 * Get the number of VMs that are disabled by admin and cannot send action to them
	 * @return number of disabled by admin VMs within this pool
	 */
	public int getDisabledVmCount() {
		Collection<VmInformation> vmsInPool = memberVms.values();
		int count = 0;
		for(VmInformation vm : vmsInPool) {
			if(vm.isDisabledByAdmin()) {
				count++;
			}
		}
		return count;
	}

	public String getDirectory() {
		return directory;
	}

	public String getBundle() {
		return bundle;
	}

	public String getImageTagDn() {
		return currentImageTagDN;
	}

	public String getAwsWorkspaceRunningMode() {
		return awsWorkspaceRunningMode;
	}

	public boolean isAwsManualRunningMode() {
		// A null running mode never matches, so it gives false.
		return RunningMode.MANUAL.toString().equals(getAwsWorkspaceRunningMode());
	}
	
	public String getAwsEncryptedWorkspaceKey() {
		return awsEncryptedWorkspaceKey;
	}

	public Map<String, String> getPowerSchedules() {
		return powerSchedules;
	}

	/**
	 * Updates the schedule state of the pool and persists it in LDAP.
	 * Calls that do not change the state are ignored.
	 * @param isScheduledForSuspend pool desktops are scheduled for suspend
	 */
	public void setScheduledForSuspend(boolean isScheduledForSuspend) {
		if (!lockForWrite()) {
			log.warn("Unable to acquire write lock on pool {} for setScheduledForSuspend", getName());
		}
		
		try {
			// Setting the current value again causes no LDAP write.
			if (this.isScheduledForSuspend != isScheduledForSuspend) {
				this.isScheduledForSuspend = isScheduledForSuspend;
				log.debug("Pool {} is now scheduled for {}", getName(), isScheduledForSuspend ? "suspend" : "resume");

				// Persist schedule value in LDAP.
				setScheduledForSuspendLdap(isScheduledForSuspend);
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 *  Persist pool entry table schedule value into LDAP.
	 */
	private void setScheduledForSuspendLdap(boolean isScheduledForSuspend) {
		DirContext context = null;
		try {
			context = ldap.getLdapContext();
			String itemRdn = Util.dnToRdn(getNormalizedItemDn(), ldap.getBaseDN());
			BasicAttribute attribute = new BasicAttribute("pae-ServerPoolFlags");
			// Stored as a name=value entry, for example "isScheduledForSuspend=1".
			// parseScheduledForSuspendLdap reads it back from the server pool flags.
			String attrVal = "isScheduledForSuspend" + "=" +(isScheduledForSuspend ? "1" : "0");
			attribute.add(attrVal);
			ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
			context.modifyAttributes(itemRdn, new ModificationItem[] { mi });
			log.debug("{} for pool {} is updated to {}", "pae-ServerPoolFlags", getName(), attrVal);
		} catch (Exception e) {
			log.error("Unable to update {} for pool {} in LDAP", "pae-ServerPoolFlags", getName(), e);
		} finally {
			Util.closeContext(context, true);
		}
	}

	/**
	 * Return true for suspend.
	 * Return false for resume.
	 */
	public boolean isScheduledForSuspend() {
		return isScheduledForSuspend;
	}

	/**
	 * Parse isScheduledForSuspend (schedule info) from LDAP.
	 */
	private void parseScheduledForSuspendLdap() {

		// With no power schedules the pool is never scheduled for suspend, and the stored flag is
		// not consulted.
		if (powerSchedules == null) {
			isScheduledForSuspend = false;
			return;
		}

		if (log.isTraceEnabled()) {
			for (Map.Entry<String, String> attr : getServerPoolFlagsMap().entrySet()) {
				log.trace("pool {} {} for {}={}", getName(),
						"pae-ServerPoolFlags", attr.getKey(), attr.getValue());
			}
		}

		String isSuspendedStr = getServerPoolFlagsMap().get("isScheduledForSuspend");
		if (isSuspendedStr != null) {
			// Any stored value other than exactly "0" means suspend, so both "1" and an unexpected
			// value like "yes" read as suspend.
			boolean isSuspended = !isSuspendedStr.equals("0");
			if (isScheduledForSuspend != isSuspended) {
				isScheduledForSuspend = isSuspended;
				log.debug("Pool {} scheduled for {}.", getName(), isScheduledForSuspend ? "suspend" : "resume");
			}
		} else {
			log.trace("Failed to find server pool flag {} for pool {}.", "isScheduledForSuspend", getName());
			// No value found in LDAP. Check schedule.
			isScheduledForSuspend = AwsWorkspaceFederatedTask.isPoolScheduledForSuspend(this);
			// Persist the schedule value in LDAP.
			setScheduledForSuspendLdap(isScheduledForSuspend);
		}
	}

	/**
	 * Every failure is logged and swallowed, so callers receive null rather than an exception.
	 */
	public Map<String, String> fetchCustomSpec() throws Exception {

		Map<String, String> attributes = null;
		DirContext context = null;
		try {
			context = ldap.getLdapContext();
			Attributes attributesContext =
					context.getAttributes(Util.dnToRdn(customSpecDn, ldap.getBaseDN()), new String[]{"pae-NameValuePair"});
			attributes = Util.processNameValuePairAttr(attributesContext, null, "pae-NameValuePair", true, false, false);

		} catch (Exception e){
			log.error("Unable to get the Custom Spec for pool {}", e.getMessage());
			log.debug("Problem fetching the Custom Spec", e);
		} finally {
			Util.closeContext(context, false);
		}

		return attributes;
	}

	/** Returns the cached custom spec Name-Value Pairs of the pool.
	 *
	 * @return the custom spec nvp-name, nvp-value map
	 */
	public Map<String,String> getCustomSpec() {
		return customSpec;
	}

	/**
	 * Return true when the legacy cp pairing mode is configured for the pool.
	 */
	public boolean useOldCPPairing() {
		if(nvpLists == null) {
			log.trace("Failed to fetch nvp for pool {} to determine cp-pairing-mode, defaulting to 1", getName());
			return false;
		}

		// Only an explicit "0" selects the legacy pairing. A missing key defaults to "1", which
		// gives false.
		boolean userOldCPPairing = nvpLists.getOrDefault("cp-pairing-mode", "1").equals("0") ? true : false;
		log.trace("cp-pairing-mode value for pool {} is {}", getName(), userOldCPPairing);
		return userOldCPPairing;
	}

	/**
	 * Gets the NVP value for the given key, or null when no NVPs are loaded.
	 */
	public String getNVPValue(String nvpKey){
		return nvpLists != null ? nvpLists.get(nvpKey) : null;
	}

	public boolean isAwsProvisioned() {
		if (poolType != null && poolType.isAwsCoreProvisioned() == true) {
			return true;
		}

		// Machines are created in the AWS environment
		if (getDirectory() != null && getBundle() != null) {
			return true;
		}

		return false;
	}

	public boolean isCpeProvisioned() {
		return poolType != null && poolType.isCpeProvisioned();
	}

	public boolean isCpeRDSProvisioned() {
		return poolType != null && poolType.isCpeRDSProvisioned();
	}

	public boolean isVCManaged() {
		return poolType != null && poolType.isVcManaged();
	}
	
	public int getMaxIdleSessionTimeMins() {
		// Integer division truncates, so 150 gives 2 and anything under 60 gives 0.
		return maxIdleSessionTime / 60;
	}

	public boolean isFarmOrManualPool() {
		return isFarm() || isManualPool() || isUnmanagedManualPool();
	}

	public long getLastPowerScheduleTimestamp() {
		return lastPowerScheduleTimestamp;
	}
	
	public void setLastPowerScheduleTimestamp(long lastPowerScheduleTimestamp) {
		this.lastPowerScheduleTimestamp = lastPowerScheduleTimestamp;
	}
	
	public List<String> getNetLabelSpecs() {
		return netLabelSpecs;
	}

	public List<String> getStorageSpecs() {
		return storageSpecs;
	}

	public List<String> getWorkloadContainerSpecs() {
		return workloadContainerSpecs;
	}

	private void parseProactiveDataCollectionTarget() {
		if (StringUtils.isEmpty(proactiveDataCollectionTarget)) {
			return;
		}

		// proactiveDataCollectionTarget holds the datastore and an optional folder path, separated by "=|="
		String[] targets = StringUtils.split(proactiveDataCollectionTarget, "=|=");

		proactiveDataCollectionDatastore = targets[0];
		if (targets.length > 1) {
			proactiveDataCollectionFolderPath = targets[1];
		}
	}

	private void parseProactiveDataCollectionThreshold(Attributes poolEntry) {
		proactiveDataCollectionThreshold = parseIntAttr(poolEntry, "pae-ProactiveDataCollectionThreshold", 80, proactiveDataCollectionThreshold);
		// Accepted range is 1 to 95 inclusive; anything else, for example 0 or 99, falls back to
		// 80.
		if (proactiveDataCollectionThreshold < 1 || proactiveDataCollectionThreshold > 95) {
			log.trace("Invalid proactiveDataCollectionThreshold detected {}. Using default {}", proactiveDataCollectionThreshold, 80);
			proactiveDataCollectionThreshold = 80;
		}
	}

	public boolean isProactiveDataCollection() {
		return proactiveDataCollectionEnabled;
	}

	public void setProactiveDataCollection(boolean proactiveDataCollectionEnabled) {
		this.proactiveDataCollectionEnabled = proactiveDataCollectionEnabled;
	}

	public String getProactiveDataCollectionDatastore() {
		return proactiveDataCollectionDatastore;
	}

	public void setProactiveDataCollectionDatastore(String proactiveDataCollectionDatastore) {
		this.proactiveDataCollectionDatastore = proactiveDataCollectionDatastore;
	}

	public String getProactiveDataCollectionFolderPath() {
		return proactiveDataCollectionFolderPath;
	}

	public void setProactiveDataCollectionFolderPath(String proactiveDataCollectionFolderPath) {
		this.proactiveDataCollectionFolderPath = proactiveDataCollectionFolderPath;
	}

	public double getProactiveDataCollectionThreshold() {
		// The stored int percentage is widened to double.
		return proactiveDataCollectionThreshold;
	}

	public void setProactiveDataCollectionThreshold(int proactiveDataCollectionThreshold) {
		this.proactiveDataCollectionThreshold = proactiveDataCollectionThreshold;
	}

	public Map<String, String> getPendingPushImageAttributes() {
		return pendingPushImageAttributes;
	}

	public String getAwsPendingBundleId() {
		Map<String, String> pendingAttributes = getPendingPushImageAttributes();

		if (pendingAttributes == null || pendingAttributes.isEmpty()) {
			return null;
		}

		return pendingAttributes.getOrDefault("pendingBundleId", null);
	}

	public String getAwsPendingImageId() {
		Map<String, String> pendingAttributes = getPendingPushImageAttributes();

		if (pendingAttributes == null || pendingAttributes.isEmpty()) {
			return null;
		}

		return pendingAttributes.getOrDefault("pendingImageId", null);
	}

	public Map<String, String> getUnprimedItVmMap() {
		return unprimedItVmMap;
	}

	public Map<String, String> getPendingServerPoolFlagsMap() {
		return pendingServerPoolFlagsMap;
	}

	public String getUemServerDN() {
		return uemServerDN;
	}

	public boolean isUEMServerConfigured() {
		// Both null and "" count as not configured.
		return !StringUtils.isEmpty(uemServerDN);
	}

	public boolean isGoldenImagePool(String goldenImageUuid) {
		// goldenImageUuid must not be null, because it is dereferenced whenever the
		// golden-image-guid flag is present.
		return !getServerPoolFlagsMap().isEmpty() && getServerPoolFlagsMap().containsKey("golden-image-guid") && goldenImageUuid.equals(getServerPoolFlagsMap().get("golden-image-guid"));
	}

	/**
	 * Decides whether a machine should be powered on, based on the machines
	 * found, the pool type and whether the pool is an AWS pool without spare.
	 */
	private boolean shouldPowerOnMachine(Set<MachineInformation> returnSet,
	                             PoolType poolType,
	                             boolean isAwsPoolWithoutSpare) {
		// An empty machine set triggers power-on only for VC-managed pools that are not
		// VC-provisioned, or for AWS pools without spare.
		boolean isVcManagedAndNotProvisionedAndEmpty =
				returnSet.isEmpty() && poolType.isVcManaged() && !poolType.isVcProvisioned();

		boolean isAwsPoolWithoutSpareAndEmpty =
				isAwsPoolWithoutSpare && returnSet.isEmpty();

		// For an AWS pool without spare, multi-session alone is enough, whatever machines were
		// found.
		boolean isAwsPoolWithoutSpareAndMultiSessionAllowed =
				isAwsPoolWithoutSpare && getMultiSessionAllowed();

		return isVcManagedAndNotProvisionedAndEmpty ||
				isAwsPoolWithoutSpareAndEmpty ||
				isAwsPoolWithoutSpareAndMultiSessionAllowed;
	}

	public List<String> getComputeProfile() {
		return computeProfile;
	}

	public List<String> getPendingComputeProfile() {
		return pendingComputeProfile;
	}

	public boolean isEntraSsoEnabled() {
		return entraSsoEnabled;
	}

	public void setEntraSsoEnabled(boolean entraSsoEnabled) {
		this.entraSsoEnabled = entraSsoEnabled;
	}
}
