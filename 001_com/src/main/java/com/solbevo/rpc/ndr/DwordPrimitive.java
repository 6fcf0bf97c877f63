package com.solbevo.rpc.ndr;

import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.HResultErrorCode;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

/**
 * DWORD
 */
public class DwordPrimitive implements Marshallable {

    /**
     * Writer position of the value once marshalled; -1 until then.
     */
    int valueIndex = -1;

    long value;

    public DwordPrimitive() {
    }

    public DwordPrimitive(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
    
    /**
     * Patches the bytes already written, for a value known only after later data is marshalled.
     * Only meaningful on the buffer marshalEntity wrote to.
     */
    public void updateValue(PduOutput pduOutput, long value) throws Exception {
        if (valueIndex == -1) {
            throw new DComException(HResultErrorCode.RPC_S_INTERNAL_ERROR, "DwordPrimitive not marshalled. Unable to update value");
        }
        this.value = value;
        ByteBuf body = pduOutput.getBodyBuf();
        body.setIntLE(valueIndex, (int) value);
    }
    
    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // Read unsigned, so the full 0 to 4294967295 range fits in the long.
        value = body.readUnsignedIntLE();
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf body = pduOutput.getBodyBuf();
        valueIndex = body.writerIndex();
        // Only the low 32 bits are written.
        body.writeIntLE((int) value);
    }

    @Override
    public String toString() {
        return String.format("%d", value);
    }
}
