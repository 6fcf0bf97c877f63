/*
 * Identifies a resource pool by its path, which serves as the internal id, under a virtual center
 * whose internal id is the single hierarchy entry.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ResourcePoolId;

import java.util.Arrays;
import java.util.List;

public class ResourcePoolIdX extends LocalEntityIdX implements ResourcePoolId {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "ResourcePool";
	}
	
	public ResourcePoolIdX(VirtualCenterIdX vcenterId, String resourcePoolPath) {
		super(Arrays.asList(vcenterId.getInternalId()), resourcePoolPath);
		this.virtualCenterId = vcenterId;
	}
	
	public ResourcePoolIdX(ResourcePoolId id) {
		super(id);
	}

	/**
	 * Requires exactly one entry and rebuilds the VirtualCenterIdX from it. Ids made by the copy
	 * constructor get virtualCenterId only here.
	 */
	@Override
	protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
		if (typeHierarchy.size() != 1) {
			throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
		}
		this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
	}
	
	public VirtualCenterIdX getVirtualCenterId() {
		return virtualCenterId;
	}
	
	/**
	 * The path is the internal id itself, so no separate field stores it.
	 */
	public String getResourcePoolPath() {
		return getInternalId();
	}

	private VirtualCenterIdX virtualCenterId;
}
