package com.jaldetro.directory.api;

import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdGroup;
import com.jaldetro.directory.model.AdUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Directory validation, lookup and authentication operations. Methods whose comments say "Domain
 * may be modified" or mark the domain as "(Modified)" change the AdDomain passed in, so a caller
 * that needs the original values must copy it first. Most lookups report "not found" by returning
 * null rather than an empty list, so results need a null check. The substring searches are the
 * exception and return an empty list. getUserGuid declares no checked exception and also returns
 * null on error. Most passwords are char[], so the caller can overwrite the array once the call
 * returns.
 */
public interface AdAccessManager
{	
	/**
	 * Deprecated. AdTopologyManager declares the same signature, and timeoutMs is in milliseconds.
	 */
	@Deprecated
	public List<String> getTrustedDomains(AdDomain domain, int timeoutMs) throws Exception;

	// Domain may be modified.
	public void validateADDomainBindInfo(AdDomain domain) throws InvalidADDomainConfigException;

	// Domain may be modified.
	public void validateADDomainBindInfoDiscardingOldURIs(
			AdDomain domain, String domainMapStr) throws InvalidADDomainConfigException;

	// Domain may be modified.
	public void validateADDomainBindInfoDiscardingOldURIs(
			AdDomain domain, String domainMapStr, AdValidateDomainOptions options) throws InvalidADDomainConfigException;

	/**
	 * Validate groups in the domain and replace group data with good groups.
	 * @param domain (Modified) Domain containing groups to validate and replace if successful.
	 * @throws InvalidADDomainConfigException
	 */
	public void validateADDomainGroups(AdDomain domain) throws InvalidADDomainConfigException;

	/**
	 * Validate groups in the domain and replace group data with good groups.
	 * @param domain (Modified) Domain containing groups to validate and replace if successful.
	 * @param options - to pass in options like useGlobalCatalog and useConnectionStatuses.
	 * @throws InvalidADDomainConfigException
	 */
	public void validateADDomainGroups(AdDomain domain, AdValidateGroupOptions options)
			throws InvalidADDomainConfigException;

	/**
	 * Validate the supplied group and if successful add it to the given domain groups.
	 * If   group is invalid, must fill in information about validateGroupError properly
	 * @param domain (Modified) Domain containing groups that the new group is to be validated against.
	 * @param group
	 * @throws InvalidADDomainConfigException
	 */
	public void validateADDomainGroup(AdDomain domain, AdGroup group)
			throws InvalidADDomainConfigException;

	/**
	 * Validate the username/password on an AD domain.
	 *
	 * @param domain
	 * @throws InvalidADDomainConfigException
	 */
	public void validateADSysPrepUser(AdDomain domain)
			throws InvalidADDomainConfigException;

	/**
	 * Validates if user has privileges to create OUs under domain
	 *
	 * @param domain
	 * @param sysPrepOU
	 * @throws InvalidADDomainConfigException
	 */
	public void validateOrganizationUnit(AdDomain domain, String sysPrepOU)
			throws InvalidADDomainConfigException;

	// Returns null if domain cannot be found.
	public AdDomainUsersResult getDomainUsers(String domain) throws Exception;

	/**
	 * Takes the domain by name rather than as an AdDomain, and returns an AdUser.
	 */
	public AdUser authenticateServiceAccount(String serviceAcctName, char[] serviceAcctpasswd, String domainName) throws Exception;

	// returns a null GUID string if not found.
	public String getGroupGuid(String samAccountName, String domain) throws Exception;

	// returns a null GUID string if not found.
	public String getGroupGuid(String samAccountName, AdDomain domain) throws Exception;

	// resultGroups - if not empty, only these groups will be considered.
	// Returns mapped group or null if not mapped.
	public String getMappedGroup(String groupName, String domainName, Set<String> resultGroups) throws Exception;

	/** Gets the names of groups that a user is a member of.
	 * returns null if none found or error occurred.
	 */
	public List<String> getGroupsForUser(String samAccountName, AdDomain domain) throws Exception;

	/** Gets the names of groups that a user is a member of and that are associated with Admin entitlements.
	 * returns null if none found or error occurred.
	 */
	public List<String> getGroupsForAdmin(String samAccountName, AdDomain domain) throws Exception;

	// returns null if none found
	public List<String> getUserGroupGuids(String samAccountName, String domain) throws Exception;

	// returns null if none found.
	public List<String> getUserGroupGuids(String samAccountName, AdDomain domain) throws Exception;

	// returns null if none found
	public List<AdGroup> getUserGroups(String samAccountName, AdDomain domain) throws Exception;

	// returns null if none found
	public List<AdGroup> getUserGroups(String samAccountName, String domain) throws Exception;

	/** Get the guids for the group names
	 *
	 * @param groups
	 * @param domain
	 * @return If the group name passed in can not be normalized or if a group name could not be
	 * matched against the input domain, the group name will not be added to the results list
	 * and an error will be logged, i.e. calling method may need to verify that the number of
	 * results match the number requested.
	 * @throws Exception
	 */
	public List<String> getGroupGuids(List<String> groups, AdDomain domain) throws Exception;

	/**
	 * @param samAccountName
	 * @param domain
	 * @return null if none or error occurred
	 */
	public String getUserGuid(String samAccountName, String domain);

	/**
	 * @param sid
	 * @param matchResdomain May be null if user is expected to be in a trusted domain
	 * @return <resdomain>:<guid> or null if not found
	 * @throws Exception
	 */
	public String getGuidBySid(String sid, String matchResdomain) throws Exception;

	/**
	 * The second argument, named HTTP_USER, is a char[] in the position the password takes in
	 * authenticateUser.
	 */
	public AdUser authenticateUserViaSSO(String username, char[] HTTP_USER,  String domainName)
			throws Exception;

	// Authentication APIs - note - username could be in the form of canonical, UPN, or legacy domain/user

	public AdUser authenticateUser(String username, char[] password, String domainName)
			throws Exception;

	/**
	 * Do not determined whether other users with the same name exist  in the same domain
	 *
	 * @param username
	 * @param password
	 * @param domainName
	 * @return logged in user
	 * @throws Exception
	 */
   public AdUser authenticateUser(String username, char[] password, String domainName, ExpiredPasswordMode expiredPwMode)
			throws Exception;

	/**
	 * Determine if user is a member of AD group given by ENTITLEMENT_NAME_IT_ADMIN reference data value.
	 */
	public AdUser authenticateAdministrator(String username, char[] password, String domainName)
			throws Exception;

	/**
	 * Shares its parameter list with authenticateUser and authenticateAdministrator, so calling
	 * the wrong one still compiles. Choose the method for the check you want.
	 */
	public AdUser authenticate(String username, char[] password, String domainName)
				throws Exception;
 	/**
 	 * Takes suppliedUplInfo and authNRealm where authenticate takes username and domainName. All
 	 * three arguments are untyped strings or arrays, so swapped arguments compile.
 	 */
 	public AdUser authenticateV2(String suppliedUplInfo, char[] password, String authNRealm)
			throws Exception;

	// gets groups for domain - if trusted domains are configured, gets groups for them as well.
	public List<AdGroup> getDomainGroups(AdDomain domain)
			throws Exception;

	/** Gets groups in the domain or all trusted domains matching the given filter substring.
	 * If none match, returns an empty list.
	 */
	public List<AdGroup> getDomainGroupsMatchingSubstring(AdDomain domain, String filterStr)
			throws Exception;

	/** Gets users in the domain or all trusted domains matching the given filter substring.
	 * If none match, returns an empty list.
	 */
	public List<AdUser> getDomainUsersMatchingSubstring(AdDomain domain, String filterStr)
			throws Exception;

	/** Attempts to change the user's password from old to new.
	 */
	public AdChangePasswordResult changePassword(String username, String newPassword, char[] oldPassword,
			char[] newPasswordPw) throws Exception;

	/**  Looks for the given user in the domain (not including trusted domains).
	 */
	public boolean isUserInDomain(String userName, String adDomain) throws Exception;

	/**
	 * Finds the user in the provided domainName
	 */
	public AdUser getUserByGuidAndDomain(String userGuid, String domain) throws Exception;

	/**
	 * Searches for the group in the provided domain by guid
	 */
	public AdGroup getGroupByGuidAndDomain(String groupGuid, String domain) throws Exception;


	/** Validate the service account in the given domain object.
	 *
	 * @param domain Domain object with service account creds to validate.
	 * @param domainAccount The service account to validate.
	 */
	public void validateServiceAccount(AdDomain domain, AdDomainAccount domainAccount)
			throws Exception;

	/**
	 * validateServiceAccount returns nothing, while this form returns an AdUser. Both declare
	 * Exception.
	 */
	public AdUser validateServiceAccountV2(AdDomain addomain, AdDomainAccount account)
			throws Exception;

	/** Validate the domain join account in the given domain object.
	 *
	 * @param domain Domain object with domain join account creds to validate.
	 * @param account The domain join account to validate.
	 */
	public void validateDomainJoinAccount(AdDomain domain, AdDomainAccount account)
			throws Exception;

	/**
	 * The AdUser-returning counterpart of the void validateDomainJoinAccount above.
	 */
	public AdUser validateDomainJoinAccountV2(AdDomain addomain, AdDomainAccount ac)
			throws Exception;

	/** Validate the domain enrollment account in the given domain object.
	 *
	 * @param domain Domain object with domain enrollment account creds to validate.
	 * @param account The domain enrollment account to validate.
	 */
	public void validateDomainEnrollmentAccount(AdDomain domain, AdDomainAccount account)
			throws Exception;

	/**
	 * The AdUser-returning counterpart of the void validateDomainEnrollmentAccount above.
	 */
	public AdUser validateDomainEnrollmentAccountV2(AdDomain domain, AdDomainAccount account)
			throws Exception;


	/**
	 * Unlike most lookups here, this declares only InvalidADDomainConfigException, so callers need
	 * not catch Exception.
	 */
	public AdFindUserResult findUser(String username, String domainName) throws InvalidADDomainConfigException;

	/**
	 * Adds the searchGC flag. The two-argument form gives the caller no way to set it.
	 */
	public AdFindUserResult findUser(String username, String domainName, boolean searchGC) throws InvalidADDomainConfigException;

	/**
	 * Fetches OUs from a domain controller.
	 *
	 * @param domain Active Directory domain that OUs need to be fetched from
	 * @param request Parameters of the OU fetch
	 * @return An object that captures the completion status, and elapsed time for the operation
	 */
	public abstract AdGetOrgUnitResponse getOrganizationUnits(AdDomain domain, AdGetOrgUnitRequest request) throws Exception;

	/**
	 * Searches domain controller for *up to* maxOrgUnits OUs, and pattern matches them.
	 *
	 * @param domain Domain to search on
	 * @param pattern To match
	 * @param maxOrgUnits To stop searching less that LDAP limit for results
	 * @return List of matching OUs
	 */
	public abstract List<String> searchDomainOrgUnits(AdDomain domain, String pattern, int maxOrgUnits) throws Exception;

	/**
	 * Its name pairs it with validateSysPrepPrivs below. It takes no domain, so it reports one
	 * value regardless of domain.
	 */
	public boolean isValidateSysPrepAcctPrivs();

	/** Verifies that the account has a minimum set of special permissions.
	 * Throws InvalidADDomainConfigException if the permissions requirements aren't met.
	 */
	public void validateSysPrepPrivs(AdDomain addomain, AdDomainAccount account) throws InvalidADDomainConfigException;

	/**
	 * Deprecated. AdTopologyManager.notifyNewDomain has the same signature and points to
	 * notifyNewDomainV2, which takes no argument.
	 */
	@Deprecated
	public void notifyNewDomain(String domain);

	// Uses the search base from the supplied domain and the supplied user name to looks his UPN up and return it.
	public String buildLDAPBindUsername(AdDomain domain, AdUser user)
					throws NamingException;

	// Builds canonical name for supplied domain and account.
	public String buildLDAPBindUsername(AdDomain domain, AdDomainAccount account);

	// Some AD domains use attribute class "document" for OUs
    // which is not compliant with standards of using class organizational unit. This flags lets the admin ignore the OUs scanned in AD domain.
	public boolean isBypassOuObjectClassValidation();

	// Returns true if the supplied user is a service account of the domain.
	public boolean isServiceAccount(AdDomain adDomain, String normalizedUser);

	/** Returns map of GUIDs to DNs for the AD well-known objects for the given domain.
	 */
	public Map<String, String> getWellKnownObjectMap(AdDomain domain) throws Exception;
}
