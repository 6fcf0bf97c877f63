package com.solbevo.vdi.common.taskframework;

/**
 * An interface for a running task that can be "quiesced".
 *
 */
public interface Quiesceable
{
    /**
     * Transforms the running task to a quiesced state.
     */
    public boolean quiesce();
}
