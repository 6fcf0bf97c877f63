package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcRequest;
import com.solbevo.rpc.ndr.ConformantVaryingStringArray;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * CertRequestD2::Ping2().
 */
public class Ping2Request extends OrpcRequest {

    /**
     * String containing the CA for this request or local CA.
     */
    private FullPointer<ConformantVaryingStringArray> caName = new FullPointer<>(ConformantVaryingStringArray.class);

    /**
     * The stub carries only the optional CA name. A null name leaves the pointer without a string.
     */
    public Ping2Request(TcpRpcConnection connection, Uuid ipid, String caName) {
        super(connection, ipid);
        if (caName != null) {
            this.caName.setT(new ConformantVaryingStringArray(caName));
        }
    }

    @Override
    public int getOpNum() {
        // The opnum selects the server method. Changing it invokes a different CertRequestD2
        // method.
        return 9;
    }

    @Override
    public String getOpName() {
        return "Ping2";
    }

    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        super.marshalStubData(pduOutput);

        caName.marshal(pduOutput);
    }
}
