/*
 * Publishes queued ComponentResponse objects to one topic through the inherited session.
 * putMessage enqueues a message and schedules a task at once; each task run polls at most one
 * message, signs it by default, publishes it, and asks to run again immediately while the queue is
 * non-empty. Messages bound for another topic or for a missing destination are dropped. Other
 * failures put the message back and rethrow, so the base class requests a reconnect. setup must
 * come first, because it creates the publisher.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

@SuppressWarnings("rawtypes")
public abstract class AbstractTopicPublishingManager extends AbstractJmsConnectionUser implements TopicPublishingManager, ExceptionListener {

    private static final Logger logger = Logger.getLogger(AbstractTopicPublishingManager.class);

    private TopicPublisher publisher = null;
    private Topic topic = null;
    /**
     * An unbounded FIFO of pending responses; it is a raw type, so polled elements are cast.
     */
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

    public AbstractTopicPublishingManager(JmsConnectionManager manager) {
        super(manager);
    }

    @Override
    public void onException(JMSException e) {
        // Connection-level JMS errors take the same reconnect path as failures inside tasks.
        this.handleException(e);
    }

    @Override
    public void setup() throws JMSException {
        super.setup();
        this.topic = this.getSession().createTopic(getTopicName());
        this.publisher = this.getSession().createPublisher(this.topic);
        // By default getTimeToLive reads the publisher's current value, so unless a subclass
        // overrides it the time to live stays as the publisher had it.
        this.publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        this.publisher.setTimeToLive(getTimeToLive());
    }

    @Override
    public long getTimeToLive() throws JMSException {
        // Reads the publisher, so this default only works after setup has created one.
        return this.publisher.getTimeToLive();
    }

    @Override
    public void teardown() throws JMSException {
        // The finally block closes the session even when closing the publisher throws.
        try {
            if (this.publisher != null) {
                this.publisher.close();
                this.publisher = null;
            }
        } finally {
            super.teardown();
        }
    }

    protected void publishPending() throws Exception {
        if (isReady()) {
            logger.trace("Checking for message to publish");
            ComponentResponse component;
            // Takes one message per call; draining the rest relies on rescheduling from
            // executeTask.
            if ((component = (ComponentResponse) this.queue.poll()) == null) {
                logger.trace("No message in queue.");
            } else {
                component.setQueued(false);
                logger.trace("Message to publish ready");
                // Readiness is checked again because another thread can clear it between the first
                // check and the poll; the message goes back to the tail of the queue.
                if (!isReady()) {
                    logger.debug("Requeuing message as JMS has disconnected.");
                    putMessage(component);
                    return;
                }

                /*
                 * Wrapped into try block in order to recover the message when
                 * the disconnect happen
                 */
                try {
                    try {
                        TextMessage message = createMessage(component);
                        if (shouldSign()) {
                            JMSMessageSecurity.signWithHandler(message, getManager().getAgentMessageSecurityHandler());
                        }
                        this.publisher.publish(message);
                        logger.debug("Message published.");
                    } catch (InvalidDestinationException e) {
                        logger.debug("Message discarded as queue not found.");
                    } catch (JMSException e) {
                        String message = e.getMessage();
                        // Errors whose text marks a missing destination are discarded at debug
                        // level instead of being retried.
                        if ((message.indexOf("unknown") >= 0) || (message.indexOf("does not exist!") >= 0)) {
                            logger.debug("Message discarded as queue not found.");
                        } else {
                            String nMessage = message;
                            if (nMessage.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                                logger.debug("Message discarded as queue not found.");
                            } else {
                                throw e;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Requeuing message after JMS failure");
                    putMessage(component);
                    throw e;
                }
            }
        }
    }

    protected TextMessage createMessage(ComponentResponse component) throws JMSException {
        TextMessage msg = this.getSession().createTextMessage();
        String to = component.destination;
        // A null or empty destination fits any topic; a different topic name throws
        // InvalidDestinationException, which publishPending catches and then discards the message.
        if (to != null && to.length() > 0) {
            if (!getTopicName().equals(to)) {
                throw new InvalidDestinationException("Message is explicitly bound for " + to);
            }
        }
        this.getManager().addHeadersToOutgoingMessage(msg);
        component.populate(msg);
        return msg;
    }

    @Override
    public long executeTask() throws Exception {
        // Returns 0 while messages remain, so TaskRunnable resubmits at once and one message is
        // sent per run; an empty queue returns -1 and stops the loop.
        if (isReady()) {
            try {
                publishPending();
            } catch (InterruptedException e) {
                logger.debug("TopicPublishingManager interrupted");
            }
        }

        // queue could be changed in publishPending() - so check it again
        return queue.isEmpty() ? -1 : 0;
    }

    @Override
    public int getQueueSize() {
        return queue.size();
    }

    @Override
    public void putMessage(ComponentResponse response) throws Exception {
        // The queued flag is set here and cleared again when the message is polled.
        this.queue.add(response);
        response.setQueued(true);
        scheduleNow();
    }

    protected boolean shouldSign() {
        return true;
    }
}
