/*
 * Bridges one agent to the message server. startup creates the messaging instance with a
 * process-wide key pair, registers this object as its message handler and starts it. Inbound
 * messages then reach onMessage, are decoded into broker requests and are passed to the agent.
 * Outbound traffic goes through sendMessage and sendEvent, which pick a publisher from that
 * instance by topic and drop messages once its queue is full. Methods that read jmsMain rely on
 * startup having run first; reconfigure is the only one that checks for this.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.agent.common.message.AgentEventFactory;
import com.solbevo.vdi.agent.common.message.AgentMessageFactory;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.messageserver.AgentJmsConfig;
import com.solbevo.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.agent.messageserver.ComponentResponse;
import com.solbevo.vdi.agent.messageserver.EventPublishingManager;
import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.agent.messageserver.ThreadPoolManager;
import com.solbevo.vdi.agent.messageserver.TimingProfilerPublishingManager;
import com.solbevo.vdi.agent.messageserver.TopicMessageManager;
import com.solbevo.vdi.agent.messageserver.TopicMessageResponder;
import com.solbevo.vdi.agent.messageserver.TopicPublishingManager;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.security.KeyPair;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class JMSHandler implements TopicMessageManager.TopicMessageHandler {

  private static Logger log = Logger.getLogger(JMSHandler.class);
  /**
   * Limit shared by every outbound queue. A message is queued only while the queue holds fewer
   * than 50 entries, so with 50 pending the next one is dropped and logged instead of waiting.
   */
  private static final int MAX_QUEUE_SIZE = 50;

  /**
   * Topic selectors for the two sendMessage overloads. The PropertyBag overload acts only on the
   * timing profiler value, and the ComponentResponse overload acts only on the other two.
   */
  public static final int JMS_TOPIC_WTS = 0;
  public static final int JMS_TOPIC_DESKTOPCONTROL = 1;
  public static final int JMS_TOPIC_TIMINGPROFILER = 2;

  /**
   * Created once in the static block and shared by every handler in the process. It stays null if
   * creation failed, which makes startup throw.
   */
  private static KeyPair msgSecKeyPair;
  /**
   * Static, so shutdowns of different handlers in one process run one at a time.
   */
  private static final Object globalLock = new Object();

  /**
   * Assigned only in startup and null until then.
   */
  private Main jmsMain;
  private final JMSHandlerAgent agent;

  static {
    // Since this keypair is shared for all agents in this process,
    //  we create one keypair only during static initialization.
    try {
      msgSecKeyPair = JMSMessageSecurity.makeEncryptionKeyPair();
    } catch (MessageSecurityException e) {
      log.error("Failed to create Message Security keypair: " + e.getMessage());
      log.debug("Failed to create Message Security keypair: " + e.getMessage(), e);
    } catch (Throwable t) {
      // This catches all exceptions and puts them in the log file rather
      //  than having them written to stderr
      // which is otherwise how failures during static initialization are
      //  logged.
      log.error("Failure during static initialization");
      log.debug("Failure during static initialization", t);
    }
  }

  /**
   * Simple interface for the JMS handler callback implemented by the agent
   *
   */
  public interface JMSHandlerAgent {
    /**
     * Get the name of this agent
     *
     * @return the agent name
     */
    public String getName();

    /**
     * JMS handler call back
     *
     * @param request
     * @throws Exception
     */
    public void processRequest(BrokerAgentRequest request) throws Exception;
  }

  /**
   * Create a JMS Handler for the specified agent
   *
   * @param agent
   */
  public JMSHandler(JMSHandlerAgent agent) {
    this.agent = agent;
  }

  /**
   * @see
   *     com.solbevo.vdi.agent.messageserver.TopicMessageManager.TopicMessageHandler#discardMessage(java.lang.String)
   */
  @Override
  public void discardMessage(String msgId) {
    // Delegates directly to the topic message manager of the instance created in startup.
    TopicMessageManager tmm = jmsMain.getTopicMessageManager();
    tmm.discardMessage(msgId);
  }

  /**
   * @see
   *     com.solbevo.vdi.agent.messageserver.TopicMessageManager.TopicMessageHandler#unwrapMessageDataEncryptionKey(java.lang.String)
   */
  @Override
  public String unwrapMessageDataEncryptionKey(String encryptedDataKey) {
    TopicMessageManager tmm = jmsMain.getTopicMessageManager();
    // Without a topic message manager nothing can be unwrapped, so null is returned.
    if (tmm == null) {
      return null;
    }
    return tmm.unwrapMessageDataEncryptionKey(encryptedDataKey);
  }

  /**
   * @see com.solbevo.vdi.agent.messageserver.TopicMessageManager.TopicMessageHandler#onMessage(ComponentMessage)
   */
  @Override
  public void onMessage(ComponentMessage cm) {
    // Any Exception from decoding or from the agent is logged here and not rethrown, so a failure
    // on one message is not passed back to the caller.
    try {
      if (log.isTraceEnabled()) {
        log.trace("Received message " + cm.getMessageText());
      }
      // Decoding receives this handler as an argument, and the decoded request is then handed to
      // the agent on the calling thread.
      BrokerAgentRequest req = AgentMessageFactory.decodeRequest(cm, this);
      agent.processRequest(req);
    } catch (Exception e) {
      log.error("JMS Error:" + e.getMessage());
      log.debug("JMS Error:" + e.getMessage(), e);
    }
  }

  /**
   * Sends a message to the message server timingProfiler channel
   *
   * @param topic
   * @param propertybag
   */
  public void sendMessage(int topic, PropertyBag propertybag) {
    try {
      // Any topic other than the timing profiler is ignored without a log entry.
      if (topic == this.JMS_TOPIC_TIMINGPROFILER) {
        TimingProfilerPublishingManager manager = jmsMain.getTimingProfilerPublishingManager();
        // When the queue is full, the bag is logged at warn level and dropped.
        if (manager.getQueueSize() < MAX_QUEUE_SIZE) {
          manager.putMessage(propertybag);
        } else {
          log.warn(
              "Failed to queue timing profiler message due to maximum JMS queue size: "
                  + propertybag.toString());
        }
      }
    } catch (Exception err) {
      log.error("Error sending message JMS message: " + err.getMessage());
      log.debug("Error sending message JMS message: " + err.getMessage(), err);
    }
  }

  /* sends a message to the message server wts or desktop control channel
   *
   * @param topic
   * @param response
   */
  public void sendMessage(int topic, ComponentResponse response) {
    try {
      if (topic == JMS_TOPIC_WTS) {
        TopicMessageResponder responder = jmsMain.getTopicMessageResponder();
        if (responder.getQueueSize() < MAX_QUEUE_SIZE) {
          responder.putMessage(response);
        } else {
          log.warn("Discarding outbound WTS message due to " + "maximum JMS queue size:" + response);
          // WTS replies over the limit are also passed to the responder's discardMessage. Desktop
          // control messages over the limit, by contrast, are only logged.
          responder.discardMessage(response);
        }
      } else if (topic == JMS_TOPIC_DESKTOPCONTROL) {
        TopicPublishingManager publisher = jmsMain.getTopicPublishingManager();
        if (publisher.getQueueSize() < MAX_QUEUE_SIZE) {
          publisher.putMessage(response);
        } else {
          log.warn(
              "Discarding outbound "
                  + publisher.getTopicName()
                  + " message due to "
                  + "maximum JMS queue size:"
                  + response);
        }
      } else {
        log.error("Unsupported topic: " + topic);
      }
    } catch (Exception err) {
      // Exceptions from the managers or queues are logged and swallowed, so callers get no signal
      // that a message was lost.
      log.error("Error sending message JMS message: " + err.getMessage());
      log.debug("Error sending message JMS message: " + err.getMessage(), err);
    }
  }

  /**
   * this method returns dn rdns element
   *
   * @param dn
   * @return
   */
  public List<Rdn> rdnsFromDn(String dn) {
    // A null dn, or one that does not parse as an LDAP name, yields null rather than an empty
    // list.
    if (null != dn) {
      try {
        LdapName ldapDn = new LdapName(dn);
        return ldapDn.getRdns();
      } catch (Exception e) {
        log.error("Error getting rdns: " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * this method returns dn value
   *
   * @param dn
   * @return
   */
  public String nameFromDn(String dn) {
    List<Rdn> rdns = rdnsFromDn(dn);
    if (rdns != null && rdns.size() != 0) {
      // getRdns lists RDNs starting from the rightmost, so the last entry is the leftmost one. For
      // example, "cn=pc01,ou=Pools,dc=corp" gives [dc=corp, ou=Pools, cn=pc01], and the method
      // returns "pc01". An empty DN has no RDNs and yields null.
      return rdns.get(rdns.size() - 1).getValue().toString();
    }
    return null;
  }

  public void sendEvent(
      AgentEventFactory.AgentEventType t,
      String machineName,
      String serverPoolDn,
      String serverDn,
      Session session)
      throws Exception {

    log.debug("Sending event: " + t);
    Event ev;
    // Both IDs are the leftmost RDN value of their DN, or null when the DN is null or unparseable.
    // The event factory receives them unchanged.
    String poolId = nameFromDn(serverPoolDn);
    String machineId = nameFromDn(serverDn);
    // The five session event types pass the session along, while shutdown, startup and
    // reconfigured events are built without it.
    switch (t) {
      case AGENT_CONNECTED:
        ev = AgentEventFactory.sessionConnectedEvent(machineName, machineId, poolId, session);
        break;
      case AGENT_DISCONNECTED:
        ev = AgentEventFactory.sessionDisconnectedEvent(machineName, machineId, poolId, session);
        break;
      case AGENT_ENDED:
        ev = AgentEventFactory.sessionEndedEvent(machineName, machineId, poolId, session);
        break;
      case AGENT_PENDING_EXPIRED:
        ev = AgentEventFactory.sessionPendingExpiredEvent(machineName, machineId, poolId, session);
        break;
      case AGENT_PENDING:
        ev = AgentEventFactory.sessionPendingEvent(machineName, machineId, poolId, session);
        break;
      case AGENT_SHUTDOWN:
        ev = AgentEventFactory.shutdownEvent(machineName, machineId, poolId);
        break;
      case AGENT_STARTUP:
        ev = AgentEventFactory.startupEvent(machineName, machineId, poolId);
        break;
      case AGENT_RECONFIGURED:
        ev = AgentEventFactory.reconfiguredEvent(machineName, machineId, poolId);
        break;
      default:
        // An event type with no case here throws an unchecked exception before anything is
        // published.
        throw new RuntimeException("Unknown Event type:" + t);
    }
    // Publishing failures are absorbed by the overload below, so exceptions leaving this method
    // come from building the event, not from sending it.
    sendEvent(ev);
  }

  public void sendEvent(Event event) {
    try {
      EventPublishingManager publisher = jmsMain.getEventPublishingManager();
      // If there is no event publisher, the event is dropped and an error is logged.
      if (publisher != null) {
        publisher.putMessage(event);
      } else {
        log.error("Error sending event JMS message: publish manager is invalid.");
      }
    } catch (Exception err) {
      log.error("Error sending event JMS message: " + err.getMessage());
      log.debug("Error sending event JMS message: " + err.getMessage(), err);
    }
  }

  public boolean reconfigure(
      String serverDn,
      String compatibleServerDn,
      String serverPoolDn,
      String infrastructureZone,
      String msMode,
      String agentIdentity,
      String agentPrivateKey,
      String brokerPublicKey,
      String managed,
      String asyncInterval) {

    // Returns false both when startup has not run and when the instance asks for a restart, so
    // callers cannot tell the two cases apart from the result.
    if (jmsMain == null) {
      log.error("JMS not started for " + agent.getName());
      return false;
    }

    // We always reconfigure the JMS; a false result means JMS requests a restart.
    if (!jmsMain.Reconfigure(
        serverDn,
        compatibleServerDn,
        serverPoolDn,
        infrastructureZone,
        msMode,
        agentIdentity,
        agentPrivateKey,
        brokerPublicKey,
        managed,
        asyncInterval)) {
      log.debug("Restart requested by JMS for " + agent.getName());
      return false;
    }
    return true;
  }

  /**
   * Returns the process-wide key pair, which is null if static creation failed.
   */
  public KeyPair getSecKeyPair() {
    return msgSecKeyPair;
  }

  public void startup(
      String agentPrivateKey,
      String brokerPublicKey,
      AgentJmsConfig config,
      AsyncSessionReportGenerator generator)
      throws Exception {

    // Fails before any messaging instance is created when the static block could not make the key
    // pair.
    if (msgSecKeyPair == null) {
      throw new Exception("Message Security KeyPair not initialised");
    }
    // Creates the instance with the shared key pair. Configuration, report generator and this
    // handler are set on it before Start is called.
    jmsMain = Main.CreateInstance(agent.getName(), msgSecKeyPair, null);

    jmsMain.setAgentJmsConfig(config);
    jmsMain.setReportGenerator(generator);
    jmsMain.setMessageHandler(this);

    // The second, fourth and last arguments are null, and the managed flag is sent as the string
    // "1" or "0"; for example, a managed config sends "1".
    jmsMain.Start(
        config.getServerDn(),
        null,
        config.getServerPoolDn(),
        null,
        config.getMsMode().toString(),
        config.getIdentity().toString(),
        agentPrivateKey,
        brokerPublicKey,
        (config.isManaged() ? "1" : "0"),
        null);
  }

  /** Stops Message Server */
  public void shutdown() {
    synchronized (globalLock) {
      ThreadPoolManager threadPoolManager = jmsMain.getThreadPoolManager();
      if (null != threadPoolManager) {
        // Tells the thread pool not to run already-scheduled delayed tasks after it shuts down, so
        // pending timers do not fire once Stop begins.
        threadPoolManager.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      }
      jmsMain.Stop();
      try {
        // Stop is followed by a fixed 500 ms pause while the lock is still held. An interrupt ends
        // the pause early and is only logged.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        log.debug("Interrrupted while waiting for JMS to stop");
      }
    }
  }
}
