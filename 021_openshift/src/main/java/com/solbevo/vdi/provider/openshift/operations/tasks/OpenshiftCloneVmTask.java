/*
 * Clones a KubeVirt VirtualMachine by creating a VirtualMachineClone object, waiting for it to
 * report Ready, then patching the new VM's compute sizing, vTPM device, networks and run strategy,
 * and recording IT-VM snapshot names. The constructor fixes an ordered list of steps, with some
 * steps included only when the clone spec asks for them, and getCallable runs that list as one
 * composite task. The steps share this task's fields: the per-task clone object name, the isItVm
 * flag that the first step sets and the last step reads, and a map passed in by the caller that
 * other clone tasks share.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.custom.CPUTopology;
import com.solbevo.vdi.provider.openshift.model.custom.Patch;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Devices;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Interface;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Memory;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Network;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineSpec;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.Condition;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineClone;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineCloneSpec;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Each instance handles one clone request; its inner subtasks are non-static, so they read the
 * request data and flags held on this instance.
 */
public class OpenshiftCloneVmTask extends OpenshiftTask {
   private static final Logger log = Logger.getLogger(OpenshiftCloneVmTask.class);

   /**
    * Step names for the composite task; every constant reports the same prefix, so all step names
    * of this task share it.
    */
   private enum Step implements SubtaskName {
      CREATEVMCLONE, CHECKVMCLONECREATED, UPDATESPEC, TOGGLEVTPM, UPDATENETWORKS, SETITVMSNAPSHOTNAME;

      @Override
      public String prefix() {
         return "clonevm";
      }
   }

   /**
    * Set only by the create step when the golden image names an explicit snapshot, and read by the
    * final record step, so the create step must run before it.
    */
   private boolean isItVm = false;
   /**
    * The first VM spec's networks, used only to copy MAC addresses onto the new NICs by list
    * position.
    */
   private final List<NetworkSpec> sourceNetworks;
   /**
    * Holds the target sizing, attributes, networks and golden image; whether its optional parts
    * are null decides which steps exist.
    */
   private final CloneSpec cloneSpec;
   /**
    * Per-task name of the VirtualMachineClone object; the create step writes it and the check step
    * polls it.
    */
   private final String vmCloneObjectName;
   private final boolean useGoldenImageNetworks;
   private final List<TaskStep<?>> taskSteps;

   private final OpenshiftCreateVmCloneObjectSubtask cloneObjectSubtask;
   private final OpenshiftCheckVmCloneCreatedSubtask checkVmCloneCreatedSubtask;
   private final OpenshiftUpdateSpecSubtask updateSpecSubtask;
   private final OpenshiftToggleVtpmSubtask toggleVtpmSubtask;
   private final OpenshiftUpdateNetworksSubtask updateNetworksSubtask;
   private final OpenshiftRecordItVmSnapshotNameSubtask recordItVmSnapshotNameSubtask;
   /**
    * Shared across tasks and keyed by VM name; the value is the snapshot to clone from, and an
    * empty string marks a VM cloned from an explicit snapshot whose own snapshot name is not known
    * yet.
    */
   private final ConcurrentHashMap<String, String> itVmSnapshotNameMap;

   public OpenshiftCloneVmTask(CloneVmRequest request, OpenshiftVmApi vmApi,
         ConcurrentHashMap<String, String> itVmSnapshotNameMap) {
      super(request, vmApi, OpenshiftCloneVmTask.class.getSimpleName());

      this.cloneSpec = request.getCloneSpec();
      // get(0) throws on an empty VM spec list, so construction fails for a request without VM
      // specs.
      this.sourceNetworks = request.getVmSpecs().get(0).getNetworkSpecs();
      // The random suffix keeps clone object names distinct when the same VM name is cloned again,
      // for example "vm1-clone-" followed by a fresh UUID.
      this.vmCloneObjectName = vmName + "-clone-" + UUID.randomUUID();
      this.useGoldenImageNetworks = request.isUseGoldenImageNetwork();
      this.itVmSnapshotNameMap = itVmSnapshotNameMap;
      cloneObjectSubtask = new OpenshiftCreateVmCloneObjectSubtask();
      checkVmCloneCreatedSubtask = new OpenshiftCheckVmCloneCreatedSubtask();
      updateSpecSubtask = new OpenshiftUpdateSpecSubtask();
      toggleVtpmSubtask = new OpenshiftToggleVtpmSubtask();
      updateNetworksSubtask = new OpenshiftUpdateNetworksSubtask();
      recordItVmSnapshotNameSubtask = new OpenshiftRecordItVmSnapshotNameSubtask();
      // Must run after all subtask fields are assigned, because the steps capture those
      // references; a null reference here would become a step with no callable.
      taskSteps = List.copyOf(buildTaskSteps());
   }

   /**
    * Step order is create, wait for Ready, then the optional spec, vTPM and network patches, and
    * the record step last. Only the wait step has a retry policy; the others fail the task on
    * their first error.
    */
   private List<TaskStep<?>> buildTaskSteps() {
      List<TaskStep<?>> steps = new ArrayList<>(List.of(
            TaskStep.of(Step.CREATEVMCLONE.getName(), cloneObjectSubtask)
                  .retryPolicy(RetryPolicy.noRetry()).build(),
            TaskStep.of(Step.CHECKVMCLONECREATED.getName(),
                  checkVmCloneCreatedSubtask)
                  .retryPolicy(OpenshiftCheckVmCloneCreatedSubtask.getRetryPolicy()).build()));
      // Sizing patches are sent only when a compute profile is supplied, so without one the clone
      // keeps the parent's CPU and memory settings.
      if (cloneSpec.getComputeProfileSpec() != null) {
         steps.add(TaskStep.of(Step.UPDATESPEC.getName(), updateSpecSubtask)
               .retryPolicy(RetryPolicy.noRetry()).build());
      }
      // The vTPM step is added only when VM attributes are present, and its execute reads them
      // without a null check.
      if (cloneSpec.getVmAttributesSpec() != null) {
         steps.add(TaskStep.of(Step.TOGGLEVTPM.getName(), toggleVtpmSubtask)
               .retryPolicy(RetryPolicy.noRetry()).build());
      }
      // When golden image networks are used, the clone keeps the parent's interfaces and networks
      // unchanged.
      if (!useGoldenImageNetworks) {
         steps.add(TaskStep.of(Step.UPDATENETWORKS.getName(), updateNetworksSubtask)
               .retryPolicy(RetryPolicy.noRetry()).build());
      }
      // Added unconditionally; it does nothing unless the create step set isItVm.
      steps.add(TaskStep.of(Step.SETITVMSNAPSHOTNAME.getName(), recordItVmSnapshotNameSubtask)
            .retryPolicy(RetryPolicy.noRetry()).build());

      return steps;
   }

   /**
    * Chooses what to clone from, then submits one VirtualMachineClone that names that source and
    * the target VM name.
    */
   private class OpenshiftCreateVmCloneObjectSubtask implements TaskCallable<VmOpsResponse> {
      @Override
      public VmOpsResponse execute(TaskContext context) throws Exception {
         String taskId = context.getTaskId();
         String parentVmName = cloneSpec.getGoldenImageSpec().getName();
         String targetVmName = vmName;

         log.debug("{} task id {} clone request for vm [ns: {}] {} from parent vm {}", logPrefix, taskId, namespace,
               targetVmName, parentVmName);

         // Get the snapshot name to clone from
         String sourceName = parentVmName;
         // The source is chosen in priority order: an explicit snapshot in the golden image spec,
         // then a name recorded in the shared map, then a search of the parent's snapshots.
         if (cloneSpec.getGoldenImageSpec().getSnapshotSpec() != null) {
            SnapshotSpec snapshotSpec = cloneSpec.getGoldenImageSpec().getSnapshotSpec();
            sourceName = snapshotSpec.getName();
            log.debug("Task id {} cloning from snapshot {} of parent vm [ns: {}] {}", taskId, sourceName, namespace,
                  parentVmName);

            // Only this branch marks the new VM as an IT VM; the other two branches leave the flag
            // false.
            isItVm = true;
         } else if (itVmSnapshotNameMap.containsKey(parentVmName)) {
            // A key can be present with an empty value, written by the record step for an IT VM,
            // so presence alone does not guarantee a usable name.
            sourceName = itVmSnapshotNameMap.get(parentVmName);
            // An IT VM parent whose snapshot name was never filled in cannot be cloned, so the
            // task fails instead of cloning the live VM.
            if (sourceName == null || sourceName.isEmpty()) {
               throw failTask(ProviderErrorType.INVALID_STATE, log,
                     "Task id %s parent vm [ns: %s] %s is an IT VM but has no snapshot name recorded", taskId,
                     namespace, parentVmName);
            }
            log.debug("Task id {} using snapshot {} of IT VM [ns: {}] {} for cloning vm {}", taskId, sourceName,
                  namespace, parentVmName, vmName);
         } else {
            log.debug("Task id {} finding first snapshot for vm [ns: {}] {}", taskId, namespace, parentVmName);

            try {
               // The first snapshot in list order whose name starts with the base-snapshot prefix
               // is used; snapshots with other names are skipped.
               List<String> allSnapshots = getAllSnapshotsForVm(taskId, parentVmName);
               if (!allSnapshots.isEmpty()) {
                  for (String snapshotName : allSnapshots) {
                     if (!snapshotName.startsWith("horizon-base-snapshot")) {
                        continue;
                     }

                     sourceName = snapshotName;
                     log.debug("Task id {} found first snapshot {} for vm [ns: {}] {}",
                           taskId, sourceName, namespace, parentVmName);
                     // putIfAbsent caches the result so later clones of this parent take the map
                     // branch; if another task stored a name first, that stored value stays in the
                     // map while this task still uses its own.
                     itVmSnapshotNameMap.putIfAbsent(parentVmName, sourceName);

                     break;
                  }
               }

               // sourceName still equals the parent name only when no snapshot matched, including
               // when the list is empty, so the task fails rather than cloning from the parent VM
               // itself.
               if (sourceName.equals(parentVmName)) {
                  throw failTask(ProviderErrorType.RESOURCE_NOT_FOUND, log,
                        "Task id %s could not find a snapshot for vm [ns: %s] %s to clone from", taskId,
                        namespace, parentVmName);
               }
            } catch (Exception e) {
               // Any exception raised while searching, including a failed listing call, is
               // reported as RESOURCE_NOT_FOUND with its message.
               throw failTask(ProviderErrorType.RESOURCE_NOT_FOUND, log,
                     "Task id %s could not get first snapshot for vm [ns: %s] %s: %s", taskId, namespace,
                     parentVmName, e.getMessage());
            }
         }
         // Now create the clone object (vm clone instance)
         try {
            log.debug("Task id {} creating vm clone object [ns: {}] {} for parent vm {}", taskId,
                  namespace, vmCloneObjectName, parentVmName);
            // The source is a snapshot whenever its name differs from the parent name, which
            // covers all three branches above, since each either picks a snapshot or fails.
            VirtualMachineClone vmClone = buildVmCloneObject(sourceName, !Objects.equals(sourceName, parentVmName));

            // Create the object
            Response<VirtualMachineClone> vmCloneResponse = vmApi.createVirtualMachineClone(namespace, vmClone)
                  .execute();
            int code = vmCloneResponse.code();
            // This step has no retry policy, so a rejected response code ends the whole task.
            if (!checkOperationOkCreatedAccepted(code)) {
               throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                     "Task id %s failed to create vm clone object [ns: %s] %s for parent vm %s: %s", taskId,
                     namespace, vmCloneObjectName, parentVmName,
                     getCodeOrStatusError(vmCloneResponse.errorBody(), code));
            }

            log.debug("Task id {} created vm clone object [ns: {}] {} for parent vm {}", taskId, namespace,
                  vmCloneObjectName, parentVmName);
         } catch (ProviderException pe) {
            // Rethrown as-is so the error type set above is kept instead of being turned into
            // INTERNAL_ERROR below.
            throw pe;
         } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                  "Task id %s failed creating vm clone object for vm [ns: %s] %s: %s", taskId, namespace,
                  vmName, e.getMessage());
         }

         return new VmOpsResponse(OperationStatus.SUCCEEDED);
      }

      /**
       * Builds the clone object in memory without sending it; the source kind follows isSnapshot
       * and the target is always a VirtualMachine named vmName.
       */
      private VirtualMachineClone buildVmCloneObject(String sourceName, boolean isSnapshot) {
         VirtualMachineClone clone = new VirtualMachineClone();
         clone.setKind("VirtualMachineClone");
         clone.setApiVersion("clone.kubevirt.io/v1beta1");

         ObjectMeta objectMeta = new ObjectMeta();
         // The check step looks the object up by this name in this namespace, so both must match
         // what is set here.
         objectMeta.setName(vmCloneObjectName);
         objectMeta.setNamespace(namespace);
         clone.setMetadata(objectMeta);

         VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();

         TypedLocalObjectReference sourceRef = new TypedLocalObjectReference();
         sourceRef.setName(sourceName);
         sourceRef.setKind(isSnapshot ? "VirtualMachineSnapshot" : "VirtualMachine");
         sourceRef.setApiGroup("kubevirt.io");
         spec.setSource(sourceRef);

         TypedLocalObjectReference targetRef = new TypedLocalObjectReference();
         targetRef.setName(vmName);
         targetRef.setKind("VirtualMachine");
         targetRef.setApiGroup("kubevirt.io");
         spec.setTarget(targetRef);

         clone.setSpec(spec);

         return clone;
      }

   }

   /**
    * Polls the clone object once per run and succeeds as soon as any condition has type Ready with
    * status True.
    */
   private class OpenshiftCheckVmCloneCreatedSubtask implements TaskCallable<CreateVmResourceResponse> {
      /**
       * With 20 retries at 30 seconds apart, the wait covers roughly 20 × 30 s = 600 s, ten
       * minutes, before the task gives up.
       */
      private static final int MAX_RETRIES = 20;
      private static final Duration RETRY_DELAY = Duration.ofSeconds(30);

      public static RetryPolicy getRetryPolicy() {
         return RetryPolicy.fixedDelay(MAX_RETRIES, RETRY_DELAY);
      }

      @Override
      public CreateVmResourceResponse execute(TaskContext context) throws Exception {
         String taskId = context.getTaskId();
         log.trace("{} task id {} checking for vm clone object [ns: {}] {} to be created", logPrefix, taskId,
               namespace, vmCloneObjectName);

         try {
            Response<VirtualMachineClone> vmCloneResponse = vmApi
                  .getVirtualMachineClone(namespace, vmCloneObjectName)
                  .execute();
            // An unsuccessful response, such as the object not yet being visible, falls through to
            // the not-ready failure below and is retried like any other not-ready result.
            if (vmCloneResponse.isSuccessful()) {
               VirtualMachineClone clone = vmCloneResponse.body();
               if (clone != null && clone.getStatus() != null && clone.getStatus().getConditions() != null) {
                  for (Condition condition : clone.getStatus().getConditions()) {
                     // A condition with a null type or status throws here, and the catch below
                     // reports that as INTERNAL_ERROR.
                     if (condition.getType().equals("Ready") && condition.getStatus().equals("True")) {
                        log.debug("Task id {} vm clone [ns: {}] {} for vm {} successfully created", taskId,
                              namespace,
                              vmCloneObjectName, vmName);
                        return succeedTask();
                     }
                  }
               }
            }
         } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                  "Task id %s failed checking vm clone object [ns: %s] %s creation for vm %s: %s", taskId,
                  namespace, vmCloneObjectName, vmName, e.getMessage());
         }

         // Reached when the object exists but is not Ready; the retry policy decides whether this
         // step runs again.
         throw failTask(ProviderErrorType.OPERATION_TIMEOUT, log,
               "Task id %s vm clone object [ns: %s] %s for vm %s not ready yet", taskId, namespace,
               vmCloneObjectName, vmName);
      }

   }

   /**
    * Reads the cloned VM and sends one JSON Patch that removes instance type, preference and the
    * golden-image label, sets CPU and memory, and possibly sets the run strategy.
    */
   private class OpenshiftUpdateSpecSubtask implements TaskCallable<CreateVmResourceResponse> {
      /**
       * Remove operations come first in the list, so JSON Patch applies them before the CPU and
       * memory adds that follow.
       */
      private List<Patch> getPatchesForRemItPrefAndAddSpec(VirtualMachineSpec vmSpec) {
         List<Patch> patches = new ArrayList<>();

         // Remove the instance type and preference
         if (vmSpec.getInstancetype() != null) {
            Patch patch = new Patch();
            patch.setOp(Patch.PatchType.remove);
            patch.setPath("/spec/instancetype");
            patches.add(patch);
         }
         if (vmSpec.getPreference() != null) {
            Patch patch = new Patch();
            patch.setOp(Patch.PatchType.remove);
            patch.setPath("/spec/preference");
            patches.add(patch);
         }

         // Set the specs
         ComputeProfileSpec computeParams = cloneSpec.getComputeProfileSpec();
         Patch cpuPatch = new Patch();
         // Under JSON Patch, add on a member that already exists replaces its value, so this works
         // whether or not the clone already has a cpu block.
         cpuPatch.setOp(Patch.PatchType.add);
         cpuPatch.setPath("/spec/template/spec/domain/cpu");
         CPUTopology cpuTopology = new CPUTopology();
         // Cores default to 1 when not positive, and sockets are the CPU count divided by cores.
         // For example, 8 CPUs with 4 cores per socket gives 2 sockets, and 0 CPUs with 0 cores
         // gives 1 socket of 1 core. Cores that do not divide the CPU count give 1 socket holding
         // every CPU, so 6 CPUs with 4 cores per socket gives 1 socket of 6 cores.
         int numCPU = computeParams.getNumCPU() > 0 ? computeParams.getNumCPU() : 1;
         int cores = computeParams.getCoresPerSocket() > 0 ? computeParams.getCoresPerSocket() : 1;
         cpuTopology.setCores(numCPU % cores == 0 ? cores : numCPU);
         cpuTopology.setSockets(numCPU / cpuTopology.getCores());
         // Threads per core are copied unchanged, with no default applied, unlike CPUs and cores.
         cpuTopology.setThreads(computeParams.getThreadsPerCore());
         cpuPatch.setValue(cpuTopology);
         patches.add(cpuPatch);

         Patch memoryPatch = new Patch();
         memoryPatch.setOp(Patch.PatchType.add);
         memoryPatch.setPath("/spec/template/spec/domain/memory");
         Memory memory = new Memory();
         // The MB value is sent as-is with an Mi suffix; for example 4096 becomes "4096Mi".
         memory.setGuest(computeParams.getMemoryInMB() + "Mi");
         memoryPatch.setValue(memory);
         patches.add(memoryPatch);

         return patches;
      }

      /**
       * Returns null when the run strategy is already Always, leaving it unchanged; any other
       * value, including none, becomes Manual, so "Halted" becomes "Manual".
       */
      private Patch getRunStrategyPatch(VirtualMachineSpec vmSpec) {
         String curRunStrategy = vmSpec.getRunStrategy();
         if (curRunStrategy != null && curRunStrategy.equals("Always")) {
            return null;
         }

         Patch runStrategyPatch = new Patch();
         runStrategyPatch.setOp(Patch.PatchType.add);
         runStrategyPatch.setPath("/spec/runStrategy");
         runStrategyPatch.setValue("Manual");

         return runStrategyPatch;
      }

      @Override
      public CreateVmResourceResponse execute(TaskContext context) throws Exception {
         String taskId = context.getTaskId();
         log.debug("{} task id {} updating vm clone spec for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

         try {
            Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
            // When the VM cannot be read, no patch is sent and the step fails.
            if (vmResponse.isSuccessful() && vmResponse.body() != null) {
               VirtualMachine vm = vmResponse.body();

               // The CPU and memory adds need the domain object to exist, because JSON Patch add
               // cannot create missing parent objects.
               if (vm.getSpec() == null || vm.getSpec().getTemplate() == null || vm.getSpec().getTemplate().getSpec() == null
                     || vm.getSpec().getTemplate().getSpec().getDomain() == null) {
                  throw failTask(ProviderErrorType.INVALID_STATE, log,
                        "Task id %s spec for vm [ns: %s] %s is incomplete or corrupt", taskId, namespace, vmName);
               }

               VirtualMachineSpec vmSpec = vm.getSpec();
               List<Patch> patches = getPatchesForRemItPrefAndAddSpec(vmSpec);

               Patch runStrategyPatch = getRunStrategyPatch(vmSpec);
               if (runStrategyPatch != null) {
                  patches.add(runStrategyPatch);
               }

               // Get rid of the golden image label
               Map<String, String> labels = vm.getMetadata().getLabels();
               // The label key has no slash or tilde, so it can be used in the JSON Pointer path
               // without escaping. A VM with null metadata throws before this check and is
               // reported as INTERNAL_ERROR.
               if (labels != null && labels.containsKey("horizon-golden-image")) {
                  Patch labelPatch = new Patch();
                  labelPatch.setOp(Patch.PatchType.remove);
                  labelPatch.setPath("/metadata/labels/horizon-golden-image");
                  patches.add(labelPatch);
               }

               // Apply the patches
               Response<VirtualMachine> patchResponse = vmApi.patchVirtualMachine(namespace, vmName, patches)
                     .execute();
               if (!patchResponse.isSuccessful()) {
                  throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                        "Task id %s could not patch vm [ns: %s] %s after clone: %s", taskId, namespace,
                        vmName, getCodeOrStatusError(patchResponse.errorBody(), patchResponse.code()));
               }

               log.debug("Task id {} updated vm clone spec for vm [ns: {}] {}", taskId, namespace,
                     vmName);
            } else {
               // A 404 is reported as RESOURCE_NOT_FOUND; any other failed status, or a successful
               // response with no body, is reported as RESOURCE_UNAVAILABLE.
               throw failTask(vmResponse.code() == 404 ? ProviderErrorType.RESOURCE_NOT_FOUND
                     : ProviderErrorType.RESOURCE_UNAVAILABLE, log,
                     "Task id %s could not get vm [ns: %s] %s to update spec: %s", taskId, namespace,
                     vmName, getCodeOrStatusError(vmResponse.errorBody(), vmResponse.code()));
            }
         } catch (ProviderException pe) {
            throw pe;
         } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                  "Task id %s failed updating vm clone spec for vm [ns: %s] %s: %s", taskId, namespace,
                  vmName, e.getMessage());
         }

         return succeedTask();
      }
   }

   /**
    * Compares the requested vTPM state with the cloned VM's current state and sends a request only
    * when the two differ.
    */
   private class OpenshiftToggleVtpmSubtask implements TaskCallable<CreateVmResourceResponse> {
      @Override
      public CreateVmResourceResponse execute(TaskContext context) throws Exception {
         String taskId = context.getTaskId();
         boolean enableVtpm = cloneSpec.getVmAttributesSpec().isVTpmEnabled();
         log.debug("{} task id {} toggling vTPM for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

         try {
            VirtualMachine vm = getVmOrThrow(taskId);
            // The VM reads as enabled when its domain devices contain a tpm entry. A VM whose
            // template, spec or domain is missing throws here and is reported as INTERNAL_ERROR.
            boolean currentEnabled = isVtpmEnabled(vm);

            // Skipping the no-op case also keeps disableVtpm from removing a tpm path that is
            // absent, which a JSON Patch remove would reject.
            if (currentEnabled == enableVtpm) {
               log.debug("Task id {} vTPM for vm [ns: {}] {} is already {}abled", taskId, namespace,
                     vmName, enableVtpm ? "en" : "dis");
               return succeedTask();
            }

            applyVtpmChange(taskId, enableVtpm);
            log.debug("Task id {} vTPM {}able request for vm [ns: {}] {} successful", taskId,
                  enableVtpm ? "en" : "dis", namespace, vmName);
            return succeedTask();
         } catch (ProviderException pe) {
            throw pe;
         } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                  "Task id %s failed toggling vTPM for vm [ns: %s] %s: %s", taskId, namespace, vmName,
                  e.getMessage());
         }
      }

      private VirtualMachine getVmOrThrow(String taskId) throws Exception {
         Response<VirtualMachine> vmResponse = vmApi
               .getVirtualMachine(namespace, vmName).execute();
         if (!vmResponse.isSuccessful() || vmResponse.body() == null) {
            throw failTask(vmResponse.code() == 404 ? ProviderErrorType.RESOURCE_NOT_FOUND
                  : ProviderErrorType.RESOURCE_UNAVAILABLE, log,
                  "Task id %s could not get vm [ns: %s] %s to toggle vTPM: code %d",
                  taskId, namespace, vmName, vmResponse.code());
         }
         return vmResponse.body();
      }

      private boolean isVtpmEnabled(VirtualMachine vm) {
         Devices devices = vm.getSpec().getTemplate().getSpec().getDomain().getDevices();
         return devices != null && devices.getTpm() != null;
      }

      private void applyVtpmChange(String taskId, boolean enableVtpm) throws Exception {
         // Enabling uses a JSON merge patch, which creates any missing devices object along the
         // path; disabling uses a JSON Patch remove, which deletes only the tpm member.
         Response<VirtualMachine> response = enableVtpm ? enableVtpm() : disableVtpm();
         if (!response.isSuccessful()) {
            throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                  "Task id %s vTPM %sable request for vm [ns: %s] %s failed: code %d", taskId,
                  enableVtpm ? "en" : "dis", namespace, vmName, response.code());
         }
      }

      private Response<VirtualMachine> enableVtpm() throws Exception {
         // An empty tpm object adds the device with no options set and leaves the other device
         // entries as they are, because merge patch merges objects member by member.
         String bodyJson = "{\"spec\":{\"template\":{\"spec\":{\"domain\":{\"devices\":{\"tpm\":{}}}}}}}";
         RequestBody body = RequestBody.create(bodyJson, MediaType.parse("application/merge-patch+json"));

         return vmApi.mergeVirtualMachine(namespace, vmName, body).execute();
      }

      private Response<VirtualMachine> disableVtpm() throws Exception {
         List<Patch> patches = new ArrayList<>();

         Patch patch = new Patch();
         patch.setOp(Patch.PatchType.remove);
         patch.setPath("/spec/template/spec/domain/devices/tpm");
         patches.add(patch);

         return vmApi.patchVirtualMachine(namespace, vmName, patches).execute();
      }
   }

   /**
    * Rebuilds the interface and network lists from the clone spec, keeps the VM's existing pod
    * network, and replaces both lists in one patch.
    */
   private class OpenshiftUpdateNetworksSubtask implements TaskCallable<CreateVmResourceResponse> {
      /**
       * NIC names are numbered from 1 by position in the clone spec, so the third network spec
       * becomes "nic3".
       */
      private static final String NIC_PREFIX = "nic";

      @Override
      public CreateVmResourceResponse execute(TaskContext context) throws Exception {
         String taskId = context.getTaskId();
         log.debug("{} task id {} updating networks for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

         try {
            // A null list throws and is reported as INTERNAL_ERROR; an empty list leaves the VM
            // with only its pod network and interface.
            List<NetworkSpec> networkSpecs = cloneSpec.getNetworkSpecs();

            List<Network> networkPatches = new ArrayList<>();
            List<Interface> interfacesPatches = new ArrayList<>();

            for (int idx = 0; idx < networkSpecs.size(); idx += 1) {
               NetworkSpec netSpec = networkSpecs.get(idx);
               String nicName = NIC_PREFIX + (idx + 1);

               Network network = new Network();
               network.setName(nicName);
               networkPatches.add(network);

               // Each named network is attached through Multus, using the spec's name as the
               // network name.
               Network.MultusNetwork multusNetwork = new Network.MultusNetwork();
               multusNetwork.setNetworkName(netSpec.getName());
               network.setMultus(multusNetwork);

               Interface intf = new Interface();
               intf.setName(nicName);
               // New interfaces carry no boot order, so only the kept pod interface can still hold
               // one.
               intf.setBootOrder(null);
               interfacesPatches.add(intf);

               // Every new interface gets an empty bridge map, so all of them use the same binding
               // with no options.
               intf.setBridge(new HashMap<>());

               // MACs are copied by position, so with 3 clone network specs but 2 source networks,
               // nic1 and nic2 get MACs and nic3 gets none.
               if (sourceNetworks != null && idx < sourceNetworks.size()) {
                  NetworkSpec sourceSpec = sourceNetworks.get(idx);
                  if (sourceSpec != null) {
                     intf.setMacAddress(sourceSpec.getMacAddress());
                  }
               }
            }

            // The pod entries are appended after the new NICs, because the replace patches below
            // drop anything not in these lists.
            addPodNetworkAndInterface(interfacesPatches, networkPatches, taskId);
            List<Patch> patches = buildNetworkPatches(interfacesPatches, networkPatches);
            Response<VirtualMachine> patchResponse = vmApi.patchVirtualMachine(namespace, vmName, patches).execute();
            if (!patchResponse.isSuccessful()) {
               throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                     "Task id %s could not patch networks for vm [ns: %s] %s after clone: %s", taskId, namespace,
                     vmName, getCodeOrStatusError(patchResponse.errorBody(), patchResponse.code()));
            }

            log.debug("Task id {} updated networks for vm [ns: {}] {}", taskId, namespace, vmName);
         } catch (ProviderException pe) {
            throw pe;
         } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                  "Task id %s failed updating networks for vm [ns: %s] %s: %s", taskId, namespace, vmName,
                  e.getMessage());
         }

         return succeedTask();
      }

      /**
       * Both patches replace the whole list, so any interface or network not in the given lists
       * is dropped. The caller adds the pod network and interface to the lists beforehand.
       */
      private List<Patch> buildNetworkPatches(List<Interface> interfaces, List<Network> networks) {
         List<Patch> patches = new ArrayList<>();

         Patch interfacesPatch = new Patch();
         interfacesPatch.setOp(Patch.PatchType.replace);
         interfacesPatch.setPath("/spec/template/spec/domain/devices/interfaces");
         interfacesPatch.setValue(interfaces);
         patches.add(interfacesPatch);

         Patch networksPatch = new Patch();
         networksPatch.setOp(Patch.PatchType.replace);
         networksPatch.setPath("/spec/template/spec/networks");
         networksPatch.setValue(networks);
         patches.add(networksPatch);

         return patches;
      }

      /**
       * Reads the current VM and appends its pod network and the interface of the same name to the
       * given lists; it fails if either is missing.
       */
      private void addPodNetworkAndInterface(List<Interface> interfacesPatches, List<Network> networkPatches, String taskId)
            throws Exception {
         Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
         if (!vmResponse.isSuccessful()) {
            throw failTask(log, "Task id %s could not get vm [ns: %s] %s to update networks: code %d", taskId,
                  namespace, vmName, vmResponse.code());
         }

         Network podNetwork = getPodNetwork(vmResponse.body());
         if (podNetwork == null) {
            throw failTask(log, "Task id %s could not find pod network for vm [ns: %s] %s to update networks", taskId,
                  namespace, vmName);
         }

         Interface podInterface = getPodInterface(vmResponse.body(), podNetwork.getName());
         if (podInterface == null) {
            throw failTask(log, "Task id %s could not find pod interface for vm [ns: %s] %s to update networks",
                  taskId,
                  namespace, vmName);
         }

         // A boot order of zero or less is cleared, while a positive boot order on the pod
         // interface is kept.
         if (podInterface.getBootOrder() != null && podInterface.getBootOrder() <= 0) {
            podInterface.setBootOrder(null);
         }

         networkPatches.add(podNetwork);
         interfacesPatches.add(podInterface);
      }

      /**
       * Returns the first network that has a pod entry; a VM without a networks list throws here
       * and is reported as INTERNAL_ERROR.
       */
      private Network getPodNetwork(VirtualMachine vm) throws Exception {
         for (Network network : vm.getSpec().getTemplate().getSpec().getNetworks()) {
            if (network.getPod() != null) {
               return network;
            }
         }

         return null;
      }

      /**
       * Matches the interface to the pod network by name; an interface with a null name throws on
       * the comparison.
       */
      private Interface getPodInterface(VirtualMachine vm, String podNetworkName) throws Exception {
         for (Interface intf : vm.getSpec().getTemplate()
               .getSpec().getDomain().getDevices().getInterfaces()) {
            if (intf.getName().equals(podNetworkName)) {
               return intf;
            }
         }
         return null;
      }

   }

   /**
    * Marks a VM cloned from an explicit snapshot as an IT VM in the shared map, using an empty
    * value until a snapshot name is known.
    */
   private class OpenshiftRecordItVmSnapshotNameSubtask implements TaskCallable<CreateVmResourceResponse> {
      @Override
      public CreateVmResourceResponse execute(TaskContext context) throws Exception {
         if (isItVm) {
            String taskId = context.getTaskId();
            log.debug("{} task id {} adding IT VM [ns: {}] {} in it vm to snapshot map", logPrefix, taskId,
                  namespace, vmName);

            // putIfAbsent keeps any existing entry. Until a non-empty name replaces the empty
            // string, cloning from this VM fails in the create step.
            itVmSnapshotNameMap.putIfAbsent(vmName, "");
         }

         return succeedTask();
      }
   }

   /**
    * Every step that reports a VM resource returns the target VM name this way.
    */
   private CreateVmResourceResponse succeedTask() {
      return new CreateVmResourceResponse(vmName);
   }

   /**
    * Each call wraps the same fixed step list and the same subtask instances, so isItVm and the
    * other shared fields carry across runs of the returned callable.
    */
   @Override
   public TaskCallable<CompositeResult> getCallable() {
      return buildCompositeCallable(taskSteps);
   }
}
