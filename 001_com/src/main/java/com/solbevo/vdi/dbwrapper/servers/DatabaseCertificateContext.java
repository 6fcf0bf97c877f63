package com.solbevo.vdi.dbwrapper.servers;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertContext;

import java.io.IOException;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Allows per thread database certificate checking
 */
public class DatabaseCertificateContext {

    private static final Logger log = Logger.getLogger(DatabaseCertificateContext.class);

    /**
     * Prepares this thread's certificate context for a connection to host and port. Errors while
     * checking sessions are only logged, so host and port are set either way.
     */
    public static void setupContext(String host, int port, DatabaseSSLFactory databaseSSLFactory) {
        CertContext cc = CertContext.getThreadLocal();
        try {
            // CertContainer either does not exist, or exists and has been set previously
            // keep it, to be re-used for the new connection if possible
            CertContext.CertContainer certContainer = cc.getCertContainer();
            // An existing container is kept and reused. Cached sessions to the same endpoint are
            // dropped so the next handshake verifies the certificate again.
            if (certContainer != null) {
                // invalidate any existing sessions or the new cert, might not get into the
                // SSLContext
                invalidateExistingSessions(host, port, databaseSSLFactory.getSSLContext());
            } else {
                // cert not previously set locally, create new cert
                cc.setCertContainer(new CertContext.CertContainer());
            }
        } catch (Exception e) {
            log.warn("Problem checking/invalidating existing SSL sessions: {}", e);
        }
        // Reached even when the session check above failed.
        cc.setHostName(host);
        cc.setPort(port);

    }

    /**
     * This method allows invalidating a SSL session if the user has changed
     * a SSL cert and is now retrying the connection. This makes sure that our
     * certificate callback is invoked and we get to verify the new cert.
     */
    private static void invalidateExistingSessions(String host, int port, SSLContext sslContext) throws IOException {
        // loop over sessions and invalidate sessions with same target as current conn
        SSLSessionContext ssc = sslContext.getClientSessionContext();

        Enumeration<byte[]> e = ssc.getIds();
        while (e.hasMoreElements()) {
            SSLSession s = ssc.getSession(e.nextElement());
            // Only sessions whose port matches and whose host matches case-insensitively are
            // invalidated.
            if (s == null || (s.getPeerPort() != port || !host.equalsIgnoreCase(s.getPeerHost()))) {
                // session has been GCed or is to a different host, skip it
                continue;
            }

            // invalidate session
            s.invalidate();
        }
    }
}
