package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.dcom.OrpcResponse;
import com.solbevo.rpc.ndr.CertTransBlob;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reply to Request2. Wire order is request ID, disposition, three blobs, then the HRESULT.
 */
public class Request2Response extends OrpcResponse {

    private static final Logger log = LogManager.getLogger();

    private static final String X509_CERTIFICATE_TYPE = "X.509";




    // Request not yet processed or unable to confirm disposition.
    public static final int CR_DISP_INCOMPLETE =    0;

    // Request invalid or disposition failed.
    public static final int CR_DISP_ERROR =      0x1;

    // Request denied.
    public static final int CR_DISP_DENIED =     0x2;

    // Request processed and certificate issued.
    public static final int CR_DISP_ISSUED =     0x3;

    // Request processed and certificate issued to the submitter.
    public static final int CR_DISP_ISSUED_OUT_OF_BAND =     0x4;

    // Request was taken under submission.
    public static final int CR_DISP_UNDER_SUBMISSION =           0x5;

    // Request was processed and the issued certificate was revoked.
    public static final int CR_DISP_REVOKED =    0x6;



    private long requestId;

    protected HResult disposition = new HResult();

    private CertTransBlob fullResponse = new CertTransBlob();

    private CertTransBlob encodedCert = new CertTransBlob();

    private CertTransBlob dispositionMessage = new CertTransBlob();

    public Request2Response(TcpRpcConnection connection) {
        super(connection);
    }

    /**
     * This is the CA's verdict on the request. It is separate from hr, and a call can succeed
     * while this reports failure.
     */
    public HResult getDisposition() {
        return disposition;
    }

    /**
     * Returns null when no certificate bytes came back. It also returns null after logging any
     * parsing error, so callers must handle null.
     */
    public X509Certificate getEncodedCert() {
        byte[] pb = encodedCert.getPb();
        if (pb == null || pb.length == 0) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
            X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pb));
            return c;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * This is decoded from the blob, so toString only shows a message once unmarshal has filled
     * it.
     */
    public String getDispositionMessage() {
        return dispositionMessage.getString();
    }

    @Override
    public String toString() {
        return String.format(
                "Request2Response [hr=%s, orpcThat=%s, requestId=%s, disposition=%s, dispositionMessage=%s]", hr,
                orpcThat, requestId, disposition, getDispositionMessage());
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        super.unmarshal(pduInput);

        ByteBuf body = pduInput.getBodyBuf();
        // The ID is read unsigned, so values of 2^31 and above stay positive in the long.
        requestId = body.readUnsignedIntLE();

        disposition.unmarshal(pduInput);

        // Each blob starts on a 4-byte boundary, and the data before it may end mid-word. For
        // example, a 5-byte blob ending at offset 9 needs 3 pad bytes.
        pduInput.align4();

        fullResponse.unmarshal(pduInput);

        pduInput.align4();

        encodedCert.unmarshal(pduInput);

        pduInput.align4();
        dispositionMessage.unmarshal(pduInput);

        super.unmarshalHresult(pduInput);

        // Both results are checked. A successful call can still carry a failed disposition, and
        // only these cases are logged.
        if (hr.failed() || disposition.failed()) {
            log.error(toString());
        }
    }
}
