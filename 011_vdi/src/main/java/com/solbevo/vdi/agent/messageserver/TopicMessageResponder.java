package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityEncryptionKey;

import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * This component is responsible for queuing up non-event messages
 * for publishing via JMS Topics.
 */
@SuppressWarnings("rawtypes")
public class TopicMessageResponder extends AbstractJmsConnectionUser implements ExceptionListener {
	// Set up Logging
	private static Logger logger = Logger.getLogger(TopicMessageResponder.class);

	private TopicPublisher topicPublisher = null;

	// JMS message queue
	private LinkedBlockingQueue responseQueue = new LinkedBlockingQueue();

	public TopicMessageResponder(JmsConnectionManager _manager) {
		super(_manager);
	}

	public void onException(JMSException je) {
		// Override from ExceptionListener
		handleException(je);
	}

	/**
	 * Runs after the base setup because the publisher is built from getSession(). It is created
	 * with no topic, so one publisher serves every reply topic and each publish must name its
	 * destination.
	 */
	public void setup() throws JMSException {
		super.setup();
		// Create the non-persistent topic publisher with which to send messages.
		topicPublisher = getSession().createPublisher(null);
		topicPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

		logger.debug("JMS Initialised");
	}

	public void teardown() throws JMSException {
		// Cleanup on exit
		try {
			if (topicPublisher != null) {
				topicPublisher.close();
				topicPublisher = null;
			}
		} finally {
			super.teardown();
		}
	}

	/**
	 * A reconnect does not trigger a send by itself, so queued responses would stay put until the
	 * next putMessage. Rescheduling happens only while reconnecting and with at least one response
	 * waiting.
	 */
	public void setReady(boolean isReady) throws IllegalStateException {
		super.setReady(isReady);
		// Send any messages residing on the queue when the connection is restored

		if (isReady && getManager().isReconnecting() && getQueueSize() > 0) {
			logger.debug("SetReady: submit task for jms reconnection");

			scheduleNow();
		}
	}

	/**
	 * Override function from the abstract task class that gets called from a selector
	 * thread. This sends the next message from the JMS queue using the JMS API.
	 */
	public long executeTask() throws Exception {
		if (isReady()) {
			try {
				if (isReady()) {
					// Check if any messages are waiting in the JMS queue
					logger.trace("Checking for response message");

					ComponentResponse response;
					// poll() does not block: an empty queue yields null and this pass sends
					// nothing.
					if ((response = (ComponentResponse) responseQueue.poll()) == null) {
						logger.trace("No Response message in queue.");
					} else {
						// message is ready
						response.setQueued(false);
						logger.trace("Response message ready");

						// Fetch the correct message details from the message ID
						String messageId = response.messageId;

						if (messageId == null)
							logger.error("Message missing message ID - response destination unknown");
						else {
							try {
								// Create a new text message to send
								TextMessage message = getSession().createTextMessage();
								// Add message headers
								getManager().addHeadersToOutgoingMessage(message);
								// Add the message payload from the component response
								response.writeToMessage(message, getManager());

								// Lookup the delivery destination for this response message
								Destination replyToInfo = (Destination) getManager().getDestinationMap()
										.get(messageId);

								// Look up the encryption key for this response message, if
								// encryption is enabled
								MessageSecurityEncryptionKey encKey = null;
								if (isEncryptionEnabled())
									encKey = (MessageSecurityEncryptionKey) getManager().getEncryptionMap()
											.get(messageId);

								// A response whose destination is unknown is logged and dropped,
								// not requeued.
								if (replyToInfo == null) {
									logger.error("Failed to resolve destination for msgid " + messageId);
									getManager().getEncryptionMap().remove(messageId);
								} else {
									try {
										// Send the message to the JMS broker server.
										message.setJMSDestination(replyToInfo);

										// Encrypt the message payload if necessary
										if (encKey != null)
											JMSMessageSecurity.encrypt(message, encKey);

										// Sign the message using the configured message
										// security handler
										if (isEncryptionEnabled()) {
											// Always send our public encryption key first..
											JMSMessageSecurity.addPublicEncryptionKey(message,
													getManager().getAgentMessageSecurityHandler().getKeyStore());
											// Now send the message signed
											JMSMessageSecurity.signWithHandler(message,
													getManager().getAgentMessageSecurityHandler());
										}

										topicPublisher.publish((Topic) replyToInfo, message);
										logger.debug("Response sent.");
									} catch (InvalidDestinationException ide) {
										// Discard the message when the topic is not found
										logger.error(
												"Message discarded as topic not found. Exception: {}.",
												new Object[] { ide.toString() });
									} catch (JMSException jmse) {
										// Discard the message when the topic is not found,
										// otherwise rethrow
										String errString = jmse.getMessage() == null ? "" : jmse.getMessage();
										// Missing-topic errors are recognised only by their
										// message text. Those drop the response; any other
										// JMSException reaches the outer handler, which requeues
										// it.
										if (errString.indexOf("unknown") >= 0
												|| errString.indexOf("does not exist!") >= 0)
											logger.error(
													"Message discarded as topic not found. Exception: {}.",
													new Object[] { jmse.toString() });
										else if (errString
												.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException"))
											logger.error(
													"Message discarded as topic not found. Exception: {}.",
													new Object[] { jmse.toString() });
										else
											throw jmse;
									}

									// Clean up anyway...
									getManager().getDestinationMap().remove(messageId);

									// Ensure we clean out our encryption key when finished
									getManager().getEncryptionMap().remove(messageId);
								}
							} catch (Exception e) {
								// add a message back to the queue and requeue if we
								// failed to send the message
								logger.debug("Requeuing message after JMS failure");
								// The retried response goes to the tail, behind anything queued
								// since, so reply order can change. putMessage also reschedules
								// this task.
								putMessage(response);
								// rethrow
								throw e;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				logger.debug("TopicMessageResponder interrupted");
			}
		}

		// -1 parks the task until putMessage calls scheduleNow(). 0 runs it again at once, so the
		// queue drains one response per pass.
		if (responseQueue.isEmpty()) {
			// if there's nothing else to do, wait till more
			// response is queued.
			return -1L;
		} else {
			return 0;
		}
	}

	/**
	 * Indicates whether message responses are signed and use encryption keys.
	 * Subclasses may override this.
	 * 
	 * @return The indicator for encryption support for the topic
	 */
	protected boolean isEncryptionEnabled() {
		// With the default true, every response carries our public key and a signature, and it is
		// encrypted whenever a key was mapped for its messageId.
		return true;
	}

	/**
	 * Public interface for response handlers to put messages in the JMS topic queue.
	 * 
	 * @param response queued response
	 * 
	 * @throws Exception The queue can reject messages
	 */
	public void putMessage(ComponentResponse response) throws Exception {
		// The queue is unbounded, so add() does not fail for capacity. The queued flag is set only
		// after the add succeeds.
		responseQueue.add(response);
		response.setQueued(true);
		scheduleNow();
	}

	/**
	 * Checks for the number of response waiting in the queue.
	 * 
	 * @return responses in queue
	 */
	public int getQueueSize() {
		return responseQueue.size();
	}

	/**
	 * Throw the passed in message away.
	 * 
	 * @param msg component response
	 */
	public void discardMessage(ComponentResponse msg) {
		discardMessage(msg.messageId);
	}

	/**
	 * Throw the message with the passed in messageId away. This assumes that the message is
	 * not on the queue, just in the destination and encryption maps.
	 * 
	 * @param messageId indicates the messageId of the message to be discarded
	 */
	public void discardMessage(String messageId) {
		// Only the map entries are cleared. If the response is still queued, it is later dropped
		// when its destination lookup fails.
		try {
			// Clean up anyway...
			if (logger.isTraceEnabled())
				logger.trace("Discarding message " + messageId + " from queue");
			getManager().getDestinationMap().remove(messageId);
			getManager().getEncryptionMap().remove(messageId);
		} catch (Exception e) {
			logger.error("Attempt to remove unknown message.");
		}
	}

}
