package com.solbevo.vdi.vlsi.server.entity.transforms;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;

import java.util.HashSet;
import java.util.Set;

/**
 * Presents a stored set of object ids as a set of entity ids. A null set stays null.
 */
public class ObjectIdSetToEntityIdSetTransform<T extends EntityId> extends AbstractSingleAttrTransform<Set<T>, Set<String>> {

   private final EntityIdTransformer<T> transformer;

   public ObjectIdSetToEntityIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn, EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   /**
    * A new set ordered by id string, so ids of any implementation class compare by their id.
    */
   @Override
   protected Set<T> get(Set<String> storedValue) {
      if (storedValue == null) {
         return null;
      }
      Set<T> result = EntityIdX.createSet();
      for (String objectId : storedValue) {
         result.add(transformer.fromObjectIdToEntityId(objectId));
      }
      return result;
   }

   /**
    * The stored set is cleared and refilled with the object ids of the given entity ids.
    */
   @Override
   protected Set<String> update(Set<T> attrValue, Set<String> storedOriginal) {
      if (attrValue == null) {
         return null;
      }
      if (storedOriginal == null) {
         storedOriginal = new HashSet<>();
      } else {
         storedOriginal.clear();
      }
      for (T entityId : attrValue) {
         storedOriginal.add(transformer.fromEntityIdtoObjectId(entityId));
      }
      return storedOriginal;
   }
}
