/*
 * Calls the private isUserEntitled of AuthorizationFilter by reflection and expects false. The
 * directory has been shut down, the context belongs to an on-ramp-enabled user, and the request
 * proxy answers null to every method.
 */
package net.calvero.portal.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.calvero.pae.profile.model.PAEContext;

import org.junit.jupiter.api.Test;

/**
 * The entitlement check of a login through an external gateway (a request without gateway
 * information), for a user whom on-ramp entitles.
 */
class AuthorizationFilterTest {

    @Test
    void externalLoginIsRefusedWhileTheDirectoryIsDown() throws Exception {
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            // shutDown(true) stops the directory server inside the try block, so the check meets a
            // directory that is down while InMemoryLdap is still closed at the end.
            ldap.server().shutDown(true);
            PAEContext context = new PAEContext("alice");
            context.setOnRampEnabled(true);
            // A dynamic proxy returns null from every HttpServletRequest method, so the request
            // carries no header or attribute at all.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
            Method isUserEntitled = AuthorizationFilter.class.getDeclaredMethod("isUserEntitled", PAEContext.class,
                    HttpServletRequest.class);
            isUserEntitled.setAccessible(true);

            assertEquals(false, isUserEntitled.invoke(new AuthorizationFilter(), context, request));
        }
    }
}
