package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

import javax.naming.NameNotFoundException;
import javax.naming.ldap.LdapContext;

/**
 * Checks that this broker is still a valid member of its cluster: its server entry must exist in
 * LDAP while it takes part in the cluster. A broker whose entry was removed (e.g. it was deleted
 * from the configuration), or that cannot name its entry, is reported as an error on each pass.
 */
public class MemberValidator extends SimpleLooperFederatedTask {

    private static final Logger logger = Logger.getLogger(MemberValidator.class);
    private static final int INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);
    private static MemberValidator instance;

    public static synchronized void start() {
        if (instance == null) {
            instance = new MemberValidator();
        }
        registerAndStart(instance);
    }

    @Override
    protected String getTaskName() {
        return "MemberValidator";
    }

    @Override
    protected void looperStartup() {
        logger.debug("Starting {}", getTaskName());
    }

    @Override
    protected void looperContents() {
        looperWait(INTERVAL_MILLIS);
        if (isRunning() && !isValidMember()) {
            logger.error("This broker is a cluster member but has no server entry in LDAP");
        }
    }

    @Override
    protected void looperTeardown() {
        logger.debug("Stopping {}", getTaskName());
    }

    /**
     * @return false only when the server entry is known to be missing
     */
    static boolean isValidMember() {
        LdapContext ctx = null;
        try {
            String rdn = Util.determineServerRdn();
            if (rdn == null) {
                return false;
            }
            ctx = LdapContextManager.getInstance().getLdapContext();
            ctx.getAttributes(rdn, new String[] {"cn"});
            return true;
        } catch (NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            logger.debug("Cannot validate cluster membership: {}", e.getMessage());
            return true;
        } finally {
            Util.closeContext(ctx, false);
        }
    }
}
