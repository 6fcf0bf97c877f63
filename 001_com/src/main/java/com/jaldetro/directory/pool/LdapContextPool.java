package com.jaldetro.directory.pool;

import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.service.AdContextSource;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Idle service-account LDAP connections, per domain, base (domain context or none) and server
 * type (DC or GC). A connection is handed out to one user at a time and comes back when closed.
 * Connections idle longer than the limit are closed by clearOldest.
 */
public class LdapContextPool {
    private static final Logger logger = LogManager.getLogger();

    static final long MAX_IDLE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final LdapContextPool instance = new LdapContextPool();

    private final Map<String, Deque<Idle>> idle = new ConcurrentHashMap<>();

    private static class Idle {
        final KeyedLdapContext ctx;
        final long since = System.currentTimeMillis();

        Idle(KeyedLdapContext ctx) {
            this.ctx = ctx;
        }
    }

    public static LdapContextPool getInstance() {
        return instance;
    }

    static String key(AdDomain domain, boolean useDomainContext, boolean isGC) {
        return domain.getSuffix().toLowerCase() + "|" + useDomainContext + "|" + isGC;
    }

    /**
     * An idle connection for the domain if there is one, else a new one bound with the domain's
     * service accounts.
     */
    public LdapContext getLdapConnection(AdDomain domain, boolean useDomainContext, boolean isGC) throws Exception {
        String key = key(domain, useDomainContext, isGC);
        Deque<Idle> deque = idle.get(key);
        if (deque != null) {
            synchronized (deque) {
                Idle entry = deque.pollFirst();
                if (entry != null) {
                    return entry.ctx;
                }
            }
        }
        KeyedLdapContext ctx = AdContextSource.getJndiLdapConnection(domain, useDomainContext, isGC);
        ctx.setPool(this, key);
        return ctx;
    }

    void release(KeyedLdapContext ctx) {
        Deque<Idle> deque = idle.computeIfAbsent(ctx.getKey(), k -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addFirst(new Idle(ctx));
        }
    }

    /**
     * Closes the connections idle for longer than the limit.
     */
    public void clearOldest() {
        long now = System.currentTimeMillis();
        for (Deque<Idle> deque : idle.values()) {
            synchronized (deque) {
                for (Iterator<Idle> it = deque.iterator(); it.hasNext();) {
                    Idle entry = it.next();
                    if (now - entry.since > MAX_IDLE_MILLIS) {
                        it.remove();
                        close(entry.ctx);
                    }
                }
            }
        }
    }

    /**
     * Closes every idle connection, for example after the domain configuration changed.
     */
    public void clear() {
        for (Deque<Idle> deque : idle.values()) {
            synchronized (deque) {
                deque.forEach(e -> close(e.ctx));
                deque.clear();
            }
        }
    }

    public void logStats() {
        idle.forEach((k, d) -> logger.info("LdapContextPool {}: {} idle", k, d.size()));
    }

    private static void close(KeyedLdapContext ctx) {
        try {
            ctx.realClose();
        } catch (NamingException e) {
            logger.debug("Failed to close pooled context: {}", e.getMessage());
        }
    }
}
