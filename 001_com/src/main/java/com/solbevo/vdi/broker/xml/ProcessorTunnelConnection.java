package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.ssl.ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.TunnelConnectionTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.TunnelManager;
import net.calvero.portal.filters.AuthorizationFilter;

/**
 * Processor for TunnelConnection request.
 */
public class ProcessorTunnelConnection extends AbstractProcessor implements XmlAuthMessageProcessor {

    /**
     * The allowed set passed to collectMatchingValues when reading the client's thumbprint
     * algorithms.
     */
    private static final Collection supportedAlgorithms = Collections.unmodifiableCollection(
            Arrays.asList(SupportedBrokerAlgorithms.SHA_1.Algorithm(),
                    SupportedBrokerAlgorithms.SHA_256
                            .Algorithm(),
                    SupportedBrokerAlgorithms.SHA_384
                            .Algorithm(),
                    SupportedBrokerAlgorithms.SHA_512
                            .Algorithm()));

    /**
     * Create an instance of a timing profiler suitable for xml processor.
     *
     * @return new timing profiler
     */
    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return new TunnelConnectionTimingProfiler();
    }

    /**
     * Attempt to process the request. If there is an error, it is marked and
     * the result identifies the cause of the error.
     *
     * @param request The http request
     */
    @Override
    protected final void processRequest2(HttpServletRequest request) {

        // getSession() without an argument creates a session if none exists.
        HttpSession session = request.getSession();

        TunnelManager tunnelManager = (TunnelManager) session.getAttribute("net.calvero.TunnelManager");
        if (tunnelManager != null) {

            if (session != null) {
                PAEContext paeContext = PAEContext.fromSession(session);
                // Marked before the cap-less/tunnel-server check, so it is set even when the
                // request then fails.
                paeContext.setBrokerSessionLaunchedUsingTunnel(true);
            }
            // Cap-less clients bypass the tunnel and succeed without a tunnel server. A normal
            // tunnel succeeds only when "tunnelServer" was set on the request.
            if (tunnelManager.isCapLess()) {
                this.servletRequestAttributes.put("capLess", "true");
                this.result = new Result();
                return;
            } else {
                Object tunnelServer = request.getAttribute("tunnelServer");
                if (tunnelServer != null) {
                    this.result = new Result();
                    return;
                }
            }

        }

        // Both failures are TUNNEL_ERROR; setLoginForm's return value only picks the message.
        if (AuthorizationFilter.setLoginForm(request)) {
            this.result = new Result(ErrorCode.TUNNEL_ERROR,
                    "tunnel session not created");
        } else {
            this.result = new Result(ErrorCode.TUNNEL_ERROR,
                    "No more gateway sessions are available");
        }
    }

    /**
     * Return the servlet request parameters.
     *
     * @return null; tunnel requests have no servlet request parameters.
     */
    @Override
    public Map getServletRequestParameters() {
        return null;
    }

    /**
     * Extract request parameters from the message that is required to process
     * the request and save them on the request and session.
     *
     * @param request the HttpServletRequest
     */
    @Override
    public final void extractServletRequestParameters(
            HttpServletRequest request) {
        // Without a context nothing is set on the request or session.
        if (!hasPaeContext(request)) {
            return;
        }
        request.setAttribute("action", "launchTunnel");

        String isCapLess;
        isCapLess = getElementText(this.messageElement, "bypass-tunnel");

        // parseBoolean is true only for "true", ignoring case; a missing element gives false. The
        // same holds for multi-aware through Boolean.valueOf.
        if (Boolean.parseBoolean(isCapLess)) {
            String isMultiAware = getElementText(this.messageElement,
                    "multi-connection-aware");

            request.setAttribute("ClientTunnelRequestCapless",
                    Boolean.valueOf(isCapLess));
            request.setAttribute("ClientTunnelRequestMultiAware",
                    Boolean.valueOf(isMultiAware));

            // Cap-less requests return before thumbprint algorithms are collected, so
            // "ClientThumbprintSupport" is not updated for them.
            return;
        }

        Set algorithms = collectMatchingValues("certificate-thumbprint-algorithms", "algorithm", supportedAlgorithms);

        request.getSession().setAttribute("ClientThumbprintSupport", algorithms);
    }

    /**
     * Determine whether user authorization is required.
     *
     * @return true authorization is required
     */
    @Override
    public final boolean isAuthRequired() {
        return true;
    }

}
