/*
 * Links into the IActionHandler chain for pending logoffs. When LogoffActionPolicy says a pool
 * applies, it counts that pool's outstanding delete and clone operations in the controller's
 * pending-operation set. It passes those counts, with the pool stats, to the policy and then
 * forwards the pool to the next handler, if one is set.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.logoff.LogoffActionPolicy;
import com.solbevo.vdi.logger.Logger;

/**
 * Processes pending logoff requests for a pool by delegating to
 * {@link LogoffActionPolicy}.
 */
public class LogoffHandler implements IActionHandler {

    private static final Logger log = Logger.getLogger(LogoffHandler.class);

    private final GenericController controller;
    private IActionHandler nextHandler;

    public LogoffHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        if (LogoffActionPolicy.isApplicable(poolInfo)) {
            log.debug("Evaluating pending logoffs for pool {}", poolInfo.getName());
            PendingOperationSet ops = controller.getPendingOperationSet();
            // Both counts are read on each call, so the policy sees only the deletes and clones
            // still in flight for this pool.
            int deletingOps = ops.outstandingDeletes(poolInfo);
            int cloneOps = ops.outstandingClones(poolInfo);
            LogoffActionPolicy.handlePendingLogoffs(poolInfo, poolStats, deletingOps, cloneOps);
        }
        // The pool is forwarded whether or not the logoff policy applied to it.
        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }
}
