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
   /**
    * Repeats DEFAULT_POLL_POWER_STATE_TIMEOUT_SUSPEND as a literal; keep the two equal. The same
    * holds for pollSuspendTime.
    */
   private long pollSuspendTimeout = 90000L;
   public static final long DEFAULT_POLL_POWER_STATE_TIME_SUSPEND = 1000L;
   private long pollSuspendTime = 1000L;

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
   /**
    * Instance values repeat the DEFAULT_ constants as literals rather than referring to them;
    * change both together.
    */
   private long timeToDoOneRefresh = 120000L;
   private static final long DEFAULT_TIME_TO_DO_ONE_RESYNC = 240000L;
   private long timeToDoOneResync = 240000L;
   private static final long DEFAULT_TIME_TO_DO_ONE_REBALANCE = 360000L;
   private long timeToDoOneRebalance = 360000L;
   private static final long DEFAULT_GRACEFUL_TIMEOUT = 300000L;
   private static final String DEFAULT_LOGOFF_MSG = "Your desktop is scheduled for an important update and will be restarted in 5 minutes. Please save any unsaved work now.";

   public static final int SESSION_REQUEST_TIMEOUT = 25000;

   protected boolean IsCancelledFlag() {
      return cancelled;
   }

   private boolean guestOsShutdownUseTools = false;
   /**
    * These literals repeat the GUEST_SHUTDOWN_*_DEFAULT values; keep them equal.
    */
   private long guestOsShutdownToolsTimeout = 60000L;
   private long guestOsShutdownAgentTimeout = 120000L;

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

}
