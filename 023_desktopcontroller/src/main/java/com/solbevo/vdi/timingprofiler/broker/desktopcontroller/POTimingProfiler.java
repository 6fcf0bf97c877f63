/*
 * Times pending operations and carries a launch-association flag plus a concurrent map of event
 * attributes; when merged into a parent profiler it registers itself as a "pendingOps" breakdown
 * and moves the parent's start earlier if needed.
 */
package com.solbevo.vdi.timingprofiler.broker.desktopcontroller;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class POTimingProfiler extends TimingProfiler {
	public static final String TIMING_PENDING_OPERATIONS = "pendingOps";

	private boolean associatedWithLaunch = false;
	private ConcurrentHashMap<EventAttribute, Object> eventAttribs = new ConcurrentHashMap<EventAttribute, Object>();

	public boolean isAssociatedWithDesktopLaunch() {
		return associatedWithLaunch;
	}

	public void setAssociatedWithLaunch(boolean associatedWithLaunch) {
		this.associatedWithLaunch = associatedWithLaunch;
	}

	public void addAttrib(EventAttribute attribute, Object value) {
		// ConcurrentHashMap rejects null keys and values, so a null attribute or value throws
		// NullPointerException; a repeated attribute overwrites the earlier value.
		eventAttribs.put(attribute, value);
	}

	public Map<EventAttribute, Object> getEventAttribs() {
		// Returns the live backing map itself, so callers' changes show up here.
		return eventAttribs;
	}

	public Object getEventAttrib(EventAttribute attribute) {
		return eventAttribs.get(attribute);
	}

	@Override
	public String getName() {
		return TIMING_PENDING_OPERATIONS;
	}

	/**
	 * Override to store all the timings in the parent profiler
	 */
	@Override
	public void addTo(TimingProfiler profiler) {
		// Make sure we correct the parent profiler start time when added back in
		if (getStart() < profiler.getStart()) {
			// For example, a child starting at 100 under a parent starting at 150 moves the
			// parent's start to 100.
			profiler.setStart(getStart());
		}

		profiler.addBreakdown(getName(), this);
	}
}
