/*
 * Runs a gateway VM's life cycle on top of the image, VM and category services. deploy runs its
 * steps in order: it finds or imports the image by name and builds the VM payload with cloud-init
 * user data, NICs, one image-backed disk and disk boot. It then deploys and powers on the VM and
 * creates a category keyed by the configured category name with the gateway name as value. delete
 * looks the VM up, deletes it and removes categories under the given key whose value equals the VM
 * name. Both return a UAGTask marked COMPLETED, with Prism Central status SUCCEEDED or FAILED plus
 * an error message, instead of throwing ApeException.
 */
package com.solbevo.horizon.sg.xpe.lib.service.uag;

import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.NicConfig;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4BootConfig;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Category;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Cluster;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Customization;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Image;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VirtualMachine;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VmDisk;
import com.solbevo.horizon.sg.xpe.lib.service.NutanixServiceBase;
import com.solbevo.horizon.sg.xpe.lib.service.category.NutanixCategoryService;
import com.solbevo.horizon.sg.xpe.lib.service.image.NutanixImageService;
import com.solbevo.horizon.sg.xpe.lib.service.vm.NutanixVMService;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.Constants;
import com.solbevo.horizon.sg.xpe.lib.utils.UagCloudInitHelper;
import com.solbevo.horizon.sg.xpe.model.ImageTask;
import com.solbevo.horizon.sg.xpe.model.UAGTask;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.solbevo.horizon.sg.xpe.model.uag.UagNetworkConfigNutanix;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmConfig;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

/**
 * Service implementation for managing Universal Access Gateway (UAG) virtual machines in Nutanix.
 * Provides functionality to deploy and delete UAG VMs.
 * <p>
 * UAG VMs are deployed from an image with a cloud-init guest customization, powered on,
 * and then a category is created for the deployed VM.
 */
@Slf4j
public class NutanixUAGServiceImpl extends NutanixServiceBase<UAGTask> implements NutanixUAGService {

    /**
     * The collaborating services are injected once and shared by all calls; the methods here make
     * no direct HTTP calls, and all remote work goes through these three services.
     */
    private final NutanixImageService imageService;
    private final NutanixVMService vmService;
    private final NutanixCategoryService categoryService;

    /**
     * Constructs a new NutanixUAGServiceImpl.
     *
     * @param connectionManager the connection manager
     * @param taskManager the task manager
     * @param apeRequests the Nutanix API requests handler
     * @param okHttpClient the OkHttp client
     * @param imageService the image service
     * @param vmService the VM service
     * @param categoryService the category service
     */
    public NutanixUAGServiceImpl(ConnectionManager connectionManager,
                                 TaskManager taskManager,
                                 ApeRequests apeRequests,
                                 OkHttpClient okHttpClient,
                                 NutanixImageService imageService,
                                 NutanixVMService vmService,
                                 NutanixCategoryService categoryService) {
        super(connectionManager, taskManager, apeRequests, okHttpClient);
        this.imageService = imageService;
        this.vmService = vmService;
        this.categoryService = categoryService;
    }

    @Override
    public UAGTask deploy(UagVmNutanix uagVmNutanix) {
        // The task starts RUNNING and is named after the gateway; its id is filled in only once
        // the VM deploy has succeeded.
        UAGTask uagTask = UAGTask.builder()
                .uagOperation(UAGTask.UagOperation.DEPLOY)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .name(uagVmNutanix.getGateway().getName())
                .build();
        log.info("Task {} - Deploying UAG VM '{}'",
                uagTask.getTaskId(), uagVmNutanix.getGateway().getName());

        try {
            // Step 1: Retrieve or create image
            String imageExtId = getOrCreateImage(uagVmNutanix);
            // Step 2: Create the virtual machine
            V4VirtualMachine v4VirtualMachine = prepareVmPayload(uagVmNutanix, imageExtId);
            // Call Nutanix API to create VM
            VmTask vmTask = vmService.deploy(v4VirtualMachine);
            // Each child step is checked before the next, so a failed VM deploy stops the sequence
            // before any power-on or category call.
            requireTaskSucceeded(vmTask, "deploy VM");

            // add VM task info to the UAG task
            uagTask.setId(vmTask.getId());
            // Step 3: Power on VM
            VmTask powerOnTask = vmService.powerOn(vmTask.getId(), v4VirtualMachine.getName());
            // The category is created only after a successful power-on; its key is the configured
            // category name and its value is the gateway name, the pairing that delete later
            // matches on.
            requireTaskSucceeded(powerOnTask, "power on VM");

            // Step 4: Create category for the deployed VM
            categoryService.createCategory(uagVmNutanix.getCategoryName(), uagVmNutanix.getGateway().getName());

        } catch (ApeException e) {
            String errorMessage = String.format("Failed to deploy UAG VM %s. Error: %s",
                    uagVmNutanix.getGateway().getName(), e.getMessage());
            // When the failure comes from requireTaskSucceeded the child task is attached, so its
            // task id is added to the message; otherwise only the exception message is kept.
            if (e.getXpeTask() != null) {
                errorMessage += String.format("; Child Task ID: %s", e.getXpeTask().getTaskId());
            }
            log.error("Failed to deploy UAG VM {}. Error: {}", uagVmNutanix.getGateway().getName(), errorMessage);
            // Failures are reported through the returned task, not thrown: COMPLETED with Prism
            // Central status FAILED and the built message. Only ApeException is caught here.
            uagTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return uagTask;
        }
        log.info("Deployed UAG VM {} successfully", uagVmNutanix.getGateway().getName());
        uagTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        return uagTask;
    }

    @Override
    public UAGTask delete(String vmExtId, String categoryName) {
        UAGTask uagTask = UAGTask.builder()
                .uagOperation(UAGTask.UagOperation.DELETE)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .id(vmExtId)
                .build();
        log.info("Task {} - Deleting UAG VM '{}'", uagTask.getTaskId(), vmExtId);

        try {
            // A failed lookup counts as absence, so deleting a VM that is already gone still ends
            // as SUCCEEDED.
            V4VirtualMachine vm = getVirtualMachine(vmExtId);
            if (vm != null) {
                // The VM is deleted first and must succeed; if it fails, categories are left
                // untouched and the task reports FAILED.
                requireTaskSucceeded(vmService.delete(vmExtId, vm.getName()), "delete VM");
                // Find and delete associated categories
                List<V4Category> categories = categoryService.findByKey(categoryName);
                for (V4Category category : categories) {
                    if (category.getValue().equals(vm.getName())) {
                        categoryService.deleteCategory(category.getExtId());
                        log.info("Task {} - Deleted category '{}'", uagTask.getTaskId(), category.getExtId());
                    }
                }
            } else {
                log.info("Task {} - VM '{}' already deleted", uagTask.getTaskId(), vmExtId);
            }
        } catch (ApeException e) {
            String errorMessage = String.format("Failed to delete UAG VM %s. Error: %s", vmExtId, e.getMessage());
            if (e.getXpeTask() != null) {
                errorMessage += String.format("; Child Task ID: %s", e.getXpeTask().getTaskId());
            }
            log.error("Failed to delete UAG VM {}. Error: {}", vmExtId, errorMessage);
            uagTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return uagTask;
        }
        log.info("Deleted UAG VM '{}' and categories for key '{}' successfully", vmExtId, categoryName);
        uagTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        return uagTask;
    }


    /**
     * Builds the create-VM request body without sending it; the image extId must already refer to
     * an existing image, since the single disk references it as its data source.
     */
    public V4VirtualMachine prepareVmPayload(UagVmNutanix uagVmNutanix, String imageExtId) {
        // Create guest customization
        String encodedUserData = UagCloudInitHelper.buildUserData(uagVmNutanix);
        V4Customization guestCustomization = new V4Customization();
        V4Customization.V4CloudInit cloudInit = new V4Customization.V4CloudInit();
        // The user data from UagCloudInitHelper is placed unchanged as the cloud-init script
        // value, wrapped in the config and then in the customization object.
        cloudInit.setValue(encodedUserData);

        V4Customization.V4CloudInitConfig cloudInitConfig = new V4Customization.V4CloudInitConfig();
        cloudInitConfig.setCloudInitScript(cloudInit);

        guestCustomization.setConfig(cloudInitConfig);

        // Create Nic List
        List<NicConfig> nicResourcesList = new ArrayList<>();
        // NICs are added in a fixed order: internet first, then management unless the option is
        // ONENIC, then backend only for THREENIC. So ONENIC gives 1 NIC, THREENIC gives 3, and any
        // other option gives 2.
        NicConfig nicConfig = createNicConfig(uagVmNutanix.getNetworks().getInternet());
        nicResourcesList.add(nicConfig);
        if (!uagVmNutanix.getUagConfig().getDeploymentOption().equals(UagVmConfig.DeploymentOption.ONENIC)) {
            nicConfig = createNicConfig(uagVmNutanix.getNetworks().getManagementNetwork());
            nicResourcesList.add(nicConfig);
        }
        if (uagVmNutanix.getUagConfig().getDeploymentOption().equals(UagVmConfig.DeploymentOption.THREENIC)) {
            nicConfig = createNicConfig(uagVmNutanix.getNetworks().getBackendNetwork());
            nicResourcesList.add(nicConfig);
        }

        // Create Cluster reference
        V4Cluster.Cluster cluster = new V4Cluster.Cluster();
        // The placement spec's cluster value is used directly as the cluster extId.
        cluster.setExtId(uagVmNutanix.getVmPlacementSpec().getCluster());

        // Create VM
        V4VirtualMachine v4VirtualMachine = new V4VirtualMachine();
        v4VirtualMachine.setName(uagVmNutanix.getGateway().getName());
        v4VirtualMachine.setCluster(cluster);
        // The long literals force 64-bit arithmetic, e.g. 4096 MiB becomes 4,294,967,296 bytes,
        // which would not fit in an int.
        v4VirtualMachine.setMemorySizeBytes(uagVmNutanix.getVmCustomization().getMemorySizeMib() * 1024L * 1024L);
        v4VirtualMachine.setNumSockets(uagVmNutanix.getVmCustomization().getNumSockets());

        // Create Disk List
        // Add VM disk
        V4VmDisk vmDisk = new V4VmDisk();
        vmDisk.diskAddress = V4VmDisk.DiskAddress.builder().busType("SCSI").build();
        // longValue is taken before multiplying, so the disk size is computed in long arithmetic;
        // a size of 1 GB gives 1,073,741,824 bytes.
        vmDisk.backingInfo = V4VmDisk.DiskBackingInfo.builder()
        .diskSizeBytes(Constants.UAG_VM_DISK_SIZE_GB.longValue() * 1024 * 1024 * 1024)
                .dataSource(V4VmDisk.DiskDataSource.builder()
                        .reference(V4VmDisk.ImageReference.builder().imageExtId(imageExtId).build())
                .build())
                .build();
        // Set disks
        v4VirtualMachine.setDisks(List.of(
                vmDisk
        ));

        v4VirtualMachine.setNics(nicResourcesList);
        v4VirtualMachine.setGuestCustomization(guestCustomization);
        // Don't set categories now
        // The category is created after the VM is powered on

        // Set boot config
        v4VirtualMachine.setBootConfig(V4BootConfig.builder()
                .bootOrder(new String[]{"DISK"})
                .build());

        return v4VirtualMachine;
    }

    /**
     * Throws unless a task was returned, it reached COMPLETED and Prism Central reports SUCCEEDED,
     * so a RUNNING or FAILED task also fails. The task is passed into the exception so callers can
     * append its id.
     */
    private void requireTaskSucceeded(VmTask vmTask, String action) throws ApeException {
        if (vmTask == null
                || vmTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED
                || vmTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED) {
            // With no task, the message says so instead of dereferencing null.
            String childError = vmTask != null ? vmTask.getErrorMessage() : "no task returned";
            throw new ApeException(
                    String.format("Failed to %s. Error: %s", action, childError),
                    vmTask);
        }
    }

    private NicConfig createNicConfig(UagNetworkConfigNutanix networkConfig) {
        // The network config's moid is used as the subnet extId; no other NIC settings are
        // supplied.
        NicConfig.NetworkInfo networkInfo = NicConfig.NetworkInfo.builder()
                .subnet(NicConfig.Subnet.builder().extId(networkConfig.getMoid()).build())
                .build();

        return NicConfig.builder().networkInfo(networkInfo).build();
    }

    private V4VirtualMachine getVirtualMachine(String vmExtId) {
        // Any ApeException from findById, not only a missing VM, is logged at info and turned into
        // null, which delete reads as already deleted.
        try {
            return vmService.findById(vmExtId);
        } catch (ApeException e) {
            log.info("VM '{}' not found: {}", vmExtId, e.getMessage());
            return null;
        }
    }

    private String getOrCreateImage(UagVmNutanix uagVmNutanix) throws ApeException {
        // The name derivation matches NutanixImageServiceImpl.create, so an image imported here is
        // found again by the same name on the next deploy.
        String imageName = uagVmNutanix.getUagImage().substring(uagVmNutanix.getUagImage().lastIndexOf('/') + 1);
        List<V4Image> existingImages = imageService.findByName(imageName);
        String imageExtId;
        if (existingImages.isEmpty()) {
            log.info("Creating image for UAG VM: {}", uagVmNutanix.getGateway().getName());
            // The image is created without an expected checksum, so no integrity check runs; the
            // task's id is used as the image extId.
            ImageTask imageTask = imageService.create(uagVmNutanix.getUagImage());
            log.info("Created image {} for UAG VM {} successfully", imageTask.getId(), uagVmNutanix.getGateway().getName());
            imageExtId = imageTask.getId();
        } else {
            // If several images share that name, the first one listed is used.
            imageExtId = existingImages.get(0).getExtId();
            log.info("Found existing image {} for image source {} for UAG VM {}", imageExtId, uagVmNutanix.getUagImage(), uagVmNutanix.getGateway().getName());
        }
        return imageExtId;
    }
}
