package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.ProvisioningScheme;
import com.solbevo.vdi.adamwrapper.adam.AdamEntityManager;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds a desktop pool's settings as read from its directory entry. All updates go through
 * applyLdapChanges under the write lock.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class PoolInformation extends InformationBase {
	private static final Logger log = Logger.getLogger(PoolInformation.class);

    // This type is in effect until pae-ServerPoolType is first read, including for the CPE check
    // early in the first apply.
    private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;

    private Map<String, String> extraConfig = new HashMap<>();
    private int vcGraphicsType = 0;

    private String ngvcDomainConnectionDN = null;
    private String domainConnectionDNPendingImage;
    private AdConfig.AdConnectionSpec adConnectionSpec;
    private AdConfig.AdConnectionSpec adConnectionSpecPendingImage;
    private String adDomainSite = null;
    private String containterPathRDN = null;
    private String pendingContainerPathRDN = null;
    private boolean ignoreADServiceError = false;

    private DesktopPool.Image currentImage = new DesktopPool.Image();
    private DesktopPool.Image pendingImage = new DesktopPool.Image();

    private String postSyncScriptAndParams = null;
    private String powerOffScriptAndParams = null;

    @SuppressWarnings("FieldMayBeFinal")
    private String unprimedCluster;

    @SuppressWarnings("FieldMayBeFinal")
    private List<String> netLabelSpecs;

    @SuppressWarnings("FieldMayBeFinal")
    private List<String> storageSpecs;

    @SuppressWarnings("FieldMayBeFinal")
    private List<String> workloadContainerSpecs;

    @SuppressWarnings("FieldMayBeFinal")
    private String itTemplatePassword;

    @SuppressWarnings("FieldMayBeFinal")
    private String pendingImagePassword;

    @SuppressWarnings("FieldMayBeFinal")
    private String primingComputerAccount;

    @SuppressWarnings("FieldMayBeFinal")
    private boolean holdCustomization = false;

    private boolean poolConfigChanged = false;

    @SuppressWarnings("FieldMayBeFinal")
    private String serverGroupObjectGUID = null;

    @SuppressWarnings("FieldMayBeFinal")
    private String desktopPoolObjectGUID = null;

    @SuppressWarnings("FieldMayBeFinal")
    private String uemServerDN = null;

    private String vmFolder = null;

    private String vmPowerPolicy = "";
    @SuppressWarnings("FieldMayBeFinal")
    private String vmDeletePolicy = "";
    private int vmDirtyPolicy = 0;

    @SuppressWarnings("FieldMayBeFinal")
    private String vmTemplateName = "";
    @SuppressWarnings("FieldMayBeFinal")
    private String controllerDN = "";
    @SuppressWarnings("FieldMayBeFinal")
    private String vmCreatedDate = "";

    private String vmTemplateCustomizationSpec = "";
    private String customSpecDn;
    private Map<String, String> customSpec;

    @SuppressWarnings("FieldMayBeFinal")
    private String vmTemplateUpdatePolicy = "";
    private String vmNamePrefix = "";
    private String vmResourcePool = "";
    private List<String> vmDatastores = new ArrayList<>();
    private String vmSDRSCluster = null;
    private List<String> memberDns = new ArrayList<>();
    @SuppressWarnings("FieldMayBeFinal")
    private String vmReferralTemplate = "";
    private int vmDisconnectTimeout = 0;
    // Several initialisers (120, 10080, 1, 10) match the defaults passed to the parse calls, so
    // keep the two in step.
    private int vmGracePeriod = 120;

    private boolean isDisabled = false;
    /** Whether cloned VMs are started. */
    private boolean startClonedVMs = true;

    private boolean provisioningEnabled = true;
    private boolean provisioningSuspendedOnError = true;

    /** Support VTPM */
    @SuppressWarnings("FieldMayBeFinal")
    private boolean addVirtualTPM = false;

    @SuppressWarnings("FieldMayBeFinal")
    private String vgpuRamThreshold;

    @SuppressWarnings("FieldMayBeFinal")
    private String provisionScheme;

    private boolean recoveryDisabled = false;
    private boolean assignOnFirstLogon = true;
    private boolean allowMultipleAssignments = false;
    @SuppressWarnings("FieldMayBeFinal")
    private boolean vaaiEnable = false;
    private boolean cbrcEnable = false;
    private int cbrcCacheRefreshInterval = 10080;
    @SuppressWarnings("FieldMayBeFinal")
    private String description = null;
    @SuppressWarnings("FieldMayBeFinal")
    private String displayName = null;

    @SuppressWarnings("FieldMayBeFinal")
    private boolean multiSessionAllowed = false;

    @SuppressWarnings("FieldMayBeFinal")
    private boolean userResetAllowed = false;

    @SuppressWarnings("FieldMayBeFinal")
    private String vmDnsSuffix = null; // Retrieved from pae-VmDnsSuffix

    private String sviVmParentVM = null;
    private String currentParentVMMoid = null;
    private String pendingParentVMMoid = null;
    private String pendingParentVMSnapshotMoid = null;
    private String sviVmSnapshot = null;
    private String sviVmSnapshotMOID = null;
    private int sviVmCurrentImage = VM.ImageType.UNSET_IMAGE.getType();
    private String sviVmRefreshPolicy = null;
    private String vmProvError = null;
    private String pendingImageError = null;
    private long vmProvErrorTime = 0;
    private boolean vmPoolCalculatedValues = false;
    private Map<String, String> serverPoolFlagsMap = new HashMap<>();

    /** Pending (to become current) server pool flags */
    private Map<String, String> pendingServerPoolFlagsMap = new HashMap<>();

    // The map starts as the immutable empty map and is only ever replaced, never filled in place.
    private Map<String, String> unprimedItVmMap = Collections.emptyMap();

    private String postProvisionState = null;

    private int emptySessionTimeout = 1;
    private boolean emptySessionLogoff = false;
    private int preLaunchSessionTimeout = 10;

    /** Maximum RDS sessions, read only for automated farms. */
    private String rdsMaxSessions = null;

    // This is also the default passed when parsing pae-ApplicationRemotingEnabled.
    private int SESSION_TYPE_DESKTOP = 0;

    /** The supported session types */
    private int supportedSessionType = SESSION_TYPE_DESKTOP;

    private String avManagerGuid = null;

    private String directory = null;
    private String bundle = null;
    private String awsWorkspaceRunningMode = null;
    private String awsEncryptedWorkspaceKey = null;
    private Map<String, String> powerSchedules;

    private int maxIdleSessionTime = 0;

    private boolean proactiveDataCollectionEnabled = false;
    private String proactiveDataCollectionTarget = null;

    private Map<String, String> pendingPushImageAttributes;

    // This double-brace initialiser creates an anonymous HashSet subclass; the default cached disk
    // types are just OS.
    private Set<CBRC_DISK_TYPE> cbrcCachedDiskTypes = new HashSet<CBRC_DISK_TYPE>() {
        {
            add(CBRC_DISK_TYPE.OS);
        }
    };

    // VM is both the parse default and the fallback for an unrecognised scope.
    private static final TpsScope DEFAULT_TPS_SCOPE = TpsScope.VM;
    private TpsScope tpsScope = DEFAULT_TPS_SCOPE;
    private String poolTpsSalt = null;

    @SuppressWarnings("FieldMayBeFinal")
    private boolean markedForDelete = false;

    private boolean forceFullRefresh = false;
    private String adminFolderDN = null;


    /**
     * Applies the pool's directory attributes to this record while holding the write lock.
     */
    protected void applyLdapChanges(Attributes poolEntry) throws Exception {

        // The lock is taken outside the try block, so the finally block only releases a lock that
        // was actually acquired; a failed acquire throws before any field is touched.
        if (!lockForWrite()) {
            log.fatal("Unable to acquire write lock on pool recalculate - " + getItemDn());
            throw new Exception("Unable to acquire write lock on pool recalculate - " + getItemDn());
        }

        // This is cleared before any attribute is read in this apply.
        poolConfigChanged = false;
        try {
            Attribute attr;

            // The GUID is read only while it is still null, so later changes to it in the entry
            // are ignored.
            if (serverGroupObjectGUID == null)
                serverGroupObjectGUID = Utility.getObjectGUID(poolEntry);

            nvpLists = Util.processNameValuePairAttr(poolEntry, getNormalizedItemDn(), "pae-NameValuePair", true);

            isDisabled = parseBooleanAttr(poolEntry, "pae-Disabled", false, isDisabled);
            startClonedVMs = parseBooleanAttr(poolEntry, "pae-VmStartClone", true, startClonedVMs);
            provisioningEnabled = parseBooleanAttr(poolEntry, "pae-VmProvEnabled", true, provisioningEnabled);
            provisioningSuspendedOnError = parseBooleanAttr(poolEntry, "pae-VmProvSuspendOnError", true,
                    provisioningSuspendedOnError);
            addVirtualTPM = parseBooleanAttr(poolEntry, "pae-AddVirtualTPM", false, addVirtualTPM);

            vgpuRamThreshold = parseStringAttr(poolEntry, "pae-HostRamThresholdForVgpuPool", null, vgpuRamThreshold);
            provisionScheme = parseStringAttr(poolEntry, "pae-ProvisionScheme", ProvisioningScheme.SMART.toString(), provisionScheme);
            itTemplatePassword = parseStringAttr(poolEntry, "pae-PasswordAttr", null,
                    itTemplatePassword);

            pendingImagePassword = parseStringAttr(poolEntry, "pae-PendingImagePasswordAttr", null,
                    pendingImagePassword);

            primingComputerAccount = parseStringAttr(poolEntry, "pae-PrimingComputerAccount", null,
                    primingComputerAccount);

            // This check uses the pool type left from the previous apply, because
            // pae-ServerPoolType is read further down; on the first apply it is
            // FREE_UNMANAGED_TYPE. Moving this block below the type parsing changes which pools
            // read the capacity server DN.
            if (poolType.isCpeProvisioned()) {
                capacityProviderDN = parseStringAttr(poolEntry, "pae-CapacityServerDN", null, capacityProviderDN);
                if(source == null) {
                    source = getCpSource();
                }
            }

            recoveryDisabled = parseBooleanAttr(poolEntry, "pae-RecoveryDisabled", false, recoveryDisabled);
            checkpointEnabled = parseBooleanAttr(poolEntry, "pae-CheckpointEnabled", true, checkpointEnabled);
            cloudManaged = parseBooleanAttr(poolEntry, "pae-CloudManaged", false, cloudManaged);

            // Set the 'forever' session timeout if default idle timeout is set to zero
            foreverSessionEnabled = "0".equals(Util.processStringAttr(poolEntry, "pae-UserIdleTimeout"));
            // Any value other than "0", including a missing attribute, gives "-1".
            sessionTimeOut = foreverSessionEnabled ? "0" : "-1";

            attr = poolEntry.get("pae-ServerPoolType");
            if (attr != null) {
                String newTypeS = attr.get().toString().trim();
                // A non-numeric value throws NumberFormatException and aborts the rest of the
                // apply; the finally block still releases the lock.
                int newType = Integer.parseInt(newTypeS);
                if (poolType == null || newType != poolType.getCode()) {
                    poolType = PoolType.get(newType);
                    log.debug("Pool::" + getItemDn() + "::poolType is now " + newType + " (" + poolType + ")");
                }
            }

            attr = poolEntry.get("pae-VmPath");
            if (attr != null) {
                // A trailing slash is appended before the comparison, so "/dc/vm/Pool" is stored
                // as "/dc/vm/Pool/". If the attribute is absent, the previous folder is kept.
                String newFolder = attr.get().toString().trim() + "/";
                if (!newFolder.equals(vmFolder)) {
                    log.debug("Pool::" + getItemDn() + "::vmFolder is now " + newFolder);
                    vmFolder = newFolder;
                }
            }

            recalculatePoolSizing(poolEntry);

            attr = poolEntry.get("pae-VmPowerPolicy");
            if (attr != null) {
                String newPolicy = attr.get().toString().trim();

                if (!newPolicy.equals(vmPowerPolicy)) {
                    log.debug("Pool::" + getItemDn() + "::vmPowerPolicy is now " + newPolicy);
                    vmPowerPolicy = newPolicy;
                }
            }

            attr = poolEntry.get("pae-VmDeletePolicy");
            // Unlike most string attributes here, a missing delete policy clears the field to "",
            // and the log shows it as NONE.
            String newPolicy = attr == null ? "" : attr.get().toString().trim();
            if (!newPolicy.equals(vmDeletePolicy)) {
                log.debug("Pool::" + getItemDn() + "::vmDeletePolicy is now "
                        + (newPolicy.length() == 0 ? "NONE" : newPolicy));
                vmDeletePolicy = newPolicy;
            }

            attr = poolEntry.get("pae-VmTemplateName");
            if (attr != null) {
                String newTemplateName = attr.get().toString().trim();
                if (!newTemplateName.equals(vmTemplateName)) {
                    log.debug("Pool::" + getItemDn() + "::vmTemplateName is now " + newTemplateName);
                    vmTemplateName = newTemplateName;
                }
            }

            attr = poolEntry.get("pae-VmTemplateCustomizeSpec");
            // A missing attribute, or one with a null value, resets the spec to null, even though
            // the field starts as "".
            if (attr != null && attr.get() != null) {
                String newTemplateCustomizationSpec = attr.get().toString().trim();
                if (!newTemplateCustomizationSpec.equals(vmTemplateCustomizationSpec)) {
                    log.debug(
                            "Pool::" + getItemDn() + "::vmTemplateCustomizationSpec is now " + newTemplateCustomizationSpec);
                    vmTemplateCustomizationSpec = newTemplateCustomizationSpec;
                }
            } else if (vmTemplateCustomizationSpec != null) {
                log.debug("Pool::" + getItemDn() + "::vmTemplateCustomizationSpec is now <Not Set>");
                vmTemplateCustomizationSpec = null;
            }

            String newCustomSpecDn = parseStringAttr(poolEntry, "pae-CustomizationSpecificationDN", null, customSpecDn);
            if (newCustomSpecDn != null && !newCustomSpecDn.equals(customSpecDn)) {
                customSpecDn = newCustomSpecDn;
            } else if (customSpecDn != null && newCustomSpecDn == null) {
                log.debug("Pool::" + getItemDn() + "::customSpecDn is now <Not Set>");
                customSpecDn = null;
                customSpec = null;
            }

            attr = poolEntry.get("pae-VmTemplateUpdatePolicy");
            if (attr != null) {
                String newTemplateUpdatePolicy = attr.get().toString().trim();
                if (!newTemplateUpdatePolicy.equals(vmTemplateUpdatePolicy)) {
                    log.debug(
                            "Pool::" + getItemDn() + "::vmTemplateUpdatePolicy is now " + newTemplateUpdatePolicy);
                    vmTemplateUpdatePolicy = newTemplateUpdatePolicy;
                }
            }

            attr = poolEntry.get("pae-VmNamePrefix");
            if (attr != null) {
                String newNamePrefix = attr.get().toString().trim();
                if (!newNamePrefix.equals(vmNamePrefix)) {
                    log.debug("Pool::" + getItemDn() + "::vmNamePrefix is now " + newNamePrefix);
                    vmNamePrefix = newNamePrefix;
                }
            }

            attr = poolEntry.get("pae-VmResourcePool");
            if (attr != null) {
                String newResourcePool = attr.get().toString().trim();
                if (!newResourcePool.equals(vmResourcePool)) {
                    log.debug("Pool::" + getItemDn() + "::vmResourcePool is now " + newResourcePool);
                    // The MOID is refreshed only when the resource pool value differs from the
                    // stored one.
                    vmResourcePool = Utility.extractValueFromKeyValuePair(newResourcePool);
                    // Refresh the resource pool MOID
                    updateRpMoid();
                }
            }

            attr = poolEntry.get("pae-VmDataStore");
            if (attr != null) {
                List<String> newDatastoreList = new ArrayList<>();
                for (int i = 0; i < attr.size(); ++i) {
                    Object value = attr.get(i);
                    if (value != null)
                        newDatastoreList.add(value.toString());
                }
                // The log fires only when the count changes, so replacing one datastore with
                // another is not logged. Null values are skipped, and the list is always replaced.
                if (newDatastoreList.size() != vmDatastores.size())
                    log.debug("Pool::" + getItemDn() + "::vmDatastore list has now " + newDatastoreList.size()
                            + " datastores");
                vmDatastores = newDatastoreList;
            }

            vmSDRSCluster = parseStringAttr(poolEntry, "pae-VmSdrsCluster", null, vmSDRSCluster);

            List<String> newMemberDns = AdamEntityManager.getListAttr(poolEntry, getItemDn(),
                    "(&(objectClass=pae-ServerPool))", "pae-MemberDN");
            List<String> newNormalizedmemberDns = new ArrayList<>();
            // Get normalised device DN to avoid case-related problems later.
            for (String dn : newMemberDns) {
                newNormalizedmemberDns.add(Util.normaliseDN(dn));
            }

            memberDns = newNormalizedmemberDns;
            if ( poolType != null && (poolType.isSviProvisioned() || poolType.isNgvcProvisioned()||poolType.isCpeProvisioned()) ){
                parseSviDatastores(poolEntry);

                attr = poolEntry.get("pae-SVIVmDatastoreSelectionAlgorithm");
                if (attr != null) {
                    String literal = attr.get().toString().trim();
                    if (!StringUtils.equals(literal, svi_datastore_selection_algorithm)) {
                        log.debug("Pool::"+ getItemDn() +"::Datastore selection algorithm is now " + literal);
                        svi_datastore_selection_algorithm = literal;
                    }
                }

                attr = poolEntry.get("pae-SVIRollingRefitMinReadyVM");
                if(attr != null) {
                    String attrMinReadyVM = attr.get().toString().trim();

                    // A malformed value is logged and treated as 0 rather than aborting the apply.
                    int minReadyVM = 0;
                    try {
                        minReadyVM = Integer.parseInt(attrMinReadyVM);
                    } catch (NumberFormatException nfe) {
                        log.error("Pool::"+ getItemDn() + "::Invalid value for pae-SVIRollingRefitMinReadyVM, default to 0");
                        minReadyVM = 0;
                    }
                    sviRollingRefitMinReadyVM = minReadyVM;
                }

                Map<String, String> newServerPoolFlagsMap = Util.processNameValuePairsAttr(poolEntry, getItemDn(), "pae-ServerPoolFlags", false);
                // A null result keeps the previous flags map.
                if (null != newServerPoolFlagsMap) {
                    serverPoolFlagsMap = newServerPoolFlagsMap;
                }

                Map<String, String> newUnPrimedItVmMap = Util.processNameValuePairsAttr(poolEntry, getItemDn(), "pae-UnprimedItVmDetails", false);
                if (newUnPrimedItVmMap != null) {
                    unprimedItVmMap = newUnPrimedItVmMap;
                }

                forceFullRefresh = Util.getBoolNVP(newServerPoolFlagsMap, "forceFullRefresh", false);
            }

            vmReferralTemplate = parseStringAttr(poolEntry, "pae-VmReferralTemplate", "", vmReferralTemplate);
            vmCreatedDate = parseStringAttr(poolEntry, "pae-VmCreated", "", vmCreatedDate);

            attr = poolEntry.get("pae-VCDN");
            if (attr != null) {
                String newVCDN = Util.normaliseDN(attr.get().toString().trim());
                if (!newVCDN.equals(getVmVCDN())) {
                    log.debug("Pool::" + getItemDn() + "::controllerDN is now " + newVCDN);
                    controllerDN = newVCDN;
                }
            }

            // Both pae-VCDN and pae-CapacityServerDN write controllerDN, and this one runs second,
            // so when both attributes are present the capacity server DN wins.
            attr = poolEntry.get("pae-CapacityServerDN");
            if (attr != null) {
                String newServerDN = Util.normaliseDN(attr.get().toString().trim());
                if (!newServerDN.equals(getControllerDN())) {
                    log.debug("Pool::{}::controllerDN is now {}", new Object[]{getItemDn(), newServerDN});
                    controllerDN = newServerDN;
                }
            }

            vmDisconnectTimeout = parseIntAttr(poolEntry,"pae-OptDisconnectLimitTimeout", 0, vmDisconnectTimeout);

            vmGracePeriod = parseIntAttr(poolEntry, "pae-OptSuspendTimeout", 120, vmGracePeriod);

            // These SVI values are overwritten only when their attribute is present; removing an
            // attribute from the entry leaves the previous value in place.
            attr = poolEntry.get("pae-SVIVmParentVM");
            if (attr != null) {
                sviVmParentVM = attr.get().toString();

            }

            attr = poolEntry.get("pae-CurrentParentVmMOID");
            if (attr != null) {
                currentParentVMMoid = attr.get().toString();

            }

            attr = poolEntry.get("pae-PendingParentVmMOID");
            if (attr != null) {
                pendingParentVMMoid = attr.get().toString();
            }

            attr = poolEntry.get("pae-PendingParentVMSnapshotMOID");
            if (attr != null) {
                pendingParentVMSnapshotMoid = attr.get().toString();
            }

            attr = poolEntry.get("pae-SVIVmSnapshot");
            if (attr != null) {
                sviVmSnapshot = attr.get().toString();

            }

            attr = poolEntry.get("pae-SVIVmSnapshotMOID");
            if (attr != null) {
                sviVmSnapshotMOID = attr.get().toString();

            }

            attr = poolEntry.get("pae-SVIVmCurrentImage");
            if (attr != null) {
                // Integer.valueOf throws on a non-numeric value, which aborts the rest of the
                // apply.
                sviVmCurrentImage = Integer.valueOf(attr.get().toString());

            }

            attr = poolEntry.get("pae-SVIVmRefreshPolicy");
            if (attr != null) {
                sviVmRefreshPolicy = attr.get().toString();

            }
            // A missing attribute clears the admin folder, and setAccessGroupObjectGUID is called
            // on every apply, including with null.
            attr = poolEntry.get("pae-AdminFolderDN");
            if (attr != null) {
                adminFolderDN = attr.get().toString();
            }else {
                adminFolderDN =  null;
            }
            setAccessGroupObjectGUID(adminFolderDN);

            processCommonLdapUpdate(poolEntry);
            attr = poolEntry.get("pae-ServerPoolPostProvisioningState");
            if (attr != null) {
                String state = attr.get().toString().trim();
                VmInformation.VmState newState = VmInformation.stringToState(state);
                if (vmPostCloneState != newState) {
                    // An unrecognised state string maps to READY.
                    if (newState == null) {
                        vmPostCloneState = VmInformation.VmState.READY;
                    } else {
                        vmPostCloneState = newState;
                    }
                    log.debug("Pool::" + getItemDn() + "::PostProvisioningState is now " + vmPostCloneState);
                }
            }

            assignOnFirstLogon = parseBooleanAttr(poolEntry,"pae-ServerPoolAssignOnFirstLogon", true, assignOnFirstLogon);

            allowMultipleAssignments = parseBooleanAttr(poolEntry, "pae-AllowMultipleAssignments", false, allowMultipleAssignments);
            // This must run after assignOnFirstLogon is parsed: allowing multiple assignments
            // always overrides the attribute and forces assign-on-first-logon off.
            if (allowMultipleAssignments && assignOnFirstLogon) {
                log.trace("Set assignOnFirstLogon to false as allowMultipleAssignments is true.");
                assignOnFirstLogon = false;
            }
            vaaiEnable = parseBooleanAttr(poolEntry,"pae-UseNativeSnapshot", false, vaaiEnable);
            cbrcEnable = parseBooleanAttr(poolEntry, "pae-CBRCEnable", false, cbrcEnable);
            cbrcCacheRefreshInterval = parseIntAttr(poolEntry, "pae-CBRCCacheRefreshInterval", 10080, cbrcCacheRefreshInterval); //10080 = 1 week = 60*24*7
            attr = poolEntry.get("pae-CBRCCacheRefreshBlackout");
                  // The set stays null when the attribute is absent, so setBlackoutPeriods
                  // receives null rather than an empty set.
                  Set<String> set = null;
            if (attr != null) {
                set = new HashSet<>();
                for (int i = 0; i < attr.size(); i++) {
                    Object o = attr.get(i);
                    if (o != null) {
                        String s = o.toString();
                        set.add(s);
                    }
                }
            }
            setBlackoutPeriods(set);
            attr = poolEntry.get("pae-CBRCCachedDiskTypes");

            if (attr != null) {
                Set<CBRC_DISK_TYPE> disks = new HashSet<>();
                for (int i = 0; i < attr.size(); i++) {
                    Object o = attr.get(i);
                    if (o != null) {
                        String s = o.toString();
                        try {
                            // valueOf rejects unknown names; each bad value is logged and skipped
                            // while the valid ones are kept. If every value is invalid, the result
                            // is an empty set, and that empty set replaces the OS default.
                            disks.add(CBRC_DISK_TYPE.valueOf(s));
                        } catch (Exception e) {
                            log.error("Invalid value for pae-CBRCCachedDiskTypes: " + s);
                        }
                    }
                }
                if (!disks.equals(cbrcCachedDiskTypes)) {
                    log.debug("Pool::" + getItemDn() + "::cbrcCachedDiskTypes is now " + disks);
                    cbrcCachedDiskTypes = disks;
                }
            }

            // The current scope is passed as the fallback value. An unknown name falls back to VM
            // with an error log instead of failing the apply.
            final String tpsScopeStr = parseStringAttr(poolEntry, "pae-TransparentPageSharingScope", DEFAULT_TPS_SCOPE.toString(), tpsScope.toString());
            TpsScope newScope;
            try {
                newScope = TpsScope.valueOf(tpsScopeStr);
            } catch(IllegalArgumentException e) {
                newScope = DEFAULT_TPS_SCOPE;
                log.error("Invalid value for pae-TransparentPageSharingScope: " + tpsScopeStr + ", using default instead: " + newScope);
            }
            // The salt is recomputed only when the scope changes, so a POOL-scoped pool keeps its
            // old salt even if its cn or the cluster GUID changes. For example, cn "Pool1" and
            // cluster GUID "ABC" give the salt "pool1-abc".
            if(tpsScope != newScope) {
                tpsScope = newScope;

                switch(tpsScope) {
                    case VM:
                        poolTpsSalt = null;
                        break;
                    case POOL:
                        poolTpsSalt = getCn().toLowerCase() + "-" + DesktopTracker.getInstance().getClusterGuid().toLowerCase();
                        break;
                    case POD:
                        poolTpsSalt = DesktopTracker.getInstance().getClusterGuid().toLowerCase();
                        break;
                    case GLOBAL:
                        // Every pool with GLOBAL scope gets the same constant salt.
                        poolTpsSalt = "global-salt-value-set-by-View";
                        break;
                    default:
                        log.error("Unhandled pool tpsScope: " + tpsScope + ", treating as: " + TpsScope.VM);
                        poolTpsSalt = null;
                        break;
                }
            }

            markedForDelete = parseBooleanAttr(poolEntry, "pae-MarkedForDelete", false, markedForDelete);

            /*
             * Name reuse is allowed by default for SVI, NGVC and AWS provisioned pools
             */
            boolean nameReuseDefault = (poolType != null) && (poolType.isSviProvisioned()
                    || poolType.isNgvcProvisioned()
                    || isAwsProvisioned());
            vmNameReuseAllowed = parseBooleanAttr(poolEntry, "pae-VmNameReuseAllowed", nameReuseDefault, vmNameReuseAllowed);
            description = parseStringAttr(poolEntry, "Description", null, description);
            displayName = parseStringAttr(poolEntry, "pae-DisplayName", null, displayName);
            multiSessionAllowed = parseBooleanAttr(poolEntry, "pae-MultiSessionAllowed", false, multiSessionAllowed);
            userResetAllowed = parseBooleanAttr(poolEntry, "pae-UserResetAllowed", false, userResetAllowed);

            vmDnsSuffix = parseStringAttr(poolEntry, "pae-VmDnsSuffix", null, vmDnsSuffix);

            vmProvError = parseStringAttr(poolEntry, "pae-VmProvError", null, vmProvError);
            pendingImageError = parseStringAttr(poolEntry, "pae-PendingParentImageErrorMessage", null, pendingImageError);
            vmProvErrorTime = parseLongAttr(poolEntry, "pae-VmProvErrorTime", 0L, vmProvErrorTime);

            vmPoolCalculatedValues = parseBooleanAttr(poolEntry, "pae-VmPoolCalculatedValues", true, vmPoolCalculatedValues);
            postProvisionState = parseStringAttr(poolEntry, "pae-ServerPoolPostProvisioningState", null, postProvisionState);
            holdCustomization = parseBooleanAttr(poolEntry, "pae-HoldCustomization", false, holdCustomization);
            emptySessionTimeout = parseIntAttr(poolEntry, "pae-OptEmptyLimitTimeout", 1, emptySessionTimeout);
            emptySessionLogoff = parseBooleanAttr(poolEntry, "pae-OptLogoffEmptySessionOnTimeout", false, emptySessionLogoff);
            preLaunchSessionTimeout = parseIntAttr(poolEntry, "pae-OptPreLaunchLimitTimeout", 10, preLaunchSessionTimeout);
            seSparseFormatEnable = parseBooleanAttr(poolEntry, "pae-useSeSparseFormat", false, seSparseFormatEnable);

            directory   = parseStringAttr(poolEntry, "pae-Directory", null, directory);
            bundle      = parseStringAttr(poolEntry, "pae-Bundle", null, bundle);
            awsWorkspaceRunningMode = parseStringAttr(poolEntry, "pae-RunningMode", null, awsWorkspaceRunningMode);

            awsEncryptedWorkspaceKey = parseStringAttr(poolEntry,"pae-WorkspaceEncryptKey", null,awsEncryptedWorkspaceKey);
            powerSchedules = Util.processNameValuePairAttr(poolEntry,null,"pae-PowerSchedule", false);
            maxIdleSessionTime = parseIntAttr(poolEntry, "pae-TimeoutInSec", 0, maxIdleSessionTime);

            if (isAwsProvisioned() || poolType.isCpeProvisioned()){
                serverPoolFlagsMap = Util.processNameValuePairsAttr(poolEntry, getItemDn(), "pae-ServerPoolFlags", false);
                // The MAC list is split on bare commas without trimming, so "aa,bb" maps two
                // addresses, while "aa, bb" maps "aa" and " bb".
                String commaSeparatedMacAddresses = serverPoolFlagsMap.get("internal-template-mac");
                if(commaSeparatedMacAddresses!=null) {
                    DesktopTracker.getInstance().putMacToPoolInfoMapping(commaSeparatedMacAddresses.split(","), this);
                }
                parseScheduledForSuspendLdap();
            }

            proactiveDataCollectionEnabled = parseBooleanAttr(poolEntry, "pae-ProactiveDataCollectionEnabled", false,  proactiveDataCollectionEnabled);
            proactiveDataCollectionTarget = parseStringAttr(poolEntry, "pae-ProactiveDataCollectionTarget", null,  proactiveDataCollectionTarget);
            parseProactiveDataCollectionTarget();
            parseProactiveDataCollectionThreshold(poolEntry);

            attr = poolEntry.get("pae-SeSparseThreshold");
            if (attr != null) {
                String thresholdS = attr.get().toString().trim();
                // Long.parseLong throws on a non-numeric value, which aborts the rest of the
                // apply.
                long newThreshold = Long.parseLong(thresholdS);

                if (newThreshold != seSparseThreshold) {
                    seSparseThreshold = newThreshold;
                    if(log.isDebugEnabled())
                        log.debug("Pool::"+ getItemDn() +"::SE Sparse threshold is now " + seSparseThreshold + " bytes.");
                }
            }

            vmDirtyPolicy = parseIntAttr(poolEntry, "pae-DirtyVmPolicy", 0, vmDirtyPolicy);

            netLabelSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-VMNetworkLabelAttributes",false);
            netLabelAssigner.processNetworkLabelSpecs(netLabelSpecs, getNormalizedItemDn());

            storageSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-VmDatastore",false);
            workloadContainerSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-WorkloadContainer", false);
            spbmProfileId = parseStringAttr(poolEntry, "pae-SpbmProfileId", null, spbmProfileId);
            useVSAN = parseBooleanAttr(poolEntry, "pae-useVSAN", false, useVSAN);

            // A fresh map replaces the old one, so keys removed from the entry do not linger.
            Map<String,String> newExtraConfig = new HashMap<>();
            readExtraConfig(newExtraConfig, poolEntry, getItemDn());
            extraConfig = newExtraConfig;

            vcGraphicsType = parseIntAttr(poolEntry, "pae-VirtualCenterGraphicsType", 0, vcGraphicsType);


            // The site and container changes are worked out before the domain connection block, so
            // the AD connection spec is rebuilt when either changes even if pae-NgvcAdDN stays the
            // same.
            String newSite = parseStringAttr(poolEntry, "pae-AdDomainSite", null, adDomainSite);
            boolean siteChanged = !StringUtils.equals(newSite, adDomainSite);
            if (siteChanged) {
                setAdDomainSite(newSite);
            }

            String containerDn = parseStringAttr(poolEntry, "pae-ContainterPath", null, containterPathRDN);
            boolean containerPathRDNChanged = !StringUtils.equals(containerDn, containterPathRDN);
            // The container path is stored before the connection spec is built below, so the spec
            // always uses the value from this entry.
            containterPathRDN = containerDn;

            String dnFromLdap = parseStringAttr(poolEntry, "pae-NgvcAdDN", null, ngvcDomainConnectionDN );
            if (dnFromLdap != null) {
                if (!dnFromLdap.equals(ngvcDomainConnectionDN) || siteChanged || containerPathRDNChanged) {
                    ngvcDomainConnectionDN = dnFromLdap;

                    adConnectionSpec = CpeHelper.buildAdConnectionSpec(ngvcDomainConnectionDN, containterPathRDN,
                            adDomainSite, true);
                }
            } else {
                // Without a domain DN the connection spec is dropped as well, whatever the site or
                // container values are.
                adConnectionSpec = null;
                ngvcDomainConnectionDN = null;
            }

            ignoreADServiceError = parseBooleanAttr(poolEntry, "pae-ignoreADServiceError", false, ignoreADServiceError);

            if ( poolType.isNgvcProvisioned() || poolType.isCpeProvisioned() || poolType.isAwsCoreProvisioned() ) {

                final Map<String, String> pendingServerPoolFlagsMap = Util.processNameValuePairAttr(poolEntry, null,"pae-PendingServerPoolFlags", false);
                // A null result sets the field to null, even though it starts as an empty map.
                if(pendingServerPoolFlagsMap != null) {
                    /*
                     * We only add the pending MAC to PoolInfo mapping when it has an entry.
                     * We don't remove this mapping when the pool is switched back to non
                     * zero-client mode.
                     */
                    if(!pendingServerPoolFlagsMap.equals(this.pendingServerPoolFlagsMap)) {
                        this.pendingServerPoolFlagsMap = pendingServerPoolFlagsMap;
                        final String commaSeparatedMacAddresses = pendingServerPoolFlagsMap.get("internal-template-mac");
                        if(commaSeparatedMacAddresses != null) {
                            getDesktopTracker().putMacToPoolInfoMapping(commaSeparatedMacAddresses.split(","), this);
                        }
                    }
                }else {
                    this.pendingServerPoolFlagsMap = null;
                }

                // The previous image object is passed in; the boolean selects the current image
                // (true) or the pending image (false).
                currentImage = getImageFromLdap(poolEntry, currentImage, true);
                pendingImage = getImageFromLdap(poolEntry, pendingImage, false);

                parseNgvcOperationFromLdap(poolEntry);
                final Map<String, String> pendingPushImageAttributes = Util.processNameValuePairAttr(poolEntry, null,
                        "pae-PendingPushImageAttributes", false);
                if(pendingPushImageAttributes != null) {
                    if(!pendingPushImageAttributes.equals(this.pendingPushImageAttributes)) {
                        this.pendingPushImageAttributes = pendingPushImageAttributes;

                        String adDn = pendingPushImageAttributes.get("pendingDomainAccountId");
                        String containerRdn = pendingPushImageAttributes.get("pendingAdContainerRDN");

                        domainConnectionDNPendingImage = adDn;
                        pendingContainerPathRDN = containerRdn;
                        // The pending AD spec is rebuilt only when the pending attributes change
                        // and at least one of the two values is set; a missing value falls back to
                        // the current domain DN or container.
                        if((adDn!=null) || (containerRdn!=null)) {
                            adConnectionSpecPendingImage = NgvcHelper.buildAdConnectionSpec(adDn == null ? ngvcDomainConnectionDN : adDn,
                                    containerRdn==null?containterPathRDN:containerRdn,
                                    adDomainSite, true);
                        }
                    }
                }else {
                    // Without pending push attributes, all pending AD settings are cleared
                    // together.
                    domainConnectionDNPendingImage = null;
                    adConnectionSpecPendingImage = null;
                    pendingContainerPathRDN = null;
                }

                postSyncScriptAndParams = parseStringAttr(poolEntry, "pae-PostSyncScriptAndParams", null, postSyncScriptAndParams);
                powerOffScriptAndParams = parseStringAttr(poolEntry, "pae-PowerOffScriptAndParams", null, powerOffScriptAndParams);
                setSysprepDomainJoinEnabled(poolEntry);

                unprimedCluster = parseStringAttr(poolEntry, "pae-UnprimedCluster", null, unprimedCluster);
                parseUnprimedDatastores(poolEntry);
            } else if (poolType.isVcManaged()) {
                currentImage = getImageFromLdap(poolEntry, currentImage, true);
            }
            // Max RDS sessions are read only for automated farms; for other pools the field keeps
            // its value.
            if (isAutomatedFarm()) {
            	rdsMaxSessions = parseStringAttr(poolEntry, "pae-RDSMaxSessions", null, rdsMaxSessions);
            }


        // Despite the indentation, everything from here to the end of the method is still inside
        // the try block, so it also runs under the write lock.
        checkUnmanagedConfigChanged();

        // HTML access is switched on by every apply, whatever the entry holds.
        htmlAccessEnabled = true;

        if(isFarm()){
	    	setLoadBalanceSettings(poolEntry);
            avManagerGuid = parseStringAttr(poolEntry, "pae-AppVolumesManagerGUID", null, avManagerGuid);
        }

        collaborationEnabled = parseBooleanAttr(poolEntry, "pae-SessionCollaborationEnabled", false, collaborationEnabled);
        supportedSessionType = parseIntAttr(poolEntry, "pae-ApplicationRemotingEnabled", SESSION_TYPE_DESKTOP, supportedSessionType);

        setAllowOverrideProtocol(poolEntry);
        /* Server level default protocol */
        setServerDefaultProtocol(poolEntry);


        // For farms the GUID is re-read on every apply; for other pools it is read only once.
        if(desktopPoolObjectGUID == null || isFarm()){
        	setDesktopPoolObjectGUID(poolEntry);
        }

        List<String> persistentDiskSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-SVIVmPersistentDiskSpec", false);
        // Only the first persistent disk spec is used. When there are no specs, the previous spec
        // is kept.
        if (persistentDiskSpecs != null && !persistentDiskSpecs.isEmpty()) {
            persistentDiskSpec = new SVIPersistentDiskSpec(persistentDiskSpecs.get(0));
        }

        uemServerDN = parseStringAttr(poolEntry, "pae-UEMServerDN", null, uemServerDN);
        entraSsoEnabled = parseBooleanAttr(poolEntry, "pae-EntraSSOEnabled", false, entraSsoEnabled);
        }finally {
            releaseWriteLock();
        }
    }

}
