/*
 * Chooses one RDS server DN for a session request out of a caller-supplied set of possible
 * servers. getServerDn tries the preferred list first, except when hybridLogon or entraSso is
 * requested. It then tries the reserved map and finally the remaining map, both keyed by a bit
 * mask of requested features and protocol built by buildKey. Each step picks the lowest-scoring
 * server from serverInfoMap when the shared RdsLoadBalancingCache reports a low request rate for
 * the pool, and otherwise rotates through the preferred list or picks at random.
 * buildKeysUsingFlags derives, from an RdsMachineInfo, the mask keys a machine can be listed
 * under.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RdsLoadBalancingInfo {

    private static final Logger log = Logger.getLogger(RdsLoadBalancingInfo.class);
    // Bit flags for session capabilities
    public static final int MULTI_SESSION = 1 << 0;
    public static final int UNAUTHENTICATED_ACCESS = 1 << 1;
    public static final int HYBRID_LOGON = 1 << 2;
    public static final int ENTRA_SSO = 1 << 3;

    // Bit flags for supported protocol
    public static final int BLAST_PROTOCOL = 1 << 4;
    public static final int PCOIP_PROTOCOL = 1 << 5;
    public static final int RDP_PROTOCOL = 1 << 6;

    /**
     * Protocol names compared case-sensitively by buildKey; a string matching none of them adds no
     * protocol bit, so "RDP" yields a key without the RDP flag.
     */
    public static final String RDP = "rdp";
    public static final String PCOIP = "pcoip";
    public static final String BLAST = "blast";

    /**
     * Used only for the high-rate random pick in getServerDnFromMap.
     */
    private Random random = new Random();

    /**
     * Kept by reference: the weighted path reads it directly and the round-robin queue is refilled
     * from it.
     */
    private List<String> preferredServers;
    /**
     * Rotating copy of preferredServers consumed by round-robin polling; after construction it is
     * only read or replaced inside the synchronized getServerDnFromPreferredSet.
     */
    private Queue<String> preferredServersQueue;
    /**
     * Maps a feature/protocol key from buildKey to server DNs; consulted before
     * remainingServersMap for the same key.
     */
    private Map<Integer, List<String>> reservedServersMap;
    private Map<Integer, List<String>> remainingServersMap;
    /**
     * Flag set and read only through the accessors below; nothing in this class acts on it.
     */
    private AtomicBoolean recomputeRequested;
    /**
     * Per-server load data; when null, every selection uses round-robin or random picks and never
     * the weighted score.
     */
    private Map<String, RdsMachineInfo> serverInfoMap;

    public RdsLoadBalancingInfo(List<String> preferredServers, Map<Integer, List<String>> reservedServersMap,
            Map<Integer, List<String>> remainingServersMap, Map<String, RdsMachineInfo> serverInfoMap) {

        this.preferredServers = preferredServers;
        // A copy, so polling the queue leaves preferredServers intact; a null list fails here with
        // NullPointerException.
        this.preferredServersQueue = new LinkedList<>(preferredServers);
        this.reservedServersMap = reservedServersMap;
        this.remainingServersMap = remainingServersMap;
        this.recomputeRequested = new AtomicBoolean();
        this.serverInfoMap = serverInfoMap;
    }

    /**
     * Returns the first hit from the preferred set, the reserved map, then the remaining map, or
     * null when none holds a server in possibleServers. Example: multiSession over "blast" with no
     * other flags looks up key 1|16 = 17 in both maps.
     */
    public String getServerDn(String poolDn,boolean multiSession, boolean unauthenticatedAccess, boolean hybridLogon, boolean entraSso,
            String requestedProtocol, Set<String> possibleServers) {

        RdsLoadBalancingCache cache = RdsLoadBalancingCache.getInstance();
        // Recorded first, before any of the isLowRequestRate checks made while choosing.
        cache.recordRequest(poolDn);

        String serverDn = null;

        // Requests with hybridLogon or entraSso skip the preferred list and go straight to the
        // keyed maps.
        if (!hybridLogon && !entraSso) {
            serverDn = getServerDnFromPreferredSet(possibleServers, poolDn);
            if (serverDn != null) {
                return serverDn;
            }
        }

        int keyToSearchServer = buildKey(multiSession, unauthenticatedAccess, hybridLogon, entraSso, requestedProtocol);
        serverDn = getServerDnFromMap(keyToSearchServer, possibleServers, reservedServersMap, poolDn);
        if (serverDn != null) {
            return serverDn;
        }

        return getServerDnFromMap(keyToSearchServer, possibleServers, remainingServersMap, poolDn);
    }

    /**
     * Synchronized because round-robin polls and may replace preferredServersQueue, which every
     * caller of this instance shares.
     */
    private synchronized String getServerDnFromPreferredSet(Set<String> possibleServers, String poolDn) {
        if (preferredServers.isEmpty()) {
            return null;
        }

        RdsLoadBalancingCache cache = RdsLoadBalancingCache.getInstance();

        // The weighted path reads preferredServers and leaves the round-robin queue untouched.
        if (cache.isLowRequestRate(poolDn) && this.serverInfoMap != null) {
            log.debug("Low request rate, using weighted server selection from preferred servers");
            return getServerByWeight(preferredServers, possibleServers);
        }

        log.debug("High request rate, using round-robin selection from preferred servers");
        // Refill when no queued server is possible, including when the queue is empty; since
        // preferredServers is non-empty here, the first poll below never yields null.
        if (Collections.disjoint(this.preferredServersQueue, possibleServers)) {
            this.preferredServersQueue = new LinkedList<>(this.preferredServers);
        }

        // Polling also drops each skipped server, so rotation resumes after the returned one.
        // Example: preferred [A,B,C], possible {B,C}: the first call drops A and returns B, the
        // next returns C, and the third refills and returns B again.
        var serverDn = preferredServersQueue.poll();
        while (!possibleServers.contains(serverDn)) {
            serverDn = preferredServersQueue.poll();
            // Only reached after a refill in which no preferred server is in possibleServers;
            // otherwise the queue holds a possible server that the loop finds first.
            if (serverDn == null) {
                return null;
            }
        }

        return serverDn;
    }

    /**
     * Expects serverInfoMap to be non-null, which both callers check first. Eligible servers keep
     * the order of servers, and a single eligible server is returned without looking at its load.
     */
    String getServerByWeight(List<String> servers, Set<String> possibleServers) {
        List<String> eligibleServers = servers.stream()
                .filter(possibleServers::contains)
                .toList();

        if (eligibleServers.isEmpty()) {
            return null;
        }

        if (eligibleServers.size() == 1) {
            return eligibleServers.get(0);
        }

        String bestServer = null;
        double bestCombinedScore = Double.MAX_VALUE;

        for (String serverDn : eligibleServers) {
            RdsMachineInfo serverInfo = this.serverInfoMap.get(serverDn);
            if (serverInfo != null) {
                int loadIndex = serverInfo.getLoadIndex();
                int pendingSessions = serverInfo.getPendingSessions();

                // Lower is better, and each pending session counts half a load point. Example:
                // load 40 with 4 pending scores 42, while load 41 with none scores 41 and wins.
                // Ties keep the earlier server because the comparison is strict.
                double combinedScore = loadIndex + (pendingSessions * 0.5);

                if (combinedScore < bestCombinedScore) {
                    bestCombinedScore = combinedScore;
                    bestServer = serverDn;
                }
            } else {
                // If server info is not available, use it as fallback
                if (bestServer == null) {
                    // Any later server with info still replaces this one, since bestCombinedScore
                    // is still MAX_VALUE; the first info-less server is returned only when no
                    // eligible server has info.
                    bestServer = serverDn;
                }
            }
        }

        return bestServer;
    }

    /**
     * Returns null when the key is absent or none of its servers is in possibleServers.
     */
    private String getServerDnFromMap(int key, Set<String> possibleServers, Map<Integer, List<String>> serversMap,
            String poolDn) {
        if (serversMap.containsKey(key)) {
            List<String> servers = serversMap.get(key);
            // Copied so retainAll does not shrink the list stored in the shared map.
            List<String> serverList = new ArrayList<>(servers);
            serverList.retainAll(possibleServers);

            if (!serverList.isEmpty()) {
                RdsLoadBalancingCache cache = RdsLoadBalancingCache.getInstance();

                if (cache.isLowRequestRate(poolDn) && this.serverInfoMap != null) {
                    log.debug("Low request rate, using weighted server selection");
                    return getServerByWeight(serverList, possibleServers);
                } else {
                    log.debug("High request rate, using random selection");
                    // serverList is non-empty here, so nextInt always gets a positive bound.
                    int randomIndex = random.nextInt(serverList.size());
                    return serverList.get(randomIndex);
                }
            }
        }
        return null;
    }

    public void setRecomputeRequested(boolean recomputeRequested) {
        this.recomputeRequested.set(recomputeRequested);
    }

    public boolean isRecomputeRequested() {
        return recomputeRequested.get();
    }


    /**
     * These getters return the stored collections themselves, so changes made through them are
     * seen by the selection methods.
     */
    public Map<Integer, List<String>> getRemainingServersMap() {
        return remainingServersMap;
    }

    public List<String> getPreferredServers() {
        return preferredServers;
    }

    public Map<String, RdsMachineInfo> getServerInfoMap() {
        return serverInfoMap;
    }

    public Map<Integer, List<String>> getReservedServersMap() {
        return reservedServersMap;
    }

    /**
     * Snapshot of one server: loadIndex and pendingSessions feed getServerByWeight, while the
     * feature flags and supportedProtocols feed buildKeysUsingFlags.
     */
    public static class RdsMachineInfo {
        private int loadIndex;
        private int pendingSessions;
        private String serverDn;
        private boolean multiSession;
        private boolean unauthenticatedAccess;
        private boolean hybridLogon;
        private boolean entraSso;
        /**
         * Only "rdp", "pcoip" and "blast" in exact case add a protocol bit in buildKey; other
         * entries yield keys without one.
         */
        private Set<String> supportedProtocols;

        public RdsMachineInfo(int loadIndex, int pendingSessions, String serverDn, boolean multiSession,
                boolean unauthenticatedAccess, boolean hybridLogon, boolean entraSso, Set<String> supportedProtocols) {
            this.loadIndex = loadIndex;
            this.pendingSessions = pendingSessions;
            this.serverDn = serverDn;
            this.multiSession = multiSession;
            this.unauthenticatedAccess = unauthenticatedAccess;
            this.hybridLogon = hybridLogon;
            this.entraSso = entraSso;
            this.supportedProtocols = supportedProtocols;
        }

        public int getPendingSessions() {
            return pendingSessions;
        }

        public int getLoadIndex() {
            return loadIndex;
        }

        public String getServerDn() {
            return serverDn;
        }

        public boolean isMultiSession() {
            return multiSession;
        }

        public boolean isUnauthenticatedAccess() {
            return unauthenticatedAccess;
        }

        public boolean isHybridLogon() {
            return hybridLogon;
        }

        public boolean isEntraSso() {
            return entraSso;
        }

        public Set<String> getSupportedProtocols() {
            return supportedProtocols;
        }
    }

    /**
     * ORs one bit per true flag plus one for the protocol; at most one protocol bit is set because
     * the names differ. Example: unauthenticated access over "rdp" gives 2|64 = 66. A null
     * requestedProtocol throws NullPointerException.
     */
    private static int buildKey(boolean multiSession, boolean unauthenticatedAccess, boolean hybridLogon, boolean entraSso, String requestedProtocol) {
        int result = 0;
        if (multiSession) {
            result |= MULTI_SESSION;
        }
        if (unauthenticatedAccess) {
            result |= UNAUTHENTICATED_ACCESS;
        }
        if (hybridLogon) {
            result |= HYBRID_LOGON;
        }
        if (entraSso) {
            result |= ENTRA_SSO;
        }
        if (requestedProtocol.equals(BLAST)) {
            result |= BLAST_PROTOCOL;
        }
        if (requestedProtocol.equals(PCOIP)) {
            result |= PCOIP_PROTOCOL;
        }
        if (requestedProtocol.equals(RDP)) {
            result |= RDP_PROTOCOL;
        }
        return result;
    }

    /**
     * For each protocol, emits the plain key and one key per enabled feature, not every
     * combination of features; the hybrid logon key also carries the unauthenticated bit when that
     * is set. Example: hybrid logon plus unauthenticated over "rdp" gives 64, 66 and 70, with no
     * duplicates within one protocol.
     */
    public static List<Integer> buildKeysUsingFlags(RdsMachineInfo rdsMachineInfo) {
        var keys = new ArrayList<Integer>();

        boolean multiSession = rdsMachineInfo.isMultiSession();
        boolean unauthenticatedAccess = rdsMachineInfo.isUnauthenticatedAccess();
        boolean hybridLogon = rdsMachineInfo.isHybridLogon();
        boolean entraSso = rdsMachineInfo.isEntraSso();

        for (var protocol : rdsMachineInfo.getSupportedProtocols()) {
            // Basic combination
            keys.add(buildKey(false, false, false, false, protocol));

            // Multi-session combination
            if (multiSession) {
                keys.add(buildKey(multiSession, false, false, false, protocol));
            }

            // Unauthenticated access combination
            if (unauthenticatedAccess) {
                keys.add(buildKey(false, unauthenticatedAccess, false, false, protocol));
            }

            // Hybrid Logon combination
            if (hybridLogon) {
                keys.add(buildKey(false, unauthenticatedAccess, hybridLogon, false, protocol));
            }

            // Entra SSO combination
            if (entraSso) {
                keys.add(buildKey(false, false, false, entraSso, protocol));
            }
        }

        return keys;
    }
}
