package com.jaldetro.directory.krb5;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * A required Krb5LoginModule entry whose options can be set after it is made. Credentials come
 * from the callback handler, never from a ticket cache or keytab.
 */
public class Krb5LoginModuleConfigEntry extends AppConfigurationEntry {

    static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    /** The map the superclass exposes read-only; changes here show through. */
    private final Map<String, Object> options;

    private Krb5LoginModuleConfigEntry(Map<String, Object> options) {
        super(KRB5_LOGIN_MODULE, LoginModuleControlFlag.REQUIRED, options);
        this.options = options;
    }

    public static Krb5LoginModuleConfigEntry create() {
        Map<String, Object> options = new HashMap<>();
        options.put("client", "true");
        options.put("useTicketCache", "false");
        options.put("doNotPrompt", "false");
        return new Krb5LoginModuleConfigEntry(options);
    }

    /**
     * Makes the login module re-read krb5.conf.
     */
    public void setRefreshkrb5Config(boolean refresh) {
        options.put("refreshKrb5Config", Boolean.toString(refresh));
    }

    public void setPrincipal(String principal) {
        options.put("principal", principal);
    }
}
