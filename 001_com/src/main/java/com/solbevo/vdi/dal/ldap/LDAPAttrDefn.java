package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * How an LDAP object store keeps an attribute: the LDAP attribute's name, the conversion of its
 * values and the value of an entry that lacks it.
 *
 * @param <T> type of the attribute's value
 */
public class LDAPAttrDefn<T> implements AttrDefn.StoreAttrDefn<T> {

    /**
     * The entry's common name.
     */
    public static final LDAPAttrDefn<String> CN_ATTR_DEFN = new LDAPAttrDefn<String>("cn", LDAPAttrTransform.STRING, null);

    private final String ldapName;
    private final LDAPAttrTransform<T> transform;
    private final T defaultValue;

    public LDAPAttrDefn(String ldapName, LDAPAttrTransform<T> transform, T defaultValue) {
        this.ldapName = ldapName;
        this.transform = transform;
        this.defaultValue = defaultValue;
    }

    public String getLdapName() {
        return ldapName;
    }

    public LDAPAttrTransform<T> getTransform() {
        return transform;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return how an LDAP store keeps the attribute: its LDAP definition, or one made from the
     *         store attribute name, transform and default value it was given; null when the
     *         attribute is derived or kept by another kind of store
     */
    @SuppressWarnings("unchecked")
    public static <T> LDAPAttrDefn<T> of(AttrDefn<T> defn) {
        if (defn.getStoreDefn() instanceof LDAPAttrDefn) {
            return (LDAPAttrDefn<T>) defn.getStoreDefn();
        }
        if (defn.getStoreAttrName() != null && defn.getStoreTransform() instanceof LDAPAttrTransform) {
            return new LDAPAttrDefn<T>(defn.getStoreAttrName(), (LDAPAttrTransform<T>) defn.getStoreTransform(),
                    defn.getDefaultValue());
        }
        return null;
    }

    @Override
    public String toString() {
        return "LDAPAttrDefn[" + ldapName + "]";
    }
}
