/*
 * Checked failure of a processor, wrapping a cause or carrying a message.
 */
package com.solbevo.vdi.events.server.processors;

public class EventProcessorException extends Exception {

	public EventProcessorException(Exception src) {
		super(src);
	}

	public EventProcessorException(String msg) {
		super(msg);
	}

}
