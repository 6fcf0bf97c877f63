/*
 * Keeps this computer's entry in the "MCHealth" tracker, keyed by JMSUtil.COMPUTER_NAME.
 * runMonitorLoop passes this object, as a MessageClientTrackerInterface, to the reader-mode file
 * processor once a minute. updateTracker turns the Properties it receives into a string map stored
 * under "MCStatus". stopMonitor ends the loop and stops the processor's watch service.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.servercommon.util.MessageClientFileProcessor;
import com.solbevo.vdi.servercommon.util.MessageClientTrackerInterface;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MessageClientHealth implements MessageClientTrackerInterface {
	private static final Logger logger = Logger.getLogger(MessageClientHealth.class);
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	/**
	 * Looked up once when the class loads and shared by every update.
	 */
	private static final TrackerInstance trackerInstance = trackerManager.getTrackerInstance("MCHealth");
	private static final String computerName = JMSUtil.COMPUTER_NAME;
	private static MessageClientHealth instance;
	
	private final MessageClientFileProcessor fileProcessor = MessageClientFileProcessor.getInstance(MessageClientFileProcessor.InstanceType.READER);

	private final int updateIntervalMillis = 1 * 60 * 1000;
	/**
	 * Starts as true. Only stopMonitor sets it to false, so a stopped monitor cannot be run again.
	 */
	private volatile boolean running = true;

	private MessageClientHealth() {
	}
	
	public static MessageClientHealth getInstance() {
		if(instance == null) {
			instance = new MessageClientHealth();
		}
		return instance;
	}

	public final void runMonitorLoop() {
		while(running) {
			try {
				this.fileProcessor.readAndUpdateTracker(this);
			} catch (Throwable t) {
				logger.error("Error updating MessageClient Health Tracker: {}", new Object[]{t.getMessage()});
			}
			try {
				Thread.sleep(updateIntervalMillis);
			} catch (Exception e) {
				logger.debug("Sleep interrupted updating MessageClient Health Tracker: {}", new Object[]{e.getMessage()});
			}
		}
	}

	public final void stopMonitor() {
		this.running = false;
		this.fileProcessor.stopWatchService();
	}
    
	@Override
	public boolean updateTracker(Properties messageClientStats) {
		try {
			logger.trace("Updating Message Client Health tracker for: {}", new Object[] { computerName });
			TrackerObject t = trackerInstance.getTrackerObject(computerName);
			boolean needAdding = false;
			if (t == null) {
				t = new TrackerObject(computerName);
				needAdding = true;
			}
			TrackerObject.Updater masterUpdater = t.getUpdater();

			Map<String, String> messageClientStatsMap = new HashMap<String, String>();
			for (Map.Entry<Object, Object> entry : messageClientStats.entrySet()) {
				// Each key and value is cast to String, so a non-string entry throws
				// ClassCastException, which the catch below does not handle.
				messageClientStatsMap.put((String) entry.getKey(), (String) entry.getValue());
			}
			masterUpdater.setMap("MCStatus", messageClientStatsMap);
			
			t.pushUpdates(masterUpdater);
			// A new entry is added only after its updates are pushed, so it joins the tracker with
			// "MCStatus" already filled in.
			if (needAdding) {
				trackerInstance.addTrackerObject(t, false);
			}
			logger.trace("Message Client Health tracker successfully updated");
			return true;
		} catch (UpdateException | AddException e) {
			logger.error("Error updating Message Client tracker: {}", new Object[] { e.getMessage() });
			return false;
		}
	}
}
