package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.generic.ProviderConfig;
import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;
import com.solbevo.vdi.provider.hpe.HpeStandIn;
import com.solbevo.vdi.provider.openshift.OpenshiftStandIn;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.nutanix.prism.standin.PrismStandInServer;

import standin.securitymanager.SecurityManagerStandIn;

/**
 * The capacity providers as the broker's start joins them: the pool manager finds each
 * capacity-server entry of the directory and starts its generic controller, which reaches the
 * provider through the registry; a pool on the capacity server gets its machines in the provider's
 * stand-in.
 */
class CapacityProvidersJobTest {
    private static final String L = InMemoryLdap.LOCAL;
    private static final String CS = "ou=CapacityServer,ou=Properties," + L;
    private static final String DOMAIN = "DC=localhost";
    private static InMemoryLdap ldap;
    private static com.unboundid.ldap.listener.InMemoryDirectoryServer dc;
    private static OpenshiftStandIn openshift;
    private static HpeStandIn hpe;
    private static PrismStandInServer prism;
    private static int prismPort;

    @BeforeAll
    static void start() throws Exception {
        java.util.concurrent.FutureTask<Void> startup = new java.util.concurrent.FutureTask<>(() -> {
            startBroker();
            return null;
        });
        Thread t = new Thread(startup, "broker-start");
        t.setDaemon(true);
        t.start();
        startup.get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static String cipher(String text) {
        return SecurityManagerUtil.encryptPlainBytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                SecurityManagerUtil.CMS_SPEC).getCipherString();
    }

    private static void startBroker() throws Exception {
        System.setProperty("ldap-dn", L + "|dc=vdiglobal,dc=test");
        SecurityManagerStandIn.start();
        ldap = new InMemoryLdap();
        java.lang.reflect.Field base = LdapContextManager.class.getDeclaredField("baseDN");
        base.setAccessible(true);
        base.set(LdapContextManager.getInstance(), L);
        JMSMessageSecurity.setHandler(handler());

        openshift = new OpenshiftStandIn("admin", "secret");
        openshift.addVm("vdi", "golden", Map.of("horizon-golden-image", "true"));
        openshift.addSnapshot("vdi", "horizon-base-snapshot-golden", "golden");

        // HPE VM Essentials serves its API on the HTTPS port: the provider takes no port of its own
        hpe = new HpeStandIn(443, "hpe-token");
        hpe.createInstance("desktop-1");
        prism = new PrismStandInServer("admin", "secret").seed();
        prismPort = prism.start(0);
        // the Nutanix library reaches Prism Central on this port (default 9440)
        System.setProperty("XPE_PRISM_CENTRAL_PORT", String.valueOf(prismPort));

        ldap.server().add("dn: " + CS, "objectClass: organizationalUnit");

        ldap.server().add(capacityServer("hpe1", "HPE_VME", 4, "https://localhost", hpe.thumbprint(),
                "pae-ProviderKey: " + cipher("hpe-token")));
        ldap.server().add(capacityServer("ntx1", "PRISM", 1, "https://localhost:" + prismPort, prism.thumbprint(),
                "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("secret")));
        ldap.server().add(capacityServer("ocp1", "OPENSHIFT", 1, "https://localhost:" + openshift.port(),
                openshift.thumbprint(), "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("secret")));
        // the domain the machines join: a domain controller of its own, and its entry in the directory
        com.unboundid.ldap.listener.InMemoryDirectoryServerConfig dcConfig =
                new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig(DOMAIN);
        dcConfig.addAdditionalBindCredentials("CN=admin," + DOMAIN, "pw-admin");
        dcConfig.setSchema(null);
        // the domain localhost, whose controller the clone prep service finds on the domain name's port 389
        dcConfig.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap",
                java.net.InetAddress.getByName("localhost"), 389, null));
        dc = new com.unboundid.ldap.listener.InMemoryDirectoryServer(dcConfig);
        dc.add("dn: " + DOMAIN, "objectClass: domain", "dc: localhost");
        dc.add("dn: OU=VDI," + DOMAIN, "objectClass: organizationalUnit", "ou: VDI");
        dc.startListening();
        ldap.server().add("dn: cn=example,ou=Properties," + L, "objectClass: pae-NgvcAdDomain",
                "pae-AdDomainFQDN: localhost", "pae-AdDomainUsername: CN=admin," + DOMAIN,
                "pae-AdDomainPassword: " + cipher("pw-admin"));
        ldap.server().add("dn: ou=Server Groups," + L, "objectClass: organizationalUnit");
        ldap.server().add("dn: ou=Servers," + L, "objectClass: organizationalUnit");
        ldap.server().add("dn: cn=ocppool,ou=Server Groups," + L, "objectClass: pae-ServerPool",
                "pae-ServerPoolType: 103", "pae-CapacityServerDN: cn=ocp1," + CS,
                "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2", "pae-VmHeadroomCount: 2",
                "pae-VmNamePrefix: ocp-{n}", "pae-CurrentParentImageState: READY",
                "pae-ServerPoolFlags: internal-template-name=golden", "pae-VmNameReuseAllowed: 1",
                "pae-NgvcAdDN: cn=example,ou=Properties," + L, "pae-ContainterPath: OU=VDI",
                "pae-PersistentGUID: ocppool-guid-001", "pae-WorkloadContainer: workload_container_id=vdi;name=vdi");

        ThumbprintManager.setDefault(new LdapThumbprintManager());
        PoolManager pm = new PoolManager("node1");
        pm.updateGlobalProperties();
        DesktopTracker.getInstance().start(new LinkedModeAccessor() {
            public String getSystemHealthTrackerName() {
                return "SystemHealth";
            }

            public List querySessionsForMonitoring(SessionCountersUpdater updater) {
                return Collections.emptyList();
            }
        });
        pm.startupPendingOpControllers();
    }

    /** A capacity-server entry as LDIF lines; the thumbprint is the SHA-256 one of the server's certificate. */
    private static String[] capacityServer(String cn, String type, int authType, String url, String thumbprint,
            String... secrets) {
        List<String> ldif = new java.util.ArrayList<>(List.of("dn: cn=" + cn + "," + CS, "objectClass: pae-CapacityServer",
                "pae-DeploymentType: " + type, "pae-AuthType: " + authType, "pae-URL: " + url,
                "pae-VCSslCertThumbprint: " + thumbprint, "pae-VCSslCertThumbprintAlgorithm: SHA_256"));
        ldif.addAll(List.of(secrets));
        return ldif.toArray(new String[0]);
    }

    /** This broker's message security: its own identity and keys. */
    private static MessageSecurityHandler handler() throws Exception {
        Identity me = new Identity(Identity.IdentityType.BROKER, "node1");
        KeyPair keys = JMSMessageSecurity.makeKeyPair();
        MessageSecurityKeyStore store = new MessageSecurityKeyStore();
        store.setMyIdentity(me);
        store.setMyPrivateKey(keys.getPrivate());
        store.addPublicKey(me, keys.getPublic());
        return new MessageSecurityHandler() {
            public MessageSecurityKeyStore getKeyStore() { return store; }
            public MSSecMode getMode() { return MSSecMode.ON; }
            public MSSecLevel getLevel() { return MSSecLevel.NOTSET; }
            public boolean checkIdentity(String sender, String expected) { return sender.equalsIgnoreCase(expected); }
            public Identity lookupIdentity(String address) { return store.lookupIdentity(address); }
            public boolean useSSOKeyForEncryption(Identity identity) { return true; }
            public String getBrokerPublicKeyString() { return JMSMessageSecurity.keyToString(keys.getPublic()); }
        };
    }

    @AfterAll
    static void stop() {
        openshift.close();
        hpe.close();
        prism.close();
        ldap.close();
        dc.shutDown(true);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(200);
        }
    }

    @Test
    @Timeout(180)
    void openshiftPoolGetsItsMachines() throws Exception {
        await(() -> openshift.get("vdi", "virtualmachines", "ocp-1") != null && openshift.get("vdi", "virtualmachines", "ocp-2") != null);
        assertNotNull(openshift.get("vdi", "virtualmachines", "ocp-1").at("/spec/template/spec/domain/devices/interfaces/0/macAddress").textValue());
    }

    /** The provider key of the entry is the API token HPE's bearer-token scheme asks for. */
    @Test
    @Timeout(60)
    void hpeControllerReachesTheServerWithTheEntrysToken() throws Exception {
        await(() -> ProviderRegistry.getInstance().getClient("hpe1") != null);
        assertEquals("desktop-1", ProviderRegistry.getInstance().getClient("hpe1").operations().discovery()
                .listVMs(null).getItems().get(0).getName());
    }

    @Test
    @Timeout(60)
    void nutanixControllerReachesPrism() throws Exception {
        await(() -> ProviderRegistry.getInstance().getClient("ntx1") != null);
        // the client signed in to Prism with the entry's user and password when it was made
        assertTrue(prism.requests().stream().anyMatch(r -> r.startsWith("GET /api/")), prism.requests().toString());
    }

    /** An entry whose secret the server refuses gets no client, as the broker's start makes them. */
    @Test
    @Timeout(60)
    void aWrongSecretIsRefused() throws Exception {
        for (String[] entry : List.of(
                capacityServer("ocpbad", "OPENSHIFT", 1, "https://localhost:" + openshift.port(), openshift.thumbprint(),
                        "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("wrong")),
                capacityServer("hpebad", "HPE_VME", 4, "https://localhost", hpe.thumbprint(),
                        "pae-ProviderKey: " + cipher("wrong")))) {
            com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(entry);
            javax.naming.directory.BasicAttributes attributes = new javax.naming.directory.BasicAttributes(true);
            e.getAttributes().forEach(a -> attributes.put(a.getName(), a.getValue()));
            ProviderConfig config = new ProviderConfig(e.getDN(), attributes);
            ProviderLifecycleManager.initializeProvider(config);
            var client = ProviderRegistry.getInstance().getClient(config.getId());
            if (client != null) { // HPE takes its token on trust and is refused at its first call
                assertThrows(ProviderException.class, () -> client.operations().discovery().listVMs(null), config.getId());
            }
            assertEquals("hpebad".equals(config.getId()), client != null, config.getId());
        }
    }

    /** A valid certificate of an external server ends its trust by thumbprint, in the directory too. */
    @Test
    @Timeout(60)
    void externalServerThumbprintIsDeleted() throws Exception {
        String dn = "cn=ext1,ou=Properties," + L;
        ldap.server().add("dn: " + dn, "objectClass: pae-ExternalServer", "pae-URL: https://ext.localhost",
                "pae-AdminURL: https://ext.localhost:8443", "pae-VCSslCertThumbprint: " + "ab:".repeat(31) + "cd",
                "pae-VCSslCertThumbprintAlgorithm: SHA_256");
        try {
            LdapThumbprintManager thumbprints = new LdapThumbprintManager();
            assertNotNull(thumbprints.getTrustedThumbprint("ext.localhost", 8443));
            thumbprints.deleteThumbprint("ext.localhost", 8443);
            assertFalse(ldap.server().getEntry(dn).hasAttribute("pae-VCSslCertThumbprint"));
        } finally {
            ldap.server().delete(dn);
        }
    }
}
