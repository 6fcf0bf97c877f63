/*
 * Manages the client key and certificates that the agent uses for mutual TLS to the MQTT endpoint,
 * all held in one BCFKS keystore at a fixed path and protected by the password given to the
 * constructor. Helpers generate an RSA key pair and a PEM certificate request, and
 * makeCredentialsPost sends that request with a VM id and a one-time password to the hub over
 * HTTPS. addCertificate stores a client chain and CA certificates given as PEM text and writes the
 * keystore to disk. getKeyManagerFactory and getTrustManagerFactory give the TLS layer the
 * in-memory keystore, while getCombinedTrustManagerFactory rereads the file and pairs it with the
 * system trust store.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class MqttCertManager    {

    private static final Logger log = Logger.getLogger(MqttCertManager.class);

    /**
     * Default keystore file, used by the no-argument load, the short addCertificate overload and
     * getCombinedTrustManagerFactory.
     */
    private static final String MQTT_KEYSTORE_PATH = "/etc/solbevo/jms/mqtt.agent";
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final int DEFAULT_CERT_INTERVAL = 365; // Certificate valid for 1 year
    private static final String DEFAULT_KEY_ALGORITHM = "RSA";
    private static final String DEFAULT_SIGN_ALGORITHM = "SHA256withRSA";
    private static final String CLIENT_KEY_ALIAS = "client-key";
    /**
     * Applied as both the connect timeout and the socket timeout of the hub request, five seconds
     * each.
     */
    private static final int TIMEOUT_MILLISEC = 5000;

    private CertificateUtilsForLinuxAgent certificateUtils;
    private KeyStore keyStore = null;
    /**
     * Protects the keystore file and also each key entry, since the same password is used for
     * setKeyEntry and for the key manager.
     */
    private KeyStore.PasswordProtection keyStorePassword = null;

    public MqttCertManager(KeyStore.PasswordProtection keyStorePassword) {
        certificateUtils = CertificateUtilsForLinuxAgent.getInstance();
        this.keyStorePassword = keyStorePassword;
        // Because of this call, keyStore already holds the file contents, a new empty store, or
        // null after a load failure before any other method runs.
        loadKeyStore();
    }
    
    public String getPath() {
        return MQTT_KEYSTORE_PATH;
    }

    public KeyPair generateKeypair() throws NoSuchAlgorithmException {
        return certificateUtils.generateKeypair(DEFAULT_KEY_SIZE);
    }

    public String generateCSRString(String identity, KeyPair keyPair) throws OperatorCreationException, IOException {
    	return generateCSRString(identity, keyPair, DEFAULT_SIGN_ALGORITHM);
    }

    public String generateCSRString(String identity, KeyPair keyPair, String signAlgorithm) throws OperatorCreationException, IOException  {
        // The identity becomes the only subject attribute; for example, identity vm-7 gives the
        // subject CN=vm-7.
        String principal = "CN=" + identity;
                
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                new X500Principal(principal), keyPair.getPublic());

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(signAlgorithm);
        // The request is signed with the private half of the pair, which proves possession of the
        // key whose public half it carries.
        ContentSigner signer = csBuilder.build(keyPair.getPrivate());

        PKCS10CertificationRequest csr = p10Builder.build(signer);

        return convertCsrToString(csr);
    }

    private String convertCsrToString(PKCS10CertificationRequest csr) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        pemWriter.writeObject(csr);
        // Closing flushes the PEM writer's buffer into the StringWriter; reading the string before
        // this could return partial text.
        pemWriter.close();
        return stringWriter.toString();
    }

    public void loadKeyStore (String filePaths) {
        Path ksFilePath = Paths.get(filePaths);

        try {
            if (ksFilePath.toFile().exists() && ksFilePath.toFile().isFile()) {
                // A missing file or a path that is not a regular file skips reading, and any
                // keystore loaded earlier is then kept.
                keyStore = certificateUtils.readKeyStoreFromFile(ksFilePath, keyStorePassword);
            }

            if (keyStore == null) {
                // An empty BCFKS store is created only when nothing was read; load(null, null) is
                // what initializes it so that entries can be added.
                keyStore = JCA.newKeyStore("BCFKS");
                keyStore.load(null, null);
                log.debug("Created new empty BCFKS keystore");
            }
        } catch (Exception e) {
            log.error("Failed to load KeyStore from " + filePaths + ", error: " + e.getMessage());
            // A null store makes printKeyStore, getKeyPair and addCertificate do nothing.
            keyStore = null;
        }
    }

    public void printKeyStore() {
        if (keyStore == null){ 
            return;
        }

        log.debug("Printing keystore");

        try {
            Enumeration<String> aliases = keyStore.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // For a key entry, getCertificate gives the first certificate of its chain.
                log.debug(" alias " + keyStore.getCertificate(alias));
            }
        } catch (Exception e) {
            log.error("Failed to print KeyStore  , error: " + e.getMessage());
        }
    }
     public void loadKeyStore () {
        loadKeyStore(MQTT_KEYSTORE_PATH);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyPair getKeyPair() {
        KeyPair keypair = null;

        try {
            if(keyStore != null && keyStore.containsAlias(CLIENT_KEY_ALIAS)) {
                // Null is returned when the store is absent, lacks the client-key alias, or the
                // lookup throws, so callers must check for null.
                keypair = certificateUtils.getKeyPairFromKeyStore(keyStore, CLIENT_KEY_ALIAS, keyStorePassword);
            }
        } catch (Exception e) {
            log.debug("Failed to get Key Pair from Mqtt KeyStore, error: " + Utils.printExceptionStack(e));
        }

        return keypair;
    }

    public List<Certificate> loadCertificateChain(String certificateChain) throws Exception {
        Collection<? extends Certificate> certificates = null;
        InputStream stream = new ByteArrayInputStream(certificateChain.getBytes());

        // Reads each certificate in the text in order, so a PEM bundle holding a leaf and an
        // intermediate yields a two-element list.
        certificates = CertificateFactory.getInstance("X.509").generateCertificates(stream);

        return Arrays.asList(certificates.toArray(new Certificate[certificates.size()]));
    }

    public boolean addCertificate(String caCrt, String clientCrt, PrivateKey clientKey, String keyStorePath) {
        
        if (keyStore == null) return false;

        try {
            List<Certificate> caCerts = loadCertificateChain(caCrt);
            List<Certificate> clientCerts = loadCertificateChain(clientCrt);

            // The key and its chain replace any existing client-key entry and are locked with the
            // keystore password.
            keyStore.setKeyEntry(CLIENT_KEY_ALIAS, clientKey, keyStorePassword.getPassword(), clientCerts.toArray(new Certificate[clientCerts.size()]));

            for (int i = 0; i < caCerts.size(); ++i) {
                // CA certificates get aliases by position, so two CAs become ca-0 and ca-1;
                // higher-numbered entries from an earlier call stay in place.
                keyStore.setCertificateEntry("ca-" + i, caCerts.get(i));
            }

            // The in-memory store is already changed at this point, even if writing the file then
            // fails and false is returned.
            return certificateUtils.writeKeyStoreToFile(keyStore, keyStorePassword, Paths.get(keyStorePath));
        } catch (Exception e) {
            log.error("Failed to add certificates to KeyStore: " + e.getMessage(), e);
        }

        return false;
    }

    public boolean addCertificate(String caCrt, String clientCrt, PrivateKey clientKey) {
        return addCertificate(caCrt, clientCrt, clientKey, MQTT_KEYSTORE_PATH);
    }

    public KeyManagerFactory getKeyManagerFactory() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Key entries are unlocked with the keystore password, matching how addCertificate stored
        // the client key.
        kmf.init(keyStore, keyStorePassword.getPassword());
        return kmf;
    }
    public TrustManagerFactory getTrustManagerFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes only from this keystore, not from the system store; if keyStore is null, the
        // library falls back to its default trust source.
        tmf.init(keyStore);
        return tmf;
    }

    public TrustManagerFactory getCombinedTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, 
                CertificateException, IOException, NoSuchProviderException, 
                InstantiationException, ClassNotFoundException, IllegalAccessException {
        
        Provider bcProvider = JCA.getBouncyCastleProvider();
        // addProvider leaves the provider list unchanged when a provider with the same name is
        // already installed, so repeated calls add nothing.
        Security.addProvider(bcProvider);
        log.info("Registered BouncyCastle provider: " + bcProvider.getName());

        TrustManagerFactory sysFactory = 
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        sysFactory.init((KeyStore) null); // null = system trust store

        // The file is read again here instead of using the in-memory keyStore, so entries added
        // but not yet written are not seen, and a missing file throws.
        KeyStore bcfks= KeyStore.getInstance("BCFKS", JCA.getBouncyCastleProviderName());
        try (FileInputStream fis = new FileInputStream(MQTT_KEYSTORE_PATH)) {
            bcfks.load(fis, keyStorePassword.getPassword());
        }

        TrustManagerFactory bcfksFactory = 
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        bcfksFactory.init(bcfks);

        // Collect X509TrustManagers from both
        List<X509TrustManager> managers = new ArrayList<>();
        // System trust managers go first, followed by those from the keystore file.
        for (TrustManager tm : sysFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                managers.add((X509TrustManager) tm);
            }
        }
        for (TrustManager tm : bcfksFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                managers.add((X509TrustManager) tm);
            }
        }

        log.debug("Created combined trust manager with " + managers.size() + 
                          " X509TrustManagers");

        // Create combined trust manager
        X509TrustManager combined = new CombinedX509TrustManager(managers);
        return new StaticTrustManagerFactory(new TrustManager[] { combined });
    }



	public String makeCredentialsPost(String url, String vmId, String otp, String clientCsr, String hubThumbprint) throws Exception {
        log.info("Make Credentials Post to vmhub");
        String res = null;
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(TIMEOUT_MILLISEC)
                .setConnectTimeout(TIMEOUT_MILLISEC).build();
        SSLConnectionSocketFactory sslCSF = null;
        // The hub's certificate is trusted when it has the thumbprint of the LCM spec, otherwise
        // it must chain to the system trust store.
        final Thumbprint pinned = StringUtils.isEmpty(hubThumbprint) ? null : Thumbprint.fromString(hubThumbprint);
        try {
            final SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial((KeyStore) null, (chain, authType) -> pinned != null
                            && pinned.equals(Thumbprint.of(chain[0], pinned.getAlgorithm()))).build();
            // The single-argument constructor keeps the library's default hostname check.
            sslCSF = new SSLConnectionSocketFactory(sslContext);
        } catch (NoSuchAlgorithmException e) {
            // Checked setup failures are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslCSF)
        .setDefaultRequestConfig(requestConfig).build();
        try {

        HttpPost credentialsHub = new HttpPost(url);
        // Builds a body of the form {"vmId": ..., "otp": ..., "clientCsr": ...}, where clientCsr
        // is the PEM request text Base64-encoded.
        JsonNode vmIdNode = new ObjectMapper().readTree("{}");
        ObjectNode vmIdobjectNode = (ObjectNode)vmIdNode;
		vmIdobjectNode.put("vmId", vmId);
        vmIdobjectNode.put("otp", otp);
        vmIdobjectNode.put("clientCsr",Base64.encode(clientCsr));
        HttpEntity stringEntity = new StringEntity(vmIdobjectNode.toPrettyString(), ContentType.APPLICATION_JSON);
        credentialsHub.setEntity(stringEntity);
        
        // Connection or TLS failures throw out of the method after the outer finally closes the
        // client.
        CloseableHttpResponse response = httpClient.execute(credentialsHub);
        try {
            HttpEntity entity = response.getEntity();
            // The body is returned whatever the HTTP status; a failure while reading it is logged
            // and leaves res null.
            res = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
            EntityUtils.consume(entity);
        } catch (Exception e) {
            log.warn("Request to " +url +"failed: " + e.getMessage());
        } finally {
            response.close();
        }
        } finally {
            httpClient.close();
        }

        return res;
    }
}
