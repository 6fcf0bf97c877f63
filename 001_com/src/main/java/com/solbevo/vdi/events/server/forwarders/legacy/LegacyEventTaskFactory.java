/*
 * Registers and starts the federated "LegacyEventForwarder" task with an "EventForwarderHandler"
 * argument; the task framework then calls this factory to build a LegacyEventForwarderHandler over
 * the forwarders the base factory holds.
 */
package com.solbevo.vdi.events.server.forwarders.legacy;

import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.events.server.AbstractEventTaskFactory;
import com.solbevo.vdi.logger.Logger;

/**
 * The task factory.
 */
public class LegacyEventTaskFactory extends AbstractEventTaskFactory {
	protected final static Logger log = Logger.getLogger(LegacyEventTaskFactory.class);

	public LegacyEventTaskFactory() {
		super(false);
	}

	public static void registerAndStart() {
		TaskController tc = TaskAccess.getTaskController();
		tc.createFederatedTask("LegacyEventForwarder", new LegacyEventTaskFactory(),
				"EventForwarderHandler");
	}

	public TaskImpl createTaskImpl(String type, String implData) throws TaskCreationException {

		// The type and data arguments are ignored; each call returns a new handler built from the
		// same forwarders field.
		return new LegacyEventForwarderHandler(forwarders);
	}
}
