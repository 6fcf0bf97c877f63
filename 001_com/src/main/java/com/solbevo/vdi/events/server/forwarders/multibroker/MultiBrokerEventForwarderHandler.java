package com.solbevo.vdi.events.server.forwarders.multibroker;

import com.solbevo.vdi.common.taskframework.LocalTaskImpl;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.receiver.EventReceiver;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Event forwarder handler run as a local task.
 */
public class MultiBrokerEventForwarderHandler extends AbstractEventForwarderHandler implements LocalTaskImpl {
	protected final static Logger log = Logger.getLogger(MultiBrokerEventForwarderHandler.class);

	public MultiBrokerEventForwarderHandler(List<EventForwarder> forwarders) {
		super(forwarders);
	}

	/**
	 * Sets the task manager and creates the event receivers for every forwarder on
	 * this server's FQHN.
	 */
	@Override
	public void setTaskManager(TaskManager manager) {
		// The manager is stored even if receiver setup fails below.
		this.manager = manager;
		String fqhn = PoolManager.GetPoolManager().getAgentConnectToFQHN();
		// Without an FQHN no receivers are added, and the list stays as it was.
		if (null != fqhn) {
			// we will produce for every forwarder handled two recevier instances for pbuf
			// and non-pbuf traffic
			for (EventForwarder forwarder : forwarders) {
				// Nothing clears the list first, so a repeated call appends a second set of
				// receivers for each forwarder.
				eventsReceiverList.add(new EventReceiver(forwarder, false, fqhn));
				eventsReceiverList.add(new EventReceiver(forwarder, true, fqhn));

			}
		} else {
			log.error("Could not configure Event Receivers: could not determine server FQHN");
		}
	}
}
