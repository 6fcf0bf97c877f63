/*
 * Builds Netty SSL contexts for the message router. Both sides present a router certificate from a
 * KeyVault-backed keystore. A peer is trusted only when its leaf certificate's thumbprint matches
 * one stored in the directory for the identity named in its subject. Construction blocks, polling
 * the cluster mode every two seconds until it becomes ENHANCED or a shutdown hook clears running;
 * then createCertsAndTps publishes the router's thumbprints and fills kmf. create later combines
 * kmf with a fresh RouterThumbprintChecker and the role's cipher and protocol lists from SslUtils.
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
import com.swiftmq.net.NettySslContextFactory;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.DelegatingSslContext;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class NettyRouterSSLEngineFactory implements NettySslContextFactory {
    private final static Logger log = Logger.getLogger(NettyRouterSSLEngineFactory.class);

    /**
     * Key manager factory over the KeyVault keystore, set once by createCertsAndTps and read by
     * create; it stays null when the constructor returns early for a disallowed mode or for
     * shutdown.
     */
    private KeyManagerFactory kmf;
    /**
     * Cleared by the shutdown hook thread and read by the constructor's wait loop on another
     * thread, hence volatile.
     */
    private volatile boolean running = true;

    public NettyRouterSSLEngineFactory() {
        
        if (ThumbprintLdapUtil.isDisallowEnhancedSecurityMode()) {
            log.debug("Mode is not ENHANCED, returning");
            return;
        }
        
        // The hook lets JVM shutdown end the wait loop below, which otherwise keeps polling for as
        // long as the mode is not ENHANCED.
        Thread stopThread = new Thread(()-> {
                    running = false;
                    },  "StopThread");
        Runtime.getRuntime().addShutdownHook(stopThread);

        // Polls every 2000 ms on the constructing thread, so the constructor returns only once the
        // mode is ENHANCED or shutdown has begun; an interrupt is logged and the loop goes on.
        while(running && MessageSecurityHandler.MSSecMode.ENHANCED != ThumbprintLdapUtil.getClusterMode()) {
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
    }

    /**
     * Runs three steps in order, each feeding the next: the certificate manager yields the
     * router's thumbprints, these are published under this computer's name so peers can verify it,
     * then the KeyVault keystore is loaded and wrapped in kmf. Every failure is logged and
     * re-thrown as an unchecked ProviderException, which escapes the constructor.
     */
    private void createCertsAndTps() {
        // Must come before JCA.newKeyStore and JCA.newKeyManagerFactory ask for type KeyVault;
        // Security.addProvider adds nothing and returns -1 when a provider of the same name is
        // already installed, so repeated construction does not stack providers.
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

        try {
            kmf = JCA.newKeyManagerFactory("KeyVault");
            // The keystore is opened with a null password.
            kmf.init(ks, null);
            log.info("Key Manager Factory Initialized Successfully");
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.error("Failed to build KeyVault keymanager factory: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to build KeyVault keymanager factory: " + e.getMessage(), e);
            }

            throw new ProviderException(e);
        }
    }

    @Override
    public Object create(boolean clientMode) throws Exception {
        // Both roles verify the peer with the thumbprint checker rather than a CA chain; only the
        // server side demands a client certificate, through ClientAuth.REQUIRE.
        if (clientMode) {
            //Client mode
            return SslContextBuilder
                    .forClient()
                    .trustManager(new RouterThumbprintChecker())
                    .ciphers(Arrays.asList(SslUtils.getCipherSuites(SslUtils.sslRole.CLIENT)))
                    .protocols(SslUtils.getSecureProtocols(SslUtils.sslRole.CLIENT))
                    .keyManager(kmf)
                    .build();
        } else {
            //Server mode
            SslContext serverCtx = SslContextBuilder.forServer(kmf)
                    .clientAuth(ClientAuth.REQUIRE)
                    .trustManager(new RouterThumbprintChecker())
                    .ciphers(Arrays.asList(SslUtils.getCipherSuites(SslUtils.sslRole.SERVER)))
                    .protocols(Arrays.asList(SslUtils.getSecureProtocols(SslUtils.sslRole.SERVER)))
                    .build();

            // initEngine runs on each engine this wrapper hands out, setting the cipher-order
            // preference per engine. Example: if getServerHonorsClientOrder returns true,
            // setUseCipherSuitesOrder(false) lets the client's suite order decide; if it returns
            // false, the server's list order wins.
            return new DelegatingSslContext(serverCtx) {
                @Override
                protected void initEngine(SSLEngine engine) {
                    boolean honorClientOrder = SslUtils.getServerHonorsClientOrder();
                    SSLParameters params = engine.getSSLParameters();
                    params.setUseCipherSuitesOrder(!honorClientOrder);
                    engine.setSSLParameters(params);
                }
            };
        }

    }

    /**
     * Trust manager that does no chain building: only the first certificate is checked, by
     * thumbprint, against the directory entries for the identity in its subject.
     */
    class RouterThumbprintChecker implements X509TrustManager {
        /**
         * Returned by getAcceptedIssuers, so no CA names are offered to the peer.
         */
        private final X509Certificate[] acceptedIssuers = new X509Certificate[0];

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            // A null or empty chain fails here, before verify indexes element 0.
            if (x509Certificates == null || x509Certificates.length == 0) {
                log.error("checkClientTrusted called with empty certificate chain");
                throw new CertificateException("Missing certificate chain");
            }

            verify(x509Certificates[0]);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            if (x509Certificates == null || x509Certificates.length == 0) {
                log.error("checkServerTrusted called with empty certificate chain");
                throw new CertificateException("Missing certificate chain");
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
         * certificate with that entry's own algorithm, so stored entries may mix algorithms.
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
                        log.debug("Inside the Router ThumbPrint checker");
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
