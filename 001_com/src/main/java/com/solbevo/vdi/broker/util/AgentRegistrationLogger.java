/*
 * Every five minutes, logs which agent ids appeared or disappeared since the previous pass, after
 * a one-time count on the first pass. start creates the single instance on its first call and
 * hands it to registerAndStart. looperContents reads all valid message client ids and passes them
 * to update, which keeps the last set in known.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.ldapcontextpool.MessageClientLDAPAccess;
import com.solbevo.vdi.logger.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Logs the agents (message clients) that registered with the cluster or were removed since the
 * last pass, read from their LDAP entries under ou=messageclient,ou=properties.
 */
public class AgentRegistrationLogger extends SimpleLooperFederatedTask {

    private static final Logger logger = Logger.getLogger(AgentRegistrationLogger.class);
    private static final int INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);
    private static AgentRegistrationLogger instance;

    /**
     * Null until the first update; after that, the id set of the latest pass, replaced as a whole
     * each time.
     */
    private Set<String> known;

    public static synchronized void start() {
        if (instance == null) {
            instance = new AgentRegistrationLogger();
        }
        registerAndStart(instance);
    }

    @Override
    protected String getTaskName() {
        return "AgentRegistrationLogger";
    }

    @Override
    protected void looperStartup() {
        logger.debug("Starting {}", getTaskName());
    }

    @Override
    protected void looperContents() {
        update(MessageClientLDAPAccess.getAllValidMessageClientIDs());
        looperWait(INTERVAL_MILLIS);
    }

    @Override
    protected void looperTeardown() {
        logger.debug("Stopping {}", getTaskName());
    }

    /**
     * Compares with the previous pass; the first pass only logs the count.
     */
    void update(List<String> ids) {
        // Copying into a set drops duplicate ids and makes the membership tests below
        // constant-time.
        Set<String> now = new HashSet<>(ids);
        if (known == null) {
            logger.info("{} agent(s) registered", now.size());
        } else {
            // For example, known {a, b} and ids [b, c] log c as registered and a as removed; b
            // logs nothing.
            for (String id : now) {
                if (!known.contains(id)) {
                    logger.info("Agent registered: {}", id);
                }
            }
            for (String id : known) {
                if (!now.contains(id)) {
                    logger.info("Agent registration removed: {}", id);
                }
            }
        }
        known = now;
    }
}
