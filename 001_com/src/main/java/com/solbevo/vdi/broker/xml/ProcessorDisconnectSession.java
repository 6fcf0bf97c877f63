/*
 * Disconnects the session named by the request's session-id argument through a DesktopsHandler,
 * and requires authentication. An unknown session gives DISCONNECT_SESSION_ERROR with an invalid
 * session-id message. Any other failure gives the same code with the exception text, and both
 * carry the thinapp.disconnect.failed localized message.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

public class ProcessorDisconnectSession extends AbstractProcessor {
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(HttpServletRequest request) {
        String sessionId = null;

        try {
            // When getRequiredArgument returns null this method returns without setting a result
            // itself.
            if ((sessionId = this.getRequiredArgument(request, "session-id")) == null) {
                return;
            }

            DesktopsHandler desktopsHandler = this.createDesktopsHandler(request);
            desktopsHandler.disconnectSession(sessionId);
            this.result = new Result();
        } catch (NoSuchSessionException e) {
            this.result = this.createResult(request, ErrorCode.DISCONNECT_SESSION_ERROR,
                    "invalid session-id: " + sessionId, "thinapp", "thinapp.disconnect.failed");
        } catch (Exception e) {
            this.result = this.createResult(request, ErrorCode.DISCONNECT_SESSION_ERROR,
                    "disconnect-session failed for session-id: " + sessionId + ", error: " + e, "thinapp",
                    "thinapp.disconnect.failed");
        }

    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }
}
