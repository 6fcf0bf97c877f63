/*
 * Publishes agent events to two JMS topics, a normal one and a reliable one, through a queue that
 * a scheduled task drains. putMessage enqueues an event and requests the task. Each executeTask
 * call takes at most one event, signs it with the manager's security handler and publishes it
 * persistently on the topic picked by the event's reliability flag. setup creates the topics and
 * publishers that executeTask uses, and teardown closes them. A failed publish puts the event back
 * on the queue, but an unreliable event whose topic is missing is dropped.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Handles the publishing of JMS messages on the event queues.
 */
public class EventPublishingManager extends AbstractJmsConnectionUser implements ExceptionListener {

    /** Standard logger. */
    private static Logger logger = Logger.getLogger(EventPublishingManager.class);

    /** JMS event publisher. */
    private TopicPublisher eventPublisher;

    /** The normal event topic to be used by the agent. */
    private Topic eventTopic;

    /** JMS reliable event publisher. */
    private TopicPublisher reliableEventPublisher;

    /** The reliable event topic to be used by the agent. */
    private Topic reliableEventTopic;

    /** Queue used to hold events that are pending to be published on the event topics. */
    private LinkedBlockingQueue pendingEvents = new LinkedBlockingQueue();

    /**
     * Constructor.
     *
     * @param manager
     *            Connection manager to which this user will report.
     */
    public EventPublishingManager(JmsManager manager) {
        super(manager);
    }

    /**
     * To be implemented by anybody wanting to handle JMS exceptions.
     *
     * @param exception
     *            The exception.
     */
    public void onException(JMSException exception) {
        // JMS connection errors are passed to the inherited handleException.
        this.handleException(exception);
    }

    /** {@inheritDoc} */
    @Override
    public void setup() throws JMSException {
        super.setup();
        // Both topic names share a suffix taken from the router that is active during setup, and
        // they differ only in their prefix.
        String suffix = EventJMSUtil.formatTopicSuffix(getManager().getActiveRouter());
        this.eventTopic = getSession().createTopic("EventTopic" + suffix);
        this.reliableEventTopic = getSession().createTopic("ReliableEventTopic" + suffix);
        // Each publisher is bound to its topic here, so later publish calls need no destination.
        this.eventPublisher = getSession().createPublisher(this.eventTopic);
        this.reliableEventPublisher = getSession().createPublisher(this.reliableEventTopic);
    }

    /** {@inheritDoc} */
    @Override
    public void teardown() throws JMSException {
        // Each publisher is closed and nulled only if it is present, so a teardown after a partial
        // setup, or a second teardown, does not fail on null. The base teardown runs in finally
        // even if a close throws.
        try {
            if (eventPublisher != null) {
                eventPublisher.close();
                eventPublisher = null;
            }
            if (reliableEventPublisher != null) {
                reliableEventPublisher.close();
                reliableEventPublisher = null;
            }
        } finally {
            super.teardown();
        }
    }

    /** {@inheritDoc} */
    @Override
    public long executeTask() throws Exception {
        // While not ready nothing is polled and queued events wait, but the return value below
        // still reports whether any remain.
        if (isReady() == false) {
            // Nothing is published while not ready
        } else {
            try {
                if (isReady()) {
                    logger.debug("Checking for message to publish.");
                    Event eventMsg = null;
                    // poll does not block, so an empty queue simply ends this pass.
                    if ((eventMsg = (Event) pendingEvents.poll()) == null) {
                        logger.debug("No message found for publishing.");
                    } else {
                        // Readiness is checked again after the event is taken because the
                        // connection can drop in between. The event then goes back on the tail of
                        // the queue, behind any newer events.
                        if (!isReady()) {
                            logger.debug("Requeuing message as JMS has disconnected.");
                            pendingEvents.put(eventMsg);
                        } else {
                            eventMsg.outputSystemEvent();
                            if (logger.isTraceEnabled()) {
                                logger.trace("Event message to publish ready.");
                            }

                            try {
                                TopicSession session = getSession();
                                boolean reliable = eventMsg.isReliable();
                                // The reliability flag alone picks the publisher and decides the
                                // error handling below, and reliable events are never discarded.
                                TopicPublisher publisher = (reliable ? reliableEventPublisher : eventPublisher);
                                MapMessage eventJMSMsg = EventJMSUtil.writeToJMSMessage(eventMsg, session.createMapMessage());

                                try {

                                    JMSMessageSecurity.signWithHandler(eventJMSMsg,
                                            getManager().getAgentMessageSecurityHandler()
                                    );

                                    if (logger.isTraceEnabled()) logger.trace("Calling TopicPublisher.publish for event message");
                                    // Persistent delivery with priority 4 and a time-to-live of 0,
                                    // which in JMS means the message does not expire.
                                    publisher.publish(eventJMSMsg, DeliveryMode.PERSISTENT, 4, 0L);
                                    if (logger.isTraceEnabled()) logger.trace("Event message published.");
                                } catch (InvalidDestinationException e) {
                                    // A missing topic drops an unreliable event. A reliable one is
                                    // rethrown, and the outer catch requeues it.
                                    if (reliable)
                                        throw e;
                                    else
                                        logger.debug("Event message discarded as topic not found.");
                                }
                                catch (JMSException e) {
                                    if (reliable) {
                                        throw e;
                                    }

                                    // Unreliable events for a missing topic are discarded.
                                    String messageText = e.getMessage();
                                    // With no typed exception, a missing topic for an unreliable
                                    // event is recognised from the broker's message text. For
                                    // example, text containing "does not exist!" drops the event,
                                    // while any other text is rethrown and the event is requeued.
                                    if (messageText.indexOf("unknown") >= 0 || messageText.indexOf("does not exist!") >= 0) {
                                        logger.debug("Event message discarded as topic not found.");
                                    } else if (messageText.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                                        logger.debug("Message discarded as topic not found.");
                                    } else {
                                        throw e;
                                    }
                                }

                            }
                            catch (Exception e) {
                                // Requeue the message on failure.
                                logger.debug("Requeuing event message after JMS failure");
                                // The event goes back on the tail, so it is retried after the
                                // events already waiting, and the exception then reaches the
                                // caller of executeTask.
                                pendingEvents.put(eventMsg);
                                throw e;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while requeueing is logged and not rethrown, and the pass ends
                // normally.
                logger.debug(getLabel() + " interrupted");
            }
        }
        // Returns -1 when the queue is empty after this pass and 0 while events remain. For
        // example, with three queued events one publish leaves two, so 0 is returned.
        if (pendingEvents.isEmpty()) {
            return -1L;
        }
        return 0L;
    }

    /**
     * Queues an event for publishing and schedules the task.
     *
     * @param event
     *            the event to publish.
     * @throws Exception
     *             if queuing or scheduling fails.
     */
    public void putMessage(Event event) throws Exception {
        // The queue is unbounded, so put never waits for space; scheduleNow then requests the
        // publishing task.
        pendingEvents.put(event);
        scheduleNow();
    }
}
