package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.pendingoperations.StartVmPO;
import com.solbevo.vdi.vccache.VcCacheFederatedTask;
import com.solbevo.vim25hic.VirtualMachinePowerState;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import com.solbevo.vdi.vcsupport25.VimStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import standin.Hosts;
import standin.securitymanager.SecurityManagerStandIn;

/**
 * The desktop controller against the launcher's vCenter stand-in (--vcenter gold) and directory,
 * with its vCenter (password as ${cipher:...}) and pools in an LDIF of the test's own: started as
 * the broker starts it (pool manager, then the drivers of the vCenters it finds), clone prep on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VirtualCenterDriverJobsTest {

   private static final String L = Hosts.BASE;
   private static final String POOLS = "ou=Server Groups," + L;
   private static Hosts hosts;
   private static VimStandIn vc;
   private static Path principal;

   /**
    * Starts the broker's pool manager and desktop tracker in a thread of its own: the pool manager
    * waits for its directory without end, so a directory it cannot reach fails the start in 60 s.
    */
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
      // the VC, its cache and the directory are polled each 1-2 s
      Path ldif = Files.createTempFile("pools", ".ldif");
      Files.write(ldif, String.join("\n",
            "dn: cn=Common,ou=Global,ou=Properties," + L, "changetype: modify", "add: pae-NameValuePair",
            "pae-NameValuePair: cs-vcPollDelay=2000", "pae-NameValuePair: cs-vcResubmitDelay=1000",
            "pae-NameValuePair: cs-fullpollperiod=1000", "pae-NameValuePair: cs-missingVmScanDelay=2000", "",
            "dn: cn=vc1,ou=VirtualCenter,ou=Properties," + L, "objectClass: pae-VirtualCenter",
            "pae-VCURL: https://localhost/sdk", "pae-VCUserName: admin", "pae-VCUserPassword: ${cipher:secret}", "",
            pool("pool1", "gold", 2), "", pool("pool2", "nosuch", 1), "").getBytes());
      ldif.toFile().deleteOnExit();
      hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--ldif", ldif.toString(),
            "--accounts", "stubs/directory/accounts.txt", "--vcenter", "gold");
      vc = hosts.vcenter();
      // the directory pools read their directory from the classpath, as the broker's do
      principal = Paths.get(VirtualCenterDriverJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolve("pae_ldap_principal.properties");
      Files.write(principal, ("ldap_base_dn=" + L + "\nldap_global_base_dn=" + Hosts.GLOBAL_BASE
            + "\nldap_provider_url=" + hosts.ldapUrl() + "/" + L
            + "\nldap_provider_global_url=" + hosts.ldapUrl() + "/" + Hosts.GLOBAL_BASE + "\n").getBytes());
      principal.toFile().deleteOnExit();
      JMSMessageSecurity.setHandler(handler());
      VcCacheFederatedTask.setRefreshIntervalMs(500);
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

   /** An automated pool of that size cloned from the template (no headroom of machines kept on), and its desktop. */
   private static String pool(String name, String template, int size) {
      return String.join("\n", "dn: cn=" + name + "," + POOLS, "objectClass: pae-ServerPool",
            "pae-ServerPoolType: 2", "pae-VCDN: cn=vc1,ou=VirtualCenter,ou=Properties," + L,
            "pae-VmMinimumCount: " + size, "pae-VmMaximumCount: " + size, "pae-VmHeadroomCount: 0",
            "pae-VmNamePrefix: " + name + "-{n}", "pae-VmTemplateName: /dc1/vm/" + template, "pae-VmPath: /dc1/vm",
            "pae-VmResourcePool: /dc1/host/cluster1/Resources", "pae-VmDataStore: /dc1/host/cluster1/ds1",
            "pae-VmNameReuseAllowed: 1", "",
            "dn: cn=" + name + ",ou=Applications," + L, "objectClass: pae-DesktopApplication",
            "pae-Servers: cn=" + name + "," + POOLS);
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
      } catch (com.unboundid.ldap.sdk.LDAPException e) {
         throw new IllegalStateException(e);
      }
   }

   private static VirtualCenterDriver driver() {
      return PoolManager.GetPoolManager().GetVirtualCenterDriver("cn=vc1,ou=VirtualCenter,ou=Properties," + L);
   }

   /** @return the pool's machine of that name once its clone has ended */
   private static VmInformation machine(String name) throws InterruptedException {
      VmInformation[] found = new VmInformation[1];
      await(() -> {
         for (PoolInformation pool : DesktopTracker.getInstance().getPoolsForDriver(driver())) {
            for (VmInformation vm : pool.getVms()) {
               if (name.equals(vm.getName()) && vm.getMoid() != null && vc.vm(vm.getMoid()) != null
                     && !vm.isBeingCloned() && !vm.isInTransition() && !vm.isMissing()) {
                  found[0] = vm;
                  return true;
               }
            }
         }
         return false;
      });
      return found[0];
   }

   @Test
   @Order(1)
   @Timeout(90)
   void poolProvisionedToItsSize() throws Exception {
      for (String name : List.of("pool1-1", "pool1-2")) {
         VmInformation vm = machine(name);
         Entry entry = entry(vm.getItemDn());
         assertEquals(vm.getMoid(), entry.getAttributeValue("pae-MOID"));
         assertEquals("cn=pool1," + POOLS.toLowerCase(), entry.getAttributeValue("pae-MemberDNOf").toLowerCase());
      }
      Set<String> clones = new TreeSet<>(vc.vmNames());
      clones.remove("gold");
      assertEquals(Set.of("pool1-1", "pool1-2"), clones);
   }

   /** A pool whose template the VC does not hold gets the error, and its provisioning stops. */
   @Test
   @Order(2)
   @Timeout(90)
   void badTemplateDisablesProvisioning() throws Exception {
      await(() -> entry("cn=pool2," + POOLS).hasAttribute("pae-VmProvError"));
      Entry pool = entry("cn=pool2," + POOLS);
      assertEquals("VM not found: /dc1/vm/nosuch", pool.getAttributeValue("pae-VmProvError"));
      assertEquals("0", pool.getAttributeValue("pae-VmProvEnabled"));
      assertTrue(vc.vmNames().stream().noneMatch(n -> n.startsWith("pool2")));
   }

   @Test
   @Order(3)
   @Timeout(90)
   void poolGrownWhileRunning() throws Exception {
      machine("pool1-2");
      hosts.directory().modify("cn=pool1," + POOLS, new Modification(ModificationType.REPLACE, "pae-VmMaximumCount", "3"),
            new Modification(ModificationType.REPLACE, "pae-VmMinimumCount", "3"));
      machine("pool1-3");
   }

   @Test
   @Order(4)
   @Timeout(90)
   void machinePoweredOnRefreshedAndDeleted() throws Exception {
      VmInformation vm = machine("pool1-1");
      String moid = vm.getMoid();
      // clone prep powers the new machine on to customize it
      await(() -> vc.powerState(moid) == VirtualMachinePowerState.POWERED_ON && vm.isPoweredOn());

      // powered off in the VC behind the broker's back: the driver's next poll sees it, and starts
      // the machine that is still customizing again
      vc.setPowerState(moid, VirtualMachinePowerState.POWERED_OFF);
      await(() -> vc.powerState(moid) == VirtualMachinePowerState.POWERED_ON);

      PoolInformation pool = vm.getPoolInformation();
      PendingOperation.DeleteVm(driver(), pool, vm, true);
      await(() -> vc.vm(moid) == null && !pool.getVms().contains(vm));
   }

   @Test
   @Order(5)
   @Timeout(90)
   void operationQueuedBehindAnotherAndCompleted() throws Exception {
      VmInformation vm = machine("pool1-2");
      String moid = vm.getMoid();
      VirtualCenterDriver driver = driver();
      vc.setPowerState(moid, VirtualMachinePowerState.POWERED_OFF); // so that the start calls the VC, and waits there
      vc.holdPowerOns();
      StartVmPO.doStart(driver, vm.getPoolInformation(), vm, false, true);
      await(() -> driver.pendingOperationSet.isInSet(vm.getVmPath()));
      PendingOperation.DeleteVm(driver, vm.getPoolInformation(), vm, true);
      assertEquals(1, driver.requiredOperations.size());
      assertTrue(vc.vm(moid) != null);

      vc.releasePowerOns();
      await(() -> vc.vm(moid) == null);
      assertTrue(driver.requiredOperations.isEmpty());
   }

   /** A pool whose domain lists this directory (host:port) as its controller gets its computer account there. */
   @Test
   @Order(6)
   @Timeout(90)
   void domainPoolJoinedAtTheListedController() throws Exception {
      String corp = "dc=corp,dc=example,dc=com";
      String text = String.join("\n", "dn: cn=vdijoin,cn=Users," + corp, "objectClass: user", "userPassword: pw-join", "",
            "dn: ou=VDI," + corp, "objectClass: organizationalUnit", "",
            "dn: cn=corp,ou=Properties," + L, "objectClass: pae-NgvcAdDomain", "pae-AdDomainFQDN: corp.example.com",
            "pae-AdDomainUsername: cn=vdijoin,cn=Users," + corp, "pae-AdDomainPassword: " + SecurityManagerStandIn.encryptText("pw-join"),
            "pae-AdDomainControllers: localhost:" + hosts.directory().getListenPort(), "", pool("pool3", "gold", 1)
            .replace("\n\n", "\npae-NgvcAdDN: cn=corp,ou=Properties," + L + "\npae-ContainterPath: OU=VDI\n\n"));
      try (LDAPConnection c = hosts.directory().getConnection();
            LDIFReader ldif = new LDIFReader(new BufferedReader(new StringReader(text)))) {
         for (Entry e = ldif.readEntry(); e != null; e = ldif.readEntry()) {
            c.add(e);
         }
      }
      await(() -> entry("cn=pool3-1,ou=VDI," + corp) != null);
   }

   /** A peer's abort of an operation that has no recorded owner is answered, and the operation dropped. */
   @Test
   @Order(7)
   @Timeout(30)
   void abortOfAnOperationWithoutOwnerIsAnswered() throws Exception {
      PendingOperationSet set = new PendingOperationSet(driver());
      PendingOperation op = new PendingOperation(driver(), false);
      op.lockId = "lock-1";
      set.addToSet(op);
      java.util.HashMap<String, Object> request = new java.util.HashMap<>(Map.of("NODENAME", "node2",
            "MAPPAYLOAD", Map.of("TRANSACTIONSTATE", "Abort", "OPERATIONTYPE", "StartVm", "LOCKID", "lock-1")));
      boolean[] answered = new boolean[1];
      assertTrue(set.respondToRequest(new HAResourceResponse(null, request) {
         @Override
         public boolean Respond() {
            return answered[0] = true;
         }
      }, "node1"));
      assertTrue(answered[0]);
      assertFalse(set.isInSet("lock-1"));
   }

   /** A peer's batch operation, reported under each of its lock ids, is known here under all of them. */
   @Test
   @Order(8)
   @Timeout(30)
   void peerBatchOperationKnownUnderEachLockId() throws Exception {
      PendingOperationSet set = new PendingOperationSet(driver());
      Map<String, String> op = Map.of("LOCKID", "b1", "LOCKIDS", "b1,b2", "OPERATIONTYPE", "BatchCreateAWS",
            "TRANSACTIONSTATE", "Pending");
      Map<String, Object> reported = new java.util.LinkedHashMap<>();
      reported.put("b1", op);
      reported.put("b2", op);
      set.requestPendingOps(new HAResourceRequest(null) {
         @Override
         public boolean request() {
            return true;
         }

         @Override
         public java.util.Iterator getResponse() {
            return Map.of("node2", reported).entrySet().iterator();
         }
      });
      assertTrue(set.isInSet("b2"));
   }
}
