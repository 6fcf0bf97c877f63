package com.solbevo.vdi.timingprofiler.lmv;

import java.util.Map;

/**
 * Interface for sending Timing Profiler Report to LMV Upload Service
 */
public interface ITimingProfilerLmvClient {
    /**
     * Send Timing Profiler Report to LMV Upload Service
     *
     * @param uploadUrl URL to the LMV Upload service
     * @param profileType Timing Profiler Report Type
     * @param sessionId ID which can be used to judge all probes in same scope (e.g. a session)
     * @param timingProfilerContent Report content
     * @param profileMetaData Metadata
     *
     * @return Return true if send successfully
     *
     */
    boolean sendTimingProfiler(
            String uploadUrl,
            String profileType,
            String sessionId,
            Map<String, Object> timingProfilerContent,
            Map<String, Object> profileMetaData);
}
