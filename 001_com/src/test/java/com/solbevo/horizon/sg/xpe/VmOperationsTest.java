/*
 * Drives VM clone, power-on and delete through the Nutanix library against the local Prism server
 * from XpeTestSupport, then checks Prism's stored entities directly. Each operation returns a
 * started TaskInfo at once. Its final TaskInfo later reaches the Callbacks object given to
 * getVMOperationsInterface, and await matches the two by task id. The first test depends on this
 * order: the VM must exist before it is powered on and deleted.
 */
package com.solbevo.horizon.sg.xpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.VMOperationsImpl;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import org.junit.jupiter.api.Test;

class VmOperationsTest {

    @Test
    void cloneJoinsThePoolThenPowersOnAndIsDeleted() throws Exception {
        // The same Callbacks instance must be passed to getVMOperationsInterface, since only tasks
        // reported through its accept can be awaited.
        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        VMOperationsImpl vms = XpeTestSupport.connect().getVMOperationsInterface(callbacks);
        VmTemplateNutanix pool = XpeTestSupport.template("pool-vm");
        VmInfo desktop = new VmInfo();
        desktop.setComputerName("desk-001");

        // await returns null after about 120 s without a result; the next line would then fail
        // with a NullPointerException rather than an assertion.
        TaskInfo cloned = callbacks.await(vms.clone(pool, desktop));
        assertEquals(TaskInfo.Status.SUCCESS, cloned.getStatus(), cloned.getMessage());
        ObjectNode vm = XpeTestSupport.find("vms", "name", "desk-001");
        assertNotNull(vm);
        // The template asks for 8192 MiB; shifting by 20 bits gives 8192 × 1,048,576 =
        // 8,589,934,592 bytes.
        assertEquals(8192L << 20, vm.get("memorySizeBytes").asLong());
        // The clone is tagged with the pool's category (key = pool id, value = pool name).
        ObjectNode category = XpeTestSupport.find("categories", "key", "pool-vm");
        assertEquals("pool-vm-name", category.get("value").asText());
        // The VM counts as tagged when any of its category references carries the pool category's
        // extId.
        boolean tagged = false;
        for (JsonNode c : vm.get("categories")) {
            tagged |= c.get("extId").asText().equals(category.get("extId").asText());
        }
        assertTrue(tagged);

        assertEquals(TaskInfo.Status.SUCCESS, callbacks.await(vms.powerOn(pool, desktop)).getStatus());
        // The VM entity is looked up again, so the power state is the one Prism holds after the
        // task ended.
        assertEquals("ON", XpeTestSupport.find("vms", "name", "desk-001").get("powerState").asText());

        assertEquals(TaskInfo.Status.SUCCESS, callbacks.await(vms.delete(pool, desktop)).getStatus());
        // find returns null once no VM entity carries the name.
        assertNull(XpeTestSupport.find("vms", "name", "desk-001"));
    }

    @Test
    void powerOnOfAnUnknownVmEndsInError() throws Exception {
        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        VMOperationsImpl vms = XpeTestSupport.connect().getVMOperationsInterface(callbacks);
        VmInfo missing = new VmInfo();
        missing.setComputerName("no-such-desktop");

        // The template still points at the seeded image, cluster and subnet; only the computer
        // name matches no VM.
        TaskInfo result = callbacks.await(vms.powerOn(XpeTestSupport.template("pool-missing"), missing));
        assertEquals(TaskInfo.Status.ERROR, result.getStatus());
        assertNotNull(result.getMessage());
    }
}
