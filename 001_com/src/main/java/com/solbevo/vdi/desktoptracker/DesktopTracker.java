/*
 * Keeps an in-memory model of every pool and machine known to this broker, loads it from LDAP,
 * keeps it current from agent messages, and answers lookups about it for the rest of the server.
 * start launches three threads. The LDAP reader does a full poll first, then drains change
 * notifications that onReconfigure queues, with another full poll every FullLDAPPollPeriod or
 * after the queue overflows. The JMS reader receives desktopcontrol topic messages and sends each
 * to a parser by its JMS type; the parser checks the sender against machineNameMap and its
 * signature. The session reader waits for the first LDAP cycle, then asks every known agent for
 * its sessions every SESSION_POLL milliseconds. The DN-keyed maps are shared by all three threads
 * and by callers, and change numbers let an LDAP read skip a machine that was updated locally
 * after the read began.
 */
package com.solbevo.vdi.desktoptracker;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.servercommon.util.WrapKeyAccessor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.ExceptionListener;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import net.calvero.modules.jms.TopicConfig;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import java.text.DateFormat;
import java.util.Date;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.sessionclientapi.SessionType;
import java.util.Arrays;
import java.util.LinkedList;
import javax.naming.directory.Attributes;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;
import com.solbevo.vdi.sessionclientapi.SDMessage;
import java.util.Collections;
import java.util.HashMap;
import javax.jms.InvalidDestinationException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import java.security.PublicKey;
import javax.naming.directory.DirContext;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.servercommon.util.Credential;
import com.solbevo.vdi.servercommon.util.EncryptionUtils;
import java.nio.charset.StandardCharsets;
import javax.naming.NameNotFoundException;
import javax.naming.ldap.LdapContext;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUtil;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.sessionclientapi.SessionCounters;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.stream.Collectors;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import javax.jms.Session;
import net.calvero.modules.jms.JMSCluster;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Redact;
import java.net.UnknownHostException;
import javax.naming.directory.Attribute;

/**
 * onException on this object is called by the JMS connection set up in setupJms, and the
 * constructor registers it with TomcatWorkItem so that the onReconfigure override receives
 * directory change events carrying Target, Category and Type parameters. registerCallback and
 * unregisterCallback are the other overrides and manage the INotify subscribers.
 */
public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
    //
    // Constants and configuration.
    //

    // Protocol
    private static final String WRAPPED_KEY = "WRAPPED_KEY";
    /**
     * Keys written into the reply map messages; populateCustomizationReply uses the same strings
     * as literals when it fills a customization or change-key reply.
     */
    private static final String DCNAME = "DCNAME";

    // Fields of message.
    private static final String POOLID = "POOLID";
    private static final String HOSTNAME = "HOSTNAME";
    private static final String DOMAINNAME = "DOMAINNAME";
    private static final String POST_CUSTOMIZATION = "POST_CUSTOMIZATION";
    private static final String PRE_SHUTDOWN = "PRE_SHUTDOWN";

    // Thread priorities.
    public static final int CONTROL_SESSIONS_THREAD_PRIORITY = 6;
    public static final int CONTROL_JMS_THREAD_PRIORITY = 6;

    // LDAP
    private static final String RDN_COMMON_GLOBAL_PROPERTIES = "cn=common,ou=global,ou=properties";
    /**
     * DN suffix of the old partition layout; agents may still report a server DN ending in it, and
     * the parsers convert such a DN with Util.convertToNewDn before a second lookup.
     */
    private static final String LEGACY_DN_SUFFIX = "dc=int";
    private static final String SERVERS = "OU=Servers";

    // LDAP Query page size
    private static final int LDAP_QUERY_PAGE_SIZE = 2000;

    /**
     * Full DN of OU=Groups in the local partition; matchesFolderDN treats an access folder equal
     * to it (ignoring case) as access to every pool folder.
     */
    public static String getAccessgroupRootDn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDN("OU=Groups");
    }

    /**
     * Source of the LDAP contexts used throughout; every context taken from it is closed with
     * Util.closeContext in a finally block by the method that took it.
     */
    public final LdapContextManager ldap = LdapContextManager.getInstance();

    // MONACO Version
    public static final int MONACO_VERSION_NUMBER = 550;

    // Common LDAP
    public static final String OPERATION_TYPE = "OPERATION_TYPE";
    public static final String MACHINE_PASSWORD = "MACHINE_PASSWORD";

    /**
     * Operation types a clone can carry in its OPERATION_TYPE name-value pair;
     * populateCustomizationReply compares the value with the REFRESH_CLONE string and tests for a
     * PENDING_IMAGE key to choose the pending pool flags.
     */
    public static final String NEW_CLONE		= "NEW_CLONE";
    public static final String REFRESH_CLONE 	= "REFRESH_CLONE";
    public static final String RESYNC_CLONE 	= "RESYNC_CLONE";
    public static final String PENDING_IMAGE 	= "PENDING_IMAGE";
    
    /**
     * Keys of the CHANGEKEYREPLY map message built in parseChangeKeyNotification: the broker's
     * NetBIOS name, router thumbprints, and on failure an error code and message.
     */
    private static final String BROKER_NAME = "BROKERNAME";
    private static final String BROKER_THUMBPRINTS = "BROKERTHUMBPRINTS";
    private static final String ERROR_CODE = "ERRORCODE";
    private static final String ERROR_MESSAGE = "ERRORMESSAGE";

    // Specific LDAP
    private static final String NONCE = "NONCE";
    /**
     * Keys read from a CHANGEKEY request: the message signing key, the data encryption key, the
     * repairing (golden image) key, each as a string that JMSMessageSecurity parses before it is
     * stored.
     */
    private static final String REPAIRING_PUBLIC_KEY = "RPSPUBLICKEY";
    private static final String PUBLIC_KEY = "PUBLICKEY";
    private static final String ENC_PUBLIC_KEY = "ENCPUBLICKEY";
    private static final String SERVER_DN = "SERVERDN";

    // specific Vdi
    private static final String FQDN = "FQDN";
    private static final String PUBLIC_KEY_V2 = "PUBLIC_KEY";

    // Specific Vdi Update
    private static final String MAC = "MAC";
    private static final String SNAPSHOT = "SNAPSHOT";

    // Specific JMS Notification
    private static final String AGENT_IDENTITY = "AGENT_IDENTITY";
    private static final String CUSTOMIZATION_STATE = "CUSTOMIZATION_STATE";

    /**
     * STATUS values of every reply: OK when each check and update succeeded, ERROR otherwise, with
     * ERRORCODE and ERRORMESSAGE added only for ERROR.
     */
    private static final String SSL_THUMBPRINTS = "SSLTHUMBPRINTS";
    private static final String STATUS = "STATUS";
    private static final String STATUS_OK = "OK";
    private static final String STATUS_ERROR = "ERROR";

    /**
     * audit receives the one-line records written by processAuditMessage; log carries the
     * diagnostic output of the tracker.
     */
    private static final Logger log = Logger.getLogger(DesktopTracker.class);
    private static final Logger audit = Logger.getLogger("broker.Audit");

    private static final String VALIDACCOUNT = "VALIDACCOUNT";
    private static final String INVALIDACCOUNT = "INVALIDACCOUNT";

    // Specific Agent Connect
    private static final String AGENT_ACTIVE_CONNECTION_BROKER = "AGENT_ACTIVE_CONNECTION_BROKER";
    private static final String ACTIVE_BROKER = "ACTIVEBROKER";

    private static final String SECURITY_GATEWAY_ID = "SECURITYGATEWAYID";

    /**
     * Per-server secure gateway bypass attributes. setSecureGatewaySettings treats a bypass value
     * of 1 as gateway off and any other integer as gateway on, and the direct HTML access value of
     * 1 as that mode on.
     */
    private static final String BYPASS_BSG_SG_ATTR = "pae-BypassAppBlastSecureGateway";
    private static final String BYPASS_PSG_SG_ATTR = "pae-BypassPCoIPSecureGateway";
    private static final String BYPASS_RDP_SG_ATTR = "pae-BypassTunnel";
    private static final String ATTR_SESSIONS_LOGOFF_ON_DISCONNECT = "pae-SessionsLogoffOnDisconnect";
    private static final String BSG_ONLY_FOR_DIRECT_HTML_ACCESS_SG_ATTR = "pae-ABSGDirectHTMLAccessOnly";

    /**
     * Accepted range for cs-ldapquerypagesize; a configured value outside 1..20000 is logged and
     * the current page size kept.
     */
    private static final int MAX_LDAP_QUERY_PAGE_SIZE = 20000;
    private static final int MIN_LDAP_QUERY_PAGE_SIZE = 1;
    
    /**
     * Sessions that are kept open indefinitely, keyed by connection id after normaliseId, so " AbC
     * " and "abc" refer to the same entry; only the first processor added for a key is kept.
     */
    private final Map<String, ExtendedSessionProcessor> foreverContextMap = new ConcurrentHashMap<String, ExtendedSessionProcessor>();

    public static final String STATIC_SESSION_GUID = "STATICSESSIONGUID";
    public static final String SESSION_GUID = "SESSIONGUID";
    public static final String STATE = "STATE";

    /**
     * Timeout value that marks a forever session; -1 cannot be a real number of seconds, so it can
     * be told apart from any configured timeout.
     */
    public static final int FOREVER_SESSION_TIME_OUT = -1;

    public static final String CONNECTION_ID = "CONNECTIONID";
    private static final String USE_SSO_ENCRYPT = "USESSOENCRYPT";
    /**
     * Shared registry of wrapping keys; populateCustomizationReply registers the pool's encryption
     * key under a per-template name for the length of one encryption and unregisters it in a
     * finally block.
     */
    private static final WrapKeyAccessor wrapKeyAccessor = new WrapKeyAccessor();

    /**
     * 2^64. toUnsignedLong adds it to a negative long to print its unsigned value; for example -1
     * becomes 18446744073709551615 and Long.MIN_VALUE becomes 9223372036854775808.
     */
    public static final BigInteger MAX_UI64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Attributes read from this server's properties entry, cn=<NetBIOS
     * name>,ou=server,ou=properties, both on the first session notification and on each Properties
     * reconfigure event.
     */
    private final static String[] trackerSecureGatewayConfigAttrs = { 
            BYPASS_RDP_SG_ATTR,
            BYPASS_PSG_SG_ATTR,
            BYPASS_BSG_SG_ATTR,
            BSG_ONLY_FOR_DIRECT_HTML_ACCESS_SG_ATTR 
            };

    /**
     * Attribute read from the common global properties entry that lists the sessions to log off on
     * disconnect.
     */
    private final static String[] trackerSessionForProvingAttr = { ATTR_SESSIONS_LOGOFF_ON_DISCONNECT };

    // LDAP notifications individual processing
    public static class LDAPNotification {
        /**
         * Dn is the normalised DN, used as the key of poolNameMap and machineNameMap;
         * denormalizedDN keeps the DN as it arrived and is passed on when a pool is created, and
         * stays null when the three-argument constructors are used.
         */
        public String Dn;
        private String denormalizedDN;
        /**
         * AddModify covers both new and changed entries, because an update reads the whole entry
         * again either way.
         */
        public enum ChangeType {AddModify, Delete}
        public ChangeType changeType;
        public enum ChangeCategory {ServerGroups,Servers,ThinApplications}
        public ChangeCategory changeCategory;
        /**
         * Typed constructor, used when skipped servers are re-queued by updateServersFromLDAP.
         */
        public LDAPNotification(String Dn, ChangeType changeType,
                ChangeCategory changeCategory)
        {
            this.Dn = Dn;
            this.changeType = changeType;
            this.changeCategory = changeCategory;
        }
        /**
         * Parses type and category by exact enum name; any other string makes valueOf throw
         * IllegalArgumentException, which onReconfigure catches and logs as a failed enqueue.
         */
        public LDAPNotification(String Dn, String changeType, String changeCategory)
        { this(Dn, ChangeType.valueOf(changeType), ChangeCategory.valueOf(changeCategory)); }

        /**
         * Used by onReconfigure, which also keeps the DN exactly as it came in the event so a new
         * pool can be created with it.
         */
        public LDAPNotification(String Dn, String changeType, String changeCategory, String denormalizedDN) {
                this(Dn, ChangeType.valueOf(changeType), ChangeCategory.valueOf(changeCategory));
                this.denormalizedDN = denormalizedDN;
        }

        @Override
        public String toString() { return "(LDAPNotification " + changeCategory + " " + changeType + " " + Dn + ")"; }
    }

    private static final Logger profiling = ProfilingLog.getLogger(DesktopTracker.class);
    /**
     * Makes setLegacyMessagingMode report its error once per tracker instance instead of on every
     * session sweep.
     */
    private boolean legacyErrorReported = false;

    /**
     * Priority this tracker passes to TomcatWorkItem.AddClient when it registers for reconfigure
     * events.
     */
    public static final int LDAP_NOTIFICATION_PRIORITY = 999;
    private static final String CONFIG_PROCESSING_FAILED = "Failed to process config: ";                        
    /**
     * Capacity of ldapNotifications. The queue is built once, at construction, with the value this
     * field has then; a later change made by loadNotificationConfig updates the field but not the
     * capacity of the existing queue.
     */
    public static int MaxLDAPNotificationsOutstanding = 10000;
    /**
     * 5 * 60 * 1000 = 300000 ms. runLdapReader starts a full poll once this much time has passed
     * since the last one began, and the pending AGENTINFO cache, built at construction, keeps
     * entries for twice the value then in force, 600000 ms by default.
     */
    public static long FullLDAPPollPeriod = (long)5*60*1000;       // 5 minutes in milliseconds
    /**
     * After the first queued notification arrives, the LDAP reader sleeps this long and then
     * drains everything else queued, so a burst of changes is handled in one specific poll.
     */
    public static long LDAPNagleTime = 1000; // 1000 millis
    // LDAP Notifications Queue
    protected BlockingQueue<LDAPNotification>  ldapNotifications =
        new LinkedBlockingQueue<LDAPNotification>(MaxLDAPNotificationsOutstanding);
    /**
     * Set by onReconfigure when the notification queue is full. Because dropped notifications
     * cannot be replayed, the LDAP reader makes its next pass a full poll and clears the flag.
     */
    protected boolean fullLDAPUpdate = false;

    /**
     * Read by readSuspendOnDisconnect at start from the suspendOnDisconnect name-value pair; only
     * the exact value 1 makes it true.
     */
    public boolean getSuspendOnDisconnect()
    { return suspendOnDisconnect; }
    private boolean suspendOnDisconnect = false;


    /**
     * Set after the gateway settings have been read once during a session notification, so later
     * notifications skip that LDAP read; a failed read leaves it false and the next session
     * notification tries again. onReconfigure refreshes the settings separately.
     */
    private boolean initializedSecureGatewaySettings = false;

    /**
     * Whether each gateway is in use, derived by setSecureGatewaySettings;
     * updateProtocolSessionCounters uses them to choose the gatewayed or non-gatewayed set for a
     * session.
     */
    private boolean tunnelEnabled;
    private boolean bsgEnabled;
    private boolean bsgOnlyForDirectHTMLAccessEnabled;
    private boolean psgEnabled;
    /**
     * This broker's external host name, compared by isSessionLaunchedFromSameBroker with the
     * SECURITYGATEWAYID of a session; while null no connect is counted.
     */
    private String  externalHostName;
    private String  hostName;
    /**
     * Page size used by pollFullLDAP for the paged machine search; loadNotificationConfig may
     * change it before each full poll.
     */
    private int ldapQueryPageSize = LDAP_QUERY_PAGE_SIZE;

    //
    // Drivers and controllers.
    //
    static private volatile DesktopTracker theInstance = null;

    /**
     * Drivers and generic controllers this node manages; each set is read and written only while
     * its own read-write lock is held.
     */
    protected Set<Driver> drivers = new java.util.HashSet<Driver>();
    protected Set<GenericController> genericControllers = new java.util.HashSet<GenericController>();
    protected ReentrantReadWriteLock driversLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();

    // Generated change number, starting at 0 and incremented on each request;
    // the value handed to a machine is stored on its MachineInformation as changeNumber.
    private class UpdateChangeNumber {
        /**
         * Starts at 0, so the first number handed out is 1; it only grows.
         */
        private long changeNum = 0;
    }
    /**
     * The holder is also the monitor for updateServerFromLDAP's comparison of a machine's change
     * number with the read number, so issuing a number and comparing against it cannot interleave.
     */
    private final UpdateChangeNumber updateChangeNumber = new UpdateChangeNumber();

    /**
     * Increments and returns under the holder's monitor, so no two callers get the same value. At
     * Long.MAX_VALUE it throws instead of wrapping to a negative number, which would make every
     * later read compare as older than any machine.
     */
    public long getNextChangeNumber() {
        synchronized (updateChangeNumber) {
            if (updateChangeNumber.changeNum == Long.MAX_VALUE) {
                throw new RuntimeException("updateChangeNumber has reached MAX VALUE.  Please restart the server.");
            }
            updateChangeNumber.changeNum++;
            return updateChangeNumber.changeNum;
        }
    }

    /**
     * Keeps the monitor across both the increment and the store on the machine, so
     * updateServerFromLDAP, which compares under the same monitor, never sees a number issued but
     * not yet recorded. The nested synchronized in getNextChangeNumber is re-entrant and does not
     * block.
     */
    public long setNextChangeNumberToMachine(MachineInformation machineInfo)
    { synchronized (updateChangeNumber) {
        long changeNum = getNextChangeNumber();
        machineInfo.setChangeNumber(changeNum);
        return changeNum;
    }
    }

    /**
     * Only logs: a true argument reports the error once per instance and a false argument does
     * nothing, so callers may pass either on every sweep.
     */
    public void setLegacyMessagingMode(boolean legacy) {
        if (legacy && !legacyErrorReported) {
            legacyErrorReported = true;
            log.error("Legacy messaging mode is no longer supported," +
                      " please ensure all agents are upgraded to View 4.5 or later");
        }
    }

    /**
     * Every known machine keyed by its normalised item DN; written by putMachine and
     * removeMachineInfo and read by all three reader threads and by callers without the tracker
     * lock.
     */
    private ConcurrentMap<String, MachineInformation> machineNameMap =
            new ConcurrentHashMap<String, MachineInformation>();
    /**
     * AGENTINFO messages that arrived before their machine was known, keyed by normalised server
     * DN. putMachine replays and removes the entry; a second message for the same DN replaces the
     * first; entries expire twice the full-poll period after being written.
     */
    private final Cache<String, Message> pendingAgentInfoMessages = CacheBuilder.newBuilder()
            .expireAfterWrite(2 * FullLDAPPollPeriod, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Every known pool keyed by normalised pool DN; putPool and removePool are the only writers
     * here.
     */
    private ConcurrentMap<String, PoolInformation> poolNameMap =
            new ConcurrentHashMap<String, PoolInformation>();
    /**
     * MAC address to pool; keys are stored and looked up exactly as given, with no change of case.
     */
    private ConcurrentMap<String, PoolInformation> macToPoolInfoMap =
            new ConcurrentHashMap<String, PoolInformation>();
    /**
     * Lower-cased ipHostNumber to machine DN, filled only for machines in pools of the two
     * provisioning kinds tested by putMachineInIpHostNumberMap; findMachineWithName resolves host
     * names through it.
     */
    private ConcurrentMap<String, String> ipHostNumberToDNMap =
            new ConcurrentHashMap<String, String>();
    /**
     * MAC address to VM. getVmInfoByMacAddress lower-cases its argument before the lookup while
     * putMacToVmInfoMapping stores keys unchanged, so an entry is found only if it was put in
     * lower case.
     */
    private ConcurrentMap<String, VmInformation> macToVmInfoMap =
            new ConcurrentHashMap<String, VmInformation>();

    /**
     * Set once through registerControlProvider and handed out by getDefaultControlProvider.
     */
    protected IVMControlProvider controlProvider;

    /**
     * Set by the session reader after its first sweep that finishes without skipping.
     */
    public boolean isInitialized = false;
    /**
     * Daemon timer, so pending tasks on it do not keep the JVM running at shutdown.
     */
    public Timer poolTimer = new Timer(true);

    /**
     * JMS objects created by setupJms and cleared by teardownJms; teardownJms can also run from
     * onException on a JMS provider thread and from stop.
     */
    TopicSession topicSession;
    TopicSubscriber topicSubscriber;
    TopicConnection topicConnection;
    TopicConfig topicCfg;

    Topic topic;

    /**
     * Topic used both to receive agent messages and, through the reply-to destinations in them, to
     * answer.
     */
    private static final String TOPIC_NAME = "desktopcontrol";
    private static final String NOTIFICATION_TYPE = "NOTIFICATION";
    private static final String NOTIFICATION_TYPE_2 = "NOTIFICATION2";
    private static final String ASYNC_NOTIFICATION_TYPE = "ASYNCNOTIFICATION";
    private static final String NOTIFICATION_TYPE_CHANGEKEY = "CHANGEKEY";
    private static final String TYPE_CHANGEKEYREPLY = "CHANGEKEYREPLY";
    private static final String NOTIFICATION_TYPE_CHANGEID = "CHANGEID";
    private static final String TYPE_CHANGEIDREPLY = "CHANGEIDREPLY";
    private static final String NOTIFICATION_TYPE_CUSTOMIZATION = "CUSTOMIZATION";
    private static final String TYPE_CUSTOMIZATION_REPLY = "CUSTOMIZATIONREPLY";
    /**
     * Notification text that parseNotificationMessage diverts to parseAgentInfoMessage before the
     * machine check, so it can be deferred.
     */
    private static final String NOTIFICATION_TYPE_AGENTINFO = "AGENTINFO";

    private static final String LOOKUP_ACCOUNT_NOTIFICATION_TYPE = "LOOKUP_ACCOUNT_NOTIFICATION_TYPE";

    /**
     * Milliseconds between session sweeps. loadSessionReaderConfigFromLdap may change it from
     * cs-sessionpoll, given in seconds, never below MIN_SESSION_POLL; for example 45 gives 45000
     * ms.
     */
    private static int SESSION_POLL = 30000;
    private static final int MIN_SESSION_POLL = 30000;

    /**
     * Time the session sweep waits for agent replies after the first sweep;
     * cs-sessionlistrequesttimeout may raise it, in seconds, to no less than 10000 ms.
     */
    private static int SESSION_LIST_REQUEST_TIMEOUT = 10000;
    private static final int MIN_SESSION_LIST_REQUEST_TIMEOUT = 10000;
    /**
     * Used instead for the first sweep after start, so agents have 120000 ms to answer while many
     * come back at once.
     */
    private static final int POST_RESTART_SESSION_LIST_TIMEOUT = 120000;

    /**
     * Every this many sweeps, with debug logging on, the session reader dumps each machine's
     * status; with the default 60 and a 30000 ms poll that is about every 30 minutes.
     */
    private static int SESSION_POLL_COUNT_INTERVAL = 60;

    public static final int SESSION_REQUEST_TIMEOUT = 10000;
    public static final int AGENT_REPROGRAM_TIMEOUT = 60000; // 1 minute

    /**
     * registerLBSettingsCallbackClient reports a farm's settings up front only if they were
     * updated within this many milliseconds, 60000.
     */
    public static final long LB_SETTINGS_INITIAL_REFRESH_TIME = 60000;

    /**
     * VCMANAGED value with which an agent reports itself as not managed; parseNotificationMessage
     * compares against the literal "0".
     */
    public static final String UNMANAGED_AGENT = "0";

    /**
     * Set by stop. Each reader loop checks it, and stop also interrupts the threads so that
     * blocking waits end and the check is reached.
     */
    private boolean cancelled = false;
    private Thread jmsReader;
    private Thread ldapReader;
    private Thread sessionReader;

    /**
     * Monitor the LDAP reader notifies after each cycle. The session reader waits on it before its
     * first sweep, and waitTillReady waits on it until deskTopTrackerInitialised is true.
     */
    private final Object initialisedGate = new Object();

    /**
     * How long the session reader waits for the thumbprint latch before sending its first sweep
     * anyway.
     */
    private static final int THUMBPRINT_LATCH_TIMEOUT_MS = 30000;
    /**
     * Read once by the session reader right after its first wait on initialisedGate; a latch set
     * after that point is not awaited.
     */
    private volatile CountDownLatch thumbprintReadyLatch = null;

    /**
     * True only while a full poll runs that found the global configuration changed, or on the
     * first full poll; isGlobalConfigChanged exposes it to code called from pollFullLDAP.
     */
    private boolean configUpdate = false;
    /**
     * Set after the LDAP reader's first pass and never reset; volatile so waitTillReady sees it
     * without holding the monitor.
     */
    private volatile boolean deskTopTrackerInitialised = false;
    
    private SessionCountersImpl sessionCounters = new SessionCountersImpl();
    /**
     * Number of one-second attempts to obtain an LDAP context, about 100 seconds in all.
     */
    private static final int LDAP_RETRIES = 100;
    
    /**
     * Cached by getClusterGuid after the first successful read; a failed read leaves it null so
     * the next call tries again.
     */
    private String clusterGuid = null;


    /**
     * INotify subscribers, guarded by the set's own monitor; copyCallbacks copies it before each
     * notification so callbacks run without the lock held.
     */
    private final Set<INotify> callbacks = new HashSet<INotify>();
    /**
     * Event listeners, guarded by the set's monitor and copied before each notification in
     * notifyEventListeners.
     */
    private final Set<DesktopTrackerEventListener> eventCallbacks = new HashSet<DesktopTrackerEventListener>();
    /**
     * The single load-balancing settings client; registering another replaces it.
     */
    private LBSettingsCallback lbSettingsCallBackClient = null;
    
    private static final String MEMBER_ATTR = "member";
    public static final String MEMBER_DN_ATTR = "pae-MemberDN";
    
    /**
     * Forensic hold lists, read with paged range queries by fetchHeldResourcesFromLDAP and
     * refreshed when onReconfigure sees a Forensics event for one of these DNs.
     */
    private static final String FORENSIC_HELD_USERS_AND_GROUPS_CN = "cn=HeldUsersAndGroups,ou=Forensics,ou=Global,ou=Properties";
    public static final String FORENSIC_HELD_RESOURCES_CN = "cn=HeldResources,ou=Forensics,ou=Global,ou=Properties";
    
    /**
     * Compared with the event DN ignoring case in onReconfigure to choose which held list to
     * reload.
     */
    public static String getForensicHeldUsersAndGroupsDn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(FORENSIC_HELD_USERS_AND_GROUPS_CN, false);
    }

    public static String getForensicHeldResourcesDn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(FORENSIC_HELD_RESOURCES_CN, false);
    }

    public static String getFspRdn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDN("CN=ForeignSecurityPrincipals");
    }
    
    public static String getMachinesRdn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDN(SERVERS);
    }
    
    /**
     * Each set is replaced as a whole by its update method rather than edited, so readers holding
     * the old reference keep a complete snapshot; volatile makes the new reference visible to
     * other threads.
     */
    private volatile Set<String> heldUserAndGroupDns = new HashSet<String>();
    private volatile Set<String> heldVmDns = new HashSet<String>();
    private volatile Set<String> sessionsLogoffOnDisconnect = new HashSet<String>();
    /**
     * One named worker thread, so reloads triggered by onReconfigure run one at a time and off the
     * notification thread. stop shuts it down, and because it is static it is not recreated for a
     * later instance.
     */
    private final static ExecutorService forensicResourcesExecutor = Executors.newFixedThreadPool(1, (Runnable runnable) -> {
        return new Thread(runnable, "ForensicResourcesUpdater");
    });
    
    /**
     * Name of the task that owns the session counters; start initialises the counters here only
     * when that task does not run on this node, and the reset methods signal through it.
     */
    private static final String SESSION_COUNTERS_FEDERATED_TASK_ID = "LinkedModeViewHealthMonitorTask";
    public static final String RESET_TYPE = "resetType";
    /**
     * Set at the end of start; getSessionCounters and getSessionCountersUpdater read the tracker
     * name through it.
     */
    private LinkedModeAccessor linkedModeAccessor;
    
    /**
     * Snapshot of the settings sent to agents: broker list, message security public key, level and
     * mode, and the async session interval. runLdapReader compares snapshots at each full poll to
     * set configUpdate.
     */
    public class GlobalConfigData {
        private final List<String> vdmBrokerList;
        String vdmPublicKey;
        String vdmSecLevel;
        String vdmSecMode;
        int asyncSessionSeconds;

        /**
         * Throws when no message security handler is set. At reader start this makes runLdapReader
         * log a fatal message and end; during a full poll it is only logged and the previous
         * snapshot is kept.
         */
        public GlobalConfigData() throws Exception {
            vdmBrokerList = new ArrayList<String>(getBrokerList());
            MessageSecurityHandler handler = JMSMessageSecurity.getHandler();
            if (handler == null) {
                throw new Exception("Message security handler not set");
            }

            vdmPublicKey = handler.getBrokerPublicKeyString();
            vdmSecLevel = handler.getLevel().toString();
            vdmSecMode = handler.getMode().toString();
            asyncSessionSeconds = DesktopTracker.this.getAsyncSessionSeconds();
        }

        /**
         * Broker lists match when they have the same size and each contains the other's entries,
         * so order is ignored: [a,b] equals [b,a], and with duplicates [a,a,b] also equals
         * [a,b,b]. The later checks run only while the result is still true.
         */
        public boolean isEqual(GlobalConfigData other) {
            boolean isEqual = true;

            if (this.vdmBrokerList.size() != other.vdmBrokerList.size()) {
                isEqual = false;
            } else if (!this.vdmBrokerList.containsAll(other.vdmBrokerList)) {
                isEqual = false;
            }

            if (isEqual) {
                isEqual = compareSecuritySettings(other);
            }

            if (isEqual) {
                isEqual = this.asyncSessionSeconds == other.asyncSessionSeconds;
            }

            return isEqual;
        }


        /*
         * Compare the security settings in two instances of this structure.
         * NOTE: if call is being made from this instance, it should be considered
         * the "original".
         * 
         * @param   other       other GlobalConfigData object in the comparison set.
         * @ret     true if all requested security settings are equivelant.  false on the first detected difference.
         */
        private boolean compareSecuritySettings(GlobalConfigData other) {
            // Mode and level compare ignoring case, so "on" and "ON" match.
            if (!this.vdmSecMode.equalsIgnoreCase(other.vdmSecMode)) {
                return false;
            }

            if (!this.vdmSecLevel.equalsIgnoreCase(other.vdmSecLevel)) {
                return false;
            }

            // Together with the next check this makes a null key equal only to another null key;
            // for example this null and other K fails the second check.
            if (this.vdmPublicKey != null && !this.vdmPublicKey.equals(other.vdmPublicKey)) {
                return false;
            }

            if (other.vdmPublicKey != null && !other.vdmPublicKey.equals(this.vdmPublicKey)) {
                return false;
            }

            return true;
        }

    }

    /**
     * Serialises the singleton's state tree; getStateXml returns null when the read lock cannot be
     * taken.
     */
    public static String getXmlDump() {
        Document doc = DocumentHelper.createDocument(
                DesktopTracker.getInstance().getStateXml()
        );
        return doc.asXML();
    }

    /**
     * Builds the tree under the tracker read lock so no write-lock holder changes the pool and
     * machine lists during it. It reads isAlive of the three reader threads, so start must have
     * created them.
     */
    public Element getStateXml() {
        Element rootElement = DocumentHelper.createElement("Tracker");

        // A failed acquire returns null rather than a partial tree.
        if (!acquireReadLock()) {
            return null;
        }

        try {
            Element jmsReaderAliveElement = DocumentHelper.createElement("jmsReaderAlive");
            jmsReaderAliveElement.setText(Boolean.toString(jmsReader.isAlive()));
            rootElement.add(jmsReaderAliveElement);

            Element sessionReaderAliveElement = DocumentHelper.createElement("sessionReaderAlive");
            sessionReaderAliveElement.setText(Boolean.toString(sessionReader.isAlive()));
            rootElement.add(sessionReaderAliveElement);

            Element ldapReaderAliveElement = DocumentHelper.createElement("ldapReaderAlive");
            ldapReaderAliveElement.setText(Boolean.toString(ldapReader.isAlive()));
            rootElement.add(ldapReaderAliveElement);

            Element poolsElement = DocumentHelper.createElement("pools");
            // Each pool and each machine adds its own element, so the dump holds one child per map
            // entry.
            Iterator<Map.Entry<String, PoolInformation>> pos = poolNameMap.entrySet().iterator();
            while (pos.hasNext()) {
                Map.Entry<String, PoolInformation> theEntry = pos.next();
                poolsElement.add(theEntry.getValue().getStateXml());
            }

            rootElement.add(poolsElement);

            Element mElement = DocumentHelper.createElement("Machines");
            Iterator<Map.Entry<String, MachineInformation>> pos2 = machineNameMap.entrySet().iterator();
            while (pos2.hasNext()) {
                Map.Entry<String, MachineInformation> theEntry = pos2.next();
                mElement.add(theEntry.getValue().getStateXml());
            }

            rootElement.add(mElement);
        } finally {
            releaseReadLock();
        }

        return rootElement;
    }

    /*
     * TrackerLock implements a synchronization construct around broker resources that are "read mostly, infrequently written" (ie the Machine and Pool lists).
     *
     * The currently implemented lock construct is a writer-preference read/write lock.
     *
     * To use the tracker lock, simply call the acquireReadLock or acquireWriteLock methods.  acquireReadLock/releaseReadLock and
     * acquireWriteLock/releaseWriteLock methods must be paired in all code paths.  Failure to acquire the lock should result in
     * actions protected by the acquire being bypassed or nullifed.
     *
     * Write locks are only available to a single thread/lock at a time.  Care must be taken to order tracker operations in
     * such a way that the write lock is not requested repeatedly in nested function calls (as a single thread will deadlock on its waiting
     * for itself to release the write lock).
     */
    private final ReadWriteLock trackerLock = new WriterPreferenceReadWriteLock();

    /**
     * Blocks until the write lock is held. It returns false only when acquire throws, and then the
     * caller must not call releaseWriteLock.
     */
    public boolean acquireWriteLock() {
        try {
            trackerLock.writeLock().acquire();
            return true;
        } catch (Exception E) {
            log.trace("acquireWriteLock exiting", E);
            return false;
        }
    }

    public void releaseWriteLock() {
        trackerLock.writeLock().release();
    }

    /**
     * Same contract as acquireWriteLock, for a shared read lock that waits while a writer holds or
     * is waiting for the lock.
     */
    public boolean acquireReadLock() {
        try {
            trackerLock.readLock().acquire();
            return true;
        } catch (Exception E) {
            log.trace("acquireReadLock exiting", E);
            return false;
        }
    }

    public void releaseReadLock() {
        trackerLock.readLock().release();
    }

    /**
     * Must be set before the session reader finishes its first wait on initialisedGate; after that
     * the field is no longer read, and a null latch means no waiting.
     */
    public void setThumbprintReadyLatch(CountDownLatch latch) {
        thumbprintReadyLatch = latch;
    }



   


     
   
   
   /**
    * Node-wide task controller, used to tell whether this node is cluster controller and whether
    * the health monitor task runs here.
    */
   private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();

   /**
    * Create and start the JMS, LDAP and session reader threads.
    */
   public void start(LinkedModeAccessor accessor) {
      // Threads are created, then started in the order JMS, LDAP, sessions. The session reader
      // blocks until the LDAP reader finishes a cycle, so its first sweep sees the machines loaded
      // by the first full poll.
      jmsReader = new Thread(new Runnable() {
         public void run() {
            runJmsReader();
         }
      }, "DesktopControlJMS");
      jmsReader.setPriority(CONTROL_JMS_THREAD_PRIORITY);

      ldapReader = new Thread(new Runnable() {
         public void run() {
             runLdapReader();
         }
      }, "DesktopControlLdap");
      
      sessionReader = new Thread(new Runnable() {
         public void run() {
             runSessionReader();
         }
      }, "DesktopControlSessions");
      sessionReader.setPriority(CONTROL_SESSIONS_THREAD_PRIORITY);

      jmsReader.start();
      ldapReader.start();
      sessionReader.start();

      // These LDAP reads run on the caller's thread after the readers have started, so they may
      // overlap the first LDAP poll.
      readSuspendOnDisconnect();
      log.debug("DesktopTracker started.");
      updateHeldUsersAndGroupsFromLdap();
      updateHeldVmsFromLdap();
      updateSessionsLogoffOnDisconnectFromLdap();
      // When the health monitor task runs on this node, the counters are left to it; otherwise
      // they are initialised here with the tracker name from the accessor.
      try {
         // If the health monitor task does not run on this node, initialise the session counters here
         if(!taskController.existsOnThisNode("LinkedModeViewHealthMonitorTask")) {
            sessionCounters.init(false, accessor.getSystemHealthTrackerName());
         }
      } catch (TaskNotFoundException e1) {
         log.debug("Task {} not found", new Object[]{"LinkedModeViewHealthMonitorTask"});
      }
      // Needed by getSessionCounters and getSessionCountersUpdater, which read the tracker name
      // through it.
      linkedModeAccessor = accessor;
   }

   /**
    * Sets cancelled before interrupting, so each loop sees it when it wakes. teardownJms runs
    * first: closing the subscriber makes a blocked receive return null, and the JMS reader then
    * sees cancelled and leaves.
    */
   public void stop() {
      log.debug("DesktopTracker stopping.");
      cancelled = true;
      teardownJms();
      jmsReader.interrupt();
      ldapReader.interrupt();
      sessionReader.interrupt();

      // Joins each thread in turn; if the caller is interrupted during a join, the later joins and
      // both shutdown calls are skipped.
      try {
         jmsReader.join();
         ldapReader.join();
         sessionReader.join();
         MachineInformation.shutdown();
         forensicResourcesExecutor.shutdownNow();
      } catch (Exception ignore) {
      }

      log.debug("DesktopTracker stopped.");
   }

   /**
    * Outer loop reconnects: setupJms retries until connected, the inner loop reads until a
    * failure, and teardownJms releases everything before the next attempt. Catching Throwable
    * keeps this thread alive across any error in a parser.
    */
   private void runJmsReader() {
      try {
         while (!cancelled) {
            try {
               // need to reconnect on JMS errors
               setupJms();

               // JMS set up with success, now read messages

               while (!cancelled) {
                  // Blocks until a message arrives; teardownJms closing the subscriber ends the
                  // wait with null.
                  Message msg = topicSubscriber.receive();

                  // A null message with cancelled unset means the subscriber was closed elsewhere,
                  // such as by onException; throwing sends control to the reconnect path.
                  if (msg == null) {
                     // TopicSubscriber was closed

                     if (cancelled) {
                        break;
                     } else {
                        // TopicSubscriber was closed in an unexpected way
                        throw new Exception("JMS has been closed");
                     }
                  }

                  // Message dump is built only at trace level.
                  if (log.isTraceEnabled()) {
                     JMSMessageSecurity.dumpMessage("Processing", msg, log);
                  }
                  
                  // Messages without a JMS type cannot be routed and are skipped.
                  String msgType = msg.getJMSType();
                  if(msgType == null) {
                  	log.trace("Ignoring message without type");
                	continue;
                  }
                  
                  if (log.isTraceEnabled()) {
                      log.trace("Handling message: " + msgType);
                  }                  
                  
                  // NOTIFICATION and NOTIFICATION2 share one parser. The change-key, change-id and
                  // customization parsers also get topicSession, which they need to create the
                  // reply producer. Any other type is ignored.
                  if(msgType.equals("NOTIFICATION")) {
                	  parseNotificationMessage(msg);
                  } else if ("NOTIFICATION2".equals(msgType)) {
                      parseNotificationMessage(msg);
                  } else if ("ASYNCNOTIFICATION".equals(msgType)) {
                      parseAsyncNotification(msg);
				  } else if ("CHANGEKEY".equals(msgType)) {
                          parseChangeKeyNotification(msg, topicSession);
                  } else if ("CHANGEID".equals(msgType)) {
                          parseChangeIdNotification(msg, topicSession);
                  } else if ("CUSTOMIZATION".equals(msgType)) {
                          parseCustomizationNotification(msg, topicSession);
                  } else if ("LOOKUP_ACCOUNT_NOTIFICATION_TYPE".equals(msgType)) {
                          parseLookUpAccountInfoMessage(msg);
                  }

              }
            } catch (Throwable t) {
                  // Catch all so we don't lose jmsReader thread.
                  log.error("JmsReader JMS error: " + t);
                  log.debug("JmsReader JMS error: " + t, t);
            }
            // need to reconnect on JMS errors
            teardownJms();
         }
      } finally {
         // Logged on every exit, normal or not.
         log.info("JmsReader is terminating");
      }
   }

   /**
    * Register a VM Control Provider with the Desktop Tracker.
    */
   public void registerControlProvider(IVMControlProvider controlProvider) {
      // Replaces any earlier provider; getDefaultControlProvider returns it.
      this.controlProvider = controlProvider;
   }
   
   /**
    * Writes one audit line per recognised event text and, for session events with timing data, an
    * info line with durations. Messages without text or without a pool DN are skipped.
    */
   private void processAuditMessage(TextMessage msg) throws JMSException {
      String msgText = msg.getText();
      if (msgText == null) {
         return;
      }
      
      // A pool DN is required for every record; without one the message gets no audit line.
      String poolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERPOOLDN");
      if (poolDn == null || poolDn.length() == 0) {
         return;
      }
      
      // Process alarm records carry process id, name, session, user, CPU use and user DN.
      if (msgText.equalsIgnoreCase("PROCESS_ALARM")) {
          audit.info("PROCESS_ALARM:" + 
         	 "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
              ";Pool:" + poolDn +
              ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
              ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") +
              ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") + 
              ";PROCESSID" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "PROCESSID") +
              ";PROCESSNAME:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "PROCESSNAME") +
              ";SESSIONID:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SESSIONID") +
              ";USER:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USER") +
              ";CPUPERCENTAGE:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "CPUPERCENTAGE") +
              ";USERDN:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERDN") +
              ";");
      } else if (msgText.equalsIgnoreCase("STARTUP") || msgText.equalsIgnoreCase("SHUTDOWN") ||
            msgText.equalsIgnoreCase("PAUSED") || msgText.equalsIgnoreCase("CONTINUED") || msgText.equalsIgnoreCase("RECONFIGUREDONE")) {
         // Agent lifecycle events use the short record with server, pool, DNS name and addresses.
         audit.info(msgText + ":" +
            "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") + ";");
      } else if (msgText.equalsIgnoreCase("COLLABORATIONSTATECHANGE")) {
         // Collaboration changes add the shadow session id and the allowed user SIDs.
         audit.info(msgText + ":" +
           "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") +
            ";shadowSessionId:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SHADOWSESSIONID") +
            ";shadowSessionAllowedUserSids:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SHADOWSESSIONALLOWEDUSERSIDS") +
            ";");
      } else if (msgText.equalsIgnoreCase("RECONNECTED") || msgText.equalsIgnoreCase("DISCONNECTED") ||
         msgText.equalsIgnoreCase("CONNECTED") || msgText.equalsIgnoreCase("PENDING") ||
         msgText.equalsIgnoreCase("PENDING_EXPIRED") || msgText.equalsIgnoreCase("ENDED") ||
         msgText.equalsIgnoreCase("ACTIVE") || msgText.equalsIgnoreCase("LOCKED") ||
         msgText.equalsIgnoreCase("UNLOCKED"))
      {
         // Session events: the audit line includes the user as DOMAIN\\USERNAME.
         DateFormat dateFormat;
         long startTimeTicks, initialOffset, firstConnect, lastConnect, lastDisconnect;
         long logoff, connectPeriod, disconnectPeriod, firstConnectSecs;
         String allocatedAt;
         String userName =
            JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DOMAINNAME") + "\\" +
            JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERNAME");

         audit.info(msgText + ":" +
            "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") +
            ";USER:" + userName +
            ";USERDN:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERDN") +
            ";BROKERUSERSID:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "BROKERUSERSID") +
            ";");

         // Durations are computed only when STARTTIME is present. Every tick property must then
         // parse as a long; a NumberFormatException is not caught here and ends processing of the
         // whole notification in parseNotificationMessage's outer catch.
         if (JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTIME") != null) {
            PoolInformation poolInfo = getInstance().getPoolInformation(poolDn);
            MachineInformation machineInfo = getInstance().getMachineInfoByDn(
               JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN"));

            startTimeTicks = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTIME"));
            initialOffset = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTICK"));
            firstConnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "FIRSTCONNECTTICK"));
            lastConnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LASTCONNECTTICK"));
            lastDisconnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LASTDISCONNECTTICK"));
            logoff = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LOGOFFTICK"));
            // the time at which the session was allocated
            startTimeTicks = startTimeTicks * 1000;
            // STARTTIME comes in seconds and was multiplied by 1000 for Date; for example 60
            // becomes 60000 ms.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            allocatedAt = dateFormat.format(new Date(startTimeTicks));
            // calculate the time it took to first connect after allocation
            firstConnectSecs = (firstConnect - initialOffset) / 1000;
            // log the start of a session
            if (msgText.equalsIgnoreCase("CONNECTED")) {
               // Ticks are milliseconds: FIRSTCONNECTTICK 95000 with STARTTICK 5000 gives (95000 -
               // 5000) / 1000 = 90 seconds, logged as 1 mins 30 secs.
               log.info("User " + userName + " connected to machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected after " + firstConnectSecs / 60 + " mins " + firstConnectSecs % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("RECONNECTED")) {
               // Time disconnected is the gap from the last disconnect to the reconnect; for
               // example 10000 and 70000 give 60 seconds, 1 mins 0 secs.
               disconnectPeriod = (lastConnect - lastDisconnect) / 1000;
               log.info("User " + userName + " reconnected to machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", disconnected for " + disconnectPeriod / 60 + " mins " + disconnectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("DISCONNECTED")) {
               // Time connected before this disconnect, from the last connect tick to the last
               // disconnect tick.
               connectPeriod = (lastDisconnect - lastConnect) / 1000;
               log.info("User " + userName + " disconnected from machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected for " + connectPeriod / 60 + " mins " + connectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("ENDED")) {
               // For a logoff, time from the last connect to the logoff tick.
               connectPeriod = (logoff - lastConnect) / 1000;
               log.info("User " + userName + " logged off from machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected for " + connectPeriod / 60 + " mins " + connectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("LOCKED")) {
               log.info("User {} locked machine {} for desktop {} - session allocated at {}",
                  new Object[]{userName, machineInfo.getName(), poolInfo.getName(), allocatedAt});
            } else if (msgText.equalsIgnoreCase("UNLOCKED")) {
               log.info("User {} unlocked machine {} for desktop {} - session allocated at {}",
                  new Object[]{userName, machineInfo.getName(), poolInfo.getName(), allocatedAt});
            }
         }
      }
  }

	
    // Set once the secure gateway settings have been read from LDAP, so they are read only once
	

	/** Parses notification events from the agent.
	 *
	 * @param notification The incoming JMS notification.
	 */
	private void parseNotificationMessage(Message notification) {
		// Parse the notification message.
		if (!(notification instanceof TextMessage)) {
			if(log.isDebugEnabled()) {
				log.debug("Incorrect message type for notification, ignoring: "+notification);
			}
			return;
		}
		// Turns an agent notification into an EventData of the right subclass and hands it to an
		// ActionHandler. AGENTINFO is diverted before the machine check so it can be deferred;
		// every other type needs a known machine and a valid signature.
		try {
			// Get text from message.
			TextMessage textMsg = (TextMessage) notification;
			String notificationType = textMsg.getText();
			// VCMANAGED tells unmanaged machines, which report "0", from managed ones.
			String managed = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"VCMANAGED");

			// Plain EventData is kept for types that no branch below replaces, such as
			// AGENT_NOTIFICATION, and still gets the common fields set at the end.
			EventData eventData = new EventData();

			// Special handling for certain notification types.
			if ("AGENTINFO".equals(notificationType)) {
				parseAgentInfoMessage(notification);
				return;
			}

			// Server DN is normalised so it matches the keys of machineNameMap.
			String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));
			// Check if we recognise this 'machine.'
			MachineInformation machine = getMachineInfoByDn(serverDn);
			// Messages from machines not in machineNameMap are dropped here, before the signature
			// check.
			if (machine == null) {
				log.debug("Dropping message from unregistered machine: '{}'", new Object[] { serverDn });
				return; // Unrecognised machine.
			}
			
			// Signature and sender are checked against the normalised server DN; a failed check
			// stops all processing of the message.
			if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
				log.error("Message validation failed, ignoring notification from: "+ serverDn);
				return;
			}

			// Parse audit data.
			try {
				// Audit failures of JMS kind are logged and processing goes on; other exceptions
				// leave through the outer catch.
				processAuditMessage(textMsg);
			} catch (JMSException e) {
				log.warn("Unexpected error whilst parsing notification: "+e);
				log.debug("Unexpected error whilst parsing notification", e);
			}

			// Parse config data.
			if (notificationType.equals("STARTUP")) {

				// VCMANAGED of exactly "0" gets ConfigEventData with the static agent
				// configuration; any other value, empty included, gets VmEventData.
				if ("0".equals(managed)) {
					
					ConfigEventData configEventData = new ConfigEventData(notificationType);
					// parse static agent Machine Data
					configEventData.addUnmanagedConfig(notification);

					eventData = configEventData;

				}else
				
				{
					eventData= new VmEventData(notificationType);
				}
				// current config data 
				eventData.addCommonConfig(notification);
                // Load index and load-balancing request are taken from STARTUP and
                // AGENT_NOTIFICATION messages only.
                handleLBSettings(eventData, notification);
				
			}
			
			// RECONFIGUREDONE is built like STARTUP except that no load-balancing data is read.
			if (notificationType.equals("RECONFIGUREDONE")) {
								
				if ("0".equals(managed)) {
					
					ConfigEventData configEventData = new ConfigEventData(notificationType);
					// parse static agent Machine Data
					configEventData.addUnmanagedConfig(notification);
					eventData = configEventData;

				}else
				{
					eventData= new VmEventData(notificationType);
				}					
				
				// current config data 
				 eventData.addCommonConfig(notification);
			}
			

			// Power state events carry no extra data beyond the common fields set below.
			if(notificationType.equals("SHUTDOWN") || notificationType.equals("SUSPEND") || notificationType.equals("RESUME")) {
				eventData = new VmEventData(notificationType);
			}

			// Parse session data.
			if (notificationType.equals("RECONNECTED") || notificationType.equals("DISCONNECTED") || notificationType.equals("ENDED")
				|| notificationType.equals("PENDING") || notificationType.equals("PENDING_EXPIRED") || notificationType.equals("CONNECTED")
				|| notificationType.equals("LOCKED") || notificationType.equals("UNLOCKED") || notificationType.equals("COLLABORATIONSTATECHANGE")) {
				// Session events copy every session property; normaliseString is applied to each
				// string value before it is stored.
				SessionEventData sessionEventData = new SessionEventData(notificationType);

		        // APPIDHISTORY is read with getStringProperty directly, not through the
		        // JMSMessageSecurity helper used for the other fields.
		        sessionEventData.appIdHistory = SessionInformation.normaliseString(notification.getStringProperty("APPIDHISTORY"));
		        sessionEventData.clientAddress = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTADDRESS"));
		        sessionEventData.clientName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTNAME"));
		        sessionEventData.connectionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CONNECTIONID"));
		        sessionEventData.domainName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "DOMAINNAME"));
		        sessionEventData.userName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERNAME"));
		        sessionEventData.loggedInAsDomain = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOGGEDINASDOMAIN"));
		        sessionEventData.loggedInAsUser = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOGGEDINASUSER"));
		        sessionEventData.protocol = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "PROTOCOL"));
		        sessionEventData.sessionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONID"));
		        sessionEventData.userDn = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERDN"));
		        sessionEventData.brokerUserSid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "BROKERUSERSID"));
		        sessionEventData.userSid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERSID"));
		        sessionEventData.groupSidsString = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERGROUPS"));
		        sessionEventData.sessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONGUID"));
		        sessionEventData.previousSessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "PREVIOUSSESSIONGUID"));
		        sessionEventData.staticSessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "STATICSESSIONGUID"));
		        sessionEventData.state = SessionEventData.SessionState.fromString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "STATE"));
				sessionEventData.locationId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOCATIONID"));
				sessionEventData.shadowSessionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONID"));
				sessionEventData.sessionOwnerFullName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONOWNERFULLNAME"));

				// Allowed user SIDs arrive as one string split on ';', so "S1;S2" gives [S1, S2];
				// an empty or missing value gives null rather than an empty list.
				String shadowSessionUsers = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONALLOWEDUSERSIDS");
				if(StringUtils.isNotEmpty(shadowSessionUsers)){
					sessionEventData.shadowSessionAllowedUserSids = new LinkedList<>(Arrays.asList(shadowSessionUsers.split(";")));
				} else {
					sessionEventData.shadowSessionAllowedUserSids = null;
				}

				String shadowSessionConnectedCount = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONCONNECTEDCOUNT");

				// NumberUtils.toInt gives 0 for a missing or non-numeric count.
				sessionEventData.shadowSessionConnectedCount = NumberUtils.toInt(shadowSessionConnectedCount);

		        String sessionType = notification.getStringProperty("SESSIONTYPE");
		        sessionEventData.sessionType = SessionType.stringToSessionType(sessionType);

		        String remotableContent = notification.getStringProperty("REMOTABLECONTENT");
		        // BooleanUtils.toBoolean is true for values such as "true", "yes" or "on" in any
		        // case and false for null or anything else.
		        sessionEventData.remotableContent = BooleanUtils.toBoolean(remotableContent);

		        // These flags are set only when the property exists; otherwise the
		        // SessionEventData default stays, except PRELAUNCH, which is set to false.
		        if (notification.propertyExists("UNAUTHENTICATEDACCESS")) {
		            sessionEventData.unauthenticatedAccess = notification.getBooleanProperty("UNAUTHENTICATEDACCESS");
		        }

		        if (notification.propertyExists("PRELAUNCH")) {
					sessionEventData.preLaunch = notification.getBooleanProperty("PRELAUNCH");
				} else {
					sessionEventData.preLaunch = Boolean.FALSE;
				}

		        if (notification.propertyExists("MULTISESSION")) {
		            sessionEventData.multiSession = notification.getBooleanProperty("MULTISESSION");
		        }

		        if (notification.propertyExists("ISOLATEDSESSION")) {
		            sessionEventData.isolatedSession = notification.getBooleanProperty("ISOLATEDSESSION");
		        }

		        // getSessionValue returns -1 for a missing or unparsable count, so -1 means
		        // unknown rather than zero sessions.
		        sessionEventData.sessionCount = getSessionValue(notification, "SESSIONCOUNT");
				sessionEventData.pendingSessionCount = getSessionValue(notification, "PENDINGSESSIONCOUNT");
				sessionEventData.connectedSessionCount = getSessionValue(notification, "CONNECTEDSESSIONCOUNT");
				sessionEventData.disconnectedSessionCount = getSessionValue(notification, "DISCONNECTEDSESSIONCOUNT");

				// Lock id and brokering endpoint are read only for LOCKED.
				if (notificationType.equals("LOCKED")) {
					sessionEventData.lockId = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOCKID");
					sessionEventData.brokeringEndpointId =JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "BROKERINGENDPOINTID");
				}

               if (notification.propertyExists("NESTEDMODECLIENT")) {
                    sessionEventData.nestedModeClient = notification.getBooleanProperty("NESTEDMODECLIENT");
                }

				// Fetch the secure gateway settings if they are not initialized yet
				if (!initializedSecureGatewaySettings) {
                    // Gateway settings are read lazily, on the first session notification; a
                    // failure leaves initializedSecureGatewaySettings false so the next session
                    // notification tries again.
                    try {
						hostName = WinAuthUtils.getNetBIOSComputerName();
                        // construct the server path for the secure gateway setting
                        String attributeId = "cn=" + hostName + ",ou=server,ou=properties";
                        Attributes attrs = fetchPropertiesFromLDAP(attributeId, trackerSecureGatewayConfigAttrs);
                        setSecureGatewaySettings(attrs);
                        initializedSecureGatewaySettings = true;
                    } catch (Exception e) {
                        log.error("Failed to read the secure gateway setting from LDAP");
                        log.debug("Failed to read the secure gateway setting from LDAP",e);
                    }
				}
				
				// Every CONNECTED event reloads the logoff-on-disconnect list from LDAP, so the
				// newest setting applies to a new connection.
				if(notificationType.equals("CONNECTED")) {
					updateSessionsLogoffOnDisconnectFromLdap();
				}

				// Retrieve ServerPoolDN.
				sessionEventData.serverPoolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN");

				// Set protocol session counters
				setProtocolSessionsCounters(notificationType, notification, sessionEventData);
				
				// From here eventData is the session event, so the session counts logged below are
				// the ones just read.
				eventData = sessionEventData;

				if (log.isDebugEnabled()) {
					log.debug("Agent session counts for " + serverDn + " : sessionCount=" + eventData.sessionCount
							+ ", pendingSessionCount=" + eventData.pendingSessionCount + ", connectedSessionCount="
							+ eventData.connectedSessionCount + ", disconnectedSessionCount=" + eventData.disconnectedSessionCount);
				}
			}

			// notification data
			if ( notificationType.equals( "AGENT_NOTIFICATION" ) ) {
				// Agent notification state is copied as strings, unparsed.
				eventData.drainModeState = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "TSSDRAINMODE");
				eventData.acceptingConnections = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "ACCEPTINGCONNECTIONS");
				eventData.agentReady = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "AGENTREADY");
				eventData.errorCode = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "ERRORCODE");

				if(log.isDebugEnabled()){
					String loadIndex = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOADINDEX");
					log.debug("Agent notification received for serverDn {},drain Mode state is {},accepting connections is {},agentReady is {},agent error code is {},LOADINDEX is {},",
					new Object[] {
					serverDn,
					eventData.drainModeState,
					eventData.acceptingConnections,
					eventData.agentReady,
					eventData.errorCode,
					loadIndex
					});
				}

                handleLBSettings(eventData, notification);
			}

			// These common fields are set on whichever EventData subclass was chosen above.
			eventData.eventType = notificationType;
			eventData.serverDn = serverDn;

			// Retrieve ServerPoolDN.
			eventData.serverPoolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN");

			// Retrieve server address.
			eventData.serverAddress = (new AgentAddress(
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SERVERDNSNAME"),
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"DYNAMICIP"),
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"DYNAMICIP6")
					));

			// Retrieve MAC address and PrefixLength
			eventData.macAddressIPv4 = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"MACADDRESSIPV4");
			// A missing, empty or non-numeric prefix length leaves the EventData default.
			String prefixLen = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"PREFIXLENGTHIPV4");
			if(prefixLen != null) {
				if (!prefixLen.isEmpty()) {
					try {
						eventData.prefixLength = Integer.parseInt(prefixLen);
					} catch (NumberFormatException e) {
						log.warn("Cannot convert prefixLength to number, prefixLength = "+prefixLen+" exception "+e);
						// use the default value from EventData
					}
				} // prefixLen is empty
			} // prefixLen is null -> leave eventData.prefixLength to default value

			// Retrieve event id.
			eventData.eventId = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"EVENTID");

			// Retrieve capabilities.
			eventData.capabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"CAPABILITIES");

			// Retrieve agent capabilities.
			eventData.agentCapabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_CAPABILITIES");

			String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_ACTIVE_CONNECTION_BROKER");
			eventData.activeConnectionBroker = activeConnectionBroker;

			// Retrieve response sequence.
			eventData.senderResponseSequence = SDMessageManager.getResponseSequence(notification);

			// If specified, retrieve SVI customizing status. If it is not provided, just
			// set the appropriate numbers.
			String prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVISTATUS");
			// -1000 marks a missing SVI value and -1001 one that does not parse; SVIINITWAITED
			// uses the same two codes.
			if (prop != null) {
				try {
					eventData.sviCustomizingStatus = Integer.parseInt(prop);
					eventData.sviCustomizingStatusText = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVISTATUSTEXT");
				} catch (NumberFormatException e) {
					eventData.sviCustomizingStatus = -1001;
					eventData.sviCustomizingStatusText = "Invalid SVI status format";
				}
			} else {
				eventData.sviCustomizingStatus = -1000;
				eventData.sviCustomizingStatusText = "SVI status not available";
			}

			prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVIINITWAITED");
			if (prop != null) {
				try {
					eventData.sviCustomizingWaited = Integer.parseInt(prop);
				} catch (NumberFormatException e) {
					eventData.sviCustomizingWaited = -1001;
				}
			} else {
				eventData.sviCustomizingWaited = -1000;
			}

			prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVICHECKPOINTSUPPORTED");
			// Any nonzero integer means checkpoints are supported: "2" gives true, while "0", "x"
			// or an empty value give false.
			if (prop == null || prop.length() == 0) {
				eventData.sviCheckpointSupported = false;
			} else {
				try {
					int iHasCheckpoint = Integer.parseInt(prop);
					eventData.sviCheckpointSupported = (iHasCheckpoint != 0);
				} catch (NumberFormatException e) {
					eventData.sviCheckpointSupported = false;
				}
			}

			// Perform the update.
			ActionHandler actionHandler = new ActionHandler(eventData, this);
			actionHandler.start();

		} catch (Exception E) {
			log.warn("Unexpected error whilst parsing notification: "+E, E);
		}
	}
	
	/**
	 * Keeps the EventData's previous loadIndex when LOADINDEX is blank or not an integer. Settings
	 * are requested for the agent only when it sends GETLBSETTINGS=true, in any case, and this
	 * broker is its primary broker.
	 */
	private void handleLBSettings(EventData eventData, Message notification) throws JMSException {
		
        String loadIndex = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOADINDEX");
        
		// Ignore a non-integer or (Invalid) LOADINDEX from the agent and keep the
		// previous load index value.
		try{
			if(StringUtils.isNotBlank(loadIndex)){
				eventData.loadIndex=Integer.parseInt(loadIndex);
			}						
		}catch(Exception e){
			log.error("Ignoring non-integer (Invalid) Load index value by agent: {}. "+
					"Keeping the previous value in eventData and MachineStats", new Object[] { loadIndex });}
        
		String getLBSettings = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "GETLBSETTINGS");
		String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_ACTIVE_CONNECTION_BROKER");
		
		eventData.sendLBSettingsToAgent = "true".equalsIgnoreCase(getLBSettings) && isPrimaryBrokerForAgent(activeConnectionBroker);	
	}



  /**
   * How long to keep pending AGENTINFO messages from machines that are not
   * registered yet. Equal to two full LDAP poll periods.
   */

  /**
   * Timeout for requests sent through SDMessageManager
   */

  private void parseLookUpAccountInfoMessage(Message notification) {
    // Answers an agent's request to resolve account names for session collaboration. After the
    // feature, primary-broker, machine and signature checks, it parses the account list and
    // replies from a new thread so the directory lookups do not hold up the JMS reader.
    try {
      if (notification == null
          || !(notification instanceof TextMessage)) {
        if (log.isDebugEnabled()) {
          log.debug("Incorrect message type for LookupAccountInfo notification, ignoring: "
              + notification);
        }
        return;
      }

      // With collaboration disabled nothing is sent back at all.
      if (!Utility.isSessionCollaborationEnabled()) {
        log.debug("Session Collaboration feature is disabled in the broker.");
        return;
      }

      final String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,
          "AGENT_ACTIVE_CONNECTION_BROKER");

      // Only the agent's active broker answers, so each request gets one reply across the cluster.
      if (!isPrimaryBrokerForAgent(activeConnectionBroker)) {
        return;
      }

      log.debug("Got a message for LookupAccountInfo.");

      final TextMessage tmessage = (TextMessage) notification;
      String msgtxt = tmessage.getText();
      final String serverDn =
          Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,
              "SERVERDN"));
      final MachineInformation machine = this.getMachineInfoByNormalisedDn(serverDn);
      if (machine == null) {
        if (log.isDebugEnabled()) {
          log.debug("Ignoring notification from unknown machine: "
              + (serverDn != null ? serverDn : "Missing SERVERDN"));
        }
        return;
      } else {
        if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
          log.error("Message validation failed, ignoring LookupAccountInfo notification from: "
              + serverDn);
          return;
        }
      }


      // The message text is parsed as a LookupAccountInfo answer to extract the account list,
      // message id and Windows session id.
      SDMessage collaborationMessage = new SDMessage("LookupAccountInfo");
      SDMessageManager.TimestampedAnswer tsa =
          new SDMessageManager.TimestampedAnswer(
          msgtxt,
          SDMessageManager.getResponseSequence(notification));
      collaborationMessage.processResponse(tsa);

      final List<String> accounts = collaborationMessage.getAccountList();
      final String collabMessageId = collaborationMessage.getCollabMessageId();
      final String windowSessionId = collaborationMessage.getSessionId();
      final String serverPoolDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN"));

      // Look up the accounts and send the response on a separate thread
      Thread responseThread = new Thread("LookupAccountInfoResponse") {
        @Override
        public void run() {
          log.debug("Started LookupAccountInfoResponse thread");

          // The reply goes to this one server and pool and uses the session list timeout.
          SDMessageManager sdMessageManager =
              new SDMessageManager(serverDn, SESSION_LIST_REQUEST_TIMEOUT, serverPoolDn);

          HashMap<String, Object> responseMap = new HashMap<>();

          final List<Map<String, String>> validAccounts = new LinkedList<>();
          final Set<String> invalidAccounts = new HashSet<>();
          responseMap.put("MessageId", collabMessageId);
          responseMap.put("SESSIONID", windowSessionId);
          responseMap.put("VALIDACCOUNT", validAccounts);
          responseMap.put("INVALIDACCOUNT", invalidAccounts);

          // map domain names to their netbios names
          final Map<String, String> dnsDomainToNetbiosMap = WinAuthUtils.getDnsDomainNameToNetbiosMap();
          // Each account becomes either a map with Name, Sid, Account and Email, or an entry in
          // the invalid set, where duplicates collapse into one.
          for (String account : accounts) {
            final SecurityPrincipal userInfo = Utility.findUser(account);
            if (userInfo != null) {
              final Map<String, String> user = new HashMap<>();
              validAccounts.add(user);
              user.put("Name", userInfo.getCn());
              user.put("Sid", userInfo.getObjectSid());

              // Prefix the login name with the netbios domain name when it is known,
              // otherwise use the display name
              final String domainNetbiosName = dnsDomainToNetbiosMap.get(userInfo.getDomain().toLowerCase());
              if (StringUtils.isNotEmpty(domainNetbiosName)) {
                user.put("Account", domainNetbiosName + "\\" + userInfo.getLoginName());
              } else {
                user.put("Account", userInfo.getDisplayName());
              }

              // Email falls back to the user principal name when the mail attribute is empty.
              if (StringUtils.isNotEmpty(userInfo.getEmail())) {
                user.put("Email", userInfo.getEmail());
              } else {
                user.put("Email", userInfo.getUserPrincipalName());
              }
            } else {
              invalidAccounts.add(account);
            }
          }

          sdMessageManager.sendMessage(
              "LookupAccountInfoResponse", responseMap);

          log.debug("Finished LookupAccountInfoResponse thread");
        }
      };
      responseThread.start();
    } catch (Exception e) {
      log.warn("Unexpected error whilst parsing LookupAccountInfo notification: "
          + e, e);
    }
  }

  /**
   * Handles an agent's unsolicited session report. One message text carries the session list,
   * statistics and agent update status, so the XML is parsed once and the same document is handed
   * to three SDMessage instances.
   */
  private void parseAsyncNotification(Message notification) {
    try {
      if (notification == null
          || !(notification instanceof TextMessage)) {
        if (log.isDebugEnabled()) {
          log.debug("Incorrect message type for async notification, ignoring: "
              + notification);
        }
        return;
      }

      final TextMessage tmessage = (TextMessage) notification;
      final String msgtxt = tmessage.getText();
      String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));
      MachineInformation machine = this.getMachineInfoByNormalisedDn(serverDn);

      // A machine not found under its reported DN may be known under the new form of an old dc=int
      // DN. If so, and it is a kind that can be reconfigured, it is told its old DN and sent an
      // async reconfigure, and the report is then processed under the new DN.
      if (machine == null) {
        final String agentServerDn = serverDn;
        if (agentServerDn != null && agentServerDn.endsWith("dc=int")) {
          serverDn = Util.convertToNewDn(agentServerDn);
          machine = this.getMachineInfoByNormalisedDn(serverDn);
        }
        if (!isKnownMachineForReconfigure(machine)) {
          log.debug("Ignoring session notification from unknown machine: {}", agentServerDn != null ? agentServerDn : "Missing SERVERDN");
          return;
        } else {
          if (!validateMessageSecurity(notification, serverDn)) return;
          log.debug("Encountered old dn from agent, reconfiguring {}", agentServerDn);
          machine.setOldPartitionItemDn(agentServerDn);
          machine.sendAsyncReconfig(false);
        }
      }

      // Every report that reaches this point is checked against the DN the machine was found
      // under.
      if (!validateMessageSecurity(notification, serverDn)) return;

      SDMessage sessionsMessage = new SDMessage("ListSessions");
      SDMessageManager.TimestampedAnswer tsa =
          new SDMessageManager.TimestampedAnswer(
          msgtxt,
          SDMessageManager.getResponseSequence(notification));
      // The document returned here is reused for the statistics and upgrade status parses.
      Document xml = sessionsMessage.processResponse(tsa);
      List<?> sessions = sessionsMessage.getSessionList();

      SDMessage statsMessage = new SDMessage("GetStatistics");
      statsMessage.processResponse(xml, tsa);
      Map<?, ?> stats = statsMessage.getStatistics();
      // Create  and process agent update stats info here as it was part of this message
      SDMessage agentUpdateMessage = new SDMessage("GetAgentUpdateStatus");
      agentUpdateMessage.processResponse(xml, tsa);
      Map<String, Object> agentUpgradeStatusMap = agentUpdateMessage.getAgentUpgradeStatusMap();

      // Flag the machine as now supporting async session reporting
      if (!machine.supportsAsyncSessionReporting()) {
        machine.setSupportsAsyncSessionReporting(true);
      }

      // A missing _MS_MODE or a value that is not a MSSecMode name falls back to ON; valueOf
      // throws for both and the catch picks the default.
      MessageSecurityHandler.MSSecMode mode;
      String modeString = notification.getStringProperty("_MS_MODE");
      try {
        mode = MessageSecurityHandler.MSSecMode.valueOf(modeString);
        log.trace("Message security mode is {} for {}", mode, serverDn);
      } catch (Exception e) {
        log.debug("Failed to determine message security mode from value: {} for {}, defaulting to ON", modeString, serverDn);
        mode = MessageSecurityHandler.MSSecMode.ON;
      }
      machine.setMsMode(mode);

      // The session reader compares this time with twice the async interval to decide whether the
      // agent has gone quiet.
      machine.setLastAsyncSessionReport(System.currentTimeMillis());
      machine.updateLastAgentMessageStatus();
      machine.onSessionInformation(sessions, stats);
      // store the agent upgrade status map in memory
      machine.setAgentUpgradeStatusMap(agentUpgradeStatusMap);
      // set latest agent upgrade information
      machine.setAgentUpgradeInfoMap(agentUpgradeStatusMap);
      // set the agent version availability status according to server version
      machine.setAgentUpgradeVersionAvailability();
    } catch (Exception e) {
      log.warn("Unexpected error whilst parsing async notification: " + e, e);
    }
  }

  /**
   * True for unmanaged machines and for VMs whose pool passes either of the two pool-type checks;
   * null gives false, since instanceof is false for null.
   */
  private static boolean isKnownMachineForReconfigure(MachineInformation machine) {
    return machine instanceof UnManagedMachineInformation ||
        (machine instanceof VmInformation && (machine.getPoolInformation().getPoolType().isAwsCoreProvisioned() ||
            machine.getPoolInformation().getPoolType().isCpeProvisioned()));
  }

  /**
   * Logs and returns false on a failed check, so callers can simply return.
   */
  private boolean validateMessageSecurity(Message notification, String serverDn) {
    if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
      log.error("Message validation failed, ignoring async notification from: {}", serverDn);
      return false;
    }
    return true;
  }

  /**
   * Deferred messages are stored before any signature check; they are validated when putMachine
   * replays them once the machine is registered.
   */
  private void parseAgentInfoMessage(Message notification) {
    try {
      final String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));

      if (serverDn == null || serverDn.isEmpty()) {
        log.debug("AGENTINFO message missing SERVERDN, discarding");
        return;
      }

      final MachineInformation machine = getMachineInfoByDn(serverDn);
      if (machine == null) {
        log.debug("AGENTINFO from unregistered machine: '{}', deferring until machine is registered", serverDn);
        pendingAgentInfoMessages.put(serverDn, notification);
        return;
      }

      if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
        log.error("AGENTINFO message validation failed from: {}", serverDn);
        return;
      }

      final String capabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CAPABILITIES");
      // Capabilities from a validated AGENTINFO replace the machine's stored set.
      machine.updateAgentCapabilities(capabilities);
      log.debug("AGENTINFO capabilities updated for {}: {}", serverDn, capabilities);
    } catch (Exception e) {
      log.warn("Unexpected error parsing AGENTINFO message: " + e, e);
    }
  }

  /**
   * Update sessions to be logged off on disconnect using LDAP.
   */
  private void updateSessionsLogoffOnDisconnectFromLdap() {
    // A failure is logged and the previous set is kept.
    try {
      final Attributes attrs = fetchPropertiesFromLDAP(
          "cn=common,ou=global,ou=properties", trackerSessionForProvingAttr);
      updateSessionsLogoffOnDisconnect(attrs);
    } catch (Exception ex) {
      log.error("Failed to read sessions for logoff on disconnect from LDAP");
      log.debug("Failed to read sessions for logoff on disconnect from LDAP", ex);
    }
  }

  /**
   * Parses a received notification holding a change key request.
   * If the message is accepted to be from it's origin, i.e. it has a valid signature,
   * the change key request is carried out.
   *
   * A map message is sent on the reply topic holding the correlationID, status (OK/ERROR),
   * nonce that is returned from the original message, and an error message if an error occurred.
   *
   * @param notification the received notification
   * @param topicSession an active topic session
   */
  private void parseChangeKeyNotification(Message notification,
      TopicSession topicSession) throws JMSException {
    // Only MapMessages carry the key fields; anything else is dropped without a reply.
    if (!(notification instanceof MapMessage)) {
      return;
    }
    // The producer is opened later and closed in finally, whatever path is taken.
    final MapMessage mapMessage = (MapMessage) notification;
    MessageProducer producer = null;
    try {
      String nonce, publicKey, goldenImagePublicKey, dataEncPublicKey;

      // The DN is normalised so the lookup matches machineNameMap keys; an unknown machine gets no
      // reply.
      final String serverDn = Util.normaliseDN(mapMessage.getString("SERVERDN"));
      final MachineInformation machine = getMachineInfoByDn(serverDn);

      if (machine == null) {
        if (log.isDebugEnabled()) {
          log.debug("Unverified CHANGEKEY message discarded, machine '" + serverDn + "' does not exist");
        }
        return;
      }
      // Without an identity the signature cannot be checked, so the message is dropped silently.
      final String identity = machine.getIdentity();
      if (identity == null) {
        return;
      }
      final String currentKey = machine.getPublicKey();
      publicKey = mapMessage.getString("PUBLICKEY");
      dataEncPublicKey = mapMessage.getString("ENCPUBLICKEY");
      goldenImagePublicKey = mapMessage.getString("RPSPUBLICKEY");
      // sameKey decides below whether the message key has to be stored.
      boolean sameKey = currentKey.equals(publicKey);

      // Thumbprints match when both lists have the same size and the stored list contains all
      // received ones, so order is ignored: stored [A,B] and received "B;A" match. An empty
      // received list matches only an empty stored list.
      boolean sameThumbprints = false;
      List<String> currentThumbprints = machine.getJmsSslThumbprints();
      List<String> receivedThumbprints = null;
      String tps = mapMessage.getString("SSLTHUMBPRINTS");
      if (tps != null) {
        receivedThumbprints = Arrays.asList(StringUtils.split(tps, ';'));
      } else {
        receivedThumbprints = Collections.emptyList();
      }
      if (!receivedThumbprints.isEmpty()) {
        if (currentThumbprints.size() == receivedThumbprints.size()) {
          sameThumbprints = currentThumbprints.containsAll(receivedThumbprints);
        }
      } else if (currentThumbprints.isEmpty()) {
        // No thumbprints received and none stored
        sameThumbprints = true;
      }

      // The wrapped handler both validates this request and later signs the reply.
      WrappedMessageSecurityHandler wrappedHandler =
          new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
      // A request that fails validation gets no reply at all.
      if (!JMSMessageSecurity.validateAndCheckWithHandler(notification, identity, wrappedHandler)) {
        log.warn("CHANGEKEY message from " + identity + " is discarded as it cannot be validated");
        return;
      }
      // Only logged; the steps below run whether or not anything changed.
      if (sameKey && sameThumbprints) {
        if (log.isDebugEnabled()) {
          log.debug("CHANGEKEY message from " + identity + " accepted, key and thumbprints match machine record");
        }
      }

      nonce = mapMessage.getString("NONCE");

      boolean success = true;
      String errorMessage = "success";

      // At ENHANCED level a request without thumbprints fails, and a reply with STATUS ERROR is
      // still sent.
      if (receivedThumbprints.isEmpty()) {
        MessageSecurityHandler.MSSecLevel level = JMSMessageSecurity.getHandler().getLevel();
        if (MessageSecurityHandler.MSSecLevel.ENHANCED == level) {
          log.warn("CHANGEKEY message from {} did not contain SSL thumbprints when MS level is ENHANCED", identity);
          success = false;
          errorMessage = "Missing thumbprints";
        }
      }

      // Replies go to the request's JMSReplyTo destination, correlated by the request's message
      // id.
      producer = topicSession.createProducer(mapMessage.getJMSReplyTo());
      final String hostname = WinAuthUtils.getNetBIOSComputerName();
      final MapMessage reply = topicSession.createMapMessage();
      reply.setJMSCorrelationID(mapMessage.getJMSMessageID());
      reply.setJMSType("CHANGEKEYREPLY");
      reply.setString("BROKERNAME", hostname);
      reply.setString("NONCE", nonce);

      // BROKERTHUMBPRINTS holds all router thumbprints joined by ';' at ENHANCED or
      // PENDING_ENHANCED level and an empty string otherwise; it is added only when the checks so
      // far passed.
      if (success) {
        String tpstr = "";
        MessageSecurityHandler.MSSecLevel level = JMSMessageSecurity.getHandler().getLevel();
        if ((MessageSecurityHandler.MSSecLevel.ENHANCED == level)
            || (MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED == level)) {
          List<String> routerTPs = ThumbprintLdapUtil.getAllRouterThumbprints();
          tpstr = StringUtils.join(routerTPs, ';');
          log.debug("Found {} router thumbprints", routerTPs.size());
          log.trace("Router thumbprints: {}", tpstr);
        } else {
          log.debug("Sending empty router thumbprints");
        }
        reply.setString("BROKERTHUMBPRINTS", tpstr);
      }

      // A nonce is required, and at least one of a public key or a thumbprint list.
      if ((nonce == null)
          || ((publicKey == null) && (tps == null))) {
        success = false;
        errorMessage = "Missing data";
      }

      // The key is parsed as a check before it is stored, and each key or thumbprint step runs
      // only while success is still true, so the first failure's message is the one reported.
      if (!sameKey && publicKey != null) {
        if (success) {
          try {
            JMSMessageSecurity.stringToPublicKey(publicKey);
          } catch(MessageSecurityException e) {
            success = false;
            errorMessage = "Invalid public key";
          }
        }

        // The new key is stored as paired together with the received thumbprints.
        if (success) {
          success = machine.updateMessageSecurityKeys(publicKey, "paired", receivedThumbprints, true);

          if (!success) {
            errorMessage = "Failed to update key";
          }
        }
      }

      // The encryption key is only parsed here as a check; it is stored below.
      if (dataEncPublicKey != null && success) {
        try {
          JMSMessageSecurity.stringToEncryptionPublicKey(dataEncPublicKey);
        } catch(MessageSecurityException e) {
          success = false;
          errorMessage = "Invalid public key";
        }
      }

      // updateDataEncryptionKeys is called even when no encryption key came. When a key was
      // supplied, USESSOENCRYPT is set to false in the reply.
      if (success) {
        success = machine.updateDataEncryptionKeys(dataEncPublicKey);
        if (!success) {
          errorMessage = "Failed to update key";
        } else if (dataEncPublicKey != null) {
          // If we got a public enc key from the agent then don't send SSO encryption
          reply.setString("USESSOENCRYPT", "false");
        }
      }

      // Thumbprints are stored only when they differ from the stored list.
      if (!sameThumbprints && success) {
        success = machine.updateSslThumbprints(receivedThumbprints);
        if (!success) {
          errorMessage = "Failed to update SSL Thumbprints";
        }
      }

      // Update the Golden Image Public Key
      try {
        // The golden image key step runs whatever the earlier outcome, so its failure can replace
        // an earlier error message.
        if (goldenImagePublicKey != null && !machine.setAsGoldenImage(
            JMSMessageSecurity.stringToPublicKey(goldenImagePublicKey))) {
          success = false;
          errorMessage = "Failed to update the GoldenImagePublic Key";
        }
      } catch (MessageSecurityException messageSecurityException) {
        success = false;
        errorMessage = "Invalid Repairing Public Key received";
      }

      // VMs in pools whose isCpeProvisioned is true also get their customization data in this
      // reply.
      if (machine instanceof VmInformation) {
        VmInformation vmInformation = (VmInformation) machine;
        PoolInformation poolInformation = vmInformation.getPoolInformation();
        if (poolInformation != null && poolInformation.isCpeProvisioned()) {
          populateCustomizationReply(reply, vmInformation);
        }
      }

      // STATUS is set only after all checks, so it reflects every step above.
      reply.setString("STATUS", (success ? "OK" : "ERROR"));
      if (!success) {
        reply.setString("ERRORCODE", "Invalid");
        reply.setString("ERRORMESSAGE", errorMessage);
      }

      // Signed only once every field of the reply has been set.
      JMSMessageSecurity.signWithHandler(reply, wrappedHandler);

      // A closed reply topic is recorded as a failure and not rethrown; any other JMS error goes
      // to the outer catch.
      try {
        producer.send(reply);
      } catch (InvalidDestinationException e) {
        // We assume that the topic has been closed, ignore
        success = false;
        errorMessage = "Response topic closed";
      } catch (JMSException e) {
        if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
          success = false;
          errorMessage = "Response topic closed";
        } else {
          throw e;
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("CHANGEKEY message from " + identity + " result: " + success + " (" + errorMessage + ")");
      }

    } catch (JMSException e) {
      String msg = "Exception while processing CHANGEKEY message: ";
      log.error(msg + e);
      if (log.isDebugEnabled()) {
        log.debug(msg + notification, e);
      }
    } finally {
      // Producer close failures are ignored so they cannot hide the earlier outcome.
      try {
        if (producer != null) {
          producer.close();
        }
      } catch (JMSException e) {
        // Ignore
      }
    }
  }

  /**
   * Used to find the health monitor task when signalling counter resets.
   */
  private static TaskController controller = TaskAccess.getTaskController();

   
   

   private void parseChangeIdNotification(Message notification, TopicSession session)
      throws JMSException
   {
      // Handles a golden image clone reporting its new identity. After routing, signature and
      // matching checks it writes display attributes for the matched VM, waits up to 10 seconds
      // for the machine to appear, and replies with the VM's identity, keys and pool data.
      if (notification instanceof MapMessage) {
         MapMessage mapMsg = (MapMessage) notification;
         MessageProducer producer = null;
         try {
            // When the ACTIVEBROKER key is present, only the broker it names
            // handles the message. Agents that do not send the key are
            // handled by the cluster controller only.
            String activeBroker = mapMsg.getString("ACTIVEBROKER");

            // With ACTIVEBROKER present only the named broker answers; without it only the cluster
            // controller does, so each request is answered once.
            if (activeBroker != null) {
               if (!isPrimaryBrokerForAgent(activeBroker)) {
                  log.trace("CHANGEID: discarded on this CS — agent active broker is {}", new Object[] {activeBroker});
                  return;
               }
               log.debug("CHANGEID: processing on this CS");
            } else if (!taskController.isNodeClusterController()) {
               log.debug("CHANGEID: discarded as this broker is not the Cluster Controller (legacy agent fallback)");
               return;
            }

            String serverDN = Util.normaliseDN(mapMsg.getString("SERVERDN"));
            MachineInformation machineInfo = getMachineInfoByDn(serverDN);
            log.debug("Received Change ID message for {}", new Object[] {serverDN});
            // A DN in the old dc=int form is converted and looked up again before the request is
            // discarded.
            if (machineInfo == null) {
               // an agent may still report a DN in the old "dc=int" form
               String agentServerDn = serverDN;
               if (agentServerDn != null && agentServerDn.endsWith("dc=int")) {
                  serverDN = Util.convertToNewDn(agentServerDn);
                  machineInfo = getMachineInfoByNormalisedDn(serverDN);
               }
               if (machineInfo == null) {
                  log.debug("Unverified CHANGEID message discarded, machine '{}' does not exist", new Object[] {serverDN});
                  return;
               }
            }

            // Only unmanaged machines, the golden image itself, can change identity.
            if (!(machineInfo instanceof UnManagedMachineInformation)) {
               log.debug("Identity change isn't supported for managed machines");
               return;
            }
            UnManagedMachineInformation goldenImage = (UnManagedMachineInformation) machineInfo;

            String machineID = goldenImage.getIdentity();
            WrappedMessageSecurityHandler security = new WrappedMessageSecurityHandler(
               JMSMessageSecurity.getHandler());
            PublicKey pubKey;
            // The request is validated against the stored golden image public key, not the
            // machine's own message key.
            try {
               pubKey = JMSMessageSecurity.stringToPublicKey(goldenImage.getGoldenImagePublicKey());
            }
            catch (Exception e) {
               log.error("Found Invalid Golden Image Public Key");
               return;
            }
            
            if (JMSMessageSecurity.validateAndCheckWithKey(notification, machineID, security, pubKey)) {
               String fqdn = mapMsg.getString("FQDN");
               String publicKey = mapMsg.getString("PUBLIC_KEY");
               String macAddress = mapMsg.getString("MAC");
               String snapshot = mapMsg.getString("SNAPSHOT");
               PublicKey key = null;
               // The agent may supply its own public key; an invalid one raises
               // MessageSecurityException, which is caught and only logged.
               if (publicKey != null && !publicKey.isEmpty()){
                  key = JMSMessageSecurity.stringToPublicKey(publicKey);
                  log.trace("Public Key received from Agent: {}", new Object[] {key});
               }
               // if fqdn exists, extract the hostname by removing the domain name from it,
               // otherwise use fqdn as the host name.
               String hostname = fqdn;
               // Host name is the text before the first dot of the FQDN, so vm1.corp.example gives
               // vm1; an FQDN without a dot is used whole.
               int index = fqdn == null ? -1 : fqdn.indexOf(".");
               if (index != -1) {
                  hostname = fqdn.substring(0, index);
               }
               // Target VM is looked up by MAC address first, then by host name, then by full DNS
               // name, stopping at the first hit.
               MachineInformation matchedMachine = null;
               if (macAddress != null) {
                  matchedMachine = getVmInfoByMacAddress(macAddress);
                  log.debug("CHANGEID: Finding machine by MAC address={}, found: {}",
                     new Object[] {macAddress, matchedMachine != null ? matchedMachine.getNormalizedItemDn() : "null"});
               }
               // then search for machines by host name, followed by fully qualified domain name
               if (matchedMachine == null && hostname != null) {
                  log.debug("CHANGEID: Finding machine by hostname={}", new Object[] {hostname});
                  matchedMachine  = findMachine(hostname);  
               }
               if (matchedMachine == null && fqdn != null) {
                  log.debug("CHANGEID: Finding machine by serverDnsName={}", new Object[] {fqdn});
                  matchedMachine  = findMachine(fqdn);
               }
               if (matchedMachine == null) {
                  log.debug("No machine found for MAC address={}, hostname={}, or serverDnsName={}. Not processing CHANGEID message",
                     new Object[] {macAddress, hostname, fqdn});
                  return;
               }
               // A VM outside any pool is rejected.
               PoolInformation poolInformation = matchedMachine.getPoolInformation();
               if (poolInformation == null) {
                  log.debug("Rejecting the Change ID as VM doesn't belong to any pool");
                  return;
               } 
               if (matchedMachine instanceof VmInformation) {
                  VmInformation vmInfo = (VmInformation) matchedMachine;
                  // Only a VM that is still being customised can take over the identity.
                  if (!vmInfo.isCustomizing()) {
                     log.debug("Not processing CHANGEID message for machine {} as it is not in customizing state", new Object[] {fqdn});
                     return;
                  }
                  boolean sendHostName = false;
                  String overriddenDnsName=null;
                  // For pools whose isCpeProvisioned is true the expected DNS name is written
                  // instead when the agent reported a different one, ignoring case.
                  if (poolInformation.isCpeProvisioned()) {
                     overriddenDnsName = vmInfo.getExpectedDnsName();
                     // If the agent reported a DNS name other than the expected one,
                     // the expected one is used instead.
                     if(!overriddenDnsName.equalsIgnoreCase(fqdn)) {
                        log.trace("Need to send the correct host name: {} as we received incorrect serverDns Name with: {}",
                           new Object[] {vmInfo.getName(), fqdn});
                        sendHostName = true;
                     }
                  }
                  DirContext dirContext = null;
                  // Display attributes and OS version are written through the matched machine. A
                  // failure is logged and the reply is still sent.
                  try {
                     Map<String, String> ldapAttrs = new HashMap<>();
                     ldapAttrs.put("pae-thinproto", "DEFAULT_RDP");
                     // making sure machine is enabled
                     ldapAttrs.put("pae-disabled", "0");
                     // This name is the one displayed for any session
                     ldapAttrs.put("pae-DisplayName",
                        sendHostName ? overriddenDnsName : fqdn);
                     ldapAttrs.put("description",
                        sendHostName ? overriddenDnsName : fqdn);
                     ldapAttrs.put("pae-OSVersion", 
                        goldenImage.getOsVersion());
                     dirContext = ldap.getLdapContext();
                     matchedMachine.updateMachineAttrInLdap(ldapAttrs);
                     log.debug("Updated VM {} attributes", new Object[] {matchedMachine.getNormalizedItemDn()});
                  } catch (Exception e) {
                     String errorMsg = "Exception while updating machine attributes: ";
                     log.error(errorMsg + e);
                     if (log.isDebugEnabled()) {
                        log.debug(errorMsg + notification, e);
                     }
                  } finally {
                     Util.closeContext(dirContext, false);
                  }
                  // populating message security data with the public key received from the agent
                  vmInfo.populateMessageSecurityData(key, vmInfo.getNameValuePairs(), 
                     vmInfo.isSysPrep());

                  // Waits in one-second steps for the machine under the request's DN: sleep,
                  // subtract 1000, look up, and stop after ten steps or as soon as it is found.
                  // Interrupts are logged and the loop goes on; the reply is sent either way.
                  long timeoutPeriod = 10000;

                  MachineInformation machineInfoAfterFlush = null;
                  
                  /*
                   * Wait for machine to appear
                   */
                  do {
                     log.debug("Waiting for new machine to appear");
                     
                     try {
                        Thread.sleep(1000);
                     } catch (InterruptedException e) {
                        log.debug("Interrupted while waiting for machine to appear");
                     }
                     
                     timeoutPeriod -= 1000;
                     
                     machineInfoAfterFlush = getMachineInfoByNormalisedDn(Util.normaliseDN(serverDN));
                     
                  } while (machineInfoAfterFlush == null && timeoutPeriod > 0);
                  
                  if (machineInfoAfterFlush == null) {
                     log.debug("New machine not appeared yet");
                  }
                  else {
                     log.debug("New machine has appeared!");
                  }

                  boolean success = true;
                  String response = "success";

                  // The nonce from the request is echoed so the agent can match the reply.
                  String nonce = mapMsg.getString("NONCE");

                  producer = session.createProducer(mapMsg.getJMSReplyTo());

                  String brokerName = WinAuthUtils.getNetBIOSComputerName();

                  MapMessage returnMsg = session.createMapMessage();
                  returnMsg.setJMSCorrelationID(mapMsg.getJMSMessageID());
                  returnMsg.setJMSType("CHANGEIDREPLY");
                  returnMsg.setString("BROKERNAME", brokerName);
                  returnMsg.setString("NONCE", nonce);
                  // the brokers list carries the current set of brokers
                  returnMsg.setString("BROKERS", PoolManager.GetPoolManager().getVdmServersString());
                  // BROKERS just before carries the current broker list; the AGENT_* fields are
                  // the identity, DN, pool and public key the clone must adopt.
                  returnMsg.setString("AGENT_IDENTITY", matchedMachine.getIdentity());
                  returnMsg.setString("AGENT_SERVER_DN", matchedMachine.getNormalizedItemDn());
                  returnMsg.setString("AGENT_SERVER_POOL_DN", matchedMachine.getServerPoolDn());
                  returnMsg.setString("AGENT_PUBLIC_KEY", matchedMachine.getPublicKey());
                  returnMsg.setString("HOSTNAME", vmInfo.getName());
                  String[] privateKey = matchedMachine.getPrivateKey();
                  // the private key is only sent when the agent did not supply its own public key
                  if (key == null){
                     // The stored private key is sent only when the agent did not supply its own
                     // public key: the first element, or an empty string when the machine has
                     // none.
                     returnMsg.setString("AGENT_PRIVATE_KEY", privateKey==null?"":privateKey[0]);
                  }

                  // NGVC specific: a snapshot request asks the agent to shut down
                  // and schedules the finalize operation.
                  if ("true".equalsIgnoreCase(snapshot)) {
                     // A snapshot request tells the agent to shut down and schedules the finalize
                     // operation for the VM.
                     returnMsg.setString("SHUTDOWN", "SHUTDOWN");
                     vmInfo.scheduleNgvcFinalizeOp();
                  }
                  returnMsg.setString("STATUS", "OK");
                  
                  // Signed after every field is set; a closed reply topic is treated as in
                  // parseChangeKeyNotification.
                  JMSMessageSecurity.signWithHandler(returnMsg, security);
                  try {
                     producer.send(returnMsg);
                  } catch (InvalidDestinationException e) {
                     // response topic is gone
                     success = false;
                     response = "Response topic closed";
                  } catch (JMSException e) {
                     if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                        success = false;
                        response = "Response topic closed";  
                     } else {
                        throw e;
                     }
                  }

                  log.debug("CHANGEID message from {} result: {} ({})", 
                     new Object[] {machineID, success, response});
               }
               else {
                  log.debug("Not processing CHANGEID message for machine {} as it is not an instance of VMInformation", new Object[] {fqdn});
               }
            } else {
               log.warn("CHANGEID message from {} is discarded as it cannot be validated", new Object[] {machineID});
            }
         } catch (JMSException e) {
            String errorMsg = "Exception while processing CHANGEID message: ";
            log.error(errorMsg + e);
            if (log.isDebugEnabled()) {
               log.debug(errorMsg + notification, e);
            }
         } catch (MessageSecurityException e) {
            if (log.isDebugEnabled()) {
               log.debug("Invalid Public Key received from Agent");
            }
         } finally {
            try {
               if (producer != null) {
                  producer.close();
               }
            } catch (JMSException e) {
            }
         }
      }
   }
   
   /**
    * Replies to a VM's post-snapshot customization report with its clone credentials and scripts;
    * only the cluster controller answers, so the reply is sent once.
    */
   private void parseCustomizationNotification(Message notification, TopicSession session) throws JMSException
   {
      if (!(notification instanceof MapMessage)) {
         return;
      }
      
      MapMessage mapMsg = (MapMessage) notification;
      // Customization Message should only be handled by the Controller node
      if (taskController.isNodeClusterController() == false) {
         log.debug("Customization message discarded as broker is not the Cluster Controller");
         return;
      }

      MessageProducer producer = null;
      try {
         String nonce = mapMsg.getString("NONCE");
         String agentIdentity = mapMsg.getString("AGENT_IDENTITY");
         if (agentIdentity == null) {
            log.debug("Machine Identity not received");
            return;
         }
         // the identity is expected in the form "agent/<name>"
         String[] splittedMachineIdentity = agentIdentity.split("/");
         // Identity must have the form agent/<name>, exactly two parts with agent first; the name
         // then gives cn=<name> under OU=Servers plus the base DN.
         if ((splittedMachineIdentity.length != 2) || (!splittedMachineIdentity[0].equals("agent"))) {
            log.debug("Invalid Machine Identity received");
            return;
         }
         String machineDn = Util.dnFromName(splittedMachineIdentity[1], "OU=Servers");
         String dn = machineDn + "," + LdapContextManager.getInstance().getBaseDN();
         MachineInformation machineInfo = DesktopTracker.getInstance().getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
         if (machineInfo == null) {
            log.error("Failed to find machine with Agent Identity={}", new Object[] {agentIdentity});
            return;
         }
         if (!(machineInfo instanceof VmInformation)) {
            log.debug("Machine is not an instance of VmInformation");
            return;
         }
         VmInformation vmInfo = (VmInformation) machineInfo;
         WrappedMessageSecurityHandler security = new WrappedMessageSecurityHandler(
            JMSMessageSecurity.getHandler());
         // Validated with the machine's own stored public key.
         PublicKey pubKey = JMSMessageSecurity.stringToPublicKey(machineInfo.getPublicKey());
         if (!JMSMessageSecurity.validateAndCheckWithKey(notification, machineInfo.getIdentity(), security, pubKey)) {
            log.warn("CUSTOMIZATION message from {} is discarded as it cannot be validated", new Object[] {agentIdentity});
            return;
         }
         String customizationState = mapMsg.getString("CUSTOMIZATION_STATE");
         // Only the postSnapshotting state, in any case, gets a reply.
         if (!VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()
                 .equalsIgnoreCase(customizationState)) {
            log.warn("Customization State is not in a postSnapshot");
            return;
         }
         // Send a reply to the agent
         boolean success = true;
         String response = "success";
         // A JMSException from building the reply, such as a missing machine password, is caught
         // below, so no reply is sent in that case.
         producer = session.createProducer(mapMsg.getJMSReplyTo());
         MapMessage returnMsg = session.createMapMessage();
         buildCustomizationResponse(returnMsg, mapMsg, nonce, vmInfo);
         JMSMessageSecurity.signWithHandler(returnMsg, security);
         try {
            producer.send(returnMsg);
         } catch (InvalidDestinationException e) {
            // response topic is gone
            success = false;
            response = "Response topic closed";
         } catch (JMSException e) {
            if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
               success = false;
               response = "Response topic closed";  
            } else {
               throw e;
            }
         }
               
         log.debug("CUSTOMIZATION message from {} result: {} ({})", new Object[] {agentIdentity, success, response});
      } catch (Exception e) {
         String errorMsg = "Exception while processing CUSTOMIZATION message: ";
         log.error(errorMsg + e);
         if (log.isDebugEnabled()) {
            log.debug(errorMsg + notification, e);
         }
      } finally {
         try {
            if (producer != null) {
               producer.close();
            }
         } catch (JMSException e) {
         }
      }
   }
   
   /**
    * Correlated by the request's message id; NONCE and STATUS OK are set after the customization
    * fields.
    */
   private void buildCustomizationResponse(MapMessage replyMsg, MapMessage mapMsg, String nonce, VmInformation vmInfo) throws JMSException {
      replyMsg.setJMSCorrelationID(mapMsg.getJMSMessageID());
      replyMsg.setJMSType("CUSTOMIZATIONREPLY");
      replyMsg.setString("BROKERNAME", WinAuthUtils.getNetBIOSComputerName());
      populateCustomizationReply(replyMsg, vmInfo);
      replyMsg.setString("NONCE", nonce);
      replyMsg.setString("STATUS", "OK");
   }






    /**
     * Adds the operation type and, for clone-prep VMs or sysprep refreshes, the machine password
     * encrypted for the pool's template key; clone-prep replies also carry domain join data.
     * Script settings are added even when the VM has no name-value pairs.
     */
    private static void populateCustomizationReply(MapMessage reply, VmInformation vmInformation) throws JMSException {
        final Map<String, String> nvps = vmInformation.getNameValuePairs();
        final PoolInformation poolInformation = vmInformation.getPoolInformation();
        if (nvps != null) {
            final boolean isPendingImage = nvps.containsKey("PENDING_IMAGE");
            // A PENDING_IMAGE key switches to the pending image's pool flags, and below to its AD
            // connection spec.
            final Map<String, String> poolFlags = isPendingImage ? poolInformation.getPendingServerPoolFlagsMap() : poolInformation.getServerPoolFlagsMap();

            final String operationType = nvps.get("OPERATION_TYPE");
            final String machinePassword = vmInformation.getMachinePassword();
            final String itVmMac = poolFlags.get("internal-template-mac");
            reply.setString("OPERATION_TYPE", operationType);

            final boolean isSysPrepRefresh = vmInformation.isSysPrep() && "REFRESH_CLONE".equals(operationType);
            final boolean isClonePrep = !vmInformation.isSysPrep();
            // Sysprep VMs get credentials only on REFRESH_CLONE; a non-sysprep VM always needs
            // them, and a missing password throws JMSException so no reply is sent.
            if (isSysPrepRefresh || isClonePrep) {
                if (machinePassword != null) {
                    // Registration name is the template VM's MAC followed by a fixed suffix, so
                    // each template has its own entry in the accessor.
                    final String iceKeyName = itVmMac + "ICe";
                    // releaseLock becomes true only after register succeeds, so unRegister is
                    // never called for a key that was not registered.
                    boolean releaseLock = false;
                    byte[] encPubKeyBytes = Base64.decodeFromString(poolFlags.get("ic-encryption-public-key"));
                    try {
                        wrapKeyAccessor.register(iceKeyName, encPubKeyBytes);
                        releaseLock = true;
                        final EncryptionUtils encryptionUtils = new EncryptionUtils();
                        Credential credential = encryptionUtils.encryptCredentials(vmInformation.getName().toLowerCase(), machinePassword, iceKeyName, poolInformation.useOldCPPairing());
                        reply.setString("WRAPPED_KEY", Base64.encodeToString(credential.getWrappedKey()));
                        // The encrypted password string is turned into UTF-8 bytes and Base64
                        // encoded before it is sent.
                        reply.setString("MACHINE_PASSWORD", Base64.encodeToString(credential.getEncPassword().getBytes(StandardCharsets.UTF_8)));
                    } catch (KeyVaultException | SecurityManagerException e) {
                        log.debug("Unable to encrypt the password using the IC Agent Encryption key");
                        throw new JMSException("Unable to encrypt the machine Password of the clone VM");
                    } finally {
                        if (releaseLock) {
                            wrapKeyAccessor.unRegister(iceKeyName);
                        }
                    }

                    if (isClonePrep) {
                        reply.setString("DCNAME", nvps.get("preferredDcName"));
                        reply.setString("POOLID", poolInformation.getCn());
                        reply.setString("HOSTNAME", vmInformation.getName());
                        AdConfig.AdConnectionSpec adConnectionSpec = isPendingImage? poolInformation.getAdConnectionSpecPendingImage()
                                : poolInformation.getAdConnectionSpec();
                        // A pending image without its own AD spec falls back to the pool's main
                        // spec.
                        adConnectionSpec = adConnectionSpec == null? poolInformation.getAdConnectionSpec() : adConnectionSpec;
                        reply.setString("DOMAINNAME", adConnectionSpec.adConnId.fqdn);
                    }
                } else {
                    throw new JMSException("Machine Password is not set for vm " + vmInformation.getName());
                }
            }
        }

        // Pre- and post-customization scripts are sent only when the pool defines them.
        String postSyncScriptAndParams = poolInformation.getPostSyncScriptAndParams();
        if (postSyncScriptAndParams != null) {
            log.trace("Sending POST_CUSTOMIZATION : {}", postSyncScriptAndParams);
            reply.setString("POST_CUSTOMIZATION", postSyncScriptAndParams);
        }
        String preShutDownScriptAndParams = poolInformation.getPowerOffScriptAndParams();
        if (preShutDownScriptAndParams != null) {
            log.trace("Sending PRE_SHUTDOWN : {}", preShutDownScriptAndParams);
            reply.setString("PRE_SHUTDOWN", preShutDownScriptAndParams);
        }
    }

    /**
     * Wrapper that logs whether the lookup by DNS name found a machine.
     */
    MachineInformation findMachine(String machineDnsName) {
        MachineInformation machine = findMachineWithName(machineDnsName);

        if (machine != null) {
            log.debug("Found machine {} with DNS Name {}", machine.getNormalizedItemDn(), machineDnsName);
        } else {
            log.debug("Did not find machine with DNS name {}", machineDnsName);
        }
        return machine;
    }

    /** Find a machine by its DNS name through the ipHostNumber to DN map. */

    MachineInformation findMachineWithName(String machineDnsName) {
        // Resolves through ipHostNumberToDNMap with a lower-cased key, so only machines recorded
        // there can be found; a null name throws inside the try and gives null.
        MachineInformation machine = null;

        try {
            // Search by machine name
            String machineDN = ipHostNumberToDNMap.get(machineDnsName.toLowerCase());
            if (machineDN != null) {
                machine = getMachineInfoByDn(machineDN);
            }

        } catch (Exception e) {
            log.debug("Exception while searching for machines", e);
        }

        return machine;
    }

    /**
     * Body of the LDAP reader thread. Each pass either does a full poll or applies a batch of
     * queued notifications, then marks the tracker initialised and wakes threads waiting on
     * initialisedGate. Any Throwable is logged and the loop continues unless cancelled.
     */
    private void runLdapReader() {
        try {
            // Tunables are loaded before they are logged and before the queue is first read.
            loadNotificationConfig();

            StringBuilder sb = new StringBuilder();
            sb.append("LDAP notification configuration: ")
                    .append("MaxLDAPNotificationsOutstanding=").append(MaxLDAPNotificationsOutstanding)
                    .append(", LDAPNagleTime=").append(LDAPNagleTime).append("ms")
                    .append(", FullLDAPPollPeriod=").append(FullLDAPPollPeriod).append("ms");
            
            log.info(sb.toString());
            sb = null;

            // The first pass always runs a full poll without waiting for notifications.
            boolean isFirstRun = true;
            long nextFullPoll = 0;
            GlobalConfigData globalConfig;
            try {
                // Snapshot to compare against at each full poll; without a security handler the
                // thread ends here.
                globalConfig = new GlobalConfigData();
            } catch (Exception e) {
                log.fatal("Cannot get global configuration data: " + e.getMessage());
                return;
            }

            for (; !cancelled; ) {
                try {
                    List<LDAPNotification> notifications = new LinkedList<LDAPNotification>();
                    if (!isFirstRun) {
                        // Wait at most until the next full poll is due: due in 4000 ms means poll
                        // waits up to 4000 ms; already overdue gives 0, so only notifications
                        // already queued are taken.
                        long waitTime = nextFullPoll - System.currentTimeMillis();
                        // If the change notifications have started backing up
                        // then still drain all of the ones currently in the
                        // queue but don't wait for any more to arrive.
                        if (waitTime < 0)
                            waitTime = 0;
                        if (log.isTraceEnabled()) {
                            log.trace("Starting notification run: waitTime=" + waitTime);
                        }

                        try {
                            LDAPNotification n = ldapNotifications.poll(waitTime,
                                    TimeUnit.MILLISECONDS);
                            if (n != null) {
                                if (log.isTraceEnabled())
                                    log.trace("LDAP notification: " + n);
                                // After the first notification the reader sleeps LDAPNagleTime and
                                // then drains the rest, so a burst of changes is handled in one
                                // batch.
                                notifications.add(n);
                                // Wait Nagle time for more notifications, and
                                // then drain the notification list.
                                Thread.sleep(LDAPNagleTime);
                                ldapNotifications.drainTo(notifications);
                                if (log.isTraceEnabled())
                                    log.trace("Draining notifications: " + notifications.size());
                            }
                        }
                        catch (InterruptedException ie) {
                            log.debug("Interrupted");
                            // Interrupts come from stop; the loop condition then ends the thread.
                            continue;
                        }
                    }

                    long now = System.currentTimeMillis();

                    // Full poll when it is the first pass, when the wait timed out with nothing
                    // queued, when the deadline passed, or when the queue overflowed. A
                    // notification 2 s into a 300 s period gives a specific poll.
                    boolean fullPoll = isFirstRun || notifications.isEmpty() || now > nextFullPoll || fullLDAPUpdate;
                    // Cleared before the poll starts, so an overflow during the poll causes
                    // another full poll.
                    fullLDAPUpdate = false;
                    // One LDAP context per pass, closed in finally whatever the outcome.
                    LdapContext context = ldap.getLdapContext();
                    try {
                        if (fullPoll) {
                            // Tunables are reloaded at each full poll, so a changed Nagle time or
                            // period takes effect from here.
                            loadNotificationConfig();
                            // The next deadline counts from the start of this poll, not its end.
                            nextFullPoll = now + FullLDAPPollPeriod;
                            log.debug("Performing full poll.");
                            configUpdate = false;
                            try {
                                GlobalConfigData currentGlobalConfig = new GlobalConfigData();
                                // configUpdate is true for the length of pollFullLDAP when the
                                // settings changed, or on the first pass.
                                if (!currentGlobalConfig.isEqual(globalConfig) || isFirstRun) {
                                    configUpdate = true;
                                    globalConfig = currentGlobalConfig;
                                }
                            } catch (Exception e) {
                                log.error("Cannot update global configuration data: " + e.getMessage());
                            }
                            try {
                                // A failed full poll is only logged; the pass still ends and marks
                                // the tracker initialised. Expired AGENTINFO entries are cleaned
                                // up after each full poll.
                                pollFullLDAP(context);
                            } catch (Exception e) {
                                log.warn("Problem encountered during full LDAP poll: " + e.getMessage());
                                log.debug("Problem encountered during full LDAP poll", e);
                            }
                            // Keep invalidating timed out pending messages
                            pendingAgentInfoMessages.cleanUp();
                            configUpdate = false;

                            if (log.isDebugEnabled()) {
                                log.debug("Full poll completed, next one scheduled for: " +
                                        new Date(nextFullPoll));
                            }
                        } else {
                            // A batch of notifications reads only the entries named in it.
                            pollSpecificLDAP(context, notifications);
                        }
                    } finally {
                        Util.closeContext(context, false);
                    }

                    isFirstRun = false;
                    // Set after the first pass, even when its full poll failed, so waitTillReady
                    // does not block forever on a broken directory.
                    deskTopTrackerInitialised = true;
                    synchronized (initialisedGate) {
                        initialisedGate.notifyAll();
                    }
                } catch (Throwable t) {
                    // Errors while cancelling end the thread quietly.
                    if (cancelled) {
                        log.debug("Error in LDAP reader while cancelling: " + t, t);
                        return;
                    } else {
                        log.error("Unexpected error in LDAP reader: " + t);
                        log.debug("Unexpected error in LDAP reader: " + t, t);
                    }
                }
            }
        } finally {
            log.info("LDAP reader is terminating");
        }
    }

    /**
     * Folds the batch into add-or-modify and delete sets per category, with the last notification
     * for a DN winning: AddModify then Delete for one server leaves it only in deleteServers.
     */
    protected void pollSpecificLDAP(DirContext context,
                                    List<LDAPNotification> notifications)
            throws Exception {
        // Search time taken before any read, so deleteMissingServers can judge machines created
        // locally after it.
        Long searchTime = TimeUtil.getElapsedTimeMillis();
        Set<String> addModifyPools = new HashSet<String>();
        Set<String> deletePools = new HashSet<String>();
        Set<String> addModifyServers = new HashSet<String>();
        Set<String> deleteServers = new HashSet<String>();
        Map<String, String> dnToDenormalizedDNMap = new HashMap<String, String>();

        for (LDAPNotification n : notifications) {
            // For pools the original DN is recorded so a pool created from this notification keeps
            // it.
            if (LDAPNotification.ChangeCategory.ServerGroups == n.changeCategory) {
                // Remember the denormalized DN for the pool update.
                dnToDenormalizedDNMap.put(n.Dn, n.denormalizedDN);
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    addModifyPools.add(n.Dn);
                    deletePools.remove(n.Dn);
                } else {
                    deletePools.add(n.Dn);
                    addModifyPools.remove(n.Dn);
                }
            } else if (LDAPNotification.ChangeCategory.ThinApplications == n.changeCategory) {
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    VDIContext defaultCtx = null;
                    try {
                        defaultCtx = VDIContextFactory.defaultVDIContext();
                        Desktop rdsDesktop = AdamDesktopManager.getInstance().getByDN(defaultCtx,
                                n.Dn);
                        if (rdsDesktop != null && rdsDesktop.getPoolDN() != null) {
                            String poolDnDenormalized = rdsDesktop.getPoolDN();
                            String poolDnNormalized = Util.normaliseDN(poolDnDenormalized);
                            dnToDenormalizedDNMap.put(poolDnNormalized, poolDnDenormalized);
                            addModifyPools.add(poolDnNormalized);
                        } else {
                            log.trace("For Desktop application notification application not found or has no server pool DN; ignoring.");
                        }
                    } catch (Exception e) {
                        log.trace("For Desktop application notification application not found or has no server pool DN; ignoring.", e);
                    } finally {
                        if (defaultCtx != null) {
                            VDIContext.release(defaultCtx);
                        }
                    }
                } else {
                    // Application deletes are dropped rather than treated as server deletes.
                    log.trace("Ignoring " + LDAPNotification.ChangeCategory.ThinApplications + " delete notification so it is not processed as a server change");
                }
            } else {
                if (LDAPNotification.ChangeType.AddModify == n.changeType) {
                    addModifyServers.add(n.Dn);
                    deleteServers.remove(n.Dn);
                } else {
                    deleteServers.add(n.Dn);
                    addModifyServers.remove(n.Dn);
                }
            }
        }
        int numberOfModifiedServers = addModifyServers.size();
        if(log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Handling ").append(notifications.size()).append(" LDAP notifications. Categories: AddModifyPool:")
                .append(addModifyPools.size()).append(", addModifyServer:")
                .append(numberOfModifiedServers).append(", deletePools:")
                .append(deletePools.size()).append(", deleteServers:")
                .append(deleteServers.size());
            log.debug(sb.toString());
        }

        List<PoolInformation> inconsistentPools = new LinkedList<PoolInformation>();
        try {
            // Pools whose configuration changed return their servers, which are then read again
            // with the other servers.
            Set<String> serversModifiedForPool = updatePoolsFromLDAP(context, addModifyPools,
                    deletePools, inconsistentPools, dnToDenormalizedDNMap);
            if (log.isDebugEnabled()) {
                if(!serversModifiedForPool.isEmpty())
                    log.debug("Handling an extra " + (serversModifiedForPool.size() - numberOfModifiedServers) + " server(s) due to pool modification(s).");
            }
            addModifyServers.addAll(serversModifiedForPool);
            updateServersFromLDAP(context,
                    addModifyServers,
                    deleteServers);
            // Deletes run after the updates, so entries an update found missing are deleted in the
            // same pass.
            deleteMissingServers(deleteServers, searchTime);
            deleteMissingPools(deletePools);
        } finally {
            // Start the pools back up so no worries caused by
            // interruption
            for (PoolInformation p : inconsistentPools) {
                p.setConsistent(true);
            }
        }
    }

    /**
     * Returns the item DNs of the servers in the modified pools whose pool configuration
     * changed, so that those servers are read again as well.
     */
    protected Set<String> updatePoolsFromLDAP(DirContext context,
                                                                 Set<String> modifiedPools,
                                                                 Set<String> missingPools,
                                                                 List<PoolInformation> inconsistentPools,
                                                                 Map<String, String> dnToDenormalizedDNMap) throws Exception {
        // Returns the normalised DNs of every machine in a pool whose configuration changed; a
        // pool missing from LDAP is moved to missingPools.
        Set<String> outOfSyncServers = new HashSet<String>();
        for (String dn : modifiedPools) {
            try {
                String rdn = Util.dnToRdn(dn, context.getNameInNamespace());
                try {
                    Attributes a = context.getAttributes(rdn);
                    // If the pool is still in the tables, make sure that it is
                    // inconsistent *before* we start to update it so no other
                    // threads try to use it while it is out of date.
                    PoolInformation poolInformation = poolNameMap.get(dn);
                    if (poolInformation != null) {
                        poolInformation.setConsistent(false);
                        inconsistentPools.add(poolInformation);
                    }
                    PoolInformation updated = updatePoolFromLDAP(poolInformation, dn, a, false, dnToDenormalizedDNMap.get(dn));
                    // A pool created here is also listed so it is made consistent afterwards.
                    if (poolInformation == null && updated != null)
                        inconsistentPools.add(updated);

                    // A configuration change invalidates every machine in the pool; each is told
                    // and read again.
                    if (updated != null && updated.isPoolConfigChanged()) {
                        Set<MachineInformation> machines = updated.getMachines();
                        for (MachineInformation machine : machines) {
                            machine.poolConfigChanged();
                            outOfSyncServers.add(machine.getNormalizedItemDn());
                        }
                    }
                } catch (NameNotFoundException nnfe) {
                    if(log.isDebugEnabled()) {
                        log.debug("Pool no longer found, converting to a delete: " + dn);
                    }
                    // Queue this one to be handled as a delete
                    missingPools.add(dn);
                }
            } catch (Exception e) {
                // A failing pool is logged and the rest are still processed.
                String msg = "Failed to update pool from LDAP: " + dn + ": " + e;
                log.warn(msg);
                if(log.isDebugEnabled()) {
                    log.debug(msg, e);
                }
            }
        }
        return outOfSyncServers;
    }

    protected void updateServersFromLDAP(DirContext context,
                                                        Set<String> modifiedServers,
                                                        Set<String> missingServers) throws Exception {
        List<String> skippedServers = new LinkedList<String>();
        // Read number taken once before any read. A machine whose change number is higher was
        // changed locally after this point and is skipped instead of overwritten.
        long readChangeNumber = getNextChangeNumber();
        for (String dn : modifiedServers) {
            try {
                String rdn = Util.dnToRdn(dn, context.getNameInNamespace());
                try {
                    Long searchTime = TimeUtil.getElapsedTimeMillis();
                    Attributes machine = context.getAttributes(rdn);
                    updateServerFromLDAP(dn, machine, readChangeNumber, searchTime, skippedServers, false);
                } catch (NameNotFoundException nnfe) {
                    if(log.isDebugEnabled()) {
                        log.debug("Machine no longer found, converting to a delete: " + dn);
                    }
                    // Queue this one to be handled as a delete
                    missingServers.add(dn);
                }
            } catch (Exception e) {
                String msg = "Failed to update machine from LDAP: " + dn + ": " + e;
                log.warn(msg);
                if(log.isDebugEnabled()) {
                    log.debug(msg,e);
                }
            }
        }
        // Skipped servers are queued again as AddModify so a later pass reads them after the local
        // change.
        for(String dn : skippedServers) {
            ldapNotifications.add(new LDAPNotification(dn, LDAPNotification.ChangeType.AddModify, LDAPNotification.ChangeCategory.Servers));
        }
    }

    // Try to delete servers
    protected void deleteMissingServers(Set<String> missingServers, Long searchTime) {
        // A machine created locally and not yet written to LDAP is kept even though LDAP has no
        // entry for it.
        MachineInformation mInfo;
        for (String missingServerDn : missingServers) {
            mInfo = machineNameMap.get(missingServerDn);
            if(mInfo == null) {
                continue;
            }
            if (mInfo.isLocalNotInLDAP(searchTime)) {
                if (log.isTraceEnabled()) {
                    log.trace("The Machine/VM " + mInfo.getNormalizedItemDn() + " isn't in LDAP. Skipping the onDeleted()");
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Handling deleted server: " + missingServerDn);
            }
            // When the local partition is in use and an unmanaged machine's old dc=int entry
            // disappears while the converted DN is already tracked, its unregister-on-delete mark
            // is cleared before onDeleted runs.
            if (LdapPartitionUtil.getInstance().isHznLocalPartition() && (mInfo instanceof UnManagedMachineInformation) && missingServerDn.endsWith("dc=int")) {
                String newDn = Util.convertToNewDn(missingServerDn);
                MachineInformation newDNInfo = machineNameMap.get(newDn);
                if (newDNInfo != null) {
                     ((UnManagedMachineInformation) mInfo).setMarkedForUnregisterOnDelete(false);
                }
            }
            mInfo.onDeleted();
        }
    }

    // Try to delete pools
    protected void deleteMissingPools(Set<String> missingPools) {
        // Only pools still in the map are deleted; onDeleted on the pool does the removal.
        for (String missingPoolDn : missingPools) {
            PoolInformation poolInfo  = poolNameMap.get(missingPoolDn);
            if(poolInfo == null) {
                continue;
            }
            if(log.isDebugEnabled()) {
                log.debug("Pool no longer in LDAP, handling deletion: " + missingPoolDn);
            }
            poolInfo.onDeleted();
        }
    }

    /**
     * The machine is in the map before a deferred AGENTINFO is replayed, so the replay's lookup
     * finds it. The DN must be normalised, since the pending cache is keyed that way.
     */
    private void putMachine(String machineDn, MachineInformation machineInformation) {
        MachineInformation previousMachineInformation = machineNameMap.put(machineDn, machineInformation);
        if (log.isTraceEnabled() && (null == previousMachineInformation)) {
            log.trace("Added new MachineInformation for " + machineDn);
        }
        // Read and invalidated separately; the replay runs after the entry is gone, so a replay
        // that fails is not attempted again.
        Message deferredAgentInfo = pendingAgentInfoMessages.getIfPresent(machineDn);
        pendingAgentInfoMessages.invalidate(machineDn);
        if (deferredAgentInfo != null) {
            log.debug("Replaying deferred AGENTINFO for {}",machineDn);
            parseAgentInfoMessage(deferredAgentInfo);
        }
    }

    /**
     * Only machines in pools of the two provisioning kinds checked here, and with an ipHostNumber,
     * are put in the host map, under its lower-cased form.
     */
    private void putMachineInIpHostNumberMap(String machineDN, String ipHostNumber, MachineInformation machineInformation){
        PoolInformation poolInformation = machineInformation.getPoolInformation();
        if(poolInformation != null && (poolInformation.isAwsProvisioned() || poolInformation.isCpeProvisioned()) && ipHostNumber != null){
            ipHostNumberToDNMap.put(ipHostNumber.toLowerCase(), machineDN);
        }
    }

    /**
     * Copies the set under its monitor so callbacks can register or unregister while being
     * notified, without holding the lock during the calls.
     */
    private Set<INotify> copyCallbacks() {
        synchronized (callbacks) {
            return new HashSet<INotify>(callbacks);
        }
    }

    /**
     * Returns the set it notified, so notifySyncDone reaches exactly the same subscribers even if
     * others register during the poll.
     */
    private Set<INotify> notifySyncStarted() {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for (INotify callback : localCallbacks) {
                callback.syncStarted();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Sync started");
        }
        return localCallbacks;
    }

    /**
     * Called with the set from notifySyncStarted.
     */
    private void notifySyncDone(Set<INotify> syncStartedSubscribers) {
        if (null != syncStartedSubscribers) {
            for (INotify callback : syncStartedSubscribers) {
                callback.syncDone();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Sync done");
        }
    }

    /**
     * Each update or creation of a machine reaches all current INotify subscribers.
     */
    private void notifyUpdateMachine(MachineInformation machineInformation) {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for (INotify callback : localCallbacks) {
                callback.updateMachine(machineInformation);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Update machine: " + machineInformation.getNormalizedItemDn());
        }
    }



 
    
    
    /** lock for drivers */
    /** lock for controllers*/
    
    
    
    /**
     * the interval between lookups, in milliseconds
     */
    
    /**
     * the timeout, in milliseconds, for a request
     * to list all sessions
     */
        
    
    /** true to cancel all ldap access and exit */
        
    /**
     * Gate used to trigger the session reader to start its periodic polling loop.
     * The session reader waits here on its first run and then awaits
     * {@link #thumbprintReadyLatch} (if set) before sending its first session poll.
     */

    /**
     * Latch that is released once the initial router thumbprint broadcast to the
     * desktop agents completes. {@code null} when no latch is active, in which case
     * the session reader does not wait.
     */

    

    /**
     * Notifies the UI of the removal of a machine and deletes it from relationship
     * @param machineInformation The machine that is to be removed
     */
    private void notifyDeleteMachine(MachineInformation machineInformation) {
        // Subscribers are told after the machine has left machineNameMap.
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.deleteMachine(machineInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Delete machine: " + machineInformation.getNormalizedItemDn());
        }
    }

    /**
     * Add a pool to the tracker. Must be called when pool information has been set - or as soon as possible
     *
     * @param poolDn The pool dn
     * @param poolInformation The {@link PoolInformation} instance to add
     */
    private void putPool(String poolDn, PoolInformation poolInformation) {
        // Also used before a new pool's attributes are applied, so others find and reuse the
        // instance instead of creating a second one.
        PoolInformation previousPoolInformation = poolNameMap.put(poolDn, poolInformation);

        if (log.isDebugEnabled() && null == previousPoolInformation) {
            log.debug("Added new PoolInformation for " + poolDn);
        }
    }
    
    /**
     * Maps every MAC to the pool, replacing an earlier mapping of the same MAC.
     */
    public void putMacToPoolInfoMapping(String[]macAddresses, PoolInformation poolInformation) {
        for (String macAddress : macAddresses) {
            macToPoolInfoMap.put(macAddress, poolInformation);
        }
    }
    
    /**
     * Removes exactly the given keys; case is not changed.
     */
    public void removeMacToPoolMapping(String[]macAddresses) {
        for (String macAddress : macAddresses) {
            macToPoolInfoMap.remove(macAddress);
        }
    }
    
    /**
     * Stores the MACs as given; see macToVmInfoMap for the case rule.
     */
    public void putMacToVmInfoMapping(List<String>macAddresses, VmInformation vmInformation) {
        for (String macAddress : macAddresses) {
            macToVmInfoMap.put(macAddress, vmInformation);
        }
    }

    // we assume here also the agent sends mac-addresses always in the same formatting, i.e. think by default in uppercase mode
    public PoolInformation getPoolInfoByMacAddress(String macAddress) {
        // Exact-match lookup; the stored and asked forms must have the same case.
        return macToPoolInfoMap.get(macAddress);
    }
    
    /**
     * Lower-cases the asked MAC before the lookup.
     */
    public VmInformation getVmInfoByMacAddress(String macAddress) {
        return macToVmInfoMap.get(macAddress.toLowerCase());
    }
    
    
    /**
     * Removes exactly the given keys, without case change.
     */
    public void removeVmInfoByMacAddress(List<String>macAddresses) {
        for (String macAddress : macAddresses) {
            macToVmInfoMap.remove(macAddress);
        }
    }

    /**
     * Notifies the UI that pool information has been updated
     * @param poolInformation The pool instance
     */
    private void notifyUpdatePool(PoolInformation poolInformation) {
        // Each pool update reaches all current INotify subscribers.
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.updatePool(poolInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Update pool: " + poolInformation.getNormalizedItemDn());
        }
    }

    /**
     * Notifies the UI of the removal of a pool and deletes it from relationship
     * @param poolInformation The pool that is to be removed
     */
    private void notifyDeletePool(PoolInformation poolInformation) {
        // Subscribers are told after the pool has left poolNameMap.
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.deletePool(poolInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Delete pool: " + poolInformation.getNormalizedItemDn());
        }
    }

    /**
     * updates the pool information from LDAP.
     *
     * @param poolInformation The pool instance to update
     * @param poolDn The pool dn
     * @param attributes The attribute set to update the pool from
     * @param isFullPoll true when called from a full LDAP poll
     * @param denormalizedPoolDN The pool dn as read from LDAP
     * @throws Exception Standard exceptions
     */
    protected PoolInformation updatePoolFromLDAP(PoolInformation poolInformation, String poolDn,
            Attributes attributes, boolean isFullPoll, String denormalizedPoolDN) throws Exception {
        // Creates the pool when unknown, applies the attributes and notifies subscribers. A single
        // notification also rescans the pool's member list, since members added to it are not
        // visible from the change itself.
        if (log.isDebugEnabled() && !isFullPoll) {
            log.debug("Update pool from LDAP notification: " + poolDn);
        }

        // A new pool is put in the map before its attributes are applied, so a concurrent creator
        // finds and reuses it.
        if(poolInformation == null) {
            poolInformation = new PoolInformation(this, poolDn, denormalizedPoolDN);

            // Add non-consistent pool to map to prevent others from creating the same info
            putPool(poolDn, poolInformation);
        }

        poolInformation.applyLdapChanges(attributes);

        // During a full poll all machines are read from LDAP anyway, so the pool is only
        // rescanned for new machines on a single notification.
        if (!isFullPoll) {
            // Skipped during a full poll, which reads every machine anyway.
            rescanLdapPoolObjectForNewMachines(poolInformation, poolDn);
        }

        notifyUpdatePool(poolInformation);

        return poolInformation;
    }

    /**
     * Update a server from LDAP.
     *
     * @param serverDn The server dn
     * @param entry The attributes to update from
     * @param readChangeNumber The change number read before scanning LDAP
     * @param searchTime The elapsed time in milliseconds at which the search was made
     * @param skippedServers A list to fill with servers that are locally newer (this will prompt additional actions)
     * @param isFullPoll true when called from a full LDAP poll
     * @throws Exception Standard exceptions
     */
    protected void updateServerFromLDAP(String serverDn, Attributes entry, long readChangeNumber,
            Long searchTime, List<String> skippedServers, boolean isFullPoll)
            throws Exception {
        // Updates a known machine unless it was changed locally after the read began, or creates a
        // VmInformation or UnManagedMachineInformation from the entry. skippedServers may be null,
        // as in a full poll.
        if (log.isDebugEnabled() && !isFullPoll) {
            log.debug("Update server from LDAP notification: " + serverDn);
        }
        
        // Check if the server or vm is already in the Map
        if (machineNameMap.containsKey(serverDn)) {
            // Pull out the current (local) machine information
            MachineInformation theMachine = machineNameMap.get(serverDn);
            // Machine monitor first, then the counter monitor, so a local update holding either
            // cannot interleave with this check.
            if( theMachine != null )
            synchronized (theMachine) {
                // Read number 40 with local change number 42 is skipped; 40 or lower lets the LDAP
                // values win.
                synchronized(updateChangeNumber) {
                    // Check if the machine has been updated locally more recently than the LDAP values
                    // Return if yes, and add to a list to update LDAP.
                    if (theMachine.getChangeNumber() > readChangeNumber) {
                                            	
                        log.debug("Skip updating from LDAP as local machineInfo has been updated more recently. Will retry.");
                        if ( null != skippedServers ) {
                            skippedServers.add(serverDn);
                        }
                        
                    }
                    else {
                    	// if entry is not in LDAP, we can assume that server is not our server anymore. Skip all updates and do not try to update ldap at all
                    	if ( theMachine.isLocalNotInLDAP( searchTime ) ) {
                    		if( log.isDebugEnabled() ) {
                    			log.debug("The Machine/VM " + theMachine.getNormalizedItemDn() + " isn't in LDAP. Skipping the onLdapUpdate(). Will retry." );
                    		}
                    		if ( null != skippedServers ) {
                    			skippedServers.add(serverDn);
                    		}
                    	}
                    	else {
	                        // Applies the entry, refreshes the host map and notifies subscribers,
	                        // all under the machine's monitor.
	                        theMachine.onLdapUpdate(entry);
	                       
	                        putMachineInIpHostNumberMap(theMachine.getNormalizedItemDn(),theMachine.getIpHostNumber(), theMachine);
	
	                        // Notify the caller of the new/updated machine
	                        notifyUpdateMachine(theMachine);
                    	}
                    }
                }
            }
        }
        else {
            // Construct new machine information instance
            MachineInformation theMachine;
            
            // Entries with object class pae-VM become VMs; any other entry becomes an unmanaged
            // machine.
            if( Util.hasObjectClass(entry, "pae-VM") ) {
                theMachine = new VmInformation(this, serverDn);
            }
            else {
                theMachine = new UnManagedMachineInformation(this, serverDn);
            }
                        
            // A new machine is added only when onLdapUpdate accepts the entry.
            if (theMachine.onLdapUpdate(entry) ) {
	            if ( log.isDebugEnabled() ) {
	                String className = theMachine.getClass().getSimpleName();
	                log.debug("Added new " + className + " for " + serverDn);
	            }
	            
	            // Add new machine to the server name map
	            putMachine(theMachine.getNormalizedItemDn(), theMachine);
	            putMachineInIpHostNumberMap(theMachine.getNormalizedItemDn(),theMachine.getIpHostNumber(), theMachine);

	            // Notify the caller of the new machine
	            notifyUpdateMachine(theMachine);

            } else if (log.isDebugEnabled() ) {
                String className = theMachine.getClass().getSimpleName();
                log.debug("Not adding new " + className + " for " + serverDn);
            }
        }
    }

    /**
     * Preforms the full poll of pool and servers. This takes care
     * of correct pool and server cross references.
     * @param context ldap context
     * @throws Exception Standard exceptions
     */
    protected void pollFullLDAP(LdapContext context) throws Exception {
    	// Reads every pool and machine from LDAP, updates or creates them, and deletes whatever
    	// LDAP no longer returns. All pools are inconsistent during the poll, and syncStarted and
    	// syncDone bracket it.
    	Set<INotify> syncStartedSubscribers = notifySyncStarted();
    	//Set new poolInformation instances into inconsistent state
        for (PoolInformation pi : poolNameMap.values()) {
            pi.setConsistent(false);
        }
    	try {
            // Start with all known pools and servers; whatever is not found in LDAP
            // is deleted at the end of the poll.
            Set<String> currentPoolDns = new HashSet<>();
            // DNs still in these sets after the scan were not returned by LDAP and are deleted:
            // known pools {p1, p2} with LDAP returning only p1 deletes p2.
            Set<String> currentServerDns = new HashSet<>();
            currentPoolDns.addAll(poolNameMap.keySet());
            currentServerDns.addAll(machineNameMap.keySet());
            
            // VMs are only searched for when at least one pool exists.
            String searchString = "(objectClass=pae-ServerPool)";
            // With no pools only physical machines are searched; the filter is widened to VMs as
            // well as soon as one pool is found.
            String machineSearchString = "(objectClass=pae-PM)";
            SearchControls controls = new SearchControls();
            // Null returning attributes asks for all attributes; one-level scope covers direct
            // children of the container only.
            controls.setReturningAttributes(null);
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            // Get a list of all pools
            ProfilingLog.Message prof =
                    ProfilingLog.beginMessage("LDAPSearch", searchString, "ou=Server Groups");
            NamingEnumeration<SearchResult> poolQuery = context.search("ou=Server Groups", searchString, controls);
            prof.finishAndLog(profiling);

            int poolCount = 0;

            //Loop through the pool entries and initiate the pool information instance
            if (poolQuery != null && poolQuery.hasMoreElements()) {
                machineSearchString = "(|(objectClass=pae-VM)(objectClass=pae-PM))";
                while (poolQuery.hasMoreElements()) {
                    poolCount++;
                    String poolDn = "unknown";
                    try {
                        // Find the next pool, and if present
                        SearchResult searchResult = poolQuery.next();
                        
                        String denormalizedPoolDN = searchResult.getNameInNamespace();
                        poolDn = Util.normaliseDN(denormalizedPoolDN);
                        // Removing from the set marks the pool as still in LDAP.
                        if (!currentPoolDns.remove(poolDn)) {
                            log.debug("Pool " + poolDn + " not in maps");
                        }
                       
                        // Determine if the pool information instance is already present
                        PoolInformation poolInfo = poolNameMap.get(poolDn);

                        // update / add a new pool entry
                        updatePoolFromLDAP(poolInfo, poolDn, searchResult.getAttributes(), true, denormalizedPoolDN);
                    } catch (Exception e) {
                        // A pool that failed to update is removed from the set too, so an error
                        // never deletes it.
                        currentPoolDns.remove(poolDn);
                        String msg = String.format("Unexpected error while updating pool entry for %s: %s", poolDn, e.getMessage());
                        log.error(msg, e);
                    }
                }
            }

        log.debug("Full poll pool count: " + poolCount);  
       
       // One read number for the whole machine scan, taken after the pools are done.
       long readChangeNumber = getNextChangeNumber();

        controls = new SearchControls();
        controls.setReturningAttributes(null);
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            Long searchTime = TimeUtil.getElapsedTimeMillis();
            
            // Add paging control
            PagedResultsControl pagedControl = new PagedResultsControl(ldapQueryPageSize, true);
            // Paged search: page size ldapQueryPageSize, with the first control marked critical.
            context.setRequestControls(new Control[]{pagedControl});
            
            // Get all machines
            int machineCount = 0 ;
            // Loop using paging until requestControls return a null cookie (all entries read)
            byte[] cookie;
            // Each page returns a cookie that is sent back in a new control; a null cookie means
            // the last page. 5000 machines at 2000 per page take three searches.
            do{
                prof = ProfilingLog.beginMessage("LDAPSearch", machineSearchString, "OU=Servers");
                NamingEnumeration<SearchResult> serverQuery = context.search("OU=Servers", machineSearchString, controls);
                prof.finishAndLog(profiling);
                
                //Find all servers in LDAP. If pool members are not in LDAP pool information will not work as it
                // won't know what servers are in the pool.
                //Loop through all of them and update them based on their information in LDAP.
                while (serverQuery != null && serverQuery.hasMoreElements()) {
                    machineCount++;
                    String serverDn = "unknown";
                    try {
                        // Find the next machine, and if present
                        SearchResult searchResult = serverQuery.next();
                        Attributes entry = searchResult.getAttributes();
                        serverDn = Util.normaliseDN(searchResult.getNameInNamespace());
                        if (!currentServerDns.remove(serverDn)) {
                            log.debug("Server " + serverDn + " not in maps");
                        }
                       
                        // update / add a new server entry
                        updateServerFromLDAP(serverDn, entry, readChangeNumber, searchTime, null, true);
                    } catch (Exception e) {
                    	// A machine that failed to update is kept out of the delete set.
                    	currentServerDns.remove(serverDn);
                        String msg = String.format("Unexpected error while updating machine entry for %s: %s", serverDn, e.getMessage());
                        log.error(msg, e);
                    }
                }
                
                cookie = extractPaginationCookie(context.getResponseControls());
                context.setRequestControls(new Control[]{
                        new PagedResultsControl(ldapQueryPageSize, cookie, Control.CRITICAL)
                    });
                
            }
            while( cookie != null );
            log.debug("Full poll machine count: " + machineCount); 
                      
            // Remove servers which no longer exist
            deleteMissingServers(currentServerDns, searchTime);
            
            // Remove pools which no longer exist
            deleteMissingPools(currentPoolDns);
    	}
    	finally {
    		//Set all pools to inconsistent -> consistent state
	    	for (PoolInformation pi : poolNameMap.values()) {
	            // Every pool in the map is set consistent, whether the poll ended normally or not.
	            pi.setConsistent(true);
	        }
    	}
    	// Reached only when the poll completed without throwing.
    	notifySyncDone(syncStartedSubscribers);
    }

    /**
     * Extracts the pagination cookie from the response control to be used in subsequent paginated requests.
     * @param controls the response controls of the last request
     * @return byte array with cookie, null if that response control doesn't contain a cookie.
     */
    public static byte[] extractPaginationCookie(Control[] controls) {
        // Null controls or no paged results control give null, which ends the paging loop.
        if (controls == null) {
            return null;
        }
        for (Control control : controls) {
            if (control instanceof PagedResultsResponseControl) {
                return ((PagedResultsResponseControl)control).getCookie();
            }
        }
        return null;
    }
    
    
    /**
     * When an LDAP notification occurs on a pool, it is not possible now to see
     * what has been added to the member DNs. This method performs a explicit scan on
     * the information in LDAP of the pool entry, and adds any missing machines to
     * to the pool information.
     *
     * @param poolInfo The pool information instance to update
     * @param poolDn The pool dn
     * @throws Exception Standard exceptions
     */
    protected void rescanLdapPoolObjectForNewMachines(PoolInformation poolInfo, String poolDn) throws Exception {
        // Reads from LDAP any member DN of the pool that the pool does not yet hold as a machine.
        // The pool's read lock covers only the copy of its state, not the LDAP reads.
        Set<String> memberDns = new HashSet<>();
        if (log.isTraceEnabled()) {
            log.trace("Performing explicit scan on " + poolDn);
        }

        // Fill list with machine dns present in pool
        if (!poolInfo.lockForRead()) {
            // Without the read lock the rescan cannot trust the member list, so it throws instead
            // of continuing.
            log.fatal("Unable to acquire read lock on pool " + poolInfo.getNormalizedItemDn());
            throw new Exception("Unable to acquire read lock on pool " + poolInfo.getNormalizedItemDn());
        }

        Set<MachineInformation> allMachinesInPoolInfo;
        try {
            allMachinesInPoolInfo = poolInfo.getMachines();
            memberDns.addAll(poolInfo.getMemberDns());
        }
        finally {
            poolInfo.releaseReadLock();
        }

        // Get a set of all normalized dns for pool
        Set<String> knownMachines = new HashSet<>();
        // Known members are compared by normalised DN against the member list.
        for(MachineInformation machineInfo:allMachinesInPoolInfo) {
            knownMachines.add(machineInfo.getNormalizedItemDn());
        }

        // Read every member that is not yet known from LDAP
        DirContext context = ldap.getLdapContext();
        try {
            for(String possibleNewFoundMachine : memberDns) {
                if (!knownMachines.contains(possibleNewFoundMachine)) {
                    if ( log.isTraceEnabled() ) {
                        log.trace("Machine " + possibleNewFoundMachine + " needs to be added to poolinfo for " + poolDn);
                    }
                    // A fresh read number per machine, so a local change made before this read is
                    // not skipped.
                    long readChangeNumber = getNextChangeNumber();

                    // Calculate the relative machine DN
                    String rdn = Util.dnToRdn(possibleNewFoundMachine, context.getNameInNamespace());

                    try {
                        // Read full machine details for the machine and update
                        Long searchTime = TimeUtil.getElapsedTimeMillis();
                        Attributes machine = context.getAttributes(rdn);
                        updateServerFromLDAP(possibleNewFoundMachine, machine, readChangeNumber, searchTime, null, false);
                    }
                    catch (NameNotFoundException e) {
                        if(log.isDebugEnabled()) {
                            log.debug("Machine not found in ldap (update not performed): " + possibleNewFoundMachine);
                        }
                    }
                }
            }
        }
        finally {
            Util.closeContext(context, false);
        }
    }

   
    
    /**
     * Runs the agent session reader. The reader is run by this class
     * as the session infomation is stored under the locked MachineInfo
     * class and can allow for an update.
     */
    private void runSessionReader() {
        // Body of the session thread. After the first LDAP cycle it asks every known agent for its
        // sessions at each sweep and feeds the replies to each machine; it also marks async
        // reporters offline when their reports stop.
        try {
            boolean isFirstRun = true;
            // Loads the poll interval, request timeout and dump interval before the loop.
            loadSessionReaderConfigFromLdap();

            {
                StringBuilder sb = new StringBuilder();

                sb.append("Session reader loop configuration: ");
                sb.append("SESSION_POLL=");
                sb.append(SESSION_POLL);
                sb.append("ms, ");
                sb.append("SESSION_LIST_REQUEST_TIMEOUT=");
                sb.append(SESSION_LIST_REQUEST_TIMEOUT);
                sb.append("ms, ");
                sb.append("SESSION_POLL_COUNT=");
                sb.append(SESSION_POLL_COUNT_INTERVAL);

                log.info(sb.toString());
                sb = null;
            }

            // Counts sweeps for the periodic status dump.
            int sessionPollCount = 0;
            while (!this.cancelled) {
                try {
                    try {
                        // Later sweeps sleep SESSION_POLL first; an interrupt while cancelling
                        // ends the loop.
                        if (!isFirstRun) {
                            try {
                                Thread.sleep(SESSION_POLL);
                            } catch (Exception E) {
                                if (cancelled) {
                                    isFirstRun = false;
                                    break;
                                }
                            }
                        } else {
                            // First sweep waits for the LDAP reader's notifyAll so machines are
                            // known before the first poll.
                            log.trace("SessionReader now waiting for LdapReader to complete cycle");
                            try {
                                synchronized (initialisedGate) {
                                    initialisedGate.wait();
                                }
                            } catch (Exception E) {
                                if (cancelled) {
                                    isFirstRun = false;
                                    break;
                                }
                            }

                            // Wait for the initial router thumbprint broadcast to complete before sending
                            // the first session poll, so that agents do not discard it.
                            final CountDownLatch tpLatch = this.thumbprintReadyLatch;
                            // The latch is awaited at most THUMBPRINT_LATCH_TIMEOUT_MS; on timeout
                            // the first poll goes ahead with a warning.
                            if (tpLatch != null) {
                                log.debug("SessionReader: awaiting initial router thumbprint broadcast to desktop agents (timeout: {} ms)",
                                        new Object[]{Integer.valueOf(THUMBPRINT_LATCH_TIMEOUT_MS)});
                                try {
                                    final boolean released = tpLatch.await(
                                            THUMBPRINT_LATCH_TIMEOUT_MS,
                                            TimeUnit.MILLISECONDS);
                                    if (!released) {
                                        final StringBuilder sbMsg = new StringBuilder();
                                        sbMsg.append("SessionReader: thumbprint broadcast latch timed out after ")
                                                .append(THUMBPRINT_LATCH_TIMEOUT_MS)
                                                .append(" ms \u2014 proceeding without waiting; agents may discard ")
                                                .append("the first session poll if thumbprints are not yet updated");
                                        log.warn(sbMsg.toString());
                                    } else {
                                        log.debug("SessionReader: router thumbprint broadcast complete, proceeding with first session poll");
                                    }
                                } catch (InterruptedException e) {
                                    if (cancelled) {
                                        isFirstRun = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // The status dump runs only with debug on, but the counter resets every
                        // interval regardless.
                        if (sessionPollCount >= SESSION_POLL_COUNT_INTERVAL) {
                            if (log.isDebugEnabled()) {
                                // Output the machine status periodically
                                log.debug("Machine state dump started:");
                                MachineStatistics stats = new MachineStatistics();

                                for (MachineInformation mi : machineNameMap.values()) {
                                    log.debug(mi.getStatusText());
                                    stats.process(mi);
                                }

                                log.debug("Machine state dump summary: " + stats.toString());
                            }

                            sessionPollCount = 0;
                        }

                        sessionPollCount++;

                        log.trace("SessionReader sweep starting");

                        // The live key set is passed as is and not copied, so the request covers
                        // the machines known at the time it is sent.
                        Set<String> activeDnSet = machineNameMap.keySet();
                        if (!activeDnSet.isEmpty()) {
                            // Create a new instance of the session message manager
                            // Ensure that the machine status is available
                            // Use machineNameMap instead of dnMap. Don't create a copy of the map either.
                            //
                            int requestTimeout = isFirstRun ? POST_RESTART_SESSION_LIST_TIMEOUT :SESSION_LIST_REQUEST_TIMEOUT;

                            // The first sweep uses the longer post-restart timeout.
                            SDMessageManager sessionListRequest =
                                    new SDMessageManager(activeDnSet,
                                                         requestTimeout,
                                                         null);

                            Map<String, String> msgMap = new HashMap<>();
                            Map<String, String> additionalHeaders = null;
                            // Asks agents to include SIDs in their session lists.
                            msgMap.put("wantSids", "true");

                            // check if agent support sending sessions without specifying exclude/include sessions
                            // note: an async poll won't return all sessions, therefore we must always ask for the ones we need.
                            // The main thread ensures the very first poll is a full poll so we can assume we always have the vmInfo entries with the full session list
                            if (!isFirstRun)
                            {
                                // After the first sweep agents are asked to leave out sessions
                                // they already report asynchronously; the first sweep asks for all
                                // sessions so each machine starts from a full list.
                                msgMap.put("includeAsyncSessions", "false");
                                additionalHeaders = new HashMap<>();
                                additionalHeaders.put("IncludeAsyncSessions", "false" );
                            }

                            log.debug("start session reader broadcast");

                            Map<String, Object> currentSessions = sessionListRequest.listActiveSessions(msgMap, additionalHeaders);

                            if (currentSessions != null) {
                                Map<String, Object> currentStatistics = sessionListRequest.getStatistics();

                                if (log.isDebugEnabled()) {
                                    for(Object value : currentStatistics.values()) {
                                        log.debug("Received:" + value);
                                    }
                                }

                                // Cleared when a machine has neither a report nor a successful
                                // update, and then legacy mode is not switched off.
                                boolean safeToSwitchMode = true;
                                for (MachineInformation theMachine : machineNameMap.values()) {
                                    List<?> sessions = (List<?>) currentSessions.get(theMachine.getNormalizedItemDn());
                                    Map<?, ?> statistics = (Map<?, ?>) currentStatistics.get(theMachine.getNormalizedItemDn());

                                    // check if this machine doesn't support asyncSessionReporting anymore.
                                    // note: and entry in listSessions is an sign for it as the machine should support async if it's a vm machine
                                    if (!isFirstRun && (sessions != null)) {
                                        // A machine that answers a polled query is switched back
                                        // to polled reporting.
                                        if (theMachine.supportsAsyncSessionReporting()) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("Machine responded to session query: downgrading async session reporting capability: " +
                                                          theMachine.getName());
                                            }

                                            theMachine.setSupportsAsyncSessionReporting(false);
                                        }
                                    }

                                    /* if this machine is reporting asynchronously, then check when the last update occured
                                    if this is too long ago, mark this machine as offline. Using twice the desktop agent report
                                    frequency*/

                                    if (!isFirstRun && theMachine.supportsAsyncSessionReporting()) {
                                        // Async reporters that have been quiet for twice the
                                        // interval are marked offline: with a 60 s interval, a
                                        // report older than 120000 ms.
                                        long timeThreshold = System.currentTimeMillis() - (2 *
                                                                                           getAsyncSessionSeconds() *
                                                                                           1000L);

                                        if (theMachine.getLastAsyncSessionReport() < timeThreshold) {
                                            long t = theMachine.getLastAsyncSessionReport();

                                            if (log.isDebugEnabled() || log.isTraceEnabled()) {
                                                StringBuilder logText = new StringBuilder();
                                                String last = (t == -1) ? "NEVER" : new Date(t).toString();

                                                logText.append("Async session report not received recently (last: ")
                                                       .append(last)
                                                       .append(")")
                                                       .append(" signalling missing: ");
                                                logText.append(theMachine.getName());
                                                logText.append(" (DN=");
                                                logText.append(theMachine.getNormalizedItemDn());
                                                logText.append(")");

                                                if (theMachine.isAlive()) {
                                                    if (log.isDebugEnabled()) {
                                                        log.debug(logText.toString());
                                                    }
                                                } else {
                                                    if (log.isTraceEnabled()) {
                                                        log.trace(logText.toString());
                                                    }
                                                }
                                            }

                                            theMachine.markAgentOffline();
                                        }
                                    } // if
                                    else if (!theMachine.onSessionInformation(sessions, statistics)) {
                                        // A failed update is a problem only when no session report
                                        // came for the machine.
                                        if (sessions == null) { // No session report but machine isn't offline - we're in trouble
                                            safeToSwitchMode = false;
                                        }
                                    }
                                }

                                // Have any legacy replies been received?
                                if (sessionListRequest.getLegacyRepliesReceived() > 0) {
                                    // Any legacy reply turns legacy mode on; otherwise it is
                                    // turned off only when every machine was handled.
                                    setLegacyMessagingMode(true);
                                } else if (safeToSwitchMode) { //TODO: if no session is active at all, we will never switch to compressed mode...
                                	setLegacyMessagingMode(false);
                                }
                            } else { // sessions == null: skip the rest of this sweep
                                // The rest of the sweep, including the initialised flag, is
                                // skipped; finally still clears isFirstRun, so the next sweep
                                // waits SESSION_POLL.
                                continue;
                            }
                        }
                        log.trace("SessionReader sweep finished cleanly");

                        if (!isInitialized) {
                            log.debug("DesktopTracker initialized");
                            isInitialized = true;
                        }
                    } catch (Throwable t) {
                        log.error("Error while processing in session read loop: " + t);
                        log.debug("Error while processing in session read loop: " + t, t);
                    }
                }
                finally {
                    // Runs for every sweep, so only the very first one uses the post-restart
                    // timeout and the full list.
                    isFirstRun = false;
                }
            } // while
        } finally {
            log.info("Session reader is terminating");
        }
    }

    /**
     * This method shall add a driver for this node. We support a set of drivers, as we may have a lot
     * of machines to be managed.
     * @param driver The driver that shall be assigned. Creation is from the desktopcontroller outside of this class
     */
    public void addDriverForNode(Driver driver) {
        // The driver set is written only under its write lock.
        this.driversLock.writeLock().lock();
        try {
            log.debug("Adding driver management to this node: " + driver.getDriverId());
            this.drivers.add(driver);
        }
        finally {
            this.driversLock.writeLock().unlock();
        }
    }

    /**
     * This method shall add a generic controller for this DesktopTracker.
     * @param controller The controller that shall be assigned for current tracker. A creation is from the generic controller outside of this class
     */
    public void addGenericControllerForNode(GenericController controller) {
        // The controller set is written only under its own write lock.
        this.controllersLock.writeLock().lock();
        try {
            log.debug("Adding controller management to this node: {}",
                    new Object[]{controller.getProviderConfig().getId()});
            this.genericControllers.add(controller);
        }
        finally {
            this.controllersLock.writeLock().unlock();
        }
    }
  




	// 2^64, added to negative longs to print them as unsigned values
	/******************************************************************************************
	 * Private members start here...
	 ******************************************************************************************/

	// static object to be the only instance of DesktopTracker in the box





    // Member variable, keeps machine IpHostNumber mapped to machine DNs

	/*
	 * Shall we re-load global configuration as it has changed?
	 */




	/******************************************************************************************
	 * Public methods
	 ******************************************************************************************/
	// remove driver for the node

	public void removeDriverForNode(Driver driver) {
		// Removing a driver this node does not hold does nothing.
		this.driversLock.writeLock().lock();
		try {
			log.debug("Removing driver management from this node: " + driver.getDriverId());
			this.drivers.remove(driver);
		} finally {
			this.driversLock.writeLock().unlock();
		}
	}

	// remove generic controller for the node
	public void removeGenericControllerForNode(GenericController controller) {
		// Removing a controller this node does not hold does nothing.
		this.controllersLock.writeLock().lock();
		try {
			log.debug("Removing controller management from this node: {}", controller.getProviderConfig().getId());
			this.genericControllers.remove(controller);
		} finally {
			this.controllersLock.writeLock().unlock();
		}
	}

	// queries a controller for a managed device
	public boolean isManagedByThisNode(String serverDn) {
		// True when either the machine's driver or its generic controller is registered on this
		// node; unknown machines give false.
		MachineInformation machine = getMachineInfoByDn(serverDn);
		if (machine == null) {
			log.debug("Unknown machine, ignoring: " + serverDn);
			return false;
		}
		Driver driver = machine.getManagingDriver();
		boolean managingThisDriver = this.isManagingThisDriver(driver);

		GenericController controller = machine.getManagingGenericController();
		boolean managingThisController = this.isManagingThisController(controller);

		return managingThisDriver || managingThisController;
	}

	// queries the driver for a device
	public boolean isManagingThisDriver(Driver driver) {
		// Membership test under the driver read lock.
		this.driversLock.readLock().lock();
		try {
			return this.drivers.contains(driver);
		} finally {
			this.driversLock.readLock().unlock();
		}
	}

	// is a controller managed by this node?
	public boolean isManagingThisController(GenericController controller) {
		// Membership test under the controller read lock.
		this.controllersLock.readLock().lock();
		try {
			return this.genericControllers.contains(controller);
		} finally {
			this.controllersLock.readLock().unlock();
		}
	}

	/******************************************************************************************
	 * Public properties start here...
	 ******************************************************************************************/
	private static final Object objLock = new Object();

	// Singleton method to let us (get) an instance of DesktopTracker...
	public static DesktopTracker getInstance() {
		// Double-checked creation: the volatile field lets the unlocked fast path see a fully
		// constructed instance.
		if (null == theInstance) {
			synchronized (objLock) {
				if (null == theInstance) {
					theInstance = new DesktopTracker();
				}
			}
		}
		return theInstance;
	}

	// Releases instance
	public static void releaseInstance() {
		// The next getInstance builds a new tracker; the old one's threads keep running unless
		// stop was called on it.
		synchronized (objLock) {
			theInstance = null;
		}
	}

	// gets the default control provider
	public static IVMControlProvider getDefaultControlProvider() {
		// Returns the provider registered on the current singleton.
		return DesktopTracker.getInstance().controlProvider;
	}

	/**
	 * Returns the connected or disconnected sessions of every machine and sets on each
	 * SessionInformation the machine name, folder, agent version, ports and Entra flag, and the
	 * SID to report.
	 */
	public List<SessionInformation> getCurrentSessionsList() {
		List<SessionInformation> sessions = new LinkedList<>();
		for (MachineInformation mi : getAllMachines()) {
			MachineState ms = mi.getCurrentState();
			if (ms != null) {
				Collection<SessionInformation> miSessions = ms.getSessions();
				if (miSessions != null) {
					Map<?, ?> serverStats = ms.getStatistics();
					for (SessionInformation session : miSessions) {
						if (session.isConnectedOrDisconnected()) {

							String machineName = mi.getName();

							String folderDN = mi.getPoolFolderDN();
							String agentVersion = null;
							if (serverStats != null) {
								agentVersion = (String) serverStats.get("AGENTVERSION");
								session.setServerPort((List) serverStats.get("PROTOCOLS"));
								session.setAgentVersion(agentVersion);
								session.setEntraAuthEnabled(
										BooleanUtils.toBoolean((String) serverStats.get("ENTRAAUTHENABLED")));
							}
							// Unauthenticated sessions report the broker user SID; others get the
							// SID translated by EntraIdFspUtil.
							if (session.isUnauthenticatedAccess()) {
								session.setUserSID(session.getBrokerUserSID());
							} else {
								session.setUserSID(EntraIdFspUtil.getInstance().translateSid(session.getUserSID()));
							}
							session.setMachineName(machineName);
							session.setFolderDN(folderDN);
							sessions.add(session);
						}
					}
				}
			}
		}
		return sessions;
	}

	/**
	 * Checks whether the pool folder is covered by the given access folders:
	 * access to the access group root matches every folder, otherwise the folder
	 * must be one of the access folders.
	 */
	private boolean matchesFolderDN(Set<String> accessFolderDNs, String folderDNAdam) {
		// Access to the group root matches every folder; otherwise the folder must equal one of
		// the access folders ignoring case. A null folder without root access is excluded.
		boolean hasRootAccess = accessFolderDNs.stream().anyMatch(dn -> dn.equalsIgnoreCase(getAccessgroupRootDn()));
		if (hasRootAccess) {
			return true;
		} else if (folderDNAdam == null) {
			// No root access and no folder, so exclude
			return false;
		}
		return accessFolderDNs.stream().anyMatch(dn -> dn.equalsIgnoreCase(folderDNAdam));
	}

	/**
	 * Collects session ids per SID from machines whose pool folder matches; the LinkedHashMap
	 * keeps the order in which SIDs are first added.
	 */
	public Map<String, List<String>> getCurrentSessionIDsByFilter(Collection<String> sidMap,
			Set<String> folderDNParam, SessionType sessionType, boolean formatScaSessionIDAsUUID) {
		Map<String, List<String>> sessionIdsBySIDMap = new LinkedHashMap<>();
		for (MachineInformation mi : getAllMachines()) {
			final MachineState ms = mi.getCurrentState();
			final String folderDNAdam = mi.getPoolFolderDN();
			if (ms != null && matchesFolderDN(folderDNParam, folderDNAdam)) {
				ms.populateSessionIDInfoBySID(sidMap, sessionIdsBySIDMap, sessionType, formatScaSessionIDAsUUID);
			}
		}
		return sessionIdsBySIDMap;
	}

	/**
	 * Add the session information of all machines existing into the localSessionCounters.
	 */
	public void populateSessionCounters(SessionCountersUpdater localSessionCounters) {
		// Counts every current session, finalises the concurrent user count, then updates named
		// users and high water marks; any failure is logged at debug.
		try {
			localSessionCounters.beginSessionCounting();
			for (SessionInformation session : getCurrentSessionsList()) {
				Map<String, Object> foundSession = new HashMap<>(session.toMap());
				localSessionCounters.updateFromSession(foundSession);
			}
			localSessionCounters.finalizeCCUCount();
			recalculateSessionCounters(localSessionCounters);
		} catch (Exception e) {
			log.debug("Cannot populate session counters: {}", e.getMessage(), e);
		}
	}

	/**
	 * Sets the tracker name through linkedModeAccessor, so start must have run first.
	 */
	public SessionCounters getSessionCounters() {
		sessionCounters.setTrackerName(linkedModeAccessor.getSystemHealthTrackerName());
		return sessionCounters;
	}

	/**
	 * Same object as getSessionCounters, exposed through its updater interface.
	 */
	public SessionCountersUpdater getSessionCountersUpdater() {
		sessionCounters.setTrackerName(linkedModeAccessor.getSystemHealthTrackerName());
		return sessionCounters;
	}

	/**
	 * Update the NU count and the high water values.
	 */
	public void recalculateSessionCounters(SessionCountersUpdater localSessionCounters) {
		// Named user count comes from an LDAP count of FSPs carrying the current sync token.
		try {
			localSessionCounters.setNUCount(getNUCount());
			localSessionCounters.updateHighWaterMarks();
		} catch (Exception e) {
			log.debug("Error while updating named user count ", e);
		}
	}

	/**
	 * Counts FSPs whose description holds the current pod sync token, page by page; on an error
	 * the count reached so far is returned.
	 */
	private int getNUCount() {
		int count = 0;
		LdapContext context = null;
		try {
			LdapContextManager ldap = LdapContextManager.getInstance();
			context = ldap.getLdapContext();
			long podFSPSyncToken = AdminUtils.getPodFSPSyncToken(null, false);
			PagedResultsControl pagedControl = new PagedResultsControl(LDAP_QUERY_PAGE_SIZE, true);
			context.setRequestControls(new Control[] { pagedControl });

			// Token printed unsigned so it matches the stored description: token -1 becomes
			// FSPSYNCTOKEN=18446744073709551615.
			final SearchControls controls = new SearchControls();
			// Count the FSPs carrying the current pod FSP sync token
			final String searchString = "(&(objectClass=foreignSecurityPrincipal)(description=FSPSYNCTOKEN=" + toUnsignedLong(podFSPSyncToken) + "))";
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			byte[] cookie;
			do {
				final NamingEnumeration<SearchResult> serverQuery = context.search("cn=ForeignSecurityPrincipals", searchString, controls);
				while (serverQuery != null && serverQuery.hasMoreElements()) {
					serverQuery.next();
					count++;
				}
				cookie = extractPaginationCookie(context.getResponseControls());
				// Each page's cookie is sent back in a new critical paged control until the server
				// returns null.
				context.setRequestControls(new javax.naming.ldap.Control[] { new PagedResultsControl(LDAP_QUERY_PAGE_SIZE, cookie, true) });
			} while (cookie != null);

			log.debug("Found {} FSPs", count);
		} catch (Exception e) {
			log.debug("Unexpected error in getting FSPs. ", e);
		} finally {
			Util.closeContext(context, false);
		}
		return count;
	}

	/**
	 * Adds 2^64 to negatives; non-negative values print unchanged, so 5 gives "5".
	 */
	private String toUnsignedLong(long l) {
		BigInteger b = BigInteger.valueOf(l);
		if (b.signum() < 0) {
			b = b.add(MAX_UI64);
		}
		return b.toString();
	}

	// Signal a reset of the daily session counters
	//
	// Returns: the daily session count as it was before the reset was signalled
	public SessionCountersImpl.DailySessionCount resetDailySessionCounter() {
		// Returns the counts before the reset; the reset itself is signalled through a public
		// variable on the health monitor task.
		SessionCountersImpl.DailySessionCount dailySessionCount = sessionCounters.getDailySessionCount();
		try {
			Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
			task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_DAILY.toString());
		} catch (Exception e) {
			log.error("Cannot reset daily session counters: {}", e.getMessage());
		}
		return dailySessionCount;
	}

	/**
	 * Signal that the session counters' high water marks should be reset
	 */
	public void resetSessionCounters() {
		// Signals a high water mark reset through the task's resetType variable.
		try {
			Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
			task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_HIGH_WATER_MARKS.name());
		} catch (Exception e) {
			log.error("Cannot reset session counters high water mark values: {}", e.getMessage());
		}
	}

	/**
	 * Updates all user FSPs (incrementing the pod FSP sync token), then signals
	 * that the named user list should be reset.
	 */
	public void resetNUList() {
		// Named users are reset only after all FSPs are updated; if that update throws, the task
		// is not signalled.
		try {
			AdminUtils.updateAllUserFSPs(null);
			try {
				Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
				task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_NU.toString());
			} catch (Exception e) {
				log.error("Cannot reset named user list: {}", e.getMessage());
			}
		} catch (Exception e) {
			log.debug("Failed to increment pod FSP sync token: ", e);
		}
	}

	/******************************************************************************************
	 * GENERAL FUNCTIONS
	 ******************************************************************************************/

	// gets a set collection of the machine information found in this state tracker.
	public Collection<MachineInformation> getAllMachines() {
		// Live view of the map's values, not a copy.
		return machineNameMap.values();
	}

	// Constructor
	protected DesktopTracker() {
		// Registers for reconfigure events at construction, before start runs.
		log.debug("DesktopTracker constructed");
		TomcatWorkItem.AddClient(this, LDAP_NOTIFICATION_PRIORITY);
	}

	// gets the VM info for a particular Normalised DN
	public VmInformation getVmInfoByNormalisedDn(String normalisedVmDn) {
		// Blocks until the first LDAP pass, then asks the machine's pool for the VM, so a machine
		// that is not a VM gives whatever the pool returns.
		waitTillReady();
		MachineInformation machineInfo = getMachineInfoByNormalisedDn(normalisedVmDn);
		if (machineInfo == null) {
			return null;
		}

		PoolInformation poolInfo = machineInfo.getPoolInformation();
		return poolInfo.getVmByNormalisedDn(normalisedVmDn);
	}

	// gets the VM info by the passed DN
	public VmInformation getVmInfoByDn(String vmDn) {
		// Null DN gives null; otherwise the DN is normalised first.
		if (null == vmDn) {
			return null;
		}
		return getVmInfoByNormalisedDn(Util.normaliseDN(vmDn));
	}

	// gets the VM info by the passed CN
	public VmInformation getVmInfoByCn(String vmCn) {
		// The CN is turned into the machine DN under OU=Servers and the base DN.
		if (null == vmCn) {
			return null;
		}
		return getVmInfoByDn(Util.normaliseDN(getDnFromGUID(vmCn)));
	}

	// gets the machine info by the normalised DN
	public MachineInformation getMachineInfoByNormalisedDn(String normalisedDn) {

		// Exact lookup by normalised DN, without waiting for initialisation.
		if (null == normalisedDn) {
			return null;
		}
		return machineNameMap.get(normalisedDn);
	}

	// gets the machine info by DN
	public MachineInformation getMachineInfoByDn(String dn) {
		// Normalises first, so differently written forms of the same DN match.
		if (null == dn) {
			return null;
		}
		return getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
	}

	// gets the machine info by CN
	public MachineInformation getMachineInfoByCn(String cn) {
		// Same DN construction as getVmInfoByCn, without waiting.
		if (null == cn) {
			return null;
		}
		return machineNameMap.get(Util.normaliseDN(getDnFromGUID(cn)));
	}

	// gets the global config changed flag value - false not changed, true changed
	public boolean isGlobalConfigChanged() {
		// True only while a full poll runs after the global settings changed.
		return this.configUpdate;
	}

	// removes machine info
	protected void removeMachineInfo(MachineInformation machineInfo) {
		// Subscribers are notified only if the machine was still in the map.
		if (machineInfo == null) {
			return;
		}
		MachineInformation deletedMachineInfo = machineNameMap.remove(machineInfo.getNormalizedItemDn());
		if (deletedMachineInfo != null) {
			notifyDeleteMachine(deletedMachineInfo);
		}
	}

	// removes a machine from the IpHostNumberToDN map
	protected void removeMachineFromIpHostNumberMap(String ipHostNumber) {
		// Key must already be lower case, as putMachineInIpHostNumberMap stores it.
		if (null != ipHostNumber) {
			this.ipHostNumberToDNMap.remove(ipHostNumber);
		}
	}

	/**
	 * Lowest broker version in the cluster, or -1 when it cannot be read.
	 */
	public int getMinBrokerVersionNumber() {
		VDIContext defaultCtx = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			return Utility.getMinVersionNumberByType(defaultCtx, 0);
		} catch (ADAMServerException ex) {
			log.debug("Error getting minimum broker version: " + ex.getMessage());
		} catch (Exception e) {
			log.debug("Error getting minimum broker version: " + e.getMessage());
		} finally {
			if (defaultCtx != null) {
				VDIContext.release(defaultCtx);
			}
		}
		return -1;
	}

	// gets the pools with the given guids
	public List<PoolInformation> getPoolInformationsByObjectGuid(final Set<String> objectGuids) {
		// Guid membership is tested by exact string match.
		return getAllPools().stream().filter(p -> p.getDesktopPoolObjectGUID() != null)
				.filter(p -> objectGuids.contains(p.getDesktopPoolObjectGUID())).collect(Collectors.toList());
	}

	// gets a pool by guid
	public Optional<PoolInformation> getPoolInformationByObjectGuid(final String objectGuid) {
		// Guid match here ignores case.
		return getAllPools().stream().filter(p -> p.getDesktopPoolObjectGUID() != null)
				.filter(p -> p.getDesktopPoolObjectGUID().equalsIgnoreCase(objectGuid)).findFirst();
	}

	// gets a pool info by server guid
	public Optional<PoolInformation> getPoolInformationByServerObjectGuid(final String objectGuid) {
		// Server group guid match ignores case.
		return getAllPools().stream().filter(p -> p.getServerGroupObjectGUID() != null)
				.filter(p -> p.getServerGroupObjectGUID().equalsIgnoreCase(objectGuid)).findFirst();
	}

	// gets a pool by the passed DN
	public PoolInformation getPoolInformation(String poolDn) {
		// Normalises the DN before the lookup.
		return getPoolByNormalisedDn(Util.normaliseDN(poolDn));
	}

	// gets pool information by the passed CN
	public PoolInformation getPoolInformationByCn(String poolCn) {
		return getPoolInformation(VDIContext.getPoolDN(poolCn));
	}

	// gets a pool by the passed normalised DN
	protected PoolInformation getPoolByNormalisedDn(String poolDn) {
		// A miss with debug on logs all known pool DNs to help spot mismatched forms.
		if (null == poolDn) {
			log.trace("getPoolByNormalisedDn: null poolDn");
			return null;
		}
		PoolInformation poolInfo = poolNameMap.get(poolDn);
		if (null == poolInfo && log.isDebugEnabled()) {
			log.debug("Pool: {} not found in poolNameMap: {}", poolDn, poolNameMap.keySet());
		}
		return poolInfo;
	}

	// gets the set of pools for a driver
	public Set<PoolInformation> getPoolsForDriver(Driver driver) {
		// Every pool managed by the driver.
		HashSet<PoolInformation> returnSet = new HashSet<PoolInformation>();
		for (PoolInformation poolInfo : poolNameMap.values()) {
			if (poolInfo.isManagedBy(driver)) {
				returnSet.add(poolInfo);
			}
		}
		return returnSet;
	}

	/**
	 * Every pool managed by the controller.
	 */
	public List<PoolInformation> getPoolsForController(GenericController controller) {
		return poolNameMap.values().stream().filter(poolInfo -> poolInfo.isManagedBy(controller)).collect(Collectors.toList());
	}

	/*
	 * returns the set of pools managed by the drivers of this node
	 */
	public Set<PoolInformation> getAllManagedPools() {
		// Each pool is claimed by the first driver that manages it and removed from the candidate
		// set, so later drivers do not test it again.
		HashSet<PoolInformation> returnPoolSet = new HashSet<PoolInformation>();
		// no need to lock completePoolSet to avoid concurrent modification
		// as this is a local variable
		HashSet<PoolInformation> completePoolSet = new HashSet<PoolInformation>(poolNameMap.values());

		this.driversLock.readLock().lock();
		try {
			for (Driver driver : this.drivers) {
				Iterator<PoolInformation> poolIterator = completePoolSet.iterator();
				while (poolIterator.hasNext()) {
					PoolInformation poolInfo = poolIterator.next();
					if (poolInfo.isManagedBy(driver)) {
						returnPoolSet.add(poolInfo);
						poolIterator.remove();
					}
				}
			}
		} finally {
			this.driversLock.readLock().unlock();
		}
		return returnPoolSet;
	}

	/*
	 * returns a copy of the full set of pools known to the DesktopTracker
	 */
	public Set<PoolInformation> getAllPools() {
		// Copy, so callers may iterate while the map changes.
		return new HashSet<PoolInformation>(poolNameMap.values());
	}

	/******************************************************************************************
	 * Public methods
	 ******************************************************************************************/
	public TrackerState getTrackerStateForPoolAndUser(String poolDn, String userSid, boolean powerOn) {
		// Defaults: no timing, unassigned machines included, no load balancing policy.
		return getTrackerStateForPoolAndUser(poolDn, userSid, powerOn, null, true, null);
	}

	/**
	 * Returns trackerstate set for an User for a pool
	 *
	 * @param poolDn                           The poolDn to lookup for
	 * @param userSid                          The user to look for
	 * @param powerOn                          True if the machine should be
	 *                                         power-on
	 * @param timings                          Timing profiler
	 * @param includeUnassignedIfPersistent    If true and personal assignments are
	 *                                         on, the unassigned VMs are also
	 *                                         counted in machine count
	 * @param loadBalancingPolicy              The load balancing policy
	 * @return A {@code TrackerState} holding the user's {@code MachineState}s
	 */
	public TrackerState getTrackerStateForPoolAndUser(String poolDn, String userSid, boolean powerOn,
			TimingProfiler timings, boolean includeUnassignedIfPersistent,
			ILoadBalancingPolicy loadBalancingPolicy) {
		// An unknown pool gives a TrackerState built from null.
		PoolInformation poolInfo = getPoolInformation(poolDn);
		Map<String, MachineState> machineStates = null;

		if (poolInfo != null) {
			machineStates = getMachineStatesForPoolAndUser(poolInfo, userSid, powerOn, timings,
					includeUnassignedIfPersistent, loadBalancingPolicy);
		}

		return new TrackerState(machineStates);
	}

	/**
	 * Builds, per machine of the pool chosen for the user, a MachineState holding only that user's
	 * sessions. On single-session pools machines busy with other users are skipped except the
	 * first, which is kept with no sessions so overload can be reported.
	 */
	private Map<String, MachineState> getMachineStatesForPoolAndUser(PoolInformation poolInfo, String userSid,
			boolean powerOn, TimingProfiler timings, boolean includeUnassignedIfPersistent,
			ILoadBalancingPolicy loadBalancingPolicy) {
		Map<String, MachineState> returnMap = new HashMap<String, MachineState>();
		boolean multiSessionPool = poolInfo.getPoolType().areMultipleSessionsSupported();
		boolean overloadedMachineAdded = false;
		Set<MachineInformation> machines = poolInfo.getMachinesForUser(userSid, powerOn, false, timings,
				includeUnassignedIfPersistent, loadBalancingPolicy);
		int numberOfNonMatchingDesktops = 0;

		for (MachineInformation machineInfo : machines) {
			String machineDn = machineInfo.getNormalizedItemDn();
			if (machineInfo.getCurrentState() == null) {
				log.debug("MachineState not yet established for: " + machineDn);
				continue;
			}
			// If it is not persistent and it's agent version is blocked, then don't record
			// it.
			if (!poolInfo.getPoolType().isPersistent() && machineInfo.isBlockedAgentVersion(poolInfo.isLinuxOnly())) {
				continue;
			}

			MachineState currentState = machineInfo.getCurrentState();
			// process possible sessions..
			Collection<SessionInformation> sessions = currentState.getSessions();
			Map<String, SessionInformation> foundSessions = new HashMap<>();

			if (null != sessions) {
				for (SessionInformation session : sessions) {
					log.trace("Checking session: {}", session);
					String brokerUserSid = session.getBrokerUserSID();
					String sessionUserSid = session.getUserSID();
					// Sessions are keyed by static session guid, or by session guid when there is
					// none.
					String sessionKey = session.getStaticSessionGuid();
					if (null == sessionKey) {
						sessionKey = session.getSessionGuid();
					}

					// A session belongs to the user when the broker user SID or the session SID
					// equals the user SID, ignoring case.
					if (userSid.equalsIgnoreCase(brokerUserSid) || userSid.equalsIgnoreCase(sessionUserSid)) {
						log.trace("For user: {} matched the session: {}", userSid, session);
						foundSessions.put(sessionKey, session);
					}
				}
				// Three machines busy with other users: the first is kept, all three are counted,
				// and the other two are skipped.
				if (!multiSessionPool && foundSessions.isEmpty() && !sessions.isEmpty()) {
					numberOfNonMatchingDesktops++;
					if (overloadedMachineAdded) {
						if (log.isTraceEnabled()) {
							log.trace("Single session machine - found non-matching session, ignoring: " + machineDn);
						}
						continue;
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Single session machine - found non-matching session, adding for correct overloaded reporting: "
									+ machineDn);
						}
						overloadedMachineAdded = true;
					}
				}
			}

			// Manufacture a machine state for this user, containing just
			// the sessions matching that user.
			MachineState stateForUser = new MachineState(currentState, foundSessions);

			// The copied state holds only the matching sessions.
			returnMap.put(machineDn, stateForUser);
		}

		if (log.isDebugEnabled()) {
			if (1 <= numberOfNonMatchingDesktops) {
				log.debug("{getMachineStatesForPoolAndUser}  Found " + numberOfNonMatchingDesktops
						+ " non-matching sessions");
			} else {
				log.debug("{getMachineStatesForPoolAndUser}  Found no non-matching sessions.");
			}
		}
		return returnMap;
	}





	/**
	 * Notification queue.
	 */

	/**
	 * Flag to perform a full update as a result of the notification queue
	 * having been full.
	 */






	private enum SessionProtocol
	{
		/**
		 * Protocols counted per gateway; CONSOLE and anything else are ignored.
		 */
		RDP, PCOIP, BLAST, CONSOLE;

		/**
		 * Upper-cases before valueOf, so "blast" matches BLAST; an unknown or null protocol throws
		 * and updateProtocolSessionCounters logs it.
		 */
		public static SessionProtocol getSessionProtocol(String protocol)
		{
			return SessionProtocol.valueOf(protocol.toUpperCase());
		}
	}

	/**
	 * Returns the set of machines assigned to a given user in this pool.
	 *
	 * @param poolDn the DN of the pool
	 * @param userSid the SID of the user
	 * @return a Set of machine DNs
	 */
	public Set<String> getAssignedDnSetForPoolAndUser(String poolDn, String userSid) {
		// Null when the pool is unknown or its read lock cannot be taken.
		PoolInformation poolInfo = getPoolInformation(poolDn);
		if (poolInfo != null) {
			if (poolInfo.lockForRead()) {
				try {
					return poolInfo.getAssignedMachinesForUser(userSid);
				} finally {
					poolInfo.releaseReadLock();
				}
			} else {
				log.error("Unable to read assigned machines from pool");
			}
		}
		return null;
	}

	/**
	 * Builds cn=<guid>,OU=Servers,<base DN> and normalises it.
	 */
	protected String getDnFromGUID(String guid)
	{
		return Util.normaliseDN("cn="+guid+",OU=Servers,"+ldap.getBaseDN());
	}

	/**
	 * Creates a local VmInformation for a new VM and adds it to the pool.
	 *
	 * @param poolInfo
	 * @param vmName
	 * @param vmPath
	 * @return the new VmInformation, or null if the pool lock could not be acquired
	 */
	public VmInformation createNewVmInfo(PoolInformation poolInfo, String vmName, String vmPath)
	{
		// Builds a VM that exists only locally so far, with a new guid DN, and adds it to the
		// tracker and to the pool under the pool write lock.
		String newVmDn = getDnFromGUID(VmInformation.allocGUID());
		VmInformation vmInfo = new VmInformation(this, newVmDn);
		if (!poolInfo.lockForWrite()) {
			log.fatal("Unable to acquire lock on create new VmInfo");
			return null;
		}
		try {
			// Marked as not yet in LDAP, so deletes and LDAP updates leave it alone until it is
			// written.
			vmInfo.setLocalNotInLDAP(true);
			// The pool is set first because later setters depend on it.
			vmInfo.setPoolInformation(poolInfo); // Most other updates of vmInfo rely on PoolInformation.
			vmInfo.setAlive(false);
			vmInfo.setInTransition(true);
			vmInfo.setVmPath(vmPath);
			vmInfo.setName(vmName);
			vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
			vmInfo.setHoldCustomization(poolInfo.isHoldCustomization());
			putMachine(vmInfo.getNormalizedItemDn(), vmInfo);
			putMachineInIpHostNumberMap(vmInfo.getNormalizedItemDn(), vmInfo.getIpHostNumber(), vmInfo);
			notifyUpdateMachine(vmInfo);
			poolInfo.addVm(vmInfo);
		} finally {
			poolInfo.releaseWriteLock();
		}

		return vmInfo;
	}

	/**
	 * Batched variant of createNewVmInfo that processes several VMs under one pool lock.
	 *
	 * @param poolInfo The pool information
	 * @param vmNames A list of VM names corresponding to vmPaths
	 * @param vmPaths A list of path names pointing to the VM objects
	 * @return a list of VmInformation objects after adding them to the tracker and the pool
	 */
	public List<VmInformation> createMultipleNewVmInfo(PoolInformation poolInfo,
			List<String> vmNames, List<String> vmPaths) {
		// Same steps as createNewVmInfo for every name and path pair, under one pool lock; a
		// failed lock returns an empty list.
		if (vmNames == null || vmPaths == null || vmNames.size() != vmPaths.size()) {
			throw new IllegalArgumentException("vmNames and vmPaths must be non-null and of equal length");
		}
		// Batch new VmInformation together to avoid sucessive lock acquisition and release
		List<VmInformation> vmInfoList = new ArrayList<>();

		if (!poolInfo.lockForWrite()) {
			log.fatal("Unable to acquire lock on create multiple new VmInfo");
			return vmInfoList;
		}
		try {
			int nVms = vmNames.size();
			for (int i = 0; i < nVms; i++) {
				String newVmDn = getDnFromGUID(VmInformation.allocGUID());
				VmInformation vmInfo = new VmInformation(this, newVmDn);
				String vmName = vmNames.get(i);
				String vmPath = vmPaths.get(i);

				vmInfo.setLocalNotInLDAP(true);
				vmInfo.setPoolInformation(poolInfo); // Most other updates of vmInfo rely on PoolInformation.
				vmInfo.setAlive(false);
				vmInfo.setInTransition(true);
				vmInfo.setVmPath(vmPath);
				vmInfo.setName(vmName);
				vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
				vmInfo.setHoldCustomization(poolInfo.isHoldCustomization());
				putMachine(vmInfo.getNormalizedItemDn(), vmInfo);
				putMachineInIpHostNumberMap(vmInfo.getNormalizedItemDn(), vmInfo.getIpHostNumber(), vmInfo);
				notifyUpdateMachine(vmInfo);
				poolInfo.addVm(vmInfo);
				vmInfoList.add(vmInfo);
				log.debug("Created new VmInformation as part of batching: {}", new Object[]{vmInfo.getNormalizedItemDn()});
			}
		} finally {
			poolInfo.releaseWriteLock();
		}
		return vmInfoList;
	}

	/**
	 * Forwards an agent event to its machine and to listeners for that event type; unknown
	 * machines are ignored.
	 */
	public void onEvent(EventData eventData) {
		if (log.isDebugEnabled()) {
			log.debug("onEvent: " + eventData);
		}

		MachineInformation theMachine = getMachineInfoByDn(eventData.serverDn);
		if (theMachine == null) {
			if (log.isDebugEnabled()) {
				log.debug("No MachineInformation available for " + eventData.serverDn);
			}
			return;
		}

		// Legacy capability turns legacy mode on.
		if (FarmImp.checkLegacy(eventData.agentCapabilities)) {
			setLegacyMessagingMode(true);
		}

		theMachine.onEvent(eventData);

		notifyEventListeners(eventData);
	}

	/**
	 * Retries every 2 seconds until connected or cancelled. Failures 0, 10, 20 and so on are
	 * logged at debug and the others only at trace.
	 */
	private void setupJms()
	{
		int errors = 0;
		while (!cancelled)
		{
			try
			{
				JMSCluster jms = JMSCluster.getInstance();
				topicCfg = jms.getTopicConfig("desktopcontrol");
				topicConnection = topicCfg.connection;
				topicConnection.setExceptionListener(this);
				topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				topic = topicSession.createTopic("desktopcontrol");
				topicSubscriber = topicSession.createSubscriber(topic);
				topicConnection.start();
				break;
			}
			catch (Exception E)
			{
				try
				{
					// A partly created session is closed before the retry.
					if (topicSession != null)
					{
						topicSession.close();
						topicSession = null;
					}
				}
				catch (Exception E2)
				{
					log.trace(E2);
				}
				if (errors % 10 == 0)
					log.debug("Failed to connect to JMS: "+E, E);
				else if (log.isTraceEnabled())
					log.trace("Failed to connect to JMS: "+E, E);
				errors++;

				try
				{
					Thread.sleep(2000);
				}
				catch (Exception E1)
				{
				}
			}
		}
		log.debug("DesktopTracker JMS connection up.");
	}

	/**
	 * Synchronized because the JMS reader, onException and stop can all call it. Each step has its
	 * own try, so one failure does not skip the rest.
	 */
	private synchronized void teardownJms()
	{
		try
		{
			if (topicConnection != null)
				topicConnection.stop();
		}
		catch (Exception E)
		{
			log.trace(E);
		}

		try
		{
			if (topicSubscriber != null)
			{
				topicSubscriber.close();
				topicSubscriber = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}

		try
		{
			if (topicSession != null)
				topicConnection.setExceptionListener(null);
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		try
		{
			if (topicSession != null)
			{
				topicSession.close();
				topicSession = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		try
		{
			// The topic configuration is handed back to JMSCluster.invalTopicConfig, and the
			// connection taken from it is dropped with it.
			if (topicCfg != null)
			{
				JMSCluster jms = JMSCluster.getInstance();
				jms.invalTopicConfig(topicCfg);
				topicCfg = null;
				topicConnection = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		log.debug("DesktopTracker JMS connection down.");
	}

	/**
	 * Tears down the connection and interrupts the reader, whose receive then returns null and
	 * triggers a reconnect.
	 */
	public void onException(JMSException jmsException) {
		if (log.isDebugEnabled())
			log.debug("JMS Problem: " + jmsException, jmsException);

		teardownJms();
		jmsReader.interrupt();
	}

	/**
	 * Handles directory change events: Properties reloads gateway and logoff settings, Forensics
	 * reloads held lists, and ServerGroups, Servers and desktop application changes are queued for
	 * the LDAP reader. Other categories are ignored.
	 */
	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		String dn = "<UNKNOWN>"; // Simplify code in catch (Exception) block
		String category = "<UNKNOWN>"; // Simplify code in catch (Exception) block
		String type = "<UNKNOWN>"; // Simplify code in catch (Exception) block

		try {
			String denormalizedDN = parameters.get("Target", "");
			dn = Util.normaliseDN(denormalizedDN);
			category = parameters.get("Category", "");
			type = parameters.get("Type", "");

			if (log.isTraceEnabled()) {
				log.trace("onReconfigure: " + dn + ", " + category + ", " + type + ", " + parameters);
			}
			// Properties events refresh both settings directly and queue nothing.
			if (StringUtils.equals(category,"Properties")) {
				try {
					this.hostName = WinAuthUtils.getNetBIOSComputerName();
					String attributeId = "cn=" + hostName + ",ou=server,ou=properties";
					Attributes attrs = fetchPropertiesFromLDAP(attributeId, trackerSecureGatewayConfigAttrs);
					log.trace("Fetching the updated secure gateway configuration of the connection server.");
					setSecureGatewaySettings(attrs);
				} catch (Exception e) {
					log.error("Failed to read the properties from LDAP");
					log.debug("Failed to read the properties from LDAP for secure gateway.", e);
				}

				try {
					// Fetch Session Logoff on Disconnect Configuration
					Attributes attrs = fetchPropertiesFromLDAP("cn=common,ou=global,ou=properties", trackerSessionForProvingAttr);
					log.trace("Fetching the updated list of sessions for logoff on disconnect.");
					updateSessionsLogoffOnDisconnect(attrs);
					return;
				} catch (Exception e) {
					log.error("Failed to read the properties from LDAP for session logoff on disconnect.", e);
					return;
				}
			} else if (StringUtils.equals(category, "Forensics")) {
				log.trace("Fetching updated forensic resources");

				if (StringUtils.equalsIgnoreCase(dn, DesktopTracker.getForensicHeldUsersAndGroupsDn())) {
					// Forensic reloads run on the single executor thread.
					forensicResourcesExecutor.execute(this::updateHeldUsersAndGroupsFromLdap);
				} else if (StringUtils.equalsIgnoreCase(dn, DesktopTracker.getForensicHeldResourcesDn())){
					forensicResourcesExecutor.execute(this::updateHeldVmsFromLdap);
				}
				return;
			} else if (!(StringUtils.equals(category, "ServerGroups") || StringUtils.equals(category, "Servers") || StringUtils.equals(category, "Thin Application"))) { 
				if (log.isTraceEnabled()) {
					log.trace("Ignoring notification... wrong category: "+category);
				}
				return;
			} else if (StringUtils.equals(category, "Thin Application") && !parameters.getAll("ObjectClass").contains("pae-DesktopApplication")) {
				if (log.isTraceEnabled()) {
					log.trace("Ignoring Thin Application notification... object class is not pae-DesktopApplication.");
				}
				return;
			}

			// Map the payload category constant to this class's category constant if needed.
			String mappedCategory = StringUtils.equals(category, "Thin Application") ? LDAPNotification.ChangeCategory.ThinApplications.name() : category;

			// "Thin Application" is mapped to ThinApplications; ServerGroups and Servers already
			// match the enum names.
			LDAPNotification notification = new LDAPNotification(dn, type, mappedCategory, denormalizedDN);
			if (log.isDebugEnabled()) {
				log.debug("Received LDAP notification: " + notification);
			}

			// offer never blocks. The first overflow sets fullLDAPUpdate and later ones are
			// dropped until the reader clears it.
			if (!ldapNotifications.offer(notification)) {
				if (!fullLDAPUpdate) {
					log.info("Notification queue full, performing full update next time around.");
					fullLDAPUpdate = true;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Notification dropped as queue full: " + notification);
					}
				}
			}
		} catch (Exception e) {
			String message = "Failed to enqueue LDAP notification: DN=" + dn + ", category=" + category + ", type=" + type + ", failure=" + e;
			log.warn(message);
			if (log.isDebugEnabled()) {
				log.debug(message, e);
			}
		}
	}

	/**
	 * Subscribers are told only if the pool was still in the map.
	 */
	protected void removePool(PoolInformation poolInfo) {
		PoolInformation deletedPoolInfo = poolNameMap.remove(poolInfo.getNormalizedItemDn());
		if (deletedPoolInfo != null) {
			notifyDeletePool(poolInfo);
		}
	}

	public List<String> getBrokerList() {
		return PoolManager.GetPoolManager().getVdmServersForAgent();
	}

	/**
	 * Fast path without the monitor; the loop guards against spurious wakeups and keeps waiting
	 * through interrupts until the flag is set.
	 */
	public void waitTillReady() {
		if (!deskTopTrackerInitialised) {
			log.debug("waiting for first DesktopTracker LDAP read...");
			synchronized (initialisedGate) {
				while (!deskTopTrackerInitialised) {
					try {initialisedGate.wait();} catch (InterruptedException ie) {}
				}
			}
		}
	}

	/**
	 * Interval from the pool manager, in seconds.
	 */
	public int getAsyncSessionSeconds() {
		return PoolManager.GetPoolManager().getAsyncSessionSeconds();
	}

	/**
	 * Reads a count; -1 for a missing, unreadable or non-numeric value, so "3" gives 3 and "x"
	 * gives -1.
	 */
	private int getSessionValue(Message notification, String nameOfProperty)
	{
		int sessionValue = -1;
		String sessionValueString = null;

		try
		{
			sessionValueString = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, nameOfProperty);
		}
		catch (JMSException e)
		{
			log.debug("Failed to read "+nameOfProperty, e);
		}

		if (sessionValueString == null)
			return -1;

		try
		{
			sessionValue = Integer.parseInt(sessionValueString);
		}
		catch (NumberFormatException e)
		{
			log.debug("Failed to parse " + sessionValueString + " as an integer when reading" + nameOfProperty , e);
		}
		return sessionValue;
	}

	/**
	 * {@code true} iff the tracker has finished its initialization.
	 */
	public boolean isTrackerInitialized() {
		// Set after the LDAP reader's first pass.
		return deskTopTrackerInitialised;
	}

	/**
	 * Performs the most basic fetch of the configuration from the database.
	 * 
	 * Used for early initialization of settings.
	 * 
	 * @return null will be returned if an LDAP connection cannot be obtained.
	 */
	public Attributes fetchConfigFromLDAP(boolean allowRetries) {
		// With retries, up to 100 one-second attempts for a context; without, a single try. Null
		// on no connection or a failed read.
		DirContext ctx = null;
		int maxRetries = allowRetries ? LDAP_RETRIES : 1; // ~1 min 40 seconds
		// wait for the initial connection
		for (int i = 0; i < maxRetries; i ++) {
			try {
				ctx = ldap.getLdapContext();
				break;
			} catch (Exception e) {
				log.debug("Could not fetch LDAP connection for initialization: "+e,e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException te) {
					log.debug("Sleep interruped while waiting for LDAP to be available: "+te, te);
				}
			}
		}
		if (ctx == null) {
			log.error("Could not fetch LDAP connection for configuration.");
			return null;
		}
		try {
			String[] trackerConfigAttrs = new String[]
					{ "pae-NameValuePair", "pae-GUID", "pae-CloudChannelConfig", "pae-DisallowEnhancedSecurityMode"};
			Attributes attrs = ctx.getAttributes("cn=common,ou=global,ou=properties", trackerConfigAttrs);
			return attrs;
		} catch (Exception e) {
			log.debug("No pool management configuration values " + e.getMessage(),e);
			return null;
		} finally {
			Util.closeContext(ctx,false);
		}
	}

	/**
	 * Updates counters and sets for protocol sessions based on the notification type
	 *
	 * @param notificationType
	 * @param notification
	 * @param sessionEventData
	 * @throws JMSException
	 */
	private void setProtocolSessionsCounters(String notificationType, Message notification, SessionEventData sessionEventData) throws JMSException {
		// Connects are counted only when the session came through this broker; disconnects and
		// ends are removed regardless.
		if (notificationType.equals("CONNECTED") || notificationType.equals("RECONNECTED")) {
			// Before we update session counters lets make sure the session is launched using the same broker
			// So that our counters won't be corrupted
			if (isSessionLaunchedFromSameBroker(notification)) {
				updateProtocolSessionCounters(sessionEventData, notification, sessionEventData.staticSessionGuid, true);
			}
		} else if (notificationType.equals("DISCONNECTED") || notificationType.equals("ENDED")) {
			updateProtocolSessionCounters(sessionEventData, notification, sessionEventData.staticSessionGuid, false);
		}
	}

	/**
	 * Adds the session to, or removes it from, the gatewayed or non-gatewayed set of its protocol.
	 *
	 * @param sessionEventData
	 * @param notification
	 * @param staticSessionGuid
	 * @param isConnect
	 * @throws JMSException
	 */
	private void updateProtocolSessionCounters(SessionEventData sessionEventData, Message notification, String staticSessionGuid, boolean isConnect)
		throws JMSException
	{
		// Chooses the gatewayed or non-gatewayed set from the gateway flags in force when the
		// event arrives.
		try {
			SessionProtocol protocol = SessionProtocol.getSessionProtocol(sessionEventData.protocol);
			ProtocolSessionData protocolSessionData = ProtocolSessionData.getInstance();
			boolean isGatewayed = false;
			switch (protocol) {
				case RDP:
					if (isConnect) {
						if (tunnelEnabled) {
							protocolSessionData.gatewayedRDPSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedRDPSessions.add(staticSessionGuid);
						}
					} else {
						if (tunnelEnabled) {
							protocolSessionData.gatewayedRDPSessions.remove(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedRDPSessions.remove(staticSessionGuid);
						}
					}
					break;
				case PCOIP:
					if (isConnect) {
						if (psgEnabled) {
							protocolSessionData.gatewayedPCOIPSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedPCOIPSessions.add(staticSessionGuid);
						}
					} else {
						if (psgEnabled) {
							protocolSessionData.gatewayedPCOIPSessions.remove(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedPCOIPSessions.remove(staticSessionGuid);
						}
					}
					break;
				case BLAST:
					// With direct-HTML-only on, only HTML access or Chrome Native clients count as
					// gatewayed; with Blast gateway on otherwise, all do.
					if (bsgEnabled || bsgOnlyForDirectHTMLAccessEnabled) {
						if (bsgOnlyForDirectHTMLAccessEnabled) {
							String clientType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTTYPE");
							isGatewayed = "htmlaccess".equalsIgnoreCase(clientType) || "Chrome Native".equalsIgnoreCase(clientType);
						} else {
							isGatewayed = true;
						}

						if (isGatewayed) {
							if (isConnect) {
								protocolSessionData.gatewayedBLASTSessions.add(staticSessionGuid);
							} else {
								protocolSessionData.gatewayedBLASTSessions.remove(staticSessionGuid);
							}
						}
					}
					// Blast sessions not gatewayed go to the non-gatewayed set.
					if (!isGatewayed) {
						if (isConnect) {
							protocolSessionData.nonGatewayedBLASTSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedBLASTSessions.remove(staticSessionGuid);
						}
					}
					break;
				case CONSOLE:
				default:
					log.trace("Ignoring {} session for {}", new Object[]{sessionEventData.protocol, staticSessionGuid});
					break;
			}
		} catch (Exception e) {
			log.error("Failed to get the session protocol: {}", new Object[]{e.getMessage()});
		}
	}

	/**
	 * Validate that the session is launched on the same broker, before counting it
	 *
	 * @param notification
	 * @return
	 * @throws JMSException
	 */
	private boolean isSessionLaunchedFromSameBroker(Message notification) throws JMSException {
		// False while the external host name is unknown; the match ignores case.
		return externalHostName != null ?
				externalHostName.equalsIgnoreCase(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SECURITYGATEWAYID")) : false;
	}

	/**
	 * Store the sessions to log off on disconnect from the configuration entity to a set.
	 *
	 * @param attrs LDAP attributes of the entity
	 */
	private void updateSessionsLogoffOnDisconnect(Attributes attrs) {
		// Replaces the whole set so readers keep a consistent snapshot.
		sessionsLogoffOnDisconnect = Util.processMultiStringAttrToSet(attrs, "pae-SessionsLogoffOnDisconnect", "pae-SessionsLogoffOnDisconnect", false);
	}

	/**
	 * Set the settings for secure gateway
	 *
	 * @param attrs
	 */
	private void setSecureGatewaySettings(Attributes attrs) {
		// Each flag changes only when its attribute is present; a bypass of 1 turns the gateway
		// off.
		this.externalHostName = Util.getExternalHostname();
		Integer byPassTunnel = Util.processIntegerAttr(attrs, "pae-BypassTunnel");
		if(byPassTunnel!=null) this.tunnelEnabled  = (byPassTunnel != 1);

		Integer byPassPSG = Util.processIntegerAttr(attrs, "pae-BypassPCoIPSecureGateway");
		if(byPassPSG!=null) this.psgEnabled = (byPassPSG != 1);
		
		Integer byPassBSG = Util.processIntegerAttr(attrs, "pae-BypassAppBlastSecureGateway");
		if(byPassBSG!=null) this.bsgEnabled = byPassBSG != 1;

		Integer blastOnlyForDirectHTMLAccessEnabled = Util.processIntegerAttr(attrs, "pae-ABSGDirectHTMLAccessOnly");
		if(blastOnlyForDirectHTMLAccessEnabled!=null) this.bsgOnlyForDirectHTMLAccessEnabled = blastOnlyForDirectHTMLAccessEnabled == 1;
	}

	/**
	 * Process-wide sets of static session guids per protocol and gateway, plain HashSets updated
	 * by updateProtocolSessionCounters.
	 */
	public static class ProtocolSessionData {
		public final HashSet<String> gatewayedRDPSessions = new HashSet<>();
		public final HashSet<String> gatewayedPCOIPSessions = new HashSet<>();
		public HashSet<String> gatewayedBLASTSessions = new HashSet<>();
		public HashSet<String> nonGatewayedRDPSessions = new HashSet<>();
		public HashSet<String> nonGatewayedPCOIPSessions = new HashSet<>();
		public HashSet<String> nonGatewayedBLASTSessions = new HashSet<>();

		public static volatile ProtocolSessionData theInstance = null;
		private static final Object objLock = new Object();

		/**
		 * Lazy double-checked creation of the shared instance.
		 */
		public static ProtocolSessionData getInstance()
		{
			if (theInstance == null)
			{
				synchronized (objLock) {
					if (theInstance == null) {
						theInstance = new ProtocolSessionData();
					}
				}
			}
			return theInstance;
		}
	}



	// LDAP Cache Control Tunables value are set below, but can be updated from the LDAP configuration
	/** Controls whether sessions should be suspended or logged off on disconnect; disabled by default */


	// These load between the defaults and the ranges given for them
	/** Cached version of this brokers cluster guid as tagged in LDAP */




	public ProtocolSessionData getProtocolSessionData(){
		// Same instance for every tracker.
		return ProtocolSessionData.getInstance();
	}


	/**
	 * Adds a PAE Object which is set to support a forever session to the foreverContextMap.
	 * @param connectionId
	 * @param pae
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public void addToForeverContextMap(String connectionId, ExtendedSessionProcessor pae) throws IllegalArgumentException {
		// Keys are normalised; for an existing key the first processor stays.
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		String normalisedConnectionId = normaliseId(connectionId);
		if (!foreverContextMap.containsKey(normalisedConnectionId)) {
			foreverContextMap.put(normalisedConnectionId, pae);
			log.trace("Adding capId {} to the foreverContextMap to track forever session", Redact.renderID(connectionId));
		}
	}

	/**
	 * Removes the PAE object from the foreverContextMap map.
	 * @param connectionId
	 */
	public void removeFromForeverContextMap(String connectionId) throws IllegalArgumentException {
		// Removing an unknown id does nothing.
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		String normalisedConnectionId = normaliseId(connectionId);
		if (foreverContextMap.containsKey(normalisedConnectionId)) {
			foreverContextMap.remove(normalisedConnectionId);
			log.trace("Removed capId {} from the foreverContextMap", Redact.renderID(connectionId));
		}
	}

	/**
	 * Retrieves the PAE object for a given connectionId.
	 * @param connectionId lookup this session
	 * @return ExtendedSessionProcessor if found in map. null otherwise.
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public ExtendedSessionProcessor getPAEContextByConnectionId(String connectionId) throws IllegalArgumentException {
		// Null when not tracked.
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		return foreverContextMap.get(normaliseId(connectionId));
	}

	/**
	 * Check if the connect id is used for a forever session.
	 *
	 * @param connectionId The connection ID of the session that is in question.
	 * @return true if the connection ID is tracked in the foreverContextMap
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public boolean isConnectIdUsedForForeverSession (String connectionId) throws IllegalArgumentException {
		// True when the normalised id is tracked.
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		return (foreverContextMap.containsKey(normaliseId(connectionId)));
	}

	/**
	 * Returns a consistent version of the received session id (trimmed and lower case).
	 * @param val
	 * @return Consistent representation of val.
	 */
	public static String normaliseId(final String val) {
		// " AbC " becomes "abc"; null stays null.
		return (val != null) ? val.trim().toLowerCase() : null;
	}

	/**
	 * What to do with a tunnel's timeout for a forever session.
	 */
	public enum ForeverSessionTunnelStatus {
		EXTEND_TUNNEL_TIME_OUT_TO_NEVER,
		RESET_TUNNEL_TIME_OUT,
		DEFAULT_TUNNEL_TIME_OUT

	}
	/**
	 * Matches names ignoring case among machines in non-farm pools; machines without a pool are
	 * skipped.
	 */
	public boolean isDuplicateMachineName(String machineName) {
		return machineNameMap
				.values()
				.stream()
				.filter(minfo -> minfo.getPoolInformation() != null && !minfo.getPoolInformation().isFarm())
				.anyMatch(machineInformation -> (machineInformation.getName().equalsIgnoreCase(machineName)));
	}


	/**
	 * Any read failure is wrapped with its message; the context is always closed.
	 */
	private Attributes fetchPropertiesFromLDAP(String attributeName, String[] attributeIds) throws Exception
	{
		DirContext ctx = getDirContext();
		try
		{
			Attributes attrs = ctx.getAttributes(attributeName, attributeIds);

			return attrs;
		}
		catch (Exception e)
		{
			throw new Exception("No configuration values "+e.getMessage(), e);
		}
		finally
		{
			Util.closeContext(ctx, false);
		}
	}


	/**
	 * Up to 100 one-second attempts; an interrupt ends them with an exception.
	 */
	private DirContext getDirContext() throws Exception{
		DirContext ctx           = null;

		int maxRetries = LDAP_RETRIES;

		for ( int i = 0; i < maxRetries ; ++i)
		{
			try
			{
				ctx = ldap.getLdapContext();
				break;
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException te)
				{
					log.debug("Sleep interruped while waiting for LDAP to be available: "+te, te);
					throw new Exception("Sleep interruped while waiting for LDAP to be available: ");
				}

				log.debug("Could not fetch LDAP connection for initialization: "+e, e);
			}
		}

		if (ctx == null)
		{
			log.error("Could not fetch LDAP connection for configuration.");
			throw new Exception("Could not fetch LDAP connection for configuration.");
		}
		return ctx;
	}

	/**
	 * Reads the session reader tunables from cs-* name-value pairs. Values outside their minimum
	 * are logged and the current value kept.
	 */
	protected void loadSessionReaderConfigFromLdap()
	{
		String sessionPoll = null;
		String sessionRequestTimeout = null;
		String sessionPollCount = null;
		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						// Name is the text before the first '='; for cs-sessionpoll=45 that gives
						// name cs-sessionpoll and value 45. Entries without '=' or starting with
						// it are ignored, and a later duplicate wins.
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("cs-sessionlistrequesttimeout".equalsIgnoreCase(name))
							{
								sessionRequestTimeout = nvp.substring(index+1);
							}
							if ("cs-sessionpoll".equalsIgnoreCase(name))
							{
								sessionPoll = nvp.substring(index+1);
							}
							if ("cs-sessionpollcount".equalsIgnoreCase(name))
							{
								sessionPollCount = nvp.substring(index+1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Failed to process config: " + e.getMessage(), e);
			return;
		}

		if (sessionRequestTimeout != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionRequestTimeout);
				// Seconds to milliseconds: 15 gives 15000, accepted; 5 gives 5000, below 10000 and
				// rejected.
				if (i * 1000 >= MIN_SESSION_LIST_REQUEST_TIMEOUT)
				{
					SESSION_LIST_REQUEST_TIMEOUT= i * 1000;
				}
				else
				{
					log.error("A session request timeout of "+i+" is not valid. Minimum is 10");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionlistrequesttimeout:"+ sessionRequestTimeout);
			}
		}

		if (sessionPoll != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionPoll);
				// 45 gives 45000, accepted; 20 gives 20000, below 30000 and rejected.
				if (i * 1000 >= MIN_SESSION_POLL)
				{
					SESSION_POLL= i * 1000;
				}
				else
				{
					log.error("A session poll of "+i+" is not valid. Minimum is 30");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionpoll:"+ sessionPoll);
			}

		}

		if (sessionPollCount != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionPollCount);
				// Any count of 1 or more is accepted as given.
				if (i >= 1)
				{
					SESSION_POLL_COUNT_INTERVAL= i;
				}
				else
				{
					log.error("A session poll of "+i+" is not valid. Minimum is 1");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionpollcount:"+ sessionPollCount);
			}
		}
	}

	protected void readSuspendOnDisconnect()
	{
		String suspendOnDisconnectStr = null;
		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("suspendOnDisconnect".equalsIgnoreCase(name))
							{
								suspendOnDisconnectStr = nvp.substring(index+1);
								// Only "1" gives true; the field keeps its value when the pair is
								// absent.
								suspendOnDisconnect =  "1".equals(suspendOnDisconnectStr.toString());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Cannot read property suspendOnDisconnect " + e.getMessage(), e);
			return;
		}
	}

	/**
	 * Reads the LDAP reader tunables and machine update settings from cs-* pairs, keeping each
	 * current value when the new one is out of range or not a number.
	 */
	protected void loadNotificationConfig()
	{
		String notificationsMaxOutstanding  = null;
		String notificationsFullPollPeriod  = null;
		String notificationsNagleTime       = null;
		String notificationsThreadsUm       = null;
		String notificationsRequeueIgnoreTimeout = null;
		String requireAliveAgentForReconfigureUm = null;
		String ldapQueryPageSizeConfigured = null;

		// Load values between the defaults and the ranges given for them

		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("cs-maxnotificationsoutstanding".equalsIgnoreCase(name))
							{
								notificationsMaxOutstanding = nvp.substring(index+1);
							}
							if ("cs-fullpollperiod".equalsIgnoreCase(name))
							{
								notificationsFullPollPeriod = nvp.substring(index+1);
							}
							if ("cs-notificationnagletime".equalsIgnoreCase(name))
							{
								notificationsNagleTime = nvp.substring(index+1);
							}
							if ("cs-notificationthreadsum".equalsIgnoreCase(name))
							{
								notificationsThreadsUm = nvp.substring(index+1);
							}
							if ("cs-requeueignoretimeout".equalsIgnoreCase(name))
							{
								notificationsRequeueIgnoreTimeout = nvp.substring(index+1);
							}
							if ("cs-requirealiveagentforreconfigureum".equalsIgnoreCase(name))
							{
								requireAliveAgentForReconfigureUm = nvp.substring(index+1);
							}
							if ("cs-ldapquerypagesize".equalsIgnoreCase(name))
							{
								ldapQueryPageSizeConfigured = nvp.substring(index+1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Failed to process config: " + e.getMessage(), e);
			return;
		}

		if (notificationsMaxOutstanding!= null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsMaxOutstanding);
				// Accepted range 1..1000000; see MaxLDAPNotificationsOutstanding for why the queue
				// capacity does not follow.
				if (i >= 1 && i <= 1000000)
				{
					if (MaxLDAPNotificationsOutstanding != i && log.isDebugEnabled())
						log.debug("MaxLDAPNotificationsOutstanding changed: "+i);

					MaxLDAPNotificationsOutstanding = i;
				}
				else
				{
					log.error("A Max LDAP Notifications Outstanding value of "+i+" is not valid. Minimum is 1, maximum is 1000000.");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-maxnotificationsoutstanding:"+ notificationsMaxOutstanding);
			}
		}

		if (notificationsFullPollPeriod != null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsFullPollPeriod);
				// In milliseconds, up to 3600000, one hour.
				if (i >= 1 && i <= 3600000)
				{
					if (FullLDAPPollPeriod != i && log.isDebugEnabled())
						log.debug("FullLDAPPollPeriod changed: "+i);

					FullLDAPPollPeriod = i;
				}
				else
				{
					log.error("A Full Poll Period value of "+i+" is not valid. Minimum is 1, maximum is 3600000 (1 hour).");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-fullpollperiod:"+ notificationsFullPollPeriod);
			}
		}

		if (notificationsNagleTime != null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsNagleTime);
				if (i >= 1  && i <= 100000)
				{
					if (LDAPNagleTime != i && log.isDebugEnabled())
						log.debug("LDAPNagleTime changed: "+i);

					LDAPNagleTime = i;
				}
				else
				{
					log.error("A Notification Nagle Time value of "+i+" is not valid. Minimum is 1, maximum is 100000.");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-notificationnagletime:"+ notificationsNagleTime);
			}
		}

		if (ldapQueryPageSizeConfigured != null)
		{

			try
			{
				int ldapPageSize = Integer.parseInt(ldapQueryPageSizeConfigured);
				// Accepted range 1..20000; used by the next full poll.
				if (ldapPageSize >= MIN_LDAP_QUERY_PAGE_SIZE && ldapPageSize <= MAX_LDAP_QUERY_PAGE_SIZE)
				{
					if (this.ldapQueryPageSize != ldapPageSize)
					{
						log.debug("LdapQueryPageSize changed: {}", ldapPageSize);
					}

					this.ldapQueryPageSize = ldapPageSize;
				}
				else
				{
					log.error("An Ldap Query Page Size value of {} is not valid. Minimum is {}, maximum is {}.", ldapPageSize, MIN_LDAP_QUERY_PAGE_SIZE, MAX_LDAP_QUERY_PAGE_SIZE);
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-ldapquerypagesize: {}", ldapQueryPageSizeConfigured);
			}
		}

		// These three get the raw strings, null when absent; on a read exception the method
		// returned above and they are not called.
		MachineInformation.setLdapNotificationUpdateExecutorThreadCount(notificationsThreadsUm);
		MachineInformation.setPreventRequeueMaxTime(notificationsRequeueIgnoreTimeout);
		MachineInformation.setRequireAliveForLdapReconfigure(requireAliveAgentForReconfigureUm);
	}

	/**
	 * Always true; the set ignores a duplicate.
	 */
	@Override
	public boolean registerCallback(INotify notify)
	{
		synchronized(callbacks)
		{
			callbacks.add(notify);
		}
		return true;
	}

	/**
	 * True when the callback was registered.
	 */
	@Override
	public boolean unregisterCallback(INotify notify)
	{
		synchronized(callbacks)
		{
			return callbacks.remove(notify);
		}
	}


	/**
	 * Gets the cluster GUID from LDAP
	 * @return cluster GUID for this broker
	 */
	public String getClusterGuid()
	{
		// Cached once found; a null result is retried on the next call.
		if (clusterGuid == null)
		{
			try
			{
				Attributes attrs = fetchConfigFromLDAP(true);

				if (attrs != null)
				{
					Attribute attr = attrs.get("pae-GUID");
					if (attr != null)
					{
						clusterGuid = (String) attr.get();
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to load broker cluster GUID:" + e.getMessage(), e);
			}
			if (log.isDebugEnabled())
				log.debug("Determined GUID to be " + clusterGuid);
		}

		return clusterGuid;
	}

	private void notifyEventListeners(EventData eventData)
	{
		String eventType = eventData.eventType;
		Set<DesktopTrackerEventListener> tmpCallbacks = null;

		synchronized(eventCallbacks)
		{
			// Returns early with no listeners; otherwise copies the set so listeners run without
			// the lock.
			if (eventCallbacks.isEmpty())
				return;

			// copy contents here so the lock is not held while calling the listeners
			tmpCallbacks = new HashSet<DesktopTrackerEventListener>(eventCallbacks);
		}
		for (DesktopTrackerEventListener listener : tmpCallbacks)
		{
			// A listener receives only event types in its handled set.
			if (listener.getEventsHandled().contains(eventType))
			{
				listener.onEvent(eventData);
			}
		}
	}


	/**
	 * Method to allow external code to register a desktoptracker event listener
	 * @param listener
	 */
	public void addEventListener(DesktopTrackerEventListener listener)
	{
		// Null listeners are ignored.
		if (null==listener)
			return;

		synchronized(eventCallbacks)
		{
			eventCallbacks.add(listener);
		}
	}

	/**
	 * Method to allow clearing up of all listeners, should be called during a shutdown to avoid looking
	 * like memory leak
	 */
	public void removeEventListeners()
	{
		// Listeners are cleared under the lock, then each gets onShutdown outside it.
		Set<DesktopTrackerEventListener> listeners;

		synchronized(eventCallbacks)
		{
			listeners = new HashSet<DesktopTrackerEventListener>(eventCallbacks);
			eventCallbacks.clear();
		}

		for (DesktopTrackerEventListener listener : listeners)
		{
			listener.onShutdown();
		}
	}

	/**
	 * Compare the ACTIVEBROKER that was passed in with this broker's "Agent Connect To" FQDN to figure
	 * out if this broker is primary for the agent
	 * @param activeConnectionBroker the active broker for an agent
	 * @return true if this broker is primary for the agent
	 */
	public boolean isPrimaryBrokerForAgent(String activeConnectionBroker) {
		// A blank own setting counts as primary, so messages are still handled. Otherwise the
		// reported address is resolved to a host name and compared ignoring case.
		String agentConnectToFQHN = PoolManager.GetPoolManager().getAgentConnectToFQHN();

		if (StringUtils.isBlank(agentConnectToFQHN)) {
			log.warn("This broker's 'agent connect to' attribute is invalid");
			return true;
		}

		try {
			String activeBrokerHostName = Utility.getHostNameFromIP(activeConnectionBroker);
			return activeBrokerHostName.equalsIgnoreCase(agentConnectToFQHN);
		} catch (UnknownHostException uhe) {
			// The address could not be resolved through DNS; check whether it belongs to a local
			// network interface instead
			if (activeConnectionBroker != null) {
				try {
					// Unresolvable addresses count as primary when they belong to a local
					// interface, checked as a single host, X becoming X/32.
					NetworkAddressUtil.getNetworkInterface(String.format("%s/32", activeConnectionBroker));
					return true;
				} catch (NetworkAddressUtil.VDINetworkException vne) {
					// logged as a warning, with the stack trace only at debug level
					log.warn("Failed to resolve ACTIVEBROKER address for comparison");
					log.debug("Failed to resolve ACTIVEBROKER address for comparison", vne);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Register LB settings callback with Tracker
	 */
	public void registerLBSettingsCallbackClient(LBSettingsCallback client) {
		// On registration, report the LB settings up front for every farm whose settings were
		// updated within the last minute, using a poll interval of 10 seconds.

		this.lbSettingsCallBackClient = client;
		// Farms updated within the last 60000 ms are reported at once: updated 30 s ago is
		// reported, 90 s ago is not.
		long now = System.currentTimeMillis();

		for (PoolInformation pi : getAllPools())
		{
			if  (pi.isFarm() && now - pi.getLbSettingsLastUpdated() < LB_SETTINGS_INITIAL_REFRESH_TIME)
			{
				client.onLBSettingsChange(pi.getNormalizedItemDn(), 10000, pi.getRdsLBSettings());
			}
		}
	}

	/**
	 * Unregister LB settings callback with Tracker
	 */
	public void unRegisterLBSettingsCallbackClient(LBSettingsCallback client) {
		// Clears the client whichever one is passed.
		this.lbSettingsCallBackClient = null;
	}


	/**
	 * Get active registered LB Settings Callback client
	 */
	public LBSettingsCallback getLBSettingsCallbackClient() {
		// Null when no client is registered.
		return this.lbSettingsCallBackClient;
	}


	/**
	 * A failed read keeps the previous set.
	 */
	private void updateHeldUsersAndGroupsFromLdap() {
		Set<String> heldUserAndGroupDns = fetchHeldResourcesFromLDAP("cn=HeldUsersAndGroups,ou=Forensics,ou=Global,ou=Properties", "member");
		if (heldUserAndGroupDns != null) {
			this.heldUserAndGroupDns = heldUserAndGroupDns;
		} else {
			log.error("Held Users and Groups: Unable to retrieve list.");
		}
	}

	/**
	 * Reads pae-MemberDN from the held resources entry; failure keeps the old set.
	 */
	private void updateHeldVmsFromLdap() {
		Set<String> heldVmDns = fetchHeldResourcesFromLDAP("cn=HeldResources,ou=Forensics,ou=Global,ou=Properties",
				"pae-MemberDN");
		if (heldVmDns != null) {
			this.heldVmDns = heldVmDns;
		} else {
			log.error("Held VMs: Unable to retrieve list.");
		}
	}

	/**
	 * Uses range retrieval so large multi-valued attributes arrive in parts; each part is merged
	 * into one set.
	 */
	private Set<String> fetchHeldResourcesFromLDAP(final String cn, final String ldapAttrName) {

		DirContext ctx = null;

		int maxRetries = LDAP_RETRIES;
		for ( int i = 0; i < maxRetries ; ++i)
		{
			try
			{
				ctx = ldap.getLdapContext();
				break;
			}
			catch (Exception e)
			{
				log.debug("Could not fetch LDAP connection for initialization: {}", e.getMessage(), e);

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException te)
				{
					log.debug("Sleep interrupted while waiting for LDAP to be available: {}", te.getMessage(), te);
				}
			}
		}

		if (ctx == null)
		{
			log.error("Could not fetch LDAP connection for held resources.");
			return null;
		}

		try {
			final Set<String> heldResources = new HashSet<String>();
			// Each returned attribute name and part adds its values, so a member split across
			// ranges still lands in one set.
			final Map<String, Attributes> attributes = Util.getRangeAttributes(ctx,  cn, ldapAttrName);
			attributes.forEach((attrName,attrs) ->
					heldResources.addAll(Util.processMultiStringAttrToSetNonNull(attrs, attrName, attrName, false))
			);
			return heldResources;
		} catch (Exception e) {
			log.debug("Failed to get held resources values {}", e.getMessage(), e);
			return null;
		} finally {
			Util.closeContext(ctx, true);
		}
	}

	public Set<String> getHeldUserAndGroupDns() {
		return heldUserAndGroupDns;
	}

	public Set<String> getHeldVmDns() {
		return heldVmDns;
	}

	public Set<String> getSessionsLogoffOnDisconnect() {
		return sessionsLogoffOnDisconnect;
	}

	/**
	 * Empty lists skip building the DN; the SID becomes its FSP DN before the lookup.
	 */
	public boolean isUserOrGroupHeld(final String userOrGroupSid) {
		if (!heldUserAndGroupDns.isEmpty()) {
			final String userOrGroupDn = Util.dnFromName(userOrGroupSid, getFspRdn());
			return heldUserAndGroupDns.contains(userOrGroupDn);
		}
		return false;
	}

	/**
	 * The machine CN becomes its DN under the servers container before the lookup.
	 */
	public boolean isMachineHeld(final String machineCn) {
		if (!heldVmDns.isEmpty()) {
			final String machineDn = Util.dnFromName(machineCn, getMachinesRdn());
			return heldVmDns.contains(machineDn);
		}
		return false;
	}
}
