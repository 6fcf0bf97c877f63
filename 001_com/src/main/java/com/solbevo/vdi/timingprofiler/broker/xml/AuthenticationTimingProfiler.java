package com.solbevo.vdi.timingprofiler.broker.xml;

import com.solbevo.vdi.timingprofiler.TimingProfiler;

/**
 * Timing of the authentication filters of one XML API request, kept in the request's attribute
 * {@value #HTTP_REQ_ATTRIBUTE_NAME}; each authenticator adds its steps as breakdowns.
 */
public class AuthenticationTimingProfiler extends TimingProfiler {

    public static final String HTTP_REQ_ATTRIBUTE_NAME = "com.solbevo.vdi.timingprofiler.authentication";

    public AuthenticationTimingProfiler() {
        super("authentication");
    }
}
