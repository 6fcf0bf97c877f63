/*
 * Saves one desktop's user preferences. It extends the global-preferences processor so it can
 * reuse getNVPs. Anonymous users get success and nothing is saved. For a non-blank desktop-id, the
 * preferences come either as name-value pairs under user-preferences or, when that element is
 * absent, as the inner markup of a preference-blob element. Exactly one of nvps and prefBlob is
 * non-null when saveDesktopApplication is called. Entitlement, invalid-desktop and
 * unsupported-operation failures each map to their own error code.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.InvalidDesktopException;
import com.solbevo.vdi.broker.NotEntitledException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * This class takes care of processing the request arguments for setting user preferences for a desktop.
 *
 */
public class ProcessorSetUserDesktopPreferences extends ProcessorSetUserGlobalPreferences {

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        String desktopId = null;
        try {
            // The context is read first, so anonymous requests return before a DesktopsHandler is
            // created.
            final PAEContext paeContext = PAEContext.fromRequest(request);
            if (paeContext.isUnauthenticatedAccess()) {
                // anonymous users do not have preferences
                result = new Result();
                return;
            }

            final DesktopsHandler desktopsHandler = createDesktopsHandler(request);

            // desktopId stays null when the element is absent. isNotBlank also treats
            // whitespace-only text as missing. Both cases lead to MISSING_CONTENT with "missing
            // desktop-id".
            final Element desktopIdElem = messageElement.element("desktop-id");
            if (desktopIdElem != null) {
                desktopId = desktopIdElem.getTextTrim();
            }
            if (StringUtils.isNotBlank(desktopId)) {
                String prefBlob = null;

                final Element userPrefrencesElem = messageElement.element("user-preferences");
                // When user-preferences is present, preference-blob is ignored. An invalid
                // preference name makes getNVPs throw, and the generic catch reports that as
                // PREFERENCES_ERROR.
                final List nvps = (userPrefrencesElem == null) ? null : getNVPs();
                if (userPrefrencesElem == null) {
                    final Element preferenceBlob = messageElement.element("preference-blob");
                    if (preferenceBlob == null) {
                        result = new Result(ErrorCode.MISSING_CONTENT,
                                "missing user-preferences or preference-blob");
                        return;
                    }
                    // The element is serialized and its wrapper tags are stripped, leaving only
                    // the inner markup, e.g. "<preference-blob><a/></preference-blob>" becomes
                    // "<a/>". The opening tag is removed only if it matches exactly, with no
                    // attributes.
                    // An empty element gives an empty blob.
                    prefBlob = preferenceBlob.hasContent() ? preferenceBlob.asXML().trim() : "";
                    prefBlob = StringUtils.removeStart(prefBlob, "<preference-blob>");
                    prefBlob = StringUtils.removeEnd(prefBlob, "</preference-blob>");
                }
                // Either nvps holds the parsed pairs and prefBlob is null, or nvps is null and
                // prefBlob holds the stripped markup, which may be empty.
                desktopsHandler.saveDesktopApplication(desktopId, nvps, prefBlob);
                result = new Result();
            } else {
                result = new Result(ErrorCode.MISSING_CONTENT,
                        "missing desktop-id");
            }
        } catch (final InvalidDesktopException ide) {
            result = new Result(ErrorCode.PREFERENCES_ERROR, "failed to save desktop preferences: invalid desktop-id");
        } catch (final NotEntitledException nee) {
            // desktopId is declared outside the try so this message can name it.
            result = new Result(ErrorCode.NOT_ENTITLED, "not entitled to desktop: " + desktopId);
        } catch (final UnsupportedOperationException e) {
            result = new Result(ErrorCode.PREFERENCE_UNSUPPORTED, "Failed to save blob as all the brokers having local pools for this entitlement are of older version.");
        } catch (final Exception e) {  // preferences could not be saved
            // The generic catch must stay last so the specific codes above are kept. Its cause
            // appears only in the debug log.
            logger.debug("failed to save desktop preferences: {}", e.toString());
            result = new Result(ErrorCode.PREFERENCES_ERROR, "failed to save desktop preferences: ");
        }
    }

}
