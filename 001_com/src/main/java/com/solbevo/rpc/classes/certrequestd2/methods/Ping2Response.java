package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcResponse;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ping2 returns nothing beyond ORPCTHAT and the HRESULT, so hr is the whole result of the call.
 */
public class Ping2Response extends OrpcResponse {

    private static final Logger log = LogManager.getLogger();

    public Ping2Response(TcpRpcConnection connection) {
        super(connection);
    }

    @Override
    public String toString() {
        return String.format("Ping2Response [hr=%s, orpcThat=%s]", hr, orpcThat);
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        super.unmarshal(pduInput);
        super.unmarshalHresult(pduInput);
        log.debug(toString());
    }
}
