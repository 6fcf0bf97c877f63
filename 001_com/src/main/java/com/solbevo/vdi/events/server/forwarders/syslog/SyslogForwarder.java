/*
 * Sends each event to every configured syslog server as one UDP datagram: SyslogFormat text, UTF-8
 * encoded and cut to the MTU when that is positive. A single socket is opened lazily and shared,
 * and init, close and the single-event forwardEvent are synchronized on the instance. A failure
 * for one server or event does not stop the others; the first one is rethrown once all have been
 * tried.
 */
package com.solbevo.vdi.events.server.forwarders.syslog;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends events to the syslog servers of {@link SyslogConfiguration} over UDP, one datagram per
 * event, cut at the configured MTU size. Without servers the events are dropped here.
 */
public class SyslogForwarder implements EventForwarder {

    private static final Logger log = Logger.getLogger(SyslogForwarder.class);

    static final int DEFAULT_PORT = 514;

    private DatagramSocket socket;

    public SyslogForwarder() {
    }

    @Override
    public synchronized void init() {
        // A failed open leaves the socket null, so the next call tries again.
        if (socket == null) {
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                log.error("Cannot open the syslog socket: " + e.getMessage());
            }
        }
    }

    @Override
    public void attachHandler(AbstractEventForwarderHandler handler) {
    }

    @Override
    public void forwardEvent(List<Event> events) throws ForwardingException {
        // Every event is still sent, and only the first failure is kept to rethrow.
        ForwardingException failure = null;
        for (Event event : events) {
            try {
                forwardEvent(event);
            } catch (ForwardingException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public synchronized void forwardEvent(Event event) throws ForwardingException {
        List<String> servers = SyslogConfiguration.getInstance().getNetworkAddresses();
        // Returns before the socket is opened, so with no servers an event is dropped without
        // error.
        if (servers.isEmpty()) {
            return;
        }
        init();
        if (socket == null) {
            throw new ForwardingException(new SocketException("No syslog socket"));
        }
        byte[] bytes = SyslogFormat.format(event).getBytes(StandardCharsets.UTF_8);
        int mtu = CommonConfigCache.getInstance().syslogMtuSize();
        // For example, a 2000-byte message with an MTU of 1024 sends 1024 bytes, and an MTU of 0
        // or less sends all 2000.
        int length = mtu > 0 ? Math.min(bytes.length, mtu) : bytes.length;
        Exception failure = null;
        for (String server : servers) {
            try {
                socket.send(new DatagramPacket(bytes, length, address(server)));
            } catch (IOException | IllegalArgumentException e) {
                log.debug("Cannot send event to syslog server " + server + ": " + e.getMessage());
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw new ForwardingException(failure);
        }
    }

    /**
     * @param server "host", "host:port", "[v6address]:port" or with a "udp://" prefix
     */
    static InetSocketAddress address(String server) {
        String s = server.trim();
        if (s.regionMatches(true, 0, "udp://", 0, 6)) {
            s = s.substring(6);
        }
        int port = DEFAULT_PORT;
        int colon = s.lastIndexOf(':');
        // "host:601" gives port 601, and "[::1]:601" gives port 601 with host "::1". A bare "::1"
        // has several colons and no ']', so it keeps port 514.
        if (colon > 0 && (s.indexOf(':') == colon || s.charAt(colon - 1) == ']')) {
            port = Integer.parseInt(s.substring(colon + 1));
            s = s.substring(0, colon);
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        return new InetSocketAddress(s, port);
    }

    @Override
    public String getId() {
        return "HorizonSyslogEventForwarder";
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
            // Nulling the socket lets a later forwardEvent open a new one through init.
            socket = null;
        }
    }
}
