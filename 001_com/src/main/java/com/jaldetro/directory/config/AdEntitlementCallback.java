package com.jaldetro.directory.config;

import com.jaldetro.directory.model.AdEntitlement;

import java.util.Map;

/**
 * Supplies the entitled users and groups, keyed by GUID.
 */
public interface AdEntitlementCallback {

    boolean isUserDirectlyEntitled(String guid);

    Map<String, AdEntitlement> getAllEntitlements();

    Map<String, AdEntitlement> getAllGroupEntitlements();

    Map<String, AdEntitlement> getAllAdminGroupEntitlements();
}
