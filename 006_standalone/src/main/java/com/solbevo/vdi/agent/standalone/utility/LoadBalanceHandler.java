/*
 * A timer task on a shared timer calls update, which takes the index either from the custom script
 * or from calculate, stores it in the static loadIndex that getLbPreference reads, and sends an
 * LB_EFFECTIVE_LOAD notification when the index has moved far enough from the last reported one.
 * update and setLbSettings lock the same instance, so new thresholds take effect between runs,
 * never in the middle of one. stop cancels only this task and sets loadIndex back to -1, so the
 * preference reads NONE until the next start.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.agent.common.DesktopControlNotificationType;
import com.solbevo.vdi.agent.standalone.DesktopManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.commonobjects.AgentLoadBalancePreference;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Works out the machine's load index (0 idle to 100 full) from the sampled CPU, memory and disk
 * figures and, when asked, the session count, each against the broker's threshold and weighted by
 * the configured weightages. A configured custom script replaces the calculation: it writes the
 * index into its result file. A figure over its threshold makes the index 100. The broker is told
 * when the index moved by at least the change threshold.
 */
public class LoadBalanceHandler {
    private static Logger log = Logger.getLogger(LoadBalanceHandler.class);
    /**
     * Passed to the script runner as the most the custom script may take.
     */
    private static final long CUSTOM_SCRIPT_TIMEOUT_MS = 30 * 1000;
    public static final int MAX_LOAD_INDEX = 100;

    /** The latest load index; -1 until the first calculation. */
    public static final AtomicInteger loadIndex = new AtomicInteger(-1);

    private final StandaloneAgent agent;
    private final StandaloneAgentConfig config;
    private TimerTask task = null;
    /**
     * At -1 nothing has been reported yet, so the first index found is always reported.
     */
    private int lastReportedIndex = -1;

    private boolean useCustomScript = false;
    private boolean includeSessionCount = false;
    private int cpuThreshold = 0;
    private int memThreshold = 0;
    private double diskReadLatencyThreshold = 0;
    private double diskWriteLatencyThreshold = 0;
    private double diskQueueLenThreshold = 0;
    /**
     * Stays -1 until the broker sends settings, so until then every change of the index is
     * reported.
     */
    private int changeThreshold = -1;

    public LoadBalanceHandler(StandaloneAgent agent, StandaloneAgentConfig config) {
        this.agent = agent;
        this.config = config;
    }

    /**
     * The preference that goes with the latest index: LOW up to 25, MEDIUM up to 75, HIGH below
     * 100, BLOCK at 100, NONE before the first calculation.
     */
    public static AgentLoadBalancePreference getLbPreference() {
        return preferenceOf(loadIndex.get());
    }

    /**
     * The bands are inclusive upward: 25 gives LOW, 26 MEDIUM, 75 MEDIUM, 99 HIGH, and 100 or more
     * BLOCK.
     */
    static AgentLoadBalancePreference preferenceOf(int index) {
        if (index < 0) {
            return AgentLoadBalancePreference.NONE;
        } else if (index <= 25) {
            return AgentLoadBalancePreference.LOW;
        } else if (index <= 75) {
            return AgentLoadBalancePreference.MEDIUM;
        } else if (index < MAX_LOAD_INDEX) {
            return AgentLoadBalancePreference.HIGH;
        }
        return AgentLoadBalancePreference.BLOCK;
    }

    public synchronized void start(Timer sharedTimer, int intervalSec) {
        // A second start while a task runs is ignored, even with another interval; call stop first
        // to change the period.
        if (task != null) {
            return;
        }
        // An interval of 0 or less becomes 1 s, since Timer.schedule refuses a non-positive
        // period; the delay of 0 runs the first update at once.
        long period = Math.max(1, intervalSec) * 1000L;
        task = new TimerTask() {
            @Override
            public void run() {
                update();
            }
        };
        sharedTimer.schedule(task, 0, period);
        log.info("Load balancing started, interval " + intervalSec + " s");
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        loadIndex.set(-1);
    }

    /**
     * Takes new thresholds from the broker; a non-positive changeThreshold reports every change.
     */
    public synchronized void setLbSettings(boolean useCustomScript, boolean includeSessionCount, int cpuThreshold,
            int memThreshold, double diskReadLatencyThreshold, double diskWriteLatencyThreshold,
            double diskQueueLenThreshold, int changeThreshold) {
        this.useCustomScript = useCustomScript;
        this.includeSessionCount = includeSessionCount;
        this.cpuThreshold = cpuThreshold;
        this.memThreshold = memThreshold;
        this.diskReadLatencyThreshold = diskReadLatencyThreshold;
        this.diskWriteLatencyThreshold = diskWriteLatencyThreshold;
        this.diskQueueLenThreshold = diskQueueLenThreshold;
        this.changeThreshold = changeThreshold;
    }

    synchronized void update() {
        try {
            // The script is used only when enabled and a script path is configured; otherwise the
            // weighted calculation runs.
            int index = useCustomScript && StringUtils.isNotEmpty(config.getLbCustomScript())
                    ? runCustomScript() : calculate();
            // A failed script gives -1: the previous loadIndex stays and nothing is reported.
            if (index < 0) {
                return;
            }
            loadIndex.set(index);
            // lastReportedIndex moves only on a report, so drift adds up. With changeThreshold 10
            // and 40 last reported, 48 is not reported but 50 is.
            boolean report = lastReportedIndex < 0
                    || (changeThreshold <= 0 ? index != lastReportedIndex
                            : Math.abs(index - lastReportedIndex) >= changeThreshold);
            if (report) {
                lastReportedIndex = index;
                log.debug("Load index changed to " + index + ", preference " + preferenceOf(index));
                // loadIndex already holds the new value when the notification goes out.
                agent.sendDesktopControlNotification(DesktopControlNotificationType.LB_EFFECTIVE_LOAD, null);
            }
        } catch (Exception e) {
            // Catching everything keeps the shared Timer alive, since an exception escaping
            // TimerTask.run ends the Timer thread and all its tasks.
            log.error("Failed to update load index: " + Utils.printExceptionStack(e));
        }
    }

    int calculate() {
        double cpu = HelpdeskPlugin.getCpuUsage();
        double mem = HelpdeskPlugin.getMemoryUsage();
        // With a threshold of 80, CPU at 60 gives 0.75. Without one it is 60/100*0.99, about 0.59.
        double cpuScore = ratio(cpu, cpuThreshold, 100);
        double memScore = ratio(mem, memThreshold, 100);
        // The disk score is the worst of the three disk figures; a figure without a threshold
        // scores 0, since it has no scale.
        double diskScore = Math.max(ratio(HelpdeskPlugin.getDiskReadLatency(), diskReadLatencyThreshold, 0),
                Math.max(ratio(HelpdeskPlugin.getDiskWriteLatency(), diskWriteLatencyThreshold, 0),
                        ratio(HelpdeskPlugin.getDiskQueueLength(), diskQueueLenThreshold, 0)));
        double sessionScore = 0;
        double sessionWeight = 0;
        if (includeSessionCount) {
            DesktopManager dm = StandaloneAgent.getDesktopManager();
            // A missing desktop manager counts as no sessions.
            int sessions = dm == null ? 0 : dm.getSessions().size();
            int max = config.getMaxSessions();
            // 3 sessions of a maximum of 4 give 0.75. With no maximum the score is 0, but the
            // session weight still counts and dilutes the other scores.
            sessionScore = max > 0 ? (double) sessions / max : 0;
            sessionWeight = config.getLbSessionCountWeightage();
        }
        // This check comes before the weights, so a figure at or over its threshold gives 100
        // (BLOCK) even when every weight is 0.
        if (cpuScore >= 1 || memScore >= 1 || diskScore >= 1 || sessionScore >= 1) {
            return MAX_LOAD_INDEX;
        }
        double cpuWeight = config.getLbCpuWeightage();
        double memWeight = config.getLbMemWeightage();
        double diskWeight = config.getLbDiskWeightage();
        double weights = cpuWeight + memWeight + diskWeight + sessionWeight;
        // A weight sum of zero or less would divide by zero or invert the scores, so it reads as
        // idle.
        if (weights <= 0) {
            return 0;
        }
        // CPU 0.5 with weight 2, memory 0.8 with weight 1 and disk 0.2 with weight 1 give
        // (1.0+0.8+0.2)/4 = 0.5, which is index 50.
        double score = (cpuScore * cpuWeight + memScore * memWeight + diskScore * diskWeight
                + sessionScore * sessionWeight) / weights;
        // Capping at 99 keeps 100, and so BLOCK, for figures over their threshold. A score of
        // 0.996 rounds to 100 and is capped to 99.
        return (int) Math.min(MAX_LOAD_INDEX - 1, Math.round(score * MAX_LOAD_INDEX));
    }

    /**
     * value as a share of its threshold; without a threshold, as a share of the scale (or 0 when
     * the figure has no scale).
     */
    private static double ratio(double value, double threshold, double scale) {
        if (threshold > 0) {
            return value / threshold;
        }
        return scale > 0 ? value / scale * 0.99 : 0;
    }

    private int runCustomScript() throws Exception {
        List<String> params = new ArrayList<String>();
        params.add(config.getLbCustomScript());
        // A failed or timed-out script yields -1, so the previous index is kept.
        if (!LinuxUtilities.runScript(params, "LBCustomScript", true, CUSTOM_SCRIPT_TIMEOUT_MS)) {
            return -1;
        }
        String resultFile = config.getLbCustomScriptResult();
        if (StringUtils.isEmpty(resultFile) || !new File(resultFile).isFile()) {
            log.error("Load balance script left no result file " + resultFile);
            return -1;
        }
        // Reads at most 64 bytes. A longer file throws IOException, which update catches and logs,
        // so the index stays.
        String text = Utils.readTextFile(Paths.get(resultFile), 64).trim();
        try {
            int index = Integer.parseInt(text);
            // The result is clamped: 150 becomes 100 (BLOCK) and -5 becomes 0.
            return Math.max(0, Math.min(MAX_LOAD_INDEX, index));
        } catch (NumberFormatException e) {
            log.error("Load balance script result is not a number: " + text);
            return -1;
        }
    }
}
