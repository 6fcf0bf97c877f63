/*
 * Exercises the OpenShift provider end to end through ProviderRegistry against an OpenshiftStandIn
 * cluster reached over TLS on localhost. Each test gets a fresh cluster holding two VMs in
 * namespace vdi and a random client id. Each then obtains its client through client(password),
 * which passes username and password settings with the cluster's trust manager. The tests cover
 * discovery, three clone cases that inspect the VM the cluster then stores, capability detection
 * from the cluster's API groups, and refusal of bad credentials. After each test the registry
 * client is closed, then the cluster.
 */
package com.solbevo.vdi.provider.openshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderResourceInfo;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.GoldenImageSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;
import com.solbevo.vdi.provider.api.util.ProviderConstants;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The OpenShift provider, found through the registry, against a stand-in cluster on localhost.
 */
class OpenshiftProviderTest {
    /**
     * A single shared registry instance, so a client stays registered across tests unless stop
     * closes it under this test's id.
     */
    private final ProviderRegistry registry = ProviderRegistry.getInstance();
    private OpenshiftStandIn cluster;
    /**
     * Random for each test, so one test's client id never matches another's entry in the shared
     * registry.
     */
    private String uuid;

    @BeforeEach
    void start() throws Exception {
        cluster = new OpenshiftStandIn("admin", "secret");
        // Only golden carries this label, so a label-filtered listing must return it and leave out
        // other.
        cluster.addVm("vdi", "golden", Map.of("horizon-golden-image", "true"));
        cluster.addVm("vdi", "other", Map.of());
        uuid = "openshift-" + UUID.randomUUID();
    }

    @AfterEach
    void stop() {
        registry.closeClient(uuid);
        cluster.close();
    }

    private ProviderClient client(String password) {
        // Builds the settings from hostname, port, username and a password read through a
        // supplier, and passes the cluster's trust manager so TLS accepts its certificate. A wrong
        // password is expected to fail right here, in getOrCreateClient.
        return registry.getOrCreateClient(new ProviderSettings(uuid, ProviderType.OPENSHIFT, AuthType.USERNAME_PASSWORD,
                List.of(new PrimitiveValue<>("hostname", "localhost"), new PrimitiveValue<>("port", cluster.port()),
                        new PrimitiveValue<>("username", "admin"), new SecretValue("password", () -> password)),
                cluster.trustManager()));
    }

    @Test
    void discoveryListsNamespacesAndLabelledGoldenImages() {
        var discovery = client("secret").operations().discovery();

        // A null query lists the namespaces unfiltered; the expected result is exactly vdi, the
        // namespace both VMs were added to.
        assertEquals(List.of("vdi"), discovery.listWorkloadContainers(null).getItems().stream()
                .map(ProviderResourceInfo::getName).toList());
        // Restricts the listing to namespace vdi and turns on label filtering; golden passes, and
        // other, added with no labels, is dropped.
        var query = ResourceQuery.of().addCondition(ProviderConstants.WORKLOAD_CONTAINER_NAME, Operator.EQ, "vdi")
                .addCondition("filterByLabel", Operator.EQ, "true").build();
        assertEquals(List.of("golden"), discovery.listGoldenImages(query).getItems().stream()
                .map(ProviderResourceInfo::getName).toList());
    }

    @Test
    void cloneFromAGoldenImageSnapshotCreatesTheVm() throws Exception {
        // The snapshot is of golden, and the request names it through SnapshotSpec, so the clone
        // points at a snapshot that exists in the cluster.
        cluster.addSnapshot("vdi", "horizon-base-snapshot-1", "golden");
        SnapshotSpec snapshot = new SnapshotSpec();
        snapshot.setName("horizon-base-snapshot-1");
        GoldenImageSpec image = new GoldenImageSpec();
        image.setName("golden");
        image.setSnapshotSpec(snapshot);
        CloneSpec cloneSpec = new CloneSpec();
        cloneSpec.setGoldenImageSpec(image);
        WorkloadContainerSpec namespace = new WorkloadContainerSpec();
        namespace.setName("vdi");
        VmSpec target = new VmSpec();
        target.setName("desktop-1");
        CloneVmRequest request = new CloneVmRequest();
        request.setRequestId("clone-desktop-1");
        request.setWorkloadContainerSpec(namespace);
        request.setVmSpecs(List.of(target));
        request.setCloneSpec(cloneSpec);
        // Set here and in the CPU test, while the chosen-network test leaves it unset and passes a
        // NetworkSpec instead.
        request.setUseGoldenImageNetwork(true);

        // clone hands back an outcome to wait on; waiting at most 60 seconds makes a hung
        // operation fail with a timeout instead of stalling the test.
        var outcome = client("secret").operations().vmOperations().clone(request).getOutcome().get(60, TimeUnit.SECONDS);

        assertEquals(OperationStatus.SUCCEEDED, outcome.getStatus());
        // Besides the status, the VM desktop-1 must now be stored in the cluster under the
        // requested name.
        assertNotNull(cluster.get("vdi", "virtualmachines", "desktop-1"));
    }

    @Test
    void cloneOnChosenNetworksKeepsThePodNetwork() throws Exception {
        cluster.addSnapshot("vdi", "horizon-base-snapshot-1", "golden");
        // No SnapshotSpec is set on the image here, although a snapshot of golden exists in the
        // cluster.
        GoldenImageSpec image = new GoldenImageSpec();
        image.setName("golden");
        NetworkSpec net = new NetworkSpec();
        net.setName("desk-net");
        CloneSpec cloneSpec = new CloneSpec();
        cloneSpec.setGoldenImageSpec(image);
        // One chosen network, desk-net, while useGoldenImageNetwork stays unset.
        cloneSpec.setNetworkSpecs(List.of(net));
        WorkloadContainerSpec namespace = new WorkloadContainerSpec();
        namespace.setName("vdi");
        VmSpec target = new VmSpec();
        target.setName("desktop-2");
        CloneVmRequest request = new CloneVmRequest();
        request.setRequestId("clone-desktop-2");
        request.setWorkloadContainerSpec(namespace);
        request.setVmSpecs(List.of(target));
        request.setCloneSpec(cloneSpec);

        var outcome = client("secret").operations().vmOperations().clone(request).getOutcome().get(60, TimeUnit.SECONDS);

        assertEquals(OperationStatus.SUCCEEDED, outcome.getStatus());
        // Reads the stored VM as JSON and descends to the template's instance spec, where both
        // networks and interfaces live.
        var spec = cluster.get("vdi", "virtualmachines", "desktop-2").at("/spec/template/spec");
        // Expected names in order: an entry nic1 first and default after it, so the pod network is
        // kept next to the chosen one rather than replaced.
        assertEquals(List.of("nic1", "default"), spec.at("/networks").findValuesAsText("name"));
        // Interfaces must carry the same names in the same order, since KubeVirt pairs each
        // interface with the network of the same name.
        assertEquals(List.of("nic1", "default"), spec.at("/domain/devices/interfaces").findValuesAsText("name"));
    }

    @Test
    void cloneKeepsEveryCpuWhenCoresPerSocketDoesNotDivideThem() throws Exception {
        cluster.addSnapshot("vdi", "horizon-base-snapshot-1", "golden");
        GoldenImageSpec image = new GoldenImageSpec();
        image.setName("golden");
        ComputeProfileSpec profile = new ComputeProfileSpec();
        profile.setNumCPU(2);
        // 2 CPUs at 4 cores per socket: 4 does not divide 2, so sockets = 2 / 4 would give 0
        // sockets, and keeping 1 socket of 4 cores would give 4 CPUs.
        profile.setCoresPerSocket(4);
        profile.setMemoryInMB(4096);
        CloneSpec cloneSpec = new CloneSpec();
        cloneSpec.setGoldenImageSpec(image);
        cloneSpec.setComputeProfileSpec(profile);
        WorkloadContainerSpec namespace = new WorkloadContainerSpec();
        namespace.setName("vdi");
        VmSpec target = new VmSpec();
        target.setName("desktop-3");
        CloneVmRequest request = new CloneVmRequest();
        request.setRequestId("clone-desktop-3");
        request.setWorkloadContainerSpec(namespace);
        request.setVmSpecs(List.of(target));
        request.setCloneSpec(cloneSpec);
        request.setUseGoldenImageNetwork(true);

        var outcome = client("secret").operations().vmOperations().clone(request).getOutcome().get(60, TimeUnit.SECONDS);

        assertEquals(OperationStatus.SUCCEEDED, outcome.getStatus());
        var cpu = cluster.get("vdi", "virtualmachines", "desktop-3").at("/spec/template/spec/domain/cpu");
        // Whatever split the provider chooses, sockets times cores must equal the 2 CPUs asked
        // for, for example 1 × 2 or 2 × 1.
        assertEquals(2, cpu.get("sockets").asInt() * cpu.get("cores").asInt());
    }

    @Test
    void capabilityFollowsTheClustersApiGroups() {
        // With every API group of the cluster present, the client reports at least these four
        // features.
        assertTrue(client("secret").getCapability().getFeatures().containsAll(
                List.of(Feature.WORKLOAD_CONTAINER, Feature.NETWORK, Feature.GOLDEN_IMAGE, Feature.GOLDEN_IMAGE_SNAPSHOT)));

        // Closing first makes the next client call build a new client, which reads the cluster's
        // API groups again.
        registry.closeClient(uuid);
        // The cluster's advertised groups can be changed from the test; this one is removed before
        // the new client is built.
        cluster.apiGroups().remove("k8s.cni.cncf.io");
        // Either building the client or reading its capability must now throw a configuration
        // error, not just report fewer features.
        ProviderException e = assertThrows(ProviderException.class, () -> client("secret").getCapability());
        assertEquals(ProviderErrorType.INVALID_CONFIGURATION, e.getErrorType());
    }

    @Test
    void aWrongPasswordIsRefusedAsInvalidCredentials() {
        // The cluster accepts only secret, so creating the client with another password throws.
        ProviderException e = assertThrows(ProviderException.class, () -> client("wrong"));
        assertEquals(ProviderErrorType.INVALID_CREDENTIALS, e.getErrorType());
        // A failed creation leaves no client registered under this test's id.
        assertNull(registry.getClient(uuid));
    }
}
