/*
 * Maps seven constants to the column-name strings returned by value(), such as "StrValue" for
 * STR_VALUE.
 */
package com.solbevo.vdi.events.server.forwarders.database.connectors;

public enum EventDataTableEnum {

	STR_BLOB_VALUE("StrBlobValue"),

	NAME("Name"),

	BOOLEAN_VALUE("BooleanValue"),

	TIME_VALUE("TimeValue"),

	STR_VALUE("StrValue"),

	INT_VALUE("IntValue"),

	TYPE("Type");

	private final String value;

	EventDataTableEnum(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
