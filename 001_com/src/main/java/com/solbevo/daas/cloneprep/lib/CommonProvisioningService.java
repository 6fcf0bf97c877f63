/*
 * Declares the engine's public contract: an initialize step that takes the client identity,
 * provider connections and settings, then one method per clone or resource action that returns a
 * String request id instead of a result. Each action also takes a RequestProgressListener.
 * getRequestProgress offers the other way to follow a request, by polling with a version number
 * and a wait time. Spec objects from the model package carry the provider connection, the template
 * or container and the clones each call applies to. shutdownProvider and teardown return nothing
 * and take no listener.
 */
package com.solbevo.daas.cloneprep.lib;

import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestProgressListener;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;

/**
 * Common Provisioning Engine: prepares and manages clones on capacity providers. Every operation
 * starts a request and returns its id; getRequestProgress follows the request.
 */
public interface CommonProvisioningService {

    /**
     * Reads clientUUID, providerConnSpecList and initMap from the spec; InitializationFault is
     * declared apart from ClonePrepInvalidParamFault, so a caller can tell a failed setup from a
     * malformed spec.
     */
    void initialize(CpeInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

    /**
     * Takes a ResourcePrimingSpec and returns the id of the request it starts; the listener is
     * handed the request's progress.
     */
    String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Uses the same ResourcePrimingSpec type as primeResources, so the description of what to
     * release has the same shape as the description of what was primed.
     */
    String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Returns a request id at once; the clones' creation is then followed through the listener or
     * getRequestProgress.
     */
    String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * The five power operations below share ClonePowerSpec and the same faults; they differ only
     * in the action requested on the clones the spec names.
     */
    String powerOnClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String powerOffClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String shutdownClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String restartClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String resetClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Takes its own CloneDeleteSpec instead of ClonePowerSpec and, like the other actions, returns
     * a request id.
     */
    String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * The CloneRefreshSpec names the clones and the snapshot to revert them to, either per clone
     * or through the legacy shared snapshotId.
     */
    String refreshClones(CloneRefreshSpec refreshSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Takes a CloneResyncSpec and returns a request id, with the same listener and fault contract
     * as the other clone actions.
     */
    String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Progress of a request once its version is newer than the given one.
     *
     * @throws ClonePrepProgressTimeoutFault when nothing changed within waitTimeSecs
     */
    RequestProgress getRequestProgress(String requestId, int version, int waitTimeSecs)
            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault;

    /**
     * Names the provider by its full connection spec; it returns no request id and declares only
     * the invalid-parameter fault, so it is not tracked through getRequestProgress.
     */
    void shutdownProvider(ProviderConfig.ProviderConnectionSpec providerConnectionSpec)
            throws ClonePrepInvalidParamFault;

    /**
     * Takes no arguments and declares no checked fault.
     */
    void teardown();
}
