package com.solbevo.vdi.vlsi.server.entity.transforms;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

/**
 * Converts between the object id a record is stored under and the API entity id of one entity
 * type.
 */
public interface EntityIdTransformer<T extends EntityId> {

   T fromObjectIdToEntityId(String objectId);

   String fromEntityIdtoObjectId(T entityId);
}
