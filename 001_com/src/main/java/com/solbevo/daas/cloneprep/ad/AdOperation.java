package com.solbevo.daas.cloneprep.ad;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.config.PublicConfigKey;
import com.solbevo.daas.cloneprep.ldap.LdapException;
import com.solbevo.daas.cloneprep.ldap.dns.DnsLookup;
import com.solbevo.daas.cloneprep.ldap.dns.DnsSrvRecord;
import com.solbevo.daas.cloneprep.ldap.ubid.UbidLdapConnection;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.BaseClonePrepServiceImpl;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.adobject.AdSite;
import com.solbevo.daas.cloneprep.service.adobject.AdSites;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Manages the computer accounts of clones in Active Directory. Each operation connects to a
 * domain controller of the domain (those of the AD site first), binds with the domain account
 * of the connection spec, and reports the controller it used.
 */
public class AdOperation implements AutoCloseable {
    private static final CPLogger logger = new CPLogger(AdOperation.class);

    /** userAccountControl of a workstation trust account (a domain member computer). */
    public static final int WORKSTATION_TRUST_ACCOUNT = 0x1000;
    public static final int LDAP_PORT = 389;
    public static final int LDAPS_PORT = 636;

    private static final SecureRandom random = new SecureRandom();
    /** Characters of generated passwords: printable ASCII without space and quote. */
    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,-./:;<=>?@[]^_{|}~";
    private static final String LINUX_PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    public static final int WINDOWS_PASSWORD_LENGTH = 120;
    public static final int LINUX_PASSWORD_LENGTH = 32;

    private final AdConfig.AdConnectionSpec adConnSpec;
    private final String domainDn;
    private UbidLdapConnection connection;

    public AdOperation(AdConfig.AdConnectionSpec adConnSpec) {
        this.adConnSpec = adConnSpec;
        this.domainDn = toDomainDn(adConnSpec.adConnId.fqdn);
    }

    /**
     * A random password for a computer account: 120 characters for Windows guests, 32
     * alphanumeric ones for Linux guests (whose join tools accept fewer characters).
     */
    public static String generateComputerAccountDomainPassword(boolean isLinux) {
        String chars = isLinux ? LINUX_PASSWORD_CHARS : PASSWORD_CHARS;
        int length = isLinux ? LINUX_PASSWORD_LENGTH : WINDOWS_PASSWORD_LENGTH;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** "example.com" gives "DC=example,DC=com". */
    public static String toDomainDn(String fqdn) {
        StringBuilder sb = new StringBuilder();
        for (String label : fqdn.split("\\.")) {
            if (!label.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append("DC=").append(label);
            }
        }
        return sb.toString();
    }

    /**
     * DN of the container of the computer accounts. The container path is relative to the domain
     * unless it already ends with the domain's DN; an empty path means the default Computers
     * container.
     */
    public String getContainerDn(String containerPath) {
        if (containerPath == null || containerPath.isBlank()) {
            return "CN=Computers," + domainDn;
        }
        if (containerPath.toLowerCase(Locale.ROOT).endsWith(domainDn.toLowerCase(Locale.ROOT))) {
            return containerPath;
        }
        return containerPath + "," + domainDn;
    }

    private static String accountName(String computerName) {
        return computerName.toUpperCase(Locale.ROOT) + "$";
    }

    /**
     * Connects to a domain controller, unless connected already. The controllers are those the
     * connection spec lists, else those of the AD_DOMAIN_CONTROLLERS setting when set, else those
     * found in DNS, else the domain name itself.
     * A refused login ends the attempt; unreachable controllers are skipped.
     */
    public void connect() throws LdapException {
        if (connection != null) {
            return;
        }
        UbidLdapConnection.Encryption encryption = getEncryption();
        int defaultPort = encryption == UbidLdapConnection.Encryption.SSL ? LDAPS_PORT : LDAP_PORT;
        LdapException lastFailure = null;
        for (DnsSrvRecord dc : findDomainControllers(defaultPort)) {
            try {
                connection = UbidLdapConnection.connect(dc.getHost(), dc.getPort(), encryption, getBindName(),
                        adConnSpec.password);
                return;
            } catch (LdapException.LdapConnectionException e) {
                logger.warn("Domain controller {} is not reachable: {}", dc, e.getMessage());
                lastFailure = e;
            }
        }
        throw lastFailure != null ? lastFailure
                : new LdapException.LdapConnectionException("No domain controller found for " + adConnSpec.adConnId.fqdn, null);
    }

    private UbidLdapConnection.Encryption getEncryption() {
        Integer method = adConnSpec.encryptionMethod;
        if (method == null) {
            return UbidLdapConnection.Encryption.NONE;
        }
        return switch (method) {
            case 1 -> UbidLdapConnection.Encryption.SSL;
            case 2 -> UbidLdapConnection.Encryption.START_TLS;
            default -> UbidLdapConnection.Encryption.NONE;
        };
    }

    /** A user name that is a DN or has a domain part is used as it is; else user@domain. */
    private String getBindName() {
        String user = adConnSpec.adConnId.userName;
        if (user == null || user.contains("@") || user.contains("=") || user.contains("\\")) {
            return user;
        }
        return user + "@" + adConnSpec.adConnId.fqdn;
    }

    private List<DnsSrvRecord> findDomainControllers(int defaultPort) {
        List<DnsSrvRecord> controllers = new ArrayList<>();
        String[] listed = adConnSpec.adConnId.domainControllers;
        String configured = listed != null && listed.length > 0 ? String.join(",", listed)
                : BaseClonePrepServiceImpl.getSetting(PublicConfigKey.AD_DOMAIN_CONTROLLERS.name());
        if (configured != null && !configured.isBlank()) {
            for (String entry : configured.split(",")) {
                String hostPort = entry.trim();
                int colon = hostPort.lastIndexOf(':');
                if (colon > 0) {
                    controllers.add(new DnsSrvRecord(0, 0, Integer.parseInt(hostPort.substring(colon + 1)),
                            hostPort.substring(0, colon)));
                } else if (!hostPort.isEmpty()) {
                    controllers.add(new DnsSrvRecord(0, 0, defaultPort, hostPort));
                }
            }
            return controllers;
        }
        try {
            for (DnsSrvRecord record : DnsLookup.getInstance().lookupDomainControllers(adConnSpec.adConnId.fqdn,
                    adConnSpec.adConnId.site, null)) {
                controllers.add(new DnsSrvRecord(record.getPriority(), record.getWeight(), defaultPort, record.getHost()));
            }
        } catch (LdapException e) {
            logger.debug("Domain controller lookup failed, using the domain name: {}", e.getMessage());
        }
        if (controllers.isEmpty()) {
            controllers.add(new DnsSrvRecord(0, 0, defaultPort, adConnSpec.adConnId.fqdn));
        }
        return controllers;
    }

    /** Host name of the domain controller in use; null before connect. */
    public String getConnectedAdController() {
        return connection != null ? connection.getHost() : null;
    }

    /** DN of the computer account, or null when the domain has none of that name. */
    public String findComputerAccount(String computerName) throws LdapException {
        connect();
        List<SearchResultEntry> entries = connection.search(domainDn, SearchScope.SUB,
                Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "computer"),
                        Filter.createEqualityFilter("sAMAccountName", accountName(computerName))));
        return entries.isEmpty() ? null : entries.get(0).getDN();
    }

    /**
     * Creates the computer account in the container and sets its password. Returns its DN.
     */
    public String createComputerAccount(String containerPath, String computerName, String password,
            String description) throws LdapException {
        connect();
        String dn = "CN=" + computerName + "," + getContainerDn(containerPath);
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("objectClass", "top", "person", "organizationalPerson", "user", "computer"));
        attributes.add(new Attribute("cn", computerName));
        attributes.add(new Attribute("sAMAccountName", accountName(computerName)));
        attributes.add(new Attribute("userAccountControl", Integer.toString(WORKSTATION_TRUST_ACCOUNT)));
        attributes.add(new Attribute("dNSHostName",
                computerName.toLowerCase(Locale.ROOT) + "." + adConnSpec.adConnId.fqdn.toLowerCase(Locale.ROOT)));
        attributes.add(new Attribute("unicodePwd", encodePassword(password)));
        if (description != null) {
            attributes.add(new Attribute("description", description));
        }
        connection.add(dn, attributes.toArray(new Attribute[0]));
        logger.debug("Created computer account {} on {}", dn, getConnectedAdController());
        return dn;
    }

    /**
     * Sets a new password on an existing computer account, first moving it into the container if
     * it lives elsewhere. A missing account is created. Returns the account's DN.
     */
    public String resetComputerAccount(String containerPath, String computerName, String password,
            String description) throws LdapException {
        String dn = findComputerAccount(computerName);
        if (dn == null) {
            logger.info("Computer account {} does not exist; creating it", computerName);
            return createComputerAccount(containerPath, computerName, password, description);
        }
        String containerDn = getContainerDn(containerPath);
        if (!isInContainer(dn, containerDn)) {
            try {
                connection.move(dn, "CN=" + computerName, containerDn);
            } catch (LdapException e) {
                LdapException fault = new LdapException("Computer account " + dn + " is not in " + containerDn
                        + " and cannot be moved there: " + e.getMessage(), e);
                fault.setFaultType(Fault.FaultType.AD_FAULT_CANNOT_MOVE_MACHINE_ACCT);
                throw fault;
            }
            dn = "CN=" + computerName + "," + containerDn;
        }
        List<Modification> modifications = new ArrayList<>();
        modifications.add(new Modification(ModificationType.REPLACE, "unicodePwd", encodePassword(password)));
        if (description != null) {
            modifications.add(new Modification(ModificationType.REPLACE, "description", description));
        }
        connection.modify(dn, modifications.toArray(new Modification[0]));
        logger.debug("Reset computer account {} on {}", dn, getConnectedAdController());
        return dn;
    }

    /**
     * Deletes the computer account with anything below it. A missing account is not an error.
     */
    public void deleteComputerAccount(String computerName) throws LdapException {
        String dn = findComputerAccount(computerName);
        if (dn == null) {
            logger.info("Computer account {} does not exist; nothing to delete", computerName);
            return;
        }
        connection.deleteSubtree(dn);
        logger.debug("Deleted computer account {} on {}", dn, getConnectedAdController());
    }

    /**
     * The sites of the forest, read from the configuration naming context.
     */
    public AdSites getAdSites() throws LdapException {
        connect();
        AdSites sites = new AdSites();
        List<SearchResultEntry> rootDse = connection.search("", SearchScope.BASE,
                Filter.createPresenceFilter("objectClass"), "configurationNamingContext");
        String configDn = rootDse.isEmpty() ? null : rootDse.get(0).getAttributeValue("configurationNamingContext");
        if (configDn == null) {
            configDn = "CN=Configuration," + domainDn;
        }
        List<SearchResultEntry> entries = connection.search("CN=Sites," + configDn,
                SearchScope.ONE, Filter.createEqualityFilter("objectClass", "site"), "cn");
        for (SearchResultEntry entry : entries) {
            AdSite site = new AdSite();
            site.cn = entry.getAttributeValue("cn");
            site.dn = entry.getDN();
            sites.sites.add(site);
        }
        return sites;
    }

    private static boolean isInContainer(String dn, String containerDn) {
        try {
            return new DN(dn).getParent().equals(new DN(containerDn));
        } catch (LDAPException e) {
            return false;
        }
    }

    /** AD takes a password as the UTF-16LE bytes of the quoted password. */
    private static byte[] encodePassword(String password) {
        return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
