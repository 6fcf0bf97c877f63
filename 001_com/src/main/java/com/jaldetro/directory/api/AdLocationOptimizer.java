package com.jaldetro.directory.api;

import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdDomainAccountStatus;
import com.jaldetro.directory.model.AdDomainConnectionInfo;

import java.util.List;

/**
 * Supplies AD addresses per domain and tracks status for addresses and for service, domain join
 * and enrollment accounts. Address getters return an empty list, not null, for an unknown domain.
 */
public interface AdLocationOptimizer
{
/**
 * Get the (sorted* if in the same site) list of GC addresses (host:port) for the
 * specified domain. Do not consider - and do not attempt to contact - unreachable addresses.
 *  (*Preferring the connected site should only be attempted if domain connection info.connectedSite is non-empty and the known site of the addresses is non-empty.)
 *
 * @param domain The AD domain for which the addresses are to be returned. Cannot be null.
 * @return List of GC host:port addresses. Returns empty list for unknown domain.
 * @throws InvalidADDomainConfigException
 **/
  List<AdAddress> getAddresses(AdDomainConnectionInfo domain) throws InvalidADDomainConfigException;

/**
 * Get the (sorted* if in the same site) list of GC addresses (host:port) for the
 * specified domain that are writable. Do not consider - and do not attempt to contact - unreachable or read-only addresses.
 *  (*Preferring the connected site should only be attempted if domain connection info.connectedSite is non-empty and the known site of the addresses is non-empty.)
 *
 * @param domain The AD domain for which the addresses are to be returned. Cannot be null.
 * @return List of GC host:port addresses that are writable. Returns an empty list for unknown domain.
 *
 **/
  List<AdAddress> getWritableAddresses(AdDomainConnectionInfo domain) throws InvalidADDomainConfigException;

  /**
   * Get the (sorted* if in the same site) list of GC addresses (host:port) for the
   * specified domain, with optional writable filter.
   * If writable boolean is true, only writable GC addresses are returned
   * If writable boolean is false, both readonly and writable GC addresses are returned
   *
   * @param domain  (*Preferring the connected site should only be attempted if domain connection info.connectedSite is non-empty and the known site of the addresses is non-empty.)
   * @param writable If true, only return writable address
   * @return List of AdAddress matching the filter writable.
   *
   * throws InvalidADDomainConfigException
   */
  List<AdAddress> getAddresses(AdDomainConnectionInfo domain, boolean writable)
      throws InvalidADDomainConfigException;

  /**
   * Return addresses determined from a domain connection info object with a
   * (possibly different) domain name.
   *
   * @param domain  (*Preferring the connected site should only be attempted if domain connection info.connectedSite is non-empty and the known site of the addresses is non-empty.)
   * @param domainStr
   */
  List<AdAddress> getAddressesForNewConfig(AdDomainConnectionInfo domain, String domainStr)
      throws InvalidADDomainConfigException;

  /**
   * Counterpart of getAllAddresses(boolean) below, without the writable argument.
   */
  public List<AdAddress> getAllAddresses();

  // Returns list of all addresses from all configured domains, filtered by writable flag
  public List<AdAddress> getAllAddresses(boolean writable);


  /**
   * Unlike the account status updates, this takes the connection info rather than an AdDomain and
   * has no Exception argument. isSuccess and doneWithOp are passed as separate flags.
   */
  void updateAddressStatus(AdDomainConnectionInfo domain, AdAddress address, boolean isSuccess, boolean doneWithOp);

  /**
   * Returns all service accounts (service accounts only) for a domain
   * @param domain
   */
  List<AdDomainAccount> getServiceAccounts(AdDomain domain);

  /**
   * Returns all service accounts (service accounts only) for a domain.
   * Optionally adds setDisplayIgnored accounts.
   * @param domain
   * @param addDisabledToServiceAccs add setDisplayIgnored accounts to returned set?
   */
  List<AdDomainAccount> getServiceAccounts(AdDomain domain, boolean addDisabledToServiceAccs);

  /**
   * Returns status for all service accounts (service accounts only) for a domain.
   *
   * @param domain
   */
  List<AdDomainAccountStatus> getServiceAccountStatuses(AdDomain domain)
      throws InvalidADDomainConfigException;

  /**
   * Updates status for an address of an AD domain service account.
   *
   * @param domain
   * @param serviceAccount
   * @param isSuccess
   */
  void updateServiceAccountStatus(AdDomain domain,
      AdDomainAccount serviceAccount, boolean isSuccess, Exception ex);

  /**
   * Domain join counterpart of getServiceAccounts(AdDomain).
   */
  public List<AdDomainAccount> getDomainJoinAccounts(AdDomain domain);
  /**
   * addIgnoredToDomainJoinAccounts takes the place addDisabledToServiceAccs has for service
   * accounts.
   */
  public List<AdDomainAccount> getDomainJoinAccounts(AdDomain domain, boolean addIgnoredToDomainJoinAccounts);


  /**
   * Declares InvalidADDomainConfigException, while the account list getters declare none.
   */
  public List<AdDomainAccountStatus> getDomainJoinAccountStatuses(AdDomain domain)
      throws InvalidADDomainConfigException;

  /**
   * Updates status for an address of an AD domain join account.
   *
   * @param domain
   * @param domainJoinAccount
   * @param isSuccess
   */
  void updateDomainJoinAccountStatus(AdDomain domain,
      AdDomainAccount domainJoinAccount, boolean isSuccess);

  /**
   * Same as the three-argument form plus an Exception argument, matching
   * updateServiceAccountStatus.
   */
  void updateDomainJoinAccountStatus(AdDomain domain,
                                     AdDomainAccount domainJoinAccount, boolean isSuccess, Exception ex);

  /**
   * Identifies the domain by a string and the account by an existing AdDomainAccountStatus,
   * instead of by AdDomain and AdDomainAccount.
   */
  void updateDomainJoinAccountStatus(String domainLowercase, AdDomainAccountStatus serviceAccountStatus,
                                     boolean isSuccess, Exception ex);


  public List<AdDomainAccount> getDomainEnrollmentAccounts(AdDomain domain);
  /**
   * addDisabled takes the place addDisabledToServiceAccs has for service accounts.
   */
  public List<AdDomainAccount> getDomainEnrollmentAccounts(AdDomain domain, boolean addDisabled);


  /**
   * Like the other status getters, this declares InvalidADDomainConfigException.
   */
  List<AdDomainAccountStatus> getDomainEnrollmentAccountStatuses(AdDomain domain)
      throws InvalidADDomainConfigException;

  void updateDomainEnrollmentAccountStatus(AdDomain domain,
      AdDomainAccount domainEnrollmentAccount, boolean isSuccess, Exception ex);


  /**
   * Same string-and-status form as the domain join overload above.
   */
  void updateDomainEnrollmentAccountStatus(String domainLowercase, AdDomainAccountStatus serviceAccountStatus,
                                           boolean isSuccess, Exception ex);

  /**
   * Unlike AdAccessManager.getOrganizationUnits, this takes no AdGetOrgUnitRequest and declares no
   * checked exception.
   */
  AdGetOrgUnitResponse getDomainOrgUnits(AdDomain domain);


  /**
   * Takes no domain, so it reports one value for the optimizer as a whole.
   */
  boolean isGcOptimizationEverRunSuccessfully();

  /**
   * Gets the effective connection timeout, or null if none is configured.
   */
  public Integer getEffectiveConnectionTimeout(boolean doGcConnection);

  /** Gets the timeout for authenticated connections.
   */
  public Integer getAuthenticatedConnectionTimeout();

  /** Gets the maximum amount of time allotted for opening a connection and authorizing it.
   */
  public Integer getConnectionDeadlineTimeoutSecs();

  /**
   * Wake up the background reconnect thread.
   */
  void reschedule();

}
