/*
 * Matches a hostname against a certificate's names and throws CertificateException when none fits.
 * The host is lower-cased, stripped of a trailing dot and classed as an IP address or a DNS name.
 * It is then compared with each subject alternative name of the matching kind. The subject CN is
 * tried last, and only for DNS names. One shared stateless instance serves all callers.
 */
package com.jaldetro.directory.certutil;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks that a server certificate names the host connected to (RFC 6125): the subject
 * alternative DNS names, with a wildcard allowed as the whole left-most label, or the IP address
 * entries for an address; the subject CN only when there are no DNS names.
 */
public class HostnameChecker {

    /**
     * General-name type codes from RFC 5280: 2 is dNSName and 7 is iPAddress.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    private static final HostnameChecker instance = new HostnameChecker();

    public static HostnameChecker getInstance() {
        return instance;
    }

    public void validate(String hostname, X509Certificate cert) throws CertificateException {
        String host = hostname.toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        boolean isIp = host.matches("[0-9.]+") || host.contains(":");
        boolean hasDnsNames = false;
        Collection<List<?>> sans = getSubjectAltNames(cert);
        if (sans != null) {
            for (List<?> san : sans) {
                int type = (Integer) san.get(0);
                // The JDK reports both DNS and IP entries as strings, so they compare as
                // lower-case text; an IP entry must equal the host text exactly.
                String value = String.valueOf(san.get(1)).toLowerCase(Locale.ROOT);
                if (type == SAN_IP && isIp && value.equals(host)) {
                    return;
                }
                if (type == SAN_DNS) {
                    // Set even when this entry does not match, because any DNS name in the
                    // certificate rules out the CN fallback below.
                    hasDnsNames = true;
                    if (!isIp && matches(host, value)) {
                        return;
                    }
                }
            }
        }
        if (!isIp && !hasDnsNames) {
            String cn = getCommonName(cert);
            if (cn != null && matches(host, cn.toLowerCase(Locale.ROOT))) {
                return;
            }
        }
        throw new CertificateException("No name matching " + hostname + " found in certificate "
                + cert.getSubjectX500Principal());
    }

    private static Collection<List<?>> getSubjectAltNames(X509Certificate cert) throws CertificateException {
        try {
            return cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            throw new CertificateException("Unreadable subject alternative names", e);
        }
    }

    static boolean matches(String host, String pattern) {
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            // The wildcard covers exactly one label. With pattern *.corp.example.com, host
            // ldap1.corp.example.com gives dot 5 and suffix .corp.example.com, which matches. Host
            // corp.example.com leaves .example.com and fails. The test dot > 0 rejects a host that
            // begins with a dot.
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }

    private static String getCommonName(X509Certificate cert) {
        try {
            LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
            // getRdns lists RDNs starting from the right end of the name's string form, so when
            // there are several CN attributes the rightmost one is returned.
            for (Rdn rdn : name.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // An unparseable subject counts as having no CN, so validate ends with its own
            // exception.
            return null;
        }
        return null;
    }
}
