/*
 * Static wrappers that run clone-provisioning operations against a CommonProvisioningService and
 * block until each one finishes. Each pool or VM operation builds a request spec with
 * CpeSpecBuilder, submits it to get a request id, then waits in CpeProgressHandler with an
 * operation-specific timeout and returns the final RequestProgress. Prime and unprime turn
 * ClonePrepFault and NamingException into a RequestProgress and log failures; the per-VM
 * operations let those faults reach the caller. Other helpers initialize or shut down the service
 * that ServiceFactory returns, and copy XPE HTTP timeouts from the config cache into JVM system
 * properties. UnprimeParameters carries the extra values the unprime spec needs.
 */
package com.solbevo.vdi.generic;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.cdf.util.CapabilityHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

/**
 * Every method is static and no instance is used; the only mutable static field is the public
 * prime wait value, which any caller can change for all later prime calls.
 */
public class CpeHelper extends NgvcHelper
{
    /**
     * Logger instance.
     */
    private static final Logger log = Logger.getLogger(CpeHelper.class);
    /**
     * Cache key for the XPE HTTP client write timeout in seconds.
     */
    private static final String XPE_HTTP_WRITE_TIMEOUT_SECONDS = "xpe.http.write.timeout.seconds";
    
    /**
     * Cache key for XPE HTTP timeout configurable values.
     */
    private static final String XPE_HTTP_CONN_TIMEOUT_SECONDS = "xpe.http.conn.timeout.seconds";
    
    /**
     * Cache key for XPE HTTP timeout configurable values.
     */
    private static final String XPE_HTTP_READ_TIMEOUT_SECONDS = "xpe.http.read.timeout.seconds";    

    /**
     * Initial set to 180 seconds.
     */
    public static int DEFAULT_WAIT_TIME_FOR_PRIME_REQUEST_PROGRESS = 180;

    /**
     * Delegate call to CPE service API to unprime the given instant clone pool.
     * 
     * @param commonProvSvc Common provisioning service instance on which request will be triggered.
     * @param poolInfo Instant clone pool information
     */
    public static RequestProgress unprime(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final GenericController controller, final UnprimeParameters unprimeParams)
    {
        // Spec building, submission and waiting share one try, so a ClonePrepFault or
        // NamingException from any of these steps becomes a returned RequestProgress rather than
        // an exception.
        try
        {
            final ResourcePrimingSpec resourceUnprimingSpec;
            // The unprime spec is built from the pool, the controller and the caller's
            // UnprimeParameters; nothing is sent to the service until this succeeds.
            resourceUnprimingSpec = CpeSpecBuilder.buildResourceUnprimingSpec(poolInfo, controller, unprimeParams);
            // The second argument is passed as null; the returned request id is the only handle
            // used to track the operation.
            String requestId = commonProvSvc.unprimeResources(resourceUnprimingSpec, null);
            // Unpriming reuses the prime wait routine with a fixed ten-minute limit (600,000 ms)
            // and the general request-progress wait value, not the 180-second prime value.
            RequestProgress progress = CpeProgressHandler.waitForPrimeToComplete(commonProvSvc, requestId, poolInfo,
                    TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS);
            // Only FAILED and CANCELLED are logged; SUCCEEDED and any other state fall to the
            // default branch, and the progress is returned unchanged in every case.
            switch (progress.state)
            {
                case FAILED:
                case CANCELLED:
                    // The helper can return null when the progress holds no fault, so the else
                    // branch logs a generic message instead of dereferencing err.
                    Fault err = getFault(progress);
                    if (err != null)
                    {
                        log.error("Unprime of pool {} has failed. - {}: {}", poolInfo.getName(), err.type, err.message);
                        // The error line gives a short summary; the debug line repeats it and
                        // passes the fault object as an extra argument so debug output can include
                        // its details.
                        log.debug("Unprime of pool {} has failed. - {}: {}", poolInfo.getName(), err.type, err.message,
                                err);
                    }
                    else
                    {
                        log.error("Unprime of pool {} has failed. - Unknown unpriming error", poolInfo.getName());
                    }
                    break;
                default:
                    break;
            }
            // Callers get the progress in whatever state the wait ended with, so they must check
            // progress.state themselves.
            return progress;
        }
        catch (ClonePrepFault | NamingException e)
        {
            // Only the exception message goes to the error log; the full exception, with stack
            // trace, goes to the debug log.
            log.error("Unprime of pool {} has failed {}", poolInfo.getName(), e.getMessage());
            log.debug("Unprime of pool {} has failed {}", poolInfo.getName(), e.getMessage(), e);
            // The exception is wrapped in a RequestProgress so callers handle thrown faults and
            // reported failures the same way, through progress.state.
            return buildRequestProgress(e);
        }
    }

    /**
     * Delegate call to CPE service API to prime the given instant clone pool.
     * 
     * @param commonProvSvc Common provisioning service instance on which request will be triggered.
     * @param poolInfo Instant clone pool information
     */
    public static RequestProgress prime(final CommonProvisioningService commonProvSvc, final PoolInformation poolInfo,
            final GenericController controller, final String initiatingOp)
    {
        try
        {
            final ResourcePrimingSpec resourcePrimingSpec;
            // Unlike unprime, the prime spec needs only the pool and the controller.
            resourcePrimingSpec = CpeSpecBuilder.buildResourcePrimingSpec(poolInfo, controller);
            log.debug("Initiating prime request to CPE service for IT VM: {}", resourcePrimingSpec.itMachineName);
            String requestId = commonProvSvc.primeResources(resourcePrimingSpec, null);
            // The prime timeout comes from the pool manager's publish-image setting in minutes,
            // times ONE_MINUTE_IN_MS, computed as an int. A setting of 30 gives 30 ×
            // ONE_MINUTE_IN_MS milliseconds.
            int primeTimeoutMs = PoolManager.GetPoolManager().getPublishImageTimeoutMins() * ONE_MINUTE_IN_MS;
            RequestProgress progress;
            // The try/finally clears the pool's pending image progress whether the wait returns or
            // throws, so no stale progress stays on the pool after a failed wait.
            try
            {
                // Prime waits with the publish-image timeout and passes the
                // DEFAULT_WAIT_TIME_FOR_PRIME_REQUEST_PROGRESS field, so changing that field
                // affects only this call.
                progress = CpeProgressHandler.waitForPrimeToComplete(commonProvSvc, requestId, poolInfo,
                        primeTimeoutMs, DEFAULT_WAIT_TIME_FOR_PRIME_REQUEST_PROGRESS);
            }
            finally
            {
                poolInfo.updatePendingImageProgress(null);
            }
            // Prime, unlike unprime, records an image event: failure for FAILED or CANCELLED,
            // success for SUCCEEDED. Any other state returns with no event.
            switch (progress.state)
            {
                case FAILED:
                case CANCELLED:
                    Fault err = getFault(progress);
                    if (err != null)
                    {
                        log.error("Prime of pool {} has failed. - {}: {}", poolInfo.getName(), err.type, err.message);
                        log.debug("Prime of pool {} has failed. - {}: {}", poolInfo.getName(), err.type, err.message,
                                err);
                    }
                    else
                    {
                        log.error("Prime of pool {} has failed. - Unknown priming error", poolInfo.getName());
                    }
                    // getPendingImage() is dereferenced for the event text, so the pool must still
                    // have a pending image here. Only the pending image progress was cleared
                    // above.
                    logImageEvent(EventType.BROKER_PROVISIONING_PUBLISH_IMAGE_FAILED, poolInfo.getName(), initiatingOp,
                            poolInfo.getPendingImage().toString());
                    break;
                case SUCCEEDED:
                    logImageEvent(EventType.BROKER_PROVISIONING_PUBLISH_IMAGE_SUCCESS, poolInfo.getName(), initiatingOp,
                            poolInfo.getPendingImage().toString());
                    break;
                default:
                    break;
            }
            return progress;
        }
        catch (ClonePrepFault | NamingException e)
        {
            // No image event is logged on this path; if the exception came from the wait, the
            // finally block has already cleared the pending progress.
            log.error("Prime of pool {} has failed {}", poolInfo.getName(), e.getMessage());
            log.debug("Prime of pool {} has failed {}", poolInfo.getName(), e.getMessage(), e);
            return buildRequestProgress(e);
        }
    }

    /**
     * Delegate call to CPE service API to shut down the given VM when gracefulShutdown is set, else
     * to power it off.
     */
    public static RequestProgress stopVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller,
            final boolean gracefulShutdown, final boolean suspend) throws ClonePrepFault
    {
        // All power operations share one ClonePowerSpec built from pool, VM and controller; which
        // service call runs decides the action.
        ClonePowerSpec powerSpec = CpeSpecBuilder.buildClonePowerSpec(poolInfo, vmInfo, controller);
        // A graceful shutdown goes to shutdownClones and anything else to powerOffClones, so
        // passing false for gracefulShutdown cuts power without a guest shutdown.
        String requestId = gracefulShutdown ? commonProvSvc.shutdownClones(powerSpec, null)
                : commonProvSvc.powerOffClones(powerSpec, null);
        // Power operations wait at most ten minutes. The final false is the pending flag, which
        // only resync sets. Faults from building, submitting or waiting go to the caller.
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to power on the given VM.
     */
    public static RequestProgress startVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller,
            final boolean resume) throws ClonePrepFault
    {
        ClonePowerSpec powerSpec = CpeSpecBuilder.buildClonePowerSpec(poolInfo, vmInfo, controller);
        // Power-on uses the same spec as the other power operations and the same ten-minute wait.
        String requestId = commonProvSvc.powerOnClones(powerSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to restart the VM.
     */
    public static RequestProgress restartVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller,
            final String initiatingOp) throws ClonePrepFault
    {
        ClonePowerSpec powerSpec = CpeSpecBuilder.buildClonePowerSpec(poolInfo, vmInfo, controller);
        // Restart runs as one service request, not a shutdown followed by a power-on, and is
        // tracked by a single request id.
        String requestId = commonProvSvc.restartClones(powerSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to reset the given VM.
     */
    public static RequestProgress resetVM(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller)
            throws ClonePrepFault
    {
        ClonePowerSpec powerSpec = CpeSpecBuilder.buildClonePowerSpec(poolInfo, vmInfo, controller);
        log.debug("Requesting CPE service to reset the VM '{}' from pool '{}'", vmInfo.getName(), poolInfo.getName());
        // The reset request is logged at debug level before it is sent, so a stalled reset can be
        // traced to its VM and pool.
        String requestId = commonProvSvc.resetClones(powerSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to shuts down the machine.
     */
    public static RequestProgress shutDownVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller)
            throws ClonePrepFault
    {
        ClonePowerSpec powerSpec = CpeSpecBuilder.buildClonePowerSpec(poolInfo, vmInfo, controller);
        // Always calls shutdownClones, which is the same call stopVm makes when gracefulShutdown
        // is true.
        String requestId = commonProvSvc.shutdownClones(powerSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to refresh the VM.
     */
    public static RequestProgress refreshCloneVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final VmInformation vmInfo, final GenericController controller)
            throws ClonePrepFault, NamingException
    {
        // Refresh has its own spec type, and its spec builder can throw NamingException, which
        // this method also declares.
        CloneRefreshSpec cloneRefreshSpec = CpeSpecBuilder.buildCloneRefreshSpec(poolInfo, vmInfo, controller);
        String requestId = commonProvSvc.refreshClones(cloneRefreshSpec, null);
        // Refresh gets fifteen minutes, longer than the ten used for power operations.
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(15), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Returns true only when the operational capabilities for the controller's provider config id
     * include SNAPSHOT_UNSUPPORTED; a provider without that entry counts as supporting snapshots.
     */
    public static boolean isSnapshotUnsupported(GenericController controller)
    {
        String id = controller.getProviderConfig().getId();
        Set<OperationalCapabilityType> operationalCapabilities = CapabilityHelper.getOperationalCapabilities(id);
        return operationalCapabilities.contains(OperationalCapabilityType.SNAPSHOT_UNSUPPORTED);
    }

    /**
     * Delegate call to CPE service API to create clones of the given VM.
     */
    public static RequestProgress cloneVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final GenericController controller, final VmInformation vmInfo)
            throws ClonePrepFault, NamingException
    {
        // The clone spec is built per VM from the pool and controller, and the new VM's progress
        // is tracked through vmInfo.
        CloneProvisioningSpec cloneSpec = CpeSpecBuilder.buildVmCloneSpec(poolInfo, vmInfo, controller);
        String requestId = commonProvSvc.provisionClones(cloneSpec, null);
        // Cloning gets the longest limit here, sixty minutes, as does resync.
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(60), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to resync the given VM with that of its pool's specified baseline.
     * 
     * @param isRefresh True for refresh operations and false for non-refresh resync operations.
     */
    public static RequestProgress resyncVm(CommonProvisioningService commonProvSvc, PoolInformation poolInfo,
            GenericController controller, VmInformation vmInfo, boolean isRefresh)
            throws ClonePrepFault, NamingException
    {
        // For selective resync operations other than refresh, they should be treated as pending resyncs.
        boolean isPending = (PoolConfigUtil.isSelectiveResync(poolInfo) && !isRefresh);
        // The same isPending value goes to the spec builder and to the wait below, so the request
        // and its tracking agree. For a selective-resync pool with isRefresh false, isPending is
        // true; a refresh is never pending.
        CloneResyncSpec resyncSpec = CpeSpecBuilder.buildVmResyncSpec(poolInfo, vmInfo, controller, isPending);
        String requestId = commonProvSvc.resyncClones(resyncSpec, null);
        // isPending is the only value other than false passed as the last wait argument in this
        // class.
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(60), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, isPending);
    }

    /**
     * Delegate call to CPE service API to finalize the given VM.
     */
    public static RequestProgress finalizeClone(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final GenericController controller, final VmInformation vmInfo)
            throws ClonePrepFault
    {
        CloneFinalizeSpec finalizeSpec = CpeSpecBuilder.buildVmFinalizeSpec(poolInfo, vmInfo, controller);
        // Finalize follows the common per-VM pattern with a ten-minute wait; its spec builder
        // declares no NamingException.
        String requestId = commonProvSvc.finalizeClones(finalizeSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Delegate call to CPE service API to delete the given VM.
     */
    public static RequestProgress deleteVm(final CommonProvisioningService commonProvSvc,
            final PoolInformation poolInfo, final GenericController controller, final VmInformation vmInfo)
            throws ClonePrepFault, NamingException
    {
        CloneDeleteSpec deleteSpec = CpeSpecBuilder.buildVmDeleteSpec(poolInfo, vmInfo, controller);
        // Delete waits at most ten minutes; a delete that takes longer ends with the progress
        // state the wait returns.
        String requestId = commonProvSvc.deleteClones(deleteSpec, null);
        return CpeProgressHandler.waitForVmRequestToComplete(commonProvSvc, requestId, vmInfo,
                TimeUnit.MINUTES.toMillis(10), DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS, false);
    }

    /**
     * Initialize the CPE service with the given init spec.
     * 
     * @throws InitializationFault In case of any initialization specific error
     * @throws ClonePrepInvalidParamFault In case of any invalid parameter
     */
    public static void initialize(CpeInitSpec initSpec) throws InitializationFault, ClonePrepInvalidParamFault
    {
        // The service comes from the ServiceFactory singleton, so initialization applies to the
        // shared instance that later getCommonProvisioningService callers receive.
        CommonProvisioningService cps = ServiceFactory.getInstance().getCommonProvisioningService();
        // InitializationFault and ClonePrepInvalidParamFault from the service go straight to the
        // caller.
        cps.initialize(initSpec);
    }
    
    /**
     * Set the HTTP client timeouts for XPE (CPE).
     * Retrieves timeout values from the configurable cache and sets system properties.
     */
    public static void setXpeHttpClientTimeOuts()
    {
        // Connection timeout
        String existingConnTimeout = System.getProperty(XPE_HTTP_CONN_TIMEOUT_SECONDS);
        // Each timeout is read from the config cache with a default of 10 seconds when the key is
        // not configured.
        int xpeConnTimeout = CommonConfigCache.getInstance().getIntNVP(XPE_HTTP_CONN_TIMEOUT_SECONDS, 10);
        // isUpdated is set when any of the three properties changes, and only then is the summary
        // logged.
        boolean isUpdated = false;
        // A property is written only when it is missing or its text differs from the cached value.
        // If the property holds "30" and the cache gives 10, "10" differs and is written; a second
        // call with the same config writes nothing.
        if (existingConnTimeout == null || !String.valueOf(xpeConnTimeout).equals(existingConnTimeout))
        {
            // System properties are JVM-wide, so this changes the value for every reader in the
            // process, not only for this class.
            System.setProperty(XPE_HTTP_CONN_TIMEOUT_SECONDS, 
                               String.valueOf(xpeConnTimeout));
            isUpdated = true;
        }
        // Read timeout
        String existingReadTimeout = System.getProperty(XPE_HTTP_READ_TIMEOUT_SECONDS);
        // Read timeout follows the same compare-and-set rule, with the same 10-second default.
        int xpeReadTimeout = CommonConfigCache.getInstance().getIntNVP(XPE_HTTP_READ_TIMEOUT_SECONDS, 10);
        if (existingReadTimeout == null || !String.valueOf(xpeReadTimeout).equals(existingReadTimeout))
        {
            System.setProperty(XPE_HTTP_READ_TIMEOUT_SECONDS, 
                               String.valueOf(xpeReadTimeout));
            isUpdated = true;
        }
        // Write timeout
        String existingWriteTimeout = System.getProperty(XPE_HTTP_WRITE_TIMEOUT_SECONDS);
        // Write timeout follows the same rule; its key constant is declared first but is handled
        // last.
        int xpeWriteTimeout = CommonConfigCache.getInstance().getIntNVP(XPE_HTTP_WRITE_TIMEOUT_SECONDS, 10);
        if (existingWriteTimeout == null || !String.valueOf(xpeWriteTimeout).equals(existingWriteTimeout))
        {
            System.setProperty(XPE_HTTP_WRITE_TIMEOUT_SECONDS,
                               String.valueOf(xpeWriteTimeout));
            isUpdated = true;
        }
        // The debug line reports all three values, including those left unchanged, whenever at
        // least one was updated.
        if (isUpdated)
        {
            log.debug("Set XPE HTTP client timeouts: connection timeout={} seconds, read timeout={} seconds, write timeout={} seconds",
                      xpeConnTimeout, xpeReadTimeout, xpeWriteTimeout);
        }
    }
    
    /**
     * Shut down the provider connection in the CPE service.
     * 
     * @throws ClonePrepInvalidParamFault In case of any invalid parameter
     */
    public static void shutdown(com.solbevo.daas.cloneprep.model.cpe.ProviderConfig.ProviderConnectionSpec connSpec)
            throws ClonePrepInvalidParamFault
    {
        // Uses the same factory singleton as initialize; the connection spec decides which
        // provider is shut down.
        CommonProvisioningService cps = ServiceFactory.getInstance().getCommonProvisioningService();
        // ClonePrepInvalidParamFault from the service is passed to the caller unchanged.
        cps.shutdownProvider(connSpec);
    }

    /**
     * Immutable holder for the values the unprime spec builder reads. Fields are public and final,
     * and the constructor stores each argument as given, nulls included, without checks.
     */
    public static class UnprimeParameters
    {
        public final String internalTemplateName;
        public final GuestCustomizationSpec guestCustSpec;
        public final String itComputerName;
        public final String domainConnectionDN;
        public final String adContainer;
        /**
         * Boolean flag passed through to the unprime spec as given; its default is false only if a
         * caller passes false.
         */
        public final boolean unprimeCleanup;
        public final ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
        public final String internalTemplateMoid;

        /**
         * Arguments are stored in the order declared; two adjacent String parameters of the same
         * type can be swapped by a caller without a compile error, so match them to the field
         * names.
         */
        public UnprimeParameters(final String internalTemplateName, final GuestCustomizationSpec guestCustSpec,
                final String itComputerName, final String domainConnectionDN, final String adContainer,
                final boolean unprimeCleanup, final ResourceInfo.WorkloadContainerSpec workloadContainerSpec,
                final String internalTemplateMoid)
        {
            this.internalTemplateName = internalTemplateName;
            this.guestCustSpec = guestCustSpec;
            this.itComputerName = itComputerName;
            this.domainConnectionDN = domainConnectionDN;
            this.adContainer = adContainer;
            this.unprimeCleanup = unprimeCleanup;
            this.workloadContainerSpec = workloadContainerSpec;
            this.internalTemplateMoid = internalTemplateMoid;
        }
    }
}
