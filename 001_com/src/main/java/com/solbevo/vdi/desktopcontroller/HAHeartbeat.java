/*
 * Publishes a heartbeat every second from its own thread. Each cycle first runs the pool manager's
 * HA housekeeping, then sleeps. It then sends a text message carrying this node's name and the
 * HACONTROL and HEARTBEAT type properties that HAResourceManager reads. Start creates the thread,
 * Stop sets a flag and interrupts it, and doWait joins it.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.logger.Logger;

import javax.jms.TextMessage;

public class HAHeartbeat implements Runnable {
	static Logger log = Logger.getLogger(HAHeartbeat.class);

	final static int	TIMEOUT	= 1000;				// milliseconds

	private Thread	me;
	private boolean	cancelled;
	private PoolManager	thePoolManager;
	
	public HAHeartbeat(PoolManager thePoolManager) {
		this.thePoolManager = thePoolManager;
	}

	public void Start() {
		cancelled = false;
		me = new Thread(this, "HAHeartbeat");
		me.start();
	}
	
	public void Stop() {
		cancelled = true;
		me.interrupt();
	}
	
	public boolean doWait() {
		while(true) {
			try {
				me.join();
			} catch (InterruptedException E) {
				if (cancelled == true)
					return !cancelled;
				
				continue;
			}
			
			return !cancelled;
		}
	}
	
	public void run() {
		TextMessage msg;
		log.debug("HAHeartbeat started");
		while(true){
			// Housekeeping runs before every sleep, so stale remote nodes are dropped once per
			// cycle.
			thePoolManager.theHAResourceManager.DoHousekeeping();
			try {
				Thread.sleep(TIMEOUT);
			}catch (Exception Ex){}

			if (cancelled == true){
				log.debug("HAHeartbeat stopping");
				break;
			}
			
			msg = thePoolManager.CreateNewTextMessage();
			// If no message could be created, this round is skipped and the loop returns to
			// housekeeping.
			if (msg == null)
				continue;
				
			try {
				msg.setStringProperty(HAResourceManager.NODENAME, thePoolManager.nodeName);
				msg.setStringProperty(HAResourceManager.POOLMESSAGETYPE, HAResourceManager.POOLMESSAGETYPE_HACONTROL);
				msg.setStringProperty(HAResourceManager.POOLHAMESSAGE_TYPE, HAResourceManager.HEARTBEAT);
			}catch (Exception Ex){
				continue;
			}
				
			thePoolManager.PublishMessage(msg);
			
			if (cancelled == true){
				log.debug("HAHeartbeat stopping");
				break;
			}
		}
		thePoolManager = null;
		log.debug("HAHeartbeat stopped");
	}
}
