/*
 * Builds TLS client sockets for the message bus and refuses, with an IOException, to create server
 * sockets. Each new socket gets its own TLS context, made from the key managers of the shared
 * FileBasedCertificateManager and a trust manager that checks the server's certificate against a
 * thumbprint list. The thumbprint list and the read timeout are static fields shared by every
 * instance and every handshake. Values set through the static setters therefore reach sockets
 * created after the change.
 */
package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.swiftmq.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory for message bus clients whose certificates are kept by the
 * {@link FileBasedCertificateManager}: it presents the active certificates and trusts a server
 * only if its certificate has one of the thumbprints set with {@link #setThumbprint(String)}.
 * The bus client creates it by class name.
 */
public class FileBasedSSLSocketFactory implements SocketFactory {

    private static final Logger log = Logger.getLogger(FileBasedSSLSocketFactory.class);

    /**
     * The list is semicolon-separated and read at every handshake; while it is null, every server
     * is rejected.
     */
    private static volatile String thumbprints;
    /**
     * Each new socket gets this value in prepare; the default 0 means reads never time out.
     */
    private static volatile int socketTimeout;

    /**
     * Sets the accepted server thumbprints, separated by ';'.
     */
    public static void setThumbprint(String thumbprint) {
        thumbprints = thumbprint;
    }

    /**
     * Sets the read timeout of new sockets in milliseconds (0 waits forever).
     */
    public static void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }

    private javax.net.ssl.SSLSocketFactory sslFactory() throws IOException {
        try {
            // A fresh context is built for each socket, so key managers are fetched again for
            // every connection.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(FileBasedCertificateManager.getInstance().getKeyManagers(),
                    new TrustManager[] {new ThumbprintTrustManager()}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | com.solbevo.vdi.ssl.CertificateManagerException e) {
            // Both setup failures are wrapped in IOException, the only checked exception the
            // SocketFactory methods declare.
            throw new IOException("Unable to set up SSL: " + e.getMessage(), e);
        }
    }

    private Socket prepare(Socket socket, boolean tcpNoDelay) throws IOException {
        socket.setTcpNoDelay(tcpNoDelay);
        socket.setSoTimeout(socketTimeout);
        // If this returns null, the JDK's default protocols stay enabled; the instanceof check
        // leaves any non-SSL socket as it is.
        String[] protocols = SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT);
        if (protocols != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Delegates with tcpNoDelay false, which keeps Nagle's algorithm on.
        return createSocket(host, port, false);
    }

    @Override
    public Socket createSocket(String host, int port, boolean tcpNoDelay) throws IOException {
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
        // The factory only opens client connections, so every server socket overload throws.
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
     * Trusts a server certificate whose thumbprint is one of the configured thumbprints.
     */
    static final class ThumbprintTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Every client certificate is rejected, since the factory is used only on the client
            // side.
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty chain has no leaf certificate to hash, so it is rejected before the list is
            // read.
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Missing certificate chain");
            }
            // The list is read once into a local, so a concurrent setThumbprint cannot change it
            // partway through the loop.
            String configured = thumbprints;
            if (configured != null) {
                // For example, "X;;Y" gives the entries X, an empty entry and Y, and the empty one
                // is skipped.
                for (String entry : configured.split(";")) {
                    if (entry.trim().isEmpty()) {
                        continue;
                    }
                    Thumbprint expected = Thumbprint.fromString(entry.trim());
                    // Only the leaf certificate chain[0] is hashed, each time with the algorithm
                    // of the expected entry, so entries may use different algorithms.
                    if (expected.equals(SslUtils.generateThumbprint(chain[0], expected.getAlgorithm()))) {
                        return;
                    }
                }
            }
            // This is reached when the list is null, empty or has no match.
            log.warn("Untrusted message server certificate: {}", chain[0].getSubjectX500Principal());
            throw new CertificateException("No configured thumbprint matches " + chain[0].getSubjectX500Principal());
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No CA list is returned, because trust rests on thumbprints alone.
            return new X509Certificate[0];
        }
    }
}
