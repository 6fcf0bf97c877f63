package com.solbevo.vdi.broker.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;

import org.junit.jupiter.api.Test;

/**
 * The certificate sign-in setting the filter reads from the directory at start.
 */
class CertificateAuthFilterTest {

    @Test
    void settingUnreadFromTheDirectoryIsTakenAsRequired() {
        System.setProperty("ldap-dn", "dc=vdi,dc=test|dc=vdiglobal,dc=test");
        // no directory connection can be had: the read fails
        LdapContextManager.getInstance();
        LdapContextManager.release();
        CertificateAuthFilter.certAuthRequirement = 0;

        new CertificateAuthFilter().init(null);

        assertEquals(2, CertificateAuthFilter.certAuthRequirement);
    }
}
