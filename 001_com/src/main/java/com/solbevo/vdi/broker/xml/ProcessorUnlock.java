package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;

import jakarta.servlet.http.HttpServletRequest;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Processor for Unlock request.
 *
 */
public class ProcessorUnlock extends ProcessorConfiguration {

    /**
     * Attempt to process the request. If there is an error, it is marked and the result identifies the cause of the error.
     *
     * @param request the HttpServletRequest
     */
    @Override
    protected final void processRequest2(HttpServletRequest request) {
        // Keeps a result already set by extractServletRequestParameters; the fatal check runs only
        // when there is none.
        if (this.result == null) {
            this.result = ProcessorSubmitAuthentication.buildFatalFailureResult(request);
        }
        if (this.result == null) {
            // Success needs the context unlocked, by the user's password in this request.
            if (hasPaeContext(request) && !PAEContext.fromRequest(request).isLocked()) {
                this.result = new Result();
            } else if (hasPaeContext(request)) {
                this.result = new Result(ErrorCode.UNLOCK_ERROR, "Unable to peform unlock");
            } else {
                this.result = new Result(ErrorCode.NOT_AUTHENTICATED, "not authenticated");
            }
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

    /**
     * Extract request parameters from the message and save in the context and the servlet.
     *
     * @param request the HttpServletRequest
     */
    @Override
    public final void extractServletRequestParameters(HttpServletRequest request) {
        if (!hasPaeContext(request)) {
            return;
        }

        try {
            DesktopsHandler desktopsHandler = createDesktopsHandler(request);

            // The session is not locked, so this is reported as already authenticated and
            // processing stops.
            if (!desktopsHandler.isLocked()) {
                this.result = new Result(ErrorCode.ALREADY_AUTHENTICATED, "already authenticated");
                this.requestProcessingHalted = true;
            }
            // Activity is recorded whether or not the session was locked.
            desktopsHandler.recordUserActivity(0L);
        } catch (Exception e) {
            // Any failure, including in createDesktopsHandler, gives UNLOCK_ERROR without halting.
            // The parent extraction below still runs.
            this.result = new Result(ErrorCode.UNLOCK_ERROR, "Unable to peform unlock");
        }
        super.extractServletRequestParameters(request);
    }
}
