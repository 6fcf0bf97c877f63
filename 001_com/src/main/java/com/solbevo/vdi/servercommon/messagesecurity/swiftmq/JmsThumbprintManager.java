package com.solbevo.vdi.servercommon.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the router thumbprints this server trusts on its message bus connections. While started
 * it answers from a cache of the directory's router thumbprints that it refreshes every
 * {@value #REFRESH_SECONDS} seconds (and at once for a router it does not know yet); stopped, it
 * reads the directory on each request.
 */
public final class JmsThumbprintManager {

    private static final Logger log = Logger.getLogger(JmsThumbprintManager.class);
    static final long REFRESH_SECONDS = 60;
    private static final JmsThumbprintManager instance = new JmsThumbprintManager();

    private final Map<String, List<Thumbprint>> routerThumbprints = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;

    private JmsThumbprintManager() {
    }

    public static JmsThumbprintManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (scheduler != null) {
            return;
        }
        log.debug("Starting the JMS thumbprint manager");
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "JmsThumbprintManager");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::refresh, 0, REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            log.debug("Stopping the JMS thumbprint manager");
            scheduler.shutdownNow();
            scheduler = null;
        }
        routerThumbprints.clear();
    }

    private synchronized boolean isStarted() {
        return scheduler != null;
    }

    /**
     * @return the thumbprints of the router of that connection server; empty if none are known
     */
    public List<Thumbprint> getRouterThumbprints(String routerId) {
        String key = routerId.toLowerCase(Locale.ROOT);
        if (!isStarted()) {
            return ThumbprintLdapUtil.getRouterThumbprints(routerId);
        }
        List<Thumbprint> tps = routerThumbprints.get(key);
        if (tps == null || tps.isEmpty()) {
            tps = Collections.unmodifiableList(new ArrayList<>(ThumbprintLdapUtil.getRouterThumbprints(routerId)));
            routerThumbprints.put(key, tps);
        }
        return tps;
    }

    private void refresh() {
        try {
            for (String id : new ArrayList<>(routerThumbprints.keySet())) {
                routerThumbprints.put(id,
                        Collections.unmodifiableList(new ArrayList<>(ThumbprintLdapUtil.getRouterThumbprints(id))));
            }
            log.trace("Router thumbprints refreshed for {}", routerThumbprints.keySet());
        } catch (RuntimeException e) {
            log.warn("Failed to refresh the router thumbprints: {}", e.getMessage());
        }
    }
}
