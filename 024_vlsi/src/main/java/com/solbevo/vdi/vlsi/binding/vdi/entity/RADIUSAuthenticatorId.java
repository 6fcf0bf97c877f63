/*
 * Adds no methods to EntityId; the interface exists as a distinct type, annotated @data, named
 * "RADIUSAuthenticatorId", and bound to version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("RADIUSAuthenticatorId")
@data
public interface RADIUSAuthenticatorId extends EntityId {
}
