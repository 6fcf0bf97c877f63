package com.solbevo.computer.ldap.ubid;

import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccountStatus;
import com.solbevo.computer.ldap.LdapConnection;
import com.solbevo.computer.ldap.LdapCreateEntryRequest;
import com.solbevo.computer.ldap.LdapException;
import com.solbevo.computer.ldap.LdapModifyEntryRequest;
import com.solbevo.computer.ldap.LdapSearchFilter;
import com.solbevo.computer.ldap.LdapSearchResult;
import com.solbevo.computer.ldap.LdapSearchResultEntry;
import com.solbevo.computer.ldap.LdapSearchResultEntryVisitor;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import org.apache.commons.lang3.StringUtils;

/**
 * A bound UnboundID connection to one domain controller. A blank search base means the domain's
 * naming context. Closing hands the connection back to the pool unless it was marked for
 * discard.
 */
public class UbidLdapConnection extends LdapConnection {

    static final int DEFAULT_PAGE_SIZE = 1000;

    private final LDAPConnection connection;
    private final AdDomain domain;
    private final AdDomainAccountStatus domainAccount;
    private final UbidLdapConnectionPool pool;
    private boolean cudPerformed;

    UbidLdapConnection(LDAPConnection connection, AdDomain domain, AdDomainAccountStatus domainAccount,
            UbidLdapConnectionPool pool) {
        this.connection = connection;
        this.domain = domain;
        this.domainAccount = domainAccount;
        this.pool = pool;
    }

    LDAPConnection getLdapConnection() {
        return connection;
    }

    AdDomain getDomain() {
        return domain;
    }

    private String base(String base) {
        return StringUtils.isBlank(base) ? domain.getContext() : base;
    }

    /**
     * Maps a failed operation to the LdapException type that tells the retry logic what to do.
     */
    static LdapException toLdapException(String dn, LDAPException e) {
        ResultCode rc = e.getResultCode();
        String msg = dn + ": " + e.getMessage();
        if (rc == ResultCode.NO_SUCH_OBJECT) {
            return new LdapException.LdapEntryNotFoundException(dn, e);
        } else if (rc == ResultCode.ENTRY_ALREADY_EXISTS) {
            return new LdapException.LdapEntryAlreadyExistsException(dn, e.getMessage(), e);
        } else if (rc == ResultCode.INVALID_CREDENTIALS) {
            return new LdapException.LdapAuthException(msg, e);
        } else if (rc == ResultCode.SERVER_DOWN || rc == ResultCode.CONNECT_ERROR || rc == ResultCode.TIMEOUT) {
            return new LdapException.LdapConnectionException(msg, e);
        } else if (rc == ResultCode.CONSTRAINT_VIOLATION) {
            return new LdapException.LdapConstraintViolationException(msg, e);
        } else if (rc == ResultCode.INSUFFICIENT_ACCESS_RIGHTS) {
            return new LdapException.LdapInsufficientAccessRightsException(msg, e);
        } else if (rc == ResultCode.BUSY || rc == ResultCode.UNAVAILABLE) {
            return new LdapException.LdapBusyException(msg, e);
        }
        return new LdapException(msg, e);
    }

    @Override
    public LdapSearchResult search(String base, String[] attrs, LdapSearchFilter filter, Object... filterArgs)
            throws LdapException {
        return searchByPagedControl(base, attrs, filter, DEFAULT_PAGE_SIZE, filterArgs);
    }

    @Override
    public LdapSearchResult searchByPagedControl(String base, String[] attrs, LdapSearchFilter filter, int pageSize,
            Object... filterArgs) throws LdapException {
        UbidLdapSearchResult result = new UbidLdapSearchResult();
        searchPaged(entry -> result.add(entry), base(base), SearchScope.SUB, attrs, filter.format(filterArgs), pageSize);
        return result;
    }

    @Override
    public void searchPaged(LdapSearchResultEntryVisitor visitor, String base, String[] attrs, LdapSearchFilter filter,
            Object... filterArgs) throws LdapException {
        searchPaged(entry -> visitor.visit(UbidLdapSearchResult.toResultEntry(entry)), base(base), SearchScope.SUB, attrs,
                filter.format(filterArgs), DEFAULT_PAGE_SIZE);
    }

    interface EntryHandler {
        void handle(SearchResultEntry entry);
    }

    private void searchPaged(EntryHandler handler, String base, SearchScope scope, String[] attrs, String filter,
            int pageSize) throws LdapException {
        try {
            ASN1OctetString cookie = null;
            do {
                SearchRequest request = new SearchRequest(base, scope, filter, attrs == null ? new String[0] : attrs);
                request.addControl(new SimplePagedResultsControl(pageSize, cookie));
                SearchResult result = connection.search(request);
                result.getSearchEntries().forEach(handler::handle);
                SimplePagedResultsControl response = SimplePagedResultsControl.get(result);
                cookie = response == null ? null : response.getCookie();
            } while (cookie != null && cookie.getValueLength() > 0);
        } catch (LDAPException e) {
            throw toLdapException(base, e);
        }
    }

    /**
     * Reads the base entry only; a blank base reads the root DSE.
     */
    @Override
    public LdapSearchResult searchBase(String base, String[] attrs, LdapSearchFilter filter, Object... filterArgs)
            throws LdapException {
        UbidLdapSearchResult result = new UbidLdapSearchResult();
        try {
            SearchResult sr = connection.search(new SearchRequest(StringUtils.defaultString(base), SearchScope.BASE,
                    filter.format(filterArgs), attrs == null ? new String[0] : attrs));
            sr.getSearchEntries().forEach(result::add);
        } catch (LDAPException e) {
            throw toLdapException(base, e);
        }
        return result;
    }

    @Override
    public LdapSearchResultEntry getEntry(String dn) throws LdapException {
        try {
            SearchResultEntry entry = connection.getEntry(dn);
            if (entry == null) {
                throw new LdapException.LdapEntryNotFoundException(dn);
            }
            return UbidLdapSearchResult.toResultEntry(entry);
        } catch (LDAPException e) {
            throw toLdapException(dn, e);
        }
    }

    @Override
    public boolean entryExists(String dn) throws LdapException {
        try {
            getEntry(dn);
            return true;
        } catch (LdapException.LdapEntryNotFoundException e) {
            return false;
        }
    }

    @Override
    public void ensureEntryExists(String dn) throws LdapException {
        getEntry(dn);
    }

    @Override
    public void createEntry(LdapCreateEntryRequest request) throws LdapException {
        try {
            connection.add(new AddRequest(request.getDn(), ((UbidLdapCreateEntryRequest) request).getAttributes()));
            cudPerformed = true;
        } catch (LDAPException e) {
            throw toLdapException(request.getDn(), e);
        }
    }

    @Override
    public void deleteEntry(String dn) throws LdapException {
        try {
            connection.delete(dn);
            cudPerformed = true;
        } catch (LDAPException e) {
            throw toLdapException(dn, e);
        }
    }

    @Override
    public void modifyEntry(LdapModifyEntryRequest request) throws LdapException {
        try {
            connection.modify(new ModifyRequest(request.getDn(), ((UbidLdapModifyEntryRequest) request).getModifications()));
            cudPerformed = true;
        } catch (LDAPException e) {
            throw toLdapException(request.getDn(), e);
        }
    }

    /**
     * Keeps the entry's RDN and puts it under the new parent.
     */
    @Override
    public void moveEntry(String dn, String newParentDn) throws LdapException {
        try {
            String rdn = new DN(dn).getRDNString();
            connection.modifyDN(new ModifyDNRequest(dn, rdn, true, newParentDn));
            cudPerformed = true;
        } catch (LDAPException e) {
            throw toLdapException(dn, e);
        }
    }

    @Override
    public String getConnectedAdController() {
        return connection.getConnectedAddress() + ":" + connection.getConnectedPort();
    }

    @Override
    public String getDomainSuffix() {
        return domain.getSuffix();
    }

    @Override
    public int getNumJoinAccounts() {
        return domain.getJoinAccounts().size();
    }

    @Override
    public AdDomainAccountStatus getDomainAccount() {
        return domainAccount;
    }

    @Override
    public String getConfigurationNameContext() throws LdapException {
        LdapSearchResult root = searchBase(SEARCH_BASE_ROOT, new String[] {CONFIGURATION_NAMING_CONTEXT},
                LdapSearchFilter.ALL);
        if (root.getSize() == 0) {
            throw new LdapException.LdapEntryNotFoundException("rootDSE");
        }
        LdapSearchResultEntry entry = root.getEntries().get(0);
        if (!entry.getAttributes().containsKey(CONFIGURATION_NAMING_CONTEXT)) {
            throw new LdapException.LdapEntryNotFoundException("rootDSE", CONFIGURATION_NAMING_CONTEXT);
        }
        return entry.getAttributes().get(CONFIGURATION_NAMING_CONTEXT).getValue();
    }

    @Override
    public void close() {
        if (markForDiscard || pool == null) {
            connection.close();
        } else {
            cudPerformed = false;
            pool.release(this);
        }
    }

    @Override
    public boolean hasPerformedCudOperation() {
        return cudPerformed;
    }
}
