/*
 * Publishes one signed message per call on the ICE tunnel topic and, when a reply is expected,
 * waits on a temporary topic for a validated answer from the tunnel server with the same NetBIOS
 * name. send and sendAndGetReply both lead to sendInternalMsg. That method calls connect, which
 * makes up to three attempts. It then lets the subclass build msg, stamps and signs it, publishes
 * it, optionally waits, and always closes. The TopicConfig is created lazily under a static lock
 * and shared by all instances; it is discarded when using it fails.
 */
package com.solbevo.vdi.servercommon.jms.securegateway;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

/**
 * Subclasses set msg through setMessage before sending, or once connected (createMessage). Each
 * send opens its own session and closes it before returning, while topicConfig is shared by all
 * instances.
 */
public abstract class SecureGatewayJMSConnection {
	private static final Logger log = Logger.getLogger(SecureGatewayJMSConnection.class);

	private String netBIOSName = null;
	/**
	 * Decides which of send and sendAndGetReply is allowed, and whether connect also creates a
	 * temporary topic and subscriber.
	 */
	private boolean hasReplyTo;
	public final static String SERVER_TYPE_PROPERTY = "ServerType";
	public final static String SERVER_NETBIOS_NAME = "Server";
	public final static String SUCCESS = "SUCCEEDED";
	public final static String FAILED = "FAILED";
	public final static String TYPE = "Type";
	public final static String ICE_SERVER = "ice";
	public final static String ICE_TOPIC= "topic/IceTunnelTopic";

	/**
	 * Guards the shared topicConfig; the config is cleared after a failure so that the next
	 * connect rebuilds it.
	 */
	private static Object syncObject = new Object();
	private static TopicConfig topicConfig = null;
	/**
	 * Each send overwrites these fields, and close() nulls them again before the send returns.
	 */
	private TopicSession topicSession = null;
	private TopicPublisher publisher = null;
	private TemporaryTopic replyTo = null;
	private TopicSubscriber tempSub = null;

	private boolean isForceSign = false;
	
	/**
	 * Milliseconds, since it is added to TimeUtil.getElapsedTimeMillis() to form the reply
	 * deadline.
	 */
	private long timeout = 10000;

	protected Message msg;

	public SecureGatewayJMSConnection(boolean hasReplyTo, String netBIOSName, long timeout){
		this.hasReplyTo = hasReplyTo;
		this.netBIOSName = netBIOSName;
		this.timeout = timeout;
	}

	public SecureGatewayJMSConnection(boolean hasReplyTo, String netBIOSName, long timeout, boolean isForceSign){
		this(hasReplyTo, netBIOSName, timeout);
		this.isForceSign = isForceSign;
	}

	protected abstract void setMessage(Message message);

	/**
	 * Called once connected, before msg is sent: a subclass makes its message here with the
	 * session of the connection, so that the router's own provider can publish it.
	 */
	protected void createMessage(TopicSession session) throws JMSException {
	}

	public abstract String getType();

	public void send() throws JMSException{
		if(hasReplyTo){
			throw new JMSException("Use sendAndGetReply() instead as replyTo is set.");
		}
		sendInternalMsg();
	}

	public Message sendAndGetReply() throws JMSException{
		if(!hasReplyTo){
			throw new JMSException("Use send() instead as replyTo is not set.");
		}
		return sendInternalMsg();
	}

	/**
	 * If connect fails, nothing is published. When a reply is expected this ends in an exception;
	 * otherwise null is returned with no error.
	 */
	private Message sendInternalMsg() throws JMSException{
		if (connect()) {
			Message message = null;
			try {
				// Runs before the null check so that a subclass can set msg here from the live
				// session.
				createMessage(topicSession);
				if(msg == null){
					throw new JMSException("Message is not set for publishing!");
				}
				log.trace("Sending JMS message with NETBIOSName: {}, isForceSign: {}, hasReplyTo: {}", netBIOSName, isForceSign, hasReplyTo);

				// The server name and reply-to topic are set before signing, so the signed message
				// already carries them.
				msg.setStringProperty(SERVER_NETBIOS_NAME, netBIOSName);
				if(hasReplyTo){
					msg.setJMSReplyTo(replyTo);
				}

				// A signing failure is rethrown as a JMSException with the original linked as its
				// cause.
				if (isForceSign) {
					try {
						MessageSecurityHandler handler = new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
						JMSMessageSecurity.signWithHandler(msg, handler, true);
					} catch (Exception e) {
						log.error("Cannot sign with wrapped handler: {}", e.getMessage());
						JMSException je = new JMSException("Cannot sign message with wrapped handler: " + e.getMessage());
						je.setLinkedException(e);
						throw je;
					}
				} else {
					JMSMessageSecurity.signWithDefaultHandler(msg);
				}

				log.trace("Ready to publish message to all secure gateway services");
				publisher.publish(msg);
				if (hasReplyTo) {
					// Uses a fixed deadline. For example, with timeout 10000 and a start at 5000
					// the deadline is 15000, and a reply that is ignored at 8000 leaves 7000 ms
					// for the next receive.
					long startTime = TimeUtil.getElapsedTimeMillis();
					long endTime = startTime + timeout;
					long remainingTime = timeout;
					while ((remainingTime = (endTime - TimeUtil.getElapsedTimeMillis())) > 0) {
						log.trace("Waiting for JMS response from with timeout: {}", remainingTime);
						message = tempSub.receive(remainingTime);
						String messageServerType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, SERVER_TYPE_PROPERTY);
						String messageServerNETBIOSName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, SERVER_NETBIOS_NAME);
						log.trace("Message reply of type {}, received from server {}", messageServerType, messageServerNETBIOSName);

						// Only replies of type "ice" from the same server name, compared without
						// case, are considered; all others keep the loop waiting.
						if (ICE_SERVER.equals(messageServerType) && netBIOSName.equalsIgnoreCase(messageServerNETBIOSName)) {
							// validate response for JMS poisoning, ignore invalid responses
							if (!JMSMessageSecurity.validateAndCheckType(message, Identity.IdentityType.TUNNEL)) {
								log.error("Message validation failed, ignoring reply: {}", messageServerNETBIOSName);
								continue;
							}

							// A valid reply that is neither a MapMessage nor a TextMessage is
							// dropped, and waiting continues.
							if (message instanceof MapMessage) {
								return (MapMessage) message;
							} else if (message instanceof TextMessage) {
								return (TextMessage) message;
							}
						}
					}
				}
			} finally {
				// Releases the publisher, subscriber, temporary topic and session on every return
				// or throw.
				close();
			}
		}
		// Reached when connect failed or when the deadline passed without an accepted reply.
		if(hasReplyTo){
			throw new JMSException("Message not received from co-located SG!");
		}
		return null;
	}

	/**
	 * Makes up to three attempts, but returns false at once if JMSCluster.getInstance throws. A
	 * session or publisher failure closes any partial resources and retries.
	 */
	private boolean connect() {

		TopicConfig config = null;
		for (int i = 0; i < 3; i++) {
			try {
				synchronized (syncObject) {					
					if (topicConfig == null) {
						JMSCluster jmsCluster = null;
						try {
							log.trace("Attempting to get JMSCluster instance");
							jmsCluster = JMSCluster.getInstance();

							if (log.isTraceEnabled()) {
								log.trace("JMSCluster, routers: {} ", jmsCluster.getRouters());
							}
						} catch (Exception ex) {
							log.debug("Could not establish connection to JMS", ex);
							return false;
						}
						topicConfig = jmsCluster.getTopicConfig(ICE_TOPIC);
					}
					// Copied to a local variable so the work done outside the lock keeps using the
					// same config.
					config = topicConfig;
				}
				
				if (log.isTraceEnabled()) {
					log.trace("Connected to routerId: {}", config.getRouterId());
				}
				
				topicSession = config.getConnection()
						.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				
				publisher = topicSession.createPublisher(config.getTopic());
				log.trace("Publisher opened on topic: {}",ICE_TOPIC);
				
				if (hasReplyTo) {
					replyTo = topicSession.createTemporaryTopic();
					tempSub = topicSession.createSubscriber(replyTo);
				}				
				log.trace("Temporary topic created and subscribed to: {}", replyTo);
			} catch (Exception e) {
				log.debug("connect(): Caught JMS exception, will attempt to reconnect: {}", e);
	            // Clean up connection
				close();
				synchronized (syncObject) {
					// The shared config is closed only if it is still the one this attempt used,
					// so a config another thread has already replaced is left open.
					if(config != null && topicConfig == config){
						log.trace("Closing TopicConfig, Topic: {}", ICE_TOPIC);
						topicConfig.close();
					    topicConfig = null;
					}
				}
				config = null;
				// If the connection failed, try again to reconnect
				continue;
			}
			break;
		}
					
		// True only if some attempt reached the break; after three failures config is null.
		return config != null;
	}

	/**
	 * Each close failure is logged and the next resource is still closed; nulling the fields lets
	 * a second call do nothing.
	 */
	private void close(){
		if(publisher != null){
			try {
				publisher.close();
			} catch (JMSException e) {
				log.error(e);
			}
		}
		if(tempSub != null){
			try {
				tempSub.close();
			} catch (JMSException e) {
				log.error(e);
			}
		}
		if(replyTo != null){
			try {
				replyTo.delete();
			} catch (JMSException e) {
				log.error(e);
			}
		}
		if(topicSession != null){
			try {
				topicSession.close();
			} catch (JMSException e) {
				log.error(e);
			}
		}
		topicSession = null;
		replyTo = null;
		tempSub = null;
		publisher = null;
	}
}
