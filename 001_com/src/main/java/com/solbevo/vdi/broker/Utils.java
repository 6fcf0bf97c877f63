/*
 * Static helpers for broker request handling, most reading state kept in the HTTP session.
 * Client-machine restriction works in two steps: getClientMachineGroupSids turns the session's
 * ENVINFO map into the set of directory group SIDs of the client computer and caches it in the
 * session, and isAllowedForClientGroups compares that set with the group CNs of a resource.
 * Sealing and unsealing use keys and identifiers negotiated earlier and stored as session
 * attributes, server-side ones for outgoing values and client-side ones for incoming parameters.
 * Shadow (collaborative) sessions come from the local desktop tracker or from VIPA requests to
 * other pods. The rest classifies authentication state, compares versions, pauses after logon
 * failures, edits the logoff-on-disconnect LDAP attribute and turns application metrics into
 * RemoteApplicationInfo objects, and the last public methods delegate to earlier ones.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams.MatchType;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.common.saml.BrokerCredentialProvider;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.KeySpec;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.LinkedModeBrokeringService;
import com.solbevo.vdi.linkedmode.data.GlobalDesktopEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.vipa.Breadcrumbs;
import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.linkedmode.vipa.messages.GetShadowSessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetShadowSessionsVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager;

import jakarta.servlet.http.Cookie;
import lombok.SneakyThrows;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {
    private static final Logger LOGGER = Logger.getLogger(Utils.class);

    /**
     * The result depends on three inputs in order: the resource's clientRestrictions flag, whether
     * any client SIDs are known, and then the membership test in isClientGroupDisjoint.
     */
    public static boolean isAllowedForClientGroups(Map resourceGroupInfo, Set clientMachineGroupSids, boolean defaultResult) {
        List groupDNs;
        boolean isAllowed = false;
        Boolean hasClientGroups = (Boolean) resourceGroupInfo.get("clientRestrictions");
        PoolType poolType = (PoolType) resourceGroupInfo.get("serverGroupPoolType");

        // A null or false clientRestrictions yields false, whatever defaultResult is, so
        // defaultResult only matters once restrictions are switched on.
        if (!BooleanUtils.isTrue(hasClientGroups)) {
            return isAllowed;
        }
        // With restrictions on but no client SIDs (none computed, lookup failed, or an empty set),
        // the caller's default decides.
        if (clientMachineGroupSids == null || clientMachineGroupSids.isEmpty()) {
            return defaultResult;
        }
        groupDNs = (List) resourceGroupInfo.get("member");
        // The resource's "member" list must be present here, because isClientGroupDisjoint
        // iterates it without a null check and a null list throws NullPointerException.
        isAllowed = isClientGroupDisjoint(groupDNs, clientMachineGroupSids, defaultResult);
        return isAllowed;
    }

    /**
     * Returns true when none of the client SIDs equals any CN value taken from the group DNs, and
     * false as soon as one matches.
     */
    public static boolean isClientGroupDisjoint(List groupDNs, Set clientMachineGroupSids, boolean defaultResult) {

        boolean isDisjoint = true;

        // Repeats the caller's guard so the method gives defaultResult on its own when called
        // directly with no SIDs.
        if (clientMachineGroupSids == null || clientMachineGroupSids.isEmpty()) {
            return defaultResult;
        }

        final Set groupSetFromDNs = new HashSet<>();
        for (final String groupDN : (List<String>) groupDNs) {
            // Takes the text between the first "CN=" and the next ",CN=", e.g.
            // "CN=S-1-5-21-x,CN=ForeignSecurityPrincipals,DC=corp" gives "S-1-5-21-x"; a DN with
            // no ",CN=" after its first CN yields null, and that null is added to the set.
            String groupName = StringUtils.substringBetween(groupDN, "CN=", ",CN=");
            groupSetFromDNs.add(groupName);
        }

        // Collections.disjoint is true only when the two sets share no element, so any single SID
        // equal to a member CN makes the result false.
        isDisjoint = Collections.disjoint(clientMachineGroupSids, groupSetFromDNs);
        return isDisjoint;
    }

    /**
     * Reads the machine domain, FQDN, name and optional DN from the client environment map; a null
     * envInfo throws NullPointerException, which getClientMachineGroupSids catches.
     */
    public static Set computeClientMachineGroupSids(Map envInfo) {
        String domain = (String) envInfo.get("Machine_Domain");
        String machDomainFqdn = (String) envInfo.get("Machine_FQDN");
        String machineName = (String) envInfo.get("Machine_Name");
        String distinguishedName = (String) envInfo.get("Machine_DistinguishedName");
        // Null means the domain, FQDN or machine name was blank and nothing was queried, or the
        // directory query failed. The distinguished name is optional.
        Set machineGroupSids = null;
        if (StringUtils.isNotBlank(domain) && StringUtils.isNotBlank(machDomainFqdn) && StringUtils.isNotBlank(machineName)) {
            machineGroupSids = queryMachineGroupSids(machineName, machDomainFqdn, domain, distinguishedName);
        }
        return machineGroupSids;
    }

    /**
     * SneakyThrows lets checked exceptions other than the caught ADAMServerException leave the
     * method undeclared. The result is an empty set when the domain is not known or the DN does
     * not match, the group SIDs on success, and null when the directory query fails.
     */
    @SneakyThrows
    private static Set queryMachineGroupSids(String machineName, String machDomainFqdn, String domain, String distinguishedName) {

        // Only FQDNs present as keys in the DNS-name-to-NetBIOS map are queried; for any other
        // domain the empty set returned is cached by getClientMachineGroupSids like a real answer.
        if (!WinAuthUtils.getDnsDomainNameToNetbiosMap().containsKey(machDomainFqdn)) {
            LOGGER.debug("{} is not a trusted domain", machDomainFqdn);
            return Collections.emptySet();
        }

        boolean isMachInForest = true;
        List<SecurityPrincipal> secPrincipals = new ArrayList<>();
        DirectoryQueryParams queryParams;
        Set machineGroupSids = new HashSet();
        
        VDIContext context = null;
       
        try {
            // The context is taken inside the try so the finally block releases it on every path,
            // including the early empty-set return for a mismatched DN.
            context = VDIContextFactory.defaultVDIContext();

            // Container used to build the machine DN when the client supplied no distinguished
            // name.
            String machDomainOU = "CN=Computers";

            if (!StringUtils.isBlank(distinguishedName)) {
                /*
                 * The DN must name this machine and sit in the domain given by the FQDN.
                 */
                isMachInForest = machineName.equalsIgnoreCase(Util.nameFromDn(distinguishedName)) ? areDomainsMatching(machDomainFqdn, distinguishedName) : false;
                // A DN naming another machine or another domain stops the lookup with an empty set
                // rather than null, so no group restriction can match for it.
                if (!isMachInForest) {
                    return Collections.emptySet();
                }
                // When a DN was supplied, the container part is derived from it by the Util
                // helpers and replaces the CN=Computers default.
                machDomainOU = Util.getParentDn(Util.getRdn(distinguishedName));
            }



            // Builds the machine DN from name, container and one DC component per FQDN label; e.g.
            // name "PC1", no DN, FQDN "corp.example.com" gives
            // "CN=PC1,CN=Computers,DC=corp,DC=example,DC=com".
            StringBuilder sb = new StringBuilder();
            sb.append("CN=" + machineName);
            sb.append(",");
            sb.append(machDomainOU);

            String[] fqdnStrings = machDomainFqdn.split("\\.");
            for (String dcString : fqdnStrings) {
                sb.append(",");
                sb.append("DC=");
                sb.append(dcString);
            }

            queryParams = new DirectoryQueryParams(false, true, null, null, null, null, domain);
            queryParams.setMemberMatchType(MatchType.Exact);
            // An exact member match on the built DN limits the result to principals whose
            // membership names that DN; QueryDirectory fills secPrincipals in place.
            queryParams.setMemberMatch(sb.toString());
            DirectoryQueryManager.Factory.getInstance().QueryDirectory(queryParams, secPrincipals, context);

            for (SecurityPrincipal secPrincipal : secPrincipals) {
                // Only each principal's objectSid is kept, so the set can be compared with the CN
                // values in isClientGroupDisjoint.
                machineGroupSids.add(secPrincipal.getObjectSid());
            }
        } catch (ADAMServerException e) {
            LOGGER.error("Failed to get AD groups to which client computer belongs to. " + e);
            machineGroupSids = null;
        } finally {
            VDIContext.release(context);
        }
        return machineGroupSids;
    }

    /*
     * Compares the FQDN labels, last first, with the DC components of the distinguished name.
     */
    private static boolean areDomainsMatching(String machDomainFqdn, String distinguishedName) {
        // LdapName.getRdns lists components rightmost first, which is why the FQDN is walked from
        // its last label.
        LdapName dcRdns = Util.getDcRdns(distinguishedName);
        String[] fqdnParts = machDomainFqdn.split("\\.");
        int index = fqdnParts.length - 1;
        // A different count of DC components and labels fails at once; e.g. "corp.example.com"
        // against DC=example,DC=com is 3 against 2.
        if (fqdnParts.length != dcRdns.size()) {
            return false;
        }
        for (Rdn rdn : dcRdns.getRdns()) {
            // E.g. FQDN "corp.example.com" and DN "...,DC=corp,DC=example,DC=com": "com" is
            // checked against index 2, then "example" against 1, then "corp" against 0, all
            // case-insensitively. Each DC value is escaped before comparison, so a label
            // containing LDAP special characters would not match its raw form.
            if (!fqdnParts[index--].equalsIgnoreCase(Rdn.escapeValue(rdn.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the request has no session, so no session is created here; otherwise the
     * set is computed once per session and read back from CLIENTMACHINEGROUPSIDS afterwards.
     */
    public static Set getClientMachineGroupSids(HttpServletRequest req) {
        final HttpSession session = req.getSession(false);
        Set clientMachineGroupSids = null;
        if (session != null) {
            /* Check if sids are calculated already for this session or not */
            if (session.getAttribute("CLIENTMACHINEGROUPSIDS") != null) {
                clientMachineGroupSids = (Set) session.getAttribute("CLIENTMACHINEGROUPSIDS");
            } else {
                try {
                    Map envInfo = new HashMap();
                    // ENVINFO must already be in the session; if it is missing,
                    // computeClientMachineGroupSids throws and the catch below turns that into a
                    // null result.
                    envInfo = (Map) session.getAttribute("ENVINFO");
                    clientMachineGroupSids = Utils.computeClientMachineGroupSids(envInfo);

                    // save value to be cached in session attribute
                    session.setAttribute("CLIENTMACHINEGROUPSIDS", clientMachineGroupSids);
                } catch (Exception e) {
                    LOGGER.debug("AD query error: Unable to find AD groups which client machine is part of");
                }
            }
        }
        return clientMachineGroupSids;
    }

    /* Checks whether capability is enabled */
    public static boolean hasShadowSessionSupport(HttpServletRequest request) {
        // Needs an existing session: getSession(false) returns null otherwise and the next line
        // would throw NullPointerException.
        HttpSession session = request.getSession(false);

        // The features attribute must be a HashSet or absent; another Set type throws
        // ClassCastException here, unlike hasSessionFeature which casts to Set.
        Set supportedClientFeatures = (HashSet) session.getAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        if (supportedClientFeatures != null && supportedClientFeatures.contains("supportShadowSessions")) {
            return true;
        }
        return false;
    }

    /**
     * Maps a stored mode number to the enum by ordinal, e.g. 2 gives ENABLED_DEFAULT_ON.
     */
    public static MultiSessionMode parseMultiSessionMode(int multiSessionMode) {
        if (multiSessionMode < 0 || multiSessionMode > MultiSessionMode.modes.length - 1) {
            LOGGER.error("Illegal value of multiSessionMode = {}", multiSessionMode);
            // Out-of-range values such as -1 or 4 are logged and fall back to mode 0, DISABLED,
            // instead of throwing.
            multiSessionMode = 0;
        }

        return MultiSessionMode.modes[multiSessionMode];
    }

    /**
     * This will set user SID if blank by querying AD with user DN.
     */
    public static void setUserSidIfMissing(RemoteSession session) {
        /*
         * Nothing to do if the user SID is already set.
         */
        if (StringUtils.isNotBlank(session.getUserSid())) {
            return;
        }

        // The SID is looked up from the session's user DN only when the session lacks one.
        String userSid = Utility.getSIDFromUserDN(session.getUserDn());

        // If could not fetch SID, just exit.
        if (StringUtils.isBlank(userSid)) {
            LOGGER.warn("Could not set user SID as we could not fetch SID from user DN.");
            return;
        }

        /* Set the user SID in session */
        FarmImp.getFarm(null).setUserSid(session, userSid);
    }

    public static boolean isProtocolRedirectionEnabled(HttpServletRequest request) {
        // Same precondition as hasShadowSessionSupport: a session must exist and the feature set
        // must be a HashSet.
        HttpSession session = request.getSession(false);

        Set supportedClientFeatures = (HashSet) session.getAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        if (supportedClientFeatures != null && supportedClientFeatures.contains("protocolRedirection")) {
            return true;
        }
        return false;
    }

    public static boolean isTunnelRedirectionEnabled(HttpServletRequest request) {
        // Same pattern, checking the "tunnelRedirection" feature name.
        HttpSession session = request.getSession(false);

        Set supportedClientFeatures = (HashSet) session.getAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        if (supportedClientFeatures != null && supportedClientFeatures.contains("tunnelRedirection")) {
            return true;
        }
        return false;
    }

    /**
     * Compares dotted versions numerically, component by component, and returns only -1, 0 or 1; a
     * null or empty argument throws IllegalArgumentException.
     */
    public static int compareVersions(String versionA, String versionB) {

        if (StringUtils.isEmpty(versionA) || StringUtils.isEmpty(versionB)) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int compareResult = 0;
        try {
            // StringTokenizer skips empty tokens, so "1..2" is read as the two components 1 and 2.
            StringTokenizer tokenA = new StringTokenizer(versionA, ".");
            StringTokenizer tokenB = new StringTokenizer(versionB, ".");
            int valA, valB;

            do {

                // The loop ends only after both versions run out of components with every pair
                // equal.
                if (!tokenA.hasMoreTokens() && !tokenB.hasMoreTokens()) {
                    break;
                }
                // A missing component counts as 0, so "1.2" and "1.2.0" compare equal, and "1.10"
                // is newer than "1.9" because 10 > 9 numerically.
                valA = 0;
                if (tokenA.hasMoreTokens()) {
                    valA = Integer.parseInt(tokenA.nextToken());
                }
                valB = 0;
                if (tokenB.hasMoreTokens()) {
                    valB = Integer.parseInt(tokenB.nextToken());
                }
                if (valA < valB) {
                    compareResult = -1;
                    break;
                } else if (valA > valB) {
                    compareResult = 1;
                    break;
                }
            } while (true);

        } catch (Exception ex) {
            LOGGER.debug(ex);
            // Any parse failure, such as a component "2a", is reported as IllegalArgumentException
            // naming both inputs.
            throw new IllegalArgumentException("Error parsing version strings '" + versionA + "' and '" + versionB + "'.");
        }

        return compareResult;

    }

    /**
     * Authenticated callers get AUTHENTICATED or NOT_EXTENDED. Otherwise request attributes set
     * earlier are checked in a fixed order: stateless, broker disabled, session match, cookies
     * present. With isSessionVerificationRequired false, the last three cases all return
     * NOTNEEDED.
     */
    public static AuthState getAuthState(String action, HttpServletRequest request, boolean isAuthenticated, boolean isSessionVerificationRequired) {
        if (isAuthenticated) {
            PAEContext ctx = PAEContext.fromRequest(request);
            // A context time-to-live of 0 is read as a request for an unlimited extended session.
            boolean isRequestedExtUnlimitedSession = ctx != null && ctx.getAppSessionTimeToLive() == 0;
            if (isRequestedExtUnlimitedSession) {
                Object extendedSessionAllowed = request.getAttribute("extendedSessionAllowed");
                // The extendedSessionAllowed attribute must be a Boolean true; a missing or
                // non-Boolean value refuses the extension.
                if (!(extendedSessionAllowed instanceof Boolean && (Boolean) extendedSessionAllowed)) {
                    return AuthState.NOT_EXTENDED;
                }
            }
            return AuthState.AUTHENTICATED;
        }

        final Boolean disabled = (Boolean) request.getAttribute("brokerIsDisabled");
        final Boolean cookiesFound = (Boolean) request.getAttribute("SESS_ATTR_COOKIE_PRESENT");
        final Boolean sessionMatched = (Boolean) request.getAttribute("SESS_ATTR_SESSION_MATCH");
        final Boolean stateless = (Boolean) request.getAttribute("stateless");
        // Stateless is checked before disabled, so a stateless request to a disabled broker yields
        // AUTHENTICATION_FAILED, not DISABLED.
        if (stateless != null && stateless) {
            return AuthState.AUTHENTICATION_FAILED;
        }
        if (disabled != null && disabled) {
            return AuthState.DISABLED;
        }
        if ((sessionMatched != null) && sessionMatched.booleanValue()) {
            /* A session match was found. */
            return isSessionVerificationRequired ? AuthState.INCOMPLETE : AuthState.NOTNEEDED;
        } else if ((cookiesFound != null) && cookiesFound.booleanValue()) {
            /*
             * If there are cookies but no match is found in our cache, treat this as expired.
             */
            StaleSessionTracker staleSessionTrackerInstance = StaleSessionTracker.getStaleSessionTrackerInstance();
            String userSessionId = null;
            // Takes the first JSESSIONID cookie; userSessionId stays null when there is none.
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    if ("JSESSIONID".equals(c.getName())) {
                        userSessionId = c.getValue();
                        break;
                    }
                }
            }
            // The tracker is fed by recordSessionInvalidation; a null expiry means the cookie's
            // session id was not recorded there, which is counted as an unrecognized XML API
            // request.
            if (null == (staleSessionTrackerInstance.getExpiry(userSessionId))) {
                LOGGER.trace("Request from untracked session");
                /*
                 * set-last-user-activity requests are not counted.
                 */
                if (!"set-last-user-activity".equals(action)
                        && CommonConfiguration.getCommonConfiguration().getBoolNvp("enable-xml-api-warning", true)) {
                    LOGGER.trace("Unrecognized XML API count is incremented ");
                    UnrecognizedXMLApiRequestCounter.recordRequest();
                }
            }

            return isSessionVerificationRequired ? AuthState.EXPIRED : AuthState.NOTNEEDED;
        } else {
            return isSessionVerificationRequired ? AuthState.REQUIRED : AuthState.NOTNEEDED;
        }
    }

    public static boolean hasSharedServerSecretKey(HttpServletRequest req) {
        // Uses getSession(), which creates a session when none exists, unlike the feature checks
        // above.
        if (req.getSession().getAttribute("sharedServerSecretKey") != null) {
            return true;
        }
        return false;
    }

    public static boolean isEncryptTokenEnabled(HttpServletRequest req) {
        Object encryptToken = req.getSession().getAttribute("encryptToken");
        // The attribute must be a Boolean if present; another type throws ClassCastException.
        if (encryptToken != null && (Boolean) encryptToken) {
            return true;
        }
        return false;
    }

    /**
     * Seals a value with the session's server-side key and identifier. The key spec follows
     * algoSelected: schemes 2 and 4 use ASKS_2, schemes 1 and 3 use ASKS_1, and any other value
     * passes a null spec. A null clearText throws NullPointerException at getBytes.
     */
    public static DestroyableString sealForTransport(HttpServletRequest req, String clearText) {
        byte[] serverSideIdentifierBytes = (byte[]) req.getSession().getAttribute("serverIdentifier");
        DestroyableString sharedServerSecretKey = (DestroyableString) req.getSession().getAttribute("sharedServerSecretKey");
        String algoSelected = (String) req.getSession().getAttribute("algoSelected");
        KeySpec kSpec = null;
        if (KeyDerivationManager.KeyDerivationAlgo.ALGO_SCHEME_2.getAlgo().equals(algoSelected) || KeyDerivationManager.KeyDerivationAlgo.ALGO_SCHEME_4.getAlgo().equals(algoSelected)) {
            kSpec = SecurityManagerUtil.ASKS_2;
        } else if (KeyDerivationManager.KeyDerivationAlgo.ALGO_SCHEME_1.getAlgo().equals(algoSelected) || KeyDerivationManager.KeyDerivationAlgo.ALGO_SCHEME_3.getAlgo().equals(algoSelected)) {
            kSpec = SecurityManagerUtil.ASKS_1;
        }
        // The UTF-8 copy is wrapped in a DestroyableString in try-with-resources so it is closed
        // once sealing returns or fails.
        try (DestroyableString clear = DestroyableString.from(clearText.getBytes(StandardCharsets.UTF_8), true)) {
            return SecurityManagerUtil.sealForApiTransport(clear, sharedServerSecretKey, serverSideIdentifierBytes, kSpec);
        } catch (SecurityManagerException e1) {
            LOGGER.trace("Error while encrypting: {}", e1.getMessage());
            // If the DestroyableString overload fails, sealing is retried with the plain String
            // overload using the same key, identifier and spec.
            return SecurityManagerUtil.sealForApiTransport(clearText, sharedServerSecretKey, serverSideIdentifierBytes, kSpec);
        }

    }

    @SneakyThrows
    public static DestroyableString unsealFromClient(HttpServletRequest req, String obfuscatedText, KeyName keyName) {
        byte[] obfuscated = obfuscatedText.getBytes(StandardCharsets.UTF_8);
        DestroyableString sharedClientSecretKey = (DestroyableString) req.getSession().getAttribute("sharedClientSecretKey");
        byte[] clientSideIdentifierBytes = (byte[]) req.getSession().getAttribute("clientIdentifier");

        DestroyableString destroyablePlainTextBytes = null;

        /* decrypt and get value */
        if (keyName == null) {
            // A null keyName uses the overload without an explicit key spec; otherwise the spec is
            // built from keyName.
            destroyablePlainTextBytes = SecurityManagerUtil.unsealAfterApiTransport(obfuscated, sharedClientSecretKey, clientSideIdentifierBytes);
        } else {
            destroyablePlainTextBytes = SecurityManagerUtil.unsealAfterApiTransport(obfuscated, sharedClientSecretKey, clientSideIdentifierBytes, new KeySpec(keyName));
        }
        /* return string value */
        return destroyablePlainTextBytes;
    }

    /**
     * Returns null when the request lacks the parameter whose name joinWithHyphen builds from the
     * two parts; otherwise the value is unsealed with the SESS key.
     */
    public static DestroyableString getDecryptedParameter(HttpServletRequest req, String param1, String param2) {
        String obfuscatedName;
        DestroyableString name;
        // decrypt name
        obfuscatedName = req.getParameter(CalveroAuthFilter.joinWithHyphen(param1, param2));
        if (obfuscatedName == null) {
            name = null;
        } else {
            DestroyableString destroyableStrName = unsealFromClient(req, obfuscatedName, SecurityManagerUtil.SESS);
            name = destroyableStrName;
        }

        return name;
    }

    /* set session cookie age */
    public static void setSessionCookieMaxAge(HttpServletRequest request, int age) {
        // Only the first JSESSIONID cookie is changed, and only on the Cookie object the request
        // returned; nothing here adds it to a response.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if ("JSESSIONID".equals(c.getName())) {
                    c.setMaxAge(age);
                    return;
                }
            }
        }
    }

    /*
     * Pause incrementally, with a small amount of jitter, after a failed logon attempt.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * E.g. step 500, cap 3000, failureCount 3: 1500 plus jitter 0 to 499, say 1700; min with 3000
     * keeps 1700; with 400 ms already slept the pause is 1300. The configured step must be
     * positive, since Random.nextInt(0) throws IllegalArgumentException.
     */
    public static void sleepForLogonFailureDelay(int failureCount, long actualSleepTimeMs) {
        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        int capMs = commonConfig.getMaxDelayForLogonFailure();
        int stepMs = commonConfig.getIncrementalDelay();
        // one step per failure, plus jitter with a range of the step amount
        int totalSleepTimeMs = failureCount * stepMs + random.nextInt(stepMs);
        // sleep for the total amount, capped by config
        totalSleepTimeMs = Math.min(capMs, totalSleepTimeMs);
        // reduce by the actual amount slept thus far
        totalSleepTimeMs = totalSleepTimeMs > actualSleepTimeMs ? (int) (totalSleepTimeMs - actualSleepTimeMs) : 0;
        // When the time already slept is at least the target, no further pause is taken. An
        // interrupt ends the pause early and is not rethrown.
        try {
            Thread.sleep(totalSleepTimeMs);
        } catch (InterruptedException e) {
            // Do nothing.
        }
    }

    public static List getShadowSessionsForUser(HttpServletRequest req, String userSid) {
        // Local lookup: nothing is scanned unless at least one tracked pool has collaboration
        // enabled.
        DesktopTracker tracker = DesktopTracker.getInstance();
        Set<PoolInformation> pools = tracker.getAllPools();
        boolean collaborativeSessionSupported = false;
        for (PoolInformation pool : pools) {
            if (pool.isCollaborationEnabled()) {
                collaborativeSessionSupported = true;
                break;
            }
        }

        if (!collaborativeSessionSupported) {
            return Collections.emptyList();
        }
        List<SessionInformation> currentSessionsList = tracker.getCurrentSessionsList();
        List shadowSessionList = new ArrayList();
        for (SessionInformation session : currentSessionsList) {
            List shadowSessionAllowedUserSIDs = session.getShadowSessionAllowedUserSIDs();
            // Only sessions whose shadow allow-list contains this exact user SID are offered.
            if (shadowSessionAllowedUserSIDs != null && !shadowSessionAllowedUserSIDs.isEmpty() && shadowSessionAllowedUserSIDs.contains(userSid)) {
                String shadowSessionId = session.getShadowSessionId();
                LOGGER.debug("Found shadow session for user : {} for original session ID: {}", userSid, session.getScaSessionId());
                String userFullName = session.getSessionOwnerFullName();
                LOGGER.trace("SessionOwnerFullName from the agent : {}", userFullName);
                //If null or empty, Fallback to querying from broker
                if (StringUtils.isEmpty(userFullName)) {
                    try {
                        WinAuthUserInfo userInformation = WinAuthUtils.getUserInformationFromSid(session.getBrokerUserSID());
                        userFullName = userInformation.getcn();
                        LOGGER.trace("SessionOwnerFullName from the broker : {}", userFullName);
                    } catch (WinAuthException e) {
                        LOGGER.debug("Failure to communicate with the ws_winauth service plugin for fetching user Info");
                    }
                }
                MessageBundle mb = LocalizedMessageSource.getMessageBundle(req);
                String description;
                // Desktop sessions and every other type use different message keys, both filled
                // with the owner's name in the request's locale.
                if (SessionType.DESKTOP == session.getSessionType()) {
                    description = mb.getMessage("xml.collaborative.desktop.session", new String[] {userFullName});
                } else {
                    description = mb.getMessage("xml.collaborative.application.session", new String[] {userFullName});
                }
                // Each entry is a map with the keys SHADOWSESSIONID, PROTOCOL (always "BLAST"),
                // SESSIONTITLE and the lower-cased session type.
                Map shadowSession = new HashMap();
                shadowSession.put("SHADOWSESSIONID", shadowSessionId);
                shadowSession.put("PROTOCOL", "BLAST");
                shadowSession.put("SESSIONTITLE", description);
                shadowSession.put("SESSIONTYPE", session.getSessionType().toString().toLowerCase());
                shadowSessionList.add(shadowSession);
            }
        }
        return shadowSessionList;

    }

    @SneakyThrows
    public static List queryShadowSessionsFromPods(PAEContext context, LinkedModeAuthenticationContext authContext, Set podids, TopologyManager topology) {

        Pod currentPod = topology.getCurrentPod();
        podids.remove(currentPod.getId());
        // With no other pod left, no request is sent and an empty list is returned.
        if (podids.size() > 0) {
            GetShadowSessionsVipaReply reply = new GetShadowSessionsVipaReply(currentPod.isBreadcrumbsEnabled());
            Breadcrumbs breadcrumbs = reply.getCrumbs();
            if (breadcrumbs.isEnabled()) {
                breadcrumbs.add("Initiated getShadowSessions request for user " + context.getUser() + ", from site: " + currentPod.getSiteId() + ", pod: " + currentPod.getFriendlyName());
            }
            try {
                for (Iterator it = podids.iterator(); it.hasNext();) {
                    String targetPodId = (String) it.next();
                    String userSid = context.getUserSID();
                    GetShadowSessionsVipaRequest request = new GetShadowSessionsVipaRequest(authContext, userSid, reply.getCrumbs().isEnabled(), VipaRequest.Target.POD, targetPodId);
                    reply.addRequest(request);
                }
                VipaClient vipaClient = new VipaClient();
                // The client fills the reply with the sessions returned by the target pods, which
                // is then read back.
                vipaClient.getShadowSessions(reply);
                return reply.getShadowSessions();
            } finally {
                // Breadcrumbs are logged in finally, so the trail is written even when the VIPA
                // call throws.
                breadcrumbs.log();
            }
        }
        return Collections.emptyList();
    }

    public static List getShadowSessionsAcrossPods(HttpServletRequest req, PAEContext context) {
        // Remote lookup: collects the pods assigned to collaboration-enabled global desktop
        // entitlements; the HashSet drops pods shared by several entitlements.
        List gEntitlements = new GlobalEntitlementManager().getGlobalEntitlements();
        Set podIds = new HashSet();
        Iterator gEntitlementsIterator = gEntitlements.iterator();
        while (gEntitlementsIterator.hasNext()) {
            GlobalEntitlement gEntitlement = (GlobalEntitlement) gEntitlementsIterator.next();
            if (gEntitlement instanceof GlobalDesktopEntitlement) {
                GlobalDesktopEntitlement globalDesktopEntitlement = (GlobalDesktopEntitlement) gEntitlement;
                if (globalDesktopEntitlement.isCollaborationEnabled()) {
                    podIds.addAll(gEntitlement.getAssignedPods());
                }
            }
        }
        if (!podIds.isEmpty()) {
            LOGGER.debug("Target Pods for collaboration session search {} ", podIds);
            // Builds the linked-mode authentication context from the user, domain and SIDs of the
            // request context.
            return queryShadowSessionsFromPods(context, new LinkedModeAuthenticationContext(context.getUser(), context.getDomain(), context.getUsersSIDs()), podIds, new TopologyManager());
        }

        return Collections.emptyList();
    }

    /* Checks whether xml-api feature is enabled */
    public static boolean hasSessionFeature(HttpSession httpSession, String sessionFeatureName) {
        // Same check as the feature helpers above but on a given session, casting to Set so any
        // Set implementation is accepted.
        Set supportedClientFeatures = (Set) httpSession.getAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        if (supportedClientFeatures != null && supportedClientFeatures.contains(sessionFeatureName)) {
            return true;
        }
        return false;
    }

    /**
     * Read-modify-write of the multi-valued pae-SessionsLogoffOnDisconnect attribute on the fixed
     * common properties entry: the current values are read, the id is added, and the whole
     * attribute is written back with REPLACE_ATTRIBUTE.
     */
    public static void setSessionsLogoffOnDisconnectInLdap(String sessData) {
        LdapContextManager ldapContextManager = LdapContextManager.getInstance();
        LdapContext ldapContext = null;
        try {
            String dn = "cn=common,ou=global,ou=properties";
            ldapContext = ldapContextManager.getLdapContext();
            Attributes result = ldapContext.getAttributes(dn, new String[] {"pae-SessionsLogoffOnDisconnect"});
            // A null sessData leaves the attributes unchanged, yet they are still written back
            // unchanged.
            addSessIdToAttribute(result, sessData, "pae-SessionsLogoffOnDisconnect");
            ldapContext.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, result);
        } catch (NamingException e) {
            LOGGER.error("Error while writing session ids for logoff on disconnect to LDAP.", e);
        } finally {
            // The context is closed on every path, including after a NamingException, which is
            // only logged.
            Util.closeContext(ldapContext, false);
        }
    }

    /*
     * Get Attribute from attributes and add value to it.
     */
    private static void addSessIdToAttribute(Attributes searchResultsAttributes, String sessData, String attributeName) {
        // get attribute from attributes
        Attribute searchResultAttrb = searchResultsAttributes.get(attributeName);

        // The attribute is created when the entry has no value yet, and an id already present is
        // not added twice.
        if (sessData != null) {
            // if the attribute does not exist then create the attribute and add to attributes
            if (searchResultAttrb == null) {
                searchResultAttrb = new BasicAttribute(attributeName);
                searchResultsAttributes.put(searchResultAttrb);
            }
            // if Sess Id is not already existing then add it
            if (!searchResultAttrb.contains(sessData)) {
                searchResultAttrb.add(sessData);
            }
        }
    }

    public static void removeSessionFromLogoffOnDisconnect(String sessData, Set clientClaims) {
        // Acts only on ids the caller's claim set holds, so an id never recorded for this client
        // is not touched in LDAP.
        if (clientClaims == null || !clientClaims.contains(sessData)) {
            return;
        }
        LdapContextManager ldapContextManager = LdapContextManager.getInstance();
        LdapContext ldapContext = null;
        try {
            String dn = "cn=common,ou=global,ou=properties";
            ldapContext = ldapContextManager.getLdapContext();
            Attributes result = ldapContext.getAttributes(dn, new String[] {"pae-SessionsLogoffOnDisconnect"});
            Attribute attrb = result.get("pae-SessionsLogoffOnDisconnect");
            // When the attribute is absent nothing is written, but the claim is still removed
            // below.
            if (attrb != null) {
                attrb.remove(sessData);
                ldapContext.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, result);
            }
            // Runs only after the LDAP write succeeds; on NamingException the claim stays in the
            // caller's set.
            clientClaims.remove(sessData);
        } catch (NamingException e) {
            LOGGER.error("Error while removing session id from ldap for logoff on disconnect.", e);
        } finally {
            Util.closeContext(ldapContext, false);
        }
    }

    /**
     * Returns true if name represents "cm" or "custom" property
     */
    public static boolean isCustomProperty(String name) {
        boolean result = false;
        String lowerCaseName = null;
        if (name != null) {
            // Matching ignores case, so "CM-Color" and "Custom-x" are custom while "cmx" is not;
            // null gives false.
            lowerCaseName = name.toLowerCase();
            if (lowerCaseName.startsWith("cm-") || lowerCaseName.startsWith("custom-"))
                result = true;
        }
        return result;
    }

    /**
     * Resolve ArtifactId and return attributes for that assertion.
     * 
     * @param artifactId
     *            Artifact to resolve.
     * @param pAEContext
     *            PAE Context instance.
     * @return Resolved assertion.
     */
    @SneakyThrows
    public static Map resolveArtifactAttributes(String artifactId, PAEContext pAEContext, Map commonParams) {
        Map assertionResult = null;
        // Without a redirecting pod the artifact is resolved locally with the broker credential
        // provider; otherwise the redirecting pod resolves it through linked mode.
        if (pAEContext.getRedirectingPod() == null) {
            assertionResult = SamlUtil.getAttributeValuesByNamesFromArtifact(artifactId, commonParams, new BrokerCredentialProvider());
        } else {
            assertionResult = LinkedModeBrokeringService.getInstance().resolveArtifactAndGetAttributes(artifactId, commonParams, pAEContext.getRedirectingPod().getId());
        }

        if (assertionResult == null || assertionResult.isEmpty()) {
            // Null and empty results both become Collections.emptyMap(), so callers never see null
            // but get an immutable map.
            return Collections.emptyMap();
        }

        return assertionResult;
    }

    @SuppressWarnings("unchecked")
    public static List<RemoteApplicationInfo> getRemoteApplications(Map chromeSessionInfo) {
        // Returns an empty list when the map is null or applicationMetrics is missing or not a
        // Map.
        if (chromeSessionInfo == null || !chromeSessionInfo.containsKey("applicationMetrics")) {
            return Collections.emptyList();
        }

        Object applicationMetricsObj = chromeSessionInfo.get("applicationMetrics");
        if (!(applicationMetricsObj instanceof Map)) {
            return Collections.emptyList();
        }

        Map<String, Object> applicationMetrics = (Map<String, Object>) applicationMetricsObj;
        Object application = applicationMetrics.get("application");
        List<RemoteApplicationInfo> remoteApps = new ArrayList<>();

        // The "application" value may be a List of entries or one Map; any other type, and any
        // list element that is not a Map, adds nothing.
        if (application instanceof List) {
            List<?> applicationList = (List<?>) application;
            for (Object value : applicationList) {
                if (value instanceof Map) {
                    Map map = (Map) value;
                    Map<String, String> appData = filterStringEntries(map);
                    RemoteApplicationInfo remoteApp = toRemoteApplicationInfo(appData);
                    if (remoteApp != null) {
                        remoteApps.add(remoteApp);
                    }
                }
            }
        } else if (application instanceof Map) {
            Map map = (Map) application;
            Map<String, String> appData = filterStringEntries(map);
            RemoteApplicationInfo remoteApp = toRemoteApplicationInfo(appData);
            if (remoteApp != null) {
                remoteApps.add(remoteApp);
            }
        }
        return remoteApps;
    }

    /**
     * Keeps only entries whose key and value are both Strings, e.g.
     * {"name":"Calc","process_id":42} becomes {"name":"Calc"} because 42 is not a String.
     */
    private static Map<String, String> filterStringEntries(Map map) {
        if (map == null || map.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<>();
        for (Object keyObj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) keyObj;
            Object entryKey = entry.getKey();
            Object entryValue = entry.getValue();
            if (entryKey instanceof String && entryValue instanceof String) {
                result.put((String) entryKey, (String) entryValue);
            }
        }
        return result;
    }

    private static RemoteApplicationInfo toRemoteApplicationInfo(Map<String, String> appData) {
        // An entry left with no string pairs produces no object; one with only unrecognised keys
        // still produces an object with no fields set.
        if (appData == null || appData.isEmpty()) {
            return null;
        }

        RemoteApplicationInfo remoteApplicationInfo = new RemoteApplicationInfo();
        appData.forEach((key, value) -> {
            switch (key) {
            case "application_id":
                remoteApplicationInfo.setRemoteApplicationId(value);
                break;
            case "process_id":
                try {
                    // A process_id that is not a valid long, such as "abc", is logged at debug and
                    // left unset; the other fields are still filled.
                    Long processId = Long.parseLong(value);
                    remoteApplicationInfo.setProcessId(processId);
                } catch (NumberFormatException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot parse process_id: {}", value, e);
                    }
                }
                break;
            case "name":
                remoteApplicationInfo.setName(value);
                break;
            case "status":
                remoteApplicationInfo.setStatus(value);
                break;
            case "description":
                remoteApplicationInfo.setDescription(value);
                break;
            }
        });
        return remoteApplicationInfo;
    }

    /**
     * Results of getAuthState.
     */
    public enum AuthState {
        NOTNEEDED, REQUIRED, DISABLED, EXPIRED, INCOMPLETE, AUTHENTICATED, NOT_EXTENDED, AUTHENTICATION_FAILED; 
        
    }

    /**
     * parseMultiSessionMode picks constants by position, so their order defines the stored mode
     * numbers 0 to 3 and must not change.
     */
    public enum MultiSessionMode {
    	DISABLED, ENABLED_DEFAULT_OFF, ENABLED_DEFAULT_ON, ENABLED_ENFORCED;
    	
    	/* Cached copy of values(), indexed by mode number. */
    	public static final MultiSessionMode[] modes = values();

    }

    /**
     * Same as isAllowedForClientGroups: true when the client's machine groups keep the resource
     * from being offered.
     */
    public static boolean isRestrictedForClientGroups(Map resourceGroupInfo, Set clientMachineGroupSids, boolean defaultResult) {
        // Delegates unchanged, so the clientRestrictions flag and defaultResult behave exactly as
        // in isAllowedForClientGroups.
        return isAllowedForClientGroups(resourceGroupInfo, clientMachineGroupSids, defaultResult);
    }

    /**
     * Same as setUserSidIfMissing.
     */
    public static void setSessionUserSid(RemoteSession session) {
        setUserSidIfMissing(session);
    }

    /**
     * @return whether values sent to the client must be sealed: it negotiated a shared key
     */
    public static boolean isEncryptionRequired(HttpServletRequest req) {
        // Like hasSharedServerSecretKey, creates a session when none exists.
        return hasSharedServerSecretKey(req);
    }

    /**
     * Seals a value for the client with the negotiated key (sealForTransport).
     */
    public static DestroyableString encrypt(HttpServletRequest req, String clearText) {
        // The key spec comes from the session's algoSelected value, as in sealForTransport.
        return sealForTransport(req, clearText);
    }

    /**
     * Same as isEncryptTokenEnabled.
     */
    public static boolean isTokenEncryptionEnabled(HttpServletRequest req) {
        return isEncryptTokenEnabled(req);
    }

    /**
     * @return whether a key to seal protocol tokens with was negotiated
     */
    public static boolean hasTokenEncryptionKey(HttpServletRequest req) {
        // Same test as isEncryptionRequired, so both agree for any request.
        return hasSharedServerSecretKey(req);
    }

    /**
     * Seals a protocol token for the client (sealForTransport).
     */
    public static DestroyableString encryptToken(HttpServletRequest req, String token) {
        // Sealed exactly like any other value, with the same server-side key and identifier.
        return sealForTransport(req, token);
    }

    /**
     * @return the applications of a session's statistics (getRemoteApplications)
     */
    public static List<RemoteApplicationInfo> toApplicationStatisticsList(Map statistics) {
        // An empty list, never null, when the statistics lack application metrics.
        return getRemoteApplications(statistics);
    }

    /**
     * Remembers the session id of a session the broker invalidated, so a later request that still
     * presents it is recognised as coming from an ended session.
     *
     * @param durationMs how long it is remembered; negative for a day
     */
    public static void recordSessionInvalidation(HttpServletRequest request, int durationMs) {
        // Prefers the session id the container read from the request and falls back to the
        // JSESSIONID cookie.
        String sessionId = request.getRequestedSessionId();
        Cookie[] cookies = request.getCookies();
        if (sessionId == null && cookies != null) {
            for (Cookie c : cookies) {
                if ("JSESSIONID".equals(c.getName())) {
                    // The loop does not stop at a match, so with several JSESSIONID cookies the
                    // last one wins, unlike getAuthState which takes the first.
                    sessionId = c.getValue();
                }
            }
        }
        // Nothing is recorded when neither source yields an id.
        if (sessionId != null) {
            StaleSessionTracker.getStaleSessionTrackerInstance().recordSession(sessionId, durationMs);
        }
    }
}
