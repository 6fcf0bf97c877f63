package com.solbevo.vdi.timingprofiler.broker.desktopcontroller;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending operations profiler for TimingProfiler - this one can add itself as a
 * breakdown to another profiler.
 */
public class POTimingProfiler extends TimingProfiler {
    // used as the profiling name
    public static final String TIMING_PENDING_OPERATIONS = "pendingOps";
    private boolean associatedWithLaunch = false;
    private ConcurrentHashMap<EventAttribute, Object> eventAttribs = new ConcurrentHashMap<EventAttribute, Object>();

    public boolean isAssociatedWithDesktopLaunch() {
        return associatedWithLaunch;
    }

    public void setAssociatedWithLaunch(boolean associatedWithLaunch) {
        this.associatedWithLaunch = associatedWithLaunch;
    }

    /**
     * Add an event attribute for the associated pending operation
     */
    public void addAttrib(EventAttribute attribute, Object o) {
        // ConcurrentHashMap throws NullPointerException on a null attribute or value; a repeated
        // attribute replaces the earlier value.
        this.eventAttribs.put(attribute, o);
    }

    public Map<EventAttribute, Object> getEventAttribs() {
        // This is the live map, so callers' changes show up here.
        return eventAttribs;
    }

    public Object getEventAttrib(EventAttribute attrib) {
        return eventAttribs.get(attrib);
    }

    /**
     * Always return the same thing here - the pending operations marker.
     */
    public String getName() {
        return TIMING_PENDING_OPERATIONS;
    }

    public void addTo(TimingProfiler payload) {
        // Widen the payload so its start covers this operation's start; it only ever moves
        // earlier, never later.
        if (this.getStart() < payload.getStart()) {
            payload.setStart(getStart());
        }
        // The breakdown key is always "pendingOps".
        payload.addBreakdown(getName(), this);
    }
}
