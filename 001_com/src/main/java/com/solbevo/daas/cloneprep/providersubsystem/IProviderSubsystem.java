package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * Defines an interface responsible for communicating
 * with the provider (e.g. hypervisor).
 */
public interface IProviderSubsystem {

  /**
   * Gets the service url represented by this instance.
   */
  String getServiceUrl();

  /**
   * These accessors and getVersion take no timeout or callback, unlike the VM and snapshot
   * operations below.
   */
  IProviderCapabilities getHypervisorCapabilities();

  /**
   * Discovery and VM operations are typed as Object, so a caller must cast to the implementation's
   * own type to use them.
   */
  Object getDiscoveryOperations();

  Object getVmOperations();

  /**
   * Powers on the virtual machine.
   */
  String powerOnVM(ClonePowerSpec spec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * Powers off the virtual machine.
   */
  String powerOffVM(ClonePowerSpec spec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * Shutdown the vm guest operating system.
   */
  String shutdownVM(ClonePowerSpec spec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * Restarts a VM's guest operating system.
   */
  String restartVM(ClonePowerSpec spec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * Hard reset the vm.
   */
  String resetVM(ClonePowerSpec spec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * This should create a clone VM.
   */
  String cloneVM(CloneProvisioningSpec cloneSpec, SingleCloneCreationSpec clone, ImageType imageType, CpeAction.ProviderCompletionCallback callback);

  /**
   * This should power off and then delete clone vm.
   */
  String deleteVM(CloneDeleteSpec deleteSpec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  /**
   * This should move a vm from one place to another.
   */
  String moveVM(VmInfoSpec vmInfo, int timeoutMs, TemplateSpec targetFolder, CpeAction.ProviderCompletionCallback callback);

  /**
   * This should only create folder specified in templateSpec.
   */
  String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback);

  /**
   * This function should get the vm info of the vm identified by vmInfoSpec param.
   * @throws ProviderException
   */
  VmInfo getVMInfo(VmInfoSpec vmInfoSpec, int timeoutMs) throws ProviderException;

  /**
   * This should only delete folder specified in templateSpec.
   * Note: templateSpec.containerPath must be empty and there should be no vm present before deleting it.
   */
  String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback);

  /**
   * This should list vm's present in folder specified in templateSpec.
   * @throws ProviderException
   */
  List<VmInfo> listVMs(TemplateSpec templateSpec) throws ProviderException;

  /**
   * The only callback-taking operation that also declares ProviderException. A caller must handle
   * failure both as a thrown exception and through the callback.
   */
  String revertSnapshot(VmInfoSpec vmInfoSpec, int timeoutMs, VmResourceInfo.VmSnapshotSpec snapshotSpec, CpeAction.ProviderCompletionCallback callback) throws ProviderException;

  /**
   * timeoutMs is an int in milliseconds, so the longest timeout it can hold is 2147483647 ms,
   * about 24.8 days.
   */
  String createSnapshot(VmInfoSpec vmInfoSpec, int timeoutMs, String snapshotName, CpeAction.ProviderCompletionCallback callback);

  String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int timeoutMs, CpeAction.ProviderCompletionCallback callback);

  String updateVtpm(VmInfoSpec vmInfoSpec, int timeoutMs, boolean enabled, CpeAction.ProviderCompletionCallback callback);

  /**
   * Like cloneVM and the container methods, the template methods take only a callback and no
   * timeoutMs.
   */
  String createTemplate(TemplateVmSpec spec, CpeAction.ProviderCompletionCallback callback);

  String deleteTemplate(TemplateVmSpec spec, CpeAction.ProviderCompletionCallback callback);

  String getVersion();

  public void shutdown();
}
