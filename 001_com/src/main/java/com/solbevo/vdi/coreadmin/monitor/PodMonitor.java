/*
 * Reports the health of one pod from the LmvHealth tracker. The pod's own tracker object, looked
 * up by the monitor id, supplies the time difference, out-of-sync flag and round-trip time.
 * Endpoint objects anywhere in the tracker are matched by their ATTR_POD_ID attribute.
 * toPropertyBag gathers these readings and the endpoint states into one statusValues bag, and
 * getAllPodMonitorIdentities derives the pod ids from the tracker object ids.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PodMonitor implements Monitor {

    protected static final Logger log = Logger.getLogger(PodMonitor.class);

    public enum EndpointState {
        UNCHECKED,
        OFFLINE,
        ONLINE
    }

    public enum ServerState {
        GREY,
        GREEN,
        YELLOW,
        RED
    }

    public enum TrackerAttributes {
        ATTR_ENDPOINT_STATE,
        ATTR_ID,
        ATTR_POD_ID,
        ATTR_POD_TIME_DIFF,
        ATTR_POD_OUT_OF_SYNC,
        ATTR_POD_ROUND_TRIP_TIME,
        ATTR_POD_RESPONDING_ENDPOINT,
        ATTR_HOSTED_SESSION_COUNT,
        ATTR_BROKERED_SESSION_COUNT,
        ATTR_BROKERING_POD_SESSION_COUNT_MAP,
        ATTR_GLOBAL_SCHEMA_MASTER,
        ALL_SESSIONS,
        ALL_SESSIONS_HIGH,
        ALL_SESSIONS_HIGH_DAILY,
        DESKTOP_SESSIONS,
        DESKTOP_SESSIONS_HIGH,
        DESKTOP_SESSIONS_HIGH_DAILY,
        APPLICATION_SESSIONS,
        APPLICATION_SESSIONS_HIGH,
        APPLICATION_SESSIONS_HIGH_DAILY,
        SVI_SESSIONS,
        SVI_SESSIONS_HIGH,
        FULL_VM_SESSIONS,
        FULL_VM_SESSIONS_HIGH,
        UNMANAGED_SESSIONS,
        UNMANAGED_SESSIONS_HIGH,
        COLLAB_SESSIONS,
        COLLAB_SESSIONS_HIGH,
        COLLAB_CONNECTED_SESSIONS,
        COLLAB_CONNECTED_SESSIONS_HIGH,
        CCU_COUNT,
        CCU_COUNT_HIGH,
        CCU_COUNT_HIGH_DAILY,
        CCU_COUNT_HISTORIC_HIGH,
        NU_COUNT,
        NU_COUNT_HIGH_DAILY,
        NU_COUNT_HISTORIC_HIGH,
        MAX_HISTORICAL_DAILY_CCU_TIMESTAMP,
        LAST_CCU_RESET_TIMESTAMP,
        MAX_HISTORICAL_DAILY_NU_TIMESTAMP,
        ATTR_TRACKER_FETCH_INTERVAL,
        LAST_NU_RESET_TIMESTAMP,
        DAILY_CCU_PEAKS
    }

    private static final TrackerManager trackerManager = TrackerManager.getInstance();

    /**
     * Used as an exact tracker object id by the time and round-trip readers, but compared ignoring
     * case in getEndpointHealth.
     */
    private final String podMonitorId;

    public static final String POD_HEALTH_TRACKER_NAME = "LmvHealth";

    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static final TrackerInstance podTracker = trackerManager.getTrackerInstance(POD_HEALTH_TRACKER_NAME);

    public PodMonitor(String podId) {
        this.podMonitorId = podId;
    }

    /**
     * Walks every tracker object id and keeps those whose ATTR_POD_ID equals this pod's id
     * ignoring case, keyed by the full tracker id. The state string must be an exact EndpointState
     * name. Anything else, including null, makes valueOf throw, and no map is returned.
     */
    public Map<String, EndpointState> getEndpointHealth() {
        Map<String, EndpointState> status = new HashMap<>();
        List<String> trackerObjectIds = podTracker.getTrackerObjectIds();
        for (String id : trackerObjectIds) {

            TrackerObject tObject = podTracker.getTrackerObject(id);
            if (tObject == null) {
                continue;
            }

            String podId = tObject.getString(TrackerAttributes.ATTR_POD_ID.toString());
            if (podId != null && podId.equalsIgnoreCase(podMonitorId)) {
                String statusStr = tObject.getString(TrackerAttributes.ATTR_ENDPOINT_STATE.toString());
                status.put(id, EndpointState.valueOf(statusStr));
            }
        }
        return status;
    }

    /**
     * Falls back to 0 when the object or attribute is absent, which reads the same as a measured
     * round trip of 0 ms.
     */
    public long getPodRoundTripTime() {
        TrackerObject tObject = podTracker.getTrackerObject(podMonitorId);
        if (tObject == null) {
            return 0;
        }

        Long rtt = tObject.getLong(TrackerAttributes.ATTR_POD_ROUND_TRIP_TIME.toString());
        return rtt != null ? rtt : 0;
    }

    /* Placeholder for aggregated health; always returns null */
    public Map<String, ServerState> getDashboardHealth() {
        return null;
    }
    

    /**
     * Uses the same 0 fallback as the round-trip time. toPropertyBag reports this value under
     * timeDiffSeconds.
     */
    public long getPodTimeDifference() {
        TrackerObject tObject = podTracker.getTrackerObject(podMonitorId);
        if (tObject == null) {
            return 0;
        }

        Long timeDiff = tObject.getLong(TrackerAttributes.ATTR_POD_TIME_DIFF.toString());
        return timeDiff != null ? timeDiff : 0;
    }
    /**
     * Only the text "true" in any letter case counts. A missing object or attribute gives false.
     */
    public boolean isPodTimeOutOfSync() {
        TrackerObject tObject = podTracker.getTrackerObject(podMonitorId);
        if (tObject == null) {
            return false;
        }

        String outOfSync = tObject.getString(TrackerAttributes.ATTR_POD_OUT_OF_SYNC.toString());
        return "true".equalsIgnoreCase(outOfSync);
    }

    public String getName() {
        return podMonitorId;
    }

    /**
     * Any endpoint id that does not split into exactly three '/'-separated fields is skipped, so
     * only well-formed endpoints get an endpoint bag. Endpoints appear in HashMap iteration order.
     */
    @Override
    public PropertyBag toPropertyBag() {
        PropertyBag statusBag = new PropertyBag();
        Map<String, PodMonitor.EndpointState> statusInfo = getEndpointHealth();
        statusBag.addLong("timeDiffSeconds", getPodTimeDifference());
        statusBag.addBool("outOfSync", isPodTimeOutOfSync());
        statusBag.addLong("roundTripTimeMilliseconds", getPodRoundTripTime());
        for (Map.Entry<String, PodMonitor.EndpointState> entry : statusInfo.entrySet()) {

            String endpointId = entry.getKey();
            if (null == endpointId) {
                continue;
            }
            String[] fields = endpointId.split("/");
            // The endpoint id should have three fields. The third field is the endpoint id
            if (fields.length != 3) {
                continue;
            }
            // For key "r/pod1/ep7" the bag gets id "ep7" and the endpoint's state name.
            PropertyBag endpointBag = new PropertyBag();
            endpointBag.add("id", fields[2]);
            endpointBag.add("status", entry.getValue().toString());
            statusBag.addBag("endpoint", endpointBag);
        }
        PropertyBag result = new PropertyBag();
        result.addBag("statusValues", statusBag);
        return result;
    }

    /**
     * For tracker ids "r/p1/e1", "r/p1/e2", "r/p2/e3" and "bad", the result is [p1, p2]. Ids
     * without three fields are skipped, and duplicates are dropped while keeping first-seen order.
     * A null id list gives an empty list.
     */
    public static List<String> getAllPodMonitorIdentities() {

        List<String> monitorIds = new ArrayList<>();

        List<String> trackerIds = podTracker.getTrackerObjectIds();

        if (null == trackerIds) {
            return monitorIds;
        }

        // The tracker id consists of fields separated by '/'
        for (String trackerId : trackerIds) {
            String[] fields = trackerId.split("/");
            
            // The tracker id should have three fields. The second field
            // is the pod monitor identity
            if (fields.length != 3) {
                continue;
            }

            if (!monitorIds.contains(fields[1])) {
                monitorIds.add(fields[1]);
            }

        }

        return monitorIds;
    }

}
