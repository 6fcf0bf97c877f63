package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

/**
 * Builds IPC messages. An outbound message addressed by service tag and client id goes to that
 * client's current connection; none is built when the client is not connected.
 */
public class IpcMsgFactory {
    private static Logger log = Logger.getLogger(IpcMsgFactory.class);

    public static IpcMsg createOutboundIpcMsg(byte[] data, int type, int len, String tag, long clientId) {
        IpcConnection conn = IpcConnectionMgr.getInstance().getConnection(tag, clientId);
        if (conn == null) {
            log.error("No IPC connection for " + tag + " client " + clientId + ", message dropped");
            return null;
        }
        return createOutboundIpcMsg(data, type, len, conn);
    }

    public static IpcMsg createOutboundIpcMsg(byte[] data, int type, int len, IpcConnection conn) {
        try {
            return new IpcOutboundMsg(data, type, len, conn);
        } catch (Exception e) {
            log.error("Failed to create outbound message for " + conn + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A payload longer than declared, or a negative length, is refused.
     */
    public static IpcMsg createInboundIpcMsg(byte[] data, int type, int len, IpcConnection conn) {
        if (len < 0 || (data == null ? 0 : data.length) < len) {
            log.error("Invalid inbound message length " + len + " from " + conn);
            return null;
        }
        return new IpcInboundMsg(data, type, len, conn);
    }
}
