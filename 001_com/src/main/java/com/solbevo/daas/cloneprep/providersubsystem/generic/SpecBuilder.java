/*
 * Converts the clone-prep service's request and model objects into the provider API's spec
 * objects, mostly by copying each source's name and managed-object id into the target's name and
 * pid. All members are static and share no state, so they can be called in any order. Many
 * builders return null on null or empty input, so callers must handle a missing spec rather than
 * an empty one; buildTemplateSpec instead throws. Some builders compose others:
 * buildVmSpec(SingleCloneCreationSpec) uses buildNetworkSpecWithMac, and both snapshot variants
 * start from buildVmSpec(VmInfoSpec, int).
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.common.CPInvalidParameterException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.StringUtil;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.service.VmPolicySpec;
import com.solbevo.vdi.provider.api.enums.ComputeContainerType;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.spec.ComputeContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.GoldenImageSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.PolicySpec;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.api.model.spec.StorageContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmAttributesSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;

import java.util.ArrayList;
import java.util.List;

public class SpecBuilder {

  /**
   * Null passes through as null. The switch expression has no default branch, so it must name
   * every CloneDiskType constant to compile.
   */
  public static DiskType getDiskType(CloneDiskType cloneDiskType)
          throws CPInvalidParameterException {
      if (cloneDiskType == null) {
          return null;
      }
      return switch (cloneDiskType) {
          case FULL_DISK -> DiskType.FULL;
          case LINKED_DISK -> DiskType.LINKED;
      };
    }

  /**
   * The source must be non-null because its fields are read directly. A null imageType leaves the
   * image type unset. A snapshot spec is attached when either the snapshot id or the snapshot name
   * is present, so one of its two fields may still be null.
   */
  public static GoldenImageSpec buildGoldenImageSpec(
      SourceTemplateSpec source, ImageType imageType) {
    GoldenImageSpec giSpec = new GoldenImageSpec();
    giSpec.setName(source.vmName);
    giSpec.setPid(source.vmMoId);

    if (imageType != null) {
      giSpec.setImageType(getImageType(imageType));
    }

    if (source.snapshotId != null || source.snapshotName != null) {
      final SnapshotSpec snapshotSpec = new SnapshotSpec();
      snapshotSpec.setName(source.snapshotName);
      snapshotSpec.setPid(source.snapshotId);
      giSpec.setSnapshotSpec(snapshotSpec);
    }
    return giSpec;
  }

  /**
   * Returns null when the template has no source, even if a parent is set. A present parent is
   * built with the same imageType and linked as the parent of the source's spec.
   */
  public static GoldenImageSpec buildGoldenImageSpec(
      TemplateVmSpec templateVmSpec, ImageType imageType) {
    if (templateVmSpec.source == null) {
      return null;
    }

    final GoldenImageSpec giSpec = buildGoldenImageSpec(templateVmSpec.source, imageType);
    if (templateVmSpec.parent != null) {
      giSpec.setParent(buildGoldenImageSpec(templateVmSpec.parent, imageType));
    }

    return giSpec;
  }

    /**
     * Mirrors getDiskType for image types: null maps to null, and each constant maps to the
     * provider constant with the same name.
     */
    private static com.solbevo.vdi.provider.api.enums.ImageType getImageType(final ImageType type)
            throws CPInvalidParameterException {
        if (type == null) {
            return null;
        }

        return switch (type) {
            case VM -> com.solbevo.vdi.provider.api.enums.ImageType.VM;

            case TEMPLATE_VM -> com.solbevo.vdi.provider.api.enums.ImageType.TEMPLATE_VM;

            case VM_WITH_SNAPSHOT -> com.solbevo.vdi.provider.api.enums.ImageType.VM_WITH_SNAPSHOT;

            case TEMPLATE_VM_WITH_SNAPSHOT ->
                    com.solbevo.vdi.provider.api.enums.ImageType.TEMPLATE_VM_WITH_SNAPSHOT;
        };
    }

  /**
   * Only the container name and managed-object id are copied; null input gives null.
   */
  public static WorkloadContainerSpec buildWorkloadContainerSpec(
      ResourceInfo.WorkloadContainerSpec workloadContainerSpec) {
    if (workloadContainerSpec == null) {
      return null;
    }

    final WorkloadContainerSpec wcSpec = new WorkloadContainerSpec();
    wcSpec.setName(workloadContainerSpec.containerName);
    wcSpec.setPid(workloadContainerSpec.containerMoId);
    return wcSpec;
  }

  /**
   * The container type is always CLUSTER, since the input describes a cluster.
   */
  public static ComputeContainerSpec buildComputeContainerSpec(
          ResourceInfo.ClusterSpec clusterSpec) {
    if (clusterSpec == null) {
      return null;
    }

    final ComputeContainerSpec spec = new ComputeContainerSpec();
    spec.setType(ComputeContainerType.CLUSTER);
    spec.setName(clusterSpec.clusterName);
    spec.setPid(clusterSpec.clusterMoId);
    return spec;
  }

  /**
   * A null or empty array gives null rather than an error. A longer array is rejected through
   * Assert.that before element zero is read, so only a single container reaches the spec, together
   * with its additionalData.
   */
  public static StorageContainerSpec buildStorageContainerSpec(
      ResourceInfo.StorageContainerSpec[] storageContainerSpecs) {
    if (storageContainerSpecs == null || storageContainerSpecs.length == 0) {
      return null;
    }
    Assert.that(
            storageContainerSpecs.length == 1, "Multiple storage containers are not supported yet");
    final ResourceInfo.StorageContainerSpec storageSpec = storageContainerSpecs[0];

    final StorageContainerSpec scSpec = new StorageContainerSpec();
    scSpec.setName(storageSpec.storageName);
    scSpec.setPid(storageSpec.storageMoId);
    scSpec.setAdditionalData(storageSpec.additionalData);
    return scSpec;
  }

  /**
   * Builds one NetworkSpec per element in array order, copying name, id and additionalData. No MAC
   * address is set here; buildNetworkSpecWithMac covers that.
   */
  public static List<NetworkSpec> buildNetworkSpec(ResourceInfo.NetworkSpec[] networkSpecs) {
    if (networkSpecs == null || networkSpecs.length == 0) {
      return null;
    }
    List<NetworkSpec> networkSpecList = new ArrayList<>();
    for (var networkSpec : networkSpecs) {
      final NetworkSpec nwSpec = new NetworkSpec();
      nwSpec.setName(networkSpec.networkName);
      nwSpec.setPid(networkSpec.networkMoId);
      nwSpec.setAdditionalData(networkSpec.additionalData);
      networkSpecList.add(nwSpec);
    }

    return networkSpecList;
  }

  /**
   * All-or-nothing: a list is returned only if the loop completes, and it keeps the input order.
   */
  public static List<NetworkSpec> buildNetworkSpecWithMac(List<VmResourceInfo.VmNetworkSpec> vmNetworkSpecs) {
    if (vmNetworkSpecs == null || vmNetworkSpecs.isEmpty()) {
      return null;
    }
    List<NetworkSpec> networkSpecs = new ArrayList<>();
    for (var vmNetworkSpec : vmNetworkSpecs) {
      // Network specs are only returned when every network has a MAC address
      if (StringUtil.isBlank(vmNetworkSpec.macAddress)) {
        // For example, with two networks where only the first has a MAC, one spec is already built
        // when the second is reached, and it is discarded because the method returns null.
        return null;
      }
      NetworkSpec nwSpec = new NetworkSpec();
      nwSpec.setName(vmNetworkSpec.nwName);
      nwSpec.setPid(vmNetworkSpec.nwMoid);
      nwSpec.setMacAddress(vmNetworkSpec.macAddress);
      networkSpecs.add(nwSpec);
    }

    return networkSpecs;
  }

  /**
   * Copies the profile identity and the CPU, memory, core and thread values as given, with no
   * checks or defaults.
   */
  public static ComputeProfileSpec buildComputeProfileSpec(
      ComputeOverrideSpec computeOverrideSpec) {
    if (computeOverrideSpec == null) {
      return null;
    }

    final ComputeProfileSpec cpSpec = new ComputeProfileSpec();
    cpSpec.setName(computeOverrideSpec.profileName);
    cpSpec.setPid(computeOverrideSpec.profileMoId);
    cpSpec.setNumCPU(computeOverrideSpec.numCPU);
    cpSpec.setMemoryInMB(computeOverrideSpec.memoryInMB);
    cpSpec.setCoresPerSocket(computeOverrideSpec.coresPerSocket);
    cpSpec.setThreadsPerCore(computeOverrideSpec.threadsPerCore);
    return cpSpec;
  }

  /**
   * Builds one PolicySpec per element in array order; a null or empty array gives null.
   */
  public static List<PolicySpec> buildPolicySpecs(VmPolicySpec[] vmPolicySpecs) {
    if (vmPolicySpecs == null || vmPolicySpecs.length == 0) {
      return null;
    }

    final List<PolicySpec> policySpecs = new ArrayList<>();
    for (var vmPolicySpec : vmPolicySpecs) {
      final PolicySpec policySpec = new PolicySpec();
      policySpec.setName(vmPolicySpec.policyName);
      policySpec.setPid(vmPolicySpec.policyMoId);
      policySpec.setAdditionalData(vmPolicySpec.additionalData);
      policySpecs.add(policySpec);
    }

    return policySpecs;
  }

  public static VmContainerSpec buildVmContainerSpec(final TemplateSpec templateSpec) {
    if(templateSpec == null) return null;

    // A missing container type is treated as NONE, so getVmContainerType never receives null.
    final TemplateSpec.VmContainerType vmContainerType =  templateSpec.vmContainerType == null ? TemplateSpec.VmContainerType.NONE : templateSpec.vmContainerType;

    final VmContainerSpec vmContainer = new VmContainerSpec();
    vmContainer.setType(getVmContainerType(vmContainerType));
    vmContainer.setName(templateSpec.vmContainerName);
    // Only key-value-item containers get a parent, derived from the template's name and id by
    // CpeUtil. Comparing the raw field gives the same result as comparing the defaulted value,
    // because NONE never equals KEY_VALUE_ITEM.
    if(templateSpec.vmContainerType == TemplateSpec.VmContainerType.KEY_VALUE_ITEM) {
      final String poolContainerName = CpeUtil.getCpePoolContainerName(
          templateSpec.name, templateSpec.id);
      vmContainer.setParent(poolContainerName);
    }
    return vmContainer;
  }

  /**
   * Expects a non-null type, since a switch on null throws NullPointerException; the caller
   * substitutes NONE for null. The default branch throws CPInvalidParameterException for any
   * constant beyond the four mapped ones.
   */
  private static VmContainerType getVmContainerType(final TemplateSpec.VmContainerType type)
      throws CPInvalidParameterException {
    return switch (type) {
      case FOLDER -> VmContainerType.FOLDER;
      case TAG -> VmContainerType.TAG;
      case KEY_VALUE_ITEM -> VmContainerType.KEY_VALUE_ITEM;
      case NONE -> VmContainerType.NONE;
      default ->  throw new CPInvalidParameterException(
              "Unsupported VM Container Type: " + type,
              "templateSpec.vmContainerType",
              CPInvalidParameterException.Reason.ValidationFailure);
    };
  }

  /**
   * The vTPM flag is always set. Tags and key-value pairs are added only when a template is given,
   * each holding the pool id first and then the name.
   */
  public static VmAttributesSpec buildVmAttributesSpec(final boolean enableVtpm, final TemplateSpec templateSpec) {
    final VmAttributesSpec vmAttributesSpec = new VmAttributesSpec();
    vmAttributesSpec.setVTpmEnabled(enableVtpm);
    if(templateSpec != null) {
      // List.of rejects null elements, so templateSpec.id and templateSpec.name must both be
      // non-null here.
      vmAttributesSpec.setTags(List.of(templateSpec.id, templateSpec.name));
      final List<PrimitiveValue<String>> keyValuePairs = new ArrayList<>();
      keyValuePairs.add(new PrimitiveValue<>("PoolId", templateSpec.id));
      keyValuePairs.add(new PrimitiveValue<>("PoolName", templateSpec.name));
      vmAttributesSpec.setKeyValue(keyValuePairs);
    }
    return vmAttributesSpec;
  }

  /**
   * Unlike the other list builders, empty or null input throws instead of returning null. Each
   * entry becomes one provider TemplateSpec holding its name and moid, in input order.
   */
  public static List<com.solbevo.vdi.provider.api.model.spec.TemplateSpec> buildTemplateSpec(
          TemplateVmSpec.SingleTemplateVmSpec[] singleTemplateVmSpecs) {
    if (singleTemplateVmSpecs == null || singleTemplateVmSpecs.length == 0) {
      throw new CPInvalidParameterException(
              "At least one SingleTemplateVmSpec is required to build TemplateSpec",
              "singleTemplateVmSpecs",
              CPInvalidParameterException.Reason.NullOrEmpty);
    }
    final List<com.solbevo.vdi.provider.api.model.spec.TemplateSpec> templateSpecs = new ArrayList<>();
    for (var singleSpec : singleTemplateVmSpecs) {
      final com.solbevo.vdi.provider.api.model.spec.TemplateSpec tplSpec = new com.solbevo.vdi.provider.api.model.spec.TemplateSpec();
      tplSpec.setName(singleSpec.name);
      tplSpec.setPid(singleSpec.moid);
      templateSpecs.add(tplSpec);
    }
    return templateSpecs;
  }

  /**
   * Only the clone's id and name are copied; the argument must be non-null.
   */
  public static VmSpec buildVmSpec(SingleCloneSpec singleCloneSpec) {
    final VmSpec vmSpec = new VmSpec();
    vmSpec.setPid(singleCloneSpec.cloneMOID);
    vmSpec.setName(singleCloneSpec.cloneName);
    return vmSpec;
  }

  public static VmSpec buildVmSpec(SingleCloneCreationSpec singleCloneSpec) {
    final VmSpec vmSpec = new VmSpec();
    vmSpec.setPid(singleCloneSpec.cloneMOID);
    vmSpec.setName(singleCloneSpec.cloneName);
    // The clone gets network specs only if every network has a MAC address; otherwise the network
    // specs are set to null.
    vmSpec.setNetworkSpecs(buildNetworkSpecWithMac(singleCloneSpec.networkSpecs));
    return vmSpec;
  }

  /**
   * cloneIndex must be a valid index into singleVmInfoSpecs, or the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public static VmSpec buildVmSpec(final VmInfoSpec infoSpec, final int cloneIndex) {
    final VmSpec vmSpec = new VmSpec();
    vmSpec.setPid(infoSpec.singleVmInfoSpecs[cloneIndex].vmMOID);
    vmSpec.setName(infoSpec.singleVmInfoSpecs[cloneIndex].vmName);
    return vmSpec;
  }

  /**
   * Attaches exactly one snapshot, holding both its id and its name, in an unmodifiable list;
   * vmSnapshotSpec must be non-null.
   */
  public static VmSpec buildVmInfoWithSnapshotSpec(
      final VmInfoSpec infoSpec, final int cloneIndex, final VmResourceInfo.VmSnapshotSpec vmSnapshotSpec) {
    final VmSpec vmSpec = buildVmSpec(infoSpec, cloneIndex);
    final SnapshotSpec snapshotSpec = new SnapshotSpec();
    snapshotSpec.setPid(vmSnapshotSpec.snapshotMoid);
    snapshotSpec.setName(vmSnapshotSpec.snapshotName);
    vmSpec.setSnapshotSpecs(List.of(snapshotSpec));
    return vmSpec;
  }

  /**
   * Identifies the snapshot by name only and leaves its pid unset, so whatever consumes the spec
   * has to resolve the snapshot from its name.
   */
  public static VmSpec buildVmInfoWithSnapshotName(
          final VmInfoSpec infoSpec, final int cloneIndex, final String snapshotName) {
    final VmSpec vmSpec = buildVmSpec(infoSpec, cloneIndex);
    SnapshotSpec snapshotSpec = new SnapshotSpec();
    snapshotSpec.setName(snapshotName);
    vmSpec.setSnapshotSpecs(List.of(snapshotSpec));
    return vmSpec;
  }

}
