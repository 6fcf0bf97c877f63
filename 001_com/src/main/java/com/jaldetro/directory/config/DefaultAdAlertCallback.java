/*
 * Default alert callback that writes each alert or report as one log line. Account failures go out
 * at warn level. Discovery and refresh results go out at info level through their toString output.
 */
package com.jaldetro.directory.config;

import com.jaldetro.directory.api.AdLocationOptimizerResult;
import com.jaldetro.directory.api.AdRefreshCacheResult;
import com.jaldetro.directory.model.AccountType;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccountStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes alerts and reports to the log.
 */
public class DefaultAdAlertCallback implements AdAlertCallback {
    /**
     * The no-argument getLogger names the logger after this class.
     */
    private static final Logger logger = LogManager.getLogger();

    @Override
    public void alertAccountFailure(AdDomain domain, AdAddress address, AccountType accountType,
            AdDomainAccountStatus account, Exception ex) {
        // Domain and account are dereferenced, so they must not be null; a null address or
        // exception is logged as null instead of failing.
        logger.warn("{} account {} failed for domain {} on {}: {}", accountType, account.getDisplayName(),
                domain.getNetbiosName(), address == null ? null : address.getURI(), ex == null ? null : ex.getMessage());
    }

    @Override
    public void reportLocationOptimizerResult(AdLocationOptimizerResult result) {
        logger.info("Location optimizer result: {}", result);
    }

    @Override
    public void reportRefreshCacheResult(AdRefreshCacheResult result) {
        logger.info("Refresh cache result: {}", result);
    }
}
