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

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
    //
    // Constants and configuration.
    //

    // Protocol
    private static final String WRAPPED_KEY = "WRAPPED_KEY";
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
    private static final String LEGACY_DN_SUFFIX = "dc=int";
    private static final String SERVERS = "OU=Servers";

    // LDAP Query page size
    private static final int LDAP_QUERY_PAGE_SIZE = 2000;

    /**
     * The DN is rebuilt from LdapPartitionUtil on every call and is not cached.
     */
    public static String getAccessgroupRootDn() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDN("OU=Groups");
    }

    public final LdapContextManager ldap = LdapContextManager.getInstance();

    // MONACO Version
    public static final int MONACO_VERSION_NUMBER = 550;

    // Common LDAP
    public static final String OPERATION_TYPE = "OPERATION_TYPE";
    public static final String MACHINE_PASSWORD = "MACHINE_PASSWORD";

    public static final String NEW_CLONE		= "NEW_CLONE";
    public static final String REFRESH_CLONE 	= "REFRESH_CLONE";
    public static final String RESYNC_CLONE 	= "RESYNC_CLONE";
    public static final String PENDING_IMAGE 	= "PENDING_IMAGE";
    
    private static final String BROKER_NAME = "BROKERNAME";
    private static final String BROKER_THUMBPRINTS = "BROKERTHUMBPRINTS";
    private static final String ERROR_CODE = "ERRORCODE";
    private static final String ERROR_MESSAGE = "ERRORMESSAGE";

    // Specific LDAP
    private static final String NONCE = "NONCE";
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

    private static final String SSL_THUMBPRINTS = "SSLTHUMBPRINTS";
    private static final String STATUS = "STATUS";
    private static final String STATUS_OK = "OK";
    private static final String STATUS_ERROR = "ERROR";

    private static final Logger log = Logger.getLogger(DesktopTracker.class);
    private static final Logger audit = Logger.getLogger("broker.Audit");

    private static final String VALIDACCOUNT = "VALIDACCOUNT";
    private static final String INVALIDACCOUNT = "INVALIDACCOUNT";

    // Specific Agent Connect
    private static final String AGENT_ACTIVE_CONNECTION_BROKER = "AGENT_ACTIVE_CONNECTION_BROKER";
    private static final String ACTIVE_BROKER = "ACTIVEBROKER";

    private static final String SECURITY_GATEWAY_ID = "SECURITYGATEWAYID";

    private static final String BYPASS_BSG_SG_ATTR = "pae-BypassAppBlastSecureGateway";
    private static final String BYPASS_PSG_SG_ATTR = "pae-BypassPCoIPSecureGateway";
    private static final String BYPASS_RDP_SG_ATTR = "pae-BypassTunnel";
    private static final String ATTR_SESSIONS_LOGOFF_ON_DISCONNECT = "pae-SessionsLogoffOnDisconnect";
    private static final String BSG_ONLY_FOR_DIRECT_HTML_ACCESS_SG_ATTR = "pae-ABSGDirectHTMLAccessOnly";

    private static final int MAX_LDAP_QUERY_PAGE_SIZE = 20000;
    private static final int MIN_LDAP_QUERY_PAGE_SIZE = 1;
    
    private final Map<String, ExtendedSessionProcessor> foreverContextMap = new ConcurrentHashMap<String, ExtendedSessionProcessor>();

    public static final String STATIC_SESSION_GUID = "STATICSESSIONGUID";
    public static final String SESSION_GUID = "SESSIONGUID";
    public static final String STATE = "STATE";

    public static final int FOREVER_SESSION_TIME_OUT = -1;

    public static final String CONNECTION_ID = "CONNECTIONID";
    private static final String USE_SSO_ENCRYPT = "USESSOENCRYPT";
    private static final WrapKeyAccessor wrapKeyAccessor = new WrapKeyAccessor();

    /**
     * Equals 2^64 = 18446744073709551616, the number of distinct unsigned 64-bit values. The
     * largest such value is one less than this.
     */
    public static final BigInteger MAX_UI64 = BigInteger.ONE.shiftLeft(64);

    private final static String[] trackerSecureGatewayConfigAttrs = { 
            BYPASS_RDP_SG_ATTR,
            BYPASS_PSG_SG_ATTR,
            BYPASS_BSG_SG_ATTR,
            BSG_ONLY_FOR_DIRECT_HTML_ACCESS_SG_ATTR 
            };

    private final static String[] trackerSessionForProvingAttr = { ATTR_SESSIONS_LOGOFF_ON_DISCONNECT };

    // LDAP notifications individual processing
    public static class LDAPNotification {
        public String Dn;
        private String denormalizedDN;
        public enum ChangeType {AddModify, Delete}
        public ChangeType changeType;
        public enum ChangeCategory {ServerGroups,Servers,ThinApplications}
        public ChangeCategory changeCategory;
        public LDAPNotification(String Dn, ChangeType changeType,
                ChangeCategory changeCategory)
        {
            this.Dn = Dn;
            this.changeType = changeType;
            this.changeCategory = changeCategory;
        }
        /**
         * The enum names must match exactly, including case. valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null.
         */
        public LDAPNotification(String Dn, String changeType, String changeCategory)
        { this(Dn, ChangeType.valueOf(changeType), ChangeCategory.valueOf(changeCategory)); }

        public LDAPNotification(String Dn, String changeType, String changeCategory, String denormalizedDN) {
                this(Dn, ChangeType.valueOf(changeType), ChangeCategory.valueOf(changeCategory));
                this.denormalizedDN = denormalizedDN;
        }

        /**
         * denormalizedDN is not part of this text.
         */
        @Override
        public String toString() { return "(LDAPNotification " + changeCategory + " " + changeType + " " + Dn + ")"; }
    }

    private static final Logger profiling = ProfilingLog.getLogger(DesktopTracker.class);
    private boolean legacyErrorReported = false;

    public static final int LDAP_NOTIFICATION_PRIORITY = 999;
    private static final String CONFIG_PROCESSING_FAILED = "Failed to process config: ";                        
    /**
     * The LDAP notification queue reads this as its capacity only when the instance is
     * constructed; later changes do not resize an existing queue.
     */
    public static int MaxLDAPNotificationsOutstanding = 10000;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    public static long FullLDAPPollPeriod = (long)5*60*1000;       // 5 minutes in milliseconds
    public static long LDAPNagleTime = 1000; // 1000 millis
    // LDAP Notifications Queue
    protected BlockingQueue<LDAPNotification>  ldapNotifications =
        new LinkedBlockingQueue<LDAPNotification>(MaxLDAPNotificationsOutstanding);
    protected boolean fullLDAPUpdate = false;

    public boolean getSuspendOnDisconnect()
    { return suspendOnDisconnect; }
    private boolean suspendOnDisconnect = false;


    private boolean initializedSecureGatewaySettings = false;

    private boolean tunnelEnabled;
    private boolean bsgEnabled;
    private boolean bsgOnlyForDirectHTMLAccessEnabled;
    private boolean psgEnabled;
    private String  externalHostName;
    private String  hostName;
    private int ldapQueryPageSize = LDAP_QUERY_PAGE_SIZE;

    //
    // Drivers and controllers.
    //
    static private volatile DesktopTracker theInstance = null;

    protected Set<Driver> drivers = new java.util.HashSet<Driver>();
    protected Set<GenericController> genericControllers = new java.util.HashSet<GenericController>();
    protected ReentrantReadWriteLock driversLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();

    // Generated change number, starting at 0 and incremented on each request;
    // the value handed to a machine is stored on its MachineInformation as changeNumber.
    private class UpdateChangeNumber {
        private long changeNum = 0;
    }
    private final UpdateChangeNumber updateChangeNumber = new UpdateChangeNumber();

    public long getNextChangeNumber() {
        synchronized (updateChangeNumber) {
            // Stops with an exception at Long.MAX_VALUE instead of letting the counter wrap to
            // Long.MIN_VALUE. The increment comes before the return, so the first number handed
            // out is 1, never 0.
            if (updateChangeNumber.changeNum == Long.MAX_VALUE) {
                throw new RuntimeException("updateChangeNumber has reached MAX VALUE.  Please restart the server.");
            }
            updateChangeNumber.changeNum++;
            return updateChangeNumber.changeNum;
        }
    }

    /**
     * The whole step holds the updateChangeNumber monitor, so producing a number and storing it on
     * the machine happen as one unit; no other caller can take a number between the two. The
     * nested synchronized in getNextChangeNumber takes the same monitor again, which Java
     * intrinsic locks allow, so it does not block.
     */
    public long setNextChangeNumberToMachine(MachineInformation machineInfo)
    { synchronized (updateChangeNumber) {
        long changeNum = getNextChangeNumber();
        machineInfo.setChangeNumber(changeNum);
        return changeNum;
    }
    }

    /**
     * Only the first call with true logs the error. The flag is never cleared, so later calls stay
     * silent, and a call with false does nothing.
     */
    public void setLegacyMessagingMode(boolean legacy) {
        if (legacy && !legacyErrorReported) {
            legacyErrorReported = true;
            log.error("Legacy messaging mode is no longer supported," +
                      " please ensure all agents are upgraded to View 4.5 or later");
        }
    }

    private ConcurrentMap<String, MachineInformation> machineNameMap =
            new ConcurrentHashMap<String, MachineInformation>();
    /**
     * Expiry is fixed when the instance is built: with the default FullLDAPPollPeriod of 300000
     * ms, entries drop 600000 ms (10 minutes) after they are written. Changing FullLDAPPollPeriod
     * later does not alter an existing cache.
     */
    private final Cache<String, Message> pendingAgentInfoMessages = CacheBuilder.newBuilder()
            .expireAfterWrite(2 * FullLDAPPollPeriod, TimeUnit.MILLISECONDS)
            .build();

    private ConcurrentMap<String, PoolInformation> poolNameMap =
            new ConcurrentHashMap<String, PoolInformation>();
    private ConcurrentMap<String, PoolInformation> macToPoolInfoMap =
            new ConcurrentHashMap<String, PoolInformation>();
    private ConcurrentMap<String, String> ipHostNumberToDNMap =
            new ConcurrentHashMap<String, String>();
    private ConcurrentMap<String, VmInformation> macToVmInfoMap =
            new ConcurrentHashMap<String, VmInformation>();

    protected IVMControlProvider controlProvider;

    public boolean isInitialized = false;
    /**
     * The Timer runs on a daemon thread, so pending pool tasks do not keep the JVM alive.
     */
    public Timer poolTimer = new Timer(true);

    TopicSession topicSession;
    TopicSubscriber topicSubscriber;
    TopicConnection topicConnection;
    TopicConfig topicCfg;

    Topic topic;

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
    private static final String NOTIFICATION_TYPE_AGENTINFO = "AGENTINFO";

    private static final String LOOKUP_ACCOUNT_NOTIFICATION_TYPE = "LOOKUP_ACCOUNT_NOTIFICATION_TYPE";

    private static int SESSION_POLL = 30000;
    private static final int MIN_SESSION_POLL = 30000;

    private static int SESSION_LIST_REQUEST_TIMEOUT = 10000;
    private static final int MIN_SESSION_LIST_REQUEST_TIMEOUT = 10000;
    private static final int POST_RESTART_SESSION_LIST_TIMEOUT = 120000;

    private static int SESSION_POLL_COUNT_INTERVAL = 60;

    public static final int SESSION_REQUEST_TIMEOUT = 10000;
    public static final int AGENT_REPROGRAM_TIMEOUT = 60000; // 1 minute

    public static final long LB_SETTINGS_INITIAL_REFRESH_TIME = 60000;

    public static final String UNMANAGED_AGENT = "0";

    private boolean cancelled = false;
    private Thread jmsReader;
    private Thread ldapReader;
    private Thread sessionReader;

    private final Object initialisedGate = new Object();

    private static final int THUMBPRINT_LATCH_TIMEOUT_MS = 30000;
    private volatile CountDownLatch thumbprintReadyLatch = null;

    private boolean configUpdate = false;
    private volatile boolean deskTopTrackerInitialised = false;
    
    private SessionCountersImpl sessionCounters = new SessionCountersImpl();
    private static final int LDAP_RETRIES = 100;
    
    private String clusterGuid = null;


    private final Set<INotify> callbacks = new HashSet<INotify>();
    private final Set<DesktopTrackerEventListener> eventCallbacks = new HashSet<DesktopTrackerEventListener>();
    private LBSettingsCallback lbSettingsCallBackClient = null;
    
    private static final String MEMBER_ATTR = "member";
    public static final String MEMBER_DN_ATTR = "pae-MemberDN";
    
    private static final String FORENSIC_HELD_USERS_AND_GROUPS_CN = "cn=HeldUsersAndGroups,ou=Forensics,ou=Global,ou=Properties";
    public static final String FORENSIC_HELD_RESOURCES_CN = "cn=HeldResources,ou=Forensics,ou=Global,ou=Properties";
    
    /**
     * The dc components come back in lowercase here, unlike getMachinesRdn and getFspRdn, which
     * use getLocalLdapFullDN.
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
     * Only the field reference is volatile. Readers on other threads see a newly assigned set, but
     * a HashSet gives no guarantee for changes made to its contents after it is published.
     */
    private volatile Set<String> heldUserAndGroupDns = new HashSet<String>();
    private volatile Set<String> heldVmDns = new HashSet<String>();
    private volatile Set<String> sessionsLogoffOnDisconnect = new HashSet<String>();
    /**
     * The executor is static and has a single worker, so the tasks of every instance run one at a
     * time in submission order.
     */
    private final static ExecutorService forensicResourcesExecutor = Executors.newFixedThreadPool(1, (Runnable runnable) -> {
        return new Thread(runnable, "ForensicResourcesUpdater");
    });
    
    private static final String SESSION_COUNTERS_FEDERATED_TASK_ID = "LinkedModeViewHealthMonitorTask";
    public static final String RESET_TYPE = "resetType";
    private LinkedModeAccessor linkedModeAccessor;
    
    public class GlobalConfigData {
        private final List<String> vdmBrokerList;
        String vdmPublicKey;
        String vdmSecLevel;
        String vdmSecMode;
        int asyncSessionSeconds;

        /**
         * Fails when no message security handler is set, so no snapshot exists without security
         * settings. The broker list is copied into a new ArrayList, so the snapshot stays fixed
         * for a later isEqual comparison.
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
         * The broker lists are compared by size and then by containsAll, so order is ignored. With
         * equal sizes, lists that repeat members differently, such as [a, a, b] and [a, b, b],
         * also compare equal. The security settings are checked only after the lists match, and
         * asyncSessionSeconds is checked last.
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
            // Mode and level are compared ignoring case. The public key is compared exactly. The
            // two key checks together make null handling symmetric: two null keys match, while one
            // null key against a non-null key counts as a difference from either side.
            if (!this.vdmSecMode.equalsIgnoreCase(other.vdmSecMode)) {
                return false;
            }

            if (!this.vdmSecLevel.equalsIgnoreCase(other.vdmSecLevel)) {
                return false;
            }

            if (this.vdmPublicKey != null && !this.vdmPublicKey.equals(other.vdmPublicKey)) {
                return false;
            }

            if (other.vdmPublicKey != null && !other.vdmPublicKey.equals(this.vdmPublicKey)) {
                return false;
            }

            return true;
        }

    }

    public static String getXmlDump() {
        Document doc = DocumentHelper.createDocument(
                DesktopTracker.getInstance().getStateXml()
        );
        return doc.asXML();
    }

    /**
     * Returns null, not an empty element, when the read lock cannot be taken. Holding the read
     * lock keeps writers out, so the pool and machine lists come from the same moment. The three
     * reader threads must already be assigned, because their isAlive state is read directly.
     */
    public Element getStateXml() {
        Element rootElement = DocumentHelper.createElement("Tracker");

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
     * Acquisition fails only when the wait is interrupted; the exception is logged at trace level
     * and the caller gets false. Call releaseWriteLock only after a true result.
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

    /**
     * Pair this only with an acquireWriteLock call that returned true.
     */
    public void releaseWriteLock() {
        trackerLock.writeLock().release();
    }

    /**
     * This lock is not reentrant and prefers writers. While any writer waits, new read requests
     * block, so a thread that already holds the read lock and asks for it again can deadlock
     * behind that writer. Never upgrade from read to write on the same thread either.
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

    /**
     * Pair this only with an acquireReadLock call that returned true.
     */
    public void releaseReadLock() {
        trackerLock.readLock().release();
    }

    /**
     * The field is volatile, so threads that read it after this call see the new latch. A null
     * value means no latch is set.
     */
    public void setThumbprintReadyLatch(CountDownLatch latch) {
        thumbprintReadyLatch = latch;
    }

}
