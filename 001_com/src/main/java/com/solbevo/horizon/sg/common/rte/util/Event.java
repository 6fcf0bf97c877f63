package com.solbevo.horizon.sg.common.rte.util;

import lombok.SneakyThrows;

/**
 * Condition Variable.
 */
public class Event {
    private volatile boolean flag;

    /**
     * Set the conditional variable.
     */
    public void set() {
        synchronized (this) {
            flag = true;
            this.notifyAll();
        }
    }

    /**
     * Un-set the conditional variable.
     */
    public void reset() {
        synchronized (this) {
            flag = false;
            this.notifyAll();
        }
    }

    /**
     * Wait until condition is true.
     * 
     * @param ms Milliseconds for each wait before the condition is re-checked
     * @return value of the conditional variable
     */
    @SneakyThrows
    public boolean waitFor(long ms) {
        synchronized (this) {
            while (! flag) {
                // Waiting in slices and re-checking in a loop covers spurious wakeups; a reset
                // before this thread wakes sends it back to waiting.
                this.wait(ms);
            }
            // Always true, since the loop exits only once flag is set; interruption is rethrown
            // unchecked.
            return flag;
        }
    }

    /**
     * Wait until condition is true indefinitely.
     */
    public boolean waitFor() {
        return waitFor(Long.MAX_VALUE);
    }

    /**
     * Get the value of the conditional variable.
     * 
     * @return true or false
     */
    public boolean get() {
        synchronized (this) {
            return flag;
        }
    }

}
