package com.solbevo.rpc.dcom;

import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * A request on a COM interface. The stub data starts with ORPCTHIS; the IPID of the interface, if
 * any, goes in the request header as the object UUID.
 */
public abstract class OrpcRequest extends Request {

    private final Uuid ipid;

    /** Causality ID, new for each call. */
    private final Uuid cid = Uuid.randomUUID();

    protected OrpcRequest(TcpRpcConnection connection) {
        this(connection, null);
    }

    protected OrpcRequest(TcpRpcConnection connection, Uuid ipid) {
        super(connection);
        this.ipid = ipid;
    }

    @Override
    public Uuid getObjectUuid() {
        return ipid;
    }

    /**
     * ORPCTHIS: version 5.7, flags 0, reserved 0, causality ID, no extensions. 32 bytes.
     */
    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        new ComVersion(ComVersion.CLIENT_MAJOR, ComVersion.CLIENT_MINOR).marshal(pduOutput);
        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE(0);
        bb.writeIntLE(0);
        cid.marshal(pduOutput);
        pduOutput.writeReferentId(null);
    }
}
