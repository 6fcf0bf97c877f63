package com.solbevo.rpc.pdu;

import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * One method call's response. Subclasses call this unmarshal first, then read their stub data.
 */
public abstract class Response {

    protected final TcpRpcConnection connection;

    protected Response(TcpRpcConnection connection) {
        this.connection = connection;
    }

    /**
     * Fails on a fault PDU (its status is the first 4 bytes of the body) or on any PDU that is not
     * a response.
     */
    public void unmarshal(PduInput pduInput) throws Exception {
        if (pduInput.getPacketType() == PduInput.PTYPE_FAULT) {
            HResult status = HResult.fromWin32ErrorCode(pduInput.getBodyBuf().readIntLE());
            throw new DComException(status, "RPC fault returned by server");
        }
        if (pduInput.getPacketType() != PduInput.PTYPE_RESPONSE) {
            throw new DComException(com.solbevo.rpc.dcom.HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                    "Unexpected PDU type " + pduInput.getPacketType());
        }
    }
}
