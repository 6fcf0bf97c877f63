/*
 * Converts a change-tracking set of stored DNs into a set of objectGUIDs on read. On write, it
 * applies the GUIDs added to and removed from a change-tracking set onto the stored DN set. Both
 * directions resolve entries through an LDAPObjectStore created for OBJECT_GUID inside a
 * DefaultDALContext. Reads go DN to object ID to GUID, and writes go GUID to object ID to DN. A
 * null element is carried across as null without any lookup.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPObjectStore;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;

import java.util.Objects;
import java.util.stream.Collectors;

public class ObjectGuidCTSetTransform extends AbstractSingleAttrTransform<ChangeTrackingSet<String>,ChangeTrackingSet<String>> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectGuidCTSetTransform(AttrDefn<ChangeTrackingSet<String>> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @SuppressWarnings("resource")
    @Override
    protected ChangeTrackingSet<String> get(ChangeTrackingSet<String> storedValue) {
        if (storedValue == null) {
            return null;
        }
        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        ChangeTrackingSet<String> result = new HashChangeTrackingSet<>();
        // A null member is copied here on its own because the stream below drops nulls before
        // calling endsWith on them.
        if (storedValue.contains(null)) {
            result.add(null);
        }

        // DNs not ending in the factory's root directory are skipped, so a member from outside
        // that tree contributes nothing; two DNs resolving to one GUID collapse into a single
        // element.
        result.addAll(storedValue.stream()
                .filter(obj -> obj != null && obj.endsWith(storeFactory.getRootDir()))
                .map(obj -> store.get(storeFactory.getObjectId(obj)).get(LDAPObjectStore.OBJECT_GUID))
                .collect(Collectors.toSet()));

        return result;
    }

    @SuppressWarnings("resource")
    @Override
    protected ChangeTrackingSet<String> update(ChangeTrackingSet<String> updates,
            ChangeTrackingSet<String> currentStoredAttrs) {
        if (updates == null) {
            return null;
        }

        // With nothing stored yet, the adds and removes are applied to a fresh empty set instead.
        if (currentStoredAttrs == null) {
            currentStoredAttrs = new HashChangeTrackingSet<>();
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        if (updates.getAdds().contains(null)) {
            currentStoredAttrs.add(null);
        }

        // Adds are applied before removes, so a GUID listed in both ends up absent from the
        // returned DN set.
        currentStoredAttrs.addAll(updates.getAdds().stream()
                .filter(Objects::nonNull)
                .map(guid -> store.getByObjectGUID(guid).getObjectId())
                .map(objId -> storeFactory.getDN(objId))
                .collect(Collectors.toSet()));

        if (updates.getRemoves().contains(null)) {
            currentStoredAttrs.remove(null);
        }

        currentStoredAttrs.removeAll(updates.getRemoves().stream()
                .filter(Objects::nonNull)
                .map(guid -> store.getByObjectGUID(guid).getObjectId())
                .map(objId -> storeFactory.getDN(objId))
                .collect(Collectors.toSet()));

        return currentStoredAttrs;
    }
}
