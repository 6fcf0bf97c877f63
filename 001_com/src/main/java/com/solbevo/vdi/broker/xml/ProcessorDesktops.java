/*
 * Returns the desktops available to the caller along with the current server time in seconds,
 * storing both as request attributes. Unauthenticated-access users get an empty list without any
 * lookup. Other users may first send a supported-protocols element; its protocol names are
 * recorded through DesktopsHandler before the desktop list is fetched and counted.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.GetDesktopsTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

import org.dom4j.Element;

public class ProcessorDesktops extends AbstractProcessor {
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return new GetDesktopsTimingProfiler();
    }

    @Override
    protected final void processRequest2(HttpServletRequest request) {
        PAEContext paeContext = PAEContext.fromRequest(request);
        // Unauthenticated access skips protocol parsing and the handler entirely but still reports
        // success.
        if (paeContext.isUnauthenticatedAccess()) {
            request.setAttribute("desktops", new ArrayList());
            // Seconds by integer division of milliseconds; for example 12999 ms gives 12.
            request.setAttribute("currentTimeSecs", System.currentTimeMillis() / 1000L);
            this.result = new Result();
        } else {
            try {
                Element supportedProtocols = this.messageElement.element("supported-protocols");
                // supported-protocols is optional. When present it needs at least one protocol
                // child, each with a name, or MISSING_CONTENT is returned before any desktops are
                // fetched.
                if (supportedProtocols != null) {
                    List supportedProtocolList = new ArrayList();
                    if (supportedProtocols.elements("protocol") == null || supportedProtocols.elements("protocol").isEmpty()) {
                        this.result = new Result(ErrorCode.MISSING_CONTENT, "expect one or more protocol in supported-protocols");
                        return;
                    }

                    Iterator iterator = supportedProtocols.elements("protocol").iterator();

                    // Each protocol becomes a map holding only its trimmed name, e.g. a name of "
                    // X " becomes {name=X}; the list is registered only after every protocol has
                    // passed.
                    while (true) {
                        if (iterator.hasNext()) {
                            Element protocol = (Element)iterator.next();

                            HashMap map;
                            if (protocol.element("name") == null) {
                                this.result = new Result(ErrorCode.MISSING_CONTENT, "missing name for protocol");
                                return;
                            }

                            map = new HashMap();
                            map.put("name", protocol.element("name").getTextTrim());
                            supportedProtocolList.add(map);
                            continue;
                        }

                        DesktopsHandler.setClientSupportedDesktopProtos(request, supportedProtocolList);
                        break;
                    }
                }

                DesktopsHandler desktopsHandler = this.createDesktopsHandler(request);
                desktopsHandler.setClientSupportsVmwareProtocolsOnRds(false);
                List desktops = desktopsHandler.getDesktops(true, false);
                request.setAttribute("desktops", desktops);
                // Adds the number of returned desktops to the CEIP user desktop counts.
                CEIP.getUserDesktopCounts().incrementCount(desktops.size());
                request.setAttribute("currentTimeSecs", System.currentTimeMillis() / 1000L);
                this.result = new Result();
            } catch (Exception e) {
                logger.debug("failed retrieving desktops", e);
                this.result = new Result(ErrorCode.DESKTOPS_ERROR, "failed retrieving desktops: ");
            }

        }
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }
}
