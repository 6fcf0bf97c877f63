/*
 * Static service provider helpers whose shared state is volatile configuration fields, metadata
 * caches and two replay stores. Authenticator metadata is built from static XML or an HTTP fetch
 * into SamlAuthenticatorMetadata and cached by metadata URL until it expires. This side's metadata
 * is built, serialized and cached; the broker's copy is also signed. An incoming login goes
 * through determineAssertion, then resolveArtifact (an ArtifactResolve over SOAP) or parse. It
 * then passes acceptMessage, acceptResponse (status, decryption, issuer, encryption rule,
 * signature) and acceptAssertion (signature, issuer, time windows, audience, replay). Attribute
 * readers then pull values, decrypting under the credential provider's
 * startUsingKey/finishedWithKey bracket.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.InvalidCertificateException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Artifact;
import org.opensaml.saml.saml2.core.ArtifactResolve;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCriterion;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * SAML service provider work of the broker and of admin SAML: the authenticators' (IdPs')
 * metadata, this side's metadata and authentication requests, resolving artifacts and checking
 * responses and assertions (signature, issuer, time window, audience, replay), and reading the
 * subject and attributes of an accepted assertion.
 *
 * Attributes read from Type-B assertions: "certificate" (the user's certificate, Base64 DER),
 * "disclaimer" ("true" once accepted) and "password". An attribute may also come as an
 * EncryptedAttribute, which is decrypted with the broker's encryption keys.
 */
public final class SamlUtil {

    private static final Logger logger = Logger.getLogger(SamlUtil.class);

    /** Parsed static metadata documents by entity ID, filled by SamlAuthenticator. */
    public static final Map<String, XMLObject> staticMetadataCache = new ConcurrentHashMap<>();

    private static final String ATTR_CERTIFICATE = "certificate";
    private static final String ATTR_DISCLAIMER = "disclaimer";
    private static final String ATTR_PASSWORD = "password";
    /**
     * Pseudo-name accepted as a key by getAttributeValuesByNamesFromArtifact to ask for the
     * subject's name ID instead of an attribute.
     */
    private static final String SUBJECT_NAME = "SUBJECT_NAME";
    /**
     * Artifact layout checked by resolveArtifact: 2-byte type code, 2-byte endpoint index, 20-byte
     * source ID (SHA-1 of the issuer's entity ID) and a 20-byte message handle, 44 bytes in total.
     */
    private static final int ARTIFACT_TYPE_CODE = 0x0004;
    private static final int ARTIFACT_LENGTH = 44;
    /** How long metadata fetched without a validUntil is used before it is fetched again. */
    private static final long METADATA_REFRESH_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * One shared generator for every message ID made by newId.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Keyed by metadata URL. An entry is replaced when it has expired or when
     * validateAuthenticator reloads it, and is never removed.
     */
    private static final Map<String, SamlAuthenticatorMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Keyed by "entityId|charset" and paired with adminMetadataValidUntil under the same key;
     * clearGeneratedMetadata clears only this map, which is enough to force a rebuild.
     */
    private static final Map<String, String> adminMetadataCache = new ConcurrentHashMap<>();
    /**
     * Holds the broker metadata for a single charset; asking for another charset rebuilds it and
     * replaces the cached copy.
     */
    private static volatile String brokerMetadata;
    private static volatile Instant brokerMetadataValidUntil;
    private static volatile String brokerMetadataCharset;
    private static final Map<String, Instant> adminMetadataValidUntil = new ConcurrentHashMap<>();

    /**
     * Never null, because setSamlConfiguration substitutes an empty configuration for null.
     */
    private static volatile SamlLdapConfiguration samlConfiguration = new SamlLdapConfiguration();
    private static volatile boolean samlEnabled;
    /**
     * Applied on both sides of every NotBefore/NotOnOrAfter window in checkWindow; 15 s by
     * default.
     */
    private static volatile int clockDifferenceLeewayMilliseconds = 15000;
    /**
     * Handed to each Decrypter built in decrypter() through setRootInNewDocument.
     */
    private static volatile boolean useDecryptedDocumentAsRoot = true;
    /**
     * Replay stores of artifacts and assertion IDs. Replacing a store through its setter drops
     * every ID remembered so far.
     */
    private static volatile Cache<String, Boolean> artifactSeenBefore = seenBeforeStore(10000);
    private static volatile Cache<String, Boolean> assertionSeenBefore = seenBeforeStore(10000);

    private SamlUtil() {
    }

    // ---- configuration ----

    public static SamlLdapConfiguration getSamlConfiguration() {
        return samlConfiguration;
    }

    public static void setSamlConfiguration(SamlLdapConfiguration configuration) {
        // Resetting the configuration also resets samlEnabled from it, overriding an earlier
        // setSamlEnabled call.
        samlConfiguration = configuration == null ? new SamlLdapConfiguration() : configuration;
        samlEnabled = samlConfiguration.isSamlAuthEnabled();
    }

    public static boolean isSamlEnabled() {
        return samlEnabled;
    }

    public static void setSamlEnabled(boolean enabled) {
        samlEnabled = enabled;
    }

    public static void setClockDifferenceLeewayMilliseconds(int leeway) {
        // A negative leeway becomes 0, so the windows are checked exactly.
        clockDifferenceLeewayMilliseconds = Math.max(0, leeway);
    }

    public static void setArtifactSeenBeforeStoreSize(int size) {
        artifactSeenBefore = seenBeforeStore(size);
    }

    public static void setAssertionSeenBeforeStoreSize(int size) {
        assertionSeenBefore = seenBeforeStore(size);
    }

    public static void setUseDecryptedDocumentAsRoot(boolean useAsRoot) {
        useDecryptedDocumentAsRoot = useAsRoot;
    }

    private static Cache<String, Boolean> seenBeforeStore(int size) {
        // A size below 1 becomes 1. Entries are dropped 1 hour after being written, or earlier
        // once more than size entries are held; a dropped ID no longer counts as seen.
        return CacheBuilder.newBuilder().maximumSize(Math.max(1, size)).expireAfterWrite(1, TimeUnit.HOURS).build();
    }

    // ---- XML ----

    /**
     * Parses an XML document (e.g. static metadata) into its object tree.
     */
    public static XMLObject unmarshallFromString(String xml) throws UnsupportedEncodingException, SamlException {
        if (xml == null) {
            throw new SamlException("No XML to parse");
        }
        try {
            // The string is encoded to UTF-8 bytes, and the parser reads those bytes.
            return XMLObjectSupport.unmarshallFromBytes(xml.getBytes(StandardCharsets.UTF_8));
        } catch (UnmarshallingException e) {
            throw new SamlException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return the metadata's EntityDescriptor, or the first one of an EntitiesDescriptor
     */
    public static EntityDescriptor getEntityDescriptor(XMLObject metadata) throws SamlException {
        // Only one entity is returned. A direct EntityDescriptor child of an EntitiesDescriptor
        // wins; otherwise the first nested EntitiesDescriptor is searched recursively. If that
        // first group holds none, this throws without trying its siblings.
        if (metadata instanceof EntityDescriptor ed) {
            return ed;
        }
        if (metadata instanceof EntitiesDescriptor eds) {
            for (EntityDescriptor ed : eds.getEntityDescriptors()) {
                return ed;
            }
            for (EntitiesDescriptor child : eds.getEntitiesDescriptors()) {
                return getEntityDescriptor(child);
            }
        }
        throw new SamlException("Metadata holds no EntityDescriptor");
    }

    public static String getXmlFromSAMLObject(XMLObject object) throws SamlException {
        try {
            // Marshalls the object to DOM and renders the DOM as text.
            return SerializeSupport.nodeToString(XMLObjectSupport.marshall(object));
        } catch (MarshallingException e) {
            throw new SamlException("Could not marshall " + object, e);
        }
    }

    /**
     * Unlike getXmlFromSAMLObject, uses a JAXP Transformer with the given output encoding, so the
     * XML declaration names that charset. The bytes are decoded back with the same charset. An
     * unknown charset name ends up as a SamlException.
     */
    private static String serialize(XMLObject object, String charset) throws SamlException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, charset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(XMLObjectSupport.marshall(object)), new StreamResult(out));
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (Exception e) {
            throw new SamlException("Could not serialize " + object + ": " + e.getMessage(), e);
        }
    }

    static <T extends XMLObject> T build(Class<T> type, javax.xml.namespace.QName name) {
        return XMLObjectSupport.create(type, name);
    }

    /**
     * Reads the public static DEFAULT_ELEMENT_NAME that OpenSAML object interfaces declare, so a
     * type without it fails with IllegalStateException.
     */
    private static <T extends XMLObject> T build(Class<T> type) {
        try {
            return build(type, (javax.xml.namespace.QName) type.getField("DEFAULT_ELEMENT_NAME").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type + " has no element name", e);
        }
    }

    /**
     * 16 random bytes give 32 hex digits; the leading "_" keeps the value a valid XML ID, which
     * may not start with a digit. For example "_" followed by 32 hex characters, 33 characters in
     * total.
     */
    static String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return "_" + HexFormat.of().formatHex(b);
    }

    // ---- hashing, artifacts, HTTP ----

    /**
     * @return the hex digest of the text with the named algorithm (e.g. "SHA-384")
     */
    public static String getHash(String data, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // String.valueOf turns null into "null", so null data still hashes. An unknown
            // algorithm name becomes IllegalArgumentException.
            return HexFormat.of().formatHex(md.digest(String.valueOf(data).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest " + algorithm, e);
        }
    }

    /**
     * @return an identifier binding an admin SAML login to the browser and address it came from
     */
    public static String getAdminSamlBindingId(String browserId, String remoteAddr) {
        return getHash(browserId + "|" + remoteAddr, "SHA-384");
    }

    /**
     * @return the artifact as sent by the client (URL-decoded and trimmed), or null if none
     */
    public static String getArtifactId(String artifact) {
        if (StringUtils.isBlank(artifact)) {
            return null;
        }
        String id = artifact.trim();
        // Decoding only when a '%' is present keeps a plain Base64 '+' intact, which URLDecoder
        // would turn into a space.
        if (id.indexOf('%') >= 0) {
            id = URLDecoder.decode(id, StandardCharsets.UTF_8);
        }
        return id;
    }

    /**
     * @param timeout seconds for connecting and reading; 0 waits indefinitely
     */
    public static CloseableHttpClient buildHttpClient(int timeout) {
        // Seconds become milliseconds, negatives become 0, and the result is capped at
        // Integer.MAX_VALUE because RequestConfig takes an int. For example 30 becomes 30000; 0
        // means no timeout in HttpClient.
        int ms = (int) Math.min(Integer.MAX_VALUE, TimeUnit.SECONDS.toMillis(Math.max(0, timeout)));
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(ms).setSocketTimeout(ms).setConnectionRequestTimeout(ms).build();
        // The connect, socket and pool-request timeouts all get the same value; TLS goes through
        // SamlSSLSocketFactory.
        return HttpClients.custom().setSSLSocketFactory(SamlSSLSocketFactory.getInstance()).setDefaultRequestConfig(rc).build();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.debug("Error closing {}: {}", closeable, e.getMessage());
            }
        }
    }

    // ---- authenticator metadata ----

    /**
     * @return the authenticator's metadata, fetched again once it has expired
     */
    static SamlAuthenticatorMetadata getAuthenticatorMetadata(SamlAuthenticator authenticator)
            throws SamlException, ComponentInitializationException {
        // Check-then-put without a lock, so two threads may both load the same metadata; the later
        // put wins.
        SamlAuthenticatorMetadata md = metadataCache.get(authenticator.getMetadataUrl());
        if (md == null || md.hasExpired()) {
            md = loadAuthenticatorMetadata(authenticator, null);
            metadataCache.put(authenticator.getMetadataUrl(), md);
        }
        return md;
    }

    private static SamlAuthenticatorMetadata loadAuthenticatorMetadata(SamlAuthenticator authenticator,
            CloseableHttpClient client) throws SamlException, ComponentInitializationException {
        String url = authenticator.getMetadataUrl();
        // Static metadata takes precedence over fetching; the metadata URL still serves as the
        // cache key.
        if (StringUtils.isNotEmpty(authenticator.getStaticMetadata())) {
            // Parsed once per URL; later loads reuse the stored tree rather than parsing the
            // string again.
            if (!staticMetadataCache.containsKey(url)) {
                try {
                    staticMetadataCache.put(url, unmarshallFromString(authenticator.getStaticMetadata()));
                } catch (UnsupportedEncodingException e) {
                    throw new SamlException("Static metadata could not be read", e);
                }
            }
            StaticMetadataProvider provider = new StaticMetadataProvider(url);
            provider.initMetadatResolver();
            provider.initialize();
            EntityDescriptor ed;
            try {
                ed = provider.resolveSingle(new CriteriaSet());
            } catch (ResolverException e) {
                throw new SamlException("Static metadata of " + url + " could not be resolved", e);
            }
            // Passing false keeps the document's own validUntil; without one the metadata never
            // expires.
            return toMetadata(authenticator, ed, authenticator.getStaticMetadata(), false);
        }
        // When the caller passes no client, one is built with the authenticator's timeout and
        // closed in the finally block; a caller's client is left open.
        CloseableHttpClient httpClient = client != null ? client : buildHttpClient(authenticator.getTimeout());
        try {
            NonCachingHttpMetadataProvider provider = new NonCachingHttpMetadataProvider(httpClient, url);
            provider.initAndFetchMetaData();
            EntityDescriptor ed = getEntityDescriptor(provider.getMetadataXML());
            // The raw bytes are decoded as UTF-8 for the copy stored as raw XML.
            return toMetadata(authenticator, ed, new String(provider.getMetadata(), StandardCharsets.UTF_8), true);
        } catch (ResolverException e) {
            throw new SamlException("Metadata could not be fetched from " + url + ": " + e.getMessage(), e);
        } finally {
            if (client == null) {
                closeQuietly(httpClient);
            }
        }
    }

    private static SamlAuthenticatorMetadata toMetadata(SamlAuthenticator authenticator, EntityDescriptor ed,
            String rawXml, boolean fetched) throws SamlException {
        String url = authenticator.getMetadataUrl();
        SamlAuthenticatorMetadata md = new SamlAuthenticatorMetadata(url);
        if (ed == null || StringUtils.isBlank(ed.getEntityID())) {
            throw new MissingSamlMetadataException("Metadata has no entity ID", MetadataFieldType.ENTITY_ID, url);
        }
        md.setEntityId(ed.getEntityID());
        md.setRawXml(rawXml);
        // Only the SAML 2.0 identity provider role is used; metadata with only other roles is
        // rejected.
        IDPSSODescriptor idp = ed.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (idp == null) {
            throw new SamlException("Metadata of " + ed.getEntityID() + " has no SAML 2.0 identity provider role");
        }
        List<PublicKey> signing = new ArrayList<>();
        for (KeyDescriptor kd : idp.getKeyDescriptors()) {
            List<Credential> creds = credentialsOf(kd.getKeyInfo());
            // A descriptor without a use counts for both signing and encryption. Signing gets
            // every key from descriptors not marked ENCRYPTION. The encryption key is the first
            // credential of the first non-SIGNING descriptor that has any. Example: [SIGNING k1,
            // none k2, ENCRYPTION k3] gives signing k1 and k2, and encryption k2.
            if (kd.getUse() != UsageType.ENCRYPTION) {
                creds.forEach(c -> signing.add(c.getPublicKey()));
            }
            if (kd.getUse() != UsageType.SIGNING && md.getEncryptionKey() == null && !creds.isEmpty()) {
                md.setEncryptionKey(creds.get(0).getPublicKey());
            }
        }
        if (signing.isEmpty()) {
            throw new MissingSamlMetadataException("Metadata has no signing key", MetadataFieldType.SIGNING_KEY, url);
        }
        md.setSigningKeys(signing);
        // Endpoints are added in document order; resolveArtifact selects one by the index carried
        // in the artifact.
        idp.getArtifactResolutionServices().forEach(md::addArtifactResolutionEndpoint);
        if (authenticator.isArtifactResolutionRequired() && md.getArtifactResolutionEndpoints().isEmpty()) {
            throw new MissingSamlMetadataException("Metadata has no artifact resolution service",
                    MetadataFieldType.ARTIFACT_RESOLUTION_SERVICE, url);
        }
        md.setIdpHandOffUrl(ssoLocation(idp));
        // The EntityDescriptor's validUntil wins over the role's. Fetched metadata with no
        // validUntil, or one more than an hour ahead, is refetched after an hour. Example: 10 days
        // ahead becomes now + 1 h; 20 minutes ahead stays 20 minutes.
        Instant validUntil = ed.getValidUntil() != null ? ed.getValidUntil() : idp.getValidUntil();
        if (validUntil == null || fetched && validUntil.toEpochMilli() > System.currentTimeMillis() + METADATA_REFRESH_MS) {
            validUntil = fetched ? Instant.now().plusMillis(METADATA_REFRESH_MS) : validUntil;
        }
        // Static metadata without validUntil gets a date at Long.MAX_VALUE, so hasExpired never
        // forces a reload.
        md.setValidUntil(validUntil == null ? new Date(Long.MAX_VALUE) : Date.from(validUntil));
        return md;
    }

    private static String ssoLocation(IDPSSODescriptor idp) {
        String fallback = null;
        // The Redirect binding is preferred, then POST; otherwise the first SSO location seen (of
        // any binding) is used. Example: [Artifact a, POST p] gives p, [SOAP s] gives s, and no
        // services gives null.
        for (String binding : List.of(SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI)) {
            for (SingleSignOnService sso : idp.getSingleSignOnServices()) {
                if (binding.equals(sso.getBinding())) {
                    return sso.getLocation();
                }
                fallback = fallback == null ? sso.getLocation() : fallback;
            }
        }
        return fallback;
    }

    private static List<Credential> credentialsOf(KeyInfo keyInfo) throws SamlException {
        List<Credential> creds = new ArrayList<>();
        if (keyInfo == null) {
            return creds;
        }
        // The inline resolver reads the keys and certificates written inside the KeyInfo itself.
        KeyInfoCredentialResolver resolver = SAMLHelper.buildBasicInlineKeyInfoResolver();
        try {
            resolver.resolve(new CriteriaSet(new KeyInfoCriterion(keyInfo))).forEach(creds::add);
        } catch (ResolverException e) {
            throw new SamlException("Key in metadata could not be read: " + e.getMessage(), e);
        }
        return creds;
    }

    /**
     * @return the URL to send users to for the authenticator's identity provider
     */
    public static String getIdpHandOffUrlByAuthenticator(SamlAuthenticator authenticator)
            throws SamlException, ComponentInitializationException {
        if (authenticator == null) {
            throw new SamlException("No SAML authenticator");
        }
        String url = getAuthenticatorMetadata(authenticator).getIdpHandOffUrl();
        if (url == null) {
            throw new SamlException("Metadata of " + authenticator.getMetadataUrl() + " has no single sign-on service");
        }
        return url;
    }

    /**
     * @param authenticatorDn the DN of the authenticator users are redirected to; null for none
     */
    public static String getIdpHandoffUrl(String authenticatorDn)
            throws NamingException, SamlException, ComponentInitializationException {
        // A blank DN means no redirect and skips the LDAP lookup.
        if (StringUtils.isBlank(authenticatorDn)) {
            return null;
        }
        return getIdpHandOffUrlByAuthenticator(SamlLdapUtil.fetchAuthenticator(authenticatorDn));
    }

    /**
     * Fetches the authenticator's metadata afresh (through the given client, or a new one) and
     * checks that it holds what is needed. A certificate problem met on the way is thrown as the
     * exception the trust manager raised (see com.solbevo.vdi.ssl), a connection problem as an
     * IOException.
     */
    public static void validateAuthenticator(SamlAuthenticator authenticator, CloseableHttpClient httpClient)
            throws IOException, InvalidCertificateException, SamlException {
        try {
            SamlAuthenticatorMetadata md = loadAuthenticatorMetadata(authenticator, httpClient);
            // The fresh copy replaces the cached one even if the cached one had not expired.
            metadataCache.put(authenticator.getMetadataUrl(), md);
        } catch (SamlException e) {
            // Throws the IOException or certificate exception found among the causes; only if
            // there is none is the original SamlException thrown.
            rethrowConnectionProblem(e);
            throw e;
        } catch (ComponentInitializationException e) {
            throw new SamlException("Metadata of " + authenticator.getMetadataUrl() + " could not be loaded", e);
        }
    }

    private static void rethrowConnectionProblem(Throwable t) throws IOException, InvalidCertificateException {
        IOException io = null;
        CertificateException ce = null;
        // Walks the causes and stops at a self-cause. An InvalidCertificateException is thrown at
        // once. Otherwise the first IOException wins over the first CertificateException, which is
        // wrapped in an IOException. Example: SamlException ← ResolverException ←
        // SSLHandshakeException ← CertificateException throws the SSLHandshakeException.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof InvalidCertificateException x) {
                throw x;
            }
            if (c instanceof CertificateException x && ce == null) {
                ce = x;
            } else if (c instanceof IOException x && io == null) {
                io = x;
            }
        }
        if (io != null) {
            throw io;
        }
        if (ce != null) {
            throw new IOException(ce.getMessage(), ce);
        }
    }

    /**
     * @return the configured authenticator whose metadata (or admin) URL is on the host, or null
     */
    public static SamlAuthenticator getAuthenticatorByHostName(String host) {
        if (StringUtils.isBlank(host)) {
            return null;
        }
        for (SamlAuthenticator a : samlConfiguration.getAuthenticators()) {
            // The metadata URL is checked before the admin URL, and authenticators in
            // configuration order, so the first match wins; host names compare ignoring case.
            for (String url : Arrays.asList(a.getMetadataUrl(), a.getAdminUrl())) {
                try {
                    if (url != null && host.equalsIgnoreCase(NetworkAddressUtil.getHostStringFromURI(new URI(url)))) {
                        return a;
                    }
                } catch (URISyntaxException e) {
                    logger.debug("Authenticator URL {} is not a URI", url);
                }
            }
        }
        return null;
    }

    /**
     * @return the configured authenticator that issued the assertion, or null
     */
    public static SamlAuthenticator determineAuthenticator(Assertion assertion, SamlLdapConfiguration configuration) {
        String issuer = assertion == null || assertion.getIssuer() == null ? null : assertion.getIssuer().getValue();
        if (issuer == null || configuration == null) {
            return null;
        }
        for (SamlAuthenticator a : configuration.getAuthenticators()) {
            try {
                // May load metadata for each authenticator in turn until one's entity ID equals
                // the assertion issuer.
                if (issuer.equals(getAuthenticatorMetadata(a).getEntityId())) {
                    return a;
                }
            } catch (SamlException | ComponentInitializationException e) {
                logger.debug("Metadata of authenticator {} unavailable: {}", a.getLabel(), e.getMessage());
            }
        }
        return null;
    }

    // ---- this side's metadata and requests ----

    public static void clearGeneratedMetadata() {
        // Without its XML entry an admin cache lookup misses, so adminMetadataValidUntil needs no
        // clearing for the next call to rebuild.
        brokerMetadata = null;
        brokerMetadataValidUntil = null;
        adminMetadataCache.clear();
    }

    /**
     * @return the broker's service provider metadata, signed with its SAML signing key, generated
     *         once and kept until keys change
     */
    public static String getMetadataAsString(String charset) throws SamlException {
        String md = brokerMetadata;
        Instant until = brokerMetadataValidUntil;
        // The cached copy is reused only while unexpired and only for the same charset.
        if (md != null && until != null && Instant.now().isBefore(until) && StringUtils.equals(charset, brokerMetadataCharset)) {
            return md;
        }
        List<X509Credential> signing;
        try {
            signing = SamlIdentity.getSigningCredentials();
        } catch (SamlException e) {
            // A SamlException passes through unchanged; any other failure is wrapped.
            throw e;
        } catch (Exception e) {
            throw new SamlException("No signing credentials for SAML", e);
        }
        Instant validUntil = SamlIdentity.getMetadataValidUntil().toDate().toInstant();
        EntityDescriptor ed = buildSpMetadata(SamlIdentity.getEntityId(), signing, SamlIdentity.getEncryptionCredentials(),
                SamlIdentity.getAcsUrls(), validUntil);
        // Each generation gets a new ID, which the signature then references.
        ed.setID(newId());
        // The key is held from startUsingKey until the finally block releases it, even when
        // signing throws.
        if (!SamlIdentity.startUsingKey()) {
            throw new SamlException("SAML signing key is unavailable");
        }
        try {
            sign(ed, SamlIdentity.getPreferredSigningCredential());
        } finally {
            SamlIdentity.finishedWithKey();
        }
        md = serialize(ed, charset);
        brokerMetadata = md;
        brokerMetadataValidUntil = validUntil;
        brokerMetadataCharset = charset;
        return md;
    }

    /**
     * @return the admin SAML service provider metadata of the entity
     */
    public static String getAdminMetadataAsString(String charset, String entityId) throws SamlException {
        // Admin metadata is cached per entity ID and charset and, unlike the broker's, is not
        // signed.
        String md = adminMetadataCache.get(entityId + "|" + charset);
        Instant until = adminMetadataValidUntil.get(entityId + "|" + charset);
        if (md != null && until != null && Instant.now().isBefore(until)) {
            return md;
        }
        AdminSamlIdentity identity = AdminSamlIdentity.buildForMetadata(entityId);
        Instant validUntil;
        try {
            validUntil = AdminSamlIdentity.getMetadataValidUntil(identity.getSigningCredentials(),
                    identity.getEncryptionCredentials()).toDate().toInstant();
        } catch (IllegalArgumentException e) {
            throw new SamlException("No admin SAML credentials", e);
        }
        md = serialize(buildSpMetadata(entityId, identity.getSigningCredentials(), identity.getEncryptionCredentials(),
                identity.getAllCsAcsUrls(), validUntil), charset);
        adminMetadataCache.put(entityId + "|" + charset, md);
        adminMetadataValidUntil.put(entityId + "|" + charset, validUntil);
        return md;
    }

    /**
     * Builds service provider metadata: the signing and encryption certificates, the assertion
     * consumer services, and the time it is valid until.
     */
    static EntityDescriptor buildSpMetadata(String entityId, List<X509Credential> signing, List<X509Credential> encryption,
            List<AssertionConsumerService> acsUrls, Instant validUntil) throws SamlException {
        EntityDescriptor ed = build(EntityDescriptor.class);
        ed.setEntityID(entityId);
        ed.setValidUntil(validUntil);
        SPSSODescriptor sp = build(SPSSODescriptor.class);
        sp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // Tells identity providers that requests from this side are signed and that assertions
        // must be signed.
        sp.setAuthnRequestsSigned(Boolean.TRUE);
        sp.setWantAssertionsSigned(Boolean.TRUE);
        // Signing descriptors come before encryption ones; a null credential list adds none.
        addKeyDescriptors(sp.getKeyDescriptors(), signing, UsageType.SIGNING);
        addKeyDescriptors(sp.getKeyDescriptors(), encryption, UsageType.ENCRYPTION);
        for (AssertionConsumerService acs : acsUrls) {
            // An assertion consumer service already attached to another parent is cloned first,
            // since an OpenSAML object has one parent.
            if (acs.getParent() != null) {
                try {
                    acs = XMLObjectSupport.cloneXMLObject(acs);
                } catch (MarshallingException e) {
                    throw new SamlException("Assertion consumer service could not be copied", e);
                }
            }
            sp.getAssertionConsumerServices().add(acs);
        }
        ed.getRoleDescriptors().add(sp);
        return ed;
    }

    private static void addKeyDescriptors(List<KeyDescriptor> target, List<X509Credential> credentials, UsageType use)
            throws SamlException {
        if (credentials == null) {
            return;
        }
        for (X509Credential c : credentials) {
            KeyDescriptor kd = build(KeyDescriptor.class);
            kd.setUse(use);
            KeyInfo ki = build(KeyInfo.class);
            X509Data data = build(X509Data.class);
            org.opensaml.xmlsec.signature.X509Certificate cert = build(org.opensaml.xmlsec.signature.X509Certificate.class);
            try {
                // Each descriptor carries the credential's DER certificate in Base64 without line
                // breaks.
                cert.setValue(Base64.getEncoder().encodeToString(c.getEntityCertificate().getEncoded()));
            } catch (CertificateException e) {
                throw new SamlException("Certificate could not be encoded", e);
            }
            data.getX509Certificates().add(cert);
            ki.getX509Datas().add(data);
            kd.setKeyInfo(ki);
            target.add(kd);
        }
    }

    private static List<AssertionConsumerService> acsFor(List<String> hosts, String path) {
        List<AssertionConsumerService> list = new ArrayList<>();
        for (String host : hosts) {
            // Blank hosts use no index, so indexes stay consecutive and only the first entry is
            // the default. Example: hosts ["a", "", "b"] give a at index 0 as default and b at
            // index 1.
            if (StringUtils.isBlank(host)) {
                continue;
            }
            AssertionConsumerService acs = build(AssertionConsumerService.class);
            acs.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
            acs.setLocation("https://" + host + path);
            acs.setIndex(list.size());
            acs.setIsDefault(list.isEmpty() ? Boolean.TRUE : null);
            list.add(acs);
        }
        return list;
    }

    /**
     * @return the broker's assertion consumer services: this server's, and the other connection
     *         servers' too when the entity ID is shared across the cluster
     */
    public static List<AssertionConsumerService> getBrokerAcsUrls(String acsPath) {
        List<String> hosts = new ArrayList<>();
        // This server's common name is always first; the other FQDNs are added, skipping its own
        // name ignoring case, only when the entity ID is shared.
        hosts.add(SamlIdentity.getCommonName());
        if (CommonConfigCache.getInstance().isSharedEntityIdEnabled()) {
            for (String fqdn : SamlLdapUtil.getAllServerFQDNs()) {
                if (!StringUtils.equalsIgnoreCase(fqdn, SamlIdentity.getCommonName())) {
                    hosts.add(fqdn);
                }
            }
        }
        return acsFor(hosts, acsPath);
    }

    /**
     * @return the admin assertion consumer services of every connection server, this one first
     */
    public static List<AssertionConsumerService> getAdminAcsUrls(String path) {
        List<String> hosts = new ArrayList<>();
        // A null FQDN here is later dropped as blank by acsFor, so the list then starts with the
        // other servers.
        String self = SamlLdapUtil.getFQDN();
        hosts.add(self);
        for (String fqdn : SamlLdapUtil.getAllServerFQDNs()) {
            if (!StringUtils.equalsIgnoreCase(fqdn, self)) {
                hosts.add(fqdn);
            }
        }
        return acsFor(hosts, path);
    }

    /**
     * @return the assertion consumer URL of this server, or null if its FQDN is unknown
     */
    public static String getSelfCsAcsUrl(String path) {
        String fqdn = SamlLdapUtil.getFQDN();
        return fqdn == null ? null : "https://" + fqdn + path;
    }

    /**
     * @return a signed authentication request of the broker for the IdP users are redirected to
     */
    public static AuthnRequest getAuthNRequest(SamlMode mode) throws SamlException {
        SamlLdapConfiguration config = samlConfiguration;
        // The ACS URL is null when this server's FQDN is unknown; the destination is the
        // configured SSO URL, and a null preferred credential leaves the request unsigned.
        return buildAuthnRequest(SamlIdentity.getEntityId(), getSelfCsAcsUrl(mode.getAcsPath()),
                config.getSsoUrlForSPInitiatedSamlAuth(), config.isForceSamlAuth(), SamlIdentity.getPreferredSigningCredential());
    }

    /**
     * @return a signed admin SAML authentication request of the entity
     */
    public static AuthnRequest buildAdminAuthnRequest(String entityId) throws SamlException {
        AdminSamlIdentity identity = AdminSamlIdentity.buildForLogin(entityId);
        AdminSamlConfiguration config = AdminSamlConfiguration.getInstance();
        // ForceAuthn is requested only when an admin authenticator is configured and asks for it.
        boolean force = config.getAuthenticator() != null && config.getAuthenticator().isForceSamlAuth();
        return buildAuthnRequest(entityId, identity.getSelfCsAcsUrl(), config.getIdpSsoUrl(), force,
                identity.getPreferredSigningCredential());
    }

    static AuthnRequest buildAuthnRequest(String issuerId, String acsUrl, String destination, boolean forceAuthn,
            Credential signingCredential) throws SamlException {
        AuthnRequest request = build(AuthnRequest.class);
        request.setID(newId());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(Instant.now());
        request.setDestination(destination);
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        request.setAssertionConsumerServiceURL(acsUrl);
        if (forceAuthn) {
            request.setForceAuthn(Boolean.TRUE);
        }
        Issuer issuer = build(Issuer.class);
        issuer.setValue(issuerId);
        request.setIssuer(issuer);
        NameIDPolicy policy = build(NameIDPolicy.class);
        // AllowCreate lets the identity provider create a new name identifier for the user.
        policy.setAllowCreate(Boolean.TRUE);
        request.setNameIDPolicy(policy);
        if (signingCredential != null) {
            sign(request, signingCredential);
        }
        return request;
    }

    /**
     * Signs the object with the credential and the configured signature algorithm.
     */
    static void sign(SignableSAMLObject object, Credential credential) throws SamlException {
        Signature signature = build(Signature.class);
        signature.setSigningCredential(credential);
        // The signature must be attached and the object marshalled before signObject, which
        // computes the signature over the marshalled DOM.
        signature.setSignatureAlgorithm(SAMLHelper.getSignatureAlgorithm());
        signature.setCanonicalizationAlgorithm(SAMLHelper.CANONICALIZE_ALGORITHM);
        object.setSignature(signature);
        try {
            XMLObjectSupport.marshall(object);
            Signer.signObject(signature);
        } catch (MarshallingException | SignatureException e) {
            throw new SamlException("Could not sign " + object + ": " + e.getMessage(), e);
        }
    }

    // ---- responses and assertions ----

    /**
     * @return the SAML Response in the bytes, or null if they hold another message
     */
    public static Response convertByteArraytoResponse(byte[] data) throws SamlException {
        XMLObject o = parse(data);
        // Well-formed SAML other than a Response gives null rather than an exception.
        return o instanceof Response r ? r : null;
    }

    private static XMLObject parse(byte[] data) throws SamlException {
        if (data == null || data.length == 0) {
            throw new SamlException("No SAML data");
        }
        try {
            // A null parser pool makes OpenSAML use its configured default parser pool.
            return XMLObjectSupport.unmarshallFromInputStream(null, new ByteArrayInputStream(data));
        } catch (UnmarshallingException e) {
            throw new SamlException("SAML data could not be parsed: " + e.getMessage(), e);
        }
    }

    /**
     * As {@link #determineAssertion(byte[], byte[], List, SamlCredentialProvider)} for the broker's
     * own keys and entity ID; a bad signature is reported as a SamlException.
     */
    public static Assertion determineAssertion(byte[] artifact, byte[] data, List<SamlAuthenticator> authenticators,
            String serverRdn) throws SamlException {
        try {
            // BrokerCredentialProvider supplies the broker's entity ID (the expected audience) and
            // its decryption keys.
            return determineAssertion(artifact, data, authenticators, new BrokerCredentialProvider());
        } catch (SignatureException e) {
            throw new SamlException("SAML signature of " + serverRdn + " request did not validate: " + e.getMessage(), e);
        }
    }

    /**
     * Works out the accepted assertion from an artifact (resolved at the issuing IdP) or from
     * posted data (a Response or Assertion), issued by one of the authenticators and meant for the
     * credential provider's entity.
     *
     * @throws SamlException "SAML Authenticator disabled" when no authenticator issued it, or any
     *             other reason it is not accepted
     * @throws SignatureException when a signature does not validate or nothing is signed
     */
    public static Assertion determineAssertion(byte[] artifact, byte[] data, List<SamlAuthenticator> authenticators,
            SamlCredentialProvider credentialProvider) throws SamlException, SignatureException {
        if (authenticators == null || authenticators.isEmpty()) {
            throw new SamlException("No SAML authenticators configured");
        }
        // A non-empty artifact takes precedence; the posted data is then not read.
        if (artifact != null && artifact.length > 0) {
            return resolveArtifact(artifact, authenticators, credentialProvider);
        }
        XMLObject message = parse(data);
        return acceptMessage(message, authenticators, credentialProvider);
    }

    private static Assertion acceptMessage(XMLObject message, List<SamlAuthenticator> authenticators,
            SamlCredentialProvider credentialProvider) throws SamlException, SignatureException {
        if (message instanceof Response response) {
            return acceptResponse(response, authenticators, credentialProvider);
        }
        if (message instanceof Assertion assertion) {
            // A bare Assertion has no enclosing signed Response, so acceptAssertion requires the
            // assertion's own signature.
            String issuer = assertion.getIssuer() == null ? null : assertion.getIssuer().getValue();
            SamlAuthenticatorMetadata md = issuingAuthenticator(issuer, authenticators);
            acceptAssertion(assertion, md, false, credentialProvider);
            return assertion;
        }
        throw new SamlException("SAML message is neither a Response nor an Assertion");
    }

    private static SamlAuthenticatorMetadata issuingAuthenticator(String issuer, List<SamlAuthenticator> authenticators)
            throws SamlException {
        // Authenticators whose metadata throws ComponentInitializationException are skipped; a
        // SamlException from loading propagates. A null issuer or no match ends in "SAML
        // Authenticator disabled".
        if (issuer != null) {
            for (SamlAuthenticator a : authenticators) {
                try {
                    SamlAuthenticatorMetadata md = getAuthenticatorMetadata(a);
                    if (issuer.equals(md.getEntityId())) {
                        return md;
                    }
                } catch (ComponentInitializationException e) {
                    logger.debug("Metadata of authenticator {} unavailable: {}", a.getLabel(), e.getMessage());
                }
            }
        }
        logger.debug("No enabled SAML authenticator has entity ID {}", issuer);
        throw new SamlException("SAML Authenticator disabled");
    }

    private static Assertion acceptResponse(Response response, List<SamlAuthenticator> authenticators,
            SamlCredentialProvider credentialProvider) throws SamlException, SignatureException {
        // The status is checked first, so an error response is rejected before any decryption or
        // signature check.
        checkStatus(response.getStatus());
        String issuer = response.getIssuer() != null ? response.getIssuer().getValue() : null;
        // Plain assertions come first and decrypted ones after; only the first of the combined
        // list is accepted. Example: one plain and one encrypted assertion means the plain one is
        // used.
        List<Assertion> assertions = new ArrayList<>(response.getAssertions());
        boolean encrypted = !response.getEncryptedAssertions().isEmpty();
        for (EncryptedAssertion ea : response.getEncryptedAssertions()) {
            assertions.add(decrypt(ea, credentialProvider));
        }
        if (assertions.isEmpty()) {
            throw new SamlException("SAML response holds no assertion");
        }
        Assertion assertion = assertions.get(0);
        // The response issuer is preferred; the assertion's issuer is used only when the response
        // names none.
        if (issuer == null && assertion.getIssuer() != null) {
            issuer = assertion.getIssuer().getValue();
        }
        SamlAuthenticatorMetadata md = issuingAuthenticator(issuer, authenticators);
        // Every authenticator sharing the issuer's metadata URL is checked. The response counts as
        // encrypted if it held any encrypted assertion, even when the assertion used is a plain
        // one.
        for (SamlAuthenticator a : authenticators) {
            if (a.getMetadataUrl() != null && a.getMetadataUrl().equals(md.getMetadataURL()) && a.isRequiredEncryptedAssertions()
                    && !encrypted) {
                throw new SamlException("Authenticator " + a.getLabel() + " requires encrypted assertions");
            }
        }
        // A valid Response signature counts as covering the assertion, so acceptAssertion then
        // accepts an unsigned assertion.
        if (response.isSigned()) {
            checkSignature(response.getSignature(), md);
        }
        acceptAssertion(assertion, md, response.isSigned(), credentialProvider);
        return assertion;
    }

    private static void checkStatus(Status status) throws SamlException {
        // Anything but SUCCESS is rejected; the message lists the top code, the nested
        // second-level code and the status message, each when present.
        String code = status == null || status.getStatusCode() == null ? null : status.getStatusCode().getValue();
        if (!StatusCode.SUCCESS.equals(code)) {
            String detail = status != null && status.getStatusCode() != null && status.getStatusCode().getStatusCode() != null
                    ? " / " + status.getStatusCode().getStatusCode().getValue() : "";
            String msg = status != null && status.getStatusMessage() != null ? ": " + status.getStatusMessage().getValue() : "";
            throw new SamlException("SAML status is not success: " + code + detail + msg);
        }
    }

    private static Assertion decrypt(EncryptedAssertion encrypted, SamlCredentialProvider credentialProvider)
            throws SamlException {
        // Every decryption is bracketed by startUsingKey and finishedWithKey, which the finally
        // block always calls.
        if (!credentialProvider.startUsingKey()) {
            throw new SamlException("Decryption keys are unavailable");
        }
        try {
            return decrypter(credentialProvider).decrypt(encrypted);
        } catch (DecryptionException e) {
            throw new SamlException("Encrypted assertion could not be decrypted: " + e.getMessage(), e);
        } finally {
            credentialProvider.finishedWithKey();
        }
    }

    private static Decrypter decrypter(SamlCredentialProvider credentialProvider) throws SamlException {
        // Current keys come before old ones, so assertions encrypted to a key rotated out are
        // still decrypted.
        List<Credential> keys = new ArrayList<>(credentialProvider.getEncryptionCredentials());
        keys.addAll(credentialProvider.getOldEncryptionCredentials());
        // The static resolver offers the credentials as key-encryption keys for unwrapping the
        // encrypted data key.
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(keys), null);
        decrypter.setRootInNewDocument(useDecryptedDocumentAsRoot);
        return decrypter;
    }

    /**
     * Checks that the signature follows the SAML profile and validates with one of the
     * authenticator's signing keys.
     */
    private static void checkSignature(Signature signature, SamlAuthenticatorMetadata md) throws SignatureException {
        // The profile check (for example, that the signature references the signed element) runs
        // before any key is tried. The first key that validates returns; otherwise the last
        // failure is thrown, or a new one when the metadata has no signing keys.
        new SAMLSignatureProfileValidator().validate(signature);
        SignatureException last = null;
        for (Credential c : md.getSigningCredentials()) {
            try {
                SignatureValidator.validate(signature, c);
                return;
            } catch (SignatureException e) {
                last = e;
            }
        }
        throw last != null ? last : new SignatureException("No signing key for " + md.getEntityId());
    }

    private static void acceptAssertion(Assertion assertion, SamlAuthenticatorMetadata md, boolean containerSigned,
            SamlCredentialProvider credentialProvider) throws SamlException, SignatureException {
        // The assertion's own signature is checked when present; an unsigned assertion passes only
        // inside a signed Response. An ArtifactResponse signature does not count here.
        if (assertion.isSigned()) {
            checkSignature(assertion.getSignature(), md);
        } else if (!containerSigned) {
            throw new SignatureException("Neither the SAML response nor its assertion is signed");
        }
        // The assertion must be issued by the same entity whose metadata was chosen, even inside a
        // Response whose issuer matched.
        if (assertion.getIssuer() == null || !md.getEntityId().equals(assertion.getIssuer().getValue())) {
            throw new SamlException("Assertion issuer does not match the response issuer " + md.getEntityId());
        }
        Instant now = Instant.now();
        Duration leeway = Duration.ofMillis(clockDifferenceLeewayMilliseconds);
        Conditions conditions = assertion.getConditions();
        if (conditions != null) {
            // Every AudienceRestriction must list the provider's entity ID; an assertion with no
            // restrictions passes, and a null entity ID fails any restriction.
            checkWindow(conditions.getNotBefore(), conditions.getNotOnOrAfter(), now, leeway, "Assertion");
            String entityId = credentialProvider.getEntityId();
            for (AudienceRestriction ar : conditions.getAudienceRestrictions()) {
                boolean ours = false;
                for (Audience audience : ar.getAudiences()) {
                    ours |= entityId != null && entityId.equals(audience.getURI());
                }
                if (!ours) {
                    throw new SamlException("Assertion is not meant for " + entityId);
                }
            }
        }
        Subject subject = assertion.getSubject();
        if (subject != null) {
            for (SubjectConfirmation sc : subject.getSubjectConfirmations()) {
                SubjectConfirmationData scd = sc.getSubjectConfirmationData();
                if (scd != null) {
                    checkWindow(scd.getNotBefore(), scd.getNotOnOrAfter(), now, leeway, "Subject confirmation");
                }
            }
        }
        // The ID is required because it forms the replay key below.
        if (assertion.getID() == null) {
            throw new SamlException("Assertion has no ID");
        }
        // The key is entity ID + "|" + assertion ID. putIfAbsent is atomic, so of two concurrent
        // uses only one passes. The ID is recorded only after every other check passed, so a
        // rejected assertion is not remembered.
        if (assertionSeenBefore.asMap().putIfAbsent(md.getEntityId() + "|" + assertion.getID(), Boolean.TRUE) != null) {
            throw new SamlException("Assertion " + assertion.getID() + " has been used before");
        }
    }

    private static void checkWindow(Instant notBefore, Instant notOnOrAfter, Instant now, Duration leeway, String what)
            throws SamlException {
        // With a 15 s leeway, NotBefore 12:00:10 accepts at 12:00:00 (12:00:15 is not before it).
        // NotOnOrAfter 12:00:00 accepts at 12:00:14 (11:59:59 is before it) and rejects at
        // 12:00:15.
        if (notBefore != null && now.plus(leeway).isBefore(notBefore)) {
            throw new SamlException(what + " is not valid before " + notBefore);
        }
        if (notOnOrAfter != null && !now.minus(leeway).isBefore(notOnOrAfter)) {
            throw new SamlException(what + " expired at " + notOnOrAfter);
        }
    }

    private static Assertion resolveArtifact(byte[] artifact, List<SamlAuthenticator> authenticators,
            SamlCredentialProvider credentialProvider) throws SamlException, SignatureException {
        // The type code is read big-endian from the first two bytes; bytes 00 04 give 4.
        if (artifact.length != ARTIFACT_LENGTH || ((artifact[0] & 0xff) << 8 | (artifact[1] & 0xff)) != ARTIFACT_TYPE_CODE) {
            throw new SamlException("Not a SAML 2.0 type 0004 artifact");
        }
        String artifactB64 = Base64.getEncoder().encodeToString(artifact);
        // Marked as seen before resolution, so an artifact whose resolution later fails still
        // counts as used.
        if (artifactSeenBefore.asMap().putIfAbsent(artifactB64, Boolean.TRUE) != null) {
            throw new SamlException("Artifact has been used before");
        }
        // The endpoint index is bytes 2–3, big-endian; the source ID is the following 20 bytes.
        int index = (artifact[2] & 0xff) << 8 | (artifact[3] & 0xff);
        byte[] sourceId = Arrays.copyOfRange(artifact, 4, 24);
        for (SamlAuthenticator a : authenticators) {
            SamlAuthenticatorMetadata md;
            try {
                md = getAuthenticatorMetadata(a);
            } catch (ComponentInitializationException e) {
                logger.debug("Metadata of authenticator {} unavailable: {}", a.getLabel(), e.getMessage());
                continue;
            }
            // The artifact's issuer is found by comparing the source ID with the SHA-1 of each
            // authenticator's entity ID.
            if (!Arrays.equals(sourceId, sha1(md.getEntityId()))) {
                continue;
            }
            ArtifactResolutionService ars;
            try {
                ars = md.getArtifactResolutionEndpoint(index);
            } catch (IndexOutOfBoundsException e) {
                // An index beyond the authenticator's artifact resolution endpoints is reported as
                // a SamlException.
                throw new SamlException(e.getMessage(), e);
            }
            ArtifactResolve resolve = build(ArtifactResolve.class);
            resolve.setID(newId());
            resolve.setVersion(SAMLVersion.VERSION_20);
            resolve.setIssueInstant(Instant.now());
            resolve.setDestination(ars.getLocation());
            Issuer issuer = build(Issuer.class);
            issuer.setValue(credentialProvider.getEntityId());
            resolve.setIssuer(issuer);
            Artifact art = build(Artifact.class);
            art.setValue(artifactB64);
            resolve.setArtifact(art);
            // SamlSoap posts the ArtifactResolve to the selected endpoint using this
            // authenticator's settings.
            ArtifactResponse response = SamlSoap.sendArtifactResolve(ars.getLocation(), resolve, a);
            checkStatus(response.getStatus());
            // The response must answer this very request, checked through InResponseTo against the
            // new ID.
            if (!resolve.getID().equals(response.getInResponseTo())) {
                throw new SamlException("Artifact response does not answer request " + resolve.getID());
            }
            if (response.isSigned()) {
                checkSignature(response.getSignature(), md);
            }
            if (response.getMessage() == null) {
                throw new SamlException("Artifact response holds no message");
            }
            // The inner message is accepted against this authenticator only, so its issuer must be
            // the one the source ID named.
            return acceptMessage(response.getMessage(), List.of(a), credentialProvider);
        }
        // Reached when no authenticator's entity ID hashes to the source ID, or every one's
        // metadata failed to load.
        throw new SamlException("SAML Authenticator disabled");
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolves the artifact (Base64) through the configured authenticators and reads the asked
     * attributes of its assertion. SUBJECT_NAME stands for the subject's name ID; a TRUE value in
     * the map marks an attribute whose value is sensitive and not logged.
     *
     * @return the values found, by the names asked for
     */
    public static Map<String, String> getAttributeValuesByNamesFromArtifact(String artifactId,
            Map<String, ?> supportedAttributes, SamlCredentialProvider credentialProvider) throws SamlException {
        byte[] artifact;
        try {
            // getArtifactId trims and URL-decodes. Blank input gives null, whose
            // NullPointerException is reported as "not Base64" along with bad Base64.
            artifact = Base64.getDecoder().decode(getArtifactId(artifactId));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SamlException("Artifact is not Base64", e);
        }
        Assertion assertion;
        try {
            assertion = determineAssertion(artifact, null, samlConfiguration.getAuthenticators(), credentialProvider);
        } catch (SignatureException e) {
            throw new SamlException("SAML signature did not validate: " + e.getMessage(), e);
        }
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> e : supportedAttributes.entrySet()) {
            // The value in the map only marks sensitivity; attributes with no value are left out
            // of the result.
            String value = SUBJECT_NAME.equals(e.getKey()) ? getSubjectName(assertion)
                    : attributeValue(assertion, e.getKey(), Boolean.TRUE.equals(e.getValue()), null, credentialProvider);
            if (value != null) {
                values.put(e.getKey(), value);
            }
        }
        return values;
    }

    // ---- reading assertions ----

    public static Subject getSubject(Assertion assertion) {
        return assertion == null ? null : assertion.getSubject();
    }

    /**
     * @return the value of the subject's name ID, or null
     */
    public static String getSubjectName(Assertion assertion) {
        Subject s = getSubject(assertion);
        return s == null || s.getNameID() == null ? null : s.getNameID().getValue();
    }

    /**
     * @param sensitive true keeps the value out of the log
     * @return the first value of the attribute with the name (or friendly name), ignoring case; an
     *         encrypted attribute is decrypted with the broker's keys; null if there is none
     */
    public static String getAttributeValueByName(Assertion assertion, String name, boolean sensitive, String serverRdn)
            throws SamlException {
        return attributeValue(assertion, name, sensitive, serverRdn, new BrokerCredentialProvider());
    }

    private static String attributeValue(Assertion assertion, String name, boolean sensitive, String serverRdn,
            SamlCredentialProvider credentialProvider) throws SamlException {
        if (assertion == null || name == null) {
            return null;
        }
        for (AttributeStatement st : assertion.getAttributeStatements()) {
            // Plain attributes are searched before decrypted ones. A statement with encrypted
            // attributes has all of them decrypted before the search, even when a plain one
            // already matches.
            List<Attribute> attributes = new ArrayList<>(st.getAttributes());
            if (!st.getEncryptedAttributes().isEmpty()) {
                if (!credentialProvider.startUsingKey()) {
                    throw new SamlException("Decryption keys are unavailable");
                }
                try {
                    Decrypter d = decrypter(credentialProvider);
                    for (EncryptedAttribute ea : st.getEncryptedAttributes()) {
                        attributes.add(d.decrypt(ea));
                    }
                } catch (DecryptionException e) {
                    throw new SamlException("Encrypted attribute could not be decrypted: " + e.getMessage(), e);
                } finally {
                    credentialProvider.finishedWithKey();
                }
            }
            for (Attribute a : attributes) {
                // Matched on Name or FriendlyName ignoring case; the first non-null value in
                // document order is returned trimmed, so whitespace alone gives "" rather than
                // null.
                if (name.equalsIgnoreCase(a.getName()) || name.equalsIgnoreCase(a.getFriendlyName())) {
                    for (XMLObject v : a.getAttributeValues()) {
                        String text = XMLObjectSupport.textOf(v);
                        if (text != null) {
                            text = text.trim();
                            // A sensitive value is logged as "(hidden)"; the message is built only
                            // when debug logging is on.
                            if (logger.isDebugEnabled()) {
                                logger.debug("SAML attribute {}{} = {}", name, serverRdn == null ? "" : " for " + serverRdn,
                                        sensitive ? "(hidden)" : text);
                            }
                            return text;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the user's certificate carried by a Type-B assertion, or null for Type-A
     */
    public static X509Certificate getCertificate(Assertion assertion, String serverRdn) throws SamlException {
        String b64 = getAttributeValueByName(assertion, ATTR_CERTIFICATE, false, serverRdn);
        // A missing or blank certificate attribute means a Type-A assertion, so null is returned.
        if (StringUtils.isBlank(b64)) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new SamlException("Certificate in SAML assertion is invalid", e);
        }
    }

    public static boolean hasAcceptedDisclaimer(Assertion assertion, String serverRdn) throws SamlException {
        String v = getAttributeValueByName(assertion, ATTR_DISCLAIMER, false, serverRdn);
        // Accepted values: "true" or "accepted" in any case, or "1"; anything else, or no
        // attribute, is false.
        return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v) || "accepted".equalsIgnoreCase(v));
    }

    /**
     * @return the password carried by the assertion
     * @throws SamlException if it carries none
     */
    public static String getDecryptedPassword(Assertion assertion, String serverRdn) throws SamlException {
        String password = getAttributeValueByName(assertion, ATTR_PASSWORD, true, serverRdn);
        if (password == null) {
            throw new SamlException("SAML assertion carries no password");
        }
        return password;
    }

    /**
     * @return the user principal names (otherName UPN) and e-mail names of the certificate's
     *         subject alternative names, UPNs first
     */
    public static List<String> getPrincipalNames(X509Certificate certificate) throws CertificateParsingException {
        List<String> upns = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        Collection<List<?>> sans = certificate == null ? null : certificate.getSubjectAlternativeNames();
        if (sans != null) {
            for (List<?> san : sans) {
                // Each JDK entry is [Integer type, value]: type 0 (otherName) arrives as DER
                // bytes, and type 1 (rfc822Name) as a String. E-mail names are lowercased and
                // placed after all UPNs.
                Integer type = (Integer) san.get(0);
                Object value = san.get(1);
                if (type == 0 && value instanceof byte[] der) {
                    String upn = DERPrincipalNameParser.parse(der);
                    if (upn != null) {
                        upns.add(upn);
                    }
                } else if (type == 1 && value instanceof String email) {
                    emails.add(email.toLowerCase(Locale.ROOT));
                }
            }
        }
        upns.addAll(emails);
        return upns;
    }
}
