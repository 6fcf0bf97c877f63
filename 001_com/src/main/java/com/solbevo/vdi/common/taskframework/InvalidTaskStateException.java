/*
 * Task-framework exception for an invalid task state; Progress.setPercentageComplete throws it for
 * values outside -1 to 100.
 */
package com.solbevo.vdi.common.taskframework;

public class InvalidTaskStateException extends TaskException
{
    private static final long serialVersionUID = 1L;
    
    public InvalidTaskStateException()
    {
        super();
    }
    
    public InvalidTaskStateException(String msg)
    {
        super(msg);
    }
    
    public InvalidTaskStateException(String msg, Exception cause)
    {
        super(msg, cause);
    }
}
