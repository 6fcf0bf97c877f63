/*
 * Keeps process-wide load-balancing info and request-rate counters per pool in one singleton. A
 * session launch calls getServerForManagedSession, which asks the pool's RdsLoadBalancingInfo for
 * a server and turns a null answer into a specific exception. triggerRecompute marks a pool's info
 * and queues its DN; a consumer drains the queue returned by getRecomputeNotifications.
 * updateLbInfoForPools swaps in a whole new map. recordRequest and isLowRequestRate measure each
 * pool's requests over a sliding 60-second window.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.stream.IntStream;

public class RdsLoadBalancingCache {
    private static final Logger log = Logger.getLogger(RdsLoadBalancingCache.class);
    /**
     * Volatile so other threads see a map swapped in by updateLbInfoForPools; updateLbInfoForPool
     * writes into whichever map is current.
     */
    private volatile Map<String, RdsLoadBalancingInfo> lbInfoMap = new HashMap<>();
    private BlockingQueue<String> recomputeNotifications = new LinkedBlockingQueue<>();
    private final Map<String, RequestRateTracker> poolRequestRateTrackers = new ConcurrentHashMap<>();


    private static final RdsLoadBalancingCache instance = new RdsLoadBalancingCache();
    public static RdsLoadBalancingCache getInstance() {
        return instance;
    }

    private RdsLoadBalancingCache() {}

    /**
     * Counts requests in 60 one-second buckets, each indexed by elapsed second modulo 60; the rate
     * is the sum of all buckets.
     */
    static class RequestRateTracker {
        private final AtomicLongArray buckets;
        private volatile long lastClearSecond = 0;
        static final int REQUEST_RATE_THRESHOLD = 20;
        private static final int WINDOW_SIZE = 60; // 60 seconds

        RequestRateTracker() {
            this.buckets = new AtomicLongArray(WINDOW_SIZE);
        }

        void recordRequest() {
            // Use elapsed time from TimeUtil instead of System.currentTimeMillis()
            long currentTime = TimeUtil.getElapsedTimeMillis();

            long currentSecond = currentTime / 1000;
            // Example: 125,400 ms elapsed gives second 125, so bucket 5.
            int bucketIndex = (int) (currentSecond % WINDOW_SIZE);

            // Clearing runs before the increment, so a bucket last used 60 seconds ago is reset
            // before it counts the current second.
            clearStaleBuckets(currentSecond);

            buckets.incrementAndGet(bucketIndex);
        }

        /**
         * Zeroes the buckets of every second passed since the last clear, so counts older than the
         * window drop out of the sum. Example: lastClear 125 and current 128 clear buckets 6, 7
         * and 8. If 60 or more seconds have passed, every bucket is reset.
         */
        private synchronized void clearStaleBuckets(long currentSecond) {
            long lastClear = lastClearSecond;
            // Nothing is cleared when the second has not advanced.
            if (currentSecond > lastClear) {
                long secondsElapsed = currentSecond - lastClear;
                
                if (secondsElapsed >= WINDOW_SIZE) {
                    // If enough time has passed, clear all buckets
                    for (int i = 0; i < WINDOW_SIZE; i++) {
                        buckets.set(i, 0);
                    }
                } else {
                    // Otherwise only clear the buckets that need to be reset
                    for (long sec = lastClear + 1; sec <= currentSecond; sec++) {
                        int bucketIndex = (int) (sec % WINDOW_SIZE);
                        buckets.set(bucketIndex, 0);
                    }
                }
                lastClearSecond = currentSecond;
            }
        }

        long getRequestRate() {
            // Use elapsed time from TimeUtil
            long currentSecond = TimeUtil.getElapsedTimeMillis() / 1000;
            clearStaleBuckets(currentSecond);

            return IntStream.range(0, WINDOW_SIZE)
                    .mapToLong(buckets::get)
                    .sum();
        }
    }

    public void updateLbInfoForPools(Map<String, RdsLoadBalancingInfo> lbInfoMap) {
        this.lbInfoMap = lbInfoMap;
        // Pending notifications are dropped along with the old map.
        recomputeNotifications.clear();
    }

    public void updateLbInfoForPool(String poolDn, RdsLoadBalancingInfo lbInfo) {
        lbInfoMap.put(poolDn, lbInfo);
    }

    public synchronized void triggerRecompute(String poolDn, String serverDn) {
        RdsLoadBalancingInfo lbInfo = lbInfoMap.get(poolDn);
        // Skips the request when serverDn still appears in any of the pool's remaining-server
        // lists.
        if (lbInfo.getRemainingServersMap().values().stream().anyMatch(list -> list.contains(serverDn))) {
            return;
        }
        // Synchronized so this check and the add happen together; a pool already queued or already
        // flagged is not queued again.
        if (!recomputeNotifications.contains(poolDn) && !lbInfo.isRecomputeRequested()) {
            lbInfo.setRecomputeRequested(true);
            recomputeNotifications.add(poolDn);
        }
    }

    public BlockingQueue<String> getRecomputeNotifications() {
        return recomputeNotifications;
    }

    public String getServerForManagedSession(String poolDn, boolean multiSession, boolean unauthenticatedAccess, boolean hybridLogon, boolean entraSso, String requestedProtocol, Set<String> possibleServers) throws NoServersAvailableException.NoMachineSupportsHybridLogonException, NoServersAvailableException.NoMachineSupportsEntraIdAuthException, NoServersAvailableException.NoMachineSupportsMultiSessionLaunchException, NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException, NoServersAvailableException.ServersOverloadedException {

        RdsLoadBalancingInfo lbInfo = lbInfoMap.get(poolDn);
        String serverDn = lbInfo.getServerDn(poolDn, multiSession, unauthenticatedAccess, hybridLogon, entraSso, requestedProtocol, possibleServers);

        // A null server is reported by the first matching request flag, in the order
        // unauthenticated, hybrid logon, Entra SSO, multi-session; only when none applies is it
        // reported as overloaded.
        if (serverDn == null) {
            if (unauthenticatedAccess) {
                throw new NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException();
            } else if (hybridLogon) {
                throw new NoServersAvailableException.NoMachineSupportsHybridLogonException();
            } else if (entraSso) {
                throw new NoServersAvailableException.NoMachineSupportsEntraIdAuthException();
            }
            // Multi-session message for multi-session requests, overloaded otherwise
            else if(multiSession) {
                throw new NoServersAvailableException.NoMachineSupportsMultiSessionLaunchException();
            }
            else {
                throw new NoServersAvailableException.ServersOverloadedException();
            }
           
        }

        return serverDn;
    }
    
    public Map<String, RdsLoadBalancingInfo> getLbInfoMap() {
        return lbInfoMap;
    }

    public void recordRequest(String poolDn) {
        log.debug("Recording request for pool: {}", poolDn);
        // computeIfAbsent creates a tracker on the first request for a pool, once per key.
        poolRequestRateTrackers
                .computeIfAbsent(poolDn, k -> new RequestRateTracker())
                .recordRequest();
    }

    public long getRequestRate(String poolDn) {
        RequestRateTracker tracker = poolRequestRateTrackers.get(poolDn);
        // A pool with no recorded requests has rate 0.
        return tracker != null ? tracker.getRequestRate() : 0;
    }

    public boolean isLowRequestRate(String poolDn) {
        // The threshold is inclusive: 20 requests in the window still count as low.
        return getRequestRate(poolDn) <= RequestRateTracker.REQUEST_RATE_THRESHOLD;
    }
}
