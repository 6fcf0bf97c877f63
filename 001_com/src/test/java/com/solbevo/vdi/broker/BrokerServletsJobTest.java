package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.broker.servlets.ApplicationIconServlet;
import com.solbevo.vdi.common.saml.SamlIdentity;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedkeypairman.KeyPairServiceFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * The broker's servlets outside the XML API: the application icons in a servlet context on the
 * test directory; and, on the broker as started, the favicon health check, the protocol
 * redirection public key, the SAML metadata and the client launch page.
 */
class BrokerServletsJobTest {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static Server server;
    private static String base;
    private static boolean broker;

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(ApplicationIconServlet.class, "/broker/icons/*");
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        base = server.getURI().toString().replaceAll("/$", "");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        BrokerTestSupport.release();
    }

    /** The broker as started, with SAML enabled for an identity provider of static metadata. */
    private static synchronized void broker() throws Exception {
        if (broker) {
            return;
        }
        broker = true;
        String idp = "CN=idp1,OU=Properties," + BrokerTestSupport.BASE;
        BrokerTestSupport.add("dn: " + idp, "objectClass: pae-SAMLAuthenticator", "cn: idp1", "pae-SAMLLabel: idp1",
                "pae-SAMLMetadataXml: <md:EntityDescriptor xmlns:md=\"" + SAMLConstants.SAML20MD_NS + "\" entityID=\"https://idp.test/\">"
                        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLConstants.SAML20P_NS + "\"/></md:EntityDescriptor>");
        BasicAttributes saml = new BasicAttributes("pae-SAMLEnabled", "1", true);
        saml.put("pae-SAMLConfigDN", idp);
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=" + Util.determineServerName() + ",ou=server,ou=properties", DirContext.ADD_ATTRIBUTE, saml);
        ctx.close();
        BrokerTestSupport.start();
    }

    private static int status(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * GET /broker/publicKey/protocolRedirection on the broker as started gives, as PEM text, the
     * public key of the active key pair of the protocol redirection key pair service that the
     * broker's start registers.
     */
    @Test
    void publicKeyIsTheActiveProtocolRedirectionKey() throws Exception {
        broker();
        HttpResponse<String> key = BrokerTestSupport.get(http, "/broker/publicKey/protocolRedirection");
        assertEquals(200, key.statusCode(), key.body());
        String pem = key.body().replaceAll("-----[A-Z ]+-----|\\s", "");
        PublicKey active = KeyPairServiceFactory.getKeyPairService("protoRedirKpSvc").getActiveKeyPairInfo().getPublicKey();
        assertArrayEquals(active.getEncoded(), Base64.getDecoder().decode(pem));
        assertEquals(404, BrokerTestSupport.get(http, "/broker/publicKey/other").statusCode());
    }

    /**
     * An icon is looked up only for a 32 hex digit id (optionally "-broker", ".png"); one the
     * directory does not hold, or holds for an application the caller is not entitled to, is not
     * found; a client that has any copy is told it is current.
     */
    @Test
    void applicationIconRequestRules() throws Exception {
        String id = "0123456789abcdef0123456789ABCDEF";
        assertEquals(404, status("/broker/icons/" + id + ".png"));
        BrokerTestSupport.add("dn: CN=icon1,OU=Application Icons," + BrokerTestSupport.BASE, "objectClass: pae-ApplicationIcon",
                "pae-IconHash: " + id, "pae-IconWidth: 32", "pae-IconHeight: 32", "pae-IconDNOf: CN=notepad,OU=Applications," + BrokerTestSupport.BASE);
        assertEquals(404, status("/broker/icons/" + id + ".png"));
        assertEquals(404, status("/broker/icons/" + id + "-broker"));
        assertEquals(404, status("/broker/icons/xyz"));
        assertEquals(304, http.send(HttpRequest.newBuilder(URI.create(base + "/broker/icons/" + id))
                .header("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").build(), HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    /**
     * On the broker as started, the favicon answers 200 once the broker's health thread has put
     * this node, healthy, in the broker health tracker, and 503 while this server's entry is
     * disabled.
     */
    @Test
    void faviconTellsHealthAndDisabled() throws Exception {
        broker();
        int status = 0;
        for (int i = 0; i < 100 && status != 200; i++) {
            Thread.sleep(i == 0 ? 0 : 200);
            status = BrokerTestSupport.get(http, "/favicon.ico").statusCode();
        }
        assertEquals(200, status);
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        String rdn = "cn=" + Util.determineServerName() + ",ou=server,ou=properties";
        try {
            ctx.modifyAttributes(rdn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("pae-Disabled", "1", true));
            assertEquals(503, BrokerTestSupport.get(http, "/favicon.ico").statusCode());
        } finally {
            ctx.modifyAttributes(rdn, DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("pae-Disabled", null, true));
            ctx.close();
        }
    }

    /**
     * /SAML/metadata/sp.xml gives this broker's SP metadata, signed with the SAML signing key that
     * the broker made in the key vault.
     */
    @Test
    void samlMetadataIsSignedWithTheBrokersKey() throws Exception {
        broker();
        HttpResponse<String> sp = BrokerTestSupport.get(http, "/SAML/metadata/sp.xml");
        assertEquals(200, sp.statusCode());
        EntityDescriptor ed = SamlUtil.getEntityDescriptor(SamlUtil.unmarshallFromString(sp.body()));
        assertEquals(SamlIdentity.getEntityId(), ed.getEntityID());
        assertNotNull(ed.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
        new SAMLSignatureProfileValidator().validate(ed.getSignature());
        X509Certificate key = (X509Certificate) new NativeKeyVault().getEndEntityCertificates("samlSigning", "viewsaml")[0];
        SignatureValidator.validate(ed.getSignature(), new BasicX509Credential(key));
    }

    /**
     * GET / gives the downloads page of the client's platform, found from its User-Agent, not to
     * be cached; a POST is sent to /index.jsp.
     */
    @Test
    void clientLaunchGivesTheDownloadsPage() throws Exception {
        broker();
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + "/"))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertEquals("no-cache", page.headers().firstValue("cache-control").orElse(null));
        assertTrue(page.body().contains("<h1>Windows</h1>") && page.body().contains("<li><a href=\"/downloads/win/\">win.client</a></li>")
                && !page.body().contains("mac.client"), page.body());
        HttpResponse<String> android = http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + "/"))
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8)").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(android.body().contains("<h1>Android</h1>") && android.body().contains("android.client")
                && !android.body().contains("linux.client"), android.body());
        HttpResponse<Void> post = http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + "/"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, post.statusCode());
        assertTrue(post.headers().firstValue("Location").orElse("").endsWith("/index.jsp"));
    }
}
