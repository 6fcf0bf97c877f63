package com.solbevo.vdi.broker.util;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells which kind of client a request comes from. Browser clients (HTML Access) send an Origin
 * header with their API requests and are the only ones that carry cookies on their own, so they are
 * the ones a CSRF check protects. REST API requests are those under the /rest/ path.
 */
public final class HttpSessionUtil {

    static final String ORIGIN_HEADER = "Origin";
    static final String REST_PATH = "/rest/";

    private HttpSessionUtil() {
    }

    /**
     * @return whether the request comes from the HTML Access (browser) client
     */
    public static boolean isHtmlAccessRequest(HttpServletRequest request) {
        String origin = request.getHeader(ORIGIN_HEADER);
        return origin != null && !origin.isEmpty();
    }

    /**
     * @return whether a request of this client must carry the CSRF cookie
     */
    public static boolean isCsrfCheckRequired(HttpServletRequest request) {
        return isHtmlAccessRequest(request);
    }

    /**
     * @return whether the request was made through the REST API
     */
    public static boolean isRestApiRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        if (uri == null) {
            return false;
        }
        if (context != null && !context.isEmpty() && uri.startsWith(context)) {
            uri = uri.substring(context.length());
        }
        return uri.startsWith(REST_PATH);
    }
}
