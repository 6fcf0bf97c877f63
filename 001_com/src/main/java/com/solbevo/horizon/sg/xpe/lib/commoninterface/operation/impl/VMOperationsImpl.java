/*
 * Runs VM power, delete, snapshot, category, vTPM and GPU requests against Nutanix services. Each
 * call picks apeServiceImplV2 when isV3 holds for the configured version and apeServiceImplV4
 * otherwise. Every operation wraps the call in a Callable, submits it to the inherited
 * futureManager and returns a TaskInfo built from the future's id, with the base class's
 * onComplete chained via whenCompleteAsync. Lookups block in awaitSyncFutures under timeouts taken
 * from the environment; the other operations return at once. UUID overloads fall back to the
 * name-based form for an empty UUID, and on V3 complete with a task that reports the UUID form as
 * unsupported.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import static com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion.isV3;
import static com.vmware.horizon.sg.clouddriver.model.TaskInfo.Status.ERROR;
import static com.vmware.horizon.sg.clouddriver.model.TaskInfo.Status.SUCCESS;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.NutanixBaseOperations;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileInfo;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;
import com.vmware.vwsa.utils.LogHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
@Getter
public class VMOperationsImpl extends NutanixBaseOperations<VmTask> implements VMOperationInterface {
	
	/**
	 * Target of every service call on the V3 branch; no V3 branch in this class reaches
	 * apeServiceImplV4, though some answer without calling any service.
	 */
	private final ApeServiceImplV2 apeServiceImplV2;
	/**
	 * Serves every call when isV3 is false, including all the ...ByGivenUuid variants and the GPU
	 * and findVirtualMachinesByName calls.
	 */
	private final ApeServiceImplV4 apeServiceImplV4;
	/**
	 * Fixed at construction, so one instance always routes to the same service; isV3 is still
	 * re-evaluated in each method.
	 */
	private final NutanixApiVersion nutanixApiVersion;
	/** Snapshot lookup timeout in seconds (env {@code XPE_SNAPSHOT_CALL_TIMEOUT}, default 15). */
	private static final String SNAPSHOT_CALL_TIMEOUT = System.getenv()
			.getOrDefault("XPE_SNAPSHOT_CALL_TIMEOUT", "15");
	/**
	 * Reads XPE_VM_CALL_TIMEOUT on every call rather than caching it; a non-numeric value makes
	 * Long.parseLong throw NumberFormatException in the calling method before the callable is
	 * submitted, because the argument is evaluated before runWithWorkTimeout is entered.
	 */
	private static long vmCallTimeoutSeconds()
	{
		return Long.parseLong(
				System.getenv().getOrDefault("XPE_VM_CALL_TIMEOUT", "30"));
	}
	/**
	 * Bound used by getVmTaskAsync through orTimeout; the default of 60 seconds is twice the
	 * synchronous lookup default, and the value is parsed the same way on each call.
	 */
	private static long vmAsyncCallTimeoutSeconds()
	{
		return Long.parseLong(
				System.getenv().getOrDefault("XPE_VM_ASYNC_CALL_TIMEOUT", "60"));
	}
	/**
	 * The string is captured once at class initialisation but parsed here on each call, so an
	 * unparsable XPE_SNAPSHOT_CALL_TIMEOUT makes each getSnapshot call throw NumberFormatException
	 * rather than failing class loading.
	 */
	private static long snapshotCallTimeoutSeconds()
	{
		return Long.parseLong(SNAPSHOT_CALL_TIMEOUT);
	}

	/**
	 * futureManager is handed to the base class and is reached below as the inherited
	 * futureManager field that every operation submits to.
	 */
	public VMOperationsImpl(ApeServiceImplV2 apeServiceImplV2, FutureManager futureManager,ApeServiceImplV4 apeServiceImplV4,NutanixApiVersion nutanixApiVersion) {
		super(futureManager);
		this.apeServiceImplV2 = apeServiceImplV2;
		this.apeServiceImplV4 = apeServiceImplV4;
		this.nutanixApiVersion = nutanixApiVersion;
	}

	/**
	 * Passes the computer name as the VM identifier and null for both trailing service arguments.
	 * The method returns right after submission; whatever outcome onComplete records on the
	 * TaskInfo arrives later, on a pool thread.
	 */
	@Override
	public TaskInfo powerOn(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.powerOnVm(vmTemplateNutanix, vmInfo.getComputerName(), null,null):
				() -> apeServiceImplV4.powerOnVm(vmTemplateNutanix, vmInfo.getComputerName(),null,null);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		// whenCompleteAsync without an executor runs the callback on the common ForkJoinPool once
		// the work either returns a VmTask or fails; exactly one of ret and ex is meaningful.
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * ObjectUtils.isEmpty treats both null and "" as absent, sending the call to the name-based
	 * overload. With a UUID on the V3 path no service is contacted: uuidOnlyOnV4 returns normally,
	 * so the work future completes without exception and the failure travels in the task's fields.
	 */
	@Override
	public TaskInfo powerOn(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return powerOn(vmTemplateNutanix, vmInfo);
		}
		// Both lambdas only capture arguments; nothing reaches Nutanix until futureManager invokes
		// the chosen callable.
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.POWER_ON, "Power on")
				: () -> apeServiceImplV4.powerOnVmByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * Delegates with a null requestId, so the customization built below carries no request id.
	 */
	@Override
	public TaskInfo clone(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		return clone(vmTemplateNutanix, vmInfo, null);
	}

	@Override
	public TaskInfo clone(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String requestId) {
		// The customization uses the computer name as its VM id and carries the caller's
		// requestId; it is built before the branch so both services receive the same object.
		final var nutanixVmCustomization = new NutanixVmCustomization();
		nutanixVmCustomization.setVmId(vmInfo.getComputerName());
		nutanixVmCustomization.setRequestId(requestId);
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.cloneVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization):
				() -> apeServiceImplV4.cloneVirtualMachineTaskH8(vmTemplateNutanix,nutanixVmCustomization);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Same submit-and-return pattern as powerOn, passing only the template and computer name.
	 */
	@Override
	public TaskInfo powerOff(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.powerOffVm(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.powerOffVm(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * UUID variant of powerOff; on V3 the result is a POWER_OFF task carrying the unsupported
	 * message.
	 */
	@Override
	public TaskInfo powerOff(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return powerOff(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.POWER_OFF, "Power off")
				: () -> apeServiceImplV4.powerOffVmByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * Requests an ACPI reboot by computer name and returns without waiting for it.
	 */
	@Override
	public TaskInfo restart(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.rebootVmAcpi(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.rebootVmAcpi(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * With a UUID, V3 yields a REBOOT placeholder task and V4 calls rebootVmAcpiByGivenUuid.
	 */
	@Override
	public TaskInfo restart(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return restart(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.REBOOT, "Restart")
				: () -> apeServiceImplV4.rebootVmAcpiByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * ACPI guest shutdown by computer name, asynchronous like powerOff.
	 */
	@Override
	public TaskInfo shutDown(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.shutdownVmAcpi(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.shutdownVmAcpi(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * With a UUID, V3 yields a GUEST_SHUTDOWN placeholder task and V4 calls
	 * shutdownVmAcpiByGivenUuid.
	 */
	@Override
	public TaskInfo shutDown(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return shutDown(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.GUEST_SHUTDOWN, "Shut down")
				: () -> apeServiceImplV4.shutdownVmAcpiByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * Passes null as the third service argument on both branches; completion is reported only
	 * through onComplete.
	 */
	@Override
	public TaskInfo delete(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.deleteVm(vmTemplateNutanix, vmInfo.getComputerName(), null):
				() -> apeServiceImplV4.deleteVm(vmTemplateNutanix, vmInfo.getComputerName(),null);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	@Override
	public TaskInfo delete(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return delete(vmTemplateNutanix, vmInfo);
		}
		// The inline builder produces the same task uuidOnlyOnV4(DELETE_VM, "Delete") would,
		// message text included: "Delete by VM UUID is only supported on the Nutanix V4 API".
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> VmTask.builder()
						.vmOperation(VmTask.VmOperation.DELETE_VM)
						.taskStatus(XpeTask.TaskStatus.COMPLETED)
						.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
						.errorMessage("Delete by VM UUID is only supported on the Nutanix V4 API")
						.build()
				: () -> apeServiceImplV4.deleteVmByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		// These three steps match submitVm exactly.
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Unlike revertSnapshot, no snapshot id is taken from vmInfo; the service receives only the
	 * template and computer name.
	 */
	@Override
	public TaskInfo deleteAllSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> deleteSnapshotTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.deleteSnapshotTask(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.deleteSnapshotTask(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(deleteSnapshotTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * With a UUID, V3 yields a DELETE_SNAPSHOT placeholder task and V4 calls
	 * deleteSnapshotTaskByGivenUuid.
	 */
	@Override
	public TaskInfo deleteAllSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return deleteAllSnapshot(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> deleteSnapshotTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.DELETE_SNAPSHOT, "Delete snapshots")
				: () -> apeServiceImplV4.deleteSnapshotTaskByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(deleteSnapshotTaskCallable);
	}

	/**
	 * Unlike the other operations, the template object itself is not passed: the service gets the
	 * VM's computer name and id plus the template's id and name.
	 */
	@Override
	public TaskInfo addVmToCategory(VmTemplateNutanix vmTemplateNutanix, VmInfo vm) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.addVMToCategory(vm.getComputerName(),vm.getId(), vmTemplateNutanix.getId(), vmTemplateNutanix.getName()):
				() -> apeServiceImplV4.addVMToCategory(vm.getComputerName(),vm.getId(), vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Resets the VM by computer name; no data is copied into the TaskInfo here.
	 */
	@Override
	public TaskInfo resetVm(VmTemplateNutanix vmTemplateNutanix, VmInfo vm) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.resetVm(vmTemplateNutanix, vm.getComputerName()):
				() -> apeServiceImplV4.resetVm(vmTemplateNutanix, vm.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Empty UUID falls back to resetVm; with a UUID, V3 yields a RESET_VM placeholder task.
	 */
	@Override
	public TaskInfo resetVm(VmTemplateNutanix vmTemplateNutanix, VmInfo vm, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return resetVm(vmTemplateNutanix, vm);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.RESET_VM, "Reset")
				: () -> apeServiceImplV4.resetVmByGivenUuid(vmTemplateNutanix, vm.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * Synchronous lookup: the work is submitted with vmCallTimeoutSeconds (30 by default) as its
	 * work timeout, and the method blocks until the callback has filled in the TaskInfo.
	 */
	@Override
	public TaskInfo getVmTask(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.getVirtualMachineByName(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.getVirtualMachineByName(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.runWithWorkTimeout(vmTaskCallable,
				vmCallTimeoutSeconds(), TimeUnit.SECONDS);
		final var taskInfo = new TaskInfo(taskFuture.id());
		// Status, message and data are set before onComplete is called, so onComplete sees either
		// ERROR with the cause text or SUCCESS with the VM from ret.getVirtualMachine().
		final var callbackFuture = taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if(ex != null) {
				taskInfo.setStatus(ERROR);
				taskInfo.setMessage(LogHelper.getCause(ex));
			} else {
				taskInfo.setData(ret.getVirtualMachine());
				taskInfo.setStatus(SUCCESS);
			}
			onComplete(ret, taskInfo, ex);
		});
		// Awaiting the callback future as well as the work means a successful lookup's data and
		// status are written before the TaskInfo is returned; waiting on the work alone could
		// return before the async callback had run.
		awaitSyncFutures(taskFuture.future(), callbackFuture, taskInfo);
		return taskInfo;
	}

	/**
	 * On V3 the placeholder task completes without exception, so the callback takes its else
	 * branch before onComplete sees the task.
	 */
	@Override
	public TaskInfo getVmTask(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return getVmTask(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.GET_VM, "Get VM")
				: () -> apeServiceImplV4.getVirtualMachineByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		final var taskFuture = futureManager.runWithWorkTimeout(vmTaskCallable,
				vmCallTimeoutSeconds(), TimeUnit.SECONDS);
		final var taskInfo = new TaskInfo(taskFuture.id());
		final var callbackFuture = taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if(ex != null) {
				taskInfo.setStatus(ERROR);
				taskInfo.setMessage(LogHelper.getCause(ex));
			} else {
				taskInfo.setData(ret.getVirtualMachine());
				taskInfo.setStatus(SUCCESS);
			}
			onComplete(ret, taskInfo, ex);
		});
		awaitSyncFutures(taskFuture.future(), callbackFuture, taskInfo);
		return taskInfo;
	}

	/**
	 * Synchronous search bounded by vmCallTimeoutSeconds; trackedVmUuid and ignoreCategory go
	 * unchanged to the V4 search. V3 builds its placeholder inline with a message naming
	 * findVmsByName, since uuidOnlyOnV4 would append "by VM UUID".
	 */
	@Override
	public TaskInfo findVmsByName(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String trackedVmUuid, boolean ignoreCategory) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> VmTask.builder()
						.vmOperation(VmTask.VmOperation.FIND_VMS_BY_NAME)
						.taskStatus(XpeTask.TaskStatus.COMPLETED)
						.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
						.errorMessage("findVmsByName is only supported on the Nutanix V4 API")
						.build()
				: () -> apeServiceImplV4.findVirtualMachinesByName(vmTemplateNutanix, vmInfo.getComputerName(), trackedVmUuid,
				ignoreCategory);
		final var taskFuture = futureManager.runWithWorkTimeout(vmTaskCallable,
				vmCallTimeoutSeconds(), TimeUnit.SECONDS);
		final var taskInfo = new TaskInfo(taskFuture.id());
		final var callbackFuture = taskFuture.future().whenCompleteAsync((ret, ex) -> {
			// Only the name matches are copied, and only when the work returned a task without
			// failing; status is left to onComplete, unlike getVmTask, which sets SUCCESS or ERROR
			// itself.
			if(ex == null && ret != null) {
				taskInfo.setData(ret.getVmNameMatches());
			}
			onComplete(ret, taskInfo, ex);
		});
		awaitSyncFutures(taskFuture.future(), callbackFuture, taskInfo);
		return taskInfo;
	}

	/**
	 * Asynchronous counterpart of getVmTask: it returns straight after submission, and the
	 * callback later records the VM or the error.
	 */
	@Override
	public TaskInfo getVmTaskAsync(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.getVirtualMachineByName(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.getVirtualMachineByName(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		// orTimeout completes this same future with a TimeoutException if the work has not
		// finished within vmAsyncCallTimeoutSeconds, so the callback then takes its error branch;
		// completing the future this way does not stop work already running.
		taskFuture.future().orTimeout(vmAsyncCallTimeoutSeconds(), TimeUnit.SECONDS);
		taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if(ex != null) {
				taskInfo.setStatus(ERROR);
				taskInfo.setMessage(LogHelper.getCause(ex));
			} else {
				taskInfo.setData(ret.getVirtualMachine());
				taskInfo.setStatus(SUCCESS);
			}
			onComplete(ret, taskInfo, ex);
		});
		return taskInfo;
	}

	/**
	 * The snapshot id comes from vmInfo.getSnapshotId(); the created snapshot is copied into the
	 * TaskInfo data before onComplete runs.
	 */
	@Override
	public TaskInfo createSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.createSnapshot(vmTemplateNutanix, vmInfo.getComputerName(), vmInfo.getSnapshotId()):
				() -> apeServiceImplV4.createSnapshot(vmTemplateNutanix, vmInfo.getComputerName(), vmInfo.getSnapshotId());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> {
			// ret is null whenever the work failed, so this guard keeps the callback from throwing
			// on a failed snapshot and still lets onComplete see the exception.
			if (ret != null) {
				taskInfo.setData(ret.getSnapshot());
			}
			onComplete(ret, taskInfo, ex);
		});
		return taskInfo;
	}

	/**
	 * With a UUID, V4 passes both the snapshot id and the UUID; V3 yields a CREATE_SNAPSHOT
	 * placeholder task, whose snapshot, if any, is copied the same way.
	 */
	@Override
	public TaskInfo createSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return createSnapshot(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.CREATE_SNAPSHOT, "Create snapshot")
				: () -> apeServiceImplV4.createSnapshotByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmInfo.getSnapshotId(), vmUuid);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if (ret != null) {
				taskInfo.setData(ret.getSnapshot());
			}
			onComplete(ret, taskInfo, ex);
		});
		return taskInfo;
	}

	/**
	 * Synchronous like getVmTask, but submitted with snapshotCallTimeoutSeconds (15 by default),
	 * and on success it stores ret.getSnapshotsList() as the data.
	 */
	@Override
	public TaskInfo getSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.getAllSnapshotsForVMTask(vmTemplateNutanix, vmInfo.getComputerName()):
				() -> apeServiceImplV4.getAllSnapshotsForVMTask(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.runWithWorkTimeout(vmTaskCallable,
				snapshotCallTimeoutSeconds(), TimeUnit.SECONDS);
		final var taskInfo = new TaskInfo(taskFuture.id());
		final var callbackFuture = taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if(ex != null) {
				taskInfo.setStatus(ERROR);
				taskInfo.setMessage(LogHelper.getCause(ex));
			} else {
				taskInfo.setData(ret.getSnapshotsList());
				taskInfo.setStatus(SUCCESS);
			}
			onComplete(ret, taskInfo, ex);
		});
		// Returns only after the callback has written the snapshot list or the error, or after a
		// wait failure has been recorded.
		awaitSyncFutures(taskFuture.future(), callbackFuture, taskInfo);
		return taskInfo;
	}

	/**
	 * With a UUID, V3 yields a GET_SNAPSHOT placeholder task, which also passes through the
	 * success branch of the callback.
	 */
	@Override
	public TaskInfo getSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return getSnapshot(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.GET_SNAPSHOT, "Get snapshot")
				: () -> apeServiceImplV4.getAllSnapshotsForVMByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		final var taskFuture = futureManager.runWithWorkTimeout(vmTaskCallable,
				snapshotCallTimeoutSeconds(), TimeUnit.SECONDS);
		final var taskInfo = new TaskInfo(taskFuture.id());
		final var callbackFuture = taskFuture.future().whenCompleteAsync((ret, ex) -> {
			if(ex != null) {
				taskInfo.setStatus(ERROR);
				taskInfo.setMessage(LogHelper.getCause(ex));
			} else {
				taskInfo.setData(ret.getSnapshotsList());
				taskInfo.setStatus(SUCCESS);
			}
			onComplete(ret, taskInfo, ex);
		});
		awaitSyncFutures(taskFuture.future(), callbackFuture, taskInfo);
		return taskInfo;
	}

	/**
	 * Reverts to the snapshot named by vmInfo.getSnapshotId() and returns without waiting.
	 */
	@Override
	public TaskInfo revertSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.revertSnapshotTask(vmTemplateNutanix, vmInfo.getComputerName(), vmInfo.getSnapshotId()):
				() -> apeServiceImplV4.revertSnapshotTask(vmTemplateNutanix,vmInfo.getComputerName(), vmInfo.getSnapshotId());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * With a UUID, V4 receives both the snapshot id and the UUID; V3 yields a REVERT_SNAPSHOT
	 * placeholder task.
	 */
	@Override
	public TaskInfo revertSnapshot(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return revertSnapshot(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.REVERT_SNAPSHOT, "Revert snapshot")
				: () -> apeServiceImplV4.revertSnapshotTaskByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmInfo.getSnapshotId(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * expectedState is passed through unchanged, null included, to whichever service is chosen.
	 */
	@Override
	public TaskInfo updateVtpm(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, Boolean expectedState) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> apeServiceImplV2.updateVtpm(vmTemplateNutanix, vmInfo.getComputerName(), expectedState):
				() -> apeServiceImplV4.updateVtpm(vmTemplateNutanix, vmInfo.getComputerName(), expectedState);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * With a UUID, V3 yields an UPDATE_VTPM placeholder task and V4 calls updateVtpmByGivenUuid
	 * with the same expectedState.
	 */
	@Override
	public TaskInfo updateVtpm(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, Boolean expectedState, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return updateVtpm(vmTemplateNutanix, vmInfo, expectedState);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.UPDATE_VTPM, "Update vTPM")
				: () -> apeServiceImplV4.updateVtpmByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), expectedState, vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * On V3 the callable throws ApeException when it is invoked rather than returning a task, so
	 * the failure comes through the future's exception instead of the task's error message.
	 */
	@Override
	public TaskInfo createGpu(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, GpuProfileInfo gpuProfileInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> {
			throw new ApeException("createGpu is only supported for Nutanix API v4/v4.2");
		} : () -> apeServiceImplV4.createGpu(vmTemplateNutanix, vmInfo.getComputerName(), gpuProfileInfo);
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Unlike the three-argument overload, V3 here returns a CREATE_GPU placeholder task instead of
	 * throwing.
	 */
	@Override
	public TaskInfo createGpu(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, GpuProfileInfo gpuProfileInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return createGpu(vmTemplateNutanix, vmInfo, gpuProfileInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.CREATE_GPU, "Create GPU")
				: () -> apeServiceImplV4.createGpuByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), gpuProfileInfo, vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * V3 handling mirrors createGpu: the callable throws ApeException once invoked.
	 */
	@Override
	public TaskInfo deleteGpu(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)? () -> {
			throw new ApeException("deleteGpu is only supported for Nutanix API v4/v4.2");
		} : () -> apeServiceImplV4.deleteGpu(vmTemplateNutanix, vmInfo.getComputerName());
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}
		
	/**
	 * With a UUID, V3 returns a DELETE_GPU placeholder task rather than throwing as the
	 * two-argument overload does.
	 */
	@Override
	public TaskInfo deleteGpu(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String vmUuid) {
		if (ObjectUtils.isEmpty(vmUuid)) {
			return deleteGpu(vmTemplateNutanix, vmInfo);
		}
		Callable<VmTask> vmTaskCallable = isV3(nutanixApiVersion)
				? () -> uuidOnlyOnV4(VmTask.VmOperation.DELETE_GPU, "Delete GPU")
				: () -> apeServiceImplV4.deleteGpuByGivenUuid(vmTemplateNutanix, vmInfo.getComputerName(), vmUuid);
		return submitVm(vmTaskCallable);
	}

	/**
	 * Shared by the UUID overloads that copy nothing into TaskInfo: it submits the work, wraps the
	 * future's id, chains onComplete and returns at once.
	 */
	private TaskInfo submitVm(final Callable<VmTask> vmTaskCallable) {
		final var taskFuture = futureManager.run(vmTaskCallable);
		final var taskInfo = new TaskInfo(taskFuture.id());
		taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
		return taskInfo;
	}

	/**
	 * Example: (REBOOT, "Restart") yields a REBOOT task with status COMPLETED, Prism Central
	 * status FAILED and message "Restart by VM UUID is only supported on the Nutanix V4 API". It
	 * returns normally, so the work future never completes exceptionally.
	 */
	private static VmTask uuidOnlyOnV4(final VmTask.VmOperation operation, final String label) {
		return VmTask.builder()
				.vmOperation(operation)
				.taskStatus(XpeTask.TaskStatus.COMPLETED)
				.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
				.errorMessage(label + " by VM UUID is only supported on the Nutanix V4 API")
				.build();
	}

	/**
	 * Waits for the work future, then the callback future, recording any wait failure on the task info.
	 */
	private static void awaitSyncFutures(final CompletableFuture<VmTask> taskFuture,
			final CompletableFuture<VmTask> callbackFuture, final TaskInfo taskInfo) {
		try {
			// If the work failed, get throws ExecutionException here before callbackFuture is
			// awaited, and the catch records the failure on the TaskInfo directly.
			taskFuture.get();
			if (callbackFuture != null) {
				callbackFuture.get();
			}
		} catch (InterruptedException e) {
			// get clears the interrupt flag when it throws, so it is set again for code further up
			// the stack.
			Thread.currentThread().interrupt();
			applySyncWaitFailure(taskInfo, e);
		} catch (ExecutionException e) {
			applySyncWaitFailure(taskInfo, e);
		}
	}

	private static void applySyncWaitFailure(final TaskInfo taskInfo, final Throwable failure) {
		// Leaves an existing ERROR alone and replaces any other status, such as SUCCESS.
		if (taskInfo.getStatus() != ERROR) {
			taskInfo.setStatus(ERROR);
		}
		// A message the callback already wrote, such as the cause set in a lookup's error branch,
		// is kept; only a null or empty message is replaced by this failure's cause.
		if (ObjectUtils.isEmpty(taskInfo.getMessage())) {
			taskInfo.setMessage(LogHelper.getCause(failure));
		}
	}
}
