package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.dal.AbstractDALObjectStore;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALPagedResultControls;
import com.solbevo.vdi.dal.exception.DataLayerException;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.dal.util.DALUtils;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * An object store on the entries of one LDAP container: each object is an entry, each stored
 * attribute an LDAP attribute (see {@link LDAPAttrDefn}). The subclass maps object ids to DNs and
 * back. Objects are selected by object class (or by object category, with
 * {@link LDAPObjectStoreProperty#USE_CATEGORY_FILTER}); attribute filters are evaluated on the
 * values read.
 */
public abstract class LDAPObjectStore extends AbstractDALObjectStore {

    private static final Logger logger = Logger.getLogger(LDAPObjectStore.class);

    /**
     * Options of a store.
     */
    public enum LDAPObjectStoreProperty {
        /**
         * Select the store's entries by objectCategory instead of objectClass.
         */
        USE_CATEGORY_FILTER
    }

    private static final AttrDefn<List<String>> OBJECT_CLASS =
            new AttrDefn<List<String>>("$objectClass", "objectClass", LDAPAttrTransform.LIST, null);
    private static final AttrDefn<String> OBJECT_CATEGORY =
            new AttrDefn<String>("$objectCategory", "objectCategory", LDAPAttrTransform.DN, null);
    private static final AttrDefn<byte[]> STORED_OBJECT_GUID =
            new AttrDefn<byte[]>("$dalStoredObjectGuid", "objectGUID", LDAPAttrTransform.BYTE_ARRAY, null);

    /**
     * The object's GUID: pae-PersistentGUID when set, else objectGUID, in its string form.
     */
    public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>("objectGUID", new ObjectGuidTransform(STORED_OBJECT_GUID));

    /**
     * An attribute read as the entry's own DN when the directory does not return it.
     */
    private static final String DISTINGUISHED_NAME = "distinguishedName";

    private final LdapContext ldapContext;
    private final Collection<AttrDefn<?>> attrDefns;
    private final boolean singleton;
    private final int scope;
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory factory;
    private final List<String> objectClasses;
    private final LDAPObjectStoreFactories.LDAPObjectStoreFactory fspFactory;
    private final Set<LDAPObjectStoreProperty> properties;

    /**
     * @param ldapContext context the entries are read and written through
     * @param attrDefns the attributes objects have when none are asked for
     * @param singleton true when the store holds one object, its root entry
     * @param scope search scope under the root (a SearchControls scope)
     * @param factory the factory of the store, giving its root
     * @param objectClasses object classes of the store's entries
     * @param fspFactory the store of the foreign security principals members refer to
     * @param properties options
     */
    protected LDAPObjectStore(LdapContext ldapContext, Collection<AttrDefn<?>> attrDefns, boolean singleton, int scope,
                              LDAPObjectStoreFactories.LDAPObjectStoreFactory factory, List<String> objectClasses,
                              LDAPObjectStoreFactories.LDAPObjectStoreFactory fspFactory, LDAPObjectStoreProperty... properties) {
        this.ldapContext = ldapContext;
        this.attrDefns = attrDefns == null ? Collections.<AttrDefn<?>>emptyList() : new ArrayList<AttrDefn<?>>(attrDefns);
        this.singleton = singleton;
        this.scope = scope;
        this.factory = factory;
        this.objectClasses = objectClasses == null ? Collections.<String>emptyList() : objectClasses;
        this.fspFactory = fspFactory;
        this.properties = new LinkedHashSet<LDAPObjectStoreProperty>(Arrays.asList(properties));
    }

    /**
     * @return the DN of the entry of the object
     */
    public abstract String getDN(String objectId);

    /**
     * @return the id of the object whose entry has that DN
     */
    public abstract String getObjectId(String rootDir, String dn);

    public String getRootDir() {
        return factory.getRootDir();
    }

    public boolean isSingleton() {
        return singleton;
    }

    /**
     * @return the store of the foreign security principals the store's members refer to
     */
    public LDAPObjectStoreFactories.LDAPObjectStoreFactory getForeignSecurityPrincipalFactory() {
        return fspFactory;
    }

    /**
     * @return true when the object's entry has every one of the object classes (ignoring case)
     */
    public static boolean isInstanceByObjectClass(DALPartialObject object, List<String> objectClasses) {
        if (object == null) {
            return false;
        }
        List<String> classes = object.get(OBJECT_CLASS);
        if (classes == null) {
            return objectClasses.isEmpty();
        }
        for (String wanted : objectClasses) {
            boolean found = false;
            for (String cls : classes) {
                if (cls.equalsIgnoreCase(wanted)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when the object's category (the name of its objectCategory DN) is one of the
     *         object classes (ignoring case)
     */
    public static boolean isInstanceByCategory(DALPartialObject object, List<String> objectClasses) {
        if (object == null) {
            return false;
        }
        String category = Util.nameFromDn(object.get(OBJECT_CATEGORY));
        if (category == null) {
            return false;
        }
        for (String cls : objectClasses) {
            if (cls.equalsIgnoreCase(category)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DALPartialObject createPartialObject(String objectId) {
        return new LDAPPartialObject(objectId);
    }

    /**
     * Creates the object's entry and reads back the GUID the directory gave it.
     */
    @Override
    public String createAndGetObjectGUID(DALPartialObject obj) {
        obj.create();
        DALPartialObject created = get(obj.getObjectId(), AttrDefn.asList(OBJECT_GUID));
        return created.get(OBJECT_GUID);
    }

    /**
     * @throws ObjectNotFound when no entry of the store has that GUID
     */
    @Override
    public DALPartialObject getByObjectGUID(String objectGuid) {
        String escaped = Utility.convertGuidToFilterForm(Utility.convertGuidToHexForm(objectGuid));
        if (escaped == null) {
            throw new ObjectNotFound("Invalid object GUID " + objectGuid);
        }
        String guidFilter = "(|(objectGUID=" + escaped + ")(pae-PersistentGUID=" + escaped + "))";
        List<LDAPPartialObject> found = search(guidFilter, attrDefns);
        if (found.isEmpty()) {
            throw new ObjectNotFound("No object with GUID " + objectGuid);
        }
        return found.get(0);
    }

    @Override
    public void deleteByObjectGUID(String objectGuid) {
        getByObjectGUID(objectGuid).delete();
    }

    @Override
    public DALPagedResult filter(AttrFilter filter, DALPagedResultControls controls) {
        Collection<AttrDefn<?>> wanted = controls == null || controls.getAttrDefns() == null ? attrDefns : controls.getAttrDefns();
        Set<AttrDefn<?>> toRead = AttrFilter.getAttrDefns(filter);
        toRead.addAll(wanted);
        if (controls != null && controls.getSortAttribute() != null) {
            toRead.add(controls.getSortAttribute());
        }
        Collection<DALPartialObject> selected = DALUtils.createCollection(controls);
        for (LDAPPartialObject obj : search(null, toRead)) {
            if (filter == null || filter.evaluate(obj)) {
                selected.add(obj);
            }
        }
        DALUtils.enforceLimits(selected, controls);
        return new SimpleDALPagedResult(selected);
    }

    @Override
    public int countWithFilter(AttrFilter filter) {
        DALPagedResultControls controls = new DALPagedResultControls();
        controls.setAttrDefns(Collections.<AttrDefn<?>>emptySet());
        try (DALPagedResult result = filter(filter, controls)) {
            return result.remainingCount();
        }
    }

    /**
     * @return the LDAP filter selecting the store's entries, with the extra condition if given
     */
    private String storeFilter(String extra) {
        StringBuilder filter = new StringBuilder("(&");
        if (objectClasses.isEmpty()) {
            filter.append("(objectClass=*)");
        } else if (properties.contains(LDAPObjectStoreProperty.USE_CATEGORY_FILTER)) {
            filter.append("(|");
            for (String cls : objectClasses) {
                filter.append("(objectCategory=").append(cls).append(")");
            }
            filter.append(")");
        } else {
            for (String cls : objectClasses) {
                filter.append("(objectClass=").append(cls).append(")");
            }
        }
        if (extra != null) {
            filter.append(extra);
        }
        return filter.append(")").toString();
    }

    private List<LDAPPartialObject> search(String extraFilter, Collection<AttrDefn<?>> wanted) {
        Set<AttrDefn<?>> stored = storedWithClass(wanted);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        controls.setReturningAttributes(ldapNames(stored));
        String rootDir = getRootDir();
        List<LDAPPartialObject> result = new ArrayList<LDAPPartialObject>();
        try {
            NamingEnumeration<SearchResult> results = ldapContext.search(rootDir, storeFilter(extraFilter), controls);
            try {
                while (results.hasMore()) {
                    SearchResult sr = results.next();
                    String dn = sr.getNameInNamespace();
                    LDAPPartialObject obj = new LDAPPartialObject(singleton ? null : getObjectId(rootDir, dn));
                    obj.load(dn, sr.getAttributes(), stored);
                    result.add(obj);
                }
            } finally {
                results.close();
            }
        } catch (NameNotFoundException e) {
            // No container, so no objects.
            logger.debug("LDAP store root " + rootDir + " not found");
        } catch (NamingException e) {
            throw new DataLayerException("Search under " + rootDir + " failed", e);
        }
        return result;
    }

    private Set<AttrDefn<?>> storedWithClass(Collection<AttrDefn<?>> wanted) {
        Set<AttrDefn<?>> stored = DALUtils.getStoredAttrDefns(wanted);
        stored.add(OBJECT_CLASS);
        if (properties.contains(LDAPObjectStoreProperty.USE_CATEGORY_FILTER)) {
            stored.add(OBJECT_CATEGORY);
        }
        return stored;
    }

    private static String[] ldapNames(Collection<AttrDefn<?>> stored) {
        Set<String> names = new LinkedHashSet<String>();
        for (AttrDefn<?> defn : stored) {
            LDAPAttrDefn<?> ldap = LDAPAttrDefn.of(defn);
            if (ldap != null) {
                names.add(ldap.getLdapName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * An object of the store: an LDAP entry and the values read from or set on it.
     */
    protected class LDAPPartialObject extends AbstractDALPartialObject {

        protected LDAPPartialObject(String objectId) {
            super(objectId);
        }

        private String dn() {
            return getDN(objectId);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private void load(String dn, Attributes entry, Collection<AttrDefn<?>> stored) throws NamingException {
            for (AttrDefn<?> defn : stored) {
                LDAPAttrDefn ldap = LDAPAttrDefn.of(defn);
                if (ldap == null) {
                    continue;
                }
                Attribute attr = entry.get(ldap.getLdapName());
                Object value;
                if (attr == null && DISTINGUISHED_NAME.equalsIgnoreCase(ldap.getLdapName())) {
                    value = dn;
                } else {
                    value = ldap.getTransform().fromLdap(attr);
                }
                attrs.put(defn, value == null ? ldap.getDefaultValue() : value);
                changed.remove(defn);
            }
        }

        /**
         * Reads the given attributes (every attribute of the store for null) from the entry.
         *
         * @throws ObjectNotFound when there is no entry
         */
        @Override
        public void read(Collection<AttrDefn<?>> attrDefnsToRead) {
            Set<AttrDefn<?>> stored = storedWithClass(attrDefnsToRead == null ? attrDefns : attrDefnsToRead);
            String dn = dn();
            try {
                Attributes entry = ldapContext.getAttributes(dn, ldapNames(stored));
                load(dn, entry, stored);
            } catch (NameNotFoundException e) {
                throw new ObjectNotFound("No entry " + dn, e);
            } catch (NamingException e) {
                throw new DataLayerException("Read of " + dn + " failed", e);
            }
        }

        /**
         * Creates the entry, with the store's object classes and the attributes set.
         *
         * @throws DataLayerException when it exists already or cannot be created
         */
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void create() {
            String dn = dn();
            Attributes entry = new BasicAttributes(true);
            if (!objectClasses.isEmpty()) {
                Attribute classes = new javax.naming.directory.BasicAttribute("objectClass");
                classes.add("top");
                for (String cls : objectClasses) {
                    classes.add(cls);
                }
                entry.put(classes);
            }
            for (AttrDefn<?> defn : attrs.keySet()) {
                LDAPAttrDefn ldap = LDAPAttrDefn.of(defn);
                Object value = attrs.get(defn);
                if (ldap == null || value == null || defn == OBJECT_CLASS) {
                    continue;
                }
                Attribute attr = ldap.getTransform().toLdap(ldap.getLdapName(), value);
                if (attr.size() > 0) {
                    entry.put(attr);
                }
            }
            try {
                ldapContext.createSubcontext(dn, entry).close();
                changed.clear();
            } catch (NameAlreadyBoundException e) {
                throw new DataLayerException("Entry " + dn + " already exists", e);
            } catch (NamingException e) {
                throw new DataLayerException("Creation of " + dn + " failed", e);
            }
        }

        /**
         * Writes the attributes set or removed since the last read or write; a null or empty value
         * removes the LDAP attribute.
         *
         * @throws ObjectNotFound when there is no entry
         */
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void write() {
            List<ModificationItem> mods = new ArrayList<ModificationItem>();
            for (AttrDefn<?> defn : changed) {
                LDAPAttrDefn ldap = LDAPAttrDefn.of(defn);
                if (ldap == null) {
                    continue;
                }
                Object value = attrs.get(defn);
                mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ldap.getTransform().toLdap(ldap.getLdapName(), value)));
            }
            if (mods.isEmpty()) {
                return;
            }
            String dn = dn();
            try {
                ldapContext.modifyAttributes(dn, mods.toArray(new ModificationItem[0]));
                changed.clear();
            } catch (NameNotFoundException e) {
                throw new ObjectNotFound("No entry " + dn, e);
            } catch (NamingException e) {
                throw new DataLayerException("Update of " + dn + " failed", e);
            }
        }

        /**
         * @throws ObjectNotFound when there is no entry
         */
        @Override
        public void delete() {
            String dn = dn();
            try {
                ldapContext.getAttributes(dn, new String[] { "objectClass" });
                ldapContext.destroySubcontext(dn);
            } catch (NameNotFoundException e) {
                throw new ObjectNotFound("No entry " + dn, e);
            } catch (NamingException e) {
                throw new DataLayerException("Deletion of " + dn + " failed", e);
            }
        }
    }
}
