package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.message.DisableRequest;
import com.solbevo.vdi.agent.common.message.DisconnectSessionRequest;
import com.solbevo.vdi.agent.common.message.KillSessionRequest;
import com.solbevo.vdi.agent.common.message.LockAcknowledgeRequest;
import com.solbevo.vdi.agent.common.message.LogoutSessionRequest;
import com.solbevo.vdi.agent.common.message.MessageBoxRequest;
import com.solbevo.vdi.agent.common.message.StartProcessRequest;
import com.solbevo.vdi.agent.common.message.StartSessionRequest;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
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
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.solbevo.vdi.agent.standalone.utility.UserSidUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the task requests for the single desktop identified by desktopId and owns at most one
 * active session plus one pending reconnect session. It also receives callbacks from the session,
 * desktop, SSO and lock acknowledge timers.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner,
      DesktopTimer.DesktopTimerOwner, SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {

   /**
    * Desktop lifecycle. Start session is refused while DESKTOP_UNLOGGING, goes through SSO session
    * info in DESKTOP_INIT, starts Blast directly in READY or LOGGED, and starts nothing in
    * DESKTOP_END.
    */
   public static enum DesktopStatus {
      DESKTOP_INIT, DESKTOP_READY, DESKTOP_LOGGED, DESKTOP_UNLOGGING, DESKTOP_END
   }

   /**
    * While SCREEN_LOCKING, a disconnect task for an already disconnected client is left open
    * instead of being completed.
    */
   public static enum ScreenLockStatus {
      SCREEN_UNLOCKING, SCREEN_UNLOCKED, SCREEN_LOCKING, SCREEN_LOCKED,
   }

   private static Logger log = Logger.getLogger(DesktopHandler.class);

   private long desktopId;
   private boolean isConsoleDesktop = false;

   private Map<String, String> clientInfo;
   private Map<String, String> policies;

   private StandaloneAgentConfig config = null;
   private Session session = null;
   private Session pendingReconnectSession = null;
   private long primaryBlastConnectionId = -1;
   private int blastExternalPort = -1;
   private String blastProtocolVAuthToken;
   private HelpdeskHandler helpdeskHandler = null;
   private CollabHandler collabHandler = null;
   private LockAcknowledgeTimer lockAcknowledgeTimer = null;
   /**
    * Set only by a disable request with reset "true", just before logging the desktop out.
    */
   private AtomicBoolean sessionDisabled = new AtomicBoolean(false);
   private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<>(DesktopStatus.DESKTOP_INIT);
   private AtomicReference<ScreenLockStatus> screenLockStatus = new AtomicReference<>(ScreenLockStatus.SCREEN_UNLOCKED);

   /**
    * A request ends in one of three ways. It creates a new session when none exists, turns into a
    * reconnect when the user and session type match the current session, or is cancelled with
    * AGENT_ERR_MAXSESSIONS.
    */
   public void processStartSessionTask(StartSessionTask request) throws Exception {
      Log_Info("Process start session task");
      if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING) {
         Log_Warn("Cancel start session request, because desktop is logging out.");
         cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_LOGOFF_IN_PROGRESS, null);
         return;
      }
      StartSessionRequest ssr = (StartSessionRequest) request.getJmsRequest();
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
            // Null values are printed as "null" so a missing value does not abort the dump.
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

      if (config.getUEMEnable()) {
         // Clean up any previous UEM config before initializing the policy for this session.
         cleanUEMConfig();
         // With endpoint VPN enabled, the broker-reported remote IP is used instead of the
         // client-reported IP.
         String endpointIP = ssr.clientInfo.get(config.getEndpointVPNEnable() ? "Broker_Remote_IP_Address" : "IP_Address");
         Log_Debug("The endpoint IP is " + endpointIP);
         String clientLocation = ssr.clientInfo.get("Broker_GatewayLocation");
         Log_Debug("The client location is " + clientLocation);
         String clientPlatform = ssr.clientInfo.get("Type");
         Log_Debug("The client platform is " + clientPlatform);
         // Short-circuit: createUEMConfig runs only if initUEMPolicy succeeded, and either failure
         // cancels the request before any session state changes.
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
            // Reusing the session context when it matches avoids a duplicated tag. Otherwise both
            // contexts are logged, e.g. "ctxA ctxB". The finally below pops this exactly once.
            if (session.context.equalsIgnoreCase(ssr.ndcContext)) {
               NDC.push(session.context);
            } else {
               NDC.push(session.context + " " + ssr.ndcContext);
            }
         }

         String ssrUserName = ssr.userName;
         int index = ssrUserName.indexOf("@");
         if (index != -1) {
            ssrUserName = ssrUserName.substring(0, index);
         }
         Log_Info("Start session for user: " + ssr.userName);

         if (config.isConsoleMode()) {
            runAutorandrScript(true);
         }

         if (collabHandler != null) {
            collabHandler.setAllowCollaboration(ssr.enableCollaboration);
         }

         request.scriptBegin = System.currentTimeMillis();

         if (session == null) {
            // Init a new session request.
            Log_Info("Creating new session for user:" + ssr.userName);

            // Update Persistent Disk Owner
            if (config.isSingletonMode() && config.getUseSVI()) {
               if (updatePersistentDiskOwner(ssrUserName)) {
                  Log_Info("Persistent disk handling succeeded!");
               } else {
                  Log_Error("Persistent disk handling failed!");
               }
            }

            policies = ssr.policies;
            clientInfo = ssr.clientInfo;

            String brokerDomainName = clientInfo.get("Broker_DomainName");
            // An empty or missing broker domain falls back to the configured domain.
            if (brokerDomainName == null || brokerDomainName.isEmpty()) {
               // Fall back to static config domain name.
               brokerDomainName = config.getDomain();
            }
            session = new Session(ssr.ndcContext, ssr.userDn, ssrUserName, ssr.userPassword, ssr.smartCardPin,
                  ssr.smartCardReader, brokerDomainName, ssr.connectionId, ssr.locationId, config.getServerDn(),
                  config.getProtocol(), ssr.sessionType, config.getProtocolPort(), ssr.brokeringEndpointId,
                  ssr.securityGatewayId, null, ssr.applicationId, ssr.applicationExecutable,
                  ssr.applicationArguments, ssr.hostPodId, ssr.isPreLaunch);
            session.setSessionTtl(ssr.sessionTtl);
            session.setClientInfo(
                  clientInfo.get("LoggedOn_Username"),
                  clientInfo.get("IP_Address"),
                  clientInfo.get("Client_Version"));
            session.setCertData(ssr.getCertSsoData());
            if (ssr.getV2SessionCtx() != null) {
               session.setV2SessionCtx(ssr.getV2SessionCtx());
            }
            if (ssr.isMqttRequest && ssr.getBrokerUserSid() != null) {
               session.setUserSID(ssr.getBrokerUserSid());
            }
            if (config.isConsoleMode()) {
               String userSid = UserSidUtils.getInstance().getSidByUserDn(ssr.userDn);
               UserSidUtils.getInstance().addUserEntry(userSid, ssrUserName, brokerDomainName);
            }
         } else if ((ssrUserName.equalsIgnoreCase(session.getLoggedinAsUser()) ||
               ssr.userName.equalsIgnoreCase(session.getLoggedinAsUser())) &&
               ssr.sessionType == session.getSessionType()) {
            policies = ssr.policies;
            clientInfo = ssr.clientInfo;

            String brokerDomainName = clientInfo.get("Broker_DomainName");
            if (brokerDomainName == null || brokerDomainName.isEmpty()) {
               // Fall back to static config domain name.
               brokerDomainName = config.getDomain();
            }
            // When a reconnect is already pending, the existing pending session object is kept.
            // Only the credentials and timers below are refreshed.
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
               pendingReconnectSession.setCertData(ssr.getCertSsoData());

               pendingReconnectSession.setLoggedinAsUser(session.getLoggedinAsUser());
               pendingReconnectSession.setLoggedinAsDomain(session.getLoggedinAsDomain());
               pendingReconnectSession.setStatePending();
               // Links the pending reconnect to the session it replaces.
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
            // Runs for both reconnect branches, so the live session always carries the newest
            // credentials. Stopping the pending and logoff timers keeps the session from ending
            // while the user reconnects.
            session.setSessionTtl(ssr.sessionTtl);
            session.password = ssr.userPassword;
            session.smartCardPIN = ssr.smartCardPin;
            session.setCertData(ssr.getCertSsoData());
            stopPendingSessionTimer();
            stopLogoffSessionTimer();
         } else {
            Log_Warn("Cannot create additional sessions, already have a session for: " + ssr.userName);
            cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            return;
         }

         Log_Info("Session for user: " + ssr.userName + ", have SSO cred: "
               + (SsoHandler.getSsoAuthType(session) != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT));

         isConsoleDesktop = false;

         // A client still attached to the previous connection has its out-of-process features
         // stopped before the new connection is set up.
         if (isClientConnected()) {
            stopOutProcFeatures(primaryBlastConnectionId);
         }

         request.scriptEnd = System.currentTimeMillis();

         // Only a positive port replaces the stored value. Otherwise the previous port, initially
         // -1, is kept.
         if (ssr.externalPort > 0) {
            log.debug("Blast external port is " + ssr.externalPort);
            blastExternalPort = ssr.externalPort;
         }

         // Generate a fresh protocol auth token for the Blast worker.
         blastProtocolVAuthToken = Utils.generateRandomString(40);

         updateClientInfoToEnvs();

         if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            // App sessions always need desktop configuration. Desktop sessions need it only when
            // an SSO desktop type is configured.
            boolean needConfigureDesktop = session.isAppSession() ? true : StringUtils.isNotEmpty(config.getSsoDesktopType());
            Map<String, String> params = new HashMap<>();
            String clientDpi = clientInfo.get("Displays.SystemDpi");
            // DPI parameters are sent only when the client reports a system DPI.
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
            updateWatermarkInfoToFile();

            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
               RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
               RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
            }

            request.protocolBegin = System.currentTimeMillis();

            String workerPath = config.getScriptStartBlastWorker();
            String displayToplogy = clientInfo == null ? null : clientInfo.get("Displays.Topology");
            BlastIPCHandler.sendStartSessionRequest(request.getRequestId(), desktopId,
                  blastProtocolVAuthToken, workerPath,
                  displayToplogy, generateBlastWorkerParameters());
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }

      // On macOS the DesktopReady event is simulated.
      if (Utils.isMac()) {
         log.info("Simulating DesktopReady event for mac");
         DesktopDaemonIPCEvent evt = new DesktopDaemonIPCEvent("DesktopReady", desktopId, null, null);
         processDesktopReadyEvent(evt);
      }
   }

   /**
    * With no collaboration handler, the task is cancelled with AGENT_ERR_FAILURE.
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

   public void processStartProcessTask(StartProcessTask task) throws Exception {
      StartProcessRequest spr = (StartProcessRequest) task.getJmsRequest();
      Log_Info("Process start process task");
      // The first start process on a pre-launched session turns it into a regular one and stops
      // its pre-launch timer. This assumes a session exists.
      if (session.isPreLaunchSession()) {
         session.setPreLaunchSession(false);
         stopPreLaunchSessionTimer();
      }

      launchApplication(spr.appId, spr.appExecutable, spr.appArguments, primaryBlastConnectionId);
      completeRequestTask(task);
   }

   public void processDisconnectSessionTask(DisconnectSessionTask task) throws Exception {
      DisconnectSessionRequest dsr = (DisconnectSessionRequest) task.getJmsRequest();
      Log_Info("Process disconnect session task");

      // The finally pops the NDC context on every path, including the early return after failed
      // session checks.
      try {

         if (!handleSessionChecks(task, dsr.sessionId, dsr.userDn)) {
            return;
         }

         Log_Info("Disconnect session for user: " + session.userName + " sessionId: " + session.getSessionID()
               + " disconnect reason: " + dsr.disconnectReason + " closeReason: " + task.getCloseReason()
               + " (value=" + task.getCloseReason().getValue() + ")" + " isMqttRequest: " + dsr.isMqttRequest);

         // With a client connected, the task is not completed here. The terminate request carries
         // the close reason, and the log notes that a SessionDisconnected response is awaited.
         if (isClientConnected()) {
            // Force disconnection of the blast session, passing on the close reason.
            Log_Debug("Sending Blast IPC terminate request with close reason: " + task.getCloseReason() + " (value="
                  + task.getCloseReason().getValue() + ") for connectionId: " + primaryBlastConnectionId);
            BlastIPCHandler.sendTerminatetSessionRequest(task.getRequestId(), desktopId, primaryBlastConnectionId,
                  task.getCloseReason());
            Log_Debug("Blast IPC terminate request sent successfully, request id: " + task.getRequestId()
                  + ", waiting for SessionDisconnected response...");
            return;
         }

         // Complete only when the screen is not in the middle of locking.
         if (screenLockStatus.get() != ScreenLockStatus.SCREEN_LOCKING) {
            Log_Info("The session " + dsr.sessionId + " already disconnected");
            completeRequestTask(task);
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   public void processLogoutSessionTask(LogoutSessionTask task) throws Exception {
      Log_Info("Process logout session task");
      try {
         LogoutSessionRequest lsr = (LogoutSessionRequest) task.getJmsRequest();

         if (!handleSessionChecks(task, lsr.sessionId, lsr.userDn)) {
            return;
         }

         // A locked desktop refuses logoff, and the message returned asks the user to unlock it
         // first.
         if (isDesktopLocked()) {
            Log_Info("Agent: " + config.getName() + " cannot be logged off because it is locked: " + lsr.sessionId);
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                  "The remote session cannot be logged off because it is locked. Please unlock the remote session and try again.");
            return;
         }

         // A disconnected session with a reconnect still pending has the pending session killed
         // before logout.
         if (session.getState().equalsIgnoreCase("Disconnected") && pendingReconnectSession != null
               && pendingReconnectSession.getState().equalsIgnoreCase("ConnectPending")) {
            killPendingSession();
         }

         Log_Info("Logout session for user: " + session.userName + " session: " + session.getSessionInfo());

         // The task is completed before logout begins. On macOS the logout is delegated to the
         // desktop controller.
         completeRequestTask(task);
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
    * Follows the same steps as logout but skips the lock check and always logs out through
    * doLogoutDesktop, including on macOS.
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

         completeRequestTask(task);
         doLogoutDesktop(task.getRequestId(), false);
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   public void processDisableAgentTask(DisableAgentTask task) throws Exception {
      Log_Info("Process disable agent task");
      DisableRequest dr = (DisableRequest) task.getJmsRequest();
      // Only a case-insensitive "true" triggers logout. A null reset value throws here.
      if (dr.reset.equalsIgnoreCase("true")) {
         Log_Info("Logout to handle the disable request with reset true");
         // Set before logout starts, so the logout path can see that the agent is being disabled.
         sessionDisabled.set(true);
         doLogoutDesktop(task.getRequestId(), false);
      }
   }

   public void processMessageBoxTask(MessageBoxTask task) throws Exception {
      MessageBoxRequest mbr = (MessageBoxRequest) task.getJmsRequest();
      Log_Info("Received Message Box Request:" + mbr);

      List<String> params = new ArrayList<String>();
      // The icon name becomes a lowercase zenity flag, e.g. "Warning" becomes "--warning".
      params.add("--" + mbr.icon.toLowerCase());
      params.add("--text=" + mbr.text);
      params.add("--title=Horizon View Administrator");
      DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);

      completeRequestTask(task);
   }

   /**
    * Synchronized so that checking the lock id and stopping the timer happen as one step.
    */
   public synchronized void processLockAcknowledgeTask(LockAcknowledgeTask task) throws Exception {
      LockAcknowledgeRequest lar = (LockAcknowledgeRequest) task.getJmsRequest();

      Log_Info("Receive lock ack with id: " + lar.lockId);

      if (lockAcknowledgeTimer != null) {
         String currentLockId = lockAcknowledgeTimer.getLockId();
         // An ack for an older lock id leaves the timer running. The task is still completed
         // either way.
         if (currentLockId.equals(lar.lockId)) {
            stopLockAckTimer();
         } else {
            Log_Info("Ack lock id is not same as current lock id: " + currentLockId
                  + ", continue to wait the lock ack");
         }
      }

      completeRequestTask(task);
   }

   /**
    * The lookup response is passed to the collaboration handler when one exists. The task is
    * completed in both cases.
    */
   public void processLookupAccountResponseTask(LookupAccountResponseTask task) throws Exception {
      if (collabHandler != null) {
         collabHandler.handleLookupAccountResponse(task.getMessage());
      } else {
         Log_Error("Collaboration doesn't exist.");
      }

      completeRequestTask(task);
   }
}
