package com.solbevo.vdi.desktoptracker;

import java.util.Map;

/**
 * Event data for a VM event.
 */
public class VmEventData extends EventData{
   public VmEventData(String eventType) {
      this.eventType = eventType;
   }

   /**
    * @return A readable string rep of this event.
    */
   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append(eventType);
      // Output looks like "TYPE -
      // ServerDn:…;ServerPoolDn:…;ServerAddress:…;ManagedObjectId:…;Id:…;CommonConfig:dynamic;KEY:VALUE".
      result.append(" - ServerDn:").append(serverDn); //$NON-NLS-1$
      result.append(";ServerPoolDn:").append(serverPoolDn); //$NON-NLS-1$
      result.append(";ServerAddress:").append(this.serverAddress); //$NON-NLS-1$
      result.append(";ManagedObjectId:").append(this.moid);  // machine managed object
      result.append(";Id:").append(this.eventId);
      result.append(";CommonConfig:dynamic"); //$NON-NLS-1$
      // commonConfig must not be null here.
      for (Map.Entry<String,String> e : this.commonConfig.entrySet()) {
         result.append(';').append(e.getKey());
         result.append(':').append(e.getValue());
      }
      return result.toString();
   }

}
