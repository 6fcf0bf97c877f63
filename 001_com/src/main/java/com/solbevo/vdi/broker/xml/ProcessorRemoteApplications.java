/*
 * Lists the remote applications running in one session. If remote application info is enabled in
 * the common configuration, the required session-id argument is passed to a DesktopsHandler
 * created for the request. The returned list is stored on the request as remoteApplications, next
 * to sessionId. Failures become REMOTE_APPLICATIONS_ERROR results built by createResult, together
 * with the "thinapp" and "thinapp.remote.applications.failed" arguments.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

/**
 * This class takes care of processing the request arguments for getting the list of remote applications of a session.
 *
 */
public class ProcessorRemoteApplications extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        String sessionId = null;
        try {
            // The configuration is checked before the handler is created, so when the feature is
            // disabled the method returns UNRECOGNIZED_CONTENT without touching any session data.
            if (CommonConfiguration.getCommonConfiguration().isRemoteAppInfoDisabled()) {
                result = createResult(request, ErrorCode.UNRECOGNIZED_CONTENT,
                        "get-remote-applications is not supported: remote application info is disabled",
                        "thinapp", "thinapp.remote.applications.failed");
                return;
            }

            final DesktopsHandler desktopsHandler = createDesktopsHandler(request);
            sessionId = getRequiredArgument(request, "session-id");
            // A missing argument ends processing without this method assigning result.
            if (sessionId == null) {
                return;
            }
            List applicationList = desktopsHandler.getApplicationStatistics(sessionId);
            // A null list is replaced with an empty one, so on success the remoteApplications
            // attribute is never null.
            if (applicationList == null) {
                applicationList = Collections.emptyList();
            }
            request.setAttribute("sessionId", sessionId);
            request.setAttribute("remoteApplications", applicationList);

            result = new Result();
        } catch (final NoSuchSessionException e) {
            // sessionId is declared outside the try so this message can name it. It is still null
            // if the failure happens before the argument is read.
            result = createResult(request, ErrorCode.REMOTE_APPLICATIONS_ERROR, "invalid session-id: " + sessionId,
                    "thinapp", "thinapp.remote.applications.failed");
        } catch (final Exception e) {
            result = createResult(request, ErrorCode.REMOTE_APPLICATIONS_ERROR,
                    "get-remote-applications failed for session-id: " + sessionId + ", error: " + e,
                    "thinapp", "thinapp.remote.applications.failed");
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
