package com.solbevo.vdi.broker;

public final class LinkedModeDesktopsHandler$MultipleSessionId {
   public final String desktopId;
   public final String podId;
   public final String sessionId;

   public LinkedModeDesktopsHandler$MultipleSessionId(String desktopId, String podId, String sessionId) {
      this.desktopId = desktopId;
      this.podId = podId;
      this.sessionId = sessionId;
   }

   /**
    * Parses "desktopId=D:podId=P:S". For "desktopId=d1:podId=p2:a:b" this gives d1, p2 and "a:b",
    * because the split limit of 2 keeps later colons in the session id. Any other input is taken
    * whole as the session id.
    */
   public LinkedModeDesktopsHandler$MultipleSessionId(String compositeSessionId) {
      if (compositeSessionId.startsWith("desktopId=") && compositeSessionId.indexOf(":podId=") != -1) {
         this.desktopId = compositeSessionId.substring("desktopId=".length(), compositeSessionId.indexOf(":podId="));
         String podAndSession = compositeSessionId.substring(compositeSessionId.indexOf(":podId=") + ":podId=".length());
         String[] podAndSessionSplit = podAndSession.split(":", 2);
         this.podId = podAndSessionSplit[0];
         this.sessionId = podAndSessionSplit[1];
      } else {
         this.desktopId = null;
         this.podId = null;
         this.sessionId = compositeSessionId;
      }
   }

   /**
    * Rebuilds the same composite form the parsing constructor reads, so parsed values round-trip.
    */
   public final String toString() {
      if (this.desktopId != null && this.podId != null) {
         return "desktopId=" + this.desktopId + ":podId=" + this.podId + ":" + this.sessionId;
      } else {
         return this.sessionId;
      }
   }
}
