/*
 * Runs the HPE provider, obtained through ProviderRegistry, against an HpeStandIn HTTP server on a
 * local port. Each test gets a fresh server that accepts TOKEN and a random instance id, so the
 * shared registry never hands back a client bound to an earlier server. After each test the client
 * is closed before the server. The tests cover discovery, power-on, the capability description,
 * and a rejected token.
 */
package com.solbevo.vdi.provider.hpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HPE provider, found through the registry, against a stand-in HPE server on localhost.
 */
class HpeProviderTest {
    /**
     * The only token the server accepts. client("wrong-token") sends a different one to provoke a
     * rejection.
     */
    private static final String TOKEN = "hpe-token";
    private final ProviderRegistry registry = ProviderRegistry.getInstance();
    private HpeStandIn server;
    private String uuid;

    @BeforeEach
    void start() throws Exception {
        server = new HpeStandIn(TOKEN);
        // A random id per test stops the singleton registry from returning a client cached for a
        // previous test's server and port.
        uuid = "hpe-" + UUID.randomUUID();
    }

    @AfterEach
    void stop() {
        // The client leaves the registry before its server shuts down.
        registry.closeClient(uuid);
        server.close();
    }

    /**
     * The hostname includes the server's port, and the token is read through a supplier. The
     * server's trust manager goes in as the last settings argument.
     */
    private ProviderClient client(String token) {
        return registry.getOrCreateClient(new ProviderSettings(uuid, ProviderType.HPE_VME, AuthType.OAUTH2_BEARER_TOKEN,
                List.of(new PrimitiveValue<>("hostname", "localhost:" + server.port()), new SecretValue("apiToken", () -> token)),
                server.trustManager()));
    }

    @Test
    void discoveryListsTheServersZonesAndInstances() {
        server.createInstance("desktop-1");
        var discovery = client(TOKEN).operations().discovery();

        // A freshly created instance shows up under zone-a, reports STOPPED, and lists its first
        // network interface with that MAC.
        assertEquals("zone-a", discovery.listWorkloadContainers(null).getItems().get(0).getName());
        VmInfo vm = discovery.listVMs(null).getItems().get(0);
        assertEquals("desktop-1", vm.getName());
        assertEquals(VmPowerState.STOPPED, vm.getPowerState());
        assertEquals("00:50:56:00:00:01", vm.getNetworks().get(0).getMac());
    }

    @Test
    void powerOnStartsTheInstanceAndWaitsUntilItRuns() throws Exception {
        int id = server.createInstance("desktop-1");
        // Only the pid, the HPE instance id as text, names the VM to power on. The request id
        // names the operation.
        VmSpec spec = new VmSpec();
        spec.setPid(String.valueOf(id));
        VmPowerRequest request = new VmPowerRequest();
        request.setRequestId("power-" + id);
        request.setVmSpecs(List.of(spec));

        // powerOn returns a handle at once, and its outcome future completes later. The 60-second
        // bound makes a stuck operation fail the test instead of hanging it.
        var outcome = client(TOKEN).operations().vmOperations().powerOn(request).getOutcome().get(60, TimeUnit.SECONDS);

        assertEquals(OperationStatus.SUCCEEDED, outcome.getStatus());
        // Success alone is not enough: the server must also record the instance as on.
        assertEquals("on", server.powerState(id));
    }

    @Test
    void capabilityNamesTheDiscoverableFeaturesAndPidIdentifiers() {
        ProviderCapability capability = client(TOKEN).getCapability();

        assertTrue(capability.getFeatures().containsAll(List.of(Feature.WORKLOAD_CONTAINER, Feature.NETWORK)));
        // VM identifiers are provider ids ("PID"). orElseThrow fails the test if the provider has
        // no identifier plan.
        assertEquals(List.of("PID"), capability.getOperationExecutionPlan(OperationalCapabilityType.PROVIDER_RESOURCE_IDENTIFIER)
                .orElseThrow().getAllAttributes(OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE));
    }

    @Test
    void aRejectedTokenFailsDiscoveryAsOperationFailed() {
        var discovery = client("wrong-token").operations().discovery();

        ProviderException e = assertThrows(ProviderException.class, () -> discovery.listVMs(null));
        // A token the server rejects surfaces as OPERATION_FAILED rather than as a separate
        // authentication error type.
        assertEquals(ProviderErrorType.OPERATION_FAILED, e.getErrorType());
    }
}
