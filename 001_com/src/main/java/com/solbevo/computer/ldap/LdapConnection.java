/*
 * Abstract, closeable connection to a directory domain. It offers searches, entry create, read,
 * update, delete and move, plus domain facts such as the connected controller. The final search
 * and searchBase overloads forward to their abstract forms with RETURN_ALL_ATTRS, so
 * implementations handle only the variants that take an attribute list. Being AutoCloseable, it
 * suits try-with-resources; once markForDiscard is set, it stays set for the object's life.
 */
package com.solbevo.computer.ldap;

import com.jaldetro.directory.model.AdDomainAccountStatus;

public abstract class LdapConnection implements AutoCloseable {
    public static final String SEARCH_BASE_ROOT = "";
    public static final String CONFIGURATION_NAMING_CONTEXT = "configurationNamingContext";

    /**
     * Null, the value these overloads pass to mean that every attribute is returned.
     */
    public static final String[] RETURN_ALL_ATTRS = null;
    /**
     * Requests only objectClass, keeping each returned entry small.
     */
    public static final String[] RETURN_MINIMUM_ATTRS = {AttributeDef.objectClass.name()};

    protected boolean markForDiscard = false;

    public final LdapSearchResult search(String base, LdapSearchFilter filter,
                                         Object... filterArgs) throws LdapException {
        return this.search(base, RETURN_ALL_ATTRS, filter, filterArgs);
    }

    /**
     * Implementations must accept RETURN_ALL_ATTRS, which is null, for attrs, since both final
     * overloads pass it.
     */
    public abstract LdapSearchResult search(String base, String[] attrs, LdapSearchFilter filter,
                                            Object... filterArgs) throws LdapException;

    public final LdapSearchResult searchBase(String base, LdapSearchFilter filter,
                                             Object... filterArgs) throws LdapException {
        return this.searchBase(base, RETURN_ALL_ATTRS, filter, filterArgs);
    }

    public abstract LdapSearchResult searchByPagedControl(String base, String[] attrs, LdapSearchFilter filter,
                                                          int pageSize, Object... filterArgs) throws LdapException;

    public abstract LdapSearchResult searchBase(String base, String[] attrs, LdapSearchFilter filter, Object... filterArgs) throws LdapException;

    /**
     * Hands each found entry to visitor instead of gathering them into an LdapSearchResult.
     */
    public abstract void searchPaged(LdapSearchResultEntryVisitor visitor, String base, String[] attrs,
                                     LdapSearchFilter filter, Object... filterArgs) throws LdapException;

    public abstract LdapSearchResultEntry getEntry(String dn) throws LdapException;

    public abstract boolean entryExists(String dn) throws LdapException;

    public abstract void ensureEntryExists(String dn) throws LdapException;

    public abstract void createEntry(LdapCreateEntryRequest request) throws LdapException;

    public abstract void deleteEntry(String dn) throws LdapException;

    public abstract void modifyEntry(LdapModifyEntryRequest request) throws LdapException;

    public abstract void moveEntry(String dn, String newParentDn) throws LdapException;

    public abstract String getConnectedAdController();

    public abstract String getDomainSuffix();

    public abstract int getNumJoinAccounts();

    public abstract AdDomainAccountStatus getDomainAccount();

    public abstract String getConfigurationNameContext() throws LdapException;

    @Override
    public abstract void close();

    public abstract boolean hasPerformedCudOperation();

    /**
     * Only markForDiscard sets this flag and nothing here clears it, so a marked connection stays
     * marked.
     */
    public boolean isMarkForDiscard() {
        return markForDiscard;
    }

    public void markForDiscard() {
        this.markForDiscard = true;
    }
}
