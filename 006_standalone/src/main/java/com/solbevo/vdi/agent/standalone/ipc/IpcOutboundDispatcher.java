package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes queued messages to their connections in order. A connection that fails to take its
 * message is closed.
 */
public class IpcOutboundDispatcher extends IpcDispatcher {
    private static Logger log = Logger.getLogger(IpcOutboundDispatcher.class);
    private static final int MAX_ZERO_WRITES = 1000;

    public IpcOutboundDispatcher(int queueLen) {
        super(queueLen);
    }

    @Override
    protected void dispatch(IpcMsg msg) throws InterruptedException {
        IpcOutboundMsg out = (IpcOutboundMsg) msg;
        IpcConnection conn = out.getConnection();
        if (!conn.isConnected()) {
            log.debug("Drop " + out + ", connection closed");
            return;
        }
        ByteBuffer data = out.getData();
        int zeroWrites = 0;
        try {
            // The channel is non-blocking: a full socket buffer writes nothing, so wait a little.
            while (data.hasRemaining()) {
                if (conn.socketChannel.write(data) == 0) {
                    if (++zeroWrites > MAX_ZERO_WRITES) {
                        throw new IOException("peer does not read");
                    }
                    Thread.sleep(1);
                }
            }
        } catch (IOException e) {
            log.error("Failed to send " + out + ": " + e.getMessage());
            IpcConnectionMgr.getInstance().closeConnection(conn);
        }
    }
}
