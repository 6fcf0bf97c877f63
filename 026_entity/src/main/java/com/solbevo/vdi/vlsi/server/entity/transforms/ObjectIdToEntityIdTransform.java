package com.solbevo.vdi.vlsi.server.entity.transforms;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

/**
 * Presents a stored object id attribute as an entity id. Both directions go through the
 * transformer, nulls included, so a transformer may give null a meaning (e.g. the root folder).
 */
public class ObjectIdToEntityIdTransform<T extends EntityId> extends AbstractSingleAttrTransform<T, String> {

   private final EntityIdTransformer<T> transformer;

   public ObjectIdToEntityIdTransform(AttrDefn<String> objectIdAttrDefn, EntityIdTransformer<T> transformer) {
      super(objectIdAttrDefn);
      this.transformer = transformer;
   }

   @Override
   protected T get(String storedValue) {
      return transformer.fromObjectIdToEntityId(storedValue);
   }

   @Override
   protected String update(T attrValue, String storedValue) {
      return transformer.fromEntityIdtoObjectId(attrValue);
   }
}
