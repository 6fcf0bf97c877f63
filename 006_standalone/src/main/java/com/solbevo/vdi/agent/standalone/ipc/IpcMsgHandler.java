package com.solbevo.vdi.agent.standalone.ipc;

/**
 * Receives the traffic of one IPC service, named by the tag its clients give when they connect.
 * clientId tells the clients of one service apart, e.g. the desktop a process belongs to.
 */
public abstract class IpcMsgHandler {
    private final String name;

    protected IpcMsgHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void onConnect(long clientId) {
    }

    public abstract void onInvokeMsg(byte[] msg, int msgLen, long clientId);

    public void onDisconnect(long clientId) {
    }

    public void onTimeout(long clientId) {
    }
}
