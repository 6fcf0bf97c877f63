package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.logger.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

/*
	Low level abstraction over JMSCluster.
	Manages the topic connection, publisher and subscriber for the given topic
	and tears them down when JMS reports a failure.
 */

class JmsConnection  implements ExceptionListener {

	// Logging for connection
	private final static Logger log = Logger.getLogger(JmsConnection.class);

	private TopicSession topicSession;
	private TopicConfig topicConfig;
	private TopicSubscriber topicSubscriber;
	private TopicPublisher topicPublisher;

	private Topic topic;

	// Set at construction to specify the jms topic to connect to.
	private final String topicName;

	// Timeout associated with a request against this jmsTopic
	// default to 5 seconds
	public final static long JMS_MESSAGE_TIMEOUT = 5*1000L;

	/**
	 * Null means not connected. setupJms, teardownJms and isAlive all test it.
	 */
	JMSCluster jmsCluster;

	/*
	 * Constructor
	 */
	public JmsConnection(String JmstopicName) {
		topicName = JmstopicName;
	}


	/*
	 *  Create and attempt to connect to JMS using JMSCluster defined against JmsTopic of 
	 *  this connection
	 */
	public synchronized void setupJms() throws Exception {

		// While connected this does nothing. After a teardown it rebuilds the connection, session,
		// publisher and subscriber.
		if (jmsCluster == null){
			// start up JMS cluster
			jmsCluster = JMSCluster.getInstance();
			log.trace("JMS:Cluster:{}", new Object[]{jmsCluster});

			// Set up the topic
			topicConfig = jmsCluster.createTopicConfig(String.format("topic/%s", topicName));
			// Registering this object as listener makes any JMS connection failure run
			// teardownJms. The next setupJms then reconnects.
			topicConfig.connection.setExceptionListener(this);
			topicConfig.connection.start();
			log.trace("JMS:Config:{}", new Object[]{topicConfig});

			// Non-transacted with auto-acknowledge, so each message is acknowledged as it is
			// received.
			topicSession = topicConfig.connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			log.trace("JMS:Session:{}", new Object[]{topicSession});

			topicPublisher = topicSession.createPublisher(topicConfig.topic);
			log.trace("JMS:Publisher:{}", new Object[]{topicPublisher});

			topic = topicConfig.topic;
			log.trace("JMS:Topic:{}", new Object[]{topic});

			topicSubscriber = topicSession.createSubscriber(topic);
			log.trace("JMS:Subscriber:{}", new Object[]{topicSubscriber});

			log.debug("JMS Initialised - connected to {}, topic:{}", new Object[]{topicConfig.getRouterId(), topic});
		}
	}

	public synchronized void teardownJms() {
		// Returns at once when already torn down, so repeated calls from onException and from
		// callers do nothing more.
		if (jmsCluster == null)
			return;
		if (topicConfig != null && topicConfig.connection != null) {
			try {
				// The listener is removed first so that stopping and closing do not call back into
				// onException.
				topicConfig.connection.setExceptionListener(null);
			} catch (Exception ignore) {
			}
			try {
				log.debug("Stoping JMS connection {}", new Object[]{topicConfig.topicName});
				topicConfig.connection.stop();
			} catch (Exception ignore) {
			}
		}

		// Each close has its own try so one failure does not stop the rest from being released.
		try {
			if (topicPublisher != null) {
				topicPublisher.close();
				topicPublisher = null;
			}
		} catch (Exception ignore) {
		}

		try {
			if (topicSubscriber != null) {
				topicSubscriber.close();
				topicSubscriber = null;
			}
		} catch (Exception ignore) {
		}

		topic = null;
		try {
			if (topicSession != null) {
				topicSession.close();
				topicSession = null;
			}
		} catch (Exception ignore) {
		}

		if (topicConfig != null) {
			try {
				topicConfig.connection.stop();
				topicConfig.connection.close();
			} catch (Exception ignore) {
			}
			try {
				jmsCluster.invalTopicConfig(topicConfig);
				topicConfig = null;
			} catch (Exception ignore) {
			}
		}	
		// Cleared last, so isAlive reports false only after everything has been closed.
		jmsCluster = null;
	}

	@Override
	public void onException(JMSException theException) {
		log.debug("JMS failed - tearing down", theException);
		teardownJms();
	}

	// Accessor based on topicSubscriber
	protected javax.jms.Message getMessage(long timeout) throws javax.jms.JMSException {
		// The timeout is in milliseconds, and 0 blocks until a message arrives. After teardown the
		// subscriber is null and this throws NullPointerException.
		return topicSubscriber.receive(timeout);
	}

	// Accessor based on topicSubscriber
	protected javax.jms.Message getMessageNoWait() throws javax.jms.JMSException {
		// Returns null when no message is waiting.
		return topicSubscriber.receiveNoWait();
	}

	// Accessor based on topicPublisher
	protected void publish(javax.jms.Message msg) throws javax.jms.JMSException {
		topicPublisher.publish(msg);
	}

	// Accessor based on topicSession
	protected javax.jms.TextMessage createTextMessage() throws javax.jms.JMSException {
		return topicSession.createTextMessage();
	}

	//Accessor based on topicSession
	protected javax.jms.MapMessage createMapMessage() throws javax.jms.JMSException {
		return topicSession.createMapMessage();
	}

	// Accessor based on jmsTopicName
	protected String getTopicName()
	{
		return topicName;
	}

	protected boolean isAlive()
	{
		return jmsCluster != null;
	}
}
