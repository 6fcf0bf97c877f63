/*
 * Wraps one provider endpoint behind IProviderConnection by choosing a subsystem implementation
 * from the spec's provider type. For Nutanix Prism it also chooses a discovery implementation.
 * Construction fails unless the provider reports a version that passes the minimum-version check,
 * and a failed check shuts the subsystem down before the exception propagates. Power, clone,
 * snapshot, template and lifecycle calls go unchanged to the subsystem, and inventory calls
 * (hosts, networks, images, GPU profiles) go to the discovery object. Returned ids, callbacks and
 * exceptions therefore come straight from those implementations.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Hosts;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Images;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Networks;
import com.solbevo.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.solbevo.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.solbevo.daas.cloneprep.providersubsystem.generic.GenericProviderSubsystem;
import com.solbevo.daas.cloneprep.providersubsystem.nutanix.NutanixDiscovery;
import com.solbevo.daas.cloneprep.providersubsystem.nutanix.NutanixSubsystem;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.List;

public class ProviderConnection implements IProviderConnection {
    private static final CPLogger log = new CPLogger(ProviderConnection.class);

    /**
     * Chosen once in the constructor and used by every operation method and by shutdown; being
     * final, a connection never switches to another provider implementation.
     */
    private final IProviderSubsystem iProviderSubsystem;
    /**
     * Only the Nutanix_Prism branch assigns this, so for Generic_Provider it stays null and
     * getProviderDiscovery returns null.
     */
    private IProviderDiscovery iProviderDiscovery = null;
    /**
     * Kept as given so callers can read back the exact spec this connection was built from.
     */
    private final ProviderConfig.ProviderConnectionSpec connSpec;


    /**
     * Each supported type assigns the final subsystem field before the version check below reads
     * it; any other type throws CPException before a subsystem exists, so that path has nothing to
     * shut down.
     */
    public ProviderConnection(ProviderConfig.ProviderConnectionSpec connSpec) throws CPException {
        this.connSpec = connSpec;
        switch (connSpec.providerType) {
            case Nutanix_Prism:
                iProviderSubsystem = new NutanixSubsystem(connSpec);
                iProviderDiscovery = new NutanixDiscovery(connSpec);
                break;

            case Generic_Provider:
                iProviderSubsystem = new GenericProviderSubsystem(connSpec);
                break;
            default:
                throw new CPException("Unsupported provider type: " + connSpec.providerType);
        }
        // The version is read from the live subsystem, so the provider must be reachable here; for
        // example, a provider reporting a version below the minimum for its type makes
        // ValidateMinimumVersionSupport throw CPException and lands in the catch block.
        try {
            String providerVersion = iProviderSubsystem.getVersion();
            ProviderVersionValidator.ValidateMinimumVersionSupport(connSpec.providerType, providerVersion);
        } 
        catch (CPException ex) {
            // close the provider connection
            iProviderSubsystem.shutdown();
            // Rethrowing the same exception lets the caller see the original version or validation
            // failure; because the constructor does not complete, the factory never caches or
            // hands out this object.
            throw ex;
        }
    }

    @Override
    public ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec() {
        return connSpec;
    }

    @Override
    public IProviderSubsystem getProviderSubsystem() {
        return iProviderSubsystem;
    }

    @Override
    public IProviderDiscovery getProviderDiscovery() {
        return iProviderDiscovery;
    }

    @Override
    public String getServiceUrl() {
        return iProviderSubsystem.getServiceUrl();
    }

    @Override
    public IProviderCapabilities getHypervisorCapabilities() {
        return iProviderSubsystem.getHypervisorCapabilities();
    }

    @Override
    public Object getDiscoveryOperations() {
        return iProviderSubsystem.getDiscoveryOperations();
    }

    @Override
    public Object getVmOperations() {
        return iProviderSubsystem.getVmOperations();
    }

    /**
     * The power calls pass the clone index and completion callback through untouched; the returned
     * String and any later callback completion come entirely from the subsystem, with nothing
     * translated or checked here.
     */
    @Override
    public String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.powerOnVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.powerOffVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.shutdownVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String restartVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.restartVM(powerSpec, cloneIndex, callback);
    }

    @Override
    public String resetVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.resetVM(powerSpec, cloneIndex, callback);
    }

    /**
     * Clone, delete, move and container calls likewise forward their specs as given; no argument
     * validation is done at this layer.
     */
    @Override
    public String cloneVM(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec, ImageType imageType, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.cloneVM(provSpec, singleCloneCreationSpec, imageType, callback);
    }

    @Override
    public String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteVM(deleteSpec, cloneIndex, callback);
    }

    @Override
    public String moveVM(VmInfoSpec infoSpec, int cloneIndex, TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.moveVM(infoSpec, cloneIndex, templateSpec, callback);
    }

    @Override
    public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createVmContainer(templateSpec, callback);
    }

    /**
     * ProviderException from the subsystem propagates unchanged, as it does for listVMs and
     * revertSnapshot.
     */
    @Override
    public VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) throws ProviderException {
        return iProviderSubsystem.getVMInfo(infoSpec, cloneIndex);
    }

    @Override
    public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteVmContainer(templateSpec, callback);
    }

    @Override
    public List<VmInfo> listVMs(TemplateSpec templateSpec) throws ProviderException {
        return iProviderSubsystem.listVMs(templateSpec);
    }

    @Override
    public String revertSnapshot(VmInfoSpec vmInfoSpec, int cloneIndex, VmResourceInfo.VmSnapshotSpec snapshotSpec, CpeAction.ProviderCompletionCallback callback) throws ProviderException {
        return iProviderSubsystem.revertSnapshot(vmInfoSpec, cloneIndex, snapshotSpec, callback);
    }

    @Override
    public String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, String snapshotName, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createSnapshot(vmInfoSpec, vmIndex, snapshotName, callback);
    }

    @Override
    public String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteAllSnapshots(vmInfoSpec, vmIndex, callback);
    }

    @Override
    public String updateVtpm(VmInfoSpec vmInfoSpec, int vmIndex, boolean enableVtpm, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.updateVtpm(vmInfoSpec, vmIndex, enableVtpm, callback);
    }

    @Override
    public String createTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.createTemplate(templateVmSpec, callback);
    }

    @Override
    public String deleteTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        return iProviderSubsystem.deleteTemplate(templateVmSpec, callback);
    }

    /**
     * Asks the subsystem again on every call rather than reusing the value read during
     * construction.
     */
    @Override
    public String getVersion() {
        return iProviderSubsystem.getVersion();
    }

    /**
     * Closes the subsystem; the factory calls this when a connection is unregistered or when all
     * cached connections are shut down.
     */
    @Override
    public void shutdown() {
        iProviderSubsystem.shutdown();
    }


    /**
     * From here on, every query goes to iProviderDiscovery, which the constructor sets only for
     * Nutanix_Prism connections.
     */
    @Override
    public ResourceContainers listResourceContainers() {
        return iProviderDiscovery.listResourceContainers();
    }

    @Override
    public Hosts getHosts() {
        return iProviderDiscovery.getHosts();
    }

    @Override
    public Networks getNetworks() {
        return iProviderDiscovery.getNetworks();
    }

    @Override
    public StorageContainers getStorageContainers() {
        return iProviderDiscovery.getStorageContainers();
    }

    @Override
    public Images getImages() {
        return iProviderDiscovery.getImages();
    }

    /**
     * Lists VMs through the discovery object, while listVMs above goes through the subsystem; both
     * take a TemplateSpec and return List<VmInfo>.
     */
    @Override
    public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) {
        return iProviderDiscovery.getVirtualMachines(templateSpec);
    }

    /**
     * The cluster id is passed through as given, as it is for the physical GPU profile query.
     */
    @Override
    public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) {
        return iProviderDiscovery.getVirtualGpuProfiles(clusterId);
    }

    @Override
    public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) {
        return iProviderDiscovery.getPhysicalGpuProfiles(clusterId);
    }
}
