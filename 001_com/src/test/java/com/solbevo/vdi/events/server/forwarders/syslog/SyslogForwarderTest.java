/*
 * Configures two syslog destinations through SyslogConfiguration, an unresolvable host first and a
 * UDP socket on loopback second, then forwards one logged-in event. The forward call is expected
 * to throw ForwardingException, yet the datagram must still reach the second destination, so a
 * failure on one address does not stop delivery to the next.
 */
package com.solbevo.vdi.events.server.forwarders.syslog;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.server.exception.ForwardingException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

/**
 * Events sent to the configured syslog servers over UDP.
 */
class SyslogForwarderTest {

    @Test
    void serverAfterAnUnresolvableOneGetsTheEvent() throws Exception {
        AdamTestSupport.start();
        // Port 0 lets the system choose a free port, whose number goes into the second address
        // below.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Five seconds bound the receive, so a missing datagram fails the test instead of
            // hanging it.
            server.setSoTimeout(5000);
            BasicAttribute addresses = new BasicAttribute(SyslogConfiguration.ATTR_NETWORK_ADDRESSES);
            // The .invalid domain is reserved and never resolves.
            addresses.add("nohost.invalid");
            addresses.add("127.0.0.1:" + server.getLocalPort());
            BasicAttributes attrs = new BasicAttributes(true);
            attrs.put(addresses);
            SyslogConfiguration.getInstance().apply(attrs);
            Event event = new EventLogger().create(EventType.BROKER_USERLOGGEDIN);

            SyslogForwarder forwarder = new SyslogForwarder();
            try {
                assertThrows(ForwardingException.class, () -> forwarder.forwardEvent(List.of(event)));
            } finally {
                forwarder.close();
            }
            // A datagram longer than 2048 bytes would be cut to the buffer size.
            DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
            server.receive(received);
            assertTrue(new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8)
                    .contains("BROKER_USERLOGGEDIN"));
        }
    }
}
