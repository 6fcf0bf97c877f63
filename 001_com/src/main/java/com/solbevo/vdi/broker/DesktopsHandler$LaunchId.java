package com.solbevo.vdi.broker;

import com.solbevo.vdi.ldapcontextpool.Util;

/**
 * Represents the object which launch the Desktop.
 */
public class DesktopsHandler$LaunchId {
	private final DesktopsHandler$LaunchId$Type type;
	private final String dn;

	/**
	 * Package-private; type and dn are fixed at construction.
	 */
	DesktopsHandler$LaunchId(DesktopsHandler$LaunchId$Type type, String dn) {
		this.type = type;
		this.dn = dn;
	}

	/**
	 * Gets the {@link DesktopsHandler$LaunchId$Type} of this launch
	 * @return a {@link DesktopsHandler$LaunchId$Type} value
	 */
	public DesktopsHandler$LaunchId$Type getType() {
		return type;
	}

	/**
	 * Gets the distinguished name of this launch
	 * @return a distinguished name
	 */
	public String getDn() {
		return dn;
	}

	/**
	 * Formats as "<Type>=<name from dn>". A null type would throw NullPointerException from the
	 * switch.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		switch(type) {
		case DESKTOP:
			sb.append("Desktop");
			break;
		case APPLICATION:
			sb.append("Application");
			break;
		case POOL:
			sb.append("Pool");
			break;
		}
		sb.append('=').append(Util.nameFromDn(dn));

		return sb.toString();
	}
}
