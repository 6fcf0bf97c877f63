/*
 * Declares no members beyond EntityId; it serves as a distinct id type annotated @data, named
 * "SAMLAuthenticatorId", under version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("SAMLAuthenticatorId")
@data
public interface SAMLAuthenticatorId extends EntityId {
}
