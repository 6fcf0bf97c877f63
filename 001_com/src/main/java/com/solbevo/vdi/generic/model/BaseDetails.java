package com.solbevo.vdi.generic.model;

import java.util.Map;

/**
 * Common details of a resource discovered on a capacity provider: its id, name and description,
 * the provider's additional data (flattened) and the extended info kept in the tracker.
 */
public class BaseDetails {

    private String id;
    private String name;
    private String description;
    private Map<String, Object> additionalData;
    private Map<String, String> extendedInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The provider's additional data, as flattened by DiscoveryAdditionalDataMapper; may be null.
     */
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Extended info kept with the resource in the capacity provider tracker; may be null.
     */
    public Map<String, String> getExtendedInfo() {
        return extendedInfo;
    }

    public void setExtendedInfo(Map<String, String> extendedInfo) {
        this.extendedInfo = extendedInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + "]";
    }
}
