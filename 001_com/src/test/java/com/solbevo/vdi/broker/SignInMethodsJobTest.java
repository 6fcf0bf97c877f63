/*
 * Switches on three more sign-in methods in the directory and checks each one against the broker
 * started over TLS. start generates the identity provider, JWT and CA keys and writes the SAML
 * metadata, the JWT authenticator, the entitlement and the switch attributes. It then installs a
 * trust store holding the test CA, and only after that starts the broker. Each test builds its
 * credentials with samlResponse, jwt or tls: once with the configured key and once with a key or
 * certificate the broker does not know.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.solbevo.vdi.common.saml.SamlIdentity;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The broker's sign-ins other than the windows password, on the broker as the start command runs
 * it with TLS (BrokerTestSupport), each switched on in the directory by the attributes its filter
 * reads: a SAML Response of an identity provider of the test's own, a JWT of a configured issuer
 * and a client certificate (optional). Each signs alice in and refuses a wrong credential.
 */
class SignInMethodsJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static final String IDP = "https://idp.test/";
    private static final String ISSUER = "https://issuer.test/";
    /**
     * Used as the SAML NameID, as the JWT's userPrincipalName claim and as the UPN on alice's
     * card.
     */
    private static final String ALICE = "alice@corp.example.com";
    /**
     * Prefix of a successful submit-authentication answer, matched with contains.
     */
    private static final String OK = "<submit-authentication><result>ok</result>";
    /**
     * idpKey signs SAML responses and its certificate goes into the metadata; jwtKey's public half
     * becomes the JWT authenticator's key; caKey issues the client cards.
     */
    private static KeyPair idpKey;
    private static KeyPair jwtKey;
    private static KeyPair caKey;
    /**
     * Self-signed CA certificate, placed in the trust store and appended to each card's chain.
     */
    private static X509Certificate ca;

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        idpKey = rsa();
        jwtKey = rsa();
        caKey = rsa();
        // Subject and issuer are the same, so certificate marks it as a CA; it carries no UPN.
        ca = certificate("CN=Test CA", caKey, "CN=Test CA", caKey, null);
        // The windows-password sign-in (NextGenWinAuthFilter) is on while a no-trust domain is registered.
        BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                "pae-AdDomainFQDN: notrust.invalid");
        // SAML: an identity provider whose metadata holds the test's signing certificate
        String saml = "CN=idp1,OU=Properties," + BASE;
        // The metadata's signing certificate is a fresh self-signed certificate of idpKey, written
        // as the Base64 of its DER encoding.
        BrokerTestSupport.add("dn: " + saml, "objectClass: pae-SAMLAuthenticator", "cn: idp1", "pae-SAMLLabel: idp1",
                "pae-SAMLMetadataXml: <md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + IDP + "\">"
                        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data>"
                        + "<ds:X509Certificate>" + Base64.getEncoder().encodeToString(certificate("CN=idp", idpKey, "CN=idp", idpKey, null).getEncoded())
                        + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor></md:IDPSSODescriptor></md:EntityDescriptor>");
        // JWT: an authenticator of the issuer with the test's public key
        String jwt = "CN=jwt1,OU=Authenticator,OU=Properties," + BASE;
        BrokerTestSupport.add("dn: OU=Authenticator,OU=Properties," + BASE, "objectClass: organizationalUnit");
        // The public key is stored as a JWK JSON string.
        BrokerTestSupport.add("dn: " + jwt, "objectClass: pae-JWTAuthenticator", "cn: jwt1", "pae-JWTIssuer: " + ISSUER,
                "pae-PublicKeys: " + new RSAKey.Builder((RSAPublicKey) jwtKey.getPublic()).build().toJSONString());
        // alice is entitled to one pool, without which no sign-in is taken
        String pool = "CN=pool1,OU=Server Groups," + BASE;
        BrokerTestSupport.add("dn: " + pool, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
        BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BASE, "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + pool,
                "member: CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE);

        // Switches on SAML, JWT and certificate sign-in on this server's entry and points each
        // method at its configuration entry; the true flag makes names case-insensitive.
        BasicAttributes on = new BasicAttributes("pae-SAMLEnabled", "1", true);
        on.put("pae-SAMLConfigDN", saml);
        on.put("pae-JWTAuthEnabled", "1");
        on.put("pae-JWTConfigDN", jwt);
        on.put("pae-CertAuth", "1");
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=" + Util.determineServerName() + ",ou=server,ou=properties", DirContext.ADD_ATTRIBUTE, on);
        // a card's user is found by the UPNs of its certificate
        ctx.modifyAttributes("cn=common,ou=global,ou=properties", DirContext.ADD_ATTRIBUTE,
                new BasicAttributes("pae-CertAuthMappingControl", "1", true));
        ctx.close();

        // The client certificates are trusted through the JDK's trust store: the test's CA
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) gives an empty key store to be filled in memory.
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        // Written to a temp file removed when the JVM exits, under the password the properties
        // below name.
        Path store = Files.createTempFile("ca", ".p12");
        try (var out = Files.newOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        store.toFile().deleteOnExit();
        // Set before startTls because the JDK reads these properties when it first builds its
        // default trust managers, and a store read before this point would not hold the CA.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        BrokerTestSupport.startTls();
        BrokerTestSupport.licensed();
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    @Test
    void samlResponseOfTheIdentityProviderSignsAliceIn() throws Exception {
        BrokerTestSupport.XmlClient client = new BrokerTestSupport.XmlClient(null);
        client.configuration("saml");
        String auth = client.submit("saml", "assertion", samlResponse(idpKey, ALICE));
        assertTrue(auth.contains(OK), auth);

        BrokerTestSupport.XmlClient forger = new BrokerTestSupport.XmlClient(null);
        forger.configuration("saml");
        // Signed with a fresh key, so the signature does not verify against the metadata
        // certificate and the broker answers AUTHENTICATION_FAILED.
        String forged = forger.submit("saml", "assertion", samlResponse(rsa(), ALICE));
        assertTrue(forged.contains("<error-code>AUTHENTICATION_FAILED</error-code>"), forged);
    }

    @Test
    void jwtOfTheIssuerSignsAliceIn() throws Exception {
        BrokerTestSupport.XmlClient client = new BrokerTestSupport.XmlClient(null);
        client.configuration("jwt");
        String auth = client.submit("jwt", "token", jwt(jwtKey, ISSUER));
        assertTrue(auth.contains(OK), auth);

        BrokerTestSupport.XmlClient forger = new BrokerTestSupport.XmlClient(null);
        forger.configuration("jwt");
        // Same issuer and claims, but signed with a key other than the configured public key.
        String forged = forger.submit("jwt", "token", jwt(rsa(), ISSUER));
        assertTrue(forged.contains("<error-code>AUTHENTICATION_FAILED</error-code>"), forged);
    }

    /**
     * Optional certificate sign-in over TLS: alice's card signs her in; the card of a UPN no
     * account has is refused; a client without a card signs in with the windows password.
     */
    @Test
    void clientCertificateSignsAliceIn() throws Exception {
        // The card names ALICE as its UPN, which the mapping switched on in start uses to find her
        // account.
        BrokerTestSupport.XmlClient card = new BrokerTestSupport.XmlClient(tls(ALICE));
        card.configuration();
        String auth = card.submit("cert-auth");
        assertTrue(auth.contains(OK), auth);

        // This card is issued by the trusted CA, but no account has its UPN, so the answer is
        // error.
        BrokerTestSupport.XmlClient other = new BrokerTestSupport.XmlClient(tls("nobody@corp.example.com"));
        other.configuration();
        String refused = other.submit("cert-auth");
        assertTrue(refused.contains("<submit-authentication><result>error</result>"), refused);

        // With null the client key store stays empty, so no certificate is presented and the
        // windows password still signs alice in.
        BrokerTestSupport.XmlClient noCard = new BrokerTestSupport.XmlClient(tls(null));
        noCard.configuration();
        String password = noCard.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
        assertTrue(password.contains(OK), password);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new 2048-bit RSA pair, so a forger's key never matches a configured
        // one.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate of subject and key, issued by issuer's key, naming upn (if any) as its UPN. */
    private static X509Certificate certificate(String subject, KeyPair key, String issuer, KeyPair issuerKey, String upn)
            throws Exception {
        Instant now = Instant.now();
        // The serial is the current epoch milliseconds; validity starts a minute in the past, so a
        // clock slightly behind still accepts the certificate, and ends an hour ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minusSeconds(60)), Date.from(now.plusSeconds(3600)),
                new X500Name(subject), key.getPublic());
        // A self-issued certificate gets critical basic constraints that mark it as a CA; the
        // issued cards do not.
        if (subject.equals(issuer)) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (upn != null) {
            // The UPN goes into a non-critical subject alternative name as an otherName: a
            // sequence of the object identifier given here and the UPN as a UTF-8 string under
            // explicit tag 0.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
                    new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
                            new DERTaggedObject(true, 0, new DERUTF8String(upn))}))));
        }
        // Signed with SHA256withRSA by the issuer's private key, so a card chains to ca only when
        // issuerKey is caKey.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
    }

    /** A TLS client that trusts the broker's certificate and presents a card of upn (none for null). */
    private static SSLContext tls(String upn) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The card's chain is the leaf followed by ca; the entry uses an empty password, which
        // kmf.init below matches.
        if (upn != null) {
            KeyPair card = rsa();
            keys.setKeyEntry("card", card.getPrivate(), new char[0],
                    new Certificate[] {certificate("CN=" + upn, card, "CN=Test CA", caKey, upn), ca});
        }
        // For null the store is empty, so the key managers have nothing to offer and the client
        // sends no certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, null);
        // Trusts only the first end-entity certificate the native key vault returns for the alias
        // and store named here, so the handshake succeeds only when the broker presents that
        // certificate.
        server.setCertificateEntry("broker",
                new NativeKeyVault().getEndEntityCertificates("vdm.ext", "Solbevo Horizon Certificates")[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(server);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null lets the JDK pick its default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** A SAML Response of the identity provider for the broker, naming the user, signed with key; Base64. */
    private static String samlResponse(KeyPair key, String user) throws Exception {
        Instant now = Instant.now();
        // The string has no whitespace between elements, so the Response's first child is the
        // Issuer and its next sibling is the Status, which the signing step relies on; the IDs are
        // fresh on each call, the conditions run from a minute back to five minutes ahead, and the
        // audience is the broker's SAML entity id.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + IDP + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + IDP + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + user + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + SamlIdentity.getEntityId() + "</saml:Audience></saml:AudienceRestriction>"
                + "</saml:Conditions></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the prefixed SAML elements and for the signature to be
        // placed by namespace.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element response = doc.getDocumentElement();
        // Declares ID as the Response's ID attribute, so the reference "#" + ID resolves to this
        // element.
        response.setIdAttribute("ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        // The reference covers the whole Response, assertion included: the enveloped transform
        // leaves out the Signature itself before exclusive canonicalisation and the SHA-256
        // digest.
        var reference = f.newReference("#" + response.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        // The SignedInfo is canonicalised the exclusive way and signed with RSA-SHA256.
        var info = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference));
        // the signature follows the Issuer, as the SAML schema places it
        f.newXMLSignature(info, null).sign(new DOMSignContext(key.getPrivate(), response, response.getFirstChild().getNextSibling()));
        StringWriter out = new StringWriter();
        // The default transformer writes the signed document out as it stands; the result is the
        // Base64 of its UTF-8 bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JWT of the issuer for alice, as a portal signs it: RS256 with key. */
    private static String jwt(KeyPair key, String issuer) throws Exception {
        Instant now = Instant.now();
        // Claims: the given issuer, subject portal, issued now, expiring in five minutes, and a
        // context object whose userPrincipalName is ALICE.
        SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().issuer(issuer)
                .subject("portal").issueTime(Date.from(now)).expirationTime(Date.from(now.plusSeconds(300)))
                .claim("context", Map.of("userPrincipalName", ALICE)).build());
        token.sign(new RSASSASigner(key.getPrivate()));
        // Compact serialisation: Base64url header, claims and signature joined by dots.
        return token.serialize();
    }
}
