package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;
import com.solbevo.vim25hic.ArrayOfVirtualDevice;
import com.solbevo.vim25hic.CbrcDeviceSpec;
import com.solbevo.vim25hic.CbrcDigestConfigureResult;
import com.solbevo.vim25hic.CbrcDigestInfoResult;
import com.solbevo.vim25hic.CustomizationSpecItem;
import com.solbevo.vim25hic.InternalVimPortType;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualDeviceFileBackingInfo;
import com.solbevo.vim25hic.VirtualDisk;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualMachineCloneSpec;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualMachineDefinedProfileSpec;
import com.solbevo.vim25hic.VirtualMachinePowerState;
import com.solbevo.vim25hic.VirtualMachineRelocateSpec;
import com.solbevo.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.solbevo.vim25hic.VirtualTPM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations on one virtual machine of a virtual center, named by its managed object id (moid) or
 * by its inventory path, through the VC's ServiceConnection25. Every operation that the VC runs as
 * a task waits for the task to end and turns a failure into a VmException25.
 */
public class VmController25 {

   private static final Logger log = Logger.getLogger(VmController25.class);

   /** Power state polls while waiting for a guest shutdown. */
   private static volatile long powerStatePollMs = 1000L;

   /** Extra config key that carries the machine identity to the guest agent. */
   public static final String MACHINE_ID_KEY = "machine.id";
   /** Extra config key that enables screen DMA for the SVGA device. */
   public static final String SCREEN_DMA_KEY = "svga.enableScreenDMA";

   private final ServiceConnection25 connection;
   private final String vmPath;
   private ManagedObjectReference vmRef;

   public VmController25(String moid, String vmPath, ServiceConnection25 connection) {
      this.connection = connection;
      this.vmPath = vmPath;
      if (moid != null) {
         this.vmRef = ServiceConnection25.mor("VirtualMachine", moid);
      }
   }

   public VmController25(String vmPath, ServiceConnection25 connection) {
      this(null, vmPath, connection);
   }

   /**
    * Reads "vmController.powerStatePollMs" from the common configuration name-value pairs.
    */
   public static void readConfiguration(Map<String, String> nvps) {
      if (nvps == null) {
         return;
      }
      String poll = nvps.get("vmController.powerStatePollMs");
      if (poll != null) {
         try {
            powerStatePollMs = Math.max(10L, Long.parseLong(poll.trim()));
         } catch (NumberFormatException e) {
            log.warn("Invalid vmController.powerStatePollMs: " + poll);
         }
      }
   }

   /**
    * @return the file behind the disk, e.g. "[ds1] vm1/vm1.vmdk"; null when it has no file
    */
   public static String getFileBacking(VirtualDisk disk) {
      if (disk.getBacking() instanceof VirtualDeviceFileBackingInfo) {
         return ((VirtualDeviceFileBackingInfo) disk.getBacking()).getFileName();
      }
      return null;
   }

   public String getVmPath() {
      return vmPath;
   }

   /**
    * @return the VM's reference, looked up by its path the first time when only the path is known
    * @throws VmException25.NotFound when no VM is at the path
    */
   public synchronized ManagedObjectReference getReference() throws VmException25 {
      if (vmRef == null) {
         vmRef = connection.findManagedObject(vmPath);
         if (vmRef == null) {
            throw new VmException25.NotFound("VM not found: " + vmPath);
         }
      }
      return vmRef;
   }

   private InternalVimPortType port() {
      return connection.getVimPort();
   }

   private String name() {
      return vmPath != null ? vmPath : (vmRef != null ? vmRef.getValue() : "?");
   }

   public Object[] getProperties(String[] propertyNames) throws VmException25 {
      return connection.getProperties(getReference(), propertyNames);
   }

   /**
    * @return the VM's power state as the VC reports it
    */
   public VirtualMachinePowerState getPowerState() throws VmException25 {
      return (VirtualMachinePowerState) connection.getPropertyValue(getReference(), "runtime.powerState");
   }

   private Object runTask(String what, TaskCall call) throws VmException25 {
      ManagedObjectReference task;
      try {
         task = call.start();
      } catch (VmException25 e) {
         throw e;
      } catch (Exception e) {
         throw VmException25.fromFault(what + " " + name() + ": ", e, null);
      }
      return connection.waitForTask(task);
   }

   private interface TaskCall {
      ManagedObjectReference start() throws Exception;
   }

   /**
    * Powers the VM on; does nothing when it is on already.
    *
    * @param waitForCompletion whether to wait for the power-on task to end
    */
   public void start(boolean waitForCompletion) throws VmException25 {
      start(waitForCompletion, null);
   }

   /**
    * Powers the VM on, on the first of the given hosts (moids) that takes it; without
    * hosts, wherever the VC places it.
    */
   public void start(boolean waitForCompletion, List<String> hosts) throws VmException25 {
      if (getPowerState() == VirtualMachinePowerState.POWERED_ON) {
         return;
      }
      if (hosts == null || hosts.isEmpty()) {
         powerOn(null, waitForCompletion);
         return;
      }
      VmException25 last = null;
      for (String host : hosts) {
         try {
            powerOn(ServiceConnection25.mor("HostSystem", host), waitForCompletion);
            return;
         } catch (VmException25 e) {
            log.debug("Power on of " + name() + " on host " + host + " failed: " + e.getMessage());
            last = e;
         }
      }
      throw last;
   }

   private void powerOn(ManagedObjectReference host, boolean waitForCompletion) throws VmException25 {
      ManagedObjectReference ref = getReference();
      ManagedObjectReference task;
      try {
         task = port().powerOnVMTask(ref, host);
      } catch (Exception e) {
         throw VmException25.fromFault("Powering on " + name() + ": ", e, null);
      }
      if (waitForCompletion) {
         connection.waitForTask(task);
      }
   }

   /**
    * Powers the VM off without asking the guest; does nothing when it is off already.
    */
   public void powerOff(boolean waitForCompletion) throws VmException25 {
      if (getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
         return;
      }
      ManagedObjectReference ref = getReference();
      ManagedObjectReference task;
      try {
         task = port().powerOffVMTask(ref);
      } catch (Exception e) {
         throw VmException25.fromFault("Powering off " + name() + ": ", e, null);
      }
      if (waitForCompletion) {
         connection.waitForTask(task);
      }
   }

   public void suspend() throws VmException25 {
      ManagedObjectReference ref = getReference();
      runTask("Suspending", () -> port().suspendVMTask(ref));
   }

   public void reset(boolean waitForCompletion) throws VmException25 {
      ManagedObjectReference ref = getReference();
      ManagedObjectReference task;
      try {
         task = port().resetVMTask(ref);
      } catch (Exception e) {
         throw VmException25.fromFault("Resetting " + name() + ": ", e, null);
      }
      if (waitForCompletion) {
         connection.waitForTask(task);
      }
   }

   /**
    * Asks the guest, through its tools, to restart.
    */
   public void restart() throws VmException25 {
      try {
         port().rebootGuest(getReference());
      } catch (VmException25 e) {
         throw e;
      } catch (Exception e) {
         throw VmException25.fromFault("Restarting " + name() + ": ", e, null);
      }
   }

   /**
    * Fast suspend-resume: the VM is suspended and resumed in one step.
    */
   public void invokeFSR(boolean waitForCompletion) throws VmException25 {
      ManagedObjectReference ref = getReference();
      ManagedObjectReference task;
      try {
         task = port().invokeFSRTask(ref);
      } catch (Exception e) {
         throw VmException25.fromFault("Fast suspend-resume of " + name() + ": ", e, null);
      }
      if (waitForCompletion) {
         connection.waitForTask(task);
      }
   }

   /**
    * @return true when the VM runs, so its guest can be asked to shut down
    */
   public boolean prepareForGracefulShutdown() {
      try {
         return getPowerState() == VirtualMachinePowerState.POWERED_ON;
      } catch (VmException25 e) {
         log.debug("Unable to read the power state of " + name() + ": " + e.getMessage());
         return false;
      }
   }

   /**
    * Asks the guest, through its tools, to shut down, and waits for the VM to be off.
    *
    * @return true when it was off within the timeout
    */
   public boolean shutdownGuest(long timeoutMs) throws VmException25, InterruptedException {
      if (getPowerState() != VirtualMachinePowerState.POWERED_ON) {
         return getPowerState() == VirtualMachinePowerState.POWERED_OFF;
      }
      try {
         port().shutdownGuest(getReference());
      } catch (Exception e) {
         log.debug("Guest shutdown of " + name() + " refused: " + VmException25.getMethodFaultMessage(e));
         return false;
      }
      return waitForPowerOff(timeoutMs);
   }

   /**
    * Waits up to the timeout for a shutdown already asked of the guest to end, then powers the VM
    * off; with immediate, powers it off at once.
    */
   public void shutdown(long timeoutMs, boolean immediate) throws VmException25, InterruptedException {
      if (!immediate && waitForPowerOff(timeoutMs)) {
         return;
      }
      powerOff(true);
   }

   private boolean waitForPowerOff(long timeoutMs) throws VmException25, InterruptedException {
      long end = System.currentTimeMillis() + timeoutMs;
      while (true) {
         if (getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
            return true;
         }
         if (System.currentTimeMillis() >= end) {
            return false;
         }
         Thread.sleep(Math.min(powerStatePollMs, Math.max(1L, end - System.currentTimeMillis())));
      }
   }

   /**
    * Deletes the VM and its files.
    *
    * @param powerOffFirst power it off first when it runs
    */
   public void destroyVm(boolean powerOffFirst) throws VmException25 {
      if (powerOffFirst) {
         powerOff(true);
      }
      ManagedObjectReference ref = getReference();
      runTask("Deleting", () -> port().destroyTask(ref));
   }

   /**
    * Starts cloning this VM (the template) into a new VM.
    *
    * @param vmName name of the new VM
    * @param folderPath inventory path of the folder it goes into
    * @param resourcePoolPath inventory path of its resource pool
    * @param customizationSpecName guest customization to apply, or null
    * @param datastoreMoid datastore for its files, or null to let the storage DRS cluster decide
    * @param vmProfileId storage policy of the VM's home, or null
    * @param diskProfileId storage policy of its disks, or null
    * @param thinProvisioned whether its disks are thin
    * @param sdrsClusterPath storage DRS cluster, used when no datastore is given
    * @param ngvcDomainConnectionDn the domain connection the clone joins, or null
    * @return the clone task
    */
   public ManagedObjectReference cloneVm(String vmName, String folderPath, String resourcePoolPath,
         String customizationSpecName, String datastoreMoid, String vmProfileId, String diskProfileId,
         boolean thinProvisioned, String sdrsClusterPath, String ngvcDomainConnectionDn) throws VmException25 {
      ManagedObjectReference folder = connection.findManagedObject(folderPath);
      if (folder == null) {
         throw new VmException25.NotFound("Folder not found: " + folderPath);
      }
      VirtualMachineRelocateSpec relocate = new VirtualMachineRelocateSpec();
      if (resourcePoolPath != null) {
         ManagedObjectReference pool = connection.findManagedObject(resourcePoolPath);
         if (pool == null) {
            throw new VmException25.NotFound("Resource pool not found: " + resourcePoolPath);
         }
         relocate.setPool(pool);
      }
      if (datastoreMoid != null) {
         relocate.setDatastore(ServiceConnection25.mor("Datastore", datastoreMoid));
      } else if (sdrsClusterPath != null) {
         ManagedObjectReference pod = connection.findManagedObject(sdrsClusterPath);
         if (pod == null) {
            throw new VmException25.NotFound("Storage DRS cluster not found: " + sdrsClusterPath);
         }
         relocate.setDatastore(pod);
      }
      relocate.setDiskMoveType(thinProvisioned ? "moveAllDiskBackingsAndDisallowSharing" : null);
      if (vmProfileId != null) {
         relocate.getProfile().add(profile(vmProfileId));
      }
      if (diskProfileId != null) {
         for (VirtualDevice device : getDevices(getReference())) {
            if (device instanceof VirtualDisk) {
               VirtualMachineRelocateSpecDiskLocator locator = new VirtualMachineRelocateSpecDiskLocator();
               locator.setDiskId(device.getKey());
               locator.setDatastore(relocate.getDatastore() != null ? relocate.getDatastore()
                     : device.getBacking() instanceof VirtualDeviceFileBackingInfo
                           ? ((VirtualDeviceFileBackingInfo) device.getBacking()).getDatastore() : null);
               locator.getProfile().add(profile(diskProfileId));
               relocate.getDisk().add(locator);
            }
         }
      }
      VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
      spec.setLocation(relocate);
      spec.setPowerOn(false);
      spec.setTemplate(false);
      if (customizationSpecName != null && !customizationSpecName.isEmpty()) {
         try {
            CustomizationSpecItem item = port().getCustomizationSpec(
                  connection.getServiceContent().getCustomizationSpecManager(), customizationSpecName);
            spec.setCustomization(item.getSpec());
         } catch (Exception e) {
            throw VmException25.fromFault("Reading customization " + customizationSpecName + ": ", e, null);
         }
      }
      if (ngvcDomainConnectionDn != null) {
         log.debug("Clone " + vmName + " joins through " + ngvcDomainConnectionDn);
      }
      ManagedObjectReference template = getReference();
      try {
         return port().cloneVMTask(template, folder, vmName, spec);
      } catch (Exception e) {
         throw VmException25.fromFault("Cloning " + name() + " to " + vmName + ": ", e, null);
      }
   }

   /**
    * Waits for a clone task started by cloneVm.
    *
    * @return the moid of the new VM
    */
   public String waitForCloneTaskToFinish(ManagedObjectReference task, String vmName) throws VmException25 {
      Object result = connection.waitForTask(task);
      if (!(result instanceof ManagedObjectReference)) {
         throw new VmException25("Clone of " + vmName + " gave no VM");
      }
      return ((ManagedObjectReference) result).getValue();
   }

   private void reconfigure(String what, VirtualMachineConfigSpec spec) throws VmException25 {
      ManagedObjectReference ref = getReference();
      connection.waitForTask(connection.reconfigVM_Task(ref, spec));
      log.debug(what + " of " + name() + " reconfigured");
   }

   private static VirtualMachineDefinedProfileSpec profile(String profileId) {
      VirtualMachineDefinedProfileSpec spec = new VirtualMachineDefinedProfileSpec();
      spec.setProfileId(profileId);
      return spec;
   }

   private static OptionValue option(String key, String value) {
      OptionValue option = new OptionValue();
      option.setKey(key);
      option.setValue(value);
      return option;
   }

   /**
    * Sets extra config entries; an entry whose value is null or empty is removed from the VM.
    *
    * @param changes entries to set, or null
    * @param networkLabels extra entries naming the network each card is on, or null
    */
   public void setExtraConfig(Map<String, String> changes, Map<String, String> networkLabels) throws VmException25 {
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      for (Map<String, String> map : java.util.Arrays.asList(changes, networkLabels)) {
         if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
               spec.getExtraConfig().add(option(e.getKey(), e.getValue() == null ? "" : e.getValue()));
            }
         }
      }
      if (!spec.getExtraConfig().isEmpty()) {
         reconfigure("extra config", spec);
      }
   }

   public void setMachineId(String machineId) throws VmException25 {
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.getExtraConfig().add(option(MACHINE_ID_KEY, machineId));
      reconfigure("machine id", spec);
   }

   public void setScreenDMA() throws VmException25 {
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.getExtraConfig().add(option(SCREEN_DMA_KEY, "TRUE"));
      reconfigure("screen DMA", spec);
   }

   /**
    * Sets the machine identity and screen DMA in one reconfiguration.
    */
   public void setMachineIdWithScreenDMA(String machineId) throws VmException25 {
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.getExtraConfig().add(option(MACHINE_ID_KEY, machineId));
      spec.getExtraConfig().add(option(SCREEN_DMA_KEY, "TRUE"));
      reconfigure("machine id and screen DMA", spec);
   }

   /**
    * Adds a virtual TPM device to the VM.
    */
   public void addvTPM() throws VmException25 {
      VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
      deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
      VirtualTPM tpm = new VirtualTPM();
      tpm.setKey(-1);
      deviceSpec.setDevice(tpm);
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.getDeviceChange().add(deviceSpec);
      reconfigure("virtual TPM", spec);
   }

   private List<VirtualDevice> getDevices(ManagedObjectReference ref) throws VmException25 {
      Object devices = connection.getPropertyValue(ref, "config.hardware.device");
      if (devices instanceof ArrayOfVirtualDevice) {
         return ((ArrayOfVirtualDevice) devices).getVirtualDevice();
      }
      return new ArrayList<>();
   }

   /**
    * @return the names of the VM's network cards, e.g. "Network adapter 1", in device order; null
    *         when the VM's devices cannot be read
    */
   public List<String> getNicNames() {
      List<String> names = new ArrayList<>();
      List<VirtualDevice> devices;
      try {
         devices = getDevices(getReference());
      } catch (VmException25 e) {
         log.warn("Unable to read the devices of " + name() + ": " + e.getMessage());
         return null;
      }
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard && device.getDeviceInfo() != null) {
            names.add(device.getDeviceInfo().getLabel());
         }
      }
      return names;
   }

   /**
    * @return the VM's disk with the device key, null when it has none
    */
   public VirtualDisk getCurrentDiskDevice(int diskKey) throws VmException25 {
      return findDisk(getDevices(getReference()), diskKey);
   }

   /**
    * @return the disk with the device key as the snapshot holds it, null when it has none
    */
   public VirtualDisk getSnapshotDiskDevice(int diskKey, String snapshotMoid) throws VmException25 {
      return findDisk(getDevices(ServiceConnection25.mor("VirtualMachineSnapshot", snapshotMoid)), diskKey);
   }

   private static VirtualDisk findDisk(List<VirtualDevice> devices, int diskKey) {
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualDisk && device.getKey() == diskKey) {
            return (VirtualDisk) device;
         }
      }
      return null;
   }

   /**
    * @return true when the snapshot is the VM's current one
    */
   public boolean isCurrentSnapshot(String snapshotMoid) throws VmException25 {
      Object current = connection.getPropertyValue(getReference(), "snapshot.currentSnapshot");
      return current instanceof ManagedObjectReference
            && snapshotMoid.equals(((ManagedObjectReference) current).getValue());
   }

   /**
    * @return the content based read cache digest state of the disks with the keys
    */
   public List<CbrcDigestInfoResult> queryDigestInfo(int[] diskKeys) throws VmException25, RuntimeFaultFaultMsg {
      List<CbrcDeviceSpec> specs = cbrcSpecs(diskKeys);
      try {
         return port().queryDigestInfo(CBRC_MANAGER, specs);
      } catch (RuntimeFaultFaultMsg e) {
         throw e;
      } catch (Exception e) {
         throw VmException25.fromFault("Querying digests of " + name() + ": ", e, null);
      }
   }

   /**
    * @return the compute resource (cluster) the VM's resource pool belongs to
    */
   public ManagedObjectReference getClusterComputeResource() throws VmException25 {
      Object pool = connection.getPropertyValue(getReference(), "resourcePool");
      if (!(pool instanceof ManagedObjectReference)) {
         throw new VmException25("VM " + name() + " has no resource pool");
      }
      Object owner = connection.getPropertyValue((ManagedObjectReference) pool, "owner");
      if (!(owner instanceof ManagedObjectReference)) {
         throw new VmException25("Resource pool of " + name() + " has no owner");
      }
      return (ManagedObjectReference) owner;
   }

   /**
    * @return the networks of the compute resource
    */
   public List<ManagedObjectReference> getClusterComputeResourceNetworks(ManagedObjectReference computeResource)
         throws VmException25 {
      Object networks = connection.getPropertyValue(computeResource, "network");
      if (networks instanceof com.solbevo.vim25hic.ArrayOfManagedObjectReference) {
         return ((com.solbevo.vim25hic.ArrayOfManagedObjectReference) networks).getManagedObjectReference();
      }
      return new ArrayList<>();
   }

   /**
    * @return the bytes the guest's file systems use, 0 when the guest does not say
    */
   public long getVmGuestDiskSpaceUtilization() throws VmException25 {
      Object disks = connection.getPropertyValue(getReference(), "guest.disk");
      long used = 0L;
      if (disks instanceof com.solbevo.vim25hic.ArrayOfGuestDiskInfo) {
         for (com.solbevo.vim25hic.GuestDiskInfo disk : ((com.solbevo.vim25hic.ArrayOfGuestDiskInfo) disks).getGuestDiskInfo()) {
            used += disk.getCapacity() - disk.getFreeSpace();
         }
      }
      return used;
   }

   /**
    * @return the bytes the VM's files take on its datastores (committed storage), 0 when unknown
    * @param datastoreMoid only this datastore, or null for all
    * @param diskKey unused when null
    * @param committedOnly count committed storage only
    */
   public long getVmHypervisorDiskSpaceUtilization(String datastoreMoid, Integer diskKey, boolean committedOnly)
         throws VmException25 {
      Object committed = connection.getPropertyValue(getReference(), "summary.storage.committed");
      long value = committed instanceof Long ? (Long) committed : 0L;
      if (!committedOnly) {
         Object uncommitted = connection.getPropertyValue(getReference(), "summary.storage.uncommitted");
         value += uncommitted instanceof Long ? (Long) uncommitted : 0L;
      }
      return value;
   }

   /**
    * @return the device keys of the VM's disks
    */
   public int[] getDiskKeys() throws VmException25 {
      List<Integer> keys = new ArrayList<>();
      for (VirtualDevice device : getDevices(getReference())) {
         if (device instanceof VirtualDisk) {
            keys.add(device.getKey());
         }
      }
      return keys.stream().mapToInt(Integer::intValue).toArray();
   }

   private List<CbrcDeviceSpec> cbrcSpecs(int[] diskKeys) throws VmException25 {
      List<CbrcDeviceSpec> specs = new ArrayList<>();
      ManagedObjectReference ref = getReference();
      for (int key : diskKeys) {
         CbrcDeviceSpec spec = new CbrcDeviceSpec();
         spec.setVm(ref);
         spec.setDeviceKey(key);
         specs.add(spec);
      }
      return specs;
   }

   private static final ManagedObjectReference CBRC_MANAGER = ServiceConnection25.mor("CbrcManager", "ha-cbrc-manager");

   /**
    * Turns the content based read cache digests of the disks on or off.
    *
    * @return the result for each disk
    */
   @SuppressWarnings("unchecked")
   public List<CbrcDigestConfigureResult> configureDigests(int[] diskKeys, boolean enabled) throws VmException25 {
      List<CbrcDeviceSpec> specs = cbrcSpecs(diskKeys);
      Object result = runTask("Configuring digests of", () -> port().configureDigestTask(CBRC_MANAGER, specs, enabled, false, false));
      if (result instanceof List) {
         return (List<CbrcDigestConfigureResult>) result;
      }
      return new ArrayList<>();
   }

   /**
    * Recomputes the digests of the disks.
    */
   public void recomputeDigests(int[] diskKeys, boolean full) throws VmException25 {
      List<CbrcDeviceSpec> specs = cbrcSpecs(diskKeys);
      runTask("Recomputing digests of", () -> port().recomputeDigestTask(CBRC_MANAGER, specs, full));
   }

   /**
    * Has the guest wipe its unused blocks, then shrinks every disk to give them back.
    */
   public void reclaimSpace() throws VmException25 {
      ManagedObjectReference ref = getReference();
      runTask("Wiping", () -> port().wipeDiskTask(ref));
      List<Integer> keys = new ArrayList<>();
      for (int key : getDiskKeys()) {
         keys.add(key);
      }
      runTask("Shrinking", () -> port().shrinkDiskTask(ref, keys));
   }

   /**
    * @return the VM's extra config entries with the keys, null when the VM cannot be read
    */
   public static Map<String, String> getConfigurationInfoByMoid(String moid, String[] keys, ServiceConnection25 conn) {
      String[] paths = new String[keys.length];
      for (int i = 0; i < keys.length; i++) {
         paths[i] = "config.extraConfig[\"" + keys[i] + "\"]";
      }
      try {
         Object[] values = conn.getProperties(ServiceConnection25.mor("VirtualMachine", moid), paths);
         Map<String, String> result = new java.util.HashMap<>();
         for (int i = 0; i < keys.length; i++) {
            if (values[i] instanceof OptionValue && ((OptionValue) values[i]).getValue() != null) {
               result.put(keys[i], ((OptionValue) values[i]).getValue().toString());
            }
         }
         return result;
      } catch (VmException25 e) {
         log.debug("Unable to read the configuration of " + moid + ": " + e.getMessage());
         return null;
      }
   }

   /**
    * Powers the VM off and removes it from the inventory, leaving its files on the datastore.
    */
   public void powerOffAndUnregisterVm() throws VmException25 {
      powerOff(true);
      try {
         port().unregisterVM(getReference());
      } catch (VmException25 e) {
         throw e;
      } catch (Exception e) {
         throw VmException25.fromFault("Unregistering " + name() + ": ", e, null);
      }
   }
}
