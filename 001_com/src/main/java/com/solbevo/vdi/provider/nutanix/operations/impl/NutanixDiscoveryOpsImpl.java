/*
 * Turns results from the Nutanix discovery interface into provider-API response objects for
 * compute containers, networks, storage containers, VMs, golden images and image snapshots. Each
 * public list method calls the shared discoveryInterface, skips entries that are not the
 * Nutanix-specific subtype, and copies chosen fields plus an "additional_data" object. Query
 * filters are read only from EQ conditions, through extractAllFieldValues or getVmTemplateNutanix.
 * Only the per-id subnet lookup is retried, and only on rate-limit errors, with attempt count and
 * delay fixed at construction from system properties or a classpath properties file.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetDetail;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.query.Filter;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.util.ProviderConstants;
import com.solbevo.vdi.provider.common.util.RetryExecutor;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class NutanixDiscoveryOpsImpl {

    private static final Logger log = Logger.getLogger(NutanixDiscoveryOpsImpl.class);
    /**
     * Classpath resource holding optional overrides for the retry settings; it may be absent.
     */
    private static final String PROVIDER_NUTANIX_PROPERTIES = "provider-nutanix.properties";
    private static final String RATE_LIMIT_ATTEMPTS_PROPERTY =
            "provider.nutanix.network.rate-limit.attempts";
    private static final String RATE_LIMIT_RETRY_MS_PROPERTY =
            "provider.nutanix.network.rate-limit.retry-ms";
    /**
     * Fallbacks used when a property is missing, unparsable or out of range.
     */
    private static final int DEFAULT_RATE_LIMIT_ATTEMPTS = 5;
    private static final long DEFAULT_RATE_LIMIT_RETRY_MS = 500L;
    /**
     * Loaded once at class initialisation and shared by every instance; it depends on log and
     * PROVIDER_NUTANIX_PROPERTIES being initialised first, which their earlier declaration
     * guarantees.
     */
    private static final Properties PROVIDER_PROPERTIES = loadProviderProperties();

    /**
     * Obtained once from the factory and used by every discovery call in this class.
     */
    DiscoveryInterface discoveryInterface;
    /**
     * Both retry settings are read once per instance, so property changes after construction do
     * not affect existing instances.
     */
    private final int rateLimitAttempts;
    private final long rateLimitRetryMs;

    public NutanixDiscoveryOpsImpl(NutanixInterfaceFactory nutanixInterfaceFactory) {
        discoveryInterface = nutanixInterfaceFactory.getDiscoveryOperationsInterface();
        rateLimitAttempts = getIntProperty(RATE_LIMIT_ATTEMPTS_PROPERTY, DEFAULT_RATE_LIMIT_ATTEMPTS);
        rateLimitRetryMs = getLongProperty(RATE_LIMIT_RETRY_MS_PROPERTY, DEFAULT_RATE_LIMIT_RETRY_MS);
    }

    /**
     * Returns null, not an empty list, when the interface gives no containers; each container id
     * is the cluster reference, and every entry is tagged with type "Cluster".
     */
    public List<ComputeContainerInfo> listComputeContainers() {

        log.trace("Discovering compute containers");

        List<? extends ResourceContainerConfig> rccList = discoveryInterface.listResourceContainers();

        if (rccList == null || rccList.isEmpty()) {
            log.debug("No compute containers found");
            return null;
        }
        List<ComputeContainerInfo> containers = new ArrayList<>(rccList.size());

        for (ResourceContainerConfig rcc : rccList) {

            // Entries of other ResourceContainerConfig subtypes are logged and left out, so the
            // result can be shorter than rccList.
            if (!(rcc instanceof ResourceContainerConfigNutanix rccNutanix)) {
                log.warn("Ignoring unexpected compute container type. Class={}, Data={}.", rcc.getClass(), rcc.toString());
                continue;
            }

            ComputeContainerInfo container = new ComputeContainerInfo();

            container.setId(rccNutanix.getClusterReference());
            container.setName(rccNutanix.getName());
            container.setDescription(rccNutanix.getDescription());

            container.setAdditionalData(new ObjectValue("additional_data",
                    List.of(
                            new PrimitiveValue("type", "Cluster")
                    )));

            containers.add(container);
        }

        log.trace("Discovered {} compute containers", containers.size());

        return containers;
    }


    /**
     * Maps Nutanix network type to a short type.
     */
    private String getNetworkType(String nutanixNetworkType) {

        if (nutanixNetworkType == null) {
            log.trace("Nutanix network type is null");
            return "Unknown";
        }

        return switch (nutanixNetworkType) {
            case "VLAN" -> "VLAN";
            case "OVERLAY" -> "OVERLAY";
            default -> {
                log.trace("Unknown Nutanix network type: {}", nutanixNetworkType);
                yield "Unknown";
            }
        };
    }

    /**
     * When any network id is given, only those ids are looked up and the compute container filter
     * is ignored; with no network id, all networks are listed and optionally narrowed by compute
     * container.
     */
    public List<NetworkInfo> listNetworks(ResourceQuery query) {

        log.trace("Discovering networks");
        Set<String> networkIds = extractAllFieldValues(query, ProviderConstants.NETWORK_ID);
        Set<String> computeContainerIds = extractAllFieldValues(query, ProviderConstants.COMPUTE_CONTAINER_ID);

        try {
            if (!networkIds.isEmpty()) {
                return listNetworksById(networkIds);
            }

            log.debug("network.id filter not provided; listing all networks");
            return listAllNetworks(computeContainerIds);
        } catch (ProviderException e) {
            log.warn("Network discovery failed with provider exception", e);
            throw e;
        } catch (RuntimeException e) {
            log.warn("Network discovery failed with runtime exception", e);
            throw wrapNetworkDiscoveryException("Failed to list networks", e);
        }
    }

    /**
     * Makes one rate-limit-retried call per requested id. Ids with no detail are logged and
     * skipped, description is null, and cluster id and name are empty strings; passing
     * subnetDetail adds the managed and free-IP fields.
     */
    private List<NetworkInfo> listNetworksById(Set<String> networkIds) {
        List<NetworkInfo> networks = new ArrayList<>(networkIds.size());
        for (String networkId : networkIds) {
            SubnetDetail subnetDetail = fetchSubnetById(networkId);

            if(subnetDetail == null) {
                log.error("No subnet detail found for subnet id={}", networkId);
                continue;
            }
            String name = subnetDetail.getName();
            String subnetType = subnetDetail.getSubnetType();
            networks.add(toNetworkInfo(
                    networkId,
                    name,
                    null,
                    subnetType,
                    "",
                    "",
                    subnetDetail));
        }
        log.trace("Discovered {} networks by id {}", networks.size(), networkIds);
        return networks;
    }

    /**
     * Makes a single interface call and flattens the subnets of every Nutanix network config. It
     * returns null when there are no configs, but an empty list when every subnet is filtered out.
     */
    private List<NetworkInfo> listAllNetworks(Set<String> computeContainerIds) {
        List<? extends NetworkConfig> ncList = discoveryInterface.getNetworkConfig();

        if (ncList == null || ncList.isEmpty()) {
            log.debug("No networks found");
            return null;
        }

        List<NetworkInfo> networks = new ArrayList<>(ncList.size());

        for (NetworkConfig nc : ncList) {
            if (!(nc instanceof NetworkConfigNutanix ncNutanix)) {
                log.warn("Ignoring unexpected network type. Class={}, Data={}.", nc.getClass(), nc.toString());
                continue;
            }
            List<SubnetConfigNutanix> subnets = ncNutanix.getSubnets();
            for (SubnetConfigNutanix subnet : subnets) {
                // An empty id set means no filtering; for example with ids {c1}, a subnet in
                // cluster c2 is skipped and one in c1 is kept.
                if (!computeContainerIds.isEmpty() && !computeContainerIds.contains(subnet.getClusterUuid())) {
                    continue;
                }
                // The parent network config's description is shared by each of its subnets, and
                // subnet kind is mapped through getNetworkType.
                networks.add(toNetworkInfo(
                        subnet.getUuid(),
                        subnet.getName(),
                        ncNutanix.getDescription(),
                        subnet.getKind(),
                        subnet.getClusterUuid(),
                        subnet.getClusterName(),
                        null));
            }
        }
        log.trace("Discovered {} networks for compute container(s) {}", networks.size(), computeContainerIds);
        return networks;
    }

    /**
     * Thrown errors come out as ProviderException, with rate-limit errors retried first.
     */
    private SubnetDetail fetchSubnetById(String subnetId) {
        return callWithRateLimitRetry(
                "getSubnetById failed for id=" + subnetId,
                () -> discoveryInterface.getSubnetById(subnetId));
    }

    /**
     * Executes a network discovery call and retries only when Nutanix reports that the request was
     * rate limited. All other runtime exceptions are translated to provider exceptions immediately
     * so callers above still receive the correct provider error type.
     */
    private <T> T callWithRateLimitRetry(String action, Supplier<T> call) {
        // The retry predicate excludes ProviderException so such errors are not retried, and the
        // mapper passes them through unchanged while other errors are wrapped with the action
        // text. The warning shows maxAttempts minus one as the total, treating the first call as
        // not a retry, so with 5 attempts it reads 1/4 up to 4/4.
        return RetryExecutor.execute(
                action,
                call,
                rateLimitAttempts,
                rateLimitRetryMs,
                e -> !(e instanceof ProviderException) && isRateLimited(e.getMessage()),
                e -> e instanceof ProviderException
                        ? (ProviderException) e
                        : wrapNetworkDiscoveryException(action, e),
                (attempt, maxAttempts) -> log.warn(
                        "Rate limited on {}, retry {}/{}",
                        action,
                        attempt,
                        maxAttempts - 1));
    }

    /**
     * type, cluster_id and cluster_name are always added; managed and available_ip_count appear
     * only when subnetDetail is present, which happens only on the lookup-by-id path.
     */
    private NetworkInfo toNetworkInfo(
            String id, String name, String description,
            String nutanixNetworkType, String clusterId, String clusterName, SubnetDetail subnetDetail) {

        NetworkInfo network = new NetworkInfo();
        network.setId(id);
        network.setName(name);
        network.setDescription(description);
        List<FieldValue> additionalData = new ArrayList<>();
        additionalData.add(
                new PrimitiveValue(
                        "type",
                        getNetworkType(nutanixNetworkType)));
        additionalData.add(new PrimitiveValue("cluster_id", clusterId));
        additionalData.add(new PrimitiveValue("cluster_name", clusterName));
        if (subnetDetail != null) {
            additionalData.add(new PrimitiveValue("managed", subnetDetail.isIpamManaged()));
            // When IP usage or its free count is missing, the available_ip_count field is left out
            // and only an error is logged.
            if (subnetDetail.getIpUsage() != null && subnetDetail.getIpUsage().getNumFreeIPs() != null) {
                additionalData.add(new PrimitiveValue("available_ip_count", subnetDetail.getIpUsage().getNumFreeIPs()));
            } else {
                log.error("No IP usages detail found for subnet id={}", id);
            }
        }
        network.setAdditionalData(new ObjectValue("additional_data", additionalData));
        return network;
    }

    /**
     * Builds "prefix: message", logs it, and classifies it as RATE_LIMIT_EXCEEDED when the message
     * matches isRateLimited, so rate-limit failures that outlast their retries keep that type;
     * anything else becomes INTERNAL_ERROR.
     */
    private ProviderException wrapNetworkDiscoveryException(String prefix, RuntimeException e) {
        String err = prefix + ": " + e.getMessage();
        log.warn(err, e);
        ProviderErrorType errorType = isRateLimited(e.getMessage())
            ? ProviderErrorType.RATE_LIMIT_EXCEEDED
            : ProviderErrorType.INTERNAL_ERROR;
        return NutanixException.providerException(errorType, err);
    }

    private static boolean isRateLimited(String msg) {
        // Plain substring match, so either token anywhere in the text counts; a null message is
        // never treated as rate limited.
        return msg != null && (msg.contains("RATE_LIMIT_EXCEEDED") || msg.contains("Response Code: 429"));
    }

    /**
     * A missing resource yields an empty Properties and a read failure is only logged, so every
     * lookup then falls back to system properties or defaults.
     */
    private static Properties loadProviderProperties() {
        Properties properties = new Properties();
        try (InputStream stream = NutanixDiscoveryOpsImpl.class.getClassLoader()
                .getResourceAsStream(PROVIDER_NUTANIX_PROPERTIES)) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException e) {
            log.warn("Failed to load {}. Using default values.", PROVIDER_NUTANIX_PROPERTIES, e);
        }
        return properties;
    }

    /**
     * Values are trimmed and must be strictly positive; for example " 3 " gives 3, while "0", "-2"
     * or "abc" log a warning and give the default 5.
     */
    private static int getIntProperty(String key, int defaultValue) {
        String value = getPropertyValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed > 0) {
                return parsed;
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid property {}={} found. Using default value={}.", key, value, defaultValue);
            return defaultValue;
        }
        log.warn("Invalid property {}={} found. Using default value={}.", key, value, defaultValue);
        return defaultValue;
    }

    /**
     * Unlike the attempt count, zero is accepted here, so "0" means no delay; "-1" or "abc" give
     * the default 500.
     */
    private static long getLongProperty(String key, long defaultValue) {
        String value = getPropertyValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed >= 0) {
                return parsed;
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid property {}={} found. Using default value={}.", key, value, defaultValue);
            return defaultValue;
        }
        log.warn("Invalid property {}={} found. Using default value={}.", key, value, defaultValue);
        return defaultValue;
    }

    /**
     * A JVM system property takes precedence over the same key in the properties file.
     */
    private static String getPropertyValue(String key) {
        String systemValue = System.getProperty(key);
        if (systemValue != null) {
            return systemValue;
        }
        return PROVIDER_PROPERTIES.getProperty(key);
    }

    /**
     * Returns null only when the config or its list is null; an empty list from the provider gives
     * an empty result, not null.
     */
    public List<StorageContainerInfo> listStorageContainers() {

        log.trace("Discovering storage containers");

        StorageConfig storageConfig = discoveryInterface.getStorageContainers();

        if (storageConfig == null || storageConfig.getStorageContainers() == null) {
            log.debug("No storage containers found");
            return null;
        }

        List<StorageContainerInfo> storageContainers = new ArrayList<>(storageConfig.getStorageContainers().size());

        for (StorageConfig.StorageContainerObject storageObj : storageConfig.getStorageContainers()) {

            StorageContainerInfo storageContainer = new StorageContainerInfo();

            storageContainer.setId(storageObj.getId());
            storageContainer.setName(storageObj.getName());
            storageContainer.setAdditionalData(new ObjectValue("additional_data",List.of(
                    new PrimitiveValue("cluster_id", storageObj.getClusterId())
            )));

            storageContainers.add(storageContainer);
        }

        log.trace("Discovered {} storage containers", storageContainers.size());

        return storageContainers;
    }

    /**
     * Requires both container_key and container_value conditions with the EQ operator; field names
     * match case-insensitively and a later duplicate overwrites an earlier one. A null query
     * throws a plain ProviderException, while missing filter parts throw invalid-parameter errors.
     */
    private VmTemplateNutanix getVmTemplateNutanix(ResourceQuery query) throws ProviderException {
        if (query == null) {
            throw new ProviderException("query is null");
        }

        Filter filter = query.getFilter();
        if (filter == null) {
            throw NutanixException.invalidParameter("Filter is null");
        }

        List<FilterCondition> filterCondition = filter.getConditions();
        if (filterCondition == null || filterCondition.isEmpty()) {
            throw NutanixException.invalidParameter("Filter condition is null or empty");
        }

        String categoryKey = null;
        String categoryValue = null;
        for (FilterCondition fc : filterCondition) {
            if ("container_key".equalsIgnoreCase(fc.getField()) && fc.getOp() == Operator.EQ) {
                categoryKey = String.valueOf(fc.getValue());
            }
            if ("container_value".equalsIgnoreCase(fc.getField()) && fc.getOp() == Operator.EQ) {
                categoryValue = String.valueOf(fc.getValue());
            }
        }

        if (categoryKey == null) {
            throw NutanixException.invalidParameter("container_key is not available in filter");
        }
        if (categoryValue == null) {
            throw NutanixException.invalidParameter("container_value is not available in filter");
        }

        // The key becomes the spec's parent and the value its name before the builder turns it
        // into a Nutanix VM template.
        VmContainerSpec vmContainerSpec = new VmContainerSpec();
        vmContainerSpec.setParent(categoryKey);
        vmContainerSpec.setName(categoryValue);

        return NutanixParamBuilder.buildVmTemplateNutanix(vmContainerSpec);
    }
    /**
     * Filter errors from getVmTemplateNutanix are thrown before the try and propagate unchanged. A
     * null VM list gives an empty list, VMs the parser returns null for are skipped, and any
     * failure inside the try becomes an INTERNAL_ERROR ProviderException.
     */
    public List<VmInfo> listVMs(ResourceQuery query) {
        VmTemplateNutanix vmTemplateNutanix = getVmTemplateNutanix(query);

        log.debug("Fetching vms for id={}, name={}", vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

        // get virtual machines based on vm container spec
        try {
            List<? extends VirtualMachine> vms = discoveryInterface.getVirtualMachines(vmTemplateNutanix);
            if (vms == null) {
                log.debug("getVirtualMachines returned null for id={}, name={}", vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
                return List.of();
            }

            log.debug("Found {} vms for id={}, name={}", vms.size(), vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

            List<VmInfo> vmInfoList = new ArrayList<>();
            for (VirtualMachine vm : vms) {
                VmInfo vmInfo = NutanixVmInfoParser.getVmInfo(vm);
                if (vmInfo == null) {
                    log.warn("Ignoring VM because parsing returned null.");
                    continue;
                }
                vmInfoList.add(vmInfo);
            }
            return vmInfoList;
        } catch (Exception e) {
            String err = String.format(
                    "getVirtualMachines failed for id=%s, name=%s: %s",
                    vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), e.getMessage());
            ProviderException providerException = NutanixException.providerException(ProviderErrorType.INTERNAL_ERROR, err);
            // Mark the error retryable when Nutanix could not fetch all VMs for the template.
            String exMsg = e.getMessage();
            // Only this exact substring in the underlying message makes the error retryable; any
            // other message stays INTERNAL_ERROR.
            if (exMsg != null && exMsg.contains("Failed to fetch all Virtual Machines for Template")) {
                providerException.setErrorType(ProviderErrorType.INTERNAL_ERROR_RETRYABLE);
            }
            log.warn(err, e);
            throw providerException;
        }
    }

    /**
     * Returns null when no images exist, and non-Nutanix image configs are skipped; version id and
     * name are read straight from the image fields into additional_data.
     */
    public List<GoldenImageInfo> listGoldenImages() {

        log.trace("Discovering images");

        List<? extends ImageConfig> icList = discoveryInterface.getImageConfig();

        if (icList == null || icList.isEmpty()) {
            log.debug("No images found");
            return null;
        }

        List<GoldenImageInfo> goldenImages = new ArrayList<>(icList.size());

        for (ImageConfig ic : icList) {

            if (!(ic instanceof ImageConfigNutanix icNutanix)) {
                log.warn("Ignoring unexpected image type. Class={}, Data={}.", ic.getClass(), ic.toString());
                continue;
            }

            GoldenImageInfo goldenImage = new GoldenImageInfo();

            goldenImage.setId(icNutanix.getId());
            goldenImage.setName(icNutanix.getName());
            goldenImage.setDescription(icNutanix.getDescription());
            goldenImage.setAdditionalData(new ObjectValue("additional_data", List.of(
                    new PrimitiveValue("version_id", icNutanix.versionId),
                    new PrimitiveValue("version_name", icNutanix.versionName)
            )));

            goldenImages.add(goldenImage);
        }
        log.trace("Discovered {} images", goldenImages.size());

        return goldenImages;
    }

    /**
     * Each requested golden image yields at most one snapshot, made from the version id and name
     * of its first matching image config. Partial matches are returned without error; only a total
     * miss throws resource-not-found.
     */
    public List<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query) {

        log.trace("Discovering snapshots");

        Set<String> goldenImages = extractAllFieldValues(query, ProviderConstants.GOLDEN_IMAGE_ID);

        if(goldenImages.isEmpty()){
            throw NutanixException.invalidParameter("Golden image id(s) not provided as query parameter");
        }

        List<? extends ImageConfig> icList = discoveryInterface.getImageConfig();

        if (icList == null || icList.isEmpty()) {
            throw NutanixException.resourceNotFound("No golden image found on provider");
        }

        List<ImageSnapshotInfo> imageSnapshotInfos = new ArrayList<>(goldenImages.size());
        // A separate copy tracks what is still unmatched so goldenImages stays whole for the log
        // and error messages; for request {A, B}, a second entry for A is skipped after the first
        // one is found.
        Set<String> pendingGoldenImages = new LinkedHashSet<>(goldenImages);

        for (ImageConfig ic : icList) {

            if (!(ic instanceof ImageConfigNutanix icNutanix)) {
                log.warn("Ignoring unexpected image type. Class={}, Data={}.", ic.getClass(), ic.toString());
                continue;
            }

            if(icNutanix.getId() == null || icNutanix.getId().isEmpty()){
                log.warn("Ignoring image with empty id. Class={}, Data={}.", ic.getClass(), ic.toString());
                continue;
            }

            if(!pendingGoldenImages.contains(icNutanix.getId())){
                continue;
            }

            ImageSnapshotInfo imageSnapshotInfo = new ImageSnapshotInfo();

            imageSnapshotInfo.setId(icNutanix.getVersionId());
            imageSnapshotInfo.setName(icNutanix.getVersionName());

            imageSnapshotInfos.add(imageSnapshotInfo);
            pendingGoldenImages.remove(icNutanix.getId());
            // Once every requested id is found, the rest of the image list is not scanned.
            if(pendingGoldenImages.isEmpty()){
                log.trace("All requested golden image snapshots found; stopping image scan early");
                break;
            }
        }

        if(imageSnapshotInfos.isEmpty()){
            throw NutanixException.resourceNotFound("No snapshot found for golden image(s): " + goldenImages);
        }
        log.trace("Discovered {} snapshot(s) for golden image(s) {}", imageSnapshotInfos.size(), goldenImages);
        return imageSnapshotInfos;
    }

    /**
     * Keeps only conditions whose field matches case-insensitively and whose operator is EQ, drops
     * null values and converts the rest with String.valueOf. The LinkedHashSet removes duplicates
     * and keeps request order; a missing query, filter or condition list gives an empty set.
     */
    private Set<String> extractAllFieldValues(ResourceQuery query, String fieldKey) {

        if (query == null || query.getFilter() == null || query.getFilter().getConditions() == null) {
            return Collections.emptySet();
        }

        return query.getFilter().getConditions().stream()
                .filter(c -> fieldKey.equalsIgnoreCase(c.getField()))
                .filter(c -> c.getOp() == Operator.EQ)
                .map(c -> c.getValue())
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
