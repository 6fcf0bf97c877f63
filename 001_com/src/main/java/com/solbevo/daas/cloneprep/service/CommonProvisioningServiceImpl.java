/*
 * Exposes the clone provisioning engine's entry points: a one-time, lock-guarded initialization
 * that also opens provider connections, a set of clone and resource operations, and teardown.
 * Every operation follows the same path. It runs an initialization check and validates the spec
 * with ProviderInputValidator. It then creates a Request of the matching RequestType from the
 * RequestManager singleton, builds a task bound to that request and spec, and hands both, plus the
 * caller's listener, to runRequest before returning the request ID. The static serviceInited flag
 * and lock are shared by all instances, so initialize, teardown and shutdownProvider serialize on
 * one monitor.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.request.RequestManager;
import com.solbevo.daas.cloneprep.task.ClonesPowerOperationTask;
import com.solbevo.daas.cloneprep.task.DeleteClonesTask;
import com.solbevo.daas.cloneprep.task.FinalizeClonesTask;
import com.solbevo.daas.cloneprep.task.PrimeResourcesTask;
import com.solbevo.daas.cloneprep.task.ProvisionClonesTask;
import com.solbevo.daas.cloneprep.task.RefreshClonesTask;
import com.solbevo.daas.cloneprep.task.ResyncClonesTask;
import com.solbevo.daas.cloneprep.task.UnprimeResourcesTask;
import com.solbevo.daas.cloneprep.workflowengine.ClonePowerOperationType;

import java.util.List;

/**
 * Common Provisioning Service implementation class
 */
public class CommonProvisioningServiceImpl extends BaseClonePrepServiceImpl
        implements CommonProvisioningService {

    private final static CPLogger logger = new CPLogger(CommonProvisioningServiceImpl.class);

    /**
     * Static and volatile so every instance sees one engine-wide state and isInitialized can read
     * it without taking the lock; writes happen only inside synchronized(lock) in initialize and
     * teardown.
     */
    private static volatile Boolean serviceInited = Boolean.FALSE;
    /**
     * Monitor shared by initialize, teardown and shutdownProvider; because it is static, two
     * instances of this class still serialize on it.
     */
    private static final Object lock = new Object();

    /**
     * Base initialization runs only on the first successful call, but provider connections are
     * opened on every call, so a later call with new connection specs adds them to an already
     * running engine. If base initialization succeeds and a connection then fails, the flag stays
     * true, so a retry skips super.initialize and only retries the connections.
     */
    @Override
    public void initialize(CpeInitSpec initSpec)
            throws ClonePrepInvalidParamFault, InitializationFault {
        logger.debug("Common Provisioning Engine: initialize() invoked.");
        logger.debug("initialize() invoked with spec: {}", initSpec);
        try {
            // Runs outside the lock so an invalid spec is rejected without waiting on other
            // callers; its failure is caught below and becomes an InitializationFault like any
            // other.
            ProviderInputValidator.validate(initSpec);
            synchronized(lock) {
                // Check-and-set under the lock makes concurrent first calls run super.initialize
                // once; the second caller sees true and goes straight to the connection step.
                if (! serviceInited) {
                    logger.debug("Common Provisioning Engine: Initializing...");
                    super.initialize(initSpec);
                    // Set only after super.initialize returns; if that throws, the flag stays
                    // false and the next call retries the full initialization.
                    serviceInited = true;
                    logger.info("Common Provisioning Engine: Initialized.");
                }
                // Kept inside the lock so connection creation cannot interleave with teardown
                // shutting the factory down or with shutdownProvider unregistering a provider.
                initializeProviderConnections(initSpec.providerConnSpecList);
            }
        }
        catch (Exception exp) {
            // The caught exception may already be an InitializationFault from
            // initializeProviderConnections; it is wrapped again here with the engine-level
            // message.
            logger.error("Failed to initialize Common Provisioning Engine", exp);
            throw FaultUtil.toInitializationFault(
                    "Failed to initialize Common Provisioning Engine", exp);
        }
    }

    /**
     * Creates one connection per spec through the ProviderConnectionFactory singleton, in list
     * order. A null list is a no-op and an empty one creates nothing. The first failure stops the
     * loop with an InitializationFault naming that spec's endpoint; specs after it are not
     * attempted, and connections created before it are not undone here.
     */
    private void initializeProviderConnections(List<ProviderConfig.ProviderConnectionSpec> providerConnSpecList)
            throws InitializationFault {
        if (providerConnSpecList == null) {
            return;
        }

        for (ProviderConfig.ProviderConnectionSpec connSpec : providerConnSpecList) {
            try {
                // Nothing from this call is kept by this class; a normal return is what the
                // following log line reports as a validated connection.
                ProviderConnectionFactory.getInstance().
                    createProviderConnection(connSpec);
                logger.debug("Validated connection to {} server {}.",
                        connSpec.providerType,
                        connSpec.providerConnId.urlEndPoint);
            }
            catch (Exception exp) {
                logger.error("Failed to connect with the provider: {}.",
                        connSpec.providerConnId.urlEndPoint, exp);
                // Wrapping here puts the failing endpoint into the fault message, so with three
                // specs where the second fails, the message names the second endpoint and the
                // third is never tried.
                throw FaultUtil.toInitializationFault(
                        "Failed to connect with the provider "
                                + connSpec.providerConnId.urlEndPoint, exp);
            }
        }
    }

    /**
     * Returns the ID of a PRIME request whose PrimeResourcesTask carries the spec; the listener is
     * handed to RequestManager together with the request and task. Validation and the init check
     * come before createNewRequest, so a rejected spec never produces a request.
     */
    @Override
    public String primeResources(ResourcePrimingSpec primingSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            // checkInit is the base-class check; checkInitialized adds this engine's own flag test
            // on top of it and is used only by the power methods.
            checkInit();
            logger.debug("primeResources() invoked with spec: {}", primingSpec);
            // The false argument selects priming rules; unprimeResources passes true for the same
            // ResourcePrimingSpec type.
            ProviderInputValidator.validate(primingSpec, false /*prime*/);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("primeResources", RequestType.PRIME);
            // The steps below dereference the request, so a null from RequestManager is turned
            // into an exception here and then into a fault by the catch block.
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("primeResources() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            // The task is bound to this request, so the ID returned below identifies the work this
            // task performs.
            PrimeResourcesTask primeTask =
                    new PrimeResourcesTask(request, primingSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, primeTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            // Every exception, whether from validation, the init check or RequestManager, is
            // logged once here and converted by FaultUtil.toCPFault before leaving the method.
            logger.error("Failed to primeResource", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Mirrors primeResources with an UNPRIME request and an UnprimeResourcesTask; only the
     * validation flag, request type and task class differ.
     */
    @Override
    public String unprimeResources(ResourcePrimingSpec unprimingSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {

        try {
            checkInit();
            logger.debug("unprimeResources() invoked with spec: {}",
                    unprimingSpec);
            // True selects unpriming rules for the shared ResourcePrimingSpec type.
            ProviderInputValidator.validate(unprimingSpec, true /*unprime*/);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("unprimeResources", RequestType.UNPRIME);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("unprimeResources() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            UnprimeResourcesTask unprimeTask =
                    new UnprimeResourcesTask(request, unprimingSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, unprimeTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to unprimeResources", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Starts a PROVISION request running a ProvisionClonesTask for the spec and returns its ID;
     * like priming, it relies only on the base-class checkInit.
     */
    @Override
    public String provisionClones(CloneProvisioningSpec provisionSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("provisionClones() invoked with spec: {}", provisionSpec);
            ProviderInputValidator.validate(provisionSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("provisionClones", RequestType.PROVISION);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("provisionClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ProvisionClonesTask provisionTask =
                    new ProvisionClonesTask(request, provisionSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, provisionTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to provisionClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * The power methods share ClonesPowerOperationTask and differ only in RequestType and
     * ClonePowerOperationType. powerOn, powerOff, shutdown and restart call checkInitialized, so
     * they also require this engine's flag, while resetClones, using the same task, calls only
     * checkInit.
     */
    @Override
    public String powerOnClones(ClonePowerSpec powerSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            // Throws a CPException when serviceInited is false, for example before initialize or
            // after teardown; the catch below converts it like any other failure.
            checkInitialized();
            logger.debug("powerOnClones() invoked with spec: {}", powerSpec);
            ProviderInputValidator.validate(powerSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("powerOnClones", RequestType.POWERON);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("powerOnClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ClonesPowerOperationTask powerOpTask =
                    new ClonesPowerOperationTask(request, powerSpec,
                                                 ClonePowerOperationType.POWERON);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, powerOpTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to powerOnClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Same path as powerOnClones, with POWEROFF as both the request type and the operation type.
     */
    @Override
    public String powerOffClones(ClonePowerSpec powerSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInitialized();
            logger.debug("powerOffClones() invoked with spec: {}", powerSpec);
            ProviderInputValidator.validate(powerSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("powerOffClones", RequestType.POWEROFF);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("powerOffClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ClonesPowerOperationTask powerOpTask =
                    new ClonesPowerOperationTask(request, powerSpec,
                                                 ClonePowerOperationType.POWEROFF);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, powerOpTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to powerOffClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Same path with SHUTDOWN; the request is created under the name "shutDownClones", so request
     * records carry that spelling rather than the method name.
     */
    @Override
    public String shutdownClones(ClonePowerSpec powerSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInitialized();
            logger.debug("shutdownClones() invoked with spec: {}", powerSpec);
            ProviderInputValidator.validate(powerSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("shutDownClones", RequestType.SHUTDOWN);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("shutdownClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ClonesPowerOperationTask powerOpTask =
                    new ClonesPowerOperationTask(request, powerSpec,
                                                 ClonePowerOperationType.SHUTDOWN);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, powerOpTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to shutdownClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * The RESTART request type is paired with the REBOOT operation type, so the task receives
     * REBOOT even though the request is recorded as RESTART.
     */
    @Override
    public String restartClones(ClonePowerSpec powerSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInitialized();
            logger.debug("restartClones() invoked with spec: {}", powerSpec);
            ProviderInputValidator.validate(powerSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("restartClones", RequestType.RESTART);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("restartClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ClonesPowerOperationTask powerOpTask =
                    new ClonesPowerOperationTask(request,
                                                 powerSpec,
                                                 ClonePowerOperationType.REBOOT);
            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, powerOpTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to restartClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Unlike the other power methods, this one calls only checkInit and so does not test
     * serviceInited; it pairs the RESET request type with the RESET operation type.
     */
    @Override
    public String resetClones(ClonePowerSpec powerSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("resetClones() invoked with spec: {}", powerSpec);
            ProviderInputValidator.validate(powerSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("resetClones", RequestType.RESET);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("resetClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ClonesPowerOperationTask powerOpTask =
                    new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.RESET);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, powerOpTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to resetClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Starts a DELETE request running a DeleteClonesTask for the validated spec and returns its
     * ID.
     */
    @Override
    public String deleteClones(CloneDeleteSpec deleteSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("deleteClones() invoked with spec: {}", deleteSpec);
            ProviderInputValidator.validate(deleteSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("deleteClones", RequestType.DELETE);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("deleteClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            DeleteClonesTask deleteClonesTask =
                    new DeleteClonesTask(request, deleteSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, deleteClonesTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to deleteClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Starts a FINALIZE request running a FinalizeClonesTask for the validated spec and returns
     * its ID.
     */
    @Override
    public String finalizeClones(CloneFinalizeSpec finalizeSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("finalizeClones() invoked with spec: {}", finalizeSpec);
            ProviderInputValidator.validate(finalizeSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("finalizeClones", RequestType.FINALIZE);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("finalizeClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            FinalizeClonesTask finalizeClonesTask =
                    new FinalizeClonesTask(request, finalizeSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, finalizeClonesTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to finalizeClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Starts a REFRESH request running a RefreshClonesTask for the validated spec and returns its
     * ID.
     */
    @Override
    public String refreshClones(CloneRefreshSpec refreshSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("refreshClones() invoked with spec: {}", refreshSpec);
            ProviderInputValidator.validate(refreshSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("refreshClones", RequestType.REFRESH);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("refreshClones() invoked.  Assigned RequestID: "
                    + request.getRequestId());

            RefreshClonesTask refreshClonesTask =
                    new RefreshClonesTask(request, refreshSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, refreshClonesTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to refreshClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Starts a RESYNC request running a ResyncClonesTask for the validated spec and returns its
     * ID.
     */
    @Override
    public String resyncClones(CloneResyncSpec resyncSpec,
            RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            logger.debug("resyncClones() invoked with spec: {}", resyncSpec);
            ProviderInputValidator.validate(resyncSpec);

            // Create a request and task
            Request request = RequestManager.getInstance().
                    createNewRequest("resyncClones", RequestType.RESYNC);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("resyncClones() invoked.  Assigned RequestID: {}",
                    request.getRequestId());

            ResyncClonesTask resyncTask =
                    new ResyncClonesTask(request, resyncSpec);

            // Run the request, and return
            RequestManager.getInstance().runRequest(
                    request, resyncTask, rpListener);

            return request.getRequestId();
        }
        catch (Exception exp) {
            logger.error("Failed to resyncClones", exp);
            throw FaultUtil.toCPFault(exp);
        }
    }

    /**
     * Runs under the shared lock and returns at once if the engine is not initialized, so a second
     * call does nothing. Provider connections are shut down in every initialized case, while the
     * base-class shared objects are released only when ClonePrepVcServiceImpl reports it is not
     * initialized.
     */
    @Override
    public void teardown() {
        logger.debug("Common Provisioning Engine: teardown() invoked.");
        synchronized (lock) {
            if (!serviceInited) {
                logger.debug("Common Provisioning Engine is not initialized.");
                return;
            }

            // Comes before the shared-object decision, so provider connections close even when the
            // shared objects are kept for ClonePrepVcService.
            ProviderConnectionFactory.shutdown();

            // Tear down shared objects only if ClonePrepVcService is not initialized
            if (ClonePrepVcServiceImpl.isInitialized()) {
                logger.debug("ClonePrepVcService is initialized. Skipping teardown of shared objects.");

            }
            else {
                super.teardown();
                logger.info("Common Provisioning Engine: teardown complete.");
            }

            // Cleared in both branches, so a later initialize runs super.initialize again even
            // when the shared objects were left in place.
            serviceInited = false;
        }
    }

    /**
     * Removes one provider's registration without checking serviceInited, so it can run before
     * initialize or after teardown. Validation runs outside the lock and its fault propagates
     * without wrapping; only the unregistration itself is serialized with initialize and teardown.
     */
    @Override
    public void shutdownProvider(ProviderConfig.ProviderConnectionSpec providerConnectionSpec)
            throws ClonePrepInvalidParamFault {
        logger.debug("Common Provisioning Engine: shutdownProvider() invoked.");
        logger.debug("shutdownProvider() invoked with spec: {}", providerConnectionSpec);
        // Make sure that all parameters have valid values
        ProviderInputValidator.validate(providerConnectionSpec);
        logger.debug("Attempting to shutdown Service Provider {}.", providerConnectionSpec.providerConnId);
        synchronized (lock) {
            ProviderConnectionFactory.unregisterProvider(providerConnectionSpec);
        }
        logger.info("Common Provisioning Engine: shutdownProvider complete.");
    }

    /**
     * Check whether the CommonProvisioning service is initialized or not
     *
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        // Reads the volatile flag without the lock, so the answer can be out of date by the time
        // the caller acts on it if initialize or teardown runs concurrently.
        return serviceInited;
    }

    /**
     * throw exception if service is not initialized
     * @throws CPException
     */
    private void checkInitialized() throws CPException {
        // The base-class checkInit runs first, so its failure takes priority; only after it passes
        // is this engine's own flag consulted.
        logger.trace("Check whether CommonProvisioning Service is initialized.");
        checkInit();
        if (!isInitialized()) {
            throw new CPException("CommonProvisioning Service is not initialized yet.");
        }
    }
}
