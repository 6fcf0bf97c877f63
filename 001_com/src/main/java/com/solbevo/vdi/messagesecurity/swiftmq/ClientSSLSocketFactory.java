/*
 * Makes client SSL sockets on demand: the first socket request calls the subclass's
 * createSSLContext once and keeps the context, and each socket is limited to SslUtils' client
 * protocols and cipher suites. During the handshake the TrustManagerImpl that the subclass places
 * in its context calls back into getTrustedThumbprints, which turns the router certificate's
 * subject into an identity and asks JmsThumbprintManager for that router's thumbprints. A
 * certificate naming no router identity yields no thumbprints and is rejected. The server socket
 * methods always throw, as this factory only connects out.
 */
package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.JmsThumbprintManager;
import com.swiftmq.net.SocketFactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * SSL socket factory for a server component connecting to a message router as a bus client.
 * Subclasses supply the SSL context (their certificate); the router is trusted when its
 * certificate has one of the thumbprints published for it. The bus client creates the factory
 * by class name.
 */
public abstract class ClientSSLSocketFactory implements SocketFactory, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ClientSSLSocketFactory.class);

    /**
     * Transient, so a deserialized factory starts without a context and sslFactory builds one on
     * first use.
     */
    private transient SSLContext sslContext;

    /**
     * @return the context the sockets are made with, presenting this component's certificate
     *         and trusting through a {@link TrustManagerImpl}
     */
    protected abstract SSLContext createSSLContext() throws Exception;

    /**
     * Synchronized so that concurrent first connections create a single context; a failed creation
     * is not kept, so the next socket request tries again.
     */
    private synchronized javax.net.ssl.SSLSocketFactory sslFactory() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = createSSLContext();
            } catch (Exception e) {
                throw new IOException("Unable to set up SSL: " + e.getMessage(), e);
            }
        }
        return sslContext.getSocketFactory();
    }

    /**
     * @return the thumbprints the router presenting the certificate may have: those published
     *         for the router its subject names
     */
    protected List<Thumbprint> getTrustedThumbprints(X509Certificate certificate) {
        // For example a subject "CN=Name" comes out as "name": the canonical form and subjectToId
        // lower-case it, and the "cn=" prefix is removed.
        String id = CertificateUtils.subjectToId(certificate.getSubjectX500Principal().getName(X500Principal.CANONICAL));
        try {
            // A subject not in identity format makes Identity throw; that and a non-router
            // identity both give an empty list, on which checkServerTrusted rejects the
            // certificate.
            Identity identity = new Identity(id);
            if (identity.getType() == Identity.IdentityType.ROUTER) {
                return JmsThumbprintManager.getInstance().getRouterThumbprints(identity.getName());
            }
            log.warn("Message server certificate names {}, not a router", id);
        } catch (MessageSecurityException e) {
            log.warn("Message server certificate names no identity: {}", id);
        }
        return Collections.emptyList();
    }

    /**
     * Applied to every client socket; the protocol and cipher suite limits only apply to SSL
     * sockets, which is what the SSL factory returns.
     */
    private Socket prepare(Socket socket, boolean tcpNoDelay) throws IOException {
        socket.setTcpNoDelay(tcpNoDelay);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT));
            ((SSLSocket) socket).setEnabledCipherSuites(SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT));
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, false);
    }

    @Override
    public Socket createSocket(String host, int port, boolean tcpNoDelay) throws IOException {
        // No handshake happens here; it runs on first I/O or an explicit startHandshake, and only
        // then does the trust manager check the router.
        return prepare(sslFactory().createSocket(host, port), tcpNoDelay);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return createSocket(address, port, false);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, boolean tcpNoDelay) throws IOException {
        return prepare(sslFactory().createSocket(address, port), tcpNoDelay);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        throw new IOException("Client socket factory: no server sockets");
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        throw new IOException("Client socket factory: no server sockets");
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        throw new IOException("Client socket factory: no server sockets");
    }

    /**
     * Trusts a router whose end-entity certificate has one of the thumbprints the factory trusts
     * for it; client certificates are not accepted.
     */
    public static class TrustManagerImpl implements X509TrustManager {

        private final ClientSSLSocketFactory factory;

        public TrustManagerImpl(ClientSSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This manager only judges the router side; asked about a client it rejects every
            // chain.
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Missing certificate chain");
            }
            // Only the end-entity certificate is compared, and no issuer in the chain is checked.
            // Each expected thumbprint is compared with one computed in its own algorithm, so
            // thumbprints published under different algorithms can each match.
            for (Thumbprint expected : factory.getTrustedThumbprints(chain[0])) {
                if (expected.equals(SslUtils.generateThumbprint(chain[0], expected.getAlgorithm()))) {
                    return;
                }
            }
            log.warn("Untrusted message server certificate: {}", chain[0].getSubjectX500Principal());
            throw new CertificateException("No trusted thumbprint matches " + chain[0].getSubjectX500Principal());
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No issuers are named, as trust rests on thumbprints alone.
            return new X509Certificate[0];
        }
    }
}
