package com.solbevo.rpc.epmap.remotescmactivator.methods;

import com.solbevo.rpc.dcom.OrpcRequest;
import com.solbevo.rpc.dcom.PMInterfacePointer;
import com.solbevo.rpc.epmap.ActivationPropertiesIn;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.transport.TcpRpcConnection;

public class RemoteGetClassObjectRequest extends OrpcRequest {
    private PMInterfacePointer<ActivationPropertiesIn> actProperties;

    /**
     * The activation properties are built from clsid and iid here and wrapped as an interface
     * pointer.
     */
    public RemoteGetClassObjectRequest(TcpRpcConnection connection, Uuid clsid, Uuid iid) {
        super(connection);
        this.actProperties = new PMInterfacePointer<>(new ActivationPropertiesIn(clsid, iid));
    }

    @Override
    public int getOpNum() {
        // Operation number sent in the request; it must match this method's position in the
        // activator interface.
        return 3;
    }
    @Override
    public String getOpName() {
        return "RemoteGetClassObject";
    }

    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        // Base-class stub data goes first, and the activation properties follow it on the wire.
        super.marshalStubData(pduOutput);
        actProperties.marshal(pduOutput);
    }
}
