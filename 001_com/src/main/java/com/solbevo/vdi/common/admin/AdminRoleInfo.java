/*
 * Reads a role's common name, display name, description and status from a PropertyBag into
 * read-only fields.
 */
package com.solbevo.vdi.common.admin;

import com.solbevo.vdi.mfwj.PropertyBag;

public class AdminRoleInfo {
	private String commonName;

	private String displayName;

	private String description;

	private boolean enabled;

	AdminRoleInfo(final PropertyBag role) {
		commonName = role.get("cn", "");
		// Missing fields fall back in a chain: the common name defaults to an empty string, the
		// display name to the common name, and the description to the display name.
		displayName = role.get("display-name", commonName);
		description = role.get("description", displayName);
		// A missing status counts as enabled, while any present value other than "enabled" counts
		// as disabled.
		enabled = "enabled".equals(role.get("status", "enabled"));
	}

	public final String getCommonName() {
		return commonName;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final String toString() {
		StringBuilder str = new StringBuilder("AdminRoleInfo[");
		str.append(commonName).append(';');
		str.append(displayName).append(';');
		str.append(description).append(';');
		str.append(enabled ? "enabled" : "disabled").append(']');
		return str.toString();
	}
}
