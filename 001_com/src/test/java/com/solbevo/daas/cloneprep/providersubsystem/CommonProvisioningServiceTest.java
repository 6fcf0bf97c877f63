/*
 * Drives each job of the provisioning service through its public API and checks the outcome on
 * both sides: the in-memory provider's VMs and the in-memory LDAP directory. setUp registers the
 * provider under its connection config so the service's factory returns it, starts the callback
 * timeout handler and initializes the service with the directory as domain controller. Each job
 * call returns a request id, and waitFor polls progress until the request leaves QUEUED and
 * RUNNING. Tests use distinct clone names because the provider, directory and service are shared
 * by all of them.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.daas.cloneprep.config.PublicConfigKey;
import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.ProviderType;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestType;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.generic.CpeProgressHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Common Provisioning Engine against an in-memory provider, with an in-memory
 * directory as the domain controller.
 */
class CommonProvisioningServiceTest {
    private static final String DOMAIN_DN = "DC=example,DC=com";
    private static InMemoryDirectoryServer ldap;
    private static InMemoryProviderConnection provider;
    private static ProviderConfig.ProviderConnectionSpec connSpec;
    private static CommonProvisioningService service;

    @BeforeAll
    static void setUp() throws Exception {
        // The admin DN and password here are the credentials ad() hands to the service.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(DOMAIN_DN);
        config.addAdditionalBindCredentials("CN=admin," + DOMAIN_DN, "secret");
        // No schema, so computer entries and unicodePwd are stored without schema checks.
        config.setSchema(null);
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: " + DOMAIN_DN, "objectClass: domain", "dc: example");
        // OU=VDI is the container ad() names in relative form; computer accounts are expected
        // under it.
        ldap.add("dn: OU=VDI," + DOMAIN_DN, "objectClass: organizationalUnit", "ou: VDI");
        ldap.startListening();

        connSpec = new ProviderConfig.ProviderConnectionSpec();
        connSpec.providerType = ProviderType.Generic_Provider;
        connSpec.providerConnId = new ProviderConfig.ProviderConnectionId();
        // The endpoint set here is what the provider's getServiceUrl returns.
        connSpec.providerConnId.uuid = "cp-1";
        connSpec.providerConnId.urlEndPoint = "https://provider.test";
        provider = new InMemoryProviderConnection(connSpec);
        // The factory hands out this connection instead of creating one for the spec.
        ProviderConnectionFactory.providerConnMap.put(new ProviderConnectionConfig(connSpec), provider);
        // Started before the service is initialized.
        CallbackTimeoutHandler.getInstance().start();

        CpeInitSpec initSpec = new CpeInitSpec();
        initSpec.clientUUID = "cluster-1";
        initSpec.providerConnSpecList = List.of(connSpec);
        // The only domain controller is the local directory; the refresh test expects its host
        // name, localhost, as the preferred DC.
        initSpec.initMap = Map.of(PublicConfigKey.AD_DOMAIN_CONTROLLERS.name(), "localhost:" + ldap.getListenPort());
        service = ServiceFactory.getInstance().getCommonProvisioningService();
        service.initialize(initSpec);
    }

    @AfterAll
    static void tearDown() {
        // Service first, then the directory it talks to.
        service.teardown();
        ldap.shutDown(true);
    }

    /**
     * Long-polls progress, passing back the last version seen each time; a timeout fault just
     * repeats the poll. Returns the first report whose state is neither RUNNING nor QUEUED, or
     * after 60 seconds the last report received, which is null if none arrived and may still be
     * RUNNING.
     */
    private static RequestProgress waitFor(String requestId) throws Exception {
        RequestProgress progress = null;
        int version = 0;
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                progress = service.getRequestProgress(requestId, version, 5);
                version = progress.version;
            } catch (ClonePrepProgressTimeoutFault e) {
                continue;
            }
            if (progress.state != RequestProgress.RequestProgressState.RUNNING
                    && progress.state != RequestProgress.RequestProgressState.QUEUED) {
                break;
            }
        }
        return progress;
    }

    /**
     * Only id and name are set; the container names the provider sees, PoolVMs and InternalVMs,
     * are filled in by the service, since cloneVM reads templateSpec.vmContainerName.
     */
    private static TemplateSpec pool() {
        TemplateSpec pool = new TemplateSpec();
        pool.id = "pool-1";
        pool.name = "Pool1";
        return pool;
    }

    private static AdConfig.AdConnectionSpec ad() {
        AdConfig.AdConnectionSpec ad = new AdConfig.AdConnectionSpec();
        ad.adConnId = new AdConfig.AdConnectionId();
        ad.adConnId.fqdn = "example.com";
        // The bind DN and password match the extra credentials registered in setUp; containerPath
        // is relative to DC=example,DC=com.
        ad.adConnId.userName = "CN=admin," + DOMAIN_DN;
        ad.password = "secret";
        ad.containerPath = "OU=VDI";
        return ad;
    }

    /**
     * One clone whose UUID is "uuid-" plus its name, from the master "golden"; returns the final
     * progress whatever its state.
     */
    private static RequestProgress provision(String cloneName) throws Exception {
        CloneProvisioningSpec spec = new CloneProvisioningSpec();
        spec.providerConnSpec = connSpec;
        spec.masterVmSpec = new SourceTemplateSpec();
        spec.masterVmSpec.vmName = "golden";
        spec.masterVmSpec.vmUUID = "master-1";
        spec.templateSpec = pool();
        SingleCloneCreationSpec clone = new SingleCloneCreationSpec();
        clone.cloneName = cloneName;
        clone.cloneUUID = "uuid-" + cloneName;
        spec.singleCloneSpecs = new SingleCloneCreationSpec[] {clone};
        return waitFor(service.provisionClones(spec, null));
    }

    /**
     * Clone reference for refresh and delete; the guest computer name equals the clone name, which
     * is also the CN of its computer account under OU=VDI.
     */
    private static SingleCloneSpec clone(String cloneName) {
        SingleCloneSpec clone = new SingleCloneSpec();
        clone.cloneName = cloneName;
        clone.cloneUUID = "uuid-" + cloneName;
        clone.guestComputerName = cloneName;
        return clone;
    }

    @Test
    void provisionCreatesClonePowersItOnAndReportsItsContext() throws Exception {
        // No AD spec is given, so the clone context carries no AD context.
        RequestProgress progress = provision("c-prov");

        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, progress.state);
        InMemoryProviderConnection.Vm vm = provider.findByName("c-prov");
        assertEquals(VmInfo.PowerState.ON, vm.powerState);
        // The pool's VM container as filled in by the service.
        assertEquals("PoolVMs", vm.container);
        CloneProgress cloneProgress = progress.cloneProgress[0];
        assertEquals(CloneProgress.CloneProgressState.SUCCEEDED, cloneProgress.status);
        // The moid is the one cloneVM passed to onSuccess.
        assertEquals(vm.moid, cloneProgress.cloneContext.provisionCloneCxt.moid);
        // The MAC comes from the provider's getVMInfo.
        assertNotNull(cloneProgress.cloneContext.provisionCloneCxt.networks[0].mac);
        assertNull(cloneProgress.cloneContext.provisionCloneCxt.adContext);
    }

    @Test
    void powerOffThenOnChangesThePowerStateOfTheClones() throws Exception {
        provision("c-pow");
        ClonePowerSpec powerSpec = new ClonePowerSpec();
        powerSpec.providerConnSpec = connSpec;
        powerSpec.templateSpec = pool();
        // The clone is named by UUID and name only; the provider reads singleCloneSpecs, so the
        // service builds those from these arrays.
        powerSpec.cloneUUIDs = new String[] {"uuid-c-pow"};
        powerSpec.cloneNames = new String[] {"c-pow"};

        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, waitFor(service.powerOffClones(powerSpec, null)).state);
        assertEquals(VmInfo.PowerState.OFF, provider.findByName("c-pow").powerState);
        // The power-off left singleCloneSpecs filled in; clearing it makes the power-on start from
        // the UUIDs and names just as the power-off did.
        powerSpec.singleCloneSpecs = null;
        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, waitFor(service.powerOnClones(powerSpec, null)).state);
        assertEquals(VmInfo.PowerState.ON, provider.findByName("c-pow").powerState);
    }

    @Test
    void refreshRevertsCloneToItsSnapshotAndResetsItsComputerAccount() throws Exception {
        provision("c-ref");
        InMemoryProviderConnection.Vm vm = provider.findByName("c-ref");
        // Added straight to the VM, since revertSnapshot fails with ENTITY_NOT_FOUND for a
        // snapshot the VM lacks.
        vm.snapshots.add("snapshot-base");
        CloneRefreshSpec refreshSpec = new CloneRefreshSpec();
        refreshSpec.providerConnSpec = connSpec;
        refreshSpec.templateSpec = pool();
        refreshSpec.adSpec = ad();
        refreshSpec.cloneSpecs = new SingleCloneSpec[] {clone("c-ref")};
        refreshSpec.cloneSpecs[0].snapshotSpec = new VmResourceInfo.VmSnapshotSpec();
        refreshSpec.cloneSpecs[0].snapshotSpec.snapshotMoid = "snapshot-base";

        RequestProgress progress = waitFor(service.refreshClones(refreshSpec, null));

        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, progress.state);
        // revertSnapshot records the target but leaves power alone, so the ON state checked next
        // comes from a separate power operation in the refresh.
        assertEquals("snapshot-base", vm.revertedTo);
        assertEquals(VmInfo.PowerState.ON, vm.powerState);
        CloneProgress.CloneContext.AdContext adContext = progress.cloneProgress[0].cloneContext.refreshCloneContext.adContext;
        assertEquals("localhost", adContext.preferredDcName);
        // The refresh reports a 120-character machine password, and the computer account below
        // ends up with a unicodePwd.
        assertEquals(120, adContext.machinePassword.length());
        assertNotNull(ldap.getEntry("CN=c-ref,OU=VDI," + DOMAIN_DN).getAttribute("unicodePwd"));
    }

    @Test
    void deleteRemovesCloneItsSnapshotsAndItsComputerAccount() throws Exception {
        provision("c-del");
        // The computer account exists before the delete so its removal can be checked.
        ldap.add("dn: CN=c-del,OU=VDI," + DOMAIN_DN, "objectClass: computer", "sAMAccountName: C-DEL$");
        CloneDeleteSpec deleteSpec = new CloneDeleteSpec();
        deleteSpec.providerConnSpec = connSpec;
        deleteSpec.templateSpec = pool();
        deleteSpec.adConnSpec = ad();
        deleteSpec.singleCloneSpecs = new SingleCloneSpec[] {clone("c-del")};

        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, waitFor(service.deleteClones(deleteSpec, null)).state);
        // findByName returns null once deleteVM has taken the VM out of the map.
        assertNull(provider.findByName("c-del"));
        assertNull(ldap.getEntry("CN=c-del,OU=VDI," + DOMAIN_DN));
    }

    @Test
    void primeBuildsInternalTemplateAndSnapshotsIt() throws Exception {
        ResourcePrimingSpec primeSpec = new ResourcePrimingSpec();
        primeSpec.providerConnSpec = connSpec;
        primeSpec.templateSpec = pool();
        primeSpec.masterVmSpec = new SourceTemplateSpec();
        primeSpec.masterVmSpec.vmName = "golden";
        // Name and UUID of the internal template the priming job creates.
        primeSpec.itMachineName = "it-pool1";
        primeSpec.itMachineUUID = "uuid-it-pool1";
        // A single default compute override.
        primeSpec.computeOrideSpecs = new ComputeOverrideSpec[] {new ComputeOverrideSpec()};

        RequestProgress progress = waitFor(service.primeResources(primeSpec, null));

        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED, progress.state);
        InMemoryProviderConnection.Vm it = provider.findByName("it-pool1");
        // The internal template sits in InternalVMs, where powerOnVM leaves the guest off at once,
        // so its customization appears finished.
        assertEquals("InternalVMs", it.container);
        // Exactly one snapshot, taken by the priming job.
        assertEquals(1, it.snapshots.size());
        // The job created both containers.
        assertTrue(provider.containers.containsAll(List.of("InternalVMs", "PoolVMs")));
        assertEquals(PrimeResourcesProgress.ResourceProgressState.SUCCEEDED,
                progress.primeResourcesProgress.resourceProgressState);
        // The reported internal template is the VM found above.
        assertEquals(it.moid, progress.primeResourcesProgress.resourceContext.internalTemplateMoid);
    }

    @Test
    void providerFailureFailsTheRequestWithItsFault() throws Exception {
        // failingClones is never cleared, but it refuses only a clone named c-fail.
        provider.failingClones.add("c-fail");

        RequestProgress progress = provision("c-fail");

        assertEquals(RequestProgress.RequestProgressState.FAILED, progress.state);
        // The provider's message reaches the request fault; the message is also the assertion's
        // failure text.
        assertTrue(progress.fault.message.contains("Out of capacity for c-fail"), progress.fault.message);
        assertEquals(CloneProgress.CloneProgressState.FAILED, progress.cloneProgress[0].status);
        // cloneVM throws before storing anything, so no VM exists.
        assertNull(provider.findByName("c-fail"));
    }

    @Test
    void specWithoutClonesIsRejected() {
        // No singleCloneSpecs at all: the call itself throws, before any request id is returned.
        CloneProvisioningSpec spec = new CloneProvisioningSpec();
        spec.providerConnSpec = connSpec;
        spec.masterVmSpec = new SourceTemplateSpec();
        spec.templateSpec = pool();

        ClonePrepInvalidParamFault fault = assertThrows(ClonePrepInvalidParamFault.class,
                () -> service.provisionClones(spec, null));
        // The fault names the missing field.
        assertEquals("singleCloneSpecs", fault.getParamName());
    }

    @Test
    void finalizeSpecWithoutClonesNamesSingleCloneSpecs() {
        CloneFinalizeSpec spec = new CloneFinalizeSpec();
        spec.providerConnSpec = connSpec;
        spec.templateSpec = pool();

        ClonePrepInvalidParamFault fault = assertThrows(ClonePrepInvalidParamFault.class,
                () -> service.finalizeClones(spec, null));
        assertEquals("singleCloneSpecs", fault.getParamName());
    }

    /** The broker's wait on a provision whose progress reports carry no clone entry. */
    @Test
    void brokerWaitTakesProgressWithoutCloneEntry() throws Exception {
        // Two reports handed out in order: a RUNNING one with an empty cloneProgress array, then a
        // SUCCEEDED one whose array holds a single null entry.
        RequestProgress running = new RequestProgress();
        running.requestType = RequestType.PROVISION;
        running.state = RequestProgress.RequestProgressState.RUNNING;
        running.version = 1;
        running.cloneProgress = new CloneProgress[0];
        RequestProgress done = new RequestProgress();
        done.requestType = RequestType.PROVISION;
        done.state = RequestProgress.RequestProgressState.SUCCEEDED;
        done.version = 2;
        done.cloneProgress = new CloneProgress[1];
        Iterator<RequestProgress> reports = List.of(running, done).iterator();
        // A proxy whose every method, whatever its name or arguments, returns the next report; a
        // third call would throw NoSuchElementException from the iterator.
        CommonProvisioningService cpe = (CommonProvisioningService) Proxy.newProxyInstance(
                CommonProvisioningService.class.getClassLoader(), new Class<?>[] {CommonProvisioningService.class},
                (p, m, a) -> reports.next());
        // Passes only if the wait gets past the RUNNING report without a clone entry and returns
        // the SUCCEEDED one.
        assertEquals(RequestProgress.RequestProgressState.SUCCEEDED,
                CpeProgressHandler.waitForVmRequestToComplete(cpe, "r-1", null, 60_000, 1, false).state);
    }
}
