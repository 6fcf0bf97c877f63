/*
 * Narrows EntityId into a separate empty type, tagged @data with wire name "RCXServerId" and
 * version class version16 like RCXClientId.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version16;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version16.class)
@wsdlName("RCXServerId")
@data
public interface RCXServerId extends EntityId {
}
