package com.solbevo.vdi.policylib.vdm;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.policylib.Policy;
import com.solbevo.vdi.policylib.PolicyComposite;
import com.solbevo.vdi.policylib.PolicyException;
import com.solbevo.vdi.policylib.PolicyLink;
import com.solbevo.vdi.policylib.PolicyLinkItemType;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

/**
 * Reads VDM policies from the policy container (OU=VDM,OU=Policies). The default policy is
 * CN=Default; a desktop's is CN=&lt;desktop&gt;; a user's on a desktop is
 * CN=&lt;user SID&gt;,CN=&lt;desktop&gt;. The effective policy of a link is the default
 * overridden by each linked entry that exists, most general first.
 */
public class VDMPolicyManager {

    static final String DEFAULT_CN = "Default";

    private final VDIContext context;

    public VDMPolicyManager(VDIContext context) {
        this.context = context;
    }

    /**
     * @return the default policy over the built-in defaults
     */
    public Policy getDefaultPolicy() throws PolicyException {
        VDMPolicy p = VDMPolicy.defaults();
        VDMPolicy stored = read(dn(DEFAULT_CN, null));
        return stored == null ? p : p.overriddenBy(stored);
    }

    /**
     * @param sources receives the DNs of the entries used, when not null
     */
    public PolicyComposite getEffectivePolicy(PolicyLink link, List<String> sources) throws PolicyException {
        List<String> used = sources != null ? sources : new ArrayList<>();
        VDMPolicy p = (VDMPolicy) getDefaultPolicy();
        String desktop = link.getId(PolicyLinkItemType.DESKTOP);
        String user = link.getId(PolicyLinkItemType.USER);
        if (desktop != null) {
            String dn = dn(desktop, null);
            VDMPolicy d = read(dn);
            if (d != null) {
                p = p.overriddenBy(d);
                used.add(dn);
            }
            if (user != null) {
                String udn = dn(user, desktop);
                VDMPolicy u = read(udn);
                if (u != null) {
                    p = p.overriddenBy(u);
                    used.add(udn);
                }
            }
        }
        return new PolicyComposite(p, used);
    }

    private String dn(String cn, String parentCn) {
        String base = context.getVDMPolicyBaseDN();
        return "CN=" + Rdn.escapeValue(cn) + "," + (parentCn == null ? "" : "CN=" + Rdn.escapeValue(parentCn) + ",") + base;
    }

    private VDMPolicy read(String dn) throws PolicyException {
        try {
            DirContext ctx = context.getDirContext();
            Attributes attrs = ctx.getAttributes(dn);
            return VDMPolicy.fromAttributes(attrs);
        } catch (NameNotFoundException e) {
            return null;
        } catch (NamingException | RuntimeException e) {
            throw new PolicyException("Cannot read policy " + dn + ": " + e.getMessage(), e);
        }
    }
}
