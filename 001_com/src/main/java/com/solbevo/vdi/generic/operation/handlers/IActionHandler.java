/*
 * Chains pool handlers, each processing a pool and its statistics, then possibly passing them
 * onward.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktoptracker.PoolInformation;

public interface IActionHandler {
    void setNextHandler(IActionHandler nextHandler);
    void handle(final PoolInformation poolInfo, final PoolInformation.PoolStats poolStats);
}
