package com.solbevo.vdi.broker.health;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import org.junit.jupiter.api.Test;

/**
 * The stale health reaper removes the entries of a health tracker not updated for over an hour.
 */
class HealthUtilTest {

    /** Adds an entry last updated at the given time to the named tracker. */
    private static TrackerInstance addEntry(String tracker, String id, long lastUpdate) throws Exception {
        TrackerInstance instance = TrackerManager.getInstance().getTrackerInstance(tracker);
        TrackerObject object = new TrackerObject(id);
        TrackerObject.Updater updater = object.getUpdater();
        updater.setLong("HEALTH_LAST_UPDATE_TIME", lastUpdate);
        updater.pushUpdates();
        instance.addTrackerObject(object, false);
        return instance;
    }

    @Test
    void gatewayNotReportingForAnHourIsRemoved() throws Exception {
        long now = System.currentTimeMillis();
        TrackerInstance gateways = addEntry("GWHealth", "gw-stale", now - 2 * HealthUtil.oneHourMillis);
        addEntry("GWHealth", "gw-current", now);

        HealthUtil.removeStaleEntries(now);

        assertNull(gateways.getTrackerObject("gw-stale"));
        assertNotNull(gateways.getTrackerObject("gw-current"));
    }

    @Test
    void vCenterNotCheckedForAnHourIsRemoved() throws Exception {
        long now = System.currentTimeMillis();
        TrackerInstance vCenters = addEntry(VCHealth.TRACKER_NAME, "vc-stale", now - 2 * HealthUtil.oneHourMillis);

        HealthUtil.removeStaleEntries(now);

        assertNull(vCenters.getTrackerObject("vc-stale"));
    }
}
