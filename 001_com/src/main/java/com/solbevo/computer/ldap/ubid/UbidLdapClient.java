package com.solbevo.computer.ldap.ubid;

import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.util.ExceptionUtils;
import com.solbevo.computer.ldap.LdapClient;
import com.solbevo.computer.ldap.LdapConnection;
import com.solbevo.computer.ldap.LdapCreateEntryRequest;
import com.solbevo.computer.ldap.LdapException;
import com.solbevo.computer.ldap.LdapModifyEntryRequest;

/**
 * The LDAP client built on the UnboundID SDK, with connections bound as the domain's join
 * accounts.
 */
public class UbidLdapClient implements LdapClient {

    @Override
    public LdapConnection getConnection(AdDomain domain) throws LdapException {
        try {
            return UbidLdapConnectionPool.getInstance().getConnection(domain);
        } catch (LdapException e) {
            throw e;
        } catch (Exception e) {
            if (ExceptionUtils.findLoginException(e) != null) {
                throw new LdapException.LdapAuthException(domain.getNetbiosName(), e);
            }
            throw new LdapException.LdapConnectionException(domain.getNetbiosName(), e);
        }
    }

    @Override
    public LdapCreateEntryRequest getCreateEntryRequest(String dn) {
        return new UbidLdapCreateEntryRequest(dn);
    }

    @Override
    public LdapModifyEntryRequest getModifyEntryRequest(String dn) {
        return new UbidLdapModifyEntryRequest(dn);
    }
}
