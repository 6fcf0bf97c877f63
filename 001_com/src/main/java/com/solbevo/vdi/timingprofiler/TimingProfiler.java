package com.solbevo.vdi.timingprofiler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times one step of an operation, in milliseconds since the epoch, and the named steps it breaks
 * down into. A profiler starts when it is created; setStart and setEnd mark the step's bounds.
 */
public class TimingProfiler {

    private static final String START_POSIX_TIME_MS = "startPosixTimeMs";
    private static final String END_POSIX_TIME_MS = "endPosixTimeMs";
    private static final String DURATION = "duration";

    private final String name;
    private volatile long start;
    private volatile long end;
    private volatile boolean removeWhenZero;
    private final Map<String, TimingProfiler> breakdowns = new LinkedHashMap<>();

    public TimingProfiler() {
        this(null);
    }

    public TimingProfiler(String name) {
        this.name = name;
        this.start = System.currentTimeMillis();
    }

    /**
     * The name this profiler is filed under in its parent's breakdowns.
     */
    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public void setStart() {
        setStart(System.currentTimeMillis());
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * @return the end time, or 0 while the step has not ended
     */
    public long getEnd() {
        return end;
    }

    public void setEnd() {
        setEnd(System.currentTimeMillis());
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * @return the time the step took, or 0 while it has not ended
     */
    public long getDuration() {
        return end == 0 ? 0 : Math.max(0, end - start);
    }

    /**
     * Set to leave this step out of its parent's breakdowns while it has taken no time.
     */
    public void setRemoveWhenZero(boolean removeWhenZero) {
        this.removeWhenZero = removeWhenZero;
    }

    /**
     * The breakdown of that name, created (and started) on first use.
     */
    public TimingProfiler addBreakdown(String breakdownName) {
        synchronized (breakdowns) {
            TimingProfiler breakdown = breakdowns.get(breakdownName);
            if (breakdown == null) {
                breakdown = new TimingProfiler(breakdownName);
                breakdowns.put(breakdownName, breakdown);
            }
            return breakdown;
        }
    }

    /**
     * Files the profiler as the breakdown of that name, replacing any earlier one.
     */
    public void addBreakdown(String breakdownName, TimingProfiler breakdown) {
        synchronized (breakdowns) {
            breakdowns.put(breakdownName, breakdown);
        }
    }

    /**
     * The breakdowns by name, without those marked to be removed while they have taken no time.
     */
    public Map<String, TimingProfiler> getBreakdowns() {
        Map<String, TimingProfiler> result = new LinkedHashMap<>();
        synchronized (breakdowns) {
            for (Map.Entry<String, TimingProfiler> entry : breakdowns.entrySet()) {
                TimingProfiler breakdown = entry.getValue();
                if (!(breakdown.removeWhenZero && breakdown.getDuration() == 0)) {
                    result.put(entry.getKey(), breakdown);
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The step as a map, in the form agents report timings: "startPosixTimeMs", "endPosixTimeMs"
     * (0 while running), "duration" (-1 while running) and each breakdown as a nested map under
     * its name.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(START_POSIX_TIME_MS, start);
        map.put(END_POSIX_TIME_MS, end);
        map.put(DURATION, end == 0 ? -1 : getDuration());
        for (Map.Entry<String, TimingProfiler> entry : getBreakdowns().entrySet()) {
            map.put(entry.getKey(), entry.getValue().toMap());
        }
        return map;
    }

    /**
     * Takes the times and breakdowns of a timing in the form of {@link #toMap()}; times may be
     * numbers or their text, and the other values are ignored.
     */
    public void merge(Map<String, ?> timing) {
        for (Map.Entry<String, ?> entry : timing.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, ?> child = (Map<String, ?>) value;
                TimingProfiler breakdown;
                synchronized (breakdowns) {
                    breakdown = breakdowns.get(entry.getKey());
                    if (breakdown == null) {
                        // a reported step starts when the report says, not now
                        breakdown = new TimingProfiler(entry.getKey());
                        breakdown.setStart(0);
                        breakdowns.put(entry.getKey(), breakdown);
                    }
                }
                breakdown.merge(child);
            } else if (START_POSIX_TIME_MS.equals(entry.getKey())) {
                setStart(toLong(value));
            } else if (END_POSIX_TIME_MS.equals(entry.getKey())) {
                setEnd(toLong(value));
            }
        }
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Files this profiler in the parent's breakdowns under its name.
     */
    public void addTo(TimingProfiler parent) {
        parent.addBreakdown(getName(), this);
    }
}
