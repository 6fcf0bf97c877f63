package com.solbevo.vdi.generic.controller;

import com.solbevo.vdi.desktopcontroller.HAResourceRequest;
import com.solbevo.vdi.desktopcontroller.HAResourceResponse;
import com.solbevo.vdi.desktopcontroller.IPendingOpsController;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Pending-operation handling for one GenericController. Shared state is read or changed only under
 * the controller's read or write lock.
 */
public class PendingOpsControllerImpl implements IPendingOpsController
{
    private static final Logger log = Logger.getLogger(PendingOpsControllerImpl.class);

    private final GenericController genericController;

    PendingOpsControllerImpl(GenericController genericController)
    {
        this.genericController = genericController;
    }

    @Override
    public String getControllerId()
    {
        // The provider config DN serves as the controller id, and it keys the status request in
        // requestPendingOperations.
        return genericController.getProviderConfig().getDn();
    }

    @Override
    public PendingOperationSet getPendingOperationSet()
    {
        return genericController.getPendingOperationSet();
    }

    @Override
    public void addRequiredOperation(PendingOperation op)
    {
        // If the write lock is not obtained, the operation is not recorded.
        if (genericController.lockForWrite())
        {
            try
            {
                genericController.getRequiredOperations().add(op);
            }
            finally
            {
                genericController.releaseWriteLock();
            }
        }
    }

    @Override
    public void resubmitRequiredOperations()
    {
        DesktopTracker tracker = DesktopTracker.getInstance();
        // Only the owning server resubmits. With no tracker instance, the check is skipped and
        // resubmission proceeds.
        if (tracker != null && !tracker.isManagingThisController(genericController))
        {
            log.trace("resubmitRequiredOperations: skipping on non-owning CS for controller {}", genericController.getProviderConfig().getId());
            return;
        }

        // write lock required as resubmitting the operations may have side effects
        if (genericController.lockForWrite())
        {
            try
            {

                log.trace("Resubmitting required operations");

                List<PendingOperation> toRetry = genericController.getRequiredOperations();
                // The list is detached before the loop, so the loop walks a list no other code
                // holds. Anything added as required during resubmission goes into the new list.
                genericController.setRequiredOperations(new LinkedList<PendingOperation>());

                for (PendingOperation operation : toRetry)
                {
                    log.debug("Resubmitting a required operation: {}", operation);
                    PendingOperation.resubmitRequest(operation);
                }
                log.trace("Finished resubmitting required operations");
                // Called only after every operation has been resubmitted, still under the write
                // lock.
                genericController.notifyResubmit();
            }
            finally
            {
                genericController.releaseWriteLock();
            }
        }

    }

    @Override
    public boolean hasCapacity(String operationType)
    {
        Optional<OperationTypeHandler.OperationType> opType = OperationTypeHandler.OperationType.fromString(operationType);
        // Types with no known limit always report capacity.
        return opType
            .map(o -> o.hasCapacity(getPendingOperationSet(), genericController.getProviderConfig()))
            .orElse(true);
    }
    /**
     * Return the time-out value for pending operations
     */
    @Override
    public long getOperationTimeout()
    {
        // set to 1.5 hours
    	return 1000 * 60 * 60 * 3 / 2;
    }
    /**
     * Process incoming HA fabric request, it may be of two types: <br>
     * 1. Request from other PM asking status, in which case respond from here<br>
     * 2. Request to vote commit/abort, in which case check with PO set and pass or block the request.
     */
    @Override
    public void OnHaRequest(HAResourceResponse haResource)
    {
        // Respond to status request here, else below is used for distributed transaction for any resource request like power on/off etc.
        if (haResource.isStatusRequest())
        {
            // read lock is sufficient for responding to a status request
            if (genericController.lockForRead())
            {
                try
                {
                    // Exceptions are logged and the status reply may not be sent. The read lock is
                    // still released in finally.
                    genericController.getPendingOperationSet().respondToStatusRequest(haResource, PoolManager.GetPoolManager().nodeName);
                }
                catch (Exception e)
                {
                    log.error("Exception in status response processing {}", e.getMessage());
                    log.debug("Exception in status response processing {}", e.getMessage(), e);
                }
                finally
                {
                    genericController.releaseReadLock();
                }
            }
        }
        else
        {
            // Every path returns, including when processing throws, and failing to take the
            // write lock returns without any response.
            while (true)
            {
                if (genericController.lockForWrite())
                {
                    try
                    {
                        // Check first whether this request matches with any of the pending operations in the base hashmap
                        // If match is there return from here, else continue for further processing
                        if (getPendingOperationSet().respondToRequest(haResource, PoolManager.GetPoolManager().nodeName))
                        {
                            return;
                        }
                        // Here find out the type of operation
                        boolean checkedOperation = false; // set to true if the operation type is known

                        String operationType = haResource.GetRequestItem("OPERATIONTYPE");
                        String requestNodeName = haResource.GetNodeName();
                        String txnState = haResource.GetRequestItem("TRANSACTIONSTATE");
                        String vmPath = haResource.GetRequestItem("VMPATH");
                        String lockId = haResource.GetRequestItem("LOCKID");
                        // Requests without a LOCKID use the VM path as the lock id.
                        if (lockId == null) // old style request without a lock id
                        {
                            log.debug("Old style PO, fabricating lockId from vmpath: {}", vmPath);
                            lockId = vmPath;
                        }
                        String lockIdDisplay = vmPath + "(" + lockId + ")";

                        Optional<OperationTypeHandler.OperationType> opType = OperationTypeHandler.OperationType.fromString(operationType);
                        if (opType.isPresent())
                        {
                            checkedOperation = true;
                            // check if enough number of operations of this type are already in progress or not
                            if (!opType.get().hasCapacity(getPendingOperationSet(), genericController.getProviderConfig()))
                            {
                                // Rejected before any pending operation is built, so nothing is
                                // added to the set.
                                log.debug("Rejecting {} from {} for {} on {} as limit exceeded", txnState, requestNodeName, operationType, lockIdDisplay);
                                haResource.SetResponse("TRANSACTIONSTATE", "VoteAbort");
                                haResource.SetResponse("REASON", "Limit exceeded");
                                haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.LIMIT.toString());
                                haResource.Respond();
                                return;
                            }

                        }
                        // Power operations, the NGVC publish and push types, and "Changing State"
                        // are accepted here. Except for power, they face no capacity limit.
                        if (PendingOperationSet.isPowerOperation(operationType) || operationType.equalsIgnoreCase(PendingOperation.NGVC_INITIAL_PUBLISH) ||
                            operationType.equalsIgnoreCase(PendingOperation.NGVC_FINAL_UNPUBLISH) || operationType.equalsIgnoreCase(PendingOperation.NGVC_SCHEDULED_PUSH) ||
                            operationType.equalsIgnoreCase(PendingOperation.NGVC_CANCEL_SCHEDULED_PUSH) || operationType.equalsIgnoreCase(PendingOperation.NGVC_RECURRING_SCHEDULED_PUSH) ||
                            operationType.equalsIgnoreCase("Changing State"))
                        {
                            checkedOperation = true;
                        }
                        String poolInfoDn = haResource.GetRequestItem("POOLINFODN");
                        String vmInfoDn = haResource.GetRequestItem("VMINFODN");
                        String taskInfo = haResource.GetRequestItem("TASKINFO");
                        // Only recognised operation types are recorded; any other type is voted
                        // abort with ILLEGAL.
                        if (checkedOperation)
                        {
                            PendingOperation pendingOperation = new PendingOperation(this);
                            pendingOperation.operationType = operationType;
                            pendingOperation.owningNodeName = requestNodeName;
                            pendingOperation.vmPath = vmPath;
                            pendingOperation.lockId = lockId;
                            pendingOperation.taskInfo = taskInfo;
                            // A blank pool DN skips the pool lookup. A non-blank DN that resolves
                            // to no pool is rejected with MISSING.
                            if (StringUtils.isNotBlank(poolInfoDn))
                            {
                                pendingOperation.poolInfo = DesktopTracker.getInstance().getPoolInformation(poolInfoDn);
                                // a pool which is not known to us will never show as linked, so reject
                                if (pendingOperation.poolInfo == null)
                                {
                                    log.debug("Rejecting {} from {} for {} on {} as poolInfo unknown", txnState, requestNodeName, operationType, lockIdDisplay);
                                    haResource.SetResponse("TRANSACTIONSTATE", "VoteAbort");
                                    haResource.SetResponse("REASON", "Poolinfo unknown");
                                    haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.MISSING.toString());
                                    haResource.Respond();
                                    return;
                                }
                            }
                            // Unlike an unknown pool, a VM DN that resolves to nothing does not
                            // reject the request.
                            pendingOperation.vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmInfoDn);
                            // Add the operation in the collect requests and mark the transaction state as Vote Commit
                            pendingOperation.transactionState = "VoteCommit";
                            // Added before the VoteCommit reply, so later requests under the same
                            // lock count it against the limits.
                            getPendingOperationSet().addToSet(pendingOperation);
                            // Now respond back to other PM
                            log.debug("Accepting {} from {} for {} on {}", txnState, requestNodeName, operationType, lockIdDisplay);
                            haResource.SetResponse("TRANSACTIONSTATE", "VoteCommit");
                            haResource.SetResponse("REASON", "OK");
                            haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.OK.toString());
                            haResource.Respond();
                            return;
                        }
                        else
                        {
                            log.debug("Rejecting {} from {} for {} on {} as unknown operation", txnState, requestNodeName, operationType, lockIdDisplay);
                            haResource.SetResponse("TRANSACTIONSTATE", "VoteAbort");
                            haResource.SetResponse("REASON", "Unknown operation");
                            haResource.SetResponse("COMMITREPLY", PendingOperation.CommitReply.ILLEGAL.toString());
                            haResource.Respond();
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        log.error("Exception in HA request processing", e);
                        return;
                    }
                    finally
                    {
                        genericController.releaseWriteLock();
                    }
                }
                else
                {
                    // Without the write lock, the request gets no reply from this node.
                    return;
                }
            }   // while(true)
        }
    }

    /**
     * Asks the group of PMs for status, and receive response and update state if there are any pending operations
     */
    @Override
    public void requestPendingOperations()
    {
        log.debug("{} - attempting to requestPendingOperations", PoolManager.GetPoolManager().nodeName);
        // just request the status pending ops from all on HA fabric
        HAResourceRequest theRequest = PoolManager.GetPoolManager().theHAResourceManager.newStatusRequest(getControllerId());
        // A null request means no other pool managers are present, so there is nothing to collect.
        if (theRequest == null)
        {
            log.debug("{} - no outstanding pending operations as no additional pool managers found", PoolManager.GetPoolManager().nodeName);
            return;
        }
        // write lock is needed as processing the status responses updates shared state
        if (genericController.lockForWrite())
        {
            try
            {
                genericController.getPendingOperationSet().requestPendingOps(theRequest);
            }
            catch (Exception e)
            {
                log.debug("Unable to process status response - {}", e.getMessage(), e);
            }
            finally
            {
                genericController.releaseWriteLock();
                // Completed in finally, so the request is closed even when processing the
                // responses throws.
                PoolManager.GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);
            }
        }
        else
        {
            PoolManager.GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);
        }
    }

    @Override
    public void runGarbageCollection()
    {
        // Runs without taking the controller lock.
        genericController.getPendingOperationSet().runGarbageCollection();
    }

}
