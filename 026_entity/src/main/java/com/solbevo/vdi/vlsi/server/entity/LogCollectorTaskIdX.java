/*
 * Identifies a log collector task in the local cluster by one string id, and lets a single-valued
 * string attribute be read as such an id. The private transformer maps a string to a new id and an
 * id back to its internal string, with null mapping to null. LogCollectorTaskIdTransform hands
 * that shared transformer to its base.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class LogCollectorTaskIdX extends LocalEntityIdX implements LogCollectorTaskId {
   private static final long serialVersionUID = 1L;

   public LogCollectorTaskIdX(LogCollectorTaskId logCollectorTaskId) {
      super(logCollectorTaskId);
   }

   public LogCollectorTaskIdX(String taskId) {
      super(taskId);
   }

   /**
    * Ids from other implementations of the interface are copied through the copy constructor
    * before their internal id is read.
    */
   private static class LogCollectorTaskIdTransformer implements EntityIdTransformer<LogCollectorTaskId> {
      @Override
      public LogCollectorTaskIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new LogCollectorTaskIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(LogCollectorTaskId entityId) {
         if (entityId == null) {
            return null;
         }
         LogCollectorTaskIdX idX;
         if (entityId instanceof LogCollectorTaskIdX) {
            idX = (LogCollectorTaskIdX) entityId;
         } else {
            idX = new LogCollectorTaskIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   public static EntityIdTransformer<LogCollectorTaskId> LOG_COLLECTOR_TASK_ENTITY_ID_TRANSFORMER =
         new LogCollectorTaskIdTransformer();

   public static class LogCollectorTaskIdTransform extends ObjectIdToEntityIdTransform<LogCollectorTaskId> {
      public LogCollectorTaskIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, LOG_COLLECTOR_TASK_ENTITY_ID_TRANSFORMER);
      }
   }

   /**
    * The type name this id reports to its base class.
    */
   @Override
   protected String getEntityType() {
      return "LogCollectorTask";
   }
}
