/*
 * Data reported for one clone of a request: its state, percentage done, the Fault when it failed,
 * and a CloneContext. Which member of the context is filled depends on the operation. Provision
 * and resync contexts report the clone's moid, networks and AD details.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * Progress of one clone within a request, with the details the guest customization needs.
 */
public class CloneProgress {

    /**
     * CUSTOMIZING sits between RUNNING and the final states SUCCEEDED, FAILED and CANCELLED.
     */
    public enum CloneProgressState {
        QUEUED,
        RUNNING,
        CUSTOMIZING,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    public String cloneUUID;
    public CloneProgressState status;
    public int percentage;
    /**
     * Describes the failure of this clone.
     */
    public Fault fault;
    public CloneContext cloneContext;

    /**
     * What the operation learned about the clone; one member is set, matching the request type.
     */
    public static class CloneContext {
        public ProvisionCloneContext provisionCloneCxt;
        public RefreshCloneContext refreshCloneContext;
        public ResyncCloneContext resyncCloneContext;
        public FinalizeCloneContext finalizeCloneCxt;

        /**
         * Pairs a network's name and moid with the MAC address of the clone on it; used by the
         * provision and resync contexts.
         */
        public static class Network {
            public String name;
            public String nwMoid;
            public String mac;
        }

        /**
         * AD details are shared by the provision, refresh and resync contexts.
         */
        public static class AdContext {
            public String preferredDcName;
            public String machinePassword;
        }

        public static class ProvisionCloneContext {
            public String moid;
            public Network[] networks;
            public AdContext adContext;
        }

        public static class RefreshCloneContext {
            public AdContext adContext;
        }

        public static class ResyncCloneContext {
            public String moid;
            public Network[] networks;
            public AdContext adContext;
        }

        /**
         * Finalizing reports only the id of the snapshot it took.
         */
        public static class FinalizeCloneContext {
            public String snapshotId;
        }
    }
}
