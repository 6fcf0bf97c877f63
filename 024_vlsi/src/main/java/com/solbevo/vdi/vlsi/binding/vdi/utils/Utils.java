package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version11;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version13;
import com.solbevo.vdi.vlsi.binding.vdi.version.version15;
import com.solbevo.vdi.vlsi.binding.vdi.version.version16;
import com.solbevo.vdi.vlsi.binding.vdi.version.version4;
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
 * Grouping of utility classes
 */
@fullyQualifiedVmodlName("vdi.utils.Utils")
@managed
@versionClass(version1.class)
@wsdlName("Utils")
public interface Utils extends ManagedObject {

   /*
    * Contains advanced settings.
    */
   @readonly
   @name("advancedSettings")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings")
   public void getAdvancedSettings(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings") Future<ManagedObjectReference> future);

   /*
    * Contains connection to vCenter to be used.
    */
   @readonly
   @name("virtualCenter")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter")
   public void getVirtualCenter(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter") Future<ManagedObjectReference> future);

   /*
    * Deprecated view composer.
    */
   @readonly
   @name("viewComposer")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer")
   @Deprecated
   public void getViewComposer(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer") Future<ManagedObjectReference> future);

   /*
    * Contains certificate information.
    */
   @readonly
   @name("certificate")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate")
   public void getCertificate(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate") Future<ManagedObjectReference> future);

   /*
    * Provides information about domains (Active Directory)
    */
   @readonly
   @name("adDomain")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain")
   public void getAdDomain(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain") Future<ManagedObjectReference> future);

   /*
    * Contains Active Directory containers for computer and user objects
    */
   @readonly
   @name("adContainer")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ADContainer")
   public void getAdContainer(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ADContainer") Future<ManagedObjectReference> future);

   /*
    * Contains Instant Clone Engine domain administrator
    */
   @readonly
   @name("instantCloneEngineDomainAdministrator")
   @privilege("System.Anonymous")
   @versionClass(version4.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator")
   public void getInstantCloneEngineDomainAdministrator(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator") Future<ManagedObjectReference> future);

   /*
    * Contains Category folder
    */
   @readonly
   @name("categoryFolder")
   @privilege("System.Anonymous")
   @versionClass(version11.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.CategoryFolder")
   public void getCategoryFolder(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.CategoryFolder") Future<ManagedObjectReference> future);

   /*
    * Contains Resource Settings.
    */
   @readonly
   @name("resourceSettings")
   @privilege("System.Anonymous")
   @versionClass(version11.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ResourceSettings")
   public void getResourceSettings(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.ResourceSettings") Future<ManagedObjectReference> future);

   /*
    * Contains message client.
    */
   @readonly
   @name("messageClient")
   @privilege("System.Anonymous")
   @versionClass(version12.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.MessageClient")
   public void getMessageClient(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.MessageClient") Future<ManagedObjectReference> future);

   /*
    * Provides validation operations for user input
    */
   @readonly
   @name("validator")
   @privilege("System.Anonymous")
   @versionClass(version13.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Validator")
   public void getValidator(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Validator") Future<ManagedObjectReference> future);

   /*
    * Provides log collector operations.
    */
   @readonly
   @name("logCollectorService")
   @privilege("System.Anonymous")
   @versionClass(version15.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector")
   public void getLogCollectorService(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector") Future<ManagedObjectReference> future);

   /*
    * Provides image management operation.
    */
   @readonly
   @name("imageManagement")
   @privilege("System.Anonymous")
   @versionClass(version15.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement")
   public void getImageManagement(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement") Future<ManagedObjectReference> future);

   /*
    * Provides cluster operations.
    */
   @readonly
   @name("cluster")
   @privilege("System.Anonymous")
   @versionClass(version16.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Cluster")
   public void getCluster(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.Cluster") Future<ManagedObjectReference> future);
}
