package com.jaldetro.directory.api;

import com.jaldetro.directory.config.AdAlertCallback;
import com.jaldetro.directory.config.AdCertificateCallback;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.AdEntitlementCallback;
import com.jaldetro.directory.config.AdGlobalConfigCallback;
import com.jaldetro.directory.config.AdSslConfigCallback;

/**
 * Module entry point: configuration setters, lifecycle control and a getter for each manager.
 * start and stop must be idempotent, so repeating either call must be harmless. reload stops and
 * restarts all modules.
 */
public interface AdService
{
  public void setEnableKrb5SystemClassLocking(boolean value);

  public boolean getEnableKrb5SystemClassLocking();

  /**
   * Set directory property filepath to the absoulte path of the file
   * 
   * @param filePath
   *          ad.properties, directory.properties
   */
  @Deprecated
  public void setDirectoryPropertyFilePath(String filePath);

  /** Set java krb5 enctypes property. Passing null unsets any existing value.
   */
  public void setKrb5EncTypes(String criteria);
  public String getKrb5EncTypes();

  /**
   * This interface has no matching setter.
   */
  public boolean getAllowWeakCrypto();
  
  /**
   * Set java krb5 config property
   * 
   * @param filePath
   */
  public void setKrb5ConfigFilePath(String filePath);

  String getKrb5ConfigFilePath();

  /**
   * Deprecated together with setDirectoryPropertyFilePath.
   */
  @Deprecated
  String getDirectoryPropertyFilePath();

  /**  Configure custom socket factory name.
   */
  @Deprecated
  public void setSocketFactoryName(
      String socketFactoryName);

  // Returns the socketFactoryName or null if unset.
  public String getSocketFactoryName();

  /** Sets the SSL socket factory to use.
   */
  @Deprecated
  public void setSslSocketFactoryName(String sslSocketFactoryName);
  public String getSslSocketFactoryName();

  /**
   * The parameter name gives the unit as milliseconds. The type is Integer rather than int, so
   * null can be passed and returned.
   */
  public void setSocketTimeout(Integer timeoutMs);
  public Integer getSocketTimeout();

  public void setAsyncSocketTimeout(Integer timeoutMs);

  public Integer getAsyncSocketTimeout();

  /** Threshold time that must pass before an idle connection is re-checked before use.
   */
  public void setConnectionCheckThreshold(Integer connThreshold);
  public Integer getConnectionCheckThreshold();

  public Integer getEffectiveConnectionCheckThreshold();

  /**
   * The signature gives no unit, unlike the timeoutMs socket setters.
   */
  public void setKerberosTimeout(Integer KerberosTimeout);
  public Integer getKerberosTimeout();

  public void setAdGlobalConfigCallback(AdGlobalConfigCallback callback);
  public AdGlobalConfigCallback getAdGlobalConfigCallback();

  public void setAdDomainCallback(AdDomainCallback callback);
  public AdDomainCallback getAdDomainCallback();

  public void setAdEntitlementCallback(AdEntitlementCallback callback);
  public AdEntitlementCallback getAdEntitlementCallback();

  public void setAdAlertCallback(AdAlertCallback callback);
  public AdAlertCallback getAdAlertCallback();

  public void setAdCertificateCallback(AdCertificateCallback callback);
  public AdCertificateCallback getAdCertificateCallback();

  /**
   * Sets the callback used to do SSL config update.
   *
   * @param callback
   */
  public void setAdSslConfigCallback(AdSslConfigCallback callback);
  public AdSslConfigCallback getAdSslConfigCallback();

  /**
   * Read-only here, like getAllowWeakCrypto.
   */
  public boolean isGSSAPIDisabled();

  // Server lifecycle control APIs

  /**
   * Needs to be idempotent.
   */
  public void start(boolean doLbaOnStartup);


  /**
   * Needs to be idempotent.
   */
  public void stop();

  /**
   * Stops and restarts all modules.
   */
  public void reload();

  /**
   * Getter for Location Optimizer object
   */
  public AdLocationOptimizer getLocationOptimizer();

  /**
   * Getter for Access Manager object
   */
  public AdAccessManager getAccessManager();

  /**
   * Getter for SearchManager object
   */
  public AdSearchManager getSearchManager();

  /**
   * Getter for TopologyManager object
   */
  public AdTopologyManager getTopologyManager();

  /**
   * Getter for RefreshCache object
   */
  public AdRefreshCache getRefreshCache();

  /**
   * Getter for AdPkiManager object
   */
  public AdPkiManager getPkiManager();

  /**
   * Getter for AdComputerManager object
   */
  public AdComputerManager getComputerManager();
}
