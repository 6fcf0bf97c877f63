package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.version.version7;
import com.solbevo.vdi.vlsi.binding.vdi.version.version8;
import com.solbevo.vdi.vlsi.binding.vdi.version.version9;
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
 * Provides access to the helpdesk managed objects. <p>
 */
@fullyQualifiedVmodlName("vdi.helpdesk.Helpdesk")
@managed
@versionClass(version7.class)
@wsdlName("Helpdesk")
public interface Helpdesk extends ManagedObject
{
   /**
    * Provides access to Performance object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Performance")
   @name("performance")
   @privilege("System.Anonymous")
   @versionClass(version7.class)
   void getPerformance(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Performance") Future<ManagedObjectReference> _returnval);

   /**
    * Provides access to RemoteAssistantTicket object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket")
   @name("remoteAssistantTicket")
   @privilege("System.Anonymous")
   @versionClass(version7.class)
   void getRemoteAssistantTicket(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket") Future<ManagedObjectReference> _returnval);

   /**
    * Provides access to ViewClient object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient")
   @name("viewClient")
   @privilege("System.Anonymous")
   @versionClass(version7.class)
   void getViewClient(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient") Future<ManagedObjectReference> _returnval);

   /**
    * Provides access to LogonTiming object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.LogonTiming")
   @name("logonTiming")
   @privilege("System.Anonymous")
   @versionClass(version7.class)
   void getLogonTiming(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.LogonTiming") Future<ManagedObjectReference> _returnval);

   /**
    * Provides access to RemoteProcess object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess")
   @name("remoteProcess")
   @privilege("System.Anonymous")
   @versionClass(version8.class)
   void getRemoteProcess(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess") Future<ManagedObjectReference> _returnval);

   /**
    * Provides access to RemoteApplication object <p>
    *
    * @param _returnval
    */
   @readonly
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication")
   @name("remoteApplication")
   @privilege("System.Anonymous")
   @versionClass(version9.class)
   void getRemoteApplication(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication") Future<ManagedObjectReference> _returnval);
}
