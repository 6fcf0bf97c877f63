package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineComputeSpec;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDisk;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskAttachment;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskRef;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskSource;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskSourceImage;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskSpec;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImport;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImportImageMetadata;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImportSource;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImportSpec;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineShieldConfig;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineSpec;

import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.List;
import java.util.Map;

/**
 * Builds the DTOs used to construct GDC Kubernetes resource bodies.
 */
public final class GdcRequestFactory {

    // -------------------------------------------------------------------------
    // Public factory methods
    // -------------------------------------------------------------------------

    /**
     * Builds a {@link GdcVirtualMachineDisk} that clones the given source image
     * into the given namespace.
     *
     * @param namespace       target namespace in which the disk is created.
     * @param diskName        name to assign to the new disk resource.
     * @param gdcImageName    the image resource name inside that namespace.
     * @param diskSize        the desired disk size.
     */
    public static GdcVirtualMachineDisk buildDisk(String namespace,
            String diskName,
            String gdcImageName,
            String diskSize) {

        GdcVirtualMachineDiskSourceImage sourceImage =
                new GdcVirtualMachineDiskSourceImage();
        sourceImage.setName(gdcImageName);
        sourceImage.setNamespace(namespace);

        GdcVirtualMachineDiskSource diskSource =
                new GdcVirtualMachineDiskSource();
        diskSource.setImage(sourceImage);

        GdcVirtualMachineDiskSpec diskSpec =
                new GdcVirtualMachineDiskSpec();
        diskSpec.setSource(diskSource);
        diskSpec.setSize(diskSize);
        diskSpec.setType("Standard");

        GdcVirtualMachineDisk disk = new GdcVirtualMachineDisk();
        disk.setApiVersion("virtualmachine.gdc.goog/v1");
        disk.setKind("VirtualMachineDisk");
        disk.setMetadata(managedMeta(diskName, namespace));
        disk.setSpec(diskSpec);
        return disk;
    }

    /**
     * Builds a {@link GdcVirtualMachineImageImport} that exports the specified
     * disk and registers it as a reusable golden image.
     *
     * @param diskName           the GDC disk name to export.
     * @param imageRequestName   the identifier to assign to the image-request.
     * @param imageName          the name to assign to the registered VM-Image.
     * @param osType             the operating system type for metadata.
     * @param minDiskSize        minimum disk size required to provision from this image.
     * @param workloadNamespace  namespace in which the VM-Image will be registered.
     */
    public static GdcVirtualMachineImageImport buildImageImport(String diskName,
            String imageRequestName,
            String imageName,
            String osType,
            String minDiskSize,
            String workloadNamespace) {

        GdcVirtualMachineDiskRef diskRef = new GdcVirtualMachineDiskRef();
        diskRef.setName(diskName);

        GdcVirtualMachineImageImportSource importSource =
                new GdcVirtualMachineImageImportSource();
        importSource.setDiskRef(diskRef);

        GdcVirtualMachineImageImportImageMetadata imageMetadata =
                new GdcVirtualMachineImageImportImageMetadata();
        imageMetadata.setName(imageName);
        imageMetadata.setOperatingSystem(osType);
        imageMetadata.setMinimumDiskSize(minDiskSize);

        GdcVirtualMachineImageImportSpec importSpec =
                new GdcVirtualMachineImageImportSpec();
        importSpec.setSource(importSource);
        importSpec.setImageMetadata(imageMetadata);

        GdcVirtualMachineImageImport imageImport =
                new GdcVirtualMachineImageImport();
        imageImport.setApiVersion("virtualmachine.gdc.goog/v1");
        imageImport.setKind("VirtualMachineImageImport");
        imageImport.setMetadata(managedMeta(imageRequestName, workloadNamespace));
        imageImport.setSpec(importSpec);
        return imageImport;
    }

    /**
     * Builds a {@link GdcVirtualMachine} that attaches a pre-existing disk and boots
     * from it.
     *
     * @param namespace      target namespace for the VM resource.
     * @param vmName         name to assign to the new VM resource.
     * @param vmType         the machine/{@code VirtualMachineType} name.
     * @param diskRefName    name of the existing disk to attach as the boot disk.
     * @param shieldedVTpm   whether to enable vTPM on the shielded-instance config.
     */
    public static GdcVirtualMachine buildVm(String namespace,
            String vmName,
            String vmType,
            String diskRefName,
            boolean shieldedVTpm) {

        GdcVirtualMachineComputeSpec computeSpec =
                new GdcVirtualMachineComputeSpec();
        computeSpec.setVirtualMachineType(vmType);


        GdcVirtualMachineDiskRef diskRef = new GdcVirtualMachineDiskRef();
        diskRef.setName(diskRefName);

        GdcVirtualMachineDiskAttachment diskAttachment =
                new GdcVirtualMachineDiskAttachment();
        diskAttachment.setVirtualMachineDiskRef(diskRef);
        diskAttachment.setBoot(true);
        diskAttachment.setAutoDelete(true);

        GdcVirtualMachineShieldConfig shieldConfig =
                new GdcVirtualMachineShieldConfig();
        shieldConfig.setBootType("uefi");
        shieldConfig.setEnableSecureBoot(true);

        if (shieldedVTpm) {
            shieldConfig.setEnableVtpm(true);
        }

        GdcVirtualMachineSpec vmSpec = new GdcVirtualMachineSpec();
        vmSpec.setCompute(computeSpec);
        vmSpec.setDisks(List.of(diskAttachment));
        vmSpec.setShieldConfig(shieldConfig);
        vmSpec.setRunningState("Stopped");

        GdcVirtualMachine vm = new GdcVirtualMachine();
        vm.setApiVersion("virtualmachine.gdc.goog/v1");
        vm.setKind("VirtualMachine");
        vm.setMetadata(managedMeta(vmName, namespace));
        vm.setSpec(vmSpec);
        return vm;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static V1ObjectMeta managedMeta(String name, String namespace) {
        V1ObjectMeta meta = new V1ObjectMeta();
        meta.setName(name);
        meta.setNamespace(namespace);
        meta.setLabels(Map.of("solbevo.com/managed-by", "true"));
        return meta;
    }

    private GdcRequestFactory() {
    }
}
