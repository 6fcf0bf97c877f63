package com.solbevo.vdi.timingprofiler.broker;

/**
 * Timing profile of a desktop launch.
 */
public class DesktopLaunchTimingProfiler extends LaunchTimingProfiler {
}
