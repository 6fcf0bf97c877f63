/*
 * Runs every registered processor on each event, in registration order. The LinkedHashSet ignores
 * duplicate registrations, and the first processor that throws stops the rest.
 */
package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.events.Event;

import java.util.LinkedHashSet;
import java.util.Set;

public class EventProcessorChain {

	private Set<EventProcessor> processors = new LinkedHashSet<EventProcessor>();
	
	public synchronized void registerProcessor (EventProcessor processor) {
		processors.add(processor);
	}
	
	public void processEvent(Event event) throws EventProcessorException {
		for (EventProcessor p : processors) {
			p.process(event);
		}
	}
}
