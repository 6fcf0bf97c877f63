package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcRequest;
import com.solbevo.rpc.ndr.CertTransBlob;
import com.solbevo.rpc.ndr.ConformantVaryingStringArray;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * CertRequestD2::Request2().
 */
public class Request2Request extends OrpcRequest {

    
    /**
     * Values for dwFlags that name the encoding of the request blob. The caller must pick the one
     * matching its bytes.
     */
    public static final int CR_IN_PKCS10 = 0x100;
    public static final int CR_IN_CMC    = 0x400;

    /**
     * String containing the CA for this request or local CA.
     */
    private FullPointer<ConformantVaryingStringArray> caName = new FullPointer<>(ConformantVaryingStringArray.class);

    private FullPointer<ConformantVaryingStringArray> serialNumber = new FullPointer<>(ConformantVaryingStringArray.class);

    private FullPointer<ConformantVaryingStringArray> attributes = new FullPointer<>(ConformantVaryingStringArray.class);

    /**
     * This must be non-null by marshal time, because marshalStubData uses it without a check.
     */
    private CertTransBlob request;

    private int dwFlags;

    public Request2Request(TcpRpcConnection connection, Uuid ipid, String caName, int dwFlags, CertTransBlob request) {
        super(connection, ipid);
        if (caName != null) {
            this.caName.setT(new ConformantVaryingStringArray(caName));
        }
        this.dwFlags = dwFlags;
        this.request = request;
    }

    @Override
    public int getOpNum() {
        return 6;
    }

    @Override
    public String getOpName() {
        return "Request2";
    }

    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        super.marshalStubData(pduOutput);

        caName.marshal(pduOutput);

        // dwFlags
        pduOutput.pad4();
        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE(dwFlags);

        // serialNumber and attributes are never given a string here, so both are sent as empty
        // pointers.
        serialNumber.marshal(pduOutput);

        // request id
        pduOutput.pad4();
        // The request ID is always sent as 0. This class has no way to send another.
        bb.writeIntLE(0);

        attributes.marshal(pduOutput);

        // The blob goes last, matching the parameter order of Request2.
        request.marshal(pduOutput);
    }
}
