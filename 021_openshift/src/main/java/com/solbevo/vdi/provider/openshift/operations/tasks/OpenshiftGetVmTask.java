/*
 * Fetches one KubeVirt virtual machine through the vm API and converts it into the provider's
 * GetVmResponse. execute loads the VirtualMachine and turns a failed call or an incomplete body
 * into a task failure. It then maps the uid, name, printable status, template interfaces and TPM
 * device into a VmInfo. When that yields no networks and the vm is running, a second call fetches
 * the VirtualMachineInstance and builds networks from its reported interfaces. The inherited
 * namespace, vmName, logPrefix and vmApi fields identify the target and the client.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo.Network;
import com.solbevo.vdi.provider.api.model.response.VmInfo.VmAttributes;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Devices;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.Interface;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineInstance;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineInstanceNetworkInterface;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Response;

/**
 * Serves as its own TaskCallable, so the task runner calls execute on this same instance.
 */
public class OpenshiftGetVmTask extends OpenshiftTask implements TaskCallable<GetVmResponse> {
    private static final Logger log = Logger.getLogger(OpenshiftGetVmTask.class);

    public OpenshiftGetVmTask(GetVmRequest request, OpenshiftVmApi vmApi) {
        super(request, vmApi, OpenshiftGetVmTask.class.getSimpleName());
    }

    @Override
    public GetVmResponse execute(TaskContext context) throws Exception {

        String taskId = context.getTaskId();

        log.debug("{} task id {} initialized for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);
        try {
            // Get the vm information
            Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
            // Only 404 is reported as RESOURCE_NOT_FOUND; other non-2xx codes are RESOURCE_UNAVAILABLE.
            if (!vmResponse.isSuccessful()) {
                throw failTask(vmResponse.code() == 404 ? ProviderErrorType.RESOURCE_NOT_FOUND
                        : ProviderErrorType.RESOURCE_UNAVAILABLE, log,
                        "Task id %s could not retrieve vm [ns: %s] %s: code %d", taskId, namespace,
                        vmName, vmResponse.code());
            }

            VirtualMachine vm = vmResponse.body();
            // A non-null printable status is required here because
            // getVmPowerStateFromPrintableStatus calls trim on it with no null check of its own.
            if (vm == null ||
                    vm.getStatus() == null ||
                    vm.getStatus().getPrintableStatus() == null) {
                throw failTask(ProviderErrorType.RESOURCE_UNAVAILABLE, log,
                        "Task id %s retrieved vm [ns: %s] %s but object is incomplete",
                        taskId, namespace, vmName);
            }

            log.debug("Task id {} retrieved vm [ns: {}] {}", taskId, namespace, vmName);
            VmInfo vmInfo = getVmInfoFromVirtualMachine(vm);
            List<Network> assignedNetworks = vmInfo.getNetworks();
            // The list is null when the template defines networks but no interfaces, or when a
            // missing template part ended the mapping early. It is empty when the template defines
            // no networks at all; both cases fall through to the vmi check.
            if(assignedNetworks == null || assignedNetworks.isEmpty()) {
                log.debug("Task id {} networks retrieved from vm object for vm [ns: {}] {} are empty, checking vmi",
                        taskId, namespace, vmName);
                // no networks on the vm object; for a running vm, take them from the vmi object
                if(vmInfo.getPowerState() == VmPowerState.RUNNING) {
                    // The instance is looked up under the same namespace and name as the vm. An
                    // unsuccessful reply is ignored, so the response is still returned, just
                    // without networks.
                    Response<VirtualMachineInstance> vmiResponse =  vmApi.getVirtualMachineInstance(namespace, vmName).execute();
                    if(vmiResponse.isSuccessful()) {
                        VirtualMachineInstance vmi = vmiResponse.body();
                        if(vmi.getStatus() != null &&
                                vmi.getStatus().getInterfaces() != null &&
                                !vmi.getStatus().getInterfaces().isEmpty()) {
                            List<Network> networks = new ArrayList<>();
                            List<VirtualMachineInstanceNetworkInterface> interfaces = vmi.getStatus().getInterfaces();
                            // Each reported interface becomes one Network, in the order the
                            // instance lists them.
                            for (VirtualMachineInstanceNetworkInterface networkInterface: interfaces) {
                                networks.add(createNetworkObject(networkInterface));
                            }
                            vmInfo.setNetworks(networks);
                        }
                    }
                }
            }

            log.debug("Task id {} returning vm info object {} for vm [ns: {}] {}",
                    taskId, vmInfo.toString(), namespace, vmName);
            return new GetVmResponse(vmInfo);
        } catch (ProviderException pe) {
            // Rethrown as is so that the specific error types chosen above are not turned into
            // INTERNAL_ERROR by the general catch below.
            throw pe;
        } catch(Exception e) {
            // Covers I/O failures from the execute calls and runtime errors during mapping; the
            // original message is kept in the failure text.
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                    "Task id %s failed getting vm [ns: %s] %s: %s",
                    taskId, namespace, vmName, e.getMessage());
        }
    }

    @Override
    public TaskCallable<GetVmResponse> getCallable() {
        return this;
    }

    /**
     * Matching ignores case and surrounding whitespace. For example, " Paused " becomes "paused"
     * and maps to SUSPENDED, and "WaitForVolumeBinding" maps to STARTING. Any status not listed,
     * including an empty string, maps to UNKNOWN.
     */
    private VmPowerState getVmPowerStateFromPrintableStatus(String printableStatus) {
        VmPowerState state;
        switch(printableStatus.trim().toLowerCase()) {
            case "running":
                state = VmPowerState.RUNNING;
                break;
            case "stopped":
                state = VmPowerState.STOPPED;
                break;
            case "terminating":
            case "deleting":
                state = VmPowerState.STOPPING;
                break;
            case "paused":
            case "migrating":
                state = VmPowerState.SUSPENDED;
                break;
            case "starting":
            case "provisioning":
            case "waitforvolumebinding":
                state = VmPowerState.STARTING;
                break;
            default:
                state = VmPowerState.UNKNOWN;
                break;

        }

        return state;
    }

    /**
     * Metadata and status are read outside the try, so a null there is not absorbed here and
     * reaches execute's general catch as INTERNAL_ERROR.
     */
    private VmInfo getVmInfoFromVirtualMachine(VirtualMachine vm) {
        VmInfo vmInfo = new VmInfo();
        vmInfo.setId(vm.getMetadata().getUid());
        vmInfo.setName(vm.getMetadata().getName());
        vmInfo.setPowerState(getVmPowerStateFromPrintableStatus(
                vm.getStatus().getPrintableStatus()));
        VmAttributes vmAttributes = new VmAttributes();
        // false unless a TPM device is found below
        vmAttributes.setVTpmEnabled(false);
        // Any null link in these chains throws into the catch below and skips the remaining steps.
        // If the interfaces list is null while networks are defined, the networks are left unset.
        try {
            // The interfaces are read first, so a missing template, domain or devices part throws
            // before networks or TPM are set. In that case networks stay null and vTPM stays
            // false.
            List<Interface> interfaces = vm.getSpec()
                    .getTemplate()
                    .getSpec()
                    .getDomain()
                    .getDevices()
                    .getInterfaces();
            // no networks defined in the template
            if(vm.getSpec().getTemplate().getSpec().getNetworks() == null) {
                // An empty list rather than null; execute still treats it as having no networks.
                vmInfo.setNetworks(List.of());
            } else if (interfaces != null && !interfaces.isEmpty()) {
                // Each template interface becomes one Network built from its name and MAC address,
                // in template order.
                vmInfo.setNetworks(interfaces.stream()
                    .map(this::createNetworkObject)
                    .collect(Collectors.toList()));
            }
            // set to true if device is found
            Devices.TPMDevice tpmDevice =  vm.getSpec()
                    .getTemplate()
                    .getSpec()
                    .getDomain()
                    .getDevices()
                    .getTpm();
            vmAttributes.setVTpmEnabled(tpmDevice != null ? true : false);

        } catch (NullPointerException npe) {
            // parts of the vm template, such as network interfaces, may be missing
        }
        // Attributes are attached on every path, including after a caught NullPointerException, so
        // callers always get a VmAttributes object.
        vmInfo.setVmAttributes(vmAttributes);
        return vmInfo;
    }

    /**
     * Builds a Network from a running instance's interface, which reports its MAC through getMac.
     */
    private Network createNetworkObject(VirtualMachineInstanceNetworkInterface networkInterface) {
        Network network = new Network();
        network.setName(networkInterface.getName());
        network.setMac(networkInterface.getMac());
        return network;
    }

    /**
     * Builds a Network from a template interface, which carries its MAC through getMacAddress.
     */
    private Network createNetworkObject(Interface intf) {
        Network network = new Network();
        network.setName(intf.getName());
        network.setMac(intf.getMacAddress());
        return network;
    }
}
