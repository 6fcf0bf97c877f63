/*
 * start() launches a Hosts directory, writes its local and global URLs into the LDAP properties
 * file on the test class path and rebuilds the LDAP pools from it. It then seeds the global pod
 * containers and names this server ep1 of pod podB. The test starts the VipaServer singleton over
 * TLS, registers podB:ep1 at the server's port and podC:ep2 at a closed port, and pings each
 * through VipaClient. stop() stops the server and directory, deletes the file and rebuilds the
 * pools again. The pools, the server singleton and the local pod ID are state shared with other
 * tests in the JVM.
 */
package com.solbevo.vdi.linkedmode.vipa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ILinkedModeServerUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.lmv.natter.natter.NatterConnection;
import com.solbevo.vdi.lmv.natter.natter.NatterConnectionFactory;
import com.solbevo.vdi.lmv.natter.natter.SSLEngineFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.Hosts;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A VIPA request from this pod to another pod's endpoint, found in the global LDAP, travels over
 * natter (TLS) to that endpoint's VIPA server, which answers it.
 */
class VipaNatterTest {

    private static final String LOCAL = Hosts.BASE;
    private static final String GLOBAL = Hosts.GLOBAL_BASE;
    private static InMemoryDirectoryServer ldap;

    /** TLS with a self-signed identity both pods trust. */
    private static SSLEngineFactory tls(SelfSignedCertificate cert) throws Exception {
        // The client trusts only this self-signed certificate, which the server presents, so a
        // handshake succeeds only between the two ends built here.
        SslContext server = SslContextBuilder.forServer(cert.certificate(), cert.privateKey()).build();
        SslContext client = SslContextBuilder.forClient().trustManager(cert.cert()).build();
        return new SSLEngineFactory() {
            // Each call makes a fresh engine; the option argument is ignored.
            public SSLEngine getServerEngine(Object option) {
                return server.newEngine(ByteBufAllocator.DEFAULT);
            }

            public SSLEngine getClientEngine(Object option) {
                return client.newEngine(ByteBufAllocator.DEFAULT);
            }

            public long getHandshakeTimeout() {
                return 10000;
            }
        };
    }

    /**
     * The LDAP pools are made once per JVM, maybe by an earlier test: they are made again from
     * the server file as it is now.
     */
    private static void reloadLdapPools() {
        // The old pools are released first; the instance initializer runs once the superclass
        // constructor has finished and installs the new manager as the singleton.
        LdapContextManager.release();
        new LdapContextManager() {
            {
                instance = this;
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        ldap = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--accounts",
                "stubs/directory/accounts.txt").directory();
        int port = ldap.getListenPort();
        // The LDAP pools read their servers from this file on the classpath.
        Path classes = Paths.get(VipaNatterTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(classes.resolve("pae_ldap_principal.properties"), String.join("\n",
                "ldap_provider_url=ldap://localhost:" + port + "/" + LOCAL,
                "ldap_provider_global_url=ldap://localhost:" + port + "/" + GLOBAL).getBytes());
        // Must follow the file write, so the new pools pick up this directory's URLs.
        reloadLdapPools();
        ldap.add("dn: ou=Properties," + GLOBAL, "objectClass: organizationalUnit");
        // The entry for this server's name must already exist in the loaded LDIF; naming it ep1
        // makes this JVM endpoint ep1 of pod podB, set below.
        ldap.modify("dn: cn=" + Util.determineServerName() + ",ou=Server,ou=Properties," + LOCAL, "changetype: modify",
                "add: name", "name: ep1");
        ldap.add("dn: ou=Pod,ou=Properties," + GLOBAL, "objectClass: organizationalUnit");
        LinkedModeDataUtil.CommonConfigUtil.localPodId = "podB";
    }

    private static void addPod(String pod, String endpoint, int port) throws Exception {
        // Each pod entry gets an endpoint child whose URL carries the port the connection manager
        // dials.
        ldap.add("dn: cn=" + pod + ",ou=Pod,ou=Properties," + GLOBAL, "objectClass: pae-Pod",
                "pae-SiteDN: cn=site1,ou=Site,ou=Properties," + GLOBAL);
        ldap.add("dn: cn=" + endpoint + ",cn=" + pod + ",ou=Pod,ou=Properties," + GLOBAL, "objectClass: pae-PodEndpoint",
                "pae-URL: https://localhost:" + port + "/", "pae-SSLTrustAnchor: 00112233445566778899aabbccddeeff00112233");
    }

    @AfterAll
    static void stop() throws Exception {
        VipaServer.getInstance().stop();
        ldap.shutDown(true);
        Files.deleteIfExists(Paths.get(VipaNatterTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("pae_ldap_principal.properties"));
        reloadLdapPools();
    }

    @Test
    void pingTravelsToAnotherPodAndBack() throws Exception {
        SSLEngineFactory tls = tls(new SelfSignedCertificate("localhost"));
        // Every call on this proxy answers an empty map.
        ILinkedModeUtils utils = (ILinkedModeUtils) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ILinkedModeUtils.class }, (p, m, a) -> Collections.emptyMap());
        // Answers true for pingEndpoint and false for any other method name.
        ILinkedModeServerUtils serverUtils = (ILinkedModeServerUtils) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ILinkedModeServerUtils.class }, (p, m, a) -> "pingEndpoint".equals(m.getName()));
        NatterConnectionFactory connections = new NatterConnectionFactory(tls);
        // Connections come from the factory built on the test TLS, go to the host and port of the
        // endpoint URL found in the global LDAP, and are started before the manager uses them.
        VipaConnectionManager manager = new VipaConnectionManager(new TopologyManager(), utils) {
            @Override
            protected NatterConnection createNatterConnection(URL url, String endpointId) {
                NatterConnection connection = connections.createConnection(new InetSocketAddress(url.getHost(), url.getPort()),
                        null, endpointId);
                connection.startup();
                return connection;
            }
        };
        VipaServer server = VipaServer.getInstance();
        server.initialize(utils, serverUtils);
        // Port 0 binds a free port; the returned port is the one registered for podB:ep1.
        int port = server.startup(manager, new InetSocketAddress("localhost", 0), tls);
        int closedPort;
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        // The pods are added only now, since the endpoint URL needs the server's port.
        addPod("podB", "ep1", port);
        addPod("podC", "ep2", closedPort);

        PingEndpointVipaReply reply = new PingEndpointVipaReply(false);
        reply.addRequest(new PingEndpointVipaRequest(false, VipaRequest.Target.ENDPOINT, "podB:ep1"));
        Map<String, Long> endpoints = new VipaClient().pingEndpoint(reply);
        // Answered endpoints come back as keys of the form pod:endpoint.
        assertEquals(Collections.singleton("podB:ep1"), endpoints.keySet());

        // An endpoint nobody listens on: the request fails, the reply stays empty.
        PingEndpointVipaReply unanswered = new PingEndpointVipaReply(false);
        PingEndpointVipaRequest request = new PingEndpointVipaRequest(false, VipaRequest.Target.ENDPOINT, "podC:ep2");
        unanswered.addRequest(request);
        assertTrue(new VipaClient().pingEndpoint(unanswered).isEmpty());
        // The failure to reach podC:ep2 is kept as a fault on the request's natter request.
        assertNotNull(request.getNatterRequest().getFault());
    }
}
