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
        AdamTestSupport.start();
        AdamTestSupport.addDomainEntry("dn: cn=Alice Smith," + USERS, "objectClass: user", "objectCategory: user",
                "cn: Alice Smith", "sAMAccountName: alice", "userPrincipalName: alice@corp.example.com",
                "objectSid: " + AdamTestSupport.DOMAIN_SID + "-1105", "distinguishedName: cn=Alice Smith," + USERS);
        AdamTestSupport.addDomainEntry("dn: cn=Sales," + USERS, "objectClass: group", "objectCategory: group",
                "cn: Sales", "sAMAccountName: Sales", "groupType: -2147483646",
                "objectSid: " + AdamTestSupport.DOMAIN_SID + "-1201", "distinguishedName: cn=Sales," + USERS);
        AdamTestSupport.addDomainEntry("dn: cn=Mailing," + USERS, "objectClass: group", "objectCategory: group",
                "cn: Mailing", "sAMAccountName: Mailing", "groupType: 2",
                "objectSid: " + AdamTestSupport.DOMAIN_SID + "-1202", "distinguishedName: cn=Mailing," + USERS);
    }

    @Test
    void usersAndGroupsOfADomainAreFound() throws Exception {
        DirectoryQueryParams query = new DirectoryQueryParams();
        query.setMatchUsers(true);
        query.setMatchGroups(true);
        query.setLocation("corp.example.com");
        List<SecurityPrincipal> found = new ArrayList<>();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            assertFalse(DirectoryQueryManager.Factory.getInstance().QueryDirectory(query, found, ctx));
        }
        // The distribution group is no entitlement target and is left out.
        assertEquals(2, found.size());
        SecurityPrincipal alice = found.stream().filter(p -> !p.isGroup()).findFirst().orElseThrow();
        assertEquals("alice", alice.getLoginName());
        assertEquals("corp.example.com", alice.getDomain());
        assertTrue(found.stream().anyMatch(p -> p.isGroup() && "Sales".equals(p.getLoginName())));
    }
}
