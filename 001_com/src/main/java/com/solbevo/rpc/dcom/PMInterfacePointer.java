/*
 * Marshals a unique pointer to an interface blob in two passes. The entity pass writes or reads
 * only the referent ID. The deferred pass carries the counted bytes. The wrapped object is
 * marshalled into its own buffer on write. On read it is parsed from a fresh PduInput over the
 * received bytes, so its offsets start at zero. Each entity call must come before its deferred
 * call: the deferred side uses the object or referent that the first pass handled.
 */
package com.solbevo.rpc.dcom;

import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

/**
 * [unique] MInterfacePointer*: a referent ID, then in the deferred part the conformant struct
 * { ulCntData; abData[ulCntData] } whose bytes hold the marshalled object (an OBJREF).
 */
public class PMInterfacePointer<T extends Marshallable> implements Marshallable {

    private int referent;
    private T t;

    public PMInterfacePointer(T t) {
        this.t = t;
    }

    public T getT() {
        return t;
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        // Whether t is null decides the referent; marshalDeferred mirrors this by writing nothing
        // for a null t.
        pduOutput.writeReferentId(t);
    }

    @Override
    public void marshalDeferred(PduOutput pduOutput) throws Exception {
        if (t == null) {
            return;
        }
        // The object is marshalled on its own, since its length comes first.
        PduOutput data = new PduOutput();
        t.marshal(data);
        byte[] abData = data.toByteArray();
        pduOutput.pad4();
        ByteBuf bb = pduOutput.getBodyBuf();
        // Written twice, first as the conformant max count and then as ulCntData. A 60-byte object
        // gives 60, 60, then the 60 bytes.
        bb.writeIntLE(abData.length);
        bb.writeIntLE(abData.length);
        bb.writeBytes(abData);
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        pduInput.align4();
        referent = pduInput.getBodyBuf().readIntLE();
    }

    @Override
    public void unmarshalDeferred(PduInput pduInput) throws Exception {
        // A zero referent means a null pointer, so no deferred data follows.
        if (referent == 0) {
            return;
        }
        pduInput.align4();
        ByteBuf bb = pduInput.getBodyBuf();
        long maxCount = bb.readUnsignedIntLE();
        long cntData = bb.readUnsignedIntLE();
        // Both counts are read unsigned and checked against the max count and the bytes left
        // before anything is allocated. A claimed size of 0xFFFFFFFF therefore fails here rather
        // than producing a huge array.
        if (cntData > maxCount || cntData > bb.readableBytes()) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                    "MInterfacePointer size " + cntData + " exceeds the data received");
        }
        byte[] abData = new byte[(int) cntData];
        bb.readBytes(abData);
        // With no object to fill, the bytes are still consumed, so the reader stays in step with
        // the stream.
        if (t != null) {
            t.unmarshal(new PduInput(abData));
        }
    }

    @Override
    public String toString() {
        return String.valueOf(t);
    }
}
