/*
 * An empty EntityId subtype carrying @data, the @wsdlName "UserHomeSiteId", and the @versionClass
 * version1, with nothing declared inside.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("UserHomeSiteId")
@data
public interface UserHomeSiteId extends EntityId {
}
