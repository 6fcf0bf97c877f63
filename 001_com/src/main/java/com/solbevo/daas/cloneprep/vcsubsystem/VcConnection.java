/*
 * Keeps one logged-in vCenter session per connection id in a static map, so every caller of get
 * with the same id shares one login. Calls that start vCenter tasks go through runTask. The task
 * is started on the caller's thread, so a failure to start is thrown. A daemon waiter thread then
 * waits for the task, runs an optional follow-up and reports Success or Error to the callback.
 * Property reads and inventory searches run on the calling thread, and their failures go through
 * toCpException, which turns a ManagedObjectNotFound fault into CPVcObjectNotFoundException.
 * waitForPowerOff uses the same waiter pool to poll the power state until a deadline.
 */
package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.action.VcCompletionCallback;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.ManagedObjectNotFound;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.SelectionSpec;
import com.solbevo.vim25hic.TraversalSpec;
import com.solbevo.vim25hic.VirtualMachineCloneSpec;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualMachinePowerState;
import com.solbevo.vim25hic.VirtualMachineRelocateSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The clone prep service's connection to one vCenter, over a vCenter session of its own
 * (ServiceConnection25). vCenter tasks are started in the calling thread; a waiter thread follows
 * each one and calls back with its outcome, the failure as CPVcSubsystemException.
 */
public class VcConnection implements IVcConnection {
    private static final CPLogger logger = new CPLogger(VcConnection.class);

    /** Session key prefix, so these sessions stay apart from the desktop controller's. */
    private static final String SESSION_PREFIX = "cloneprep:";
    /**
     * Pause between power-state reads in waitForPowerOff; a 60 second timeout allows about 120
     * reads.
     */
    private static final long POLL_MS = 500L;
    /**
     * Extra-config key whose value getVirtualMachineByMoid copies into the vGPU field of
     * CPVirtualMachine.
     */
    private static final String VGPU_KEY = "pciPassthru0.vgpu";

    /**
     * Holds one connection per connection id; get adds entries and this class never removes them.
     */
    private static final Map<VcConfig.VcConnectionId, VcConnection> connections = new ConcurrentHashMap<>();
    private static final AtomicInteger waiterCount = new AtomicInteger();
    /**
     * A cached pool creates threads on demand and reuses idle ones, so each pending task wait or
     * power-off poll holds a thread while it blocks. Daemon threads do not keep the JVM alive. The
     * counter only numbers thread names.
     */
    private static final ExecutorService waiters = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cloneprep-vc-waiter-" + waiterCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The single session behind this connection; calls from the caller's thread and from waiter
     * threads all go through it.
     */
    private final ServiceConnection25 session;

    private VcConnection(ServiceConnection25 session) {
        this.session = session;
    }

    /**
     * The connection to the vCenter of the spec, logged in now if there was none.
     */
    public static VcConnection get(VcConfig.VcConnectionSpec vcSpec) throws CPException {
        Assert.notNull(vcSpec, "Null param: vcConnSpec");
        Assert.notNull(vcSpec.vcConnId, "Null param: vcConnSpec.vcConnId");
        // Lock-free fast path when the id already has a connection.
        VcConnection conn = connections.get(vcSpec.vcConnId);
        if (conn != null) {
            return conn;
        }
        // Second lookup under the lock, so two threads racing on a new id do not both log in.
        synchronized (connections) {
            conn = connections.get(vcSpec.vcConnId);
            if (conn == null) {
                String url = vcSpec.vcConnId.urlEndPoint;
                try {
                    // For URL u and user n the session key is "cloneprep:" + u + "/" + n; a login
                    // failure is rethrown with its vCenter fault attached.
                    conn = new VcConnection(ServiceConnection25.createInstanceOrFail(
                            SESSION_PREFIX + url + "/" + vcSpec.vcConnId.userName, vcSpec.vcConnId.userName,
                            vcSpec.password, url));
                } catch (VmException25 e) {
                    throw new CPVcSubsystemException("Cannot connect to vCenter " + url + ": " + e.getMessage(), e,
                            e.getVCFault());
                }
                // Stored only after a successful login, so a failed login leaves no entry and the
                // next get tries again.
                connections.put(vcSpec.vcConnId, conn);
                logger.info("Connected to vCenter {}", url);
            }
            return conn;
        }
    }

    @Override
    public String getServiceUrl() {
        return session.getUrl();
    }

    /**
     * Builds a reference locally from type and id; vCenter is not contacted, so a wrong id only
     * shows up when the reference is used.
     */
    private static ManagedObjectReference mor(String type, String moid) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType(type);
        ref.setValue(moid);
        return ref;
    }

    private static ManagedObjectReference vmRef(String vmMoid) {
        return mor("VirtualMachine", vmMoid);
    }

    /**
     * Every exception is first made a VmException25, wrapping any other kind through fromFault
     * with an empty message, so its fault can be checked. A ManagedObjectNotFound fault gives
     * CPVcObjectNotFoundException built from the message alone. Any other case keeps both the
     * cause and the fault.
     */
    private static CPVcSubsystemException toCpException(String message, Exception e) {
        VmException25 vmException = e instanceof VmException25 v ? v : VmException25.fromFault("", e, null);
        if (vmException.getVCFault() instanceof ManagedObjectNotFound) {
            return new CPVcObjectNotFoundException(message + ": " + vmException.getMessage());
        }
        return new CPVcSubsystemException(message + ": " + vmException.getMessage(), e, vmException.getVCFault());
    }

    /** A vCenter call that starts a task. */
    private interface TaskStarter {
        ManagedObjectReference start() throws Exception;
    }

    /** What to do once a task succeeded; its value is the result handed to the callback. */
    private interface TaskFollowUp {
        Object run(Object taskResult) throws Exception;
    }

    /**
     * Starting is synchronous: if it fails, the exception is thrown and the callback is not
     * called. After a successful start, the callback is called once from a waiter thread, with
     * Error for a failed wait or follow-up, else Success with the task result or the follow-up's
     * value.
     */
    private void runTask(String what, TaskStarter starter, TaskFollowUp followUp, VcCompletionCallback callback)
            throws CPException {
        ManagedObjectReference task;
        try {
            task = starter.start();
        } catch (Exception e) {
            throw toCpException(what + " failed", e);
        }
        logger.debug("{} started as {}", what, task.getValue());
        waiters.execute(() -> {
            Object result;
            try {
                result = session.waitForTask(task);
                if (followUp != null) {
                    result = followUp.run(result);
                }
            } catch (Exception e) {
                CPVcSubsystemException failure = toCpException(what + " failed", e);
                logger.warn(failure.getMessage());
                callback.invoke(VcTaskStatus.Error, failure);
                return;
            }
            callback.invoke(VcTaskStatus.Success, result);
        });
    }

    /**
     * Returns the values in the order of names. The first name must be a property every VM has,
     * since a null first value is taken to mean the VM does not exist; the callers here pass
     * "name" first.
     */
    private Object[] getVmProperties(String vmMoid, String... names) throws CPException {
        try {
            Object[] values = session.getProperties(vmRef(vmMoid), names);
            if (values[0] == null) {
                throw new CPVcObjectNotFoundException("VM not found: " + vmMoid);
            }
            return values;
        } catch (VmException25 e) {
            throw toCpException("Reading VM " + vmMoid, e);
        }
    }

    @Override
    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPException {
        // The extra-config path reads only the vGPU option. A host that is not a reference, or an
        // option that is not an OptionValue, becomes null.
        Object[] values = getVmProperties(vmMoid, "name", "runtime.host",
                "config.extraConfig[\"" + VGPU_KEY + "\"]");
        String host = values[1] instanceof ManagedObjectReference ref ? ref.getValue() : null;
        Object vgpu = values[2] instanceof OptionValue option ? option.getValue() : null;
        return new CPVirtualMachine(vmMoid, (String) values[0], host, vgpu == null ? null : vgpu.toString());
    }

    @Override
    public boolean isVmPoweredOff(String vmMoid) throws CPException {
        Object[] values = getVmProperties(vmMoid, "name", "runtime.powerState");
        // Any state other than POWERED_OFF, or a missing one, gives false.
        return values[1] == VirtualMachinePowerState.POWERED_OFF;
    }

    @Override
    public void powerOff(String vmMoid, VcCompletionCallback callback) throws CPException {
        // No follow-up, so the callback gets the power-off task's own result.
        runTask("Power off of " + vmMoid, () -> session.getVimPort().powerOffVMTask(vmRef(vmMoid)), null, callback);
    }

    @Override
    public void waitForPowerOff(String vmMoid, VcCompletionCallback callback, long timeoutSecs) throws CPException {
        // The deadline is fixed when the call is made, before the waiter starts; with timeoutSecs
        // 30 it lies 30000 ms ahead.
        long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;
        waiters.execute(() -> {
            try {
                // The state is read before the deadline is checked, so a VM that is already off
                // reports Success even with a zero timeout. A failed read ends the wait with
                // Error.
                while (!isVmPoweredOff(vmMoid)) {
                    if (System.currentTimeMillis() >= deadline) {
                        callback.invoke(VcTaskStatus.TimedOut, new CPVcTaskTimedOutException(
                                "VM " + vmMoid + " not powered off after " + timeoutSecs + " seconds"));
                        return;
                    }
                    Thread.sleep(POLL_MS);
                }
            } catch (CPException e) {
                callback.invoke(VcTaskStatus.Error, e);
                return;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, before
                // reporting Error.
                Thread.currentThread().interrupt();
                callback.invoke(VcTaskStatus.Error, new CPException("Interrupted waiting for " + vmMoid + " to power off"));
                return;
            }
            callback.invoke(VcTaskStatus.Success, null);
        });
    }

    /**
     * vCenter frees the slot itself when the VM powers off; this records it.
     */
    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String vgpuProfileId) {
        // Only logs; no vCenter call is made.
        logger.debug("vGPU slot of profile {} on host {} freed by VM {}", vgpuProfileId, hostMoid, vmMoid);
    }

    @Override
    public void cloneVm(String sourceVmMoid, String cloneName, String cloneUuid, VcCompletionCallback callback)
            throws CPException {
        // The clone is placed in the source's parent folder (source[1]) and resource pool
        // (source[2]), as a VM rather than a template, and left powered off.
        Object[] source = getVmProperties(sourceVmMoid, "name", "parent", "resourcePool");
        VirtualMachineRelocateSpec location = new VirtualMachineRelocateSpec();
        location.setPool((ManagedObjectReference) source[2]);
        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
        cloneSpec.setLocation(location);
        cloneSpec.setTemplate(false);
        cloneSpec.setPowerOn(false);
        runTask("Clone of " + source[0] + " as " + cloneName,
                () -> session.getVimPort().cloneVMTask(vmRef(sourceVmMoid), (ManagedObjectReference) source[1],
                        cloneName, cloneSpec),
                result -> {
                    // The clone task's result is taken as the new VM's reference.
                    ManagedObjectReference clone = (ManagedObjectReference) result;
                    // With a clone UUID, the UUID is written into the clone's extra config under
                    // the key that findVmByCloneUuid searches. This reconfigure is waited for on
                    // the waiter thread, so if it fails the clone is reported as Error although
                    // the VM was created.
                    if (cloneUuid != null) {
                        OptionValue stamp = new OptionValue();
                        stamp.setKey(VcConstants.ExtraConfigKey.CLONEPREP_CLONE_UUID.toString());
                        stamp.setValue(cloneUuid);
                        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
                        config.getExtraConfig().add(stamp);
                        session.waitForTask(session.reconfigVM_Task(clone, config));
                    }
                    // The callback receives the clone's moid as a string.
                    return clone.getValue();
                }, callback);
    }

    @Override
    public void powerOn(String vmMoid, VcCompletionCallback callback) throws CPException {
        runTask("Power on of " + vmMoid, () -> session.getVimPort().powerOnVMTask(vmRef(vmMoid), null), null, callback);
    }

    @Override
    public void reset(String vmMoid, VcCompletionCallback callback) throws CPException {
        runTask("Reset of " + vmMoid, () -> session.getVimPort().resetVMTask(vmRef(vmMoid)), null, callback);
    }

    @Override
    public void shutdownGuest(String vmMoid) throws CPException {
        try {
            // Guest operations start no task here and take no callback: the request is sent and
            // the method returns. The resulting power state has to be watched separately, for
            // example with waitForPowerOff.
            session.getVimPort().shutdownGuest(vmRef(vmMoid));
        } catch (Exception e) {
            throw toCpException("Guest shutdown of " + vmMoid + " failed", e);
        }
    }

    @Override
    public void rebootGuest(String vmMoid) throws CPException {
        try {
            session.getVimPort().rebootGuest(vmRef(vmMoid));
        } catch (Exception e) {
            throw toCpException("Guest restart of " + vmMoid + " failed", e);
        }
    }

    @Override
    public void destroyVm(String vmMoid, VcCompletionCallback callback) throws CPException {
        runTask("Delete of " + vmMoid, () -> session.destroy_Task(vmRef(vmMoid)), null, callback);
    }

    @Override
    public String findVmByInstanceUuid(String instanceUuid) throws CPException {
        ManagedObjectReference vm;
        try {
            // With no datacenter the whole inventory is searched; the two flags ask for virtual
            // machines and treat the UUID as an instance UUID.
            vm = session.getVimPort().findByUuid(session.getServiceContent().getSearchIndex(), null, instanceUuid,
                    true, Boolean.TRUE);
        } catch (Exception e) {
            throw toCpException("Search for VM " + instanceUuid + " failed", e);
        }
        if (vm == null) {
            throw new CPVcObjectNotFoundException("No VM with instance UUID " + instanceUuid);
        }
        return vm.getValue();
    }

    @Override
    public String findVmByCloneUuid(String cloneUuid) throws CPException {
        // Every VM's clone-UUID option is fetched and compared here, so the cost grows with the
        // inventory. The first match wins, and the method throws when nothing matches.
        String path = "config.extraConfig[\"" + VcConstants.ExtraConfigKey.CLONEPREP_CLONE_UUID + "\"]";
        for (ObjectContent content : retrieveAll("VirtualMachine", path)) {
            for (DynamicProperty prop : content.getPropSet()) {
                if (prop.getVal() instanceof OptionValue option && cloneUuid.equals(option.getValue())) {
                    return content.getObj().getValue();
                }
            }
        }
        throw new CPVcObjectNotFoundException("No clone with UUID " + cloneUuid);
    }

    /**
     * The properties of every object of the type in the inventory, found by walking the folders
     * from the root and each datacenter's VM and host folders.
     */
    public List<ObjectContent> retrieveAll(String type, String... paths) throws CPException {
        // The named SelectionSpec points back to visitFolders by name, and both datacenter hops
        // lead back into it, so folders at any depth are walked.
        SelectionSpec toFolders = new SelectionSpec();
        toFolders.setName("visitFolders");
        TraversalSpec visitFolders = traversal("visitFolders", "Folder", "childEntity");
        TraversalSpec dcToVmFolder = traversal("dcToVmFolder", "Datacenter", "vmFolder");
        TraversalSpec dcToHostFolder = traversal("dcToHostFolder", "Datacenter", "hostFolder");
        visitFolders.getSelectSet().add(toFolders);
        visitFolders.getSelectSet().add(dcToVmFolder);
        visitFolders.getSelectSet().add(dcToHostFolder);
        dcToVmFolder.getSelectSet().add(toFolders);
        dcToHostFolder.getSelectSet().add(toFolders);
        ObjectSpec objSpec = new ObjectSpec();
        // The walk starts at the root folder; only objects of the given type report the requested
        // paths.
        objSpec.setObj(session.getRootFolder());
        objSpec.setSkip(false);
        objSpec.getSelectSet().add(visitFolders);
        PropertySpec propSpec = new PropertySpec();
        propSpec.setType(type);
        propSpec.getPathSet().addAll(List.of(paths));
        PropertyFilterSpec filter = new PropertyFilterSpec();
        filter.getObjectSet().add(objSpec);
        filter.getPropSet().add(propSpec);
        try {
            // Copied into an ArrayList so callers get a list they can change.
            return new ArrayList<>(List.of(session.retrieveProperties(new PropertyFilterSpec[] { filter })));
        } catch (VmException25 e) {
            throw toCpException("Reading the " + type + " objects", e);
        }
    }

    /**
     * Each spec is built with skip false, so the objects reached through it are checked against
     * the property spec as well as passed through.
     */
    private static TraversalSpec traversal(String name, String type, String path) {
        TraversalSpec spec = new TraversalSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(false);
        return spec;
    }

    /** Properties of one inventory object, null for each it lacks. */
    public Object[] getProperties(ManagedObjectReference mor, String... names) throws CPException {
        try {
            return session.getProperties(mor, names);
        } catch (VmException25 e) {
            throw toCpException("Reading " + mor.getValue(), e);
        }
    }
}
