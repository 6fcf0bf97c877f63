package com.jaldetro.directory.pool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * An LDAP context that knows the pool key it was opened under. Closing a context taken from the
 * pool hands it back for reuse; a context outside the pool, or one marked for discard, is really
 * closed.
 */
public class KeyedLdapContext extends InitialLdapContext {

    private String key;
    private LdapContextPool pool;
    private boolean discard;
    private final long createdMillis = System.currentTimeMillis();

    public KeyedLdapContext(Hashtable<?, ?> env) throws NamingException {
        super(env, null);
    }

    /**
     * The server URL and bound principal.
     */
    public String getConnectionKey() throws NamingException {
        Hashtable<?, ?> env = getEnvironment();
        return env.get(Context.PROVIDER_URL) + "|" + env.get(Context.SECURITY_PRINCIPAL);
    }

    public String getKey() {
        return key;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    void setPool(LdapContextPool pool, String key) {
        this.pool = pool;
        this.key = key;
    }

    /**
     * The next close really closes the connection, for example after a connection error.
     */
    public void markForDiscard() {
        discard = true;
    }

    @Override
    public void close() throws NamingException {
        if (pool != null && !discard) {
            pool.release(this);
        } else {
            super.close();
        }
    }

    void realClose() throws NamingException {
        super.close();
    }
}
