/*
 * Captures, for one application server pool, the health published in the ApplicationHealth
 * tracker: a state, server and application counts, and the applications reported missing per
 * machine. All of these are read once in the constructor and later rendered as a PropertyBag.
 * Because every field is final, a monitor is a snapshot, and a fresh one is needed to see later
 * tracker changes. getAllApplicationMonitorIdentities lists pool names from LDAP, upper-cased the
 * same way the constructor upper-cases its id, so its results can be passed straight to the
 * constructor.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Monitor to get the status of a farm and the servers in it. This monitor looks up the tracker to get the status.
 *
 */
public class MissingApplicationsMonitor implements Monitor {

    protected static final Logger log = Logger.getLogger(MissingApplicationsMonitor.class);

    public static final String TRACKER_NAME = "ApplicationHealth";

    public static final String APPLICATION_SEPARATOR = "|";
    
    /**
     * String.split takes a regular expression, in which a bare "|" matches the empty string and
     * would split between every character, so the pipe is escaped here.
     */
    public static final String APPLICATION_SEPARATOR_REGEX = "\\|";

    public enum ApplicationState {
        OK,
        UNKNOWN,
        ERROR,
        WARN
    }

    /**
     * The constant names, via toString, are the attribute keys read from each tracker object.
     */
    public enum TrackerAttributes {
        STATE,
        ATTR_APP_MISSING,
        ATTR_APP_COUNT,
        ATTR_SERVER_COUNT,
        ATTR_AV_APP_MISSING,
        ATTR_AVM_ACCESSIBLE
    }
    
    /**
     * Search base relative to the LDAP context, searched one level deep with the filter below to
     * select pool entries.
     */
    private static final String LDAP_SERVER_POOL_RDN = "OU=Server Groups";
       
    private static final String LDAP_SERVER_POOL_TYPE_FILTER = "(pae-ServerPoolType=8)";

    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    
    private static final TrackerInstance appTracker = trackerManager.getTrackerInstance(TRACKER_NAME);
    
    private static final LdapContextManager ldap = LdapContextManager.getInstance();

    private final String cn;
    
    private final ApplicationState currentState;
    
    private final int serverCount;
    
    private final int applicationCount;
    
    private final Map<String, List<String>> missingApplications;
            
    /**
     * An id of "pool1" looks up tracker object "POOL1". When that object is absent, the monitor
     * reports state UNKNOWN, counts of -1 and no missing applications. A null id throws
     * NullPointerException.
     */
    MissingApplicationsMonitor(String id) {
        this.cn = id.toUpperCase();
        TrackerObject to = appTracker.getTrackerObject(cn);
        this.currentState = determineCurrentState(to);
        this.serverCount = getIntegerFromTracker(to, TrackerAttributes.ATTR_SERVER_COUNT);
        this.applicationCount = getIntegerFromTracker(to, TrackerAttributes.ATTR_APP_COUNT);
        this.missingApplications = determineMissingApplications(to);
    }
    
    public String getFarmId() {
        return cn;
    }
    
    public ApplicationState getCurrentState() {
        return currentState;
    }
    
    public int getServerCount() {
        return serverCount;
    }
    
    public int getApplicationCount() {
        return applicationCount;
    }
    
    public Map<String, List<String>> getMissingApplications() {
        return missingApplications;
    }

    /**
     * UNKNOWN covers three cases: no tracker object, a blank STATE value, or a value that is not
     * an exact constant name. valueOf is case-sensitive, so "ok" logs a warning and yields
     * UNKNOWN.
     */
    private ApplicationState determineCurrentState(TrackerObject tObject) {
        
        if(tObject == null) {
            return ApplicationState.UNKNOWN;
        }
                    
        String strval = tObject.getString(TrackerAttributes.STATE.toString());        
        if(StringUtils.isNotBlank(strval)) {
            try {
                return ApplicationState.valueOf(strval);
            } catch (IllegalArgumentException e) {
                log.warn("Unexpected value for application health state: " + strval);
            }
        }
                
        return ApplicationState.UNKNOWN;
    }
    
    /**
     * Splits each machine's pipe-joined value into a list, so "a.exe|b.exe" for machine M becomes
     * M -> [a.exe, b.exe], and machines with blank values are left out. The result is an immutable
     * empty map when the tracker object is absent and a new HashMap otherwise. Each list comes
     * from Arrays.asList and so has a fixed size.
     */
    private Map<String, List<String>> determineMissingApplications(TrackerObject tObject) {
        
        if(tObject == null) {
            return Collections.emptyMap();
        }
        
        Map<String, String> rawResult = tObject.getMap(TrackerAttributes.ATTR_APP_MISSING.toString());
        Map<String, List<String>> result = new HashMap<>();
        if(null != rawResult) {
            for(String machineName : rawResult.keySet()){
                String missing = rawResult.get(machineName);
                if(StringUtils.isNotBlank(missing)){
                    List<String> ml = Arrays.asList(missing.split(APPLICATION_SEPARATOR_REGEX));
                    result.put(machineName, ml);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the upper-cased cn values of pool entries, or an empty list when no LDAP context can
     * be obtained. An error during the search returns whatever names were collected before it.
     */
    public static List<String> getAllApplicationMonitorIdentities() {
        
        List<String> resultList = new LinkedList<>();
        DirContext context = null;
        try {
            context = ldap.getLdapContext();
        } catch (Exception e) {
            log.error("Unable to obtain LDAP context to identify application server pools");
            if (log.isDebugEnabled()) {
                log.debug("Unable to obtain LDAP context to identify application server pools", e);
            }
            return resultList;
        }
        // Reached only with a context, which the finally block closes through Util on success and
        // failure alike.
        try {
            SearchControls controls = new SearchControls();
            String[] attributesRequired = {"cn"};
            controls.setReturningAttributes(attributesRequired);
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> serverQuery = context.search(LDAP_SERVER_POOL_RDN, LDAP_SERVER_POOL_TYPE_FILTER, controls);
            while (serverQuery != null && serverQuery.hasMoreElements()) {
                SearchResult searchResult = serverQuery.next();
                Attributes entry = searchResult.getAttributes();
                // An entry returned without a cn attribute makes the next line throw. The catch
                // below turns that into an early return of the names gathered so far.
                Attribute attrCn = entry.get("cn");
                String cn = (String)attrCn.get();
                if(null != cn) {
                    resultList.add(cn.toUpperCase());
                }
            }
        } catch (Exception e) {
            log.error("Unexpected error in when looking for application server pools: " + e);
            if (log.isDebugEnabled()) {
                log.debug("Unexpected error in when looking for application server pools: " + e,e);
            }
            return resultList;
        } finally {
            Util.closeContext(context, false);
        }
        
        return resultList;
    }
    
    /**
     * -1 marks both a missing tracker object and a missing attribute, so callers cannot tell these
     * cases apart from the value alone. toPropertyBag writes it as "-1".
     */
    private int getIntegerFromTracker(TrackerObject tObject, TrackerAttributes attr) {
        if(tObject == null) {
            return -1;
        }
        Integer i = tObject.getInteger(attr.toString());        
        if(i == null) {
            if(log.isDebugEnabled()) {
                log.debug("Could not get " + attr.toString() + " for application server pool " + cn);
            }
            return -1;
        } else {
            return i.intValue();
        }        
    }

    /**
     * Produces id, state, serverCount and applicationCount values plus a missingApplications bag.
     * That bag holds one "server" bag per machine, with the machine name under "dn" and an
     * "applications" bag of "application" bags, one per executable. Machines come out in map
     * iteration order, and applications in the order they appeared in the tracker string.
     */
    @Override
    public PropertyBag toPropertyBag() {
        PropertyBag result = new PropertyBag();
        result.add("id", getFarmId());
        result.add("state", getCurrentState().toString());
        result.add("serverCount", Integer.toString(getServerCount()));
        result.add("applicationCount", Integer.toString(getApplicationCount()));
        PropertyBag missingBag = new PropertyBag();
        Map<String, List<String>> missing = getMissingApplications();
        for(String machineName  : missing.keySet()) {
            PropertyBag serverBag = new PropertyBag();            
            serverBag.add("dn", machineName);
            PropertyBag serverAppsBag = new PropertyBag();
            List<String> apps = missing.get(machineName);
            for(String app : apps) {
                PropertyBag appBag = new PropertyBag();
                appBag.add("executable", app);
                serverAppsBag.addBag("application", appBag);
            }
            serverBag.addBag("applications", serverAppsBag);
            missingBag.addBag("server", serverBag);            
        }
        result.addBag("missingApplications", missingBag);        
        return result;
    }
}
