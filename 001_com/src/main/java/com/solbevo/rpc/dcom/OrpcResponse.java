package com.solbevo.rpc.dcom;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * A reply from a COM interface: ORPCTHAT first, the method's out parameters, then the HRESULT.
 */
public abstract class OrpcResponse extends Response {

    protected HResult hr = new HResult();

    protected OrpcThat orpcThat = new OrpcThat();

    protected OrpcResponse(TcpRpcConnection connection) {
        super(connection);
    }

    public HResult getHResult() {
        return hr;
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        super.unmarshal(pduInput);
        orpcThat.unmarshal(pduInput);
    }

    /**
     * Reads the closing HRESULT, 4-aligned.
     */
    protected void unmarshalHresult(PduInput pduInput) throws Exception {
        hr.unmarshal(pduInput);
    }
}
