package com.solbevo.vdi.linkedmode;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CPAKeyPairUtilsTest {

    @Test
    void publishStoppedRightAfterItsStartEnds() {
        // The pod's key IDs are never synced here, so only the stop ends each publish thread.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 20; i++) {
                CPAKeyPairUtils.publishToGlobalLdap(false);
                CPAKeyPairUtils.stopPublishToGlobalLdapThread();
            }
        });
    }
}
