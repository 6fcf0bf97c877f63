// Stand-in for com.vmware.vim.vmomi.core.types.ManagedMethod (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.MethodName;

import java.lang.reflect.Method;

/**
 * A method of a managed object type: its names, privilege, parameters, result, faults and version.
 */
public interface ManagedMethod {

   ManagedObjectType getManagedObjectType();

   String getName();

   String getWsdlName();

   MethodName getMethodName();

   String getPrivilegeId();

   VmodlField[] getParameters();

   VmodlField getResult();

   VmodlType[] getFaults();

   VmodlType getFault(String wsdlName);

   boolean isInternal();

   VmodlVersion getVersion();

   boolean isVisible(VmodlVersion version);

   Method getMethod();

   boolean isTask();

   ManagedProperty getManagedProperty();
}
