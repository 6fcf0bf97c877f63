/*
 * Subscribes to a JMS event topic on its own thread, turns each received MapMessage into an Event,
 * runs it through a fixed processor chain and batches the valid events for an EventForwarder. The
 * run loop calls doReceive until cancel or quiesce clears the running flag. doReceive reconnects
 * when disconnected, receives with a one-second timeout, and flushes the batch at 1000 events or
 * 10 seconds after the last flush. A flush forwards the batch, may copy it to a syslog file, then
 * acknowledges the last message, which under client acknowledgement covers every message the
 * session has consumed.
 */
package com.solbevo.vdi.events.server.receiver;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.events.server.forwarders.syslog.SyslogConfiguration;
import com.solbevo.vdi.events.server.forwarders.syslog.SyslogFileLogger;
import com.solbevo.vdi.events.server.processors.DesktopCompletionProcessor;
import com.solbevo.vdi.events.server.processors.EventProcessorChain;
import com.solbevo.vdi.events.server.processors.EventProcessorException;
import com.solbevo.vdi.events.server.processors.MessageExpansionProcessor;
import com.solbevo.vdi.events.server.processors.ProtocolCorrectionProcessor;
import com.solbevo.vdi.events.server.processors.UserCompletionProcessor;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

public class EventReceiver implements Runnable {

    protected static final Logger log = Logger.getLogger(EventReceiver.class);

    /**
     * True only between a successful connectToJms and the next shutDownJMS; doReceive reconnects
     * whenever it is false.
     */
    private boolean connected = false;
    /**
     * Set after a failed reconnect attempt so that repeated failures log at trace instead of
     * error; setConnected(true) clears it.
     */
    private boolean recovering = false;
    /**
     * Receive timeout in milliseconds, shared by all instances; it bounds each blocking receive,
     * so the running flag and flush time are rechecked about once a second.
     */
    private static long reconnectDelayMillis = 1000;
    private boolean durable;
    /**
     * Volatile because cancel and quiesce write it from other threads while the receiver thread
     * reads it in run.
     */
    private volatile boolean running = false;
    private TopicSubscriber subscriber;
    private TopicConfig topicConfig;
    private TopicConnection connection;
    private TopicSession session;
    private EventForwarder forwarder;
    private AbstractEventForwarderHandler handler;
    private EventProcessorChain processorChain;
    /**
     * Start of the 10-second flush window; it is reset after every flush, whether forwarding
     * succeeded or not.
     */
    private long lastForwardTime;
    /**
     * Created only in run, so doReceive and the flush methods rely on run having started; entries
     * are added in step with pendingMessages, so the last message belongs to the last event.
     */
    private List<Event> pendingEvents;
    private List<MapMessage> pendingMessages;
    /**
     * Stays empty unless a non-null suffix is given; the formatted suffix is appended to the topic
     * name, client name and thread name.
     */
    private String topicSuffix = "";

    /**
     * Instantiate and prepare a new event receiver
     * 
     * @param forwarder Event forwarder implementation
     * @param durable whether to receive durable events. Other possibility is to receive non-durable (standard) events.
     */
    public EventReceiver(EventForwarder forwarder, boolean durable) {
        if (forwarder == null) {
            throw new IllegalArgumentException("Event forwarder cannot be empty.");
        }
        // Running is set at construction, so a cancel before the thread starts makes run skip the
        // loop and go straight to the final flush and shutdown.
        this.initProcessorChain();
        running = true;
        this.forwarder = forwarder;
        this.durable = durable;
    }    
    
    /**
     * Instantiate and prepare a new event receiver
     * 
     * @param forwarder Event forwarder implementation
     * @param durable whether to receive durable events. Other possibility is to receive
     * non-durable events.
     * @param topicSuffix The event queue/topic suffix
     */
    public EventReceiver(EventForwarder forwarder, boolean durable, String topicSuffix) {
        this(forwarder, durable);
        
        if(log.isDebugEnabled()) {
            log.debug("The EventReceiver topic suffix is : " + topicSuffix);
        }
        
        // A null suffix keeps the empty default, giving the plain topic names.
        if(topicSuffix != null) {
            this.topicSuffix = EventJMSUtil.formatTopicSuffix(topicSuffix);
        }
    }

    /**
     * Create and initialize the processor chain
     */
    private void initProcessorChain() {
        // Every event that passes message validation in doReceive goes through this chain's
        // processEvent before the event's own validate check.
        this.processorChain = new EventProcessorChain();
        this.processorChain.registerProcessor(new UserCompletionProcessor());
        this.processorChain.registerProcessor(new DesktopCompletionProcessor());
        this.processorChain.registerProcessor(new ProtocolCorrectionProcessor());
        this.processorChain.registerProcessor(new MessageExpansionProcessor());
    }

    /**
     * A successful connect clears recovering, so the next failure is logged at error again.
     */
    private void setConnected(boolean connected) {
        if (connected) {
            recovering = false;
        }
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Start a thread to receive the Events
     * 
     * @param handler notified when the receiver starts and stops
     */
    public void go(AbstractEventForwarderHandler handler) {
        this.handler = handler;
        // The thread name shows the receiver type and, when the suffix is non-empty, the suffix in
        // parentheses after it.
        StringBuilder builder = new StringBuilder((durable) ? "Durable Events Receiver" : "Standard Events Receiver");
        if(topicSuffix.length() > 0) {
            builder.append(" (");
            builder.append(topicSuffix);
            builder.append(")");
        }
        
        // The handler is stored before the thread starts so that run can call receiverUp on it.
        Thread receiverThread = new Thread(this, builder.toString());
        receiverThread.start();
    }
    
    /**
     * Any exception here propagates to reconnect, and connected is set only after every step has
     * succeeded.
     */
    private synchronized void connectToJms() throws Exception {
        
        JMSCluster c = JMSCluster.getInstance();
        String topicName = null;
        String clientName = null;
        if (durable) {
            topicName = "topic/ReliableEventTopic" + this.topicSuffix;
            // Example: for a forwarder id F and an empty suffix the client name is EventReceiverF,
            // while the standard branch gives EventReceiverF_s, so both receivers of one forwarder
            // get distinct client names.
            clientName = "EventReceiver" + this.forwarder.getId() + this.topicSuffix;
            topicConfig = c.createTopicConfig(topicName, clientName, null);
            connection = topicConfig.getConnection();
            connection.start();
            // With client acknowledgement, messages stay unacknowledged until a flush or a drop
            // path calls acknowledge.
            session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
            subscriber = session.createDurableSubscriber(topicConfig.topic, "durable");
        } else {
            topicName = "topic/EventTopic" + this.topicSuffix;
            clientName = "EventReceiver" + this.forwarder.getId() + this.topicSuffix + "_s";
            topicConfig = c.createTopicConfig(topicName, clientName, null);
            connection = topicConfig.getConnection();
            connection.start();
            session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
            subscriber = session.createDurableSubscriber(topicConfig.topic, "durable");
        }
        topicConfig.connection.start();
        setConnected(true);
        if (log.isDebugEnabled()) {
            log.debug("Event Receiver (" + getReceiverType() + ") connected to JMS, topicName=" + topicName + ", clientName=" + clientName);
        }
    }

    /**
     * Each resource is released in its own try block, so a failure stopping one does not skip the
     * others; the method always ends with connected false, which makes the next doReceive
     * reconnect.
     */
    public void shutDownJMS() {
        try {
            if (topicConfig != null && topicConfig.connection != null) {
                topicConfig.connection.stop();
            }
        } catch (JMSException exception) {
            if (log.isTraceEnabled()) {
                log.trace("Problem shutting down Event Receiver (topicConfig connection)", exception);
            }
        }

        try {
            if (subscriber != null) {
                subscriber.close();
                subscriber = null;
            }
        } catch (JMSException exception) {
            if (log.isTraceEnabled()) {
                log.trace("Problem shutting down Event Receiver (subscriber)", exception);
            }
        }

        try {
            if (connection != null) {
                connection.stop();
                connection = null;
            }
        } catch (JMSException exception) {
            if (log.isTraceEnabled()) {
                log.trace("Problem shutting down Event Receiver (connection)", exception);
            }
        }

        // Unlike the steps above, topicConfig.close is not wrapped in a try block, so an exception
        // from it propagates to the caller.
        if (topicConfig != null) {
            topicConfig.close();
            topicConfig = null;
        }
        setConnected(false);
    }

    /**
     * Cancel the receiver.
     */
    public void cancel() {
        // The loop ends after the current doReceive returns, which may take up to a receive
        // timeout or a 10-second recovery sleep; run still flushes the remaining batch.
        running = false;
    }

    /**
     * Quiesce the receiver.
     * 
     * @return true
     */
    public boolean quiesce() {
        // Same effect as cancel; the result is always true.
        running = false;
        return true;
    }

    /**
     * The String representation of the type of receiver (i.e. durable or standard)
     * 
     * @return durable or standard
     */
    private String getReceiverType() {
        return (durable) ? "durable" : "standard";
    }

    /**
     * Example: on the first failure recovering is false, so the error is logged, shutDownJMS
     * releases any half-opened resources, recovering becomes true and the thread sleeps 10
     * seconds; later failures log only at trace.
     */
    private void reconnect() {
        try {
            connectToJms();
        } catch (Exception exception) {
            String message = "Problem connecting " + getReceiverType() + " Events receiver to JMS - " + exception.getMessage();
            if (!recovering) {
                log.error(message);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(message);
                }
            }
            shutDownJMS();
        }
        if (!connected) {
            recovering = true;
            try {
                // The pause keeps a failing broker from being retried in a tight loop, since run
                // calls doReceive again at once.
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                log.warn("Interrupted while recovering JMS connection for " + getReceiverType() + " Event Receiver: " + ex.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted while recovering JMS connection for " + getReceiverType() + " Event Receiver: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Run method called by thread associated with this object
     */
    @Override
    public void run() {
        try {
            // receiverUp is called before the pending lists exist, and receiverDown only on the
            // normal exit path; a Throwable skips it.
            handler.receiverUp();
            pendingEvents = new LinkedList<Event>();
            pendingMessages = new LinkedList<MapMessage>();
            this.lastForwardTime = System.currentTimeMillis();

            while (this.running) {
                // An exception from one doReceive is logged at debug and the loop goes on, so a
                // single bad message does not stop the receiver.
                try {
                    this.doReceive();
                } catch (Exception exception) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exception in receiving a single Event from JMS. Ignore and continue receiving till cancelled or quiesced. "
                                  + exception.getLocalizedMessage());
                    }
                }
            }
            // The final flush forwards and acknowledges events batched since the last flush before
            // the connection is closed.
            forwardPendingEvents();
            shutDownJMS();
            handler.receiverDown();
        } catch (Throwable exception) {
            // If running is still true, the Throwable escaped while receiving; otherwise it came
            // from the final flush or shutdown.
            String message = (running) ? "Failure in Event Receiver during execution: " : "Failure in stopping Event Receiver: ";
            if (log.isDebugEnabled()) {
                log.debug(message + exception, exception);
            } else {
                log.error(message + exception);
            }
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Event receiver stopping. running = " + running + ", receiverType=" + getReceiverType() + ", connected=" + connected);
            }
        }
    }

    /**
     * Receive a single Event and forward the queued Events when the batch is full or due.
     */
    public void doReceive() {
        if (!isConnected()) {
            reconnect();
            // Still disconnected after the retry, so this round skips receiving and the flush
            // check.
            if (!isConnected()) {
                return;
            }
        }
        MapMessage message = null;
        try {
            // A null result after the timeout still reaches the flush check, so a partial batch is
            // flushed on time even when no messages arrive; a message that is not a MapMessage
            // makes the cast throw, and run logs that at debug.
            message = (MapMessage) subscriber.receive(reconnectDelayMillis);
        } catch (JMSException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while receiving event at " + this.getReceiverType() + " receiver, will attempt to reconnect: " + e.getMessage(), e);
            }
            // The message stays null and connected becomes false, so the next call reconnects.
            shutDownJMS();
        }
        if (message != null) {
            // A message that fails the security check is acknowledged and dropped without a flush
            // check.
            if (!JMSMessageSecurity.validateAndAccept(message)) {
                try {
                    message.acknowledge();
                } catch (JMSException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("JMS exception while acknowledging." + ex.getMessage(), ex);
                    }
                }
                log.warn("Message validation failed, ignoring event");
                return;
            }
            final Event event = EventJMSUtil.eventFromMapMessage(message);
            log.trace("Queueing event for forwarding: {}",  new Object[]{event.toString()});
            try {
                // On a processing failure the message is neither queued nor acknowledged here.
                this.processorChain.processEvent(event);
            } catch (EventProcessorException exception) {
                log.error("Event processing failed: " + exception.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Event processing failed: " + exception.getMessage(), exception);
                }
                return;
            }
            // Events that fail their own validation are acknowledged at once and dropped.
            if (!event.validate()) {
                log.warn("Received event does not conform to type constraints. Will be dropped.");
                acknowledgeMessage(message);
                return;
            } else {
                this.pendingEvents.add(event);
                this.pendingMessages.add(message);
            }
        }

        long now = System.currentTimeMillis();
        long diff = now - lastForwardTime;

        // Example: queuing the 1000th event flushes immediately; with 3 events queued and 10000 ms
        // since the last flush, the flush also runs.
        if ((pendingEvents.size() >= 1000) || (diff >= 10000)) {
            forwardPendingEvents();
        }
    }

    private void clearPending() {
        this.pendingEvents.clear();
        this.pendingMessages.clear();
    }

    private void forwardPendingEvents() {
        // if nothing to do, return
        if (this.pendingEvents.isEmpty()) {
            return;
        }

        boolean forwarded = true;
        log.trace("Forwarding queued events." );
        // fwd events
        try {
            // The whole batch is handed over in one call; a ForwardingException marks the entire
            // batch as failed.
            forwarder.forwardEvent(this.pendingEvents);
        } catch (ForwardingException excep) {
            log.error("Failed to forward the events to forwarder {} : {}", new Object[]{forwarder.getId(), excep.getMessage()});
            forwarded = false;
        }
        // log if it was successful
        if (forwarded) {
            for (Event e : this.pendingEvents) {
                log.trace("Successfully forwarded queued event: {} from {}", new Object[]{e.toString(), forwarder.getId()});
            }
        }
        // consider syslog file logging on failure or for the database forwarder
        if ((!forwarded) || (forwarder.getId().equalsIgnoreCase("HorizonDatabaseEventForwarder"))) {
            logEventsToSyslog(forwarded);
        }

        // ack the messages
        log.debug("Accknowledging the JMS messages. messagesPending size: {}", new Object[]{this.pendingMessages.size()} );
        
        // Acknowledging the last message acknowledges the whole batch, and it happens even when
        // forwarding failed; a failed acknowledgement closes JMS, but the lists are still cleared.
        if (!this.pendingMessages.isEmpty()) {
            acknowledgeMessage(this.pendingMessages.get(pendingMessages.size() - 1));
        }
        
        // clear the lists
        clearPending();
        // reset the timer
        this.lastForwardTime = System.currentTimeMillis();
    }

    /**
     * Writes when the always flag is set, or on failure when the receiver is durable or
     * write-all-on-error is set and on-error logging is enabled; example: a standard receiver
     * whose forward failed, with write-all off and always off, writes nothing.
     */
    private void logEventsToSyslog(boolean success) {
        try {
            SyslogConfiguration config = SyslogConfiguration.getInstance();
            if ((config.isEventSyslogFileAlways())
                || (!success && (durable || config.getWriteAllEventsOnError()) && config.isEventSyslogFileOnError())) {
                SyslogFileLogger.getInstance().logEvent(this.pendingEvents);
            }
        } catch (ForwardingException excep) {
            log.error("Failed to log events to syslogfilelogger. The events will be dropped: {}", new Object[]{excep.getMessage()});
        }
    }

    /**
     * On either JMS exception the connection is torn down so the next doReceive reconnects, and
     * false is returned.
     */
    private boolean acknowledgeMessage(MapMessage message) {
        try {
            message.acknowledge();
            return true;
        } catch (javax.jms.IllegalStateException ex) {
            log.trace("IllegalState exception while acknowledging JMS message: {}", new Object[]{ex.getMessage()});
            shutDownJMS();
        } catch (JMSException e1) {
            log.trace("JMS exception while acknowledging JMS message: {}", new Object[]{e1.getMessage()});
            shutDownJMS();
        }
        return false;
    }
}
