/*
 * Supplies the parameters that load the KeyVault keystore for RCX. It points it at the container
 * and entry names held by RcxCertificateManager, selects the chain with the earliest start, and
 * marks the store as dynamic.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.orchestratorj.keyvault.KeyVault.ChainSelectionMode;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreParams;

import java.security.KeyStore.LoadStoreParameter;
import java.security.KeyStore.ProtectionParameter;

/**
 * Implementation of the KeyVaultKeyStoreParams interface for use with SSL certificates.
 */
public class RcxKeystoreManager implements
    KeyVaultKeyStoreParams, LoadStoreParameter {

  /**
   * Filled on first use from the manager and then reused; there is no synchronization, so two
   * threads may both fetch the same value.
   */
  private String cachedContainerName = null;
  private String cachedEntryName = null;

  @Override
  public ProtectionParameter getProtectionParameter() {
    // The same object acts as both the load-store parameter and its protection parameter.
    return this;
  }

  @Override
  public String getCallerName() {
    return "RcxKeystoreManager";
  }

  @Override
  public String getContainerName() {
    if (this.cachedContainerName == null) {
      this.cachedContainerName = RcxCertificateManager.getInstance()
          .getSslCertificateContainerName();
    }
    return this.cachedContainerName;
  }

  @Override
  public String getEntryName() {
    if (this.cachedEntryName == null) {
      this.cachedEntryName = RcxCertificateManager.getInstance()
          .getSslCertificateFriendlyName();
    }
    return this.cachedEntryName;
  }

  @Override
  public ChainSelectionMode getSelectionMode() {
    return ChainSelectionMode.EarliestStart;
  }

  @Override
  public boolean isDynamic() {
    // Always reports a dynamic store; how that flag is used is up to the KeyVault provider.
    return true;
  }
}
