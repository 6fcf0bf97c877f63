/*
 * Loads the On-Ramp settings and the member list of the hybrid resource entitlements group from
 * LDAP, keeps them in memory and decides whether a user's SID set may use On-Ramp. initialize()
 * builds the single instance. Its constructor loads both sets and then registers with
 * TomcatWorkItem for reconfigure events. onReconfigure reloads only the part whose target DN
 * matches. When the enabled flag changes between loads, the key manager is asked to create or
 * clear the On-Ramp key pair. getInstance() returns null until initialize() has run.
 */
package com.solbevo.vdi.servercommon.onramp;

import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Class to hold the On-Ramp Properties and make them available for
 * processing
 */
public class OnRampHandler implements IReconfigureNotification {

    private static final Logger LOGGER = Logger.getLogger(OnRampHandler.class);

    //common property attributes
    private static final String ATTR_PAE_ON_RAMP_CONFIGURATION = "pae-OnRampProperties";
    private static final String ATTR_PAE_ON_RAMP_ENABLED = "pae-OnRampEnabled";
    private static final String ATTR_PAE_ON_RAMP_URL = "pae-OnRampUrl";
    //ldap location of common global properties
    static final String LDAP_COMMON_DN = "cn=common,ou=global,ou=properties";

    //Hybrid resource entitlements group attributes
    private static final String RDN_HYBRID_RESOURCE_ENTITLEMENTS = "CN=HybridResourceEntitlements,OU=Connectors";
    private static final String ATTR_MEMBER = "member";
    /**
     * Builds the full DN of the entitlements group so it can be compared with normalised
     * reconfigure targets; loadHybridResourceEntitlements reads the relative name instead.
     */
    private static String getDnHybridResourceEntitlements() {
        return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(RDN_HYBRID_RESOURCE_ENTITLEMENTS, false);
    }


    /**
     * Stays null until initialize() runs; getInstance() never creates it.
     */
    private static OnRampHandler instance = null;

    /**
     * Starts false, so the first successful load that reads the flag as on also triggers creation
     * of the key pair.
     */
    private boolean isOnRampEnabled;
    private String onRampConfig;
    private String onRampUrl;
    /**
     * Names taken from the group's member DNs; null when never loaded or when the attribute yields
     * no set, which makes every user check false.
     */
    private Set<String> hybridResourceEntitlements;


    /**
     * Private constructor
     */
    private OnRampHandler() {
        // Both LDAP loads run before the handler registers for reconfigure events.
        init();
    }

    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        // A missing Category becomes "", which matches neither branch, so the event is ignored.
        String category = parameters.get("Category", "");
        if("Properties".equalsIgnoreCase(category)) {
            // The target is normalised first so the case-insensitive comparison below can match a
            // DN written in another format.
            String targetDn = Util.normaliseDN(parameters.get("Target", ""));

            // Only a change to the common global properties entry reloads the On-Ramp settings;
            // other property targets are ignored.
            if (CommonConfigCache.getDnCommonGlobalProperties().equalsIgnoreCase(targetDn)) {
                loadOnRampConfigurations();
             }
        } else if("Connectors".equalsIgnoreCase(category)) {
            String targetDn = Util.normaliseDN(parameters.get("Target", ""));

            if (getDnHybridResourceEntitlements().equalsIgnoreCase(targetDn)) {
                loadHybridResourceEntitlements();
            }
        }
    }

    /**
     * @return the singleton instance
     */
    public static OnRampHandler getInstance() {
        return instance;
    }

    /**
     * Initialize the singleton instance
     */
    public static void initialize() {
        // Repeated calls keep the first instance; there is no locking.
        if (instance == null) {
            instance = new OnRampHandler();
        }
    }

    /**
     * @return whether the On-Ramp feature is enabled for this instance.
     */
    public boolean isOnRampEnabled() {
        return isOnRampEnabled;
    }

    /**
     * @return the On-Ramp JSON URL for the instance.
     */
    public String getOnRampUrl() {
        return onRampUrl;
    }

    /**
     * @return the On-Ramp configuration JSON for the instance.
     */
    public String getOnRampConfig() {
        return onRampConfig;
    }

    /**
     * Determine if the On-Ramp feature is enabled for the given user/group SID set
     * @param userOrGroupSIDs the user's current and/or parent group SIDs
     * @return on-ramp enabled or not.
     */
    public boolean isOnRampEnabledForUser(Set<String> userOrGroupSIDs) {
        // A disabled feature or any missing set means not eligible; otherwise one shared SID is
        // enough, e.g. {S-1, S-2} against {S-2} gives true.
        if (!isOnRampEnabled || hybridResourceEntitlements == null || userOrGroupSIDs == null) {
            return false;
        }

        // Return whether there are any users or groups that hold an On-Ramp eligible entitlement
        return !Collections.disjoint(hybridResourceEntitlements, userOrGroupSIDs);
    }

    private void init() {
        loadOnRampConfigurations();
        loadHybridResourceEntitlements();

        TomcatWorkItem.AddClient(this);
    }

    private void loadOnRampConfigurations() {
        LOGGER.debug("Loading On-Ramp configurations ");

        LdapContext ldapContext = null;
        try {
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            // Reads all three On-Ramp attributes from the common DN in a single call.
            Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, new String[] { ATTR_PAE_ON_RAMP_CONFIGURATION, ATTR_PAE_ON_RAMP_ENABLED, ATTR_PAE_ON_RAMP_URL });
            if (attrs == null) {
                // A null result goes to the catch block, so the previous state is kept.
                throw new NamingException("No attributes returned");
            }
            // A missing enabled attribute counts as false; config and URL fall back to null.
            boolean isEnabled = Util.parseBooleanAttr(attrs, ATTR_PAE_ON_RAMP_ENABLED, false);
            onRampConfig = Util.parseStringAttr(attrs, ATTR_PAE_ON_RAMP_CONFIGURATION, null);
            onRampUrl = Util.parseStringAttr(attrs, ATTR_PAE_ON_RAMP_URL, null);

            // Initialize or clear keyvault key pair based on the enabled state of On-Ramp
            if (!isOnRampEnabled && isEnabled) {
                OnRampKeyManager.initOnRampKeyPair();
            }

            if (isOnRampEnabled && !isEnabled) {
                // On a true-to-false change; a failure leaves the flag true, so a later reload
                // tries clearing again.
                OnRampKeyManager.clearOnRampKeyPair();
            }

            isOnRampEnabled = isEnabled;
        } catch (Exception e) {
            // Errors are logged at debug level only and the handler keeps its earlier flag.
            LOGGER.debug("Error loading On-Ramp configuration", e);

            return;
        } finally {
            // The context is released on every path, including after an exception.
            Util.closeContext(ldapContext, false);
        }
    }

    private void loadHybridResourceEntitlements() {
        LOGGER.debug("Loading Hybrid Resource Entitlements.");

        LdapContext ldapContext = null;
        try {
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            // Queries the relative name, not the full DN built by getDnHybridResourceEntitlements.
            Attributes attrs = ldapContext.getAttributes(RDN_HYBRID_RESOURCE_ENTITLEMENTS, new String[] { ATTR_MEMBER });
            Set<String> userOrGroupDNs = Util.processMultiStringAttrToSet(attrs, ATTR_MEMBER, "member", false);

            if (userOrGroupDNs != null) {
                // Each member DN is reduced by Util::nameFromDn; equal names collapse into one set
                // entry.
                hybridResourceEntitlements = userOrGroupDNs.stream()
                        .map(Util::nameFromDn)
                        .collect(Collectors.toSet());
            } else {
                hybridResourceEntitlements = null;
            }
        } catch (Exception e) {
            // On failure the previously loaded set stays in place.
            LOGGER.debug("Hybrid Resource Entitlements: Unable to retrieve list: " + e);
            return;
        } finally {
            Util.closeContext(ldapContext, true);
        }
    }
}
