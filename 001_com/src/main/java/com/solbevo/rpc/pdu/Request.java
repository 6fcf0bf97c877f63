package com.solbevo.rpc.pdu;

import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * One method call's request: the operation number and the stub data that a subclass marshals.
 */
public abstract class Request {

    protected final TcpRpcConnection connection;

    protected Request(TcpRpcConnection connection) {
        this.connection = connection;
    }

    public TcpRpcConnection getConnection() {
        return connection;
    }

    public abstract int getOpNum();

    public abstract String getOpName();

    public abstract void marshalStubData(PduOutput pduOutput) throws Exception;

    /**
     * The object UUID carried in the request header; null for calls not made on an object.
     */
    public Uuid getObjectUuid() {
        return null;
    }

    /**
     * Marshals the stub data into a new output.
     */
    public PduOutput marshal() throws Exception {
        PduOutput pduOutput = new PduOutput();
        marshalStubData(pduOutput);
        return pduOutput;
    }
}
