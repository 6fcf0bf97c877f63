package com.jaldetro.directory.api;

import com.jaldetro.directory.model.AdGroup;
import com.jaldetro.directory.model.AdUser;

import java.util.List;
import java.util.Map;

/**
 * The cache of users and groups that a background worker refreshes from every domain.
 */
public interface AdRefreshCache {

    /** Users per domain, keyed by lower-case login name. */
    Map<String, Map<String, AdUser>> getDomainUsers();

    /** Groups per domain, keyed by GUID. */
    Map<String, Map<String, AdGroup>> getDomainGroups();

    Map<String, AdGroup> getAllGroups() throws Exception;

    /** Group GUIDs per lower-case login name for the domain. */
    Map<String, List<String>> getUserGroups(String domain);

    AdGroup getGroup(String guid);

    void triggerNewRefresh();

    void startWorkerThread();

    void stopWorkerThread();
}
