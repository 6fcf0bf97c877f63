package com.solbevo.rpc.epmap.remotescmactivator;

import com.solbevo.rpc.dcom.DComSession;
import com.solbevo.rpc.epmap.remotescmactivator.methods.RemoteGetClassObjectRequest;
import com.solbevo.rpc.epmap.remotescmactivator.methods.RemoteGetClassObjectResponse;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.MethodCall;
import com.solbevo.rpc.pdu.PduSyntaxId;
import com.solbevo.rpc.pdu.PresentationContext;
import com.solbevo.rpc.pdu.RetryMethodCall;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * Presentation context for the system activator interface, carried with 32-bit NDR transfer
 * syntax.
 */
public class RemoteScmActivator extends PresentationContext {

    public RemoteScmActivator(DComSession session) {
        super(session, getAbstractSyntaxId(), getTransferSyntaxId());
    }

    public RemoteGetClassObjectResponse remoteGetClassObject(Uuid clsid, Uuid iid) throws Exception {
        // The connection, request and response are all created inside the lambda, so each run of
        // it works on new objects rather than ones left from an earlier run.
        return new RetryMethodCall<RemoteGetClassObjectResponse>(session, () -> {
            TcpRpcConnection connection = session.getEpmapConnection(this);
            return new MethodCall<RemoteGetClassObjectRequest, RemoteGetClassObjectResponse>(session, connection, this,
                    new RemoteGetClassObjectRequest(connection, clsid, iid),
                    new RemoteGetClassObjectResponse(connection)).call();
        }).call();
    }

    public static PduSyntaxId getAbstractSyntaxId() {
        return PduSyntaxId.SYSTEM_ACTIVATOR;
    }

    public static PduSyntaxId getTransferSyntaxId() {
        return PduSyntaxId.NDR_32BIT_V2;
    }

    /**
     * Builds a plain context with the same syntax ids, for use without an activator instance.
     */
    public static PresentationContext getPCtx(DComSession session) {
        return new PresentationContext(session, getAbstractSyntaxId(), getTransferSyntaxId());
    }
}
