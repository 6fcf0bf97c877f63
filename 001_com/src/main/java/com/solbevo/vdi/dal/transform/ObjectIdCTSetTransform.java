package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;

/**
 * Transform an entire set of object IDs between its LDAP DN and its "ObjectId" representation.  These can be used interchangeably
 * in operations on the DAL and are more easily stored in the context.  For example: user groups may be stored as a collection
 * of ObjectIds, so that getting access to the underlying objects is easily done through {@code DALObjectStore.get}.
 *
 */
public class ObjectIdCTSetTransform extends AbstractSingleAttrTransform<ChangeTrackingSet<String>,ChangeTrackingSet<String>> {
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory;

    public ObjectIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> definition,
            LDAPObjectStoreFactories.LDAPObjectStoreFactory storeFactory) {
        super(definition);
        this.storeFactory = storeFactory;
    }

    @Override
    protected ChangeTrackingSet<String> get(ChangeTrackingSet<String> storedValue) {
        if (storedValue == null) {
            return null;
        }

        // A new set is returned, so edits to the result do not touch the stored set until update
        // runs.
        ChangeTrackingSet<String> result = new HashChangeTrackingSet<>();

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
    protected ChangeTrackingSet<String> update(ChangeTrackingSet<String> attr, ChangeTrackingSet<String> storedOriginal) {
        if (attr == null) {
            return null;
        }

        // A missing stored set starts empty, so the first delta builds it from nothing.
        if (storedOriginal == null) {
            storedOriginal = new HashChangeTrackingSet<>();
        }

        // Adds run before removes, so an id in both ends absent. Ids are converted back to DNs
        // with getDN, and storedOriginal is changed in place.
        for (String o : attr.getAdds()) {
            if (o == null) {
                storedOriginal.add(null);
            } else {
                storedOriginal.add(storeFactory.getDN(o));
            }
        }
        for (String o : attr.getRemoves()) {
            if (o == null) {
                storedOriginal.remove(null);
            } else {
                storedOriginal.remove(storeFactory.getDN(o));
            }
        }

        return storedOriginal;
    }

}
