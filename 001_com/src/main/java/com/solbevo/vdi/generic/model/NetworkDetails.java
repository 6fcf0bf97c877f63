package com.solbevo.vdi.generic.model;

/**
 * Details of a network discovered on a capacity provider.
 */
public class NetworkDetails extends BaseDetails {

    /**
     * Kind of the network; anything the provider does not name as VLAN or overlay is UNKNOWN.
     */
    public enum NetworkType {
        VLAN, OVERLAY, UNKNOWN
    }

    private NetworkType type;

    public NetworkType getType() {
        return type;
    }

    public void setType(NetworkType type) {
        this.type = type;
    }
}
