/*
 * Records the time of the user's last activity. The trimmed text of the required
 * last-user-activity element must parse as a non-negative long. The value is multiplied by 1000
 * and passed to a DesktopsHandler created for the request. A time earlier than a previously
 * reported one is rejected with OUT_OF_SEQUENCE_ERROR.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * This class takes care of processing the request arguments for setting last user activity on the desktops.
 *
 */
public class ProcessorSetLastUserActivity extends AbstractProcessor implements XmlForeverProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {

        final Element lastUserActivitySubElement = getRequiredChildElement(request, messageElement, "last-user-activity");
        if (lastUserActivitySubElement == null) {
            return;
        }

        // -1 marks text that could not be parsed. It fails the same check as a negative value, so
        // both "abc" and "-5" produce INVALID_CONTENT.
        long activityTime = -1;
        try {
            activityTime = Long.parseLong(lastUserActivitySubElement.getTextTrim());
        } catch (final NumberFormatException e) {
            // ignore
        }

        if (activityTime < 0) {
            result = new Result(ErrorCode.INVALID_CONTENT, "invalid last-user-activity");
            return;
        }

        try {
            final DesktopsHandler desktopsHandler = createDesktopsHandler(request);
            // The multiplication is done in long arithmetic; for example, 1500 is passed as
            // 1500000.
            desktopsHandler.recordUserActivity(activityTime * 1000L);
            result = new Result();
        } catch (final IllegalArgumentException iae) {
            result = new Result(ErrorCode.OUT_OF_SEQUENCE_ERROR, "last-user-activity earlier than previously reported");
            return;
        } catch (final Exception e) {
            result = new Result(ErrorCode.LAST_USER_ACTIVITY_ERROR, "Problem updating last user activity");
            return;
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }
}
