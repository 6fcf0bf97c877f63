package com.solbevo.vdi.generic.controller;

import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.IPendingOpsController;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.Constants;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.ProviderConfig;
import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.generic.ProviderSpecBuilder;
import com.solbevo.vdi.generic.operation.handlers.ActionPlanner;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Core controller implementation shared across all provider types. Handles pool
 * propagation, action planning, and lifecycle.
 */
public class GenericController implements Runnable {
	
	// ------
	// Logging
	// ------
	private static final Logger log = Logger.getLogger(GenericController.class);
	
	// Audits
	private static final Logger audit = Logger.getLogger("broker.Audit");
	
	// -----
	// Primary fields
	// -----
	
	private final PendingOperationSet pendingOperationSet;
	private final ProviderConfig providerConfig;
	private final DelayQueue<TimedItem<PoolInformation>> dirtyPools;
	private final IPendingOpsController pendingOpsController;
	
	// -----
	// State fields
	// -----
	
	/** Required operations of this controller */
	private List<PendingOperation> requiredOperations = new LinkedList<PendingOperation>();
	
	// ------
	// Synch / Locking
	// ------
	
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	// If true, stop all tasks ASAP
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	
	// CPE shutdown tracking
	private final AtomicBoolean cpeShutdown = new AtomicBoolean(true);
	
	// Controller thread
	private Thread controllerThread;
	
	private Thread propagateThread;
	private Thread logoffNotificationThread;
	
	// Periodically resubmits required operations
	private Thread requiredOpsResubmitThread;
	
	private CountDownLatch initializedLatch = new CountDownLatch(1);
	
	// Set while the controller is suspended
	private final AtomicBoolean temporarilyDisabled = new AtomicBoolean(true);
	
	// Resubmit time
	private volatile long resubmitTime;
	
	// Rotates the order in which pools are re-propagated
	private final AtomicInteger rePropagateShift = new AtomicInteger(0);
	
	// Core Event logger object
	private final EventLogger events = new EventLogger();
	
	// Flag to track if provider was deleted from ldap
	private volatile boolean deletedFromLdap = false;
	
	/**
	 * Holds reference to the pool manager which manages this generic controller.
	 * Cleared once the provider has been deleted from LDAP.
	 */
	private PoolManager poolManager;
	
	// -------
	// Initialization
	// -------
	
	/**
	 * 
	 * @param providerConfig the provider configuration
	 * @param poolManager the pool manager which manages this controller.
	 */
	
	public GenericController(ProviderConfig providerConfig, PoolManager poolManager) {
		this.providerConfig = providerConfig;
		this.poolManager = poolManager;
		pendingOpsController = new PendingOpsControllerImpl(this);
		pendingOperationSet = new PendingOperationSet(this.pendingOpsController);
		dirtyPools = new DelayQueue<>();
	}
	
	public void startController() {
		controllerThread = new Thread(this, String.format("GenericController-%s-%s", providerConfig.getDeploymentType(), providerConfig.getId()));
        controllerThread.start();
        propagateThread = new Thread(this::runPropagationLoop, String.format("GenericControllerPropagate-%s-%s", providerConfig.getDeploymentType(), providerConfig.getId()));
        propagateThread.start();
        logoffNotificationThread = new Thread(this::runLogoffNotificationLoop, String.format("GenericControllerLogoffNotify-%s-%s", providerConfig.getDeploymentType(), providerConfig.getId()));
        logoffNotificationThread.start();
		initializeProvider();
	}
	
	// -------
	// Stop / Cleanup methods
	// -------
	
	public void stopController() {
		// Resources are released before the stop flag is set. The interrupts come last, so every
		// woken loop already sees stopped as true.
		uninitializeProvider();
		shutdownCpe();
		stopped.set(true);
		if(requiredOpsResubmitThread != null && !requiredOpsResubmitThread.isInterrupted()) {
			requiredOpsResubmitThread.interrupt();
		}
		if(this.propagateThread != null && !this.propagateThread.isInterrupted()) {
			this.propagateThread.interrupt();
		}
		if(this.logoffNotificationThread != null && !this.logoffNotificationThread.isInterrupted()) {
			this.logoffNotificationThread.interrupt();
		}
		if(controllerThread != null && !controllerThread.isInterrupted()) {
			controllerThread.interrupt();
		}
	}
	
	public boolean waitForControllerToStop() {
        boolean interrupted = false;
        Thread[] threads = new Thread[] {
            requiredOpsResubmitThread, propagateThread, logoffNotificationThread, controllerThread
        };
        for (Thread t : threads) {
            if (t == null || !t.isAlive()) {
                continue;
            }
            try {
                long timeout = 5_000L;
                // Waits at most 5000 ms per thread. With all four threads still alive, that is up
                // to 20000 ms in total.
                t.join(timeout);
                if (t.isAlive()) {
                    log.warn("{} did not stop within {} ms timeout for controller {}", t.getName(), timeout,
                        providerConfig.getId());
                }
            } catch (InterruptedException e) {
                interrupted = true;
                log.debug("waitForControllerToStop interrupted while joining {} for controller {}",
                    t.getName(), providerConfig.getId());
            }
        }
        if (interrupted) {
            // Restores the interrupt status that join cleared. The method returns false if any
            // join was interrupted.
            Thread.currentThread().interrupt();
        }
        return !interrupted;
    }
	
	// -------
	// Main controller thread
	// -------
	@Override
	public void run() {
		NDC.push("GenericController-" + providerConfig.getDeploymentType());
		log.debug("Generic Controller starting for {}", providerConfig.getDn());
		try {
			// Clears the flag directly, so the enable() call in the main loop finds it already
			// false and sends no enabled event on start.
			temporarilyDisabled.set(false);
	        pendingOpsController.requestPendingOperations();
	        // When the provider is deleted, this stops the loops and sets deletedFromLdap. The
	        // finally block then detaches this controller from its pool manager.
	        providerConfig.registerCallbackForProviderDeletion(() -> {
	        	uninitializeProvider();
	    		shutdownCpe();
	    		stopped.set(true);
	    		deletedFromLdap = true;
	        });
			// Wait till the tracker initializes
			while (!controllerStopped() &&	(DesktopTracker.getInstance() == null || !DesktopTracker.getInstance().isTrackerInitialized())) {
				log.trace("Waiting for DesktopTracker to initialize");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Rebuilding pools
			rePropagatePools();
			if (controllerStopped()) {
				return;
			}
			startResubmitThread();
			
			// Main controller loop
			while (!controllerStopped()) {
				try {
					if (controllerStopped()) {
						return;
					}
					// FIXME Check if we should re-enable periodically
					enable();
					rePropagatePools();
					// The first completed pass releases waitTillReady and makes isInitialized
					// true. Later countDown calls have no effect. Until then, onMachineEvent and
					// determineActions ignore work.
					initializedLatch.countDown();
					if (controllerStopped()) {
						return;
					}
				} catch (Exception e) {
					log.debug("Error in Generic controller {} {}", providerConfig.getId(), e.getMessage(), e);
				}
				
				// The default delay is 60 seconds - randomized to between 30-60 seconds
				long pollDelay = Constants.CONTROLLER_POLL_LOOP_DELAY;
				long randomPollDelay = getRandomizedLoopDelay(pollDelay);
				try {
					Thread.sleep(randomPollDelay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					log.debug("Generic controller interrupted", e);
					if (controllerStopped()) {
						return;
					}
				}
			}
		} catch (Exception e ) {
			log.debug("Error in generic controller {} {}", providerConfig.getId(), e.getMessage(), e);
		} finally {
			// Cleanup of our CPE subscription
			log.debug("Generic controller stopping for {}", providerConfig.getId());
			uninitializeProvider();
			shutdownCpe();
			stopped.set(true);
			// If the main controller task exits, interrupt the
			// resubmit thread if running
			if(requiredOpsResubmitThread != null && !requiredOpsResubmitThread.isInterrupted()) {
				requiredOpsResubmitThread.interrupt();
			}
			if(deletedFromLdap && poolManager != null) {
				poolManager.removeGenericController(this);
				poolManager = null;
			}
			if(deletedFromLdap) {
			    FederatedGenericControllerTask.FederatedGenericControllerTaskFactory.stopControllerTask(this);
			}
			// Repeats the stop sequence from the controller's own thread. shutdownCpe is then a
			// no-op, and the remaining threads are interrupted.
			this.stopController();
			log.debug("Generic controller stopped");
			NDC.pop();
		}
	}
	
	// Blocks until the controller has completed its first main loop pass
	public void waitTillReady() {
		try {
			initializedLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	protected void enable() {
		// Only an actual change from disabled to enabled logs, audits and sends the event.
		// Repeated calls do nothing.
		if (temporarilyDisabled.compareAndSet(true, false)) {
			log.info("Generic controller {} is resuming operations", providerConfig.getId());
			audit.info("CONTROLLER_DISABLED:DN:{};", providerConfig.getDn());
			events.createAndSend(EventType.BROKER_VC_ENABLED,
					Map.of(EventAttribute.PROP_VC_ADDRESS.name, providerConfig.getDn()));
		}
	}
	
	protected void disable(String reason) {
		// Only an actual change from enabled to disabled logs, audits and sends the event.
		if (temporarilyDisabled.compareAndSet(false, true)) {
			log.info("Generic controller {} is suspending operations - {}", providerConfig.getId(),
					reason);
			audit.info("CONTROLLER_DISABLED:DN:{};REASON:{};", providerConfig.getDn(), reason);
			events.createAndSend(EventType.BROKER_VC_DISABLED,
					Map.of(EventAttribute.PROP_VC_ADDRESS.name, providerConfig.getDn()));
		}
	}
	
	// -------
	// CPE client methods
	// -------
	
	/**
	 * Initialize the CPE connection for this controller.
	 * 
	 * @throws ClonePrepFault
	 */
	void initializeCpe() throws ClonePrepFault {
		try {
			log.debug("Initializing CPE connection for {} ", providerConfig.getId());
			// The init spec is built after reconfigureFromLdap, so it uses the configuration as
			// it is after the reload.
			providerConfig.reconfigureFromLdap();
			CpeInitSpec initSpec = ProviderSpecBuilder.buildCpeInitSpec(providerConfig);
			CpeHelper.initialize(initSpec);
			// Marks CPE as running only after initialize returned without a fault.
			cpeShutdown.set(false);
		} catch (com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault | com.solbevo.daas.cloneprep.service.InitializationFault e) {
			log.debug("Failed to initialize CPE {}", e);
			throw e;
		}
	}
	
	/**
	 * Initialize the provider through the provider lifecycle manager.
	 */
	private void initializeProvider() {
		ProviderLifecycleManager.initializeProvider(providerConfig);
	}
	
	/**
	 * Waits for the controller threads to stop and resets the state for re-use.
	 */
	void resetForReuse() {
		this.waitForControllerToStop();

		// Creates a new latch so isInitialized is false again until the next first pass. The
		// controller also starts out disabled again.
		stopped.set(false);
		temporarilyDisabled.set(true);
		initializedLatch = new CountDownLatch(1);
		log.debug("GenericController {} reset for re-use", providerConfig.getId());
	}
	
	void shutdownCpe() {
		// Shuts down only on a false-to-true transition, so repeated stop paths call
		// CpeHelper.shutdown at most once. The flag starts true, which makes this a no-op until
		// initializeCpe has succeeded.
		if (!cpeShutdown.compareAndSet(false, true)) {
			log.debug("CPE already shut down for {}, skipping", providerConfig.getId());
			return;
		}
		try {
			log.debug("Shutting down CPE connection for {} ", providerConfig.getId());
			com.solbevo.daas.cloneprep.model.cpe.ProviderConfig.ProviderConnectionSpec connectionSpec  = ProviderSpecBuilder.buildProviderConnectionSpec(providerConfig);
			CpeHelper.shutdown(connectionSpec);
		} catch (ClonePrepInvalidParamFault e) {
			log.debug("Failed to shutdown CPE {}", e);
			// Clears the flag after a failed shutdown so that a later call tries again.
			cpeShutdown.set(false);
		}
	}
	
	private void uninitializeProvider() {
		try {
			log.debug("Uninitializing Provider down provider connection for {} ", providerConfig.getId());
			ProviderLifecycleManager.uninitializeProvider(providerConfig.getId());
		} catch (Exception e) {
			log.debug("Failed to uninitialize CPE {}", e);
		}
	}
	
	// -------
	// Thread methods
	// -------
	
	/*
	 * Starts the thread that periodically resubmits required operations
	 */
	protected void startResubmitThread() {
		requiredOpsResubmitThread = new Thread(this::runResubmitLoop, "GenericControllerRequiredOps-" + providerConfig.getId());
		// This thread is started only after the first propagation pass has finished.
		requiredOpsResubmitThread.start();
	}
	
	private void runResubmitLoop() {
		NDC.push("GenericController-" + providerConfig.getDeploymentType());
		log.debug("Starting resubmit loop for capacity server {}", providerConfig.getId());
		try {
			while(!controllerStopped()) {
				// The default delay is 20 seconds - randomized to between 10-20 seconds
				long pollDelay = Constants.CONTROLLER_RESUBMIT_LOOP_DELAY;
				long resubmitDelay = getRandomizedLoopDelay(pollDelay);
				try {
					Thread.sleep(resubmitDelay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					log.debug("Resubmit delay sleep interrupted",e);
					if (controllerStopped()) {
						return;
					}
				}
				// Skips this round if a resubmit was recorded through notifyResubmit within the
				// last resubmitDelay ms. With a 15000 ms delay, a resubmit 9000 ms ago causes a
				// skip.
				if (resubmitTime > System.currentTimeMillis() - resubmitDelay) {
					log.debug("Skipping resubmit as done recently.");
					continue;
				}
				// Resubmit all ops that aren't marked as picked up. These pending ops may be some new ops which is either
				// just created or be ops which need resubmission.
				pendingOpsController.resubmitRequiredOperations();
			}
		} catch (Throwable t) { // Log only the message as a warning, the stack trace goes to debug
			log.warn("Resubmit loop caught unexpected error {}", t.getMessage());
			log.debug("Resubmit loop caught unexpected error", t);
		} finally {
			log.debug("Resubmit loop finished for controller {}", providerConfig.getId());
			NDC.pop();
		}
	}
	
    /**
     * Re-propagate all pools for this controller by reading the list of currently
     * registered pools from the desktop tracker.
     */
    protected void rePropagatePools() {
    	List<PoolInformation> poolInfos = DesktopTracker.getInstance().getPoolsForController(this);
    	if (poolInfos.isEmpty()) {
    		return;
    	}
    	// Advances the starting index on every pass and keeps it within the pool count. With 3
    	// pools and a shift of 1, the order is 1, 2, 0. This spreads the order so the same pool is
    	// not always propagated first.
    	rePropagateShift.set(rePropagateShift.incrementAndGet() % poolInfos.size());
    	for (int i = 0; i < poolInfos.size(); ++i) {
    		int newIndex = (i + rePropagateShift.get()) % poolInfos.size();
    		PoolInformation poolInfo = poolInfos.get(newIndex);
    		try {
    			NDC.push("RePropagate " + poolInfo.getNormalizedItemDn());
    			poolInfo.propagate(null);
    		} catch (Exception e) {
    			log.error("Error in Pool rePropagate", e);
    		} finally {
    			NDC.pop();
    		}
    	}
    }
	
	/**
	 * Handles a machine event by marking the pool dirty, so that its actions are
	 * determined again by the propagation thread. Ignored while the controller is
	 * disabled or not yet initialized.
	 *
	 * @param machineInfo
	 * @param poolInfo
	 */
	public void onMachineEvent(MachineInformation machineInfo, PoolInformation poolInfo) {
		log.debug("onMachineEvent {}", temporarilyDisabled.get());
		if (temporarilyDisabled.get() || !isInitialized()) {
			return;
		}
		log.debug("onMachineEvent: {} in pool: {}", machineInfo == null ? "null" : machineInfo.getNormalizedItemDn(),
				poolInfo == null ? "null" : poolInfo.getNormalizedItemDn());
		addDirtyPool(poolInfo);
	}
	
	protected void runPropagationLoop() {
		NDC.push("GenericController-" + providerConfig.getDeploymentType());
		log.debug("Propagation thread for {} starting", providerConfig.getId());
		try {
			while(!controllerStopped()) {
				try {
					PoolInformation pi = getDirtyPool();
					// Skips null pools and pools that have no desktop tracker.
					if(pi != null && pi.getDesktopTracker() != null) {
						determineActions(pi);
					}
				} catch(RuntimeException re) {
					log.warn("Unexpected error in propagation loop, ignoring: {}", re.getMessage());
					Thread.sleep(5000);
				}
			}
		} catch(InterruptedException ie) {
			log.debug("Propagation loop interrupted.", ie);
			Thread.currentThread().interrupt();
		} catch(Exception e) {
			log.warn("Unexpected error in propagation loop, ignoring: {}",e.getMessage());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		} finally {
			if(!controllerStopped()) {
				log.warn("Propagation thread for {} has terminated unexpectedly", providerConfig.getId());
			} else {
				log.debug("Propagation thread for {} has finished", providerConfig.getId());
			}
			NDC.pop();
		}
	}
	
	protected void runLogoffNotificationLoop() {
		log.debug("Log off notification thread for {} starting", providerConfig.getId());
		int noOfRestarts = 0;
		int maxRetries = 10;
		long sleepBetweenRestarts = TimeUnit.SECONDS.toMillis(60);
		while(!controllerStopped()) {
			try {
				LogoffNotifier.getInstance().runLogoffNotificationLoop();
			} catch(InterruptedException ie) {
				log.debug("Logoff Notification loop interrupted... stopping");
				return; // stop looping
			} catch(Throwable t) {
				// Restarts the notifier loop at most 10 times, 60 s apart. The next failure after
				// that ends this thread.
				if (noOfRestarts >= maxRetries) {
					//If multiple exceptions are captured, stop retry.
					log.debug("Unexpected error in logoff notification loop, Retried enough. Giving Up: ", t);
					return;
				}
				log.debug("Unexpected error in logoff notification loop, ignoring: ", t);
				try {
					Thread.sleep(sleepBetweenRestarts);
					noOfRestarts++;
				} catch (InterruptedException ie) {
					return; // stop looping
				}
				// continue looping
			}
		}
	}
	
	protected PoolInformation getDirtyPool() throws InterruptedException {
		// Checks the stop flag before blocking, so a stopped controller does not wait on the
		// queue.
		if(controllerStopped()) {
			throw new InterruptedException("Generic controller stopped");
		}
		// Blocks until an entry's delay has expired. An interrupt from stopController throws
		// InterruptedException here, which ends the propagation loop.
		TimedItem<PoolInformation> timedPi = dirtyPools.take();
		return timedPi.getItem();
	}
	
	// Wraps an item with a delay before it becomes available from a DelayQueue
	static class TimedItem<T> implements Delayed {
		private final T item;
		private final long insertTime;
		private final long delay;
		
		TimedItem(T item, long delay) {
			this.item = item;
			insertTime = TimeUtil.getElapsedTimeMillis();
			this.delay = delay;
		}
		
		@Override
		public long getDelay(TimeUnit unit) {
			// The remaining time goes negative once the delay has passed. DelayQueue.take only
			// hands out items whose remaining delay is zero or less.
			long remainingDelay = delay - (TimeUtil.getElapsedTimeMillis() - insertTime);
			return unit.convert(remainingDelay, TimeUnit.MILLISECONDS);
		}
		
		@Override
		public int compareTo(Delayed other) {
			// Orders items by remaining delay, so the item that becomes due soonest is at the head
			// of the queue.
			return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
		}
		
		T getItem() {
			return item;
		}
	}
	
	protected void addDirtyPool(PoolInformation poolInfo) {
    	// Every call adds its own entry with a 10000 ms delay. DelayQueue does not merge repeated
    	// offers for the same pool, so each one leads to a separate determineActions pass. A null
    	// pool is queued too; the propagation loop skips it.
    	dirtyPools.offer(new TimedItem<>(poolInfo, Constants.CONTROLLER_ITEM_PROPAGATE_DELAY));
    }
	
	/**
	 * Tries to lock the controller and the pool, resubmits the required operations
	 * and then runs the action planner for the pool. Locks are only tried, so the
	 * pass is skipped if a lock is held elsewhere.
	 *
	 * @param poolInfo
	 */
	protected void determineActions(PoolInformation poolInfo) {
		// Only tries the lock. If any other thread holds it, the pass is dropped and this pool is
		// not queued again here.
		if(!lockForWrite()) {//TODO:hanlde use of try lock with timeOut
			log.fatal("Unable to lock driver {} for read", providerConfig.getId());
			return;
		}
		try {
			// No actions are planned before the tracker and this controller have finished
			// initializing.
			if(!DesktopTracker.getInstance().isTrackerInitialized() || !isInitialized()) {
				return;
			}
			if(!poolInfo.lockForRead()) { //TODO:hanlde use of try lock with timeOut
				log.fatal("Unable to lock pool {} for read", poolInfo.getNormalizedItemDn());
				return;
			}
			try {
				pendingOpsController.resubmitRequiredOperations();
			} catch(Exception e) {
				log.debug("Failed to resubmit required ops.", e);
			} finally {
				// The pool read lock is released before the write lock is taken; the controller
				// write lock stays held throughout.
				poolInfo.releaseReadLock();
			}
			if(!poolInfo.lockForWrite()) { //TODO:hanlde use of try lock with timeOut
				log.fatal("Unable to lock pool {} for write", poolInfo.getNormalizedItemDn());
				return;
			}
			try {
				if(isPoolInconsistent(poolInfo)) {
					return;
				}
				if(isPoolOrControllerDisabled(poolInfo)) {
					return;
				}
				ActionPlanner actionPlanner = new ActionPlanner();
				actionPlanner.createHandlerChain(this);
				actionPlanner.determineActions(poolInfo);
			} catch (Exception e) { // Catch any exception to avoid it dying
			log.debug("Unexpected error in determineActions for pool {}: {}",
					poolInfo.getNormalizedItemDn(), e.getMessage(), e);
			} finally {
				poolInfo.releaseWriteLock();
			}
		} finally {
			releaseWriteLock();
		}
	}
	
	/**
	 * Checks whether the pool is in a consistent state. Returns true if the pool is inconsistent,
	 * false otherwise.
	 */
	private boolean isPoolInconsistent(PoolInformation poolInfo) {
		// Don't do anything with inconsistent pool infos
		if (!poolInfo.isConsistent()) {
			log.debug("Pool Info currently inconsistent, skipping determineActions for pool {}",
					poolInfo.getNormalizedItemDn());
			return true;
		}
		return false;
	}
	
	private boolean isPoolOrControllerDisabled(PoolInformation poolInfo) {
		// Skip operations if disabled.
		if (temporarilyDisabled.get()) {
			String msg = ", skipping determineActions for pool: " + poolInfo.getNormalizedItemDn();
			if (temporarilyDisabled.get()) {
				log.debug("GenericController is temporarily disabled {}", msg);
			}
			return true;
		}
		return false;
	}
	
	// Records the time of the latest resubmit
	protected void notifyResubmit() {
		// Read by the resubmit loop to skip resubmits that were done recently.
		resubmitTime = System.currentTimeMillis();
	}
	
	// -------
	// Internal methods
	// -------
	protected boolean isInitialized() {
		// Initialized means the latch of the current run has reached zero.
		return initializedLatch.getCount() == 0;
	}
	
	public PendingOperationSet getPendingOperationSet() {
		return pendingOperationSet;
	}
	
	public ProviderConfig getProviderConfig() {
		return providerConfig;
	}
	
	public IPendingOpsController getPendingOpsController() {
		return this.pendingOpsController;
	}
	
	public List<PendingOperation> getRequiredOperations() {
		// Returns the list held by the controller itself, so changes made by the caller affect
		// this controller.
		return requiredOperations;
	}
	
	protected void setRequiredOperations(List<PendingOperation> requiredOperations) {
		this.requiredOperations = requiredOperations;
	}

	/** Tries the main controller write lock without waiting */
	public boolean lockForWrite() {
		// Returns false at once if another thread holds the read or write lock. The same thread
		// may take it again.
		return readWriteLock.writeLock().tryLock(); // TODO:hanlde use of lock with timeout
	}
	
	public void releaseWriteLock() {
		// The write lock must be held by the calling thread; otherwise unlock throws
		// IllegalMonitorStateException.
		readWriteLock.writeLock().unlock();
	}
	
	protected boolean lockForRead() {
		return readWriteLock.readLock().tryLock(); // TODO:hanlde use of lock with timeout
	}
	
	protected void releaseReadLock() {
		// The read lock must be held by the calling thread; otherwise unlock throws
		// IllegalMonitorStateException.
		readWriteLock.readLock().unlock();
	}
	
	protected boolean controllerStopped() {
		return stopped.get();
	}
	
	protected Thread getRequiredOpsResubmitThread() {
		return requiredOpsResubmitThread;
	}

	public PoolManager getPoolManager() {
		return poolManager;
	}

	private static long getRandomizedLoopDelay(long defaultDelay) {
		// Halves the default with rounding, then adds a random part of up to another half. For
		// 60000 the base is 30000 and the random part is 0 to 30000, so the result falls between
		// 30000 and 60000. For 20000 it falls between 10000 and 20000.
		long randomPollDelay = (defaultDelay + 1L) / 2L;
		return randomPollDelay + (int)(Math.random() * ((defaultDelay + 1L) * 1.0 / 2.0));
	}
}
