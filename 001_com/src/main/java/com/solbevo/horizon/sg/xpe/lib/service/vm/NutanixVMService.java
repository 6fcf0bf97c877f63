package com.solbevo.horizon.sg.xpe.lib.service.vm;

import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;

import java.util.List;

public interface NutanixVMService {

    /**
     * @param virtualMachine Virtual machine to be deployed
     * @return task response
     */
    VmTask deploy(V4VirtualMachine virtualMachine);

    /**
     * @param vmExtId extId of vm
     * @param vmName  name of vm
     * @return task response
     */
    VmTask powerOn(String vmExtId, String vmName);

    /**
     * @param vmExtId extId of vm
     * @param vmName  name of vm
     * @return task response
     */
    VmTask powerOff(String vmExtId, String vmName);

    /**
     * @param vmExtId extId of vm
     * @param vmName  name of vm
     * @return task response
     */
    VmTask delete(String vmExtId, String vmName);

    /**
     * Looks up every given name in a single request and returns an empty list when the response
     * has no data.
     */
    List<V4VirtualMachine> findByNames(List<String> vmNames) throws ApeException;

    /**
     * Returns null when the response has no data section.
     */
    V4VirtualMachine findById(String vmUuid) throws ApeException;
}
