package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.agent.standalone.utility.Utils;

/**
 * Records each client heartbeat on its connection and answers it with one of its own, so both
 * ends can tell the other is alive.
 */
public class IpcHeartbeatDispatcher extends IpcDispatcher {
    private static final byte[] HEARTBEAT = new byte[] {0};

    public IpcHeartbeatDispatcher(int queueLen) {
        super(queueLen);
    }

    @Override
    protected void dispatch(IpcMsg msg) {
        heartbeat(msg.getConnection());
    }

    static void heartbeat(IpcConnection conn) {
        conn.updateHeartbeatTime(Utils.getJVMUptime());
        if (conn.isReady()) {
            IpcChannelUtils.invokeMsg(HEARTBEAT, IpcServer.IPC_MESSAGE_TYPE_HEARTBEAT, HEARTBEAT.length, conn);
        }
    }
}
