/*
 * Computes a pool's load as the percentage of session capacity in use, where 100 means full or
 * unusable. Each addLoadForMachine call adds a machine's current and maximum sessions to running
 * totals, and getPoolLoadIndex divides one by the other; the totals never reset, so all machines
 * of one pool go through one instance before the index is read.
 */
package com.solbevo.vdi.loadbalancing;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * load balancing with session count
 *
 */
public class SessionCountIndexLoadBalancingPolicy implements ILoadBalancingPolicy {
    private static final int MAX_RDS_SESSIONS = 150;
    private static final Logger log = Logger.getLogger(SessionCountIndexLoadBalancingPolicy.class);
    private int currentSessionCount = 0;
    /**
     * Sum of per-machine session limits, each capped at MAX_RDS_SESSIONS; this is the default pool
     * capacity.
     */
    private int maxSessionSupported = 0;
    private int unavailableVmCount = 0;
    private int assignedVmCount = 0;

    /**
     * increment session count
     *
     * @param sessionCount
     */
    public void incrementCurrentSessionCount(int sessionCount) {
        this.currentSessionCount += sessionCount;
    }

    /**
     * increment max session supported
     *
     * @param sessionCount
     */
    public void incrementMaxSessionSupported(int sessionCount) {
        this.maxSessionSupported += sessionCount;
    }

    /**
     * get session based load index
     *
     * @param poolInformation
     *            {@link PoolInformation}
     * @return double value of session based load index
     */
    public double getPoolLoadIndex(PoolInformation poolInformation) {
        if (poolInformation.isDisabled()) {
            return 100;
        }

        int poolCapacity = maxSessionSupported;
        if (!poolInformation.isFarmOrManualPool() && poolInformation.isProvisioningEnabled()) {
            // Provisioned pools that are not farm or manual pools measure capacity in machine
            // slots instead of session slots.
            poolCapacity = poolInformation.getVmMaximumCount() - unavailableVmCount;
        }
        if (poolCapacity > 0) {
            double loadIndex = 0;
            if (poolInformation.isDedicated()) {
                loadIndex = assignedVmCount * 100.0 / poolCapacity;
            } else {
                // Limits "200" and "50" give a capacity of 150 + 50 = 200, and 30 + 20 sessions
                // then give 50 * 100.0 / 200 = 25.0.
                loadIndex = currentSessionCount * 100.0 / poolCapacity;
            }
            log.trace("Pool load stats, PoolDn:{} , load-index: {}", poolInformation.getDisplayName(), loadIndex);
            return loadIndex;
        } else {
            log.warn("Error while calculating Pool load stats, PoolDn:{} , currentSessionCount: {}, maxSessionSupported: {}",
                poolInformation.getDisplayName(), currentSessionCount, poolCapacity);

            // Zero or negative capacity, as when no machine reported statistics, is treated as
            // fully loaded.
            return 100;
        }
    }

    /**
     * adds load index of a machine to the pool load
     *
     * @param machineInformation
     *            {@link MachineInformation}
     */
    public void addLoadForMachine(MachineInformation machineInformation) {
        if (machineInformation.isDisabledOrInDrainMode()) {
            // Disabled or draining machines are skipped entirely and, unlike error states, are not
            // counted as unavailable.
            return;
        }
        Map serverStats =
            ((machineInformation.getCurrentState() != null) ? machineInformation.getCurrentState().getStatistics() : null);

        if (serverStats == null || machineInformation.isInErrorState()) {
            // Machines in error or without statistics add nothing to the session totals, but they
            // reduce capacity in provisioned pools.
            unavailableVmCount++;
        } else {
            if (machineInformation.isAssigned()) {
                assignedVmCount++;
            }
            try {
                incrementCurrentSessionCount(Integer.parseInt((String) serverStats.get("SESSIONCOUNT")));
                int maxSessionsCountFromAgent = Integer.parseInt((String) serverStats.get("MAXSESSIONS"));
                maxSessionsCountFromAgent = Math.min(maxSessionsCountFromAgent, MAX_RDS_SESSIONS);
                incrementMaxSessionSupported(maxSessionsCountFromAgent);
            } catch (NumberFormatException e) {
                log.error("Exception in calculating session count index. SESSION_COUNT:{}, MAX_SESSIONS:{}", serverStats.get("SESSIONCOUNT"), serverStats.get("MAXSESSIONS"));
                // The failing machine is counted as full by adding one value to both sessions and
                // capacity: MAX_RDS_SESSIONS for farm machines, otherwise the machine's own
                // maximum. If only MAXSESSIONS failed to parse, that machine's parsed session
                // count is already in the total.
                setLoadToMax(machineInformation.getPoolInformation().isFarm() ? MAX_RDS_SESSIONS : machineInformation.getMaxSessions());
            }
        }
    }

    private void setLoadToMax(int maxSession) {
        // Adding equal amounts to both totals makes this machine's share of the load 100 percent.
        incrementCurrentSessionCount(maxSession);
        incrementMaxSessionSupported(maxSession);
    }
}
