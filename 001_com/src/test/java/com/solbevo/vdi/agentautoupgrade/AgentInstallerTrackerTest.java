/*
 * Adds installer entries under a test OU of an in-memory LDAP, each with XML metadata giving a
 * type and a version. It then checks that fetchAgentInstallerAttributesFromLdap fills the map with
 * a single entry for each type, the newest one, with its version split into version and build.
 */
package com.solbevo.vdi.agentautoupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The installers registered in the directory, reduced to the newest of each agent type.
 */
class AgentInstallerTrackerTest {

    @Test
    void keepsTheNewestInstallerOfEachType() throws Exception {
        // The in-memory server is closed when the block ends, even after a failed assertion.
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            String servers = "ou=Servers," + InMemoryLdap.LOCAL;
            String installers = "ou=AgentInstallers," + servers;
            // The two parent OUs have to exist before any installer entry can be added beneath
            // them.
            ldap.server().add("dn: " + servers, "objectClass: organizationalUnit");
            ldap.server().add("dn: " + installers, "objectClass: organizationalUnit");
            // The expected winner 8.12.0 beats 8.9.0, which a plain string comparison would not
            // give. Between 8.12.0-50 and 8.12.0-40 the build decides. The unparsable DEM version
            // loses to 2.1-7, and the type with an empty version gets no entry, hence a size of 2.
            String[][] entries = {
                {"a", "Horizon-Enterprise-Agent", "8.9.0-100"},
                {"b", "Horizon-Enterprise-Agent", "8.12.0-50"},
                {"c", "Horizon-Enterprise-Agent", "8.12.0-40"},
                {"d", "DEM-Agent", "2.1-7"},
                {"e", "DEM-Agent", "not-a-version"},
                {"f", "App-Volumes-Agent", ""}};
            for (String[] e : entries) {
                ldap.server().add("dn: cn=" + e[0] + "," + installers, "objectClass: pae-AgentInstaller",
                        "pae-Metadata: <INSTALLER><TYPE>" + e[1] + "</TYPE><VERSION>" + e[2] + "</VERSION></INSTALLER>");
            }
            Map<String, AgentAutoUpgradeInstallerTrackerEntity> newest = new HashMap<>();
            AgentAutoUpgradeInstallerTrackerHelper.getInstance().fetchAgentInstallerAttributesFromLdap(newest);

            // For example, "8.12.0-50" is split at '-' into version "8.12.0" and build "50".
            assertEquals(2, newest.size());
            assertEquals("8.12.0", newest.get("Horizon-Enterprise-Agent").getVersion());
            assertEquals("50", newest.get("Horizon-Enterprise-Agent").getBuild());
            assertEquals("2.1", newest.get("DEM-Agent").getVersion());
        }
    }
}
