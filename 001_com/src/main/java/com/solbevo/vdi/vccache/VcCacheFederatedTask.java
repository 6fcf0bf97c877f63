/*
 * Each loop pass looks up the VC's driver through PoolManager and, when it has a connection, runs
 * refresh. refresh fetches every inventory object below the root folder in one property-collector
 * call. It indexes the results by moid and writes one cache entry per folder, compute resource,
 * host, resource pool, datastore, VM and VM disk. It then removes this VC's cached entries that
 * the read did not return, and finally updates the CachedVC entry that looperStartup created.
 * Errors in a pass are logged, and the loop waits refreshIntervalMs before reading again.
 */
package com.solbevo.vdi.vccache;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.CachedFolder;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.CachedObject;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.ArrayOfOptionValue;
import com.solbevo.vim25hic.ArrayOfVirtualDevice;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualDeviceFileBackingInfo;
import com.solbevo.vim25hic.VirtualDisk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Keeps the VC cache of one virtual center filled: reads the VC's inventory (folders, compute
 * resources, hosts, resource pools, datastores and VMs) through its connection, replaces the
 * cached entries with what it found and drops those gone, then waits and reads again. The first
 * complete read marks the VC's cache ready.
 */
public class VcCacheFederatedTask extends SimpleLooperFederatedTask {

   private static final Logger log = Logger.getLogger(VcCacheFederatedTask.class);

   /** Time between two reads of the inventory. */
   private static volatile int refreshIntervalMs = 30000;

   /**
    * Property paths read for each managed-object type; inventoryFilter turns each entry into one
    * PropertySpec, and refresh reads the values back under the same path strings, e.g.
    * "summary.capacity" for a Datastore. Datacenter has no case in refresh's switch, so its name
    * and parent are read only to build the paths of the objects below it.
    */
   private static final Map<String, String[]> PROPERTIES = new HashMap<>();
   static {
      PROPERTIES.put("Datacenter", new String[] { "name", "parent" });
      PROPERTIES.put("Folder", new String[] { "name", "parent" });
      PROPERTIES.put("ComputeResource", new String[] { "name", "parent", "host", "datastore", "resourcePool" });
      PROPERTIES.put("ClusterComputeResource", new String[] { "name", "parent", "host", "datastore", "resourcePool" });
      PROPERTIES.put("HostSystem", new String[] { "name", "parent", "config.product.version" });
      PROPERTIES.put("ResourcePool", new String[] { "name", "parent", "owner" });
      PROPERTIES.put("Datastore", new String[] { "summary.name", "summary.type", "summary.capacity",
            "summary.freeSpace", "summary.accessible" });
      PROPERTIES.put("VirtualMachine", new String[] { "name", "parent", "config.guestId", "config.version",
            "guest.guestId", "overallStatus", "runtime.powerState", "runtime.bootTime", "summary.runtime.host",
            "config.extraConfig", "config.hardware.device" });
   }

   /**
    * Starts the cache task of a virtual center.
    */
   public static class Factory {

      private Factory() {
      }

      /**
       * @param vcDn the DN of the virtual center whose inventory to cache
       */
      public static void startTask(String vcDn) {
         registerAndStart(new VcCacheFederatedTask(vcDn));
      }
   }

   /**
    * vcGuid is derived from the DN by Util.nameFromDn and is the key under which every cache entry
    * of this task is stored and removed.
    */
   private final String vcDn;
   private final String vcGuid;

   /**
    * Leaves vcDn and vcGuid null, so getTaskName then ends in "-null".
    */
   public VcCacheFederatedTask() {
      this(null);
   }

   public VcCacheFederatedTask(String vcDn) {
      this.vcDn = vcDn;
      this.vcGuid = vcDn == null ? null : Util.nameFromDn(vcDn);
   }

   /**
    * Not checked for range; looperContents reads it before each wait, so a change applies from the
    * next wait.
    */
   public static void setRefreshIntervalMs(int ms) {
      refreshIntervalMs = ms;
   }

   @Override
   protected String getTaskName() {
      // E.g. "VcCacheFederatedTask-" followed by the guid, which makes the name distinct for each
      // VC.
      return getClass().getSimpleName() + "-" + vcGuid;
   }

   @Override
   public TaskImpl createTaskImpl(String factoryName, String taskName) {
      // Ignores factoryName and taskName and builds a fresh task for the same VC.
      return new VcCacheFederatedTask(vcDn);
   }

   @Override
   protected void looperStartup() {
      // Puts a CachedVC entry before the first read; refresh later looks this entry up to fill it
      // in.
      CachedObject.put(new CachedVC(vcGuid));
   }

   @Override
   protected void looperContents() {
      // Any exception in a pass is only logged, so one failed read does not end the loop.
      try {
         VirtualCenterDriver vcd = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
         ServiceConnection25 conn = vcd == null ? null : vcd.getServiceConnection25();
         // With no driver or no connection the pass silently skips reading and just waits.
         if (conn != null) {
            refresh(vcGuid, conn);
         }
      } catch (Exception e) {
         // The message goes out at warn and the stack trace only at debug, to keep repeated
         // failures short in the log.
         log.warn("Reading the inventory of VC " + vcGuid + " failed: " + e.getMessage());
         log.debug("Inventory read failure", e);
      }
      // The wait is reached whether the read succeeded, failed or was skipped.
      looperWait(refreshIntervalMs);
   }

   @Override
   protected void looperTeardown() {
      CachedObject.removeVc(vcGuid);
   }

   /**
    * Reads the whole inventory of the VC once and replaces the VC's cache entries with it.
    */
   public static void refresh(String vcGuid, ServiceConnection25 conn) throws Exception {
      // One call returns the whole inventory, so the maps built below hold a full snapshot of the
      // VC.
      List<ObjectContent> contents = conn.getVimPort().retrieveProperties(
            conn.getServiceContent().getPropertyCollector(),
            Collections.singletonList(inventoryFilter(conn.getServiceContent().getRootFolder())));
      Map<String, Map<String, Object>> objects = new HashMap<>();
      Map<String, String> types = new HashMap<>();
      for (ObjectContent oc : contents) {
         Map<String, Object> props = new HashMap<>();
         // An object returned without properties still gets an empty map, so it counts as present
         // and is not dropped.
         if (oc.getPropSet() != null) {
            for (DynamicProperty p : oc.getPropSet()) {
               props.put(p.getName(), p.getVal());
            }
         }
         // Keyed by the moid value alone; a second object with the same value would overwrite the
         // first in both maps.
         objects.put(oc.getObj().getValue(), props);
         types.put(oc.getObj().getValue(), oc.getObj().getType());
      }
      for (Class<? extends CachedObject> kind : Arrays.asList(CachedFolder.class, CachedComputeResource.class,
            CachedHostSystem.class, CachedResourcePool.class, CachedDatastore.class, CachedVirtualMachine.class,
            CachedVirtualDisk.class)) {
         CachedObject.addVc(kind, vcGuid);
      }
      // One timestamp shared by every VM written in this pass.
      long now = System.currentTimeMillis();
      // Collects the ids of disks written in this pass; disks are not inventory objects, so they
      // are missing from objects and need their own set for dropGone.
      Set<String> seen = new HashSet<>();
      for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
         String moid = e.getKey();
         Map<String, Object> p = e.getValue();
         // Computed for every object, including kinds that do not store a path.
         String path = path(moid, objects);
         // Types without a case, such as Datacenter, fall to default and are cached as nothing.
         switch (types.get(moid)) {
            case "Folder": {
               CachedFolder f = new CachedFolder(vcGuid, moid);
               f.setName((String) p.get("name"));
               f.setFullVcPath(path);
               CachedObject.put(f);
               break;
            }
            case "ComputeResource":
            case "ClusterComputeResource": {
               CachedComputeResource cr = new CachedComputeResource(vcGuid, moid);
               cr.setName((String) p.get("name"));
               cr.setFullVcPath(path);
               cr.setHostMoids(moids(p.get("host")));
               cr.setDatastoreMoids(moids(p.get("datastore")));
               cr.setResourcePoolMoid(moid(p.get("resourcePool")));
               CachedObject.put(cr);
               break;
            }
            case "HostSystem": {
               CachedHostSystem h = new CachedHostSystem(vcGuid, moid);
               h.setName((String) p.get("name"));
               h.setConfigProductVersion((String) p.get("config.product.version"));
               CachedObject.put(h);
               break;
            }
            case "ResourcePool": {
               CachedResourcePool rp = new CachedResourcePool(vcGuid, moid);
               rp.setName((String) p.get("name"));
               rp.setFullVcPath(path);
               rp.setOwnerMoid(moid(p.get("owner")));
               CachedObject.put(rp);
               break;
            }
            case "Datastore": {
               CachedDatastore ds = new CachedDatastore(vcGuid, moid);
               ds.setSummaryName((String) p.get("summary.name"));
               ds.setSummaryType((String) p.get("summary.type"));
               ds.setSummaryCapacity(number(p.get("summary.capacity")));
               ds.setSummaryFreeSpace(number(p.get("summary.freeSpace")));
               ds.setSummaryAccessible((Boolean) p.get("summary.accessible"));
               CachedObject.put(ds);
               break;
            }
            case "VirtualMachine":
               CachedObject.put(toVm(vcGuid, moid, p, path, now, seen));
               break;
            default:
               break;
         }
      }
      // Runs only after all entries are written, so objects that still exist are replaced in place
      // and only absent ones are removed.
      dropGone(vcGuid, objects.keySet(), seen);
      CachedVC vc;
      // If the lookup throws, a new CachedVC is put so the VC's fields can still be set.
      try {
         vc = CachedVC.get(vcGuid);
      } catch (Exception e) {
         vc = new CachedVC(vcGuid);
         CachedObject.put(vc);
      }
      vc.setInstanceUuid(conn.getServiceContent().getAbout().getInstanceUuid());
      vc.setVersion(conn.getProductVersion());
      // Set only when the whole read reached this point; an exception earlier leaves it as it was.
      vc.setFirstRunComplete(Boolean.TRUE);
   }

   private static CachedVirtualMachine toVm(String vcGuid, String moid, Map<String, Object> p, String path, long now,
         Set<String> disksSeen) {
      CachedVirtualMachine vm = new CachedVirtualMachine(vcGuid, moid);
      vm.setName((String) p.get("name"));
      vm.setFullVcPath(path);
      vm.setParentFolderMoid(moid(p.get("parent")));
      vm.setConfigGuestId((String) p.get("config.guestId"));
      vm.setConfigVersion((String) p.get("config.version"));
      vm.setGuestId((String) p.get("guest.guestId"));
      Object status = p.get("overallStatus");
      if (status != null) {
         // The enum value's text is uppercased: "gray" maps to GREY, and any other value goes
         // through valueOf, e.g. "green" to GREEN; a value with no matching constant throws and
         // ends the whole refresh.
         String s = status.toString().toUpperCase();
         vm.setOverallStatus("GRAY".equals(s) ? CachedVirtualMachine.Status.GREY : CachedVirtualMachine.Status.valueOf(s));
      }
      Object power = p.get("runtime.powerState");
      if (power != null) {
         // Matches the value's text against each constant's name or its toString; with no match
         // the power state stays unset.
         for (CachedVirtualMachine.PowerState ps : CachedVirtualMachine.PowerState.values()) {
            if (ps.name().equals(power.toString()) || ps.toString().equals(power.toString())) {
               vm.setRuntimePowerState(ps);
            }
         }
      }
      Object boot = p.get("runtime.bootTime");
      if (boot instanceof XMLGregorianCalendar) {
         // Stored as milliseconds since the epoch.
         vm.setRuntimeBootTime(((XMLGregorianCalendar) boot).toGregorianCalendar().getTimeInMillis());
      }
      vm.setSummaryRuntimeHost(moid(p.get("summary.runtime.host")));
      Object extra = p.get("config.extraConfig");
      if (extra instanceof ArrayOfOptionValue) {
         for (OptionValue o : ((ArrayOfOptionValue) extra).getOptionValue()) {
            // Keys for which fromKey gives null, and options with a null value, are skipped.
            CachedVirtualMachine.ExtraConfig key = CachedVirtualMachine.ExtraConfig.fromKey(o.getKey());
            if (key != null && o.getValue() != null) {
               vm.setExtraConfig(key, o.getValue().toString());
            }
         }
      }
      List<String> diskIds = new ArrayList<>();
      Object devices = p.get("config.hardware.device");
      if (devices instanceof ArrayOfVirtualDevice) {
         for (VirtualDevice d : ((ArrayOfVirtualDevice) devices).getVirtualDevice()) {
            if (d instanceof VirtualDisk) {
               // The id combines the VM moid and the device key, e.g. "vm-42" with key 2000 gives
               // "vm-42-2000", which ties each disk entry to its VM.
               String id = moid + "-" + d.getKey();
               CachedVirtualDisk disk = new CachedVirtualDisk(vcGuid, id);
               disk.setKey(d.getKey());
               if (d.getBacking() instanceof VirtualDeviceFileBackingInfo) {
                  disk.setFileName(((VirtualDeviceFileBackingInfo) d.getBacking()).getFileName());
               }
               // Disks are put as their own entries here, before the VM that lists their ids is
               // put by the caller.
               CachedObject.put(disk);
               diskIds.add(id);
               disksSeen.add(id);
            }
         }
      }
      vm.setVirtualDiskIds(diskIds);
      vm.setTOLastUpdateTime(now);
      return vm;
   }

   /**
    * The six moid-keyed kinds are compared with the moids read in this pass; disks are compared
    * with the ids written in this pass.
    */
   private static void dropGone(String vcGuid, Set<String> moids, Set<String> disks) throws Exception {
      for (Class<? extends CachedObject> kind : Arrays.asList(CachedFolder.class, CachedComputeResource.class,
            CachedHostSystem.class, CachedResourcePool.class, CachedDatastore.class, CachedVirtualMachine.class)) {
         for (String moid : cachedMoids(kind, vcGuid)) {
            if (!moids.contains(moid)) {
               CachedObject.remove(kind, vcGuid, moid);
            }
         }
      }
      for (String id : cachedMoids(CachedVirtualDisk.class, vcGuid)) {
         if (!disks.contains(id)) {
            CachedObject.remove(CachedVirtualDisk.class, vcGuid, id);
         }
      }
   }

   /**
    * getMoids is a static method of each class, so the kind is dispatched by hand; a kind not
    * listed gives an empty list, and nothing of that kind is removed.
    */
   private static List<String> cachedMoids(Class<? extends CachedObject> kind, String vcGuid) throws Exception {
      if (kind == CachedFolder.class) {
         return CachedFolder.getMoids(vcGuid);
      } else if (kind == CachedComputeResource.class) {
         return CachedComputeResource.getMoids(vcGuid);
      } else if (kind == CachedHostSystem.class) {
         return CachedHostSystem.getMoids(vcGuid);
      } else if (kind == CachedResourcePool.class) {
         return CachedResourcePool.getMoids(vcGuid);
      } else if (kind == CachedDatastore.class) {
         return CachedDatastore.getMoids(vcGuid);
      } else if (kind == CachedVirtualMachine.class) {
         return CachedVirtualMachine.getMoids(vcGuid);
      } else if (kind == CachedVirtualDisk.class) {
         return CachedVirtualDisk.getMoids(vcGuid);
      }
      return new ArrayList<>();
   }

   /**
    * @return the inventory path of the object: its ancestors' names below the root folder
    */
   private static String path(String moid, Map<String, Map<String, Object>> objects) {
      // Walks parent links upward from the object itself, putting each name in front. E.g. VM
      // "Web01" in folder "vm" of datacenter "DC1" under the root folder gives "/DC1/vm/Web01",
      // while the root folder itself gives "".
      StringBuilder sb = new StringBuilder();
      String current = moid;
      int guard = 0;
      // The walk also stops at a parent that the read did not return, and after 64 steps, so a
      // parent cycle cannot loop forever.
      while (current != null && objects.containsKey(current) && guard++ < 64) {
         Map<String, Object> p = objects.get(current);
         String parent = moid(p.get("parent"));
         if (parent == null) {
            break; // the root folder has no name in paths
         }
         // Datastores carry their name only as summary.name.
         Object name = p.containsKey("name") ? p.get("name") : p.get("summary.name");
         sb.insert(0, "/" + name);
         current = parent;
      }
      return sb.toString();
   }

   /**
    * Gives null for anything that is not a reference, including a missing property.
    */
   private static String moid(Object o) {
      return o instanceof ManagedObjectReference ? ((ManagedObjectReference) o).getValue() : null;
   }

   private static List<String> moids(Object o) {
      // Gives an empty list, never null, when the property is missing.
      List<String> list = new ArrayList<>();
      if (o instanceof ArrayOfManagedObjectReference) {
         for (ManagedObjectReference m : ((ArrayOfManagedObjectReference) o).getManagedObjectReference()) {
            list.add(m.getValue());
         }
      }
      return list;
   }

   private static double number(Object o) {
      // A missing or non-numeric value reads as 0.0.
      return o instanceof Number ? ((Number) o).doubleValue() : 0.0;
   }

   /**
    * @return a filter that walks the whole inventory from the root folder and reads, for each
    *         kind of object, what the cache keeps
    */
   private static PropertyFilterSpec inventoryFilter(ManagedObjectReference rootFolder) {
      PropertyFilterSpec filter = new PropertyFilterSpec();
      // One PropertySpec for each type in PROPERTIES, so only those types' properties come back.
      for (Map.Entry<String, String[]> e : PROPERTIES.entrySet()) {
         PropertySpec ps = new PropertySpec();
         ps.setType(e.getKey());
         ps.getPathSet().addAll(Arrays.asList(e.getValue()));
         filter.getPropSet().add(ps);
      }
      ObjectSpec os = new ObjectSpec();
      os.setObj(rootFolder);
      // With skip false the root folder itself is returned too and is cached as a folder with an
      // empty path.
      os.setSkip(false);
      // Every traversal spec names all the others as next steps, so the walk follows every hop
      // from the root down to the leaves.
      os.getSelectSet().addAll(Arrays.asList(VcCache.getFullTraversal()));
      filter.getObjectSet().add(os);
      return filter;
   }
}
