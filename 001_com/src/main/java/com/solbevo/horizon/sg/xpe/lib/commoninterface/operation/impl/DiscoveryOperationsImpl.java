/*
 * Discovers Nutanix resources (clusters, templates, subnets, virtual machines, storage containers
 * and GPU profiles) and maps them into the driver's config models. Each method checks
 * NutanixApiVersion.isV3 on the configured version: when it holds, calls go to apeServiceImplV2,
 * otherwise to apeServiceImplV4. Two methods reject the V3 case outright. Lookups by VM id or
 * category use the category and VM services with no version check. All collaborators are final and
 * set once in the constructor, so nothing is shared or mutated between calls.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Category;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VirtualMachine;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.lib.service.category.NutanixCategoryService;
import com.solbevo.horizon.sg.xpe.lib.service.vm.NutanixVMService;
import com.solbevo.horizon.sg.xpe.lib.utils.NutanixSubnetClusterReferences;
import com.solbevo.horizon.sg.xpe.model.Cluster.Cluster;
import com.solbevo.horizon.sg.xpe.model.Cluster.Clusters;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfilesResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetDetail;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Lombok generates a getter for every field, so the injected services and the API version are
 * readable from outside.
 */
@Getter
@Slf4j
public class DiscoveryOperationsImpl implements DiscoveryInterface {
    /**
     * The first two constants are keys in a cluster's untyped resources map; the third is the
     * marker value, matched ignoring case.
     */
    private static final String SERVICE_LIST = "service_list";
    private static final String CLUSTER_FUNCTION = "clusterFunction";
    private static final String PRISM_CENTRAL_SERVICE = "PRISM_CENTRAL";

    private final ApeServiceImplV2 apeServiceImplV2;
    private final ApeServiceImplV4 apeServiceImplV4;
    private final NutanixApiVersion nutanixApiVersion;
    private final NutanixCategoryService categoryService;
    private final NutanixVMService vmService;

    public DiscoveryOperationsImpl(
            ApeServiceImplV2 apeServiceImplV2,
            ApeServiceImplV4 apeServiceImplV4,
            NutanixApiVersion nutanixApiVersion,
            NutanixCategoryService categoryService,
            NutanixVMService vmService) {
        this.apeServiceImplV2 = apeServiceImplV2;
        this.apeServiceImplV4 = apeServiceImplV4;
        this.nutanixApiVersion = nutanixApiVersion;
        this.categoryService = categoryService;
        this.vmService = vmService;
    }

    @Override
    public List<? extends ResourceContainerConfig> listResourceContainers() {
        // Under V3 only unnamed clusters are dropped; the Prism Central filter is applied only on
        // the other branch.
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            Clusters clusters = apeServiceImplV2.getAllClusters();
            return clusters.getEntities().stream().filter(this::isNamedCluster)
                    .map(
                            cluster -> {
                                ResourceContainerConfigNutanix rc =
                                        new ResourceContainerConfigNutanix();
                                rc.setClusterReference(cluster.getMetadata().getUuid());
                                rc.setName(cluster.getStatus().getName());
                                return rc;
                            })
                    .collect(Collectors.toList());
        }

        // Besides unnamed clusters, this branch also drops any cluster whose resources mark it as
        // Prism Central.
        Clusters clusters = apeServiceImplV4.getAllClusters();
        return clusters.getEntities().stream()
                .filter(this::isNamedCluster)
                .filter(cluster -> !isPrismCentralCluster(cluster))
                .map(
                        cluster -> {
                            ResourceContainerConfigNutanix rc =
                                    new ResourceContainerConfigNutanix();
                            rc.setClusterReference(cluster.getMetadata().getUuid());
                            rc.setName(cluster.getStatus().getName());
                            return rc;
                        })
                .collect(Collectors.toList());
    }

    /**
     * Rejects a null cluster, a null status or a null name, and also the placeholder "unnamed" in
     * any case. For example, "Unnamed" is dropped and "prod-01" is kept.
     */
    private boolean isNamedCluster(Cluster cluster) {
        if (ObjectUtils.isEmpty(cluster) || ObjectUtils.isEmpty(cluster.getStatus())) {
            return false;
        }

        String clusterName = cluster.getStatus().getName();
        return clusterName != null && !"unnamed".equalsIgnoreCase(clusterName);
    }

    /**
     * getStatus() is not null-checked here; it relies on isNamedCluster running earlier in the
     * same stream, which already removed null statuses. Resources that are not a Map, including
     * null, count as not Prism Central.
     */
    private boolean isPrismCentralCluster(Cluster cluster) {
        Object resources = cluster.getStatus().getResources();
        if (!(resources instanceof Map<?, ?> resourceMap)) {
            return false;
        }

        // Either key may carry the marker. If a key is absent, get returns null, which
        // containsPrismCentral turns into "null" and never matches.
        return containsPrismCentral(resourceMap.get(SERVICE_LIST))
                || containsPrismCentral(resourceMap.get(CLUSTER_FUNCTION));
    }

    /**
     * A collection matches if any element's String.valueOf equals "PRISM_CENTRAL" ignoring case;
     * for example, ["AOS", "prism_central"] matches. Any other value is compared as a single
     * string.
     */
    private boolean containsPrismCentral(Object value) {
        if (value instanceof Collection<?>) {
            return ((Collection<?>) value).stream()
                    .anyMatch(service -> PRISM_CENTRAL_SERVICE.equalsIgnoreCase(String.valueOf(service)));
        }
        return PRISM_CENTRAL_SERVICE.equalsIgnoreCase(String.valueOf(value));
    }

    @Override
    public List<? extends ImageConfig> getImageConfig() {
        // Each template becomes one ImageConfigNutanix. The version name and version id come from
        // the template's version spec, not from the template itself.
        List<Template> templateList = NutanixApiVersion.isV3(nutanixApiVersion) ? apeServiceImplV2.getAllTemplatesTask() : apeServiceImplV4.getAllTemplatesTask();
        List<? extends ImageConfig> output = templateList.stream().map(template -> {
            ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
            imageConfigNutanix.setName(template.getTemplateName());
            imageConfigNutanix.setId(template.getExtId());
            imageConfigNutanix.setVersionName(template.getTemplateVersionSpec().getVersionName());
            imageConfigNutanix.setVersionId(template.getTemplateVersionSpec().getExtId());
            imageConfigNutanix.setDescription(template.getTemplateDescription());

            return imageConfigNutanix;
        }).collect(Collectors.toList());
        return output;
    }

    @Override
    public List<? extends NetworkConfig> getNetworkConfig() {
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            // No cluster id-to-name map is passed on V3; an empty Map.of() goes to the fan-out
            // helper instead.
            Subnets subnets = apeServiceImplV2.getAllSubnets();
            return subnets.getEntities().stream()
                 .flatMap(subnet -> fanOutNetworkConfigs(subnet,Map.of()).stream()).collect(Collectors.toList());
        }

        Subnets subnets = apeServiceImplV4.getAllSubnets();
        // The cluster list is fetched once and turned into a lookup shared by every subnet, rather
        // than being queried per subnet.
        ClustersResponse clustersResponse = apeServiceImplV4.getClusters();
        // Clusters with a null id or name are skipped. When two entries share an id, the first name is
        // kept instead of toMap throwing on the duplicate key.
        Map<String, String> clusterIdToName = clustersResponse.getClusterInfoList().stream()
                .filter(c -> c.getClusterId() != null && c.getClusterName() != null)
                .collect(Collectors.toMap(ClustersResponse.ClusterInfo::getClusterId,
                        ClustersResponse.ClusterInfo::getClusterName,
                        (existing, replacement) -> existing
                ));
        return subnets.getEntities().stream()
                .flatMap(subnet ->
                        fanOutNetworkConfigs(subnet, clusterIdToName).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<? extends VirtualMachine> getVirtualMachines(VmTemplateNutanix vmTemplateNutanix) {
        TemplateTask templateTask = NutanixApiVersion.isV3(nutanixApiVersion) ? apeServiceImplV2.getAllVirtualMachinesTask(vmTemplateNutanix) : apeServiceImplV4.getAllVirtualMachinesTask(vmTemplateNutanix);
        // Only a FAILED Prism Central status raises an exception, and the exception carries the
        // task. Any other status returns the task's VM list as is.
        if (XpeTask.PrismCentralTaskStatus.FAILED.equals(templateTask.getPrismCentralTaskStatus())) {
            throw new ApeException(String.format("Failed to fetch all Virtual Machines for Template: %s with Id: %s",vmTemplateNutanix.getName(),vmTemplateNutanix.getId()), templateTask);
        }
        return templateTask.getVirtualMachinesList();
    }

    // ========================== Virtual Machine Methods ==========================

    @Override
    public V4VirtualMachine getVirtualMachineById(String vmUuid) {

        // Goes straight to the VM service with no V3/V4 branch.
        return vmService.findById(vmUuid) ;
    }


    @Override
    public List<V4VirtualMachine> getVirtualMachinesByCategory(String categoryValue) {

        // All categories with key = categoryValue -> use Category's value as VM names

        List<V4Category> categories = categoryService.findByKey(categoryValue);

        // Returns an immutable empty list without calling the VM service when no category has this
        // key.
        if (categories.isEmpty()) {
            log.info("No categories found with key '{}'", categoryValue);
            return List.of();
        }

        // The values of the matching categories are used as VM names. For example, key "pool-a"
        // with values "vm1" and "vm2" looks up VMs named vm1 and vm2.
        List<String> vmNames = categories.stream()
                    .map(V4Category::getValue)
                    .collect(Collectors.toList());

        List<V4VirtualMachine> vms =vmService.findByNames(vmNames);

        return vms;
    }

    @Override
    public ClustersResponse getClusters() {
        ClustersResponse clustersResponse = NutanixApiVersion.isV3(nutanixApiVersion) ? apeServiceImplV2.getClusters() : apeServiceImplV4.getClusters();
        // Applies the same naming rule as isNamedCluster, here to ClusterInfo entries instead of
        // Cluster entities.
        List<ClustersResponse.ClusterInfo> filteredClusters = clustersResponse.getClusterInfoList().stream()
                .filter(cluster -> {
                    String clusterName = cluster.getClusterName();
                    return clusterName != null && !"unnamed".equalsIgnoreCase(clusterName);
                })
                .collect(Collectors.toList());

        for (ClustersResponse.ClusterInfo clusterInfo : filteredClusters) {
            // Hosts are fetched one cluster at a time. A failure is logged with its stack trace
            // and that cluster keeps whatever hosts it already had, so one bad cluster does not
            // fail the whole response.
            try{
                List<ClustersResponse.ClusterHost> hosts = NutanixApiVersion.isV3(nutanixApiVersion) ? apeServiceImplV2.getAllHostByClusterId(clusterInfo.getClusterId()) : apeServiceImplV4.getAllHostByClusterId(clusterInfo.getClusterId());
                clusterInfo.setHosts(hosts);
            } catch (Exception e) {
                log.warn("Failed to fetch hosts for cluster {} ({}). Continuing without hosts.", clusterInfo.getClusterName(), clusterInfo.getClusterId(), e);
            }
        }

        // Mutates the fetched response in place, replacing its list with the filtered one that now
        // holds hosts.
        clustersResponse.setClusterInfoList(filteredClusters);
        return clustersResponse;
    }

    @Override
    public SubnetDetail getSubnetById(String subnetExtId) {
        // Subnet detail lookup exists only on the V4 service; under V3 the call fails with
        // ApeException.
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            throw new ApeException("getSubnetById is only supported for Nutanix API v4/v4.2");
        }
        return apeServiceImplV4.getSubnetById(subnetExtId);
    }

    @Override
    public StorageConfig getStorageContainers() {
        return NutanixApiVersion.isV3(nutanixApiVersion) ? apeServiceImplV2.getAllStorageContainers() : apeServiceImplV4.getAllStorageContainers();
    }

    @Override
    public GpuProfilesResponse getAllGpuProfiles(VmTemplateNutanix vmTemplateNutanix) {
        // GPU profiles are likewise served only by the V4 service.
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            throw new ApeException("getAllGpuProfiles is only supported for Nutanix API v4/v4.2");
        }
        return apeServiceImplV4.getAllGpuProfiles(vmTemplateNutanix);
    }

    /**
     * Expands one subnet into one NetworkConfigNutanix per subnet config returned by the helper.
     * Each result holds a single-element subnet list, so a subnet spanning several clusters yields
     * several network configs.
     */
    private List<NetworkConfigNutanix> fanOutNetworkConfigs(Subnet subnet, Map<String, String> clusterIdToName) {
        String uuid = subnet.getMetadata().getUuid();
        String name = subnet.getStatus().getName();
        // Assumes the status resources are a Map that holds "subnet_type"; the value's toString
        // becomes the subnet kind.
        String kind = ((Map<?, ?>) subnet.getStatus().getResources()).get("subnet_type").toString();
        // Merges the spec's cluster reference list and its single cluster reference into one list
        // of references for the fan-out.
        List<EntityReference> clusterRefs = NutanixSubnetClusterReferences.fromSubnetSpec(
                subnet.getSpec().getCluster_reference_list(), subnet.getSpec().getCluster_reference()
        );
        return NutanixSubnetClusterReferences.fanOutSubnetConfigs(uuid, name, kind, clusterRefs, clusterIdToName).stream()
                .map(subnetConfigNutanix -> {
                    NetworkConfigNutanix networkConfigNutanix = new NetworkConfigNutanix();
                    networkConfigNutanix.setSubnets(List.of(subnetConfigNutanix));
                    return networkConfigNutanix;
                })
                .collect(Collectors.toList());
    }
}
