/*
 * Periodically removes the directory entries of message clients that are marked for delete. start
 * makes the one instance at most once and hands it to registerAndStart, and stop asks that
 * instance to finish. Each loop pass first waits the interval, then, if the task is still running,
 * deletes the marked clients one by one through a single LDAP context.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.MessageClientLDAPAccess;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.NameNotFoundException;
import javax.naming.ldap.LdapContext;

/**
 * Removes the LDAP entries of message clients that were marked for delete
 * (pae-MarkedForDelete), once per interval. One broker of the cluster runs it.
 */
public class MessageClientDeleteTask extends SimpleLooperFederatedTask {

    private static final Logger logger = Logger.getLogger(MessageClientDeleteTask.class);
    /**
     * Five minutes is 300000 ms, which fits in an int.
     */
    private static final int INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);
    private static MessageClientDeleteTask instance;

    public static synchronized void start() {
        if (instance == null) {
            instance = new MessageClientDeleteTask();
        }
        // This also runs when the instance already existed, so a later start reuses it rather than
        // making a second task.
        registerAndStart(instance);
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.requestFinish();
        }
    }

    @Override
    protected String getTaskName() {
        return "MessageClientDelete";
    }

    @Override
    protected void looperStartup() {
        logger.debug("Starting {}", getTaskName());
    }

    @Override
    protected void looperContents() {
        // The wait comes first, so the first deletion happens one interval after start. The
        // running check skips the pass when a stop arrived during the wait.
        looperWait(INTERVAL_MILLIS);
        if (isRunning()) {
            deleteMarkedClients();
        }
    }

    @Override
    protected void looperTeardown() {
        logger.debug("Stopping {}", getTaskName());
    }

    /**
     * @return how many entries were removed
     */
    static int deleteMarkedClients() {
        List<String> ids = MessageClientLDAPAccess.getMessageClientIDsMarkedForDelete();
        if (ids.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            for (String id : ids) {
                // The id is escaped so that characters such as commas in it cannot change the
                // structure of the DN.
                String dn = "cn=" + javax.naming.ldap.Rdn.escapeValue(id) + MessageClientLDAPAccess.COMMA_SEPARATOR
                        + MessageClientLDAPAccess.MESSAGE_CLIENTS_BASE_RDN;
                try {
                    ctx.destroySubcontext(dn);
                    deleted++;
                    logger.info("Deleted message client {}", id);
                } catch (NameNotFoundException e) {
                    logger.debug("Message client {} already gone", id);
                } catch (Exception e) {
                    // Any other failure skips only that id, and the loop goes on with the rest.
                    logger.warn("Cannot delete message client {}: {}", id, e.getMessage());
                }
            }
        } catch (Exception e) {
            // A failure outside the per-id handling, such as getting the context, ends the pass
            // and returns the count reached so far.
            logger.error("Cannot delete message clients: {}", e.getMessage());
        } finally {
            // This runs on every path, and ctx is still null here if getting the context failed.
            Util.closeContext(ctx, true);
        }
        return deleted;
    }
}
