/*
 * Mutable result of an OU fetch with chained setters, holding the elapsed and completion times,
 * the result and OU counts against their limits, the files the OUs and their metadata were written
 * to, and the same three delta-sync fields as AdGetOrgUnitRequest. supportsDeltaSync applies the
 * same test as the request's wantDeltaSync. toString joins these values into a one-line summary,
 * leaving out the files when unset and the delta-sync fields when the test fails.
 */
package com.jaldetro.directory.api;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class AdGetOrgUnitResponse {
  private String connectionUri;   // URI of the DC queried for OUs
  private String accountPrincipal;
  /**
   * Left at the default of zero, supportsDeltaSync returns false whatever the URI and principal
   * hold.
   */
  private long highestUsn;

  private long elapsedTimeMs;
  private long completedTimeMs;
  private String version;
  private int maxResults;
  private int numResults;
  private int maxOrgUnits;
  private int numOrgUnits;
  private int availOrgUnits;
  /**
   * Either file may stay null; toString checks each before calling getAbsolutePath.
   */
  private File orgUnitFile;
  private File orgUnitMetaDataFile;

  public String getConnectionUri() {
    return connectionUri;
  }

  public AdGetOrgUnitResponse setConnectionUri(final String connectionUri) {
    this.connectionUri = connectionUri;
    return this;
  }

  public String getAccountPrincipal() {
    return accountPrincipal;
  }

  public AdGetOrgUnitResponse setAccountPrincipal(final String accountPrincipal) {
    this.accountPrincipal = accountPrincipal;
    return this;
  }

  public long getHighestUsn() {
    return highestUsn;
  }

  public AdGetOrgUnitResponse setHighestUsn(final long highestUsn) {
    this.highestUsn = highestUsn;
    return this;
  }

  public long getElapsedTimeMs() {
    return elapsedTimeMs;
  }

  public AdGetOrgUnitResponse setElapsedTimeMs(final long elapsedTimeMs) {
    this.elapsedTimeMs = elapsedTimeMs;
    return this;
  }

  public long getCompletedTimeMs() {
    return completedTimeMs;
  }

  public AdGetOrgUnitResponse setCompletedTimeMs(final long completedTimeMs) {
    this.completedTimeMs = completedTimeMs;
    return this;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public AdGetOrgUnitResponse setMaxResults(final int maxResults) {
    this.maxResults = maxResults;
    return this;
  }

  public int getNumResults() {
    return numResults;
  }

  public AdGetOrgUnitResponse setNumResults(final int numResults) {
    this.numResults = numResults;
    return this;
  }

  public int getMaxOrgUnits() {
    return maxOrgUnits;
  }

  public AdGetOrgUnitResponse setMaxOrgUnits(final int maxOrgUnits) {
    this.maxOrgUnits = maxOrgUnits;
    return this;
  }

  public int getNumOrgUnits() {
    return numOrgUnits;
  }

  public AdGetOrgUnitResponse setNumOrgUnits(final int numOrgUnits) {
    this.numOrgUnits = numOrgUnits;
    return this;
  }

  public int getAvailOrgUnits() {
    return availOrgUnits;
  }

  public AdGetOrgUnitResponse setAvailOrgUnits(final int availOrgUnits) {
    this.availOrgUnits = availOrgUnits;
    return this;
  }

  public File getOrgUnitFile() {
    return orgUnitFile;
  }

  public AdGetOrgUnitResponse setOrgUnitFile(final File orgUnitFile) {
    this.orgUnitFile = orgUnitFile;
    return this;
  }

  public File getOrgUnitMetaDataFile() {
    return orgUnitMetaDataFile;
  }

  public AdGetOrgUnitResponse setOrgUnitMetaDataFile(final File orgUnitMetaDataFile) {
    this.orgUnitMetaDataFile = orgUnitMetaDataFile;
    return this;
  }

  public AdGetOrgUnitResponse setVersion(final String version){
    this.version = version;
    return this;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Same condition as AdGetOrgUnitRequest.wantDeltaSync: highestUsn 0 with both strings set still
   * gives false, as does highestUsn 42 with a null accountPrincipal.
   */
  public boolean supportsDeltaSync() {
    return (highestUsn != 0L &&
            StringUtils.isNotBlank(connectionUri) &&
            StringUtils.isNotBlank(accountPrincipal));
  }

  /**
   * The counts and times are always printed, defaulting to 0 when never set, so a fresh object
   * still yields a complete summary. Optional parts appear only when present, and version is
   * always printed last.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("AdGetOrgUnitResponse [numResults=");
    builder.append(numResults);
    builder.append(", maxResults=");
    builder.append(maxResults);
    builder.append(", numOrgUnits=");
    builder.append(numOrgUnits);
    builder.append(", availOrgUnits=");
    builder.append(availOrgUnits);
    builder.append(", maxOrgUnits=");
    builder.append(maxOrgUnits);
    builder.append(", elapsedTimeMs=");
    builder.append(elapsedTimeMs);
    builder.append(", completedTimeMs=");
    builder.append(completedTimeMs);
    // Without this check a response that never had its file set would throw a NullPointerException
    // from getAbsolutePath inside toString.
    if(orgUnitFile != null) {
      builder.append(", orgUnitFile=");
      builder.append(orgUnitFile.getAbsolutePath());
    }
    if(orgUnitMetaDataFile != null) {
      builder.append(", orgUnitMetaDataFile=");
      builder.append(orgUnitMetaDataFile.getAbsolutePath());
    }
    // The URI, principal and USN are printed together only when all three pass the delta-sync
    // test, so a partly filled set is left out of the summary entirely.
    if(supportsDeltaSync()){
      builder.append(", connectionUri=");
      builder.append(connectionUri);
      builder.append(", accountPrincipal=");
      builder.append(accountPrincipal);
      builder.append(", highestUsn=");
      builder.append(highestUsn);
    }
    
    // StringBuilder.append writes the text "null" for a null String, so an unset version shows as
    // version=null rather than failing.
    builder.append(", version=");
    builder.append(getVersion());
    
    builder.append("]");
    return builder.toString();
  }

}
