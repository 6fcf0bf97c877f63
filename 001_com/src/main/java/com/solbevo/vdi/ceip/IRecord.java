package com.solbevo.vdi.ceip;

import java.util.Map;

/**
 * One CEIP record: a named entry about one entity, whose body holds the scrubbed values.
 * Records are made by {@link RecordFactory}.
 */
public interface IRecord
{
   /**
    * Kind of entity a record describes.
    */
   public static enum EntityType
   {
      CONNECTION_BROKER, GLOBAL, POD, SECURITY_SERVER, TRANSFER_SERVER, VIRTUAL_CENTER;
   }

   /**
    * The body of the record. Values put here are sent as they stand, so they must already be
    * scrubbed.
    *
    * @return the live, modifiable body map
    */
   public Map<String, Object> getBody();
}
