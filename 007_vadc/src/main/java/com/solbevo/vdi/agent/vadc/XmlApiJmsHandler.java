/*
 * Connects an XML API web front end to the agent's JMS message flow. Requests are sent as text
 * messages through the base handler's onMessage. Replies reach this handler's sendMessage, where a
 * request ID tagged with a per-call counter links each reply to the waiting caller. Lock and
 * collaboration notices update the matching XmlApiSession. startup brings up the app manager, the
 * session manager, the certificate manager and then the web server. shutdown stops them again, and
 * the certificate timer restarts the web server when a new certificate is made.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.message.WrappedComponentResponse;
import com.solbevo.vdi.agent.messageserver.AgentJmsConfig;
import com.solbevo.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.agent.messageserver.ComponentResponse;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.task.DisconnectSessionJmsTask;
import com.solbevo.vdi.agent.vadc.task.ListSessionJmsTask;
import com.solbevo.vdi.agent.vadc.task.LockAcknowledgeJmsTask;
import com.solbevo.vdi.agent.vadc.task.LookupAccountInfoJmsTask;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.swiftmq.jms.TextMessageImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;

public class XmlApiJmsHandler extends JMSHandler {
    private static Logger log = Logger.getLogger(XmlApiJmsHandler.class);
    /**
     * Static, so tags stay unique across all handler instances; a tag starts at 1 and only
     * increases.
     */
    private static AtomicLong nextId = new AtomicLong();

    private XmlWebServer webServer = null;
    private XmlApiConfig xmlApiConfig = null;
    /**
     * sendMessage compares reply text to these constants by exact value, and handleDesktopEvent
     * compares them by identity.
     */
    private final String LOCKED_STRING = "LOCKED";
    private final String COLLAB_SC_STRING = "COLLABORATIONSTATECHANGE";
    /**
     * One Timer thread runs the periodic tasks of both the session manager and the certificate
     * manager.
     */
    private Timer sharedTimer = new Timer("Shared Timer for vadc");
    /**
     * Maps each pending request's counter tag to the future its caller waits on. An entry is
     * removed when its reply arrives or when the wait fails.
     */
    private ConcurrentHashMap<String, CompletableFuture<String>> futureMap = new ConcurrentHashMap<>();

    public XmlApiJmsHandler(JMSHandlerAgent agent) {
        super(agent);
    }

    public XmlApiConfig getXmlApiConfig(){
        return xmlApiConfig;
    }

    /**
     * Handles replies instead of sending them to a broker. Only WrappedComponentResponse can be
     * turned into message text; any other response is logged and dropped. Exceptions are logged,
     * not thrown.
     */
    @Override
    public void sendMessage(int topic, ComponentResponse response) {
        try {
            TextMessage textMessage = new TextMessageImpl();

            if (!(response instanceof WrappedComponentResponse)) {
                log.error("Failed to send message for VADC, The component response isn't mocked");
                return;
            }
            WrappedComponentResponse wresp = (WrappedComponentResponse)response;
            wresp.populateMessage(textMessage);
            log.debug("populateMessage: " + textMessage);
            String resp = textMessage.getText();
            // Terminal responses carry the tagged ID and are matched to pending requests; the text
            // must contain both <ID> and </ID>.
            if (resp.contains("<TERMINALRESPONSE>")) {
                String respId = resp.substring(resp.indexOf("<ID>") + 4, resp.indexOf("</ID>"));
                // The tag is the text after the last comma: "req,7" gives "7". An ID with no comma
                // yields the whole ID.
                String id = respId.substring(respId.lastIndexOf(',') + 1);

                if (futureMap.containsKey(id)) {
                    // Completing the future wakes the thread blocked in processAsyncRequest, which
                    // then returns this text.
                    futureMap.get(id).complete(resp);
                    futureMap.remove(id);
                    log.debug("Got response for request(id: " + id + ")");
                } else if(id.contains("Collab_LookupAccountInfo")) {
                    LookupAccountInfoJmsTask task = new LookupAccountInfoJmsTask(resp);
                    task.processTask(this);
                } else {
                    log.warn("No matched request id " + id + " found for response " + resp);
                }
            } else if(StringUtils.equals(resp, LOCKED_STRING)) {
                handleDesktopEvent(textMessage, LOCKED_STRING);
            } else if(xmlApiConfig.isCollaborationEnabled() && StringUtils.equals(resp, COLLAB_SC_STRING)) {
                handleDesktopEvent(textMessage, COLLAB_SC_STRING);
            }
        } catch (Exception e) {
            log.error("Failed to send message for VADC", e);
        }
    }

    @Override
    public void sendEvent(Event event) {
        log.debug("Skip send event: " + event.toString());
    }

    @Override
    public void sendMessage(int topic, PropertyBag propertybag) {
        log.debug("Skip send message: " + propertybag.toString());
    }

    /**
     * Appends ",id" to the first <ID> element's value and replaces every element with that exact
     * value. The message must contain <ID> before </ID>, or substring throws. For example, with id
     * "7", "<ID>abc</ID>" becomes "<ID>abc,7</ID>".
     */
    private String updateRequestId(String id, String msg) {
        String reqId = msg.substring(msg.indexOf("<ID>") + 4, msg.indexOf("</ID>"));
        String newId =  reqId + "," + id;
        log.trace("Req: " + reqId);

        return msg.replace("<ID>" + reqId + "</ID>", "<ID>" + newId + "</ID>");
    }

    /**
     * Wraps the text in a TextMessage and hands it to the base handler's dispatch. If setText
     * fails, the error is logged and the message is still dispatched.
     */
    public void onMessage(String msg) {
        TextMessage tm = new TextMessageImpl();
        log.debug("Send msg: " + msg);

        try {
            tm.setText(msg);
        } catch (JMSException e) {
            log.error("Failed to set text to TextMessage.", e);
        }

        ComponentMessage cm = new ComponentMessage(tm);
        super.onMessage(cm);
    }

    /**
     * Sends a request and blocks up to timeout seconds for its terminal response. Returns the
     * response text, or null on timeout, interruption or failure.
     */
    public String processAsyncRequest(String msg, long timeout) {
        String idstr = Long.toString(nextId.incrementAndGet());
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future is registered before dispatch, so a reply delivered during onMessage can
        // still find it.
        futureMap.put(idstr, future);
        String message = updateRequestId(idstr, msg);
        onMessage(message);

        try {
            return future.get(timeout, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            log.error("Wait future InterruptedException: " + e.getMessage());
        } catch(ExecutionException e) {
            log.error("Wait future ExecutionException: " + e.getMessage());
        } catch(TimeoutException e) {
            // Only on timeout, the command name is read from <COMMAND> for the log. The message
            // must contain that element, or substring throws.
            String requestName = msg.substring(msg.indexOf("<COMMAND>") + 9, msg.indexOf("</COMMAND>"));
            log.warn("Request " + requestName + " TimeoutException: " + e.getMessage());
        }

        // The two-argument remove deletes the entry only if it still maps to this future.
        futureMap.remove(idstr, future);
        log.error("Failed to wait future end");
        return null;
    }

    /**
     * Runs only while no web server exists, so repeated calls do nothing. The configuration is
     * built once and kept across shutdown. The web server starts last, after the session and
     * certificate managers.
     */
    public void startup(String agentPrivateKey, String brokerPublicKey, AgentJmsConfig config, AsyncSessionReportGenerator generator) throws Exception {
        if (webServer == null) {
            if (xmlApiConfig == null) {
                xmlApiConfig = new XmlApiConfig((StandaloneAgentConfig) config);
                xmlApiConfig.configure();
            }

            XmlApiAppManager appManager = XmlApiAppManager.GetInstance();
            appManager.initialize();

            XmlApiSessionMgr sessionManager = XmlApiSessionMgr.GetInstance();
            sessionManager.start(sharedTimer, this);

            XmlApiCertManager certMgr = XmlApiCertManager.GetInstance();
            certMgr.start(sharedTimer, xmlApiConfig.getJmsKeystorePassword(), this);

            webServer = new XmlWebServer(xmlApiConfig);
            webServer.start(this);
        }
    }

    @Override
    public void shutdown(){
        if(webServer != null){
            XmlApiSessionMgr sessionManager = XmlApiSessionMgr.GetInstance();
            sessionManager.stop();

            XmlApiCertManager certMgr = XmlApiCertManager.GetInstance();
            certMgr.stop();

            try {
                webServer.stop();
            } catch (Exception exception) {
                log.error("Failed to stop web server: " + Utils.printExceptionStack(exception));
            }
            webServer = null;
        }
    }

    /**
     * Restarts the web server with the same configuration; the certificate timer calls this after
     * a renewal. An exception from stop skips start, and both are logged the same way.
     */
    public void resetWebServer(){
        log.debug("Reset vadc web server.");
        if(webServer != null){
            try {
                webServer.stop();
                webServer.start(this);
            } catch (Exception exception) {
                log.error("Failed to stop web server: " + Utils.printExceptionStack(exception));
            }
        }
    }

    /**
     * Disconnects the user's connected sessions of one kind. Returns false if listing fails or any
     * disconnect fails; with no matching session, it returns true.
     */
    public boolean disconnectUserSession(String xmlUserDn, String xmlSessionId, boolean allSessions, boolean applicationSessions, boolean matchJSESSIONID, String disconnectReason) {
        boolean ret = true;

        ListSessionJmsTask listSessionTask = new ListSessionJmsTask();
        if (listSessionTask.processTask(this)) {
            for (Session agentSession : listSessionTask.sessions) {
                String state = agentSession.getState();
                String userDN = agentSession.getUserDN();
                String sessionID = agentSession.getSessionID();
                String connectionID = agentSession.getConnectionID();
                SessionType sessionType = agentSession.getSessionType();
                // States are compared ignoring case, user DNs exactly. StringUtils.compare treats
                // two nulls as equal.
                if (StringUtils.compareIgnoreCase(state, "Disconnected") != 0 &&
                        StringUtils.compare(userDN, xmlUserDn) == 0) {
                    // When applicationSessions is true, only APPLICATION sessions match; when
                    // false, only DESKTOP sessions.
                    if (((!applicationSessions || sessionType == SessionType.APPLICATION) &&
                            (applicationSessions || sessionType == SessionType.DESKTOP))) {
                        // When requested, a session also needs a connection ID equal to the given
                        // JSESSIONID; if they differ, it is skipped.
                        if (matchJSESSIONID) {
                            if (StringUtils.compare(connectionID, xmlSessionId) == 0) {
                                log.debug("JSESSIONID and CONNECTIONID match");
                            } else {
                                log.debug("Skipping disconnect as JSESSIONID and CONNECTIONID do not match");
                                continue;
                            }
                        }

                        log.debug("Disconnecting existing session for user " + userDN + ", sessionID " + sessionID);
                        DisconnectSessionJmsTask disconnectSessionTask = new DisconnectSessionJmsTask(userDN, sessionID,
                                connectionID, disconnectReason);
                        // A failed disconnect marks the result false but does not stop the loop.
                        if (!disconnectSessionTask.processTask(this)) {
                            ret = false;
                        }
                        // Check if we should stop checking other sessions
                        if (!allSessions) {
                            // Without allSessions, processing ends after the first matching
                            // session, whatever its outcome.
                            return ret;
                        }
                    }
                }
            }
        } else {
            log.error("Failed to list sessions");
            ret = false;
        }

        return ret;
    }

    // Method to disconnect user session using session index
    public boolean disconnectUserSession(int sessionIndex, boolean allSessions, boolean applicationSessions, boolean matchJSESSIONID, String disconnectReason) {
        XmlApiSession xmlApiSession = XmlApiSessionMgr.GetInstance().getSessionEntry(sessionIndex);
        String xmlUserDn = xmlApiSession.getUserDN();
        String xmlSessionId = xmlApiSession.getJSessionID();
        return disconnectUserSession(xmlUserDn, xmlSessionId, allSessions, applicationSessions, matchJSESSIONID, disconnectReason);
    }

    /**
     * Finds the XmlApiSession from the message's CONNECTIONID. sessionGetID returning -1 means no
     * match, and the event is dropped.
     */
    private void handleDesktopEvent(TextMessage message, String event) throws JMSException {
        XmlApiSessionMgr manager = XmlApiSessionMgr.GetInstance();
        int sessionIndex = manager.sessionGetID(message.getStringProperty("CONNECTIONID"));
        if (sessionIndex == -1) {
            log.warn("No session found for session index " + sessionIndex);
            return;
        }

        XmlApiSession session = manager.getSessionEntry(sessionIndex);
        if (session != null) {
            String sessionId = message.getStringProperty("SESSIONID");
            // Compared by identity, so callers must pass the constant fields themselves, as
            // sendMessage does.
            if(event == LOCKED_STRING) {
                session.setSSOLocked(true);
                String lockId = message.getStringProperty("LOCKID");
                String userDn = message.getStringProperty("USERDN");
                // The lock is acknowledged on this thread with the message's LOCKID and USERDN
                // after the session is marked SSO-locked.
                LockAcknowledgeJmsTask task = new LockAcknowledgeJmsTask(lockId, userDn);
                task.processTask(this);
                log.debug("Lock acknowledged for session " + sessionId + ", lockid " + lockId);
            } else if (event == COLLAB_SC_STRING){
                String shadowSessionId = message.getStringProperty("SHADOWSESSIONID");
                String sessionOwnerFullName = message.getStringProperty("SESSIONOWNERFULLNAME");
                String strSids = message.getStringProperty("SHADOWSESSIONALLOWEDUSERSIDS");
                List<String> shadowUserSids = new ArrayList<>();
                if (strSids != null) {
                    // SIDs are separated by semicolons, and literal "null" entries are dropped:
                    // "a;null;b" gives [a, b]. A missing property gives an empty list.
                    for (String s : strSids.split(";")) {
                        if (!s.equals("null")) {
                            shadowUserSids.add(s);
                        }
                    }
                }
                // The new list and IDs replace the session's shadow information, even when the
                // list is empty.
                session.setShadowSessionInfo(shadowUserSids, shadowSessionId, sessionOwnerFullName);
                log.debug("Session " + sessionId + "(internal session index " + sessionIndex
                        + ") has " + shadowUserSids.size() + " collaborators (" + shadowUserSids + ")");
            }
        }
    }
}
