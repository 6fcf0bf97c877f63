/*
 * Starts the multi-broker event forwarder as a local task: the factory is registered under
 * "MultiBrokerEventForwarder" first, then a task of that type is created and submitted to the
 * "Immediate" executor. Each handler it builds is a MultiBrokerEventForwarderHandler over the
 * factory's forwarders. Every checked failure is caught and logged, never rethrown, so the caller
 * continues with no forwarder task running.
 */
package com.solbevo.vdi.events.server.forwarders.multibroker;

import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.NoSuchExecutorException;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.events.server.AbstractEventTaskFactory;
import com.solbevo.vdi.logger.Logger;

/**
 * The task factory.
 */
public class MultiBrokerEventTaskFactory extends AbstractEventTaskFactory {
	protected final static Logger log = Logger.getLogger(MultiBrokerEventTaskFactory.class);

	public MultiBrokerEventTaskFactory() {
		super(true);
	}

	public static void registerAndStart() {
		TaskController tc = TaskAccess.getTaskController();
		// If registration throws, the create and submit step is skipped, since the catch clauses
		// end the method.
		try {
			tc.registerTaskImplFactory("MultiBrokerEventForwarder",
					new MultiBrokerEventTaskFactory());
			// The submit exceptions caught below (no such executor, invalid state, value not set,
			// task not found) come from this chained call.
			tc.create("MultiBrokerEventForwarder", new TaskSpecifier(-1L, -1L)).submit("Immediate");
		} catch (TaskImplException e) {
			// Error level logs only the message; the full stack trace goes to debug, and the
			// isDebugEnabled check avoids building the second string when debug is off. The
			// clauses below follow the same pattern.
			log.error("Could not register Event Task Factory:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not register Event Task Factory:" + e.getMessage(), e);
		} catch (TaskCreationException e) {
			log.error("Could create Event Task:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create Event Task:" + e.getMessage(), e);
		} catch (NoSuchExecutorException e) {
			log.error("Could submit Event Task:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create Event Task:" + e.getMessage(), e);
		} catch (InvalidTaskStateException e) {
			log.error("Could submit Event Task:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create Event Task:" + e.getMessage(), e);
		} catch (TaskValueNotSetException e) {
			log.error("Could submit Event Task:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create Event Task:" + e.getMessage(), e);
		} catch (TaskNotFoundException e) {
			log.error("Could submit Event Task:" + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create Event Task:" + e.getMessage(), e);
		}
	}

	/**
	 * The type and data arguments are ignored; every call returns a new handler built from the
	 * same forwarders field.
	 */
	public TaskImpl createTaskImpl(String type, String implData) throws TaskCreationException {
		return new MultiBrokerEventForwarderHandler(forwarders);
	}
}
