/*
 * Handles a lock request by resetting the DesktopsHandler context. It replies with an empty Result
 * on success, and with LOCK_ERROR when creating or resetting the handler throws.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Gives effect to a client lock request.
 */
public class ProcessorLock extends AbstractProcessor {

	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return null;
	}

	@Override
	protected final void processRequest2(final HttpServletRequest request) {
		try {
			DesktopsHandler desktopsHandler = createDesktopsHandler(request);
			desktopsHandler.resetContext();
			result = new Result();

		} catch (Exception ex) {
			// The exception detail is only logged at debug level, and the reply carries a fixed
			// message.
			logger.debug("failed to lock: {}", ex.toString());
			result = new Result(ErrorCode.LOCK_ERROR, "failed to lock: ");
		}

	}

	@Override
	public final boolean isAuthRequired() {
		return true;
	}

}
