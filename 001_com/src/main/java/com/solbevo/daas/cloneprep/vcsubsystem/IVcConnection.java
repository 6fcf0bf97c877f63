package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.action.VcCompletionCallback;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;

/**
 * A connection to a vCenter. Long operations report through a completion callback.
 */
public interface IVcConnection {

    String getServiceUrl();

    /** The VM with the moid; throws CPVcObjectNotFoundException when there is none. */
    CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPException;

    boolean isVmPoweredOff(String vmMoid) throws CPException;

    /** Starts a hard power off; the callback gets the task's outcome. */
    void powerOff(String vmMoid, VcCompletionCallback callback) throws CPException;

    /**
     * Calls back with Success once the VM is powered off, or with TimedOut (and a
     * CPVcTaskTimedOutException) when it is still on after timeoutSecs.
     */
    void waitForPowerOff(String vmMoid, VcCompletionCallback callback, long timeoutSecs) throws CPException;

    /** Returns the vGPU slots a powered off VM held on the host to the free pool. */
    void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String vgpuProfileId);
}
