/*
 * Handles pending operations for one controller id on behalf of a pool manager. It runs a
 * background thread and answers HA resource requests from other nodes. The thread first asks peers
 * for their pending operations, then every 30 to 60 seconds resubmits operations queued as
 * required. An incoming request is either a status request, answered under the read lock, or an
 * operation proposal, answered under the write lock with VoteCommit or VoteAbort. One
 * writer-preference lock guards pendingOperationSet and requiredOperations; Stop's cancel flag
 * ends the loop and the lock-retry loops.
 */
package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.TestPO;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GeneralPOController implements Runnable, IPendingOpsController {

	private static final Logger log = Logger
			.getLogger(GeneralPOController.class);

	private static final long LOOP_DELAY = 60000;
	/**
	 * Expressed in minutes; getOperationTimeout converts it, 90 * 60 * 1000 = 5,400,000 ms.
	 */
	static private long operationTimeout = 90;
	private Thread me;
	/**
	 * Set by Stop and at thread exit. Read by the run loop, the lock-retry loops, doWait and
	 * OnHaRequest.
	 */
	private boolean cancel;

	protected PendingOperationSet pendingOperationSet = new PendingOperationSet(this);
	/**
	 * Filled by addRequiredOperation. resubmitRequiredOperations replaces the list on each pass.
	 */
	protected List<PendingOperation> requiredOperations = new LinkedList<PendingOperation>();

	private PoolManager thePM;

	private String id;
	/**
	 * Writer preference means a waiting writer blocks new readers, so proposals and resubmission
	 * are not starved by status requests.
	 */
	protected ReadWriteLock updateLock = new ReentrantWriterPreferenceReadWriteLock();

	protected PoolManager GetPoolManager() {
		return thePM;
	}

	@Override
	public long getOperationTimeout() {
		return operationTimeout * 60 * 1000;
	}

	GeneralPOController(String newid, PoolManager pm) {
		id = newid;
		thePM = pm;
		log.debug("GeneralPOController created, id: " + id);
	}

	// Lock for read operations
	protected boolean LockForRead() {
		// acquire can throw, for instance when Stop interrupts the thread. The loop retries until
		// it succeeds and gives up only once cancel is set. A false result means no lock is held,
		// and the caller must not release it.
		while (true) {
			try {
				log.trace("GeneralPOController " + "About to acquire read lock");
				updateLock.readLock().acquire();
				log.trace("GeneralPOController " + "Acquired read lock");
				return true;
			} catch (Exception e) {
				if (cancel)
					return false;
			}
		}
	}

	// Lock for write operations
	protected boolean LockForWrite() {
		while (true) {
			try {
				log.trace("GeneralPOController " + "About to acquire write lock");
				updateLock.writeLock().acquire();
				log.trace("GeneralPOController " + "Acquired write lock");
				return true;
			} catch (Exception e) {
				if (cancel)
					return false;
			}
		}
	}

	/**
	 * Call only after the matching LockForRead returned true.
	 */
	protected void ReleaseReadLock() {
		updateLock.readLock().release();
		log.trace("GeneralPOController " + "Released read lock");
	}

	protected void ReleaseWriteLock() {
		updateLock.writeLock().release();
		log.trace("GeneralPOController " + "Released write lock");
	}

	@Override
	public void runGarbageCollection() {
		pendingOperationSet.runGarbageCollection();
	}

	// Start a new controller thread
	protected void Start() {
		// cancel is cleared before the thread starts, so the loop in run does not exit on its
		// first check.
		cancel = false;
		me = new Thread(this, "GeneralPOController-" + getControllerId());
		me.start();
	}

	// Stop a controller thread
	protected void Stop() {
		cancel = true;
		// The interrupt cuts short the sleep in run and any lock wait, so cancel is seen promptly.
		me.interrupt();
		// Don't wait for it to stop
	}

	/**
	 * Joins the controller thread. An interrupt is retried unless cancel is set. Returns true only
	 * when the join completes while not cancelled.
	 */
	protected boolean doWait() {
		// Return true if we should continue
		// False means that we are being cancelled
		while (true) {
			try {
				me.join();
			} catch (InterruptedException e) {

				if (cancel)
					return false;
				else
					continue;
			}
			break;
		}
		return !cancel;
	}

	@Override
	public void addRequiredOperation(PendingOperation po) {
		// If the lock cannot be taken because of cancellation, the operation is dropped without
		// notice.
		if (!LockForWrite())
			return;
		try {
			requiredOperations.add(po);
		} finally {
			ReleaseWriteLock();
		}
	}

	@Override
	public void requestPendingOperations() {
		log.debug(thePM.nodeName
				+ " - attempting to requestPendingOperations");

		HAResourceRequest theRequest = thePM.theHAResourceManager
				.newStatusRequest(getControllerId());

		// A null request means no other pool managers were found, so there is nothing to ask for
		// or hand back.
		if (theRequest == null) {
			log.debug(thePM.nodeName
					+ " - no outstanding pending operations as no additional pool managers found");
			return;
		}

		// Once a request exists, it is handed back through ResourceRequestCompleted on every path,
		// including a failed lock.
		if (!LockForWrite()) {
			thePM.theHAResourceManager.ResourceRequestCompleted(theRequest);
			return;
		}
		try {
			pendingOperationSet.requestPendingOps(theRequest);
		} catch (Exception e) {
			log.error("Unable to process status response", e);
		} finally {
			ReleaseWriteLock();
			// and finally release the request back to the manager...
			thePM.theHAResourceManager.ResourceRequestCompleted(theRequest);
		}
	}

	// Main loop for this thread
	@Override
	public void run() {
		log.debug("GeneralPOController starting");

		try {

			// On startup we want a status request from the pool
			requestPendingOperations();

			// Before this loop, requestPendingOperations has already run once to learn the
			// operations peers hold.
			while (!cancel) {
				long t = 30 * 1000; // 30 seconds
				// Adds a random share of up to the base delay: t falls in 30000 to 60000 ms. For
				// example, Math.random() = 0.5 gives 45000 ms.
				t += (long) (Math.random() * t); // avoid synchronization of poll
													// loops
				try {
					Thread.sleep(t);
				} catch (InterruptedException e1) {
					// After an interrupt, this pass still calls determineActions before the loop
					// re-checks cancel.
					log.debug("Interrupted " + e1, e1);
				}

				determineActions();
			}
		} catch (Exception e) {
			log.error("Exception in GeneralPOController thread: " + e, e);
		} catch (Error e) {
			log.error("Error in GeneralPOController thread: " + e, e);
			// Errors are rethrown after logging, and the finally block still detaches the
			// controller.
			throw e;
		} catch (Throwable t) {
			log.error("Throwable in GeneralPOController thread: " + t, t);
		} finally {
			log.debug("GeneralPOController stopping: cancelled=" + cancel);
			// Setting cancel makes lock-retry loops on other threads give up from now on.
			cancel = true;

			if (thePM != null) {
				// Detaches this controller from the pool manager once the thread ends, whatever
				// caused it to end.
				thePM.removePendingOpController(this);
				thePM = null;
			}

			log.debug("GeneralPOController stopped");
		}
	}

	/**
	 * Fires a set of test pending operations.
	 */
	private void fireTestPendingOps() {
		log.trace("About to lock GeneralPOController for write");
		if (!LockForWrite())
			return;
		try {
			TestPO.doStart(this, "test-PendingOp-101", "1st_not_required",
					false);
			TestPO.doStart(this, "test-PendingOp-101", "2nd_not_required",
					false);
			TestPO.doStart(this, "test-PendingOp-101", "3rd_is_required", true);
			TestPO.doStart(this, "test-PendingOp-102", "4th_different_lockId",
					false);
		} finally {
			ReleaseWriteLock();
		}
	}

	private void determineActions() {
		log.trace("About to lock GeneralPOController for write");
		if (!LockForWrite())
			return;
		try {
			resubmitRequiredOperations();
		} finally {
			ReleaseWriteLock();
		}
	}

	@Override
	public void OnHaRequest(HAResourceResponse hrp) {

		// Status requests are answered under the read lock and before the cancel check, so a
		// cancelled controller still reports its state.
		if (hrp.isStatusRequest()) {
			if (!LockForRead())
				return;
			try {
				pendingOperationSet.respondToStatusRequest(hrp, thePM.nodeName);
			} catch (Exception e) {
				log.error("Exception in status response processing "
						+ e.getMessage());
				log.debug(e, e);
			} finally {
				ReleaseReadLock();
			}
			return;
		}

		if (cancel)
			return;

		if (!LockForWrite())
			return;
		try {
			// When the set handles the request itself, the method returns here; the finally block
			// still releases the write lock.
			if (pendingOperationSet.respondToRequest(hrp, thePM.nodeName)) {
				// not sure why this routine would do the response? need work
				return;
			}

			String node = hrp.GetNodeName();
			String type = hrp.GetRequestItem("OPERATIONTYPE");
			String state = hrp.GetRequestItem("TRANSACTIONSTATE");
			String vm = hrp.GetRequestItem("VMPATH");
			String lockId = hrp.GetRequestItem("LOCKID");
			if (lockId == null) {
				// happens when an old node front runs us..
				// we couple the vmpath to lock.
				log.debug("Old style PO, fabricating lockId from vmpath: " + vm);
				// Without a LOCKID, the VM path serves as the lock id, so the printable form
				// becomes path(path).
				lockId = vm;
			}

			// Additional tasks added to various operations.
			String taskInfo = hrp.GetRequestItem("TASKINFO");

			// For example, vm "/dc/vm1" with lockId "L7" prints as "/dc/vm1(L7)".
			String printableLockId = vm + "(" + lockId + ")";

			// Response...

			if (!hasCapacity(type)) {
				// Capacity is checked before the operation type, so a request over the limit gets
				// a LIMIT reply even if its type is unknown.
				hrp.SetResponse("TRANSACTIONSTATE", "VoteAbort");
				hrp.SetResponse("REASON", "Limit exceeded");
				hrp.SetResponse("COMMITREPLY",
						PendingOperation.CommitReply.LIMIT.toString());
				hrp.Respond();
				return;
			}

			boolean ok = checkOperation(hrp);
			if (ok) {
				PendingOperation thePO = new PendingOperation(this);
				thePO.operationType = type;

				thePO.owningNodeName = node; // and who owns it
				thePO.vmPath = vm; // and where
				// check if we have this already?

				thePO.lockId = lockId; // Store if it wasn't there..
				thePO.taskInfo = taskInfo;
				thePO.transactionState = "VoteCommit";
				// The accepted operation enters the set as VoteCommit before the reply is sent,
				// while the write lock is still held.
				pendingOperationSet.addToSet(thePO);
				if (log.isDebugEnabled())
					log.debug("Accepting " + state + " from " + node + " for "
							+ type + " on " + printableLockId);
				hrp.SetResponse("TRANSACTIONSTATE", "VoteCommit");
				hrp.SetResponse("REASON", "OK");
				hrp.SetResponse("COMMITREPLY",
						PendingOperation.CommitReply.OK.toString());
			} else {
				if (log.isDebugEnabled())
					log.debug("Rejecting " + state + " from " + node + " for "
							+ type + " on " + printableLockId
							+ " as unknown operation");
				hrp.SetResponse("TRANSACTIONSTATE", "VoteAbort");
				hrp.SetResponse("REASON", "Unknown operation");
				hrp.SetResponse("COMMITREPLY",
						PendingOperation.CommitReply.ILLEGAL.toString());
			}
			// Sends the reply for both the accept and the reject branch; the limit branch has
			// already replied.
			hrp.Respond();
		} catch (Exception e) {
			log.error("Exception in HA request processing: " + e.getMessage());
			log.debug(e, e);
		} finally {
			ReleaseWriteLock();
		}
	}

	/**
	 * Checks whether the requested operation type is a known one.
	 * 
	 * @param hrp
	 * @return True if the operation type is known.
	 */
	private boolean checkOperation(HAResourceResponse hrp) {

		String type = hrp.GetRequestItem("OPERATIONTYPE");

		// Only these two type strings are accepted. A missing type is null, fails both equals
		// tests and is rejected.
		if ("Testing_PendingOps".equals(type))
			return true;
		if ("ApplicationOperation".equals(type))
			return true;

		return false;
	}

	public Element getStateXml() {
		// The result nests the set's own XML as
		// <GeneralPOController><pendingOperationSet>…</pendingOperationSet></GeneralPOController>.
		Element pmE = DocumentHelper.createElement("GeneralPOController");
		Element pendingOpSetE = DocumentHelper.createElement("pendingOperationSet");
		pendingOpSetE.add(pendingOperationSet.getStateXml());
		pmE.add(pendingOpSetE);
		return pmE;
	}

	public String GetState() {
		Document doc = DocumentHelper.createDocument(getStateXml());
		return doc.asXML();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Override methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Override this method.
	 * 
	 * @param type
	 * @return True if the operation should be allowed.
	 */
	@Override
	public boolean hasCapacity(String type) {
		// Always true here, so the limit branch in OnHaRequest is reached only when a subclass
		// overrides this method.
		return true;
	}

	@Override
	public PendingOperationSet getPendingOperationSet() {
		return pendingOperationSet;
	}

	@Override
	public String getControllerId() {
		return id;
	}

	@Override
	public void resubmitRequiredOperations() {
		log.trace("Looking at requiredOperations");
		// The list is swapped out before iterating, so operations added while resubmitting go into
		// the fresh list for the next pass, not into the one being iterated.
		List<PendingOperation> toDo = requiredOperations;
		requiredOperations = new LinkedList<PendingOperation>();
		for (PendingOperation po : toDo) {
			log.debug("Resubmitting a required operation: " + po);
			PendingOperation.resubmitRequest(po);
		}
	}
}
