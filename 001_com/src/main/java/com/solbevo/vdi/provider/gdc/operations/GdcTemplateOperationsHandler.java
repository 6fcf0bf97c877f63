/*
 * Creates and deletes GDC VM images used as templates, each as a task submitted through the
 * inherited submitGdcTask. Creation validates the request and stops the source VM through the
 * power handler. It then reads the VM to find its boot disk, reads that disk's size and its source
 * image's operating system, creates a VirtualMachineImageImport, and blocks in the state monitor
 * until the import is ready. Deletion validates the namespace and the first template spec's name
 * and deletes that image, treating 404 as done. Cancellation is checked between the blocking steps
 * of creation.
 */
package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDisk;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskSourceImage;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImage;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImport;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineDiskService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageImportService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.util.GdcRequestFactory;
import com.solbevo.vdi.provider.gdc.util.GdcRequestValidator;

import java.util.List;

/**
 * Handles template operations for the GDC provider.
 *
 * <p>Powers a VM off, reads its boot disk's size and source image operating system, then
 * issues a {@code VirtualMachineImageImport} to persist the {@code VirtualMachineImage}.
 */
public final class GdcTemplateOperationsHandler extends AbstractGdcOperationHandler {

    private static final Logger log = Logger.getLogger(GdcTemplateOperationsHandler.class);

    /**
     * Used only to stop the source VM and wait for the stop before its disk is read.
     */
    private final GdcPowerOperationsHandler powerHandler;
    private final GdcVirtualMachineService vmService;
    private final GdcVirtualMachineDiskService diskService;
    private final GdcVirtualMachineImageService imageService;
    private final GdcVirtualMachineImageImportService imageImportService;
    private final GdcResourceStateMonitor stateMonitor;

    public GdcTemplateOperationsHandler(
            GdcConnectionConfig connectionConfig,
            TaskManager taskManager,
            GdcPowerOperationsHandler powerHandler,
            GdcVirtualMachineService vmService,
            GdcVirtualMachineDiskService diskService,
            GdcVirtualMachineImageService imageService,
            GdcVirtualMachineImageImportService imageImportService,
            GdcResourceStateMonitor stateMonitor
    ) {
        // The base class keeps connectionConfig and the task manager; later methods read
        // connectionConfig.getProviderUuid() from it.
        super(taskManager, connectionConfig);
        this.powerHandler = powerHandler;
        this.vmService = vmService;
        this.diskService = diskService;
        this.imageService = imageService;
        this.imageImportService = imageImportService;
        this.stateMonitor = stateMonitor;
    }

    /**
     * Creates a template (VirtualMachineImage) from the VM's boot disk.
     *
     * <p>Flow:
     * <ol>
     *   <li>Powers off the source VM and waits for it to reach "Stopped"</li>
     *   <li>Retrieves the VM and identifies its boot disk</li>
     *   <li>Reads the disk size and the operating system of the disk's source image</li>
     *   <li>Issues a {@code VirtualMachineImageImport} from the boot disk</li>
     *   <li>Polls the {@code VirtualMachineImageImport} until it reaches Ready</li>
     * </ol>
     */
    public TaskHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
        // The lambda defers all work, validation included, until the task runs with its
        // TaskContext.
        return submitGdcTask(request.getRequestId(), "Create templates",
                ctx -> createTemplateImpl(request, ctx));
    }

    /**
     * Deletes a template by deleting the image named by its first template spec.
     */
    public TaskHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
        return submitGdcTask(request.getRequestId(), "Delete templates",
                ctx -> deleteTemplateImpl(request, ctx));
    }

    /**
     * A missing image (404) is not an error, and SUCCEEDED is returned either way.
     */
    private ProviderOpsResponse deleteTemplateImpl(DeleteTemplateRequest request, TaskContext ctx)
            throws GdcException, TaskCancelledException {
        log.info("Received deleteTemplates request: {}", request.getRequestId());
        // Checked before any validation or API call, so a task cancelled early does nothing.
        ctx.checkCancelled();

        // The namespace is validated here, whereas creation reads it straight off the workload
        // container spec after validateTemplateRequest.
        String namespace = GdcRequestValidator.validateAndGetNamespace(
                request.getWorkloadContainerSpec(), connectionConfig.getProviderUuid());
        TemplateSpec templateSpec = GdcRequestValidator.validateAndGetFirstTemplateSpec(request, connectionConfig.getProviderUuid());
        // Only the first template spec is acted on, and its name is validated before it is used as
        // the image name.
        String imageName = GdcRequestValidator.validateName(templateSpec.getName(), connectionConfig.getProviderUuid());

        try {
            imageService.deleteVirtualMachineImage(namespace, imageName);
        } catch (GdcException e) {
            // Ignoring 404 makes the delete repeatable: deleting an image that is already gone
            // still returns SUCCEEDED. The log line below is written in both cases.
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        log.debug("Template image {} successfully deleted in namespace {}", imageName, namespace);
        return new ProviderOpsResponse(OperationStatus.SUCCEEDED);
    }

    private CreateResourcesResponse createTemplateImpl(CreateTemplateRequest request, TaskContext ctx)
            throws TaskCancelledException, GdcException {
        log.info("Received createTemplates request: {}", request.getRequestId());
        // Validation runs before the golden image spec and the workload container spec are read
        // below.
        GdcRequestValidator.validateTemplateRequest(request, connectionConfig.getProviderUuid());
        String sourceVmName = request.getGoldenImageSpec().getName();

        ctx.checkCancelled();

        String namespace = request.getWorkloadContainerSpec().getName();

        // Blocks until the VM is confirmed stopped, so the boot disk is looked up and imported
        // only after the stop.
        powerHandler.powerOffAndAwait(namespace, sourceVmName, request.getRequestId(), ctx);

        // Checked again because the power-off wait can take a long time.
        ctx.checkCancelled();

        GdcVirtualMachine vm = vmService.getVirtualMachine(namespace, sourceVmName);
        // Throws a GdcException with status 400 when the VM names no boot disk, ending the task
        // before any import is created.
        String bootDiskName = resolveDiskName(vm, sourceVmName);
        
        GdcVirtualMachineDisk disk = diskService.getVirtualMachineDisk(namespace, bootDiskName);
        // A disk without a spec gives a null size, which is passed unchanged to the import
        // builder.
        String minimumDiskSize = disk.getSpec() != null ? disk.getSpec().getSize() : null;
        // May return null. It makes one further API call only when the disk names a source image.
        String operatingSystem = fetchOperatingSystem(disk);

        ctx.checkCancelled();
        List<TemplateSpec> templateSpecs = request.getTemplateSpecs();
        // Only the first template spec is used, and its name becomes the image name returned in
        // the response.
        String imageName = importImage(namespace, bootDiskName, templateSpecs.get(0), operatingSystem, minimumDiskSize, ctx);
        return new CreateResourcesResponse(imageName);
    }

    private static String resolveDiskName(GdcVirtualMachine vm, String vmName) throws GdcException {
        return vm.getBootDiskName().orElseThrow(() ->
                new GdcException("Could not determine boot disk for VM " + vmName,
                        400));
    }

    /**
     * Returns null when the disk has no spec, no source, no source image, or a blank image name.
     * Otherwise it looks the image up in the source image's own namespace, which may differ from
     * the VM's, and returns its operating system name or null. A GdcException from that lookup
     * goes to the caller.
     */
    private String fetchOperatingSystem(GdcVirtualMachineDisk disk) throws GdcException {
        if (disk.getSpec() == null) {
            return null;
        }

        if (disk.getSpec().getSource() == null || disk.getSpec().getSource().getImage() == null) {
            return null;
        }

        GdcVirtualMachineDiskSourceImage sourceImage = disk.getSpec().getSource().getImage();

        if (sourceImage.getName() == null || sourceImage.getName().isBlank()) {
            return null;
        }

        GdcVirtualMachineImage image =
                imageService.getVirtualMachineImage(
                sourceImage.getNamespace(),
                sourceImage.getName());

        if (image.getSpec() != null && image.getSpec().getOperatingSystem() != null) {
            return image.getSpec().getOperatingSystem().getName();
        }
        return null;
    }

    private String importImage(String namespace, String bootDiskName,
                               TemplateSpec templateSpec,
                               String operatingSystem,
                               String minimumDiskSize,
                               TaskContext ctx)
            throws GdcException, TaskCancelledException {
        String imageName = templateSpec.getName();
        // The import resource may get a shortened name, while the image keeps the full template
        // name.
        String importRequestName = toImportRequestName(imageName);

        log.debug("Creating VirtualMachineImageImport {} from disk {} in namespace {}",
                importRequestName, bootDiskName, namespace);

        GdcVirtualMachineImageImport imageImport = GdcRequestFactory.buildImageImport(bootDiskName,
                importRequestName, imageName, operatingSystem, minimumDiskSize, namespace);

        imageImportService.createImageImport(namespace, imageImport);
        // Polls by the import request name, not the image name; the monitor retries a 404 that
        // comes straight after creation.
        stateMonitor.awaitImageReady(namespace, importRequestName, ctx);

        log.debug("VirtualMachineImageImport {} completed — image name: {}", importRequestName, imageName);
        // Returns the full template name, not the truncated import name.
        return imageName;
    }

    // Longest image name kept for the import request name; longer names are truncated.
    private static final int MAX_NESTED_IMPORT_NAME_LENGTH = 35;

    /**
     * Example: a 40-character name yields its first 35 characters, and a 20-character name is
     * returned unchanged.
     */
    private static String toImportRequestName(String imageName) {
        return imageName.length() > MAX_NESTED_IMPORT_NAME_LENGTH
                ? imageName.substring(0, MAX_NESTED_IMPORT_NAME_LENGTH)
                : imageName;
    }
}
