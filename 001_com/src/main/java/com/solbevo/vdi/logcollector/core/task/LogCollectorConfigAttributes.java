/*
 * Caches log collector settings read from AD LDS. The polling frequency, purge time and two
 * collection timeouts, all in minutes, come from the common global properties entry; the flag for
 * refusing remote collection comes from this server's entry. The first getInstance loads
 * everything once, and afterwards updateLogcollectorConfigAttributes re-reads the timings. For the
 * flag, callers can compare a fresh read against the cache with isDisableRemoteDCTUpdated and
 * store it with setDisableRemoteDCT. The fields are volatile, so readers on other threads see the
 * latest stored values.
 */
package com.solbevo.vdi.logcollector.core.task;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Log collector settings. The timing ones live on cn=Common,ou=Global,ou=Properties (in minutes),
 * whether this server refuses remote collection on its own server entry. Missing or unreadable
 * values keep the defaults.
 */
public final class LogCollectorConfigAttributes {

    private static final Logger logger = Logger.getLogger(LogCollectorConfigAttributes.class);

    public static final String ATTR_POLLING_FREQ = "pae-LCPollingFrequency";
    public static final String ATTR_PURGE_TIME = "pae-LCPurgeTime";
    public static final String ATTR_TIMEOUT = "pae-LCTimeout";
    public static final String ATTR_TIMEOUT_WITH_DUMPS = "pae-LCTimeoutWithDumps";
    public static final String ATTR_DISABLE_REMOTE_DCT = "pae-DisableRemoteDCT";

    static final int DEFAULT_POLLING_FREQ = 1;
    static final int DEFAULT_PURGE_TIME = 60;
    static final int DEFAULT_TIMEOUT = 30;
    static final int DEFAULT_TIMEOUT_WITH_DUMPS = 60;

    private static final LogCollectorConfigAttributes INSTANCE = new LogCollectorConfigAttributes();

    private volatile int ldapPollingFreq = DEFAULT_POLLING_FREQ;
    private volatile int purgeTimeInMins = DEFAULT_PURGE_TIME;
    private volatile int timeOutDefaultInMins = DEFAULT_TIMEOUT;
    private volatile int timeOutWithDumpsInMins = DEFAULT_TIMEOUT_WITH_DUMPS;
    private volatile boolean disableRemoteDCT;
    /**
     * Set once the first load has begun; loadOnce checks it before and after taking the lock, so
     * only one thread performs the load.
     */
    private volatile boolean loaded;

    private LogCollectorConfigAttributes() {
    }

    public static LogCollectorConfigAttributes getInstance() {
        INSTANCE.loadOnce();
        return INSTANCE;
    }

    private void loadOnce() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    // The flag is set before the reads, and both reads catch their own failures,
                    // so the load runs once and a failed read leaves the defaults in place.
                    loaded = true;
                    updateLogcollectorConfigAttributes();
                    disableRemoteDCT = getDisableRemoteDCTFromADLDS();
                }
            }
        }
    }

    /**
     * Reads the timing settings again.
     */
    public void updateLogcollectorConfigAttributes() {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = context.getAttributes(LdapPartitionUtil.RDN_COMMON_GLOBAL_PROPERTIES,
                    new String[] {ATTR_POLLING_FREQ, ATTR_PURGE_TIME, ATTR_TIMEOUT, ATTR_TIMEOUT_WITH_DUMPS});
            // Each value is parsed with its default and then passed through positive. Example: a
            // pae-LCTimeout of 0 or -5 gives 30, 45 stays 45, and a missing value gives 30.
            ldapPollingFreq = positive(Util.parseIntAttr(attrs, ATTR_POLLING_FREQ, DEFAULT_POLLING_FREQ), DEFAULT_POLLING_FREQ);
            purgeTimeInMins = positive(Util.parseIntAttr(attrs, ATTR_PURGE_TIME, DEFAULT_PURGE_TIME), DEFAULT_PURGE_TIME);
            timeOutDefaultInMins = positive(Util.parseIntAttr(attrs, ATTR_TIMEOUT, DEFAULT_TIMEOUT), DEFAULT_TIMEOUT);
            timeOutWithDumpsInMins = positive(Util.parseIntAttr(attrs, ATTR_TIMEOUT_WITH_DUMPS, DEFAULT_TIMEOUT_WITH_DUMPS),
                    DEFAULT_TIMEOUT_WITH_DUMPS);
        } catch (NamingException | RuntimeException e) {
            // Fields assigned before the failure keep their new values, and the rest keep their
            // old ones.
            logger.debug("Cannot read log collector settings, keeping the current ones: {}", e.getMessage());
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Zero counts as invalid too, so no setting can end up as a zero interval or timeout.
     */
    private static int positive(int value, int defaultValue) {
        return value > 0 ? value : defaultValue;
    }

    public int getLDAPPollingFreq() {
        return ldapPollingFreq;
    }

    public int getPurgeTimeInMins() {
        return purgeTimeInMins;
    }

    public int getLogCollectorTimeOutDefaultInMins() {
        return timeOutDefaultInMins;
    }

    public int getLogCollectorTimeOutWithDumpsInMins() {
        return timeOutWithDumpsInMins;
    }

    /**
     * @return this server's name, the owner name of the tasks it takes
     */
    public String getNETBIOSName() {
        return Util.determineServerName();
    }

    /**
     * Reads the flag from this server's entry; false when it cannot be read.
     */
    public boolean getDisableRemoteDCTFromADLDS() {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = context.getAttributes(Util.determineServerRdn(), new String[] {ATTR_DISABLE_REMOTE_DCT});
            // Only reads the flag; the cached value changes only in loadOnce or
            // setDisableRemoteDCT.
            return Util.parseBooleanAttr(attrs, ATTR_DISABLE_REMOTE_DCT, false);
        } catch (NamingException | RuntimeException e) {
            logger.debug("Cannot read {}: {}", ATTR_DISABLE_REMOTE_DCT, e.getMessage());
            return false;
        } finally {
            Util.closeContext(context, true);
        }
    }

    public boolean isDisableRemoteDCTUpdated(boolean fromADLDS) {
        // True when the fresh value differs from the cached one, for example cached false while AD
        // LDS now holds true; the new value is not stored here.
        return fromADLDS != disableRemoteDCT;
    }

    public boolean isDisableRemoteDCT() {
        return disableRemoteDCT;
    }

    public void setDisableRemoteDCT(boolean disable) {
        disableRemoteDCT = disable;
    }
}
