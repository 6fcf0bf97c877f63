package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * A container or organizational unit of an Active Directory domain, with the containers below
 * it. The root of a tree stands for the domain itself (its DN is the domain's base DN).
 */
public class ADContainer {

    private static final Logger log = Logger.getLogger(ADContainer.class);

    private final String dn;
    private final boolean root;
    private final List<ADContainer> children = new ArrayList<ADContainer>();

    public ADContainer(String dn) {
        this(dn, false);
    }

    public ADContainer(String dn, boolean root) {
        this.dn = dn;
        this.root = root;
    }

    public String getDn() {
        return dn;
    }

    public boolean isRoot() {
        return root;
    }

    public List<ADContainer> getChildren() {
        return children;
    }

    /**
     * Places the container with the DN in the tree below this one, adding the containers between
     * as needed. A DN that is not below this one is ignored.
     */
    public void addADContainer(String containerDn) {
        try {
            LdapName top = new LdapName(dn);
            LdapName name = new LdapName(containerDn);
            if (!name.startsWith(top.getRdns()) || name.size() == top.size()) {
                log.debug("Container {} is not below {}", containerDn, dn);
                return;
            }
            ADContainer node = this;
            for (int i = top.size() + 1; i <= name.size(); i++) {
                node = node.child((LdapName) name.getPrefix(i));
            }
        } catch (InvalidNameException e) {
            log.debug("Skipping container with invalid DN {}", containerDn);
        }
    }

    private ADContainer child(LdapName childDn) throws InvalidNameException {
        for (ADContainer c : children) {
            if (new LdapName(c.dn).equals(childDn)) {
                return c;
            }
        }
        ADContainer c = new ADContainer(childDn.toString());
        children.add(c);
        return c;
    }

    @Override
    public String toString() {
        return "ADContainer(" + dn + ", " + children.size() + " children)";
    }
}
