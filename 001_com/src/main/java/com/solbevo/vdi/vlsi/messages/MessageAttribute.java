package com.solbevo.vdi.vlsi.messages;

/**
 * All Message Attributes, without exceptions, are listed here.
 */

public enum MessageAttribute {
	/**
	 * MessageId builds placeholders from these names and parses them back with valueOf, so
	 * constants must keep the default toString.
	 */
	REMOTE_SERVER_ADDRESS,
	CONCURRENT_OPERATION_NAME,
	NODE_NAME,
	TASK_ID,
	ERROR_TEXT;
}
