package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcResponse;
import com.solbevo.rpc.ndr.CertTransBlob;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reply to GetCACert. The CA certificate bytes arrive in one blob between ORPCTHAT and the
 * HRESULT.
 */
public class GetCACertResponse extends OrpcResponse {

    private static final Logger log = LogManager.getLogger();

    private CertTransBlob certTransBlob = new CertTransBlob();

    public GetCACertResponse(TcpRpcConnection connection) {
        super(connection);
    }

    @Override
    public String toString() {
        return String.format("GetCACertResponse [hr=%s, orpcThat=%s, certTransBlob=%s]", hr, orpcThat, certTransBlob);
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        super.unmarshal(pduInput);
        // The blob must be read before the HRESULT. The HRESULT trails all out parameters, so
        // swapping the two misreads both.
        certTransBlob.unmarshal(pduInput);
        super.unmarshalHresult(pduInput);
        log.debug(toString());
    }

    /**
     * CA certificate data (binary)
     *
     * @return Cert trans blob containing data.
     */
    public CertTransBlob getCertTransBlob() {
        return certTransBlob;
    }
}
