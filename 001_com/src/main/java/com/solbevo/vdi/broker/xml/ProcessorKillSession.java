/*
 * Ends one desktop session, named by the request's session-id argument, through a DesktopsHandler
 * and replies with an empty Result on success. Each failure becomes KILL_SESSION_ERROR built with
 * createResult under thinapp message keys. An unknown session, a logoff the agent blocked because
 * the session is locked, and any other exception each get their own message.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.OperationFailedException.LogoffBlockedException;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

public class ProcessorKillSession extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        // Declared outside the try so every catch can name it. It is still null if creating the
        // handler or reading the argument throws.
        String sessionId = null;
        try {
            DesktopsHandler desktopsHandler = createDesktopsHandler(request);
            sessionId = getRequiredArgument(request, "session-id");
            if (sessionId == null) {
                return;
            }

            desktopsHandler.endSession(sessionId, false);
            result = new Result();
            return;
        } catch (NoSuchSessionException e) {
            result = createResult(request, ErrorCode.KILL_SESSION_ERROR,
                    "invalid session-id: " + sessionId, "thinapp", "thinapp.logoff.failed");
            return;
        } catch (LogoffBlockedException e) {
            result = createResult(request, ErrorCode.KILL_SESSION_ERROR,
                String.format("the agent blocked the logoff because session %s is locked", sessionId),
                "thinapp", "thinapp.logoff.blocked");
            return;
        } catch (Exception e) {
            result = createResult(request, ErrorCode.KILL_SESSION_ERROR,
                    "kill-session failed for session-id: " + sessionId + ", error: " + e, "thinapp",
                    "thinapp.logoff.failed");
            return;
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }
}
