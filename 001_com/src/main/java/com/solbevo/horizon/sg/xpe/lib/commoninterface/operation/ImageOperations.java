/*
 * Starts image creation from a string request and returns its TaskInfo.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public interface ImageOperations {
    TaskInfo create(String request);
}
