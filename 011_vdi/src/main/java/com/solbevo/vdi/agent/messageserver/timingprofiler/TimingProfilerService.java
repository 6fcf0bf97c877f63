package com.solbevo.vdi.agent.messageserver.timingprofiler;

import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.agent.messageserver.TimingProfilerPublishingManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

/**
 * The Timing Profiler Service method is used by clients to send a timing profile message to 
 * the broker server.
 */
public class TimingProfilerService extends MessageHandler implements IService {
	private static Logger logger = Logger.getLogger(TimingProfilerService.class);

	/**
	 * Queues the timing profiler message for publishing.
	 */
	private static boolean sendTimingProfiler(PropertyBag message) {
		logger.trace("TimingProfilerService received a SendTimingProfiler message");

		try {
			Main main = Main.GetSingletonInstance();
			TimingProfilerPublishingManager timingProfilerPublishingManager = main.getTimingProfilerPublishingManager();

			// Write the message directly to the queue
			timingProfilerPublishingManager.putMessage(message);
			return true;
		} catch (Exception e) {
			logger.warn("Failed to queue send timing profiler message, " + e.getMessage());
		}

		return false;
	}

	/**
	 * Template for service invocations listing. This provides a way for the client to obtain a
	 * list of service functions and parameters.
	 */
	private static boolean populateDefinition(PropertyBag definition) {
		definition.set("Name", "TimingProfilerService");
		definition.set("Desc", "Timing Profiler Service");
		definition.setInt("Version", 0);

		PropertyBag ops = new PropertyBag();
		// This op name must match the one tested in Worker.MessageHandler, compared ignoring case.
		ops.set("SendTimingProfiler", "");
		ops.set("definition", "Send timing message over JMS to broker");

		definition.setBag("Operations", ops);

		return true;
	}

	public static boolean Start() {
		logger.info("Starting TimingProfilerService");

		if (!startServiceByRef("TimingProfilerService", TimingProfilerService.class))
			return false;

		return true;
	}

	/**
	 * Methods required for the IService interface.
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
		private TimingProfilerService service;

		public Worker() {
			this.service = TimingProfilerService.this;
		}

		/**
		 * For SendTimingProfiler only the request is used and the response bag is left untouched.
		 * An unknown op sets an error and returns false.
		 */
		public boolean MessageHandler(String op, PropertyBag request, PropertyBag response) {
			boolean result = false;

			if (op.equalsIgnoreCase("SendTimingProfiler"))
				result = this.service.sendTimingProfiler(request);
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
