package com.solbevo.vdi.agent.messageserver.events;

import com.solbevo.vdi.agent.messageserver.EventPublishingManager;
import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

/**
 * The Event Logger Web Service method is used by clients to send an event message to the
 * broker server.
 */
public class EventLoggerService extends MessageHandler implements IService {
	private static Logger logger = Logger.getLogger(EventLoggerService.class);
	/**
	 * One EventLogger instance is shared by every worker item.
	 */
	private static final EventLogger eventLogger = new EventLogger();

	/**
	 * Creates an event from the request and queues it for publishing.
	 */
	private static boolean sendEventMessage(PropertyBag request, PropertyBag response) {
		logger.trace("EventLoggerService received a sendEvent message");

		// A missing type and a non-integer type are reported with different error texts.
		if (!request.contains("type")) {
			response.setError("Expected a value for type.");
			return false;
		}

		int type;
		try {
			type = request.getInt("type", 0);
		} catch (NumberFormatException ex) {
			response.setError("Type '" + request.get("type", null) + "' is not an integer.");
			return false;
		}

		PropertyBag attributes = request.getBag("attributes");

		try {
			Event event = eventLogger.create(type, attributes);

			Main main = Main.GetSingletonInstance();
			EventPublishingManager eventPublishingManager = main.getEventPublishingManager();

			// The event is logged before it is queued, so a local record exists even if putMessage
			// fails.
			event.log(logger); // Log the event regardless.

			eventPublishingManager.putMessage(event);

			return true;
		} catch (Exception e) {
			logger.warn("Unable to create/send Event: " + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug("Unable to create/send Event: " + e.getMessage(), e);

			response.setError("Unable to create/send Event: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Template for service invocations listing. This provides a way for the client to
	 * obtain a list of service functions and parameters.
	 */
	private static boolean populateDefinition(PropertyBag definition) {
		definition.set("Name", "EventLoggerService");
		definition.set("Desc", "Event Logging Service 1");
		definition.setInt("Version", 0);

		PropertyBag ops = new PropertyBag();
		ops.set("sendEvent", "");
		ops.set("definition", "Allows Broker Events to be raised from native code");

		definition.setBag("Operations", ops);

		return true;
	}

	public static boolean Start() {
		logger.info("Starting EventLoggerService");

		// The service is registered under this name, and a failed start is reported as false.
		if (!startServiceByRef("EventLoggerService", EventLoggerService.class))
			return false;
		return true;
	}

	/**
	 * Methods required for the IService interface.
	 * 
	 */
	public boolean Init(String cfgFile) {
		return true;
	}

	public boolean Exit() {
		return true;
	}

	public WorkItem CreateWorkItem() {
		return new Worker();
	}

	public void Pause() {}

	public void Continue() {}

	/**
	 * Inner class for the service worker items.
	 */
	public class Worker extends WorkItem {
		@SuppressWarnings(value = { "hiding" })
		private EventLoggerService service;

		public Worker() {
			this.service = EventLoggerService.this;
		}

		/**
		 * op is matched ignoring case. An unknown op sets an error and returns false.
		 */
		public boolean MessageHandler(String op, PropertyBag request, PropertyBag response) {
			boolean result = false;

			if (op.equalsIgnoreCase("sendEvent"))
				result = this.service.sendEventMessage(request, response);
			else if (op.equalsIgnoreCase("definition"))
				result = this.service.populateDefinition(response);
			else
				response.setError("function not implemented");

			return result;
		}
	}

	/**
	 * Starts the service.
	 */
	public static void main(String[] args) {
		Start();
	}
}
