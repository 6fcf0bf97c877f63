package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;

/**
 * Id of a directory user or group; the internal id is its SID, the same on every cluster, so the
 * id carries no cluster id.
 */
public class UserOrGroupIdX extends EntityIdX implements UserOrGroupId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "UserOrGroup";
   }

   public UserOrGroupIdX(String internalId) {
      super(internalId);
   }

   public UserOrGroupIdX(UserOrGroupId id) {
      super(id);
   }
}
