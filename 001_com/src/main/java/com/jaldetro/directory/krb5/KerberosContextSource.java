package com.jaldetro.directory.krb5;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.exception.KrbCodifiedLoginException;
import com.jaldetro.directory.pool.KeyedLdapContext;
import com.jaldetro.directory.service.AdServiceFactory;

import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens LDAP contexts bound as an account. Normally the account logs in to Kerberos and the
 * context binds with SASL GSSAPI, signed and sealed; when GSSAPI is disabled the context binds
 * with a simple bind of the principal name and password instead.
 */
public class KerberosContextSource {
    private static final Logger logger = LogManager.getLogger();

    static final String LOGIN_CONFIG_NAME = "GSSAPIBindRequest";

    private KerberosContextSource() {
    }

    public static KeyedLdapContext getDirContextForUser(Hashtable<String, Object> env, String principal,
            char[] password) throws Exception {
        AdService adService = AdServiceFactory.getInstance().getAdService();
        Hashtable<String, Object> ctxEnv = new Hashtable<>(env);
        if (adService.isGSSAPIDisabled()) {
            ctxEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
            ctxEnv.put(Context.SECURITY_PRINCIPAL, principal);
            ctxEnv.put(Context.SECURITY_CREDENTIALS, password);
            return new KeyedLdapContext(ctxEnv);
        }

        Subject subject = login(principal, password);
        ctxEnv.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
        ctxEnv.put(Context.SECURITY_PRINCIPAL, principal);
        ctxEnv.put("javax.security.sasl.qop", "auth-conf,auth-int");
        try {
            return Subject.doAs(subject, (PrivilegedExceptionAction<KeyedLdapContext>) () -> new KeyedLdapContext(ctxEnv));
        } catch (java.security.PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Logs the principal in to Kerberos with the password and returns the subject holding its
     * ticket. A failure carries the Kerberos error code.
     */
    public static Subject login(String principal, char[] password) throws LoginException {
        KerberosConfig.initKrb5SystemProperties();
        Krb5LoginModuleConfigEntry entry = Krb5LoginModuleConfigEntry.create();
        entry.setPrincipal(principal);
        DynamicConfiguration config = new DynamicConfiguration(LOGIN_CONFIG_NAME, new AppConfigurationEntry[] {entry});
        try {
            LoginContext lc = new LoginContext(LOGIN_CONFIG_NAME, new Subject(), new PasswordCallbackHandler(principal, password), config);
            lc.login();
            return lc.getSubject();
        } catch (LoginException e) {
            logger.debug("Kerberos login failed for {}: {}", principal, e.getMessage());
            throw e instanceof KrbCodifiedLoginException ? e : new KrbCodifiedLoginException(e);
        }
    }
}
