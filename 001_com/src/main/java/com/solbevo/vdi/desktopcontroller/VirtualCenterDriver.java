package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import com.solbevo.daas.cloneprep.service.ComputePolicy;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vlsivc.vsansupport.PBMClient;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;
import com.solbevo.vdi.ldapcontextpool.Util;
import java.util.Objects;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import org.apache.commons.lang3.StringUtils;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.coreadmin.vccache.CachedFolder;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.coreadmin.vccache.VcCacheInformation;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.vcsupport25.VmException25;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.pendingoperations.NgvcCancelPublishImagePO;
import com.solbevo.vdi.pendingoperations.NgvcFinalUnpublishPO;
import com.solbevo.vdi.pendingoperations.NgvcPublishImagePO;
import com.solbevo.vdi.pendingoperations.NgvcPushImagePO;
import com.solbevo.vdi.pendingoperations.NgvcRecurringPushImagePO;
import com.solbevo.vdi.pendingoperations.SelectivePushImagePO;
import java.util.Date;
import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject;
import com.solbevo.vdi.pendingoperations.StartVmPO;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.pendingoperations.TaggingPO;
import com.solbevo.vdi.vcsupport25.MachineId;
import java.util.LinkedList;
import com.solbevo.vdi.commonutils.GraphicsMemoryUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.HashMap;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.vdi.commonutils.SslUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import com.solbevo.vdi.pendingoperations.ConfigureExtraConfigPO;
import com.solbevo.vdi.vcsupport25.DatastoreSelectorCached25;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vim25hic.VirtualDisk;
import java.text.DecimalFormat;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.solbevo.vdi.pendingoperations.ConfigureVmDigestsPO;
import com.solbevo.vdi.pendingoperations.RecomputeVmDigestsPO;
import com.solbevo.vim25hic.CbrcDigestConfigureResult;
import com.solbevo.vim25hic.CbrcDigestInfo;
import com.solbevo.vim25hic.CbrcDigestInfoResult;
import com.solbevo.vim25hic.CbrcVmdkLockFailure;
import com.solbevo.vim25hic.DeviceNotFound;
import com.solbevo.vim25hic.InvalidPowerState;
import com.solbevo.vim25hic.InvalidState;
import com.solbevo.vim25hic.LocalizedMethodFault;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.NotSupported;
import com.solbevo.vim25hic.NotSupportedFaultMsg;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;
import java.util.concurrent.LinkedBlockingQueue;
import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.pendingoperations.ReclaimVmSpacePO;
import com.solbevo.vdi.vccache.VcCacheFederatedTask;
import com.solbevo.vim25hic.VirtualMachineToolsRunningStatus;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VirtualCenterDriver extends Driver {
   private static final String ATTR_PAE_DISABLED = "pae-Disabled";
   private static final String CLONING_ERROR = "VMNames limit reached. Cannot create ";
   private static final int FALLBACK_MAX_MONITOR = 4;
   // Default maximum display size for 4 monitor.
   private static final int FALLBACK_MAX_WIDTH = 2560;
   private static final int FALLBACK_MAX_HEIGHT = 1600;
   // Video memory limits
   private static final long MAX_VRAM = 131072L;
   private static final long MAX_VRAM_5_1_HOST = 1048576L;
   private static final long MAX_VRAM_6_0_HOST = 131072L;
   private static final long MAX_VRAM_7_0_HOST = 262144L;
   private static final long MAX_GRAPHICS_MEMORY = 2097152L;
   private static final long DEFAULT_GRAPHICS_MEMORY = 262144L;
   // VM versions
   private static final int VM_VERSION_8 = 8;
   private static final int VM_VERSION_10 = 10;
   private static final int VM_VERSION_16 = 16;
   private static final int NGVC_SHUTDOWN_DELAY_IN_MIN = 20;
   /**
    * Static: one timestamp for all drivers, not one per VC.
    */
   private static long cbrcLastGreyWarningTime = 0L;
   private Thread me;
   protected Thread logoffNotificationThread;

   public static final long MISSING_VM_SCAN_DELAY_DEFAULT = 10 * 60 * 1000; // 10 minutes
   /**
    * Starts one above the default, at 600001, so it differs from MISSING_VM_SCAN_DELAY_DEFAULT
    * until assigned.
    */
   public long missingVmScanDelay = MISSING_VM_SCAN_DELAY_DEFAULT + 1;

   // Guest OS shutdown settings
   public static final long GUEST_SHUTDOWN_TOOLS_TIMEOUT_DEFAULT = 60000L;
   public static final long GUEST_SHUTDOWN_AGENT_TIMEOUT_DEFAULT = 120000L;
   public static final boolean GUEST_SHUTDOWN_USE_TOOLS_DEFAULT = false;

   // Polling of the power state while suspending
   public static final long DEFAULT_POLL_POWER_STATE_TIMEOUT_SUSPEND = 90000L;
   private long pollSuspendTimeout = DEFAULT_POLL_POWER_STATE_TIMEOUT_SUSPEND;
   public static final long DEFAULT_POLL_POWER_STATE_TIME_SUSPEND = 1000L;
   private long pollSuspendTime = DEFAULT_POLL_POWER_STATE_TIME_SUSPEND;

   // Cloneprep customization timeout and its bounds
   private long cloneprepCustomizationTimeout = 600000L;
   /**
    * The default cloneprepCustomizationTimeout of 600000 must lie within these bounds, 300000 to
    * 4500000.
    */
   private static final long CLONEPREP_CUSTOMIZATION_TIMEOUT_MIN = 300000L;
   private static final long CLONEPREP_CUSTOMIZATION_TIMEOUT_MAX = 4500000L;
   private boolean errorOnCloneprepCustomizationTimeout = false;

   // NgVC sysprep customization timeout and its bounds
   private long ngvcSysprepCustomizationTimeout = 3600000L;
   /**
    * The default ngvcSysprepCustomizationTimeout of 3600000 must lie within these bounds, 300000
    * to 7200000.
    */
   private static final long NGVC_SYSPREP_CUSTOMIZATION_TIMEOUT_MIN = 300000L;
   private static final long NGVC_SYSPREP_CUSTOMIZATION_TIMEOUT_MAX = 7200000L;
   private boolean errorOnNgvcSysprepCustomizationTimeout = false;

   public static final long DEFAULT_LOGOFF_NOTIFICATION_POLL_DELAY = 30000L;
   private long logoffNotificationPollDelay = DEFAULT_LOGOFF_NOTIFICATION_POLL_DELAY;

   private static final long DEFAULT_TIME_TO_DO_ONE_REFRESH = 120000L;
   private long timeToDoOneRefresh = DEFAULT_TIME_TO_DO_ONE_REFRESH;
   private static final long DEFAULT_TIME_TO_DO_ONE_RESYNC = 240000L;
   private long timeToDoOneResync = DEFAULT_TIME_TO_DO_ONE_RESYNC;
   private static final long DEFAULT_TIME_TO_DO_ONE_REBALANCE = 360000L;
   private long timeToDoOneRebalance = DEFAULT_TIME_TO_DO_ONE_REBALANCE;
   private static final long DEFAULT_GRACEFUL_TIMEOUT = 300000L;
   private static final String DEFAULT_LOGOFF_MSG = "Your desktop is scheduled for an important update and will be restarted in 5 minutes. Please save any unsaved work now.";

   public static final int SESSION_REQUEST_TIMEOUT = 25000;

   protected boolean IsCancelledFlag() {
      return cancelled;
   }

   private boolean guestOsShutdownUseTools = false;
   private long guestOsShutdownToolsTimeout = GUEST_SHUTDOWN_TOOLS_TIMEOUT_DEFAULT;
   private long guestOsShutdownAgentTimeout = GUEST_SHUTDOWN_AGENT_TIMEOUT_DEFAULT;

   // VC credentials and URL
   private String vcUsername;
   private String vcPassword;
   private String vcUrl;
   private String sviUrl;
   private String sviUserName;
   private String sviPassword;

   protected ServiceConnection25 serviceConnection25;
   private VCServiceStatusListener vcServiceStatusListener;

   protected PBMClient pbmClient;

   // Operation limits per virtual center
   protected int vmNgvcProvisionLimit = 20; // Max number of NgVC ongoing
                                            // VM creations on a VC
   protected int vmLcProvisionLimit = 8; // Max number of Linked clone ongoing
                                         // VM creations on a VC
   protected int vmAllRefitLimit = 12; // Max number of ongoing all REFIT ops on a
                                       // VC
   protected int vmWarningThenRefitLimit = 6; // Max number of ongoing WT
                                              // Refit ops on VC
   protected int vmRollbackConcurrentLimit = 5; // Max number of Ongoing SR/LC
                                                // rollback Ops
   private int vmDigestLimit = 50; // Max number of ongoing Digest
   private int vmSpaceReclamationLimit = 12;  // Max number of ongoing space reclamation ops
   /**
    * Copies vmPowerLimit once, when field initializers run after the superclass constructor. Later
    * changes to vmPowerLimit do not carry over.
    */
   protected int vmPriorityPowerOpLimit = vmPowerLimit;  // Max value for Priority Power operations.
   // Per VirtualCenter lock.
   // true: FIFO ownership
   // false: Chaos reigns
   protected Lock cloneLock = new ReentrantLock(true);

   // Internal tracking of entry into our per-VC rate limit.
   private boolean errorOnVmProvisionLimit = false;
   private boolean errorOnVmPowerLimit = false;
   private boolean errorOnVmOperationTimeout = false;
   private boolean errorOnVmAllRefitLimit = false;
   // timestamp of last check for low space on datastores
   private long lastDatastoreCheckTS = 0L;

   // Whether CBRC settings on Cloud Channel are enabled, kept in memory.
   private boolean cbrcEnable = false;

   public static final long CBRC_ON_ERROR_CHECK_DELAY_DEFAULT = 7200000L;
   public static final long CBRC_INCOMPLETE_CONFIG_RETRY_DELAY_DEFAULT = 3600000L;

   // flag to indicate that CBRC AD should not be performed.
   public static final boolean SKIP_DISABLE_CBRC_DEFAULT = false;
   public boolean skipdisableCBRC = SKIP_DISABLE_CBRC_DEFAULT;
   private String cloudChannelConfigData = null;
   public static String CLOUD_CHANNEL_CONFIG_DATA_DEFAULT = null;

   // Default value in seconds between pool power operations to allow the
   // environment to stabilize after any power related operation.
   private static final long DEFAULT_STARTUP_PROTECTION_WINDOW_FOR_POOL_POWER_OPS = 5 * 60;
   private static final String ATTR_NVP_STARTUP_PROTECTION_WINDOW_FOR_POOL_POWER_OPS =
            "cs-vcPoolStopVMsProtectionWindow";

   /**
    * As with missingVmScanDelay, both start one above their defaults: 7200001 and 3600001.
    */
   public long cbrcOnErrorCheckDelay = CBRC_ON_ERROR_CHECK_DELAY_DEFAULT + 1;
   public long cbrcIncompleteConfigRetryDelay = CBRC_INCOMPLETE_CONFIG_RETRY_DELAY_DEFAULT + 1;
   static Logger log = Logger.getLogger(VirtualCenterDriver.class);
   static Logger audit = Logger.getLogger("broker.Audit");

   // Interval between two successive pings to a data store (in milliseconds).
   public static final int DATASTORE_SPACECHECK_INTERVAL = 300000;

   // Event logger object. Any time we log an event in VC desktop controller
   // object, we
   // log using this object so that the events are uploaded accordingly.
   private final EventLogger events = new EventLogger();

   // SVGA Settings related constants.
   public static final long DEFAULT_SVGA_BASE_NUM_DISPLAYS = 2;
   public static final long DEFAULT_SVGA_BASE_MAX_WIDTH = 3840;
   public static final long DEFAULT_SVGA_BASE_MAX_HEIGHT = 1920;
   public static final long DEFAULT_SVGA_BASE_VRAM_SIZE = 28800;
   private long svgaBaseNumDisplays = DEFAULT_SVGA_BASE_NUM_DISPLAYS;
   private long svgaBaseMaxWidth = DEFAULT_SVGA_BASE_MAX_WIDTH;
   private long svgaBaseMaxHeight = DEFAULT_SVGA_BASE_MAX_HEIGHT;
   private long svgaBaseVramSize = DEFAULT_SVGA_BASE_VRAM_SIZE;

   private boolean disableSvgaConfig = false;
   private boolean disablePageShareConfig = false;

   // Max performance setting for single GPU profiles; null when not set.
   private Boolean maxPerfForSingleGpuProfile = null;

   // Compute Policies for various VM Capabilities.
   private Set<ComputePolicy> computePolicies = ComputePolicy.getComputePolicies(null);
   private String computePoliciesStr = null;

   // This flag when set enables failure of replica on CBRC failure.
   private boolean failReplicaOnCbrcMonf = false;
   /**
    * Enables setting graphics memory for desktops
    */
   private static final boolean DEFAULT_ENABLE_GRAPHICS_MEMORY_CONFIG = false;
   private boolean enableGraphicsMemoryConfig = DEFAULT_ENABLE_GRAPHICS_MEMORY_CONFIG;

   // Defines interval between recovery retries for desktops in error states.
   public static final int RECOVERY_RETRY_INTERVAL = 15 * 60;
   // Defines maximum time to keep recovering desktops in error state. After this
   // time
   // the desktops would be left on error state and only manual intervention would
   // help.
   public static final int RECOVERY_MAX_DURATION = 3 * 3600;

   // NgVC state
   private volatile boolean isNgvcInitializedForVC = false;
   /**
    * Static, so shared by every driver instance, unlike the per-VC isNgvcInitializedForVC.
    * ngvcLock below is likewise shared.
    */
   private static volatile boolean isNgvcRunning = false;
   private volatile boolean ngvcBackgroundTasksEnabled = false;
   private static Object ngvcLock = new Object();
   private boolean seSparseReclamationEnable = false;

   /**
    * Reads a static constant declared below. This is valid, since static constants are set before
    * any instance field.
    */
   public boolean autoRecoveryDisabledGlobal = AUTO_RECOVERY_DISABLED_GLOBAL_DEFAULT;
   public static final boolean AUTO_RECOVERY_DISABLED_GLOBAL_DEFAULT = false;

   private BigInteger featureSetVal = Feature.getDefaultFeatureSet();
   /**
    * Must stay below featureSetVal, since field initializers run in order. It is a snapshot, so
    * update it whenever featureSetVal changes.
    */
   private String featureSetValStr = featureSetVal.toString();

   private boolean parentsDisabled = false;
   private boolean instantCloneDebugEnabled = false;
   private int unprimeImageTimeout = NgvcHelper.DEF_UNPRIMING_TIMEOUT_MINS;
   private boolean cleanupParentVmsOp = false;

   /**
    * flow provisioning limits
    */
   // use this contants as a default base cluster size if real cluster cpu and memory
   // capacities cannot be determined because of some errors.
   private static final int BASE_CLUSTER_SIZE_DEFAULT = 4;
   // default minimum of 1 provisioning vm per cluster, so that there will be no DRS
   // stun, if possible
   private static final int MIN_CLUSTER_PROV_LIMIT_DEFAULT = 1;
   // policy constants for transition to cpu throttling mode starting at cluster cpu
   // capacity usage
   private static final double CPU_THRESHOLD_LO_DEFAULT = 75.0;
   // full provisioning limit stop at cluster cpu capacity usage
   private static final double CPU_THRESHOLD_HI_DEFAULT = 96.0;
   // policy constants for transition to memory ballooning mode starting at cluster
   // mem capacity usage
   private static final double MEM_THRESHOLD_LO_DEFAULT = 75.0;
   // full provisioning limit stop at cluster mem capacity usage
   private static final double MEM_THRESHOLD_HI_DEFAULT = 96.0;
   // currently active provisioning vm limits
   private Map<String, Integer> clusterProvLimits = Collections.emptyMap();
   private long lastLimitsUpdateTime;
   /**
    * Runs during field initialization, before this constructor's body assigns dn and the other
    * fields set there.
    */
   private ProvisioningLimitsSpec provLimitsSpec = getDefaultLimitsSpec();
   private String provLimitsStr = null;
   // ratio of concurrent deletes to concurrent provisioning ops. Will be used to
   // further reduce provisioning limits so that we don't run too many
   // delete ops in parallel.
   private static final double IC_DEL_PROV_RATIO = 0.5;
   /**
    * With 20 concurrent provisioning ops, a ratio of 0.5 allows 10 concurrent deletes.
    */
   private double icDelProvRatio = IC_DEL_PROV_RATIO;
   // limit for conctrained by sysprep ICP ops.
   private static final int IC_SYSPREP_CUSTOMIZING_LIMIT_DEFAULT = 100;
   // limit for domain specific guest customization
   private static final int IC_SYSPREP_DOMAIN_JOIN_CUSTOMIZING_LIMIT_DEFAULT = 50;
   private int icSysprepCustomizingLimit = 0;

   private List<String> archivalDatastores = null;
   // Operation limits per virtual center for archiving ops.
   private int vmArchivingLimit = 5; // Max number of ongoing archiving operations.
   private boolean errorOnVmArchivingLimit = false;

   // shared task controller
   protected static final TaskControllerImpl taskController = TaskControllerImpl
            .getInstance();

   // List of extraConfigs which we want to monitor periodically to check that
   // VC has the correct configurations.
   private static final Map<CachedVirtualMachine.ExtraConfig, String> monitoredExtraConfigs =
            new TreeMap<CachedVirtualMachine.ExtraConfig, String>() {
               {
                  // Keys are enum constants, so the TreeMap iterates in their declaration order,
                  // not the order of these put calls. Values are the extraConfig names on the VM.
                  put(CachedVirtualMachine.ExtraConfig.MAX_HEIGHT, "svga.maxHeight");
                  put(CachedVirtualMachine.ExtraConfig.MAX_WIDTH, "svga.maxWidth");
                  put(CachedVirtualMachine.ExtraConfig.NUM_DISPLAYS, "svga.numDisplays");
                  put(CachedVirtualMachine.ExtraConfig.ENABLE_3D, "mks.enable3d");
                  put(CachedVirtualMachine.ExtraConfig.USE_3D_RENDERER, "mks.use3dRenderer");
                  put(CachedVirtualMachine.ExtraConfig.HPET0_PRESENT, "hpet0.present");
               }
            };

   /**
    * Tracks one recovery operation on a VM: marks the start and logs the event when it runs, and
    * counts the attempt when it finishes.
    */
   private static final class VmRecoveryOpMonitor extends PendingOpCallback {

      private VmInformation vm;
      private EventType eventType;

      public VmRecoveryOpMonitor(VmInformation theVm, EventType eventTypeToLog) {
         vm = theVm;
         eventType = eventTypeToLog;
      }

      @Override
      public void onRunning(PendingOperation op) {
         vm.setRecoveryActionStarted();
         // A null event type means the recovery starts without logging an event.
         if (eventType != null) {
            vm.logRecoveryEvent(eventType);
         }
      }

      @Override
      public void onFinished(PendingOperation op, boolean success) {
         // Counted whether or not the operation succeeded.
         vm.incrementRecoveryCount();
      }
   }

   // wrapper class to track the time an item sits on a queue
   public static class Timed<T> {
      protected T item;
      protected long insertTime;

      public Timed(T item) {
         this.item = item;
         insertTime = TimeUtil.getElapsedTimeMillis();
      }

      public T getItem() {
         return this.item;
      }

      /**
       * returns the number of milliseconds left until this item has waited
       * the given time on the queue; negative once that time has passed.
       *
       * @param time the time to wait, in milliseconds
       * @return the remaining milliseconds
       */
      public long getWaitTime(long time) {
         // Example: an item inserted at 1000 and waiting 2000, read at 1500, gives 1000 - (1500 -
         // 2000) = 1500 left. Read at 3500, it gives -500.
         return this.insertTime - (TimeUtil.getElapsedTimeMillis() - time);
      }

   }

   // Report that the vccache is not ready to no more than once a minute.
   private static int MINIMUM_TIME_BETWEEN_VCCACHE_NOT_READY_MESSAGE = 1 * 60 * 1000;
   private long timeOfLastVcCacheNotReadyMessage = 0;

   VirtualCenterDriver(String dn, PoolManager theManager) {
      super(dn, theManager);
      this.dn = dn;
      this.pendingOperationSet = new PendingOperationSet(this);
      // Writer-preference lock: once a writer waits, new readers queue behind it.
      this.updateLock = new ReentrantWriterPreferenceReadWriteLock();
      this.thePoolManager = theManager;
      log.debug("VirtualCenterDriver created for VC " + vcUrl);
   }

   public long getUnprimeImageTimeoutMillisec() {
      // Example: 10 minutes gives 10 * 60 * 1000 = 600000 ms.
      return unprimeImageTimeout * 60 * 1000;
   }

   protected boolean IsDisabled() {
      return temporarilyDisabled;
   }

   @Override
   protected void Start() {
      // Reset before any thread starts, so a driver started again after Stop does not see the old
      // cancellation. updateGlobalSettings also runs before the threads start.
      cancelled = false;
      TomcatWorkItem.AddClient(this);
      updateGlobalSettings(true);
      me = new Thread(this, "VirtualCenterDriver-" + guid);
      me.start();

      // start the propagation thread
      propagateThread = new Thread("propagate-" + guid) {
         @Override
         public void run() {
            if (log.isDebugEnabled())
               log.debug("Propagation thread for " + guid + " starting");
            try {
               runPropagationLoop();
            } catch (Exception e) {
               // Any exception ends the loop for good, after a 5 second pause. Nothing here starts
               // the thread again.
               log.warn("Unexpected error in propagation loop, ignoring: " + e);
               if (log.isDebugEnabled())
                  log.debug("Unexpected error in propagation loop, ignoring: " + e, e);
               // pause before finishing after an error
               try {
                  Thread.sleep(5000);
               } catch (InterruptedException ie) {
                  // interrupted: just finish
               }
            } finally {
               // cancelled tells a Stop-driven end from an unexpected one; only the latter is
               // logged as a warning.
               if (!cancelled)
                  log.warn("Propagation thread for " + guid + " has terminated unexpectedly");
               else if (log.isDebugEnabled())
                  log.debug("Propagation thread for " + guid + " has finished");
            }
         }
      };
      propagateThread.start();

      logoffNotificationThread = new Thread("logoffNotification-" + guid) {
         @Override
         public void run() {
            if (log.isDebugEnabled())
               log.debug("Logoff Notification thread for " + guid + " starting");
            // No catch here: an exception still reaches the finally block for logging, then leaves
            // run() uncaught.
            try {
               runLogoffNotificationLoop();
            } finally {
               if (!cancelled)
                  log.error("Logoff Notification for " + guid
                           + " has terminated unexpectedly");
               else if (log.isDebugEnabled())
                  log.debug("Logoff Notification for " + guid + " has finished");
            }
         }
      };
      logoffNotificationThread.start();
   }

   @Override
   protected void Stop() {
      // Set before the interrupts, so code woken by them, such as doWait and the propagation
      // thread's final log, already sees cancelled as true.
      cancelled = true;
      me.interrupt();
      propagateThread.interrupt();
      logoffNotificationThread.interrupt();
   }

   /**
    * Joins the main thread, then the propagation thread; the logoff notification thread is not
    * joined. Returns true when they ended without Stop, so the caller may restart them.
    */
   @Override
   protected boolean doWait() {
      while (true) {
         try {
            me.join();
            propagateThread.join();
         } catch (InterruptedException E) {
            // An interrupt without a prior Stop restarts both joins from the main thread. Once
            // cancelled is set, it returns false at once, possibly before either thread has ended.
            if (!cancelled) {
               // not cancelled: wait on threads again
               continue;
            }
         }
         // return true if any child thread may need to be restarted
         return !cancelled;
      }
   }

   /**
    * Counts entries of requiredOperations whose operationType is in opTypes. A null poolInfo
    * counts across all pools. opTypes must not be null unless requiredOperations is empty.
    */
   protected int outstandingOperations(final PoolInformation poolInfo,
            final Set<String> opTypes) {
      int outstandingOps = 0;
      for (PendingOperation pendingOperation : requiredOperations) {
         // The pool filter applies only when both sides carry a pool, so an operation with no
         // poolInfo counts toward every pool. DNs compare case-insensitively.
         if (poolInfo != null && pendingOperation.poolInfo != null) {
            if (!pendingOperation.poolInfo.getItemDn()
                     .equalsIgnoreCase(poolInfo.getItemDn())) {
               continue;
            }
         }
         if (opTypes.contains(pendingOperation.operationType)) {
            outstandingOps++;
         }
      }
      return outstandingOps;
   }


   /**
 * Driver for one VC entry in LDAP; the fields below hold defaults until a read of that entry
 * applies other values.
 */


	// Override default update timings


	// SVI specific parameters

	// Operation limits
	/**
	 * Starts equal to the inherited power limit and is reset to it whenever pae-VCDeleteDampFactor
	 * changes that limit.
	 */
	// Used to inhibit error messages being output every ldap polling interval


	// Space reclamation configuration


	// Set while the VC is in maintenance mode

	// VM Archival

	// Reads the VC entry from LDAP and applies its settings, limits and timeouts, logging each change.
	private void readLdapParametersAndEntries() {

		Attributes vcEntry = null;
		DirContext context = null;
		try {

			// Read in the entry from LDAP
			context = ldap.getLdapContext();
			String vcRdn = Util.dnToRdn(dn, ldap.getBaseDN());
			vcEntry = context.getAttributes(vcRdn);

			vcUsername = Util.processStringAttr(vcEntry, dn, "pae-VCUserName", true);
			vcPassword = Util.processStringAttr(vcEntry, dn, "pae-VCUserPassword", true);
			vcUrl      = Util.processStringAttr(vcEntry, dn, "pae-VCURL", true);

			Attribute attr;
			attr = vcEntry.get("pae-Disabled");
			if (attr != null) {
				String newDisabled = attr.get().toString().trim();
				if (newDisabled.equals("1") || newDisabled.equalsIgnoreCase("true")){
					// Mark as cancelled, since this entry is disabled
					this.cancelled = true;
					// Returning here skips every setting below, so a disabled entry keeps its
					// earlier values; the context is still closed in finally.
					return;
				}
			}

			// For SVI
			sviUrl = Util.processStringAttr(vcEntry, dn, "pae-SVIURL", false);
			sviUserName = Util.processStringAttr(vcEntry, dn, "pae-SVIUserName", false);
			sviPassword = Util.processStringAttr(vcEntry, dn, "pae-SVIUserPassword", false);

			// read Stateless specific attributes
			cbrcEnable = Util.parseBooleanAttr(vcEntry, dn, "pae-CBRCEnable", false, false);
			seSparseReclamationEnable = Util.parseBooleanAttr(vcEntry, dn, "pae-SeSparseReclamationEnable", false, false);

			attr = vcEntry.get("pae-VCOperationTimeout");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				// A non-numeric value throws here and lands in the generic catch, so every setting
				// after this one is left unread for this pass.
				final int newCount = Integer.parseInt(newCountS);
				// Comparing with the current value first means an unchanged value neither logs nor
				// touches the error flag; the flag lets an invalid value log once rather than on
				// every poll.
				if (newCount != operationTimeout) {
					if (newCount < 0) {
						// Warn but don't overwrite the timeout
						if (!errorOnVmOperationTimeout) {
							log.error("VirtualCenterDriver::" + dn + "::vmOperationTimeout value of "
									  + newCount + " is invalid");
						}
						errorOnVmOperationTimeout = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vmOperationTimeout is now " + newCount);
						operationTimeout = newCount;
						errorOnVmOperationTimeout = false;
					}
				}
			}

			// Read limit values from LDAP and apply
			attr = vcEntry.get("pae-VCCreateRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmProvisionLimit) {
					if (newCount < 0 || newCount > 1024) {
						if (!errorOnVmProvisionLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vcProvisionLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmProvisionLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vcProvisionLimit is now " + newCount);
						vmProvisionLimit = newCount;
						errorOnVmProvisionLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-NgvcCreationRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				int newCount = Integer.parseInt(newCountS);
				if (newCount != vmNgvcProvisionLimit) {
					if (newCount < 0 || newCount > 1024) {
						// This shares its error flag with pae-VCCreateRampFactor, so a valid value
						// here clears a pending error from that attribute and lets it log again on
						// the next poll.
						if (!errorOnVmProvisionLimit) {
							log.error("VirtualCenterDriver::" + dn + "::ngvcProvisionLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmProvisionLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::ngvcProvisionLimit is now " + newCount);
						vmNgvcProvisionLimit = newCount;
						// Written only when the ngvc value itself changes, so a spec rebuilt later
						// from vc-provLimits is not given this value again.
						provLimitsSpec.maxVCProvLimit = newCount;
						errorOnVmProvisionLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-VCAllRefitRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);

				if (newCount != vmAllRefitLimit) {
					// Accepted range is 5 to 1024 inclusive.
					if (newCount < 5 || newCount > 1024) {
						if (!errorOnVmAllRefitLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vmAllRefitLimit value of "
									  + newCount + " is invalid (valid range is 6 to 50)");
						}
						errorOnVmAllRefitLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vmAllRefitLimit is now " + newCount);
						vmAllRefitLimit = newCount;
						// Integer division: a refit limit of 13 gives a warning limit of 6, and 5
						// gives 2.
						vmWarningThenRefitLimit = newCount / 2;
						log.debug("VirtualCenterDriver::" + dn + "::vmWarningThenRefitLimit is now "
								  + vmWarningThenRefitLimit);
						errorOnVmAllRefitLimit = false;
					}
				}
			}

			// Read the older setting name first, falling back to the newer one
			attr = vcEntry.get("pae-SVICreateRampFactor");
			if (attr == null) attr = vcEntry.get("pae-SVICreationRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmLcProvisionLimit) {
					// Out-of-range values leave the limit unchanged and set no error flag.
					if (newCount < 0 || newCount > 1024) {
						// Invalid values are ignored without reporting an error
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::SviProvisionLimit is now " + newCount);
						vmLcProvisionLimit = newCount;
					}
				}
			}

			attr = vcEntry.get("pae-VCDeleteDampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmPowerLimit) {
					if (newCount < 0 || newCount > 1024) {
						if (!errorOnVmPowerLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vcPowerLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmPowerLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vcPowerLimit is now " + newCount);
						vmPowerLimit = newCount;
						vmPriorityPowerOpLimit = vmPowerLimit;
						errorOnVmPowerLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-CBRCOperationsLimit");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				// Parse errors are caught here, so only this setting is skipped and the rest of
				// the entry is still read; with no flag, an invalid value logs on every poll.
				try {
					final int newCount = Integer.parseInt(newCountS);
					if (newCount != vmDigestLimit) {
						if (newCount < 0 || newCount > 1024) {
							log.error("VirtualCenterDriver::" + dn + "::vmDigestLimit value of "
									  + newCount + " is invalid");
						} else {
							log.debug("VirtualCenterDriver::" + dn + "::vmDigestLimit is now " + newCount);
							vmDigestLimit = newCount;
						}
					}
				} catch (NumberFormatException ne) {
					log.error("Invalid number for pae-CBRCOperationsLimit on " + dn + ": " + newCountS);
				}
			}

			attr = vcEntry.get("pae-SeSparseOperationsLimit");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				try {
					final int newCount = Integer.parseInt(newCountS);
					if (newCount != vmSpaceReclamationLimit) {
						if (newCount < 0 || newCount > 1024) {
							log.error("VirtualCenterDriver::" + dn + "::vmSpaceReclamationLimit value of "
									  + newCount + " is invalid");
						} else {
							log.debug("VirtualCenterDriver::" + dn + "::vmSpaceReclamationLimit is now "
									  + newCount);
							vmSpaceReclamationLimit = newCount;
						}
					}
				} catch (NumberFormatException ne) {
					log.error("Invalid number for pae-SeSparseOperationsLimit on " + dn + ": " + newCountS);
				}
			}

			// Clean up parent VMs when the VC enters maintenance mode
			final boolean newParentsDisabled = Util.parseBooleanAttr(vcEntry, dn, "pae-MaintenanceMode", false, false);
			// The cleanup is flagged only on entering maintenance mode; leaving it does not clear
			// a pending cleanup.
			if (newParentsDisabled != parentsDisabled) {
				if (newParentsDisabled) {
					// flag the cleanup to run later
					cleanupParentVmsOp = true;
				}
				parentsDisabled = newParentsDisabled;
				log.debug("VirtualCenterDriver:: {} ::parentsDisabled is now {}", dn, parentsDisabled);
			}

			instantCloneDebugEnabled = Util.parseBooleanAttr(vcEntry, dn, "pae-InstantCloneDebugEnabled", false);

			// Other optional name/value pairs
			final Map<String,String> nvp = Util.processNameValuePairsAttr(vcEntry, dn, "pae-NameValuePair", false);

			boolean useTools = false;
			String useToolsRaw = nvp.get("guestOsShutdownUseTools");
			if (useToolsRaw != null) {
				useToolsRaw = useToolsRaw.trim();
				// Only "1" or "true" in any case enable it; any other value or a missing key sets
				// it back to false.
				useTools = "1".equals(useToolsRaw) || "true".equalsIgnoreCase(useToolsRaw);
			}
			if (guestOsShutdownUseTools != useTools) {
				guestOsShutdownUseTools = useTools;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownUseTools is now " + guestOsShutdownUseTools);
			}
			long toolsTimeout = getLongValue(nvp.get("guestOsShutdownToolsTimeoutSec"),
											 "guestOsShutdownToolsTimeoutSec",
											 -1);
			// The setting is in seconds and the field in milliseconds: 90 becomes 90000. A
			// negative or missing value restores the 60000 ms default, and 0 gives 0 ms.
			if (toolsTimeout >= 0) {
				toolsTimeout *= 1000;
			} else {
				toolsTimeout = GUEST_SHUTDOWN_TOOLS_TIMEOUT_DEFAULT;
			}
			if (guestOsShutdownToolsTimeout != toolsTimeout) {
				guestOsShutdownToolsTimeout = toolsTimeout;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownToolsTimeout is now " + guestOsShutdownToolsTimeout);
			}
			long agentTimeout = getLongValue(nvp.get("guestOsShutdownAgentTimeoutSec"),
											 "guestOsShutdownAgentTimeoutSec",
											 -1);
			// Same conversion as above: 45 becomes 45000, and a negative or missing value restores
			// 120000 ms.
			if (agentTimeout >= 0) {
				agentTimeout *= 1000;
			} else {
				agentTimeout = GUEST_SHUTDOWN_AGENT_TIMEOUT_DEFAULT;
			}
			if (guestOsShutdownAgentTimeout != agentTimeout) {
				guestOsShutdownAgentTimeout = agentTimeout;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownAgentTimeout is now " + guestOsShutdownAgentTimeout);
			}

			final boolean tmpDisableSvgaConfig = Util.getBoolNVP(nvp, "cs-disablesvgaconfig", false);
			if (disableSvgaConfig != tmpDisableSvgaConfig) {
				disableSvgaConfig = tmpDisableSvgaConfig;
				log.debug("VirtualCenterDriver::" + dn + "::disableSvgaConfig is now " + disableSvgaConfig);
			}

			final boolean tmpDisablePageShareConfig = Util.getBoolNVP(nvp, "cs-disablepageshareconfig", false);
			if (disablePageShareConfig != tmpDisablePageShareConfig) {
				disablePageShareConfig = tmpDisablePageShareConfig;
				log.debug("VirtualCenterDriver::" + dn + "::disablePageShareConfig is now " + disablePageShareConfig);
			}

			final boolean tmpEnableGraphicsMemoryConfig = Util.getBoolNVP(nvp, "cs-enablegraphicsmemoryconfig", false);
			if (enableGraphicsMemoryConfig != tmpEnableGraphicsMemoryConfig) {
				enableGraphicsMemoryConfig = tmpEnableGraphicsMemoryConfig;
				log.debug("VirtualCenterDriver::" + dn + "::enableGraphicsMemoryConfig is now " + enableGraphicsMemoryConfig);
			}

			long _logoffNotificationPollDelay = DEFAULT_LOGOFF_NOTIFICATION_POLL_DELAY;
			// Unlike the ...Sec keys, these vc- timings are taken as given, in milliseconds, with
			// no multiplication.
			_logoffNotificationPollDelay = getLongValue(nvp.get("vc-logoffnotificationpolldelay"),
					"Logoff Notification poll time", DEFAULT_LOGOFF_NOTIFICATION_POLL_DELAY);
			if(_logoffNotificationPollDelay != logoffNotificationPollDelay){
				logoffNotificationPollDelay = _logoffNotificationPollDelay;
				log.info("VirtualCenterDriver::" + dn + "::logoff notification poll delay is now " + logoffNotificationPollDelay);
			}

			long _timeToDoOneRefresh = DEFAULT_TIME_TO_DO_ONE_REFRESH; // Refresh every 2 minutes
			_timeToDoOneRefresh = getLongValue(nvp.get("vc-timetodoonerefresh"),
					"Time to do one refresh", DEFAULT_TIME_TO_DO_ONE_REFRESH);
			if(_timeToDoOneRefresh != timeToDoOneRefresh){
				timeToDoOneRefresh = _timeToDoOneRefresh;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one refresh is now " + timeToDoOneRefresh);
			}

			long _timeToDoOneResync  = DEFAULT_TIME_TO_DO_ONE_RESYNC; // Re-synchronize every 4 minutes
			_timeToDoOneResync = getLongValue(nvp.get("vc-timetodooneresync"),
					"Time to do one resync", DEFAULT_TIME_TO_DO_ONE_RESYNC);
			if(_timeToDoOneResync != timeToDoOneResync){
				timeToDoOneResync = _timeToDoOneResync;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one resync is now " + timeToDoOneResync);
			}

			long _timeToDoOneRebalance = DEFAULT_TIME_TO_DO_ONE_REBALANCE; // Rebalance every 6 minutes
			_timeToDoOneRebalance = getLongValue(nvp.get("vc-timetodoonerebalance"),
					 "Time to do one rebalance", DEFAULT_TIME_TO_DO_ONE_REBALANCE);
			if(_timeToDoOneRebalance != timeToDoOneRebalance){
				timeToDoOneRebalance = _timeToDoOneRebalance;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one rebalance is now " + timeToDoOneRebalance);
			}

			final Boolean tmpMaxPerfForSingleGpuProfile = Util.getBooleanNVP(nvp, "vc-maxperfsinglegpuprofile", null);
			if (maxPerfForSingleGpuProfile != tmpMaxPerfForSingleGpuProfile) {
				maxPerfForSingleGpuProfile = tmpMaxPerfForSingleGpuProfile;
				log.debug("VirtualCenterDriver::" + dn
						  + "::maxPerfForSingleGpuProfile is now " + maxPerfForSingleGpuProfile);
			}

			final boolean tmpFailReplicaOnCbrcMonf = Util.getBoolNVP(nvp, "vc-failreplicaoncbrcmonf", false);
			if (failReplicaOnCbrcMonf != tmpFailReplicaOnCbrcMonf) {
				failReplicaOnCbrcMonf = tmpFailReplicaOnCbrcMonf;
				log.debug("VirtualCenterDriver::" + dn
						  + "::failReplicaOnCbrcMonf is now " + failReplicaOnCbrcMonf);
			}

			final String tmpComputePoliciesStr = Util.getStringNVP(nvp, "vc-computePolicies", null);
			// Objects.equals lets an absent key (null) compare equal to an earlier absent key, so
			// the policies are rebuilt only on a real change.
			if (!Objects.equals(tmpComputePoliciesStr, computePoliciesStr)) {
				computePoliciesStr = tmpComputePoliciesStr;
				computePolicies = ComputePolicy.getComputePolicies(tmpComputePoliciesStr);
				// invalidate the connection spec so that it gets rebuilt
				provLimitsSpec.vcConnectionSpec = null;
				log.info("VirtualCenterDriver::" + dn
						 + "::computePolicies is now " + computePolicies);
			}

			final String tmpProvLimitsStr = Util.getStringNVP(nvp, "vc-provLimits", null);
			// The whole spec is replaced, not merged, so any field set on the old spec is dropped.
			if (!Objects.equals(tmpProvLimitsStr, provLimitsStr)) {
				provLimitsStr = tmpProvLimitsStr;
				provLimitsSpec = constructNewProvLimitsSpec(tmpProvLimitsStr);
				log.info("VirtualCenterDriver::" + dn
						 + "::provLimitsSpec is now " + provLimitsSpec);
			}

			// VM Archival
			List<String> tmpArchivalDatastores = Util.processMultiStringAttr(vcEntry, dn, "pae-ArchivalDatastores", false);
			// Null-safe comparison: a missing attribute and an earlier missing attribute count as
			// unchanged.
			if (!Objects.equals(tmpArchivalDatastores, archivalDatastores)) {
				archivalDatastores = tmpArchivalDatastores;
				log.info("VirtualCenterDriver::" + dn + "::archivalDatastores is now " + archivalDatastores);
			}

			attr = vcEntry.get("pae-VCArchivalRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmArchivingLimit) {
					// The upper bound is the refit limit read earlier in this same pass, so that
					// block must stay before this one; with a refit limit of 12, accepted values
					// are 1 to 12.
					if (newCount < 1 || newCount > vmAllRefitLimit) {
						if (!errorOnVmArchivingLimit) {
							log.error("VirtualCenterDriver:: {}::vmArchivingLimit value of {} is invalid. Valid values are [0-{}]",
									dn, newCount, vmAllRefitLimit);
						}
						errorOnVmArchivingLimit = true;
					} else {
						log.debug("VirtualCenterDriver::{}::vmArchivingLimit value of {} is valid",
								dn, newCount);
						vmArchivingLimit = newCount;
						errorOnVmArchivingLimit = false;
					}
				}
			}

			final double tmpICDelProvRatio = Util.getDoubleNVP(nvp, "vc-ICDelProvRatio", 0.5);
			if (tmpICDelProvRatio != icDelProvRatio) {
				// Only values in (0, 1] are taken; others are dropped without a log and checked
				// again on the next poll.
				if (tmpICDelProvRatio> 0 && tmpICDelProvRatio <= 1) {
					icDelProvRatio = tmpICDelProvRatio;
					log.debug("VirtualCenterDriver::" + dn
							+ "::ICDelProvRatio is now " + icDelProvRatio);
				}
			}

			// Feature set for the deployment type, sent as a bit mask
			String deploymentType = Util.processStringAttr(vcEntry, dn, "pae-DeploymentType", true);
			final String tmpFeatureSetValStr = GetPoolManager().getFeatureSetStr(deploymentType);
			// A null or empty string keeps the previous feature set. Strings are compared, so the
			// BigInteger is built only on a change; a non-decimal string throws into the generic
			// catch.
			if (StringUtils.isNotEmpty(tmpFeatureSetValStr) && !tmpFeatureSetValStr.equals(featureSetValStr)) {
				featureSetValStr = tmpFeatureSetValStr;
				featureSetVal = new BigInteger(tmpFeatureSetValStr);
				log.info("featureSetVal for " + dn + " is now " + featureSetVal
							+ " and deploymentType is " + deploymentType);
			}


			// Default value is 0; non-positive values are ignored.
			final int tmpCustomizingLimit = Util.getIntNVP(nvp, "vc-ICSysprepCustomizingLimit", 0);
			if (tmpCustomizingLimit != icSysprepCustomizingLimit) {
				// Once set to a positive value, the limit cannot be set back to 0 from config.
				if(tmpCustomizingLimit > 0) {
					icSysprepCustomizingLimit = tmpCustomizingLimit;
					log.debug("VirtualCenterDriver::" + dn
							+ "::ICSysprepCustomizingLimit is now " + icSysprepCustomizingLimit);
				}
			}

			final boolean tmpPersistPCIPassThruParams = Util.getBoolNVP(nvp, "vc-persistPCIPassThruParams", false);
			if (tmpPersistPCIPassThruParams) {
				log.warn("VirtualCenterDriver {} has unsupported config vc-persistPCIPassThruParams", dn);
			}

			// Applied on every pass without a change log.
			this.unprimeImageTimeout = Util.parseIntAttr(vcEntry, "pae-UnpublishImageTimeoutMins",
					NgvcHelper.DEF_UNPRIMING_TIMEOUT_MINS);

			processVsanSpecLdapUpdates(vcEntry, dn);

		} catch (NameNotFoundException nnfe) {
			// Entry has been deleted from LDAP, so we can stop monitoring it
			if (log.isDebugEnabled()) {
				log.debug("VC entry is no longer in LDAP: " + dn);
			}
			// Cancelling stops monitoring of a VC whose entry is gone.
			this.cancelled = true;
			return;
		} catch (NamingException ne) {
			// Other read errors keep the values applied so far in this pass and try again on the
			// next poll.
			log.error(ne.getMessage(), ne);
			return;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		} finally {
			// Runs on every exit, including the early returns for a disabled or deleted entry.
			Util.closeContext(context, false);
		}
	}


    /**
     * Upper bound on how late the logoff loop releases a due VM.
     */

    /** Refresh times. */

    /**
     * Number of operations allowed per timeToDoOneRefresh window when sizing the notification
     * queue.
     */

    // Ratio of the number of Instant Clones that can be deleted and
    // provisioned at the same time



    private int readPoolState(String vmFolder, String vmNamePrefix) throws VmException25 {
        int serverSuffix = 0;
        Set<String> vmList = fetchVmsInFolder(vmFolder);
        Pattern vmPrefixPattern = getVmPrefixPattern(vmNamePrefix);

        // note: vmPrefixPattern may be null
        if (vmPrefixPattern != null) {
            for (String vmName : vmList) {
                int testServerSuffix = 0;
                Matcher matcher = vmPrefixPattern.matcher(vmName);
                if (matcher.find()) {
                    // Group 1 must be the numeric suffix. A value too large for int throws
                    // NumberFormatException, which determineActions handles as a config error for
                    // the pool.
                    testServerSuffix = new Integer(matcher.group(1));
                }
                // Names that do not match count as 0, so the result is the highest suffix found,
                // or 0 for an empty folder or a null pattern.
                serverSuffix = Math.max(testServerSuffix, serverSuffix);
            }
        }
        return serverSuffix;
    }

    /**
     * @param folderPath name of folder inside VC
     * 
     * @return Set<String> - set of VM names in VC folder
     *
     * @throws VmException25
     */
    private Set<String> fetchVmsInFolder(String folderPath) throws VmException25 {
        Set<String> vmList = new HashSet<String>();
        List<String> folderMoids = null;
        try {
            folderMoids = CachedFolder.getMoids(guid);
            String folderMoid = null;

            // Normalize the folder path by dropping a trailing forward slash.
            //
            if (folderPath.endsWith("/")) {
                folderPath = folderPath.substring(0, folderPath.length() - 1);
            }

            for (String moid : folderMoids) {
                try {
                    CachedFolder folder = CachedFolder.get(guid, moid);

                    // Paths are compared exactly, after only the trailing slash is dropped. The
                    // first cached folder with a matching path wins.
                    if (!folder.getFullVcPath().equals(folderPath)) {
                        continue;
                    }

                    folderMoid = moid;
                    break;
                } catch (NotInCacheException e) {
                    // A folder evicted between getMoids and get is skipped rather than failing the
                    // whole lookup.
                    log.info("Folder " + moid + " no longer in cache.");
                }
            }

            if (folderMoid == null) {
                throw new VmException25("Unable to find folder " + folderPath);
            }

            List<String> vmMoids = null;
            vmMoids = CachedVirtualMachine.getMoids(guid);
            for (String moid : vmMoids) {
                try {
                    CachedVirtualMachine vm = CachedVirtualMachine.get(guid, moid);

                    // null check for parent folder moid
                    if (vm.getParentFolderMoid() != null) {
                        // VMs without a parent folder are skipped. Duplicate names in the folder
                        // appear once in the returned set.
                        if (vm.getParentFolderMoid().equals(folderMoid)) {
                            vmList.add(vm.getName());
                        }
                    }
                } catch (NotInCacheException e) {
                    log.info("VM {} no longer in cache.", moid);
                }
            }
        } catch (NotInCacheException e) {
            String errorMsg = String.format("VC %s missing from cache", guid);
            log.error(errorMsg);
            // Any other missing cache entry for this VC is reported to the caller as a
            // VmException25.
            throw new VmException25(errorMsg);
        }

        return vmList;
    }

    // Get the next dirty pool we should examine.
    //
    @Override
    protected PoolInformation getDirtyPool() throws InterruptedException {
        synchronized (dirtyPools) {
            while (dirtyPools.isEmpty() && !cancelled) {
                dirtyPools.wait();
            }

            // Pick the first one, which will be the one that has been propagated
            // the least recently.
            //
            while (!cancelled) {
                // Peek
                Timed<PoolInformation> tpi = dirtyPools.get(0);

                // Wait
                long waitTime = tpi.getWaitTime(PropagateNagleTime);
                // The head entry is the oldest, so if it is not due yet, no other entry is due
                // either.
                if (waitTime > 0) {
                    dirtyPools.wait(waitTime);
                } else {
                    // Get the vccache state
                    boolean vccacheIsActive = VcCacheInformation.isVcCacheTaskActive(guid);
                    if (!vccacheIsActive) {
                        long timeNow = TimeUtil.getElapsedTimeMillis();

                        // Only log message if this is the first time we are delaying,
                        // or enough time has passed
                        if (timeNow > (timeOfLastVcCacheNotReadyMessage + MINIMUM_TIME_BETWEEN_VCCACHE_NOT_READY_MESSAGE)) {
                            log.warn("Will delay propagation - waiting for VcCache for (" + guid + ") to become active");
                            timeOfLastVcCacheNotReadyMessage = TimeUtil.getElapsedTimeMillis();

                            // Delay to allow vccache to become active before trying again
                            Thread.sleep(PropagateNagleTime);
                        }
                    } else {
                        // Resetting to 0 makes the first message of the next inactive period log
                        // immediately.
                        timeOfLastVcCacheNotReadyMessage = 0;

                        PoolInformation pi = tpi.getItem();

                        dirtyPools.remove(0);
                        // dirtyPools and dirtyPoolsMembers are kept in step under the dirtyPools
                        // monitor. A missing member is only logged.
                        if (!dirtyPoolsMembers.remove(pi)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Problem: dirty pool membership set did not contain "
                                    + "the pool we just removed: " + pi.getItemDn());
                            }
                        }

                        return pi;
                    }
                }
            }

            // Reached only on cancellation, even if dirty pools remain queued.
            throw new InterruptedException("VCDriver cancelled");
        }
    }

    SortedSet<VmInformation> notifiedVms = Collections.synchronizedSortedSet(new TreeSet<VmInformation>(new Comparator<VmInformation>() {
        @Override
        public int compare(VmInformation o1, VmInformation o2) {
            /*
             * Treat two named VMs with the same normalized DN as equal,
             * so that the same VM is not added to the set twice.
             * Otherwise order by logoff time.
             */
            if (StringUtils.isNotBlank(o1.getName()) && StringUtils.isNotBlank(o2.getName())
                && o1.getNormalizedItemDn().equalsIgnoreCase(o2.getNormalizedItemDn())) {
                return 0;
            }

            long diff = o1.getTimeForLogoff() - o2.getTimeForLogoff();
            
            if (diff != 0) {
                return Long.signum(diff);
            }

            // Returning 1 on a tie keeps two different VMs with the same logoff time as separate
            // entries instead of collapsing them as duplicates. A result of 0 comes only from the
            // named same-DN case above.
            return 1;
        }
    }));

    private static final int DISABLE_HPET_FROM_VM_VERSION = 8;
    private static final int DEFAULT_ALLOW_HPET_FROM_VM_VERSION = Integer.MAX_VALUE;
    private static final boolean DEFAULT_ALLOW_HPET = true;

    // Loop that keeps track of VMs whose sessions are due to be logged off
    // and releases them from the notification queue.
    //
    protected void runLogoffNotificationLoop() {
        int noOfRestarts = 0;
        int maxRetries = 10;
        long sleepBetweenRestarts = 60000L;

        while (!cancelled) {
            try {
                synchronized (notifiedVms) {
                    while (notifiedVms.isEmpty() && !cancelled) {
                        notifiedVms.wait();
                    }

                    Iterator<VmInformation> iter = notifiedVms.iterator();

                    boolean logoffPastCurrentTime = false;
                    while (iter.hasNext()) {
                        VmInformation vmInfo = iter.next();

                        // The queue is sorted by logoff time, so once one entry is not yet due,
                        // every later entry is also not due. After that only voluntary logoffs are
                        // checked.
                        if (!logoffPastCurrentTime && TimeUtil.getElapsedTimeMillis() > vmInfo.getTimeForLogoff()) {
                            if (log.isDebugEnabled()) {
                                log.debug("VM " + vmInfo.getName() + " waited enough. Out of logoff notification queue. Extra time waited "
                                    + ((TimeUtil.getElapsedTimeMillis() - vmInfo.getTimeForLogoff()) / 1000) + " secs");
                            }

                            // If this VM has a scheduled SVI operation or a pending
                            // auto-refresh policy, mark it for logoff and raise its
                            // scheduling priority.
                            //
                            if (onManagingNode
                                    && (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                                        || vmInfo.localSviPendingAutoRefreshPolicy() != null)) {
                                vmInfo.setMarkedForLogoff(true);
                                vmInfo.raiseSchedulingPriority();
                            }
                            vmInfo.setInNotificationQueue(false);
                            iter.remove();
                        } else {
                            // From here on no entry is released for timing out during this pass.
                            logoffPastCurrentTime = true;

                            if (vmInfo.isEmptyOrNoSessions()) {
                                // A VM that is not alive but is still powered on stays queued. A
                                // VM missing from the VC cache is dropped from the queue without
                                // clearing its queue flags.
                                if (!vmInfo.isAlive()) {
                                    // keep the VM queued while it is still powered on
                                    try {
                                        CachedVirtualMachine vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
                                        if (CachedVirtualMachine.PowerState.POWERED_ON.equals(vm.getRuntimePowerState())) {
                                            continue;
                                        }
                                    } catch (NotInCacheException e) {
                                        log.debug("Removing VM {} from notification queue as it is no longer in vcenter", vmInfo.getName());
                                        iter.remove();
                                        continue;
                                    }
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("VM " + vmInfo.getName() + " session logged off voluntarily. "
                                        + "Out of logoff notification queue " 
                                        + ((vmInfo.getTimeForLogoff() - TimeUtil.getElapsedTimeMillis()) / 1000) + " secs before time");
                                }
                                vmInfo.setMarkedForLogoff(false);
                                vmInfo.setInNotificationQueue(false);

                                // Raise the scheduling priority of this VM so that
                                // its SVI operation can run sooner.
                                //
                                if (onManagingNode && (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                                    || vmInfo.localSviPendingAutoRefreshPolicy() != null)) {
                                    vmInfo.raiseSchedulingPriority();
                                }

                                iter.remove();
                            }
                        }
                    }

                    // Wait for the poll delay or until new VMs are added to the queue,
                    // then go back to the top of the loop and try again.
                    //
                    notifiedVms.wait(logoffNotificationPollDelay);
                }
            } catch (InterruptedException ie) {
                if (log.isDebugEnabled()) {
                    log.debug("Logoff Notification loop interrupted... stopping");
                }
                break;
            } catch (Throwable t) {
                // noOfRestarts is never reset, so after 10 errors over the life of the loop it
                // stops for good. Each restart first sleeps 60 s.
                if (noOfRestarts < maxRetries) {
                    log.warn("Unexpected error in logoff notification loop, ignoring: " + t);
                    if (log.isDebugEnabled()) {
                        log.debug("Unexpected error in logoff notification  loop, ignoring: " + t, t);
                    }
 
                    // Sleep for a while before restarting the loop
                    try {
                        Thread.sleep(sleepBetweenRestarts);
                        ++noOfRestarts;
                    } catch (InterruptedException ie) {
                        // An interrupt during the restart sleep ends the loop like an interrupt in
                        // the main body.
                        break;
                    }
                } else {
                    log.error("Unexpected error in logoff notification loop, Retried enough. Giving Up: " + t);
                    if (log.isDebugEnabled()) {
                        log.debug("Unexpected error in logoff notification  loop, Retried enough. "
                            + "Giving Up: " + t, t);
                    }
                    return;
                }
            }
        }
    }

    protected void addVmsToNotify(final List<VmInformation> vmInfos, final long gracePeriod, final String logoffMsg) {
        synchronized (notifiedVms) {
            boolean wasEmpty = notifiedVms.isEmpty();

            // Iterate over the VMs, and get the notification queued as
            // close to sorted insertion as we can.
            //

            long timeForLogoff = TimeUtil.getElapsedTimeMillis() + gracePeriod;
            for (VmInformation vmInfo : vmInfos) {
                // Every VM in this batch gets the same logoff time, so the batch sorts together
                // and is released in the same pass.
                vmInfo.setTimeForLogoff(timeForLogoff);

                vmInfo.setInNotificationQueue(true);

                // Put ready VMs of automated instant clone farms into maintenance
                // mode while they are queued, so no new user sessions are allowed.
                //
                if (vmInfo.getPoolInformation().getPoolType().isNgvcProvisioned() && vmInfo.getPoolInformation().isAutomatedInstantCloneFarm()
                    && vmInfo.getVmState() == VM.VmState.READY) {
                    // A failure here is logged, and the VM stays in the queue in its current
                    // state.
                    try {
                        vmInfo.publishStateChange(VmInformation.VmState.MAINTENANCE);
                    } catch (Exception e) {
                        log.error("Failed to put VM " + vmInfo.getName() + " into maintenance mode");
                    }
                }
            }

            notifiedVms.addAll(vmInfos);
            // The loop only waits without a timeout while the queue is empty, so a wake-up is
            // needed only on that transition. Otherwise the new entries are seen within
            // logoffNotificationPollDelay.
            if (wasEmpty) {
                notifiedVms.notifyAll();
            }
        }

        // Notify the VMs of the impending logoff. We do this on a separate
        // thread since some VMs may take a while to respond.
        new Thread("SendNotificationThread-" + guid) {
            @Override
            public void run() {
                // Send the logoff message to every VM with an active session
                for (VmInformation vmInfo : vmInfos) {
                    // Send the message using the appropriate sessionId
                    String sessionId = vmInfo.getActiveSessionId();
                    // VMs without an active session receive no message, and their refit-queued
                    // flag is not set.
                    if (sessionId == null) {
                        continue;
                    }
                    log.debug("Sending logoff notification ({}) to {}", logoffMsg, vmInfo.getName());

                    // Send the message to the VM
                    vmInfo.sendMessageBox(sessionId, logoffMsg, SESSION_REQUEST_TIMEOUT);
                    try {
                        // Record in LDAP that a refit is queued to run soon
                        vmInfo.setSviPendingRefitQueuedToRunSoon(true);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to update refit queued information in LDAP for " + vmInfo.getName() + " .Ignoring.");
                        }
                    }

                }
            }
        }.start();

    }

    private int queryNotificationQueueForAdditionalSpace(int refitsScheduled, SVIConstants.SviOperation operation,
        long gracePeriod) {
        // Only refresh and pushImage have an estimated duration. A pushImage counts as half a
        // refresh. Any other operation gets no extra space.
        long defaultOperationTime = 0;
        switch (operation) {
        case refresh:
            defaultOperationTime = timeToDoOneRefresh;
            break;
        case pushImage:
            defaultOperationTime = timeToDoOneRefresh / 2;
            break;
        default:
            break;
        }

        if (defaultOperationTime == 0) {
            return 0;
        }

        long endTime = TimeUtil.getElapsedTimeMillis() + gracePeriod;

        long timeSpanForQueuedOperations;
        int numOfQueuedOperations;

        synchronized (notifiedVms) {
            if (notifiedVms.isEmpty()) {
                // An empty queue allows the full per-window limit.
                return vmAllRefitLimit;
            }

            // The set is ordered by logoff time, so first() is the earliest queued logoff. The
            // span runs from it to the end of the new grace period.
            timeSpanForQueuedOperations = endTime - notifiedVms.first().getTimeForLogoff();
            numOfQueuedOperations = notifiedVms.size() + refitsScheduled;
        }

        // Worked example for a refresh (120000 ms each): a grace period of 300000 ms with the
        // earliest queued logoff 60000 ms from now gives a span of 240000. That is 240000 / 120000
        // * 12 = 24 slots; with 5 queued and 3 scheduled, 16 are returned. A negative span gives a
        // negative size, so the result is 0.
        Double potentialOperationSize = (double) timeSpanForQueuedOperations / defaultOperationTime * vmAllRefitLimit;
        return potentialOperationSize.intValue() > numOfQueuedOperations
            ? potentialOperationSize.intValue() - numOfQueuedOperations : 0;
    }

    @Override
    protected void determineActions(PoolInformation poolInfo) {
        int totalVMsInPool;
        int maxVMs;
        int serverSuffix = -1;

        // First we need to determine if we have enough room to possibly propagate new VMs from the pool - we only
        // do so if it is a VC provisioned pool and the pool max VMs is greater than the current actual VMs
        //
        if (!poolInfo.lockForRead()) {
            log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for read");
            return;
        }
        // A short read-locked snapshot. The lock is released before the VC folder scan below.
        try {
            totalVMsInPool = poolInfo.calculateTotalVMs();
            maxVMs = poolInfo.getVmMaximumCount();
        } finally {
            poolInfo.releaseReadLock();
        }

        // A maxVMs of 0 or less means no maximum. The suffix is read outside the driver write
        // lock, and only for VC-provisioned pools that are not on-request. Otherwise serverSuffix
        // stays -1.
        if ((maxVMs <= 0 || totalVMsInPool < maxVMs) && poolInfo.getPoolType().isVcProvisioned()
            && !poolInfo.getPoolType().isOnRequest()) {
            try {
                serverSuffix = readPoolState(poolInfo.getVmFolder(), poolInfo.getVmNamePrefix());
            } catch (Exception e) {
                if (poolInfo.isProvisioningEnabled()) {
                    log.warn("Could not determine naming suffix for VMs in pool " + poolInfo.getName()
                        + ", reason: " + e.getMessage());
                    log.debug(e, e);
                }

                // If the suffix cannot be read, the pool is flagged with a config error and no
                // actions are determined this time.
                poolInfo.setError("config");
                poolInfo.onCloneError(e, null);
                return;
            }
        }

        log.trace("About to lock VCDriver for write");
        // Lock order is the driver write lock first, then the pool lock. The pool read lock is
        // dropped before its write lock is taken.
        if (!LockForWrite()) {
            // bail
            return;
        }

        try {

            if (!DesktopTracker.getInstance().isInitialized || !isInitialized()) {
                /*
                 * Don't do determineActions for any pools until the DesktopTracker
                 * and VCDriver are initialized.
                 */
                return;
            }

            if (!poolInfo.lockForRead()) {
                log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for read");
                return;
            }

            try {
                resubmitRequiredOperations();

                // When the pool is disabled, use a Delete/Provision ratio of 1 so that
                // pending deletions proceed faster.
                determineDeletingChanges(poolInfo, poolInfo.isDisabled() ? 1.0 : icDelProvRatio);
            } catch (Exception e) {
                log.debug("Unexpected error in determineActions: " + e, e);
                return;
            } finally {
                poolInfo.releaseReadLock();
            }

            // Now, do the pool-specific work
            //
            // ASSERT: Pool needs to be locked for write at this point
            //
            if (!poolInfo.lockForWrite()) {
                log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for write");
                return;
            }

            try {
                // Pool state may have changed in the gap between the read and write locks, so an
                // inconsistent pool is skipped until its next pass.
                if (!poolInfo.isConsistent()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Pool Info currently inconsistent, skipping determineActions for pool: " + poolInfo.getItemDn());
                    }
                    return;
                }

                PoolInformation.PoolStats stats = poolInfo.buildStats();
                int vmMaximumCount = poolInfo.getVmMaximumCount();
                int vmMinimumCount = poolInfo.getVmMinimumCount();
                int vmHeadroomCount = poolInfo.getVmHeadroomCount();
                String poolDn = poolInfo.getItemDn();

                if (log.isDebugEnabled()) {
                    log.debug("Determine actions for " + poolDn + ": stats=" + stats.toMap() + ", vmMaximumCount="
                        + vmMaximumCount + ", vmMinimumCount=" + vmMinimumCount + ", vmHeadroomCount="
                        + vmHeadroomCount);
                }

                determineImageOperations(poolInfo);

                // Recovery runs before the temporarilyDisabled check below
                determineRecoveryOperations(poolInfo, stats);

                if (temporarilyDisabled) {
                    if (log.isDebugEnabled()) {
                        String msg = ", skipping determineActions for pool: " + poolInfo.getItemDn();
                        log.debug("Temporarily disabled" + msg);
                    }
                    return;
                }

                int headroomVMsToClone = determinePowerChanges(poolInfo, poolDn, vmHeadroomCount, stats);

                // The suffix may be adjusted here before provisioning uses it to name new VMs.
                serverSuffix = determineProvisioningWithUdd(poolInfo, serverSuffix);
                determineProvisioningChanges(poolInfo, headroomVMsToClone, poolDn, vmMinimumCount, vmMaximumCount,
                    serverSuffix, stats);

                determineScheduledOperations(poolInfo, stats);

                // For NGVC pools, run deletion again with a ratio of 1
                if (poolInfo.getPoolType().isNgvcProvisioned()) {
                    determineDeletingChanges(poolInfo, 1.0);
                }
            } catch (Exception e) {
                // Errors are logged only at debug level. The finally blocks still release the pool
                // lock and then the driver lock.
                log.debug("Unexpected error in determineActions: " + e, e);
                return;
            } finally {
                poolInfo.releaseWriteLock();
            }

        } finally {
            ReleaseWriteLock();
        }
    }

    /**
     * Check that the pool is in a state that allows us to do VM recovery
     * @param poolInfo
     * @param stats
     * @return true if the pool should be scanned for VM recovery actions
     */
    private boolean isPoolEligibleForRecovery(PoolInformation poolInfo, PoolInformation.PoolStats stats) {
        int errorCount = stats.getErrorVMs();

        // With no error VMs there is nothing to recover or delete, whatever the pool state.
        if (errorCount == 0) {
            if (log.isTraceEnabled()) {
                log.trace("Pool " + poolInfo.getName() + " recovery: no error VMs found");
            }
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("Pool " + poolInfo.getName() + " recovery: " + errorCount + " error VMs found");
        }
        // This check comes before the disabled checks, so error VMs of a pool being deleted are
        // still handled even when the pool is disabled.
        if (poolInfo.getMarkedForDelete()) {
            // If we're in the process of deleting the pool, then we need to delete
            // even errored VMs, but not to recover them.
            //
            if (errorCount != 0 && log.isDebugEnabled()) {
                log.debug("Deleting error VMs in pool " + poolInfo.getName() + " due to pool deletion");
            }
            
            return true; // Yes we need to go to the next step
        } else if (temporarilyDisabled || poolInfo.isDisabled()) {
            // Pool is temporarilyDisabled or disabled
            if (log.isDebugEnabled()) {
                String msg = ", skipping determineActions for pool: " + poolInfo.getItemDn();
                if (temporarilyDisabled) {
                    log.debug("Temporarily disabled" + msg);
                } else if (poolInfo.isDisabled()) {
                    log.debug("Pool is disabled" + msg);
                }
            }
            return false;
        } else if (!poolInfo.getPoolType().isVcProvisioned()) {
            // Pool is not VC provisioned, nothing that we can do to
            // rectify the error
            //
            if (errorCount != 0 && log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool " + poolInfo.getName() + " due to pool type");
            }
            return false;
        } else if (autoRecoveryDisabledGlobal) {
            // Recovery is disabled globally for all VC provisioned pools
            if (log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool as recovery is disabled globally.");
            }
            return false;
        } else if (poolInfo.isRecoveryDisabled()) {
            // Recovery is disabled for this pool
            if (log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool " + poolInfo.getName()
                    + " as recovery is disabled.");
            }
            return false;
        } else {
            return true;
        }
    }

	
	private void determineImageOperations(PoolInformation poolInfo)
	{
		if(poolInfo.getPoolType().isNgvcProvisioned())
		{
			DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
			DesktopPool.NgvcOperationType opType= op.getOperationType();
			//NPE when opType is not yet set.
			if (opType == null) {
				if (poolInfo.getMarkedForDelete()) {
					poolInfo.scheduledFinalUnpublishNgvcOperation();
					poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
				}
			} else {
				Date opScheduleTime=op.getOperationSchedule();
				// Grace period is the publish timeout plus 10 minutes, in ms. For example, 60
				// minutes gives (60 + 10) * 60 * 1000 = 4,200,000. The int holds this only for
				// timeouts up to 35,781 minutes.
				int ngvcImageOpTimeoutMilis = (GetPoolManager().getPublishImageTimeoutMins() + 10) * 60 * 1000;
				// An operation with no schedule time never times out here.
				if (opScheduleTime!=null && ((System.currentTimeMillis() - opScheduleTime.getTime()) >  ngvcImageOpTimeoutMilis)) {
					log.error(opType + " on PendingImage="+
							poolInfo.getPendingImage()+"and CurrentImage"+ poolInfo.getCurrentImage() + " timed out. Operation started at " + opScheduleTime);
					switch(opType) {
						case InfrastructureChange:
						case CancelScheduledPushImage:
						case SchedulePushImage:
						case RecurringSchedulePushImage:
							// Push-type operations are failed only when the pending image never
							// reached READY. A READY image is left alone so the push step below
							// can still run.
							if(poolInfo.getPendingImage().getParentImageState() != DesktopPool.ImageState.READY) {
								NgvcHelper.unprimePendingImage(this, poolInfo);
								poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
								poolInfo.resetScheduledNgvcOperation(false);
							}
							
						break;
						case InitialPublish:
							NgvcHelper.unprimePendingImage(this, poolInfo);
							poolInfo.updatePendingImageState(DesktopPool.ImageState.FAILED);
							poolInfo.resetScheduledNgvcOperation(true);
							String publishFailedMsg = "Initial publish timed out";
							poolInfo.onCloneError(new ClonePrepFault(publishFailedMsg), publishFailedMsg);
							break;
						case NgvcFinalUnpublish:
							int finalUnpublishRetry = poolInfo.getNgvcFinalUnpublishRetryCount();
							// Three retries are allowed. The count is logged before it is
							// incremented, so retries log as 0, 1 and 2.
							if (finalUnpublishRetry < 3) {
								poolInfo.incrementNgvcFinalUnpublishRetryCount();
								log.info("Retrying " +opType + " on image " + poolInfo.getCurrentImage() + " . RetryCount=" + finalUnpublishRetry);
								poolInfo.scheduledFinalUnpublishNgvcOperation();
								poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
							} else {
								log.warn("Giving up on  " +opType + " on image " + poolInfo.getCurrentImage() + ". Clearing ldap entries and removing pool " + poolInfo.getName());
								poolInfo.clearImageForDeletion();
								poolInfo.removeVm(null);
							}
						break;
					}
				}
			}
			// Runs after the timeout handling, so a pending image just marked FAILED matches no
			// case and nothing is started for it.
			DesktopPool.ImageState pendingImageState=poolInfo.getPendingImage().getParentImageState();
			if(pendingImageState != null)
			{
				switch(pendingImageState) {
					case PENDING_PUBLISH:
						if (poolInfo.getMarkedForDelete()) {
							// opType may still be null here when no operation was set.
							log.trace("Skipping {} on {} since the pool {} is marked for deletion.", new Object[]{opType, 
										poolInfo.getPendingImage(), poolInfo.getName()});
							poolInfo.scheduledFinalUnpublishNgvcOperation();
							poolInfo.updateCurrentImageState(DesktopPool.ImageState.PENDING_UNPUBLISH);
						} else {
							initiatePublishIfNeeded(poolInfo);
						}
						break;
					case READY:
					case READY_HELD:
						initiatePushIfNeeded(poolInfo);
						break;
				}
			}
			else
			{
				initiateRecurringMaintenanceIfNeeded(poolInfo);
			}
			
			// start the final unpublish of the current image once it is pending unpublish
			DesktopPool.ImageState currentImageState=poolInfo.getCurrentImage().getParentImageState();
			if(currentImageState!=null) {
				switch(currentImageState) {
					case PENDING_UNPUBLISH:
						NgvcFinalUnpublishPO.doStart(this, poolInfo, false);
						break;
				}
			}
		}
	}
	
	
	/**
	 * Does nothing when no operation type is set. Operation types not listed, such as
	 * NgvcFinalUnpublish, are ignored.
	 */
	private void initiatePublishIfNeeded(PoolInformation poolInfo)
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		DesktopPool.NgvcOperationType opType= op.getOperationType();
		
		if(opType == null) {
			return;
		}
		
		switch(opType)
		{
			case InitialPublish:
			case InfrastructureChange:
			case SchedulePushImage:
			case RecurringSchedulePushImage:
				NgvcPublishImagePO.startPublishImage(this, poolInfo, false, opType);
				break;
				
			case CancelScheduledPushImage:
				if (log.isDebugEnabled()) {
					log.debug("Checking if cancel scheduled Image publish can proceed");
				}
				
				NgvcCancelPublishImagePO.doStart(this, poolInfo, false);
				
				break;
			
		}
	}
	
	/**
	 * A push starts only when its schedule is null or not in the future. A held pending parent
	 * image uses the selective push instead of the full push.
	 */
	private void initiatePushIfNeeded(PoolInformation poolInfo)
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		Date nowTime=new Date();
		if(op.getOperationType()==null)
			return;
		
		switch(op.getOperationType())
		{
			case SchedulePushImage:
			case RecurringSchedulePushImage:
				Date opScheduleTime = op.getOperationSchedule();
				if(opScheduleTime != null && opScheduleTime.after(nowTime))
				{
					if (log.isTraceEnabled()) {
						log.trace("Image push in the future. Skipping.");
					}
					
				}
				else
				{
					if(op.isPendingParentImageHeld())
						SelectivePushImagePO.doStart(this, poolInfo, false);
					else
						NgvcPushImagePO.doStart(this, poolInfo, false);
				}
				break;
				
			case CancelScheduledPushImage:
				if (log.isDebugEnabled()) {
					log.debug("Trying to cancel an already published Image for a scheduled push.");
				}
				
				NgvcCancelPublishImagePO.doStart(this, poolInfo, false);
				
				break;		
		}
	}

	/**
	 * A null schedule only computes the next maintenance time; the push waits for a later pass. A
	 * time now or in the past starts it.
	 */
	private void initiateRecurringMaintenanceIfNeeded(PoolInformation poolInfo) 
	{
		DesktopPool.NgvcOperation op= poolInfo.getNgvcOperation();
		DesktopPool.NgvcOperationType opType= op.getOperationType();
		
		if(opType == DesktopPool.NgvcOperationType.RecurringSchedulePushImage) {
			Date nowTime=new Date();
			Date opMaintenanceTime = op.getOperationSchedule();
			if(opMaintenanceTime == null) {
				NgvcHelper.updateNextRecurringMaintenanceTime(poolInfo);
			}
			else if(opMaintenanceTime.after(nowTime)) {
				if (log.isTraceEnabled()) {
					log.trace("Next recurring maintenance for " + poolInfo.getName() + " planned for " + 
							opMaintenanceTime + ", skipping for now.");
				}
			} else {
				log.info("Starting recurring maintenance on " + poolInfo.getName()+" planned for " + opMaintenanceTime);
				NgvcRecurringPushImagePO.doStart(this, poolInfo, true);
			}
		} else if(log.isTraceEnabled())
			log.trace("Recurring maintenance not configured for "+poolInfo.getName());
	}
	
	/**
	 * Recovery bookkeeping for finished VMs runs before the VC status check, so completions are
	 * recorded even while the VC service is down.
	 */
	private void determineRecoveryOperations(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
		// update recovery status for recently-recovered VMs
		int recentlyRecoveredVMs = poolStats.getRecentlyRecoveredVMs();
		if (0 == recentlyRecoveredVMs) {
			if (log.isTraceEnabled()) {
				log.trace("Pool " + poolInfo.getName() + ": no recovered VMs found");
			}
		} else {
			for (VmInformation vm : poolInfo.getVms()) {
				if (vm.isRecoveryComplete()) {
					vm.setRecoverySucceeded();
					if (vm.getState() != VmInformation.VmState.DELETING){
						vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_COMPLETE);
					}
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + ": recovery complete for " + vm.getName() + " (state=" + vm.getState().toString() + ")");
					}
				}
			}
		}
		
		// With no listener, recovery proceeds without a VC status check.
		if(vcServiceStatusListener!=null) {	
			if(vcServiceStatusListener.isVCServiceUp() == false) {
				if (log.isDebugEnabled()) {
					log.debug("Skipping auto-recovery since the VC "+dn + " is not up."); 
				}
				return;
			}
		}
		
		if (!isPoolEligibleForRecovery(poolInfo, poolStats)) {
			return;
		}
		
		boolean isFloatingNgvcPool = poolInfo.isFloatingNgvcPool();
		boolean isNgvcPool = poolInfo.getPoolType().isNgvcProvisioned();
		int recoveryFailedCount = 0;
		
		// where required, update recovery status and perform recovery operations
		for (VmInformation vm : poolInfo.getVms()) {
			// Branch order matters because the first match wins. Already-failed VMs are only
			// counted, and VMs that are busy, in transition or inside an action's wait window are
			// skipped for this pass.
			if (vm.isInError() || vm.isCloningError() || vm.isArchiveError()) {
				if (vm.isRecoveryFailed()) {
					if (log.isTraceEnabled()) {
						log.trace("Pool " + poolInfo.getName() + " recovery: recovery already failed for " + vm.getName());
					}
					recoveryFailedCount++;
				} else if (StringUtils.isEmpty(vm.getMoid()) && (!isNgvcPool)) {
					vm.setRecoveryFailed();
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + ": unable to recover " + vm.getName() + " as MOID is null");
					}
				} else if (vm.isInTransition()) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting on current operation for " + vm.getName());
					}
				} else if (vm.isBusy()) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting for session to disconnect for " + vm.getName());
					}
				} else if (vm.getRecoveryCount() >= 0 && vm.getRecoveryActionDurSecs() < 900) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: waiting for result of recovery action for " + vm.getName());
					}
				} else if (vm.getRecoveryTotalDurSecs() > 3*60*60) {
					// Give up on this VM after three hours of recovery
					vm.setRecoveryFailed();
					vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
					
					log.error("Pool {} recovery: all recovery attempts failed for {}", new Object[]{poolInfo.getName(), vm.getName()});
				} else if (!poolInfo.isProvisioningEnabled() && poolInfo.isProactiveDataCollection() && vm.isArchiveError()) {
					// Give up on VMs in this category and not try to resolve errors
					vm.setRecoveryFailed();
					vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
					
					log.error("Pool {} recovery: Recovery failed due to ARCHIVEERROR for {}", new Object[]{poolInfo.getName(), vm.getName()});
				} else if ((vm.getState() == VmInformation.VmState.ERROR) && vm.isDirtyForNewSessions() && 
						(poolInfo.getVmDirtyPolicy()==0) && (!isFloatingNgvcPool)) {
					if (log.isDebugEnabled()) {
						log.debug("Pool " + poolInfo.getName() + " recovery: no recovery for  " + vm.getName() + " which is marked as dirty for new sessions");
					}
				} else {
					try {
						// A count of -1 means recovery has not begun for this VM, so the start
						// event is logged only once.
						if (-1 == vm.getRecoveryCount()) {
							vm.setRecoveryStarted();
							vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_START);
							if (log.isDebugEnabled()) {
								log.debug("Pool " + poolInfo.getName() + ": beginning recovery for " + vm.getName());
							}
						}
						
						if (isNgvcPool) {
							recoverResyncErrorVm(vm, poolInfo);
						} else {
							// Cloning errors and SVI faults take the delete path, while other
							// errors use the restart ladder. A VM with only an archive error gets
							// no action here.
							if (vm.isCloningError() || (vm.isInError() && vm.getSviOperationStatus() == SVIConstants.SviOperationStatus.fault)) {
								recoverCloningErrorVm(vm, poolInfo);
							} else if (vm.isInError()) {
								recoverErrorVm(vm, poolInfo);
							}
						}
					} catch (Exception e) {
						String msg = "Pool " + poolInfo.getName() + " recovery: exception during recovery of " + vm.getName();
						log.error(msg + ": " + e);
						if (log.isDebugEnabled()) {
							log.debug(msg, e);
						}
					}
				}
			}
		}
		
		if (recoveryFailedCount > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Pool " + poolInfo.getName() + " recovery: " + recoveryFailedCount + " error VMs have exceeded maximum recovery time and will require manual cleanup.");
			}
		}
	}

	/**
	 * A pool marked for deletion allows deleting any VM, even an assigned one. Otherwise only
	 * unassigned VMs in pools with provisioning enabled qualify.
	 */
	private boolean isVmEligibleForDeletion(VmInformation vm, PoolInformation poolInfo) {
		if (poolInfo.getMarkedForDelete()) {
			return true;
		}
		if (vm.isAssigned()) {
			return false;
		}
		if (!poolInfo.isProvisioningEnabled()) {
			return false;
		}
		
		return true;
	}

	private void recoverVmRestart(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to reboot " + vm.getName() + vmStateMsg);
		}
		PendingOperation.ReStartVm(this, poolInfo, vm, true, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_RESTART));
	}

	private void recoverVmDelete(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to delete " + vm.getName() + vmStateMsg);
		}
		PendingOperation.DeleteVm(this, poolInfo, vm, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_DELETE));
	}
	
	private void recoverVmResync(VmInformation vm, PoolInformation poolInfo) {
		if (log.isDebugEnabled()) {
			String vmStateMsg = " (state=" + vm.getState().toString() + ", recoveryCount=" + vm.getRecoveryCount() + ")";
			log.debug("Pool " + poolInfo.getName() + " recovery: attempting to resync " + vm.getName() + vmStateMsg);
		}
		PendingOperation.ResyncVm(this, poolInfo, vm, false, 
				new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_RESYNC));
	}
	
	// recovery for generic clone error state
	private void recoverErrorVm(VmInformation vm, PoolInformation poolInfo) {
		// Called before the switch so the count it sets selects the branch.
		if(poolInfo.getMarkedForDelete())
			vm.setRecoveryCountForPoolDeletion();
		// Counts 0 to 2 restart. Counts 3 and 4 delete where allowed and otherwise restart. A
		// count of 5 or more deletes where allowed and otherwise gives up.
		switch (vm.getRecoveryCount()) {
			case 0: // recovery status was just set -- perform reboot
			case 1: // reboot failed
			case 2:
				recoverVmRestart(vm, poolInfo);
				break;
			case 3:
			case 4:
				// reboots have failed, so delete the VM where allowed,
				// otherwise reboot it again
				if (isVmEligibleForDeletion(vm, poolInfo)) {
					recoverVmDelete(vm, poolInfo);
				} else {
					recoverVmRestart(vm, poolInfo);
				}
				break;
			default:
				// all recovery attempts failed, so give up on this VM,
				// unless it is possible to delete it outright
				if (isVmEligibleForDeletion(vm, poolInfo)) {
					recoverVmDelete(vm, poolInfo);
				} else {
					vm.setRecoveryFailed();
					
					log.error("Pool " + poolInfo.getName() + " recovery: all recovery attempts failed for " + vm.getName() +
								"(deletion inappropriate for this VM)");
				}
				break;
		}
	}
	
	// recovery for error VMs in NGVC pools, by resync
	private void recoverResyncErrorVm(VmInformation vm, PoolInformation poolInfo) {
		if(poolInfo.getMarkedForDelete())
			vm.setRecoveryCountForPoolDeletion();
		// Allows two resyncs (counts 0 and 1) before recovery is marked failed.
		if (vm.getRecoveryCount() < 2) {
			// recovery status was just set or resync failed -- perform resync
			recoverVmResync(vm, poolInfo);
		} else {
			vm.setRecoveryFailed();
			log.error("Pool " + poolInfo.getName() + " recovery: recovery failed for " + vm.getName() +
					"(resync inappropriate for this VM)");
		}
	}
	
	/**
	 * No restart is tried. The VM is deleted when eligible and otherwise fails at once.
	 */
	private void recoverCloningErrorVm(VmInformation vm, PoolInformation poolInfo) {
		// recovery status was just set or deletion failed -- perform deletion
		if (isVmEligibleForDeletion(vm, poolInfo)) {
			recoverVmDelete(vm, poolInfo);
		} else {
			vm.setRecoveryFailed();
			log.error("Pool " + poolInfo.getName() + " recovery: recovery failed for " + vm.getName() +
					"(deletion inappropriate for this VM)");
		}
	}

   
   
   private int determinePowerChanges(final PoolInformation poolInfo, final String poolDn,
         final int vmHeadroomCount, final PoolInformation.PoolStats stats) {
      if (poolInfo.getVmPowerPolicy().equalsIgnoreCase("alwayson")) {
         if (stats.getPoweredOffVMs() + stats.getSuspendedVMs() > 0) {
            int numberLeftToStart =
                  stats.getPoweredOffVMs() + stats.getSuspendedVMs();
            
            // Check for more VMs than we can handle
            log.debug(
                  poolDn + "::Control path is policyAlwaysOn-start, attempting to start " +
                  numberLeftToStart);
            // The always-on limit subtracts outstanding starts across all pools. A negative result
            // makes the loop below start nothing.
            if (vmPowerLimit > 0) {
               numberLeftToStart = Math
                     .min(numberLeftToStart, vmPowerLimit - pendingOperationSet.outstandingStarts(null));
               if (log.isTraceEnabled()) {
                  log.trace("After power op limiting: " + numberLeftToStart);
               }
            }
            
            // Start all the VMs in the always on pool
            for (final VmInformation vm : poolInfo.getVms()) {
               if (numberLeftToStart <= 0) {
                  break;
               }
               
               // Only ready VMs with no pending operation are started, so repeated passes do not
               // double-start a VM.
               if (vm.isReady() && !vm.isPoweredOn() &&
                     !pendingOperationSet.isInSet(vm.getVmPath())) {
                  // Start any non-powered on, stopped VM
                  StartVmPO.doStart(this, poolInfo, vm, false, false);
                  numberLeftToStart--;
               }
            }
         }
      }
      
      // Manual pools still get their always-on starts above but skip headroom balancing entirely.
      if (poolInfo.isIndividualManualPool()) {
         // power limiting won't work for these
         return 0;
      }
      else {
         int outstandingStops = pendingOperationSet.outstandingStops(poolInfo);
         
         // Zombie and internal-maintenance VMs count as available, so they can trigger stops and
         // suppress starts.
         final int availableCount = stats.getAvailableCount() +
               stats.getZombieCount() + stats.getMaintenanceInternalCount();
         // The stop and start branches below are exclusive: stops run only when available is above
         // headroom, starts only when below, and nothing happens when they are equal or headroom
         // is 0. For example, headroom 5, available 8 and 1 outstanding stop give 2 to stop. With
         // a power limit of 10 and 8 power operations already outstanding, that stays min(2, 2) =
         // 2.
         if (vmHeadroomCount > 0 && availableCount > vmHeadroomCount) {
            // Pool has too many powered on VMs, stop some unless we're
            // already meeting demand
            log.debug(poolDn + "::Control path is vmHeadroomCount-stop as availableVMs(" + availableCount +
                  ") > vmHeadroomCount(" + vmHeadroomCount + ")");
            int numberToStop = availableCount - vmHeadroomCount;
            if (log.isTraceEnabled()) {
               log.trace("Initial number to stop: " + numberToStop);
            }
            numberToStop = numberToStop - outstandingStops;
            if (log.isTraceEnabled()) {
               log.trace("After outstanding stops: " + numberToStop);
            }
            if (vmPowerLimit > 0) {
               numberToStop = Math
                     .min(numberToStop, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
               if (log.isTraceEnabled()) {
                  log.trace("After power limiting: " + numberToStop);
               }
            }
            if (numberToStop > 0) {
               stopVMs(poolInfo, numberToStop, poolInfo.getVmPowerPolicy());
            }
         }
         if (vmHeadroomCount > 0 && availableCount < vmHeadroomCount) {
            // pool has too few powered on VMs, start some unless we
            // already have them
            log.debug(poolDn + "::Control path is vmHeadroomCount-start as availableVMs(" + stats.getAvailableCount() +
                  ") < vmHeadroomCount(" + vmHeadroomCount + ")");
            
            int numberToStart = vmHeadroomCount - availableCount;
            if (log.isTraceEnabled()) {
               log.trace("Initial number to start: " + numberToStart);
            }
            numberToStart = numberToStart - pendingOperationSet.outstandingStarts(poolInfo);
            if (log.isTraceEnabled()) {
               log.trace("After outstanding starts: " + numberToStart);
            }
            if (vmPowerLimit > 0) {
               numberToStart = Math
                     .min(numberToStart, vmPowerLimit - pendingOperationSet.outstandingPowerOps(null));
            }
            if (log.isTraceEnabled()) {
               log.trace("After power limiting: " + numberToStart);
            }
            if (numberToStart > 0) {
               // Returns how many VMs could not be started. Every other path returns 0.
               return startVMs(poolInfo, numberToStart);
            }
         }
      }
      return 0;
   }
   
   private int determineProvisioningWithUdd(final PoolInformation poolInfo, int serverSuffix) {
      if (poolInfo.isPersistentNgvcPool() && poolInfo.getPersistentDiskSpec() != null) {
         for (final VmInformation vmInfo : poolInfo.getVms()) {
            // Clone VMs that are not in transition and whose SVI operation status is create
            if (!vmInfo.isInTransition()
                  && vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.create) {
               // Cloning stops at the first VM found without capacity. The rest wait for a later
               // pass.
               if (!hasCapacity("CloningNGVC")) {
                  break;
               }
               // cloneVm returns the suffix to pass to the next clone.
               serverSuffix = cloneVm(poolInfo, serverSuffix, vmInfo.getNormalizedItemDn(),
                     vmInfo.getName(), vmInfo.getVmPath(), vmInfo);
            }
         }
      }
      return serverSuffix;
   }
   
   private void determineProvisioningChanges(final PoolInformation poolInfo,
         int headroomVMsToClone, final String poolDn, final int vmMinimumCount,
         final int vmMaximumCount, int serverSuffix, final PoolInformation.PoolStats stats) {
      
      // Are there VMs that need to start for customization?
      if (stats.getCustomizingVMs() > 0) {
         // Although written with two clauses, this only skips customization when provisioning is
         // disabled and the pool is not in the lc_disk_reservation error. Such an error lets
         // customization starts proceed even with provisioning off.
         if (!poolInfo.isProvisioningEnabled() && (poolInfo.isProvisioningEnabled() ||
               !poolInfo.isInError(new String[]{"lc_disk_reservation"}))) {
            // don't customize it if provisioning is disabled
            // but still customize if lc_disk_reservation error has been
            // set against the pool
            log.debug(poolDn + "::Provisioning disabled, not starting VMs for customization");
         }
         else {
            // MAX_VALUE means no power limit. A limit already used up skips customization starts
            // for this pass.
            int maxCanStart = Integer.MAX_VALUE;
            if (vmPowerLimit > 0) {
               maxCanStart = vmPowerLimit -
                     pendingOperationSet.outstandingPowerOps(null);
            }
            
            if (maxCanStart > 0) {
               final Set<VmInformation> customizing = poolInfo.getVMsToCustomize();
               int toStart = 0;
               // Removing through the iterator leaves the set holding exactly the VMs chosen to
               // start, which is what gets passed to startSpecificVMs.
               for (final Iterator<VmInformation> i = customizing.iterator(); i.hasNext();) {
                  final VmInformation vm = i.next();
                  
                  if (!poolInfo.getPoolType().isSviProvisioned() &&
                        StringUtils.isBlank(vm.getVmTemplateCustomizationSpec()) &&
                        !poolInfo.isStartClonedVMs()) {
                     // there is no customization spec and pool will not power on the
                     // clones - basically leaves the VMs as they are
                     if (log.isTraceEnabled()) {
                        log.trace(
                              "VM has no Customization Spec and pool will not power on clones, ignoring: " +
                                    vm.getVmPath());
                     }
                     i.remove();
                  }
                  else if (vm.isHoldCustomization()) {
                     if (log.isTraceEnabled()) {
                        log.trace("Skipping VM as it is currently holding customization: " +
                              vm.getVmPath());
                     }
                     
                     i.remove();
                  }
                  else if (vm.isPoweredOn()) {
                     // user could have powered the vm on
                     if (log.isTraceEnabled()) {
                        log.trace("VM has already been powered on, ignoring: " + vm.getVmPath());
                     }
                     i.remove();
                  }
                  else if (pendingOperationSet.isInSet(vm.getVmPath())) {
                     // this should stop multiple power ons
                     if (log.isTraceEnabled()) {
                        log.trace("VM is already being acted upon, ignoring: " + vm.getVmPath());
                     }
                     i.remove();
                  }
                  else {
                     SVIConstants.SviOperation operation = null;
                     
                     // For SVI pools, a VM whose pending operation cannot be read is dropped from
                     // this pass rather than started.
                     if (poolInfo.getPoolType().isSviProvisioned()) {
                        try {
                           operation = vm.getSviPendingOperation();
                        } catch (final Exception e) {
                           log.error("Unable to retrieve SviPendingOperation for VM " + vm.getName() +
                                 ": " + e.getMessage(), e);
                           i.remove();
                           continue;
                        }
                     }
                     
                     // VMs beyond the power ramp are dropped and left for a later pass.
                     if (toStart >= maxCanStart) {
                        // run out of ramp
                        if (log.isTraceEnabled()) {
                           log.trace("Run out of ramp, ignoring: " + vm.getVmPath());
                        }
                        i.remove();
                     }
                     else {
                        if (log.isTraceEnabled()) {
                           log.trace("VM needs starting: " + vm.getVmPath());
                        }
                        toStart++;
                     }
                  }
               }
               if (!customizing.isEmpty()) {
                  log.debug(
                        poolDn + "::Control path is customizing-start as " +
                        customizing.size() + " are available to customize");
                  // startSpecificVMs rechecks transition and power state before each start.
                  startSpecificVMs(poolInfo, customizing);
               }
            }
         }
      }
      
      // Pools not provisioned by vCenter stop after customization starts.
      if (!poolInfo.getPoolType().isVcProvisioned()) {
         return;
      }
      else if (poolInfo.getPoolType().isOnRequest()) {
         // On-request NGVC pools provision nothing until the parent image is READY.
         if (poolInfo.getPoolType().isNgvcProvisioned() &&
               poolInfo.getCurrentImage().getParentImageState() != DesktopPool.ImageState.READY) {
            return;
         }
         
         final Set<VmInformation> vms = poolInfo.getVms();
         int numProvisioned = 0;
         final int provisionLimit;
         int provisionCapacity;
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            provisionLimit = getClusterProvLimit(poolInfo.getRpMoid());
            // NGVC capacity is clamped at 0. For other pools the capacity can be negative, which
            // stops the loop at the first VM when a limit is set.
            provisionCapacity = Math.max(0,
                  provisionLimit - pendingOperationSet.outstandingNgvcProvisionOps(null));
            provisionCapacity = getICSysprepProvisioningLimit(poolInfo, stats, provisionCapacity);
         }
         else {
            provisionLimit = vmProvisionLimit;
            provisionCapacity = provisionLimit - pendingOperationSet.outstandingProvisionOps(null);
         }
         for (final VmInformation vm : vms) {
            // A limit of 0 means unlimited. The check runs before each VM, and only
            // pre-provisioned VMs count against the capacity.
            if (provisionLimit > 0 && numProvisioned >= provisionCapacity) {
               if (log.isDebugEnabled()) {
                  log.debug("Skipping further pre-provisioned VM provisioning this iteration - hit concurrent operation limit. " +
                        "max number of provisions that can be initiated: " +
                        provisionCapacity +
                        " number of provisions initiated: " + numProvisioned +
                        " configured limit for provision operations: " +
                        provisionLimit);
               }
               break;
            }
            if (vm.isPreProvisioned()) {
               if (log.isTraceEnabled()) {
                  log.trace("Attempting pre-provisioned clone of VM with Dn: " + vm.getItemDn());
               }
               serverSuffix = cloneVm(poolInfo, serverSuffix, vm.getItemDn(), vm.getName(),
                     vm.getVmPath(), null);
               numProvisioned++;
            }
         }
         return;
      }
      
      // Are there VMs you should delete?
      if (vmMaximumCount > 0 && stats.getTotalCount() > vmMaximumCount) {
         if (log.isDebugEnabled()) {
            log.debug(
                  poolDn + "::Control path is vmMaximumCount-stop as totalVMs(" +
                  stats.getTotalCount() + ") > vmMaximumCount(" +
                  vmMaximumCount + ")");
         }
         int numberToDelete = stats.getTotalCount() - vmMaximumCount;
         if (log.isTraceEnabled()) {
            log.trace("Initial number to stop: " + numberToDelete);
         }
         numberToDelete = numberToDelete - pendingOperationSet.outstandingDeletes(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding deletes: " + numberToDelete);
         }
         // Delete-type operations are subtracted on top of the outstanding deletes counted above.
         numberToDelete = numberToDelete -
               outstandingOperations(poolInfo, PendingOperationSet.DELETE_OPERATIONS);
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            // NGVC deletes are damped by vmNgvcProvisionLimit (20 by default), while NGVC clones
            // use the cluster limit.
            if (vmNgvcProvisionLimit > 0) {
               numberToDelete = Math
                     .min(numberToDelete,
                           vmNgvcProvisionLimit -
                                 pendingOperationSet.outstandingNgvcProvisionOps(null));
            }
         }
         else if (vmProvisionLimit > 0) {
            numberToDelete =
                  Math.min(numberToDelete, vmProvisionLimit -
                        pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isTraceEnabled()) {
            log.trace("After damping: " + numberToDelete);
         }
         if (numberToDelete > 0) {
            deleteVMs(poolInfo, numberToDelete);
            
            return;
         }
      }
      
      // run off the end if server suffix cannot be used yet
      if (serverSuffix < 0) {
         if (log.isTraceEnabled()) {
            log.trace(poolDn + ":: Will not check for clone operations");
         }
         return;
      }
      
      // NGVC cloning waits for the published image to reach READY.
      if (poolInfo.getPoolType().isNgvcProvisioned() &&
            poolInfo.getCurrentImage().getParentImageState() != DesktopPool.ImageState.READY) {
         if (log.isDebugEnabled()) {
            log.trace(poolDn +
                  ":: Skipping cloning as image not yet published. Current State:" +
                  poolInfo.getCurrentImage().getParentImageState());
         }
         return;
      }
      
      // Are there VMs to clone?
      if (vmMinimumCount > 0 && stats.getTotalCount() < vmMinimumCount) {
         log.debug(
               poolDn + "::Control path is vmMinimumCount-clone as totalVMs(" +
               stats.getTotalCount() + ") < vmMinimumCount(" +
               vmMinimumCount + ")");
         
         int numberToClone = vmMinimumCount - stats.getTotalCount();
         if (log.isTraceEnabled()) {
            log.trace("Initial number to clone: " + numberToClone);
         }
         numberToClone = numberToClone - pendingOperationSet.outstandingClones(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding starts: " + numberToClone);
         }
         
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            int clusterProvLimit = getClusterProvLimit(poolInfo.getRpMoid());
            if (clusterProvLimit > 0) {
               numberToClone = Math.min(numberToClone, Math.max(0,
                     clusterProvLimit - pendingOperationSet.outstandingNgvcProvisionOps(null)));
            }
            numberToClone = getICSysprepProvisioningLimit(poolInfo, stats, numberToClone);
         }
         else if (vmProvisionLimit > 0) {
            numberToClone = Math.min(numberToClone,
                  vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isDebugEnabled()) {
            log.debug("Number of VMs to clone after provision limiting: " + numberToClone);
         }
         if (numberToClone > 0) {
            serverSuffix = cloneVMs(poolInfo, numberToClone, serverSuffix);
            // The minimum-count clone ends the pass, so headroom cloning waits for a later pass.
            return;
         }
      }
      
      if (headroomVMsToClone > 0) {
         log.debug(
               poolDn + "::Control path is vmHeadroomCount-clone as headroomVMsToClone(" +
               headroomVMsToClone + ") > 0");
         int numberToClone = headroomVMsToClone;
         if (log.isTraceEnabled()) {
            log.trace("Initial number to clone: " + numberToClone);
         }
         numberToClone = numberToClone - pendingOperationSet.outstandingClones(poolInfo);
         if (log.isTraceEnabled()) {
            log.trace("After outstanding clones: " + numberToClone);
         }
         // VMs still customizing will become available, so they are not cloned again for headroom.
         numberToClone = numberToClone - stats.getCustomizingVMs();
         if (log.isTraceEnabled()) {
            log.trace("After number customizing: " + numberToClone);
         }
         if (vmMaximumCount > 0) {
            // When the total is already at or above the maximum, this goes to 0 or below and
            // nothing is cloned.
            numberToClone = Math.min(vmMaximumCount - stats.getTotalCount(), numberToClone);
         }
         if (log.isTraceEnabled()) {
            log.trace("After clamp to maximum: " + numberToClone);
         }
         
         if (poolInfo.getPoolType().isNgvcProvisioned()) {
            int clusterProvLimit = getClusterProvLimit(poolInfo.getRpMoid());
            if (clusterProvLimit > 0) {
               numberToClone = Math.min(numberToClone, Math.max(0,
                     clusterProvLimit - pendingOperationSet.outstandingNgvcProvisionOps(null)));
            }
            numberToClone = getICSysprepProvisioningLimit(poolInfo, stats, numberToClone);
         }
         else if (vmProvisionLimit > 0) {
            numberToClone = Math.min(numberToClone,
                  vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null));
         }
         if (log.isTraceEnabled()) {
            log.trace("After provision limiting: " + numberToClone);
         }
         
         if (numberToClone > 0) {
            serverSuffix = cloneVMs(poolInfo, numberToClone, serverSuffix);
            return;
         }
      }
   }
   
   /**
    * Attempt to start all the VMs in the provided set of VMs
    * 
    * @param poolInfo - pool to which these VMS belong
    * @param vms - VMs to power on
    */
   private void startSpecificVMs(final PoolInformation poolInfo, final Set<VmInformation> vms) {
      // loop through all vms and start them up
      for (final VmInformation theVm : vms) {
         if (!theVm.isInTransition() && !theVm.isPoweredOn()) {
            if (log.isDebugEnabled()) {
               log.debug(poolInfo.getItemDn() + "::Attempting poweron of " + theVm.getName() + " (" +
                     theVm.getFormattedIpHostNumber() + ")");
            }
            StartVmPO.doStart(this, poolInfo, theVm, false, false);
         }
      }
   }
   
   /**
    * Attempt to start the specified number of VMs in the given pool, preferring to resume VMs in
    * preference to powering them on
    * 
    * @param poolInfo pool to start VMs in
    * @param numberToStart number to start
    * @return number left to start
    */
   private int startVMs(final PoolInformation poolInfo, final int numberToStart) {
      // A non-positive request is logged as an error and nothing is started.
      if (numberToStart <= 0) {
         log.error(poolInfo.getItemDn() + "::Attempting start of " + numberToStart);
         return 0;
      }
      
      int count = numberToStart;
      log.debug(poolInfo.getItemDn() + "::Attempting start of " + count);
      
      final Set<VmInformation> vms = poolInfo.getVms();
      
      // First pick off suspended VMs
      for (Iterator<VmInformation> pos = vms.iterator(); pos.hasNext() && count > 0;) {
         VmInformation theVm = pos.next();
         if (theVm.isReady() && !theVm.isInTransition() && theVm.isSuspended() &&
               !theVm.isAssigned()) {
            // Resume any suspended VM
            if (log.isDebugEnabled()) {
               log.debug(poolInfo.getItemDn() + "::Attempting resume of " + theVm.getName() + " (" +
                     theVm.getFormattedIpHostNumber() + ")");
            }
            StartVmPO.doStart(this, poolInfo, theVm, false, false);
            count--;
         }
      }
      
      // Still not done ...
      if (count > 0) {
         for (Iterator<VmInformation> pos = vms.iterator(); pos.hasNext() && count > 0;) {
            VmInformation theVm = pos.next();
            if (theVm.isReady() && !theVm.isInTransition() && !theVm.isPoweredOn() &&
                  !theVm.isSuspended() && !theVm.isAssigned()) {
               // Start any non-powered on, stopped VM
               if (log.isDebugEnabled()) {
                  log.debug(poolInfo.getItemDn() +
                        "::Attempting poweron of " + theVm.getName() + " (" +
                        theVm.getFormattedIpHostNumber() + ")");
               }
               StartVmPO.doStart(this, poolInfo, theVm, false, false);
               count--;
            }
         }
      }
      return count;
   }
   
   private int cloneVMs(final PoolInformation poolInfo, final int numberToClone,
         final int serverSuffix) {
      // The overload takes the suffix before the count, so the two int arguments are swapped here
      // on purpose.
      return cloneVMs(poolInfo, serverSuffix, numberToClone, null);
   }
   
   // Allocated VM name together with the next server suffix and start index to use.
   private static class VmNameAllocationResult {
      private String vmName;
      private int nextServerSuffix;
      private int nextStartIndex;
      
      public VmNameAllocationResult(final String vmName, final int incomingSuffix,
            final int newServerSuffix) {
         this.vmName = vmName;
         // The next suffix never moves backwards when a lower name is reused. For example, an
         // incoming suffix of 12 and a reused index of 5 give a next suffix of 12 and a next start
         // index of 6.
         nextServerSuffix = Math.max(incomingSuffix, newServerSuffix);
         nextStartIndex = newServerSuffix + 1;
      }
      
      public String getVmName() {
         return vmName;
      }
      
      public int getNextServerSuffix() {
         return nextServerSuffix;
      }
      
      public int getNextStartIndex() {
         return nextStartIndex;
      }
   }
   
   private VmNameAllocationResult allocateVmName(final PoolInformation poolInfo,
         final int itemNumber, final int serverSuffix,
         final List<ExpansionObject> expansionObjects) throws Exception {
      try {
         int serverSuffixLocal = serverSuffix;
         
         // Deleted-name reuse is tried only when the pool allows it and its total VM count differs
         // from the current suffix. Otherwise the name is found by scanning upward.
         if (poolInfo.isVmNameReuseAllowed() &&
               poolInfo.calculateTotalVMs() != serverSuffixLocal) {
            // Scan the pool for a deleted vm to reuse its name.
            final VmNameAllocationResult result =
                  findDeletedVMIndex(poolInfo, itemNumber, serverSuffix, expansionObjects);
            if (log.isTraceEnabled()) {
               log.trace("Found a deleted VM in pool:" + poolInfo.getName() + " with index:" +
                     serverSuffix);
            }
            return result;
         }
         else {
            // Find a VMname which does not clash with an existing VM
            while (!cancelled) {
               serverSuffixLocal++;
               final String newName = generateVmName(serverSuffixLocal, expansionObjects);
               final String newVmPath = poolInfo.getVmFolder() + newName;
               if (serverNameAvailable(newVmPath) == true) {
                  return new VmNameAllocationResult(newName, serverSuffix, serverSuffixLocal);
               }
               if (log.isTraceEnabled()) {
                  log.trace("Name clash found for: " + newVmPath + ", trying again");
               }
            }
         }
      } catch (final Exception e) {
         // set error state to aid debugging
         poolInfo.setError("config");
         poolInfo.onCloneError(e, e.getMessage());
         throw e;
      }
      // Else we've been told to stop
      throw new InterruptedException("VCDriver cancelled");
   }
   
   /*
    * Method to generate the VM Name based on the ExpansionObjects.
    */
   private String generateVmName(final int serverSuffix, final List<ExpansionObject> expansionObjs)
         throws Exception {
      final StringBuilder output = new StringBuilder();
      Map<String, String> nvp;
      ExpansionObject expObj;
      final Iterator<ExpansionObject> eos = expansionObjs.iterator();
      
      while (eos.hasNext()) {
         expObj = eos.next();
         final ExpansionObject.ExpansionType eType = expObj.getExpansionType();
         if (eType == ExpansionObject.ExpansionType.Number) {
            nvp = expObj.getArguments();
            boolean isFixed = false;
            if ((nvp != null) && (nvp.size() > 0)) {
               for (final Map.Entry<String, String> nvpEntry : nvp.entrySet()) {
                  final String key = nvpEntry.getKey();
                  final String value = nvpEntry.getValue();
                  // The "fixed" key matches case-insensitively. Any other Number arguments are
                  // ignored and leave the suffix unpadded.
                  if (key.toLowerCase().equals("fixed")) {
                     // Fixed should use padded name of length "value" else error out
                     isFixed = true;
                     // A non-numeric value makes parseInt throw NumberFormatException, which
                     // allocateVmName turns into a pool config error.
                     final int len = Integer.parseInt(value);
                     
                     // The width check uses the decimal text of the suffix. With fixed=3, suffix 7
                     // becomes "007" and 999 fits, but 1000 throws with a message built from the
                     // name so far, the suffix and the values of every remaining expansion object.
                     if (Integer.toString(serverSuffix).length() <= len) {
                        output.append(String.format("%0" + len + "d", serverSuffix));
                     }
                     else {
                        final StringBuilder sb =
                              new StringBuilder().append("VMNames limit reached. Cannot create ")
                                    .append(output).append(serverSuffix);
                        
                        while (eos.hasNext()) {
                           final ExpansionObject trailingExpObj = eos.next();
                           final Map<String, String> trailingArgs = trailingExpObj.getArguments();
                           for (final String trailingEntry : trailingArgs.values()) {
                              sb.append(trailingEntry);
                           }
                        }
                        throw new Exception(sb.toString());
                     }
                  }
               }
            }
            // Without "fixed", the suffix is written with no padding.
            if (!isFixed) {
               output.append(String.format("%d", serverSuffix));
            }
         }
         else if (eType == ExpansionObject.ExpansionType.String) {
            // String objects append all their argument values. Expansion types other than Number
            // and String add nothing.
            nvp = expObj.getArguments();
            for (final String value : nvp.values()) {
               output.append(value);
            }
         }
      }
      return output.toString();
   }

    /**
     * Caps outstanding NGVC provisioning operations. Only a fraction of this cap, given by the
     * ratio, is spent on deletes.
     */


    // Seconds after a VM was first seen alive during which no power operation is performed on it
    private long startupProtectionWindowForPoolPowerOps = 300L;

    /**
     * Issue a clone of a single VM, allocating a VM name if none is given
     *
     * @param poolInfo
     * @param serverSuffix
     * @param vmDn
     * @param vmName
     * @param vmPath
     * @param vmUddInfo 
     * @return the next server suffix
     */
    private int cloneVm(PoolInformation poolInfo, int serverSuffix, String vmDn, String vmName, String vmPath, VmInformation vmUddInfo)
    {
        try
        {
            if (!poolInfo.isProvisioningEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Provisioning is disabled, can't clone VM " + vmDn);
                return serverSuffix;
            }
            
            log.debug(poolInfo.getItemDn() + "::Attempting clone of " + vmDn);

            // A name is allocated only when none is given or when it is the literal "unknown". The
            // search always starts at index 1.
            if (vmName == null || "unknown".equals(vmName)) {
                VmNameTemplateParser vntp = new VmNameTemplateParser();
                List<ExpansionObject> expansionObjects=null;
                try {
                    expansionObjects = vntp.parse(poolInfo.getVmNamePrefix());
                } catch(VmNameTemplateException ex)
                {
                    // A bad name template marks the pool as a config error. The rethrow is caught
                    // below, so the caller gets the suffix unchanged.
                    poolInfo.setError("config");
                    poolInfo.onCloneError(ex, "VMNames parsing error. " + ex.getMessage());
                    throw ex;
                }
                
                // allocate a vm name
                VmNameAllocationResult result = allocateVmName(poolInfo, 1, serverSuffix, expansionObjects);

                // Get allocated vm name
                vmName = result.getVmName();
                vmPath = poolInfo.getVmFolder() + vmName;
                serverSuffix = result.getNextServerSuffix();
            }

            log.debug(poolInfo.getItemDn() + "::Attempting to clone " + vmPath);
            PendingOperation.CloneVm(this, poolInfo, vmDn, vmName, vmPath);

            // For a single clone this check only logs. Nothing is cancelled.
            if (poolInfo.isInError(new String[]{"disk", "config", "resource"}))
            {
                log.warn("Pool is in error state: limiting clone operations.");
            }
        }
        catch (Exception e)
        {
            log.error("Failed to clone VMs: " + e.getMessage(), e);
        }
        return serverSuffix;
    }

    /**
     * Issue clones for the given number of VMs
     *
     * @param poolInfo
     * @param serverSuffix
     * @param numberToClone
     * @param vmUddInfo
     * @return the next server suffix
     */
    private int cloneVMs(PoolInformation poolInfo, int serverSuffix, int numberToClone, VmInformation vmUddInfo)
    {
        try
        {
            if (numberToClone <= 0)
            {
                log.error(poolInfo.getItemDn() + "::Attempting clone of " + numberToClone);
                return serverSuffix;
            }

            if (!poolInfo.isProvisioningEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Provisioning is disabled, can't clone " + numberToClone + " VMs");
                return serverSuffix;
            }
            
            log.debug(poolInfo.getItemDn() + "::Attempting clone of " + numberToClone);
            VmNameTemplateParser vntp = new VmNameTemplateParser();
            List<ExpansionObject> expansionObjects=null;
            int startIndex = 1;
            
            try {
                expansionObjects = vntp.parse(poolInfo.getVmNamePrefix());
            } catch(VmNameTemplateException ex)
            {
                poolInfo.setError("config");
                poolInfo.onCloneError(ex, "VMNames parsing error. " + ex.getMessage());
                throw ex;
            }
            
            while (numberToClone > 0)
            {
                // allocate a vm name
                VmNameAllocationResult result = allocateVmName(poolInfo, startIndex, serverSuffix, expansionObjects);

                // Get allocated vm name
                String newName = result.getVmName();
                String newVmPath = poolInfo.getVmFolder() + newName;
                serverSuffix = result.getNextServerSuffix();

                // Log and create operation
                startIndex = result.getNextStartIndex();
                log.debug(poolInfo.getItemDn() + "::Attempting to clone " + newVmPath);
                PendingOperation.CloneVm(this, poolInfo, null, newName, newVmPath);
                numberToClone--;
                // The clone issued above still counts. Only the remaining ones are abandoned once
                // the pool enters a disk, config or resource error.
                if (poolInfo.isInError(new String[]{"disk", "config", "resource"}) && numberToClone > 0)
                {
                    log.warn("Pool is in error state: limiting clone operations.");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Clones issued before a failure stay issued. The suffix returned reflects the last
            // allocation made.
            log.error("Failed to clone VMs: " + e.getMessage(), e);
        }
        return serverSuffix;
    }

    private VmNameAllocationResult findDeletedVMIndex(PoolInformation poolInfo, int startIndex, int incomingSuffix, List<ExpansionObject> expansionObjects) throws Exception {

        // Every other path in this method dereferences poolInfo, so a null value is rejected up
        // front.
        if (poolInfo == null) {
            log.debug("Invalid PoolInfo object");
            throw new VmException25("PoolInfo Object is null");
        }

        if (log.isDebugEnabled())
        {
            log.debug("Finding deleted VMs in the pool:" + poolInfo.getName());
        }

        Set<String> vmNames = poolInfo.getVmNames();

        // Check name for the current index; increment index if name exists
        int missingVMIndex = startIndex;
        // This has no upper bound. It returns only when a name is absent from the pool, from
        // pending operations and from LDAP. A NamingException from the lookup ends the search and
        // propagates to the caller.
        while (true) {

            // Generate vm name using current index
            String vmName = generateVmName(missingVMIndex, expansionObjects);

            // Check if vm name exists in pool
            if (!vmNames.contains(vmName)) {

                // Determine the full path and check if record exists in ldap
                String vmPath = poolInfo.getVmFolder() + vmName;

                // Check if ldap record exists
                if (serverNameAvailable(vmPath)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Returning deleted VM index: " + missingVMIndex);
                    }

                    // Return a POJO for VM name and next server suffix
                    return new VmNameAllocationResult(vmName, incomingSuffix, missingVMIndex);

                }

                if (log.isTraceEnabled()) {
                    log.trace("Name clash found for: " + vmPath + ", trying again");
                }
            }

            // Otherwise move to next virtual machine number
            missingVMIndex++;
        }
    }

    /**
     * A helper routine to check that a server name is not in use by a pending operation
     * or in LDAP for pae-vmPath
     * Search data: ou=Servers, pae-vmPath=
     */
    private boolean serverNameAvailable(String vmPath) throws NamingException
    {
        // The pending set is checked first, so names claimed by in-flight operations are rejected
        // without an LDAP query.
        if (pendingOperationSet.isInSet(vmPath))
        {
            if (log.isTraceEnabled())
            {
                log.trace("serverNameAvailable - PendingOperation clash found for " + vmPath);
            }
            return false;
        }

        DirContext context = null;
        try
        {
            context = ldap.getLdapContext();
            String searchString = "(pae-vmPath={0})";
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(null);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The path is passed as a filter argument for {0}, so the provider escapes it instead
            // of it being spliced into the filter text. The subtree scope covers every entry under
            // ou=Servers.
            NamingEnumeration<SearchResult> vmQuery = context.search("ou=Servers", searchString, new Object[]{vmPath}, controls);
            boolean available = true;
            // Any single match makes the name unavailable. The loop still drains the enumeration
            // so that every clash is traced.
            while (vmQuery != null && vmQuery.hasMoreElements())
            {
                SearchResult sr = vmQuery.next();
                available = false;
                if (log.isTraceEnabled())
                {
                    log.trace("serverNameAvailable - LDAP record clash found for " + sr.getNameInNamespace());
                }
            }
            return available;
        }
        finally
        {
            // This runs on both normal and exceptional exit, so the context is released even when
            // the search throws.
            Util.closeContext(context, false);
        }
    }

    private void stopVMs(PoolInformation poolInfo, int numberToStop, String vmDeletePolicy)
    {
        // The policy is matched case-insensitively and must be non-null. Any policy other than
        // suspend, poweroff or delete leaves every VM running.
        if (!vmDeletePolicy.equalsIgnoreCase("suspend") && !vmDeletePolicy.equalsIgnoreCase("poweroff") && !vmDeletePolicy.equalsIgnoreCase("delete"))
        {
            if (log.isDebugEnabled())
            {
                log.debug(poolInfo.getItemDn() + "::Not stopping VMs as policy is " + vmDeletePolicy);
            }
            return;
        }
        // Zero is logged as an error here, so callers should call this only when at least one stop
        // is needed.
        if (numberToStop <= 0)
        {
            log.error(poolInfo.getItemDn() + "::Attempting stop of " + numberToStop);
            return;
        }

        log.debug(poolInfo.getItemDn() + "::Attempting stop of " + numberToStop);

        // The multiplication is done in long arithmetic. With 300 seconds the threshold is now
        // minus 300000 ms, so VMs first seen alive in the last five minutes are skipped.
        long aliveThreshold = System.currentTimeMillis() - (1000 * startupProtectionWindowForPoolPowerOps);

        Iterator<VmInformation> pos = poolInfo.getVms().iterator();
        while (pos.hasNext() && numberToStop > 0)
        {
            VmInformation theVm = pos.next();

            if (theVm.isReady() && !theVm.isInTransition()
                    && theVm.isPoweredOn() && !theVm.isSuspended() && !theVm.isBusy()
                    && theVm.isAlive() && !theVm.isAssigned())
            {

                if (theVm.getFirstAliveTimestamp() >= aliveThreshold)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("VM " + theVm.getName() + " has only recently been seen alive, no power operation will be performed");
                    }
                    // Skipped VMs do not reduce numberToStop, so the loop moves on to find another
                    // eligible VM.
                    continue;
                }

                // Persistent NGVC pools are always powered off for both suspend and poweroff
                // policies, never suspended.
                if (poolInfo.isPersistentNgvcPool() && (vmDeletePolicy.equalsIgnoreCase("suspend") || vmDeletePolicy.equalsIgnoreCase("poweroff")))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::stopVMs: Attempting stop non-assigned dedicated instant clone " + theVm.getName() + " with power policy " + vmDeletePolicy);
                    }
                    PendingOperation.StopVm(this, poolInfo, theVm, false);
                }
                else if (vmDeletePolicy.equalsIgnoreCase("suspend"))
                {
                    PendingOperation.SuspendVm(this, poolInfo, theVm, false);
                }
                else if (vmDeletePolicy.equalsIgnoreCase("poweroff"))
                {
                    PendingOperation.StopVm(this, poolInfo, theVm, false);
                }
                else if ((vmDeletePolicy.equalsIgnoreCase("delete")))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::stopVMs: Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM is not in use)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                }
                numberToStop--;
            }
        }
    }

    /**
     * Deletes in passes of decreasing preference: VMs already DELETING first, then unassigned
     * powered-off VMs, then unassigned suspended VMs, then any unassigned idle VM. The loop stops
     * as soon as the quota is met.
     */
    private void deleteVMs(PoolInformation poolInfo, int numberToDelete)
    {
        if (numberToDelete <= 0)
        {
            log.error(poolInfo.getItemDn() + "::Attempting delete of " + numberToDelete);
            return;
        }

        // We need to delete some VMs... but which ones?
        // First find and delete the VMs that are in state: deleting

        log.debug(poolInfo.getItemDn() + "::Attempting delete of " + numberToDelete);
        Iterator<VmInformation> pos;

        DesktopTracker tracker = DesktopTracker.getInstance();

        Set<VmInformation> vms = poolInfo.getVms();
        pos = vms.iterator();
        while (pos.hasNext() && numberToDelete > 0)
        {
            VmInformation theVm = pos.next();
            if (theVm.getState() == VmInformation.VmState.DELETING)
            {
                if (!theVm.isInTransition())
                {
                    // Removing through the iterator keeps later passes over the same set from
                    // choosing this VM a second time.
                    pos.remove();

                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was marked for deletion)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                }

                // A DELETING VM that is still in transition counts toward the quota but is neither
                // removed nor deleted again, because its deletion is treated as already under way.
                numberToDelete--;
            }
        }

        // if not enough VMs were in state "deleting", we need to find more...

        if (numberToDelete > 0) // unassigned and powered off 
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();

                // Machines held by the tracker are excluded here and in the later passes, but not
                // in the DELETING pass above.
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && !theVm.isPoweredOn() && !theVm.isSuspended() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();    // removes the current VM
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and powered off)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        if (numberToDelete > 0) // unassigned and suspended
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && theVm.isSuspended() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();

                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and suspended)");
                    }

                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        // In this last pass a VM may be powered on, as long as it is not busy, unassigned and not
        // held.
        if (numberToDelete > 0) // unassigned and not busy
        {
            pos = vms.iterator();
            while (pos.hasNext() && numberToDelete > 0)
            {
                VmInformation theVm = pos.next();
                if (!theVm.isAssigned() && theVm.isReady() && !theVm.isInTransition()
                        && !theVm.isBusy() && !tracker.isMachineHeld(theVm.getCn()))
                {
                    pos.remove();
                    if (log.isDebugEnabled())
                    {
                        log.debug(poolInfo.getItemDn() + "::deleteVMs::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was unassigned and not busy)");
                    }
                    PendingOperation.DeleteVm(this, poolInfo, theVm, false);
                    numberToDelete--;
                }
            }
        }

        if (numberToDelete > 0)
        {
            log.debug("Could not find enough VMs to delete all that were required, number left: " + numberToDelete);
        }
    }

    private void determineDeletingChanges(PoolInformation poolInfo, double currentICDelProvRatio) throws Exception
    {
        int numToDelete = 0;

        if (poolInfo.getPoolType().isNgvcProvisioned())
        {
            if (vmNgvcProvisionLimit > 0)
            {
                /* There is a configured limit, but only a portion should be applied to deletes */
                numToDelete = (int) (vmNgvcProvisionLimit * currentICDelProvRatio - pendingOperationSet.outstandingNgvcProvisionOps(null));
            }
            else
            {
                /* There is no configured provision limit, but we still do not want
                to delete an exorbitant number of VMs at once.
                Use 5 as a ceiling.
                 */
                numToDelete = 5 - pendingOperationSet.outstandingNgvcProvisionOps(null);
            }
        }
        else if (poolInfo.getPoolType().isVcManaged())
        {
            if (vmProvisionLimit > 0)
            {
                numToDelete = vmProvisionLimit - pendingOperationSet.outstandingProvisionOps(null);
            }
            else
            {
                /* There are no restrictions on the number of VMs to delete, but only
                operate on 5 VMs at a time */
                numToDelete = 5 - pendingOperationSet.outstandingProvisionOps(null);
            }
        }

        // Pool types that are neither NGVC-provisioned nor VC-managed leave the budget at 0 and
        // reach this early return.
        if (numToDelete <= 0)
        {
            return;
        }

        // Candidates are visited in the order sortBySchedulingPriority returns. Unlike deleteVMs,
        // nothing is removed from the pool's VM set here.
        Iterator<VmInformation> pos = sortBySchedulingPriority(poolInfo.getVms()).iterator();

        while (numToDelete > 0 && pos.hasNext())
        {
            VmInformation theVm = pos.next();

            if (log.isTraceEnabled())
            {
                log.trace(poolInfo.getItemDn() + "::determineDeletingChanges::IPHost=" + theVm.getFormattedIpHostNumber()
                        + "IsTransition=" + String.valueOf(theVm.isInTransition())
                        + "isBusy=" + String.valueOf(theVm.isBusy()));
            }

            // A VM qualifies either by its own DELETING state, or by the whole pool being marked
            // for delete when the pool is not manually managed.
            if (!theVm.isInTransition() && !theVm.isBusy()
                    && (theVm.getState() == VmInformation.VmState.DELETING
                    || (poolInfo.getMarkedForDelete() && !poolInfo.isManuallyManagedPool())))
            {
                numToDelete--;

                if (log.isDebugEnabled())
                {
                    log.debug(poolInfo.getItemDn() + "::determineDeletingChanges::Attempting deletion of " + theVm.getFormattedIpHostNumber() + " (VM was marked for deletion)");
                }
                PendingOperation.DeleteVm(this, poolInfo, theVm, false);
            }
        }
    }



    /**
     * Per-pool cap on outstanding refits plus VMs collected for logoff notification.
     */


    private void determineScheduledOperations(PoolInformation poolInfo,
                                              PoolInformation.PoolStats currentStats) throws Exception {
        Iterator<VmInformation> pos = null;
        // Automated instant clone farms are ordered by session count as well as scheduling
        // priority.
        if (poolInfo.isAutomatedInstantCloneFarm()) {
            pos = sortBySchedulingPriorityAndSessions(poolInfo.getVms()).iterator();
        } else {
            pos = sortBySchedulingPriority(poolInfo.getVms()).iterator();
        }

        Date currentTime = new Date();
        // variables for logoff
        String logoffMsg = "Your desktop is scheduled for an important update and will be restarted in 300000 minutes. Please save any unsaved work now.";
        // 300000 ms is 5 minutes. This default stays when common config cannot be read.
        long gracefulTime = DEFAULT_GRACEFUL_TIMEOUT;
        boolean showLogoffMessage = true;

        boolean hasRefitVmCapacity = true;

        // Combined budget of refits and logoff notifications for this pool. For example, 12 minus
        // 5 outstanding refits leaves room to collect 7 VMs. If outstanding refits exceed the
        // limit the value is negative, and no VM is collected.
        int notificationCapacity = vmAllRefitLimit - pendingOperationSet.outstandingRefitOps( poolInfo );
        boolean icSysprepCustomizingLimitReached = false;

        List<VmInformation> vmsToNotify = new LinkedList<VmInformation>();

        int refitsScheduled = 0;  //only tracks refits in the loop, not queued to queue

        SVIConstants.SviOperation operation = null;

        boolean rollingRefitDisabled = true; //backend Refit config
        // fetching Common config even if not required at this point, since its also used later on
        CommonConfiguration commonConfig = null;
        try {
            commonConfig = getCommonConfig();
            if (null == commonConfig) {
                log.error("Failed to retrieve CommonConfig object.");
                rollingRefitDisabled = true;
            } else {
                //config param says rolling refit is allowed
                rollingRefitDisabled = commonConfig.getRollingRefitDisabled();

                // Fetch logoff notification parameters
                showLogoffMessage = commonConfig.isShowForcedLogoffMessage();
                logoffMsg = commonConfig.getForcedLogoffMessage();
                // Minutes to milliseconds. For example, 5 gives 300000.
                gracefulTime = commonConfig.getForcedLogoffTimeout() * 60 * 1000; // in milliseconds
            }

        } catch (Exception ex) {
            log.error("Failed to retrieve CommonConfig object:" + ex.getMessage());
            rollingRefitDisabled = true; //taking safest approach
        }

        //RollingRefit per pool config param, zero implies rolling refit not allowed
        int minNumReadyVMs = poolInfo.getSviRollingRefitMinReadyVM();
        boolean applyRollingRefit = (minNumReadyVMs > 0);
        // Number of VMs that may still leave READY for a rolling refit in this pass. For example,
        // 10 ready, 1 disabled and a minimum of 3 gives 6. Zero or negative means none may go.
        int refitVMforRolling = poolInfo.getVmCountByState(VmInformation.VmState.READY) - poolInfo.getDisabledVmCount() - minNumReadyVMs;

        // check to see whether we have reached the vc ic sysprep ngvc customizing vm creation limit
        if (poolInfo.isSysprepNgvcPool()) {
            int icNgvcCustomizingVMs = currentStats.getCustomizingVMs();
            int icSysprepCustomizingLimit = getICSysprepCustomizingLimit(poolInfo);
            if (icNgvcCustomizingVMs >= icSysprepCustomizingLimit) {
                icSysprepCustomizingLimitReached = true;
            }
        }

        while (pos.hasNext()) {

            VmInformation vmInfo = pos.next();

            VmInformation.VmState s = vmInfo.getState();
            //initial local check of VM
            if (s == VmInformation.VmState.MAINTENANCE || s == VmInformation.VmState.MAINTENANCE_INTERNAL ||
                    s == VmInformation.VmState.CUSTOMIZING || s == VmInformation.VmState.READY ||
                    s == VmInformation.VmState.ERROR || s == VmInformation.VmState.MAINTENANCE_ADMIN) {

                SVIConstants.SviOperationStatus rstatus = vmInfo.localSviOperationStatus();
                SVIConstants.SviOperationPolicy autoRefreshPolicy = vmInfo.localSviPendingAutoRefreshPolicy();


                // This cheap local check runs before the ADAM read. It keeps VMs that show a
                // scheduled or cancelling operation, or a pending auto-refresh, and that are not
                // in transition or already in the pending set.
                if ((rstatus != SVIConstants.SviOperationStatus.scheduled &&
                        rstatus != SVIConstants.SviOperationStatus.cancelling && autoRefreshPolicy == null) ||
                        vmInfo.isInTransition() || pendingOperationSet.isInSet(vmInfo.getVmPath())) {
                    continue;
                }

                VM vm;
                try {
                    vm = vmInfo.getAdamVm();
                    // The cached status is refreshed from ADAM before the stored values are
                    // re-checked below.
                    vmInfo.setVmSviOperationStatus(vm.getSviOperationStatus());
                } catch (Exception ex) {
                    log.error("Error getting VM " + vmInfo.getName() + " from ADAM:");
                    if (log.isDebugEnabled()) {
                        log.debug("Error getting VM " + vmInfo.getName() + " from ADAM:", ex);
                    }
                    continue;
                }

                // check to see whether we have reached the vc ic sysprep ngvc customizing vm creation limit
                // don't reach out to start IC finalize operation as it will again create 1 or more vm's in customizing state
                if (icSysprepCustomizingLimitReached && vm.getSviPendingOperation() != SVIConstants.SviOperation.finalize) {
                    continue;
                }

                // check to see if the stored state still indicates a scheduled or cancelling operation
                rstatus = vm.getSviOperationStatus();
                autoRefreshPolicy = vm.getSviPendingAutoRefreshPolicy();

                if (rstatus != SVIConstants.SviOperationStatus.scheduled && autoRefreshPolicy == null) {
                    // A cancel is started only while fewer than 64 local pending operations exist.
                    // Otherwise this VM gets no cancel in this pass.
                    if (rstatus == SVIConstants.SviOperationStatus.cancelling && PendingOperation.getLocalPOCount() < 64) {
                        PendingOperation.CancelRefitVm(this, poolInfo, vmInfo);
                    }
                    continue;
                }

                // Tagging is dispatched before any capacity check, so it never uses refit
                // capacity.
                if (startSheduledOperations(vmInfo, poolInfo, vm.getSviPendingOperation())) {
                    continue; //tagging operation scheduled
                }

                // Once capacity is found lacking it is not queried again in this pass. Archive
                // operations are judged by ArchiveNGVC capacity, which replaces the Refitting
                // result.
                if (hasRefitVmCapacity) {
                    hasRefitVmCapacity = hasCapacity("Refitting");
                    if (vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {
                        hasRefitVmCapacity = hasCapacity("ArchiveNGVC");
                    }
                }


                // Stop only when both refit capacity and the notification budget are used up.
                if (!hasRefitVmCapacity && notificationCapacity == vmsToNotify.size()) {
                    //no capacity for refit or notification
                    break; //nothing else to process even in this pool
                }

                // The ADAM state must also be one of the states accepted by the local check above.
                VM.VmState theVmState = vm.getState();
                if (theVmState != VM.VmState.READY && theVmState != VM.VmState.ERROR &&
                        theVmState != VM.VmState.CUSTOMIZING && theVmState != VM.VmState.MAINTENANCE && theVmState != VM.VmState.MAINTENANCE_ADMIN &&
                        theVmState != VM.VmState.MAINTENANCE_INTERNAL) {
                    continue; // vm is not in proper state to schedule/processing
                }

                // A future schedule date delays only explicitly scheduled operations. An
                // auto-refresh runs regardless of date.
                if (autoRefreshPolicy == null) {
                    // if the operation was scheduled for a certain date and that date is in the future, then skip it
                    Date scheduledTime = vm.getSviOperationSchedule();
                    if (scheduledTime != null && scheduledTime.after(currentTime)) {
                        continue;
                    }
                }

                boolean hasSessions = !vmInfo.isEmptyOrNoSessions();

                if (hasSessions) {
                    // A nextLogoff operation waits for the session to end. When the RDS
                    // maintenance feature is on, the machine is marked for maintenance, and each
                    // mark uses one rolling-refit slot.
                    if (autoRefreshPolicy == SVIConstants.SviOperationPolicy.nextLogoff ||
                            (autoRefreshPolicy == null && vm.getSviPendingOperationPolicy() != SVIConstants.SviOperationPolicy.immediate)) {
                        //scheduled nextLogoff for refit
                        //with no operation specified in PO or operation specified in PO but not to start immediately
                        if (CommonConfigCache.getInstance().isDisableRDSHostForMaintenanceFeatureEnabled()) {
                            //Change in machine status when rolling refit and nextLogoff feature enabled
                            if (refitVMforRolling > 0) {
                                vmInfo.changeMachineStatusForMaintenance(true);
                                --refitVMforRolling;
                            }
                        }
                        continue;
                    }

                    // check if we are using the notification mechanism
                    if (showLogoffMessage) {
                        // There are three cases. Queued but not yet marked is skipped. Not queued
                        // is collected for notification. Marked for logoff goes on toward refit.
                        if (vmInfo.isInNotificationQueue() && !vmInfo.isMarkedForLogoff()) {
                            // if the VM is in the notification queue then skip
                            // it
                            continue;
                        } else if (!vmInfo.isInNotificationQueue() && !vmInfo.isMarkedForLogoff()) {
                            // if it is not in the notification queue, then collect it for notification after the loop
                            if (notificationCapacity > vmsToNotify.size()) {
                                vmsToNotify.add(vmInfo);
                                // The first collected VM's operation decides how the queue is
                                // asked for spare room. A pending auto-refresh counts as refresh.
                                if (null == operation) {
                                    // cache the first operation type and use to determine capacity based on if its Refresh or OnDemand
                                    if (null != autoRefreshPolicy) {
                                        operation = SVIConstants.SviOperation.refresh;
                                    } else {
                                        operation = vm.getSviPendingOperation();
                                    }
                                }
                                continue;
                            } else {
                                // we don't have additional capacity, so skip to refit
                                if (!hasRefitVmCapacity) {
                                    // nothing else to process
                                    break;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            // the logoff message has been sent so we can reschedule the operation, if we have capacity for refit
                            if (hasRefitVmCapacity) {
                                // The mark is cleared only when refit capacity exists. Otherwise
                                // the VM stays marked and reaches the refit check below, which
                                // skips it.
                                vmInfo.setMarkedForLogoff(false);
                                if (log.isDebugEnabled()) {
                                    log.debug("VM " + vmInfo.getName()
                                            + " out of logoff notification queue and about to be scheduled. Extra time waited "
                                            + ((TimeUtil.getElapsedTimeMillis() - vmInfo.getTimeForLogoff()) / 1000)
                                            + " secs");
                                }
                            }
                        }
                    }
                }

                //rolling refit limit only applies if -
                //1. rolling refit is not disabled in the common config
                //2. rolling refit is enabled for this pool
                //3. vm has a sviOperationId
                //4. vm state is READY
                if (!rollingRefitDisabled && applyRollingRefit && vmInfo.getSviOperationId() != null && theVmState == VM.VmState.READY) {
                    // Each READY VM refitted under rolling refit uses one slot of the allowance.
                    if (refitVMforRolling > 0) {
                        --refitVMforRolling;
                    } else {
                        //skip this vm
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling refit limit exceed for pool: " + poolInfo.getName() + ". Resume when more VMs becomes ready.");
                        }
                        continue;
                    }
                }

                if (hasRefitVmCapacity) {
                    startSheduledMaintenance(vmInfo, poolInfo, false, vm.getSviPendingOperation());
                    // Counts only refits started in this loop. The notification sizing below
                    // relies on it.
                    refitsScheduled++;
                }

            }
        }

        // Notify any vm's for scheduling based on Notify Capacity
        // if logoff notification requested and queue is not full
        if (applyRollingRefit && !vmsToNotify.isEmpty() && poolInfo.getPoolType().isNgvcProvisioned() && poolInfo.isAutomatedInstantCloneFarm()) {
            // Rolling Refit (by Sending Logoff Notification) is only applied to automated instant clone farms
            int numToRemove = 0;
            // Trim the notification list to the rolling-refit allowance. For example, 5 collected
            // with an allowance of 2 removes 3.
            if (refitVMforRolling <= 0) {
                // no vm may be refitted, remove all except those with immediate maintenance
                numToRemove = vmsToNotify.size();
            } else if (refitVMforRolling < vmsToNotify.size()) {
                // need to remove rest in vmsToNotify for every rolling refit run
                numToRemove = vmsToNotify.size() - refitVMforRolling;
            }

            // immediate maintenance should not wait for rolling refit
            if (numToRemove > 0) {
                // Removal starts at the front of the priority-ordered list and skips VMs flagged
                // for immediate maintenance. Those are never removed, so more VMs than the
                // allowance can remain.
                for (Iterator<VmInformation> itr = vmsToNotify.iterator(); itr.hasNext(); ) {
                    if (!itr.next().getSviOperationFlags().isImmediateMaintenance()) {
                        itr.remove();
                        if (--numToRemove == 0) {
                            break;
                        }
                    }
                }
            }
        }

        if (!vmsToNotify.isEmpty()) {
            int additionalVmsToQueue = queryNotificationQueueForAdditionalSpace(
                    refitsScheduled, operation, gracefulTime);
            // Refits started in the loop count as queue slots, on top of what the queue reports as
            // spare. For example, 2 refits plus 3 spare lets the first 5 collected VMs be
            // notified.
            int sizeToQueue = refitsScheduled + additionalVmsToQueue;

            if (log.isDebugEnabled()) {
                log.debug("Number of vms we can surely queue=" + refitsScheduled +
                        " Additional capacity that the queue can take=" + additionalVmsToQueue);
            }

            if (sizeToQueue > 0) {
                // When the size equals the list size, subList takes the whole list, so both
                // branches agree.
                if (sizeToQueue > vmsToNotify.size()) {
                    //adjustment not required
                    addVmsToNotify(vmsToNotify, gracefulTime, logoffMsg);
                } else {
                    addVmsToNotify(vmsToNotify.subList(0, sizeToQueue),
                            gracefulTime, logoffMsg);
                }
            }
        }
    }

    /**
     * Always returns true once the logout operation has been started.
     */
    public boolean logoutSession(VmInformation vmInfo, final PoolInformation pool, final String sessionId) {
        PendingOperation.logoutSession(this, vmInfo, pool, sessionId);
        return true;
    }

    /**
     * Always returns true. Non-NGVC pools start nothing. Snapshot, finalize and archive have their
     * own operations. Any other operation resyncs persistent or up-front pools and deletes the VM
     * otherwise.
     */
    public boolean startSheduledMaintenance(VmInformation theVm, PoolInformation poolInfo, boolean hasSessions, SVIConstants.SviOperation sviOp) {
        // set the VM into maintenance mode
        if (poolInfo.getPoolType().isNgvcProvisioned()) {
            if ((poolInfo.isAutomatedInstantCloneFarm() || poolInfo.getPoolType().isPersistent()) && theVm.getVmState() == VM.VmState.READY) {
                try {
                    // A failed switch to maintenance is only logged. The maintenance operation
                    // still starts.
                    theVm.publishStateChange(VmInformation.VmState.MAINTENANCE);
                } catch (Exception e) {
                    log.warn("Unable to set VM " + theVm.getName() + " to maintenance mode");
                }
            }

            // start NGVC maintenance

            if (SVIConstants.SviOperation.ngvcSnapshot == sviOp) {
                log.trace("Invoking CreateSnapshotPO on vm {} for ngvcSnapshot op", new Object[]{theVm.getName()});
                PendingOperation.CreateSnapshot(this, poolInfo, theVm, false);
                return true;

            } else if (SVIConstants.SviOperation.finalize == sviOp) {
                log.trace("Invoking Finalize on vm {} ", new Object[]{theVm.getName()});
                PendingOperation.FinalizeCloneVm(this, poolInfo, theVm, false);
                return true;

            } else if (SVIConstants.SviOperation.archive == sviOp) {
                log.trace("Invoking ResyncNgvcVmPO on vm {} for archive op", new Object[]{theVm.getName()});
                PendingOperation.ResyncVm(this, poolInfo, theVm, true);
                return true;
            }

            // ngvc default maintenance operation
            if (poolInfo.getPoolType().isPersistent() || poolInfo.isUpFrontProvisioning()) {
                PendingOperation.ResyncVm(this, poolInfo, theVm, false);
            } else {
                PendingOperation.DeleteVm(this, poolInfo, theVm, false);
            }
        }

        return true;
    }

    /**
     * Returns true only when a tagging operation was started for an NGVC pool. The caller then
     * skips the VM.
     */
    public boolean startSheduledOperations(VmInformation theVm, PoolInformation poolInfo, SVIConstants.SviOperation sviOp) {
        // start NGVC operation
        if (poolInfo.getPoolType().isNgvcProvisioned() && SVIConstants.SviOperation.tagging == sviOp) {
            log.debug("Invoking TaggingPO on vm {}", new Object[]{theVm.getName()});
            TaggingPO.doStart(this, poolInfo, theVm);
            return true;
        }

        return false;
    }

    /**
     * Compare the captured current-config MachineId value to the current pool and message-security
     * related values for this machine.
     *
     * @param vmInfo VM to compare MachineId properties to.
     * @param currentMid MachineId instance representing the capture current configuration of the guest-agent.
     * @return New MachineId instance for given vm and pool, to join to the guest-agent if there are detectable
     * changes, else null.
     */
    private MachineId determineUpdateMachineId(VmInformation vmInfo, MachineId currentMid) {
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        MachineId expectedMid = new MachineId();
        DesktopTracker tracker = DesktopTracker.getInstance();

        // Add machine Dn
        String machineDn = vmInfo.getItemDn();
        String currentMachineDn = currentMid.get("vdi.broker.itemDn");

        expectedMid.put("vdi.broker.itemDn", machineDn);
        expectedMid.put("vdi.broker.poolDn", poolInfo.getItemDn());

        if (StringUtils.isNotEmpty(machineDn) && StringUtils.isNotEmpty(currentMachineDn)) {
            // The two DNs are compared ignoring case. A mismatch clears the VM's
            // message-security keys before the new config is built. An empty DN on either side
            // skips the check.
            if (!machineDn.equalsIgnoreCase(currentMachineDn)) {
                vmInfo.resetMessageSecurityKeys();
            }
        }
        // Calculate effective delete-machine-policy and singleUse, taking machine-held status into account.
        String deletePolicy = poolInfo.getVmDeletePolicy();
        boolean deleteOnUse = "deleteonuse".equalsIgnoreCase(deletePolicy);
        boolean isMachineHeld = tracker.isMachineHeld(vmInfo.getCn());
        // A held machine is never reported as single-use, whatever the pool policy.
        expectedMid.put("vdi.broker.singleuse", isMachineHeld ? false : deleteOnUse);
        expectedMid.put("vdi.broker.singleuse2", isMachineHeld ? false : poolInfo.isSingleUse());

        // Calculate useSVI, true if SVI provisioning is used
        boolean useSvi = poolInfo.getPoolType().isSviProvisioned() || poolInfo.getPoolType().isNgvcProvisioned();
        expectedMid.put("vdi.broker.useSvi", useSvi);
        
        // Calculate useSysprep, kept from the current configuration or derived from the customization spec
        boolean useSysprep;
        // Once the agent reports useSysprep, that value is kept. The customization spec decides it
        // only when the key is absent.
        if (null != currentMid && currentMid.containsKey("vdi.broker.useSysprep")) {
            useSysprep = currentMid.getBool("vdi.broker.useSysprep");
        } else {
            useSysprep = !StringUtils.isBlank(poolInfo.getVmTemplateCustomizationSpec());
        }
        expectedMid.put("vdi.broker.useSysprep", useSysprep);
        int disconnectTimeout = poolInfo.getVmDisconnectTimeout();
        expectedMid.put("vdi.broker.disconnecttimeout", disconnectTimeout);
        expectedMid.put("vdi.broker.brokers", thePoolManager.getVdmServersString());
        expectedMid.put("vdi.broker.asyncSessionSeconds", DesktopTracker.getInstance().getAsyncSessionSeconds());
        expectedMid.put("vdi.broker.dedicatedPool", poolInfo.getPoolType().isPersistent());

        //add mirage server url
        expectedMid.put("vdi.broker.mirageServerUrl", vmInfo.getEffectiveMirageServerURL());
        //add vmops server url
        expectedMid.put("vdi.broker.vcopsServerUrl", vmInfo.getEffectiveVCOpsServerURL());
        // Calculate message-security status from the available MessageSecurityHandler instance, if any.
        MessageSecurityHandler msHandler = JMSMessageSecurity.getHandler();
        String brokerPublicKey = null, brokerPublicKeyHash = null;
        if (null != msHandler) {
            // Hash the broker public-key, to represent it more compactly in the MachineId instance. The
            // actual public-key will only be included if there is a mismatch between what the agent has,
            // and the expected values.
            brokerPublicKey = msHandler.getBrokerPublicKeyString();
            brokerPublicKeyHash = JMSMessageSecurity.stringToConfigurationHash(brokerPublicKey);
        }
        String[] agentPrivateKey = null;
        // Without a handler or a broker key hash, no MachineId update is produced at all, even if
        // pool settings differ.
        if (null == msHandler || null == brokerPublicKeyHash) {
            log.debug("Missing Message Security Configuration: no message security configuration being used");
            return null;
        }
        
        MessageSecurityHandler.MSSecMode mode = msHandler.getMode();
        MessageSecurityHandler.MSSecLevel level = msHandler.getLevel();
        // An ENHANCED handler mode is passed to the agent as ON unless the level is ENHANCED or
        // PENDING_ENHANCED.
        if ((mode == MessageSecurityHandler.MSSecMode.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED)) {
            // Downgrade guest-agent mode to ON, if agent is not at ENHANCED level
            mode = MessageSecurityHandler.MSSecMode.ON;
        }
        expectedMid.put("vdi.broker.msMode", mode.toString());

        expectedMid.put("vdi.broker.agentIdentity", vmInfo.getIdentity());

        agentPrivateKey = vmInfo.getPrivateKey();
        expectedMid.put("vdi.broker.agentPrivateKeyHash", agentPrivateKey == null ? "" : agentPrivateKey[1]);
        expectedMid.put("vdi.broker.brokerPublicKeyHash", brokerPublicKeyHash);

        String maxSessions = vmInfo.getMaximumSessions();
        if (maxSessions != null) {
            expectedMid.put("vdi.broker.maxSessions", maxSessions);
        }

        //application remoting settings
        expectedMid.put("vdi.broker.appRemotingEnabled", poolInfo.isApplicationRemotingEnabled());

        //empty session related settings
        expectedMid.put("vdi.broker.emptySessionTimeout", poolInfo.getEmptySessionTimeout());
        expectedMid.put("vdi.broker.emptySessionLogoff", poolInfo.getEmptySessionLogoff());
        //preLaunch session related settings
        expectedMid.put("vdi.broker.preLaunchSessionTimeout", poolInfo.getPreLaunchSessionTimeout());
        expectedMid.put("vdi.broker.cloudChannelConfigData", cloudChannelConfigData);
        // If no effective differences between the current configuration and the
        // properties that have been set above, then
        // just return, as no update is required.
        if (expectedMid.equivalent(currentMid)) {
            return null;
        }
        //adding the full keys since the configuration has to be updated
        expectedMid.put("vdi.broker.agentPrivateKey", agentPrivateKey == null ? "" : agentPrivateKey[0]);
        expectedMid.put("vdi.broker.brokerPublicKey", brokerPublicKey);
        expectedMid.put("vdi.broker.agentPrivateKeyHash", agentPrivateKey == null ? "" : agentPrivateKey[1]);
        return expectedMid;
    }

    /**
     * Compare the supplied current VM configuration with the expected configuration generated from the current
     * pool and the agent identity. If they differ, or screen DMA configuration is required, a configure
     * operation is started for the VM.
     *
     * @param vmInfo VM to configure from VDM.
     * @param currentConfig String supplying the captured reported MachineId values from the guest-agent.
     * @param brokerPublicKey BrokerPublicKey used by the guest-message-security mechanism.
     * @param brokerPublicKeyHash hash of the brokerPublicKey parameter.
     * @return true if the MachineId configuration changed, else false.
     */
    private boolean reconfigureVm(VmInformation vmInfo, String currentConfig, String brokerPublicKey, String brokerPublicKeyHash) {

        if (vmInfo == null) {
            if (log.isTraceEnabled()) {
                log.trace("Not configuring, null vmInfo provided");
            }
            return false;
        }
        // Get the expected configuration based on the expected agent identity and pool configuration
        MachineId currentMid = new MachineId(currentConfig);
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        if (poolInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("Not configuring " + vmInfo.getName() + " (" + vmInfo.getFormattedIpHostNumber() + ") as it is being removed");
            }
            return false;
        }
        MachineId expectedMid = determineUpdateMachineId(vmInfo, currentMid);
        boolean isMachineIdChanged = true;

        if (null == expectedMid) {
            isMachineIdChanged = false;
        }

        // Screen DMA config needs the global switch, the pool setting and the per-VM decision. FSR
        // is considered only when DMA config is required.
        boolean isScreenDMAConfigRequired = thePoolManager.isEnableScreenDMA() && poolInfo.isScreenDMAManaged() && (determineEnableScreenDMA(vmInfo));
        boolean isFSRRequired = isScreenDMAConfigRequired && determineScreenDMARequireFSR(vmInfo);

        if (isMachineIdChanged || isScreenDMAConfigRequired) {
            if (log.isDebugEnabled()) {
                // configuration contents are not logged, as they carry the agent private key
                log.debug("Configuring " + vmInfo.getName() + " (" + vmInfo.getFormattedIpHostNumber() + ")");
            }

            String configureString = null;
            // When only screen DMA config is needed, the configure operation gets a null config
            // string.
            if (expectedMid != null) {
                // Expected values are merged over the reported ones. The result is stored as the
                // VM's current config.
                configureString = currentMid.merge(expectedMid).toString();
                vmInfo.setCurrentConfig(configureString);
            }

            PendingOperation.ConfigureVm(this, poolInfo, vmInfo, configureString, false, isScreenDMAConfigRequired, isFSRRequired);
        }
        // Reports only a MachineId change. A configure started only for screen DMA still returns
        // false.
        return isMachineIdChanged;
    }

    /**
     * allow hpet settings information for all vms with a version higher than specified here
     */
    private int allowHpetFromVmVersion = Integer.MAX_VALUE;

    private boolean allowHpet = true;

    
    
    // class members

    /**
     * Together with allowHpet=false, this is the HW version from which HPET is left alone.
     */
    
    /**
     * Does an initial configuration of this VM.
     * This includes checking and possibly updating the machine id, the HPET setting
     * and the screen DMA setting.
     * @param vmInfo to configure
     */
    public void configureVm(VmInformation vmInfo) {
    	try {
            // Determine the current MID from the VM.
    		ManagedObjectReference vmRef = new ManagedObjectReference();
    		vmRef.setValue(vmInfo.getMoid());
    		vmRef.setType("VirtualMachine");
    		
    		// The order of these names must match the propValues indexes read below.
    		String[] propNames = {"config.extraConfig[\"machine.id\"].value", "config.version",
    				"config.extraConfig[\"hpet0.present\"].value"};
            Object[] propValues = serviceConnection25.getProperties(vmRef, propNames);
            String currentConfig = (String) propValues[0];
            String vmVersionStr = (propValues[1] instanceof String) ? (String) propValues[1] : null;
            // An absent HPET value counts as enabled, so a VM with no hpet0.present entry is still
            // reconfigured to disable it.
            String currentHpetValue = (propValues[2] instanceof String) ? (String) propValues[2] : "true";

            boolean isEnableScreenDMA = thePoolManager.isEnableScreenDMA() &&
                    determineEnableScreenDMA(vmInfo) && vmInfo.getPoolInformation().isScreenDMAManaged();

            // The three maps use distinct keys, so putAll never overwrites an earlier entry.
            Map<String, String> extraConfig = this.getMachineIdExtraConfig(vmInfo, currentConfig);
    		extraConfig.putAll(this.getHpetExtraConfig(vmInfo.getPoolInformation().getName(),
    				vmInfo.getVmPath(), vmVersionStr, currentHpetValue));
    		extraConfig.putAll(getScreenDmaExtraConfig(isEnableScreenDMA));
    		
    		// With nothing to change, the VM is not reconfigured and is not marked configured.
    		if (!extraConfig.isEmpty()) {
    			if (log.isDebugEnabled()) {
                    log.debug("Pool " + vmInfo.getPoolInformation().getName() + "::Configuring VM " + vmInfo.getVmPath());
                }

    			try {
                    VmController25 vmController = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(), serviceConnection25);
    				vmController.setExtraConfig(extraConfig, null);
    				// The VM is marked configured only after setExtraConfig returned without a
    				// VmException25.
    				vmInfo.setConfigured(true);
                    if (log.isDebugEnabled()) {
                        log.debug("Initial configuration on VM " + vmInfo.getVmPath() + " succeeded. " + extraConfig);
                    }
                    // The event is sent only when the recorded state was unset or disabled, so
                    // repeated successful passes do not repeat it.
                    if (isEnableScreenDMA && vmInfo.isScreenDMAConfigUnsetOrDisabled()) {
                        Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIGURED);
                        event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
                        event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
                        event.put(EventAttribute.PROP_POOL_ID, vmInfo.getPoolInformation().getName());
                        events.send(event);
                    }
                    vmInfo.setScreenDMAConfig(true);
    			} catch (VmException25 e) {
                    log.warn("Problem initial configuring VM " + vmInfo.getVmPath() + ": " + e.getMessage());
                    // The state is recorded as false after the failure event, so a further failure
                    // does not send the event again.
                    if (isEnableScreenDMA && vmInfo.isScreenDMAConfigUnsetOrEnabled()) {
                        Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIG_FAILED);
                        event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
                        event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
                        event.put(EventAttribute.PROP_POOL_ID, vmInfo.getPoolInformation().getName());
                        events.send(event);
                        vmInfo.setScreenDMAConfig(false);
                    }
    			}
    		}
    	} catch (Exception e) {
            // Any other failure leaves the configured flag unset, so the VM is retried on a later
            // pass.
            log.warn("Initial configuration on VM " + vmInfo.getVmPath() + " failed (" + e.getMessage() + "). Will retry by VC driver.", e);
    	}
    }

	/**
	 * Also stores the merged machine ID on vmInfo when a change is needed. Returns an empty map
	 * otherwise.
	 */
	public Map<String, String> getMachineIdExtraConfig(VmInformation vmInfo,
			String currentConfig) {
		// Determine whether we have changed / need to change the Machine ID.
        Map<String, String> extraConfig = new HashMap<>();
		MachineId currentMid = new MachineId(currentConfig);
		MachineId expectedMid = this.determineUpdateMachineId(vmInfo, currentMid);

		// A null result from determineUpdateMachineId means the machine ID needs no change.
		if (expectedMid != null) {
            // Merge any values from the current Machine ID and the new config values that we expect to set.
            vmInfo.setCurrentConfig(currentMid.merge(expectedMid).toString());
            extraConfig.put("machine.id", vmInfo.getCurrentConfig());
        }
		return extraConfig;
	}

	/**
	 * Returns hpet0.present=false only when HPET is disallowed, the version is in range and HPET
	 * is not already off. Otherwise returns an empty map.
	 */
	public Map<String, String> getHpetExtraConfig(String poolName,
			String vmPath, String vmVersionStr, String currentHpetValue) {
		Map<String, String> extraConfig = new HashMap<>();
		if (!allowHpet) {
			int vmVersion = VCUtils.getVmVersionInt(vmVersionStr);
			// Only HW 8 and later are touched, and only up to the configured cut-off. With the
			// default cut-off of Integer.MAX_VALUE, every version from 8 up is affected. With a
			// cut-off of 13, versions 8 to 12 are affected.
			if (vmVersion >= DISABLE_HPET_FROM_VM_VERSION && vmVersion < allowHpetFromVmVersion) {
				// The match ignores case. Any other value, including "true", is overwritten with
				// "false".
				if ("false".equalsIgnoreCase(currentHpetValue)) {
					// HPET already disabled; do nothing
					if(log.isTraceEnabled()) {
						log.trace("Pool " + poolName + "::VM " + vmPath + " already has HPET disabled");
					}
				} else {
					extraConfig.put("hpet0.present", "false");
				}
            }
		}
		return extraConfig;
	}

	public Map<String, String> getScreenDmaExtraConfig(boolean isEnableScreenDMA) {
		Map<String, String> extraConfig = new HashMap<>();
        if (isEnableScreenDMA) {
            // Only ever sets TRUE; screen DMA is never switched off from here.
            extraConfig.put("svga.enableScreenDMA", "TRUE");
        }
		return extraConfig;
	}
    
    /**
     * Determine the extra config values that need to be persisted on the VM to match
     * the pool data from LDAP
     * @param vmInfo the VM to check
     * @return the SVGA and page sharing changes; empty if no update is needed or the
     * VM could not be checked
     */
    public PendingOperation.ExtraConfigChanges getUpdatedExtraConfig(VmInformation vmInfo) {
    	PendingOperation.ExtraConfigChanges updatedExtraConfig = new PendingOperation.ExtraConfigChanges();
    	StringBuilder sb = new StringBuilder("VM[");
    	// A null vmInfo yields empty changes rather than null.
    	if (vmInfo == null) {
    		if (log.isTraceEnabled()) {
    			log.trace("getUpdatedExtraConfig - didn't run as vmInfo wasn't provided.");
    		}
    		return updatedExtraConfig;
    	} else {
    		sb.append("name:").append(vmInfo.getName());
    		sb.append(",moid:").append(vmInfo.getMoid());
    		sb.append("] ");
    		sb.append(vmInfo.getNormalizedItemDn());
    	}
    	String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            // A VM missing from the cache yields empty changes.
            return updatedExtraConfig;
        }

        updatedExtraConfig.addSvgaChanges(
        		getUpdatedSVGAExtraConfig(vmInfo.getExtraConfig(), vmLog, vm, null, false) );
        updatedExtraConfig.addPageShareChanges(
                getUpdatedPageShareExtraConfig(vmInfo, vmLog, vm));
    	
    	return updatedExtraConfig;
    }
    
    /**
     * Determine whether we need to enable the ScreenDMA extra config on the VM.
     * This is the case when the cached VM does not have its ScreenDMA extra config
     * option set to true.
     *
     * @param vmInfo provide vm information needed to determine the update
     * @return true if ScreenDMA extra config option should be enabled
     */
    public boolean determineEnableScreenDMA(VmInformation vmInfo) {
        if (vmInfo == null) {
            if (log.isTraceEnabled()) {
                log.trace("getEnableScreenDMAExtraConfig - didn't run as vmInfo wasn't provided.");
            }
            return false;
        }
        StringBuilder sb = new StringBuilder("VM[");
        sb.append("name:").append(vmInfo.getName());
        sb.append(",moid:").append(vmInfo.getMoid());
        sb.append(']');
        String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            return false;
        }

        String screenDMA = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.SVGA_ENABLE_SCREEN_DMA);

        boolean isEnableScreenDMA = false;

        // Null, or any value other than "true" (ignoring case), means screen DMA still has to be
        // enabled.
        if (screenDMA == null || !screenDMA.equalsIgnoreCase("true")) {

        	log.debug( "For VM: "+vm.getName() +
        			" vmInfo: "+vmInfo.getName() +
        			" running on ESX: "+vm.getSummaryRuntimeHost() +
        			" ScreenDMA extra config option value: "+screenDMA);

	            isEnableScreenDMA = true;
        }

       return isEnableScreenDMA;
    }

    /**
     * Determine whether screen DMA require FSR is to be set based on the current host version
     * @param vmInfo provide vm information needed to determine the update
     * @return true if the VM is powered on and its host version is later than 6.0
     */
    public boolean determineScreenDMARequireFSR(VmInformation vmInfo) {
        // A powered-off VM returns false without any cache lookup.
        if (!vmInfo.isPoweredOn()) {
            return false;
        }

        StringBuilder sb = new StringBuilder("VM[");
        sb.append("name:").append(vmInfo.getName());
        sb.append(",moid:").append(vmInfo.getMoid());
        sb.append(']');
        String vmLog = sb.toString();

        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            return false;
        }

        String hostMoid = vm.getSummaryRuntimeHost();

        boolean isFSRRequired = false;

        try {
            CachedHostSystem hostcache = CachedHostSystem.get(guid, hostMoid);
            String hostVer = hostcache.getConfigProductVersion();

            if(log.isDebugEnabled()) {
                log.debug("Current host version for VM " + vmLog + " is: " + hostVer);
            }
            // The host version must compare strictly greater than "6.0". A failed lookup below
            // leaves the result false.
            isFSRRequired = VCUtils.compareVersions("6.0", hostVer) < 0;
        }
        catch (NotInCacheException e) {
            log.error("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog);
            if (log.isDebugEnabled()) {
                log.debug("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog, e);
            }
        }
        catch (Exception e) {
            log.error("Could not check host version for settings ScreenDMA config option for " + vmLog  + ". " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Could not check host version for settings ScreenDMA config option for " + vmLog, e);
            }
        }

        return isFSRRequired;

    }

    /**
     * Calculator class which computes the Hardware Version 11 video memory parameters
     * (vramSize and graphicsMemoryKB) for a VM.
     */
    private static class HW11GraphicsMemoryCalculator {
        private final long vramSize;
        private final long graphicsMemoryKB;

        /**
         * Constructor accepting all required parameters from LDAP.
         *
         * @param totalMemory the amount of memory in kilobytes that is configured for the VM
         * @param maxVramForHost host specific maximum of vram - depends on host version and vm hw version
         */
        private HW11GraphicsMemoryCalculator(long totalMemory, long maxVramForHost) {
            // Values are in KB. With totalMemory 131072 (128 MB) and a 262144 limit, vramSize is
            // 131072 and graphicsMemoryKB is 4 x 131072 = 524288. With totalMemory 32768, 4x gives
            // 131072, which is raised to the 262144 floor. With totalMemory 1048576, vramSize is
            // capped at 262144 and 4x (4194304) is cut to 2097152.
            long vramSize = Math.min(totalMemory, maxVramForHost);

            vramSize = GraphicsMemoryUtil.roundTo64KBoundary(vramSize);

            // graphicsMemoryKB is four times the total memory, at least 256 MB
            long graphicsMemoryKB = Math.max(totalMemory * 4, (1024 * 256));
            // and at most 2 GB
            graphicsMemoryKB = Math.min(graphicsMemoryKB, MAX_GRAPHICS_MEMORY);
            // Keeps graphicsMemoryKB >= vramSize. Callers in this class pass limits of at most 256
            // MB, and that never exceeds the 256 MB floor, so only a larger maxVramForHost can
            // reach this branch.
            if(graphicsMemoryKB < vramSize) {
                log.warn("The calculated value of graphicsMemoryKB (" + graphicsMemoryKB +
                        ") is less than vramSize (" + vramSize + ")");
                graphicsMemoryKB = vramSize;
            }
            graphicsMemoryKB = GraphicsMemoryUtil.roundTo4096KBoundary(graphicsMemoryKB);
            this.vramSize = vramSize;
            this.graphicsMemoryKB = graphicsMemoryKB;
        }

        private long getVramSize() {
            return vramSize;
        }
        private long getGraphicsMemoryKB() {
            return graphicsMemoryKB;
        }
    }

    public Map<String, String> getSVGAExtraConfigForNgvc(String masterVmMoid, PoolInformation poolInfo, String targetHostMoid) {
    	Map<String, String> updatedExtraConfig = new HashMap<>();
    	StringBuilder sb = new StringBuilder("Pool [");
    	sb.append("name:").append(poolInfo.getName());
    	sb.append(']');
		String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, masterVmMoid);
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            // A master VM missing from the cache yields an empty map. Disabled or absent SVGA
            // config yields null from the call below.
            return updatedExtraConfig;
        }
        
    	return getUpdatedSVGAExtraConfig(poolInfo.getExtraConfig(), vmLog, vm, targetHostMoid, true);
    }
    
    /**
     * Determine the SVGA extra config to set on a VM from the LDAP extra config.
     *
     * @param cachedLdapExtraConfig extra config from LDAP, not modified
     * @param vmLog VM description used in log messages
     * @param vm - Master parent cached VM
     * @param targetHostMoid - Host MOID of host on which we are considering linked clone deployment or  
     *                         reconfiguration for an instant clone.  Provide null if this is not needed
     *                         otherwise the host will be picked from vm summary runtime host key
     * @param isNgvc - return the adjusted LDAP extra config without comparing it to the VM
     * @return the extra config to set, or null if no update is needed
     */
	private Map<String, String> getUpdatedSVGAExtraConfig(Map<String, String> cachedLdapExtraConfig, String vmLog, CachedVirtualMachine vm, String targetHostMoid, boolean isNgvc) {
	
    	/*
    	 * Return a null Map for safety, if SVGA config checks or updates 
    	 * are explicitly disabled
    	 */
    	if (disableSvgaConfig) {
    		if (log.isTraceEnabled()) {
    			log.trace("SVGA extraConfig checks explicitly disabled for this VC for " + vmLog);
    		}
    		return null;
    	}
    	
        // Both the disabled case above and an absent or empty LDAP config mean no SVGA change
        // (null).
        if (cachedLdapExtraConfig == null || cachedLdapExtraConfig.size() == 0) {
        	if (log.isTraceEnabled()) {
        		log.trace("getUpdatedExtraConfig - no extraConfig defined for " + vmLog);
        	}
            return null;
        }
        
        // We shouldn't change the cachedLdapExtraConfig our input map, so create our own
        Map<String, String> ldapExtraConfig = new HashMap<>(cachedLdapExtraConfig);
        
        /*
         * Determine if the user requested 3D and note the host version
         */
        Boolean is3dEnabledLdap = Boolean.parseBoolean(ldapExtraConfig.get("mks.enable3d"));
        // A target host, when given, takes precedence over the host the VM is running on.
        String hostMoid = (targetHostMoid != null) ? targetHostMoid : vm.getSummaryRuntimeHost();
        boolean hostEarlierThan5_0 = false;
        boolean hostLaterThanOrEqualTo5_1 = false;
        boolean hostLaterThanOrEqualTo6_0 = false;
        boolean hostLaterThanOrEqualTo7_0 = false;
        String hostVer = "unknown";
        // If the host MOID is missing or the lookup fails, every host flag stays false. The VM
        // then gets the 128 MB default limit, no HW 11 handling and no pre-5.0 3D override.
        if (hostMoid != null) {
            try {
                CachedHostSystem hostcache = CachedHostSystem.get(guid, hostMoid);
                hostVer = hostcache.getConfigProductVersion();
                // True only when "5.0" compares greater than the host version.
                hostEarlierThan5_0 = VCUtils.compareVersions("5.0", hostVer) == 1;
                hostLaterThanOrEqualTo5_1 = VCUtils.compareVersions("5.1", hostVer) <= 0;
                hostLaterThanOrEqualTo6_0 = VCUtils.compareVersions("6.0", hostVer) <= 0;
                hostLaterThanOrEqualTo7_0 = VCUtils.compareVersions("7.0", hostVer) <= 0;
            }
            catch (NotInCacheException e) {
                log.error("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog);
                if (log.isDebugEnabled()) {
                    log.debug("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog, e);
                }
            }
            catch (Exception e) {
                log.error("Could not check host version for video settings compatibility for " + vmLog  + ". " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Could not check host version for video settings compatibility for " + vmLog, e);
                }
            }
        } else {
            log.error("Could not check host version for video compatibility, no host MOID cached for " + vmLog + " will assume pre 5.0");
        }
        
        // Pre-5.0 hosts cannot use 3D, so it is switched off and fixed display limits are put in
        // its place.
        if (is3dEnabledLdap && hostEarlierThan5_0) {
            ldapExtraConfig.put("mks.enable3d", "false");
            ldapExtraConfig.put("svga.numDisplays", "4");
            ldapExtraConfig.put("svga.maxWidth", "10240");
            ldapExtraConfig.put("svga.maxHeight", "3200");
            
            if (log.isTraceEnabled()) {
                log.trace("Ignoring 3D LDAP setting, not supported by " + hostVer + " hosts for " + vmLog);
            }
        }

        /*
         * Determine if the current VM version is higher than 8, 10 and 16.  
         */
        String vmVersion = vm.getConfigVersion();
        boolean vmLaterThanV16 = false;
        boolean vmLaterThanV8;
        boolean vmLaterThanV10;
        // A blank version leaves all three flags false, so the VM is handled like HW 8.
        if (StringUtils.isBlank(vmVersion)) {
            log.error("Could not check VM version for video compatibility, no version cached for " + vmLog + " will assume version 8");
            vmLaterThanV8 = false;
            vmLaterThanV10 = false;
        } else {
            vmLaterThanV8 = VCUtils.getVmVersionInt(vmVersion) > VM_VERSION_8;
            vmLaterThanV10 = VCUtils.getVmVersionInt(vmVersion) > VM_VERSION_10;
            vmLaterThanV16 = VCUtils.getVmVersionInt(vmVersion) > VM_VERSION_16;
        }
        
        /*
         * Pick the maximum VRAM size from the host and VM versions. 
         */
        boolean needUpdate = false;
        // Limits are in KB and checked newest first. A 7.0+ host with HW above 16 gets 256 MB. A
        // 6.0+ host with HW 11 to 16 gets 128 MB, even though the 5.1/HW-above-8 condition also
        // holds for it. Only older combinations reach the 1 GB limit. Reordering these branches
        // changes the limit for HW 11+ VMs.
        long maxVramSize = MAX_VRAM;
        if(hostLaterThanOrEqualTo7_0 && vmLaterThanV16){
            maxVramSize = MAX_VRAM_7_0_HOST;
        } else if (hostLaterThanOrEqualTo6_0 && vmLaterThanV10) {
            maxVramSize = MAX_VRAM_6_0_HOST;
        } else if (hostLaterThanOrEqualTo5_1 && vmLaterThanV8){
            maxVramSize = MAX_VRAM_5_1_HOST;
        }

        // HW 11 specifics
        if(hostLaterThanOrEqualTo6_0 && vmLaterThanV10 && enableGraphicsMemoryConfig) {
            // -- Note that the graphicsMemoryKB setting is only used when the VMware hardware version is greater than 10.

            // if the config already contains graphicsMemoryKB, then assume it's a good value
            if(ldapExtraConfig.containsKey("svga.graphicsMemoryKB")){
                if(log.isTraceEnabled()){
                    log.trace("Using LDAP value of graphicsMemoryKB for " + vmLog);
                }
            } else {
                String ldapValue = ldapExtraConfig.get("svga.vramSize");
                // An absent or empty vramSize adds neither key. A non-numeric one leaves the map
                // as it is.
                if (StringUtils.isNotEmpty(ldapValue)) {
                    try {
                        long ldapRamSize = Long.parseLong(ldapValue);
                        if(log.isTraceEnabled()){
                            log.trace("Calculating graphicsMemoryKB for " + vmLog );
                        }
                        // This limit depends only on the host version, unlike maxVramSize above,
                        // which also needs HW above 16 for 256 MB.
                        long graphicsMemoryLimit = hostLaterThanOrEqualTo7_0 ? (1024*256) : (1024*128);
                        HW11GraphicsMemoryCalculator calc = new HW11GraphicsMemoryCalculator(ldapRamSize, graphicsMemoryLimit);
                        ldapExtraConfig.put("svga.vramSize", Long.toString(calc.getVramSize()));
                        ldapExtraConfig.put("svga.graphicsMemoryKB", Long.toString(calc.getGraphicsMemoryKB()));
                    } catch (NumberFormatException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to calculate HW11 settings: ldapValue=" + ldapValue + " (not a valid number) " + vmLog);
                        }
                    }
                }
            }
        }

        // NGVC gets the adjusted LDAP map without comparing it to the VM. The map is non-null and
        // non-empty here.
        if (isNgvc) {
        	return ldapExtraConfig;
        }
        
        Long svgaVramSize = vm.getSvgaVramSize();
        if (null != svgaVramSize) {
            // The cached value is rounded the same way as the calculated one, so rounding alone
            // does not cause an update.
            svgaVramSize = GraphicsMemoryUtil.roundTo64KBoundary(svgaVramSize);
        	needUpdate = checkVideoConfigRamValueChanged(String.valueOf(svgaVramSize), ldapExtraConfig, "svga.vramSize", 6, maxVramSize, vmLog);
        }

        // Checks stop at the first difference; any single difference returns the whole map.
        if (!needUpdate && hostLaterThanOrEqualTo6_0 && vmLaterThanV10 && enableGraphicsMemoryConfig) {
            // HW11 specifics
            Long graphicsMemoryKB = vm.getVideoCardGraphicsMemorySizeInKB();
            if (null != graphicsMemoryKB) {
                graphicsMemoryKB = GraphicsMemoryUtil.roundTo4096KBoundary(graphicsMemoryKB);
                needUpdate = checkVideoConfigRamValueChanged(String.valueOf(graphicsMemoryKB), ldapExtraConfig, "svga.graphicsMemoryKB", 12, MAX_GRAPHICS_MEMORY, vmLog);
            } 
        } 
        
        if (!needUpdate) {
            for (Map.Entry<CachedVirtualMachine.ExtraConfig, String> monitoredConfig : monitoredExtraConfigs.entrySet()) {
                needUpdate = checkVideoConfigValueChanged(vm.getExtraConfig(monitoredConfig.getKey()), ldapExtraConfig, monitoredConfig.getValue(), vmLog);

                if (needUpdate) {
                    break;
                }
            }
        }

        if (!needUpdate) {
            return null;
        }

        // The full adjusted LDAP map is returned, not only the keys that differ.
        return ldapExtraConfig;
    }

    /**
     * Determine whether the page sharing salt on the VM needs to be updated.
     *
     * @param vmInfo the VM to check
     * @param vmLog VM description used in log messages
     * @param vm the cached VM
     * @return the salt extra config to set, or null if no update is needed
     */
    private Map<String, String> getUpdatedPageShareExtraConfig(VmInformation vmInfo, String vmLog, CachedVirtualMachine vm) {
        /*
         * Return a null Map for safety, if sched.mem.pshare.salt extraConfig checks or updates
         * are explicitly disabled
         */
        if (disablePageShareConfig) {
            if (log.isTraceEnabled()) {
                log.trace("Page Sharing extraConfig checks explicitly disabled for this VC for " + vmLog);
            }
            return null;
        }

        PoolInformation pi = vmInfo.getPoolInformation();
        // A VM without pool information gets no salt change.
        if (pi == null) {
            return null;
        }

        String requiredSalt = pi.getPoolTpsSalt();
        // With no pool salt, each VM uses its own lower-cased cn.
        if (requiredSalt == null) {
            requiredSalt = vmInfo.getCn().toLowerCase();
        }
        String actualSalt = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.SCHED_MEM_PSHARE_SALT);
        /*
         * No need to update if the expected salt equals the existing one
         * or if both are empty
         * either null
         * or blank string
         */
        if (StringUtils.equals(requiredSalt, actualSalt) || (StringUtils.isEmpty(requiredSalt) && StringUtils.isEmpty(actualSalt))) {
            return null;
        }
        // we need to update the value
        Map<String, String> updatedPageShareExtraConfig = new HashMap<>(1);
        updatedPageShareExtraConfig.put("sched.mem.pshare.salt", requiredSalt);
        return updatedPageShareExtraConfig;
    }
    

   /**
 * Driver for a VC. It holds the VC and PBM connections and settings refreshed from LDAP. It also
 * checks whether video settings in LDAP differ from the VM's values in VC.
 */
    //Driver delay time for allowing the VM recently added to pool to be discovered by VC cache

    /**
     * The value is in milliseconds, so the default of 90000 is 90 s.
     */
    // Timeout for NGVC clone post barrier timeout default - 1hour.


    //Delay for the CBRC onError check
    //Retry delay after an "incomplete CBRC configuration" error

    /**
     * These defaults match those in updateGlobalSettings, so no change is logged unless LDAP
     * supplies a different value.
     */

    // global auto-recovery disabled

    /**
     * MAX_VALUE means no VM version passes the check until LDAP sets a lower version.
     */

    //Indicates how long after controller startup to ensure pool power ops are only protected from getting undone.
    /**
     * Controls whether VMs will be created with HPET or not.
     */
    /**
     * Checks whether the LDAP video RAM value, rounded to the granularity and capped at
     * the maximum, differs from the VC value. A capped value is written back to the map.
     */
    private boolean checkVideoConfigRamValueChanged(String vcValue, Map<String, String> ldapExtraConfig, String ldapKey, int granularityPower2, long maxNewValue, String vmLog) {
        String newValue = ldapExtraConfig.get(ldapKey);
        // isEmpty covers both null and "", so nothing past this point sees an empty LDAP value. A
        // whitespace-only value still gets through.
        if (StringUtils.isEmpty(newValue)) {
            if (log.isTraceEnabled()) {
                log.trace("Checking extraConfig - value in LDAP is empty for "+ldapKey+" will assume no change needed for "+vmLog);
            }
            return false;
        }

        if (vcValue != null) {
            // Because newValue is non-empty here, this only matches when it is whitespace and VC
            // is blank too.
            if (StringUtils.isBlank(newValue) && StringUtils.isBlank(vcValue)) {
                return false;
            }
            long newRamSize;
            try {
                newRamSize = Long.parseLong(newValue);
            } catch (NumberFormatException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to compare settings for "+ldapKey+": ldapValue=" + newValue + " (not a valid number), vcValue=" + vcValue+" for "+vmLog);
                }
                return false;
            }

            long vcRamSize;
            try {
                vcRamSize = Long.parseLong(vcValue);
            } catch (NumberFormatException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to compare settings for "+ldapKey+": ldapValue=" + newValue + ", vcValue=" + vcValue+" (not a valid number) for "+vmLog);
                }
                return false;
            }

            // Only negatives are rejected here; zero is allowed through to rounding and
            // comparison.
            if (newRamSize < 0) {
                if (log.isDebugEnabled()) {
                    log.debug("LDAP value for "+ldapKey+" is illegal: ldapValue=" + newValue+" for "+vmLog);
                }
                return false;
            }

            // LDAP vram size may not match VC vram size if it isn't a multiple of the granularity (E.g. if it has been manually tampered with in LDAP or in VC)
            // so for comparison purposes round this value to desired granularity level
            newRamSize = GraphicsMemoryUtil.roundToBoundary(newRamSize, granularityPower2);

            if (log.isTraceEnabled()) {
                log.trace("Checking extraConfig ("+ldapKey+") - vcValue=" + vcValue + ", ldapValue=" + newValue+", rounded to "+newRamSize+" for "+vmLog);
            }

            if (newRamSize > maxNewValue) {
                // The capped value is written back into the caller's map, so later use of that map
                // sees the capped value and not the raw LDAP value.
                ldapExtraConfig.put(ldapKey, maxNewValue+"");
                // The warning is skipped when VC already holds the cap, so an oversized LDAP value
                // that keeps being capped does not log on every pass.
                if(maxNewValue != vcRamSize) {
                    // Values are divided by 1024 to log MB, so they are taken as KB. For example,
                    // a cap of 262144 logs as 256MB.
                    log.warn(ldapKey+" cannot be greater than "+(maxNewValue / (1<<10))+"MB, was: "+(newRamSize / (1<<10))+"MB, value has been capped for "+vmLog);
                }
                newRamSize = maxNewValue;
            }

            // The comparison uses the rounded and capped value. An LDAP value above the cap counts
            // as unchanged when VC already holds exactly the cap.
            return newRamSize != vcRamSize;
        } else {
            // A missing VC value counts as a change whenever LDAP has a non-blank value, with no
            // parsing or capping.
            if (!StringUtils.isBlank(newValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=null, ldapValue=" + newValue +" for "+vmLog);
                }
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Checks whether the LDAP value differs (ignoring case) from the VC value.
     *
     * @param vcValue    value received from VC
     * @param ldapExtraConfig   extra config values from LDAP
     * @param ldapKey   key of the value to compare
     * @param vmLog  VM description used in log messages
     */
    private boolean checkVideoConfigValueChanged(String vcValue, Map<String, String> ldapExtraConfig, String ldapKey, String vmLog) {
        String newValue = ldapExtraConfig.get(ldapKey);

        if(vcValue != null) {
            if(newValue == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value in LDAP is null will assume no change needed, vcValue=" + vcValue+" for "+vmLog);
                }
                return false;
            }

            if (StringUtils.isBlank(newValue) && StringUtils.isBlank(vcValue)) {
                return false;
            }
            if (!StringUtils.equalsIgnoreCase(newValue, vcValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=" + vcValue + ", ldapValue=" + newValue+" for "+vmLog);
                }
                return true;
            }
        } else {
            if (!StringUtils.isBlank(newValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=null, ldapValue=" + newValue+" for "+vmLog);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Attempt to reresolve the VM in the cache. If it cannot be reresolved, then
     * return false, otherwise store the VM's new MOID in LDAP and in the VM information.
     *
     * @param vmInfo The VM to attempt to reresolve
     *
     * @return true if the VM was reresolved, false if it cannot be reresolved
     */
    protected boolean reresolveVm(VmInformation vmInfo) throws Exception
    {
        String vmPath = vmInfo.getVmPath();
        if (log.isDebugEnabled())
        {
            log.debug("Reresolving VM: " + vmPath);
        }

        CachedVirtualMachine vm = null;
        // All cached MOIDs for this VC are scanned, and the first one whose full VC path equals
        // the recorded path is used.
        for (String moid : CachedVirtualMachine.getMoids(guid))
        {
            try
            {
                vm = CachedVirtualMachine.get(guid, moid);
                if (!vmPath.equals(vm.getFullVcPath()))
                {
                    // This is reset so a non-matching entry is never left in vm when the loop
                    // ends.
                    vm = null;
                }
                else
                {
                    break;
                }
            }
            catch (NotInCacheException e)
            {
                // An entry that cannot be fetched is skipped, and the scan continues with the next
                // MOID.
                vm = null;
            }
        }

        // No matching VM found in the cache
        if (vm == null)
        {
            log.debug("Could not reresolve VM, reporting as missing: " + vmPath);
            // The VM is reported as no longer found before returning false. Callers do not need to
            // report it again.
            vmInfo.onNoLongerFound();
            return false;
        }

        // Get the user mapping from the extra config
        String moid = vm.getMoid();
        MachineId mid = null;

        // The machine id only counts as configured when both the item DN name and the broker list
        // are present. Without it, the VM is accepted on its path alone.
        String ecmi = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED);
        if (ecmi != null)
        {
            mid = new MachineId(ecmi);
        }

        boolean configured = false;
        if (mid != null)
        {
            String cn = Util.nameFromDn(mid.get("vdi.broker.itemDn"));
            String brokers = mid.get("vdi.broker.brokers");

            if ((cn != null) && (brokers != null))
            {
                // Does the reresolved VM match the expected VM?
                if (!cn.equals(vmInfo.getCn()))
                {
                    log.debug("Reresolved VM does not match expected VM: {}", new Object[]{vmPath});
                    vmInfo.onNoLongerFound();
                    return false;
                }

                configured = true;
            }
        }

        if (!configured && log.isDebugEnabled())
        {
            log.debug("Reresolved VM is not configured, accepting: " + vmPath);
        }

        log.info("VM reresolved: " + vmPath + ", MOID is now: " + moid);

        // A failed LDAP write is only logged. The in-memory MOID is still updated and true is
        // returned, so LDAP can keep holding the old MOID.
        try
        {
            vmInfo.updateVmMoidInLdap(moid);
        }
        catch (Exception e)
        {
            log.warn("Unable to update MOID in LDAP for VM: " + vmPath);
        }

        vmInfo.setMoid(moid);

        return true;
    }

    @Override
    protected synchronized void updateGlobalSettings(boolean allowRetries)
    {
        Attributes attrs = DesktopTracker.getInstance().fetchConfigFromLDAP(allowRetries);

        // The locals start at the defaults. If LDAP returns no attributes, every field below is
        // reset to its default, not left as it was.
        long _vcPollDelay = 60 * 1000;
        // The missing VM scan, CBRC onError and CBRC retry fields start 1 ms above these defaults.
        // So the first call always takes their branches and logs the effective value once.
        long _missingVmScanDelay = MISSING_VM_SCAN_DELAY_DEFAULT;
        long _vcResubmitDelay = 20 * 1000;
        long _cbrcOnErrorCheckDelay = CBRC_ON_ERROR_CHECK_DELAY_DEFAULT;
        long _cbrcIncompleteConfigRetryDelay = CBRC_INCOMPLETE_CONFIG_RETRY_DELAY_DEFAULT;
        long _svgaBaseNumDisplays = DEFAULT_SVGA_BASE_NUM_DISPLAYS;
        long _svgaBaseMaxWidth = DEFAULT_SVGA_BASE_MAX_WIDTH;
        long _svgaBaseMaxHeight = DEFAULT_SVGA_BASE_MAX_HEIGHT;
        long _svgaBaseVramSize = DEFAULT_SVGA_BASE_VRAM_SIZE;
        long _pollSuspendTimeout = DEFAULT_POLL_POWER_STATE_TIMEOUT_SUSPEND;      /* suspend request on Vc  timeout counter */
        long _pollSuspendTime = DEFAULT_POLL_POWER_STATE_TIME_SUSPEND;          /* sleep interval for Vm status checks After a suspend request on Vc*/
        // This default is in seconds, unlike the millisecond delays here.
        long _startupProtectionWindowForPoolPowerOps = DEFAULT_STARTUP_PROTECTION_WINDOW_FOR_POOL_POWER_OPS;
        long _cloneprepCustomizationTimeout = 10 * 60 * 1000;
        // Timeout for NGVC clone post barrier timeout default - 1hour.
        long _ngvcSysprepCustomizationTimeout = 60 * 60 * 1000;
        boolean _allowHpet = true;
        int _allowHpetFromVmVersion = Integer.MAX_VALUE;
        boolean _skipdisableCBRC = false;
        boolean _autoRecoveryDisabledGlobal = false;
        String _cloudChannelConfigData = CLOUD_CHANNEL_CONFIG_DATA_DEFAULT;

        // An exception while reading the name-value pairs skips all the assignments below, so
        // every field keeps its previous value. It is logged only at debug level.
        try {
            if (attrs != null) {

                Map <String, String> nvp = Util.processNameValuePairsAttr(attrs, dn, "pae-NameValuePair", false);

                _vcPollDelay = getLongValue(nvp.get("cs-vcPollDelay"), "VC Poll Delay", 60 * 1000);
                _vcResubmitDelay = getLongValue(nvp.get("cs-vcResubmitDelay"), "VC Resubmit Delay", 20 * 1000);
                _missingVmScanDelay = getLongValue(nvp.get("cs-missingVmScanDelay"), "Missing VM Scan Delay", MISSING_VM_SCAN_DELAY_DEFAULT);
                _cbrcOnErrorCheckDelay = getLongValue(nvp.get("cs-cbrcOnErrorCheckDelay"), "CBRC onError Check Delay", CBRC_ON_ERROR_CHECK_DELAY_DEFAULT);
                _cbrcIncompleteConfigRetryDelay = getLongValue(nvp.get("cs-cbrcIncompleteConfigRetryDelay"), "CBRC Incomplete Config Retry Delay", CBRC_INCOMPLETE_CONFIG_RETRY_DELAY_DEFAULT);
                _svgaBaseNumDisplays = getLongValue(nvp.get("cs-svgaBaseNumDisplays"), "SVGA Base Max Displays", DEFAULT_SVGA_BASE_NUM_DISPLAYS);
                _svgaBaseMaxWidth = getLongValue(nvp.get("cs-svgaBaseMaxWidth"), "SVGA Base Max Width", DEFAULT_SVGA_BASE_MAX_WIDTH);
                _svgaBaseMaxHeight = getLongValue(nvp.get("cs-svgaBaseMaxHeight"), "SVGA Base Max Height", DEFAULT_SVGA_BASE_MAX_HEIGHT);
                _svgaBaseVramSize = getLongValue(nvp.get("cs-svgaBaseVramSize"), "SVGA Base VRAM Size", DEFAULT_SVGA_BASE_VRAM_SIZE);
                _pollSuspendTimeout = getLongValue(nvp.get("cs-suspendpolltimeout"), "SUSPEND poll timeout", DEFAULT_POLL_POWER_STATE_TIMEOUT_SUSPEND);
                _pollSuspendTime = getLongValue(nvp.get("cs-suspendpolltime"), "SUSPEND poll time", DEFAULT_POLL_POWER_STATE_TIME_SUSPEND);
                _cloneprepCustomizationTimeout = getLongValue(nvp.get("cs-cloneprepcustomizationtimeout"), "Cloneprep customization timeout", 10 * 60 * 1000);
                _ngvcSysprepCustomizationTimeout = getLongValue(nvp.get("cs-ngvcsysprepcustomizationtimeout"), "Ngvc sysprep customization timeout", 60 * 60 * 1000);
                _allowHpet = Util.getBoolNVP(nvp, "cs-allowhpet", true);
                // Integer.MAX_VALUE is the default, so by default no VM version qualifies for
                // HPET.
                _allowHpetFromVmVersion = Util.getIntNVP(nvp, "cs-allowhpetfromvmversion", Integer.MAX_VALUE);
                _startupProtectionWindowForPoolPowerOps = getLongValue(nvp.get("cs-vcPoolStopVMsProtectionWindow"), "cs-vcPoolStopVMsProtectionWindow", DEFAULT_STARTUP_PROTECTION_WINDOW_FOR_POOL_POWER_OPS);
                _skipdisableCBRC = Util.getBoolNVP(nvp, "cs-skipdisablecbrc", false);
                _autoRecoveryDisabledGlobal = Util.getBoolNVP(nvp, "cs-autorecoverydisabled", false);
                _cloudChannelConfigData = Util.processStringAttr(attrs, "pae-CloudChannelConfig");
                log.debug("Cloud channel Data: {}", new Object[]{_cloudChannelConfigData});
            }

            if (_vcPollDelay != pollDelay)
            {
                pollDelay = _vcPollDelay;
                log.info("Setting VC Poll Delay to " + pollDelay + " ms");
            }

            if (_vcResubmitDelay != resubmitDelay)
            {
                resubmitDelay = _vcResubmitDelay;
                log.info("Setting VC Resubmit Delay to " + resubmitDelay + " ms");
            }

            if (_missingVmScanDelay != missingVmScanDelay)
            {
                missingVmScanDelay = _missingVmScanDelay;
                log.info("Setting Missing VM Scan Delay to " + missingVmScanDelay + " ms");
            }

            if (_cbrcOnErrorCheckDelay != cbrcOnErrorCheckDelay)
            {
                cbrcOnErrorCheckDelay = _cbrcOnErrorCheckDelay;
                log.info("Setting CBRC onError Check Delay to " + cbrcOnErrorCheckDelay + " ms");
            }

            if (_cbrcIncompleteConfigRetryDelay != cbrcIncompleteConfigRetryDelay)
            {
                cbrcIncompleteConfigRetryDelay = _cbrcIncompleteConfigRetryDelay;
                log.info("Setting CBRC Incomplete Config Retry Delay to " + cbrcIncompleteConfigRetryDelay + " ms");
            }

            if( _svgaBaseNumDisplays != svgaBaseNumDisplays ) {
                svgaBaseNumDisplays = _svgaBaseNumDisplays;
                log.info("Setting SVGA Base Max Displays to " + svgaBaseNumDisplays);
            }

            if( _svgaBaseMaxWidth != svgaBaseMaxWidth ) {
                svgaBaseMaxWidth = _svgaBaseMaxWidth;
                log.info("Setting SVGA Base Max Width to " + svgaBaseMaxWidth);
            }

            if( _svgaBaseMaxHeight!= svgaBaseMaxHeight) {
                svgaBaseMaxHeight= _svgaBaseMaxHeight;
                log.info("Setting SVGA Base Max Height to " + svgaBaseMaxHeight);
            }

            if( _svgaBaseVramSize != svgaBaseVramSize) {
                svgaBaseVramSize= _svgaBaseVramSize;
                log.info("Setting SVGA Base VRAM Size to " + svgaBaseVramSize);
            }

            if (_pollSuspendTimeout != pollSuspendTimeout) {
                pollSuspendTimeout = _pollSuspendTimeout;
                log.info("Setting SUSPEND poll timeout to " + pollSuspendTimeout);
            }

            if (_pollSuspendTime != pollSuspendTime) {
                pollSuspendTime = _pollSuspendTime;
                log.info("Setting SUSPEND poll time to " + pollSuspendTime);
            }

            if (_cloneprepCustomizationTimeout != cloneprepCustomizationTimeout) {
                // Out-of-range values (below 5 min or above 75 min) keep the current timeout.
                // Since the stored value then still differs on every call, the flag limits the
                // error to one log until a valid value is accepted.
                if (_cloneprepCustomizationTimeout >= CLONEPREP_CUSTOMIZATION_TIMEOUT_MIN && _cloneprepCustomizationTimeout <= CLONEPREP_CUSTOMIZATION_TIMEOUT_MAX ) {
                    log.info("Setting cloneprep customization timeout from " + cloneprepCustomizationTimeout + " ms to " + _cloneprepCustomizationTimeout + "ms");
                    cloneprepCustomizationTimeout =_cloneprepCustomizationTimeout;
                    errorOnCloneprepCustomizationTimeout = false;
                }
                else {
                    if (!errorOnCloneprepCustomizationTimeout) {
                        log.error("cs-cloneprepcustomizationtimeout value:  " + _cloneprepCustomizationTimeout + " is invalid (valid range is from 300000 ms to 4500000 ms). Using cloneprep customization timeout as: " + cloneprepCustomizationTimeout + " ms");
                        errorOnCloneprepCustomizationTimeout = true;
                    }
                }
            }

            if (_ngvcSysprepCustomizationTimeout != ngvcSysprepCustomizationTimeout) {
                // The same one-time error scheme applies, with the range 5 min to 120 min.
                if (_ngvcSysprepCustomizationTimeout >= NGVC_SYSPREP_CUSTOMIZATION_TIMEOUT_MIN && _ngvcSysprepCustomizationTimeout <= NGVC_SYSPREP_CUSTOMIZATION_TIMEOUT_MAX ) {
                    log.info("Setting ngvc sysprep customization timeout from " + ngvcSysprepCustomizationTimeout + " ms to " + _ngvcSysprepCustomizationTimeout + "ms");
                    ngvcSysprepCustomizationTimeout = _ngvcSysprepCustomizationTimeout;
                    errorOnNgvcSysprepCustomizationTimeout = false;
                }
                else {
                    if (!errorOnNgvcSysprepCustomizationTimeout) {
                        log.error("cs-ngvcsysprepcustomizationtimeout value:  " + _ngvcSysprepCustomizationTimeout + " is invalid (valid range is from 300000 ms to 7200000 ms). Using ngvc sysprep customization timeout as: " + ngvcSysprepCustomizationTimeout + " ms");
                        errorOnNgvcSysprepCustomizationTimeout = true;
                    }
                }
            }

            if (_allowHpet != allowHpet) {
                allowHpet = _allowHpet;
                log.info("Setting Allow HPET to " + allowHpet);
            }

            if (_allowHpetFromVmVersion != allowHpetFromVmVersion) {
                allowHpetFromVmVersion = _allowHpetFromVmVersion;
                log.info("Setting Allow HPET From VM Version to " + allowHpetFromVmVersion);
            }

            if (_startupProtectionWindowForPoolPowerOps != startupProtectionWindowForPoolPowerOps) {
                startupProtectionWindowForPoolPowerOps = _startupProtectionWindowForPoolPowerOps;
                log.info("Setting startup protection window for pool power ops to "+_startupProtectionWindowForPoolPowerOps);
            }

            if (_skipdisableCBRC != skipdisableCBRC) {
                skipdisableCBRC = _skipdisableCBRC;
                log.info("Setting skip disable CBRC to " + skipdisableCBRC);
            }

            if (_autoRecoveryDisabledGlobal != autoRecoveryDisabledGlobal) {
                autoRecoveryDisabledGlobal = _autoRecoveryDisabledGlobal;
                log.info("Setting auto-recovery disabled global value to " + autoRecoveryDisabledGlobal);
            }

            // equals treats two nulls as equal, so a null config read twice in a row is not logged
            // as a change.
            if (!StringUtils.equals(_cloudChannelConfigData, cloudChannelConfigData)) {
                cloudChannelConfigData = _cloudChannelConfigData;
                log.info("Setting the Cloud channel info to " + cloudChannelConfigData);
            }
        }
        catch (Exception e)
        {
            log.debug("Failed to process config: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean checkAdditionalDependencies()
    {
        // VcCache must have completed its first run before the driver can proceed

        try
        {
            CachedVC cachedVC = CachedVC.get(guid);
            // A null result is treated as not ready, the same as false.
            Boolean ready = cachedVC.isFirstRunComplete();
            if (ready != null && ready)
            {
                return true;
            }
            else
            {
                log.debug("Waiting for VcCache to initialize.");
                return false;
            }
        }
        catch (NotInCacheException e)
        {
            log.debug("Waiting for VcCache to start.");
            return false;
        }
    }

    private void initializeVCConnections() {
        // Retries until the VC connection and, where vSAN is supported, the PBM client both exist,
        // or until cancelled.
        do {
            // Get latest vc access details from ldap
            readLdapParametersAndEntries();

            // Checked after the LDAP read so a cancel during that read stops before any connection
            // attempt.
            if(cancelled) {
                return;
            }

            // A connection made on an earlier pass is kept. Later passes only retry the PBM
            // client.
            if (serviceConnection25 == null) {
                log.debug("Connecting to VC<" + vcUrl + "> using VIM 2.5 binding");
                serviceConnection25 = ServiceConnection25.createInstance(this.dn, vcUsername, vcPassword, vcUrl);
                if (serviceConnection25 == null) {
                    log.warn("Unable to establish a connection with VC <" + vcUrl + "> using VIM 2.5 binding");
                } else {
                    //Register listener for VC service status
                    vcServiceStatusListener = new VCServiceStatusListener(vcUrl);
                    // The listener is registered only when a new connection was created.
                    ServiceConnection25.registerStatusListener(vcServiceStatusListener);
                }
            }
            if (serviceConnection25 != null && serviceConnection25.supportsVSAN()) {
                if (pbmClient == null) {
                    pbmClient = PBMClient.createClientInstance(dn, vcUsername, vcPassword, vcUrl);
                }
                if (pbmClient == null) {
                    log.warn("Unable to establish a connection with PBM subsystem <" + vcUrl + ">");
                }
            }

            // When vSAN is not supported, a missing PBM client does not block completion.
            if (serviceConnection25 != null && (!serviceConnection25.supportsVSAN() || pbmClient != null)) {
                break;
            } else {
                //retry creating ServiceConnection25 or PBMClientConnection25 if it failed
                try {
                    // Waits 5 s between attempts. An interrupted sleep only ends the wait early;
                    // the loop still stops only on success or cancel.
                    Thread.sleep(5000);
                } catch (Exception ie) {
                    //ignore
                }
            }
        } while(!cancelled);
    }



    // Every 10 minutes check for missing VMs. This interval is used when there
    // are missing VMs


    // Flag that indicates if we have checked to see if we need to enable background tasks
    // on the NGVC server.

    // Background tasks are enabled on NGVC on receiving the "initialize" call.

    /**
     * The lock is static and shared by every driver, but the initialized flag is per vCenter. This
     * unlocked check is only a fast path; both flags are re-read under the lock before anything is
     * sent to NGVC.
     */
    private void initializeNgvcIfNeeded()
    {
        if (!thePoolManager.isNgvcEnabled()) {
            return;
        }
        else if (!isNgvcInitializedForVC || !isNgvcRunning) {
            synchronized(ngvcLock) {
                // NGVC is already running for another vCenter, so only background tasks are
                // enabled here. If that fails, the flag stays false and the next call retries.
                if (!isNgvcInitializedForVC && isNgvcRunning) {
                    // Enable background tasks on NGVC.
                     try {
                        ServiceFactory.getInstance().getCloneService().enableBackgroundTasks("");
                        if (log.isDebugEnabled()) {
                            log.debug("Background tasks enabled on NGVC for " + vcUrl);
                        }
                        isNgvcInitializedForVC = true;
                        ngvcBackgroundTasksEnabled = true;
                    } catch (Throwable t) {
                        log.error("Throwable while enabling background tasks for NGVC server for " + vcUrl + ": " + t, t);
                    }
                }
                else if (!isNgvcRunning) {
                    ClonePrepServiceInitSpec initSpec = new ClonePrepServiceInitSpec();
                    initSpec.clientUUID = DesktopTracker.getInstance().getClusterGuid();
                    initSpec.outOfBandAdOperation = false;
                    initSpec.clientCipherSuites = SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT);
                    initSpec.clientSecureProtocols = SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT);
                    initSpec.clientPreferredProtocol = SslUtils.getPreferredProtocol(SslUtils.sslRole.CLIENT);
                    log.debug("Send the following security settings to NGVC:\n"
                            + "clientCipherSuites: " + Arrays.toString(initSpec.clientCipherSuites)
                            + "\nclientSecureProtocols: " + Arrays.toString(initSpec.clientSecureProtocols)
                            + "\nclientPreferredProtocol: " + initSpec.clientPreferredProtocol);

                    // If building the spec fails, the list is never assigned and initialize is
                    // still attempted below.
                    try {
                        VcConfig.VcConnectionSpec vcConnSpec = NgvcHelper.buildVcConnectionSpec(this);
                        initSpec.vcConnectionSpecList = new ArrayList<VcConfig.VcConnectionSpec>();
                        initSpec.vcConnectionSpecList.add(vcConnSpec);
                        if (log.isDebugEnabled()) {
                            log.debug("VC connection spec built for: " + vcUrl);
                        }
                    }
                    catch (Throwable e) {
                        log.warn("Error initializing NGVC while building connection spec" + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("Error initializing NGVC while building connection spec", e);
                        }
                    }
                    initSpec.initMap = NgvcHelper.getConfigManagerInitMap();

                    if (log.isDebugEnabled()) {
                        log.debug("Initializing NGVC for " + vcUrl);
                    }
                    // Only these two faults are caught and retried later. Any other exception from
                    // initialize reaches the caller, and no flag is set.
                    try {
                        ServiceFactory.getInstance().getCloneService().initialize(initSpec);
                        isNgvcInitializedForVC = true;
                        // The static running flag lets other drivers take the enable-only branch
                        // above instead of initializing again.
                        isNgvcRunning = true;
                        ngvcBackgroundTasksEnabled = true;
                        log.info("Successfully started NGVC for " + vcUrl);
                    } catch (ClonePrepInvalidParamFault | InitializationFault e) {
                        log.warn("Error initializing NGVC. Will try later. " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("Error initializing NGVC for " + vcUrl, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * This unlocked fast path also resets the parent-VM cleanup flag whenever nothing needs
     * shutting down.
     */
    private void scheduleNgvcShutdownIfNeeded()
    {
        if (!isNgvcInitializedForVC) {
            cleanupParentVmsOp = false;
            return;
        }

        synchronized(ngvcLock) {
            if (isNgvcInitializedForVC) {
                // Wait for some grace period of time (20 minutes) before "shutdownVC"-ing NGVC.

                ScheduledExecutorService shutdownExecutor = Executors.newSingleThreadScheduledExecutor();
                shutdownExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
						shutdownNgvcScheduled();
                    }
                }, NGVC_SHUTDOWN_DELAY_IN_MIN, TimeUnit.MINUTES);
                // The delayed task still runs after shutdown; the thread then ends.
                shutdownExecutor.shutdown();
                if (log.isDebugEnabled()) {
                    log.debug("NGVC scheduled to shutdown after a grace period of 20 minutes for " + vcUrl);
                }
                isNgvcInitializedForVC = false;
            }
        }
    }

	private void shutdownNgvcScheduled()
	{
		synchronized (ngvcLock) {
			// The flag is true here only if initializeNgvcIfNeeded ran again after the shutdown
			// was scheduled. In that case NGVC is still in use and must stay up.
			if (!isNgvcInitializedForVC) {
				// Shutting down NGVC for this vCenter.
				shutdownNgvcNow();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Skipping the scheduled NGVC shutdown as it has been initialized again for " + vcUrl);
				}
			}
		}
	}

	/**
	 * Callers hold ngvcLock. On failure both flags keep their old values. Clearing the static
	 * running flag makes the next initialize from any driver take the full initialize branch.
	 */
	private void shutdownNgvcNow()
	{
		try {
			log.info("Shutting down NGVC for " + vcUrl);
			VcConfig.VcConnectionSpec vcSpec = NgvcHelper.buildVcConnectionSpec(this);
			ServiceFactory.getInstance().getCloneService().shutdownVc(vcSpec);
			isNgvcInitializedForVC = false;
			isNgvcRunning = false;
		}
		catch (Throwable t) {
			log.error("Throwable while Ngvc shutdown in VirtualCenterDriver thread: "+t, t);
		}
	}

    private Thread startMissingVMScanner()
    {
        VirtualCenterDriver vcd = this;
        Thread missingVMsScanner = new Thread("MissingVMScanner-" + guid)
        {
            public void run()
            {
                try {
                    log.info("Scanner started");
                    // The first check runs immediately. The cancel flag is only seen after a full
                    // sleep, so prompt shutdown relies on interrupting the thread.
                    while (!vcd.IsCancelledFlag()) {
                        try {
                            if (areMissingVMsForDriver(vcd)) {
                                vcd.scanForMissingVMs();
                            }
                            else {
                                log.debug("No VMs missing, no scan required.");
                            }
                        }
                        catch(Exception e) {
                            log.error("Error in scan: " + e, e);
                        }

                        try {
                            Thread.sleep(missingVmScanDelay);
                        }
                        catch (InterruptedException e) {
                            // Interrupted, give back so can kill off the thread
                            log.debug("Scanner interrupted");
                            break;
                        }
                    }
                }
                finally {
                    log.info("Scanner stopped");
                }
            }

            // Returns on the first pool that reports missing VMs. The remaining pools are not
            // inspected.
            private boolean areMissingVMsForDriver(VirtualCenterDriver vcd)
            {
                // Loop through all pools that use this driver
                for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(vcd))
                {
                    if (poolInfo.hasMissingVMs()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Pool: " + poolInfo.getItemDn() + " has missing VMs, trigger a scan");
                        }

                        return true;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Pool: " + poolInfo.getItemDn() + " has no missing VMs");
                    }
                }

                return false;
            }
        };

        missingVMsScanner.start();
        return missingVMsScanner;
    }

    /**
     * Fills vcState keyed by MOID. A later VM with the same MOID replaces an earlier entry.
     * Datastores are accumulated into the caller's set.
     */
    private void fetchVmsAndDatastores(Map<String, VcVmQuery> vcState, Set<String> datastores)
            throws Exception
    {
        List<VmInformation> noMoidVms = null;

        // Get the list of all VMs we know about (excluding those that are missing)
        // Cannot access a list returned by a live datastructure so have to get all the VMs
        // while the pool is locked then use the list later
        for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this))
        {
            // A pool whose read lock cannot be taken is skipped for this pass, and none of its VMs
            // or datastores are collected.
            if (!poolInfo.lockForRead())
                continue;

            try
            {
                for (VmInformation vmInfo : poolInfo.getVms())
                {
                    if (vmInfo.isMissing())
                    {
                        if (log.isTraceEnabled())
                            log.trace("Ignoring missing VM whilst creating list to check: "+vmInfo.getMoid());

                        continue;
                    }

                    // If we are in the process of cloning the VM then don't check against VC
                    // as at this stage it won't exist in VC
                    if (vmInfo.isBeingCloned()) {
                        continue;
                    }

                    // If we haven't resolved the MOID to a VM in VC yet then we can't query
                    // VC for updates
                    // We accumulate a list of the VMs
                    String vmInfoMoid = vmInfo.getMoid();
                    if (StringUtils.isNotBlank(vmInfoMoid)) {
                        vcState.put(vmInfoMoid, new VcVmQuery(vmInfo, vmInfoMoid));
                    }
                    else {
                        if (noMoidVms == null)
                            noMoidVms = new LinkedList<VmInformation>();

                        if (log.isDebugEnabled())
                            log.debug("Missing MOID for VM: "+vmInfo.getVmPath());

                        noMoidVms.add(vmInfo);
                    }
                }

                // if the pool has any datastores then accumulate those datastores for monitoring
                if (poolInfo.getVmDatastores() != null) {
                    datastores.addAll(poolInfo.getVmDatastores());
                }
            }
            finally {
                poolInfo.releaseReadLock();
            }
        }

        // Re-resolution is done only after every pool lock has been released. A VM is added only
        // if re-resolution succeeds, and it is keyed by the MOID read after that call.
        if (noMoidVms != null) {
            for (VmInformation vmInfo : noMoidVms) {
                if (reresolveVm(vmInfo)) {
                    String vmInfoMoid = vmInfo.getMoid();
                    vcState.put(vmInfoMoid, new VcVmQuery(vmInfo, vmInfoMoid));
                }
            }
        }
    }

    /**
     * An empty map is left untouched. Entries whose MOID is not in the cached list are removed,
     * and each is either re-inserted under its re-resolved MOID or dropped.
     */
    private void determineMissingMoids(Map<String, VcVmQuery> vcState)
            throws NotInCacheException, Exception
    {
        if (vcState.size() > 0) {
            // First check VMs that have a MOID and check that they still exist in VC
            // using the MOID.
            List<String> knownVcVms = CachedVirtualMachine.getMoids(guid);
            // The MOIDs are gathered first and removed afterwards, because removing entries while
            // iterating the map's values would break the iteration.
            List<String> missingMoids = new LinkedList<String>();
            for (VcVmQuery vcVmQuery : vcState.values()) {
                // Check to see if the MOID specified exists in VC
                // It will not if the VM has been deleted then one with the same name
                // has been created
                if (StringUtils.isNotBlank(vcVmQuery.moid) && !knownVcVms.contains(vcVmQuery.moid)) {
                    missingMoids.add(vcVmQuery.moid);
                    if (log.isDebugEnabled()) {
                        log.debug("VC reports that VM no longer exists: " + vcVmQuery.moid);
                    }
                }
            }

            // We need to attempt to resolve the VM if it has been deleted on VC
            for (String missingMoid : missingMoids) {
                VcVmQuery vcVmQuery = vcState.remove(missingMoid);
                VmInformation missingVm = vcVmQuery.vmInfo;

                // Only attempt to re-resolve VM if not deleting
                if (!missingVm.isDeleting() && reresolveVm(missingVm)) {
                    String missingVmMoid = missingVm.getMoid();
                    vcState.put(missingVmMoid, new VcVmQuery(missingVm, missingVmMoid));
                }
                else {
                    log.debug("Removing VM "+vcVmQuery.vmPath+" from VC query");
                }
            }

            // This can only be reached when the map was non-empty on entry.
            if (vcState.size() == 0) {
                log.error("VC is reporting that all VMs no longer exist.");
            }
        }

    }

    /**
     * Only values are modified during this iteration, never keys. Each field is overwritten only
     * when the cache returns a non-null value, so older values survive any gaps.
     */
    private void populateVmVcState(Map<String, VcVmQuery> vcState)
            throws Exception
    {
        // Get the data from the VCCache
        for (Map.Entry<String, VcVmQuery> entry : vcState.entrySet()) {
            String moid = entry.getKey();
            VcVmQuery vcVmQuery = entry.getValue();
            CachedVirtualMachine vm;
            try {
                vm = CachedVirtualMachine.get(guid, moid);
            }
            catch (NotInCacheException e) {
                if (log.isDebugEnabled()) {
                    log.debug("VC reports that VM no longer exists: " + moid);
                }
                continue;
            }

            // Update the other details
            String val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED);
            if (val != null) {
                vcVmQuery.machineIdFiltered = val;
            }

            vcVmQuery.lastUpdated = vm.getTOLastUpdateTime();

            // Update the agent status
            val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ERRORCODE);
            if (val != null) {
              StringBuilder guestInfoLogText = new StringBuilder();
              boolean agentErrorCodeIsZero = false;
              if(log.isDebugEnabled()) {
                guestInfoLogText.append(" ,GuestInfo Agent [Error Code:");
                guestInfoLogText.append(val);
              }
              if("0".equals(val)) {
                agentErrorCodeIsZero = true;
              }
              vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ERROR_CODE, val);
              val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ERRORTEXT);
              if (val != null) {
                if(log.isDebugEnabled()) {
                  guestInfoLogText.append(", Error Text:");
                  guestInfoLogText.append(val);
                }
                vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ERROR_TEXT, val);
              }

              val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_VDMAGENT_ACTIVEBROKER);
              if (val != null) {
                if(log.isDebugEnabled()) {
                  guestInfoLogText.append(", Active Broker:");
                  guestInfoLogText.append(val);
                  // The closing bracket is appended only when an active broker value exists.
                  guestInfoLogText.append("]");
                }
                vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.ACTIVE_BROKER, val);
              }
              // An error code of "0" is logged only at trace level, while any other code is logged
              // at debug level.
              if(!agentErrorCodeIsZero || log.isTraceEnabled()) {
                StringBuilder logText = new StringBuilder();
                logText.append("VM Name:");
                logText.append(vcVmQuery.vmInfo.getName());
                logText.append(", VM IP:");
                logText.append(vcVmQuery.vmInfo.getIpHostNumber());
                logText.append(guestInfoLogText);
                if(agentErrorCodeIsZero) {
                  if(log.isTraceEnabled()) {
                    log.trace(logText.toString());
                  }
                } else if(log.isDebugEnabled()){
                  log.debug(logText.toString());
                }
              }
            }


            val = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.GUESTINFO_CUSTOMIZATION_STATE);
            if (null != val) {
              vcVmQuery.addAgentStatusValue(VmInformation.AgentAttribute.CUSTOMIZATIONSTATE, val);
            }

            // Update the power state and when we last booted
            val = vm.getRuntimePowerStateString();
            if (val != null) {
                vcVmQuery.powerState = val;
            }

            Long bootTime = vm.getRuntimeBootTime();
            if (bootTime != null) {
                vcVmQuery.lastBootTime = bootTime;
            }

            // And the overall health status from vCenter
            CachedVirtualMachine.Status oStatus = vm.getOverallStatus();
            if (oStatus != null) {
                vcVmQuery.overallStatus = oStatus;
            }

            // Update the VM path, notify listeners and update the local data structure if it has
            // changed
            String path = vm.getFullVcPath();
            if (path == null) {
                log.warn("Cannot determine VM path for: " + vcVmQuery.vmInfo.getItemDn());
            }
            else if (path.contains("ClonePrepResyncVmFolder")) {
                // Ignore VMs that are in the resync folder.
                log.trace("Ignoring VM {} since it is undergoing a resync.", vm.getMoid());
            } else if (!path.equals(vcVmQuery.vmPath)) {
                log.info("VM has moved from: " + vcVmQuery.vmPath + " to: " + path);
                // Both notify listeners and update the locals data structure
                vcVmQuery.vmPath = path;
                vcVmQuery.vmInfo.publishVmPathChange(path);
            }
        }
    }


   /**
 * Driver that polls one vCenter, identified by dn, and reconciles the VMs of its pools with what
 * vCenter reports. Each pass also starts the power, extraConfig, CBRC and customization-timeout
 * work for those VMs.
 */


    /**
     * 10 * 60 * 1000 = 600000 ms, the customization timeout for NGVC pools that are not sysprep
     * pools.
     */
    /**
     * 60 * 60 * 1000 = 3600000 ms, the customization timeout for sysprep NGVC pools.
     */





    /** Indicates timestamp when datastore checks were last done. */

    /** True if NGVC for this Virtual Center was successfully initialized. */

    /** True if NGVC is running */

    /**
     * Represents last-known feature-set for NGVC under this virtual center.
     */

    /**
     * indicates whether cleanup of NGVC parent vms is pending
     */


    /**
     * Main loop of the driver thread
     */
    public void run() {
        // Used only for the one-time debug message that reports how long initialization took.
        long start = System.currentTimeMillis();

        log.debug("VirtualCenterDriver starting for " + dn);
        events.addInstanceAttribute(EventAttribute.PROP_VC_ID, Util
                .nameFromDn(dn)); 

        Thread missingVMsScanner = null;
        Thread requiredOpsResubmissionThread = null;
        Thread cbrcValidateVmsThread = null;
        Thread networkLabelsSyncThread = null;

        try {
            initializeVCConnections();

            if (cancelled) {
                return;
            }

            // Cleared only after the connections are set up and the driver was not cancelled
            // meanwhile.
            temporarilyDisabled = false;

            //initialize ngvc for tracker if it's on this node
            if (DesktopTracker.getInstance().isManagingThisDriver(this)) {
                // NGVC is initialized only on the node whose tracker manages this driver; the main
                // loop re-checks this on every pass.
                initializeNgvcIfNeeded();
            }

            requestPendingOperations();

            // wait for dependencies to be initalized
            while (!cancelled && !dependenciesInitialized()) {
                // Polls every 2 seconds, re-reading LDAP, until the dependencies are ready or the
                // driver is cancelled.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Interruption expected on shutdown
                }

                readLdapParametersAndEntries();
            }

            rePropagateForThisDriver();

            // Validate that the VMs still exist.
            validateVMs();

            if (cancelled) {
                return;
            }

            // Kick off thread to detect missing VMs
            missingVMsScanner = startMissingVMScanner();

            requiredOpsResubmissionThread = new Thread("RequiredOps-" + guid) {
                public void run() {
                    runResubmitLoop();
                }
            };
            requiredOpsResubmissionThread.start();

            // Start CBRC Validate VMs
            cbrcValidateVmsThread = cbrcStartValidateVms();
            
            // Start Network Labels sync
            networkLabelsSyncThread = startNetworkLabelSync();

            /*
             * Start of main VC driver loop
             */
            while (!cancelled) {
                try {
                    // re-read LDAP parameters
                    readLdapParametersAndEntries();

                    if (cancelled) {
                        return;
                    }

                    // True only when the LDAP-read credentials or URL differ from what the
                    // connection already holds.
                    boolean updateNeeded = serviceConnection25.updateDetails(vcUsername,
                            vcPassword, vcUrl);
                    if (updateNeeded) {
                        // vc connection details changed, mark the connection
                        // spec as dirty so that it is rebuilt.
                        provLimitsSpec.vcConnectionSpec = null;
                    }

                    // The PBM client is refreshed only on a change, and only if one was created.
                    if (pbmClient != null && updateNeeded) {
                        pbmClient.forceUpdateDetails(vcUsername, vcPassword, vcUrl);
                    }

                    // isInitialized() stays false until a full pass reaches setInitialized, so
                    // this logs only before the first successful pass.
                    if (log.isDebugEnabled() && !isInitialized()) {
                        log.debug("VirtualCenterDriver connections initialised for "
                            + dn + " in "
                            + (System.currentTimeMillis() - start) + "ms");
                    }

                    /*
                     * First, fetch the VM details from VC and the VM Moids from ldap
                     */
                    Map<String, VcVmQuery> vcState = new HashMap<>();
                    Set<String> datastores = new HashSet<>();

                    // Fills both collections in place; the state map is keyed by VM moid and is
                    // looked up by moid for the rest of the pass.
                    fetchVmsAndDatastores(vcState, datastores);
                    if (cancelled) {
                        return;
                    }

                    /*
                     * Second, determine the moids that are missing and query VC for
                     * additional details to the Vm state list
                     */
                    determineMissingMoids(vcState);
                    if (cancelled) {
                        return;
                    }

                    populateVmVcState(vcState);

                    // Handle the Datastore collection cases
                    if ((System.currentTimeMillis() - lastDatastoreCheckTS) > DATASTORE_SPACECHECK_INTERVAL) {
                        // An empty or null set skips the query but still resets the timestamp
                        // below.
                        if ((datastores != null) && (!datastores.isEmpty())) {
                            queryDatastores(datastores);
                        }
                        // Limits datastore queries to one every 5 minutes (300000 ms) of
                        // wall-clock time.
                        lastDatastoreCheckTS = System.currentTimeMillis();
                    }

                    if (cancelled) {
                        return;
                    }

                    /*
                     * Finally iterate over the set of VM dn's and their moids and
                     * update their status accordingly
                     */

                    Enable();

                    // Counters are per pass. outstandingPowerOps is shared by every pool below, so
                    // reconfigurations and extraConfig changes started for one VM count against
                    // the limit for later VMs.
                    int outstandingPowerOps = 0;
                    int reconfigsNotAttempted = 0;
                    int reconfigsChecked = 0;

                    /*
                     * Count outstanding power operations in PendingOps; VM
                     * reconfigurations are limited by the same power limit.
                     */
                    for (Object pendingOperationEntryObject : pendingOperationSet.entrySetByVmPath()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, PendingOperation> pendingOperationEntry = (Map.Entry<String, PendingOperation>) pendingOperationEntryObject;
                        // Only operations on VMs that already exist and whose moid vCenter
                        // reported in this pass are counted. The rest neither count toward the
                        // power limit nor get the suspended callback.
                        if ((pendingOperationEntry.getValue().vmInfo != null) &&
                            (!pendingOperationEntry.getValue().vmInfo.isBeingCreated())) {
                            VcVmQuery queryItem = vcState.get(pendingOperationEntry.getValue().vmInfo.getMoid());
                            if (queryItem != null) {
                                if ("suspended".equalsIgnoreCase(queryItem.powerState)) {
                                    pendingOperationEntry.getValue().OnFoundSuspended();
                                }
                                if (PendingOperationSet.isPowerOperation(pendingOperationEntry.getValue().operationType)) {
                                    outstandingPowerOps++;
                                }
                            }
                        }
                    }
                    if (cancelled) {
                        return;
                    }

                    // The broker key and its hash are read once per pass and handed to every
                    // reconfigureVm call below.
                    MessageSecurityHandler msHandler = JMSMessageSecurity.getHandler();
                    String brokerPublicKey = msHandler.getBrokerPublicKeyString();
                    String brokerPublicKeyHash = JMSMessageSecurity.stringToConfigurationHash(brokerPublicKey);
                    // Recomputed every pass because managing ownership can move between nodes. A
                    // node that loses it disables and schedules shutdown of its NGVC work in the
                    // else branch.
                    onManagingNode = DesktopTracker.getInstance().isManagingThisDriver(this);
                    if (onManagingNode) {
                        initializeNgvcIfNeeded();
                        if (isNgvcRunning) {
                            // Gather cluster limits
                            if (Feature.EDRS.isSupported(featureSetVal)) {
                                // create connection spec if not already created.
                                if (provLimitsSpec.vcConnectionSpec == null) {
                                    provLimitsSpec.vcConnectionSpec = NgvcHelper.buildVcConnectionSpec(this);
                                }

                                // Cluster provisioning limits are refreshed at most once every 90
                                // * 1000 = 90000 ms. Between refreshes, the previous map is kept.
                                if (System.currentTimeMillis() - lastLimitsUpdateTime > 90 * 1000) {
                                    clusterProvLimits = queryClusterProvLimits();
                                    lastLimitsUpdateTime = System.currentTimeMillis();
                                }
                            }

                            if (cleanupParentVmsOp) {
                                removeNgvcParentVms();
                            }
                        }
                    } else {
                        disableNgvcBackgroundTasksIfNeeded();
                        scheduleNgvcShutdownIfNeeded();
                    }

                    for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                        Set<VmInformation> vmSet = null;
                        // A pool whose read lock cannot be taken is skipped for this pass only.
                        if (!poolInfo.lockForRead()) {
                            log.fatal("Unable to lock pool "
                                + poolInfo.getItemDn() + " whilst fetching VM list");
                            continue;
                        } else {
                            // The lock is held only while fetching the set. The VMs are iterated
                            // after it is released.
                            try {
                                vmSet = poolInfo.getVms();
                            } finally {
                                poolInfo.releaseReadLock();
                            }
                        }

                        if (vmSet == null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Did not obtain set of Vms for " + poolInfo.getName());
                            }
                            continue;
                        }

                        // Read once per pool, so every VM in the pool uses the same blackout
                        // decision for this pass.
                        boolean cbrcPoolBlackout = poolInfo.isCurrentlyBlackedOut();

                        for (VmInformation vmInfo : vmSet) {
                            VcVmQuery queryItem = vcState.get(vmInfo.getMoid());
                            if (queryItem == null) {
                                continue;
                            }

                            // Replaced on every pass with the values from the latest vCenter
                            // query.
                            vmInfo.agentStatusValues = queryItem.agentStatusValues;

                            String powerState = queryItem.powerState;

                            // A live VM that VC reports powered off or suspended
                            // since the last agent message is marked OFFLINE.
                            if (!vmInfo.isInTransition() && vmInfo.isAlive()) {
                                // Applies only when vCenter's lastUpdated is newer than the last
                                // agent message status, so an agent message newer than the query
                                // keeps the VM online.
                                if (vmInfo.getLastAgentMessageStatus() < queryItem.lastUpdated) {
                                    if ("poweredoff".equalsIgnoreCase(powerState)
                                        || "suspended".equalsIgnoreCase(powerState)) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("VM " + vmInfo.getName() + " is in power state " + powerState +
                                                " since the last agent update. Marking as OFFLINE.");
                                        }
                                        vmInfo.markAgentOffline();
                                    }
                                }
                            }

                            // Update the power state of VMs that are not alive
                            if (!vmInfo.isBeingCloned() && !vmInfo.isInTransition() && !vmInfo.isAlive()) {
                                // A null moid ends all handling for this VM in this pass,
                                // including reconfiguration, the SVI lookup and the customization
                                // checks.
                                if (queryItem.moid == null) {
                                    continue;
                                }

                                if ("poweredon".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(true);
                                    vmInfo.setSuspended(false);
                                    // If vm is customizing and in paused state,
                                    // pause state will be released here
                                    if (vmInfo.isCustomizing() && vmInfo.isHoldCustomization()) {
                                        vmInfo.setHoldCustomization(false);
                                    }
                                } else if ("suspended".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(false);
                                    vmInfo.setSuspended(true);
                                } else if ("poweredoff".equalsIgnoreCase(powerState)) {
                                    vmInfo.setPoweredOn(false);
                                    vmInfo.setSuspended(false);
                                    VM.VmState vmState = vmInfo.getVmState();
                                    // Only LOGOUT is moved to READY. Other states of a powered-off
                                    // VM are left unchanged.
                                    if ((vmState == VM.VmState.LOGOUT)) {
                                        // a logged out VM that VC reports as powered off
                                        // goes back to READY
                                        try {
                                            // Failure is ignored, so the loop continues with the
                                            // remaining checks for this VM.
                                            vmInfo.publishStateChange(VmInformation.VmState.READY);
                                        } catch (Exception e) {
                                            // Ignore the exception. Probably, vm state was changed.
                                        }
                                    }
                                } else {
                                    // Unrecognized non-blank states are ignored without logging.
                                    // Only blank ones produce a warning.
                                    if (StringUtils.isBlank(powerState)) {
                                        log.warn("Empty power state for VM: "
                                                + vmInfo.getVmPath() + ", MOID: " + vmInfo.getMoid());
                                    }
                                }
                            }

                            /*
                             * Nothing to do for VMs that are still being created.
                             */
                            if (onManagingNode && !vmInfo.isBeingCreated() && (powerState != null)) {
                                // VM reconfiguration
                                // Limit the number of outstanding power operations

                                if ((vmPowerLimit > 0) && (outstandingPowerOps >= vmPowerLimit)) {
                                    // vmPowerLimit <= 0 means no limit. Otherwise a VM is not
                                    // considered once outstanding operations reach the limit, e.g.
                                    // limit 5 with 5 outstanding means no reconfiguration check.
                                    reconfigsNotAttempted++;
                                } else {
                                    // A true result is counted as a new power operation. Every
                                    // attempt, successful or not, counts as checked.
                                    if (reconfigureVm(vmInfo, queryItem.machineIdFiltered,
                                            brokerPublicKey, brokerPublicKeyHash)) {
                                        outstandingPowerOps++;
                                    }
                                    reconfigsChecked++;
                                }

                                /**
                                 * Set extraConfig and check CBRC for VC/SVI pools.
                                 */
                                if (!poolInfo.getPoolType().isNgvcProvisioned()) {
                                    // set extraConfig details
                                    if ("poweredoff".equalsIgnoreCase(powerState)
                                            && ((vmPowerLimit <= 0) || (outstandingPowerOps < vmPowerLimit))) {
                                        // Only powered-off VMs in non-NGVC pools get extraConfig
                                        // updates, and only while under the power limit. Each
                                        // started update consumes one slot of that limit.
                                        PendingOperation.ExtraConfigChanges extraConfig = getUpdatedExtraConfig(vmInfo);
                                        if (extraConfig.hasChanges()) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("getUpdatedExtraConfig detected updated extraConfig for "
                                                        + vmInfo.getNormalizedItemDn() + ", updating " + vmInfo.getName());
                                            }

                                            ConfigureExtraConfigPO.startConfig(
                                                    this,
                                                    vmInfo.getPoolInformation(),
                                                    vmInfo, extraConfig, false);
                                            outstandingPowerOps++;
                                        }
                                    }

                                    // check CBRC.
                                    if (serviceConnection25.supportsCBRC()) {
                                        // During a pool blackout only the digest staleness check
                                        // runs. The full digest check runs outside blackout.
                                        if (cbrcPoolBlackout) {
                                            cbrcAreDigestsOutOfDate(vmInfo,
                                                    poolInfo);
                                        } else {
                                            checkCbrcDigests(vmInfo, poolInfo,
                                                    queryItem);
                                        }
                                    } // supportsCBRC
                                }
                            }

                            // Runs for any powered-on VM on the managing node, including VMs still
                            // being created.
                            if (onManagingNode && "poweredon".equalsIgnoreCase(powerState)) {
                                // check and start SE-Sparse disk shrink process
                                checkAndStartSeSparseSpaceReclamation(vmInfo, poolInfo);
                            }

                            // If the SVI operation cannot be read, the rest of this VM's handling
                            // is skipped, including the customization timeout checks.
                            SVIConstants.SviOperation operation = null;
                            try {
                                operation = vmInfo.getSviPendingOperation();
                            } catch (Exception e) {
                                String msg = "Unable to retrieve SviPendingOperation for VM "
                                        + vmInfo.getName() + ": "
                                        + e.getMessage();
                                log.error(msg);
                					log.debug(msg, e);
                                continue;
                            }

                            if (vmInfo.isCustomizing()) {
                                // A newer boot time resets the powered-on-for-customization timestamp
                                if (queryItem.lastBootTime > vmInfo.getLastBootTime()) {
                                    // A boot time newer than the one recorded marks a new boot
                                    // during customization, so the powered-on-for-customization
                                    // timestamp restarts from now.
                                    vmInfo.setLastBootTime(queryItem.lastBootTime);
                                    long currentTime = System.currentTimeMillis();
                                    if (log.isTraceEnabled()
                                            && vmInfo.getPoweredOnForCustomizationTS() > 0) {
                                        log.trace("Updating poweredOnForCustomizationTS for VM "
                                                + vmInfo.getName()
                                                + ". Difference is "
                                                + (currentTime - vmInfo.getPoweredOnForCustomizationTS()) + " mSecs");
                                    }
                                    vmInfo.setPoweredOnForCustomizationTS(currentTime);
                                }
                                //set customization timeouts only when vm is powered-on
                                if ("poweredon".equalsIgnoreCase(powerState)) {
                                    // Timeouts are evaluated only while vCenter reports the VM as
                                    // powered on.
                                    markCustomizationTimeouts(poolInfo, vmInfo, queryItem);
                                }
                            }

                            // A cancellation leaves the VM loop, then the pool loop, and the check
                            // after the summary returns.
                            if (cancelled) {
                                break;
                            }
                        }

                        if (cancelled) {
                            break;
                        }
                    }

                    if (log.isDebugEnabled() && ((reconfigsNotAttempted > 0) || (reconfigsChecked > 0))) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("VMs checked for reconfiguration: ");
                        sb.append(reconfigsChecked);
                        sb.append("; not checked for reconfiguration: ");
                        sb.append(reconfigsNotAttempted);
                        if (reconfigsNotAttempted > 0) {
                            sb.append(" as outstanding power ops (");
                            sb.append(outstandingPowerOps);
                            sb.append(") >= limit (");
                            sb.append(vmPowerLimit).append(")");
                        }
                        log.debug(sb);
                    }

                    if (cancelled) {
                        return;
                    }

                    rePropagateForThisDriver();

                    // Reached only when a full pass completes without exception or cancellation.
                    setInitialized(true);
                } catch (VmException25 vme) {
                    log.error("VirtualCenterDriver for " + vcUrl + " encountered an error", vme);
                    // Only VmException25 disables the driver. Any other exception is logged, and
                    // the loop sleeps and retries.
                    Disable("Exception in run loop");
                } catch (Exception npe) {
                    log.error("Exception in VirtualCenterDriver loop: " + npe, npe);
                }

                // Each pass waits a randomized delay before the next one.
                long randomPollDelay = getRandomizedPollDelay();

                try {
                    Thread.sleep(randomPollDelay);
                } catch (InterruptedException e) {
                    log.debug("Interrupted " + e, e);// Ignore this exception ...
                    // An interrupt ends the loop only when cancellation is set; otherwise polling
                    // continues.
                    if (cancelled) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            log.error("Exception in VirtualCenterDriver thread: " + e, e);
            return;
        } catch (Error e) {
            log.error("Error in VirtualCenterDriver thread: " + e, e);
            // Errors are rethrown after the finally block runs. Other Throwables end the thread
            // quietly after logging.
            throw e;
        } catch (Throwable t) {
            log.error("Throwable in VirtualCenterDriver thread: " + t, t);
            return;
        } finally {
            log.debug("VirtualCenterDriver stopping: cancelled=" + cancelled);

            // Set before interrupting the helper threads so their loops see cancellation when
            // woken.
            cancelled = true;

            if (missingVMsScanner != null) {
                try {
                    missingVMsScanner.interrupt();
                } catch (Exception e) {
                }
            }

            if (requiredOpsResubmissionThread != null) {
                try {
                    requiredOpsResubmissionThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (cbrcValidateVmsThread != null) {
                try {
                    cbrcValidateVmsThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (networkLabelsSyncThread != null) {
                try {
                    networkLabelsSyncThread.interrupt();
                } catch (Exception e) {
                }
            }

            if (serviceConnection25 != null) {
                if (vcServiceStatusListener != null) {
                    // The status listener is removed before the shared connection instance for
                    // this dn is released.
                    ServiceConnection25.removeStatusListener(vcServiceStatusListener);
                    vcServiceStatusListener = null;
                }
                // The connection field is nulled so later cleanup steps do not reuse it.
                ServiceConnection25.exitInstance(dn);
                serviceConnection25 = null;
            }

            if (pbmClient != null) {
                PBMClient.exitInstance(dn);
                pbmClient = null;
            }

            if (isNgvcInitializedForVC) {
                // NGVC is shut down only if it was initialized for this VC.
                shutdownNgvcNow();
            }

            DatastoreSelectorCached25.removeCacheInstance(this.getName());

            if (thePoolManager != null) {
                thePoolManager.removeDriver(this);
                thePoolManager = null;
            }

            DirContext context = null;
            try {
                context = ldap.getLdapContext();
                try {
                    // If the VC's properties entry still exists in LDAP, the driver is only
                    // stopping, not being removed, so the federated manager task keeps running. A
                    // NamingException is treated as the entry being gone.
                    String shortDn = "cn=" + guid + "," + "ou=virtualcenter,ou=properties";
                    context.getAttributes(shortDn);
                    log.debug("VC " + dn + " still exists, will not stop Federated Manager Task.");
                } catch (NamingException vcDoesNotExist) {
                    // the entry does not exists, so stop the manager task
                    FederatedManagerTask.FederatedManagerTaskFactory.stopManagerTask(this);
                }
            } catch (Exception e1) {
                log.error(e1.getMessage());
                log.debug(e1.getMessage(), e1);
            } catch (Throwable e1) {
                log.error(e1.getMessage(), e1);
            } finally {
                // The context is closed here whether the lookup succeeded or threw.
                Util.closeContext(context, false);
            }

            Stop();

            TomcatWorkItem.RemoveClient(this);
            log.debug("VirtualCenterDriver stopped");
        }
    }

    /**
     * Decides from the agent's error code and customization state whether to report a networking
     * error or check the customization timeout. Expects agentStatusValues to be non-null.
     */
    private void markCustomizationTimeouts(PoolInformation poolInfo, VmInformation vmInfo, VcVmQuery queryItem) {
        log.trace("Inside check for VM {} stuck in customization state", new Object[]{vmInfo.getName()});
        String agentErrorCode = queryItem.agentStatusValues.get(VmInformation.AgentAttribute.ERROR_CODE.toString());
        String customizationState = queryItem.agentStatusValues.get(VmInformation.AgentAttribute.CUSTOMIZATIONSTATE.toString());

        // An absent error code always leads to the timeout check. A present one does so only when
        // the state is "success".
        if (agentErrorCode != null) {
            if (!agentErrorCode.equals("0")) {
                log.debug("VM:{} is in error state. ErrorCode:{}. CustomizationState: {}",
                        new Object[]{vmInfo.getName(), agentErrorCode, customizationState});
            }
            // This literal is matched before parsing. Integer.parseInt would reject it with radix
            // 16 because it exceeds Integer.MAX_VALUE. It ends processing without a timeout check.
            if (agentErrorCode.equals("ffffffff")) {
                vmInfo.reportCustomizationError("networking");
                return;
            } else {
                try {
                    // The parsed value is discarded. A code that is not valid hex is only logged
                    // at debug level and processing continues.
                    Integer.parseInt(agentErrorCode, 16);
                } catch (NumberFormatException e) {
                    log.debug("Invalid errorcode returned by View Agent: " + agentErrorCode);
                }
            }
            if ("success".equalsIgnoreCase(customizationState)) {
                checkAndMarkCustomizationTimeouts(vmInfo, poolInfo);
            }
        } else {
            log.trace("VM is in customization state:{}. Agent returned no error", new Object[]{customizationState});
            checkAndMarkCustomizationTimeouts(vmInfo, poolInfo);
        }
    }

    private void checkAndMarkCustomizationTimeouts(VmInformation vmInfo, PoolInformation poolInfo) {
        // 0 means no start time recorded, so the first check stamps the start and reports 0 ms
        // elapsed.
        if (vmInfo.getCustomizationStartedTS() == 0L) {
            vmInfo.setCustomizationStartedTS(System.currentTimeMillis());
        }
        // Elapsed time is wall-clock time, so it still counts across passes in which the VM was
        // not powered on.
        long timeInCustomizationState = System.currentTimeMillis() - vmInfo.getCustomizationStartedTS();
        if (log.isTraceEnabled()) {
            log.trace("VM " + vmInfo.getName() + " has been in customization state for "
                    + timeInCustomizationState / 1000 + " secs");
            if (!vmInfo.isPoweredOn()) {
                log.trace("VM " + vmInfo.getName() + " is not powered-on");
            }
        }

        // NGVC pools time out after 600000 ms, or 3600000 ms for sysprep. VC pools that are not
        // SVI pools time out after 120 * 60 * 1000 = 7200000 ms, and only when a customization
        // spec is set. Other pools never time out here.
        if (poolInfo.getPoolType().isNgvcProvisioned()) {
            boolean isSysprep = poolInfo.isSysprepNgvcPool();
            long customizationTimeout = isSysprep ? ngvcSysprepCustomizationTimeout : cloneprepCustomizationTimeout;
            if (timeInCustomizationState > customizationTimeout) {
                log.debug("VM: " + vmInfo.getName() + " timed out in customization state. Customization start time: "
                        + vmInfo.getCustomizationStartedTS() + ". In Customization state for "
                        + timeInCustomizationState + " msecs.  Customization method: "
                        + (isSysprep ? "sysprep" : "cloneprep"));
                vmInfo.reportCustomizationError("timeout");
            }
        } else if (poolInfo.getPoolType().isVcProvisioned() && !poolInfo.getPoolType().isSviProvisioned()) {
            // VC clones with a customization spec time out after two hours
            if (StringUtils.isNotBlank(vmInfo.getVmTemplateCustomizationSpec()) && timeInCustomizationState > 120 * 60 * 1000) {
                // The timeout is reported on every later pass while the VM stays in customization
                // and powered on, because the start time is not reset here.
                log.debug("VM: " + vmInfo.getName() + " timed out in customization state");
                vmInfo.reportCustomizationError("timeout");
            }
        }
    }



    
    /**
     * Concurrency limits per operation category. A value of zero or less disables the limit in
     * hasCapacity.
     */
    /**
     * Copies vmPowerLimit once, when this object is constructed (superclass fields are set first).
     * A later change to vmPowerLimit does not carry over to the priority power limit.
     */

    private void queryDatastores(Set<String> datastores) {

        if (log.isTraceEnabled()) {
            log.trace("Querying for following datastores:");
            for (String s : datastores) log.trace("\t" + s);
        }

        // moids of the accessible datastores to refresh
        Set<String> dsMoidsToRefresh = new HashSet<String>();

        try {
            // Only this lookup can reach the outer catch. Inner lookups are caught per compute
            // resource, so an error here leaves the refresh set empty.
            List<String> crMoids = CachedComputeResource.getMoids(guid);
            nextDatastore: for (String dsPath : datastores) {
                // split path into parent and datastore name
                int index = dsPath.lastIndexOf('/');
                // A path with no '/' or only a leading '/' has no parent, so it is skipped.
                if (index < 1) continue;    // invalid path
                String parentPath = dsPath.substring(0, index);
                String dsName = dsPath.substring(index + 1);

                // for each compute resource... check if it is the parent object
                for (String crMoid : crMoids) {
                    try {
                        CachedComputeResource cr = CachedComputeResource.get(guid, crMoid);
                        if (!parentPath.equals(cr.getFullVcPath())) continue;

                        // found parent - now find the datastore
                        List<String> dsMoids = cr.getDatastoreMoids();
                        // No datastore list means this path cannot be resolved, so the search
                        // stops instead of trying the other compute resources.
                        if (dsMoids == null) break;

                        for (String dsMoid : dsMoids) {
                            CachedDatastore ds = CachedDatastore.get(guid, dsMoid);
                            if (!dsName.equals(ds.getSummaryName())) continue;

                            // found DS, is it accessible?
                            if (ds.getSummaryAccessible() != null && ds.getSummaryAccessible())
                            	dsMoidsToRefresh.add(dsMoid);
                            // The path counts as resolved even if the datastore is not accessible.
                            // An accessibility value of null counts as not accessible.
                            continue nextDatastore;
                        }
                        // The first compute resource whose path matches ends the search for this
                        // datastore path, whether or not the name was found. Other resources with
                        // the same path are never checked.
                        log.warn("Datastore " + dsName + " not found under ComputeResource " + parentPath);
                        break;

                    } catch (NotInCacheException nice) {
                    }
                }
            }
        } catch (NotInCacheException e2) {
            log.error("VC " + guid + "missing from cache");     // shouldn't happen
        }

        // send refresh message for each datastore
        for (String dsMoid : dsMoidsToRefresh) {
            try {
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setValue(dsMoid);
                mor.setType("Datastore");
                if (log.isDebugEnabled()) log.debug("Refreshing " + dsMoid);
                // A failed refresh is only logged, so the remaining datastores are still
                // refreshed.
                serviceConnection25.refreshDatastore(mor);
                if (log.isDebugEnabled()) log.debug("Refreshed " + dsMoid);
            } catch (Exception e) {
                log.warn("Unable to refresh datastore " + dsMoid + ": " + e);
            }
        }

        // wait for a bit to let the info update
        try {
            // The 5 s wait happens even when nothing was refreshed. An interrupt is swallowed here
            // and the interrupt flag stays cleared.
            Thread.sleep(5000);
        } catch (InterruptedException e1) {
        }

        // log usage data
        DecimalFormat df = new DecimalFormat("##0.##");
        for (String dsMoid : dsMoidsToRefresh) {
            try {
                CachedDatastore ds = CachedDatastore.get(guid, dsMoid);
                double free = ds.getSummaryFreeSpace();
                double cap = ds.getSummaryCapacity();
                // Example: free 40 and capacity 1000 give 4% free, so 96% full, which triggers the
                // warning. A capacity of 0 gives NaN or -Infinity rather than an exception, so it
                // never warns.
                double freePer = (free / cap) * 100;
                double fullPer = 100 - freePer;

                if (fullPer > 95) {
                    log.warn("Managed Datastore:" + ds.getSummaryName() + " is low on disk space (" + df.format(fullPer) + "% full)");
                } else {
                    if (log.isDebugEnabled()) log.debug("Managed Datastore:" + ds.getSummaryName() + " is " + df.format(fullPer) + "% full");
                }

            } catch (Exception e) {
                // A failed lookup or read for one datastore skips only that datastore's usage
                // line.
                continue;
            }
        }
    }

    /**
     * Returns false only when the write lock is not obtained. The lock is released even if
     * starting the VM throws.
     */
    protected boolean powerOn(String serverDn, boolean required) {
        if (!LockForWrite()) return false;
        try {

            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            StartVmPO.doStart(this, theVm.getPoolInformation(), theVm, true, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }
        
    protected boolean suspend(String serverDn, boolean required) {
        if (!LockForWrite()) {
            return false;
        }
        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.SuspendVm(this, theVm.getPoolInformation(), theVm, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }
     
    protected boolean resetAndPowerOff(String serverDn, boolean required) {

        if (!LockForWrite()) return false;

        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.StopVm(this, theVm.getPoolInformation(), theVm, true, false, required);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }

    protected boolean resetAndRestart(String serverDn) {

        if (!LockForWrite()) return false; 

        try {
            VmInformation theVm = DesktopTracker.getInstance().getVmInfoByDn(serverDn);
            PendingOperation.ReStartVm(this, theVm.getPoolInformation(), theVm, true);
        } finally {
            ReleaseWriteLock();
        }
        return true;
    }


    /**
     * Returns false when there is no VM or the write lock cannot be taken. Otherwise the chosen
     * operation is issued under the lock and true is returned.
     */
    protected boolean reset(VmInformation theVm, boolean required) throws ADAMConnectionFailedException, ADAMServerException {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            PoolInformation poolinfo = theVm.getPoolInformation();
            // A held machine takes precedence over the pool's delete policy and is only reset.
            if (theVm.isMachineHeld()) {
                PendingOperation.ResetVm(this, poolinfo, theVm, required);
            } else if ("deleteonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, true, required);
                // The VM is stopped first. It is then resynced or marked for delete only if it is
                // not empty and has sessions.
                if (!theVm.isEmptyOrNoSessions()) {
                    // Floating pools with up-front provisioning resync the VM instead of deleting
                    // it.
                    if (poolinfo.isFloatingNgvcPool() && poolinfo.isUpFrontProvisioning())
                        theVm.ngvcResyncOnUse();
                    else
                        AdamVMManager.getInstance().markVMForDelete(VDIContextFactory.defaultVDIContext(), theVm.getCn());
                }
            } else if ("refreshonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, true, required);
                theVm.refreshVM();
            } else if (poolinfo.isPersistentNgvcPool() && !theVm.isEmptyOrNoSessions() && "Always".equals((new SVIRefreshPolicy(poolinfo.getSviVmRefreshPolicy()).getRefreshPolicyType()))) {
                theVm.ngvcResyncOnUse();
            } else {
                PendingOperation.ResetVm(this, poolinfo, theVm, required);
            }
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }
    
    /**
     * Uses the same branch order as reset. Here the default and held paths use a graceful restart,
     * and StopVm gets false for its fourth flag. Keep the two methods in step.
     */
    @Override
    protected boolean restart(VmInformation theVm, boolean required) throws ADAMConnectionFailedException, ADAMServerException {
        if (theVm == null) {
            log.error("Restart failed : Unable to find VM info");
            return false;
        }
        
        if (!LockForWrite()) {
            log.error("Restart failed : Unable to acquire lock");
            return false;
        }
        
        try {
            PoolInformation poolinfo = theVm.getPoolInformation();
            if(theVm.isMachineHeld()) {
                PendingOperation.ReStartVmGraceful(this, poolinfo, theVm, required);
            } else if ("deleteonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, false, required);
                if(!theVm.isEmptyOrNoSessions()) {
                    if (poolinfo.isFloatingNgvcPool() && poolinfo.isUpFrontProvisioning()) {
                        theVm.ngvcResyncOnUse();
                    } else {
                        AdamVMManager.getInstance().markVMForDelete(VDIContextFactory.defaultVDIContext(), theVm.getCn());
                    }
                }
            } else if ("refreshonuse".equalsIgnoreCase(poolinfo.getVmDeletePolicy())) {
                PendingOperation.StopVm(this, poolinfo, theVm, true, false, required);
                theVm.refreshVM();
            } else if (poolinfo.isPersistentNgvcPool() && !theVm.isEmptyOrNoSessions() && "Always".equals((new SVIRefreshPolicy(poolinfo.getSviVmRefreshPolicy()).getRefreshPolicyType()))) {
                theVm.ngvcResyncOnUse();
            } else {
                PendingOperation.ReStartVmGraceful(this, poolinfo, theVm, required);
            }
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }

    
    protected boolean rebuild(VmInformation theVm, boolean required) {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            PendingOperation.RebuildVm(this, theVm.getPoolInformation(), theVm, required);
        } finally {
            ReleaseWriteLock();
        }
        
        return true;
    }


    protected boolean resync(VmInformation theVm, boolean required) {

        if (theVm == null) return false;

        if (!LockForWrite()) return false; 

        try {
            theVm.ngvcResyncOnUse();
        } finally {
            ReleaseWriteLock();
        }

        return true;
    }

    protected String getVMDiskFile(VmInformation vmInfo, int diskDeviceKey, String snapshotID) {

        try {
            VirtualDisk disk = getVMDiskDevice(vmInfo, diskDeviceKey, snapshotID);
            if (disk != null)
                return VmController25.getFileBacking(disk);
            else
                log.error("Failed to get disk device for snapshot: "+snapshotID);
        } catch (Exception e) {
            // Returns null both when the device is not found and when reading its backing file
            // fails.
            log.error("Failed to get disk file for snapshot: "+snapshotID);
            if (log.isDebugEnabled()) log.debug("Failed to get disk file.", e);
        }
        
        return null;
    }

    protected VirtualDisk getVMDiskDevice(VmInformation vmInfo, int diskDeviceKey, String snapshotID) {
        
        try {
            VmController25 vmController25 = new VmController25(vmInfo.getVmPath(), serviceConnection25); 
            // A snapshot ID must name the current snapshot, or null is returned. Without an ID,
            // the VM's current disk is used.
            if (snapshotID != null) { // find disk file for the snapshot
                boolean snapshotIsCurrent = vmController25.isCurrentSnapshot(snapshotID);
                if (!snapshotIsCurrent) {
                    log.error("Snapshot: "+snapshotID+" is not a current snapshot.");
                    return null;
                } else {
                    return vmController25.getSnapshotDiskDevice(diskDeviceKey, snapshotID);
                }
            } else { // find the current diskfile for the vm
                return vmController25.getCurrentDiskDevice(diskDeviceKey);
            }
        } catch (Exception e) {
            log.error("Failed to get disk device for snapshot: "+snapshotID);
            if (log.isDebugEnabled()) log.debug("Failed to get disk device.", e);
        }
        return null;
    }

    private void addXmlElement(Element parent, String name, String content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(content);
        parent.add(element);
    }
    
    private void addXmlElement(Element parent, String name, int content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(Integer.toString(content));
        parent.add(element);
    }
   
    private void addXmlElement(Element parent, String name, boolean content) {
        Element element = DocumentHelper.createElement(name);
        element.setText(Boolean.toString(content));
        parent.add(element);
    }
    
    /**
     * Only the provision and power limits, the disabled flag, the DN and the pending operation set
     * are written. The other limits do not appear in the state XML.
     */
    public Element getStateXml() {
        Element element = DocumentHelper.createElement("VirtualCenterDriver");
        addXmlElement(element, "vmProvisionLimit", vmProvisionLimit);
        addXmlElement(element, "vmPowerLimit", vmPowerLimit);
        addXmlElement(element, "temporarilyDisabled", temporarilyDisabled);
        addXmlElement(element, "dn", dn);
        Element pendingOperationSetElement = DocumentHelper.createElement("pendingOperationSet");
        pendingOperationSetElement.add(pendingOperationSet.getStateXml());
        element.add(pendingOperationSetElement);
        return element;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
    
    public String GetState() {
        Document doc = DocumentHelper.createDocument(getStateXml());
        return doc.asXML();
    }

    /**
     * A limit of zero or less means unlimited. The first matching operation category decides, so
     * the branch order matters for any type that matches more than one category.
     */
    @Override
    public boolean hasCapacity(String operationType) {
        if (PendingOperationSet.isPowerOperation(operationType)) {
            return (vmPowerLimit <= 0 || pendingOperationSet.outstandingPowerOps(null) < vmPowerLimit);
        } else if (PendingOperationSet.isProvisionOperation(operationType)) {
            return (vmProvisionLimit <= 0 || pendingOperationSet.outstandingProvisionOps(null) < vmProvisionLimit);
        } else if (PendingOperationSet.isDigestOperation(operationType)) {
            return (vmDigestLimit <= 0 || pendingOperationSet.outstandingDigestOps() < vmDigestLimit);
        } else if (PendingOperationSet.isNgvcProvisionOperation(operationType)) {
            return (vmNgvcProvisionLimit <= 0 || pendingOperationSet.outstandingNgvcProvisionOps(null) < vmNgvcProvisionLimit);
        } else if (PendingOperationSet.isRefitOperation(operationType)) {
           // Refit work must pass the overall refit limit first, then its own sub-limit. Example:
           // with 12 refits outstanding, nothing passes. With 10 refits and 6 warning-then-refit
           // outstanding, a warning-then-refit op is refused but a plain refit is allowed.
           boolean ret = (vmAllRefitLimit <= 0 || pendingOperationSet.outstandingRefitOps(null) < vmAllRefitLimit); 
           if (ret && PendingOperationSet.isWarningThenRefitOperation(operationType)) {
               return (vmWarningThenRefitLimit <= 0 || pendingOperationSet.outstandingWarningThenRefitOps(null) < vmWarningThenRefitLimit); 
           } else if (ret && PendingOperationSet.isArchivingOperation(operationType)) {
               return (vmArchivingLimit <= 0 || pendingOperationSet.outstandingArchivingOps(null) < vmArchivingLimit);                
           }
           return ret;
        } else if (PendingOperationSet.isSpaceReclamationOperation(operationType)) {
            return (vmSpaceReclamationLimit <= 0 || pendingOperationSet.outstandingSpaceReclamationOps() < vmSpaceReclamationLimit);
        } else if (PendingOperationSet.isPriorityPowerOperation(operationType)) {
            return (vmPriorityPowerOpLimit <= 0 || pendingOperationSet.outstandingPriorityPowerOps() < vmPriorityPowerOpLimit);
        }   else {
            // no limit for this operation
            return true;
        }
    }

    public ServiceConnection25 getServiceConnection() {
        return serviceConnection25;
    }

    /**
     * Finds all VM machine ids, skipping blank ones, and returns them as a Map of VM moid -> machine id string.
     * A cached VM might not contain the machine id yet.
     *
     * @return Map of VM Moid vs machine id
     */
    private Map<String, String> allMachineIds() throws Exception {

        Map<String, String> moidMid = new HashMap<String, String>();
        List<String> moids = CachedVirtualMachine.getMoids(guid);
        for (String moid : moids) {
            CachedVirtualMachine vm = CachedVirtualMachine.get(guid, moid);
            if (vm != null && !StringUtils.isBlank(vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED)))
                moidMid.put(moid, vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED));
        }
        return moidMid;
    }

    protected void scanForMissingVMs() throws Exception {
        try {
            log.debug("Starting scan for missing VMs");
            
            Map<String, String> moidMid = allMachineIds();
            
            //Make a Hashmap of all the missing VMs keyed by Dn
            Map<String, VmInformation> missingVmsByDn = new HashMap<String, VmInformation>();
            //Make a Hashmap of all the missing VMs keyed by MOID
            Map<String, VmInformation> missingVmsByMoid = new HashMap<String, VmInformation>();
            
            for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                // Pools whose read lock cannot be taken are skipped for this scan, and their
                // missing VMs are not reported.
                if (!poolInfo.lockForRead()) continue;
                try {
                    for (VmInformation vmInfo : poolInfo.getVms()) {
                        if (vmInfo.isMissing()) {
                            if (log.isTraceEnabled()) {
                                log.trace("VM missing: " + vmInfo.getItemDn());
                            }
                            missingVmsByDn.put(vmInfo.getItemDn(), vmInfo);
                            missingVmsByMoid.put(vmInfo.getMoid(), vmInfo);
                        }
                    }
                } finally {
                    poolInfo.releaseReadLock();
                }
            }
            
            //Perform the actual VM ID match.
            for (Map.Entry<String, String> entry : moidMid.entrySet()) {
                String moid = entry.getKey();
                MachineId mid = new MachineId(entry.getValue());
                // Only machine ids that carry an item DN can match a missing VM by DN. The moid
                // check below runs either way.
                String foundDn = mid.get("vdi.broker.itemDn");
                
                if (foundDn != null) {
                    VmInformation vm = missingVmsByDn.get(foundDn);
                    if (vm != null) {
                        log.debug("Found a missing VM: " + foundDn);
                        // LDAP is updated before the in-memory state. If the update throws, the VM
                        // stays marked missing and the whole scan ends.
                        vm.updateVmMoidInLdap(moid);
                        vm.setMoid(moid);
                        vm.setMissing(false);
                        
                        missingVmsByDn.remove(foundDn);
                    }
                }
                //also check the moid match
                VmInformation vm = missingVmsByMoid.get(moid);
                    if (vm != null) {
                        try {
                            CachedVirtualMachine cachedVm = CachedVirtualMachine.get(guid, moid);
                            String path = cachedVm.getFullVcPath();
                            if (path == null) {
                                log.warn("Cannot determine VM path for: " + moid);
                                // Moves on to the next machine id entry without checking the path.
                                continue;
                            }
                            if (path.equalsIgnoreCase(vm.getVmPath())) {
                                    log.debug("VM has a different identity. New DN: " + foundDn + " old DN: " +vm.getItemDn());
                                    // foundDn may be null here. Removing it only affects the
                                    // still-missing report below; the VM's missing flag is left as
                                    // it is.
                                    missingVmsByDn.remove(foundDn);
                                 }
                        } catch(NotInCacheException nice) {
                        }
                    }
            }
            
            if (log.isDebugEnabled()) {
                for (VmInformation vm : missingVmsByDn.values()) {
                    log.debug("VM " + vm.getName() + " with DN:" + vm.getItemDn() +" is still missing");
                 }
            } 
        } finally {
            log.debug("Finishing scan for missing VMs");
        }
    }
    

    /**
     * VM validation
     */
    protected void validateVMs() {
        // Retries the whole pass every 5 s after an unexpected error, until a pass completes, the
        // driver is cancelled, or the sleep is interrupted.
        while (!cancelled) {
            log.info("Validating VMs");

            try {
                Map<String, String> machineIds = allMachineIds();
    
                for (PoolInformation poolInfo : DesktopTracker.getInstance().getPoolsForDriver(this)) {
                    if (!poolInfo.lockForRead()) continue;
                    try {
                        for (VmInformation vmInfo : poolInfo.getVms()) {
                            // VMs that are being cloned, are already missing, or have no moid are
                            // not validated.
                            if (vmInfo.isBeingCloned() || vmInfo.isMissing()) continue;
                            if (StringUtils.isBlank(vmInfo.getMoid())) continue;
                            String moid = vmInfo.getMoid();
    
                            if (log.isTraceEnabled()) log.trace("Validating VM: " + moid + ": " + vmInfo.getVmPath());
                            String midS = machineIds.get(moid);
                            MachineId mid = (midS == null) ? null : new MachineId(midS);
                            boolean reresolve = false;
    
                            if (mid == null) {
    
                                // VM is not yet tracked
                                log.warn("VM not found, re-resolving: " + moid + ": " + vmInfo.getVmPath());
                                reresolve = true;
                            } else {
    
                                // Previously tracked - check item DN
                                String midDn = mid.get("vdi.broker.itemDn");
                                // Comparison ignores case. A machine id without an item DN counts
                                // as a mismatch.
                                if (!StringUtils.equalsIgnoreCase(vmInfo.getItemDn(), midDn)) {
                                    log.warn("VM fails validation, re-resolving: " + moid + ": " + vmInfo.getVmPath());
                                    reresolve = true;
                                }
                            }
    
                            if (reresolve) {
                                try {
                                    reresolveVm(vmInfo);
                                } catch (Exception e) {
                                    // A failed re-resolve marks the VM as missing, which hands it
                                    // to the missing-VM scan.
                                    log.warn("Failed to reresolve VM, marking as missing: " + moid + ": " + vmInfo.getVmPath());
                                    vmInfo.setMissing(true);
                                }
                            } else {
                                if (log.isTraceEnabled()) {
                                    log.trace("VM OK: " + moid + ": " + vmInfo.getVmPath());
                                }
                            }
                        }
    
                    } finally {
                        poolInfo.releaseReadLock();
                    }
                }
    
                log.info("Finished validating VMs");
                // One complete pass is enough; the loop only repeats after an error.
                break;
    
            } catch (Exception e) {
                log.error("Unexpected error whilst validating VMs: " + e, e);
                try {
                    log.debug("Sleeping before validation retry.");
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    break; // out of while loop
                }
            }
        }
    }






    /**
     * Time in milliseconds that must pass since a VM's last CBRC error before
     * its CBRC digest configuration is checked again (unless forced).
     */

    /**
     * Enabling/disabling optional features, see {@link Feature}.
     */

    /**
     * Whether or not parent VMs are disabled.
     */

    /**
     * Enable instant clone features that only a debugger would want
     */

    /**
     * Returns a case-insensitive regular expression pattern to match VM names
     * generated with the given vmNamePrefix string. A fixed-width number
     * token such as "{n:fixed=4}" becomes "(\d{4})", a plain number token
     * "{n}" becomes "(\d+)", and later plain number tokens refer back to the
     * first one.
     * 
     * @param vmNamePrefix
     * @return a compiled pattern, or null if the prefix cannot be parsed
     */
    public static Pattern getVmPrefixPattern(String vmNamePrefix) {

        // Builds a regex from the parsed template: string tokens are appended as their argument
        // values, and number tokens become capturing digit groups. For example,
        // "{n:fixed=2}-{n}-{n}" yields "(\d{2})-(\d+)-(\2)\b".
        VmNameTemplateParser vntp = new VmNameTemplateParser();
        try {
            List<ExpansionObject> expansions = vntp.parse(vmNamePrefix);
            Iterator<ExpansionObject> eos = expansions.iterator();
            boolean nFound = false;
            int count = 0;
            int backRef = 0;
            StringBuilder buf = new StringBuilder();
            while(eos.hasNext()) {
                ExpansionObject expObj = eos.next();
                ExpansionObject.ExpansionType eType = expObj.getExpansionType();
                if(eType == ExpansionObject.ExpansionType.Number) {
                    Map<String, String> nvp = expObj.getArguments();
                    boolean isFixed = false;
                    if(nvp != null && nvp.size() > 0) {
                        for(String key: nvp.keySet()) {
                            String value = nvp.get(key);
                            // The argument name is matched case-insensitively. A "fixed" value
                            // that is not an integer is ignored, so the token falls back to plain
                            // number handling below.
                            if(key.toLowerCase().equals("fixed")) {
                                try {
                                    int len = Integer.parseInt(value);
                                    buf.append("(\\d{"+len+"})");
                                    isFixed = true;
                                    // Counts only fixed-width groups. Plain groups are not
                                    // counted, because backRef is taken once, before any
                                    // back-reference group exists.
                                    count++;
                                } catch (NumberFormatException e) {

                                }
                            }
                        }//end of for arguments
                    }
                    if(!isFixed) {
                        // Every plain number token after the first must repeat the same digits.
                        // This works because backRef points at the first plain token's group.
                        if(nFound) {
                            buf.append("(\\"+backRef+")");
                        } else {
                            buf.append("(\\d+)");
                            nFound = true;
                            // The first plain group's number is one more than the fixed groups
                            // before it. With one fixed token ahead, it is group 2, so later plain
                            // tokens become "(\2)".
                            backRef = (count+1);
                        }
                    }
                } else if(eType == ExpansionObject.ExpansionType.String) {
                    Map<String, String> nvp = expObj.getArguments();
                    String value = null;
                    for(String key: nvp.keySet()) {
                        value = nvp.get(key);
                        buf.append(value);
                    }
                    
                }
                
            }
            // Requires a word boundary right after the last token. With "vm-(\d+)\b", the name
            // "vm-12x" does not match, because the digits cannot end before a word character.
            buf.append("\\b");
            return Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE );
        } catch(VmNameTemplateException e) {
            // An unparseable template yields null rather than an exception, so callers must check
            // for null.
            return null;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return guid;
    }

    /**
     * Returns a short name, useful for UI disclosure.
     * 
     * @return short identifier used on the UI
     */
    public String getShortName() {
        return getName();
    }

    /**
     * Returns the distinguished name of the virtual center this driver is
     * monitoring.
     * 
     * @return this driver's VC DN
     */
    public String getVcDn() {
        return dn;
    }

    /**
     * Returns the url of the virtual center this driver is monitoring.
     * 
     * @return this driver's VC URL
     */
    public String getVcUrl() {
        return vcUrl;
    }

    /**
     * Returns the vc username this driver uses to connect to VC.
     * 
     * @return this driver's VC username
     */
    public String getVcUsername() {
        return vcUsername;
    }

    /**
     * Returns the vc password this driver uses to connect to VC.
     * 
     * @return this driver's VC Password
     */
    public String getVcPassword() {
        return vcPassword;
    }

    /**
     * Are parent VMs disabled?
     * 
     * @return true, if parent VMs are disabled
     */
    public boolean isParentsDisabled() {
        return parentsDisabled;
    }

    /**
     * Is the instantClones debug flag enabled?
     * 
     * @return true, if debug flag should be enabled
     */
    public boolean getInstantCloneDebugEnabled() {
        return instantCloneDebugEnabled;
    }

    /**
     * Returns the VC 2.5 service connection used by this driver.
     * 
     * @return service connection
     */
    public ServiceConnection25 getServiceConnection25() {
        return serviceConnection25;
    }

    /**
     * Whether the CBRC feature set is enabled for this driver.
     * 
     * @return true if this feature set is enabled
     */
    public boolean isCbrcEnabled() {
        return cbrcEnable;
    }

    /**
     * Returns the guest OS shutdown agent timeout in milliseconds.
     * 
     * @return timeout value
     */
    public long getGuestOsShutdownAgentTimeout() {
        return guestOsShutdownAgentTimeout;
    }

    /**
     * Returns guest OS shutdown using tools timeout in milliseconds.
     * 
     * @return timeout value
     */
    protected long getGuestOsShutdownToolsTimeout() {
        return guestOsShutdownToolsTimeout;
    }

    /**
     * Returns true if guest OS shutdown should first be attempted with the
     * tools.
     * 
     * @return <code>true</code> if using tools
     */
    protected boolean isGuestOsShutdownUsingTools() {
        return guestOsShutdownUseTools;
    }

    private static long getLongValue(String number, String description, long def) {
        // Blank or unparseable input yields the default. Surrounding whitespace is trimmed before
        // parsing.
        if (!StringUtils.isBlank(number)) {
            try {
                return Long.parseLong(number.trim());
            } catch (NumberFormatException e) {
                log.warn("Cannot parse value for " + description + ": " + number);
                return def;
            }
        }
        return def;
    }

    private static Set<VmInformation> sortBySchedulingPriorityAndSessions(Set<VmInformation> vms) {
        // Orders ascending by scheduling priority, then by brokered sessions, so a VM with
        // priority 1 and 5 sessions comes before one with priority 1 and 7.
        Set<VmInformation> sortedVms = new TreeSet<VmInformation>(new Comparator<VmInformation>() {

            @Override
            public int compare(final VmInformation o1, final VmInformation o2) {
                int diff = o1.getSchedulingPriority() - o2.getSchedulingPriority();
                if (diff != 0)
                    return diff;

                int totalSession1 = o1.getBrokeredSessions();
                int totalSession2 = o2.getBrokeredSessions();

                diff = totalSession1 - totalSession2;
                if (diff != 0)
                    return diff;

                // Never returns 0, so VMs that tie on both keys stay as separate entries instead
                // of being merged by the TreeSet. Lookups by equality on the returned set will not
                // find elements, so use it only for iteration.
                return 1;
            }
        });

        sortedVms.addAll(vms);
        return sortedVms;
    }

    /**
     * Initializes CBRC digests for a single VM. If the pool is not configured
     * for CBRC, any current CBRC digests will be disabled for the VM.
     * 
     * @param vmInfo
     * @param poolInfo
     */
    public void initCbrcDigests(final VmInformation vmInfo, final PoolInformation poolInfo) {

        if (Feature.CBRC.isSupported(featureSetVal)
            && vmInfo != null
            && poolInfo != null && serviceConnection25.supportsCBRC()) {

            // The status is cleared first so the forced check below works from a fresh state
            // rather than a stored error.
            vmInfo.resetCbrcStatus();

            // Runs synchronously and forced. This bypasses the error back-off, the
            // already-configured shortcut and the already-disabled shortcut.
            checkCbrcDigestsConfiguration(vmInfo, poolInfo, false, true);
        }

    }

    /**
     * Checks that the VM's disk digests are configured as the pool requires,
     * configuring them asynchronously if needed. If no configuration change
     * was needed, starts a recompute of the digests when they are out of
     * date.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param queryItem
     */
    private void checkCbrcDigests(final VmInformation vmInfo,
                            final PoolInformation poolInfo,
                            final VcVmQuery queryItem) {

        if (Feature.CBRC.isSupported(featureSetVal)
            && vmInfo != null
            && poolInfo != null && serviceConnection25.supportsCBRC()) {

            // VMs in transition are skipped entirely this round.
            if (vmInfo.isInTransition()) {
                return;
            }

            // Asynchronous and not forced, so a VM in error is left alone until
            // cbrcOnErrorCheckDelay has passed.
            if (checkCbrcDigestsConfiguration(vmInfo, poolInfo, true, false)) {

                //  Configuration is being changed or can't be checked now; don't check digests
                return;
            }

            //
            //  No disk configuration change is needed on this round, so check
            //  whether a recompute is needed.
            //
            if (cbrcIsRefreshRequired(vmInfo, poolInfo, queryItem)) {
                RecomputeVmDigestsPO.doStart(this, poolInfo, vmInfo);
            }
        }

    }

    /**
     * Checks whether a digest/recompute is required on a VM. Logs cases where
     * we would recompute, but VM status is GREY.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param queryItem
     * @return true if a recompute should be started
     */
    private static boolean cbrcIsRefreshRequired(final VmInformation vmInfo,
                                          final PoolInformation poolInfo,
                                          VcVmQuery queryItem) {

        boolean required = cbrcAreDigestsOutOfDate(vmInfo, poolInfo);
        if (!required) {
            return false;
        }

        // Without query data, the VM's overall status is unknown and the recompute goes ahead.
        if (queryItem == null) {
            return true;
        }

        //
        //  Recomputes are needed on this VM, but are not attempted
        //  while the VM is in GREY state.
        //  The warning is logged at most once a day.
        //
        if (queryItem.overallStatus == CachedVirtualMachine.Status.GREY) {
            long now = System.currentTimeMillis();
            // The timestamp is static, so this warning is limited to once per 24 hours (86,400,000
            // ms) across all driver instances, not per VM or per driver. Per-VM detail is
            // available at debug level.
            if (now - cbrcLastGreyWarningTime > 86400000L) {
                cbrcLastGreyWarningTime = now;
                log.warn("CBRC digests for one or more VMs are out-of-date, " +
                    "but recompute will not be attempted given current VM status: "+queryItem.overallStatus);

            }
            if (log.isDebugEnabled()) {
                log.debug("CBRC digests for VM "+vmInfo.getVmPath()+" are out-of-date, "+
                    "but recompute will not be attempted given current VM status: "+queryItem.overallStatus);

            }
            return false;
        }

        return true;
    }

    /**
     * Are digests out-of-date. If in {@link VmInformation.CBRC_STATUS#CURRENT}
     * and the pool's refresh interval has passed since the last refresh, the
     * status will be switched to {@link VmInformation.CBRC_STATUS#OUTOFDATE}
     * and we return true.
     * 
     * @param vmInfo
     * @param poolInfo
     * @return true if digests definitely need to be recomputed
     */
    private static boolean cbrcAreDigestsOutOfDate(final VmInformation vmInfo, final PoolInformation poolInfo) {

        // OUTOFDATE is sticky: once stored, every later call returns true without looking at the
        // interval.
        if (vmInfo.getCbrcStatus() == VmInformation.CBRC_STATUS.OUTOFDATE) {
            return true;
        }

        // Any status other than CURRENT or OUTOFDATE (for example ERROR) never triggers a
        // recompute here.
        if (vmInfo.getCbrcStatus() != VmInformation.CBRC_STATUS.CURRENT) {
            return false;
        }

        // The pool interval is in minutes. For example, 60 gives 3,600,000 ms, and a refresh at
        // 10:00 becomes due after 11:00.
        long intervalMs = poolInfo.getCbrcCacheRefreshInterval() * 60L * 1000L;
        Date lastRefresh = vmInfo.getCbrcCacheRefreshLastTime();

        //  If last refresh time is not set, we'll assume the refresh is very overdue
        long nextRefresh = 0;

        if (lastRefresh != null) {
            nextRefresh = lastRefresh.getTime() + intervalMs;
        }

        // With no last refresh time, nextRefresh is 0 and the refresh is always due. An interval
        // of 0 makes digests due right after each refresh.
        if (System.currentTimeMillis() > nextRefresh) {
            // The status is persisted, so the next call returns at the OUTOFDATE check above.
            vmInfo.updateCbrcStatusInLdap(VmInformation.CBRC_STATUS.OUTOFDATE, null);
            return true;
        }

        return false;
    }

    /**
     * Checks whether the CBRC configuration of the VM's disks needs to change
     * to match the pool and driver settings, and configures the digests if so.
     * Returns true if no further digest checks should be attempted now: the
     * configuration was changed, is pending, or can't be checked at the moment.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param async
     *            true to configure through a pending operation, false to
     *            configure synchronously
     * @param force
     *            true to configure even if the VM is in error or already
     *            appears configured
     * @return true if disk configuration was attempted or deferred
     */
    private boolean checkCbrcDigestsConfiguration(final VmInformation vmInfo,
                                           final PoolInformation poolInfo,
                                           final boolean async,
                                           final boolean force) {

        if (VmInformation.CBRC_STATUS.ERROR == vmInfo.getCbrcStatus() && !force) {
            //
            //  If in error, avoid this VM for at least a little while
            //
            long sinceError = System.currentTimeMillis() - vmInfo.getCbrcTimeOfError();
            if (sinceError < cbrcOnErrorCheckDelay) {
                if (log.isTraceEnabled()) {
                    log.trace("Not checking CBRC digests for VM " + vmInfo.getVmPath()
                        + " while it's in error."
                        + " Delay until next check: " + (cbrcOnErrorCheckDelay - sinceError) + " ms.");
                }
                // Returning true also suppresses the recompute check in checkCbrcDigests while the
                // VM is in back-off.
                return true;
            }
        }

        // The disks come from the vccache. Disks or VMs missing from the cache are left out, so
        // this set may be empty.
        Set<Integer> allDiskKeys = getAllDiskKeys(vmInfo).keySet();

        // Digests are enabled only when both the pool and this driver have CBRC on. Otherwise
        // every disk is set to disabled.
        if (poolInfo.isCbrcEnabled() && cbrcEnable) {

            Set<Integer> disksDisabled = null;

            //  Enable CBRC cached digests on all disks
            Set<Integer> disksEnabled = allDiskKeys;

            // This is the only path that returns false, allowing a recompute check. A null
            // cached-disk set never equals the key set, so it always leads to configuration.
            if (!force && disksEnabled.equals(vmInfo.getCbrcCachedDisks())) {
                //  CBRC digests are current - nothing to do
                return false;
            }

            // Disk digests are not configured while the VM is powered on. Returning true postpones
            // both configuration and recompute to a later check.
            if (vmInfo.isPoweredOn()) {

                if (log.isTraceEnabled()) {
                    log.trace("Unable to configure CBRC digests for VM "
                        + vmInfo.getVmPath() + " while it's powered on.");
                }
                return true;
            }

            if (async) {
                // This is going to configure VmInfo Properties later.
                ConfigureVmDigestsPO.initiateVmDigestsConfiguration(this, poolInfo,
                    vmInfo, disksEnabled, disksDisabled);
            } else {
                // Synchronized approach
                configureDigests(vmInfo, disksEnabled, disksDisabled);
            }

            return true;

        } else {
            // A VM already marked as CBRC-disabled needs no work unless forced. It still returns
            // true, so no recompute is considered.
            if (vmInfo.isCbrcDisabled() && !force) {
                return true;
            }

            if (vmInfo.isPoweredOn()) {

                if (log.isTraceEnabled()) {
                    log.trace("Unable to disable CBRC digests for VM "
                        + vmInfo.getVmPath() + " while it's powered on.");
                }
                return true;
            }

            // Disable CBRC cached digests on all disks
            Set<Integer> disksEnabled = null;

            Set<Integer> disksDisabled = allDiskKeys;

            if (async) {
                // This is going to configure VmInfo Properties later.
                ConfigureVmDigestsPO.initiateVmDigestsConfiguration(this, poolInfo,
                    vmInfo, disksEnabled, disksDisabled);
            } else {
                //  Synchronized approach
                configureDigests(vmInfo, disksEnabled, disksDisabled);
            }

            return true;
        }

    }

    /**
     * Retrieves the VM's disk keys and file names from the vccache
     * 
     * @return map of disk key to disk file name, empty if none are found
     */
    private Map<Integer, String> getAllDiskKeys(VmInformation vmInfo) {
        Map<Integer, String> diskKeys = new HashMap<Integer, String>();

        try {
            CachedVirtualMachine vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
            List<String> vdIds = vm.getVirtualDiskIds();
            if (vdIds != null) {
                for (String vdId : vdIds) {
                    try {

                        CachedVirtualDisk vd = CachedVirtualDisk.get(guid, vdId);
                        diskKeys.put(vd.getKey(), vd.getFileName());
                    } catch (NotInCacheException e) {
                        if (log.isDebugEnabled())
                            log.debug("getAllDiskKeys: VCCache reports that VirtualDisk no longer exists: " + vdId);
                    }
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("Recieved 'null' Virtual Disk IDs for VM: " + vm.getMoid());
            }
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled())
                log.debug("getAllDiskKeys: VCCache reports that VM no longer exists: " + vmInfo.getMoid());
        }

        return diskKeys;
    }

    /**
     * Synchronously configures digests for a single VM and records the
     * outcome in the VM's CBRC status. It does not check if the VM is
     * powered on.
     * 
     * @param vmInfo
     * @param targetDisksEnabled
     *            A set of disk keys that should be enabled, if any
     * @param targetDisksDisabled
     *            A set of disk keys that should be disabled, if any
     */
    public void configureDigests(final VmInformation vmInfo,
                                 final Set<Integer> targetDisksEnabled,
                                 final Set<Integer> targetDisksDisabled) {

        // vmInfo must not be null, because it is dereferenced before the try block.
        String vmPath = vmInfo.getVmPath();
        String moid = vmInfo.getMoid();
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        String pool = poolInfo == null ? "unknown" : poolInfo.getName();

        if (log.isDebugEnabled()) {
            log.debug("Pool " + pool + "::Configuring VM CBRC disk digests " + vmPath
                + ", to enable=" + targetDisksEnabled + ", to disable=" + targetDisksDisabled);
        }

        try {
            VmController25 vm = new VmController25(moid, vmPath, getServiceConnection());
            CbrcResult overallResult = new CbrcResult();

            // Enabling runs before disabling, and both passes add to one CbrcResult, so a single
            // status update covers both. Empty or null sets cause no call to the VM.
            if (targetDisksEnabled != null && !targetDisksEnabled.isEmpty()) {

                List<CbrcDigestConfigureResult> results = vm.configureDigests(
                    VCUtils.toIntArray(targetDisksEnabled), true);
                cbrcProcessResults(pool, vm, results, true, overallResult);
            }

            if (targetDisksDisabled != null && !targetDisksDisabled.isEmpty()) {

                List<CbrcDigestConfigureResult> results = vm.configureDigests(
                    VCUtils.toIntArray(targetDisksDisabled), false);
                cbrcProcessResults(pool, vm, results, false, overallResult);
            }

            // Stored even when no disk succeeded. In that case the actual enabled or disabled sets
            // are passed as null, not empty.
            vmInfo.updateCbrcStatusInLdap(targetDisksEnabled,
                targetDisksDisabled, overallResult.actualDisksEnabled,
                overallResult.actualDisksDisabled, overallResult.error, overallResult.incomplete);

        } catch (Exception e) {
            // Any failure, including faults thrown while processing results, skips the status
            // update, so the VM keeps its previous CBRC status.
            log.error("Problem configuring CBRC digests for VM " + vmPath + ": " +e);
        }
    }

    /**
     * Collects results of disk-level digest configuration for a VM.
     */
    private static class CbrcResult {

        private boolean error = false;

        private boolean incomplete = false;

        /**
         * Stays null until the first disk is reported as enabled.
         */
        private Set<Integer> actualDisksEnabled;

        /**
         * Stays null until the first disk is reported as disabled.
         */
        private Set<Integer> actualDisksDisabled;
    }

    /**
     * Logs each expected (and unexpected) result. Takes additional actions
     * for select failures. Updates overall result with breakdown of all disks
     * by their enabled status, and flags errors and incomplete configuration.
     * 
     * @param pool
     * @param vm
     * @param results
     * @param enable
     * @param overallResult
     * @throws RuntimeFaultFaultMsg 
     * @throws VmException25 
     * @throws NotSupportedFaultMsg 
     */
    private static void cbrcProcessResults(final String pool,
                                           final VmController25 vm,
                                           final List<CbrcDigestConfigureResult> results,
                                           final boolean enable,
                                           final CbrcResult overallResult) 
                                               throws NotSupportedFaultMsg, VmException25, RuntimeFaultFaultMsg {

        for (CbrcDigestConfigureResult result : results) {
            LocalizedMethodFault lmf = result.getFault();

            //  The spec may be missing
            int diskKey = -1;
            if (result.getSpec() != null) {
                diskKey = result.getSpec().getDeviceKey();
            }

            if (lmf == null) {

                //  All OK
                if (log.isDebugEnabled()) {
                    log.debug("Pool " + pool + "::Successfully configured CBRC digest for" +
                        " VM:" + vm.getVmPath()+", disk:"+diskKey);
                }

                cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                continue;
            }

            // Only InvalidState, NotSupported and unrecognised faults set error. A power-state
            // fault or a missing disk is only logged, and a lock failure only marks the result
            // incomplete.
            MethodFault mf = lmf.getFault();

            if (mf instanceof InvalidPowerState) {

                //  The VM is powered on; not treated as an error
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

            } else if ((Object) mf instanceof CbrcVmdkLockFailure) {

                //  The disk is locked; configuration is incomplete and
                //  will be attempted again on a later update.
                log.debug("Pool " + pool + "::Currently unable to configure CBRC digest for" +
                    " VM:" + vm.getVmPath()+", disk:"+diskKey+
                    " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");

                overallResult.incomplete = true;

            } else if (mf instanceof InvalidState) {

                //  Query the digest to see whether it is already in the requested state
                List<CbrcDigestInfoResult> digestInfoResults = vm.queryDigestInfo(new int[] { diskKey });
                // Expects one result per requested key; an empty list throws and aborts the whole
                // configuration.
                CbrcDigestInfoResult digestInfoResult = digestInfoResults.get(0);

                // A digest that can be queried without a fault means it is present, so an enable
                // request that hit InvalidState already has the target state.
                if (enable && digestInfoResult.getFault() == null) {
                    cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                    if (log.isDebugEnabled()) {
                        log.debug("Pool " + pool + "::Already enabled while configuring CBRC digest for" +
                            " VM:" + vm.getVmPath()+", disk:"+diskKey+
                            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
                    }
                } else if (!enable && digestInfoResult.getFault() != null) {
                    cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                    if (log.isDebugEnabled()) {
                        log.debug("Pool " + pool + "::Already disabled while configuring CBRC digest for" +
                            " VM:" + vm.getVmPath()+", disk:"+diskKey+
                            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
                    }
                } else {
                    cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

                    overallResult.error = true;
                }

            } else if ((Object) mf instanceof NotSupported) {

                //  Because host does not support CBRC, for example
                log.warn("Pool " + pool + "::Host does not support CBRC digests, VM:" + vm.getVmPath());

                overallResult.error = true;

            } else if ((Object) mf instanceof DeviceNotFound) {

                //  The disk is missing, nothing to configure
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

            } else {

                //  Unexpected error
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

                overallResult.error = true;

            }

        }

    }

    private static void cbrcOnSuccessfulConfigure(final int diskKey,
                                                  final boolean enable,
                                                  final CbrcResult overallResult) {
        if (enable) {
            if (overallResult.actualDisksEnabled == null) {
                overallResult.actualDisksEnabled = new HashSet<Integer>();
            }

            overallResult.actualDisksEnabled.add(diskKey);
        } else {
            if (overallResult.actualDisksDisabled == null) {
                overallResult.actualDisksDisabled = new HashSet<Integer>();
            }

            overallResult.actualDisksDisabled.add(diskKey);
        }

    }

    private static void cbrcLogProblemConfiguring(final String pool,
                                                  final String vm,
                                                  final LocalizedMethodFault lmf,
                                                  final int diskKey) {

        // The whole method, including fetching the fault, runs only at debug level.
        if (!log.isDebugEnabled()) {
            return;
        }

        MethodFault mf = lmf.getFault();

        log.debug("Pool " + pool + "::Problem configuring CBRC digest for" +
            " VM:" + vm+", disk:"+diskKey+
            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
    }

    /**
     * Queue of VMs whose CBRC digests are waiting to be validated; null when
     * validation is not in use.
     */
    private LinkedBlockingQueue<VmInformation> vmsToValidate = null;

    /**
     * Validate the digests of a VM.
     * 
     * @param vmInfo Vm to validate
     */
    public void cbrcValidateDigests(final VmInformation vmInfo) {

        // A null queue makes this a no-op. VMs are queued only on the managing node.
        if (vmsToValidate != null) {
            if (!onManagingNode) {
                return;
            }

            // Queue each VM only once
            if (!vmsToValidate.contains(vmInfo))
                vmsToValidate.offer(vmInfo);
        }
    }

    /**
     * Validate the CBRC digests of a VM.
     * 
     * @param vmInfo
     *            Vm to validate
     */
    private void cbrcDoValidateDigests(final VmInformation vmInfo) {

        if (vmInfo == null) {
            log.debug("cbrcDoValidateDigests returning as vmInfo is null");
            return;
        }
        ServiceConnection25 vcConn = getServiceConnection();
        if (vcConn == null) {
            log.debug("cbrcDoValidateDigests returning as getServiceConnection() returned null");
            return;
        }
        String vmMoid = vmInfo.getMoid();
        if (StringUtils.isBlank(vmMoid)) {
            log.debug("cbrcDoValidateDigests returning as VM's MOID is currently blank");
            return;
        }
        String vmPath = vmInfo.getVmPath();
        if (StringUtils.isBlank(vmPath)) {
            log.debug("cbrcDoValidateDigests returning as VM's path is currently blank");
            return;
        }

        Set<Integer> cachedDisks = vmInfo.getCbrcCachedDisks();
        // Only disks recorded as CBRC-cached are queried. A VM with none has nothing to validate.
        if (cachedDisks == null || cachedDisks.isEmpty()) {
            log.debug("cbrcDoValidateDigests returning as VM has no CBRC-cached disks");
            return;
        }

        try {
            VmController25 vm = new VmController25(vmMoid, vmPath, vcConn);
            int[] diskKeys = VCUtils.toIntArray(cachedDisks);
            List<CbrcDigestInfoResult> results = vm.queryDigestInfo(diskKeys);
            for (CbrcDigestInfoResult result : results) {
                CbrcDigestInfo info = result.getInfo();
                // One result without info ends validation for the whole VM, and the remaining
                // disks are not checked.
                if (info == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to determine if CBRC disk digests are valid for VM " + vmPath);
                    }
                    return;
                }

                //  A disk with hashes but no valid ones has an invalid digest
                if (info.getNumberValidHashes() == 0 && info.getNumberHashes() > 0) {
                    log.debug("CBRC disk digest is invalid for VM " + vmPath
                        + " disk " + result.getSpec().getDeviceKey());

                    // Besides marking the VM OUTOFDATE, this sets the last refresh time to the
                    // epoch (new Date(0)), so any interval-based check also treats the refresh as
                    // overdue.
                    vmInfo.updateCbrcStatusInLdap(VmInformation.CBRC_STATUS.OUTOFDATE, new Date(0));

                    return;
                }
            }

            log.debug("CBRC disk digests are still valid for VM " + vmPath);

        } catch (VmException25 e) {
            // Only these two failure types are caught and logged. Other runtime exceptions
            // propagate to the caller.
            log.debug("Unable to validate CBRC disk digests for VM " + vmPath, e);
        } catch (RuntimeFaultFaultMsg e) {
            log.debug("Unable to validate CBRC disk digests for VM " + vmPath, e);
        }

        return;
    }



    /*
     * This is the timeout which will prevent deadlocks if suspend and poll is broken.
     */

    /*
     * These two are for suspend/resume polling.
     */


    /*

    /*
     * Maximum number of allowed NGVC VM provisionings on this VC.
     */

    /*
     * Maximum number of allowed VM refitting/re-customizations on this VC.
     */

    /*
     * Maximum number of allowed VM refitting/re-customizations after a warning on this VC.
     */

    /*
     * Maximum number of allowed digest calculations on this VC.
     */

    /*
     * Maximum number of allowed space reclamation on this VC.
     */

    /*
     * Maximum number of parallel priority power operations for this VC.
     */

    /*
     * Config NVP to force maxperf gpu setting on all machines in this pool/vc if a single gpu profile is being used
     * NOTE: This is the config NVP, if it is not set, the value will be null.
     */

    /*
    
    /*
     *  Config NVP to fail replica for any monf entities
     */

    /*
     * Indicates whether background tasks are enabled on NGVC *for this VC*
     */

    /*
     * Used for synchronizing enabling and disabling of NGVC background tasks.
     */

    /*
     *  Flag to check if seSparse space reclamation should be attempted
     */


    // Flag used to check if NGVC parent VMs cleanup has to be triggered or not

    // VC Provision limits returned from endpoint via getProvisionLimits call


    // per-VC limit on concurrent customizing VMs, for an IC sysprep NGVC pool





    // Reads the common configuration from ADAM
    private static CommonConfiguration getCommonConfig() throws VmException25 {
        // A missing manager, an ADAM error and a missing COMMON entry all end in VmException25; an
        // ADAM error is only logged, and then the null check turns it into that exception.
        ADAMCommonConfigManager configMgr = ADAMCommonConfigManager.Factory
                .getInstance();
        if (configMgr == null) {
            throw new VmException25("Unable to retrieve common config manager.");
        }
        VDIContext defaultCtx = null;
        CommonConfiguration commonCfg = null;

        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            commonCfg = configMgr.getById(defaultCtx, "COMMON");
        } catch (ADAMServerException e) {
            log.error("Failed to get CommonConfiguration.");
        } finally {
            // The context is released whether or not the lookup succeeded.
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        if (commonCfg == null) {
            throw new VmException25("Unabled to retrieve common config information.");
        }
        return commonCfg;
    }

    private Thread cbrcStartValidateVms() {
        if (!getServiceConnection25().supportsCBRC()) {
            // Without CBRC support no thread is started and vmsToValidate stays null, so anything
            // that adds to it must allow for null.
            return null;
        }
        // The queue must exist before the thread starts, because run() reads the field directly.
        vmsToValidate = new LinkedBlockingQueue<>();

        Thread t = new Thread("CBRC-Validate-VMs-" + guid) {
            public void run() {
                // take() blocks, so cancelled is seen only after the next item arrives or the
                // thread is interrupted. Each item's exceptions are caught so one VM cannot end
                // the loop.
                while (!cancelled) {
                    try {
                        VmInformation vmInfo = vmsToValidate.take();
                        cbrcDoValidateDigests(vmInfo);
                    } catch (InterruptedException e) {
                        log.debug("CBRC validate VMs thread interrupted");
                    } catch (Exception e) {
                        log.error("CBRC validate VMs thread caught Exception: " + e);
                        log.debug("CBRC validate VMs thread caught Exception", e);
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /*
     * Add network label sync timer
     */
    private Thread startNetworkLabelSync() {

        CommonConfigCache configCache = CommonConfigCache.getInstance();

        Thread runVmsNlUpdate = new Thread("NetworkLabelSync-" + guid) {
            public void run() {
                while (!cancelled) {
                    try {
                        // how often the thread runs
                        int interval = configCache.getIntNVP("cs-networklabelsyncMS", 600000);
                        Thread.sleep(interval);
                        if (configCache.isNetworkLabelSyncDisabled()) {
                            log.trace("Network label sync is disabled");
                            continue;
                        }
                        // Only the cluster controller node refreshes labels; other nodes just keep
                        // sleeping.
                        if (!taskController.isNodeClusterController()) {
                            continue;
                        }
                         // refresh network labels of all vCenter managed
                         // machines in the DesktopTracker cache
                        Collection<MachineInformation> mInfos = DesktopTracker.getInstance().getAllMachines();
                        for (MachineInformation mInfo : mInfos) {
                            // Machines not managed by vCenter, or not VmInformation, are skipped.
                            if (mInfo.isVCManaged() && mInfo instanceof VmInformation) {
                                ((VmInformation) mInfo).refreshVCenterUpdateForNetworkLabels(false);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not stop the thread; the loop checks cancelled again
                        // and sleeps once more.
                        log.debug("NetworkLabelSync interrupted {}", e);
                    } catch (Exception e) {
                        log.error("NetworkLabelSync caught Exception: {}", e);
                    }
                }
            }
        };

        runVmsNlUpdate.start();
        return runVmsNlUpdate;
    }


    public long getPollSuspendTimeout() {
        return pollSuspendTimeout;
    }

    /**
     * Poll interval in ms; with the 90000 ms suspend timeout this allows about 90 polls before
     * giving up.
     */
    public long getPollSuspendTime() {
        return pollSuspendTime;
    }

    private boolean isGuestEligibleForSpaceReclamation(VmInformation vmInfo) {

        if (vmInfo == null) {
            return false;
        }

        //Get vm properties based on query constants
        final String [] queries = {"guest.toolsRunningStatus", "config.guestId", "summary.runtime.host"};
        // Results are indexed in the same order as queries: 0 is the tools status, 1 the guest id
        // and 2 the runtime host.
        Object [] properties = null;
        try {
            VmController25 vmController25 =
                    new VmController25(vmInfo.getMoid(), null, serviceConnection25);

            properties = vmController25.getProperties(queries);
        } catch (VmException25 e) {
            if (log.isDebugEnabled()) {
                log.debug("vm:" + vmInfo.getMoid() + " guest validation for space reclamation caught Exception:" + e);
            }
            return false;
        }

        //Ensure all query results correspond to all query members
        if (properties == null || properties.length != queries.length) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guest properties for space reclamation");
            }
            return false;
        }

        if (!(properties[0] instanceof String) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guest tools running status");
            }
            return false;
        }

        if (!(properties[1] instanceof String) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query guestId");
            }
            return false;
        }

        if (!(properties[2] instanceof ManagedObjectReference) ) {
            if (log.isDebugEnabled()) {
                log.debug("vm:"+ vmInfo.getMoid() + " Failed to query runtime host");
            }
            return false;
        }

        // If tools are not running, we need to bail out.
        String toolsRunningStatus = ((String)properties[0]);
        String guestToolsRunning =
            VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value();

        if (!guestToolsRunning.equals(toolsRunningStatus)) {
            if (log.isTraceEnabled()) {
                log.trace("vm:" + vmInfo.getMoid() + " Skipping reclamation - VM tools are not running");
            }
            return false;
        }

        String guestId = (String)(properties[1]);
        // Non-Win8 guests are eligible once tools are running. Win8 guests also need the host's
        // product version to support reclamation.
        if (VCUtils.isGuestOSWin8(guestId)) {
            // If it is win8 guest then we will proceed only if underlying esx version supports it.
            ManagedObjectReference hostRef = (ManagedObjectReference)(properties[2]);
            try {
                CachedHostSystem hostcache = CachedHostSystem.get(guid, hostRef.getValue());
                // A host that is missing from the VC cache, or a null entry, makes the VM
                // ineligible rather than failing.
                if (hostcache == null ||
                        !VCUtils.hostSupportsWin8SpaceReclamation(hostcache.getConfigProductVersion())) {
                    return false;
                }
            } catch (NotInCacheException e) {
                log.info("Host " + hostRef.getValue() + " no longer in VC cache.");
                return false;
            }

        }

        return true;
    }

    private void checkAndStartSeSparseSpaceReclamation(VmInformation vmInfo, PoolInformation poolInfo) {

        // The cheap local checks come first. isGuestEligibleForSpaceReclamation queries VC, so it
        // runs last and only for powered-on READY VMs.
        if (!seSparseReclamationEnable) {
            return;
        }

        if (vmInfo == null || poolInfo == null) {
            return;
        }

        if (poolInfo.isDisabled()) {
            return;
        }

        if (!GetPoolManager().isSeSparseGlobalEnabled()) {
            return;
        }

        if (!poolInfo.isSeSparseFormatEnabled() ) {
            return;
        }

        // A threshold of 0 or less turns off seSparse reclamation for the pool.
        if (poolInfo.getSeSparseThreshold() <= 0) {
            // Value of 0 or below disables seSparse threshold
            return;
        }

        if (!vmInfo.needsSpaceReclamation()) {
            return;
        }

        // An explicit reclamation request overrides the pool's blackout window; otherwise nothing
        // starts while the pool is blacked out.
        if (!poolInfo.isCurrentlyBlackedOut() ||
                vmInfo.needsExplicitSpaceReclamation()) {
            // Not current blackout time OR explicit reclamation must be performed
            if (!vmInfo.isPoweredOn()) {
                return;
            }

            // Only reclaim space on VMs in READY state
            VM.VmState vmState = vmInfo.getVmState(); 
            if (vmState != VM.VmState.READY) {
                return;
            }

            if (!isGuestEligibleForSpaceReclamation(vmInfo)) {
                return;
            }

            ReclaimVmSpacePO.doStart( this, poolInfo, vmInfo );
        }
    }

    private void processVsanSpecLdapUpdates (Attributes attrs, String dn) {
        // Process VsanSpecs to be updated, if the value is not null.
        List<String> vsanSpecLdapUpdatesStr = Util.processMultiStringAttrNonNull(attrs, dn, "pae-VsanPolicyDataSpecs", false);

        // A null list means there is nothing to apply, so no update is made.
        if (vsanSpecLdapUpdatesStr != null) {
            VsanPolicyUtil.getInstance().processVsanSpecLdapUpdates(vsanSpecLdapUpdatesStr);
        }
    }

    public Boolean getMaxPerfForSingleGpuProfile() {
        return maxPerfForSingleGpuProfile;
    }
    
    public boolean getFailReplicaOnCbrcMonf() {
        return failReplicaOnCbrcMonf;
    }

    public Set<ComputePolicy> getComputePolicies() {
        return computePolicies;
    }

    private int getClusterProvLimit(String rpMoid) {
        // Return cluster-specific limit only if it was queried before (i.e., is
        // available in provisioning limits map)
        if (rpMoid != null) {
            try {
                CachedResourcePool rp = CachedResourcePool.get(guid, rpMoid);
                String clusterMoid = rp.getOwnerMoid();
                // A cluster-specific limit applies only if that cluster was in the last queried
                // map; otherwise, or on a cache miss, the VC-wide vmNgvcProvisionLimit is used.
                if (clusterProvLimits.get(clusterMoid) != null) {
                    return clusterProvLimits.get(clusterMoid);
                }
            } catch (NotInCacheException e) {
                log.trace("Resource pool {} not in VCCache", new Object[] { rpMoid });
            }
        }
        return vmNgvcProvisionLimit;
    }

    private Map<String, Integer> queryClusterProvLimits() throws ClonePrepFault {
        Map<String, Integer> queriedLimits = ServiceFactory.getInstance().getCloneService()
                                                                        .getProvisionLimits(provLimitsSpec);
        // Log only changed limits; a first-time limit equal to the VC-wide
        // default is not logged.
        for (String clsMoid: queriedLimits.keySet()) {
            Integer queriedLimit = queriedLimits.get(clsMoid);
            Integer existingLimit = clusterProvLimits.get(clsMoid);
            // A limit is skipped when it is unchanged, or when it is new and equals the VC-wide
            // default. equals(null) is false, so a new cluster with any other value is logged.
            // Values in the returned map must be non-null.
            if ( queriedLimit.equals(existingLimit) 
                  || (existingLimit == null && queriedLimit.equals(vmNgvcProvisionLimit))) {
                continue;
            }
            String clsName = null;
            try {
                clsName = CachedComputeResource.get(guid, clsMoid).getName();
            } catch (NotInCacheException e) {
                // fall back to the cluster moid in the log message
            }
            log.debug("Provisioning concurrency for cluster: {} is now {}",
                        new Object[] { (clsName != null)? clsName: clsMoid, queriedLimit });
        }

        return queriedLimits;
    }

    /**
     * Construct ProvisioningLimitsSpec with default values
     */
    private ProvisioningLimitsSpec getDefaultLimitsSpec() {
        // Baseline cluster size 4, minimum per-cluster limit 1, and CPU and memory thresholds of
        // 75.0 (low) and 96.0 (high).
        ProvisioningLimitsSpec limitsSpec = new ProvisioningLimitsSpec();
        limitsSpec.baselineClusterSize   = BASE_CLUSTER_SIZE_DEFAULT;
        // This reads vmNgvcProvisionLimit while the provLimitsSpec field initializer runs, so it
        // sees 20 only because that field is declared and set earlier; declaring it below
        // provLimitsSpec would make this 0.
        limitsSpec.maxVCProvLimit        = vmNgvcProvisionLimit;
        limitsSpec.minClusterProvLimit   = MIN_CLUSTER_PROV_LIMIT_DEFAULT;
        limitsSpec.cpuThresholdLo        = CPU_THRESHOLD_LO_DEFAULT;
        limitsSpec.cpuThresholdHi        = CPU_THRESHOLD_HI_DEFAULT;
        limitsSpec.memThresholdLo        = MEM_THRESHOLD_LO_DEFAULT;
        limitsSpec.memThresholdHi        = MEM_THRESHOLD_HI_DEFAULT;
        return limitsSpec;
    }

    /**
     * Returns new ProvisioningLimitsSpec based on the parameter string
     * @param tmpProvLimitsStr comma separated name/value pairs, may be null
     * @return the limits spec, with defaults for values not given
     */
    private ProvisioningLimitsSpec constructNewProvLimitsSpec(String tmpProvLimitsStr) {
        ProvisioningLimitsSpec limitsSpec = getDefaultLimitsSpec();

        // A null string yields the plain default spec.
        if (tmpProvLimitsStr == null) {
            return limitsSpec;
        }

        // Each comma-separated entry is handed to Util as a name/value pair; keys left out keep
        // the same defaults as getDefaultLimitsSpec.
        List<String> limitsList =
                Stream.of(tmpProvLimitsStr.split(","))
                .collect(Collectors.toList());
        Map<String, String> limitsMap =
                Util.nameValuePairAttrFromStringList(limitsList, true, false);

        // The VC-wide maximum always comes from this driver, never from the config string, so
        // cluster limits cannot exceed it through configuration.
        limitsSpec.maxVCProvLimit = vmNgvcProvisionLimit; // not from LDAP config
        limitsSpec.baselineClusterSize = Util.getIntNVP(limitsMap, "baseclustersize", BASE_CLUSTER_SIZE_DEFAULT);
        limitsSpec.minClusterProvLimit = Util.getIntNVP(limitsMap, "minclusterprovlimit", MIN_CLUSTER_PROV_LIMIT_DEFAULT);
        limitsSpec.cpuThresholdLo = Util.getDoubleNVP(limitsMap, "cpuLo", CPU_THRESHOLD_LO_DEFAULT);
        limitsSpec.cpuThresholdHi = Util.getDoubleNVP(limitsMap, "cpuHi", CPU_THRESHOLD_HI_DEFAULT);
        limitsSpec.memThresholdLo = Util.getDoubleNVP(limitsMap, "memLo", MEM_THRESHOLD_LO_DEFAULT);
        limitsSpec.memThresholdHi = Util.getDoubleNVP(limitsMap, "memHi", MEM_THRESHOLD_HI_DEFAULT);

        return limitsSpec;
    }

    private void removeNgvcParentVms() {
        log.trace("Invoking Ngvc Parent VMs removal for {}", new Object[] { vcUrl });
        try {
            VcConfig.VcConnectionSpec vcConnSpec = NgvcHelper.buildVcConnectionSpec(this);
            /*
             *  Invoke ngvc's method to remove stale parent VMs  
             */
            String requestId = ServiceFactory.getInstance()
                                        .getCloneService()
                                        .cleanupParents(vcConnSpec, null);

            log.debug("Queued request {} for Ngvc Parent VMs removal on {}",
                                                new Object[] { requestId, vcUrl });
            // The flag is cleared only once the request is queued; on an exception it stays true,
            // so a caller that checks it can request cleanup again.
            cleanupParentVmsOp = false;
        } catch (Exception e) {
            log.error("Request to remove Ngvc Parent Vms failed with {}",
                            new Object[] { e.getMessage() });
            log.debug("Request to remove Ngvc Parent Vms failed", e);
        }
    }

    public BigInteger getFeatureSetVal() {
        return featureSetVal;
    }

    private int getICSysprepCustomizingLimit(PoolInformation poolInfo) {
        // return config specified limit, if provided
        if (icSysprepCustomizingLimit != 0) {
            return icSysprepCustomizingLimit;
        }

        // using domain join: at most 50. otherwise: at most 100.
        return NgvcHelper.isSysprepDomainJoinEnabled(poolInfo) ? IC_SYSPREP_DOMAIN_JOIN_CUSTOMIZING_LIMIT_DEFAULT : IC_SYSPREP_CUSTOMIZING_LIMIT_DEFAULT;
    }

    private int getICSysprepProvisioningLimit(PoolInformation poolInfo,
                                              PoolInformation.PoolStats stats,
                                              int provLimit) {
        // Only sysprep NGVC pools get this extra cap; every other pool keeps provLimit unchanged.
        if (poolInfo.isSysprepNgvcPool()) {
            int icCustomizingRoom = getICSysprepCustomizingLimit(poolInfo) -
                                    stats.getCustomizingVMs();
            // Negative room is clamped to zero so an overfull pool stops provisioning. For
            // example, with a limit of 50 and 53 customizing VMs the room is -3, giving min(20, 0)
            // = 0; with a limit of 100 and 30 customizing it is min(20, 70) = 20.
            provLimit = Math.min(provLimit, Math.max(0, icCustomizingRoom));
        }
        return provLimit;
    }

    public List<String> getArchivalDatastores() {
        return archivalDatastores;
    }

    public boolean hasCurrentPO(String vmPath, String operationType) {
        PendingOperation currentOp = getPendingOperationSet().getItem(vmPath);
        return currentOp != null && currentOp.operationType == operationType;
    }

    /**
     * Used for actions that are not specific to a VC.
     */
    @Override
    public void startupDependentTasks(String dn) {
        // VC Cache Task gets hosts, clusters, datastores, vCenters for the
        // server.
        VcCacheFederatedTask.Factory.startTask(dn);
        log.debug("started VcCache task for " + dn);
        // Configures cluster and host attributes for cbrc
        ConfigureHostsForCbrcFederatedTask.Factory.startTask(dn);
        log.debug("started ConfigureHostsForCbrc task for " + dn);

        // SE Sparse Scan task
        SeSparseScanTask.Factory.startTask(dn);
    }

    /*
     * Override the checkPOLimits method to create other NGVC related limits.
     */
    protected boolean checkPOLimits(HAResourceResponse haResource, AtomicBoolean checkedOperation)
    {
        // Check NGVC provisioning limit
        if (checkLimit(haResource, PendingOperationSet.NGVC_PROVISION_OPERATIONS,
                       vmNgvcProvisionLimit,
                       pendingOperationSet.outstandingNgvcProvisionOps(null),
                       "Provisioning limit exceeded",
                       checkedOperation))
        {
            return true;
        }

        // OPERATIONTYPE must be present; a null value would throw on the next line.
        String operationType = haResource.GetRequestItem("OPERATIONTYPE");

        // This is marked after the provisioning check but before the refit, archiving, power,
        // digest and reclamation checks, so those checks see the operation as already checked.
        if (operationType.equalsIgnoreCase("CancellingRefit") ||
            operationType.equalsIgnoreCase("TaggingNGVC")) {
            // Cancelling refit and tagging operations are marked as checked
            checkedOperation.set(true);
        }

        if (checkLimit(haResource, PendingOperationSet.ALL_REFIT_OPERATIONS,
                       vmAllRefitLimit,
                       pendingOperationSet.outstandingRefitOps(null),
                       "Refitting operation limit exceeded",
                       checkedOperation))
        {
            return true;
        }

        if (checkLimit(haResource, PendingOperationSet.WARNING_THEN_REFIT_OPERATIONS, 
                       vmWarningThenRefitLimit,
                       pendingOperationSet.outstandingWarningThenRefitOps(null),
                       "Warning then refitting operation limit exceeded",
                       checkedOperation))
        {
            return true;
        }
        if (checkLimit(haResource, PendingOperationSet.ARCHIVING_OPERATIONS, vmArchivingLimit,
                pendingOperationSet.outstandingArchivingOps(null), "Archiving operation limit exceeded",
                checkedOperation)) {
           return true;
        }
        // Verify limits for priority power op
        if (checkLimit(haResource, PendingOperationSet.PRIORITY_POWER_OPERATIONS,
                       vmPriorityPowerOpLimit,
                       pendingOperationSet.outstandingPriorityPowerOps(),
                       "Priority Power op limit exceeded",
                       checkedOperation)) {
            return true;
        }

        // Verify limits for Digests
        if (checkLimit(haResource, PendingOperationSet.DIGEST_OPERATIONS,
                       vmDigestLimit,
                       pendingOperationSet.outstandingDigestOps(),
                       "Digest operation limit exceeded",
                       checkedOperation)) {
            return true;
        }

        // Verify limits for SpaceReclamation
        Set<String> spaceReclamationOps = Set.of("ReclaimSpace");
        if (checkLimit(haResource, spaceReclamationOps,
                       vmSpaceReclamationLimit,
                       pendingOperationSet.outstandingSpaceReclamationOps(),
                       "Space reclamation operation limit exceeded",
                       checkedOperation)) {
            return true;
        }

        return false;
    }

    /**
     * Disables NGVC background tasks if they are enabled for this VC.
     */
    private void disableNgvcBackgroundTasksIfNeeded() {
        // Only one thread at a time should disable background tasks if necessary
        synchronized (ngvcLock) {
            if (!ngvcBackgroundTasksEnabled) return;
            
            try {
                ServiceFactory.getInstance().getCloneService().disableBackgroundTasks("");
                if (log.isDebugEnabled())
                    log.debug("Background tasks disabled on NGVC for " + vcUrl);

                // The flag is cleared only after the call succeeds, so after a failure the next
                // call tries again.
                ngvcBackgroundTasksEnabled = false;
            } catch (Throwable t) {
                log.error("Throwable while disabling background tasks for NGVC server for " 
                            + vcUrl + ": " + t, t);
            }
        }
    }

}
