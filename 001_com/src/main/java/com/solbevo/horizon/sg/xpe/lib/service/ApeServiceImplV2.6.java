package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.GuestTools;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Each VM operation builds a VmTask named "<template name>_+_<vm name>". Failures are recorded in
 * that task as COMPLETED with a Prism Central status of FAILED rather than thrown, except in
 * rebootVm.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {

    private final OkHttpClient okHttpClient;

    private final ApeRequests apeRequests;

    private final ConnectionManager connectionManager;

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    public VmTask installNutanixGuestTools(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        // For example, template name "pool" and VM name "vm1" give "pool_+_vm1".
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.INSTALL_NGT).name(dTemplateVmName).build();
        try {
            // This builds "<url>:<PRISM_CENTRAL_PORT>/api/nutanix/v3/vms/<vmUuid>".
            String apiUrl = String.format(String.format("%s:%s%s%s",this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s",vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            // An empty metadata block is taken to mean the VM was not found. It is reported as
            // COMPLETED and FAILED without sending a PUT.
            if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
                return vmTask;
            }
            // A missing power_state leaves this null, so the equals call below throws and the
            // outer catch marks the task FAILED.
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            if(vmPowerState.equals("ON")){
                // Guest tools and the category are only changed for a VM that is ON. A VM in any
                // other state is still written back as read, and its task is polled.
                GuestTools.NutanixGuestTools nutanixGuestTools= GuestTools.NutanixGuestTools.builder().state("ENABLED").iso_mount_state("MOUNTED").build();
                GuestTools guestTools = new GuestTools();
                guestTools.setNutanix_guest_tools(nutanixGuestTools);
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).put("guest_tools",guestTools);
                // This replaces the whole category map with a single entry keyed by template id.
                // Map.of throws on a null id or name, which the outer catch reports as a failed
                // task.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
                // The status block was filled by the GET. Clearing it keeps the PUT body to spec
                // and metadata, the parts meant to be written.
                virtualMachine.setStatus(null);
            }
            log.info("Mounting NGT and Adding To category for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // An unsuccessful status or an empty body is turned into an exception by
                // handleErrorMessage. The catch below then records it on the task.
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // The task id sits under status.execution_context. If any node on that path is
                // absent, the lookup throws, and the catch reports the task as FAILED.
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                return pollAndValidateTask(vmUuid, vmTask, taskUuid);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    public VmTask unMountNutanixGuestTools(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.UNMOUNT_NGT).name(dTemplateVmName).build();
        try {
            String apiUrl = String.format(String.format("%s:%s%s%s",this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s",vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // Updating VM if VM is powered on already
            if(vmPowerState.equals("ON")){
                Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources();
                Map<String, Object> guestToolsMap = (Map<String, Object>) resources.get("guest_tools");
                // The current guest tools state is taken from status, not spec. A VM without
                // guest_tools in its status throws here and is reported as FAILED.
                Map<String, Object> nutanixGuestToolsMap = (Map<String, Object>) guestToolsMap.get("nutanix_guest_tools");
                GuestTools.NutanixGuestTools nutanixGuestTools = objectMapper.convertValue(nutanixGuestToolsMap, GuestTools.NutanixGuestTools.class);
                // Unmounting Guest Tools ISO
                nutanixGuestTools.setIso_mount_state("UNMOUNTED");

                // Clearing version fields before unmounting
                nutanixGuestTools.setAvailable_version(null);
                nutanixGuestTools.setGuest_os_version(null);

                // Setting guest Tools
                GuestTools guestTools = new GuestTools();
                guestTools.setNutanix_guest_tools(nutanixGuestTools);
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).put("guest_tools",guestTools);
                // Like the install path, this leaves the template id to name pair as the VM's only
                // category.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
                virtualMachine.setStatus(null);
            }
            log.info("UnMounting NGT for VM : {}, VM Uuid : {}, dTemplateId : {}, dTemplateName: {}",vmName, vmUuid, dTemplateId, dTemplateName);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                // No Prism Central task is polled on this path. A successful PUT with a body is
                // treated as a completed unmount.
                log.info("Successfully UnMounted NGT for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
                vmTask
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                return vmTask;
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    public boolean validateNGTInstallation(String vmName, String vmUuid, String dTemplateId, String dTemplateName, int retryCount) {
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.INSTALL_NGT).name(dTemplateVmName).build();
        try{
            // The retry bound is checked before any lookup, so a call made with a count above 8
            // returns false without contacting Prism Central.
            if(retryCount > 8){
                return false;
            }
            log.info("Validating NGT Install for VM : {}, VM UUId : {}, dTemplateId : {}, dTemplateName: {}",vmName, vmUuid, dTemplateId, dTemplateName);
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            if(!vmPowerState.equals("ON")) {
                return false;
            }

            Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources();
            Map<String, Object> guestToolsMap = (Map<String, Object>) resources.get("guest_tools");
            Map<String, Object> nutanixGuestToolsMap = (Map<String, Object>) guestToolsMap.get("nutanix_guest_tools");
            GuestTools.NutanixGuestTools nutanixGuestTools = objectMapper.convertValue(nutanixGuestToolsMap, GuestTools.NutanixGuestTools.class);

            // A missing ngt_state or state returns false at once, without a retry.
            if(!ObjectUtils.isNotEmpty(nutanixGuestTools.getNgt_state()) || !ObjectUtils.isNotEmpty(nutanixGuestTools.getState())){
                return false;
            }

            //Checking if NGT installation is successful on the VM
            if( nutanixGuestTools.getNgt_state().toUpperCase().equals("INSTALLED")
                    && nutanixGuestTools.getState().toUpperCase().equals("ENABLED")
            ){
                log.info("Successfully installed NGT for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
                return true;
            }else {
                retryCount ++;
                // Each failed check raises retryCount by one before sleeping retryCount times 10
                // seconds and by one more in the recursive call. Starting from 0, this gives waits
                // of 10, 30, 50, 70 and 90 seconds, and the call made with 10 returns false.
                Thread.sleep(retryCount *10000); // Wait longer on each retry before checking again
                return validateNGTInstallation(vmName, vmUuid, dTemplateId, dTemplateName, retryCount+1);
            }
        }catch (Exception e){
            // Any exception during validation, including an interrupted sleep, is logged and
            // turned into false.
            log.error("Error while validating NGT installation for VM : {}, dTemplateId : {}, dTemplateName: {}. Error: {}",vmName, dTemplateId, dTemplateName, LogHelper.getCause(e));
            return false;
        }
    }

    @Override
    public VmTask powerOnVm(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid, Callable nutanixGuestToolsFunction){
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_ON).taskIterationCounter(1).name(dTemplateVmName).build();
        try {
            // With no UUID given, the VM is found by the template's category. An empty result
            // returns an error task before any URL is built.
            if (ObjectUtils.isEmpty(vmUuid)) {
                log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
                if(ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
                }
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // Any power state other than OFF falls through to the "already Powered On" success
            // below, without a PUT.
            if(vmPowerState.equals("OFF")){
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).replace("power_state", "OFF", "ON");
                virtualMachine.setStatus(null);
                log.info("Powering ON VM {} with VM Uuid {}",dTemplateVmName, vmUuid);
                String jsonBody = objectMapper.writeValueAsString(virtualMachine);
                Request request = apeRequests.putRequests(apiUrl, jsonBody);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                        throw handleErrorMessage(response, vmTask);
                    }
                    
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                    vmTask = this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

                    // Once powered on, run the NGT installation if one was given
                    if(vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                            vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            && ObjectUtils.isNotEmpty(nutanixGuestToolsFunction)
                    ){
                        // The callable's result is cast to VmTask, so any other return type throws
                        // and is reported through the catch below as a failed power-on.
                        VmTask installNgtTask = (VmTask) nutanixGuestToolsFunction.call();
                        // The NGT task replaces the power-on result only when it ended COMPLETED
                        // and FAILED. Any other NGT outcome still returns the successful power-on
                        // task.
                        if( installNgtTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                && installNgtTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED)) {
                            log.info("NGT Installation failed for VM {} with VM Uuid {}. Returning back from Power ON flow.",dTemplateVmName, vmUuid);
                            return installNgtTask;
                        }
                    }
                    return vmTask;
                } catch (Exception e) {
                    String errorMessage = handleException(e, vmTask);
                    vmTask
                            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage(errorMessage);
                    return vmTask;
                }
            }
            log.info("VM {} with VM Uuid {} is already Powered On",dTemplateVmName, vmUuid);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return vmTask;
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    @Override
    public VmTask powerOffVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_OFF).taskIterationCounter(1).name(dTemplateVmName).build();
        try{
            log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
            // Power-off always finds the VM through its template category, starting from an empty
            // UUID.
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
            if(ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // Any power state other than ON is reported as already off and counted as succeeded,
            // without a PUT.
            if(!vmPowerState.equals("ON")){
                log.info("VM {} with VM Uuid {} is already Powered OFF",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            ((Map<String, Object>) virtualMachine.getSpec().getResources()).replace("power_state", "ON", "OFF");
            virtualMachine.setStatus(null);
            log.info("Powering OFF VM {} with VM Uuid {}",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                log.info("Successfully triggered Power OFF Operation to theVM {} with VM Uuid {} || Task Id : {}",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid, taskUuid);
                return this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        }catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    @Override
    public VmTask rebootVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.REBOOT).name(dTemplateVmName).build();
        try {
            // The connection config is checked here before the category lookup, and a missing
            // config throws at once.
            if (!ObjectUtils.isNotEmpty(this.connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed", vmTask);
            }
            log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
            if(ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s/guest_reboot", vmUuid)));
            log.info("Rebooting VM {} with VM Uuid {}",dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // The guest_reboot response carries task_uuid at the top level, not under
                // status.execution_context as in the PUT responses.
                String taskUuid = jsonNode.get("task_uuid").asText();
                return this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

            } catch (ApeException e) {
                // This rethrow is also caught by the outer handler, which wraps it again with
                // vmTask attached.
                throw new ApeException(e.getMessage(),e);
            }
        } catch (Exception e) {
            // Unlike the other operations, reboot failures are thrown as ApeException rather than
            // returned as a FAILED task, so callers must catch them.
            throw new ApeException(e.getMessage(), vmTask);
        }
    }

}
