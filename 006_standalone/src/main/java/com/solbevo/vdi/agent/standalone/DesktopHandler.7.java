package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopTimeoutEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.utility.DisplayTopology;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.NDC;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner
{
    // status of session connection, for notification
    public enum SessionEventType
    {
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

    /**
     * Seconds given to startDestroyDesktopTimer on a graceful logout: 2 on Mac, 15 elsewhere. If
     * the timer fires first, onDestroyDesktopTimeout forces the destroy.
     */
    private static final int DESTROY_DESKTOP_TIMEOUT_SECS = Utils.isMac() ? 2 : 15;

    private boolean isConsoleDesktop = false;
    private long desktopId;
    private String xdisplay;
    private String xauthority;

    private DesktopNotifyAgent notifyAgent;

    private Map<String, String> clientInfo;

    private Map<String, String> desktopEnvs = null;

        // standalone agent configuration
    private StandaloneAgentConfig config = null;
    private UEMNonPersistentConfig uemConfig = null;

    private Session session = null;
    private Session pendingReconnectSession = null;
    private Session expiredSession = null;
    private long primaryBlastConnectionId = -1;
    private int blastExternalPort = -1;
    private HelpdeskHandler helpdeskHandler = null;
    // timer to wait lock ack from client
    private LockAcknowledgeTimer lockAcknowledgeTimer = null;

    // states for agent
    public enum DesktopStatus {
        DESKTOP_INIT,  // the agent is starting
        DESKTOP_READY,  // the agent is started, waiting for the user login
        DESKTOP_LOGGED, // the user has logged in
        DESKTOP_UNLOGGING, // the user is logging out
        DESKTOP_END  // the desktop is deleted
    }
    /**
     * Atomic, so doLogoutDesktop can use getAndSet to detect a logout that is already in progress.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);


    public enum ScreenLockStatus {
        SCREEN_UNLOCKING,
        SCREEN_UNLOCKED,
        SCREEN_LOCKING,
        SCREEN_LOCKED
    }
    private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<ScreenLockStatus>(ScreenLockStatus.SCREEN_UNLOCKED);

    // queue for login and logout requests
    private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<DesktopRequestTask>();

    // on getting the timeout event, handle it in the state machine thread
    protected void processTimeoutEvent(DesktopTimeoutEvent event) throws Exception {
        Log_Debug(event.getEventType() + " happen");
        // These strings must match those built in pendingSessionExpired and onLockDesktopTimeout.
        // They are compared without regard to case.
        if (event.getEventType().equalsIgnoreCase("PendingSessionExpired")) {
            handlePendingSessionExpired();
        } else if (event.getEventType().equalsIgnoreCase("LockDesktopExpired")) {
            handleLockDesktopTimeout();
        } else {
            Log_Error("Unknown timeout event " + event.getEventType());
        }
    }

    public Session getCurrentSession() {
        return session;
    }

    // SessionTimerOwner functions
    public void activeSessionEnded() throws Exception {
        try {
            // Assumes session is non-null whenever the active session timer fires.
            if (session.getState().equalsIgnoreCase("ConnectPending")) {
                // the session is in pending state, don't disconnect the session
                Log_Debug("The current session is pending");
                return;
            }
            Log_Info("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID()  + " because the session ttl timer expired.");

            if (isClientConnected()) {
                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId, primaryBlastConnectionId,
                        BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
            }
        }
        finally {
            // Clears this thread's logging context even on the early return or an exception.
            NDC.pop();
            NDC.remove();
        }
    }

    public void disconnectedSessionEnded() throws Exception {
        try {
            // A non-numeric disconnect timeout makes parseInt throw NumberFormatException.
            if (session.getState().equalsIgnoreCase("Disconnected") && config.getDisconnectTimeout() != null) {
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                // -1 or any positive value logs off. 0 and other negatives leave the disconnected
                // session running.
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
     * Stops both the active and pending timers whatever mode is passed.
     */
    public void cancelSessionTimer(SessionTimer.Mode mode){
        stopActiveSessionTimer();
        stopPendingSessionTimer();
    }

    private void handlePendingSessionExpired() throws Exception {
        try {
            if (session != null) {
                // Pops in the finally block run whether or not anything was pushed here.
                NDC.push(session.context);
            }
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
            // check whether to start logoff session timer
            // this is for the pending steal case: the pending session is timeout
            if (pendingReconnectSession != null) {
                Log_Info("Pending reconnect session timeout.");
                if (config.getDisconnectTimeout() != null) {
                    int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                    int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
                    // The logoff timer covers only what is left after the pending wait. Example:
                    // disconnect 600 and pending 120 start a timer of 480.
                    if (disconnectTimeout > customerConfiguredPendingTimeout) {
                        int diffValue = disconnectTimeout - customerConfiguredPendingTimeout;
                        Log_Debug("As steal session fails, start a logoff timer with value: " + diffValue);
                        startLogoffSessionTimer(diffValue);
                    } else if (disconnectTimeout != 0 && disconnectTimeout <= customerConfiguredPendingTimeout) {
                        doLogoutDesktop(0, false);
                    }
                }

                // expiredSession keeps the failed steal attempt for the SESSION_PENDING_EXPIRED
                // notice below.
                expiredSession = pendingReconnectSession;
                pendingReconnectSession = null;
            } else {
                // With no steal attempt the primary session itself was pending. If a user already
                // logged in, log off and return without the expired notice.
                if (desktopStatus.get() != DesktopStatus.DESKTOP_READY) {
                    Log_Debug("The user has logged in when pending session timer expires, log off agent.");
                    doLogoutDesktop(0, false);
                    return;
                }
                // Status is READY here, so doLogoutDesktop skips the graceful branch that reads
                // session.
                expiredSession = session;
                session = null;
                Log_Info("Log off session if the start session timeout.");
                doLogoutDesktop(0, false);
            }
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

    public void pendingSessionExpired() throws Exception {
        // add it to event queue
        DesktopTimeoutEvent dte =  new DesktopTimeoutEvent("PendingSessionExpired", desktopId);
        submitEventTask(dte);
    }

    public void emptySessionTimerExpired() throws Exception {
        Log_Info("empty session timeout");
        try {
            stopEmptySessionTimer();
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
        Log_Error("Prepare desktop timeout");

        if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            // end the pending desktop
            doLogoutDesktop(0, true);

            // notify the desktopMonitor
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);

            // notify pending requests for login
            DesktopRequestTask requestTask = null;
            // Relies on cancelRequestTask removing the head task from requestQueue. Otherwise this
            // loop never ends.
            while ((requestTask = requestQueue.peek()) != null)
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                                    "Failed to prepare remote desktop");
        }
    }

    @Override
    public void onDestroyDesktopTimeout() throws Exception {
        Log_Error("Normal logoff desktop timeout, try to froce destroy desktop");

        // force destroy desktop
        doLogoutDesktop(0, true);
    }
    // handle the timeout on disconnect desktop, disconnect blast protocol now
    private void handleLockDesktopTimeout() throws Exception {
        Log_Error("Normal lock desktop timeout.");
        // force disconnect the desktop
        postPrimarySessionDisconnected();
    }

    @Override
    public void onLockDesktopTimeout() throws Exception {
        // add it to event queue
        DesktopTimeoutEvent dte = new DesktopTimeoutEvent("LockDesktopExpired", desktopId);
        submitEventTask(dte);
    }

    // LockAcknowledgeTimerOwner
    @Override
    public boolean CancelLockAcknowledgeTimer() {
        return stopLockAckTimer();
    }

    // externel API
    public synchronized boolean lockScreen(boolean  lock) {
        ScreenLockStatus currentStatus = screenLockStatus.get();
        Log_Debug("Going to " + (lock ? "locked" : "unlocked") + " screen, current status: " + currentStatus);

        if (lock) {
            stopAsyncUnlockThread(false);

            // send the message to desktop controller
            DesktopControllerIPCHandler.sendLockScreenRequest(desktopId);
            // Only an UNLOCKED screen moves to LOCKING. In any other state the lock request is
            // still sent, but the status and ack timer are left as they are.
            screenLockStatus.compareAndSet(ScreenLockStatus.SCREEN_UNLOCKED, ScreenLockStatus.SCREEN_LOCKING);
            if (screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKING) {
                // start the timer to wait for lock ack
                stopLockDesktopTimer();
                // If no lock ack arrives before this timer fires, LockDesktopExpired leads to
                // postPrimarySessionDisconnected.
                startLockDesktopTimer(8);
            }
        }
        else {
            DesktopControllerIPCHandler.sendUnlockScreenRequestRequest(desktopId);
            // Unlocking from UNLOCKED or UNLOCKING leaves the status unchanged.
            if (currentStatus == ScreenLockStatus.SCREEN_LOCKED || currentStatus == ScreenLockStatus.SCREEN_LOCKING)
                screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);
        }
        Log_Debug("Current status: " + screenLockStatus.get());
        return true;
    }

    // lock ack timeout, re-send the lock notification
    @Override
    public synchronized void ResendLockNotification() {
        // The ack timer has already been cancelled, so there is nothing to resend.
        if (lockAcknowledgeTimer == null)
            return;

        Log_Info("Lock ack timeout, re-send the lock notification message");
        // Resends only while the screen is locked and a session exists. Otherwise the retries
        // stop.
        if (isDesktopLocked() && session != null) {
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
        }
        else {
            stopLockAckTimer();
        }
    }


    @Override
    public void ssoAuthNotify() {}

    protected List<String> generateBlastWorkerParameters() {
        DisplayTopology dt = null;
        String language = null;
        // the language parameter passed to workerSession has a fixed format which is like "en_US.utf8"
        if (clientInfo != null && config.isLocaleSyncEnabled()) {
            language = clientInfo.get("Language");
            if ( ! StringUtils.isEmpty(language)) {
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
        // Display and Xauthority arguments are not passed on Mac.
        if (!Utils.isMac()) {
            params.add("-d");
            params.add(xdisplay);
            params.add("-a");
            params.add(xauthority);
        }

        String sslProtocols = config.getSslProtocols();
        // A null value omits the option. An empty string is still passed for -p, -c and -C, while
        // -T needs a non-empty value.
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

        if (!config.isSingletonMode()) {
            params.add("-v");
        }

        if (config.useIPv6()) {
            params.add("-w");
        }

        // The external port is passed only when positive. The default -1 omits it.
        if (blastExternalPort > 0){
            params.add("-e");
            params.add(String.valueOf(blastExternalPort));
        }

        if (config.isKeyringsEnabled()){
            // Certificate and key names are always passed together.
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
        // Moved into expiredSession for the SESSION_PENDING_STOP notice. A second call finds
        // nothing pending and sends no notice.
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
        long requestId = 0;
        // session must be non-null here.
        Log_Debug("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID() + " disconnect reason: " + reason);

        if (isClientConnected()) {
            BlastIPCHandler.sendTerminatetSessionRequest(requestId, desktopId, primaryBlastConnectionId, reason);
        }
        else {
            Log_Debug("The session " + session.getSessionID() + " already disconnected");
        }
    }

    // for disconnect timer expiration or logoff request
    public synchronized void doLogoutDesktop(int requestId, boolean isForce) {
        // INIT and END return before the status is switched to UNLOGGING. INIT sends the destroy
        // request directly.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            Log_Info("Desktop have already been destroyed");
            return;
        }
        else if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            Log_Info("End the pending desktop");
            endDesktop();

            DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
            return;
        }
        // getAndSet makes a second non-forced logout return early. A forced call runs the teardown
        // again.
        DesktopStatus currentStatus = desktopStatus.getAndSet(DesktopStatus.DESKTOP_UNLOGGING);
        if (currentStatus == DesktopStatus.DESKTOP_UNLOGGING && ! isForce) {
            Log_Info("Logout has been under processing");
            return;
        }

        stopLockDesktopTimer();

        // stop all session timers
        stopActiveSessionTimer();
        stopPendingSessionTimer();
        stopLogoffSessionTimer();

        // Clears the helpdesk state so it holds no display, user or client info from this session.
        if (config.isHelpDeskEnabled()) {
            helpdeskHandler.doLogoutDesktop();
            helpdeskHandler.setDisplay(null);
            helpdeskHandler.setUserName(null);
            helpdeskHandler.setClientInfo(null);
        }

        // Graceful path: only from LOGGED, not forced and not console. Blast is disconnected or
        // destroyed and the user logged out. The destroy timer forces the destroy if that stalls.
        if (currentStatus == DesktopStatus.DESKTOP_LOGGED && ! isForce && !isConsoleDesktop) {
            startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);

            // The control extension is deactivated only for app sessions with remote app support.
            if (session.isAppSession() && config.supportRemoteApp())
                controlExtension(false, primaryBlastConnectionId);

            controlScreenCastKeepalive(false, primaryBlastConnectionId);
            if (isClientConnected()) {
                doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_GENERIC_LOGOUT);
            }
            else {
                BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
                DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
            }
        }
        else {
            // Console desktops skip the Blast session teardown. On Mac a connected client is
            // disconnected first instead of the session being destroyed.
            if (currentStatus != DesktopStatus.DESKTOP_INIT && !isConsoleDesktop) {
                // Exclude the pending desktop.
                if(Utils.isMac()){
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

            // Mac never sends the destroy desktop request on this path.
            if (!Utils.isMac()){
                DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
            }
        }
    }

    // start or stop rdeSvc
    private void controlRdeServer(long connectionId, boolean trigger) {
        long requestId = 0;
        String name = "rdeSvc";
        String scriptStartRdeServer = config.getScriptStartRdeServer();
        List<String> params = new ArrayList<String>();

        // rdeSvc is never started or stopped for Wayland sessions.
        if ("wayland".equalsIgnoreCase(config.getDisplayEnv())){
            Log_Info("Wayland session detected, skipping rdeSvc");
            return;
        }
        if (scriptStartRdeServer == null || scriptStartRdeServer.isEmpty()) {
            Log_Warn("No rdeSvc script configured");
            return;
        }

        if (trigger) {
            String uemConfigFile = null;
            if (uemConfig != null)
                uemConfigFile = uemConfig.getUEMConfigFile();
            // A UEM config file takes precedence over the local block-screen-capture setting. Only
            // one of -c or -s is passed.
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
            // "0" means the SSO UI is never invoked for this user session.
            if (isSsoAvailable())
                params.add(Integer.toString(config.getCustomSsoTimeout()));
            else
                params.add("0"); // a special timeout value that we never invoke SSO UI for a user session

            Log_Debug("Start rdeSvc on desktop " + desktopId + ", connection " + connectionId + ", display " + xdisplay +
                    ", SSO timeout " + config.getCustomSsoTimeout());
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
        String name = "controlExtension";
        String scriptcontrolExtension = config.getScriptControlExtension();
        List<String> params = new ArrayList<String>();

        if (scriptcontrolExtension == null || scriptcontrolExtension.isEmpty()) {
            Log_Warn("No control extension script configured");
            return;
        }

        Log_Info("Start control extension script: " + scriptcontrolExtension + (activate ? ", activate" : ", deactivate") );
        params.add("-e");
        params.add(activate ? "true" : "false");
        DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name,scriptcontrolExtension, params, true, connectionId);
    }

    // Control the screen cast keepalive process for a Wayland session
    // The script is used to create, destroy or reuse an existing ScreenCast D-Bus
    // session for a Wayland user session
    private void controlScreenCastKeepalive(boolean activate, long connectionId){
        String name = "controlScreenCastKeepalive";
        String script = config.getScriptScreenCastKeepalive();

        // Only Wayland sessions use the ScreenCast keepalive. For other display environments, or
        // with no script configured, this does nothing.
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

    private void controlPrintServer(long connectionId, boolean trigger, boolean stopserver) {
        String name = "printSvc";
        String scriptStartPrintRedir = config.getScriptStartPrintRedir();
        List<String> params = new ArrayList<String>();

        if (!config.isPrinterRedirInstalled() || !config.isPrinterRedirEnabled(desktopId)) {
            Log_Debug("Printer redirection feature is not installed/enabled.");
            return;
        }

        if (StringUtils.isEmpty(scriptStartPrintRedir)) {
            Log_Error("No printer redirection startup script configured");
            return;
        }

        // printSvc is controlled only for a session with a user name, for both start and stop.
        if (session != null && session.userName != null) {
            params.add("-u");
            params.add(session.userName);
        } else {
            Log_Error("Failed to get session information to control printSvc");
            return;
        }

        // Singleton mode passes "vdi", otherwise "rdsh".
        if (config.isSingletonMode()) {
            params.add("-t");
            params.add("vdi");
        } else {
            params.add("-t");
            params.add("rdsh");
        }

        if (trigger) {
            // pass the connection id to the launcher script
            Log_Info("Start printer redirection server");
            // This changes the shared desktopEnvs map, so later process starts also see this
            // connection id. desktopEnvs must be non-null here.
            desktopEnvs.put("HZN_CONNECTION_ID", String.valueOf(connectionId));
            DesktopDaemonIPCHandler.sendStartProcessRequest(0L, desktopId, connectionId, name,
                    scriptStartPrintRedir, params, desktopEnvs, false);
        } else {
            Log_Info("Stop printer redirection server");
            // Without stopserver, a stop request only logs and leaves printSvc running.
            if (stopserver){
                DesktopDaemonIPCHandler.sendStopProcessRequest(0L, desktopId, connectionId, name, scriptStartPrintRedir);
            }
        }
    }

}
