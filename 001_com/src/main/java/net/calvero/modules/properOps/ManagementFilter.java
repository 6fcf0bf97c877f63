/*
 * Acts as a servlet filter that records logged-in HTTP sessions and also as a JMS listener that
 * answers management messages about them. doFilter attaches a UserSessionTracker to each session
 * whose request carries a PAEContext, and binding that tracker puts it into the static
 * userSessions list and sessionsById map. init starts a ConnectionThread, and connect subscribes
 * to topic/IceTunnelTopic, retrying every ten seconds. onMessage sends config requests to a
 * Security Server configuration publish, expires sessions named in logout messages, and answers
 * current-session requests with a signed JSON reply. onException reconnects, and destroy stops
 * reconnection and releases the JMS resources.
 */
package net.calvero.modules.properOps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.filters.ServerConfigurationFilter;
import com.solbevo.vdi.broker.xml.securityserver.ProcessorSSConfiguration;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.LogoutHandler;

import org.apache.commons.lang3.StringUtils;

public class ManagementFilter implements Filter, ExceptionListener, MessageListener {

  private static final Logger LOG = Logger.getLogger(ManagementFilter.class);

  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Static, so every instance of the filter shares it. Trackers add and remove themselves in
   * valueBound and valueUnbound, and readers synchronize on it before taking a snapshot.
   */
  private static final Vector userSessions = new Vector();

  /**
   * Maps each tracked session's public id from FilterUtils.getOrCreatePublicId to its HttpSession,
   * so tracker entries and logout capIDs can be resolved to live sessions.
   */
  private static final Map sessionsById = new Hashtable();

  /**
   * Holds Security Server names whose last config lookup gave no configuration, so only the first
   * miss for a name is logged as an error.
   */
  private final Set unconfiguredServers = new HashSet();

  private TopicConfig topicConfig = null;
  private TopicSession publishSession = null;
  private TopicSession replySession = null;
  private TopicSubscriber subscriber = null;

  /**
   * Volatile because destroy sets it on the container's thread while connect may be looping on
   * another thread.
   */
  private volatile boolean destroyed = false;

  private FilterConfig filterConfig = null;

  private String serverName = null;

  /**
   * Deliberately unterminated. The constructor appends the quoted host name and the closing
   * parentheses, so current-session requests are received only when Server is absent or names this
   * host.
   */
  private String subscriberSelector = "(Type='RequestSecurityServerConfig') OR (Type='Logout' AND TunnelVersion IS NOT NULL) OR (Type='RequestCurrentSessions' AND (ServerType IS NULL OR ServerType='portal') AND (Server IS NULL OR Server=";

  public ManagementFilter() {

    try {
      this.serverName = InetAddress.getLocalHost().getHostName();
      LOG.debug("Server name: " + this.serverName);

    } catch (Exception e) {
      LOG.error("Problem determining local hostname or server's DN", e);

    }

    if (this.serverName != null) {
      // Lower-casing means a host named Web01 yields the ending Server='web01')), so requests must
      // name the server in lower case. If the host lookup failed, the selector matches only
      // Server=''.
      this.subscriberSelector += "'" + this.serverName.toLowerCase() + "'))";
    } else {
      this.subscriberSelector += "''))";

    }
  }

  public void init(FilterConfig filterConfig) {
    this.filterConfig = filterConfig;

    LOG.debug("starting JMS establishConnection() in new Thread");
    // Connecting off the init thread lets the filter start serving requests while JMS is still
    // unavailable.
    new ConnectionThread(this).start();
  }

  public void onException(JMSException e) {
    LOG.debug("caught JMS exception, will attempt to reconnect", e);

    // Old subscriber, sessions and TopicConfig are released before the new attempt. connect then
    // blocks the thread that reported the exception until it succeeds or the filter is destroyed.
    releaseJmsResources2();
    connect();
  }

  final void connect() {
    JMSCluster jmsCluster = null;

    // jmsCluster is reset to null by any failure during setup, so the loop ends only after the
    // whole setup has completed, or once destroyed is set.
    while (jmsCluster == null && !this.destroyed) {
      try {
        LOG.debug("attempting to get JMSCluster instance");
        jmsCluster = JMSCluster.getInstance();

        LOG.debug("got JMSCluster, routers: " + String.valueOf(jmsCluster.getRouters()));
        this.topicConfig = jmsCluster.createTopicConfig("topic/IceTunnelTopic");

        LOG.debug("connection established to routerId=" + this.topicConfig.getRouterId());
        TopicConnection connection = this.topicConfig.getConnection();
        // publishSession hosts the subscriber, while replySession is kept for creating reply
        // publishers in replyCurrentSessions.
        this.publishSession = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        this.replySession = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        this.subscriber = this.publishSession.createSubscriber(this.topicConfig.getTopic(), this.subscriberSelector, false);
        // Both listeners are installed before connection.start, so no message or connection error
        // can arrive before this filter is registered to receive it.
        this.subscriber.setMessageListener(this);
        connection.setExceptionListener(this);
        connection.start();
        LOG.debug("JMS setup completed, listening to topic: topic/IceTunnelTopic");

      } catch (Exception e) {
        releaseJmsResources2();
        jmsCluster = null;
        if (!this.destroyed) {
          try {
            LOG.debug("Could not establish connection to JMS, waiting before trying again.", e);
            // An interrupt is only logged. The loop continues unless destroyed has been set.
            Thread.sleep(10000L);
          } catch (InterruptedException e1) {
            LOG.error(e1);
          }
        }
      }
    }
  }

  /**
   * Each resource is closed in its own try block so that one failure does not leave the rest open.
   * Fields are nulled so that a second call does nothing to resources already released.
   */
  private void releaseJmsResources2() {
    if (this.subscriber != null) {
      try {
        this.subscriber.close();
      } catch (JMSException e) {
        LOG.debug(e, e);
      }
      this.subscriber = null;
    }
    if (this.publishSession != null) {
      try {
        this.publishSession.close();
      } catch (JMSException e) {
        LOG.debug(e, e);
      }
      this.publishSession = null;
    }
    if (this.replySession != null) {
      try {
        this.replySession.close();
      } catch (JMSException e) {
        LOG.debug(e, e);
      }
      this.replySession = null;
    }
    try {
      if (this.topicConfig != null) {
        TopicConnection connection;
        if ((connection = this.topicConfig.getConnection()) != null) {
          try {
            // The exception listener is detached before close, so this filter is no longer
            // notified of errors on a connection it is discarding.
            connection.setExceptionListener(null);
          } catch (Exception e) {
            LOG.debug(e, e);
          }
          try {
            connection.close();
          } catch (Exception e) {
            LOG.debug(e, e);
          }
        } else {
          LOG.debug("releaseJmsResources(): null TopicConnection returned by TopicConfig: " + this.topicConfig);
        }
        this.topicConfig.close();
        JMSCluster.getInstance().invalTopicConfig(this.topicConfig);
      }
      this.topicConfig = null;
    } catch (Exception e) {
      LOG.debug("releaseJmsResources(): unable to close TopicConfig for Topic topic/IceTunnelTopic", e);
    }
  }

  /**
   * Any type other than the three handled ones is ignored. A JMSException from a handler is logged
   * at debug level and not rethrown to the JMS provider.
   */
  public void onMessage(Message message) {
    try {
      String type = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "Type");
      if (LOG.isTraceEnabled()) {
        LOG.trace("Filter received message: Type=" + type);
      }

      if ("RequestCurrentSessions".equals(type)) {
        replyCurrentSessions(message);
      } else if ("Logout".equals(type)) {
        handleLogout(message);
      } else if ("RequestSecurityServerConfig".equals(type)) {
        handleConfigRequest(message);
      }
    } catch (JMSException e) {
      LOG.debug("Problem processing message", e);
    }
  }

  private void handleConfigRequest(Message message) throws JMSException {
    String ssName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "Server");

    // Only messages that validate as coming from a TUNNEL identity are acted on. The Server name
    // is read first so that it can appear in the rejection log.
    if (!JMSMessageSecurity.validateAndCheckType(message, Identity.IdentityType.TUNNEL)) {
      LOG.error("Message validation failed, ignoring config request for: " + ssName);
      return;
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Received config request message from tunnel server: " + ssName);
    }

    if (StringUtils.isNotBlank(ssName)) {
      boolean shouldBeIgnored = false;
      Map ssConfig = null;
      try {
        ssConfig = ProcessorSSConfiguration.buildSSConfigFor(ssName);
      } catch (ProcessorSSConfiguration.InvalidNameException e) {
        shouldBeIgnored = true;
      } catch (NamingException e) {
        LOG.error("Problem fetching Security Server configuration for " + ssName);
        LOG.debug("Problem fetching Security Server configuration", e);
      }

      if (shouldBeIgnored) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Not for this server");
        }
        return;
      }

      boolean logError = false;

      // Set.add returns true only when the name was not already present. For example, three misses
      // for ss1 log error, debug, debug, and one success removes the name so that the next miss
      // logs an error again.
      synchronized (this.unconfiguredServers) {
        if (ssConfig == null) {
          logError = this.unconfiguredServers.add(ssName);
        } else {
          this.unconfiguredServers.remove(ssName);
        }
      }

      if (ssConfig == null) {
        if (logError) {
          LOG.error("No Security Server configuration for " + ssName);
        } else {
          LOG.debug("No Security Server configuration for " + ssName);
        }
        return;
      }

      ServerConfigurationFilter.publishConfigUpdate(ssConfig);
    } else {
      LOG.error("RequestSecurityServerConfig message must have Server set");
    }
  }

  /**
   * Static, so it works only on the shared session map and does not depend on this instance's JMS
   * state.
   */
  private static void handleLogout(Message message) throws JMSException {
    String capID = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "capID");

    if (!JMSMessageSecurity.validateAndCheckType(message, Identity.IdentityType.TUNNEL)) {
      LOG.error("Message validation failed, ignoring logout request for: " + Redact.renderID(capID));
      return;
    }

    JMSMessageSecurity.dumpMessage("Received Logout message from tunnel server", message, LOG);
    try {
      if (StringUtils.isNotBlank(capID)) {
        List<HttpSession> sessionsToInvalidate = new LinkedList();
        List<HttpSession> sessions = new ArrayList();
        synchronized (sessionsById) {
          // The map values are copied under the lock, so session attributes are read and sessions
          // are changed without holding sessionsById.
          sessions = new ArrayList(sessionsById.values());
        }
        for (HttpSession sessionToMaybeInvalidate : sessions) {
          String capIdFromSession = null;
          try {
            capIdFromSession = (String) sessionToMaybeInvalidate.getAttribute("capID");
          } catch (IllegalStateException ignored) {
            // session already invalidated
          }
          // capIdFromSession is null when the session has no capID or was already invalidated;
          // equals then returns false, so such sessions are skipped.
          if (capID.equals(capIdFromSession)) {
            LOG.trace("Marking session for invalidation");
            sessionsToInvalidate.add(sessionToMaybeInvalidate);
          }
        }

        if (!sessionsToInvalidate.isEmpty()) {
          for (HttpSession session : sessionsToInvalidate) {
            try {
              LogoutHandler.clearDisconnectFlags(session);


              PAEContext.clearFromSession(session);

              // Removing this attribute makes the servlet container call
              // UserSessionTracker.valueUnbound. That removes the session from both shared
              // collections and sends the logout event straight away.
              session.removeAttribute("properOps.userSessionTracker");

              LOG.debug("Invalidating session (time out = 1sec): " + FilterUtils.getOrCreatePublicId(session));

              // The session is not invalidated here. A one-second inactivity limit leaves expiry
              // to the container.
              session.setMaxInactiveInterval(1);
              LOG.trace("Session invalidated (time out): " + FilterUtils.getOrCreatePublicId(session));
            } catch (IllegalStateException ignored) {
              // session already invalidated
            }
          }
        } else {
          LOG.debug("Session not found for CAP ID " + Redact.renderID(capID));
        }
      } else {
        LOG.error("Missing capID from message: " + message);
      }
    } catch (Throwable t) {
      LOG.warn("Failed whilst invalidating session: " + Redact.renderID(capID), t);
    }
  }

  private void replyCurrentSessions(Message message) throws JMSException {
    // Unlike the other two handlers, this requires a signature from the broker identity, not from
    // a tunnel.
    if (!JMSMessageSecurity.validateAndCheck(message, MessageSecurityKeyStore.BrokerIdentity)) {
      LOG.error("Message validation failed, ignoring request for current users.");
      return;
    }
    if ((!(message instanceof TextMessage)) || (message.getJMSReplyTo() == null)) {
      LOG.error("RequestCurrentUsers message must be a TextMessage with JMSReplyTo set");
      return;
    }
    TextMessage textMsg = (TextMessage) message;
    String filterText = textMsg.getText();

    List<Map<String, Object>> list = new ArrayList();
    List<UserSessionTracker> sessions;
    // The clone gives a snapshot, so trackers binding or unbinding during the loop do not change
    // the list being iterated.
    synchronized (userSessions) {
      sessions = (List) userSessions.clone();
    }
    for (int i = 0; i < sessions.size(); i++) {
      UserSessionTracker tracker = sessions.get(i);

      String userId = tracker.getUserId();
      Map<String, Object> userData = new HashMap();
      userData.put("userID", userId);
      userData.put("logonTime", tracker.getLogonTime());
      String capID = null;
      String sessionId = tracker.getSessionId();
      try {
        synchronized (sessionsById) {
          // The tracker's session id resolves to the live session. If that session was
          // invalidated, getAttribute throws, capID stays null, and the entry is sent without a
          // capID key.
          HttpSession session = (HttpSession) sessionsById.get(sessionId);
          if (session != null) {
            capID = (String) session.getAttribute("capID");
          }
        }
      } catch (IllegalStateException ignored) {
        // session already invalidated
      }
      if (capID != null) {
        userData.put("capID", capID);
      }

      // An empty or null message body returns every tracked session. Otherwise it must equal the
      // user ID exactly; for example, a body of u1 returns only the entries for user u1.
      if ((filterText == null) || (filterText.length() <= 0)) {
        list.add(userData);
      } else {
        if (userId.equals(filterText)) {
          list.add(userData);
        }
      }
    }

    ArrayList<Map<String, Object>> userList = (ArrayList<Map<String, Object>>) list;

    String jsonText;
    try {
      jsonText = objectMapper.writeValueAsString(userList);
    } catch (IOException e) {
      LOG.error("Unable to serialize current users reply: {}", new Object[]{e.getMessage()});
      return;
    }

    TemporaryTopic replyTo = (TemporaryTopic) message.getJMSReplyTo();
    TopicPublisher msgSender = this.replySession.createPublisher(replyTo);
    Message replyMessage = this.replySession.createTextMessage(jsonText);
    // Copying the request's message ID into the correlation ID lets the requester match this reply
    // to its request on the temporary topic.
    replyMessage.setJMSCorrelationID(message.getJMSMessageID());

    replyMessage.setStringProperty("Type", "CurrentSessions");

    replyMessage.setStringProperty("Server", this.serverName);
    replyMessage.setStringProperty("ServerType", "portal");
    // Reports the filesystem path of this web application's root, so that replies from several
    // deployments on one host can be told apart.
    replyMessage.setStringProperty("Context", this.filterConfig.getServletContext().getRealPath("/"));

    JMSMessageSecurity.signWithDefaultHandler(replyMessage);

    msgSender.publish(replyMessage);
    // A publisher is created per reply and closed after one publish, because each request names
    // its own reply topic.
    msgSender.close();
  }

  /**
   * Tracks only requests that carry a PAEContext, and only those requests get a session created.
   * The attribute check means a session gets at most one tracker.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
      throw new ServletException("Only applicable to HTTP and HTTPS");
    }

    HttpServletRequest httpRequest = (HttpServletRequest) request;

    PAEContext context;
    if (((context = PAEContext.fromRequest(httpRequest)) != null)) {
      HttpSession session = httpRequest.getSession(true);
      if (session.getAttribute("properOps.userSessionTracker") == null) {
        // The tracker is built from the context stored in the session, not from the one on the
        // request. setAttribute then fires valueBound, which registers the session.
        context = PAEContext.fromSession(session);
        if (context != null) {
          session.setAttribute("properOps.userSessionTracker", new UserSessionTracker(context, userSessions, sessionsById));
        }
      }
    }

    chain.doFilter(request, response);
  }

  public void destroy() {
    LOG.debug("Management filter shutdown");
    // The flag is set before release, so a connect loop running on another thread stops after its
    // current attempt and does not reconnect.
    this.destroyed = true;
    releaseJmsResources2();
  }
}
