/*
 * An EntityId subtype adding no methods, tagged @data with the @wsdlName "VirtualDiskId" and bound
 * to version1 through @versionClass.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("VirtualDiskId")
@data
public interface VirtualDiskId extends EntityId {
}
