/*
 * Runs the standalone agent as child processes against the broker and an embedded JMS bus. First a
 * registration run writes a machine file. The broker's desktop tracker is then told of the new
 * machine, and finally an agent started with the shipped settings must report pairing in out.txt.
 * The order is fixed: directory, then bus, then broker, then registration, then the change notice.
 * The JMS properties, the agent process and the bus are all restored or stopped in finally.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.agent.standalone.AgentStopJobTest;
import com.solbevo.vdi.agent.standalone.StandaloneAgentTest;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Hosts;

/**
 * An agent and the broker on the launcher's JMS bus: the agent registers against the broker's
 * directory, starts with the shipped settings file and pairs, its CHANGEKEY answered by the
 * broker's desktop tracker (the broker runs behind the licence step as BrokerTestSupport starts
 * it).
 */
class AgentPairingJobTest {

    /**
     * The agent processes write out.txt and the machine file into this directory, and output()
     * reads it from here.
     */
    @TempDir
    Path dir;

    /**
     * Removes the LDAP properties file from the classpath so that later test classes do not pick
     * it up.
     */
    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    @Test
    void registeredAgentPairsWithTheBrokerOnTheBus() throws Exception {
        // Both values are kept so the finally block can put the properties back exactly as they
        // were before this test.
        String factoryClass = System.getProperty("solbevo.jms.connectionFactoryClass");
        String factoryUrl = System.getProperty("solbevo.jms.connectionFactoryUrl");
        BrokerTestSupport.directory(); // before the bus, whose swiftlet reads it as the bus starts
        BrokerService bus = Hosts.startJms(0);
        Process agent = null;
        try {
            BrokerTestSupport.start();
            // The loopback address of the directory front becomes the -b argument that the agent
            // registers against.
            String broker = agentPort();
            Path machineConfig = dir.resolve("machine.cfg");
            Process registration = StandaloneAgentTest.agent(dir, List.of(), "-r", "-b", broker, "-u", "admin",
                    "-p", "pw-admin", "-n", "vm1", "-v", "1.0", "-m", machineConfig.toString());
            // Registration must end within 120 s with exit code 0, and out.txt becomes the failure
            // message otherwise.
            assertTrue(registration.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, registration.exitValue(), output());
            // The new machine's DN is read from the machine file that the registration run wrote.
            String machine = Machine.readFromGson(Files.readString(machineConfig)).getDn();
            // the directory's change notification of the new machine, as the host passes it on
            PropertyBag change = new PropertyBag();
            change.set("Target", machine);
            change.set("Category", "Servers");
            change.set("Type", "AddModify");
            // The tracker takes in the machine some time after this call, so the loop below polls
            // up to 120 times at 500 ms, about one minute.
            DesktopTracker.getInstance().onReconfigure("Reconfigure", change);
            for (int i = 0; i < 120 && DesktopTracker.getInstance().getMachineInfoByDn(machine) == null; i++) {
                Thread.sleep(500);
            }
            assertNotNull(DesktopTracker.getInstance().getMachineInfoByDn(machine));

            Path settings = dir.resolve("agent.conf");
            // The path is relative to the working directory, and every target/agent/ path in the
            // shipped settings is pointed at the temp directory instead.
            Files.writeString(settings, Files.readString(Paths.get("006_standalone/src/main/resources/agent.conf"))
                    .replace("target/agent/", dir + "/"));
            // The certificate file is written into the temp directory before the agent starts.
            AgentStopJobTest.writeCertificate(dir.resolve("blast.pem"));
            // The JMS factory settings are passed as -D options so that the child JVM joins the
            // same bus as this one.
            agent = StandaloneAgentTest.agent(dir, List.of(
                    "-Dsolbevo.jms.connectionFactoryClass=" + System.getProperty("solbevo.jms.connectionFactoryClass"),
                    "-Dsolbevo.jms.connectionFactoryUrl=" + System.getProperty("solbevo.jms.connectionFactoryUrl")),
                    "-c", settings.toString());
            // The loop polls out.txt up to 240 times at 500 ms, about two minutes, for the pairing
            // message.
            for (int i = 0; i < 240 && !output().contains("Securely paired agent for JMS communication"); i++) {
                Thread.sleep(500);
            }
            assertTrue(output().contains("Securely paired agent for JMS communication"), output());
        } finally {
            // The agent is null when the test failed before it started; otherwise it is killed and
            // given up to 30 s to exit.
            if (agent != null) {
                agent.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            bus.stop();
            restore("solbevo.jms.connectionFactoryClass", factoryClass);
            restore("solbevo.jms.connectionFactoryUrl", factoryUrl);
        }
    }

    /**
     * A null value means the property was unset before the test, so it is cleared rather than set.
     */
    private static void restore(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    /**
     * ADAM's agent port (389) on a loopback address of this test's own, in front of the broker's
     * directory, as standin.Hosts --ldap-digest serves it; another address when one is taken.
     */
    private static String agentPort() throws Exception {
        // The start method is looked up by class name and made accessible, so it is reached only
        // through reflection.
        Method start = Class.forName("standin.DigestLdapFront").getDeclaredMethod("start", String.class, int.class);
        start.setAccessible(true);
        // The port of ADAM_URL is the directory that the front on port 389 forwards to.
        int directory = URI.create(System.getProperty("ADAM_URL")).getPort();
        for (int tries = 0;; tries++) {
            String address = "127.0.0." + (2 + new Random().nextInt(250));
            try {
                start.invoke(null, address + ":389", directory);
                return address;
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Only a BindException, meaning the address is taken, leads to another try; with
                // tries counting 0 to 5 there are at most six attempts.
                if (!(e.getCause() instanceof BindException) || tries == 5) {
                    throw e;
                }
            }
        }
    }

    /**
     * Reads out.txt afresh on each call, so each poll sees what the agent has written so far.
     */
    private String output() throws Exception {
        return new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
    }
}
