package com.solbevo.rpc.pdu;

import com.solbevo.rpc.dcom.DComSession;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a call again on new connections when the transport fails (for example a connection the
 * server has closed). Errors the server reports are not retried.
 */
public class RetryMethodCall<T> {
    private static final Logger log = LogManager.getLogger();

    static final int MAX_ATTEMPTS = 2;

    private final DComSession session;
    private final Callable<T> callable;

    public RetryMethodCall(DComSession session, Callable<T> callable) {
        this.session = session;
        this.callable = callable;
    }

    public T call() throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return callable.call();
            } catch (IOException e) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw e;
                }
                log.warn("RPC transport failure on attempt {}, retrying: {}", attempt, e.getMessage());
                session.closeConnections();
            }
        }
    }
}
