package com.solbevo.vdi.timingprofiler.broker.xml;

/**
 * Timing of a "getLaunchItems" XML API request.
 */
public class GetLaunchItemsTimingProfiler extends AbstractSimpleXmlProcessorTimingProfiler {

    public GetLaunchItemsTimingProfiler() {
        super("getLaunchItems");
    }
}
