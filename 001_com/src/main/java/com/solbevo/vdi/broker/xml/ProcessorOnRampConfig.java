/*
 * Fills request attributes for the OnRamp configuration reply. When the request's PAEContext has
 * OnRamp enabled, it stores the OnRamp URL. Only if the message also has an access-token element
 * does it store a signed JWT, built from that context and the OnRamp config. A plain success
 * Result is set in every case, so a request with OnRamp disabled still succeeds, with no
 * attributes stored.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.OnRampJWTHandler;
import com.solbevo.vdi.servercommon.onramp.OnRampHandler;

import jakarta.servlet.http.HttpServletRequest;

import net.calvero.pae.profile.model.PAEContext;

import org.dom4j.Element;

/**
 * This class takes care of processing the request arguments for getting OnRamp Configuration
 *
 */
public class ProcessorOnRampConfig extends ProcessorConfiguration {
    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        final PAEContext paeContext = PAEContext.fromRequest(request);
        if (paeContext.isOnRampEnabled()) {
            final OnRampHandler onRampHandler = OnRampHandler.getInstance();
            servletRequestAttributes.put("onRampUrl", onRampHandler.getOnRampUrl());
            // Only the presence of the element is checked. Its content is never read.
            final Element accessTokenSubElement = messageElement.element("access-token");
            if (accessTokenSubElement != null) {
                final OnRampJWTHandler onRampJWTHandler = OnRampJWTHandler.getInstance();
                final String accessToken = onRampJWTHandler.createSignedJwt(paeContext, onRampHandler.getOnRampConfig());
                servletRequestAttributes.put("onRampAccessToken", accessToken);
            }

        }
        result = new Result();
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
