/*
 * Tracks the operations this node and its cluster peers have in flight against VMs, and settles
 * conflicts between them over a request/response exchange. Each operation is stored in two
 * concurrent maps, one keyed by lock id and one keyed by VM path or lock id, and lookups try the
 * lock-id map first. Static string sets sort operation types into categories; the counting and
 * classifier methods match an operation's type against them, optionally filtered by pool.
 * respondToRequest answers a peer's Abort/Release, Commit or other transaction message against the
 * local maps. requestPendingOps and respondToStatusRequest copy the operations owned by each peer
 * into the local set and serve the same data back.
 */
package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * addToSet and both removeFromSet overloads are synchronized on this instance. getItem, isInSet,
 * the counters and the status and XML builders read the concurrent maps without that lock, so they
 * can see one map updated and the other not yet.
 */
public class PendingOperationSet {
	static Logger log = Logger.getLogger(PendingOperationSet.class);
	static Logger audit = Logger.getLogger("broker.Audit");
	
	/**
	 * Each category is matched with contains on the exact, case-sensitive operationType string.
	 * One type can sit in several sets, so "Cloning" counts as a clone, a provision and a generic
	 * provision operation at once.
	 */
	public static Set<String> CLONE_OPERATIONS = new HashSet<String>(Arrays.asList("Cloning", "CloningNGVC", "Rebuilding"));
	public static Set<String> START_OPERATIONS = new HashSet<String>(Arrays.asList("Starting", "StartAWS", "Resuming"));
	public static Set<String> DELETE_OPERATIONS = new HashSet<String>(Arrays.asList("Deleting", "DeletingNGVC", "DeleteAWS"));
	public static Set<String> STOP_OPERATIONS = new HashSet<String>(Arrays.asList("Stopping", "Suspending", "StopAWS"));
	/**
	 * Besides literal names, this set and the next one take some of their members from constants
	 * on PendingOperation, so their full contents depend on those values.
	 */
	public static Set<String> PROVISION_OPERATIONS = new HashSet<String>(Arrays.asList("Cloning", "Deleting", "Rebuilding", "RefreshingVmClone", 
																	"CreateAWS", "BatchCreateAWS", PendingOperation.AWS_SCHEDULED_PUSH, PendingOperation.AWS_RECURRING_SCHEDULED_PUSH));
	public static Set<String> GENERIC_PROVISION_OPERATIONS = new HashSet<String>(Arrays.asList("Cloning", "RefreshingVmClone"));
	public static Set<String> NGVC_PROVISION_OPERATIONS = new HashSet<String>(Arrays.asList("CloningNGVC", "DeletingNGVC", 
	        PendingOperation.NGVC_INITIAL_PUBLISH, PendingOperation.NGVC_SCHEDULED_PUSH, PendingOperation.NGVC_RECURRING_SCHEDULED_PUSH, 
	        PendingOperation.NGVC_CANCEL_SCHEDULED_PUSH, PendingOperation.NGVC_INFRASTRUCTURE_CHANGE, PendingOperation.NGVC_FINAL_UNPUBLISH));
	/**
	 * Read by isPowerOperation and outstandingPowerOps. The "InvokeFastSuspendResume" type is kept
	 * apart in PRIORITY_POWER_OPERATIONS and is not a member here.
	 */
	public static Set<String> POWER_OPERATIONS = new HashSet<String>(Arrays.asList("Suspending", "Starting", "Restarting", 
																	"ShuttingDown", "Stopping", "Resetting", 
																	"RestartingGraceful", "Configuring", 
																	"ConfiguringExtraConfig", "SnapshotNGVC", "FinalizeNGVC", "FinalizingVmClone", 
																	"StartAWS", "StopAWS", "RestartAWS", "Resuming")); 
	public static Set<String> PRIORITY_POWER_OPERATIONS = new HashSet<String>(Arrays.asList("InvokeFastSuspendResume"));
	public static Set<String> WARNING_THEN_REFIT_OPERATIONS = new HashSet<String>(Arrays.asList("WarningThenRefitting"));
	public static Set<String> ARCHIVING_OPERATIONS = new HashSet<String>(Arrays.asList("ArchiveNGVC"));
	public static Set<String> ALL_REFIT_OPERATIONS = new HashSet<String>(Arrays.asList("Refitting", "WarningThenRefitting",
																			"RefittingNGVC", "ResyncNGVC", "ArchiveNGVC"));
	public static Set<String> APPLICATION_PROVISIONING_OPERATIONS = new HashSet<String>(Arrays.asList("ApplicationOperation"));
	public static Set<String> DIGEST_OPERATIONS = new HashSet<String>(Arrays.asList("ConfigureDigests", "RecomputeDigests"));
	public static Set<String> SPACE_RECLAMATION_OPERATIONS = new HashSet<String>(Arrays.asList("ReclaimSpace", "ReclaimSpace"));

    /**
     * An operation with a lockIds collection is stored here once under each non-blank lock id.
     * Otherwise it is stored under its vmPath, or under its lockId when vmPath is null. Values are
     * cast back to PendingOperation because this map is untyped.
     */
    private ConcurrentHashMap pendingOperations = new ConcurrentHashMap();		// String vmPath (or lockId) to PendingOperation
    /**
     * Every stored operation has an entry here under each of its lock ids, so getItem finds it by
     * any of them before it falls back to the map keyed by path.
     */
    private ConcurrentHashMap pendingOperationsByLockId = new ConcurrentHashMap();		// String lockId to PendingOperation

	/**
	 * Supplies the controller id written by getStateXml and is passed to each PendingOperation
	 * built from a peer's status reply. Its string form also prefixes the messages logged by
	 * respondToRequest.
	 */
	private IPendingOpsController myCreator;

	public PendingOperationSet(IPendingOpsController myCreator) {
		this.myCreator = myCreator;
	}

	/**
	 * A non-empty lockIds collection takes precedence and lockId is then ignored. If lockIds is
	 * empty and lockId is null, nothing is stored. An id that is already present is logged as an
	 * error but still overwritten. Example: lockIds {"a","b"} with vmPath "/vm1" stores the
	 * operation under "a" and "b" in both maps, and "/vm1" is never used as a key.
	 */
	synchronized public void addToSet(PendingOperation pendingOperation) {

		if (pendingOperation.lockIds != null && !pendingOperation.lockIds.isEmpty()) {
		    log.debug("Detected multiple lockIds for PO: {}", pendingOperation.lockIds);
            for (String lockId: pendingOperation.lockIds) {
                if (isInSet(lockId)) {
                    log.error("Set already contains lockId: {}, {}, {}", lockId, pendingOperations, pendingOperationsByLockId);
                }

                // Blank ids are skipped in both maps, though the duplicate check above has already
                // run for them.
                if (StringUtils.isNotBlank(lockId)) {
                    log.debug("Adding lockId {} for PO in sets", lockId);
                    pendingOperationsByLockId.put(lockId, pendingOperation);
                    pendingOperations.put(lockId, pendingOperation);
                }
            }
        } else if (pendingOperation.lockId != null) {
            if (isInSet(pendingOperation.lockId)) {
                log.error("Set already contains lockId: {}, {}, {}", pendingOperation.lockId, pendingOperations, pendingOperationsByLockId);
            }

            // Single-lock case: the lock-id map always gets lockId, while the other map is keyed
            // by vmPath when there is one, so a caller can find the operation by either value.
            pendingOperationsByLockId.put(pendingOperation.lockId, pendingOperation);
            if (pendingOperation.vmPath != null) {
                pendingOperations.put(pendingOperation.vmPath, pendingOperation);
            } else {
                pendingOperations.put(pendingOperation.lockId, pendingOperation);
            }
        }
	}
	
	/**
	 * getItem resolves the key through the lock-id map first and then the path map. The resolved
	 * operation is then removed under all of its own keys. An unknown key gives null, and the
	 * overload below then returns false.
	 */
	synchronized public boolean removeFromSet(String vmPathOrLockId) {
	    PendingOperation po = getItem(vmPathOrLockId);
	    return removeFromSet(po);
	}
	
	/**
	 * Removes whatever is stored under the keys this operation would have been added with, using
	 * the same lockIds-before-lockId and vmPath-before-lockId choices as addToSet. It returns true
	 * if any of those keys held a value, even when that value is a different instance.
	 */
	synchronized public boolean removeFromSet(PendingOperation operation) {

        if (operation == null) {
            return false;
        }

        boolean removed = false;
        PendingOperation poByLockId = null;
        PendingOperation po = null;

        if (operation.lockIds != null && !operation.lockIds.isEmpty()) {
            log.debug("Detected multiple lockIds for PO removal: {}", operation.lockIds);
            for (String lockId: operation.lockIds) {
                // Removes from both maps for each lock id, so no other key is left pointing at the
                // operation.
                poByLockId = (PendingOperation)pendingOperationsByLockId.remove(lockId);
                po = (PendingOperation)pendingOperations.remove(lockId);
                if (poByLockId != null || po != null) {
                    removed = true;
                }

                // Compares by reference, so a distinct but equal operation stored under the same
                // key is still removed and only reported in the debug log.
                if (po != operation || poByLockId != operation) {
                    // we may try to remove one that is not there, or one that is identical
                    // or one that is a different pending operation for the vm with the same lock id
                    log.debug("Removed a different pending operation with same details: vmPath={}, lockId={}",
                            operation.vmPath, operation.lockId);
                }
            }
        } else {
            // The lock-id entry is removed by lockId, while the path map is cleared under vmPath,
            // or under lockId when vmPath is null, matching where addToSet placed it.
            poByLockId = (PendingOperation)pendingOperationsByLockId.remove(operation.lockId);

            if (operation.vmPath != null) {
                po = (PendingOperation)pendingOperations.remove(operation.vmPath);
            } else {
                po = (PendingOperation)pendingOperations.remove(operation.lockId);
            }

            if (poByLockId != null || po != null) {
                removed = true;
            }

            if (po != operation || poByLockId != operation) {
                // we may try to remove one that is not there, or one that is identical
                // or one that is a different pending operation for the vm with the same lock id
                log.debug("Removed a different pending operation with same details: vmPath={}, lockId={}",
                        operation.vmPath, operation.lockId);
            }
        }

        // Reached when none of the operation's keys were present, for example after a peer's Abort
        // or Release had already removed it.
        if (!removed) {
            log.debug("Nothing removed for PO: vmPath={}, lockId={}, lockIds={}",
                    operation.vmPath, operation.lockId, operation.lockIds);
            return false;
        }

        return true;
	}
	
	/**
	 * Scans the path-keyed map without the object lock. It calls abortOperation on the first
	 * timed-out operation it meets and then leaves the loop, so each call aborts at most one
	 * operation.
	 */
	public void runGarbageCollection() {
		log.trace("runGarbageCollection");

		for (Iterator pos = pendingOperations.values().iterator(); pos.hasNext();) {
			PendingOperation pendingOperation = (PendingOperation) pos.next();
			if (pendingOperation.isTimedOut()) {
				log.debug("Timing out operation on " + pendingOperation.vmPath);
				pendingOperation.abortOperation();
				break;
			}
		}
	}

    /**
     * Abort any pending operations that are recorded to be owned by the specified node name. This will normally be
     * because that node has departed
     *
     * @param owningNodeName name of the node whose operations are aborted
     */
    public void removeOperationsForNode(String owningNodeName) {

        if (log.isTraceEnabled()) {
            log.trace("removeOperationsForNode - " + owningNodeName);
        }

        // equalsIgnoreCase on a null argument would return false for every operation, so there is
        // nothing to collect.
        if (owningNodeName == null) {
            log.warn("removeOperationsForNode called with a null node name; nothing to abort");
            return;
        }

        // The matches are gathered first and aborted in a second pass. The abort calls therefore
        // run only after the scan of the map has finished.
        Iterator pos = pendingOperations.values().iterator();
        Set<PendingOperation> itemsToAbort = new HashSet<PendingOperation>();
        while (pos.hasNext()) {
            PendingOperation pendingOperation = (PendingOperation)pos.next();
            // Called on the argument, so operations whose owningNodeName is null never match and
            // are never aborted here.
            if (owningNodeName.equalsIgnoreCase(pendingOperation.owningNodeName)) {
                itemsToAbort.add(pendingOperation);
            }
        }

        if (!itemsToAbort.isEmpty()) {
            log.info("Aborting " + itemsToAbort.size() + " pending operation(s) owned by departed node " + owningNodeName);
        }

        pos = itemsToAbort.iterator();
        while (pos.hasNext()) {
            PendingOperation pendingOperation = (PendingOperation)pos.next();
            if (log.isTraceEnabled()) {
                log.trace("Aborting operation on " + pendingOperation.vmPath);
            }
            pendingOperation.abortOperation();
        }
    }

    /**
     * Checks both maps, so the key may be a lock id or a VM path. A multi-lock operation's vmPath
     * is not a key in either map and will not match.
     */
    public boolean isInSet(String vmPathOrLockId) {
		return pendingOperationsByLockId.containsKey(vmPathOrLockId) || pendingOperations.containsKey(vmPathOrLockId);
	}

    /**
     * Ownership means a non-null owningNodeName equal to nodeName, ignoring case. An unknown key
     * or an operation with no owner gives false.
     */
    private boolean ownedByUs(String vmPathOrLockId, String nodeName) {
        PendingOperation pendingOperation = getItem(vmPathOrLockId);

        if (pendingOperation == null) {
            return false;
        }
        if (pendingOperation.owningNodeName != null && pendingOperation.owningNodeName.equalsIgnoreCase(nodeName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One key is tried as a lock id first and then as a key of the path map, where lock ids also
     * appear for multi-lock operations and for those without a vmPath.
     */
    public PendingOperation getItem(String vmPathOrlockId) {
        PendingOperation lockPO = (PendingOperation)pendingOperationsByLockId.get(vmPathOrlockId);
        return lockPO != null ? lockPO : (PendingOperation) pendingOperations.get(vmPathOrlockId);
    }

    /**
     * Unlike the one-argument form, lockId is looked up only in the lock-id map and vmPath only in
     * the path map. A null vmPath with no lock-id match gives null.
     */
    public PendingOperation getItem(String lockId, String vmPath) {
        PendingOperation lockPO = (PendingOperation)pendingOperationsByLockId.get(lockId);
        if (lockPO != null) {
            return lockPO;
        }

        if (vmPath != null) {
            return (PendingOperation) pendingOperations.get(vmPath);
        }

        return null;
    }

	// iterator access for map
	public Set<Map.Entry<String, PendingOperation>> entrySetByVmPath() {
		return pendingOperations.entrySet();
	}

	public Set<Map.Entry<String, PendingOperation>> entrySetByLockId() {
		return pendingOperationsByLockId.entrySet();
	}

	// return a count of outstanding pending operations within the given pool
	public int outstandingStops(PoolInformation poolInfo) {
		return outstandingOperations(poolInfo, STOP_OPERATIONS);
	}

	public int outstandingDeletes(PoolInformation poolInfo) {
		return outstandingOperations(poolInfo, DELETE_OPERATIONS);
	}

	public int outstandingStarts(PoolInformation poolInfo) {
		return outstandingOperations(poolInfo, START_OPERATIONS);
	}

	public int outstandingClones(PoolInformation poolInfo) {
		return outstandingOperations(poolInfo, CLONE_OPERATIONS);
	}

    public int outstandingProvisionOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, PROVISION_OPERATIONS);
    }
	
    public int outstandingGenericProvisionOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, GENERIC_PROVISION_OPERATIONS);
    }

    public int outstandingNgvcProvisionOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, NGVC_PROVISION_OPERATIONS);
    }

    public int outstandingPowerOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, POWER_OPERATIONS);
    }
    
    /**
     * Passing a null pool makes the count cover every pool.
     */
    public int outstandingAppProvisioningOps() {
        return outstandingOperations(null, APPLICATION_PROVISIONING_OPERATIONS);
    }
    
    public int outstandingRefitOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, ALL_REFIT_OPERATIONS);
    }
    
    public int outstandingWarningThenRefitOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, WARNING_THEN_REFIT_OPERATIONS);
    }
    
    public int outstandingDigestOps() {
        return outstandingOperations(null, DIGEST_OPERATIONS);
    }

    public int outstandingSpaceReclamationOps() {
        return outstandingOperations(null, SPACE_RECLAMATION_OPERATIONS);
    }
    
    public int outstandingPriorityPowerOps() {
        return outstandingOperations(null, PRIORITY_POWER_OPERATIONS);
    }

    public int outstandingArchivingOps(PoolInformation poolInfo) {
        return outstandingOperations(poolInfo, ARCHIVING_OPERATIONS);
    }
    
    /**
     * Exact, case-sensitive membership tests against the category sets above. They do not look at
     * which operations are stored in this set.
     */
    public static boolean isPowerOperation(String operation) {
        return POWER_OPERATIONS.contains(operation);
    }

    public static boolean isRefitOperation(String operation) {
        return ALL_REFIT_OPERATIONS.contains(operation);
    }
    
    public static boolean isWarningThenRefitOperation(String operation) {
        return WARNING_THEN_REFIT_OPERATIONS.contains(operation);
    }

    public static boolean isProvisionOperation(String operation) {
        return PROVISION_OPERATIONS.contains(operation);
    }

    public static boolean isGenericProvisionOperation(String operation) {
        return GENERIC_PROVISION_OPERATIONS.contains(operation);
    }

    public static boolean isNgvcProvisionOperation(String operation) {
        return NGVC_PROVISION_OPERATIONS.contains(operation);
    }
    
    public static boolean isApplicationProvisioningOperation(String operation) {
        return APPLICATION_PROVISIONING_OPERATIONS.contains(operation);
    }
    
    public static boolean isDigestOperation(String operation) {
        return DIGEST_OPERATIONS.contains(operation);
    }

    public static boolean isSpaceReclamationOperation(String operation) {
        return SPACE_RECLAMATION_OPERATIONS.contains(operation);
    }

    public static boolean isPriorityPowerOperation(String operation) {
        return PRIORITY_POWER_OPERATIONS.contains(operation);
    }

    public static boolean isArchivingOperation(String operation) {
        return ARCHIVING_OPERATIONS.contains(operation);
    }

    /**
     * Counts values in the path-keyed map, so a multi-lock operation counts once per stored lock
     * id. An operation passes the pool filter when no pool was asked for, when it has no pool, or
     * when the item DNs match ignoring case. Example: asking for pool "cn=p" with stored Cloning
     * in "cn=p", Cloning with no pool and Starting in "cn=p", outstandingClones returns 2.
     */
    protected int outstandingOperations(PoolInformation poolInfo, Set<String> opTypes) {
        int outstandingOps = 0;
        for (Iterator pos = pendingOperations.values().iterator(); pos.hasNext();) {
            PendingOperation pendingOperation = (PendingOperation) pos.next();
            if ((poolInfo == null || pendingOperation.poolInfo == null || pendingOperation.poolInfo.getItemDn().equalsIgnoreCase(poolInfo.getItemDn())) && opTypes.contains(pendingOperation.operationType)) {
                outstandingOps += 1;
            }
        }
        return outstandingOps;
    }

	//Returns the state of the object in XML form
	public Element getStateXml() {
		Element element = DocumentHelper.createElement("PendingOperationSet");
		
		Element vcDnElement = DocumentHelper.createElement("creator");
		vcDnElement.setText(myCreator.getControllerId());
		element.add(vcDnElement);

		Element pendingOperationsElement = DocumentHelper.createElement("pendingOperations");
		for (Iterator pos = pendingOperations.entrySet().iterator(); pos.hasNext();) {
			Map.Entry item = (Map.Entry) pos.next();
			PendingOperation pendingOperation = (PendingOperation) item.getValue();
			pendingOperationsElement.add(pendingOperation.getStateXml());
		}
		element.add(pendingOperationsElement);
		return element;
	}

	//Respond to a request from another node for status information
	//Supply the details of operations owned by the requesting node
	public void respondToStatusRequest(HAResourceResponse haResource, String nodeName) {
		for (Iterator pos = entrySetByVmPath().iterator(); pos.hasNext();) {
			Map.Entry entry = (Map.Entry) pos.next();
			String vmPath = (String) entry.getKey();
			PendingOperation op = (PendingOperation) entry.getValue();

			if (op.owningNodeName != null && !op.owningNodeName.equalsIgnoreCase(nodeName))	//If it's not owned by the requester, ignore it
				continue;

			//It's interesting to this node, provide details
			Map<String, String> details = new HashMap<String, String>();
			details.put("TRANSACTIONSTATE", op.transactionState);
			details.put("OPERATIONTYPE", op.operationType);
			details.put("LOCKID", op.lockId);
			if (op.lockIds != null && !op.lockIds.isEmpty()) {
                // The ids are joined with commas and split on commas by the receiver, so an id
                // that contains a comma would not survive the round trip.
                details.put("LOCKIDS", String.join(",", op.lockIds));
			}
			if (op.moid != null) {
			    details.put("MOID", op.moid);
			}
			details.put("SERVERNAME", op.vmName);
			details.put("SERVERDN", op.serverDn);

			if(op.poolInfo != null){
				details.put("POOLINFODN", op.poolInfo.getItemDn());
			}

			if(op.vmInfo != null){
				details.put("VMINFODN", op.vmInfo.getItemDn());
			}

			haResource.SetResponse(vmPath, details);
		}
		haResource.Respond();
	}

	//Respond to a request from an incomer for their section
	//If we've already got one, then they'll have to abort
	public boolean respondToRequest(HAResourceResponse haResource, String nodeName) {
		if(haResource.isStatusRequest())
			return false;

		String requestNodeName = haResource.GetNodeName();
		String operationType = haResource.GetRequestItem("OPERATIONTYPE");
		String txnState = haResource.GetRequestItem("TRANSACTIONSTATE");
		String vmPath = haResource.GetRequestItem("VMPATH");
		String lockId = haResource.GetRequestItem("LOCKID");
		String lockIdsStr = haResource.GetRequestItem("LOCKIDS");
		List<String> lockIds = null;

		// A request without LOCKID is keyed by its VM path, the same key the peer stored the
		// operation under.
		if(lockId == null) {
		    log.debug("Old style PO, fabricating lockId from vmpath: " + vmPath);
		    lockId = vmPath;
		}

		// LOCKIDS overrides LOCKID with its first entry. Because addToSet registers every lock id
		// in the lock-id map, that one id is enough to find the whole operation. Example: "a,b,c"
		// gives lockId "a".
		if (StringUtils.isNotBlank(lockIdsStr)) {
		    lockIds = Arrays.asList(lockIdsStr.split(","));
		    lockId = lockIds.get(0);
		    log.debug("Using lockId {} for main lockId in batch detected {} PO", lockId, operationType);
        }

		String vmInfoDn = haResource.GetRequestItem("VMINFODN");
		String param1 = haResource.GetRequestItem("PARAM1");

		String lockIdDisplay = vmPath + "(" + lockId + ")";

		// Abort and Release are handled the same way. An operation this node owns is refused, one
		// held for another node is dropped, and an unknown one gets a Nack.
		if(txnState.equalsIgnoreCase("Abort") || txnState.equalsIgnoreCase("Release")) {
			//If we own it, refuse.  Otherwise, remove it
			boolean weOwnIt = ownedByUs(lockId, nodeName);
			if(weOwnIt) {
			    if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay + " which is owned by us");
				haResource.SetResponse("TRANSACTIONSTATE", "Nack");
				haResource.SetResponse("REASON", "Operation underway on VM");
				haResource.Respond();
				return true;
			}

			// Resolves the operation through getItem and clears every key it was stored under,
			// including the other ids of a batch.
			if(removeFromSet(lockId))
			    {
			    // Only after a successful removal, and only when PARAM1 says so, is the tracker's
			    // VM record for VMINFODN told it was deleted. A DN the tracker does not know is
			    // skipped.
			    if ("VMINFO_DELETED".equals(param1))
				{
				VmInformation vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmInfoDn);
				if (vmInfo != null)
				    vmInfo.onDeleted();
				}

			    if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay);
			    if(log.isDebugEnabled()) log.debug(myCreator + " Acknowledging " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay);
				haResource.SetResponse("TRANSACTIONSTATE", "Ack");
			    haResource.SetResponse("REASON", "OK");
			    haResource.Respond();
			    return true;
			} else {
			    if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay + " which is unknown");
			    haResource.SetResponse("TRANSACTIONSTATE", "Nack");
			    haResource.SetResponse("REASON", "UNKNOWN");
			    haResource.Respond();
			    return true;
			}	
		} else if(txnState.equalsIgnoreCase("Commit")) {
			//Commit: mark the known operation committed and run its local processing

            PendingOperation pendingOperation = getItem(lockId);
			// A Commit for an operation not stored locally is answered with Nack and reason
			// UNKNOWN.
			if(pendingOperation == null) {
                if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay + " which is unknown");
                haResource.SetResponse("TRANSACTIONSTATE", "Nack");
			    haResource.SetResponse("REASON", "UNKNOWN");
			    haResource.Respond();
			    return true;
			}

			// The Ack is sent before localOperation runs, so the committing node gets its answer
			// even if local processing then throws. That exception is only logged, and the method
			// still returns true.
			pendingOperation.transactionState = "Commit";
			if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay);
			if(log.isDebugEnabled()) log.debug(myCreator + " Acknowledging " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay);
			haResource.SetResponse("TRANSACTIONSTATE", "Ack");
			haResource.SetResponse("REASON", "OK");
			haResource.Respond();
			try {
				pendingOperation.localOperation();
			} catch (Exception e) {
				log.error(myCreator + " Could not complete local processing for operation: " + e);
                log.debug(e, e);
			}
			return true;
		} else {
			//Otherwise check for a conflicting operation of our own
			if(log.isDebugEnabled()) log.debug(myCreator + " Received " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay);

			// Any other state, such as a prepare, is checked for a conflict by lock id first and
			// then by VM path in the path-keyed map.
			PendingOperation po = getItem(lockId, vmPath);
			if(po != null) {
			    // This check is case-sensitive, while the state comparisons below ignore case.
			    if (!po.transactionState.equals("Collision")) {
                    haResource.SetResponse("TRANSACTIONSTATE", "VoteAbort");
                    haResource.SetResponse("REASON", "Operation underway on VM");
                    // COMMITREPLY starts as SAMEPATH. When the clash below is a collision, a
                    // second SetResponse with the same key is made with COLLISION.
                    haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.SAMEPATH.toString());

                    boolean isCollision = false;
                    if (po != null) {
                        String state = po.transactionState;
                        String operation = po.operationType;
                        // A collision needs the local operation to be in Pending, Prepare or
                        // VoteAbort and to have the same type as the request, both ignoring case.
                        // Example: a local "Starting" in "Prepare" meeting an incoming "Starting"
                        // is a collision, while an incoming "Stopping" stays SAMEPATH.
                        isCollision = (state.equalsIgnoreCase("Pending") ||
                                state.equalsIgnoreCase("Prepare") ||
                                state.equalsIgnoreCase("VoteAbort")) &&
                                operation.equalsIgnoreCase(operationType);

                        if (isCollision) {
                            haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.COLLISION.toString());
                        }
                    }

                    if(log.isDebugEnabled()) log.debug(myCreator + " Rejecting " + txnState + " from " + requestNodeName + " for " + operationType + " on " + lockIdDisplay + " as operation underway" + (isCollision ? " (collision)" : ""));
                    haResource.Respond();
                    return true;
                } else {
			        //This is a collision
                    if (log.isDebugEnabled())
                        log.debug(myCreator + " Incoming request is forcing deletion of collided local PO: " + po.lockId);
                    // A local operation already marked "Collision" gives way: it is removed from
                    // both maps and stopped, and no reply is sent here.
                    removeFromSet(po);
                    po.Stop();
                    return false;
                }
            }
			// No local operation holds the lock id or path, so nothing is sent and false is
			// returned.
			return false;
		}
	}

	//Issue a request to the cluster for pending operation status
	public void requestPendingOps(HAResourceRequest theRequest) {
		// request is called before getResponse, and each response entry maps a node name to either
		// a String or a Map.
		theRequest.request();
		//Now bring in all the cluster details
		Iterator pos = theRequest.getResponse();
		while(pos.hasNext()) {
			Map.Entry entry = (Map.Entry)pos.next();
			String nodeName = (String)entry.getKey();

			Object obj = entry.getValue();
			// A String value stands for a node that gave no answer, so that node is skipped.
			if(obj instanceof String) {
				//No answer from this node
				log.debug("Node " + nodeName + " didn't respond to request for status");
				continue;
			}

			// Unless the node sent a Nack, its map holds one entry per operation, keyed by VM path
			// or lock id with a map of details as the value, as built by respondToStatusRequest.
			Map nodeResponse = (Map)obj;
			if("Nack".equals(nodeResponse.get("TRANSACTIONSTATE"))) {
				//Other node doesn't want to talk yet (e.g. because it's not finished replicating)
				if(log.isDebugEnabled()) {
					String reason = (String)nodeResponse.get("REASON");
					log.debug("requestPendingOperations rejected, possibly because replication has not completed. Given reason: " + reason);
				}
				continue;
			}

			for (Iterator pos2 = nodeResponse.entrySet().iterator(); pos2.hasNext();) {
				Map.Entry entry2 = (Map.Entry) pos2.next();
				String vmPath = (String)entry2.getKey();
				Map items = (Map)entry2.getValue();

				String lockId = (String)items.get("LOCKID");
				if(lockId == null) {
					log.debug("STATUS returned old style PO, setting lockId to vmPath: " + vmPath);
					lockId = vmPath;
				}

				String moid = (String)items.get("MOID");

				// An operation already known locally by lock id or path is kept, and the peer's
				// copy is dropped.
				if (getItem(lockId, vmPath) != null) {
					log.error("Status query returned a clash with existing operation on " + vmPath + " (" + lockId + ")");
					continue;
				}
				
				PendingOperation newOp = new PendingOperation(myCreator);

				newOp.operationType = (String)items.get("OPERATIONTYPE");
				// Marking the responder as owner lets removeOperationsForNode abort these copies
				// when that node leaves, and lets ownedByUs tell them apart from our own.
				newOp.owningNodeName = nodeName;
				newOp.vmPath = vmPath;
				newOp.lockId = lockId;
				newOp.moid = moid;
				String lockIdsStr = (String)items.get("LOCKIDS");
				if (StringUtils.isNotBlank(lockIdsStr)) {
					// LinkedHashSet keeps the split order and drops repeats, so the first id stays
					// first, matching the lockIds.get(0) choice in respondToRequest.
					newOp.lockIds = new LinkedHashSet<String>(Arrays.asList(lockIdsStr.split(",")));
				}

				newOp.transactionState = (String)items.get("TRANSACTIONSTATE");

				String pdn = (String)items.get("POOLINFODN");

				// A blank DN or one the tracker does not know leaves poolInfo null, and
				// outstandingOperations then counts this operation against every pool.
				if(StringUtils.isNotBlank(pdn)){
					newOp.poolInfo = DesktopTracker.getInstance().getPoolInformation(pdn);

					if(newOp.poolInfo == null)
						log.warn("Fetched PendingOperation for " + vmPath + ", but could not find related pool: " + pdn);
				}
				
				if(log.isDebugEnabled())
					log.debug("Node " + nodeName + " provided " + newOp.operationType + ", on " + newOp.vmPath + " (" + lockId + ")");
				
				// With LOCKIDS present, addToSet stores the copy under each lock id; otherwise it
				// uses the vmPath and lockId set above.
				addToSet(newOp);
			}
		}
	}
}
