/*
 * Exercises the directory service end to end against a local domain. setUp seeds an in-memory LDAP
 * directory with three users and two nested groups, starts a UDP responder that points DNS lookups
 * at that directory, directs the resolver to it and starts one shared AdService for the EXAMPLE
 * domain. The interceptor turns root-entry searches into a netlogon-style reply and maps
 * principal-name binds to entry DNs, so discovery and simple binds both reach the seeded entries.
 * All tests share the service and directory, so state a test adds must be undone, as the last one
 * does in finally.
 */
package com.jaldetro.directory.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldetro.directory.api.AdAccessManager;
import com.jaldetro.directory.api.AdComputerManager;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.DefaultAdGlobalConfigCallback;
import com.jaldetro.directory.exception.AuthenticationException;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdEntitlement;
import com.jaldetro.directory.model.AdGroup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The directory jobs against an in-memory directory standing in for a domain controller of
 * example.test, found through a DNS responder on this machine (the dns.server setting). The
 * directory answers the LDAP ping with a netlogon response and accepts principal-name binds, as
 * Active Directory does. GSSAPI is turned off by configuration, so binds are simple binds.
 */
class ActiveDirectoryJobsTest {
    /**
     * Root of the directory; every seeded DN and each DN the tests expect is built by appending
     * this.
     */
    static final String BASE = "DC=example,DC=test";
    /**
     * Static because the directory, DNS socket, domain and service are built once in setUp and
     * shared by all tests; tearDown closes them.
     */
    static InMemoryDirectoryServer ds;
    static DatagramSocket dns;
    static AdDomain domain;
    static AdService adService;

    @BeforeAll
    static void setUp() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        // Turning the schema off lets entries carry objectGUID, objectSid, userPassword and the
        // netlogon attribute without schema checks.
        cfg.setSchema(null);
        // The interceptor must be on the config before the server is built from it.
        cfg.addInMemoryOperationInterceptor(new AdLikeInterceptor());
        ds = new InMemoryDirectoryServer(cfg);
        // The base and the Users container come first, because every user and group below is added
        // as a child of CN=Users.
        ds.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ds.add("dn: CN=Users," + BASE, "objectClass: container", "cn: Users");
        ds.add("dn: OU=Desktops," + BASE, "objectClass: organizationalUnit", "ou: Desktops");
        ds.add("dn: OU=Pool2," + BASE, "objectClass: organizationalUnit", "ou: Pool2");
        // Each number becomes the last byte of the entry's objectGUID and, plus 1000, the RID of
        // its objectSid: svc gets a GUID ending in 01 and a SID ending in 1001.
        addUser("svc", 1);
        addUser("join", 2);
        addUser("alice", 3);
        // Staff holds alice and VDI Users holds Staff, so alice belongs to VDI Users only through
        // nesting, as the first test asserts.
        addGroup("Staff", 4, "CN=alice,CN=Users," + BASE);
        addGroup("VDI Users", 5, "CN=Staff,CN=Users," + BASE);
        // Listening starts before the DNS responder and the service, since both need the port
        // chosen here.
        ds.startListening();

        // Port 0 lets the system pick a free UDP port, which is then published in dns.server.
        dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A daemon thread, so the loop blocked in receive does not keep the JVM alive after the
        // tests.
        Thread responder = new Thread(ActiveDirectoryJobsTest::answerDns, "test-dns");
        responder.setDaemon(true);
        responder.start();
        // refresh makes dnsjava re-read its resolver settings, so lookups from here on go to the
        // local responder instead of the system's servers.
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        ResolverConfig.refresh();

        domain = new AdDomain();
        domain.setNetbiosName("EXAMPLE");
        domain.setSuffix("example.test");
        domain.setContext(BASE);
        domain.setDcPort(ds.getListenPort());
        // The service and join accounts are seeded users; their passwords equal the userPassword
        // values addUser writes, the name followed by "pw".
        domain.setServiceAccounts(List.of(new AdDomainAccount("EXAMPLE", "svc", "svcpw".toCharArray())));
        domain.setJoinAccounts(List.of(new AdDomainAccount("EXAMPLE", "join", "joinpw".toCharArray())));

        // Shared instance from the factory; every test reaches the directory through it.
        adService = AdServiceFactory.getInstance().getAdService();
        DefaultAdGlobalConfigCallback config = new DefaultAdGlobalConfigCallback();
        // With GSSAPI off the service binds with simple binds, which the interceptor can rewrite.
        config.setValue("fabric.ad.disable.gssapi", "true");
        adService.setAdGlobalConfigCallback(config);
        // The krb5.conf path lies in a fresh temp directory; only the path is handed over here.
        adService.setKrb5ConfigFilePath(Files.createTempDirectory("krb5").resolve("krb5.conf").toString());
        // Only EXAMPLE is known, matched case-insensitively; any other name yields null.
        adService.setAdDomainCallback(new AdDomainCallback() {
            public List<String> getDomainNames() {
                return List.of("EXAMPLE");
            }

            public AdDomain getDomain(String name) {
                return "EXAMPLE".equalsIgnoreCase(name) ? domain : null;
            }
        });
        // Started last, once the callbacks, settings and DNS it reads are all in place.
        adService.start(false);
    }

    @AfterAll
    static void tearDown() {
        // Service first, then the DNS socket, whose closing ends the responder loop, then the
        // directory.
        adService.stop();
        dns.close();
        ds.shutDown(true);
    }

    /**
     * Sixteen zero bytes with n as the last one; that byte is also the last hex pair of the GUID
     * text form, so guid(3) reads back as 00000000-0000-0000-0000-000000000003. Values above 255
     * are cut by the byte cast.
     */
    static byte[] guid(int n) {
        byte[] b = new byte[16];
        b[15] = (byte) n;
        return b;
    }

    /** S-1-5-21-1-2-3-rid */
    static byte[] sid(int rid) {
        ByteBuf bb = Unpooled.buffer();
        // Binary SID layout: revision 1, sub-authority count 5, a six-byte big-endian authority of
        // 5 (five zero bytes, then 5), then each sub-authority as a little-endian 32-bit int.
        bb.writeByte(1).writeByte(5).writeZero(5).writeByte(5);
        for (int sub : new int[] {21, 1, 2, 3, rid}) {
            bb.writeIntLE(sub);
        }
        // The backing array is larger than what was written, so it is cut at writerIndex: 8 header
        // bytes plus 5 times 4, 28 bytes in all.
        return Arrays.copyOf(bb.array(), bb.writerIndex());
    }

    static void addUser(String name, int n) throws Exception {
        Entry e = new Entry("CN=" + name + ",CN=Users," + BASE);
        e.addAttribute("objectClass", "user");
        e.addAttribute("objectCategory", "person");
        e.addAttribute("sAMAccountName", name);
        e.addAttribute("userPrincipalName", name + "@example.test");
        // userPassword is what the in-memory server checks on a simple bind, so each user's
        // password is its name followed by "pw".
        e.addAttribute("userPassword", name + "pw");
        e.addAttribute("objectGUID", guid(n));
        e.addAttribute("objectSid", sid(1000 + n));
        ds.add(e);
    }

    /**
     * Each group gets exactly one member DN.
     */
    static void addGroup(String name, int n, String member) throws Exception {
        Entry e = new Entry("CN=" + name + ",CN=Users," + BASE);
        e.addAttribute("objectClass", "group");
        e.addAttribute("sAMAccountName", name);
        e.addAttribute("member", member);
        e.addAttribute("objectGUID", guid(n));
        e.addAttribute("objectSid", sid(1000 + n));
        ds.add(e);
    }

    /** Every SRV query names the directory on localhost; every A query gives 127.0.0.1. */
    static void answerDns() {
        // One buffer serves every request; the received bytes are copied out before parsing, so
        // the next packet cannot overwrite a message in use.
        byte[] buf = new byte[1500];
        // Any failure, including the one raised when tearDown closes the socket, is swallowed and
        // the loop checks isClosed again.
        while (!dns.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dns.receive(p);
                Message q = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                Record question = q.getQuestion();
                // The reply echoes the query's ID and question and is flagged as an authoritative
                // response.
                Message r = new Message(q.getHeader().getID());
                r.getHeader().setFlag(Flags.QR);
                r.getHeader().setFlag(Flags.AA);
                r.addRecord(question, Section.QUESTION);
                if (question.getType() == Type.SRV && question.getName().toString().startsWith("_ldap._tcp.dc.")) {
                    r.addRecord(new SRVRecord(question.getName(), DClass.IN, 60, 0, 100, ds.getListenPort(),
                            Name.fromString("localhost.")), Section.ANSWER);
                } else if (question.getType() == Type.A) {
                    r.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.1")),
                            Section.ANSWER);
                } else {
                    // Every other query, such as AAAA or an SRV under another prefix, gets
                    // NXDOMAIN.
                    r.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = r.toWire();
                // Sent back to the address and port the query came from.
                dns.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** Netlogon ping reply (opcode 23, writable DC) and binds by user@REALM. */
    static class AdLikeInterceptor extends InMemoryOperationInterceptor {
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            com.unboundid.ldap.sdk.ReadOnlySearchRequest sr = request.getRequest();
            // A root-DSE search whose filter mentions DnsDomain is the LDAP ping; its filter
            // becomes objectClass presence so the root entry is returned and then rewritten in
            // processSearchEntry. The given request is read-only, hence the duplicate.
            if (sr.getBaseDN().isEmpty() && sr.getFilter().toString().contains("DnsDomain")) {
                SearchRequest copy = sr.duplicate();
                copy.setFilter(com.unboundid.ldap.sdk.Filter.createPresenceFilter("objectClass"));
                request.setRequest(copy);
            }
        }

        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
            // Every base-scope search at the empty DN, ping or not, gets this synthetic root entry
            // in place of the server's own.
            if (entry.getRequest().getBaseDN().isEmpty() && entry.getRequest().getScope() == SearchScope.BASE) {
                // currentTime is written as yyyyMMddHHmmss followed by ".0Z", formatted in UTC.
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Entry root = new Entry("");
                root.addAttribute("netlogon", netlogon());
                root.addAttribute("configurationNamingContext", "CN=Configuration," + BASE);
                root.addAttribute("defaultNamingContext", BASE);
                root.addAttribute("rootDomainNamingContext", BASE);
                root.addAttribute("currentTime", f.format(new Date()));
                entry.setSearchEntry(root);
            }
        }

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
            String dn = request.getRequest().getBindDN();
            if (dn.contains("@")) {
                request.setRequest(new SimpleBindRequest("CN=" + dn.substring(0, dn.indexOf('@')) + ",CN=Users," + BASE,
                        request.getRequest().getPassword().getValue()));
            }
        }

        /**
         * Builds the reply blob: opcode 23 and a zero short, little-endian; the flags int 0x1fd;
         * sixteen zero bytes; eight names; then eight zero bytes.
         */
        static byte[] netlogon() {
            ByteBuf b = Unpooled.buffer();
            b.writeShortLE(23).writeShortLE(0).writeIntLE(0x1fd).writeZero(16);
            // The names are read by position; the site value the first test expects appears only
            // in the last two.
            for (String name : new String[] {"example.test", "example.test", "localhost", "EXAMPLE", "DC1", "",
                    "Default-First-Site-Name", "Default-First-Site-Name"}) {
                // Each name is written as DNS labels, each preceded by its length byte, with no
                // compression: example.test becomes 7, "example", 4, "test", 0. An empty name
                // yields only the terminating zero.
                for (String label : name.isEmpty() ? new String[0] : name.split("\\.")) {
                    b.writeByte(label.length()).writeBytes(label.getBytes());
                }
                b.writeByte(0);
            }
            b.writeZero(8);
            return Arrays.copyOf(b.array(), b.writerIndex());
        }
    }

    @Test
    void findsControllersAndReadsUsersAndGroups() throws Exception {
        // Discovery goes through the local DNS and the ping, so exactly one address, the SRV
        // target, is expected.
        List<AdAddress> addresses = adService.getLocationOptimizer().getAddresses(domain);
        assertEquals(1, addresses.size());
        AdAddress dc = addresses.get(0);
        assertTrue(dc.isActive() && dc.isWritable());
        assertEquals("ldap://localhost:" + ds.getListenPort(), dc.getURI());
        assertEquals("Default-First-Site-Name", dc.getDcSiteName());

        // Sorted by name, so the check does not depend on the order the directory returns the
        // groups.
        List<String> groups = adService.getAccessManager().getDomainGroups(domain).stream().map(AdGroup::getName)
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("Staff", "VDI Users"), groups);
        // Membership through the nested group counts.
        assertEquals(List.of("Staff", "VDI Users"),
                adService.getAccessManager().getGroupsForUser("alice", domain).stream().sorted().collect(Collectors.toList()));
        // Lookup by principal name resolves to the login name alice.
        assertEquals("alice", adService.getAccessManager().findUser("alice@example.test", "EXAMPLE").getUser().getLoginName());
        // Three users: svc, join and alice.
        assertEquals(3, adService.getAccessManager().getDomainUsers("EXAMPLE").getUsers().size());
        // alice was seeded with n = 3, so her GUID ends in 03 and her SID in 1003.
        assertEquals("S-1-5-21-1-2-3-1003", adService.getAccessManager()
                .getUserByGuidAndDomain("00000000-0000-0000-0000-000000000003", "EXAMPLE").getSid());
    }

    @Test
    void createsAndModifiesComputerAccount() throws Exception {
        AdComputerManager computers = adService.getComputerManager();
        // The container is given relative to the domain; the returned DN has the base appended.
        String dn = computers.createComputerAccount("req-1", domain, "OU=Desktops", "PC01", "Secret1!".toCharArray(), "pool PC");
        assertEquals("CN=PC01,OU=Desktops," + BASE, dn);
        Entry created = ds.getEntry(dn);
        // The account name gets a trailing $, and userAccountControl is read back as the decimal
        // string stored on the entry.
        assertEquals("PC01$", created.getAttributeValue("sAMAccountName"));
        assertEquals("4096", created.getAttributeValue("userAccountControl"));
        // Here the container is passed as a full DN rather than the relative form used above.
        assertTrue(computers.computerAccountExists("req-2", domain, "OU=Desktops," + BASE, "PC01"));

        computers.resetComputerAccount("req-3", domain, "OU=Desktops", "PC01", "Secret2!".toCharArray());
        // unicodePwd holds the new password wrapped in double quotes and encoded as UTF-16LE.
        assertEquals("\"Secret2!\"", new String(ds.getEntry(dn).getAttributeValueBytes("unicodePwd"), "UTF-16LE"));

        // Moving returns the account's new DN under OU=Pool2.
        assertEquals("CN=PC01,OU=Pool2," + BASE, computers.moveComputerAccount("req-4", domain, "OU=Pool2", "PC01"));
        computers.deleteComputerAccount("req-5", domain, "PC01");
        // A null container is passed, and after the delete nothing is found.
        assertFalse(computers.computerAccountExists("req-6", domain, null, "PC01"));
    }

    @Test
    void authenticatesUsersAndRejectsBadCredentials() throws Exception {
        AdAccessManager adam = adService.getAccessManager();
        assertEquals("alice", adam.authenticateUser("EXAMPLE\\alice", "alicepw".toCharArray(), null).getLoginName());
        AuthenticationException bad = assertThrows(AuthenticationException.class,
                () -> adam.authenticateUser("alice", "wrong".toCharArray(), "EXAMPLE"));
        // A wrong password must surface as this exact error code.
        assertEquals(0x18, bad.getKrbErrorCode());
        // A service account with a wrong password is reported as a domain configuration error with
        // the INVALID_SERVICE_ACCOUNT code.
        InvalidADDomainConfigException svc = assertThrows(InvalidADDomainConfigException.class,
                () -> adam.validateServiceAccountV2(domain, new AdDomainAccount("EXAMPLE", "svc", "wrong".toCharArray())));
        assertEquals(InvalidADDomainConfigException.ErrorCode.INVALID_SERVICE_ACCOUNT, svc.getErrorCode());
    }

    @Test
    void validatesOnlyTheGroupsOfTheDomain() throws Exception {
        // A group of another domain, with a GUID not seeded in the directory.
        AdGroup other = new AdGroup();
        other.setGuid("00000000-0000-0000-0000-000000000009");
        other.setDomain("OTHER");
        // The entitlement map and the refresh cache are the service's shared state, so this test
        // edits them in place and undoes the edits in finally.
        Map<String, AdEntitlement> entitled = adService.getAdEntitlementCallback().getAllGroupEntitlements();
        // One entitlement for Staff, seeded with n = 4, and one for the foreign group.
        entitled.put("00000000-0000-0000-0000-000000000004", new AdEntitlement("00000000-0000-0000-0000-000000000004", true));
        entitled.put(other.getGuid(), new AdEntitlement(other.getGuid(), true));
        adService.getRefreshCache().getDomainGroups().put("OTHER", new HashMap<>(Map.of(other.getGuid(), other)));
        // The test passes when validation for EXAMPLE returns without throwing while an entitled
        // group of OTHER sits in the cache.
        try {
            adService.getAccessManager().validateADDomainGroups(domain);
        } finally {
            // clear drops every entitlement, not only the two added here.
            entitled.clear();
            adService.getRefreshCache().getDomainGroups().remove("OTHER");
        }
    }
}
