/*
 * Launches StandaloneAgent in a child JVM that uses the test's class path, and checks its
 * behaviour for three argument sets: an unknown option, registration against a directory that
 * Hosts serves in-process, and a full config aimed at an embedded ActiveMQ broker. The static
 * helpers agent and writeConfig build the process and its settings files, and AgentStopJobTest
 * uses them as well. Every file they write goes into the caller's temporary directory, and each
 * run's output lands in out.txt there, where assertion messages read it.
 */
package com.solbevo.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Hosts;

/**
 * The three jobs of StandaloneAgent.main, each run in a JVM of its own because main ends with
 * System.exit: help on bad arguments, registration, and the agent up to the message bus.
 */
public class StandaloneAgentTest {

    @TempDir
    Path dir;

    /** Runs StandaloneAgent with these JVM options and arguments; stdout and stderr go to out. */
    public static Process agent(Path dir, List<String> jvmOptions, String... args) throws IOException {
        // A log4j2.xml first on the class path keeps the agent from logging to its system log file.
        Files.write(dir.resolve("log4j2.xml"), ("<Configuration><Appenders><Console name=\"c\"/></Appenders>"
                + "<Loggers><Root level=\"debug\"><AppenderRef ref=\"c\"/></Root></Loggers></Configuration>")
                .getBytes(StandardCharsets.UTF_8));
        // java.home names the running JVM, so the child runs on the same Java and the same class
        // path, with dir placed in front.
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(dir + File.pathSeparator + System.getProperty("java.class.path"));
        // Order matters here: -D options have to come before the main class name, and program
        // arguments come after it.
        cmd.addAll(jvmOptions);
        cmd.add(StandaloneAgent.class.getName());
        cmd.addAll(Arrays.asList(args));
        // Output goes to a file instead of a pipe, so the child never blocks on a full buffer and
        // its text stays readable after it exits; each call overwrites out.txt.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    String output() throws IOException {
        return Files.readString(dir.resolve("out.txt"));
    }

    @Test
    void badArgumentsPrintHelpAndExit1() throws Exception {
        // -x is not an option the agent recognises, so the test expects the syntax line and exit
        // status 1.
        Process p = agent(dir, List.of(), "-x");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(output().contains("Syntax: [-c config file] [-s <subnet>]"), output());
    }

    @Test
    void registrationWritesTheMachineConfigOnlyWithTheRightPassword() throws Exception {
        // The agent reaches the directory on BROKER:389; a loopback address of this test's own
        // keeps it apart from any other server on that port.
        String broker = "127.0.0." + (2 + new Random().nextInt(250));
        // The directory is seeded from the LDIF and accounts files, and its digest listener is
        // tied to broker:389, the address the agent receives with -b.
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif",
                "--accounts", "stubs/directory/accounts.txt", "--ldap-digest", broker + ":389");
        Path machineConfig = dir.resolve("machine.cfg");
        // The first run uses a wrong password; the agent has to exit with 1 and leave no
        // machine.cfg behind.
        Process p = agent(dir, List.of(), "-r", "-b", broker, "-u", "admin", "-p", "wrong", "-n", "vm1",
                "-v", "1.0", "-m", machineConfig.toString());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue(), output());
        assertFalse(Files.exists(machineConfig));

        // The same arguments with the account's correct password; this second run overwrites
        // out.txt.
        p = agent(dir, List.of(), "-r", "-b", broker, "-u", "admin", "-p", "pw-admin", "-n", "vm1",
                "-v", "1.0", "-m", machineConfig.toString());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), output());
        // machine.cfg holds the machine as JSON. Its DN has to name a directory entry whose
        // pae-DisplayName equals the -n value, which shows that registration reached the
        // directory.
        Machine machine = Machine.readFromGson(Files.readString(machineConfig));
        assertEquals("vm1", hosts.directory().getEntry(machine.getDn()).getAttributeValue("pae-DisplayName"));
    }

    /** A complete agent config for an unmanaged machine whose files all live in dir. */
    public static Path writeConfig(Path dir, String brokers) throws Exception {
        // Every call makes new keys with JMSMessageSecurity.makeKeyPair and stores them as strings
        // produced by keyToString.
        Machine m = new Machine("vm1", "cn=vm1,ou=Servers,dc=vdi,dc=example,dc=int", "agent/vm1",
                JMSMessageSecurity.keyToString(JMSMessageSecurity.makeKeyPair().getPrivate()), "", "",
                JMSMessageSecurity.keyToString(JMSMessageSecurity.makeKeyPair().getPublic()), "ON", 150);
        m.setBrokers(brokers);
        // This is the file that MACHINE_CONFIG_FILE below points to, so the two paths must stay in
        // step.
        Files.write(dir.resolve("machine.cfg"), m.toGson().getBytes(StandardCharsets.UTF_8));
        Properties p = new Properties();
        String[] flags = {"FIPS_ENABLE", "IPC_ENABLE", "MANAGED", "CDRINST", "CLIPBOARDINST", "APPINST",
            "PRINTERREDIRINST", "VADCINST", "SSOINST", "TRUESSOINST", "CUSTOMIZATION_STATE", "CONSOLE_MODE",
            "USE_IPV6", "USBINST", "COLLABINST", "HTML5MMRINST"};
        // Every listed feature flag is off, which leaves only the core start path to exercise.
        for (String f : flags) {
            p.setProperty(f, "false");
        }
        String[] scripts = {"DESKTOP_DAEMON_PROGRAM", "START_XSERVER_SCRIPT", "START_BLASTWORKER_SCRIPT",
            "SSO_CONFIG_DESKTOP_TYPE_SCRIPT", "CLEANLOG_SCRIPT", "MOUNT_FOLDER_SCRIPT", "UMOUNT_FOLDER_SCRIPT"};
        // /bin/true exits with 0 and does nothing, so every script or daemon the agent launches
        // reports success; the tests therefore need a system that provides /bin/true.
        for (String s : scripts) {
            p.setProperty(s, "/bin/true");
        }
        p.setProperty("NAME", "vm1");
        p.setProperty("HOSTNAME", "vm1");
        p.setProperty("RUNONCE", "true");
        p.setProperty("SINGLETON_MODE", "true");
        // All paths point inside dir, so runs never touch system locations, and JUnit removes
        // whatever they leave behind.
        p.setProperty("BLAST_KEYSTORE_PATH", dir.resolve("blast.keystore").toString());
        p.setProperty("CERTIFICATE_PATH", dir.resolve("blast.pem").toString());
        p.setProperty("DOMAIN", "example.int");
        p.setProperty("JMS_KEYSTORE_DIR", dir.resolve("jms").toString());
        p.setProperty("JMS_KEYSTORE_PASSWORD", "changeit");
        p.setProperty("MACHINE_CONFIG_FILE", dir.resolve("machine.cfg").toString());
        p.setProperty("REMOTE_CONFIG_FILE", dir.resolve("remote.cfg").toString());
        p.setProperty("OS_VERSION_LDAP", "Linux");
        p.setProperty("OS_VERSION_MAJOR", "22");
        p.setProperty("OS_VERSION_MINOR", "04");
        p.setProperty("OS_SYSTEM_UUID", "00000000-0000-0000-0000-000000000001");
        p.setProperty("PLATFORM", "Ubuntu");
        p.setProperty("PROTOCOL", "BLAST");
        p.setProperty("PROTOCOL_PORT", "22443");
        p.setProperty("CUSTOM_CONFIG_FILE", dir.resolve("custom.cfg").toString());
        p.setProperty("CUSTOM_CONFIG_FILE_BLAST", dir.resolve("blast.cfg").toString());
        Path config = dir.resolve("agent.cfg");
        // Properties.store writes ISO 8859-1 with escapes for any other characters; the null
        // comment adds only a timestamp line.
        try (FileOutputStream out = new FileOutputStream(config.toFile())) {
            p.store(out, null);
        }
        return config;
    }

    @Test
    void agentConfiguresItselfAndConnectsToTheMessageBus() throws Exception {
        // The broker is embedded, keeps no persistent store and registers no JMX beans, so it
        // carries no state between tests.
        BrokerService broker = new BrokerService();
        broker.setBrokerName("agenttest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // The agent's connection may be short-lived (it retries its start), so every connection
        // the broker accepts is counted rather than polled.
        CountDownLatch accepted = new CountDownLatch(1);
        // The filter sits in the broker chain. Because it counts down before it delegates, an
        // attempt is recorded even if the connection fails afterwards.
        broker.setPlugins(new BrokerPlugin[] {next -> new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
                accepted.countDown();
                super.addConnection(context, info);
            }
        }});
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        Process p = null;
        try {
            int port = connector.getServer().getSocketAddress().getPort();
            Path config = writeConfig(dir, "127.0.0.1");
            // These system properties select the ActiveMQ connection factory class and this
            // broker's port for the agent's bus connection.
            p = agent(dir, List.of("-Dsolbevo.jms.connectionFactoryClass=org.apache.activemq.ActiveMQConnectionFactory",
                    "-Dsolbevo.jms.connectionFactoryUrl=tcp://{host}:" + port), "-c", config.toString(), "-s", "127.0.0.0/8");
            // await returns false if no connection arrives within 60 s, and the agent's output
            // then becomes the failure message.
            assertTrue(accepted.await(60, TimeUnit.SECONDS), output());
        } finally {
            if (p != null) {
                // Runs even after a failed assertion, so no agent process outlives the test and
                // broker.stop can free the port.
                p.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            broker.stop();
        }
    }
}
