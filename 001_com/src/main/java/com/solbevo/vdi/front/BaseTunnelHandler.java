package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.ice.server.UnrecognizedRequestException;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.load.Service;
import simple.http.serve.Context;

/**
 * Base of the front services. A service is prepared with one settings map (params[0]); besides
 * its own settings the map carries the listener's: "serviceName", "externalUrl", "listenAddress",
 * "listenPort", "sslEnabled", and the shared "forwarderMonitor".
 */
public abstract class BaseTunnelHandler extends Service {

    private static final Logger logger = Logger.getLogger(BaseTunnelHandler.class);

    /**
     * Default for settings that have none: a missing setting stays null.
     */
    protected static final String nullValue = null;

    private static final List<String> knownMethods =
            Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "PATCH");

    protected Map<String, Object> settings = Collections.emptyMap();

    protected String serviceName;

    protected URI externalUrl;

    protected String listenAddress;

    protected int listenPort = -1;

    protected boolean sslEnabled;

    protected ForwarderMonitor forwarderMonitor;

    public BaseTunnelHandler(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepare(LoaderEngine loader, Object[] params) {
        if (params != null && params.length > 0 && params[0] instanceof Map) {
            settings = new HashMap<>((Map<String, Object>) params[0]);
        }
        serviceName = (String) getSetting("serviceName", getClass().getSimpleName());
        String url = (String) getSetting("externalUrl", nullValue);
        if (url != null && !url.isEmpty()) {
            try {
                externalUrl = new URI(url);
            } catch (URISyntaxException e) {
                logger.warn("Invalid externalUrl setting: " + url);
            }
        }
        listenAddress = (String) getSetting("listenAddress", nullValue);
        listenPort = (Integer) getSetting("listenPort", Integer.valueOf(-1));
        sslEnabled = (Boolean) getSetting("sslEnabled", Boolean.FALSE);
        forwarderMonitor = (ForwarderMonitor) getSetting("forwarderMonitor", (ForwarderMonitor) null);
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * A setting, converted to the type of the default: text becomes an Integer, a Boolean, or a
     * List (split at commas) when the default is one. A missing setting, or text that does not
     * convert, gives the default.
     */
    protected Object getSetting(String name, Object defaultValue) {
        Object value = settings.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String text) {
            if (defaultValue instanceof Integer) {
                try {
                    return Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    logger.warn("Invalid value for {}: {}", name, text);
                    return defaultValue;
                }
            }
            if (defaultValue instanceof Boolean) {
                return Boolean.valueOf(text.trim());
            }
            if (defaultValue instanceof List) {
                List<String> list = new ArrayList<>();
                for (String item : text.split(",")) {
                    if (!item.trim().isEmpty()) {
                        list.add(item.trim());
                    }
                }
                return list;
            }
        }
        return value;
    }

    /**
     * Same as {@link #getSetting(String, Object)}.
     */
    protected Object getParameter(String name, Object defaultValue) {
        return getSetting(name, defaultValue);
    }

    /**
     * @return "METHOD path" of the request, for the log context
     */
    protected String getRequestLabel(Request request) {
        String uri = request.getURI();
        int q = uri.indexOf('?');
        return request.getMethod() + " " + (q < 0 ? uri : uri.substring(0, q));
    }

    protected String getLogContext(Request request) {
        return getServiceName() + ":" + getRequestLabel(request);
    }

    /**
     * Rejects what no front service answers: an unknown method, a path that is not absolute, or
     * one with "." or ".." segments, backslashes or control characters. The 400 response is sent
     * here.
     *
     * @return true when the request may be served
     */
    protected boolean checkRequest(RequestContext context) {
        String method = context.request.getMethod();
        String path = context.requestPath.getPath();
        String problem = null;
        if (!knownMethods.contains(method)) {
            problem = "Unsupported method " + method;
        } else if (!path.startsWith("/")) {
            problem = "Request path not absolute";
        } else {
            for (String segment : path.split("/", -1)) {
                if (segment.equals(".") || segment.equals("..")) {
                    problem = "Relative segment in request path";
                    break;
                }
            }
            for (int i = 0; problem == null && i < path.length(); i++) {
                char c = path.charAt(i);
                if (c < 0x20 || c == 0x7f || c == '\\') {
                    problem = "Invalid character in request path";
                }
            }
        }
        if (problem != null) {
            logger.warn("{}: {}", problem, path);
            context.sendStatus(ResponseStatus.STATUS_400_BAD_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * A tunnel request must pass {@link #checkRequest} and use GET or POST.
     *
     * @return false when the response has already been sent
     * @throws UnrecognizedRequestException for any other method, with status 400
     */
    protected boolean isValidRequest(RequestContext context) throws UnrecognizedRequestException {
        if (!checkRequest(context)) {
            return false;
        }
        String method = context.request.getMethod();
        if (!"GET".equals(method) && !"POST".equals(method)) {
            throw new UnrecognizedRequestException(
                    ResponseStatus.STATUS_400_BAD_REQUEST.getCode(), "Unrecognized tunnel request: " + method);
        }
        return true;
    }

    /**
     * @return the request's Host header, or null when it has none
     * @throws IllegalArgumentException when the header is malformed
     */
    protected HostHeader parseHostHeader(Request request) {
        String value = request.getValue("Host");
        return value == null ? null : HostHeader.parse(value);
    }

    protected void addHeaderToResponse(String name, String value, Response response) {
        response.add(name, value);
    }

    /**
     * Sends the status line and headers written so far.
     */
    protected void completeResponse(RequestContext context) {
        try {
            context.response.commit();
        } catch (IOException e) {
            logger.debug("Failed to send response headers: " + e.getMessage());
        }
    }

    /**
     * Gives a cookie value the attributes every cookie of this server carries: HttpOnly, and
     * Secure when the listener uses TLS.
     *
     * @throws IOException when the value has a line break, which would end the header
     */
    protected String formatCookie(String cookie) throws IOException {
        if (cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0) {
            throw new IOException("Cookie value with a line break");
        }
        StringBuilder sb = new StringBuilder(cookie);
        String lower = cookie.toLowerCase();
        if (!lower.contains("httponly")) {
            sb.append("; HttpOnly");
        }
        if (sslEnabled && !lower.contains("secure")) {
            sb.append("; Secure");
        }
        return sb.toString();
    }
}
