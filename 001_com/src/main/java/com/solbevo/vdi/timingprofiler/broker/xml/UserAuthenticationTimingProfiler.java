package com.solbevo.vdi.timingprofiler.broker.xml;

/**
 * Timing of a "userAuthentication" XML API request.
 */
public class UserAuthenticationTimingProfiler extends AbstractSimpleXmlProcessorTimingProfiler {

    public UserAuthenticationTimingProfiler() {
        super("userAuthentication");
    }
}
