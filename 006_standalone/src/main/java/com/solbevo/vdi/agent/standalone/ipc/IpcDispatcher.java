/*
 * Runs a worker loop that drains a bounded queue of IPC messages and hands each one, in arrival
 * order, to a subclass's dispatch. Producers put messages on the queue that getQueue returns. run,
 * given to a thread, takes messages one at a time until that thread is interrupted.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that takes IPC messages from its bounded queue one at a time until interrupted.
 */
public abstract class IpcDispatcher implements Runnable {
    private static Logger log = Logger.getLogger(IpcDispatcher.class);
    private final LinkedBlockingQueue<IpcMsg> queue;

    protected IpcDispatcher(int queueLen) {
        // The queue holds at most queueLen messages; a queueLen below one makes this constructor
        // throw IllegalArgumentException.
        queue = new LinkedBlockingQueue<IpcMsg>(queueLen);
    }

    public LinkedBlockingQueue<IpcMsg> getQueue() {
        return queue;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            IpcMsg msg;
            try {
                msg = queue.take();
            } catch (InterruptedException e) {
                // An interrupt during take clears the interrupt flag, so the loop has to break
                // here; the while check alone would not stop it.
                break;
            }
            try {
                dispatch(msg);
            } catch (Exception e) {
                // A failing message is logged and skipped, so one bad message does not end the
                // loop.
                log.error("Failed to dispatch " + msg + ": " + Utils.printExceptionStack(e));
            }
        }
        log.info(getClass().getSimpleName() + " stopped");
    }

    protected abstract void dispatch(IpcMsg msg) throws Exception;
}
