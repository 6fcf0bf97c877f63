// Stand-in for com.vmware.vim.vmomi.core.types.VmodlTypeMap (VMOMI type registry; no registry serves it).
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.wsdlName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the binding type of an object: the nearest interface (or class) on its class chain that
 * carries a wsdlName annotation. Each binding class has one VmodlType, so types compare by
 * identity.
 */
public class VmodlTypeMap {

   /**
    * Hands out the process-wide type map.
    */
   public static class Factory {
      private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap();

      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }

   private final Map<Class<?>, VmodlType> types = new ConcurrentHashMap<>();

   /**
    * The binding type of obj, or null for null or for an object without one.
    */
   public VmodlType getDynamicVmodlType(Object obj) {
      if (obj == null) {
         return null;
      }
      Class<?> bindingClass = findBindingClass(obj.getClass());
      if (bindingClass == null) {
         return null;
      }
      return types.computeIfAbsent(bindingClass, SimpleType::new);
   }

   private static Class<?> findBindingClass(Class<?> clazz) {
      for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
         if (c.isAnnotationPresent(wsdlName.class)) {
            return c;
         }
         for (Class<?> iface : c.getInterfaces()) {
            Class<?> found = findInInterface(iface);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   private static Class<?> findInInterface(Class<?> iface) {
      if (iface.isAnnotationPresent(wsdlName.class)) {
         return iface;
      }
      for (Class<?> parent : iface.getInterfaces()) {
         Class<?> found = findInInterface(parent);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   private static final class SimpleType implements VmodlType {
      private final Class<?> typeClass;

      SimpleType(Class<?> typeClass) {
         this.typeClass = typeClass;
      }

      @Override
      public String toString() {
         return typeClass.getAnnotation(wsdlName.class).value();
      }
   }
}
