package com.solbevo.rpc.dcom;

import com.solbevo.rpc.pdu.PresentationContext;
import com.solbevo.rpc.transport.TcpRpcConnection;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The calls made to one server. Holds the connection to the server's endpoint mapper port, opened
 * on first use and reopened after a transport failure.
 */
public class DComSession implements AutoCloseable {
    private static final Logger log = LogManager.getLogger();

    public static final int DEFAULT_EPMAP_PORT = 135;

    private final String host;
    private final int epmapPort;
    private TcpRpcConnection epmapConnection;

    public DComSession(String host) {
        this(host, DEFAULT_EPMAP_PORT);
    }

    public DComSession(String host, int epmapPort) {
        this.host = host;
        this.epmapPort = epmapPort;
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the endpoint mapper connection with the presentation context bound.
     */
    public synchronized TcpRpcConnection getEpmapConnection(PresentationContext pctx) throws Exception {
        if (epmapConnection == null || epmapConnection.isClosed()) {
            epmapConnection = new TcpRpcConnection(host, epmapPort);
        }
        epmapConnection.getContextId(pctx);
        return epmapConnection;
    }

    /**
     * Closes the connections, so the next call opens new ones.
     */
    public synchronized void closeConnections() {
        if (epmapConnection != null) {
            try {
                epmapConnection.close();
            } catch (IOException e) {
                log.debug("Error closing {}: {}", epmapConnection, e.getMessage());
            }
            epmapConnection = null;
        }
    }

    @Override
    public void close() {
        closeConnections();
    }

    @Override
    public String toString() {
        return "DComSession [" + host + ":" + epmapPort + "]";
    }
}
