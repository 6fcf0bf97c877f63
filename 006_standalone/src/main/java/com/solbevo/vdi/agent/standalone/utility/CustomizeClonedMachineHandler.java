/*
 * Runs an external cloned-machine customization script on a worker thread, waits up to a timeout,
 * and reports through a callback whether it failed. start() stores the script path, timeout and
 * callback, then launches the thread. The thread's run() spawns the process and waits on it.
 * stop() clears the running flag, interrupts and joins that thread, then destroys the process if
 * run() left it set. The running flag, the failure flag and the process field are shared between
 * the caller's thread and the worker.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class CustomizeClonedMachineHandler implements Runnable {
    private static Logger log = Logger.getLogger(CustomizeClonedMachineHandler.class);
    private static final String CUSTOMIZE_CLONED_MACHINE_PATH = "/usr/lib/solbevo/viewagent/bin/CustomizeClonedMachine.sh";

    private boolean isCustomizeClonedMachineFailed = false;
    private boolean isRunning = false;
    private CustomizeClonedMachineEventHandler agentHandler = null;
    /**
     * Defaults to 300000 ms (five minutes); start() replaces it only when given a positive number
     * of seconds.
     */
    private long timeoutMilliSec = 5 * 60 * 1000;
    private Process customizeClonedMachineProcess = null;
    private String customizeClonedMachinePath = CUSTOMIZE_CLONED_MACHINE_PATH;
    private Thread customizeClonedMachineThread = null;

    public interface CustomizeClonedMachineEventHandler {
        /**
         * Called at most once per run(), with true when the script could not be launched, timed
         * out, or exited with code 13; it is not called when stop() ended the wait early.
         */
        public void CustomizeClonedMachineCompletedNotify(boolean failure) throws Exception;
    }

    public boolean IsCustomizeClonedMachineFailed() {
        return isCustomizeClonedMachineFailed;
    }

    public boolean IsRunning() {
        // All three conditions must hold, so this turns false as soon as run() clears the flag or
        // the thread ends, even before stop() clears the thread field.
        if (customizeClonedMachineThread != null && customizeClonedMachineThread.isAlive() && isRunning) {
            return true;
        }
        return false;
    }

    public synchronized void start(CustomizeClonedMachineEventHandler agent, String commandPath, long timeoutSec) {
        // The thread field is cleared only in stop(), so after a finished run another start()
        // throws until stop() has been called.
        if (customizeClonedMachineThread == null && isRunning == false) {
            log.info("Starting customize cloned machine thread");
            if (StringUtils.isNotEmpty(commandPath)) {
                log.debug("customize cloned machine script path is " + commandPath);
                customizeClonedMachinePath = commandPath;
            }

            // A zero or negative value keeps the current timeout; for example, 120 becomes 120000
            // ms.
            if (timeoutSec > 0) {
                log.debug("customize cloned machine timeout is " + timeoutSec);
                timeoutMilliSec = timeoutSec * 1000 ;
            }
            this.agentHandler = agent;
            // Reset before the thread starts so a failure from an earlier run is not reported
            // again.
            this.isCustomizeClonedMachineFailed = false;
            this.isRunning = true;
            customizeClonedMachineThread = new Thread(this, "Customize cloned machine thread");
            customizeClonedMachineThread.start();
        } else {
            throw new RuntimeException("CustomizeClonedMachineHandler is already running");
        }
    }

    public synchronized void stop() {
        final int retry = 3;
        if (customizeClonedMachineThread != null) {
            log.info("Stopping customize cloned machine thread");
            this.isRunning = false;
            int attempt = retry;
            // Up to three rounds of interrupt plus a 20-second join, about 60 seconds at most; the
            // interrupt makes waitFor in run() throw, and with isRunning already false its loop
            // ends.
            while (attempt-- > 0 && customizeClonedMachineThread.isAlive()) {
                customizeClonedMachineThread.interrupt();
                try {
                    customizeClonedMachineThread.join(20000);
                } catch (InterruptedException e) {
                    log.error("Customize cloned machine thread interrupted: " + e.getMessage());
                }
            }
            customizeClonedMachineThread = null;
        }
        // Still set only when run() stopped waiting without seeing the script exit, so the script
        // is killed here.
        if (customizeClonedMachineProcess != null) {
            customizeClonedMachineProcess.destroy();
            customizeClonedMachineProcess = null;
            log.info("Destroy customize cloned machine process.");
        }
    }

    public void run() {
        // Without a callback no result could be reported, so nothing is launched.
        if (agentHandler == null) {
            log.error("Failed to start customize cloned machine, agent is empty");
            this.isRunning = false;
            return;
        }

        if (customizeClonedMachineProcess == null) {
            log.info("Starting customize cloned machine process.");
            long start, end;
            start = end = System.currentTimeMillis() ;
            try {
                // Runtime.exec splits this string on whitespace into a command and arguments; no
                // shell is involved.
                customizeClonedMachineProcess = Runtime.getRuntime().exec(customizeClonedMachinePath);
            }
            catch (Throwable t) {
                log.error("Failed to customize cloned machine process." + Utils.printExceptionStack(t));
                isCustomizeClonedMachineFailed = true;
            }
            if (!isCustomizeClonedMachineFailed) {

                // end is refreshed only after an interrupt, so interrupted waits use up the
                // budget: with a 300000 ms timeout and an interrupt after 100000 ms, the next wait
                // gets 200000 ms.
                while (end - start < timeoutMilliSec && this.isRunning && customizeClonedMachineProcess != null) {
                    long remained = timeoutMilliSec - (end - start);
                    try {
                        if (customizeClonedMachineProcess.waitFor(remained, TimeUnit.MILLISECONDS)) {
                            int exitVal = customizeClonedMachineProcess.exitValue();
                            // Nonzero exit codes other than 13 are only logged; the run still
                            // counts as successful.
                            if (exitVal != 0) {
                                log.error("Failed to execute customize cloned machine script, error: " + exitVal);
                                if (exitVal == 0xD) { // exit code 13 marks the customization as failed
                                    isCustomizeClonedMachineFailed = true;
                                }
                            }
                        } else {
                            log.error("Customize cloned machine timeout {} seconds.", timeoutMilliSec / 1000);
                            isCustomizeClonedMachineFailed = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        end = System.currentTimeMillis();
                        continue;
                    }

                    // Clearing the process tells the check below that the wait completed and
                    // leaves stop() nothing to destroy.
                    customizeClonedMachineProcess = null;
                    break;
                }
                // Still set after a timeout, or when the loop ended because isRunning went false
                // or the budget ran out after interrupts.
                if (customizeClonedMachineProcess != null) {
                    isCustomizeClonedMachineFailed = true;
                    // stop() kills the script and the next agent start runs it again, so neither
                    // success nor failure is reported.
                    if (!this.isRunning) {
                        return;
                    }
                }
            }

            // Cleared before the callback so IsRunning() already reports false while the handler
            // runs.
            this.isRunning = false;
            try {
                agentHandler.CustomizeClonedMachineCompletedNotify(isCustomizeClonedMachineFailed);
            } catch (Exception e) {
                log.error("Failed to notify custimize cloned machine completed: " + Utils.printExceptionStack(e));
            }
        } else {
            log.error("CustomizeClonedMachineProcess is already launched");
        }
    }
}
