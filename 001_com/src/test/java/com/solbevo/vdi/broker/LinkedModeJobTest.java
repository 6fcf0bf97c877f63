/*
 * Starts the broker with linked mode switched on in the directory, then checks through real VIPA
 * traffic and directory reads what the start publishes and serves. start writes the server, common
 * and pod entries through modify, which opens a fresh connection from directory() for each change,
 * and then starts the broker once for all tests. The first test waits in anchors() for the
 * published thumbprints. ping then dials this pod's endpoint as the peer over TLS and records the
 * certificate the broker answers with. The other tests add entries after the start and poll the
 * broker's caches until the additions show up.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.HomeSiteManager;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementCache;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.linkedmode.vipa.VipaConnectionManager;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.lmv.natter.natter.NatterConnection;
import com.solbevo.vdi.lmv.natter.natter.NatterConnectionFactory;
import com.solbevo.vdi.lmv.natter.natter.SSLEngineFactory;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Linked mode from the broker's start (BrokerTestSupport, past the licence step), on this server's
 * and the common linked mode entries with pae-LinkedModeEnabled: 1. The start makes the pod's
 * identity certificate in the key vault, publishes its thumbprint as the pod's pae-SSLTrustAnchor
 * and serves VIPA on the port of this server's pod endpoint. Another pod's endpoint, registered
 * with the thumbprint of its certificate, pings it and is answered over TLS with the published
 * certificate; the same endpoint with a certificate not registered is refused. The start also
 * publishes the pod's CPA wrapping key (pae-CPAKeyWrappingParams). (The tests' global directory is
 * the local one, as BrokerTestSupport points both pools at BASE.)
 */
class LinkedModeJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    /**
     * CN of this pod's entry under OU=Pod, written as the common entry's pae-GUID in start; the
     * endpoint id POD + ":ep1" is built from it.
     */
    private static final String POD = "0a6c1f52-3e47-4b9d-8d15-6f2e9c4a7b30";
    /**
     * The peer endpoint's id in pod:endpoint form, also the subject of every peer certificate, so
     * a second certificate under this name differs only in its key.
     */
    private static final String PEER = "peerpod:ep2";
    /**
     * Created once when the class loads; its SHA-256 thumbprint is the trust anchor registered on
     * ep2 in start, and ping presents it.
     */
    private static final SelfSignedCertificate peer = newCertificate();
    /**
     * The free TCP port chosen in start and written into ep1's pae-URL, where the broker serves
     * VIPA and where ping connects.
     */
    private static int port;

    /**
     * Turns the checked exception of certificate generation into an unchecked one, so the static
     * field initialiser can call it.
     */
    private static SelfSignedCertificate newCertificate() {
        try {
            return new SelfSignedCertificate(PEER);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        // Binding port 0 lets the operating system pick a free port; the socket closes at once so
        // the broker can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // This server's name picks out its own entries under OU=Server and OU=Properties.
        String server = Util.determineServerName();
        // Each call is one LDIF modify record, so the entry must already exist in the directory
        // that BrokerTestSupport.directory() set up.
        modify("CN=" + server + ",OU=Server,OU=LMV,OU=Properties," + BASE, "replace: pae-LinkedModeEnabled",
                "pae-LinkedModeEnabled: 1");
        // The "-" line ends the first change, so one record both enables linked mode and sets the
        // pod's GUID to POD.
        modify("CN=Common,OU=Global,OU=LMV,OU=Properties," + BASE, "replace: pae-LinkedModeEnabled",
                "pae-LinkedModeEnabled: 1", "-", "replace: pae-GUID", "pae-GUID: " + POD);
        // Names this server ep1, matching the endpoint entry added under the pod below.
        modify("CN=" + server + ",OU=Server,OU=Properties," + BASE, "replace: name", "name: ep1");
        // The pods are read again after half a second (the peer below shares the broker's cache).
        modify("CN=Common,OU=Global,OU=Properties," + BASE, "replace: pae-GlobalDataCacheTimeout",
                "pae-GlobalDataCacheTimeout: 500");
        // The container is added before its child entries, because the directory refuses a child
        // whose parent is absent.
        BrokerTestSupport.add("dn: OU=Pod,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=" + POD + ",OU=Pod,OU=Properties," + BASE, "objectClass: pae-Pod",
                "pae-GUID: 7d3f2a10-5c4e-4b8e-9a61-2f0c8e1b9d44");
        // ep1 points at the port chosen above on localhost, the address ping dials as POD +
        // ":ep1".
        BrokerTestSupport.add("dn: CN=ep1,CN=" + POD + ",OU=Pod,OU=Properties," + BASE, "objectClass: pae-PodEndpoint",
                "pae-URL: https://localhost:" + port + "/");
        BrokerTestSupport.add("dn: CN=peerpod,OU=Pod,OU=Properties," + BASE, "objectClass: pae-Pod");
        // The peer's registered trust anchor is the SHA-256 thumbprint of peer's certificate,
        // which ping presents when it is passed peer.
        BrokerTestSupport.add("dn: CN=ep2,CN=peerpod,OU=Pod,OU=Properties," + BASE, "objectClass: pae-PodEndpoint",
                "pae-URL: https://localhost:1/",
                "pae-SSLTrustAnchor: " + Thumbprint.of(peer.cert(), Thumbprint.Algorithm.SHA_256));
        // The broker starts only after every entry above is in place, since the start reads them.
        BrokerTestSupport.start();
    }

    /** The launcher's directory, as a client of its own. */
    private static LDAPConnection directory() throws Exception {
        // The ADAM_URL system property carries the directory's LDAP URL; only its host and port
        // are used, for an unauthenticated connection that each caller closes.
        LDAPURL url = new LDAPURL(System.getProperty("ADAM_URL"));
        return new LDAPConnection(url.getHost(), url.getPort());
    }

    private static void modify(String dn, String... changes) throws Exception {
        // The LDIF opens with the dn and changetype lines; the caller's change lines follow in the
        // order given.
        List<String> ldif = new ArrayList<>(List.of("dn: " + dn, "changetype: modify"));
        Collections.addAll(ldif, changes);
        try (LDAPConnection connection = directory()) {
            connection.modify(ldif.toArray(new String[0]));
        }
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    /** The pod's published trust anchors, once the start has published them. */
    private static List<Thumbprint> anchors() throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, for the start to write
        // pae-SSLTrustAnchor on the pod entry; getAttributeValues gives null while the attribute
        // is absent.
        for (int i = 0; i < 300; i++) {
            String[] values;
            try (LDAPConnection connection = directory()) {
                values = connection.getEntry("CN=" + POD + ",OU=Pod,OU=Properties," + BASE).getAttributeValues("pae-SSLTrustAnchor");
            }
            if (values != null) {
                List<Thumbprint> anchors = new ArrayList<>();
                for (String value : values) {
                    anchors.add(Thumbprint.fromString(value));
                }
                // The extra second is twice the 500 ms pae-GlobalDataCacheTimeout set in start, so
                // more than one cache period has passed before the caller pings.
                Thread.sleep(1000);
                return anchors;
            }
            Thread.sleep(100);
        }
        // Reached only when none of the 300 polls found a value.
        throw new AssertionError("the pod's trust anchor was not published");
    }

    /** Pings this pod's endpoint as the peer endpoint, presenting the given certificate. */
    private static Map<String, Long> ping(SelfSignedCertificate certificate, List<X509Certificate> answered)
            throws Exception {
        // The client side presents the given certificate's key and certificate during the
        // handshake.
        SslContext client = SslContextBuilder.forClient().keyManager(certificate.key(), certificate.cert())
                .trustManager(new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    // Never throws, so the handshake goes on with any server certificate; the leaf
                    // at index 0 is kept for the caller to compare with the published anchors.
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        answered.add(chain[0]);
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }).build();
        // Only client engines are asked for here, each a new engine from the Netty client context,
        // with a 10 second handshake timeout.
        NatterConnectionFactory connections = new NatterConnectionFactory(new SSLEngineFactory() {
            public SSLEngine getServerEngine(Object option) {
                return null;
            }

            public SSLEngine getClientEngine(Object option) {
                return client.newEngine(ByteBufAllocator.DEFAULT);
            }

            public long getHandshakeTimeout() {
                return 10000;
            }
        });
        // The override makes the manager dial the endpoint URL's host and port directly through
        // the test's factory, starting each connection before handing it back.
        VipaConnectionManager manager = new VipaConnectionManager(new TopologyManager(), LinkedModeUtils.getInstance()) {
            @Override
            protected NatterConnection createNatterConnection(URL url, String endpointId) {
                NatterConnection connection = connections.createConnection(new InetSocketAddress(url.getHost(), url.getPort()),
                        null, endpointId);
                connection.startup();
                return connection;
            }
        };
        try {
            PingEndpointVipaReply reply = new PingEndpointVipaReply(false);
            // A single request aimed at this pod's ep1 endpoint; the reply collects its answer.
            reply.addRequest(new PingEndpointVipaRequest(false, VipaRequest.Target.ENDPOINT, POD + ":ep1"), manager);
            // Returns the answering endpoints keyed by id; when the broker refuses the peer's
            // certificate the map comes back empty, which the first test checks.
            return new VipaClient().pingEndpoint(reply);
        } finally {
            // Runs in finally, so a failed ping still shuts down the manager and releases the
            // factory.
            manager.shutdown();
            connections.release();
        }
    }

    @Test
    void registeredPeerIsAnsweredWithThePublishedCertificate() throws Exception {
        List<Thumbprint> anchors = anchors();
        List<X509Certificate> answered = new ArrayList<>();
        Map<String, Long> endpoints = ping(peer, answered);
        // Exactly one endpoint, ep1, answered.
        assertEquals(Collections.singleton(POD + ":ep1"), endpoints.keySet());
        // The answering certificate's thumbprint, taken with the algorithm of the first published
        // anchor, must be one of the anchors the start published.
        assertTrue(anchors.contains(Thumbprint.of(answered.get(0), anchors.get(0).getAlgorithm())), answered.toString());

        // The same endpoint name on a certificate whose thumbprint is not registered.
        assertTrue(ping(new SelfSignedCertificate(PEER), new ArrayList<>()).isEmpty());

        // The start made the pod's CPA wrapping key pair and published its public key.
        for (int i = 0; i < 300; i++) {
            // Polls up to 300 times at 100 ms for pae-CPAKeyWrappingParams on the pod entry; once
            // present, its values must include gen=1.
            try (LDAPConnection connection = directory()) {
                String[] params = connection.getEntry("CN=" + POD + ",OU=Pod,OU=Properties," + BASE)
                        .getAttributeValues("pae-CPAKeyWrappingParams");
                if (params != null) {
                    assertTrue(List.of(params).contains("gen=1"), List.of(params).toString());
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the pod's CPA wrapping key was not published");
    }

    @Test
    void endpointWithoutTrustAnchorHasNone() throws Exception {
        // A second endpoint of the peer pod, registered without a trust anchor of its own.
        BrokerTestSupport.add("dn: CN=ep3,CN=peerpod,OU=Pod,OU=Properties," + BASE, "objectClass: pae-PodEndpoint",
                "pae-URL: https://localhost:1/");
        // ep3 is added after the broker has started, so the loop polls up to 100 times at 100 ms,
        // with a new TopologyManager each time, until the endpoint is known.
        PodEndpoint endpoint = null;
        for (int i = 0; i < 100 && endpoint == null; i++) {
            Thread.sleep(100);
            endpoint = new TopologyManager().getPodEndpoint("peerpod:ep3");
        }
        assertNotNull(endpoint);
        // ep2's trust anchor on the same peer pod does not carry over to ep3.
        assertNull(endpoint.getSSLTrustAnchor());
    }

    @Test
    void entitlementsAreCachedBesideAnAssignmentOfADeletedEntitlement() throws Exception {
        BrokerTestSupport.add("dn: OU=Entitlements," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=Sales,OU=Entitlements," + BASE, "objectClass: pae-GlobalEntitlement");
        // This assignment names CN=Deleted, an entitlement that has no entry, beside the existing
        // Sales entitlement.
        BrokerTestSupport.add("dn: CN=left,OU=Entitlements," + BASE, "objectClass: pae-GlobalAssignment",
                "pae-GlobalEntitlementDN: CN=Deleted,OU=Entitlements," + BASE, "member: CN=S-1-5-21-7,CN=ForeignSecurityPrincipals," + BASE);
        // Polls for about 10 seconds until the global entitlement cache holds Sales in spite of
        // the dangling assignment.
        for (int i = 0; i < 100 && !GlobalEntitlementCache.getInstance().getGECache().containsKey("Sales"); i++) {
            Thread.sleep(100);
        }
        assertTrue(GlobalEntitlementCache.getInstance().getGECache().containsKey("Sales"));
    }

    @Test
    void homeSitesResolveBesideAMappingToARemovedSite() throws Exception {
        String sid = "S-1-5-21-7";
        BrokerTestSupport.add("dn: OU=Assignments," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: OU=Site,OU=Assignments," + BASE, "objectClass: organizationalUnit");
        // The assignment maps the SID to a site DN under OU=Site,OU=Properties for which no entry
        // is ever added.
        BrokerTestSupport.add("dn: CN=home1,OU=Site,OU=Assignments," + BASE, "objectClass: pae-GlobalAssignment",
                "pae-SIDString: " + sid, "pae-SiteDN: CN=removed,OU=Site,OU=Properties," + BASE);
        // The home site is still resolved, to the CN of that site DN.
        assertEquals(List.of("removed"), new HomeSiteManager().resolveAllHomeSitesBySiteId(sid, List.of(sid), "Sales"));
    }
}
