/*
 * Runs a background thread that, every ten seconds, asks the pool manager to start pending
 * operation controllers and then run garbage collection, until it is cancelled. Start creates and
 * launches the thread, Stop sets the cancel flag and interrupts it, and doWait blocks until the
 * thread ends.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.logger.Logger;

/**
 * Pool watcher which is used to start pending operation controllers 
 * and run garbage collection
 */
public class PoolWatcher implements Runnable {
	// Instance of logger
	static Logger log = Logger.getLogger(PoolWatcher.class);
	
	public static final int TIMEOUT = 10000;
	
    private Thread me;
    private boolean cancelled;
	private PoolManager thePoolManager;
	
	public PoolWatcher(PoolManager thePoolManager) {
		super();
		this.thePoolManager = thePoolManager;
	}
	
	public void Start() {
		cancelled = false;
		me = new Thread(this, "PoolWatcher");
		me.start();
	}
	
	public void Stop() {
		cancelled = true;
		me.interrupt();
	}
	
	/**
	 * Joins the thread and retries the join if interrupted before Stop. Returns true only when the
	 * thread ended without Stop having been called.
	 */
	public boolean doWait() {
		while(true) {
			try {
				me.join();
			} catch(InterruptedException E) {
				if (!cancelled) {
					continue;
				}
			}
		
			return !cancelled;
		}
	}
	
	public void run() {
		log.debug("PoolWatcher started");
		
		// An interrupt during the sleep skips that round's work. Other exceptions are logged, so
		// one failed round does not end the loop.
		do {
			try {
				Thread.sleep(TIMEOUT);
				thePoolManager.startupPendingOpControllers();
				thePoolManager.RunGarbageCollection();
				
			} catch(InterruptedException ie) {
				log.debug("PoolWatcher interrupted");
			} catch(Exception e) {
				log.error("PoolWatcher general exception", e);
			}
			
		} while(!cancelled);
			
		log.debug("PoolWatcher stopping");
		
		log.debug("PoolWatcher stopped");
	}
}
