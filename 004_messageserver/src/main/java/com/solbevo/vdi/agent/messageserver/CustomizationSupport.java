/*
 * Sends a CUSTOMIZATION message to a message broker and stores the operation type the broker sends
 * back. sendCustomizationMsg loads a fresh AgentRegistryConfig and shuffles its broker list. For
 * each broker it builds SwiftMQ connection properties with createJmsPropertiesMap, opens a topic
 * connection, signs with the paired private key through a wrapped security handler, and runs the
 * request and reply exchange with BrokerUpdateUtility. The config, the connection, the current
 * broker and the singleton are static fields shared by every call. The exception listener it
 * registers is null unless GetSingletonInstance has already run.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.swiftmq.BrokerUpdateUtility;
import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public class CustomizationSupport implements ExceptionListener{

	private static final Logger log = Logger.getLogger(CustomizationSupport.class);
	private static String currentBroker;
	private static AgentJmsConfig config;
	private static TopicConnection connection;
	private static CustomizationSupport instance = null;

	/**
	 * Either secure or randomRange selects an SSL socket factory on port 4002; otherwise a plain
	 * socket factory on port 4001 is used. For example, secure=false and randomRange=false give
	 * PlainSocketFactory on 4001. In simulated mode the file-based SSL factory is used whatever
	 * isDaaSAgent says.
	 */
	public static Map createJmsPropertiesMap(final String host, final boolean secure,
											 final boolean isDaaSAgent, final boolean randomRange){
		final Map map = new HashMap();
		if (secure || randomRange) {
			if (Main.isSimulated()) {
				map.put("socketfactory", "com.solbevo.vdi.messagesecurity.swiftmq.FileBasedSSLSocketFactory");
			} else {
				if (isDaaSAgent) {
					map.put("socketfactory", "com.solbevo.vdi.agent.messageserver.DaasSSLSocketFactory");
				} else {
					map.put("socketfactory", "com.solbevo.vdi.agent.messageserver.AgentSSLSocketFactory");
				}
			}
			map.put("port", "4002");
		} else {
			map.put("socketfactory", "com.swiftmq.net.PlainSocketFactory");
			map.put("port", "4001");
		}
		map.put("hostname", host);
		map.put("keepaliveinterval", "20000");
		map.put("jms_ttl", "1800000");
		map.put("smqp_producer_reply_interval", "2");
		map.put("smqp_consumer_cache_size", "2");
		map.put("input_buffer_size", "4192");
		map.put("output_buffer_size", "4192");
		return map;
	}

	@Override
	public void onException(JMSException jmsException) {
	}

	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static CustomizationSupport GetSingletonInstance() {
		try {
			if (instance == null) {
				instance = new CustomizationSupport();
			}
			return instance;
		} catch (final Throwable t) {
			final String msg = "Failed to fetch the instance: " + t;
			log.warn(msg);
			log.debug(msg, t);
			throw new RuntimeException(msg, t);
		}
	}

	public static boolean sendCustomizationMsg(String customizationState) {
		boolean isSuccessful = false;
		// A new config is built on every call, and init must run before its brokers, keys or
		// identity are read.
		config = new AgentRegistryConfig();

		// Initialize AgentRegistryConfig.
		config.init();

		log.debug("Sending CUSTOMIZATION message with param {}", customizationState);

		TopicSession session = null;

		// Retries every broker, then waits 15 s and starts over. The loop only ends on success,
		// when the machine is not paired, or on an interrupt.
		while(true) {
			// randomize the brokers - Spread connections across all brokers
			List brokers = new ArrayList(config.getBrokers());
			// Only the copied list is shuffled, so the order of the collection held by the config
			// is left unchanged.
			Collections.shuffle(brokers);
			List brokerCopy = brokers;

			Iterator iter = brokerCopy.iterator();
			while (iter.hasNext()) {
				currentBroker = (String) iter.next();
				log.debug("sendCustomizationMsg: Using connection broker {}", currentBroker);
				try {

					// The connection is secure only when a broker thumbprint is known. Because
					// randomRange is passed as false, a blank thumbprint means a plain connection
					// on port 4001.
					final boolean secure = StringUtils.isNotBlank(config.getBrokerSSLCertificateThumbprint());
					Map propertiesMap = createJmsPropertiesMap(currentBroker, secure, config.isDaaSAgent(), false);
					final TopicConnectionFactory topicConnectionFactory =
							(TopicConnectionFactory) SwiftMQConnectionFactory.create(propertiesMap);
					connection = topicConnectionFactory.createTopicConnection();

					connection.setExceptionListener(instance);
					connection.start();

					/**
					 * Send Customization message to the Broker.
					 */
					if (!config.isPaired()) {
						log.debug("Machine is not paired, can't send the Customization message.");
						return false;
					}

					log.debug("Using paired signing key");
					PrivateKey signKey = config.getPrivateKey();
					if (signKey == null) {
						// This exception is caught by the generic catch below, which logs it and
						// moves on to the next broker. If the key stays missing, every broker
						// fails and the outer loop keeps retrying.
						throw new MessageSecurityException("Paired key does not exist");
					}

					AgentMessageSecurityHandler securityHandler = new AgentMessageSecurityHandler(false);

					securityHandler.configure(config.getMsMode(), config.getIdentity(), signKey,
							config.getBrokerPublicKey(), null, config);

					WrappedMessageSecurityHandler wrappedMessageSecurityHandler =
							new WrappedMessageSecurityHandler(securityHandler);

					session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

					// The message lives for 10 seconds, while the utility waits up to 15 seconds
					// for a reply.
					final long timeToLive = TimeUnit.SECONDS.toMillis(10);
					final long timeoutPeriod = TimeUnit.SECONDS.toMillis(15);

					BrokerUpdateUtility util = new BrokerUpdateUtility(session,
							"desktopcontrol",
							"CUSTOMIZATION",
							"CUSTOMIZATIONREPLY",
							wrappedMessageSecurityHandler,
							config.getBrokers().size(),
							timeoutPeriod,
							timeToLive);

					final Identity identity = config.getIdentity();
					util.addParameterToSend("CUSTOMIZATION_STATE", customizationState);
					util.addParameterToSend("AGENT_IDENTITY", identity.toString());
					util.addParameterToReceive("OPERATION_TYPE"); // To fetch the Operation Type sent by Broker.

					// The checker always reports running, so only the utility's own timeout ends
					// the wait.
					util.updateOverJms(new BrokerUpdateUtility.LoopChecker() {
						public boolean isRunning() {
							return true;
						}
					});

					// Skipping to the next broker still runs the finally block, so each connection
					// is closed before the next one is opened.
					if (!util.okResponseReceived()) {
						// No OK response; try the next broker.
						continue;
					}

					log.info("Received response to CUSTOMIZATION message");
					String opType = util.getReceivedParameter("OPERATION_TYPE");
					config.setIcaParameter("OPERATION_TYPE", opType);
					isSuccessful = true;
					// This break leaves only the broker loop; the outer loop checks isSuccessful
					// to stop retrying.
					break;
				} catch (final InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.debug("sendCustomizationMsg: Interrupted while connecting to JMS server {}",
								currentBroker, e);
					}
					// The interrupt flag is set again so that callers can still see the interrupt.
					Thread.currentThread().interrupt();
					return false;
				} catch(Exception e) {
					log.debug("Unable to send CUSTOMIZATION message to " + currentBroker, e);
				} finally {
					if (connection != null) {
						try {
							connection.stop();
						} catch(JMSException e) {
							log.debug("Exception during stop(): " + e.getMessage(), e);
						}
						try {
							connection.setExceptionListener(null);
						} catch(JMSException e) {
							log.debug("Exception during setExceptionListener(null): " + e.getMessage(), e);
						}
						try {
							connection.close();
							// The field is cleared only if close succeeds.
							connection = null;
						} catch(JMSException e) {
							log.debug("Exception during close(): " + e.getMessage(), e);
						}
					}
				}
			}

			if (isSuccessful) {
				// if the sending of the customization message was successful - break out of outer loop.
				break;
			}

			// With an empty broker list the inner loop does nothing, no warning is logged, and the
			// method sleeps before rereading the brokers.
			if (!brokerCopy.isEmpty()) {
				log.warn("Unable to connect to any listed host. The agent will continue to retry: " + brokerCopy);
			}

			// Wait before retrying all brokers.
			try {
				Thread.sleep(15000);
			} catch (InterruptedException ie) {
				// An interrupt during the wait ends the method. With no brokers defined it throws,
				// and otherwise it returns false.
				if (brokerCopy.isEmpty()) {
					throw new RuntimeException("No brokers defined");
				} else {
					isSuccessful = false;
					break;
				}
			}
		}
		return isSuccessful;
	}
}
