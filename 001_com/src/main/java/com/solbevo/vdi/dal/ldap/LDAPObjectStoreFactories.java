/*
 * Maps object identifiers to LDAP distinguished names and back, and builds object stores rooted
 * under a local or global application partition. Each factory combines a Store, which supplies the
 * base DN and the LDAP context, with a relative root, search scope, object classes and store
 * properties. createObjectStore passes that configuration into an LDAPObjectStore whose DN and id
 * lookups call back into the factory. The three concrete factories differ in scope and naming: one
 * level with a naming attribute, a whole subtree with DN-relative ids, or a single fixed entry.
 */
package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.dal.AbstractDALObjectStoreFactory;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * ObjectStores live underneath a root
 *
 */
public class LDAPObjectStoreFactories {
    private static final Logger logger = Logger.getLogger(LDAPObjectStoreFactories.class);

    private LDAPObjectStoreFactories() {
    }

    /**
     * Selects which partition a factory's entries live under; the base DN is resolved on every
     * call, not cached.
     */
    public enum Store {
        LOCAL, GLOBAL;

        protected String getBaseDn() {
            switch (this) {
                case LOCAL:
                    // A system property, when set, takes precedence over the partition reported by
                    // LdapPartitionUtil.
                    return System.getProperty("ADAM_ROOT_DN", LdapPartitionUtil.getInstance().getApplicationPartition());
                case GLOBAL:
                    return System.getProperty("ADAM_GLOBAL_ROOT_DN", LdapPartitionUtil.getInstance().getGlobalApplicationPartition());
                default:
                    throw new IllegalStateException("Unknown store: " + this);
            }
        }

        protected LdapContext getLDAPContext(DALContext context) {
            return context.getLdapContext();
        }

    }

    /**
     * Returns the value of the first RDN, or the whole input when it cannot find one. For example
     * "cn=pool1,ou=Pools,dc=x" gives "pool1", while "pool1" comes back unchanged.
     */
    public static String getCommonName(String s) {
        final String objectId;
        final int posEquals = s.indexOf("=");
        final int posComma = s.indexOf(",");
        // An '=' at position 0 or a comma before the first '=' fails this test, so the input is
        // returned as is.
        if (posEquals > 0 && posComma > posEquals) {
            objectId = s.substring(posEquals + 1, posComma);
        } else {
            objectId = s;
        }
        return objectId;
    }

    /**
     * Holds the per-entity-type settings shared by every store it creates. Subclasses only decide
     * how ids and DNs convert.
     */
    public static abstract class LDAPObjectStoreFactory extends AbstractDALObjectStoreFactory {
        private final Store store;
        protected final String relativeRootDir;
        private final boolean singleton;
        private final int scope;
        private final List<String> objectClasses;
        private final LDAPObjectStore.LDAPObjectStoreProperty[] properties;

        private LDAPObjectStoreFactory(final Store store, final String relativeRootDir, final boolean singleton,
                                       final int scope, final List<String> objectClasses,
                                       final LDAPObjectStore.LDAPObjectStoreProperty... properties) {
            // A null store is not rejected; it is logged and replaced by LOCAL so getRootDir and
            // createObjectStore still have a partition.
            if (store == null) {
                logger.error("Store supplied in the constructor is null.  Using Local Store.");
                this.store = Store.LOCAL;
            } else {
                this.store = store;
            }
            this.relativeRootDir = relativeRootDir;
            this.singleton = singleton;
            this.scope = scope;
            this.objectClasses = objectClasses;
            this.properties = properties;
        }

        public abstract String getObjectId(final String dn);

        public abstract String getDN(final String objectId);

        public String getRootDir() {
            // Example: relativeRootDir "ou=Pools" under base "dc=local" gives "ou=Pools,dc=local".
            return relativeRootDir + "," + store.getBaseDn();
        }

        @Override
        public DALObjectStore createObjectStore(final DALContext context, final Collection<AttrDefn<?>> attrDefns) {

            LDAPObjectStoreFactory fsp = null;

            // The foreign security principal factory is taken from the same partition as this
            // factory's store.
            switch (store) {
                case LOCAL:
                    fsp = LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL;
                    break;
                case GLOBAL:
                    fsp = GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL;
                    break;
                default:
                    break;
            }


            // The anonymous store delegates DN and id conversion back to this factory; the rootDir
            // argument is ignored because the factory computes its own root.
            return new LDAPObjectStore(store.getLDAPContext(context), attrDefns, singleton, scope, this, objectClasses,
                    fsp, properties) {

                @Override
                public String getDN(final String objectId) {
                    return LDAPObjectStoreFactory.this.getDN(objectId);
                }

                @Override
                public String getObjectId(final String rootDir, final String dn) {
                    return LDAPObjectStoreFactory.this.getObjectId(dn);
                }
            };
        }

        public boolean isInstance(final DALObjectStore.DALPartialObject object) {
            // With USE_CATEGORY_FILTER among the properties, membership is tested by category;
            // otherwise by object class.
            if (Arrays.asList(properties).contains(LDAPObjectStore.LDAPObjectStoreProperty.USE_CATEGORY_FILTER)) {
                return LDAPObjectStore.isInstanceByCategory(object, objectClasses);
            } else {
                return LDAPObjectStore.isInstanceByObjectClass(object, objectClasses);
            }
        }

    }

    public static class SimpleLDAPObjectStoreFactory extends LDAPObjectStoreFactory {

        private final String attributeName;

        /**
         * Uses "CN" as the naming attribute, one-level search and non-singleton stores.
         */
        public SimpleLDAPObjectStoreFactory(final Store store, final String relativeRootDir,
                                            final List<String> objectClasses,
                                            final LDAPObjectStore.LDAPObjectStoreProperty... properties) {
            super(store, relativeRootDir, false, SearchControls.ONELEVEL_SCOPE, objectClasses, properties);
            this.attributeName = "CN";
            }

        public SimpleLDAPObjectStoreFactory(final Store store, final String relativeRootDir,
                                            final List<String> objectClasses, final String attributeName,
                                            final LDAPObjectStore.LDAPObjectStoreProperty... properties) {
            super(store, relativeRootDir, false, SearchControls.ONELEVEL_SCOPE, objectClasses, properties);
            this.attributeName = attributeName;
        }

        @Override
        public String getDN(final String objectId) {
            // Example: attributeName "CN", id "p1", root "ou=Pools,dc=local" gives
            // "CN=p1,ou=Pools,dc=local".
            return attributeName + "=" + objectId + "," + getRootDir();
        }

        @Override
        public String getObjectId(final String dn) {
            // Takes the first RDN's value whatever the attribute is called, so it reverses getDN
            // for any naming attribute.
            return getCommonName(dn);

        }

    }

    /**
     * Searches the whole subtree; an object id is the part of the DN above the root, so it may
     * span several RDNs.
     */
    public static class SubTreeLDAPObjectStoreFactory extends LDAPObjectStoreFactory {

        public SubTreeLDAPObjectStoreFactory(final Store store, final String relativeRootDir, final List<String> objectClasses) {
            super(store, relativeRootDir, false, SearchControls.SUBTREE_SCOPE, objectClasses);
        }

        @Override
        public String getDN(final String objectId) {
            return objectId + "," + getRootDir();
        }

        @Override
        public String getObjectId(final String dn) {
            // The comparison ignores case, and the result is lowercased. Example:
            // "CN=A,OU=B,ou=Pools,dc=local" gives "cn=a,ou=b". If the root is not found, the whole
            // lowercased DN is returned.
            return StringUtils.substringBefore(dn.toLowerCase(), "," + getRootDir().toLowerCase());
        }
    }

    /**
     * Models one fixed entry: object scope, the root itself is the entry, and ids are not used.
     */
    public static class SingletonLDAPObjectStoreFactory extends LDAPObjectStoreFactory {
        public SingletonLDAPObjectStoreFactory(final Store store, final String relativeRootDir,
                                               final List<String> objectClasses) {
            super(store, relativeRootDir, true, SearchControls.OBJECT_SCOPE, objectClasses);
        }

        @Override
        public String getDN(final String objectId) {
            // Every id maps to the same DN, the root.
            return getRootDir();
        }

        @Override
        public String getObjectId(final String dn) {
            return null;
        }

    }

}
