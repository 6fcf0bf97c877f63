/*
 * Starts the broker once after start() adds its directory entries: a pool and an application
 * entitling alice's foreign security principal, a pod-level JWT authenticator holding issuerKey's
 * public key, and an admin SAML IdP with a self-signed signing certificate that is switched on in
 * the common settings. The tests then send XML API posts and admin SAML form posts over plain
 * HTTP. The state shared between tests is restored after use: the licence result field goes back
 * to its earlier value, and admin SAML is left on.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/**
 * The broker's web application as the start command builds it (BrokerTestSupport): the logging
 * filter at the head of the XML API's chain, which tells an ended session from none; the stateless
 * filter, which signs a request in by its bearer token; and the admin SAML endpoints under
 * /auth/saml. The directory holds a pool entitled to alice, a JWT authenticator (pod-wide) whose
 * key this test signs with, and admin SAML on for an IdP of static metadata.
 */
class BrokerWebAppJobTest {
    /**
     * The client has no cookie handler, so a session cookie is sent only when a test adds the
     * Cookie header itself.
     */
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final String BASE = BrokerTestSupport.BASE;
    private static final String POOL = "CN=pool1,OU=Server Groups," + BASE;
    /**
     * The SID serves both as the CN of the pool member and as the hzUsr claim of the bearer token.
     */
    private static final String ALICE = "S-1-5-21-1-2-3-1301";
    private static final String ISSUER = "https://issuer.test";
    private static final String IDP = "CN=adminidp,OU=Properties," + BASE;
    /**
     * The private key signs the test tokens, and the public key is stored in the directory as a
     * JWK.
     */
    private static KeyPair issuerKey;

    @BeforeAll
    static void start() throws Exception {
        // The directory must be running before any entry is added, and every entry is added before
        // the broker starts at the end of this method.
        BrokerTestSupport.directory();
        // add ignores ENTRY_ALREADY_EXISTS, so an entry that an earlier test in the same JVM made
        // does not fail the setup.
        BrokerTestSupport.add("dn: " + POOL, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
        // The member value is the foreign security principal named by alice's SID, which is what
        // entitles her to Pool One.
        BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BASE, "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + POOL,
                "member: CN=" + ALICE + ",CN=ForeignSecurityPrincipals," + BASE);
        issuerKey = rsa();
        // The parent OU must exist before the authenticator entry can be added beneath it.
        BrokerTestSupport.add("dn: OU=Authenticator,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=jwt1,OU=Authenticator,OU=Properties," + BASE, "objectClass: pae-JWTAuthenticator",
                "pae-JWTIssuer: " + ISSUER, "pae-PodLevel: 1",
                "pae-PublicKeys: " + new RSAKey.Builder((RSAPublicKey) issuerKey.getPublic()).build().toJSONString());
        X500Name dn = new X500Name("CN=idp.test");
        long now = System.currentTimeMillis();
        KeyPair idpKey = rsa();
        // The certificate is self-signed, with subject and issuer the same DN and the current time
        // as its serial. It is valid from one minute ago to 86_400_000 ms, that is 24 h, ahead.
        byte[] cert = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000), dn,
                idpKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(idpKey.getPrivate())).getEncoded();
        // The IdP metadata carries that signing certificate and a POST-binding SSO location, which
        // the login form must then post to.
        BrokerTestSupport.add("dn: " + IDP, "objectClass: pae-SAMLAuthenticator", "cn: adminidp", "pae-SAMLLabel: adminidp",
                "pae-SAMLMetadataXml: <md:EntityDescriptor xmlns:md=\"" + SAMLConstants.SAML20MD_NS + "\" entityID=\"https://idp.test/\">"
                        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLConstants.SAML20P_NS + "\">"
                        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                        + Base64.getEncoder().encodeToString(cert) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                        + "<md:SingleSignOnService Binding=\"" + SAMLConstants.SAML2_POST_BINDING_URI + "\" Location=\"https://idp.test/sso\"/>"
                        + "</md:IDPSSODescriptor></md:EntityDescriptor>");
        BasicAttributes adminSaml = new BasicAttributes("pae-AdminSAMLEnabled", "1", true);
        adminSaml.put("pae-AdminSAMLAuthenticatorDN", IDP);
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        // REPLACE_ATTRIBUTE sets both admin SAML values on the common entry whether or not they
        // were already present.
        ctx.modifyAttributes("cn=common,ou=global,ou=properties", DirContext.REPLACE_ATTRIBUTE, adminSaml);
        ctx.close();
        BrokerTestSupport.start();
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * The extra headers are given as alternating names and values and are added only when any are
     * given.
     */
    private static HttpResponse<String> xml(String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + BrokerWebServer.XML_PATH))
                .header("Content-Type", "text/xml");
        if (headers.length > 0) {
            request.headers(headers);
        }
        // Each body is wrapped in a broker element of version 15.0 before it is posted.
        return http.send(request.POST(HttpRequest.BodyPublishers.ofString(
                "<?xml version=\"1.0\"?><broker version=\"15.0\">" + body + "</broker>")).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> form(String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A JSESSIONID of a session the broker has ended is answered as a timed-out session; a request
     * without a cookie is told it needs one.
     */
    @Test
    void endedSessionIsToldApartFromNone() throws Exception {
        // Only the name=value part, before the first ';', is kept from the Set-Cookie header of
        // the session that get-configuration opens.
        String cookie = xml("<get-configuration/>").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // a session that is not signed in ends with the first request that needs one
        HttpResponse<String> first = xml("<get-desktops/>", "Cookie", cookie);
        // The first request on the unsigned session ends it and is marked with the
        // X-VDM-NotAuthenticated header.
        assertTrue(first.headers().firstValue("X-VDM-NotAuthenticated").isPresent(), first.body());
        // The same cookie sent again gets the timed-out message, which must differ from the
        // message for a request with no cookie.
        String ended = xml("<get-desktops/>", "Cookie", cookie).body();
        assertTrue(ended.contains("<error-message>not authenticated on this server - session timed out?</error-message>"), ended);
        String none = xml("<get-desktops/>").body();
        assertTrue(none.contains("<error-message>request requires authenticated session</error-message>"), none);
    }

    /**
     * A token of the JWT authenticator's issuer for alice, bound to the client that sends it,
     * signs in the request that bears it; a token whose subject no handler takes is refused; a
     * request without one goes on as before.
     */
    @Test
    void bearerTokenSignsInTheRequest() throws Exception {
        // The licence result is replaced through reflection with a successful one for this test,
        // and the finally block puts back the earlier value.
        Field licenceData = LicenseConfiguration.class.getDeclaredField("licenseCheckResult");
        licenceData.setAccessible(true);
        Object unlicensed = licenceData.get(LicenseConfiguration.getLicenseConfiguration());
        licenceData.set(LicenseConfiguration.getLicenseConfiguration(), new LicenseCheckResult("test",
                LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS, "test", null, true, false, false, false, false, false,
                LicenseCheckResult.CapacityType.CONCURRENT_USER, null, null, null, LicenseModeUtils.LicenseMode.PERPETUAL));
        try {
            String jti = "jti-1";
            // the binding: SHA-256 of the client's key and user agent, then the token id
            String bind = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(("client1|test-client" + jti).getBytes(StandardCharsets.UTF_8)));
            // The token expires 300 s after it is made, and hzBind carries the binding computed
            // above.
            JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("ConnectionServerAuthToken").issuer(ISSUER)
                    .expirationTime(Date.from(Instant.now().plusSeconds(300))).jwtID(jti).claim("hzUsr", ALICE)
                    .claim("hzUsrTyp", "Active Directory SID").claim("hzAuth", List.of("windows-password")).claim("hzBind", bind)
                    .claim("certAuthenticated", false).claim("usrName", "alice").claim("domain", "CORP").claim("otherSIDs", List.of(ALICE)).build();
            JWSObject token = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(claims.toJSONObject()));
            token.sign(new RSASSASigner(issuerKey.getPrivate()));
            // These header values have to match the ones hashed into hzBind, or the binding would
            // not hold.
            String[] client = {"X-Client-Key", "client1", "User-Agent", "test-client"};
            String desktops = xml("<get-desktops/>", "Authorization", "Bearer " + token.serialize(), client[0], client[1], client[2], client[3]).body();
            // Pool One appears in the answer only through the entitlement that start() added for
            // alice.
            assertTrue(desktops.contains("<desktops><result>ok</result>") && desktops.contains("Pool One"), desktops);

            // This token is signed with the same key but carries only the subject "someone", so it
            // is expected to be refused.
            JWSObject other = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(Map.of("sub", "someone")));
            other.sign(new RSASSASigner(issuerKey.getPrivate()));
            String refused = xml("<get-desktops/>", "Authorization", "Bearer " + other.serialize()).body();
            assertTrue(refused.contains("<error-code>AUTHENTICATION_FAILED</error-code><error-message>Authentication failure</error-message>"), refused);
            // Without an Authorization header, get-configuration still answers ok.
            String plain = xml("<get-configuration/>").body();
            assertTrue(plain.contains("<configuration><result>ok</result>"), plain);
        } finally {
            licenceData.set(LicenseConfiguration.getLicenseConfiguration(), unlicensed);
        }
    }

    /**
     * The admin SP metadata; the AuthnRequest form posting to the IdP; and a response to that
     * request that the IdP did not sign is refused.
     */
    @Test
    void adminSamlMetadataLoginAndUnsignedResponse() throws Exception {
        HttpResponse<String> md = BrokerTestSupport.get(http, "/auth/saml/metadata");
        assertEquals(200, md.statusCode(), md.body());
        EntityDescriptor sp = SamlUtil.getEntityDescriptor(SamlUtil.unmarshallFromString(md.body()));
        // The admin SP entity id is "ADMIN-" followed by the broker GUID.
        assertEquals("ADMIN-" + CommonConfiguration.getCommonConfiguration().getBrokerGUID(), sp.getEntityID());
        assertTrue(sp.getSPSSODescriptor(SAMLConstants.SAML20P_NS).getAssertionConsumerServices().get(0).getLocation()
                .endsWith("/auth/saml/sso"), md.body());

        HttpResponse<String> login = form("/auth/saml/login", "browser_id=b1");
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(login.body().contains("action=\"https://idp.test/sso\""), login.body());
        // The SAMLRequest hidden field is decoded from plain Base64 and then unmarshalled.
        AuthnRequest request = (AuthnRequest) SamlUtil.unmarshallFromString(new String(
                Base64.getDecoder().decode(field(login.body(), "SAMLRequest")), StandardCharsets.UTF_8));
        assertEquals(sp.getEntityID(), request.getIssuer().getValue());

        String now = Instant.now().toString();
        // The response answers the request's ID but carries no signature, so the broker must
        // reject it with 400.
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_r1\" Version=\"2.0\" IssueInstant=\"" + now + "\" InResponseTo=\"" + request.getID() + "\">"
                + "<saml:Issuer>https://idp.test/</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>https://idp.test/</saml:Issuer>"
                + "<saml:Subject><saml:NameID>admin@corp.example.com</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        // RelayState is copied from the login page, and the Base64 response is URL-encoded because
        // Base64 can contain '+', '/' and '='.
        HttpResponse<String> sso = form("/auth/saml/sso", "RelayState=" + field(login.body(), "RelayState") + "&SAMLResponse="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertEquals(400, sso.statusCode(), sso.body());
        assertTrue(sso.body().contains("Invalid SAML Response signature"), sso.body());
    }

    /**
     * Admin SAML switched off in the directory while the broker runs (the directory's Reconfigure
     * broadcast): the sign-in answers as switched off; on again, it answers as before.
     */
    @Test
    void adminSamlFollowsTheDirectory() throws Exception {
        // The finally block switches admin SAML back on and expects 200, so later tests find it
        // enabled even when the 403 check fails.
        try {
            assertEquals(403, adminSaml("0"));
        } finally {
            assertEquals(200, adminSaml("1"));
        }
    }

    /** Sets pae-AdminSAMLEnabled; the status of /auth/saml/login once it changes, within 10 s. */
    private static int adminSaml(String enabled) throws Exception {
        // The status is taken before the change, and the loop polls up to 100 times at 100 ms
        // until it differs. If it never changes, the old status is returned and the caller's
        // assertion fails.
        int before = form("/auth/saml/login", "browser_id=b2").statusCode();
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=common,ou=global,ou=properties", DirContext.REPLACE_ATTRIBUTE,
                new BasicAttributes("pae-AdminSAMLEnabled", enabled, true));
        ctx.close();
        int status = before;
        for (int i = 0; i < 100 && status == before; i++) {
            Thread.sleep(100);
            status = form("/auth/saml/login", "browser_id=b2").statusCode();
        }
        return status;
    }

    /**
     * Reads a hidden form field's value by pattern, and the test fails here if the field is
     * missing.
     */
    private static String field(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }
}
