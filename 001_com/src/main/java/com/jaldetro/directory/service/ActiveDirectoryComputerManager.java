/*
 * Passes computer account operations on a directory domain to an AdOperation. Each of the five
 * interface methods builds a new connection spec from the request id and domain, creates a fresh
 * AdOperation from the factory and forwards the call, so no connection state is kept between
 * calls. The one shared instance is reachable inside its package through getInstance.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdComputerManager;
import com.jaldetro.directory.model.AdDomain;
import com.solbevo.computer.ad.AdOperation;
import com.solbevo.computer.ad.AdOperationFactory;
import com.solbevo.computer.ldap.LdapException;
import com.solbevo.computer.service.AdConfig;

public class ActiveDirectoryComputerManager implements AdComputerManager {

    private static final ActiveDirectoryComputerManager INSTANCE =
		                                               new ActiveDirectoryComputerManager();

    static ActiveDirectoryComputerManager getInstance() {
    	return INSTANCE;
    }

    /**
     * Only the request id and domain are set on the spec; the other settings keep whatever values
     * AdConnectionSpec gives them.
     */
    private AdConfig.AdConnectionSpec buildConnectionSpec(String requestId, AdDomain adDomain) {
    	final AdConfig.AdConnectionSpec adConnSpec = new AdConfig.AdConnectionSpec();
    	adConnSpec.requestId = requestId;
    	adConnSpec.adDomain = adDomain;
    	return adConnSpec;
    }

    private AdOperation createAdOperation(AdConfig.AdConnectionSpec adConnSpec) {
    	return AdOperationFactory.create(adConnSpec);
    }

	@Override
	public String createComputerAccount(String requestId, AdDomain adDomain,
			String containerRdn, String accountName, char[] password, String description)
					throws LdapException {

    	// The password char array is turned into a String for the operation.
    	return createAdOperation(buildConnectionSpec(requestId, adDomain))
    			.createComputerAccount(containerRdn, accountName, new String(password), description);
	}

	@Override
	public String moveComputerAccount(String requestId, AdDomain adDomain,
			String targetContainerRdn, String accountName) throws LdapException {

    	return createAdOperation(buildConnectionSpec(requestId, adDomain))
    			.moveComputerAccount(targetContainerRdn, accountName);
	}

	@Override
	public String deleteComputerAccount(String requestId, AdDomain adDomain,
			String accountName) throws LdapException {

    	return createAdOperation(buildConnectionSpec(requestId, adDomain))
    			.deleteComputerAccount(accountName, false);
	}

	@Override
	public String resetComputerAccount(String requestId, AdDomain adDomain,
			String containerRdn, String accountName, char[] password) throws LdapException {

    	// As with create, the password becomes a String before it is passed on.
    	return createAdOperation(buildConnectionSpec(requestId, adDomain))
    			.resetComputerAccount(containerRdn, accountName,
    					new String(password));
	}

	@Override
	public boolean computerAccountExists(String requestId, AdDomain adDomain,
			String containerDn, String accountName) throws LdapException {

    	return createAdOperation(buildConnectionSpec(requestId, adDomain))
    			.computerAccountExists(containerDn, accountName);
	}

}
