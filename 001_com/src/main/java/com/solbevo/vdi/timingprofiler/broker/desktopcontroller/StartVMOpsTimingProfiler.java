package com.solbevo.vdi.timingprofiler.broker.desktopcontroller;

import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.TimingProfilerManager;

import java.util.Map;

/**
 * The record of a completed power-on that was part of a desktop launch, written to the timing log
 * with the operation's attributes.
 */
public class StartVMOpsTimingProfiler extends TimingProfiler {

    public StartVMOpsTimingProfiler() {
        super("startVmOps");
    }

    /**
     * Takes the times and steps of the finished power-on and logs them.
     */
    public void complete(StartVMTimingProfiler startVM) {
        setStart(startVM.getStart());
        setEnd(startVM.getEnd() != 0 ? startVM.getEnd() : System.currentTimeMillis());
        for (Map.Entry<String, TimingProfiler> step : startVM.getBreakdowns().entrySet()) {
            addBreakdown(step.getKey(), step.getValue());
        }
        TimingProfilerManager.getInstance().log(getName(), startVM.getEventAttribs(), this);
    }
}
