/*
 * Keeps the in-memory picture of one desktop pool or farm: which VMs and other machines belong to
 * it, which user SIDs are assigned to which machine, and the configuration read from the pool's
 * directory entry. applyLdapChanges copies the directory attributes into fields while holding the
 * write side of a writer-preferring read-write lock. Membership changes such as addVm, removeVm
 * and setMachineForUser take the same lock, and readers such as getAllMachines take its read side.
 * Callers use the membership views to pick machines for a user, to build population statistics and
 * XML state snapshots, and to power VMs on. Image, NGVC operation, server pool flags and other
 * provisioning state are written to the directory first, and the matching field is replaced only
 * when that write succeeds.
 */
package com.solbevo.vdi.desktoptracker;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.SVIDatastore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CompositeMap;
import org.apache.commons.lang3.StringUtils;
import com.solbevo.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.Iterator;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatService;
import com.solbevo.daas.cloneprep.service.ProvisioningScheme;
import com.solbevo.vdi.adamwrapper.adam.AdamEntityManager;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.generic.CpeHelper;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import com.solbevo.vdi.adamwrapper.adam.ADAMComputeProfileManager;
import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.objects.ComputeProfile;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.generic.cpcache.PoolResourceTrackerHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.naming.NamingException;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.Image;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.ImageState;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperationType;
import com.solbevo.vdi.adamwrapper.objects.PushImageAttributes;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.vdi.desktopcontroller.AdServiceManager;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.HostRuntimeInfo;
import com.solbevo.vdi.adamwrapper.adam.AdamFolderManager;
import java.util.LinkedList;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Partial;
import com.solbevo.vdi.aws.workspace.schedulers.AwsWorkspaceFederatedTask;
import software.amazon.awssdk.services.workspaces.model.RunningMode;

/**
 * There is one instance per pool DN. Configuration arrives later through applyLdapChanges, and
 * onDeleted ends the instance's life by emptying its membership and unlinking it from its desktop
 * tracker.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class PoolInformation extends InformationBase {

    private final static Logger log = Logger.getLogger(PoolInformation.class);

    // Shared event sender. onCloneError raises the provisioning-disabled event through it, and
    // setError and clearErrors raise the per-category error set and error cleared events.
    private final static EventLogger events = new EventLogger();
    // Singleton source of raw directory contexts. onCloneError, modifyLdapMembership,
    // setScheduledForSuspendLdap and fetchCustomSpec take contexts from it and turn full DNs into
    // RDNs relative to its base DN before modifying or reading.
    private static final LdapContextManager ldap = LdapContextManager.getInstance();

    // Attribute names
    private final static String ATTR_DISCONNECT_LIMIT_TIMEOUT = "pae-OptDisconnectLimitTimeout";
    // Directory attribute names. applyLdapChanges and the parse helpers below read the same names
    // as string literals, so a rename has to change both places to keep them in step.
    private final static String ATTR_EMPTY_SESSION_TIMEOUT = "pae-OptEmptyLimitTimeout";
    private final static String ATTR_EMPTY_SESSION_LOGOFF = "pae-OptLogoffEmptySessionOnTimeout";
   private final static String ATTR_PRE_LAUNCH_SESSION_TIMEOUT = "pae-OptPreLaunchLimitTimeout";
   private final static String ATTR_ADD_VIRTUAL_TPM = "pae-AddVirtualTPM";
   private final static String ATTR_VGPU_RAM_THRESHOLD = "pae-HostRamThresholdForVgpuPool";


   private final static String ATTR_RDS_LB_SETTINGS = "pae-RDSLoadBalancingSettings";

    // Public name constants for the multi-valued attributes that applyLdapChanges reads into
    // netLabelSpecs, storageSpecs and workloadContainerSpecs on every refresh.
    public  final static String ATTR_NETWORK_LABEL_SPEC = "pae-VMNetworkLabelAttributes";
    public final static String ATTR_STORAGE_SPEC = "pae-VmDatastore";
    public final static String ATTR_WORKLOAD_CONTAINER = "pae-WorkloadContainer";

    private final static String ATTR_RDS_MAX_SESSIONS = "pae-RDSMaxSessions";

    private final static String ATTR_SESSION_COLLABORATION_ENABLED = "pae-SessionCollaborationEnabled";
    private final static String ATTR_ENTRA_SSO_ENABLED = "pae-EntraSSOEnabled";


   private final static String ATTR_APPLICATION_REMOTING_ENABLED = "pae-ApplicationRemotingEnabled";

   private final static String ATTR_PROVISION_SCHEME = "pae-ProvisionScheme";

   private final static String ATTR_SERVERPROTOCOLDEFAULT = "pae-ServerProtocolDefault";
   private final static String ATTR_SERVERPROTOCOLALLOWOVERRIDE =
           "pae-ServerProtocolAllowOverride";
   private final static String ATTR_IDLE_SESSION_TIME_OUT = "pae-UserIdleTimeout";
    private final static String ATTR_APPVOLUME_MANAGER_GUID = "pae-AppVolumesManagerGUID";
   private final static String ATTR_POWER_SCHEDULE = "pae-PowerSchedule";
   // This is a key inside the pae-ServerPoolFlags name=value list, not an attribute name.
   // parseScheduledForSuspendLdap reads it, and setScheduledForSuspendLdap writes it with the
   // value 1 or 0.
   private final static String ATTR_AWS_POWER_SCHEDULE_SUSPEND_KEY = "isScheduledForSuspend";
   private final static String ATTR_SERVER_POOL_FLAGS = "pae-ServerPoolFlags";
    // Read into maxIdleSessionTime. getMaxIdleSessionTimeMins divides that value by 60, so the
    // stored value is treated as seconds.
    private final static String ATTR_IDLE_TIMEOUT = "pae-TimeoutInSec"; 
    private final static String AWS_ENCRYPTED_WORKSPACE_CUSTOM_KEY = "pae-WorkspaceEncryptKey";

   // Proactive Data Collection Attribute Fields
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_ENABLED = "pae-ProactiveDataCollectionEnabled";
    
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_TARGET = "pae-ProactiveDataCollectionTarget";
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_THRESHOLD = "pae-ProactiveDataCollectionThreshold";

    
    // Used when the matching attribute is absent from the entry. Whenever allowMultipleAssignments
    // ends up true, applyLdapChanges then forces assignOnFirstLogon to false.
    public static final boolean ASSIGN_ON_FIRST_LOGON_DEFAULT = true;
    public static final boolean ALLOW_MULTIPLE_ASSIGNMENTS_DEFAULT = false;

    public static final String BLANK_DEFAULT = "";

    public static final int CBRC_CACHE_REFRESH_INTERVAL_DEFAULT = 10080; // 1 week in minutes
    public static final boolean CBRC_ENABLE_DEFAULT = false;

    // These defaults match the literal defaults that applyLdapChanges passes when parsing
    // pae-OptEmptyLimitTimeout (1), pae-OptLogoffEmptySessionOnTimeout (false) and
    // pae-OptPreLaunchLimitTimeout (10).
    private final static int EMPTY_SESSION_TIMEOUT_DEFAULT = 1;
    private final static boolean EMPTY_SESSION_LOGOFF_DEFAULT = false;
    private final static int PRE_LAUNCH_SESSION_TIMEOUT_DEFAULT = 10;

    // Default RDSH load balancing settings push timeout
    public static final int PUSH_LB_SETTINGS_TIMEOUT = 10000;

    // Starting value of vmGracePeriod. applyLdapChanges also uses 120 as the default when it
    // parses pae-OptSuspendTimeout.
    private final static int GRACE_PERIOD_DEFAULT = 120;

   // Graphics types
   public final static int VIRTUAL_GPU_GRAPHICS_TYPE = 0;
   // isGRIDEnabled compares vcGraphicsType with the literal 1, which equals this constant. The
   // value itself comes from pae-VirtualCenterGraphicsType, with a default of 0.
   public final static int GRID_GRAPHICS_TYPE = 1;

   public static final boolean MULTI_SESSION_ALLOWED_DEFAULT = false;
   // applyLdapChanges sets sessionTimeOut to the string 0 when pae-UserIdleTimeout is exactly 0,
   // and to -1 otherwise. The two constants here hold those same strings.
   private static final String DEFAULT_VALUE_OF_SESSION_TIME_OUT = "-1";
   public static final String FOREVER_APPLICATION_SESSION = "0";
    public static final String POLICY_ALWAYSON = "alwayson";
    public static final String POLICY_SUSPEND = "suspend";
   public static final String POLICY_POWEROFF = "poweroff";
   public static final String POLICY_REMAINON = "remainon";
    public static final String POLICY_DELETE = "delete";
    // isSingleUse matches vmDeletePolicy, ignoring case, against literals equal to the deleteonuse
    // and refreshonuse values here.
    public static final String POLICY_DELETEONUSE = "deleteonuse";
    public static final String POLICY_REFRESHONUSE = "refreshonuse";
    public static final boolean RECOVERY_DISABLED_DEFAULT = false;
    public static final boolean SESPARSE_FORMAT_ENABLE_DEFAULT = false;
    public static final boolean USER_RESET_ALLOWED_DEFAULT = false;
    public static final boolean VAAI_ENABLE_DEFAULT = false;

    private final String DATASTORE_FOLDER_PATH_SEPARATOR = "=|=";
    // useOldCPPairing looks up this key in nvpLists with a default of 1. Only the exact value 0
    // selects the old pairing mode.
    private static final String CP_PAIRING_MODE = "cp-pairing-mode";
   private static final String PAE_NAME_VALUE_PAIR = "pae-NameValuePair";


   // Values that vmDirtyPolicy can hold after it is parsed from pae-DirtyVmPolicy.
   // applyLdapChanges parses that attribute with a default of 0, which is the mark policy.
   public static final int DIRTYVMPOLICY_MARK = 0;
   public static final int DIRTYVMPOLICY_IGNORE = 1;
   public static final int DIRTYVMPOLICY_REMOVE = 2;
   public static final int DIRTYVMPOLICY_DEFAULT = DIRTYVMPOLICY_MARK;

    // Limit for ngvcFinalUnpublishRetryCount. incrementNgvcFinalUnpublishRetryCount returns the
    // count as it was before the increment.
    public static final int FINAL_UNPUBLISH_MAX_RETRY = 3;

    // findNonLinuxMember treats an unmanaged machine whose numeric OS version is 100 or higher as
    // Linux. A lower non-negative version counts as Windows, and a negative or unparsable version
    // counts as not Linux.
    private static final int LINUX_OS_LEVEL = 100;

    // applyLdapChanges builds persistentDiskSpec only from the first value of this multi-valued
    // attribute. Any further values are ignored.
    public final static String ATTR_PERSISTENT_DISK_SPEC = "pae-SVIVmPersistentDiskSpec";
    public final static String ATTR_PENDING_PUSH_IMAGE_ATTRIBUTES =
                                                    "pae-PendingPushImageAttributes";
    public final static String ATTR_PENDING_SERVER_POOL_FLAGS = "pae-PendingServerPoolFlags";

    public final static String ATTR_UEM_SERVER_DN = "pae-UEMServerDN";

    // Serialises the pae-MemberDN writes in modifyLdapMembership. It is independent of updateLock,
    // so a slow directory write here never blocks readers of the in-memory state.
    private final Object membershipChangeLock = new Object();
    // Guards the membership maps and the bulk refresh in applyLdapChanges. With writer preference,
    // a waiting writer blocks new readers. The lock is reentrant, and addVm and removeVm rely on
    // that: they call setMachineForUser or unSetMachineForUser, which take the write lock again
    // while it is already held.
    private final ReadWriteLock updateLock = new ReentrantWriterPreferenceReadWriteLock();
    // VMs keyed by the value of getItemDn at the time they were added. getVm normalises the DN it
    // is given before looking it up, so lookups only succeed if the stored keys are in normalised
    // form.
    private final Map<String, VmInformation> memberVms = Collections.synchronizedMap(new HashMap<>());
    // Holds the same VMs as memberVms, ordered by VMInfoComparator. Because the order depends on
    // the VM name, a rename has to remove the entry and add it again, which onVmNameChange does
    // under the write lock.
    private final Set<VmInformation> sortedVms =
            Collections.synchronizedSortedSet(new TreeSet<>(new VMInfoComparator()));
    // Non-VM machines keyed by item DN. allMembers is a live CompositeMap over this map and
    // memberVms, so additions to either map show through it without copying, and getMachines and
    // getMachineCount read both kinds of member through it.
    private final Map<String, MachineInformation> memberMachines = Collections.synchronizedMap(new HashMap<>());
    // Combined view over managed machines and VMs
    private final Map<String, MachineInformation> allMembers =
            Collections.synchronizedMap(new CompositeMap(new Map[] { memberMachines, memberVms }));
    // Maps a user SID to its assigned machine, one machine per SID. A machine may appear under
    // several SIDs when multiple assignments are allowed. getMachinesForUser and
    // getAssignedMachinesForUser consult this map first, and
    // buildStatsWithSessionAndAssignmentInfo reports its keys as the assigned users.
    private final Map<String, MachineInformation> sidMachineMap = Collections.synchronizedMap(new HashMap<>());
    private final ErrorState errorState = new ErrorState();
    private boolean consistent = false;
    // Starts as the free unmanaged type until pae-ServerPoolType is parsed. Sections of
    // applyLdapChanges that run before that attribute is read see the type left by the previous
    // refresh.
    private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;
    private String sviVmParentVM = null;
    private String currentParentVMMoid = null;
    private String pendingParentVMMoid = null;
    private String pendingParentVMSnapshotMoid = null;
    private String sviVmSnapshot = null;
    private String sviVmSnapshotMOID = null;
    private int sviVmCurrentImage = VM.ImageType.UNSET_IMAGE.getType();
    private String sviVmRefreshPolicy = null;
    private int emptySessionTimeout = EMPTY_SESSION_TIMEOUT_DEFAULT;
    private boolean emptySessionLogoff = EMPTY_SESSION_LOGOFF_DEFAULT;
    private int preLaunchSessionTimeout = PRE_LAUNCH_SESSION_TIMEOUT_DEFAULT;
    // Replaced as a whole on each refresh by a newly built map, so a reader never sees a
    // half-filled map.
    private Map<String, String> extraConfig = new HashMap<>();
    private int vcGraphicsType = VIRTUAL_GPU_GRAPHICS_TYPE;
    private String ngvcDomainConnectionDN = null;
    private String domainConnectionDNPendingImage;
    private AdConfig.AdConnectionSpec adConnectionSpec;
    private AdConfig.AdConnectionSpec adConnectionSpecPendingImage;
    private String adDomainSite = null;
    private String containterPathRDN = null;
    private String pendingContainerPathRDN = null;
    private boolean ignoreADServiceError = false;
    // The save and update methods replace these Image objects only after a successful directory
    // write. getImageFromLdap, by contrast, updates the existing objects field by field in place
    // during a refresh.
    private DesktopPool.Image currentImage = new DesktopPool.Image();
    private DesktopPool.Image pendingImage = new DesktopPool.Image();
    // Holds the NGVC operation parsed by parseNgvcOperationFromLdap. The reset and update methods
    // replace it after their directory write succeeds.
    private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();
    private int ngvcFinalUnpublishRetryCount = 0;
    private String postSyncScriptAndParams = null;
    private String powerOffScriptAndParams = null;
    private boolean sysprepDomainJoinEnabled = false;
    private String unprimedCluster;
    private String unprimedReplicaDatastore = null;
    List<SVIDatastore> unprimedDatastores = new ArrayList<>();
    private boolean holdCustomization = false;
    // Reset to false at the start of every applyLdapChanges. checkUnmanagedConfigChanged sets it
    // to true when the watched session settings differ from the previous refresh.
    private boolean poolConfigChanged = false;
    // Cached result of isLinuxOnly, where null means it has not been computed yet.
    // onMembershipChange clears it on every add or remove. The field is volatile so that the reset
    // is visible to readers that do not hold the lock.
    private volatile Boolean isLinuxOnly = null;
    // Snapshot of the watched settings from the previous refresh. It is null until
    // checkUnmanagedConfigChanged runs for the first time.
    private Map<String, String> unmanagedMachineConfig = null;
    private String accessGroupObjectGUID = null;
    private String serverGroupObjectGUID = null;
    private String desktopPoolObjectGUID = null;
    private String desktopPoolCN = null;
    private String uemServerDN = null;
    private List<String> computeProfile = null;
    private List<String> pendingComputeProfile = null;


    public String getPendingParentVMMoid() {
      return pendingParentVMMoid;
   }

    public String getPendingParentVMSnapshotMoid() {
      return pendingParentVMSnapshotMoid;
   }


    // POJO class to keep track of a pool's population stats.
    public static class PoolStats {
        /**
         * buildStats and buildStatsWithSessionAndAssignmentInfo write these counters directly,
         * because the enclosing class can reach the private fields. There are no setters, and each
         * instance starts with every counter at zero.
         */
        private int poweredOffVMs   = 0;
        private int suspendedVMs    = 0;
        private int availableCount  = 0;
        private int maintenanceInternalCount = 0;
        private int availableAssignedCount = 0;
        private int busyCount = 0;
        private int zombieCount = 0;
        private int assignedCount  = 0;
        private int totalCount = 0;
        private int customizingVMs = 0;
        private int adminDisabledCount = 0;
        private int dirtyForNewSession = 0;
        private int errorVMs        = 0;
        private int recentlyRecoveredVMs = 0;

      public PoolStats() {}

        public int getPoweredOffVMs() {
           return poweredOffVMs;
        }

        public int getSuspendedVMs() {
           return suspendedVMs;
        }

        public int getAvailableCount() {
           return availableCount;
        }

        public int getMaintenanceInternalCount() {
           return maintenanceInternalCount;
        }

        public int getAvailableAssignedCount() {
           return availableAssignedCount;
        }
        public int getBusyCount() {
           return busyCount;
        }

        public int getZombieCount() {
           return zombieCount;
        }

        public int getAssignedCount() {
           return assignedCount;
        }

        public int getTotalCount() {
           return totalCount;
        }

        public int getCustomizingVMs() {
           return customizingVMs;
        }

        public int getErrorVMs() { return errorVMs; }

        public int getRecentlyRecoveredVMs() { return recentlyRecoveredVMs; }

        public int getDirtyForNewSessionCount() { return dirtyForNewSession; }

        /**
         * Exposes every counter under a fixed key. getStateXml writes each entry as an XML
         * element, and the detailed statistics add a beingClonedVMs key on top of this map.
         * adminDisabledCount has no getter, so this map is the only way to read it.
         */
        public Map<String, Integer> toMap() {
            Map<String, Integer> map = new HashMap<String, Integer>();

            map.put("total", totalCount);
            map.put("assigned", assignedCount);
            map.put("adminDisabled", adminDisabledCount);
            map.put("customizingVMs", customizingVMs);
            map.put("poweredOffVMs", poweredOffVMs);
            map.put("suspendedVMs", suspendedVMs);

            map.put("errorVMs", errorVMs);
            map.put("recentlyRecoveredVMs", recentlyRecoveredVMs);
            map.put("availableAssigned", availableAssignedCount);
            map.put("available", availableCount);
            map.put("maintenanceInternalCount", maintenanceInternalCount);
            map.put("busy", busyCount);
            map.put("dirtyForNewSession", dirtyForNewSession);
            map.put("zombie", zombieCount);
            return map;
        }
    }

    // Keeps the three references it is given without copying them.
    // buildStatsWithSessionAndAssignmentInfo creates it with new collections, so nothing else
    // shares those collections.
    public static class DetailedPoolStats {
        private Map<String, Integer> vmStateCounterMap;
        private List<String> userWithSession;
        private Set<String> assignedUsers;

        public DetailedPoolStats(Map<String, Integer> vmStateCounterMap, List<String> userWithSession, Set<String> assignedUsers) {
            this.vmStateCounterMap = vmStateCounterMap;
            this.userWithSession = userWithSession;
            this.assignedUsers = assignedUsers;
        }

        public Map<String, Integer> getVmStateCounterMap() {
            return vmStateCounterMap;
        }

        public List<String> getUserWithSession() {
            return userWithSession;
        }

        public Set<String> getAssignedUsers() {
            return assignedUsers;
        }
    }

    // Set from pae-VmPath with a trailing slash added. removeVm passes it to findManagedObject
    // when it destroys the folder.
    private String vmFolder = null;
    private int vmMinimumCount = 0;
    private int vmMaximumCount = 0;
    private int vmHeadroomCount = 0;
    // Parsed from pae-VmPoolCalculatedValues with a default of true. It is exposed only through
    // getVmPoolCalculatedValues.
    private boolean vmPoolCalculatedValues = false;
    private String vmPowerPolicy = "";
    private String vmDeletePolicy = "";
    private int    vmDirtyPolicy = DIRTYVMPOLICY_DEFAULT;
    private String vmTemplateName = "";
    private String controllerDN = "";
    private String vmCreatedDate = "";
    private String vmTemplateCustomizationSpec = "";
    private String customSpecDn;
    // Cleared together with customSpecDn when the DN disappears from the entry. fetchCustomSpec
    // reads the name-value pairs but does not store them in this field.
    private Map<String, String> customSpec;
    public String getCustomSpecDn () {return customSpecDn;}
    private String vmTemplateUpdatePolicy = "";
    private String vmNamePrefix = "";
    private String vmResourcePool = "";
    // Lazily resolved MOID of vmResourcePool. isRpMoidInitialized stays false until a lookup
    // reaches a vCenter connection, so getRpMoid keeps retrying on each call until then.
    private String rpMoid = null;
    private boolean isRpMoidInitialized = false;
    private List<String> vmDatastores   = new ArrayList<String>();
    private String vmSDRSCluster        = null;
    private List<String> memberDns      = new ArrayList<String>();
    private List<SVIDatastore> sviDatastores = new ArrayList<SVIDatastore>();
    private List<SVIDataStoreSpec> sviDatastoreSpecs = new ArrayList<SVIDataStoreSpec>();
    private String sviReplicaDatastore  = null;
    private String vmReferralTemplate   = "";
    private int vmDisconnectTimeout     = 0;
    private int vmGracePeriod           = GRACE_PERIOD_DEFAULT;
    private boolean isDisabled          = false;
    private boolean startClonedVMs      = true;
    private boolean provisioningEnabled = true;
    // Works together with provisioningEnabled to gate onCloneError: provisioning is disabled and
    // the event is sent only while both flags are true, so a burst of clone errors raises the
    // event once.
    private boolean provisioningSuspendedOnError = true;
    private boolean addVirtualTPM = false;
    private String vgpuRamThreshold;
    private String provisionScheme;
    private String itTemplatePassword;
    private String pendingImagePassword;
    
    private String primingComputerAccount;

    private boolean recoveryDisabled = false;
    private boolean assignOnFirstLogon = ASSIGN_ON_FIRST_LOGON_DEFAULT;
    private boolean allowMultipleAssignments = ALLOW_MULTIPLE_ASSIGNMENTS_DEFAULT;
    private boolean cbrcEnable = CBRC_ENABLE_DEFAULT;
    private boolean vaaiEnable = VAAI_ENABLE_DEFAULT;
    private int cbrcCacheRefreshInterval = CBRC_CACHE_REFRESH_INTERVAL_DEFAULT;

    public enum CBRC_DISK_TYPE {
        OS, UDD
    }

    // Seeded with OS as the default disk type. applyLdapChanges replaces the set only when
    // pae-CBRCCachedDiskTypes is present and its parsed values differ from the current set.
    private Set<CBRC_DISK_TYPE> cbrcCachedDiskTypes = new HashSet<CBRC_DISK_TYPE>() {{
        add(CBRC_DISK_TYPE.OS); // OS disk is default
    }};

    private String description = null;
    private String displayName = null;

    private boolean multiSessionAllowed = MULTI_SESSION_ALLOWED_DEFAULT;
    private boolean userResetAllowed = USER_RESET_ALLOWED_DEFAULT;

    private String vmDnsSuffix = null;
    private String vmProvError = null;
    private String pendingImageError = null;
    private long vmProvErrorTime = 0L;
    // Name=value pairs from pae-ServerPoolFlags. applyLdapChanges replaces the map on refresh, and
    // updateServerPoolFlags replaces it after a successful write. The internal-template-mac key
    // holds comma-separated MAC addresses, which are registered with the desktop tracker.
    private Map<String, String> serverPoolFlagsMap = new HashMap<>();
    private Map<String, String> pendingServerPoolFlagsMap = new HashMap<>();
    // Starts as an immutable empty map. updateUnPrimeItVMDetails and applyLdapChanges replace it
    // rather than modifying it.
    private Map<String, String> unprimedItVmMap = Collections.emptyMap();
    private String postProvisionState = null;
    private String rdsMaxSessions = null;
    // An instance field holding 0, used as the default session type. isApplicationRemotingEnabled
    // treats any positive supportedSessionType, such as SESSION_TYPE_APPLICATION, as application
    // remoting being enabled.
    private int SESSION_TYPE_DESKTOP = 0;
    public static final int SESSION_TYPE_APPLICATION = 1;
    private int supportedSessionType = SESSION_TYPE_DESKTOP;
    private boolean serverProtocolAllowOverride = false;
    private String serverProtocolDefault = null;
    private String avManagerGuid = null;
    private String directory = null;
    private String bundle = null;
    private String currentImageTagDN = null;
    private String awsWorkspaceRunningMode = null;
    private String awsEncryptedWorkspaceKey = null;

    public enum TpsScope { VM, POOL, POD, GLOBAL };
    private static final TpsScope DEFAULT_TPS_SCOPE = TpsScope.VM;
    // The same pattern that parseLdapDate builds inline. The Z is a quoted literal rather than a
    // zone pattern letter, so parsing uses the JVM default time zone.
    private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";
    private TpsScope tpsScope = DEFAULT_TPS_SCOPE;
    // Derived in applyLdapChanges and recomputed only when tpsScope changes. It is null for the VM
    // scope, and for the POOL and POD scopes it is built from the lower-cased pool CN and cluster
    // GUID.
    private String poolTpsSalt = null;
        
    private boolean markedForDelete = false;
    private boolean forceFullRefresh = false;
    // Parsed form of rawBlackouts. setBlackoutPeriods swaps in a whole new list, and the readers
    // copy the reference into a local first, so they never see a partly built list.
    private List<PartialInterval> blackouts;
    private Set<String> rawBlackouts;
    // Remember that a sizing value was rejected, so recalculatePoolSizing logs the error once
    // instead of on every refresh. An error on the maximum also blocks minimum and headroom
    // changes until a valid maximum is accepted.
    private boolean errorOnVmMinimumCount = false;
    private boolean errorOnVmMaximumCount = false;
    private boolean errorOnVmHeadroomCount = false;

    private String adminFolderDN = null;

    // Set from pae-ServerPoolPostProvisioningState. A value that VmInformation.stringToState
    // cannot map to a state falls back to READY.
    private VmInformation.VmState vmPostCloneState = VmInformation.VmState.READY;
    
    private Boolean isVC4xOnward = null;
    
    private boolean checkpointEnabled = true;

    //Indicate SVI datastore select algorithm
    private String svi_datastore_selection_algorithm = null;

    //Set to identify if old vm name re-use is allowed
    private boolean vmNameReuseAllowed = false;
    private boolean seSparseFormatEnable = SESPARSE_FORMAT_ENABLE_DEFAULT;

    // Measured in bytes, according to the refresh log message. The value is parsed with
    // Long.parseLong, so a non-numeric attribute aborts applyLdapChanges.
    private long seSparseThreshold = 0;
    
    // Rolling Refit attribute.
    private int sviRollingRefitMinReadyVM = 0;
    
    private final NetworkLabelAssigner netLabelAssigner = new NetworkLabelAssigner();

    private boolean useVSAN = false;

    private String spbmProfileId = null;
    
    private boolean htmlAccessEnabled = true;
    
    // This enables multi-user session collaboration
    private boolean collaborationEnabled = false;

    private boolean isPre16H1Pool = false;
    
    // RDSH load balancing
    private Map<String, String> rdsLBSettings = new HashMap<>();
    // Set when the object is constructed, and reset each time setLoadBalanceSettings sees changed
    // settings and starts a push.
    private long lbSettingsLastUpdated = System.currentTimeMillis();
    


   private boolean cloudManaged = false;
   
   // Optional DN in its original, non-normalised form, which may be null. getDenormalizedCN
   // extracts the CN from it and wraps the result in an Optional.
   private final String denormalizedPoolDN;

    private String sessionTimeOut;
   private boolean foreverSessionEnabled = false;

   /** aws - starts **/
   private Map<String, String> powerSchedules;
   // Starts as true. parseScheduledForSuspendLdap forces it to false when the pool has no power
   // schedule, and setScheduledForSuspend persists each change to the directory.
   private boolean isScheduledForSuspend = true;
   private int maxIdleSessionTime = 0;
   private long lastPowerScheduleTimestamp = 0L;
   /** aws - ends **/

   private List<String> netLabelSpecs;
    private List<String> storageSpecs;
    private List<String> workloadContainerSpecs;
    //Added field for Proactive Data Collection
   private boolean proactiveDataCollectionEnabled = false;
    private String proactiveDataCollectionTarget = null;
    private String proactiveDataCollectionDatastore = null;
    private String proactiveDataCollectionFolderPath = null;
    private int proactiveDataCollectionThreshold = 0;
    // The valid threshold range is 1 to 95 inclusive. parseProactiveDataCollectionThreshold
    // replaces an out-of-range value with 80.
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_DEFAULT = 80;
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_MIN = 1;
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_MAX = 95;


    // Persistent disk backed clones
    private SVIPersistentDiskSpec persistentDiskSpec;
    private String capacityProviderDN;
    private String source;
    private boolean entraSsoEnabled = false;

    private Map<String, String> pendingPushImageAttributes;

    private Map<String, String> nvpLists;

    // A non-static inner class that only holds its two numbers. getReclamationStats creates it
    // only when at least one VM was reclaimed.
    public class SpaceReclamationStats {
        int numReclaimed = 0;
        double reclaimedTotalGB = 0;
        public SpaceReclamationStats(int reclaimed, double reclaimedGB) {
            numReclaimed = reclaimed;
            reclaimedTotalGB = reclaimedGB;
        }
        public int getNumReclaimed() {
            return numReclaimed;
        }
        public double getTotalSpaceReclaimedGB() {
            return reclaimedTotalGB;
        }
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("num reclaimed = ");
            sb.append(numReclaimed);
            sb.append(", total reclaimed: ");
            sb.append(reclaimedTotalGB);
            sb.append(" GB");
            return sb.toString();
        }
    }
    
	// Orders VMs by name, blank names first, falling back to the item DN
	private class VMInfoComparator implements Comparator<VmInformation> {
		/**
		 * Two VMs with equal names fall back to comparing item DNs, so two distinct VMs compare as
		 * 0 only if their DNs are identical; this keeps the TreeSet from dropping one as a
		 * duplicate. For example, comparing a VM named a with an unnamed VM returns 1, so the
		 * unnamed one sorts first.
		 */
		@Override
		public int compare(VmInformation o1, VmInformation o2) {
			if(StringUtils.isBlank(o1.getName()) && StringUtils.isBlank(o2.getName())){
				return o1.getItemDn().compareTo(o2.getItemDn());
			}
			else if(StringUtils.isBlank(o1.getName())){
				return -1;
			}
			else if(StringUtils.isBlank(o2.getName())){
				return 1;
			}
			else {
				int result = o1.getName().compareTo(o2.getName());
				if(result == 0){
					return o1.getItemDn().compareTo(o2.getItemDn());
				}
				else {
					return result;
				}
			}
		}
		
	}

   /**
 * Information about a desktop pool
 */































   @Override
   public Element getStateXml() {
      // Extends the base snapshot with configuration fields, the extra config pairs, the network
      // label specs, the error state and the population counters. If counting throws, a problem
      // element with the exception text is added, so the snapshot is still returned.
      Element ret = super.getStateXml();
      ret.setName("PoolInformation");

      addTextElement(ret, "poolType", poolType.getCode());
      addTextElement(ret, "consistent", consistent);
      addTextElement(ret, "vmFolder", vmFolder);
      addTextElement(ret, "vmMaximumCount", vmMaximumCount);
      addTextElement(ret, "vmMinimumCount", vmMinimumCount);
      addTextElement(ret, "vmHeadroomCount", vmHeadroomCount);
      addTextElement(ret, "vmPowerPolicy", vmPowerPolicy);
      addTextElement(ret, "vmDeletePolicy", vmDeletePolicy);
      addTextElement(ret, "vmTemplateName", vmTemplateName);
      addTextElement(ret, "controllerDN", controllerDN);
      addTextElement(ret, "vmCreatedDate", vmCreatedDate);
      addTextElement(ret, "vmTemplateCustomizationSpec", vmTemplateCustomizationSpec);
      addTextElement(ret, "vmTemplateUpdatePolicy", vmTemplateUpdatePolicy);
      addTextElement(ret, "vmNamePrefix", vmNamePrefix);
      addTextElement(ret, "vmResourcePool", vmResourcePool);
      
      // One vmDatastore child per configured datastore string. The list is empty when
      // pae-VmDataStore has never been present.
      Element vmdse = DocumentHelper.createElement("vmDatastores");
      for (String ent : vmDatastores) {
          addTextElement(vmdse, "vmDatastore", ent);
      }
      ret.add(vmdse);
      
      addTextElement(ret, "vmReferralTemplate", vmReferralTemplate);
      addTextElement(ret, "vmDisconnectTimeout", vmDisconnectTimeout);
      addTextElement(ret, "vmGracePeriod", vmGracePeriod);
      addTextElement(ret, "startClonedVMs", startClonedVMs);
      addTextElement(ret, "provisioningEnabled", provisioningEnabled);
      addTextElement(ret, "provisioningSuspendedOnError", provisioningSuspendedOnError);
      addTextElement(ret, "holdCustomization", holdCustomization);

      Element ec_list = DocumentHelper.createElement("extraConfig");
      for (Map.Entry<String,String> i : extraConfig.entrySet()) {
          Element ent = DocumentHelper.createElement("configItem");
          addTextElement(ent, "key", i.getKey());
          addTextElement(ent, "value", i.getValue());
          ec_list.add(ent);
      }
      ret.add(ec_list);

      addTextElement(ret, "vcGraphicsType", vcGraphicsType);

      Element niclist = DocumentHelper.createElement("networkLabelSpecs");
      // One nicSpecList element per map value, holding the toString of that spec list. A null map
      // from the assigner produces an empty networkLabelSpecs element.
      Map<String, java.util.List<NetworkLabelSpec>> nl_map = netLabelAssigner.getNetworkLabelSpecs();
      if (null != nl_map) {
          for (java.util.List<NetworkLabelSpec> nl_spec_list : nl_map.values()) {
              addTextElement(niclist, "nicSpecList", nl_spec_list.toString());
          }
      }
      ret.add(niclist);

      ret.add(errorState.getStateXML());

      try {
          // buildStats takes the read lock through getAllMachines. This method must not be called
          // while the current thread holds only a read lock that it expects to upgrade.
          PoolStats stats = buildStats();
          for (Map.Entry<String, Integer> me : stats.toMap().entrySet()) {
              addTextElement(ret, me.getKey(), me.getValue());
          }
      }
      catch (Exception e) {
          addTextElement(ret, "problem", "Exception while populating PoolStats - " + e);
      }

      return ret;
   }

   /**
     * Create a PoolInformation.
     */
   public PoolInformation(DesktopTracker tracker, String dn) {
        // Convenience constructor with no denormalised DN, so getDenormalizedCN returns an empty
        // Optional.
        this(tracker, dn, null);
    }

    // Records the DN and the optional denormalised DN. Until applyLdapChanges runs, every
    // configuration field keeps its initial value and the pool type is free unmanaged.
    public PoolInformation(DesktopTracker tracker, String dn, String denormalizedPoolDN) {
     super(tracker, dn);
     this.denormalizedPoolDN = denormalizedPoolDN;
   }

    // Blocks until the read lock is held. It returns false if acquisition throws, for example when
    // the thread is interrupted, and the caller must then skip both its work and releaseReadLock.
    // Every true result must be matched by exactly one release.
    public boolean lockForRead() {
      try {
         updateLock.readLock().acquire();
         return true;
      } catch(Exception e) {
         log.debug("Unable to lock for read: " + getStringID(), e);
         return false;
      }
   }

   // Same contract as lockForRead, for the exclusive side. Callers in this class log at fatal
   // level and abandon the change when it returns false.
   public boolean lockForWrite() {
      try {
         updateLock.writeLock().acquire();
         return true;
      } catch(Exception e) {
         log.debug("Unable to lock for write: " + getStringID(), e);
         return false;
      }
   }

   public void releaseReadLock() {
      updateLock.readLock().release();
   }

   public void releaseWriteLock() {
      updateLock.writeLock().release();
   }

   // Returns a fresh copy of the raw blackout definitions. The copy is empty when none are set, so
   // the caller never gets null and cannot change the stored set.
   public List<String> getRawBlackouts() {
       return (null == this.rawBlackouts) ? new ArrayList<String>() : new ArrayList<String>(this.rawBlackouts);
   }

   // Looked up from the pool manager by controllerDN on every call, so the result follows the
   // controller changes that applyLdapChanges makes.
   public Driver getDriver() {
      return PoolManager.GetPoolManager().getDriver(getControllerDN());
   }

   public GenericController getGenericController() {
      return PoolManager.GetPoolManager().getGenericController(getControllerDN());
   }

   // Snapshot copy in comparator order, because LinkedHashSet keeps insertion order. Callers can
   // iterate it while membership changes.
   public Set<VmInformation> getVms() {
      return new LinkedHashSet<VmInformation>(sortedVms);
   }

   // Collects non-blank names only. VMs that share a name collapse into one entry, so the size can
   // be smaller than the VM count.
   public Set<String> getVmNames() {
      Set<String> ret = new HashSet<String>();
      for (VmInformation vm : memberVms.values()) {
         if (!StringUtils.isBlank(vm.getName())) {
            ret.add(vm.getName());
         }
      }
      return ret;
   }

   // VMs with a blank MOID, for example ones not yet created in vCenter, are left out of the list.
   public List<String> getVmMoids() {
      return memberVms.values().stream().filter(vm -> !StringUtils.isBlank(vm.getMoid()))
                                        .map(VmInformation::getMoid)
                                        .collect(Collectors.toList());
   }

   // Copy over both VMs and non-VM machines, read through the composite view.
   public Set<MachineInformation> getMachines() {
      return new HashSet<MachineInformation>(allMembers.values());
   }

   public int getMachineCount() {
      return allMembers.size();
   }

   // Counts VMs only, not non-VM machines. A null state always gives 0.
   public int getVmCountByState(VmInformation.VmState vmState) {
      if (vmState == null) {
         return 0;
      }
      
      Collection<VmInformation> vmsInPool =  memberVms.values();
      int count = 0;
      for (VmInformation vm : vmsInPool) {
         if (vm.getState() == vmState) {
            count++;
         }
      }
      return count;
   }

   // A VM counts when its pending or current snapshot MOID equals the image's parent snapshot
   // MOID. An exception from any VM stops the loop; the count reached so far is returned after a
   // warning is logged.
   public int getVmCountByImage(DesktopPool.Image image) {
       Collection<VmInformation> vmsInPool =  memberVms.values();
       int count = 0;
       try {
           for (VmInformation vm : vmsInPool) {
               if (vm.getSviVmPendingSnapshotMOID() != null 
                       && vm.getSviVmPendingSnapshotMOID().equals(image.getParentVMSnapshotMOID()) 
                       || vm.getSviVmSnapshotMOID().equals(image.getParentVMSnapshotMOID())) {
                   count++;
               }
           }
       } catch (Exception e) {
           log.warn("Unable to retrieve VMs for Image {} with snapshot moid {} in the pool {}. {}",
                   new Object[]{image.getParentVMPath(), image.getParentVMSnapshotMOID(), getName(), e.getMessage()});
       }
       return count;
   }

   // Unlike getVmCountByImage, a failure on one VM is logged and that VM is skipped, so the other
   // VMs are still examined.
   public Set<VmInformation> getVmsOnImage(VM.ImageType imageType) {
       Set<VmInformation> vmsOnImage =  new HashSet<>();
       for (VmInformation vmInfo : memberVms.values()) {
           try {
               if (vmInfo.getSviVmCurrentImage() == imageType.getType()) {
                   vmsOnImage.add(vmInfo);
               }
           } catch (Exception e) {
               log.warn("Unable to retrieve VM {} for Image {} in the pool {}. {}",
                       new Object[]{vmInfo.getName(), imageType.toString(), getName(), e.getMessage()});
           }
       }
       return vmsOnImage;
   }

   // The key must already be in normalised form. getVm is the entry point for raw DNs.
   public VmInformation getVmByNormalisedDn(String normalisedVmDn) {
      if(normalisedVmDn == null) {
         return null;
      }
      return memberVms.get(normalisedVmDn);
   }

   // Normalises the DN first so that differences in case or spacing do not cause a missed lookup.
   // A null DN returns null.
   public VmInformation getVm(String vmDn) {
      if(vmDn == null) {
         return null;
      }
      String normalisedVmDn = Util.normaliseDN(vmDn);
      return getVmByNormalisedDn(normalisedVmDn);
   }

   public String getName() {
      return getCn();
   }

   // Joins the normalised DNs with semicolons. It is used only to build debug log lines.
   private String displayDNs(Collection<MachineInformation> c) {
        StringBuilder sb = new StringBuilder();
        for (MachineInformation mi : c) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(mi.getNormalizedItemDn());
        }
        return sb.toString();
    }

  // Dedicated pools return at most the single DN mapped to the SID. Every other pool type returns
  // every member DN, VM or machine, whatever its state; for example, a floating pool with three
  // members returns three DNs for any SID.
  public Set<String> getAssignedMachinesForUser(String userSid) {
      Set<String> returnSet = new HashSet<String>();
      // if the pool is dedicated only the previously assigned machine is returned
      if (poolType != null && poolType.isDedicated()) {
         MachineInformation machineInfo = sidMachineMap.get(userSid);
         if (machineInfo != null) {
            returnSet.add(machineInfo.getItemDn());
         }
      }
      else {
         for (String dn : allMembers.keySet()) {
            returnSet.add(dn);
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("getAssignedMachinesForUser, userSid=" + userSid + ", returnSet=" + returnSet + ", cn=" + getCn());
      }
      return returnSet;
   }

   // Shorthand for the full variant with no timing profiler, no load balancing policy, and
   // unassigned machines allowed in persistent pools.
   public Set<MachineInformation> getMachinesForUser(String userSid, boolean powerOn, boolean ignorePowerState) {
      return getMachinesForUser(userSid, powerOn, ignorePowerState, null, true, null);
   }

  /**
    * Get the machines that the user could potentially connect to.
    * @param includeUnassignedIfPersistent whether to include an unassigned machine when the user has no assigned machine
    *   in a persistent pool
    */
   public Set<MachineInformation> getMachinesForUser(String userSid, boolean powerOn, boolean ignorePowerState,
           TimingProfiler timings, boolean includeUnassignedIfPersistent, ILoadBalancingPolicy loadBalancingPolicy) {
      // Returns the user's own assigned machine when it is eligible; otherwise, returns the
      // members that could take an unassigned session, unless a persistent pool forbids automatic
      // assignment. When powerOn is set and shouldPowerOnMachine agrees, it also adds and powers
      // on one ready, unassigned VM that is powered off, which can block the caller while it
      // waits.
      Set<MachineInformation> returnSet = new HashSet<MachineInformation>();
      // An AWS pool with a headroom of 0 keeps no spare machines. Such a pool only offers VMs that
      // are not powering on, and it may power one on even when candidates exist.
      boolean isAwsPoolWithoutSpare = isAwsProvisioned() && getVmHeadroomCount() == 0;

      // check if the user has a machine assigned explicitly
      MachineInformation machineInfo = sidMachineMap.get(userSid);
      // When the user has an assignment, only that machine is considered. If it is not eligible,
      // the result is empty; the method does not fall back to other members and does not try to
      // power anything on.
      if (machineInfo != null) {
            // is this machine eligible for connection?
            if (ignorePowerState || machineInfo.isReadyAndPoweredOn(powerOn, timings)) {
                  returnSet.add(machineInfo);
               }
         else {
            if(log.isDebugEnabled()) {
                        log.debug("assigned machine " + machineInfo.getItemDn() + " is currently unavailable");
            }
         }
      

         if (log.isDebugEnabled()) {
            log.debug("getMachinesForUser machineInfo != null, userSid=" + userSid + ", returnSet=" + displayDNs(returnSet) + ", cn=" + getCn());
         }
      }
      else {
         if(log.isDebugEnabled()) {
            log.debug("getMachinesForUser machineInfo == null, userSid=" + userSid + ", cn=" + getCn());
         }

         // In a persistent pool an unassigned user would be handed a machine, so manual-assignment
         // pools, and callers that pass includeUnassignedIfPersistent as false, get an empty set
         // here.
         if (poolType.isPersistent()) {
            String msg = null;

            // persistent pools that require manual assignment get no unassigned
            // machine; automatic assignment can also be disabled by the caller.
            if (!assignOnFirstLogon) {
               msg = "(the pool requires manual assignment)";
            } else if (!includeUnassignedIfPersistent) {
               msg = "(automatic assignment disabled by caller)";
            }

            if (msg != null) {
               log.debug("The user has not been assigned to a VM {}", new Object[]{msg});
               return returnSet;
            }
         }

         // Load is recorded for every member, not just the candidates, so the policy sees the
         // whole pool when it later ranks the returned set.
         for (MachineInformation pos : allMembers.values()) {
            if (loadBalancingPolicy != null) {
               loadBalancingPolicy.addLoadForMachine(pos);
            }
           // list the members that could take an unassigned session
           if (pos.couldHaveUnassignedSession()) {
              // The cast below requires every member of an AWS pool without spare capacity to be a
              // VmInformation.
              if (isAwsPoolWithoutSpare) {
                 // AWS pools without spare capacity only offer VMs that are not powering on
                 // and are either free or already hold a session for the user.
                 if (!((VmInformation) pos).isPoweringOn()) {
                    if (!pos.isBusy() || pos.hasActiveSessionForUser(userSid)) {
                       if (log.isTraceEnabled()) {
                          log.trace("AWS-provisioned pool with no spare capacity: adding VM {} (already available or logged in) for user '{}'.",
                                  new Object[]{pos.getCn(), userSid});
                       }
                       returnSet.add(pos);
                    }
                 }
              }
              else {
                 returnSet.add(pos);
              }
           }
         }

         // If no current candidates are ready then power on a pool member if possible
         if (powerOn && shouldPowerOnMachine(returnSet, poolType, isAwsPoolWithoutSpare)) {
            // At most one VM is powered on per call, because the loop breaks after the first
            // match. Which VM that is depends on HashMap iteration order, not on name order.
            for (VmInformation pos : memberVms.values()) {
                    boolean isVmNotPowered = (isAwsPoolWithoutSpare && !pos.isPoweringOn() && !pos.isPoweredOn())|| !pos.isPoweredOn();
                    if (isVmNotPowered) {
                     // The candidate must be ready, not in transition and unassigned, so an
                     // assigned VM or one already changing state is never powered on here.
                     if (pos.isReady() && !pos.isInTransition() && !pos.isAssigned()) {
                        addStartVMTimingsToLaunchTimings(pos.getCn(), timings);
                        returnSet.add(pos);
                       if (log.isTraceEnabled()) {
                          log.trace("Powering on VM {} for user {} in pool {}", new Object[]{pos.getCn(), userSid, getCn()});
                       }
                        // Blocks until the power-on wait returns. See handlePowerOnAction for
                        // which path is taken.
                        handlePowerOnAction(pos);
                        break;
                     }
                  }
               }
         }
      }
      
      return returnSet;
   }

    // Returns false at once for a VM that is not in this pool. Otherwise the re-sort runs on a new
    // thread so the caller never waits for the write lock, and true means only that the change was
    // scheduled.
    public boolean onVmNameChange(final VmInformation theVm, final String newName) {
        if (!memberVms.containsKey(theVm.getItemDn())) {
            return false;
        }
        (new Thread("PoolInformationSetVmName-" + theVm.getItemDn())
        {
            @Override
            public void run()
            {
                String oldName = theVm.getName();
                boolean isWriteLockAcquired = lockForWrite();
                if (isWriteLockAcquired) {
                    try {
                        // Remove the VM under its old name, rename it, then add it back. The
                        // TreeSet finds entries by comparator, so renaming in place would leave
                        // the entry at the wrong position where it could not be found.
                        sortedVms.remove(theVm);
                        theVm.setNameWithoutNotification(newName);
                        sortedVms.add(theVm);
                    } finally {
                        releaseWriteLock();
                }
                }
                else {
                    log.fatal("Unable to acquire write lock in onVmNameChange - " + theVm.getItemDn());
                    return;
               }

                if(log.isDebugEnabled()) {
                    log.debug("Changed name of VM from " + oldName + " to " + newName);
         }
      }
        })
                .start();
        return true;
     }

    // Adds the VM, does nothing if it is already present, and links it back to this pool. It maps
    // the owner SIDs (all of them when multiple assignments are allowed, otherwise the single
    // owner) and resets the Linux cache. The nested setMachineForUser call takes the write lock
    // again, which works because the lock is reentrant.
    public void addVm(VmInformation theVm) {
      boolean isWriteLockAcquired = lockForWrite();
      if (isWriteLockAcquired) {
        try {
           // containsValue scans every value using equals, so the cost grows with the pool size.
           if (!memberVms.containsValue(theVm)) {
              memberVms.put(theVm.getItemDn(), theVm);
              boolean addedFlag = sortedVms.add(theVm);
              if (log.isDebugEnabled()) {
                 log.debug("Added member " + theVm.getStringID() + " to " + getStringID() + " with status=" + addedFlag);
              }
              theVm.setPoolInformation(this);

              if (theVm.isAssigned()) {
                 if(isAllowMultipleAssignments()) {
                        setMachineForUsers(theVm);
                 }
                 else {
                        setMachineForUser(theVm, theVm.getOwnerSid());
                 }
              }

              onMembershipChange(theVm, true);
           }
        } finally {
          releaseWriteLock();
        }
        return;
      }

      // Reached only when the lock could not be taken. In that case the VM is not added and the
      // caller is not told.
      log.fatal("Unable to acquire write lock on addVm - " + getItemDn());
   }

   // Same steps as addVm for non-VM machines, except that sortedVms is not touched, because it
   // holds only VMs.
   protected void addMachine(MachineInformation theMachine) {
      boolean isWriteLockAcquired = lockForWrite();
      if (isWriteLockAcquired) {
         try {
            if (!memberMachines.containsValue(theMachine)) {
               if(log.isDebugEnabled()) {
                  log.debug("Added member " + theMachine.getStringID() + " to " + getStringID());
               }
               memberMachines.put(theMachine.getItemDn(), theMachine);
               theMachine.setPoolInformation(this);

              if (theMachine.isAssigned()) {
                         if(isAllowMultipleAssignments()) {
                                setMachineForUsers(theMachine);
                         }
                         else {
                                setMachineForUser(theMachine, theMachine.getOwnerSid());
                         }
                      }

               onMembershipChange(theMachine, true);
            }
         } finally {
            releaseWriteLock();
         }
         return;
      }

      log.fatal("Unable to acquire write lock on addMachine - " + getItemDn());
   }

    // A null owner set maps nothing. Each SID is mapped in its own call, and each call takes and
    // releases the write lock.
    public void setMachineForUsers(MachineInformation theMachine) {
        if (theMachine.getOwnerSids() != null) {
            for (final String ownerSid : theMachine.getOwnerSids()) {
                setMachineForUser(theMachine, ownerSid);
            }
        }
    }

     // Maps the SID to the machine and replaces any machine mapped earlier for that SID. The
     // earlier machine keeps no link here, and the caller is responsible for unmapping it if
     // needed.
     public void setMachineForUser(MachineInformation theMachine, String userSid) {
        boolean isWriteLockAcquired = lockForWrite();
        if (isWriteLockAcquired) {
            try {
                if(log.isDebugEnabled()) {
                    log.debug("setMachineForUser before, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));
                }

               if (sidMachineMap.containsKey(userSid)) {
                  sidMachineMap.remove(userSid);
                }
                sidMachineMap.put(userSid, theMachine);

                if(log.isDebugEnabled()) {
                    log.debug("setMachineForUser after, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));
                }
            } finally {
                releaseWriteLock();
            }
            return;
        }

        log.fatal("Unable to acquire write lock on set VM for user - " + getItemDn());
    }

    











	/**
	 * Un-map the specified user SID to the specified machine.
	 *
	 * @param theMachine The machine to un-map.
	 * @param userSid The sid to un-map.
	 */
	protected void unSetMachineForUser(MachineInformation theMachine, String userSid) {
		// Both the SID and the machine may be null; the method handles whichever lookup is
		// possible.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on unset VM for user - " + getItemDn());
			return;
		}

		try {
			if (log.isDebugEnabled()) {log.debug("unSetMachineForUser before, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
			// The SID takes precedence. When the SID is mapped, only that entry is removed and the
			// method returns, even if the entry pointed to a different machine.
			if (userSid != null && sidMachineMap.containsKey(userSid)) {
				sidMachineMap.remove(userSid);
				if (log.isDebugEnabled()) {log.debug("unSetMachineForUser after SID check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
				return;
			}
			// Fallback for a null or unmapped SID: remove the first entry that points to this
			// machine. Only one entry is removed, so a machine mapped under several SIDs keeps the
			// others.
			if (theMachine != null && sidMachineMap.containsValue(theMachine)) {
				Iterator<Map.Entry<String, MachineInformation>> iter = sidMachineMap.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<String, MachineInformation> theEntry = iter.next();
					if (theEntry.getValue() == theMachine || theEntry.getValue().equals(theMachine)) {
						iter.remove();
						break;
					}
				}
			}
			if (log.isDebugEnabled()) {log.debug("unSetMachineForUser after Machine check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
		} finally {
			releaseWriteLock();
		}
	}



	/**
	 * Un-map the specified user SIDs to the specified machine.
	 *
	 * @param theMachine The machine to un-map.
	 * @param userSids The SIDs to un-map.
	 */
	protected void unSetMachineForUsers(MachineInformation theMachine, Set<String> userSids) {
		// Removes each listed SID whatever machine it maps to. theMachine is used only in the log
		// lines, and a null set removes nothing.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on unset VM for users - " + getItemDn());
			return;
		}

		try {
			if (userSids != null) {
				for (String userSid : userSids) {
					if (sidMachineMap.containsKey(userSid)) {
						sidMachineMap.remove(userSid);
						if (log.isDebugEnabled()) {log.debug("unSetMachineForUsers after SID check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
					} 
				}
			}
		} finally {
			releaseWriteLock();
		}
	}


	/**
	 * Propagate the machine info we have to the appropriate driver hierarchy, in order
	 * to have it dealt with.
	 *
	 * @param machineInfo
	 */
	public void propagate(MachineInformation machineInfo) {
		// Skipped entirely while the service is paused. An event goes to at most one handler: the
		// driver if this node manages it, otherwise the generic controller if this node manages
		// that, otherwise none, so each node handles only its own pools.
		if(TomcatService.isPaused) {
			return;
		}
		//Get the managing driver or controller
		PoolManager poolManager = PoolManager.GetPoolManager();
		Driver driver = poolManager.getDriver(this.getControllerDN());
		GenericController controller = poolManager.getGenericController(this.getControllerDN());

		if (driver != null || controller != null) {
			DesktopTracker tracker = getDesktopTracker();

			if (tracker != null) {
				if (driver != null && tracker.isManagingThisDriver(driver)) {
					//If we should be handling, then forward on
					log.trace("This node is managing this driver, propagating: {}", new Object[]{driver.getControllerId()});
					driver.onMachineEvent(machineInfo, this);
				}
				else if (controller != null && tracker.isManagingThisController(controller)) {
					//If we should be handling, then forward on
					log.trace("This node is managing this driver, propagating: {}", new Object[]{controller.getProviderConfig().getId()});
					controller.onMachineEvent(machineInfo, this);
				} else {
					log.trace("This node is not managing this driver, not propagating for pool: {}", new Object[]{getName()});
				}
			} else {
				log.debug("Desktop Tracker is not available for this pool: {}. Skipping propagate.", new Object[]{getName()});
			}
		}
	}


	// Resolves the pool's desktop entry, then turns each user SID DN into a CN and a fresh
	// security principal; groups are logged and skipped. Any failure ends the scan and the users
	// gathered so far are returned, so the list can be partial rather than an error.
	public List<SecurityPrincipal> getEntitledUsers() {
		List<SecurityPrincipal> users = new ArrayList<>();

		String poolName = getName();
		VDIContext defaultCtx = null;
		Desktop desktop = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, poolName);

			if (desktop == null) {
				return users;
			}

			List<String> userSidDNs = desktop.getUserSidDNs();
			if (userSidDNs == null) {
				return users;
			}

			for (String userSidDN : userSidDNs) {
				String userSid = AdamUserManager.getInstance().getCN(VDIContextFactory.defaultVDIContext(), userSidDN);
				SecurityPrincipal user = AdamUserManager.getInstance().getUpdatedSecurityPrincipal(userSid,
						VDIContextFactory.defaultVDIContext());
				if (user.isGroup()) {
					log.warn("User groups not supported for pool {}. Ignoring {}", new Object[]{poolName, user.getCn()});
				} else {
					users.add(user);
				}
			}
		} catch (Exception e) {
			log.error("Failed to read Adam Desktop properties for pool {}", new Object[]{poolName, e});
		}

		log.debug("Found {} users entitled to pool {}", new Object[]{Integer.valueOf(users.size()), getName()});
		return users;
	}

	/**
	 * Remove the specified VM information from the active record, until it
	 * gets cleaned from LDAP
	 *
	 * @param theVm
	 */
	public void removeVm(VmInformation theVm) {
		// Unlinks the VM and clears its SID mappings under the write lock. When no VMs remain, it
		// reads the deletion mark and may destroy the VM folder in vCenter and delete the pool and
		// desktop directory entries, all while still holding the lock.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool removeVm - " + getItemDn());
			return;
		}
		VDIContext defaultCtx = null;
		try {
			if (memberVms.containsValue(theVm)) {
				if (isAllowMultipleAssignments()) {
					unSetMachineForUsers(theVm, theVm.getOwnerSids());
				} else {
					unSetMachineForUser(theVm, theVm.getOwnerSid());
				}
				theVm.setPoolInformation(null);
				memberVms.remove(theVm.getItemDn());
				boolean removeFlag = false;
				removeFlag = sortedVms.remove(theVm);
				if (log.isDebugEnabled()) {
					log.debug("vmName= " + (theVm != null ? theVm.getFormattedIpHostNumber() : "") + " removeFlag= " + String.valueOf(removeFlag));
				}

				onMembershipChange(theVm, false);
			}

			String cn = this.getName();

			// Returns when VMs remain, whether or not theVm was a member. The finally block still
			// releases the lock and the context.
			if(!memberVms.isEmpty())
				return;

			Desktop desktop = null;
			try {
				defaultCtx = VDIContextFactory.defaultVDIContext();
				if (!isAutomatedFarm()) {
					desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
				}
			} catch (Exception e) {
				log.error("Fail to check desktop by pool name: " + cn, e);
				return;
			}
			// Without a desktop entry, an automated farm uses code 2 only when its own
			// markedForDelete flag is set and otherwise keeps everything (0). Any other pool uses
			// 1. For example, a manual pool whose desktop is already gone deletes its pool entry
			// but leaves the folder.
			int markedForDelete = 0;
			if (desktop == null) {
				if (isAutomatedFarm()) {
					if (this.getMarkedForDelete()) {
						markedForDelete = 2;
					}
				} else {
					markedForDelete = 1;
				}
			} else {
				// 0 = no deletion, 1 = delete the LDAP entries, 2 = also delete the VM folder in VC
				markedForDelete = desktop.getMarkedForDelete();
			}

			if (log.isTraceEnabled()) {
				log.trace("vmName= " + (theVm != null ? theVm.getFormattedIpHostNumber() : "") + " markedForDelete" + String.valueOf(markedForDelete));
			}

			// An NGVC or CPE pool keeps its entries while its current image still has a state.
			// Deletion proceeds only once that state has been reset to null.
			if (poolType.isNgvcOrCpeProvisioned() && currentImage.getParentImageState() != null) {
				return;
			}

			if (markedForDelete != 0) {
				// The folder is destroyed only for code 2 and only when a folder path is known.
				// The task is waited on synchronously, and a failure is logged at info level
				// without stopping the directory deletions.
				if (markedForDelete == 2 && vmFolder != null) {
					try {
						ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getVmVCDN()).getServiceConnection();
						ManagedObjectReference mref = serviceConnection.findManagedObject(vmFolder);
						if (mref != null) {
							ManagedObjectReference task = serviceConnection.destroy_Task(mref);
							serviceConnection.waitForTask(task);
						} else {
							log.info("The VM folder " + vmFolder + " is not found");
						}
					} catch (Exception e) {
						log.info("The VM folder " + vmFolder + " is not removed from VC", e);
					}
				}
				// The pool entry is deleted by CN. A failure here is logged, and deletion of the
				// desktop entry is still attempted.
				try {
					AdamPoolManager.getInstance().delete(defaultCtx, cn);
					log.trace("AdamPoolManager entry delete by cn call success");
				} catch (ADAMServerException e) {
					log.error("Fail to remove pool entry: " + cn + " from LDAP", e);
				}

				if (desktop != null) {
					try {
						AdamDesktopManager.getInstance().delete(defaultCtx, desktop.getId());
					} catch (ADAMServerException e) {
						log.error("Fail to remove desktop entry: " + desktop.getId() + " from LDAP", e);
					}
				}
			}
		} finally {
			releaseWriteLock();
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
	}


	/**
	 * Remove the specified PM information from the active record, until it
	 * gets cleaned from LDAP
	 *
	 * @param theMachine
	 */
	protected void removeMachine(MachineInformation theMachine) {
		// Non-VM counterpart of removeVm. It never deletes directory entries, even when the pool
		// becomes empty.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool removeMachine - " + getItemDn());
			return;
		}
		try {
			if (memberMachines.containsValue(theMachine)) {
				if (log.isDebugEnabled()) {log.debug("Removing member from " + this + ": " + theMachine);}
				if (isAllowMultipleAssignments()) {
					unSetMachineForUsers(theMachine, theMachine.getOwnerSids());
				} else {
					unSetMachineForUser(theMachine, theMachine.getOwnerSid());
				}
				theMachine.setPoolInformation(null);
				memberMachines.remove(theMachine.getItemDn()); 
				onMembershipChange(theMachine, false);
			}

			//Sometimes we just need to clear this data
			if (memberVms.containsKey(theMachine.getItemDn())) {
				// Also drops any VM stored under the same DN from memberVms, so a machine that was
				// tracked as both kinds is fully cleared.
				memberVms.remove(theMachine.getItemDn());
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Handle a clone error, by disabling this desktop's provisioning and then
	 * notifying the event queue
	 *
	 * @param error
	 * @param message
	 */
	public void onCloneError(Throwable error, String message) {
		// There are three early exits. The first is a CPE pool in orphan-replacement mode whose
		// message names an orphan cleanup error. The second is a pool where provisioning is
		// already off or is not set to suspend on error, which makes the event fire only once. The
		// third is a CPE pool whose message tells the orphan helper to keep provisioning on.
		if (isCpeProvisioned() && CommonConfigCache.getInstance().isOrphanReplacementEnabled()
			&& message != null && OrphanReplacementHelper.hasOrphanCleanupError(message)) {
			log.error("Pool {}: keeping provisioning enabled for orphan-replacement mode; VM requires manual orphan VM cleanup on the capacity provider: {}",
				new Object[]{getName(), message});
			return;
		}

		//only report on events one time
		if (!provisioningSuspendedOnError || !provisioningEnabled) {
			return;
		}
		// When the message is null, the error's message is used instead. If both are null the
		// message stays null, so the recorded error text is null.
		if (message == null) {
			message = error != null ? error.getMessage() : message;
		}
		if (isCpeProvisioned() && OrphanReplacementHelper.shouldKeepProvisioningEnabled(message)) {
			log.error("Pool {}: preserving provisioning for orphan replacement; manual orphan VM cleanup on the capacity provider is required: {}",
				new Object[]{getName(), message});
			return;
		}
		DirContext context = null;
		try {
			context = ldap.getLdapContext();

			String itemRdn = Util.dnToRdn(this.getItemDn(), ldap.getBaseDN());

			ModificationItem m1 =
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvEnabled", "0"));
			ModificationItem m2 =
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvError", message));
			ModificationItem m3 = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute("pae-VmProvErrorTime", "" + (System.currentTimeMillis() / 1000)));

			// The three attributes are replaced in one modify call, and the error time is stored
			// in epoch seconds. The in-memory flag is cleared only after that call succeeds, so a
			// failed write leaves provisioning on and the next clone error tries again.
			context.modifyAttributes(itemRdn, new ModificationItem[]{m1, m2, m3});

			provisioningEnabled = false;

			log
				.error("Pool control for desktop " + getName() + " is disabling provisioning due to a clone error - "
					+ (error != null ? error.getMessage() : message));
			log.debug("Exception for clone error:", error);

			// The event is created only after both the directory and the field have changed, so it
			// is never raised for a disable that did not happen.
			Event ev = events.create(EventType.BROKER_PROVISIONING_DISABLED);
			ev.put(EventAttribute.PROP_POOL_ID, this.getName());
			events.send(ev);
		} catch (Exception e) {
			log.error("Unable to update pool in LDAP", e);
		} finally {
			Util.closeContext(context, true);
		}
	}


	/**
	 * Event handler for termination of this pool.  Removes all known
	 * PMs and VMs.
	 */
	protected void onDeleted() {
		//now that we can't do anything anymore, clean out all of our entries
		Set<VmInformation> remainingVMs = new HashSet<VmInformation>(memberVms.values());
		// Works on copies so that the loops are not affected by membership changes made inside the
		// per-member callbacks.
		Set<MachineInformation> remainingPMs = new HashSet<MachineInformation>(memberMachines.values());

		for (VmInformation vmInfo : remainingVMs) {
			vmInfo.onDeleted();
		}

		for (MachineInformation pm : remainingPMs) {
			pm.removeFromPool();
		}

		//and remove ourselves from the desktop tracker
		getDesktopTracker().removePool(this);
		// The tracker link is cleared last. After this, getDesktopTracker returns null, which
		// propagate checks before forwarding events.
		setDesktopTracker(null);
	}
	/**
	 * Set the consistency of this application's state. This will reflect
	 * whether this node should allow any modifications of the data underneath.
	 *
	 * @param consistent The consistent state of the data.
	 */
	protected void setConsistent(boolean consistent) {
		// If the lock cannot be taken, the pool is marked inconsistent without the lock. A failure
		// therefore never leaves the pool marked consistent.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool setConsistent - " + getItemDn());
			this.consistent = false;
			return;
		}
		try {
			this.consistent = consistent;
		} finally {
			releaseWriteLock();
		}
	}
	/**
	 * Returns whether this picture of this pool is up to date or not, i.e. is it consistent
	 * with internal and external state expectations?
	 *
	 * @return Up to date result.
	 */
	public boolean isConsistent() {
		// Read without the lock. A reader may see the value from just before a concurrent
		// setConsistent call.
		return consistent;
	}

	/**
	 * Test if this particular driver is the one managing this pool.
	 *
	 * @param driver
	 * @return true if the driver id matches this pool's controller DN
	 */
	public boolean isManagedBy(Driver driver) {
		// Case-insensitive comparison with controllerDN. It returns false when controllerDN is
		// null and throws if the driver id is null.
		if (driver.getDriverId().equalsIgnoreCase(this.getControllerDN())) {
			return true;
		}
		return false;
	}

	public boolean isManagedBy(GenericController controller) {
		if (controller.getProviderConfig().getDn().equalsIgnoreCase(this.getControllerDN())) {
			return true;
		}
		return false;
	}
























    /** Whether cloned VMs are started. */


    /** Support VTPM */








    /** Pending (to become current) server pool flags */




    /** Maximum RDS sessions, read only for automated farms. */


    /** The supported session types */











    /**
     * Applies the pool's directory attributes to this record while holding the write lock.
     */
    protected void applyLdapChanges(Attributes poolEntry) throws Exception {

        // A failure to lock throws instead of returning, so the caller knows the refresh did not
        // happen. Most fields are read through parse*Attr calls given a default and the current
        // value, while the raw attr.get sections change a field only when the attribute is present
        // or differs.
        if (!lockForWrite()) {
            log.fatal("Unable to acquire write lock on pool recalculate - " + getItemDn());
            throw new Exception("Unable to acquire write lock on pool recalculate - " + getItemDn());
        }

        // Cleared before the try block so that this refresh alone decides whether
        // checkUnmanagedConfigChanged reports a change.
        poolConfigChanged = false;
        try {
            Attribute attr;

            // The server group GUID is taken only once, from the first entry that provides it, and
            // is never refreshed afterwards.
            if (serverGroupObjectGUID == null)
                serverGroupObjectGUID = Utility.getObjectGUID(poolEntry);

            // Parsed on every refresh. useOldCPPairing and getNVPValue read the resulting map.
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

            // This check uses the pool type from the previous refresh, because pae-ServerPoolType
            // is parsed further down. The capacity provider's source type is looked up in the
            // directory only once, while source is still null.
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
            sessionTimeOut = foreverSessionEnabled ? "0" : "-1";

            // Sections below this point see the newly parsed type, and those above it saw the old
            // one. A non-numeric value throws NumberFormatException out of the refresh; the
            // finally block still releases the lock.
            attr = poolEntry.get("pae-ServerPoolType");
            if (attr != null) {
                String newTypeS = attr.get().toString().trim();
                int newType = Integer.parseInt(newTypeS);
                if (poolType == null || newType != poolType.getCode()) {
                    poolType = PoolType.get(newType);
                    log.debug("Pool::" + getItemDn() + "::poolType is now " + newType + " (" + poolType + ")");
                }
            }

            attr = poolEntry.get("pae-VmPath");
            if (attr != null) {
                // A trailing slash is always added, so an attribute value of Pools/Sales is stored
                // as Pools/Sales/ and compared in that form on later refreshes.
                String newFolder = attr.get().toString().trim() + "/";
                if (!newFolder.equals(vmFolder)) {
                    log.debug("Pool::" + getItemDn() + "::vmFolder is now " + newFolder);
                    vmFolder = newFolder;
                }
            }

            // Max, min and headroom are validated together. A parse error in any of them throws
            // out of the refresh.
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
            // Unlike the neighbouring policies, an absent delete policy clears the field to an
            // empty string, which isSingleUse treats as persistent.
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

            // An absent attribute, or one with a null value, clears the customization spec to null
            // rather than keeping the old value.
            attr = poolEntry.get("pae-VmTemplateCustomizeSpec");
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

            // The DN is replaced when a new non-null value differs. When it disappears, the cached
            // customSpec map is dropped along with it.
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
                    // Stores only the value part of a key=value pair, and refreshes the cached
                    // resource pool MOID immediately, which needs a vCenter connection.
                    vmResourcePool = Utility.extractValueFromKeyValuePair(newResourcePool);
                    // Refresh the resource pool MOID
                    updateRpMoid();
                }
            }

            // Present: the list is replaced as a whole, skipping null values. Absent: the previous
            // list stays. The debug line is logged only when the count changes.
            attr = poolEntry.get("pae-VmDataStore");
            if (attr != null) {
                List<String> newDatastoreList = new ArrayList<>();
                for (int i = 0; i < attr.size(); ++i) {
                    Object value = attr.get(i);
                    if (value != null)
                        newDatastoreList.add(value.toString());
                }
                if (newDatastoreList.size() != vmDatastores.size())
                    log.debug("Pool::" + getItemDn() + "::vmDatastore list has now " + newDatastoreList.size()
                            + " datastores");
                vmDatastores = newDatastoreList;
            }

            vmSDRSCluster = parseStringAttr(poolEntry, "pae-VmSdrsCluster", null, vmSDRSCluster);

            // Member DNs are normalised so that later comparisons are not thrown off by case.
            List<String> newMemberDns = AdamEntityManager.getListAttr(poolEntry, getItemDn(),
                    "(&(objectClass=pae-ServerPool))", "pae-MemberDN");
            List<String> newNormalizedmemberDns = new ArrayList<>();
            // Get normalised device DN to avoid case-related problems later.
            for (String dn : newMemberDns) {
                newNormalizedmemberDns.add(Util.normaliseDN(dn));
            }

            memberDns = newNormalizedmemberDns;
            // Datastore specs, selection algorithm, rolling refit minimum and pool flags apply
            // only to SVI, NGVC and CPE pools, and are left untouched for other types.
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

                // A non-numeric value is logged and replaced by 0. Unlike the sizing values, it
                // does not abort the refresh.
                attr = poolEntry.get("pae-SVIRollingRefitMinReadyVM");
                if(attr != null) {
                    String attrMinReadyVM = attr.get().toString().trim();

                    int minReadyVM = 0;
                    try {
                        minReadyVM = Integer.parseInt(attrMinReadyVM);
                    } catch (NumberFormatException nfe) {
                        log.error("Pool::"+ getItemDn() + "::Invalid value for pae-SVIRollingRefitMinReadyVM, default to 0");
                        minReadyVM = 0;
                    }
                    sviRollingRefitMinReadyVM = minReadyVM;
                }

                // A null result keeps the previous flags. AWS and CPE pools parse the same
                // attribute again further down.
                Map<String, String> newServerPoolFlagsMap = Util.processNameValuePairsAttr(poolEntry, getItemDn(), "pae-ServerPoolFlags", false);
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

            // pae-VCDN is read first and pae-CapacityServerDN second, so when both are present the
            // capacity server DN wins as controllerDN. Both are normalised.
            attr = poolEntry.get("pae-VCDN");
            if (attr != null) {
                String newVCDN = Util.normaliseDN(attr.get().toString().trim());
                if (!newVCDN.equals(getVmVCDN())) {
                    log.debug("Pool::" + getItemDn() + "::controllerDN is now " + newVCDN);
                    controllerDN = newVCDN;
                }
            }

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

            // The parent VM, MOID and snapshot fields are overwritten only when their attribute is
            // present, so an attribute that is removed leaves its last value in place.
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
                // refresh.
                sviVmCurrentImage = Integer.valueOf(attr.get().toString());

            }

            attr = poolEntry.get("pae-SVIVmRefreshPolicy");
            if (attr != null) {
                sviVmRefreshPolicy = attr.get().toString();

            }
            // An absent folder DN is cleared to null. The access group GUID is then looked up in
            // the directory on every refresh.
            attr = poolEntry.get("pae-AdminFolderDN");
            if (attr != null) {
                adminFolderDN = attr.get().toString();
            }else {
                adminFolderDN =  null;
            }
            // On a failed lookup the previous GUID stays, because setAccessGroupObjectGUID only
            // logs the error.
            setAccessGroupObjectGUID(adminFolderDN);

            processCommonLdapUpdate(poolEntry);
            // An unknown state string becomes READY. The debug line is logged only when the
            // effective state changes.
            attr = poolEntry.get("pae-ServerPoolPostProvisioningState");
            if (attr != null) {
                String state = attr.get().toString().trim();
                VmInformation.VmState newState = VmInformation.stringToState(state);
                if (vmPostCloneState != newState) {
                    if (newState == null) {
                        vmPostCloneState = VmInformation.VmState.READY;
                    } else {
                        vmPostCloneState = newState;
                    }
                    log.debug("Pool::" + getItemDn() + "::PostProvisioningState is now " + vmPostCloneState);
                }
            }

            assignOnFirstLogon = parseBooleanAttr(poolEntry,"pae-ServerPoolAssignOnFirstLogon", true, assignOnFirstLogon);

            // Multiple assignments and assign-on-first-logon exclude each other, so a true value
            // here always turns assign-on-first-logon off, whatever the entry says.
            allowMultipleAssignments = parseBooleanAttr(poolEntry, "pae-AllowMultipleAssignments", false, allowMultipleAssignments);
            if (allowMultipleAssignments && assignOnFirstLogon) {
                log.trace("Set assignOnFirstLogon to false as allowMultipleAssignments is true.");
                assignOnFirstLogon = false;
            }
            vaaiEnable = parseBooleanAttr(poolEntry,"pae-UseNativeSnapshot", false, vaaiEnable);
            cbrcEnable = parseBooleanAttr(poolEntry, "pae-CBRCEnable", false, cbrcEnable);
            cbrcCacheRefreshInterval = parseIntAttr(poolEntry, "pae-CBRCCacheRefreshInterval", CBRC_CACHE_REFRESH_INTERVAL_DEFAULT, cbrcCacheRefreshInterval);
            // An absent attribute leaves the set null, which clears all blackout periods in
            // setBlackoutPeriods.
            attr = poolEntry.get("pae-CBRCCacheRefreshBlackout");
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

            // Unknown disk type names are logged and skipped. An attribute whose values are all
            // invalid therefore produces an empty set, which replaces the OS default.
            if (attr != null) {
                Set<CBRC_DISK_TYPE> disks = new HashSet<>();
                for (int i = 0; i < attr.size(); i++) {
                    Object o = attr.get(i);
                    if (o != null) {
                        String s = o.toString();
                        try {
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

            // An unknown scope falls back to VM. The salt is recomputed only when the scope
            // changes; for example, POOL scope on a pool named Sales gives sales- followed by the
            // lower-cased cluster GUID.
            final String tpsScopeStr = parseStringAttr(poolEntry, "pae-TransparentPageSharingScope", DEFAULT_TPS_SCOPE.toString(), tpsScope.toString());
            TpsScope newScope;
            try {
                newScope = TpsScope.valueOf(tpsScopeStr);
            } catch(IllegalArgumentException e) {
                newScope = DEFAULT_TPS_SCOPE;
                log.error("Invalid value for pae-TransparentPageSharingScope: " + tpsScopeStr + ", using default instead: " + newScope);
            }
            if(tpsScope != newScope) {
                tpsScope = newScope;

                switch(tpsScope) {
                    case VM:
                        poolTpsSalt = null;
                        break;
                    case POOL:
                        // The POOL scope makes the salt unique per pool within the cluster, while
                        // the POD scope uses the cluster GUID alone and so shares one salt across
                        // all pools of the cluster.
                        poolTpsSalt = getCn().toLowerCase() + "-" + DesktopTracker.getInstance().getClusterGuid().toLowerCase();
                        break;
                    case POD:
                        poolTpsSalt = DesktopTracker.getInstance().getClusterGuid().toLowerCase();
                        break;
                    case GLOBAL:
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
            // Name reuse defaults to allowed for SVI, NGVC and AWS pools, and to not allowed for
            // every other type.
            vmNameReuseAllowed = parseBooleanAttr(poolEntry, "pae-VmNameReuseAllowed", nameReuseDefault, vmNameReuseAllowed);
            description = parseStringAttr(poolEntry, "Description", null, description);
            displayName = parseStringAttr(poolEntry, "pae-DisplayName", null, displayName);
            multiSessionAllowed = parseBooleanAttr(poolEntry, "pae-MultiSessionAllowed", false, multiSessionAllowed);
            userResetAllowed = parseBooleanAttr(poolEntry, "pae-UserResetAllowed", false, userResetAllowed);

            vmDnsSuffix = parseStringAttr(poolEntry, "pae-VmDnsSuffix", null, vmDnsSuffix);

            // Provisioning error text and time mirror what onCloneError writes. The time is in
            // epoch seconds and defaults to 0.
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

            // AWS and CPE pools parse the flags again with an empty-map default. They register any
            // template MAC addresses with the tracker and derive the suspend schedule, which can
            // write back to the directory during this refresh.
            if (isAwsProvisioned() || poolType.isCpeProvisioned()){
                Map<String, String> parsedServerPoolFlags = Util.processNameValuePairsAttr(poolEntry, getItemDn(), "pae-ServerPoolFlags", false);
                serverPoolFlagsMap = (parsedServerPoolFlags != null) ? parsedServerPoolFlags : new HashMap<>();
                String commaSeparatedMacAddresses = serverPoolFlagsMap.get("internal-template-mac");
                if(commaSeparatedMacAddresses!=null) {
                    DesktopTracker.getInstance().putMacToPoolInfoMapping(commaSeparatedMacAddresses.split(","), this);
                }
                // This must run after powerSchedules and serverPoolFlagsMap are parsed, because it
                // reads both.
                parseScheduledForSuspendLdap();
            }

            proactiveDataCollectionEnabled = parseBooleanAttr(poolEntry, "pae-ProactiveDataCollectionEnabled", false,  proactiveDataCollectionEnabled);
            proactiveDataCollectionTarget = parseStringAttr(poolEntry, "pae-ProactiveDataCollectionTarget", null,  proactiveDataCollectionTarget);
            // The target is split into datastore and folder right after it is read, and the
            // threshold is then clamped to its valid range.
            parseProactiveDataCollectionTarget();
            parseProactiveDataCollectionThreshold(poolEntry);

            // Long.parseLong throws on a non-numeric value, which aborts the rest of the refresh.
            attr = poolEntry.get("pae-SeSparseThreshold");
            if (attr != null) {
                String thresholdS = attr.get().toString().trim();
                long newThreshold = Long.parseLong(thresholdS);

                if (newThreshold != seSparseThreshold) {
                    seSparseThreshold = newThreshold;
                    if(log.isDebugEnabled())
                        log.debug("Pool::"+ getItemDn() +"::SE Sparse threshold is now " + seSparseThreshold + " bytes.");
                }
            }

            // Defaults to 0, which is the mark policy. The value is not checked against the three
            // known constants.
            vmDirtyPolicy = parseIntAttr(poolEntry, "pae-DirtyVmPolicy", 0, vmDirtyPolicy);

            // The assigner is refreshed on every pass. A null spec list is passed through
            // unchanged.
            netLabelSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-VMNetworkLabelAttributes",false);
            netLabelAssigner.processNetworkLabelSpecs(netLabelSpecs, getNormalizedItemDn());

            storageSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-VmDatastore",false);
            workloadContainerSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-WorkloadContainer", false);
            spbmProfileId = parseStringAttr(poolEntry, "pae-SpbmProfileId", null, spbmProfileId);
            useVSAN = parseBooleanAttr(poolEntry, "pae-useVSAN", false, useVSAN);

            // The extra config is rebuilt from scratch, so keys removed from the entry disappear
            // from memory.
            Map<String,String> newExtraConfig = new HashMap<>();
            readExtraConfig(newExtraConfig, poolEntry, getItemDn());
            extraConfig = newExtraConfig;

            vcGraphicsType = parseIntAttr(poolEntry, "pae-VirtualCenterGraphicsType", 0, vcGraphicsType);


            // A changed site is validated against the domain connection DN as it stands before the
            // DN update below, and is then stored even when it is invalid.
            String newSite = parseStringAttr(poolEntry, "pae-AdDomainSite", null, adDomainSite);
            boolean siteChanged = !StringUtils.equals(newSite, adDomainSite);
            if (siteChanged) {
                setAdDomainSite(newSite);
            }

            String containerDn = parseStringAttr(poolEntry, "pae-ContainterPath", null, containterPathRDN);
            boolean containerPathRDNChanged = !StringUtils.equals(containerDn, containterPathRDN);
            containterPathRDN = containerDn;

            // The AD connection spec is rebuilt when the domain DN, the site or the container path
            // changes. An absent DN clears both the DN and the spec.
            String dnFromLdap = parseStringAttr(poolEntry, "pae-NgvcAdDN", null, ngvcDomainConnectionDN );
            if (dnFromLdap != null) {
                if (!dnFromLdap.equals(ngvcDomainConnectionDN) || siteChanged || containerPathRDNChanged) {
                    ngvcDomainConnectionDN = dnFromLdap;

                    adConnectionSpec = CpeHelper.buildAdConnectionSpec(ngvcDomainConnectionDN, containterPathRDN,
                            adDomainSite, true);
                }
            } else {
                adConnectionSpec = null;
                ngvcDomainConnectionDN = null;
            }

            ignoreADServiceError = parseBooleanAttr(poolEntry, "pae-ignoreADServiceError", false, ignoreADServiceError);

            if ( poolType.isNgvcProvisioned() || poolType.isCpeProvisioned() || poolType.isAwsCoreProvisioned() ) {

                // Absent pending flags set the field to null. getPendingServerPoolFlagsMap can
                // therefore return null for these pool types.
                final Map<String, String> pendingServerPoolFlagsMap = Util.processNameValuePairAttr(poolEntry, null,"pae-PendingServerPoolFlags", false);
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

                // Both images are updated in place, and each image's fields keep their previous
                // values for attributes that are absent.
                currentImage = getImageFromLdap(poolEntry, currentImage, true);
                pendingImage = getImageFromLdap(poolEntry, pendingImage, false);

                // getImageFromLdap above checks ngvcOperation for a scheduled push, so during this
                // refresh it sees the operation left by the previous refresh.
                parseNgvcOperationFromLdap(poolEntry);
                final Map<String, String> pendingPushImageAttributes = Util.processNameValuePairAttr(poolEntry, null,
                        "pae-PendingPushImageAttributes", false);
                // Pending AD settings are rebuilt only when the attribute map changes. Each
                // missing value falls back to the current one; for example, setting only
                // pendingAdContainerRDN keeps the current domain DN with the new container.
                if(pendingPushImageAttributes != null) {
                    if(!pendingPushImageAttributes.equals(this.pendingPushImageAttributes)) {
                        this.pendingPushImageAttributes = pendingPushImageAttributes;

                        String adDn = pendingPushImageAttributes.get("pendingDomainAccountId");
                        String containerRdn = pendingPushImageAttributes.get("pendingAdContainerRDN");

                        // These are assigned even when both are null. In that case the pending
                        // connection spec from an earlier change is kept.
                        domainConnectionDNPendingImage = adDn;
                        pendingContainerPathRDN = containerRdn;
                        if((adDn!=null) || (containerRdn!=null)) {
                            adConnectionSpecPendingImage = NgvcHelper.buildAdConnectionSpec(adDn == null ? ngvcDomainConnectionDN : adDn,
                                    containerRdn==null?containterPathRDN:containerRdn,
                                    adDomainSite, true);
                        }
                    }
                }else {
                    // With no pending push attributes, all three pending AD fields are cleared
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
                // VC-managed pools that are not NGVC, CPE or AWS core track only the current
                // image.
                currentImage = getImageFromLdap(poolEntry, currentImage, true);
            }
            if (isAutomatedFarm()) {
            	// Only automated farms read a maximum session count. For other pools the field
            	// keeps its previous value, which starts as null.
            	rdsMaxSessions = parseStringAttr(poolEntry, "pae-RDSMaxSessions", null, rdsMaxSessions);
            }


        // Must run after every setting it watches has been updated above, so that it compares this
        // refresh's values.
        checkUnmanagedConfigChanged();

        // Always true; no attribute controls HTML access.
        htmlAccessEnabled = true;

        // Only farms read load balancing settings and the App Volumes manager GUID. A changed
        // settings map triggers a background push.
        if(isFarm()){
	    	setLoadBalanceSettings(poolEntry);
            avManagerGuid = parseStringAttr(poolEntry, "pae-AppVolumesManagerGUID", null, avManagerGuid);
        }

        collaborationEnabled = parseBooleanAttr(poolEntry, "pae-SessionCollaborationEnabled", false, collaborationEnabled);
        // Defaults to the desktop session type 0. Any positive value enables application remoting.
        supportedSessionType = parseIntAttr(poolEntry, "pae-ApplicationRemotingEnabled", SESSION_TYPE_DESKTOP, supportedSessionType);

        setAllowOverrideProtocol(poolEntry);
        /* Server level default protocol */
        setServerDefaultProtocol(poolEntry);


        // For ordinary pools the desktop GUID is resolved only once, but for farms it is resolved
        // again on every refresh.
        if(desktopPoolObjectGUID == null || isFarm()){
        	setDesktopPoolObjectGUID(poolEntry);
        }

        // Only the first spec is used. An absent or empty attribute keeps the previous spec rather
        // than clearing it.
        List<String> persistentDiskSpecs = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-SVIVmPersistentDiskSpec", false);
        if (persistentDiskSpecs != null && !persistentDiskSpecs.isEmpty()) {
            persistentDiskSpec = new SVIPersistentDiskSpec(persistentDiskSpecs.get(0));
        }

        uemServerDN = parseStringAttr(poolEntry, "pae-UEMServerDN", null, uemServerDN);
        entraSsoEnabled = parseBooleanAttr(poolEntry, "pae-EntraSSOEnabled", false, entraSsoEnabled);
        }finally {
            // Reached on every path, including parse exceptions, so the write lock is never left
            // held.
            releaseWriteLock();
        }
    }



   // Pushes changed settings to the farm's agents on a new thread, so the refresh, which still
   // holds the write lock, does not wait on the network. If no callback client exists, the change
   // is stored but not pushed.
   private void setLoadBalanceSettings(Attributes poolEntry)
   {
      Map<String, String> newRdsLbSettings = Util.processNameValuePairsAttr(poolEntry, null, "pae-RDSLoadBalancingSettings", false);
      if (!newRdsLbSettings.equals(rdsLBSettings)) {
         rdsLBSettings = newRdsLbSettings;
         // The thread captures the new map, so a later refresh that replaces rdsLBSettings does
         // not change what this push sends.
         Thread pushLBSettingsThread = new Thread("PushLBSettings") {
            @Override
            public void run() {
               LBSettingsCallback client = getDesktopTracker().getLBSettingsCallbackClient();
               if(client != null) {
                  log.trace("Farm's Load Balancing Settings have changed in Ldap, pushing the update settings: {}, to all agents in the Farm DN: {}",
                          newRdsLbSettings, getNormalizedItemDn());
                  log.debug("Sending updated load balancing settings via Federated Task to all agents in the FarmDN: {}",
                          getNormalizedItemDn());
                  client.onLBSettingsChange(getNormalizedItemDn(), PUSH_LB_SETTINGS_TIMEOUT, newRdsLbSettings);
               }

            }
         };
         pushLBSettingsThread.start();
         // The timestamp marks when the push started, not when the agents accepted it.
         lbSettingsLastUpdated = System.currentTimeMillis();
      }
   }

   // Updates the given Image field by field in place, using either the current-image or the
   // pending-image attribute names depending on the flag, and returns the same object. CPE pools
   // also get display names and compute profile data filled in.
   private DesktopPool.Image getImageFromLdap(Attributes poolEntry, DesktopPool.Image image, boolean currentImage)
   {
      image.setParentVmInstanceUuid(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentVmInstanceUuid" : "pae-PendingParentVmInstanceUuid", null, image.getParentVmInstanceUuid()));
      image.setParentVmMOID(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentVmMOID" : "pae-PendingParentVmMOID", null, image.getParentVmMOID()));
      image.setParentVMPath(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmParentVM" : "pae-PendingParentVMPath", null, image.getParentVMPath()));

      image.setParentVMSnapshotId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentSnapshotId" : "pae-PendingParentSnapshotId", null, image.getParentVMSnapshotId()));
      image.setParentVMSnapshotMOID(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmSnapshotMOID" : "pae-PendingParentVMSnapshotMOID", null, image.getParentVMSnapshotMOID()));
      image.setParentVMSnapshotPath(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmSnapshot" : "pae-PendingParentVMSnapshotPath", null, image.getParentVMSnapshotPath()));
      // The image state is turned into its string form so the parse helper can fall back to it,
      // then mapped back through AdamPoolManager.getImageState.
      DesktopPool.ImageState vdiImageState = image.getParentImageState();
      String vdiImageStateString = (vdiImageState != null) ? vdiImageState.toString() : null;
      vdiImageStateString = parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentImageState" : "pae-PendingParentImageState", null, vdiImageStateString);
      image.setParentImageState(AdamPoolManager.getInstance().getImageState(vdiImageStateString));

      image.setImageManagementStreamId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentImageStreamDN" : "pae-PendingImageStreamDN", null, image.getImageManagementStreamId()));
      image.setImageManagementTagId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentImageTagDN" : "pae-PendingImageTagDN", null, image.getImageManagementTagId()));
      image.setVmTemplateCustomizeSpec(parseStringAttr(poolEntry, currentImage ? "pae-VmTemplateCustomizeSpec" : "pae-PendingVmTemplateCustomizeSpec", null, image.getVmTemplateCustomizeSpec()));
      image.setCustomizationStrategy(parseStringAttr(poolEntry, currentImage ? "pae-CurrentCustomizationStrategy" : "pae-PendingCustomizationStrategy", null, image.getCustomizationStrategy()));
      image.setLockId();

      // For CPE pools, explicit compute profile ids take precedence. Only when none are present is
      // a profile map built from the compute configuration DN.
      if (poolType.isCpeProvisioned()) {
         resolveImageDisplayNames(image);
      }
      if (poolType.isCpeProvisioned()) {
         if (!setComputeProfileIfPresent(poolEntry, image, currentImage)) {
            setComputeProfileMap(poolEntry, image);
         }
      } else {
         // other pools take the compute profile straight from the pool entry
         log.debug("Set Compute profile for the {} image of the pool {}",(currentImage ? "current" : "pending"), getName());
         image.setComputeProfile(Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), currentImage ? "pae-ComputeProfile" : "pae-PendingComputeProfile", false));
         // For a scheduled push, non-CPE pools also cache both the current and pending profile
         // lists in fields, which getComputeProfile and getPendingComputeProfile expose.
         if(DesktopPool.NgvcOperationType.SchedulePushImage.equals(ngvcOperation.getOperationType()) ) {
            computeProfile = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-ComputeProfile", false);
            pendingComputeProfile = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-PendingComputeProfile", false);
            log.debug("Compute profile for the pool {} is {} {}",getName(), computeProfile,pendingComputeProfile);
         }
      }
      return image;
   }

   // Returns true and sets the ids only when the list is non-empty, so an empty attribute falls
   // through to the compute profile map.
   private boolean setComputeProfileIfPresent(Attributes poolEntry, DesktopPool.Image image, boolean currentImage) {
      List<String> computeProfileId = Util.processMultiStringAttr(poolEntry, this.getNormalizedItemDn(), currentImage ? "pae-ComputeProfile" : "pae-PendingComputeProfile", false);
      if (computeProfileId != null && !computeProfileId.isEmpty()) {
         image.setComputeProfile(computeProfileId);
         return true;
      } else {
         return false;
      }
   }

   // During a scheduled push, the pending compute profile DN from the push attributes replaces the
   // pool's own DN, even when it is null. A null DN leaves the map unset.
   private void setComputeProfileMap(Attributes poolEntry, DesktopPool.Image image) {
      String computeConfigurationDN = parseStringAttr(poolEntry, "pae-ComputeConfigurationDN", null, null);
      if(DesktopPool.NgvcOperationType.SchedulePushImage.equals(ngvcOperation.getOperationType()) ) {
         computeConfigurationDN = getPendingComputeProfileDN();
      }
      if(computeConfigurationDN != null) {
         image.setComputeProfileMap(populateComputeProfileMap(computeConfigurationDN));
      }
   }

   // Returns null when no pending push attributes have been parsed, or when the key is absent.
   public String getPendingComputeProfileDN(){
      Map<String, String> pendingAttrs = getPendingPushImageAttributes();
      return (pendingAttrs != null) ? pendingAttrs.get("pendingComputeProfileDn") : null;
   }

   public String getPendingDomainAccountId(){
      Map<String, String> pendingAttrs = getPendingPushImageAttributes();
      return (pendingAttrs != null) ? pendingAttrs.get("pendingDomainAccountId") : null;
   }

   // Looks up the capacity provider's type in the directory. It returns null for a blank DN, a
   // provider that is not found, or a directory error.
   private String getCpSource() {
      String capacityProviderDn = getCapacityProviderDN();
      if (capacityProviderDn == null || capacityProviderDn.isBlank()) {
         return null;
      }
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         CapacityProvider cp = AdamCapacityProviderManager.getInstance().getByDN(ctx, capacityProviderDn);
         return cp != null ? cp.getProviderType() : null;
      } catch (ADAMServerException e) {
         log.error("Error while reading the capacity provider from ADM for the pool {} ", getName(),
                 e.getMessage(), e);
         return null;
      }
   }

   // Fill in missing image and snapshot paths from their MOIDs
   private void resolveImageDisplayNames(DesktopPool.Image image) {
      // Fills in only the paths that are null, so a path read from the directory is never
      // overwritten by a looked-up name.
      if (image.getParentVMPath() == null && image.getParentVmMOID() != null) {
         image.setParentVMPath(resolveDisplayName(image.getParentVmMOID(), true));
      }
      if (image.getParentVMSnapshotPath() == null && image.getParentVMSnapshotMOID() != null) {
         image.setParentVMSnapshotPath(resolveDisplayName(image.getParentVMSnapshotMOID(), false));
      }
   }

   // A MOID of key=value pairs carries either the name itself or an id to look up in the cache
   private String resolveDisplayName(String moid, boolean isImage) {
      // If the MOID holds no key=value pairs, the whole MOID is used as the cache id. The name key
      // wins over the id keys; for example, a name value of Win11; becomes Win11.
      if (moid.contains("=")) {
         Map<String, String> parsed = Utility.parseKeyValuePairs(moid);
         String name = parsed.get("name");
         if (name != null) {
            return name.replace(";", "").trim();
         }
         String id = isImage ? parsed.get("image_id") : parsed.get("image_snapshot_id");
         if (id != null) {
            return resolveNameFromCache(id.replace(";", "").trim(), isImage);
         }
      }
      return resolveNameFromCache(moid, isImage);
   }

   // Falls back to returning the id itself when there is no provider, the cache has no entry, or
   // the lookup throws, so the result is never null for a non-null id.
   private String resolveNameFromCache(String id, boolean isImage) {
      String providerGuid = getProviderGuid();
      if (providerGuid == null) {
         return id;
      }
      try {
         if (isImage) {
            var details = PoolResourceTrackerHelper.getInstance()
                    .getImageDetailsById(providerGuid, id);
            return details != null ? details.getName() : id;
         } else {
            var details = PoolResourceTrackerHelper.getInstance()
                    .getImageSnapshotDetailsById(providerGuid, id);
            return details != null ? details.getName() : id;
         }
      } catch (Exception e) {
         log.debug("Failed to resolve name from cache for id: {}", id, e);
         return id;
      }
   }

   // Queries the directory on every call. Resolving both an image and a snapshot therefore costs
   // two lookups.
   private String getProviderGuid() {
      String capacityProviderDn = getCapacityProviderDN();
      if (capacityProviderDn == null || capacityProviderDn.isBlank()) {
         return null;
      }
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         CapacityProvider cp = AdamCapacityProviderManager.getInstance()
                 .getByDN(ctx, capacityProviderDn);
         return cp != null ? cp.getObjectGUID() : null;
      } catch (ADAMServerException e) {
         log.debug("Error resolving provider GUID for pool {}", getName(), e);
         return null;
      }
   }


   // Returns an empty map for a null DN or a directory error. memoryInMB is the whole-number part
   // of the RAM in GB multiplied by 1024, so 2.5 GB becomes 2048.
   public Map<String, String> populateComputeProfileMap(String computeConfigurationDN) {
      Map<String, String> computeProfileMap = new HashMap<>();
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         ADAMComputeProfileManager adamComputeProfileManager = ADAMComputeProfileManager.getInstance();
         if(computeConfigurationDN != null) {
            ComputeProfile computeProfile = adamComputeProfileManager.getByDN(ctx, computeConfigurationDN);
            computeProfileMap = new HashMap<>();
            computeProfileMap.put("numCPU", String.valueOf(computeProfile.getNumberOfCpus()));
            computeProfileMap.put("coresPerSocket", String.valueOf(computeProfile.getNumCoresPerSocket()));
            // intValue drops the fraction before the multiplication, not after it.
            computeProfileMap.put("memoryInMB", String.valueOf(computeProfile.getRamInGb().intValue() * 1024));
            computeProfileMap.put("addVtpm", String.valueOf(computeProfile.getAddVtpm()));
            computeProfileMap.put("gpuProfile", String.valueOf(computeProfile.getGpuProfile()));
         }
      } catch (ADAMServerException e) {
         log.error("Error while reading the Compute Profile from ADM for the pool {} ", getName(),
                 e.getMessage(), e);
      }
      return computeProfileMap;
   }

   // Each operation field is carried through its string form so the parse helper can fall back to
   // the current value. The schedule and the flags are replaced only when their string form
   // differs, so unchanged values keep their existing objects.
   private void parseNgvcOperationFromLdap(Attributes poolEntry)
   {
      DesktopPool.NgvcOperationType ngvcOperationType = ngvcOperation.getOperationType();
      String ngvcOperationTypeString = (ngvcOperationType != null) ? ngvcOperationType.toString() : null;
      ngvcOperationTypeString = parseStringAttr(poolEntry, "pae-NgvcPoolPendingOperation", null, ngvcOperationTypeString);
      ngvcOperation.setOperationType(AdamPoolManager.getInstance().getNgvcPoolOperation(ngvcOperationTypeString));

      SVIConstants.SviOperationPolicy ngvcOperationPolicy = ngvcOperation.getOperationPolicy();
      String ngvcOperationPolicyString = (ngvcOperationPolicy != null) ? ngvcOperationPolicy.toString() : null;
      ngvcOperationPolicyString = parseStringAttr(poolEntry, "pae-SVIVmPendingOperationPolicy", null, ngvcOperationPolicyString);
      ngvcOperation.setOperationPolicy(AdamPoolManager.getInstance().getNgvcPoolOperationPolicy(ngvcOperationPolicyString));

      boolean pendingParentImageHeld = ngvcOperation.isPendingParentImageHeld();
      pendingParentImageHeld = parseBooleanAttr(poolEntry, "pae-PendingParentImageHeld", false, pendingParentImageHeld);
      ngvcOperation.setPendingParentImageHeld(pendingParentImageHeld);

      Date ngvcOperationScheduleDate = ngvcOperation.getOperationSchedule();
      String ngvcOperationScheduleString = (ngvcOperationScheduleDate != null) ? ngvcOperationScheduleDate.toString() : null;
      ngvcOperationScheduleString = parseStringAttr(poolEntry, "pae-SVIVmOperationSchedule", null, ngvcOperationScheduleString);
      // The current schedule is compared using Date.toString. A mismatch causes it to be parsed
      // again, and an unparsable value becomes null.
      if (!StringUtils.equals((ngvcOperationScheduleDate != null) ? ngvcOperationScheduleDate.toString() : null, ngvcOperationScheduleString)) {
         ngvcOperation.setOperationSchedule(parseLdapDate(ngvcOperationScheduleString));
      }

      SVIOperationFlags flags = ngvcOperation.getOperationFlags();
      String flagsString = (flags != null) ? flags.getADAMStringRepresentation() : null;
      flagsString = parseStringAttr(poolEntry, "pae-SVIVmOperationFlags", null, flagsString);
      if (!StringUtils.equals((flags != null) ? flags.getADAMStringRepresentation() : null, flagsString)) {
         ngvcOperation.setOperationFlags(new SVIOperationFlags(flagsString));
      }

      ngvcOperation.setNgvcRecurringMaintenanceStartTime(parseStringAttr(poolEntry, "pae-RecurringMaintenanceStartTime", null, ngvcOperation.getNgvcRecurringMaintenanceStartTime()));
      DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod currentRecurringPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
      String recurringPeriodString = (currentRecurringPeriod != null) ? currentRecurringPeriod.toString() : null;
      recurringPeriodString = parseStringAttr(poolEntry, "pae-RecurringMaintenancePeriod", null, recurringPeriodString);
      // An unknown period name is logged and cleared to null rather than aborting the refresh.
      try {
         if (recurringPeriodString == null) {
            ngvcOperation.setNgvcRecurringMaintenancePeriod(null);
         } else {
            ngvcOperation.setNgvcRecurringMaintenancePeriod(DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.valueOf(recurringPeriodString));
         }
      } catch (IllegalArgumentException e) {
         ngvcOperation.setNgvcRecurringMaintenancePeriod(null);
         log.error("Invalid value for pae-RecurringMaintenancePeriod: " + recurringPeriodString);
      }
      ngvcOperation.setNgvcRecurringMaintenanceStartInt(parseStringAttr(poolEntry, "pae-RecurringMaintenanceStartInt", null, ngvcOperation.getNgvcRecurringMaintenanceStartInt()));
      ngvcOperation.setNgvcRecurringMaintenanceEveryInt(parseStringAttr(poolEntry, "pae-RecurringMaintenanceEveryInt", null, ngvcOperation.getNgvcRecurringMaintenanceEveryInt()));
   }

   // Returns null for null, blank or unparsable input; parse failures are logged only at debug
   // level.
   public static Date parseLdapDate(String timeString)
   {
      Date date = null;
      // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
      try {
         if (timeString != null && timeString.trim().length() != 0) {
            date = dateFormat.parse(timeString.trim());
         }
      } catch (ParseException pe) {
         if (log.isDebugEnabled()) {
            log.debug("Parsing generalized time failed: " + timeString, pe);
         }
      }
      return date;
   }

   private void parseSviDatastores(Attributes poolEntry)
   {
      parseDatastores(poolEntry, false);
   }
   
   private void parseUnprimedDatastores(Attributes poolEntry)
   {
      parseDatastores(poolEntry, true);
   }
   
   /**
    * Reads the pool's datastore specs: a replica spec sets the replica datastore,
    * every other spec becomes an entry of the datastore list.
    */
   private void parseDatastores(Attributes poolEntry, boolean unprimedDatastore)
   {
      // An absent attribute returns at once and leaves the lists and the replica datastore
      // unchanged. The unprimed variant reads pae-UnprimedDatastores and updates only the
      // datastore list, not the spec list.
      Attribute vmsDatastoreAttr = unprimedDatastore ? poolEntry.get("pae-UnprimedDatastores") : poolEntry.get("pae-SVIVmDatastore");
      if (vmsDatastoreAttr == null) {
         return;
      }
      // Captured before the loop so that changes to the replica datastore are logged against the
      // value this pass started with.
      String existingReplicaDatastore = unprimedDatastore ? unprimedReplicaDatastore : sviReplicaDatastore ;
      List<SVIDatastore> existingSviDatastore = unprimedDatastore ? unprimedDatastores : sviDatastores;
      // build new lists first so the existing ones stay intact if parsing fails
      try {
         List<SVIDatastore> newSviDatastores = new ArrayList<>();
         List<SVIDataStoreSpec> newSviDatastoreSpecs = new ArrayList<>();
         boolean foundReplicaDatastore = false;
         for (int i = 0; i < vmsDatastoreAttr.size(); i++) {
            Object vmsDatastore = vmsDatastoreAttr.get(i);
            if (vmsDatastore != null) {
                SVIDataStoreSpec svids = new SVIDataStoreSpec(vmsDatastore.toString());
                
                if (svids.isReplicaDisk()) {
                    // Replica DS is tracked separately from the list
                    String newSviReplicaDatastore = svids.getDatastorePath().trim();
                    foundReplicaDatastore = true;
                    
                    // A replica spec with an empty path clears the replica datastore, but only
                    // when one was set before.
                    if (StringUtils.isEmpty(newSviReplicaDatastore)) {
                        if (existingReplicaDatastore != null) {
                            if(log.isDebugEnabled()) {
                                log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") + "sviReplicaDatastore was " + existingReplicaDatastore + "; is now <unset - no path in replica datastore spec>");
                            }
                            if (unprimedDatastore) {
                               unprimedReplicaDatastore = null;
                            } else {
                               sviReplicaDatastore = null;
                            }
                        }
                        
                    } else if (!newSviReplicaDatastore.equals(existingReplicaDatastore)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") +"sviReplicaDatastore was " + existingReplicaDatastore + "; is now " + newSviReplicaDatastore);
                        }
                        
                        if (unprimedDatastore) {
                           unprimedReplicaDatastore = newSviReplicaDatastore;
                        } else {
                           sviReplicaDatastore = newSviReplicaDatastore;
                        }
                    }
                } else {
                   // All other DS types are tracked as entries in a list
                   SVIDatastore newDS = new SVIDatastore(svids);
                   newSviDatastores.add(newDS);
                   newSviDatastoreSpecs.add(svids);
                   log.trace("Datastore is:" + vmsDatastore.toString());
                }
            }
         }
         // The new list replaces the old one even when the count is unchanged; the count only
         // decides whether a debug line is logged.
         if (newSviDatastores.size() != existingSviDatastore.size()) {
            log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") +"vmSviDatastore list has now " + newSviDatastores.size() + " datastores");
         }
         if (unprimedDatastore) {
            unprimedDatastores = newSviDatastores;
         } else {
            sviDatastores = newSviDatastores;
            sviDatastoreSpecs = newSviDatastoreSpecs;
         }
         // An attribute with no replica spec at all also clears any replica datastore that was set
         // before.
         if (!foundReplicaDatastore) {
             if (existingReplicaDatastore != null) {
                 if(log.isDebugEnabled()) {
                     log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") + "sviReplicaDatastore was " + existingReplicaDatastore + "; is now <unset - no replica datastore spec>");
                 }
                 if (unprimedDatastore) {
                    unprimedReplicaDatastore = null;
                 } else {
                    sviReplicaDatastore = null;
                 }
             }
         }
      } catch (NamingException e) {
         if (log.isDebugEnabled()) {
            log.debug("Error parsing svi datastores. " + e.getMessage());
         }
      }
   }
   





    // Shorthand that moves the pending image into current with the READY state.
    public void upgradePendingImage() {
        // Move the pending image into the current image with a ready state
        upgradePendingImage(ImageState.READY);
    }

    public void upgradePendingImage(ImageState currImageState) {
        // Move the pending image into the current image
        Image newCurrentImage = new DesktopPool.Image(pendingImage);
        // The new current image takes the caller's state. saveImage swaps both fields only when
        // the directory write succeeds, so a failure leaves the old current and pending images in
        // memory.
        newCurrentImage.setParentImageState(currImageState);

        // Clear the pending image but keep the template customization spec and strategy
        Image newPendingImage = new DesktopPool.Image();
        newPendingImage.setVmTemplateCustomizeSpec(newCurrentImage.getVmTemplateCustomizeSpec());
        newPendingImage.setCustomizationStrategy(newCurrentImage.getCustomizationStrategy());

        // Save the two images together at once
        saveImage(newCurrentImage, newPendingImage);
    }

    // A null operation type is not InitialPublish, so it also writes to the pending flags.
    public void updateInternalTemplateDetails(final Map<String,String> itVmFlags) {
        NgvcOperationType operationType = getNgvcOperation().getOperationType();
        // Initial publish updates the current server pool flags, any other operation the pending ones
        if (!((NgvcOperationType.InitialPublish).equals(operationType))) {
            updatePendingServerPoolFlags(itVmFlags);
        } else {
            updateServerPoolFlags(itVmFlags);
        }
    }

    // Merges the given flags over a copy of the current flags, so new keys override old ones. For
    // example, current a=1 with input a=2 and b=3 gives a=2 and b=3. The field is replaced only
    // after the directory update succeeds.
    public void updateServerPoolFlags(final Map<String,String> itVmFlags) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            // The copy means that a failed write leaves the live map untouched.
            Map<String, String> poolFlags = new HashMap<String, String>(Optional.ofNullable(getServerPoolFlagsMap()).orElse(new HashMap<String, String>()));
            Optional.ofNullable(itVmFlags).filter(flags -> !flags.isEmpty()).ifPresent(poolFlags::putAll);
            AdamPoolManager.getInstance().updateDesktopPoolFlags(ctx, getName(), poolFlags);
            serverPoolFlagsMap = poolFlags;
        } catch (ADAMServerException e) {
            log.debug("Failed to update desktop server pool flags attributes", e);
        }
    }

    // An empty password returns before any encryption or write. The password is encrypted with the
    // CMS spec, and the destroyable holder is closed as soon as the cipher text has been taken.
    public void updateItMachinePassword(String machinePassword) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            if (StringUtils.isEmpty(machinePassword)) {
                log.debug("Machine password not received from the CPE.");
                return;
            }
            String encryptedPassword = null;
            try (DestroyableString destroyableString = SecurityManagerUtil.encryptPlainBytes(machinePassword.getBytes(StandardCharsets.UTF_8), SecurityManagerUtil.CMS_SPEC)) {
                encryptedPassword = destroyableString.getCipherString();
            }
            // Targets the pending password attribute unless the operation is InitialPublish, which
            // writes the current one, matching updateInternalTemplateDetails.
            boolean isPending = !NgvcOperationType.InitialPublish.equals(getNgvcOperation().getOperationType());
            AdamPoolManager.getInstance().updateMachinePassword(ctx, getName(), encryptedPassword, isPending);
        } catch (ADAMServerException e) {
            log.debug("Failed to update machine password", e);
        } catch (Exception e) {
            log.debug("Failed to update machine password", e);
        }
    }

    // Same merge as updateServerPoolFlags applied to the pending flags. After the write it also
    // registers any template MAC addresses with the tracker.
    private void updatePendingServerPoolFlags(final Map<String, String> itVmFlags) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            Map<String, String> pendingFlags = new HashMap<String, String>(Optional.ofNullable(getPendingServerPoolFlagsMap()).orElseGet(HashMap::new));
            Optional.ofNullable(itVmFlags).filter(flags -> !flags.isEmpty()).ifPresent(pendingFlags::putAll);
            AdamPoolManager.getInstance().updatePendingServerPoolFlags(ctx, getName(), pendingFlags);
            pendingServerPoolFlagsMap = pendingFlags;
            // The MAC value is a comma-separated list, and each address is mapped to this pool.
            String macs = pendingFlags.get("internal-template-mac");
            if (macs != null) {
                getDesktopTracker().putMacToPoolInfoMapping(macs.split(","), this);
            }
        } catch (ADAMServerException e) {
            log.debug("Failed to update pending server pool flags", e);
        }
    }

    // The field holds a copy of the given map, and null becomes an immutable empty map. It changes
    // only after the directory write succeeds.
    public void updateUnPrimeItVMDetails(Map<String,String> unprimeItVMDetails)
    {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            AdamPoolManager.getInstance().updateUnPrimeItVMDetails(ctx, getName(), unprimeItVMDetails);
            unprimedItVmMap = unprimeItVMDetails ==null?Collections.<String, String> emptyMap():new HashMap<String, String>(unprimeItVMDetails);
        } catch (ADAMServerException e) {
            log.debug("Failed to update unprime IT VM deatils", e);
        }
    }

    // Only the directory is cleared. The in-memory pending push attributes keep their value until
    // the next applyLdapChanges.
    public void clearPendingPushImageAttributes() {
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            AdamPoolManager.getInstance().updatePendingPushImageAttributes(defaultCtx, getName(), null);
        } catch (Exception e) {
            // Best effort; errors are only logged
            log.debug("Unable to clear pending push image attributes for pool {}. {}", getName(), e);
        }
    }

    // Only the directory is cleared. pendingServerPoolFlagsMap changes only on the next refresh.
    public void clearPendingServerPoolFlags() {
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            AdamPoolManager.getInstance().updatePendingServerPoolFlags(defaultCtx, getName(), null);
        } catch (Exception e) {
            // Best effort; errors are only logged
            log.debug("Unable to clear pending server pool flags for pool {}. {}", getName(), e);
        }
    }

    // Reads the MAC list from the pending or current flags and removes each address's mapping from
    // the tracker. Nothing happens when no MAC list is recorded.
    public void removeMacAddressToPoolMapping(boolean isPending) {
        String commaSeparatedMacAddresses = (isPending ? getPendingServerPoolFlagsMap() : getServerPoolFlagsMap()).get("internal-template-mac");
        if(commaSeparatedMacAddresses != null) {
            getDesktopTracker().removeMacToPoolMapping(commaSeparatedMacAddresses.split(","));
        }
    }

    // Saves a blank current and a blank pending image in one write, which clears the image state
    // that removeVm checks before deleting the pool.
    public void clearImageForDeletion() {
        // Cleanup the current image and pending image.
        Image newCurrentImage = new DesktopPool.Image();
        Image newPendingImage = new DesktopPool.Image();
        saveImage(newCurrentImage, newPendingImage);
    }

    // CPE pools use updateImage and all other pools use upgradeImage. The fields are swapped only
    // after the write, so on failure the error log shows the states still in memory.
    private void saveImage(Image newCurrentImage, Image newPendingImage) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            // getPoolType is read at call time, so the method chosen follows the most recent
            // refresh.
            if(getPoolType().isCpeProvisioned()) {
                AdamPoolManager.getInstance().updateImage(defaultCtx, getName(), newCurrentImage, newPendingImage);
            } else {
                AdamPoolManager.getInstance().upgradeImage(defaultCtx, getName(), newCurrentImage, newPendingImage);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to save image for pool " + getName(), e);
            }
            log.error("Saving image for pool " + getName() + " failed. " +
                    "CurrentImageState=" + currentImage.getParentImageState() + ". " +
                    "PendingImageState=" + pendingImage.getParentImageState());
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        currentImage = newCurrentImage;
        pendingImage = newPendingImage;

        if (log.isDebugEnabled()) {
            log.debug("Saved image for pool " + getName() +
                ". CurrentImageState=" + currentImage.getParentImageState() + ". " +
                "PendingImageState=" + pendingImage.getParentImageState());
        }
    }

    // Writes the push attributes along with the current pool flags. The in-memory pending push
    // attributes change only on the next refresh.
    public void updatePushImageAttributes(PushImageAttributes pushImageAttributes) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateAdditionalPendingAttributes(defaultCtx, getName(), pushImageAttributes, getServerPoolFlagsMap());
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to save push image pending attributes " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    // Works on a copy, so the live current image is untouched until the directory accepts the new
    // state.
    public void updateCurrentImageState(ImageState state) {
        Image newCurrentImage = new DesktopPool.Image(currentImage);
        newCurrentImage.setParentImageState(state);

        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateCurrentImage(defaultCtx, getName(), newCurrentImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the current state we may have just changed
        currentImage = newCurrentImage;
    }

    // Copy with a new state, saved through updatePendingImage, which swaps the field only on
    // success.
    public void updatePendingImageState(ImageState state) {
        Image newPendingImage = new DesktopPool.Image(pendingImage);
        newPendingImage.setParentImageState(state);

        updatePendingImage(newPendingImage);
    }

    // Marks the pending image FAILED and attaches the message. As with the other updates, nothing
    // changes in memory if the write fails.
    public void updatePendingImageError(String message) {
        Image newPendingImage = new DesktopPool.Image(pendingImage);
        newPendingImage.setParentImageState(ImageState.FAILED);
        newPendingImage.setParentImageErrorMessage(message);

        updatePendingImage(newPendingImage);
    }

    // The field is replaced only after a successful write, so callers can detect failure by
    // reading getPendingImage again, as retryInitialPublishOnProvisioningEnabled does.
    public void updatePendingImage(Image newPendingImage) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updatePendingImage(defaultCtx, getName(), newPendingImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        pendingImage = newPendingImage;
    }

    // Clears the unprimed cluster and datastores in the directory first, then in memory.
    public void clearUnprimeAttributes() {
        String newUnprimedCluster = null;
        List<String> newDatastoresList = new ArrayList<String>();
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateUnprimeAttributes(defaultCtx, getName(), newUnprimedCluster, newDatastoresList);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        unprimedCluster = null;
        unprimedReplicaDatastore = null;
        // clear empties the same list object that getUnprimedDatastores handed out, so callers
        // holding that list see it empty too.
        unprimedDatastores.clear();
    }

    /**
     * Clear network label and adapter label attributes.
     */
    private void clearNetworkLabelAttributes() {
        // The assigner is reset with a null spec list only after the directory accepts the clear,
        // keeping the two in step.
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().clearNetworkLabelAttributes(defaultCtx, getName());
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to clear network label attributes for pool {}", getName());
                log.debug("Clear network label attributes failed: ", e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Sync up network label assigner if LDAP update succeeded
        netLabelAssigner.processNetworkLabelSpecs(null, getNormalizedItemDn());
    }

    // Compares the pending parent VM's NICs with the current snapshot's NICs. An incompatible pair
    // drops all network labels, while a check that throws is logged and the labels are kept.
    public void checkNicCompatibility(VirtualCenterDriver vcd) {
        try {
            // Check if snapshot nic properties are compatible with parent nic properties. If not, then discard all labels and adapters.
            if (!NgvcHelper.areNicsCompatible(vcd, pendingImage.getParentVmMOID() , currentImage.getParentVMSnapshotMOID())) {
                clearNetworkLabelAttributes();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to verify if NIC count/type has changed for pool {}", getName());
                log.debug("Verification of NIC count/type failed: ", e);
            }
        }

    }

    // Schedules the final unpublish for the current time. The field takes the new operation only
    // if the directory write succeeds.
    public void scheduledFinalUnpublishNgvcOperation() {
        NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();
        newNgvcOp.setOperationSchedule(new Date());
        newNgvcOp.setOperationType(NgvcOperationType.NgvcFinalUnpublish);

        updateNgvcOperationInLdap(newNgvcOp);
    }

    // There are three outcomes. A recurring push advances to its next maintenance time. An
    // infrastructure change with a start time and period becomes recurring. Otherwise the
    // operation is cleared, keeping flags and policy while a pending image is held. forceReset
    // always clears.
    public void resetScheduledNgvcOperation(boolean forceReset) {
        boolean clear = true;

        NgvcOperationType opType = ngvcOperation.getOperationType();

        // The recurring operation stays in place; only its next run time is moved forward.
        if (!forceReset && opType == NgvcOperationType.RecurringSchedulePushImage) {
            NgvcHelper.updateNextRecurringMaintenanceTime(this);

            clear = false;
        } else if (!forceReset && opType == NgvcOperationType.InfrastructureChange) {
            // change the type to recurring maintenance only when the start time and period are set
            String startTime = ngvcOperation.getNgvcRecurringMaintenanceStartTime();
            // Without both a start time and a period, the infrastructure change is cleared like
            // any other operation.
            NgvcRecurringMaintenancePeriod opPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
            if (startTime != null && opPeriod != null) {
                ngvcOperation.setOperationType(NgvcOperationType.RecurringSchedulePushImage);
                updateNgvcOperationInLdap(ngvcOperation);

                NgvcHelper.updateNextRecurringMaintenanceTime(this);

                clear = false;
            }
        }

        // A held pending image, marked either by the operation flag or by the READY_HELD state,
        // keeps its flags and policy so that the later push uses them.
        if (clear) {
            NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();

            // Keep the operation flags and policy while the pending parent image is held
            if (ngvcOperation.isPendingParentImageHeld() ||
                    (pendingImage != null && ImageState.READY_HELD == pendingImage.getParentImageState())) {
                newNgvcOp.setOperationFlags(ngvcOperation.getOperationFlags());
                newNgvcOp.setOperationPolicy(ngvcOperation.getOperationPolicy());
            }

            updateNgvcOperationInLdap(newNgvcOp);
        }
    }

    // Each step is checked by reading the field back. The field changes only when the directory
    // write succeeded, so a mismatch means that write failed, and the method stops before the next
    // step.
    public boolean retryInitialPublishOnProvisioningEnabled() {
        NgvcOperation retryOp = new DesktopPool.NgvcOperation();
        // Set NGVC Operation type to InitialPublish
        retryOp.setOperationType(NgvcOperationType.InitialPublish);

        // Update NGVC Operation and Pending Image type
        updateNgvcOperationInLdap(retryOp);
        // The pending image is left unchanged if the operation could not be set.
        if (getNgvcOperation().getOperationType() != NgvcOperationType.InitialPublish) {
            log.debug("Pool {}: Failed to set NGVC operation to InitialPublish in LDAP", getName());
            return false;
        }
        updatePendingImageState(ImageState.PENDING_PUBLISH);
        if (getPendingImage().getParentImageState() != ImageState.PENDING_PUBLISH) {
            log.debug("Pool {}: Failed to set pending image state to PENDING_PUBLISH in LDAP", getName());
            return false;
        }

        log.info("Pool {}: Retry workflow set up (InitialPublish, PENDING_PUBLISH)", getName());
        return true;
    }

    // Clears the pending image and the operation in one write. A cancelled push whose current
    // image is READY and that has recurring maintenance settings resumes the recurring schedule
    // instead of clearing.
    public void resetScheduledNgvcOperationAndImage() {
        Image newPendingImage = new DesktopPool.Image();
        NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();

        boolean requireReschedule = false;

        NgvcOperationType opType = ngvcOperation.getOperationType();

        // Only the cancel-push operation with a READY current image can resume recurring
        // maintenance.
        if (opType == NgvcOperationType.CancelScheduledPushImage && getCurrentImage() != null
                && getCurrentImage().getParentImageState() == ImageState.READY) {
            String startTime = ngvcOperation.getNgvcRecurringMaintenanceStartTime();
            NgvcRecurringMaintenancePeriod opPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
            if (startTime != null && opPeriod != null) {
                // newNgvcOp is now the same object as ngvcOperation, so its type and flags change
                // in memory before the directory write.
                newNgvcOp = ngvcOperation;
                newNgvcOp.setOperationType(NgvcOperationType.RecurringSchedulePushImage);
                if (newNgvcOp.getOperationFlags().isImmediateMaintenance()) {
                    newNgvcOp.getOperationFlags().setMaintenanceMode(null);
                }
                requireReschedule = true;
                log.debug("Push cancelled, resuming recurring maintenance");
            } else {
                log.debug("Push cancelled, no valid recurring maintenance");
            }
        }

        // Only the template customization spec is carried over to the new pending image; every
        // other pending field is cleared.
        newPendingImage.setVmTemplateCustomizeSpec(pendingImage.getVmTemplateCustomizeSpec());

        // Update pending image for cancel push image
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateScheduledNgvcOperationAndImageAttributes(defaultCtx, getName(), newNgvcOp, newPendingImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to reset ngvc operation for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Update the state
        ngvcOperation = newNgvcOp;
        pendingImage = newPendingImage;

        if(requireReschedule) {
            // Maintenance start time and period exist based on above check
            NgvcHelper.updateNextRecurringMaintenanceTime(this);
        }
    }

    // The field takes the new operation only after the write succeeds. Callers read
    // getNgvcOperation afterwards to learn whether it did.
    public void updateNgvcOperationInLdap(NgvcOperation newNgvcOp) {
        // Update the pool
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateScheduledNgvcOperationAttributes(defaultCtx, getName(), newNgvcOp);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to reset ngvc operation for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Update the state
        ngvcOperation = newNgvcOp;
    }

    // Only the directory is updated. getAwsPendingBundleId reflects the change after the next
    // refresh.
    public void updateAwsBundleIdInLdap(String bundleId){
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            AdamPoolManager.getInstance().updateAwsPendingBundleAttribute(defaultCtx, getName(), bundleId);
        } catch (Exception e) {
            log.debug("Unable to update AWS bundle id for pool {}. {}", getName(), e);
        }
    }

    // Only the directory is written. The extraConfig field is rebuilt on the next refresh.
    public void updateExtraConfig(Map<String, String> poolExtraConfig) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateVirtualCenterExtraConfig(defaultCtx, getName(), poolExtraConfig);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to update virtual center extra config for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    // Writes the opposite of the in-memory flag and stores it only on success. Two quick calls
    // before a refresh therefore toggle twice.
    public void flipAddVTPMFlag() {
        Boolean newAddVTPM = !addVirtualTPM;
        // Update the pool
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateAddVTPM(defaultCtx, getName(), newAddVTPM);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        addVirtualTPM = newAddVTPM;
    }


	
	
	
	/** sysprep domain join enabled from LDAP pool entry */
	
	public void setSysprepDomainJoinEnabled(Attributes poolEntry) {
		
		// Only a change in the flag triggers a recompute of the pending customization strategy; an
		// unchanged value returns at once.
		boolean newSysprepDomainJoinEnabled = parseBooleanAttr(poolEntry, "pae-icSysprepDomainJoinEnabled", false, sysprepDomainJoinEnabled);
		if(sysprepDomainJoinEnabled == newSysprepDomainJoinEnabled){
			return;
		}
		sysprepDomainJoinEnabled = newSysprepDomainJoinEnabled;
		
		//Update customization strategy after updating sysprepDomainJoinEnabled
		updatePendingCustomizationStrategy(poolEntry);
	}
	
	// Recomputes the strategy from the pool's current settings and compares it, ignoring case,
	// with the existing pending strategy (taken from the entry when one is given). It writes only
	// when the two differ and the pending image is unpublished, that is, its state is null or
	// PENDING_PUBLISH.
	public void updatePendingCustomizationStrategy(Attributes poolEntry) {
		if(pendingImage == null) {
			log.warn("Pending Image not found on pool {}.Ignoring update to customization strategy.", getName());
			return;
		}
		String newCustomizationStrategy = null;
		
		// A null strategy is compared and written as null.
		CustomizationStrategy customizationStrategy = NgvcHelper.determineCustomizationStrategy(this);
		if(customizationStrategy != null) {
			newCustomizationStrategy = customizationStrategy.toString();
		}
		String existingCustomizationStrategy = pendingImage.getCustomizationStrategy();
		// During a refresh the entry's value is preferred, because the pending image may not have
		// been parsed yet.
		if(poolEntry != null) {
			existingCustomizationStrategy = parseStringAttr(poolEntry, "pae-PendingCustomizationStrategy", null, existingCustomizationStrategy);
		}
		if(StringUtils.equalsIgnoreCase(existingCustomizationStrategy, newCustomizationStrategy)) {
			return;
		}
		// A held or in-progress pending image keeps its strategy until the next push.
		DesktopPool.ImageState pendingImgState = pendingImage.getParentImageState();
		
		if(pendingImgState != null && !pendingImgState.equals(DesktopPool.ImageState.PENDING_PUBLISH)) {
			if(pendingImgState.equals(DesktopPool.ImageState.READY_HELD)) {
				log.warn("Customization strategy for pool {} cannot be updated while secondary image is published."
						+ "Skipping update to customization strategy untill push image.", getName());
			} else {
				log.warn("Pending image for pool {} is in {} state."
						+ "Skipping update to customization strategy untill push image.", getName(), pendingImage.getParentImageState());
			}
			return;
		}
		
		VDIContext defaultCtx= null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			AdamPoolManager.getInstance().updatePendingCustomizationStrategy(defaultCtx, getName(), newCustomizationStrategy);
		} catch(Exception e) {
			log.debug("Unable to update pending customization strategy for pool {}.", getName(), e);
			log.error("Unable to update pending customization strategy for pool {}. Error: ", getName(), e.getMessage());
		}
		VDIContext.release(defaultCtx );  defaultCtx = null ;
		pendingImage.setCustomizationStrategy(newCustomizationStrategy);
		log.debug("Pending image customization strategy for pool {} updated from {} to {}.", 
				getName(), existingCustomizationStrategy, newCustomizationStrategy);
	}
	
	/** config data for detecting changes in configs for unmanaged pools */
	
	public int calculateTotalVMs() {
		// Counts VMs only. Non-VM machines in memberMachines are not included.
		return memberVms.size(); 
	}
	
	// Counts each machine once from a locked snapshot. Every machine adds to total, and to
	// assigned and admin-disabled when those apply, and then goes into exactly one state bucket.
	// Unlike buildStats, VMs that are not ready count as being cloned, and neither
	// maintenance-internal VMs nor AWS VMs that are suspended while powered on get a bucket of
	// their own.
	public DetailedPoolStats buildStatsWithSessionAndAssignmentInfo() {
		
		long startTime = System.nanoTime();
		PoolStats stats = new PoolStats();
		List<String> userWithSession = new ArrayList<> ();
		int beingClonedCount = 0;
		
		Set<MachineInformation> machines = getAllMachines();
		Iterator <MachineInformation> machineInfoIterator = machines.iterator();
		
		while(machineInfoIterator.hasNext()) {
			MachineInformation machineInfo = machineInfoIterator.next();
			String traceLogForEntry =  String.format("%s[%s] ", machineInfo.getName(), machineInfo.getFormattedIpHostNumber());
			// Each machine appends the users with sessions on it to the shared list, so a user
			// with two sessions can appear twice.
			machineInfo.addUserWithSession(userWithSession);
			
			incrementCountersBasedOnLdapConfigData(stats, machineInfo, traceLogForEntry);
			
			if ( machineInfo instanceof VmInformation ) {
				VmInformation vmInfo = (VmInformation) machineInfo;
				
				countErrorVMs(stats, traceLogForEntry, vmInfo);

				countRecentlyRecoveredVms(stats, traceLogForEntry, vmInfo);

				// Bucket order: customizing, not ready (being cloned), powered off (suspended or
				// off), alive (split by agent state), and zombie. For example, a ready VM that is
				// powered on but not alive counts as a zombie.
				if (VmInformation.VmState.CUSTOMIZING.equals(vmInfo.getState()) ) {
					
					log.trace("{} added to customizingVMs",traceLogForEntry);
					stats.customizingVMs++;
				}
				else if (!vmInfo.isReady()) {
					log.trace("{} added to beingClonedCount",traceLogForEntry);
					beingClonedCount++;
				}
				else if ( !vmInfo.isPoweredOn() )  {

					if (vmInfo.isSuspended()) {
						log.trace("{} added to suspendedVMs",traceLogForEntry);
						stats.suspendedVMs++;
					}
					else {
						log.trace("{} added to poweredOffVMs",traceLogForEntry);
						stats.poweredOffVMs++;
					}

				}
				else if ( machineInfo.isAlive() )  {

					incrementCountersBasedOnAgentState(stats, machineInfo, traceLogForEntry);
				}
				else { // rogue or zombie
					log.trace("{} added to zombieCount",traceLogForEntry);
					stats.zombieCount++;
				}
			}
			else if (machineInfo.isAlive()) {
				incrementCountersBasedOnAgentState(stats, machineInfo, traceLogForEntry);

			} else {
				log.trace("{} added to zombieCount",traceLogForEntry);
				stats.zombieCount++;
			}
			
		}
		
		Map<String, Integer> vmStateCounterMap = stats.toMap();
		
		// The extra key exists only in the detailed map, not in PoolStats.
		vmStateCounterMap.put("beingClonedVMs", beingClonedCount);

		// The assigned users are the SIDs that currently have a mapping, whether or not that
		// machine is in a usable state.
		Set<String> assignedUsers = new HashSet<String>(sidMachineMap.keySet());

		long endTime =   System.nanoTime();
		
		log.trace("{} nano time taken to complete the DetailedPoolStats ",endTime - startTime);
		
		return new DetailedPoolStats(vmStateCounterMap, userWithSession, assignedUsers);
		
	}

	private void countRecentlyRecoveredVms(PoolStats stats, String traceLogForEntry, VmInformation vmInfo) {
		if (vmInfo.isRecoveryComplete() ) {
			log.trace("{} added to recentlyRecoveredVMs",traceLogForEntry);
			stats.recentlyRecoveredVMs++;
		}
	}

	private void countErrorVMs(PoolStats stats, String traceLogForEntry, VmInformation vmInfo) {
		if (vmInfo.isInError() || vmInfo.isCloningError() || vmInfo.isArchiveError()) {
			log.trace("{} added to errorVMs",traceLogForEntry);
			stats.errorVMs++;
		}
	}
	
	// Returns an empty set when the read lock cannot be taken, so the statistics built from it
	// show zero machines rather than failing.
	public Set<MachineInformation> getAllMachines() {
		Set<MachineInformation> machines = new HashSet<MachineInformation>();
		
		if ( !lockForRead() )  {
			log.error ("Fail to lock pool {} for read in buildDetailedStats", getName() );
			return machines;
		}

		try {
			machines = getMachines();

		}
		finally {
			releaseReadLock();
		}
		return machines;
	}
	
	// Busy wins first. An idle unassigned machine is either available or dirty for new sessions,
	// and an idle assigned machine counts as available-assigned.
	private void incrementCountersBasedOnAgentState(PoolStats stats, MachineInformation machineInfo,
			String traceLogForEntry) {
		if ( machineInfo.isBusy() ) {
			log.trace("{} added to busyCount",traceLogForEntry);
			stats.busyCount++;
		} else if ( !machineInfo.isAssigned() ) {
			
			if(!machineInfo.isDirtyForNewSessions()) {
				log.trace("{} added to availableCount",traceLogForEntry);
				stats.availableCount++;
			} else {
				log.trace("{} added to dirtyForNewSession",traceLogForEntry);
				stats.dirtyForNewSession++;
			}
			
		} else {
			log.trace("{} added to availableAssignedCount",traceLogForEntry);
			stats.availableAssignedCount++;
		}
	}

	// Counts only configuration-driven totals and never chooses a state bucket.
	private void incrementCountersBasedOnLdapConfigData(PoolStats stats, MachineInformation machineInfo,
			String traceLogForEntry) {
		stats.totalCount++;
		if (machineInfo.isAssigned()) {
			log.trace("{} added to assignedVMs",traceLogForEntry);
			stats.assignedCount++;
		}
		
		if (machineInfo.isDisabledByAdmin()) {
			log.trace("{} added to adminDisabled",traceLogForEntry);
			stats.adminDisabledCount++;
		}
	}
	
	// For example, a VM that is ready, powered on, alive, not busy, unassigned and not dirty adds
	// 1 to total and 1 to available. A VM that is not ready adds only to total and to any
	// assigned, disabled, error or recovered counters.
	public PoolStats buildStats() {
		PoolStats stats = new PoolStats();
				
			
			Iterator<MachineInformation> pos = getAllMachines().iterator();

			
			
			while (pos.hasNext()) {
				MachineInformation info = pos.next();
				String traceLogForEntry = null;
				if ( log.isTraceEnabled() )
					traceLogForEntry= info.getName() + " (" + info.getFormattedIpHostNumber() + ")";
				stats.totalCount ++;
				if (info.isAssigned()) {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to assignedVMs");
					stats.assignedCount++;
				}
				if (info.isDisabledByAdmin()) {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to adminDisabled");
					stats.adminDisabledCount++;
				}
				if ( info instanceof VmInformation ) {
					VmInformation vmInfo = (VmInformation) info;
					// Maintenance-internal, error and recently-recovered counts are added on top
					// of the state bucket, so their sum can exceed the total.
					if (vmInfo.isMaintenanceInternal()) {
						log.trace("{} added to maintenanceInternalCount",traceLogForEntry);
						stats.maintenanceInternalCount++;
					}
					if (vmInfo.isInError() || vmInfo.isCloningError() || vmInfo.isArchiveError()) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to errorVMs");
						stats.errorVMs++;
					}
					
					if (vmInfo.isRecoveryComplete()) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to recentlyRecoveredVMs");
						stats.recentlyRecoveredVMs++;
					}
					
					if (VmInformation.VmState.CUSTOMIZING.equals(vmInfo.getState()) ) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to customizingVMs");
						stats.customizingVMs++;
					}
					else if (!vmInfo.isReady()) {
						// VMs that are not ready fall into no state bucket here, whereas the
						// detailed statistics count them as being cloned.
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " skipping as not ready");
					}
					else if ( !vmInfo.isPoweredOn() )  {

						if (vmInfo.isSuspended()) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to suspendedVMs");
							stats.suspendedVMs++;
						}
						else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to poweredOffVMs");
							stats.poweredOffVMs++;
						}

					}
					else if ( isAwsProvisioned() && vmInfo.isSuspended() ) {
						// AWS VMs can report suspended while marked powered on; they are counted
						// as suspended before the alive check.
						log.trace("{} added to suspendedVMs",traceLogForEntry);
						stats.suspendedVMs++;
					}
					else if ( info.isAlive() )  {

						if ( info.isBusy() ) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to busyVMs");
							stats.busyCount++;
						}
						else if ( !info.isAssigned() ) {
							
							if(!info.isDirtyForNewSessions()) {
								if ( log.isTraceEnabled() )
									log.trace(traceLogForEntry + " added to availableVMs");
								stats.availableCount++;
							} else {
								if ( log.isTraceEnabled() )
									log.trace(traceLogForEntry + " added to dirtyForNewSessionVMs");
								stats.dirtyForNewSession++;
							}
							
						}
						else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to availableAssignedVMs");
							stats.availableAssignedCount++;
						}
					}
					else { // rogue or zombie
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to zombieVMs");
						stats.zombieCount++;
					}
				}
				else if ( info.isAlive() ) {
					if ( info.isBusy() ) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to busyVMs");
						stats.busyCount++;
					}
					else if ( !info.isAssigned() ) {
						
						if(!info.isDirtyForNewSessions()) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to availableVMs");
							stats.availableCount++;
						} else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to dirtyForNewSessionVMs");
							stats.dirtyForNewSession++;
						}
						
					}
					else {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to availableAssignedVMs");
						stats.availableAssignedCount++;
					}
				} else {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to zombieVMs");
					stats.zombieCount++;
				}
			}
			
		

		return stats;
	}

	// Stops at the first missing VM. Non-VM machines are not checked.
	public boolean hasMissingVMs() {
		for (VmInformation vm : memberVms.values()) {
			if (vm.isMissing()) {
				return true;
			}
		}
		return false;
	}

	// Works on a copy, so the caller may change the result without affecting membership.
	public Set<VmInformation> getVMsToCustomize() {
		Set<VmInformation> customizingVMs = new HashSet<VmInformation>(memberVms.values());
		Iterator<VmInformation> i = customizingVMs.iterator();
		while (i.hasNext()) {
			VmInformation vm = i.next();
			if (!VmInformation.VmState.CUSTOMIZING.equals(vm.getState())) {
				i.remove();
			}
		}

		return customizingVMs;
	}

	// A VM whose status check throws is logged and left out; the remaining VMs are still checked.
	public Set<VmInformation> getVMsBySviStatus(SVIConstants.SviOperationStatus status) {
		Set<VmInformation> resultVms = new HashSet<VmInformation>();
		Iterator<VmInformation> i = memberVms.values().iterator();	
		while(i.hasNext()) {
			VmInformation vm = i.next();
			try {
				if(status.equals(vm.getSviOperationStatus())) {
					resultVms.add(vm);
				}
			} catch(Exception e) {
				log.warn("Unable to retrieve VMs with operation status {} in the pool {}. {}", status.toString(), getName(), e.getMessage());
			}
		}
		return resultVms;
	}


	public boolean isProvisioningEnabled() {
		return provisioningEnabled;
	}

	// Reads the pool entry fresh from the directory. When the read fails or returns nothing, it
	// falls back to the in-memory flag, which may be one refresh behind.
	public boolean isProvisioningEnabledInAdam() {

		VDIContext defaultCtx = null;
		DesktopPool pool = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			pool = AdamPoolManager.getInstance()
					.getByDN(defaultCtx, this.getItemDn());
			
		} catch(Exception e) {
			log.error("Unable to retrieve pool information.", e);
		} finally {
			VDIContext.release(defaultCtx);  defaultCtx = null;
		}
		
		// Reached with null after both a failed read and an entry that was not found.
		if (pool == null) {
			return isProvisioningEnabled();
		}
		
		return pool.isProvisionEnabled();
			
	}
	
	public boolean isProvisioningSuspendedOnErrorEnabled() {
		return provisioningSuspendedOnError;
	}

	public boolean isRecoveryDisabled() {
		return recoveryDisabled;
	}






	public boolean isPoolConfigChanged() {
		return poolConfigChanged;
	}

	/**
	 * Recalculate the pool-specific attributes 
	 * @throws NamingException if values cannot be fetched 
	 * @throws NumberFormatException if a value does not contain a number as expected
	 */
	private void recalculatePoolSizing(Attributes poolEntry) throws NumberFormatException, NamingException {
		// Validates the maximum first, then the minimum against the accepted maximum, then the
		// headroom. For example, with max 10 and min 2 stored, an entry giving max 5 and min 8 is
		// rejected at the maximum, which also skips the minimum.
		boolean maxChanged = false;
		boolean minChanged = false;
		boolean headroomChanged = false;
		int newMax = vmMaximumCount;
		int newMin = vmMinimumCount;
		int newHeadroom = vmHeadroomCount;
		Attribute pName;
		String newCountS;

		pName = poolEntry.get("pae-VmMaximumCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newMax = Integer.parseInt(newCountS);
			if (newMax != vmMaximumCount)
				maxChanged = true;
		}
		pName = poolEntry.get("pae-VmMinimumCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newMin = Integer.parseInt(newCountS);
			if (newMin != vmMinimumCount)
				minChanged = true;
		}
		pName = poolEntry.get("pae-VmHeadroomCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newHeadroom = Integer.parseInt(newCountS);
			if (newHeadroom != vmHeadroomCount)
				headroomChanged = true;
		}
		// A maximum must be at least the new minimum and not negative. For example, max 5 with min
		// -1 passes here, and the minimum is rejected below.
		if (maxChanged || minChanged) {
			if ((newMax >= newMin) && (newMax >= 0)) {
				if (maxChanged)
					log.debug("Pool::" + getItemDn() + "::vmMaximumCount is now " + newMax);
				vmMaximumCount = newMax;
				errorOnVmMaximumCount = false;
			}else {
				if (!errorOnVmMaximumCount)
					log.error("Pool::" + getItemDn() + "::vmMaximumCount value of " + newMax + " is invalid");
				errorOnVmMaximumCount = true;
			}
		}
		// The minimum is checked against the stored maximum, which by now holds any accepted new
		// value.
		if (minChanged && !errorOnVmMaximumCount) {
			if ((newMin <= vmMaximumCount) && (newMin >= 0)) {
				log.debug("Pool::" + getItemDn() + "::vmMinimumCount is now " + newMin);
				vmMinimumCount = newMin;
				errorOnVmMinimumCount = false;
			}else {
				if (!errorOnVmMinimumCount)
					log.error("Pool::" + getItemDn() + "::vmMinimumCount value of " + newMin + " is invalid");
				errorOnVmMinimumCount = true;
			}
		}
		if (headroomChanged && !errorOnVmMaximumCount) {
			// Headroom may exceed the maximum for pools that are not VC-provisioned or that
			// provision on request; negative headroom is always rejected.
			if ((!poolType.isVcProvisioned() || poolType.isOnRequest() || newHeadroom <= vmMaximumCount) && (newHeadroom >= 0)) {
				log.debug("Pool::" + getItemDn() + "::vmHeadroomCount is now " + newHeadroom);
				vmHeadroomCount = newHeadroom;
				errorOnVmHeadroomCount = false;
			}else {
				if (!errorOnVmHeadroomCount)
					log.error("Pool::" + getItemDn() + "::vmHeadroomCount value of " + newHeadroom + " is invalid");
				errorOnVmHeadroomCount = true;
			}
		}

	}
	// Builds a map of the settings that matter to unmanaged machines. The first run only records
	// it; each later run sets poolConfigChanged when any value differs, for example when the
	// disconnect timeout goes from 0 to 30.
	private void checkUnmanagedConfigChanged() {
		Map<String, String> newMap = new HashMap<String, String>();
		/* Populate the map with whatever needs to be checked */
		newMap.put("pae-OptDisconnectLimitTimeout",
				Integer.toString(getVmDisconnectTimeout()));
		newMap.put("pae-MirageServerURL", getMirageServerURL());
		newMap.put("pae-VCOpsServerURL", getVCOpsServerURL());
		newMap.put("pae-OptLogoffEmptySessionOnTimeout",
				Boolean.toString(getEmptySessionLogoff()));
		newMap.put("pae-OptEmptyLimitTimeout",
				Integer.toString(getEmptySessionTimeout()));
		newMap.put("pae-OptPreLaunchLimitTimeout", 
				Integer.toString(getPreLaunchSessionTimeout()));
		newMap.put("pae-RDSMaxSessions", 
				getRdsMaxSessions());
		
		// The first refresh never reports a change, because there is nothing to compare against.
		if (unmanagedMachineConfig == null) {
			unmanagedMachineConfig = newMap;
		} else {
			if (!newMap.equals(unmanagedMachineConfig)) {
				if (log.isDebugEnabled()) {
					log.debug("Pool machine config map changed: " + newMap);
				}
				unmanagedMachineConfig = newMap;
				poolConfigChanged = true;
			}
		}
	}

































































	// Returns false when the pool entry cannot be read. It throws when the resource pool is not
	// found in vCenter, and otherwise returns true.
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
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
		if (pool == null) {
			log.error("Unable to retrieve information for pool " + getName());
			return false;
		}

		// Needs a vCenter driver for the pool's controller DN.
		ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN())
				.getServiceConnection();

		ManagedObjectReference poolRef = serviceConnection.findManagedObject(getVmResourcePool());
		if (poolRef == null) {
			throw new VmException25(
					"Resource cluster '" + getVmResourcePool() + "' not found for pool: " + getName());
		}
		return true;
	}

	// For a cluster or standalone compute owner, returns true as soon as one host is neither in
	// maintenance mode nor disconnected, and false when every host is. Any other owner type
	// returns true.
	public boolean isPoolResourceUseable() throws Exception {
		ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN())
				.getServiceConnection();

		ManagedObjectReference poolRef = serviceConnection.findManagedObject(getVmResourcePool());
		if (poolRef == null) {
			throw new VmException25(
					"Resource cluster '" + getVmResourcePool() + "' not found for pool: " + getName());
		}

		// The resource pool's owner decides which hosts to check.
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
					return true;
				}
			}
			return false;
		}
		return true;
	}

	// Returns the live list. applyLdapChanges replaces it instead of modifying it, so a list
	// obtained earlier stays unchanged.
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

	// A pool-level URL overrides the pool manager's default. A null pool URL falls back to that
	// default.
	public String getEffectiveVCOpsServerURL() {
		String vcopsServerURL = getVCOpsServerURL();
		if (vcopsServerURL != null) {
			return vcopsServerURL;
		}
		return PoolManager.GetPoolManager().getDefaultVCOpsServerURL();
	}

	// Uses the pool URL only when the override flag is set, even if a URL is configured.
	public String getEffectiveMirageServerURL() {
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
		// A pool is single-use when its delete policy, ignoring case, is deleteonuse or
		// refreshonuse. Any other policy, including an empty one, is persistent.
		return ("deleteonuse".equalsIgnoreCase(vmDeletePolicy) || "refreshonuse".equalsIgnoreCase(vmDeletePolicy));
	}


	// Return true if this looks like a Linux pool. The check is quick and
	// fail-safe: the pool counts as Linux only if all of its members are
	// unmanaged machines with a Linux OS version. The result is cached.
	public boolean isLinuxOnly() {
		// Reads the volatile field once into a local variable so a concurrent reset cannot make
		// the result null partway through. A lock failure returns false without caching it, so a
		// later call tries again.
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

	private boolean findNonLinuxMember() {
		// Returns true when the pool is not Linux-only. For example, unmanaged machines reporting
		// OS versions 100 and 61 give true, because 61 is below the Linux level.
		if (memberMachines.size() == 0) {
			// Empty pool - treat as non-linux since might have types added
			if (log.isTraceEnabled()) {
				log.trace(this.getStringID() + " has no machines, not Linux");
			}
			return true;
		}

		// A pool that holds only VMs already returned above, because memberMachines is empty for
		// it.
		if (memberVms.size() > 0) {
			// Pool with VMs - treat as non-Linux
			if (log.isTraceEnabled()) {
				log.trace(this.getStringID() + " has one or more VMs, not Linux");
			}
			return true;
		}

		// Every member must be an unmanaged machine of non-Windows type
		for (MachineInformation mi : memberMachines.values()) {
			// Every member must be an unmanaged machine; any other machine type ends the check as
			// not Linux.
			if (mi instanceof UnManagedMachineInformation umi) {
				String osVersion = umi.getOsVersion();
				int ver = -1;
				try {
					ver = osVersion != null ? Integer.parseInt(osVersion) : -1;
				} catch (NumberFormatException x) {
					// Ignore
				}
				// A null or non-numeric version keeps -1 and is treated as not Linux.
				if (ver < 0) {
					if (log.isTraceEnabled()) {
						log.trace(this.getStringID() + " has invalid OS version " + osVersion + " for "
								+ mi.getStringID() + ", assume not Linux");
					}
					return true;
				} else if (ver < LINUX_OS_LEVEL) {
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

	// Sets the error whatever its name. Only the six known names, matched ignoring case, raise an
	// event; any other name is logged instead.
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

	// Events are raised only for errors that are currently set, so clearing an error that is not
	// set is silent. The whole list is then cleared from the error state.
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
		// ADD_ATTRIBUTE appends the VM's DN to the pool's member values, and the shared lock
		// serialises concurrent membership writes for this pool. The in-memory memberDns list
		// changes only on the next refresh.
		ModificationItem poolModification = new ModificationItem(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute("pae-MemberDN", vmDn));

		// Keep the full RDN to pass to Modify(), since it expects a relative
		// DN.
		final String poolRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());

		log.trace("About to update pool membership for VM: " + vmDn);
		synchronized (membershipChangeLock) {
			log.trace("Got lock to update pool membership for VM: " + vmDn);
			context.modifyAttributes(poolRdn, new ModificationItem[] { poolModification });
			log.trace("Finished updating pool membership for VM: " + vmDn);
		}
	}

	public Map<String, String> getExtraConfig() {
		return extraConfig;
	}

	// True only when the graphics type is 1, the GRID type; every other value counts as virtual
	// GPU.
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

	// The site is validated against the domain connection DN as it currently stands. An invalid
	// site is only logged, and the value is stored either way.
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

	// Returns the count before the increment; for example, the first call returns 0 and leaves the
	// counter at 1.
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
		// Splits each value at its first equals sign, so a=b=c gives key a and value b=c. The
		// results are added to the given map, overwriting existing keys.
		List<String> extraConfigNVPairs = Util.processMultiStringAttr(attrs, itemDn, "pae-VirtualCenterExtraConfig",
				false);

		if (extraConfigNVPairs != null) {
			for (String nvp : extraConfigNVPairs) {
				int index = nvp.indexOf('=');
				// An index below 1 rejects values with no equals sign and values with an empty
				// key, such as =x.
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


	// The result is cached after the first successful version read. The driver must be a
	// VirtualCenterDriver; exceptions while reading the version are not caught and leave the cache
	// unset.
	public boolean isVC4xOnward() {
		if (null == isVC4xOnward) {
			VirtualCenterDriver vcDriver = (VirtualCenterDriver) this.getDriver();
			ServiceConnection25 vcConn = vcDriver.getServiceConnection();
			String version = vcConn.getProductVersion();
			try {
				// A version string that cannot be compared counts as older than 4.0.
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

	// A FREE_TYPE pool counts as individual only while it has exactly one VM, so adding a second
	// VM changes the answer.
	public boolean isIndividualManualPool() {
		if (this.poolType == PoolType.SINGLE_FREE_TYPE) {
			return true;
		} else if (this.poolType == PoolType.FREE_TYPE && this.memberVms.size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	// Covers the managed manual types only. isManuallyManagedPool adds the unmanaged ones.
	public boolean isManualPool() {
		return (this.poolType == PoolType.STICKY_FREE_TYPE || this.poolType == PoolType.FREE_TYPE);
	}

	public boolean isUnmanagedManualPool() {
		return (this.poolType == PoolType.STICKY_FREE_UNMANAGED_TYPE
				|| this.poolType == PoolType.FREE_UNMANAGED_TYPE);
	}

	public boolean isManuallyManagedPool() {
		return (isManualPool() || isUnmanagedManualPool());
	}








   // VAAI settings

   // Disk types cached by CBRC; only OS disks by default.



   void setBlackoutPeriods(Set<String> defs) {
      // A null or empty set clears all blackouts. An unchanged set returns without reparsing.
      if (defs == null || defs.isEmpty()) {
         rawBlackouts = null;
         blackouts = null;
         return;
      }
      // Equality is by set contents, so calling again with the same definitions in a new set does
      // nothing.
      if (defs.equals(rawBlackouts)) {
         return;
      }
      // The raw set is recorded before parsing, so a set made up only of invalid definitions gives
      // an empty interval list, and it is not reparsed until the set changes.
      rawBlackouts = defs;
      List<PartialInterval> newBlackouts = new LinkedList<PartialInterval>();
      for (String def: defs) {
         // Format of input is either: weekday (1-7), hour (0-23), minute(0-59), duration -- or,
         // the weekday is omitted, and the blackout applies every day.
         String[] s = def.split(":|;");
         // Definitions are split on colons or semicolons. Three fields apply every day, and four
         // fields add a leading weekday.
         if (s.length < 3 || s.length > 4) {
            log.error("Invalid blackout period definition for pool " + this.getItemDn() + ": " + def);
            continue;
         }
         int[] ints = new int[s.length];
         try {
            for (int i = 0; i < s.length; i++) {
               ints[i] = Integer.parseInt(s[i]);
            }
         }
         catch (NumberFormatException e) {
            log.error("Invalid number in blackout period definition for pool " + this.getItemDn() + ": " + def);
            continue;
         }
         // The defaults cover days 1 to 7, one interval per day. A weekday field narrows this to
         // that single day and shifts the field offset by one.
         int dayStart = 1;
         int dayEnd = 7;
         int offset = 0;
         if (s.length == 4) {
            if (ints[0] < 1 || ints[0] > 7) {
               log.error("Invalid day of week in blackout period definition for pool " + this.getItemDn() + ": " + def
                         + ", day of week=" + ints[0]);
               continue;
            }
            dayStart = dayEnd = ints[0];
            offset = 1;
         }
         int duration = ints[offset + 2];
         // Durations are in minutes. 10079 is one minute less than a full week of 7 × 24 × 60 =
         // 10080 minutes, so no blackout can wrap onto its own start.
         if (duration > 10079) {
            log.error("Invalid duration in blackout period definition for pool " + this.getItemDn() + ": " + def + ", duration=" + duration);
            continue;
         }
         // Joda day-of-week numbering starts at 1 for Monday and ends at 7 for Sunday.
         for (int i = dayStart; i <= dayEnd; i++) {
            Partial start = new Partial().with(DateTimeFieldType.dayOfWeek(), i)
                                         .with(DateTimeFieldType.hourOfDay(), ints[offset])
                                         .with(DateTimeFieldType.minuteOfHour(), ints[offset + 1]);
            // The minutes left until the last minute of the week decide whether this interval must
            // be split.
            int toWeekEnd = Minutes.minutesBetween(start, PartialInterval.END_OF_WEEK).getMinutes();
            Partial end = start.withFieldAddWrapped(DurationFieldType.minutes(), duration);
            // For example, day 7 at 23:00 for 120 minutes gives 59 minutes to the week's end. The
            // interval splits into Sunday 23:00 to 23:59 and Monday 00:00 to 01:00, where the end
            // comes from the wrapped addition.
            if (duration > toWeekEnd) {
               // This blackout period spans the week boundary.
               newBlackouts.add(new PartialInterval(start,
                                                    PartialInterval.END_OF_WEEK));
               if (log.isTraceEnabled()) {
                  log.trace("For pool " + this.getName() +
                            " adding CBRC blackout interval from " +
                            start + " to " + PartialInterval.END_OF_WEEK);
               }
               // The second part starts at the beginning of the week and keeps the wrapped end
               // computed above.
               start = PartialInterval.START_OF_WEEK;
            }
            newBlackouts.add(new PartialInterval(start, end));
            if (log.isTraceEnabled()) {
               log.trace("For pool " + this.getName() +
                         " adding CBRC blackout interval from " +
                         start + " to " + end);
            }
         }
      }
      // A single reference swap publishes the whole new list to readers at once.
      blackouts = newBlackouts;
   }

   // Uses the JVM's local time, reduced to day of week, hour and minute.
   public boolean isCurrentlyBlackedOut() {
      List<PartialInterval> currentBlackouts = blackouts;
      if (currentBlackouts == null || currentBlackouts.isEmpty()) {
         return false;
      } else {
         LocalDateTime l = new LocalDateTime();
         Partial current = new Partial().with(DateTimeFieldType.dayOfWeek(), l.getDayOfWeek())
                                        .with(DateTimeFieldType.hourOfDay(), l.getHourOfDay())
                                        .with(DateTimeFieldType.minuteOfHour(), l.getMinuteOfHour());
         return isBlackedOut(current);
      }
   }

   // Copies the list reference into a local once, so a concurrent setBlackoutPeriods cannot change
   // it partway through the check.
   protected boolean isBlackedOut(Partial timeToCheck) {
      List<PartialInterval> currentBlackouts = blackouts;
      if (currentBlackouts == null || currentBlackouts.isEmpty()) {
         return false;
      } else {
         return PartialInterval.anyMatches(currentBlackouts, timeToCheck);
      }
   }

   private static class PartialInterval {

      /**
       * Week bounds used to split intervals that cross from Sunday 23:59 into Monday 00:00.
       */
      private static final Partial START_OF_WEEK = new Partial().with(DateTimeFieldType.dayOfWeek(), 1)
                                                                .with(DateTimeFieldType.hourOfDay(), 0)
                                                                .with(DateTimeFieldType.minuteOfHour(), 0);
      private static final Partial END_OF_WEEK = new Partial().with(DateTimeFieldType.dayOfWeek(), 7)
                                                              .with(DateTimeFieldType.hourOfDay(), 23)
                                                              .with(DateTimeFieldType.minuteOfHour(), 59);
      private final Partial start;
      private final Partial end;

      private PartialInterval(Partial start, Partial end) {
         this.start = start;
         this.end = end;
      }

      /**
       * Both ends are inclusive, so the split intervals that end at 23:59 and start at 00:00 leave
       * no unmatched minute.
       */
      private boolean matches(Partial toTest) {
         return toTest.isAfter(start) && toTest.isBefore(end)
                || toTest.isMatch(start) || toTest.isMatch(end);
      }

      private static boolean anyMatches(List<PartialInterval> list, Partial toTest) {
         for (PartialInterval interval: list) {
            if (interval.matches(toTest)) {
               return true;
            }
         }
         return false;
      }
   }

   /////////////////////
   //  Pool functions //
   /////////////////////

   public boolean isVaaiEnabled() {
      return this.vaaiEnable;
   }

   public boolean isCbrcEnabled() {
      return this.cbrcEnable;
   }

   public Set<CBRC_DISK_TYPE> getCbrcCachedDiskTypes() {
      return cbrcCachedDiskTypes;
   }

   // String names of the cached disk types in set order, with no particular ordering guaranteed.
   public List<String> getCbrcCachedDiskTypesAsList() {
      List<String> diskTypes = new ArrayList<String>();

      for (CBRC_DISK_TYPE diskType : cbrcCachedDiskTypes) {
         diskTypes.add(diskType.toString());
      }

      return diskTypes;
   }

   public int getCbrcCacheRefreshInterval() {
      return cbrcCacheRefreshInterval;
   }

   public TpsScope getTpsScope() {
      return tpsScope;
   }

   public String getPoolTpsSalt() {
      return poolTpsSalt;
   }

   public boolean getMarkedForDelete() {
      return markedForDelete;
   }

   public boolean isVmNameReuseAllowed() {
      return vmNameReuseAllowed;
   }

   public boolean isSeSparseFormatEnabled() {
      return seSparseFormatEnable;
   }

   public long getSeSparseThreshold() {
      return seSparseThreshold;
   }

   public int getSviRollingRefitMinReadyVM() {
      return sviRollingRefitMinReadyVM;
   }
   // Others

   public String getDescription() {
      return description;
   }

   public String getDisplayName() {
      return displayName;
   }

   public List<String> getMemberDns() {
      return memberDns;
   }

   public boolean getMultiSessionAllowed() {
      return multiSessionAllowed;
   }

   public boolean getUserResetAllowed() {
      return userResetAllowed;
   }

   @Deprecated
   public int getAutoLogOffTime() {
      return vmDisconnectTimeout;
   }

   public String getVmDnsSuffix() {
      return vmDnsSuffix;
   }

   public String getVmProvError() {
      return vmProvError;
   }

   public String getPendingImageError() {
      return pendingImageError;
   }

   public long getVmProvErrorTime() {
      return vmProvErrorTime;
   }

   public boolean getVmPoolCalculatedValues() {
      return vmPoolCalculatedValues;
   }

   public Map<String, String> getServerPoolFlagsMap() {
      return serverPoolFlagsMap;
   }

   public NetworkLabelAssigner getNetworkLabelAssigner() {
      return netLabelAssigner;
   }

   public String getPostProvisionState() {
      return postProvisionState;
   }

   public int getVmDirtyPolicy() {
      return vmDirtyPolicy;
   }

   public boolean isHoldCustomization() {
      return holdCustomization;
   }

   /* Returns stats for member VMs whose space was reclaimed at or after
    * startTime, or null if there are none.
    */
   public SpaceReclamationStats getReclamationStats(long startTime) {
      // Returns null when SE sparse format is off or no VM was reclaimed at or after startTime.
      // For example, VMs that reclaimed 1073741824 and 536870912 bytes give 2 VMs and 1.5 GB.
      double totalReclaimedSpaceGB = 0;
      int numReclaimed = 0;

      if (!isSeSparseFormatEnabled()) {
         return null;
      }

      Collection<VmInformation> vms = memberVms.values();

      for (VmInformation vmInfo : vms) {
         Date lastReclamationTime = vmInfo.getLastSpaceReclamationTime();
         if (lastReclamationTime != null && (lastReclamationTime.getTime() >= startTime)) {
            numReclaimed++;
            // Divides by 1024 cubed, the number of bytes in one binary gigabyte.
            double reclaimedGB = vmInfo.getLastSpaceReclamationAmount() / 1073741824.0;   // GB
            totalReclaimedSpaceGB += reclaimedGB;
         }
      }

      if (numReclaimed > 0) {
         SpaceReclamationStats stats = new SpaceReclamationStats(numReclaimed, totalReclaimedSpaceGB);
         log.debug("Reclamation stats for pool: " + getItemDn() + ", " + stats.toString());
         return stats;
      }
      else {
         return null;
      }
   }

   public String getSpbmProfileId() {
      return spbmProfileId;
   }

   public boolean isUseVSAN() {
      return useVSAN;
   }

   //////////////////////////////
   //  Internal member logic   //
   //////////////////////////////

   private void onMembershipChange(MachineInformation machine, boolean add) {
      // Executed whenever a machine is added to or removed from the pool.
      isLinuxOnly = null;
   }

   //////////////////////////////////
   // Object differentiation logic //
   //////////////////////////////////

   /**
    * Returns: True if the pool is an auto-managed linked clone farm, false otherwise
    */
   public boolean isAutomatedLinkedCloneFarm() {
      return poolType == PoolType.AUTO_WTS_LC_TYPE;
   }

   /**
    * Returns: True if the pool is an automated farm, false otherwise
    */
   public boolean isAutomatedFarm() {
      // Every farm type except the manual farm counts as automated.
      return isFarm() && !isManualFarm();
   }

   /**
    * Returns: True if the pool is an auto-managed instant clone pool, false otherwise
    */
   public boolean isAutomatedInstantCloneFarm() {
      return poolType == PoolType.AUTO_INSTANT_WTS_LC_TYPE;
   }

   /**
    * Returns: True if the pool is an auto-managed AWS Core Workspace Farm, false otherwise
    */
   public boolean isAutomatedAWSFarm() {
      return poolType == PoolType.AUTO_AWS_CORE_WORKSPACE_WTS_TYPE;
   }

   /**
    * Returns: True if the pool is a farm, false otherwise
    */
   public boolean isFarm() {
      return poolType.isFarm();
   }

   /**
    * Returns: True if the pool is a manual farm, false otherwise
    */
   public boolean isManualFarm() {
      return poolType == PoolType.FREE_UNMANAGED_WTS_TYPE;
   }

   /**
    * Returns: True if the pool contains floating machines, false otherwise
    */
   public boolean isFloating() {
      return !isDedicated();
   }

   /**
    * Returns: True if the pool contains dedicated machines, false otherwise
    */
   public boolean isDedicated() {
      return poolType.isDedicated();
   }

   /**
    * Returns: True if the pool is a persistent pool, false otherwise
    */
   public boolean isPersistent() {
      return poolType.isPersistent();
   }

   /**
    * Returns: True if pool is persistent NGVC pool, false otherwise
    */
   public boolean isPersistentNgvcPool() {
      return this.poolType.isNgvcProvisioned() && isDedicated();
   }

   /**
    * Returns: True if the pool is a Persistent NGVC or CPE pool
    */
   public boolean isDedicatedNgvcOrCpePool() {
      return this.poolType.isNgvcOrCpeProvisioned() && isDedicated();
   }

   /**
    * Returns: True if the pool is a CPE floating, non-persistent pool
    */
   public boolean isCpeFloatingNonPersistent() {
      return isCpeProvisioned() && !isPersistent() && !isDedicated();
   }

   /**
    * Returns: True if pool is a Floating and NGVC pool, false otherwise
    */
   public boolean isFloatingNgvcPool() {
      return this.poolType.isNgvcProvisioned() && isFloating();
   }

   /**
    * Returns: True if pool is sysprep NGVC pool, false otherwise
    */
   public boolean isSysprepNgvcPool() {
      // A pool counts as sysprep when the current image has a customization spec, so this depends
      // on the image having been parsed.
      return this.poolType.isNgvcProvisioned() && getCurrentImage().getVmTemplateCustomizeSpec() != null;
   }

   /**
    * Returns: No of RDS Sessions per RDS host allowed for a farm. null is returned if
    * the farm does not have a value set for this.
    */
   public String getRdsMaxSessions() {
      return rdsMaxSessions;
   }

   /**
    * Returns: True if the pool is managed by the vCenterDriver (Screen DMA), false otherwise
    */
   public boolean isScreenDMAManaged() {
      // VC-managed pools are excluded when they are linked-clone farms or NGVC-provisioned.
      return poolType.isVcManaged()
             && !isAutomatedLinkedCloneFarm()
             && !poolType.isNgvcProvisioned();
   }

   /**
    * Returns: True if the pool is an pre-16.0H1 pool, false otherwise
    */
   public boolean isPre16H1Pool() {
      return isPre16H1Pool;
   }

   public boolean isHtmlAccessEnabled() {
      return htmlAccessEnabled;
   }

   public boolean isCollaborationEnabled() {
      return collaborationEnabled;
   }

   public void setCollaborationEnabled(boolean collaborationEnabled) {
      this.collaborationEnabled = collaborationEnabled;
   }

   public String getVmSDRSCluster() {
      return vmSDRSCluster;
   }

   public void setVmSDRSCluster(String vmSDRSCluster) {
      this.vmSDRSCluster = vmSDRSCluster;
   }

   public boolean isAddVirtualTPM() {
      return addVirtualTPM;
   }

   public String getVgpuRamThreshold() {
      return vgpuRamThreshold;
   }

   public void setAddVirtualTPM(boolean addVirtualTPM) {
      this.addVirtualTPM = addVirtualTPM;
   }

   public String getProvisionScheme() {
      return provisionScheme;
   }

   public String getItTemplatePassword() {
      return itTemplatePassword;
   }

   public String getPendingImagePassword() {
      return pendingImagePassword;
   }

   public String getPrimingComputerAccount() {
      return primingComputerAccount;
   }

   public String getCapacityProviderDN() {
      return capacityProviderDN;
   }

   public String getSource() {
      return source;
   }

   public Map<String, String> getRdsLBSettings() {
      return rdsLBSettings;
   }

   public void setRdsLBSettings(Map<String, String> rdsLBSettings) {
      this.rdsLBSettings = rdsLBSettings;
   }

   public String getRpMoid() {
      // Resolves lazily on first use and retries on later calls until a lookup reaches a
      // connection.
      if (!isRpMoidInitialized) {
         updateRpMoid();
      }

      return rpMoid;
   }

   // Does nothing without a vCenter driver. A resource pool that vCenter cannot find still marks
   // the MOID as initialised, with a null value, so the lookup is not repeated.
   private void updateRpMoid() {
      try {
         VirtualCenterDriver vcd = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN());
         if (vcd == null) {
            return;
         }
         ServiceConnection25 serviceConnection = vcd.getServiceConnection();

         // Without a connection or a resource pool path, the initialised flag stays false.
         if (serviceConnection != null && vmResourcePool != null) {
            ManagedObjectReference poolRef = serviceConnection.findManagedObject(vmResourcePool);

            rpMoid = (poolRef != null) ? poolRef.getValue() : null;
            isRpMoidInitialized = true;
         }
      }
      catch (Exception e) {
         if (log.isDebugEnabled()) {
            log.debug("Unable to query Resource pool " + vmResourcePool, e);
         }
      }
   }

   public boolean isApplicationRemotingEnabled() {
      // Positive values mean application sessions are supported; 0 means desktop sessions only.
      return supportedSessionType > 0;
   }

   public int getSupportedSessionType() {
      return supportedSessionType;
   }

   public long getLbSettingsLastUpdated() {
      return lbSettingsLastUpdated;
   }

   // On failure the previous GUID stays, because the exception is only logged at debug level.
   private void setAccessGroupObjectGUID(String folderDN) {
      VDIContext defaultCtx = null;
      try {
         defaultCtx = VDIContextFactory.defaultVDIContext();
         accessGroupObjectGUID = AdamFolderManager.getInstance().getFolderObjectGUID(defaultCtx, folderDN);

      } catch (Exception e) {
         log.debug("Failed to get objectGUID by folderDN: " + folderDN, e);
      } finally {
         VDIContext.release(defaultCtx);
         defaultCtx = null;
      }
   }

   // When no desktop entry exists for the pool name, both fields keep their previous values.
   private void setDesktopPoolObjectGUID(javax.naming.directory.Attributes poolEntry) {
      String cn = getName();

      VDIContext defaultCtx = null;
      try {
         defaultCtx = VDIContextFactory.defaultVDIContext();
         Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
         if (desktop != null) {
            desktopPoolObjectGUID = desktop.getObjectGUID();
            desktopPoolCN = desktop.getId();
         }
      } catch (Exception e) {
         log.debug("Failed to get desktop by pool name: " + cn, e);
      } finally {
         VDIContext.release(defaultCtx);
         defaultCtx = null;
      }
   }

   private void setAllowOverrideProtocol(javax.naming.directory.Attributes poolEntry) {

      String attr = "pae-ServerProtocolAllowOverride";
      // When the entry lacks the attribute, the value comes from the pool's desktop entry, and it
      // is reset to false first so that a failed lookup leaves false.
      boolean isOldPool = Util.processBooleanAttr(poolEntry, attr) == null ? true : false ;
      if(isOldPool) {

         String cn = getName();
         VDIContext defaultCtx = null;
         serverProtocolAllowOverride = false;
         try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
            serverProtocolAllowOverride = desktop.isAllowOverrideProtocol();
         }
         catch (Exception e) {
            log.debug("Failed to get desktop by pool name: " + cn, e);
         } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
         }
      }
      else {
         serverProtocolAllowOverride = parseBooleanAttr(poolEntry, attr, false, serverProtocolAllowOverride);
      }
   }

   public boolean isAllowOverrideProtocol() {
      return serverProtocolAllowOverride;
   }

   private void setServerDefaultProtocol(javax.naming.directory.Attributes poolEntry) {

      String attr = "pae-ServerProtocolDefault";
      // Unlike the override flag, a failed desktop lookup here keeps the previous default protocol
      // instead of resetting it.
      boolean isOldPool = Util.processStringAttr(poolEntry, attr) == null ? true : false;
      if (isOldPool) {
         String cn = getName();
         VDIContext defaultCtx = null;
         try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
            serverProtocolDefault = desktop.getDefaultProtocol().toString();
         }
         catch (Exception e) {
            log.debug("Failed to get desktop by pool name: " + cn, e);
         } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
         }
      }
      else {
         serverProtocolDefault = parseStringAttr(poolEntry, attr, null, serverProtocolDefault);
      }
   }




	public Desktop.Protocols getDefaultProtocol() {
		// Enum valueOf throws IllegalArgumentException for a stored name that matches no protocol.
		if (serverProtocolDefault != null) {
			return Desktop.Protocols.valueOf(serverProtocolDefault);
		}

		return null;
	}



	public boolean isCloudManaged() {
		return cloudManaged;
	}

	public void setCloudManaged(boolean cloudManaged) {
		this.cloudManaged = cloudManaged;
	}

	public void updatePendingImageProgress(Integer overallPercentage) {
		try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
			AdamPoolManager.getInstance().updatePendingImageProgress(ctx, this.getName(), overallPercentage);
		} catch (ADAMServerException e) {
			log.warn("Cannot update the ldap entry for pending image progress of pool: " + this.getName() + " due to problem: " +  e.getMessage());
		}
	}

	// Empty when no denormalised DN was given or when no CN can be taken from it.
	public Optional<String> getDenormalizedCN() {
		return Optional.ofNullable(Util.nameFromDn(denormalizedPoolDN));
	}

	/**
	 * Checks whether the VM population of this pool is provisioned up front.
	 *
	 * @return True if the minimum or headroom count equals the maximum count
	 */
	public boolean isUpFrontProvisioning() {
		// True when the minimum or the headroom equals the maximum; for example min 10 and max 10,
		// or all three at 0.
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
		// False only for GRID-enabled persistent NGVC pools. All other pools power on through the
		// local control provider.
		return !isGRIDEnabled()
				|| !getPoolType().isPersistent()
				|| !getPoolType().isNgvcProvisioned();
	}

	public void handlePowerOnAction(VmInformation pos) {
		// Eligible pools ask the control provider to power on the VM. For the others, a
		// POWERING_ON state is only published, and failure to publish is logged.
		if (isLocalPowerOnEligible()) {
			getDesktopTracker().controlProvider.powerOnVm(pos.getItemDn(), getControllerDN(), true);
		} else {
			try {
				pos.publishStateChange(VmInformation.VmState.POWERING_ON);
			} catch (Exception e) {
				log.warn("Failed to publish VM state of VM: {} to POWERING_ON", pos.getMoid());
			}
		}
		// Both paths wait with the same value of 300000, so the calling thread blocks until the VM
		// is up or the wait ends.
		if (isAwsProvisioned()) {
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
		// && binds tighter than ||, so this is true when the pending image is READY_HELD or when
		// the operation marks the pending parent image as held.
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
		// Counts VMs only; disabled non-VM machines are not included.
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
		// Compares with the string form of the SDK's MANUAL running mode. A null mode gives false.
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
		// A lock failure only logs a warning, so the schedule change is lost until the next call.
		if (!lockForWrite()) {
			log.warn("Unable to acquire write lock on pool {} for setScheduledForSuspend", getName());
			return;
		}
		
		try {
			// Repeated calls with the same value skip both the field change and the directory
			// write.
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
		// Writes a value of the form isScheduledForSuspend=1 or isScheduledForSuspend=0. Errors
		// are logged and not thrown, so the in-memory value can differ from the directory until
		// the next successful write.
		DirContext context = null;
		try {
			context = ldap.getLdapContext();
			String itemRdn = Util.dnToRdn(getNormalizedItemDn(), ldap.getBaseDN());
			BasicAttribute attribute = new BasicAttribute("pae-ServerPoolFlags");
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

		// Without power schedules the pool is never scheduled for suspend. A stored flag wins when
		// present, and any value other than 0 means suspend.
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

		// The flag is read from serverPoolFlagsMap, which applyLdapChanges has just parsed again
		// for AWS and CPE pools.
		String isSuspendedStr = getServerPoolFlagsMap().get("isScheduledForSuspend");
		if (isSuspendedStr != null) {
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

	// Reads the name-value pairs of the custom spec entry on each call and returns null on any
	// error. It does not fill in the cached customSpec field.
	public Map<String, String> fetchCustomSpec() throws Exception {

		Map<String, String> attributes = null;
		DirContext context = null;
		try {
			context = ldap.getLdapContext();
			Attributes attributesContext =
					context.getAttributes(Util.dnToRdn(customSpecDn, ldap.getBaseDN()), new String[]{"pae-NameValuePair"});
			// customSpecDn must be set; a null DN fails inside the try block and returns null.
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
		// Null NVPs give false. Otherwise the value defaults to 1 when missing, and only an exact
		// 0 selects the old pairing.
		if(nvpLists == null) {
			log.trace("Failed to fetch nvp for pool {} to determine cp-pairing-mode, defaulting to 1", getName());
			return false;
		}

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
		// The AWS core pool type alone is enough. Other types count as AWS when both a directory
		// and a bundle are configured.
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
		// Integer division truncates, so 90 seconds gives 1 minute and 59 seconds gives 0.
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
		// An empty target returns early, leaving the previous datastore and folder values in
		// place.
		if (StringUtils.isEmpty(proactiveDataCollectionTarget)) {
			return;
		}

		// proactiveDataCollectionTarget holds the datastore and an optional folder path, separated by "=|="
		String[] targets = StringUtils.split(proactiveDataCollectionTarget, "=|=");

		// The first token is the datastore. A second token, when present, is the folder path.
		proactiveDataCollectionDatastore = targets[0];
		if (targets.length > 1) {
			proactiveDataCollectionFolderPath = targets[1];
		}
	}

	private void parseProactiveDataCollectionThreshold(Attributes poolEntry) {
		// Parses with a default of 80 and then clamps. For example, 0 and 96 both become 80, while
		// 95 is kept.
		proactiveDataCollectionThreshold = parseIntAttr(poolEntry, "pae-ProactiveDataCollectionThreshold", PROACTIVE_DATA_COLLECTION_THRESHOLD_DEFAULT, proactiveDataCollectionThreshold);
		if (proactiveDataCollectionThreshold < PROACTIVE_DATA_COLLECTION_THRESHOLD_MIN || proactiveDataCollectionThreshold > PROACTIVE_DATA_COLLECTION_THRESHOLD_MAX) {
			log.trace("Invalid proactiveDataCollectionThreshold detected {}. Using default {}", proactiveDataCollectionThreshold, PROACTIVE_DATA_COLLECTION_THRESHOLD_DEFAULT);
			proactiveDataCollectionThreshold = PROACTIVE_DATA_COLLECTION_THRESHOLD_DEFAULT;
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
		// The threshold is stored as an int and widened to double on return.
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

		// Null or empty pending attributes give null. Otherwise the result is the stored bundle
		// id, or null when the key is absent.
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
		return !StringUtils.isEmpty(uemServerDN);
	}

	public boolean isGoldenImagePool(String goldenImageUuid) {
		// goldenImageUuid must not be null, because equals is called on it. An empty flags map is
		// never a match.
		return !getServerPoolFlagsMap().isEmpty() && getServerPoolFlagsMap().containsKey("golden-image-guid") && goldenImageUuid.equals(getServerPoolFlagsMap().get("golden-image-guid"));
	}

	/**
	 * Decides whether a machine should be powered on, based on the machines
	 * found, the pool type and whether the pool is an AWS pool without spare.
	 */
	private boolean shouldPowerOnMachine(Set<MachineInformation> returnSet,
	                             PoolType poolType,
	                             boolean isAwsPoolWithoutSpare) {
		// Returns true in three cases: a VC-managed pool that is not VC-provisioned and has no
		// candidates; an AWS pool without spare capacity and with no candidates; or such an AWS
		// pool that allows multiple sessions, even when candidates exist.
		boolean isVcManagedAndNotProvisionedAndEmpty =
				returnSet.isEmpty() && poolType.isVcManaged() && !poolType.isVcProvisioned();

		boolean isAwsPoolWithoutSpareAndEmpty =
				isAwsPoolWithoutSpare && returnSet.isEmpty();

		// For AWS pools without spare capacity, multi-session pools always try to power one more
		// VM on, whatever candidates were found.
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
