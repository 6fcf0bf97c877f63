/*
 * Holds the virtual GPU profiles a provider's discovery returns for one cluster, each with id,
 * name and vendor.
 */
package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: VirtualGpuProfiles.
 */
public class VirtualGpuProfiles {

    public static class VirtualGpuProfile {
        public String id;
        public String name;
        public String vendor;
    }

    /**
     * Created empty, so a cluster without virtual GPU profiles yields an empty list, not null.
     */
    public List<VirtualGpuProfile> profiles = new ArrayList<>();
}
