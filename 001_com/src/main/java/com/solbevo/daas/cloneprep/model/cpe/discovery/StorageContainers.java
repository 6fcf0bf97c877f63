/*
 * Holds the storage containers a provider's discovery returns, each tied to its cluster through
 * clusterId.
 */
package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: StorageContainers.
 */
public class StorageContainers {

    public static class StorageContainer {
        public String id;
        public String name;
        public String clusterId;
    }

    /**
     * Created empty, so a provider with no storage yields an empty list.
     */
    public List<StorageContainer> storageContainers = new ArrayList<>();
}
