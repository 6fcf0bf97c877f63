package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.rcx.ViewRcxServer;
import com.solbevo.vdi.logger.Logger;

/**
 * Chooses between the cloud-managed task thread and the pending task thread, based on the cloud
 * managed flag and whether tasks have already started.
 */
public class CloudBrokerTasksManager {

    final static Logger logger = Logger.getLogger(CloudBrokerTasksManager.class);

    /**
     * Read without locking. Being volatile, a write from another thread is visible to the next
     * read. Nothing in this class sets it.
     */
    static volatile boolean started = false;

    /**
     * Starts the pending state task thread if the tasks were started.
     */
    private static void startPendingTask() {
        // Does nothing until tasks have started.
        if (started) {
            new PendingTaskThread().start();
        }
    }

    /**
     * Depending on cloud managed mode create thread to manage the running tasks if necessary
     */
    private static void startTasksForMode() {

        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();

        // In cloud managed mode, the managed thread is started only while tasks are not yet
        // started. Otherwise the pending task is considered instead.
        if (commonConfig.getCloudManaged()) {
            // cloud managed mode
            if (!started) {
                //start task thread only if it was not started already
                new CloudManagedTaskThread().start();
            }
        } else {
            // Not cloud managed
            startPendingTask();
        }
    }

    /**
     * Startup the schedulers depending on the Cloud managed mode.
     */
    public static void startCloudTasks() {
        startTasksForMode();
    }

    /**
     * Reconciles the RCX server state.
     */
    public static void refreshRcxServer() {
        //refresh the rcx endpoints
        ViewRcxServer viewRcxServer = ViewRcxServer.getInstance();
        viewRcxServer.reconcile();
    }

    /**
     * Starts the tasks for the current cloud managed mode.
     */
    public static void reloadCloudTasks() {
        //start/restart and helper tasks if needed.
        startTasksForMode();
    }

    /**
     * Starts the pending state task if the tasks were started.
     */
    public static void resumeCloudTasks() {
        // Called from stopBroker. This only ever starts the pending task thread, never the
        // cloud-managed one.
        startPendingTask();
    }

    /**
     * Brings up the cloud managed tasks: marks them started and reconciles the RCX server, which
     * starts it when its endpoint is configured.
     */
    private static final class CloudManagedTaskThread extends Thread {
        CloudManagedTaskThread() {
            super("CloudManagedTasks");
            setDaemon(true);
        }

        @Override
        public void run() {
            synchronized (CloudBrokerTasksManager.class) {
                if (started) {
                    return;
                }
                started = true;
            }
            logger.debug("Starting cloud managed tasks");
            refreshRcxServer();
        }
    }

    /**
     * Puts the started cloud managed tasks into their pending (stopped) state: the RCX server is
     * stopped and the tasks are marked not started, so a later switch to cloud managed mode starts
     * them again.
     */
    private static final class PendingTaskThread extends Thread {
        PendingTaskThread() {
            super("CloudPendingTasks");
            setDaemon(true);
        }

        @Override
        public void run() {
            synchronized (CloudBrokerTasksManager.class) {
                if (!started) {
                    return;
                }
                started = false;
            }
            logger.debug("Stopping cloud managed tasks");
            ViewRcxServer.getInstance().stopAsync();
        }
    }
}
