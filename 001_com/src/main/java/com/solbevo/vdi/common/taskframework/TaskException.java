package com.solbevo.vdi.common.taskframework;

/**
 * Base of the checked exceptions of the task framework; carries an optional message and cause.
 */
public class TaskException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TaskException()
    {
        super();
    }

    public TaskException(String msg)
    {
        super(msg);
    }

    public TaskException(String msg, Exception cause)
    {
        super(msg, cause);
    }
}
