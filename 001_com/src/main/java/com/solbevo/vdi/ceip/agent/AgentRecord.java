package com.solbevo.vdi.ceip.agent;

import java.util.Map;

/**
 * Unscrubbed data an agent reports about one of its entities. The body maps names to
 * {@link Value}s, or to nested maps and collections of them; {@link AgentRecordUtil} scrubs it
 * into a record.
 */
public class AgentRecord
{
   /**
    * One reported value with the name of the scrubber to apply to it ("NONE", "HASH" or "PATH").
    */
   public static class Value
   {
      private final String scrub;
      private final Object value;

      public Value(final String theScrub, final Object theValue)
      {
         scrub = theScrub;
         value = theValue;
      }

      public String getScrub()
      {
         return scrub;
      }

      public Object getValue()
      {
         return value;
      }
   }

   private final String entityType;
   private final String entityId;
   private final String entityIdScrub;
   private final String dataType;
   private final Map<String, Object> body;

   public AgentRecord(final String theEntityType, final String theEntityId, final String theEntityIdScrub,
                      final String theDataType, final Map<String, Object> theBody)
   {
      entityType = theEntityType;
      entityId = theEntityId;
      entityIdScrub = theEntityIdScrub;
      dataType = theDataType;
      body = theBody;
   }

   public String getEntityType()
   {
      return entityType;
   }

   public String getEntityId()
   {
      return entityId;
   }

   public String getEntityIdScrub()
   {
      return entityIdScrub;
   }

   public String getDataType()
   {
      return dataType;
   }

   public Map<String, Object> getBody()
   {
      return body;
   }
}
