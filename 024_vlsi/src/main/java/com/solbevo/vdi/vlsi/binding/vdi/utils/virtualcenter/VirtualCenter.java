/*
 * Declares a remote VMODL managed object whose read-only properties each return a reference to
 * another managed object in this package. The targets cover templates, base images, virtual
 * machines, hosts or clusters, datastores, folders, networking, storage and datacenters. Every
 * accessor is void and delivers its ManagedObjectReference through the Future passed as its only
 * argument, so callers read the result from that Future when it completes. @name fixes the
 * property name on the wire, @managedObjectType on both the method and its Future states the
 * managed type the reference points to, and @versionClass marks the API version that first exposes
 * the property.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version13;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * A VirtualCenter provides access to vCenter Server entities managed by VDI.
 */
@versionClass(version1.class)
@managed
@wsdlName("VirtualCenterUtils")
@fullyQualifiedVmodlName("vdi.utils.virtualcenter.VirtualCenter")
public interface VirtualCenter extends ManagedObject
{
   @name("vmTemplate")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate")
   void getVmTemplate(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate")
         Future<ManagedObjectReference> _returnval);

   /**
    * The base image is split into two properties: this one reaches the BaseImageVm object, and the
    * next one reaches BaseImageSnapshot.
    */
   @name("baseImageVm")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm")
   void getBaseImageVm(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm")
         Future<ManagedObjectReference> _returnval);

   /**
    * Exposes baseImageSnapshot from version1, alongside baseImageVm; the two are separate
    * references, each fetched through its own Future.
    */
   @name("baseImageSnapshot")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot")
   void getBaseImageSnapshot(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot")
         Future<ManagedObjectReference> _returnval);

   /**
    * The VirtualMachine reference is fetched the same way as the others: the caller passes a
    * Future and reads the reference from it, because the method itself returns nothing.
    */
   @name("virtualMachine")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine")
   void getVirtualMachine(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine")
         Future<ManagedObjectReference> _returnval);

   /**
    * Exposes hostOrCluster as one property that yields the single HostOrCluster managed object.
    */
   @name("hostOrCluster")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster")
   void getHostOrCluster(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster")
         Future<ManagedObjectReference> _returnval);

   @name("datastore")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore")
   void getDatastore(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore")
         Future<ManagedObjectReference> _returnval);

   @name("vmFolder")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder")
   void getVmFolder(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder")
         Future<ManagedObjectReference> _returnval);

   @name("customizationSpec")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec")
   void getCustomizationSpec(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec")
         Future<ManagedObjectReference> _returnval);

   @name("resourcePool")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool")
   void getResourcePool(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool")
         Future<ManagedObjectReference> _returnval);

   /**
    * Yields the VirtualDisk managed object, whose list operations take a VirtualCenterId and
    * optionally a DatastoreId.
    */
   @name("virtualDisk")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk")
   void getVirtualDisk(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk")
         Future<ManagedObjectReference> _returnval);

   @name("networkInterfaceCard")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard")
   void getNetworkInterfaceCard(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard")
         Future<ManagedObjectReference> _returnval);

   @name("networkLabel")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel")
   void getNetworkLabel(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel")
         Future<ManagedObjectReference> _returnval);

   @name("virtualSAN")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN")
   void getVirtualSAN(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN")
         Future<ManagedObjectReference> _returnval);

   @name("datastorePath")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath")
   void getDatastorePath(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath")
         Future<ManagedObjectReference> _returnval);
   
   @name("spaceReclamation")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.SpaceReclamation")
   void getSpaceReclamation(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.SpaceReclamation")
         Future<ManagedObjectReference> _returnval);

   /**
    * Unlike the properties above, this one is tagged with version13, so it is exposed only from
    * that API version onward.
    */
   @name("storageAccelerator")
   @versionClass(version13.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAccelerator")
   void getStorageAccelerator(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAccelerator")
         Future<ManagedObjectReference> _returnval);

   /**
    * Exposes datacenter, which is also tagged version13 like storageAccelerator.
    */
   @name("datacenter")
   @versionClass(version13.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter")
   void getDatacenter(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter")
         Future<ManagedObjectReference> _returnval);

   @name("storageAcceleratorHost")
   @versionClass(version1.class)
   @privilege(value="System.Anonymous")
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost")
   void getStorageAcceleratorHost(
         @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost")
         Future<ManagedObjectReference> _returnval);

}
