/*
 * Takes one VM entry, "vm-1", through its whole life in the directory that AdamTestSupport starts.
 * The steps are create, a refused second create, reads by DN, id and path, an update of the
 * scheduled-operation fields, marking for delete and delete. Each step works on the entry that the
 * step before it left, so their order matters.
 */
package com.solbevo.vdi.adamwrapper.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperation;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationPolicy;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationStatus;
import com.solbevo.vdi.adamwrapper.objects.VM;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdamVMManagerTest {

    @BeforeAll
    static void startDirectory() throws Exception {
        AdamTestSupport.start();
    }

    @Test
    void machineIsCreatedReadChangedAndDeleted() throws Exception {
        AdamVMManager machines = AdamVMManager.getInstance();
        // The try-with-resources block closes the context even when an assertion fails partway
        // through.
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            VM vm = new VM("vm-1", "desktop one");
            vm.setVmPath("/dc/vm/Sales/desk-1");
            vm.setState(VM.VmState.CLONING);
            vm.setNameValuePairSettings(Map.of("OPERATION_TYPE", "clone"));
            machines.create(ctx, vm);
            // Creating the same VM a second time must throw rather than overwrite the entry just
            // made.
            assertThrows(ADAMObjectAlreadyExistsException.class, () -> machines.create(ctx, vm));

            // The DN is looked up from the id and the entry is then read by that DN, so both
            // lookups are covered.
            VM read = machines.getByDN(ctx, machines.getDN(ctx, "vm-1"));
            assertEquals(VM.VmState.CLONING, read.getState());
            assertEquals("clone", read.getNameValuePairSettings().get("OPERATION_TYPE"));
            // The first match by path must be vm-1, which assumes no other entry in the directory
            // holds that path.
            assertEquals("vm-1", machines.getVMsByPath(ctx, "/dc/vm/Sales/desk-1").get(0).getId());

            Date when = new Date(1_700_000_000_000L);
            read.setSviPendingOperation(SviOperation.refresh);
            read.setSviPendingOperationPolicy(SviOperationPolicy.nextLogoff);
            read.setSviOperationStatus(SviOperationStatus.scheduled);
            read.setSviOperationSchedule(when);
            // Writing null settings is expected to read back as an empty map, not null, as checked
            // below.
            read.setNameValuePairSettings(null);
            machines.update(ctx, read);
            // The entry is read again by id so the checks see stored values, not the object still
            // in memory.
            read = machines.getById(ctx, "vm-1");
            assertEquals(SviOperation.refresh, read.getSviPendingOperation());
            assertEquals(when, read.getSviOperationSchedule());
            assertTrue(read.getNameValuePairSettings().isEmpty());

            // Marking for delete only changes the state to DELETING; delete then removes the
            // entry, after which getById gives null.
            machines.markVMForDelete(ctx, "vm-1");
            assertEquals(VM.VmState.DELETING, machines.getById(ctx, "vm-1").getState());
            machines.delete(ctx, "vm-1");
            assertNull(machines.getById(ctx, "vm-1"));
        }
    }
}
