package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.ShadowSession;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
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
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    private static Logger log = Logger.getLogger(DesktopHandler.class);
    public final static String BLAST_ACCOUNT = "hznblast";
    public final static String BLAST_GROUP = "hznblast";
    public final static int BLAST_VAUTH_TOKEN_LENGTH = 40;

    private static AtomicLong nextID = new AtomicLong();
    private boolean isUsed = false;
    private boolean isConsoleDesktop = false;
    private boolean isXdmcp = false;
    private long desktopId;
    private int retryDesktopCount = 0;
    private DesktopType desktopType;
    private String xdisplay;
    private String  xauthority;
    private String  ipcToken;
    private int tcpPort;
    private int udpPort;
    private Map<String, String> clientInfo;
    private Map<String, String> policies;
    private Map<String, String> desktopEnvs = null;
    private Map<String, String> recorderSessionInfo;

    private StandaloneAgentConfig config = null;
    private UEMNonPersistentConfig uemConfig = null;

    // Reference to Notification Handler and Notification Consumer
    private DesktopNotifyAgent notifyAgent;

    private static final String WATERMARK_FILE_PREFIX = "hzn_watermark.";
    private static final String  PRIMARY_SESSION_START_TIME = "BlastExtreme_PrimarySession_StartTime";
    private static final String  PRIMARY_SESSION_END_TIME = "BlastExtreme_PrimarySession_EndTime";
    private static final String  RECORDING_SESSION_DISPLAY_TOPOLOGY = "BlastExtreme_RecordingSession_DisplayTopology";

    /**
     * Blast session type codes. Any value other than 0, 1 or 2 is reported as "Unknown" and counts
     * as none of the three types.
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
    private Session pendingReconnectSession = null;
    private Session expiredSession = null;

    // Blast connection instance information
    private long primaryBlastConnectionId = -1;
    private int  blastExternalPort = -1;
    // VAuth tokens for the blast protocol and session recording connections
    private String blastProtocolVAuthToken;
    private String sessionRecordingVAuthToken;

    private HelpdeskHandler helpdeskHandler = null;
    private CollabHandler collabHandler = null;

    // Lock acknowledge reference
    private LockAcknowledgeTimer lockAcknowledgeTimer = null;

    // Session disabled
    private AtomicBoolean sessionDisabled = new AtomicBoolean(false);

    // whether current desktop status
    public enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END,
    }
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);

    // whether current screen lock status
    public enum ScreenLockStatus {
        SCREEN_UNLOCKING,
        SCREEN_UNLOCKED,
        SCREEN_LOCKING,
        SCREEN_LOCKED,
    }
    private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<ScreenLockStatus>(ScreenLockStatus.SCREEN_UNLOCKED);

    // Session and desktop timers
    private SessionTimer ttlTimer;
    private SessionTimer logoffTimer;
    private SessionTimer pendingSessionTimer;
    private SessionTimer prelaunchTimer;
    private SessionTimer emptySessionTimer;
    private DesktopTimer prepareDesktopTimer;
    private DesktopTimer destroyDesktopTimer;
    private DesktopTimer lockDesktopTimer;

    private Timer sharedSessionTimer = null;

    /**
     * The lock acknowledge timeout is in milliseconds: 30 * 1000 = 30 seconds.
     */
    private static final long LOCK_ACKNOWLEDGE_TIMEOUT = 30 * 1000;
    private static final long LOCK_ACKNOWLEDGE_RETRIES = 3;
    private static final int  DISCONNECT_GRACE_MINS = 1;
    private static final int  PREPARE_DESKTOP_TIMEOUT_SECS = 100;
    /**
     * Destroying a desktop is given 2 seconds on macOS and 15 seconds elsewhere.
     */
    private static final int  DESTROY_DESKTOP_TIMEOUT_SECS = Utils.isMac() ? 2: 15;
    private static final int  LOCK_DESKTOP_TIMEOUT_SECS = 8;
    private static final long PAM_AUTH_TIMEOUT_SECS = 60;

    private AsyncUnlockThread asyncUnlockThread = null;

    private PropertyBag timingRoot = new PropertyBag();

    // Set while a thread is draining the task queues
    private AtomicBoolean processQueue = new AtomicBoolean(false);
    private static String ENVIRONMENT_FILE_PATH = "/var/log/solbevo/Environment.txt";
    private static String screenLockStatusFile = "/var/solbevo/viewagent/screen/screenLockStatus";
    private static String desktopInfoFilePath = "/var/solbevo/hzn_desktop/";

    // queues of incoming request and event tasks
    private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<DesktopRequestTask>();
    private ConcurrentLinkedQueue<DesktopEventTask> eventQueue = new ConcurrentLinkedQueue<DesktopEventTask>();

    // session event type
    public enum SessionEventType {
        SESSION_CONNECTED,
        SESSION_DISCONNECTED,
        SESSION_LOGIN,
        SESSION_END,
        SESSION_PENDING,
        SESSION_PENDING_EXPIRED,
        SESSION_PENDING_STOP,
        SESSION_SCREEN_LOCKED,
        SESSION_LOGON_TIMING_PROFILER
    }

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
         * Matches a name against each type's display text, ignoring case. For example, "gnome"
         * gives DESKTOP_GNOME. A null, empty or unmatched name gives DESKTOP_UNKNOWN.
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

    public interface DesktopNotifyAgent {
        public void notifyAgentErrorResponse(String requestId, String sessionId, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage);
        public void notifyMqttAgentDisconnectErrorResponse(String id, String sessionId, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage);
        public void notifySessionEvent(SessionEventType eventType, DesktopHandler desktopHandle);
        public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler desktopHandle);
        public void notifyAgentCollabEvent(CollabHandler.CollaborationEventType eventType, CollabIPCEvent cntrl,CollabHandler collabHandler, ShadowSession shadowSession);
        public void notifyAgentLockedErrorResponse(String id, String sessionId, String errorMessage);
    }

    private void Log_Error(String msg) {
        log.error(Utils.logFormat(desktopId, msg));
    }

    private void Log_Warn(String msg) {
        log.warn(Utils.logFormat(desktopId, msg));
    }

    private void Log_Info(String msg) {
        log.info(Utils.logFormat(desktopId, msg));
    }

    /**
     * The level check avoids building the formatted message when debug logging is off.
     */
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
     * Records this handler's desktop id as a DESKTOPID property in the desktop id file.
     */
    private void logDesktopIdToFile()
    {
        String desktopIdFile = getDesktopIdFileName();
        try {
            File file = new File(desktopIdFile);
            // An existing file is kept, since createNewFile does not replace it. If the file
            // cannot be created or accessed, the id is not written.
            file.createNewFile();
        } catch(Exception e) {
            Log_Error("Failed to create or access file " + desktopIdFile + ": " +  e.getMessage());
            return;
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("DESKTOPID",String.valueOf(desktopId));
        updatePropertiesToFile(properties,desktopIdFile);
    }

    public DesktopHandler(DesktopNotifyAgent notifyAgent,
                          StandaloneAgentConfig config,
                          Timer sessionTimer) {
        // Ids come from a static counter shared by all handlers, so they are unique within the
        // process and start at 1.
        desktopId = nextID.incrementAndGet();
        this.notifyAgent = notifyAgent;
        this.config = config;
        this.sharedSessionTimer = sessionTimer;

        if (config.isHelpDeskEnabled()) {
            helpdeskHandler = new HelpdeskHandler();
        }

        // Collaboration needs both installation and enablement. When it is installed but not
        // enabled, the log reports it as disabled by Agent.
        if(config.isCollabInst() && config.isCollaborationEnabled()) {
            collabHandler = new CollabHandler(this, this.notifyAgent);
        } else {
            Log_Debug("Collaboration is" + (config.isCollabInst()? " disabled by Agent" : " not installed"));
        }

        // The desktop id file is written only on macOS.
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
     * A primary connection id of -1 means no client is connected.
     */
    public boolean isClientConnected(){
        return (primaryBlastConnectionId != -1);
    }

    public boolean isPrimarySession(long sessionType){
        return (sessionType == BLAST_SESSION_PRIMARY);
    }

    public boolean isCollaborationSession(long sessionType){
        return (sessionType == BLAST_SESSION_COLLABORATION);
    }

    public boolean isRecordingSession(long sessionType){
        return ( sessionType == BLAST_SESSION_RECORDING);
    }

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
            // Collaboration sessions are not reported to the session recorder.
            if ((isPrimarySession(sessionType) || isRecordingSession(sessionType))) {
                return true;
            }
            return false;
    }

    /**
     * Checks run in this order: installation, agent setting, then the broker-provided auth type.
     * The first failing check decides the result and is logged at debug level.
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

        SsoHandler.SSOAuthType ssoAuthType = SsoHandler.getSsoAuthType(this.session);
        if (ssoAuthType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT) {
            Log_Debug("SSO is disabled by broker.");
            return false;
        }

        // Certificate logon additionally requires TrueSSO to be installed. Other supported auth
        // types need only the checks above.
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
        // A session waiting to reconnect takes precedence over the current session. The result is
        // null only when both are null.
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
        // Returns null when no lock acknowledge timer is set.
        if (this.lockAcknowledgeTimer != null) {
            return this.lockAcknowledgeTimer.getLockId();
        }

        return null;
    }

    /**
     * If desktop screen is locked
     */
    public boolean isDesktopLocked() {
        // Only SCREEN_LOCKED counts as locked. The transitional SCREEN_LOCKING state does not.
        return (this.screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKED);
    }

    /**
     * Get Current timing profiler
     */
    public PropertyBag getTimingRoot() {
        return this.timingRoot;
    }

    /**
     * get the current desktop status
     */
    public DesktopStatus getDesktopStatus() {
        return desktopStatus.get();
    }

    public String getVAuthToken() {
        return blastProtocolVAuthToken;
    }

    public String getRecordingVauthToken() {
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
        // The prepare timer starts first, so the desktop is bounded by
        // PREPARE_DESKTOP_TIMEOUT_SECS (100 seconds) from the moment the handler starts.
        this.startPrepareDesktopTimer(PREPARE_DESKTOP_TIMEOUT_SECS);

        // In console mode, SSO info is sent to the daemon immediately with the "unsupport" value.
        if (config.isConsoleMode()) {
            DesktopDaemonIPCHandler.sendSsoInfo(0, desktopId, null, null, "unsupport", null);
        }

    }

    /**
     * Stop desktop handler and go away properly.
     */
    public void stop() {
        // Logout runs before the timers are stopped. The connection check below still uses the
        // primary connection id as it stands after logout.
        doLogoutDesktop(0, true);

        // Notify activeworker that we are logging out
        if (Utils.isMac() && isClientConnected()) {
            // notify activeworker that this is a final disconnect
            DesktopControllerIPCHandler.sendLogoutRequest(this.desktopId, true);

            // Gives the logout request a short 100 ms head start before teardown continues. An
            // interrupt only ends the wait early.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log_Debug("Interrupted while waiting for disconnect notification to reach BlastWorker");
            }
        }

        // Stop all timers.
        stopPrepareDesktopTimer();
        stopDestroyDesktopTimer();
        stopLockDesktopTimer();
        stopPreLaunchSessionTimer();
        stopPendingSessionTimer();
        stopActiveSessionTimer();
        stopLockAckTimer();
        stopLogoffSessionTimer();
        stopEmptySessionTimer();
    }

    protected void submitEventTask(DesktopEventTask event){
        Log_Debug("Submit event task");
        // Concurrent events bypass the queue and run immediately on the caller's thread, without
        // waiting for a pending request.
        if(!event.isConcurrent()){
            eventQueue.add(event);
            triggerProcessQueue();
        } else {
            processEventTask(event);
        }
    }

    /**
     * Queues a non-concurrent request behind any earlier ones and starts draining. A concurrent
     * request is processed directly on the caller's thread.
     */
    protected void submitRequestTask(DesktopRequestTask req){
        Log_Debug("Submit request task");
        if(!req.isConcurrent()){
            // The timer is started before the request is queued, so time spent waiting behind a
            // pending request counts against it. Concurrent requests skip both the timer and the
            // queue.
            req.startTimer(sharedSessionTimer);
            requestQueue.add(req);
            triggerProcessQueue();
        } else {
            processRequestTask(req);
        }
    }

    /**
     * Runs queued tasks on the calling thread until nothing runnable is left. Events and requests
     * are drained in the order described in the comments below.
     */
    protected void triggerProcessQueue(){

        // Only one thread drains the queues at a time. A caller that loses this compare-and-set
        // returns at once, so the thread already draining runs its task. The queue is always
        // drained on whichever submitting thread wins.
        synchronized (processQueue) {
            if(!processQueue.compareAndSet(false, true)){
                return;
            }
        }

        while(processQueue.get()){

            DesktopEventTask event = null;
            DesktopRequestTask request = null;

            synchronized (processQueue) {
                event = eventQueue.poll();
                // Requests are peeked, not polled, so the request being handled stays at the head.
                // While it is marked pending, later requests wait behind it.
                request = requestQueue.peek();
                // The emptiness check and clearing the flag share the lock used by the
                // compare-and-set above. A task added just before another thread's compare-and-set
                // is therefore either seen by this poll or picked up by a new drainer, so no task
                // is left stranded. The queue also stops when the only thing left is a request at
                // the head already marked pending.
                if(event == null && (request == null || request.isPending())){
                    processQueue.set(false);
                    return;
                }
            }

            // Events take priority over requests. Each pass runs one event if any is queued, and
            // events keep draining even while the head request is pending.
            if(event != null){
                processEventTask(event);
            } else {
                processRequestTask(request);
            }
        }
    }

    /**
     * Dispatches a request to its handler by its concrete task type. An unknown type is only
     * logged.
     */
    protected void processRequestTask(DesktopRequestTask req){
        // Marking the request pending before dispatch stops the drain loop from handing the same
        // head request out again.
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
            // Exceptions are logged and not rethrown, so a failing task does not escape into the
            // draining loop or the submitting thread.
            Log_Error("Failed to process jms request " + req + ", Error: " + Utils.printExceptionStack(ex));
        }
    }
}
