package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.QueryId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class QueryIdImpl
   extends EntityIdImpl
   implements QueryId {

   private static final long serialVersionUID = 1L;

   public QueryIdImpl() {}

   public QueryIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.QueryId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
