package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Gateways registered with the pod, and the attributes of their health reports in the GWHealth
 * tracker (one object per gateway, keyed by its name in CN form).
 */
public class GWMonitor {

    private static final Logger log = Logger.getLogger(GWMonitor.class);

    public static final String GW_HEALTH_TRACKER_NAME = "GWHealth";

    private static final String GATEWAY_ATTR = "pae-VDMGateway";

    /**
     * Tracker keys are the constant names.
     */
    public enum TrackerAttributes {
        ATTR_GW_ID,
        ATTR_GW_TYPE,
        ATTR_GW_VERSION,
        ATTR_GW_ADDR,
        ATTR_GW_ZONE,
        ATTR_GW_INTERVAL, // seconds between the gateway's reports
        ATTR_GW_STATUS, // OK, or the problem reported
        ATTR_GW_NO_OF_ACTIVE_CONNECTIONS,
        ATTR_GW_NO_OF_BLAST_CONNECTIONS,
        ATTR_GW_NO_OF_PCOIP_CONNECTIONS,
        ATTR_GW_NO_OF_UNRECOGNIZED_BLAST_REQUESTS,
        ATTR_GW_NO_OF_UNRECOGNIZED_PCOIP_REQUESTS,
        ATTR_GW_NO_OF_UNRECOGNIZED_TUNNEL_REQUESTS,
        ATTR_GW_NO_OF_UNRECOGNIZED_XMLAPI_REQUESTS,
        ATTR_GW_SERVICE_ERRORS,
        ATTR_GW_TLS_CERT_VALID,
        ATTR_GW_TLS_CERT_DAYS_TO_EXPIRE,
        ATTR_GW_TLS_CERT_INVALID_REASONS
    }

    private GWMonitor() {
    }

    /**
     * The registered gateways: the server entries under OU=Server,OU=Properties marked as
     * gateway (pae-VDMGateway = 1), by their cn.
     *
     * @return their names; the list found so far when LDAP cannot be read
     */
    public static List<String> getAllGWMonitorIdentities() {
        List<String> gateways = new LinkedList<>();
        DirContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(new String[] {"cn"});
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> res = context.search(CBMonitor.PREFIX_SERVER_PROPERTIES,
                    "(&(objectClass=pae-PropertyObject)(" + GATEWAY_ATTR + "=1))", controls);
            while (res.hasMore()) {
                String cn = Util.processStringAttr(res.next().getAttributes(), "cn");
                if (cn != null) {
                    gateways.add(cn);
                }
            }
        } catch (Exception e) {
            log.error("Unable to read the registered gateways: " + e.getMessage());
            log.debug("Unable to read the registered gateways", e);
        } finally {
            Util.closeContext(context, false);
        }
        return gateways;
    }
}
