package com.solbevo.vdi.servercommon.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.MessageClientLDAPAccess;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.servercommon.ldap.ThumbprintLdapUtilBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * The thumbprints of the message bus certificates, as the directory publishes them: those of
 * each connection server (broker, router and tunnel), of each desktop (machine entry) and of each
 * message client; and the cluster's message security mode. A peer presenting a certificate is
 * trusted when its thumbprint is among the ones published for its identity.
 */
public class ThumbprintLdapUtil extends ThumbprintLdapUtilBase {

    private static final Logger log = Logger.getLogger(ThumbprintLdapUtil.class);

    static final String ATTR_BROKER_THUMBPRINTS = "pae-SwiftmqSSLThumbprints";
    static final String ATTR_ROUTER_THUMBPRINTS = "pae-SwiftmqRouterSSLThumbprints";
    static final String ATTR_TUNNEL_THUMBPRINTS = "pae-SwiftmqTunnelSSLThumbprints";
    static final String ATTR_DESKTOP_THUMBPRINTS = "pae-SwiftmqSSLThumbprints";
    static final String ATTR_CLIENT_THUMBPRINTS = "pae-SSLTrustAnchor";
    static final String MACHINE_BASE_RDN = "ou=Servers";
    static final String COMMON_PROPERTIES = "cn=common,ou=global,ou=properties";

    private ThumbprintLdapUtil() {
    }

    private static List<Thumbprint> toThumbprints(List<String> values) {
        List<Thumbprint> tps = new ArrayList<>();
        for (String value : values) {
            try {
                tps.add(Thumbprint.fromString(value));
            } catch (RuntimeException e) {
                log.debug("Ignoring unreadable thumbprint '" + value + "'");
            }
        }
        return tps;
    }

    public static List<Thumbprint> getBrokerThumbprints(String id) {
        return toThumbprints(getServerThumbprints(id, ATTR_BROKER_THUMBPRINTS));
    }

    public static List<Thumbprint> getRouterThumbprints(String id) {
        return toThumbprints(getServerThumbprints(id, ATTR_ROUTER_THUMBPRINTS));
    }

    /**
     * @return the router thumbprints of every connection server
     */
    public static List<Thumbprint> getRouterThumbprints() {
        return toThumbprints(getAllRouterThumbprints());
    }

    /**
     * @return the router thumbprints of every connection server, as stored
     */
    public static List<String> getAllRouterThumbprints() {
        List<String> all = new ArrayList<>();
        Map<String, List<String>> byServer = getAllThumbprints(SERVER_BASE_RDN, "(objectClass=*)",
                ATTR_ROUTER_THUMBPRINTS);
        for (List<String> values : byServer.values()) {
            all.addAll(values);
        }
        return all;
    }

    public static List<Thumbprint> getTunnelThumbprints(String id) {
        return toThumbprints(getServerThumbprints(id, ATTR_TUNNEL_THUMBPRINTS));
    }

    public static List<Thumbprint> getDesktopThumbprints(String id) {
        return toThumbprints(getThumbprints(id, MACHINE_BASE_RDN, ATTR_DESKTOP_THUMBPRINTS));
    }

    /**
     * @return the thumbprints of a registered message client (entries under
     *         {@value MessageClientLDAPAccess#MESSAGE_CLIENTS_BASE_RDN}); none for any other type
     */
    public static List<Thumbprint> getMessageClientThumbprints(Identity.IdentityType idType, String id) {
        if (idType != Identity.IdentityType.CSMS && idType != Identity.IdentityType.EDGE) {
            return new ArrayList<>();
        }
        return toThumbprints(getThumbprints(id, MessageClientLDAPAccess.MESSAGE_CLIENTS_BASE_RDN,
                ATTR_CLIENT_THUMBPRINTS));
    }

    /**
     * Publishes the router thumbprints of a connection server; an empty list removes them.
     */
    public static void updateRouterThumbprints(String computerName, List<Thumbprint> thumbprints)
            throws NamingException {
        updateServerThumbprints(computerName, thumbprints, ATTR_ROUTER_THUMBPRINTS);
    }

    private static Attributes commonProperties(String attr) throws NamingException {
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            return ctx.getAttributes(COMMON_PROPERTIES, new String[] { attr });
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * @return the cluster's message security mode; null if it cannot be read
     */
    public static MessageSecurityHandler.MSSecMode getClusterMode() {
        String attr = SecurityConfigurations.MSG_SEC_MODE.ldapField;
        try {
            return MessageSecurityHandler.MSSecMode.getValueOf(Util.processStringAttr(commonProperties(attr), attr));
        } catch (NamingException e) {
            log.debug("Cannot read the message security mode: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return true if the cluster disallows the enhanced message security mode
     */
    public static boolean isDisallowEnhancedSecurityMode() {
        String attr = SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField;
        try {
            return Util.parseBooleanAttr(commonProperties(attr), attr, false);
        } catch (NamingException e) {
            log.debug("Cannot read " + attr + ": " + e.getMessage());
            return false;
        }
    }
}
