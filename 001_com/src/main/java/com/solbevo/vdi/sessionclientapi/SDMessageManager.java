/*
 * Sends commands to agents over JMS topics and collects their replies, keyed by server DN. A
 * manager is built for an optional server pool DN and a set of target server DNs. Each request
 * method calls internalSendMessage, which publishes a signed text message with a temporary reply
 * topic and waits up to totalTimeout milliseconds for replies. processMessage then parses the
 * stored answers into a per-DN result whose shape depends on the command. The answers map links
 * the two steps and is filled once per instance until resetAnswer clears it. Separate helpers
 * publish one-way broadcasts (broker startup, reconfigure, thumbprints) without waiting for
 * replies, and ResponseSequence decides whether a newer reply should replace an older one.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The command and key constants below serve as JMS types, map keys and XML element names.
 * processMessage and isXmlType compare commands to them with ==, so callers must pass the
 * constants themselves rather than equal strings built at run time.
 */
public class SDMessageManager
{
    /**
     * These are the element names masked by Redact when an outgoing command is written to the
     * trace log. SMARTCARDPIN is also part of SENSITIVE_DATA, which drives re-encryption in
     * handleSensitiveData.
     */
    private static final String USERPASSWORD = "USERPASSWORD";
    private static final String SMARTCARDPIN = "SMARTCARDPIN";

    private final static Logger logger = Logger.getLogger(SDMessageManager.class);

    public final static String ACCEPTING_CONNECTIONS = "ACCEPTINGCONNECTIONS";
    public final static String AGENT_BUILD_NUMBER = "AGENTBUILDNUM";
    public final static String AGENT_REA_BUILD_NUMBER = "REABUILDNUM";
    public final static String AGENT_READY = "AGENTREADY";
    public final static String AGENT_VERSION = "AGENTVERSION";
    public final static String AGENT_REA_VERSION = "REAVERSION";

    public final static String APPARGUMENTS = "APPARGUMENTS";
    public final static String APPEXECUTABLE = "APPEXECUTABLE";
    public final static String APPINSTALLED = "APPINSTALLED";
    public final static String APPLICATION = "APPLICATION";
    public final static String APPLICATIONS = "APPLICATIONS";
    public final static String APPMAXIMIZED = "APPMAXIMIZED";
    public final static String APPNAME = "APPNAME";
    public final static String APPPUBLISHER = "APPPUBLISHER";
    public final static String APPSFOUND = "APPSFOUND";
    public final static String APPSTARTDIR = "APPSTARTDIR";
    public final static String APPVERSION = "APPVERSION";

    public final static String AVMENDPOINT = "AVMENDPOINT";
    public final static String AVMENDPOINTS = "AVMENDPOINTS";

    public final static String CONNECTEDSESSION_COUNT = "CONNECTEDSESSIONCOUNT";
    public final static String CPU_CORES = "CPUCORES";

    public final static String DISCONNECTEDSESSION_COUNT = "DISCONNECTEDSESSIONCOUNT";

    public final static String DYNAMICIPADDRESS = "DYNAMICIPADDRESS";
    public final static String DYNAMICIP6ADDRESS = "DYNAMICIP6ADDRESS";

    public final static String ERROR_CODE = "ERROR-CODE";
    public final static String EXTENSION = "EXTENSION";

    public final static String FRAMEWORKCHANNELTICKET = "FRAMEWORKCHANNELTICKET";
    public final static String USBVIRTUALCHANNELENABLED = "USBVIRTUALCHANNELENABLED";
    public final static String FRAMEWORKSSLALGORITHM = "FRAMEWORKSSLALGORITHM";
    public final static String FRAMEWORKSSLTHUMBPRINT = "FRAMEWORKSSLTHUMBPRINT";
    public final static String FRAMEWORKTHUMBPRINTS = "FRAMEWORKTHUMBPRINTS";
    public final static String FRIENDLYNAME = "FRIENDLYNAME";

    public final static String HEIGHT = "HEIGHT";
    public final static String HOST = "HOST";
    public final static String HOST6 = "HOST6";
    public final static String HOSTNAME = "HOSTNAME";

    public final static String ICON = "ICON";
    public final static String ICONDATA = "ICONDATA";
    public final static String ICONHASH = "ICONHASH";
    public final static String ICONS = "ICONS";
    public final static String INCOMPATIBLE_PROTOCOL = "INCOMPATIBLEPROTOCOL";
    public final static String IPADDRESS = "IPADDRESS";
    public final static String LB_PREFERENCE = "LBPREFERENCE";

    public final static String AGENTBUSYSTATE = "AGENTBUSYSTATE";
    public final static String BUSY = "BUSY";
    public final static String LISTENERS = "LISTENERS";
    public final static String MACADDRESSIPV4 = "MACADDRESSIPV4";
    public final static String MAX_SESSIONS = "MAXSESSIONS";

    public final static String NOTIFGUID = "NOTIFGUID";
    public final static String NOTIFSEQNO = "NOTIFSEQNO";

    public final static String OSVERMAJOR = "OSVERMAJOR";
    public final static String OSVERMINOR = "OSVERMINOR";
    public final static String OTHER_FILE_TYPE = "OTHER-FILE-TYPE";

    public final static String PATH = "PATH";
    public final static String PENDINGSESSION_COUNT = "PENDINGSESSIONCOUNT";
    public final static String PLATFORM = "PLATFORM";
    public final static String PORT = "PORT";
    public final static String PREFIXLENGTHIPV4 = "PREFIXLENGTHIPV4";
    public final static String PROTOCOL = "PROTOCOL";
    public final static String PROTOCOLS = "PROTOCOLS";

    public final static String RAM_BYTES = "RAMBYTES";
    public final static String RDS_LICENSE_DATA = "RDSLICENSEDATA";
    public final static String RDS_LICENSE_ERRORCODE = "RDSLICENSEERRORCODE";
    public final static String REGISTERED_EXTENSIONS = "REGISTERED-EXTENSIONS";

    public static final String SERVERDNSNAME = "SERVERDNSNAME";
    public final static String SESSIONTYPE = "SESSIONTYPE";
    public final static String SESSION_COUNT = "SESSIONCOUNT";
    public final static String SESSION_GUID = "SESSIONGUID";
    public final static String STATIC_SESSION_GUID = "STATICSESSIONGUID";
    public final static String SESSION_ID = "SESSIONID";
    public final static String SESSION_LOCKED = "SESSIONLOCKED";
    public final static String STATUS = "STATUS";

    public final static String TERMINAL_SERVICES_ENABLED = "TERMINALSERVICESENABLED";

    public static final String TSSDRAINMODE = "TSSDRAINMODE";
    public final static String LOADINDEX = "LOADINDEX";

    public final static String GET_LB_SETTINGS = "GETLBSETTINGS";

    public final static String UNAUTHENTICATED_ACCESS_ENABLED = "UNAUTHENTICATEDACCESSENABLED";

    public final static String HYBRID_LOGON_ENABLED = "HYBRIDLOGONENABLED";
    public final static String MULTI_SESSION_ENABLED = "MULTISESSIONENABLED";
    public final static String ISOLATED_SESSION_ENABLED = "ISOLATEDSESSIONENABLED";

    public final static String VDI_APP_MODE_SUPPORTED = "VDIAPPMODESUPPORTED";

    public final static String TICKET = "TICKET";
    public final static String TOKEN = "TOKEN";
    public final static String TYPE = "TYPE";

    public final static String VALUE = "VALUE";
    public final static String UEMVERSION = "UEMVERSION";
    public final static String VP_ENABLED = "VPENABLED";

    public final static String WARNING_CODE = "WARNING-CODE";
    public final static String WARNING_CODES = "WARNING-CODES";
    public final static String WIDTH = "WIDTH";

    public final static String CERTIFICATE_SSO_ID = "CERTIFICATESSOID";
    public final static String CERTIFICATE_PKCS10_REQ = "CERTIFICATEPKCS10REQUEST";
    public final static String CERTIFICATE = "CERTIFICATE";
    public final static String CERTIFICATE_ERROR = "CERTIFICATE_ERROR";

    public final static String TEMPLATE_NAME = "TEMPLATENAME";
    public final static String KEY_LENGTH = "KEYLENGTH";
    public final static String ALGORITHM_NAME = "ALGORITHMNAME";
    public static final String CERTIFICATE_AUTH = "CERTIFICATEAUTH";

    public final static String WS1UEMSTATUS = "WS1UEMSTATUS";
    public final static String WS1UEM_LAST_ERROR_CODE = "WS1UEMLASTERRORCODE";

    /**
     * The topic config is always looked up under WTS_TOPIC_NAME. Messages, however, are published
     * on sessiontopic, topologytopic, a pool topic or a pool.server topic, depending on the method
     * and mode.
     */
    private static final String TOPOLOGY_TOPIC_NAME = "topologytopic";
    private static final String WTS_TOPIC_NAME = "topic/wtsTopic";
    private static final String SESSION_TOPIC_NAME = "sessiontopic";
    /**
     * This is the base key of the topology MapMessage, from which numbered entries THUMBPRINTS.1,
     * THUMBPRINTS.2 and so on are built. The next four are JMS property names read from replies or
     * set on requests.
     */
    private static final String THUMBPRINTS = "THUMBPRINTS";
    private static final String SERVER_DN = "ServerDn";
    private static final String SERVER_DNS_NAME = "ServerDNSName";
    private static final String SERVER_POOL_DN = "ServerPoolDn";
    private static final String INFRA_ZONE = "InfrastructureZone";

    public final static String MSG_TYPE_RECONFIGURE_THUMBPRINTS = "ReconfigureThumbprints";
    public final static String CYCLE_JMS_CERTIFICATE = "CycleJmsCertificate";
    public final static String DISABLE = "Disable";
    public final static String DISCONNECT_SESSION = "DisconnectSession";
    public final static String ENABLE = "Enable";
    public final static String GET_AGENT_ACCESS_TICKET = "GetAgentAccessTicket";
    public final static String GET_AGENT_VERSION = "GetAgentVersion";
    public final static String GET_ICONS = "GetIcons";
    public final static String GET_ICONS_FOR_FILE = "GetIconsForFile";
    public final static String GET_STATISTICS = "GetStatistics";
    public final static String INSTALL_APPS = "InstallApps";
    public final static String KILL_PROCESS = "KillProcess";
    public final static String KILL_SESSION = "KillSession";
    public final static String LIST_APPLICATIONS = "ListApplications";
    public final static String LIST_PROCESSES = "ListProcesses";
    public final static String LIST_SESSIONS = "ListSessions";
    public final static String GET_LOG_LEVEL = "GetAgentLogLevel";
    public final static String SET_LOG_LEVEL = "SetAgentLogLevel";
    public final static String LOCK_ACKNOWLEDGED = "LockAcknowledged";
    public final static String LOGOUT_SESSION = "LogoutSession";
    public final static String MESSAGE_BOX = "MessageBox";
    public final static String REBOOT_SESSION = "Reboot";
    public final static String RECONFIGURE = "Reconfigure";
    public final static String CUSTOMIZATION = "Customization";
    public final static String RECONFIGURE_ROUTERS = "ReconfigureRouters";
    public final static String SHUTDOWN = "Shutdown";
    public final static String START_PROCESS = "StartProcess";
    public final static String START_SESSION = "StartSession";
    public final static String PUSH_LB_SETTINGS = "PushLBSettings";
    public final static String START_SHADOW_SESSION = "StartShadowSession";
    public final static String UNLOCK_SESSION = "UnlockSession";
    public final static String CONFIGURE_SESSION = "ConfigureSession";
    public final static String STORE_SESSION_CERTIFICATE = "StoreSessionCertificate";
    public final static String VERIFY_APPLICATIONS = "VerifyApplications";
    public final static String HELPDESK_OPERATION = "HelpdeskOperation";
    public final static String LOOKUP_ACCOUNT_INFO = "LookupAccountInfo";
    public final static String LOOKUP_ACCOUNT_INFO_RESPONSE = "LookupAccountInfoResponse";
    public final static String SET_GOLDEN_IMAGE = "SetGoldenImage";

    /**
     * Together with SMARTCARDPIN these make up SENSITIVE_DATA, so their values are re-sealed in
     * the parameter map before a targeted command is sent.
     */
    private static final String PASSWORD = "PASSWORD";
    private static final String WHFBSESSIONPIN = "WHFBSESSIONPIN";

    public static final String UPDATER_AGENT_NAME = "AGENT";
    public static final String UPDATER_AGENT_TYPE = "TYPE";
    public static final String UPDATER_AGENT_VERSION = "VERSION";
    public static final String UPDATER_AGENT_URL = "URL";
    public static final String UPDATER_AGENT_UNC_PATH = "UNC_PATH";
    public static final String UPDATER_AGENT_UNC_SHARE_TYPE = "UNC_SHARETYPE";

    public static final String UPDATER_AGENT_ARCH = "ARCH";
    public static final String UPDATER_AGENT_OPTIONS = "OPTIONS";
    public static final String UPDATER_AGENT_METADATA = "METADATA";
    public static final String UPDATER_AGENT_ITEM = "ITEM";
    public static final String UPDATER_AGENT_FILESIZE = "FILESIZE";
    public static final String UPDATER_AGENT_PACKAGE_FILENAME = "PACKAGEFILENAME";
    public static final String UPDATER_AGENT_RELATIVE_FOLDER_PATH = "RELATIVEFOLDERPATH";
    public static final String UPDATER_MAX_DOWNLOAD_AND_UPGRADE_RETRY = "MAXDOWNLOADANDUPGRADERETRY";
    public static final String UPDATER_AGENT_CHECKSUM = "CHECKSUM";
    public static final String UPDATER_AGENT_CERTTYPE = "CERTTYPE";
    public static final String UPDATER_AGENT_CERTDIGEST = "THUMBPRINT";
    public static final String UPDATER_AGENT_CMD_VERSION = "CMDVERSION";
    public static final String UPDATER_RESPONSE_METADATA = "RESPONSEMETADATA";
    public static final String AGENT_UPDATE_ID = "UPDATEID";

    public final static String START_AGENT_UPDATE = "StartAgentUpdate";
    public final static String CANCEL_AGENT_UPDATE = "CancelAgentUpdate";
    public final static String AGENT_UPDATE = "AGENTUPDATE";
    public final static String AGENT_UPDATE_STATE = "STATE";
    public final static String AGENT_UPDATE_RESULT = "RESULT";
    public final static String AGENT_UPDATE_ERROR_DESC = "ERRORDESC";
    public final static String AGENT_UPDATE_ERROR_CODE = "ERRORCODE";
    public static final String AGENT_UPGRADE_LAST_UPDATE = "AGENTLASTUPDATE";
    public final static String GET_AGENT_UPDATE_STATUS = "GetAgentUpdateStatus";
    public final static String AVAPPID = "AVAPPID";

    public static final String REA_AGENT_NAME = "REA-Agent";
    public static final String HZE_AGENT_NAME = "Horizon-Enterprise-Agent";
    public static final String HZE_AGENT_HAS_NEWER_VERSION = "HzeAgentHasNewVersion";

    public static final String DEEM_AGENT_HAS_NEWER_VERSION = "DeemAgentHasNewVersion";
    public static final String DEEM_AGENT_NAME = "Solbevo-Telemetry-Agent";
    public static final String DEEM_AGENT_UPDATE_ID = "DEEMUPDATEID";
    public static final String DEEM_AGENT_VERSION = "DEEMAGENTVERSION";
    public static final String DEEM_AGENT_BUILD_NUMBER = "DEEMAGENTBUILD";
    public static final String DEEM_AGENT_UPDATE_RESULT = "DeemAgentUpdateResult";
    public static final String DEEM_AGENT_UPDATE_ERROR_DESC = "DeemAgentErrorDsc";
    public static final String DEEM_AGENT_UPDATE_ERROR_CODE = "DeemAgentErrorCode";
    public static final String DEEM_AGENT_UPGRADE_STATE = "DeemAgentState";
    public static final String DEEM_AGENT_UPGRADE_LAST_UPDATE = "DeemAgentLastUpdate";

    public static final String APPVOLUME_AGENT_NAME = "App-Volumes-Agent";
    public static final String APPVOLUME_AGENT_HAS_NEWER_VERSION = "AppVAgentHasNewVersion";
    public static final String APPVOLUME_AGENT_UPDATE_ID = "APPVOLUMEUPDATEID";
    public static final String APPVOLUME_AGENT_VERSION = "APPVOLUMEMAGENTVERSION";
    public static final String APPVOLUME_AGENT_BUILD_NUMBER = "APPVOLUMEAGENTBUILD";
    public static final String APPVOLUME_AGENT_UPDATE_RESULT = "AppVolumeAgentUpdateResult";
    public static final String APPVOLUME_AGENT_UPDATE_ERROR_DESC = "AppVolumeAgentErrorDsc";
    public static final String APPVOLUME_AGENT_UPDATE_ERROR_CODE = "AppVolumeAgentErrorCode";
    public static final String APPVOLUME_AGENT_UPGRADE_STATE = "AppVolumeAgentState";
    public static final String APPVOLUME_AGENT_UPGRADE_LAST_UPDATE = "AppVolumeAgentLastUpdate";

    public static final String DEM_AGENT_NAME = "DEM-Agent";
    public static final String DEM_AGENT_HAS_NEWER_VERSION = "DemAgentHasNewVersion";
    public static final String DEM_AGENT_UPDATE_ID = "DEMUPDATEID";
    public static final String DEM_AGENT_VERSION = "DEMAGENTVERSION";
    public static final String DEM_AGENT_BUILD_NUMBER = "DEMAGENTBUILD";
    public static final String DEM_AGENT_UPDATE_RESULT = "DemAgentUpdateResult";
    public static final String DEM_AGENT_UPDATE_ERROR_DESC = "DemAgentErrorDsc";
    public static final String DEM_AGENT_UPDATE_ERROR_CODE = "DemAgentErrorCode";
    public static final String DEM_AGENT_UPGRADE_STATE = "DemAgentState";
    public static final String DEM_AGENT_UPGRADE_LAST_UPDATE = "DemAgentLastUpdate";

    public final static String HANDLE_CUSTOMIZATION = "HandleCustomization";
    public final static String ENTRA_AUTH_ENABLED = "ENTRAAUTHENABLED";
    public final static String ENTRA_AUTH_BAG_NAME = "ENTRAAUTH";
    public final static String ENTRA_AUTH_ENABLED_PARAM = "ENABLED";
    public final static String ENTRA_AUTH_RESOURCE_URI_PARAM = "RESOURCEURI";
    public final static String ENTRA_AUTH_USER_OID_PARAM = "USEROID";
    public final static String ENTRA_AUTH_DATA = "ENTRAAUTHDATA";

    /**
     * These are the parameter keys whose String values handleSensitiveData re-seals for the target
     * server. A key that is absent from the map, or mapped to null, is left alone.
     */
    public final static String[] SENSITIVE_DATA = { PASSWORD, SMARTCARDPIN, WHFBSESSIONPIN };

    public final static String[] STATS = {
            ACCEPTING_CONNECTIONS,
            MAX_SESSIONS,
            SESSION_COUNT,
            PENDINGSESSION_COUNT,
            AGENT_VERSION,
            DEEM_AGENT_VERSION,
            APPVOLUME_AGENT_VERSION,
            AGENT_BUILD_NUMBER,
            DEEM_AGENT_BUILD_NUMBER,
            APPVOLUME_AGENT_BUILD_NUMBER,
            DEM_AGENT_VERSION,
            DEM_AGENT_BUILD_NUMBER,
            CONNECTEDSESSION_COUNT,
            DISCONNECTEDSESSION_COUNT,
            PLATFORM,
            OSVERMAJOR,
            OSVERMINOR,
            TERMINAL_SERVICES_ENABLED,
            AGENT_READY,
            ERROR_CODE,
            VP_ENABLED,
            LB_PREFERENCE,
            UNAUTHENTICATED_ACCESS_ENABLED,
            MULTI_SESSION_ENABLED,
            HYBRID_LOGON_ENABLED,
            LOADINDEX,
            VDI_APP_MODE_SUPPORTED,
            ENTRA_AUTH_ENABLED,
            ISOLATED_SESSION_ENABLED};

    public final static String[] STATS_OPTIONAL = {
            CPU_CORES,
            RAM_BYTES };

    public final static String[] STATS_SILENT = {
            AGENT_REA_VERSION,
            AGENT_REA_BUILD_NUMBER };

    /**
     * Element names masked by Redact when a received reply is written to the trace log.
     */
    public final static String[] SENSITIVE_ELEMENTS = {
            FRAMEWORKCHANNELTICKET,
            TICKET,
            TOKEN,
            RDS_LICENSE_DATA,
            ENTRA_AUTH_DATA
    };

    /**
     * The set is shared by every instance and guarded by synchronizing on the set itself. It
     * remembers DNS names that have already sent a stray reply, so the warning is logged once per
     * name for the life of the process. Entries are never removed in this class.
     */
    private static Set<String> strayReplies = new HashSet<>();
    public final static String BROADCAST_COMMAND = "BROADCAST_ALL_SESSIONS";

    /**
     * This is the reply wait budget in milliseconds, measured from the moment the request is
     * published. It bounds the whole collection loop, not each single receive call.
     */
    private int totalTimeout;
    /**
     * When non-null, it is copied into the InfrastructureZone string property of every outgoing
     * request and thumbprint text message.
     */
    private String infrastructureZone;
    /**
     * In new style this pool DN selects the publish topic, and it is also sent as the ServerPoolDn
     * property. A null or empty value sends new-style requests on sessiontopic instead.
     */
    private final String serverPoolDn;
    /**
     * indicates if new-style targeted topic messages should be used or not
     **/
    protected boolean newStyle = true;

    /**
     * Counts how many replies were received using the legacy approach
     */
    private int legacyRepliesReceived = 0;

    /*
     * If this is non-null, then we've ever sent a message and can't do it
     * again.
     */
    private HashMap<String, TimestampedAnswer> theAnswers;
    /**
     * Holds parsed reply documents keyed by server DN. processMessage fills it so that a later
     * parse of the same answers reuses the document. It is created and cleared together with
     * theAnswers.
     */
    private HashMap<String, Document> theDocuments;
    /**
     * Holds the target server DNs. An empty set means broadcast: the request names no server and
     * replies are collected from any DN until the timeout. Exactly one entry selects per-server
     * topics and properties. getServerSet returns this live set, so a caller that changes it
     * changes the targets of the next send.
     */
    private final HashSet<String> serverSet = new HashSet<>();

    /**
     * Holds StartupId and Sequence Number received from the server
     */
    public static class ResponseSequence
    {
        /**
         * The timestamp is mutable so setTimestamp can refresh it, while startupGuid and seqNo are
         * fixed at construction. These two are either both set (non-blank guid and non-zero
         * number) or null and 0.
         */
        public long timestamp;
        public final String startupGuid;
        public final long seqNo;

        /**
         * Creates an empty sequence with timestamp 0. acceptUpdate takes almost any update over
         * it: an update without a number only needs a timestamp of 0 or more, and one with a
         * number always wins against a blank guid.
         */
        public ResponseSequence()
        {
            timestamp = 0L;
            this.startupGuid = null;
            this.seqNo = 0L;
        }

        public ResponseSequence(long timestamp)
        {
            this.timestamp = timestamp;
            this.startupGuid = null;
            this.seqNo = 0L;
        }

        /**
         * The guid and number are kept only as a pair. With a blank guid or a number of 0, both
         * are dropped, so a sequence built from timestamp t, a blank guid and 5 behaves like a
         * timestamp-only one.
         */
        public ResponseSequence(long timestamp, String startupGuid, long seqNo)
        {
            this.timestamp = timestamp;
            if (seqNoIsSet(startupGuid, seqNo))
            {
                this.startupGuid = startupGuid;
                this.seqNo = seqNo;
            }
            else
            {
                this.startupGuid = null;
                this.seqNo = 0L;
            }
        }

        public void setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
        }

        /**
         * A sequence counts as set only with a non-blank guid and a non-zero number; a negative
         * number still counts.
         */
        public static boolean seqNoIsSet(String startupGuid, long seqNo)
        {
            return StringUtils.isNotBlank(startupGuid) && (seqNo != 0L);
        }

        public boolean seqNoIsSet()
        {
            return seqNoIsSet(startupGuid, seqNo);
        }

        /**
         * Decides whether updated should replace current. Example with current guid G and seqNo
         * 10: updated G/9 is rejected, while G/10 and G/11 are accepted. Any other guid (compared
         * ignoring case) is accepted whatever its number. Without a number only timestamps count:
         * with current 1000, an update at 1000 is accepted and 999 rejected. Neither argument may
         * be null.
         */
        public static boolean acceptUpdate(ResponseSequence current, ResponseSequence updated)
        {
            if (updated.seqNoIsSet())
            {
                // A blank current guid means the current value was timestamp-only or empty, so any
                // numbered update wins here without a timestamp check.
                if (StringUtils.isBlank(current.startupGuid)
                        || (!current.startupGuid.equalsIgnoreCase(updated.startupGuid)))
                {
                    // new startupGuid, accept the update
                    return true;
                }
                // same startupGuid as current, in which case only accept if
                // seqNo is not lower
                if (current.seqNo > updated.seqNo)
                {
                    // out of sequence number, discard the message
                    return false;
                }

                return true;
            }

            // no seqNo, rely on message timestamp
            if (current.timestamp <= updated.timestamp)
            {
                // timestamp is the same or later
                return true;
            }

            // out of sequence number, discard the message
            return false;
        }
    }

    /**
     * Holds one server's reply text with its ordering data. When the reply carried a
     * _MS_SENSITIVE_PEK property, it also holds the data key unwrapped from it.
     */
    public static class TimestampedAnswer
    {
        /** The publicly available reply string **/
        public final String answer;

        /**
         * internalSendMessage sets this only in old-style mode, when FarmImp.checkLegacy accepts
         * the reply.
         */
        public boolean legacyMessaging = false;
        private ResponseSequence responseSequence;
        /**
         * No code in this class destroys this key; it is only stored and handed out.
         */
        private DestroyableString encryptedDataKey;

        public TimestampedAnswer(String answer, ResponseSequence responseSequence)
        {
            this.answer = answer;
            this.responseSequence = responseSequence;
        }

        public TimestampedAnswer(String answer, ResponseSequence responseSequence, DestroyableString encryptedDataKey)
        {
            this(answer, responseSequence);
            this.encryptedDataKey = encryptedDataKey;
        }

        /**
         * Return TimestampedAnswer NotifGuid and NotifSeqNo as reported by the
         * server. If this information is not available, return a
         * ResponseSequence with a timestamp of 0, which will always be
         * overwritten by the next response.
         */
        public ResponseSequence getResponseSequence()
        {
            // The sequence is created on first call and kept, so repeated calls return the same
            // object, and setTimestamp on it changes the stored sequence.
            if (responseSequence == null)
            {
                responseSequence = new ResponseSequence();
            }
            return responseSequence;
        }

        public DestroyableString getEncryptedDataKey()
        {
            return this.encryptedDataKey;
        }

        public void setEncryptedDataKey(DestroyableString encryptedDataKey)
        {
            this.encryptedDataKey = encryptedDataKey;
        }
    }

    /**
     * Keeps the raw reply next to its answer between receipt and the validation pass after the
     * wait loop, because validation and decryption work on the JMS message rather than on its
     * text.
     */
    private static class ResponsePair
    {
        public final TextMessage reply;
        public final TimestampedAnswer timestampedAnswer;

        public ResponsePair(TextMessage reply, TimestampedAnswer timestampedAnswer)
        {
            this.reply = reply;
            this.timestampedAnswer = timestampedAnswer;
        }
    }

    /**
     * @deprecated use {@link #SDMessageManager(String, int, String)}
     */
    @Deprecated
    public SDMessageManager(String serverDn, int totalTimeout)
    {
        // Builds an old-style manager with no pool DN: requests go to the wts topic config's own
        // topic, and only the ServerDn property narrows the target.
        this(null, Collections.singleton(serverDn), totalTimeout, false);
    }

    public SDMessageManager(String serverDn, int totalTimeout, String serverPoolDn)
    {
        this(serverPoolDn, Collections.singleton(serverDn), totalTimeout, true);
    }

    public SDMessageManager(final Set<String> serverDnSet, int totalTimeout, String serverPoolDn)
    {
        this(serverPoolDn, serverDnSet, totalTimeout, true);
    }

    /**
     * The DNs are copied into serverSet, so later changes to the caller's set have no effect. A
     * null set leaves serverSet empty, which makes every send a broadcast. The DN check below runs
     * only with debug logging on.
     */
    private SDMessageManager(final String serverPoolDn, final Set<String> serverDnSet, int totalTimeout, boolean newStyle)
    {
        this.totalTimeout = totalTimeout;
        this.newStyle = newStyle;
        this.serverPoolDn = serverPoolDn;
        if (serverDnSet != null)
        {
            serverSet.addAll(serverDnSet);
        }

        if (logger.isDebugEnabled())
        {
            logNonNormalisedDn(serverPoolDn);
            if (serverDnSet != null)
            {
                for (String serverDn : serverDnSet)
                {
                    logNonNormalisedDn(serverDn);
                }
            }
        }
    }

    private static void logNonNormalisedDn(String dn)
    {
        // The check compares references, so the message is logged whenever normaliseDN returns a
        // different String object than the one passed in, even one with equal text.
        if (dn != Util.normaliseDN(dn))
        {
            logger.debug("DN is not normalised, unlikely to get a valid response over JMS: " + dn);
        }
    }

    /**
     * If this instance already sent a request, the send is skipped and the earlier answers are
     * parsed again as a session list.
     */
    public HashMap<String, Object> listActiveSessions()
    {
        internalSendMessage(LIST_SESSIONS);
        return processMessage(LIST_SESSIONS);
    }

    /**
     * Analog to the listActiveSessions method but accepts arguments in form of
     * params map.
     * 
     * @param params map with arguments
     * @param additionalHeaders map with JMS headers to add to the message
     * @return the command answer
     */
    public HashMap<String, Object> listActiveSessions(Map params, final Map<String, String> additionalHeaders)
    {
        // additionalHeaders become string properties after the body and the ServerDn property are
        // set, so a header of the same name replaces them on the outgoing message.
        internalSendMessage(LIST_SESSIONS, params, null, additionalHeaders);
        return processMessage(LIST_SESSIONS);
    }

    /**
     * Analog to the listActiveSessions method but accepts arguments in form of
     * params map.
     * 
     * @param params map with arguments
     * @return the command answer
     */
    public HashMap<String, Object> listActiveSessions(Map params)
    {
        return listActiveSessions(params, null);
    }

    /**
     * The user DN travels as the USERDN parameter. Because a map is passed, it also goes through
     * handleSensitiveData, which acts only on the sensitive keys.
     */
    public HashMap<String, Object> listSessionsForUser(final String userDn)
    {
        final HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("USERDN", userDn);
        internalSendMessage(LIST_SESSIONS, msgMap);
        return processMessage(LIST_SESSIONS);
    }

    /**
     * This is one-way: the thumbprint overload of internalSendMessage neither checks nor sets
     * theAnswers and waits for no reply, so it works even on an instance that has already sent a
     * request.
     */
    public void reconfigureThumbprints(final String thumbprints, final Map<String, String> additionalHeaders)
    {
        internalSendMessage(MSG_TYPE_RECONFIGURE_THUMBPRINTS, thumbprints, additionalHeaders);
    }

    /**
     * Publishes one signed MapMessage on topologytopic, with command as its JMS type and each
     * entry of paramsMap copied as a string. If the cluster or topic config cannot be reached, the
     * failure is logged at debug and the method returns without publishing or throwing.
     */
    public void sendReconfigureToMessageClients(final String command, Map<String, String> paramsMap)
    {
        TopicSession session = null;
        TopicPublisher publisher = null;
        JMSCluster jmsCluster;
        try
        {
            jmsCluster = JMSCluster.getInstance();
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to JMS", e);
            return;
        }
        TopicConfig topicConfig;
        try
        {
            topicConfig = jmsCluster.getTopicConfig(WTS_TOPIC_NAME);
            logger.trace("Connection established to routerId: {}", topicConfig.getRouterId());
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to Topic: {}", WTS_TOPIC_NAME, e);
            return;
        }
        try
        {
            // The session is non-transacted with auto acknowledge, and it is created from the wts
            // topic config's connection even though publishing goes to topologytopic.
            session = topicConfig.getConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            final Topic topic = session.createTopic(TOPOLOGY_TOPIC_NAME);
            publisher = session.createPublisher(topic);
            logger.debug("Ready to publish reconfigure on topic: {}", TOPOLOGY_TOPIC_NAME);
            topicConfig.getConnection().start();

            final MapMessage reconfigureMessage = session.createMapMessage();
            reconfigureMessage.setJMSType(command);
            if (paramsMap != null)
            {
                for (final Map.Entry<String, String> mapEntry : paramsMap.entrySet())
                {
                    reconfigureMessage.setString(mapEntry.getKey(), mapEntry.getValue());
                }
            }
            logger.trace("Topology Broadcast Message is {}", reconfigureMessage);

            // Signing happens after all entries are set. A null paramsMap sends a message that
            // carries only its JMS type.
            JMSMessageSecurity.signWithDefaultHandler(reconfigureMessage);

            publisher.publish(reconfigureMessage);
            logger.debug("Topology settings published");
        }
        catch (JMSException e)
        {
            logger.debug("sendReconfigureToMessageClients: caught Exception while using JMS: {}", e.getMessage(), e);
        }
        finally
        {
            if (publisher != null)
            {
                try
                {
                    publisher.close();
                }
                catch (JMSException ex)
                {
                    logger.debug(ex);
                }
            }

            if (session != null)
            {
                try
                {
                    session.close();
                }
                catch (JMSException ex)
                {
                    logger.debug(ex);
                }
            }

            logger.debug("invalidating TopicConfig, Topic: {}", WTS_TOPIC_NAME);
            // The topic config is invalidated on every exit from the try block, success included,
            // not only after errors.
            jmsCluster.invalTopicConfig(topicConfig);
        }
    }

    /**
     * Announces on sessiontopic that broker csName has started. The message is a text message of
     * JMS type BrokerStartup, with a broker property and a BrokerStartup command body built with
     * no parameters. The method tries at most twice, never throws, and ends failures with a log
     * line.
     */
    public static void broadcastBrokerStartup(final String csName)
    {

        TopicConfig topicConfig = null;
        TopicSession session = null;
        TopicPublisher publisher = null;
        JMSCluster jmsCluster;
        try
        {
            jmsCluster = JMSCluster.getInstance();
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to JMS", e);
            return;
        }

        // A successful attempt falls through the finally block to return. A failed config lookup
        // or a JMSException continues to the next attempt, and after two failed attempts the loop
        // simply ends. Only a JMSException marks the config invalid.
        for (int tries = 0; tries < 2; tries++)
        {
            boolean invalTopicCfg = false;
            try
            {
                try
                {
                    // A lookup failure here skips to the next attempt with invalTopicCfg still
                    // false, so the finally block does not invalidate anything for this attempt.
                    topicConfig = jmsCluster.getTopicConfig(WTS_TOPIC_NAME);
                    logger.trace("Connection established to routerId: {}", topicConfig.getRouterId());
                }
                catch (Exception e)
                {
                    logger.debug("BrokerStartup: JMS connection problem: {}", e);
                    continue;
                }

                session = topicConfig.getConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                Topic topic;
                final String topicName = SESSION_TOPIC_NAME;
                topic = session.createTopic(topicName);
                publisher = session.createPublisher(topic);

                topicConfig.getConnection().start();

                final TextMessage msg = session.createTextMessage();
                msg.setJMSType( "BrokerStartup");
                msg.setStringProperty( "broker", csName);

                // SDMessage builds the text body from the command name and an empty parameter map.
                final SDMessage sdMsg = new SDMessage();
                sdMsg.buildCommand("BrokerStartup", new HashMap<String, String>());
                msg.setText( sdMsg.getStringForSend());

                JMSMessageSecurity.signWithDefaultHandler(msg);
                publisher.publish( msg);
                logger.debug("BrokerStartup sent to agents from {}", csName);
            }
            catch (JMSException e)
            {
                invalTopicCfg = true;
                // The first failure logs at debug and retries. The second logs a warning with the
                // message, plus a debug entry with the stack trace.
                if (tries < 1)
                {
                    logger.debug("BrokerStartup: JMS connection not ready, will retry: {}", e.getMessage());
                    continue;
                }
                logger.warn("Failed to announce broker startup to agents: {}", e.getMessage());
                logger.debug("Failed to announce broker startup to agents: ", e);
                continue;
            }
            finally
            {
                if (publisher != null)
                {
                    try
                    {
                        publisher.close();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                    // Nulling the handles keeps the next attempt's finally block from closing this
                    // attempt's objects a second time.
                    publisher = null;
                }

                if (session != null)
                {
                    try
                    {
                        session.close();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                    session = null;
                }

                // The config is invalidated only after a JMSException, so the retry obtains its
                // config through getTopicConfig again.
                if (invalTopicCfg && (topicConfig != null))
                    jmsCluster.invalTopicConfig(topicConfig);
            }
            // This is reached only after an attempt that did not continue, so a successful publish
            // ends the method at once.
            return;
        }
    }

    public HashMap<String, Object> getAgentAccessTicket()
    {
        internalSendMessage(GET_AGENT_ACCESS_TICKET);
        return processMessage(GET_AGENT_ACCESS_TICKET);
    }

    public HashMap<String, Object> getAgentVersion()
    {
        internalSendMessage(GET_AGENT_VERSION);
        return processMessage(GET_AGENT_VERSION);
    }

    public HashMap<String, Object> listSessionsForSID(final String SID)
    {
        final HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("SID", SID);
        internalSendMessage(LIST_SESSIONS, msgMap);
        return processMessage(LIST_SESSIONS);
    }

    public HashSet<String> getServerSet()
    {
        return serverSet;
    }

    /**
     * Publishes a ListSessions request and parses the replies through the GetStatistics branch of
     * processMessage, so each DN maps to SDMessage.getStatistics of its session-list reply.
     */
    public HashMap<String, Object> getStatistics()
    {
        internalSendMessage(LIST_SESSIONS);
        return processMessage(GET_STATISTICS);
    }

    /**
     * params pass through handleSensitiveData like any map parameter. On success each DN maps to
     * its log level map; on an agent error it maps to a map holding Error and, when found,
     * ErrorCode.
     */
    public HashMap<String, Object> getLogLevel(final Map<String, Object> params)
    {
        internalSendMessage(GET_LOG_LEVEL, params);
        return processMessage(GET_LOG_LEVEL);
    }

    public HashMap<String, Object> setLogLevel(final Map<String, Object> params)
    {
        internalSendMessage(SET_LOG_LEVEL, params);
        return processMessage(SET_LOG_LEVEL);
    }

    /**
     * Counts old-style replies flagged as legacy; the count only grows over the single send an
     * instance can make.
     */
    public int getLegacyRepliesReceived()
    {
        return this.legacyRepliesReceived;
    }

    /**
     * XML commands take an Element payload and return processed results per DN, typed as Element.
     * sendXmlMessage refuses any command that isXmlType does not list.
     */
    public Map<String, Element> getIcons(Element params)
    {

        return sendXmlMessage(SDMessageManager.GET_ICONS, params);
    }

    public Map<String, Element> getIconsForFile(Element params)
    {
        return sendXmlMessage(SDMessageManager.GET_ICONS_FOR_FILE, params);
    }

    public Map<String, Element> listApplications(Element params)
    {
        return sendXmlMessage(SDMessageManager.LIST_APPLICATIONS, params);
    }

    public Map<String, Element> verifyApplications(Element params)
    {
        return sendXmlMessage(SDMessageManager.VERIFY_APPLICATIONS, params);
    }

    /**
     * This is the general entry point for map-based commands, and what each DN maps to depends on
     * the command's branch in processMessage. A null map takes the XML path in
     * internalSendMessage, building the command with a null element.
     */
    public HashMap sendMessage(final String command, final HashMap parameters)
    {
        internalSendMessage(command, parameters);
        return processMessage(command);
    }

    /**
     * Sends a message carrying an XML element as its payload. Only XML
     * message types are accepted.
     *
     * @param command the XML message type
     * @param params the XML payload
     * @return the processed results per server DN
     */
    public Map<String, Element> sendXmlMessage(final String command, Element params)
    {
        // The check uses ==, so a command that is equal in text but is not the constant itself is
        // rejected here with an empty map.
        if(!isXmlType(command)){
            logger.error("Invalid XML message type: " + command);
            return new HashMap<>();
        }
        internalSendMessage(command, null, params, null);
        // The double cast only relabels the map. For XML commands, success stores
        // getProcessedResults, and agent errors fall through to the logging branch, so those DNs
        // are absent from the result.
        return (Map<String, Element>) (Map) processMessage(command);
    }

    public HashMap sendMessage(final String command)
    {
        return sendMessage(command, null);
    }

    private void internalSendMessage(final String command)
    {
        internalSendMessage(command, null, null, null);
    }

    private void internalSendMessage(final String command, Map parameters)
    {
        internalSendMessage(command, parameters, null, null);
    }

    /**
     * Publishes thumbprints twice without waiting for replies. First the raw string goes as a text
     * message on sessiontopic, then a MapMessage on topologytopic with one numbered entry per
     * semicolon-separated thumbprint. Lookup failures return early, JMS errors are logged, and
     * nothing is thrown.
     */
    private void internalSendMessage(final String command, final String tpstr, final Map<String, String> additionalHeaders)
    {
        JMSCluster jms = null;
        TopicConfig topicConfig = null;
        TopicSession session = null;
        TopicPublisher publisher = null;
        Topic topic = null;
        TextMessage txtMsg = null;
        MapMessage mapMsg = null;

        try
        {
            jms = JMSCluster.getInstance();
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to JMS", e);
            return;
        }


        try
        {
            topicConfig = jms.getTopicConfig(WTS_TOPIC_NAME);
            logger.trace("Connection established to routerId: {}", topicConfig.getRouterId());
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to Topic: {}", WTS_TOPIC_NAME, e);
            return;
        }

        try
        {
            session = topicConfig.getConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            topicConfig.getConnection().start();
            topic = session.createTopic(SESSION_TOPIC_NAME);
            publisher = session.createPublisher(topic);
            logger.trace("Ready to publish on topic: {}", SESSION_TOPIC_NAME);
            txtMsg = session.createTextMessage();
            txtMsg.setJMSType(command);
            txtMsg.setText(tpstr);

            // The zone property and additionalHeaders are set only on the text message; the
            // topology MapMessage carries just its type and thumbprint entries.
            if (infrastructureZone != null) {
                txtMsg.setStringProperty(INFRA_ZONE, infrastructureZone);
                if (logger.isTraceEnabled()) { logger.trace("Setting JMS Property InfrastructureZone to: " + infrastructureZone); }
            }

            if (additionalHeaders != null) {
                if (logger.isTraceEnabled()) { logger.trace("Setting additional headers: " + additionalHeaders); }
                for (final String key : additionalHeaders.keySet())
                {
                    final String value = additionalHeaders.get(key);
                    txtMsg.setStringProperty(key, value);
                }
            }

            // ReconfigureThumbprints is signed through a WrappedMessageSecurityHandler around the
            // default handler, with the extra true flag. Every other command is signed with the
            // default handler.
            if ( command.equals(MSG_TYPE_RECONFIGURE_THUMBPRINTS)) {
                MessageSecurityHandler handler = new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
                JMSMessageSecurity.signWithHandler(txtMsg, handler, true);
            } else {
                JMSMessageSecurity.signWithDefaultHandler(txtMsg);
            }

            publisher.publish( txtMsg);
            logger.debug("Thumbprints published on sessiontopic");

            // The same session serves the second topic.
            topic = session.createTopic(TOPOLOGY_TOPIC_NAME);
            publisher = session.createPublisher(topic);
            logger.debug("Ready to publish thumbprints on topic: {}", TOPOLOGY_TOPIC_NAME);

            // Publish the thumbprints on the topology topic
            mapMsg = session.createMapMessage();
            mapMsg.setJMSType(command);

            if ((null != tpstr) && !tpstr.isEmpty())
            {
                // Splits on ';' and trims each part. Example: "aa; bb" gives THUMBPRINTS.1=aa and
                // THUMBPRINTS.2=bb. "aa;;bb" keeps an empty THUMBPRINTS.2, while trailing empty
                // parts are dropped by split. A whitespace-only string yields a single empty
                // THUMBPRINTS.1.
                final List<String> allRouterTps = Stream.of(tpstr.split(";")).map(String::trim).collect(Collectors.toList());
                for(int index = 0; index < allRouterTps.size(); index++)
                {
                    final String key = THUMBPRINTS.concat(".").concat(String.valueOf(index + 1));
                    mapMsg.setString(key, allRouterTps.get(index));
                }
            }
            else
            {
                logger.debug("Transitioning to ON mode, sending empty thumbprints");
                // A null or empty tpstr sends a single THUMBPRINTS entry set to null instead of
                // numbered entries.
                mapMsg.setString(THUMBPRINTS, null);
            }

            JMSMessageSecurity.signWithDefaultHandler(mapMsg);

            publisher.publish( mapMsg);

            logger.debug("Thumbprints published on topologytopic");
        }
        catch (JMSException e)
        {
            logger.debug("internalSendMessage: caught Exception while using JMS: {}", e.getMessage(), e);
        }
        finally
        {
            if (publisher != null)
            {
                try
                {
                    publisher.close();
                }
                catch (JMSException ex)
                {
                    logger.debug(ex);
                }
            }

            if (session != null)
            {
                try
                {
                    session.close();
                }
                catch (JMSException ex)
                {
                    logger.debug(ex);
                }
            }

            logger.debug("invalidating TopicConfig, Topic: {}", WTS_TOPIC_NAME);
            // As in sendReconfigureToMessageClients, the config is invalidated after every call.
            jms.invalTopicConfig(topicConfig);
        }
    }

    /**
     * Sends message using JMS
     * @param command - command name
     * @param paramsMap map with command parameters
     * @param paramsXml element with command parameters (new style XML in DocumentElement)
     * @param additionalHeaders - preformated additional headers
     */
    private void internalSendMessage(final String command, final Map paramsMap, final Element paramsXml, final Map<String, String> additionalHeaders)
    {

        // Only the request/reply path has this guard; the thumbprint overload and the one-way
        // broadcasts never read or set theAnswers.
        if (theAnswers != null)
        {
            // If we've sent messages before we can't do it again.
            logger.trace("This SDMessageManager instance has already sent messages");
            return;
        }

        JMSCluster jms = null;
        TopicConfig topicConfig = null;
        TopicSession session = null;
        TopicPublisher pub = null;
        TopicSubscriber sub = null;
        Topic topic = null;
        TemporaryTopic tempTopic = null;
        TextMessage reply = null;
        boolean invalTopicCfg = false;
        // The maps are set before any JMS work, so even when getInstance fails and the method
        // returns, later sends on this instance are skipped. processMessage then sees an empty map
        // and returns an empty result.
        theAnswers = new HashMap<>();
        theDocuments = new HashMap<>();

        // This value lives across both attempts of the loop below. Once handleSensitiveData has
        // re-sealed the values of paramsMap in place, a retry sends the same wrapped key property
        // instead of calling handleSensitiveData again on values it has already changed.
        String encryptionKey = null;
        try
        {
            jms = JMSCluster.getInstance();
        }
        catch (Exception e)
        {
            logger.debug("Could not establish connection to JMS", e);
            return;
        }

        // At most two attempts are made. An exception in the first invalidates the config and
        // retries, and break ends the loop after a completed attempt. A JMSException from
        // getTopicConfig skips to the next attempt without invalidation.
        for (int tries = 0; tries < 2; tries++)
        {
            try
            {
                if (jms != null)
                {
                    try
                    {
                        topicConfig = jms.getTopicConfig(WTS_TOPIC_NAME);
                        if (logger.isTraceEnabled()) { logger.trace("connection established to routerId: " + topicConfig.getRouterId()); }
                    }
                    catch (JMSException e)
                    {
                        logger.debug("internalSendMessage: JMS connection problem: " + e);
                        continue;
                    }

                    // Each attempt creates a new non-transacted, auto-acknowledge session, and
                    // everything created from it is closed in the finally block.
                    session = topicConfig.getConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                    // New style: publish to serverPoolDn, or to serverPoolDn.serverDn
                    // when a single server is targeted; sessiontopic without a pool DN.
                    // Old style: publish to the wts topic.
                    String topicName;
                    if (newStyle)
                    {
                        if (serverPoolDn == null || serverPoolDn.length() == 0)
                        {
                            topicName = SESSION_TOPIC_NAME;
                        }
                        else if (serverSet != null && serverSet.size() == 1)
                        {
                            // one server in pool, we can publish directly to
                            // server topic
                            String serverDn = (String) serverSet.toArray()[0];
                            // Example: pool P with single server S gives topic "P.S". Two or more
                            // servers give topic "P" with no ServerDn property, and replies are
                            // then matched against serverSet on receipt.
                            topicName = serverPoolDn + "." + serverDn;
                        }
                        else
                        {
                            topicName = serverPoolDn;
                        }

                        topic = session.createTopic(topicName);
                    }
                    else
                    {
                        topicName = WTS_TOPIC_NAME;
                        // Old style publishes on the topic object held by the wts topic config
                        // instead of creating one by name.
                        topic = topicConfig.getTopic();
                    }

                    pub = session.createPublisher(topic);
                    if (logger.isTraceEnabled()) { logger.trace("ready to publish on topic: " + topicName); }

                    // Replies come back on a temporary topic named in JMSReplyTo. Each attempt
                    // creates a fresh one, and the finally block deletes it.
                    tempTopic = session.createTemporaryTopic();
                    sub = session.createSubscriber(tempTopic);
                    if (logger.isTraceEnabled()) { logger.trace("temporary topic created and subscribed to: " + tempTopic); }

                    // The connection is started before publishing, because a JMS consumer receives
                    // nothing until its connection is started; the receive calls below would only
                    // time out.
                    topicConfig.getConnection().start();
                    final TextMessage txtMsg = session.createTextMessage();
                    // Only this temporary topic is subscribed, so a reply sent anywhere else is
                    // never seen by this method.
                    txtMsg.setJMSReplyTo(tempTopic);
                    txtMsg.setJMSType(command);

                    if (infrastructureZone != null) {
                        txtMsg.setStringProperty(INFRA_ZONE, infrastructureZone);
                        if (logger.isTraceEnabled()) { logger.trace("Setting JMS Property InfrastructureZone to: " + infrastructureZone);}
                    }

                    // The pool DN is sent whenever it is non-null, even when empty, whereas the
                    // topic choice above treats an empty pool DN like null.
                    if (serverPoolDn != null)
                    {
                        txtMsg.setStringProperty(SERVER_POOL_DN, serverPoolDn);
                        if (logger.isTraceEnabled()) { logger.trace("Setting JMS Property ServerPoolDn to: " + serverPoolDn); }
                    }

                    String singleServerDn = null;
                    // When targeting a single server, set its DN on the message
                    if (serverSet != null && serverSet.size() == 1)
                    {
                        // ServerDn is set before the body is built because handleSensitiveData
                        // reads it from the message to choose the encryption identity. With zero
                        // or several servers it finds none and leaves the parameters as they are.
                        singleServerDn = serverSet.iterator().next();
                        txtMsg.setStringProperty(SERVER_DN, singleServerDn);
                        if (logger.isTraceEnabled()) { logger.trace("Setting JMS Property ServerDn to: " + singleServerDn); }
                    }

                    final SDMessage theMessage = new SDMessage();

                    // A non-null map takes the map path even when paramsXml is also given. The XML
                    // path runs only when paramsMap is null, including for plain commands with no
                    // parameters.
                    if (paramsMap != null)
                    {
                        // procedure to build message from map of options
                        if(StringUtils.isBlank(encryptionKey)){
                            handleSensitiveData(paramsMap, txtMsg);
                            encryptionKey = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(txtMsg, "_MS_SENSITIVE_PEK");
                        } else{
                            // This is the retry path: it copies the wrapped key from the first
                            // attempt onto the new message and adds the public encryption key
                            // again, since each attempt builds a new TextMessage.
                            txtMsg.setStringProperty("_MS_SENSITIVE_PEK", encryptionKey);
                            JMSMessageSecurity.addPublicEncryptionKey(txtMsg);
                        }
                        theMessage.buildCommand(command, paramsMap);
                    }
                    else
                    {
                        // procedure to build message from xml
                        theMessage.buildCommandXml(command, paramsXml);
                    }



                    final String toSend = theMessage.getStringForSend();
                    if (logger.isTraceEnabled()) { logger.trace("Session Broadcast Message is "
                            + Redact.renderFlatXml(toSend, SMARTCARDPIN, USERPASSWORD)); }
                    txtMsg.setText(toSend);

                    // Headers are applied after ServerDn and the body, so a header with the same
                    // name replaces the value set above.
                    if (additionalHeaders != null)
                    {
                        if (logger.isTraceEnabled()) { logger.trace("Setting additional headers: " + additionalHeaders); }
                        for (final String key : additionalHeaders.keySet())
                        {
                            final String value = additionalHeaders.get(key);
                            txtMsg.setStringProperty(key, value);
                        }
                    }

                    // Encrypt session start messages when the connection does not use SSL
                    if(!topicConfig.usingSSL() && (command.equals(START_SESSION) || command.equals(START_SHADOW_SESSION))) {
                        // Encryption targets singleServerDn, which is null for a broadcast. The
                        // returned flag is only logged, and the public encryption key is added
                        // whether or not the text was encrypted.
                        if (logger.isTraceEnabled()) { logger.trace("internalSendMessage() : Attempting to encrypt " + command + " message "); }
                        final boolean wasEncrypted = JMSMessageSecurity.encryptWithDefaultHandler(txtMsg, singleServerDn);
                        if (logger.isTraceEnabled()) { logger.trace("internalSendMessage() : message " + command + " encrypted = " + wasEncrypted); }
                        JMSMessageSecurity.addPublicEncryptionKey(txtMsg);
                    }

                    // Signing is the last change before publish, made after the body, headers and
                    // any encryption are in place.
                    JMSMessageSecurity.signWithDefaultHandler(txtMsg);

                    pub.publish(txtMsg);

                    // Timing starts after the publish, so building, encrypting and signing the
                    // request do not count against totalTimeout.
                    final long startTime = TimeUtil.getElapsedTimeMillis();
                    Set<String> remainingServers = null;
                    // This is a copy of serverSet to tick off as servers answer. It stays null for
                    // a broadcast, which hasRemaining treats as never finished, so broadcasts
                    // always wait the full timeout.
                    if (serverSet != null && serverSet.size() > 0)
                    {
                        remainingServers = new HashSet<>();
                        remainingServers.addAll(serverSet);
                    }

                    // Replies are kept by DN. In broadcast mode a second reply from the same DN
                    // replaces the first; in targeted mode only the first accepted reply is kept.
                    final Map<String, ResponsePair> repliesWaitingForValidation = new HashMap<>();
                    // Holds DNs already checked on receipt, so the pass after the loop does not
                    // validate them again.
                    final Set<String> validatedDns = new HashSet<>();
                    // Each pass recomputes the remaining budget from the start time. Example:
                    // totalTimeout 5000 with a reply after 1200 ms leaves 3800 ms for the next
                    // receive. The loop stops when every targeted server has answered or at most 1
                    // ms remains. The > 1 bound also keeps receive from being called with 0, which
                    // in JMS waits without limit.
                    for (long timeLeft = totalTimeout; hasRemaining(remainingServers) && timeLeft > 1; timeLeft = totalTimeout
                            - (TimeUtil.getElapsedTimeMillis() - startTime))
                    {
                        long timeNow = TimeUtil.getElapsedTimeMillis();
                        // receive returns null on timeout. Messages that are not TextMessages are
                        // skipped silently, and the loop continues with the remaining time.
                        Message received = sub.receive(timeLeft);

                        if (logger.isDebugEnabled())
                        {
                            if (received != null)
                                logger.trace("receive took " + (TimeUtil.getElapsedTimeMillis() - timeNow) + "ms, was waiting for "
                                        + timeLeft + "ms");
                            else
                                logger.debug("finished waiting, was waiting for " + timeLeft + "ms");
                        }

                        if (received instanceof TextMessage)
                        {
                            reply = (TextMessage) received;
                            if (logger.isTraceEnabled() && received != null)
                            {
                                logger.trace("received message: \n" + Redact.renderFlatXml(reply.getText(), Arrays.asList(SENSITIVE_ELEMENTS), true));
                            }
                            // The ServerDn value keys every stored answer, while ServerDNSName
                            // serves only as the key for stray-reply warnings.
                            final String serverDnStr = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_DN);
                            final String serverDnsStr = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_DNS_NAME); // for use in the strayReplies Set
                            final String wrappedEncryptionKey = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, "_MS_SENSITIVE_PEK");

                            // Only a null ServerDn drops the reply here; any other value,
                            // including an empty one, is processed as a DN.
                            if (serverDnStr == null)
                            {
                                logger.error("ServerDn property not set on reply, ignoring reply: " + reply);
                            }
                            else
                            {
                                // The answer is built from the text as received, before any
                                // decryption. The pass after the loop rebuilds it if decryption
                                // changes the text.
                                final TimestampedAnswer answer = new TimestampedAnswer(reply.getText(), getResponseSequence(reply));
                                // When the reply carries a wrapped key, it is unwrapped now with
                                // the default handler and kept with the answer.
                                if(wrappedEncryptionKey != null){
                                    final DestroyableString encryptedDataKey = JMSMessageSecurity.unwrapDataEncryptionKey(wrappedEncryptionKey, JMSMessageSecurity.getHandler());
                                    answer.setEncryptedDataKey(encryptedDataKey);
                                }

                                // Targeted mode accepts one reply per expected server. A server is
                                // removed from remainingServers on its first valid reply, so a second
                                // reply from the same DN, or a reply from a DN not in the set, is
                                // treated as stray.
                                if (remainingServers != null)
                                {
                                    // A reply from an expected server that fails validation is
                                    // dropped, but the server stays in remainingServers. A later
                                    // valid reply from it can therefore still be accepted within
                                    // the timeout.
                                    if (remainingServers.contains(serverDnStr) && !JMSMessageSecurity.validateAndCheck(reply, serverDnStr))
                                    {
                                        logger.error("Message validation failed, ignoring reply from: " + serverDnStr);
                                    }
                                    else if (remainingServers.remove(serverDnStr))
                                    {
                                        // Legacy detection happens only in old-style mode;
                                        // new-style replies never set legacyMessaging.
                                        if (!newStyle && FarmImp.checkLegacy(reply))
                                        {
                                            answer.legacyMessaging = true;
                                            legacyRepliesReceived++;
                                        }

                                        repliesWaitingForValidation.put(serverDnStr, new ResponsePair(reply, answer));
                                        validatedDns.add(serverDnStr);
                                    }
                                    else
                                    {
                                        // Reached for a DN that is not in the target set or has
                                        // already answered.
                                        synchronized (strayReplies)
                                        {
                                            if (!strayReplies.contains(serverDnsStr))
                                            {
                                                logger.warn("Received a stray message from " + serverDnsStr);
                                                strayReplies.add(serverDnsStr);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // In broadcast mode every reply with a DN is kept unvalidated
                                    // for the pass after the loop.
                                    repliesWaitingForValidation.put(serverDnStr, new ResponsePair(reply, answer));
                                }
                            }
                        }
                    }

                    // Broadcast replies are signature checked only after the wait loop has ended,
                    // so slow validation does not use up the receive window. Targeted replies were
                    // checked on receipt. Only replies that pass are put into theAnswers.
                    for (String dn : repliesWaitingForValidation.keySet())
                    {
                        ResponsePair rp = repliesWaitingForValidation.get(dn);
                        // Targeted replies in validatedDns passed validation on receipt; broadcast
                        // replies are checked here against their own DN.
                        if (validatedDns.contains(dn) || JMSMessageSecurity.validateAndCheck(rp.reply, dn))
                        {
                            // Decryption works on the kept JMS message. When it changes the text,
                            // a new TimestampedAnswer carries the decrypted text with the same
                            // sequence and data key, since the answer field is final.
                            boolean decrypted = JMSMessageSecurity.decryptIfNeeded(rp.reply);
                            if (decrypted)
                            {
                                rp = new ResponsePair(rp.reply, new TimestampedAnswer(rp.reply.getText(),
                                        rp.timestampedAnswer.getResponseSequence(), rp.timestampedAnswer.getEncryptedDataKey()));
                            }

                            theAnswers.put(dn, rp.timestampedAnswer);
                        }
                        else
                        {
                            logger.error("Message validation failed, ignoring reply from: " + dn);
                            if (remainingServers != null)
                            {
                                // The DN goes back among the unanswered servers. For broadcasts
                                // remainingServers is null, so nothing is recorded.
                                remainingServers.add(dn);
                            }
                        }
                    }

                }
                else
                {
                    return;
                }
                // A completed attempt ends the loop, so only an exception leads to the second
                // attempt.
                break;
            }
            catch (Exception e)
            {
                // Any exception, not only a JMS one, invalidates the config and triggers the one
                // retry. A failure on the second attempt is logged, and the method returns with
                // whatever theAnswers holds.
                invalTopicCfg = true;
                if (tries < 1)
                {
                    logger.debug("internalSendMessage: caught Exception while using JMS, will attempt to reconnect: " + e);
                    continue;
                }
                logger.debug("Could not establish connection to Topic: " + WTS_TOPIC_NAME, e);
            }
            finally
            {
                // Cleanup closes the publisher, then the subscriber, then deletes the temporary
                // topic, then closes the session. Close errors are logged at debug and never stop
                // the rest of the cleanup.
                if (pub != null)
                {
                    try
                    {
                        pub.close();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                }

                if (sub != null)
                {
                    try
                    {
                        sub.close();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                }

                // The temporary topic is deleted only after its subscriber is closed, because JMS
                // refuses to delete a temporary topic that still has consumers.
                if (tempTopic != null)
                {
                    if (logger.isTraceEnabled()) { logger.trace("deleting temporary topic: " + tempTopic); }
                    try
                    {
                        tempTopic.delete();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                }

                if (session != null)
                {
                    try
                    {
                        session.close();
                    }
                    catch (JMSException ex)
                    {
                        logger.debug(ex);
                    }
                }

                // Only a failed attempt invalidates the config; a successful one leaves it in
                // place, unlike the one-way senders.
                if (invalTopicCfg && (topicConfig != null))
                {
                    if (logger.isDebugEnabled())
                        logger.debug("invalidating TopicConfig, Topic: " + WTS_TOPIC_NAME);
                    if (jms != null)
                        jms.invalTopicConfig(topicConfig);
                }
            }
        }
    }

    /**
     * Null means broadcast and always reports more to wait for. An empty set means every targeted
     * server has answered.
     */
    private static boolean hasRemaining(Set set)
    {
        if (set == null)
        {
            // broadcast mode
            return true;
        }

        if (set.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Turns the stored answers into a map from server DN to a result whose type depends on
     * command. One SDMessage parses each answer in turn, and its error message is read right after
     * each parse. The success branches and the Enable/Disable and LogoutSession error checks
     * compare commands with ==, while the remaining error branches use equals.
     */
    private HashMap<String, Object> processMessage(final String command)
    {
        final HashMap<String, Object> returnedAnswers = new HashMap<>();
        // When there are no answers, including when the send was skipped or failed, the result is
        // an empty map, never null.
        if (theAnswers == null || theAnswers.size() == 0)
        {
            return returnedAnswers;
        }
        final SDMessage theMessage = new SDMessage(command);

        for (Map.Entry<String, TimestampedAnswer> entry : theAnswers.entrySet())
        {
            final String serverDnStr = entry.getKey();
            try
            {
                // The first parse for a DN stores its Document. Later calls pass that cached
                // Document back to processResponse instead of building a new one.
                Document doc = theDocuments.get(serverDnStr);
                if (doc == null)
                {
                    doc = theMessage.processResponse(entry.getValue());
                    theDocuments.put(serverDnStr, doc);
                }
                else
                {
                    theMessage.processResponse(doc, entry.getValue());
                }

                // A null error message marks success, and each error branch below relies on it
                // being non-null.
                if (theMessage.getErrorMessage() == null)
                {
                    // ListSessions maps to the session list. getStatistics reuses a ListSessions
                    // reply under the GetStatistics branch instead.
                    if (command == LIST_SESSIONS)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getSessionList());
                    }
                    else if (command == GET_LOG_LEVEL || command == SET_LOG_LEVEL)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getLogLevelMap());
                    }
                    else if (command == LIST_PROCESSES)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getProcessList());
                    }
                    else if (command == GET_STATISTICS)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getStatistics());
                    }
                    else if (command == START_SESSION)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getConnectionParameters());
                    }
                    else if (command == START_SHADOW_SESSION)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getConnectionParameters());
                    }
                    else if (command == START_PROCESS)
                    {
                        // StartProcess Message
                        returnedAnswers.put(serverDnStr, theMessage.getStartProcessResultMap());
                    }
                    else if (command == GET_AGENT_ACCESS_TICKET)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getAgentAccessTicket());
                    }
                    else if (command == GET_AGENT_VERSION)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getAgentVersion());
                    }
                    else if (command == INSTALL_APPS)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getInstallAppsResult());
                    }
                    else if (command == STORE_SESSION_CERTIFICATE)
                    {
                        returnedAnswers.put(serverDnStr, "Ok");
                    }
                    else if (command == HELPDESK_OPERATION)
                    {
                        returnedAnswers.put(serverDnStr, theMessage.getHelpdeskOperationResults());
                    }
                    else if (command == UNLOCK_SESSION)
                    {
                        // Results may carry certificate SSO data.
                        if (theMessage.getCertSsoMap() != null && !theMessage.getCertSsoMap().isEmpty())
                        {
                            // A non-empty certificate SSO map is returned as is; otherwise the
                            // result is the plain "Ok".
                            returnedAnswers.put(serverDnStr, theMessage.getCertSsoMap());
                        }
                        else
                        {
                            returnedAnswers.put(serverDnStr, "Ok");
                        }
                    }
                    else if ( command == SET_GOLDEN_IMAGE) {
                        // SetGoldenImage returns the golden image public key read from the reply.
                        returnedAnswers.put(serverDnStr, theMessage.getGoldenImagePublicKey());
                    }
                    else if (isXmlType(command))
                    {
                        // The six XML commands return getProcessedResults. Any command not named
                        // above succeeds with "Ok".
                        returnedAnswers.put(serverDnStr, theMessage.getProcessedResults());
                    }
                    else
                    {
                        returnedAnswers.put(serverDnStr, "Ok");
                    }
                }
                else if (command == DISABLE || command == ENABLE)
                {
                    // Enable and Disable report errors as "Error: " followed by the agent's
                    // message. Other commands with no branch here are logged and left out of the
                    // result.
                    returnedAnswers.put(serverDnStr, "Error: " + theMessage.getErrorMessage());
                }
                else if (command == LOGOUT_SESSION)
                {
                    String logoutResult = "Error: " + theMessage.getErrorMessage();

                    // A LogoutSession error becomes the SESSIONLOCKED constant when the reply's
                    // root has a SESSIONLOCKED child whose text is "true" in any case, letting
                    // callers tell a locked session apart from other failures.
                    if (null != doc)
                    {
                        final Element rootElement = doc.getRootElement();
                        final Element e = rootElement.element(SESSION_LOCKED);
                        if ((null != e) && ("true".equalsIgnoreCase(e.getText())))
                        {
                            logoutResult = SESSION_LOCKED;
                        }
                    }

                    returnedAnswers.put(serverDnStr, logoutResult);
                }
                else if (command.equals(DISCONNECT_SESSION))
                {
                    // An error containing "Bad sessionId" means the session is gone. Such a server
                    // is left out of the result rather than reported as an error.
                    if (theMessage.getErrorMessage().contains("Bad sessionId"))
                    {
                        // the session doesn't exist, ignore
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Server with DN: " + serverDnStr + " rejected the " + DISCONNECT_SESSION
                                    + " command, as the session no longer exists.");
                        }
                    }
                    else
                    {
                        returnedAnswers.put(serverDnStr, "Error: " + theMessage.getErrorMessage());
                    }
                }
                else if (command.equals(STORE_SESSION_CERTIFICATE))
                {
                    if (logger.isDebugEnabled() && !StringUtils.isEmpty(theMessage.getErrorMessage()))
                    {
                        logger.debug("Server with DN: " + serverDnStr + " returned error: " + theMessage.getErrorMessage() +
                                " for message: " + STORE_SESSION_CERTIFICATE);
                    }

                    String errStr = theMessage.getErrorMessage();
                    // Keeps only the code between the prefix and the first '-'. Example:
                    // "ErrorCode=42 - failed" becomes substring(10, 13), which is "42 ", trimmed
                    // to "42". A message without the prefix or without '-' is returned whole.
                    if (StringUtils.startsWithIgnoreCase(errStr, "ErrorCode=") &&
                        errStr.indexOf('-') != -1)
                    {
                        final int lastIndex = errStr.indexOf('-');
                        errStr = errStr.substring("ErrorCode=".length(), lastIndex).trim();
                    }

                    returnedAnswers.put(serverDnStr, errStr);
                }
                else if (command.equals(HELPDESK_OPERATION))
                {
                    if (logger.isDebugEnabled() && !StringUtils.isEmpty(theMessage.getErrorMessage()))
                    {
                        logger.debug("Server with DN: " + serverDnStr + " returned error: " + theMessage.getErrorMessage() +
                                " for message: " + HELPDESK_OPERATION);
                    }

                    // Helpdesk errors are returned as the raw message, without an "Error: "
                    // prefix.
                    final String errStr = theMessage.getErrorMessage();

                    returnedAnswers.put(serverDnStr, errStr);
                }
                else if (command.equals(GET_LOG_LEVEL) || command.equals(SET_LOG_LEVEL))
                {
                    // Error map for GetAgentLogLevel and SetAgentLogLevel
                    // calls: the numeric error code, if any, and the full
                    // error message.
                    final Map<String, Object> errorMap = new HashMap<String, Object>();
                    // Example: "failed ErrorCode=1234 busy" yields ErrorCode "1234", with Error
                    // holding the whole text. "ErrorCode=" followed by no digits yields an empty
                    // ErrorCode, and without the prefix only Error is set.
                    final String prefix = "ErrorCode=";
                    final String errorMessage = theMessage.getErrorMessage();
                    Pattern pat = Pattern.compile(prefix + "[\\d]*");
                    Matcher matcher = pat.matcher(errorMessage);
                    boolean matchFound = matcher.find();
                    if (matchFound)
                    {
                        errorMap.put("ErrorCode", matcher.group(0).substring(prefix.length()));
                    }
                    errorMap.put("Error", theMessage.getErrorMessage());
                    returnedAnswers.put(serverDnStr, errorMap);
                }
                else
                    logger.error("Server with DN: " + serverDnStr + " returned an error and is not included in response map: "
                            + theMessage.getErrorMessage());
            }
            catch (Exception e)
            {
                // A reply that fails to parse is logged and left out; the other DNs are still
                // processed.
                logger.error("Problem processing message from server with DN: " + serverDnStr, e);
            }

        }
        return returnedAnswers;
    }

    /**
     * Processes the given answer string as if it had been received for the
     * given command.
     */
    public HashMap<String, Object> processMessage(String command, String answer)
    {
        // Replaces any stored answers with one answer under the key "anyname", with an empty
        // sequence, then parses it, so the result is keyed by that name. Because theAnswers is
        // then non-null, this instance skips further sends until resetAnswer is called.
        this.theAnswers = new HashMap<>();
        this.theDocuments = new HashMap<>();
        this.theAnswers.put("anyname", new TimestampedAnswer(answer, new ResponseSequence()));
        return processMessage(command);
    }

    public void resetAnswer()
    {
        // Clears both maps so the next send on this instance goes out again; the answers and
        // documents from the previous send are dropped.
        this.theAnswers = null;
        this.theDocuments = null;
    }

    public static boolean isXmlType(final String command) {
        // Compares by reference against the six XML command constants. Only these may be sent
        // through sendXmlMessage, and only these reach the getProcessedResults branch.
        return command == GET_ICONS || command == GET_ICONS_FOR_FILE ||
               command == LIST_APPLICATIONS || command == VERIFY_APPLICATIONS ||
               command == START_AGENT_UPDATE || command == CANCEL_AGENT_UPDATE;
    }

    /**
     * Reads NotifGuid, NotifSeqNo from the message. If these are blank or not
     * number, return a ResponseSequence carrying only the message timestamp.
     * 
     * @param message
     * @return
     * @throws JMSException
     */
    public static ResponseSequence getResponseSequence(Message message) throws JMSException
    {
        // Starts as a timestamp-only sequence from the JMS timestamp. Example: NOTIFSEQNO "17"
        // with a non-blank NOTIFGUID gives a full sequence. "17" with a blank guid, or "0",
        // collapses back to timestamp-only in the constructor. "x" fails to parse, is logged, and
        // the timestamp-only value is returned.
        ResponseSequence rs = new ResponseSequence(message.getJMSTimestamp());
        String seqNoStr = null;
        try
        {
            final String startupGuid = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, NOTIFGUID);
            seqNoStr = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, NOTIFSEQNO);
            if (StringUtils.isNotBlank(seqNoStr))
            {
                rs = new ResponseSequence(message.getJMSTimestamp(), startupGuid, Long.parseLong(seqNoStr));
            }
        }
        catch (NumberFormatException e)
        {
            logger.error("Invalid response sequence number: " + seqNoStr);
        }
        return rs;
    }

    /**
     * Reads MESSAGETIMESTAMPLONG and NotifGuid, NotifSeqNo from the map.
     * Returns null if there is no timestamp. If NotifGuid and NotifSeqNo are
     * blank or not number, return a ResponseSequence carrying only the
     * timestamp.
     * 
     * @param map
     * @return
     */
    public static ResponseSequence getResponseSequence(Map map)
    {
        // The map must hold the timestamp as a Long under MESSAGETIMESTAMPLONG, and the guid and
        // number as Strings. Another type raises a ClassCastException, which is not caught here. A
        // missing timestamp returns null, so callers must check for it.
        Long timestamp = (Long) map.get("MESSAGETIMESTAMPLONG");
        if (timestamp == null)
        {
            return null;
        }

        ResponseSequence rs = new ResponseSequence(timestamp.longValue());
        String seqNoStr = null;
        try
        {
            final String startupGuid = (String)map.get(NOTIFGUID);
            seqNoStr = (String)map.get(NOTIFSEQNO);
            if (StringUtils.isNotBlank(seqNoStr))
            {
                rs = new ResponseSequence(timestamp.longValue(), startupGuid, Long.parseLong(seqNoStr));
            }
        }
        catch (NumberFormatException e)
        {
            logger.error("Invalid response sequence number: " + seqNoStr);
        }
        return rs;
    }

    public int getTotalTimeout()
    {
        return totalTimeout;
    }

    /**
     * The new value applies to the wait loop of the next send.
     */
    public void setTotalTimeout(int timeout)
    {
        this.totalTimeout = timeout;
    }

    /**
     * Re-seals the SENSITIVE_DATA values of paramsMap in place, so the caller's map is modified,
     * for the single server named by the message's ServerDn property. With no ServerDn, as in a
     * broadcast, nothing changes. The handler picks, per server identity, between a fresh AES key
     * wrapped for that server and re-encryption under the SSO key. Any failure is logged, and the
     * message is sent with whatever values the map holds at that point.
     */
    @SuppressWarnings("unchecked")
    private void handleSensitiveData(final Map paramsMap, final TextMessage msg)
    {
        try
        {
            final String serverDn = msg.getStringProperty(SERVER_DN); // Cannot be used for broadcast messages
            if (null == serverDn)
            {
                logger.trace("Broadcast message");
                return;
            }
            else
            {
                logger.debug("Server DN from jms msg: {}", serverDn);
            }

            MessageSecurityHandler handler = JMSMessageSecurity.getHandler();
            // The identity found for the DN decides the key mode and is also the recipient the
            // data key is wrapped for.
            Identity identity = handler.lookupIdentity(serverDn);

            // Use PKI unless the SSO key is to be used for encryption
            if (!handler.useSSOKeyForEncryption(identity))
            {
                // Both keys are created lazily on the first sensitive value found, so a map with
                // no sensitive key creates no key and adds no _MS_SENSITIVE_PEK property.
                DestroyableString transportKey = null;
                SecretKey encDataKey = null;

                try
                {
                    for (final String sensitiveField: SENSITIVE_DATA)
                    {
                        final String sensitiveFieldValue = (String) paramsMap.get(sensitiveField);
                        if (sensitiveFieldValue != null)
                        {
                            if (transportKey == null)
                            {
                                // Switch to using PKI
                                encDataKey = JMSMessageSecurity.getMessageSecurityBase().makeSecretKey(128, MessageSecurityBase.KeyAlgorithm.AES);
                                // One 128-bit AES key serves every sensitive field of this
                                // message. Its raw bytes become the transport key, which is
                                // wrapped for the server identity into _MS_SENSITIVE_PEK.
                                transportKey = DestroyableString.from(encDataKey.getEncoded());
                                msg.setStringProperty("_MS_SENSITIVE_PEK", JMSMessageSecurity.wrapDataEncryptionKey(identity, JMSMessageSecurity.getHandler(), transportKey));
                                JMSMessageSecurity.addPublicEncryptionKey(msg);
                            }

                            // The stored value is read as a cipher string and sealed again under
                            // the transport key. The try-with-resources closes the
                            // DestroyableString it reads into.
                            try(DestroyableString ds=DestroyableString.fromCipherString(sensitiveFieldValue, true))
                            {
                                final String cipherString = SecurityManagerUtil.sealForApiTransport(ds, transportKey).getCipherString();
                                paramsMap.put(sensitiveField, cipherString);
                            }
                            catch (SecurityManagerException ex)
                            {
                                logger.trace("Exception re-encrypting sensitive data : {}", ex.getMessage());
                                // On a security error the original value is put back, so that
                                // field is sent unchanged.
                                paramsMap.put(sensitiveField, sensitiveFieldValue);
                            }
                        }
                    }
                }
                finally
                {
                    // The raw transport key is destroyed once all fields are sealed, or when an
                    // error leaves the loop. After that only the wrapped copy on the message
                    // remains.
                    if (transportKey != null)
                    {
                        transportKey.destroy();
                    }
                }
            }
            else
            {
                // Re-encrypt with the SSO key
                for ( String sensitiveField : SENSITIVE_DATA)
                {
                    String sensitiveFieldValue = (String) paramsMap.get(sensitiveField);
                    if (sensitiveFieldValue != null)
                    {
                        String cipherString;

                        try
                        {
                            // SSO mode needs no per-message key and adds no _MS_SENSITIVE_PEK
                            // property to the message.
                            cipherString = SecurityManagerUtil.reEncrypt(sensitiveFieldValue, SecurityManagerUtil.SSO, true).getCipherString();
                        }
                        catch (SecurityManagerException ex)
                        {
                            cipherString = sensitiveFieldValue;
                        }

                        // cipherString will be unchanged if any exception occurs above, send the original data.
                        paramsMap.put(sensitiveField, cipherString);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any exception, including a ClassCastException from a non-String sensitive value,
            // stops processing here. Fields handled before the failure stay re-sealed in the map.
            logger.error("Error handling sensitive data: {}", ex.getMessage());
        }
    }

}
