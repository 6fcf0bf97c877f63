// Stand-in for com.vmware.vim.binding.vmodl.ManagedObjectReference (VMODL binding; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a managed object by its type and value (the mob id).
 */
public class ManagedObjectReference implements Serializable {
   private static final long serialVersionUID = 1L;

   private String type;
   private String value;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference that = (ManagedObjectReference) obj;
      return Objects.equals(type, that.type) && Objects.equals(value, that.value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
