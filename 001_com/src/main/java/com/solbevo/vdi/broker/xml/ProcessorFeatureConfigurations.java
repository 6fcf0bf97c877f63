/*
 * Puts the URL settings for the caller's PAE context into the response attributes, and reports
 * FEATURE_CONFIGURATION_ERROR if retrieving them throws.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

public class ProcessorFeatureConfigurations extends AbstractProcessor {
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(HttpServletRequest request) {
        try {
            PAEContext paeContext = PAEContext.fromRequest(request);
            List urlSettings = LocalizedMessageSource.getUrlSettingsProvider().getUrlSettings(paeContext);
            this.servletRequestAttributes.put("urlSettings", urlSettings);
            this.result = new Result();
        } catch (Exception e) {
            // Only this fixed text is logged and returned; the exception itself appears in neither
            // the log nor the result.
            String errorMsg = "failed retrieving feature configurations: ";
            if (logger.isDebugEnabled()) {
                logger.debug(errorMsg);
            }

            this.result = new Result(ErrorCode.FEATURE_CONFIGURATION_ERROR, errorMsg);
        }

    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }
}
