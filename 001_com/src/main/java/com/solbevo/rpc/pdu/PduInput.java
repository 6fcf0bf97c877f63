package com.solbevo.rpc.pdu;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * One received PDU: its common header fields and its body. For a response the body is the
 * reassembled stub data, so alignment is counted from the start of the stub.
 */
public class PduInput {

    public static final int PTYPE_REQUEST = 0;
    public static final int PTYPE_RESPONSE = 2;
    public static final int PTYPE_FAULT = 3;
    public static final int PTYPE_BIND = 11;
    public static final int PTYPE_BIND_ACK = 12;
    public static final int PTYPE_BIND_NAK = 13;
    public static final int PTYPE_ALTER_CONTEXT = 14;
    public static final int PTYPE_ALTER_CONTEXT_RESP = 15;

    private final int packetType;
    private final int callId;
    private final ByteBuf bodyBuf;

    public PduInput(int packetType, int callId, ByteBuf bodyBuf) {
        this.packetType = packetType;
        this.callId = callId;
        this.bodyBuf = bodyBuf;
    }

    /**
     * Reads type-serialized or embedded data (for example an OBJREF) that is not part of a PDU.
     */
    public PduInput(byte[] data) {
        this(PTYPE_RESPONSE, 0, Unpooled.wrappedBuffer(data));
    }

    public int getPacketType() {
        return packetType;
    }

    public int getCallId() {
        return callId;
    }

    public ByteBuf getBodyBuf() {
        return bodyBuf;
    }

    /**
     * Skips padding until the read position is a multiple of 4.
     */
    public void align4() {
        align(4);
    }

    public void align8() {
        align(8);
    }

    private void align(int alignment) {
        int rem = bodyBuf.readerIndex() % alignment;
        if (rem != 0) {
            bodyBuf.skipBytes(alignment - rem);
        }
    }
}
