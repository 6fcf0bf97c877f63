package com.jaldetro.directory.api;

import com.jaldetro.directory.model.ActiveDirectoryDomain;
import com.jaldetro.directory.model.AdDomain;

import java.util.List;

public interface AdTopologyManager
{
	/**
	 * @deprecated Use notifyNewDomainV2() instead.
	 */
	@Deprecated
	public void notifyNewDomain(String domain);

	/**
	 * Notifies AD module that a new domain is created
	 */
	public void notifyNewDomainV2();

	/**
	 * Same signature as the deprecated AdAccessManager.getTrustedDomains, and timeoutMs is in
	 * milliseconds.
	 */
	public List<String> getTrustedDomains(AdDomain domain, int timeoutMs) throws Exception;

	/**
	 * Declares Exception. Only getDomainForSuffix states that an unknown domain gives null.
	 */
	public ActiveDirectoryDomain getDomainForName(String name) throws Exception;

	public ActiveDirectoryDomain getDomainForSid(String sid) throws Exception;

	/** Finds the domain in the topology given the suffix.
     * null if the domain is unknown.
     */
	public ActiveDirectoryDomain getDomainForSuffix(String suffix);
}
