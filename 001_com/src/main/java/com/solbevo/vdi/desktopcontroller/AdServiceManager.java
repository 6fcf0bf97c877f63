/*
 * Creates one shared wrapper around an Active Directory service taken from a factory and
 * initialised with the configuration map. The computer account methods build a connection spec
 * from the pool information. Each account method either rethrows a failure or only logs it,
 * depending on the pool's ignoreADServiceError flag. Site lookups decrypt a stored password and
 * ask the service for the domain's sites. isValidAdSite first reads the domain credentials from an
 * LDAP entry, then checks the site name against that list.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdService;
import com.solbevo.daas.cloneprep.service.AdServiceInitSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.adobject.AdSite;
import com.solbevo.daas.cloneprep.service.adobject.AdSites;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class AdServiceManager {

	private static final Logger log = Logger.getLogger(AdServiceManager.class);

	private static AdServiceManager instance = null;
	private AdService adService = null;

	/**
	 * Synchronized, so concurrent first callers wait while one thread creates and initialises the
	 * instance. Later calls return the same object without initialising it again.
	 */
	public static synchronized AdServiceManager getInstance() {
		if (instance == null) {
			instance = new AdServiceManager();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Failures are logged and not thrown, so getInstance still returns an instance even when
	 * initialisation fails.
	 */
	public void initialize() {
		try {
			AdServiceInitSpec adInitSpec = new AdServiceInitSpec();
			adInitSpec.initMap = NgvcHelper.getConfigManagerInitMap();
			adService = ServiceFactory.getInstance().getAdService();

			adService.initialize(adInitSpec);
		} catch (Exception E) {
			log.error("Error initializing AD Service", E);
		}
	}

	public void shutdown() {
		adService.shutdown();
	}

	public void createComputerAccount(PoolInformation poolInfo, VirtualCenterDriver vcd, String vmName) throws Exception {
		try {
			AdConfig.AdConnectionSpec adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
			// The service generates the password, choosing its form from the pool's Linux-only
			// flag. It returns the account name, which is only logged.
			String compAccount = adService.createComputerAccount(adConnSpec, poolInfo.getContainerPathRDN(), vmName, adService.generateComputerAccountDomainPassword(poolInfo.isLinuxOnly()),
					"Account created for Full Clone virtual machine by Horizon Server.");
			log.debug("Computer account: {} successfully created for the vm: {}", compAccount, vmName);
		} catch (Exception e) {
			log.error("Error creating computer account for the vm: {}", vmName);
			log.debug("createComputerAccount failed.", e);
			// When the pool ignores AD errors, the failure is logged and the method returns
			// normally.
			if (!poolInfo.ignoreADServiceError()) {
				throw e;
			}
		}
	}

	public void resetComputerAccount(PoolInformation poolInfo, VirtualCenterDriver vcd, String vmName, String description) throws Exception {
		try {
			AdConfig.AdConnectionSpec adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
			// Same flow as createComputerAccount, but the description comes from the caller.
			String compAccount = adService.resetComputerAccount(adConnSpec, poolInfo.getContainerPathRDN(), vmName, adService.generateComputerAccountDomainPassword(poolInfo.isLinuxOnly()),
					description);
			log.debug("Computer account: {} successfully reset for the vm: {}", compAccount, vmName);
		} catch (Exception e) {
			log.debug("resetComputerAccount failed", e);
			if (!poolInfo.ignoreADServiceError()) {
				log.error("Failure to reset computer account for the vm: {}", vmName);
				throw e;
			} else {
				// The ignored failure is reported as a warning here, where createComputerAccount
				// and deleteComputerAccount only log an error.
				log.warn("Skipping errors in pre-creation of computer account for the vm: {}", vmName);
			}
		}
	}

	public void deleteComputerAccount(PoolInformation poolInfo, VirtualCenterDriver vcd, String vmName) throws Exception {
		try {
			AdConfig.AdConnectionSpec adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
			adService.deleteComputerAccount(adConnSpec, vmName, poolInfo.isLinuxOnly());
			log.debug("Computer account successfully deleted for the vm: {}", vmName);
		} catch (Exception e) {
			log.error("Error deleting computer account for the vm {}", vmName);
			log.debug("deleteComputerAccount failed.", e);
			if (!poolInfo.ignoreADServiceError()) {
				throw e;
			}
		}
	}

	/**
	 * Returns null on any failure, including a failed password decryption, so callers must expect
	 * null.
	 */
	public AdSites getSites(String AdDomainFqdn, String username, String encryptedPassword) throws Exception {

		AdSites adSites = null;

		try {
			AdConfig.AdConnectionSpec adConnSpec = new AdConfig.AdConnectionSpec();

			String password = SecurityManagerUtil.decryptAsText(encryptedPassword);
			adConnSpec.password = password;
			AdConfig.AdConnectionId adConnId = new AdConfig.AdConnectionId();
			adConnId.fqdn = AdDomainFqdn;
			adConnId.userName = username;

			adConnSpec.adConnId = adConnId;
			adSites = adService.getAdSites(adConnSpec);
		} catch (Exception e) {
			log.error("Error fetching sites from AD {}", AdDomainFqdn);
			log.debug("getAdSites failed.", e);
		}

		return adSites;
	}

	/**
	 * Returns false for null arguments, a failed directory read, a failed site fetch, or no
	 * matching site.
	 */
	public boolean isValidAdSite(String ngvcAdDN, String siteName) {

		String domainfqdn = null;
		String username = null;
		String encryptedPwd = null;
		Attributes adEntry = null;
		DirContext context = null;
		AdSites adSites = null;

		if (ngvcAdDN == null || siteName == null) {
			return false;
		}

		try {
			LdapContextManager ldap = LdapContextManager.getInstance();
			context = ldap.getLdapContext();

			// Converts the full DN into a name relative to the pool's base DN before reading its
			// attributes.
			String adRdn = Util.dnToRdn(ngvcAdDN, ldap.getBaseDN());

			adEntry = context.getAttributes(adRdn);

			domainfqdn = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainFQDN", true);
			username = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainUsername", true);
			encryptedPwd = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainPassword", true);
		} catch (Exception e) {
			log.error("Error fetching NGVC AD Domain object attributes for {}", ngvcAdDN);
			log.debug("Error fetching NGVC AD Domain object.", e);
			return false;
		} finally {
			// The context is closed whether or not the read succeeds, before any call to AD.
			Util.closeContext(context, false);
		}

		try {
			// A null result from getSites makes the loop throw, and the catch below turns that
			// into false.
			adSites = getSites(domainfqdn, username, encryptedPwd);

			for (AdSite adSite : adSites.sites) {
				// Matching ignores case, so a site stored as "Main-Site" matches a request for
				// "main-site".
				if (adSite.cn.equalsIgnoreCase(siteName)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.debug("getSites failed for Domain FQDN {}", domainfqdn);
			return false;
		}

		return false;
	}
}
