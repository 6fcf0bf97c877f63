/*
 * Runs a singleton that, once startManager is called, keeps a daemon thread subscribed over JMS to
 * the topic agents publish timings on, and reconnects after failures. Text messages that pass the
 * message security check go from onMessage to handleTiming, and launch reports are passed on by
 * session GUID. topicConfig is the shared connection state: connect sets it, and disconnect clears
 * it, closes it and wakes the listener, which then waits RETRY_MS and connects again. publish and
 * log are separate entry points that turn a profiler tree into JSON for an event or for the timing
 * log.
 */
package com.solbevo.vdi.timingprofiler;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broker's end of timing profiling. While started it receives the timings agents publish on
 * the {@value #TOPIC} topic and hands launch timings to the {@link LaunchTimingProfilerManager};
 * it publishes completed profiles as events (kept in the event database's timing profiler table)
 * and writes other timings to the "timing" log.
 */
public final class TimingProfilerManager {

    private static final Logger log = Logger.getLogger(TimingProfilerManager.class);
    private static final Logger timingLog = Logger.getLogger("timing");

    public static final String TOPIC = "TimingProfilerTopic";
    /** Event attribute holding the timing tree as JSON. */
    public static final String TIMING_PROFILER_TREE = "TimingProfilerTree";
    /**
     * Pause before each reconnect attempt, and the longest wait between checks while connected;
     * 30000 ms is 30 seconds.
     */
    static final long RETRY_MS = 30000;

    private static final TimingProfilerManager instance = new TimingProfilerManager();

    private final EventLogger eventLogger = new EventLogger();
    private volatile boolean running;
    private Thread listener;
    private TopicConfig topicConfig;

    private TimingProfilerManager() {
    }

    public static TimingProfilerManager getInstance() {
        return instance;
    }

    /**
     * Starts receiving agent timings; connection failures are retried every 30 seconds.
     */
    public synchronized void startManager() {
        // A second start while running does nothing, so one listener thread and one subscription
        // exist at a time.
        if (running) {
            return;
        }
        running = true;
        listener = new Thread(this::listen, "TimingProfilerManager");
        // A daemon thread does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        log.debug("Timing profiler manager started");
    }

    public synchronized void stopManager() {
        // Clearing the flag before the interrupt ends the listener's loops whether the interrupt
        // lands in wait, in sleep or between them.
        running = false;
        if (listener != null) {
            listener.interrupt();
            listener = null;
        }
        // disconnect also calls notifyAll, which wakes a listener waiting on the connection.
        disconnect();
        log.debug("Timing profiler manager stopped");
    }

    private void listen() {
        while (running) {
            try {
                connect();
                synchronized (this) {
                    // Holds while connected; disconnect, from stopManager or the JMS exception
                    // listener, clears topicConfig and ends the wait, and the timed wait rechecks
                    // running every RETRY_MS.
                    while (running && topicConfig != null) {
                        wait(RETRY_MS);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt, as stopManager sends, ends the thread.
                return;
            } catch (Exception e) {
                log.debug("Cannot subscribe to {}: {}", TOPIC, e.getMessage());
                // Clears any connection left set before the retry sleep.
                disconnect();
            }
            try {
                // Reached after a failure and after a lost connection alike, so attempts are at
                // least RETRY_MS apart.
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void connect() throws Exception {
        TopicConfig config = JMSCluster.getInstance().createTopicConfig("topic/" + TOPIC);
        try {
            // Registered before the connection starts, so a connection that breaks later clears
            // topicConfig and wakes the listener to reconnect.
            config.connection.setExceptionListener(e -> {
                log.debug("Timing profiler JMS connection failed: {}", e.getMessage());
                disconnect();
            });
            TopicSession session = config.connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(config.topic);
            subscriber.setMessageListener(this::onMessage);
            config.connection.start();
        } catch (Exception e) {
            // Closes the half-built connection, and the rethrown exception reaches listen, which
            // logs it and retries.
            config.close();
            throw e;
        }
        synchronized (this) {
            // Set under the same lock that listen waits on and disconnect notifies with.
            topicConfig = config;
        }
        log.debug("Receiving timings on {}", TOPIC);
    }

    private void disconnect() {
        TopicConfig config;
        synchronized (this) {
            config = topicConfig;
            topicConfig = null;
            notifyAll();
        }
        if (config != null) {
            config.close();
        }
    }

    private void onMessage(Message message) {
        try {
            // Other message kinds are dropped without a log line.
            if (!(message instanceof TextMessage)) {
                return;
            }
            if (!JMSMessageSecurity.validateAndAccept(message)) {
                log.debug("Ignoring timing message that is not correctly signed");
                return;
            }
            handleTiming(((TextMessage) message).getText());
        } catch (JMSException e) {
            log.debug("Cannot read timing message: {}", e.getMessage());
        }
    }

    /**
     * Handles one timing report of an agent: a JSON object with its "type" and, for
     * "LaunchTimingProfiler", the "sessionGuid", "reconnect" flag and "timing" tree.
     *
     * @return true when the report was used
     */
    public boolean handleTiming(String json) {
        try {
            JSONObject report = new JSONObject(json);
            // optString gives an empty string for a missing type, so such a report is logged and
            // ignored.
            String type = report.optString("type");
            if (!"LaunchTimingProfiler".equals(type)) {
                log.debug("Ignoring timing report of type {}", type);
                return false;
            }
            JSONObject timing = report.optJSONObject("timing");
            // The null default makes a missing sessionGuid reject the report instead of filing it
            // under an empty id.
            String sessionGuid = report.optString("sessionGuid", null);
            if (timing == null || sessionGuid == null) {
                log.debug("Incomplete launch timing report: {}", json);
                return false;
            }
            return LaunchTimingProfilerManager.getInstance().onAgentTiming(sessionGuid,
                    Boolean.parseBoolean(report.optString("reconnect")), timing.toMap());
        } catch (JSONException e) {
            log.debug("Unreadable timing report: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Publishes a timing profile as an event of the type, with the attributes and the timing
     * tree (as JSON, under {@value #TIMING_PROFILER_TREE}).
     */
    public Event publish(EventType type, Map<EventAttribute, Object> attributes, TimingProfiler profiler) {
        Event event = eventLogger.create(type);
        for (Map.Entry<EventAttribute, Object> attribute : attributes.entrySet()) {
            event.put(attribute.getKey(), attribute.getValue());
        }
        // The tree is stored as one JSON string; steps still running show end 0 and duration -1,
        // as toMap writes them.
        event.put(TIMING_PROFILER_TREE, new JSONObject(profiler.toMap()).toString());
        eventLogger.send(event);
        return event;
    }

    /**
     * Writes a timing to the "timing" log.
     */
    public void log(String label, Map<EventAttribute, Object> attributes, TimingProfiler profiler) {
        // Checked first, so toMap and the JSON are not built while the timing log is off.
        if (timingLog.isDebugEnabled()) {
            timingLog.debug("{} {} {}", label, attributes, new JSONObject(profiler.toMap()));
        }
    }
}
