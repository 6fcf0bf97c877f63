package com.solbevo.rpc.pdu;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Stub data being marshalled for one call, little-endian NDR. Alignment is counted from the start
 * of the stub data, which is where the body buffer starts.
 */
public class PduOutput {

    /**
     * First referent ID handed out; each later pointer gets the next multiple of 4.
     */
    private static final int FIRST_REFERENT_ID = 0x00020000;

    private final ByteBuf bodyBuf = Unpooled.buffer();

    private int nextReferentId = FIRST_REFERENT_ID;

    public ByteBuf getBodyBuf() {
        return bodyBuf;
    }

    /**
     * Writes zero bytes until the body length is a multiple of 4.
     */
    public void pad4() {
        pad(4);
    }

    public void pad8() {
        pad(8);
    }

    private void pad(int alignment) {
        while (bodyBuf.writerIndex() % alignment != 0) {
            bodyBuf.writeByte(0);
        }
    }

    /**
     * Writes the referent ID of a unique or full pointer: 0 for a null target, otherwise a new
     * non-zero ID.
     */
    public void writeReferentId(Object target) {
        pad4();
        if (target == null) {
            bodyBuf.writeIntLE(0);
        } else {
            bodyBuf.writeIntLE(nextReferentId);
            nextReferentId += 4;
        }
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        byte[] bytes = new byte[bodyBuf.readableBytes()];
        bodyBuf.getBytes(bodyBuf.readerIndex(), bytes);
        return bytes;
    }
}
