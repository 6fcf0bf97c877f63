/*
 * Writes two debug log lines giving the size and contents of a set of global entitlement DNs and a
 * set of dedicated user assignment DNs.
 */
package com.solbevo.troubleshoot.linkedmode;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalEntitlementCacheLogs {

    private static Logger logger = LoggerFactory.getLogger(GlobalEntitlementCacheLogs.class);

    public static void dumpGECacheInfo(Set<String> globalEntitlementDns, Set<String> dedicatedHvSrnUserAssignmentDns){
        // A null set logs a count of 0 and prints as null, so a caller may pass either set unset.
        logger.debug("GE count: {}; keys: {}",
                globalEntitlementDns != null ? globalEntitlementDns.size() : 0,
                globalEntitlementDns);

        logger.debug("Dedicated user assignments count: {}; keys: {}",
                dedicatedHvSrnUserAssignmentDns != null ? dedicatedHvSrnUserAssignmentDns.size() : 0,
                dedicatedHvSrnUserAssignmentDns);
    }
}
