package com.solbevo.vdi.adamwrapper.ad;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A container found by a directory query, before it is placed in a container tree.
 */
public class ADContainerPO {

    private final String dn;
    private final LdapName name;

    /**
     * @throws InvalidNameException when the text is no DN
     */
    public ADContainerPO(String dn) throws InvalidNameException {
        this.dn = dn;
        this.name = new LdapName(dn);
    }

    public String getDn() {
        return dn;
    }

    /**
     * @param baseDN the base DN of a domain, optionally behind a "GC://" or "LDAP://" prefix
     * @return true when the container's DC components are those of the domain
     */
    public boolean isSameDomain(String baseDN) throws InvalidNameException {
        if (baseDN == null) {
            return false;
        }
        String base = baseDN.substring(baseDN.lastIndexOf('/') + 1);
        return domainOf(name).equals(domainOf(new LdapName(base)));
    }

    private static String domainOf(LdapName n) {
        List<Rdn> rdns = n.getRdns();
        return rdns.stream().filter(r -> "DC".equalsIgnoreCase(r.getType()))
                .map(r -> r.getValue().toString().toLowerCase(Locale.ROOT)).collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        return dn;
    }
}
