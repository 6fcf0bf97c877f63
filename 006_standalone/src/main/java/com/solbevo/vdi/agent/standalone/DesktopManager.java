/*
 * Routes broker requests and desktop IPC events to per-desktop DesktopHandler objects, and relays
 * those handlers' callbacks back to the agent as broker responses and notifications. Each handleX
 * method looks up the target handler in the shared concurrent queue desktopHandlers, by user DN,
 * session ID, GUID, lock ID or desktop ID. If none matches it replies with an error; otherwise it
 * wraps a task in DesktopTaskWrap and hands it to a fixed thread pool, whose worker passes it to
 * the handler's submitRequestTask or submitEventTask. start must run before submitted tasks can
 * execute, and after stop each submission is logged and dropped. In console mode a single console
 * desktop is created once the desktop daemon connects, and it is recreated after each session end,
 * up to ten times in a row until SESSION_CONNECTED or SESSION_PENDING resets the count.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.DesktopControlNotificationType;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.ShadowSession;
import com.solbevo.vdi.agent.common.message.AgentEventFactory;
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
import com.solbevo.vdi.agent.common.message.StartShadowSessionRequest;
import com.solbevo.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.solbevo.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DisableAgentTask;
import com.solbevo.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.KillSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LogoutSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.LookupAccountResponseTask;
import com.solbevo.vdi.agent.standalone.desktopTask.MessageBoxTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartProcessTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StartShadowSessionTask;
import com.solbevo.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCEvent;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCRequestEvent;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Each DesktopHandler created here receives this manager as its notifier, so the
 * DesktopNotifyAgent callbacks below are how handlers report responses, errors and session events
 * back to the agent.
 */
public class DesktopManager implements DesktopHandler.DesktopNotifyAgent {

   /**
    * Static so the nested DesktopTaskWrap can log without holding a reference to the manager.
    */
   private static Logger log = Logger.getLogger(DesktopManager.class);
   /**
    * Sent as the connect count in the state change for COLLAB_END, so the broker receives "0" when
    * a collaboration ends.
    */
   private final static int COLLAB_END_CONNECTED_CNT = 0;
   protected StandaloneAgent agent;
   protected StandaloneAgentConfig config;
   /**
    * Holds every live handler. The concurrent queue lets lookups iterate without locking while
    * handlers are added by start requests and removed on SESSION_END; its iterators are weakly
    * consistent, so a scan may or may not see a change made while it runs.
    */
   protected ConcurrentLinkedQueue<DesktopHandler> desktopHandlers = new ConcurrentLinkedQueue<>();
   /**
    * Null before start and after stop; start, stop and submitSessionTask touch it only while
    * holding this manager's monitor.
    */
   private ExecutorService threadsPool = null;
   /**
    * Set by handleDesktopDaemonConnected and cleared by handleDesktopDaemonLost; getConsoleDesktop
    * refuses to create a console desktop while it is false.
    */
   private boolean isDesktopDaemonReady = false;
   /**
    * Counts console desktop re-creations after session ends since the last connect or pending
    * event; SESSION_END compares it against 10.
    */
   private AtomicInteger retryConsole = new AtomicInteger();
   /**
    * One timer thread shared by every handler in every manager instance, because the field is
    * static; it is created when the class loads.
    */
   private static final Timer sharedSessionTimer = new Timer("Shared Timer for all sessions");

   public DesktopManager(StandaloneAgent agent) {
      this.agent = agent;
      // Caches the agent's config, so the agent must already have its config set when this
      // constructor runs.
      this.config = agent.config;
   }

   synchronized public void start() {
      log.info("Will now start Desktop Manager");
      // create a fixed thread pool, all the requests from broker is submitted to the threads in the pool.
      if (threadsPool == null) {
         // Pool size comes from getMaxSessionThreads; tasks for different desktops run in
         // parallel, and ordering of tasks for one desktop is left to the handler's own submit
         // methods.
         threadsPool = Executors.newFixedThreadPool(config.getMaxSessionThreads());
      }
   }

   synchronized public void stop() {
      log.info("Will now stop Desktop Manager");
      if (threadsPool != null) {
         // shutdown lets already queued tasks finish but accepts no new ones; submissions after
         // this land in submitSessionTask's RejectedExecutionException branch.
         threadsPool.shutdown();
         try {
            // Waits at most 10 seconds; the pool reference is cleared afterwards whether or not
            // all tasks have finished, and this method holds the monitor during the wait, so
            // submitSessionTask blocks until it returns.
            threadsPool.awaitTermination(10, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            log.warn("await termination of threads pool was interrupted. " + e.getMessage());
         }
         // With the pool cleared, later submissions are logged as "desktop manager stopped" and
         // dropped.
         threadsPool = null;
      }

      // Each handler is stopped first and then removed through the iterator, leaving the queue
      // empty for any later start.
      Iterator<DesktopHandler> iter = desktopHandlers.iterator();
      while (iter.hasNext()) {
         DesktopHandler handler = iter.next();
         handler.stop();
         iter.remove();
      }
   }

   /*
    * Objective: Find the desktop for the desktopId Input: desktopId to find Output: Existing desktop handler, if exists, else null
    * side effect: None
    */
   public DesktopHandler findDesktopById(long desktopId) {
      // Linear scan in insertion order; the first handler whose desktop ID matches wins, and null
      // means the ID is unknown.
      for (DesktopHandler handler : desktopHandlers) {
         if (handler.getDesktopId() == desktopId) {
            return handler;
         }
      }
      return null;
   }

   /*
    * Objective: Find the sessions to which clients are connected like blast Input: None Output: None side effect: None
    */
   public List<String> getConnectedSessionList() {
      // Supplies the session recorder's GetSessionList reply: desktop IDs as decimal strings for
      // handlers reporting a connected client. For example, connected desktops 3 and 7 give ["3",
      // "7"]; none connected gives an empty list.
      List<String> sessions = new ArrayList<>();
      for (DesktopHandler handler : desktopHandlers) {
         boolean blastConnected = handler.isClientConnected();
        
               if (blastConnected) {
                  sessions.add(Long.toString(handler.getDesktopId()));
               }
           
      }
      return sessions;
   }

   /*
    * Objective: This function finds the handler for the user DN Input: userDn: DN of the user used to logon Output: None side effect:
    * None
    */
   private DesktopHandler findDesktopByUser(String userDn) {
      // Only the current session is checked, not a pending one; the DN comparison is exact and
      // case-sensitive, and handlers without a current session are skipped.
      DesktopHandler matchedHandler = null;
      for (DesktopHandler handler : desktopHandlers) {
         Session session = handler.getCurrentSession();
         if (session != null && session.getUserDN().equals(userDn)) {
            matchedHandler = handler;
            break;
         }
      }
      return matchedHandler;
   }

   /*
    * Objective: It find the handler to which this lock-id belongs to Input: userDn: DN of the user used to logon lockId: LockId assigned to
    * the session Output: None side effect: None
    */
   private DesktopHandler findDesktopByUserDnAndLockId(String userDn, String lockId) {
      // Both the DN and the lock ID must match; a handler whose lock ID is null is skipped, so a
      // lock acknowledgement can only target a desktop that has issued a lock ID.
      DesktopHandler matchedHandler = null;
      for (DesktopHandler handler : desktopHandlers) {
         Session session = handler.getCurrentSession();
         if (session != null && session.getUserDN().equals(userDn)) {
            if (handler.getLockId() != null && handler.getLockId().equals(lockId)) {
               matchedHandler = handler;
               break;
            }
         }
      }
      return matchedHandler;
   }

   /*
    * Objective: find the handler that is handling the session Input: sessionId for which handler needs to be found Output: None side effect: None
    */
   public DesktopHandler findDesktopBySessionId(String sessionId) {
      // Session IDs are compared case-insensitively against the current session only; the first
      // match in queue order is returned.
      DesktopHandler matchedHandler = null;
      for (DesktopHandler handler : desktopHandlers) {
         Session session = handler.getCurrentSession();
         if (session != null && session.getSessionID().equalsIgnoreCase(sessionId)) {
            matchedHandler = handler;
            break;
         }
      }
      return matchedHandler;
   }

   /*
    * Objective: Find the handler of the session using SessionGuid. Input: sessionGuid for which handler is
    * required Output: None side effect: None
    */
   private DesktopHandler findDesktopByGuid(String sessionGuid) {
      // Used for shadow session starts; the GUID comparison is case-insensitive and only current
      // sessions are considered.
      DesktopHandler matchedHandler = null;
      for (DesktopHandler handler : desktopHandlers) {
         Session session = handler.getCurrentSession();
         if (session != null && session.getGuid().equalsIgnoreCase(sessionGuid)) {
            matchedHandler = handler;
            break;
         }
      }
      return matchedHandler;
   }

   @Override
   public void notifyAgentErrorResponse(String jmsMsgId, String id, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage) {
      // A non-empty text message takes precedence over the error code; null or an empty string
      // falls back to sending the code.
      if (errorMessage != null && !errorMessage.isEmpty()) {
         agent.sendErrorResponse(jmsMsgId, id, errorMessage);
      } else {
         agent.sendErrorResponse(jmsMsgId, id, errorCode);
      }
   }

   @Override
   public void notifyMqttAgentDisconnectErrorResponse(String id, String dspectId, AgentResponseCodes.AgentErrorCode errorCode, String errorMessage) {
      // StringUtils.isEmpty treats null and "" alike, so in either case the error code's toString
      // text becomes the message.
      agent.sendMqttDisconnectErrorResponse(id, dspectId, StringUtils.isEmpty(errorMessage) ? errorCode.toString() : errorMessage);
   }

   @Override
   public void notifyAgentLockedErrorResponse(String jmsMsgId, String id, String errorMessage) {
      agent.sendSessionLockedErrorResponse(jmsMsgId, id, errorMessage);
   }

   public void notifyAgentCollaborationStateChange(CollabHandler collaboration, long shadowSessionConnectCnt, boolean sessionEnded) {
      // The connect count is sent as a decimal string, together with the primary session of the
      // collaboration and whether the collaboration ended.
      agent.sendCollaborationStateChange(collaboration.getPrimarySession(), Long.toString(shadowSessionConnectCnt), sessionEnded);
   }

   /**
    * A response to broker after receiving a request. It may notify either a success or failure Input: request for which response is required, desktop
    * handler that will handle the request on the VDA Ouput: None side effect: None
    */
   @Override
   public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler handler) {
   	// Dispatches on the request's runtime type; each branch picks the MQTT or JMS reply form from
   	// isMqttRequest, and types without a branch are only logged.
   	if (request instanceof StartSessionRequest) {
         StartSessionRequest ssr = (StartSessionRequest) request;
         Map<String, String> certResp = null;

         // Cert SSO data is added only when the handler reports SSO available, the desktop is
         // READY or LOGGED, and the request carries cert data; otherwise certResp stays null and
         // the reply carries no certificate fields.
         if (handler.isSsoAvailable()) {
            if (handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_READY || handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_LOGGED)	{ 
               Map<String, String> certData = ssr.getCertSsoData();
               if (certData != null) {
                  try {
                     long desktopId = handler.getDesktopId();
                     // The logon context is keyed by desktop ID; the UUID stored with it is what
                     // handleStoreSessionCertificateRequest later matches against cssoId to route
                     // the issued certificate back to this desktop.
                     String csrContext = CertLogonUtils.getInstance().CreateLogonContext(desktopId, ssr.userDn, certData);
                     if (csrContext != null) {
                        certResp = new HashMap<String, String>();
                        certResp.put("CERTIFICATEPKCS10REQUEST", csrContext);
                        certResp.put("CERTIFICATESSOID", CertLogonUtils.getInstance().getUUID(desktopId));
                     }                     
                  } catch (Exception e) {
                     // A failure while creating the context does not fail the start; the reply is
                     // still sent, just without certificate data.
                     certResp = null;
                     log.error(Utils.logFormat(handler.getDesktopId(), "Failed to create cert logon context, error: " + Utils.printExceptionStack(e)));
                  }
               }
            }
         } 

         if (ssr.isMqttRequest) {
            // The MQTT reply also carries the request's V2 session context; both forms report the
            // handler's auth token and the work session's GUID.
            agent.sendMqttStartSessionResponse(ssr.id, handler.getVAuthToken(), handler.getWorkSession().getGuid(), certResp, ssr.getV2SessionCtx());
         } else {
         agent.sendStartSessionResponse(ssr.jmsMessageId, ssr.id, handler.getVAuthToken(), handler.getWorkSession().getGuid(), certResp);
         }

      } else if (request instanceof DisconnectSessionRequest) {
         DisconnectSessionRequest dsr = (DisconnectSessionRequest) request;
         if (dsr.isMqttRequest) {
            agent.sendMqttDisconnectSessionResponse(dsr.id, dsr.dspecId);
         } else {
            agent.sendDisconnectSessionResponse(dsr.jmsMessageId, dsr.id);
         }
      } else if (request instanceof LogoutSessionRequest) {
         LogoutSessionRequest lsr = (LogoutSessionRequest) request;
         agent.sendLogoutSessionResponse(lsr.jmsMessageId, lsr.id);

      } else if (request instanceof KillSessionRequest) {
         KillSessionRequest ksr = (KillSessionRequest) request;
        if(ksr.isMqttRequest) {
            agent.sendMqttKillSessionResponse(ksr.id, ksr.userDn, ksr.dSpecId);
         } else {
            agent.sendKillSessionResponse(ksr.jmsMessageId, ksr.id);
         }
      } else if (request instanceof MessageBoxRequest) {
         MessageBoxRequest mbr = (MessageBoxRequest) request;
         if (mbr.isMqttRequest) {
            agent.sendMqttMessageBoxResponse(mbr.id);
         } else {
            agent.sendMessageBoxResponse(mbr.jmsMessageId, mbr.id);
         }
      } else if (request instanceof StartProcessRequest) {
         StartProcessRequest spr = (StartProcessRequest) request;
         if (spr.isMqttRequest) {
            agent.sendSessionCommandsMqttResponse(spr.id, "STARTPROCESS");
         } else {
            agent.sendStartProcessResponse(spr.jmsMessageId, spr.id);
         }
      } else if (request instanceof ConfigureSessionRequest) {
         ConfigureSessionRequest csr = (ConfigureSessionRequest) request;
         agent.sendConfigureSessionResponse(csr.jmsMessageId, csr.id);
      } else if (request instanceof LookupAccountInfoResponse) {
         // there is no response to broker.

      } else if (request instanceof DisableRequest) {
         DisableRequest dr = (DisableRequest) request;
         // The disable reply is sent only once the agent is disabled and no handlers remain; while
         // any desktop is still present this call sends nothing.
         if (agent.isAgentDisabled() && desktopHandlers.size() == 0) {
            agent.sendDisableResponse(dr.jmsMessageId, dr.id);
         }
      } else if (request instanceof StartShadowSessionRequest) {
         StartShadowSessionRequest sssr = (StartShadowSessionRequest) request;
         CollabHandler collabHandler = handler.getCollabHandler();
         // The shadow session is found by the broker's user SID in this desktop's collaboration
         // handler; if it is absent the broker gets a text error instead of a shadow session
         // reply.
         ShadowSession shadowSession = collabHandler.getShadowSessionByUserSid(sssr.brokerUserSid);
         if (shadowSession != null) {
            agent.sendStartShadowSessionResponse(shadowSession, sssr.jmsMessageId, sssr.id, sssr.sessionGuid);
         } else {
            agent.sendErrorResponse(sssr.jmsMessageId, sssr.id, "Failed to get shadow session by user sid");
         }
      } else {
         log.error(Utils.logFormat(handler.getDesktopId(), "Unsupported message type received, request: " + request.toString()));
      }
   }

   /**
    * Update broker/agent when the desktop session event occurs.
    * <p>
    * It notifies broker when e.g., desktop's session was reconnected, disconnected, locked, or ended and removes the desktop's session from desktops.
    * <p>
    * It also prepares console desktop when the console desktop ends.
    *
    * @param eventType the type of desktop session event
    * @param desktopHandler desktop which generated the session event
    */
   @Override
   public void notifySessionEvent(DesktopHandler.SessionEventType eventType, DesktopHandler desktopHandler) {
      // Any exception from a notification is caught and logged with the desktop ID, so a failing
      // send does not propagate back into the handler that raised the event.
      try {
         switch (eventType) {
         case SESSION_CONNECTED:
            // Connect and disconnect events describe the current session, pending events the work
            // session, and expiry or stop events the expired session.
            agent.sendDesktopControlNotification(DesktopControlNotificationType.CONNECTED, desktopHandler.getCurrentSession());
            agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_CONNECTED, desktopHandler.getCurrentSession());
            
               // A successful connect resets the console retry counter so the next session end
               // gets a fresh run of ten re-creation attempts.
               if (config.isConsoleMode()) {
                  retryConsole.set(0);
            }
            break;
         case SESSION_DISCONNECTED:
            agent.sendDesktopControlNotification(DesktopControlNotificationType.DISCONNECTED, desktopHandler.getCurrentSession());
            agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_DISCONNECTED, desktopHandler.getCurrentSession());
            break;
         case SESSION_PENDING:
            agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_PENDING, desktopHandler.getWorkSession());
            agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_PENDING, desktopHandler.getWorkSession());
               // A pending session also counts as a working console desktop, so the retry counter
               // is reset here as well.
               if (config.isConsoleMode()) {
                  retryConsole.set(0);
               }
            break;
         case SESSION_PENDING_EXPIRED:
            agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_EXPIRED, desktopHandler.getExpiredSession());
            agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_PENDING_EXPIRED, desktopHandler.getExpiredSession());
            break;
         case SESSION_PENDING_STOP:
            // A pending session that is stopped is reported to the broker as an ordinary session
            // end, using the expired session.
            agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED, desktopHandler.getExpiredSession());
            agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_ENDED, desktopHandler.getExpiredSession());
            break;
         case SESSION_SCREEN_LOCKED:
            // The lock ID sent here is what the broker returns in a LockAcknowledgeRequest, which
            // findDesktopByUserDnAndLockId uses to find this desktop again.
            agent.sendLockNotification(desktopHandler.getCurrentSession(), desktopHandler.getLockId());
            break;
            case SESSION_LOGON_TIMING_PROFILER:
               // Sends the handler's logon timing data for the current session.
               agent.sendLogonTimingProfiler(desktopHandler.getCurrentSession(), desktopHandler.getTimingRoot());
               break;
         case SESSION_END:
            Session session = desktopHandler.getCurrentSession();
            // End events are sent only for a current session that has a user SID; without one only
            // a debug line is written, but the handler is still removed below.
            if (session != null && session.getUserSID() != null) {
               if(log.isDebugEnabled()) {
                  log.debug(Utils.logFormat(desktopHandler.getDesktopId(),
                        "Sending session end event for desktop, SID: " + Redact.renderID(session.getUserSID()) + " Domain: " + session.getDomainName()
                        + " User: " + session.getUsername() + " SessionType: " + session.getSessionType()));
               }
               
               // Both getUseSVI and the system property ngvcDebug.enable set to "true"
               // (parseBoolean is case-insensitive; a missing property defaults to "false")
               // suppress the end notifications.
               if (config.getUseSVI() && Boolean.parseBoolean(System.getProperty("ngvcDebug.enable", "false"))) {
                  log.info(Utils.logFormat(desktopHandler.getDesktopId(), "Agent is in NGVC debug mode, skip to send the AGENT_ENDED event."));
               } else {
               agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED, session);
               agent.sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_ENDED, session);
               }

            } else {
               if(log.isDebugEnabled()) {
                  log.debug(Utils.logFormat(desktopHandler.getDesktopId(), "The session of desktop is null, don't send the AGENT_ENDED event."));
               }
            }
            // Removal happens under this manager's monitor, the same lock getConsoleDesktop holds
            // while it scans and adds, so a console re-creation does not interleave with this
            // removal.
            synchronized (this) {
               desktopHandlers.remove(desktopHandler);
            }
            if (config.isConsoleMode()) {
               // getAndIncrement returns the old value, so counts 0 through 9 recreate the console
               // desktop. After ten ends with no connect or pending in between, the eleventh sees
               // 10, logs an error reporting 11 retries, and stops recreating.
               if (retryConsole.getAndIncrement() < 10) {
                  getConsoleDesktop();
               } else {
                  log.error("Failed to prepare console desktop, retry " + retryConsole.get() + " times");
               }
            }
            // Log cleanup runs after every session end except on macOS.
            if (!Utils.isMac())
               cleanLogFiles();
            break;
         default:
            log.error(Utils.logFormat(desktopHandler.getDesktopId(), "Unknow session event type " + eventType));
            break;
         }
      } catch (Exception e) {
         log.error(Utils.logFormat(desktopHandler.getDesktopId(), "Failed to notify session event, error: " + Utils.printExceptionStack(e)));
      }
   }

   /**
    * Update broker/agent when a collaboration event occurs.
    * <p>
    * It informs broker if user's account shall be looked up, if shadow user's data was modified (like added a new shadow user), or if Shadow session
    * ended.
    *
    * @param eventType the type of collaboration event
    * @param event Collaboration event
    * @param collabHandler desktop's collaboration handler
    * @param shadowSession the shadow session
    */
   @Override
   public void notifyAgentCollabEvent(CollabHandler.CollaborationEventType eventType, CollabIPCEvent event, CollabHandler collabHandler, ShadowSession shadowSession) {
      try {
         switch (eventType) {
         case COLLAB_LOOKUP_ACCOUNT_INFO:
            // Asks the broker to look up an account for the primary session; the message ID lets
            // the reply be matched when it comes back as a LookupAccountInfoResponse.
            agent.sendLookupAccountInfo(collabHandler.getPrimarySession(), event.getAccount(), event.getMsgId());
            break;
         case COLLAB_STATE_CHANGE:
            // State changes and added users both report the shadow session's current connect count
            // with the ended flag false.
            notifyAgentCollaborationStateChange(collabHandler, shadowSession.getConnectCnt(), false);
            break;
         case COLLAB_ADD_USER:
            notifyAgentCollaborationStateChange(collabHandler, shadowSession.getConnectCnt(), false);
            break;
         case COLLAB_END:
            // COLLAB_END sums shadow sessions over every desktop. Only when that total is zero is
            // the given collab handler's total cleared; for example, desktops holding 1 and 0
            // shadow sessions give 1, so nothing is cleared.
            int totalShadowSessionCount = 0;
            CollabHandler handler = null;

            for (DesktopHandler desktop : desktopHandlers) {
               handler = desktop.getCollabHandler();

               if (handler != null) {
                  totalShadowSessionCount += handler.getShadowSessionCount();
               }
               
            }

            if (totalShadowSessionCount == 0) {
               collabHandler.clearTotalShadowSessionCount();
            }

            // The end is always reported with a connect count of 0, whether or not the total was
            // cleared.
            notifyAgentCollaborationStateChange(collabHandler, COLLAB_END_CONNECTED_CNT, true);
            break;
         default:
            log.error(Utils.logFormat(collabHandler.getDesktopId(), "Unknow session event type " + eventType));
            break;
         }
      } catch (Exception e) {
         log.error(Utils.logFormat(collabHandler.getDesktopId(), "Failed to notify session event for collaboration, error: " + Utils.printExceptionStack(e)));
      }
   }

   /*
    * Objective: prepare list of sessions that this agent wants to report to broker Input: None Output: List of session, excluded end status side effect:
    * None
    */
   public List<Session> getSessions() {
      // Ended desktops are skipped. A desktop may contribute both a current and a pending session,
      // so the list can be longer than the number of handlers.
      List<Session> sessions = new ArrayList<>();
      for (DesktopHandler handler : desktopHandlers) {
         if (handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_END) {
            continue;
         }
         if (handler.getCurrentSession() != null) {
            sessions.add(handler.getCurrentSession());
         }
         if (handler.getPendingSession() != null) {
            sessions.add(handler.getPendingSession());
         }
      }
      return sessions;
   }

   /*
    * Objective: Return total desktops Input: None Output: the count of all desktop handlers side effect: None
    */
   public int getDesktopCount() {
      // ConcurrentLinkedQueue.size walks the whole queue and can be stale while handlers are added
      // or removed at the same time.
      int count = desktopHandlers.size();
      return count > 0 ? count : 0;
   }
   
   public long getLogonDesktopCount() {
      // Counts only desktops whose status is DESKTOP_LOGGED.
      return desktopHandlers.stream().filter(h -> h.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_LOGGED).count();
   }

   public long getActiveDesktopCount() {
      // A desktop is active when it is neither still initializing nor ended.
      return desktopHandlers.stream().filter(h -> h.getDesktopStatus() != DesktopHandler.DesktopStatus.DESKTOP_INIT && h.getDesktopStatus() != DesktopHandler.DesktopStatus.DESKTOP_END)
            .count();
   }

   /*
    * Objective: To check if the radia endpoint is in strorm status with respect to max-start session specified Input: None Output: None side effect: None
    */
   public boolean isStartStormStatus() {
      int initCount = 0;
      int loginingCount = 0;
      for (DesktopHandler handler : desktopHandlers) {
         // Desktops not yet marked used by a start request do not count toward the storm.
         if (!handler.isUsedDesktop()) 
            continue;
         if (handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_INIT) {
            initCount++;
         } else if (handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_READY) {
            loginingCount++;
         }
      }
      // INIT and READY desktops both count as sessions still starting. For example, with a
      // throttle of 3, one INIT and two READY desktops give 3 >= 3, so new starts are refused; a
      // throttle of 0 always reports a storm.
      return (initCount + loginingCount) >= config.getStartStormThrottle();
   }

   /*
    * Objective: This class is a wrapper for the message that a handler needs to handle Input: sessionHandler: handler that needs to handle the request
    * request: actual request that a handler needs to handle Output: None side effect: None
    */
   static class DesktopTaskWrap implements Runnable {
      DesktopHandler sessionHandler;
      DesktopRequestTask request = null;
      DesktopEventTask event = null;

      DesktopTaskWrap(DesktopHandler sessionHandler, DesktopRequestTask request) {
         this.sessionHandler = sessionHandler;
         this.request = request;
      }

      DesktopTaskWrap(DesktopHandler sessionHandler, DesktopEventTask event) {
         this.sessionHandler = sessionHandler;
         this.event = event;
      }

      @Override
      public void run() {
         try {
            // The two checks are independent, but since each constructor sets only one field, each
            // run forwards exactly one task.
            if (request != null) {
               sessionHandler.submitRequestTask(request);
            }

            if (event != null) {
               sessionHandler.submitEventTask(event);
            }
         } catch (Exception e) {
            // Any exception is logged with the desktop ID and swallowed, so the pool thread
            // survives and goes on to the next task.
            log.error(Utils.logFormat(sessionHandler.getDesktopId(), "Error handle the session request, error: " + Utils.printExceptionStack(e)));
         }
      }
   }

   /*
    * Objective: add the requests in the submit queue that are targeted for it Input: sessionHandler: handler that will handle request: request that needs
    * to be executed by the session handler Output: None side effect: None
    */
   public void submitSessionRequestTask(DesktopHandler sessionHandler, DesktopRequestTask request) {
      // Wraps a broker request task for the target handler and queues it on the pool.
      submitSessionTask(new DesktopTaskWrap(sessionHandler, request));
   }

   public void submitSessionEventTask(DesktopHandler sessionHandler, DesktopEventTask event) {
      // Wraps an IPC event task for the target handler and queues it on the pool.
      submitSessionTask(new DesktopTaskWrap(sessionHandler, event));
   }

   /**
    * Synchronized with start and stop so a submission never sees the pool between shutdown and the
    * reference being cleared.
    */
   synchronized public void submitSessionTask(DesktopTaskWrap task) {
      try {
         if (threadsPool != null) {
            threadsPool.execute(task);
         } else {
            log.warn("Failed to submit task to threads pool, the desktop manager stopped.");
         }
      } catch (RejectedExecutionException e) {
         // A rejection after shutdown is expected during stop and logged at info; any other
         // rejection is logged as an error. In both cases the task is dropped.
         if (threadsPool.isShutdown()) {
            log.info("Failed to submit task because the threads pool has shutdown.");
         } else {
            log.error("Failed to submit task to threads pool: " + Utils.printExceptionStack(e));
         }
      } catch (Exception e) {
         log.error("Failed to submit task to threads pool: " + Utils.printExceptionStack(e));
      }
   }

   /*
    * Objective: Start a session for the user, checking max sessions and start storm status Input: ssr: This is the request from Broker to start session Output: None side effect: None
    */
   protected void handleStartSession(StartSessionRequest ssr) {
      // A disabled agent refuses new sessions before any lookup or desktop creation is done.
      if (agent.isAgentDisabled()) {
         log.warn("Faild to start session, agent " + config.getName() + " is disabled.");
         agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_DISABLED);
         return;
      }
      // A user who already has a desktop reuses it; only users without one go through the
      // singleton and capacity checks below.
      DesktopHandler sessionHandler = findDesktopByUser(ssr.userDn);
      if (sessionHandler == null) {
         // Singleton mode bypasses the max-session and start-storm checks; console mode uses the
         // console desktop, otherwise the first handler already marked used is taken.
         if (config.isSingletonMode()) {
            if (config.isConsoleMode()) {
               sessionHandler = getConsoleDesktop();

               // getConsoleDesktop returns null when the daemon is not ready or the mode flags do
               // not allow a console desktop, and the start is refused with a text error.
               if (sessionHandler == null) {
                  String errmsg = "Failed to start " + ssr.sessionType + " session for user " + ssr.userName + ", the console session isn't ready.";
                  log.error(errmsg);
                  agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, errmsg);
                  return;
               }
            } else {
               Iterator<DesktopHandler> iterator = desktopHandlers.iterator();
               while(iterator.hasNext()) {
                  DesktopHandler handler = iterator.next();
               if (handler.isUsedDesktop()) {
                  sessionHandler = handler;
                  break;
               }
               }
            }
         } else {
            // The limit counts every handler in the queue, whatever its status, including ones not
            // yet logged on.
            if (desktopHandlers.size() >= config.getMaxSessions()) {
               log.error("Failed to start session for user " + ssr.userName + ", the desktop reachs max sessions.");
               agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS);
               return;
            } else if (isStartStormStatus()) {
               log.error("Failed to start session for user " + ssr.userName + ", the desktop is in start storm status.");
               // A requestTtl of -1 reports the general max-sessions code during a storm; any
               // other value reports the specific max-start-sessions code.
               if (ssr.requestTtl == -1) {
                  agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS);
               } else {
                  agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAX_STARTSESSIONS);
               }
               return;
            }
         }
         if (sessionHandler == null) {
            // The handler is started before it is added, so lookups only ever see started
            // handlers; this branch also covers singleton mode when no suitable handler was found.
            sessionHandler = new DesktopHandler(this, config, sharedSessionTimer);
            sessionHandler.start();
            desktopHandlers.add(sessionHandler);
         }
      } else { // there is already a session created for this user
         Session session = sessionHandler.getCurrentSession();
         // An existing desktop of a different session type is refused with a text error; the same
         // type, or no current session yet, falls through and submits the start to that desktop.
         if (session != null && session.getSessionType() != ssr.sessionType) {
            String errmsg = "Failed to start " + ssr.sessionType + " session for user " + ssr.userName + ", the " + session.getSessionType() +
                  " session already exist.";
            log.error(errmsg);
            agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, errmsg);
            return;
         }
      }

      // Marking the desktop used makes it count in isStartStormStatus and eligible for selection
      // in non-console singleton mode.
      if (!sessionHandler.isUsedDesktop()) {
         sessionHandler.setUsedDesktop();
      }
   
      StartSessionTask task = new StartSessionTask(sessionHandler, ssr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /* Objective: configure session
       Input: Configuration request to configure the session
      */
   protected void handleConfigureSession(ConfigureSessionRequest csr) {
      // Configuration, like session start, is refused while the agent is disabled.
      if (agent.isAgentDisabled()) {
         log.warn("Failed to configure session, agent " + config.getName() + " is disabled.");
         agent.sendErrorResponse(csr.jmsMessageId, csr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_DISABLED);
         return;
      }

      // The target is found by current session ID; an unknown session gets a text error reply.
      DesktopHandler desktopHandler = findDesktopBySessionId(csr.sessionId);
      if (desktopHandler == null) {
         log.error("Failed to start process, the session " + csr.sessionId + " doesn't exist.");
         agent.sendErrorResponse(csr.jmsMessageId, csr.id, "Failed to configure session because session doesn't exist.");
         return;
      }

      ConfigureSessionTask task = new ConfigureSessionTask(desktopHandler, csr);
      submitSessionRequestTask(desktopHandler, task);
   }

   /*
      Objective: Start the process of the user
      Input: Broker request to run process
   */
   protected void handleStartProcess(StartProcessRequest spr) {
      if (agent.isAgentDisabled()) {
         String message = "Failed to start process, agent " + config.getName() + " is disabled.";
         log.warn(message);
         // MQTT requests get the message text, while JMS requests get the disabled error code.
         if (spr.isMqttRequest) {
            agent.sendMqttErrorResponse(spr.id, message);
         } else {
         agent.sendErrorResponse(spr.jmsMessageId, spr.id, AgentResponseCodes.AgentErrorCode.AGENT_ERR_DISABLED);
         }
         return;
      }

      // The process is started in the session named by the request; when the session is unknown,
      // the error text includes the requested ID.
      DesktopHandler desktopHandler = findDesktopBySessionId(spr.sessionID);
      if (desktopHandler == null) {
         String message = "Failed to start process, the session " + spr.sessionID + " doesn't exist.";
         log.error(message);
         if (spr.isMqttRequest) {
            agent.sendMqttErrorResponse(spr.id, message);
         } else {
         agent.sendErrorResponse(spr.jmsMessageId, spr.id, message);
         }
         return;
      }

      StartProcessTask task = new StartProcessTask(desktopHandler, spr);
      submitSessionRequestTask(desktopHandler, task);
   }

   /*
    * Objective: Disconnect session Input: dsr: the request from broker to disconnect session Output: None side effect: None
    */
   protected void handleDisconnectSession(DisconnectSessionRequest dsr) {
      // No disabled check is made here, so disconnect, like kill, logout and lock acknowledge,
      // still runs while the agent is disabled.
      DesktopHandler sessionHandler = findDesktopBySessionId(dsr.sessionId);
      if (sessionHandler == null) {
         log.error("Failed to disconnect session, the session doesn't exist for user " + dsr.userDn);
            String errMsg = "The remote session cannot be disconnected because session doesn't exist.";
            // The MQTT error reply also carries the request's dspecId alongside the message text.
            if (dsr.isMqttRequest) {
               agent.sendMqttDisconnectErrorResponse(dsr.id, dsr.dspecId, errMsg);
            } else {
               agent.sendErrorResponse(dsr.jmsMessageId, dsr.id, errMsg);
            }
         
         return;
      }
      DisconnectSessionTask task = new DisconnectSessionTask(sessionHandler, dsr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /*
    * Objective: kill session Input: lsr: the request from broker to kill the user session Output: None side effect: None
    */
   protected void handleKillSession(KillSessionRequest lsr) throws Exception {
      // An unknown session ID gets a text error reply, in MQTT or JMS form.
      DesktopHandler sessionHandler = findDesktopBySessionId(lsr.sessionId);
      if (sessionHandler == null) {
         log.error("Failed to kill session, the session doesn't exist for user " + lsr.userDn);
         String errMsg = "The remote session cannot be killed because session doesn't exist.";
         if (lsr.isMqttRequest) {
            agent.sendMqttErrorResponse(lsr.id, errMsg);
         } else {
            agent.sendErrorResponse(lsr.jmsMessageId, lsr.id, errMsg);
         }
         return;
      }
      KillSessionTask task = new KillSessionTask(sessionHandler, lsr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /*
    * Objective: To send acknowledge to a locking laction Input: lar: request to send lock acknowledgement Output: None side effect: None
    */
   protected void handleLockAcknowledge(LockAcknowledgeRequest lar) throws Exception {
      // When no desktop matches the DN and lock ID pair, the acknowledgement is only logged; no
      // error reply goes to the broker.
      DesktopHandler sessionHandler = findDesktopByUserDnAndLockId(lar.userDn, lar.lockId);
      if (sessionHandler == null) {
         log.error("Failed to handle LockAcknowledge, the session doesn't exist for user " + lar.userDn);
         return;
      }
      LockAcknowledgeTask task = new LockAcknowledgeTask(sessionHandler, lar);
      submitSessionRequestTask(sessionHandler, task);
   }

   /*
    * Objective: logoff session Input: lsr: the request from broker to logoff the user session Output: None side effect: None
    */
   protected void handleLogoutSession(LogoutSessionRequest lsr) throws Exception {
      // Logout supports only the JMS reply form; an unknown session gets a text error reply.
      DesktopHandler sessionHandler = findDesktopBySessionId(lsr.sessionId);
      if (sessionHandler == null) {
         log.error("Failed to logout session, the session doesn't exist for user " + lsr.userDn);
         agent.sendErrorResponse(lsr.jmsMessageId, lsr.id, "The remote session cannot be logout because session doesn't exist.");
         return;
      }
      LogoutSessionTask task = new LogoutSessionTask(sessionHandler, lsr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /**
    * Handle Message Box request.
    * 
    * Show Message Box in desktop's session
    */
   public void handleMessageBox(MessageBoxRequest mbr) throws Exception {
      log.info("Received Message Box Request:" + mbr);
      // A broadcast submits one task per desktop, skipping ended desktops and desktops with
      // neither a current nor a pending session; if none qualify, nothing is sent and no error is
      // returned.
      if (mbr.broadcastAllSesions) {
         for (DesktopHandler sessionHandler : desktopHandlers) {
            if (sessionHandler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_END) {
               continue;
            }
            if (sessionHandler.getCurrentSession() == null && sessionHandler.getPendingSession() == null) {
               continue;
            }
            MessageBoxTask task = new MessageBoxTask(sessionHandler, mbr);
            submitSessionRequestTask(sessionHandler, task);
         }
      } else {
         // A targeted message box needs a matching current session ID; otherwise an error reply is
         // sent in the request's transport form.
         DesktopHandler sessionHandler = findDesktopBySessionId(mbr.sessionId);
         if (sessionHandler == null) {
            log.error("Failed to handle message box request, the session Id " + mbr.sessionId + " doesn't exist");
            String errMsg = "Failed to handle message box request because session doesn't exist.";
            if (mbr.isMqttRequest) {
               agent.sendMqttErrorResponse(mbr.id, errMsg);
            } else {
               agent.sendErrorResponse(mbr.jmsMessageId, mbr.id, errMsg);
            }
            return;
         }

         MessageBoxTask task = new MessageBoxTask(sessionHandler, mbr);
         submitSessionRequestTask(sessionHandler, task);
      }
   }

   /**
    * Store session certificate.
    * 
    * Store session certificate in desktop's session
    */
   public void handleStoreSessionCertificateRequest(StoreSessionCertificateRequest scr) throws Exception {
      // Trace level logs the full request. At other levels the regex replaces everything after
      // "certificate:" up to the end of that line, so "id:7 certificate:ABC" becomes "id:7
      // certificate:******".
      if (log.isTraceEnabled()) {
         log.trace("Received Store Session Certificate Request:" + scr.toString());
      } else {
         String scrLog = scr.toString().replaceAll("(certificate:)(.*)", "$1******");
         log.debug("Received Store Session Certificate Request:" + scrLog);
      }
      try {
         log.info("CertLogonUtils.getInstance().StoreCertificate");
         // store certificate for cert logon
         CertLogonUtils.getInstance().StoreCertificate(scr.cssoCert, scr.cssoId);

      } catch (Exception e) {
         log.error("Store certificate error: " + Utils.printExceptionStack(e));
      }
      
      // store certificate in desktop's certificate store
      for (DesktopHandler handler : desktopHandlers) {
         // The first desktop whose cert-logon UUID equals cssoId gets the certificate; if none
         // matches, the certificate is stored only through CertLogonUtils.
         String certId = CertLogonUtils.getInstance().getUUID(handler.getDesktopId());
         if (StringUtils.equals(certId, scr.cssoId)) {
            StoreSessionCertificateTask task = new StoreSessionCertificateTask(handler, scr);
            submitSessionRequestTask(handler, task);
            break;
         }
      }

      // send response to broker
      if (scr.isMqttRequest) {
         agent.sendMqttStoreSessionCertificateResponse(scr.cssoId);
      } else {
      agent.sendStoreSessionCertificateResponse(scr.jmsMessageId);
      }
   }

   /*
    * Objective: handle lookup account response Input: lookup account information request Output: None side effect: None
    */
   protected void handleLookupAccountResponse(LookupAccountInfoResponse lkr) {
      // The lookup result is handed to the desktop whose current session ID matches; an unknown
      // session gets a text error reply.
      DesktopHandler sessionHandler = findDesktopBySessionId(lkr.sessionId);
      if (sessionHandler == null) {
         log.error("LookupAccountResponse error due to not find session " + lkr.sessionId);
         agent.sendErrorResponse(lkr.jmsMessageId, lkr.id, "Failed to handle LookupAccountInfoResponse because session doesn't exist.");
         return;
      }
      LookupAccountResponseTask task = new LookupAccountResponseTask(sessionHandler, lkr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /* Objective: start shadow session for collaboration
    * Input: Start shadow session request
    * Output: None
   */
   public void handleStartShadowSessionRequest(StartShadowSessionRequest sssr) {
      // The GUID is redacted in the log line; an unknown GUID gets a text error reply.
      DesktopHandler sessionHandler = findDesktopByGuid(sssr.sessionGuid);
      if (sessionHandler == null) {
         log.error("Failed to start shadow session, the session with guid " + Redact.renderID(sssr.sessionGuid) + " doesn't exist");
         agent.sendErrorResponse(sssr.jmsMessageId, sssr.id, "Failed to start shadow session because session doesn't exist.");
         return;
      }
      StartShadowSessionTask task = new StartShadowSessionTask(sessionHandler, sssr);
      submitSessionRequestTask(sessionHandler, task);
   }

   /*
    * Objective: Submit a disable task to every desktop Input: request for which response is required Output: None side effect: None
    */
   public void handleDisableRequest(DisableRequest dr) throws Exception {
      // One disable task per existing desktop; with no desktops nothing is submitted here, and the
      // reply depends on the DisableRequest branch of notifyAgentResponse.
      for (DesktopHandler handler : desktopHandlers) {
         DisableAgentTask task = new DisableAgentTask(handler, dr);
         submitSessionRequestTask(handler, task);
      }
   }

   /*
    * Objective: If blast is lost, the session manager needs to remove the state from all the sessions Input: None Output: None side effect: None
    */
   public void handleBlastServerLost() {
      // Each desktop is sent a SessionDestroyed event built here, with 0 and null for the
      // remaining fields, so it is processed like an event arriving from the Blast server.
      for (DesktopHandler handler : desktopHandlers) {
         DesktopEventTask event = new BlastIPCEvent("SessionDestroyed", handler.getDesktopId(), 0, null);
         submitSessionEventTask(handler, event);
      }
   }

   /*
    * Objective: Get the desktop to used as console Input: None Output: None side effect: None
    */
   synchronized public DesktopHandler getConsoleDesktop() {
      // Requires singleton mode, console mode and a ready daemon, in that order; any failed check
      // logs an error and returns null.
      if (!config.isSingletonMode()) {
         log.error("Failed to get console desktop, agent isn't in singleton mode");
         return null;
      }
      if (!config.isConsoleMode()) {
         log.error("Failed to get console desktop, agent isn't in console mode");
         return null;
      }
      if (!isDesktopDaemonReady) {
         log.error("Failed to get console desktop, desktop deamon isn't ready");
         return null;
      }

      // check if console desktop has been prepared
      for (DesktopHandler handler : desktopHandlers) {
         // The first singleton-mode handler that has not ended is reused, so repeated calls return
         // the same console desktop.
         if (!handler.isSingletonMode() || handler.getDesktopStatus() == DesktopHandler.DesktopStatus.DESKTOP_END) {
            continue;
         }
         return handler;
      }

      // No usable console desktop exists, so one is started and added. The method's lock keeps
      // concurrent callers, such as a session end and a start request, from creating two.
      DesktopHandler handler = new DesktopHandler(this, config, sharedSessionTimer);
      handler.start();
      desktopHandlers.add(handler);
      return handler;
   }

   /**
    * If endpoint is in console mode, start to prepare console desktop.
    */
   public void handleDesktopDaemonConnected() {
      // The flag must be set before getConsoleDesktop runs, since that method refuses to create a
      // desktop while it is false.
      isDesktopDaemonReady = true;
      if (config.isConsoleMode()) {
         getConsoleDesktop();
      }
   }

   /**
    * When the desktop daemon is lost, notifies all desktops that they were destroyed.
    */
   public void handleDesktopDaemonLost() {
      // Clearing the flag first stops getConsoleDesktop from creating a console desktop while the
      // existing desktops are being torn down.
      isDesktopDaemonReady = false;

      for (DesktopHandler handler : desktopHandlers) {
         // Each desktop receives a DesktopDestroyed event through the pool, just as if the daemon
         // had reported the destruction itself.
         DesktopDaemonIPCEvent event = new DesktopDaemonIPCEvent("DesktopDestroyed", handler.getDesktopId(), null, null);
         submitSessionEventTask(handler, event);
      }
   }

   /*
    * Objective: handle the ipc event sent from desktop Input: event on which handler needs to get selected and event getting handled Output: None side
    * effect: None
    */
   public void handleIPCEvent(DesktopEventTask event) {
      long desktopId = event.getDesktopId();
      // Events are routed by desktop ID; a known desktop gets the event queued on the pool.
      DesktopHandler handler = findDesktopById(desktopId);
      if (handler != null) {
         if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "Handle IPC event"));
         }
         submitSessionEventTask(handler, event);
      } else {
         log.error(Utils.logFormat(desktopId, "Failed to handle the ipc event, the desktop doesn't exist"));
         // For an unknown desktop, a daemon event other than DesktopDestroyed causes a destroy
         // request for that ID, so a daemon-side desktop that has no handler is torn down; an
         // already destroyed desktop needs nothing further.
         if (event instanceof DesktopDaemonIPCEvent) {
            DesktopDaemonIPCEvent e = (DesktopDaemonIPCEvent) event;
            if (StringUtils.equals(e.getEventType(), "DesktopDestroyed")) {
               // desktop has been destroyed
            } else {
               log.info(Utils.logFormat(desktopId, "Destroy the stale desktop."));
               DesktopDaemonIPCHandler.sendDestroyDesktopRequest(0, desktopId);
            }
         }
      }
   }

   /**
    * Handles session recorder IPC request event or session recorder IPC event.
    */
   public void handleSessionRecorderIPCEvent(DesktopEventTask event) {
      // GetSessionList and GetProductVersion are answered directly without a desktop, and
      // SessionRecorderInitialized only updates the recorder status; event type names are compared
      // case-insensitively.
      if (event instanceof SessionRecorderIPCRequestEvent) {
         SessionRecorderIPCRequestEvent ev = (SessionRecorderIPCRequestEvent) event;
         if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetSessionList")) {
            List<String> sessions = getConnectedSessionList();
            agent.sendGetSessionListResponse(0, sessions);
            return;
         } else if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetProductVersion")) {
            agent.sendGetProductVersionResponse();
            return;
         }
      } else if (event instanceof SessionRecorderIPCEvent) {
         SessionRecorderIPCEvent ev = (SessionRecorderIPCEvent) event;
         if (StringUtils.equalsIgnoreCase(ev.getEventType(), "SessionRecorderInitialized")) {
            log.info("Session recorder is " + (ev.getInitStatus() ? "initialized." : "not initialized."));
            agent.setSessionRecorderInitStatusToIPCHandler(ev.getInitStatus());
            return;
         }
      }

      // All other recorder events go to the desktop named by their desktop ID.
      DesktopHandler handler = findDesktopById(event.getDesktopId());
      if (handler != null) {
         submitSessionEventTask(handler, event);
      } else {
         log.error(Utils.logFormat(event.getDesktopId(), "Failed to handle the ipc event, the desktop doesn't exist"));
         if (event instanceof SessionRecorderIPCRequestEvent) {
            SessionRecorderIPCRequestEvent ev = (SessionRecorderIPCRequestEvent) event;
            // When the desktop is unknown, only GetSessionInfo and SessionRecorderMessageBox
            // requests get an error reply, with code 1; other events are only logged.
            if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetSessionInfo") || 
                StringUtils.equalsIgnoreCase(ev.getEventType(), "SessionRecorderMessageBox")) {
               agent.sendSessionRecorderErrorResponse(0, ev.getEventType(), 1);
            }
         }
      }
   }

   private void cleanLogFiles() {
      try {
         // log management
         List<String> params = new ArrayList<String>();
         String cleanLogScript = config.getScriptCleanLog();
         // A null or empty script path turns log cleanup off.
         if (cleanLogScript == null || cleanLogScript.isEmpty()) {
            return;
         }
         // The command line is the script, then "-c" and the configured log count; for example, a
         // count of 5 gives [script, "-c", "5"].
         params.add(config.getScriptCleanLog());
         params.add("-c");
         params.add(String.valueOf(config.getLogCnt()));
         LinuxUtilities.runScript(params, "cleanLogFiles");
      } catch (Exception e) {
         // Script failures are logged and swallowed so they cannot disturb session-end handling.
         log.error("Failed to clean log files, error: " + Utils.printExceptionStack(e));
      }
   }

 }
