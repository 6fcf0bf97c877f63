/*
 * Starts StandaloneAgent as a child process against an ActiveMQ broker embedded in the test JVM,
 * then watches the bus or the key store on disk to see how the agent ends. The first test
 * subscribes to the notification and event topics before it launches the agent, so nothing
 * published after the agent connects is missed; it then terminates the process and inspects what
 * arrived. The second test puts a wrong key store password into the settings file and compares the
 * store's bytes before and after. Both tests use StandaloneAgentTest.agent and writeConfig, and
 * every file goes into dir, whose out.txt collects the agent's output for failure messages.
 */
package com.solbevo.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the agent ends (StandaloneAgent in a JVM of its own, on a message bus of the test's): its
 * shutdown notification and event reach the bus before the link closes, and a start that could
 * not read the bus key store leaves the store as it was.
 */
public class AgentStopJobTest {

    @TempDir
    Path dir;

    @Test
    void stoppedAgentSendsShutdownBeforeTheLinkCloses() throws Exception {
        // The agent's start reads CERTIFICATE_PATH, which writeConfig points at blast.pem in dir,
        // so this file must exist before launch.
        writeCertificate(dir.resolve("blast.pem"));
        BrokerService broker = new BrokerService();
        broker.setBrokerName("agentstop");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system choose a free port; the chosen port is read back from the
        // connector to build the agent's URL.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        Process agent = null;
        // The test joins the same broker over the vm transport by broker name; create=false stops
        // it from starting a second embedded broker if the name does not match.
        try (TopicConnection bus = new ActiveMQConnectionFactory("vm://agentstop?create=false").createTopicConnection()) {
            bus.start();
            Session session = bus.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The selector admits only messages whose JMSType is NOTIFICATION, so the receives
            // below see the startup and shutdown texts and nothing else sent on desktopcontrol.
            MessageConsumer notifications = session.createConsumer(session.createTopic("desktopcontrol"), "JMSType = 'NOTIFICATION'");
            MessageConsumer events = session.createConsumer(session.createTopic("EventTopic" + EventJMSUtil.formatTopicSuffix("127.0.0.1")));
            agent = StandaloneAgentTest.agent(dir, List.of("-Dsolbevo.jms.connectionFactoryClass=" + ActiveMQConnectionFactory.class.getName(),
                    "-Dsolbevo.jms.connectionFactoryUrl=tcp://{host}:" + connector.getServer().getSocketAddress().getPort()),
                    "-c", StandaloneAgentTest.writeConfig(dir, "127.0.0.1").toString(), "-s", "127.0.0.0/8");

            // The wait for STARTUP is up to two minutes because a fresh JVM has to boot and
            // configure itself; on a null result the agent's output becomes the failure message.
            TextMessage startup = (TextMessage) notifications.receive(120_000);
            assertNotNull(startup, output());
            assertEquals("STARTUP", startup.getText());
            // destroy requests a normal termination rather than a forced kill, so the SHUTDOWN
            // notification and event can only arrive if the agent sends them while stopping.
            agent.destroy();
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
            TextMessage shutdown = (TextMessage) notifications.receive(10_000);
            assertNotNull(shutdown, output());
            assertEquals("SHUTDOWN", shutdown.getText());
            EventType last = null;
            // Drains the topic: the first wait is 10 s, later waits are 2 s, and the loop ends at
            // the first timeout. Only the type of the last event is kept, so AGENT_SHUTDOWN has to
            // be the final event published.
            for (MapMessage event = (MapMessage) events.receive(10_000); event != null; event = (MapMessage) events.receive(2_000)) {
                last = EventJMSUtil.eventFromMapMessage(event).getType();
            }
            assertEquals(EventType.AGENT_SHUTDOWN, last, output());
        } finally {
            if (agent != null) {
                // Needed when an assertion fails before the agent has ended; broker.stop then
                // releases the listening port.
                agent.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            broker.stop();
        }
    }

    @Test
    void startThatCannotReadTheKeyStoreLeavesItAsItWas() throws Exception {
        // writeConfig sets JMS_KEYSTORE_PASSWORD to changeit, the same password the store is
        // written with below.
        Path config = StandaloneAgentTest.writeConfig(dir, "127.0.0.1");
        // the bus certificates a former start kept, under the password of the settings file
        FileBasedCertificateManager certificates = FileBasedCertificateManager.getInstance();
        certificates.setCertificateUtils(CertificateUtilsForLinuxAgent.getInstance());
        certificates.initialise(new KeyStore.PasswordProtection("changeit".toCharArray()));
        // The manager is a shared singleton, and the store it writes into dir/jms is the one the
        // agent finds through JMS_KEYSTORE_DIR.
        certificates.freshenCertificates("agent/vm1");
        certificates.writeToDirectory(dir.resolve("jms").toString());
        Path store = dir.resolve("jms").resolve(FileBasedCertificateManager.KEYSTORE_FILE);
        // Raw bytes are kept rather than parsed entries, so any change at all to the file fails
        // the comparison at the end.
        byte[] kept = Files.readAllBytes(store);

        Properties settings = new Properties();
        try (var in = Files.newInputStream(config)) {
            settings.load(in);
        }
        // Only the password changes; a round trip through Properties keeps every other setting
        // that writeConfig wrote.
        settings.setProperty("JMS_KEYSTORE_PASSWORD", "wrong");
        try (var out = Files.newOutputStream(config)) {
            settings.store(out, null);
        }
        Process agent = StandaloneAgentTest.agent(dir, List.of(), "-c", config.toString(), "-s", "127.0.0.0/8");
        try {
            // the second failed start follows the first one's stop
            for (int i = 0; i < 240 && output().split("Failed to start agent", -1).length < 4; i++) {
                Thread.sleep(500);
            }
            assertTrue(output().contains("Failed to initialise JMS Certificate Manager"), output());
            assertArrayEquals(kept, Files.readAllBytes(store));
        } finally {
            agent.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** A certificate (PEM) as the agent's display protocol certificate, which its start reads. */
    public static void writeCertificate(Path file) throws Exception {
        // Uses the singleton's active certificate for agent/vm1; freshenCertificates runs first so
        // that one exists.
        FileBasedCertificateManager certificates = FileBasedCertificateManager.getInstance();
        certificates.freshenCertificates("agent/vm1");
        // PEM here is the DER encoding in Base64 between BEGIN and END lines; the MIME encoder
        // breaks the Base64 into lines of 76 characters.
        Files.write(file, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder()
                .encodeToString(certificates.getActiveCertificate("agent/vm1").getEncoded()) + "\n-----END CERTIFICATE-----\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Holds the agent's combined stdout and stderr; reading throws if the agent was never started
     * and the file does not exist.
     */
    private String output() throws Exception {
        return Files.readString(dir.resolve("out.txt"));
    }
}
