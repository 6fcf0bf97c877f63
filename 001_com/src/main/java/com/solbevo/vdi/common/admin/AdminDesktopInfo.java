/*
 * Reads a desktop's display name, description, common name and status from its PropertyBag once,
 * at construction, and serves them through getters.
 */
package com.solbevo.vdi.common.admin;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Simple class for retrieving the important desktop info out of its
 * PropertyBag representation.
 */
public class AdminDesktopInfo {

	String displayName;
	String description;
	boolean isEnabled;
	String cn;

	public AdminDesktopInfo(final PropertyBag values) {
		displayName = values.get("display-name", null);
		description = values.get("description", null);

		String statusString = values.get("status", null);
		// Only the exact value "enabled" counts as enabled. A missing status, or any other value
		// including a different letter case, gives false.
		if ("enabled".equals(statusString)) {
			isEnabled = true;
		} else {
			isEnabled = false;
		}
		cn = values.get("cn", null);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getcn() {
		return cn;
	}

	@Override
	public String toString() {
		return "displayname=" + displayName + ", cn=" + cn + ", description=" + description + ", enabled=" + isEnabled;
	}

}
