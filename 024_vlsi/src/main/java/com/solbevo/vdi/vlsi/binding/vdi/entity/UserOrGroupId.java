/*
 * Narrows EntityId into a separate type with no members, annotated @data with wire name
 * "UserOrGroupId" and version class version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("UserOrGroupId")
@data
public interface UserOrGroupId extends EntityId {
}
