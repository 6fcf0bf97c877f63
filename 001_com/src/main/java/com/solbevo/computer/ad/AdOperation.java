package com.solbevo.computer.ad;

import com.jaldetro.directory.model.AdDomain;
import com.solbevo.computer.common.profiling.AdProfileEntry;
import com.solbevo.computer.common.profiling.ProfileEntry;
import com.solbevo.computer.common.util.Assert;
import com.solbevo.computer.ldap.AttributeDef;
import com.solbevo.computer.ldap.LdapConnection;
import com.solbevo.computer.ldap.LdapCreateEntryRequest;
import com.solbevo.computer.ldap.LdapException;
import com.solbevo.computer.ldap.LdapModifyEntryRequest;
import com.solbevo.computer.ldap.LdapSearchFilter;
import com.solbevo.computer.ldap.LdapSearchResult;
import com.solbevo.computer.ldap.LdapSubsystem;
import com.solbevo.computer.service.AdConfig;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Computer account operations in one domain, each run as a retryable task on a join-account
 * connection. Containers are given relative to the domain (for example "OU=Desktops" or
 * "CN=Computers"); results are the account's distinguished name.
 */
public class AdOperation {
    private static final Logger logger = LogManager.getLogger();

    /** userAccountControl of a workstation trust account. */
    static final int UF_WORKSTATION_TRUST_ACCOUNT = 0x1000;
    static final String DEFAULT_CONTAINER_RDN = "CN=Computers";

    private final AdConfig.AdConnectionSpec adConnSpec;

    AdOperation(AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "connection spec cannot be null");
        Assert.notNull(adConnSpec.adDomain, "domain cannot be null");
        this.adConnSpec = adConnSpec;
    }

    LdapConnection getLdapConnection() throws LdapException {
        return LdapSubsystem.getLdapClient().getConnection(adConnSpec.adDomain);
    }

    private AdDomain domain() {
        return adConnSpec.adDomain;
    }

    String containerDn(String containerRdn) {
        String rdn = StringUtils.isBlank(containerRdn) ? DEFAULT_CONTAINER_RDN : containerRdn;
        return StringUtils.endsWithIgnoreCase(rdn, domain().getContext()) ? rdn : rdn + "," + domain().getContext();
    }

    static String computerDn(String containerDn, String accountName) {
        return "CN=" + accountName + "," + containerDn;
    }

    /**
     * The quoted, UTF-16LE form Active Directory takes for unicodePwd.
     */
    static byte[] encodePassword(String password) {
        return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * The DN of the named computer account under the base (the whole domain when blank).
     */
    static String findComputer(LdapConnection connection, String baseDn, String accountName) throws LdapException {
        LdapSearchResult result = connection.search(baseDn, LdapConnection.RETURN_MINIMUM_ATTRS,
                LdapSearchFilter.COMPUTER_BY_NAME, accountName);
        if (result.getSize() == 0) {
            throw new LdapException.LdapEntryNotFoundException(baseDn, accountName);
        }
        if (result.getSize() > 1) {
            throw new LdapException.LdapTooManyEntriesFoundException(baseDn, accountName);
        }
        return result.getEntries().get(0).getDn();
    }

    /**
     * A task named for logs and profiled per domain; by default every retryable failure is
     * retried while attempts remain, and the rest are thrown.
     */
    abstract class AdTask<T> extends RetryableTask<T> {
        private final String name;
        private ProfileEntry profileEntry;

        AdTask(String name) {
            super(AdOperation.this);
            this.name = name;
        }

        @Override
        String getTaskName() {
            return name + "[" + adConnSpec.requestId + "]";
        }

        @Override
        void handleException(LdapException e, boolean retryAllowed) throws LdapException {
            if (!retryAllowed || !e.isRetryableError()) {
                throw e;
            }
        }

        @Override
        public ProfileEntry getProfileEntry() {
            if (profileEntry == null) {
                profileEntry = new AdProfileEntry(domain().getSuffix(), null);
            }
            return profileEntry;
        }
    }

    public String createComputerAccount(String containerRdn, String accountName, String password, String description)
            throws LdapException {
        return new AdTask<String>("createComputerAccount") {
            @Override
            String compute(LdapConnection connection) throws LdapException {
                String containerDn = containerDn(containerRdn);
                connection.ensureEntryExists(containerDn);
                String dn = computerDn(containerDn, accountName);
                LdapCreateEntryRequest request = LdapSubsystem.getLdapClient().getCreateEntryRequest(dn);
                request.addAttribute(AttributeDef.objectClass, "top", "person", "organizationalPerson", "user", "computer");
                request.addAttribute(AttributeDef.cn, accountName);
                request.addAttribute(AttributeDef.sAMAccountName, accountName + "$");
                request.addAttribute(AttributeDef.userAccountControl, Integer.toString(UF_WORKSTATION_TRUST_ACCOUNT));
                request.addAttribute(AttributeDef.unicodePwd, encodePassword(password));
                if (StringUtils.isNotEmpty(description)) {
                    request.addAttribute(AttributeDef.description, description);
                }
                connection.createEntry(request);
                logger.info("Created computer account {} on {}", dn, connection.getConnectedAdController());
                return dn;
            }
        }.call();
    }

    public String moveComputerAccount(String targetContainerRdn, String accountName) throws LdapException {
        return new AdTask<String>("moveComputerAccount") {
            @Override
            String compute(LdapConnection connection) throws LdapException {
                String targetDn = containerDn(targetContainerRdn);
                connection.ensureEntryExists(targetDn);
                String dn = findComputer(connection, domain().getContext(), accountName);
                connection.moveEntry(dn, targetDn);
                String newDn = computerDn(targetDn, accountName);
                logger.info("Moved computer account {} to {}", dn, newDn);
                return newDn;
            }
        }.call();
    }

    /**
     * Deletes the named account; a missing account is an error unless ignoreMissing, in which
     * case null is returned.
     */
    public String deleteComputerAccount(String accountName, boolean ignoreMissing) throws LdapException {
        return new AdTask<String>("deleteComputerAccount") {
            @Override
            String compute(LdapConnection connection) throws LdapException {
                String dn;
                try {
                    dn = findComputer(connection, domain().getContext(), accountName);
                } catch (LdapException.LdapEntryNotFoundException e) {
                    if (ignoreMissing) {
                        return null;
                    }
                    throw e;
                }
                connection.deleteEntry(dn);
                logger.info("Deleted computer account {}", dn);
                return dn;
            }
        }.call();
    }

    /**
     * Sets a new password on the account and makes it an enabled workstation account again.
     */
    public String resetComputerAccount(String containerRdn, String accountName, String password) throws LdapException {
        return new AdTask<String>("resetComputerAccount") {
            @Override
            String compute(LdapConnection connection) throws LdapException {
                String dn = findComputer(connection, containerDn(containerRdn), accountName);
                LdapModifyEntryRequest request = LdapSubsystem.getLdapClient().getModifyEntryRequest(dn);
                request.replaceAttribute(AttributeDef.unicodePwd, encodePassword(password));
                request.replaceAttribute(AttributeDef.userAccountControl, Integer.toString(UF_WORKSTATION_TRUST_ACCOUNT));
                connection.modifyEntry(request);
                logger.info("Reset computer account {}", dn);
                return dn;
            }
        }.call();
    }

    /**
     * Whether the account exists under the container DN (the whole domain when blank).
     */
    public boolean computerAccountExists(String containerDn, String accountName) throws LdapException {
        return new AdTask<Boolean>("computerAccountExists") {
            @Override
            Boolean compute(LdapConnection connection) throws LdapException {
                String base = StringUtils.isBlank(containerDn) ? domain().getContext() : containerDn;
                try {
                    findComputer(connection, base, accountName);
                    return true;
                } catch (LdapException.LdapEntryNotFoundException e) {
                    return false;
                }
            }
        }.call();
    }
}
