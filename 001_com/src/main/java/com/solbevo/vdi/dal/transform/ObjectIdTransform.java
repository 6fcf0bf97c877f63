/*
 * Converts a single stored DN into the store factory's object ID on read, and an object ID back
 * into a DN on write; null stays null in both directions.
 */
package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;

public class ObjectIdTransform extends AbstractSingleAttrTransform<String,String> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectIdTransform(AttrDefn<String> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @Override
    protected String get(String storedValue) {
        return storedValue == null ? null : storeFactory.getObjectId(storedValue);
    }

    @Override
    protected String update(String attrValue, String storedValue) {
        // A cleared attribute writes null rather than asking the factory for a DN.
        if (attrValue == null) {
            return null;
        }

        return storeFactory.getDN(attrValue);
    }

}
