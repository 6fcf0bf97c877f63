/*
 * Identifies a host or cluster by its path within a virtual center and keeps the owning
 * VirtualCenterIdX next to the path. The virtual center's internal id goes to the base class as a
 * one-element type hierarchy. parseEntityTypeHierarchy reads that element back to rebuild
 * virtualCenterId.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;

import java.util.Arrays;
import java.util.List;

public class HostOrClusterIdX extends LocalEntityIdX implements HostOrClusterId {
    private static final long serialVersionUID = 1L;
    private VirtualCenterIdX virtualCenterId;

    @Override
    protected String getEntityType() {
        return "HostOrCluster";
    }

    public HostOrClusterIdX(VirtualCenterIdX virtualCenterId, String hostOrClusterPath) {
        // virtualCenterId must not be null, since its internal id is read before the field is
        // assigned.
        super(Arrays.asList(new String[] { virtualCenterId.getInternalId() }), hostOrClusterPath);
        this.virtualCenterId = virtualCenterId;
    }

    public HostOrClusterIdX(HostOrClusterId id) {
        super(id);
    }

    @Override
    protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
        // Only a single entry, the virtual center id, is accepted; any other count is rejected as
        // malformed.
        if (typeHierarchy.size() != 1) {
            throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
        }
        virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
    }

    public VirtualCenterIdX getVirtualCenterId() {
        return virtualCenterId;
    }

    public String getHostOrClusterPath() {
        return getInternalId();
    }
}
