package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.ldapcontextpool.IconUtil;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.LdapContext;

/**
 * Icon look-ups in the global LDAP, where the icons of global application entitlements are kept.
 */
public class GlobalIconUtil extends IconUtil {

    private static final GlobalIconUtil globalInstance = new GlobalIconUtil();

    protected GlobalIconUtil() {
    }

    public static GlobalIconUtil getInstance() {
        return globalInstance;
    }

    @Override
    protected LdapContext getLdapContext() throws ServiceUnavailableException, NamingException {
        return lcm.getGlobalLdapContext();
    }
}
