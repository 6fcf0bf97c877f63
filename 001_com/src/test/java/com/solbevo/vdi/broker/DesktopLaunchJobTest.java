package com.solbevo.vdi.broker;

import static org.apache.commons.lang3.StringUtils.substringBetween;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.agent.standalone.AgentStopJobTest;
import com.solbevo.vdi.agent.standalone.StandaloneAgentTest;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Hosts;

/**
 * A desktop launch end to end, behind the licence step as BrokerTestSupport starts the broker: an
 * agent registered against the broker's directory and started with the shipped settings file on
 * the launcher's bus, a manual pool of unmanaged machines naming it and entitled to alice, and
 * alice's launch through the XML API.
 */
class DesktopLaunchJobTest {
    private static final String BASE = BrokerTestSupport.BASE;
    private static final String ALICE = "CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE;
    private static final String DESKTOPS = "<get-desktops><supported-protocols><protocol><name>BLAST</name></protocol>"
            + "</supported-protocols></get-desktops>";

    @TempDir
    Path dir;
    private LDAPConnection ldap;

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    /**
     * The agent appears in the broker's tracker. The empty pool answers POOL_EMPTY. alice's launch on
     * the agent's pool reaches it as a StartSession on the pool's topic of the machine. The agent has
     * the machine's desktop daemon (its stand-in, reached over the agent's IPC channel) prepare a
     * desktop and start a display protocol session, and alice gets the connection the agent gave.
     * Her client connects with it, and the agent's session report shows the session connected, as
     * CORP\alice (the agent names her without a domain; the machine is joined to CORP). She kills it,
     * and it is gone; she launches again, connects, and disconnects it: it is disconnected.
     */
    @Test
    void launchConnectsToTheAgentsDesktopWhichIsKilledOrDisconnected() throws Exception {
        BrokerTestSupport.directory(); // before the bus, whose swiftlet reads it as the bus starts
        BrokerService bus = Hosts.startJms(0);
        Process agent = null;
        Process daemon = null;
        List<Path> made = List.of();
        try {
            BrokerTestSupport.directory();
            ldap = new LDAPConnection("localhost", URI.create(System.getProperty("ADAM_URL")).getPort());
            // the tracker reads the directory each second; windows-password sign-in as XmlApiSessionJobTest
            ldap.modify("CN=Common,OU=Global,OU=Properties," + BASE,
                    new Modification(ModificationType.ADD, "pae-NameValuePair", "cs-fullpollperiod=1000"));
            BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
            BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                    "pae-AdDomainFQDN: notrust.invalid");
            desktop("empty");
            BrokerTestSupport.start();

            // a Linux machine (OS version 100), whose pool the broker launches with BLAST
            Path machineConfig = dir.resolve("machine.cfg");
            Process registration = StandaloneAgentTest.agent(dir, List.of(), "-r", "-b", agentPort(), "-u", "admin",
                    "-p", "pw-admin", "-n", "vm1", "-v", "100", "-m", machineConfig.toString());
            assertTrue(registration.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, registration.exitValue(), output());
            String machine = Machine.readFromGson(Files.readString(machineConfig)).getDn();
            desktop("agents", "pae-MemberDN: " + machine);

            Path settings = dir.resolve("agent.conf");
            int displayPort = freePort();
            Files.writeString(settings, Files.readString(Paths.get("006_standalone/src/main/resources/agent.conf"))
                    .replace("target/agent/", dir + "/").replace("IPC_ENABLE=false", "IPC_ENABLE=true")
                    .replace("PROTOCOL_PORT=22443", "PROTOCOL_PORT=" + displayPort));
            made = installedAgentFiles();
            AgentStopJobTest.writeCertificate(dir.resolve("blast.pem"));
            agent = StandaloneAgentTest.agent(dir, List.of(
                    "-Dsolbevo.jms.connectionFactoryClass=" + System.getProperty("solbevo.jms.connectionFactoryClass"),
                    "-Dsolbevo.jms.connectionFactoryUrl=" + System.getProperty("solbevo.jms.connectionFactoryUrl")),
                    "-c", settings.toString());
            daemon = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "standin.desktopdaemon.DesktopDaemonStandIn", "-t",
                    String.valueOf(displayPort), "-d", "CORP").redirectErrorStream(true).redirectOutput(dir.resolve("daemon.txt").toFile()).start();
            // the broker puts the agent in its pool, and the agent connects again to take it
            for (int i = 0; i < 240 && output().split("Connected to message server").length < 3; i++) {
                Thread.sleep(500);
            }
            for (int i = 0; i < 240 && !alive(machine); i++) {
                Thread.sleep(500);
            }
            assertTrue(output().contains("poolDn Changed: " + pool("agents").toLowerCase()) && alive(machine), output());

            BrokerTestSupport.licensed();
            BrokerTestSupport.XmlClient alice = new BrokerTestSupport.XmlClient(null);
            alice.configuration();
            String auth = alice.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
            assertTrue(auth.contains("<result>ok</result>"), auth);
            String empty = alice.post("<get-desktop-connection><desktop-id>" + app("empty") + "</desktop-id></get-desktop-connection>");
            assertTrue(empty.contains("<error-code>POOL_EMPTY</error-code>"), empty);
            alice.post(DESKTOPS);
            MachineInformation info = DesktopTracker.getInstance().getMachineInfoByDn(machine);
            Socket client = connect(alice, info);
            assertTrue(output().contains("|userName:alice@CORP|"), output());
            String kill = alice.post("<do-kill-session>" + session(alice) + "</do-kill-session>");
            assertTrue(kill.contains("<result>ok</result>"), kill);
            await(info::isEmptyOrNoSessions);
            assertEquals(-1, client.getInputStream().read());

            client = connect(alice, info);
            String disconnect = alice.post("<do-disconnect-session>" + session(alice) + "</do-disconnect-session>");
            assertTrue(disconnect.contains("<result>ok</result>"), disconnect);
            await(() -> info.getActiveSessions() == 0 && info.getDisconnectedSessions() == 1);
            assertEquals(-1, client.getInputStream().read());
        } finally {
            if (agent != null) {
                agent.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            if (daemon != null) {
                daemon.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            made.forEach(path -> FileUtils.deleteQuietly(path.toFile()));
            bus.stop();
            if (ldap != null) {
                ldap.close();
            }
        }
    }

    /**
     * alice's launch on the agent's pool, and her client connecting with the connection the agent
     * gave: its address, the display protocol's port, and the token that holds the session's vauth.
     * Gives the client once the agent's session report shows the session connected.
     */
    private static Socket connect(BrokerTestSupport.XmlClient alice, MachineInformation info) throws Exception {
        String launch = alice.post("<get-desktop-connection><desktop-id>" + app("agents")
                + "</desktop-id><protocol><name>BLAST</name></protocol></get-desktop-connection>");
        assertTrue(launch.contains("<result>ok</result>"), launch);
        Socket client = new Socket(substringBetween(launch, "<localServer>", "</localServer>"),
                Integer.parseInt(substringBetween(launch, "<localPort>", "</localPort>")));
        client.setSoTimeout(30000);
        client.getOutputStream().write((StringEscapeUtils.unescapeXml(substringBetween(launch, "<protocolToken>",
                "</protocolToken>")) + "\n").getBytes(StandardCharsets.UTF_8));
        await(() -> info.getActiveSessions() == 1);
        return client;
    }

    /** The session-id element of alice's connected session, as her desktops list it. */
    private static String session(BrokerTestSupport.XmlClient alice) throws Exception {
        String desktops = alice.post(DESKTOPS);
        assertTrue(desktops.contains("<state>connected</state>") && desktops.contains("<sessionId>CORP\\alice("), desktops);
        return "<session-id>" + substringBetween(desktops, "<sessionId>", "</sessionId>") + "</session-id>";
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * What an installed agent has for its IPC channel: the folders it writes its port and magic to,
     * and its certificate (rui.key, rui.crt). Gives what it made, to be taken off again.
     */
    private static List<Path> installedAgentFiles() throws Exception {
        List<Path> made = new ArrayList<>();
        for (Path folder : List.of(Paths.get("/var/solbevo"), Paths.get("/etc/solbevo/ssl"))) {
            if (!Files.exists(folder)) {
                made.add(Files.createDirectories(folder));
            }
        }
        Files.createDirectories(Paths.get("/var/solbevo/viewagent"));
        Path key = Paths.get("/etc/solbevo/ssl/rui.key");
        if (!Files.exists(key)) {
            made.addAll(List.of(key, key.resolveSibling("rui.crt")));
            assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout",
                    key.toString(), "-out", key.resolveSibling("rui.crt").toString(), "-subj", "/CN=vm1", "-days", "1")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        }
        return made;
    }

    /** Whether the broker's tracker holds the machine, has heard its agent start and knows its sessions. */
    private static boolean alive(String machine) {
        MachineInformation info = DesktopTracker.getInstance().getMachineInfoByDn(machine);
        return info != null && info.isAlive() && info.getCurrentState() != null;
    }

    private static String pool(String cn) {
        return "CN=" + cn + ",OU=Server Groups," + BASE;
    }

    private static String app(String cn) {
        return "CN=" + cn + ",OU=Applications," + BASE;
    }

    /** A manual pool of unmanaged machines and the desktop that launches it, entitled to alice. */
    private void desktop(String cn, String... members) throws Exception {
        String[] entry = java.util.Arrays.copyOf(new String[] {"dn: " + pool(cn), "objectClass: pae-ServerPool",
                "pae-ServerPoolType: 7"}, 3 + members.length);
        System.arraycopy(members, 0, entry, 3, members.length);
        ldap.add(new Entry(entry));
        ldap.add(new Entry("dn: " + app(cn), "objectClass: pae-ThinWinApp", "objectClass: pae-DesktopApplication",
                "pae-DisplayName: " + cn, "pae-Servers: " + pool(cn), "member: " + ALICE));
    }

    /**
     * ADAM's agent port (389) on a loopback address of this test's own, in front of the broker's
     * directory, as standin.Hosts --ldap-digest serves it.
     */
    private static String agentPort() throws Exception {
        Method start = Class.forName("standin.DigestLdapFront").getDeclaredMethod("start", String.class, int.class);
        start.setAccessible(true);
        int directory = URI.create(System.getProperty("ADAM_URL")).getPort();
        for (int tries = 0;; tries++) {
            String address = "127.0.0." + (2 + new Random().nextInt(250));
            try {
                start.invoke(null, address + ":389", directory);
                return address;
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (!(e.getCause() instanceof BindException) || tries == 5) {
                    throw e;
                }
            }
        }
    }

    private String output() throws Exception {
        return new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
    }
}
