package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;

import java.util.HashSet;
import java.util.Set;

/**
 * Transform an entire set of object IDs between its LDAP DN and its "ObjectId" representation.  These can be used interchangeably
 * in operations on the DAL and are more easily stored in the context.  For example: user groups may be stored as a collection
 * of ObjectIds, so that getting access to the underlying objects is easily done through {@code DALObjectStore.get}.
 *
 */
public class ObjectIdSetTransform extends AbstractSingleAttrTransform<Set<String>,Set<String>> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectIdSetTransform(AttrDefn<Set<String>> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @Override
    protected Set<String> get(Set<String> storedValue) {
        if (storedValue == null) {
            return null;
        }

        // A new set is returned, so edits to the result do not touch the stored set until update
        // runs.
        Set<String> result = new HashSet<>();
        for (String s : storedValue) {
            if (s == null) {
                result.add(null);
            } else if (s.endsWith(storeFactory.getRootDir())) { // filter out DNs outside the store's root
                result.add(storeFactory.getObjectId(s));
            }
        }

        return result;
    }

    @Override
    protected Set<String> update(Set<String> attr, Set<String> storedOriginal) {
        if (attr == null) {
            return null;
        }

        // The existing stored set is cleared and reused. The result holds exactly the DNs of the
        // given ids, and an empty input clears it.
        if (storedOriginal == null) {
            storedOriginal = new HashSet<>();
        } else {
            storedOriginal.clear();
        }

        for (String o : attr) {
            if (o == null) {
                storedOriginal.add(null);
            } else {
                storedOriginal.add(storeFactory.getDN(o));
            }
        }

        return storedOriginal;
    }

}
