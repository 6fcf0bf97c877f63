/*
 * Checks that StartProcessRequest.getXmlString writes each path from setFilePaths as its own VALUE
 * element inside APPCUSTOMIZEDPARAMS, in list order.
 */
package com.solbevo.vdi.agent.vadc.request;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartProcessRequestTest {

    @Test
    void filePathsReplaceThePlaceholder() {
        StartProcessRequest request = new StartProcessRequest();
        request.sessionid = "s1";
        request.userdn = "cn=user";
        request.setFilePaths(List.of("C:\\a.txt", "C:\\b.txt"));
        String xml = request.getXmlString();
        // The doubled backslashes are Java escapes; the XML holds single ones.
        assertTrue(xml.contains("<APPCUSTOMIZEDPARAMS><VALUE>C:\\a.txt</VALUE><VALUE>C:\\b.txt</VALUE></APPCUSTOMIZEDPARAMS>"), xml);
    }
}
