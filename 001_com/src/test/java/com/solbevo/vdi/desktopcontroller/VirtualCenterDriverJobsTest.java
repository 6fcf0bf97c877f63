package com.solbevo.vdi.desktopcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.pendingoperations.StartVmPO;
import com.solbevo.vdi.vccache.VcCacheFederatedTask;
import com.solbevo.vim25hic.VirtualMachinePowerState;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import java.security.KeyPair;
import com.solbevo.vdi.vcsupport25.VimStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The desktop controller against the stand-in vCenter, with its pools in the in-memory directory:
 * started as the broker starts it (pool manager, then the drivers of the vCenters it finds).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VirtualCenterDriverJobsTest {

   private static final String L = InMemoryLdap.LOCAL;
   private static InMemoryLdap ldap;
   private static VimStandIn vc;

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
      System.setProperty("ldap-dn", L + "|dc=vdiglobal,dc=test");
      ldap = new InMemoryLdap(new MemberBackLink());
      java.lang.reflect.Field base = LdapContextManager.class.getDeclaredField("baseDN");
      base.setAccessible(true);
      base.set(LdapContextManager.getInstance(), L);
      JMSMessageSecurity.setHandler(handler());
      vc = new VimStandIn().install();
      vc.addVm("gold");
      // the clone-prep service (full/instant clones) is off; the VC, its cache and the directory are polled each 1-2 s
      ldap.server().modify("dn: cn=Common,ou=Global,ou=Properties," + L, "changetype: modify",
            "add: pae-NameValuePair", "pae-NameValuePair: cs-disableNgvc=true", "pae-NameValuePair: cs-vcPollDelay=2000",
            "pae-NameValuePair: cs-vcResubmitDelay=1000", "pae-NameValuePair: cs-fullpollperiod=1000",
            "pae-NameValuePair: cs-missingVmScanDelay=2000");
      VcCacheFederatedTask.setRefreshIntervalMs(500);
      ldap.server().add("dn: ou=VirtualCenter,ou=Properties," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: cn=vc1,ou=VirtualCenter,ou=Properties," + L, "objectClass: pae-VirtualCenter",
            "pae-VCURL: https://127.0.0.1/sdk", "pae-VCUserName: admin", "pae-VCUserPassword: secret");
      ldap.server().add("dn: ou=Server Groups," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: ou=Servers," + L, "objectClass: organizationalUnit");
      ldap.server().add("dn: cn=pool1,ou=Server Groups," + L, "objectClass: pae-ServerPool",
            "pae-ServerPoolType: 2", "pae-VCDN: cn=vc1,ou=VirtualCenter,ou=Properties," + L,
            "pae-VmMinimumCount: 2", "pae-VmMaximumCount: 2", "pae-VmHeadroomCount: 2",
            "pae-VmNamePrefix: pool1-{n}", "pae-VmTemplateName: /dc1/vm/gold", "pae-VmPath: /dc1/vm",
            "pae-VmResourcePool: /dc1/host/cluster1/Resources", "pae-VmDataStore: /dc1/host/cluster1/ds1",
            "pae-VmNameReuseAllowed: 1");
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

   /** Like ADAM, the directory keeps a machine's pae-MemberDNOf in step with its pool's pae-MemberDN. */
   static final class MemberBackLink extends InMemoryOperationInterceptor {
      @Override
      public void processModifyResult(InMemoryInterceptedModifyResult result) {
         for (Modification m : result.getRequest().getModifications()) {
            if (result.getResult().getResultCode() == ResultCode.SUCCESS && m.getAttributeName().equalsIgnoreCase("pae-MemberDN")) {
               for (String vm : m.getValues()) {
                  try {
                     ldap.server().modify(vm, m.getModificationType() == ModificationType.ADD
                           ? new Modification(ModificationType.REPLACE, "pae-MemberDNOf", result.getRequest().getDN())
                           : new Modification(ModificationType.DELETE, "pae-MemberDNOf"));
                  } catch (LDAPException e) {
                     // the machine's entry is gone already
                  }
               }
            }
         }
      }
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
   static void stop() {
      ldap.close();
   }

   /** Waits until the condition holds; the test's timeout ends a wait that never does. */
   private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
      while (!condition.getAsBoolean()) {
         Thread.sleep(200);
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
      machine("pool1-1");
      machine("pool1-2");
      Set<String> clones = new TreeSet<>(vc.vmNames());
      clones.remove("gold");
      assertEquals(Set.of("pool1-1", "pool1-2"), clones);
   }

   @Test
   @Order(2)
   @Timeout(90)
   void machinePoweredOnRefreshedAndDeleted() throws Exception {
      VmInformation vm = machine("pool1-1");
      String moid = vm.getMoid();
      StartVmPO.doStart(driver(), vm.getPoolInformation(), vm, false, true);
      await(() -> vc.powerState(moid) == VirtualMachinePowerState.POWERED_ON && vm.isPoweredOn());

      // powered off in the VC behind the broker's back: the driver's next poll refreshes the machine
      vc.setPowerState(moid, VirtualMachinePowerState.POWERED_OFF);
      await(() -> !vm.isPoweredOn());

      PoolInformation pool = vm.getPoolInformation();
      PendingOperation.DeleteVm(driver(), pool, vm, true);
      await(() -> vc.vm(moid) == null && !pool.getVms().contains(vm));
   }

   @Test
   @Order(3)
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
}
