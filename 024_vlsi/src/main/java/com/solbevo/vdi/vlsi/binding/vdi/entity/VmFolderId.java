/*
 * Empty interface extending EntityId, annotated @data with wire name "VmFolderId" and version
 * class version1, declaring nothing.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("VmFolderId")
@data
public interface VmFolderId extends EntityId {
}
