package com.solbevo.vdi.dbwrapper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * SQL_USER_AUTH selects the JDBC path. The other two modes count as Windows auth and use native
 * proxies.
 */
public enum DatabaseAuthMode {
	SQL_USER_AUTH,
	MANAGED_SA_AUTH,
	DOMAIN_USER_AUTH;

	public static DatabaseAuthMode parse(String s) {
		// Names must match exactly after trimming. " DOMAIN_USER_AUTH " parses, but
		// "domain_user_auth" throws.
		if (s == null || s.isBlank()) {
			return SQL_USER_AUTH; // default when not specified
		}

		String v = s.trim();
		for (DatabaseAuthMode m : values()) {
			if (m.name().equals(v)) {
				return m;
			}
		}

		throw new IllegalArgumentException("Unsupported DatabaseAuthMode: " + s);
	}

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static DatabaseAuthMode from(String s) {
		return parse(s);
	}

	@JsonValue
	public String toJson() {
		return name();
	}

	/**
	 * true only for SQL authentication
	 * @param mode the mode value
	 * @return true if the condition is met otherwise false.
	 */
	public static boolean isUserPasswordAuth(DatabaseAuthMode mode) {
		return mode == SQL_USER_AUTH;
	}

	/**
	 * true for any Windows / service identity authentication
	 * @param mode the mode value
	 * @return true if the condition is met otherwise false.
	 */
	public static boolean isWindowsAuth(DatabaseAuthMode mode) {
		return mode == MANAGED_SA_AUTH || mode == DOMAIN_USER_AUTH;
	}
}
