package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.SslUtils.sslRole;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.security.LinkedModeKeystoreManager;
import com.solbevo.vdi.lmv.natter.natter.SSLEngineFactory;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.CertificateValidationResults;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.ssl.InvalidCertificateException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An implementation of {@link SSLEngineFactory} that loads a trust manager with our internal client
 * certificate verifier.
 */
public class VipaSSLEngineFactory implements SSLEngineFactory {

   /**
    * Class level logger.
    */
   private static final Logger logger = Logger.getLogger(VipaSSLEngineFactory.class);

   /**
    * Native key vault used for certificate host lookup and chain validation.
    */
   private final KeyVault keyVault;

   /**
    * Singleton instance.
    */
   private static final SSLEngineFactory instance;

   static {
      // Built when the class is first loaded. A ProviderException from the constructor surfaces as
      // ExceptionInInitializerError, and the class is then unusable.
      instance = new VipaSSLEngineFactory();
   }

   /**
    * The key manager array for signing.
    */
   private final KeyManager[] keyManagers;

   /**
    * Default constructor.
    */
   private VipaSSLEngineFactory() {
      super();
      this.keyVault = new NativeKeyVault();
      logger.trace("+ VipaSSLEngineFactory");
      // The KeyVault provider must be registered before the "KeyVault" keystore and key manager
      // factory types can be looked up by name.
      Security.addProvider(new KeyVaultKeyStoreProvider());
      java.security.KeyStore keystore;
      try {
         keystore = JCA.newKeyStore("KeyVault");
         keystore.load(new LinkedModeKeystoreManager());
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
            | IOException e) {
         logger.error("Failed to load KeyVault keystore: " + e.getMessage());
         logger.debug(e, e);
         throw new ProviderException(e);
      }
      KeyManagerFactory kmf;
      try {
         kmf = JCA.newKeyManagerFactory("KeyVault");
         kmf.init(keystore, null);
      } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
         logger.error("Failed to build KeyVault keymanager factory: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug(e, e);
         }
         throw new ProviderException(e);
      }
      // These key managers are shared by every engine this factory builds, in both server and
      // client roles.
      this.keyManagers = kmf.getKeyManagers();
   }

   /**
    * Custom trust manager that accepts both the client and server directions.
    */
   final class ThumbprintTrustManager implements X509TrustManager {

      /**
       * Our list of empty accepted issuers.
       */
      private final X509Certificate[] acceptedIssuers;

      /**
       * The expected identity.
       */
      private final String expectedIdentity;

      /**
       * Primary Constructor.
       *
       * @param identity
       *                 the expected identity
       */
      public ThumbprintTrustManager(final String identity) {
         super();
         // An empty accepted-issuer list means no certificate authority names are suggested to the
         // peer when a client certificate is requested.
         this.acceptedIssuers = new X509Certificate[0];
         this.expectedIdentity = identity;
         logger.trace("PKIWithThumbprintVerifier loaded. Expected identity: {} ", identity);
      }

      /**
       * Verify a certificate chain against a thumbprint and expected identity.
       *
       * @param chain
       *              the chain to be tested matching the cluster's dump of certs
       * @throws CertificateException
       *                              if the certificate fails validation.
       */
      private void verifyCertificate(final X509Certificate[] chain) throws CertificateException {
         Thumbprint[] thumbprints = null;
         String identity = null;
         if (chain == null || chain.length == 0) {
            logger.error("Verify called with empty certificate chain for Pod: {}",
                  expectedIdentity);
            throw new CertificateException("Missing certificate chain");
         }

         TopologyManager tc = new TopologyManager();
         // Only the leaf certificate determines the identity; the rest of the chain matters only
         // for key vault validation on the cluster path.
         identity = chain[0].getSubjectX500Principal().getName("CANONICAL");

         // Determine whether we're talking to a cluster or an endpiont
         String endpointId = VipaSSLUtilities.subjectToEndpointId(identity);
         PodEndpoint ep = new TopologyManager().getPodEndpoint(endpointId);
         // Endpoint path: taken only when the leaf subject maps to a known pod endpoint and
         // managed certificates are in use. The presented endpoint ID must equal the expected
         // identity, ignoring case, unless no identity was expected.
         if (ep != null && !SslUtils.isNoManagedCertificate()) { // endpoints use thumbprints
            logger.trace("Verifying certificate. Presented identity: {}, expected identity: {}",
                  endpointId, this.expectedIdentity);
            if (expectedIdentity != null && !expectedIdentity.equalsIgnoreCase(endpointId)) {
               logger.warn("Certificate verification failed, unexpected identity. Presented "
                     + "identity: {},  expected identity: {}", endpointId, this.expectedIdentity);
               throw new CertificateException("Invalid identity: " + endpointId);
            }
            thumbprints = ep.getSSLTrustAnchor();
         } else { // not a pod endpoint? assume cluster
            // Cluster path: the identity is replaced by the host name the key vault reads from the
            // certificate, and that host must be the cluster ID of a known pod.
            try {
               identity = keyVault.getCertificateHost(chain[0]);
            } catch (KeyVaultException e) {
               throw new CertificateException("Invalid Certificate: " + e.getMessage());
            }
            Pod pod = tc.getPodFromClusterId(identity);
            // If no pod matches, thumbprints stay null and the thumbprint check below rejects the
            // certificate.
            if (pod != null) {
               try {
                  // On the cluster path the chain must pass key vault validation and then also
                  // match a pod thumbprint; both must succeed.
                  validateChain(chain, identity);
               } catch (InvalidCertificateException e) {
                  logger.debug("Certification check failed for expected identity: {} for "
                        + "cluster: {}", pod.getClusterGUID(), identity);
                  throw e;
               }
               thumbprints = pod.getSslTrustAnchor();
            }
         }
         if (!matchesThumbprint(thumbprints, chain, identity)) {
            logger.warn("Certificate thumbprint verification failed, no matching "
                  + "thumbprint for the certificate: {}", identity);
            throw new CertificateException("Invalid identity: " + identity);
         }
      }

      @Override
      public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         // Client and server checks run the same verification, so both directions are held to the
         // same thumbprint rules; authType is ignored.
         verifyCertificate(chain);
      }

      @Override
      public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         verifyCertificate(chain);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return acceptedIssuers;
      }

      /**
       * Determine if the certificate chain matches one of the thumbprints in the provided list.
       *
       * @param thumbprints
       *                    the array of thumbprint data we expect to match.
       * @param chain
       *                    the certificate chain in use
       * @param identity
       *                    the subject name of the certificate being verified
       * @return true if there is a match on any.
       */
      private boolean matchesThumbprint(final Thumbprint[] thumbprints,
            final X509Certificate[] chain, final String identity) {
         // Null or empty thumbprints always fail; there is no fallback to CA trust here.
         if (null == thumbprints || thumbprints.length == 0) {
            logger.warn("Certificate thumbprint verification failed, no configured "
                  + "thumbprints for endpoint: {}", identity);
            return false;
         }
         Thumbprint testPrint;
         for (Thumbprint thumbprint : thumbprints) {
            try {
               // Each configured thumbprint is recomputed from the leaf with that thumbprint's own
               // algorithm, so anchors of mixed algorithms can coexist, and one match is enough.
               testPrint = SslUtils.generateThumbprint(chain[0], thumbprint.getAlgorithm());
            } catch (CertificateEncodingException e) {
               logger.warn("Unable to generate the thumbprints for the certificate "
                     + "with subject name: {}", identity);
               // An encoding failure skips only this thumbprint; the remaining ones are still
               // tried.
               continue;
            }
            if (thumbprint.equals(testPrint)) {
               logger.trace("Certificate thumbprint verification succeeded for: {} with "
                     + "thumbprint algorithm: {}", expectedIdentity, thumbprint.getAlgorithm());
               return true;
            }
         }
         logger.warn("Certificate thumbprint verification failed, no matching thumbprint "
               + "for the certificate: {} against pod: {}", identity, expectedIdentity);
         return false;
      }

      /**
       * Validate the certificate chain through the key vault.
       *
       * @param chain
       *                    the chain to be validated
       * @param identity
       *                    the subject name of the certificate being verified
       * @throws CertificateException
       *                              if the certificate is invalid.
       */
      private void validateChain(final X509Certificate[] chain, final String identity)
            throws CertificateException {
         CertificateValidationResults result;
         try {
            // verify against the Windows certificate stores
            result = keyVault.validateCertificateChain(chain, identity);
         } catch (KeyVaultException e) {
            throw new CertificateException(
                  "Unable to validate certificate via Windows: " + e.getMessage());
         }
         if (result.isValid()) {
            return;
         }
         // Every reason field from the result goes into the message, so one log line shows why
         // validation failed.
         StringBuilder exception = new StringBuilder("ValidateCertificateChain Result: ");
         exception.append(result.getValidationResult()).append(", EndEntityReasons: ")
               .append(result.getEndEntityInvalidReasons()).append(", ChainReasons: ")
               .append(result.getChainInvalidReasons()).append(", WeakCryptoReasons: ")
               .append(result.getStrongCryptoValidationError());

         throw new InvalidCertificateException(result, exception.toString(), null);
      }
   }

   /**
    * Build an SSL engine for the given role.
    *
    * <p>Cipher suites and protocols are read from {@link LinkedModeDataUtil.GlobalPropertiesUtil}
    * when the global SSL configuration is enabled, otherwise the {@link SslUtils} defaults are used.
    * The first configured protocol is the preferred protocol for the SSL context.
    *
    * @param role
    *               the sslRole being targeted
    * @param mgr
    *               the local trust manager instance to be used
    * @return the engine instance.
    * @throws KeyManagementException
    *                                should not be thrown.
    * @throws NoSuchAlgorithmException
    *                                  should not be thrown.
    */
   private SSLEngine createEngine(final sslRole role, final TrustManager[] mgr)
         throws NoSuchAlgorithmException, KeyManagementException {

      // Resolve SSL settings from the Global SSL Configuration page.
      final boolean useGlobalSslConfig =
            LinkedModeDataUtil.GlobalPropertiesUtil.isGlobalSslConfigEnabled();
      final String[] cipherSuites = selectCipherSuites(role, useGlobalSslConfig);
      final String[] protocols = selectSecureProtocols(role, useGlobalSslConfig);
      // The first configured protocol selects the SSLContext, while the engine is limited to the
      // full list. For example, ["TLSv1.3", "TLSv1.2"] yields a "TLSv1.3" context with both
      // versions enabled.
      String preferredProtocol =
            protocols.length > 0 ? protocols[0] : SslUtils.getPreferredProtocol(role);

      SSLContext ctx;
      try {
         // First try with the preferred protocol from settings.
         ctx = JCA.newSSLContext(preferredProtocol);
      } catch (NoSuchAlgorithmException ex) {
         // The JRE does not support the requested protocol; fall back to the default protocol.
         String fallbackProtocol = SslUtils.getPreferredProtocol(role);
         logger.warn("VIPA TLS preferred protocol '{}' is not supported by this JRE, "
               + "falling back to '{}': {}", preferredProtocol, fallbackProtocol, ex.getMessage());
         preferredProtocol = fallbackProtocol;
         // A second NoSuchAlgorithmException from the fallback propagates, and getServerEngine and
         // getClientEngine then return null.
         ctx = JCA.newSSLContext(fallbackProtocol);
      }
      ctx.init(this.keyManagers, mgr, null);

      final SSLEngine engine = ctx.createSSLEngine();

      // Enforce the resolved cipher suites and protocols on the engine.
      final SSLParameters params = new SSLParameters(cipherSuites, protocols);
      if (role == sslRole.SERVER) {
         final boolean honorClientOrder = resolveHonorClientOrder(useGlobalSslConfig);
         // setUseCipherSuitesOrder(true) makes the server apply its own suite order, hence the
         // inverted flag.
         params.setUseCipherSuitesOrder(!honorClientOrder);
      }
      try {
         if (useGlobalSslConfig) {
            // Global signature schemes and named groups go into the same parameters object, so
            // they reach the engine in one setSSLParameters call covered by the same fallback.
            applyGlobalParameters(role, params);
         }
         engine.setSSLParameters(params);
      } catch (IllegalArgumentException ex) {
         // Fall back to SslUtils defaults when the JRE rejects the requested parameters.
         logger.warn("VIPA TLS parameters are not supported by this JRE for role={}, "
               + "useGlobalSslConfig={}, falling back to SslUtils defaults: {}", role,
               useGlobalSslConfig, ex.getMessage());
         // The fallback is built from scratch, so it also drops any configured signature schemes
         // and named groups, not only the rejected suites or protocols.
         final SSLParameters fallbackParams = new SSLParameters(SslUtils.getCipherSuites(role),
               SslUtils.getSecureProtocols(role));
         if (role == sslRole.SERVER) {
            fallbackParams.setUseCipherSuitesOrder(!SslUtils.getServerHonorsClientOrder());
         }
         engine.setSSLParameters(fallbackParams);
      }

      engine.setEnableSessionCreation(true);

      if (logger.isDebugEnabled()) {
         // The parameters are read back from the engine so the log shows what was actually
         // applied, including after a fallback.
         final SSLParameters appliedParams = engine.getSSLParameters();
         logger.debug("VIPA SSLEngine built: role={}, useGlobalSslConfig={}, preferredProtocol={}, "
               + "cipherSuites={}, secureProtocols={}", role, useGlobalSslConfig,
               preferredProtocol, Arrays.toString(appliedParams.getCipherSuites()),
               Arrays.toString(appliedParams.getProtocols()));
      }
      return engine;
   }

   /**
    * Select cipher suites for the given role.
    *
    * <p>When useGlobalSslConfig=true, returns the Global SSL Configuration allowlist for the matching
    * server/client direction if it is not empty. Otherwise returns the
    * {@link SslUtils#getCipherSuites(sslRole)} default.
    */
   private String[] selectCipherSuites(final sslRole role, final boolean useGlobalSslConfig) {
      final String[] defaults = SslUtils.getCipherSuites(role);
      if (!useGlobalSslConfig) {
         return defaults;
      }
      final List<String> list = role == sslRole.SERVER
            ? LinkedModeDataUtil.GlobalPropertiesUtil.getVipaServerCipherSuites()
            : LinkedModeDataUtil.GlobalPropertiesUtil.getVipaClientCipherSuites();
      // An empty configured list means the defaults are used, so configuration never hands the
      // engine an empty suite list.
      return list.isEmpty() ? defaults : list.toArray(new String[0]);
   }

   /**
    * Select secure protocols for the given role.
    *
    * <p>When useGlobalSslConfig=true, returns the Global SSL Configuration allowlist for the matching
    * server/client direction if it is not empty. Otherwise returns the
    * {@link SslUtils#getSecureProtocols(sslRole)} default.
    */
   private String[] selectSecureProtocols(final sslRole role, final boolean useGlobalSslConfig) {
      final String[] defaults = SslUtils.getSecureProtocols(role);
      if (!useGlobalSslConfig) {
         return defaults;
      }
      final List<String> list = role == sslRole.SERVER
            ? LinkedModeDataUtil.GlobalPropertiesUtil.getVipaServerSecureProtocols()
            : LinkedModeDataUtil.GlobalPropertiesUtil.getVipaClientSecureProtocols();
      // As with cipher suites, an empty configured list falls back to the defaults.
      return list.isEmpty() ? defaults : list.toArray(new String[0]);
   }

   /**
    * Resolves whether the server should honor the client's cipher suite order for the current
    * VIPA settings mode.
    */
   private boolean resolveHonorClientOrder(final boolean useGlobalSslConfig) {
      final Boolean configured = useGlobalSslConfig
            ? LinkedModeDataUtil.GlobalPropertiesUtil.getVipaServerHonorClientOrder()
            : null;
      // A null configured value falls back to the SslUtils default, and with global configuration
      // off the default is always used.
      return configured != null ? configured : SslUtils.getServerHonorsClientOrder();
   }

   /**
    * Apply the configured signature schemes and key exchange named groups.
    *
    * <p>Signature schemes are read for the given role and the VIPA named groups are shared for
    * both server and client. Empty lists leave the engine defaults unchanged.
    */
   private void applyGlobalParameters(final sslRole role, final SSLParameters params) {
      // --- Signature schemes ---
      final List<String> sigAlgos = role == sslRole.SERVER
            ? LinkedModeDataUtil.GlobalPropertiesUtil.getVipaServerSignatureSchemes()
            : LinkedModeDataUtil.GlobalPropertiesUtil.getVipaClientSignatureSchemes();

      // Empty lists leave the engine's own defaults in place; the named groups below are shared by
      // both roles.
      if (!sigAlgos.isEmpty()) {
         setParameter(params, "setSignatureSchemes", sigAlgos.toArray(new String[0]));
      }

      // --- Key exchange named groups ---
      final List<String> namedGroups =
            LinkedModeDataUtil.GlobalPropertiesUtil.getVipaNamedGroups();
      if (!namedGroups.isEmpty()) {
         setParameter(params, "setNamedGroups", namedGroups.toArray(new String[0]));
      }
   }

   /**
    * SSLParameters gained these setters after Java 17; on a runtime without them the engine keeps
    * its defaults (the jdk.tls.* system properties).
    */
   private static void setParameter(final SSLParameters params, final String setter, final String[] values) {
      try {
         SSLParameters.class.getMethod(setter, String[].class).invoke(params, (Object) values);
      } catch (ReflectiveOperationException e) {
         logger.warn("LMV: SSLParameters." + setter + " is not available on this runtime");
      }
   }

   /**
    * Return the singleton instance.
    *
    * @return the {@link SSLEngineFactory} instance to use.
    */
   public static SSLEngineFactory getInstance() {
      return instance;
   }

   @Override
   public SSLEngine getServerEngine(final Object identity) {
      String id = null;
      if (identity instanceof String) {
         id = (String) identity;
      }
      SSLEngine engine = null;
      // A non-String identity becomes null, which turns off the expected-identity check on the
      // endpoint path.
      ThumbprintTrustManager mgr = new ThumbprintTrustManager(id);

      try {
         engine = createEngine(sslRole.SERVER, new TrustManager[] {mgr});
         // need an SSL client-certificate
         engine.setNeedClientAuth(true);
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
         // On a checked failure the engine stays null and null is returned, so callers must handle
         // a missing engine.
         logger.error("Unexpected error while building server SSLEngine: " + e.getMessage());
         logger.debug(e, e);
      }
      return engine;
   }

   @Override
   public SSLEngine getClientEngine(final Object identity) {
      String id = null;
      if (identity instanceof String) {
         id = (String) identity;
      }
      SSLEngine engine = null;
      ThumbprintTrustManager mgr = new ThumbprintTrustManager(id);

      try {
         engine = createEngine(sslRole.CLIENT, new TrustManager[] {mgr});
         engine.setUseClientMode(true);
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
         logger.error("Unexpected error while building client SSLEngine: " + e.getMessage());
         logger.debug(e, e);
      }
      return engine;
   }

   @Override
   public long getHandshakeTimeout() {
      // 5000 ms means a handshake not finished within five seconds times out.
      return 5000L; // ms
   }
}
