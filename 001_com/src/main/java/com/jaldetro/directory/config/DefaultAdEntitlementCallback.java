/*
 * Keeps entitlement records in three concurrent maps keyed by string, and each getter hands out
 * the live map itself, so callers fill and read those maps directly. Only the first map is
 * consulted when checking direct user entitlement.
 */
package com.jaldetro.directory.config;

import com.jaldetro.directory.model.AdEntitlement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultAdEntitlementCallback implements AdEntitlementCallback
{
	private Map<String, AdEntitlement> allEntitlements = new ConcurrentHashMap<String, AdEntitlement>();
	private Map<String, AdEntitlement> allGroupEntitlements = new ConcurrentHashMap<String, AdEntitlement>();
	private Map<String, AdEntitlement> allAdminGroupEntitlements = new ConcurrentHashMap<String, AdEntitlement>();

	@Override
	public boolean isUserDirectlyEntitled(String guid)
	{
		AdEntitlement entitlement = allEntitlements.get(guid);
		// Gives false when the guid has no record or when its record is a group. A null guid
		// throws NullPointerException, since ConcurrentHashMap rejects null keys.
		return entitlement != null && !entitlement.isGroup();
	}

	@Override
	public Map<String, AdEntitlement> getAllEntitlements()
	{
		return allEntitlements;
	}

	@Override
	public Map<String, AdEntitlement> getAllGroupEntitlements()
	{
		return allGroupEntitlements;
	}

	@Override
	public Map<String, AdEntitlement> getAllAdminGroupEntitlements()
	{
		return allAdminGroupEntitlements;
	}
}
