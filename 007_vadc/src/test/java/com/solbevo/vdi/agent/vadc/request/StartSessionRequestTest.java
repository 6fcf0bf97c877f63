/*
 * Checks that StartSessionRequest.getXmlString, for an APPLICATION session, writes each path from
 * setAppFilePaths as a VALUE element inside APPCUSTOMIZEDPARAMS.
 */
package com.solbevo.vdi.agent.vadc.request;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartSessionRequestTest {

    @Test
    void applicationFilePathsReplaceThePlaceholder() {
        StartSessionRequest request = new StartSessionRequest();
        request.connectionid = "c1";
        request.userdn = "cn=user";
        request.username = "user";
        request.sessiontype = "APPLICATION";
        request.setAppFilePaths(List.of("C:\\a.txt"));
        String xml = request.getXmlString();
        // With one path the element holds exactly one VALUE; the doubled backslash is a Java
        // escape.
        assertTrue(xml.contains("<APPCUSTOMIZEDPARAMS><VALUE>C:\\a.txt</VALUE></APPCUSTOMIZEDPARAMS>"), xml);
    }
}
