/*
 * Checks that a ClientBlockedException built with its last flag set to true gives back, from
 * formatMessage, exactly the message text it was given.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class ClientBlockedExceptionTest {

    @Test
    void userManagedMessageIsReturnedAsGiven() {
        // A request proxy whose every call returns null, so the expected text cannot come from the
        // request.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> null);
        ClientBlockedException e = new ClientBlockedException("thinapp.launch.client.versionBlocked.error.message",
                "Please install the client from the intranet.", true);
        assertEquals("Please install the client from the intranet.", e.formatMessage(req));
    }
}
