/*
 * Replaces the event text with the event's rendered default message, but only when a text
 * attribute is already present.
 */
package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;

public class MessageExpansionProcessor implements
		EventProcessor {

	@Override
	public void process(Event event) throws EventProcessorException {
		if (event == null) {
			return;
		}
		if (event.containsKey(EventAttribute.PROP_EVENT_TEXT)) {
			String msg = event.renderDefaultMessage();
			event.put(EventAttribute.PROP_EVENT_TEXT, msg);
		}
	}

}
