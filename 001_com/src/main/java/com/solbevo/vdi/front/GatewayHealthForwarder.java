/*
 * Sends a gateway health check to a configured URL and reports that target's HTTP status to the
 * caller. forward checks the target, opens an HttpURLConnection with the configured timeouts,
 * copies the request's x-euc- headers within the count and size limits, and adds X-Forwarded-For
 * for clients not in the given address list. It then copies Set-Cookie and x-euc- headers from the
 * reply, drains a bounded part of the body through drain, and sets the status on the response.
 * Configuration problems give 500, too many headers with abortOnMax give 431, and I/O failures
 * give 504; none of these set the response code.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

import simple.http.Request;
import simple.http.Response;

/**
 * Forwards a gateway's health request (one carrying X-EUC-Health) to the configured target and
 * reports the target's status. The gateway headers (X-EUC-*) go with it, within the header limits;
 * the target's cookies and gateway headers come back on the response.
 */
public class GatewayHealthForwarder {

    private static final Logger logger = Logger.getLogger(GatewayHealthForwarder.class);

    /**
     * Lower case, so it is matched against lowercased header names.
     */
    private static final String gatewayHeaderPrefix = "x-euc-";

    private final BaseTunnelHandler service;
    private final List<InetAddress> unknownInternalAddresses;
    private final int maxBodyLength;
    private final int maxLength;
    private final int maxElements;
    private final boolean abortOnMax;
    private final String target;
    private final int timeoutMillis;
    private final boolean secureOnly;

    /**
     * The raw list is stored as a list of addresses without a check. Its contents are only ever
     * tested with contains.
     */
    @SuppressWarnings("unchecked")
    public GatewayHealthForwarder(BaseTunnelHandler service, List unknownInternalAddresses, int maxBodyLength,
            int maxLength, int maxElements, boolean abortOnMax, String target, int timeoutMillis, boolean secureOnly) {
        this.service = service;
        this.unknownInternalAddresses = unknownInternalAddresses;
        this.maxBodyLength = maxBodyLength;
        this.maxLength = maxLength;
        this.maxElements = maxElements;
        this.abortOnMax = abortOnMax;
        this.target = target;
        this.timeoutMillis = timeoutMillis;
        this.secureOnly = secureOnly;
    }

    /**
     * @return the target's status; 500 when no usable target is configured, 431 when the request
     *     has more gateway headers than allowed (with abortOnMax), 504 when the target cannot be
     *     reached
     */
    public int forward(Request request, Response response, RequestContext context) {
        if (target == null || target.isEmpty()) {
            logger.error("{}: no forward target configured for gateway health requests", service.getServiceName());
            return ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode();
        }
        if (secureOnly && !target.toLowerCase().startsWith("https:")) {
            logger.error("Forward target {} is not https", target);
            return ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // Redirects are not followed, so a 3xx from the target is reported as is.
            connection.setInstanceFollowRedirects(false);
            // No request body is sent: HEAD stays HEAD and every other method becomes GET.
            connection.setRequestMethod("HEAD".equals(request.getMethod()) ? "HEAD" : "GET");
            int copied = 0;
            for (int i = 0; i < request.headerCount(); i++) {
                String name = request.getName(i);
                if (!name.toLowerCase().startsWith(gatewayHeaderPrefix)) {
                    continue;
                }
                String value = request.getValue(i);
                // copied counts only headers actually added, and maxLength bounds each header's
                // name plus value. For example, with maxLength 100 a 20-character name with a
                // 90-character value is over the limit and is skipped, or ends the call with 431
                // when abortOnMax is set.
                if (copied >= maxElements || name.length() + value.length() > maxLength) {
                    logger.warn("Gateway health header limit reached at {}", name);
                    if (abortOnMax) {
                        return ResponseStatus.STATUS_431_HEADERS_TOO_LARGE.getCode();
                    }
                    continue;
                }
                connection.addRequestProperty(name, value);
                copied++;
            }
            // X-Forwarded-For is not an x-euc- header, so only this line can set it on the
            // outgoing request.
            if (!unknownInternalAddresses.contains(context.route.clientAddress)) {
                connection.setRequestProperty("X-Forwarded-For", context.route.clientAddressText);
            }
            // The request is sent here; failures to connect or read throw IOException and give
            // 504.
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                String name = e.getKey();
                // HttpURLConnection lists the status line under a null key.
                if (name == null) {
                    continue;
                }
                if (name.equalsIgnoreCase("Set-Cookie") || name.toLowerCase().startsWith(gatewayHeaderPrefix)) {
                    for (String value : e.getValue()) {
                        response.add(name, value);
                    }
                }
            }
            // Draining happens before the status is set, so an IOException here gives 504 even
            // though headers were already added to the response.
            drain(connection, status);
            response.setCode(status);
            return status;
        } catch (IOException e) {
            logger.error("Gateway health forward to {} failed: {}", target, e.getMessage());
            return ResponseStatus.STATUS_504_GATEWAY_TIMEOUT.getCode();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and drops the target's body, at most maxBodyLength bytes.
     */
    private void drain(HttpURLConnection connection, int status) throws IOException {
        // For codes of 400 and up the body comes from getErrorStream, which may be null when there
        // is no body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return;
        }
        try (InputStream body = in) {
            byte[] buffer = new byte[4096];
            long total = 0;
            int n;
            // The limit is checked before each read of up to 4096 bytes, so it can be exceeded by
            // part of a buffer. With maxBodyLength 5000, two full reads drain 8192 bytes. A read
            // returning 0 or -1 also stops the loop.
            while (total < maxBodyLength && (n = body.read(buffer)) > 0) {
                total += n;
            }
        }
    }
}
