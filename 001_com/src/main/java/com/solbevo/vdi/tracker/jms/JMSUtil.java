package com.solbevo.vdi.tracker.jms;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.TrackerManager;

/**
 * Starts the tracker traffic of this node.
 */
public final class JMSUtil {

    private static final Logger log = Logger.getLogger(JMSUtil.class);

    private JMSUtil() {
    }

    /**
     * Connects the trackers of the manager to the cluster connection and brings it up.
     *
     * @return true when publisher and receiver run
     */
    public static boolean startPublisherAndReceiver(TrackerManager trackerManager, JmsManager jmsManager) {
        if (trackerManager == null || jmsManager == null) {
            log.error("Cannot start tracker publisher and receiver without manager and connection");
            return false;
        }
        jmsManager.setConnectionStatusListener(trackerManager);
        jmsManager.connected();
        log.debug("Tracker publisher and receiver started");
        return true;
    }
}
