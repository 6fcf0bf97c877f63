/*
 * Creates JSSE SSLEngines for the message router. Each engine presents the router certificate from
 * a KeyVault-backed keystore and trusts a peer only when its leaf certificate's thumbprint matches
 * a directory entry for the identity named in its subject. The constructor returns at once;
 * RouterCertsAndTpsThread waits for the cluster mode to turn ENHANCED, publishes the router's
 * thumbprints and then sets commonKM, so create can run before commonKM exists. Each create builds
 * a new SSLContext from commonKM and a fresh RouterThumbprintChecker, applies the role's ciphers
 * and protocols, and requires client certificates on the server side.
 */
package com.solbevo.vdi.servercommon.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.swiftmq.CertificateUtils;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQKeystoreManager;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;
import com.swiftmq.net.SSLEngineFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.NamingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class RouterSSLEngineFactory implements SSLEngineFactory {
    private final static Logger log = Logger.getLogger(RouterSSLEngineFactory.class);

    /**
     * Key managers from the KeyVault factory, written once by the background thread and read by
     * buildEngine on connection threads, hence volatile; null until that thread finishes, and for
     * good when enhanced mode is disallowed.
     */
    private volatile KeyManager[] commonKM;
    /**
     * Cleared by the shutdown hook thread and read by the background wait loop, hence volatile.
     */
    private volatile boolean running = true;

    public RouterSSLEngineFactory() {
        
        if (ThumbprintLdapUtil.isDisallowEnhancedSecurityMode()) {
            log.debug("Mode is not ENHANCED, returning");
            return;
        }

        // The hook lets JVM shutdown end the background loop, which otherwise keeps polling while
        // the mode is not ENHANCED.
        Thread stopThread = new Thread(()-> {
                    running = false;
                    },  "StopThread");
        Runtime.getRuntime().addShutdownHook(stopThread);

        // Waiting happens on this named thread so construction does not block; the loop polls
        // every 2000 ms and goes on after an interrupt. A ProviderException from createCertsAndTps
        // ends only this thread and leaves commonKM unset.
        new Thread(() -> {
            while (running && MessageSecurityHandler.MSSecMode.ENHANCED != ThumbprintLdapUtil.getClusterMode()) {
                log.debug("Waiting for cluster mode to turn ENHANCED");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.error("Thread {} interrupted", Thread.currentThread().getName());
                }
            }
            if (!running) {
                // shutting down
                return;
            }

            log.debug("Cluster mode is enhanced, creating certs and tps");

            createCertsAndTps();
        },  "RouterCertsAndTpsThread").start();
    }

    /**
     * Runs three steps in order, each feeding the next: the router's thumbprints are obtained and
     * published under this computer's name so peers can verify it, then the KeyVault keystore is
     * loaded and turned into key managers. Each failure is logged and re-thrown as
     * ProviderException before commonKM is touched.
     */
    private void createCertsAndTps() {
        // Must come before any KeyVault keystore or factory is requested; Security.addProvider
        // adds nothing and returns -1 when a provider of the same name is already installed.
        Security.addProvider(new KeyVaultKeyStoreProvider());
        // Generate and add certificate
        try {
            SwiftMQCertificateManager cm = new SwiftMQCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(),
                    "MQRouter", "PendingMQRouter",
                    SslUtils.getCertificateSignatureAlgorithm());
            List<Thumbprint> tps = cm.getCertificateThumbprints(new Identity(Identity.IdentityType.ROUTER, JMSUtil.COMPUTER_NAME).toString(), true);

            ThumbprintLdapUtil.updateRouterThumbprints(JMSUtil.COMPUTER_NAME, tps);

        } catch (MessageSecurityException e) {
            log.error("Failed to create Identity: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to create Identity: " + e.getMessage(), e);
            }

            throw new ProviderException(e);

        } catch (NamingException e) {
            log.error("Failed to add thumbprints to ldap: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to add thumbprints to ldap: " + e.getMessage(), e);
            }

            throw new ProviderException(e);

        } catch (Exception e) {
            log.error("Failed to create Router Certificate: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to create Router Certificate: " + e.getMessage(), e);
            }

            throw new ProviderException(e);
        }

        KeyStore ks;
        try {
            ks = JCA.newKeyStore("KeyVault");
            ks.load(new SwiftMQKeystoreManager("MQRouter"));

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            log.error("Failed to load KeyVault keystore: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load KeyVault keystore: " + e.getMessage(), e);
            }

            throw new ProviderException(e);
        }

        KeyManagerFactory kmf;
        try {
            kmf = JCA.newKeyManagerFactory("KeyVault");
            // The keystore is opened with a null password.
            kmf.init(ks, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.error("Failed to build KeyVault keymanager factory: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to build KeyVault keymanager factory: " + e.getMessage(), e);
            }

            throw new ProviderException(e);
        }

        // Only the finished array is published through the volatile field, so readers see either
        // null or the complete key managers.
        commonKM = kmf.getKeyManagers();
    }

    @Override
    public SSLEngine create(SocketChannel socketChannel, boolean clientMode) throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("creating SSLEngine for channel: " + socketChannel + " clientmode?" + clientMode);
        }

        SSLEngine engine = null;

        // The role selects which cipher and protocol lists buildEngine applies.
        SslUtils.sslRole role = clientMode ? SslUtils.sslRole.CLIENT : SslUtils.sslRole.SERVER;
        try {

            // A new trust manager and SSLContext are built per call; nothing is cached across
            // connections.
            engine = buildEngine(role, new TrustManager[] { new RouterThumbprintChecker() });
            if (clientMode) {
                engine.setUseClientMode(true);
            } else {
                engine.setUseClientMode(false);
                // This must follow buildEngine's setSSLParameters, because applying parameters
                // whose client-auth flags are false turns client authentication off again.
                engine.setNeedClientAuth(true);
            }

        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            log.error("Unexpected error while building SSLEngine: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Unexpected error while building SSLEngine: " + e.getMessage(), e);
            }
        }

        return engine;
    }

    private SSLEngine buildEngine(SslUtils.sslRole role, TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {
        // The context's protocol name comes from the role's preferred protocol; the enabled
        // protocol list is set separately in the parameters below.
        SSLContext ctx = JCA.newSSLContext(SslUtils.getPreferredProtocol(role));
        // A null commonKM here makes SSLContext.init use the key managers of the highest-priority
        // installed provider; the null SecureRandom leaves JSSE's default in place.
        ctx.init(commonKM, trustManagers, null);

        SSLEngine engine = ctx.createSSLEngine();

        SSLParameters params = new SSLParameters(SslUtils.getCipherSuites(role), SslUtils.getSecureProtocols(role));

        // Example: if getServerHonorsClientOrder returns true, setUseCipherSuitesOrder(false) lets
        // the client's suite order decide; client engines keep the parameters' default.
        if (role == SslUtils.sslRole.SERVER) {
            boolean honorClientOrder = SslUtils.getServerHonorsClientOrder();
            params.setUseCipherSuitesOrder(!honorClientOrder);
        }

        engine.setSSLParameters(params);
        engine.setEnableSessionCreation(true);

        return engine;
    }

    /**
     * Trust manager that does no chain building: only the first certificate is checked, by
     * thumbprint, against the directory entries for the identity in its subject.
     */
    class RouterThumbprintChecker implements X509TrustManager {
        private final X509Certificate[] acceptedIssuers = new X509Certificate[0];

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            // A null or empty chain is rejected with IllegalArgumentException, not
            // CertificateException, before verify indexes element 0.
            if (x509Certificates == null || x509Certificates.length == 0) {
                log.error("checkClientTrusted called with empty certificate chain");
                throw new IllegalArgumentException("Missing certificate chain");
            }

            verify(x509Certificates[0]);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            if (x509Certificates == null || x509Certificates.length == 0) {
                log.error("checkServerTrusted called with empty certificate chain");
                throw new IllegalArgumentException("Missing certificate chain");
            }

            verify(x509Certificates[0]);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return acceptedIssuers;
        }

        /**
         * Derives the identity from the canonical subject, picks the directory lookup by identity
         * type, and accepts on the first stored thumbprint equal to one computed from the
         * certificate with that entry's own algorithm.
         */
        private void verify(X509Certificate endEntityCert) throws CertificateException {
            String subject = endEntityCert.getSubjectX500Principal().getName(X500Principal.CANONICAL);

            if (log.isDebugEnabled()) {
                log.debug("Received cert with subject " + subject);
            }

            // Turns the canonical subject into the string Identity parses; a result Identity
            // rejects raises MessageSecurityException, handled by the first catch below.
            subject = CertificateUtils.subjectToId(subject);
            try {
                Identity identity = new Identity(subject);
                Identity.IdentityType idType = identity.getType();
                String id = identity.getName();
                List<Thumbprint> tps;
                switch (idType) {
                    case BROKER:
                        tps = ThumbprintLdapUtil.getBrokerThumbprints(id);
                        break;

                    case AGENT:
                        tps = ThumbprintLdapUtil.getDesktopThumbprints(id);
                        break;

                    case ROUTER:
                        tps = ThumbprintLdapUtil.getRouterThumbprints(id);
                        break;

                    case TUNNEL:
                        tps = ThumbprintLdapUtil.getTunnelThumbprints(id);
                        break;

                    // CSMS and EDGE share one lookup that takes the identity type as an argument.
                    case CSMS:
                    case EDGE:
                        tps = ThumbprintLdapUtil.getMessageClientThumbprints(idType, id);
                        break;

                    default:
                        log.error("Unsupported identity type:" + idType);
                        throw new CertificateException("Unsupported identity type:" + idType);
                }

                // At least one thumbprint must match
                if ((tps == null) || tps.isEmpty()) {
                    log.warn("Certificate thumbprint verification failed, no stored thumbprints. Presented identity: " +
                            subject);
                    throw new CertificateException("No known thumbprints: " + subject);
                }

                for (Thumbprint expectedTP : tps) {
                    // Example: with stored entries A in algorithm X and B in algorithm Y, the
                    // certificate is hashed with X and compared to A, then with Y and compared to
                    // B; the first equal pair returns.
                    Thumbprint receivedTP = SslUtils.generateThumbprint(endEntityCert, expectedTP.getAlgorithm());
                    if (expectedTP.equals(receivedTP)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Certificate thumbprint verification succeeded for: " + subject);
                        }
                        return;
                    }
                }

                log.warn("Certificate thumbprint verification failed, no matching thumbprint. Presented identity: " +
                        subject);
                throw new CertificateException("Unexpected certificate: " + subject);

            } catch (MessageSecurityException e) {
                //We catch this exception because we need other exception type than MessageSecurityException.
                log.warn("Badly formatted identity presented: " + subject);
                throw new CertificateException("Badly formatted identity presented: " + subject);
            } catch (Exception e) {
                log.debug("Exception: ", e);

                throw new CertificateException("Exception: " + e.getMessage());
            }

        }
    }
}
