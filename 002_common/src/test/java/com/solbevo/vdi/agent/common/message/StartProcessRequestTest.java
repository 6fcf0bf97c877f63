/*
 * Builds a StartProcessRequest from a Jackson tree whose APPLICATION object has only
 * APPEXECUTABLE, and checks that the executable is read while the missing maximise flag leaves
 * appMaximised false.
 */
package com.solbevo.vdi.agent.common.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class StartProcessRequestTest {

    @Test
    void jsonRequestWithoutMaximizeFlagStartsNormalWindow() throws Exception {
        StartProcessRequest request = new StartProcessRequest(new ObjectMapper().readTree(
                "{\"ID\":\"1\",\"SESSIONID\":\"2\",\"APPLICATION\":{\"APPEXECUTABLE\":\"/usr/bin/app\"}}"));
        assertEquals("/usr/bin/app", request.appExecutable);
        assertFalse(request.appMaximised);
    }
}
