package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.generic.ProviderConfig;
import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;
import com.solbevo.vdi.provider.gdc.GdcStandIn;
import com.solbevo.vdi.provider.hyperv.HypervStandIn;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.securitymanager.SecurityManagerStandIn;

/**
 * The GDC and Hyper-V capacity providers as the broker's start joins them: the pool manager starts
 * a generic controller for each capacity-server entry, which reaches the provider through the
 * registry, and a pool on the capacity server gets its machines in the provider's stand-in (the GDC
 * management API; the SCVMM server, reached through the powershell.exe of stubs/hyperv on PATH).
 */
class CapacityProvidersGdcHyperVJobTest {
    private static final String L = InMemoryLdap.LOCAL;
    private static final String CS = "ou=CapacityServer,ou=Properties," + L;
    private static final String DOMAIN = "DC=localhost";
    private static InMemoryLdap ldap;
    private static com.unboundid.ldap.listener.InMemoryDirectoryServer dc;
    private static GdcStandIn gdc;
    private static String gdcKey;
    private static String gdcThumbprint;
    private static String hypervCertificate;
    private static HypervStandIn hyperv;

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
        return SecurityManagerUtil.encryptPlainBytes(text.getBytes(StandardCharsets.UTF_8),
                SecurityManagerUtil.CMS_SPEC).getCipherString();
    }

    private static void startBroker() throws Exception {
        // the GDC provider's waits poll the server every fifth of a second
        for (String timing : List.of("clone.vm", "vm.power-state-change", "disk.creation", "image.import", "vm.deletion")) {
            System.setProperty("gdc.operation.timings." + timing + ".poll-interval", "PT0.2S");
        }
        System.setProperty("ldap-dn", L + "|dc=vdiglobal,dc=test");
        SecurityManagerStandIn.start();
        ldap = new InMemoryLdap();
        java.lang.reflect.Field base = LdapContextManager.class.getDeclaredField("baseDN");
        base.setAccessible(true);
        base.set(LdapContextManager.getInstance(), L);
        JMSMessageSecurity.setHandler(handler());

        gdc = new GdcStandIn();
        gdc.addProject("vdi");
        gdc.addImage("vdi", "golden", "50G");
        gdc.addVmType("n2-standard-2-gdc", 2, "8G");
        gdcKey = gdc.createServiceAccountKey("vdi", "vdi-broker");
        hyperv = new HypervStandIn("admin", "secret");
        String template = hyperv.addTemplate("golden");
        // GDC's certificate is trusted by its SHA-256 thumbprint; Hyper-V's entry holds the certificate itself
        gdcThumbprint = "pae-VCSslCertThumbprint: " + gdc.thumbprint();
        hypervCertificate = "pae-VCSslCertThumbprint:: "
                + Base64.getEncoder().encodeToString(hyperv.certificatePem().getBytes(StandardCharsets.US_ASCII));

        ldap.server().add("dn: " + CS, "objectClass: organizationalUnit");
        ldap.server().add(capacityServer("gdc1", "GDC", 5, "https://localhost:" + gdc.port(), gdcThumbprint,
                "pae-VCSslCertThumbprintAlgorithm: SHA_256", "pae-ProviderKey: " + cipher(gdcKey)));
        ldap.server().add(capacityServer("hv1", "HYPER_V", 1, "https://localhost:" + hyperv.port(), hypervCertificate,
                "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("secret")));
        // the domain the machines join: a domain controller of its own, and its entry in the directory
        com.unboundid.ldap.listener.InMemoryDirectoryServerConfig dcConfig =
                new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig(DOMAIN);
        dcConfig.addAdditionalBindCredentials("CN=admin," + DOMAIN, "pw-admin");
        dcConfig.setSchema(null);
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
        ldap.server().add(pool("gdcpool", "gdc1", "gdc-{n}", "pae-ServerPoolFlags: internal-template-name=golden",
                "pae-WorkloadContainer: workload_container_id=vdi;name=vdi",
                "pae-ComputeProfile: compute_profile_id=n2-standard-2-gdc;name=n2-standard-2-gdc"));
        ldap.server().add(pool("hvpool", "hv1", "hv-{n}", "pae-ServerPoolFlags: internal-template-name=golden",
                "pae-ServerPoolFlags: internal-template-moid=" + template,
                "pae-VmDatastore: storage_id=" + hyperv.shareId() + ";name=vms"));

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

    /** A capacity-server entry as LDIF lines. */
    private static String[] capacityServer(String cn, String type, int authType, String url, String... attributes) {
        List<String> ldif = new java.util.ArrayList<>(List.of("dn: cn=" + cn + "," + CS, "objectClass: pae-CapacityServer",
                "pae-DeploymentType: " + type, "pae-AuthType: " + authType, "pae-URL: " + url));
        ldif.addAll(List.of(attributes));
        return ldif.toArray(new String[0]);
    }

    /** A pool of two machines, on the published image, joining the domain. */
    private static String[] pool(String cn, String capacityServer, String prefix, String... attributes) {
        List<String> ldif = new java.util.ArrayList<>(List.of("dn: cn=" + cn + ",ou=Server Groups," + L,
                "objectClass: pae-ServerPool", "pae-ServerPoolType: 103", "pae-CapacityServerDN: cn=" + capacityServer + "," + CS,
                "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2", "pae-VmHeadroomCount: 2", "pae-VmNamePrefix: " + prefix,
                "pae-CurrentParentImageState: READY", "pae-VmNameReuseAllowed: 1",
                "pae-NgvcAdDN: cn=example,ou=Properties," + L, "pae-ContainterPath: OU=VDI", "pae-PersistentGUID: " + (cn + "-guid-00000000").substring(0, 16)));
        ldif.addAll(List.of(attributes));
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
        gdc.close();
        hyperv.close();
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
    void gdcPoolGetsItsMachines() throws Exception {
        await(() -> gdc.get("vdi", "virtualmachines", "gdc-1") != null && gdc.get("vdi", "virtualmachines", "gdc-2") != null);
        // each machine boots from a disk of its own, made from the pool's image
        assertEquals("golden", gdc.get("vdi", "virtualmachinedisks", "gdc-1-disk").at("/spec/source/image/name").asText());
    }

    @Test
    @Timeout(180)
    void hypervPoolGetsItsMachines() throws Exception {
        await(() -> hyperv.vm("hv-1") != null && hyperv.vm("hv-2") != null);
        assertEquals("\\\\hv1.localhost\\vms\\hv-1", hyperv.vm("hv-1").get("path"));
    }

    /** An entry whose secret the server refuses gets no client, as the broker's start makes them. */
    @Test
    @Timeout(120)
    void aWrongSecretIsRefused() throws Exception {
        // the service account's key file with a key the server does not know
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        ObjectNode otherKey = (ObjectNode) new ObjectMapper().readTree(gdcKey);
        otherKey.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(kpg.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        for (String[] entry : List.of(
                capacityServer("gdcbad", "GDC", 5, "https://localhost:" + gdc.port(), gdcThumbprint,
                        "pae-VCSslCertThumbprintAlgorithm: SHA_256", "pae-ProviderKey: " + cipher(otherKey.toString())),
                capacityServer("hvbad", "HYPER_V", 1, "https://localhost:" + hyperv.port(), hypervCertificate,
                        "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("wrong")))) {
            com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(entry);
            javax.naming.directory.BasicAttributes attributes = new javax.naming.directory.BasicAttributes(true);
            e.getAttributes().forEach(a -> attributes.put(a.getName(), a.getValue()));
            ProviderConfig config = new ProviderConfig(e.getDN(), attributes);
            ProviderLifecycleManager.initializeProvider(config);
            assertNull(ProviderRegistry.getInstance().getClient(config.getId()), config.getId());
        }
    }

    /** A Hyper-V account whose password holds a quote signs in as any other. */
    @Test
    @Timeout(120)
    void aPasswordWithAQuoteSignsIn() throws Exception {
        HypervStandIn server = new HypervStandIn("admin", "it's-secret");
        try {
            com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(capacityServer("hvquote", "HYPER_V", 1,
                    "https://localhost:" + server.port(), "pae-VCSslCertThumbprint:: "
                            + Base64.getEncoder().encodeToString(server.certificatePem().getBytes(StandardCharsets.US_ASCII)),
                    "pae-VCUserName: admin", "pae-VCUserPassword: " + cipher("it's-secret")));
            javax.naming.directory.BasicAttributes attributes = new javax.naming.directory.BasicAttributes(true);
            e.getAttributes().forEach(a -> attributes.put(a.getName(), a.getValue()));
            ProviderConfig config = new ProviderConfig(e.getDN(), attributes);
            ProviderLifecycleManager.initializeProvider(config);
            assertNotNull(ProviderRegistry.getInstance().getClient(config.getId()), config.getId());
        } finally {
            server.close();
        }
    }
}
