package com.solbevo.vdi.ceip;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The record that {@link RecordFactory} makes. Its text form is one JSON object, which is also
 * how the disk spool stores it and reads it back ({@link #fromJson}).
 */
class Record implements IRecord
{
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final String name;
   private final String entityType;
   private final String entityId;
   private final String dataType;
   private final long timestamp;
   private final Map<String, Object> body;

   Record(final String theName, final String theEntityType, final String theEntityId,
          final String theDataType, final long theTimestamp, final Map<String, Object> theBody)
   {
      name = theName;
      entityType = theEntityType;
      entityId = theEntityId;
      dataType = theDataType;
      timestamp = theTimestamp;
      body = theBody;
   }

   @Override
   public Map<String, Object> getBody()
   {
      return body;
   }

   private Map<String, Object> toMap()
   {
      final Map<String, Object> map = new LinkedHashMap<>();
      map.put("name", name);
      map.put("entityType", entityType);
      map.put("entityId", entityId);
      map.put("dataType", dataType);
      map.put("timestamp", timestamp);
      map.put("body", body);
      return map;
   }

   @Override
   public String toString()
   {
      try
      {
         return MAPPER.writeValueAsString(toMap());
      }
      catch (JsonProcessingException e)
      {
         // A body value Jackson cannot write is left as its own text.
         final Map<String, Object> map = toMap();
         map.put("body", String.valueOf(body));
         try
         {
            return MAPPER.writeValueAsString(map);
         }
         catch (JsonProcessingException e2)
         {
            return String.valueOf(map);
         }
      }
   }

   /**
    * Reads a record back from its text form.
    *
    * @throws IOException if the text is not a record
    */
   @SuppressWarnings("unchecked")
   static Record fromJson(final String json) throws IOException
   {
      final Map<String, Object> map = MAPPER.readValue(json, Map.class);
      final Object body = map.get("body");
      final Object ts = map.get("timestamp");
      return new Record((String)map.get("name"), (String)map.get("entityType"),
                        (String)map.get("entityId"), (String)map.get("dataType"),
                        ts instanceof Number ? ((Number)ts).longValue() : 0L,
                        body instanceof Map ? new LinkedHashMap<>((Map<String, Object>)body) : new LinkedHashMap<>());
   }
}
