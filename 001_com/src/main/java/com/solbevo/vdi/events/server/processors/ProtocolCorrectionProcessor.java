/*
 * Rewrites the upper-case spelling "PCOIP" in a protocol id to "PCoIP". Other ids are untouched.
 * The pattern has no regex metacharacters, so replaceAll acts as a plain text replace.
 */
package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;

public class ProtocolCorrectionProcessor implements EventProcessor {

	@Override
	public void process(Event event) throws EventProcessorException {
		if (event == null) {
			return;
		}
		if (event.containsKey(EventAttribute.PROP_PROTOCOL_ID)) {
			String protocolId = (String) event.get(EventAttribute.PROP_PROTOCOL_ID);
			if (protocolId.contains("PCOIP")) {
				// normalise the capitalisation of the protocol name
				event.put(EventAttribute.PROP_PROTOCOL_ID, protocolId.replaceAll("PCOIP", "PCoIP"));
			}
		}
	}
}
