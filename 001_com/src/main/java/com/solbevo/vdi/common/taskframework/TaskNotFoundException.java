package com.solbevo.vdi.common.taskframework;

/**
 * Thrown when no task with the given id exists, e.g. after it was deleted.
 */
public class TaskNotFoundException extends TaskException
{
    private static final long serialVersionUID = 1L;

    public TaskNotFoundException()
    {
        super();
    }

    public TaskNotFoundException(String msg)
    {
        super(msg);
    }

    public TaskNotFoundException(String msg, Exception cause)
    {
        super(msg, cause);
    }
}
