/*
 * Wraps a broker request so the desktop handler can track it, with a unique id and an optional
 * one-shot timeout. The timeout defaults to 15 seconds, and subclasses raise it with
 * setTimeoutSec. The caller starts the timeout with startTimer on a shared java.util.Timer and
 * calls stopTimer when the work ends. If the timer fires first, onRequestTimeout clears it and
 * passes the task back to the handler through onRequestTaskTimeout. The pending and concurrent
 * flags are plain state with no logic here.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;
import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base class of request/response IPC messages processed asynchronously by the desktop handler. 
 */
public class DesktopRequestTask implements SessionTaskTimer.SessionTaskTimerOwner {
	private static Logger log = Logger.getLogger(DesktopRequestTask.class);
	/**
	 * incrementAndGet makes ids start at 1 and stay distinct across threads for the life of the
	 * process.
	 */
	private static AtomicInteger nextID = new AtomicInteger();
	private static int DEFAULT_TIMEOUT_SECS = 15;
	public static int START_SESSION_TASK_TIMEOUT_SECS = 50;
	public static int LOGOUT_SESSION_TASK_TIMEOUT_SECS = 30;
	public static int KILL_SESSION_TASK_TIMEOUT_SECS = 30;
	public static int DISABLE_AGENT_TASK_TIMEOUT_SECS = 30;
	
	private DesktopHandler handler;
	private final BrokerAgentRequest jmsRequest; 
	
	private int requestId;
	private SessionTaskTimer timer = null;
	/**
	 * Read only when startTimer creates the timer, so changing it afterwards does not alter a
	 * timer already running.
	 */
	private int timeoutSec = DEFAULT_TIMEOUT_SECS; 
	private boolean pending = false; 
	private boolean concurrent = false; 
	
	public DesktopRequestTask(DesktopHandler handler, BrokerAgentRequest request) {
		requestId = nextID.incrementAndGet();
		this.handler = handler; 
		this.jmsRequest = request; 
	}
	
	public DesktopRequestTask(DesktopHandler handler, BrokerAgentRequest request, boolean concurrent) {
		requestId = nextID.incrementAndGet();
		this.handler = handler; 
		this.jmsRequest = request; 
		this.concurrent = concurrent; 
	}
	
	public BrokerAgentRequest getJmsRequest() {
		return jmsRequest; 
	}
	
	public DesktopHandler getDesktopHandler() {
		return handler;
	}
	
	public boolean isConcurrent() {
		return concurrent; 
	}
	
	public boolean isPending() {
		return pending; 
	}
	
	public void setPending(boolean value) {
		pending = value; 
	}
	
	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec; 
	}
	
	public void startTimer(Timer sharedTimer) {
		// Keeps at most one live timer per task, and a second start is logged and ignored.
		if(timer != null) {
			log.error("The timer have existed");
			return; 
		}
		timer = new SessionTaskTimer(this, sharedTimer, timeoutSec);
	}

	public void startTimer(Timer sharedTimer, int timeSeconds) {
		// The new value is stored even if a timer already exists, but it only applies after
		// stopTimer and a fresh start.
		this.timeoutSec = timeSeconds; 
		startTimer(sharedTimer); 
	}
	
	/**
	 * Does nothing if no timer was started or it was already stopped or fired, so repeated calls
	 * are harmless.
	 */
	public void stopTimer() {
		if(timer != null) {
			timer.cancelTimer();
			timer = null; 
		}
	}
	/* SessionTaskTimer.SessionTaskTimerOwner interface implementation*/
	public int getRequestId() {
		return requestId; 		
	}
	
	public void onRequestTimeout() {
		log.error("Session request " + getRequestId() + " is canceled") ;
		// Cleared before the handler callback so that a later stopTimer does nothing and a new
		// startTimer is accepted.
		timer = null; 
		this.handler.onRequestTaskTimeout(this);
	}
}
