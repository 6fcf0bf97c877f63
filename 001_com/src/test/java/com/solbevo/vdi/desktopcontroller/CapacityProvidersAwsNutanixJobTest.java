package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.nutanix.prism.standin.PrismStandInServer;

import standin.Hosts;
import standin.aws.AwsStandIn;

/**
 * The Amazon WorkSpaces and Nutanix capacity providers as the broker's start joins them, on the
 * launcher's directory with capacity servers (secrets as ${cipher:...}) and pools in an LDIF of the
 * test's own: the pool manager starts a driver or generic controller per capacity server, and each
 * pool gets its machines in the provider's stand-in; a capacity server whose secret the provider
 * refuses gets none.
 */
class CapacityProvidersAwsNutanixJobTest {

    private static final String L = Hosts.BASE;
    private static final String CS = "ou=CapacityServer,ou=Properties," + L;
    private static final String POOLS = "ou=Server Groups," + L;
    private static final String DOMAIN = "DC=localhost";
    private static Hosts hosts;
    private static AwsStandIn aws;
    private static PrismStandInServer prism;
    private static com.unboundid.ldap.listener.InMemoryDirectoryServer dc;
    private static Path principal;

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

    private static void startBroker() throws Exception {
        aws = AwsStandIn.start(0, "AKIDLOCAL", "aws-secret");
        aws.addDirectory("d-1", "corp", "corp.example");
        aws.addImage("wsi-1", "Windows image", "WINDOWS");
        aws.addBundle("wsb-1", "Standard", "wsi-1");
        aws.addImage("wsi-2", "Windows image, patched", "WINDOWS");
        // the SDK's own endpoint setting
        System.setProperty("aws.endpointUrl", aws.endpoint().toString());

        prism = new PrismStandInServer("admin", "secret").seed();
        int prismPort = prism.start(0);
        // the Nutanix library reaches Prism Central on this port (default 9440)
        System.setProperty("XPE_PRISM_CENTRAL_PORT", String.valueOf(prismPort));
        String gold = prism.entities("vms").get(0).get("extId").asText();
        String cluster = prism.entities("clusters").get(1).get("extId").asText();
        // the domain the machines join: a domain controller of its own, found at the domain name's port 389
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

        Path ldif = Files.createTempFile("providers", ".ldif");
        Files.write(ldif, String.join("\n",
                // a refused call is not tried again; the pools are re-read each second
                "dn: cn=Common,ou=Global,ou=Properties," + L, "changetype: modify", "add: pae-NameValuePair",
                "pae-NameValuePair: cs-awsretrylimit=1", "pae-NameValuePair: cs-fullpollperiod=1000", "",
                awsServer("aws1", "us-east-1", "aws-secret"), "", awsPool("awspool", "aws1"), "",
                // the SDK handler is one per region: the wrong secret's in a region of its own
                awsServer("aws2", "us-west-2", "wrong"), "", awsPool("awsbad", "aws2"), "",
                "dn: cn=example,ou=Properties," + L, "objectClass: pae-NgvcAdDomain", "pae-AdDomainFQDN: localhost",
                "pae-AdDomainUsername: CN=admin," + DOMAIN, "pae-AdDomainPassword: ${cipher:pw-admin}", "",
                "dn: cn=ntx1," + CS, "objectClass: pae-CapacityServer", "pae-DeploymentType: PRISM", "pae-AuthType: 1",
                "pae-URL: https://localhost:" + prismPort, "pae-VCUserName: admin", "pae-VCUserPassword: ${cipher:secret}",
                "pae-VCSslCertThumbprint: " + prism.thumbprint(), "pae-VCSslCertThumbprintAlgorithm: SHA_256", "",
                // the library keeps one connection per Prism URL: the wrong password's names the stand-in by address
                "dn: cn=ntxbad," + CS, "objectClass: pae-CapacityServer", "pae-DeploymentType: PRISM", "pae-AuthType: 1",
                "pae-URL: https://127.0.0.1:" + prismPort, "pae-VCUserName: admin", "pae-VCUserPassword: ${cipher:wrong}",
                "pae-VCSslCertThumbprint: " + prism.thumbprint(), "pae-VCSslCertThumbprintAlgorithm: SHA_256", "",
                "dn: cn=desktop2x4,ou=CapacityServer,ou=Properties," + L, "objectClass: pae-ComputeConfiguration",
                "pae-DisplayName: desktop2x4", "pae-ComputeProfile: numCpus=2;numCoresPerSocket=1;gpuProfile=null;ramInGb=4;addVtpm=false", "",
                "dn: cn=ntxpool," + POOLS, "objectClass: pae-ServerPool", "pae-ServerPoolType: 103",
                "pae-CapacityServerDN: cn=ntx1," + CS, "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2",
                "pae-VmHeadroomCount: 2", "pae-VmNamePrefix: ntx-{n}", "pae-CurrentParentImageState: READY",
                "pae-ServerPoolFlags: internal-template-moid=" + gold, "pae-ServerPoolFlags: internal-template-name=gold-image",
                "pae-VmResourcePool: " + cluster, "pae-ComputeConfigurationDN: cn=desktop2x4,ou=CapacityServer,ou=Properties," + L,
                "pae-NgvcAdDN: cn=example,ou=Properties," + L, "pae-ContainterPath: OU=VDI", "").getBytes());
        ldif.toFile().deleteOnExit();
        hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--ldif", ldif.toString(),
                "--accounts", "stubs/directory/accounts.txt");
        // the directory pools read their directory from the classpath, as the broker's do
        principal = Paths.get(CapacityProvidersAwsNutanixJobTest.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).resolve("pae_ldap_principal.properties");
        Files.write(principal, ("ldap_base_dn=" + L + "\nldap_global_base_dn=" + Hosts.GLOBAL_BASE
                + "\nldap_provider_url=" + hosts.ldapUrl() + "/" + L
                + "\nldap_provider_global_url=" + hosts.ldapUrl() + "/" + Hosts.GLOBAL_BASE + "\n").getBytes());
        principal.toFile().deleteOnExit();
        JMSMessageSecurity.setHandler(handler());
        // as the broker's start does before it starts the pool manager
        com.solbevo.vdi.ssl.ThumbprintManager.setDefault(new LdapThumbprintManager());
        PoolManager pm = new PoolManager("node1");
        pm.updateGlobalProperties(); // the first step of PoolManager.run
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

    /** An AWS_CORE capacity server: the account's access key id and secret access key, ciphered. */
    private static String awsServer(String cn, String region, String secret) {
        return String.join("\n", "dn: cn=" + cn + "," + CS, "objectClass: pae-CapacityServer",
                "pae-DeploymentType: AWS_CORE", "pae-DisplayName: " + cn, "pae-Region: " + region,
                "pae-ProviderId: ${cipher:AKIDLOCAL}", "pae-ProviderKey: ${cipher:" + secret + "}");
    }

    /** An automated WorkSpaces pool of two machines in directory d-1 from bundle wsb-1. */
    private static String awsPool(String name, String server) {
        return String.join("\n", "dn: cn=" + name + "," + POOLS, "objectClass: pae-ServerPool",
                "pae-ServerPoolType: 22", "pae-CapacityServerDN: cn=" + server + "," + CS,
                "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2", "pae-VmHeadroomCount: 2",
                "pae-VmNamePrefix: " + name, "pae-Directory: d-1", "pae-Bundle: wsb-1",
                "pae-RunningMode: ALWAYS_ON");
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
    static void stop() throws Exception {
        Files.deleteIfExists(principal);
        aws.close();
        prism.close();
        dc.shutDown(true);
        hosts.directory().shutDown(true);
    }

    /** Waits until the condition holds; the test's timeout ends a wait that never does. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(200);
        }
    }

    private static Entry entry(String dn) {
        try {
            return hosts.directory().getEntry(dn);
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pool's machine entries in the directory. */
    private static List<SearchResultEntry> machines(String pool) {
        try {
            return hosts.directory().search(L, SearchScope.SUB, "(pae-MemberDNOf=cn=" + pool + "," + POOLS + ")")
                    .getSearchEntries();
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the pool has that many machines, each with the id of its machine in the provider. */
    private static List<SearchResultEntry> provisioned(String pool, int size) throws InterruptedException {
        await(() -> machines(pool).stream().filter(m -> m.hasAttribute("pae-MOID")).count() == size);
        return machines(pool);
    }

    @Test
    @Timeout(120)
    void awsPoolGetsItsWorkspaces() throws Exception {
        List<SearchResultEntry> machines = provisioned("awspool", 2);
        assertEquals(List.of("awspool-0001", "awspool-0002"),
                machines.stream().map(m -> m.getAttributeValue("pae-DisplayName")).sorted().toList());
        for (Entry machine : machines) {
            // the machine's id is its workspace's
            assertEquals("AVAILABLE", aws.workspaceState(machine.getAttributeValue("pae-MOID")), machine.toLDIFString());
        }
        assertEquals(2, aws.workspaceCount());
    }

    /**
     * An image pushed to the pool, as the administrator asks for it on the pool entry: the
     * account's bundle takes the image and each of the pool's machines is scheduled for replacing.
     */
    @Test
    @Timeout(180)
    void awsPushImageReachesTheBundle() throws Exception {
        provisioned("awspool", 2);
        hosts.directory().modify("cn=awspool," + POOLS,
                new Modification(ModificationType.REPLACE, "pae-PendingPushImageAttributes", "pendingImageId=wsi-2"),
                new Modification(ModificationType.REPLACE, "pae-NgvcPoolPendingOperation", "SchedulePushImage"));
        await(() -> aws.bundleImage("wsb-1").equals("wsi-2"));
        await(() -> machines("awspool").stream().allMatch(m -> "pushImage".equals(m.getAttributeValue("pae-SVIVmPendingOperation"))
                && "scheduled".equals(m.getAttributeValue("pae-SVIVmOperationStatus"))));
    }

    /** The stand-in refuses a request signed with another secret, as AWS does, and the pool reports it. */
    @Test
    @Timeout(120)
    void awsRefusesAWrongSecret() throws Exception {
        await(() -> entry("cn=awsbad," + POOLS).getAttributeValue("pae-VmProvError") != null);
        assertTrue(entry("cn=awsbad," + POOLS).getAttributeValue("pae-VmProvError").startsWith("Failed to create Amazon Workspaces"));
        assertEquals("0", entry("cn=awsbad," + POOLS).getAttributeValue("pae-VmProvEnabled"));
        List<SearchResultEntry> machines = machines("awsbad");
        assertEquals(2, machines.size());
        for (Entry machine : machines) {
            assertEquals(null, machine.getAttributeValue("pae-MOID"), machine.toLDIFString()); // no workspace
        }
    }

    @Test
    @Timeout(240)
    void nutanixPoolGetsItsMachines() throws Exception {
        for (Entry machine : provisioned("ntxpool", 2)) {
            // the machine's id is its VM's in Prism
            ObjectNode vm = prism.entities("vms").stream()
                    .filter(v -> v.get("extId").asText().equals(machine.getAttributeValue("pae-MOID"))).findFirst().orElseThrow();
            assertEquals(machine.getAttributeValue("pae-DisplayName"), vm.path("name").asText());
        }
        assertEquals(List.of("gold-image", "ntx-1", "ntx-2"), prism.entities("vms").stream().map(v -> v.path("name").asText())
                .sorted().toList());
        // re-read since, the pool keeps its template: grown, it gets its third machine
        hosts.directory().modify("cn=ntxpool," + POOLS, new Modification(ModificationType.REPLACE, "pae-VmMaximumCount", "3"),
                new Modification(ModificationType.REPLACE, "pae-VmMinimumCount", "3"));
        provisioned("ntxpool", 3);
    }

    /** Prism refuses the wrong password: the capacity server gets no provider client. */
    @Test
    @Timeout(60)
    void nutanixRefusesAWrongPassword() throws Exception {
        await(() -> ProviderRegistry.getInstance().getClient("ntx1") != null);
        assertNull(ProviderLifecycleManager.getOrCreateProviderClient("ntxbad"));
    }
}
