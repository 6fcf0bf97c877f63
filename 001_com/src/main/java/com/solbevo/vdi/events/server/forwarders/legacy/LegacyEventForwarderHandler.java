/*
 * Runs the event forwarders as a federated task that can be quiesced, with forwarders, the
 * receiver list and the run flags kept in the base handler. Quiescing stops every non-null
 * receiver, marks the task paused, then clears the running flag and wakes a waiting thread so its
 * loop can end. Recovery only logs.
 */
package com.solbevo.vdi.events.server.forwarders.legacy;

import com.solbevo.vdi.common.taskframework.FederatedTaskImpl;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.receiver.EventReceiver;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Objects;

/**
 * Event forwarder handler run as a federated, quiesceable task.
 */
public class LegacyEventForwarderHandler extends AbstractEventForwarderHandler
		implements FederatedTaskImpl, Quiesceable {
	protected final static Logger log = Logger.getLogger(LegacyEventForwarderHandler.class);

	public LegacyEventForwarderHandler(List<EventForwarder> forwarders) {
		super(forwarders);
	}

	public boolean quiesce() {
		log.info("Stopping Legacy Event Forwarder.");
		// signal all event receivers to quiesce
		eventsReceiverList.stream().filter(Objects::nonNull).forEach(EventReceiver::quiesce);
		this.paused = true;
		// notify may only be called while holding this object's monitor, and clearing running
		// inside the same block makes the woken thread see the new value.
		synchronized (this) {
			this.running = false;
			this.notify();
		}
		// Always reports success, even if a receiver failed to quiesce.
		return true;
	}

	@Override
	public void recover() throws TaskNotRecoveredException {
		log.debug("Recovering legacy Event forwarding task.");
	}
}
