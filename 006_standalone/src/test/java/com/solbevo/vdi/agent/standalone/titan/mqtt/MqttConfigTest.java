/*
 * Checks that the skip-domain-join flag written by storePairingDataToFile comes back from
 * loadMqttConfig on a second MqttConfig, as it would after an agent restart. The other setters
 * fill in the usual fields of a pairing record before it is stored.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pairing data an agent stores is what it reads back after a restart.
 */
public class MqttConfigTest {

   @Test
   public void skipDomainJoinSurvivesReload(@TempDir Path dir) {
      MqttConfig paired = new MqttConfig(null);
      paired.setServerHost("hub.example.test");
      paired.setVmId("vm7");
      paired.setTemplateId("t1");
      paired.setIdentity("t1_vm7");
      paired.setShortIdentity("s1_vm7");
      paired.setEdgeId("edge-1");
      paired.setAgentBootstrapTopic("bootstrap");
      paired.setSkipDomainJoin(true);
      // The file sits in a JUnit temporary directory that is removed after the test.
      String file = dir.resolve("mqtt.config").toString();
      assertTrue(paired.storePairingDataToFile(file));

      MqttConfig restarted = new MqttConfig(null);
      assertTrue(restarted.loadMqttConfig(file));
      assertTrue(restarted.isSkipDomainJoin());
   }
}
