/*
 * Runs external scripts to mount a network share at a local directory and to unmount it, reporting
 * success as a boolean. Both operations build an argument list and pass through one helper that
 * calls LinuxUtilities.runScriptWithRC, which waits for the script and counts only exit code 0 as
 * success. The share path can be replaced at runtime, while the scripts, mount point and timeout
 * are fixed at construction.
 */
package com.solbevo.vdi.agent.standalone.uem;

import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Mounts the DEM configuration share at the local mount point with the agent's mount script, and
 * unmounts it with the unmount script. The scripts get "-s share -m mountpoint" and "-m
 * mountpoint"; a script that does not end with 0 within the timeout counts as failed.
 */
public class UEMMountManager {
    private static Logger log = Logger.getLogger(UEMMountManager.class);

    private final String mountScript;
    private final String umountScript;
    private final String mountPoint;
    private final long timeoutMs;
    /**
     * Volatile, so a path set through setDemNetworkPath on another thread is used by the next
     * mount.
     */
    private volatile String demNetworkPath;

    public UEMMountManager(String mountScript, String umountScript, String demNetworkPath, String mountPoint,
            long timeoutMs) {
        this.mountScript = mountScript;
        this.umountScript = umountScript;
        this.demNetworkPath = demNetworkPath;
        this.mountPoint = mountPoint;
        this.timeoutMs = timeoutMs;
    }

    public void setDemNetworkPath(String demNetworkPath) {
        this.demNetworkPath = demNetworkPath;
    }

    /**
     * Synchronized together with umount, so the two scripts never run at the same time on one
     * instance.
     */
    public synchronized boolean mount() {
        if (StringUtils.isEmpty(mountScript) || StringUtils.isEmpty(demNetworkPath)) {
            log.error("DEM mount needs a mount script and a network path");
            return false;
        }
        List<String> params = new ArrayList<String>();
        params.add(mountScript);
        params.add("-s");
        params.add(demNetworkPath);
        params.add("-m");
        params.add(mountPoint);
        return run(params, "MountDEM");
    }

    public synchronized boolean umount() {
        if (StringUtils.isEmpty(umountScript)) {
            log.error("DEM unmount needs an unmount script");
            return false;
        }
        List<String> params = new ArrayList<String>();
        params.add(umountScript);
        params.add("-m");
        params.add(mountPoint);
        return run(params, "UmountDEM");
    }

    private boolean run(List<String> params, String id) {
        try {
            // runScriptWithRC takes an int timeout, so larger values are clamped, e.g.
            // 3,000,000,000 ms becomes 2,147,483,647. No stdin lines are passed.
            return LinuxUtilities.runScriptWithRC(params, id, null, (int) Math.min(Integer.MAX_VALUE, timeoutMs));
        } catch (Exception e) {
            // A script that cannot be started, or a wait that is interrupted, is logged here and
            // counts as failure.
            log.error("Failed to run " + id + ": " + Utils.printExceptionStack(e));
            return false;
        }
    }
}
