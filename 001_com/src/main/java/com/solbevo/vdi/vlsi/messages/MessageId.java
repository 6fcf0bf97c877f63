/*
 * Each constant is a message whose text template names MessageAttribute constants inside ${...}
 * placeholders. When the enum loads, each constructor turns its template into a String.format
 * pattern and records the placeholder names in order. toString(Map) looks up each recorded
 * attribute in the given map, such as a Message, and fills the pattern by position.
 */
package com.solbevo.vdi.vlsi.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All MessageIds in VLSI java code must be specified in this class.
 */

public enum MessageId {
	UNEXPECTED_ERROR(
			"An unexpected error occurred"),
	POD_FEDERATION_CONCURRENT_OPERATION(
			"Detected an active PodFederation operation:" +
			" ${" + MessageAttribute.CONCURRENT_OPERATION_NAME + "}" +
			" on broker: ${" + MessageAttribute.NODE_NAME + "}." +
			" Please retry when the operation is completed."),
	POD_FEDERATION_CONCURRENT_OPERATION_WITH_TASK(
			"Detected an active PodFederation task:" +
			" ${" + MessageAttribute.CONCURRENT_OPERATION_NAME + "}" +
			" on broker: ${" + MessageAttribute.NODE_NAME + "},"+
			" task Id = ${" + MessageAttribute.TASK_ID + "}." +
			" Please retry when the operation is completed."),
	POD_FEDERATION_LOCK_FAILED(
			"Failed to obtain lock to perform PodFederation task."),
	POD_OPERATION_TIMEOUT(
			"PodFederation operation timed out on local Connection Server with no error information."),
	POD_SYNCHRONIZATION_TIMEOUT(
			"PodFederation operation completed on local Connection Server, but timed out synchronizing with"+
			" replicas in the same Pod. Please refer to the PodFederation's local Connection Server statuses"+
			" for further error information."),
	POD_FEDERATION_INIT_SUCCESS(
			"PodFederation initialization completed."),
	POD_FEDERATION_INIT_FAILURE(
			"Failed to initialize PodFederation. Error: ${" + MessageAttribute.ERROR_TEXT + "}"),
	POD_FEDERATION_UNINIT_SUCCESS(
			"PodFederation uninitialization completed."),
	POD_FEDERATION_UNINIT_FAILURE(
			"Failed to uninitialize PodFederation. Error: ${" + MessageAttribute.ERROR_TEXT + "}"),
	POD_FEDERATION_JOIN_SUCCESS(
			"PodFederation Join completed."),
	POD_FEDERATION_JOIN_FAILURE(
			"Failed to join PodFederation against remote server: ${" + MessageAttribute.REMOTE_SERVER_ADDRESS + "}."+
			" Error: ${" + MessageAttribute.ERROR_TEXT + "}"),
	POD_FEDERATION_UNJOIN_SUCCESS(
			"PodFederation unjoin completed."),
	POD_FEDERATION_UNJOIN_FAILURE(
			"Failed to unjoin PodFederation. Error: ${" + MessageAttribute.ERROR_TEXT + "}"),
	LMV_OP_OK(
			"OK"),
	LMV_OP_ERROR(
			"Error"),
	LMV_OP_ERROR_UNKNOWN(
			"Error: ${" + MessageAttribute.ERROR_TEXT + "}"),
	LMV_OP_CANNOT_APPLY_DATA(
			"Cannot apply data"),
	LMV_OP_CANNOT_APPLY_SCHEMA(
			"Cannot apply schema"),
	LMV_OP_FILESYSTEM_ERROR(
			"Filesystem error"),
	LMV_OP_NO_TIME_SYNC(
			"No time synchronization"),
	LMV_OP_NO_PERMISSION(
			"No permission"),
	LMV_OP_REPLICATION_ERROR(
			"Replication error"),
	LMV_OP_UNREACHABLE_SERVER(
			"Unreachable server");
	
	/**
	 * Placeholder attributes in order of appearance; a name used twice is listed twice.
	 */
	private final List<MessageAttribute> attributes = new ArrayList<>();
	private final String formatString;
	
	private MessageId(String formatString) {
		// The lazy match replaces each placeholder on its own, so "Error: ${ERROR_TEXT}" becomes
		// "Error: %s".
		this.formatString = formatString.replaceAll("\\$\\{.+?\\}", "%s");
		// Splitting on the text outside the ${...} placeholders leaves only the attribute names
		for (String s : formatString.split("(^|(\\})).*?((\\$\\{)|$)")) {
			// Splitting leaves empty pieces, such as the one before the first placeholder; for
			// POD_FEDERATION_INIT_FAILURE the only non-empty piece is ERROR_TEXT.
			if (!s.isEmpty()) {
				// A placeholder name that is not a MessageAttribute constant makes valueOf throw,
				// so the enum fails to load.
				this.attributes.add(MessageAttribute.valueOf(s));
			}
		}
	}
	
	public String toString(final Map<MessageAttribute, Object> replacements) {
		Object[] values = new Object[this.attributes.size()];
		int indx = 0;
		for (MessageAttribute ma : this.attributes) {
			// A key mapped to null passes this check and is printed as "null"; map keys not in the
			// template are ignored.
			if (!replacements.containsKey(ma)) {
				throw new IllegalArgumentException("Required key '" + ma + "' missing");
			}
			values[indx++] = replacements.get(ma);
		}
		// Message texts must not contain a bare percent sign, because formatString is passed to
		// String.format.
		return String.format(this.formatString, values);
	}
}
