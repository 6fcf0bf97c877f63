/*
 * Turns the paging and filter settings of a provider-neutral resource query into values for HPE
 * calls. It also maps HPE model objects (zones, clusters, networks, datastores, virtual images,
 * service plans, instances and provision types) into the provider API response types. Every method
 * is static, and the private constructor stops instantiation. The query readers return defaults or
 * empty results, or throw ProviderException tagged HPE_VME with the provider UUID. The converters
 * copy the id as a string and the name, and put any extra fields in an ObjectValue named
 * "additional_data". VM conversion finds the instance's matching container detail and derives the
 * power state and the network list from it.
 */
package com.solbevo.vdi.provider.hpe.helper;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.util.ProviderConstants;
import com.solbevo.vdi.provider.hpe.model.HpeClusterInfo;
import com.solbevo.vdi.provider.hpe.model.HpeContainerDetailsInfo;
import com.solbevo.vdi.provider.hpe.model.HpeDataStoreInfo;
import com.solbevo.vdi.provider.hpe.model.HpeInstanceConfigInfo;
import com.solbevo.vdi.provider.hpe.model.HpeInstanceInfo;
import com.solbevo.vdi.provider.hpe.model.HpeNamedEntity;
import com.solbevo.vdi.provider.hpe.model.HpeNetworkInfo;
import com.solbevo.vdi.provider.hpe.model.HpeNetworkInterfaceInfo;
import com.solbevo.vdi.provider.hpe.model.HpeProvisionTypeInfo;
import com.solbevo.vdi.provider.hpe.model.HpeServerInfo;
import com.solbevo.vdi.provider.hpe.model.HpeServicePlanInfo;
import com.solbevo.vdi.provider.hpe.model.HpeVirtualImageInfo;
import com.solbevo.vdi.provider.hpe.model.HpeZoneInfo;
import com.solbevo.vdi.provider.hpe.util.HpeConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper utility for HPE discovery operations
 */
public final class HpeDiscoveryHelper {

    /**
     * Extracts pagination parameters from resource query
     *
     * @param resourceQuery the resource query containing pagination
     * @return Pair of page size and page number
     */
    public static Pair<Integer, Integer> extractPageSize(ResourceQuery resourceQuery) {
        // With no query or no page request, the HPE default size and page are used. Otherwise the
        // returned page index is one less than the requested page number, so page 1 with size 50
        // gives Pair(50, 0).
        return resourceQuery == null || resourceQuery.getPageRequest() == null
                ? Pair.of(HpeConstants.DEFAULT_PAGE_SIZE, HpeConstants.DEFAULT_PAGE)
                : Pair.of(
                resourceQuery.getPageRequest().getPageSize(),
                resourceQuery.getPageRequest().getPageNumber() - 1
        );
    }

    /**
     * Extracts zone type from resource query filter
     *
     * @param resourceQuery the resource query containing filters
     * @param providerUuid  the provider UUID for error context
     * @return optional zone type value
     */
    public static Optional<String> fetchZoneTypeFromQuery(ResourceQuery resourceQuery, String providerUuid) {
        // zoneType is optional: a missing query, filter or condition, or a null value, gives an
        // empty result rather than an error.
        if (resourceQuery == null || resourceQuery.getFilter() == null) {
            return Optional.empty();
        }

        Optional<FilterCondition> zoneTypeFilter = resourceQuery.getFilter().getCondition("zoneType");
        if (zoneTypeFilter.isEmpty() || zoneTypeFilter.get().getValue() == null) {
            return Optional.empty();
        }

        // A zoneType condition with any operator other than EQ is rejected, because only one exact
        // value can be handed back.
        if (zoneTypeFilter.get().getOp() != Operator.EQ) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must contain an equality condition on 'zoneType'");
        }
        // String.valueOf turns a non-string filter value into its text form.
        return Optional.of(String.valueOf(zoneTypeFilter.get().getValue()));
    }

    /**
     * Extracts workload container ID (zone ID) from resource query
     *
     * @param resourceQuery the resource query containing filters
     * @param providerUuid  the provider UUID for error context
     * @return zone ID value
     */
    public static String fetchZoneIdFromQuery(ResourceQuery resourceQuery, String providerUuid) {
        // Unlike zoneType, the zone id is required, so a null query or filter throws
        // MISSING_REQUIRED_PARAMETER.
        if (resourceQuery == null || resourceQuery.getFilter() == null) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must not be null");
        }

        Optional<FilterCondition> zoneIdFilter = resourceQuery.getFilter().getCondition(ProviderConstants.WORKLOAD_CONTAINER_ID);
        // A missing condition or a null value fails with the same message as a wrong operator.
        if (zoneIdFilter.isEmpty() || zoneIdFilter.get().getValue() == null) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must contain an equality condition on '" + ProviderConstants.WORKLOAD_CONTAINER_ID + "'");
        }

        // Only an exact match is accepted; range or other operators cannot name a single zone.
        if (zoneIdFilter.get().getOp() != Operator.EQ) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must contain an equality condition on '" + ProviderConstants.WORKLOAD_CONTAINER_ID + "'");
        }

        // For example, an Integer filter value 7 is returned as "7".
        return String.valueOf(zoneIdFilter.get().getValue());
    }

    /**
     * Extracts cluster ID (compute container ID) from resource query
     *
     * @param resourceQuery the resource query containing filters
     * @param providerUuid  the provider UUID for error context
     * @return cluster ID value
     */
    public static String fetchClusterIdFromQuery(ResourceQuery resourceQuery, String providerUuid) {
        // Runs the same three checks as fetchZoneIdFromQuery, in the same order, but on the
        // compute container id key.
        if (resourceQuery == null || resourceQuery.getFilter() == null) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must not be null");
        }

        Optional<FilterCondition> clusterIdFilter = resourceQuery.getFilter().getCondition(ProviderConstants.COMPUTE_CONTAINER_ID);
        if (clusterIdFilter.isEmpty() || clusterIdFilter.get().getValue() == null) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must contain an equality condition on '" + ProviderConstants.COMPUTE_CONTAINER_ID + "'");
        }

        // Only EQ is accepted, so one cluster id can be returned.
        if (clusterIdFilter.get().getOp() != Operator.EQ) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME, providerUuid,
                    "Query filter must contain an equality condition on '" + ProviderConstants.COMPUTE_CONTAINER_ID + "'");
        }

        return String.valueOf(clusterIdFilter.get().getValue());
    }

    /**
     * Converts HPE zone info to workload container info
     *
     * @param hpeZoneInfo the HPE zone information
     * @return workload container info
     */
    public static WorkloadContainerInfo toWorkloadContainerInfo(HpeZoneInfo hpeZoneInfo) {
        WorkloadContainerInfo workloadContainerInfo = new WorkloadContainerInfo();
        // Only the id and the name are copied; the id becomes a string.
        workloadContainerInfo.setId(String.valueOf(hpeZoneInfo.getId()));
        workloadContainerInfo.setName(hpeZoneInfo.getName());
        return workloadContainerInfo;
    }

    /**
     * Converts HPE cluster info to compute container info
     *
     * @param clusterInfo the HPE cluster information
     * @return compute container info
     */
    public static ComputeContainerInfo toComputeContainerInfo(HpeClusterInfo clusterInfo) {
        ComputeContainerInfo computeContainerInfo = new ComputeContainerInfo();
        // Only the id and the name are copied; no extra data is set.
        computeContainerInfo.setId(String.valueOf(clusterInfo.getId()));
        computeContainerInfo.setName(clusterInfo.getName());
        return computeContainerInfo;
    }

    /**
     * Converts HPE network info to network info
     *
     * @param hpeNetworkInfo the HPE network information
     * @return network info
     */
    public static NetworkInfo toNetworkInfo(HpeNetworkInfo hpeNetworkInfo) {
        NetworkInfo networkInfo = new NetworkInfo();
        // Only the id and the name are copied; no extra data is set.
        networkInfo.setId(String.valueOf(hpeNetworkInfo.getId()));
        networkInfo.setName(hpeNetworkInfo.getName());
        return networkInfo;
    }

    /**
     * Converts HPE datastore info to storage container info
     *
     * @param datastoreInfo the HPE datastore information
     * @return storage container info
     */
    public static StorageContainerInfo toStorageContainerInfo(HpeDataStoreInfo datastoreInfo) {
        StorageContainerInfo hpeStorageContainerInfo = new StorageContainerInfo();
        // The id is an Integer, so a null id becomes the text "null" rather than null.
        hpeStorageContainerInfo.setId(String.valueOf(datastoreInfo.getId()));
        hpeStorageContainerInfo.setName(datastoreInfo.getName());
        // Capacity and free space travel under the keys capacityBytes and freeSpaceBytes, taken
        // from storageSize and freeSpace, which are nullable Long values.
        hpeStorageContainerInfo.setAdditionalData(new ObjectValue("additional_data",
                List.of(
                        new PrimitiveValue("capacityBytes", datastoreInfo.getStorageSize()),
                        new PrimitiveValue("freeSpaceBytes", datastoreInfo.getFreeSpace())
                )));
        return hpeStorageContainerInfo;
    }

    /**
     * Converts HPE virtual image to golden image info
     *
     * @param virtualImageInfo the HPE virtual image information
     * @return golden image info
     */
    public static GoldenImageInfo toGoldenImageInfo(HpeVirtualImageInfo virtualImageInfo) {
        GoldenImageInfo goldenImageInfo = new GoldenImageInfo();
        goldenImageInfo.setId(String.valueOf(virtualImageInfo.getId()));
        goldenImageInfo.setName(virtualImageInfo.getName());

        // Extra data holding the OS name is set only when an OS type is present; otherwise it is
        // left unset.
        if (virtualImageInfo.getOsType() != null) {
            HpeNamedEntity osType = virtualImageInfo.getOsType();
            goldenImageInfo.setAdditionalData(new ObjectValue("additional_data",
                    List.of(
                            new PrimitiveValue("os", osType.getName())
                    )));
        }
        return goldenImageInfo;
    }

    /**
     * Converts HPE service plan to compute profile info
     *
     * @param hpeServicePlanInfo the HPE service plan information
     * @return compute profile info
     */
    public static ComputeProfileInfo toComputeProfileInfo(HpeServicePlanInfo hpeServicePlanInfo) {
        ComputeProfileInfo computeProfileInfo = new ComputeProfileInfo();
        computeProfileInfo.setId(String.valueOf(hpeServicePlanInfo.getId()));
        computeProfileInfo.setName(hpeServicePlanInfo.getName());
        // The cpu key carries maxCores and the memory key carries maxMemory, so the profile
        // reports the plan's upper limits.
        computeProfileInfo.setAdditionalData(new ObjectValue("additional_data",
                List.of(
                        new PrimitiveValue("cpu", hpeServicePlanInfo.getMaxCores()),
                        new PrimitiveValue("memory", hpeServicePlanInfo.getMaxMemory())
                )));

        return computeProfileInfo;
    }

    /**
     * Converts HPE instance to VM info
     *
     * @param instance the HPE instance information
     * @return VM info
     */
    public static VmInfo toVmInfo(HpeInstanceInfo instance) {

        VmInfo vmInfo = new VmInfo();
        vmInfo.setId(String.valueOf(instance.getId()));
        vmInfo.setName(instance.getName());
        // The instance name fills both the name and the computer name.
        vmInfo.setComputerName(instance.getName());

        // Selects the container detail whose nested instance id equals this instance's id. When
        // there is none, the power state becomes UNKNOWN and the network list is empty.
        Optional<HpeContainerDetailsInfo> containerDetail = instance.getContainerDetail(instance.getId());


        VmPowerState powerState = getVmPowerState(containerDetail);
        vmInfo.setPowerState(powerState);

        List<VmInfo.Network> networks = extractNetworks(containerDetail);
        vmInfo.setNetworks(networks);

        VmInfo.VmAttributes vmAttributes = new VmInfo.VmAttributes();

        // A null tag list counts as empty, and each tag becomes "name=value". For example, name
        // env and value prod give "env=prod", and a null part prints as "null".
        List<String> tags = Optional.ofNullable(instance.getTags())
                .orElse(List.of())
                .stream()
                .map(tag -> String.format("%s=%s", tag.getName(), tag.getValue()))
                .toList();
        vmAttributes.setTags(tags);
        // With no config the vTPM flag is false; otherwise it copies the config's tpm flag.
        vmAttributes.setVTpmEnabled(Optional.ofNullable(instance.getConfig()).map(HpeInstanceConfigInfo::isTpm).orElse(false));

        vmInfo.setVmAttributes(vmAttributes);

        return vmInfo;
    }

    @SuppressWarnings("java:S1192")
    private static VmPowerState getVmPowerState(Optional<HpeContainerDetailsInfo> instance) {
        // Follows detail, then server, then power state; a missing step at any point gives
        // UNKNOWN.
        return instance.map(HpeContainerDetailsInfo::getServer)
                .map(HpeServerInfo::getPowerState)
                .map(powerState ->
                {
                    VmPowerState state;
                    // The match ignores case through toUpperCase, so "on" and "On" both give
                    // RUNNING, and text such as "paused" gives UNKNOWN.
                    switch (powerState.toUpperCase()) {
                        case "ON" -> state = VmPowerState.RUNNING;
                        case "OFF" -> state = VmPowerState.STOPPED;
                        default -> state = VmPowerState.UNKNOWN;
                    }
                    return state;
                }).orElse(VmPowerState.UNKNOWN);
    }

    private static List<VmInfo.Network> extractNetworks(Optional<HpeContainerDetailsInfo> instance) {
        // A missing detail, server or interface list yields an empty list, so no null reaches the
        // stream.
        List<HpeNetworkInterfaceInfo> interfaces = instance
                .map(HpeContainerDetailsInfo::getServer)
                .map(HpeServerInfo::getInterfaces)
                .orElse(List.of());


        // Gives one network per interface, in interface order; the list from toList cannot be
        // modified.
        return interfaces
                .stream()
                .map(HpeDiscoveryHelper::toVmNetwork)
                .toList();
    }

    private static VmInfo.Network toVmNetwork(HpeNetworkInterfaceInfo nic) {
        VmInfo.Network network = new VmInfo.Network();
        network.setName(nic.getName());
        network.setId(String.valueOf(nic.getId()));
        network.setMac(nic.getMacAddress());
        return network;
    }

    /**
     * Converts HPE provision type to list of policy info
     *
     * @param provisionType the HPE provision type information
     * @return list of policy info
     */
    public static List<PolicyInfo> toPolicyInfoList(HpeProvisionTypeInfo provisionType) {
        // Root storage types come first, then storage profiles, and the result is a mutable
        // ArrayList. Entries are not deduplicated, so an entity in both lists appears twice.
        List<PolicyInfo> policies = new ArrayList<>();

        addPoliciesIfNotNull(policies, provisionType.getRootStorageTypes());
        addPoliciesIfNotNull(policies, provisionType.getStorageProfiles());

        return policies;
    }

    /**
     * A null list is skipped; otherwise its entities are converted and appended in order.
     */
    private static void addPoliciesIfNotNull(List<PolicyInfo> policies, List<HpeNamedEntity> entities) {
        Optional.ofNullable(entities)
                .ifPresent(list -> list.stream()
                        .map(HpeDiscoveryHelper::toPolicyInfo)
                        .forEach(policies::add));
    }

    private static PolicyInfo toPolicyInfo(HpeNamedEntity namedEntity) {
        PolicyInfo policyInfo = new PolicyInfo();
        // Falls back to the code when the id is null. For example, id null with code "standard"
        // gives the policy id "standard", and id 12 gives "12".
        String id = namedEntity.getId() == null ?
                namedEntity.getCode() :
                String.valueOf(namedEntity.getId());

        policyInfo.setId(id);
        policyInfo.setName(namedEntity.getName());

        return policyInfo;
    }

    private HpeDiscoveryHelper() {
    }
}
