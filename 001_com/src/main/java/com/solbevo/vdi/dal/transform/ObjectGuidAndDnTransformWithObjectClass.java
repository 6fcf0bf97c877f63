/*
 * Maps a stored DN to the referenced entry's objectGUID on read and a GUID back to its DN on
 * write, but only for entries the store factory's isInstance accepts; any other entry maps to
 * null. Each call builds an LDAPObjectStore loading OBJECT_GUID inside a DefaultDALContext.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPObjectStore;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;

public class ObjectGuidAndDnTransformWithObjectClass extends AbstractSingleAttrTransform<String,String> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectGuidAndDnTransformWithObjectClass(AttrDefn<String> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @Override
    protected String get(String storedValue) {
        if (storedValue == null) {
            return null;
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        DALObjectStore.DALPartialObject obj = store.get(storeFactory.getObjectId(storedValue));

        // An entry the factory does not accept yields null, so a DN pointing at a different kind
        // of object reads as having no GUID.
        return storeFactory.isInstance(obj) ? obj.get(LDAPObjectStore.OBJECT_GUID) : null;
    }

    @Override
    protected String update(String attrValue, String storedValue) {
        if (attrValue == null) {
            return null;
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        DALObjectStore.DALPartialObject obj = store.getByObjectGUID(attrValue);

        // The type check uses the first lookup result, and the DN comes from a second lookup by
        // the same GUID.
        return storeFactory.isInstance(obj) ? storeFactory.getDN(store.getByObjectGUID(attrValue).getObjectId()) : null;
    }
}
