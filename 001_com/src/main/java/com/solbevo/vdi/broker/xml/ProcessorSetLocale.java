/*
 * Stores the client's locale in the HTTP session before authentication. The text may carry an
 * encoding suffix after a dot and may separate language and country with either '_' or '-'. A
 * Locale is built from at most its first two parts.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.dom4j.Element;

/**
 * This class takes care of setting the locale of protocol strings returned by the broker.
 * 
 *  */
public class ProcessorSetLocale extends AbstractProcessor implements XmlPreAuthMessageProcessor  {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        final Element localeSubElement = messageElement.element("locale");
        
        result = new Result();

        // Only an absent element or an exactly empty one is rejected. The text is not trimmed, so
        // whitespace-only text goes on to the parsing below.
        if ((localeSubElement == null) || "".equals(localeSubElement.getText())) {
            result = new Result(ErrorCode.MISSING_CONTENT, "No locale provided");
            return;
        }
        // trim a trailing encoding such as '.UTF-8' from the locale
        String localeStr = localeSubElement.getText();
        // Everything after the first dot is dropped. An encoding other than UTF-8 is only logged,
        // so "en_US.ISO-8859-1" produces a warning and still yields language en, country US.
        int dot = localeStr.indexOf('.');
        if (dot >= 0) {
           String encoding =  localeStr.substring(dot + 1);
           if (!"UTF-8".equalsIgnoreCase(encoding)) {
               logger.warn("Invalid encoding: " + encoding + ", specified in locale: " + localeStr);
           }
           localeStr = localeStr.substring(0, dot);
        }
        localeStr = localeStr.replace('_', '-');   // accept both '_' and '-' as separator
        String[] languageCountry= localeStr.split("-");
        // "fr" gives new Locale("fr"), and "en-US" gives language en and country US. Only the
        // first two parts are used, so "zh-Hant-TW" gives language zh and country Hant.
        if (languageCountry.length <= 1) {
            request.getSession().setAttribute("locale", new Locale(localeStr));
        } else {
            request.getSession().setAttribute("locale", new Locale(languageCountry[0], languageCountry[1]));
        }
    }

    @Override
    public final boolean isAuthRequired() {
        return false;
    }
}
