package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.DisconnectSessionRequest;
import com.solbevo.vdi.agent.common.message.KillSessionRequest;
import com.solbevo.vdi.agent.common.message.LockAcknowledgeRequest;
import com.solbevo.vdi.agent.common.message.LogoutSessionRequest;
import com.solbevo.vdi.agent.common.message.LookupAccountInfoResponse;
import com.solbevo.vdi.agent.common.message.MessageBoxRequest;
import com.solbevo.vdi.agent.common.message.StartSessionRequest;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopTimeoutEvent;
import com.solbevo.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCRequestEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCResponseEvent;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.NDC;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates one standalone desktop session: it dispatches IPC and timeout events to handlers and
 * keeps a FIFO of pending broker requests. It is also the owner for the session, desktop and
 * lock-acknowledge timers and for SSO.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner, SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    /**
     * DESKTOP_INIT is the starting state. Cancelling a start request while still in it also logs
     * the desktop out.
     */
    public static enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END
    };

    private DesktopNotifyAgent notifyAgent;
    private StandaloneAgentConfig config = null;
    private Session session = null;
    /**
     * Starts at -1 and is only read here for the timeout diagnostics log.
     */
    private long primaryBlastConnectionId = -1;
    /**
     * Held in an AtomicReference because the status is read from timeout and cancel paths as well
     * as event processing.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);

    /**
     * The head of this queue is treated as the request currently in progress. completeRequestTask
     * only dequeues a task that sits at the head.
     */
    private ConcurrentLinkedQueue< DesktopRequestTask > requestQueue = new ConcurrentLinkedQueue< DesktopRequestTask >();
    
    /**
     * Runs one event task. Any exception from a handler is logged and swallowed, so one bad event
     * never propagates to the caller that drains events.
     */
    protected void processEventTask(DesktopEventTask task) {
        try {
            // Each response class is tested before its event counterpart. If a response type is
            // also an instance of the event type, it still reaches the response handler;
            // reordering these branches would change that.
            if(task instanceof BlastIPCResponseEvent) {
                BlastIPCResponseEvent bre = (BlastIPCResponseEvent) task;
                Log_Debug("Processing BlastIPCResponseEvent: name=" + bre.getName() + ", responseId=" + bre.getResponseId());
                processBlastResponseEvent(bre);
            } else if(task instanceof BlastIPCEvent) {
                BlastIPCEvent bse = (BlastIPCEvent) task;
                String type = bse.getEventType();
                Log_Debug("Processing BlastIPCEvent: type=" + type + ", connectionId=" + bse.getConnectionId());

                // Event type names are matched case-insensitively. A null type throws here and
                // ends up in the catch below.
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
            // Unknown or failing events only produce a log line. No request is cancelled or
            // answered from here.
            Log_Error("Failed to process session event: " + Utils.printExceptionStack(e));
        }
    }

    /**
     * Called when a request's timer expires. The task is cancelled with a generic failure, and
     * then the queue is processed again so later requests are not blocked behind it.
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
        
        cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Request timeout");
        // Runs after cancelRequestTask, so the timed-out task has already left the queue when
        // processing resumes.
        triggerProcessQueue();
    }

    /**
     * Removes the task from any queue position, stops its timer and sends the matching error
     * response to the broker. Each request type has its own response path.
     */
    public synchronized void cancelRequestTask(DesktopRequestTask requestTask, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage) {
        Log_Debug("Cancel request "+requestTask.getRequestId());
        // A task missing from the queue is only logged. The timer is still stopped and the error
        // response is still sent.
        if(!requestQueue.remove(requestTask)) {
            Log_Error("The request "+requestTask.getRequestId() + "doesn't in request queue.");
        }
        requestTask.stopTimer();
        BrokerAgentRequest jmsRequest = requestTask.getJmsRequest();

        if(jmsRequest instanceof StartSessionRequest) {
            StartSessionRequest ssr = (StartSessionRequest)jmsRequest;
            notifyAgent.notifyAgentErrorResponse(ssr.jmsMessageId, ssr.id, errorCode, errorMessage);
            // A start request cancelled before the desktop left DESKTOP_INIT also tears the
            // desktop down. In later states the desktop is left running.
            if(desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
                doLogoutDesktop(0, false);
            }
        } else if(jmsRequest instanceof DisconnectSessionRequest) {
            DisconnectSessionRequest dsr = (DisconnectSessionRequest) jmsRequest;
            Log_Error("Canceling DisconnectSessionRequest: id="+dsr.id+", sessionId="+dsr.sessionId+", errorCode="+errorCode+", errorMessage="+errorMessage);
            // Disconnects that arrived over MQTT are answered on that channel using dspecId, and
            // all others by JMS message id.
            if (dsr.isMqttRequest) {
                notifyAgent.notifyMqttAgentDisconnectErrorResponse(dsr.id, dsr.dspecId, errorCode, errorMessage);
            } else {
                notifyAgent.notifyAgentErrorResponse(dsr.jmsMessageId, dsr.id, errorCode, errorMessage);
            }
        } else if(jmsRequest instanceof LogoutSessionRequest) { 
            LogoutSessionRequest lsr = (LogoutSessionRequest)jmsRequest;
            // While the desktop is locked, a failed logout gets the locked-specific response,
            // which carries the message but not errorCode.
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
            // Account lookup results are queued as requests too, so they are answered like the
            // other request types.
            LookupAccountInfoResponse lur = (LookupAccountInfoResponse) jmsRequest;
            notifyAgent.notifyAgentErrorResponse(lur.jmsMessageId, lur.id, errorCode, errorMessage);
        } else if (jmsRequest instanceof LockAcknowledgeRequest) {
            // Lock acknowledgements are internal and never get a broker response, not even on
            // failure.
            Log_Trace("Skip to cancel LockAcknowledgeRequest");
        } else {
            Log_Error("Failed to cancel jms request, unsupported message type received:"+jmsRequest);
        }
    }

    /**
     * Completes a task by request id rather than by object identity. The queue is advanced only
     * when the head carries that id.
     */
    public synchronized void completeRequestTask(DesktopRequestTask requestTask) {
        Log_Debug("Complete request task "+requestTask.getRequestId());
        requestTask.stopTimer();
        DesktopRequestTask currentTask = requestQueue.peek();
        // On a mismatch the queue is left unchanged, but the success response below is still sent
        // for requestTask.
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
     * Validates that the request targets this agent's current session. On every failure path the
     * task has already been cancelled with an error response before false is returned, so callers
     * must not cancel it again.
     */
    protected boolean handleSessionChecks(DesktopRequestTask task, String sessionId, String userDn) throws Exception {
        if (this.session == null) {
            Log_Warn("Agent: "+this.config.getName()+" does not have session: "+sessionId);
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Agent: "+this.config.getName()+" does not have session: "+sessionId);
            return false;
        }

        // Pushed only once a session exists, and not popped in this method. The warnings below are
        // logged under the session context.
        NDC.push(this.session.context);

        if (sessionId == null) {
            Log_Warn("sessionId missing from request");
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "sessionId missing from request");
            return false;
        }
        // Session ids are compared case-insensitively.
        if (!sessionId.equalsIgnoreCase(this.session.getSessionID())) {
            Log_Warn("sessionId mismatch! request sessionId:"+sessionId+" current session id:"+this.session.getSessionID());
            // A mismatched id gets the same error text as a missing session, so the broker cannot
            // tell the two cases apart.
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Agent: "+this.config.getName()+" does not have session: "+sessionId);
            return false;
        }

        // The user DN check applies only to non-console protocols. Console requests pass with any
        // userDn, including null.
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

    
}
