package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

/**
 * Console mode keeps the link between a user's security id, the user's entry DN in the broker's
 * directory and the user's local name. Broker user DNs name the user by SID, e.g.
 * "cn=S-1-5-21-1-2-3-1104,cn=ForeignSecurityPrincipals,dc=vdi,dc=example,dc=int". Entries are
 * learnt from start-session requests and looked up again when the user logs on at the console.
 */
public class UserSidUtils {
    private static Logger log = Logger.getLogger(UserSidUtils.class);
    private static final String FSP_CONTAINER = "cn=ForeignSecurityPrincipals";
    private static final UserSidUtils instance = new UserSidUtils();

    private String machineName;
    private String fqdnDomain;
    private String domainController;
    private String baseDn;
    private boolean initialized = false;
    // "user@domain" in lower case to SID
    private final Map<String, String> sidByUser = new HashMap<String, String>();

    private UserSidUtils() {
    }

    public static UserSidUtils getInstance() {
        return instance;
    }

    public synchronized void initialize(String machineName, String fqdnDomain, String domainController, String baseDn) {
        this.machineName = machineName;
        this.fqdnDomain = fqdnDomain;
        this.domainController = domainController;
        this.baseDn = baseDn;
        this.initialized = true;
        log.info("User SID lookup initialized for machine " + machineName + " in domain " + fqdnDomain
                + (StringUtils.isEmpty(domainController) ? "" : ", domain controller " + domainController));
    }

    public synchronized void uninitialize() {
        sidByUser.clear();
        initialized = false;
    }

    /**
     * The SID named by the first RDN of a broker user DN, or null when the DN does not name one.
     */
    public String getSidByUserDn(String userDn) {
        if (StringUtils.isEmpty(userDn)) {
            return null;
        }
        try {
            LdapName name = new LdapName(userDn);
            if (name.size() == 0) {
                return null;
            }
            Rdn first = name.getRdn(name.size() - 1);
            String value = String.valueOf(first.getValue());
            if (first.getType().equalsIgnoreCase("cn") && value.toUpperCase(Locale.ROOT).startsWith("S-")) {
                return value;
            }
        } catch (InvalidNameException e) {
            log.error("Invalid user DN " + userDn + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * The broker DN for a SID, under the base DN given at initialize; null without a SID or base.
     */
    public synchronized String getUserDnBySid(String sid) {
        if (StringUtils.isEmpty(sid) || StringUtils.isEmpty(baseDn)) {
            return null;
        }
        return "cn=" + Rdn.escapeValue(sid) + "," + FSP_CONTAINER + "," + baseDn;
    }

    /**
     * Records which SID a user name of a domain belongs to. A null SID or name is ignored.
     */
    public synchronized void addUserEntry(String sid, String userName, String domain) {
        if (StringUtils.isEmpty(sid) || StringUtils.isEmpty(userName)) {
            log.debug("Skip user entry without SID or name");
            return;
        }
        sidByUser.put(userKey(userName, domain), sid);
    }

    public synchronized String getSidByName(String userName, String domain) {
        if (StringUtils.isEmpty(userName)) {
            return null;
        }
        String sid = sidByUser.get(userKey(userName, domain));
        if (sid == null && StringUtils.isEmpty(domain)) {
            // A logon without a domain belongs to the machine's own domain.
            sid = sidByUser.get(userKey(userName, fqdnDomain));
        }
        return sid;
    }

    /**
     * The broker DN of a known user, or null for a user no request has named yet.
     */
    public synchronized String getUserDnByName(String userName, String domain) {
        String sid = getSidByName(userName, domain);
        if (sid == null) {
            log.debug("No SID known for user " + userName + " of domain " + domain);
            return null;
        }
        return getUserDnBySid(sid);
    }

    private String userKey(String userName, String domain) {
        String name = userName.toLowerCase(Locale.ROOT);
        // "DOMAIN\\user" and "user@domain" name the same account as user plus domain.
        int slash = name.indexOf('\\');
        if (slash >= 0) {
            domain = name.substring(0, slash);
            name = name.substring(slash + 1);
        }
        int at = name.indexOf('@');
        if (at >= 0) {
            domain = name.substring(at + 1);
            name = name.substring(0, at);
        }
        String d = domain == null ? "" : domain.toLowerCase(Locale.ROOT);
        // The NetBIOS name is the first label of the DNS name.
        int dot = d.indexOf('.');
        if (dot > 0) {
            d = d.substring(0, dot);
        }
        return name + "@" + d;
    }
}
