package com.solbevo.computer.common.profiling;

/**
 * While profiling is enabled, RetryableTask calls goRun on the returned entry without a null
 * check.
 */
public interface Profileable {
    /**
     * fetch the profileEntry information for this. It is left to the
     * programmer to decide what characterizes a PE and when does it
     * start/pause/end etc. Same applies for profilelevel, detail field etc.
     * added.
     *
     * @return the profile entry of this object
     */
    ProfileEntry getProfileEntry();
}
