/*
 * Mutable set of parameters for an OU fetch, whose setters return this so calls can be chained.
 * wantDeltaSync is true only when highestUsn is nonzero and both connectionUri and
 * accountPrincipal are non-blank; a request with any of the three unset asks for no delta sync.
 */
package com.jaldetro.directory.api;

import org.apache.commons.lang3.StringUtils;

public class AdGetOrgUnitRequest {
  private String connectionUri; // URI of the DC queried for OUs
  private String accountPrincipal;

  /**
   * The default of zero alone makes wantDeltaSync false.
   */
  private long highestUsn;
  private int maxOrgUnits;
  private int maxResults;

  public long getHighestUsn() {
    return highestUsn;
  }

  public AdGetOrgUnitRequest setHighestUsn(final long highestUsn) {
    this.highestUsn = highestUsn;
    return this;
  }

  public int getMaxOrgUnits() {
    return maxOrgUnits;
  }

  public AdGetOrgUnitRequest setMaxOrgUnits(final int maxOrgUnits) {
    this.maxOrgUnits = maxOrgUnits;
    return this;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public AdGetOrgUnitRequest setMaxResults(final int maxResults) {
    this.maxResults = maxResults;
    return this;
  }

  public String getConnectionUri() {
    return connectionUri;
  }

  public AdGetOrgUnitRequest setConnectionUri(final String connectionUri) {
    this.connectionUri = connectionUri;
    return this;
  }

  public String getAccountPrincipal() {
    return accountPrincipal;
  }

  public AdGetOrgUnitRequest setAccountPrincipal(final String accountPrincipal) {
    this.accountPrincipal = accountPrincipal;
    return this;
  }

  /**
   * isNotBlank rejects null, empty and whitespace-only strings, so highestUsn=5 with connectionUri
   * "  " returns false.
   */
  public boolean wantDeltaSync() {
    return (highestUsn != 0L &&
            StringUtils.isNotBlank(connectionUri) &&
            StringUtils.isNotBlank(accountPrincipal));
  }
}
