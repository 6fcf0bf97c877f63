/*
 * Uses two CertLdapHandler objects on the same config against one in-memory directory: a writer
 * and a reader, so every value the reader sees has gone through the directory. The directory is
 * seeded with the certificates container and three server entries: the local server, cs2, and the
 * security server ss1. The steps depend on their order: the node must be written before any id can
 * be read, and cs2's parameters are added by hand to turn the comparison from false to true.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.unboundid.ldap.sdk.Entry;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Shared credentials in the directory: a connection server publishes the certificate data and
 * parameters on the cluster's certificate node (created on the first write), another server reads
 * the current certificate from there, the servers' own records are compared (security servers
 * left out), and a rekey request is cleared and set while the other parameters stay.
 */
class SharedCredentialsJobTest {

    @Test
    @Timeout(60)
    void certificateIsSharedThroughTheDirectory() throws Exception {
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            String servers = "ou=Server,ou=Properties," + InMemoryLdap.LOCAL;
            ldap.server().add("dn: OU=Certificates,OU=Global,OU=Properties," + InMemoryLdap.LOCAL,
                    "objectClass: organizationalUnit");
            // The local entry is named by Util.determineServerName, so updateServerCertParams
            // writes to this entry.
            ldap.server().add("dn: cn=" + Util.determineServerName() + "," + servers, "objectClass: pae-VDMProperties");
            ldap.server().add("dn: cn=cs2," + servers, "objectClass: pae-VDMProperties");
            // ss1 is marked as a security server and never gets certificate parameters, yet the
            // comparison below still ends true.
            ldap.server().add("dn: cn=ss1," + servers, "objectClass: pae-VDMProperties", "pae-VDMSecurityServer: 1");
            CertLdapConfig config = AdminSamlSigningCertHandler.LDAP_CONFIG;
            // The certificate node's DN is the config's targetRdn placed under the directory root.
            String nodeDn = config.targetRdn() + "," + InMemoryLdap.LOCAL;

            CertLdapHandler writer = new CertLdapHandler(config);
            // No node exists before the first write, so there is no current id.
            assertNull(writer.getCurrentCertId());
            CertificateId id = new CertificateId("CN=cluster.test", "4660");
            // This first write creates the node, holding the data bytes plus parameters for rekey
            // node cs2 and lifetime 24.
            writer.updateCertDataAndParams(new CertificateData.CertificateDataBuilder("guid-1")
                    .certificates(new byte[] {1, 2, 3}).certificateId(id).rekeyNode("cs2").certLifetime(24).build());
            assertArrayEquals(new byte[] {1, 2, 3}, ldap.server().getEntry(nodeDn).getAttributeValueBytes(config.attrData()));
            CertLdapHandler reader = new CertLdapHandler(config);
            assertEquals(id, reader.getCurrentCertId());

            writer.updateServerCertParams(id);
            assertEquals(id, writer.getServerCertId());
            // The local server now has the id but cs2 has none, so the result is (false, null).
            assertEquals(Pair.of(false, null), reader.checkAllServersHaveSameCertId());
            // cs2 gets two "key=value" parameters: id 4660 and the id's issuer string. These match
            // what the local server holds.
            ldap.server().modify("dn: cn=cs2," + servers, "changetype: modify", "add: " + config.serverParamsAttr(),
                    config.serverParamsAttr() + ": " + config.serverCertIdKey() + "=4660",
                    config.serverParamsAttr() + ": " + config.serverCertIssuerKey() + "=" + id.issuerAsString());
            // All servers other than the security server now match, so the result is (true, id).
            assertEquals(Pair.of(true, id), reader.checkAllServersHaveSameCertId());

            reader.removeRekey();
            Entry node = ldap.server().getEntry(nodeDn);
            // removeRekey deletes only the rekey value; the certLifetime parameter stays.
            assertFalse(List.of(node.getAttributeValues(config.attrParams())).contains("rekey=cs2"));
            assertTrue(node.hasAttributeValue(config.attrParams(), "certLifetime=24"));
            reader.triggerRekey("cs3");
            assertTrue(ldap.server().getEntry(nodeDn).hasAttributeValue(config.attrParams(), "rekey=cs3"));
            // The rekey changes leave the certificate id on the node unchanged.
            assertEquals(id, writer.getCurrentCertId());
        }
    }
}
