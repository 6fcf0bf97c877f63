/*
 * Manages one desktop instance from creation to teardown. Broker requests and IPC or timer events
 * arrive as tasks. Non-concurrent tasks are queued, and whichever thread wins the processQueue
 * flag drains them, taking events before the head request. A request stays at the head of
 * requestQueue until completeRequestTask or cancelRequestTask removes it. Daemon, controller,
 * Blast, RdeServer, collaboration and recorder events move desktopStatus through INIT, READY or
 * LOGGED, UNLOGGING and END, and swap session, pendingReconnectSession and expiredSession as
 * reconnects succeed, fail or time out. A primary Blast connection starts per-connection helper
 * processes through startOutProcFeatures, and its disconnect stops them and may lock the screen,
 * start a logoff timer or log the desktop out. All timers run on the Timer passed to the
 * constructor and call back through the owner interfaces, two of them by re-entering the queue as
 * DesktopTimeoutEvent tasks.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.ShadowSession;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.ConfigureSessionRequest;
import com.solbevo.vdi.agent.common.message.DisableRequest;
import com.solbevo.vdi.agent.common.message.DisconnectSessionRequest;
import com.solbevo.vdi.agent.common.message.KillSessionRequest;
import com.solbevo.vdi.agent.common.message.LockAcknowledgeRequest;
import com.solbevo.vdi.agent.common.message.LogoutSessionRequest;
import com.solbevo.vdi.agent.common.message.LookupAccountInfoResponse;
import com.solbevo.vdi.agent.common.message.MessageBoxRequest;
import com.solbevo.vdi.agent.common.message.StartProcessRequest;
import com.solbevo.vdi.agent.common.message.StartSessionRequest;
import com.solbevo.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopTimeoutEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.DisableAgentTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.KillSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.desktopTask.LogoutSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LookupAccountResponseTask;
import com.solbevo.vdi.agent.standalone.desktopTask.MessageBoxTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartProcessTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartShadowSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcConnectionMgr;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCEvent;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCHandler;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCRequestEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.utility.DisplayTopology;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.PamAuthNative;
import com.solbevo.vdi.agent.standalone.utility.TimingProfiler;
import com.solbevo.vdi.agent.standalone.utility.UserSidUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.mfwj.PropertyBag;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Coordinates one standalone desktop session: it dispatches IPC and timeout events to handlers and
 * keeps a FIFO of pending broker requests. It is also the owner for the session, desktop and
 * lock-acknowledge timers and for SSO.
 *
 * Handles the task requests for the single desktop identified by desktopId and owns at most one
 * active session plus one pending reconnect session. It also receives callbacks from the session,
 * desktop, SSO and lock acknowledge timers.
 *
 * Drives one desktop through its lifecycle. Blast, session recorder and JMS request events arrive
 * here, and request tasks are handled one at a time from the head of requestQueue.
 *
 * This class instance maintains a Desktop's state. It has an associated session and blast connections.
 * Implements events to communicate with external system.
 *
 * Drives one desktop: starts and stops its out-of-process feature servers, writes its DEM
 * non-persistent config and runs its helper scripts.
 *
 * Owns one desktop's timers, screen-lock state and per-desktop files. All timers are scheduled on
 * the single sharedSessionTimer, and the timer callbacks arrive through the owner interfaces.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    private static Logger log = Logger.getLogger(DesktopHandler.class);
    /**
     * Account and group names for Blast-owned files. writeScreenLockStatus passes the same string
     * as literals to Utils.setOwnerForFile, and createUserRuntimeDir uses it as the group of the
     * runtime directory.
     */
    public final static String BLAST_ACCOUNT = "hznblast";
    public final static String BLAST_GROUP = "hznblast";
    /**
     * Matches the literal 40 that is passed to Utils.generateRandomString for both the Blast
     * protocol token and the recording token.
     */
    public final static int BLAST_VAUTH_TOKEN_LENGTH = 40;

    /**
     * Shared by every instance. The constructor pre-increments it, so the first handler gets
     * desktopId 1 and each later handler gets the next value for the life of the process.
     */
    private static AtomicLong nextID = new AtomicLong();
    /**
     * Only set to true, by setUsedDesktop; nothing in this class clears it again.
     */
    private boolean isUsed = false;
    /**
     * Set from the DesktopReady event, cleared for every broker start request, and set true when a
     * login arrives with no session. When true, doLogoutDesktop skips the graceful path and the
     * Blast destroy, and processDesktopDestroyedEvent skips the worker destroy.
     */
    private boolean isConsoleDesktop = false;
    /**
     * Taken from the DesktopReady event. It is read only when building the post-connection script
     * call, where it can request a refresh.
     */
    private boolean isXdmcp = false;
    private long desktopId;
    private int retryDesktopCount = 0;
    /**
     * Null until the first DesktopLogged event; GetDesktopType never returns null, so it stays
     * non-null after that.
     */
    private DesktopType desktopType;
    /**
     * Display string from the DesktopReady event, such as ":1". Several per-display file names
     * append it or its substring(1), so those helpers expect it to be set before they run.
     */
    private String xdisplay;
    private String  xauthority;
    /**
     * Token from a non-console DesktopReady event. It is registered with IpcConnectionMgr and
     * passed to the collaboration UI process on start.
     */
    private String  ipcToken;
    /**
     * Ports reported by the Blast worker's SessionReady event. They are only stored and exposed
     * through getTcpPort and getUdpPort.
     */
    private int tcpPort;
    private int udpPort;
    /**
     * Replaced from the start request on the new-session and reconnect paths, but not on refused
     * requests. Many file writers and helper arguments read it and treat null as "no client data
     * yet".
     */
    private Map<String, String> clientInfo;
    /**
     * Broker policies from the last accepted start request. Only the allowUSB entry is read, in
     * isUsbEnabledForSession.
     */
    private Map<String, String> policies;
    /**
     * Stays null until a login event carries environment variables; later logins without them keep
     * the previous map.
     *
     * When null or empty, the console mode script adds no variables to the inherited environment.
     */
    private Map<String, String> desktopEnvs = null;
    private Map<String, String> recorderSessionInfo;

    private StandaloneAgentConfig config = null;
    /**
     * Created by createUEMConfig for each start request when UEM is enabled, and cleared by
     * cleanUEMConfig. While set, its file path is passed to several helper processes with -c or
     * -u.
     */
    private UEMNonPersistentConfig uemConfig = null;

    // Reference to Notification Handler and Notification Consumer
    private DesktopNotifyAgent notifyAgent;

    /**
     * Has the same text as the literal that getWatermarkInfoFile uses.
     */
    private static final String WATERMARK_FILE_PREFIX = "hzn_watermark.";
    /**
     * These two keys match the literals that generateSessionInfo puts into the recorder JSON.
     */
    private static final String  PRIMARY_SESSION_START_TIME = "BlastExtreme_PrimarySession_StartTime";
    private static final String  PRIMARY_SESSION_END_TIME = "BlastExtreme_PrimarySession_EndTime";
    private static final String  RECORDING_SESSION_DISPLAY_TOPOLOGY = "BlastExtreme_RecordingSession_DisplayTopology";

    /**
     * Connection type codes carried by Blast events in getConnectionType. The is*Session helpers
     * compare against them, so any other value counts as none of the three and sessionTypeToString
     * gives "Unknown".
     */
    private static final long BLAST_SESSION_PRIMARY = 0;
    private static final long BLAST_SESSION_COLLABORATION = 1;
    private static final long BLAST_SESSION_RECORDING = 2;

    /** Current session information
     *
     * session: the session associated with this desktop.
     * pendingReconnectSession: a session waiting to reconnect to this desktop.
     * expiredSession: a disconnected session kept until it expires.
     * */
    private Session session = null;
    /**
     * Created when the same user and session type send another start request while a session
     * exists. The next primary Blast connection promotes it to session. killPendingSession or a
     * pending timeout moves it to expiredSession instead.
     */
    private Session pendingReconnectSession = null;
    /**
     * Filled just before SESSION_PENDING_STOP or SESSION_PENDING_EXPIRED is reported, so
     * getExpiredSession returns the session those notifications refer to. It is never cleared
     * here.
     */
    private Session expiredSession = null;

    // Blast connection instance information
    /**
     * Starts at -1 and is only read here for the timeout diagnostics log.
     *
     * Stays -1 until the first primary Blast connection.
     *
     * -1 means no primary blast connection. It is reset on primary disconnect.
     */
    private long primaryBlastConnectionId = -1;
    /**
     * Stores only positive ports from a start request; a later request without a port keeps the
     * old value. generateBlastWorkerParameters passes it as -e when it is above zero.
     */
    private int  blastExternalPort = -1;
    // VAuth tokens for the blast protocol and session recording connections
    private String blastProtocolVAuthToken;
    /**
     * Null until the session recorder asks to prepare a recording session, then replaced on each
     * prepare. The Blast protocol token above it is regenerated by every start request.
     */
    private String sessionRecordingVAuthToken;

    /**
     * Created only when help desk is enabled at construction. Every use below is guarded by
     * config.isHelpDeskEnabled().
     */
    private HelpdeskHandler helpdeskHandler = null;
    /**
     * Non-null only when collaboration is both installed and enabled at construction.
     * endCollaboration is also called from the disconnect, end and UI-stop paths.
     */
    private CollabHandler collabHandler = null;

    // Lock acknowledge reference
    private LockAcknowledgeTimer lockAcknowledgeTimer = null;

    // Session disabled
    /**
     * Set only by a disable request with reset "true", just before logging the desktop out.
     *
     * When true, login handling stops before the status becomes DESKTOP_LOGGED, so RdeServer
     * queries keep reporting the user as not logged on.
     */
    private AtomicBoolean sessionDisabled = new AtomicBoolean(false);

    // whether current desktop status
    /**
     * DESKTOP_INIT is the starting state. Cancelling a start request while still in it also logs
     * the desktop out.
     *
     * Desktop lifecycle. Start session is refused while DESKTOP_UNLOGGING, goes through SSO session
     * info in DESKTOP_INIT, starts Blast directly in READY or LOGGED, and starts nothing in
     * DESKTOP_END.
     */
    public enum DesktopStatus {
        DESKTOP_INIT, //The desktop is in initialized state
        DESKTOP_READY, //The desktop is ready to log in
        DESKTOP_LOGGED, //The desktop is logged in
        DESKTOP_UNLOGGING, //The desktop is logging out
        DESKTOP_END  //The desktop is destroyed.
    }
    /**
     * Held in an AtomicReference because the status is read from timeout and cancel paths as well
     * as event processing.
     *
     * Atomic because status is read and set from event, task and unlock paths.
     *
     * Moves from INIT to READY or LOGGED only through compareAndSet in processDesktopReadyEvent.
     * endDesktop sets END.
     *
     * Atomic, so doLogoutDesktop can use getAndSet to detect a logout that is already in progress.
     *
     * Starts at DESKTOP_INIT. startOutProcFeatures reads it to decide which features may start.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);

    // whether current screen lock status
    public enum ScreenLockStatus {
        SCREEN_UNLOCKING, //Unlocking the desktop screen
        SCREEN_UNLOCKED, //The desktop is not LOGGED or the screen is unlocked.
        SCREEN_LOCKING, //Locking the desktop screen
        SCREEN_LOCKED //The desktop is locked.
    }
    /**
     * Holds the controller-reported LOCKED and UNLOCKED states plus the in-between LOCKING and
     * UNLOCKING states that lockScreen and startAsyncUnlockThread set. The controller's lock and
     * unlock events set the final values.
     */
    private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<ScreenLockStatus>(ScreenLockStatus.SCREEN_UNLOCKED);

    // Session and desktop timers
    private SessionTimer ttlTimer;
    /**
     * Each timer field is null while inactive. The start methods refuse to replace an active
     * timer, and the stop methods cancel the timer and null the field, so a restart needs a stop
     * first.
     */
    private SessionTimer logoffTimer;
    private SessionTimer pendingSessionTimer;
    private SessionTimer prelaunchTimer;
    private SessionTimer emptySessionTimer;
    /**
     * These desktop timers call back through DesktopTimerOwner: onPrepareDesktopTimeout,
     * onDestroyDesktopTimeout and onLockDesktopTimeout.
     */
    private DesktopTimer prepareDesktopTimer;
    private DesktopTimer destroyDesktopTimer;
    private DesktopTimer lockDesktopTimer;

    /**
     * The Timer supplied by the owner. Every session, desktop and lock-ack timer, and each queued
     * request's timeout, is scheduled on it. This class never cancels it.
     */
    private Timer sharedSessionTimer = null;

    /**
     * 30,000 ms per lock-ack wait and 3 retries. startLockAckTimer hands both values to
     * LockAcknowledgeTimer.
     */
    private static final long LOCK_ACKNOWLEDGE_TIMEOUT = 30 * 1000;
    private static final long LOCK_ACKNOWLEDGE_RETRIES = 3;
    /**
     * Passed to startLogoffSessionTimer after a stolen-session disconnect, in place of an
     * immediate logoff.
     */
    private static final int  DISCONNECT_GRACE_MINS = 1;
    /**
     * Limit for leaving DESKTOP_INIT. The prepare timer started in start uses it; if no
     * DesktopReady arrives first, onPrepareDesktopTimeout ends the desktop.
     */
    private static final int  PREPARE_DESKTOP_TIMEOUT_SECS = 100;
    /**
     * Destroying a desktop is given 2 seconds on macOS and 15 seconds elsewhere.
     *
     * Read once at class load; the Mac agent gives a lost controller 2 seconds to come back, other
     * platforms 15.
     *
     * Seconds given to startDestroyDesktopTimer on a graceful logout: 2 on Mac, 15 elsewhere. If
     * the timer fires first, onDestroyDesktopTimeout forces the destroy.
     */
    private static final int  DESTROY_DESKTOP_TIMEOUT_SECS = Utils.isMac() ? 2: 15;
    /**
     * Time lockScreen allows the controller to confirm a lock. If it is not confirmed in time,
     * handleLockDesktopTimeout runs the deferred disconnect handling anyway.
     */
    private static final int  LOCK_DESKTOP_TIMEOUT_SECS = 8;
    /**
     * Time limit handed to AsyncUnlockThread for one PAM authentication attempt.
     */
    private static final long PAM_AUTH_TIMEOUT_SECS = 60;

    /**
     * Replaced by startAsyncUnlockThread only when the previous thread has ended. It is nulled
     * only by a synchronous stop in endDesktop.
     */
    private AsyncUnlockThread asyncUnlockThread = null;

    /**
     * Help-desk timing tree. processSessionReadyEvent clears and refills it, the login handlers
     * close it, and it is reported with SESSION_LOGON_TIMING_PROFILER.
     */
    private PropertyBag timingRoot = new PropertyBag();

    // Set while a thread is draining the task queues
    private AtomicBoolean processQueue = new AtomicBoolean(false);
    /**
     * Fixed system paths. The screen-lock path has the display appended directly, as in
     * "screenLockStatus:1". desktopInfoFilePath is the directory for the per-display id, DPI and
     * watermark files and the user runtime directory.
     */
    private static String ENVIRONMENT_FILE_PATH = "/var/log/solbevo/Environment.txt";
    private static String screenLockStatusFile = "/var/solbevo/viewagent/screen/screenLockStatus";
    private static String desktopInfoFilePath = "/var/solbevo/hzn_desktop/";

    // queues of incoming request and event tasks
    private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<DesktopRequestTask>();
    /**
     * Events are removed as they are polled. Requests, by contrast, stay at the head of
     * requestQueue while they are processed, until completed or cancelled.
     */
    private ConcurrentLinkedQueue<DesktopEventTask> eventQueue = new ConcurrentLinkedQueue<DesktopEventTask>();

    // session event type
    public enum SessionEventType {
        SESSION_CONNECTED, //Session connected
        SESSION_DISCONNECTED, //Session disconnected.
        SESSION_LOGIN, //Session login successfully, but no session connected.
        SESSION_END, //Session destroyed
        SESSION_PENDING, //Session blast extreme worker is ready but not connected
        /**
         * Reported by handlePendingSessionExpired once expiredSession is set.
         */
        SESSION_PENDING_EXPIRED,
        /**
         * Reported by killPendingSession when a pending reconnect attempt is dropped.
         */
        SESSION_PENDING_STOP,
        /**
         * Reported when a connected, non-console session locks without a prior SCREEN_LOCKING
         * state, and again on each lock-ack timeout while the screen is still locked.
         */
        SESSION_SCREEN_LOCKED,
        /**
         * Reported once the help-desk logon timings are closed, or on a reconnect promotion when
         * help desk is enabled.
         */
        SESSION_LOGON_TIMING_PROFILER
    }

    /**
     * Each constant's text is matched case-insensitively by GetDesktopType and written as
     * DESKTOPTYPE to the desktop info file.
     */
    public enum DesktopType {
        DESKTOP_GNOME("GNOME"),
        DESKTOP_KDE("KDE"),
        DESKTOP_MATE("MATE"),
        DESKTOP_UNKNOWN("UNKNOWN");

        private final String text;
        DesktopType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * For example, "gnome" gives DESKTOP_GNOME, while null, "" or any unlisted name gives
         * DESKTOP_UNKNOWN, so the result is never null.
         */
        public static DesktopType GetDesktopType(String name) {
            if(StringUtils.isEmpty(name)) {
                return DESKTOP_UNKNOWN;
            }
            for(DesktopType type : values() ) {
                if( name.compareToIgnoreCase(type.toString()) == 0) {
                    return type;
                }
            }

            return DESKTOP_UNKNOWN;
        }
    }

    /**
     * Callbacks through which this class sends broker replies, error replies and session event
     * reports to its owner; it is passed to the constructor and to CollabHandler.
     */
    public interface DesktopNotifyAgent {
        public void notifyAgentErrorResponse(String requestId, String sessionId, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage);
        public void notifyMqttAgentDisconnectErrorResponse(String id, String sessionId, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage);
        public void notifySessionEvent(SessionEventType eventType, DesktopHandler desktopHandle);
        public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler desktopHandle);
        public void notifyAgentCollabEvent(CollabHandler.CollaborationEventType eventType, CollabIPCEvent cntrl,CollabHandler collabHandler, ShadowSession shadowSession);
        public void notifyAgentLockedErrorResponse(String id, String sessionId, String errorMessage);
    }

    /**
     * Every log helper prefixes the message with desktopId through Utils.logFormat. The debug and
     * trace helpers check the level first, so formatting is skipped when that level is off.
     */
    private void Log_Error(String msg) {
        log.error(Utils.logFormat(desktopId, msg));
    }

    private void Log_Warn(String msg) {
        log.warn(Utils.logFormat(desktopId, msg));
    }

    private void Log_Info(String msg) {
        log.info(Utils.logFormat(desktopId, msg));
    }

    private void Log_Debug(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, msg));
        }
    }

    private void Log_Trace(String msg) {
        if (log.isTraceEnabled()) {
            log.trace(Utils.logFormat(desktopId, msg));
        }
    }

    /**
     * Called only from the constructor on macOS, where getDesktopIdFileName uses a fixed name and
     * needs no display. The file is created first because updatePropertiesToFile loads it before
     * writing and fails on a missing file; a creation error therefore returns early.
     */
    private void logDesktopIdToFile()
    {
        String desktopIdFile = getDesktopIdFileName();
        try {
            File file = new File(desktopIdFile);
            // An existing file is kept; createNewFile just returns false in that case without
            // throwing.
            file.createNewFile();
        } catch(Exception e) {
            Log_Error("Failed to create or access file " + desktopIdFile + ": " +  e.getMessage());
            return;
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("DESKTOPID",String.valueOf(desktopId));
        updatePropertiesToFile(properties,desktopIdFile);
    }

    /**
     * desktopId is taken first because the log helpers and logDesktopIdToFile use it. The help
     * desk and collaboration handlers are created once from config here, so later config changes
     * neither add nor remove them. No timer starts until start is called.
     */
    public DesktopHandler(DesktopNotifyAgent notifyAgent,
                          StandaloneAgentConfig config,
                          Timer sessionTimer) {
        desktopId = nextID.incrementAndGet();
        this.notifyAgent = notifyAgent;
        this.config = config;
        this.sharedSessionTimer = sessionTimer;

        if (config.isHelpDeskEnabled()) {
            helpdeskHandler = new HelpdeskHandler();
        }

        // Both flags must hold. When they do not, the debug message tells "installed but disabled"
        // apart from "not installed".
        if(config.isCollabInst() && config.isCollaborationEnabled()) {
            collabHandler = new CollabHandler(this, this.notifyAgent);
        } else {
            Log_Debug("Collaboration is" + (config.isCollabInst()? " disabled by Agent" : " not installed"));
        }

        // On macOS the desktop id file is written at construction, because the mac file name does
        // not depend on a display.
        if(Utils.isMac()) {
            logDesktopIdToFile();
        }
    }

    public boolean isSingletonMode(){
        return config.isSingletonMode();
    }

    public void setUsedDesktop(){
        this.isUsed = true;
    }

    public boolean isUsedDesktop(){
        return this.isUsed;
    }

    /**
     * -1 is the only "not connected" marker. processSessionConnectedEvent sets the id for a
     * primary connection, and primarySessionDisconnected resets it.
     */
    public boolean isClientConnected(){
        return (primaryBlastConnectionId != -1);
    }

    /**
     * The argument is a connection type from a Blast event, not a SessionType. Only 0 is primary.
     */
    public boolean isPrimarySession(long sessionType){
        return (sessionType == BLAST_SESSION_PRIMARY);
    }

    public boolean isCollaborationSession(long sessionType){
        return (sessionType == BLAST_SESSION_COLLABORATION);
    }

    public boolean isRecordingSession(long sessionType){
        return ( sessionType == BLAST_SESSION_RECORDING);
    }

    /**
     * Used only in log lines. For example, 1 gives "Collaboration" and 5 gives "Unknown".
     */
    public String sessionTypeToString(long sessionType) {
        if (sessionType == BLAST_SESSION_PRIMARY) {
            return "Primary";
        } else if (sessionType == BLAST_SESSION_COLLABORATION) {
            return "Collaboration";
        } else if (sessionType == BLAST_SESSION_RECORDING) {
            return "Recording";
        }

        return "Unknown";
    }

    // primary and recording sessions are reported to the session recorder
    public boolean shouldNotifySessionRecorder(long sessionType){
            // Collaboration connections (type 1) and unknown types are not reported. For example,
            // types 0 and 2 return true.
            if ((isPrimarySession(sessionType) || isRecordingSession(sessionType))) {
                return true;
            }
            return false;
    }

    /**
     * The checks run in order: SSO installed, SSO enabled in agent config, an SSO auth type other
     * than UNSUPPORT for the current session, and TrueSSO installed when that type is certificate
     * logon. The first failing check returns false.
     */
    public boolean isSsoAvailable() {
        if (!config.isSsoInstalled()) {
            Log_Debug("The SSO isn't installed");
            return false;
        }

        if (!config.isEnableSSO()) {
            Log_Debug("SSO is disabled by agent.");
            return false;
        }

        // Reads this.session, not the pending reconnect session, so during a reconnect the answer
        // reflects the older session's credentials.
        SsoHandler.SSOAuthType ssoAuthType = SsoHandler.getSsoAuthType(this.session);
        if (ssoAuthType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT) {
            Log_Debug("SSO is disabled by broker.");
            return false;
        }

        if (ssoAuthType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
            if (!config.isTrueSsoInstalled()) {
                Log_Debug("The TrueSSO isn't installed");
                return false;
            }
        }

        return true;
    }

    /**
     * Get Running desktop id
     */
    public long getDesktopId() {
        return this.desktopId;
    }

    /**
     * Get the connection id of the primary blast connection
     */
    public long getPrimaryConnectionId() {
        return this.primaryBlastConnectionId;
    }

    /**
     *  Get the Pending Session information
     */
    public Session getPendingSession() {
        return this.pendingReconnectSession;
    }

    /**
     * Get the working session
     */
    public Session getWorkSession() {
        // Prefers the pending reconnect session, since the next primary connection will promote
        // it; otherwise it returns session, which may be null.
        return (pendingReconnectSession == null) ? session : pendingReconnectSession;
    }

    /**
     * Get the expired session
     */
    public Session getExpiredSession() {
        return expiredSession;
    }

    /**
     * Get Current lock ID
     */
    public synchronized String getLockId() {
        // Synchronized like startLockAckTimer and stopLockAckTimer, so the timer cannot be
        // replaced or cleared while it is read. Null means no lock ack is outstanding.
        if (this.lockAcknowledgeTimer != null) {
            return this.lockAcknowledgeTimer.getLockId();
        }

        return null;
    }

    /**
     * If desktop screen is locked
     */
    public boolean isDesktopLocked() {
        // Only SCREEN_LOCKED counts. A screen that is LOCKING or UNLOCKING returns false, so
        // logout requests are not refused for it.
        return (this.screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKED);
    }

    /**
     * Get Current timing profiler
     */
    public PropertyBag getTimingRoot() {
        // Returns the live bag, not a copy; later timing updates change what callers see.
        return this.timingRoot;
    }

    /**
     * get the current desktop status
     */
    public DesktopStatus getDesktopStatus() {
        return desktopStatus.get();
    }

    public String getVAuthToken() {
        // Regenerated by every start request, so it always belongs to the most recently requested
        // Blast worker.
        return blastProtocolVAuthToken;
    }

    public String getRecordingVauthToken() {
        // Stays null until processPrepareSessionRecordingSession runs.
        return sessionRecordingVAuthToken;
    }

    /**
     * get client related information
     */
    public Map<String, String> getClientInfo() {
        return clientInfo;
    }

    /**
     * get the helpdesk handler
     */
    public HelpdeskHandler getHelpdeskHandler() {
        return helpdeskHandler;
    }

    /* get the collaboration handler */
    public CollabHandler getCollabHandler(){
        return collabHandler;
    }

    /**
     * Start desktop handler and the prepare desktop timer.
     */
    public synchronized void start() {
        // The prepare timer bounds the stay in DESKTOP_INIT. After 100 seconds without
        // DesktopReady, onPrepareDesktopTimeout ends the desktop and cancels every queued request.
        // A second call only logs an error and keeps the first timer.
        this.startPrepareDesktopTimer(PREPARE_DESKTOP_TIMEOUT_SECS);

        // In console mode the desktop daemon is sent SSO info at once, with request id 0, no
        // session and the auth type "unsupport".
        if (config.isConsoleMode()) {
            DesktopDaemonIPCHandler.sendSsoInfo(0, desktopId, null, null, "unsupport", null);
        }

    }

    /**
     * Stop desktop handler and go away properly.
     */
    public void stop() {
        // The forced logout runs first, so the desktop is already UNLOGGING, or already ended if
        // it was still in INIT, before the timers are torn down. The forced flag skips the
        // graceful path and never starts the destroy timer.
        doLogoutDesktop(0, true);

        // Notify activeworker that we are logging out
        if (Utils.isMac() && isClientConnected()) {
            // notify activeworker that this is a final disconnect
            DesktopControllerIPCHandler.sendLogoutRequest(this.desktopId, true);

            try {
                // A fixed 100 ms pause after the final logout request. An interrupt only cuts it
                // short and is logged at debug level.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log_Debug("Interrupted while waiting for disconnect notification to reach BlastWorker");
            }
        }

        // Stop all timers.
        stopPrepareDesktopTimer();
        // All nine timers are stopped even if the logout already stopped some, since each stop
        // method ignores a null timer. The unlock thread is not stopped here.
        stopDestroyDesktopTimer();
        stopLockDesktopTimer();
        stopPreLaunchSessionTimer();
        stopPendingSessionTimer();
        stopActiveSessionTimer();
        stopLockAckTimer();
        stopLogoffSessionTimer();
        stopEmptySessionTimer();
    }

    /**
     * Concurrent events skip the queue and run on the caller's thread at once, possibly alongside
     * a drain. Others are queued, and a drain is attempted, which returns immediately if another
     * thread is already draining.
     */
    protected void submitEventTask(DesktopEventTask event){
        Log_Debug("Submit event task");
        if(!event.isConcurrent()){
            eventQueue.add(event);
            triggerProcessQueue();
        } else {
            processEventTask(event);
        }
    }

    /**
     * Concurrent requests run on the caller's thread without a timer. Queued requests start their
     * timer before they are added, so time spent waiting behind earlier requests counts against
     * it; completeRequestTask and cancelRequestTask stop it.
     */
    protected void submitRequestTask(DesktopRequestTask req){
        Log_Debug("Submit request task");
        if(!req.isConcurrent()){
            req.startTimer(sharedSessionTimer);
            requestQueue.add(req);
            triggerProcessQueue();
        } else {
            processRequestTask(req);
        }
    }

    /**
     * Single-drainer loop. The thread that flips processQueue from false to true drains both
     * queues, and other callers return at once and rely on it. Each pass handles one event if any
     * are waiting, otherwise the head request unless that request is already pending. A pending
     * head stops the loop; the next submit or onRequestTaskTimeout starts it again.
     */
    protected void triggerProcessQueue(){

        synchronized (processQueue) {
            if(!processQueue.compareAndSet(false, true)){
                return;
            }
        }

        while(processQueue.get()){

            DesktopEventTask event = null;
            DesktopRequestTask request = null;

            // The emptiness check and the flag reset hold the same lock as the compareAndSet
            // above. A task added after the poll therefore makes its submitter's compareAndSet
            // succeed once the flag is cleared, so it is never stranded.
            synchronized (processQueue) {
                event = eventQueue.poll();
                request = requestQueue.peek();
                // Events take priority. For example, with a pending StartSessionTask at the head
                // and one BlastIPCEvent queued, the event runs; on the next pass the queue looks
                // empty of runnable work and the loop stops.
                if(event == null && (request == null || request.isPending())){
                    processQueue.set(false);
                    return;
                }
            }

            // When an event completes the head request, the next pass finds a fresh, non-pending
            // head and runs it in the same drain.
            if(event != null){
                processEventTask(event);
            } else {
                processRequestTask(request);
            }
        }
    }

    /**
     * The task is marked pending before dispatch, so the drain loop will not run it again while it
     * waits for an IPC response. Each handler must finish by completing or cancelling the task,
     * now or from a later event.
     */
    protected void processRequestTask(DesktopRequestTask req){
        req.setPending(true);
        try {
            if (req instanceof StartSessionTask) {
                Log_Debug("Process start session task.");
                processStartSessionTask((StartSessionTask) req);
            } else if (req instanceof DisconnectSessionTask) {
                Log_Debug("Process disconnect session task");
                processDisconnectSessionTask((DisconnectSessionTask) req);
            } else if (req instanceof LogoutSessionTask) {
                Log_Debug("Process logout session task");
                processLogoutSessionTask((LogoutSessionTask) req);
            } else if (req instanceof KillSessionTask) {
                Log_Debug("Process kill session task");
                processKillSessionTask((KillSessionTask) req);
            } else if (req instanceof MessageBoxTask) {
                Log_Debug("Process show message box task");
                processMessageBoxTask((MessageBoxTask) req);
            } else if (req instanceof LockAcknowledgeTask) {
                Log_Debug("Process lock acknowledge task");
                processLockAcknowledgeTask((LockAcknowledgeTask) req);
            } else if (req instanceof StartProcessTask) {
                Log_Debug("Process start process task");
                processStartProcessTask((StartProcessTask) req);
            } else if (req instanceof ConfigureSessionTask) {
                Log_Debug("Process configure session task");
                processConfigureSessionTask((ConfigureSessionTask) req);
            } else if (req instanceof DisableAgentTask) {
                Log_Debug("Process disable session task");
                processDisableAgentTask((DisableAgentTask) req);
            } else if (req instanceof LookupAccountResponseTask) {
                Log_Debug("Process start lookup account task");
                processLookupAccountResponseTask((LookupAccountResponseTask) req);
            } else if (req instanceof StartShadowSessionTask) {
                Log_Debug("Process start shadow session task");
                processStartShadowSessionTask((StartShadowSessionTask) req);
            } else if (req instanceof StoreSessionCertificateTask) {
                Log_Debug("Process store session certificate task");
                processStoreSessionCertificateTask((StoreSessionCertificateTask) req);
            } else {
                Log_Error("Unsupported message type received: " + req);
            }
        } catch (Exception ex) {
            // Exceptions are only logged. A queued task that threw stays at the head, still
            // pending, until its timer or a later event removes it.
            Log_Error("Failed to process jms request " + req + ", Error: " + Utils.printExceptionStack(ex));
        }
    }
    
    /**
     * Routing is by task class and then, for most IPC events, by a case-insensitive event type
     * string. Unknown types are logged and dropped. Any exception is caught here, so one bad event
     * cannot stop the drain loop.
     */
    protected void processEventTask(DesktopEventTask task) {
        try {
            if(task instanceof BlastIPCResponseEvent) {
                BlastIPCResponseEvent bre = (BlastIPCResponseEvent) task;
                Log_Debug("Processing BlastIPCResponseEvent: name=" + bre.getName() + ", responseId=" + bre.getResponseId());
                processBlastResponseEvent(bre);
            } else if(task instanceof BlastIPCEvent) {
                BlastIPCEvent bse = (BlastIPCEvent) task;
                String type = bse.getEventType();
                Log_Debug("Processing BlastIPCEvent: type=" + type + ", connectionId=" + bse.getConnectionId());

                // Blast event types. The primary, collaboration or recording connection type
                // inside each event decides the handling further down.
                if(type.equalsIgnoreCase("SessionReady")) {
                    processSessionReadyEvent(bse);
                } else if(type.equalsIgnoreCase("RecordingSessionReady")) {
                    processRecordingSessionReadyEvent(bse);
                } else if(type.equalsIgnoreCase("SessionConnected")) {
                    processSessionConnectedEvent(bse);
                } else if(type.equalsIgnoreCase("SessionDisconnected")) {
                    processSessionDisconnectedEvent(bse);
                } else if(type.equalsIgnoreCase("SessionDestroyed")) {
                    processSessionDestroyedEvent(bse);
                } else if(type.equalsIgnoreCase("SessionRegainControl")) {
                    processSessionRegainControlEvent(bse);
                } else {
                    Log_Error("Unsupported blast server IPC message type: " + type);
                }
            } else if(task instanceof DesktopControllerIPCResponseEvent) {
                Log_Debug("Process desktop controller ipc response event.");
                DesktopControllerIPCResponseEvent dre = (DesktopControllerIPCResponseEvent) task;
                processDesktopControllerResponseEvent(dre);
            } else if(task instanceof DesktopControllerIPCEvent) { 
                DesktopControllerIPCEvent dse = (DesktopControllerIPCEvent) task;
                String type = dse.getEventType();
                Log_Debug("Process desktop controller ipc event: " + type);

                if(type.equalsIgnoreCase("DesktopLogged")) {
                    processDesktopLoggedEvent(dse);
                } else if(type.equalsIgnoreCase("LockedScreen")) {
                    processDesktopLockedEvent(dse);
                } else if(type.equalsIgnoreCase("UnlockedScreen")) {
                    processDesktopUnlockedEvent(dse);
                } else if(type.equalsIgnoreCase("DesktopControllerLost")) {
                    processDesktopControllerLostEvent(dse);
                } else {
                    Log_Error("Unsupported desktop controller IPC message type: " + type);
                }
            } else if(task instanceof DesktopDaemonIPCResponseEvent) {
                Log_Debug("Process desktop daemon ipc response event.");
                DesktopDaemonIPCResponseEvent dsre = (DesktopDaemonIPCResponseEvent) task;
                processDesktopDaemonResponseEvent(dsre);
            } else if(task instanceof DesktopDaemonIPCEvent) { 
                DesktopDaemonIPCEvent dsse = (DesktopDaemonIPCEvent) task;
                String type = dsse.getEventType();
                Log_Debug("Process desktop daemon ipc event: " + type);

                if(type.equalsIgnoreCase("DesktopReady")) {
                    processDesktopReadyEvent(dsse);
                } else if(type.equalsIgnoreCase("DesktopDestroyed")) {
                    processDesktopDestroyedEvent(dsse);
                } else {
                    Log_Error("Unsupported desktop daemon IPC message type: " + type);
                }
            } else if(task instanceof RdeServerIPCEvent) {
                RdeServerIPCEvent rse = (RdeServerIPCEvent) task;
                String type = rse.getEventType();
                Log_Debug("Process rdeSvc ipc event: " + type);

                if(type.equalsIgnoreCase("QUERYUSERLOGON")) {
                    processQueryUserLogonEvent(rse);
                } else if(type.equalsIgnoreCase("QUERYSCREENLOCK")) {
                    processQueryScreenLockEvent(rse);
                } else if(type.equalsIgnoreCase("REMOTE_CONTENT_CHANGED")) {
                    processRemoteContentChangedEvent(rse);
                } else {
                    Log_Error("Unsupported rdeServer IPC message type " + type);
                }
            } else if(task instanceof CollabIPCEvent) {
                CollabIPCEvent cle = (CollabIPCEvent) task;
                Log_Debug("Process collab ipc event: " + cle.getEventType());
                processCollabEvent(cle);
            } else if(task instanceof DesktopTimeoutEvent) {
                DesktopTimeoutEvent dte = (DesktopTimeoutEvent) task;
                Log_Debug("Process desktop timeout event: " + dte.getEventType());
                processTimeoutEvent(dte);
            } else if(task instanceof SessionRecorderIPCEvent) {
                SessionRecorderIPCEvent srie = (SessionRecorderIPCEvent) task;
                String type = srie.getEventType();
                Log_Debug("Process session recorder ipc event: " + type);

                if (type.equalsIgnoreCase("SessionRecorderInitialized")) {
                    processRecordingSessionInitialize(srie);
                } else {
                    Log_Error("Unsupported sesion recording ipc notification.");
                }
            } else if(task instanceof SessionRecorderIPCRequestEvent) {
                SessionRecorderIPCRequestEvent srre = (SessionRecorderIPCRequestEvent) task;
                String type = srre.getEventType();
                Log_Debug("Process session recorder ipc request event: " + type);

                if (type.equalsIgnoreCase("PrepareRecordingSession")) {
                    processPrepareSessionRecordingSession(srre);
                } else if (type.equalsIgnoreCase("GetSessionInfo")) {
                    processGetRecordingSessionInfo(srre);
                } else if (type.equalsIgnoreCase("TerminateRecordingSession")) {
                    processTerminateRecordingSession(srre);
                } else if (type.equalsIgnoreCase("SessionRecorderMessageBox")) {
                    processRecordingMessageBox(srre);
                } else {
                    Log_Error("Unsupported session recording ipc request " + type);
                }
            } else if(task instanceof SessionRecorderIPCResponseEvent) {
                SessionRecorderIPCResponseEvent srire = (SessionRecorderIPCResponseEvent) task;
                Log_Debug("Process session recording ipc response: " + srire.getName());
                ProcessSessionRecorderResponse(srire);
            } else {
                Log_Error("Unknown desktop event type.");
            }
        } catch (Exception e) {
            Log_Error("Failed to process session event: " + Utils.printExceptionStack(e));
        }
    }

    /**
     * Cancels with a generic failure and then restarts the drain. Removing a pending head lets the
     * next queued request run without waiting for another submit.
     */
    public void onRequestTaskTimeout(DesktopRequestTask requestTask) {
        Log_Error("Request task timeout! Task id=" + requestTask.getRequestId() + ", type=" + requestTask.getClass().getSimpleName() + ", pending=" + requestTask.isPending());
        
        // Add extra debug for disconnect tasks
        if (requestTask instanceof DisconnectSessionTask) {
            DisconnectSessionTask dst = (DisconnectSessionTask) requestTask;
            Log_Error("DisconnectSessionTask timed out: closeReason=" + dst.getCloseReason() + 
                    " (value=" + dst.getCloseReason().getValue() + "), originalDisconnectReason=" + dst.getOriginalDisconnectReason() +
                    ", isMqttRequest=" + dst.isMqttRequest() + ", primaryConnectionId=" + primaryBlastConnectionId + 
                    ", clientConnected=" + isClientConnected());
        }
        
        // The timed-out task may already have been removed by a completion; cancelRequestTask then
        // logs that it is missing but still sends the error reply.
        cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Request timeout");
        triggerProcessQueue();
    }

    /**
     * Removes the task wherever it sits in the queue, stops its timer, and sends the broker an
     * error shaped by the original request type. Synchronized on the handler, like
     * completeRequestTask. Lock-ack requests get no reply, and unknown types are only logged.
     */
    public synchronized void cancelRequestTask(DesktopRequestTask requestTask, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage) {
        Log_Debug("Cancel request "+requestTask.getRequestId());
        // A failed remove is logged but does not stop the reply. For example, a task already
        // completed by an event still gets an error notification here.
        if(!requestQueue.remove(requestTask)) {
            Log_Error("The request "+requestTask.getRequestId() + "doesn't in request queue.");
        }
        requestTask.stopTimer();
        BrokerAgentRequest jmsRequest = requestTask.getJmsRequest();

        if(jmsRequest instanceof StartSessionRequest) {
            StartSessionRequest ssr = (StartSessionRequest)jmsRequest;
            notifyAgent.notifyAgentErrorResponse(ssr.jmsMessageId, ssr.id, errorCode, errorMessage);
            // A cancelled start request while the desktop is still in DESKTOP_INIT also ends the
            // desktop. doLogoutDesktop takes the INIT branch, which calls endDesktop and asks the
            // daemon to destroy it.
            if(desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
                doLogoutDesktop(0, false);
            }
        } else if(jmsRequest instanceof DisconnectSessionRequest) {
            DisconnectSessionRequest dsr = (DisconnectSessionRequest) jmsRequest;
            Log_Error("Canceling DisconnectSessionRequest: id="+dsr.id+", sessionId="+dsr.sessionId+", errorCode="+errorCode+", errorMessage="+errorMessage);
            // MQTT disconnect requests reply with their id and dspecId. Other requests reply with
            // their JMS message id and request id.
            if (dsr.isMqttRequest) {
                notifyAgent.notifyMqttAgentDisconnectErrorResponse(dsr.id, dsr.dspecId, errorCode, errorMessage);
            } else {
                notifyAgent.notifyAgentErrorResponse(dsr.jmsMessageId, dsr.id, errorCode, errorMessage);
            }
        } else if(jmsRequest instanceof LogoutSessionRequest) { 
            LogoutSessionRequest lsr = (LogoutSessionRequest)jmsRequest;
            // While the screen is locked, a logout refusal uses the locked-specific reply, which
            // carries only the message and not the passed error code.
            if(isDesktopLocked()) {
                notifyAgent.notifyAgentLockedErrorResponse(lsr.jmsMessageId, lsr.id, errorMessage);
            } else {
                notifyAgent.notifyAgentErrorResponse(lsr.jmsMessageId, lsr.id, errorCode, errorMessage);
            }
        } else if (jmsRequest instanceof KillSessionRequest) {
            KillSessionRequest ksr = (KillSessionRequest)jmsRequest;
            notifyAgent.notifyAgentErrorResponse(ksr.jmsMessageId, ksr.id, errorCode, errorMessage);
        } else if (jmsRequest instanceof MessageBoxRequest) {
            MessageBoxRequest mbr = (MessageBoxRequest)jmsRequest;
            notifyAgent.notifyAgentErrorResponse(mbr.jmsMessageId, mbr.id, errorCode, errorMessage);
        } else if (jmsRequest instanceof LookupAccountInfoResponse) {
            LookupAccountInfoResponse lur = (LookupAccountInfoResponse) jmsRequest;
            notifyAgent.notifyAgentErrorResponse(lur.jmsMessageId, lur.id, errorCode, errorMessage);
        } else if (jmsRequest instanceof LockAcknowledgeRequest) {
            // Lock-ack requests are internal, so cancelling one sends nothing back.
            Log_Trace("Skip to cancel LockAcknowledgeRequest");
        } else {
            Log_Error("Failed to cancel jms request, unsupported message type received:"+jmsRequest);
        }
    }

    /**
     * Dequeues only when the task is the current head, comparing request ids. A mismatch is logged
     * and leaves the queue as it is, but the success reply below is still sent.
     */
    public synchronized void completeRequestTask(DesktopRequestTask requestTask) {
        Log_Debug("Complete request task "+requestTask.getRequestId());
        requestTask.stopTimer();
        DesktopRequestTask currentTask = requestQueue.peek();
        // Reads the head without a null check, so callers must only complete a task that is still
        // queued.
        if (currentTask.getRequestId() == requestTask.getRequestId()) {
            requestQueue.poll();
        } else {
            Log_Error("Failed to complete desktop request task, current reuqest: "+currentTask.getRequestId()+" Expected request: "+requestTask.getRequestId());
        }

        // LockAcknowledge and session certificate tasks are internal and get no response
        if (!(requestTask instanceof LockAcknowledgeTask) && !(requestTask instanceof StoreSessionCertificateTask)) {
            notifyAgent.notifyAgentResponse(requestTask.getJmsRequest(), this);
        }
    }

    /**
     * Validates a request against the current session: a session must exist, the session id must
     * match case-insensitively, and for non-console sessions the user DN must match
     * case-insensitively. Each failure cancels the task here and returns false, so callers just
     * return.
     */
    protected boolean handleSessionChecks(DesktopRequestTask task, String sessionId, String userDn) throws Exception {
        if (this.session == null) {
            Log_Warn("Agent: "+this.config.getName()+" does not have session: "+sessionId);
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Agent: "+this.config.getName()+" does not have session: "+sessionId);
            return false;
        }

        // NDC is pushed only after a session is known to exist. Callers pop it in their finally
        // blocks.
        NDC.push(this.session.context);

        if (sessionId == null) {
            Log_Warn("sessionId missing from request");
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "sessionId missing from request");
            return false;
        }
        // For example, a request for a session that was replaced by a reconnect is refused with
        // the same "does not have session" message used when there is no session.
        if (!sessionId.equalsIgnoreCase(this.session.getSessionID())) {
            Log_Warn("sessionId mismatch! request sessionId:"+sessionId+" current session id:"+this.session.getSessionID());
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Agent: "+this.config.getName()+" does not have session: "+sessionId);
            return false;
        }

        boolean isConsoleSession = this.session.getSessionProtocol().equalsIgnoreCase(Protocol.CONSOLE.toString());
        if (!isConsoleSession) {
            if (userDn == null) {
                Log_Warn("userDn missing from request");
                cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "userDn missing from request");
                return false;
            }
    
            //console session's user doesn't logon, we couldn't get userDN
            //for non-console session, we should have userDN
            if (!userDn.equalsIgnoreCase(this.session.getUserDN())) {
                Log_Warn("userDN mismatch! request userDN:"+userDn+" current session userDN:"+this.session.getUserDN());
                cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Agent: "+this.config.getName()+" does not have session with user DN: "+userDn);
                return false;
            }
        }
        return true;
    }

   /**
    * Handles a broker start request in three phases. First it may refuse the request (logout in
    * progress) or fail it (UEM policy setup fails). Next it creates the session, prepares a
    * pending reconnect for the same user and type, or refuses with MAXSESSIONS. Last it acts on
    * desktopStatus: INIT sends session info and waits for DesktopReady, READY or LOGGED start the
    * Blast worker now. The task is not completed here; processSessionReadyEvent completes it.
    */
   public void processStartSessionTask(StartSessionTask request) throws Exception {
      Log_Info("Process start session task");
      // A start request during logout is refused with LOGOFF_IN_PROGRESS and no message, so the
      // broker can retry once the desktop has ended.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING) {
         Log_Warn("Cancel start session request, because desktop is logging out.");
         cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_LOGOFF_IN_PROGRESS, null);
         return;
      }
      StartSessionRequest ssr = (StartSessionRequest) request.getJmsRequest();
      // startSessionBegin, scriptBegin, scriptEnd and protocolBegin are stamped on the task.
      // processSessionReadyEvent builds the help-desk timing breakdown from them.
      request.startSessionBegin = System.currentTimeMillis();
      // Add client information.
      try {
         Map<String, String> cliInfo = ssr.clientInfo;
         if (config.isHelpDeskEnabled()) {
            helpdeskHandler.setClientInfo(cliInfo);
         }

         StringBuffer sb = new StringBuffer();
         Iterator<Map.Entry<String, String>> itor = cliInfo.entrySet().iterator();
         while (itor.hasNext()) {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            String value = entry.getValue() == null ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
         }
         Log_Debug("Handle Start session Client info: \n" + sb);

         Map<String, String> poli = ssr.policies;
         sb = new StringBuffer();
         itor = poli.entrySet().iterator();
         while (itor.hasNext()) {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            String value = entry.getValue() == null ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
         }
         Log_Debug("Handle Start session Policy info: \n" + sb);
      } catch (Exception e) {
         Log_Error("Failed to print the login client info. " + e.getMessage());
      }

      // The UEM config is rebuilt for every start request, including reconnects. If policy init or
      // config storage fails, the request is cancelled before any session state changes.
      if (config.getUEMEnable()) {
         // Clean up any previous UEM config before initializing the policy for this session.
         cleanUEMConfig();
         // With endpoint VPN enabled, the broker-seen remote address is used instead of the
         // client-reported IP_Address.
         String endpointIP = ssr.clientInfo.get(config.getEndpointVPNEnable() ? "Broker_Remote_IP_Address" : "IP_Address");
         Log_Debug("The endpoint IP is " + endpointIP);
         String clientLocation = ssr.clientInfo.get("Broker_GatewayLocation");
         Log_Debug("The client location is " + clientLocation);
         String clientPlatform = ssr.clientInfo.get("Type");
         Log_Debug("The client platform is " + clientPlatform);
         // createUEMConfig runs only when initUEMPolicy succeeds, because the || short-circuits on
         // the first false.
         if (!config.initUEMPolicy(endpointIP, clientLocation, clientPlatform, desktopId) || !createUEMConfig()) {
            Log_Error("Failed to initialize DEM policy.");
            cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            return;
         }
      }

      try {
         // Handle the session request.
         if (session == null) {
            NDC.push(ssr.ndcContext);
         } else {
            // The request's context is combined with the session's when they differ. For example,
            // "ctxA" and "ctxB" push "ctxA ctxB"; the finally block below pops it on every path.
            if (session.context.equalsIgnoreCase(ssr.ndcContext)) {
               NDC.push(session.context);
            } else {
               NDC.push(session.context + " " + ssr.ndcContext);
            }
         }

         // Strips any domain suffix, so "user1@dom" becomes "user1". A new session stores the
         // stripped name, but the reconnect match also tries the full name.
         String ssrUserName = ssr.userName;
         int index = ssrUserName.indexOf("@");
         if (index != -1) {
            ssrUserName = ssrUserName.substring(0, index);
         }
         Log_Info("Start session for user: " + ssr.userName);

         // In console mode the current display layout is saved before the session proceeds;
         // processSessionDisconnectedEvent loads it back after the primary connection drops.
         if (config.isConsoleMode()) {
            runAutorandrScript(true);
         }

         // Each start request resets whether collaboration is allowed; controlCollabUI checks this
         // flag before starting the UI.
         if (collabHandler != null) {
            collabHandler.setAllowCollaboration(ssr.enableCollaboration);
         }

         // scriptBegin and scriptEnd bracket the session setup below for the userScript timing
         // entry.
         request.scriptBegin = System.currentTimeMillis();

         // New-session path: this request's user becomes the desktop's session owner.
         if (session == null) {
            // Init a new session request.
            Log_Info("Creating new session for user:" + ssr.userName);

            // Update Persistent Disk Owner
            if (config.isSingletonMode() && config.getUseSVI()) {
               // A failure is only logged; the session is still created.
               if (updatePersistentDiskOwner(ssrUserName)) {
                  Log_Info("Persistent disk handling succeeded!");
               } else {
                  Log_Error("Persistent disk handling failed!");
               }
            }

            // Client info and policies are replaced only here and on the reconnect path, not when
            // a request is refused.
            policies = ssr.policies;
            clientInfo = ssr.clientInfo;

            // The broker-supplied domain wins. A null or empty one falls back to the configured
            // domain.
            String brokerDomainName = clientInfo.get("Broker_DomainName");
            if (brokerDomainName == null || brokerDomainName.isEmpty()) {
               // Fall back to static config domain name.
               brokerDomainName = config.getDomain();
            }
            session = new Session(ssr.ndcContext, ssr.userDn, ssrUserName, ssr.userPassword, ssr.smartCardPin,
                  ssr.smartCardReader, brokerDomainName, ssr.connectionId, ssr.locationId, config.getServerDn(),
                  config.getProtocol(), ssr.sessionType, config.getProtocolPort(), ssr.brokeringEndpointId,
                  ssr.securityGatewayId, null, ssr.applicationId, ssr.applicationExecutable,
                  ssr.applicationArguments, ssr.hostPodId, ssr.isPreLaunch);
            // setClientInfo records the client's logged-on user, IP and version separately from
            // the session user.
            session.setSessionTtl(ssr.sessionTtl);
            session.setClientInfo(
                  clientInfo.get("LoggedOn_Username"),
                  clientInfo.get("IP_Address"),
                  clientInfo.get("Client_Version"));
            session.setCertData(ssr.getCertSsoData());
            if (ssr.getV2SessionCtx() != null) {
               session.setV2SessionCtx(ssr.getV2SessionCtx());
            }
            // The broker SID is used only for MQTT requests that carry one; otherwise the session
            // gets no SID from here.
            if (ssr.isMqttRequest && ssr.getBrokerUserSid() != null) {
               session.setUserSID(ssr.getBrokerUserSid());
            }
            // Console mode also records the user's SID, name and domain in the shared UserSidUtils
            // map.
            if (config.isConsoleMode()) {
               String userSid = UserSidUtils.getInstance().getSidByUserDn(ssr.userDn);
               UserSidUtils.getInstance().addUserEntry(userSid, ssrUserName, brokerDomainName);
            }
         } else if ((ssrUserName.equalsIgnoreCase(session.getLoggedinAsUser()) ||
               ssr.userName.equalsIgnoreCase(session.getLoggedinAsUser())) &&
               ssr.sessionType == session.getSessionType()) {
            // Reached when the request's user matches the logged-in user, stripped or in full, and
            // the session type is the same. For example, "user1@dom" matches a session logged in
            // as "user1" or as "user1@dom".
            policies = ssr.policies;
            clientInfo = ssr.clientInfo;

            String brokerDomainName = clientInfo.get("Broker_DomainName");
            if (brokerDomainName == null || brokerDomainName.isEmpty()) {
               // Fall back to static config domain name.
               brokerDomainName = config.getDomain();
            }
            // A session still in ConnectPending gets no pending reconnect session; only the TTL
            // and credential updates below apply to it.
            if (session.getState().equalsIgnoreCase("ConnectPending")) {
               Log_Info("Session is already pending for user: " + ssr.userName + ", marking as superseded.");
            } else {
               // change request to connect-pending request
               pendingReconnectSession = new Session(ssr.ndcContext, ssr.userDn, session.getUsername(),
                     ssr.userPassword, ssr.smartCardPin, ssr.smartCardReader, session.getDomainName(),
                     ssr.connectionId, ssr.locationId, config.getServerDn(), config.getProtocol(),
                     ssr.sessionType, config.getProtocolPort(), ssr.brokeringEndpointId, ssr.securityGatewayId,
                     null, ssr.applicationId, ssr.applicationExecutable, ssr.applicationArguments, ssr.hostPodId,
                     ssr.isPreLaunch);
               // The pending session gets its own certificate data and request fields, while
               // identity comes from the existing session below.
               pendingReconnectSession.setCertData(ssr.getCertSsoData());

               // The pending session inherits the existing login identity, username and domain
               // rather than the request's. It links back through the previous GUID and copies the
               // empty flag, so empty-session handling carries over when it is promoted.
               pendingReconnectSession.setLoggedinAsUser(session.getLoggedinAsUser());
               pendingReconnectSession.setLoggedinAsDomain(session.getLoggedinAsDomain());
               pendingReconnectSession.setStatePending();
               pendingReconnectSession.setPreviousGuid(session.getGuid());
               pendingReconnectSession.setStateEmpty(session.isSessionEmpty());
               pendingReconnectSession.setSessionTtl(ssr.sessionTtl);
               pendingReconnectSession.setClientInfo(
                     clientInfo.get("LoggedOn_Username"),
                     clientInfo.get("IP_Address"),
                     clientInfo.get("Client_Version"));
               if (ssr.getV2SessionCtx() != null) {
                  pendingReconnectSession.setV2SessionCtx(ssr.getV2SessionCtx());
               }
               if (ssr.isMqttRequest && ssr.getBrokerUserSid() != null) {
                  pendingReconnectSession.setUserSID(ssr.getBrokerUserSid());
               }
               Log_Info("User:" + ssr.userName + " is pending re-connect for session: " + session.getSessionID());
            }
            // The live session's TTL and credentials are refreshed too, so what the session holds
            // matches the latest request.
            session.setSessionTtl(ssr.sessionTtl);
            session.password = ssr.userPassword;
            session.smartCardPIN = ssr.smartCardPin;
            session.setCertData(ssr.getCertSsoData());
            // Stopping these timers keeps a disconnected session from being logged off or expired
            // while this reconnect runs; processSessionReadyEvent starts a new pending timer.
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
         } else {
            // A different user, or the same user with another session type, is refused with
            // MAXSESSIONS and changes nothing.
            Log_Warn("Cannot create additional sessions, already have a session for: " + ssr.userName);
            cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            return;
         }

         // Logs only whether an SSO auth type other than UNSUPPORT applies to the session, never
         // the credentials.
         Log_Info("Session for user: " + ssr.userName + ", have SSO cred: "
               + (SsoHandler.getSsoAuthType(session) != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT));

         // A broker-started request clears the console flag. A later DesktopReady event for this
         // desktop can set it again.
         isConsoleDesktop = false;

         // Stops the helper processes of a still-connected primary connection.
         // primaryBlastConnectionId stays set until that connection's disconnect event.
         if (isClientConnected()) {
            stopOutProcFeatures(primaryBlastConnectionId);
         }

         // scriptEnd closes the userScript timing; protocolBegin is stamped later, when the worker
         // request is sent.
         request.scriptEnd = System.currentTimeMillis();

         // Only a positive port replaces blastExternalPort. 0 or a negative value keeps the
         // previous port.
         if (ssr.externalPort > 0) {
            log.debug("Blast external port is " + ssr.externalPort);
            blastExternalPort = ssr.externalPort;
         }

         // Generate a fresh protocol auth token for the Blast worker.
         blastProtocolVAuthToken = Utils.generateRandomString(40);

         // HZN_CLIENT_VERSION in desktopEnvs must reflect this request before any helper process
         // starts with those variables.
         updateClientInfoToEnvs();

         // In INIT the worker cannot start yet. Session info goes to the SSO handler, and
         // processDesktopReadyEvent sends the worker request once the desktop is ready.
         if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            // Always true for app sessions; otherwise true only when an SSO desktop type is
            // configured.
            boolean needConfigureDesktop = session.isAppSession() ? true : StringUtils.isNotEmpty(config.getSsoDesktopType());
            Map<String, String> params = new HashMap<>();
            // DPI parameters go along only when the client reported a system DPI, and then always
            // with the dpisync flag.
            String clientDpi = clientInfo.get("Displays.SystemDpi");
            if (!StringUtils.isEmpty(clientDpi)) {
               params.put("clientdpi", clientDpi);
               params.put("dpisync", String.valueOf(config.isDpiSyncEnable()));
            }

            // Session info is not sent on macOS; the DesktopReady event is simulated below instead.
            if (!Utils.isMac()) {
               SsoHandler.GetInstance().sendSessionInfoNotify(desktopId, session, this,
                     needConfigureDesktop, params);
            }
         } else if (desktopStatus.get() != DesktopStatus.DESKTOP_END) {
            // Desktop already initialized: start the Blast protocol directly.
            updateDpiSyncInfoToFile();
            // Past INIT, the DPI and watermark files are refreshed for this client before the
            // worker starts; both writers return false without a display or client info.
            updateWatermarkInfoToFile();

            // With the user already logged in, RdeServer is told to reread the DPI and watermark
            // data written just above.
            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
               RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
               RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
            }

            request.protocolBegin = System.currentTimeMillis();

            // The worker request carries this task's id, so a failure response can be matched to
            // it in processBlastResponseEvent. It also carries the new token, the client's display
            // topology if any, and the option list.
            String workerPath = config.getScriptStartBlastWorker();
            String displayToplogy = clientInfo == null ? null : clientInfo.get("Displays.Topology");
            BlastIPCHandler.sendStartSessionRequest(request.getRequestId(), desktopId,
                  blastProtocolVAuthToken, workerPath,
                  displayToplogy, generateBlastWorkerParameters());
         }
      } finally {
         // Pops the context pushed above and removes the thread's NDC stack on every exit,
         // including the refusal returns.
         NDC.pop();
         NDC.remove();
      }

      // On macOS the DesktopReady event is simulated.
      if (Utils.isMac()) {
         // Runs after the finally, outside the pushed NDC context, on the same thread. In any
         // state other than INIT, processDesktopReadyEvent's compareAndSet fails and the simulated
         // event is only logged as an error.
         log.info("Simulating DesktopReady event for mac");
         DesktopDaemonIPCEvent evt = new DesktopDaemonIPCEvent("DesktopReady", desktopId, null, null);
         processDesktopReadyEvent(evt);
      }
   }

   /**
    * Completes only when the collaboration handler accepts the shadow session. With no handler, or
    * a false result, the request fails with a generic error.
    */
   public void processStartShadowSessionTask(StartShadowSessionTask task) throws Exception {
      boolean result = false;

      if (collabHandler != null) {
         result = collabHandler.startShadowSession(task.getRequest(), task.getRequestId());
      } else {
         Log_Error("Collaboration doesn't exist.");
      }

      if (result) {
         completeRequestTask(task);
      } else {
         cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
      }
   }
   /**
    * The app starts asynchronously on the current primary connection, and the task completes
    * without waiting for the launch result.
    */
   public void processStartProcessTask(StartProcessTask task) throws Exception {
      StartProcessRequest spr = (StartProcessRequest) task.getJmsRequest();
      Log_Info("Process start process task");
      // The first real app launch ends pre-launch mode and stops the pre-launch timer, whose
      // expiry would otherwise disconnect the desktop.
      if (session.isPreLaunchSession()) {
         session.setPreLaunchSession(false);
         stopPreLaunchSessionTimer();
      }

      // session is dereferenced above without a null check, so this request needs an existing
      // session.
      launchApplication(spr.appId, spr.appExecutable, spr.appArguments, primaryBlastConnectionId);
      completeRequestTask(task);
   }
   /**
    * With a client attached, it only asks Blast to terminate and leaves the task pending;
    * postPrimarySessionDisconnected completes it when the disconnect arrives. With no client it
    * completes at once, unless the screen is still locking; then the lock path completes it later.
    */
   public void processDisconnectSessionTask(DisconnectSessionTask task) throws Exception {
      DisconnectSessionRequest dsr = (DisconnectSessionRequest) task.getJmsRequest();
      Log_Info("Process disconnect session task");

      try {

         // A failed check has already cancelled the task, so returning is enough.
         if (!handleSessionChecks(task, dsr.sessionId, dsr.userDn)) {
            return;
         }

         Log_Info("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID()
               + " disconnect reason: " + dsr.disconnectReason + " closeReason: " + task.getCloseReason()
               + " (value=" + task.getCloseReason().getValue() + ")" + " isMqttRequest: " + dsr.isMqttRequest);

         if (isClientConnected()) {
            // Force disconnection of the blast session, passing on the close reason.
            Log_Debug("Sending Blast IPC terminate request with close reason: " + task.getCloseReason() + " (value="
                  + task.getCloseReason().getValue() + ") for connectionId: " + primaryBlastConnectionId);
            // The task's close reason is forwarded. postPrimarySessionDisconnected reads it again
            // to tell a stolen-session disconnect from others.
            BlastIPCHandler.sendTerminatetSessionRequest(task.getRequestId(), desktopId, primaryBlastConnectionId,
                  task.getCloseReason());
            Log_Debug("Blast IPC terminate request sent successfully, request id: " + task.getRequestId()
                  + ", waiting for SessionDisconnected response...");
            return;
         }

         // Complete only when the screen is not in the middle of locking.
         if (screenLockStatus.get() != ScreenLockStatus.SCREEN_LOCKING) {
            // While LOCKING, the task stays queued and pending. processDesktopLockedEvent or the
            // lock timeout runs postPrimarySessionDisconnected, which completes it.
            Log_Info("The session " + dsr.sessionId + " already disconnected");
            completeRequestTask(task);
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }
   /**
    * Refuses while the screen is fully locked. Otherwise it drops a pending reconnect on a
    * disconnected session, completes the task, then starts the logout. Completing first sends the
    * reply before teardown, and endDesktop later finds no logout task at the head.
    */
   public void processLogoutSessionTask(LogoutSessionTask task) throws Exception {
      Log_Info("Process logout session task");
      try {
         LogoutSessionRequest lsr = (LogoutSessionRequest) task.getJmsRequest();

         if (!handleSessionChecks(task, lsr.sessionId, lsr.userDn)) {
            return;
         }

         // Only SCREEN_LOCKED refuses. A screen that is still LOCKING does not.
         if (isDesktopLocked()) {
            Log_Info("Agent: " + config.getName() + " cannot be logged off because it is locked: " + lsr.sessionId);
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                  "The remote session cannot be logged off because it is locked. Please unlock the remote session and try again.");
            return;
         }

         // Only a Disconnected session with a ConnectPending reconnect has that reconnect dropped;
         // killPendingSession reports SESSION_PENDING_STOP.
         if (session.getState().equalsIgnoreCase("Disconnected") && pendingReconnectSession != null
               && pendingReconnectSession.getState().equalsIgnoreCase("ConnectPending")) {
            killPendingSession();
         }

         Log_Info("Logout session for user: " + session.userName + " session: " + session.getSessionInfo());

         completeRequestTask(task);
         // On macOS the desktop controller is asked to log out instead of going through
         // doLogoutDesktop.
         if (Utils.isMac()) {
            DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
         } else {
            doLogoutDesktop(task.getRequestId(), false);
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Works like logout, but with no locked-screen refusal and no macOS branch; it always uses
    * doLogoutDesktop.
    */
   public void processKillSessionTask(KillSessionTask task) throws Exception {
      Log_Info("Process kill session task");
      try {
         KillSessionRequest lsr = (KillSessionRequest) task.getJmsRequest();

         if (!handleSessionChecks(task, lsr.sessionId, lsr.userDn)) {
            return;
         }

         if (session.getState().equalsIgnoreCase("Disconnected") && pendingReconnectSession != null
               && pendingReconnectSession.getState().equalsIgnoreCase("ConnectPending")) {
            killPendingSession();
         }

         Log_Info("Kill session for user: " + session.userName + " session: " + session.getSessionInfo());

         // The reply is sent before the logout starts, so the broker does not wait for the
         // teardown.
         completeRequestTask(task);
         doLogoutDesktop(task.getRequestId(), false);
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }
   /**
    * Any value other than a case-insensitive "true" only completes the task. With "true" the task
    * stays queued and pending, and endDesktop completes it as a DisableAgentTask head once the
    * desktop ends.
    */
   public void processDisableAgentTask(DisableAgentTask task) throws Exception {
      Log_Info("Process disable agent task");
      DisableRequest dr = (DisableRequest) task.getJmsRequest();
      // Only a case-insensitive "true" triggers logout. Any other value, including null, completes
      // the task.
      if ("true".equalsIgnoreCase(dr.reset)) {
         Log_Info("Logout to handle the disable request with reset true");
         // Set before logging out, so a DesktopLogged event that arrives during teardown does not
         // move the desktop to LOGGED.
         sessionDisabled.set(true);
         doLogoutDesktop(task.getRequestId(), false);
      } else {
         completeRequestTask(task);
      }
   }
   /**
    * The dialog starts through the desktop controller, and the task completes without waiting for
    * it to show or close.
    */
   public void processMessageBoxTask(MessageBoxTask task) throws Exception {
      MessageBoxRequest mbr = (MessageBoxRequest) task.getJmsRequest();
      Log_Info("Received Message Box Request:" + mbr);

      List<String> params = new ArrayList<String>();
      // The icon name becomes a lowercase flag, so "Warning" gives "--warning". The whole text
      // goes in a single --text= argument.
      params.add("--" + mbr.icon.toLowerCase());
      params.add("--text=" + mbr.text);
      params.add("--title=Horizon View Administrator");
      DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);

      completeRequestTask(task);
   }

   /**
    * Synchronized with the lock-ack timer methods. Only an ack whose lock id matches the current
    * one stops the timer. A stale ack, or one with no timer running, is just completed, and
    * completeRequestTask sends no reply for this type.
    */
   public synchronized void processLockAcknowledgeTask(LockAcknowledgeTask task) throws Exception {
      LockAcknowledgeRequest lar = (LockAcknowledgeRequest) task.getJmsRequest();

      Log_Info("Receive lock ack with id: " + lar.lockId);

      if (lockAcknowledgeTimer != null) {
         String currentLockId = lockAcknowledgeTimer.getLockId();
         // A mismatched id leaves the timer running, so ResendLockNotification keeps re-sending
         // until the matching ack or the retry limit.
         if (currentLockId.equals(lar.lockId)) {
            stopLockAckTimer();
         } else {
            Log_Info("Ack lock id is not same as current lock id: " + currentLockId
                  + ", continue to wait the lock ack");
         }
      }

      // Completed whether or not the ack matched, so an ack never blocks the queue.
      completeRequestTask(task);
   }

   /**
    * The lookup result goes to the collaboration handler, and the task completes even when there
    * is no handler.
    */
   public void processLookupAccountResponseTask(LookupAccountResponseTask task) throws Exception {
      if (collabHandler != null) {
         collabHandler.handleLookupAccountResponse(task.getMessage());
      } else {
         Log_Error("Collaboration doesn't exist.");
      }

      completeRequestTask(task);
   }
    
    /**
     * Any configure request clears the pre-launch flag and timer, whatever its preLaunch value;
     * that value is only logged.
     */
    public void processConfigureSessionTask(ConfigureSessionTask task) throws Exception {
        ConfigureSessionRequest csr = (ConfigureSessionRequest) task.getJmsRequest();
        Log_Info("Process configure session task, preLaunch: " + csr.preLaunch);
        if (session != null) {
            session.setPreLaunchSession(false);
            stopPreLaunchSessionTimer();

            completeRequestTask(task);
            return;
        }
        cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                "No session found, failed to handle ConfigureSession request");
    }
    /**
     * Acts only with a client connected and SSO available with certificate logon. A logged-in
     * desktop starts a background unlock unless the screen is already unlocked; a READY desktop
     * gets session info again. The task always completes, with no broker reply for this type.
     */
    public void processStoreSessionCertificateTask(StoreSessionCertificateTask task) {
        StoreSessionCertificateRequest scr = (StoreSessionCertificateRequest) task.getJmsRequest();
        Log_Info("Process store session certificate task, cert uuid: " + scr.cssoId);

        // Without a connected client or SSO, the certificate is not used here and the task just
        // completes.
        if (isClientConnected() && isSsoAvailable()) {
            SsoHandler ssoHandler = SsoHandler.GetInstance();
            SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);

            if (authType != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
                completeRequestTask(task);
                return;
            }

            // In INIT or UNLOGGING nothing is sent; only LOGGED and READY act on the new
            // certificate.
            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) { //the desktop has already logged in
                if (screenLockStatus.get() != ScreenLockStatus.SCREEN_UNLOCKED) {
                    Log_Debug("Unlocking desktop screen...");
                    startAsyncUnlockThread();
                }
            } else if (desktopStatus.get() == DesktopStatus.DESKTOP_READY) { //the desktop gets ready
                try {
                    ssoHandler.sendSessionInfoNotify(desktopId, session, this, false, null);
                } catch (Exception e) {
                    Log_Error("Failed to send true SSO info." + e.getMessage());
                }
            }
        }

        completeRequestTask(task);
    }
    /**
     * Only failures matter. A failure cancels the head request only when its id equals the
     * response id; otherwise it is just logged. Successful responses change nothing, and start
     * tasks wait for SessionReady instead.
     */
    protected void processBlastResponseEvent(BlastIPCResponseEvent event) {
        Log_Debug("Process blast response event: name=" + event.getName() + ", responseId=" + event.getResponseId() + ", result=" + event.getResult());
        DesktopRequestTask requestTask = requestQueue.peek();
        if (requestTask != null) {
            Log_Debug("Current pending request task: id=" + requestTask.getRequestId() + ", type=" + requestTask.getClass().getSimpleName());
        } else {
            Log_Warn("No pending request task in queue when processing Blast response");
        }
        
        if (!event.getResult()) {
            Log_Error("BlastServer failed to handle ipc request, request name: " + event.getName()
                    + ", error reason: " + event.getReason());

            // The head must be present and match. For example, a failed terminate request sent
            // with id 0 while an unrelated task leads the queue cancels nothing.
            boolean validTask = requestTask != null && event.getResponseId() == requestTask.getRequestId();

            // On macOS, a reason that mentions "mac console" in any case maps to MAXSESSIONS
            // instead of PROTOCOL_FAILURE.
            if (event.getReason() != null && event.getReason().toLowerCase().contains("mac console")
                    && (Utils.isMac() && validTask)) {
                Log_Error("Mac Agent: Console session conflict detected, send max session error.");
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            } else if (validTask) {
                Log_Error("Canceling request task " + requestTask.getRequestId() + " due to Blast IPC failure");
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE, null);
            }
        } else {
            Log_Debug("Blast IPC request succeeded: " + event.getName());
        }
    }
    /**
     * Stores the worker's ports. If a StartSessionTask leads the queue, it then starts the pending
     * timer, completes the task and reports SESSION_PENDING. With any other head, only the ports
     * change.
     */
    protected void processSessionReadyEvent(BlastIPCEvent event) {
        Log_Info("Session is ready now");

        // Ports are stored even when no start task is waiting, as for a worker restarted outside a
        // request.
        tcpPort = event.getTcpPort();
        udpPort = event.getUdpPort();

        DesktopRequestTask requestTask = requestQueue.peek();
        if (requestTask instanceof StartSessionTask sst) {
            sst.protocolEnd = System.currentTimeMillis();
            // The pending timer bounds the wait for the client; if it expires,
            // pendingSessionExpired queues the expiry handling.
            startPendingSessionTimer();

            // The timing tree is rebuilt only while the user has not yet logged in. agentPrepare
            // spans from the request start to now, with userScript and protocolStartup children.
            // clientConnectWait starts now and processSessionConnectedEvent ends it.
            if (config.isHelpDeskEnabled() && desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
                timingRoot.clear();
                TimingProfiler.setStartTime(timingRoot, sst.startSessionBegin);

                PropertyBag timingPrepare = TimingProfiler.getBreakdown(timingRoot, "agentPrepare");
                TimingProfiler.setStartTime(timingPrepare, sst.startSessionBegin);
                TimingProfiler.setEndTime(timingPrepare);

                PropertyBag timingScript = TimingProfiler.getBreakdown(timingPrepare, "userScript");
                TimingProfiler.setStartTime(timingScript, sst.scriptBegin);
                TimingProfiler.setEndTime(timingScript, sst.scriptEnd);

                PropertyBag timingProtocol = TimingProfiler.getBreakdown(timingPrepare, "protocolStartup");
                TimingProfiler.setStartTime(timingProtocol, sst.protocolBegin);
                TimingProfiler.setEndTime(timingProtocol, sst.protocolEnd);

                PropertyBag timingConnectWait = TimingProfiler.getBreakdown(timingRoot, "clientConnectWait");
                TimingProfiler.setStartTime(timingConnectWait);
            }

            // Completing the start task sends the broker its success reply, after which the client
            // is expected to connect.
            completeRequestTask(sst);
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING, this);
        }
    }
    /**
     * Relays the recording worker's vauth and TCP port to the session recorder, with response id
     * 0.
     */
    protected void processRecordingSessionReadyEvent(BlastIPCEvent event) {
        Log_Info("Recording session is ready now.");
        SessionRecorderIPCHandler.sendPrepareSessionRecordingResponse(0, desktopId, event.getVauth(), event.getTcpPort());
    }
    /**
     * Handles any new Blast connection. Primary and recording connections are reported to the
     * session recorder first. Non-primary ones stop there, with collaboration ones passed to the
     * handler. A primary connection promotes a pending reconnect or stamps the first connect time,
     * restarts the TTL timer, records the connection id, runs the post-connection script and
     * starts helpers; later steps depend on desktopStatus.
     */
    protected void processSessionConnectedEvent(BlastIPCEvent event) {
        // Captured before primaryBlastConnectionId is overwritten below; it feeds the XDMCP
        // refresh decision.
        boolean isFreshConnection = !isClientConnected();
        Log_Info("Blast worker with connectionId " + event.getConnectionId()
                + ", vauth " + Redact.renderID(event.getVauth())
                + " connected, is " + sessionTypeToString(event.getConnectionType()) + " session");

        // The recorder gets the connection id, vauth, current session info and connection type as
        // a decimal string, such as "0" or "2".
        if (shouldNotifySessionRecorder(event.getConnectionType())) {
            long notifyId = 0;
            String sessionInfo = generateSessionInfo();
            SessionRecorderIPCHandler.sendSessionCreatedNotify(
                notifyId,
                desktopId,
                event.getConnectionId(),
                event.getVauth(),
                sessionInfo,
                String.valueOf(event.getConnectionType()));
        }

        // special case, new blast connection on collab session
        if (!isPrimarySession(event.getConnectionType())) {
            // Recording connections need nothing beyond the recorder notice; any other non-primary
            // type is only logged.
            if (isCollaborationSession(event.getConnectionType())) {
                collabHandler.shadowSessionConnected(event.getConnectionId(), event.getVauth());
            } else if (!isRecordingSession(event.getConnectionType())) {
                Log_Warn("Unexpected blast connected event, connectionId: " + event.getConnectionId());
            }
            return;
        }

        // Singleton mode only; the file is removed again when the primary connection drops.
        createEnvironmentFile();
        
        // Stopping these timers ends the wait for the client and any logoff countdown left by an
        // earlier disconnect.
        stopPendingSessionTimer();
        stopLogoffSessionTimer();

        if (pendingReconnectSession != null) {
            // The reconnect inherits the old session's start and first-connect times, so the
            // session keeps its original timeline after the swap, and the old Session object is
            // dropped.
            pendingReconnectSession.setStartTime(session.getStartTime());
            pendingReconnectSession.setFirstConnectTime(session.getFirstConnectTime());
            session = pendingReconnectSession;
            pendingReconnectSession = null;

            if (config.isHelpDeskEnabled()) {
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }
        } else {
            // Seconds since the epoch, from currentTimeMillis / 1000.
            session.setFirstConnectTime(System.currentTimeMillis() / 1000);

            if (config.isHelpDeskEnabled()) {
                PropertyBag timingConnectWait = TimingProfiler.getBreakdown(timingRoot, "clientConnectWait");
                TimingProfiler.setEndTime(timingConnectWait);

                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setStartTime(timingLogon);
            }
        }

        // The TTL timer restarts on every primary connection. A TTL of 0 or less means no timer.
        stopActiveSessionTimer();
        long ttl = session.getSessionTtl();
        if (ttl > 0) {
            startActiveSessionTimer(ttl);
        }

        // Set before the steps below, which pass primaryBlastConnectionId to app launch, the
        // extension and the keepalive script.
        primaryBlastConnectionId = event.getConnectionId();

        Log_Debug("About to call PostConnection.sh: isFreshConnect(" + isFreshConnection +
            "), status(" + desktopStatus.get() + "), xdmcp(" + isXdmcp + ").");    
        // A refresh is requested only for a first connection to an XDMCP desktop that has no
        // logged-in user yet. For example, a reconnect while an old client is still attached has
        // isFreshConnection false.
        boolean needRefresh = (isFreshConnection && desktopStatus.get() == DesktopStatus.DESKTOP_READY && isXdmcp);
        runPostBlastConnectionScript(event.getConnectionId(), needRefresh);

        if (config.isConsoleMode()) {
            // If the console script fails (missing script, non-zero exit or the 10-second
            // timeout), the new connection is rejected and no helper processes start.
            if (!runConsoleModeScript(true)) {
                Log_Error("Console mode script failed to blank the monitor, so disconnect the session.");
                doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_REJECTED);
                return;
            }
        }

        // Which helpers start depends on desktopStatus; the LOGGED-only ones start later from
        // processDesktopLoggedEvent when login happens after the connection.
        startOutProcFeatures(event.getConnectionId());

        // Only a logged-in desktop reports SESSION_CONNECTED here. In READY the report waits for
        // processDesktopLoggedEvent.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            session.setStateConnected();
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
        }

        // For remote-app sessions, the empty-session and pre-launch timers restart with each
        // connection.
        if (session.isAppSession() && config.supportRemoteApp()) {
            stopEmptySessionTimer();
            stopPreLaunchSessionTimer();

            // The configured value is multiplied by 60. For example, 2 gives
            // startPreLaunchSessionTimer(120), and 0 means no pre-launch timer.
            if (session.isPreLaunchSession() && config.getPreLaunchSessionTimeout() != 0) {
                startPreLaunchSessionTimer(config.getPreLaunchSessionTimeout() * 60);
            }

            // The app is launched here only when the user is already logged in. Otherwise
            // processDesktopLoggedEvent launches it.
            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
                if (!session.isPreLaunchSession()) {
                    launchApplication(session.applicationId, session.applicationExecutable,
                                      session.applicationArguments, primaryBlastConnectionId);
                }

                // Activates the control extension for app sessions, since isAppSession is true
                // inside this branch.
                controlExtension(session.isAppSession(), primaryBlastConnectionId);
            }
        }

        // The keepalive script runs only for Wayland sessions; controlScreenCastKeepalive returns
        // early otherwise.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            controlScreenCastKeepalive(true, primaryBlastConnectionId);
        }

        // A logged-in desktop whose screen is not UNLOCKED is unlocked in the background by
        // AsyncUnlockThread. A desktop not yet logged in gets session info for this connection
        // instead.
        if (isSsoAvailable()) {
            SsoHandler ssoHandler = SsoHandler.GetInstance();
            SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);

            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
                
                if (screenLockStatus.get() != ScreenLockStatus.SCREEN_UNLOCKED) {
                    Log_Debug("Unlocking desktop screen...");
                    startAsyncUnlockThread();
                }
            } else if (authType != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT) {
                try {
                    ssoHandler.sendSessionInfoNotify(desktopId, session, this, false, null);
                } catch(Exception e) {
                    Log_Error("Failed to send true SSO info." + e.getMessage());
                }
            }
        }
    }
    /**
     * Builds the JSON text sent to the session recorder. Client keys are copied with a
     * "ViewClient_" prefix, and the "Displays." and "Keyboard." parts are removed. Keys the client
     * did not send map to null, which org.json's put drops. The session's connect and disconnect
     * times are always added, so session must be set.
     */
    private String generateSessionInfo() {
        JSONObject sessionInfo = new JSONObject();

        if (clientInfo != null) {
            List<String> infoFilter1 = Arrays.asList(
                "Broker_DNS_Name",
                "Broker_DomainName",
                "Broker_Farm_ID",
                "Broker_GatewayHost",
                "Broker_GatewayLocation",
                "Broker_GatewayType",
                "Broker_Gateway_IP_Address",
                "Broker_Remote_IP_Address",
                "Broker_Tunneled",
                "Broker_URL",
                "Broker_UserName",
                "Client_ID",
                "Client_Version",
                "Device_UUID",
                "IP_Address",
                "Language",
                "Launch_ID",
                "Launch_SessionType",
                "LoggedOn_Domainname",
                "LoggedOn_Username",
                "MAC_Address",
                "Machine_Domain",
                "Machine_FQDN",
                "Machine_Name",
                "TZID",
                "Type",
                "Windows_Timezone");
            for (String item : infoFilter1) {
                // For example, "Machine_Name" becomes "ViewClient_Machine_Name".
                sessionInfo.put("ViewClient_" + item, clientInfo.get(item));
            }
            
            List<String> infoFilter2 = Arrays.asList(
                "Displays.Number",
                "Displays.SystemDpi",
                "Displays.Topology",
                "Displays.TopologyV2");
            for (String item : infoFilter2) {
                // For example, "Displays.SystemDpi" becomes "ViewClient_SystemDpi".
                sessionInfo.put("ViewClient_" + item.replace("Displays.", ""), clientInfo.get(item));
            }
            
            List<String> infoFilter3 = Arrays.asList(
                "Keyboard.KeyDelayToRepeat",
                "Keyboard.KeyRepeatRate",
                "Keyboard.Language",
                "Keyboard.Layout",
                "Keyboard.NumFuncKeys",
                "Keyboard.NumIndicators",
                "Keyboard.NumKeys",
                "Keyboard.ScanCodeMode",
                "Keyboard.SubType",
                "Keyboard.Type");
            for (String item : infoFilter3) {
                sessionInfo.put("ViewClient_" + item.replace("Keyboard.", ""), clientInfo.get(item));
            }

            // The mouse key has its dot replaced by an underscore instead of being stripped, and
            // the protocol is fixed to "BLAST".
            sessionInfo.put("ViewClient_Mouse_NumButtons", clientInfo.get("Mouse.NumButtons"));
            sessionInfo.put("ViewClient_Protocol", "BLAST");
        }

        // These keys equal PRIMARY_SESSION_START_TIME and PRIMARY_SESSION_END_TIME; both values
        // are the session's times as decimal strings.
        sessionInfo.put("BlastExtreme_PrimarySession_StartTime", String.valueOf(session.getConnectTime()));
        sessionInfo.put("BlastExtreme_PrimarySession_EndTime", String.valueOf(session.getDisconnectTime()));
        
        return sessionInfo.toString();
    }
    /**
     * Only logged; the recorder's initialization changes no state here.
     */
    protected void processRecordingSessionInitialize(SessionRecorderIPCEvent ev) {
        Log_Info("processRecordingSessionInitialize");
    }
    /**
     * Unless the desktop is LOGGED, the recorder gets error code 1 and no dialog is shown.
     * Otherwise the dialog starts the same way as in processMessageBoxTask, and the recorder is
     * answered at once.
     */
    protected void processRecordingMessageBox(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processRecordingMessageBox");
        if (desktopStatus.get() != DesktopStatus.DESKTOP_LOGGED) {
            SessionRecorderIPCHandler.sendErrorResponse(0, "SessionRecorderMessageBox", 1);
            return;
        }

        List<String> params = new ArrayList<>();
        params.add("--" + ev.getMessageBoxIcon().toLowerCase());
        params.add("--text=" + ev.getMessageBoxText());
        params.add("--title=Horizon View Administrator");

        DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);
        SessionRecorderIPCHandler.sendSessionRecorderMessageBoxResponse(0, desktopId);
    }
    /**
     * Each prepare replaces sessionRecordingVAuthToken, so getRecordingVauthToken and
     * GetSessionInfo return only the latest one. processRecordingSessionReadyEvent then relays the
     * worker's vauth and port.
     */
    protected void processPrepareSessionRecordingSession(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processPrepareSessionRecordingSession");

        // A new vauth is generated for each recording session; it is revoked
        // when the recording session is terminated.
        sessionRecordingVAuthToken = Utils.generateRandomString(40);
        // Request id 0 with no worker path and no extra parameters.
        BlastIPCHandler.sendStartRecorderSessionRequest(0, desktopId, sessionRecordingVAuthToken, null, null);
    }
    /**
     * "2" is the recording connection type, the same value as BLAST_SESSION_RECORDING.
     */
    protected void processGetRecordingSessionInfo(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processGetRecordingSessionInfo");

        String sessionInfo = generateSessionInfo();
        SessionRecorderIPCHandler.sendGetSessionInfoResponse(0, desktopId, sessionRecordingVAuthToken, "2", sessionInfo);
    }

    /**
     * Revokes the vauth carried in the event rather than the stored token;
     * sessionRecordingVAuthToken itself is not cleared.
     */
    protected void processTerminateRecordingSession(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processTerminateRecordingSession");

        // Revoke the vauth given to the SessionRecorder agent.
        BlastIPCHandler.sendRevokeVAuthRequest(0, ev.getDesktopId(), ev.getVauth());
    }
    /**
     * Only logged; recorder responses need no handling here.
     */
    protected void ProcessSessionRecorderResponse(SessionRecorderIPCResponseEvent ev) {
        Log_Info("ProcessSessionRecorderResponse");
    }
    /**
     * Second half of a primary disconnect; it does nothing while a client is still connected. It
     * stops the lock and TTL timers, reports SESSION_DISCONNECTED, completes a
     * DisconnectSessionTask at the head, then applies the broker's disconnect timeout. It runs
     * right after a disconnect, or later from the lock path once the screen has locked or the lock
     * timer fired.
     */
    private void postPrimarySessionDisconnected() {
        Log_Debug("postPrimarySessionDisconnected called, clientConnected=" + isClientConnected());
        
        // Guards against a new primary connection having arrived between the disconnect and a
        // delayed call from the lock path.
        if (!isClientConnected()) {
            stopLockDesktopTimer();
            stopActiveSessionTimer();

            if (config.isConsoleMode()) {
                runConsoleModeScript(false);
            }

            // Reported before the pending request is completed, so the event goes out even when no
            // DisconnectSessionTask is waiting.
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_DISCONNECTED, this);

            DisconnectSessionTask dst = null;
            DesktopRequestTask requestTask = requestQueue.peek();
            
            Log_Debug("Checking for pending DisconnectSessionTask, requestTask type: " + 
                    (requestTask != null ? requestTask.getClass().getSimpleName() : "null"));
            
            // Only a DisconnectSessionTask at the head is completed. A different head task is left
            // queued and only logged.
            if (requestTask instanceof DisconnectSessionTask) {
                dst = (DisconnectSessionTask) requestTask;
                Log_Debug("Found DisconnectSessionTask: closeReason=" + dst.getCloseReason() +
                        " (value=" + dst.getCloseReason().getValue() + ")" +
                        ", originalReason=" + dst.getOriginalDisconnectReason() +
                        ", completing request task " + requestTask.getRequestId());
                completeRequestTask(requestTask);

                // The help desk forgets the client only when the disconnect came from a broker
                // request.
                if (config.isHelpDeskEnabled()) {
                    helpdeskHandler.setClientInfo(null);
                }
            } else if (requestTask != null) {
                Log_Warn("Expected DisconnectSessionTask but found: " + requestTask.getClass().getSimpleName() +
                        " - this may indicate a race condition or unexpected disconnect flow");
            } else {
                Log_Warn("No pending request task when processing session disconnect. " +
                        "This can occur if DisconnectSessionTask timed out before Blast completed the disconnect sequence.");
            }
            
            // Disconnect timeout rules: -1 logs off at once, except after a stolen-session
            // disconnect, which gets the grace timer instead. A positive value starts a logoff
            // timer with that value, and 0 keeps the session. A null setting does none of these.
            if (config.getDisconnectTimeout() != null) {
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                Log_Info("Disconnect time out in the config file: " + config.getDisconnectTimeout());
                if (disconnectTimeout == -1) {
                    // Only a close reason of SERVER_DISCONNECTED_RECONNECT, read from the
                    // completed disconnect task, counts as a stolen session; without a task it
                    // never applies.
                    if (dst != null && dst.getCloseReason() == BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT) {
                        Log_Info("Don't log off in stolen session scenario.");
                        startLogoffSessionTimer(DISCONNECT_GRACE_MINS); // waiting for retakeover
                    } else {
                        Log_Debug("Log off immediately as broker setting.");
                        doLogoutDesktop(0, false);
                    }
                } else if (disconnectTimeout > 0) {
                    Log_Info("Log off agent while user logged in.");
                    // For example, a setting of "30" calls startLogoffSessionTimer(30);
                    // disconnectedSessionEnded logs off if the session is still Disconnected then.
                    startLogoffSessionTimer(disconnectTimeout);
                } else if (disconnectTimeout == 0) { //do nothing
                    Log_Debug("Do not log off after disconnect as broker setting.");
                }
            }
        } // end of !isClientConnected()
    }
	/**
	 * First half of a primary disconnect, guarded against repeats by the -1 id. LOGGED locks the
	 * screen and falls through to session bookkeeping. READY restarts the pending timer and
	 * returns without a disconnect report. UNLOGGING finishes a graceful logout. INIT and END fall
	 * through.
	 */
	private void primarySessionDisconnected() {
        if (!isClientConnected()) {
            Log_Debug("The primary connection already disconneted");
            return;
        }

        // The id is cleared before the helpers stop, so code running after this point sees no
        // client; the saved copy identifies the helpers to stop.
        long connectionId = primaryBlastConnectionId;
        primaryBlastConnectionId = -1;
        deleteEnvironmentFile();
        stopOutProcFeatures(connectionId);

        // Locking sets SCREEN_LOCKING only from UNLOCKED; the LOCKING check at the end of this
        // method then defers postPrimarySessionDisconnected.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            // lock the desktop screen.
            lockScreen(true);
        } else if (desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
            /*
             * The user has not logged in yet: skip sending the disconnect message
             * and keep the desktop ready, waiting for a pending session.
             */
            startPendingSessionTimer();
            // In READY no user has logged in, so the desktop waits for a new client under the
            // pending timer.
            Log_Info("Skip sending disconnect message as the user is not logged in.");
            if (config.isConsoleMode()) {
                // run the console mode script for the disconnected state
                runConsoleModeScript(false);
            }
            return;
        } else if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING) {
            // The connection dropped because doLogoutDesktop disconnected it, so the worker is
            // destroyed now and the desktop controller logs the user out.
            Log_Debug("Do logout desktop after blast session disconnected");
            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
            DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
            return;
        }

        // The session is marked Disconnected for every status that reaches here, including INIT
        // and END.
        if (session != null) {  // Endpoint based
            session.setStateDisconnected();
            // For remote-app sessions, the disconnect clears pre-launch state; if the session is
            // marked empty, the empty-session policy runs at once.
            if (session.isAppSession() && config.supportRemoteApp()) {
                // No session record for app, disable empty session timer
                stopEmptySessionTimer();
                stopPreLaunchSessionTimer();
                if (session.isPreLaunchSession()) {
                    session.setPreLaunchSession(false);
                }
                if (session.isSessionEmpty()) {
                    // There are no any apps, so handle empty session.
                    handleEmptySession(true);
                }
            }
        } else {
            Log_Error("Blast Server disconnected when no session exists on agent");
        }

        // don't post the disconnect while the desktop screen is being locked.
        if (screenLockStatus.get() != ScreenLockStatus.SCREEN_LOCKING) {
            // While locking, this waits for processDesktopLockedEvent or for the 8-second lock
            // timeout, which calls it through handleLockDesktopTimeout.
            postPrimarySessionDisconnected();
        }
	}

	//***///////////////////////////////////  process Blast(Connection) events  ///////////////////////////////////***//

    protected void processSessionDisconnectedEvent(BlastIPCEvent event) {
        // The primary connection is recognized by connection id, not type: only an event whose id
        // equals primaryBlastConnectionId runs the full teardown. Collaboration disconnects go to
        // the handler, recording ones need only the recorder notice, and others are ignored.
        Log_Info("Blast worker with connectionId " + event.getConnectionId() + ", vauth " +
                Redact.renderID(event.getVauth()) + " disconnected, is " +
                sessionTypeToString(event.getConnectionType()) + " session");

        Log_Debug("SessionDisconnected event details: primaryConnectionId=" + primaryBlastConnectionId +
                ", eventConnectionId=" + event.getConnectionId() +
                ", connectionType=" + event.getConnectionType());

        // For example, a late disconnect from an old primary connection that a reconnect has
        // replaced has a different id and skips the teardown.
        if (primaryBlastConnectionId == event.getConnectionId()) {
            Log_Debug("Primary session disconnect detected, processing cleanup...");

            // Step 1: finish shadow session anyway to perform required cleanup
            if (collabHandler != null) {
                collabHandler.endCollaboration();
                // The collaboration IPC connection is also closed here only when the GCOV_PREFIX
                // environment variable is set.
                if (System.getenv("GCOV_PREFIX") != null) {
                    IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
                    ipcConnectionMgr.closeConnection("SessionCollaboration", desktopId);
                }
            }

            // Step 2: handle primary disconnect
            primarySessionDisconnected();

            // Step 3: the auto-randr script should be called after primary session disconnected.
            if (config.isConsoleMode()) {
                runAutorandrScript(false);
            }

        } else if (isCollaborationSession(event.getConnectionType())) {
            // Step 4: the 'shadow' session was closed, inform handler
            collabHandler.shadowSessionDisconnected(event.getConnectionId(), event.getVauth());

        } else if (!isRecordingSession(event.getConnectionType())) {
            // Step 5: default action is to ignore this event
            Log_Debug("Expected primary connectionId is " + primaryBlastConnectionId +
                    ", but current disconnected connectionId is " + event.getConnectionId() + ", skip it");
        }

        // invoke session record notify after stop outproc features being destroyed.
        if (isPrimarySession(event.getConnectionType()) || isRecordingSession(event.getConnectionType())) {
            // The recorder is told after the teardown, for primary and recording types, with the
            // session info as it stands after the disconnect.
            long notifyId = 0;
            String sessionInfo = generateSessionInfo();
            SessionRecorderIPCHandler.sendSessionDeletedNotify(notifyId, desktopId,
                    event.getConnectionId(),
                    event.getVauth(),
                    sessionInfo,
                    String.valueOf(event.getConnectionType()));
        }
    }
    /**
     * The Blast worker ended. During logout or after end this is expected, and on macOS during
     * logout it is the final step, so the desktop ends. Otherwise: a pending reconnect means the
     * reconnect failed; a ConnectPending session logs out; any other case is handled as a primary
     * disconnect.
     */
    protected void processSessionDestroyedEvent(BlastIPCEvent event) {
        Log_Info("The blast worker has been destroyed.");

        // Nothing else runs during logout or after end, so the reconnect and disconnect handling
        // below cannot restart timers on a desktop that is going away.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            if (Utils.isMac() && DesktopStatus.DESKTOP_UNLOGGING == desktopStatus.get()) {
                Log_Info("End desktop on Mac after unlogging.");
                endDesktop();
            }
            return;
        }

        // A failed reconnect stops its timers, applies the disconnect timeout, and drops the
        // pending session with SESSION_PENDING_STOP.
        if (pendingReconnectSession != null) {
            stopPendingSessionTimer();
            stopLogoffSessionTimer();

            Log_Info("Pending session failed for user: " + pendingReconnectSession.getUsername()
                    + " sessionId: " + pendingReconnectSession.getSessionID() + " on: "
                    + config.getName());

            if (config.getDisconnectTimeout() != null) {
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
                // For example, a disconnect timeout of 30 and a pending timeout of 10 start a
                // logoff timer of 20. A timeout of 10 or 5 logs out now, -1 also logs out, and 0
                // does neither.
                if (disconnectTimeout > customerConfiguredPendingTimeout) {
                    // Kick off the grace period if the customer has configured for further grace period
                    int diffValue = disconnectTimeout - customerConfiguredPendingTimeout;
                    Log_Debug("As steal session fails, start a logoff timer with value: " + diffValue);
                    startLogoffSessionTimer(diffValue);
                } else if (disconnectTimeout != 0) {
                    // Immediate disconnect option: log the desktop out now
                    doLogoutDesktop(0, false);
                }
            }

            // Runs after any logout request, so expiredSession and the stop notice refer to the
            // failed reconnect.
            killPendingSession();
        } else if (session != null && session.getState().equalsIgnoreCase("ConnectPending")) {
            // The worker failed before any client connected to this session, so the desktop is
            // logged out.
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
            Log_Info("Destroy desktop when BlastWorker failed in pending session case.");
            doLogoutDesktop(0, false);
        } else {    // Endpoint based
            // A worker that dies during a connected session is handled like a disconnect; the -1
            // guard inside makes this harmless after a normal disconnect.
            primarySessionDisconnected();
        }
    }
    /**
     * Ignored during logout and after end. Otherwise the collaboration handler learns that the
     * primary user has control again.
     */
    protected void processSessionRegainControlEvent(BlastIPCEvent event) {
        Log_Info("The blast worker has regained control.");
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            return;
        }

        if (collabHandler != null) {
            collabHandler.primarySessionRegainControl(true);
        }
    }
    //***///////////////////////////////////  process DesktopServer events  ///////////////////////////////////***//

    protected void processDesktopDaemonResponseEvent(DesktopDaemonIPCResponseEvent event) {
        // Only failures matter. A failure while still in INIT means the desktop could not be
        // created: the prepare timer stops, the forced logout ends it, SESSION_END is reported and
        // every queued request is cancelled. Later failures cancel the head request only when the
        // response id matches it.
        Log_Debug("Process desktop server response event");
        DesktopRequestTask requestTask = requestQueue.peek();
        if (!event.getResult()) {

            // we have to close blast if the start desktop failed
            Log_Error("DesktopDeamon failed to handle ipc request, request name is " + event.getName() + ", error reason: " + event.getReason());
            // In INIT the forced logout goes through endDesktop and a daemon destroy request, so
            // the status, files and queue are already handled there before the lines below.
            if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
                stopPrepareDesktopTimer();
                doLogoutDesktop(0, true);

                desktopStatus.set(DesktopStatus.DESKTOP_END);
                deleteEnvironmentFile();
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
                session = null;

                // cancel all tasks in queue
                while ((requestTask = requestQueue.peek()) != null) {
                    // cancelRequestTask removes the head on each pass, so the loop ends once the
                    // queue is empty.
                    cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Failed to create desktop");
                }

            } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
                // A failure with a different response id, such as one for a helper process started
                // with id 0, is only logged.
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            }
        }
    }
    /**
     * Moves the desktop out of INIT exactly once. A console desktop goes to LOGGED and gets a
     * console session built from the event's user, and a pending start request is refused.
     * Otherwise the desktop goes to READY, the IPC token is registered, and a pending start
     * request gets its Blast worker started.
     */
    protected void processDesktopReadyEvent(DesktopDaemonIPCEvent event) {
        Log_Info("Desktop is ready now, display is " + event.getXDisplay());

        stopPrepareDesktopTimer();

        // Both flags are taken before the status change, even if the compareAndSet below then
        // fails.
        isConsoleDesktop = event.isConsoleDesktop();

        isXdmcp = event.isXdmcp();

        // For example, an event with isConsoleDesktop true moves INIT to LOGGED. A second
        // DesktopReady finds the status no longer INIT, and is logged and ignored.
        DesktopStatus currentStatus = isConsoleDesktop ? DesktopStatus.DESKTOP_LOGGED : DesktopStatus.DESKTOP_READY;
        if (!desktopStatus.compareAndSet(DesktopStatus.DESKTOP_INIT, currentStatus)) {
            Log_Error("Failed to set desktop status to ready, excepted: init, actual: " + desktopStatus.get());
            return;
        }

        // The display and xauthority are set only after the transition succeeds; every per-display
        // file and worker argument depends on them.
        xdisplay = event.getXDisplay();
        xauthority = event.getXAuth();

        // The watermark file is written only when a start request has already supplied client
        // info.
        if (clientInfo != null) {
            updateWatermarkInfoToFile();
        }

        if (isConsoleDesktop) {
            String userName = event.getUserName();
            String userDomain = event.getUserDomain();
            if (config.isHelpDeskEnabled()) {
                helpdeskHandler.setUserName(userName);
                // substring(1) drops the first character of the display, so ":1" passes "1".
                helpdeskHandler.setDisplay(xdisplay.substring(1));

                // Finish client logon timing.
                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setEndTime(timingLogon);
            }

            // A start request that is already being processed is refused with MAXSESSIONS, since
            // the console user now owns this desktop.
            DesktopRequestTask requestTask = requestQueue.peek();
            if (requestTask instanceof StartSessionTask && requestTask.isPending()) {
                StartSessionTask sst = (StartSessionTask)requestTask;
                Log_Warn("Cannot create additional sessions, already have a console session for: " + userName);
                cancelRequestTask (sst, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            }

            // The user DN comes from the SID map. With VADC installed the lookup uses the user's
            // uid instead of name and domain.
            String userDn = "";
            if (config.isVADCInstalled()) {
                //For vadc, we can only get uid from LinuxUtilities.GetUserUid()
                String userSid = LinuxUtilities.GetUserUid(userName);
                userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
            } else {
                userDn = UserSidUtils.getInstance().getUserDnByName(userName, userDomain);
            }

            Log_Info("Creating new console session");
            // Protocol.CONSOLE makes handleSessionChecks skip the user DN comparison for later
            // broker requests on this session.
            session = new Session("", userDn, userName, userDomain, "", "", config.getServerDn(), Protocol.CONSOLE,
                    SessionType.DESKTOP, 0, "", "", null, null);
            session.setStateConnected();
            Log_Debug("Console session created for user: " + userName + ", domain: " + userDomain);

            // Console sessions are reported as connected at once, without any Blast connection.
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

            // The console logon timing is closed and reported right away, since no client
            // connection follows.
            if (config.isHelpDeskEnabled()) {
                // root end time for timing profiler
                TimingProfiler.setEndTime (timingRoot);
                if (!TimingProfiler.processTimings(timingRoot)) {
                    Log_Warn("Timing profiler processTimings maynot correct!");
                }
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }
        } else {
            if (!Utils.isMac()) {
                // The token is registered with the IPC connection manager before any helper
                // process starts, except on macOS.
                ipcToken = event.getToken();
                IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
                if (ipcConnectionMgr != null) {
                    ipcConnectionMgr.prepareClientMagic(desktopId, ipcToken);
                }
            }
            // Only a start request already being processed is continued. Its protocolBegin marks
            // when the worker request goes out, using the token made by processStartSessionTask.
            DesktopRequestTask requestTask = requestQueue.peek();
            if (requestTask instanceof StartSessionTask && requestTask.isPending()) {
                StartSessionTask sst = (StartSessionTask)requestTask;
                sst.protocolBegin = System.currentTimeMillis();
                String workerPath = config.getScriptStartBlastWorker();
                Log_Debug("Invoking blast worker script at path " + workerPath);
                String displayToplogy = clientInfo == null ? null : clientInfo.get("Displays.Topology");
                // The request id ties a Blast failure back to this start task in
                // processBlastResponseEvent.
                BlastIPCHandler.sendStartSessionRequest(sst.getRequestId(), desktopId, blastProtocolVAuthToken, workerPath, displayToplogy, generateBlastWorkerParameters());
            }
        }
    }

    /**
     * Final teardown, used from any state. It stops every timer and the unlock thread, drops IPC
     * and SSO registrations, marks the desktop END, deletes its files and UEM config, ends
     * collaboration and reports SESSION_END. A logout, kill or disable task at the head then
     * completes as a success, and everything else queued is cancelled.
     */
    private void endDesktop() {
        // Removes this desktop's certificate logon entry before anything else.
        cleanSSOEntry();

        stopPrepareDesktopTimer();
        stopDestroyDesktopTimer();
        stopLockDesktopTimer();
        stopPreLaunchSessionTimer();
        stopActiveSessionTimer();
        stopPendingSessionTimer();
        stopLogoffSessionTimer();
        stopEmptySessionTimer();
        // With sync true, this waits up to 60 seconds for the unlock thread to finish, then clears
        // the field.
        stopAsyncUnlockThread(true);

        // The same IpcConnectionMgr reference is used below to close the collaboration connection
        // when GCOV_PREFIX is set.
        IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
        if (ipcConnectionMgr != null) {
            ipcConnectionMgr.destroyClientMagic(desktopId);
        }

        if (config.isHelpDeskEnabled()) {
            helpdeskHandler.setDisplay(null);
            helpdeskHandler.setUserName(null);
            helpdeskHandler.setClientInfo(null);
        }

        // A session that never got past ConnectPending gets no logoff time.
        if (session != null) {
            if (! session.getState().equalsIgnoreCase("ConnectPending")) {
                session.setLogoffTime();
            }
        }

        // From here on doLogoutDesktop returns at once, and the Blast and controller handlers
        // ignore late events.
        desktopStatus.set(DesktopStatus.DESKTOP_END);
        deleteEnvironmentFile();
        deleteScreenLockStatusFile();
        deleteDpiSyncInfoFile();
        deleteWatermarkInfoFile();
        if (Utils.isMac()) {
            deleteDesktopIdFile();
        }
        // The UEM config and this desktop's UEM adapter are released even when UEM is disabled;
        // cleanUEMConfig checks the flag itself.
        cleanUEMConfig();
        config.removeUEMAdapter(desktopId);
        if (collabHandler != null) {
            collabHandler.endCollaboration();
            if (System.getenv("GCOV_PREFIX") != null) {
                ipcConnectionMgr.closeConnection("SessionCollaboration", desktopId);
            }
        }

        // The session is nulled only after SESSION_END is reported, so the listener can still read
        // it.
        notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
        session = null;

        DesktopRequestTask requestTask = requestQueue.peek();
        // Only these three request types count as done when the desktop ends. For example, a
        // queued StartSessionTask is cancelled instead.
        if (requestTask instanceof LogoutSessionTask ||
                requestTask instanceof KillSessionTask ||
                requestTask instanceof DisableAgentTask) {
            completeRequestTask(requestTask);
        }

        // cancelRequestTask removes the head each time, so the loop empties the queue.
        while ((requestTask = requestQueue.peek()) != null) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Desktop have logoff");
        }
    }
    /**
     * The daemon reports the desktop gone. Unless the desktop never left INIT or is a console
     * desktop, the Blast worker is destroyed first. On Wayland with a client still attached, the
     * helpers are stopped explicitly before that. Then the desktop ends.
     */
    protected void processDesktopDestroyedEvent(DesktopDaemonIPCEvent event){
        Log_Debug("Desktop was destroyed now.");
        // An INIT desktop never got a worker request, and a console desktop has none of its own.
        if (desktopStatus.get() != DesktopStatus.DESKTOP_INIT && !isConsoleDesktop) {
            // destroy the blast worker of a desktop that got past init.
            if (config.getDisplayEnv().equalsIgnoreCase("wayland") && isClientConnected()) {
                long connectionId = primaryBlastConnectionId;
                stopOutProcFeatures(connectionId);
            }

            // Request id 0, so a failure response matches no queued task.
            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
        }

        endDesktop();
    }
    /**
     * A failed LogoutDesktop escalates to a forced logout, so the desktop is still destroyed
     * through the daemon. Other failures cancel the head task when the ids match.
     */
    protected void processDesktopControllerResponseEvent(DesktopControllerIPCResponseEvent event){
        Log_Debug("Process desktop controller response event");
        DesktopRequestTask requestTask = requestQueue.peek();
        if (!event.getResult()) {
            Log_Error("DesktopController failed to handle ipc request, request name is " + event.getName() + ", error reason: " + event.getReason());
            // The name is matched case-insensitively; the forced call passes the UNLOGGING guard
            // in doLogoutDesktop.
            if (event.getName().equalsIgnoreCase("LogoutDesktop")) {
                doLogoutDesktop(0, true); // need force logoff
            } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
                cancelRequestTask (requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            }
        }
    }

    /**
     * Handles the user's login. It records the desktop type and environment, stops early if the
     * agent was disabled, marks the desktop LOGGED and writes the desktop info file. With no
     * session, it builds a console session and runs the login scripts. With a broker session, it
     * syncs the user, reports the connection, runs the scripts except on macOS, and starts
     * login-only helpers if a client is attached.
     */
    protected void processDesktopLoggedEvent(DesktopControllerIPCEvent event) {
        String userName = event.getUserName();
        String domainName = event.getUserDomain();
        // Unknown or empty type names map to DESKTOP_UNKNOWN, so desktopType is never null after
        // this.
        desktopType = DesktopType.GetDesktopType(event.getDesktopType());
        try {
            Log_Info("Handling user login event for user: " + userName + ", domain: " + domainName + ", desktop type: "
                + desktopType.toString());

            // take the desktop env variables from the event and add the desktop id to them.
            if (event.getDesktopEnvs() != null) {
                // The event's map is used and extended in place. Later additions, such as
                // HZN_CONNECTION_ID from controlPrintServer, go into the same map.
                desktopEnvs = event.getDesktopEnvs();
                desktopEnvs.put("HZN_DESKTOP_ID", String.valueOf(desktopId));
            }

            // Run again because the map may have just been replaced and would then lack
            // HZN_CLIENT_VERSION.
            updateClientInfoToEnvs();

            if (sessionDisabled.get()) {
                Log_Info("The agent has been disabled");
                return; // early exit when agent is disabled
            }

            // Set unconditionally, from READY or from an already LOGGED console state. Unlike
            // DesktopReady, this is not a compareAndSet.
            desktopStatus.set(DesktopStatus.DESKTOP_LOGGED);

            // update desktop type and username to desktop file hzn_desktopid.
            updateDesktopInfoToFile(userName, desktopType);

            // update client logon time.
            if (config.isHelpDeskEnabled()) {
                // The help desk gets the user and the display without its first character, and the
                // clientLogon timing ends here.
                helpdeskHandler.setUserName(userName);
                helpdeskHandler.setDisplay(xdisplay.substring(1));
                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setEndTime(timingLogon);
            }

            // Synchronized on the handler so session creation or update does not interleave with
            // lockScreen, doLogoutDesktop, the timer stops or the unlock thread's final check.
            synchronized (this) {
                if (session == null) {
                    // Marking it a console desktop makes a later doLogoutDesktop skip the graceful
                    // path and the Blast destroy.
                    isConsoleDesktop = true;
                    String userDn = "";
                    // The same VADC versus name-and-domain lookup as in processDesktopReadyEvent.
                    if (config.isVADCInstalled()) {
                        String userSid = LinuxUtilities.GetUserUid(userName);
                        userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
                    } else {
                        userDn = UserSidUtils.getInstance().getUserDnByName(userName, domainName);
                    }

                    // create a desktop session.
                    session = new Session(
                        "",
                        userDn,
                        userName,
                        domainName,
                        "",
                        "",
                        config.getServerDn(),
                        Protocol.CONSOLE, SessionType.DESKTOP,
                        0,
                        "",
                        "",
                        null,
                        null
                    );
                    session.setStateConnected();
                    Log_Debug("Console session created for user: " + userName + ", domain: " + domainName);
                    // Reported at once, as for the console desktop in processDesktopReadyEvent.
                    notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

                    // The runtime directory is recreated from scratch. PostLoginUser runs only
                    // when that worked, while PostLogin below runs either way.
                    if (createUserRuntimeDir(userName)) {
                        // run the PostLoginUser script.
                        String scriptPostLoginUser = config.getScriptPostLoginUser();
                        if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                            // PostLoginUser goes through the desktop controller with no parameters
                            // and -1 as the connection id.
                            DesktopControllerIPCHandler.sendStartProcessRequest(
                                desktopId,
                                "PostLoginUser", // Process name
                                scriptPostLoginUser, // Process path
                                null,
                                false,
                                -1L,
                                null
                            );
                        }
                    }
                    
                    // run the PostLogin script
                    String scriptPostLogin = config.getScriptPostLogin();
                    // PostLogin runs through the desktop daemon with the user's desktopEnvs and
                    // connection id 0, so it is not tied to any Blast connection.
                    if (!StringUtils.isEmpty(scriptPostLogin)) {
                        List<String> postLoginParams = new ArrayList<String>();

                        // For example, a resolved layout L with USB allowed gives "-k L -U -u
                        // user1". Without a layout the -k pair is left out, and -u with the user
                        // name is always last.
                        String keyboardLayout = getKeyboarLayout();
                        if (!StringUtils.isEmpty(keyboardLayout)) {
                            postLoginParams.add("-k");
                            postLoginParams.add(keyboardLayout);
                        }

                        // -U requires singleton mode, the USB feature installed and allowed, and
                        // the broker policy allowing it.
                        if (isUsbEnabledForSession()) {
                            postLoginParams.add("-U");
                        }

                        postLoginParams.add("-u");
                        postLoginParams.add(userName);

                        // start the "PostLogin" process
                        DesktopDaemonIPCHandler.sendStartProcessRequest(
                            0L,
                            desktopId,
                            0L,
                            "PostLogin", // process name
                            scriptPostLogin, // process path
                            postLoginParams,
                            desktopEnvs, // user environment variables
                            false
                        );
                    }

                } else {
                    // clear the SSO entry.
                    cleanSSOEntry();

                    // The session takes the name and domain the desktop reports, so later helper
                    // arguments and the watermark use the account that actually logged in.
                    if (StringUtils.compare(userName, session.getUsername()) != 0
                        || StringUtils.compare(domainName, session.getDomainName()) != 0) {
                        Log_Debug("Existing session user changed from: " + session.getUsername() + " to "
                            + event.getUserName() + " and domain changed from: " + session.getDomainName() + " to "
                            + domainName);

                        session.setUsername(userName);
                        session.setDomainName(domainName);
                    }

                    // Only ConnectPending is expected. A session already Connected or Disconnected
                    // is left as is and only logged.
                    if (session.getState().equalsIgnoreCase("ConnectPending")) {
                        if (isClientConnected()) {
                            session.setStateConnected();
                            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
                        } else {
                            Log_Info("Skip send connect message as the client is not connected");
                        }
                    } else {
                        Log_Error("The session state " + session.getState() + " is incorrect when the user logged in");
                    }

                    // the steps below are skipped on mac.
                    if (Utils.isMac()) {
                        // On macOS the login scripts and the helper starts below are skipped, and
                        // so are the help-desk timings at the end of this method.
                        Log_Info("Processed DesktopLogged event");
                        return;
                    }

                    // Same login scripts as the console branch above, now for a broker session.
                    if (createUserRuntimeDir(userName)) {
                        // run the PostLoginUser script.
                        String scriptPostLoginUser = config.getScriptPostLoginUser();
                        if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                            DesktopControllerIPCHandler.sendStartProcessRequest(
                                desktopId,
                                "PostLoginUser", // Process name
                                scriptPostLoginUser, // Process path
                                null,
                                false,
                                -1L,
                                null
                            );
                        }
                    }

                    // run the PostLogin script
                    String scriptPostLogin = config.getScriptPostLogin();
                    if (!StringUtils.isEmpty(scriptPostLogin)) {
                        List<String> postLoginParams = new ArrayList<String>();

                        String keyboardLayout = getKeyboarLayout();
                        if (!StringUtils.isEmpty(keyboardLayout)) {
                            postLoginParams.add("-k");
                            postLoginParams.add(keyboardLayout);
                        }

                        if (isUsbEnabledForSession()) {
                            postLoginParams.add("-U");
                        }
                        postLoginParams.add("-u");
                        postLoginParams.add(userName);

                        // start the "PostLogin" process
                        DesktopDaemonIPCHandler.sendStartProcessRequest(
                            0L,
                            desktopId,
                            0L,
                            "PostLogin", // process name
                            scriptPostLogin, // process path
                            postLoginParams,
                            desktopEnvs, // user environment variables
                            false
                            );
                    }

                    // Helpers that need a logged-in user start now for a connection made before
                    // login; these are the ones startOutProcFeatures skips outside LOGGED. rdeSvc,
                    // clipboard and USB were already started at connect time.
                    if (isClientConnected()) {
                        controlScreenCastKeepalive(true, primaryBlastConnectionId);
                        controlCDRServer(primaryBlastConnectionId, true);
                        controlCollabUI(primaryBlastConnectionId, true);
                        controlPrintServer(primaryBlastConnectionId, true, false);
                        controlHtml5mmrServer(primaryBlastConnectionId, true);

                        // notify the RdeServer that the desktop login is completed.
                        RdeServerIPCHandler.notifyRdeServerUserLogon(true, desktopId);
                        // RdeServer learns of the login first, then the DPI sync; the watermark
                        // file is refreshed before its readiness is announced.
                        RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
                        updateWatermarkInfoToFile();
                        RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);

                        // With remote apps supported, app sessions get the extension switched on
                        // and their app launched unless pre-launched; other sessions have it
                        // switched off.
                        if (config.supportRemoteApp()) {
                            if (session.isAppSession()) {
                                controlExtension(true, primaryBlastConnectionId);
                                if (!session.isPreLaunchSession()) {
                                    launchApplication(
                                        session.applicationId,
                                        session.applicationExecutable,
                                        session.applicationArguments,
                                        primaryBlastConnectionId);
                                }
                            } else {
                                // disable extension when not an app session
                                controlExtension(false, primaryBlastConnectionId);
                            }
                        }
                    }
                }
            }

            // The logon timing tree is closed and reported for both the console and broker
            // branches.
            if (config.isHelpDeskEnabled()) {
                // collect client side logon profile to helpdesk.
                TimingProfiler.setEndTime(timingRoot);
                if (!TimingProfiler.processTimings(timingRoot)) {
                    Log_Warn("Timing profiler processTimings maynot correct!");
                }
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }        

        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failed login step leaves whatever state
            // was already set, such as DESKTOP_LOGGED.
            Log_Error("Error handle login event:" + Utils.printExceptionStack(t));
        }
    }

    /**
     * Writes the lock state to a per-display file; for example, display ":1" gives
     * "/var/solbevo/viewagent/screen/screenLockStatus:1". A new file is created read-only for
     * everyone and then given to the BLAST_ACCOUNT user and group. A creation failure skips the
     * write.
     */
    private void writeScreenLockStatus(String content) {
        // No support on mac agent
        if (Utils.isMac()) {
            return;
        }

        // Create the file if not exist.
        Path path = Paths.get(screenLockStatusFile+xdisplay);
        // An existing file keeps its owner and permissions; only a missing file gets the fixed
        // mode and owner.
        try {
            if (Files.notExists(path)) {
                // Read-only for all, so the agent's later writes go through Utils.writeTextFile
                // rather than a normal writer on this mode.
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("r--r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);

                // change owner to hznblast.
                Utils.setOwnerForFile(path, "hznblast", "hznblast");
            }
        } catch (IOException e) {
            Log_Error("Failed to create screenLockStatus file " + screenLockStatusFile+xdisplay);
            return;
        }

        // Write content to the file.
        Utils.writeTextFile(path, content);
    }

    /**
     * Merges CLIENTDPI and DPISYNC into the per-display DPI file, creating it with rw-r--r-- if
     * absent. Without client info, a display or a client DPI, it returns false and writes nothing.
     * For example, DPI "144" with sync on writes CLIENTDPI=144 and DPISYNC=true.
     */
    private boolean updateDpiSyncInfoToFile() {
        if (clientInfo == null || StringUtils.isEmpty(xdisplay)) {
            return false;
        }

        // The DPI is taken as the client sent it; no range or format check is done.
        String clientDpi = clientInfo.get("Displays.SystemDpi");
        if (StringUtils.isEmpty(clientDpi)) {
            return false;
        }

        // Needs a non-empty xdisplay, which the check above ensures.
        String filename = getDpiSyncInfoFile();
        // Create the file if not exist.
        try {
            Path path = Paths.get(filename);
            if (Files.notExists(path)) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);
            }
        } catch (IOException e) {
            Log_Error("Failed to create DpiSyncInfo file " + filename + " exception:" + e.getMessage());
            return false;
        }

        // Other keys already in the file are kept; only these two are replaced.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("CLIENTDPI", clientDpi);
        properties.put("DPISYNC", String.valueOf(config.isDpiSyncEnable()));

        return updatePropertiesToFile(properties, filename);
    }

    /**
     * Merges seven watermark fields from the session and client info into the per-display
     * watermark file. It needs client info, a display and a session, and creates the file with
     * rw-r--r-- when missing. ClientConnectTime is the session's connect time as a decimal string.
     */
    private boolean updateWatermarkInfoToFile() {
        if (clientInfo == null || StringUtils.isEmpty(xdisplay) || session == null) {
            return false;
        }

        // User and domain come from the session, which processDesktopLoggedEvent updates to the
        // account that actually logged in.
        String userName = session.getUsername();
        String clientConnectTime = Long.toString(session.getConnectTime());
        String brokerUserName = clientInfo.get("Broker_UserName");
        String brokerDomainName = clientInfo.get("Broker_DomainName");
        String remoteClientIP = clientInfo.get("IP_Address");
        String userDomain = session.getDomainName();
        String machineName = clientInfo.get("Machine_Name");
        // For example, ":1" gives "/var/solbevo/hzn_desktop/hzn_watermark.1".
        String filename = getWatermarkInfoFile();
        // Create the file if not exist.
        try {
            Path path = Paths.get(filename);
            if (Files.notExists(path)) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);
            }
        } catch (IOException e) {
            Log_Error("Failed to create watermark info file " + filename);
            return false;
        }

        // These keys are merged with any already in the file, so fields from an earlier client are
        // overwritten, never removed.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("BrokerUserName", brokerUserName);
        properties.put("RemoteClientIP", remoteClientIP);
        properties.put("BrokerDomainName", brokerDomainName);
        properties.put("MachineName", machineName);
        properties.put("UserDomain", userDomain);
        properties.put("UserName", userName);
        properties.put("ClientConnectTime", clientConnectTime);

        return updatePropertiesToFile(properties, filename);
    }

    /**
     * For example, ":1" gives "/var/solbevo/hzn_desktop/hzn_desktopid.1". On macOS the suffix is
     * fixed to "mac", so no display is needed.
     */
    private String getDesktopIdFileName() {
        if (Utils.isMac()) {
            return desktopInfoFilePath + "hzn_desktopid." + "mac";
        } else {
            return desktopInfoFilePath + "hzn_desktopid." + xdisplay.substring(1);
        }
    }

    /**
     * Merges USERNAME and DESKTOPTYPE (for example "GNOME") into the desktop id file. The file is
     * not created here, so on a missing file updatePropertiesToFile logs the error and returns
     * false.
     */
    private boolean updateDesktopInfoToFile(String username, DesktopType desktoptype) {
        if (StringUtils.isEmpty(xdisplay)) {
            Log_Error("Failed to update desktop info file, display is empty.");
            return false;
        }

        // On macOS the display check above still applies even though the name does not use it.
        String filename = getDesktopIdFileName();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("USERNAME", username);
        properties.put("DESKTOPTYPE", desktoptype.toString());

        return updatePropertiesToFile(properties, filename);
    }

    // Update the properties in file.
    private boolean updatePropertiesToFile(Map<String, String> properties, String filename) {
        // Read, modify, write: the whole file is loaded as UTF-8 properties, the given keys
        // overwrite or add, and the file is rewritten. Only an existing file can be updated. An
        // empty map or empty file name returns false without touching anything.
        if (properties == null || properties.isEmpty() || StringUtils.isEmpty(filename)) {
            return false;
        }
        Log_Trace("Update " + filename + " with " + properties);

        // Update properties to file.
        try {
            // Properties does not keep key order, so the rewritten file may list keys in a
            // different order than before.
            Properties props = new Properties();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(filename), Charset.forName("utf-8"))) {
                props.load(in);
            }

            // Keys not in the map keep their old values.
            props.putAll(properties);

            // FileOutputStream truncates the file before store writes it back. With a null
            // comment, store writes only its date comment line before the entries.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), Charset.forName("utf-8")))) {
                props.store(out, null);
            }

            return true;

        } catch (FileNotFoundException ex) {
            // A missing file surfaces here from the load step, before anything is written.
            Log_Error("Failed to write propertes to " + filename + ", file doesn't exist."); 
            return false;
        } catch (Exception ex) {
            Log_Error("Failed to write propertes to " + filename + ", error: " + Utils.printExceptionStack(ex));
            return false;
        }
    }

    /**
     * Records a lock reported by the desktop controller; a repeated lock event is ignored. With no
     * client, a lock that followed SCREEN_LOCKING lets the deferred disconnect handling run, and
     * nothing goes to the broker. For a connected non-console session, a lock not preceded by
     * SCREEN_LOCKING starts the ack timer and notifies the broker. The finally block then informs
     * RdeServer and collaboration.
     */
    protected synchronized void processDesktopLockedEvent(DesktopControllerIPCEvent event) {
        // The previous state tells a lock this agent requested (LOCKING) apart from one started
        // inside the desktop.
        ScreenLockStatus currentStatus = screenLockStatus.get();
        if (isDesktopLocked()) {
            Log_Warn("Screen was already locked, skip locked event");
            return;
        }
        Log_Debug("Screen is locked");
        // Set before the file write and notifications, so isDesktopLocked already returns true for
        // them.
        screenLockStatus.set(ScreenLockStatus.SCREEN_LOCKED);

        // Write screen lock status to file.
        writeScreenLockStatus("screen locked");

        // Without a client, the broker is not notified, and for a requested lock the disconnect
        // handling that primarySessionDisconnected deferred runs now.
        if (!isClientConnected()) {
            if (currentStatus == ScreenLockStatus.SCREEN_LOCKING) {
                postPrimarySessionDisconnected();
            }
            Log_Debug("Skip send session lock notification for disconnected session");
            return;
        }

        // Console sessions return before the try, so the RdeServer and collaboration notices in
        // the finally block are skipped for them.
        if (session.getSessionProtocol().equalsIgnoreCase(Protocol.CONSOLE.toString())) {
            Log_Debug("Skip send session lock notification for console session");
            return;
        }

        try {
            // notify the lock only if it was not already in locking status.
            if (currentStatus != ScreenLockStatus.SCREEN_LOCKING && isClientConnected()) {
                // Stop a timer if there is an active one.
                stopLockAckTimer();

                // The previous ack timer was stopped just above, so a fresh lock id and retry
                // count start: 30 s per try and 3 retries.
                startLockAckTimer();
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
            }
        } catch (Exception e) {
            Log_Error("Failed to send session lock notification: " + e.getMessage());
        } finally {
            // Runs even when the broker notice failed. App sessions tell RdeServer about the lock,
            // and collaboration learns the primary lost control.
            if (session.isAppSession() && config.supportRemoteApp()) {
                RdeServerIPCHandler.notifyRdeServerScreenLock(true, desktopId);
            }

            // send desktop locked notification to collabUI
            if (collabHandler != null) {
                collabHandler.primarySessionRegainControl(false);
            }
        }
    }

    /**
     * Any state other than UNLOCKED, including LOCKING and UNLOCKING, becomes UNLOCKED. Any
     * outstanding lock ack is dropped, and the file and RdeServer are updated.
     */
    protected synchronized void processDesktopUnlockedEvent(DesktopControllerIPCEvent event) {
        if (screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKED) {
            Log_Warn("Screen was already unlocked, skip unlocked event");
            return;
        }
        Log_Debug("Screen is unlocked");
        // Set before the ack timer stops, so a ResendLockNotification racing this call sees the
        // screen unlocked and stops the timer itself.
        screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKED);

        // An unlock makes the outstanding lock notification obsolete, so its retries stop.
        stopLockAckTimer();

        // Write screen lock status to file.
        writeScreenLockStatus("screen unlocked");

        // Unlike the lock path, this checks session for null, so an unlock after the session ended
        // is still written to the file.
        if (session != null && session.isAppSession() && config.supportRemoteApp()) {
            RdeServerIPCHandler.notifyRdeServerScreenLock(false, desktopId);
        }
    }

    /**
     * Ignored during logout and after end. Otherwise the destroy timer starts, and if it fires,
     * onDestroyDesktopTimeout forces the logout.
     */
    protected void processDesktopControllerLostEvent(DesktopControllerIPCEvent event) {
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {    
            return;
        }

        Log_Info("Desktop Controller lost, destroy desktop after " + DESTROY_DESKTOP_TIMEOUT_SECS
            + " seconds.");
        // A timer that is already running keeps its original deadline; the second start is only
        // logged.
        startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);
    }

    /**
     * Answers from desktopStatus alone. LOGGED counts as logged on and also resends DPI sync and
     * watermark readiness. Any other state, including a disabled agent, answers not logged on.
     */
    protected void processQueryUserLogonEvent(RdeServerIPCEvent event) {
        RdeServerIPCHandler.notifyRdeServerUserLogon(getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED, desktopId);
        if (getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
            RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
            RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
        }
    }
    protected void processQueryScreenLockEvent(RdeServerIPCEvent event) {
        RdeServerIPCHandler.notifyRdeServerScreenLock(isDesktopLocked(), desktopId);
    }

    /**
     * The empty flag is stored on the session before any decision, so a later disconnect in
     * primarySessionDisconnected sees it.
     */
    protected void processRemoteContentChangedEvent(RdeServerIPCEvent event) {
        boolean isEmpty = event.getIsEmpty();
        // session is dereferenced without a check, so this event is expected only while a session
        // exists.
        session.setStateEmpty(isEmpty);

        Log_Debug("Get rdeServer notification that session becomes " + (isEmpty ? "empty" : "non-empty"));

        // A connected pre-launch session is exempt, since it starts with no app by design; the
        // flag is still recorded above.
        if (isClientConnected() && session.isPreLaunchSession()) {
            Log_Debug("Skip handle empty session on a pre-launch session");
            return;
        }

        handleEmptySession(isEmpty);
    }

    /**
     * Event types are matched case-insensitively and passed to the collaboration handler; unknown
     * ones are only logged.
     */
    protected void processCollabEvent(CollabIPCEvent event) throws Exception {
        Log_Debug("Get message from collabUI " + event.getEventType());

        if (event.getEventType().equalsIgnoreCase("GETCLIENTINFO")) {
            collabHandler.handleUIClientInfo();
        } else if (event.getEventType().equalsIgnoreCase("LOOKUPACCOUNT")) {
            collabHandler.handleUILookupAccount(event);
        } else if (event.getEventType().equalsIgnoreCase("ADDCOLLABORATIVEUSERS")) {
            collabHandler.handleUIAddCollaborators(event);
        } else if (event.getEventType().equalsIgnoreCase("ALLOWINPUT")) {
            // change allow input flag for some collaborator
            collabHandler.handleUIAllowInput(event.getUserSid(), event.getAllowInput());
        } else if (event.getEventType().equalsIgnoreCase("REMOVEUSER")) {
            collabHandler.handleUIRemoveUser(event);
        } else if (event.getEventType().equalsIgnoreCase("ENDCOLLABORATION")) {
            collabHandler.endCollaboration();
        } else {
            Log_Error("Unknown ipc event from collabUI.");
        }
    }

    // on getting the timeout event, handle it in the state machine thread
    protected void processTimeoutEvent(DesktopTimeoutEvent event) throws Exception {
        // Only two timeouts arrive as events, posted by pendingSessionExpired and
        // onLockDesktopTimeout; the other timer callbacks act directly on the timer thread.
        Log_Debug(event.getEventType() + " happen");
        if (event.getEventType().equalsIgnoreCase("PendingSessionExpired")) {
            handlePendingSessionExpired();
        } else if (event.getEventType().equalsIgnoreCase("LockDesktopExpired")) {
            handleLockDesktopTimeout();
        } else {
            Log_Error("Unknown timeout event " + event.getEventType());
        }
    }
    /**
     * Unlike getWorkSession, this never returns the pending reconnect session.
     */
    public Session getCurrentSession() {
        return session;
    }

    // SessionTimerOwner functions
    public void activeSessionEnded() throws Exception {
        // TTL timer callback. A ConnectPending session is left alone. Otherwise a connected client
        // is terminated with the EXPIRED reason, and the SessionDisconnected event that follows
        // drives the usual disconnect handling; nothing logs out here.
        try {
            if (session.getState().equalsIgnoreCase("ConnectPending")) {
                // the session is in pending state, don't disconnect the session
                Log_Debug("The current session is pending");
                return;
            }
            Log_Info("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID()  + " because the session ttl timer expired.");

            // Request id 0, so no queued task is completed or cancelled by the terminate response.
            if (isClientConnected()) {
                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId, primaryBlastConnectionId,
                        BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
            }
        }
        finally {
            // Pops and clears the calling thread's NDC stack whether or not the session was
            // pending.
            NDC.pop();
            NDC.remove();
        }
    }
    public void disconnectedSessionEnded() throws Exception {
        // Logoff timer callback. It logs out only while the session is still Disconnected and the
        // setting is -1 or positive, so a reconnect in the meantime turns it into a no-op.
        try {
            // The setting is parsed again here rather than reusing the value from when the timer
            // started.
            if (session.getState().equalsIgnoreCase("Disconnected") && config.getDisconnectTimeout() != null) {
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                if (disconnectTimeout == -1 || disconnectTimeout > 0) {
                    Log_Info("Disconnect session timeout: " + config.getDisconnectTimeout());
                    doLogoutDesktop(0, false);
                }
            }
        }
        finally {
            NDC.pop();
            NDC.remove();
        }
    }

    /**
     * Ignores the mode and always stops both the TTL and pending timers.
     */
    public void cancelSessionTimer(SessionTimer.Mode mode){
        stopActiveSessionTimer();
        stopPendingSessionTimer();
    }
    /**
     * Pending timer expiry, on the drain thread. With a reconnect pending, the failed reconnect
     * moves to expiredSession and the disconnect timeout chooses a shorter logoff timer or
     * immediate logout, as in processSessionDestroyedEvent. Without one, a desktop not in READY is
     * logged out, and a READY desktop drops its session and is logged out. SESSION_PENDING_EXPIRED
     * follows only after the session moves.
     */
    private void handlePendingSessionExpired() throws Exception {
        try {
            // Pushed only when a session exists; the finally block pops in either case.
            if (session != null) {
                NDC.push(session.context);
            }
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
            // check whether to start logoff session timer
            // this is for the pending steal case: the pending session is timeout
            if (pendingReconnectSession != null) {
                // The original session stays in place; only the reconnect attempt expires.
                Log_Info("Pending reconnect session timeout.");
                if (config.getDisconnectTimeout() != null) {
                    int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                    int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
                    // For example, 30 and 10 start a logoff timer of 20, 10 and 10 log out now,
                    // and 0 keeps the desktop.
                    if (disconnectTimeout > customerConfiguredPendingTimeout) {
                        int diffValue = disconnectTimeout - customerConfiguredPendingTimeout;
                        Log_Debug("As steal session fails, start a logoff timer with value: " + diffValue);
                        startLogoffSessionTimer(diffValue);
                    } else if (disconnectTimeout != 0 && disconnectTimeout <= customerConfiguredPendingTimeout) {
                        doLogoutDesktop(0, false);
                    }
                }

                // The expired reconnect moves after any logout call above, so the notice below
                // still names it.
                expiredSession = pendingReconnectSession;
                pendingReconnectSession = null;
            } else {
                // For example, with status LOGGED the user has logged in but no client reconnected
                // in time, so the desktop is logged out without a pending-expired notice.
                if (desktopStatus.get() != DesktopStatus.DESKTOP_READY) {
                    Log_Debug("The user has logged in when pending session timer expires, log off agent.");
                    doLogoutDesktop(0, false);
                    return;
                }
                // Moved aside before the logout, so the notice can still name the expired session
                // after session is cleared.
                expiredSession = session;
                session = null;
                Log_Info("Log off session if the start session timeout.");
                doLogoutDesktop(0, false);
            }
            // Reached from both branches; the LOGGED case returned earlier and sends nothing.
            if (expiredSession != null) {
                Log_Info("Pending session expired for user: " + expiredSession.getUsername() + " sessionId: " + expiredSession.getSessionID() + " on: " + config.getName());
                // terminate the pending steal session attempt
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING_EXPIRED, this);
            }
        }
        finally {
            NDC.pop();
            NDC.remove();
        }
    }
    /**
     * Called from the timer thread. It only queues an event, so the state change happens in
     * handlePendingSessionExpired on the drain thread.
     */
    public void pendingSessionExpired() throws Exception {
        // add it to event queue
        DesktopTimeoutEvent dte =  new DesktopTimeoutEvent("PendingSessionExpired", desktopId);
        submitEventTask(dte);
    }
    /**
     * Empty-session timer expiry. It logs off or disconnects with the EXPIRED reason, as
     * getEmptySessionLogoff chooses.
     */
    public void emptySessionTimerExpired() throws Exception {
        Log_Info("empty session timeout");
        try {
            stopEmptySessionTimer();
            // Disconnecting keeps the user logged in, so a client can reconnect to the same
            // desktop.
            if (config.getEmptySessionLogoff()) {
                doLogoutDesktop(0, false);
            }
            else {
                doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
            }
        }
        finally {
            NDC.pop();
            NDC.remove();
        }
    }
    /**
     * Pre-launch timer expiry disconnects the client with the EXPIRED reason but does not log the
     * user out.
     */
    public void preLaunchSessionTimerExpired() throws Exception {
        try {
            stopPreLaunchSessionTimer();
            doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
        }
        finally {
            NDC.pop();
            NDC.remove();
        }
    }

    // DesktopTimerOwner functions
    @Override
    public void onPrepareDesktopTimeout() throws Exception {
        // Acts only while still in INIT. The forced logout ends the desktop through endDesktop and
        // asks the daemon to destroy it; SESSION_END and cancelling anything still queued follow.
        // A late timeout after DesktopReady does nothing.
        Log_Error("Prepare desktop timeout");

        // DesktopReady stops this timer, but a callback already in flight can still arrive, which
        // is why the status is checked.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            // end the pending desktop
            doLogoutDesktop(0, true);

            // notify the desktopMonitor
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);

            // notify pending requests for login
            DesktopRequestTask requestTask = null;
            // cancelRequestTask removes each head in turn, so the loop empties the queue; a start
            // request here also gets its error reply.
            while ((requestTask = requestQueue.peek()) != null)
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                                    "Failed to prepare remote desktop");
        }
    }
    @Override
    public void onDestroyDesktopTimeout() throws Exception {
        // With the status already UNLOGGING, isForce lets doLogoutDesktop continue instead of
        // returning. It then destroys the worker and, except on macOS, the desktop.
        Log_Error("Normal logoff desktop timeout, try to froce destroy desktop");

        // force destroy desktop
        doLogoutDesktop(0, true);
    }
    // handle the timeout on disconnect desktop, disconnect blast protocol now
    private void handleLockDesktopTimeout() throws Exception {
        // The lock was not confirmed within 8 seconds, so the deferred disconnect handling runs
        // anyway; screenLockStatus stays SCREEN_LOCKING.
        Log_Error("Normal lock desktop timeout.");
        // force disconnect the desktop
        postPrimarySessionDisconnected();
    }
    /**
     * Called from the timer thread; only queues an event so the work runs on the drain thread.
     */
    @Override
    public void onLockDesktopTimeout() throws Exception {
        // add it to event queue
        DesktopTimeoutEvent dte = new DesktopTimeoutEvent("LockDesktopExpired", desktopId);
        submitEventTask(dte);
    }

    // LockAcknowledgeTimerOwner
    @Override
    public boolean CancelLockAcknowledgeTimer() {
        // Returns whether a lock-ack timer was running and has now been stopped.
        return stopLockAckTimer();
    }

    // externel API
    public synchronized boolean lockScreen(boolean  lock) {
        // Asks the desktop controller to lock or unlock and tracks the state in between; the
        // controller's events set the final LOCKED or UNLOCKED. Always returns true.
        ScreenLockStatus currentStatus = screenLockStatus.get();
        Log_Debug("Going to " + (lock ? "locked" : "unlocked") + " screen, current status: " + currentStatus);

        if (lock) {
            // Locking first stops any background unlock without waiting, so a PAM result cannot
            // unlock a screen being locked.
            stopAsyncUnlockThread(false);

            // send the message to desktop controller
            DesktopControllerIPCHandler.sendLockScreenRequest(desktopId);
            // Only UNLOCKED moves to LOCKING. For example, a screen already LOCKED keeps its state
            // and starts no lock timer, and one that is UNLOCKING stays UNLOCKING.
            screenLockStatus.compareAndSet(ScreenLockStatus.SCREEN_UNLOCKED, ScreenLockStatus.SCREEN_LOCKING);
            if (screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKING) {
                // start the timer to wait for lock ack
                stopLockDesktopTimer();
                startLockDesktopTimer(LOCK_DESKTOP_TIMEOUT_SECS);
            }
        }
        else {
            // Unlocking moves LOCKED or LOCKING to UNLOCKING; other states are left as they are
            // while the request still goes out.
            DesktopControllerIPCHandler.sendUnlockScreenRequestRequest(desktopId);
            if (currentStatus == ScreenLockStatus.SCREEN_LOCKED || currentStatus == ScreenLockStatus.SCREEN_LOCKING)
                screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);
        }
        Log_Debug("Current status: " + screenLockStatus.get());
        // The request is sent whatever the current state, so callers cannot tell from the result
        // whether it changed anything.
        return true;
    }

    // lock ack timeout, re-send the lock notification
    @Override
    public synchronized void ResendLockNotification() {
        // Lock-ack timer callback on each timeout. It resends SESSION_SCREEN_LOCKED only while the
        // screen is still locked and a session exists, and otherwise stops the timer.
        if (lockAcknowledgeTimer == null)
            return;

        Log_Info("Lock ack timeout, re-send the lock notification message");
        // A screen unlocked since the lock, or a session that ended, has nothing left to
        // acknowledge.
        if (isDesktopLocked() && session != null) {
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
        }
        else {
            stopLockAckTimer();
        }
    }
    /**
     * Empty implementation of the SsoHandlerAgent callback.
     */
    @Override
    public void ssoAuthNotify() {}
    /**
     * Builds the Blast worker's option list from config, session and client info. Display and
     * xauthority come first except on macOS. Each optional option appears only when its value is
     * set; -T needs a non-empty value, while -p, -c and -C accept an empty string because they
     * only check for null.
     */
    protected List<String> generateBlastWorkerParameters() {
        DisplayTopology dt = null;
        String language = null;
        // the language parameter passed to workerSession has a fixed format which is like "en_US.utf8"
        if (clientInfo != null && config.isLocaleSyncEnabled()) {
            // Read only with locale sync on and client info present.
            language = clientInfo.get("Language");
            if ( ! StringUtils.isEmpty(language)) {
                // For example, "en-US" becomes "en_US.utf8", while a value that already has a dot,
                // such as "de_DE.UTF-8", gets no suffix.
                language = language.replace("-", "_");
                if (language.indexOf('.') == -1)
                    language += ".utf8";
                Log_Info("client language is " + language);
            }
            else {
                Log_Info("client info don't have language information.");
            }
        }
        List<String> params = new ArrayList<String>();
        // On macOS the worker gets no display or xauthority options.
        if (!Utils.isMac()) {
            params.add("-d");
            params.add(xdisplay);
            params.add("-a");
            params.add(xauthority);
        }

        String sslProtocols = config.getSslProtocols();
        // Each option name is followed by its value as a separate list element.
        if (sslProtocols != null) {
            params.add("-p");
            params.add(sslProtocols);
        }

        String sslCiphers = config.getSslCiphers();
        if (sslCiphers != null) {
            params.add("-c");
            params.add(sslCiphers);
        }

        String tlsCipherSuites = config.getTlsCipherSuites();
        if (! StringUtils.isEmpty(tlsCipherSuites)) {
            params.add("-T");
            params.add(tlsCipherSuites);
        }

        String tlsCurves = config.getTlsCurves();
        if (tlsCurves != null) {
            params.add("-C");
            params.add(tlsCurves);
        }

        if (config.isSslCipherServerPreference()) {
            params.add("-s");
        }

        // The user name comes from session when one exists; a start in INIT passes the session
        // created moments earlier.
        if (session != null) {
            params.add("-u");
            params.add(session.getUsername());
        }

        if ( ! StringUtils.isEmpty(language)) {
            params.add("-l");
            params.add(language);
        }

        if (config.getFIPSEnable()) {
            params.add("-f");
            params.add("true");
        }

        if (config.isHelpDeskEnabled()) {
            params.add("-t");
        }

        // -v marks multi-session mode, since it is added only when singleton mode is off.
        if (!config.isSingletonMode()) {
            params.add("-v");
        }

        if (config.useIPv6()) {
            params.add("-w");
        }

        // The external port saved from the start request; 0 or -1 leaves the option out.
        if (blastExternalPort > 0){
            params.add("-e");
            params.add(String.valueOf(blastExternalPort));
        }

        // With keyrings enabled, the certificate and key names go as a pair, -k then -K.
        if (config.isKeyringsEnabled()){
            params.add("-k");
            params.add(config.getSslCertName());
            params.add("-K");
            params.add(config.getSslKeyName());
        }
        return params; 
    }


    // kill the pending session if its timeout happens (and let primary session continue)
    // either the timer expires or the user has logon
    private synchronized void killPendingSession() {
        // Moves the pending reconnect to expiredSession and reports SESSION_PENDING_STOP. With no
        // pending session, expiredSession becomes null and nothing is reported.
        expiredSession = pendingReconnectSession;
        pendingReconnectSession = null;

        if (expiredSession != null) {
            // terminate the pending steal session attempt
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING_STOP, this);
        }
    }

    // disconnect the desktop for a disconnected user session
    // it could be called by multiple scenarios, has locked; needs to check current status
    public synchronized void doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult reason) {
        // Only sends a terminate to the primary connection when one exists; the rest happens on
        // the SessionDisconnected event. session must be set, because the log line reads it.
        long requestId = 0;
        Log_Debug("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID() + " disconnect reason: " + reason);

        // Request id 0, so the terminate response matches no queued task.
        if (isClientConnected()) {
            BlastIPCHandler.sendTerminatetSessionRequest(requestId, desktopId, primaryBlastConnectionId, reason);
        }
        else {
            Log_Debug("The session " + session.getSessionID() + " already disconnected");
        }
    }

    // for disconnect timer expiration or logoff request
    public synchronized void doLogoutDesktop(int requestId, boolean isForce) {
        // Central logout. END returns. INIT ends the desktop at once and asks the daemon to
        // destroy it. Otherwise the status becomes UNLOGGING atomically, and a second non-forced
        // call returns. A graceful logout of a logged-in, non-console desktop starts the destroy
        // timer and disconnects the client, or destroys the worker and asks for logout when none
        // is attached. Other cases destroy the worker and the desktop directly.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            Log_Info("Desktop have already been destroyed");
            return;
        }
        else if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            // The prepare timer and all other state are cleaned by endDesktop before the daemon is
            // asked to destroy the unfinished desktop.
            Log_Info("End the pending desktop");
            endDesktop();

            // The logout's request id goes to the daemon, so a failure response can match a queued
            // task.
            DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
            return;
        }
        // For example, READY becomes UNLOGGING with currentStatus READY, so the direct destroy
        // branch runs. A second call sees UNLOGGING and returns unless forced.
        DesktopStatus currentStatus = desktopStatus.getAndSet(DesktopStatus.DESKTOP_UNLOGGING);
        if (currentStatus == DesktopStatus.DESKTOP_UNLOGGING && ! isForce) {
            Log_Info("Logout has been under processing");
            return;
        }

        // Timers that could trigger another disconnect or logout are stopped first.
        stopLockDesktopTimer();

        // stop all session timers
        stopActiveSessionTimer();
        stopPendingSessionTimer();
        stopLogoffSessionTimer();

        // The help desk is told of the logout and cleared on every path past this point.
        if (config.isHelpDeskEnabled()) {
            helpdeskHandler.doLogoutDesktop();
            helpdeskHandler.setDisplay(null);
            helpdeskHandler.setUserName(null);
            helpdeskHandler.setClientInfo(null);
        }

        if (currentStatus == DesktopStatus.DESKTOP_LOGGED && ! isForce && !isConsoleDesktop) {
            // The graceful path relies on primarySessionDisconnected or the controller to finish;
            // the destroy timer forces the teardown if they do not.
            startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);

            if (session.isAppSession() && config.supportRemoteApp())
                controlExtension(false, primaryBlastConnectionId);

            // The extension and keepalive are switched off while the connection is still up.
            controlScreenCastKeepalive(false, primaryBlastConnectionId);
            // With a client, the disconnect comes first. primarySessionDisconnected sees UNLOGGING
            // and then destroys the worker and asks for logout.
            if (isClientConnected()) {
                doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_GENERIC_LOGOUT);
            }
            else {
                BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
                DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
            }
        }
        else {
            // Console desktops and pending INIT desktops have no worker to destroy here.
            if (currentStatus != DesktopStatus.DESKTOP_INIT && !isConsoleDesktop) {
                // Exclude the pending desktop.
                if(Utils.isMac()){
                    // On macOS a connected client is disconnected first. The worker is destroyed
                    // on the disconnect path, and the SessionDestroyed event then ends the
                    // desktop.
                    if (isClientConnected()) {
                        Log_Info("Client connected, disconnecting before logout");
                        doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_GENERIC_LOGOUT);
                    } else {
                        Log_Debug("Sending destroy session request");
                        BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
                    }
                }else{
                    Log_Debug("Sending destroy session request");
                    BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
                }
            }

            // Other platforms destroy the desktop through the daemon, using the logout's request
            // id.
            if (!Utils.isMac()){
                DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
            }
        }
    }

    // start or stop rdeSvc
    private void controlRdeServer(long connectionId, boolean trigger) {
        // Starts or stops rdeSvc for one connection through the daemon. It is skipped on Wayland
        // or when no script is configured.
        long requestId = 0;
        String name = "rdeSvc";
        String scriptStartRdeServer = config.getScriptStartRdeServer();
        List<String> params = new ArrayList<String>();

        // The Wayland check comes before the script check, so Wayland sessions log only the skip
        // message.
        if ("wayland".equalsIgnoreCase(config.getDisplayEnv())){
            Log_Info("Wayland session detected, skipping rdeSvc");
            return;
        }
        if (scriptStartRdeServer == null || scriptStartRdeServer.isEmpty()) {
            Log_Warn("No rdeSvc script configured");
            return;
        }

        if (trigger) {
            // A UEM config file takes precedence; only without one does the local
            // block-screen-capture flag become "-s BlockScreenCapture.enable=TRUE".
            String uemConfigFile = null;
            if (uemConfig != null)
                uemConfigFile = uemConfig.getUEMConfigFile();
            if (uemConfigFile != null) {
                params.add("-c");
                params.add(uemConfigFile);
            }
            else if (config.isBlockScreenCaptureLocalEnable()) {
                params.add("-s");
                params.add("BlockScreenCapture.enable=TRUE");
            }

            // add SSO timeout
            params.add("-t");
            // The SSO timeout is the configured custom value only when SSO applies to the current
            // session.
            if (isSsoAvailable())
                params.add(Integer.toString(config.getCustomSsoTimeout()));
            else
                params.add("0"); // a special timeout value that we never invoke SSO UI for a user session

            Log_Debug("Start rdeSvc on desktop " + desktopId + ", connection " + connectionId + ", display " + xdisplay +
                    ", SSO timeout " + config.getCustomSsoTimeout());
            // rdeSvc gets desktopEnvs as its environment and is tied to the connection, so the
            // matching stop names the same connection.
            DesktopDaemonIPCHandler.sendStartProcessRequest(requestId, desktopId, connectionId, name,
                    scriptStartRdeServer, params, desktopEnvs, false);
        }
        else {
            Log_Debug("Stop rdeSvc on desktop " + desktopId + ", connection " + connectionId + ", display " + xdisplay);
            DesktopDaemonIPCHandler.sendStopProcessRequest(requestId, desktopId, connectionId, name, scriptStartRdeServer);
        }
    }

    // activate or deactivate control extension
    private void controlExtension(boolean activate, long connectionId) {
        // Runs the extension script through the desktop controller with "-e true" or "-e false".
        // There is no separate stop request; deactivating is another run of the same script.
        String name = "controlExtension";
        String scriptcontrolExtension = config.getScriptControlExtension();
        List<String> params = new ArrayList<String>();

        if (scriptcontrolExtension == null || scriptcontrolExtension.isEmpty()) {
            Log_Warn("No control extension script configured");
            return;
        }

        Log_Info("Start control extension script: " + scriptcontrolExtension + (activate ? ", activate" : ", deactivate") );
        // Boolean passed as the text "true" or "false".
        params.add("-e");
        params.add(activate ? "true" : "false");
        DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name,scriptcontrolExtension, params, true, connectionId);
    }

    // Control the screen cast keepalive process for a Wayland session
    // The script is used to create, destroy or reuse an existing ScreenCast D-Bus
    // session for a Wayland user session
    private void controlScreenCastKeepalive(boolean activate, long connectionId){
        // Same "-e true"/"-e false" pattern as controlExtension, but only for a Wayland display
        // environment with a script configured; otherwise it returns silently.
        String name = "controlScreenCastKeepalive";
        String script = config.getScriptScreenCastKeepalive();

        // The display environment check is case-insensitive.
        if (!"wayland".equalsIgnoreCase(config.getDisplayEnv())){
            return;
        }

        if (script == null || script.isEmpty()) {
            return;
        }
        List<String> params = new ArrayList<String>();
        Log_Info("Start ScreenCast keepalive script: " + script + (activate ? ", activate" : ", deactivate"));
        params.add("-e");
        params.add(activate ? "true" : "false");
        DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name,script, params, true, connectionId);
    }
    /**
     * Needs the feature installed and enabled for this desktop, a script, and a session user name.
     * Starting adds HZN_CONNECTION_ID to desktopEnvs itself, so later processes inherit it.
     * Stopping sends a stop only when stopserver is true; only stopOutProcFeatures passes true.
     */
    private void controlPrintServer(long connectionId, boolean trigger, boolean stopserver) {
        String name = "printSvc";
        String scriptStartPrintRedir = config.getScriptStartPrintRedir();
        List<String> params = new ArrayList<String>();

        // Enablement is per desktop, so the UEM policy for this desktop can switch printing off.
        if (!config.isPrinterRedirInstalled() || !config.isPrinterRedirEnabled(desktopId)) {
            Log_Debug("Printer redirection feature is not installed/enabled.");
            return;
        }

        if (StringUtils.isEmpty(scriptStartPrintRedir)) {
            Log_Error("No printer redirection startup script configured");
            return;
        }

        // The user comes from session.userName rather than getUsername.
        if (session != null && session.userName != null) {
            params.add("-u");
            params.add(session.userName);
        } else {
            Log_Error("Failed to get session information to control printSvc");
            return;
        }

        // -t is "vdi" in singleton mode and "rdsh" otherwise.
        if (config.isSingletonMode()) {
            params.add("-t");
            params.add("vdi");
        } else {
            params.add("-t");
            params.add("rdsh");
        }

        // On start the stopserver flag is not read.
        if (trigger) {
            // pass the connection id to the launcher script
            Log_Info("Start printer redirection server");
            // The value stays in desktopEnvs after this call, so later processes started with the
            // map see the latest connection id.
            desktopEnvs.put("HZN_CONNECTION_ID", String.valueOf(connectionId));
            DesktopDaemonIPCHandler.sendStartProcessRequest(0L, desktopId, connectionId, name,
                    scriptStartPrintRedir, params, desktopEnvs, false);
        } else {
            Log_Info("Stop printer redirection server");
            // With stopserver false, a stop request only logs.
            if (stopserver){
                DesktopDaemonIPCHandler.sendStopProcessRequest(0L, desktopId, connectionId, name, scriptStartPrintRedir);
            }
        }
    }
    /**
     * Starts or stops the CDR server through the daemon. It needs the feature installed and
     * enabled for this desktop and a script. The user joins the fuse group before the start and
     * leaves it after the stop.
     */
    private void controlCDRServer(long connectionId, boolean trigger) {
        String name = "cdrserver";
        String scriptStartCDR = config.getScriptStartCDR();
        if (!config.isCDRInstalled() || !config.isCDREnable(desktopId)) {
            Log_Debug("CDR feature is not enabled.");
            return;
        }

        if (StringUtils.isEmpty(scriptStartCDR)) {
            Log_Warn("No CDR startup script configured");
            return;
        }

        if (trigger) {
            Log_Info("Start cdrserver");

            // Runs synchronously, so the group change finishes before the server is started.
            UserFuseGroup(true);

            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
            }

            List<String> params = new ArrayList<String>();
            if (uemConfigFile != null) {
                params.add("-c");
                params.add(uemConfigFile);
            }

            String platform = config.getPlatform();
            String osVersionMajor = config.getOsVersionMajor();
            if (session != null && session.userName != null) {
                params.add("-u");
                params.add(session.userName);
            }
            // -d is passed except on RHEL or CentOS with major version "6"; for example, CentOS
            // "7" gets -d.
            if (!(((platform.equals("RHEL") || platform.equals("CentOS")) && osVersionMajor.equals("6")))) {
                params.add("-d");
            }

            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartCDR, params, desktopEnvs, false);

        } else {
            Log_Info("Stop cdrserver script");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartCDR);
            // The user leaves the fuse group only after the stop request has been sent.
            UserFuseGroup(false);

        }

    }

    /**
     * Unlike the other feature controls, a missing script only warns here, and only installation
     * is checked, with no per-desktop enable flag.
     */
    private void controlHtml5mmrServer(long connectionId, boolean trigger) {
        String name = "html5mmrServer";
        String scriptStartHtml5mmr = config.getScriptStartHtml5mmr();

        if (!config.isHtml5mmrInstalled()) {
            Log_Debug("html5mmr feature is not installed.");
            return;
        }

        // With no script, neither start nor stop is sent.
        if (StringUtils.isEmpty(scriptStartHtml5mmr)) {
            Log_Warn("No html5mmr startup script configured");
        } else if (trigger) {
            Log_Info("Start html5mmr server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
            }

            List<String> params = new ArrayList<String>();
            if (uemConfigFile != null) {
                params.add("-c");
                params.add(uemConfigFile);
            }
            if (session != null && session.userName != null) {
                params.add("-u");
                params.add(session.userName);
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartHtml5mmr, params, desktopEnvs, false);
        } else {

            Log_Info("Stop html5mmr server");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartHtml5mmr);

        }
    }

    /**
     * Resolves the client keyboard to a layout name for the scripts, or null. Only Windows and
     * Linux clients qualify, compared case-insensitively. The layout code is looked up first and
     * the language code second.
     */
    private String getKeyboarLayout() {
        String keyboardLayout = null;
        if (!config.isKeyboardLayoutSyncEnable()) {
            Log_Debug("Keyboard layout redirection is disabled.");
            return keyboardLayout;
        }
        if (clientInfo == null) {
            Log_Debug("ClientInfo is null, skip keyboardlayout redirection.");
            return keyboardLayout;
        }
        // A missing client Type also fails this check, so clients that do not report it get no
        // layout.
        if (!StringUtils.equalsIgnoreCase("Windows", clientInfo.get("Type"))
                && !StringUtils.equalsIgnoreCase("Linux", clientInfo.get("Type"))) {
            Log_Debug("Client OS type is not supported for keyboard layout sync.");
            return keyboardLayout;
        }

        String keyboardLayoutCode = clientInfo.get("Keyboard.Layout");
        String keyboardLanguageCode = clientInfo.get("Keyboard.Language");

        if (!StringUtils.isEmpty(keyboardLayoutCode)) {
            Map<Long, String> kbm = config.GetKeyboardLayoutMapping();
            if (kbm != null) {
                try {
                    // The layout code is parsed as hexadecimal, so "1a" becomes key 26. A
                    // malformed code is logged and falls through to the language lookup.
                    keyboardLayout = kbm.get(Long.valueOf(keyboardLayoutCode, 16));
                } catch (Exception e) {
                    Log_Error("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode + ", error: "
                                + Utils.printExceptionStack(e));
                }
                if (!StringUtils.isEmpty(keyboardLayout)) {
                    Log_Debug("Current keyboard layout is " + keyboardLayout);
                    return keyboardLayout;
                } else {
                    Log_Warn("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode);
                }
            } else {
                Log_Warn("keyboard layout map is null.");
            }
        }

        // Reached when no layout code was given, it failed to parse, or it had no mapping. The
        // language code is looked up as a plain string.
        if (StringUtils.isEmpty(keyboardLayout) && !StringUtils.isEmpty(keyboardLanguageCode)) {
            Map<String, String> kbm = config.GetKeyboardLanguageMapping();
            if (kbm != null) {
                keyboardLayout = kbm.get(keyboardLanguageCode);
                if (!StringUtils.isEmpty(keyboardLayout)) {
                    Log_Debug("Current keyboard layout is " + keyboardLayout);
                    return keyboardLayout;
                } else {
                    Log_Warn("Failed to get keyboard layout from the keyboard language code " + keyboardLanguageCode);
                }
            } else {
                Log_Warn("keyboard language map is null.");
            }
        }
        return keyboardLayout;
    }
    /**
     * Both the installed and the per-desktop enabled checks must pass. The start always passes -c
     * with the fixed config directory and, when present, the UEM config file with -u. It is the
     * only daemon start in this class that passes true as the last argument.
     */
    private void controlClipboard(long connectionId, boolean trigger) {
        String name = "mksvchanserver";
        String scriptStartClipboard = config.getScriptStartClipboard();

        if (!config.isClipboardInstalled()) {
            Log_Debug("Clipboard feature is not installed.");
            return;
        }

        if (!config.isClipboardEnable(desktopId)) {
            Log_Debug("Clipboard feature is not enabled.");
            return;
        }

        if (StringUtils.isEmpty(scriptStartClipboard)) {
            Log_Warn("No clipboard script configured");
        } else if (trigger) {
            Log_Info("Start clipboard server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
                Log_Info("Get DEM config for clipboard, desktop: " + desktopId);
            }

            List<String> params = new ArrayList<String>();
            // The config directory is always passed, with or without a UEM file.
            params.add("-c");
            params.add("/etc/solbevo/config");
            if (uemConfigFile != null) {
                params.add("-u");
                params.add(uemConfigFile);
            }

            // The clipboard server also runs on macOS, where it is the only helper
            // startOutProcFeatures starts.
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartClipboard, params, desktopEnvs, true);
        } else {
            Log_Info("Stop clipboard script");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartClipboard);
        }
    }
    /**
     * Needs a collaboration handler that the last start request allowed. The start passes "-i
     * <desktopId>" and the IPC token through the desktop controller. The stop ends any active
     * collaboration before stopping the UI.
     */
    private void controlCollabUI(long connectionId, boolean trigger) {
        String name = "CollabUI";
        String collabUIPath = config.getCollabUIPath();

        // The debug message is logged only when a handler exists; with no handler the method
        // returns silently.
        if (collabHandler == null || !collabHandler.getAllowCollaboration()) {
            if(collabHandler != null) {
                Log_Debug("Collaboration is disabled by Broker");
            }
            return;
        }

        if (collabUIPath == null || collabUIPath.isEmpty()) {
            Log_Warn("No collaboration UI script configured");
        } else if (trigger) {
            List<String> params = new ArrayList<String>();
            // For example, desktop 3 gives the arguments "-i" and "3".
            params.add("-i");
            params.add(Long.toString(desktopId));

            Log_Info("Start collaboration UI: " + collabUIPath + " for user: " + session.getUsername() +
                    " sessionId: " + session.getSessionID());
            DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name, collabUIPath, params,
                    true, connectionId, this.ipcToken);
        } else {
            // Ending collaboration before the UI stops lets shadow sessions finish their cleanup
            // first.
            Log_Info("Stop collaboration UI script");
            if (collabHandler != null) {
                collabHandler.endCollaboration();
            }

            DesktopControllerIPCHandler.sendStopProcessRequest(desktopId, name, collabUIPath, connectionId);
        }
    }

    /**
     * Builds the per-desktop non-persistent config from the UEM adapter's policy. USB, CDR and
     * block-screen-capture fall back to local agent settings when the policy value is null;
     * clipboard and watermark settings are simply left out when unset. The result is written to
     * disk, and a missing adapter or a failed store fails the start request.
     */
    private boolean createUEMConfig() {

        if (!config.getUEMEnable()) {
            return true;
        }

        // Replaces any earlier object; processStartSessionTask cleans the previous one first.
        uemConfig = new UEMNonPersistentConfig(desktopId);
        UEMBlastAdapter uemAdapter = config.getUemAdapter(desktopId);
        if (uemAdapter == null) {
            Log_Error("Failed to get DEM adapter for desktop " + desktopId);
            return false;
        }

        // get usb config from UEM config or local agent  config
        Boolean usbEnable = uemAdapter.getUSBEnable();
        // A null policy means "not set", so the local setting applies; an explicit false overrides
        // a locally enabled USB.
        if (usbEnable == null) {
            Log_Debug("The DEM USB policy is empty");
            uemConfig.setUSBEnable(config.isUSBLocalEnable());
        } else {
            uemConfig.setUSBEnable(usbEnable);
        }

        // get cdr config from UEM config or local agent config
        Boolean cdrEnable = uemAdapter.getCDREnable();
        // CDR permissions are copied only when the policy explicitly enables CDR.
        if (cdrEnable == null) {
            Log_Debug("The DEM CDR policy is empty");
            uemConfig.setCDREnable(config.isCDRLocalEnable());
        } else {
            Log_Debug("The CDR is " + ((cdrEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setCDREnable(cdrEnable);
            // A locally enabled CDR with no policy gets no permission value here.
            if (cdrEnable) {
                uemConfig.setCDRPermission(uemAdapter.getCDRPermission());
            }
        }

        // get clipboard config from UEM config
        Boolean clipboardEnable = uemAdapter.getClipboardEnable() ;

        // A clipboard policy, whether enabled or disabled, only copies the direction; the enabled
        // flag itself is not stored.
        if (clipboardEnable == null) {
            Log_Debug("The DEM Clipboard policy is empty");
        } else {
            Log_Debug("The Clipboard is " + (clipboardEnable ? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setClipboardDirection(uemAdapter.getClipboardDirection());
        }

        // get watermark config from UEM config
        Boolean watermarkEnable = uemAdapter.getWatermarkEnable();
        // Each watermark detail is copied only when non-empty, so a missing value leaves that
        // setting out.
        if (watermarkEnable == null) {
            Log_Debug("The DEM watermark policy is empty");
        } else {
            Log_Debug("The watermark is " + ((watermarkEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setWatermarkEnable(watermarkEnable);
            if (watermarkEnable) {
                String imageLayout = uemAdapter.getWatermarkImageLayout();
                if (!StringUtils.isEmpty(imageLayout)) {
                    Log_Debug("The watermark image layout is " + imageLayout);
                    uemConfig.setWatermarkImageLayout(imageLayout);
                }
                String textRotation = uemAdapter.getWatermarkTextRotation();
                if (!StringUtils.isEmpty(textRotation)) {
                    Log_Debug("The watermark text rotation is " + textRotation);
                    uemConfig.setWatermarkTextRotation(textRotation);
                }
                String opacity = uemAdapter.getWatermarkOpacity();
                if (!StringUtils.isEmpty(opacity)) {
                    Log_Debug("The watermark opacity is " + opacity);
                    uemConfig.setWatermarkOpacity(opacity);
                }
                String margin = uemAdapter.getWatermarkMargin();
                if (!StringUtils.isEmpty(margin)) {
                    Log_Debug("The watermark margin is " + margin);
                    uemConfig.setWatermarkMargin(margin);
                }
                String text = uemAdapter.getWatermarkText();
                if (!StringUtils.isEmpty(text)) {
                    Log_Debug("The watermark template text is " + text);
                    uemConfig.setWatermarkText(text);
                }
                String fontName = uemAdapter.getWatermarkFontName();
                if (!StringUtils.isEmpty(fontName)) {
                    Log_Debug("The watermark font name is " + fontName);
                    uemConfig.setWatermarkFontName(fontName);
                }
                String fontSize = uemAdapter.getWatermarkFontSize();
                if (!StringUtils.isEmpty(fontSize)) {
                    Log_Debug("The watermark font size is " + fontSize);
                    uemConfig.setWatermarkFontSize(fontSize);
                }
            }
        }

        // get BlockScreenCapture config from UEM config or agent local config
        Boolean blockScreenCaptureEnable = uemAdapter.getBlockScreenCaptureEnable();
        // Same fallback pattern as USB: a null policy uses the local flag.
        if (blockScreenCaptureEnable == null) {
            Log_Debug("The DEM BlockScreenCapture policy is empty");
            uemConfig.setBlockScreenCaptureEnable(config.isBlockScreenCaptureLocalEnable());
        } else {
            Log_Debug("The BlockScreenCapture is " + ((blockScreenCaptureEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setBlockScreenCaptureEnable(blockScreenCaptureEnable);
        }

        // The stored file is what getUEMConfigFile later hands to helpers.
        if (!uemConfig.store()) {
            Log_Error("Save the non persistent config file failed");
            return false;
        }

        return true;
    }

    /**
     * Calls clean on the stored config and drops the reference, so helpers started afterwards get
     * no UEM config file.
     */
    private void cleanUEMConfig() {
        if (config.getUEMEnable() && uemConfig != null) {
            uemConfig.clean();
            uemConfig = null;
        }
    }

    /**
     * Runs FuseGroup.sh synchronously with a limit of 5000, adding the session user to the fuse
     * group or removing them. A missing session or user name only logs.
     */
    private void UserFuseGroup(boolean add) {
        String id;
        if (session == null || session.getUsername() == null) {
            Log_Error("Failed to" + (add ? " add" : " remove") + (session == null ? "" : " user " + session.getUsername()) + (add ? " to" : " from") + " fuse group.");
            return;
        }
        List<String> params = new ArrayList<String>();
        params.add("/usr/lib/solbevo/viewagent/bin/FuseGroup.sh");
        params.add("-u");
        params.add(session.getUsername());
        if (add) {
            params.add("-a");
            params.add("Add");
        } else {
            params.add("-a");
            params.add("Remove");
        }

        try {
            // The session context is the script id, or the session id when the context is empty.
            id = getScriptId(session);
            // Errors from running the script are logged and not returned, so CDR start and stop go
            // ahead regardless.
            LinuxUtilities.runScript(params, id, true, 5000);
            Log_Info((add ? "Add " : "Remove ") + "user " + session.getUsername() + (add ? " to" : " from") + " fuse group");
        } catch (Exception e) {
            Log_Error("Failed to run script: " + e.getMessage());
        }


    }

    /**
     * For example, a console session, built with an empty context, uses its session id.
     */
    private String getScriptId(Session session) {
        String id = session.context;
        if (StringUtils.isEmpty(id)) {
            id = session.getSessionID();
        }
        return id;
    }

    /**
     * macOS gets only the clipboard. Elsewhere, CDR, the collaboration UI, printing and HTML5
     * media need a logged-in user, while rdeSvc, clipboard and USB start in any state.
     */
    private void startOutProcFeatures(long connectionId) {
        if (Utils.isMac()) {
            controlClipboard(connectionId, true);
            return;
        }

        // A connection made before login gets the LOGGED-only helpers later, from
        // processDesktopLoggedEvent.
        if (this.desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            controlCDRServer(connectionId, true);
            controlCollabUI(connectionId, true);
            controlPrintServer(connectionId, true, false);
            controlHtml5mmrServer(connectionId, true);
        }
        // These three start for every primary connection and apply their own checks.
        controlRdeServer(connectionId, true);
        controlClipboard(connectionId, true);
        controlUsbRedir(connectionId, true);

    }

    /**
     * Stops all seven helpers regardless of desktop state; each control method still applies its
     * own feature and script checks.
     */
    private void stopOutProcFeatures(long connectionId) {
        if (Utils.isMac()) {
            controlClipboard(connectionId, false);
            return;
        }
        controlRdeServer(connectionId, false);
        controlCDRServer(connectionId, false);
        controlCollabUI(connectionId, false);
        controlClipboard(connectionId, false);
        controlUsbRedir(connectionId, false);
        controlPrintServer(connectionId, false, true);
        controlHtml5mmrServer(connectionId, false);

    }
    /**
     * Runs PostConnection through the daemon for this connection, with the keyboard layout when
     * one resolves and -r when a refresh was requested.
     */
    private void runPostBlastConnectionScript(long connectionId, boolean refresh) {
        String scriptPostConnection = config.getScriptPostConnection();

        if (StringUtils.isEmpty(scriptPostConnection)) {
            Log_Warn("No post connection script configured");
        } else {
            Log_Info("Start to run post connection script.");

            List<String> params = new ArrayList<String>();
            String keyboardLayout = getKeyboarLayout();
            if (!StringUtils.isEmpty(keyboardLayout)) {
                params.add("-k");
                params.add(keyboardLayout);
            }
            // The refresh flag comes from processSessionConnectedEvent and is set only for a first
            // XDMCP connection before login.
            if (refresh) {
                params.add("-r");
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, "PostConnection",
                scriptPostConnection, params, desktopEnvs, false);
        }
    }

    /**
     * Runs the persistent disk script for the user, synchronously, with a 10-second limit. A
     * missing config file means nothing to do and counts as success, but a missing script counts
     * as failure. The exit code is logged but not checked, a timeout kills the process, and only
     * an exception returns false.
     */
    private boolean updatePersistentDiskOwner(String userName) {
        String persistentdiskConfig = "/var/solbevo/persistentdiskConfig";
        File pdcfg = new File(persistentdiskConfig);
        // A missing config file is treated as "no persistent disk", so the start request goes on.
        if (!pdcfg.exists()) {
            log.info("No Persistent Disk configuration found");
            return true;
        }

        // This script is required once the config file exists.
        String scriptPersistentDisk = config.getScriptPersistentDisk();
        if (StringUtils.isEmpty(scriptPersistentDisk)) {
            Log_Warn("No Persistent Disk script configured");
            return false;
        }

        log.info("Start to run persistent disk script: {}, user: {}", scriptPersistentDisk, userName);
        int exitCode = 1;
        long timeout = 10;

        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<String>();
            params.add(scriptPersistentDisk);
            params.add("-u");
            params.add(userName);

            ProcessBuilder pb = new ProcessBuilder(params);
            pb.redirectErrorStream(true);

            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(userName), process.getInputStream());
            sl.start();

            // waitFor blocks the start request for at most 10 seconds.
            if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                // The exit code is only logged; a non-zero exit still returns true.
                exitCode = process.exitValue();
                log.info("Finished persistent disk script: {}, user: {}, exit={}", scriptPersistentDisk, userName, exitCode);
            } else {
                process.destroyForcibly();
                log.error("Timed out executing console script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptPersistentDisk + " for user " + userName + ": " + e.getMessage());
            return false;
        } finally {
            if (sl != null) {
                sl.stop();
            }
        }

        return true;
    }
    /**
     * Blocks the caller for up to 10 seconds, with the script's output sent to the log through
     * StreamLogger. It returns true only for exit code 0; a timeout kills the process and leaves
     * exitCode at 1, so it returns false.
     */
    private boolean runConsoleModeScript(boolean isConnected) {
        String scriptConsoleMode = config.getScriptConsoleMode();

        int exitCode = 1;
        long timeout = 10;

        // With no script configured the result is false, which makes processSessionConnectedEvent
        // reject the new connection.
        if (StringUtils.isEmpty(scriptConsoleMode)) {
            Log_Warn("No console mode script configured");
            return false;
        }

        log.info("Start to run console mode script: {}, connected: {}", scriptConsoleMode, isConnected);

        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<String>();
            params.add(scriptConsoleMode);
            params.add("-d");
            params.add(this.xdisplay);
            params.add("-a");
            params.add(this.xauthority);
            params.add("-s");
            params.add(isConnected? "CONNECTED" : "DISCONNECTED");

            ProcessBuilder pb = new ProcessBuilder(params);
            pb.redirectErrorStream(true);

            // Variables from desktopEnvs override inherited ones with the same name.
            if(desktopEnvs != null && !desktopEnvs.isEmpty()) {
                Map<String, String> envs = pb.environment();
                desktopEnvs.forEach((k,v) -> envs.put(k, v));
            }

            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
            sl.start();

            // stdout and stderr are merged, so the logger sees both streams.
            if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                if(log.isDebugEnabled()) {
                    log.debug("Finished console mode script: {}, connected: {}, exit={}", scriptConsoleMode, isConnected, exitCode);
                }
            } else {
                process.destroyForcibly();
                log.error("Timed out executing console script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptConsoleMode + " for desktop " + desktopId + ": " + e.getMessage());
            return false;
        } finally {
            if (sl != null) {
                sl.stop();
            }
        }
        // Only a clean exit counts, so a killed or failing script returns false.
        return exitCode == 0;
    }
    /**
     * Same run pattern as runConsoleModeScript, but with "-s SAVE" or "-s LOAD"; both callers
     * ignore the result.
     */
    private boolean runAutorandrScript(boolean isSave) {
        String scriptRunAutorandr = config.getScriptRunAutorandr();
        int exitCode = 1;
        long timeout = 10;

        if (StringUtils.isEmpty(scriptRunAutorandr)) {
            Log_Warn("No RunAutorandr script configured");
            return false;
        }
        
        log.info("Start to execute RunAutorandr script: {}, isSave: {}", scriptRunAutorandr, isSave);
        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<>();
            params.add(scriptRunAutorandr);
            params.add("-d");
            params.add(xdisplay);
            params.add("-a");
            params.add(xauthority);
            params.add("-s");
            // SAVE before a session starts and LOAD after the primary connection drops.
            params.add((isSave) ? "SAVE" : "LOAD");
            ProcessBuilder pb = new ProcessBuilder(params);
            pb.redirectErrorStream(true);
            //Add environment variables for this process.
            if (desktopEnvs != null && !desktopEnvs.isEmpty()) {
                Map<String, String> envs = pb.environment();
                desktopEnvs.forEach((k, v) -> envs.put(k, v));
            }
            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
            sl.start();
            
            if(process.waitFor(timeout, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                if (log.isDebugEnabled()) {
                    log.debug("Finished executing RunAutorandr script: {}, isSave: {}, exit={}", scriptRunAutorandr, isSave, exitCode);
                }
            }  else {
                process.destroyForcibly();
                log.error("Timed out executing RunAutorandr script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptRunAutorandr + " for desktop " + desktopId + ": " + e.getMessage());
            return false;
        } finally {
            if (sl != null) {
                sl.stop();
            }
        }

        // Returns true only for exit code 0.
        return (exitCode == 0);
    }
    /**
     * Starts a remote app through the desktop controller on the given connection. The app id goes
     * into the session history before the start, and nothing waits for the process.
     */
    private void launchApplication(String appId, String appExec, String appParam, long connectionId) {
        List<String> params = new ArrayList<>();

        if (StringUtils.isEmpty(appExec)) {
            Log_Warn("No application to be launched");
            return;
        }
        Log_Debug("Start application script: appId: " + appId + ", exec: " + appExec + ", param: " + appParam);
        // Recorded even though the process starts asynchronously and may fail.
        session.addAppIdToHistory(appId);
        if (appParam != null) {
            // Splits on single spaces and drops empty pieces, so "a  b" gives [a, b]; a quoted
            // argument containing spaces is split as well.
            String[] paramArray = appParam.split(" ");
            for (int i=0; i < paramArray.length; i++) {
                if (!paramArray[i].trim().isEmpty()) {
                    params.add(paramArray[i]);
                }
            }
        }
        // The process name is the last path part; for example, "/opt/app/run" gives "run", and a
        // bare name is used whole.
        String programName = appExec.substring(appExec.lastIndexOf("/") + 1);
        DesktopControllerIPCHandler.sendStartAppProcessRequest(desktopId, programName, appExec, params, false, connectionId);
    }
    /**
     * All of these must hold: singleton mode, USB installed, USB allowed locally, and, when a
     * policy map exists, allowUSB parsing as true. A missing allowUSB key parses as false, while
     * no policy map at all allows USB.
     */
    private boolean isUsbEnabledForSession() {
        if (!isSingletonMode()) {
            Log_Debug("The usb feature is disable in multi-session mode.");
            return false;
        }

        if (!config.isUsbInst()) {
            Log_Debug("The usb feature isn't installed");
            return false;
        }

        if (!config.canLaunchUSBServer()) {
            Log_Debug("The usb feature is disbale by customer");
            return false;
        }

        // Policies come from the last accepted start request; a console session that never had one
        // keeps them null.
        if (policies != null) {
            String isUsbAllowed = policies.get("allowUSB");
            // Boolean.parseBoolean accepts only "true" in any case; for example, "1" or "yes"
            // count as false.
            if (!Boolean.parseBoolean(isUsbAllowed)) {
                Log_Debug("The usb feature is disable by broker");
                return false;
            }
        }
        return true;
    }
    /**
     * Starts or stops the USB server through the daemon, passing the UEM config file with -u when
     * present. It does nothing when USB is not enabled for the session or no script is set.
     */
    private void controlUsbRedir(long connectionId, boolean trigger) {
        if(!isUsbEnabledForSession()) {
            return;
        }

        String name = "UsbServer";
        String scriptStartUsbRedir = config.getScriptStartUsbRedir();

        if (scriptStartUsbRedir == null || scriptStartUsbRedir.isEmpty()) {
            Log_Warn("No UsbRedirection script configured");
            return;
        }

        if (trigger) {
            Log_Info("Start UsbRedirection server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
                Log_Info("Get DEM config for USB, desktop: " + desktopId);
            }
            List<String> params = new ArrayList<>();
            if (uemConfigFile != null) {
                params.add("-u");
                params.add(uemConfigFile);
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartUsbRedir, params, desktopEnvs, false);
        } else {
            Log_Info("Stop UsbRedirection server");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartUsbRedir);
        }
    }

    /**
     * The desktop timers are created already scheduled on the shared timer; constructing one is
     * what arms it.
     */
    protected void startPrepareDesktopTimer(int timeoutSec) {
        if (prepareDesktopTimer != null){
            Log_Error("Prepare desktop timer is already active.");
            return;
        }

        prepareDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.PREPARE_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }
    /**
     * Stop methods are synchronized, while most start methods are not; callers that restart a
     * timer call stop first, as lockScreen does.
     */
    public synchronized void stopPrepareDesktopTimer() {
        if (prepareDesktopTimer != null) {
            prepareDesktopTimer.cancelTimer();
            prepareDesktopTimer = null;
        }
    }
    protected void startDestroyDesktopTimer(int timeoutSec) {
        if (destroyDesktopTimer != null){
            Log_Error("Destroy desktop timer is already active.");
            return;
        }

        destroyDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.DESTROY_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }
    public synchronized void stopDestroyDesktopTimer() {
        if (destroyDesktopTimer != null) {
            destroyDesktopTimer.cancelTimer();
            destroyDesktopTimer = null;
        }
    }
    protected void startLockDesktopTimer(int timeoutSec) {
        if (lockDesktopTimer != null){
            Log_Error("lock desktop timer is already active.");
            return;
        }

        lockDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.LOCK_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }
    public synchronized void stopLockDesktopTimer() {
        if (lockDesktopTimer != null) {
            lockDesktopTimer.cancelTimer();
            lockDesktopTimer = null;
        }
    }
    /**
     * Starts the pre-launch timer on the shared timer; like the other start methods, it refuses
     * while one is already active.
     */
    protected void startPreLaunchSessionTimer(int timeoutSec) {
        if (prelaunchTimer != null){
            Log_Error("PrelaunchSessionTimer is already active.");
            return;
        }
        // Seconds are converted to milliseconds here; for example, 120 gives 120000. The trailing
        // true matches the TTL and empty-session timers, while the logoff and pending timers use
        // the shorter constructor.
        prelaunchTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PRELAUNCH_SESSION, String.valueOf(desktopId),
                sharedSessionTimer, timeoutSec * 1000, true);
    }
    public synchronized void stopPreLaunchSessionTimer() {
        if (prelaunchTimer != null) {
            prelaunchTimer.cancelTimer();
            prelaunchTimer = null;
        }
    }
    /**
     * Public, unlike most start methods; a second start while one is active only logs.
     */
    public void startEmptySessionTimer(int timeoutSec) {
        if (emptySessionTimer != null){
            Log_Error("EmptySessionTimer is already active.");
            return;
        }
        // Reads session.getUsername(), so a session must exist; the timeout is converted from
        // seconds to milliseconds.
        emptySessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.EMPTY_SESSION, session.getUsername(),
                sharedSessionTimer, timeoutSec * 1000, true);
    }
    public synchronized void stopEmptySessionTimer() {
        if (emptySessionTimer != null) {
            emptySessionTimer.cancelTimer();
            emptySessionTimer = null;
        }
    }
    /**
     * Started from the disconnect, destroyed-worker and pending-expiry paths with the broker's
     * disconnect timeout or its remainder.
     */
    protected void startLogoffSessionTimer(int timeoutMin) {
        if (logoffTimer != null){
            Log_Error("logoffTimer is already active.");
            return;
        }
        // The value is passed as given, unlike the empty-session and pre-launch timers, which
        // multiply by 1000.
        logoffTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.LOGOFF_SESSION, session.getUsername(),
                sharedSessionTimer, timeoutMin);
    }
    public synchronized void stopLogoffSessionTimer() {
        if (logoffTimer != null) {
            logoffTimer.cancelTimer();
            logoffTimer = null;
        }
    }
    /**
     * Synchronized and started from the SessionReady and READY-disconnect paths; a timer that is
     * still running keeps its deadline.
     */
    protected synchronized void startPendingSessionTimer() {
        if (pendingSessionTimer != null){
            Log_Error("PendingSessionTimer is already active.");
            return;
        }
        // The duration comes from config, not from the request.
        int customePendingSessionTimeout = config.getCustomPendingSessionTimeout();
        pendingSessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PENDING_SESSION, session.getUsername(),
                sharedSessionTimer, customePendingSessionTimeout);
    }
    public synchronized void stopPendingSessionTimer() {
        if (pendingSessionTimer != null) {
            pendingSessionTimer.cancelTimer();
            pendingSessionTimer = null;
        }
    }
    /**
     * Logs the requested TTL before checking whether a timer is already running.
     */
    protected void startActiveSessionTimer(long sessionTtl) {
        Log_Debug("Start session ttl timer with timeout:" + sessionTtl);
        if (ttlTimer != null){
            Log_Error("TTL timer is already active.");
            return;
        }
        // Only a positive TTL creates a timer, and the value is passed unconverted.
        if (sessionTtl > 0) {
            ttlTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.ACTIVE_SESSION, session.getUsername(),
                    sharedSessionTimer, sessionTtl, true);
        }
    }
    public synchronized void stopActiveSessionTimer() {
         if (ttlTimer != null) {
            ttlTimer.cancelTimer();
            ttlTimer = null;
         }
    }
    /**
     * Uses the class constants: 30,000 ms per wait and 3 retries.
     */
    protected synchronized void startLockAckTimer() {
        final long Standalone_LockAckTimeoutMills = LOCK_ACKNOWLEDGE_TIMEOUT;
        final long Standalone_LockRetryTimes = LOCK_ACKNOWLEDGE_RETRIES;
        if (lockAcknowledgeTimer != null) {
            Log_Error("lockAcknowledgeTimer is already active.");
            return;
        }
        // The timer calls back ResendLockNotification and CancelLockAcknowledgeTimer on this
        // handler.
        lockAcknowledgeTimer = new LockAcknowledgeTimer(this, sharedSessionTimer, desktopId,
                Standalone_LockAckTimeoutMills, Standalone_LockRetryTimes);
    }

    /**
     * Returns true only when a timer was actually running.
     */
    public synchronized boolean stopLockAckTimer() {
        if (lockAcknowledgeTimer != null) {
            lockAcknowledgeTimer.cancelTimer();
            lockAcknowledgeTimer = null;
            return true;
        }
        return false;
    }
    public int getTcpPort() {
        return tcpPort;
    }
    public int getUdpPort() {
        return udpPort;
    }
    /**
     * Singleton mode only. It overwrites Environment.txt with one "key: value" line per client
     * info entry, writing null values as "null". Failures are logged. deleteEnvironmentFile
     * removes the file on disconnect and at end.
     */
    private void createEnvironmentFile() {
        if (!isSingletonMode() || clientInfo == null) {
            //not singleton mode or not have clientInfo.
            return;
        }
        Map<String, String> cliInfo = clientInfo;
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> itor = cliInfo.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            String value = entry.getValue() == null ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
        }
        //write to txt file
        try {
            // createNewFile is harmless when the file exists; FileWriter truncates it anyway.
            File file = new File(ENVIRONMENT_FILE_PATH);
            file.createNewFile();
            // The platform default charset is used for this file.
            FileWriter writer = new FileWriter(file);
            writer.write("Client info: \n" + sb);
            writer.flush();
            //close the file
            writer.close();
        } catch (Exception e) {
            Log_Error("Failed to write to file " + ENVIRONMENT_FILE_PATH + e.getMessage());
        }

    }
    /**
     * Recreates the user's per-display runtime directory from scratch. Anything already at that
     * path is deleted first. The new directory is owned by the user with group BLAST_GROUP and
     * mode rwxr-x---. mkdir failing, for example when the parent directory is missing, returns
     * false.
     */
    private boolean createUserRuntimeDir(String userName) {
        // substring(1) drops the leading character of the display, e.g. ":1" gives
        // "/var/solbevo/hzn_desktop/hzn_1". An empty xdisplay throws, and the catch below turns
        // that into false.
        String dirname = desktopInfoFilePath + "hzn_" + xdisplay.substring(1);
        // Any exception, including one from an empty display, is caught below and returns false.
        try {
            File olddir = new File(dirname);
            // A plain file at the path is removed as well, so mkdir can succeed.
            if (olddir.exists()) {
                if (olddir.isDirectory()) {
                    Utils.deleteDirectory(olddir);
                } else {
                    olddir.delete();
                }
            }

            File newdir = new File(dirname);
            // mkdir does not create parent directories, so desktopInfoFilePath must already exist.
            boolean ret = newdir.mkdir();
            if (!ret) {
                Log_Error("Failed to create " + dirname);
                return false;
            }
            Path dirpath = newdir.toPath();
            // Ownership is set before the permissions.
            Utils.setOwnerForFile(dirpath, userName, "hznblast");
            Files.setPosixFilePermissions(dirpath, PosixFilePermissions.fromString("rwxr-x---"));
            return true;
        } catch (Exception e) {
            Log_Error("Failed to create " + dirname + ", error: " + Utils.printExceptionStack(e));
            return false;
        }
    }
    /**
     * Deletes the per-display lock file. File.delete returns false instead of throwing when the
     * file is missing, so the catch rarely applies.
     */
    private void deleteScreenLockStatusFile() {
        try {
            File file = new File(screenLockStatusFile + xdisplay);
            // With xdisplay still null, the path ends in "null" and nothing matching is deleted.
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file "+ screenLockStatusFile + xdisplay + " " + e.getMessage());
        }
    }
    private String getDpiSyncInfoFile() {
        // For example, ":1" gives "/var/solbevo/hzn_desktop/hzn_dpisync.1".
        return desktopInfoFilePath + "hzn_dpisync." + xdisplay.substring(1);
    }
    /**
     * Skipped when no display was ever set, since getDpiSyncInfoFile needs one.
     */
    private void deleteDpiSyncInfoFile() {
        if (StringUtils.isEmpty(xdisplay)) {
            return;
        }
        String filename = getDpiSyncInfoFile();
        try {
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }
    /**
     * For example, ":1" gives "/var/solbevo/hzn_desktop/hzn_watermark.1"; the prefix is the same
     * text as WATERMARK_FILE_PREFIX.
     */
    private String getWatermarkInfoFile() {
        return desktopInfoFilePath + "hzn_watermark." + xdisplay.substring(1);
    }
    private void deleteWatermarkInfoFile() {
        if (StringUtils.isEmpty(xdisplay)) {
            return;
        }
        String filename = getWatermarkInfoFile();
        try {
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }
    /**
     * Called only on macOS from endDesktop, where the name needs no display.
     */
    private void deleteDesktopIdFile() {
        String filename = getDesktopIdFileName();
        try {
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }
    /**
     * Singleton mode only, matching createEnvironmentFile.
     */
    private void deleteEnvironmentFile() {
        if (!isSingletonMode()) {
            return;
        }
        try {
            File file = new File(ENVIRONMENT_FILE_PATH);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file Environment.txt" + e.getMessage());
        }
    }
    /**
     * Removes this desktop's certificate logon entry, only when SSO is installed and enabled and
     * TrueSSO is installed. It is called at login, at end, and after a successful background
     * unlock.
     */
    private void cleanSSOEntry() {
        if (config.isSsoInstalled() && config.isEnableSSO() && config.isTrueSsoInstalled()) {
            CertLogonUtils certLogonUtils = CertLogonUtils.getInstance();
            certLogonUtils.removeCertStructByDesktopId(desktopId);
        }
    }
    /**
     * Applies the broker's empty-session setting. A non-empty session just stops the timer. 0
     * ignores empty sessions, and -1 acts now or after getEmptySessionDelay seconds. A positive
     * value is minutes.
     */
    private void handleEmptySession(boolean isEmpty) {
        if (!isEmpty) {
            stopEmptySessionTimer();
            return;
        }

        // The setting is read from config on each call, so a change applies to the next empty
        // event.
        if (config.getEmptySessionTimeout() == 0) {
            Log_Debug("Do nothing on empty session per Broker settings");
        } else if (config.getEmptySessionTimeout() == -1) {
            Log_Debug((config.getEmptySessionLogoff() ? "Logoff" : "Disconnect") + " empty desktop " + desktopId + " immediately per Broker settings");
            // With -1 and a delay of 3, the timer starts with 3 seconds instead of acting at once.
            if (config.getEmptySessionDelay() > 0) {
                Log_Debug("Start empty session timer with delayed second(s): " + config.getEmptySessionDelay());
                startEmptySessionTimer(config.getEmptySessionDelay());
            } else {
                if (config.getEmptySessionLogoff()) {
                    doLogoutDesktop(0, false);
                } else {
                    doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
                }
            }
        } else {
            // For example, 5 calls startEmptySessionTimer(300).
            startEmptySessionTimer(config.getEmptySessionTimeout() * 60);
        }
    }

    /**
     * Starts a background PAM unlock when no thread is running, setting UNLOCKING first so the
     * thread's own check passes. A live thread is interrupted instead, and false is returned; no
     * new thread starts in that call.
     */
    private synchronized boolean startAsyncUnlockThread() {
        try {
            // A finished thread is replaced; the field is not cleared when a thread ends on its
            // own.
            if (asyncUnlockThread == null || !asyncUnlockThread.isAlive()) {
                screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);
                // The unlock is tied to the connection that is primary now. The thread drops its
                // result if the primary connection changes while PAM runs.
                asyncUnlockThread = new AsyncUnlockThread(this, primaryBlastConnectionId, PAM_AUTH_TIMEOUT_SECS);
                asyncUnlockThread.start();
                return true;
            } else {
                log.warn("There is already an exist async unlock thread for desktop " + desktopId);
                // The running thread is only interrupted; the caller must retry later for a new
                // attempt.
                asyncUnlockThread.interrupt();
            }
        } catch (Exception e) {
            log.error("Faield to start async unlock thread: " + Utils.printExceptionStack(e));
        }
        return false;
    }
    /**
     * Stops the PAM exchange and interrupts the thread if it is still alive. With sync true it
     * waits up to 60 seconds and clears the field. lockScreen's call without sync leaves the field
     * for startAsyncUnlockThread to replace once the thread ends.
     */
    private void stopAsyncUnlockThread(boolean sync) {
        if (asyncUnlockThread != null) {
            try {
                asyncUnlockThread.stopAuth();
                if (asyncUnlockThread.isAlive()) {
                    asyncUnlockThread.interrupt();
                }
                // Without sync the field keeps pointing at the thread, which may still be
                // finishing.
                if (sync) {
                    asyncUnlockThread.join(1000 * 60);//wait at most 60 seconds
                    asyncUnlockThread = null;
                }
            } catch (Exception e) {
                log.error("Failed to stop async unlock thread, " + Utils.printExceptionStack(e));
            }
        }
    }
    /**
     * Creates desktopEnvs on first need and keeps HZN_CLIENT_VERSION in step with the current
     * client, removing it when the version is empty. Without client info it changes nothing.
     */
    private void updateClientInfoToEnvs() {
        if (clientInfo != null) {
            if (desktopEnvs == null) {
                desktopEnvs = new HashMap<String, String>();
            }

            String clientVersion = clientInfo.get("Client_Version");
            if (StringUtils.isNotEmpty(clientVersion)) {
                desktopEnvs.put("HZN_CLIENT_VERSION", clientVersion);
            } else {
                //cleanup
                desktopEnvs.remove("HZN_CLIENT_VERSION");
            }
        }
    }
    /**
     * Runs the PAM exchange off the drain thread, since it can block for up to timeoutSec. The
     * connection id captured at start guards the result. A success applies only if the same
     * primary connection is still there, the desktop is LOGGED and the screen is still UNLOCKING.
     */
    class AsyncUnlockThread extends Thread {
        private DesktopHandler desktopHandler;
        /**
         * The primary connection when the thread was created; -1 if none was connected then.
         */
        private long connectionId;
        private long timeoutSec;
        private PamAuthNative pamAuth;

        public AsyncUnlockThread(DesktopHandler handler, long connectionId, long timeoutSec) {
            this.desktopHandler = handler;
            this.connectionId = connectionId;
            this.timeoutSec = timeoutSec;
        }

         /**
          * pamAuth is created only inside run, so stopping before that point does nothing and the
          * interrupt from the caller is what remains.
          */
         public void stopAuth() {
            if (pamAuth != null) {
                pamAuth.stop();
            }
        }

        /**
         * Exits without action unless the desktop is LOGGED, the screen is UNLOCKING and a session
         * exists.
         */
        @Override
        public void run() {
            if (desktopHandler == null) {
                return;
            }
            // Status is read without the handler's lock here; the final check below repeats it
            // under the lock.
            if (desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
                Session session = desktopHandler.getCurrentSession();
                ScreenLockStatus lockStatus = desktopHandler.screenLockStatus.get();
                // Authenticate only while the screen is unlocking and a session exists.
                if (lockStatus == ScreenLockStatus.SCREEN_UNLOCKING && session != null) {
                    long desktopId = desktopHandler.getDesktopId();
                    SsoHandler ssoHandler = SsoHandler.GetInstance();
                    pamAuth = new PamAuthNative(desktopHandler.getDesktopId());
                    try {
                        // pamAuthenticate blocks for up to timeoutSec. A false result or an
                        // exception leaves the screen state as it is.
                        if (ssoHandler.pamAuthenticate(desktopId, session, timeoutSec, pamAuth)) {
                            synchronized (desktopHandler) {
                                // Double-check the status before the next step
                                // especially if the desktop has already been disconnected
                                // and switched to an another connection.
                                if (connectionId == desktopHandler.getPrimaryConnectionId()) {
                                    // Unlocks only if nothing changed while PAM ran. For example,
                                    // a lock request in the meantime moves the state away from
                                    // UNLOCKING, and the unlock is skipped.
                                    if ((desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED)
                                            && (desktopHandler.screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKING)) {
                                        desktopHandler.lockScreen(false);
                                    }
                                    // The SSO entry is cleared after any success on the same
                                    // connection, even when the unlock itself was skipped because
                                    // the state changed.
                                    desktopHandler.cleanSSOEntry();
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to unlock for desktop " + desktopId + ": " + Utils.printExceptionStack(e));
                    }
                } else {
                    log.debug("Desktop " + desktopHandler.getDesktopId() + " isn't in unlocking status, AsyncUnlockThread skip to lock");
                }
            }
        }
    }
}
