package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.RdsLoadBalancingCache;
import com.solbevo.vdi.sessionclientapi.RdsLoadBalancingInfo;
import com.solbevo.vdi.sessionclientapi.SDMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Utility class responsible for refreshing the Rds loadbalancing cache.
 *
 */
public class RdsLbCacheRefresher {

    /**
     * Static utility; no instances.
     */
    private RdsLbCacheRefresher() {
    }

    private static final Logger log = Logger.getLogger(RdsLbCacheRefresher.class);

    private static final int COMPUTE_LB_CACHE_THREAD_DELAY_FIRST = 30 * 1000;
    private static Thread refresherThread;
    private static DesktopTracker desktopTracker = DesktopTracker.getInstance();
    private static PoolManager poolManager = PoolManager.GetPoolManager();
    private static RdsLoadBalancingCache lbCache = RdsLoadBalancingCache.getInstance();

    /**
     * stop never clears started, so a later start() returns without launching a new thread.
     */
    private static boolean cancelled;
    private static boolean started;

    private static final String PROTOCOL_NAME = "NAME";
    private static final String PROTOCOL_STATUS = "STATUS";

    private static final int MAX_LOAD_INDEX_ALLOWED = 90;

    /**
     * A preferred host must report every protocol in this list. classifyServers checks this by
     * comparing set size with this list's size.
     */
    private static final List<String> protocols = Arrays.asList("pcoip", "rdp", "blast");

    // Comparator to sort RdsMachineInfo objects based on load index and connecting sessions status.
    private static final Comparator<RdsLoadBalancingInfo.RdsMachineInfo> machineComparator = (x, y) -> {
        // Orders by load index, then pending sessions, then server DN. The DN tie-break matters
        // because a TreeSet drops elements the comparator calls equal. Without it, two servers at
        // load 20 with 0 pending would collapse into one.
        int result = Integer.compare(x.getLoadIndex(), y.getLoadIndex());
        if (result == 0) {
            result = Integer.compare(x.getPendingSessions(), y.getPendingSessions());
        }

        if (result == 0) {
            result = x.getServerDn().compareTo(y.getServerDn());
        }

        return result;
    };

    private static void refreshLbCache() {
        boolean isFirstRun = true; // Track if this is the first run after startup
        try {
            // The first pass waits the fixed 30 s. Later passes serve notifications until the
            // timeout. Each pass then rebuilds info for every farm pool and replaces the whole
            // cache.
            while (!cancelled) {
              try {
                try {
                    if (isFirstRun) {
                        // On first run, sleep for 30 seconds before the first computation
                        Thread.sleep(COMPUTE_LB_CACHE_THREAD_DELAY_FIRST);
                    } else {
                        // Subsequent runs wait for notifications or timeout
                        waitForNotifications();
                    }
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored. When cancelled the thread exits; otherwise
                    // it falls through to a full recompute.
                    Thread.currentThread().interrupt();
                    if (cancelled) {
                        return;
                    }
                }
                Set<PoolInformation> pools = desktopTracker.getAllPools();
                Map<String, RdsLoadBalancingInfo> lbInfoMap = new HashMap<>();
                // Only farm pools are kept, keyed by normalized DN. Pools missing from this map
                // are not part of the replacement passed to updateLbInfoForPools.
                for (PoolInformation pi : pools) {
                    if (pi.isFarm()) {
                        RdsLoadBalancingInfo lbInfo = getRdsLoadBalancingInfo(pi);
                        lbInfoMap.put(pi.getNormalizedItemDn(), lbInfo);
                    }
                }
                synchronized (RdsLbCacheRefresher.class) {
                    if (!cancelled) {
                        lbCache.updateLbInfoForPools(lbInfoMap);
                    }
                }
                isFirstRun = false; // After the first successful run, reset flag so all further runs use notification/timeout logic
              } catch (RuntimeException t) {
                  log.error("Error while refreshing RDS LB cache: " + t);
              }
            }
        } catch (Exception t) {
            log.error("Error while refreshing RDS LB cache: " + t);
        } finally {
            log.info("Refresh RDS LB cache thread is terminating");
        }
    }

    private static void waitForNotifications() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        // The timeout is taken in seconds and converted to ms, e.g. 60 gives 60000.
        long waitTime = poolManager.getRdsLbCacheTimeout() * 1000;

        BlockingQueue<String> notifications = lbCache.getRecomputeNotifications();
        while (waitTime > 0) {
            // Each notified pool DN gets only its own info recomputed between full refreshes.
            String poolDn = notifications.poll(waitTime, TimeUnit.MILLISECONDS);
            if (poolDn != null) {
                PoolInformation pi = desktopTracker.getPoolInformation(poolDn);
                RdsLoadBalancingInfo newLbInfo = getRdsLoadBalancingInfo(pi);
                synchronized (RdsLbCacheRefresher.class) {
                    if (!cancelled) {
                        lbCache.updateLbInfoForPool(pi.getNormalizedItemDn(), newLbInfo);
                    }
                }
            }
            waitTime = poolManager.getRdsLbCacheTimeout() * 1000 - (System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Machines are skipped when they have no current state, are dirty or blocked for new sessions,
     * or report no statistics. Kept machines are listed in serverInfoMap by DN.
     */
    static RdsLoadBalancingInfo getRdsLoadBalancingInfo(PoolInformation poolInformation) {

        SortedSet<RdsLoadBalancingInfo.RdsMachineInfo> sortedServers = new TreeSet<>(machineComparator);

        // preferred servers
        List<String> preferredServers = new ArrayList<>();

        Map<Integer, List<String>> reservedServersMap = new HashMap<>();
        Map<Integer, List<String>> remainingServersMap = new HashMap<>();
        Map<String, RdsLoadBalancingInfo.RdsMachineInfo> serverInfoMap = new HashMap<>();
        Set<MachineInformation> allMachines = poolInformation.getAllMachines();
        for(MachineInformation mi : allMachines) {
            MachineState cs = mi.getCurrentState();
            if (cs != null) {
                if (!cs.isDirtyForNewSessions() && !cs.isBlockedForNewSessions()) {
                    Map statisticsMap = cs.getStatistics();
                    if (statisticsMap == null) {
                        continue;
                    }
                    String serverDn = mi.getNormalizedItemDn();
                    RdsLoadBalancingInfo.RdsMachineInfo server = buildRdsMachineInfo(statisticsMap, serverDn);
                    sortedServers.add(server);
                    serverInfoMap.put(serverDn, server);
                }
            }
        }

        // poolSize counts all machines in the pool, including the ones skipped above.
        classifyServers(poolInformation.getNormalizedItemDn(), sortedServers, preferredServers, reservedServersMap,
                remainingServersMap, allMachines.size());

        // Preferred DNs arrive in least-loaded-first order. They are shuffled unless the pool has
        // a low request rate, which keeps that order.
        if (!preferredServers.isEmpty() && !lbCache.isLowRequestRate(poolInformation.getNormalizedItemDn())) {
            Collections.shuffle(preferredServers);
        }

        // Counts use a set because one server may be listed under several keys.
        log.debug("RDS LB Cache for {} has {} preferred servers, {} reserved servers, and {} remaining servers",
                poolInformation.getNormalizedItemDn(), preferredServers.size(),
                reservedServersMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()).size(),
                remainingServersMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()).size());

        return new RdsLoadBalancingInfo(preferredServers, reservedServersMap, remainingServersMap, serverInfoMap);
    }

    private static void classifyServers(String poolDn, SortedSet<RdsLoadBalancingInfo.RdsMachineInfo> servers,
            List<String> preferredServers, Map<Integer, List<String>> reservedServers,
            Map<Integer, List<String>> remainingServers, int poolSize) {
        // Following is the classification table for servers:
        // LBPreference | LoadBalancing Indicator | supported protocols | Servers
        // lowLoadHighLbPref Preferred all sorted host
        // lowLoadHighLbPref Preferred non-dedicated, unauthenticated, performance protocols sorted host
        // lowLoadHighLbPref Reserved non-dedicated, unauthenticated, no performance protocols sorted host
        // lowLoadHighLbPref Reserved dedicated sorted host
        // lowLoadHighLbPref Reserved authenticated sorted host
        // lowLoadHighLbPref Reserved hybridLogon sorted host
        // highLoadHighLbPref Remaining sorted host
        // highLoadHighLbPref Remaining dedicated sorted host
        // highLoadHighLbPref Remaining authenticated sorted host
        // highLoadHighLbPref Remaining hybridLogon sorted host
        LbConfig lbConfig = getAdjustedLbConfig(poolDn, poolSize);
        List<RdsLoadBalancingInfo.RdsMachineInfo> preferredServerList = new ArrayList<>();
        for(RdsLoadBalancingInfo.RdsMachineInfo server : servers) {
            Set<String> supportedProtocols = server.getSupportedProtocols();
            // Servers without protocol data go into no bucket at all, though they remain in
            // serverInfoMap.
            if (supportedProtocols.isEmpty()) {
                // protocol data is not sent by the agent yet.
                continue;
            }

            // Example with thresholds 50 and 40 and minHostsRequired 3: a host at load 70 still
            // passes while fewer than 3 hosts are in preferredServerList. A host at 90 or more
            // never passes the second test. Hosts that pass but fail the feature check go to
            // reserved and do not count toward the 3.
            if ((server.getLoadIndex() < lbConfig.loadIndexThreshold()
                    && server.getPendingSessions() < lbConfig.connectingSessionThreshold)
                    || (preferredServerList.size() < lbConfig.minHostsRequired()
                    && server.getLoadIndex() < MAX_LOAD_INDEX_ALLOWED)) {
                // Host meets load index thresholds or (is one of the lowest load hosts and is less than 90%
                // loaded).
                // This test means that we favor the loading of hosts up to the haloadindex threshold and allow
                // them to all have the same lbpreference. Once we reach the min number of hosts
                // for the bucket, we reset loadFactor to 90. This should ensure we give a reasonable
                // number of hosts to pick from always at the cost of some imbalance.
                if (server.isMultiSession()
                        && server.isUnauthenticatedAccess()
                        && !server.isHybridLogon()
                        && !server.isEntraSso()
                        && supportedProtocols.size() == protocols.size()) {
                    preferredServerList.add(server);
                } else {
                    // do not meet the requirements required for preferred hosts
                    addServerToMap(reservedServers, server);
                }
            } else {
                // host is more loaded.. put in the remaining servers list
                addServerToMap(remainingServers, server);
            }
        }

        // The preferred bucket is all or nothing. Fewer than minHostsRequired candidates all go to
        // reserved, so preferredServers ends up empty or holding at least minHostsRequired DNs.
        if (preferredServerList.size() < lbConfig.minHostsRequired()) {
            // not enough hosts in preferredServerList. this also means servers with pending sessions above hr threshold
            // get a chance at hosting a connection.  we only want a few reserved servers here
            preferredServerList.stream().forEach(server -> addServerToMap(reservedServers, server));
        } else {
            preferredServerList.stream().forEach(server -> preferredServers.add(server.getServerDn()));
        }
    }

    private static LbConfig getAdjustedLbConfig(String poolDn, int poolSize) {
        int baseLoadIndexThreshold = poolManager.getLoadIndexThreshold();
        int baseConnectingSessionThreshold = poolManager.getConnectingSessionThreshold();
        // We want to have about 25% of any pool in the preferred bucket but always at least one host and also at least as many
        // as minHostsInBucket to account for the case where bucket is full. Because we definitely don't want to have every host
        // in the pool as a preferred host in the case of unauthenticated/protocol bucket being empty.
        int baseMinHostsRequired = Math.max(1 + poolSize/4, poolManager.getMinHostsInBucket());
        
        int loadIndexThreshold;
        int connectingSessionThreshold;
        int minHostsRequired;
        
        // Example: poolSize 10, minHostsInBucket 2, load threshold 40, pending threshold 20 gives
        // a base of max(1+10/4, 2) = 3. Low rate gives 30, 17 and 2. Otherwise the result is 50,
        // 40 and min(4, 6) = 4.
        if (lbCache.isLowRequestRate(poolDn)) {
            // Low request rate pools get tighter restrictions while selecting preferred hosts.
            // Here, we reduce both load index and hr maxpending by 0.75*haloadindex and 0.85*maxpending
            loadIndexThreshold = Math.max((int)(baseLoadIndexThreshold * .75), 15);
            // Both tightened thresholds have a floor of 15.
            connectingSessionThreshold = Math.max((int)(baseConnectingSessionThreshold * .85), 15);
            minHostsRequired = Math.max(baseMinHostsRequired - 1, 1); // 1 should always be min number of hosts
            log.debug("Pool {} low request rate - tightened thresholds: loadIndex={}, sessions={}, minHosts={}", 
                    poolDn, loadIndexThreshold, connectingSessionThreshold, minHostsRequired);
        }
        else {
            // For normal and high request rates, relax the tight restrictions a bit(by 25%) so that more hosts will be
            // part of the preferred bucket.  Note that by increasing the number of hosts in the preferred bucket, the
            // protocol and unauth buckets might be made smaller by this increase but we are willing to allow that.
            loadIndexThreshold = Math.max((int) (baseLoadIndexThreshold * 1.25), 50);
            connectingSessionThreshold = Math.max((int) (baseConnectingSessionThreshold * 1.25), 40);
            // For a pool of 1 the cap is 1 + 0 = 1. An empty pool also gets 1.
            minHostsRequired = Math.min(baseMinHostsRequired + 1, poolSize/2 + 1); // capped at just over half of the pool
            log.debug("Pool {} high request rate - relaxed thresholds: loadIndex={}, sessions={}, minHosts={}", 
                    poolDn, loadIndexThreshold, connectingSessionThreshold, minHostsRequired);
        }
        
        return new LbConfig(loadIndexThreshold, connectingSessionThreshold, minHostsRequired);
    }
    
    private record LbConfig(int loadIndexThreshold, int connectingSessionThreshold, int minHostsRequired) {
    }

    private static void addServerToMap(Map<Integer, List<String>> serversMap,
            RdsLoadBalancingInfo.RdsMachineInfo server) {
        // The server DN is added under every key built from its flags, so it can sit in several
        // lists.
        List<Integer> keys = RdsLoadBalancingInfo.buildKeysUsingFlags(server);
        for (int key: keys) {
            serversMap.computeIfAbsent(key, k -> new ArrayList<>()).add(server.getServerDn());
        }
    }

    private static RdsLoadBalancingInfo.RdsMachineInfo buildRdsMachineInfo(Map statisticsMap, String serverDn) {
        int loadIndex = getLoadIndex(statisticsMap);
        // PENDINGSESSIONCOUNT must be present as a numeric string. Otherwise parseInt throws
        // NumberFormatException.
        int pendingSessionCount = Integer.parseInt((String)statisticsMap.get("PENDINGSESSIONCOUNT"));
        // Missing flags default to false. Any value other than "true" (case-insensitive) also
        // counts as false.
        boolean unauthenticatedAccess = Boolean.parseBoolean(
                (String)statisticsMap.getOrDefault("UNAUTHENTICATEDACCESSENABLED", "false"));     
        boolean hybridLogon = Boolean.parseBoolean(
                (String)statisticsMap.getOrDefault("HYBRIDLOGONENABLED", "false"));
        boolean entraAuth = Boolean.parseBoolean(
                (String)statisticsMap.getOrDefault("ENTRAAUTHENABLED", "false"));          
        boolean multiSessionSupport = Boolean.parseBoolean(
                (String) statisticsMap.getOrDefault("MULTISESSIONENABLED", "false"));
        Set<String> supportedProtocols = getSupportedProtocols(statisticsMap);

        return new RdsLoadBalancingInfo.RdsMachineInfo(loadIndex, pendingSessionCount, serverDn,
                multiSessionSupport, unauthenticatedAccess, hybridLogon, entraAuth, supportedProtocols);
    }

    private static Set<String> getSupportedProtocols(Map<String, Object> statisticsMap) {
        Set<String> supportedProtocols = new HashSet<>();
        List protocols = (List) statisticsMap.get("PROTOCOLS");
        if (protocols != null) {
            String agentReady = (String) statisticsMap.get("AGENTREADY");
            for (Object o : protocols) {
                Map protocol = (Map) o;
                // Protocols count only when AGENTREADY parses as true and the status is "ready" or
                // "negotiate". Names are lowercased to match the protocols list. A missing
                // AGENTREADY logs once per protocol entry and adds nothing.
                if (agentReady != null) {
                    if (Boolean.parseBoolean(agentReady)) {
                        String status = (String) protocol.get(PROTOCOL_STATUS);

                        if (("ready".equals(status) || "negotiate".equals(status))) {
                            String protocolString = (String) protocol.get(PROTOCOL_NAME);
                            supportedProtocols.add(protocolString.toLowerCase());
                        }
                    }
                } else {
                    // agent ready parameter is not sent.
                    // Either agent is old or protocol data is not populated yet.
                    log.warn("Unsupported agent {} identified", statisticsMap.get("SERVERDN"));
                }
            }
        }
        return supportedProtocols;
    }

    private static int getLoadIndex(Map<String, Object> statisticsMap) {
        String serverDn = (String) statisticsMap.get("SERVERDN");
        Integer loadIndex = (Integer) statisticsMap.get("LOADINDEX");
        // A missing or out-of-range load index is replaced with the LOW_LOAD_HIGH_LBPREF value, so
        // the host is treated as lightly loaded.
        if (loadIndex == null
                || loadIndex < SDMessage.RDSH_LB_SETTINGS.MIN_LOAD_INDEX.getValue()
                || loadIndex > SDMessage.RDSH_LB_SETTINGS.MAX_LOAD_INDEX.getValue()) {
            loadIndex = SDMessage.RDSH_LB_SETTINGS.LOW_LOAD_HIGH_LBPREF.getValue(); // set the host to assume that it is low load/high LBPref.
            log.trace("Load balance index is invalid for serverDN: {}. Resetting to default", serverDn);
        }
        return loadIndex;
    }

    /**
     * Synchronized with the started check, so repeated calls launch only one thread.
     */
    public static synchronized void start() {
        if (started) { return; }
        started = true;
        Runnable refreshCache = RdsLbCacheRefresher::refreshLbCache;
        refresherThread = new Thread(refreshCache, "RdsLbCacheRefresherThread");
        refresherThread.start();
    }

    public static synchronized void stop() {
        if (!started) { return; }
        // cancelled is set before the interrupt, so the thread's InterruptedException handler sees
        // it and returns. The cache is then emptied.
        cancelled = true;
        refresherThread.interrupt();
        // cleanup the cache
        lbCache.updateLbInfoForPools(new HashMap<>());
    }
}
