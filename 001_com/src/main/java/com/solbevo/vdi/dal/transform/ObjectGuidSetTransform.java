/*
 * Maps a plain set of stored DNs to objectGUIDs on read, and on write replaces the stored DN set
 * with the DNs of the written GUID set. Lookups go through an LDAPObjectStore built for
 * OBJECT_GUID in a DefaultDALContext. Reads keep only DNs under the factory's root directory, and
 * a null element passes through unchanged in both directions.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPObjectStore;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ObjectGuidSetTransform extends AbstractSingleAttrTransform<Set<String>,Set<String>> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectGuidSetTransform(AttrDefn<Set<String>> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @SuppressWarnings("resource")
    @Override
    protected Set<String> get(Set<String> storedValue) {
        if (storedValue == null) {
            return null;
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        Set<String> result = new HashSet<>();
        // Null is copied before the stream runs, because the stream's filter drops it.
        if (storedValue.contains(null)) {
            result.add(null);
        }

        result.addAll(storedValue.stream()
                .filter(obj -> obj != null && obj.endsWith(storeFactory.getRootDir()))
                .map(obj -> store.get(storeFactory.getObjectId(obj)).get(LDAPObjectStore.OBJECT_GUID))
                .collect(Collectors.toSet()));

        return result;
    }

    @SuppressWarnings("resource")
    @Override
    protected Set<String> update(Set<String> updates, Set<String> currentStoredAttrs) {
        if (updates == null) {
            return null;
        }


        // The written set replaces the stored one outright: the existing set is emptied and
        // refilled in place, so writing {g1} over stored {dnA, dnB} leaves only the DN of g1.
        if (currentStoredAttrs == null) {
            currentStoredAttrs = new HashSet<>();
        } else {
            currentStoredAttrs.clear();
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        if (updates.contains(null)) {
            currentStoredAttrs.add(null);
        }

        // Each non-null GUID is resolved to its entry and then to that entry's DN, and duplicate
        // DNs collapse in the set.
        currentStoredAttrs.addAll(updates.stream()
                .filter(Objects::nonNull)
                .map(guid -> store.getByObjectGUID(guid))
                .map(obj -> storeFactory.getDN(obj.getObjectId()))
                .collect(Collectors.toSet()));

        return currentStoredAttrs;
    }
}
