/*
 * Reads the Nutanix Prism inventory through the Prism plug-in's discovery operations and converts
 * each listing into the clone prep discovery model. The constructor resolves a provider client
 * once, reusing one already registered under the connection id or else creating it from the
 * connection settings, and keeps its discovery operations for all later calls. Every listing goes
 * through listAll, which pages through the results and joins them; hosts are taken from the VM
 * list rather than listed directly. Both GPU profile queries throw.
 */
package com.solbevo.daas.cloneprep.providersubsystem.nutanix;

import com.solbevo.daas.cloneprep.common.CPAssertException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Hosts;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Images;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Networks;
import com.solbevo.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.solbevo.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderDiscovery;
import com.solbevo.daas.cloneprep.providersubsystem.generic.RequestBuilder;
import com.solbevo.daas.cloneprep.providersubsystem.generic.ResponseBuilder;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.model.response.ProviderResourceInfo;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Inventory of Nutanix Prism, read through the discovery operations of the Prism plug-in. Every
 * listing follows all pages.
 */
public class NutanixDiscovery implements IProviderDiscovery {
    private static final CPLogger logger = new CPLogger(NutanixDiscovery.class);

    /**
     * Discovery operations of the resolved Prism client, shared by every listing method of this
     * instance.
     */
    private final DiscoveryOperations discoveryOps;

    public NutanixDiscovery(ProviderConfig.ProviderConnectionSpec connSpec) {
        // A spec without a plug-in name is replaced by a copy naming the Prism plug-in before the
        // client is looked up or built.
        ProviderConfig.ProviderConnectionSpec prismSpec = NutanixConnectionSpecs.forPrismPlugin(connSpec);
        ProviderRegistry registry = ProviderRegistry.getInstance();
        // The registry is first asked for an existing client under the connection's UUID, so
        // repeated discovery instances share one client; a client is created from the settings
        // only when none is registered.
        ProviderClient client = registry.getClient(prismSpec.providerConnId.uuid);
        if (client == null) {
            client = registry.getOrCreateClient(RequestBuilder.buildProviderSettings(prismSpec));
        }
        // Failing here, at construction, lets every listing method use discoveryOps without a null
        // check.
        if (client == null || client.operations() == null || client.operations().discovery() == null) {
            throw new CPAssertException("Failed to get discovery operations for " + prismSpec.providerConnId);
        }
        this.discoveryOps = client.operations().discovery();
    }

    /**
     * Fetches every page of a listing: it builds a query, appends that page's items, sets the
     * builder to the next page number and repeats while the page says more follow. For example, if
     * the provider returns pages 1 and 2 with hasNext true and then page 3 with hasNext false,
     * there are three calls and the result holds the items of all three pages in order. The
     * builder is changed in place, so each listing needs a fresh builder.
     */
    private static <T> List<T> listAll(Function<ResourceQuery, Page<T>> lister, ResourceQuery.Builder queryBuilder) {
        List<T> items = new ArrayList<>();
        Page<T> page;
        do {
            page = lister.apply(queryBuilder.build());
            // A null page ends the listing early and returns the items collected so far instead of
            // failing.
            if (page == null) {
                break;
            }
            items.addAll(page.getItems());
            queryBuilder.page(page.getPageNumber() + 1);
        } while (page.hasNext());
        return items;
    }

    @Override
    public ResourceContainers listResourceContainers() {
        ResourceContainers containers = new ResourceContainers();
        for (ProviderResourceInfo info : listAll(discoveryOps::listComputeContainers, new ResourceQuery.Builder())) {
            ResourceContainers.ResourceContainer container = new ResourceContainers.ResourceContainer();
            container.id = info.getId();
            container.name = info.getName();
            // Every compute container from the plug-in is reported with the fixed type CLUSTER.
            container.type = "CLUSTER";
            containers.resourceContainers.add(container);
        }
        return containers;
    }

    /**
     * The hosts the provider's VMs run on.
     */
    @Override
    public Hosts getHosts() {
        Hosts hosts = new Hosts();
        // Holds the host ids already added, so a host that runs many VMs is listed once, with the
        // name from the first VM seen on it; a host with no VMs does not appear.
        Set<String> seen = new HashSet<>();
        for (com.solbevo.vdi.provider.api.model.response.VmInfo vm : listAll(discoveryOps::listVMs,
                new ResourceQuery.Builder())) {
            if (vm.getHost() != null && seen.add(vm.getHost().getId())) {
                Hosts.Host host = new Hosts.Host();
                host.id = vm.getHost().getId();
                host.name = vm.getHost().getName();
                hosts.hosts.add(host);
            }
        }
        return hosts;
    }

    @Override
    public Networks getNetworks() {
        Networks networks = new Networks();
        for (ProviderResourceInfo info : listAll(discoveryOps::listNetworks, new ResourceQuery.Builder())) {
            Networks.Network network = new Networks.Network();
            network.id = info.getId();
            network.name = info.getName();
            networks.networks.add(network);
        }
        return networks;
    }

    @Override
    public StorageContainers getStorageContainers() {
        StorageContainers containers = new StorageContainers();
        for (ProviderResourceInfo info : listAll(discoveryOps::listStorageContainers, new ResourceQuery.Builder())) {
            StorageContainers.StorageContainer container = new StorageContainers.StorageContainer();
            container.id = info.getId();
            container.name = info.getName();
            containers.storageContainers.add(container);
        }
        return containers;
    }

    @Override
    public Images getImages() {
        Images images = new Images();
        for (ProviderResourceInfo info : listAll(discoveryOps::listGoldenImages, new ResourceQuery.Builder())) {
            Images.Image image = new Images.Image();
            image.id = info.getId();
            image.name = info.getName();
            images.images.add(image);
        }
        return images;
    }

    /**
     * The VMs in the template's VM container (all VMs when it has none).
     */
    @Override
    public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) {
        ResourceQuery.Builder queryBuilder = new ResourceQuery.Builder();
        // The container-name filter is added only when the template names a container and its
        // container type is set and not NONE; in every other case all VMs are listed.
        if (templateSpec != null && templateSpec.vmContainerName != null
                && templateSpec.vmContainerType != null && templateSpec.vmContainerType != TemplateSpec.VmContainerType.NONE) {
            queryBuilder.addCondition("containerName", Operator.EQ, templateSpec.vmContainerName);
        }
        List<VmInfo> vms = new ArrayList<>();
        for (com.solbevo.vdi.provider.api.model.response.VmInfo vm : listAll(discoveryOps::listVMs, queryBuilder)) {
            vms.add(ResponseBuilder.buildVmInfo(vm));
        }
        logger.debug("Found {} VMs for {}", vms.size(), templateSpec);
        return vms;
    }

    @Override
    public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) {
        // Both GPU profile queries throw for any cluster id, so callers must not use them against
        // Prism.
        throw new UnsupportedOperationException("vGPU profiles are not available through the Prism plug-in");
    }

    @Override
    public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) {
        throw new UnsupportedOperationException("Physical GPU profiles are not available through the Prism plug-in");
    }
}
