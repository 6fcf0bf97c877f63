/*
 * Keeps the Kerberos configuration file used by the JVM in step with a set of realms.
 * refreshKrb5ConfigFile writes the realms to a temp file and copies it to the path supplied by
 * adService. Unless system class locking is enabled, it first points java.security.krb5.conf at
 * that path and clears the realm and kdc override properties. It then forces Krb5LoginModule to
 * reread the file through a login attempt with refreshKrb5Config set. The order matters: the
 * property must name the path before the file is written and the reload happens.
 */
package com.jaldetro.directory.krb5;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.service.AdServiceFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Locale;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KerberosConfig {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Resolved once at class initialization; it supplies the config path, timeout, encryption
     * types, weak-crypto flag and locking flag.
     */
    private static final AdService adService =
            AdServiceFactory.getInstance().getAdService();

    /**
     * Used both as the entry name inside DynamicConfiguration and as the LoginContext name, so the
     * two must match for the login to find its entry.
     */
    private static final String CONFIG_NAME = "triggerKrb5ConfReload";

    /**
     * Initialize java.security.krb5.conf system property.
     *
     * @return always false
     */
    protected static boolean initKrb5SystemProperties() {
        boolean reload = false;
        String currentFilename = System.getProperty("java.security.krb5.conf");

        String krb5ConfigFilePath = adService.getKrb5ConfigFilePath();

        // StringUtils.equals treats an unset property (null) as differing from any non-null path.
        // When the path already matches and neither override is set, nothing changes.
        if (!StringUtils.equals(currentFilename, krb5ConfigFilePath) ||
                System.getProperty("java.security.krb5.realm") != null ||
                System.getProperty("java.security.krb5.kdc") != null) {
            // always want to reset java.security.krb5.realm and java.security.krb5.kdc
            // to be null because those can make the command fail if they are set.
            System.clearProperty("java.security.krb5.realm");
            System.clearProperty("java.security.krb5.kdc");

            // The configured path must be non-null here, because System.setProperty rejects a null
            // value.
            System.setProperty("java.security.krb5.conf", krb5ConfigFilePath);
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized java.security.krb5.conf = " + krb5ConfigFilePath);
            }
        }

        return reload;
    }

    static void refreshKrb5ConfigFile(Collection<KerberosRealmManager.Realm> realms) throws Exception {
        if (adService.getEnableKrb5SystemClassLocking()) {
            // only rewrite the file, without touching system properties or forcing a reload
            regenerateKrb5ConfFile(realms);
        } else {
            // point java.security.krb5.conf at the configured file, rewrite it and
            // force the Krb5LoginModule to reload its configuration
            initKrb5SystemProperties();
            // Runs after the property update and before the reload, so the reload reads this
            // freshly written file.
            regenerateKrb5ConfFile(realms);
            reloadKrb5Config();
        }
    }

    /**
     * The temp file is always deleted in the outer finally, whether the write or the copy failed.
     * A failed delete is only logged at debug level.
     */
    private static void regenerateKrb5ConfFile(Collection<KerberosRealmManager.Realm> realms) throws Exception {
        // Write the new kerberos configuration to a temp file first, then copy it
        // over the configured location.

        File file = null;
        try {
            try {
                file = File.createTempFile("HDaaS-KRB5-Config-", ".conf");
            } catch (IOException e) {
                throw new Exception("Unable to create temp file", e);
            }
            logger.debug("Created temp file " + file.getAbsolutePath());

            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new FileWriter(file));
            } catch (IOException e) {
                throw new Exception("Unable to create PrintWriter on file " +
                        file.getAbsolutePath());
            }
            // write krb5 config to the temp file
            try {
                writeKrb5Config(writer, realms);
            } finally {
                // Closing in finally flushes the writer; this must happen before the copy, or the
                // copy could pick up incomplete content.
                writer.close();
            }

            String krb5ConfFileLocation = adService.getKrb5ConfigFilePath();

            File source = new File(file.getAbsolutePath());
            File dest = new File(krb5ConfFileLocation);
            //ensure that the destination directory path exists
            dest.mkdirs();

            try {
                // copy the new krb5 conf file from the temp location to the configured location
                Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new Exception("unable to copy kerberos configuration file", e);
            }
        } finally {
            if (file != null) {
                // Uses file, which stays null if createTempFile failed, so a missing temp file is
                // never deleted.
                Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    logger.debug("Unable to delete temp file " + file.getAbsolutePath(), e);
                }
            }
        }
    }


    /**
     * Writes three sections: libdefaults, realms and domain_realm. The default_realm value is a
     * fixed literal, not one of the given realms. udp_preference_limit = 1 makes the library use
     * TCP for any message longer than one byte. An empty realms collection still produces all
     * three section headers with no entries.
     */
    private static void writeKrb5Config(PrintWriter writer, Collection<KerberosRealmManager.Realm> realms) throws Exception {
        writer.println("#");
        writer.println("# Generated by HDaaS, do not modify");
        writer.println("#");
        writer.println();
        writer.println("[libdefaults]");
        writer.println("    default_realm = NO_DEFAULT_REALM");
        writer.println("    udp_preference_limit = 1");
        writer.println("    kdc_timeout = " + adService.getKerberosTimeout());
        writer.println("    max_retries = 1");
        String encTypes = adService.getKrb5EncTypes();
        // When the value is blank, no enctype lines are written, so the Kerberos library's
        // defaults apply.
        if (StringUtils.isNotBlank(encTypes)) {
            writer.println("    default_tgs_enctypes = " + encTypes);
            writer.println("    default_tkt_enctypes  = " + encTypes);
            writer.println("    permitted_enctypes = " + encTypes);
        }
        if (adService.getAllowWeakCrypto()) {
            writer.println("    allow_weak_crypto = true");
        }
       

        // Stops the library from canonicalizing or reverse-resolving host names, so KDC names are
        // used exactly as listed.
        writer.println("    dns_canonicalize_hostname = false");
        writer.println("    rdns = false");

        writer.println();
        writer.println("[realms]");
        // Example: realm R.TEST with KDC Dc1.R.TEST produces "R.TEST = {", "kdc = Dc1.R.TEST" and
        // "}". KDC names keep their original case here.
        for (KerberosRealmManager.Realm realm : realms) {
            writer.println("    " + realm.getRealmName() + " = {");
            for (String kdc : realm.getKdcs()) {
                writer.println("        kdc" + " = " + kdc);
            }
            writer.println("    }");
            writer.println();
        }

        writer.println();
        writer.println("[domain_realm]");
        // Maps the lowercased domain FQDN and each lowercased KDC host to the realm name, whose
        // case is kept. Locale.ENGLISH avoids locale-specific case rules such as the Turkish
        // dotless i.
        for (KerberosRealmManager.Realm realm : realms) {
            // add domain
            writer.println("    " + realm.getDomainFqdn().toLowerCase(Locale.ENGLISH) + " = " + realm.getRealmName());
            // add each domain controller
            for (String kdc : realm.getKdcs()) {
                writer.println("    " + kdc.toLowerCase(Locale.ENGLISH) + " = " +
                        realm.getRealmName());
            }
        }
    }


    /**
     * Only the login's side effect matters: with refreshKrb5Config true, Krb5LoginModule rereads
     * the Kerberos configuration before authenticating. The outcome of the login is not used, so
     * any LoginException is discarded, while other exceptions still propagate to the caller.
     */
    protected static void reloadKrb5Config() throws Exception {
        Krb5LoginModuleConfigEntry krb5ConfigEntry = Krb5LoginModuleConfigEntry.create();
        krb5ConfigEntry.setRefreshkrb5Config(true);
        krb5ConfigEntry.setPrincipal("dummy@DUMMY");
        try {
            Configuration config = new DynamicConfiguration(CONFIG_NAME, new AppConfigurationEntry[]{krb5ConfigEntry});
            // dummy password
            CallbackHandler callbackHandler = new PasswordCallbackHandler("dummypassword".toCharArray());
            LoginContext loginContext = new LoginContext(CONFIG_NAME, null, callbackHandler, config);
            loginContext.login();
        } catch (LoginException ex) {
            // ignore this error
        }
    }


}
