/*
 * Gives collector subclasses one helper, enqueue, which wraps a property map in a new record of
 * the given entity type and ID and appends it to a record list.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;

import java.util.Map;

public abstract class CollectorBase implements ICollector
{

   private void copyToBody(final Map<String,Object> props, final IRecord dest)
   {
      Map<String,Object> to = dest.getBody();

      for (Map.Entry<String,Object> entry : props.entrySet())
      {
         to.put(entry.getKey(), entry.getValue());
      }

   }

   protected void enqueue(final Map<String,Object> props, final IRecord.EntityType type, final String id, IRecordList instances)
   {
      // A null or empty map adds no record at all, so instances is left untouched.
      if ((props == null) || ((props.size() == 0)))
      {
         return;
      }

      IRecord instance = RecordFactory.getInstance().getRecord(type, id);
      copyToBody(props, instance);
      instances.add(instance);
   }
}
