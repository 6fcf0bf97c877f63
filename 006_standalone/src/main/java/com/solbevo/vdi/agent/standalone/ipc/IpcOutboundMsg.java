/*
 * Builds one encrypted outgoing IPC frame. The constructor checks readiness, sizes the buffers,
 * then lays out an 8-byte little-endian type and length header plus the payload in appData. It
 * then encrypts that with the connection's own SSL engine into netData, which getData hands out
 * for writing to the channel.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.SSLEngineResult;

/**
 * IpcOutboundMsg: message to send via IPC
 */
public class IpcOutboundMsg extends IpcMsg {

    private static Logger log = Logger.getLogger(IpcOutboundMsg.class);
    private ByteBuffer netData;
    private ByteBuffer appData;

    /**
     * While the connection is not ready, data-type messages are refused with an exception. Other
     * types, such as heartbeats or the server hash, pass regardless.
     */
    public IpcOutboundMsg(byte[] data, int type, int len, IpcConnection conn) throws Exception {
        super(type, len, conn);
        if (conn != null
                && !conn.isReady()
                && type == IpcServer.IPC_MESSAGE_TYPE_DATA) {
            throw new IllegalArgumentException("Attempted to send data via IPC before client receives " +
                    "a readiness notification. " + conn);
        }
        allocateBuffer();
        fillMsgData(data);
    }

    private void allocateBuffer() {
        try {
            netData = ByteBuffer.allocate(IpcServer.PACKET_BUFFER_SIZE);
            // Sized for the 8-byte header plus payload, e.g. len 100 gives 108 bytes. data must
            // therefore be no longer than len. The header is little-endian, as clients write theirs
            // (IpcChannelUtils.getIntFromArray).
            appData = ByteBuffer.allocate(len + IpcServer.IPC_MESSAGE_HEADER_LEN).order(ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            log.error("Failed to init NIO IPC transmitter for exception: " + e);
        }
    }

    /**
     * One wrap call may consume only part of appData, for example when the plaintext exceeds one
     * TLS record, so the loop keeps wrapping and each call appends its output to netData. On
     * BUFFER_OVERFLOW, netData is replaced by a larger buffer and the remaining bytes are retried.
     * Underflow, closed and exceptions end filling early with only a log entry.
     */
    private void fillMsgData(byte[] data) {
        appData.clear();
        appData.putInt(type);
        appData.putInt(len);
        appData.put(data);
        appData.flip();

        // wrap data before sending via IPC
        netData.clear();
        while (appData.hasRemaining()) {
            try {
                SSLEngineResult result = conn.engine.wrap(appData, netData);
                switch (result.getStatus()) {
                    case BUFFER_OVERFLOW:
                        netData = IpcChannelUtils.enlargePacketBuffer(conn.engine, netData);
                        break;
                    case BUFFER_UNDERFLOW:
                        log.error("Failed to fill outbound message for send buffer underflow");
                        return;
                    case CLOSED:
                        log.error("Failed to fill outbound message for wrap on closed");
                        return;
                }
            } catch (Exception e) {
                log.error("Failed to fill outbound message for exception: " + e);
                return;
            }
        }
        // Flipping makes getData return the encrypted bytes starting from position zero, ready for
        // a channel write.
        netData.flip();
    }

    public ByteBuffer getData() {
        return netData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IpcOutboundMsg[");
        sb.append(conn);
        sb.append("|type=");
        sb.append(type);
        sb.append("|len=");
        sb.append(len);
        sb.append("|clientId=");
        sb.append(conn.clientId);
        sb.append("|tag=");
        sb.append(conn.tag);
        sb.append("]");
        return sb.toString();
    }
}
