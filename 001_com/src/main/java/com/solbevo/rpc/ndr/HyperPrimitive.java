package com.solbevo.rpc.ndr;

import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.HResultErrorCode;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

/**
 * ulong long, 8 bytes little-endian
 */
public class HyperPrimitive implements Marshallable {
    /**
     * Writer position of the 8 bytes once marshalled; -1 until then.
     */
    int valueIndex = -1;

    long value;

    public HyperPrimitive() {
    }

    public HyperPrimitive(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
    
    /**
     * Overwrites the 8 bytes already written at valueIndex in the same buffer; fails if
     * marshalEntity has not run.
     */
    public void updateValue(PduOutput pduOutput, long value) throws Exception {
        if (valueIndex == -1) {
            throw new DComException(HResultErrorCode.RPC_S_INTERNAL_ERROR, "HyperPrimitive not marshalled. Unable to update value");
        }
        this.value = value;
        ByteBuf body = pduOutput.getBodyBuf();
        body.setLongLE(valueIndex, value);
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // Read signed, so values from 2^63 upward appear negative.
        value = body.readLongLE();
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf body = pduOutput.getBodyBuf();
        valueIndex = body.writerIndex();
        body.writeLongLE(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their 64-bit values match.
        if (!(obj instanceof HyperPrimitive)) { 
            return false;
        }
        HyperPrimitive other = (HyperPrimitive) obj;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
