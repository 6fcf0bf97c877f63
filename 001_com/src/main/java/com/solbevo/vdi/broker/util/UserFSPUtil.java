package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Reads a user's foreign security principal entry from LDAP and keeps only the attribute names
 * listed in fspAttributeNames.
 */
public class UserFSPUtil {

    private static final Logger logger = Logger.getLogger(UserFSPUtil.class);

    /**
     * These exact upper-case names are used as keys both when reading the parsed map and in the
     * returned map.
     */
    private static final Set fspAttributeNames = Set.of("DISTINGUISHEDNAME", "OBJECTGUID");

    /**
     * Reads the attributes related to FSPs from LDAP and returns a map of the relevant attributes.
     * 
     * @param username
     * @param isBase64     Whether or not the attribute is encoded in base64
     * @return returns a map of the values for the given names
     */
    public static Map readFspAttributes(String username, boolean isBase64) {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            return readFspAttributesFromContext(context, username, isBase64);
        } catch (Throwable t) {
            // Any failure is logged only at debug level and turns into a null result. This
            // includes an LDAP error passed up unwrapped from the helper.
            logger.debug("Error reading from LDAP: {}", t);
        } finally {
            Util.closeContext(context, true); // always close a context
        }
        return null; // error or exception occurred, do not pass on map
    }

    /**
     * Attempts to extract the FSP attributes from the given user name, retrying a few times
     * 
     * @param ldapContext
     * @param userName
     * @param isBase64     Whether or not the attribute is encoded in base64
     * @return the FSP attributes, or null if they could not be read
     */

    private static Map readFspAttributesFromContext(LdapContext ldapContext, String userName, boolean isBase64) {
        try {
            // For example, user "abc" gives "CN=abc,CN=ForeignSecurityPrincipals", a name relative
            // to the context's base.
            String fspBaseDN = new StringBuilder("CN=").append(userName).append(',').append("CN=ForeignSecurityPrincipals")
                    .toString();

            // There are three attempts in total, each followed by a 5 second pause when the parse
            // is null or empty. A lasting miss therefore takes about 15 seconds before null is
            // returned.
            int retryCount = 3;
            Attributes attr;
            Map attrMap = null;
            do {
                attr = ldapContext.getAttributes(fspBaseDN, new String[] { "description" });
                attrMap = Util.processNameValuePairAttr(attr, fspBaseDN, "description", true, false,
                        isBase64);
                if (attrMap == null || attrMap.isEmpty()) {
                    logger.debug("Unable to get description from FSP for user: {}, will retry after 5 seconds ",
                            new Object[] { userName });
                    try {
                        // An interrupt ends the retries and keeps the thread's interrupt flag set.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                } else {
                    // A name absent from the parsed map is stored with a null value, so the result
                    // always holds both keys.
                    Map map = new HashMap<>();
                    // Copy the required attributes into the map
                    for (Object name : fspAttributeNames) {
                        map.put(name, (String) attrMap.get(name));
                    }
                    return map;
                }
            } while (--retryCount > 0);

            logger.error("Unable to get the description for user {}", new Object[] { userName });
            return null;
        } catch (Throwable t) {
            // Checked exceptions such as NamingException leave unwrapped and undeclared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
