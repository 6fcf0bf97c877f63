// Stand-in for a vCenter server (host): its vim port type, installed in the process through
// ServiceConnection25.setVimPortFactory (install()); standin.Hosts --vcenter does so for a program.
// It prints a line for each machine it creates, clones, powers, resets, restarts or deletes.
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.AboutInfo;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.ArrayOfOptionValue;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.InternalVimPortType;
import com.solbevo.vim25hic.LocalizableMessage;
import com.solbevo.vim25hic.LocalizedMethodFault;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.ServiceContent;
import com.solbevo.vim25hic.TaskInfo;
import com.solbevo.vim25hic.TaskInfoState;
import com.solbevo.vim25hic.VirtualMachineCloneSpec;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualMachinePowerState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the virtual-infrastructure server: a port that keeps an inventory in memory (one
 * datacenter "dc1" with a VM folder, a cluster with a resource pool, a host and a datastore) and
 * the VMs it is asked to clone, power on and off, reset, restart, reconfigure and delete. Every VM
 * operation is a task that has already ended when the port answers.
 */
public class VimStandIn {

   /** One managed object: its type, name, parent and properties by path. */
   public static final class Obj {
      final String type;
      final String moid;
      final Map<String, Object> props = new LinkedHashMap<>();
      final Map<String, String> extraConfig = new LinkedHashMap<>();

      Obj(String type, String moid, String name, String parent) {
         this.type = type;
         this.moid = moid;
         props.put("name", name);
         if (parent != null) {
            props.put("parent", ServiceConnection25.mor(parentType(parent), parent));
         }
      }

      String name() {
         return (String) props.get("name");
      }

      String parent() {
         Object p = props.get("parent");
         return p == null ? null : ((ManagedObjectReference) p).getValue();
      }
   }

   private final Map<String, Obj> objects = new LinkedHashMap<>();
   private final AtomicInteger nextId = new AtomicInteger(100);
   /** Names of VMs whose power-on fails for lack of graphics resources. */
   private final List<String> failPowerOn = new ArrayList<>();
   private final InternalVimPortType port;
   /** This server's instance UUID, which it reports in its about information. */
   private final String instanceUuid = java.util.UUID.randomUUID().toString();

   public VimStandIn() {
      add("Folder", "group-d1", "Datacenters", null);
      add("Datacenter", "datacenter-1", "dc1", "group-d1");
      add("Folder", "group-v1", "vm", "datacenter-1");
      add("Folder", "group-h1", "host", "datacenter-1");
      add("ClusterComputeResource", "domain-c1", "cluster1", "group-h1");
      add("ResourcePool", "resgroup-1", "Resources", "domain-c1").props.put("owner",
            ServiceConnection25.mor("ClusterComputeResource", "domain-c1"));
      add("HostSystem", "host-1", "esx1", "domain-c1").props.put("config.product.version", "7.0.3");
      Obj ds = add("Datastore", "datastore-1", "ds1", null);
      ds.props.put("summary.name", "ds1");
      ds.props.put("summary.accessible", Boolean.TRUE);
      ds.props.put("summary.freeSpace", 500L << 30);
      ds.props.put("summary.capacity", 1000L << 30);
      port = (InternalVimPortType) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { InternalVimPortType.class }, (proxy, method, args) -> {
               java.util.concurrent.CountDownLatch h = hold;
               if (h != null && method.getName().equals("powerOnVMTask")) {
                  h.await();
               }
               synchronized (this) {
                  return dispatch(method.getName(), args);
               }
            });
   }

   /** While set, a power-on waits in the port until {@link #releasePowerOns()}. */
   private volatile java.util.concurrent.CountDownLatch hold;

   public void holdPowerOns() {
      hold = new java.util.concurrent.CountDownLatch(1);
   }

   public void releasePowerOns() {
      hold.countDown();
      hold = null;
   }

   /** Changes a VM's power state on the server's side, as an administrator in the VC would. */
   public synchronized void setPowerState(String moid, VirtualMachinePowerState state) {
      vm(moid).props.put("runtime.powerState", state);
      say(vm(moid), state.value() + " (set in the vCenter)");
   }

   public InternalVimPortType port() {
      return port;
   }

   /**
    * Adds a powered-off VM in the VM folder, e.g. a template to clone from.
    */
   public String addVm(String name) {
      Obj vm = add("VirtualMachine", "vm-" + nextId.incrementAndGet(), name, "group-v1");
      vm.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_OFF);
      vm.props.put("config.version", "vmx-19");
      vm.props.put("resourcePool", ServiceConnection25.mor("ResourcePool", "resgroup-1"));
      vm.props.put("summary.runtime.host", ServiceConnection25.mor("HostSystem", "host-1"));
      say(vm, "created, poweredOff");
      return vm.moid;
   }

   /** @return the names of the VMs the server holds */
   public synchronized java.util.Set<String> vmNames() {
      java.util.Set<String> names = new java.util.TreeSet<>();
      for (Obj o : new ArrayList<>(objects.values())) {
         if (o.type.equals("VirtualMachine")) {
            names.add(o.name());
         }
      }
      return names;
   }

   public void failPowerOnOf(String vmName) {
      failPowerOn.add(vmName);
   }

   /** @return the VM's object, null when the server has none by that moid */
   public Obj vm(String moid) {
      Obj o = objects.get(moid);
      return o != null && o.type.equals("VirtualMachine") ? o : null;
   }

   public synchronized VirtualMachinePowerState powerState(String moid) {
      return (VirtualMachinePowerState) vm(moid).props.get("runtime.powerState");
   }

   public String extraConfig(String moid, String key) {
      return vm(moid).extraConfig.get(key);
   }

   private Obj add(String type, String moid, String name, String parent) {
      Obj o = new Obj(type, moid, name, parent);
      objects.put(moid, o);
      return o;
   }

   private static String parentType(String moid) {
      if (moid.startsWith("group-")) {
         return "Folder";
      } else if (moid.startsWith("datacenter-")) {
         return "Datacenter";
      } else if (moid.startsWith("domain-")) {
         return "ClusterComputeResource";
      }
      return "ManagedEntity";
   }

   private Object dispatch(String method, Object[] a) throws Exception {
      switch (method) {
         case "retrieveServiceContent":
            return serviceContent();
         // Any credentials are accepted and no session is returned, where vCenter rejects a wrong
         // user or password with InvalidLogin and returns a UserSession on success.
         case "login":
         case "logout":
            return null;
         case "refreshDatastore":
            return null;
         case "findByInventoryPath":
            return find((String) a[1]);
         case "retrieveProperties":
            return retrieve(cast(a[1]));
         case "cloneVMTask":
            return task(() -> cloneVm((ManagedObjectReference) a[0], (ManagedObjectReference) a[1], (String) a[2],
                  (VirtualMachineCloneSpec) a[3]));
         case "powerOnVMTask":
            return powerTask((ManagedObjectReference) a[0], VirtualMachinePowerState.POWERED_ON);
         case "powerOffVMTask":
            return powerTask((ManagedObjectReference) a[0], VirtualMachinePowerState.POWERED_OFF);
         case "suspendVMTask":
            return powerTask((ManagedObjectReference) a[0], VirtualMachinePowerState.SUSPENDED);
         case "resetVMTask":
            return powerTask((ManagedObjectReference) a[0], VirtualMachinePowerState.POWERED_ON, "reset, ");
         case "invokeFSRTask":
            // Fast suspend-resume: the running VM is suspended and resumed at once.
            return task(() -> {
               Obj vm = existing((ManagedObjectReference) a[0]);
               if (vm.props.get("runtime.powerState") != VirtualMachinePowerState.POWERED_ON) {
                  throw fault(new com.solbevo.vim25hic.InvalidPowerState(), "The VM is not powered on");
               }
               say(vm, "suspended and resumed, poweredOn");
               return null;
            });
         case "reconfigVMTask":
            return task(() -> {
               Obj vm = existing((ManagedObjectReference) a[0]);
               // Only the extra config of the spec is applied; CPU, memory, devices and every
               // other field of a VirtualMachineConfigSpec are ignored.
               for (OptionValue o : ((VirtualMachineConfigSpec) a[1]).getExtraConfig()) {
                  if (o.getValue() == null || o.getValue().toString().isEmpty()) {
                     vm.extraConfig.remove(o.getKey());
                  } else {
                     vm.extraConfig.put(o.getKey(), o.getValue().toString());
                  }
               }
               return null;
            });
         case "destroyTask":
            return task(() -> {
               Obj vm = existing((ManagedObjectReference) a[0]);
               if (vm.props.get("runtime.powerState") == VirtualMachinePowerState.POWERED_ON) {
                  throw fault(new com.solbevo.vim25hic.InvalidPowerState(), "The VM is powered on");
               }
               objects.remove(vm.moid);
               say(vm, "deleted");
               return null;
            });
         case "shutdownGuest":
            // The guest shuts down at once.
            Obj guest = existingVm((ManagedObjectReference) a[0]);
            guest.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_OFF);
            say(guest, "guest shut down, poweredOff");
            return null;
         case "rebootGuest":
            // The guest restarts at once and keeps running.
            Obj rebooted = existingVm((ManagedObjectReference) a[0]);
            rebooted.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_ON);
            say(rebooted, "guest restarted, poweredOn");
            return null;
         default:
            throw new UnsupportedOperationException("Stand-in has no " + method);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T> T cast(Object o) {
      return (T) o;
   }

   private ServiceContent serviceContent() {
      ServiceContent sc = new ServiceContent();
      AboutInfo about = new AboutInfo();
      // The about information is fixed at version 7.0.3 with an API type of VirtualCenter,
      // whichever server is being stood in for.
      about.setVersion("7.0.3");
      about.setApiType("VirtualCenter");
      about.setInstanceUuid(instanceUuid);
      sc.setAbout(about);
      sc.setRootFolder(ServiceConnection25.mor("Folder", "group-d1"));
      sc.setPropertyCollector(ServiceConnection25.mor("PropertyCollector", "propertyCollector"));
      sc.setSessionManager(ServiceConnection25.mor("SessionManager", "SessionManager"));
      sc.setSearchIndex(ServiceConnection25.mor("SearchIndex", "SearchIndex"));
      return sc;
   }

   /** Resolves "/dc1/vm/name" or "dc1/host/cluster1" by the names of the objects on the way. */
   private ManagedObjectReference find(String path) {
      String current = "group-d1";
      for (String part : path.replaceAll("^/+|/+$", "").split("/")) {
         String next = null;
         for (Obj o : objects.values()) {
            if (current.equals(o.parent()) && part.equals(o.name())) {
               next = o.moid;
               break;
            }
         }
         if (next == null) {
            return null;
         }
         current = next;
      }
      Obj o = objects.get(current);
      return ServiceConnection25.mor(o.type, o.moid);
   }

   private List<ObjectContent> retrieve(List<PropertyFilterSpec> filters) {
      List<ObjectContent> result = new ArrayList<>();
      for (PropertyFilterSpec filter : filters) {
         for (ObjectSpec os : filter.getObjectSet()) {
            // A traversal is not followed: any object spec with a select set matches every object
            // of the property spec's type, wherever it sits, where the property collector walks
            // the traversal specs from the start object.
            boolean traverse = !os.getSelectSet().isEmpty();
            for (PropertySpec ps : filter.getPropSet()) {
               for (Obj o : new ArrayList<>(objects.values())) {
                  boolean match = traverse ? o.type.equals(ps.getType())
                        : o.moid.equals(os.getObj().getValue());
                  if (match) {
                     result.add(content(o, ps.getPathSet()));
                  }
               }
            }
            if (!traverse && tasks.containsKey(os.getObj().getValue())) {
               ObjectContent oc = new ObjectContent();
               oc.setObj(os.getObj());
               DynamicProperty p = new DynamicProperty();
               p.setName("info");
               p.setVal(tasks.get(os.getObj().getValue()));
               oc.getPropSet().add(p);
               result.add(oc);
            }
         }
      }
      return result;
   }

   private ObjectContent content(Obj o, List<String> paths) {
      ObjectContent oc = new ObjectContent();
      oc.setObj(ServiceConnection25.mor(o.type, o.moid));
      for (String path : paths) {
         Object value;
         if (path.equals("config.extraConfig")) {
            ArrayOfOptionValue all = new ArrayOfOptionValue();
            o.extraConfig.forEach((k, v) -> all.getOptionValue().add(option(k, v)));
            value = all;
         } else if (path.startsWith("config.extraConfig[\"")) {
            String key = path.substring(20, path.indexOf("\"]"));
            String v = o.extraConfig.get(key);
            OptionValue opt = v == null ? null : option(key, v);
            value = path.endsWith(".value") ? v : opt;
         } else if (path.equals("host") || path.equals("datastore")) {
            ArrayOfManagedObjectReference refs = new ArrayOfManagedObjectReference();
            String type = path.equals("host") ? "HostSystem" : "Datastore";
            for (Obj c : objects.values()) {
               // Every datastore is listed for any object asking, where the server returns only
               // the datastores attached to that host, datacenter or VM.
               if (c.type.equals(type) && (type.equals("Datastore") || o.moid.equals(c.parent()))) {
                  refs.getManagedObjectReference().add(ServiceConnection25.mor(type, c.moid));
               }
            }
            value = refs;
         } else if (path.equals("resourcePool") && !o.type.equals("VirtualMachine")) {
            value = ServiceConnection25.mor("ResourcePool", "resgroup-1");
         } else {
            value = o.props.get(path);
         }
         // A path the object lacks is dropped from the answer, where the property collector faults
         // with InvalidProperty on a path the type does not define.
         if (value != null) {
            DynamicProperty p = new DynamicProperty();
            p.setName(path);
            p.setVal(value);
            oc.getPropSet().add(p);
         }
      }
      return oc;
   }

   private static OptionValue option(String key, String value) {
      OptionValue o = new OptionValue();
      o.setKey(key);
      o.setValue(value);
      return o;
   }

   private final Map<String, TaskInfo> tasks = new LinkedHashMap<>();

   private interface TaskBody {
      Object run() throws FaultException;
   }

   private static final class FaultException extends Exception {
      private static final long serialVersionUID = 1L;
      final MethodFault fault;

      FaultException(MethodFault fault) {
         this.fault = fault;
      }
   }

   private static FaultException fault(MethodFault f, String message) {
      LocalizableMessage m = new LocalizableMessage();
      m.setMessage(message);
      f.getFaultMessage().add(m);
      return new FaultException(f);
   }

   private ManagedObjectReference task(TaskBody body) {
      String key = "task-" + nextId.incrementAndGet();
      TaskInfo info = new TaskInfo();
      info.setKey(key);
      try {
         info.setResult(body.run());
         info.setState(TaskInfoState.SUCCESS);
      } catch (FaultException e) {
         LocalizedMethodFault lmf = new LocalizedMethodFault();
         lmf.setFault(e.fault);
         lmf.setLocalizedMessage(e.fault.getFaultMessage().get(0).getMessage());
         info.setError(lmf);
         info.setState(TaskInfoState.ERROR);
      }
      tasks.put(key, info);
      return ServiceConnection25.mor("Task", key);
   }

   private Obj existing(ManagedObjectReference ref) throws FaultException {
      Obj o = objects.get(ref.getValue());
      if (o == null) {
         throw fault(new com.solbevo.vim25hic.ManagedObjectNotFound(), "No object " + ref.getValue());
      }
      return o;
   }

   /** Like existing, for calls that are no task: the fault comes as the port's exception. */
   private Obj existingVm(ManagedObjectReference ref) {
      Obj o = vm(ref.getValue());
      if (o == null) {
         throw new IllegalStateException("No VM " + ref.getValue());
      }
      return o;
   }

   private ManagedObjectReference powerTask(ManagedObjectReference ref, VirtualMachinePowerState state) {
      return powerTask(ref, state, "");
   }

   private ManagedObjectReference powerTask(ManagedObjectReference ref, VirtualMachinePowerState state, String what) {
      return task(() -> {
         Obj vm = existing(ref);
         if (state == VirtualMachinePowerState.POWERED_ON && failPowerOn.contains(vm.name())) {
            throw fault(new com.solbevo.vim25hic.InsufficientGraphicsResourcesFault(), "No vGPU left on the host");
         }
         // The current state is not checked, so powering on a running VM or resetting a stopped
         // one succeeds, where vCenter fails such tasks with InvalidPowerState.
         vm.props.put("runtime.powerState", state);
         say(vm, what + state.value());
         return null;
      });
   }

   private ManagedObjectReference cloneVm(ManagedObjectReference template, ManagedObjectReference folder, String name,
         VirtualMachineCloneSpec spec) throws FaultException {
      Obj source = existing(template);
      existing(folder);
      for (Obj o : objects.values()) {
         if (name.equals(o.name()) && folder.getValue().equals(o.parent())) {
            throw fault(new com.solbevo.vim25hic.DuplicateName(), "A VM named " + name + " exists");
         }
      }
      // Of the clone spec only powerOn is read; the relocate spec, config and customization are
      // ignored, and the new VM copies every property of its source, its host and resource pool
      // included.
      Obj vm = add("VirtualMachine", "vm-" + nextId.incrementAndGet(), name, folder.getValue());
      vm.props.putAll(source.props);
      vm.props.put("name", name);
      vm.props.put("parent", folder);
      vm.props.put("runtime.powerState", spec.getPowerOn() ? VirtualMachinePowerState.POWERED_ON
            : VirtualMachinePowerState.POWERED_OFF);
      vm.extraConfig.putAll(source.extraConfig);
      say(vm, "cloned from " + source.name() + (spec.getPowerOn() ? ", poweredOn" : ", poweredOff"));
      return ServiceConnection25.mor("VirtualMachine", vm.moid);
   }

   /** The line the server prints for what it did to a machine. */
   private static void say(Obj vm, String what) {
      System.out.println("VimStandIn: " + vm.name() + " (" + vm.moid + ") " + what);
   }

   /** Makes every ServiceConnection25 talk to this stand-in. */
   public VimStandIn install() {
      ServiceConnection25.setVimPortFactory(url -> port);
      return this;
   }
}
