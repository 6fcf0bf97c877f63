package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class DatastorePathIdImpl
   extends EntityIdImpl
   implements DatastorePathId {

   private static final long serialVersionUID = 1L;

   public DatastorePathIdImpl() {}

   public DatastorePathIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.DatastorePathId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
