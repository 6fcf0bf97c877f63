/*
 * Searches the Active Directory domain of the shared in-memory directory for users and groups, and
 * checks how a search base is escaped. Before any test, startDirectory points the shared state at
 * this directory and adds a distribution group that the search must leave out.
 */
package com.solbevo.vdi.adamwrapper.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectoryQueryManagerTest {

    private static final String USERS = "cn=Users," + AdamTestSupport.DOMAIN_BASE;

    @BeforeAll
    static void startDirectory() throws Exception {
        // start() points the shared WinAuth queue, properties and pooled contexts back at this
        // directory.
        AdamTestSupport.start();
        // The shipped domain holds the users alice and admin and the security group Desktop Administrators.
        AdamTestSupport.addDomainEntry("dn: cn=Mailing," + USERS, "objectClass: group", "objectCategory: group",
                "cn: Mailing", "sAMAccountName: Mailing", "groupType: 2",
                "objectSid: " + AdamTestSupport.DOMAIN_SID + "-1202", "distinguishedName: cn=Mailing," + USERS);
    }

    @Test
    void usersAndGroupsOfADomainAreFound() throws Exception {
        DirectoryQueryParams query = new DirectoryQueryParams();
        query.setMatchUsers(true);
        query.setMatchGroups(true);
        // The DNS form of DOMAIN_BASE, dc=corp,dc=example,dc=com.
        query.setLocation("corp.example.com");
        List<SecurityPrincipal> found = new ArrayList<>();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            // QueryDirectory adds matches to found; the test expects a return of false.
            assertFalse(DirectoryQueryManager.Factory.getInstance().QueryDirectory(query, found, ctx));
        }
        // The distribution group is no entitlement target and is left out.
        assertEquals(3, found.size());
        // The three are alice, admin and Desktop Administrators; orElseThrow fails the test if
        // alice is missing.
        SecurityPrincipal alice = found.stream().filter(p -> "alice".equals(p.getLoginName())).findFirst().orElseThrow();
        assertFalse(alice.isGroup());
        assertEquals("corp.example.com", alice.getDomain());
        assertTrue(found.stream().anyMatch(p -> p.isGroup() && "Desktop Administrators".equals(p.getLoginName())));
    }

    @Test
    void searchBaseKeepsNonAsciiLetters() {
        // The slash becomes \2f while ü passes through unchanged.
        assertEquals("OU=B\u00fcro\\2fEast", BaseADImpl.escapeLDAPURLSearchBase("OU=B\u00fcro/East"));
    }
}
