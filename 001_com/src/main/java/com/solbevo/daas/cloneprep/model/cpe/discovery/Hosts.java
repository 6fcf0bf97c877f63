package com.solbevo.daas.cloneprep.model.cpe.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory reported by a provider's discovery: Hosts.
 */
public class Hosts {

    public static class Host {
        public String id;
        public String name;
        public String clusterId;
    }

    public List<Host> hosts = new ArrayList<>();
}
