package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.vcsupport25.VimStandIn;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CEIP switched on (pae-ceipEnabled: 1) in the directory after the broker's start
 * (BrokerTestSupport): the collector task it then runs writes a desktop pool record for a manual
 * pool, one without a vCenter (pae-VCDN), into its spool, and for the stand-in vCenter vc1 and a
 * pool on it records that carry the vCenter's instance UUID and version. The CEIP settings
 * (ceip.config) collect every second into a folder of the test's own.
 */
class CeipJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static Path spool;
    private static final VimStandIn vc = new VimStandIn();

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        BrokerTestSupport.add("dn: CN=manual1,OU=Server Groups," + BASE, "objectClass: pae-ServerPool",
                "pae-DisplayName: Manual One");
        BrokerTestSupport.add("dn: CN=manual1,OU=Applications," + BASE, "objectClass: pae-DesktopApplication",
                "pae-DisplayName: Manual One", "pae-Servers: CN=manual1,OU=Server Groups," + BASE);
        vc.install();
        String vcDn = "CN=vc1,OU=VirtualCenter,OU=Properties," + BASE;
        BrokerTestSupport.add("dn: " + vcDn, "objectClass: pae-VirtualCenter", "pae-VCURL: https://localhost/sdk",
                "pae-VCUserName: admin", "pae-VCUserPassword: " + standin.securitymanager.SecurityManagerStandIn.encryptText("secret"));
        BrokerTestSupport.add("dn: CN=onvc1,OU=Server Groups," + BASE, "objectClass: pae-ServerPool", "pae-VCDN: " + vcDn);
        spool = Files.createTempDirectory("ceip");
        Path settings = spool.resolve("ceip.properties");
        Files.write(settings, ("ceipCollectPeriod=1\nceipSpoolDir=" + spool + "\n").getBytes());
        System.setProperty("ceip.config", settings.toString());
        BrokerTestSupport.start();
        for (int i = 0; i < 300 && !vcRead(); i++) {
            Thread.sleep(100); // the records name vc1 once its cache has read it
        }
        // switched on while the broker runs: the directory's Reconfigure broadcast reaches CEIP
        LDAPURL url = new LDAPURL(System.getProperty("ADAM_URL"));
        try (LDAPConnection directory = new LDAPConnection(url.getHost(), url.getPort())) {
            directory.modify("dn: CN=Common,OU=Global,OU=Properties," + BASE, "changetype: modify",
                    "replace: pae-ceipEnabled", "pae-ceipEnabled: 1");
        }
    }

    private static boolean vcRead() {
        try {
            return CachedVC.get("vc1").isFirstRunComplete();
        } catch (com.solbevo.vdi.coreadmin.vccache.NotInCacheException e) {
            return false;
        }
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
        try (Stream<Path> files = Files.walk(spool)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    void manualPoolIsCollected() throws Exception {
        Path records = spool.resolve("ceip-spool.json");
        for (int i = 0; i < 300; i++) {
            List<String> lines = Files.exists(records) ? Files.readAllLines(records) : List.of();
            if (lines.stream().anyMatch(l -> l.contains("\"name\":\"hzn_desktop_pool\""))) {
                assertTrue(lines.stream().anyMatch(l -> l.contains("\"name\":\"hzn_desktop_pool\"")
                        && l.contains("\"pool_type\":\"Manual\"")), lines.toString());
                String uuid = vc.port().retrieveServiceContent(null).getAbout().getInstanceUuid();
                assertTrue(lines.stream().anyMatch(l -> l.contains("\"entityId\":\"" + uuid + "\"")
                        && l.contains("\"name\":\"vCenter Server\",\"version\":\"7.0.3\"")), lines.toString());
                assertTrue(lines.stream().anyMatch(l -> l.contains("\"vc__fk\":\"" + uuid + "\"")), lines.toString());
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no desktop pool record in " + records);
    }
}
