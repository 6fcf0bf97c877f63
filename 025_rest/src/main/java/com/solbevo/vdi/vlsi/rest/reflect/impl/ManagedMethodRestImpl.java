/*
 * Minimal ManagedMethod that carries only a method name, so ActivationRestImpl can report which
 * service method a REST call runs. The name is wrapped once in a MethodName at construction;
 * getMethodName returns that object and getWsdlName returns its string form. Every other accessor
 * returns null or false. Callers reading parameters, result, faults, privilege, version or the
 * reflective Method get nothing, and isVisible reports false for any version.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.reflect.Method;

public class ManagedMethodRestImpl implements ManagedMethod {

   /**
    * Package-private and set only in the constructor; both name accessors read it.
    */
   MethodName methodName;


   public ManagedMethodRestImpl(String name) {
      // VlsiInvocation passes the name it takes from MethodWrapper.getName.
      methodName = new MethodNameImpl(name);
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.Entity#getManagedObjectType()
    */
   @Override
   public ManagedObjectType getManagedObjectType() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.Entity#getName()
    */
   @Override
   public String getName() {
      // Returns null even though a name was given; read it through getWsdlName or getMethodName.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.Entity#getWsdlName()
    */
   @Override
   public String getWsdlName() {
      // The string form of the stored MethodName, as produced by MethodNameImpl.toString.
      return methodName.toString();
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getMethodName()
    */
   @Override
   public MethodName getMethodName() {
      return methodName;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getPrivilegeId()
    */
   @Override
   public String getPrivilegeId() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getParameters()
    */
   @Override
   public VmodlField[] getParameters() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getResult()
    */
   @Override
   public VmodlField getResult() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getFaults()
    */
   @Override
   public VmodlType[] getFaults() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getFault(java.lang.String)
    */
   @Override
   public VmodlType getFault(String wsdlName) {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#isInternal()
    */
   @Override
   public boolean isInternal() {
      return false;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getVersion()
    */
   @Override
   public VmodlVersion getVersion() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#isVisible(com.vmware.vim.vmomi.core.types.VmodlVersion)
    */
   @Override
   public boolean isVisible(VmodlVersion version) {
      // False for every version, including null.
      return false;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getMethod()
    */
   @Override
   public Method getMethod() {
      // No reflective Method is kept; the call itself goes through MethodWrapper.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#isTask()
    */
   @Override
   public boolean isTask() {
      return false;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.core.types.ManagedMethod#getManagedProperty()
    */
   @Override
   public ManagedProperty getManagedProperty() {
      return null;
   }

}
