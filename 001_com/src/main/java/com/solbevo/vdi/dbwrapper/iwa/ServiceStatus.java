/*
 * Lists service states, each tied to a lowercase wire string, and maps incoming text back to a
 * constant.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import java.util.Locale;

public enum ServiceStatus {

	RUNNING("running"), STOPPED("stopped"), STOPPING("stopping"), STARTING("starting"), PAUSING(
			"pausing"), PAUSED("paused"), CONTINUING("continuing"), UNKNOWN("unknown");

	private final String wireValue;

	ServiceStatus(String wireValue) {
		this.wireValue = wireValue;
	}

	public String wireValue() {
		return wireValue;
	}

	/**
	 * Trims and lowercases with Locale.ROOT before matching, so " Running " gives RUNNING. Null,
	 * blank or unmatched text gives UNKNOWN instead of throwing.
	 */
	public static ServiceStatus fromWire(String status) {
		if (status == null || status.isBlank()) {
			return UNKNOWN;
		}
		String normalized = status.trim().toLowerCase(Locale.ROOT);
		for (ServiceStatus s : values()) {
			if (s.wireValue.equals(normalized)) {
				return s;
			}
		}
		return UNKNOWN;
	}
}
