/*
 * Unit checks of agent helpers: subnet matching, the network monitor, bounded file reads, mapping
 * a load index to a broker preference, per-feature log levels, machine id parsing, display
 * topology parsing, reading an email from a certificate subject, and the clone customization
 * script. The tests do not depend on each other. Inside the log level test the calls work on the
 * shared LogLevelHandler instance, so they run in the order written.
 */
package com.solbevo.vdi.agent.standalone.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solbevo.vdi.agent.standalone.ManagedAgentManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.commonobjects.AgentLoadBalancePreference;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the agent's start and its broker requests rest on.
 */
class AgentRulesTest {

    @Test
    void subnetMatchesByPrefixOrExactHost() throws Exception {
        InetAddress a = InetAddress.getByName("10.1.2.3");
        assertTrue(Utils.inSubnet(a, "10.1.0.0/16"));
        assertFalse(Utils.inSubnet(a, "10.2.0.0/16"));
        // Without a slash the entry must equal the address exactly.
        assertTrue(Utils.inSubnet(a, "10.1.2.3"));
        assertFalse(Utils.inSubnet(a, "10.1.2.4"));
        // A prefix beyond 32 bits is not a valid IPv4 mask, so it matches nothing and does not
        // throw.
        assertFalse(Utils.inSubnet(a, "10.1.0.0/33"));
        // An IPv6 range does not contain this IPv4 address.
        assertFalse(Utils.inSubnet(a, "fe80::/10"));
    }

    @Test
    void monitorKeepsTheAddressOfTheChosenSubnet() {
        // The Subnet setting is empty; other addresses of this machine are not a change.
        StandaloneAgentConfig config = new StandaloneAgentConfig();
        // Any call of the handler fails the test, so the test passes only if neither start nor
        // check reports a change.
        NetworkMonitor.NetworkMonitorEventHandler noChange = (ip, ip6) -> fail("changed to " + ip);
        NetworkMonitor monitor = new NetworkMonitor();
        monitor.start(config, "127.0.0.0/8", "127.0.0.1", null, noChange);
        monitor.stop();
        monitor.check(config, noChange);
    }

    @Test
    void oversizedFileIsRefusedNotCut(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("machine.cfg");
        Files.writeString(f, "0123456789");
        // A limit equal to the file length (10 bytes) returns the whole text; one byte less throws
        // instead of returning a cut string.
        assertEquals("0123456789", Utils.readTextFile(f, 10));
        assertThrows(IOException.class, () -> Utils.readTextFile(f, 9));
    }

    @Test
    void loadIndexGivesPreference() {
        // The bounds traced: -1 gives NONE, 25 is the top of LOW, 26 the bottom of MEDIUM, 99 the
        // top of HIGH, and 100 gives BLOCK.
        assertEquals(AgentLoadBalancePreference.NONE, LoadBalanceHandler.preferenceOf(-1));
        assertEquals(AgentLoadBalancePreference.LOW, LoadBalanceHandler.preferenceOf(25));
        assertEquals(AgentLoadBalancePreference.MEDIUM, LoadBalanceHandler.preferenceOf(26));
        assertEquals(AgentLoadBalancePreference.HIGH, LoadBalanceHandler.preferenceOf(99));
        assertEquals(AgentLoadBalancePreference.BLOCK, LoadBalanceHandler.preferenceOf(100));
    }

    @Test
    void logLevelsRefuseUnknownFeaturesAndLevels() {
        LogLevelHandler h = LogLevelHandler.getInstance();
        assertTrue(h.setFeatureLogLevels(false, "agent", "LOUD").startsWith("Invalid log level"));
        assertTrue(h.setFeatureLogLevels(false, "printer", "INFO").startsWith("Unsupported feature"));
        // Feature ALL with the lower-case level warn is accepted, and the reply starts with
        // lastModifiedTime and shows both agent and blast set to WARN.
        String all = h.setFeatureLogLevels(false, "ALL", "warn");
        assertTrue(all.startsWith("<lastModifiedTime>"), all);
        assertTrue(all.contains("<VALUE NAME=\"agent\">WARN</VALUE><VALUE NAME=\"blast\">WARN</VALUE>"), all);
        // With true as the first argument and no feature or level, the reply shows agent at DEBUG.
        assertTrue(h.setFeatureLogLevels(true, null, null).contains("<VALUE NAME=\"agent\">DEBUG</VALUE>"));
    }

    @Test
    void machineIdPairsKeepEqualsInValues() {
        // The string is split on ';'. The piece junk has no '=' and adds no entry, and each pair
        // is cut at its first '=' only, so itemDn keeps cn=a,dc=b and the map holds just two
        // entries.
        Map<String, String> m = ManagedAgentManager.extractMachineId("itemDn=cn=a,dc=b;junk;brokers=b1 b2;");
        assertEquals("cn=a,dc=b", m.get("itemDn"));
        assertEquals("b1 b2", m.get("brokers"));
        assertEquals(2, m.size());
    }

    @Test
    void topologyAfterAStrayClosingBraceIsRead() {
        // The leading '}' comes before any '{' and is skipped, so the first two numbers inside the
        // braces become xres and yres.
        DisplayTopology dt = DisplayTopology.parse("}{1920,1080,0,0,32}");
        assertEquals("1920", dt.xres);
        assertEquals("1080", dt.yres);
    }

    @Test
    void emailIsReadFromTheSubjectName() throws Exception {
        CertificateUtilsForLinuxAgent u = CertificateUtilsForLinuxAgent.getInstance();
        // A certificate valid for one day, built with a fresh key pair, whose subject holds both
        // CN and EMAILADDRESS.
        X509Certificate cert = u.generateCertificate("CN=user1,EMAILADDRESS=user1@corp.example", u.generateKeypair(),
                1, TimeUnit.DAYS);
        assertEquals("user1@corp.example", u.getEmailFromCert(cert));
    }

    @Test
    void cloneScriptStoppedMidRunIsNotReportedDone() {
        // A thread-safe list records each result the handler reports.
        List<Boolean> told = new CopyOnWriteArrayList<>();
        CustomizeClonedMachineHandler h = new CustomizeClonedMachineHandler();
        // sleep 30 cannot finish before stop is called right after start, so the handler must
        // report no result for the interrupted run.
        h.start(told::add, "sleep 30", 60);
        h.stop();
        assertEquals(List.of(), told);
    }
}
