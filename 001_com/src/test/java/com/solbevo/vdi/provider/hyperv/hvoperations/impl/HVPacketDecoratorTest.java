/*
 * Checks that HVPacketDecorator's request mapping, when given a DELETE_ONE_SNAPSHOT_BY_ID context,
 * yields one operation for the single snapshot named in the request. The delete-all builder must
 * not be used, and no further operation may follow.
 */
package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationType;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVDelSnapshotPackerBuilder;

import java.util.List;

import org.junit.jupiter.api.Test;

class HVPacketDecoratorTest {

    @Test
    void deletingOneSnapshotDeletesOnlyThatSnapshot() {
        // The builder fails the test if it is ever called, so any path that deletes all snapshots
        // is caught.
        IHVDelSnapshotPackerBuilder builder = (context, vmName, vmId) -> fail("all snapshots were deleted");
        SnapshotSpec snapshot = new SnapshotSpec();
        // "cp-1" is the pid that must come back as the operation's snapshot id.
        snapshot.setPid("cp-1");
        VmSpec vm = new VmSpec();
        vm.setPid("vm-1");
        vm.setComputerName("vm");
        vm.setSnapshotSpecs(List.of(snapshot));
        DeleteVmSnapshotRequest request = new DeleteVmSnapshotRequest();
        request.setRequestId("r1");
        request.setVmSpecs(List.of(vm));

        // The method is named for deleting all snapshots, but the context's operation type is what
        // selects the one-snapshot mapping.
        HVOperationSpecs specs = new HVPacketDecorator(builder).mapDeleteAllSnapshotsRequestToOperationSpecs(
                HVOperationContext.create("r1", HVOperationType.DELETE_ONE_SNAPSHOT_BY_ID), request);

        assertNotNull(specs);
        assertEquals(HVOperationType.DELETE_ONE_SNAPSHOT_BY_ID, specs.getOperationType());
        assertEquals("cp-1", specs.getSnapshotId());
        // No further operation is chained after the single delete.
        assertFalse(specs.hasNextOperation());
    }
}
