package com.solbevo.vdi.common.taskframework;

/**
 * An interface that provides a recover method for rebuilding the internal state of a task
 * when it is recovered.
 */
public interface RecoverableTaskImpl extends TaskImpl
{
    /**
     * A method that is invoked when a TaskImpl that implements this method is recovered.
     *
     * @throws TaskNotRecoveredException throw this exception to indicate that task was
     * unable to recover
     */
    public void recover() throws TaskNotRecoveredException;
    
}
