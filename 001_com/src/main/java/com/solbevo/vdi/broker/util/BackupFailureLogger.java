/*
 * Every fifteen minutes, reads this broker's server entry and logs an error when the last recorded
 * backup failed. check does the reading and decides whether to log, isFailure classifies the
 * status text, and lastReportedTime, kept across passes, stops the same failed backup from being
 * logged twice.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Logs an error for each failed scheduled LDAP backup of this broker: the server entry records
 * the time and status of the last backup (pae-LDAPBULastTime, pae-LDAPBULastStatus); a status
 * other than success ("0" or "success") is reported once per backup time.
 */
public class BackupFailureLogger extends SimpleLooperFederatedTask {

    private static final Logger logger = Logger.getLogger(BackupFailureLogger.class);
    private static final int INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(15);
    static final String ATTR_LAST_TIME = "pae-LDAPBULastTime";
    static final String ATTR_LAST_STATUS = "pae-LDAPBULastStatus";
    private static BackupFailureLogger instance;

    /**
     * Set only when a failure is logged, so a later success leaves it unchanged and a failure at a
     * new time is still reported.
     */
    private String lastReportedTime;

    public static synchronized void start() {
        if (instance == null) {
            instance = new BackupFailureLogger();
        }
        registerAndStart(instance);
    }

    @Override
    protected String getTaskName() {
        return "BackupFailureLogger";
    }

    @Override
    protected void looperStartup() {
        logger.debug("Starting {}", getTaskName());
    }

    @Override
    protected void looperContents() {
        check();
        looperWait(INTERVAL_MILLIS);
    }

    @Override
    protected void looperTeardown() {
        logger.debug("Stopping {}", getTaskName());
    }

    /**
     * @return true when a failed backup not reported before was logged
     */
    boolean check() {
        LdapContext ctx = null;
        try {
            String rdn = Util.determineServerRdn();
            // Without a server entry name there is nothing to read.
            if (rdn == null) {
                return false;
            }
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes a = ctx.getAttributes(rdn, new String[] {ATTR_LAST_TIME, ATTR_LAST_STATUS});
            String time = Util.processStringAttr(a, ATTR_LAST_TIME);
            String status = Util.processStringAttr(a, ATTR_LAST_STATUS);
            // Missing attributes, or a backup time that was already reported, end the pass without
            // logging.
            if (time == null || status == null || time.equals(lastReportedTime)) {
                return false;
            }
            if (isFailure(status)) {
                lastReportedTime = time;
                logger.error("LDAP backup of {} at {} failed with status {}", Util.nameFromDn(rdn), time, status);
                return true;
            }
        } catch (Exception e) {
            // Any failure, including LDAP errors, is logged only at debug level and treated as
            // nothing to report; the context is still released in finally.
            logger.debug("Cannot read the LDAP backup status: {}", e.getMessage());
        } finally {
            Util.closeContext(ctx, false);
        }
        return false;
    }

    static boolean isFailure(String status) {
        // status must be non-null, which check ensures. After trimming, "0", "success" and "ok" in
        // any case count as success; for example, " Success " passes and "1" is a failure.
        String s = status.trim();
        return !("0".equals(s) || "success".equalsIgnoreCase(s) || "ok".equalsIgnoreCase(s));
    }
}
