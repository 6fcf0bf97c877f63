package com.solbevo.daas.cloneprep.calc;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnection;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How many clones each cluster of a vCenter may provision at once. A cluster of
 * baselineClusterSize hosts gets maxVCProvLimit; a smaller or larger one its share by host count,
 * never above maxVCProvLimit nor below minClusterProvLimit. While the cluster's CPU or memory use
 * (percent of its hosts' capacity) lies between the low and high thresholds the limit shrinks in
 * proportion; at or above a high threshold it is 0.
 */
public class ProvisioningLimitsCalculator {
    private static final CPLogger logger = new CPLogger(ProvisioningLimitsCalculator.class);

    private static final String[] HOST_STATS = { "summary.quickStats.overallCpuUsage", "summary.hardware.cpuMhz",
            "summary.hardware.numCpuCores", "summary.quickStats.overallMemoryUsage", "summary.hardware.memorySize" };

    private final ProvisioningLimitsSpec limitsSpec;

    public ProvisioningLimitsCalculator(ProvisioningLimitsSpec limitsSpec) {
        this.limitsSpec = limitsSpec;
    }

    /**
     * @return the limit of each cluster, by cluster moid
     */
    public Map<String, Integer> getProvisionLimits() throws CPException {
        VcConnection vc = VcConnection.get(limitsSpec.vcConnectionSpec);
        Map<String, Integer> limits = new HashMap<>();
        for (ObjectContent cluster : vc.retrieveAll("ClusterComputeResource", "host")) {
            List<ManagedObjectReference> hosts = List.of();
            for (DynamicProperty prop : cluster.getPropSet()) {
                if (prop.getVal() instanceof ArrayOfManagedObjectReference refs) {
                    hosts = refs.getManagedObjectReference();
                }
            }
            double cpuUsed = 0, cpuTotal = 0, memUsedMb = 0, memTotalMb = 0;
            for (ManagedObjectReference host : hosts) {
                Object[] stats = vc.getProperties(host, HOST_STATS);
                cpuUsed += number(stats[0]);
                cpuTotal += number(stats[1]) * number(stats[2]);
                memUsedMb += number(stats[3]);
                memTotalMb += number(stats[4]) / (1024 * 1024);
            }
            int limit = limitFor(hosts.size(), percent(cpuUsed, cpuTotal), percent(memUsedMb, memTotalMb));
            limits.put(cluster.getObj().getValue(), limit);
            logger.debug("Cluster {}: {} hosts, limit {}", cluster.getObj().getValue(), hosts.size(), limit);
        }
        return limits;
    }

    int limitFor(int hostCount, double cpuPercent, double memPercent) {
        long bySize = Math.round((double) limitsSpec.maxVCProvLimit * hostCount / limitsSpec.baselineClusterSize);
        int base = (int) Math.max(limitsSpec.minClusterProvLimit, Math.min(limitsSpec.maxVCProvLimit, bySize));
        double factor = Math.min(factor(cpuPercent, limitsSpec.cpuThresholdLo, limitsSpec.cpuThresholdHi),
                factor(memPercent, limitsSpec.memThresholdLo, limitsSpec.memThresholdHi));
        return (int) Math.floor(base * factor);
    }

    private static double factor(double used, double lo, double hi) {
        if (used >= hi) {
            return 0;
        }
        if (used <= lo) {
            return 1;
        }
        return (hi - used) / (hi - lo);
    }

    private static double percent(double used, double total) {
        return total > 0 ? used * 100 / total : 0;
    }

    private static double number(Object value) {
        return value instanceof Number n ? n.doubleValue() : 0;
    }
}
