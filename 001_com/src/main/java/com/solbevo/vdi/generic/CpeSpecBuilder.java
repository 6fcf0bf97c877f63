package com.solbevo.vdi.generic;

import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo.VmNetworkSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo.VmSnapshotSpec;
import com.solbevo.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec.CloneCustomizationType;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ResourceInfo.ClusterSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo.NetworkSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo.StorageContainerSpec;
import com.solbevo.daas.cloneprep.service.ResourceInfo.WorkloadContainerSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.network.NetworkAssignmentService;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.naming.NamingException;

/**
 * Builder class for creating CPE (Clone Preparation Engine) operation specifications
 * 
 * <p>This utility class provides factory methods for creating all CPE specification objects
 * used in CPE (Clone Preparation Engine) operations.</p>
 * 
 * <p><strong>Supported Operations:</strong></p>
 * <ul>
 *   <li>Priming operations (creation and unpriming)</li>
 *   <li>VM lifecycle operations (clone, resync, refresh, delete, finalize, power)</li>
 *   <li>Configuration specifications (provider, AD connection, guest customization)</li>
 *   <li>Resource specifications (compute, network, storage)</li>
 * </ul>
 */
public final class CpeSpecBuilder {
    private static final Logger log = Logger.getLogger(CpeSpecBuilder.class);
    /**
     * Shared log text for the per-clone builders, whose UUID lookup failures are logged but do not
     * abort the spec.
     */
    private static final String FAILED_UUID_MSG = "Failed to retrieve UUID for VM {}.";

    /**
     * Holds static builders only and is never instantiated.
     */
    private CpeSpecBuilder() {}
    
    /**
     * Builds resource unpriming specification for a pool.
     * 
     * @param poolInfo Pool information containing configuration
     * @param controller Generic controller for accessing pool manager services
     * @param parameters Unprime parameters for cleanup operations
     * @return Configured ResourcePrimingSpec for unpriming
     * @throws ClonePrepInvalidParamFault If specification building fails
     * @throws NamingException If AD connection specification building fails
     */
    public static ResourcePrimingSpec buildResourceUnprimingSpec(PoolInformation poolInfo, GenericController controller, CpeHelper.UnprimeParameters parameters)
                                                        throws ClonePrepInvalidParamFault, NamingException {
        // Provider and AD connection specs are rebuilt from the controller on every call. The
        // domain DN and AD container come from the caller's parameters, not from the pool.
        ResourcePrimingSpec spec = new ResourcePrimingSpec();
        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());
        spec.adConnSpec = buildAdConnectionSpec(controller, poolInfo.getAdDomainSite(), parameters.domainConnectionDN, parameters.adContainer);

        spec.guestCustSpec = parameters.guestCustSpec;
        spec.itMachineUUID = poolInfo.getServerGroupObjectGUID(); 
        spec.itMachineName = parameters.internalTemplateName;
        spec.itMachineMOID = parameters.internalTemplateMoid;
        // The pre-created account flag follows the pool's priming computer account, while the
        // computer name comes from parameters. Both must agree for unpriming to target the right
        // account.
        spec.usePreCreatedItComputerAccount = poolInfo.getPrimingComputerAccount() != null;
        spec.itComputerName = parameters.itComputerName;
        spec.templateSpec = getTemplateUnprimingSpec(poolInfo, parameters.unprimeCleanup);
        if (parameters.workloadContainerSpec != null) {
            spec.workloadContainerSpec = parameters.workloadContainerSpec;

        }
        return spec;

    }
    
    /**
     * Builds the priming spec. On initial publish the current image, current cluster and current
     * resources are used. Otherwise (isInitialPublish false) every resource lookup passes
     * isPending true. The source template always comes from the pending image's parent VM and
     * snapshot attributes.
     */
    public static ResourcePrimingSpec buildResourcePrimingSpec(PoolInformation poolInfo, GenericController ctrlr)
            throws ClonePrepInvalidParamFault, NamingException {
        ResourcePrimingSpec spec = new ResourcePrimingSpec();
        
        // Check if this is an initial publish (first time) or incremental update
        boolean isInitialPublish = DesktopPool.NgvcOperationType.InitialPublish.equals(
                poolInfo.getNgvcOperation().getOperationType());
        
        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(ctrlr.getProviderConfig());

        
        SourceTemplateSpec masterVm = buildSourceTemplateSpec(poolInfo);
        
        String domainAccount = PoolConfigUtil.getDomainForPriming(isInitialPublish, poolInfo);
        String adContainerPath = PoolConfigUtil.getADContainerForPriming(isInitialPublish, poolInfo);
        spec.adConnSpec = buildAdConnectionSpec(ctrlr, poolInfo.getAdDomainSite(), domainAccount, adContainerPath);
        
        String customizationStrategy = (isInitialPublish) ? 
                poolInfo.getCurrentImage().getCustomizationStrategy() : 
                poolInfo.getPendingImage().getCustomizationStrategy();
        spec.guestCustSpec = buildGuestCustomizationSpec(customizationStrategy);
        
        spec.masterVmSpec = masterVm; 
        spec.itMachineUUID = poolInfo.getServerGroupObjectGUID(); 
        spec.itMachineName = PoolConfigUtil.buildItVmName(poolInfo); 
        String itComputerName = poolInfo.getPrimingComputerAccount();
        // The pre-created account flag follows whether the pool has a priming computer account.
        // The name is only copied when present.
        spec.usePreCreatedItComputerAccount = itComputerName != null;
        if (itComputerName != null) {
            spec.itComputerName = itComputerName;
        }
        
        // Build ClusterSpec - use the pending cluster unless this is an initial publish
        ResourceInfo.ClusterSpec clusterSpec = new ResourceInfo.ClusterSpec();
        clusterSpec.clusterMoId = PoolConfigUtil.getResourcePool(poolInfo, !isInitialPublish);
        spec.clusterSpec = clusterSpec;

        // Determine network resolution source once, then build NetworkSpec consistently.
        spec.useNetworkFromParentImage = PoolConfigUtil.shouldUseParentImageNetwork(poolInfo, !isInitialPublish);
        if (!spec.useNetworkFromParentImage) {
            // This call can write "primingResolvedNetworkId" into the pool flags and throws
            // IllegalStateException if no network resolves. Nothing is resolved or persisted when
            // the parent image network is used.
            String resolvedPrimingNetworkId = resolvePrimingNetworkForBuild(poolInfo, isInitialPublish);
            spec.networkSpecs = buildNetworkSpec(poolInfo, !isInitialPublish, resolvedPrimingNetworkId);
        } else {
            // itComputerName may be null here when no priming computer account is configured.
            log.trace("Using parent image network for clone of VM {} in pool {}", itComputerName, poolInfo.getName());
        }
        
        WorkloadContainerSpec workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, !isInitialPublish);
        if (workloadContainerSpec != null) {
            spec.workloadContainerSpec = workloadContainerSpec;
        }
        
        StorageContainerSpec[] storageContainerSpecs = buildStorageContainerSpec(poolInfo, !isInitialPublish);
        if (storageContainerSpecs != null) {
            spec.storageContainerSpecs = storageContainerSpecs;
        }
        
        // An explicit compute profile wins. Otherwise CPU and memory numbers come from a compute
        // profile map: the current image's map on initial publish, or the one populated from the
        // pending compute profile DN.
        ComputeOverrideSpec computeOverrideSpec = buildComputeOverrideSpec(poolInfo, !isInitialPublish);
        if (computeOverrideSpec != null) {
            // Priming fills the array field computeOrideSpecs, while clone and resync fill the
            // single field computeOrideSpec.
            spec.computeOrideSpecs = new ComputeOverrideSpec[] {computeOverrideSpec};
        } else {
            Map<String, String> computeProfileMap = (isInitialPublish) ?
                poolInfo.getCurrentImage().getComputeProfileMap() :  
                poolInfo.populateComputeProfileMap(poolInfo.getPendingComputeProfileDN());
            if (computeProfileMap != null) {
                computeOverrideSpec = createComputeOverrideSpecFromMap(computeProfileMap);
                spec.computeOrideSpecs = new ComputeOverrideSpec[] {computeOverrideSpec};
            }
        }
     
        spec.templateSpec = getTemplateSpec(poolInfo);
        
        return spec;
    }

    /**
     * Builds VM clone creation specification.
     * 
     * <p>Creates a VM clone creation specification tailored for cloneing operations.
     * This specification includes template information, cluster target, network
     * configuration, storage settings, compute overrides, guest customization and AD settings.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * CloneProvisioningSpec cloneSpec = CpeSpecBuilder.buildVmCloneSpec(poolInfo, vmInfo, controller);
     * </pre>
     * 
     * @param poolInfo Pool information containing configuration
     * @param vmInfo VM information containing lifecycle details
     * @param controller Generic controller for accessing provider and pool manager services
     * @return Configured CloneProvisioningSpec for VM clone creation
     * @throws ClonePrepInvalidParamFault If clone creation specification building fails
     * @throws NamingException If AD connection specification building fails
     */
    public static CloneProvisioningSpec buildVmCloneSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller) throws ClonePrepInvalidParamFault, NamingException {
        // Clone creation always uses the current cluster, workload container, storage and compute
        // settings (isPending false). Only the network follows whether the VM has a pending image.
        CloneProvisioningSpec spec = new CloneProvisioningSpec();

        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());

        SourceTemplateSpec sourceTemplate = new SourceTemplateSpec();
        sourceTemplate.vmUUID = poolInfo.getServerGroupObjectGUID();
        // The internal template MOID and name are read from the current server pool flags under
        // these exact keys. A missing key leaves the field null.
        sourceTemplate.vmMoId = poolInfo.getServerPoolFlagsMap().get("internal-template-moid");
        sourceTemplate.vmName = poolInfo.getServerPoolFlagsMap().get("internal-template-name");
        spec.masterVmSpec = sourceTemplate;
        
        ClusterSpec clusterSpec = new ClusterSpec();
        clusterSpec.clusterMoId = PoolConfigUtil.getResourcePool(poolInfo, false);
        spec.clusterSpec = clusterSpec;

        // isPending is false when vmInfo is null.
        boolean isPending = vmInfo != null && vmInfo.hasPendingImage();
        spec.useNetworkFromParentImage = PoolConfigUtil.shouldUseParentImageNetwork(poolInfo, isPending);
        if (!spec.useNetworkFromParentImage) {
            spec.networkSpecs = buildResolvedNetworkSpec(poolInfo, vmInfo, isPending);
        } else {
            log.trace("Using parent image network for clone of VM {} in pool {}", vmInfo.getName(), poolInfo.getName());
        }
        
        WorkloadContainerSpec workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, false);
        if (workloadContainerSpec != null) {
            spec.workloadContainerSpec = workloadContainerSpec;
        }
        StorageContainerSpec[] storageContainerSpec = buildStorageContainerSpec(poolInfo, false);
        if (storageContainerSpec != null) {
            spec.storageContainerSpecs = storageContainerSpec;
        }
        // computeProfileMap stays null when an explicit compute profile exists, so enableVtpm is
        // derived from null in that case.
        Map<String, String> computeProfileMap = null;
        ComputeOverrideSpec computeOverrideSpec = buildComputeOverrideSpec(poolInfo, false);
        if (computeOverrideSpec != null) {
            spec.computeOrideSpec = computeOverrideSpec;
        } else {
            computeProfileMap = poolInfo.getCurrentImage().getComputeProfileMap();
            if (computeProfileMap != null) {
                spec.computeOrideSpec = createComputeOverrideSpecFromMap(computeProfileMap);
            }
        }
        spec.templateSpec = getTemplateSpec(poolInfo);
        SingleCloneCreationSpec clone = new SingleCloneCreationSpec();
        clone.cloneName = vmInfo.getName();
        // A failed UUID lookup is logged and the clone proceeds with cloneUUID unset. The same
        // pattern repeats in every per-clone spec below.
        try {
            clone.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        clone.guestComputerName = vmInfo.getName();
        spec.singleCloneSpecs = new SingleCloneCreationSpec[] {clone};
        
        GuestCustomizationSpec guestCustSpec = new GuestCustomizationSpec();
        // The customization type follows the VM's own sysprep flag, not the pool's customization
        // strategy string.
        guestCustSpec.custType = vmInfo.isSysPrep() ? CloneCustomizationType.SYSPREP : CloneCustomizationType.CLONEPREP;
        spec.guestCustSpec = guestCustSpec;

        AdConnectionSpec adConSpec = buildAdConnectionSpec(controller, poolInfo.getAdDomainSite(), poolInfo.getNgvcDomainConnectionDN(), poolInfo.getContainerPathRDN());
        spec.adConnSpec = adConSpec;

        spec.enableVtpm = PoolConfigUtil.isvTPMEnabled(computeProfileMap);
        // Reuse of the AD account on clone mirrors preserveAdAccount on delete. Both follow
        // isVmNameReuseAllowed, so a kept account can be picked up again by a clone of the same
        // name.
        spec.reuseAdAccount = poolInfo.isVmNameReuseAllowed();
        spec.activate = true;
        
        spec.cloneDiskType = resolveCloneDiskType(poolInfo);

        return spec;
    }

    /**
     * Builds the resync spec. isPending selects the pending template MOID and name, cluster,
     * network, workload container, storage and compute settings.
     */
    public static CloneResyncSpec buildVmResyncSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller, boolean isPending)
            throws ClonePrepInvalidParamFault, NamingException {
        CloneResyncSpec spec = new CloneResyncSpec();

        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());

        SourceTemplateSpec sourceTemplate = new SourceTemplateSpec();
        sourceTemplate.vmUUID = poolInfo.getServerGroupObjectGUID();
        sourceTemplate.vmMoId = PoolConfigUtil.getItVmMoid(poolInfo, isPending);
        sourceTemplate.vmName = PoolConfigUtil.getItVmName(poolInfo, isPending);
        spec.newMasterVmSpec = sourceTemplate;
        
        ClusterSpec clusterSpec = new ClusterSpec();
        clusterSpec.clusterMoId = PoolConfigUtil.getResourcePool(poolInfo, isPending);
        spec.clusterSpec = clusterSpec;

        spec.useNetworkFromParentImage = PoolConfigUtil.shouldUseParentImageNetwork(poolInfo, isPending);
        if (!spec.useNetworkFromParentImage) {
            spec.networkSpecs = buildResolvedNetworkSpec(poolInfo, vmInfo, isPending);
        } else {
            log.trace("Using parent image network for resync of VM {} in pool {}", vmInfo.getName(), poolInfo.getName());
        }

        WorkloadContainerSpec workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, isPending);
        if (workloadContainerSpec != null) {
            spec.workloadContainerSpec = workloadContainerSpec;
        }
        StorageContainerSpec[] storageContainerSpecs = buildStorageContainerSpec(poolInfo, isPending);
        if (storageContainerSpecs != null) {
            spec.storageContainerSpecs = storageContainerSpecs;
        }
        Map<String, String> computeProfileMap = null;
        ComputeOverrideSpec computeOverrideSpec = buildComputeOverrideSpec(poolInfo, isPending);
        if (computeOverrideSpec != null) {
            spec.computeOrideSpec = computeOverrideSpec;
        } else {
            computeProfileMap = (isPending) ?
                poolInfo.populateComputeProfileMap(poolInfo.getPendingComputeProfileDN()) :
                poolInfo.getCurrentImage().getComputeProfileMap();
            if (computeProfileMap != null) {
                spec.computeOrideSpec = createComputeOverrideSpecFromMap(computeProfileMap);
            }
        }
        spec.templateSpec = getTemplateSpec(poolInfo);

        SingleCloneResyncSpec clone = new SingleCloneResyncSpec();
        clone.cloneName = vmInfo.getName();
        // Each MAC map entry becomes one VmNetworkSpec, with the map key used as both network MOID
        // and name. A null map gives an empty, unmodifiable list rather than null.
        clone.networkSpecs = Optional.ofNullable(vmInfo.getMacAddressMap())
            .map(macMap -> macMap.entrySet().stream()
                .map(entry -> {
                    VmNetworkSpec vmNetworkSpec = new VmNetworkSpec();
                    vmNetworkSpec.nwMoid = entry.getKey();
                    vmNetworkSpec.nwName = entry.getKey();
                    vmNetworkSpec.macAddress = entry.getValue();
                    return vmNetworkSpec ;
                })
                .toList())
            .orElse(Collections.emptyList());

        try {
            clone.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        clone.cloneMOID = vmInfo.getMoid();
        clone.guestComputerName = vmInfo.getName();
        spec.singleCloneSpecs = new SingleCloneResyncSpec[] {clone};

        // A pending DN or container path that is unset falls back to the current one, so resync
        // with isPending true still gets AD settings.
        String dn = isPending ? poolInfo.getPendingNgvcDomainConnectionDN() : poolInfo.getNgvcDomainConnectionDN();
        dn = (dn == null) ? poolInfo.getNgvcDomainConnectionDN() : dn;

        String containerPath = isPending ? poolInfo.getPendingContainerPathRDN() : poolInfo.getContainerPathRDN();
        containerPath = (containerPath == null) ? poolInfo.getContainerPathRDN() : containerPath;

        AdConnectionSpec adConSpec = buildAdConnectionSpec(controller, poolInfo.getAdDomainSite(), dn, containerPath);
        spec.adConnSpec = adConSpec;
        spec.enableVtpm = PoolConfigUtil.isvTPMEnabled(computeProfileMap);
        spec.activate = true;

        GuestCustomizationSpec guestCustSpec = new GuestCustomizationSpec();
        guestCustSpec.custType = vmInfo.isSysPrep() ? CloneCustomizationType.SYSPREP : CloneCustomizationType.CLONEPREP;
        spec.guestCustSpec = guestCustSpec;

        spec.cloneDiskType = resolveCloneDiskType(poolInfo);

        return spec;
    }

    /**
     * Builds the delete spec. The workload container follows whether the VM has a pending image,
     * and the field may be set to null.
     */
    public static CloneDeleteSpec buildVmDeleteSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller)
            throws ClonePrepInvalidParamFault, NamingException {
        CloneDeleteSpec spec = new CloneDeleteSpec();

        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());

        AdConnectionSpec adConSpec = buildAdConnectionSpec(controller, poolInfo.getAdDomainSite(), poolInfo.getNgvcDomainConnectionDN(), poolInfo.getContainerPathRDN());
        spec.adConnSpec = adConSpec;
        spec.templateSpec = getTemplateSpec(poolInfo);
        spec.workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, vmInfo.hasPendingImage());
        SingleCloneSpec deleteSpec = new SingleCloneSpec();
        deleteSpec.cloneName = vmInfo.getName();
        deleteSpec.cloneMOID = vmInfo.getMoid();
        deleteSpec.guestComputerName = vmInfo.getName();
        try {
            deleteSpec.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        spec.singleCloneSpecs = new SingleCloneSpec[] {deleteSpec};
        // Keeping the AD account on delete follows the same name-reuse flag that clone uses for
        // reuseAdAccount.
        spec.preserveAdAccount = poolInfo.isVmNameReuseAllowed();
        return spec;
    }


    /**
     * Finalize carries no AD connection spec, so it does not throw NamingException.
     */
    public static CloneFinalizeSpec buildVmFinalizeSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller) throws ClonePrepInvalidParamFault {
        CloneFinalizeSpec finalizeSpec = new CloneFinalizeSpec();
        finalizeSpec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());
        finalizeSpec.templateSpec = getTemplateSpec(poolInfo);
        // Build SingleCloneFinalizeSpec for the VM
        SingleCloneFinalizeSpec singleCloneFinalizeSpec = new SingleCloneFinalizeSpec();
        singleCloneFinalizeSpec.cloneName = vmInfo.getName();
        singleCloneFinalizeSpec.cloneMOID = vmInfo.getMoid();
        try {
            singleCloneFinalizeSpec.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        WorkloadContainerSpec workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, vmInfo.hasPendingImage());
        if (workloadContainerSpec != null) {
            finalizeSpec.workloadContainerSpec = workloadContainerSpec;
        }
        // Use the array field for the single clone finalize spec
        finalizeSpec.singleCloneSpecs = new SingleCloneFinalizeSpec[] {singleCloneFinalizeSpec};
        return finalizeSpec;
    }

    /**
     * Builds clone power specification to power on / power off a specific VM clone.
     * @param poolInfo Pool information containing configuration
     * @param vmInfo VM information containing lifecycle details
     * @param controller Generic controller for accessing provider configuration
     * @return Configured ClonePowerSpec for clone power operations
     * @throws ClonePrepInvalidParamFault
     */
    public static ClonePowerSpec buildClonePowerSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller) 
                                throws ClonePrepInvalidParamFault {
        // Builds the power spec. The same spec serves power on and power off, since no power state
        // is set here.
        ClonePowerSpec spec = new ClonePowerSpec();
        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());
        spec.templateSpec = getTemplateSpec(poolInfo);
        spec.workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, vmInfo.hasPendingImage());
        SingleCloneSpec clonePowerSpec = new SingleCloneSpec();
        clonePowerSpec.cloneName = vmInfo.getName();
        clonePowerSpec.cloneMOID = vmInfo.getMoid();
        try {
            clonePowerSpec.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        spec.singleCloneSpecs = new SingleCloneSpec[] {clonePowerSpec};
        return spec;
    }
    
    /**
     * Builds clone refresh specification from pool and VM information
     * 
     * <p>Creates a clone refresh spec tailored for refresh operations.
     * This specification includes template information, workload container,
     * the VM's initial snapshot and AD configuration for refresh operations.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * CloneRefreshSpec refreshSpec = CpeSpecBuilder.buildCloneRefreshSpec(poolInfo, vmInfo, controller);
     * </pre>
     * 
     * @param poolInfo Pool information containing configuration
     * @param vmInfo VM information containing lifecycle details
     * @param controller Generic controller for accessing provider and pool manager services
     * @return Configured CloneRefreshSpec for clone refresh
     * @throws ClonePrepInvalidParamFault If clone refresh specification building fails
     * @throws NamingException If AD connection specification building fails
     */
    public static CloneRefreshSpec buildCloneRefreshSpec(PoolInformation poolInfo, VmInformation vmInfo, GenericController controller) throws ClonePrepInvalidParamFault, NamingException {
        CloneRefreshSpec spec = new CloneRefreshSpec();
        // Set provider connection specification
        spec.providerConnSpec = ProviderSpecBuilder.buildProviderConnectionSpec(controller.getProviderConfig());

        // Set pool specification
        spec.templateSpec = getTemplateSpec(poolInfo);

        // Add workload container spec if needed
        spec.workloadContainerSpec = buildWorkloadContainerSpec(poolInfo, vmInfo.hasPendingImage());

        // Build single clone spec for refresh
        SingleCloneSpec cloneRefreshSpec = new SingleCloneSpec();
        cloneRefreshSpec.cloneName = vmInfo.getName();
        cloneRefreshSpec.cloneMOID = vmInfo.getMoid();
        try {
            cloneRefreshSpec.cloneUUID = vmInfo.getSviCloneId();
        } catch (Exception ex) {
            log.warn(FAILED_UUID_MSG, vmInfo.getName());
        }
        // Build and set the snapshot spec
        VmSnapshotSpec snapshotSpec = new VmSnapshotSpec();
        // The initial snapshot MOID fills both the snapshot name and the snapshot MOID.
        snapshotSpec.snapshotName = vmInfo.getVmInitialSnapshotMoid(); 
        snapshotSpec.snapshotMoid = vmInfo.getVmInitialSnapshotMoid();
        cloneRefreshSpec.snapshotSpec = snapshotSpec;

        // Set the clone spec in the refresh spec
        spec.cloneSpecs = new SingleCloneSpec[] {cloneRefreshSpec};
        //Build and set ADConfiguration
        AdConnectionSpec adConSpec = buildAdConnectionSpec(controller, poolInfo.getAdDomainSite(), poolInfo.getNgvcDomainConnectionDN(), poolInfo.getContainerPathRDN());
        spec.adSpec = adConSpec;         
        return spec;
    }
    
    /**
     * Builds guest customization specification
     * 
     * <p>Creates a GuestCustomizationSpec for guest customization operations.
     * This specification defines how the VM should be customized after cloneing.</p>
     * 
     * <p>Example usage:</p>
     * <pre>
     * GuestCustomizationSpec custSpec = CpeSpecBuilder.buildGuestCustomizationSpec(customizationStrategy);
     * </pre>
     * 
     * @param customizationStrategy The customization strategy from pool configuration
     * @return Configured GuestCustomizationSpec
     */
    public static GuestCustomizationSpec buildGuestCustomizationSpec(String customizationStrategy) {
        GuestCustomizationSpec guestCustSpec = new GuestCustomizationSpec();
        // Only an exact, case-sensitive match on the SYSPREP_DOMAIN_JOIN name gives SYSPREP. Null
        // or any other string gives CLONEPREP.
        boolean isSysprepDomainJoin = CustomizationStrategy.SYSPREP_DOMAIN_JOIN.name().equals(customizationStrategy);
        guestCustSpec.custType = isSysprepDomainJoin ? CloneCustomizationType.SYSPREP : CloneCustomizationType.CLONEPREP; 
        return guestCustSpec;
    }
    
    /**
     * Builds AD connection specification
     */
    public static AdConnectionSpec buildAdConnectionSpec(GenericController gc, String adDomainSite, String domainConnectionDN, String containerPathRDN) throws NamingException {  
        // The encryption method from the pool manager is written over whatever the helper set, so
        // every AD spec built here carries the pool manager's value.
        AdConnectionSpec adConnSpec = NgvcHelper.buildAdConnectionSpec(domainConnectionDN, containerPathRDN, adDomainSite, false);
        Integer adEncryptionMode = gc.getPoolManager().getAdEncryptionMethod();
        adConnSpec.encryptionMethod = adEncryptionMode;
        return adConnSpec;
    }

    /**
     * Gets the template specification for a pool.
     * 
     * @param poolInfo Pool information containing configuration
     * @return TemplateSpec with the pool's object GUID and trimmed pool name
     */   
    public static TemplateSpec getTemplateSpec(PoolInformation poolInfo) {
        TemplateSpec templateSpec = new TemplateSpec();
        templateSpec.id = poolInfo.getServerGroupObjectGUID();
        templateSpec.name = PoolConfigUtil.getTrimmedPoolName(poolInfo);
        
        return templateSpec;
    }
    
    /**
     * Gets template unpriming specification.
     * 
     * <p>Creates a TemplateSpec with pool information and cleanup flags
     * for template unpriming operations.</p>
     * 
     * @param poolInfo Pool information containing template details
     * @param unprimeCleanup Whether to perform cleanup during unpriming
     * @return Configured TemplateSpec for unpriming
     */
    private static TemplateSpec getTemplateUnprimingSpec(PoolInformation poolInfo, boolean unprimeCleanup) {
        TemplateSpec templateSpec = new TemplateSpec();
        templateSpec.id = poolInfo.getServerGroupObjectGUID();
        templateSpec.name = PoolConfigUtil.getTrimmedPoolName(poolInfo);
        templateSpec.unprimeCleanup = unprimeCleanup;
        
        return templateSpec;
    }
    
    /**
     * Parses key=value pairs from a string.
     * 
     * <p>Delegates to {@link Utility#parseKeyValuePairs(String)}.</p>
     * 
     * @param attribute The string containing key=value pairs
     * @return Map of parsed key-value pairs
     */ 
    public static Map<String, String> parseKeyValuePairs(String attribute) {
        return Utility.parseKeyValuePairs(attribute);
    }
    
    /**
     * Checks if the given string is a raw value (not in key=value format).
     * 
     * <p>Determines if a string represents a simple raw value (like MOID) versus
     * a complex key=value pair format.</p>
     * 
     * @param value The string to check
     * @return true if it's a raw value, false if it's in key=value format
     */
    public static boolean isRawValue(String value) {
        // Null or blank input is not raw, so parseResourceAttribute passes it to the key=value
        // parser. "storage-123" is raw, while anything containing '=' is not.
        return value != null && !value.isBlank() && !value.contains("=");
    }
    
    /**
     * Parses resource attributes handling both raw values and key=value formats.
     * 
     * <p>Handles both simple raw values (like "storage-123") and
     * key=value pairs.</p>
     * 
     * @param attribute The raw value string or key=value string
     * @param idKey The key name to use for raw values (e.g., "storage_id")
     * @return Map containing the parsed attributes
     */
    public static Map<String, String> parseResourceAttribute(String attribute, String idKey) {
        // For example, "storage-123" with idKey "storage_id" gives {storage_id=storage-123}. The
        // map is a mutable HashMap because callers remove keys from it.
        if (isRawValue(attribute)) {
            // Raw value format - use the provided key name
            Map<String, String> resMap = new HashMap<>();
            resMap.put(idKey, attribute);
            return resMap;
        } else {
            // Key=value format - use existing parser
            return parseKeyValuePairs(attribute);
        }
    }

    /**
     * Resolves the network assigned to the VM via {@link NetworkAssignmentService} and builds
     * a single network spec from the matching pool network candidate.
     *
     * @return the network spec array, or null if no network could be resolved
     */
    private static NetworkSpec[] buildResolvedNetworkSpec(PoolInformation poolInfo, VmInformation vmInfo, boolean isPending) {
        // A capacity provider that cannot be resolved is passed on as null.
        CapacityProvider capacityProvider = resolveCapacityProvider(poolInfo);
        String resolvedId = NetworkAssignmentService.getInstance()
                .assignNetwork(poolInfo, vmInfo, capacityProvider, isPending);
        // Returning null leaves networkSpecs unset even though useNetworkFromParentImage is false.
        // Unlike the priming path, no exception is thrown here.
        if (resolvedId == null || resolvedId.isBlank()) {
            log.warn("No eligible network could be resolved for vm {} in pool {}", vmInfo.getName(), poolInfo.getName());
            return null;
        }
        // The fallback to current network labels applies only in the pending flow. In the current
        // flow an empty list reaches buildSingleNetworkSpec and throws.
        List<String> candidates = isPending
                ? PoolConfigUtil.getPendingNetwork(poolInfo) : poolInfo.getNetLabelSpecs();
        if ((candidates == null || candidates.isEmpty()) && isPending) {
            candidates = poolInfo.getNetLabelSpecs();
        }
        return buildSingleNetworkSpec(candidates, resolvedId, poolInfo.getName(), "vm " + vmInfo.getName());
    }

    /**
     * Shared helper that validates the resolved network against candidates and builds
     * a single-element NetworkSpec array from the matching candidate.
     */
    private static NetworkSpec[] buildSingleNetworkSpec(List<String> candidates, String resolvedId,
            String poolName, String subject) {
        // Builds a single-element array from the first candidate whose network_id or name equals
        // resolvedId. It throws IllegalStateException for an empty candidate list, a blank
        // resolvedId, or no match, so callers never get an empty array. For example, resolvedId
        // "net-1" matches a candidate with name "net-1" even if its network_id differs.
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalStateException(
                    String.format("No network candidates configured for %s in pool %s (resolved: %s).",
                            subject, poolName, resolvedId));
        }
        if (resolvedId == null || resolvedId.isBlank()) {
            throw new IllegalStateException(
                    String.format("No resolved network for %s in pool %s.", subject, poolName));
        }
        for (String candidate : candidates) {
            Map<String, String> resMap = Utility.parseNetworkAttribute(candidate);
            String candId = resMap.get("network_id");
            String candName = resMap.get("name");
            // The matching rule (id or name, first match wins) must stay in step with
            // networkInCandidateList, or push-image may keep a network that this check then
            // rejects.
            if (resolvedId.equals(candId) || resolvedId.equals(candName)) {
                return new NetworkSpec[]{toNetworkSpec(candidate)};
            }
        }
        throw new IllegalStateException(
                String.format("Resolved network %s for %s in pool %s is not in candidate list.",
                        resolvedId, subject, poolName));
    }

    /**
     * Resolves the priming network ID persisted in the pool flags.
     *
     * @param poolInfo  the pool
     * @param isPending true for pending push-image flow, false for initial priming
     * @return resolved network ID
     * @throws IllegalStateException if no persisted network is found
     */
    private static String resolvePrimingNetworkId(PoolInformation poolInfo, boolean isPending) {
        // Pending priming reads the pending pool flags and initial priming reads the current ones.
        // A null flags map is treated the same as a missing key.
        String phase = isPending ? "pending priming" : "initial priming";
        java.util.Map<String, String> flags = isPending
                ? poolInfo.getPendingServerPoolFlagsMap() : poolInfo.getServerPoolFlagsMap();
        String resolvedId = flags != null ? flags.get("primingResolvedNetworkId") : null;
        if (resolvedId == null || resolvedId.isBlank()) {
            String msg = String.format(
                    "No persisted priming resolved network found for %s in pool %s. " +
                    "Expected pool flag key: %s",
                    phase, poolInfo.getName(), "primingResolvedNetworkId");
            log.error(msg);
            throw new IllegalStateException(msg);
        }
        return resolvedId;
    }

    private static NetworkSpec toNetworkSpec(String attribute) {
        NetworkSpec ns = new NetworkSpec();
        Map<String, String> resMap = Utility.parseNetworkAttribute(attribute);
        // The id and name are removed so that additionalData carries only the remaining
        // attributes.
        ns.networkMoId = resMap.remove("network_id");
        ns.networkName = resMap.remove("name");
        ns.additionalData = resMap; 
        return ns;
    }

    /**
     * Resolves the CapacityProvider from the pool's DN via ADAM.
     *
     * @param poolInfo the pool info containing the capacity provider DN
     * @return the resolved CapacityProvider, or null if not found
     */
    private static CapacityProvider resolveCapacityProvider(PoolInformation poolInfo) {
        // A null or blank DN, or an ADAMServerException, yields null. Other exceptions propagate,
        // and the context is closed by try-with-resources.
        String capacityProviderDn = poolInfo.getCapacityProviderDN();
        if (capacityProviderDn == null || capacityProviderDn.isBlank()) {
            return null;
        }
        try (VDIContext context = VDIContext.getDefaultContext()) {
            return AdamCapacityProviderManager.getInstance().getByDN(context, capacityProviderDn);
        } catch (ADAMServerException e) {
            log.error("Error resolving CapacityProvider for pool {}", poolInfo.getName(), e);
            return null;
        }
    }

    private static NetworkSpec[] buildNetworkSpec(PoolInformation poolInfo, boolean isPending, String preResolvedNetworkId) {
        List<String> candidates = isPending ? PoolConfigUtil.getPendingNetwork(poolInfo) : poolInfo.getNetLabelSpecs();
        if ((candidates == null || candidates.isEmpty()) && isPending) {
            candidates = poolInfo.getNetLabelSpecs();
        }
        // Use the pre-resolved network if given, otherwise the one persisted in the pool flags.
        String resolvedId = (preResolvedNetworkId != null && !preResolvedNetworkId.isBlank())
                ? preResolvedNetworkId : resolvePrimingNetworkId(poolInfo, isPending);
        return buildSingleNetworkSpec(candidates, resolvedId, poolInfo.getName(), "priming");
    }
    
    /**
     * Builds storage container specifications for VM cloning.
     * 
     * <p>Creates storage container specifications from pool configuration,
     * parsing storage attributes and converting them to CPE-compatible format.</p>
     * 
     * @param poolInfo Pool information containing storage specifications
     * @param isPending Whether to use the pending storage configuration
     * @return Array of configured StorageContainerSpec objects, or null if no storage specs
     */ 
    private static StorageContainerSpec[] buildStorageContainerSpec(PoolInformation poolInfo, boolean isPending) {
        // A null list yields null and the spec field is left alone. An empty list yields an empty
        // array, which is still assigned.
        List<String> attributes = isPending ? PoolConfigUtil.getPendingStorage(poolInfo) : poolInfo.getStorageSpecs();
        
        if (attributes != null) {
            StorageContainerSpec[] storageContainerSpecs = new StorageContainerSpec[attributes.size()];
            for (var i = 0; i < attributes.size(); i++) {
                storageContainerSpecs[i] = new StorageContainerSpec();
                // Use helper method to parse both raw values and key=value formats
                Map<String, String> resMap = parseResourceAttribute(attributes.get(i), "storage_id");
                storageContainerSpecs[i].storageMoId = resMap.get("storage_id");
                resMap.remove("storage_id");
                storageContainerSpecs[i].storageName = resMap.get("name");
                resMap.remove("name");
                storageContainerSpecs[i].additionalData = resMap;
            }
            return storageContainerSpecs;
        }
        return null;
    }
    
    /**
     * Builds source template specification from the pool's pending image.
     * 
     * <p>Creates a SourceTemplateSpec with VM and snapshot information
     * for cloneing operations.</p>
     * 
     * @param poolInfo Pool information containing image details
     * @return Configured SourceTemplateSpec
     */
    private static SourceTemplateSpec buildSourceTemplateSpec(PoolInformation poolInfo) {
        SourceTemplateSpec sourceTemplateSpec = new SourceTemplateSpec();
        // Parse parent VM MOID information
        String imageAttributes = poolInfo.getPendingImage().getParentVmMOID();
        // A raw parent value is taken as the VM MOID. Fields absent after parsing stay unset
        // rather than being set to null explicitly.
        if (imageAttributes != null) {
            Map<String, String> resMap = parseResourceAttribute(imageAttributes, "image_id");
            String vmMoId = resMap.get("image_id");
            String vmName = resMap.get("name");
            
            if (vmMoId != null) {
                sourceTemplateSpec.vmMoId = vmMoId;
            }
            if (vmName != null) {
                sourceTemplateSpec.vmName = vmName;
            }
            
            // Log if both are null
            if (vmMoId == null && vmName == null) {
                log.debug("Both vmMoId and vmName are null for pool {} after parsing imageAttributes: {}", 
                         poolInfo.getName(), imageAttributes);
            }
        } else {
            // Log if parentVmMOID is null
            log.debug("parentVmMOID is null for pool {}, SourceTemplateSpec will have no vmMoId/vmName", 
                     poolInfo.getName());
        }
        // Parse snapshot information
        populateSnapshotAttributes(sourceTemplateSpec, poolInfo.getPendingImage().getParentVMSnapshotMOID(), poolInfo.getName());
        return sourceTemplateSpec;
    }

    /**
     * Populates SourceTemplateSpec with snapshot attributes.
     * 
     * <p>Parses snapshot attributes and sets them in the SourceTemplateSpec.
     * Logs if both snapshotId and snapshotName are null after parsing.</p>
     * 
     * @param sourceTemplateSpec The SourceTemplateSpec to populate
     * @param snapShotImageAttributes The snapshot attributes string 
     * @param poolName The name of the pool for logging
     */   
    private static void populateSnapshotAttributes(SourceTemplateSpec sourceTemplateSpec,
        String snapShotImageAttributes, String poolName) {
        // A null snapshot attribute leaves both snapshot fields unset without logging.
        if (snapShotImageAttributes != null) {
            Map<String, String> resMap = parseResourceAttribute(snapShotImageAttributes, "image_snapshot_id");
            String snapshotId = resMap.get("image_snapshot_id");
            String snapshotName = resMap.get("name");
            if (snapshotId != null) {
                sourceTemplateSpec.snapshotId = snapshotId;
            }
            if (snapshotName != null) {
                sourceTemplateSpec.snapshotName = snapshotName;
            }
            
            // Log if both are null
            if (snapshotId == null && snapshotName == null) {
                log.debug("Both snapshotId and snapshotName are null for pool {} after parsing snapshotAttributes: {}", 
                          poolName, snapShotImageAttributes);
            }
        }
    }

    /**
     * Builds workload container specification for VM cloning.
     *
     * <p>Creates a workload container specification from pool configuration,
     * parsing workload container attributes and converting them to CPE-compatible format.</p>
     *
     * @param poolInfo Pool information containing workload container specifications
     * @param isPending Whether to use the pending workload container configuration
     * @return Configured WorkloadContainerSpec, or null if no workload container specs
     */
    public static WorkloadContainerSpec buildWorkloadContainerSpec(PoolInformation poolInfo, boolean isPending) {
        // Only the first entry is used. A null list, an empty list, or an attribute that parses to
        // an empty map all yield null.
        List<String> attributes = isPending ? PoolConfigUtil.getPendingWorkloadContainer(poolInfo) : poolInfo.getWorkloadContainerSpecs();

        if (attributes != null) {
            WorkloadContainerSpec wcSpec = new WorkloadContainerSpec();
            Map<String, String> resMap = new HashMap<>();
            if (!attributes.isEmpty()) {
                // Currently, only one Workload Container is supported
                resMap = parseResourceAttribute(attributes.get(0), "workload_container_id");
            }
            if (!resMap.isEmpty()) {
                wcSpec.containerMoId = resMap.get("workload_container_id");
                resMap.remove("workload_container_id");
                wcSpec.containerName = resMap.get("name");
                resMap.remove("name");
                return wcSpec;
            }
        }
        return null;
    }
    
    /**
     * Builds compute override specification for VM cloning.
     * 
     * <p>Creates a compute override specification from pool configuration,
     * parsing compute profile attributes and converting them to CPE-compatible format.</p>
     * 
     * @param poolInfo Pool information containing compute profile specifications
     * @param isPending Whether to use the pending image
     * @return Configured ComputeOverrideSpec, or null if no compute override specs
     */
    private static ComputeOverrideSpec buildComputeOverrideSpec(PoolInformation poolInfo, boolean isPending) {
        // A missing image, a null list, an empty list, or an empty parse all yield null, which
        // makes callers fall back to the compute profile map.
        DesktopPool.Image img = isPending ? poolInfo.getPendingImage() : poolInfo.getCurrentImage();
        List<String> attributes =  (img != null) ? img.getComputeProfile() : null;

        if (attributes != null) {
            Map<String, String> resMap = new HashMap<>();
            if (!attributes.isEmpty()) {
                // Currently, only one compute profile is supported
                resMap = parseResourceAttribute(attributes.get(0), "compute_profile_id");
            }
            if (!resMap.isEmpty()) {
                ComputeOverrideSpec computeOverrideSpec = new ComputeOverrideSpec();
                computeOverrideSpec.profileMoId = resMap.get("compute_profile_id");
                computeOverrideSpec.profileName = resMap.get("name");
                resMap.remove("compute_profile_id");
                resMap.remove("name");
                return computeOverrideSpec;
            }            
        }
        return null;
    }
    
    /**
     * Creates compute override specification from pre-parsed compute profile map.
     * 
     * <p>Converts a pre-parsed map of compute profile attributes into a
     * properly structured ComputeOverrideSpec for VM cloning.</p>
     * 
     * @param computeProfileMap Map containing parsed compute profile attributes
     * @return Configured ComputeOverrideSpec, left unset if map is null or empty
     */
    private static ComputeOverrideSpec createComputeOverrideSpecFromMap(Map<String, String> computeProfileMap) {
        // An empty or null map yields a spec with numCPU, coresPerSocket and memoryInMB all unset.
        // Otherwise all three keys must be present and numeric, or Integer.valueOf throws
        // NumberFormatException. For example, {numCPU=4, coresPerSocket=2, memoryInMB=8192} gives
        // 4 CPUs, 2 cores per socket and 8192 MB.
        ComputeOverrideSpec computeOverrideSpec = new ComputeOverrideSpec();
        if (computeProfileMap != null && !computeProfileMap.isEmpty()) {
                computeOverrideSpec.numCPU = Integer.valueOf(computeProfileMap.get("numCPU"));
                computeOverrideSpec.coresPerSocket = Integer.valueOf(computeProfileMap.get("coresPerSocket"));
                computeOverrideSpec.memoryInMB = Integer.valueOf(computeProfileMap.get("memoryInMB"));
        }
        return computeOverrideSpec;
    }

    /**
     * Resolves the {@link CloneDiskType} for the given pool type.
     *
     * @param poolInfo Pool information used to determine the pool type
     * @return {@link CloneDiskType#FULL_DISK} for full clone disk pool types or {@link CloneDiskType#LINKED_DISK}
     *         otherwise (also the default for unresolved pool types)
     */
    private static CloneDiskType resolveCloneDiskType(PoolInformation poolInfo) {
        PoolType poolType = poolInfo.getPoolType();
        // Full clone is checked first, so a pool type reporting both yields FULL_DISK. A type
        // reporting neither is logged and treated as LINKED_DISK.
        if (poolType.isCpeFullCloneDisk()) {
            return CloneDiskType.FULL_DISK;
        }
        if (poolType.isCpeLinkedCloneDisk()) {
            return CloneDiskType.LINKED_DISK;
        }
        log.warn("Unable to resolve CloneDiskType for pool type {}; defaulting to LINKED_DISK", poolType);
        return CloneDiskType.LINKED_DISK;
    }

    /**
     * Uses the same id-or-name match as buildSingleNetworkSpec. A null or blank id, or a null or
     * empty list, counts as not present.
     */
    private static boolean networkInCandidateList(String networkId, List<String> candidates) {
        if (networkId == null || networkId.isBlank() || candidates == null || candidates.isEmpty()) {
            return false;
        }

        for (String candidate : candidates) {
            Map<String, String> resMap = Utility.parseNetworkAttribute(candidate);
            String candId = resMap.get("network_id");
            String candName = resMap.get("name");
            if (networkId.equals(candId) || networkId.equals(candName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the priming network. Initial publish resolves a new network and persists it
     * to the pool flags; push-image reuses the persisted network if it is still a candidate
     * with headroom, otherwise resolves and persists a new one.
     */
    private static String resolvePrimingNetworkForBuild(PoolInformation poolInfo, boolean isInitialPublish) {
        if (isInitialPublish) {
            return resolveAndPersistInitialPrimingNetwork(poolInfo);
        }
        return resolvePushImagePrimingNetwork(poolInfo);
    }

    /**
     * Returns pending network candidates if available, otherwise falls back to
     * the current pool-level candidates.
     */
    private static List<String> getEffectivePrimingCandidates(PoolInformation poolInfo) {
        // Pending candidates are preferred, and current network labels are used when there are
        // none.
        List<String> candidates = PoolConfigUtil.getPendingNetwork(poolInfo);
        if (candidates == null || candidates.isEmpty()) {
            candidates = poolInfo.getNetLabelSpecs();
        }
        return candidates;
    }

    /**
     * Initial-publish flow. It always resolves afresh with isPending false and stores the result
     * under "primingResolvedNetworkId" so later builds can read it back. It throws
     * IllegalStateException instead of returning null or blank.
     */
    private static String resolveAndPersistInitialPrimingNetwork(PoolInformation poolInfo) {
        log.info("Initial publish for pool {}: resolving priming network", poolInfo.getName());
        CapacityProvider capacityProvider = resolveCapacityProvider(poolInfo);
        String resolved = NetworkAssignmentService.getInstance()
                .resolveNetworkForPriming(poolInfo, false, capacityProvider);
        if (resolved == null || resolved.isBlank()) {
            String message = String.format(
                    "No eligible priming network could be resolved for pool %s",
                    poolInfo.getName());
            log.error(message);
            throw new IllegalStateException(message);
        }
        java.util.Map<String, String> primingFlags = new java.util.HashMap<>();
        primingFlags.put("primingResolvedNetworkId", resolved);
        poolInfo.updateInternalTemplateDetails(primingFlags);
        log.info("Initial publish for pool {}: stored network {}", poolInfo.getName(), resolved);
        return resolved;
    }

    /**
     * Push-image flow. Reuses the network stored under "primingResolvedNetworkId" in the pending
     * pool flags only if it is still a candidate and still has headroom. Otherwise it resolves a
     * new one with isPending true and persists it. It throws IllegalStateException when nothing
     * can be resolved.
     */
    private static String resolvePushImagePrimingNetwork(PoolInformation poolInfo) {
        log.info("Push-image for pool {}: checking if networks changed", poolInfo.getName());
        java.util.Map<String, String> pendingFlags = poolInfo.getPendingServerPoolFlagsMap();
        String resolved = (pendingFlags != null)
                ? pendingFlags.get("primingResolvedNetworkId") : null;
        List<String> candidateList = getEffectivePrimingCandidates(poolInfo);

        // The candidate check runs before the headroom check, so headroom is never queried for a
        // network that is no longer configured. A blank stored value fails the candidate check and
        // is re-resolved.
        if (resolved != null) {
            if (!networkInCandidateList(resolved, candidateList)) {
                log.info("Push-image for pool {}: network config changed, re-resolving",
                        poolInfo.getName());
                resolved = null;
            } else {
                CapacityProvider cp = resolveCapacityProvider(poolInfo);
                boolean ok = NetworkAssignmentService.getInstance()
                        .hasHeadroomForPrimingNetwork(poolInfo, true, cp, resolved);
                if (!ok) {
                    // Retained network has no headroom; resolve a new one below.
                    log.info("Push-image for pool {}: retained network {} has no headroom, re-resolving",
                            poolInfo.getName(), resolved);
                    resolved = null;
                }
            }
        }
        if (resolved == null || resolved.isBlank()) {
            log.info("Push-image for pool {}: resolving network (new candidates)",
                    poolInfo.getName());
            CapacityProvider capacityProvider = resolveCapacityProvider(poolInfo);
            resolved = NetworkAssignmentService.getInstance()
                    .resolveNetworkForPriming(poolInfo, true, capacityProvider);
            if (resolved == null || resolved.isBlank()) {
                String message = String.format(
                        "No eligible priming network could be resolved for pool %s (push-image)",
                        poolInfo.getName());
                log.error(message);
                throw new IllegalStateException(message);
            }
            // The flag is written only when a new network was resolved, so a retained network
            // leaves the pool flags untouched.
            java.util.Map<String, String> primingFlags = new java.util.HashMap<>();
            primingFlags.put("primingResolvedNetworkId", resolved);
            poolInfo.updateInternalTemplateDetails(primingFlags);
        }
        return resolved;
    }
}
