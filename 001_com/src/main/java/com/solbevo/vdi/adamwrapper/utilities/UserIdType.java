/*
 * Tells whether a user id string is a UPN or a SID; toString gives that label.
 */
package com.solbevo.vdi.adamwrapper.utilities;

public enum UserIdType {
   TYPE_UPN("UPN"), TYPE_SID("SID");
   private String name;

   private UserIdType(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
