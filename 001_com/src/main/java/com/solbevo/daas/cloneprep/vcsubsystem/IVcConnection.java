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

    /**
     * Starts a full copy of the source VM, in its folder and resource pool, powered off. The clone
     * is stamped with the clone UUID (see findVmByCloneUuid); the callback's result is its moid.
     */
    void cloneVm(String sourceVmMoid, String cloneName, String cloneUuid, VcCompletionCallback callback)
            throws CPException;

    /** Starts a power on; the callback gets the task's outcome. */
    void powerOn(String vmMoid, VcCompletionCallback callback) throws CPException;

    /** Starts a hard reset; the callback gets the task's outcome. */
    void reset(String vmMoid, VcCompletionCallback callback) throws CPException;

    /** Asks the guest to shut down; returns once the guest was asked. */
    void shutdownGuest(String vmMoid) throws CPException;

    /** Asks the guest to restart; returns once the guest was asked. */
    void rebootGuest(String vmMoid) throws CPException;

    /** Starts deleting the VM and its disks; the callback gets the task's outcome. */
    void destroyVm(String vmMoid, VcCompletionCallback callback) throws CPException;

    /** Moid of the VM with the instance UUID; throws CPVcObjectNotFoundException when there is none. */
    String findVmByInstanceUuid(String instanceUuid) throws CPException;

    /** Moid of the clone made with the clone UUID; throws CPVcObjectNotFoundException when there is none. */
    String findVmByCloneUuid(String cloneUuid) throws CPException;
}
