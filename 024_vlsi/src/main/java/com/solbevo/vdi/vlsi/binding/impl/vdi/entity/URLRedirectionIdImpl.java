package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.URLRedirectionId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class URLRedirectionIdImpl
   extends EntityIdImpl
   implements URLRedirectionId {

   private static final long serialVersionUID = 1L;

   public URLRedirectionIdImpl() {}

   public URLRedirectionIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.URLRedirectionId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
