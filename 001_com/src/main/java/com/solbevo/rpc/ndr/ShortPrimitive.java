package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

/**
 * ushort 2 bytes
 */
public class ShortPrimitive implements Marshallable {
    int value;

    public ShortPrimitive() {
    }

    public ShortPrimitive(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // Read unsigned, giving 0 to 65535.
        value = body.readUnsignedShortLE();
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf body = pduOutput.getBodyBuf();
        // Only the low 16 bits of value are written.
        body.writeShortLE(value);
    }
}
