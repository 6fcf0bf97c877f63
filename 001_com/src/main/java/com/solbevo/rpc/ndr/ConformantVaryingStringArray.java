package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

/**
 * <pre>
 * WCHAR junk[ ]
 * 
 * [string] char [ ] 
 * 
 * First a DWORD specifying size is marshalled, followed by the data
 * 
 * DWORD maxCount
 * DWORD offset
 * DWORD actualCount
 * WORD data[]
 * </pre>
 */
public class ConformantVaryingStringArray implements Marshallable {

    /**
     * Counts are in 16-bit units and include the terminator.
     */
    private int maxCount;

    private int offset;

    private int actualCount;

    private String value;

    public ConformantVaryingStringArray() {
    }

    public ConformantVaryingStringArray(String value) {
        setValue(value);
    }

    /**
     * The three phases produce the maxCount, offset, actualCount order shown in the class comment.
     */
    @Override
    public void marshalConformant(PduOutput pduOutput) throws Exception {
        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE(maxCount);
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE(offset);
        bb.writeIntLE(actualCount);
    }

    @Override
    public void marshalDeferred(PduOutput pduOutput) throws Exception {
        ByteBuf bb = pduOutput.getBodyBuf();
        // Each Java char is written as one UTF-16 code unit, so the unit count matches
        // value.length().
        for (char c : value.toCharArray()) {
            bb.writeShortLE(c);
        }
        // zero terminate
        bb.writeShortLE(0);
    }

    public void setValue(String value) {
        this.value = value;
        this.offset = 0;
        if (value == null) {
            this.maxCount = 0;
            this.actualCount = 0;
        } else {
            // Example: "abc" gives maxCount 4 and actualCount 4, and marshalDeferred writes 8
            // bytes: three chars plus the zero.
            this.maxCount = value.length() + 1;
            this.actualCount = maxCount;
        }

    }

}
