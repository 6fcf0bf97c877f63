/*
 * A singleton that does nothing unless the system property com.solbevo.vdi.SmallPhysMemory is "1".
 * In that case start launches a daemon thread that sends a BROKER_SMALL_MEMORY event once the
 * startup delay has passed, and again every twelve hours. The loop wakes every fifteen minutes to
 * check. stop clears the volatile running flag and interrupts the thread, which ends the loop.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

/**
 * Periodically reports a small memory event when the small physical memory
 * property is set
 */
public class MemoryHealthMonitor {
	private static final EventLogger eventLogger = new EventLogger();

	private static final Logger logger = Logger.getLogger(MemoryHealthMonitor.class);

	// Report on small memory setup every 12 hours
	private static long reportIntervalMillis = 12 * 3600 * 1000;
	
	/**
	 * Reports only happen when the loop wakes, so the real gap between two reports can be up to 12
	 * h 15 min.
	 */
	private static long sleepMillis = 15 * 60 * 1000;

        /**
         * The first wake-up at start is too early to report, so the first event is sent on the
         * wake-up about fifteen minutes later.
         */
        private static long startupDelayMillis = 5 * 60 * 1000;

	private volatile boolean running = false;
	
	private static MemoryHealthMonitor instance = new MemoryHealthMonitor();

	private MemoryHealthThread monitorThread = null;
	
	private MemoryHealthMonitor() {
	}
	
	public static MemoryHealthMonitor getMemoryHealthMonitor() {
		return instance;
	}
	
	public final void start() {
		if ("1".equals(System.getProperty("com.solbevo.vdi.SmallPhysMemory"))) {
			logger.debug("Starting memory health thread");
			monitorThread = new MemoryHealthThread(this);
			running = true;
			monitorThread.start();
		}
	}
	
	public final void stop() {
		logger.debug("Requesting stop of memory health thread");
		running = false;
		if (monitorThread != null) {
			// The interrupt cuts the current sleep short, so the loop checks running right away
			// instead of after up to fifteen minutes.
			monitorThread.interrupt();
			monitorThread = null;
		}
	}
	
	protected final void runMonitorLoop() {
		long lastReport = 0;
		long start = TimeUtil.getElapsedTimeMillis();
		// Each lookup that does not throw replaces the name found before it, so the local computer
		// name is used when that call succeeds. It can be null, in which case the event is sent
		// without a broker name.
		String brokerName = HealthUtil.getComputerName().toUpperCase();
		try {
			brokerName = NetworkAddressUtil.getIPAddress();
		} catch (Exception ef) {
			logger.debug("Could not obtain IP address for broker to report via health");
		}
		try {
			brokerName = WinAuthUtils.getLocalComputerName();
		} catch (Exception ef2) {
			logger.debug("Could not obtain DNS name for broker to report via health");
		}
		
		while (running) {
			long now = TimeUtil.getElapsedTimeMillis();
			// lastReport starts at zero, which makes the first check eligible even before twelve
			// hours have passed.
			if (((now - lastReport) >= reportIntervalMillis) || (lastReport == 0)) {
				if ((now - start) >= startupDelayMillis) {
					Event event = eventLogger.create(EventType.BROKER_SMALL_MEMORY);
					if (brokerName != null) {
						event.put(EventAttribute.PROP_BROKER_NAME, brokerName);
					}
					eventLogger.send(event);
					lastReport = now;
				}
			}
			try {
				Thread.sleep(sleepMillis);
			}
			catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Runs the monitor loop of the monitor it belongs to.
	 */
	private static final class MemoryHealthThread extends Thread {
		private final MemoryHealthMonitor monitor;

		MemoryHealthThread(MemoryHealthMonitor monitor) {
			super("MemoryHealthMonitor");
			setDaemon(true);
			this.monitor = monitor;
		}

		@Override
		public void run() {
			monitor.runMonitorLoop();
		}
	}
}
