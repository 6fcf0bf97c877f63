/*
 * Routes each response to the registered topic publisher whose topic name equals the response's
 * messageId, falling back to a default topic when it is blank, and throws
 * InvalidDestinationException when none matches. Its lifecycle methods do nothing and it always
 * reports ready, so only the looked-up managers do queueing and sending.
 */
package com.solbevo.vdi.agent.messageserver;

import java.util.Iterator;
import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Implements the Wrapped version of the TopicPublishingManager which takes on the mapping
 * of Topics to the correct Topic Manager for JMS message sending.
 */
public class WrappedTopicPublishingManager implements TopicPublishingManager {
	private JmsConnectionManager manager;

	public WrappedTopicPublishingManager(JmsConnectionManager _manager) {
		manager = _manager;
	}

	@SuppressWarnings("unchecked")
	public void putMessage(ComponentResponse cr) throws Exception {
		String topic = cr.messageId;

		// The messageId doubles as the topic name here.
		if (topic == null || topic.length() <= 0)
			topic = "desktopcontrol"; // Default topic if not set

		List<TopicPublishingManager> topicPublishingManagerServices = (List<TopicPublishingManager>) getManager()
				.getJmsConnectionUsers(TopicPublishingManager.class);
		Iterator<TopicPublishingManager> itr;
		TopicPublishingManager topicPublishingManager;

		// A linear scan where the first match wins, so a duplicate topic name never receives
		// messages.
		for (itr = topicPublishingManagerServices.iterator(); itr.hasNext();) {
			if (topic.equals((topicPublishingManager = itr.next()).getTopicName())) {
				topicPublishingManager.putMessage(cr);
				return;
			}
		}

		// Also reached when the manager list is empty.
		throw new InvalidDestinationException("No publisher registered for topic " + topic);
	}

	/**
	 * Because topic is never null at comparison, a null name keeps the scan from ever picking this
	 * wrapper.
	 */
	public String getTopicName() {
		return null;
	}

	public long getTimeToLive() throws JMSException {
		return 0;
	}

	public int getQueueSize() {
		return 0;
	}

	public void setup() {}

	public void teardown() {}

	public void finished() {}
	
	public void setReady(boolean isReady) {}

	public boolean isReady() {
		return true;
	}

	public JmsConnectionManager getManager() {
		return manager;
	}
}
