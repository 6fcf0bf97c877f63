package com.solbevo.vdi.timingprofiler.broker.xml;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.TimingProfilerManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Timing of one XML API request that is not a launch, from its arrival (creation of the profiler)
 * to its completion, with the request's authentication; completed timings are written to the
 * timing log.
 */
public abstract class AbstractSimpleXmlProcessorTimingProfiler extends TimingProfiler {

    private final Map<EventAttribute, Object> attribs = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String actionId;

    protected AbstractSimpleXmlProcessorTimingProfiler(String name) {
        super(name);
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Adds (or replaces) an attribute; a null value is ignored.
     */
    public void addAttrib(EventAttribute attribute, Object value) {
        if (attribute != null && value != null) {
            attribs.put(attribute, value);
        }
    }

    public Map<EventAttribute, Object> getAttribs() {
        synchronized (attribs) {
            return new LinkedHashMap<>(attribs);
        }
    }

    /**
     * Ends the request's timing, files its authentication timing (if any) and logs it.
     */
    public void complete(AuthenticationTimingProfiler authentication) {
        setEnd();
        if (authentication != null) {
            addBreakdown(authentication.getName(), authentication);
        }
        TimingProfilerManager.getInstance().log(getName() + " " + actionId, getAttribs(), this);
    }
}
