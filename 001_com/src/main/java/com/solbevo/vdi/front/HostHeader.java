/*
 * Splits a Host header value into host and optional port, accepting bracketed IPv6 literals and
 * rejecting empty hosts, stray text after the bracket, bare multi-colon values and ports outside
 * 1..65535 with IllegalArgumentException.
 */
package com.solbevo.vdi.front;

/**
 * The host and port of a request's Host header; port is -1 when the header names none.
 */
public class HostHeader {

    public final String host;

    public final int port;

    public HostHeader(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses "host", "host:port", "[v6addr]" or "[v6addr]:port".
     *
     * @throws IllegalArgumentException when the value is empty or the port is not a number in
     *     1..65535
     */
    public static HostHeader parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty Host header");
        }
        String v = value.trim();
        String host;
        String portText = null;
        // "[::1]:8080" gives host "::1" and port 8080. "[::1]x" is rejected because text after the
        // bracket must start with a colon.
        if (v.startsWith("[")) {
            int end = v.indexOf(']');
            if (end < 0) {
                throw new IllegalArgumentException("Invalid Host header: " + value);
            }
            host = v.substring(1, end);
            String rest = v.substring(end + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) {
                    throw new IllegalArgumentException("Invalid Host header: " + value);
                }
                portText = rest.substring(1);
            }
        } else {
            int colon = v.indexOf(':');
            // Without brackets, a second colon is rejected, so an unbracketed IPv6 address such as
            // "::1" fails here.
            if (colon >= 0 && v.indexOf(':', colon + 1) >= 0) {
                throw new IllegalArgumentException("Invalid Host header: " + value);
            }
            host = colon >= 0 ? v.substring(0, colon) : v;
            // "host:" leaves an empty port text, which Integer.parseInt rejects, so it is reported
            // as an invalid port.
            portText = colon >= 0 ? v.substring(colon + 1) : null;
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException("Invalid Host header: " + value);
        }
        // Stays -1 only when no colon-separated port was given.
        int port = -1;
        if (portText != null) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port in Host header: " + value);
            }
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Invalid port in Host header: " + value);
            }
        }
        return new HostHeader(host, port);
    }
}
