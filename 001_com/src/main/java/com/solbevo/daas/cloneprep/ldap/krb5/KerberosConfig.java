/*
 * Generates krb5.conf text from the given realms and their KDCs. refreshKrb5ConfigFile is
 * synchronized, so concurrent refreshes write one at a time. Each call rewrites the whole file
 * from the collection it is given. Two init settings shape the result: AD_AUTO_GENERATE_KRB5_CONF
 * skips writing entirely, and KRB5_DISABLE_REFERRALS adds canonicalize = false.
 */
package com.solbevo.daas.cloneprep.ldap.krb5;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.config.PublicConfigKey;
import com.solbevo.daas.cloneprep.ldap.LdapException;
import com.solbevo.daas.cloneprep.ldap.dns.DnsSrvRecord;
import com.solbevo.daas.cloneprep.service.BaseClonePrepServiceImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Locale;

/**
 * Writes the Kerberos configuration (krb5.conf) for the realms in use, and points the JVM at it.
 * The file is the one named by the system property java.security.krb5.conf, or krb5.conf in the
 * temporary directory.
 */
final class KerberosConfig {
    private static final CPLogger logger = new CPLogger(KerberosConfig.class);

    private KerberosConfig() {
    }

    static synchronized void refreshKrb5ConfigFile(Collection<KerberosRealmManager.Realm> realms) throws LdapException {
        // Only the text false, in any case, disables generation; an unset (null) value leaves it
        // on.
        if ("false".equalsIgnoreCase(BaseClonePrepServiceImpl.getSetting(PublicConfigKey.AD_AUTO_GENERATE_KRB5_CONF.name()))) {
            logger.debug("Generation of krb5.conf is disabled");
            return;
        }
        String configured = System.getProperty("java.security.krb5.conf");
        Path file = configured != null ? Paths.get(configured) : Paths.get(System.getProperty("java.io.tmpdir"), "krb5.conf");
        try {
            // Overwrites any existing file at that path, including one the property already named.
            Files.writeString(file, buildConfig(realms), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LdapException("Failed to write Kerberos configuration " + file, e);
        }
        // Set only after a successful write, so a failed write leaves the property as it was.
        System.setProperty("java.security.krb5.conf", file.toString());
        logger.debug("Kerberos configuration {} written for {} realms", file, realms.size());
    }

    static String buildConfig(Collection<KerberosRealmManager.Realm> realms) {
        StringBuilder sb = new StringBuilder();
        sb.append("[libdefaults]\n");
        if (!realms.isEmpty()) {
            // The first realm in the collection's iteration order becomes default_realm. With no
            // realms, no default_realm is written.
            sb.append("  default_realm = ").append(realms.iterator().next().getRealmName()).append('\n');
        }
        if ("true".equalsIgnoreCase(BaseClonePrepServiceImpl.getSetting(PublicConfigKey.KRB5_DISABLE_REFERRALS.name()))) {
            sb.append("  canonicalize = false\n");
        }
        sb.append("\n[realms]\n");
        for (KerberosRealmManager.Realm realm : realms) {
            sb.append("  ").append(realm.getRealmName()).append(" = {\n");
            for (DnsSrvRecord kdc : realm.getKdcs()) {
                sb.append("    kdc = ").append(kdc.getHost()).append(':').append(kdc.getPort()).append('\n');
            }
            sb.append("  }\n");
        }
        sb.append("\n[domain_realm]\n");
        for (KerberosRealmManager.Realm realm : realms) {
            // Each domain maps both itself and its subdomains. For example, domain
            // Corp.Example.com with realm CORP.EXAMPLE.COM gives .corp.example.com =
            // CORP.EXAMPLE.COM and corp.example.com = CORP.EXAMPLE.COM.
            String domain = realm.getDomainFqdn().toLowerCase(Locale.ROOT);
            sb.append("  .").append(domain).append(" = ").append(realm.getRealmName()).append('\n');
            sb.append("  ").append(domain).append(" = ").append(realm.getRealmName()).append('\n');
        }
        return sb.toString();
    }
}
