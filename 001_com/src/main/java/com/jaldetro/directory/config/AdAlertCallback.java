package com.jaldetro.directory.config;

import com.jaldetro.directory.api.AdLocationOptimizerResult;
import com.jaldetro.directory.api.AdRefreshCacheResult;
import com.jaldetro.directory.model.AccountType;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccountStatus;

/**
 * Receives alerts and reports from the directory library.
 */
public interface AdAlertCallback {

    /**
     * An account failed validation against a server of the domain.
     */
    void alertAccountFailure(AdDomain domain, AdAddress address, AccountType accountType,
            AdDomainAccountStatus account, Exception ex);

    /**
     * The outcome of one server discovery run.
     */
    void reportLocationOptimizerResult(AdLocationOptimizerResult result);

    /**
     * The outcome of one user cache refresh.
     */
    void reportRefreshCacheResult(AdRefreshCacheResult result);
}
