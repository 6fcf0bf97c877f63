/*
 * Keeps the broker's in-memory view of one machine, fed by its LDAP entry through
 * processLdapUpdate and by agent traffic through onSessionInformation (statistics replies) and
 * onEvent (pushed events). Both paths end in setCurrentState, which swaps in a new MachineState
 * snapshot, and usually in propagate, which hands the change to the owning PoolInformation under
 * the pool's monitor. Owner SIDs from LDAP or session events are mirrored into the pool's user
 * maps, and every write to this machine's LDAP entry holds ldapWriteLock. Message security keys
 * are read from LDAP or generated on demand, and reconfiguration runs on a shared executor with a
 * per-machine requeue window.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeInstallerTracker;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.ReconfigureConfigurations;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.sessionclientapi.SDMessage;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import net.calvero.portal.TunnelManager;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMTimingProfiler;
import com.solbevo.vdi.vcsupport25.PortWaiter;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The MachineInformation class provides access to an "encapsulated object" representing items of information managed by the DesktopTracker resource.
 * 
 *
 */
public abstract class MachineInformation extends InformationBase {
    
    /**
     * Keys into the pool manager's blocked-versions map; isBlockedAgentVersion picks one of these
     * two from its isLinuxAgent argument.
     */
    private static final String WINDOWS = "WINDOWS";
    private static final String LINUX = "LINUX";
    /**
     * When a blocked-version list contains this marker, the list is read as exact versions to
     * block; otherwise only its first element is used, as a minimum version below which agents are
     * blocked.
     */
    private static final String BLOCK_SPECIFIER = "block-";
    /**
     * Compared case-insensitively with the status the agent reports. "Completed" on a persistent
     * pool triggers the one-time LDAP write in setUemEnrolmentStatus, and "Cached" or "InProgress"
     * make isUemCachedOrEnrolled return true.
     */
    private static final String UEM_ENROLMENT_COMPLETED = "Completed";
    private static final String UEM_ENROLMENT_CACHED = "Cached";
    private static final String UEM_ENROLMENT_IN_PROGRESS = "InProgress";
    
	/**
	 * Joins version and build with a hyphen, for example "7.5.1" and "9876" give "7.5.1-9876".
	 */
	private static final String FORMATTING_VERSION_BUILD = "%s-%s";
	/**
	 * LDAP generalized-time pattern for Date values written by updateMachineAttrInLdap. The
	 * formatter is set to UTC there, so the literal trailing Z is correct.
	 */
	private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";
	
	/**
	 * Keys of the two-entry map returned by getAgentVersionAndBuild. Each maps to the statistics
	 * key that holds that agent's version or build.
	 */
	private static final String VERSION_KEYWORD = "version";
	private static final String BUILD_KEYWORD = "build";
    
   /**
    * Light-weight management/storage of message security data for a machine.
    */
   protected static class MsgSecSettings {
      /**
       * identity and publicKey are never null because the constructor rejects them; privateKey may
       * be null.
       */
      final String identity;
      /**
       * Held in decrypted form. updateExisting decrypts values read from LDAP, and
       * populateMessageSecurityData passes the freshly generated plain key.
       */
      final String privateKey;
      final String publicKey;
      /**
       * Computed once from the private key at construction; getPrivateKey returns it beside the
       * key.
       */
      final String privateKeyHash;
      
      /**
       * Throws IllegalArgumentException if identity or public key is null. The private key is
       * hashed even when it is null.
       */
      MsgSecSettings(String ident, String pubKey, String privKey) {
         if ((ident == null) || (pubKey == null)) { throw new IllegalArgumentException("Identity and public key must be defined"); }
         identity = ident;
         publicKey = pubKey;
         privateKey = privKey;
         privateKeyHash = JMSMessageSecurity.stringToConfigurationHash(privKey);
      }
      
      /**
       * Returns the same instance when identity and public key are unchanged, so an unchanged LDAP
       * read neither decrypts again nor replaces the object. The private key is not compared.
       * Returns null when ident or pubKey is null, and processMessageSecurityKeys stores that
       * null, clearing the settings. updateMessageSecurityKeys relies on the same-instance return
       * to detect "no change".
       */
      static MsgSecSettings updateExisting(MsgSecSettings existing, String ident, String pubKey, String privKey, boolean isEncrypted) {
         if ((ident == null) || (pubKey == null)) { return null; }  // unlikely...
         if ((existing != null) && StringUtils.equals(existing.identity, ident) && StringUtils.equals(existing.publicKey, pubKey)) { 
            // unchanged, keep existing
            return existing; 
         }
         
         if (log.isDebugEnabled()) { log.debug("Updating cached message security keys for: " + ident); }
         // Decrypts only when the caller says the value is stored encrypted: the LDAP read path
         // passes true, and updateMessageSecurityKeys passes false with a plain key.
         String decryptedPrivKey = (isEncrypted && privKey != null) ? SecurityManagerUtil.decryptAsText(privKey) : privKey;
         return new MsgSecSettings(ident, pubKey, decryptedPrivKey);
      }
   }
   
   /**
    * Maintains information regarding agent auto update functionality
    */
   public static class AgentUpgradeInfo {
	   /**
	    * Immutable value stored in agentNewVersionFlags under the agent name.
	    * isNewVersionAvailableForAgentType reads only its flag.
	    */
	   private final String version;
	   private final String build;
	   private final boolean flag;

	   public AgentUpgradeInfo(String version, String build, boolean flag) {
		   this.version = version;
		   this.build = build;
		   this.flag = flag;
	   }

	   public String getVersion() {
		   return version;
	   }

	   public String getBuild() {
		   return build;
	   }

	   public boolean getFlag() {
		   return flag;
	   }
   }
   
   /**
    * RDSH machine drain mode states
    */
   public enum RDS_DRAIN_MODE_STATE {
       /**
        * These numbers match the integers the agent sends in the TSSDRAINMODE statistic and in
        * drainModeState events; any other number is mapped to DISABLED by both handlers.
        */
       DISABLED(0),
       DRAINUNTILRESTART(1),
       DRAIN(2);
       
       private int val;
       
       private RDS_DRAIN_MODE_STATE(int val){
           this.val = val;
       }
       
       public int getVal(){
           return this.val;
       }
   }
    
   /**
    * Shared LDAP context source. Each read or write here takes a context from it and closes that
    * context in a finally block.
    */
   protected static final LdapContextManager ldap = LdapContextManager.getInstance();
   private static final Logger log = Logger.getLogger(MachineInformation.class);
   /**
    * Receives one OFFLINE line each time onSessionInformation sees the machine go from alive to
    * unreachable.
    */
   private static final Logger audit = Logger.getLogger("broker.Audit");
   /**
    * Upper bound on eventHistory. When 10 events are held, the oldest is dropped before a new one
    * is added.
    */
   private static final int EVENT_DEPTH = 10;
   
   /**
    * LDAP attribute names read by processLdapUpdate into adminFolderDn and the OS version field.
    */
   public static final String ADMIN_FOLDER_DN    = "pae-AdminFolderDN";
   public static final String OS_VERSION_NUMBER  = "pae-OSVersion";
   public static final String DESCRIPTION        = "Description";
   /**
    * Raw string read into maximumSessions, which is reported back to the agent as the MAXSESSIONS
    * configuration value.
    */
   public static final String ATTR_MAX_SESSIONS  = "pae-OptMaximumSessions";
   public static final String MEMBER_DN_OF       = "pae-MemberDNOf";
   private static final String ATTR_OBJECT_GUID  = "objectGUID";
   /**
    * Parsed as a boolean into uemEnrolled on every LDAP update, and set to "1" by
    * setUemEnrolmentStatus.
    */
   public static final String ATTR_UEM_ENROLMENT_STATUS = "pae-UEMEnrolmentStatus";
   /**
    * Capability names callers pass to supportsCapability, which checks them against the set the
    * agent sent at startup or resume.
    */
   public static final String CAPABILITY_ENCRYPTED_UEM_PASSWORD = "SUPPORT_ENCRYPTED_UEM_PASSWORD";
   public static final String CAPABILITY_MS_REMOTE_ASSIST = "SUPPORT_MS_REMOTE_ASSIST";
   public static final String PROPERTY_CAPABILITIES = "CAPABILITIES";
   
   /**
    * Read lazily and cached by getGoldenImagePublicKey, and written by setAsGoldenImage.
    */
   public static final String ATTR_GOLDEN_IMAGE_PUBLIC_KEY = "pae-mVDIOfflineAuthKey";

   /**
    * Serialises all modifications of this machine's LDAP entry made from this object: assignment,
    * attribute updates, removals and key population.
    */
   protected final Object ldapWriteLock = new Object();
   /**
    * Returned as-is by localMemberDnOf; no method here adds to it.
    */
   protected List<String> memberDnOf = new ArrayList<String>();
   /**
    * Bounded FIFO of the latest agent events. It is changed only inside the synchronized
    * addHistoryEvent.
    */
   private final Queue<EventData> eventHistory = new LinkedList<EventData>();
   /**
    * Monitor for waitEnabled. setAgentEnabled(true) calls notifyAll on it.
    */
   private final Object resumeLock = new Object();
   /**
    * Guards sessionUpdate. notifySessionUpdate sets the flag and wakes waiters, and
    * waitSessionUpdate consumes it.
    */
   private final Object sessionQueryObject = new Object();
   private String adminFolderDn = null;
   private String osVersionNumber = null;
   /**
    * Filled from the entry's object GUID on each LDAP update.
    */
   private String machineObjectGUID = null;
   /**
    * Cached after the first non-null LDAP read. A null read is not cached, so it is retried on the
    * next call.
    */
   private String goldenImagePublicKey = null;
   
   /**
    * Resource that owns, and is used to re-fetch this machine.
    */
   private PoolInformation poolInformation;
   /**
    * DNS name comes from the LDAP ipHostNumber attribute, and IPv4/IPv6 addresses come from the
    * agent. The field is always replaced by a new AgentAddress, never changed in place.
    */
   private AgentAddress ipHostNumberCached = new AgentAddress();
   /**
    * Filled from pae-ipHostNumberOverride only when that attribute is non-empty, and
    * protocolHostNumberOverride is given the same object.
    */
   private AgentAddress ipHostNumberOverride = new AgentAddress();
   private AgentAddress protocolHostNumberOverride = new AgentAddress();
   /**
    * Starts empty. processLdapUpdate sets it to the effective DNS name while it is still empty,
    * and setName may replace it.
    */
   private String name = "";
   private String machineDescription = null;
   /**
    * Thumbprints read from the multi-valued LDAP attribute, or an empty list when the attribute is
    * absent.
    */
   private List<String> jmsSslThumbprints = Collections.emptyList();
   /**
    * Single-assignment form of the owner. For multi-assignment pools it is set to null and
    * ownerSids is used instead; isAssigned accepts either form.
    */
   private volatile String ownerSid = null;
   /**
    * Upper-cased SID set for pools that allow multiple assignments. It stays null when the pool
    * uses single assignment or when the attribute is absent.
    */
   private volatile Set<String> ownerSids = null;
   /**
    * Last published display-name lookup. Readers use its names only while its SID set still equals
    * the currently assigned SIDs.
    */
   private volatile UserDisplayNames userDisplayNames = UserDisplayNames.UNASSIGNED;
   /**
    * Wall-clock time of the last lookup attempt. After a failed lookup, a new one is scheduled
    * once 5 minutes have passed since then.
    */
   private volatile long userDisplayNameResolveTime = 0L;
   /**
    * Allows at most one queued lookup task per machine. It is cleared when the task finishes or is
    * rejected.
    */
   private final AtomicBoolean userDisplayNameResolutionQueued = new AtomicBoolean();
   private final Object userDisplayNameLock = new Object();
   /**
    * Map from SID to alias built by processMachineAlias; null when the attribute is absent.
    */
   private Map<String, String> sidMachineAlias = null;
   /**
    * isAlive and firstAliveTimestamp change together in setAlive. The timestamp is 0 while the
    * machine is offline.
    */
   private boolean isAlive = false;
   private long firstAliveTimestamp = 0L;
   /**
    * Together with localInLdapTime, lets isLocalNotInLDAP(Long) ignore a not-in-LDAP verdict that
    * is older than the caller's timestamp.
    */
   private volatile boolean localNotInLDAP = false;
   private volatile Long localInLdapTime = new Long(TimeUtil.getElapsedTimeMillis());
   /**
    * Replaced only as a whole by setCurrentState, and read through the synchronized
    * getCurrentState. Null means no agent state is known.
    */
   private volatile MachineState currentState = null;
   /**
    * Session counters updated from statistics in onAlive and from per-event counts, or by ±1 when
    * an event carries no count.
    */
   private volatile int activeSessions = 0;
   private volatile int disconnectedSessions = 0;
   private volatile int brokeredSessions = 0;
   /**
    * Starts at 1 until a statistics reply brings MAXSESSIONS. The busy checks compare session
    * counts against it.
    */
   private int maxSessions = 1;
   /**
    * Set when the session count reaches maxSessions; it also makes isBlockedNew true.
    */
   private volatile boolean isBusy = false;
   /**
    * Cleared and set through setAgentEnabled; waitEnabled blocks until it is true.
    */
   private boolean isAgentEnabled = true;
   private boolean isDisabledByAdmin = false;
   private boolean isDisabledForMaintenance = false;
   private boolean isAcceptingConnections = false;
   private String errorCode = null; // agent STARTUP: ERROR-CODE (agent info STATISTICS), UpDateStats: ERROR-CODE
   /**
    * Edge flag for waitSessionUpdate. clearSessionState resets it when the agent goes offline.
    */
   private boolean sessionUpdate = false;
   /**
    * Set under startupQueryLock by notifyAgentStartup. waitForPowerOn clears it before waiting.
    */
   protected boolean startupUpdate = false;
   protected final Object startupQueryLock = new Object();
   /**
    * Null until read from LDAP or generated. getMsgSecSettings fills it on demand.
    */
   private MsgSecSettings msgSecSettings = null;
   private MessageSecurityHandler.MSSecMode msgSecMode = MessageSecurityHandler.MSSecMode.ON;
   private PublicKey publicEncryptionKey; // per-session key
   private PublicKey dataEncryptionPublicKey; // per-user key
   /**
    * Long.MIN_VALUE until setChangeNumber is called. updateLdapChangeNumber asks the tracker to
    * assign the next number after each write here.
    */
   private long changeNumber = Long.MIN_VALUE;
   protected boolean supportsAsyncSessionReporting = false;
   /**
    * -1 means no asynchronous session report has been recorded. A STARTUP event sets it to now
    * when async reporting is supported.
    */
   protected long lastAsyncSessionReport = -1L;
   /**
    * Wall-clock millis of the last statistics reply or event; -1 until the first one.
    */
   private AtomicLong lastAgentMessageStatus = new AtomicLong(-1);
   private String maximumSessions = null;
   /**
    * Updated from TSSDRAINMODE statistics and from drainModeState in agent notifications. Any
    * state other than DISABLED blocks new sessions through isBlockedNew.
    */
   private RDS_DRAIN_MODE_STATE rdsDrainModeState = RDS_DRAIN_MODE_STATE.DISABLED ;
   
   /**
    * maps the agent type to the custom object attribute value
    */
   private volatile Map<String,Object> agentUpgradeStatusMap = Collections.emptyMap();
   /**
    * Created lazily by setAgentUpgradeInfoMap. The getter returns an empty map while this is still
    * null.
    */
   private volatile Map<String,Object> agentUpgradeInfoMap;
   
   /**
	 * Maps the agent type to the custom object attribute value "New Version" true or false
	 * Example: {some-agent-id=(version=6.5.1, build=9876, flag=true), ...}
	 */
   private Map<String, Object> agentNewVersionFlags = new ConcurrentHashMap<>();
   
   /**
    * Sentinel in event session counts meaning the agent sent no count. The session handlers then
    * step their local counters by one instead.
    */
   private static final int INVALID_SESSION_COUNT = -1;
   /**
    * 300,000 ms, that is 5 minutes between retries of a failed display-name lookup.
    */
   private static final long USER_DISPLAY_NAME_RETRY_INTERVAL_MS = 300_000L;
   /**
    * Created lazily with a single worker thread. shutdown stops it, and setUserDisplayNameExecutor
    * can replace it.
    */
   private static ExecutorService userDisplayNameExecutor = null;

   /**
    * Runs ReconfigOperation tasks. Its thread count follows concurrentLdapNotificationProcessors.
    */
   private static ThreadPoolExecutor ldapNotificationUpdateExecutor = null;
   private static final boolean REQUIRE_ALIVE_FOR_LDAP_RECONFIGURE_DEFAULT = true;
   private static final int DEFAULT_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS = 50;
   /**
    * The requeue window is capped at 86,400,000 ms (24 hours, exclusive) and defaults to 7,200,000
    * ms (2 hours).
    */
   private static final long MAX_PREVENT_REQUEUE_MAX_TIME = 86400000L;
   private static final long DEFAULT_PREVENT_REQUEUE_MAX_TIME = 7200000L;
   private static long preventRequeueMaxTime = DEFAULT_PREVENT_REQUEUE_MAX_TIME;
   
   /**
    * Exclusive upper bound for the reconfigure thread count; values of 500 or more, or below 1,
    * fall back to 50.
    */
   private static final int MAX_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS = 500;
   private static int concurrentLdapNotificationProcessors = DEFAULT_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS;
   /**
    * Queue capacity passed to both lazily created executors; a full queue rejects further tasks.
    */
   private static final int POOL_TASK_QUEUE_CAPACITY = 16384;
   private static final int POOL_THREAD_IDLE_TIMEOUT = 600;
   // An array of common constants that are required to be set on agent
   protected static final String[] commonConfigurationParams=
       {
               ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.configKey,
               ReconfigureConfigurations.SERVER_SIG_SCHEMES_CONFIG.configKey,
               ReconfigureConfigurations.NAMES_GRP_CONFIG.configKey,
               ReconfigureConfigurations.PREFERRED_THUMBPRINT_ALGO_CONFIG.configKey,
               ReconfigureConfigurations.THUMBPRINT_ALGOS_CONFIG.configKey,
               ReconfigureConfigurations.CERT_SIG_ALGO_CONFIG.configKey,
               ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.configKey,
               ReconfigureConfigurations.SERVER_CIPHER_SUITES_CONFIG.configKey,
               ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.configKey,
               ReconfigureConfigurations.SERVER_PROTOCOLS_CONFIG.configKey,
               ReconfigureConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG.configKey,
               ReconfigureConfigurations.SERVER_CLUSTER_GUID.configKey,
               ReconfigureConfigurations.CEIP_ENABLED.configKey,
               ReconfigureConfigurations.NO_MANAGED_CERTIFICATE.configKey,
               ReconfigureConfigurations.MINIMUM_RSA_KEY_LENGTH.configKey,
               ReconfigureConfigurations.SELF_SIGNED_RSA_KEY_LENGTH.configKey
       };
   
    // Task controller singleton instance
    protected static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();
    // Flag used to indicate the vc machine alive check.
   protected static boolean requireAliveForLdapReconfigure = REQUIRE_ALIVE_FOR_LDAP_RECONFIGURE_DEFAULT;
   /**
    * 0 means never queued. Otherwise it holds the wall-clock time of the last non-delete
    * reconfigure request, which isReconfigPending checks against the requeue window.
    */
   protected long timeQueuedForReconfig = 0L;
   /**
    * Set to true on startup when the agent's configuration already matches the broker's.
    */
   protected boolean configInSync = true;
   /**
    * Passed as the message timeout for Reconfigure and Customization messages.
    */
   protected static final int RECONFIGURE_COMMAND_TIMEOUT = 2000;
   /**
    * When set, getMachineDn returns it instead of the normalised DN.
    */
   private String oldPartitionItemDn = null;
   /**
    * Returned by getNameValuePairs; nothing here fills it.
    */
   protected Map<String,String> nvps = new HashMap<String,String>();
   
   /**
    * In floating NGVC pools, tracks the SID of the user whose session most recently ended.
    */
   private String lastSessionUserSid = null;
   
   /**
    * Set from the ENDED event's user SID only for floating NGVC pools; stays null otherwise.
    */
   public String getLastSessionUserSid() {
      return lastSessionUserSid;
   }
   
   protected MachineInformation(DesktopTracker desktopTracker, String itemDn) {
      super(desktopTracker, itemDn);
   }
   
   /**
    * Updates the last LDAP change number checked.
    */
   public void setChangeNumber(long num) {
      // Plain setter; updateLdapChangeNumber leads the tracker to call it after each LDAP write
      // made here.
      this.changeNumber = num;
   }
   
   public long getChangeNumber() {
      return changeNumber;
   }
   
   public String getMachineDescription() {
	   return machineDescription;
   }
   
   public List<String> getJmsSslThumbprints() {
	   return jmsSslThumbprints;
   }

   public String getMaximumSessions() {
      return maximumSessions;
   }

   public void setMaximumSessions(String maximumSessions) {
      this.maximumSessions = maximumSessions;
   }

   /**
    * No-op when the machine has no pool. The order matters: the pool drops this machine, the
    * reference is cleared, and then the subclass hook sees the pool-less state.
    */
   protected void removeFromPool() {
      if (poolInformation == null) {
         return;
      }
      doRemoveFromPool();
      setPoolInformation(null);
      poolConfigChanged();
   }
   
   /**
    * Separate hook so subclasses can change how the machine leaves its pool; it requires
    * poolInformation to be non-null.
    */
   protected void doRemoveFromPool() {
      poolInformation.removeMachine(this);
   }
   

   protected void addToPool() {
      // poolInformation must be set first, otherwise this throws NullPointerException.
      poolInformation.addMachine(this);
   }
   
   /**
    * Called by DesktopTracker when an entry is deleted from LDAP (or not longer matches object filter)
    **/
   protected void onDeleted() {
      // The tracker, pool and owner are captured before any cleanup, because removeFromPool clears
      // the pool reference that the unassign calls need.
      DesktopTracker dt = getDesktopTracker();
      PoolInformation pi = getPoolInformation();
      String owner = ownerSid;
      if (dt != null) {
         dt.removeMachineFromIpHostNumberMap(getIpHostNumber()); // remove both manual and machine internal addresses
         dt.removeMachineInfo(this);
      }
      // A multi-assignment machine has every SID in the set unassigned from the pool, and a
      // single-owner machine has its one SID unassigned.
      if ((pi != null) && (ownerSids != null)) {
         pi.unSetMachineForUsers(this, getOwnerSids());
      }
      if ((owner != null) && (pi != null)) {
         pi.unSetMachineForUser(this, owner);
      }
      removeFromPool();
      if(log.isTraceEnabled()) {
          log.trace("vmName= " + getFormattedIpHostNumber() + "::After removing the vm from pool(removeFromPool) clean up DesktopTracker by setting null");
      }
      // Cleared last so that the steps above can still reach the tracker.
      setDesktopTracker(null);
      if (log.isDebugEnabled()) { log.debug("machine " + name + " (" + getFormattedIpHostNumber() + ") as " + getItemDn() + " deleted"); }
   }
   
   /**
    * Provide a server instances state
    */
   @Override
   public Element getStateXml() {
      // Adds machine fields to the base state element, then a RawAgentState child holding raw
      // statistics and one element per session, but only while an agent state is known.
      Element rootElement = super.getStateXml();
      addTextElement(rootElement, "name", this.name);
      addTextElement(rootElement, "ipHostNumber", getIpHostNumberCached());        
      addTextElement(rootElement, "ipHostNumberOverride", getIpHostNumberOverride());        
      addTextElement(rootElement, "isLocalNotInLDAP", isLocalNotInLDAP());
      addTextElement(rootElement, "isBusy", isBusy());
      addTextElement(rootElement, "isAlive", isAlive());
      addTextElement(rootElement, "isDirtyForNewSessions", isDirtyForNewSessions());
      // Shows the multi-assignment set when present, else the single SID, which may be null.
      addTextElement(rootElement, "ownerSid", (ownerSids != null) ? ownerSids : ownerSid);
      addTextElement(rootElement, "poolInformation", ((poolInformation != null) ? poolInformation.getItemDn() : "NO POOL"));

      addTextElement(rootElement, "agentVersion", getAgentVersion("AGENTVERSION"));
      addTextElement(rootElement, "reaVersion", getAgentVersion("REAVERSION"));
      
      // Read once, so statistics and sessions come from the same snapshot even if a new state
      // arrives meanwhile.
      MachineState state = getCurrentState();
      if (state != null) {
         Map stats = state.getStatistics();
         Collection<SessionInformation> sessions = state.getSessions();
         
         Element stateElement = DocumentHelper.createElement("RawAgentState");
         if (stats != null) {
            addTextElement(stateElement, "connectedSessions", stats.get("CONNECTEDSESSIONCOUNT"));
            addTextElement(stateElement, "disconnectedSessions", stats.get("DISCONNECTEDSESSIONCOUNT"));
            addTextElement(stateElement, "pendingSessions", stats.get("PENDINGSESSIONCOUNT"));
            addTextElement(stateElement, "errorCode", stats.get("ERROR-CODE"));
            addTextElement(stateElement, "buildNumber", stats.get("AGENTBUILDNUM"));
            addTextElement(stateElement, "remoteExperienceAgentBuildNumber", stats.get("REABUILDNUM"));
         }
         for (SessionInformation session : sessions) {
            stateElement.add(session.toSessionElement());
         }
         rootElement.add(stateElement);
      }
      
      return rootElement;
   }
   
   public String getStatusText() {
      // Builds, for example, "vm1 (ipHostNumber=..., DN=cn=vm1,...) online - unassigned", with the
      // owner SID or SID set in place of "unassigned" when assigned.
      StringBuilder sb = new StringBuilder();
      sb.append(this.name).append(" (").append(getFormattedIpHostNumber()).append(", DN=").append(getItemDn()).append(") ");
      sb.append(isAlive()?"online":"offline").append(" - ");
      sb.append(!isAssigned()?"unassigned":((ownerSids != null) ? ownerSids : ownerSid));
      return sb.toString();
   }
   
   /**
    * Called whenever the pool configuration/assignments change. This is internal machine specific code
    * so the base class method provides a default/no-op implementation
    */
   public void poolConfigChanged() {
   }

   /**
    * Subclasses map an LDAP entry onto this object; processLdapUpdate applies the fields common to
    * all machine types.
    */
   public abstract boolean onLdapUpdate(Attributes machineEntry);
   
   /**
    * Reapplies every cached LDAP-derived field from one entry and then recomputes the blocked
    * state of the current snapshot. It always returns true, and attribute failures are logged
    * rather than thrown.
    */
   protected boolean processLdapUpdate(Attributes machineEntry) {
      processCommonLdapUpdate(machineEntry);
      
      machineObjectGUID = Utility.getObjectGUID(machineEntry);
      machineDescription = Util.processStringAttr(machineEntry, getItemDn(), DESCRIPTION, false);
      adminFolderDn      = Util.processStringAttr(machineEntry, getItemDn(), ADMIN_FOLDER_DN, false);
      osVersionNumber    = Util.processStringAttr(machineEntry, getItemDn(), OS_VERSION_NUMBER, false);
      // Keeps the existing key object when identity and public key are unchanged, so the private
      // key is only decrypted again when they differ.
      processMessageSecurityKeys(machineEntry);
      // A malformed data-encryption key is logged and leaves the previous key object in place; an
      // absent attribute clears it.
      try {
         String encodedKey = Util.processStringAttr(machineEntry, getNormalizedItemDn(), "pae-DataEncPublicKey", false);
         if (StringUtils.isNoneEmpty(encodedKey)) {
            dataEncryptionPublicKey = JMSMessageSecurity.stringToEncryptionPublicKey(encodedKey);
         } else {
            dataEncryptionPublicKey = null;
         }
      } catch (Exception e) {
         log.error("Could not populate message security data: {}", e, e);
      }
        
      String hostname = Util.fixUpDnsName(Util.processStringAttr(machineEntry, getItemDn(), "ipHostNumber", false));  // fix into a proper dns name
      String override = Util.fixUpDnsName(Util.processStringAttr(machineEntry, getItemDn(), "pae-ipHostNumberOverride", false));
      // Only the DNS name comes from LDAP; the agent-reported IPv4 and IPv6 addresses are carried
      // over from the cached value.
      ipHostNumberCached = new AgentAddress(hostname, ipHostNumberCached.getIpv4Address(), ipHostNumberCached.getIpv6Address());
      if (StringUtils.isNotEmpty(override)) {
         if (NetworkAddressUtil.isIPv6Address(override)) {
            ipHostNumberOverride = new AgentAddress(null, null, override);
         } 
         else if (NetworkAddressUtil.isIPv4Address(override)) {
            ipHostNumberOverride = new AgentAddress(null, override, null);
         }
         else {
            ipHostNumberOverride = new AgentAddress(override, null, null);
         }
         protocolHostNumberOverride = ipHostNumberOverride;
      }
      // Gives an unnamed machine a display name: the effective DNS name, override first.
      if ((name == null) || (name.length() == 0)) {
         this.name = getIpHostNumber();
      }
      // A blank value leaves both flags as they were. "1" marks the machine disabled by an
      // administrator and "2" marks it disabled for maintenance; any other value clears both.
      String disabledStr = Util.processStringAttr(machineEntry, null, "pae-Disabled", false);
      if (!StringUtils.isBlank(disabledStr)) {
        isDisabledByAdmin = "1".equals(disabledStr);
        isDisabledForMaintenance = "2".equals(disabledStr);
      }
      // Must follow the flag update, so the rebuilt snapshot's blocked flag reflects the new
      // disabled state.
      updateMachineState();

      // A null attribute result becomes an empty list, so getJmsSslThumbprints never returns null
      // after an update.
      List<String> tps = Util.processMultiStringAttr(machineEntry, null, "pae-SwiftmqSSLThumbprints", false);
      if (tps != null) {
    	  jmsSslThumbprints = tps;
      } else {
    	  jmsSslThumbprints = Collections.emptyList();
      }
      maximumSessions = Util.processStringAttr(machineEntry, null, MachineInformation.ATTR_MAX_SESSIONS, false);
      
      // Defaults to false when the attribute is absent or unparsable, which also clears an earlier
      // true.
      uemEnrolled = Util.parseBooleanAttr(machineEntry, null, ATTR_UEM_ENROLMENT_STATUS, false, false);
      return true;
   }

   /**
    * Updates the machine state with machine blocked.
    */
   private synchronized void updateMachineState() {
      // Rebuilds the snapshot with only the blocked flag recomputed. With no snapshot there is
      // nothing to mark.
      MachineState cs = getCurrentState();
      if (null != cs) {
         setCurrentState(new MachineState(cs, isBlockedNew()));
      }
   }

   /**
    * Reads the three stored values and passes true because the private key is stored encrypted in
    * LDAP.
    */
   private void processMessageSecurityKeys(Attributes machineEntry) {
      String identity = Util.processStringAttr(machineEntry, getItemDn(), "pae-MSGSecIdentity", false);
      String publicKey = Util.processStringAttr(machineEntry, getItemDn(), SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, false);
      String encryptedPrivateKey = Util.processStringAttr(machineEntry, getItemDn(), SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField, false);
      msgSecSettings = MsgSecSettings.updateExisting(msgSecSettings, identity, publicKey, encryptedPrivateKey, true);
   }

   /**
    * Each value has the form "sid=alias", for example "S1=desk-a" gives S1 → desk-a. The split is
    * limited to 2, so "S1=a=b" maps S1 → "a=b"; values without '=' are skipped. An absent
    * attribute leaves the map null.
    */
   protected void processMachineAlias(Attributes machineEntry) {
      List<String> newMachineAlias = Util.processMultiStringAttr(machineEntry, getItemDn(), "pae-MachineAlias", false);
      Map<String, String> sidMachineAlias = null;

      if (newMachineAlias != null) {
          sidMachineAlias = new HashMap<String, String>();

          for (String machineAlias : newMachineAlias) {
              String[] machineAliasArr = machineAlias.split("=", 2);
              if (machineAliasArr.length == 2) {
                  sidMachineAlias.put(machineAliasArr[0], machineAliasArr[1]);
              }
          }
      }
      this.sidMachineAlias = sidMachineAlias;
   }
   
   /**
    * Update machine object user assignment information, either single issued or multi-issued entitlements.
    * 
    * This method also detects changes and unassigns the machine if the current owner changes to something
    * different under an exclusive entitlement assignment.
    * 
    * @param machineEntry
    */
   protected void processOwnerSid(Attributes machineEntry) {
      // The previous values are captured first so that any change in either owner form refreshes
      // the cached display names once.
      String prevOwnerSid = ownerSid;
      Set<String> prevOwnerSids = ownerSids;
      
      PoolInformation pi = getPoolInformation();
      // A pool that allows multiple assignments reads the SID attribute as a set; otherwise,
      // including when there is no pool, it is read as a single SID.
      if ((pi != null) && pi.isAllowMultipleAssignments()) {
         processMultiUserOwnerSids(machineEntry, pi);
      } else {
         processSingleUserOwnerSid(machineEntry, pi);
      }
      
      if (!Objects.equals(prevOwnerSid, ownerSid) || !Objects.equals(prevOwnerSids, ownerSids)) {
         updateUserDisplayNames();
      }
   }

   private void processMultiUserOwnerSids(Attributes machineEntry, PoolInformation pi) {
      // Enable support for multiple user sid assignments
      ownerSid = null;
      // Old and new sets are compared so the pool is told only about SIDs that were removed or
      // added, rather than reassigning everyone.
      Set<String> oldOwnerSids = ownerSids;
      ownerSids = getOwnerSidSet(machineEntry);
      // An absent attribute unassigns all previous owners. ownerSids stays null, so isAssigned
      // turns false.
      if (ownerSids == null) {
         if (oldOwnerSids != null) {
            pi.unSetMachineForUsers(this, oldOwnerSids);
         }
         return;
      }
      // Set equality ignores order, so an unchanged reassignment causes no pool calls.
      if (ownerSids.equals(oldOwnerSids)) { return; }
      
      unsetRemovedOwners(pi, oldOwnerSids);
      setAddedOwners(pi, oldOwnerSids);
   }

   /**
    * Unassigns SIDs that are present before but missing now; for example, {A,B} → {B,C} unassigns
    * A.
    */
   private void unsetRemovedOwners(PoolInformation pi, Set<String> oldOwnerSids) {
      if (oldOwnerSids == null) { return; }
      for (String sid : oldOwnerSids) {
         if (!ownerSids.contains(sid)) {
            pi.unSetMachineForUser(this, sid);
         }
      }
   }

   /**
    * Assigns only new SIDs; for the same {A,B} → {B,C} change, only C is assigned.
    */
   private void setAddedOwners(PoolInformation pi, Set<String> oldOwnerSids) {
      for (String sid : ownerSids) {   // apply all the sids
         if ((oldOwnerSids != null) && oldOwnerSids.contains(sid)) { continue; }   // skip over common/existing sids
         pi.setMachineForUser(this, sid);
      }
   }

   /**
    * SIDs are upper-cased so later comparisons do not depend on case. A change from A to B
    * unassigns A, then assigns B, and clears any multi-assignment set; an unchanged SID causes no
    * pool calls.
    */
   private void processSingleUserOwnerSid(Attributes machineEntry, PoolInformation pi) {
      String oldOwnerSid = ownerSid;

      ownerSid = Util.processStringAttr(machineEntry, getItemDn(), "pae-SIDString", false);
      if (ownerSid != null) {
         ownerSid = ownerSid.toUpperCase();
         if (!StringUtils.equals(ownerSid, oldOwnerSid)) {
            ownerSids = null;
            if (StringUtils.isNotBlank(oldOwnerSid) && (pi != null)) {
               pi.unSetMachineForUser(this, oldOwnerSid);
            }
            if (pi != null) {
               pi.setMachineForUser(this, ownerSid);
            }
         }
      }
      else if (StringUtils.isNotBlank(oldOwnerSid) && (pi != null)) {
         pi.unSetMachineForUser(this, oldOwnerSid);
      }
   }

   /**
    * The resolve time is stamped before the lookup, so a slow lookup still counts toward the retry
    * interval. The lookup runs outside the lock, and its result is published only if the assigned
    * SIDs did not change meanwhile, so an older lookup cannot overwrite names for a new owner.
    */
   private void updateUserDisplayNames() {
      userDisplayNameResolveTime = System.currentTimeMillis();
      Set<String> sids = getAssignedOwnerSids();
      UserDisplayNames resolved = resolveUserDisplayNames(sids);
      synchronized (userDisplayNameLock) {
         if (Objects.equals(sids, getAssignedOwnerSids())) {
            userDisplayNames = resolved;
         }
      }
   }

   /**
    * Snapshot of a lookup. sids is the SID set it was made for, and retryNeeded records that at
    * least one lookup failed.
    */
   private record UserDisplayNames(Set<String> sids, Map<String, String> names, boolean retryNeeded) {
      private static final UserDisplayNames UNASSIGNED = new UserDisplayNames(null, Collections.emptyMap(), false);
   }

   /**
    * An empty or null SID set gives an empty result without touching LDAP. Otherwise SIDs are
    * looked up one at a time so a failure loses only that SID, and result keys are upper-cased.
    */
   private UserDisplayNames resolveUserDisplayNames(Set<String> sids) {
      if ((sids == null) || sids.isEmpty()) {
         return new UserDisplayNames(sids, Collections.emptyMap(), false);
      }
      Map<String, String> resolved = new HashMap<>();
      boolean retryNeeded = false;
      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         for (String sid : sids) {
            try {
               List<SecurityPrincipal> principals = AdamUserManager.getInstance().getPrincipalsByIds(
                  ctx, Collections.singletonList(sid));
               for (SecurityPrincipal principal : principals) {
                  if (principal == null) {
                     continue;
                  }
                  String resolvedSid = principal.getObjectSid();
                  String displayName = principal.getDisplayName();
                  if (StringUtils.isNotBlank(resolvedSid) && StringUtils.isNotBlank(displayName)) {
                     resolved.put(resolvedSid.toUpperCase(), displayName);
                  }
               }
            } catch (Exception e) {
               retryNeeded = true;
               log.debug("Failed to resolve owner display name for {}", sid, e);
            }
         }
      } catch (Exception e) {
         retryNeeded = true;
         log.debug("Failed to resolve owner display names", e);
      }
      return new UserDisplayNames(sids, Collections.unmodifiableMap(resolved), retryNeeded);
   }

   /**
    * compareAndSet lets only the first caller queue a task while one is pending. The flag is
    * cleared in finally or on rejection, so a later call can queue again.
    */
   private void scheduleUserDisplayNameResolution() {
      if (!userDisplayNameResolutionQueued.compareAndSet(false, true)) {
         return;
      }
      try {
         getUserDisplayNameExecutor().execute(() -> {
            try {
               // Re-checked on the worker thread, because a synchronous update may have resolved
               // the names after the task was queued.
               if (isUserDisplayNameResolutionNeeded()) {
                  updateUserDisplayNames();
               }
            } finally {
               userDisplayNameResolutionQueued.set(false);
            }
         });
      } catch (RejectedExecutionException e) {
         userDisplayNameResolutionQueued.set(false);
         log.debug("Unable to schedule owner display name resolution for {}", getName(), e);
      }
   }

   /**
    * True when the last lookup had failures, or was made for a different SID set than the one now
    * assigned.
    */
   private boolean isUserDisplayNameResolutionNeeded() {
      UserDisplayNames resolved = userDisplayNames;
      return resolved.retryNeeded()
         || !Objects.equals(resolved.sids(), getAssignedOwnerSids());
   }

   /**
    * Lazily creates one named executor for all machines; class-level synchronization keeps it from
    * being created twice.
    */
   private static synchronized ExecutorService getUserDisplayNameExecutor() {
      if (userDisplayNameExecutor == null) {
         userDisplayNameExecutor = ThreadUtils.namedThreadPoolExecutor(
            "MachineUserDisplayNameResolver", POOL_THREAD_IDLE_TIMEOUT, 1, POOL_TASK_QUEUE_CAPACITY);
      }
      return userDisplayNameExecutor;
   }

   /**
    * Replaces the shared executor. getUserDisplayNameExecutor creates a new one only while this is
    * null.
    */
   static synchronized void setUserDisplayNameExecutor(ExecutorService executor) {
      userDisplayNameExecutor = executor;
   }

   /**
    * Normalises both assignment forms to one set: the multi-assignment set, a singleton of a
    * non-blank single SID, or null when unassigned.
    */
   private Set<String> getAssignedOwnerSids() {
      if (ownerSids != null) {
         return ownerSids;
      }
      if (StringUtils.isNotBlank(ownerSid)) {
         return Collections.singleton(ownerSid);
      }
      return null;
   }
   
   /**
    * Upper-cases each value so set comparisons in processMultiUserOwnerSids are case-insensitive.
    * Returns null when the attribute is absent.
    */
   private Set<String> getOwnerSidSet(Attributes machineEntry) {
      List<String> newOwnerSids = Util.processMultiStringAttr(machineEntry, getItemDn(), "pae-SIDString", false);
      if (newOwnerSids != null) {
         Set<String> ownerSidsSet = new HashSet<String>();
         for (String ownerSid : newOwnerSids) {
            ownerSidsSet.add(ownerSid.toUpperCase());
         }
         return ownerSidsSet;
      }
      return null;
   }

   public String getAdminFolderDn() {
      return adminFolderDn;
   }
   
   public String getOsVersionNumber() {
      return osVersionNumber;
   }

   /**
    * Base behaviour ignores both arguments and reports liveness only.
    */
   protected boolean isReadyAndPoweredOn(boolean powerOn, TimingProfiler timings) {
      return isAlive();
   }
   
   protected boolean couldHaveUnassignedSession() {
      return isAlive() && !isAssigned();
   }
   
   public boolean isAvailable() {
      return isAlive() && !isAssigned();
   }
   
   public boolean isAlive() {
      return isAlive;
   }
   
   /**
    * A blank single SID counts as unassigned, but any non-null multi-assignment set, even an empty
    * one, counts as assigned.
    */
   public boolean isAssigned() {
      return (!StringUtils.isBlank(ownerSid) || (ownerSids != null));
   }

   public boolean isRdsDrainModeEnabled() {
       // DRAIN and DRAINUNTILRESTART both count as enabled.
       return rdsDrainModeState != RDS_DRAIN_MODE_STATE.DISABLED;
   }

   public RDS_DRAIN_MODE_STATE getRdsDrainModeState() {
       return rdsDrainModeState;
   }

   public boolean isLocalNotInLDAP() {
      return isLocalNotInLDAP(null);
   }
   
   /**
    * With no timestamp, returns the flag. Otherwise the flag is trusted only if the machine was
    * last seen in LDAP at or before ts; for example, seen at 1000 and asked about 1500 returns the
    * flag, but asked about 500 returns true. A null in-LDAP time also returns true.
    */
   public boolean isLocalNotInLDAP(Long ts) {
      if (ts == null) {
         return localNotInLDAP;
      }
      
      Long lts = localInLdapTime;
      if ((lts != null) && (lts.compareTo(ts) <= 0)) {
         return localNotInLDAP;
      }
      
      return true;
   }
   
   public boolean isAcceptingConnections() {
      return isAcceptingConnections;
   }
   
   public boolean isEmptyOrNoSessions() {
      // Counts only active and disconnected sessions; pending sessions are not included.
      return (activeSessions == 0) && (disconnectedSessions == 0);
   }
   
   public String getErrorCode() {
      return this.errorCode;
   }

   /**
    * Local convenience method to get the statistics map
    */
   private Map getStatistics() {
      MachineState cs = getCurrentState();
      if (cs == null) {
         return null;
      }
      return cs.getStatistics();
   }
   
   public List<String> getWarningCodes() {
      Map statistics = getStatistics();
      if (statistics == null) {
         return null;
      }
      // Unchecked cast: the value must be a List of strings when present.
      List<String> warnings = (List<String>) statistics.get("WARNING-CODES");
      return warnings;
   }
   
   /**
    * A flag already set is consumed and true is returned at once. Otherwise the method waits until
    * notified or the time runs out, and returns the flag without clearing it. Interrupts and other
    * exceptions are swallowed, so the result is whatever the flag holds at that point.
    */
   public boolean waitSessionUpdate(long timeout) {
      try {
         synchronized (sessionQueryObject) {
            if (sessionUpdate) {
               sessionUpdate = false;
               return true;
            }
            long start = TimeUtil.getElapsedTimeMillis();
            while (!sessionUpdate && (timeout > 0L)) {
               sessionQueryObject.wait(timeout);
               timeout -= (TimeUtil.getElapsedTimeMillis() - start);
            }
         }
      }
      catch (Exception e) {
      } 
     
      return sessionUpdate;
   }
   
   /**
    * Wait for machine's framework port to be available, indicating that it is now accepting connections.
    * @return true on success, otherwise false
    */
   public boolean waitPortStatus(long timeout, StartVMTimingProfiler startVMTimings) {
      // One absolute deadline covers three phases in turn: agent enabled, accepting connections,
      // and socket reachability. Each phase gets only the time the earlier phases left.
      long endTime = System.currentTimeMillis() + timeout;
      long newTimeout = -1L;
      // Counts as already ready only if the agent both reports accepting connections and has sent
      // a LISTENERS statistic.
      boolean portStatus = this.isAcceptingConnections && (null != getAdditionalListeners());
      
      log.debug("portStatus " + portStatus);

      // Fails fast if the agent is not enabled in time, closing the agentStart timing so the
      // profile still records how long was spent.
      if (!waitEnabled(timeout)) {
         log.warn("Agent not reported enabled in time: " + getItemDn());
         if (startVMTimings != null) {
            startVMTimings.addBreakdown("agentStart").setEnd();
         }
         return false;
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Agent has reported it is enabled. Waiting for status update indicating it is accepting connections.");
         }
         newTimeout = endTime - System.currentTimeMillis();
      }

      TimingProfiler agentAcceptingConnections = null;
      if (startVMTimings != null) {
         startVMTimings.addBreakdown("agentStart").setEnd();
         agentAcceptingConnections = startVMTimings.addBreakdown("agentReady");
         agentAcceptingConnections.setStart();
      }
      if (log.isTraceEnabled()) {
         log.trace("Waiting for Agent listener start on port for "+getNormalizedItemDn());
      }

      // Each pass waits for the next statistics or session update and re-reads the accepting flag
      // that onAlive or onAgentNotification may have changed.
      while (!portStatus && (newTimeout > 0L)) {
         if (waitSessionUpdate(newTimeout) && this.isAcceptingConnections) {
            portStatus = true;
         }
         newTimeout = endTime - System.currentTimeMillis();
      }

      if (!portStatus) {
         if (agentAcceptingConnections != null) {
            agentAcceptingConnections.setEnd();
         }
         log.warn("Agent not accepting connections in time: " + getItemDn());
         return false;
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Agent has reported it is accepting connections. Now collecting IP:port information for port testing.");
         }
         if (agentAcceptingConnections != null) {
            agentAcceptingConnections.setEnd();
         }
      }

      // The probe target uses the override address when one is set, and a DNS name when no IP
      // literal can be chosen.
      String agentMachineAddress = getMachineAddressForPortTesting();
      if (agentMachineAddress == null) {
         log.warn("Failed to get connection address for port testing: " + getItemDn());
         return false;
      }

      // Listeners have the form NAME:PORT. For example, "FRAMEWORKCHANNEL:4175" gives port 4175
      // and stops the search; an unparsable port is skipped and the search goes on.
      int frameworkPort = 0;
      List<String> listeners = getAdditionalListeners();
      if (listeners != null) {
         for (String listener : listeners) {
            if (log.isTraceEnabled()) {
               log.trace("listener: " + listener);
            }
            String[] split = listener.split(":"); // in the form of NAME:PORT
            if (split.length >= 2&& "FRAMEWORKCHANNEL".equals(split[0])) {
               try {
                  frameworkPort = Integer.parseInt(split[1]);
                  break;
               }
               catch (Exception e) {
                  if (log.isTraceEnabled()) { log.trace("Framework channel port is invalid: " + split[1]); }
               }
            }
         }
      }

      // When the framework port is known, only that port is probed. Otherwise every ready protocol
      // port with a positive number is probed.
      Set<InetSocketAddress> testAddresses = new HashSet<InetSocketAddress>();
      if (frameworkPort != 0) {
         InetSocketAddress addr = new InetSocketAddress(agentMachineAddress, frameworkPort);
         testAddresses.add(addr);
         if (log.isTraceEnabled()) {
            log.trace("Added socket address " + addr + " for testing.");
         }
      } else {
         // Extract port information from the reported protocols
         List<Map<String, String>> protocols = getProtocolMaps();
         if (null != protocols) {
            for (Map<String, String> protocol : protocols) {
               String name = protocol.get("NAME");
               String status = protocol.get("STATUS");
               int port = 0;

               // An entry without STATUS is treated as ready; only an explicit status other than
               // "ready" is skipped.
               if ((status != null) && (!"ready".equals(status))) {
                  if (log.isTraceEnabled()) {
                     log.trace("Protocol " + name + " has non-ready status, skipping.");
                  }
                  continue;
               }

               try {
                  port = Integer.parseInt(protocol.get("PORT"));
               } catch (NumberFormatException e) {
                  if (log.isTraceEnabled()) {
                     log.trace("Unable to get port for " + name + " protocol entry, skipping.");
                  }
                  continue;
               }

               if (port > 0) {
                  InetSocketAddress addr = new InetSocketAddress(agentMachineAddress, port);
                  testAddresses.add(addr);
                  if (log.isTraceEnabled()) {
                     log.trace("Added socket address " + addr + " for testing.");
                  }
               }
            }
         }
      }

      boolean portWaitResult = false;
      PortWaiter pw = new PortWaiter(testAddresses.toArray(new InetSocketAddress[0]));
      newTimeout = endTime - System.currentTimeMillis();
      try {
         // A null or empty list of failures means every address answered within the remaining
         // time. Any exception counts as a failure.
         InetSocketAddress[] failed = pw.waitForAll(newTimeout);
         if (failed == null || failed.length == 0) {
            log.debug("Socket address testing passed.");
            portWaitResult = true;
         } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Socket address testing failed for [");
            for (InetSocketAddress sa : failed) {
               sb.append(sa).append(", ");
            }
            sb.append("] on: ");
            sb.append(getItemDn());
            log.warn(sb.toString());
         }
      } catch (Exception e) {
         log.warn("Failed whilst waiting for port tests on " + testAddresses + ": " + e);
      }

      return portWaitResult;
   }

   private String getMachineAddressForPortTesting() {
       // Chooses from the overridden or the cached address, then formats it for connecting.
       return getConnectionHostAddress(AgentAddress.getOverriddenAddress(getIpHostNumberCached(), getIpHostNumberOverride()));
   }

   private String getConnectionHostAddress(AgentAddress address) {
      // Prefers an IP literal chosen by the global IPv6 preference, and falls back to the DNS name
      // when none is selected.
      String selectedAddress = address.selectFormat(false, NetworkAddressUtil.isIPv6Preferred());
      if (selectedAddress == null) {
           selectedAddress=address.getDnsName();
      }
       return selectedAddress;
   }

   public String getAgentVersion(String agentType) {
      // agentType is a statistics key such as "AGENTVERSION". The value is cast to String, so a
      // non-string value would throw.
      Map<String, Object> statistics = getStatistics();
	   if (statistics != null && statistics.containsKey(agentType) ) {
		   return (String)statistics.get(agentType);
	   }
	   return null;
   }
   
   public Integer getLoadIndex() {
       // LOADINDEX must hold an Integer when present. A missing state or value gives the
       // disabled-index value from the message settings.
       Map stats = getStatistics();
       if (null != stats) {
           Integer i = (Integer)stats.get("LOADINDEX");
           if (null != i) {
               return i;
           }
       }
       return SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue();
   }

   /**
	 * returns the Agent Version and Agent Build formatted like -> version-build
	 * // example: 7.5.1-9876
	 */
	public String formatAgentVersionInfo(String agentName) {
		// Unknown agent names give an empty key map, and so null. Known names are mapped to their
		// statistics keys, and both values must be non-empty; for example, version "7.5.1" with an
		// empty build returns null.
		Map<String, String> versionInfo = getAgentVersionAndBuild(agentName);
		if (versionInfo.isEmpty()) {
			return null;
		}

		String version = null;
		String build = null;
		if (versionInfo.containsKey(VERSION_KEYWORD)) {
			version = getAgentVersion(versionInfo.get(VERSION_KEYWORD));
		}
		if (versionInfo.containsKey(BUILD_KEYWORD)) {
			build = getAgentVersion(versionInfo.get(BUILD_KEYWORD));
		}

		if (StringUtils.isNotEmpty(version) && StringUtils.isNotEmpty(build)) {
			return String.format(FORMATTING_VERSION_BUILD, version, build);
		} else {
			return null;
		}
	}
	
   public String getAgentBuild(String agentType) {
      // Same lookup as getAgentVersion; the two differ only in the key callers pass.
      Map<String, Object> statistics = getStatistics();
      if (statistics != null && statistics.containsKey(agentType)) {
           return (String) statistics.get(agentType);
      }
      return null;
   }
   
       public List<String> getAVMEndpoints() {
        // Unchecked cast of the AVMENDPOINTS statistic; null when absent or when no state is
        // known.
        Map statistics = getStatistics();
        if (statistics == null) {
            return null;
        }
        List<String> avmEndPoints = (List<String>) statistics.get("AVMENDPOINTS");
        return avmEndPoints;
    }
   
   public List<String> getTrustedDomains() {
      Map statistics = getStatistics();
      if (statistics == null) {
         return null;
      }
      // Unchecked cast of the DOMAINS statistic; null when no state is known or the key is absent.
      List<String> domains = (List<String>) statistics.get("DOMAINS");
      return domains;
   }
   
   /**
    * Gets the effective vCOps server URL, inherting from pool and eventually global configuration if needed
    *
    * @return
    */
   public String getEffectiveVCOpsServerURL() {
       // Resolves in order: this machine's own value, the pool's effective value, then the global
       // default from the pool manager.
       String vcopsServerURL = getVCOpsServerURL();
       if (vcopsServerURL != null) {
           return vcopsServerURL;
       }
       PoolInformation pool = getPoolInformation();
       if (pool != null) {
         return pool.getEffectiveVCOpsServerURL();
       }
       return PoolManager.GetPoolManager().getDefaultVCOpsServerURL();
   }

    public String getEffectiveMirageServerURL() {
        // Unlike the method above, the machine value is used only when the override flag is set,
        // even if a URL is stored.
        if (getMirageOverrideURL()) {
            return getMirageServerURL();
        }
        PoolInformation pool = getPoolInformation();
        if (pool != null) {
            return pool.getEffectiveMirageServerURL();
        }
        return PoolManager.GetPoolManager().getDefaultMirageServerURL();
    }

   public Boolean getVpEnabled() {
      Map statistics = getStatistics();
      if (statistics == null) {
         return null;
      }
      // Null when the statistic is missing. Any string other than "true" (case-insensitive) gives
      // FALSE.
      String stringVpEnabled = ((String) statistics.get("VPENABLED"));
      if (null == stringVpEnabled) {
         return null;
      }
      Boolean vpEnabled = Boolean.valueOf(stringVpEnabled);
      return vpEnabled;
   }
   
   protected List<String> getAdditionalListeners() {
      // LISTENERS is a CSV list of additional listener NAME:PORT values.
      // For example- LISTENERS=FRAMEWORKCHANNEL:4175
      Map statistics = getStatistics();
      // Unchecked cast; waitPortStatus treats a null result as "not yet reported".
      if (statistics == null) {
         return null;
      }
      List<String> listeners = (List<String>) statistics.get("LISTENERS");
      return listeners;
   }
   
   protected List<Map<String,String>> getProtocolMaps() {
      // PROTOCOLS is an array with elements such as 
      // PROTOCOLS=[{NAME:RDP, IP:203.0.113.1, PORT:3389, STATUS:ready}, {NAME:RDPHTML5, IP:203.0.113.1, UDPODISCOVERYPORT:4172, PORT:5733, STATUS:ready}]
      Map statistics = getStatistics();
      // Unchecked cast of the PROTOCOLS statistic; each map's PORT and STATUS entries are read as
      // strings.
      if (statistics == null) {
         return null;
      }
      List<Map<String,String>> protocols = (List<Map<String,String>>) statistics.get("PROTOCOLS");
      return protocols;
   }
   
   /**
    * Called to notify that the session state has been updated
    */
   public void notifySessionUpdate() {
      // Sets the edge flag and wakes every waiter under the same monitor waitSessionUpdate uses,
      // so a wake-up cannot be missed between its check and its wait.
      try {
         synchronized (sessionQueryObject) {
            this.sessionUpdate = true;
            sessionQueryObject.notifyAll();
         }
      }
      catch (Exception e) {}
   }

   /**
    * Push the pool that this machine resides changes
    * to propagate from a change in machine state
    */
   protected void propagate() {
      // Skipped when the machine has no pool. Locking on the pool object serialises propagation
      // from all of that pool's machines.
      PoolInformation pi = getPoolInformation();
      if (pi == null) {
         return;
      }
      synchronized(pi) {
         pi.propagate(this);
      }
   }

   /**
    * Updates machine session/server state for a non-communicative agent
    */
   public void markAgentOffline() {
      // A null session list is the "agent unreachable" path of onSessionInformation.
      onSessionInformation(null, null);
   }
   
   /**
    * Updates the session/server state of a server instance.
    * @param sessionInfo a List of SessionInformation instances. if set to null may mean the agent is not communicative.
    * @param statisticsInfo a Map of statistics information on failure set to null
    * @return true if machine state was modified, otherwise false.
    */
   protected boolean onSessionInformation(List sessionInfo, Map statisticsInfo) {
      // Two paths: a null session list marks the machine offline and clears its sessions;
      // otherwise statistics are applied only if their response sequence is newer than the cached
      // one. Returns whether an update was applied, and propagates to the pool only when a visible
      // field changed.
      boolean consistent = true;
      boolean updateAccepted = false;
      
      if (sessionInfo == null) {  // a service failure has occurred.
         boolean hasChanged = false;
         
         if (log.isTraceEnabled()) {
            log.trace(name + " (" + getFormattedIpHostNumber() + ") no response");
         }
         
         // The three offline steps run under one lock so readers never see an alive flag together
         // with stale sessions.
         synchronized (this) {
            updateAccepted = true;
            if (isAlive()) {
               hasChanged = true;
            }
            setAlive(false);
            setBusy(false);
            clearSessionState();
         }

         // Only a real transition from online to offline is audited and propagated; repeated
         // failures stay quiet.
         if (hasChanged) {
            audit.info("OFFLINE:Server:" + this.getItemDn() + ";Pool:" + this.getServerPoolDn() + ";Addr:" + getFormattedIpHostNumber() + ";");
            consistent = false;
         }
      }
      else {
         // Statistics without a response sequence cannot be ordered against earlier ones, so they
         // are rejected before any field is touched.
         SDMessageManager.ResponseSequence responseSequence = SDMessageManager.getResponseSequence(statisticsInfo);
         if (responseSequence == null) {
            log.error("Missing message timestamp in machine statistics: " + statisticsInfo);
            return false;
         }
         
            // Update RDSH machine drain mode state
            Object tssDrainModeState = statisticsInfo.get("TSSDRAINMODE");
            // Must be an Integer when present. The drain state is applied before the sequence
            // check, so even a rejected out-of-order reply changes it.
            if (tssDrainModeState != null) {
                if (((Integer) tssDrainModeState).intValue() == RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART.getVal()) {
                    rdsDrainModeState = RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART;
                }else if (((Integer) tssDrainModeState).intValue() == RDS_DRAIN_MODE_STATE.DRAIN.getVal()) {
                    rdsDrainModeState = RDS_DRAIN_MODE_STATE.DRAIN;
                } else {
                    rdsDrainModeState = RDS_DRAIN_MODE_STATE.DISABLED;
                }
            }
            
          // update machine address if agent reported changed address names/values.
            updateAgentAddress(new AgentAddress((String)statisticsInfo.get("SERVERDNSNAME"), (String)statisticsInfo.get("DYNAMICIPADDRESS"), (String)statisticsInfo.get("DYNAMICIP6ADDRESS")));

          // Update machine object in pool, if the status is more recent than our cached status.
          synchronized (this) {
            // Drops replies older than the current snapshot, because statistics can arrive out of
            // order with events.
            if (MachineState.acceptUpdate(getCurrentState(), responseSequence)) {
               // Determine if changes have occurred
               updateAccepted = true;
               // Runs before the snapshot is replaced, so isBlockedNew below sees the busy flag
               // just computed from the new counts.
               consistent = onAlive(sessionInfo, statisticsInfo);
               
               // Force a state change
               Map<String, SessionInformation> sessionInformationMap = SessionInformation.buildSessionInformationMap(sessionInfo, statisticsInfo);
               setCurrentState(new MachineState(statisticsInfo, sessionInformationMap, responseSequence, isDirtyForNewSessions(), isBlockedNew()));

               updateLastAgentMessageStatus();
               
               // Brokered sessions are those with a user DN; they are recounted from the new
               // session map.
               calculateBrokeredSessions(sessionInformationMap.values());

               // handle uem enrolment status update in response to a STATS update
               if (null != poolInformation && poolInformation.isUEMServerConfigured()) {
                   // The enrolment status and last error code are read only when the pool has a
                   // UEM server configured; otherwise the cached values stay.
                   String uemStatus = (String)statisticsInfo.get("WS1UEMSTATUS");
                   setUemEnrolmentStatus(uemStatus);
                   uemEnrolmentLastErrorCode = (String)statisticsInfo.get("WS1UEMLASTERRORCODE");
               }
               
               // Trigger session wakeup logic
               notifySessionUpdate();
            } else {
                if (log.isDebugEnabled()) { log.debug(name + " (" + getFormattedIpHostNumber() + ") rejecting out of order update"); }
            }
          }
      }
      
      // Changes are logged at debug level and unchanged states only at trace level.
      if (!consistent) {
         if (log.isDebugEnabled()) { log.debug(getStatusText()); }
      }
      else {
         if (log.isTraceEnabled()) { log.trace(getStatusText()); }
      }
      
      if (log.isTraceEnabled()) { log.trace(toString()); }
      if (!consistent) {
         propagate();
      }
      else {
         if (log.isTraceEnabled()) { log.trace(name + " (" + getFormattedIpHostNumber() + ") not propagating"); }
      }
      
      return updateAccepted;
   }

   /**
    * Called when an STATISTIC message is processed by an agent implying the instance is alive.
    * @param sessionInfo a list of SessionInformation instances that contain session state.
    * @param statisticsInfo a map of name, value pairs of server state information
    * @return true if status is consistent, otherwise false
    */
   protected boolean onAlive(List sessionInfo, Map statisticsInfo) {   
      // Compares each count in the statistics map with the cached value, updates it, and returns
      // false if liveness, session counts, max sessions or busy changed. CONNECTEDSESSIONCOUNT,
      // DISCONNECTEDSESSIONCOUNT, MAXSESSIONS, SESSIONCOUNT and ACCEPTINGCONNECTIONS must all be
      // present.
      boolean consistent = true;                          
       if (!isAlive()) {
           setAlive(true);
           consistent = false;
       }

      int currentActiveSessions = (Integer.parseInt(statisticsInfo.get("CONNECTEDSESSIONCOUNT").toString()));
      int currentDisconnectedSessions = (Integer.parseInt(statisticsInfo.get("DISCONNECTEDSESSIONCOUNT").toString()));
      int currentMaxSessions = (Integer.parseInt(statisticsInfo.get("MAXSESSIONS").toString()));
      int currentSessions = (Integer.parseInt(statisticsInfo.get("SESSIONCOUNT").toString()));
      boolean currentAcceptingConnections = (Boolean.valueOf(statisticsInfo.get("ACCEPTINGCONNECTIONS").toString()));
      String currentErrorCode = (String)statisticsInfo.get("ERROR-CODE");

      if (activeSessions != currentActiveSessions) {
         consistent = false;
         activeSessions = currentActiveSessions;
      }
      
      if (disconnectedSessions != currentDisconnectedSessions) {
         consistent = false;
         disconnectedSessions = currentDisconnectedSessions;
      }

      if (maxSessions != currentMaxSessions) {
         consistent = false;
         maxSessions = currentMaxSessions;
      }

      // Busy when the session count reaches the maximum; for example, SESSIONCOUNT 2 with
      // MAXSESSIONS 2 is busy, and 1 with 2 is not.
      if (currentSessions >= currentMaxSessions) {
    	  if (!isBusy()) {
    		  setBusy(true);
    		  consistent = false;
    	  }
      } else if (isBusy()) {
    	  setBusy(false);
    	  consistent = false;
      }

      // The accepting-connections flag and error code are stored without marking a change, so
      // these alone never trigger propagation.
      if (currentAcceptingConnections != isAcceptingConnections) {
         isAcceptingConnections = currentAcceptingConnections;
         //debug-do not set the inconsistency flags
      }

      if (!StringUtils.equals(currentErrorCode, errorCode)) {
         errorCode = currentErrorCode;
         //debug-do not set the inconsistency flags
      }

      return consistent;
   }
   
   public void setBusy(boolean isBusy) {
       // Only a real change is logged; setting the same value is a no-op.
       if (this.isBusy != isBusy) {
           if (log.isTraceEnabled()) { log.trace(name + " (" + getFormattedIpHostNumber() + ") isBusy=" + isBusy); }
           this.isBusy = isBusy;           
       }
   }
   
   public boolean isBusy() {
       return isBusy;
   }
   
   public void setAlive(boolean isAlive) {
      // The first-alive time is stamped on each offline-to-online transition and reset to 0 when
      // the machine goes offline.
      if (this.isAlive != isAlive) {
         log.debug(getName() + " (" + getFormattedIpHostNumber() + ") isAlive " + isAlive);
         this.isAlive = isAlive;
         firstAliveTimestamp = (isAlive ? System.currentTimeMillis(): 0L);
      }
    
      // Runs on every call with false, not only on a transition, so the per-session encryption key
      // is always dropped while offline.
      if( ! isAlive ){
          setPublicEncryptionKey(null);
      }
   }
   
   /**
    * Returns false when no block list is configured for the agent type, or when the agent has not
    * reported its version. Otherwise it uses exact matching or a minimum version, depending on the
    * marker.
    */
   public boolean isBlockedAgentVersion(boolean isLinuxAgent) {
      Map<String, List<String>> agentTypeToBlockedVersionsMap = PoolManager.GetPoolManager().agentTypeToBlockedVersionsMap;
      if (agentTypeToBlockedVersionsMap != null && !agentTypeToBlockedVersionsMap.isEmpty()) {
         String agentType = isLinuxAgent ? LINUX : WINDOWS;
         String currentAgentVersion = getAgentVersion("AGENTVERSION");
         if (currentAgentVersion == null) {
            log.warn("Agent version is not available or unknown. Skipping blocked agent version check for {}", getName());
            return false;
         }

         List<String> blockedAgentVersionsList = agentTypeToBlockedVersionsMap.get(agentType);

         if (blockedAgentVersionsList != null && !blockedAgentVersionsList.isEmpty()) {
            // Exact mode: the reported version string must appear in the list exactly as written.
            if (blockedAgentVersionsList.contains(BLOCK_SPECIFIER)) {
               return blockedAgentVersionsList.contains(currentAgentVersion);
            } else {
               // Minimum mode: the first list entry is the lowest allowed version.
               return isLowerAgentVersionsBlocked(currentAgentVersion, blockedAgentVersionsList.get(0));
            }
         }
      }

      return false;
   }

   /**
    * Compares dot-separated numeric parts left to right, only over the parts both versions have.
    * "7.5.1" against "7.10" gives 5 < 10, so it is blocked; "8.0" against "7.13.2" is not. "7.13"
    * against "7.13.2" matches on both parts and is not blocked.
    */
   private boolean isLowerAgentVersionsBlocked(String currentAgentVersion, String restrictedAgentVersion) {
      if (currentAgentVersion != null) {
         List<String> currentAgentSubVersionList = Arrays.stream(currentAgentVersion.split("\\.")).collect(Collectors.toList());
         List<String> restrictedAgentSubVersionList = Arrays.stream(restrictedAgentVersion.split("\\.")).collect(Collectors.toList());

         // compare only the parts present in both versions
         int parts = Math.min(currentAgentSubVersionList.size(), restrictedAgentSubVersionList.size());
         for (int i = 0; i < parts; i++) {
            int currentSubVersion = Integer.parseInt(currentAgentSubVersionList.get(i));
            int restrictedSubVersion = Integer.parseInt(restrictedAgentSubVersionList.get(i));

            if (currentSubVersion < restrictedSubVersion) {
               return true;
            } else if (currentSubVersion > restrictedSubVersion) {
               return false;
            }
         }
      }
      return false;
   }

   public long getFirstAliveTimestamp() {
      return firstAliveTimestamp;
   }
   
   public void setAgentEnabled(boolean isEnabled) {
      // Only a real change is stored and logged, but enabling always wakes waiters, even if the
      // flag was already true.
      if (isAgentEnabled != isEnabled) {
    	  if (log.isTraceEnabled()) { log.trace(name + " (" + getFormattedIpHostNumber() + ") isAgentEnabled " + isEnabled); }
    	  isAgentEnabled = isEnabled;
      }
      
      if (isEnabled) {
         synchronized (resumeLock) {
            resumeLock.notifyAll();
         }
      }
   }
   
   /**
    * The remaining time is recomputed from the start after each wake-up, so spurious wake-ups do
    * not extend the total wait. Exceptions are swallowed, and the result is the flag's value at
    * return.
    */
   public boolean waitEnabled(long timeout) {
      try {
         synchronized (resumeLock) {
           long start = System.currentTimeMillis();
           long newTimeout = timeout;
           while (!isAgentEnabled && (newTimeout > 0L)) {
              resumeLock.wait(newTimeout);
              newTimeout = timeout - (System.currentTimeMillis() - start);
           }
         }
      }
      catch (Exception e) {}
      return isAgentEnabled;
   }
   
   public boolean isAgentEnabled() {
      return isAgentEnabled;
   }
   
   public boolean isDisabledByAdmin() {
	   return isDisabledByAdmin;
   }
   
   private boolean isBlockedNew() {
      // True when any reason blocks new sessions: admin disabled, busy, drain mode or maintenance.
      // The value is stored in each new snapshot.
      return isDisabledByAdmin || isBusy || isRdsDrainModeEnabled() || isDisabledForMaintenance;
   }
   
   /**
    * Replaces the snapshot under the object lock and, for pools with forever sessions, collects
    * connection IDs and a map from normalised session GUID to session. Both the static and the
    * regular GUID are keys, so either can be looked up. The tunnel timeout calls run after the
    * lock is released.
    */
   private void setCurrentState(MachineState newState) {
      DesktopTracker desktopTracker = getDesktopTracker();
      Map<String,SessionInformation> sessionMap = Collections.emptyMap();  // normalized session guid -> SessionInformation
      Set<String> connectionIdSet = Collections.emptySet();
     
      synchronized (this) {
         this.currentState = newState;
         
         if ((currentState != null) && (poolInformation != null) && poolInformation.isForeverSessionEnabled()) {
            sessionMap = new HashMap<>();
            connectionIdSet = new HashSet<String>();
            
            for (SessionInformation session : currentState.getSessions()) {
               try {
                  // Sessions whose connection ID lookup throws IllegalArgumentException are left
                  // out of both collections.
                  String connectionId = session.getConnectionId();
                  connectionIdSet.add(connectionId);
                  if(session.getStaticSessionGuid() != null){
                      String staticSessionGuid = session.getStaticSessionGuid();
                      sessionMap.put(DesktopTracker.normaliseId(staticSessionGuid), session);
                  }
                  sessionMap.put(DesktopTracker.normaliseId(session.getSessionGuid()), session);
               } catch (IllegalArgumentException e) {
                  // ignore session without valid connectionId
               }
            }
         }
      }
      
      for (String connectionId : connectionIdSet) {
          ExtendedSessionProcessor paeContext = null;
          try {
              paeContext = desktopTracker.getPAEContextByConnectionId(connectionId);
          }
          catch (IllegalArgumentException e) {
              //ignore
          }
          if (paeContext != null) {
              // For each known broker session, its context decides whether the tunnel becomes
              // never-expiring (-1) or returns to the application session TTL. Any other status
              // leaves the tunnel unchanged.
              DesktopTracker.ForeverSessionTunnelStatus status = paeContext.handleForeverBrokerSessionTimeOut(sessionMap);
              try {
                 switch (status) {
                     case EXTEND_TUNNEL_TIME_OUT_TO_NEVER:
                         TunnelManager.setSessionTimeout(connectionId, -1L);
                         break;
                     case RESET_TUNNEL_TIME_OUT:
                         TunnelManager.setSessionTimeout(connectionId, paeContext.getAppSessionTimeToLive());
                         break;
                 }
              } catch(Exception e) {
                 log.error("Error while setting the session time outs for connectionId {}", connectionId);
               }  
          }
      }
      
   }
   
   /**
    * Dispatches an agent event to the matching handler.
    * @param eventData
    */
   public void onEvent(EventData eventData) {
      // Every event is recorded and counted as agent contact before dispatch. Lifecycle events set
      // liveness explicitly, agent notifications leave it unchanged, and all other events imply
      // the agent is alive.
      addHistoryEvent(eventData);
      updateLastAgentMessageStatus();
      if ("STARTUP".equals(eventData.eventType)) {
         setAlive(true);
         onStartup(eventData);
         if (log.isDebugEnabled()) { log.debug(getStatusText()); }
        //If the supportsAsyncSessionReport flag is set (from startup) set the last processed time.
         //This is to enable monitoring the time out from when this machine went awake.
         if (supportsAsyncSessionReporting) {
            // Starts the async-report timeout clock from the moment the agent came up.
            setLastAsyncSessionReport(System.currentTimeMillis());
         }
      }
      else if ("RESUME".equals(eventData.eventType)) {
         setAlive(true);
         onResume(eventData);
      }
      else if ("SUSPEND".equals(eventData.eventType)) {
         setAlive(false);
         onSuspend(eventData);
      }
      else if ("SHUTDOWN".equals(eventData.eventType)) {
         setAlive(false);
         onShutdown(eventData);
         if (log.isDebugEnabled()) { log.debug(getStatusText()); }
      }
      else if ("AGENT_NOTIFICATION".equals(eventData.eventType)) {
         onAgentNotification(eventData);
      }
      else {
         setAlive(true);  // infer liveness from session event
         if ("CONNECTED".equals(eventData.eventType)) {
            sessionConnected(eventData);
         }
         else if ("DISCONNECTED".equals(eventData.eventType)) {
            sessionDisconnected(eventData);
         }
         else if ("PENDING".equals(eventData.eventType)) {
            sessionPending(eventData);
         }
         else if ("PENDING_EXPIRED".equals(eventData.eventType)) {
            sessionPendingExpired(eventData);
         }
         else if ("ENDED".equals(eventData.eventType)) {
            sessionEnded(eventData);
         }
         else if ("RECONNECTED".equals(eventData.eventType)) {
            sessionReconnected(eventData);
         }
         else if ("RECONFIGUREDONE".equals(eventData.eventType)) {
            onReconfigureDone(eventData);
         }
         else if ("LOCKED".equals(eventData.eventType)) {
            sessionLocked(eventData);
         }
         else if ("UNLOCKED".equals(eventData.eventType)) {
            sessionUnlocked(eventData);
         }
         else if ("COLLABORATIONSTATECHANGE".equals(eventData.eventType)) {
            sessionCollaborationInfoChanged(eventData);
         }
         else {
            log.error("Unknown event " + eventData.eventType + " with ID " + eventData.eventId);
         }
      }
   }

   /**
    * Handles agent notification event and updates the machine state
    */
   protected void onAgentNotification(EventData eventData) {
       // Requires an existing snapshot. Statistics are copied and patched, then a new snapshot is
       // built with the same sessions and response sequence.
       Map<String, Object> newStats = new HashMap<>(getCurrentState().getStatistics());
       // An unparsable drain value is logged and leaves the previous state.
       if(eventData.drainModeState != null) {
           try {
               int drainModeVal = Integer.parseInt(eventData.drainModeState);
               if (drainModeVal == RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART.getVal() ) {
                   rdsDrainModeState = RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART;
               } else if( drainModeVal == RDS_DRAIN_MODE_STATE.DRAIN.getVal()) {
                   rdsDrainModeState = RDS_DRAIN_MODE_STATE.DRAIN;
               } else {
                   rdsDrainModeState = RDS_DRAIN_MODE_STATE.DISABLED;
               }
           } catch( NumberFormatException e) {
               log.error("Invalid state returned for drain mode");
           }
           log.debug("Drain mode state is {}", rdsDrainModeState);
       }
      if(eventData.acceptingConnections != null) {
         // Updates both the flag that waitPortStatus polls and the copied statistic, so the two
         // agree.
         this.isAcceptingConnections = Boolean.parseBoolean(eventData.acceptingConnections);
         newStats.put("ACCEPTINGCONNECTIONS", eventData.acceptingConnections);
      }
      if(eventData.agentReady != null){
         newStats.put("AGENTREADY", eventData.agentReady);
      }
      // Always written, even when the event carries a null load index, which then replaces the
      // earlier value.
      newStats.put("LOADINDEX", eventData.loadIndex);
      synchronized(this){
         // Under the object lock so the error code and the new snapshot are updated together.
         if(eventData.errorCode != null) {
            this.errorCode = eventData.errorCode;
            newStats.put("ERROR-CODE", eventData.errorCode);
         }
         setCurrentState(new MachineState(newStats, getCurrentState().getSessionsMap(), getCurrentState().getResponseSequence(), isDirtyForNewSessions(), isBlockedNew()));
      }
   }
   
   /**
    * Handles session pending event and updates the machine state
    */
   protected void sessionPending(EventData eventData) {
      SessionEventData sessionEvent = (SessionEventData) eventData;
      updateSessionMaps(sessionEvent);
   }
   
   /**
    * Update sessionsMap and its statistics from given {@code SessionEventData}.
    * @param sessionEvent session event data
    */
   private synchronized void updateSessionMaps(SessionEventData sessionEvent) {
       // Rebuilds the session map from one event: matching entries are removed, a merged entry is
       // re-inserted unless the session ended or expired, and the per-state counts in the
       // statistics are recounted. Events without a session GUID, or arriving before any snapshot
       // exists, are ignored.
       if (StringUtils.isBlank(sessionEvent.sessionGuid) || getCurrentState() == null) {
           return;
       }
       Map<String, SessionInformation> newSessions = new HashMap<String, SessionInformation>(getCurrentState().getSessionsMap());
       Iterator i = newSessions.entrySet().iterator();
       //keep track of the session that will be replaced - should only be one.
       SessionInformation replacedSession = null;
       SessionInformation replacedPortalInfo = null;
       // An entry matches on the current GUID, on the event's previous GUID, or on the same
       // Windows session ID, where "-1" means no ID. Only an ID match counts as the agent's own
       // entry; the others are kept as portal information for merging.
       while (i.hasNext()) {
           Map.Entry<String, SessionInformation> session = (Map.Entry<String, SessionInformation>) i.next();
           String sessionGuid = session.getValue().getSessionGuid();
           String previousGuid = sessionEvent.previousSessionGuid;
           String winSessionId = session.getValue().getSessionId();
           boolean sessionIdMatch = (winSessionId != null) && !winSessionId.equals("-1") && winSessionId.equals(sessionEvent.sessionId);
           if (sessionEvent.sessionGuid.equals(sessionGuid) || (((previousGuid != null) && previousGuid.equals(sessionGuid)) || sessionIdMatch)) {
               if(sessionIdMatch){
                   replacedSession = session.getValue();
               }else{
                   replacedPortalInfo = session.getValue();
               }
               i.remove();
           }
       }

       if (!("PENDING_EXPIRED".equals(sessionEvent.eventType) || "ENDED".equals(sessionEvent.eventType))) {
           // A disconnect for a session the agent never listed is not re-added, so a stale portal
           // entry does not come back as disconnected.
           if("DISCONNECTED".equals(sessionEvent.eventType) && null == replacedSession){
               if (log.isDebugEnabled()) {
                   log.debug("Session " + sessionEvent.sessionGuid + " has not been re-inserted into the session map after " + sessionEvent.eventType + " event received");
               }
           }else{
               SessionInformation oldSession = replacedSession;

               // If old session not found in DesktopTracker, use session from Portal if available. This session info will be used for merging session event data.
               if(oldSession == null){
                   if (log.isDebugEnabled()) {
                       log.debug("Using portal session for merging event data {}", Redact.renderID(sessionEvent.sessionGuid));
                   }
                   oldSession = replacedPortalInfo;
               }

               SessionInformation newSession = sessionEventToSessionInformation(sessionEvent, oldSession);
               // Any state other than pending gets a start time the first time it is seen.
               if (!("PENDING".equals(sessionEvent.eventType)) && (0L == newSession.getStartTime())) {
                   newSession.addStartTime();
               }
               
               // insert new information into the sessions map
               String sessionKey = newSession.getStaticSessionGuid();  // attempt to use the static session guid information for the map key to associate the session to the session guid for vmview session
               // The static session GUID is the preferred key, falling back to the regular GUID.
               if (sessionKey == null) {
                   sessionKey = newSession.getSessionGuid();  // otherwise use the regular non-static session guid which is the machine+user session connection identifier.
               }
               newSessions.put(sessionKey, newSession);
           }
       }

       // Count the sessions by state and put the counts into the new statistics map.
       int pending = 0;
       int connected = 0;
       int disconnected = 0;
       // For example, one pending, one connect-pending and two connected sessions give
       // PENDINGSESSIONCOUNT 2, CONNECTEDSESSIONCOUNT 2 and SESSIONCOUNT 4. Unknown states are
       // logged and left out of the total.
       for (SessionInformation session : newSessions.values()) {
           SessionEventData.SessionState state = session.getState();
           switch (state) {
               case TYPE_PENDING:
               case TYPE_CONNECT_PENDING:
                   pending++;
                   break;
               case TYPE_CONNECT:
                   connected++;
                   break;
               case TYPE_DISCONNECT:
                   disconnected++;
                   break;
               default:
                   if (log.isDebugEnabled()) {
                       log.debug("Invalid/unknown state [" + state + "] for session [" + session + "] on "+name+" ["+getItemDn()+"]");
                   }
                   break;
           }
       }

       calculateBrokeredSessions(newSessions.values());

       int total = pending + connected + disconnected;
       Map<String, Object> newStats = new HashMap<String, Object>(getCurrentState().getStatistics());
       newStats.put("SESSIONCOUNT", Integer.toString(total));
       newStats.put("PENDINGSESSIONCOUNT", Integer.toString(pending));
       newStats.put("CONNECTEDSESSIONCOUNT", Integer.toString(connected));
       newStats.put("DISCONNECTEDSESSIONCOUNT", Integer.toString(disconnected));
       if (log.isTraceEnabled()) { log.trace(name + " stats: " + newStats); }
       if (log.isTraceEnabled()) { log.trace(name + " sessions: " + newSessions.values()); }

       // Busy is recomputed before the snapshot so its blocked flag uses the new value.
       checkAndUpdateIfMachineIsBusy(sessionEvent);
       // Force a state change
       setCurrentState(new MachineState(newStats, newSessions, sessionEvent.senderResponseSequence, isDirtyForNewSessions(), isBlockedNew()));
   }

    /**
     * This API will ensure if passed sessionEvent has latest session counts, hence it will set busy to true if
     * session counts are equal to or more than Max allowed session otherwise false.
     *
     * @param eventData
     */
   private synchronized void checkAndUpdateIfMachineIsBusy(SessionEventData eventData) {
        // Prefers the event's total session count; for example, 3 sessions with maxSessions 2 is
        // busy. With no count (-1), the cached active plus disconnected counts are used instead.
        boolean isMachineBusy = isBusy();

         // If event has valid session count use eventData session counts to ensure we use latest session counts
        if (eventData.sessionCount != INVALID_SESSION_COUNT) {
            if (eventData.sessionCount >= maxSessions) {
                isMachineBusy = true;
            } else {
                isMachineBusy = false;
            }
        } else if (this.activeSessions + this.disconnectedSessions >= this.maxSessions) {
            isMachineBusy = true;
        } else {
            isMachineBusy = false;
        }

        setBusy(isMachineBusy);
    }

    /**
     * A session counts as brokered when it has a user DN; a null collection gives 0.
     */
    private synchronized void calculateBrokeredSessions(Collection<SessionInformation> sessions) {
        int tmpBrokeredSessions = 0;

        if (null != sessions) {
            for (SessionInformation session : sessions) {
                String userDn = session.getUserDn();
                if (null != userDn) {
                    tmpBrokeredSessions++;
                }
            }
        }

        this.brokeredSessions = tmpBrokeredSessions;
    }
    
    /**
     * Keeps sessions and statistics but moves the snapshot to the event's response sequence, so
     * older statistics replies are then rejected.
     */
    private synchronized void updateTimestamp(EventData event) {
       MachineState cs = getCurrentState();
       if (null != cs) {
          setCurrentState(new MachineState(cs, event.senderResponseSequence, isBlockedNew()));
       }
    }
   
   /**
    * Merges into the existing object when one is given, changing it in place; otherwise builds a
    * new one from the event.
    */
   private static SessionInformation sessionEventToSessionInformation(SessionEventData sessionEvent, SessionInformation session) {
      if(session == null){
         session = new SessionInformation( sessionEvent );
         if (log.isDebugEnabled()) { log.debug("Created SessionInformation based on event data {} ", Redact.renderID(sessionEvent.sessionGuid)); }
      }else{
         session.setSessionEventData(sessionEvent);
          if (log.isDebugEnabled()) { log.debug("Merged SessionInformation based on event data {} ", Redact.renderID(sessionEvent.sessionGuid)); }
      }
      return session;
   }
   
   /**
    * Handles session pending expired event and updates the machine state
    */
   protected void sessionPendingExpired(EventData eventData) {
       // The outer lock is the same monitor updateSessionMaps takes, so the nested acquisition is
       // re-entrant.
       SessionEventData sessionEvent = (SessionEventData) eventData;
       synchronized (this) {
           updateSessionMaps(sessionEvent);
       }
   }
   
   /**
    * Handles session collaboration information changed event and updates the machine state
    */
   protected void sessionCollaborationInfoChanged(EventData eventData) {
       SessionEventData sessionEvent = (SessionEventData) eventData;
       synchronized (this) {
           updateSessionMaps(sessionEvent);
       }
   }
   
   /**
    * Handles session connected state event and updates the machine state
    */
   protected void sessionConnected(EventData eventData) {
      // Owner detection, counter updates and the session map change happen under the object lock.
      // The LDAP write and the pool propagation happen afterwards without it, and an LDAP failure
      // is logged but does not stop propagation.
      SessionEventData sessionEvent = (SessionEventData) eventData;
      
      String newOwnerSid = null;
      synchronized (this) {
        newOwnerSid = newOwnerSid(sessionEvent);
        
         // Uses the agent's counts when sent; otherwise assumes one more connected session.
         if (eventData.connectedSessionCount != INVALID_SESSION_COUNT) {
            this.activeSessions = eventData.connectedSessionCount;
         } else {
            this.activeSessions++;
         }
         
         if (eventData.disconnectedSessionCount != INVALID_SESSION_COUNT) {
            this.disconnectedSessions = eventData.disconnectedSessionCount;
         }
         updateSessionMaps(sessionEvent);
         updateLaunchTimingsAttributes(sessionEvent);
      }
                  
      try {
         if (newOwnerSid != null) {
            assignVmInLdap(newOwnerSid);
         }
      }
      catch (Exception e) {
         log.error("Failed to commit assignment of machine to LDAP: assigning " + this.getItemDn() + " to " + newOwnerSid);
      }
      
      propagate();
   }

    /**
     * Only for sessions that are connected or disconnected and have a launch timing record:
     * records the protocol ports and session ID on that record.
     */
    private void updateLaunchTimingsAttributes(SessionEventData sessionEvent) {
        final MachineState machineState = getCurrentState();
        if (machineState != null) {
            SessionInformation session = getSessionByGuid(machineState.getSessions(), sessionEvent.sessionGuid);
            LaunchTimingProfiler timing = LaunchTimingProfilerManager.getInstance().getTiming(sessionEvent.sessionGuid);
            if (session != null && timing != null && session.isConnectedOrDisconnected()){
                session.setServerPort((List<Map<String, String>>)machineState.getStatistics().get("PROTOCOLS"));
                timing.addAttrib(EventAttribute.PROP_SESSION_ID, session.getScaSessionId());
            }
        }
    }

    private SessionInformation getSessionByGuid(Collection<SessionInformation> sessions, final String sessionGuid) {
        // Linear search by exact GUID; null when the collection is null or nothing matches.
        if (sessions == null) {
            return null;
        }
        for (SessionInformation session : sessions) {
            if (StringUtils.equals(session.getSessionGuid(), sessionGuid)) {
                return session;
            }
        }
        return null;
    }

    /**
    * Handles session ended event and updates the machine state
    */
   protected void sessionEnded(EventData eventData) {
      // Requires the machine to belong to a pool, since the pool type is checked first.
      SessionEventData sessionEvent = (SessionEventData) eventData;
      
      synchronized (this) {
         if (getPoolInformation().isFloatingNgvcPool()) {
            lastSessionUserSid = sessionEvent.userSid;
         }
         if (eventData.connectedSessionCount != INVALID_SESSION_COUNT) {
            this.activeSessions = eventData.connectedSessionCount;
         } else {
            // Without agent counts, one connected session is subtracted; the disconnected count is
            // left unchanged.
            this.activeSessions--;
         }
         
         if (eventData.disconnectedSessionCount != INVALID_SESSION_COUNT) {
            this.disconnectedSessions = eventData.disconnectedSessionCount;
         }
         
         updateSessionMaps(sessionEvent);
      }
      
      propagate();
   }
   
   /**
    * Handles session disconnected event and updates the machine state
    */
   protected void sessionDisconnected(EventData eventData) {
      SessionEventData sessionEvent = (SessionEventData) eventData;
      
      synchronized (this) {
         // Without agent counts, a disconnect moves one session from connected to disconnected.
         if (eventData.connectedSessionCount != INVALID_SESSION_COUNT) {
            this.activeSessions = eventData.connectedSessionCount;
         } else {
            this.activeSessions--;
         }
         
         if (eventData.disconnectedSessionCount != INVALID_SESSION_COUNT) {
            this.disconnectedSessions = eventData.disconnectedSessionCount;
         } else {
            this.disconnectedSessions++;
         }
         updateSessionMaps(sessionEvent);
      }
      
      propagate();
   }
   
   /**
    * Handles session reconnected event and updates the machine state
    */
   protected void sessionReconnected(EventData eventData) {
      SessionEventData sessionEvent = (SessionEventData) eventData;
      
      String newOwnerSid = null;
      synchronized (this) {
         newOwnerSid = newOwnerSid(sessionEvent);
         // Without agent counts, a reconnect moves one session from disconnected back to
         // connected.
         if (eventData.connectedSessionCount != INVALID_SESSION_COUNT) {
            this.activeSessions = eventData.connectedSessionCount;
         } else {
            this.activeSessions++;
         }
         
         if (eventData.disconnectedSessionCount != INVALID_SESSION_COUNT) {
            this.disconnectedSessions = eventData.disconnectedSessionCount;
         } else {
            this.disconnectedSessions--;
         }
         updateSessionMaps(sessionEvent);
         updateLaunchTimingsAttributes(sessionEvent);
      }
      
      try {
         if (newOwnerSid != null) {
            assignVmInLdap(newOwnerSid);
         }
      }
      catch (Exception e) {
         log.error("Failed to commit assignment of machine to LDAP: assigning " + this.getItemDn() + " to " + newOwnerSid);
      }
      
      propagate();
   }
   
   /**
    * No-op hooks; lock events are accepted but change nothing in the base class.
    */
   protected void sessionLocked(EventData eventData) {
   }
   
   protected void sessionUnlocked(EventData eventData) {
   }
   
   /**
    * Returns a SID only when it was just taken as the owner: a dedicated pool, an unassigned
    * machine, and a session SID that differs from the current owner. The broker-side SID is
    * preferred over the session's own. Multi-assignment pools return null at once.
    */
   private String newOwnerSid(SessionEventData sessionEvent) {
      String sid;
      boolean ownerSidChanged = false;
      PoolInformation pi = getPoolInformation();
      if ((pi != null) && pi.isAllowMultipleAssignments()) {
          return null;  // user sids already assigned at this point
      }
      if (sessionEvent.brokerUserSid != null) {
         sid = sessionEvent.brokerUserSid;
      } else {
         sid = sessionEvent.userSid;
      }
      
      // The chosen SID must be non-null. The comparison ignores case, since stored SIDs are
      // upper-cased.
      boolean newOwnerSidFound = !sid.equalsIgnoreCase(ownerSid);
      
      if (newOwnerSidFound && (pi != null) &&  pi.getPoolType().isDedicated()) {
         if(log.isDebugEnabled()) { log.debug("New owner SID of " + sid + " selected for " + this.getItemDn()); }
         
         // An already-assigned machine keeps its owner; the clash is logged and nothing is
         // reassigned.
         if (this.isAssigned()) {
            // this is an anomalous condition- the machine is already assigned, so there is likely to be an inconsistency between
            // LDAP and PAE internal state.
            log.error("Owner SID clash for " + this.getItemDn() + " between " + ownerSid + " and " + sid);
         } else {
            this.ownerSid = sid;
            pi.setMachineForUser(this, sid);
            ownerSidChanged = true;
         }
      }
      return ownerSidChanged ? sid : null;
   }
   
   /**
    * Handles agent startup event and updates the machine
    */
   protected void onStartup(EventData eventData) {
      // Capabilities, timestamp and address are updated first. Then the load-balancing settings
      // are pushed when requested, configuration drift is checked, and finally startup waiters are
      // woken.
      this.updateAgentCapabilities(eventData.capabilities);
      updateTimestamp(eventData);
      updateMachineInfo(eventData);
      
      PoolInformation poolInfo = getPoolInformation();
      // Without a pool there are no pool settings to compare, so the reconfigure check and the
      // startup notification are skipped too.
      if(poolInfo == null) {         
         log.trace("The Pool information is null for the server DN: {}. Skipping sending Load Balancing settings", getNormalizedItemDn());
         return;
      }
      //pushlbsettings
      if( eventData.sendLBSettingsToAgent && poolInfo.isFarm() ) {
         log.debug("Sending the Load Balancing settings: {} to agent: {}, as agent requested it in STARTUP message", poolInfo.getRdsLBSettings(), getNormalizedItemDn());
         pushLBSettings(poolInfo);         
      }
      
      // Any differing parameter queues an asynchronous reconfigure; otherwise the machine is
      // marked in sync.
      if (needReconfiguration(eventData)) {
    	  sendAsyncReconfig(false);
      } else {
    	  configInSync = true;
      }

      notifyAgentStartup();
   }
   
   /**
    * Sets the flag and wakes waitForAgentStartup under the same monitor, so a startup arriving
    * between check and wait is not missed.
    */
   private void notifyAgentStartup() {
       try {
            synchronized (startupQueryLock) { 
                if (log.isDebugEnabled()) { log.debug("Sending notification for Agent startup: {}", getName()); }
                startupUpdate = true;
                startupQueryLock.notifyAll();
            }
        }catch (Exception e) {
           log.debug("Caught exception while sending notification for agent startup: {} exception:{}", getName(), e);
        }
   }
   
   /**
    * Returns at once if a startup was already seen. Exceptions, including interrupts, are logged
    * at debug level and the flag's value is returned.
    */
   private boolean waitForAgentStartup(long timeout) {
       try {
          synchronized (startupQueryLock) {
            long start = TimeUtil.getElapsedTimeMillis();
            while (!startupUpdate && (timeout > 0L)) {
               startupQueryLock.wait(timeout);
               timeout -= (TimeUtil.getElapsedTimeMillis() - start);
            }
          }
       }
       catch (Exception e) {
           log.debug("Caught exception while waiting for startup message: {} exception:{}", getName(), e);
       } 
       return startupUpdate;
   }
   
   /**
    * Clears the startup flag so only a startup after this call counts. If no snapshot exists yet,
    * it also waits for a session update within the remaining time.
    */
   protected boolean waitForPowerOn(long timeout){
       long start = TimeUtil.getElapsedTimeMillis();
       startupUpdate = false;
       if (waitForAgentStartup(timeout)) {
           // Also ensure the agent has sent its session recovery status
           if(getCurrentState() == null) {
               timeout -= (TimeUtil.getElapsedTimeMillis() - start);
               if(!waitSessionUpdate(timeout)){
                   log.debug("Did not receive session update: machine {}", getName());
                   return false;
               }
           }
           return true;
       } else {
           log.debug("wait ended for powerOn, returning false");
           return false;
       }
   }

    private void pushLBSettings(PoolInformation poolInfo) {
        // Sent with a fixed 10,000 timeout value, addressed by this machine's DN and its pool DN.
        SDMessageManager msg = new SDMessageManager(getNormalizedItemDn(), 10000, getServerPoolDn());
        msg.sendMessage("PushLBSettings", (HashMap) poolInfo.getRdsLBSettings());
    }
    
    /**
    * Handles agent shutdown event and updates the machine state
    */
   protected void onShutdown(EventData eventData) {
      // Shutdown empties session state but does not remove the machine from the pool.
      clearSessionState();
      propagate();
   }
   
   /**
    * Handles agent suspend event and updates the machine state
    */
   protected void onSuspend(EventData eventData) {
      // Suspend only moves the response sequence; onEvent has already marked the machine offline.
      updateTimestamp(eventData);
   }

   /**
    * Handles agent resume event and updates the machine state
    */
   protected void onResume(EventData eventData) {
      this.updateAgentCapabilities(eventData.capabilities);
      updateTimestamp(eventData);
      // Enabling wakes any thread blocked in waitEnabled.
      setAgentEnabled(true);
      propagate();
   }
   
   /**
    * Handles agent reconfigure done event and updates the machine
    */
   protected void onReconfigureDone(EventData eventData) {
      // Reapplies the reported address and recounts brokered sessions from the current snapshot.
      updateTimestamp(eventData);
      updateMachineInfo(eventData);
      
      MachineState cs = getCurrentState();
      if (null != cs) {
          calculateBrokeredSessions(cs.getSessions());
      }
      
   }
   
   /**
    * Maintains the event history for this machine.
    * @param theEvent event object to be added to event history
    */
   private synchronized void addHistoryEvent(EventData theEvent) {
      // Keeps at most EVENT_DEPTH entries; with 10 held, the oldest is dropped first.
      if (eventHistory.size() >= EVENT_DEPTH) {
         eventHistory.remove();
      }
      eventHistory.add(theEvent);
   }

   /**
    * Writes the single-owner SID, records the change number, and updates the cached owner only
    * after the write succeeds. The display-name refresh and the pool assignment follow outside the
    * lock. A failed write is rethrown before the pool is touched.
    */
   protected void assignVmInLdap(String newOwnerSid) throws Exception {
      synchronized (ldapWriteLock) {
         if (log.isDebugEnabled()) { log.debug("Updating machine with assignment: " + this.getItemDn()); }
         DirContext context = null;
         try {
            context = ldap.getLdapContext();
            // Operations address the entry relative to the manager's base DN.
            String itemRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
            ModificationItem sidModification = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (new BasicAttribute("pae-SIDString", newOwnerSid)));
            context.modifyAttributes(itemRdn, new ModificationItem[]{sidModification});
            updateLdapChangeNumber();
            ownerSid = newOwnerSid;
         }
         catch (Exception e) {
            log.debug("Unable to update machine with assignment", e);
            throw e;
         }
         finally {
            Util.closeContext(context, false);
         }
      }
      // Queued rather than run here, so the caller does not wait for a directory lookup.
      scheduleUserDisplayNameResolution();
      PoolInformation pi = getPoolInformation();
      if (pi != null) {
         pi.setMachineForUser(this, newOwnerSid);
      }
   }

   /**
   * Updates the machine's local LDAP copy with the attribute name value.
   * This method takes the LDAP write lock.
   * @param Map of attribute modifications.
   * @throws Exception if a failure occurs.
   */
   public void updateMachineAttrInLdap(Map<String,?> attrMap) throws Exception {
      // Same as the two-argument form with attribute names logged.
      updateMachineAttrInLdap(attrMap, true);
   }
   
   /**
    * Add or replace machine LDAP attribute.
    * This method takes the LDAP write lock.
    * @param attrMap Map of attribute modifications.
    * @param logAttrs
    * @throws Exception if a failure occurs.
    */
   protected void updateMachineAttrInLdap(Map<String,?> attrMap, boolean logAttrs) throws Exception {
      // Builds one REPLACE modification per map entry and sends them all in a single modify call,
      // so all of them are applied together or the call fails. Lists and sets become multi-valued
      // attributes with null elements skipped, booleans become "1"/"0", and dates become UTC
      // generalized time.
      synchronized (ldapWriteLock) {
         DirContext context = null;
         try {
            context = ldap.getLdapContext();
            String itemRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
            ModificationItem[] attrModificationArray = new ModificationItem[attrMap.size()];

            int i = 0;
            for (Map.Entry<String,?> attr : attrMap.entrySet()) {
               String attrName = attr.getKey();
               Object objVal = attr.getValue();
               BasicAttribute attribute = null;
               if (logAttrs && log.isDebugEnabled()) { log.debug("Updating attribute " + attrName + " for " + getItemDn()); }
               if (objVal instanceof List<?>) {
                   List<?> listVal = (List<?>) objVal;
                   attribute = new BasicAttribute(attrName);
                   for (Object o : listVal) {
                       if (null != o) {
                           attribute.add(o);
                       }
                   }
               } else if (objVal instanceof Set<?>) {
                   // Set elements are written by their toString value, while list elements are
                   // passed as they are.
                   Set<?> setVal = (Set<?>) objVal;
                   attribute = new BasicAttribute(attrName);
                   for (Object o : setVal) {
                       if (null != o) {
                           attribute.add(o.toString());
                       }
                   }
               } else if (objVal instanceof Boolean) {
                   attribute = new BasicAttribute(attrName, ((Boolean)objVal) ? "1" : "0");
               } else if (objVal instanceof Date) {
                   // Format dates asLDAP Date format (yyyyMMddHHmmss.S'Z')
                   SimpleDateFormat ldapDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
                   // For example, a Date for 2 seconds past midnight UTC on some day gives
                   // yyyyMMdd000002.0Z.
                   ldapDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                   String ldapDate = ldapDateFormat.format( (Date) objVal);
                   attribute = new BasicAttribute(attrName, ldapDate);                
               } else {
                   // Any other value is stored as it is, including null.
                   attribute = new BasicAttribute(attrName, objVal);
               }
               attrModificationArray[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
            }

            context.modifyAttributes(itemRdn, attrModificationArray);

         }
         catch (Exception e) {
            log.debug("Unable to update attributes", e);
            throw e;
         }
         finally {
            Util.closeContext(context, false);
         }
      }
   }

   /**
    * A null or empty set is a no-op. The current values are read first and passed to
    * REMOVE_ATTRIBUTE, so only the values present at read time are removed.
    */
   protected void removeMachineAttrFromLdap(Set<String> attrs, boolean logAttrs) throws Exception {
      if (attrs == null || attrs.isEmpty()) {
         return;
      }
      synchronized (ldapWriteLock) {
         DirContext context = null;
         try {
            context = ldap.getLdapContext();
            String itemRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
            String[] attrIds = attrs.toArray(new String[attrs.size()]);
            Attributes attributes = context.getAttributes(itemRdn, attrIds);

            if (logAttrs && log.isDebugEnabled()) {
               log.debug("Removing attributes " + attrs + " for " + getItemDn());
            }
            context.modifyAttributes(itemRdn, DirContext.REMOVE_ATTRIBUTE, attributes);
         } catch (Exception e) {
               log.debug("Unable to remove attributes", e);
               throw e;
         } finally {
            Util.closeContext(context, false);
         }
      }
   }
     
   /**
    * Updates a single machine attribute.
    * This method takes the LDAP write lock.
    * @param name attribute name
    * @param value attribute name
    * @throws Exception if a failure occurs.
    */
   public void updateMachineAttrInLdap(String name, Object value) throws Exception {
      // Logs at debug level on entry and again on failure, then rethrows.
      log.debug("Updating attribute {} : {} ", name, getNormalizedItemDn());
      try {
         Map<String,Object> attrMap = new HashMap<String,Object>(1);
         attrMap.put(name, value);
         updateMachineAttrInLdap(attrMap, false);
      }
      catch (Exception e) {
         log.debug("Unable to update " + name + " attribute", e);
         throw e;
      }
   }
   
   /**
    * Reads and populates the message security keys and identity
    */
   private boolean readMessageSecurityData() {
      // Returns true only when the entry yields both an identity and a public key. LDAP errors are
      // logged and return false.
      if (log.isDebugEnabled()) { log.debug("Reading message security keys for: " + getNormalizedItemDn()); }
      DirContext ctx = null;
      try {
         ctx = ldap.getLdapContext();
         final String rdn = Util.dnToRdn(getNormalizedItemDn(), ldap.getBaseDN());
         final Attributes attrs = ctx.getAttributes(rdn, new String[]{"pae-MSGSecIdentity", SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField});
         processMessageSecurityKeys(attrs);
         if (null == msgSecSettings) {
            if (log.isDebugEnabled()) { log.debug("Did not read message security keys for: " + getNormalizedItemDn()); }
            return false;
         } else {
            if (log.isDebugEnabled()) { log.debug("Read message security keys for: " + getNormalizedItemDn()); }
            return true;
         }
      } catch (Exception e) {
         log.error("Could not read message security data: " + e);
         if (log.isDebugEnabled()) { log.debug("Could not read message security data: " + e, e); }
      } finally {
         Util.closeContext(ctx, false);
      }
      return false;
   }
   
   /**
    * Populates an identity and keys into the machines ldap entry
    */
   protected synchronized void populateMessageSecurityData(PublicKey key, Map<String,String> map, boolean isSysprep) {
      // With key null it creates a fresh key pair, unless settings already exist. With a key it
      // stores that public key (the sysprep repair path) and records it as "prepairingKey" in the
      // name/value pairs. The private key is written encrypted when protectible, but cached in
      // plain form.
      String privKey = null;
      synchronized (ldapWriteLock) {
         DirContext ctx = null;
         // Existing settings make a plain call a no-op, so keys are not regenerated on each call.
         if ((msgSecSettings != null) && (key == null)) {   // no-op for regular requests. force flag for sysprep repair.
            return;
         }
         try {
            log.debug("Creating message security keys for: " + getItemDn()); 
            final Identity id = new Identity(Identity.IdentityType.AGENT, getCn());
            String pubKey;
            if (key == null) {
               KeyPair pair = JMSMessageSecurity.makeKeyPair();
               privKey = JMSMessageSecurity.keyToString(pair.getPrivate());
               pubKey = JMSMessageSecurity.keyToString(pair.getPublic());
            } else {
               pubKey = JMSMessageSecurity.keyToString(key);
            }
            final ModificationItem idMi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-MSGSecIdentity", id.toString()));
            final ModificationItem publicMi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, pubKey));
            ModificationItem privateMi = null;
            if (privKey != null) {
               privateMi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField, SecurityManagerUtil.encryptIfProtectible(privKey)));
            }
            Attribute nameValuePairAttr = null;
            ModificationItem nvpMi = null;
            // The name/value attribute is replaced entirely by the given map plus "prepairingKey",
            // so pairs not in the map are removed from LDAP.
            if (key != null) {
               if (map == null) { map = new HashMap<String,String>(); }
               map.put("prepairingKey", pubKey);
               nameValuePairAttr = new BasicAttribute( "pae-NameValuePair" );
               for (String keyStr : map.keySet()) {
                  nameValuePairAttr.add( String.format("%s=%s", keyStr, map.get(keyStr)) );
               }
               nvpMi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, nameValuePairAttr);
            }

            final List<ModificationItem> lst = new ArrayList<ModificationItem>();
            lst.add(idMi);
            lst.add(publicMi);
            if (nvpMi != null) {
               lst.add(nvpMi);
            }
            if (privateMi != null) {
               lst.add(privateMi);
            }

            ctx = ldap.getLdapContext();
            final String rdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
            ctx.modifyAttributes(rdn, lst.toArray(new ModificationItem[0]));
            // Cached only after the LDAP write succeeds; the identity is the agent identity built
            // from this entry's CN.
            msgSecSettings = new MsgSecSettings(id.toString(), pubKey, privKey);
         } catch (Exception e) {
            log.error("Could not populate message security data: " + e, e);
         } finally {
            Util.closeContext(ctx, false);
         }
      }
   }
   
   protected void populateMessageSecurityData() {
      populateMessageSecurityData(null, null, false);
   }
   
   /**
    * Generate and push new, per machine security keys to the instance.
    * @return true for success else false
    */
   public boolean resetMessageSecurityKeys() {
      // Generates a new pair and stores it without new thumbprints; any failure returns false.
      try {
         if (log.isDebugEnabled()) { log.debug("Resetting message security keys for " + getNormalizedItemDn()); }
         KeyPair pair = JMSMessageSecurity.makeKeyPair();
         String privKey = JMSMessageSecurity.keyToString(pair.getPrivate());
         String pubKey = JMSMessageSecurity.keyToString(pair.getPublic());
         return updateMessageSecurityKeys(pubKey, privKey, null, false);
      } catch (Exception e) {
         log.error("Unable to generate new key pair for " + getNormalizedItemDn() + ". " + e.getMessage());
         log.debug("Unable to generate new key pair", e);
         return false;
      }
   }
   
   /**
    * Updates message security keys, thumbprints to the machine's LDAP object.
    * Note that on failure, a previous keypair may still be persisted.
    * @return false if an error occurred or if no message security settings are defined
    */
   protected synchronized boolean updateMessageSecurityKeys(String pubKey, String privKey, List<String> sslThumbprints, boolean isChangeKey) {
      // A null public key is a programming error and throws; a missing settings object returns
      // false.
      if (pubKey == null) { throw new IllegalArgumentException("Public key is required"); }
      // Reading or generating missing settings is allowed unless isChangeKey is true.
      if (getMsgSecSettings(!isChangeKey) == null) { 
    	  log.warn("No message settings configured when attempting an update of message security keys");
    	  return false; 
      }
      
      final String id = msgSecSettings.identity;
      MsgSecSettings updated = MsgSecSettings.updateExisting(msgSecSettings, id, pubKey, privKey, false);
      // An unchanged identity and public key skip the LDAP write and return true.
      if (updated == msgSecSettings) {
          // Default comparison matched, skip change
         if (log.isDebugEnabled()) { log.debug("Skipping change to message security keys for " + id + " as they already match."); }
         return true;
      }
      
      if (log.isDebugEnabled()) { log.debug("Updating message security keys for " + id); }
      Map<String,Object> attrMap = new HashMap<String,Object>();
      attrMap.put( "pae-MSGSecPublicKey", pubKey);
      // The thumbprint attribute is replaced too; a null list is written as a null value.
      attrMap.put( "pae-MSGSecPrivateKey", SecurityManagerUtil.encryptIfProtectible(privKey) );
      attrMap.put( "pae-SwiftmqSSLThumbprints", sslThumbprints );

      try {
         updateMachineAttrInLdap(attrMap,false);
         updateLdapChangeNumber();
         msgSecSettings = updated;
         return true;
      } catch (Exception e) {
         log.error("Could not update security keys: " + e);
      }
      return false;
   }
   
   /**
    * Writes only when the old and new keys differ. Null and non-null always differ, and two
    * non-null keys are compared by their string form. An unchanged key returns true with no write.
    * The cached key object is left as it is; it is refreshed from the next LDAP update.
    */
   protected synchronized boolean updateDataEncryptionKeys(String pubKey) {
      // we can't compare a null with a non-null key so check for this first
      if ((dataEncryptionPublicKey == null && pubKey != null) || (dataEncryptionPublicKey != null && pubKey == null)  || (pubKey != null && !pubKey.equals(JMSMessageSecurity.keyToString(dataEncryptionPublicKey)))) {
         
         // Requires message security settings to be loaded, because the identity is used for
         // logging.
         final String id = msgSecSettings.identity;

         log.debug("Updating data encryption keys for {}", id);

         Map<String,Object> attrMap = new HashMap<String,Object>();
         attrMap.put( "pae-DataEncPublicKey", pubKey);
         
         try {
            updateMachineAttrInLdap(attrMap,false);
            updateLdapChangeNumber();
            return true;
         } catch (Exception e) {
            log.error("Could not update data encryption keys: {}", e);
         }
         return false;
      }
      
      // keys haven't changed
      return true;
   }

   /**
    * Updates allowable SSL thumbprints for external message components to the machine's LDAP object.
    * 
    * @param sslThumbprints
    * @return false if an error occurred or if no message security settings are defined
    */
   protected boolean updateSslThumbprints(List<String> sslThumbprints) {
      if (sslThumbprints == null) { throw new IllegalArgumentException("Thumbprint list is required"); }
      // Loads existing settings from LDAP without generating new keys.
      getMsgSecSettings(false);
      if (null == msgSecSettings) {
         log.error("Could not update SSL thumbprints: Message security settings have not been populated");
         return false;
      }
      final String id = msgSecSettings.identity;
      if (log.isDebugEnabled()) { log.debug("Updating SSL Thumbprints for " + id); }

      Map<String,Object> attrMap = new HashMap<String,Object>();
      attrMap.put("pae-SwiftmqSSLThumbprints", sslThumbprints);
      try {
         updateMachineAttrInLdap(attrMap, false);
         updateLdapChangeNumber();
         return true;
      } catch (Exception e) {
         log.error("Could not update SSL thumbprints: " + e);
      }
      return false;
   }
   
   /**
    * With allowPopulate true, missing settings are read from LDAP and, failing that, generated and
    * stored. With false, the cached value, which may be null, is returned.
    */
   protected MsgSecSettings getMsgSecSettings(boolean allowPopulate) {
      if(msgSecSettings == null) {
         if (allowPopulate) {
            // try to get existing keys, else if not present populate new keys and set it.
            if (!readMessageSecurityData()) {
               populateMessageSecurityData();
            }
         }
      }
      return msgSecSettings;
   }
   
   public String getIdentity() {
      // Machines managed by a VC may read or create keys on demand; the base class never does.
      MsgSecSettings msgSecSettings = getMsgSecSettings(isVCManaged());  // read identity created just after clone.
      return (msgSecSettings == null) ? null : msgSecSettings.identity;
   }
   
   public synchronized void setPublicEncryptionKey(PublicKey newPublicKey) {
      publicEncryptionKey = newPublicKey;
   }
   
   public String[] getPrivateKey() {
      MsgSecSettings id = getMsgSecSettings(isVCManaged()); // read keys created just after clone.
      // Returns the private key and its hash as a two-element array, or null when either the
      // settings or the private key is missing.
      if ((id != null) && (id.privateKey != null)) {
    	  return new String[]{id.privateKey,id.privateKeyHash};
      } else {
    	  return null;
      }
   }
   
   public String getPublicKey() {
      MsgSecSettings msgSecSettings = getMsgSecSettings(isVCManaged()); // read keys created just after clone.
      return (msgSecSettings == null) ? null : msgSecSettings.publicKey;
   }
   
   /**
    * e.g. to encrypt data for a  machine take the key from here.
    */
   public PublicKey getPublicEncryptionKey() {
        // use the per-user SSO key if available/set
        if (dataEncryptionPublicKey != null) {
            // A per-user data-encryption key takes precedence over the per-session key that
            // setAlive(false) clears.
            return dataEncryptionPublicKey;
        }
        
      return publicEncryptionKey;
   }
   
   /**
    * Sets the machine's agent address from an event.
    */
   private void updateMachineInfo(EventData eventData) {
      // The address comes from the event payload; a null address leaves the cached one unchanged.
      updateAgentAddress(eventData.serverAddress);
   }
   
   /**
    * Replaces the cached address whenever it differs. LDAP is written only when the DNS name
    * changed (ignoring case), so IP-only changes stay in memory.
    */
   private void updateAgentAddress(AgentAddress newValue) {
      AgentAddress oldValue = getIpHostNumberCached();
      if ((newValue != null) && !oldValue.equals(newValue)) {
         ipHostNumberCached = newValue;
         String name = newValue.getDnsName();
         if ((name != null) && !name.equalsIgnoreCase(oldValue.getDnsName())) {
            log.info("Machine \"" + getName() + "\" previously using the address " + oldValue + " has changed it to " + newValue);
            try {
               // A failed LDAP write is ignored; the in-memory address is already updated.
               updateMachineAttrInLdap("ipHostNumber", name);
            }
            catch (Exception e) {
            }
         }
      }
   }

   /**
    * Sends a message over the management channel; returns null when sessionId is null.
    */
   protected HashMap sendMessage(String sessionId, String type, HashMap map, int timeout) {
      // A null session ID sends nothing and returns null.
      if (sessionId == null) {
         return null;
      }
      return sendMessage(type, map, timeout);
   }
   
   /**
    * Sends a message over the management channel.
    * @param type a message type and map of parameters to send to the server instance
    * @param timeout timeout value for the message
    * @return A map containing the result.
    */
      protected HashMap sendMessage(String type, HashMap map, int timeout) {
      // A new message manager is built for each call, using this machine's DN and pool DN.
      SDMessageManager sdManager = createSDMessageManager(timeout);
      return sdManager.sendMessage(type, map);
   }

   /**
    * Temporarily blocks users logging into the machine for timeout seconds.
    * @param userDn The users DN requesting the lease
    * @param timeout The time to keep the login blocked
    * @return true if request succeeded, otherwise false
    */
   public boolean preventLogins(String userDn, int timeout, String connectionId) {
	   // Sends a StartSession request for the local protocol to block further logins.
	   HashMap params = new HashMap();
	   // Uses a StartSession request with the local protocol so the agent holds the machine for
	   // this user. Returns false when there is no reply or the first reply carries an error code.
	   params.put("USERDN", userDn);
	   HashMap requestProtocolMap = new HashMap();
	   requestProtocolMap.put("NAME", "localvm");
	   params.put("PROTOCOL", requestProtocolMap);
	   params.put("CONNECTIONID",connectionId);
	   
	   HashMap replies = sendMessage("StartSession", params, timeout);
	   if ((replies == null) || replies.isEmpty()) {
	      if (log.isDebugEnabled()) { log.debug("Failed to block logins on: " + getName() + " (" + getItemDn() + "), for: " + userDn + ", no reply"); }
	      return false;
	   } else {
	      // Only the first reply is inspected; its order comes from the reply map's value order.
	      final Vector<HashMap> connectionResults = new Vector<HashMap>(replies.values());
	      final HashMap reply = connectionResults.firstElement();
	      final String rawErrorCode = (String)reply.get("ERROR-CODE");
		   if (rawErrorCode != null) {
		      if (log.isDebugEnabled()) { log.debug("Failed block logins on: " + getName() + " (" + getItemDn() + "), for: " + userDn + ", error: " + rawErrorCode); }
		      return false;
	      } else {
	         return true;
	      }
	   }
	}

   /**
    * Sends a message over the management channel.
    * @param sessionId the session Id of the endpoint sending the message
    * @param message the text of the message to send to the server instance.
    * @param timeout timeout value for the message
    */
   protected void sendMessage(String sessionId, String message, int timeout) {
      // Shows a warning dialog in the given session; with a null session ID nothing is sent.
      HashMap messageMap = new HashMap();
      messageMap.put("SESSIONID", sessionId);
      messageMap.put("TEXT", message);
      messageMap.put("ICON", "WARNING");
      messageMap.put("AsyncRespMsgName", "");
      sendMessage(sessionId, "MessageBox", messageMap, timeout);
   }
   
   protected SDMessageManager createSDMessageManager(int timeout) {
	   String serverPoolDn = this.getServerPoolDn();
       // The pool DN may be null when the machine has no pool.
       SDMessageManager sd = new SDMessageManager(getNormalizedItemDn(), timeout, serverPoolDn);
       return sd;
   }
   
   public String getServerPoolDn() {
      // Normalised pool DN, or null when the machine has no pool.
      PoolInformation pi = getPoolInformation();
      return (pi != null) ? pi.getNormalizedItemDn() : null;
   }
   
   public PoolInformation getPoolInformation() {
      return poolInformation;
   }
   
   /**
	 * Returns the DNS name of the effective address, using the override address if defined.
	 * 
	 * @return DNS name of the host. Null if not known
	 */
   public String getIpHostNumber() {
       // Uses the override when one is set, otherwise the cached address.
       return AgentAddress.getOverriddenAddress(getIpHostNumberCached(), getIpHostNumberOverride()).getDnsName();
   }

   /**
	 * Gets a host name for this machine.
	 *
	 * @return hostname
	 */
   public String getHostName() {
       // The first label of the cached DNS name, for example "vm1.domain.local" gives "vm1". The
       // override is ignored, and a blank name gives null.
       if (ipHostNumberCached != null) {
           String dnsName = ipHostNumberCached.getDnsName();
           if (StringUtils.isNotBlank(dnsName)) {
               return dnsName.split("\\.")[0];
           }
       }
       return null;
   }
   
	/**
	 * get unresolved address from the agent. Maybe null. normally should not need
	 * this. Use getIpHostNumber().
	 * 
	 * @return raw unresolved address (or whatever the agent set as
	 *         ipHostNumber/DYNAMICIPADDRESS).
	 */
	public AgentAddress getIpHostNumberCached() {
		return ipHostNumberCached;
	}
	
	public AgentAddress getIpHostNumberOverride() {
		return ipHostNumberOverride;
	}

	public AgentAddress getProtocolHostNumberOverride() {
		return protocolHostNumberOverride;
	}
	
	public String getFormattedIpHostNumber() {
		// Always shows the cached address, adding the override when it is not empty.
		final StringBuilder result = new StringBuilder();
		AgentAddress override = getIpHostNumberOverride();
		if (!override.isEmpty()) {
			result.append("ipHostNumber=").append(getIpHostNumberCached()).append(", ipHostNumberOverride=")
					.append(override);
		} else {
			result.append("ipHostNumber=").append(getIpHostNumberCached()).append(", ipHostNumberOverride not set");
		}
		return result.toString();
	}
   
   public String getName() {
      return name;
   }
   
   /**
    * API to get the ownerSid as assigned in chasis for a particular machine.
    * Be it a dedicated or floating machine.
    * 
    * 
    */
   public String getOwnerSid() {
      return this.ownerSid;
   }
   
   public Set<String> getOwnerSids() {
      return this.ownerSids;
   }

   public Map<String, String> getSidMachineAlias() {
      return this.sidMachineAlias;
   }

   public Map<String, String> getSidUserDisplayName() {
      // A stale lookup (for different SIDs) schedules a refresh and returns an empty map, so names
      // of a previous owner are never shown. A failed lookup is retried once the 5-minute interval
      // has passed, while the partial names are still returned.
      UserDisplayNames resolved = userDisplayNames;
      if (!Objects.equals(resolved.sids(), getAssignedOwnerSids())) {
         scheduleUserDisplayNameResolution();
         return Collections.emptyMap();
      }
      if (resolved.retryNeeded()
            && (System.currentTimeMillis() - userDisplayNameResolveTime)
               > USER_DISPLAY_NAME_RETRY_INTERVAL_MS) {
         scheduleUserDisplayNameResolution();
      }
      return resolved.names();
   }

   /**
    * Synchronized so readers see the snapshot that setCurrentState published under the same lock.
    */
   public synchronized MachineState getCurrentState() {
      return currentState;
   }
   
   public int getActiveSessions() {
      return activeSessions;
   }
   
   public int getDisconnectedSessions() {
      return this.disconnectedSessions;
   }

    public int getBrokeredSessions() {
        return brokeredSessions;
    }

    public int getMaxSessions() {
        return maxSessions;
    }

   protected void setPoolInformation(PoolInformation poolInformation) {
      this.poolInformation = poolInformation;
   }
   
   public MessageSecurityHandler.MSSecMode getMsMode() {
      return msgSecMode;
   }
   
   public void setMsMode(MessageSecurityHandler.MSSecMode msgSecMode) {
      this.msgSecMode = msgSecMode;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   /**
    * Whether or not the machine exists as an entry in LDAP.
    */
   public void setLocalNotInLDAP(boolean notInLdap) {
      // The time is nulled before the flag changes. It is re-stamped only when the machine is
      // marked as present in LDAP, so while it is absent any timestamped query reports true.
      localInLdapTime = null;
      localNotInLDAP = notInLdap;
      if (!notInLdap) {
         localInLdapTime = new Long(TimeUtil.getElapsedTimeMillis());
      }
   }
   
   /**
    * A machine without a pool is managed only by a null driver.
    */
   public boolean isManagedBy(Driver driver) {
      PoolInformation pi = getPoolInformation();
      if (pi != null) {
         return pi.isManagedBy(driver);
      } else {
         return (driver == null);
      }
   }
   
   public Driver getManagingDriver() {
      PoolInformation pi = getPoolInformation();
      if (pi != null) {
         return pi.getDriver();
      }
      return null;
   }
   
   public GenericController getManagingGenericController() {
      final PoolInformation pi = getPoolInformation();
      return (pi != null) ? pi.getGenericController() : null;
   }
   
   public void setActiveSessions(int activeSessions) {
      this.activeSessions = activeSessions;
   }
   
   public void setDisconnectedSessions(int disconnectedSessions) {
      this.disconnectedSessions = disconnectedSessions;
   }
   
   public boolean supportsAsyncSessionReporting() {
      return this.supportsAsyncSessionReporting;
   }
   
   public void setSupportsAsyncSessionReporting(boolean supportsAsyncSessionReporting) {
      this.supportsAsyncSessionReporting = supportsAsyncSessionReporting;
   }

   public long getLastAsyncSessionReport() {
      return lastAsyncSessionReport;
   }

   public void setLastAsyncSessionReport(long lastAsyncSessionReport) {
      this.lastAsyncSessionReport = lastAsyncSessionReport;
   }

   public long getLastAgentMessageStatus() {
      return lastAgentMessageStatus.get();
   }

   protected void updateLastAgentMessageStatus() {
      lastAgentMessageStatus.set(System.currentTimeMillis());
   }
   
   /**
    * Get the JSON agent upgrade status from the machine state statistics for agents other then core agent
    * @return
    */
   public Map<String, Object> getAgentUpgradeStatusMap() {
      return agentUpgradeStatusMap;
   }

   /**
    * Sets the agent upgrade status map for agents other then core agent type
    * @param agentUpgradeStatusMap
    */
   public void setAgentUpgradeStatusMap(Map<String, Object> agentUpgradeStatusMap) {
      this.agentUpgradeStatusMap = agentUpgradeStatusMap;
   }
   
   /**
    * @return agentNewVersionFlags
    */
   public Map<String, Object> getAgentNewVersionFlags() {
      return agentNewVersionFlags;
   }
    
   
   /**
    * @param agentType
    * @return Flag whether new agent version available or not
    */
   public boolean isNewVersionAvailableForAgentType(String agentType) {
	   // Unchecked cast to AgentUpgradeInfo; false for unknown agent types or an empty map.
	   Map<String, Object> info = getAgentNewVersionFlags();
	   if (info != null && !info.isEmpty() && info.containsKey(agentType)) {
		   AgentUpgradeInfo agentInfo = (AgentUpgradeInfo) info.get(agentType);
		   return agentInfo.getFlag();
	   }
		
		return false;
   }

   /* This is a global maintained list.
       List of all Vm Agent Names which have auto upgrade functionality.
       New Agent Names must be added here
   */
   private String[] agentNames = { 
       "Horizon-Enterprise-Agent", 
       "Solbevo-Telemetry-Agent", 
       "App-Volumes-Agent", 
       "DEM-Agent" 
   };
    /**
	 * Match provided agent name with local list and returns appropriate configured
	 * key names based on key "version" or "build".
	 * 
	 * Example:
	 * agentName Horizon-Enterprise-Agent returns {version: AGENTVERSION, build: AGENTBUILDNUM}
	 * an unknown agentName returns {}
	 * 
	 * @param agentName
	 * @return Map Agent Version and Agent Build
	 */
	private Map<String, String> getAgentVersionAndBuild(String agentName) {
    // Element holder
		String versionKey = null;
		String buildKey = null;
		
		// For example, the first listed agent name maps to version key "AGENTVERSION" and build
		// key "AGENTBUILDNUM". An unknown name logs and returns an empty map, which callers treat
		// as "no data".
		switch (agentName) {
			case "Horizon-Enterprise-Agent":
				versionKey = "AGENTVERSION";
				buildKey = "AGENTBUILDNUM";
				break;
			case "Solbevo-Telemetry-Agent":
				versionKey = "DEEMAGENTVERSION";
				buildKey = "DEEMAGENTBUILD";
				break;
			case "App-Volumes-Agent":
				versionKey = "APPVOLUMEMAGENTVERSION";
				buildKey = "APPVOLUMEAGENTBUILD";
				break;
			case "DEM-Agent":
				versionKey = "DEMAGENTVERSION";
				buildKey = "DEMAGENTBUILD";
				break;
		
			default:
				log.debug("Received update for unknown Agent {}", agentName);
				return new HashMap<String, String>(); // returns an empty Map for the default case.
		}
		
		// For each agent, returns a tuple of Agent Version and Agent Build
		Map<String, String> result = new HashMap<String, String>();
		result.put(VERSION_KEYWORD, versionKey);
		result.put(BUILD_KEYWORD, buildKey);
		return result;
	}

    /**
	 * set Agent upgrade version availability in Agent statistics info.
	 * If mapped new AgentVersionFlags exist it will be updated.
	 */
	public void setAgentUpgradeVersionAvailability() {

		// While the flag map is empty, the agent gets a placeholder whose version and build hold
		// the statistics key names, not values, and whose flag is false. Because the map is
		// non-empty after that first put, on a first call only the first listed agent gets a
		// placeholder; the others go to the tracker branch.
		for (String agentName : agentNames) {
			boolean flag = false;
			Map<String, String> versionInfo = getAgentVersionAndBuild(agentName);

			if (agentNewVersionFlags == null || agentNewVersionFlags.isEmpty()) {
				agentNewVersionFlags.put(agentName, new AgentUpgradeInfo(versionInfo.get(VERSION_KEYWORD),
						versionInfo.get(BUILD_KEYWORD), flag));
			} else {
        // Non-null non-empty Map exist, Therefore we get updated AgentVersionFlag using AgentAutoUpgradeInstallerTracker
        try {
					// A lookup failure is logged and the flag stays false for that agent.
					flag = AgentAutoUpgradeInstallerTracker.isNewerVersionAvailable(this, agentName);
        } catch (Exception e) {
					log.debug("Error checking newer version for agent {}: {}", new Object[] {
						agentName,
						e.getMessage(),
						e
					});
				}

				// Later passes store the actual reported version and build values.
				String version = getAgentVersion(versionInfo.get(VERSION_KEYWORD));
				String build = getAgentBuild(versionInfo.get(BUILD_KEYWORD));
				agentNewVersionFlags.put(agentName, new AgentUpgradeInfo(version, build, flag));
			}
		}
	}

   /**
    * Get CustomMap Of VM agents like DEEM, DEM, APPVolume
    * @return 
    */
   public Map<String, Object> getAgentUpgradeInfoMap() {
      // Never null for callers; before the first update, an empty immutable map is returned.
      return (this.agentUpgradeInfoMap != null) ? this.agentUpgradeInfoMap : Collections.emptyMap();
   }
   
   /**
    * Set CustomMap Of VM agents like DEEM, DEM, APPVolume
    * @param agentUpgradeStatusMap 
    */
   public void setAgentUpgradeInfoMap(Map<String, Object> agentUpgradeStatusMap) {
      
      // A null update is ignored and does not create the map.
      if(agentUpgradeStatusMap == null) {
         return;
      }
      if(this.agentUpgradeInfoMap == null) {
         this.agentUpgradeInfoMap = new HashMap<>();
      }
      // A missing or blank TYPE is treated as the first listed agent.
      String agentType = (String)agentUpgradeStatusMap.get("TYPE");
        // If agent_type is empty or null, assume the agent is an HZN agent.
      if(agentType == null || agentType.trim().isEmpty()) {
        agentType = "Horizon-Enterprise-Agent";
        log.trace("Assigning HZN-Agent for empty agent_type");
      }
      
      // Each agent type writes the same five status fields under its own key prefix; unknown types
      // are only logged.
      switch (agentType) {
         case "Solbevo-Telemetry-Agent" : 
                processDeemUpdateParams(agentUpgradeStatusMap);
                break;
         case "DEM-Agent" : 
                processDemUpdateParams(agentUpgradeStatusMap);
                break;
         case "App-Volumes-Agent" : 
                processAppVolUpdateParams(agentUpgradeStatusMap);
                break;
         case "Horizon-Enterprise-Agent":
                processHznUpdateParams(agentUpgradeStatusMap);
                break;
         default : 
                log.debug("Received update for unknown Agent {}",agentType);
                break;
      }
   }

   private void updateAgentUpgradeInfoMap(Map<String, Object> agentUpgradeStatusMap, Map<String, Object> agentUpgradeInfoMap, String updateKey, String fromKey) {
      
      // Only keys present in the update are touched. A blank or null value removes the stored key,
      // and a present value replaces it.
      if(agentUpgradeStatusMap.containsKey(fromKey)) {
         String value = (String)agentUpgradeStatusMap.get(fromKey);
         if(value == null || value.trim().isEmpty()) {
            agentUpgradeInfoMap.remove(updateKey);
         } else {
            agentUpgradeInfoMap.put(updateKey, value);
         }
      }
   }
   
   /**
    * This agent keeps the status keys under their original names.
    */
   private void processHznUpdateParams(Map<String, Object> agentUpgradeStatusMap)
   {
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "STATE", "STATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "RESULT", "RESULT");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "ERRORDESC", "ERRORDESC");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AGENTLASTUPDATE","AGENTLASTUPDATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "ERRORCODE","ERRORCODE");
   }

   private void processDeemUpdateParams(Map<String, Object> agentUpgradeStatusMap) {
      
      // These three methods rename the shared status keys with a per-agent prefix so all agents
      // fit in one map.
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DeemAgentState","STATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DeemAgentUpdateResult", "RESULT");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DeemAgentErrorDsc", "ERRORDESC");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DeemAgentLastUpdate","AGENTLASTUPDATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DeemAgentErrorCode","ERRORCODE");
   }

   private void processDemUpdateParams(Map<String, Object> agentUpgradeStatusMap) {
      
      log.debug("Received update element for DEM Agent {}", agentUpgradeStatusMap);
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DemAgentState", "STATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DemAgentUpdateResult", "RESULT");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DemAgentErrorDsc", "ERRORDESC");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DemAgentLastUpdate","AGENTLASTUPDATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "DemAgentErrorCode","ERRORCODE");

   }

   private void processAppVolUpdateParams(Map<String, Object> agentUpgradeStatusMap) {
      
      log.debug("Received update element for AppVolumes Agent {}", agentUpgradeStatusMap);
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AppVolumeAgentState", "STATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AppVolumeAgentUpdateResult", "RESULT");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AppVolumeAgentErrorDsc", "ERRORDESC");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AppVolumeAgentLastUpdate","AGENTLASTUPDATE");
      updateAgentUpgradeInfoMap(agentUpgradeStatusMap, agentUpgradeInfoMap, "AppVolumeAgentErrorCode","ERRORCODE");

   }

   public abstract boolean isDirtyForNewSessions();
   
   
   /**
    * Assigns the next LDAP change number to this machine.
    */
   protected void updateLdapChangeNumber() {

      // The tracker assigns the next change number, so this machine's own writes can be matched
      // with later LDAP notifications.
      DesktopTracker.getInstance().setNextChangeNumberToMachine(this);
   }
   
   /**
    * Resets counters, snapshot and the session-update flag together, under the object lock.
    */
   private synchronized void clearSessionState() {
      // Clear state related to connected sessions
      this.activeSessions = 0;
      this.disconnectedSessions = 0;
      this.brokeredSessions = 0;
      setCurrentState(null);
      this.sessionUpdate = false;
   }
   
  public List<String> localMemberDnOf() {
      return memberDnOf;
  }

    
public String getPoolFolderDN() {
     PoolInformation poolInfo = getPoolInformation();
    if(poolInfo == null){
       return null;
    }
    return poolInfo.getAdminFolderDN();
  }
  
  public String getMachineObjectGUID() {
      return machineObjectGUID;
  }
  
  /**
   * Appends the non-null user SIDs of the current sessions into the caller's list, because the
   * collector's supplier returns that same list. Nothing is added without a snapshot.
   */
  public void addUserWithSession(List<String> userWithSession) {
      if(getCurrentState() != null) {
          getCurrentState().getSessions().stream()
                  .map(SessionInformation::getUserSID)
                  .filter(Objects::nonNull)
                  .collect(Collectors.toCollection(() -> userWithSession));
      }
  }
  
  /**
   * The connected or disconnected session with the latest start time; null when there is none or
   * no snapshot.
   */
  public SessionInformation getLastActiveSession() {
      MachineState machineState = getCurrentState();
      if(machineState != null){
          Collection<SessionInformation> sessions = machineState.getSessions();
          return sessions.stream()
                      .filter(SessionInformation::isConnectedOrDisconnected)
                      .max(Comparator.comparing(SessionInformation::getStartTime))
                      .orElse(null);
      }
      return null;
  }
  
  /**
   * Returns an immutable list of connected or disconnected sessions, and an empty list when no
   * snapshot exists.
   */
  public List<SessionInformation> getListOfActiveSessions() {
      MachineState machineState = getCurrentState();
      if(machineState != null){
          Collection<SessionInformation> sessions = machineState.getSessions();
          return sessions != null ? sessions.stream()
                      .filter(SessionInformation::isConnectedOrDisconnected)
                      .toList() : Collections.emptyList();
      }
      
      return Collections.emptyList();
  }
  
  /**
   * Only a non-null value is cached, so a missing attribute is read again on each call.
   */
  public String getGoldenImagePublicKey() {
     if (goldenImagePublicKey != null) {
        return goldenImagePublicKey;
     }

    log.debug("Reading LDAP for golden image public key with identity {}", getIdentity() );

    goldenImagePublicKey = getPublicKey(ATTR_GOLDEN_IMAGE_PUBLIC_KEY);

    return goldenImagePublicKey;
  }
  
   /**
    * Reads one attribute fresh from LDAP. Errors are logged with the identity, and null is
    * returned.
    */
   protected String getPublicKey(String attrName) {
      DirContext ctx = null;
      try {
         ctx = ldap.getLdapContext();          
         final String rdn = Util.dnToRdn(getNormalizedItemDn(), ldap.getBaseDN());
         final Attributes attrs = ctx.getAttributes(rdn, new String[]{attrName});
         return Util.processStringAttr(attrs, getItemDn(), attrName, false);
      } catch (Exception e) {
          log.error("Could not read attribute {}  for identity {}", attrName, getIdentity(), e );
      } finally {
         Util.closeContext(ctx,false);
      } 
      return null;
   }
   
   /**
    * Stores the key through the locked attribute writer and returns false on any failure.
    */
   public boolean setAsGoldenImage(PublicKey publicKey) {
      DirContext context = null;
      try {
         context = ldap.getLdapContext();
         
         Map<String,String> attrs = new HashMap<>();

         attrs.put(ATTR_GOLDEN_IMAGE_PUBLIC_KEY, JMSMessageSecurity.keyToString(publicKey));
         updateMachineAttrInLdap(attrs);

         log.debug("Updated golden image public key in LDAP for machine {}", getNormalizedItemDn());
      
      } catch (Exception e) {
         log.error("Exception while updating golden image public key in LDAP for machine {}", getNormalizedItemDn(), e);
         return false;
      } finally {
         Util.closeContext(context, false);
      }

      return true;
   }
   
   /*
    * This method returns the machine local dn in case an ngvc pool
    * VM DN changes to "oldPartitionItemDn" but if null, the
    * API returns the normalizedDN value.
    */
   public String getMachineDn() {
        // Prefers the stored older partition DN when one is set.
        return (null != this.oldPartitionItemDn) ? this.oldPartitionItemDn : this.getNormalizedItemDn();
    }

   public boolean useSSOKeyForEncryption() {
       // True when no per-user data-encryption key is loaded.
       return dataEncryptionPublicKey == null;
   }

    public String getBrokerList() {
        return com.solbevo.vdi.desktopcontroller.PoolManager.GetPoolManager().getVdmServersString();
    }

   // Machine specific implementation to provide parameters
   // to be checked for reconfigure request.
   protected abstract String[] getConfigParams();

   // Machine specific implementation to provide parameter's
   // configured value.
   protected abstract String getConfigurationValue(String configParam);

   // Returns the configured value local to the Machine with the provided name
   protected String getUnManagedConfigurationValue(String configParam){
       // Maps each agent configuration name to the broker's current value. Pool-dependent values
       // become "" when there is no pool, flags are encoded as "1"/"0", and unlisted names fall
       // back to the shared common configuration. A null result is returned as "".
       String configValue = null;
       String poolDn = getServerPoolDn();
       PoolInformation poolInfo = getPoolInformation();
       MessageSecurityHandler msgHandler = JMSMessageSecurity.getHandler();
       DesktopTracker tracker = DesktopTracker.getInstance();
       switch( configParam ) {
               case "SERVERDN":
                   configValue = this.getNormalizedItemDn();
                   break;
               case "POOLDN":
                   configValue = ((null == poolDn) ? "" : poolDn);
                   break;
               case "VMNAME":
                   configValue = this.getName();
                   break;
               case "BROKERS":
                   configValue = this.getBrokerList();
                   break;
               case "DISCONNECTTIMEOUT":
                   configValue = (null != poolInfo) ? Integer.toString(poolInfo.getVmDisconnectTimeout()) : "";
                   break;
               case "MSMODE":
                   if (msgHandler != null) {
                       MessageSecurityHandler.MSSecMode mode = msgHandler.getMode();
                       MessageSecurityHandler.MSSecLevel level = msgHandler.getLevel();
                       // Enhanced mode is advertised only while the broker's level is enhanced or
                       // pending enhanced; otherwise ON is reported.
                       if ((mode == MessageSecurityHandler.MSSecMode.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED)) {
                           mode = MessageSecurityHandler.MSSecMode.ON;
                       }
                       configValue = mode.toString();
                   } else {
                       configValue = "";
                   }
                   break;
               case "BROKERPUBLICKEY":
                   configValue = (msgHandler != null) ?  msgHandler.getBrokerPublicKeyString() : "";
                   break;
               case "ASYNCSESSIONSECONDS":
                   configValue = Integer.toString(tracker.getAsyncSessionSeconds());
                   break;
               case "DEDICATEDPOOL":
                   // "1" for persistent pool types, otherwise "0".
                   configValue = (null != poolInfo) ? (poolInfo.getPoolType().isPersistent() ? "1" : "0") : "";
                   break;
               case "VCOPSSERVERURL":
                   configValue = getEffectiveVCOpsServerURL();
                   break;
               case "MIRAGESERVERURL":
                   configValue = getEffectiveMirageServerURL();
                   break;
               case "MAXSESSIONS":
                   configValue = getMaximumSessions();
                   break;
               case "EMPTYSESSIONLOGOFF":
                   configValue = (null != poolInfo) ? (poolInfo.getEmptySessionLogoff() ? "1" : "0") : "";
                   break;
               case "EMPTYSESSIONTIMEOUT":
                   configValue = (null != poolInfo) ? Integer.toString(poolInfo.getEmptySessionTimeout()) : "";
                   break;
               case "PRELAUNCHSESSIONTIMEOUT":
                   configValue = (null != poolInfo) ? Integer.toString(poolInfo.getPreLaunchSessionTimeout()) : "";
                   break;
               case "APPREMOTINGENABLED":
                   configValue = (null != poolInfo) ? (poolInfo.isApplicationRemotingEnabled() ? "1" : "0") : "";
                   break;
               default:
                   // All Other configs are handled:-
                   configValue = getCommonConfig(configParam);
                   break;
       }
       return (configValue!=null) ? configValue : "";
   }
   

	/**
	 * Check if any of the agent provided configs differs from the broker's configuration.
	 */
	protected boolean needReconfiguration(EventData eventData){
		// Get the agent provided configs at startup.
			Map<String,String> agentCfg = getAgentConfigs(eventData);			
			// Check every configuration parameter of this machine to see
			// if they match
			for (String param:getConfigParams()) {
				// Only parameters the agent reported are compared, so a parameter missing from the
				// agent's configuration never triggers a reconfigure. The first difference found
				// returns true.
				if (agentCfg.containsKey(param)) {
					String brokerConfig=getConfigurationValue(param);
					String agentConfig=agentCfg.get(param);					
					if(doesConfigurationDiffer(param, brokerConfig, agentConfig)){
						if (log.isDebugEnabled()) {
							log.debug("Configuration data for " + param + " does not match, needs reconfigure");
						}
						return true;
					}				
				}
			}
		return false;
	}
	
   /**
    * Returns whether or not the configuration differs for the 
    * given configuration parameter.
    * Assumes parameters have already been checked to have values to compare.
    * 
    * @param param
    * @param brokerConfig
    * @param agentConfig
    * @return Indicates whether the configurations differ.
    */
   protected boolean doesConfigurationDiffer(String param, String brokerConfig, String agentConfig){
		// Parameters with a known comparison rule use it; all others are compared as strings
		// ignoring case.
		if(EnumUtils.isValidEnum(UnManagedMachineInformation.ConfigurationParams.class, param)) {
			return !UnManagedMachineInformation.ConfigurationParams.valueOf(param).areEqual(agentConfig, brokerConfig);
		}else {
         return !StringUtils.equalsIgnoreCase(agentConfig,brokerConfig);
		}
   }
   
   // Machine specific implementation
   // Queries the machine specific agent config provided during
   // STARTUP event
   protected abstract Map<String,String> getAgentConfigs(EventData eventData);

    // Interface used to send Asynchronous Reconfiguration to the agent
    protected void sendAsyncReconfig(boolean isDeleted) {
    	// Delete reconfigures are always queued. Other reconfigures are queued only when none was
    	// queued within the requeue window, and the time is stamped under the object lock.
    	if (isDeleted) {
    		ReconfigOperation thisOperation = new ReconfigOperation(this,isDeleted);
            getLdapNotificationUpdateExecutor(true).execute(thisOperation);
    	} else {
			synchronized (this) {
				if (!isReconfigPending()) {
					ReconfigOperation thisOperation = new ReconfigOperation(this,isDeleted);
					timeQueuedForReconfig = System.currentTimeMillis();
					getLdapNotificationUpdateExecutor(true).execute(thisOperation);
				}
			}
		}
   }
    
    void sendReconfigureMessage(final String serverDn) {
        // Sends every configuration value this machine defines; farms also get their
        // load-balancing settings in the same message.
        HashMap<String, String> msgMap = getConfigurationsMap();
        SDMessageManager msgmanager = new SDMessageManager(serverDn, RECONFIGURE_COMMAND_TIMEOUT);
        PoolInformation poolInfo = getPoolInformation();
        if (poolInfo != null && poolInfo.isFarm()) {
            msgMap.putAll(poolInfo.getRdsLBSettings());
        }
        msgmanager.sendMessage("Reconfigure", msgMap);
    }
    
    void sendCustomizationMessage(final String serverDn) {
        // Sends the fixed NEW_CLONE operation; an empty map would be skipped.
        HashMap<String, String> msgMap = buildCustomizationMessage();
        if (!msgMap.isEmpty()) {
            SDMessageManager msgmanager = new SDMessageManager(serverDn, RECONFIGURE_COMMAND_TIMEOUT);
            msgmanager.sendMessage("Customization", msgMap);
        }
    }

    private static HashMap<String, String> buildCustomizationMessage() {
        HashMap<String, String> msgMap = new HashMap<String, String>();

        msgMap.put("OPERATION_TYPE", "NEW_CLONE");
        
        return msgMap;
    }
    
    protected final String getCommonConfig(String configParam) {
        return PoolManager.GetPoolManager().getCommonConfig(configParam);
    }

    private boolean isReconfigPending() {
    	// For example, queued at T with the 2-hour default, requests before T+7,200,000 ms are
    	// suppressed.
    	long curTime = System.currentTimeMillis();
    	return ((timeQueuedForReconfig != 0L) && (curTime < (timeQueuedForReconfig + preventRequeueMaxTime)));
    }
    
    private HashMap<String, String> getConfigurationsMap(){
        HashMap<String, String> msgMap = new HashMap<String, String>();
        
        // A value is computed for every parameter the subclass lists.
        for (String configParam:getConfigParams()) {
            msgMap.put(configParam,getConfigurationValue(configParam));
        }
        return msgMap;
    }
    
    // Shutdown all configuration reconfigure tasks
    static void shutdown()
    {
        // Passes false so that shutdown never creates an executor just to stop it. Both executors
        // are interrupted with shutdownNow.
        ThreadPoolExecutor executor = getLdapNotificationUpdateExecutor(false);
        if (executor != null) {
            executor.shutdownNow();
        }
        ExecutorService displayNameExecutor;
        synchronized (MachineInformation.class) {
            displayNameExecutor = userDisplayNameExecutor;
        }
        if (displayNameExecutor != null) {
            displayNameExecutor.shutdownNow();
        }
    }

    /**
     * Created only when asked with create true, using the current thread count.
     */
    static synchronized ThreadPoolExecutor getLdapNotificationUpdateExecutor(boolean create) {
        if (ldapNotificationUpdateExecutor == null && create) {
            ldapNotificationUpdateExecutor = ThreadUtils.namedThreadPoolExecutor("MachineReconfigOperation", POOL_THREAD_IDLE_TIMEOUT, concurrentLdapNotificationProcessors, POOL_TASK_QUEUE_CAPACITY);
        }
        return ldapNotificationUpdateExecutor;
    }

    static void setPreventRequeueMaxTime(String value) {
        // For example, "3600000" sets one hour. A null value keeps the default, and an unparsable
        // value becomes 0, which, like anything at or above 24 hours, falls back to 2 hours.
        long maxTime = DEFAULT_PREVENT_REQUEUE_MAX_TIME;
        if (value != null) {
        	try {
        		maxTime = Integer.parseInt(value);
        	} catch (NumberFormatException e) {
        		maxTime = 0;
        	}
        }
        if ((maxTime < 1) || (maxTime >= MAX_PREVENT_REQUEUE_MAX_TIME)) {
            log.error("Invalid maximum value for requeue ignore period, changing to default: " + value + " -> " + DEFAULT_PREVENT_REQUEUE_MAX_TIME);
        	maxTime = DEFAULT_PREVENT_REQUEUE_MAX_TIME;
        }
        if (preventRequeueMaxTime != maxTime) {
        	log.debug("Changing preventRequeueMaxTime: {} -> {}", preventRequeueMaxTime, maxTime);
        	preventRequeueMaxTime = maxTime;
        }
    }

    static void setLdapNotificationUpdateExecutorThreadCount(String value) {
        // For example, "100" gives 100 threads. A null value keeps 50, and an unparsable value
        // becomes 0, which, like anything at or above 500, falls back to 50.
        int count = DEFAULT_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS;
        if (value != null) {
        	try {
        		count = Integer.parseInt(value);
        	} catch (NumberFormatException e) {
        		count = 0;
        	}
        }
        if ((count < 1) || (count >= MAX_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS)) {
            log.error("Invalid notification thread count, changing to default: " + value + " -> " + DEFAULT_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS);
        	count = DEFAULT_CONCURRENT_LDAP_NOTIFICATION_PROCESSORS;
        }
        setNotificationUpdateExecutorThreadCount(count);
    }

    private synchronized static void setNotificationUpdateExecutorThreadCount(int count) {
    	// An unchanged positive count does nothing; a new count is stored and applied to a running
    	// executor.
    	if ((concurrentLdapNotificationProcessors == count) && count > 0) {
    		return;
    	}
    	log.debug("Changing notification thread count: {} -> {}", concurrentLdapNotificationProcessors, count);
    	concurrentLdapNotificationProcessors = count;
    	if (ldapNotificationUpdateExecutor != null) {
    		// When growing, the maximum is raised before the core size, and when shrinking, the
    		// core size is lowered first. This keeps core ≤ maximum at each step, which
    		// ThreadPoolExecutor requires.
    		if (concurrentLdapNotificationProcessors > ldapNotificationUpdateExecutor.getMaximumPoolSize()) {
    			ldapNotificationUpdateExecutor.setMaximumPoolSize(concurrentLdapNotificationProcessors);
    			ldapNotificationUpdateExecutor.setCorePoolSize(concurrentLdapNotificationProcessors);
    		} else {
    			ldapNotificationUpdateExecutor.setCorePoolSize(concurrentLdapNotificationProcessors);
    			ldapNotificationUpdateExecutor.setMaximumPoolSize(concurrentLdapNotificationProcessors);
    		}
    	}
    }

    static void setRequireAliveForLdapReconfigure(String required) {
    	// A null value restores the default of true; any other string is read by
    	// Boolean.parseBoolean, so anything but "true" gives false.
    	boolean value = REQUIRE_ALIVE_FOR_LDAP_RECONFIGURE_DEFAULT;
    	if (required != null) {
    		value = Boolean.parseBoolean(required);
    	}
    	if (requireAliveForLdapReconfigure == value) {
    		return;
    	}
    	if (log.isDebugEnabled()) { log.debug("Changing alive requirement for unmanaged reconfigure: " + requireAliveForLdapReconfigure + " -> " + value); }
    	requireAliveForLdapReconfigure = value;
    }
       
    public boolean isDisabledForMaintenance() {
	   return isDisabledForMaintenance;
   }
   
   /**
    * The in-memory flag changes only after the LDAP write succeeds; a failure is logged and leaves
    * the flag as it was.
    */
   public void changeMachineStatusForMaintenance(boolean disable) {
      try {
         if(disable) {
            this.updateMachineAttrInLdap("pae-disabled", "2");
         }else {
            this.updateMachineAttrInLdap("pae-disabled", "0");
         }
         this.isDisabledForMaintenance = disable;
	   }
	   catch (Exception e) {
		  log.error("Could not update machine LDAP: {}" ,e);
	   }
   }
   
    public boolean isVCManaged() {
       return false;
    }
    
    public boolean isDisabledOrInDrainMode() {
        return isDisabledByAdmin || isDisabledForMaintenance || isRdsDrainModeEnabled();
    }

    public boolean isInErrorState() {
        return false;
    }
    
    
    
    public String getOldPartitionItemDn() {
        return oldPartitionItemDn;
    }

    public void setOldPartitionItemDn(String oldPartitionItemDn) {
        this.oldPartitionItemDn = oldPartitionItemDn;
    }
    
    public Map<String, String> getNameValuePairs() {
        return nvps;
    }

    // The UEM enrolment status the agent last reported
    private volatile String uemEnrolmentStatus = null;

    /**
     * UEM EnrolmentStatus API either returns the locally updated flag from LDAP or
     * the latest agent reported uemEnrolmentStatus
     * 
     * @return
     */
    public String getUemEnrolmentStatus() {
         // The LDAP enrolled flag wins over whatever the agent last reported.
         if(uemEnrolled) {
            return UEM_ENROLMENT_COMPLETED; 
         }
        return uemEnrolmentStatus;
    }

    /**
     * 
     * @param uemEnrolmentStatus
     */
    public void setUemEnrolmentStatus(String uemEnrolmentStatus) {     
       // Persist the pae-UMEnrolmentStatus change once we get the "Completed" status for persistent and 
       // built-off RDSH machine. This is to avoid unnecessary LDAP update calls everytime broker 
       // receives the "Completed" status.  
       if (!uemEnrolled && UEM_ENROLMENT_COMPLETED.equalsIgnoreCase(uemEnrolmentStatus) 
             && this.poolInformation != null 
             && this.poolInformation.isPersistent()) { // machine.persistent
          // On a persistent pool, the first "Completed" report is written to LDAP once;
          // uemEnrolled then stops further writes. The reported status is stored either way.
          try {
             this.updateMachineAttrInLdap(ATTR_UEM_ENROLMENT_STATUS, "1");
             log.debug("Updated UEM Enrolled state in LDAP for machine {}", getNormalizedItemDn());
             this.uemEnrolled = true;
          } catch (Exception e) {
             log.error("Exception while updating UEM Enrolled in LDAP for machine {}", getNormalizedItemDn(), e);
          }
       }
       
       this.uemEnrolmentStatus = uemEnrolmentStatus;
    }

   /**
    * 
    * @return
    */
    public boolean isUemCachedOrEnrolled() { 
       // Cached or in-progress counts as enrolled for any pool. Persistent pools otherwise rely on
       // the LDAP flag, and other pools require "Completed".
       if (UEM_ENROLMENT_CACHED.equalsIgnoreCase(uemEnrolmentStatus) || UEM_ENROLMENT_IN_PROGRESS.equalsIgnoreCase(uemEnrolmentStatus)) {
          return true;
       }
       // if its persistent and built-off Golden master and pae-UEMEnrolmentStatus is set to true.
       if (this.poolInformation != null && this.poolInformation.isPersistent()) {
          return uemEnrolled;
       }
       // uemEnrolmentStatus is erm enrolment status for non built-off golden master 
        // for non persistent will have the caching status, hence we are checking against enrolment completed enum
       return UEM_ENROLMENT_COMPLETED.equalsIgnoreCase(uemEnrolmentStatus);
    }

   public String getUemEnrolmentLastErrorCode() {
      return uemEnrolmentLastErrorCode;
   }

   /**
    * Set from the LDAP attribute on each update and by setUemEnrolmentStatus after a successful
    * write.
    */
   private boolean uemEnrolled;
   
   /**
    * Replaced whole on each capability update; null until the agent reports any.
    */
   private volatile Set<String> agentCapabilities;
   
   private String uemEnrolmentLastErrorCode = null; // agent STARTUP: WS1UEMLASTERRORCODE (agent info STATISTICS), UpDateStats: WS1UEMLASTERRORCODE
      
   /**
    * For example, "A;B" gives {A, B}. A null or empty string keeps the previous set, so older
    * agents never clear it.
    */
   public void updateAgentCapabilities(String capabilities) { // supported capabilities separated by ";"
      if (capabilities == null || capabilities.isEmpty()) {
         return; // no or older agent where new caps are not supported
      }
      agentCapabilities = Arrays.stream(capabilities.split(";")).collect(Collectors.toSet());
   }

   public boolean supportsCapability(String capability) {
      // False until capabilities are reported; the match is exact and case-sensitive.
      if (agentCapabilities == null || agentCapabilities.isEmpty()) {
         return false;
      }
      return agentCapabilities.contains(capability);
   }

   /**
    * Returns true if the agent has reported any capabilities
    *
    * @return true is the agent has reported any capabilities, otherwise false.
    */
   public boolean hasAgentCapabilities() {
      return agentCapabilities != null && !agentCapabilities.isEmpty();
   }
   
    /**
    * Checks if the given userSid has an active session on the current machine.
    * An active session is a session that is currently connected or disconnected.
    * 
    * @param userSid 
    * @return 
    */
    public boolean hasActiveSessionForUser(String userSid) {
       // Compares the given SID, ignoring case, with both the broker-side and the session's own
       // user SID of each connected or disconnected session. The given SID must not be null.
       List<SessionInformation> userActiveSessions = getListOfActiveSessions();
       for (SessionInformation session : userActiveSessions) {
           String brokerUserSid = session.getBrokerUserSID();
           String sessionUserSid = session.getUserSID();
           if (userSid.equalsIgnoreCase(brokerUserSid) || userSid.equalsIgnoreCase(sessionUserSid)) {
               log.debug("User with SID {} has an active session on machine {}", userSid, getName());
               return true;
           }
       }
       return false;
   }
}
