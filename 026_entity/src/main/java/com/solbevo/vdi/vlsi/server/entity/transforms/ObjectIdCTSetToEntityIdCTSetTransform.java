package com.solbevo.vdi.vlsi.server.entity.transforms;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

/**
 * Presents a stored change-tracking set of object ids as one of entity ids. On update only the
 * additions and removals made to the entity id set are applied to the stored set.
 */
public class ObjectIdCTSetToEntityIdCTSetTransform<T extends EntityId>
      extends AbstractSingleAttrTransform<ChangeTrackingSet<T>, ChangeTrackingSet<String>> {

   private final EntityIdTransformer<T> transformer;

   public ObjectIdCTSetToEntityIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn,
         EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   @Override
   protected ChangeTrackingSet<T> get(ChangeTrackingSet<String> storedValue) {
      if (storedValue == null) {
         return null;
      }
      ChangeTrackingSet<T> result = new HashChangeTrackingSet<>();
      for (String objectId : storedValue) {
         result.add(transformer.fromObjectIdToEntityId(objectId));
      }
      return result;
   }

   /**
    * Adds run before removes, so an id in both ends absent. A missing stored set starts empty.
    */
   @Override
   protected ChangeTrackingSet<String> update(ChangeTrackingSet<T> attrValue, ChangeTrackingSet<String> storedOriginal) {
      if (attrValue == null) {
         return null;
      }
      if (storedOriginal == null) {
         storedOriginal = new HashChangeTrackingSet<>();
      }
      for (T entityId : attrValue.getAdds()) {
         storedOriginal.add(transformer.fromEntityIdtoObjectId(entityId));
      }
      for (T entityId : attrValue.getRemoves()) {
         storedOriginal.remove(transformer.fromEntityIdtoObjectId(entityId));
      }
      return storedOriginal;
   }
}
