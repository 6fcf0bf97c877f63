package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Adds no members; it only types an EntityId as "HostOrClusterId".
 */
@versionClass(version1.class)
@wsdlName("HostOrClusterId")
@data
public interface HostOrClusterId extends EntityId {
}
