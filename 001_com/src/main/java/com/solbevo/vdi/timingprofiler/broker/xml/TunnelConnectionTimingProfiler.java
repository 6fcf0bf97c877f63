package com.solbevo.vdi.timingprofiler.broker.xml;

/**
 * Timing of a "tunnelConnection" XML API request.
 */
public class TunnelConnectionTimingProfiler extends AbstractSimpleXmlProcessorTimingProfiler {

    public TunnelConnectionTimingProfiler() {
        super("tunnelConnection");
    }
}
