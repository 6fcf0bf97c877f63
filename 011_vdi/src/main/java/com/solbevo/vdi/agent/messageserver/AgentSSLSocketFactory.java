/*
 * Builds TLS client sockets for the message bus. The constructor takes key managers from a
 * certificate manager whose store names come from getAgentName(). It pairs them with the trust
 * manager from createTrustManager() and keeps the resulting socket factory. Each createSocket
 * overload opens a socket through that factory and passes it to prepare, which sets TCP_NODELAY
 * and limits the enabled protocols, while server sockets are refused. The nested trust manager
 * accepts a server only if its leaf certificate matches a broker thumbprint in the agent
 * configuration, read afresh at each handshake.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.swiftmq.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory of the agent's message bus connections, created by the bus client by class
 * name. It presents the agent's certificate from the certificate store named by
 * {@link #getAgentName()} and trusts the message server by the broker thumbprints of the agent
 * configuration.
 */
public class AgentSSLSocketFactory implements SocketFactory {

    private static final Logger logger = Logger.getLogger(AgentSSLSocketFactory.class);

    private final javax.net.ssl.SSLSocketFactory factory;

    public AgentSSLSocketFactory() throws Exception {
        // The second store name is the first prefixed with "Pending", so with the default name the
        // stores are "Agent" and "PendingAgent". getAgentName() and createTrustManager() run here,
        // before any subclass constructor body, so overrides must not rely on subclass fields.
        SwiftMQCertificateManager certificates = new SwiftMQCertificateManager(
                SslUtils.getPreferredThumbprintAlgorithm(), getAgentName(), "Pending" + getAgentName(),
                SslUtils.getCertificateSignatureAlgorithm());
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(certificates.getKeyManagers(), new TrustManager[] {createTrustManager()}, null);
        factory = context.getSocketFactory();
    }

    /**
     * The trust manager checking the message server's certificate.
     */
    protected X509TrustManager createTrustManager() {
        return new ConfiguredThumbprintTrustManager();
    }

    /**
     * The name of the certificate store holding the agent's certificate.
     */
    protected String getAgentName() {
        return "Agent";
    }

    /**
     * Shared by every connecting overload. When SslUtils returns null protocols, the socket keeps
     * the defaults of the TLS context; the instanceof check guards the cast.
     */
    private Socket prepare(Socket socket, boolean tcpNoDelay) throws IOException {
        socket.setTcpNoDelay(tcpNoDelay);
        String[] protocols = SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT);
        if (protocols != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    /**
     * The overloads without a flag pass false, so Nagle's algorithm stays on unless the caller
     * asks otherwise.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, false);
    }

    @Override
    public Socket createSocket(String host, int port, boolean tcpNoDelay) throws IOException {
        return prepare(factory.createSocket(host, port), tcpNoDelay);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return createSocket(address, port, false);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, boolean tcpNoDelay) throws IOException {
        return prepare(factory.createSocket(address, port), tcpNoDelay);
    }

    /**
     * The factory only makes client connections, so every server socket request fails with an
     * IOException.
     */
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
     * Trusts a server whose certificate has one of the broker thumbprints the agent was given.
     */
    private static final class ConfiguredThumbprintTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // chain[0] is the server's own certificate and the only one compared, so an empty
            // chain cannot be checked.
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Missing certificate chain");
            }
            // Requires a Main instance, since GetSingletonInstance throws IllegalStateException
            // without one. The configuration is read on each handshake, so changed thumbprints
            // apply to the next connection, and a missing configuration rejects the server.
            AgentJmsConfig config = Main.GetSingletonInstance().getAgentJmsConfig();
            String thumbprints = config == null ? null : config.getBrokerSSLCertificateThumbprint();
            if (thumbprints != null) {
                // Entries are separated by semicolons and trimmed; for "X; ;Y" the blank middle
                // entry is skipped and X, then Y, are tried.
                for (String entry : thumbprints.split(";")) {
                    if (!entry.trim().isEmpty()) {
                        Thumbprint expected = Thumbprint.fromString(entry.trim());
                        // Each expected thumbprint names its own algorithm, so the certificate is
                        // hashed once per entry with that algorithm, and entries of different
                        // algorithms can be mixed.
                        if (expected.equals(SslUtils.generateThumbprint(chain[0], expected.getAlgorithm()))) {
                            return;
                        }
                    }
                }
            }
            logger.warn("Untrusted message server certificate: " + chain[0].getSubjectX500Principal());
            throw new CertificateException("Unexpected certificate: " + chain[0].getSubjectX500Principal());
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No issuers are advertised, because trust rests on thumbprints rather than on
            // certificate authorities.
            return new X509Certificate[0];
        }
    }
}
