package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertContext;
import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.HardenedSSLSocketFactory;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Overrides SSLConnectionSocketFactory so that the target host name and port
 * are associated with the thread local certificate context before the
 * layered socket is created.
 */
public class SamlSSLSocketFactory extends SSLConnectionSocketFactory {
    private static final Logger logger = Logger.getLogger(SamlSSLSocketFactory.class);
    private static final HardenedSSLSocketFactory hardenedSocketFactory = new HardenedSSLSocketFactory (new CertMatchingTrustManager(ThumbprintManager.getDefault()));
    /**
     * Must stay below hardenedSocketFactory. Static fields initialise in textual order, so moving
     * it up would pass null to the constructor.
     */
    private static final SamlSSLSocketFactory instance = new SamlSSLSocketFactory();

    private SamlSSLSocketFactory() {
        super(hardenedSocketFactory, new SamlHostnameVerifier());
    }

    public static SamlSSLSocketFactory getInstance() {
        return instance;
    }

    private void prepareTarget(String destination, int port) {
        // The context is per thread, so the host and port stored here reach only code running on
        // this same thread.
        CertContext certContext = CertContext.getThreadLocal();

        try {
            // Existing sessions are invalidated only when a certificate container is set on the
            // context.
            if (certContext.getCertContainer() != null) {
                // We may be reusing a previous SSL session for this destination, so invalidate
                // any existing session for it.
                hardenedSocketFactory.invalidateExistingSessions(destination, port);
            }
        } catch (Exception e) {
            // Swallow exceptions if any and proceed
            logger.warn("Problem checking/invalidating existing SSL sessions: " + e);
            logger.debug("Problem checking/invalidating existing SSL sessions.", e);
        }
        // Host and port are recorded even when invalidation failed.
        certContext.setHostName(destination);
        certContext.setPort(port);
    }


    /**
     * Store the target host name and port in thread local data before creating the layered socket.
     */
    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port,
            HttpContext context) throws IOException {
        // Must run before the super call, so the thread-local context already holds this target
        // when the socket is layered.
        prepareTarget(target, port);
        return super.createLayeredSocket(socket, target, port, context);
    }
}
