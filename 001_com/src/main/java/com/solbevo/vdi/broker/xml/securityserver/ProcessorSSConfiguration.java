package com.solbevo.vdi.broker.xml.securityserver;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * Builds the configuration a security (tunnel) server is sent: its own server entry's attributes,
 * the cluster-wide settings of the common entry, and its gateway settings (the entry's
 * pae-NameValuePair values, as "gw-" + name). "name" holds the server's name.
 */
public final class ProcessorSSConfiguration {

    private static final Logger logger = Logger.getLogger(ProcessorSSConfiguration.class);

    static final String SERVER_BASE = "OU=Server,OU=Properties";
    static final String COMMON_RDN = "cn=common,ou=global,ou=properties";
    static final String SECURITY_SERVER_ATTR = "pae-VDMSecurityServer";

    /**
     * The name is not that of a security server of this pod, so its request is not answered here.
     */
    public static class InvalidNameException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidNameException(String msg) {
            super(msg);
        }
    }

    private ProcessorSSConfiguration() {
    }

    /**
     * @return the configuration of the named security server; null when it has no server entry
     * @throws InvalidNameException when the name is blank or its entry is no security server
     */
    public static Map<String, Object> buildSSConfigFor(String ssName) throws InvalidNameException, NamingException {
        if (ssName == null || ssName.isBlank()) {
            throw new InvalidNameException("no server name");
        }
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            Attributes server;
            try {
                server = ctx.getAttributes("CN=" + Rdn.escapeValue(ssName) + "," + SERVER_BASE);
            } catch (NameNotFoundException e) {
                return null;
            }
            if (!"1".equals(Util.processStringAttr(server, SECURITY_SERVER_ATTR))) {
                throw new InvalidNameException(ssName + " is not a security server");
            }
            return build(ctx, ssName, server);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    /**
     * @return the configuration of this server as the gateway of its clients; null when it
     *         cannot be read
     */
    public static Map<String, Object> buildSSConfig() {
        LdapContext ctx = null;
        try {
            String rdn = Util.determineServerRdn();
            if (rdn == null) {
                return null;
            }
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes server = ctx.getAttributes(rdn);
            return build(ctx, Util.nameFromDn(rdn), server);
        } catch (Exception e) {
            logger.debug("Cannot read the security server configuration: {}", e.getMessage());
            return null;
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    private static Map<String, Object> build(LdapContext ctx, String name, Attributes server) throws NamingException {
        Map<String, Object> config = new HashMap<>();
        try {
            copy(ctx.getAttributes(COMMON_RDN), config);
        } catch (NameNotFoundException e) {
            logger.debug("No common configuration entry");
        }
        copy(server, config);
        Map<String, String> gateway = Util.processNameValuePairsAttr(server, name, "pae-NameValuePair", false);
        if (gateway != null) {
            for (Map.Entry<String, String> e : gateway.entrySet()) {
                config.put("gw-" + e.getKey(), e.getValue());
            }
        }
        config.put("name", name);
        return config;
    }

    /**
     * Copies the single-valued attributes, as text.
     */
    private static void copy(Attributes attrs, Map<String, Object> config) throws NamingException {
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore()) {
            Attribute a = all.next();
            if (a.size() == 1 && a.get() != null && !(a.get() instanceof byte[])) {
                config.put(a.getID(), a.get().toString());
            }
        }
    }
}
