package com.solbevo.vdi.ob.broker;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import net.calvero.pae.profile.model.PAEContext;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The broker's directory as the portal reads it.
 */
public class Broker {

    Broker() {
    }

    /**
     * @return the base DN of the broker's directory
     */
    public String getBaseDN() {
        return LdapContextManager.getInstance().getBaseDN();
    }

    /**
     * @param dn    the entry, absolute or relative to the base DN
     * @param attrs the attributes to read
     */
    public Attributes getAttributes(PAEContext context, String dn, String[] attrs) throws NamingException {
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            return ctx.getAttributes(Util.dnToRdn(dn, getBaseDN()), attrs);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    /**
     * @return the SIDs of the user's groups (the user's own included)
     */
    public List<String> getUserGroups(PAEContext context) {
        Set<String> sids = context == null ? null : context.getUsersSIDs();
        List<String> groups = new ArrayList<>();
        if (sids != null) {
            groups.addAll(sids);
        } else if (context != null && context.getUserSID() != null) {
            groups.add(context.getUserSID());
        }
        return groups;
    }
}
