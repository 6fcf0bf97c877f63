/*
 * Appends a space and the task's message to the error text when both the task and its message are
 * non-null.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public class NutanixOpsUtil {

    public static String buildErrorMessage(TaskInfo task, String errStr) {
        if (task != null && task.message != null) {
            return errStr + " " + task.message;
        }
        return errStr;
    }
}
