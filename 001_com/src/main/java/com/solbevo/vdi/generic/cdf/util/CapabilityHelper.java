/*
 * Builds a provider-neutral description of what a capacity provider can do. The public entry
 * points first find the provider, either by object GUID in the directory or from a given
 * CapacityProvider by its CN. They then ask that provider's ProviderClient for a
 * ProviderCapability and pass its per-feature field configuration through
 * mapFieldConfigurationToCapabilityDetails. That mapping turns each feature's request parameters
 * and response fields into FieldDef trees by recursive walks. It also attaches a GET data source
 * built from a fixed per-feature URL template plus the query filter keys. Small helpers then read
 * back feature lists, query parameters and the feature named by a query parameter's prefix.
 */
package com.solbevo.vdi.generic.cdf.util;

import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.generic.model.CapabilityDetails;
import com.solbevo.vdi.generic.model.CapabilityDetails.CapabilityDefinition;
import com.solbevo.vdi.generic.model.CapabilityDetails.DataSource;
import com.solbevo.vdi.generic.model.CapabilityDetails.FieldDef;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.QueryFilterDefinition;
import com.solbevo.vdi.provider.api.config.ResponseFieldDefinition;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CapabilityHelper {
    private static final Logger LOG = Logger.getLogger(CapabilityHelper.class);
    private static final String GET_METHOD = "GET";

    /**
     * The URL templates keep their placeholders unexpanded; this class never substitutes
     * {version}, {id} or {storageId}, it only hands the template out as a data source href.
     */
    private static final String BASE_RESOURCE_URL = "/external/{version}/capacity-providers/{id}/";
    private static final String COMPUTE_PROFILE_URL = BASE_RESOURCE_URL + "compute-profiles";
    private static final String VM_CONTAINER_URL = BASE_RESOURCE_URL + "vm-containers";
    private static final String GOLDEN_IMAGE_URL = BASE_RESOURCE_URL + "images";
    private static final String IMAGE_SNAPSHOT_URL = BASE_RESOURCE_URL + "image-snapshots";
    private static final String WORKLOAD_CONTAINER_URL = BASE_RESOURCE_URL + "workload-containers";
    private static final String COMPUTE_CONTAINER_URL = BASE_RESOURCE_URL + "compute-containers";
    private static final String NETWORK_URL = BASE_RESOURCE_URL + "networks";
    private static final String STORAGE_CONTAINER_URL = BASE_RESOURCE_URL + "storage-containers";
    /**
     * Storage policies nest under a storage container, so this expands to
     * /external/{version}/capacity-providers/{id}/storage-containers/{storageId}/storage-policies
     * and carries the extra {storageId} placeholder.
     */
    private static final String STORAGE_POLICY_URL = STORAGE_CONTAINER_URL + "/{storageId}/storage-policies";

    /**
     * Separates the feature prefix from the attribute in a query parameter key, as in
     * network.name; it is used as a literal string by contains and indexOf, not as a regex.
     */
    private static final String FEATURE_ATTR_DELIMITER = ".";

    /**
     * Immutable lookup from feature to URL template; a feature missing from this map gets a null
     * data source in getDataSource rather than an error.
     */
    private static final Map<Feature, String> FEATURE_URL_MAP = Map.of(
            Feature.COMPUTE_PROFILE, COMPUTE_PROFILE_URL,
            Feature.VM_CONTAINER, VM_CONTAINER_URL,
            Feature.GOLDEN_IMAGE, GOLDEN_IMAGE_URL,
            Feature.GOLDEN_IMAGE_SNAPSHOT, IMAGE_SNAPSHOT_URL,
            Feature.WORKLOAD_CONTAINER, WORKLOAD_CONTAINER_URL,
            Feature.COMPUTE_CONTAINER, COMPUTE_CONTAINER_URL,
            Feature.NETWORK, NETWORK_URL,
            Feature.STORAGE, STORAGE_CONTAINER_URL,
            Feature.STORAGE_POLICY, STORAGE_POLICY_URL
    );

    /**
     * Every member is static, so the constructor is private and no instance is created.
     */
    private CapabilityHelper() {
    }

    /**
     * Converts a map of provider field configurations into a high-level CapabilityDetails model.
     *
     * This method iterates over each feature (e.g., COMPUTE_PROFILE, NETWORK) and its
     * associated configuration (`FieldConfiguration`) and maps:
     * - request parameters to expected format,
     * - response fields to expected format,
     * - and data source details to standardize how resources should be fetched.
     *
     * @param fieldConfigurations A map of features to their raw API field configurations.
     * @return A {@link CapabilityDetails} object containing the mapped capability definitions.
     */
    public static CapabilityDetails mapFieldConfigurationToCapabilityDetails(Map<Feature, FieldConfiguration> fieldConfigurations) {
        // The capability map set on the details is non-null in every case, so an empty or null
        // input still returns a details object with an empty map.
        CapabilityDetails details = new CapabilityDetails();

        // A null or empty input yields the immutable Map.of(); otherwise entries with a null
        // feature or null configuration are dropped before collecting, so three entries with one
        // null value give two definitions. Keys come from a Map, so toMap never sees a duplicate
        // key.
        final Map<Feature, CapabilityDefinition> capDefs =
                Optional.ofNullable(fieldConfigurations)
                        .filter(map -> !map.isEmpty())
                        .map(map -> map.entrySet().stream()
                                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                                .collect(Collectors.toMap(
                                        Map.Entry::getKey,
                                        entry -> {
                                            // Each definition is built from three independent
                                            // parts; a null request-param or response-field list
                                            // becomes an empty list, while the data source may
                                            // stay null.
                                            CapabilityDefinition def = new CapabilityDefinition();
                                            def.setRequestParams(mapRequestParamsToFieldDef(
                                                    entry.getKey(),
                                                    entry.getValue().getRequestParams()
                                            ));
                                            // Only features with a URL template get a data source,
                                            // and the query filter keys become its query
                                            // parameters.
                                            def.setDataSource(getDataSource(
                                                    entry.getKey(),
                                                    entry.getValue().getQueryFilters()
                                            ));
                                            def.setResponseFields(mapResponseFieldsToFieldDef(
                                                    entry.getValue().getResponseFields()
                                            ));
                                            return def;
                                        }
                                ))
                        ).orElse(Map.of());

        details.setCapabilities(capDefs);
        return details;
    }

    /**
     * Converts a list of raw SDK {@link ApiRequestParameterDefinition} to internal field definitions.
     */
    private static List<FieldDef> mapRequestParamsToFieldDef(Feature feature, List<ApiRequestParameterDefinition> params) {
        // Null and empty both map to the immutable List.of(); otherwise null entries are skipped
        // and the result is a new list in input order.
        if (params == null || params.isEmpty()) return List.of();
        return params.stream()
                .filter(Objects::nonNull)
                .map(param -> mapApiRequestParamToFieldDef(feature, param))
                .collect(Collectors.toList());
    }

    /**
     * Converts a list of raw {@link ResponseFieldDefinition} to internal field definitions.
     */
    private static List<FieldDef> mapResponseFieldsToFieldDef(List<ResponseFieldDefinition> fields) {
        // Same contract as the request-param mapper: null or empty gives List.of(), null entries
        // are skipped and input order is kept.
        if (fields == null || fields.isEmpty()) return List.of();
        return fields.stream()
                .filter(Objects::nonNull)
                .map(CapabilityHelper::mapResponseFieldToFieldDef)
                .collect(Collectors.toList());
    }

    /**
     * Maps a single API request parameter to a {@link FieldDef}.
     * Recursively maps nested properties and list items if they exist.
     */
    private static FieldDef mapApiRequestParamToFieldDef(Feature feature, ApiRequestParameterDefinition param) {
        // Entry point of the recursion for nested parameters; the feature is passed unchanged down
        // every level.
        if (param == null) return null;
        FieldDef def = new FieldDef();
        def.setKey(param.getKey());
        // The type is stored in its toString form, and a missing type stays null instead of
        // failing.
        def.setType(param.getType() == null ? null : param.getType().toString());
        def.setRequired(param.isRequired());

        List<Object> allowedValues = param.getAllowedValues();
        // Allowed values of any type become strings, so an Integer 4 becomes "4"; null values are
        // dropped, and a null or empty list leaves allowedValues unset on the FieldDef.
        if (allowedValues != null && !allowedValues.isEmpty()) {
            def.setAllowedValues(allowedValues.stream()
                    .filter(Objects::nonNull)
                    .map(String::valueOf)
                    .collect(Collectors.toList()));
        }

        // Object-typed parameters carry child parameters, each mapped by this same method, so the
        // FieldDef tree mirrors the input's nesting depth.
        List<ApiRequestParameterDefinition> properties = param.getProperties();
        if (properties != null && !properties.isEmpty()) {
            def.setProperties(properties.stream()
                    .filter(Objects::nonNull)
                    .map(prop -> mapApiRequestParamToFieldDef(feature, prop))
                    .collect(Collectors.toList()));
        }

        // A list parameter describes its element type through one definition, which becomes items
        // rather than an entry in properties.
        ApiRequestParameterDefinition listElement = param.getListElement();
        if (listElement != null) {
            def.setItems(mapApiRequestParamToFieldDef(feature, listElement));
        }

        return def;
    }

    /**
     * Generates a {@link DataSource} object for a given feature using its predefined URL
     * and the keys of its query filters as query parameters.
     */
    private static DataSource getDataSource(Feature feature, List<QueryFilterDefinition> queryFilterDefinitions) {
        // The href is the raw template; for example, NETWORK gives
        // /external/{version}/capacity-providers/{id}/networks.
        String href = FEATURE_URL_MAP.get(feature);
        // A feature without a template yields null rather than a partly filled DataSource.
        if (href == null) return null;

        DataSource dataSource = new DataSource();
        dataSource.setHref(href);
        // The method is always GET; only the href and the query parameters vary by feature.
        dataSource.setMethod(GET_METHOD);

        // Only the filter keys are kept, in list order; a null filter list leaves the query params
        // unset on the DataSource.
        if (queryFilterDefinitions != null) {
            dataSource.setQueryParams(queryFilterDefinitions.stream()
                    .map(QueryFilterDefinition::getKey)
                    .collect(Collectors.toList()));
        }
        return dataSource;
    }

    /**
     * Maps a {@link ResponseFieldDefinition} to a {@link FieldDef}.
     * Recursively maps nested properties and list items.
     */
    private static FieldDef mapResponseFieldToFieldDef(ResponseFieldDefinition resp) {
        // Works like mapApiRequestParamToFieldDef for response fields, but copies only the key,
        // type, child properties and list element; the required flag and allowed values are not
        // set.
        if (resp == null) return null;

        FieldDef def = new FieldDef();
        def.setKey(resp.getKey());
        def.setType(resp.getType() == null ? null : resp.getType().toString());

        List<ResponseFieldDefinition> properties = resp.getProperties();
        if (properties != null && !properties.isEmpty()) {
            def.setProperties(properties.stream()
                    .filter(Objects::nonNull)
                    .map(CapabilityHelper::mapResponseFieldToFieldDef)
                    .collect(Collectors.toList()));
        }

        ResponseFieldDefinition listElement = resp.getListElement();
        if (listElement != null) {
            def.setItems(mapResponseFieldToFieldDef(listElement));
        }

        return def;
    }

    /**
     * Retrieves the {@link ProviderCapability} for a given capacity provider CN
     * via its associated {@link ProviderClient}.
     */
    private static ProviderCapability getProviderCapability(String capacityProviderCn) {
        // The client lookup is by CN; a missing client is logged and reported as null, which each
        // caller turns into an empty set or a null result.
        ProviderClient providerClient = ProviderLifecycleManager.getOrCreateProviderClient(capacityProviderCn);
        if (providerClient == null) {
            LOG.warn("Failed to get the provider client for CN: {}", capacityProviderCn);
            return null;
        }
        return providerClient.getCapability();
    }

    /**
     * Returns the set of operational capabilities for a specific capacity provider.
     */
    public static Set<OperationalCapabilityType> getOperationalCapabilities(String capacityProviderCn) {
        // A null capability and a null set from it both end as the immutable empty Set.of().
        return Optional.ofNullable(getProviderCapability(capacityProviderCn))
                .map(ProviderCapability::getOperationalCapabilities)
                .orElse(Set.of());
    }

    /**
     * providerId is used as an object GUID; a directory error gives null, as does any null result
     * from the CapacityProvider overload.
     */
    public static CapabilityDetails getCapabilities(String providerId) {
        CapacityProvider capacityProvider = resolveCapacityProvider(providerId);
        if (capacityProvider == null) {
            return null;
        }
        return getCapabilities(capacityProvider);
    }

    /**
     * Returns the features that have a definition, in the capability map's iteration order, as an
     * unmodifiable list; capabilityDetails and its map must be non-null.
     */
    public static List<Feature> getCapabilities(CapabilityDetails capabilityDetails) {
        return capabilityDetails.getCapabilities().keySet().stream().toList();
    }

    /**
     * The directory object is used two ways here: its CN selects the provider client, while its
     * object GUID appears only in the warnings. A null capability or a null field configuration
     * gives null, whereas an empty configuration gives details with no capabilities.
     */
    public static CapabilityDetails getCapabilities(CapacityProvider capacityProvider) {
        ProviderCapability providerCapability = getProviderCapability(capacityProvider.getCn());
        if (providerCapability == null) {
            LOG.warn("Failed to fetch capabilities for provider id: {} — providerCapability is null", capacityProvider.getObjectGUID());
            return null;
        }
        Map<Feature, FieldConfiguration> fieldConfiguration = providerCapability.getFieldConfiguration();
        if (fieldConfiguration == null) {
            LOG.warn("Failed to fetch capabilities for provider id: {} — fieldConfiguration is null", capacityProvider.getObjectGUID());
            return null;
        }

        return mapFieldConfigurationToCapabilityDetails(fieldConfiguration);
    }

    /**
     * The feature must be a key in the capability map, because the lookup result is dereferenced
     * directly; a definition with no data source returns an empty list.
     */
    public static List<String> getCapabilityQueryParams(Feature feature, CapabilityDetails capabilityDetails) {
        DataSource datasource = capabilityDetails.getCapabilities().get(feature).getDataSource();
        return datasource == null ? List.of() : datasource.getQueryParams();
    }

    /**
     * Looks the provider up in the default VDI context; an ADAMServerException is logged with its
     * stack trace and turned into null, the signal getCapabilities(String) checks for.
     */
    private static CapacityProvider resolveCapacityProvider(String providerGuid) {
        try {
            return AdamCapacityProviderManager.getInstance().getByObjectGuid(VDIContext.getDefaultContext(), providerGuid);
        } catch (ADAMServerException e) {
             LOG.warn("Error resolving CapacityProvider for GUID: {}", providerGuid, e);
            return null;
        }
    }

    // Extracts the Feature from the prefix of a query parameter key (text before the first delimiter)
    public static Feature getFeatureFromQueryParam(String queryParam) {
        // A null key, or one without a dot, cannot name a feature; for example, "name" returns
        // null after a debug log.
        if (queryParam == null || !queryParam.contains(FEATURE_ATTR_DELIMITER)) {
            LOG.debug("Capabilities API returned an invalid query parameter '{}' (missing feature attribute delimiter '{}').",
                queryParam, FEATURE_ATTR_DELIMITER);
            return null;
        }

        // Only the text before the first dot counts, so "network.subnet.id" yields the prefix
        // "network".
        String featurePrefix = queryParam.substring(0, queryParam.indexOf(FEATURE_ATTR_DELIMITER));
        LOG.debug("Extracted feature prefix '{}' from query parameter '{}' in Capabilities API.", featurePrefix, queryParam);
        try {
            // The prefix is upper-cased to match enum constant names: "network" becomes
            // Feature.NETWORK, while "foo" makes valueOf throw and the method returns null.
            Feature feature = Feature.valueOf(featurePrefix.toUpperCase());
            LOG.debug("Successfully converted feature prefix '{}' to Feature enum '{}'.", featurePrefix, feature);
            return feature;
        } catch (IllegalArgumentException e) {
            LOG.debug("Capabilities API: Invalid feature prefix '{}' in query parameter '{}'; unable to convert to Feature enum: {}",
                featurePrefix, queryParam, e.toString());
            return null;
        }
    }
}
