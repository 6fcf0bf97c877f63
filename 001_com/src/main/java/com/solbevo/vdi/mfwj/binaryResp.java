package com.solbevo.vdi.mfwj;

import java.nio.ByteBuffer;

/**
 * Receives the binary part of a response to {@link MessageHandler#SendMsg}.
 */
public class binaryResp {

    private byte[] data;

    public binaryResp() {
    }

    /**
     * Stores the binary response (a copy of it).
     */
    public void setByteArray(byte[] bytes) {
        this.data = bytes == null ? null : bytes.clone();
    }

    /**
     * @return a copy of the binary response, or null when none arrived
     */
    public byte[] getByteArray() {
        return data == null ? null : data.clone();
    }

    /**
     * @return the binary response as a read-only buffer, or null when none arrived
     */
    public ByteBuffer getByteBuffer() {
        return data == null ? null : ByteBuffer.wrap(data).asReadOnlyBuffer();
    }
}
