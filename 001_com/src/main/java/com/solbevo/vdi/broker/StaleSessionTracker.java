/*
 * Singleton that remembers an expiry time, in epoch milliseconds, for each session ID in a
 * concurrent map. recordSession stores the first expiry seen for a session, and getExpiry reads it
 * back. A timer thread created with the instance removes entries whose expiry has passed, first
 * after one hour and then every hour.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.logger.Logger;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TimerTask;

public class StaleSessionTracker {

	static final Logger logger = Logger.getLogger(StaleSessionTracker.class);
	/**
	 * Created when the class loads, which also starts the timer's thread; a Timer built this way
	 * runs a non-daemon thread.
	 */
	private static StaleSessionTracker instance = new StaleSessionTracker();
	
	private StaleSessionTracker() {
		// Run the cleanup task every hour
		cleanupTimer.schedule(new StaleSessionCleanupTask(), 3600000l, 3600000l);
	}

	public static StaleSessionTracker getStaleSessionTrackerInstance() {
		return instance;
	}
	
	// Store session -> Expiry time.
	private Map expiryTimes = new ConcurrentHashMap();
		
	private Timer cleanupTimer = new Timer("StaleSessionCleanupTimer");	

	/**
	 * A negative duration means a 24-hour default. For example, at time 1,000 ms a duration of -1
	 * gives an expiry of 86,401,000. A duration of 0 expires at once. Because putIfAbsent is used,
	 * recording the same session again never moves its expiry.
	 */
	public final void recordSession(String sessionId, long duration) {
		long currentTime = System.currentTimeMillis();
		long expiry;
		if (duration < 0)
			expiry = currentTime + 24L*60L*60L*1000L;
		else
			expiry = currentTime + duration;
				
		expiryTimes.putIfAbsent(sessionId, expiry);
	}
	
	final void clearExpiredSessions() {
		logger.trace("clear old session from Stale session tracker");
		long currentTime = System.currentTimeMillis();
		// ConcurrentHashMap iteration tolerates the removals made inside this loop.
		for (Map.Entry entry : (Set<Map.Entry>)expiryTimes.entrySet()) {
			// The comparison is strict, so an entry whose expiry equals the current time survives
			// until the next pass.
			if (currentTime > (long)entry.getValue())  {
				expiryTimes.remove(entry.getKey());
			}
		}
	}
	
	public final Long getExpiry(String sessionId) {
		if (sessionId == null)
			return null;
		
		// The identity function returns the stored value, or null when the ID is absent. An entry
		// that has expired but not yet been purged is still returned until the next cleanup pass.
		return (Long)expiryTimes.computeIfPresent(sessionId, (k, v) -> (Long)v);
	}

	/**
	 * Hourly purge of expired entries.
	 */
	private final class StaleSessionCleanupTask extends TimerTask {
		/**
		 * Catching RuntimeException keeps the exception from ending the Timer's single thread,
		 * which would stop every later cleanup.
		 */
		@Override
		public void run() {
			try {
				clearExpiredSessions();
			} catch (RuntimeException e) {
				logger.warn("Stale session cleanup failed: " + e.getMessage());
			}
		}
	}
}
