package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SampleId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SampleIdImpl
   extends EntityIdImpl
   implements SampleId {

   private static final long serialVersionUID = 1L;

   public SampleIdImpl() {}

   public SampleIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.SampleId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
