/*
 * Drives VmController25 against a VimStandIn server that holds one template VM named gold. Each
 * test builds controllers from an inventory path, or from a moid and a path after a clone. It then
 * clones, powers on, resets, reconfigures or destroys the machine, and checks either the server's
 * own view or the type of VmException25 thrown. The connection is created under VC_DN before each
 * test, and tear-down exits that instance and clears the port factory again.
 */
package com.solbevo.vdi.vcsupport25;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vim25hic.VirtualMachinePowerState;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A machine cloned, powered on, refreshed (reset), reconfigured and deleted through the
 * controller's VC connection, against the stand-in server.
 */
class VmController25Test {

   private static final String VC_DN = "cn=vc1,ou=virtualcenter,ou=properties,dc=vdi,dc=example,dc=int";

   private VimStandIn vc;
   private ServiceConnection25 conn;

   @BeforeEach
   void connect() throws Exception {
      // install() returns the same VimStandIn, which is kept in vc so the tests can read its power
      // states, extra config and VMs directly.
      vc = new VimStandIn().install();
      vc.addVm("gold");
      conn = ServiceConnection25.createInstanceOrFail(VC_DN, "admin", "secret", "https://127.0.0.1/sdk");
   }

   @AfterEach
   void disconnect() {
      ServiceConnection25.exitInstance(VC_DN);
      ServiceConnection25.setVimPortFactory(null);
   }

   @Test
   void machinePoweredOnRefreshedAndDeleted() throws Exception {
      VmController25 template = new VmController25("/dc1/vm/gold", conn);
      // cloneVm starts the clone into folder /dc1/vm under the cluster's Resources pool on
      // datastore-1, with the remaining arguments null or false; waitForCloneTaskToFinish then
      // waits for it and returns the new machine's moid.
      String moid = template.waitForCloneTaskToFinish(
            template.cloneVm("pool1-1", "/dc1/vm", "/dc1/host/cluster1/Resources", null, "datastore-1", null, null,
                  false, null, null), "pool1-1");

      // This second controller is built from the returned moid and the clone's path, so it
      // addresses the clone rather than the template.
      VmController25 vm = new VmController25(moid, "/dc1/vm/pool1-1", conn);
      vm.start(true);
      assertEquals(VirtualMachinePowerState.POWERED_ON, vc.powerState(moid));
      vm.reset(true);
      // In Java source cn\\= is the text cn\=, and the assertion expects that escaped equals sign
      // back from the server unchanged.
      vm.setExtraConfig(Collections.singletonMap("machine.id", "vdi.broker.itemDn=cn\\=pool1-1"), null);
      assertEquals("vdi.broker.itemDn=cn\\=pool1-1", vc.extraConfig(moid, "machine.id"));

      // After destroy the server has no VM under the moid, and resolving the old path fails with
      // NotFound instead of returning a reference.
      vm.destroyVm(true);
      assertNull(vc.vm(moid));
      assertThrows(VmException25.NotFound.class, () -> new VmController25("/dc1/vm/pool1-1", conn).getReference());
   }

   @Test
   void failedPowerOnReportsTheFaultKind() throws Exception {
      // The server is told to fail the template's power-on task, and afterwards the machine must
      // still report powered off.
      vc.failPowerOnOf("gold");
      VmController25 vm = new VmController25("/dc1/vm/gold", conn);
      // The task's fault decides the exception type, so the controller can retry on another host.
      assertThrows(VmGraphicsResourceException25.class, () -> vm.start(true));
      assertEquals(VirtualMachinePowerState.POWERED_OFF, vm.getPowerState());
   }

   @Test
   void cloneOntoAnExistingNameFails() throws Exception {
      VmController25 template = new VmController25("/dc1/vm/gold", conn);
      // Cloning under the template's own name gold must fail somewhere in the clone-and-wait pair
      // with a VmException25 whose message contains "exists".
      VmException25 e = assertThrows(VmException25.class, () -> template.waitForCloneTaskToFinish(
            template.cloneVm("gold", "/dc1/vm", null, null, "datastore-1", null, null, false, null, null), "gold"));
      assertEquals(true, e.getMessage().contains("exists"));
   }

   @Test
   void cloneOntoAMissingStorageClusterFails() throws Exception {
      VmController25 template = new VmController25("/dc1/vm/gold", conn);
      // A storage-cluster path /dc1/datastore/pod1 is given in place of a datastore, and cloneVm
      // itself, with no wait call, throws NotFound.
      assertThrows(VmException25.NotFound.class, () -> template.cloneVm("pool1-2", "/dc1/vm", null, null, null, null,
            null, false, "/dc1/datastore/pod1", null));
   }
}
