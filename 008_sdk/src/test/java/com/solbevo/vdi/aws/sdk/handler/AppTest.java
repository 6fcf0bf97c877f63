/*
 * Tests App.main and AwsSdkHandler against an AwsStandIn server on a free local port, which the
 * SDK reaches through system properties set once before any handler is built. The fixtures hold
 * one directory, image, bundle and workspace, a quota of three workspaces and four KMS keys. The
 * tests share that state: workspace counts are read at run time, created workspaces are
 * terminated, and a changed secret is restored in a finally block.
 */
package com.solbevo.vdi.aws.sdk.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.model.AwsKmsKeyInfo;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspaceCreateSpec;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.aws.AwsStandIn;

/**
 * App.main and the handler's rules against the AWS stand-in on this machine, reached through the
 * SDK's endpoint setting aws.endpointUrl.
 */
class AppTest {

    private static final String REGION = "TestLocation";
    private static AwsStandIn aws;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port, and the actual endpoint is read back from
        // endpoint().
        aws = AwsStandIn.start(0, "test", "test");
        System.setProperty("aws.endpointUrl", aws.endpoint().toString());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        // The directory partitions for the configuration cache behind the retry limit, so it does
        // not wait for the partition service.
        System.setProperty("ldap-dn", "dc=vdi,dc=test|dc=global,dc=test");
        aws.addDirectory("d-1", "corp", "corp.example");
        aws.addImage("wsi-1", "Windows image", "WINDOWS");
        aws.addBundle("wsb-1", "Standard", "wsi-1");
        aws.addWorkspace("ws-existing", "existing", "d-1", "wsb-1", "AVAILABLE");
        // Sets a limit of three workspaces, which the quota test measures against the current
        // workspace count.
        aws.addQuota("workspaces", "L-34278094", "WorkSpaces", 3);
        // Of these four keys, the KMS test expects only the enabled customer key and the AWS key
        // with alias/aws/workspaces; the disabled key and the ebs AWS key must be left out.
        aws.addKmsKey("k-customer", "CUSTOMER", true);
        aws.addKmsKey("k-workspaces", "AWS", true, "alias/aws/workspaces");
        aws.addKmsKey("k-ebs", "AWS", true, "alias/aws/ebs");
        aws.addKmsKey("k-disabled", "CUSTOMER", false);
    }

    @AfterAll
    static void stopStandIn() {
        aws.close();
    }

    /** Null keys select the SDK default credentials, here the test's system properties. */
    private static AwsSdkHandler handler() {
        return AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings(REGION, null, null));
    }

    @Test
    void appMainRunsAndTheRegionHandlerReachesTheStandIn() {
        App.main();
        assertEquals("corp.example", handler().getDirectories().get(0).directoryName);
    }

    @Test
    void quotaCheckCountsExistingWorkspacesAndFailsOpen() throws Exception {
        AwsSdkHandler handler = handler();
        // The count is read at run time because other tests add and remove workspaces; with one
        // existing workspace, asking for 2 fits the limit of 3 and asking for 3 does not.
        int existing = aws.workspaceCount();
        assertTrue(handler.canCreateAdditionalWorkspaces(3 - existing, REGION));
        assertFalse(handler.canCreateAdditionalWorkspaces(4 - existing, REGION));
        // A region without settings has no quota, so creation is allowed.
        assertTrue(handler.canCreateAdditionalWorkspaces(100, "unknown-region"));
    }

    @Test
    void onlyCustomerKeysAndTheWorkspacesAwsKeyApply() {
        List<String> ids = handler().getApplicableKmsKeys().stream().map((AwsKmsKeyInfo k) -> k.keyId)
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("k-customer", "k-workspaces"), ids);
    }

    @Test
    void createdWorkspaceIsPendingAndCanBeTerminated() throws Exception {
        AwsWorkspaceCreateSpec spec = new AwsWorkspaceCreateSpec();
        spec.directoryId = "d-1";
        spec.bundleId = "wsb-1";
        spec.poolName = "pool";
        spec.runningMode = "AUTO_STOP";
        spec.autoStopDuration = 1;
        spec.workspaceNames = List.of("pool-1");
        AwsSdkHandler handler = handler();
        AwsWorkspace created = handler.createWorkspaces(spec).get(0);
        assertEquals("PENDING", created.state);
        assertFalse(handler.terminateWorkspaces(List.of(created.workspaceId)).get(0).hasFailures);
        // A null state means AwsStandIn no longer holds the workspace after termination.
        assertEquals(null, aws.workspaceState(created.workspaceId));
    }

    @Test
    void workspacesOfEveryPageAreListed() throws Exception {
        AwsSdkHandler handler = handler();
        for (int i = 0; i < 30; i++) {
            aws.addWorkspace("ws-page-" + i, "page-" + i, "d-1", "wsb-1", "AVAILABLE");
        }
        try {
            // The handler's list must match AwsStandIn's full count, so it has to follow every
            // page the server returns.
            assertEquals(aws.workspaceCount(), handler.getWorkspaces().size());
        } finally {
            // The 30 added workspaces are terminated even on failure, so counts in other tests are
            // not shifted.
            for (int i = 0; i < 30; i++) {
                handler.terminateWorkspaces(List.of("ws-page-" + i));
            }
        }
    }

    @Test
    @Timeout(60)
    void aRefusedRequestFailsWithoutRetries() {
        // System properties are shared by the whole JVM, so the wrong secret is put back in
        // finally; the 60 second Timeout fails the test if the refused call is retried for long.
        System.setProperty("aws.secretAccessKey", "wrong");
        try {
            assertThrows(AwsSdkException.class, () -> handler().terminateWorkspaces(List.of("ws-existing")));
        } finally {
            System.setProperty("aws.secretAccessKey", "test");
        }
    }
}
