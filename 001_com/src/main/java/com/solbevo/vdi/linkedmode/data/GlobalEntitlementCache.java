/*
 * Keeps an in-memory snapshot of the global entitlements read from the global LDAP, together with
 * maps derived from it: per-user pod assignments, pool-to-folder DNs, and indexes from pools and
 * applications to entitlement ids. The first getInstance call creates the singleton, and its
 * constructor starts one background thread. Each cycle, that thread searches all entitlements,
 * attaches their assignments, links backup entitlements and builds every map in temporaries, then
 * swaps them in together under syncLock. manualSync merges a chosen subset of freshly read
 * entitlements into copies of the current maps between rebuilds. Readers of the entitlement map
 * wait for the first build, giving up after about a minute and using an empty map instead.
 */
package com.solbevo.vdi.linkedmode.data;

import com.solbevo.troubleshoot.linkedmode.GlobalEntitlementCacheLogs;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.data.GlobalMapping.GlobalDesktopAssignment;
import com.solbevo.vdi.linkedmode.ldap.ILdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.CommonConfigUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalDesktopAssignmentUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalEntitlementAssignmentUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalEntitlementUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalPropertiesUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that is tasked to read from and update the GE Cache
 *
 */
public class GlobalEntitlementCache {
    private static Logger logger = Logger.getLogger(GlobalEntitlementCache.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile GlobalEntitlementCache instance;
    /**
     * Stays null until the first build, a disabled-mode pass or a timed-out wait assigns a map;
     * getOrWaitCache treats null as "not built yet" and blocks on it.
     */
    private volatile Map<String, GlobalEntitlement> geCache = null;
    public static final String ATTR_PAE_SERVERS = "pae-Servers";
    // Map where pool DN is key, GE is value
    private volatile Map<String, String> mapPoolDnToGe = new HashMap<String, String>();
    /**
     * Application name (the pool cn) to the id of the application entitlement that uses it;
     * replaced wholesale on each rebuild.
     */
    private volatile Map<String, String> mapAppNameToGae = new HashMap<String, String>();
    /**
     * Normalised pae-Servers DN to the ids of every application entitlement using a pool on that
     * server; one server can serve several entitlements, hence the list.
     */
    private volatile Map<String, List<String>> mapPoolDnToGaeList = new HashMap<String, List<String>>();

    private static final String podSimTestSetting = System.getProperty("enablePodSimTest", "false");
    /**
     * Only a case-insensitive "true" enables it; when enabled, the updater runs full build cycles
     * even while linked mode is off.
     */
    private static final boolean podSimTestEnabled = "true".equalsIgnoreCase(podSimTestSetting);

    /**
     * Keyed by "userSID/entitlementName"; loadPodAssignments and getAssignedPod must build the key
     * the same way.
     */
    private volatile Map<String, GlobalDesktopAssignment> podAssignments = new HashMap<String, GlobalDesktopAssignment>();
    /**
     * Keys are lower-cased pool names, and values are transformed admin folder DNs;
     * getGlobalFolderDNByDesktopDN lower-cases before its lookup.
     */
    private volatile Map<String, String> desktopFolderDns = new HashMap<String, String>();
    /**
     * Keyed by the lower-cased RDS host name from loadRdsAppServers; each value collects the
     * folder DNs of the application entitlements published on that host.
     */
    private volatile Map<String, Set<String>> appFolderDnsByName = new HashMap<String, Set<String>>();

    /**
     * Both filter strings are built on first use and reused afterwards.
     */
    private String allEntitlementsFilter;
    private String assignmentFilterFormat;
    /**
     * Milliseconds between rebuilds. It defaults to 60 s and is re-read from the global properties
     * at the start of each enabled cycle; error paths sleep for a multiple of it.
     */
    private static long cacheTimeout = 60 * 1000;

    /**
     * Only loadPodAssignments and the private global search go through this instance; the
     * local-LDAP lookups use LdapUtil's static methods.
     */
    protected ILdapUtil ldapUtil;

    // Guards replacing or merging the cached maps
    private Object syncLock = new Object();

    /**
     * Starting the updater here means the first getInstance call also launches the background
     * build; readers arriving before that build finishes wait in getOrWaitCache.
     */
    private GlobalEntitlementCache() {
        ldapUtil = new LdapUtil();
        startCacheUpdater();
    }

    /**
     * Double-checked locking: the unsynchronised check avoids locking once the instance exists,
     * and the second check inside the lock stops two racing callers from each building a cache and
     * updater thread.
     */
    public static GlobalEntitlementCache getInstance() {
        // Delay initialization
        if (instance == null) {
            synchronized(GlobalEntitlementCache.class) {
                if (instance == null) {
                    instance = new GlobalEntitlementCache();
                }
            }
        }
        return instance;
    }

    /**
     * Polls every 5 s while geCache is null and less than about 60 s have passed. An interrupt
     * ends the wait early.
     */
    private void waitForCacheInit() {
        long current = System.currentTimeMillis();
        try {
            while ((geCache == null) && (System.currentTimeMillis() - current <= 60 * 1000)) {
                Thread.sleep(5 * 1000);
            }
        } catch (InterruptedException ex) {
            logger.debug("Failed to wait for cache initialization");
        } finally {
            // Whether the wait timed out or was interrupted, callers never see null. The empty map
            // placed here is replaced by the next successful build.
            if(geCache == null) {
                geCache = new HashMap<String, GlobalEntitlement>();
            }
        }
    }

    /**
     * Matches every pae-GlobalEntitlement entry: "(objectClass=pae-GlobalEntitlement)".
     */
    private String buildAllEntitlementsFilter() {
        if (allEntitlementsFilter == null) {
            StringBuilder filter = new StringBuilder();
            filter.append("(").append("objectClass").append("=").append("pae-GlobalEntitlement")
            .append(")");
            allEntitlementsFilter = filter.toString();
        }
        return allEntitlementsFilter;
    }

    /**
     * The format holds one %s for the entitlement DN. For example, geDN "*" gives
     * "(&(objectClass=pae-GlobalAssignment)(pae-GlobalEntitlementDN=*))", which matches
     * assignments of any entitlement.
     */
    private String buildAssignmentFilter(String geDN) {
        if (assignmentFilterFormat == null) {
            StringBuilder filter = new StringBuilder();
            // LDAP-injection risk: assume the globalEntitlementDN is internal data.
            filter.append("(&").append("(").append("objectClass").append("=").append("pae-GlobalAssignment")
            .append(")")
            .append("(").append("pae-GlobalEntitlementDN").append("=").append("%s").append(")")
            .append(")");
            assignmentFilterFormat = filter.toString();
        }
        // The DN is substituted as-is, so the filter matches exactly the value loadAssignments
        // passes.
        return String.format(assignmentFilterFormat, geDN);
    }

    /**
     * ORs one distinguishedName clause per DN; for DNs a and b the result is
     * "(&(objectClass=pae-GlobalEntitlement)(|(distinguishedName=a)(distinguishedName=b)))".
     */
    private String buildEntitlementsByDnFilter(Collection<String> dns) {
        StringBuilder filter = new StringBuilder();
        filter.append("(&").append("(").append("objectClass").append("=").append("pae-GlobalEntitlement")
            .append(")(|");
        for (String dn : dns) {
            filter.append("(").append("distinguishedName").append("=").append(dn).append(")");
        }
        filter.append("))");
        return filter.toString();
    }

    /**
     * Merges the given entitlements into a copy of the GE cache and publishes the copy. The merge is guarded
     * against concurrent replacement by the background cache update task.
     * @param entitlementDnHints some entitlement DNs
     */
    public void manualSync(Collection<String> entitlementDnHints) {
        long startTimeStamp = 0;
        if (GlobalEntitlementCache.logger.isTraceEnabled()) {
            startTimeStamp = System.currentTimeMillis();
        }
        // A null result means the global LDAP could not be reached, so the method returns with the
        // cache unchanged. When linked mode is off, the result is an empty list instead, and the
        // merge below adds nothing.
        List<Attributes> resultEnts = this.searchOneLevelFromGlobalLdap("OU=Entitlements", this.buildEntitlementsByDnFilter(entitlementDnHints));
        if (resultEnts == null) {
            return;
        }
        Map<String, GlobalEntitlement> tempgeCache = new HashMap<String, GlobalEntitlement>();
        Map<String, String> tempDesktopFolderDns = new HashMap<String, String>();
        for (Attributes attr : resultEnts) {
            GlobalEntitlement entitlement = GlobalEntitlementUtil.fromAttributes(attr);
            tempgeCache.put(entitlement.getId(), entitlement);
            // The application folder and RDS server maps passed here are empty, so loadAssignments
            // skips the application branch. A manual sync therefore refreshes only desktop folder
            // DNs, never appFolderDnsByName or the pod-to-entitlement indexes.
            this.loadAssignments(entitlement, tempgeCache, tempDesktopFolderDns, Collections.<String, Set<String>>emptyMap(), Collections.<String, String>emptyMap());
        }
        // Backup links resolve only among the entitlements just read, so a backup that is not in
        // the hints is left unlinked on the new objects.
        refreshBackupLinks(tempgeCache);
        // Holding the lock keeps this merge from interleaving with the updater's swap. A merge
        // applied just before a rebuild is then overwritten by that rebuild's freshly read data.
        synchronized(this.syncLock) {
            // Before the first build there is no cache to merge into; that build reads every entitlement.
            if (this.geCache != null) {
                // Copy, merge, then publish: readers keep iterating whatever map they already
                // obtained. Entries with the same id are replaced by the newly read objects.
                Map<String, GlobalEntitlement> mergedCache = new HashMap<String, GlobalEntitlement>(this.geCache);
                mergedCache.putAll(tempgeCache);
                this.geCache = mergedCache;
            }
            // The folder DNs are merged even when geCache is still null, because this map starts
            // out non-null.
            Map<String, String> mergedFolderDns = new HashMap<String, String>(this.desktopFolderDns);
            mergedFolderDns.putAll(tempDesktopFolderDns);
            this.desktopFolderDns = mergedFolderDns;
        }
        if (GlobalEntitlementCache.logger.isTraceEnabled()) {
            GlobalEntitlementCache.logger.trace("GE cache in manual sync took {} ms", System.currentTimeMillis() - startTimeStamp);
        }
    }

    private void startCacheUpdater() {
        // The loop never exits, and both catch blocks swallow interruption, so the thread runs for
        // the life of the process.
        Thread geCacheUpdater = new Thread("GECacheUpdater") {
            @Override
            public void run() {
                // this is a forever loop
                while(true) {
                    try {
                        // In disabled mode, only geCache is reset. The other maps keep their last
                        // contents, and the stale-assignment cleanup thread is stopped.
                        if (!podSimTestEnabled && !CommonConfigUtil.isLinkedModeEnabled()) {
                            // is null means many gets to the geCache would block
                            geCache = new HashMap<String, GlobalEntitlement>();
                            PurgeStaleGlobalPodAssignments.getInstance().stopStaleUserCleanupThread();
                        } else {
                            cacheTimeout = GlobalPropertiesUtil.getGlobalDataCacheTimeout();
                            long startTimeStamp = 0;
                            if (logger.isTraceEnabled()) {
                                startTimeStamp = System.currentTimeMillis();
                            }
                            logger.trace("Building GE cache");
                            Map<String, GlobalEntitlement> tempgeCache = new HashMap<String, GlobalEntitlement>();
                            Map<String, String> tempDesktopFolderDns = new HashMap<String, String>();
                            Map<String, Set<String>> tempAppFolderDnsMap = new HashMap<String, Set<String>>();
                            // Entitlements go into the temporary map first, because
                            // loadAssignments finds them by name when attaching assignments.
                            List<Attributes> resultEnts = searchOneLevelFromGlobalLdap("OU=Entitlements", buildAllEntitlementsFilter());
                            // On an LDAP failure the whole rebuild is skipped and the previous
                            // snapshot stays published. The cleanup thread is still initialised
                            // and the normal timeout still applies.
                            if (resultEnts != null) {
                                boolean hasAnyAppEntls  = false;
                                for (Attributes attr : resultEnts) {
                                    GlobalEntitlement entitlement = GlobalEntitlementUtil.fromAttributes(attr);
                                    tempgeCache.put(entitlement.getId(), entitlement);
                                    // Only when an application entitlement exists is the local
                                    // LDAP searched for RDS application servers.
                                    hasAnyAppEntls |= entitlement.getEntitlementType() ==  SessionType.APPLICATION;
                                }
                                Map<String, String> appServersMap = loadRdsAppServers(hasAnyAppEntls);
                                // A null entitlement makes loadAssignments fetch every assignment
                                // with one search rather than one search per entitlement.
                                loadAssignments(null, tempgeCache, tempDesktopFolderDns, tempAppFolderDnsMap, appServersMap);
                                Map<String, GlobalDesktopAssignment> tempPodAssignmentsMap = loadPodAssignments();
                                // Backup links are set after assignments are attached, on the same
                                // objects that will be published.
                                refreshBackupLinks(tempgeCache);

                                Map<String, String> tempMapPoolDnToGe = new HashMap<String, String>();
                                Map<String, String> tempMapAppNameToGae = new HashMap<String, String>();
                                Map<String, List<String>> tempMapPoolDnToGae = new HashMap<String, List<String>>();
                                // This can throw LdapAccessException, which the Exception handler
                                // below catches. Nothing is then swapped this cycle, and the next
                                // attempt comes after half the timeout.
                                buildFolderMappings(tempgeCache, tempMapPoolDnToGe, tempMapAppNameToGae, tempMapPoolDnToGae);

                                // All seven fields are replaced in one critical section, so
                                // manualSync cannot merge into a map that is halfway through being
                                // replaced.
                                synchronized(syncLock) {
                                    // just replacing the whole cache so simulating an atomic creation.
                                    geCache = tempgeCache;
                                    podAssignments = tempPodAssignmentsMap;
                                    desktopFolderDns = tempDesktopFolderDns;
                                    appFolderDnsByName = tempAppFolderDnsMap;

                                    // Map.copyOf makes unmodifiable copies, which the public
                                    // getters then return directly.
                                    mapPoolDnToGe = Map.copyOf(tempMapPoolDnToGe);
                                    mapAppNameToGae = Map.copyOf(tempMapAppNameToGae);
                                    mapPoolDnToGaeList = Map.copyOf(tempMapPoolDnToGae);
                                }
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Time taken to update GE cache: {} ms", System.currentTimeMillis() - startTimeStamp);
                                }
                                if (CommonConfigCache.getInstance().getBoolNVP("cs-dumpgecachelog", false)) {
                                    // Dumping is switched on per cycle by the cs-dumpgecachelog
                                    // setting, which defaults to false.
                                    GlobalEntitlementCacheLogs.dumpGECacheInfo(geCache.keySet(), podAssignments.keySet());
                                }
                            }
                            /*
                             * Initialize unused pod assignments cleanup process. This is an
                             * independent task that has to be run as part of the cache
                             * update.
                             */
                            PurgeStaleGlobalPodAssignments.getInstance().initStaleUserCleanupThread();
                        }
                        // With the default timeout, rebuilds start about 60 s after the previous
                        // cycle ended, so the interval also includes the build time.
                        Thread.sleep(cacheTimeout);
                    } catch (Exception e) {
                        logger.error("Exception occured while updating the GE cache");
                        if (logger.isDebugEnabled()) {
                            logger.debug("Exception occured while updating the GE cache", e);
                        }
                        try
                        {
                            // Retries sooner after an Exception; with the default timeout the wait
                            // is 30000 ms.
                            Thread.sleep(cacheTimeout / 2);
                        }
                        catch(InterruptedException ie)
                        {
                        }
                    } catch (Error e) {
                        logger.error("Error occured while updating the GE cache");
                        if (logger.isDebugEnabled()) {
                            logger.debug("Error occured while updating the GE cache", e);
                        }
                        try
                        {
                            // Backs off for five timeouts after an Error; with the default timeout
                            // the wait is 300000 ms.
                            Thread.sleep(cacheTimeout * 5);
                        }
                        catch(InterruptedException ie)
                        {
                        }
                    }
                }
            }
        };
        geCacheUpdater.start();
    }

    /**
     * Scan OU=Global LDAP for all pod assignments.
     * @return the assignments keyed by user SID and entitlement name; empty if none could be read
     */
    private Map<String, GlobalDesktopAssignment> loadPodAssignments() {
        // Unlike the other global searches, this one calls ldapUtil directly, so it runs even when
        // linked mode is off, for example under the pod simulation setting.
        StringBuilder filter = new StringBuilder();
        filter.append('(')
                .append("objectClass")
                .append('=')
                .append("pae-GlobalAssignment")
                .append(')');
        List<Attributes> resultAssignments = null;
        try {
            long t1 = System.currentTimeMillis();
            resultAssignments = ldapUtil.searchOneLevelFromGlobalLdap("OU=POD,OU=Assignments", filter.toString());
            long diff = System.currentTimeMillis() - t1;
            logger.debug("Get all global desktop pod assignments took {} ms", diff);
            // Both a null result and an access failure give an empty map, so the next swap
            // publishes no pod assignments instead of keeping the old ones.
            if (resultAssignments == null) {
                return Collections.emptyMap();
            }
        } catch (LdapAccessException e) {
            logger.error("Could not access pod assignments in Global LDAP");
            if (logger.isDebugEnabled()) {
                logger.debug("Could not access pod assignments in Global LDAP", e);
            }
            return Collections.emptyMap();
        }
        Map<String, GlobalDesktopAssignment> tempMapPodAssignment = new HashMap<String, GlobalDesktopAssignment>();
        for (Attributes attributes : resultAssignments) {
            GlobalDesktopAssignment asgn = GlobalDesktopAssignmentUtil.fromAttributes(attributes);
            // The key is the user SID joined by "/" to the name Util.nameFromDn derives from the
            // entitlement DN. A later assignment with the same key replaces an earlier one.
            tempMapPodAssignment.put(String.join("/", asgn.getUserSID(), Util.nameFromDn(asgn.getGlobalEntitlementDN())), asgn);
        }
        return tempMapPodAssignment;
    }

    /**
     * Contract used by every caller: an empty list when linked mode is off or nothing matches, and
     * null only when the LDAP access fails. Callers treat null as "leave the cache alone".
     */
    private List<Attributes> searchOneLevelFromGlobalLdap(String dn, String filter) {
        // if Linked Mode is disabled then we shouldn't use the GLOBAL OU (nonexistent)
        if (!CommonConfigUtil.isLinkedModeEnabled()) {
            return Collections.emptyList();
        }
        List<Attributes> resultEnts = null;
        try {
            resultEnts = ldapUtil.searchOneLevelFromGlobalLdap(dn, filter);
            if (resultEnts == null) {
                resultEnts = Collections.emptyList();
            }
        } catch (LdapAccessException e) {
            logger.error("Could not access Global LDAP");
            if (logger.isDebugEnabled()) {
                logger.debug("Could not access Global LDAP", e);
            }
            return null;
        }
        return resultEnts;
    }

    /**
     * Load the pool assignments for the given entitlement if it is not null; or for all entitlements otherwise. For assignments that are for the given
     * entitlement, avoids looking up the entitlement in the cache; therefore, this has the side-effect of creating the correct desktop assignment in the
     * GlobalEntitlement for the given entitlement.
     *
     * @param partialEnt the entitlement; null for looking at all entitlements.
     * @param geCache the cache to populate; or populated, if partialEnt is non-null
     */
    private void loadAssignments(GlobalEntitlement partialEnt, Map<String, GlobalEntitlement> geCache, Map<String, String> desktopFolderDns,
            Map<String, Set<String>> appFolderDnsMap, Map<String, String> appServersMap) {
        // The geCache parameter shadows the field, so this method only ever touches the temporary
        // maps passed in by its callers.
        List<Attributes> resultEnts = null;
        boolean anyEntitlement = partialEnt == null;
        String geDn = null;
        // match the assignments of all entitlements
        if (anyEntitlement) {
            // "*" turns the assignment filter into a match on any entitlement DN.
            geDn = "*";
        } else {
            logger.trace("Reading GE assignments for {}", partialEnt.getId());
            geDn = LdapUtil.constructGlobalEntitlementDN(partialEnt.getId());
        }
        resultEnts = searchOneLevelFromGlobalLdap("OU=Entitlements", buildAssignmentFilter(geDn));
        if (resultEnts == null) {
            return;
        }
        for (Attributes attr : resultEnts) {
            final String desktop = LdapUtil.getStringAttr(attr, "pae-LocalEntitlement");
            final String referencedGeDn = LdapUtil.getStringAttr(attr, "pae-GlobalEntitlementDN");
            GlobalEntitlement gEntl = partialEnt;
            if (anyEntitlement) {
                // In all-entitlements mode each assignment is matched by the name in its
                // entitlement DN. Assignments whose entitlement was not read in this cycle are
                // logged and skipped.
                gEntl = geCache.get(Util.nameFromDn(referencedGeDn));
            }
            if (gEntl == null) {
                logger.debug("LMV: Assignment references an unknown global entitlement");
                continue;
            }
            if (desktop != null) {
                // add the pool of the local entitlement to the assigned desktops
                String[] resourcePoolName = desktop.split(":");
                if (resourcePoolName.length == 2){
                    gEntl.addAssignedDesktop(resourcePoolName[0]);
                } else {
                    logger.error("LMV: Invalid assigned desktop format");
                }
            }
            GlobalEntitlementAssignment asgn = GlobalEntitlementAssignmentUtil.fromAttributes(attr);
            // When the assignment cannot be parsed, no folder DNs are recorded for it.
            if (asgn != null) {
                asgn.addTo(gEntl);
                if (gEntl.getLocalDesktops() != null) {
                    // Every assignment re-walks all local desktops of its entitlement, so pools
                    // are visited repeatedly. The desktop map's put and the set's add make the
                    // repeats harmless.
                    for (String podDn : gEntl.getLocalDesktops()) {
                        String podName = Util.nameFromDn(podDn);
                        if (gEntl.getEntitlementType() == SessionType.APPLICATION) {
                            // An empty server map means no application entitlements were found,
                            // the search failed, or the caller is manualSync; application folder
                            // DNs are then left untouched.
                            if (!appServersMap.isEmpty()) {
                                String hostName = appServersMap.get(podName);
                                Set<String> folderDns = appFolderDnsMap.get(hostName);
                                if (folderDns == null) {
                                    folderDns = new HashSet<String>();
                                    folderDns.add(gEntl.getTransformedAdminFolderDN());
                                    appFolderDnsMap.put(hostName, folderDns);
                                } else {
                                    folderDns.add(gEntl.getTransformedAdminFolderDN());
                                }
                            }
                        } else {
                            // Lower-casing the key matches the lookup in
                            // getGlobalFolderDNByDesktopDN. When pools are shared, the last
                            // entitlement processed decides the folder DN.
                            desktopFolderDns.put(podName.toLowerCase(), gEntl.getTransformedAdminFolderDN());
                        }
                    }
                }
            }
        }
    }

    /**
     * Entitlements without a backup DN, or whose backup is not in the same map, are left as they
     * are.
     */
    private void linkBackupEntitlements(Map<String, GlobalEntitlement> entContainer) {
        for (GlobalEntitlement ent : entContainer.values()) {
            if (ent.getBackupGeDN() != null) {
                GlobalEntitlement backupEnt = getEntitlementByDn(ent.getBackupGeDN(), entContainer);
                if (backupEnt != null) {
                    ent.validateAndSetBackupGE(backupEnt);
                }
            }
        }
    }

    private void refreshBackupLinks(Map<String, GlobalEntitlement> entContainer) {
        linkBackupEntitlements(entContainer);
    }

    /*
     * Returns GlobalEntitlement object from the given entitlements
     *
     * @param backupEntitleDN dn of the GlobalEntitlement
     * @param entContainer entitlements keyed by id
     */
    private GlobalEntitlement getEntitlementByDn(String backupEntitleDN, Map<String, GlobalEntitlement> entContainer) {
        // Returns null unless the DN is recognised as a global entitlement DN and yields a
        // non-blank name that is present in the map.
        String id = null;
        if (LdapUtil.isGlobalEntitlementDn(backupEntitleDN)) {
            id = Util.nameFromDn(backupEntitleDN);
            if (StringUtils.isNotBlank(id)) {
                return entContainer.get(id);
            }
        }
        return null;
    }

    /**
     * Get the assigned pod for the given entitlement from the cache.
     */
    public GlobalDesktopAssignment getAssignedPod(GlobalEntitlement ent, String userSID) {
        // Builds the same key as loadPodAssignments. This reads the current map without waiting
        // for the first build, so it returns null until assignments are loaded.
        String key = String.join("/", userSID, Util.nameFromDn(ent.getDn()));
        GlobalDesktopAssignment assignment = podAssignments.get(key);
        if (assignment != null) {
            logger.trace("GE cache assignment entry found for {}: {}; {}", userSID, assignment.globalEntitlementDN, assignment.getPodDN());
        }
        return assignment;
    }

    public Map<String, GlobalEntitlement> getGECache() {
        // This is an unmodifiable view of the current map; manualSync publishes a merged copy, so
        // later merges do not show through it. The first call may block while the cache is built.
        return Collections.unmodifiableMap(getOrWaitCache());
    }

    /**
     * @return the ldapUtil
     */
    public ILdapUtil getLdapUtil() {
        return ldapUtil;
    }

    /**
     * Returns null when no name can be derived from the DN or nothing is mapped for it. Desktops
     * yield a one-element immutable set, and any other session type looks in the application map.
     */
    public Set<String> getGlobalFolderDNByDesktopDN(String dn, SessionType sessionType) {
        String podId = Util.nameFromDn(dn);
        if (podId == null) {
            return null;
        }
        if (sessionType == SessionType.DESKTOP) {
            // keys are stored in lower case
            String folderDN = desktopFolderDns.get(podId.toLowerCase());
            return folderDN == null ? null : Set.of(folderDN);
        } else {
            // if it is not desktop it is app at the moment
            return appFolderDnsByName.get(podId.toLowerCase());
        }
    }

    /**
     * The search is skipped entirely when no application entitlement exists. An LDAP failure is
     * logged only at debug level and yields an empty map, which turns off application folder
     * mapping for that cycle.
     */
    private Map<String, String> loadRdsAppServers(boolean hasAnyAppEntls) {
        if (!hasAnyAppEntls) {
            return Collections.emptyMap();
        }
        final String filter = "(objectClass=pae-RDSApplication)";
        List<Attributes> resultApps;
        try {
            resultApps = LdapUtil.searchFromLocalLdap("OU=Applications", new String[] { "cn", ATTR_PAE_SERVERS }, filter, 1);
            Map<String, String> poolToRdsHostMap = new HashMap<String, String>();
            for (Attributes attr : resultApps) {
                // Maps the application cn to the lower-cased name taken from its pae-Servers DN,
                // the form used as the key of appFolderDnsByName.
                poolToRdsHostMap.put(LdapUtil.getStringAttr(attr, "cn"),
                        Util.nameFromDn(LdapUtil.getStringAttr(attr, ATTR_PAE_SERVERS)).toLowerCase());
            }
            return poolToRdsHostMap;
        } catch (LdapAccessException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to access LDAP", e);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Waits for the cache if needed, then collects the pods of every entitlement whose
     * isUserEntitled accepts any of the given SIDs.
     */
    public Set<Pod> getPodsbyUserSIDs(Set<String> sids) {
        Set<Pod> pods = new HashSet<Pod>();
        Map<String, GlobalEntitlement> cache = getGECache();
        Iterator<?> entry = cache.entrySet().iterator();
        while(entry.hasNext()) {
            GlobalEntitlement ent = cache.get(((Map.Entry<?, ?>) entry.next()).getKey());
            if (ent.isUserEntitled(sids))
                pods.addAll(ent.getPods());
        }
        return pods;
    }

    /**
     * @return the mapPoolDnToGe
     */
    public Map<String, String> getMapPoolDnToGe() {
        // Before the first successful build this is the initial empty map. After that it is the
        // unmodifiable copy from the latest rebuild, which manualSync never changes.
        return mapPoolDnToGe;
    }

    /**
     * @return the mapAppNameToGae
     */
    public Map<String, String> getMapAppNameToGae() {
        return mapAppNameToGae;
    }

    /**
     * @return the mapPoolDnToGaeList
     */
    public Map<String, List<String>> getMapPoolDnToGaeList() {
        return mapPoolDnToGaeList;
    }

    /**
     * Fills the given maps from pool DN to GE id, application name to GE id and pool DN to GE ids.
     * @throws LdapAccessException
     */
    private void buildFolderMappings(Map<String, GlobalEntitlement> entitlements, Map<String, String> tempMapPoolDnToGe, Map<String, String> tempMapAppNameToGae, Map<String, List<String>> tempMapPoolDnToGaeList) throws LdapAccessException {
        // Only pools that appear in the application-server map contribute. For example,
        // application entitlement g1 using pool calc hosted on CN=farm1 gives calc → g1 and the
        // normalised DN of CN=farm1 → [..., g1]. A desktop entitlement instead maps its server DN
        // to its id, and the last one processed wins.
        Map<String,String> appHostMap = loadApplicationServers();
        for (GlobalEntitlement ge : entitlements.values()) {
            final String geId = ge.getId();
            for (String pool : ge.getLocalDesktops()) {
                final String serverDn = appHostMap.get(Util.nameFromDn(pool));
                if (serverDn != null) {
                    if (ge.getEntitlementType().equals(SessionType.DESKTOP)) {
                        tempMapPoolDnToGe.put(Util.normaliseDN(serverDn), ge.getId());
                    } else if (ge.getEntitlementType().equals(SessionType.APPLICATION)) {
                        tempMapAppNameToGae.put(Util.nameFromDn(pool), ge.getId());
                        List<String> gaeList = tempMapPoolDnToGaeList.computeIfAbsent(Util.normaliseDN(serverDn), k -> new ArrayList<>());
                        gaeList.add(geId);
                    }
                }
            }
        }
    }

    private Map<String,String> loadApplicationServers() throws LdapAccessException {
        // Map each application name to its pae-Servers DN
        List<Attributes> ents = LdapUtil.searchFromLocalLdap("OU=Applications", new String[] { "cn", ATTR_PAE_SERVERS },
                "(objectClass=*)", 1);
        Map<String,String> appHostMap = new HashMap<>();
        for (Attributes attr : ents) {
            String appName = LdapUtil.getStringAttr(attr, "cn");
            String appHostDn = Util.parseStringAttr(attr, ATTR_PAE_SERVERS, null);
            if (appName != null && appHostDn != null) {
                appHostMap.put(appName, appHostDn);
            }
        }
        return appHostMap;
    }

    /**
     * Waits only while the field is null. waitForCacheInit always leaves it non-null, so callers
     * never receive null.
     */
    private Map<String, GlobalEntitlement> getOrWaitCache() {
        // This block is ensuring we don't shortcut and get a null pointer exception and only done once
        if (geCache == null) {
            waitForCacheInit();
        }
        return geCache;
    }

    /**
     * Returns null for an unknown id; this may block on the first build.
     */
    public GlobalEntitlement getGlobalEntitlement(String id) {
        return getOrWaitCache().get(id);
    }

    /**
     * Selects entitlements of the requested session type whose assigned pods contain defaultPod
     * exactly, waiting for the first build if needed.
     */
    public List<GlobalEntitlement> getActiveGlobalEntitlementsOfPod(String defaultPod, SessionType sessionType) {
        List<GlobalEntitlement> activeGEs = new ArrayList<GlobalEntitlement>();
        // The GEs in the cache are all active.
        for (GlobalEntitlement geCache : getOrWaitCache().values()) {
            if (geCache.getEntitlementType() == sessionType) {
                if (geCache.getAssignedPods().contains(defaultPod)) {
                    activeGEs.add(geCache);
                }
            }
        }
        return activeGEs;
    }
}
