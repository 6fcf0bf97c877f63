/*
 * Feeds one machine's tracker object a set of directory attributes through its LDAP update path
 * and checks that each getter reports the value read. Two smaller tests cover the shared LDAP
 * notification executor, whose thread count is changed after it exists, and a timer handler that
 * is run after being cancelled.
 */
package com.solbevo.vdi.desktoptracker;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;

import java.util.List;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

/**
 * A machine's directory entry, read on an LDAP update, is what its getters report.
 */
class VmInformationLdapTest {

   @Test
   @org.junit.jupiter.api.Timeout(120)
   void ldapUpdateReachesTheGetters() throws Exception {
      try (InMemoryLdap ldap = new InMemoryLdap()) {
         new PoolManager("node1").startupPendingOpControllers();
         DesktopTracker tracker = DesktopTracker.getInstance();
         VmInformation vm = new VmInformation(tracker, "cn=vm1,ou=servers," + InMemoryLdap.LOCAL);
         PoolInformation pool = new PoolInformation(tracker, "cn=pool1,ou=server groups," + InMemoryLdap.LOCAL);
         vm.setPoolInformation(pool);
         // Passing true makes attribute IDs case-insensitive, as LDAP attribute names are.
         BasicAttributes attrs = new BasicAttributes(true);
         attrs.put("pae-VmState", "READY");
         attrs.put("pae-MemberDNOf", pool.getItemDn());
         attrs.put("pae-VmPath", "/dc1/vm/vm1");
         attrs.put("pae-VmTemplateName", "tmpl1");
         attrs.put("pae-VmCreated", "2026-12-01");
         attrs.put("pae-VmCloneError", "no space");
         // Stored as the text "42" and read back as the long 42, so the getter parses it.
         attrs.put("pae-VmCloneErrorTime", "42");
         attrs.put("pae-PreProvisionedDataDiskDN", "cn=disk1");
         attrs.put("pae-VMInitialSnapshotMOID", "snapshot-7");
         // The two flags use different true forms, "1" and "TRUE", and both must read as true.
         attrs.put("pae-DirtyForNewSessions", "1");
         attrs.put("pae-RecoveryFailed", "TRUE");
         // A single-valued attribute reads back as a one-element list.
         attrs.put("pae-ThinAppMSIPackageEntitled", "cn=app1");
         vm.onLdapUpdate(attrs);

         assertEquals("tmpl1", vm.getVmTemplateName());
         assertEquals("2026-12-01", vm.getVmCreated());
         assertEquals("no space", vm.getVmCloneError());
         assertEquals(42L, vm.getVmCloneErrorTime());
         assertEquals("cn=disk1", vm.getPreProvisionedDataDiskDn());
         assertEquals("snapshot-7", vm.getVmInitialSnapshotMoid());
         assertTrue(vm.isDirtyForNewSessions());
         assertTrue(vm.isRecoveryFailed());
         assertEquals(List.of("cn=app1"), vm.getAppsEntitled());
      }
   }

   @Test
   void raisedNotificationThreadCountResizesTheLivePool() {
      // The executor is fetched once before the count changes, so the assertion checks the pool
      // already in use, with the count given as text and read back as a core size of 60.
      MachineInformation.getLdapNotificationUpdateExecutor(true);
      MachineInformation.setLdapNotificationUpdateExecutorThreadCount("60");
      assertEquals(60, MachineInformation.getLdapNotificationUpdateExecutor(false).getCorePoolSize());
   }

   @Test
   void timerTickAfterCancelDoesNotThrow() {
      // Built with a null first argument, then cancelled; a later tick must still return without
      // throwing.
      VmInfoTimerHandler handler = new VmInfoTimerHandler(null, "AlwaysOn");
      handler.cancel();
      assertDoesNotThrow(handler::run);
   }
}
