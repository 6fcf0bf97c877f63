/*
 * Holds a message's type, payload length and connection in protected fields, which subclasses read
 * in their own toString.
 */
package com.solbevo.vdi.agent.standalone.ipc;

/**
 * One IPC message: its type (IpcServer.IPC_MESSAGE_TYPE_*), payload length and connection.
 */
public class IpcMsg {
    protected int type;
    protected int len;
    protected IpcConnection conn;

    public IpcMsg(int type, int len, IpcConnection conn) {
        this.type = type;
        this.len = len;
        this.conn = conn;
    }

    public int getType() {
        return type;
    }

    public int getLen() {
        return len;
    }

    public IpcConnection getConnection() {
        return conn;
    }
}
