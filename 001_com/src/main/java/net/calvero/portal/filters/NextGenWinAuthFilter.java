/*
 * Authenticates a user against Active Directory with a Windows username, password and domain taken
 * from a servlet request, and runs a password-change flow for expired passwords that spans two
 * requests through session attributes. authenticate either changes the expired password named in
 * the session and then logs on with the new one, or reads the normal form and resolves the
 * placeholder domain; both paths end in doLoginAttempt. doLoginAttempt checks the user against the
 * session, calls authenticateUser, and on failure maps the exception to a message key and an event
 * type through handleWinAuthFailure or handleNoTrustFailure. Those handlers set the expired flags
 * that the next request picks up. A map from DNS suffix to NetBIOS name, rebuilt whenever
 * refreshDomains runs, is shared by resolveDomain and authenticateUser.
 */
package net.calvero.portal.filters;

import com.jaldetro.directory.model.AdDomain;
import com.solbevo.vdi.adamwrapper.ad.AdAdapter;
import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.adamwrapper.ad.DomainChangeListener;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.adamwrapper.ad.LdapAdDomainConfig;
import com.solbevo.vdi.adamwrapper.ad.NoTrustAuthException;
import com.solbevo.vdi.adamwrapper.ad.NoTrustPasswordChangeException;
import com.solbevo.vdi.adamwrapper.ad.WinAuthAdAdapter;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FatalAuthException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.WinAuthChangePasswordException;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;

/**
 * 
 * Filter to authenticate users against Active Directory with a Windows username and password
 *
 */
public class NextGenWinAuthFilter extends CalveroAuthFilter implements DomainChangeListener {
    private static final Logger logger = Logger.getLogger(NextGenWinAuthFilter.class);
    /**
     * Maps a lower-cased DNS suffix to a NetBIOS domain name. refreshDomains replaces the whole
     * map and never changes it in place, and the field is volatile, so a request thread sees
     * either the old complete map or the new one. It stays null unless init found the feature
     * enabled.
     */
    private volatile Map netbiosNameByDnsSuffix;

    /**
     * Called to initialise the filter. Called once per filter.
     * @param filterConfig Configuration settings for the filter.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        // Must run first, because refreshDomains reaches the servlet context through
        // super.filterConfig.
        super.init(filterConfig);
        // When the feature is disabled, no listener is registered and the domain map and context
        // attributes are never built.
        if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            // Builds the map before any listener is registered, so requests have domains from the
            // start.
            refreshDomains();
            // Each of the three sources below calls back into domainChanged, and every callback
            // causes a full rebuild.
            LdapAdDomainConfig.getInstance().setNoTrustDomainChangeListener(this);
            WinAuthAdAdapter.getInstance().addCsDomainChangeListener("NextGenWinAuthFilter", this);
            CommonConfiguration.getCommonConfiguration().setDomainChangeListener(this);
        }
    }

    /**
     * Called when a new domain is added or deleted.
     */
    @Override
    public void domainChanged() {
        // Rebuilds everything from scratch; there is no incremental add or remove.
        refreshDomains();
    }

    private void refreshDomains() {
        // Both collections are filled in order, unfiltered domains first, so a persisted domain
        // with the same DNS suffix overwrites the earlier NetBIOS name, and the set drops names
        // that appear in both sources.
        Map namesByKnownDnsSuffix = new HashMap();
        Set allDomainNames = new HashSet();
        addUnfilteredNetbiosDomains(namesByKnownDnsSuffix, allDomainNames);
        addPersistedDomains(namesByKnownDnsSuffix, allDomainNames);
        ServletContext ctx = super.filterConfig.getServletContext();
        // Publishes the ordered names on the servlet context, which every request shares.
        ctx.setAttribute("domains", orderDomains(allDomainNames));
        
        // resolveDomain compares the incoming domain case-insensitively against this same
        // placeholder.
        ctx.setAttribute("identifiableDummyDomain", "*DefaultDomain*");
        // Assigned last, so the map is swapped in only once it is fully built.
        netbiosNameByDnsSuffix = namesByKnownDnsSuffix;
    }

    private static void addUnfilteredNetbiosDomains(Map namesByKnownDnsSuffix, Set allDomainNames) {
        // Keys are NetBIOS names and values are DNS names; for example "CORP" ->
        // "Corp.Example.com" is stored as "corp.example.com" -> "CORP".
        Map m = WinAuthAdAdapter.getInstance().getUnfilteredNetbiosToDnsMap();
        Iterator iter = m.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            // Lower-casing the key is what allows authenticateUser to find it with
            // domain.toLowerCase().
            namesByKnownDnsSuffix.put(((String)e.getValue()).toLowerCase(), (String)e.getKey());
            allDomainNames.add((String)e.getKey());
        }
    }

    private static void addPersistedDomains(Map namesByKnownDnsSuffix, Set allDomainNames) {
        LdapAdDomainConfig conf = LdapAdDomainConfig.getInstance();
        List<String> domainNames = conf.getPersistedDomains();
        for (String domainName: domainNames) {
            try {
                // A null domain is skipped with no log entry; an exception for one domain is
                // logged and the loop goes on, so one bad entry does not drop the others.
                AdDomain d = conf.getDomain(domainName);
                if (d != null) {
                    namesByKnownDnsSuffix.put(d.getSuffix().toLowerCase(), domainName);
                    allDomainNames.add(domainName);
                }
            } catch (Exception e) {
                NextGenWinAuthFilter.logger.error("Failed to update no-trust domain : {}. Error : {}", new Object[]{domainName, e.getMessage()});
            }
        }
    }

    /**
     * @return the auth type of this filter, for callers without an instance
     */
    public static String getWinAuthType() {
        // Same literal as getAuthType, which getRequestedAuthType uses to build the
        // "authType-windows-password" parameter name.
        return "windows-password";
    }

    public static String initServerRdn() {
        return "windows-password";
    }

    /**
     * Get the authentication method that this filter & 'strategy' implement
     * @return The authentication method
     */
    @Override
    public String getAuthType() {
        return "windows-password";
    }

    /**
     * Get the SSO credential family that this filter & 'strategy' implement
     * @return The SSO credential family
     */
    @Override
    public SsoCredentialFamily getSsoFamily() {
        return SsoCredentialFamily.AD_PASSWORD;
    }

    /**
     * Extract username and password from request and perform authentication against windows service
     * @param request The request to authenticate
     */
    @Override
    public final void authenticate(HttpServletRequest request) {
        // Every Throwable is caught and rethrown through sneakyThrow, so checked exceptions such
        // as FatalAuthException reach the caller even though the method declares none.
        try {
            final String authType = getRequestedAuthType(request);
            // Null means neither auth-type flag in the request is "true"; the filter then leaves
            // the request untouched.
            if (authType == null) {
                return;
            }
            logger.debug("Attempting authentication against AD");
            // The session is created if absent, because the expired-password state lives in it
            // across requests.
            HttpSession ctx = request.getSession(true);

            // Were we previously trying to change a user's password, but it expired?
            String pwdExpUser = (String) ctx.getAttribute("pae.password.expired");
            // Set by a failure handler on an earlier request; when present, this request is a
            // password-change submission rather than a normal logon.
            if (pwdExpUser != null) {
                // Yup. Is this a cancel request?
                Object cancel = getHyphenatedParameter(request, authType, "Cancel");
                // Cancel clears the user flag and restores the PAE context that was saved under
                // "change.password.paeCtx".
                if (cancel != null) {
                    // Reset our "expired" flags, reset the context and bomb out
                    ctx.removeAttribute("pae.password.expired");
                    ctx.setAttribute("paeCtx", ctx.getAttribute("change.password.paeCtx"));
                    ctx.removeAttribute("change.password.paeCtx");
                    return;
                }

                // Otherwise it's an attempt to change the password of the expired user...
                DestroyableString oldPwd = Utils.getDecryptedParameter(request, authType, "oldPassword");
                DestroyableString newPwd1 = Utils.getDecryptedParameter(request, authType, "newPassword1"); 
                DestroyableString newPwd2 = Utils.getDecryptedParameter(request, authType, "newPassword2");

                // Every missing name is listed; for example, if only newPassword2 is absent the
                // message is "Missing parameter(s): newPassword2". A missing field is fatal, but a
                // mismatch below only produces a message.
                if (oldPwd == null || newPwd1 == null || newPwd2 == null) {
                    StringBuilder sb = new StringBuilder("Missing parameter(s):");
                    if (oldPwd == null) sb.append(" oldPassword");
                    if (newPwd1 == null) sb.append(" newPassword1");
                    if (newPwd2 == null) sb.append(" newPassword2");
                    throw new FatalAuthException(sb.toString(),
                            "filters.auth.win.pass.missing.param");
                }

                // Check the new passwords match
                if (!Arrays.equals(newPwd2.getBytes(), newPwd1.getBytes())) {
                    // Returns with the expired flags still set, so the change form can be
                    // submitted again.
                    request.setAttribute("messageKey", "filters.auth.win.pass.notidentical");
                    return;
                }

                // Domain should have been recorded for display on the pwd change form...
                String pwdExpDomain = (String) ctx.getAttribute("pae.password.expired.domain");
                
                try {
                    // User and domain come from the session attributes that the failure handler
                    // stored, not from this request's parameters.
                    AdAdapter adAdapter = AdAdapter.getAdAdapterByUpnOrDomain(pwdExpUser, pwdExpDomain);
                    
                    // The change itself checks the old password; each failure kind is mapped by
                    // one of the catch blocks below.
                    adAdapter.changeExpiredPassword(pwdExpDomain, pwdExpUser, oldPwd, newPwd1);
                    // Builds the name for the event; for example domain "CORP" and user "jdoe"
                    // give "CORP\jdoe".
                    String qualifiedName = String.join("\\", pwdExpDomain, pwdExpUser);
                    SessionEventLogger sessionEventLogger = new SessionEventLogger();
                    sessionEventLogger.logRequestUser(request, qualifiedName);
                    sessionEventLogger.createAndSend(EventType.BROKER_USERCHANGEDPASSWORD);
                    // Un-flag the "expired" status
                    ctx.removeAttribute("pae.password.expired");
                    // The flags are cleared only after a successful change; every catch block
                    // returns with them kept, so the user stays in the change flow.
                    ctx.removeAttribute("pae.password.expired.domain");
                } catch (WinAuthChangePasswordException e) {
                    // The code is logged in hex; for example -2147022651 prints as "800708c5".
                    logger.error("Failed to change password for " + pwdExpUser + ": " + Integer.toHexString(e.getErrorCode()));
                    logger.trace("Failed to change password", e);
                    String messageKey = null, message = null;
                    // Some cases append the hex code to the key; the policy case with no
                    // configured message yields "filters.auth.win.pass.changefailed.800708c5", and
                    // any code not listed gets the plain key.
                    switch (e.getErrorCode()) {
                    case -2147024891 /* 0x80070005, access denied */:
                        logger.error(pwdExpUser + " does not have permission to change their password");
                        messageKey = "filters.auth.win.pass.cannot.change";
                        break;
                    case -2147022651 /* 0x800708C5, password policy not met */:
                        // A configured policy message takes precedence and leaves messageKey null.
                        String apolegmMessage = CommonConfiguration.getCommonConfiguration().getPasswordPolicyErrorMessage();
                        if (apolegmMessage == null) {
                            messageKey = "filters.auth.win.pass.changefailed."+Integer.toHexString(e.getErrorCode());
                        } else {
                            message = apolegmMessage;
                        }
                        break;
                    case -2147016657 /* 0x8007202F, constraint violation */:
                        messageKey = "filters.auth.win.pass.changefailed."+Integer.toHexString(e.getErrorCode());
                        break;
                    default:
                        messageKey = "filters.auth.win.pass.changefailed";
                    }
                    
                    // Setting a request attribute to null removes it, so only the attribute that
                    // has a value is present afterwards.
                    request.setAttribute("message", message);
                    request.setAttribute("messageKey", messageKey);
                    return;
                    
                } catch (WinAuthCodifiedException e) {
                    // Here 1326 means the old password was wrong. Other codes go through
                    // handleWinAuthFailure, which reads username and domain from the request
                    // parameters rather than from the session.
                    if (e.getCode() == 1326) {
                        logger.error("Incorrect old password for " + pwdExpUser);
                        logger.trace("Incorrect old password", e );
                        request.setAttribute("messageKey", "filters.auth.win.pass.changefailed.badold");
                    } else {
                        handleWinAuthFailure(e, request);
                    }
                    return;
                    
                } catch (NoTrustPasswordChangeException e) {
                    logger.error("NoTrustPasswordChangeException while changing password for " + pwdExpUser + ": " + e.getMessage());
                    logger.trace("NoTrustPasswordChangeException while changing password", e);
                    // A preauth error means a bad old password, and a soft error means the new
                    // password was rejected; anything else gets the generic change-failed key.
                    if (e.isPreauthError()) {
                        logger.error("Incorrect old password for " + pwdExpUser);
                        request.setAttribute("messageKey", "filters.auth.win.pass.changefailed.badold");
                    } else if (e.isSoftError()) {
                        logger.error("New password not accepted for " + pwdExpUser);
                        request.setAttribute("messageKey", "filters.auth.nextgenwin.pass.changefailed.cantsetnewpass");
                    } else {
                        request.setAttribute("messageKey", "filters.auth.win.pass.changefailed");
                    }
                    return;
                    
                } catch (NoTrustAuthException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("NoTrustAuthException while changing password for " + pwdExpUser + ": " + e.getMessage());
                    }
                    // Only a bad password is treated as a wrong old password; other failure types
                    // are mapped as they are for a normal logon.
                    if (e.getFailureType() == NoTrustAuthException.NoTrustAuthFailureType.BAD_USER_PASSWORD) {
                        logger.error("Incorrect old password for " + pwdExpUser);
                        logger.trace("Incorrect old password", e);
                        request.setAttribute("messageKey", "filters.auth.win.pass.changefailed.badold");
                        
                    } else {
                        handleNoTrustFailure(e, request);
                    }
                    return;
                    
                } catch (Exception e2) {
                    // Any other failure is logged with its stack and reported with the generic
                    // key; the flags stay set.
                    logger.error("Password change for " + pwdExpUser + " failed in unexpected way: " + e2, e2);
                    request.setAttribute("messageKey", "filters.auth.win.pass.changefailed");
                    return;
                }
                
                // The default of 0 means no delay; for example a value of 2000 sleeps two seconds
                // before logging on with the new password.
                long waitMS = CommonConfiguration.getCommonConfiguration().getLongNvp("cs-delaybetweenpwdchangeandlogon", 0L);
                if (waitMS != 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Delaying " + waitMS + " milliseconds between password change and logon");
                    }
                    try {
                        // An interrupt only ends the wait early; it is logged at debug and the
                        // logon still proceeds.
                        Thread.sleep(waitMS);
                    } catch (InterruptedException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Interrupted whilst delaying: " + e.getMessage());
                        }
                    }
                }

                
                // Start normal authentication...
                doLoginAttempt(request, pwdExpUser, newPwd1, pwdExpDomain);
                // Set JSP to forward to on success:
                ctx.setAttribute("messageJsp", "passwordChanged.jsp");
                // Returning here stops the change flow from falling through to the normal username
                // and password parameters.
                return;
            }
            
            // The username may be null; doLoginAttempt then does nothing, with no message, event
            // or delay.
            String username = getHyphenatedParameter(request, authType, "username");
            DestroyableString password = Utils.getDecryptedParameter(request, authType, "password");
            if (password == null) {
                throw new FatalAuthException("Missing parameter(s): password",
                        "filters.auth.win.pass.missing.param");
            }

            // With end-to-end encryption enforced, the raw parameter must carry the tag that
            // SecurityManagerUtil.isTagged checks; the decrypted value read above cannot show
            // this.
            if (CommonConfiguration.getCommonConfiguration().getEnforceE2EEncryption() && !SecurityManagerUtil.isTagged(getHyphenatedParameter(request, authType, "password"))) {
                throw new FatalAuthException("Password encryption required: Incompatible security settings",
                        "xml.security.configuration.incompatible");
            }

            String domain = getHyphenatedParameter(request, authType, "domain");
            // Only the placeholder domain is replaced; a real name or null passes through
            // unchanged.
            domain = resolveDomain(username, domain);
            doLoginAttempt(request, username, password, domain);
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Turns the placeholder into a real domain. A UPN gives null, so authentication goes by UPN; a
     * single known domain is used when the configuration does not ask for null; anything else
     * throws. For example, with the map {"corp.example.com" -> "CORP"}, username "jdoe" and domain
     * "*defaultdomain*", the result is "CORP", while with two known domains it throws.
     */
    private String resolveDomain(String username, String domain) throws FatalAuthException {
        // Deal with domain which should already have been set:
        if ("*DefaultDomain*".equalsIgnoreCase(domain)) {
            if (AdminUtils.isAUpn(username)) {
                domain = null;
            } else if (netbiosNameByDnsSuffix.size() == 1 &&
                    !CommonConfiguration.getCommonConfiguration().getReplaceDummyDomainWithNull()) {
                // A size of exactly 1 guarantees the iterator yields one value.
                domain = (String)netbiosNameByDnsSuffix.values().iterator().next();
            } else {
                throw new FatalAuthException("Domain missing or invalid", "filters.auth.win.pass.invalid.domain");
            }
        }
        return domain;
    }

    private static boolean getSessionCapId(HttpSession ctx) {
        // True only when the session attribute "ignoreDomainCheck" equals "true", ignoring case;
        // doLoginAttempt uses it to accept a null domain.
        return "true".equalsIgnoreCase((String)ctx.getAttribute("ignoreDomainCheck"));
    }

    private void doLoginAttempt(HttpServletRequest request, String username, DestroyableString password, String domain) {
        HttpSession ctx = request.getSession(true);
        // Tags log lines for this attempt with the truncated user name; the finally block pops it
        // on every exit path.
        NDC.push(Truncate.truncateUserName(username));

        try {
            // Nothing is attempted for a null username.
            if (username != null) {
                // Starting time for the failure delay, so the time already spent authenticating is
                // passed on below.
                final long start = TimeUtil.getElapsedTimeMillis();
                // Stays the general event for a user mismatch, a WinAuthException and any other
                // Exception, because only the two mapped handlers return a specific event.
                EventType eventType = EventType.BROKER_USER_AUTHFAILED_GENERAL;
                // Only the two mapped exception types can turn the delay on; all other failures
                // take the stopAuthChain path below.
                boolean delay = false;
                PAEContext paeContext = null;
                try {
                    // Authentication runs only when the username matches the session's shared user
                    // and the domain matches too, or the domain is null and the domain check is
                    // waived. Otherwise only a message is set, paeContext stays null, and the
                    // attempt is logged as a general failure.
                    if(!(isSharedUidMatch(username, ctx) && (
                            isSharedDomainMatch(domain, ctx) || 
                                ((domain == null) && getSessionCapId(ctx))))) {
                        request.setAttribute("messageKey", "filters.auth.win.usernames.dontmatch");
                    } else {
                        logger.trace("doLoginAttempt: before authenticateUser");
                        paeContext = authenticateUser(domain, username, password, ctx);
                        username = paeContext.getUser();
                        domain = paeContext.getDomain();
                        logger.trace("doLoginAttempt: after authenticateUser");
                    }
                } catch (WinAuthCodifiedException e) {
                    if(logger.isDebugEnabled()) logger.debug("WinAuthCodifiedException: " + e.getLocalizedMessage());
                    // No failure delay when the password must change or has expired
                    delay = e.getCode() != 1907 && e.getCode() != 1330;
                    eventType = handleWinAuthFailure(e, request);
                } catch (WinAuthException e1) {
                    logger.error("WinAuth authentication failed", e1);
                    request.setAttribute("messageKey", "filters.auth.win.authfailed");
                } catch (NoTrustAuthException e1) {
                    if(logger.isDebugEnabled()) logger.debug("NoTrustAuthException: " + e1.getMessage());
                    // No failure delay when the password must change or has expired
                    delay = e1.getFailureType() != NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_MUST_CHANGE
                            && e1.getFailureType() != NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_EXPIRED;
                    eventType = handleNoTrustFailure(e1, request);
                } catch (Exception e1) {
                    logger.error("WinAuth authentication failed", e1);
                    request.setAttribute("messageKey", "filters.auth.win.authfailed");
                }
                // On success, the context is bound to the request and the auth type is recorded in
                // the session.
                if (paeContext != null) {
                    paeContext.bindToRequest(request);
                    markAuthTypeUsed(ctx);
                } else {
                	// Built from the domain and user as they stand on failure; the domain may be
                	// null for UPN logons.
                	String identity = AdminUtils.getUserIdentity(domain,username);
                    String truncatedIdentity = Truncate.truncateUserName(identity);
                    logger.info("User " + truncatedIdentity + " has failed to authenticate to VDM");
                    SessionEventLogger sessionEventLogger = new SessionEventLogger();
                    sessionEventLogger.logRequestUser(request, truncatedIdentity);
                    sessionEventLogger.createAndSend(eventType);

                    if (delay) {
                        // A missing fail count counts as 0; the count and the elapsed milliseconds
                        // are passed to the shared failure-delay helper.
                        Integer failedCount = (Integer)getAuthAttribute(ctx, "failcount");
                        int count = (failedCount == null) ? 0 : failedCount.intValue();
                        Utils.sleepForLogonFailureDelay(count , TimeUtil.getPrecisionDuration(start, TimeUtil.Units.MILLISECONDS));
                        failAuthentication(request);
                    } else {
                        // Password-must-change, password-expired and unmapped failures stop the
                        // chain here instead of failing authentication.
                        stopAuthChain(request);
                    }
                }
            }
        } finally {
            NDC.pop();
        }
    }

    /**
     * Maps a no-trust failure to a message key and event type. It reads username and domain again
     * from the request parameters, not from doLoginAttempt's arguments. If the domain cannot be
     * resolved, that error's message key replaces the mapping and the general event is returned.
     */
    private EventType handleNoTrustFailure(NoTrustAuthException e, HttpServletRequest request) {
        HttpSession ctx = request.getSession(true);
        final String authType = getRequestedAuthType(request);
        String username = getHyphenatedParameter(request, authType, "username");
        String domain = getHyphenatedParameter(request, authType, "domain");
        try {
            domain = resolveDomain(username, domain);
        } catch (FatalAuthException fe) {
            logger.error("Error in retrieving domain {}", new Object[]{domain, fe});
            request.setAttribute("messageKey", fe.getUserMsgKey());
            return EventType.BROKER_USER_AUTHFAILED_GENERAL;
        }

        switch (e.getFailureType()) {
        case PASSWORD_MUST_CHANGE:
            // When this request attribute is present, only the message is set and no expired flags
            // are stored, so no change flow starts.
            if (request.getAttribute("force.login.on.password.expired") != null) {
                request.setAttribute("messageKey", "filters.auth.win.pass.mustchange.force.login");
            } else {
                // password must change
                request.setAttribute("messageKey", "filters.auth.win.error.pass.mustchange");
                ctx.setAttribute("pae.password.expired", username);
                ctx.setAttribute("pae.password.expired.domain", domain);
            }
            // Called in both password cases, whichever branch was taken.
            setKeepSessionId(request);
            return EventType.BROKER_USER_AUTHFAILED_PASSWORD_MUST_CHANGE;
            
        case PASSWORD_EXPIRED:
            if (request.getAttribute("force.login.on.password.expired") != null) {
                // password expired and forcing a login attempt
                request.setAttribute("messageKey", "filters.auth.win.pass.expired.force.login");
            } else {
                // password expired
                request.setAttribute("messageKey", "filters.auth.win.pass.expired");
                ctx.setAttribute("pae.password.expired", username);
                ctx.setAttribute("pae.password.expired.domain", domain);
            }
            setKeepSessionId(request);
            return EventType.BROKER_USER_AUTHFAILED_PASSWORD_EXPIRED;

        case BAD_USER_PASSWORD:
            request.setAttribute("messageKey", "filters.auth.win.error.bad.username.password");
            return EventType.BROKER_USER_AUTHFAILED_BAD_USER_PASSWORD;

        case ACCOUNT_DISABLED:
            request.setAttribute("messageKey", "filters.auth.win.error.account.disabled");
            return EventType.BROKER_USER_AUTHFAILED_ACCOUNT_DISABLED;

        // Covers every failure type not listed above.
        default:
            logger.error("NoTrust general authentication failure " + e.getMessage());
            logger.debug("NoTrust authentication failed", e);
            request.setAttribute("messageKey", "filters.auth.win.authfailed");
            return EventType.BROKER_USER_AUTHFAILED_GENERAL;
        }
    }

    /**
     * Maps a numeric Windows error code to a message key and event type the same way, covering
     * more codes; username and domain also come from the request parameters.
     */
    private EventType handleWinAuthFailure(WinAuthCodifiedException e, HttpServletRequest request) {
        HttpSession ctx = request.getSession(true);
        final String authType = getRequestedAuthType(request);
        String username = getHyphenatedParameter(request, authType, "username");
        String domain = getHyphenatedParameter(request, authType, "domain");
        try {
            domain = resolveDomain(username, domain);
        } catch (FatalAuthException fe) {
            logger.error("Error in retrieving domain {}", new Object[]{domain, fe});
            request.setAttribute("messageKey", fe.getUserMsgKey());
            return EventType.BROKER_USER_AUTHFAILED_GENERAL;
        }
        switch (e.getCode()) {
        case 1907 /* ERROR_PASSWORD_MUST_CHANGE */:
            // As in the no-trust handler, forcing login sets only a message and skips the session
            // flags.
            if (request.getAttribute("force.login.on.password.expired") != null) {
                request.setAttribute("messageKey", "filters.auth.win.pass.mustchange.force.login");
            } else {
                // password must change
                request.setAttribute("messageKey", "filters.auth.win.error.pass.mustchange");
                ctx.setAttribute("pae.password.expired", username);
                ctx.setAttribute("pae.password.expired.domain", domain);
            }
            setKeepSessionId(request);
            return EventType.BROKER_USER_AUTHFAILED_PASSWORD_MUST_CHANGE;
            
        case 1330 /* ERROR_PASSWORD_EXPIRED */:
            if (request.getAttribute("force.login.on.password.expired") != null) {
                // password expired and forcing a login attempt
                request.setAttribute("messageKey", "filters.auth.win.pass.expired.force.login");
            } else {
                // password expired
                request.setAttribute("messageKey", "filters.auth.win.pass.expired");
                ctx.setAttribute("pae.password.expired", username);
                ctx.setAttribute("pae.password.expired.domain", domain);
            }
            setKeepSessionId(request);
            return EventType.BROKER_USER_AUTHFAILED_PASSWORD_EXPIRED;

        case 1326 /* ERROR_LOGON_FAILURE */:
            request.setAttribute("messageKey", "filters.auth.win.error.bad.username.password");
            return EventType.BROKER_USER_AUTHFAILED_BAD_USER_PASSWORD;

        case 1331 /* ERROR_ACCOUNT_DISABLED */:
            request.setAttribute("messageKey", "filters.auth.win.error.account.disabled");
            return EventType.BROKER_USER_AUTHFAILED_ACCOUNT_DISABLED;

        case 1909 /* ERROR_ACCOUNT_LOCKED_OUT */:
            request.setAttribute("messageKey", "filters.auth.win.error.lockedout");
            return EventType.BROKER_USER_AUTHFAILED_ACCOUNT_LOCKED_OUT;

        case 1793 /* ERROR_ACCOUNT_EXPIRED */:
            request.setAttribute("messageKey", "filters.auth.win.error.account.expired");
            return EventType.BROKER_USER_AUTHFAILED_ACCOUNT_EXPIRED;

        case 1327 /* ERROR_ACCOUNT_RESTRICTION */:
            request.setAttribute("messageKey", "filters.auth.win.error.account.restriction");
            return EventType.BROKER_USER_AUTHFAILED_ACCOUNT_RESTRICTION;

        case 1328 /* ERROR_INVALID_LOGON_HOURS */:
            request.setAttribute("messageKey", "filters.auth.win.error.time.restriction");
            return EventType.BROKER_USER_AUTHFAILED_TIME_RESTRICTION;

        case 1311 /* ERROR_NO_LOGON_SERVERS */:
            request.setAttribute("messageKey", "filters.auth.win.error.noservers");
            return EventType.BROKER_USER_AUTHFAILED_NO_LOGON_SERVERS;

        // -1 gets its own general-failure key; every other code not listed falls to the default
        // key.
        case -1:
            logger.error("Windows general authentication failure " + e.getMessage());
            logger.debug("WinAuth authentication failed", e);
            request.setAttribute("messageKey", "filters.auth.win.general.failure");
            return EventType.BROKER_USER_AUTHFAILED_GENERAL;

        default:
            logger.error("Windows general authentication failure " + e.getMessage());
            logger.debug("WinAuth authentication failed", e);
            request.setAttribute("messageKey", "filters.auth.win.authfailed");
            return EventType.BROKER_USER_AUTHFAILED_GENERAL;
        }
    }

    /**
     * Verifies the credentials and returns the PAE context to bind. If the session already has
     * one, only its password and state are refreshed; otherwise a new context is filled from the
     * AD result.
     */
    private PAEContext authenticateUser(String domain, String username, DestroyableString password, HttpSession ctx)
    throws Exception {

        if (username == null || password == null) {
            throw new Exception("Illegal/missing user name or password");
        }

        // Used only in the debug messages; authentication itself uses the original username.
        String legacyUsername = Utility.getLegacyUsername(username);
        
        if(logger.isDebugEnabled()) {
            if (domain == null || AdminUtils.isAUpn(legacyUsername)) {
                logger.debug("Attempting to authenticate user with UPN '" + Truncate.truncateUserName(legacyUsername) + "'");
            } else {
                logger.debug("Attempting to authenticate user '" + Truncate.truncateUserName(legacyUsername) + 
                    "' in domain '" + domain + "'");
            }
        }
        // Any exception from this call reaches doLoginAttempt's catch blocks; it happens before
        // the try, so a failure here leaves nothing to release.
        AdUserAuthInfo userInfo = AdUserAuthInfo.authenticate(domain, username, password);
        try {

            // An existing session context means the user is re-verifying, so user, domain and SIDs
            // are kept and only the password is replaced.
            PAEContext paeContext = PAEContext.getFromSession(ctx);
            if (paeContext != null) {
                // Just verified user's password in an existing session, so just update the password:
                logger.trace("authenticateUser: only setting encPassword for existing user context (PAEContext)");
                paeContext.clearState();
                paeContext.setEncPassword(password.getCipherString());
                return paeContext;

            } else {
                // no user context in the session yet

                // New PAEContext, filling in the domain etc:
                paeContext = new PAEContext(userInfo.getUserName());
                // Replaces the argument with the domain AD reports, which may be a DNS name.
                domain = userInfo.getUserDomain();

                // OK. Do we have a UPN that we can log with?
                String upn = userInfo.getUpn();
                if (upn != null) {
                    paeContext.setLoginUpn(upn);
                }

                paeContext.setResolvedUpn(userInfo.getResolvedUpn());
                logger.trace("authenticateUser: before getUserSIDs");
                paeContext.setUsersSIDs(userInfo.getUserSids());
                paeContext.setUserSID(userInfo.getUserSid());
                // For example "Corp.Example.COM" is looked up as "corp.example.com" and becomes
                // "CORP"; an unknown suffix keeps the reported domain as it is.
                String netbios = (String)netbiosNameByDnsSuffix.get(domain.toLowerCase());
                if (netbios == null) {
                    netbios = domain;
                }
                paeContext.setDomain(netbios);
                paeContext.setEncPassword(password.getCipherString());
            }
            // Reached only for a new context, because the existing-context branch returns earlier.
            userInfo.requestFspUpdate();
            return paeContext;
        } finally {
            // Runs on every path after a successful authenticate call, including the early return.
            userInfo.release();
        }
    }

    @Override
    public final String getRequestedAuthType(HttpServletRequest request) {
        // Checks the normal form flag first, so if both flags are "true" the normal auth type
        // wins.
        if("true".equalsIgnoreCase(request.getParameter("authType-" + getAuthType()))) {
            return getAuthType();
        }
        
        if("true".equalsIgnoreCase(request.getParameter("authType-windows-password-expired"))) {
            return "windows-password-expired";
        }
        
        return null;
    }

    @Override
    final protected boolean isSsoContinuationRequired(HttpServletRequest request) {
        // Both this and shouldAuthenticate depend only on the feature flag, not on the request.
        return HorizonAdServiceClient.getInstance().isFeatureEnabled();
    }

    @Override
    protected final boolean shouldAuthenticate(HttpServletRequest request) {
        return HorizonAdServiceClient.getInstance().isFeatureEnabled();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so this unchecked cast lets a
        // checked exception leave without being declared; the original object is thrown unchanged.
        throw (T) thrown;
    }
}
