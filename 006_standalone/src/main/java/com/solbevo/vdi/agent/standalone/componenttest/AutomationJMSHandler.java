/*
 * Replaces the broker connection with a loopback TCP channel. startup binds a server socket and
 * starts a daemon thread that accepts one driver at a time, reads length-prefixed UTF-8 frames and
 * feeds each one, wrapped as a ComponentMessage, to the inherited onMessage. Responses, property
 * bags and events are written back through write(), which frames them the same way on the current
 * driver's stream or drops them when no driver is connected. serverSocket, client and out are
 * shared between the accept thread and callers, and shutdown closes both sockets to end the loop.
 */
package com.solbevo.vdi.agent.standalone.componenttest;

import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.message.WrappedComponentResponse;
import com.solbevo.vdi.agent.messageserver.AgentJmsConfig;
import com.solbevo.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.agent.messageserver.ComponentResponse;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.swiftmq.jms.TextMessageImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the message bus in component tests (componentTest.enable=true): a test driver
 * connects to a loopback port (componentTest.port, default 32112) and sends broker requests, each
 * a 4-byte big-endian length and the UTF-8 message text; the agent's replies and notifications
 * come back framed the same way. One driver is served at a time.
 */
public class AutomationJMSHandler extends JMSHandler {
    private static Logger log = Logger.getLogger(AutomationJMSHandler.class);
    public static final String PORT_PROPERTY = "componentTest.port";
    public static final int DEFAULT_PORT = 32112;
    /**
     * An incoming frame may be at most 16 MiB; a larger or negative length ends that driver's
     * connection before any buffer is allocated.
     */
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;

    private ServerSocket serverSocket = null;
    private Thread acceptThread = null;
    /**
     * Volatile because the accept thread sets and clears it while senders read it; null means no
     * driver is connected.
     */
    private volatile DataOutputStream out = null;
    private Socket client = null;

    public AutomationJMSHandler(JMSHandlerAgent agent) {
        super(agent);
    }

    @Override
    public synchronized void startup(String agentPrivateKey, String brokerPublicKey, AgentJmsConfig config,
            AsyncSessionReportGenerator generator) throws Exception {
        // The key, config and generator arguments are not used by this channel, and a second call
        // while the socket is open does nothing.
        if (serverSocket != null) {
            return;
        }
        // Integer.getInteger reads a JVM system property, and a value that is not an integer falls
        // back to the default port.
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        serverSocket = new ServerSocket();
        try {
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            // Closing and clearing the socket when bind fails, for example because the port is in
            // use, lets a later startup try again.
            serverSocket.close();
            serverSocket = null;
            throw e;
        }
        // getLocalPort reports the port actually bound, which differs from the property when the
        // property is 0.
        log.info("Component test channel listening on port " + serverSocket.getLocalPort());
        acceptThread = new Thread(this::serve, "ComponentTestChannel");
        // Marked as a daemon thread so that a blocked accept does not keep the JVM alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void serve() {
        while (true) {
            ServerSocket ss;
            // Re-reads the socket under the lock on each round, so a shutdown between drivers ends
            // the loop.
            synchronized (this) {
                ss = serverSocket;
            }
            if (ss == null) {
                return;
            }
            try (Socket socket = ss.accept()) {
                synchronized (this) {
                    // If shutdown, or shutdown followed by a new startup, happened while accept
                    // was blocked, the field now holds a different socket; the accepted driver is
                    // dropped and this thread exits.
                    if (serverSocket != ss) {
                        return;
                    }
                    client = socket;
                }
                log.info("Component test driver connected");
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    // Each frame is a big-endian int length followed by that many bytes. readInt
                    // or readFully throws EOFException when the driver closes the connection.
                    int len = in.readInt();
                    if (len < 0 || len > MAX_MESSAGE) {
                        throw new IOException("Bad message length " + len);
                    }
                    byte[] data = new byte[len];
                    in.readFully(data);
                    TextMessageImpl tm = new TextMessageImpl();
                    tm.setText(new String(data, StandardCharsets.UTF_8));
                    // Each frame is handled on this thread before the next one is read, so
                    // requests are processed one at a time in arrival order.
                    onMessage(new ComponentMessage(tm));
                }
            } catch (EOFException e) {
                log.info("Component test driver disconnected");
            } catch (Exception e) {
                // An error on a socket that is still open ends only this driver, and the loop then
                // accepts the next one. Once shutdown has closed the socket, the thread returns
                // quietly.
                if (!ss.isClosed()) {
                    log.error("Component test channel failed: " + e.getMessage());
                } else {
                    return;
                }
            } finally {
                // Cleared after every driver, so writes made between drivers are logged and
                // dropped instead of going to a closed stream.
                out = null;
            }
        }
    }

    /**
     * Synchronized so that frames from concurrent senders never interleave on the stream.
     */
    private synchronized void write(String text) {
        DataOutputStream o = out;
        if (o == null || text == null) {
            log.debug("No component test driver for: " + text);
            return;
        }
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            o.writeInt(data.length);
            o.write(data);
            o.flush();
        } catch (IOException e) {
            log.error("Failed to send to component test driver: " + e.getMessage());
        }
    }

    @Override
    public void sendMessage(int topic, ComponentResponse response) {
        // Only WrappedComponentResponse instances, which can fill a text message, are forwarded;
        // any other response is logged and dropped.
        if (!(response instanceof WrappedComponentResponse)) {
            log.error("Component test response is not mocked, dropped");
            return;
        }
        try {
            TextMessageImpl tm = new TextMessageImpl();
            ((WrappedComponentResponse) response).populateMessage(tm);
            write(tm.getText());
        } catch (Exception e) {
            log.error("Failed to send component test response: " + e.getMessage());
        }
    }

    @Override
    public void sendMessage(int topic, PropertyBag propertybag) {
        // The topic is ignored, and the driver receives the bag's toString text.
        write(propertybag.toString());
    }

    @Override
    public void sendEvent(Event event) {
        // String.valueOf sends "null" for a null event instead of throwing.
        write(String.valueOf(event));
    }

    @Override
    public synchronized void shutdown() {
        if (serverSocket != null) {
            try {
                // Closing the server socket makes a blocked accept throw, and serve then sees the
                // socket closed and returns.
                serverSocket.close();
            } catch (IOException e) {
                log.debug("Failed to close component test channel: " + e.getMessage());
            }
            serverSocket = null;
        }
        if (client != null) {
            try {
                // Closing the driver socket unblocks the pending read, so the accept thread leaves
                // its frame loop.
                client.close();
            } catch (IOException e) {
                log.debug("Failed to close component test driver: " + e.getMessage());
            }
            client = null;
        }
    }
}
