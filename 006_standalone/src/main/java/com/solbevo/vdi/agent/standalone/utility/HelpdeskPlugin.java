/*
 * Keeps process-wide performance figures in static volatile fields, refreshed by a daemon Timer
 * that calls sample every 5 s. sample reads /proc/stat, /proc/meminfo and /proc/diskstats, and
 * runs nvidia-smi when the GPU flag is set. The CPU and disk figures are differences between
 * consecutive samples, so the previous counters are kept in static fields. The getters read the
 * latest values without locking.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Samples the machine's performance figures for the helpdesk and load balancing: CPU and memory
 * use from /proc, disk latency and queue length from /proc/diskstats, and, when started, the
 * NVIDIA vGPU memory use through nvidia-smi. Figures are refreshed every few seconds.
 */
public class HelpdeskPlugin {
    private static Logger log = Logger.getLogger(HelpdeskPlugin.class);
    private static final long SAMPLE_INTERVAL_MS = 5000;
    private static final Path PROC_STAT = Paths.get("/proc/stat");
    private static final Path PROC_MEMINFO = Paths.get("/proc/meminfo");
    private static final Path PROC_DISKSTATS = Paths.get("/proc/diskstats");

    private static Timer timer = null;
    private static volatile boolean gpuCollector = false;

    private static volatile double cpuUsage = 0;
    private static volatile double memoryUsage = 0;
    private static volatile double diskReadLatency = 0;
    private static volatile double diskWriteLatency = 0;
    private static volatile double diskQueueLength = 0;
    /**
     * -1 means there is no GPU figure. The value stays unchanged when nvidia-smi exits non-zero or
     * prints nothing.
     */
    private static volatile double gpuMemoryUsage = -1;

    private static long[] lastCpu = null;
    private static long[] lastDisk = null;
    private static long lastDiskTime = 0;

    /**
     * Starts sampling. False when the figures cannot be read on this system.
     */
    public static synchronized boolean start() {
        if (timer != null) {
            return true;
        }
        if (!Files.isReadable(PROC_STAT) || !Files.isReadable(PROC_MEMINFO)) {
            log.error("Helpdesk plugin needs " + PROC_STAT + " and " + PROC_MEMINFO);
            return false;
        }
        // This first sample only sets the CPU and disk baselines, so those figures stay 0 until
        // the timer's first run 5 s later, while memory is set at once.
        sample();
        timer = new Timer("Helpdesk Plugin", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, SAMPLE_INTERVAL_MS, SAMPLE_INTERVAL_MS);
        log.info("Helpdesk plugin started");
        return true;
    }

    public static synchronized boolean isStarted() {
        return timer != null;
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Clears the GPU flag, so a restart needs startvGPUMemoryCollector again. Baselines
            // are kept, so the first CPU value after a restart spans the stopped time.
            gpuCollector = false;
            log.info("Helpdesk plugin stopped");
        }
    }

    /**
     * Only sets the flag that sample reads, so it has an effect at the next round, and only while
     * sampling runs.
     */
    public static void startvGPUMemoryCollector() {
        gpuCollector = true;
        log.info("vGPU memory collector started");
    }

    /** Percentage of CPU time busy since the previous sample. */
    public static double getCpuUsage() {
        return cpuUsage;
    }

    /** Percentage of memory in use, excluding what the kernel can reclaim. */
    public static double getMemoryUsage() {
        return memoryUsage;
    }

    /** Average milliseconds per disk read since the previous sample. */
    public static double getDiskReadLatency() {
        return diskReadLatency;
    }

    /** Average milliseconds per disk write since the previous sample. */
    public static double getDiskWriteLatency() {
        return diskWriteLatency;
    }

    /** Average number of disk requests in flight since the previous sample. */
    public static double getDiskQueueLength() {
        return diskQueueLength;
    }

    /** Percentage of vGPU memory in use, or -1 when not collected. */
    public static double getGpuMemoryUsage() {
        return gpuMemoryUsage;
    }

    static synchronized void sample() {
        try {
            sampleCpu();
            sampleMemory();
            sampleDisk();
            if (gpuCollector) {
                sampleGpu();
            }
        } catch (Exception e) {
            log.debug("Failed to sample performance: " + e.getMessage());
        }
    }

    private static void sampleCpu() throws IOException {
        // "cpu  user nice system idle iowait irq softirq steal ..."
        String line = Files.readAllLines(PROC_STAT, StandardCharsets.US_ASCII).get(0);
        // Field 0 is the label cpu, and the rest are cumulative time counters.
        String[] f = line.trim().split("\\s+");
        long[] cur = new long[f.length - 1];
        for (int i = 1; i < f.length; i++) {
            cur[i - 1] = Long.parseLong(f[i]);
        }
        // Skips the figure when the number of columns changed between samples.
        if (lastCpu != null && lastCpu.length == cur.length) {
            long total = 0;
            long idle = 0;
            for (int i = 0; i < cur.length; i++) {
                total += cur[i] - lastCpu[i];
            }
            // Idle time counts both idle and iowait. E.g. a total delta of 400 with an idle plus
            // iowait delta of 300 gives 100 * 100 / 400 = 25%.
            idle = (cur[3] - lastCpu[3]) + (cur.length > 4 ? cur[4] - lastCpu[4] : 0);
            cpuUsage = total > 0 ? 100.0 * (total - idle) / total : 0;
        }
        lastCpu = cur;
    }

    private static void sampleMemory() throws IOException {
        long total = 0;
        long available = -1;
        for (String line : Files.readAllLines(PROC_MEMINFO, StandardCharsets.US_ASCII)) {
            String[] f = line.split("\\s+");
            if (line.startsWith("MemTotal:")) {
                total = Long.parseLong(f[1]);
            } else if (line.startsWith("MemAvailable:")) {
                available = Long.parseLong(f[1]);
            }
        }
        // Values are in kB, and without a MemAvailable line the previous figure stays. E.g.
        // MemTotal 8000000 and MemAvailable 2000000 give 75%.
        if (total > 0 && available >= 0) {
            memoryUsage = 100.0 * (total - available) / total;
        }
    }

    private static void sampleDisk() throws IOException {
        if (!Files.isReadable(PROC_DISKSTATS)) {
            return;
        }
        // Per device: reads, ms reading, writes, ms writing, ms weighted in flight (fields 4, 7,
        // 8, 11, 14); partitions and virtual devices are skipped.
        long reads = 0, readMs = 0, writes = 0, writeMs = 0, weightedMs = 0;
        for (String line : Files.readAllLines(PROC_DISKSTATS, StandardCharsets.US_ASCII)) {
            String[] f = line.trim().split("\\s+");
            // After the trim, f[2] is the device name and f[3] to f[13] hold the counters, so at
            // least 14 columns are needed.
            if (f.length < 14 || !isWholeDisk(f[2])) {
                continue;
            }
            reads += Long.parseLong(f[3]);
            readMs += Long.parseLong(f[6]);
            writes += Long.parseLong(f[7]);
            writeMs += Long.parseLong(f[10]);
            weightedMs += Long.parseLong(f[13]);
        }
        long now = System.currentTimeMillis();
        long[] cur = {reads, readMs, writes, writeMs, weightedMs};
        if (lastDisk != null) {
            long dReads = cur[0] - lastDisk[0];
            long dWrites = cur[2] - lastDisk[2];
            // E.g. 200 more reads and 1000 more ms spent reading give 5 ms per read, and no new
            // reads gives 0.
            diskReadLatency = dReads > 0 ? (double) (cur[1] - lastDisk[1]) / dReads : 0;
            diskWriteLatency = dWrites > 0 ? (double) (cur[3] - lastDisk[3]) / dWrites : 0;
            long elapsed = now - lastDiskTime;
            // Weighted ms per elapsed ms is the average queue, e.g. 2500 over 5000 ms gives 0.5.
            // Wall-clock time is used, so a clock set back gives 0.
            diskQueueLength = elapsed > 0 ? (double) (cur[4] - lastDisk[4]) / elapsed : 0;
        }
        lastDisk = cur;
        lastDiskTime = now;
    }

    private static boolean isWholeDisk(String name) {
        if (name.startsWith("loop") || name.startsWith("ram") || name.startsWith("dm-")) {
            return false;
        }
        // /sys/block lists whole devices, so partitions such as sda1 fail this check, and loop,
        // ram and dm- nodes are excluded first by name.
        return Files.exists(Paths.get("/sys/block", name));
    }

    private static void sampleGpu() {
        List<String> cmd = Arrays.asList("nvidia-smi", "--query-gpu=memory.used,memory.total",
                "--format=csv,noheader,nounits");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The wait equals the sample interval. Because sample holds the class lock and
            // Timer.schedule uses a fixed delay, a slow nvidia-smi postpones the next rounds.
            if (!p.waitFor(SAMPLE_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                gpuMemoryUsage = -1;
                log.debug("No vGPU memory figures: nvidia-smi did not answer in time");
                return;
            }
            // Output is read only after the process has ended. Stderr is merged in, so error text
            // makes parsing fail, and the catch sets -1.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
            if (p.waitFor() == 0 && !out.isEmpty()) {
                // Only the first line, i.e. the first GPU, is used. E.g. 1024, 4096 gives 25%.
                String[] f = out.split("\n")[0].split(",");
                double used = Double.parseDouble(f[0].trim());
                double total = Double.parseDouble(f[1].trim());
                gpuMemoryUsage = total > 0 ? 100.0 * used / total : -1;
            }
        } catch (Exception e) {
            gpuMemoryUsage = -1;
            log.debug("No vGPU memory figures: " + e.getMessage());
        }
    }
}
