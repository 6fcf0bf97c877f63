/*
 * Drives the clone service from ServiceFactory through provisioning, shutdown and deletion of full
 * clones, and checks how it refuses a spec without a vCenter and how it derives provisioning
 * limits, reading each outcome back from a VimStandIn inventory. setUp installs VimStandIn, builds
 * one vCenter connection spec and initializes the service with it, and every request spec in the
 * tests carries that same spec. Request methods return an id that await polls until the request
 * reaches a final state. tearDown calls teardown on the service and passes null to
 * ServiceConnection25.setVimPortFactory.
 */
package com.solbevo.daas.cloneprep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VimStandIn;
import com.solbevo.vim25hic.VirtualMachinePowerState;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Full clones made, powered and deleted by the vCenter clone service the program loads through
 * ServiceFactory, against a stand-in vCenter.
 */
@Timeout(60)
class FullClonePrepServiceTest {
    private VimStandIn vim;
    private ClonePrepService service;
    /**
     * Built once per test and set both in the init spec and in each request spec, so requests name
     * the vCenter the service was initialized with.
     */
    private VcConfig.VcConnectionSpec vcSpec;

    @BeforeEach
    void setUp() throws Exception {
        vim = new VimStandIn().install();
        vcSpec = new VcConfig.VcConnectionSpec();
        vcSpec.vcConnId = new VcConfig.VcConnectionId();
        // A URL of its own, so no session of another test is reused.
        vcSpec.vcConnId.urlEndPoint = "https://127.0.0.1/sdk/" + UUID.randomUUID();
        vcSpec.vcConnId.userName = "admin";
        vcSpec.password = "secret";
        ClonePrepServiceInitSpec initSpec = new ClonePrepServiceInitSpec();
        initSpec.clientUUID = "cluster-1";
        initSpec.vcConnectionSpecList = List.of(vcSpec);
        // The service is taken from ServiceFactory.getInstance() and initialized before any
        // request is made; tearDown tears it down after each test.
        service = ServiceFactory.getInstance().getCloneService();
        service.initialize(initSpec);
    }

    @AfterEach
    void tearDown() {
        service.teardown();
        ServiceConnection25.setVimPortFactory(null);
    }

    /**
     * Each poll after the first passes the version from the previous answer, and the loop ends
     * once the state is neither QUEUED nor RUNNING. Any end state other than SUCCEEDED fails the
     * test, and String.valueOf gives "null" as the message when no fault is set.
     */
    private RequestProgress await(String requestId) throws Exception {
        RequestProgress progress = service.getRequestProgress(requestId, 0, 30);
        while (progress.state == RequestProgress.RequestProgressState.QUEUED
                || progress.state == RequestProgress.RequestProgressState.RUNNING) {
            progress = service.getRequestProgress(requestId, progress.version, 30);
        }
        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, progress.state, String.valueOf(progress.fault));
        return progress;
    }

    @Test
    void provisionShutdownDelete() throws Exception {
        String master = vim.addVm("master");
        CloneProvisioningSpec provSpec = new CloneProvisioningSpec();
        provSpec.vcConnSpec = vcSpec;
        provSpec.masterVmSpec = new SourceTemplateSpec();
        provSpec.masterVmSpec.vmMoId = master;
        // With activate set, the clones come up powered on while the master stays powered off, as
        // the asserts after provisioning check.
        provSpec.activate = true;
        // The UUIDs are kept because the delete spec later names the clones by UUID alone, without
        // moids.
        String[] uuids = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
        provSpec.singleCloneSpecs = new SingleCloneCreationSpec[2];
        for (int i = 0; i < 2; i++) {
            provSpec.singleCloneSpecs[i] = new SingleCloneCreationSpec();
            provSpec.singleCloneSpecs[i].cloneName = "desk-" + i;
            provSpec.singleCloneSpecs[i].cloneUUID = uuids[i];
        }
        RequestProgress made = await(service.provisionClones(provSpec, null));
        assertEquals(Set.of("master", "desk-0", "desk-1"), vim.vmNames());
        // The finished progress carries a context for each clone; the moid in cloneProgress[0] is
        // used below to address one clone.
        String moid0 = made.cloneProgress[0].cloneContext.provisionCloneCxt.moid;
        assertEquals(VirtualMachinePowerState.POWERED_ON, vim.powerState(moid0));
        assertEquals(VirtualMachinePowerState.POWERED_OFF, vim.powerState(master));

        CloneActivationSpec shutdown = new CloneActivationSpec();
        shutdown.vcConnSpec = vcSpec;
        // Shutdown addresses clones by moid, unlike the delete below.
        shutdown.cloneMoIds = new String[] { moid0 };
        await(service.shutdownClones(shutdown, null));
        assertEquals(VirtualMachinePowerState.POWERED_OFF, vim.powerState(moid0));

        // Named by clone UUID only, as the desktop controller does; desk-1 is still on.
        CloneDeleteSpec deleteSpec = new CloneDeleteSpec();
        deleteSpec.vcConnSpec = vcSpec;
        deleteSpec.cloneUUIDs = uuids;
        await(service.deleteClones(deleteSpec, null));
        assertEquals(Set.of("master"), vim.vmNames());
        // Deleting again: clones that are gone count as deleted.
        await(service.deleteClones(deleteSpec, null));
    }

    @Test
    void invalidSpecRefusedAndLimitsFollowClusterSize() throws Exception {
        CloneProvisioningSpec noVc = new CloneProvisioningSpec();
        noVc.masterVmSpec = new SourceTemplateSpec();
        noVc.masterVmSpec.vmMoId = vim.addVm("master");
        noVc.singleCloneSpecs = new SingleCloneCreationSpec[] { new SingleCloneCreationSpec() };
        // Without vcConnSpec, provisionClones throws at once instead of returning a request id,
        // and the unchanged inventory shows that no clone was made.
        ClonePrepInvalidParamFault fault = assertThrows(ClonePrepInvalidParamFault.class,
                () -> service.provisionClones(noVc, null));
        assertEquals(Set.of("master"), vim.vmNames(), fault.getMessage());

        ProvisioningLimitsSpec limits = new ProvisioningLimitsSpec();
        limits.vcConnectionSpec = vcSpec;
        limits.baselineClusterSize = 4;
        limits.maxVCProvLimit = 20;
        limits.minClusterProvLimit = 2;
        // Chained assignments give CPU and memory the same low and high thresholds.
        limits.cpuThresholdLo = limits.memThresholdLo = 75;
        limits.cpuThresholdHi = limits.memThresholdHi = 96;
        // One host of a baseline of four, idle: a quarter of the vCenter's limit.
        assertEquals(Map.of("domain-c1", 5), service.getProvisionLimits(limits));
        limits.baselineClusterSize = 0;
        // With a baseline of zero, the call returns an empty map rather than throwing.
        assertEquals(Map.of(), service.getProvisionLimits(limits));
    }
}
