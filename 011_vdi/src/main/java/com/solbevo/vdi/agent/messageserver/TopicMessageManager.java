package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.SAXReaderFactory;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.swiftmq.swiftlet.auth.AuthenticationException;

import java.io.StringReader;
import java.security.KeyPair;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Subscribes to the server, agent and, optionally, WTS and session topics. A few control message
 * types are handled on arrival, and the rest are queued for the TopicMessageHandler.
 */
public class TopicMessageManager extends AbstractJmsConnectionUser 
                                        implements ExceptionListener,
                                                   javax.jms.MessageListener 
{
   private static final Logger logger2 = Logger.getLogger(TopicMessageManager.class);
   
   private Topic agentTopic = null;
   private Topic wtsTopic = null;
   private Topic sessionTopic = null;
   private Topic serverTopic = null;

   private TopicSubscriber agentSubscriber = null;
   private TopicSubscriber wtsSubscriber=null;
   private TopicSubscriber sessionSubscriber=null;   
   private TopicSubscriber serverSubscriber = null;
   private String serverDn = null;
   
   /**
    * The messageQueue is a queue of messages that will be presented to 
    * the messageHandler.
    */
   final LinkedBlockingQueue messageQueue = new LinkedBlockingQueue();
   
   private SAXReader saxReader = null;
   private TopicMessageHandler messageHandler = null;
   
   
   public static interface TopicMessageHandler {
      /**
       * called when a Message is received.
       * 
       * @param compMsg the message.
       */
      public void onMessage(ComponentMessage compMsg);

      /**
       * called when the handler has finished with a message it will not answer.
       *
       * @param msgId the JMS id of the message.
       */
      public void discardMessage(String msgId);

      /**
       * unwraps the data encryption key of a received message.
       *
       * @param encryptedDataKey the wrapped key.
       * @return the key, or an empty string or null if it cannot be unwrapped.
       */
      public String unwrapMessageDataEncryptionKey(String encryptedDataKey);
   }
   
   public TopicMessageManager(JmsConnectionManager manager) 
   {
      super(manager);
   }

   public TopicMessageManager(JmsConnectionManager connectionManager, TopicMessageHandler messageHandler)
   {
      super(connectionManager);
      this.messageHandler = messageHandler;
   }
   
   public void onException(JMSException exception) 
   {
      handleException(exception);
   }
   
   /**
    * Subscribe to a topic with a message selector.
    * 
    * @param topic the topic to connect to.
    * @param selector a selector, or null to listen for any message on that topic.
    * 
    * @return the subscriber
    * @throws JMSException
    */
   private TopicSubscriber subscribe(Topic topic, String selector) throws JMSException
   {
      // The third argument is noLocal, so messages published on this same connection are not
      // delivered back to this subscriber.
      TopicSubscriber subscriber = getSession().createSubscriber(topic, selector, true);
      subscriber.setMessageListener(this);
      if(logger2.isDebugEnabled())
         logger2.debug("Listening on "+subscriber.getTopic() + ", with JMS selector set to: " + selector);
      return subscriber;
   }
   
   @Override
   public void setup() throws JMSException 
   {
      super.setup();
      final AgentJmsConfig config = getManager().getConfig();
      serverDn = config.getServerDn();
      String serverPoolDn = config.getServerPoolDn();
      final String infrastructureZone = config.getInfrastructureZone();
      String topicSerDn = null;
      boolean isManagedAgent = config.isManaged();

      // Example with zone Z, server S and pool P: "(InfrastructureZone is null or
      // InfrastructureZone = 'Z') AND (ServerDn is null or ServerDn = 'S') AND (ServerPoolDn is
      // null or ServerPoolDn = 'P') AND" followed by the async clause. A message lacking one of
      // these properties still matches that part.
      if (isAsyncSessionsIncluded()) {
         String selector = "(IncludeAsyncSessions is null or IncludeAsyncSessions = 'true')";
         String tselector = null;      
         
         if (serverPoolDn != null && serverPoolDn.length() > 0) {
            // Example: pool P and server S give the server topic name "P.S".
            topicSerDn = serverPoolDn + "." + serverDn;
            // If pool DN specified for topic based subscription
            tselector =
               "(InfrastructureZone is null or InfrastructureZone = '" +
                 infrastructureZone + "') AND " +
               "(ServerDn is null or ServerDn = '" +
                 serverDn + "') AND " +
               "(ServerPoolDn is null or ServerPoolDn = '" +
                 serverPoolDn + "') AND " +
                 selector;
         } else if(isManagedAgent) {
            // Warn if we are a managed agent and have not configured a serverPoolDn
            logger2.warn("Configuring topic selector without a valid serverPoolDn");
            // Without a pool, only messages carrying no ServerPoolDn property pass. topicSerDn
            // stays null here, so no server-specific topic is subscribed.
            tselector =
                  "(InfrastructureZone is null or InfrastructureZone = '" +
                        infrastructureZone + "') AND " +
                  "(ServerDn is null or ServerDn = '" +
                        serverDn + "') AND " +
                  "(ServerPoolDn is null) AND " + // no pool DN
                  selector;
         } else {
            // If no pool DN specified for topic based subscription
            tselector =
               "(InfrastructureZone is null or InfrastructureZone = '" +
                 infrastructureZone + "') AND " +
               "(ServerDn is null or ServerDn = '" +
                 serverDn + "') AND " +
               "(ServerPoolDn is null) AND " + // no pool DN
                 selector;
         }

         // The wtsTopic gets the full addressing selector, while sessiontopic filters only on
         // IncludeAsyncSessions.
         wtsTopic =  getSession().createTopic("wtsTopic");
         wtsSubscriber = subscribe(wtsTopic, tselector);
         
         sessionTopic = getSession().createTopic("sessiontopic");
         sessionSubscriber = subscribe(sessionTopic, selector);
         
      } else {  // AsyncSessions not included
         topicSerDn =  serverDn;

         if (topicSerDn == null) {
            logger2.error("No server DN, unable to setup JMS listener");
         }

         // Only an authentication failure on this subscription is tolerated. Any other
         // JMSException aborts setup.
         try {
            sessionTopic = getSession().createTopic("sessiontopic");
            sessionSubscriber = subscribe(sessionTopic, null);
         } catch (AuthenticationException ae) {
            logger2.warn("Unable to subscribe to topic sessiontopic: " + ae.getMessage());
         }
      }
      
      // set up the server-specific topic info
      if (topicSerDn != null) {
         serverTopic = getSession().createTopic(topicSerDn);
         serverSubscriber = subscribe(serverTopic, null);
         serverSubscriber.setMessageListener( this ); 
      }

      // set up the Agent-specific topic info
      
      String topicName = "cmsAgent";
      // Example: pool P and server S give "cmsAgent.P.S". A DaaS agent or an empty pool gives
      // "cmsAgent.S".
      if(serverPoolDn != null && serverPoolDn.length() > 0 && !getManager().getConfig().isDaaSAgent())
         topicName = topicName + "." + serverPoolDn + "." + serverDn;
      else
         topicName = topicName + "." + serverDn;

      try {
         agentTopic = getSession().createTopic(topicName);
         agentSubscriber = subscribe(agentTopic, null); 
      } catch (AuthenticationException ae) {
         logger2.warn("Unable to subscribe to topic " + topicName + ": " + ae.getMessage());
      }      
   }

   public void teardown() throws JMSException 
   {
      // Each subscriber is nulled after closing, so a repeated teardown skips it. If a close
      // throws, the rest are not closed in this call, but the base teardown still runs.
      try {
         if (wtsSubscriber != null) {
            wtsSubscriber.close();
            wtsSubscriber = null;
         }
         if (sessionSubscriber != null) {
            sessionSubscriber.close();
            sessionSubscriber = null;
         }
         if (serverSubscriber != null) {
            serverSubscriber.close();
            serverSubscriber = null;
         }
         if (agentSubscriber != null) {
            agentSubscriber.close();
            agentSubscriber = null;
         }
      } finally {
         super.teardown();
      }
   }
   
   /**
    * Returns the text of the ID child of the XML root. Throws for a non-text message, null text,
    * malformed XML or a missing ID element.
    */
   private String extractRequestId(Message message) throws Exception {
      
      // Created on first use and shared with extractElementText.
      if (saxReader == null) {
         saxReader = SAXReaderFactory.create();
      }
         
      String response = null;

      if (message instanceof TextMessage) {

         TextMessage textMessage = (TextMessage) message;
         String xmlText = textMessage.getText();
         Document doc = null;

         if (xmlText != null) {
            try {
               doc = saxReader.read(new InputSource(new StringReader(xmlText)));
            } catch (Exception e) {
               logger2.error("Unable to process malformed XML - " + e.getMessage());
               throw e;
            }
            Element root = doc.getRootElement();
            Element element = root.element("ID");
            if (element != null) {
               response = element.getText();
            } else {
               throw new Exception("No ID element present in request");
            }
         } else {
            throw new Exception("Received message did not contain any text");            
         }
      } else {
         throw new Exception("Received message is not a TextMessage");
      }
      
      return response;
   }
   
   /**
    * Same rules as extractRequestId, for any direct child of the root, such as "BROKERS".
    */
   private String extractElementText(Message message, String elementName) throws Exception {
      
      if (saxReader == null) {
         saxReader = SAXReaderFactory.create();
      }
         
      String response = null;

      if (message instanceof TextMessage) {

         TextMessage textMessage = (TextMessage) message;
         String xmlText = textMessage.getText();
         Document doc = null;

         if (xmlText != null) {
            try {
               doc = saxReader.read(new InputSource(new StringReader(xmlText)));
            } catch (Exception e) {
               logger2.error("Unable to process malformed XML - {}", e.getMessage());
               throw e;
            }
            Element root = doc.getRootElement();
            Element element = root.element(elementName);
            if (element != null) {
               response = element.getText();
            } else {
               throw new Exception(String.format("No %s element present in request", elementName));
            }
         } else {
            throw new Exception("Received message did not contain any text");            
         }
      } else {
         throw new Exception("Received message is not a TextMessage");
      }
      
      return response;
   }
   
   /**
    * Get called when a JMS message arrives.
    * 
    * This call handles the message immediately, and does not add it to the messageQueue.
    * This is done so that low level messages, like reconfigure thumbprint, can be 
    * handled immediately.
    */
   public void onMessage(Message message) 
   {
      // Any exception below is logged at debug level only and the message is dropped, so no
      // exception leaves this listener.
      try {
         if ( logger2.isTraceEnabled() ) {
            try {
               message.getPropertyNames();
            } catch (JMSException jmse) {
               logger2.trace( "Unable to obtain properties for msg." );
            }
            logger2.trace( "TopicMessageManager received message: {}.", message );
         }
   
         String servername_from_Msg = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "ServerDn");
   
         // A missing or empty ServerDn property accepts the message. A different ServerDn,
         // compared ignoring case, drops the message before any security check.
         if (servername_from_Msg != null && servername_from_Msg.length() > 0 && !servername_from_Msg.equalsIgnoreCase(serverDn)) {
            logger2.trace("Rejecting message intended for " + servername_from_Msg);
            return;
         }
   
         if (isMessageSecurityEnabled()) {
            boolean validated = false;
            // Desktop agent config messages for a non-DaaS agent must be signed by the CSMS
            // identity. Every other message must be signed by the broker identity.
            if(getManager().getConfig().isDaaSAgent() ||
               message.getJMSType() == null ||
               !"CmsDesktopAgentConfig".equalsIgnoreCase(message.getJMSType())) {
               // DaaS agents or messages other than CmsDesktopAgentConfig
               validated = JMSMessageSecurity.validateAndCheckWithHandler(
                  message, 
                  MessageSecurityKeyStore.BrokerIdentity.toString(),
                  getManager().getAgentMessageSecurityHandler());
            } else {
               validated = JMSMessageSecurity.validateAndCheckWithHandler(
                     message, 
                     Identity.IdentityType.CSMS.toString(),
                     getManager().getAgentMessageSecurityHandler());               
            }
   
            if (! validated) {
               logger2.error("Message validation failed, ignoring.");
               return;
            }
   
            // Decryption happens only after validation passes, so the handlers below work on the
            // decrypted message.
            JMSMessageSecurity.decryptIfNeeded(message,
                                               getManager().getAgentMessageSecurityHandler()
                                               .getKeyStore().getMyPrivateEncryptionKey());
         }
         
         // The sender's reply destination and public encryption key are stored under the message
         // ID for the responder. Each entry stays until discardMessage is called for that ID.
         String messageID = message.getJMSMessageID();
         if (messageID != null) {
            Destination replyTo = message.getJMSReplyTo();
            if (replyTo != null) {
               getManager().getDestinationMap().put(messageID, replyTo);
            }
   
            if(isMessageSecurityEnabled() && JMSMessageSecurity.hasPublicEncryptionKeyAttached(message)) {
               getManager().getEncryptionMap().put(messageID,
                                                   JMSMessageSecurity.extractPublicEncryptionKey(message));
            }
         }
   
         String jmsType = message.getJMSType();
         // Handled here rather than queued, so a thumbprint change takes effect even with no
         // handler set. No reply is sent, so the finally block always drops the stored reply
         // entries.
         if ("ReconfigureThumbprints".equalsIgnoreCase(jmsType)) {
            try {
               if (logger2.isDebugEnabled()) {
                  logger2.debug("Handling reconfigure thumbprints request");
               }
   
               if (message instanceof TextMessage) {
                  TextMessage textMessage = (TextMessage) message;
                  String xmlString = textMessage.getText();
                  logger2.debug("Received thumbprints at agent: {}", xmlString);
                  AgentJmsConfig config = getManager().getConfig();
                  boolean needReconnect = config.updateThumbprints(xmlString);
                  if (needReconnect) {
                     logger2.debug("Mode changed, re-connecting to JMS");
                     getManager().needReconnect();
                  }
               } else {
                  logger2.error("Unexpected message type received for ReconfigureThumbprints");
               }
            } finally {
               // no reply is sent, so drop the reply information for this message
               discardMessage(message.getJMSMessageID());
            }
         } else if ("CycleJmsCertificate".equalsIgnoreCase(jmsType)) {
            try {
               if (logger2.isDebugEnabled()) {
                  logger2.debug("Handling cycle certificate request");
               }
   
   
               // The certificate is cycled before the reply is built. A missing generator is only
               // logged, and a reply is still attempted.
               AgentCertificateGeneration certGen = (AgentCertificateGeneration) getManager().getJmsConnectionUser(AgentCertificateGeneration.class);
   
               if (certGen == null) {
                  logger2.error("Failed to obtain agent certificate generator");
               } else {
                  certGen.cycleCertificate();
               }
   
               // compose response client
               // put message onto client components service
               TopicMessageResponder responder = (TopicMessageResponder) getManager().getJmsConnectionUser(TopicMessageResponder.class);
   
               if (responder == null) {
                  logger2.error("Failed to obtain topic responder");
                  discardMessage(message.getJMSMessageID());
               } else {
                  // On success the stored reply entries are left for the responder. They are
                  // discarded only when building or queuing the reply throws.
                  ComponentResponse componentResponse = new ComponentResponse();
                  componentResponse.setReplyToJMSMsgId(message.getJMSMessageID());
                  String requestId = extractRequestId(message);
                  AgentJmsConfig config = getManager().getConfig();
                  String dn = config.getServerDn();
                  String poolDn = config.getServerPoolDn();
                  String dnsName = config.getServerDnsName();
   
                  final StringBuilder responseXml = new StringBuilder();
                  responseXml.append("<?xml version=\"1.0\"?>");
                  responseXml.append("<TERMINALRESPONSE>");
                  responseXml.append("   <ID>" + requestId + "</ID>");
                  responseXml.append("   <SERVERDN>" + dn + "</SERVERDN>");
                  responseXml.append("   <SERVERPOOLDN>" + poolDn + "</SERVERPOOLDN>");
                  responseXml.append("   <SERVERDNSNAME>" + dnsName + "</SERVERDNSNAME>");
                  responseXml.append("</TERMINALRESPONSE>");
                  componentResponse.setMessageText(responseXml.toString());
                  responder.putMessage(componentResponse);
               }   
            } catch (InterruptedException ie) {
               if (logger2.isDebugEnabled()) {
                  logger2.debug("Interrupted while adding response message to responder");
               }
               discardMessage(message.getJMSMessageID());
            } catch (Exception e) {
               logger2.error("Failed to add response message to responder:" + e.getMessage());
               if (logger2.isDebugEnabled()) {
                  logger2.debug("Failed to add response message to responder:" + e.getMessage(), e);
               }
               discardMessage(message.getJMSMessageID());
            }
         } else if ("SetGoldenImage".equals(jmsType)) {
            try {
               AgentJmsConfig config = getManager().getConfig();
               
               //sanity check
               if ( config.isManaged() ) {
                  logger2.debug("Ignoring SetGoldenImage request - managed agent");
                  discardMessage(message.getJMSMessageID());
                  return;
               }
               
               //sanity check
               if ( config.isDaaSAgent() ) {
                  logger2.debug("Ignoring SetGoldenImage request - DaaS agent");
                  discardMessage(message.getJMSMessageID());
                  return;
               }
               
               logger2.debug("Received SetGoldenImage request");
               
               if (!(message instanceof TextMessage)) {
                  logger2.error("Unexpected message type received for {}", "SetGoldenImage");
                  discardMessage(message.getJMSMessageID());
                  return;
               }
               
               TextMessage textMessage = (TextMessage) message;
               textMessage.getText();
               
               String brokerList = extractElementText(message, "BROKERS");

               logger2.debug("Received brokers list {}", brokerList);
               
               // The broker list is stored before the key is handled, so it stays set even if key
               // generation then fails.
               config.setBrokers(brokerList);
               
               // The key pair is created on the first request and reused afterwards, so later
               // requests return the same public key.
               KeyPair pair = config.getGoldenImageKey();
               
               if ( pair == null ) {
                  logger2.debug("Golden image key pair is null, creating new");
                  pair = JMSMessageSecurity.makeKeyPair();
                  config.setGoldenImageKey(pair);
               }
               
               String key = JMSMessageSecurity.keyToString(pair.getPublic());
               logger2.debug("Golden image public key is {}", key);

               TopicMessageResponder responder = (TopicMessageResponder) getManager().getJmsConnectionUser(TopicMessageResponder.class);
               if (responder == null) {
                  logger2.error("Failed to obtain topic responder");
                  discardMessage(message.getJMSMessageID());
                  return;
               } 

               ComponentResponse componentResponse = new ComponentResponse();
               componentResponse.setReplyToJMSMsgId(message.getJMSMessageID());
               String requestId = extractRequestId(message);
               String dn = config.getServerDn();
               String poolDn = config.getServerPoolDn();
               String dnsName = config.getServerDnsName();

               final StringBuilder responseXml = new StringBuilder();
               responseXml.append("<?xml version=\"1.0\"?>");
               responseXml.append("<TERMINALRESPONSE>");
               responseXml.append("   <ID>" + requestId + "</ID>");
               responseXml.append("   <SERVERDN>" + dn + "</SERVERDN>");
               responseXml.append("   <SERVERPOOLDN>" + poolDn + "</SERVERPOOLDN>");
               responseXml.append("   <SERVERDNSNAME>" + dnsName + "</SERVERDNSNAME>");
               responseXml.append("   <PUB_KEY>" + key + "</PUB_KEY>");
               responseXml.append("</TERMINALRESPONSE>");
               componentResponse.setMessageText(responseXml.toString());
               responder.putMessage(componentResponse);
            } catch (MessageSecurityException mse ) {
               logger2.error("Error generating golden image key: " + mse.getMessage(), mse);
               discardMessage(message.getJMSMessageID());
            } catch (Exception e) {
               logger2.error("Error generating SetGoldenImage response: " + e.getMessage(), e);
               discardMessage(message.getJMSMessageID());
            }
         } else {
            // All other messages will be added to the queue.
            // Later on when a message handler is set then they will be delivered.
            messageQueue.put(message);
            // Without a handler the message only waits in the queue. Delivery needs a later
            // onMessage with a handler set, or retrieveMessage.
            if(messageHandler != null) {
               // message handler is set, so run task to deliver any messages on the queue.
               scheduleNow();
            }
         }
      } catch (Exception e) {
         // log any errors in onMessage
         logger2.debug("Unable to process incoming message", e);
      }
   }
   
   /**
    * Retrieves the ComponentMessage from the queue. Each wait on the queue
    * lasts up to five seconds, and waiting goes on until a message arrives
    * or the user is finished.
    * @return -- the message found
    * 
    * @throws InterruptedException if the session is no longer active.
    */
   public ComponentMessage retrieveMessage() throws InterruptedException {
      Message msg;      
      msg = null;

      // Polling in 5-second slices means a finish is noticed within about 5 seconds. Once
      // finished, InterruptedException is thrown instead of returning a message, even one already
      // taken.
      do {
         if(!isFinished()) {
            msg = (Message) messageQueue.poll(5000, TimeUnit.MILLISECONDS);
         } else {
            break;
         }
      } while (msg == null);

      if(isFinished()) {
         throw new InterruptedException("shutting down");
      }
      ComponentMessage compMsg = new ComponentMessage(msg);
      return compMsg;
   }

   /**
    * Remove the given message from the destination map.
    * 
    * You should call this function when you have processed a message.
    * If you do not do this, then the map will grow without bounds and eventually cause a problem.
    * 
    * @param messageId
    */
   public void discardMessage(final String messageId)
   {
      // Removes both the reply destination and the encryption key stored under this ID.
      try {
         getManager().getDestinationMap().remove(messageId); 
         getManager().getEncryptionMap().remove(messageId);
      } catch (Exception e) {
         logger2.error("Attempt to remove unknown message.");
     }
   }
   
   /**
    * Unwrap message data encryption key a wrapped message data encryption key  returning the unwrapped
    *
    * @param wrappedKey the key to unwrap.
    *
    * @return an empty string if the key failed to unwrap, otherwise returns the unwrapped key.
    */
  public String unwrapMessageDataEncryptionKey(final String wrappedKey) {
     logger2.trace("unwrapMessageDataEncryptionKey, key value : {}", wrappedKey);
     // try-with-resources destroys the unwrapped key after its cipher string is read. Any failure
     // returns the empty string, so callers must treat "" as failure.
     try (DestroyableString dek = JMSMessageSecurity.unwrapDataEncryptionKey(wrappedKey,
                                                                      getManager().getAgentMessageSecurityHandler())) {
	return dek.getCipherString();
     } catch (Exception e) {
     	logger2.error("Error unwrapping message data encryption key : {}", e.toString());
     	return "";
     }
  }

   @Override
   public long executeTask() throws Exception {
      if(messageHandler != null) {
         final TopicMessageHandler m = messageHandler;
         final TopicMessageManager manager = this;
         logger2.trace("Checking for message");
         // Delivers one message per run and asks to run again at once while more remain.
         Message message = (Message) manager.messageQueue.poll();
         if (message == null) {
            logger2.trace("No message in queue.");
         } else {
            m.onMessage(new ComponentMessage(message));   
         }
         // reschedule this task if the queue is not empty.
         return (messageQueue.isEmpty()?-1:0);
         
      } else {
         // Queued messages are kept while no handler is set.
         logger2.trace("No message handler defined, will not schedule another task");
         return -1;  // does not reschedule.      
      }
      
   }

   /**
    * Set the message handler
    * 
    * This method can be called if no message handler was provided by the constructor, or indeed to
    * change the handler.
    * 
    * Only set this once you are prepared to process the messages.
    * 
    * @param m
    */
   public void setMessageHandler(TopicMessageHandler m) {
      // Only stores the handler and does not schedule delivery of messages already queued.
      messageHandler = m;
   }
   
   /**
    * Indicates whether or not AsyncSessions are included in the VDM environment.
    * By default the answer is true.  If AsyncSessions are included, messages will be
    * received on the wtsTopic and the sessionTopic, in addition to the serverTopic.
    * <p>
    * This method may be overridden in a subclass to change the default behavior.
    * 
    * @return true if AsyncSessions are included, otherwise false.
    */
   protected boolean isAsyncSessionsIncluded() {
      // Returning true makes setup subscribe to wtsTopic and sessiontopic with selectors and use a
      // pool-qualified server topic name when a pool is set.
      return true;
   }
   
   /**
    * Indicates whether or not JMS Message Security is enabled.
    * By default the answer is true.
    * <p>
    * This method may be overridden in a subclass to change the default behavior.
    * 
    * @return true if Message Security is enabled, otherwise false.
    */
   protected boolean isMessageSecurityEnabled() {
      // When false, onMessage skips validation and decryption and stores no public encryption
      // keys.
      return true;
   }
}
