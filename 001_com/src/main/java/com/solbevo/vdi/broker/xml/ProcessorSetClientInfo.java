/*
 * Acknowledges a client-information message for an authenticated caller. processRequest2 sets a
 * success Result without reading the message or the request, so nothing is validated or stored.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Accepts client-side information; nothing is stored.
 */
public class ProcessorSetClientInfo extends AbstractProcessor {

    private static final Logger logger = Logger.getLogger(ProcessorSetClientInfo.class);


    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(HttpServletRequest request) {
        // Success is returned for any message content, including an empty message.
        result = new Result();
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
