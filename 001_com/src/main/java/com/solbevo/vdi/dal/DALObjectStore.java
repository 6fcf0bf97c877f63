/*
 * Declares the data-access contract for a store of objects keyed by object ID. It covers single
 * and bulk reads, deletes, listing, filtering and counting. Partial objects hold a chosen subset
 * of attribute values. Paged results hand objects out in batches and must be closed. OBJECT_ID
 * exposes the ID as an attribute that can be read but never changed.
 */
package com.solbevo.vdi.dal;

import com.solbevo.vdi.dal.transform.AbstractTransform;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface DALObjectStore {
    // AttrDefn for obtaining object IDs
    AttrTransform<String> OBJECT_ID = new AbstractTransform(AttrDefn.asList()) {
        public String idOf(DALPartialObject obj) {
            return obj.getObjectId();
        }

        public void validateId(DALPartialObject obj, String id) {
            if (!StringUtils.equals(id, obj.getObjectId())) {
                throw new UnsupportedOperationException("Cannot set object ID");
            }
        }

        @Override
        public void set(DALPartialObject obj, Object value) {
            validateId(obj, (String)value);
        }

        @Override
        public Object get(DALPartialObject obj) {
            return idOf(obj);
        }
    };

    DALPartialObject createPartialObject(String objectId);
    String createAndGetObjectGUID(DALPartialObject obj);
    DALPartialObject get(String objectId);
    DALPartialObject getByObjectGUID(String objectGuid);
    DALPartialObject get(String objectId, Collection<AttrDefn<?>> attrDefns);
    Map<String, DALPartialObject> getMultiple(Collection<String> objectIds);
    Map<String, DALPartialObject> getMultiple(Collection<String> objectIds, Collection<AttrDefn<?>> attrDefns);
    void delete(String objectId);
    void deleteByObjectGUID(String objectGuid);
    DALPagedResult list();
    DALPagedResult list(DALPagedResultControls controls);
    int count();
    DALPagedResult filter(AttrFilter filter);
    DALPagedResult filter(AttrFilter filter, DALPagedResultControls controls);
    int countWithFilter(AttrFilter filter);

    interface DALPartialObject {
        <T> T get(AttrDefn<T> attrDef);
        <T> T set(AttrDefn<T> attrDef, T value);
        void remove(AttrDefn<?> defn);
        boolean contains(AttrDefn<?> defn);
        Set<AttrDefn<?>> getAttrDefns();
        Set<Map.Entry<AttrDefn<?>, Object>> entrySet();
        int size();
        String getObjectId();
        void create();
        void read();
        void read(Collection<AttrDefn<?>> attrDefns);
        void write();
        void delete();
    }

    /**
     * Because it is AutoCloseable, a paged result can be released with try-with-resources, as
     * DTLiveObjectStore.countWithFilter does.
     */
    interface DALPagedResult extends AutoCloseable, Iterable<DALPartialObject> {
        Integer remainingCount();
        boolean hasMore();
        List<DALPartialObject> next(int max);
        @Override
        void close();
    }
}
