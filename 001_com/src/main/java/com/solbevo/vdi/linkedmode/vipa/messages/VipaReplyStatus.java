/*
 * Reply status codes whose wire text matches the constant name; fromString maps null or unmatched
 * text to UNKNOWN.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

public enum VipaReplyStatus {
	OK("OK"), FAIL("FAIL"), NO_SESSION("NO_SESSION"), UNKNOWN("UNKNOWN");

	private String name;

	VipaReplyStatus(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static VipaReplyStatus fromString(String status) {
		for (VipaReplyStatus value : VipaReplyStatus.values()) {
			if (value.name.equals(status)) {
				return value;
			}
		}
		return VipaReplyStatus.UNKNOWN;
	}
}
