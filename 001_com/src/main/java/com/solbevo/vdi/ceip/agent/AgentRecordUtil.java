/*
 * Turns an agent record into a record whose entity ID and body values have passed through
 * scrubbers named inside the record itself. getRecord picks the entity-ID scrubber by name, then
 * scrubAny walks the body. Maps and collections recurse, and each AgentRecord.Value is scrubbed by
 * the scrubber its own name selects. Anything else becomes null. Null results are dropped at every
 * level, so an unknown scrubber name or an unsupported type removes that value rather than passing
 * it through.
 */
package com.solbevo.vdi.ceip.agent;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.collector.ScrubUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for consuming unscrubbed agent data, scrubbing it, and returning it as a record.
 */
public class AgentRecordUtil
{
   private AgentRecordUtil() { }


   /**
    * Returned for any unrecognised scrubber name; since it yields null for every input, values
    * given such a name are dropped by the callers below.
    */
   private static final ScrubUtil.IScrubber EMPTY_SCRUBBER = new ScrubUtil.IScrubber()
   {
      @Override
      public Object scrub(final Object value)
      {
         return null;
      }
   };

   private static ScrubUtil.IScrubber scrubberFor(final String name)
   {
      switch(name)
      {
         case "NONE":
            return ScrubUtil.getNullScrubber();

         case "HASH":
            return ScrubUtil.getHashScrubber();

         case "PATH":
            return ScrubUtil.getPathScrubber();

         default:
            return EMPTY_SCRUBBER;
      }
   }

   private static Object scrubValue(final AgentRecord.Value value)
   {
      return scrubberFor(value.getScrub()).scrub(value.getValue());
   }

   private static List<Object> scrubCollection(final Collection<?> value)
   {
      final List<Object> result = new ArrayList<Object>();
      for (final Object v : value)
      {
         final Object scrubbed = scrubAny(v);
         if (scrubbed != null)
         {
            result.add(scrubbed);
         }
      }
      // An empty result becomes null so the parent map or collection drops it too; e.g. a list
      // whose two values both name an unknown scrubber vanishes from the body.
      return result.isEmpty() ? null : result;
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> scrubMap(final Map<String, Object> value)
   {
      final Map<String, Object> result = new HashMap<>();
      for (final Map.Entry<String, Object> entry: value.entrySet())
      {
         final Object scrubbed = scrubAny(entry.getValue());
         if (scrubbed != null)
         {
            result.put(entry.getKey(), scrubbed);
         }
      }
      return result.isEmpty() ? null : result;
   }

   @SuppressWarnings("unchecked")
   private static Object scrubAny(final Object value)
   {
      if (value instanceof Map)
      {
         return scrubMap((Map<String, Object>)value);
      }
      else if (value instanceof Collection)
      {
         return scrubCollection((Collection<?>)value);
      }
      else if (value instanceof AgentRecord.Value)
      {
         return scrubValue((AgentRecord.Value)value);
      }

      return null;
   }

   public static IRecord getRecord(final String recordName, final AgentRecord agentRecord)
   {
      final ScrubUtil.IScrubber entityIdscrubber = scrubberFor(agentRecord.getEntityIdScrub());
      // Compared by identity, so only the unknown-name fallback is rejected; a record whose ID
      // scrubber is misnamed yields null instead of an unscrubbed ID.
      if (entityIdscrubber == EMPTY_SCRUBBER)
      {
         // invalid scrubber name
         return null;
      }
      final String entityId = (String)entityIdscrubber.scrub(agentRecord.getEntityId());
      final IRecord result = RecordFactory.getInstance().getRecord("view/agent/" + recordName, agentRecord.getEntityType(), entityId, agentRecord.getDataType());
      @SuppressWarnings("unchecked")
      final Map<String, Object> scrubbed = scrubMap(agentRecord.getBody());
      // scrubMap returns null when nothing survives scrubbing
      if (scrubbed == null || scrubbed.isEmpty())
      {
         return null;
      }
      result.getBody().putAll(scrubbed);
      return result;
   }
}
