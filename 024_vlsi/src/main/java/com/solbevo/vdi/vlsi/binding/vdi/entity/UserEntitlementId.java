/*
 * Declares a bodiless interface extending EntityId so user-entitlement ids have their own type,
 * annotated @data, "UserEntitlementId", version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("UserEntitlementId")
@data
public interface UserEntitlementId extends EntityId {
}
