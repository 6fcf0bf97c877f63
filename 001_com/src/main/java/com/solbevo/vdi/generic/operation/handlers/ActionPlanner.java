/*
 * Builds a fixed chain of action handlers that all share one controller, and runs each pool
 * through it. createHandlerChain must be called before determineActions, which otherwise throws
 * IllegalStateException. Manual pools are skipped. For any other pool, the stats are built once
 * and the same PoolStats object is handed to the head of the chain.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

public class ActionPlanner {
    /**
     * Head of the chain. It stays null until createHandlerChain runs, which is what the check in
     * determineActions relies on.
     */
    private IActionHandler handler;
    private static final Logger log = Logger.getLogger(ActionPlanner.class);

    public void createHandlerChain(GenericController controller) {
        // Initialize all handlers
        IActionHandler imageOperationHandler = new ImageOperationHandler(controller);
        IActionHandler cpeCustomizationTimeoutHandler = new CpeCustomizationTimeoutHandler(controller);
        IActionHandler recoveryOperationHandler = new RecoveryOperationHandler(controller);
        IActionHandler powerOperationHandler = new PowerOperationHandler(controller);
        IActionHandler logoffHandler = new LogoffHandler(controller);
        IActionHandler cloneOperationHandler = new CloneOperationHandler(controller);
        IActionHandler deleteOperationHandler = new DeleteOperationHandler(controller);
        IActionHandler vmSviOperationHandler = new ScheduledOperationHandler(controller);

        // Set up the chain
        imageOperationHandler.setNextHandler(cpeCustomizationTimeoutHandler);
        cpeCustomizationTimeoutHandler.setNextHandler(recoveryOperationHandler);
        recoveryOperationHandler.setNextHandler(powerOperationHandler);
        powerOperationHandler.setNextHandler(logoffHandler);
        logoffHandler.setNextHandler(cloneOperationHandler);
        cloneOperationHandler.setNextHandler(deleteOperationHandler);
        deleteOperationHandler.setNextHandler(vmSviOperationHandler);

        // Set the starting handler
        this.handler = imageOperationHandler;
    }

    public void determineActions(PoolInformation poolInfo) {
        // Guards against calling this before createHandlerChain has built the chain.
        if (handler == null) {
            throw new IllegalStateException("Handler chain is not initialized. Call init() first.");
        }
        if (poolInfo.isManualPool()) {
            log.debug("Skipping action handling for manual pool {}", poolInfo.getName());
            return;
        }
        // Stats are built once per call, so every handler in the chain receives the same PoolStats
        // instance.
        PoolInformation.PoolStats poolStats = poolInfo.buildStats();
        // These three counts are read only for the debug line below.
        int vmMaximumCount = poolInfo.getVmMaximumCount();
        int vmMinimumCount = poolInfo.getVmMinimumCount();
        int vmHeadroomCount = poolInfo.getVmHeadroomCount();

        log.debug("Determine actions for pool {}: stats={}, vmMaximumCount={}, vmMinimumCount={}, vmHeadroomCount={}",
                poolInfo.getNormalizedItemDn(), poolStats.toMap(), vmMaximumCount, vmMinimumCount, vmHeadroomCount);
        handler.handle(poolInfo, poolStats);
    }
}
