/*
 * Resets a single desktop. The required desktop-id argument is passed, together with
 * DesktopOperationType.RESET, to a DesktopsHandler created for the request. A success Result is
 * set only if that call returns normally. Each expected exception becomes an error Result:
 * NOT_ENTITLED for entitlement failures and RESET_DESKTOP_ERROR for the others, with text taken
 * from the exception where one is available.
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

/**
 * This class takes care of processing the request arguments for resetting a desktop.
 *
 */
public class ProcessorResetDesktop extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        String desktopId = null;
        try {
            final DesktopsHandler desktopsHandler = createDesktopsHandler(request);
            desktopId = getRequiredArgument(request, "desktop-id");
            // A missing argument ends processing without this method assigning result.
            if (desktopId == null) {
                return;
            }
            desktopsHandler.performDesktopOperation(desktopId, DesktopOperationType.RESET);

            result = new Result();
        } catch (final NotEntitledException nee) {
            // Entitlement and not-allowed failures pass both getMessage and getLocalizedMessage.
            // The linked-mode case instead uses the message that getUserFacingMessage chooses for
            // this request.
            result = new Result(ErrorCode.NOT_ENTITLED, "failed to initiate desktop reset: " + nee.getMessage(),
                    nee.getLocalizedMessage());
        } catch (final InvalidDesktopException ide) {
            result = new Result(ErrorCode.RESET_DESKTOP_ERROR, "failed to initiate desktop reset: invalid desktop-id");
        } catch (final LinkedModeException lme) {
            result = new Result(ErrorCode.RESET_DESKTOP_ERROR, "failed to initiate desktop reset: " + lme.getUserFacingMessage(request));
        } catch (final OperationNotAllowedException e) {
            result = new Result(ErrorCode.RESET_DESKTOP_ERROR, "failed to initiate desktop reset: " + e.getMessage(),
                    e.getLocalizedMessage());
        } catch (final Exception e) {
            // Any other failure is caught here, including one from createDesktopsHandler. The
            // message ends with the exception's toString, which includes its class name.
            result = new Result(ErrorCode.RESET_DESKTOP_ERROR, "failed to initiate desktop reset: " + e);
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
