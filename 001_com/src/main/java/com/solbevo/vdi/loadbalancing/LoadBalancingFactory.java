package com.solbevo.vdi.loadbalancing;

/**
 * load balancing policy factory
 *
 */
public class LoadBalancingFactory {
    // supported LB policies
    private static final String SESSION = "SESSION";
    private static final String LOAD = "LOAD";

    /**
     * get instance of load balancing policy
     *
     * @param loadBalancingStrategy
     * @return ILoadBalancingPolicy
     */
    public static ILoadBalancingPolicy getLoadBalancingPolicy(String loadBalancingStrategy) {
        // Matching is exact and case-sensitive. A null, unknown or lower-case strategy returns
        // null, so callers must check the result.
        if (SESSION.equals(loadBalancingStrategy)) {
            // Each call builds a new instance because policies keep running sums for a single
            // pool.
            return new SessionCountIndexLoadBalancingPolicy();
        } else if (LOAD.equals(loadBalancingStrategy)) {
            return new LoadIndexLoadBalancingPolicy();
        } else {
            return null;
        }
    }

}
