package com.solbevo.vdi.linkedmode.vipa;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Helpers for the certificates VIPA peers present.
 */
public class VipaSSLUtilities {

    private VipaSSLUtilities() {
    }

    /**
     * A pod endpoint's certificate names the endpoint id as its subject's common name.
     *
     * @param subject a certificate subject DN
     * @return the value of its (most specific) CN, or null when it has none or is not a DN
     */
    public static String subjectToEndpointId(String subject) {
        if (subject == null) {
            return null;
        }
        try {
            LdapName name = new LdapName(subject);
            for (int i = name.size() - 1; i >= 0; i--) {
                Rdn rdn = name.getRdn(i);
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }
}
