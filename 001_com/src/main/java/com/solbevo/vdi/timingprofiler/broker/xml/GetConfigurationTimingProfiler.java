package com.solbevo.vdi.timingprofiler.broker.xml;

/**
 * Timing of a "getConfiguration" XML API request.
 */
public class GetConfigurationTimingProfiler extends AbstractSimpleXmlProcessorTimingProfiler {

    public GetConfigurationTimingProfiler() {
        super("getConfiguration");
    }
}
