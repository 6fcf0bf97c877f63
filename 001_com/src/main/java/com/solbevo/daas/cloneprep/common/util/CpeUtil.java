/*
 * Builds the request objects sent to the clone-preparation engine out of specs the caller already
 * holds, and makes names for pool containers and IT machines. The array-based builders copy the
 * UUID, name and MOID of each SingleCloneSpec into fresh entries. The single-spec and field-based
 * overloads wrap their input in a one-element array and delegate, so validation lives only in the
 * array versions. Template, workload container and other nested specs are assigned by reference,
 * not copied. The provisioning builders point their template spec at a named VM container through
 * getTemplateSpecForVmContainer. No state is kept, so the methods can be called in any order.
 */
package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec.SingleTemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec.SingleVmInfoSpec;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo.WorkloadContainerSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec.VmContainerType;

import java.util.UUID;

/**
 * Common apis used by other components to build
 * CPE Request/Response spec
 */

public class CpeUtil {

    /** Build name for the CPE Pool/IT container */
    public static String getCpePoolContainerName(String poolName, String poolId) {
        // Joins name and id with hyphens after a fixed prefix, so pool "sales" with id "42" ends
        // in "-sales-42". A null argument becomes the text "null" through string concatenation.
        return "Horizon-" + poolName +"-" + poolId;
    }

    /**
     * Build template spec for VM container that will contain the given corresponding VMs.
     * 
     * @param templateSpec Template spec from any of the existing resource specs that has
     *                     same i.e master/pool and template level data.
     * @param vmContainerName Name of the VM container i.e internal/user VMs.
     * 
     * @return Template spec with the given VM container name.
     */
    public static TemplateSpec getTemplateSpecForVmContainer(TemplateSpec templateSpec,
            String vmContainerName) {
        // Only id, name and container type are carried over and the container name is replaced.
        // Any other TemplateSpec fields stay at their defaults, and the input object is not
        // modified.
        TemplateSpec newTemplateSpec = new TemplateSpec();
        newTemplateSpec.id = templateSpec.id;
        newTemplateSpec.name = templateSpec.name;
        newTemplateSpec.vmContainerName = vmContainerName;
        newTemplateSpec.vmContainerType = templateSpec.vmContainerType;

        return newTemplateSpec;
    }

    /**
     * Generates computer account name for the given pool name by calculating hashCode for a generated UUID.
     */
    public static String generateComputerAccountName(String poolName) {
        /*
         * We do not want the hash code to be equal to Integer.MIN_VALUE. Because, Math.abs(Integer.MIN_VALUE)
         * can cause an integer overflow and return a negative value.
         */
        int uuidHash;
        // The loop body is empty because the update clause draws a new hash; the loop ends at the
        // first hash that is not Integer.MIN_VALUE.
        for (uuidHash = UUID.randomUUID().toString().hashCode();
                uuidHash == Integer.MIN_VALUE;
                uuidHash = UUID.randomUUID().toString().hashCode()) {}

        // Keeps at most the first four characters of the pool name; a null poolName throws
        // NullPointerException here.
        String shortPoolName = poolName;
        if (shortPoolName.length() > 4) {
            shortPoolName = poolName.substring(0, 4);
        }

        String computerName = String.format("%s%s%s",
                "it-",
                shortPoolName,
                Math.abs(uuidHash));

        // Caps the name at 15 characters, so trailing hash digits are cut first. Example: pool
        // "finance" becomes "fina", and hash -1234567890 gives "it-fina1234567890" (17
        // characters), which is cut to "it-fina12345678". A two-character pool name gives at most
        // 3+2+10 = 15 characters and is never cut.
        if (computerName.length() > 15) {
            computerName = computerName.substring(0, 15);
        }

        return computerName;
    }

    /**
     * Maps each clone entry to a SingleVmInfoSpec at the same index. A null array throws
     * NullPointerException when its length is read, and an empty array yields an empty entry list.
     */
    public static VmInfoSpec buildVmInfoSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec[] cloneSpecs) {
        VmInfoSpec infoSpec = new VmInfoSpec();
        infoSpec.templateSpec = templateSpec;
        infoSpec.workloadContainerSpec = workloadContainerSpec;

        infoSpec.singleVmInfoSpecs = new SingleVmInfoSpec[cloneSpecs.length];
        for (int i = 0; i < cloneSpecs.length; i++) {
            SingleVmInfoSpec singleVmInfoSpec = new SingleVmInfoSpec();
            singleVmInfoSpec.vmUUID = cloneSpecs[i].cloneUUID;
            singleVmInfoSpec.vmName = cloneSpecs[i].cloneName;
            singleVmInfoSpec.vmMOID = cloneSpecs[i].cloneMOID;

            infoSpec.singleVmInfoSpecs[i] = singleVmInfoSpec;
        }

        return infoSpec;
    }

    /**
     * A null cloneSpec gets past the array wrapping and fails with NullPointerException when the
     * loop reads its fields.
     */
    public static VmInfoSpec buildVmInfoSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec cloneSpec) {
        return buildVmInfoSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {cloneSpec});
    }

    /**
     * Builds a throwaway SingleCloneSpec from loose identifiers so that callers without one can
     * still get a single-entry VmInfoSpec.
     */
    public static VmInfoSpec buildVmInfoSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            String vmUUID,
            String vmName,
            String vmMOID) {
        SingleCloneSpec cloneSpec = new SingleCloneSpec();
        cloneSpec.cloneUUID = vmUUID;
        cloneSpec.cloneName = vmName;
        cloneSpec.cloneMOID = vmMOID;

        return buildVmInfoSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {cloneSpec});
    }

    /**
     * A null array is rejected here, but an empty one is accepted and yields a power spec with no
     * clones. Each entry is copied into a new SingleCloneSpec that holds only UUID, name and MOID,
     * so any other fields of the inputs are not carried over.
     */
    public static ClonePowerSpec buildClonePowerSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec[] cloneSpecs) {
        if (cloneSpecs == null) {
            throw new IllegalArgumentException("CloneSpec must be provided to build ClonePowerSpec");
        }

        ClonePowerSpec powerSpec = new ClonePowerSpec();
        powerSpec.templateSpec = templateSpec;
        powerSpec.workloadContainerSpec = workloadContainerSpec;

        powerSpec.singleCloneSpecs = new SingleCloneSpec[cloneSpecs.length];
        for (int i = 0; i < cloneSpecs.length; i++) {
            SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
            singleCloneSpec.cloneUUID = cloneSpecs[i].cloneUUID;
            singleCloneSpec.cloneName = cloneSpecs[i].cloneName;
            singleCloneSpec.cloneMOID = cloneSpecs[i].cloneMOID;

            powerSpec.singleCloneSpecs[i] = singleCloneSpec;
        }

        return powerSpec;
    }

    public static ClonePowerSpec buildClonePowerSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec singleCloneSpec) {
        // A null singleCloneSpec passes the null-array check because the wrapping array exists; it
        // then fails in the copy loop.
        return buildClonePowerSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {singleCloneSpec});
    }

    public static ClonePowerSpec buildClonePowerSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            String cloneUUID,
            String cloneName,
            String cloneMOID) {
        SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
        singleCloneSpec.cloneUUID = cloneUUID;
        singleCloneSpec.cloneName = cloneName;
        singleCloneSpec.cloneMOID = cloneMOID;

        return buildClonePowerSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {singleCloneSpec});
    }

    public static CloneDeleteSpec buildCloneDeleteSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec[] cloneSpecs) {
        // Unlike the power builder, this one also rejects an empty array, so a delete spec it
        // returns names at least one clone.
        if (cloneSpecs == null || cloneSpecs.length == 0) {
            throw new IllegalArgumentException("At least one CloneSpec must be provided to build CloneDeleteSpec");
        }

        CloneDeleteSpec deleteSpec = new CloneDeleteSpec();
        deleteSpec.templateSpec = templateSpec;
        deleteSpec.workloadContainerSpec = workloadContainerSpec;

        deleteSpec.singleCloneSpecs = new SingleCloneSpec[cloneSpecs.length];
        for (int i = 0; i < cloneSpecs.length; i++) {
            SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
            singleCloneSpec.cloneUUID = cloneSpecs[i].cloneUUID;
            singleCloneSpec.cloneName = cloneSpecs[i].cloneName;
            singleCloneSpec.cloneMOID = cloneSpecs[i].cloneMOID;

            deleteSpec.singleCloneSpecs[i] = singleCloneSpec;
        }

        return deleteSpec;
    }

    public static CloneDeleteSpec buildCloneDeleteSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            SingleCloneSpec singleCloneSpec) {
        // Delegates so the single-clone path gets the same non-empty check and per-entry copy as
        // the array version.
        return buildCloneDeleteSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {singleCloneSpec});
    }

    public static CloneDeleteSpec buildCloneDeleteSpec(TemplateSpec templateSpec,
            WorkloadContainerSpec workloadContainerSpec,
            String cloneUUID,
            String cloneName,
            String cloneMOID) {
        // The identifiers are wrapped without validation; null values pass through into the delete
        // request unchanged.
        SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
        singleCloneSpec.cloneUUID = cloneUUID;
        singleCloneSpec.cloneName = cloneName;
        singleCloneSpec.cloneMOID = cloneMOID;

        return buildCloneDeleteSpec(templateSpec, workloadContainerSpec, new SingleCloneSpec[] {singleCloneSpec});
    }

    /**
     * Build Clone Provisioning Spec for IT VM
     * 
     * @param primingSpec ResourcePrimingSpec used for provisioning CPE IT machine along with underlying CPE pool.
     * @param machineName name of the machine
     * 
     * @return Clone provisioning spec to provision the IT VM
     */
    public static CloneProvisioningSpec buildCloneProvisioningSpec(ResourcePrimingSpec primingSpec, 
            String machineName) {
        // Provisions the IT machine as a full-disk clone placed in the "InternalVMs" container.
        // The remaining nested specs are shared by reference with the priming spec.
        CloneProvisioningSpec provSpec = new CloneProvisioningSpec();
        provSpec.providerConnSpec = primingSpec.providerConnSpec;
        provSpec.masterVmSpec = primingSpec.masterVmSpec;
        provSpec.workloadContainerSpec = primingSpec.workloadContainerSpec;
        provSpec.cloneDiskType = CloneDiskType.FULL_DISK;
        provSpec.storageContainerSpecs = primingSpec.storageContainerSpecs;
        provSpec.clusterSpec = primingSpec.clusterSpec;
        provSpec.templateSpec = CpeUtil.getTemplateSpecForVmContainer(primingSpec.templateSpec, "InternalVMs");
        provSpec.networkSpecs = primingSpec.networkSpecs;
        provSpec.useNetworkFromParentImage = primingSpec.useNetworkFromParentImage;
        // Only the first compute override is used; a null or empty computeOrideSpecs array makes
        // this line throw.
        provSpec.computeOrideSpec = primingSpec.computeOrideSpecs[0];
        provSpec.vmPolicySpecs = primingSpec.vmPolicySpecs;

        provSpec.singleCloneSpecs = new SingleCloneCreationSpec[1];
        SingleCloneCreationSpec singleCloneSpec = new SingleCloneCreationSpec();
        // A name supplied by the caller wins, and null falls back to the priming spec's
        // itMachineName. The UUID always comes from the priming spec.
        if(machineName != null){
            singleCloneSpec.cloneName = machineName;
        }else
            singleCloneSpec.cloneName = primingSpec.itMachineName;

        singleCloneSpec.cloneUUID = primingSpec.itMachineUUID;

        provSpec.singleCloneSpecs[0] = singleCloneSpec;

        return provSpec;
    }

    public static CloneProvisioningSpec buildCloneProvisioningSpec(CloneResyncSpec resyncSpec,
            SingleCloneResyncSpec singleCloneResyncSpec) {
        // Recreates one pool clone from the new master VM in the "PoolVMs" container. Disk type
        // and compute override come straight from the resync spec. Compared with the priming
        // variant, providerConnSpec is left unset and enableVtpm is copied.
        CloneProvisioningSpec provSpec = new CloneProvisioningSpec();

        provSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
        provSpec.workloadContainerSpec = resyncSpec.workloadContainerSpec;
        provSpec.cloneDiskType = resyncSpec.cloneDiskType;
        provSpec.storageContainerSpecs = resyncSpec.storageContainerSpecs;
        provSpec.clusterSpec = resyncSpec.clusterSpec;
        provSpec.templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs");
        provSpec.networkSpecs = resyncSpec.networkSpecs;
        provSpec.useNetworkFromParentImage = resyncSpec.useNetworkFromParentImage;
        provSpec.computeOrideSpec = resyncSpec.computeOrideSpec;
        provSpec.vmPolicySpecs = resyncSpec.vmPolicySpecs;

        SingleCloneCreationSpec singleCloneCreationSpec = new SingleCloneCreationSpec();
        singleCloneCreationSpec.cloneName = singleCloneResyncSpec.cloneName;
        singleCloneCreationSpec.cloneUUID = singleCloneResyncSpec.cloneUUID;
        // Per-clone network settings are carried alongside the pool-wide networkSpecs set above.
        singleCloneCreationSpec.networkSpecs = singleCloneResyncSpec.networkSpecs;
        provSpec.singleCloneSpecs = new SingleCloneCreationSpec[] {singleCloneCreationSpec};

        provSpec.enableVtpm = resyncSpec.enableVtpm;

        return provSpec;
    }

    public static TemplateVmSpec buildTemplateVmSpecForItVm(ResourcePrimingSpec resourceSpec,
            VmContainerType vmContainerType,
            boolean isPrime) {
        // When isPrime is true, the master VM and its snapshot are recorded as the parent and the
        // MOID is left out. Otherwise no parent is set and the IT machine's MOID is included. Name
        // and UUID are set in both cases.
        TemplateVmSpec templateVmSpec = new TemplateVmSpec();

        if (isPrime) {
            SourceTemplateSpec parent = new SourceTemplateSpec();
            parent.vmName = resourceSpec.masterVmSpec.vmName;
            parent.vmMoId = resourceSpec.masterVmSpec.vmMoId;
            parent.vmUUID = resourceSpec.masterVmSpec.vmUUID;
            parent.snapshotName = resourceSpec.masterVmSpec.snapshotName;
            parent.snapshotId = resourceSpec.masterVmSpec.snapshotId;

            templateVmSpec.parent = parent;
        }

        templateVmSpec.workloadContainerSpec = resourceSpec.workloadContainerSpec;

        // A fresh TemplateSpec takes the caller's container type instead of going through
        // getTemplateSpecForVmContainer, so no VM container name is set here.
        TemplateSpec templateSpec = new TemplateSpec();
        templateSpec.vmContainerType = vmContainerType;
        templateSpec.id = resourceSpec.templateSpec.id;
        templateSpec.name = resourceSpec.templateSpec.name;

        templateVmSpec.templateSpec = templateSpec;

        SingleTemplateVmSpec singleTemplateVmSpec = new SingleTemplateVmSpec();
        singleTemplateVmSpec.name = resourceSpec.itMachineName;

        if (!isPrime) {
            singleTemplateVmSpec.moid = resourceSpec.itMachineMOID;
        }

        singleTemplateVmSpec.uuid = resourceSpec.itMachineUUID;
        templateVmSpec.singleTemplateVmSpecs = new SingleTemplateVmSpec[] {singleTemplateVmSpec};

        return templateVmSpec;
    }
}
