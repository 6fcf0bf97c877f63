/*
 * Holds the physical GPU profiles a provider's discovery returns for one cluster, each with id,
 * name and vendor.
 */
package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: PhysicalGpuProfiles.
 */
public class PhysicalGpuProfiles {

    public static class PhysicalGpuProfile {
        public String id;
        public String name;
        public String vendor;
    }

    /**
     * Created empty, so a query that finds nothing returns an empty list, not null.
     */
    public List<PhysicalGpuProfile> profiles = new ArrayList<>();
}
