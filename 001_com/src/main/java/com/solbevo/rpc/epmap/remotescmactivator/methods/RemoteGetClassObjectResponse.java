package com.solbevo.rpc.epmap.remotescmactivator.methods;

import com.solbevo.rpc.dcom.OrpcResponse;
import com.solbevo.rpc.dcom.PMInterfacePointer;
import com.solbevo.rpc.epmap.ActivationPropertiesOut;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteGetClassObjectResponse extends OrpcResponse {
    private static final Logger log = LogManager.getLogger();

    /**
     * Created eagerly so unmarshal always has a target to fill.
     */
    private PMInterfacePointer<ActivationPropertiesOut> actProperties = new PMInterfacePointer<>(new ActivationPropertiesOut());
    
    public RemoteGetClassObjectResponse(TcpRpcConnection connection) {
        super(connection);
    }

    public PMInterfacePointer<ActivationPropertiesOut> getActProperties() {
        return actProperties;
    }
    
    @Override
    public String toString() {
        return String.format("hr=%s, orpcThat=%s, actProperties=%s",
                hr,
                orpcThat,
                actProperties);
    }

    @Override
    public void unmarshal(PduInput pduInput) throws Exception {
        // Read order follows the wire: base header, then activation properties, then the HRESULT
        // last. Swapping any step misaligns every later field.
        super.unmarshal(pduInput);
        actProperties.unmarshal(pduInput);
        super.unmarshalHresult(pduInput);
        // Every decoded response is logged at info level.
        log.info(toString());
    }
}
