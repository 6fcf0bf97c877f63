/*
 * Builds and parses the identifier of a permission, which links a user or group to a role inside
 * either a local or a global access group. The user-or-group id becomes the internal id. The role
 * id, the group kind's name and the group's converted folder id form a three-entry type hierarchy,
 * which is handed to the superclass. parseEntityTypeHierarchy reads that hierarchy back by
 * position, so the constructors and the parser must agree on the count and order of its entries.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId;

import java.util.Arrays;
import java.util.List;

public class PermissionIdX extends LocalEntityIdX implements PermissionId {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The constant's name() is stored as the hierarchy's second entry and is read back with
	 * valueOf, so renaming a constant means ids stored under the old name no longer parse.
	 */
	public static enum AccessGroupType {
		LOCAL,
		GLOBAL
	}
	
	@Override
	protected String getEntityType() {
		return "Permission";
	}
	
	/**
	 * Shared by the two group-specific constructors. For a local group, the hierarchy is [role
	 * internal id, "LOCAL", folder id from AccessGroupIdX.toInternalId].
	 */
	private PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId,
			AccessGroupType groupType, String folderId)
	{
		super(Arrays.asList(roleId.getInternalId(), groupType.name(), folderId), userOrGroupId.getInternalId());
		this.userOrGroupId = userOrGroupId;
		this.roleId = roleId;
		this.isLocalAccessGroup = groupType == AccessGroupType.LOCAL;
	}
	
	public PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId, AccessGroupIdX accessGroupId)
	{
		this(userOrGroupId, roleId, AccessGroupType.LOCAL, AccessGroupIdX.toInternalId(accessGroupId.getInternalId()));
		// Only the field for the chosen group kind is set, so getGlobalAccessGroupId returns null
		// for this id. Check isLocalAccessGroup before picking a getter.
		this.accessGroupId = accessGroupId;
	}
	
	public PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId, GlobalAccessGroupIdX globalAccessGroupId)
	{
		this(userOrGroupId, roleId, AccessGroupType.GLOBAL, GlobalAccessGroupIdX.toInternalId(globalAccessGroupId.getInternalId()));
		this.globalAccessGroupId = globalAccessGroupId;
	}
	
	/**
	 * Restores only userOrGroupId, taken from the internal id. The role and access-group fields
	 * are filled by parseEntityTypeHierarchy.
	 */
	public PermissionIdX(PermissionId entityId)
	{
		super(entityId);
		userOrGroupId = new UserOrGroupIdX(getInternalId());
	}
	
	public UserOrGroupIdX getUserOrGroupId() {
		return userOrGroupId;
	}
	
	public RoleIdX getRoleId() {
		return roleId;
	}
	
	public boolean isLocalAccessGroup() {
		return isLocalAccessGroup;
	}
	
	public AccessGroupIdX getAccessGroupId() {
		return accessGroupId;
	}
	
	public GlobalAccessGroupIdX getGlobalAccessGroupId() {
		return globalAccessGroupId;
	}
	
	/**
	 * None of these fields has an initializer, so any value assigned to them while the superclass
	 * constructor runs is not overwritten afterward.
	 */
	private UserOrGroupIdX userOrGroupId;
	private RoleIdX roleId;
	private boolean isLocalAccessGroup;
	private AccessGroupIdX accessGroupId;
	private GlobalAccessGroupIdX globalAccessGroupId;
	
	/**
	 * Expects exactly the three entries in constructor order, and valueOf throws
	 * IllegalArgumentException on an unknown group name. For GLOBAL, isLocalAccessGroup stays
	 * false and only globalAccessGroupId is set. toFolderDn reverses the toInternalId conversion
	 * applied in the constructors.
	 */
	@Override
	protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
		if (typeHierarchy.size() != 3) {
			throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
		}
		roleId = new RoleIdX(typeHierarchy.get(0));
		AccessGroupType groupType = AccessGroupType.valueOf(typeHierarchy.get(1));
		if (groupType == AccessGroupType.LOCAL) {
			this.isLocalAccessGroup = true;
			String accessGroupDn = AccessGroupIdX.toFolderDn(typeHierarchy.get(2));
			accessGroupId = new AccessGroupIdX(accessGroupDn);
		} else {
			String globalAccessGroupDn = GlobalAccessGroupIdX.toFolderDn(typeHierarchy.get(2));
			globalAccessGroupId = new GlobalAccessGroupIdX(globalAccessGroupDn);
		}
	}
}
