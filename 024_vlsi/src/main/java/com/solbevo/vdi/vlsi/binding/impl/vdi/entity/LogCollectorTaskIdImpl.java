/*
 * Holds one id string as a LogCollectorTaskId. EntityIdImpl stores it, and this class only renames
 * it in toString.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class LogCollectorTaskIdImpl
   extends EntityIdImpl
   implements LogCollectorTaskId {

   private static final long serialVersionUID = 1L;

   public LogCollectorTaskIdImpl() {}

   public LogCollectorTaskIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Keeps the parent's text from index 14 onward, which skips the length of "(vdi.EntityId)".
      // It prefixes "(vdi.entity.LogCollectorTaskId)".
      return "(vdi.entity.LogCollectorTaskId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
