/*
 * A bodiless EntityId subtype marked @data, whose @wsdlName is "RCXClientId" and whose
 * @versionClass points at version16 rather than version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version16;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version16.class)
@wsdlName("RCXClientId")
@data
public interface RCXClientId extends EntityId {
}
