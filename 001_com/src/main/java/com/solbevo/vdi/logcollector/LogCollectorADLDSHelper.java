/*
 * Reads, updates and deletes log collector task entries one level below
 * ou=LogCollector,ou=Properties, turning each into a LogCollectorEntity, and brings the task
 * tracker in line with a map of current actions. Every method borrows an LDAP context from the
 * shared LdapContextManager and hands it back in a finally block, so no context is held between
 * calls. A missing entry or container becomes an empty list, ObjectNotFound or a logged no-op
 * depending on the method. Other naming failures in update and delete become DataLayerException.
 */
package com.solbevo.vdi.logcollector;

import com.solbevo.vdi.dal.exception.DataLayerException;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Reads and writes the log collector task entries in AD LDS (ou=LogCollector,ou=Properties).
 */
public class LogCollectorADLDSHelper {

    private static final Logger logger = Logger.getLogger(LogCollectorADLDSHelper.class);

    /**
     * Name of the container that all task entries sit directly under; rdn builds each task's name
     * below it, and list searches one level under it.
     */
    public static final String LOG_COLLECTOR_RDN = "ou=LogCollector,ou=Properties";

    /**
     * Oldest task first.
     */
    public static final Comparator<LogCollectorEntity> TIMESTAMP_COMPARATOR =
            Comparator.comparingLong(LogCollectorEntity::getCreationTimeInMillis);

    /**
     * The helper's only state is this shared manager, so instances are cheap;
     * LogCollectorEntity.write creates a new one per call.
     */
    private final LdapContextManager ldap = LdapContextManager.getInstance();

    /**
     * @return every task entry, in no particular order
     */
    public List<LogCollectorEntity> list() throws NamingException {
        List<LogCollectorEntity> result = new ArrayList<>();
        LdapContext context = ldap.getLdapContext();
        try {
            // Only the attributes LogCollectorEntity reads are requested. The one-level scope
            // keeps the container itself and anything deeper out of the results.
            SearchControls controls = Util.searchControlsWithAttributes(LogCollectorEntity.ATTRIBUTES);
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // Matching on the object class leaves out any other kind of entry placed in the
            // container.
            NamingEnumeration<SearchResult> results =
                    context.search(LOG_COLLECTOR_RDN, "(objectClass=" + LogCollectorEntity.OBJECT_CLASS + ")", controls);
            while (results.hasMore()) {
                SearchResult r = results.next();
                // The id comes from the result's name through Util.nameFromDn; it is the same id
                // that rdn turns back into a name for get, update and delete.
                result.add(LogCollectorEntity.fromAttributes(Util.nameFromDn(r.getName()), r.getAttributes()));
            }
        } catch (NameNotFoundException e) {
            // A container that does not exist yet means no task has been stored, so the list is
            // returned instead of an error.
            logger.debug("No log collector container yet");
        } finally {
            Util.closeContext(context, true);
        }
        return result;
    }

    /**
     * @return the tasks grouped by action, each group sorted with the comparator, reversed when
     *     descending is true; actions without tasks are absent
     */
    public Map<LogCollectorTaskAction, List<LogCollectorEntity>> listByTaskAction(
            Comparator<LogCollectorEntity> comparator, Boolean descending) throws NamingException {
        // EnumMap keeps the groups in the declaration order of the actions. Every entity from list
        // has a non-null action, because fromAttributes falls back to REQUEST; this matters since
        // EnumMap refuses null keys.
        Map<LogCollectorTaskAction, List<LogCollectorEntity>> byAction = new EnumMap<>(LogCollectorTaskAction.class);
        for (LogCollectorEntity e : list()) {
            byAction.computeIfAbsent(e.getTaskAction(), a -> new ArrayList<>()).add(e);
        }
        // A null descending counts as false. Example with TIMESTAMP_COMPARATOR: creation times
        // 300, 100, 200 in one group sort to 100, 200, 300, or to 300, 200, 100 when descending is
        // true.
        Comparator<LogCollectorEntity> order = Boolean.TRUE.equals(descending) ? comparator.reversed() : comparator;
        byAction.values().forEach(l -> l.sort(order));
        return byAction;
    }

    /**
     * @throws ObjectNotFound when there is no task of the id
     */
    public LogCollectorEntity get(String objectId) throws NamingException {
        LdapContext context = ldap.getLdapContext();
        try {
            // Reads the named attributes of the single entry without a search; a missing entry
            // surfaces as NameNotFoundException from getAttributes.
            return LogCollectorEntity.fromAttributes(objectId,
                    context.getAttributes(rdn(objectId), LogCollectorEntity.ATTRIBUTES));
        } catch (NameNotFoundException e) {
            throw new ObjectNotFound("No log collector task " + objectId, e);
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Stores the task's owner, action, state, bundle path and times.
     *
     * @throws ObjectNotFound when the entry is gone
     */
    public void update(LogCollectorEntity entity) {
        List<ModificationItem> mods = new ArrayList<>();
        // A null value becomes a removal and any other value a replacement, applied in the map's
        // insertion order. Example: a start time of -1 maps to null, so pae-LCStartTime is
        // removed.
        entity.toAttributeValues().forEach((name, value) -> mods.add(value == null
                ? new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(name))
                : new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name, value))));
        LdapContext context = null;
        try {
            context = ldap.getLdapContext();
            // Each change is sent on its own, so removing an attribute the entry lacks fails only
            // that change and the rest still go through. The changes are therefore not applied as
            // one unit, and earlier ones stay applied if a later one fails.
            for (ModificationItem mod : mods) {
                try {
                    context.modifyAttributes(rdn(entity.getObjectId()), new ModificationItem[] {mod});
                } catch (javax.naming.directory.NoSuchAttributeException absent) {
                    // removing what is not there
                }
            }
        } catch (NameNotFoundException e) {
            // NameNotFoundException is caught ahead of its superclass NamingException, so a
            // deleted entry reports ObjectNotFound rather than DataLayerException.
            throw new ObjectNotFound("No log collector task " + entity.getObjectId(), e);
        } catch (NamingException e) {
            throw new DataLayerException("Failed to update log collector task " + entity.getObjectId(), e);
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Deletes the task entry; one already gone is not an error.
     */
    public void delete(String objectId) {
        LdapContext context = null;
        try {
            context = ldap.getLdapContext();
            // A missing entry raises NameNotFoundException here, which is treated as already done.
            context.destroySubcontext(rdn(objectId));
            logger.debug("Deleted log collector task {}", objectId);
        } catch (NameNotFoundException e) {
            logger.trace("Log collector task {} already deleted", objectId);
        } catch (NamingException e) {
            throw new DataLayerException("Failed to delete log collector task " + objectId, e);
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Makes the task tracker follow AD LDS: each tracked task takes the action AD LDS now gives
     * it, and tracked tasks AD LDS no longer has are dropped.
     */
    public void syncTrackerToADLDS(Map<String, LogCollectorTaskAction> latestTaskInfo) {
        LogCollectorTrackerHelper tracker = LogCollectorTrackerHelper.getInstance();
        List<String> gone = new ArrayList<>();
        // Walks the ids the tracker holds, not the map, so ids found only in latestTaskInfo are
        // not added. A missing key or a null action both mark the task as gone.
        for (String id : tracker.getLogCollectorTaskInfoTracker().getTrackerObjectIds()) {
            LogCollectorTaskAction action = latestTaskInfo.get(id);
            if (action == null) {
                gone.add(id);
            } else {
                // updateTaskAction pushes only when the tracked action differs from the given one.
                tracker.updateTaskAction(id, action);
            }
        }
        // Removals happen after the loop in a single call, so the id list is not changed while it
        // is walked; ids no longer tracked by then are skipped.
        tracker.removeTaskInfoTrackerObject(gone);
    }

    /**
     * Builds a task's entry name from its object id under LOG_COLLECTOR_RDN; get, update and
     * delete all address entries through it.
     */
    private static String rdn(String objectId) {
        return Util.dnFromName(objectId, LOG_COLLECTOR_RDN);
    }
}
