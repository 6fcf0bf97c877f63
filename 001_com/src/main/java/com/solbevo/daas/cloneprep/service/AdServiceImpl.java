/*
 * Implements the AD service by checking each call and running it on a new AdOperation built from
 * the connection spec, which is closed when the call ends. A volatile flag, set by initialize and
 * cleared by shutdown, gates every account and site call; password generation does not need it.
 * Directory errors arrive as CPException and are turned into service faults.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.service.adobject.AdSites;

/**
 * AD service over the directory operations of AdOperation; each call uses its own connection.
 */
public class AdServiceImpl extends BaseClonePrepServiceImpl implements AdService {
    private static final CPLogger logger = new CPLogger(AdServiceImpl.class);

    private volatile boolean initialized;

    @Override
    public void initialize(AdServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
        if (initSpec == null) {
            throw new ClonePrepInvalidParamFault("initSpec must not be null", "initSpec", null);
        }
        // Base initialization runs only the first time; a later initialize call, for example after
        // a shutdown, only sets the flag again.
        if (!isBaseInitialized()) {
            initializeBase(getClientUUID(), initSpec.initMap);
        }
        initialized = true;
        logger.info("AD service initialized");
    }

    @Override
    public void shutdown() {
        initialized = false;
        logger.info("AD service shut down");
    }

    /**
     * Shared precondition of every directory call: the service is initialized, the spec names a
     * domain FQDN, and any computer name given is not blank; a null name passes, which getAdSites
     * relies on.
     */
    private void check(AdConfig.AdConnectionSpec adConnSpec, String computerName) throws ClonePrepFault {
        if (!initialized) {
            throw new ClonePrepFault("AD service is not initialized yet.");
        }
        if (adConnSpec == null || adConnSpec.adConnId == null || adConnSpec.adConnId.fqdn == null) {
            throw new ClonePrepInvalidParamFault("adConnSpec must name a domain", "adConnSpec", null);
        }
        // isBlank rejects empty names and names made only of whitespace, such as "  ".
        if (computerName != null && computerName.isBlank()) {
            throw new ClonePrepInvalidParamFault("computerName must not be empty", "computerName", null);
        }
    }

    @Override
    public String generateComputerAccountDomainPassword(boolean isLinux) {
        // Needs neither initialization nor a connection; AdOperation does the work alone.
        return AdOperation.generateComputerAccountDomainPassword(isLinux);
    }

    @Override
    public String createComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerPath,
            String computerName, String password, String description) throws ClonePrepInvalidParamFault, ClonePrepFault {
        check(adConnSpec, computerName);
        // try-with-resources closes the operation's connection on success and on failure.
        try (AdOperation operation = new AdOperation(adConnSpec)) {
            return operation.createComputerAccount(containerPath, computerName, password, description);
        } catch (CPException e) {
            // Converting here keeps CPException out of the service interface, whose methods
            // declare only fault types.
            throw FaultUtil.toCPFault(e);
        }
    }

    @Override
    public String resetComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerPath,
            String computerName, String password, String description) throws ClonePrepInvalidParamFault, ClonePrepFault {
        check(adConnSpec, computerName);
        try (AdOperation operation = new AdOperation(adConnSpec)) {
            return operation.resetComputerAccount(containerPath, computerName, password, description);
        } catch (CPException e) {
            throw FaultUtil.toCPFault(e);
        }
    }

    @Override
    public void deleteComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String computerName, boolean isLinux)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        check(adConnSpec, computerName);
        try (AdOperation operation = new AdOperation(adConnSpec)) {
            operation.deleteComputerAccount(computerName);
        } catch (CPException e) {
            throw FaultUtil.toCPFault(e);
        }
    }

    @Override
    public AdSites getAdSites(AdConfig.AdConnectionSpec adConnSpec) throws ClonePrepInvalidParamFault, ClonePrepFault {
        // No computer name is involved, so only initialization and the domain are checked.
        check(adConnSpec, null);
        try (AdOperation operation = new AdOperation(adConnSpec)) {
            return operation.getAdSites();
        } catch (CPException e) {
            throw FaultUtil.toCPFault(e);
        }
    }
}
