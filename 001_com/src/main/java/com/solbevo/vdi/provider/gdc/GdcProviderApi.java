/*
 * Wires one GDC provider's Kubernetes-backed services into the three operation groups the
 * ProviderApi interface exposes. The constructor builds one service per resource kind over a
 * single shared ApiClient. It then builds a resource state monitor over the VM, disk and
 * image-import services, and the power, lifecycle and template handlers all share that monitor.
 * The handlers are combined into the VM and provider operation objects, while discovery gets its
 * own services. The three accessors return the same instances on every call, so everything built
 * here lives as long as this object.
 */
package com.solbevo.vdi.provider.gdc;

import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.operations.GdcDiscoveryOperations;
import com.solbevo.vdi.provider.gdc.operations.GdcLifecycleOperationsHandler;
import com.solbevo.vdi.provider.gdc.operations.GdcPowerOperationsHandler;
import com.solbevo.vdi.provider.gdc.operations.GdcProviderOperations;
import com.solbevo.vdi.provider.gdc.operations.GdcResourceStateMonitor;
import com.solbevo.vdi.provider.gdc.operations.GdcTemplateOperationsHandler;
import com.solbevo.vdi.provider.gdc.operations.GdcVmOperations;
import com.solbevo.vdi.provider.gdc.service.GdcProjectService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineDiskService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageImportService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineTypeService;

import io.kubernetes.client.openapi.ApiClient;

import java.util.Objects;

public class GdcProviderApi implements ProviderApi {

    private final GdcDiscoveryOperations discoveryOperations;
    private final GdcVmOperations vmOperations;
    private final GdcProviderOperations providerOperations;

    public GdcProviderApi(
            GdcConnectionConfig connectionConfig,
            TaskManager taskManager,
            ApiClient k8sClient) {
        // The null checks run before any service is built, so a missing argument fails at once
        // with a named message rather than later inside a service constructor.
        Objects.requireNonNull(connectionConfig, "connectionConfig must not be null");
        Objects.requireNonNull(taskManager, "taskManager must not be null");
        Objects.requireNonNull(k8sClient, "k8sClient must not be null");
        // Every service below receives the same k8sClient, so shutting that one client down stops
        // all of them at once.
        GdcProjectService projectService = new GdcProjectService(k8sClient);
        GdcVirtualMachineService vmService = new GdcVirtualMachineService(k8sClient);
        GdcVirtualMachineDiskService diskService = new GdcVirtualMachineDiskService(k8sClient);
        GdcVirtualMachineImageService imageService = new GdcVirtualMachineImageService(k8sClient);
        GdcVirtualMachineImageImportService imageImportService = new GdcVirtualMachineImageImportService(k8sClient);
        GdcVirtualMachineTypeService virtualMachineTypeService = new GdcVirtualMachineTypeService(k8sClient);
        // One monitor instance is passed to the power, lifecycle and template handlers, so it must
        // exist before any of them.
        GdcResourceStateMonitor stateMonitor = new GdcResourceStateMonitor(
                connectionConfig,
                vmService,
                diskService,
                imageImportService);
        GdcPowerOperationsHandler powerHandler = new GdcPowerOperationsHandler(
                connectionConfig,
                taskManager,
                vmService,
                stateMonitor);
        GdcLifecycleOperationsHandler lifecycleHandler = new GdcLifecycleOperationsHandler(
                connectionConfig,
                taskManager,
                diskService,
                vmService,
                imageService,
                stateMonitor);
        // The template handler takes the power handler as a dependency, so powerHandler has to be
        // built first; it is also the only handler given the image-import service.
        GdcTemplateOperationsHandler templateHandler = new GdcTemplateOperationsHandler(
                connectionConfig,
                taskManager,
                powerHandler,
                vmService,
                diskService,
                imageService,
                imageImportService,
                stateMonitor);
        this.discoveryOperations = new GdcDiscoveryOperations(
                connectionConfig,
                projectService,
                virtualMachineTypeService,
                imageService,
                vmService);
        // VM operations combine only the lifecycle and power handlers; template work is reached
        // through providerOperations instead.
        this.vmOperations = new GdcVmOperations(lifecycleHandler, powerHandler);
        this.providerOperations = new GdcProviderOperations(connectionConfig, templateHandler);
    }

    @Override
    public DiscoveryOperations discovery() {
        return discoveryOperations;
    }

    @Override
    public VmOperations vmOperations() {
        return vmOperations;
    }

    @Override
    public ProviderOperations providerOperations() {
        return providerOperations;
    }
}
