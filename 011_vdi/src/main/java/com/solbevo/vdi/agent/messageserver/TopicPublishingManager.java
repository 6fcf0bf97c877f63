package com.solbevo.vdi.agent.messageserver;

import javax.jms.JMSException;

/**
 * This interface defines the attributes required to queue output messages
 * to a specific JMS topic.
 */
public interface TopicPublishingManager extends JmsConnectionUser {

	/**
	 * Return the name of the topic that this manager handles. 
	 */
	public String getTopicName();

	/**
	 * The default Time-To-Live to apply to any topic messages sent 
	 */
	public long getTimeToLive() throws JMSException;
	
	/**
	 * A count of the current number of messages in the queue
	 * @return the size
	 */
	public int getQueueSize();

	/**
	 * A wrapper to add a message to a queue.
	 * 
	 * @param cr component response about to be queued
	 */
	public void putMessage(ComponentResponse cr) throws Exception;
}
