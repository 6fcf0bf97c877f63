/*
 * Checks that getUserAgentInfo still recognises the agent from the header when its second argument
 * is TRUE, but reports version 0 instead of the 75 written in the header.
 */
package com.solbevo.vdi.servercommon.commonobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UserAgentSupportTest {

    @Test
    void suppressedVersionIsNotReadFromTheHeader() {
        UserAgentSupport.UserAgentInfo info = UserAgentSupport.getUserAgentInfo(
                "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 Chrome/75.0.3770.100 Safari/537.36", Boolean.TRUE);
        assertEquals(UserAgentSupport.UserAgent.CHROME, info.agent);
        assertEquals(0, info.version);
    }
}
