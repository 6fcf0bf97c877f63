/*
 * Runs the broker's checks on each HTTP request before it reaches the rest of the chain: a CSRF
 * token check, locale resolution, an optional gateway signature check over the raw body, and XML
 * pre-authentication parsing. The steps run in that order and share the request, which carries
 * results forward as attributes such as the timing profiler, "hasValidSignature", "fatal" and
 * "processor". Parameters produced by the XML processors are added to a request wrapper, and that
 * wrapper is what the next filter receives. A failed CSRF check or an unresolved locale ends the
 * request here; a failed signature check only marks the request and lets it continue.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.broker.GatewayCertificateKey;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.xml.XmlAuthMessageProcessor;
import com.solbevo.vdi.broker.xml.XmlRequestProcessor;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayException;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewaySignature;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Header;
import com.solbevo.vdi.timingprofiler.broker.xml.AuthenticationTimingProfiler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.lang3.StringUtils;

public class XmlAuthFilter implements Filter {

    private static final Logger logger = Logger.getLogger(XmlAuthFilter.class);

    private static final String FILTERS_AUTH_USER_SIGNATURE_FAILED = "filters.auth.user.signature.failed";

    /**
     * Set by init and cleared by destroy; the trace log in doFilter reads its name, so doFilter
     * relies on init having run first.
     */
    private FilterConfig filterConfig = null;

    public XmlAuthFilter() {
    }

    @Override
    @SneakyThrows
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) {

        // The profiler is stored on the request so that later code handling the same request can
        // add to and read its timings.
        AuthenticationTimingProfiler tp = new AuthenticationTimingProfiler();
        tp.setStart();
        req.setAttribute(AuthenticationTimingProfiler.HTTP_REQ_ATTRIBUTE_NAME, tp);

        if (logger.isTraceEnabled()) {
            logger.trace("In doFilter for " + filterConfig.getFilterName());
        }

        if (req instanceof HttpServletRequest) {

            HttpServletRequest httpReq = (HttpServletRequest) req;
            HttpServletResponse httpRes = (HttpServletResponse) res;

            CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
            // Boolean.parseBoolean returns true only for "true" in any case, so a missing (null)
            // or other value leaves CSRF protection on.
            boolean disableCSRF = Boolean.parseBoolean(commonConfig.getStringNvp("cs-disableCSRFProtection"));

            // Check for a CSRF token in the final request
            if (!disableCSRF) {
                // Passing false means no session is created here; without a valid session the CSRF
                // check is skipped entirely.
                HttpSession session = httpReq.getSession(false);
                String csrfHeader = httpReq.getHeader("X-CSRF-TOKEN");
                if (CalveroAuthFilter.isValidSession(session)) {
                    String csrfToken = (String) session.getAttribute("csrfToken");
                    // Once a session holds a token, the X-CSRF-TOKEN header must be present and
                    // equal to it exactly; otherwise the session is invalidated and a 403 is sent.
                    if (csrfToken != null) {
                        if (csrfHeader == null) {
                            logger.error("CSRF attempt from IP address " + httpReq.getRemoteAddr()
                                    + " failed - missing token");
                            session.invalidate();
                            Utils.recordSessionInvalidation(httpReq, 0);
                            httpRes.sendError(403);
                            return;
                        } else if (!csrfToken.equals(csrfHeader)) {
                            logger.error("CSRF attempt from IP address " + httpReq.getRemoteAddr()
                                    + " failed - unmatched token");
                            session.invalidate();
                            Utils.recordSessionInvalidation(httpReq, 0);
                            httpRes.sendError(403);
                            return;
                        }
                    } else if (PAEContext.getContext(httpReq) != null) {
                        // a session context without a CSRF token is treated as an attack
                        logger.error("Possible CSRF attempt from IP address {} - session invalidated",
                                httpReq.getRemoteAddr());
                        session.invalidate();
                        Utils.recordSessionInvalidation(httpReq, 0);
                        httpRes.sendError(403);
                        return;
                    }
                }
            }

            // A null locale ends the request without calling the chain.
            String locale = LocalizedMessageSource.resolveLocale(httpReq, httpRes);
            if (null == locale) {
                return;
            }

            // The signature is taken from a request attribute, not from an HTTP header, so earlier
            // code must have set it; a blank value skips verification and leaves hasValidSignature
            // true.
            String signatureHeader = (String) req.getAttribute("X-EUC-Signature");

            // rw wraps the request as it is before the multi-read wrapper below, so the chain gets
            // this wrapper plus any parameters added by the XML processors.
            ReqWrapper rw = new ReqWrapper(httpReq);

            boolean hasValidSignature = true;
            // Validate UAG message signature
            if (StringUtils.isNotBlank(signatureHeader)) {
                // From here httpReq refers to the wrapper, so the body read, the attributes set
                // and the XmlRequestProcessor below all use it rather than the original request.
                httpReq = new MultiReadHttpServletReqWrapper(httpReq);
                try {
                    Optional<GatewaySignature> gatewaySignature = parseSignatureHeader(signatureHeader);
                    if (gatewaySignature.isPresent()) {

                        try {
                            final GatewaySignature gatewaySignatureInfo = gatewaySignature.get();
                            Map<GatewayCertificateKey, X509Certificate> gatewayCertificates = CommonConfiguration.getCommonConfiguration().getGatewayCertificatesMap();

                            GatewayCertificateKey key = new GatewayCertificateKey(gatewaySignatureInfo.getIssuer(), gatewaySignatureInfo.getSerialNumber());
                            // Certificates are keyed by issuer and serial number together; a null
                            // map or an unknown pair gives an empty Optional.
                            Optional<X509Certificate> gatewayCert = (gatewayCertificates != null && gatewayCertificates.containsKey(key))
                                    ? Optional.of(gatewayCertificates.get(key))
                                    : Optional.empty();
                            if (!gatewayCert.isPresent()) {
                                logger.error("Gateway certificate not found for request. Issuer: {}, Serial Number: {}", gatewaySignature.get().getIssuer(), gatewaySignature.get().getSerialNumber());
                                // failSignatureValidation always throws, so the later
                                // gatewayCert.get() is reached only when a certificate was found.
                                failSignatureValidation(httpReq, "Gateway certificate not found for signing header", FILTERS_AUTH_USER_SIGNATURE_FAILED);
                            }

                            // Read request body and perform signature verification.
                            final MultiReadHttpServletReqWrapper multiReadWrapper = (MultiReadHttpServletReqWrapper) httpReq;
                            // The cast holds because httpReq was replaced by this wrapper before
                            // the try block.
                            byte[] requestData = multiReadWrapper.readBody();

                            // For example, a 120-byte body with a header content length of 100
                            // fails here with a FatalAuthException before any cryptographic check.
                            if (requestData.length != gatewaySignatureInfo.getContentLength()) {
                                logger.error("Request body length {} and header content length {} doesnt match", requestData.length, gatewaySignatureInfo.getContentLength());
                                failSignatureValidation(multiReadWrapper, "Request Body length doesn't match length provided in header", FILTERS_AUTH_USER_SIGNATURE_FAILED);
                            }
                            // The algorithm name comes from the header itself; a name the JCA does
                            // not know raises NoSuchAlgorithmException, which the catch below
                            // turns into a fatal failure.
                            Signature sign = Signature.getInstance(gatewaySignatureInfo.getHashAlgorithm());
                            sign.initVerify(gatewayCert.get().getPublicKey());
                            sign.update(requestData);
                            // The header signature is Base64-decoded and checked against the whole
                            // body with the certificate's public key; a mismatch returns false
                            // rather than throwing.
                            hasValidSignature = sign.verify(DatatypeConverter.parseBase64Binary(gatewaySignatureInfo.getSignature()));
                            if (hasValidSignature) {
                                logger.debug("Validated UAG message signature");
                                httpReq.setAttribute("hasValidSignature", hasValidSignature);
                            } else {
                                logger.error("Signature header doesn't match with request body");
                                logger.debug("Signature header {}", gatewaySignatureInfo.getSignature());
                                failSignatureValidation(multiReadWrapper, "Signature doesn't match with request body", FILTERS_AUTH_USER_SIGNATURE_FAILED);
                            }
                        } catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException e) {
                            // Crypto errors are reported to the client with the same message key
                            // as every other signature failure.
                            logger.error("Exception in signature validation: {}", signatureHeader, e);
                            failSignatureValidation(httpReq, "Error in signature verification", FILTERS_AUTH_USER_SIGNATURE_FAILED);
                        }
                    } else {
                        logger.error("Empty gateway signature object");
                        failSignatureValidation(httpReq, "Empty gateway signature object", FILTERS_AUTH_USER_SIGNATURE_FAILED);
                    }
                } catch (IOException ie) {
                    // IOException is caught first only so that it is rethrown unchanged instead of
                    // being treated as a signature failure.
                    throw ie;
                } catch (FatalAuthException e) {
                    // A signature failure does not stop the request: the attributes below record
                    // it, and processing still continues to the XML handling and the chain.
                    logger.error("Exception in validating signature {}", e.getMessage());
                    req.setAttribute("hasValidSignature", false);
                    req.setAttribute("failureNoticeKey", e.getUserMsgKey());
                    req.setAttribute("fatal", "true");
                }
            }
            // Only POST requests are parsed as XML; other methods go to the chain with no added
            // parameters and no "processor" attribute.
            if ("POST".equals(httpReq.getMethod())) {
                XmlRequestProcessor m = new XmlRequestProcessor(httpReq);
                // If the request includes PreAuth info,
                // the session must not be regenerated
                if (m.isXmlPreAuth()) {
                    // Tells the downstream auth filter to keep the current session id when the XML
                    // carries pre-authentication data.
                    req.setAttribute(CalveroAuthFilter.mustKeepSessionIdKey, true);
                }

                if (m.isProcessorExtendedSession()) {
                    req.setAttribute("extendedSessionAllowed", true);
                }

                List<XmlAuthMessageProcessor> xmlAuthMessageProcessors = m.getXmlAuthMessageProcessors();

                // Process any pre authentication processors

                for (XmlAuthMessageProcessor xamp : xmlAuthMessageProcessors) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Pre-Auth Processing: " + xamp.getMessageName());
                    }
                    // 1. Extract Request Parameters for the Proceesor
                    // 2. Execute Request Processor
                    // 3. Inject the Request Parameters in the Request
                    // 4. Halt further processing if one of the processors
                    // want to halt the Authentication process
                    xamp.extractServletRequestParameters(httpReq);
                    // A halted processor adds none of its parameters and ends the loop; parameters
                    // from processors that ran before it stay on rw.
                    if (!xamp.isRequestProcessingHalted()) {
                        // A processor that returns a null parameter map contributes nothing.
                        if (xamp.getServletRequestParameters() != null) {
                            for (Map.Entry<String, String> item : xamp.getServletRequestParameters().entrySet()) {
                                rw.addParameter(item.getKey(), item.getValue());
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Halting at: " + xamp.getMessageName());
                        }
                        break;
                    }

                }
                // The parsed processor is stored so that code further down the chain can reuse it
                // without parsing the body again.
                httpReq.setAttribute("processor", m);
            }
            // we pass the rw instead of the original request so as to
            // inject the servlet parameters got from the xml
            chain.doFilter(rw, res);
        }
    }

    /**
     * Sends a BROKER_SIGNATURE_VALIDATION_FAILED session event built from the request's context,
     * then always throws; the local logger here is the event logger and hides the class's Logger
     * field.
     */
    private static void failSignatureValidation(HttpServletRequest req, String errorMessage, String bundleKey)
            throws FatalAuthException {
        PAEContext ctx = PAEContext.getContext(req);
        SessionEventLogger logger = new SessionEventLogger();
        Event event = logger.createSessionEvent(EventType.BROKER_SIGNATURE_VALIDATION_FAILED, ctx);
        logger.send(event);
        throw new FatalAuthException(errorMessage, bundleKey);
    }

    /**
     * Returns the first signing header found; a GatewayException is logged and gives an empty
     * Optional, which the caller reports as an empty signature object.
     */
    private static Optional<GatewaySignature> parseSignatureHeader(String value) {
        Optional<GatewaySignature> gatewaySignature = Optional.empty();
        try {
            logger.trace("X-EUC-Signature: {} ", value);
            // The value is wrapped as a header named X-EUC-Signature so that GatewayInfo parses it
            // the same way it parses real gateway headers.
            Header signatureHeader = GatewayInfo.makeHeader("X-EUC-Signature", value);
            final GatewayInfo signatures = new GatewayInfo(Arrays.asList(signatureHeader));

            if (!signatures.getSigningHeaders().isEmpty()) {
                gatewaySignature = Optional.of(signatures.getSigningHeaders().get(0));
            }
        } catch (GatewayException e) {
            logger.error("Signature header extraction failed for {}", value, e);
        }
        return gatewaySignature;
    }

    @Override
    public void init(final FilterConfig filterConfig) {
        // Keeps the config so that doFilter and destroy can log the filter's name.
        this.filterConfig = filterConfig;
        logger.debug("Filter " + filterConfig.getFilterName()
                + " initialized");
    }

    @Override
    public void destroy() {
        // Logs the name before clearing the field, because after that it is null.
        logger.debug("Filter " + filterConfig.getFilterName() + " shutdown");
        filterConfig = null;
    }
}
