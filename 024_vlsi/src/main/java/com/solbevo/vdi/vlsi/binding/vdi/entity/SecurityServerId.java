/*
 * Empty EntityId subtype named "SecurityServerId" under version1 and tagged @data; Java's
 * @Deprecated makes the compiler warn wherever it is used.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("SecurityServerId")
@data
@Deprecated
public interface SecurityServerId extends EntityId {
}
