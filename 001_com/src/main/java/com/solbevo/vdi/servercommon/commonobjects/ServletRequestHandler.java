/*
 * Provides two independent request helpers. getPeerAddrFromSocket reads the remote address
 * directly from the container's socket wrapper by walking a fixed chain of internal fields and
 * calling getRemoteAddr by reflection, returning null for blank or loopback addresses or on any
 * failure. handleGatewayHeaders collects the gateway-related headers, parses them through
 * GatewayInfo together with the peer address, and publishes host, path, gateway list and health
 * reports as request attributes. The two share no state.
 */
package com.solbevo.vdi.servercommon.commonobjects;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServletRequestHandler {
    private static final Logger log = Logger.getLogger(ServletRequestHandler.class);

    public static String getPeerAddrFromSocket(ServletRequest servletRequest) {
        try {
            // The path walks from the request object through coyoteRequest and hook to
            // socketWrapper; if any field is absent, readField yields null and the next step
            // throws a NullPointerException, which the outer catch turns into a null result.
            Object socketWrapper = readField(servletRequest,
                    "request.coyoteRequest.hook.socketWrapper");

            String peerIPAddr = null;
            Class<?> cls = socketWrapper.getClass();
            // getDeclaredMethod only searches one class, so the loop climbs superclasses until
            // some class declares getRemoteAddr; if none does, peerIPAddr stays null and the
            // method returns null.
            while (cls != null) {
                try {
                    Method method = cls.getDeclaredMethod("getRemoteAddr");
                    method.setAccessible(true);
                    peerIPAddr = (String) method.invoke(socketWrapper);
                    break;
                } catch (NoSuchMethodException e) {
                    cls = cls.getSuperclass();
                    continue;
                }
            }
            // A blank address, or one that NetworkAddressUtil.isLoopback reports as loopback, is
            // returned as null, so callers can treat null as "no usable peer address".
            return (StringUtils.isBlank(peerIPAddr) || isLoopbackAddress(peerIPAddr)) ? null : peerIPAddr;
        } catch (Exception e) {
            // Reflection errors, casts and null dereferences all end here, so the method never
            // throws.
            return null;
        }
    }

    private static boolean isLoopbackAddress(String addr) {
        return NetworkAddressUtil.isLoopback(addr);
    }

    // Reads a dotted path of fields by reflection, searching superclasses for each field
    private static Object readField(Object parent, String path)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        String immediateChild = null;
        String remainingPath = null;
        // The path is split at its first dot, e.g. "a.b.c" gives immediateChild "a" and
        // remainingPath "b.c"; without a dot the whole path is the field name.
        int pathSeperatorIndex = path.indexOf('.');
        if (pathSeperatorIndex == -1) {
            immediateChild = path;
        } else {
            immediateChild = path.substring(0, pathSeperatorIndex);
            remainingPath = path.substring(pathSeperatorIndex + 1);
        }
        Object child = null;
        Class<?> cls = parent.getClass();
        // The field may be declared on a superclass of the runtime class, so each class up the
        // hierarchy is tried; if no class declares it, child stays null.
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(immediateChild);
                field.setAccessible(true);
                child = field.get(parent);
                break;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
                continue;
            }
        }
        // Recurses on the rest of the path; a trailing dot such as "a." leaves an empty remainder,
        // and child is returned directly.
        return (remainingPath == null || remainingPath.isEmpty()) ? child : readField(child, remainingPath);
    }

    /**
     * With healthOnly set, only health-related headers are kept and only health reports are
     * published; otherwise the full gateway host, path, gateway list and health reports are
     * extracted.
     */
    public static void handleGatewayHeaders(HttpServletRequest request, boolean healthOnly) {
        // Use default values for the header-derived information
        // so we record if we have not been able to extract it
        String gwId  = "unknown";
        String host  = "unknown";
        List<String> path = new ArrayList<String>();
        List<GatewayInfo.Gateway> gateways = new ArrayList<GatewayInfo.Gateway>();
        List<GatewayInfo.GatewayHealth> healthReports = new ArrayList<GatewayInfo.GatewayHealth>();
        List<GatewayInfo.Header> headers = new ArrayList<GatewayInfo.Header>();
        Enumeration<String> names = request.getHeaderNames();

        // Process only the headers we're interested in.
        if (names.hasMoreElements()) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // GatewayInfo.isInteresting chooses the headers according to healthOnly; each
                // value of a repeated header becomes its own entry, and a malformed value is
                // dropped alone without losing the others.
                if (GatewayInfo.isInteresting(name, healthOnly)) {
                    Enumeration<String> values = request.getHeaders(name);
                    while (values.hasMoreElements()) {
                        String value = values.nextElement();
                        try { // ignore malformed headers
                            headers.add(GatewayInfo.makeHeader(name, value));
                        } catch (Exception e) {
                            log.debug("Ignoring invalid value for header {}: {}", name, e.getMessage());
                        }
                    }
                }
            }
        }
        if (!headers.isEmpty()) {
            // The directly connected peer address, normalized by NetworkAddressUtil, is passed
            // along with the collected headers to GatewayInfo.fromRequestHeaders.
            String peer = NetworkAddressUtil.normalizeHostString(request.getRemoteAddr(), true);
            try { // if the header values are invalid ... forget it; ignore but warn
                GatewayInfo info = GatewayInfo.fromRequestHeaders(headers, peer);
                // In health mode gwId comes from the last health report; in full mode getElements
                // fills path, gateways and healthReports, returns the host, and gwId comes from
                // the last gateway, e.g. gateways [A, B] give gwId B.
                if (healthOnly) {
                    healthReports.addAll(info.getHealthReports());
                    if (!healthReports.isEmpty()) {
                        // Use the last gateway in the list
                        gwId = healthReports.get(healthReports.size() - 1).getId();
                    }
                } else {
                    host = info.getElements(path, gateways, healthReports);
                    if (!gateways.isEmpty()) {
                        gwId = gateways.get(gateways.size() - 1).getId();
                    }
                }
            } catch (Exception e) {
                // On any parsing failure the request is still processed; values not extracted keep
                // their "unknown" or empty defaults.
                log.warn("Cannot extract gateway info from request headers: {}", e.getMessage());
            }
        }
        // The request id is used only for this debug line; gwId may still read "unknown" here.
        String reqId = (String) request.getAttribute(AjpRequestAttributes.AJP_ATTR_REQUEST_ID);
        if (null != reqId) {
            log.debug("Processing request {} from gateway {}", reqId, gwId);
        }
        // Attributes are set only for values actually derived, so downstream getAttribute calls
        // return null rather than "unknown" or an empty list.
        if (!"unknown".equals(host)) {
            request.setAttribute("euc.gateway.host", host);
        }
        if (!path.isEmpty()) {
            request.setAttribute("euc.gateway.path", path);
        }
        if (!gateways.isEmpty()) {
            request.setAttribute("euc.gateway.info", gateways);
        }
        if (!healthReports.isEmpty()) {
            request.setAttribute("euc.health.info", healthReports);
        }
    }
}
