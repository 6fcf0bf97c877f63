/*
 * Runs a user-requested operation on one desktop. processRequest2 reads the id and type attributes
 * of the required desktop child element. It upper-cases the type text, maps it to a
 * DesktopOperationType, and passes both values to a DesktopsHandler created for the request. Each
 * expected exception becomes an error Result with its own code and message. type is declared
 * before the try so that those messages can name the operation.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.InvalidDesktopException;
import com.solbevo.vdi.broker.LinkedModeException;
import com.solbevo.vdi.broker.NotEntitledException;
import com.solbevo.vdi.broker.OperationNotAllowedException;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * This class takes care of processing the request arguments for performing user operations on the desktops.
 *
 */
public class ProcessorPerformAction extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        String type = null;
        try {
            final DesktopsHandler desktopsHandler = createDesktopsHandler(request);

            final Element desktopSubElement = getRequiredChildElement(request, messageElement, "desktop");
            // When the element or an argument is missing, a null return ends processing without
            // this method assigning result.
            if (desktopSubElement == null) {
                return;
            }

            final String desktopId = getRequiredArgumentFrom(request, desktopSubElement, "id");

            type = getRequiredArgumentFrom(request, desktopSubElement, "type");
            if (desktopId == null || type == null) {
                return;
            }
            // Upper-casing lets "reset" match RESET. A name with no matching constant makes
            // valueOf throw IllegalArgumentException, which the INVALID_CONTENT catch below
            // handles.
            desktopsHandler.performDesktopOperation(desktopId, DesktopOperationType.valueOf(type.toUpperCase()));

            result = new Result();
        } catch (final NotEntitledException nee) {
            // If the failure happens before type is read, for example in createDesktopsHandler,
            // the message reads "failed to initiate desktop null: ...".
            result = new Result(ErrorCode.NOT_ENTITLED, "failed to initiate desktop " + type
                    + ": " + nee.getMessage(), nee.getLocalizedMessage());
        } catch (final InvalidDesktopException ide) {
            result = new Result(ErrorCode.DESKTOP_OPERATION_ERROR, "failed to initiate desktop " + type
                    + ": invalid desktop-id");
        } catch (final LinkedModeException lme) {
            result = new Result(ErrorCode.DESKTOP_OPERATION_ERROR, "failed to initiate desktop " + type
                    + ": " + lme.getUserFacingMessage(request));
        } catch (final IllegalArgumentException e) {
            // This catch also receives any IllegalArgumentException thrown elsewhere in the try,
            // not only from valueOf, and reports each one as invalid type content.
            result = new Result(ErrorCode.INVALID_CONTENT, "Invalid content for parameter: type");
        } catch (final OperationNotAllowedException e) {
            logger.debug("failed to initiate desktop {}: {}", type, e.toString());
            result = new Result(ErrorCode.DESKTOP_OPERATION_ERROR, "failed to initiate desktop " + type
                    + ": " + e.getMessage(), e.getLocalizedMessage());
        } catch (final Exception e) {
            // The generic catch must stay last. It turns any other failure into
            // DESKTOP_OPERATION_ERROR with only the type in the message; the cause appears only in
            // the debug log.
            logger.debug("failed to initiate desktop {}: {}", type, e.toString());
            result = new Result(ErrorCode.DESKTOP_OPERATION_ERROR, "failed to initiate desktop " + type
                    + ": ");
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
