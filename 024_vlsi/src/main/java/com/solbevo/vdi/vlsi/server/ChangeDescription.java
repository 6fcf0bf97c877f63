package com.solbevo.vdi.vlsi.server;

/**
 * One difference between two versions of a data object: the member's dotted name, the kind of
 * change and the old and new values as text.
 */
public class ChangeDescription {

   public enum ChangeType {
      MODIFY
   }

   private final String memberName;
   private final ChangeType changeType;
   private final String oldValue;
   private final String newValue;

   public ChangeDescription(String memberName, ChangeType changeType, String oldValue, String newValue) {
      this.memberName = memberName;
      this.changeType = changeType;
      this.oldValue = oldValue;
      this.newValue = newValue;
   }

   @Override
   public String toString() {
      return changeType + " " + memberName + ": " + oldValue + " -> " + newValue;
   }
}
