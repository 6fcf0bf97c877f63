package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import simple.http.Request;
import simple.http.Response;

/**
 * One request being answered by a front service: the parsed path and query, where the request
 * came from, and the steps of writing the response (flags, status line, finish).
 */
public class RequestContext {

    /**
     * The path of the request, percent-decoded.
     */
    public static class RequestPath {
        private final String path;

        RequestPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        /**
         * @return the part of the path after prefix, e.g. "a/b" for "/old/a/b" and prefix "/old/";
         *     the whole path when it does not start with prefix
         */
        public String getRelative(String prefix) {
            if (prefix != null && path.startsWith(prefix)) {
                return path.substring(prefix.length());
            }
            return path;
        }

        /**
         * @return the text after the last dot of the last path segment, or null when it has none
         */
        public String getExtension() {
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            return (dot < 0 || dot == name.length() - 1) ? null : name.substring(dot + 1);
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * The raw query of the request; its text is empty when there is none.
     */
    public static class Query {
        private final String text;

        Query(String text) {
            this.text = text == null ? "" : text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The client end of the connection.
     */
    public static class Route {
        public final InetAddress clientAddress;
        public final String clientAddressText;
        public final String clientHostName;

        Route(InetAddress clientAddress) {
            this.clientAddress = clientAddress;
            this.clientAddressText = clientAddress == null ? "" : clientAddress.getHostAddress();
            this.clientHostName = clientAddress == null ? "" : clientAddress.getHostName();
        }
    }

    public final BaseTunnelHandler handler;

    public final Request request;

    public final Response response;

    public final RequestPath requestPath;

    public final Query query;

    public final Route route;

    /**
     * Client addresses of the request: the connection's peer address first, then those the
     * X-Forwarded-For header lists. Never empty.
     */
    public final List<String> headers;

    private final Logger logger;

    private boolean keepAlive = true;

    private boolean headersOnly = false;

    private boolean finished = false;

    /**
     * @throws IllegalArgumentException when the request target is not a valid URI
     */
    public RequestContext(BaseTunnelHandler handler, Request request, Response response, Logger logger) {
        this.handler = handler;
        this.request = request;
        this.response = response;
        this.logger = logger;
        URI uri;
        try {
            uri = new URI(request.getURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid request URI: " + e.getMessage(), e);
        }
        this.requestPath = new RequestPath(uri.getPath() == null ? "" : uri.getPath());
        this.query = new Query(uri.getRawQuery());
        this.route = new Route(request.getInetAddress());
        List<String> addresses = new ArrayList<>();
        addresses.add(route.clientAddressText);
        String forwarded = request.getValue("X-Forwarded-For");
        if (forwarded != null) {
            for (String a : forwarded.split(",")) {
                if (!a.trim().isEmpty()) {
                    addresses.add(a.trim());
                }
            }
        }
        this.headers = Collections.unmodifiableList(addresses);
    }

    /**
     * @param keepAlive false to close the connection after this response
     * @param headersOnly true when the response has no body
     */
    public void setResponseFlags(boolean keepAlive, boolean headersOnly) {
        this.keepAlive = keepAlive;
        this.headersOnly = headersOnly;
    }

    /**
     * Sets the status of the response; with close (or keep-alive off) the connection is closed
     * after it. A headers-only response gets a zero Content-Length unless one is set.
     */
    public void writeStatusLine(ResponseStatus status, boolean close) {
        response.setCode(status.getCode());
        response.setText(status.getReason());
        if (close || !keepAlive) {
            response.set("Connection", "close");
        }
        if (headersOnly && response.getValue("Content-Length") == null) {
            response.set("Content-Length", "0");
        }
    }

    /**
     * Ends the response; later calls do nothing.
     */
    public void finish(ResponseStatus status) {
        if (finished) {
            return;
        }
        finished = true;
        if (logger.isDebugEnabled()) {
            logger.debug("{} {} -> {}", request.getMethod(), requestPath.getPath(), status.getCode());
        }
        try {
            response.close();
        } catch (IOException e) {
            logger.debug("Failed to close response: " + e.getMessage());
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Answers with the status alone, keeping the connection open.
     */
    public void sendStatus(ResponseStatus status) {
        sendResponse(status, false);
    }

    /**
     * Answers with the status alone; with close the connection is closed after it.
     */
    public void sendResponse(ResponseStatus status, boolean close) {
        setResponseFlags(!close, true);
        writeStatusLine(status, close);
        finish(status);
    }
}
