package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DisableAgentTask;
import com.solbevo.vdi.agent.standalone.desktopTask.KillSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.desktopTask.LogoutSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcConnectionMgr;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCHandler;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.TimingProfiler;
import com.solbevo.vdi.agent.standalone.utility.UserSidUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.mfwj.PropertyBag;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/*
 * This class instance maintains a Desktop's state. It has an associated session and blast connections.
 **/
// implements events to communicate with external system
public class DesktopHandler implements SsoHandler.SsoHandlerAgent, SessionTimer.SessionTimerOwner,
DesktopTimer.DesktopTimerOwner, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {

private boolean       isConsoleDesktop = false;
    private boolean        isXdmcp = false;

    private long desktopId;

    private String         xdisplay;
    private String         xauthority;
    private String         ipcToken;

    // the observer which receives the collected events
    private DesktopNotifyAgent notifyAgent;

    // client information of the connection
    private Map<String,String> clientInfo;

    // configuration parameters
    private StandaloneAgentConfig config = null;

    // session (connection) related objects
    private Session session = null;
    private Session pendingReconnectSession = null;
    /**
     * -1 means no primary blast connection. It is reset on primary disconnect.
     */
    private long primaryBlastConnectionId = -1;
    private String blastProtocolVAuthToken;

    // extensions
    private HelpdeskHandler helpdeskHandler = null;
    private CollabHandler   collabHandler   = null;

    /**
     * Moves from INIT to READY or LOGGED only through compareAndSet in processDesktopReadyEvent.
     * endDesktop sets END.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<> (DesktopStatus.DESKTOP_INIT);
    private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<> (ScreenLockStatus.SCREEN_UNLOCKED);

    // timing profiler used for timing the time for connecting
    private PropertyBag timingRoot = new PropertyBag();
    // desktop task
    private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<DesktopRequestTask>();

    public static enum ScreenLockStatus{
        SCREEN_UNLOCKING,
        SCREEN_UNLOCKED,
        SCREEN_LOCKING,
        SCREEN_LOCKED
    }

    // session endpoint events
    public static enum SessionEventType {
        SESSION_CONNECTED,
        SESSION_DISCONNECTED,
        SESSION_LOGIN,
        SESSION_END,
        SESSION_PENDING,
        SESSION_PENDING_EXPIRED,
        SESSION_PENDING_STOP,
        SESSION_SCREEN_LOCKED,
        SESSION_LOGON_TIMING_PROFILER,
    }

    public static enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END,
    }

	private void primarySessionDisconnected() {
        if (!isClientConnected()) {
            Log_Debug("The primary connection already disconneted");
            return;
        }

        // Copy the id before clearing it so stopOutProcFeatures still gets the connection that
        // went away. Once the field is -1, later disconnect events carrying the old id no longer
        // match the primary check in processSessionDisconnectedEvent.
        long connectionId = primaryBlastConnectionId;
        primaryBlastConnectionId = -1;
        deleteEnvironmentFile();
        stopOutProcFeatures(connectionId);

        // READY and UNLOGGING return early, so only the remaining states reach the session update
        // and the disconnect post below.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            // lock the desktop screen.
            lockScreen(true);
        } else if (desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
            /*
             * The user has not logged in yet: skip sending the disconnect message
             * and keep the desktop ready, waiting for a pending session.
             */
            startPendingSessionTimer();
            Log_Info("Skip sending disconnect message as the user is not logged in.");
            if (config.isConsoleMode()) {
                // run the console mode script for the disconnected state
                runConsoleModeScript(false);
            }
            return;
        } else if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING) {
            Log_Debug("Do logout desktop after blast session disconnected");
            // Request id 0 is used for the destroy request; then the desktop is logged out because
            // a logout was already under way.
            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
            DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
            return;
        }

        // Reached for DESKTOP_LOGGED after the lock request, and also for DESKTOP_INIT and
        // DESKTOP_END, which no branch above handles.
        if (session != null) {  // Endpoint based
            session.setStateDisconnected();
            // App sessions on an agent that supports remote apps keep no session record, so
            // empty-session handling is done here. The pre-launch flag is cleared on disconnect.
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
            postPrimarySessionDisconnected();
        }
	}

	//***///////////////////////////////////  process Blast(Connection) events  ///////////////////////////////////***//

    protected void processSessionDisconnectedEvent(BlastIPCEvent event) {
        Log_Info("Blast worker with connectionId " + event.getConnectionId() + ", vauth " +
                Redact.renderID(event.getVauth()) + " disconnected, is " +
                sessionTypeToString(event.getConnectionType()) + " session");

        Log_Debug("SessionDisconnected event details: primaryConnectionId=" + primaryBlastConnectionId +
                ", eventConnectionId=" + event.getConnectionId() +
                ", connectionType=" + event.getConnectionType());

        if (primaryBlastConnectionId == event.getConnectionId()) {
            Log_Debug("Primary session disconnect detected, processing cleanup...");

            // Step 1: finish shadow session anyway to perform required cleanup
            if (collabHandler != null) {
                collabHandler.endCollaboration();
                // The collaboration IPC connection is closed explicitly only when the GCOV_PREFIX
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
            // This notify runs for primary and recording connection types even when the id did not
            // match the primary. For a matched primary, out-of-proc features were already stopped
            // in primarySessionDisconnected.
            long notifyId = 0;
            String sessionInfo = generateSessionInfo();
            SessionRecorderIPCHandler.sendSessionDeletedNotify(notifyId, desktopId,
                    event.getConnectionId(),
                    event.getVauth(),
                    sessionInfo,
                    String.valueOf(event.getConnectionType()));
        }
    }

    protected void processSessionDestroyedEvent(BlastIPCEvent event) {
        Log_Info("The blast worker has been destroyed.");

        // Destroy events during logout or after the end are otherwise ignored. Only on Mac does a
        // destroy while unlogging finish the desktop.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            if (Utils.isMac() && DesktopStatus.DESKTOP_UNLOGGING == desktopStatus.get()) {
                Log_Info("End desktop on Mac after unlogging.");
                endDesktop();
            }
            return;
        }

        // A reconnect was pending and its worker failed. The pending session is always killed
        // after the timers are handled.
        if (pendingReconnectSession != null) {
            stopPendingSessionTimer();
            stopLogoffSessionTimer();

            Log_Info("Pending session failed for user: " + pendingReconnectSession.getUsername()
                    + " sessionId: " + pendingReconnectSession.getSessionID() + " on: "
                    + config.getName());

            if (config.getDisconnectTimeout() != null) {
                // Integer.parseInt throws NumberFormatException if the configured value is not a
                // plain integer.
                int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
                int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
                // The logoff timer gets the difference between the two timeouts. For example, 600
                // and 120 start a timer of 480. If the disconnect timeout is not larger and is
                // nonzero, the desktop is logged out at once. If it is zero, neither happens.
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

            killPendingSession();
        } else if (session != null && session.getState().equalsIgnoreCase("ConnectPending")) {
            // There is no pending reconnect, and the first connection never left ConnectPending,
            // so the whole desktop is logged out.
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
            Log_Info("Destroy desktop when BlastWorker failed in pending session case.");
            doLogoutDesktop(0, false);
        } else {    // Endpoint based
            // In any other case, a destroyed worker is handled like a primary disconnect. That
            // path returns early if no client is connected.
            primarySessionDisconnected();
        }
    }

    protected void processSessionRegainControlEvent(BlastIPCEvent event) {
        Log_Info("The blast worker has regained control.");
        // Regaining control is ignored once logout has started or the desktop has ended.
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {
            return;
        }

        if (collabHandler != null) {
            collabHandler.primarySessionRegainControl(true);
        }
    }
    //***///////////////////////////////////  process DesktopServer events  ///////////////////////////////////***//

    protected void processDesktopDaemonResponseEvent(DesktopDaemonIPCResponseEvent event) {
        Log_Debug("Process desktop server response event");
        // The head task is only inspected here. It leaves the queue when it is cancelled or
        // completed.
        DesktopRequestTask requestTask = requestQueue.peek();
        if (!event.getResult()) {

            // we have to close blast if the start desktop failed
            Log_Error("DesktopDeamon failed to handle ipc request, request name is " + event.getName() + ", error reason: " + event.getReason());
            // Failure while still in INIT tears the desktop down. The status becomes END only
            // after the logout request is sent.
            if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
                stopPrepareDesktopTimer();
                doLogoutDesktop(0, true);

                desktopStatus.set(DesktopStatus.DESKTOP_END);
                deleteEnvironmentFile();
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
                // session is cleared only after SESSION_END is sent, so observers handed this
                // handler can still read it.
                session = null;

                // cancel all tasks in queue
                while ((requestTask = requestQueue.peek()) != null) {
                    cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Failed to create desktop");
                }

            } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
                // A failed response cancels the head task only when its id matches. A response for
                // any other request is ignored.
                cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            }
        }
    }

    protected void processDesktopReadyEvent(DesktopDaemonIPCEvent event) {
        Log_Info("Desktop is ready now, display is " + event.getXDisplay());

        stopPrepareDesktopTimer();

        isConsoleDesktop = event.isConsoleDesktop();

        isXdmcp = event.isXdmcp();

        // A console desktop already has a logged-in user, so it skips READY.
        DesktopStatus currentStatus = isConsoleDesktop ? DesktopStatus.DESKTOP_LOGGED : DesktopStatus.DESKTOP_READY;
        // Only the INIT to READY/LOGGED transition is accepted. A ready event in any other state
        // is dropped here, although the prepare timer, isConsoleDesktop and isXdmcp have already
        // been updated above.
        if (!desktopStatus.compareAndSet(DesktopStatus.DESKTOP_INIT, currentStatus)) {
            Log_Error("Failed to set desktop status to ready, excepted: init, actual: " + desktopStatus.get());
            return;
        }

        xdisplay = event.getXDisplay();
        xauthority = event.getXAuth();

        if (clientInfo != null) {
            updateWatermarkInfoToFile();
        }

        if (isConsoleDesktop) {
            String userName = event.getUserName();
            String userDomain = event.getUserDomain();
            if (config.isHelpDeskEnabled()) {
                helpdeskHandler.setUserName(userName);
                // Drops the first character of the display name; for example, ":0" becomes "0".
                helpdeskHandler.setDisplay(xdisplay.substring(1));

                // Finish client logon timing.
                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setEndTime(timingLogon);
            }

            DesktopRequestTask requestTask = requestQueue.peek();
            // A console desktop allows one session, so a pending start request is rejected with
            // AGENT_ERR_MAXSESSIONS.
            if (requestTask instanceof StartSessionTask && requestTask.isPending()) {
                StartSessionTask sst = (StartSessionTask)requestTask;
                Log_Warn("Cannot create additional sessions, already have a console session for: " + userName);
                cancelRequestTask (sst, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            }

            String userDn = "";
            if (config.isVADCInstalled()) {
                //For vadc, we can only get uid from LinuxUtilities.GetUserUid()
                String userSid = LinuxUtilities.GetUserUid(userName);
                userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
            } else {
                userDn = UserSidUtils.getInstance().getUserDnByName(userName, userDomain);
            }

            Log_Info("Creating new console session");
            session = new Session("", userDn, userName, userDomain, "", "", config.getServerDn(), Protocol.CONSOLE,
                    SessionType.DESKTOP, 0, "", "", null, null);
            session.setStateConnected();
            Log_Debug("Console session created for user: " + userName + ", domain: " + userDomain);

            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

            if (config.isHelpDeskEnabled()) {
                // root end time for timing profiler
                TimingProfiler.setEndTime (timingRoot);
                if (!TimingProfiler.processTimings(timingRoot)) {
                    Log_Warn("Timing profiler processTimings maynot correct!");
                }
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }
        } else {
            // On Mac, no IPC token is taken or registered, and ipcToken keeps its previous value.
            if (!Utils.isMac()) {
                ipcToken = event.getToken();
                IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
                if (ipcConnectionMgr != null) {
                    ipcConnectionMgr.prepareClientMagic(desktopId, ipcToken);
                }
            }
            DesktopRequestTask requestTask = requestQueue.peek();
            if (requestTask instanceof StartSessionTask && requestTask.isPending()) {
                StartSessionTask sst = (StartSessionTask)requestTask;
                // The time is stamped in milliseconds just before the start request is sent to the
                // blast worker.
                sst.protocolBegin = System.currentTimeMillis();
                String workerPath = config.getScriptStartBlastWorker();
                Log_Debug("Invoking blast worker script at path " + workerPath);
                // When no client information has arrived, the topology is passed as null.
                String displayToplogy = clientInfo == null ? null : clientInfo.get("Displays.Topology");
                BlastIPCHandler.sendStartSessionRequest(sst.getRequestId(), desktopId, blastProtocolVAuthToken, workerPath, displayToplogy, generateBlastWorkerParameters());
            }
        }
    }

    /**
     * Every timer and the unlock thread are stopped before the status becomes DESKTOP_END and
     * before queued tasks are finished.
     */
    private void endDesktop() {
        cleanSSOEntry();

        stopPrepareDesktopTimer();
        stopDestroyDesktopTimer();
        stopLockDesktopTimer();
        stopPreLaunchSessionTimer();
        stopActiveSessionTimer();
        stopPendingSessionTimer();
        stopLogoffSessionTimer();
        stopEmptySessionTimer();
        stopAsyncUnlockThread(true);

        IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
        if (ipcConnectionMgr != null) {
            ipcConnectionMgr.destroyClientMagic(desktopId);
        }

        if (config.isHelpDeskEnabled()) {
            helpdeskHandler.setDisplay(null);
            helpdeskHandler.setUserName(null);
            helpdeskHandler.setClientInfo(null);
        }

        if (session != null) {
            // A logoff time is recorded only for sessions that got past ConnectPending.
            if (! session.getState().equalsIgnoreCase("ConnectPending")) {
                session.setLogoffTime();
            }
        }

        desktopStatus.set(DesktopStatus.DESKTOP_END);
        deleteEnvironmentFile();
        deleteScreenLockStatusFile();
        deleteDpiSyncInfoFile();
        deleteWatermarkInfoFile();
        if (Utils.isMac()) {
            deleteDesktopIdFile();
        }
        cleanUEMConfig();
        config.removeUEMAdapter(desktopId);
        if (collabHandler != null) {
            collabHandler.endCollaboration();
            if (System.getenv("GCOV_PREFIX") != null) {
                ipcConnectionMgr.closeConnection("SessionCollaboration", desktopId);
            }
        }

        notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
        session = null;

        // Only a logout, kill or disable task at the head counts as completed by the desktop
        // ending.
        DesktopRequestTask requestTask = requestQueue.peek();
        if (requestTask instanceof LogoutSessionTask ||
                requestTask instanceof KillSessionTask ||
                requestTask instanceof DisableAgentTask) {
            completeRequestTask(requestTask);
        }

        // As above, this drains the queue only because cancelRequestTask removes each head task.
        // Anything left behind a completed logout, kill or disable task fails with "Desktop have
        // logoff".
        while ((requestTask = requestQueue.peek()) != null) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Desktop have logoff");
        }
    }

    protected void processDesktopDestroyedEvent(DesktopDaemonIPCEvent event){
        Log_Debug("Desktop was destroyed now.");
        // A blast worker is destroyed only for non-console desktops that got past INIT. endDesktop
        // runs in every case.
        if (desktopStatus.get() != DesktopStatus.DESKTOP_INIT && !isConsoleDesktop) {
            // destroy the blast worker of a desktop that got past init.
            if (config.getDisplayEnv().equalsIgnoreCase("wayland") && isClientConnected()) {
                long connectionId = primaryBlastConnectionId;
                stopOutProcFeatures(connectionId);
            }

            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
        }

        endDesktop();
    }

    protected void processDesktopControllerResponseEvent(DesktopControllerIPCResponseEvent event){
        Log_Debug("Process desktop controller response event");
        DesktopRequestTask requestTask = requestQueue.peek();
        if (!event.getResult()) {
            Log_Error("DesktopController failed to handle ipc request, request name is " + event.getName() + ", error reason: " + event.getReason());
            // A failed LogoutDesktop forces a logout regardless of the queue. Other failures
            // cancel the head task only when the ids match.
            if (event.getName().equalsIgnoreCase("LogoutDesktop")) {
                doLogoutDesktop(0, true); // need force logoff
            } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
                cancelRequestTask (requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            }
        }
    }

}
