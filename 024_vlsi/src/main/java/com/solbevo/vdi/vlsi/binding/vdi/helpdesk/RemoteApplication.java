package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version11;
import com.solbevo.vdi.vlsi.binding.vdi.version.version9;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Represents a Remote Application <p>
 */
@fullyQualifiedVmodlName("vdi.helpdesk.RemoteApplication")
@managed
@versionClass(version9.class)
@wsdlName("RemoteApplication")
public interface RemoteApplication extends ManagedObject
{
   /**
    * Gets the S4B pairing mode <p>
    *
    * @param _id session ID
    * @param _returnval
    */
   @wsdlName("RemoteApplication_GetS4BPairingMode")
   @versionClass(version9.class)
   void getS4BPairingMode(
         @name("id") @versionClass(version9.class) SessionId _id,
         Future<String> _returnval);

   /**
    * Causes the agent to close the specified remote application.<p>
    *
    * @param _id session ID
    * @param _applicationId identifies the applications to be closed
    * @param _returnval
    */
   @wsdlName("RemoteApplication_EndApplication")
   @versionClass(version11.class)
   void endApplication(
         @name("id") @versionClass(version11.class) SessionId _id,
         @name("applicationId") @versionClass(version11.class) String _applicationId,
         Future<Void> _returnval);
}
