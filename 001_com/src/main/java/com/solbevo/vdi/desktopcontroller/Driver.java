package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for drivers that hold pending operations shared with other pool manager nodes. Shared state
 * is guarded by updateLock; the dirty pool queue is guarded by its own monitor.
 */
public abstract class Driver implements Runnable, IPendingOpsController,
		IReconfigureNotification {
	
	static Logger log = Logger.getLogger(Driver.class) ;
	
	// Transaction hashmap labels for use communication between pool managers
	// general
	protected static final String TXNSTATE = "TRANSACTIONSTATE";
	protected static final String REASON = "REASON";
	protected static final String COMMITREPLY = "COMMITREPLY";

	static Logger audit = Logger.getLogger("broker.Audit");
	
	private final EventLogger events = new EventLogger();

	public static final long POLL_DELAY_DEFAULT = 60000 ; // milliseconds
	/**
	 * The +1 makes the default poll delay 60001 ms; getRandomizedPollDelay turns this into 30000
	 * to 30000.5 + 30000.
	 */
	public long pollDelay = POLL_DELAY_DEFAULT+1;
	public static final long RESUBMIT_DELAY_DEFAULT = 20000 ; // milliseconds
	/**
	 * Becomes 20001 ms; getRandomizedResubmitDelay gives 10000 up to 20000 ms.
	 */
	public long resubmitDelay = RESUBMIT_DELAY_DEFAULT+1;
	
	protected int vmProvisionLimit = 20;
	protected int vmPowerLimit = 50;

	protected String dn ;
	protected final String guid ;
	
	protected PendingOperationSet pendingOperationSet;
	
	protected static long operationTimeout = 90;
	public static long PropagateNagleTime = 10 * 1000;
	
	protected Thread propagateThread; 
	// is the node available to handle the VC ?
	protected boolean temporarilyDisabled = true;
	
	protected boolean initialized = false;
	
	// Read/Write locks to protect access to data that is held by requests on multiple nodes
	protected ReadWriteLock updateLock; 
	
	protected PoolManager thePoolManager;
	
	// Set of requests that require re-submission
	protected List<PendingOperation> requiredOperations = new LinkedList<PendingOperation>();
	protected boolean cancelled;
	
	protected Thread driverThread;

	protected long resubmitTime = 0;
	
	protected final Object initialisedGate = new Object();
	protected boolean onManagingNode;
	protected List<VirtualCenterDriver.Timed<PoolInformation>> dirtyPools = new LinkedList<VirtualCenterDriver.Timed<PoolInformation>>();
	protected Set<PoolInformation> dirtyPoolsMembers = new HashSet<PoolInformation>();

	protected final LdapContextManager ldap = LdapContextManager.getInstance();
	
	
	protected abstract void updateGlobalSettings(boolean userEdit);
	
	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		log.trace("Processing reconfigure: {}", eventName);
		// A missing Category reads as "", so only an explicit Properties reconfigure reloads
		// settings.
		if (parameters.get("Category", "").equalsIgnoreCase("Properties")) {
			log.debug("Updating driver configuration");
			updateGlobalSettings(false);
		}
	}

	public Driver(String directoryDN, PoolManager theManager) {
		this.dn = directoryDN;
		// The guid is derived from the directory dn and never changes afterwards.
		this.guid = Util.nameFromDn(dn);
		pendingOperationSet = new PendingOperationSet(this);
		updateLock = new ReentrantWriterPreferenceReadWriteLock();
		thePoolManager = theManager;
	}

	public String getDn() {
		return dn;
	}
	
	@Override
	public String getControllerId() {
		return dn;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solbevo.vdi.desktopcontroller.IPendingOpsController#getPendingOperationSet
	 * ()
	 */
	@Override
	public PendingOperationSet getPendingOperationSet() {
		return pendingOperationSet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solbevo.vdi.desktopcontroller.IPendingOpsController#addRequiredOperation
	 * (com.solbevo.vdi.desktopcontroller.PendingOperation)
	 */
	@Override
	public void addRequiredOperation(PendingOperation op) {
		// Get write lock to add to list
		if(!LockForWrite())
			return;
		
		try {
			requiredOperations.add(op);
		} finally {
			 ReleaseWriteLock() ;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solbevo.vdi.desktopcontroller.IPendingOpsController#resubmitRequiredOperations()
	 */
	@Override
	public void resubmitRequiredOperations() {
		// Get write lock for this
		if(!LockForWrite())
			return;
		
		try {
			log.trace("Resubmitting required operations");
			// Swap in a fresh list before iterating, so operations added while resubmitting land
			// in the new list. This avoids changing the list being walked; the reentrant write
			// lock lets the same thread add.
			List<PendingOperation> toRetry= requiredOperations;
			requiredOperations = new LinkedList<PendingOperation>();
			for(PendingOperation operation : toRetry) {
				log.debug("Resubmitting a required operation: {}", operation);
				PendingOperation.resubmitRequest(operation);
			} // End foreach pending op
			log.trace("Finished resubmitting required operations");
			// Read by runResubmitLoop to skip a pass that would follow too closely after this one.
			resubmitTime = System.currentTimeMillis();
		} finally {
			// Release write lock held for this
			ReleaseWriteLock();
		}
	}

	/* (non-Javadoc)
	 * @see com.solbevo.vdi.desktopcontroller.IPendingOpsController#hasCapacity(java.lang.String)
	 */
	@Override
	public abstract boolean hasCapacity(String poolDn);

	/* (non-Javadoc)
	 * @see com.solbevo.vdi.desktopcontroller.IPendingOpsController#getOperationTimeout()
	 * 
	 * Returns the current setting for transaction timeout in milliseconds
	 */
	@Override
	public long getOperationTimeout() {
		// this value is set in minutes in the config - return it in milliseconds to save work
		// everywhere else.
		return operationTimeout * 60l * 1000l;
	}
	
	/**
	 * Get the pool manager for this driver.
	 * @return the pool manager
	 */
	protected PoolManager GetPoolManager()
	{
		return thePoolManager;
	}

	/* (non-Javadoc)
	 * @see com.solbevo.vdi.desktopcontroller.IPendingOpsController#requestPendingOperations()
	 */
	public void requestPendingOperations()
	{
		log.debug(GetPoolManager().nodeName + " - attempting to requestPendingOperations");
		// Get a new status request
		HAResourceRequest theRequest = GetPoolManager().theHAResourceManager.newStatusRequest(dn);
		
		// A null request means no other pool managers were found, so there is nothing to ask for.
		if (theRequest == null)
		{
			log.debug(GetPoolManager().nodeName + " - no outstanding pending operations as no additional pool managers found");
			return;
		}
		if(!LockForWrite()) {
			GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);
			return;
		}
		
		try {
			pendingOperationSet.requestPendingOps(theRequest);
		} catch (Exception e) {
			log.error("Unable to process status response - " + e.getMessage(), e);
		} finally {
			// Release write lock
			ReleaseWriteLock();
			// The HA request is completed even when processing throws, after the lock is dropped.
			GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);
		}
	}
		
	public void runGarbageCollection() {
		pendingOperationSet.runGarbageCollection();
	}
	
	public String getDriverId() {
		return this.dn;
	}
	
	@Override
	public abstract void run();

	//
	// LOCK MANAGEMENT CODE - This VC has read/write locks
	//
	protected boolean LockForWrite() {
		// An exception from acquire, such as an interrupt, is retried until the driver is
		// cancelled. Only cancellation ends the wait without the lock.
		while (true) {
			try {
				log.trace("Driver_LOCK: About to acquire write lock");
				updateLock.writeLock().acquire();
				log.trace("Driver_LOCK: Acquired write lock");
				break;
			} catch (Exception e) {
				if (isCancelled())
					return false;
			}
		}
		
		return true;
	}

	protected boolean isCancelled() {
		return this.cancelled;
	}

	
	public String getGUID()
	{
		return guid;
	}

	protected abstract void Stop();

	protected abstract boolean doWait();

	protected abstract void Start();

	public boolean isInitialized() {
		return initialized;
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
		// Waiters are only notified on the transition to initialized; they recheck the flag under
		// initialisedGate.
		if (initialized) {
			synchronized (initialisedGate) {
				initialisedGate.notifyAll();
			}
		}
	}

	public void waitTillReady() {
		if (!isInitialized()) {
			log.debug("waiting for driver initialisation...");
			synchronized (initialisedGate) {
				// The loop covers spurious wakeups. Interrupts are swallowed, so this returns only
				// once initialized.
				while (!isInitialized()) {
					try {
						initialisedGate.wait();
					} catch (InterruptedException ok) {
						// continue
					}
				}
			}
		}
	}

	protected void runPropagationLoop() {
		// getDirtyPool may block; an interrupt there is the only way out besides cancellation.
		while (!isCancelled()) {
			try {
				PoolInformation pi = getDirtyPool();
		                // Pools without a desktop tracker are dequeued but not acted upon.
		                if(pi.getDesktopTracker() != null) {
					log.debug("before determine actions");
					determineActions(pi);
                                }
			} catch (InterruptedException ie) {
				log.debug("Propagation loop interrupted.", ie);
				return;
			}
		}
	}

	protected abstract void determineActions(PoolInformation pool);
	
	protected abstract PoolInformation getDirtyPool() throws InterruptedException ;

	public void onMachineEvent(MachineInformation machineInfo, PoolInformation poolInfo) {
		log.debug("onMachineEvent {}", temporarilyDisabled);
		// Events arriving while disabled or before DesktopTracker is ready are discarded, not
		// queued.
		if (temporarilyDisabled || !dependenciesInitialized())
			return;
		if (log.isDebugEnabled())
			log.debug("onMachineEvent: {} in pool: {}",
					machineInfo == null ? "null" : machineInfo.getNormalizedItemDn(),
							poolInfo == null ? "null" : poolInfo.getNormalizedItemDn());
		
		addDirtyPool(poolInfo);
        }

					
        protected void addDirtyPool(PoolInformation pi) {
                log.debug("add dirty pool {}, {}", dirtyPools.size(), pi.getCn());
                synchronized (dirtyPools) {
                        // Waiters on dirtyPools are only woken on the empty to non-empty
                        // transition.
                        boolean wasEmpty = dirtyPools.isEmpty();
                        // dirtyPoolsMembers mirrors dirtyPools so a pool is queued at most once
                        // until it is taken off. Repeat events for it collapse into the pending
                        // entry.
                        if (dirtyPoolsMembers.contains(pi)) {
                                log.trace("Pool already known to be dirty, coalescing request for propagation: {}", 
                                                pi.getName());
                                return;
                        }
                        dirtyPools.add(new VirtualCenterDriver.Timed<PoolInformation>(pi));
                        dirtyPoolsMembers.add(pi);
                        if (wasEmpty)
                                dirtyPools.notifyAll();
                }
        }
        
        protected LdapContext getLdapContext() throws ServiceUnavailableException,
                        NamingException {
                return ldap.getLdapContext();
        }
		
        protected abstract boolean restart(VmInformation vmInfo, boolean force)
				throws ADAMConnectionFailedException, ADAMServerException;
        
        public abstract String getName();

        /**
         *  Release read lock held for this VC
         */
        protected void ReleaseReadLock() {
                updateLock.readLock().release();
                log.trace("Driver_LOCK: Released read lock");
        }

        /**
         *  Release write lock held for this VC
         */
        protected void ReleaseWriteLock() {
                updateLock.writeLock().release();
                log.trace("Drivers_LOCK: Released write lock");
        }

        public String getRegion() {
                return null;
        }
        
        public DestroyableString getProviderId() {
                return null;
        }
        
        public DestroyableString getProviderKey() {
                return null;
        }
        
        /**
         * Performs any "booting" calls for a driver in a derived classe's implementation of {@link #run()}
         * from a separate thread as these can block. i.e.:
         * <pre>
         * @override
         * public void run() {
         *         ...
         * 
         *         Executors.newSingleThreadExecutor().submit(new Runnable() {
         * 
         *                 @Override
         *                 public void run() {
         *                         // Perform any boot functions than may call a back-end
         *                         // service that could block
         *                         startupDependentTasks(getDriverId());
         *                 }
         * 
         *         });
         * 
         *         ...
         * }
         * </pre>
         * 
         * @param dn
         *                The dn of the driver being started
         */
        public void startupDependentTasks(String dn) {
                // no startup tasks by default
        }

	protected void Enable() {
		// Acts only on a state change, so each transition sends exactly one audit line and one
		// event.
		if (temporarilyDisabled) {
			temporarilyDisabled = false;
			log.info("{} driver {} is resuming operations",
					this.getClass().getName(), dn);
			audit.info("AWD_ENABLED:DN:{};", dn);

			Event e = events.create(EventType.BROKER_VC_ENABLED);
			e.put(EventAttribute.PROP_VC_ADDRESS, dn);

			events.send(e);
		}
	}

	protected void Disable(String reason) {
		// Same transition rule as Enable; repeated Disable calls keep the first reason.
		if (!temporarilyDisabled) {
			temporarilyDisabled = true;
			log.info("{} driver {} is suspending operations - {}",
					this.getClass().getName(), dn, reason);
			audit.info("AWD_DISABLED:DN:{};REASON:{};", dn, reason);

			Event e = events.create(EventType.BROKER_VC_DISABLED);
			e.put(EventAttribute.PROP_VC_ADDRESS, dn);

			events.send(e);
		}
	}

	protected void runResubmitLoop() {
		// Tag log messages from this loop
		NDC.push("AWSCore");
		log.debug("Starting resubmit loop for driver {}", getGUID());
		
		try {
			while (!isCancelled()) {
				try {
					// This local shadows the resubmitDelay field and is re-randomized each pass.
					long resubmitDelay = getRandomizedResubmitDelay();
			
					try {
						// Sleep between resubmissions
						Thread.sleep(resubmitDelay);
					} catch (InterruptedException e) {
						log.debug("Resubmit delay sleep interrupted", e);
						// If we've been woken up and are done, return
						if (isCancelled())
							return;
					}
			
					long lastResubmit = resubmitTime;
					long now = System.currentTimeMillis();
			
					// Skip this pass if a resubmit, from here or a direct call, finished within
					// the current delay. Example: delay 15000 and last run 10000 ms ago skips.
					if (lastResubmit > (now - resubmitDelay)) {
						// Last done less than a resubmit interval before, so
						// don't do
						// it again.
						log.trace("Skipping resubmit as it has been done too recently.");
						continue;
					}
			
					// Resubmit any required operations
					resubmitRequiredOperations();
				} catch (Throwable t) {
					// keep the loop alive and report the error
					log.warn("Resubmit loop caught unexpected error {}", t.getMessage());
					log.debug("Resubmit loop caught unexpected error", t);
				}
						
			} // End loop forever
		} finally {
			log.debug("Resubmit loop finished driver {}", getGUID());
			// Pops the tag pushed at entry, so NDC stays balanced however the loop exits.
			NDC.pop();
		}
	}
	
	protected boolean dependenciesInitialized() {
		if (DesktopTracker.getInstance() == null) {
			log.debug("Waiting for DesktopTracker to initialize.");
			return false;
		}

		if (!DesktopTracker.getInstance().isInitialized) {
			log.debug("Waiting for DesktopTracker to initialize.");
			return false;
		}
		
		return checkAdditionalDependencies();
	}
	
	protected boolean checkAdditionalDependencies() {
		return true;
	}


	protected boolean LockForRead() {
		while (true) {
			try {
				log.trace("{} About to acquire read lock", this.getClass().getName());
				this.updateLock.readLock().acquire();
				log.trace("{} Acquired read lock", this.getClass().getName());
				break;
			} catch (Exception e) {
				if (this.isCancelled())
					return false;
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.solbevo.vdi.desktopcontroller.IPendingOpsController#OnHaRequest(com.solbevo.vdi.desktopcontroller.HAResourceResponse)
	 */
	@Override
	public void OnHaRequest(HAResourceResponse haResource) {

		// Status requests only read the pending set, so they share the read lock. Transaction and
		// commit requests below need the write lock.
		if (haResource.isStatusRequest()) {
			/*
			 * Have a read lock for a status request
			 */
			if (!LockForRead())
				return;
			
			try {
				pendingOperationSet.respondToStatusRequest(
						haResource, GetPoolManager().nodeName);
			} catch (Exception e) {
				log.error("Exception in status response processing {}",
						e.getMessage());
				log.debug("Exception in status response processing.", e);
			} finally {
				ReleaseReadLock();
			}
			return;
		}

		// Every path inside returns, including when processing throws, and the finally releases
		// the write lock.
		while (true && !isCancelled()) {
			//
			// Not a status request but a transaction/commit
			//
			if (!LockForWrite())
				return;
			
			try {
				/*
				 * Pass the request onto the PendingOperationSet to determine
				 * whether it relates to an outstanding request
				 */
				if (pendingOperationSet.respondToRequest(haResource,
						GetPoolManager().nodeName)) {
					/*
					 * This request relates to an outstanding pending operation
					 */
					return;
				}
				
				/*
				 * We don't know about this operation. First, read the relevant
				 * information from the request, and then
				 * determine whether or not the requested operation is valid to
				 * the local pool manager.
				 */
				AtomicBoolean checkedOperation = new AtomicBoolean(false);
				String requestNodeName = haResource.GetNodeName();
				String operationType = haResource
						.GetRequestItem("OPERATIONTYPE");
				String txnState = haResource.GetRequestItem(TXNSTATE);
				String vmPath = haResource
						.GetRequestItem("VMPATH");
				String lockId = haResource.GetRequestItem("LOCKID");
				// Requests without LOCKID use VMPATH as the lock id.
				if (lockId == null) {
					log.debug("Old style PO, fabricating lockId from vmPath: {}", vmPath);
					lockId = vmPath;
				}
				String poolInfoDn = haResource.GetRequestItem("POOLINFODN");
				String vmInfoDn = haResource.GetRequestItem("VMINFODN");
				String taskInfo = haResource.GetRequestItem("TASKINFO");
				
				String lockIdDisplay = vmPath + "(" + lockId + ")";
				
				/*
				 * A limit of zero implies unlimited
				 *
				 * We reject if the limit > 0 and the outstanding operations
				 * >= limit
				 */
				if(checkLimit(haResource, 
						PendingOperationSet.PROVISION_OPERATIONS, 
						this.vmProvisionLimit, 
						pendingOperationSet.outstandingProvisionOps(null), 
						"Provisioning limit exceeded", checkedOperation))
					return;
				
				// Check limit on the number of pending power operations
				if(checkLimit(haResource, 
						PendingOperationSet.POWER_OPERATIONS, 
						this.vmPowerLimit, 
						pendingOperationSet.outstandingPowerOps(null), 
						"Power operation limit exceeded", checkedOperation))
					return;
				
				// Check for pending operation limit checks in derivates
				if(checkPOLimits(haResource, checkedOperation))
					return;
				
				// State changes are accepted without any limit check.
				if (operationType.equalsIgnoreCase("Changing State")) {
					checkedOperation.set(true);
                        	}

				// Only operation types recognised by a limit check, a subclass check or the state
				// change rule get here; anything else is rejected as unknown.
				if (checkedOperation.get()) {

					// Is allowed, so add to the list of pending operations
					// before returning Accept
					PendingOperation pendingOperation = new PendingOperation(this);

					pendingOperation.operationType = operationType;
					pendingOperation.owningNodeName = requestNodeName;
					pendingOperation.vmPath = vmPath;
					pendingOperation.lockId = lockId;
					pendingOperation.taskInfo = taskInfo;
					
					// A pool dn is optional, but if one is given it must resolve, otherwise the
					// vote is abort with MISSING.
					if (StringUtils.isNotBlank(poolInfoDn)) {
						pendingOperation.poolInfo = DesktopTracker.getInstance().getPoolInformation(poolInfoDn);
						if(pendingOperation.poolInfo == null) {
							log.debug("Rejecting {} from {} for {} on {} as poolInfo unknown",
		                            txnState, requestNodeName,
		                            operationType, lockIdDisplay);
							haResource.SetResponse(TXNSTATE, "VoteAbort");
			                haResource.SetResponse(REASON,  "Poolinfo unknown");
			                haResource.SetResponse(COMMITREPLY, PendingOperation.CommitReply.MISSING.toString());
			                haResource.Respond();
			                return ;
						}
					}
					
					
					pendingOperation.vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmInfoDn);
					pendingOperation.transactionState = "VoteCommit";
					
					// The operation is recorded before VoteCommit is sent, so a later commit for
					// it is matched by respondToRequest.
					pendingOperationSet.addToSet(pendingOperation);

					log.debug("Accepting {} from {} for {} on {}", txnState,
							requestNodeName, operationType, lockIdDisplay);
					// Return accept-to-commit
					haResource.SetResponse(TXNSTATE,
							"VoteCommit");
					haResource.SetResponse(REASON, "OK");
					haResource.SetResponse(COMMITREPLY, PendingOperation.CommitReply.OK.toString());
					haResource.Respond();
					return;

				}

				else {

					// Unknown transaction, so reject
					log.debug("Rejecting {} from {} for {} on {} as unknown operation",
							txnState, requestNodeName, operationType,
							lockIdDisplay);
					haResource.SetResponse(TXNSTATE,
							"VoteAbort");
					haResource.SetResponse(REASON, "Unknown operation");
					haResource.SetResponse(COMMITREPLY, PendingOperation.CommitReply.ILLEGAL.toString());
					haResource.Respond();
					return;
				}
			} catch (Exception e) {
				log.error("Exception in HA request processing", e);
				return;
			} finally {
				// Release write lock
				ReleaseWriteLock();
			}
		} // End of request processing
	}

	/**
	 * By default no additional checks. Override to allow further checks.
	 * 
	 * <b>Note:</b> must call <code>checkedOperation.set(true)</code> if the
	 * operation type is bound to this driver.
	 * 
	 * @return true if the operation was denied.
	 */
	protected boolean checkPOLimits(HAResourceResponse haResource, AtomicBoolean checkedOperation) {
		return false;
	}
	
	protected boolean checkLimit(HAResourceResponse haResource,
			Set<String> operationsToCheck, 
			int configuredLimit, 
			int outstandingOps, String message, AtomicBoolean checkedOperation) {
		
		String operationType = haResource
		.GetRequestItem("OPERATIONTYPE");
		
		// Only operation types in operationsToCheck are counted against this limit; other types
		// pass through untouched.
		if(operationsToCheck.contains(operationType)) {
			checkedOperation.set(true);

			// A limit of zero or less means unlimited. Example: limit 20 with 20 outstanding
			// rejects and limit 20 with 19 accepts.
			if(configuredLimit > 0 && outstandingOps >= configuredLimit) {
				String requestNodeName = haResource.GetNodeName();
				String txnState = haResource.GetRequestItem(TXNSTATE);
				String vmPath = haResource
						.GetRequestItem("VMPATH");
				String lockId = haResource.GetRequestItem("LOCKID");
				if (lockId == null) {
					log.debug("Old style PO, fabricating lockId from vmpath: {}", vmPath);
					lockId = vmPath;
				}
				String lockIdDisplay = vmPath + "(" + lockId + ")";

				
				log.debug(
						"{}. Rejecting {} from {} for {} on {} as limit exceeded",
                            message, txnState, requestNodeName, operationType, lockIdDisplay);
				haResource.SetResponse(TXNSTATE,
						"VoteAbort");
				haResource.SetResponse(REASON, message);
				haResource.SetResponse(COMMITREPLY, PendingOperation.CommitReply.LIMIT.toString());

				haResource.Respond();
				return true;
			}
		}
				
		return false;
	}


	/**
	 * Half the delay plus a random share of the other half. Spreading the delay keeps nodes from
	 * resubmitting in step.
	 */
	protected long getRandomizedResubmitDelay() {
		long randomPollDelay = resubmitDelay / 2;
		randomPollDelay += (int) ((Math.random()) * ((double) resubmitDelay
				* 1.0 / 2.0));
		return randomPollDelay;
	}

	protected long getRandomizedPollDelay() {
		// randomize the polling delay between half and the full configured delay
		long randomPollDelay = pollDelay / 2;
		randomPollDelay += (int) ((Math.random()) * ((double) pollDelay * 1.0 / 2.0));
		return randomPollDelay;
	}
	
	protected static Set<VmInformation> sortBySchedulingPriority(Set<VmInformation> vms) {
		Set<VmInformation> sortedVms = new TreeSet<VmInformation>(new Comparator<VmInformation>() {

			@Override
			public int compare(VmInformation o1, VmInformation o2) {
				// Lower scheduling priority sorts first.
				int diff = o1.getSchedulingPriority() - o2.getSchedulingPriority();
				if (diff != 0)
					return diff;
				else
					return 1;
			}
		});
		
		sortedVms.addAll(vms);
		
		return sortedVms;
		
	}
	
	// we want the pools to be called round-robin so when I need to propagate, we use this
	protected int rr_shift = 0;
	
	/** Triggers a repropagate for all 
	 * the pools handled by this driver.
	 *  
	 */
	protected void rePropagateForThisDriver() {
		PoolInformation[] pools = DesktopTracker.getInstance().getPoolsForDriver(this).toArray(new PoolInformation[0]);
		if (pools.length == 0)
			return;
		
		// shift the actual start point to be the next slot
		rr_shift++;
		// Kept within range so that idx + rr_shift stays small; the pool count can change between
		// calls.
		rr_shift = rr_shift % pools.length;
		
                for (int idx = 0; idx < pools.length; idx++) {
			PoolInformation poolInformation = pools[(idx + rr_shift) % pools.length];
			// A failure in one pool is logged and the remaining pools still propagate. The NDC tag
			// is popped in every case.
			try {
			    NDC.push("RePropagate " + poolInformation.getNormalizedItemDn());
			    poolInformation.propagate(null);
                        } catch (Exception e) {
                            log.error("Error in Pool rePropagate", e);
                        } finally {
                            NDC.pop();
                        }
                }
	}
	

}
