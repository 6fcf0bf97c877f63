/*
 * A daemon thread keeps a JMS subscription to the log level topic. listen connects, then waits on
 * this object's monitor until disconnect clears topicConfig. That happens on a connection failure
 * or in stopManager. While running, it then pauses RETRY_MS and subscribes again. Each received
 * message is checked with JMSMessageSecurity.validateAndAccept and handed to apply, which sets
 * levels through log4j's Configurator.
 */
package com.solbevo.vdi.logcollector.loglevel.jms;

import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Applies the log level changes that the administrators publish for the cluster: a signed message
 * on {@value #TOPIC} whose properties "Logger" (a logger name; empty or absent for the root logger)
 * and "Level" (a {@link LogLevel} name) say which level to set on this server. The subscription is
 * made again when the connection fails.
 */
public final class LogLevelMessageProcessor {

    private static final Logger log = Logger.getLogger(LogLevelMessageProcessor.class);

    public static final String TOPIC = "LogLevelTopic";
    /**
     * Used both as the wait interval while connected and as the pause before each new subscription
     * attempt: 30 seconds.
     */
    static final long RETRY_MS = 30000;

    private static final LogLevelMessageProcessor instance = new LogLevelMessageProcessor();

    /**
     * Volatile so the listener loop sees a stop without taking the lock.
     */
    private volatile boolean running;
    private Thread listener;
    /**
     * The live connection, guarded by this object's monitor. Non-null means subscribed; null tells
     * listen to reconnect.
     */
    private TopicConfig topicConfig;

    private LogLevelMessageProcessor() {
    }

    public static LogLevelMessageProcessor getInstance() {
        return instance;
    }

    /**
     * A second start while running returns without creating another thread.
     */
    public synchronized void startManager() {
        if (running) {
            return;
        }
        running = true;
        listener = new Thread(this::listen, "LogLevelMessageProcessor");
        listener.setDaemon(true);
        listener.start();
        log.debug("Log level message processor started");
    }

    public synchronized void stopManager() {
        running = false;
        if (listener != null) {
            // The interrupt ends listen through the InterruptedException thrown by wait or sleep.
            listener.interrupt();
            listener = null;
        }
        disconnect();
        log.debug("Log level message processor stopped");
    }

    private void listen() {
        while (running) {
            try {
                connect();
                synchronized (this) {
                    // The timed wait re-checks running at least every 30 seconds even if nobody
                    // calls notify.
                    while (running && topicConfig != null) {
                        wait(RETRY_MS);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.debug("Cannot subscribe to {}: {}", TOPIC, e.getMessage());
                // Closes any connection left from a failed attempt before the pause and retry.
                disconnect();
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void connect() throws Exception {
        TopicConfig config = JMSCluster.getInstance().createTopicConfig("topic/" + TOPIC);
        try {
            // This listener runs on a provider thread; disconnect wakes listen through notifyAll.
            config.connection.setExceptionListener(e -> {
                log.debug("Log level JMS connection failed: {}", e.getMessage());
                disconnect();
            });
            TopicSession session = config.connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(config.topic);
            subscriber.setMessageListener(this::onMessage);
            config.connection.start();
        } catch (Exception e) {
            // A partly set up connection is closed and the error rethrown, so listen retries from
            // scratch.
            config.close();
            throw e;
        }
        // The connection is published only after start succeeded.
        synchronized (this) {
            topicConfig = config;
        }
    }

    private void disconnect() {
        TopicConfig config;
        // The connection is swapped out under the lock but closed outside it, so a slow close does
        // not hold the monitor.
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
            // Unsigned or badly signed messages are dropped without changing any level.
            if (!JMSMessageSecurity.validateAndAccept(message)) {
                log.debug("Ignoring log level message that is not correctly signed");
                return;
            }
            apply(message.getStringProperty("Logger"), message.getStringProperty("Level"));
        } catch (JMSException e) {
            log.debug("Cannot read log level message: {}", e.getMessage());
        }
    }

    /**
     * Sets the level of a logger (the root logger for a blank name).
     *
     * @return false when the level is not a {@link LogLevel} name
     */
    public boolean apply(String loggerName, String levelName) {
        LogLevel level;
        try {
            // Trimmed and matched case-insensitively, so " debug " gives DEBUG. Null becomes "",
            // which valueOf rejects, so apply returns false.
            level = LogLevel.valueOf(levelName == null ? "" : levelName.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            log.warn("Ignoring unknown log level '{}'", levelName);
            return false;
        }
        if (loggerName == null || loggerName.isBlank()) {
            // The LogLevel name is looked up as the log4j Level of the same name.
            Configurator.setRootLevel(Level.valueOf(level.name()));
        } else {
            Configurator.setLevel(loggerName.trim(), Level.valueOf(level.name()));
        }
        log.info("Log level of {} set to {}", loggerName == null || loggerName.isBlank() ? "root" : loggerName, level);
        return true;
    }
}
