package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.broker.health.HealthUtil;
import com.solbevo.vdi.broker.servlets.ApplicationIconServlet;
import com.solbevo.vdi.broker.servlets.FaviconListener;
import com.solbevo.vdi.broker.servlets.FaviconServlet;
import com.solbevo.vdi.broker.servlets.PublicKeyServlet;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.sharedkeypairman.KeyPairInfo;
import com.solbevo.vdi.sharedkeypairman.KeyPairKeyVaultHandler;
import com.solbevo.vdi.sharedkeypairman.KeyPairLdapHandler;
import com.solbevo.vdi.sharedkeypairman.KeyPairService;
import com.solbevo.vdi.sharedkeypairman.KeyPairServiceFactory;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The broker's servlets outside the XML API, each in a servlet context on the test directory:
 * the favicon health check, the protocol redirection public key and the application icons.
 */
class BrokerServletsJobTest {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        ServletContextHandler context = new ServletContextHandler("/");
        context.addEventListener(new FaviconListener());
        context.addServlet(FaviconServlet.class, "/favicon.ico");
        context.addServlet(PublicKeyServlet.class, "/broker/publicKey/*");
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

    private static int status(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** GET /broker/publicKey/protocolRedirection gives the active key pair's public key as PEM text. */
    @Test
    void publicKeyIsTheActiveProtocolRedirectionKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PublicKey active = generator.generateKeyPair().getPublic();
        // The cluster's key pairs are the key pair service's job (SharedKeyPairJobTest); here its active pair is given.
        KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> service =
                new KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler>("protoRedirKpSvc", null, null) {
                    @Override
                    public KeyPairInfo getActiveKeyPairInfo() {
                        return new KeyPairInfo(1, "kp1", "kp1", new KeyName("kp1"), active);
                    }
                };
        KeyPairServiceFactory.registerService(service);
        HttpResponse<String> key = http.send(HttpRequest.newBuilder(URI.create(base + "/broker/publicKey/protocolRedirection")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, key.statusCode());
        String pem = key.body().replaceAll("-----[A-Z ]+-----|\\s", "");
        assertArrayEquals(active.getEncoded(), Base64.getDecoder().decode(pem));
        assertEquals(404, status("/broker/publicKey/other"));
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
     * The favicon answers 200 while the broker health tracker holds this node without a health
     * reason, and 503 when this server's entry is disabled.
     */
    @Test
    void faviconTellsHealthAndDisabled() throws Exception {
        TrackerManager.getInstance().getTrackerInstance("BrokerHealth")
                .addTrackerObject(new TrackerObject(HealthUtil.getComputerName().toUpperCase()), true);
        assertEquals(200, status("/favicon.ico"));
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        String rdn = "cn=" + Util.determineServerName() + ",ou=server,ou=properties";
        try {
            ctx.modifyAttributes(rdn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("pae-Disabled", "1", true));
            assertEquals(503, status("/favicon.ico"));
        } finally {
            ctx.modifyAttributes(rdn, DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("pae-Disabled", null, true));
            ctx.close();
        }
    }
}
