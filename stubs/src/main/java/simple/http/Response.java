// Stand-in for simple.http.Response of the old Simple web server (simple.http packages), which no
// registry serves. Status and headers are collected and go out through the JDK's
// com.sun.net.httpserver exchange when the response is committed.
package simple.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The HTTP response to one request.
 */
public class Response {

    private final HttpExchange exchange;
    private final boolean headRequest;
    private int code = 200;
    private String text = "OK";
    private boolean committed;
    private OutputStream body;

    public Response(HttpExchange exchange) {
        this.exchange = exchange;
        this.headRequest = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces every header of the name.
     */
    public void set(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    /**
     * Adds a header, keeping those of the same name.
     */
    public void add(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public String getValue(String name) {
        return exchange.getResponseHeaders().getFirst(name);
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Sends the status line and headers. A Content-Length header fixes the body length; without
     * one the body is chunked. HEAD, 1xx, 204 and 304 responses carry no body.
     */
    public void commit() throws IOException {
        if (committed) {
            return;
        }
        committed = true;
        long length = 0;
        List<String> lengths = exchange.getResponseHeaders().remove("Content-Length");
        if (lengths != null && !lengths.isEmpty()) {
            try {
                length = Long.parseLong(lengths.get(0).trim());
            } catch (NumberFormatException e) {
                length = 0;
            }
            if (length == 0) {
                length = -1;
            }
        }
        if (headRequest || code < 200 || code == 204 || code == 304) {
            length = -1;
        }
        exchange.sendResponseHeaders(code, length);
        body = exchange.getResponseBody();
    }

    /**
     * Commits the headers first if that has not happened yet.
     */
    public OutputStream getOutputStream() throws IOException {
        commit();
        return body;
    }

    /**
     * Commits and ends the response.
     */
    public void close() throws IOException {
        commit();
        exchange.close();
    }
}
