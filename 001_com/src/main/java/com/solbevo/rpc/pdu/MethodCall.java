package com.solbevo.rpc.pdu;

import com.solbevo.rpc.dcom.DComSession;
import com.solbevo.rpc.transport.TcpRpcConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One call: binds the presentation context on the connection if needed, sends the request and
 * unmarshals the reply into the response.
 */
public class MethodCall<Q extends Request, R extends Response> {
    private static final Logger log = LogManager.getLogger();

    private final DComSession session;
    private final TcpRpcConnection connection;
    private final PresentationContext pctx;
    private final Q request;
    private final R response;

    public MethodCall(DComSession session, TcpRpcConnection connection, PresentationContext pctx, Q request,
            R response) {
        this.session = session;
        this.connection = connection;
        this.pctx = pctx;
        this.request = request;
        this.response = response;
    }

    public R call() throws Exception {
        int contextId = connection.getContextId(pctx);
        log.debug("Calling {} (opnum {}) on {} for session {}", request.getOpName(), request.getOpNum(),
                connection, session);
        PduInput pduInput = connection.call(request, contextId);
        response.unmarshal(pduInput);
        return response;
    }
}
