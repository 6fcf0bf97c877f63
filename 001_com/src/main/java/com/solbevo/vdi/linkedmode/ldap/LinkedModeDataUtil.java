/*
 * Turns LDAP attribute sets into linked-mode data objects (sites, pods with their endpoints,
 * global entitlements, entitlement assignments, desktop assignments and home-site mappings) and
 * reads linked-mode settings from the local and global directories. Each nested fromAttributes
 * method takes one entry's Attributes and returns null when the required cn is missing; the other
 * fields come from optional attributes, with defaults where they are absent. Pod parsing runs a
 * second one-level search through PodEndPointUtil, and entitlement parsing asks CommonConfigUtil
 * for the local pod id so that only entries for this pod are kept. GlobalPropertiesUtil is a
 * singleton created during its own class initialization. It caches some settings in static fields,
 * keeps TLS settings in one holder that is swapped atomically, and reloads part of its state when
 * reconfigure events arrive.
 */
package com.solbevo.vdi.linkedmode.ldap;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.data.GlobalApplicationEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalDesktopEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementAssignment;
import com.solbevo.vdi.linkedmode.data.GlobalMapping;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.Site;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.sharedcredman.SharedCredManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * A collection of utility classes to assist in managing LinkedMode entries
 */
public class LinkedModeDataUtil {
    private static Logger logger = Logger.getLogger(LinkedModeDataUtil.class.getName());

    public static final String ATTR_DN  = "distinguishedName";
    public static final String ATTR_CN = "cn";
    public static final String ATTR_MEMBER = "member";
    
    /**
     * Attribute names shared by several nested utilities; the pod, assignment, desktop-assignment
     * and home-site parsers below read ATTR_GLOBAL_ENTITLEMENT_DN and the two public-key names
     * from here rather than defining their own.
     */
    public static final String ATTR_ENCRYPTION_PUB_KEY = "pae-EncryptionPubKey";
    public static final String ATTR_SSL_TRUST_ANCHOR_PUB_KEY = "pae-SSLTrustAnchorPubKey";
    public static final String ATTR_GLOBAL_ENTITLEMENT_DN   = "pae-GlobalEntitlementDN";
    public static final String ATTR_OBJECT_CLASS            = "objectClass";
    
    public static final String OBJECT_CLASS_GLOBAL_ASSIGNMENT             = "pae-GlobalAssignment";
    public static final String OBJECT_CLASS_GLOBAL_ENTITLEMENT            = "pae-GlobalEntitlement";
    public static final String OBJECT_CLASS_GLOBAL_APPLICATION_ENTITLEMENT      = "pae-GlobalApplicationEntitlement";

    //Used to calculate which pod has sites which do not have any resources
    // Site load is set to a value more than 100 so that pod(having sites with no resources)/site(with no resources)
    // will not be considered for further processing
    public static final double NO_RESOURCE_POD_LOAD         = 101;
    
    /**
     * Utility class to manage Sites
     */
    public static class SiteUtil {
        public static final String ATTR_DESCRIPTION = "description";
        public static final String ATTR_DISPLAYNAME = "pae-DisplayName";
        public static final String ATTR_URL = "pae-URL";
        public static final String ATTR_PREFERRED_SITES = "pae-PreferredSites";

        /**
         * Builds a Site from one directory entry. Only cn is mandatory: without it an error is
         * logged and null is returned. Description, display name, URL and preferred sites stay
         * null when their attributes are absent, and are passed to the setters as null.
         */
        public static Site fromAttributes(Attributes attrs) {
            if( null == attrs) {
                return null;
            }

            String cn                       = null;
            String description              = null;
            String pae_DisplayName          = null;
            String url                      = null;
            List<String> preferredSites     = null;

            cn = LdapUtil.getStringAttr(attrs, ATTR_CN);
            if(null == cn) {
                logger.error("Failed to create Site object: Required attribute: cn not found.");
                return null;
            }
            
            description         = LdapUtil.getStringAttr(attrs, ATTR_DESCRIPTION);
            pae_DisplayName     = LdapUtil.getStringAttr(attrs, ATTR_DISPLAYNAME);
            url                 = LdapUtil.getStringAttr(attrs, ATTR_URL);
            // Preferred sites use getFlattenedListAttr, not getListAttr like the other list
            // attributes in this file, so the values are shaped differently from plain
            // multi-valued reads such as the pod member list.
            preferredSites      = LdapUtil.getFlattenedListAttr(attrs, ATTR_PREFERRED_SITES);

            Site site = new Site(cn);
            site.setDescription(description);
            site.setDisplayName(pae_DisplayName);
            site.setSiteURL(url);
            site.setPreferredSites(preferredSites);

            return site;
        }

    }

    /**
     * Utility class to manage Pods
     */
    public static class PodUtil {
        public static final String ATTR_DISPLAYNAME                 = "pae-DisplayName";
        public static final String ATTR_SITE_DN                     = "pae-SiteDN";
        public static final String ATTR_BREADCRUMBS_ENABLED         = "pae-BreadcrumbsEnabled";
        public static final String ATTR_SSL_TRUST_ANCHOR            = "pae-SSLTrustAnchor";
        public static final String ATTR_CLUSTER_GUID                = "pae-GUID";

        /**
         * Builds a Pod from its directory entry, where cn is the pod id. It also triggers a
         * separate global LDAP search through PodEndPointUtil.fromPod, so each call costs at least
         * one directory round trip. It returns null for null input or a missing cn; every other
         * attribute is optional.
         */
        public static Pod fromAttributes(Attributes attrs) {

            if(null == attrs) {
                 return null;
            }

            String cn                       = null;
            String displayName              = null;
            String homesite                 = null;
            List<String> members            = null;
            List<String> currentEncPubKeyStr   = null;
            Set<String> encPublicKeys       = null;
            boolean breadcrumbsEnabled      = false;
            Thumbprint sslTrustAnchor[]     = null;
            List<String> sslTrustAnchorStr  = null;
            String clusterGUID              = null;

            cn = LdapUtil.getStringAttr(attrs, ATTR_CN); //cn = podID
            if(null == cn) {
                logger.error("Failed to create Pod object: Required attribute: cn not found.");
                return null;
            }
            
            displayName         = LdapUtil.getStringAttr(attrs, ATTR_DISPLAYNAME);
            homesite            = LdapUtil.getStringAttr(attrs, ATTR_SITE_DN);
            members             = LdapUtil.getListAttr(attrs, ATTR_MEMBER);
            currentEncPubKeyStr = LdapUtil.getListAttr(attrs, ATTR_ENCRYPTION_PUB_KEY);
            // The encryption key set is built from the pae-SSLTrustAnchorPubKey values through
            // Util.processMultiStringAttrToSet. It is handed to the pod only when that helper
            // returns non-null, so in the other case the Pod keeps whatever its constructor set.
            encPublicKeys       = Util.processMultiStringAttrToSet(attrs, ATTR_SSL_TRUST_ANCHOR_PUB_KEY, ATTR_SSL_TRUST_ANCHOR_PUB_KEY, false);
            clusterGUID         = LdapUtil.getStringAttr(attrs, ATTR_CLUSTER_GUID);
            sslTrustAnchorStr   = LdapUtil.getListAttr(attrs, ATTR_SSL_TRUST_ANCHOR);
            // sslTrustAnchor stays null, not an empty array, when the attribute is missing or has
            // no values; each string value becomes one Thumbprint through Thumbprint.fromString,
            // in the order the values were read.
            if ((sslTrustAnchorStr != null) && !sslTrustAnchorStr.isEmpty()) {
                List<Thumbprint> sslList = new ArrayList<Thumbprint>();
                for (String sslCert : sslTrustAnchorStr) {
                    sslList.add(Thumbprint.fromString(sslCert));
                }
                sslTrustAnchor = sslList.toArray(new Thumbprint[sslList.size()]);
            }
            // Breadcrumbs default to true when the attribute is absent, unlike most boolean
            // attributes in this file, which default to false.
            breadcrumbsEnabled = LdapUtil.getBoolAttr(attrs,ATTR_BREADCRUMBS_ENABLED, true);
            
            // homesite is the raw pae-SiteDN string and may be null; the constructor receives it
            // without checks.
            Pod pod = new Pod(cn, homesite);
            pod.setFriendlyName(displayName);
            pod.setMembers(members);
            pod.setBreadcrumbsEnabled(breadcrumbsEnabled);
            pod.setSslTrustAnchor(sslTrustAnchor);
            pod.setClusterGUID(clusterGUID);

            // Set the pod endpoints
            List<PodEndpoint> podEndpoints = PodEndPointUtil.fromPod(cn);
            // The endpoints are looked up by cn as the pod id. fromPod returns an empty list, not
            // null, when LDAP fails or there are no child entries, so the pod gets a non-null list
            // in both cases.
            pod.setEndpoints(podEndpoints);

            // Add the encryption public keys
            if(null != currentEncPubKeyStr && !currentEncPubKeyStr.isEmpty()) {
                // Only the first value of the multi-valued encryption key attribute becomes the
                // current key; any further values are ignored here.
                pod.setCurrentEncPubKey(currentEncPubKeyStr.get(0));
            }
            // The trace guard keeps the pod's string form from being built when tracing is off,
            // because the concatenation calls pod.toString() before the logger could drop the
            // message.
            if(null != encPublicKeys) {
                pod.setEncPublicKeys(encPublicKeys);
            }

            // dump this pod if TRACE is enabled
            if( logger.isTraceEnabled()) {
                logger.trace("created POD from ldap data:" + pod);
            }
            return pod;
        }

    }

    /**
     * Utility class to manage Pod Endpoints
     */
    public static class PodEndPointUtil {
        public static final String ATTR_DISABLED                    = "pae-Disabled";
        public static final String ATTR_URL                         = "pae-URL";
        public static final String ATTR_WEIGHT                      = "pae-Weight";
        public static final String ATTR_SSL_TRUST_ANCHOR            = "pae-SSLTrustAnchor";
        public static final String ATTR_SAML_TRUST_ANCHOR           = "pae-SAMLTrustAnchor";
        
        /**
         * Returns the list of Endpoints for the given pod
         */
        public static List<PodEndpoint> fromPod(String podId) {
            // Reads every child entry one level below the pod's properties RDN, using the filter
            // cn=*, and builds one PodEndpoint per child that has a cn. The method never returns
            // null: an LDAP error is logged at debug level and treated like an empty result, so
            // callers cannot tell "unreachable" from "no endpoints".
            List<Attributes> searchResults = null;
            List<PodEndpoint> podEndpoints = new ArrayList<PodEndpoint>();
            
            // The search base comes from the pod id through LdapUtil.constructPodPropertiesRDN;
            // the filter matches any entry that has a cn value.
            String podRelativeDn = LdapUtil.constructPodPropertiesRDN(podId);
            try {
                searchResults = new LdapUtil().searchOneLevelFromGlobalLdap(podRelativeDn, LdapUtil.constructAttributeValueFilterString(ATTR_CN, "*"));
            } catch (LdapAccessException le) {
                logger.debug("Failed to access LDAP: {}", le.getMessage());
            }

            // Returns the same empty list that was created above, so an LDAP failure still yields
            // an empty, modifiable list.
            if(null == searchResults || searchResults.size() == 0) {
                if( logger.isTraceEnabled()) {
                    logger.trace("No endpoint attributes for pod:" + podRelativeDn);
                }
                return podEndpoints;
            }

            // These variables live outside the loop and are reused for each entry, so any field
            // that is not assigned on every iteration must be reset at the top of the loop body.
            String id                    = null;
            String URL                   = null;
            Thumbprint[] sslTrustAnchor  = null;
            List<String> sslTrustAnchorStr  = null;
            String[] samlTrustAnchor     = null;
            boolean disabled             = false;
            float weight                 = 0;
            
            for(Attributes attrs: searchResults) {
                // The endpoint id combined with the pod id forms the unique endpoint id
                id = LdapUtil.getStringAttr(attrs, ATTR_CN);
                // An entry without cn is skipped and the loop goes on; the other endpoints of the
                // pod are still returned.
                if(null == id) {
                    logger.error("Failed to create PodEndpoint object: Required attribute: cn not found.");
                    continue;
                }
                
                if( logger.isTraceEnabled()) {
                    // The unique endpoint id built from the pod id and the endpoint cn is computed
                    // only for the trace message; the PodEndpoint constructor receives the two ids
                    // separately.
                    String poduniqueId = PodEndpoint.buildPodEndpointId(podId,id);
                    logger.trace("Processing attributes for POD endpoint: " + poduniqueId);
                }
                
                URL                 = LdapUtil.getStringAttr(attrs, ATTR_URL);
                // These resets are required because the anchors are filled only when their
                // attributes have values. Without them, an endpoint lacking pae-SSLTrustAnchor
                // would inherit the previous endpoint's thumbprints. URL, disabled and weight are
                // reassigned on every pass, so they need no reset.
                sslTrustAnchor      = null;
                samlTrustAnchor     = null;
                sslTrustAnchorStr   = LdapUtil.getListAttr(attrs, ATTR_SSL_TRUST_ANCHOR);
                if ((sslTrustAnchorStr != null) && !sslTrustAnchorStr.isEmpty()) {
                    List<Thumbprint> sslList = new ArrayList<Thumbprint>();
                    for (String sslCert : sslTrustAnchorStr) {
                        sslList.add(Thumbprint.fromString(sslCert));
                    }
                    sslTrustAnchor = sslList.toArray(new Thumbprint[] {});
                }
                // The SAML anchors are kept as raw strings, unlike the SSL anchors, which are
                // parsed into thumbprints; an absent or empty attribute leaves samlTrustAnchor
                // null.
                String[] temp = null;
                List<String> samlList = LdapUtil.getListAttr(attrs, ATTR_SAML_TRUST_ANCHOR);
                if ((samlList != null) && !samlList.isEmpty()) {
                    temp = new String[samlList.size()];
                    temp = samlList.toArray(temp);
                    samlTrustAnchor = temp;
                }
                
                disabled            = LdapUtil.getBoolAttr(attrs, ATTR_DISABLED, false);
                
                // The weight is read as an int, with 0 as the default, and widened to the float
                // field, so a stored value of 5 becomes 5.0f.
                weight              = LdapUtil.getIntAttr(attrs, ATTR_WEIGHT, 0);
                
                // One endpoint is added per child entry that has a cn, in search-result order;
                // disabled endpoints are still included, carrying their disabled flag.
                PodEndpoint pe      = new PodEndpoint(id, podId, URL, sslTrustAnchor, samlTrustAnchor, disabled, weight);
                podEndpoints.add(pe);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("found " + podEndpoints.size() + " pod endpoints");
            }
            return podEndpoints;
        }
    }
    
    /**
     * 
     * Utility class to manage GlobalEntitlements
     */
    public static class GlobalEntitlementUtil {
        public static final String ATTR_FRIENDLY_NAME               = "pae-DisplayName";
        public static final String ATTR_FRIENDLY_ALIAS_NAME         = "pae-AlternateName";
        public static final String ATTR_VISIBILITY                  = "pae-VisibilityPolicy";
        public static final String ATTR_PLACEMENT                   = "pae-PlacementPolicy";
        public static final String ATTR_DISABLED                    = "pae-Disabled";
        public static final String ATTR_FROMHOME                    = "pae-FromHome";
        public static final String ATTR_LOCAL_ENTITLEMENT           = "pae-LocalEntitlement";
        public static final String ATTR_REQUIRE_HOME_SITE           = "pae-RequireHomeSite";
        public static final String ATTR_MULTIPLE_SESSION_AUTO_CLEAN = "pae-MultipleSessionAutoClean";
        public static final String ATTR_ENTITLEMENT_TYPE            = "pae-EntitlementType";
        public static final String ATTR_SERVER_PROTOCOL_ALLOW_OVERRIDE = "pae-ServerProtocolAllowOverride";
        public static final String ATTR_SERVER_PROTOCOL_DEFAULT     = "pae-ServerProtocolDefault";
        public static final String ATTR_SERVER_PROTOCOL_LEVEL       = "pae-ServerProtocolLevel";
        public static final String ATTR_USER_RESET_ALLOWED          = "pae-UserResetAllowed";
        public static final String ATTR_ICON_DN                     = "pae-IconDN";
        public static final String ATTR_APPLICATION_EXECUTABLE_PATH = "pae-ApplicationExecutablePath";
        public static final String ATTR_APPLICATION_LAUNCH_FOLDER   = "pae-ApplicationLaunchFolder";
        public static final String ATTR_PUBLISHER                   = "pae-Publisher";
        public static final String ATTR_VERSION                     = "pae-Version";
        public static final String ATTR_HTML_ACCESS_ENABLED         = "pae-HTMLAccessEnabled";
        public static final String ATTR_MULTI_SESSION_ALLOWED       = "pae-MultiSessionAllowed";
        public static final String ATTR_MACHINE_SELECTION_ALLOWED   = "pae-MachineSelectionAllowed";
        public static final String ATTR_PRE_LAUNCH_ENABLED          = "pae-PreLaunchEnabled";
        public static final String ATTR_ENTITLEMENTS_TAG_STRING     = "pae-EntitlementsTagString";
        public static final String ATTR_CATEGORY_FOLDER_NAME        = "pae-CategoryFolder";
        public static final String ATTR_CLIENT_RESTRICTIONS         = "pae-ClientRestrictions";
        public static final String ATTR_REGISTERED_EXTENSIONS       = "pae-RegisteredExtensions";
        public static final String ATTR_COLLABORATION_ENABLED       = "pae-SessionCollaborationEnabled";
        public static final String ATTR_SHORTCUT_CREATION_LOCATIONS = "pae-ShortcutLocation";
        public static final String ATTR_MULTISESSION_MODE           = "pae-MultiSessionMode";
        public static final String ATTR_BACKUP_GE_DN                = "pae-BackupGlobalEntitlementDN";
        public static final String ATTR_DISPLAY_ASSIGNED_HOSTNAME   = "pae-DisplayAssignedMachineName";
        public static final String ATTR_DISPLAY_MACHINE_ALIAS       = "pae-DisplayMachineAlias";
        public static final String ATTR_OBJECT_GUID                 = "objectGUID";
        public static final String ATTR_ADMIN_FOLDER_DN             = "pae-AdminFolderDN";
        public static final String ATTR_LOAD_BALANCING_POLICY       = "pae-LoadBalancingPolicy";
        public static final String ATTR_APP_LAUNCH_LIMIT_ENABLED    = "pae-AppLaunchLimitEnabled";
        public static final String ATTR_USE_PREFERRED_SITES   = "pae-UsePreferredSites";
        public static final String ATTR_IGNORE_PREFERRED_SITES_WITH_HIGH_LOAD
                                                                    = "pae-IgnorePreferredSitesWithHighLoad";
        public static final String ATTR_ENTRA_SSO_ENABLED = "pae-EntraSSOEnabled";
        public static final String ATTR_ISOLATED_SESSION            = "pae-IsolatedSessions";

        /**
         * Builds either a GlobalApplicationEntitlement or a GlobalDesktopEntitlement from one
         * entry, depending on its objectClass values. It returns null for null input, a missing
         * cn, or a visibility or placement value that is not a Scope constant name. Every
         * attribute is read whatever the class, and each constructor takes only the fields it
         * uses.
         */
        public static GlobalEntitlement fromAttributes(Attributes attrs) {
            if(null == attrs) {
                return null;
            }

            String cn                                           = null;
            String friendlyName                                 = null;
            String friendlyAliasName                            = null;
            List<String> memberDNs                              = null;
            String visibilityPolicy                             = null;
            String placementPolicy                              = null;
            boolean disabled                                    = false;
            boolean fromHome                                    = false;
            GlobalEntitlement.Scope visibility                  = null;
            GlobalEntitlement.Scope placement                   = null;
            List<String> localEntitlements                      = null;
            boolean requireHomeSite                             = false;
            boolean multipleSessionAutoClean                    = true;
            GlobalEntitlement.Type type                         = null;
            List<String> localDesktops                          = null;
            String serverProtocolDefault                        = null;
            boolean serverProtocolAllowOverride                 = false;
            List<String> serverProtocolLevel                    = null;
            boolean userResetAllowed                            = false;
            boolean preLaunchAllowed                            = false;
            List<String> icons                                  = null;
            String executablePath                               = null;
            String executableLaunchPath                         = null;
            String publisher                                    = null;
            String version                                      = null;
            // not read from LDAP; always enabled
            boolean htmlAccessEnabled                           = true;
            boolean multiSessionAllowed                         = false;
            List<String> entitlementsTagString                  = null;
            String categoryFolderName                           = null;
            boolean clientRestrictions                          = false;
            List<String> extensions                             = null;
            boolean collaborationEnabled                        = false;
            List<String> shortcutLocations                      = null;
            int multiSessionModeInt                             = 0;
            String backupGeDN                                   = null;
            boolean displayAssignedHostname                     = false;
            boolean displayMachineAlias                         = false;
            boolean machineSelectionAllowed                     = false;
            boolean entraSsoEnabled                             = false;
            boolean usePreferredSites                           = false;
            boolean ignorePreferredSitesWithHighLoad            = false;
            boolean isIsolatedSession                           = false;
            String objectGUID                                   = null;
            String adminFolderDn                                = null;
            GlobalEntitlement.GELoadBalancingType loadBalancingPolicy = null;
            int loadPolicy                                      = 0;
            List<String> objectClasses                          = null;
            
            cn = LdapUtil.getStringAttr(attrs, ATTR_CN);
            // cn is the only mandatory attribute. Every other value falls back to the defaults
            // given in the declarations above or in the getter calls below.
            if(null == cn) {
                logger.error("Failed to create GlobalEntitlement object: Required attribute: cn not found.");
                return null;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Reading Global Entitlement " + cn);
            }
            
            // The alternate name wins when it has non-blank text. For a blank alias (null, empty
            // or whitespace) the display name is used. For example, alias "  " and display name
            // "Sales" give "Sales"; if both are missing the result is null.
            friendlyAliasName    = LdapUtil.getStringAttr(attrs, ATTR_FRIENDLY_ALIAS_NAME);
            if(StringUtils.isBlank(friendlyAliasName)) {
                friendlyName     = LdapUtil.getStringAttr(attrs, ATTR_FRIENDLY_NAME);
                friendlyAliasName = friendlyName;
            }
            
            memberDNs           = LdapUtil.getListAttr(attrs, ATTR_MEMBER);
            visibilityPolicy    = LdapUtil.getStringAttr(attrs, ATTR_VISIBILITY);
            
            // An absent visibility attribute leaves the scope null. A present value must match a
            // Scope constant name exactly, because valueOf is case-sensitive. Any other value
            // rejects the whole entitlement rather than just dropping the field.
            if(null != visibilityPolicy) {
                try {
                    visibility = GlobalEntitlement.Scope.valueOf(visibilityPolicy);
                } catch (IllegalArgumentException iae) {
                    logger.error("Failed to create GlobalEntitlement object: " + ATTR_VISIBILITY + " has an unsupported value: " + visibilityPolicy );
                    return null;
                }
            }

            placementPolicy = LdapUtil.getStringAttr(attrs, ATTR_PLACEMENT);
            
            // Placement follows the same rule as visibility: absent means null, and an unknown
            // name makes the method return null for the entire entitlement.
            if(null != placementPolicy) {
                try {
                    placement  = GlobalEntitlement.Scope.valueOf(placementPolicy);
                } catch (IllegalArgumentException iae) {
                    logger.error("Failed to create GlobalEntitlement object: " + ATTR_PLACEMENT + " has an unsupported value: " + placementPolicy );
                    return null;
                }
            }
            
            disabled            = LdapUtil.getBoolAttr(attrs, ATTR_DISABLED, false);
            fromHome            = LdapUtil.getBoolAttr(attrs, ATTR_FROMHOME, false);
            localEntitlements   = LdapUtil.getListAttr(attrs, ATTR_LOCAL_ENTITLEMENT);
            requireHomeSite     = LdapUtil.getBoolAttr(attrs, ATTR_REQUIRE_HOME_SITE, false);
            // Automatic cleanup of multiple sessions defaults to true when the attribute is
            // absent, which matches the initial value in the declaration.
            multipleSessionAutoClean = LdapUtil.getBoolAttr(attrs, ATTR_MULTIPLE_SESSION_AUTO_CLEAN, true);
            
            int entitlementType = LdapUtil.getIntAttr(attrs, ATTR_ENTITLEMENT_TYPE, 0); 
            
            // Only the integer 1 means DEDICATED. The default 0, an absent attribute and any other
            // number such as 2 or -1 all give FLOATING.
            if(entitlementType == 1)
            {
                type = GlobalEntitlement.Type.DEDICATED;
            }
            else
            {
                type = GlobalEntitlement.Type.FLOATING;
            }
            
            // localDesktops stays null when the entry has no pae-LocalEntitlement values. When it
            // has values, the result is the list filtered down to this pod, which may be empty if
            // every value names another pod.
            if(localEntitlements != null)
            {
                localDesktops = getLocalDesktops(cn, localEntitlements);
            }

            serverProtocolDefault = LdapUtil.getStringAttr(attrs, ATTR_SERVER_PROTOCOL_DEFAULT);
            // An entry without a default protocol gets "PCOIP", the first entry of the default
            // protocol order built by getServerProtocolLevels.
            if(serverProtocolDefault == null) {
                serverProtocolDefault = "PCOIP"; // default to PCOIP
            }
            // Protocol override is allowed by default, so an entry without the attribute lets the
            // protocol be overridden.
            serverProtocolAllowOverride = LdapUtil.getBoolAttr(attrs, ATTR_SERVER_PROTOCOL_ALLOW_OVERRIDE, true);
            serverProtocolLevel = getServerProtocolLevels(attrs);
            userResetAllowed = LdapUtil.getBoolAttr(attrs, ATTR_USER_RESET_ALLOWED, false);

            // The objectClass values chosen here decide the type of object returned at the end.
            objectClasses = LdapUtil.getListAttr(attrs, ATTR_OBJECT_CLASS);

            icons = LdapUtil.getListAttr(attrs, ATTR_ICON_DN);

            executablePath = LdapUtil.getStringAttr(attrs, ATTR_APPLICATION_EXECUTABLE_PATH);
            executableLaunchPath = LdapUtil.getStringAttr(attrs, ATTR_APPLICATION_LAUNCH_FOLDER);
            publisher = LdapUtil.getStringAttr(attrs, ATTR_PUBLISHER);
            version = LdapUtil.getStringAttr(attrs, ATTR_VERSION);
            multiSessionAllowed         = LdapUtil.getBoolAttr(attrs, ATTR_MULTI_SESSION_ALLOWED, false);
            preLaunchAllowed          = LdapUtil.getBoolAttr(attrs, ATTR_PRE_LAUNCH_ENABLED, false);
            categoryFolderName          = LdapUtil.getStringAttr(attrs, ATTR_CATEGORY_FOLDER_NAME);
            clientRestrictions          = LdapUtil.getBoolAttr(attrs, ATTR_CLIENT_RESTRICTIONS, false);
            extensions                  = LdapUtil.getListAttr(attrs, ATTR_REGISTERED_EXTENSIONS);
            entitlementsTagString       = LdapUtil.getListAttr(attrs, ATTR_ENTITLEMENTS_TAG_STRING);
            collaborationEnabled        = LdapUtil.getBoolAttr(attrs, ATTR_COLLABORATION_ENABLED, false);
            shortcutLocations           = LdapUtil.getListAttr(attrs, ATTR_SHORTCUT_CREATION_LOCATIONS);
            multiSessionModeInt         = LdapUtil.getIntAttr(attrs, ATTR_MULTISESSION_MODE, 0);
            backupGeDN                  = LdapUtil.getStringAttr(attrs, ATTR_BACKUP_GE_DN);
            displayAssignedHostname     = LdapUtil.getBoolAttr(attrs, ATTR_DISPLAY_ASSIGNED_HOSTNAME, false);
            displayMachineAlias         = LdapUtil.getBoolAttr(attrs, ATTR_DISPLAY_MACHINE_ALIAS, false);
            machineSelectionAllowed     = LdapUtil.getBoolAttr(attrs, ATTR_MACHINE_SELECTION_ALLOWED, false);
            entraSsoEnabled             = LdapUtil.getBoolAttr(attrs, ATTR_ENTRA_SSO_ENABLED, false);
            usePreferredSites           =  LdapUtil.getBoolAttr(attrs, ATTR_USE_PREFERRED_SITES, false);
            ignorePreferredSitesWithHighLoad = LdapUtil.getBoolAttr(attrs, ATTR_IGNORE_PREFERRED_SITES_WITH_HIGH_LOAD, false);
            if(objectGUID == null){
                // The GUID is read from the same attributes by Utility.getObjectGUID, and
                // ATTR_OBJECT_GUID is not passed to any getter here.
                objectGUID = Utility.getObjectGUID(attrs);
            }

            if(adminFolderDn == null){
                adminFolderDn = LdapUtil.getStringAttr(attrs, ATTR_ADMIN_FOLDER_DN);
            }
            
            // The integer policy, 0 when absent, is mapped to an enum by
            // GELoadBalancingType.getGELoadBalancingType.
            loadPolicy = LdapUtil.getIntAttr(attrs, ATTR_LOAD_BALANCING_POLICY, 0);
            loadBalancingPolicy = GlobalEntitlement.GELoadBalancingType.getGELoadBalancingType(loadPolicy);

            boolean appLaunchLimitEnabled           = LdapUtil.getBoolAttr(attrs, ATTR_APP_LAUNCH_LIMIT_ENABLED, false);
            isIsolatedSession                       = LdapUtil.getBoolAttr(attrs, ATTR_ISOLATED_SESSION, false);

            // Pass the localDesktops as the backing entitlements.
            if(objectClasses.contains(OBJECT_CLASS_GLOBAL_APPLICATION_ENTITLEMENT)){
                // The two constructors take long positional argument lists with many adjacent
                // booleans, so swapping two arguments still compiles. Type, user reset,
                // multi-session allowed, collaboration and the two machine-name display flags
                // reach only desktop entitlements. Icons, executable and launch paths, publisher,
                // version, pre-launch, extensions, multi-session mode, app launch limit and
                // isolated sessions reach only application entitlements.
                return new GlobalApplicationEntitlement(cn, friendlyAliasName, memberDNs, visibility, placement,
                        disabled, fromHome, requireHomeSite, multipleSessionAutoClean, localDesktops,
                        serverProtocolDefault, serverProtocolAllowOverride, serverProtocolLevel, icons,
                        executablePath, executableLaunchPath, publisher, version, htmlAccessEnabled,
                        entitlementsTagString, preLaunchAllowed, categoryFolderName, clientRestrictions,
                        extensions, shortcutLocations, multiSessionModeInt, backupGeDN, objectGUID, adminFolderDn, loadBalancingPolicy, appLaunchLimitEnabled,
                        machineSelectionAllowed, usePreferredSites, ignorePreferredSitesWithHighLoad, entraSsoEnabled, isIsolatedSession);
            } else {
                // Anything that is not an application entitlement is treated as a desktop entitlement
                return new GlobalDesktopEntitlement(cn, friendlyAliasName, memberDNs, visibility, placement, disabled,
                        fromHome, requireHomeSite, multipleSessionAutoClean, type, localDesktops,
                        serverProtocolDefault, serverProtocolAllowOverride, serverProtocolLevel, userResetAllowed,
                        htmlAccessEnabled, multiSessionAllowed, entitlementsTagString, categoryFolderName,
                        clientRestrictions, collaborationEnabled, shortcutLocations, backupGeDN,
                        displayAssignedHostname, displayMachineAlias, objectGUID, adminFolderDn, loadBalancingPolicy, machineSelectionAllowed,
                        usePreferredSites, ignorePreferredSitesWithHighLoad, entraSsoEnabled);
            }
        }


        /**
         * Returns a list of strings representing the server protocol levels assigned to the
         * global entitlement.  If the attribute is not present the default order
         * PCOIP, RDP, BLAST, ULTRA is used; otherwise BLAST is added if missing.
         * @param attrs The attributes for the global entitlement
         * @return The list of protocol levels.
         */
        private static List<String> getServerProtocolLevels(Attributes attrs) {
            // Handles three cases. An absent attribute gives the fixed order PCOIP, RDP, BLAST,
            // ULTRA. A list without BLAST gets it appended at the end, so ["RDP"] becomes ["RDP",
            // "BLAST"]. A list that already contains BLAST is returned unchanged, in its stored
            // order.
            List<String> levels = LdapUtil.getListAttr(attrs, ATTR_SERVER_PROTOCOL_LEVEL);
            if (levels == null) {
                // default
                levels = new ArrayList<>(4);
                levels.add("PCOIP");
                levels.add("RDP");
                levels.add("BLAST");
                levels.add("ULTRA");
            } else {
                // Ensure that BLAST is present in the list
                if (!levels.contains("BLAST")) {
                    // The append is made to the list returned by getListAttr itself, so the caller
                    // receives that same list object with BLAST added.
                    levels.add("BLAST");
                }
            }
            return levels;
        }

        /**
         * Returns the local desktops that exist on this POD backing a global entitlement.
         * That is the ids of the keys expressed in the list localEntitlements if the key is equal to this POD.
         */
        public static List<String> getLocalDesktops(String geDN, List<String> localEntitlements)
        {
            // Each value must have the form podId:desktopId. Only values whose pod id equals this
            // pod's id, compared ignoring case, contribute their desktop id. For example, with
            // local pod "PODA", the input ["podA:d1", "podB:d2", "bad"] yields ["d1"], and "bad"
            // is logged and skipped.
            List<String> matching = new ArrayList<String>();
            String localPodId = CommonConfigUtil.getLocalPodId();
            
            for(String localDesktop : localEntitlements) {
                // String.split drops trailing empty strings, so "podA:" splits into one part and
                // is rejected like "a:b:c", which has three parts. A desktop id containing a colon
                // can therefore never match.
                String[] splitDesktop = localDesktop.split(":");
                if (splitDesktop.length != 2) {
                    logger.error("global entitlement " + geDN + " has incorrectly formatted localentitlement:" + localDesktop);
                    continue;
                }
                // If the local pod id cannot be read it is null, and
                // StringUtils.equalsIgnoreCase(null, x) is false for any non-null x, so no desktop
                // is returned and the list comes back empty.
                if(StringUtils.equalsIgnoreCase(localPodId, splitDesktop[0])) {
                    matching.add(splitDesktop[1]);
                }                
            } //end for
            return matching;
        } //end getLocalDesktops
    }

    /**
     * Utility class to manage GlobalEntitlementAssignments
     */
    public static class GlobalEntitlementAssignmentUtil {
        public static final String ATTR_LOCAL_ENTITLEMENT   = "pae-LocalEntitlement";

        /**
         * Chooses one of three assignment kinds. A pae-LocalEntitlement value takes precedence:
         * when it names this pod the result is a local-desktop assignment, otherwise a
         * remote-desktop one. Without it, a member value gives a member assignment. If the entry
         * has neither, or cn is missing, the method returns null.
         */
        public static GlobalEntitlementAssignment fromAttributes(Attributes attrs) {
            if(null == attrs) {
                return null;
            }

            String cn                       = null;
            String globalEntitlementDN      = null;
            String member                   = null;
            String localDesktop             = null;

            cn = LdapUtil.getStringAttr(attrs, ATTR_CN);
            if(cn == null) {
                logger.error("Failed to create GlobalEntitlementAssignment object: Required attribute: cn not found.");
                return null;
            }

            // The global entitlement DN is not required; a null value is passed into whichever
            // assignment is built.
            globalEntitlementDN = LdapUtil.getStringAttr(attrs, ATTR_GLOBAL_ENTITLEMENT_DN);

            member              = LdapUtil.getStringAttr(attrs, ATTR_MEMBER);
            localDesktop        = LdapUtil.getStringAttr(attrs, ATTR_LOCAL_ENTITLEMENT);

            // If the local entitlement attribute is set, it means the user may be assigned to a desktop on this POD
            if(null != localDesktop) {
                // For example, with local pod "podA", the value "podA:guid1" gives a local-desktop
                // assignment for guid1, while "podB:guid2", or a malformed value such as "x",
                // gives a remote-desktop assignment. A malformed value also logs an error.
                String localDesktopID = getLocalEntitlementId(globalEntitlementDN, localDesktop);
                if (localDesktopID != null) {
                    return new GlobalEntitlementAssignment.GlobalEntitlementLocalDesktop(cn, globalEntitlementDN, localDesktopID);
                } else {
                    // The localEntitlement may not be relevant to the POD (e.g. a localentitlement on a remote POD)
                    if (logger.isTraceEnabled()) {
                        logger.trace("local entitlement: " + localDesktop + " does not reference a local desktop for " + cn);
                    }
                    // In this case we will return a global entitlement remote desktop
                    return new GlobalEntitlementAssignment.GlobalEntitlementRemoteDesktop(cn, globalEntitlementDN);                    
                }
            } else if (null != member) {
                // The only other option is a member assignment
                return new GlobalEntitlementAssignment.GlobalEntitlementMember(cn, globalEntitlementDN, member);                
            } else {
                // A missing cn is logged as an error, but an entry with neither attribute is
                // logged only at trace level, so such entries are dropped silently at normal log
                // levels.
                logger.trace("Failed to create GlobalEntitlementAssignment object: Neither attribute: {} or {} found in: {}", ATTR_LOCAL_ENTITLEMENT, ATTR_MEMBER, cn);
                return null;
            }
        }


        /**
         * Return the GUID of the local entitlement. If it's not from the local pod, return null;
         */
        private static String getLocalEntitlementId(String globalEntitlementDN, String localEntitlement)
        {
            // Uses the same podId:desktopId parsing and case-insensitive pod comparison as
            // getLocalDesktops, but for one value. It returns the desktop id for this pod and null
            // both for a malformed value and for another pod's value; the caller handles those two
            // cases the same way.
            String localPodId = CommonConfigUtil.getLocalPodId();
            String[] splitEntitlement = localEntitlement.split(":");
            
            if (splitEntitlement.length != 2) {
                logger.error("global entitlement " + globalEntitlementDN + " has incorrectly formatted localentitlement:" + localEntitlement);
                return null;
            }
            
            // A null local pod id never equals a non-null pod id here, so when the local pod id is
            // unavailable every local entitlement resolves to null.
            if(StringUtils.equalsIgnoreCase(localPodId, splitEntitlement[0])) {
                return splitEntitlement[1];
            }
            else{
                //If localentitlement can't be found, it might be for another POD.
                return null;
            }
        }
    }
    
    /**
     * Utility class for LinkedMode Properties
     */
    public static class CommonConfigUtil {
        public static final String ATTR_CLUSTER_GUID         = "pae-GUID";
        public static final String ATTR_LINKED_MODE_VIEW_ENABLED = "pae-LinkedModeEnabled";
        public static final String ATTR_NVP = "pae-NameValuePair";
        
        /**
         * Public and mutable; it holds the first non-null pod id read from LDAP, and any code that
         * assigns it directly changes the id used by all the entitlement filtering above.
         */
        public static String localPodId = null;

        /**
         * Returns the local POD ID of this server, or null if it cannot be read
         */
        public static String getLocalPodId () {
            // Once a pod id has been read it is reused without any further LDAP access. While the
            // lookup keeps failing or the attribute is absent the field stays null, so every call
            // searches again.
            if (null != localPodId) {
                return localPodId;
            }
            
            // Search for properties under LMV Global Common
            Attributes matchingAttr = new BasicAttributes(true);
            // The search matches entries whose cn equals "Common". The BasicAttributes(true) above
            // makes attribute IDs case-insensitive.
            Attribute matchingAttribute = new BasicAttribute(ATTR_CN);         
            matchingAttribute.add("Common");
            matchingAttr.put(matchingAttribute);
            
            List<Attributes> searchResults = null;
            try {
                // The local directory is searched below OU=Global,OU=LMV,OU=Properties, and only
                // pae-GUID is requested, which is the attribute read back below.
                searchResults = LdapUtil.searchFromLocalLdap(
                        "OU=Global,OU=LMV,OU=Properties", matchingAttr, new String[] { ATTR_CLUSTER_GUID });
            } catch (LdapAccessException le) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to access LDAP: {}", le.getMessage());
                }
            }
            
            // A failed search is not cached: null goes back to callers, who treat it as "no local
            // pod", and the next call tries LDAP again.
            if(null == searchResults || searchResults.size() == 0) {
                if( logger.isDebugEnabled()) {
                    logger.debug("Failed to retrieve Local Common Config.");
                }
                return null;
            }
            
            // Only the first matching entry is used, even if the search returns several entries
            // with cn=Common.
            localPodId = LdapUtil.getStringAttr(searchResults.get(0),ATTR_CLUSTER_GUID);
            return localPodId;
        } //end getLocalPodId
        
        /**
         * Return the relative DN of the LMV server entry for this server.
         * @return The relative DN of the LMV server entry.
         */
        public static String getServerRdn() {
            // Derived once and kept in serverRdn. The server's own RDN from
            // Util.determineServerRdn is made relative to OU=Server,OU=Properties by Util.dnToRdn,
            // placed under OU=Server,OU=LMV,OU=Properties, and normalised.
            if (null == serverRdn) {
                serverRdn = Util.normaliseDN(Util.dnToRdn(Util.determineServerRdn(),
                                                          "OU=Server,OU=Properties")
                        + "," + "OU=Server,OU=LMV,OU=Properties");
                if (logger.isDebugEnabled()) {
                    logger.debug("Server RDN is " + serverRdn);
                }
            }
            return serverRdn;
        }
        
        /**
         * Helper function to determine whether or not linked mode is enabled on the given entry. 
         * @param dn DN to check
         * @return true is linked mode is enabled on the entry
         */
        protected static boolean checkEnabled(String dn) {
            // Linked mode counts as enabled only when pae-LinkedModeEnabled on the given local
            // entry parses to exactly 1. A missing attribute falls back to 0 and gives false, and
            // an LDAP failure logs a warning and also gives false, so an unreadable entry counts
            // as disabled.
            Attributes matchingAttr = null;
            try {
                matchingAttr = LdapUtil.getLocalAttributes(dn, new String[] { ATTR_LINKED_MODE_VIEW_ENABLED });
            } catch (LdapAccessException le) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to access LDAP: {}", le.getMessage());
                }
            }
            if(null == matchingAttr) {
                logger.warn("Failed to retrieve " + ATTR_LINKED_MODE_VIEW_ENABLED + " from: " + dn);
                return false;
            }
            // Values such as 2 or -1 count as disabled, because only 1 passes this comparison.
            return Util.parseIntAttr(matchingAttr, ATTR_LINKED_MODE_VIEW_ENABLED, 0) == 1;
        }
        
        /**
         * Return true if LMV is enabled but false if disabled
         */
        public static boolean isLinkedModeEnabled() {
            // Both this server's LMV entry and the LMV global common entry must carry the flag.
            // The && short-circuits, so the common entry is not read when the server entry is off.
            return checkEnabled(getServerRdn()) 
                    && checkEnabled("CN=Common,OU=Global,OU=LMV,OU=Properties");
        }
        
        /**
         * Returns the name/value pairs of the local common configuration.
         * @return map containing the NVPs, or null if LDAP could not be accessed
         */
        public static Map<String, String> getLocalConfigNVPs() {
            // Reads the name/value pairs from CN=Common,OU=Global,OU=Properties in the local
            // directory, outside the LMV subtree used above. A null result means LDAP access
            // failed; the parsing of the values is left to Util.processNameValuePairAttr.
            try {
                Attributes attrs = LdapUtil.getLocalAttributes("CN=Common,OU=Global,OU=Properties", new String[] { ATTR_NVP });
                return Util.processNameValuePairAttr(attrs, "CN=Common,OU=Global,OU=Properties", ATTR_NVP, false);
            } catch (LdapAccessException le) {
                logger.warn("Failed to fetch common config NVPs: " + le);
                logger.debug("Stack", le);
                return null;
            }
        }

        /**
         * Volatile, so a value written by one thread in getServerRdn is seen by others; it is set
         * on the first call and not changed afterwards.
         */
        private static volatile String serverRdn = null;
    }

    /**
     * Singleton holding linked-mode global settings. Some static getters cache their value after
     * the first successful read. Others search global LDAP on every call. The TLS and SSL-flag
     * getters load lazily and reload when onReconfigure receives matching events. Instance fields
     * hold the redirect flags and timeout set by loadCommonConfigs.
     */
    public static class GlobalPropertiesUtil implements IReconfigureNotification {
        public static final String ATTR_HEALTH_CHECK_INTERVAL           = "pae-HealthCheckInterval";
        public static final int DEFAULT_HEALTH_CHECK_INTERVAL           = 120;
        public static final String ATTR_MAX_POD_TIME_DIFFERENCE         = "pae-MaxPodTimeDifference";
        public static final int DEFAULT_MAX_POD_TIME_DIFFERENCE         = 180;
        public static final String ATTR_PROPAGATION_FACTOR              = "pae-PropagationFactor";
        public static final int DEFAULT_PROPAGATION_FACTOR              = 12;
        /**
         * The valid load threshold range is 0 to 100 inclusive. NO_RESOURCE_POD_LOAD is 101, above
         * every accepted threshold, so a pod or site marked with it can never fall below the
         * threshold.
         */
        public static final int DEFAULT_LOAD_THRESHOLD_FOR_SITE         = 98;
        public static final int MIN_LOAD_THRESHOLD_FOR_SITE         = 0;
        public static final int MAX_LOAD_THRESHOLD_FOR_SITE         = 100;
        public static final String ATTR_AGGREGATION_TIMEOUT             = "pae-AggregationTimeout";
        public static final String ATTR_REQUEST_TIMEOUT                 = "pae-RequestTimeout";
        public static final String ATTR_LAUNCH_DESKTOP_REQUEST_TIMEOUT  = "pae-LaunchDesktopRequestTimeout";
        public static final String ATTR_QUERY_SESSIONS_REQUEST_TIMEOUT  = "pae-QuerySessionsRequestTimeout";
        public static final String ATTR_SUBREQUEST_TIMEOUT              = "pae-SubRequestTimeout";
        public static final String ATTR_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT= "pae-LaunchDesktopSubRequestTimeout";
        public static final String ATTR_QUERY_SESSIONS_SUBREQUEST_TIMEOUT = "pae-QuerySessionsSubRequestTimeout";
        public static final String ATTR_VIPA_SERVER_MAX_FAST_THREADS    = "pae-MaxVipaServerFastThreads";
        public static final String ATTR_VIPA_SERVER_MAX_SLOW_THREADS    = "pae-MaxVipaServerSlowThreads";
        public static final String ATTR_VIPA_SERVER_MAX_FAST_QUEUE_SIZE = "pae-MaxVipaServerFastQueueSize";
        public static final String ATTR_VIPA_SERVER_MAX_SLOW_QUEUE_SIZE = "pae-MaxVipaServerSlowQueueSize";
        public static final String ATTR_VIPA_MAX_MESSAGE_SIZE           = "pae-MaxVipaMessageSize";

        public static final String ATTR_RESTRICT_TO_HOME_SITES          = "pae-RestrictToHomeSites";

        public static final String ATTR_SITE_REDIRECT_ENABLED_WITHOUT_SSO = "pae-EnableSiteRedirectionWithoutSSO";
        public static final String ATTR_SITE_REDIRECT_ENABLED           = "pae-EnableSiteRedirection";
        public static final String ATTR_LOAD_THRESHOLD_FOR_SITE         = "pae-LoadThresholdForSite";
        public static final String ATTR_GLOBAL_DATA_CACHE_TIMEOUT       = "pae-GlobalDataCacheTimeout";
        public static final String ATTR_FEDERATION_ID                   = "pae-GUID";

        public static final String ATTR_TIMEOUT                         = "pae-TimeoutInSec";

        public static final String ATTR_GLOBAL_SSL_CONFIG_ENABLED           = "pae-GlobalSslConfigEnabled";


        /**
         * The request and cache timeouts are in milliseconds, as the 30-second, 20-second and
         * 10-second notes show; DEFAULT_TIMEOUT further down is in seconds instead.
         */
        public static final long DEFAULT_AGGREGATION_TIMEOUT                = 30000L; // 30 secs default
        public static final long DEFAULT_REQUEST_TIMEOUT                    = 20000L; // 20 secs default
        public static final long DEFAULT_SUBREQUEST_TIMEOUT                 = 10000L; // 10 secs default
        public static final long DEFAULT_LAUNCH_DESKTOP_REQUEST_TIMEOUT     = 360000L;
        public static final long DEFAULT_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT  = 360000L;
        public static final long DEFAULT_QUERY_SESSIONS_REQUEST_TIMEOUT     = 40000L;
        public static final long DEFAULT_QUERY_SESSIONS_SUBREQUEST_TIMEOUT  = 20000L;
        public static final long DEFAULT_GLOBAL_DATA_CACHE_TIMEOUT          = 60000L;
        
        /* Set the Default HTTP Timeout - 60 sec */
        public static final int DEFAULT_TIMEOUT                             = 60 ;

        // Cached values to avoid going through ldap always
        private static int healthCheckIntervalCache                     = -1;
        /**
         * -1 marks an empty cache. These fields are private and nothing in this class resets them,
         * not even onReconfigure, so once a value has been read it stays in use for the life of
         * the process.
         */
        private static int maxPodTimeDifferenceCache                    = -1;
        /**
         * Initialised before instance is declared, so the value the constructor stores through
         * loadCommonConfigs is not overwritten by this initializer afterwards.
         */
        private static int propagationFactor                            = DEFAULT_PROPAGATION_FACTOR;

        private static long aggregationTimeoutCache                         = -1L;
        private static long requestTimeoutCache                             = -1L;
        private static long subRequestTimeoutCache                          = -1L;
        private static long launchDesktopRequestTimeoutCache                = -1L;
        private static long launchDesktopSubRequestTimeoutCache             = -1L;
        private static long querySessionsRequestTimeoutCache                = -1L;
        private static long querySessionsSubRequestTimeoutCache             = -1L;

        /**
         * Instance state, written only by loadCommonConfigs. It stays false, false and 60 when
         * linked mode is off at construction and no Global Properties event arrives later.
         */
        private boolean siteRedirectionEnabledWithoutSso;
        private int timeout            = DEFAULT_TIMEOUT;
        private boolean sitesRedirectEnabled;

        /**
         * Read once during class initialization from the enablePodSimTest system property, so the
         * property has to be set before the class is first used; "TRUE" and "true" both enable it.
         */
        private static final String podSimTestProperty = System.getProperty("enablePodSimTest", "false");

        private static final boolean podSimTestEnabled = "true".equalsIgnoreCase(podSimTestProperty);


        /**
         * Static fields initialise in declaration order, and this initializer runs the
         * constructor, so the constructor can rely only on statics declared above this line.
         * vipaTlsConfig, globalSslConfigLock and globalSslConfigEnabled come later and are still
         * null while it runs. Moving a static initializer below this line would also overwrite
         * what the constructor stored.
         */
        private static final GlobalPropertiesUtil instance = new GlobalPropertiesUtil();

        /**
         * Private constructor required to prevent dual instances
         */
        private GlobalPropertiesUtil() {
            // Any first use of the class, such as calling getHealthCheckInterval, runs this
            // constructor and therefore the LDAP reads in isLinkedModeEnabled and
            // loadCommonConfigs. In pod simulation test mode the configs load even when linked
            // mode is off.
            if (podSimTestEnabled || CommonConfigUtil.isLinkedModeEnabled()) {
                loadCommonConfigs();
            }
            // Registering with TomcatWorkItem is what lets onReconfigure be called; in pod
            // simulation test mode there is no registration, so reconfigure events do not reach
            // this instance.
            if (!podSimTestEnabled) {
                TomcatWorkItem.AddClient(this);
            }
        }

        /**
         * Returns the singleton
         */
        public static GlobalPropertiesUtil getInstance() {
            // Returns the instance created during class initialization; the private constructor
            // means no other instance can exist.
            return instance;
        }

        /**
         * Return the interval in seconds between POD health check requests 
         * @return The distance in seconds between health checks
         */
        public static int getHealthCheckInterval() {
            // When the global entry cannot be read, the default of 120 is returned but not cached,
            // so a later call retries LDAP. When the entry is found, the parsed value or the
            // default is cached, and later calls skip LDAP.
            if (healthCheckIntervalCache != -1) {
                return healthCheckIntervalCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_HEALTH_CHECK_INTERVAL);
            if (globalProperties == null) {
                return DEFAULT_HEALTH_CHECK_INTERVAL; //if no config is found, we set it to 2 minutes
            } else {
                healthCheckIntervalCache = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_HEALTH_CHECK_INTERVAL, DEFAULT_HEALTH_CHECK_INTERVAL);
                return healthCheckIntervalCache;
            }
        }
        
        /**
         * Return the maximum allowed time difference between PODs in seconds
         * @return the max time difference, 180 seconds by default
         */
        public static int getMaxPodTimeDifference() {
            if (maxPodTimeDifferenceCache != -1) {
                return maxPodTimeDifferenceCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_MAX_POD_TIME_DIFFERENCE);
            if (globalProperties == null) {
                return DEFAULT_MAX_POD_TIME_DIFFERENCE; //3mins 
            } else {
                // If the entry exists but lacks the attribute, parseIntAttr returns the 180
                // default and that default is cached, so adding the attribute later has no effect
                // until the process restarts.
                maxPodTimeDifferenceCache = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_MAX_POD_TIME_DIFFERENCE, DEFAULT_MAX_POD_TIME_DIFFERENCE);
                return maxPodTimeDifferenceCache;
            }
        }
        
        /**
         * MFWJ timeout (30 secs default) to be set on aggregation requests
         */
        public static long getAggregationTimeout() {
            // Same caching pattern as the interval getters above, but with long values and the
            // sentinel -1L; it returns 30000 ms when the entry is unreadable.
            if( aggregationTimeoutCache != -1L) {
                return aggregationTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_AGGREGATION_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_AGGREGATION_TIMEOUT;
            } else {
                aggregationTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_AGGREGATION_TIMEOUT, DEFAULT_AGGREGATION_TIMEOUT);
                return aggregationTimeoutCache;
            }            
        }
        
        /**
         * MFWJ timeout (20 secs default) to be set on individual original requests
         */
        public static long getRequestTimeout() {
            // The remaining timeout getters follow the same pattern: an unreadable entry returns
            // the default uncached, and a found entry caches the parsed value for good.
            if( requestTimeoutCache != -1) {
                return requestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_REQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_REQUEST_TIMEOUT;
            } else {
                requestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_REQUEST_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
                return requestTimeoutCache;
            }            
        }
        
        /**
         * MFWJ timeout (360 secs default) to be set on individual launch desktop requests
         */
        public static long getLaunchDesktopRequestTimeout() {
            if( launchDesktopRequestTimeoutCache != -1) {
                return launchDesktopRequestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_LAUNCH_DESKTOP_REQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_LAUNCH_DESKTOP_REQUEST_TIMEOUT;
            } else {
                launchDesktopRequestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_LAUNCH_DESKTOP_REQUEST_TIMEOUT, DEFAULT_LAUNCH_DESKTOP_REQUEST_TIMEOUT);
                return launchDesktopRequestTimeoutCache;
            }
        }
        
        /**
         * MFWJ timeout (10 secs default) to be set on individual aggregated requests
         */
        public static long getSubRequestTimeout() {
            if( subRequestTimeoutCache != -1) {
                return subRequestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_SUBREQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_SUBREQUEST_TIMEOUT;
            } else {
                subRequestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_SUBREQUEST_TIMEOUT, DEFAULT_SUBREQUEST_TIMEOUT);
                return subRequestTimeoutCache;
            }            
        }
        
        /**
         * MFWJ timeout (360 secs default) to be set on individual launch desktop subrequests
         */
        public static long getLaunchDesktopSubRequestTimeout() {
            if( launchDesktopSubRequestTimeoutCache != -1) {
                return launchDesktopSubRequestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT;
            } else {
                launchDesktopSubRequestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT, DEFAULT_LAUNCH_DESKTOP_SUBREQUEST_TIMEOUT);
                return launchDesktopSubRequestTimeoutCache;
            }
        }
        
        /**
         * MFWJ timeout (40 secs default) to be set on individual original query session requests
         */
        public static long getQuerySessionsRequestTimeout() {
            if( querySessionsRequestTimeoutCache != -1) {
                return querySessionsRequestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_QUERY_SESSIONS_REQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_QUERY_SESSIONS_REQUEST_TIMEOUT;
            } else {
                querySessionsRequestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_QUERY_SESSIONS_REQUEST_TIMEOUT, DEFAULT_QUERY_SESSIONS_REQUEST_TIMEOUT);
                return querySessionsRequestTimeoutCache;
            }
        }
        
        /**
         * MFWJ timeout (20 secs default) to be set on individual aggregated query session requests
         */
        public static long getQuerySessionsSubRequestTimeout() {
            if( querySessionsSubRequestTimeoutCache != -1) {
                return querySessionsSubRequestTimeoutCache;
            }
            Attributes globalProperties = getGlobalAttributes(ATTR_QUERY_SESSIONS_SUBREQUEST_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_QUERY_SESSIONS_SUBREQUEST_TIMEOUT;
            } else {
                querySessionsSubRequestTimeoutCache = Util.parseLongAttr(globalProperties, GlobalPropertiesUtil.ATTR_QUERY_SESSIONS_SUBREQUEST_TIMEOUT, DEFAULT_QUERY_SESSIONS_SUBREQUEST_TIMEOUT);
                return querySessionsSubRequestTimeoutCache;
            }
        }        
        
        /**
         * Not cached: each call searches global LDAP. A missing entry or attribute gives 100, and
         * a configured value below 1, such as 0 or -5, is logged and replaced by 100.
         */
        public static int getVipaServerMaxFastThreads() {
            int ret = 100;
            Attributes globalProperties = getGlobalAttributes(ATTR_VIPA_SERVER_MAX_FAST_THREADS);
            if (globalProperties == null) {
                return 100;
            } else {
                ret = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_VIPA_SERVER_MAX_FAST_THREADS, 100);
                if (ret < 1) {
                    logger.warn("LMV: Invalid configuration for pae-MaxVipaServerFastThreads attribute: " + ret);
                    ret = 100;
                }
                return ret;
            }
        }
        
        /**
         * Unlike the thread and queue getters, this one does no range check, so a configured 0 or
         * negative size is returned as is; a missing entry or attribute gives 3145728.
         */
        public static int getVipaServerMaxMessageSize() {
            Attributes globalProperties = getGlobalAttributes(ATTR_VIPA_MAX_MESSAGE_SIZE);
            if (globalProperties == null) {
                return 3145728;
            } else {
                return Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_VIPA_MAX_MESSAGE_SIZE, 3145728);
            }
        }
        
        public static int getVipaServerMaxSlowThreads() {
            int ret = 100;
            Attributes globalProperties = getGlobalAttributes(ATTR_VIPA_SERVER_MAX_SLOW_THREADS);
            if (globalProperties == null) {
                return 100;
            } else {
                ret = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_VIPA_SERVER_MAX_SLOW_THREADS, 100);
                if (ret < 1) {
                    logger.warn("LMV: Invalid configuration for pae-MaxVipaServerSlowThreads attribute: " + ret);
                    ret = 100;
                }
                return ret;
            }
        }
        
        /**
         * The queue size falls back to 10000 when the entry or attribute is missing or when the
         * configured value is below 1; the initial 100 in ret is always overwritten before it is
         * returned.
         */
        public static int getVipaServerMaxFastQueueSize() {
            int ret = 100;
            Attributes globalProperties = getGlobalAttributes(ATTR_VIPA_SERVER_MAX_FAST_QUEUE_SIZE);
            if (globalProperties == null) {
                return 10000;
            } else {
                ret = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_VIPA_SERVER_MAX_FAST_QUEUE_SIZE, 10000);
                if (ret < 1) {
                    logger.warn("LMV: Invalid configuration for pae-MaxVipaServerFastQueueSize attribute: " + ret);
                    ret = 10000;
                }
                return ret;
            }
        }
        
        public static int getVipaServerMaxSlowQueueSize() {
            int ret = 100;
            Attributes globalProperties = getGlobalAttributes(ATTR_VIPA_SERVER_MAX_SLOW_QUEUE_SIZE);
            if (globalProperties == null) {
                return 10000;
            } else {
                ret = Util.parseIntAttr(globalProperties, GlobalPropertiesUtil.ATTR_VIPA_SERVER_MAX_SLOW_QUEUE_SIZE, 10000);
                if (ret < 1) {
                    logger.warn("LMV: Invalid configuration for pae-MaxVipaServerSlowQueueSize attribute: " + ret);
                    ret = 10000;
                }
                return ret;
            }
        }
        
        /**
         * Whether the RestrictToHomeSites attribute is set to true
         */
        public static boolean isRestrictedToHomeSites() {
            // Searched on every call; false when the global entry or the attribute is missing.
            Attributes globalProperties = getGlobalAttributes(ATTR_RESTRICT_TO_HOME_SITES);
            if (globalProperties == null) {
                return false;
            } else {
                return Util.parseBooleanAttr(globalProperties, GlobalPropertiesUtil.ATTR_RESTRICT_TO_HOME_SITES, false);
            }
        }

        /**
         * Return the attribute pae-LoadThresholdForSite which defines what load
         * must be below for a site to be up.
         * @return The load threshold. Defaults to {GlobalPropertiesUtil.DEFAULT_LOAD_THRESHOLD_FOR_SITE}
         */
        public static int getLoadThresholdForSite() {
            // Searched on every call. A value outside 0 to 100 is replaced silently by 98: a
            // stored 150 or -1 gives 98, while 0 and 100 are accepted as they are.
            Attributes globalProperties = getGlobalAttributes(ATTR_LOAD_THRESHOLD_FOR_SITE);
            if (globalProperties == null) {
                return DEFAULT_LOAD_THRESHOLD_FOR_SITE;
            } else {
                int loadThreshold = Util.parseIntAttr(globalProperties, ATTR_LOAD_THRESHOLD_FOR_SITE, DEFAULT_LOAD_THRESHOLD_FOR_SITE);
                if ((loadThreshold < MIN_LOAD_THRESHOLD_FOR_SITE) || (loadThreshold > MAX_LOAD_THRESHOLD_FOR_SITE)) {
                    return DEFAULT_LOAD_THRESHOLD_FOR_SITE; // Return the default value if the set value is incorrect
                }
                return loadThreshold;
            }
        }

        /**
         * @return the global data cache timeout; the default is used if the value is not set or below 1
         */
        public static long getGlobalDataCacheTimeout() {
            // Searched on every call. A stored 0 or any negative value is logged and replaced by
            // 60000.
            Attributes globalProperties = getGlobalAttributes(ATTR_GLOBAL_DATA_CACHE_TIMEOUT);
            if (globalProperties == null) {
                return DEFAULT_GLOBAL_DATA_CACHE_TIMEOUT;
            } else {
                long ret = Util.parseLongAttr(globalProperties, ATTR_GLOBAL_DATA_CACHE_TIMEOUT, DEFAULT_GLOBAL_DATA_CACHE_TIMEOUT);
                if (ret < 1) {
                    logger.warn("LMV: Invalid configuration for pae-GlobalDataCacheTimeout attribute: " + ret);
                    ret = DEFAULT_GLOBAL_DATA_CACHE_TIMEOUT;
                }
                return ret;
            }
        }

        /**
         * @return  The federation GUID
         */
        public static String getFederationId() {
            // Returns the pae-GUID of the global Common entry, or the empty string when the entry
            // or attribute is missing, never null; callers cannot tell "unreadable" from "not
            // set".
            Attributes globalProperties = getGlobalAttributes(ATTR_FEDERATION_ID);
            if (globalProperties == null) {
                return "";
            } else {
                return Util.parseStringAttr(globalProperties, ATTR_FEDERATION_ID, "");
            }           
        }


        // The VIPA TLS settings are read from the Global Properties LDAP entry using the
        // SecurityConfigurations LDAP field names.

        /**
         * Hold a set of VIPA TLS settings from LDAP
         */
        private static final class VipaTlsConfig{
            /**
             * Each list is an immutable copy made in the constructor, so callers of the getters
             * cannot change the shared settings.
             */
            final List<String> serverCipherSuites;
            final List<String> clientCipherSuites;
            final List<String> serverSecureProtocols;
            final List<String> clientSecureProtocols;
            /**
             * A boxed Boolean so that "attribute absent" can be told apart from an explicit false:
             * null means not configured.
             */
            final Boolean serverHonorClientOrder;
            final List<String> clientSignatureSchemes;
            final List<String> serverSignatureSchemes;
            final List<String> namedGroups;
            final String certificateSignatureAlgorithm;

            VipaTlsConfig(List<String> serverCipherSuites,
                          List<String> clientCipherSuites,
                          List<String> serverSecureProtocols,
                          List<String> clientSecureProtocols,
                          Boolean serverHonorClientOrder,
                          List<String> clientSignatureSchemes,
                          List<String> serverSignatureSchemes,
                          List<String> namedGroups,
                          String certificateSignatureAlgorithm) {
                // List.copyOf throws NullPointerException for a null list or a null element, so
                // the constructor requires every list argument to be non-null.
                this.serverCipherSuites           = List.copyOf(serverCipherSuites);
                this.clientCipherSuites           = List.copyOf(clientCipherSuites);
                this.serverSecureProtocols        = List.copyOf(serverSecureProtocols);
                this.clientSecureProtocols        = List.copyOf(clientSecureProtocols);
                this.serverHonorClientOrder       = serverHonorClientOrder;
                this.clientSignatureSchemes       = List.copyOf(clientSignatureSchemes);
                this.serverSignatureSchemes       = List.copyOf(serverSignatureSchemes);
                this.namedGroups                  = List.copyOf(namedGroups);
                this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
            }

            /**
             * Create the default configuration where all lists are empty, the boolean is null
             * and the certificate signature algorithm is empty.
             */
            VipaTlsConfig() {
                // Used when the global entry cannot be read: empty lists, a null honor-order flag
                // and an empty algorithm string, which the getters report as "not set".
                this(List.of(),List.of(),List.of(),List.of(),null, List.of(),List.of(),List.of(),"");
            }
            /**
             * Summary with list sizes only; values are logged at debug level
             */
            @Override
            public String toString() {
                // Logged at info level on each load; it shows only list sizes, plus the flag and
                // algorithm, so the full suite and protocol names appear only in the debug output.
                StringBuilder sb = new StringBuilder(160);
                sb.append("serverHonorClientOrder=").append(serverHonorClientOrder)
                        .append(", certificateSignatureAlgorithm=").append(certificateSignatureAlgorithm)
                        .append(", serverCipherSuites=").append(serverCipherSuites.size())
                        .append(", clientCipherSuites=").append(clientCipherSuites.size())
                        .append(", serverSecureProtocols=").append(serverSecureProtocols.size())
                        .append(", clientSecureProtocols=").append(clientSecureProtocols.size())
                        .append(", serverSignatureSchemes=").append(serverSignatureSchemes.size())
                        .append(", clientSignatureSchemes=").append(clientSignatureSchemes.size())
                        .append(", namedGroups=").append(namedGroups.size())
                        .append(" (values at debug level)");
                return sb.toString();
            }

            /**
             * Full list of TLS setting values, for debug output
             */
            String toDebugString() {
                // Lists every value of every list; the flag and algorithm are omitted here because
                // toString already shows them.
                StringBuilder sb = new StringBuilder(256);
                sb.append("serverCipherSuites=").append(serverCipherSuites)
                        .append(", clientCipherSuites=").append(clientCipherSuites)
                        .append(", serverSecureProtocols=").append(serverSecureProtocols)
                        .append(", clientSecureProtocols=").append(clientSecureProtocols)
                        .append(", serverSignatureSchemes=").append(serverSignatureSchemes)
                        .append(", clientSignatureSchemes=").append(clientSignatureSchemes)
                        .append(", namedGroups=").append(namedGroups);
                return sb.toString();
            }
        }

        // All VIPA TLS settings are kept in one immutable holder so they can be swapped atomically on reconfigure.
        private static final AtomicReference<VipaTlsConfig> vipaTlsConfig = new AtomicReference<>();

        /** Lock object used to serialize the one-time synchronous load of the global SSL config enabled flag. */
        private static final Object globalSslConfigLock = new Object();

        /**
         * Cipher suites for VIPA server connections
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaServerCipherSuites() {
            // Each getter calls vipaTlsConfig.get() separately, so two getters called one after
            // the other may see different holders if a reload happens between them.
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().serverCipherSuites;
        }

        /**
         * Cipher suites for VIPA client connections
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaClientCipherSuites() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().clientCipherSuites;
        }

        /**
         * Secure protocols for VIPA server connections
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaServerSecureProtocols() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().serverSecureProtocols;
        }

        /**
         * Secure protocols for VIPA client connections
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaClientSecureProtocols() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().clientSecureProtocols;
        }

        /**
         * Whether VIPA server connections honor the client preference order
         * @return the configured value, or null if not set
         */
        public static Boolean getVipaServerHonorClientOrder() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().serverHonorClientOrder;
        }

        /**
         * The client signature schemes
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaClientSignatureSchemes() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().clientSignatureSchemes;
        }

        /**
         * The server signature schemes
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaServerSignatureSchemes() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().serverSignatureSchemes;
        }

        /**
         * Named groups for VIPA connections
         * @return the configured values, empty if not set
         */
        public static List<String> getVipaNamedGroups() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().namedGroups;
        }

        /**
         * Signature Algorithm which needs to be used for the Server Certificate
         * @return the configured value, empty if not set
         */
        public static String getVipaCertificateSignatureAlgorithm() {
            ensureVipaTlsConfigLoaded();
            return vipaTlsConfig.get().certificateSignatureAlgorithm;
        }

        /**
         * Ensure the VIPA TLS configuration has been loaded for VIPA use.
         * Uses double-checked locking - the first caller detecting a null value triggers the load.
         */
        private static void ensureVipaTlsConfigLoaded() {
            // Once any holder has been stored this returns without locking. A failed load stores
            // the non-null empty default, so no retry happens here; only a Global Properties
            // reconfigure event loads again.
            if (vipaTlsConfig.get() != null) {
                return;
            }
            // The AtomicReference object itself is the monitor. The second null check stops two
            // threads that both saw null from loading twice. The onReconfigure path calls
            // loadVipaTlsConfig without this lock, and its set simply replaces whatever is stored.
            synchronized (vipaTlsConfig) {
                if (vipaTlsConfig.get() == null) {
                    loadVipaTlsConfig();
                }
            }
        }

        /**
         * Load the VIPA TLS configuration settings from Global LDAP in a single search and publish it
         * as a single atomic update. If the entry cannot be read, the default (empty) configuration is used.
         */
        private static void loadVipaTlsConfig() {
            // All nine TLS attributes are fetched in one search of the global Common entry, so the
            // new holder is built from a single read rather than from separate reads.
            final String attrHonorClientOrder = SecurityConfigurations.SERVER_HONOR_CLIENT_ORDER.ldapField;
            Attributes attrs = searchGlobalAttributes(new String[] {
                    SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField,
                    SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField,
                    SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField,
                    SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField,
                    attrHonorClientOrder,
                    SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField,
                    SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField,
                    SecurityConfigurations.NAMED_GROUPS.ldapField,
                    SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField });

            VipaTlsConfig loaded;
            // A null result covers both an LDAP error and a missing entry. In either case every
            // field takes the empty default. Otherwise each list is parsed by
            // Util.processStringAttrAsList, and the honor-order flag becomes null when its
            // attribute is absent, or the parsed boolean when it is present.
            if (attrs == null) {
                loaded = new VipaTlsConfig();
                logger.info("VIPA TLS config: Global LDAP entry not found/accessible, falling back to SslUtils defaults for all fields.");
            } else {
                // Process each setting with the helper process the attribute value into a List<String>
                loaded = new VipaTlsConfig(
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField, false),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField, false),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField, false),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField, false),
                        (attrs.get(attrHonorClientOrder) == null)
                                ? null
                                : Boolean.valueOf(Util.parseBooleanAttr(attrs, attrHonorClientOrder, false)),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField, false),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField, false),
                        Util.processStringAttrAsList(attrs, null, SecurityConfigurations.NAMED_GROUPS.ldapField, false),
                        Util.parseStringAttr(attrs, SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField, ""));
                logger.info("VIPA TLS config (re)loaded from Global LDAP: {}", loaded);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("VIPA TLS config detail: {}", loaded.toDebugString());
            }
            // Publishing one immutable holder with a single set means readers see either the old
            // or the new settings as a whole, never a mix of fields from two loads.
            vipaTlsConfig.set(loaded);
        }

        /**
         * Whether the global SSL config feature is enabled (pae-GlobalSslConfigEnabled attribute).
         * @return the parsed attribute value, false if it cannot be read
         */
        public static boolean isGlobalSslConfigEnabled() {
            // Double-checked load on its own lock, separate from the TLS holder's lock; the
            // volatile field makes the loaded value visible to other threads.
            if (globalSslConfigEnabled == null) {
                synchronized (globalSslConfigLock) {
                    if (globalSslConfigEnabled == null) {
                        loadGlobalSslConfigEnabled();
                    }
                }
            }
            // The loader stores a non-null value even when LDAP fails, so this unboxing finds a
            // value, and a failure is remembered as false until a matching Properties event
            // reloads it.
            return globalSslConfigEnabled;
        }


        // Lazily loaded global SSL config enabled flag; null means "not loaded yet".
        private static volatile Boolean globalSslConfigEnabled;

        /**
         * Load the pae-GlobalSslConfigEnabled attribute from the local Common config entry.
         * This is called on first access or on reconfigure.
         */
        private static void loadGlobalSslConfigEnabled() {
            // Reads the flag from the local directory's Common entry, not from the global entry
            // used for the TLS settings; an unreadable entry or a missing attribute both give
            // false.
            Attributes attrs = getCommonLocalAttributes(ATTR_GLOBAL_SSL_CONFIG_ENABLED);
            boolean value = (attrs == null) ? false : Util.parseBooleanAttr(attrs, ATTR_GLOBAL_SSL_CONFIG_ENABLED, false);
            globalSslConfigEnabled = value;
            logger.info("Global SSL config enabled flag loaded from LDAP: {}", value);
        }

        /**
         * Seconds, 60 unless loadCommonConfigs read pae-TimeoutInSec from the global Common entry.
         */
        public int getTimeout () {
        	return timeout;
        }

        /**
         * Both redirect flags start as false and change only when loadCommonConfigs runs, at
         * construction or on a Global Properties event.
         */
        public boolean isSiteRedirectionEnabledWithoutSSO() {
            return siteRedirectionEnabledWithoutSso;
        }
        public boolean isSitesRedirectEnabled() { return sitesRedirectEnabled; }

        /**
         * Requests a single attribute; callers get the whole Common entry result or null, and then
         * use their own defaults.
         */
        private static Attributes getGlobalAttributes(String attribName) {
            return searchGlobalAttributes(new String[] { attribName });
        }
        
        private static Attributes searchGlobalAttributes(String[] attribNames) {
            // Looks up cn=Common below OU=Global,OU=Properties in the global directory and returns
            // only the requested attribute ids. LDAP errors are logged at debug level and, like an
            // empty result, give null; only the first match is returned.
            Attributes matchingAttr = new BasicAttributes(true);
            Attribute matchingAttribute = new BasicAttribute(ATTR_CN);         
            matchingAttribute.add("Common");
            matchingAttr.put(matchingAttribute);
            List<Attributes> searchResults = null;
            try {
                searchResults = LdapUtil.searchFromGlobalLdap("OU=Global,OU=Properties", matchingAttr, attribNames);
            } catch (LdapAccessException le) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to access LDAP: {}", le.getMessage());
                }
            }
            if(null == searchResults || searchResults.size() == 0) {
                if( logger.isDebugEnabled()) {
                    logger.debug("Failed to retrieve Global Properties Config.");
                }
                return null;
            } else {
                return searchResults.get(0);
            }       
        }

        /**
         * Fetch one or more attributes from the local Common config entry.
         * @param attribName the attribute(s) to fetch (only one at present)
         * @return the attributes, or null on failure
         */
        private static Attributes getCommonLocalAttributes(String attribName) {
            // Unlike searchGlobalAttributes this reads one known DN directly from the local
            // directory; an LDAP error gives null, which the caller treats as false.
            try {
                return LdapUtil.getLocalAttributes("CN=Common,OU=Global,OU=Properties", new String[] { attribName });
            } catch (LdapAccessException le) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to access LDAP: {}", le.getMessage());
                }
                return null;
            }
        }

        @Override
        public void onReconfigure(String action, PropertyBag settings) {

                    // A missing Category gives "", which matches neither branch, so the event is
                    // ignored. "Global Properties" reloads the common configs and the TLS holder
                    // but not the cached numeric settings. "Properties" reloads the SSL flag only
                    // for the Common entry.
                    String target = settings.get( "Category", "");

                    //A Global Properties object has changed
                    if ("Global Properties".equalsIgnoreCase(target)) {
                        logger.info("LDAP reconfigure event '{}' (Category=Global Properties) received, reloading VIPA global TLS config.", action);
                        // reload the common configuration records
                        loadCommonConfigs();
                        loadVipaTlsConfig();
                    }  else if ("Properties".equalsIgnoreCase(target)) {
                        // The pae-GlobalSslConfigEnabled attribute lives on the local Common config entry, not on the Global
                        // Properties entry reloaded above; only a change to that entry triggers a reload.
                        final String replicatedTarget = Util.normaliseDN(settings.get("Target", ""));
                        // The Target is normalised before a case-insensitive comparison with the
                        // common properties DN, so differences in case or DN formatting still
                        // match; any other Properties target is ignored.
                        if (CommonConfigCache.getDnCommonGlobalProperties().equalsIgnoreCase(replicatedTarget)) {
                            logger.info("LDAP reconfigure event '{}' (Category=Properties, Target={}) received, "
                                    + "reloading global SSL config enabled flag.", action, replicatedTarget);
                            loadGlobalSslConfigEnabled();
                        }
                    }
        }

        
        /**
         * Loads Global Common Configs from the Global Properties entry
         */
        public void loadCommonConfigs(){
            // Reads the redirect flags, timeout and propagation factor from the global Common
            // entry through a pooled global context. Attributes missing from the entry give the
            // defaults given in each parse call.
            logger.debug("Loading Global Common configurations ");
            LdapContext gCtx = null;
            
            try
            {
                gCtx = LdapContextManager.getInstance().getGlobalLdapContext();
                // The load threshold is requested here too, but only the four attributes parsed
                // below update any field.
                Attributes gAttribs = gCtx.getAttributes("cn=common,ou=global,ou=properties", new String [] {
                        ATTR_SITE_REDIRECT_ENABLED_WITHOUT_SSO, ATTR_TIMEOUT, ATTR_SITE_REDIRECT_ENABLED,
                        ATTR_PROPAGATION_FACTOR,ATTR_LOAD_THRESHOLD_FOR_SITE });

    	        if(null == gAttribs) {
    	        	logger.warn("No attributes returned");
    	        }
	        
                // Fields are assigned one after another, so an exception partway through leaves
                // the earlier fields updated and the later ones at their previous values.
                siteRedirectionEnabledWithoutSso = Util.parseBooleanAttr(gAttribs, ATTR_SITE_REDIRECT_ENABLED_WITHOUT_SSO, false);
                sitesRedirectEnabled = Util.parseBooleanAttr(gAttribs, ATTR_SITE_REDIRECT_ENABLED, false);
                timeout = Util.parseIntAttr(gAttribs, ATTR_TIMEOUT, GlobalPropertiesUtil.DEFAULT_TIMEOUT);
                // propagationFactor is static, so this instance method changes class-wide state;
                // the default of 12 applies when the attribute is absent.
                propagationFactor = Util.parseIntAttr(gAttribs, ATTR_PROPAGATION_FACTOR, DEFAULT_PROPAGATION_FACTOR);

                // Pass the new propagation factor on, except when running the pod simulation test
                if (!podSimTestEnabled) {
                    // The new factor reaches SharedCredManager on every successful load, at
                    // construction and after each Global Properties event, except in pod
                    // simulation test mode.
                    SharedCredManager.setPropagationFactor(propagationFactor);
                }

            }catch(Exception ne) {
                // Every failure, including LDAP errors, is logged only at debug level, and the
                // fields keep their earlier values instead of being reset to defaults.
                logger.debug("Error loading Global Common configuration",ne);
            }finally {
                // Runs whether the read succeeded or threw, so the context obtained above is
                // handed back through Util.closeContext on every path; gCtx may still be null here
                // if obtaining it failed.
                Util.closeContext(gCtx, false);
            }
        }
    }

    /**
     * Utility class to manage generated Global Desktop Assignments
     */
    public static class GlobalDesktopAssignmentUtil {
        public static final String ATTR_USER_SID            = "pae-SIDString";
        public static final String ATTR_POD_DN              = "pae-PodDN";

        /**
         * Create a GlobalDesktopAssignment without validation
         */
        public static GlobalMapping.GlobalDesktopAssignment fromAttributes(Attributes attrs) {
            // Only cn is checked. The SID, pod DN and global entitlement DN may each be null and
            // are stored without validation, and the entitlement DN is set after construction.
            if(null == attrs) {
                return null;
            }

            String cn                   = null;
            String userSid              = null;
            String podDn                = null;
            String globalEntitlementDN  = null;

            cn = LdapUtil.getStringAttr(attrs, ATTR_CN);
            if(cn == null) {
                logger.error("Failed to create GlobalDesktopAssignment object: Required attribute: cn not found.");
                return null;
            }
 
            userSid                     = LdapUtil.getStringAttr(attrs, ATTR_USER_SID);
            podDn                       = LdapUtil.getStringAttr(attrs, ATTR_POD_DN);
            globalEntitlementDN         = LdapUtil.getStringAttr(attrs, ATTR_GLOBAL_ENTITLEMENT_DN);
            
            // The constructor takes the cn, SID and pod DN; the entitlement DN is attached through
            // the setter on the next line.
            GlobalMapping.GlobalDesktopAssignment assignment = 
                new GlobalMapping.GlobalDesktopAssignment(cn, userSid, podDn);
            assignment.setGlobalEntitlementDN(globalEntitlementDN);
            return assignment;
        }

    }

    /**
     * Utility class to manage generated HomeSiteMapping Objects
     */
    public static class HomeSiteMappingUtil {
        public static final String ATTR_USER_SID            = "pae-SIDString";
        public static final String ATTR_SITE_DN             = "pae-SiteDN";
        public static final String ATTR_OBJECT_GUID         = "objectGUID";
        public static final String ATTR_USE_HOMESITE_FOR_REDIRECTION = "pae-UseHomesiteForRedirection";

        /**
         * Create a HomeSiteMapping without validation
         */
        public static GlobalMapping.HomeSiteMapping fromAttributes(Attributes attrs) {
            // Builds a home-site mapping with only cn required. The SID, site DN and entitlement
            // DN may be null, the GUID comes from Utility.getObjectGUID, and the redirection flag
            // defaults to false.
            String cn                   = null;
            String userSid              = null;
            String siteDn               = null;
            String globalEntitlementDN  = null;
            String objectGuid           = null;
            boolean redirection         = false;

            cn = LdapUtil.getStringAttr(attrs, ATTR_CN);
            if(cn == null) {
                logger.error("Failed to create HomeSiteMapping object: Required attribute: cn not found.");
                return null;
            }
            
            userSid                     = LdapUtil.getStringAttr(attrs, ATTR_USER_SID);
            siteDn                      = LdapUtil.getStringAttr(attrs, ATTR_SITE_DN);
            globalEntitlementDN         = LdapUtil.getStringAttr(attrs, ATTR_GLOBAL_ENTITLEMENT_DN);
            
            if(objectGuid == null){
                // The GUID comes from the same attributes through Utility.getObjectGUID;
                // ATTR_OBJECT_GUID is not passed to any getter here.
                objectGuid = Utility.getObjectGUID(attrs);
            }
            // Whether the home site is used for redirection; false unless
            // pae-UseHomesiteForRedirection is present and parses as true.
            redirection = LdapUtil.getBoolAttr(attrs,ATTR_USE_HOMESITE_FOR_REDIRECTION, false);
            
            GlobalMapping.HomeSiteMapping mapping =
                new GlobalMapping.HomeSiteMapping(cn, userSid, siteDn, objectGuid, redirection);
            mapping.setGlobalEntitlementDN(globalEntitlementDN);
            return mapping;
        }

    }
}
