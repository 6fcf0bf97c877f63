package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: Networks.
 */
public class Networks {

    public static class Network {
        public String id;
        public String name;
    }

    public List<Network> networks = new ArrayList<>();
}
