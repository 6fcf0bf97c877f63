/*
 * Plays a provider for the provisioning service tests, holding its VMs in a map keyed by moid plus
 * a list of container names. Each mutating call goes through complete, which returns a task id at
 * once and runs the change on one worker thread, then reports the result or a ProviderException to
 * the caller's callback; getVMInfo and listVMs run on the caller's thread. Tests read vms,
 * containers and failingClones directly and may add to them, hence the concurrent collections and
 * volatile VM fields. The object serves as its own subsystem, discovery, capabilities and
 * operations handles.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.ProviderResourceIdType;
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
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A provider host for the tests: it keeps the VMs it is asked to create and answers every
 * operation from its own thread, as a provider would. The guest of an internal template powers
 * itself off as soon as it is powered on (its customization ends at once here).
 */
class InMemoryProviderConnection implements IProviderConnection, IProviderCapabilities {

    /**
     * One VM as the provider sees it; fields that operations change are volatile or concurrent
     * because the worker thread writes them while the test thread reads them.
     */
    static class Vm {
        final String moid;
        final String name;
        /**
         * Changed by moveVM; compared by powerOnVM and listVMs.
         */
        volatile String container;
        /**
         * New VMs start off.
         */
        volatile VmInfo.PowerState powerState = VmInfo.PowerState.OFF;
        volatile boolean vtpm = true;
        /**
         * Snapshot ids; tests may add one directly, as the refresh test does.
         */
        final List<String> snapshots = new CopyOnWriteArrayList<>();
        /**
         * The last snapshot revertSnapshot rolled back to; null until then.
         */
        volatile String revertedTo;

        Vm(String moid, String name, String container) {
            this.moid = moid;
            this.name = name;
            this.container = container;
        }
    }

    /**
     * Keyed by moid, so lookup by moid is direct and lookup by name is a scan.
     */
    final Map<String, Vm> vms = new ConcurrentHashMap<>();
    /**
     * Container names in creation order; duplicates are kept, since createVmContainer only
     * appends.
     */
    final List<String> containers = new CopyOnWriteArrayList<>();
    /** Names of VMs whose clone the provider refuses. */
    final List<String> failingClones = new CopyOnWriteArrayList<>();
    /**
     * One counter numbers task ids, VM moids, snapshot ids and template ids alike, so they
     * interleave: the first cloneVM gets task-1 and then vm-2.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * A single worker runs the operations one at a time in the order they were submitted.
     */
    private final ExecutorService providerThread = Executors.newSingleThreadExecutor();
    private final ProviderConfig.ProviderConnectionSpec connSpec;

    InMemoryProviderConnection(ProviderConfig.ProviderConnectionSpec connSpec) {
        this.connSpec = connSpec;
    }

    /**
     * First VM with this name in the map's iteration order, or null; the map is unordered, so with
     * duplicate names either may come back.
     */
    Vm findByName(String name) {
        return vms.values().stream().filter(vm -> vm.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * A non-null moid is used alone: if it matches nothing, the name is not tried and the lookup
     * fails with ENTITY_NOT_FOUND.
     */
    private Vm find(String moid, String name) throws ProviderException {
        Vm vm = moid != null ? vms.get(moid) : findByName(name);
        if (vm == null) {
            throw new ProviderException(connSpec.providerType, "VM " + name + " not found", Fault.FaultType.ENTITY_NOT_FOUND);
        }
        return vm;
    }

    /** Runs the operation on the provider's thread and reports its outcome to the callback. */
    private String complete(CpeAction.ProviderCompletionCallback callback, Operation operation) {
        // The id is assigned and returned before the operation runs, so the caller holds it while
        // the work is still queued.
        String taskId = "task-" + ids.incrementAndGet();
        providerThread.execute(() -> {
            try {
                // The operation's return value is what onSuccess receives, such as the new moid
                // from cloneVM.
                Object data = operation.run();
                // With a null callback the operation still runs; nothing is reported.
                if (callback != null) {
                    callback.onSuccess(data);
                }
            } catch (ProviderException e) {
                // Only ProviderException becomes onFailure with Error status; any other exception
                // ends the task without calling the callback.
                if (callback != null) {
                    callback.onFailure(ProviderTaskStatus.Error, e);
                }
            }
        });
        return taskId;
    }

    /**
     * The work of one call; it throws ProviderException to report failure.
     */
    interface Operation {
        Object run() throws ProviderException;
    }

    /**
     * Sets the state without checking the current one; shared by the operations that force a fixed
     * state.
     */
    private String power(ClonePowerSpec spec, int index, VmInfo.PowerState state, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            find(spec.singleCloneSpecs[index].cloneMOID, spec.singleCloneSpecs[index].cloneName).powerState = state;
            return null;
        });
    }

    @Override
    public String powerOnVM(ClonePowerSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            Vm vm = find(spec.singleCloneSpecs[index].cloneMOID, spec.singleCloneSpecs[index].cloneName);
            // A VM in InternalVMs ends OFF even when powered on, as if its guest had finished and
            // shut down; every other VM ends ON.
            vm.powerState = "InternalVMs".equals(vm.container) ? VmInfo.PowerState.OFF : VmInfo.PowerState.ON;
            return null;
        });
    }

    @Override
    public String powerOffVM(ClonePowerSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        return power(spec, index, VmInfo.PowerState.OFF, cb);
    }

    @Override
    public String shutdownVM(ClonePowerSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        return power(spec, index, VmInfo.PowerState.OFF, cb);
    }

    @Override
    public String restartVM(ClonePowerSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        // Restart and reset end ON for every VM, internal ones included, unlike powerOnVM.
        return power(spec, index, VmInfo.PowerState.ON, cb);
    }

    @Override
    public String resetVM(ClonePowerSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        return power(spec, index, VmInfo.PowerState.ON, cb);
    }

    @Override
    public String cloneVM(CloneProvisioningSpec provSpec, SingleCloneCreationSpec clone, ImageType imageType,
            CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            // The refusal comes before a VM is made, so a failed clone leaves nothing in the map.
            if (failingClones.contains(clone.cloneName)) {
                throw new ProviderException(connSpec.providerType, "Out of capacity for " + clone.cloneName);
            }
            // The moid takes the next counter value, and the VM goes into the container named by
            // the request's templateSpec.
            Vm vm = new Vm("vm-" + ids.incrementAndGet(), clone.cloneName, provSpec.templateSpec.vmContainerName);
            vms.put(vm.moid, vm);
            return vm.moid;
        });
    }

    @Override
    public String deleteVM(CloneDeleteSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        // Finds the VM by moid or name and passes the removed VM on as success data; its snapshots
        // go with it.
        return complete(cb, () -> vms.remove(find(spec.singleCloneSpecs[index].cloneMOID, spec.singleCloneSpecs[index].cloneName).moid));
    }

    @Override
    public String moveVM(VmInfoSpec spec, int index, TemplateSpec target, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            // Moves the VM into the target's container name.
            find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName).container = target.vmContainerName;
            return null;
        });
    }

    @Override
    public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback cb) {
        // The result passed on is the list's add result; a container of the same name may be added
        // twice.
        return complete(cb, () -> containers.add(templateSpec.vmContainerName));
    }

    @Override
    public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback cb) {
        // Removes the first entry with that name and passes on whether one was found.
        return complete(cb, () -> containers.remove(templateSpec.vmContainerName));
    }

    @Override
    public VmInfo getVMInfo(VmInfoSpec spec, int index) throws ProviderException {
        // Runs on the caller's thread, not the worker, and throws at once when the VM is missing.
        Vm vm = find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName);
        VmInfo info = new VmInfo();
        info.name = vm.name;
        info.moid = vm.moid;
        info.powerState = vm.powerState;
        info.osType = VmInfo.OSType.WINDOWS;
        VmInfo.Network network = new VmInfo.Network();
        network.name = "VM Network";
        network.moid = "net-1";
        // The MAC's last byte is the numeric part of the moid modulo 256 in hex: vm-2 gives
        // 00:50:56:00:00:02 and vm-300 gives 00:50:56:00:00:2c. It relies on the vm-number moids
        // cloneVM makes.
        network.mac = String.format("00:50:56:00:00:%02x", Integer.parseInt(vm.moid.substring(3)) % 256);
        info.networks = List.of(network);
        return info;
    }

    @Override
    public List<VmInfo> listVMs(TemplateSpec templateSpec) throws ProviderException {
        List<VmInfo> result = new ArrayList<>();
        for (Vm vm : vms.values()) {
            // A null container name lists every VM; only name and moid are filled in.
            if (templateSpec.vmContainerName == null || templateSpec.vmContainerName.equals(vm.container)) {
                VmInfo info = new VmInfo();
                info.name = vm.name;
                info.moid = vm.moid;
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public String revertSnapshot(VmInfoSpec spec, int index, VmResourceInfo.VmSnapshotSpec snapshotSpec,
            CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            Vm vm = find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName);
            // Reverting to a snapshot the VM lacks fails with ENTITY_NOT_FOUND; the power state is
            // left as it is.
            if (!vm.snapshots.contains(snapshotSpec.snapshotMoid)) {
                throw new ProviderException(connSpec.providerType, "No snapshot " + snapshotSpec.snapshotMoid,
                        Fault.FaultType.ENTITY_NOT_FOUND);
            }
            vm.revertedTo = snapshotSpec.snapshotMoid;
            return null;
        });
    }

    @Override
    public String createSnapshot(VmInfoSpec spec, int index, String snapshotName, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            Vm vm = find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName);
            // The new snapshot id, passed back as success data, comes from the shared counter.
            String snapshotId = "snapshot-" + ids.incrementAndGet();
            vm.snapshots.add(snapshotId);
            return snapshotId;
        });
    }

    @Override
    public String deleteAllSnapshots(VmInfoSpec spec, int index, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            // Clears every snapshot of that VM; a VM without snapshots succeeds too.
            find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName).snapshots.clear();
            return null;
        });
    }

    @Override
    public String updateVtpm(VmInfoSpec spec, int index, boolean enabled, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> {
            // Only records the flag.
            find(spec.singleVmInfoSpecs[index].vmMOID, spec.singleVmInfoSpecs[index].vmName).vtpm = enabled;
            return null;
        });
    }

    @Override
    public String createTemplate(TemplateVmSpec spec, CpeAction.ProviderCompletionCallback cb) {
        // Returns a fresh id but keeps no record of the template; deleteTemplate likewise changes
        // nothing.
        return complete(cb, () -> "template-" + ids.incrementAndGet());
    }

    @Override
    public String deleteTemplate(TemplateVmSpec spec, CpeAction.ProviderCompletionCallback cb) {
        return complete(cb, () -> null);
    }

    @Override
    public ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec() {
        return connSpec;
    }

    /**
     * This object is returned for each of these handles, so the service talks to one instance
     * whatever role it asks for.
     */
    @Override
    public IProviderSubsystem getProviderSubsystem() {
        return this;
    }

    @Override
    public IProviderDiscovery getProviderDiscovery() {
        return this;
    }

    @Override
    public String getServiceUrl() {
        return connSpec.providerConnId.urlEndPoint;
    }

    @Override
    public IProviderCapabilities getHypervisorCapabilities() {
        return this;
    }

    @Override
    public Object getDiscoveryOperations() {
        return this;
    }

    @Override
    public Object getVmOperations() {
        return this;
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void shutdown() {
        // Queued operations still run, but any later call to complete is rejected by the executor.
        providerThread.shutdown();
    }

    @Override
    public ResourceContainers listResourceContainers() {
        // Discovery answers with empty result objects.
        return new ResourceContainers();
    }

    @Override
    public Hosts getHosts() {
        return new Hosts();
    }

    @Override
    public Networks getNetworks() {
        return new Networks();
    }

    @Override
    public StorageContainers getStorageContainers() {
        return new StorageContainers();
    }

    @Override
    public Images getImages() {
        return new Images();
    }

    @Override
    public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) {
        return List.of();
    }

    @Override
    public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) {
        return new VirtualGpuProfiles();
    }

    @Override
    public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) {
        return new PhysicalGpuProfiles();
    }

    // Capabilities: VMs in folders, addressed by moid, MACs known before power-on.

    @Override
    public TemplateSpec.VmContainerType getSupportedVmContainerType() {
        return TemplateSpec.VmContainerType.FOLDER;
    }

    @Override
    public TemplateSpec.VmContainerType getSupportedTemplateContainerType() {
        return TemplateSpec.VmContainerType.FOLDER;
    }

    @Override
    public ProviderResourceIdType getProviderResourceIdType() {
        return ProviderResourceIdType.MOID;
    }

    @Override
    public ImageType getSupportedGoldenImageType() {
        return ImageType.VM_WITH_SNAPSHOT;
    }

    @Override
    public List<CloneDiskType> getSupportedCloneDiskTypes() {
        return List.of(CloneDiskType.FULL_DISK);
    }

    @Override
    public boolean isPrimeToTemplate() {
        return false;
    }

    @Override
    public boolean isUniqueSnapshotNameRequired() {
        return false;
    }

    @Override
    public boolean isExplicitSnapshotDeletionRequired() {
        return true;
    }

    @Override
    public boolean isVtpmMgmtDisabled() {
        return false;
    }

    @Override
    public boolean isMacAssignedAfterPowerOn() {
        return false;
    }

    @Override
    public boolean isACPIPowerOperationSupported() {
        return false;
    }

    @Override
    public int getExecutionTimeoutSec(String operationType) {
        // Both overloads give the same 10 for every operation type.
        return 10;
    }

    @Override
    public int getExecutionTimeoutSec(String operationType, String operationSubType) {
        return 10;
    }

    @Override
    public Integer getCallbackTimeoutMins(String operationType) {
        // Both callback timeout overloads give null for every operation.
        return null;
    }

    @Override
    public Integer getCallbackTimeoutMins(String operationType, String operationSubType) {
        return null;
    }
}
