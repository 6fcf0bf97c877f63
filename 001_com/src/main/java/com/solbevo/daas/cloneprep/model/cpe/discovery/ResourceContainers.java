/*
 * Holds the resource containers a provider's discovery lists, each with id, name and a type
 * string.
 */
package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: ResourceContainers.
 */
public class ResourceContainers {

    public static class ResourceContainer {
        public String id;
        public String name;
        public String type;
    }

    /**
     * Created empty, so callers can iterate or add without a null check.
     */
    public List<ResourceContainer> resourceContainers = new ArrayList<>();
}
