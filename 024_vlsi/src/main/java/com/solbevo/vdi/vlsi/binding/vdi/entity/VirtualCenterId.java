/*
 * Declares a member-less interface extending EntityId, distinguished by type alone and annotated
 * @data, "VirtualCenterId", and version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("VirtualCenterId")
@data
public interface VirtualCenterId extends EntityId {
}
