package com.solbevo.vdi.ob.tunnelservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection of the tunnel service to a back end.
 */
public class TunnelConnection implements AutoCloseable {

    private final InetSocketAddress address;
    private final Socket socket;

    /**
     * Connects to the back end.
     *
     * @param timeoutMillis how long the connection may take
     */
    public TunnelConnection(InetSocketAddress address, int timeoutMillis) throws IOException {
        this.address = address;
        this.socket = new Socket();
        socket.connect(address, timeoutMillis);
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public boolean isOpen() {
        return socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
