package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.service.adobject.AdSites;

/**
 * Manages the computer accounts of clones in Active Directory.
 */
public interface AdService {

    void initialize(AdServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

    void shutdown();

    String generateComputerAccountDomainPassword(boolean isLinux);

    /** Creates the account in the container and returns its DN. */
    String createComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerPath, String computerName,
            String password, String description) throws ClonePrepInvalidParamFault, ClonePrepFault;

    /** Sets a new password on the account (creating it when missing) and returns its DN. */
    String resetComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerPath, String computerName,
            String password, String description) throws ClonePrepInvalidParamFault, ClonePrepFault;

    void deleteComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String computerName, boolean isLinux)
            throws ClonePrepInvalidParamFault, ClonePrepFault;

    AdSites getAdSites(AdConfig.AdConnectionSpec adConnSpec) throws ClonePrepInvalidParamFault, ClonePrepFault;
}
