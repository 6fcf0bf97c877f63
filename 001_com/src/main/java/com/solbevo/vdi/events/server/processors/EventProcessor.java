package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.events.Event;

/**
 * Definition of an Event Processor.
 * All Event Processors should implement this interface.
 */
public interface EventProcessor {

	/**
	 * Implementations change the event in place. A thrown exception stops the processors after
	 * this one.
	 */
	public void process(Event event) throws EventProcessorException;
}
