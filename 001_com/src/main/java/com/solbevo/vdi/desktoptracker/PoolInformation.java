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

/**
 * Holds one pool's state: its settings, keyed by the pae-* attribute names below, together with
 * its member machines and VMs and its provisioning and image status. Member collections are
 * synchronized wrappers, and updates are coordinated through updateLock and membershipChangeLock.
 */
public class PoolInformation extends InformationBase {

    private final static Logger log = Logger.getLogger(PoolInformation.class);

    private final static EventLogger events = new EventLogger();
    private static final LdapContextManager ldap = LdapContextManager.getInstance();

    // Attribute names
    private final static String ATTR_DISCONNECT_LIMIT_TIMEOUT = "pae-OptDisconnectLimitTimeout";
    private final static String ATTR_EMPTY_SESSION_TIMEOUT = "pae-OptEmptyLimitTimeout";
    private final static String ATTR_EMPTY_SESSION_LOGOFF = "pae-OptLogoffEmptySessionOnTimeout";
   private final static String ATTR_PRE_LAUNCH_SESSION_TIMEOUT = "pae-OptPreLaunchLimitTimeout";
   private final static String ATTR_ADD_VIRTUAL_TPM = "pae-AddVirtualTPM";
   private final static String ATTR_VGPU_RAM_THRESHOLD = "pae-HostRamThresholdForVgpuPool";


   private final static String ATTR_RDS_LB_SETTINGS = "pae-RDSLoadBalancingSettings";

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
   private final static String ATTR_AWS_POWER_SCHEDULE_SUSPEND_KEY = "isScheduledForSuspend";
   private final static String ATTR_SERVER_POOL_FLAGS = "pae-ServerPoolFlags";
    private final static String ATTR_IDLE_TIMEOUT = "pae-TimeoutInSec"; 
    private final static String AWS_ENCRYPTED_WORKSPACE_CUSTOM_KEY = "pae-WorkspaceEncryptKey";

   // Proactive Data Collection Attribute Fields
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_ENABLED = "pae-ProactiveDataCollectionEnabled";
    
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_TARGET = "pae-ProactiveDataCollectionTarget";
    private final static String ATTR_PROACTIVE_DATA_COLLECTION_THRESHOLD = "pae-ProactiveDataCollectionThreshold";

    
    public static final boolean ASSIGN_ON_FIRST_LOGON_DEFAULT = true;
    public static final boolean ALLOW_MULTIPLE_ASSIGNMENTS_DEFAULT = false;

    public static final String BLANK_DEFAULT = "";

    /**
     * 7 days × 24 hours × 60 minutes = 10080.
     */
    public static final int CBRC_CACHE_REFRESH_INTERVAL_DEFAULT = 10080; // 1 week in minutes
    public static final boolean CBRC_ENABLE_DEFAULT = false;

    private final static int EMPTY_SESSION_TIMEOUT_DEFAULT = 1;
    private final static boolean EMPTY_SESSION_LOGOFF_DEFAULT = false;
    private final static int PRE_LAUNCH_SESSION_TIMEOUT_DEFAULT = 10;

    // Default RDSH load balancing settings push timeout
    public static final int PUSH_LB_SETTINGS_TIMEOUT = 10000;

    private final static int GRACE_PERIOD_DEFAULT = 120;

   // Graphics types
   public final static int VIRTUAL_GPU_GRAPHICS_TYPE = 0;
   public final static int GRID_GRAPHICS_TYPE = 1;

   public static final boolean MULTI_SESSION_ALLOWED_DEFAULT = false;
   /**
    * Held as strings, so the session timeout must be compared as text, not as a number. The values
    * "-1" and "0" are distinct.
    */
   private static final String DEFAULT_VALUE_OF_SESSION_TIME_OUT = "-1";
   public static final String FOREVER_APPLICATION_SESSION = "0";
    public static final String POLICY_ALWAYSON = "alwayson";
    public static final String POLICY_SUSPEND = "suspend";
   public static final String POLICY_POWEROFF = "poweroff";
   public static final String POLICY_REMAINON = "remainon";
    public static final String POLICY_DELETE = "delete";
    public static final String POLICY_DELETEONUSE = "deleteonuse";
    public static final String POLICY_REFRESHONUSE = "refreshonuse";
    public static final boolean RECOVERY_DISABLED_DEFAULT = false;
    public static final boolean SESPARSE_FORMAT_ENABLE_DEFAULT = false;
    public static final boolean USER_RESET_ALLOWED_DEFAULT = false;
    public static final boolean VAAI_ENABLE_DEFAULT = false;

    private final String DATASTORE_FOLDER_PATH_SEPARATOR = "=|=";
    private static final String CP_PAIRING_MODE = "cp-pairing-mode";
   private static final String PAE_NAME_VALUE_PAIR = "pae-NameValuePair";


   public static final int DIRTYVMPOLICY_MARK = 0;
   public static final int DIRTYVMPOLICY_IGNORE = 1;
   public static final int DIRTYVMPOLICY_REMOVE = 2;
   /**
    * Dirty VMs are marked (0) unless a pool sets another policy.
    */
   public static final int DIRTYVMPOLICY_DEFAULT = DIRTYVMPOLICY_MARK;

    public static final int FINAL_UNPUBLISH_MAX_RETRY = 3;

    private static final int LINUX_OS_LEVEL = 100;

    public final static String ATTR_PERSISTENT_DISK_SPEC = "pae-SVIVmPersistentDiskSpec";
    public final static String ATTR_PENDING_PUSH_IMAGE_ATTRIBUTES =
                                                    "pae-PendingPushImageAttributes";
    public final static String ATTR_PENDING_SERVER_POOL_FLAGS = "pae-PendingServerPoolFlags";

    public final static String ATTR_UEM_SERVER_DN = "pae-UEMServerDN";

    /**
     * Monitor kept separate from updateLock, so membership changes can be serialized without
     * taking the read-write lock.
     */
    private final Object membershipChangeLock = new Object();
    /**
     * Writer preference means a waiting writer blocks new readers from entering, so a long run of
     * reads cannot starve an update. Both read and write sides are reentrant for the holding
     * thread.
     */
    private final ReadWriteLock updateLock = new ReentrantWriterPreferenceReadWriteLock();
    /**
     * Iteration over this map, or over its key or value views, must hold the map's monitor, or a
     * concurrent change can throw ConcurrentModificationException.
     */
    private final Map<String, VmInformation> memberVms = Collections.synchronizedMap(new HashMap<>());
    /**
     * Ordering depends on each VM's name and DN at insertion time. A VM whose name changes while
     * in the set can no longer be found or removed by the TreeSet, so take it out before the
     * change and add it back afterwards. Iterating requires holding the set's own lock, as with
     * any synchronized wrapper.
     */
    private final Set<VmInformation> sortedVms =
            Collections.synchronizedSortedSet(new TreeSet<>(new VMInfoComparator()));
    private final Map<String, MachineInformation> memberMachines = Collections.synchronizedMap(new HashMap<>());
    // Combined view over managed machines and VMs
    private final Map<String, MachineInformation> allMembers =
            Collections.synchronizedMap(new CompositeMap(new Map[] { memberMachines, memberVms }));
    private final Map<String, MachineInformation> sidMachineMap = Collections.synchronizedMap(new HashMap<>());
    private final ErrorState errorState = new ErrorState();
    /**
     * Starts false, so a new pool is treated as inconsistent until marked otherwise.
     */
    private boolean consistent = false;
    /**
     * A pool counts as free and unmanaged until a type is assigned.
     */
    private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;
    private String sviVmParentVM = null;
    private String currentParentVMMoid = null;
    private String pendingParentVMMoid = null;
    private String pendingParentVMSnapshotMoid = null;
    private String sviVmSnapshot = null;
    private String sviVmSnapshotMOID = null;
    /**
     * Starts as the unset image type until an image is recorded.
     */
    private int sviVmCurrentImage = VM.ImageType.UNSET_IMAGE.getType();
    private String sviVmRefreshPolicy = null;
    private int emptySessionTimeout = EMPTY_SESSION_TIMEOUT_DEFAULT;
    private boolean emptySessionLogoff = EMPTY_SESSION_LOGOFF_DEFAULT;
    private int preLaunchSessionTimeout = PRE_LAUNCH_SESSION_TIMEOUT_DEFAULT;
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
    private DesktopPool.Image currentImage = new DesktopPool.Image();
    private DesktopPool.Image pendingImage = new DesktopPool.Image();
    private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();
    /**
     * Counter starts at 0 for each instance. FINAL_UNPUBLISH_MAX_RETRY is 3.
     */
    private int ngvcFinalUnpublishRetryCount = 0;
    private String postSyncScriptAndParams = null;
    private String powerOffScriptAndParams = null;
    private boolean sysprepDomainJoinEnabled = false;
    private String unprimedCluster;
    private String unprimedReplicaDatastore = null;
    /**
     * Package-private, unlike the neighbouring fields, so other classes in this package can reach
     * the list directly.
     */
    List<SVIDatastore> unprimedDatastores = new ArrayList<>();
    private boolean holdCustomization = false;
    private boolean poolConfigChanged = false;
    /**
     * Null means not yet determined. Volatile makes a value written by one thread visible to
     * readers on other threads without locking.
     */
    private volatile Boolean isLinuxOnly = null;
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
         * Builds a new map on each call, so callers may modify the result without affecting the
         * stats. Key names are the output contract: renaming one changes what readers of the map
         * see. adminDisabled is reachable only through this map, since it has no getter.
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

    public static class DetailedPoolStats {
        private Map<String, Integer> vmStateCounterMap;
        private List<String> userWithSession;
        private Set<String> assignedUsers;

        /**
         * The three collections are stored as given, not copied. Later changes the caller makes to
         * them show through the getters, and null arguments stay null.
         */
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

    private String vmFolder = null;
    private int vmMinimumCount = 0;
    private int vmMaximumCount = 0;
    private int vmHeadroomCount = 0;
    private boolean vmPoolCalculatedValues = false;
    private String vmPowerPolicy = "";
    private String vmDeletePolicy = "";
    private int    vmDirtyPolicy = DIRTYVMPOLICY_DEFAULT;
    private String vmTemplateName = "";
    private String controllerDN = "";
    private String vmCreatedDate = "";
    private String vmTemplateCustomizationSpec = "";
    private String customSpecDn;
    private Map<String, String> customSpec;
    public String getCustomSpecDn () {return customSpecDn;}
    private String vmTemplateUpdatePolicy = "";
    private String vmNamePrefix = "";
    private String vmResourcePool = "";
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

    /**
     * Double-brace initialization creates an anonymous HashSet subclass that holds a reference to
     * this PoolInformation instance. The set starts with the OS disk only.
     */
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
    private Map<String, String> serverPoolFlagsMap = new HashMap<>();
    private Map<String, String> pendingServerPoolFlagsMap = new HashMap<>();
    /**
     * The shared empty map is immutable; any put throws UnsupportedOperationException until the
     * field is replaced with a new map.
     */
    private Map<String, String> unprimedItVmMap = Collections.emptyMap();
    private String postProvisionState = null;
    private String rdsMaxSessions = null;
    private int SESSION_TYPE_DESKTOP = 0;
    public static final int SESSION_TYPE_APPLICATION = 1;
    /**
     * Starts as desktop sessions (0). Application sessions use the public constant 1.
     */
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
    /**
     * The Z is quoted, so SimpleDateFormat treats it as literal text and neither writes nor reads
     * a zone offset. Parsing uses the formatter's own time zone.
     */
    private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";
    private TpsScope tpsScope = DEFAULT_TPS_SCOPE;
    private String poolTpsSalt = null;
        
    private boolean markedForDelete = false;
    private boolean forceFullRefresh = false;
    private List<PartialInterval> blackouts;
    private Set<String> rawBlackouts;
    private boolean errorOnVmMinimumCount = false;
    private boolean errorOnVmMaximumCount = false;
    private boolean errorOnVmHeadroomCount = false;

    private String adminFolderDN = null;

    private VmInformation.VmState vmPostCloneState = VmInformation.VmState.READY;
    
    /**
     * Null until determined, so callers must treat null as unknown rather than false.
     */
    private Boolean isVC4xOnward = null;
    
    private boolean checkpointEnabled = true;

    //Indicate SVI datastore select algorithm
    private String svi_datastore_selection_algorithm = null;

    //Set to identify if old vm name re-use is allowed
    private boolean vmNameReuseAllowed = false;
    private boolean seSparseFormatEnable = SESPARSE_FORMAT_ENABLE_DEFAULT;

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
    /**
     * Starts at construction time rather than zero, so a new instance counts as freshly updated.
     */
    private long lbSettingsLastUpdated = System.currentTimeMillis();
    


   private boolean cloudManaged = false;
   
   private final String denormalizedPoolDN;

    private String sessionTimeOut;
   private boolean foreverSessionEnabled = false;

   /** aws - starts **/
   private Map<String, String> powerSchedules;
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
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_DEFAULT = 80;
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_MIN = 1;
    /**
     * The default of 80 lies inside the accepted range of 1 to 95 inclusive.
     */
    private static final int PROACTIVE_DATA_COLLECTION_THRESHOLD_MAX = 95;


    // Persistent disk backed clones
    private SVIPersistentDiskSpec persistentDiskSpec;
    private String capacityProviderDN;
    private String source;
    private boolean entraSsoEnabled = false;

    private Map<String, String> pendingPushImageAttributes;

    private Map<String, String> nvpLists;

    /**
     * Inner, not static, so an instance can only be created through an enclosing PoolInformation.
     */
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
		@Override
		public int compare(VmInformation o1, VmInformation o2) {
			// Blank means null, empty or whitespace only, so all such names share the first slot
			// and are ordered among themselves by DN.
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
}
