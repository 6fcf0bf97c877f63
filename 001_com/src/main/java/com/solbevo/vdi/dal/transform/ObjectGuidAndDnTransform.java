/*
 * Lets callers see a stored DN as the referenced entry's objectGUID, and write a GUID back as that
 * entry's DN. Each direction builds an LDAPObjectStore that loads OBJECT_GUID inside a
 * DefaultDALContext opened by try-with-resources. It then looks the entry up by the object ID
 * derived from the DN on read, or by GUID on write.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPObjectStore;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;

public class ObjectGuidAndDnTransform extends AbstractSingleAttrTransform<String,String> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectGuidAndDnTransform(AttrDefn<String> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @Override
    protected String get(String storedValue) {
        // A null DN reads as null without building a store or doing a lookup.
        if (storedValue == null) {
            return null;
        }

        LDAPObjectStore store;
        try (DefaultDALContext ctx = DefaultDALContext.get();) {
            store = (LDAPObjectStore) storeFactory.createObjectStore(ctx,
                    AttrDefn.asList(LDAPObjectStore.OBJECT_GUID));
        }

        return store.get(storeFactory.getObjectId(storedValue)).get(LDAPObjectStore.OBJECT_GUID);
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

        return storeFactory.getDN(store.getByObjectGUID(attrValue).getObjectId());
    }
}
