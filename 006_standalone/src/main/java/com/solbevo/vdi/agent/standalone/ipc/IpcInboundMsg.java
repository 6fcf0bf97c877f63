package com.solbevo.vdi.agent.standalone.ipc;

/**
 * A message read from a client: the first len bytes of data are its payload.
 */
public class IpcInboundMsg extends IpcMsg {
    private final byte[] data;

    public IpcInboundMsg(byte[] data, int type, int len, IpcConnection conn) {
        super(type, len, conn);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "IpcInboundMsg[" + conn + "|type=" + type + "|len=" + len + "]";
    }
}
