/*
 * Sets up one Prism server per JVM, connects the library to it, and builds the VM templates and
 * task collectors the tests use. prism() seeds and starts the server on a free port and publishes
 * that port as a system property. connect() then initializes the library once under the fixed URL,
 * and later calls reuse the registered instance. find() reads entities straight from the server,
 * and template() uses it to fill in the ids of the seeded image, cluster and subnet. Callbacks
 * gathers finished TaskInfo objects so a test can wait on the task an operation started.
 */
package com.solbevo.horizon.sg.xpe;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nutanix.prism.standin.PrismStandInServer;
import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One stand-in Prism per test JVM (the library reads its port setting once) and one library
 * connection to it, made the way the program makes it.
 */
final class XpeTestSupport {
    /**
     * The URL carries no port; the server's port reaches the library only through
     * XPE_PRISM_CENTRAL_PORT, set in prism().
     */
    static final String URL = "https://localhost";
    /**
     * Null until prism() first runs; access() reads its thumbprint, so prism() must come first.
     */
    private static PrismStandInServer prism;

    private XpeTestSupport() {
    }

    static synchronized PrismStandInServer prism() throws IOException {
        if (prism == null) {
            // These credentials match the ones connect() sends through access(URL, "secret").
            prism = new PrismStandInServer("admin", "secret").seed();
            // start(0) binds a free port and returns it; the property is set before any connect,
            // since connect() calls prism() first.
            System.setProperty("XPE_PRISM_CENTRAL_PORT", String.valueOf(prism.start(0)));
        }
        return prism;
    }

    static ProviderAccessNutanix access(String url, String password) {
        ProviderAccessNutanix access = new ProviderAccessNutanix();
        access.setUrl(url);
        access.setUsername("admin");
        access.setPassword(password);
        // The server's own certificate thumbprint goes into the access data.
        access.setThumbprint(prism.thumbprint());
        return access;
    }

    static synchronized NutanixInterfaceFactory connect() throws IOException {
        prism();
        // The instance is registered under the URL string, so only the first caller initializes;
        // synchronized keeps two threads from both doing it.
        if (NutanixInterfaceFactory.getInstance(URL) == null) {
            new ProviderInitializerImpl().init(access(URL, "secret"), null);
        }
        return NutanixInterfaceFactory.getInstance(URL);
    }

    static ObjectNode find(String kind, String field, String value) throws IOException {
        // Scans every entity of the kind, such as "vms" or "clusters", and returns the first whose
        // field text equals value, or null. It calls prism(), so it also works before connect().
        return prism().entities(kind).stream().filter(n -> value.equals(n.path(field).asText()))
                .findFirst().orElse(null);
    }

    /** A desktop pool template cloning the seeded "gold-image" VM onto cluster-a's vm-network. */
    static VmTemplateNutanix template(String poolId) throws IOException {
        VmTemplateNutanix template = new VmTemplateNutanix();
        template.setId(poolId);
        template.setName(poolId + "-name");
        ImageConfigNutanix image = new ImageConfigNutanix();
        // Each id comes from a seeded entity by name; if one is absent, find returns null and get
        // throws NullPointerException.
        image.setId(find("vms", "name", "gold-image").get("extId").asText());
        template.setImage(image);
        ResourceContainerConfigNutanix container = new ResourceContainerConfigNutanix();
        container.setClusterReference(find("clusters", "name", "cluster-a").get("extId").asText());
        template.setContainer(container);
        SubnetConfigNutanix subnet = new SubnetConfigNutanix();
        subnet.setUuid(find("subnets", "name", "vm-network").get("extId").asText());
        NetworkConfigNutanix network = new NetworkConfigNutanix();
        network.setSubnets(List.of(subnet));
        template.setNetwork(network);
        VmCustomization size = new VmCustomization();
        size.setNumSockets(2);
        size.setNumVcpusPerSocket(2);
        size.setNumThreadsPerCore(1);
        // VmOperationsTest expects this size back as 8192 << 20 bytes of memory.
        size.setMemorySizeMib(8192L);
        template.setVmSpec(size);
        return template;
    }

    /** Collects the TaskInfo callbacks of operation objects by task id. */
    static final class Callbacks implements Consumer<TaskInfo> {
        /**
         * accept may run on a thread other than the one in await, hence a concurrent map.
         */
        private final Map<String, TaskInfo> done = new ConcurrentHashMap<>();

        @Override
        public void accept(TaskInfo taskInfo) {
            // A later TaskInfo with the same id replaces the earlier one.
            done.put(taskInfo.getId(), taskInfo);
        }

        TaskInfo await(TaskInfo started) throws InterruptedException {
            // At most 1200 polls of 100 ms, about 120 s; on timeout the get below returns null.
            for (int i = 0; i < 1200 && !done.containsKey(started.getId()); i++) {
                Thread.sleep(100);
            }
            return done.get(started.getId());
        }
    }
}
