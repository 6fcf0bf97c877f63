package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import java.security.KeyPair;
import com.solbevo.vdi.vcsupport25.VimStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The desktop controller against the stand-in vCenter, with its pools in the in-memory directory:
 * started as the broker starts it (pool manager, then the drivers of the vCenters it finds).
 */
class VirtualCenterDriverJobsTest {

   private static final String L = InMemoryLdap.LOCAL;
   private static InMemoryLdap ldap;
   private static VimStandIn vc;

   @BeforeAll
   static void start() throws Exception {
      org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.DEBUG);
      System.setProperty("ldap-dn", L + "|dc=vdiglobal,dc=test");
      ldap = new InMemoryLdap();
      java.lang.reflect.Field base = LdapContextManager.class.getDeclaredField("baseDN");
      base.setAccessible(true);
      base.set(LdapContextManager.getInstance(), L);
      JMSMessageSecurity.setHandler(handler());
      vc = new VimStandIn().install();
      vc.addVm("gold");
      ldap.server().add("dn: ou=VirtualCenter,ou=Properties," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: cn=vc1,ou=VirtualCenter,ou=Properties," + L, "objectClass: pae-VirtualCenter",
            "pae-VCURL: https://127.0.0.1/sdk", "pae-VCUserName: admin", "pae-VCUserPassword: secret");
      ldap.server().add("dn: ou=Server Groups," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: ou=Servers," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: cn=pool1,ou=Server Groups," + L, "objectClass: pae-ServerPool",
            "pae-ServerPoolType: 2", "pae-VCDN: cn=vc1,ou=VirtualCenter,ou=Properties," + L,
            "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2", "pae-VmHeadroomCount: 2",
            "pae-VmNamePrefix: pool1-{n}", "pae-VmTemplateName: /dc1/vm/gold", "pae-VmPath: /dc1/vm",
            "pae-VmResourcePool: /dc1/host/cluster1/Resources", "pae-VmDataStore: /dc1/host/cluster1/ds1");
      PoolManager pm = new PoolManager("node1");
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
         public String getBrokerPublicKeyString() { return null; }
      };
   }

   @AfterAll
   static void stop() {
      ldap.close();
   }

   @Test
   @Timeout(90)
   void poolProvisionedToItsSize() throws Exception {
      Set<String> clones = new TreeSet<>();
      while (clones.size() < 2) {
         Thread.sleep(500);
         clones = new TreeSet<>(vc.vmNames());
         clones.remove("gold");
      }
      assertEquals(Set.of("pool1-1", "pool1-2"), clones);
   }
}
