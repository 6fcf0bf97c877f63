package com.solbevo.vdi.timingprofiler.broker.xml;

/**
 * Timing of a "getDesktops" XML API request.
 */
public class GetDesktopsTimingProfiler extends AbstractSimpleXmlProcessorTimingProfiler {

    public GetDesktopsTimingProfiler() {
        super("getDesktops");
    }
}
