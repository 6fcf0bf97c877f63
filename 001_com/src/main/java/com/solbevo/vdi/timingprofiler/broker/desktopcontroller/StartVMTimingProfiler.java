package com.solbevo.vdi.timingprofiler.broker.desktopcontroller;

/**
 * Timing of a machine's power-on by a start VM pending operation: preparation, power-on and the
 * agent becoming ready. Of a desktop launch, it is part of the launch's profile.
 */
public class StartVMTimingProfiler extends POTimingProfiler {
}
