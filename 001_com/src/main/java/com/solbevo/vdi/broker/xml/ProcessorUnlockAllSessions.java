package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Processor for UnlockAllSessions request.
 *
 */
public class ProcessorUnlockAllSessions extends AbstractProcessor {

    /**
     * Logger reference.
     */
    private static final Logger logger = Logger.getLogger(ProcessorUnlockAllSessions.class);

    /**
     * Create an instance of a timing profiler suitable for xml processor.
     *
     * @return new timing profiler
     */
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    /**
     * Attempt to process the request. If there is an error, it is marked and the result identifies the cause of the error.
     *
     * @param request the HttpServletRequest
     */
    @Override
    protected final void processRequest2(HttpServletRequest request) {
        // Every failure below, including a missing context or CAPID, ends in the same
        // UNLOCK_ALL_SESSIONS_ERROR with no message. The thrown text only reaches the debug log.
        try {
            PAEContext paeContext = PAEContext.fromRequest(request);
            if (paeContext == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Session unlock error: paeContext is null.");
                }
                throw new Exception("Session unlock error: paeContext is null.");
            }

            String capId = paeContext.getCapId();
            if (capId == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Session unlock error: capID is null.");
                }
                throw new Exception("Session unlock error: capID is null.");
            }

            boolean unauthenticatedAccess = paeContext.isUnauthenticatedAccess();
            // Unauthenticated-access sessions succeed without asking the desktops handler.
            if (unauthenticatedAccess) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipping session unlock for unauthenticated access sessions for capID: " + capId);
                }
                this.result = new Result();
                return;
            }

            DesktopsHandler desktopsHandler = createDesktopsHandler(request);
            HashMap params = new HashMap();
            params.put("CAPID", capId);
            // The handler is given only the CAPID; its boolean alone decides success or
            // UNLOCK_ALL_SESSIONS_ERROR.
            boolean canUnlockSessions = desktopsHandler.canUnlockSessions(params);
            if (canUnlockSessions) {
                this.result = new Result();
            } else {
                this.result = new Result(ErrorCode.UNLOCK_ALL_SESSIONS_ERROR, (String) null);
            }
        } catch (Exception e) {
            this.result = new Result(ErrorCode.UNLOCK_ALL_SESSIONS_ERROR, (String) null);
        }
    }

    /**
     * Indicates if authentication is required for this message.
     *
     * @return false
     */
    @Override
    public final boolean isAuthRequired() {
        return false;
    }
}
