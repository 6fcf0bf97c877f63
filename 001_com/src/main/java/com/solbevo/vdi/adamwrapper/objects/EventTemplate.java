/*
 * Holds an event template id and its map from ids to message text, keeping the caller's map
 * reference as passed.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Map;

public class EventTemplate {
   private String id;
   private Map<String, String> idsToMessages;

   public EventTemplate(String id, Map<String,String> idsToMessages) {
      this.id = id;
      this.idsToMessages = idsToMessages;
   }

   public String getId() {
      return id;
   }

   public Map<String, String> getIdsToMessages() {
      return idsToMessages;
   }
}
