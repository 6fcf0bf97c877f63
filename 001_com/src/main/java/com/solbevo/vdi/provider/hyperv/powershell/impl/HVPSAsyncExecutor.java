/*
 * Accepts operation specs for asynchronous execution. After checking the connection, it hands each
 * specs to the serial queue taken from HVExecutors and returns at once with the specs' source VM
 * name as a tracking id. close only sets a flag, which makes isConnected false and so causes later
 * executeScript calls to be rejected; it does not stop the connector or the queue.
 */
package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVAsyncExecutor;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVAsyncExecutorQueue;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVConnector;

import lombok.NonNull;

public class HVPSAsyncExecutor implements IHVAsyncExecutor, AutoCloseable {

    private static final Logger log = Logger.getLogger(HVPSAsyncExecutor.class);

    private final IHVConnector connector;
    private final IHVAsyncExecutorQueue serialScriptExecutor;
    /**
     * volatile, so a close on one thread is seen by isConnected on another.
     */
    private volatile boolean closed = false;

    public HVPSAsyncExecutor(HVExecutors context) {
        log.info("Initializing HVPSAsyncExecutor (single-threaded with async polling)");
        
        this.connector = context.getConnector();
        this.serialScriptExecutor = context.getAsyncExecutorQueue();

        log.info("Initialized async executor with injected context from HVExecutors");
    }

    @Override
    public String executeScript(@NonNull HVOperationSpecs params) throws ProviderException {
        log.info("Executing operation {} asynchronously.", params.getOperation());
        // The connection is checked before queuing, so specs are never queued while disconnected
        // or closed.
        ensureConnected();

        // Submit to serialized queue
        this.serialScriptExecutor.submit(params);

        // Return sourceVmName as tracking ID
        return params.getSourceVmName();
    }

    @Override
    public boolean isConnected() {
        return !closed && connector != null && connector.isConnected();
    }

    private void ensureConnected() throws ProviderException {
        if (!isConnected()) {
            log.error("Not connected to Hyper-V server.");
            throw new ProviderException("Not connected to Hyper-V server.", null);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        log.info("Closing HVPSAsyncExecutor");
        closed = true;
        
    }
}
