package com.solbevo.vdi.loadbalancing;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;

/**
 * Interface to get pool load index
 *
 */
public interface ILoadBalancingPolicy {

    /**
     * get pool load index information
     *
     * @param poolInformation
     * @return double value pool load index
     */
    public double getPoolLoadIndex(PoolInformation poolInformation);

    /**
     * add load for a machine
     *
     * @param machineInformation
     */
    public void addLoadForMachine(MachineInformation machineInformation);
}
