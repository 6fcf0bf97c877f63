/*
 * Saves the user's global preferences as name-value pairs read from the user-preferences element.
 * Only authenticated users' preferences are saved; anonymous users get success and nothing is
 * stored. getNVPs is protected and is also used by the desktop-preferences subclass, which
 * overrides processRequest2. Any failure, including a rejected preference name, becomes
 * PREFERENCES_ERROR.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.NameValuePair;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

import org.dom4j.Element;

/**
 * This class takes care of processing the request arguments for setting the global user preferences.
 *
 */
public class ProcessorSetUserGlobalPreferences extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected void processRequest2(HttpServletRequest request) {
        try {
            final PAEContext paeContext = PAEContext.fromRequest(request);
            // For anonymous users, success is still set below, but no handler is created and
            // getNVPs is never called.
            if (paeContext.isUnauthenticatedAccess()) {
                // ignore anonymous users do not have preferences
            } else {
                final DesktopsHandler desktopsHandler = createDesktopsHandler(request);
                desktopsHandler.setUserGlobalPreferences(getNVPs());
            }
            result = new Result();
        } catch (final Exception e) {  // preferences could not be saved
            logger.debug("failed to save global preferences: {}", e.toString());
            result = new Result(ErrorCode.PREFERENCES_ERROR, "failed to save global preferences: ");
        }
    }

    /**
     * Builds the list in document order from each preference child, pairing its name attribute
     * with its trimmed text. A name that is absent, empty or contains '=', such as name="a=b",
     * aborts the whole list, so no pairs are returned. Duplicate names are kept as separate pairs.
     * The caller must ensure that user-preferences exists. In processRequest2, its absence ends in
     * the generic catch as PREFERENCES_ERROR.
     */
    protected List getNVPs() throws Exception {
        final Element userPrefrencesElem = messageElement.element("user-preferences");
        // Only direct children named preference are read; other children are ignored.
        final List prefElements = userPrefrencesElem.elements("preference");
        final List nvps = new LinkedList();
        for (Iterator elIter = prefElements.iterator(); elIter.hasNext();) {
            final Element prefElem = (Element) elIter.next();
            final String name = prefElem.attributeValue("name");
            final String value = prefElem.getTextTrim();
            if ((name == null) || (name.length() <= 0) || (name.indexOf('=') != -1)) {
                throw new Exception("invalid name attribute: " + name);
            } else {
                nvps.add(new NameValuePair(name, value));
            }
        }
        return nvps;
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
