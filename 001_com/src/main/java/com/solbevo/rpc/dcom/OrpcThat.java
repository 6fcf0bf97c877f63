package com.solbevo.rpc.dcom;

import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.pdu.PduInput;

import io.netty.buffer.ByteBuf;

/**
 * ORPCTHAT, which starts every ORPC reply: flags and an optional array of extensions. The
 * extensions are read past, only their count is kept.
 */
public class OrpcThat implements Marshallable {

    private long flags;
    private int extensionCount;

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf bb = pduInput.getBodyBuf();
        flags = bb.readUnsignedIntLE();
        int extensionsRef = bb.readIntLE();
        if (extensionsRef == 0) {
            return;
        }
        // ORPC_EXTENT_ARRAY: size, reserved, [unique] pointer to an array of extent pointers.
        long size = bb.readUnsignedIntLE();
        bb.readIntLE();
        int arrayRef = bb.readIntLE();
        if (arrayRef == 0) {
            return;
        }
        long count = bb.readUnsignedIntLE();
        int[] extentRefs = new int[(int) count];
        for (int i = 0; i < count; i++) {
            extentRefs[i] = bb.readIntLE();
        }
        for (int ref : extentRefs) {
            if (ref == 0) {
                continue;
            }
            // ORPC_EXTENT is a conformant struct: max count, GUID, size, then the data bytes.
            pduInput.align4();
            long maxCount = bb.readUnsignedIntLE();
            bb.skipBytes(16);
            bb.readIntLE();
            bb.skipBytes((int) maxCount);
            extensionCount++;
        }
        if (extensionCount > size) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR, "ORPCTHAT extension count mismatch");
        }
    }

    @Override
    public String toString() {
        return String.format("ORPCTHAT [flags=%d, extensions=%d]", flags, extensionCount);
    }
}
