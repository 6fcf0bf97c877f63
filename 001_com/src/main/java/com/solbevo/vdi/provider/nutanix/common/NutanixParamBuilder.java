/*
 * Translates provider API specs and connection settings into the clouddriver Nutanix model
 * objects, and parses the API version setting. The clone-spec overload of buildVmTemplateNutanix
 * is the entry point: it starts from the template built from the VM container spec, then fills
 * image, cluster, optional network and CPU and memory sizing from the smaller builders. Every
 * method is static and keeps no state, and none checks its input for null; NutanixRequestValidator
 * holds the matching checks for non-blank pids, container parent and name, and at least one CPU.
 */
package com.solbevo.vdi.provider.nutanix.common;

import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ImageType;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.GoldenImageSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.nutanix.NutanixConnectionConfig;
import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.ArrayList;
import java.util.List;

public class NutanixParamBuilder {

    private static final Logger logger = Logger.getLogger(NutanixParamBuilder.class);

    private static final int ONE = 1;

    /**
     * launchSpec is read only for network MAC addresses, so it must be non-null only when
     * useGoldenImageNetwork is false; with true the network stays unset on the template.
     */
    public static VmTemplateNutanix buildVmTemplateNutanix(
            CloneSpec goldenImage, VmSpec launchSpec, boolean useGoldenImageNetwork
    ) {
        VmTemplateNutanix vmTemplate = buildVmTemplateNutanix(goldenImage.getVmContainerSpec());
        vmTemplate.setImage(buildImageConfigNutanix(goldenImage.getGoldenImageSpec()));
        vmTemplate.setContainer(buildResourceContainerConfigNutanix(goldenImage.getComputeContainerSpec()));
        if (!useGoldenImageNetwork) {
            vmTemplate.setNetwork(buildNetworkConfigNutanix(goldenImage.getNetworkSpecs(), launchSpec.getNetworkSpecs()));
        }
        vmTemplate.setVmSpec(buildVmCustomization(goldenImage.getComputeProfileSpec()));
        return vmTemplate;
    }

    /**
     * The template id comes from the container's parent and its name from the container name;
     * validation requires both to be non-blank for a KEY_VALUE_ITEM container.
     */
    public static VmTemplateNutanix buildVmTemplateNutanix(VmContainerSpec vmContainerSpec) {
        VmTemplateNutanix vmTemplate = new VmTemplateNutanix();

        vmTemplate.setId(vmContainerSpec.getParent());
        vmTemplate.setName(vmContainerSpec.getName());
        return vmTemplate;
    }

    public static ImageConfigNutanix buildImageConfigNutanix(GoldenImageSpec goldenImageSpec) {
        ImageConfigNutanix imageConfig = new ImageConfigNutanix();

        imageConfig.setId(goldenImageSpec.getPid());
        // Only snapshot-backed templates carry a version id, and then the snapshot spec must be
        // non-null; other image types leave the version id unset.
        if (goldenImageSpec.getImageType() == ImageType.TEMPLATE_VM_WITH_SNAPSHOT) {
            imageConfig.setVersionId(goldenImageSpec.getSnapshotSpec().getPid());
        }
        return imageConfig;
    }

    public static ResourceContainerConfigNutanix buildResourceContainerConfigNutanix
            (ComputeContainerSpec computeContainerSpec) {
        ResourceContainerConfigNutanix resourceContainerConfig = new ResourceContainerConfigNutanix();
        resourceContainerConfig.setClusterReference(computeContainerSpec.getPid());

        return resourceContainerConfig;
    }

    /**
     * Subnets pair with launch specs by position; the golden image list sets the count, so extra
     * launch specs are ignored and absent or null ones leave the MAC unset. For example, two
     * golden networks and one launch spec give two connected subnets, only the first with a MAC
     * address.
     */
    public static NetworkConfigNutanix buildNetworkConfigNutanix(
            List<NetworkSpec> goldenImageNetworkSpecs, List<NetworkSpec> launchSpecNetworkSpecs) {
        NetworkConfigNutanix networkConfig = new NetworkConfigNutanix();

        List<SubnetConfigNutanix> subnetsConfig = new ArrayList<>(goldenImageNetworkSpecs.size());
        for (int i = 0; i < goldenImageNetworkSpecs.size(); i++) {
            NetworkSpec goldenImageNetworkSpec = goldenImageNetworkSpecs.get(i);

            SubnetConfigNutanix subnetConfig = new SubnetConfigNutanix();
            subnetConfig.setIsConnected(true);
            subnetConfig.setUuid(goldenImageNetworkSpec.getPid());

            if (launchSpecNetworkSpecs != null && i < launchSpecNetworkSpecs.size()) {
                NetworkSpec launchSpecNetworkSpec = launchSpecNetworkSpecs.get(i);
                if (launchSpecNetworkSpec != null) {
                    subnetConfig.setMacAddress(launchSpecNetworkSpec.getMacAddress());
                }
            }
            subnetsConfig.add(subnetConfig);
        }
        networkConfig.setSubnets(subnetsConfig);

        return networkConfig;
    }

    public static VmCustomization buildVmCustomization(ComputeProfileSpec computeProfileSpec) {
        VmCustomization vmCustomization = new VmCustomization();

        // Zero or negative thread and core counts are raised to 1, so 0 threads per core becomes
        // 1, which also keeps the modulo and division below from dividing by zero.
        int numThreadsPerCore = Math.max(ONE, computeProfileSpec.getThreadsPerCore());
        int numVcpusPerSocket = Math.max(ONE, computeProfileSpec.getCoresPerSocket());
        int numVCPUs = computeProfileSpec.getNumCPU();
        // Sockets use integer division with a minimum of 1. For example, 8 CPUs at 4 cores per
        // socket gives 2 sockets. Cores that do not divide the CPU count give 1 socket holding
        // every vCPU, so 6 CPUs gives 1 socket of 6 and 2 CPUs gives 1 socket of 2.
        if (numVCPUs % numVcpusPerSocket != 0) {
            numVcpusPerSocket = numVCPUs;
        }
        // With 0 CPUs the remainder is 0, so cores per socket stay as given and the max still
        // yields 1 socket.
        int numSockets = Math.max(ONE, numVCPUs / numVcpusPerSocket);

        vmCustomization.setNumVcpusPerSocket(numVcpusPerSocket);
        vmCustomization.setNumSockets(numSockets);
        vmCustomization.setNumThreadsPerCore(numThreadsPerCore);
        // Memory in MB is widened to long and passed unchanged as MiB.
        vmCustomization.setMemorySizeMib((long) computeProfileSpec.getMemoryInMB());
        return vmCustomization;
    }

    public static VmInfo buildVmInfo(VmSpec launchSpec) {
        VmInfo vmInfo = new VmInfo();
        vmInfo.setComputerName(launchSpec.getName());
        return vmInfo;
    }

    /**
     * Same as buildVmInfo, with the snapshot id added on top of the computer name.
     */
    public static VmInfo buildVmInfoWithSnapshotId(VmSpec launchSpec, String snapshotId) {
        VmInfo vmInfo = buildVmInfo(launchSpec);
        vmInfo.setSnapshotId(snapshotId);
        return vmInfo;
    }

    public static ProviderAccessNutanix buildProviderAccessNutanix(NutanixConnectionConfig connectionConfig) {
        ProviderAccessNutanix providerAccessNutanix = new ProviderAccessNutanix();

        // The URL carries only the https scheme and hostname; no port is added here.
        String url = String.format("https://%s", connectionConfig.getHostname());
        providerAccessNutanix.setUrl(url);
        providerAccessNutanix.setUsername(connectionConfig.getUsername());
        providerAccessNutanix.setPassword(String.valueOf(connectionConfig.getPassword()));
        providerAccessNutanix.setThumbprint(connectionConfig.getThumbprint());

        return providerAccessNutanix;
    }

    /**
     * Returns null both for a null input, without logging, and for an unrecognised value, with a
     * warning; the caller decides what null means.
     */
    public static NutanixApiVersion getNutanixApiVersion(String apiVersion) {
        if (apiVersion == null) {
            return null;
        }

        // Trimming and lowercasing accept forms such as " V42 " as V42, while "v4.2" or "4" match
        // nothing and fall to null.
        NutanixApiVersion nutanixApiVersion = switch (apiVersion.trim().toLowerCase()) {
            case "v3" -> NutanixApiVersion.V3;
            case "v42" -> NutanixApiVersion.V42;
            default -> null;
        };

        if (nutanixApiVersion == null) {
            logger.warn("Invalid Nutanix API version '{}' specified. Supported values are: v3, v42. " +
                    "Default API version will be used", apiVersion);
        }
        return nutanixApiVersion;
    }
}
