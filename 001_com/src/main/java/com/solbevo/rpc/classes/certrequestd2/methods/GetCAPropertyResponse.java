package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcResponse;
import com.solbevo.rpc.ndr.CertTransBlob;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reply to GetCAProperty. The requested property arrives as a single blob, and the caller
 * interprets it according to the propType it asked for.
 */
public class GetCAPropertyResponse extends OrpcResponse {

    private static final Logger log = LogManager.getLogger();
    public static final byte CA_DISP_INCOMPLETE = 0x00;

    public static final byte CA_DISP_ERROR = 0x01;

    public static final byte CA_DISP_REVOKED = 0x02;    // valid cert that's been revoked

    public static final byte CA_DISP_VALID = 0x03;

    public static final byte CA_DISP_INVALID = 0x04;    // negation of valid certs query

    private CertTransBlob certTransBlob = new CertTransBlob();

    public GetCAPropertyResponse(TcpRpcConnection connection) {
        super(connection);
    }

    @Override
    public String toString() {
        return String.format("GetCAPropertyResponse [hr=%s, orpcThat=%s, certTransBlob=%s]", hr, orpcThat, certTransBlob);
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        super.unmarshal(pduInput);
        // This follows wire order: ORPCTHAT, the blob, then the HRESULT. Reading hr earlier would
        // consume blob bytes.
        certTransBlob.unmarshal(pduInput);
        super.unmarshalHresult(pduInput);
        // This is logged at debug level for every reply, whether hr reports success or failure.
        log.debug(toString());
    }

    /**
     * Property data returned by the CA.
     *
     * @return certTransBlob
     */
    public CertTransBlob getCertTransBlob() {
        return certTransBlob;
    }
}
