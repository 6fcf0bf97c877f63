package com.solbevo.vdi.agent.common.message;

/**
 * Load balancing settings common to all agents.
 */
public class CommonLBSettings {

    /**
    * integer percentage: set the maximum cpu utilization for load balance session
    * acceptance.
    */
    public int cpuThreshold = 0;

    /**
     * integer percentage: set the maximum memory utilization for load
     * balance session acceptance.
     */
    public int memThreshold = 0;

    /**
     * decimal: set the maximum average disk queue length for load balance session
     * acceptance.
     */
    public double diskQueueLenThreshold = 0;

    /**
     * decimal: set the maximum average disk read latency for load balance session
     * acceptance.
     */
    public double diskReadLatencyThreshold = 0;

    /**
     * decimal: set the maximum average disk write latency for load balance session
     * acceptance.
     */
    public double diskWriteLatencyThreshold = 0;

    /**
     * boolean: use the current session count in the load balance score calculation
     * yes or no
     */
    public boolean includeSessionCount = false;

    /**
     * boolean: use custom script in the load balance score calculation. Default is
     * no.
     */
    public boolean useCustomScript = false;
}
