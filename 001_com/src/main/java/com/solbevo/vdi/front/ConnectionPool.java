package com.solbevo.vdi.front;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.tunnelservice.TunnelConnection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Idle connections to back ends, kept per address for reuse. A connection given back closed is
 * dropped.
 */
public class ConnectionPool {

    private static final Logger logger = Logger.getLogger(ConnectionPool.class);

    private final int connectTimeoutMillis;

    private final Map<InetSocketAddress, Deque<TunnelConnection>> idle = new HashMap<>();

    public ConnectionPool(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /**
     * @return an idle open connection to the address, else a new one
     * @throws UncheckedIOException when no connection can be made
     */
    public TunnelConnection acquire(InetSocketAddress address) {
        synchronized (idle) {
            Deque<TunnelConnection> free = idle.get(address);
            while (free != null && !free.isEmpty()) {
                TunnelConnection c = free.pollFirst();
                if (c.isOpen()) {
                    return c;
                }
            }
        }
        try {
            return new TunnelConnection(address, connectTimeoutMillis);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot connect to " + address + ": " + e.getMessage(), e);
        }
    }

    public void release(TunnelConnection connection) {
        if (connection == null) {
            return;
        }
        if (!connection.isOpen()) {
            return;
        }
        synchronized (idle) {
            idle.computeIfAbsent(connection.getAddress(), a -> new ArrayDeque<>()).addLast(connection);
        }
    }

    /**
     * Closes a connection that must not be reused.
     */
    public void discard(TunnelConnection connection) {
        try {
            connection.close();
        } catch (IOException e) {
            logger.debug("Failed to close connection: " + e.getMessage());
        }
    }
}
