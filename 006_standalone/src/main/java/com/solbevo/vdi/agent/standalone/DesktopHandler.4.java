package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.message.ConfigureSessionRequest;
import com.solbevo.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCHandler;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCRequestEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.utility.TimingProfiler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.mfwj.PropertyBag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

/**
 * Drives one desktop through its lifecycle. Blast, session recorder and JMS request events arrive
 * here, and request tasks are handled one at a time from the head of requestQueue.
 */
public class DesktopHandler implements
        SessionTimer.SessionTimerOwner,
        DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent,
        LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    
    private boolean isXdmcp = false;
    private long desktopId;
    
    private int tcpPort;
    private int udpPort;
    private DesktopNotifyAgent notifyAgent;
    private Map<String, String> clientInfo;
    
    private StandaloneAgentConfig config = null;
    private Session session = null;
    /**
     * Holds a reconnecting session until its primary Blast connection arrives, then replaces
     * session.
     */
    private Session pendingReconnectSession = null;

    /**
     * Stays -1 until the first primary Blast connection.
     */
    private long primaryBlastConnectionId = -1;
    private String sessionRecordingVAuthToken;

    private HelpdeskHandler helpdeskHandler = null;
    private CollabHandler collabHandler = null;
    
    /**
     * Atomic because status is read and set from event, task and unlock paths.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<>(DesktopStatus.DESKTOP_INIT);
    private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<>(ScreenLockStatus.SCREEN_UNLOCKED);

    private PropertyBag timingRoot = new PropertyBag();
    private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<>();
    
    public static enum SessionEventType {
        SESSION_CONNECTED, //Session connected
        SESSION_DISCONNECTED, //Session disconnected.
        SESSION_LOGIN, //Session login successfully, but no session connected.
        SESSION_END, //Session destroyed
        SESSION_PENDING, //Session blast extreme worker is ready but not connected
        SESSION_PENDING_EXPIRED,
        SESSION_PENDING_STOP,
        SESSION_SCREEN_LOCKED,
        SESSION_LOGON_TIMING_PROFILER
    }
    
    public void processConfigureSessionTask(ConfigureSessionTask task) throws Exception {
        ConfigureSessionRequest csr = (ConfigureSessionRequest) task.getJmsRequest();
        Log_Info("Process configure session task, preLaunch: " + csr.preLaunch);
        // The request's preLaunch flag is only logged. An existing session always leaves prelaunch
        // mode.
        if (session != null) {
            session.setPreLaunchSession(false);
            stopPreLaunchSessionTimer();

            completeRequestTask(task);
            return;
        }
        cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                "No session found, failed to handle ConfigureSession request");
    }

    public void processStoreSessionCertificateTask(StoreSessionCertificateTask task) {
        StoreSessionCertificateRequest scr = (StoreSessionCertificateRequest) task.getJmsRequest();
        Log_Info("Process store session certificate task, cert uuid: " + scr.cssoId);

        // The task is always completed, whether or not any SSO step runs here.
        if (isClientConnected() && isSsoAvailable()) {
            SsoHandler ssoHandler = SsoHandler.GetInstance();
            SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);

            if (authType != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
                completeRequestTask(task);
                return;
            }

            // Only LOGGED and READY act. In any other status the certificate is accepted with no
            // further step.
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

    protected void processBlastResponseEvent(BlastIPCResponseEvent event) {
        Log_Debug("Process blast response event: name=" + event.getName() + ", responseId=" + event.getResponseId() + ", result=" + event.getResult());
        // The task is only peeked here. It stays at the head until completeRequestTask or
        // cancelRequestTask handles it.
        DesktopRequestTask requestTask = requestQueue.peek();
        if (requestTask != null) {
            Log_Debug("Current pending request task: id=" + requestTask.getRequestId() + ", type=" + requestTask.getClass().getSimpleName());
        } else {
            Log_Warn("No pending request task in queue when processing Blast response");
        }
        
        if (!event.getResult()) {
            Log_Error("BlastServer failed to handle ipc request, request name: " + event.getName()
                    + ", error reason: " + event.getReason());

            // A failure cancels the head task only when the response id matches it. A failure for
            // any other request is logged and leaves the current task pending.
            boolean validTask = requestTask != null && event.getResponseId() == requestTask.getRequestId();

            // The max-sessions code is used only on Mac with a matching task. On other platforms a
            // matching task with the same reason is cancelled with a protocol failure.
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

    protected void processSessionReadyEvent(BlastIPCEvent event) {
        Log_Info("Session is ready now");

        tcpPort = event.getTcpPort();
        udpPort = event.getUdpPort();

        DesktopRequestTask requestTask = requestQueue.peek();
        // Only a StartSessionTask at the head is completed. For any other head task this event
        // just records the ports.
        if (requestTask instanceof StartSessionTask sst) {
            sst.protocolEnd = System.currentTimeMillis();
            startPendingSessionTimer();

            if (config.isHelpDeskEnabled() && desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
                // The tree is cleared so a previous start's breakdown is not reported again.
                // clientConnectWait is opened here and closed by the first primary connection.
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

            completeRequestTask(sst);
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING, this);
        }
    }

    protected void processRecordingSessionReadyEvent(BlastIPCEvent event) {
        Log_Info("Recording session is ready now.");
        SessionRecorderIPCHandler.sendPrepareSessionRecordingResponse(0, desktopId, event.getVauth(), event.getTcpPort());
    }

    protected void processSessionConnectedEvent(BlastIPCEvent event) {
        // This is read before the connection is recorded, so it is true only when no client was
        // connected before this event.
        boolean isFreshConnection = !isClientConnected();
        Log_Info("Blast worker with connectionId " + event.getConnectionId()
                + ", vauth " + Redact.renderID(event.getVauth())
                + " connected, is " + sessionTypeToString(event.getConnectionType()) + " session");

        // The recorder is told about every connection type, before the early return for
        // non-primary connections.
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
            // Non-primary connections return without touching timers, the session or
            // primaryBlastConnectionId. A recording connection is ignored silently.
            if (isCollaborationSession(event.getConnectionType())) {
                collabHandler.shadowSessionConnected(event.getConnectionId(), event.getVauth());
            } else if (!isRecordingSession(event.getConnectionType())) {
                Log_Warn("Unexpected blast connected event, connectionId: " + event.getConnectionId());
            }
            return;
        }

        createEnvironmentFile();
        
        // Stopping the logoff timer here means a reconnect within the disconnect timeout cancels
        // the pending logoff.
        stopPendingSessionTimer();
        stopLogoffSessionTimer();

        // On reconnect the pending session replaces the current one, keeping the original start
        // and first-connect times. session must already be set.
        if (pendingReconnectSession != null) {
            pendingReconnectSession.setStartTime(session.getStartTime());
            pendingReconnectSession.setFirstConnectTime(session.getFirstConnectTime());
            session = pendingReconnectSession;
            pendingReconnectSession = null;

            if (config.isHelpDeskEnabled()) {
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }
        } else {
            // Stored in seconds, for example 12345678 ms gives 12345.
            session.setFirstConnectTime(System.currentTimeMillis() / 1000);

            if (config.isHelpDeskEnabled()) {
                PropertyBag timingConnectWait = TimingProfiler.getBreakdown(timingRoot, "clientConnectWait");
                TimingProfiler.setEndTime(timingConnectWait);

                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setStartTime(timingLogon);
            }
        }

        // The old active timer is always stopped. A TTL of zero or less leaves no active timer
        // running.
        stopActiveSessionTimer();
        long ttl = session.getSessionTtl();
        if (ttl > 0) {
            startActiveSessionTimer(ttl);
        }

        // Set before the console-mode check, so it holds this id even if the connection is then
        // rejected.
        primaryBlastConnectionId = event.getConnectionId();

        Log_Debug("About to call PostConnection.sh: isFreshConnect(" + isFreshConnection +
            "), status(" + desktopStatus.get() + "), xdmcp(" + isXdmcp + ").");    
        // A refresh is requested only for the first connection to an XDMCP desktop that is READY
        // but not yet logged in.
        boolean needRefresh = (isFreshConnection && desktopStatus.get() == DesktopStatus.DESKTOP_READY && isXdmcp);
        runPostBlastConnectionScript(event.getConnectionId(), needRefresh);

        if (config.isConsoleMode()) {
            // If blanking fails, the session is rejected and the out-of-proc features, connected
            // notify and SSO steps are skipped.
            if (!runConsoleModeScript(true)) {
                Log_Error("Console mode script failed to blank the monitor, so disconnect the session.");
                doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_REJECTED);
                return;
            }
        }

        startOutProcFeatures(event.getConnectionId());

        // SESSION_CONNECTED is sent only if logon has already finished.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            session.setStateConnected();
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
        }

        if (session.isAppSession() && config.supportRemoteApp()) {
            stopEmptySessionTimer();
            stopPreLaunchSessionTimer();

            // The configured timeout is in minutes: 10 gives 600 seconds. Zero disables the
            // prelaunch timer.
            if (session.isPreLaunchSession() && config.getPreLaunchSessionTimeout() != 0) {
                startPreLaunchSessionTimer(config.getPreLaunchSessionTimeout() * 60);
            }

            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
                // A prelaunch session starts no application, but the extension is still set for
                // app sessions.
                if (!session.isPreLaunchSession()) {
                    launchApplication(session.applicationId, session.applicationExecutable,
                                      session.applicationArguments, primaryBlastConnectionId);
                }

                controlExtension(session.isAppSession(), primaryBlastConnectionId);
            }
        }

        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            controlScreenCastKeepalive(true, primaryBlastConnectionId);
        }

        // Once logged in, SSO only unlocks a locked screen. Before logon it sends session info for
        // any supported auth type. A send failure is logged, never thrown.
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

    private String generateSessionInfo() {
        JSONObject sessionInfo = new JSONObject();

        // Without clientInfo only the two time fields are written. A key missing from clientInfo
        // yields null, and org.json drops a key put with a null value.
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
                sessionInfo.put("ViewClient_" + item, clientInfo.get(item));
            }
            
            List<String> infoFilter2 = Arrays.asList(
                "Displays.Number",
                "Displays.SystemDpi",
                "Displays.Topology",
                "Displays.TopologyV2");
            for (String item : infoFilter2) {
                // The prefix is stripped, so "Displays.Number" becomes "ViewClient_Number".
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

            // Mapped by hand: "Mouse.NumButtons" becomes "ViewClient_Mouse_NumButtons".
            sessionInfo.put("ViewClient_Mouse_NumButtons", clientInfo.get("Mouse.NumButtons"));
            sessionInfo.put("ViewClient_Protocol", "BLAST");
        }

        // session must be non-null here. Both times are written as decimal strings.
        sessionInfo.put("BlastExtreme_PrimarySession_StartTime", String.valueOf(session.getConnectTime()));
        sessionInfo.put("BlastExtreme_PrimarySession_EndTime", String.valueOf(session.getDisconnectTime()));
        
        return sessionInfo.toString();
    }

    protected void processRecordingSessionInitialize(SessionRecorderIPCEvent ev) {
        Log_Info("processRecordingSessionInitialize");
    }

    protected void processRecordingMessageBox(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processRecordingMessageBox");
        // A message box is shown only in a logged-in desktop. Otherwise the recorder gets error
        // code 1.
        if (desktopStatus.get() != DesktopStatus.DESKTOP_LOGGED) {
            SessionRecorderIPCHandler.sendErrorResponse(0, "SessionRecorderMessageBox", 1);
            return;
        }

        List<String> params = new ArrayList<>();
        // The icon name becomes a lowercase option, for example "Info" becomes "--info".
        params.add("--" + ev.getMessageBoxIcon().toLowerCase());
        params.add("--text=" + ev.getMessageBoxText());
        params.add("--title=Horizon View Administrator");

        DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);
        SessionRecorderIPCHandler.sendSessionRecorderMessageBoxResponse(0, desktopId);
    }

    protected void processPrepareSessionRecordingSession(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processPrepareSessionRecordingSession");

        // A new vauth is generated for each recording session; it is revoked
        // when the recording session is terminated.
        sessionRecordingVAuthToken = Utils.generateRandomString(40);
        // The token is kept in a field so the session-info reply returns the same value. Each
        // prepare overwrites it.
        BlastIPCHandler.sendStartRecorderSessionRequest(0, desktopId, sessionRecordingVAuthToken, null, null);
    }

    protected void processGetRecordingSessionInfo(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processGetRecordingSessionInfo");

        String sessionInfo = generateSessionInfo();
        // The token is null if no recording session has been prepared yet.
        SessionRecorderIPCHandler.sendGetSessionInfoResponse(0, desktopId, sessionRecordingVAuthToken, "2", sessionInfo);
    }

    /**
     * Revokes the vauth and desktop id carried by the event. sessionRecordingVAuthToken itself is
     * left unchanged.
     */
    protected void processTerminateRecordingSession(SessionRecorderIPCRequestEvent ev) {
        Log_Info("processTerminateRecordingSession");

        // Revoke the vauth given to the SessionRecorder agent.
        BlastIPCHandler.sendRevokeVAuthRequest(0, ev.getDesktopId(), ev.getVauth());
    }

    protected void ProcessSessionRecorderResponse(SessionRecorderIPCResponseEvent ev) {
        Log_Info("ProcessSessionRecorderResponse");
    }

    private void postPrimarySessionDisconnected() {
        Log_Debug("postPrimarySessionDisconnected called, clientConnected=" + isClientConnected());
        
        // Nothing is done while another client connection remains.
        if (!isClientConnected()) {
            stopLockDesktopTimer();
            stopActiveSessionTimer();

            if (config.isConsoleMode()) {
                runConsoleModeScript(false);
            }

            notifyAgent.notifySessionEvent(SessionEventType.SESSION_DISCONNECTED, this);

            DisconnectSessionTask dst = null;
            DesktopRequestTask requestTask = requestQueue.peek();
            
            Log_Debug("Checking for pending DisconnectSessionTask, requestTask type: " + 
                    (requestTask != null ? requestTask.getClass().getSimpleName() : "null"));
            
            // Only a DisconnectSessionTask at the head is completed. Any other head task stays
            // queued.
            if (requestTask instanceof DisconnectSessionTask) {
                dst = (DisconnectSessionTask) requestTask;
                Log_Debug("Found DisconnectSessionTask: closeReason=" + dst.getCloseReason() +
                        " (value=" + dst.getCloseReason().getValue() + ")" +
                        ", originalReason=" + dst.getOriginalDisconnectReason() +
                        ", completing request task " + requestTask.getRequestId());
                completeRequestTask(requestTask);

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
            
            // The value is parsed on each disconnect, and a non-numeric value throws
            // NumberFormatException. -1 logs off now, 0 keeps the session, and a positive value
            // starts the logoff timer. Other negative values do nothing.
            if (config.getDisconnectTimeout() != null) {
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                Log_Info("Disconnect time out in the config file: " + config.getDisconnectTimeout());
                if (disconnectTimeout == -1) {
                    // A takeover by another client keeps the session for 1 minute instead of
                    // logging off.
                    if (dst != null && dst.getCloseReason() == BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT) {
                        Log_Info("Don't log off in stolen session scenario.");
                        startLogoffSessionTimer(1); // setting 1 minute for waiting for retakeover
                    } else {
                        Log_Debug("Log off immediately as broker setting.");
                        doLogoutDesktop(0, false);
                    }
                } else if (disconnectTimeout > 0) {
                    Log_Info("Log off agent while user logged in.");
                    startLogoffSessionTimer(disconnectTimeout);
                } else if (disconnectTimeout == 0) { //do nothing
                    Log_Debug("Do not log off after disconnect as broker setting.");
                }
            }
        } // end of !isClientConnected()
    }

    public static enum DesktopStatus {
        DESKTOP_INIT, //The desktop is in initialized state
        DESKTOP_READY, //The desktop is ready to log in
        DESKTOP_LOGGED, //The desktop is logged in
        DESKTOP_UNLOGGING, //The desktop is logging out
        DESKTOP_END  //The desktop is destroyed.
    }
    
    public static enum ScreenLockStatus {
        SCREEN_UNLOCKING, //Unlocking the desktop screen
        SCREEN_UNLOCKED, //The desktop is not LOGGED or the screen is unlocked.
        SCREEN_LOCKING, //Locking the desktop screen
        SCREEN_LOCKED //The desktop is locked.
    }
}
