/*
 * Publishes application launch profiles under their own event type instead of the desktop launch
 * type.
 */
package com.solbevo.vdi.timingprofiler.broker;

import com.solbevo.vdi.events.enums.EventType;

/**
 * Timing profile of an application launch.
 */
public class ApplicationLaunchTimingProfiler extends LaunchTimingProfiler {

    @Override
    public EventType getEventType() {
        return EventType.TIMING_PROFILER_APPLICATION_LAUNCH;
    }
}
