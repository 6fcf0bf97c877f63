package com.solbevo.vdi.common.winauth.sasl;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import java.util.Hashtable;
import java.util.Map;

/**
 * Opens LDAP connections that bind as a Windows user through the WinAuth SASL mechanism.
 */
public final class WinAuthLdapContext {

    private WinAuthLdapContext() {
    }

    /**
     * @param owner    who asks, for the log only
     * @param env      the JNDI environment; the user and SPN go in as
     *                 {@link WinAuthProvider#USER_PROPERTY} and {@link WinAuthProvider#SPN_PROPERTY}
     * @param controls connection request controls, or null
     */
    public static LdapContext create(Object owner, Map<?, ?> env, Control[] controls) throws NamingException {
        Hashtable<Object, Object> e = new Hashtable<>(env);
        e.put(Context.SECURITY_AUTHENTICATION, WinAuthProvider.MECHANISM);
        return new InitialLdapContext(e, controls);
    }
}
