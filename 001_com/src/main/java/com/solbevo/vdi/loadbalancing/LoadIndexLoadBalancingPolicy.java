/*
 * Computes a pool's load figure, where 100 means full or unusable, from per-machine statistics.
 * addLoadForMachine is called for each machine to update the instance counters, then
 * getPoolLoadIndex turns them into one number; the counters never reset, so one instance covers
 * one pass over one pool.
 */
package com.solbevo.vdi.loadbalancing;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * load balancing with load index
 *
 */
public class LoadIndexLoadBalancingPolicy implements ILoadBalancingPolicy {
    private static final Logger log = Logger.getLogger(LoadIndexLoadBalancingPolicy.class);
    /**
     * Caps a farm server's reported session limit when its load has to be derived from session
     * counts.
     */
    private static final int MAX_RDS_SESSIONS = 150;
    private int loadIndexSum = 0;
    private int unavailableVmCount = 0;
    private int assignedVmCount = 0;

    /**
     * adds a machine's load index to the pool sum
     *
     * @param loadIndex
     */
    public void incrementLoadIndexCount(int loadIndex) {
        loadIndexSum += loadIndex;
    }

    /**
     * get load index for a pool
     *
     * @param poolInformation
     * @return
     */
    public double getPoolLoadIndex(PoolInformation poolInformation) {
        if (poolInformation.isDisabled()) {
            return 100;
        }

        // Unavailable machines shrink capacity: 10 machines with 2 in error give 8; provisioned
        // pools start from the maximum VM count instead.
        int poolCapacity = poolInformation.getMachineCount() - unavailableVmCount;
        if (!poolInformation.isFarmOrManualPool() && poolInformation.isProvisioningEnabled()) {
            poolCapacity = poolInformation.getVmMaximumCount() - unavailableVmCount;
        }

        if (poolCapacity > 0) {
            double loadIndex = 0;
            if (poolInformation.isDedicated()) {
                // Dedicated pools measure the assigned share, so 4 assigned machines over a
                // capacity of 8 give 50.0.
                loadIndex = assignedVmCount * 100.0 / poolCapacity;
            } else {
                // Shared pools average the per-machine loads, so a sum of 400 over a capacity of 8
                // gives 50.0.
                loadIndex = (loadIndexSum / (double) poolCapacity);
            }
            log.trace("Pool load stats, PoolDn:{} , load-index: {}", poolInformation.getDisplayName(), loadIndex);
            return loadIndex;
        } else {
            // A pool with no usable capacity is reported as fully loaded.
            return 100;
        }
    }

    /**
     * add machine information and calculates load
     *
     * @param machineInformation
     */
    public void addLoadForMachine(MachineInformation machineInformation) {
        if (machineInformation.isInErrorState() || machineInformation.isDisabledOrInDrainMode()) {
            unavailableVmCount++;
        } else {
            if (machineInformation.isAssigned()) {
                assignedVmCount++;
            }
            int loadIndex = 0;
            try {
                Map serverStats =
                    (machineInformation.getCurrentState() != null) ? machineInformation.getCurrentState().getStatistics() : null;

                if (serverStats != null) {
                    if (machineInformation.getPoolInformation().isFarm()) {
                        // Farm servers report their own load, and -1 means none, so it is derived
                        // from sessions as a percentage of the capped limit: "30" sessions with a
                        // limit of min(150, 200) gives 3000 / 150 = 20 by integer division.
                        loadIndex = (Integer) serverStats.get("LOADINDEX");
                        if (loadIndex == -1) {
                            loadIndex =
                                (Integer.parseInt((String) serverStats.get("SESSIONCOUNT")) * 100) / Math.min(MAX_RDS_SESSIONS,
                                    Integer.parseInt((String) serverStats.get("MAXSESSIONS")));
                        }
                    } else {
                        // A single-session desktop counts as fully loaded when one session is
                        // present, otherwise as idle.
                        loadIndex = ("1".equals(serverStats.get("SESSIONCOUNT")) ? 100 : 0);
                    }
                } else {
                    unavailableVmCount++;
                    if (machineInformation.isAssigned()) {
                        // Undoes the increment above, so an assigned machine without statistics
                        // counts only as unavailable.
                        assignedVmCount--;
                    }
                }
            } catch (NumberFormatException e) {
                log.debug("Exception in calculating load index");
                loadIndex = 0;
            }
            incrementLoadIndexCount(loadIndex);
        }
    }
}
