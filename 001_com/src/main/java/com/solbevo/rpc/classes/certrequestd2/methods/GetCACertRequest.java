package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcRequest;
import com.solbevo.rpc.ndr.ConformantVaryingStringArray;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * Request for CertRequestD2 operation 4. The stub holds fchain, then the optional CA name string.
 */
public class GetCACertRequest extends OrpcRequest {

    public static final long GETCERT_FILEVERSION = 0x66696c65L;

    public static final long GETCERT_CANAME = 0x6e616d65L;

    public static final long GETCERT_PARENTCONFIG = 0x70617265L;

    public static final long GETCERT_PRODUCTVERSION = 0x70726f64L;

    /**
     * Get or put the sanitized CA name associated with this server instance.
     */
    public static final long GETCERT_SANITIZEDCANAME = 0x73616e69L;

    public static final long CR_PROP_SHAREDFOLDER = 0x73686172L;

    /**
     * A signed long integer identifier (0 or greater).
     */
    private long fchain;

    /**
     * Optional. An ascii string with unicode representation. A string that
     * contains the certrequestd instance. This parameter is required if the
     * install is configured with role separation; otherwise, it is optional.
     */
    private FullPointer<ConformantVaryingStringArray> caName = new FullPointer<>(ConformantVaryingStringArray.class);

    /**
     * A null caName skips setT, so the pointer is marshalled with no string behind it.
     */
    public GetCACertRequest(TcpRpcConnection connection, Uuid ipid, long fchain, String caName) {
        super(connection, ipid);
        this.fchain = fchain;
        if (caName != null) {
            this.caName.setT(new ConformantVaryingStringArray(caName));
        }
    }

    @Override
    public int getOpNum() {
        return 4;
    }

    @Override
    public String getOpName() {
        return "GetCACert";
    }

    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        super.marshalStubData(pduOutput);

        // LONG fchain;
        ByteBuf bb = pduOutput.getBodyBuf();
        // An NDR LONG sits on a 4-byte boundary. Without this pad, the server would read fchain
        // from the wrong offset.
        pduOutput.pad4();
        // The cast keeps the low 32 bits, so values above Integer.MAX_VALUE go out as negative
        // LONGs.
        bb.writeIntLE((int) fchain);

        caName.marshal(pduOutput);
    }
}
