package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SiteIdImpl
   extends EntityIdImpl
   implements SiteId {

   private static final long serialVersionUID = 1L;

   public SiteIdImpl() {}

   public SiteIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.SiteId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
