package com.solbevo.vdi.timingprofiler.broker;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.AuthenticationTimingProfiler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Timing profile of a desktop or application launch, from the client's request through the
 * broker's work ("broker" breakdown), the machine's power-on and the agent's session start, with
 * the attributes (user, pool, machine...) the profile is published with.
 */
public class LaunchTimingProfiler extends TimingProfiler {

    /** Breakdown holding the authentication of the request that launched. */
    public static final String TIMING_AUTHENTICATION = "authentication";

    private final Map<EventAttribute, Object> attribs = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String actionId;
    private volatile String sessionGuid;
    private volatile String brokeringEndpointId;
    private StartVMTimingProfiler powerOnTimings;

    public LaunchTimingProfiler() {
        super("launch");
    }

    /**
     * Adds (or replaces) an attribute of the profile; a null value is ignored.
     */
    public void addAttrib(EventAttribute attribute, Object value) {
        if (attribute != null && value != null) {
            attribs.put(attribute, value);
        }
    }

    /**
     * @return a copy of the attributes
     */
    public Map<EventAttribute, Object> getAttribs() {
        synchronized (attribs) {
            return new LinkedHashMap<>(attribs);
        }
    }

    public Object getAttrib(EventAttribute attribute) {
        return attribs.get(attribute);
    }

    /**
     * Files the authentication timing of the launch request; null is ignored.
     */
    public void addAuthenticationTimings(AuthenticationTimingProfiler authentication) {
        if (authentication != null) {
            addBreakdown(TIMING_AUTHENTICATION, authentication);
        }
    }

    /**
     * @return the power-on timing of the launch's machine, created (and filed in the broker's
     *         launch breakdown) on first use
     */
    public synchronized StartVMTimingProfiler getPowerOnTimings() {
        if (powerOnTimings == null) {
            powerOnTimings = new StartVMTimingProfiler();
            powerOnTimings.addTo(addBreakdown("broker").addBreakdown("brokerLaunch"));
        }
        return powerOnTimings;
    }

    /**
     * @return the type of the event the profile is published as
     */
    public EventType getEventType() {
        return EventType.TIMING_PROFILER_DESKTOP_LAUNCH;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getSessionGuid() {
        return sessionGuid;
    }

    public void setSessionGuid(String sessionGuid) {
        this.sessionGuid = sessionGuid;
    }

    /**
     * @return the linked mode endpoint that brokered this launch from another pod, or null for a
     *         launch brokered here
     */
    public String getBrokeringEndpointId() {
        return brokeringEndpointId;
    }

    public void setBrokeringEndpointId(String brokeringEndpointId) {
        this.brokeringEndpointId = brokeringEndpointId;
    }
}
