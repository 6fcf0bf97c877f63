package com.solbevo.vdi.servercommon.ldap;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Reads and writes the certificate thumbprints kept in multi-valued attributes of server entries
 * (cn=server,{@value #SERVER_BASE_RDN}) in the local directory. A read that fails is logged and
 * gives no thumbprints, so a peer whose thumbprints cannot be read is not trusted.
 */
public class ThumbprintLdapUtilBase {

    private static final Logger log = Logger.getLogger(ThumbprintLdapUtilBase.class);

    public static final String SERVER_BASE_RDN = "ou=Server,ou=properties";

    protected ThumbprintLdapUtilBase() {
    }

    /**
     * @return the values of attr in the entry cn=cn under base, empty if it has none
     */
    protected static List<String> getThumbprints(String cn, String base, String attr) {
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = ctx.getAttributes("cn=" + cn + "," + base, new String[] { attr });
            List<String> values = Util.processMultiStringAttr(attrs, null, attr, false);
            return values == null ? new ArrayList<>() : values;
        } catch (NamingException e) {
            log.debug("Cannot read " + attr + " of " + cn + ": " + e.getMessage());
            return new ArrayList<>();
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * @return the values of attr in the server entry cn
     */
    public static List<String> getServerThumbprints(String cn, String attr) {
        return getThumbprints(cn, SERVER_BASE_RDN, attr);
    }

    /**
     * Replaces the values of attr in the server entry rdn; an empty list removes them.
     */
    public static void updateServerThumbprints(String rdn, List<?> thumbprints, String attr) throws NamingException {
        Attribute attribute = new BasicAttribute(attr);
        for (Object tp : thumbprints) {
            attribute.add(tp.toString());
        }
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            ctx.modifyAttributes("cn=" + rdn + "," + SERVER_BASE_RDN,
                    new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute) });
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * @return for each entry under base matching filter, its cn and the values of attr
     */
    public static Map<String, List<String>> getAllThumbprints(String base, String filter, String attr) {
        Map<String, List<String>> result = new HashMap<>();
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        sc.setReturningAttributes(new String[] { "cn", attr });
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            NamingEnumeration<SearchResult> answer = ctx.search(base, filter, sc);
            while (answer.hasMore()) {
                Attributes attrs = answer.next().getAttributes();
                String cn = Util.processStringAttr(attrs, "cn");
                List<String> values = Util.processMultiStringAttr(attrs, null, attr, false);
                if (cn != null) {
                    result.put(cn, values == null ? new ArrayList<>() : values);
                }
            }
        } catch (NamingException e) {
            log.debug("Cannot read " + attr + " under " + base + ": " + e.getMessage());
        } finally {
            Util.closeContext(ctx, true);
        }
        return result;
    }
}
