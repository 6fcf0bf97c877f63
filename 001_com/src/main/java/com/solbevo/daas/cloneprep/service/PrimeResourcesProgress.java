package com.solbevo.daas.cloneprep.service;

/**
 * Progress of a priming request: the state of the internal template and what is known about it.
 */
public class PrimeResourcesProgress {

    public enum ResourceProgressState {
        QUEUED,
        RUNNING,
        CUSTOMIZING,
        SUCCEEDED,
        FAILED
    }

    public ResourceProgressState resourceProgressState;
    public ResourceContext resourceContext;

    public static class ResourceContext {
        public String internalTemplateName;
        public String internalTemplateMoid;
        public String internalTemplateComputerName;
        public String preferredDcName;
        public String machinePassword;
        public Network[] internalTemplateNetworks;

        public static class Network {
            public String name;
            public String moid;
            public String mac;
        }
    }
}
