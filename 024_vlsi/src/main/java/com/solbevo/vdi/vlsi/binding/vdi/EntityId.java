package com.solbevo.vdi.vlsi.binding.vdi;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Identifies one entity of the API by an opaque id string. Each entity kind types it further in
 * the entity subpackage (FarmId, DesktopId, ...).
 */
@versionClass(version1.class)
@wsdlName("EntityId")
@data
public interface EntityId {

   String getId();

   void setId(String id);
}
