package com.solbevo.vdi.provider.hyperv.operations.util;

import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for extracting, and caching query parameters from a ResourceQuery.
 */
public class QueryParams {

    /**
     * This key is built from the string form of Feature.COMPUTE_CONTAINER plus ".id", so it
     * changes if that constant's string form changes.
     */
    public static final String CLUSTER_ID = Feature.COMPUTE_CONTAINER + ".id";
    public static final String VM_TAG = "tag";
    public static final String STORAGE_TYPE = "storageType";
    public static final String VM_HOST_NAME = "vmHostName";
    public static final String STORAGE_PATH = "storagePath";
    public static final String FILTER_BY_LABEL_KEY = "filterByLabel";

    private final ResourceQuery query;
    /**
     * Holds at most one value per field name. HashMap is not synchronized, so an instance shared
     * between threads needs outside locking.
     */
    private final Map<String, String> cache;
    
    /**
     * Private constructor to enforce factory method usage.
     *
     * @param query the resource query
     */
    private QueryParams(ResourceQuery query) {
        this.query = query;
        this.cache = new HashMap<>();
    }
    
    /**
     * Creates a QueryParams instance from a ResourceQuery.
     *
     * @param query the resource query
     * @return QueryParams instance
     */
    public static QueryParams from(ResourceQuery query) {
        return new QueryParams(query);
    }
    
    /**
     * Creates a QueryParams instance with the given fields extracted up front.
     *
     * @param query the resource query
     * @param expectedFields fields to extract and cache immediately
     * @return QueryParams instance
     */
    public static QueryParams from(ResourceQuery query, String... expectedFields) {
        QueryParams params = new QueryParams(query);
        for (String field : expectedFields) {
            // Pre-populating makes these fields show in size(), getAll() and toString() before any
            // getter is called.
            params.get(field); // Pre-populate the cache
        }
        return params;
    }


    /**
     * Creates QueryParams for network operations.
     * Requires: cluster id
     *
     * @param query the resource query
     * @return QueryParams with network-related fields marked
     */
    public static QueryParams forNetworks(ResourceQuery query) {
        return from(query, CLUSTER_ID);
    }

    /**
     * Creates QueryParams for storage container operations.
     * Requires: cluster id
     *
     * @param query the resource query
     * @return QueryParams with storage container-related fields marked
     */
    public static QueryParams forStorageContainers(ResourceQuery query) {
        return from(query, CLUSTER_ID);
    }

    /**
     * Creates QueryParams for golden image operations.
     * Extracts: VM tag, filterByLabel
     *
     * @param query the resource query
     * @return QueryParams with golden image-related fields marked
     */
    public static QueryParams forGoldenImages(ResourceQuery query) {
        return from(query, VM_TAG, FILTER_BY_LABEL_KEY);
    }

    /**
     * Creates QueryParams for storage folder operations.
     * Extracts: storage type, VM host name, storage path
     *
     * @param query the resource query
     * @return QueryParams with storage folder-related fields marked
     */
    public static QueryParams forStorageFolders(ResourceQuery query) {
        return from(query, STORAGE_TYPE, VM_HOST_NAME, STORAGE_PATH);
    }
    
    /**
     * Gets a parameter value with caching.
     * Performs filter condition extraction only on first access per field.
     *
     * @param fieldName the field name to extract
     * @return the field value, an empty string if not found, or null if query is null
     */
    public String get(String fieldName) {
        // A null query returns null and caches nothing, so size() stays 0 for such an instance.
        if (query == null) {
            return null;
        }

        // The extractor never returns null, so every field is extracted at most once. Later
        // changes to the query's filter are not seen.
        return cache.computeIfAbsent(fieldName, k -> FilterConditionExtractor.extractFieldValue(query, k));
    }


    /**
     * Gets a parameter value or returns a default if the value is null.
     *
     * @param fieldName the field name to extract
     * @param defaultValue value to return if the value is null
     * @return the field value or defaultValue
     */
    public String getOrDefault(String fieldName, String defaultValue) {
        String value = get(fieldName);
        // The default applies only when the query is null, since a missing field yields an empty
        // string, not null.
        return value != null ? value : defaultValue;
    }


    /**
     * Gets the cluster ID parameter.
     *
     * @return cluster ID, or null if not provided
     */
    public String getClusterId() {
        // This and the getters below give an empty string when the field is absent, and null only
        // when the query itself is null.
        return get(CLUSTER_ID);
    }

    /**
     * Gets the VM tag parameter.
     *
     * @return VM tag, or null if not provided
     */
    public String getVmTag() {
        return get(VM_TAG);
    }

    /**
     * Gets the storage type parameter.
     *
     * @return storage type, or null if not provided
     */
    public String getStorageType() {
        return get(STORAGE_TYPE);
    }

    /**
     * Gets the VM host name parameter.
     *
     * @return VM host name, or null if not provided
     */
    public String getVmHostName() {
        return get(VM_HOST_NAME);
    }

    /**
     * Gets the storage path parameter.
     *
     * @return storage path, or null if not provided
     */
    public String getStoragePath() {
        return get(STORAGE_PATH);
    }

    /**
     * Gets the filter by label parameter.
     *
     * @return filter by label, or null if not provided
     */
    public String getFilterByLabel() {
        return get(FILTER_BY_LABEL_KEY);
    }

    /**
     * Checks if a field has a non-null value.
     *
     * @param fieldName the field name to check
     * @return true if the field value is not null
     */
    public boolean has(String fieldName) {
        // True for any non-null query, even when the field is absent, because an absent field
        // yields an empty string.
        return get(fieldName) != null;
    }


    /**
     * Gets all cached parameters.
     *
     * @return Map of cached field values
     */
    public Map<String, String> getAll() {
        // Returns a copy, so callers cannot change the cache through it.
        return new HashMap<>(cache);
    }


    /**
     * Gets the number of cached parameters.
     *
     * @return number of fields extracted and cached
     */
    public int size() {
        // Counts every field looked up, including ones not found and stored as empty strings.
        return cache.size();
    }

    /**
     * Checks if this QueryParams has been accessed at all.
     *
     * @return true if no fields have been extracted yet
     */
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public String toString() {
        return "QueryParams{" +
                "cached=" + cache +
                '}';
    }
}
