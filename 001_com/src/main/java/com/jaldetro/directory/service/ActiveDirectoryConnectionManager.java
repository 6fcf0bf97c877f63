package com.jaldetro.directory.service;

import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.pool.LdapContextPool;
import com.jaldetro.directory.util.ActiveDirectoryUtil;

import javax.naming.ldap.LdapContext;

/**
 * One service-account connection to a domain (searching from the domain's naming context), held
 * by one worker for many lookups and handed back to the pool on close.
 */
public class ActiveDirectoryConnectionManager implements AutoCloseable {

    private final AdDomain domain;
    private LdapContext context;

    private ActiveDirectoryConnectionManager(AdDomain domain, LdapContext context) {
        this.domain = domain;
        this.context = context;
    }

    public static ActiveDirectoryConnectionManager getInstance(AdDomain domain) throws Exception {
        return new ActiveDirectoryConnectionManager(domain,
                LdapContextPool.getInstance().getLdapConnection(domain, true, false));
    }

    public AdDomain getDomain() {
        return domain;
    }

    public LdapContext getContext() {
        return context;
    }

    @Override
    public void close() {
        ActiveDirectoryUtil.closeContext(context);
        context = null;
    }
}
