/*
 * Callers initialize the service, issue operations, then tear it down. Each clone operation takes
 * its own spec plus a RequestProgressListener. getProvisionLimits and the background task switches
 * answer directly and throw no checked fault. Bad input is reported as ClonePrepInvalidParamFault;
 * other failures are reported as ClonePrepFault.
 */
package com.solbevo.daas.cloneprep.service;

import java.util.Map;

/**
 * Clone prep service of a vCenter: prepares, customizes and manages clones of the pools on that
 * vCenter. Every operation starts a request and returns its id; getRequestProgress follows it.
 */
public interface ClonePrepService {

    /**
     * Throws ClonePrepInvalidParamFault for a bad spec and InitializationFault when setting up the
     * service fails.
     */
    void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

    /** Stops working with the vCenter. */
    void shutdownVc(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepInvalidParamFault;

    void teardown();

    /**
     * Reads the state of a request by the id an operation returned. ClonePrepProgressTimeoutFault
     * signals that no update arrived within waitTimeSecs.
     */
    RequestProgress getRequestProgress(String requestId, int version, int waitTimeSecs)
            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault;

    /**
     * Priming and unpriming take the same ResourcePrimingSpec type.
     */
    String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String activateClones(CloneActivationSpec activateSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Shutdown, power off and restart take the same CloneActivationSpec as activateClones.
     */
    String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /** How many clones each cluster can still take, by cluster; empty when unknown. */
    Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec);

    /** Disables the named background tasks (comma separated; empty for all). */
    void disableBackgroundTasks(String tasks);

    /**
     * Counterpart of disableBackgroundTasks; takes the same comma separated task list.
     */
    void enableBackgroundTasks(String tasks);

    String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Tagging and untagging take the same TagResourcesSpec type.
     */
    String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;
}
