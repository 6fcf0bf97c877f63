/*
 * Fills the servlet attribute userPreferences with the preferences from DesktopsHandler for
 * authenticated users, or an empty list otherwise, and reports success.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Returns the user's global preferences; unauthenticated access gets an empty list.
 */
public class ProcessorUserGlobalPreferences extends AbstractProcessor {

	@Override
	protected final void processRequest2(final HttpServletRequest request) {

		try {
			PAEContext paeContext = PAEContext.fromRequest(request);
			// Both branches set the same attribute, so after a normal return the response always
			// holds a list.
			if(!paeContext.isUnauthenticatedAccess()) {
				DesktopsHandler dh = createDesktopsHandler(request);
				
				List prefList = dh.getUserGlobalPreferences();

				servletRequestAttributes.put("userPreferences", prefList);
			}else {
				servletRequestAttributes.put("userPreferences", Collections.emptyList());
			}
			
		    result = new Result();
		} catch (Exception e) {
		    // Any exception replaces the outcome with PREFERENCES_ERROR, and the attribute may
		    // then be missing.
		    logger.debug("failed to retrieve global preferences: {}", e.toString());
		    result = new Result(ErrorCode.PREFERENCES_ERROR, "failed to retrieve global preferences: ");
		}
	}

	@Override
	public final boolean isAuthRequired() {
		return true;
	}

	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return null;
	}

}
