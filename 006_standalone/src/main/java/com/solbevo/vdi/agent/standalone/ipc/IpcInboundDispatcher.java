/*
 * Routes each message read from a client by its type to the connection manager. Client info
 * registers the connection, data is delivered, and a disconnect closes the connection. A heartbeat
 * is answered the same way the heartbeat dispatcher answers it. Unknown types are only logged.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

/**
 * Handles what clients send: the client info that identifies a new connection, data for its
 * service handler, and its disconnect.
 */
public class IpcInboundDispatcher extends IpcDispatcher {
    private static Logger log = Logger.getLogger(IpcInboundDispatcher.class);

    public IpcInboundDispatcher(int queueLen) {
        super(queueLen);
    }

    @Override
    protected void dispatch(IpcMsg msg) {
        // Only inbound messages may be queued here; any other IpcMsg makes the cast throw
        // ClassCastException, which run logs before it skips the message.
        IpcInboundMsg in = (IpcInboundMsg) msg;
        IpcConnectionMgr mgr = IpcConnectionMgr.getInstance();
        switch (in.getType()) {
        case IpcServer.IPC_MESSAGE_TYPE_CLIENT_INFO:
            mgr.acceptClient(in.getConnection(), in.getData(), in.getLen());
            break;
        case IpcServer.IPC_MESSAGE_TYPE_DATA:
            mgr.deliver(in.getConnection(), in.getData(), in.getLen());
            break;
        case IpcServer.IPC_MESSAGE_TYPE_DISCONNECT:
            mgr.closeConnection(in.getConnection());
            break;
        case IpcServer.IPC_MESSAGE_TYPE_HEARTBEAT:
            // Calls the heartbeat dispatcher's static method, so the heartbeat time is recorded
            // and a reply is sent only when the connection is ready.
            IpcHeartbeatDispatcher.heartbeat(in.getConnection());
            break;
        default:
            log.error("Unexpected IPC message type " + in.getType() + " from " + in.getConnection());
        }
    }
}
