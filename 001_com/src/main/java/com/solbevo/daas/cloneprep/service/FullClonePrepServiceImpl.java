/*
 * Implements the clone-prep service for full clones. Each supported operation follows the same
 * sequence. It calls checkInit from the parent class and validates the spec. It then asks the
 * RequestManager singleton for a new named Request of a given RequestType, builds a workflow task
 * bound to that request and spec, passes both with the progress listener to runRequest, and
 * returns the request ID. Activate, shutdown, power-off and restart all reuse
 * ClonesPowerOperationTask and differ only in the ClonePowerOperationType they pass. Any exception
 * in the sequence is logged and rethrown through FaultUtil.toCPFault, while operations full clones
 * do not support throw UnsupportedOperationFault directly.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.solbevo.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.solbevo.daas.cloneprep.common.BackgroundJobsConfig;
import com.solbevo.daas.cloneprep.common.BackgroundTask;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.request.RequestManager;
import com.solbevo.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.solbevo.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.solbevo.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.solbevo.daas.cloneprep.workflowengine.ProvisionFullClonesTask;
import com.solbevo.daas.cloneprep.workflowengine.UnprimeCleanupTask;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Unsupported operations throw at once, before any init check or validation, so callers get the
 * same fault whatever state the service is in.
 */
@VmodlOmit
public class FullClonePrepServiceImpl extends ClonePrepVcServiceImpl implements ClonePrepService {

   private static final CPLogger logger = new CPLogger(FullClonePrepServiceImpl.class);

   @Override
   public String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // This throw sits outside any try block, so it reaches the caller as-is rather than through
      // FaultUtil conversion.
      throw new UnsupportedOperationFault("Priming is unsupported for Full Clones");
   }

   @Override
   public String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {

      // perform only clean if unprimeCleanup is set to true
      try {
         // Cleanup runs only when templateSpec is non-null and its unprimeCleanup flag is true. If
         // templateSpec is null, the whole block is skipped without an error, and checkInit and
         // validation are never reached.
         if (unprimingSpec.templateSpec != null && unprimingSpec.templateSpec.unprimeCleanup) {
            checkInit();
            ClonePrepInputValidator.validate(unprimingSpec.templateSpec);
            Request request = RequestManager.getInstance().createNewRequest("unprimeCleanup", RequestType.UNPRIME);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("unprimeCleanup() invoked.  Assigned RequestID: {}", request.getRequestId());

            // The task receives the whole unprimingSpec, not only the templateSpec that was
            // validated above.
            UnprimeCleanupTask unprimeCleanupTask = new UnprimeCleanupTask(request, unprimingSpec);
            RequestManager.getInstance().runRequest(request, unprimeCleanupTask, rpListener);
         }
      } catch (Exception e) {
         logger.error("Failed to run unprimeCleanup", e);
         // Exceptions from checkInit, validation, request creation or runRequest all end here, so
         // the throw below is reached only when the try block completes.
         throw FaultUtil.toCPFault(e);
      }
      // This line is reached both after a cleanup request is started and when cleanup is skipped,
      // so the method has no normal return and the cleanup request ID appears only in the log
      // above.
      throw new UnsupportedOperationFault("Unpriming is unsupported for Full Clones");
   }

   @Override
   public String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Validation comes after checkInit, so an uninitialized service fails before the spec is
         // examined.
         ClonePrepInputValidator.validate(provisionSpec, true);

         // Each method pairs its own request name with a matching RequestType; keep the two
         // aligned when a new operation is copied from this block.
         Request request = RequestManager.getInstance().createNewRequest("provisionFullClones",
               RequestType.PROVISION);
         // Assert.notNull turns a null request into an exception, which the catch converts, so no
         // task is ever built against a null request.
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("provisionClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         ProvisionFullClonesTask provisionTask = new ProvisionFullClonesTask(request, provisionSpec);
         // The listener is passed through unchanged, and the ID is read from the same request
         // object that was handed to runRequest.
         RequestManager.getInstance().runRequest(request, provisionTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Finalize is unsupported for Full Clones");
   }

   @Override
   public String activateClones(CloneActivationSpec activateSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activateSpec);

         Request request = RequestManager.getInstance().createNewRequest("activateFullClones",
               RequestType.ACTIVATE);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("activateClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         // Activation is a power-on. The shutdown, power-off and restart methods below build this
         // same task from the same CloneActivationSpec type, passing SHUTDOWN, POWEROFF and REBOOT
         // instead.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activateSpec,
               ClonePowerOperationType.POWERON);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to activateClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         Request request = RequestManager.getInstance().createNewRequest("shutdownFullClones",
               RequestType.SHUTDOWN);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("shutdownClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         // SHUTDOWN is a different operation type from the POWEROFF used in powerOffClones. The
         // two methods differ only in this value, the request name and the RequestType.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.SHUTDOWN);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to shutdown Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         Request request = RequestManager.getInstance().createNewRequest("powerOffFullClones",
               RequestType.POWEROFF);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("powerOffClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.POWEROFF);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to powerOff Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         Request request = RequestManager.getInstance().createNewRequest("restartFullClones",
               RequestType.RESTART);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("restartClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         // Here the RequestType is RESTART but the operation type is REBOOT, so the two enum names
         // do not match for this operation.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.REBOOT);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to restart Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Resync is unsupported for Full Clones");
   }

   @Override
   public String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(deleteSpec);

         Request request = RequestManager.getInstance().createNewRequest("deleteFullClones", RequestType.DELETE);
         Assert.notNull(request, "Null request returned by RequestManager");
         logger.info("deleteClones() invoked.  Assigned RequestID: {}", request.getRequestId());

         // Deletion has its own task type and spec type, unlike the four power operations, which
         // share one task.
         DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
         RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to deleteClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec) {
      // No checkInit is done here, so limits can be computed before the service is initialized,
      // given only a valid spec.
      logger.trace("getProvisionLimits() invoked with limitsSpec: {}", limitsSpec);
      try {
         ClonePrepInputValidator.validate(limitsSpec);
         // A new calculator is built from the spec on each call, so no state is kept between
         // calls.
         ProvisioningLimitsCalculator provisioningLimitsCalculator = new ProvisioningLimitsCalculator(limitsSpec);
         return provisioningLimitsCalculator.getProvisionLimits();
      } catch (Exception e) {
         // Only the exception message is logged at error level; the stack trace is logged only
         // when debug is enabled.
         logger.error("Failed to compute provision limits for {}: {}", limitsSpec, e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
         }
         // An empty map is the only failure signal, and the exception never reaches the caller. An
         // invalid spec and a calculation error therefore look the same.
         return Collections.emptyMap();
      }
   }

   @Override
   public void disableBackgroundTasks(String tasks) {
      // BackgroundTask.getBackgroundTasks turns the tasks string into a set and defines its
      // accepted format. There is no checkInit or try here, so any exception it throws reaches the
      // caller unconverted.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      // The change applies to the shared BackgroundJobsConfig singleton, not to anything held by
      // this instance.
      config.disableTasks(bckTasks);
   }

   @Override
   public void enableBackgroundTasks(String tasks) {
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      // This mirrors disableBackgroundTasks, using the same parsing and the same singleton.
      config.enableTasks(bckTasks);
   }

   /**
    * Cleanup parents, snapshot, tag and untag are unsupported for full clones and throw at once,
    * like prime, finalize and resync above.
    */
   @Override
   public String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Cleanup parents is unsupported for Full Clones");
   }

   @Override
   public String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Create snapshot is unsupported for Full Clones");
   }

   @Override
   public String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Tag resources is unsupported for Full Clones");
   }

   @Override
   public String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Untag resources is unsupported for Full Clones");
   }
}
