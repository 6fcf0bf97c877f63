/*
 * Runs SecurIDAuthFilter3 in an embedded Jetty server behind a filter that puts a fixed transport
 * key and client identifier into the session; a servlet then reports what the filter left behind.
 * Setup starts the test directory and points the LDAP context pool at it when the pool cannot
 * already reach it. It also sets pae-SecurIDEnabled on this server's entry. Tear-down removes that
 * attribute, resets the filter's static flag and deletes the written properties file. Tests post
 * passcodes sealed under the same key and read the servlet's three-word answer, or call the
 * filter's LDAP-URL user search directly.
 */
package net.calvero.portal.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Set;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.securid.SecurIDStandIn;

/**
 * The SecurID filter on the XML API path of a servlet context, with SecurID enabled on this
 * server's entry of the in-memory directory and a client that seals its passcode with the key it
 * shares with its session: a right passcode authenticates the session for SecurID, a wrong one
 * stops the authentication chain.
 */
@Timeout(60)
class SecurIDAuthFilterJobTest {

    /**
     * A client built with newHttpClient() has no cookie handler, so every post in submit starts a
     * new session.
     */
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final byte[] clientId = {7, 7, 7};
    /**
     * This key is set once in start and read both by the session filter and by submit, so the
     * sealing on the client side and the key in the session are the same.
     */
    private static DestroyableString transportKey;
    private static Server server;
    private static Path principal;
    private static String rdn;

    @BeforeAll
    static void start() throws Exception {
        AdamTestSupport.start();
        // The properties file goes into the test classes' code-source directory; start writes it
        // only when the directory is unreachable, and stop deletes it if present.
        principal = Paths.get(SecurIDAuthFilterJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("pae_ldap_principal.properties");
        // The pools (which the filters keep from their first use) may already be on this directory.
        if (!directoryReachable()) {
            // Both the local and the global provider URL point at the test directory under its
            // base DN.
            String url = System.getProperty("ADAM_URL") + "/" + AdamTestSupport.BASE;
            Files.write(principal, ("ldap_provider_url=" + url + "\nldap_provider_global_url=" + url + "\n").getBytes());
            // release() drops the current manager, and the anonymous subclass's initializer stores
            // itself in instance, so getInstance() then returns a manager created after the file
            // was written.
            LdapContextManager.release();
            new LdapContextManager() {
                {
                    instance = this;
                }
            };
        }
        // rdn is relative to the context's base and names this server's entry under
        // ou=server,ou=properties; stop uses it again to remove the attribute.
        rdn = "cn=" + Util.determineServerName() + ",ou=server,ou=properties";
        // REPLACE_ATTRIBUTE writes the value 1 whether or not the attribute already exists.
        modify(DirContext.REPLACE_ATTRIBUTE, "1");
        transportKey = DestroyableString.from(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

        // SESSIONS gives the context session support, which both the key filter and the servlet
        // depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // The client's key and identifier, as the XML API's configuration step leaves them in the session.
        Filter keys = (req, res, chain) -> {
            ((HttpServletRequest) req).getSession(true).setAttribute("sharedClientSecretKey", transportKey);
            ((HttpServletRequest) req).getSession().setAttribute("clientIdentifier", clientId);
            chain.doFilter(req, res);
        };
        // The key filter is added before the filter under test on the same path, so the session
        // already holds the key and identifier when the passcode is handled.
        context.addFilter(new FilterHolder(keys), "/broker/xml", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(SecurIDAuthFilter3.class), "/broker/xml", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new org.eclipse.jetty.ee10.servlet.ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
                // The answer is three words: whether SecurID is among the session's used auth
                // types (false when the set is null), whether the chain was stopped, and the
                // securIDUser request attribute.
                Set<?> used = (Set<?>) req.getSession().getAttribute(CalveroAuthFilter.usedAuthTypesKey);
                res.getWriter().print((used != null && used.contains("SecurID")) + " " + CalveroAuthFilter.isAuthChainStopped(req)
                        + " " + req.getAttribute("securIDUser"));
            }
        }), "/broker/xml");
        // Port 0 lets the system pick a free port; submit reads the real address back through
        // server.getURI().
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        modify(DirContext.REMOVE_ATTRIBUTE, null);
        // securIdEnabled is a static field on the filter class, so without this reset it would
        // outlive this test class.
        SecurIDAuthFilter3.securIdEnabled = false;
        Files.deleteIfExists(principal);
    }

    private static boolean directoryReachable() {
        try {
            // Any failure, from getting a context to reading ou=properties, counts as unreachable;
            // the context is closed even when the read throws.
            LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
            try {
                return ctx.getAttributes("ou=properties") != null;
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static void modify(int op, String value) throws Exception {
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            // The final true makes attribute names case-insensitive; the same call serves both the
            // replace in start and the remove in stop.
            ctx.modifyAttributes(rdn, op, new BasicAttributes("pae-SecurIDEnabled", value, true));
        } finally {
            ctx.close();
        }
    }

    /** Posts the passcode screen in a new session; answers "authenticated chainStopped securIDUser". */
    private static String submit(String user, String passcode) throws Exception {
        // The passcode is sealed with transportKey and clientId, the same values the key filter
        // puts in the session, and the cipher string is URL-encoded because it goes into a form
        // body.
        String sealed = SecurityManagerUtil.sealForApiTransport(passcode, transportKey, clientId, null).getCipherString();
        String form = "authType-securid-passcode=true&securid-passcode-username=" + user
                + "&securid-passcode-passcode=" + URLEncoder.encode(sealed, StandardCharsets.UTF_8);
        return http.send(HttpRequest.newBuilder(URI.create(server.getURI().resolve("/broker/xml").toString()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void rightPasscodeAcceptedWrongOneRefused() throws Exception {
        assertTrue(SecurIDAuthFilter3.securIdEnabled, "pae-SecurIDEnabled read from the directory");
        SecurIDStandIn.setToken("alice", "314159", null);
        // A wrong passcode leaves SecurID out of the used types and stops the chain, with the user
        // still set on the request; the right one, in a fresh session, records SecurID and lets
        // the chain continue.
        assertEquals("false true alice", submit("alice", "271828"));
        assertEquals("true false alice", submit("alice", "314159"));
    }

    /** A SAML name id that the LDAP URL finds nobody for gives its directory context back once. */
    @Test
    void ldapUrlSearchFindingNobodyPoolsItsContextOnce() throws Exception {
        // Emptying the pool first means it holds only what the search gives back; two contexts
        // taken in a row must then be different objects, which would not hold if one context had
        // been returned twice.
        VDIContext.clearPooledContext();
        // $NAMEID in the URL's filter takes the name id, here nobody, which matches no entry under
        // the domain base, so the search answers null.
        assertNull(new SecurIDAuthFilter3().findUserByLdapUrls(null,
                "ldap:///" + AdamTestSupport.DOMAIN_BASE + "??sub?(cn=$NAMEID)", null, "nobody"));
        VDIContext first = VDIContextFactory.defaultVDIContext();
        VDIContext second = VDIContextFactory.defaultVDIContext();
        try {
            assertNotSame(first, second);
        } finally {
            // Both contexts are released in finally, so the pool gets them back even when the
            // assertion fails.
            first.releaseVDIContext();
            second.releaseVDIContext();
        }
    }
}
