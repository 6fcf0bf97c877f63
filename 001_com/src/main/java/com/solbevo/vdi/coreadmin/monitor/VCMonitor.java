package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

/**
 * Health of one vCenter Server, read from the VCHealth tracker, whose objects the brokers' health
 * checks keep by vCenter name.
 */
public class VCMonitor implements Monitor {

    private static final Logger log = Logger.getLogger(VCMonitor.class);

    public static final String VC_HEALTH_TRACKER_NAME = "VCHealth";

    /**
     * State of a vCenter: OK when a broker reached it at its last check, ERROR when not, UNKNOWN
     * while no check has been recorded (or what was recorded cannot be read).
     */
    public enum VCState {
        OK,
        ERROR,
        UNKNOWN
    }

    /**
     * Tracker keys are the constant names themselves.
     */
    public enum TrackerAttributes {
        STATE, // VCState of the last check
        URL // the vCenter's URL
    }

    private final String vcName;

    public VCMonitor(String vcName) {
        this.vcName = vcName;
    }

    static TrackerInstance getTracker() {
        return TrackerManager.getInstance().getTrackerInstance(VC_HEALTH_TRACKER_NAME);
    }

    public String getName() {
        return vcName;
    }

    public VCState getCurrentState() {
        TrackerObject tObject = getTracker().getTrackerObject(vcName);
        if (tObject == null) {
            return VCState.UNKNOWN;
        }
        String state = tObject.getString(TrackerAttributes.STATE.toString());
        if (state == null) {
            return VCState.UNKNOWN;
        }
        try {
            return VCState.valueOf(state.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            log.debug("Unexpected state " + state + " of vCenter " + vcName);
            return VCState.UNKNOWN;
        }
    }

    public String getUrl() {
        return MonitorUtil.getStringFromTracker(getTracker(), vcName, TrackerAttributes.URL.toString());
    }

    @Override
    public PropertyBag toPropertyBag() {
        PropertyBag result = new PropertyBag();
        result.add("id", vcName);
        result.add("state", getCurrentState().toString());
        result.add("url", getUrl());
        result.add("lastUpdated", MonitorUtil.getAndConvertLongToDateFromTracker(getTracker(), vcName,
                HEALTH_LAST_UPDATE_TIME));
        return result;
    }
}
