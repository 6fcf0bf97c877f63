/*
 * Asks CertLogonUtils for an EC logon context with key length 256, SHA256 and a template name,
 * then checks that it returns a request string and that the object list contains no null entry.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class CertLogonUtilsTest {

    @Test
    void ecLogonContextGivesARequestAndNoEmptyObjects() throws Exception {
        CertLogonUtils utils = CertLogonUtils.getInstance();
        String csr = utils.CreateLogonContext(7001, "cn=ec-user,dc=example,dc=int",
                Map.of("KEYLENGTH", "256", "ALGORITHMNAME", "SHA256", "TEMPLATENAME", "user"));
        assertNotNull(csr);
        // the certificate is not issued yet
        assertFalse(utils.getAllObjects(true).contains(null));
    }
}
