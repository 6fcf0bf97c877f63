/*
 * Builds a request to migrate the global partition for pod1 and expects performPartitionMigration
 * to throw, since no partition manager runs in the test JVM.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The partition migration that an update of the cluster starts.
 */
class UpdateClusterVipaRequestTest {

    @Test
    void migrationFailsWhenThePartitionManagerIsNotRunning() {
        UpdateClusterVipaRequest request = new UpdateClusterVipaRequest(
                UpdateClusterVipaRequest.Message.GLOBAL_PARTITION_MIGRATE, false, VipaRequest.Target.POD, "pod1");

        assertThrows(Exception.class, () -> request.performPartitionMigration(4, Collections.emptyList()));
    }
}
