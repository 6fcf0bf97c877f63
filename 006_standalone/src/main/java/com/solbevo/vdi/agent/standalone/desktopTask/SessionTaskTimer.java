/*
 * Fires one timeout callback for a request owner after a number of seconds on a shared
 * java.util.Timer. It schedules itself in the constructor, and run simply calls the owner's
 * onRequestTimeout. cancelTimer stops it before that point.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SessionTaskTimer extends TimerTask {
	private static Logger log = Logger.getLogger(SessionTaskTimer.class);
	public interface SessionTaskTimerOwner {
		int getRequestId() ;
		
		void onRequestTimeout();
	}
	private final  SessionTaskTimerOwner owner; 
	
	public SessionTaskTimer(SessionTaskTimerOwner owner, Timer sharedTimer, long timeSeconds ) {
		this.owner = owner; 
		// Runs once, not repeatedly. The seconds become milliseconds, and a negative value makes
		// Timer.schedule throw.
		sharedTimer.schedule(this, timeSeconds * 1000);
	}
	
	public void cancelTimer() {
		cancel(); 
		if (log.isDebugEnabled()) {
			log.debug("IPC request timer " + owner.getRequestId() + " cancelled");
		}
	}
	
	@Override
	public void run() {
		owner.onRequestTimeout();
	}
}
