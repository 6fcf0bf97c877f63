package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;

/**
 * ObjectIds are constructed from the OCTET_STRING style objectGUID attribute. To get the actual objectGUID value, use the
 * string version, pae-PersistentGUID, if and only if the value of that attribute is set. Otherwise, fallback to the initial value.
 *
 */
public class ObjectGuidTransform extends AbstractReadOnlyMultiAttrTransform<String> {
    /**
     * Shared definition passed to super, so every instance loads pae-PersistentGUID alongside the
     * caller's GUID attribute.
     */
    private static final AttrDefn<byte[]> persistentGuidDefn =
            new AttrDefn<>("$dalStoredPersistentGuid", "pae-PersistentGUID", LDAPAttrTransform.BYTE_ARRAY, null);

    private final AttrDefn<byte[]> guidDefn; // objectGUID if it's still loaded in the context

    public ObjectGuidTransform(AttrDefn<byte[]> guidDefn) {
        super(guidDefn, persistentGuidDefn);
        this.guidDefn = guidDefn;
    }

    @Override
    public String get(DALObjectStore.DALPartialObject storedValue) {
        // pae-PersistentGUID wins whenever it is set. The GUID attribute is read only when it is
        // absent.
        byte[] attr = storedValue.get(persistentGuidDefn);
        if (attr == null) {
            attr = storedValue.get(guidDefn);
        }

        return Utility.convertToObjectGUID(attr);
    }
}
