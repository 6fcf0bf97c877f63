/*
 * Wraps a TaskInProgress fault bean in a checked exception, which @WebFault maps to the
 * TaskInProgressFault element; getFaultInfo returns the bean passed to whichever constructor built
 * it.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "TaskInProgressFault", targetNamespace = "urn:internalvim25")
public class TaskInProgressFaultMsg
    extends Exception
{

    private TaskInProgress faultInfo;

    public TaskInProgressFaultMsg(String message, TaskInProgress faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also records the underlying cause, so it shows in the stack trace.
     */
    public TaskInProgressFaultMsg(String message, TaskInProgress faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TaskInProgress
     */
    public TaskInProgress getFaultInfo() {
        return faultInfo;
    }

}
