/*
 * Task-framework exception for an unknown executor name; each constructor passes its arguments
 * straight to TaskException.
 */
package com.solbevo.vdi.common.taskframework;

public class NoSuchExecutorException extends TaskException
{
    private static final long serialVersionUID = 1L;

    public NoSuchExecutorException()
    {
        super();
    }
    
    public NoSuchExecutorException(String msg)
    {
        super(msg);
    }
    
    public NoSuchExecutorException(String msg, Exception cause)
    {
        super(msg, cause);
    }
}
