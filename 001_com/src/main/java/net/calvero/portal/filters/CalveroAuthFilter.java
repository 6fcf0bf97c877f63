package net.calvero.portal.filters;

import com.solbevo.vdi.adamwrapper.ad.AdAdapter;
import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.adamwrapper.ad.NoTrustAdAdapter;
import com.solbevo.vdi.adamwrapper.ad.WinAuthAdAdapter;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FatalAuthException;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.filters.SamlAuthRequiredException;
import com.solbevo.vdi.broker.filters.UnauthenticatedAccessUtils;
import com.solbevo.vdi.broker.filters.exceptions.AuthenticationException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ob.broker.BrokerHandle;
import com.solbevo.vdi.ob.broker.BrokerService;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.AuthenticationTimingProfiler;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPUrl;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for authentication filters. Implements the common filter flow so that derived
 * classes only have to implement the specifics of their scheme.
 */
public abstract class CalveroAuthFilter implements Filter, IReconfigureNotification {
    /**
     * The session attribute name of the set of auth types that have been fully applied
     * (e.g. correctly authenticated by a {@link CalveroAuthFilter})
     */
    public static final String usedAuthTypesKey = CalveroAuthFilter.class.getName()+".usedAuthTypesSet";
    public static final String ignoredAuthTypesKey = CalveroAuthFilter.class.getName()+".ignoredAuthTypesSet";
    protected static final String usedSsoFamilyKey = CalveroAuthFilter.class.getName()+".usedSsoFamily";
    static final String readyForAuthorizationKey = CalveroAuthFilter.class.getName()+".readyForAuthorization";

    // if you have a fully usable HttpSession ID that you'd like to use
    // for the duration of the request, set this attribute on
    // said request - *before* the doFilter() will be invoked.
    public static final String mustKeepSessionIdKey = CalveroAuthFilter.class.getName() + ".mustKeepSessionId";
      
    private static Logger LOG = Logger.getLogger(CalveroAuthFilter.class);
    
    protected static final Logger auditLogger = Logger.getLogger("broker.Audit");    
    
    protected static final LdapContextManager ldapContextManager = LdapContextManager.getInstance();
    
    protected FilterConfig filterConfig = null;
    protected boolean sharedUidEnabled = false;
    // server's RDN, available to implementors through getServerRdn()
    // <br/>
    // this object is initialized by calling initServerRdn();
    // which happens in init(FilterConfig)
    private static String serverRdn = null;

    private final String loginFormPage = "login_" + getAuthType() + ".jsp";
    
    public void init(final FilterConfig config) {
        filterConfig    = config;
        
        TomcatWorkItem.AddClient(this);       
        initServerRdn();
    }

    protected int getMaxAttempts() {
        return CommonConfiguration.getCommonConfiguration().getIntNvp("cs-loginattemptslimit", 3);
    }  
    
    protected String getServerRdn() {
        return serverRdn;
    }

    protected static boolean isMustKeepSessionId(final HttpServletRequest httpRequest) {
        boolean result = false;

        final Object o = httpRequest.getAttribute(mustKeepSessionIdKey); 
        if (o != null) {
            result = ((Boolean)o).booleanValue();
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
	protected static Set orderDomains(final Set domains) { 
    	final List prioritizedClientDomains = CommonConfiguration.getCommonConfiguration().getPrioritizedClientDomains();
    	TreeSet sortedDomains = new TreeSet(domains);
    	if (prioritizedClientDomains != null && !prioritizedClientDomains.isEmpty()) {
    		final Set orderedDomains = new LinkedHashSet();
    		for (final Iterator iter = prioritizedClientDomains.iterator(); iter.hasNext();) {
    			final String domain = (String) iter.next();
    			if (sortedDomains.contains(domain)) {
    				orderedDomains.add(domain);
    			} else {
    				LOG.trace("Unknown priority domain ignored {}",new Object[]{domain});
    			}
    		}
    		orderedDomains.addAll(sortedDomains);
    		LOG.trace("Ordered domains: {}", new Object[]{orderedDomains});
    		return orderedDomains;
    	} else {
    		return sortedDomains;
    	}
    }

    /**
     * Check whether the client announced support for CSRF protection
     * @param session the HTTP session, may be null
     * @return true if supported
     */
    public static boolean hasCsrfProtection(final HttpSession session) {
        boolean result = false;
        if (session != null) {
            Set csrfSet = (HashSet)session.getAttribute(clientSupportedXmlApiFeaturesKey);
            result = (csrfSet != null && csrfSet.contains("csrfProtection"));
        }
        return result;
    }
    
    protected void setKeepSessionId(final HttpServletRequest httpRequest) {
        httpRequest.setAttribute(mustKeepSessionIdKey, Boolean.valueOf(true));
    }
    
    protected final void setAuthAttribute(final HttpSession session, final String key, final Object value) {
        session.setAttribute(getAuthType() + "." + key, value);
    }
    
    public final static String clientHasAuthNamesKey = CalveroAuthFilter.class.getName() + ".clientHasAuthNames"; 
    public static final String clientSupportedXmlApiFeaturesKey = CalveroAuthFilter.class.getName() + ".clientSupportedXmlApiFeatures";
    /** Session attribute of the XML API features the client supports (same as clientSupportedXmlApiFeaturesKey). */
    public static final String CLIENT_SUPPORTED_FEATURES = clientSupportedXmlApiFeaturesKey;
    /** Session attribute of the authentication types the client can perform (same as clientHasAuthNamesKey). */
    public static final String CLIENT_AUTH_NAMES = clientHasAuthNamesKey;

    /**
     * Family of the credential an authentication leaves for single sign-on to the desktop.
     */
    public enum SsoCredentialFamily {
        NONE,
        AD_PASSWORD,
        CERTIFICATE
    }

    /**
     * @return whether the session exists and has not been invalidated
     */
    public static boolean isValidSession(final HttpSession session) {
        if (session == null) {
            return false;
        }
        try {
            session.getCreationTime();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Registers the context with the broker and keeps it in the request's session, as a completed
     * authentication does.
     */
    public static void registerContext(final PAEContext paeCtx, final HttpServletRequest httpRequest) {
        final PAEContext registered = LocalizedMessageSource.getInstance().registerContext(paeCtx);
        (registered != null ? registered : paeCtx).save(httpRequest);
    }

    /**
     * Finds the user having one of the UPNs in the directory and makes the user's context.
     *
     * @return the registered context, or null when no such user was found
     */
    public final PAEContext createContext(final BrokerService brokerService, final Set<String> upns) {
        return findUserByCertOrSamlParams(brokerService, upns, null, null, null);
    }

    
    /**
     * Determine whether this auth type requested by the client or not. True means user
     * explicitly selected this auth type. False means the user explicitly selected some other
     * auth type. Null means it is unclear if the user explicitly selected or not.
     * @param session the HTTP session, may be null
     * @param request the HTTP request
     */
    protected final Boolean isAuthTypeRequested(final HttpSession session, final HttpServletRequest request) {
        final Set clientAuthNames = session != null ? (Set) session.getAttribute(clientHasAuthNamesKey) : null;
        if (clientAuthNames != null) {
            // Modern client does send the available auth types and the user selected one if applicable
            if (clientAuthNames.contains(getAuthType())) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else {
            // Legacy client. Can't be sure that this auth type was requested until we authenticate.
            // If a request param key starts with "authType-" then the user explicitly selected an
            // auth type, but it wasn't this one, so return false.  If no param starts with
            // "authType-" then it's possible that this authentication may match what was requested
            // or may not, so return null.
            if (getRequestedAuthType(request) != null) {
                return Boolean.TRUE;
            } else if (hasAuthTypeParameter(request)) {
                return Boolean.FALSE;
            } else {
                return null;
            }
        }
    }
    
    protected final Object getAuthAttribute(final HttpSession session, final String key) {
        return session.getAttribute(getAuthType() + "." + key);
    }

    protected final void removeAuthAttribute(final HttpSession session, final String key) {
        session.removeAttribute(getAuthType() + "." + key);
    }
    
    private synchronized void initServerRdn() {
        if (serverRdn == null) {
            serverRdn = Util.determineServerRdn();
            LOG.debug("This server's RDN: " + serverRdn);
        }
    }    
    
    public void destroy() {
        TomcatWorkItem.RemoveClient(this);        
    }

    /**
     * Get the auth type for this filter, used to identify this auth type to other classes.
     * 
     * @return Auth type
     */
    public abstract String getAuthType();
    
    /**
     * Get the type of SSO credential used by a particular authentication filter. Compared with
     * the family used for the initial authentication when deciding whether an SSO continuation
     * applies.
     * 
     * @return SSO credential type
     */
    public SsoCredentialFamily getSsoFamily() {
    	return SsoCredentialFamily.NONE;
    }

    /**
     * Perform the authentication if it is applicable, otherwise just return
     */
    public abstract void authenticate(final HttpServletRequest httpRequest);

    /**
     * Allows subclasses to override the default GSSAPI configuration. 
     * Default implementation is a no-op. 
     * @param httpRequest
     */
    protected void setGSSAPIConfiguration(final HttpServletRequest httpRequest) {}
    
    /**
     * Check that the user is still authenticated. Called when a PAEContext already exists for the
     * request. Exceptions thrown here are logged and otherwise ignored.
     */
    public void checkStillAuthenticated(final HttpServletRequest httpRequest) {
        // Do nothing
    }

    /**
     * Perform any post-login actions when an SSO continuation leaves the context locked.
     * 
     * @param httpRequest The HTTP request
     */
    protected void onAuthenticated(final HttpServletRequest httpRequest) {
    	// Do nothing
    }

    /**
     * Stores shared UID in HTTP session.
     * @param session HTTP session
     * @param paeCtx PAEContext from which to get the user
     */
    protected void storeSharedUid(final HttpSession session, final PAEContext paeCtx) {
        session.setAttribute("sharedUID", paeCtx.getUser());
    }

    /**
     * Perform any post-login actions once an SSO continuation has unlocked the context.
     *
     * @param paeCtx The PAEContext stored in the HttpSession
     */
    protected void onAuthenticatedContext(final PAEContext paeCtx) {
        // Do nothing
    }
    
    /**
     * Indicate whether an SSO continuation is required. If it is, authentication is performed
     * again for a locked context stored in the session.
     * 
     * @param httpRequest The HTTP request
     * 
     * @return True if an SSO continuation is required. False by default
     */
    protected boolean isSsoContinuationRequired(final HttpServletRequest httpRequest) {
        return false;
    }

    /**
     * Perform preparation before any authentication is attempted for a request without a
     * PAEContext.
     * 
     * @param httpRequest The HTTP request
     */
    protected void prepareAuthentication(final HttpServletRequest httpRequest) {
        // Do nothing
    }

    /**
     * Perform any processing after the chain processing has been completed.
     * 
     * @param httpRequest The HTTP request
     */
    protected void postChainProcessing(final HttpServletRequest httpRequest) {
        // Do nothing
    }

    /**
     * Returns true if the auth chain processing has been halted for this filter, this is true if
     * the filter has processed a page to be displayed to the user, or if a redirect to another
     * page has been generated (e.g. if a SAML request was received and logon page redirect or
     * failure SAML response was generated).
     * 
     * @param httpRequest The HTTP request.
     */
    public static boolean isAuthChainStopped(final HttpServletRequest httpRequest) {
        final Boolean stopAuthChain = (Boolean) httpRequest.getAttribute("stop-auth-chain");
        if (stopAuthChain != null && stopAuthChain.booleanValue()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Auth chain stopped - skipping authentication");
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Set the auth-chain-stopped flag so that subsequent filters do not process the request.
     * 
     * @param httpRequest The HTTP request
     */
    public static void stopAuthChain(final HttpServletRequest httpRequest) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Stopping auth chain");
        }
        httpRequest.setAttribute("stop-auth-chain", Boolean.TRUE);
    }

    /**
     * Perform all the necessary actions to fail authentication: stop the auth chain and
     * increment the fail counter.
     * 
     * @param httpRequest The HTTP request
     */
    public final void failAuthentication(final HttpServletRequest httpRequest) {
        LOG.debug("Failing authentication");
        stopAuthChain(httpRequest);
        incrementFailCount(httpRequest);
    }
    
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if ( !(request instanceof HttpServletRequest) ||
             !(response instanceof HttpServletResponse) ) {
            throw new ServletException("Only applicable to HTTP and HTTPS");
        } 

        final HttpServletRequest  httpRequest  = (HttpServletRequest)  request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        final HttpSession session   = httpRequest.getSession(true);    
        PAEContext paeCtx = PAEContext.getFromRequest(httpRequest);
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("In doFilter for " + getAuthType());
        }
        
        try {  
            if (paeCtx == null) {
                // Do any auth-specific preparation
                TimingProfiler prepareProfiler = getPrepareProfiler(httpRequest);
                if (prepareProfiler != null) {
                    prepareProfiler.setRemoveWhenZero(true);
                    prepareProfiler.setStart();
                }
                prepareAuthentication(httpRequest);
                setGSSAPIConfiguration(httpRequest);
                final TimingProfiler prepareEndProfiler = getPrepareProfiler(httpRequest);
                if (prepareEndProfiler != null) {
                    prepareEndProfiler.setEnd();
                }
                
                if ( !isAlreadyAuthenticated(session) ) {
                    // See isAuthChainStopped() for the explanation of why this is necessary
                    if ( !isAuthChainStopped(httpRequest) ) {
                        if ( shouldAuthenticate(httpRequest) ) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Attempting to authenticate against " + getAuthType());
                            }
                            startCheckProfiler(httpRequest);
                            authenticate(httpRequest);
                            endCheckProfiler(httpRequest);
    
                            if ( !isAlreadyAuthenticated(session) ) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Not authenticated, requesting login page for " + getAuthType());
                                }
                                session.setAttribute("isInitialAuth", Boolean.TRUE);
                                setLoginForm(httpRequest);
                                stopAuthChain(httpRequest);
                            }
                        }
                    }
                }

                // Pick up any context created for this request
                paeCtx = PAEContext.getFromRequest(httpRequest);
                
                if (paeCtx != null) {
                    session.removeAttribute("isInitialAuth");

                    if(!paeCtx.isUnauthenticatedAccess() && UnauthenticatedAccessUtils.getInstance().
                    		isUnauthenticatedSid(paeCtx.getUserSID())) {
                    	throw new FatalAuthException("Unauthenticated Access user: " + paeCtx.getUser() +
                    			" is attempting to login using auth type: " + getAuthType() , 
                    			"filters.auth.incorrect.type");
                	}
                    
                    httpRequest.setAttribute(readyForAuthorizationKey, "true");
                    resetFailCount(httpRequest);
                }
            } else {
                try {
                    // An authentication has already been performed for this type. Simply verify
                    // that what authentication has been performed is still valid.
                    TimingProfiler fastProfiler = getStillAuthProfiler(httpRequest);
                    if (fastProfiler != null) {
                        fastProfiler.setRemoveWhenZero(true);
                        fastProfiler.setStart();
                    }
                    checkStillAuthenticated(httpRequest);
                    Set usedTypes = (Set)session.getAttribute(usedAuthTypesKey);

                    if((!paeCtx.isUnauthenticatedAccess()) && (!usedTypes.contains("gssapi"))) {
                    	paeCtx.refreshUserContext();
                    }
                } catch (Exception e) {
                    LOG.warn("Error checking still authenticated: " + e);
                }  finally {
                    endStillAuthProfiler(httpRequest);
                }
                
                // See isSsoContinuationRequired()
                if ( isSsoContinuationRequired(httpRequest) ) {
                    final HttpSession currentSession = httpRequest.getSession(false);
                    final PAEContext sessionCtx = PAEContext.getFromSession(currentSession);
                    if ( (sessionCtx != null) && (currentSession != null) ) {
                        if ( hasUsedAuthType(currentSession) || (getSsoFamily() == getUsedSsoFamily(currentSession)) ) {
                            if (sessionCtx.isLocked()) {
                                // Continue with SSO by authenticating again
                                storeSharedUid(currentSession, sessionCtx);
                                currentSession.setAttribute("sharedDomain", sessionCtx.getDomain());
                                startCheckProfiler(httpRequest);
                                authenticate(httpRequest);
                                endCheckProfiler(httpRequest);

                                if (sessionCtx.isLocked()) {
                                    if (canContinueSession(currentSession, httpRequest)) {
                                        onAuthenticated(httpRequest);
                                        setLoginForm(httpRequest);
                                    }
                                } else {
                                    resetFailCount(httpRequest);
                                    onAuthenticatedContext(sessionCtx);
                                }
                            }
                        } else {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace(String.format("Authentication type(s) used for initial authentication (%s) do not match this authentication type (%s) and SSO families %s and %s also do not match"
                                	, getOrCreateSessionSet(currentSession, usedAuthTypesKey)
                                	, getAuthType(), getUsedSsoFamily(currentSession), getSsoFamily()));
                            }
                        }
                    }
                }
            }
        } catch (SamlAuthRequiredException e) {
            LOG.error("Error performing authentication: " + e.getMessage());
            httpRequest.setAttribute("com.solbevo.vdi.broker.filters.SamlAuthFilter.samlFlow", Boolean.TRUE);
            failWithNotice(httpRequest, e.getUserMsgKey());
        } catch (FatalAuthException e) {
            LOG.error("Error performing authentication: " + e.getMessage());
            LOG.debug("Error performing authentication", e);
            failWithNotice(httpRequest, e.getUserMsgKey());
        } catch (IllegalStateException e) {
            LOG.debug("session has been invalidated by another thread, failing authentication");
            failWithNotice(httpRequest, "filters.auth.session.timed.out");
        } catch (Exception e) {
            LOG.warn("Error setting up/performing authentication", e);
            
            String message;
            if (e instanceof ServiceUnavailableException) {
                message = LocalizedMessageSource.getMessages(httpRequest).getMessage("login.broker.busy.message", "Server is overloaded");
            } else {
                message = LocalizedMessageSource.getMessages(httpRequest).getMessage("login.broker.auth.error", "Error authenticating");
            }
            httpRequest.setAttribute("brokerIsDisabled", Boolean.TRUE);
            httpRequest.setAttribute("message", message);
            stopAuthChain(httpRequest);
        } finally {
            AuthenticationTimingProfiler authProfiler = getAuthTimingProfiler(httpRequest);
            if (authProfiler != null) {
                authProfiler.setEnd();
            }
        }
        
        // Move to the next filter
        chain.doFilter(request, response);
        
        try {
            postChainProcessing(httpRequest);
        } catch (Exception e) {
            LOG.warn("Error in post-chain processing");
            LOG.debug("Error in post-chain processing", e);
        }
    }
    
    /**
     * Increment the fail count for the user. Every getMaxAttempts() failures the request is
     * marked fatal.
     * 
     * @param httpRequest The HTTP request
     */
    protected final void incrementFailCount(final HttpServletRequest httpRequest) {
        Integer count = (Integer) getAuthAttribute(httpRequest.getSession(true), "failcount");

        if (count == null) {
            count = 1;
        } else {
            count++;
        }
        
        if ((count % getMaxAttempts()) == 0) {
            httpRequest.setAttribute("fatal", "true");
        }
    
        setAuthAttribute(httpRequest.getSession(true), "failcount", count);
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Authentication against " + getAuthType() + " failed " + count + " times");
        }
    }
 
    /**
     * Reset the number of failed logins for the user. This will remove the counter entry from the
     * session, making subsequent login attempts refer to this one as the first failed attempt
     * again.
     * 
     * @param httpRequest The HTTP request
     */
    protected final void resetFailCount(final HttpServletRequest httpRequest) {
        final HttpSession session = httpRequest.getSession(false);
        
        if (session != null) {
            removeAuthAttribute(session, "failcount");
        }
    }
        
    private void setLoginForm(final HttpServletRequest httpRequest) {
        if ( httpRequest.getAttribute("login_form") == null ) {
            httpRequest.setAttribute("login_form", loginFormPage);
        }
    }
    
    /**
     * Updates locale and gateway info of paeCtx on every request, and performs the expensive
     * initialization tasks only if paeCtx has not been initialized yet.
     * @param paeCtx Null if this authentication hasn't been completed yet.
     * @param httpRequest
     */
    public static void initializeContext(final PAEContext paeCtx, final HttpServletRequest httpRequest) {
        if (paeCtx == null) {
            return;
        }

        try {
          final Locale userLocale = LocalizedMessageSource.getLocale(httpRequest);
          paeCtx.setLocale(userLocale);
          LocalizedMessageSource.applyLocale(httpRequest);
        } catch (final Exception e) {
          // Locale issues are ignored here.
        }

        // Set the gateway info of the current request in PAEContext.
        final String nextGateway = (String) httpRequest.getAttribute("euc.gateway.host");
        final List<String> nextGatewayPath = (List<String>) httpRequest.getAttribute("euc.gateway.path");
        final List<GatewayInfo.Gateway> currentGatewayList = (List<GatewayInfo.Gateway>) httpRequest.getAttribute("euc.gateway.info");
        if ((currentGatewayList != null) && !currentGatewayList.isEmpty()) {
          paeCtx.setGatewayInfo(nextGateway, nextGatewayPath, currentGatewayList);
        }

        if (paeCtx.isInitialized() == true) return;
        
        final CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        final int sessionMaxTime = commonConfig.getMaxSessionTime();
        paeCtx.setMaxSessionTime(sessionMaxTime);


        final long idleTimeout;
        if (paeCtx.isUnauthenticatedAccess()) {
        	idleTimeout = UnauthenticatedAccessUtils.getInstance().getUserIdleTimeOut();
        } else {
        	idleTimeout = commonConfig.getUserIdleTimeout();
        }

        final long idleTimeoutMillis = idleTimeout > 0 ? idleTimeout * 1000 : -1;
        long ssoCredentialCacheTimeout = commonConfig.getSsoCredentialCacheTimeout();
        if (ssoCredentialCacheTimeout > 0) {
            // Config timeout is minutes, convert to milliseconds
            ssoCredentialCacheTimeout *= (60 * 1000);
        }
        long applicationSsoCredentialCacheTimeout = commonConfig.getApplicationSsoCredentialCacheTimeout();
        if (applicationSsoCredentialCacheTimeout > 0) {
            // Config timeout is minutes, convert to milliseconds
            applicationSsoCredentialCacheTimeout *= (60 * 1000);
        }
        long ssoCredentialTimeout = commonConfig.getSsoCredentialTimeout();
        if (ssoCredentialTimeout > 0) {
            // Config timeout is minutes, convert to milliseconds
            ssoCredentialTimeout *= (60 * 1000);
        }

        final int useConnectionForSsoCredentials = commonConfig.getSsoCredsDiscardConnectionType();

        paeCtx.setIdleTimeoutGracePeriod(commonConfig.getLongNvp("cs-ssosessionlockgraceperiod", 10000L));

        int sessionTimeout = commonConfig.getSessionTimeout();
        final int idleTimeoutSeconds = commonConfig.getUserIdleTimeout();
        if (idleTimeoutSeconds > sessionTimeout) {
            sessionTimeout = idleTimeoutSeconds;
        }

        if (sessionMaxTime > 0 ) {
            sessionTimeout = Math.min(sessionTimeout, sessionMaxTime);
        }
        
        setSessionTimeout(httpRequest.getSession(true), sessionTimeout);
        Utils.setSessionCookieMaxAge(httpRequest, sessionTimeout);
        paeCtx.setSessionTimeout(sessionTimeout);
        
        final long sessionTimeoutMillis = sessionTimeout * 1000L;
        // Use 1/3 of the timeout, with a max of 30 minutes
        long idleReportInterval;
        if (idleTimeoutMillis > 0 || sessionTimeoutMillis > 0) {
            if (idleTimeoutMillis <= 0) {
                idleReportInterval = sessionTimeoutMillis/3;
            } else if (sessionTimeoutMillis <= 0) {
                idleReportInterval = idleTimeoutMillis/3;
            } else {
                idleReportInterval = Math.min(idleTimeoutMillis, sessionTimeoutMillis)/3;
            }
        } else {
            idleReportInterval = 1000*60*30;
        }
        paeCtx.setIdleReportInterval(Math.min(idleReportInterval, 1000l*60*30));
        
        boolean useNewTimeoutMethod;
        final Set clientSupportedApiFeatures = 
        		(Set) httpRequest.getSession(true).getAttribute(clientSupportedXmlApiFeaturesKey);
        if (clientSupportedApiFeatures != null && clientSupportedApiFeatures.contains("userActivityReporting")) {
            useNewTimeoutMethod = true;
        } else {
            useNewTimeoutMethod = false;
        }
        
        if (useNewTimeoutMethod) {
            paeCtx.setDisconnectOnSessionTimeout(true);
        } else {
            // Legacy clients: disconnect on session timeout only if configured
            paeCtx.setDisconnectOnSessionTimeout(commonConfig.getBoolNvp("cs-disconnectlegacyclientsessionsontimeout", 
                                                     true));
        }
        
        paeCtx.initialize(useNewTimeoutMethod, idleTimeoutMillis, ssoCredentialCacheTimeout, 
                                           applicationSsoCredentialCacheTimeout, 
                                           getRequestCapId(httpRequest), 
                                           ssoCredentialTimeout, useConnectionForSsoCredentials);
        paeCtx.setAuthTypes((Set)httpRequest.getSession().getAttribute(CalveroAuthFilter.usedAuthTypesKey));
    }
    
    /**
     * Return the capability ID stored in the session of the request, creating it if needed.
     */
    public static String getRequestCapId(final HttpServletRequest httpRequest) {
        return getSessionCapId(httpRequest.getSession(true));
    }

    private static String getSessionCapId(final HttpSession session) {
        String publicID = (String)session.getAttribute("capID");
        if (publicID == null) {
            publicID = FilterUtils.getOrCreatePublicId(session);
            
            //setting Capability ID in HttpSession so we know it's already been set for this client session
            session.setAttribute("capID", publicID);
        }
       
        return publicID;
    }
    
    /**
     * Get the set of used auth types from the session.
     * @param session
     */
    protected final Set getUsedAuthTypes(final HttpSession session) {
        return getOrCreateSessionSet(session, usedAuthTypesKey);
    }
    
    /**
     * Get the set stored in the session under the given key. Creates the set if null
     * @param session
     * @param key
     */
    private static Set getOrCreateSessionSet(final HttpSession session, final String key) {
        Set set = (Set) session.getAttribute(key);
        
        if (set == null) {            
            set = new HashSet();            
            session.setAttribute(key, set);            
        }
        return set;
    }
    
    /**
     * Indicate whether the filter should authenticate the request.
     * <br/>
     * By default this always returns true.

     * @return The calculated applicability
     */
    protected boolean shouldAuthenticate(final HttpServletRequest httpRequest) {
        return true;
    }

    /**
     * Indicate whether an SSO continuation should take place.
     * By default this always returns true.
     * @param session
     * @param httpRequest
     * @return Whether SSO can be continued.
     */
    protected boolean canContinueSession(final HttpSession session, final HttpServletRequest httpRequest) {
        return true;
    }
    
    /**
     * Determine whether authentication has been performed against this auth type.
     * 
     * @param session The HTTP session into which the list is stored
     * @return True if authentication is complete, false if not
     */
    protected final boolean hasUsedAuthType(final HttpSession session) {
        return getOrCreateSessionSet(session, usedAuthTypesKey).contains(getAuthType());     
    }

    /**
     * Determine whether request against this auth type is ignored.
     * @param session The HTTP session into which the list is stored
     * @return True if this request is ignored, false if not
     */
    private boolean hasIgnoredAuthType(final HttpSession session) {
        return getOrCreateSessionSet(session, ignoredAuthTypesKey).contains(getAuthType());
    }

    /**
     * Determine whether this auth type has already been used or ignored.
     * 
     * @param session
     * @return true if already authenticated.
     */
    protected final boolean isAlreadyAuthenticated(final HttpSession session) {
        if (hasUsedAuthType(session) || hasIgnoredAuthType(session)) {
            return true;
        }

        return false;
    }

    /**
     * Mark this authentication type as "used".
     * Update used SSO family if necessary.
     * @param session The HTTP session from which a list is retrieved. If it doesn't exist
     * it is created on-the-fly
     */
    protected void markAuthTypeUsed(final HttpSession session) {     
        Set usedTypes = getOrCreateSessionSet(session, usedAuthTypesKey);
        usedTypes.add(getAuthType());
        setUsedSsoFamily(session);
    }
    
    /**
     * Sets a flag in the session that is checked by u/p form authentication filter to tell the client to fetch a list of domains
     * that this user can log into.
     * @param session
     */
    public static void requestDomainList(final HttpSession session) {
    	session.setAttribute("sendDomainList", Boolean.TRUE);
    }
    
    /**
     * Mark this authentication type as "ignored".
     * 
     * @param session The HTTP session from which a list is retrieved. If it doesn't exist
     * it is created on-the-fly
     */
    protected final void markAuthTypeIgnored(final HttpSession session) {     
        Set ignoredTypes = getOrCreateSessionSet(session, ignoredAuthTypesKey);
        ignoredTypes.add(getAuthType());
    }
    
    /**
     * Removes this authentication type from the used and the ignored auth types.
     * 
     * @param session
     */
    protected final void clearAuthTypes(final HttpSession session){
        Set usedTypes = getOrCreateSessionSet(session, usedAuthTypesKey);
        usedTypes.remove(getAuthType());
        Set ignoredTypes = getOrCreateSessionSet(session, ignoredAuthTypesKey);
        ignoredTypes.remove(getAuthType());
    }

    private static SsoCredentialFamily getUsedSsoFamily(final HttpSession session) {
        SsoCredentialFamily usedFamily = (SsoCredentialFamily) session.getAttribute(usedSsoFamilyKey);
        if (usedFamily == null) {
            usedFamily = SsoCredentialFamily.NONE;
        }
        return usedFamily;
    }

    protected void setUsedSsoFamily(final HttpSession session) {
        SsoCredentialFamily ssoFamily = getSsoFamily();
        if (ssoFamily == null) {
            LOG.warn("Attempt to set used SSO family to null");
            return;
        }
        
        SsoCredentialFamily usedFamily = getUsedSsoFamily(session);
        
        if (usedFamily != SsoCredentialFamily.NONE && ssoFamily == SsoCredentialFamily.NONE) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Avoiding overwrite of SSO family %s with NONE", usedFamily));
            }
        } else {
            if (usedFamily != SsoCredentialFamily.NONE && ssoFamily != SsoCredentialFamily.NONE &&
                usedFamily != ssoFamily) {
                LOG.warn(String.format("Overwriting SSO family %s with %s", usedFamily, ssoFamily));
            }
            session.setAttribute(usedSsoFamilyKey, ssoFamily);
        }
    }
    
    /**
     * Stores sharedUID if sharedUid authentication is enabled and the uid is not blank.
     * @param uid
     * @param session
     */
    protected void storeSharedUidIfEnabled(final String uid, final HttpSession session) {
        if (!sharedUidEnabled) {
            return;
        }
        if (StringUtils.isNotBlank(uid)) {
            session.setAttribute("sharedUID", uid);
        }
    }
        
    
    /**
     * Determines if username matches the shared uid stored in the session.
     * @param userId user credential
     * @param session user HTTP session
     * @return true if the shared uid is blank or the userId values match.
     * Case sensitive compare for legacy reasons.
     * False for non-blank and non-matching values
     */
    protected boolean isSharedUidMatch(final String userId, final HttpSession session) {
        final String sharedUID = (String)session.getAttribute("sharedUID");
        if (!StringUtils.isBlank(sharedUID) && !sharedUID.equals(userId)) {
            return false;
        }
        return true;
    }
    
    /**
     * Determines if domain matches the shared domain stored in the session.
     * @param domain user domain
     * @param session user HTTP session
     * @return true if the shared domain is blank or the domain values match.
     * Case sensitive compare for legacy reasons.
     * False for non-blank and non-matching values
     */
    protected static boolean isSharedDomainMatch(final String domain, final HttpSession session) {
        final String sharedDomain = (String) session.getAttribute("sharedDomain");
        if(!StringUtils.isBlank(sharedDomain) && !sharedDomain.equals(domain)){
            return false;
        }
        return true;
    }
    
    public static String joinWithHyphen(final String str1, final String str2) {
        final StringBuilder s = new StringBuilder(str1);
        s.append('-');
        s.append(str2);
        return s.toString();
    }
    
    public static String getHyphenatedParameter(final HttpServletRequest httpRequest, final String str1, final String str2) {
        return httpRequest.getParameter(joinWithHyphen(str1, str2));
    }
    
    public String getRequestedAuthType(final HttpServletRequest httpRequest) {
        String authNameParam = "authType-" + getAuthType();
        String paramValue = httpRequest.getParameter(authNameParam);
        if ("true".equalsIgnoreCase(paramValue)) {
            return getAuthType();
        }
        return null;
    }
    
    public void onReconfigure(final String propertyEnv, final PropertyBag newProperties) {
        reconfigure(propertyEnv, newProperties);
    }
    
    /**
     * Check whether an attribute is set to 1.
     * 
     * @param attr
     */
    protected static boolean isAttributeEnabled(final Attribute attr) {
        try {
            if (attr == null)
                return false;
            if ("1".equals((String) attr.get()))
                return true;
        } catch (final NamingException e) {
            LOG.debug(e, e);
        }
        return false;        
    }
      
    /**
     * Reconfigure when a property environment change is notified.
     * 
     * @param propertyEnv  The property environment for which a change was detected
     * @param newProperties The new properties
     */
    protected void reconfigure(final String propertyEnv, final PropertyBag newProperties) {
        // Do nothing
    }
    
    /**
     * Return true if this auth type is not requested and the httpRequest contains an http
     * parameter starting with authType-. That would indicate that the client wants to use
     * another authtype and this filter should not do anything with this request.
     * @param httpRequest
     */
    public final boolean hasAuthTypeParameter(final HttpServletRequest httpRequest) {
        final String requestedType = getRequestedAuthType(httpRequest);
        if (requestedType == null) {
            final Map params = httpRequest.getParameterMap();
            if (params == null) {
                return false;
            }
            final Set keySet = params.keySet();
            for (final Iterator iter = keySet.iterator(); iter.hasNext();) {
                final String key = (String) iter.next();
                if (key.startsWith("authType-")) {
                    return true;
                }
            }
        }
        return false;
    }
    
  
    static void failWithNotice(final HttpServletRequest httpRequest, final String errorKey) {
        httpRequest.setAttribute("failureNoticeKey", errorKey );
        httpRequest.setAttribute("fatal", "true");
        stopAuthChain(httpRequest);
        
        final HttpSession session = httpRequest.getSession(false); 
        if (session != null && !Boolean.TRUE.equals(httpRequest.getAttribute("com.solbevo.vdi.broker.filters.SamlAuthFilter.samlFlow"))) {        
            httpRequest.setAttribute("locale", session.getAttribute("locale"));
            session.invalidate();
        }
    }
    
    /**
     * Authenticate user against AD given certificate information.
     * Throws exception if there is any failure looking up the certificate in AD.
     *
     * @param brokerService broker service to use
     * @param upns List of UPNs to search for
     *
     * @return PAE user context if found, never null
     */
    public final PAEContext findUserByCertificate(final BrokerService brokerService, final Set upns) {
        final Set subjectDNs = null;
        final Set issuerDNs = null;
        return findUserByCertOrSamlParams(brokerService, upns, subjectDNs, issuerDNs, null);
    }
    
    /**
     * Authenticate user against AD
     * Throws exception if there is any failure looking up the user in AD.
     *
     * @param brokerService broker service to use
     * @param upns List of UPNs to search for
     * @param subjectDNs subject DNs to search for
     * @param issuerDNs issuer DNs to search for
     * @param userNameHint user name hint, may be null
     *
     * @return PAE user context if found, never null
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    private PAEContext findUserByCertOrSamlParams(final BrokerService brokerService, final Set upns,
          Set subjectDNs, Set issuerDNs, final String userNameHint) {
    	

        if (CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-forceissuerdnsempty", false)) {
            issuerDNs = null;
        }
        if (CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-forcesubjectdnsempty", false)) {
            subjectDNs = null;
        }

        final WinAuthUserInfo winAuthUserInfo;

        if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            AdUserAuthInfo adUserAuthInfo = null;
            final WinAuthAdAdapter winAdAdapter = WinAuthAdAdapter.getInstance();
            final NoTrustAdAdapter noAdAdapter = NoTrustAdAdapter.getInstance();
            // Uncoditionally check using WinAuthAdAdapter if UPN optimization flow is not used
            boolean performWinAdPass = true;
            // Uncoditionally check using NoTrustAdAdapter if UPN optimization flow is not used
            boolean performNoTrustPass = true;
            if (!upns.isEmpty()) {
                Set<String> noTrustUpnSet = new HashSet<>();
                Set<String> winTrustUpnSet = new HashSet<>();
                for (String upn : (Set<String>) upns) {
                    AdAdapter adAdapter = AdAdapter.getAdAdapterByUpn(upn);
                    if (adAdapter instanceof NoTrustAdAdapter) {
                        noTrustUpnSet.add(upn);
                    } else {
                        winTrustUpnSet.add(upn);
                    }
                }

                if (CollectionUtils.isNotEmpty(winTrustUpnSet)) {
                    try {
                        adUserAuthInfo = winAdAdapter.getUserByCertOrSamlParams(winTrustUpnSet, subjectDNs, issuerDNs, true /*retryIfNotFoundByUpn*/,
                                userNameHint);
                    } catch (final Exception e) {
                        LOG.debug("UPN optimization flow. Failed to find user using WinAuthAdAdapter. CsUpns = {}, Exception = {}" ,
                                new Object[] {winTrustUpnSet, e.getMessage()});
                    }
                }
                // If there are upns which are not related to winTrust set performWinAdPass = true;
                performWinAdPass = (winTrustUpnSet.size() != upns.size());
                if (adUserAuthInfo == null && CollectionUtils.isNotEmpty(noTrustUpnSet)) {
                    try {
                        adUserAuthInfo = noAdAdapter.getUserByCertOrSamlParams(noTrustUpnSet, subjectDNs, issuerDNs, true /*retryIfNotFoundByUpn*/,
                                userNameHint);
                    } catch (final Exception e) {
                        LOG.debug("UPN optimization flow. Failed to find user using NoTrustAdAdapter. noTrustUpns = {}, Exception = {}" ,
                                new Object[] {noTrustUpnSet, e.getMessage()});
                    }
                    // If there are upns which are not related to noTrust set performNoTrustPass = true;
                    performNoTrustPass = (noTrustUpnSet.size() != upns.size());
                }
            }
            // If adUserAuthInfo is not already found
            // search with all UPNs in the winTrust realm.
            if (adUserAuthInfo == null && performWinAdPass) {
                try {
                    adUserAuthInfo = winAdAdapter.getUserByCertOrSamlParams(upns, subjectDNs, issuerDNs, true /*retryIfNotFoundByUpn*/,
                            userNameHint);
                } catch (final Exception e) {
                    // If we have to do a no trust pass then we will swallow the exception here. Else throw.
                    if (performNoTrustPass) {
                        LOG.debug("Failed to find user using WinAuthAdAdapter. Exception = {}" , new Object[] {e.getMessage()});
                    } else {
                        throw e;
                    }
                }
            }
            // If adUserAuthInfo is still not found
            // search with all UPNs in the noTrust realm.
            if (adUserAuthInfo == null && performNoTrustPass) {
                adUserAuthInfo = noAdAdapter.getUserByCertOrSamlParams(upns, subjectDNs, issuerDNs, true /*retryIfNotFoundByUpn*/,
                        userNameHint);
            }

            if (adUserAuthInfo == null) {
                throw new Exception("Got null AdUserAuthInfo, coudn't find user for SAML/Certificate authentication");
            } else {
                final PAEContext paeCtx = createPaeContext(brokerService, upns, userNameHint, adUserAuthInfo.getUserName(), adUserAuthInfo.getUserSids(), adUserAuthInfo.getUserSid(),
                                                     adUserAuthInfo.getUserDomain(), adUserAuthInfo.getUpn(), adUserAuthInfo.getResolvedUpn());
                paeCtx.setAdUserAuthInfo(adUserAuthInfo);
                return paeCtx;
            }
        } else {
            winAuthUserInfo = WinAuthUtils.getUserContextFromUpn(upns, subjectDNs, issuerDNs, true /*retryIfNotFoundByUpn*/, userNameHint);
            @SuppressWarnings("unchecked")
            final Set<String> usersSIDs = new HashSet();
            for (final String sid : winAuthUserInfo.getGroupList()) {
                usersSIDs.add(sid);
            }
            return createPaeContext(brokerService, upns, userNameHint, winAuthUserInfo.getUserName(), usersSIDs, winAuthUserInfo.getSid(),
                winAuthUserInfo.getDomainName(), winAuthUserInfo.getLogonUpn(), winAuthUserInfo.getLogonUpn());
        }
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    private PAEContext findUserByAltSecIds(final BrokerService brokerService, final Set upns, final String userNameHint) {
        PAEContext paeCtx = null;
        final WinAuthAdAdapter winAdAdapter = WinAuthAdAdapter.getInstance();
        AdUserAuthInfo adUserAuthInfo = null;
        try {
            adUserAuthInfo = winAdAdapter.getUserByMatchingAltSecIds(upns, true, userNameHint);
        } catch (final Exception e) {
            LOG.error("Failed to find user using WinAuthAdAdapter. AltSecIds = {}, Exception = {}" ,
                    new Object[] {upns, e.getMessage()});
        }
        if (adUserAuthInfo == null && HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            final NoTrustAdAdapter noAdAdapter = NoTrustAdAdapter.getInstance();
            adUserAuthInfo = noAdAdapter.getUserByMatchingAltSecIds(upns, true, userNameHint);
        }


        if (adUserAuthInfo == null) {
            throw new Exception("Got null AdUserAuthInfo, coudn't find user for Certificate authentication");
        }
        paeCtx = createPaeContext(brokerService, Collections.<String>singleton(adUserAuthInfo.getUpn()), userNameHint, adUserAuthInfo.getUserName(), adUserAuthInfo.getUserSids(), adUserAuthInfo.getUserSid(),
                adUserAuthInfo.getUserDomain(), adUserAuthInfo.getUpn(),adUserAuthInfo.getResolvedUpn());
        paeCtx.setAdUserAuthInfo(adUserAuthInfo);
        return paeCtx;
    }

    private static PAEContext createPaeContext(final BrokerService brokerService, final Set upns, final String userNameHint,
        final String user, final Set userSids, final String userSid, final String domain, final String loginUsername, final String resolvedLoginUsername) {
        final PAEContext paeCtx = new PAEContext(user);
        paeCtx.setUserDN(null);
        paeCtx.setUsersSIDs(userSids);
        paeCtx.setUserSID(userSid);
        paeCtx.setDomain(domain);
        paeCtx.setLoginUpn(loginUsername);
        paeCtx.setResolvedUpn(resolvedLoginUsername);
        // If a user name hint is available save it together with the login UPN.
        if (loginUsername != null && userNameHint != null) {
            paeCtx.setUserNameHint(userNameHint);
            paeCtx.setSmartcardHintUpn(loginUsername);
        }
        if (upns != null && !upns.isEmpty()) {
            paeCtx.setUpns(new HashSet(upns));
        }

        return brokerService.registerContext(paeCtx);
    }
    
    /**
     * Find the user in AD using the filters of the given LDAP URLs, with $NAMEID replaced by
     * the given name id. The first URL that yields exactly one user with a UPN is used.
     * 
     * @param brokerService the broker service to use
     * @param searchStrings whitespace separated LDAP URLs
     * @param altSecIds attributes requested by the AD query
     * @param nameId value substituted for $NAMEID in the LDAP filter
     * 
     * @return The paectx for the user searched for, or null if no user was found.
     */
    protected final PAEContext findUserByLdapUrls (final BrokerService brokerService, final String searchStrings, final String[] altSecIds, final String nameId) {
   		final String[] metadataLdapUrls = StringUtils.split(searchStrings);
   		VDIContext context = null;

   		for (final String ldapURL : metadataLdapUrls) {
   			LDAPUrl ldapUrl = null;
   			try {
   				ldapUrl = new LDAPUrl(ldapURL);
   			} catch (final MalformedURLException e) {
   				// Unable to use this LDAP URL.
   				LOG.debug("LDAP URL validation failed for ldapURL: " + ldapURL);
   				continue;
   			}
   			try {
   				// found valid LDAP URL
   				context = VDIContextFactory.defaultVDIContext();
   				if (LOG.isDebugEnabled()) {
   					LOG.debug("Validation successful for LDAP URL: " + ldapURL);
   				}

   				String sAMAccountName = null;
   				String upn = null;
   				final String filterString = ldapUrl.getFilter();
   				String baseDN = ldapUrl.getDN();
   				final String hostNamePort = ldapUrl.getHost();

   				if ((baseDN == null) && (hostNamePort == null)) {
   					// connect to the global catalog
   					baseDN = "GC:";
   				} else if ((baseDN == null) && (hostNamePort != null)) {
   					// No base DN provided, construct from provided Host Name
   					final String hostNamePortSplit[] = hostNamePort.split(":");
   					final String hostName = hostNamePortSplit[0];
   					final String hostNameKeyValueSplit[] = hostName.split("\\.");
   					baseDN = "GC://";
   					for (final String keyValue : hostNameKeyValueSplit) {
   						baseDN = baseDN + "DC=" + keyValue + ",";
   					}
   					// chop last (extra) ","
   					baseDN = baseDN.substring(0, baseDN.length() - 1);
   				}

   				final String ldapfilter = filterString.replace("$NAMEID",
   						com.unboundid.ldap.sdk.Filter.encodeValue(nameId));

   				if (LOG.isDebugEnabled()) {
   					LOG.debug("ldapFilter used for non UPN AD search: " + ldapfilter);
   					LOG.debug("baseDn used for non UPN AD search: " + baseDN);
   				}

   				final int serverTimeout = 0;
   				final List adResults = WinAuthADUtils.baseADQuery(ldapfilter,
   						baseDN, altSecIds, serverTimeout,
   						WinAuthADUtils.SearchScope.SUBTREE,
   						context.getUserContextToken(),
   						context.getSecondaryContextTokens());
   				if (adResults == null) {
   					LOG.debug("Non UPN AD search results null for LDAP url: " + ldapURL);
   					context.releaseVDIContext();
   					context = null;
   					continue;
   				} else {
   					if (adResults.size() != 1) {
   						LOG.debug("Non UPN AD search results more than one AD user for LDAP url:" + ldapURL);
   						context.releaseVDIContext();
   						context = null;
   						continue;
   					}
   				}
   				LOG.debug("Non UPN AD search result: " + adResults);

   				final Map adResultsMap = (Map)adResults.listIterator().next();
   				adResultsMap.keySet().forEach(key -> LOG.debug("key: " + key + " value: " + adResultsMap.get(key)));

   				if (adResultsMap.containsKey("sAMAccountName")) {
   					sAMAccountName = (String)((List)adResultsMap.get("sAMAccountName")).get(0);
   				}
   				if (adResultsMap.containsKey("userPrincipalName")) {
   					upn = (String)((List)adResultsMap.get("userPrincipalName")).get(0);
   				}
   				LOG.debug("AD query result processing completed, sAMAccountName: " + sAMAccountName);

   				if (upn == null) {
   					LOG.debug("No associated UPN exists for userName: " + sAMAccountName);
   					context.releaseVDIContext();
   					context = null;
   					continue;
   				}

   				// found UPN - Search AD and create WinAuth info for user
   				final HashSet upnSet = new HashSet();
   				upnSet.add(upn);
   				final WinAuthUserInfo winAuthUserInfo = WinAuthUtils.getUserContextFromUpn(upnSet, null, null, true);
   				// Create a new PAEContext with user account and return
   				final PAEContext paeCtx = new PAEContext(winAuthUserInfo.getUserName());
   				paeCtx.setUserDN(null);
   				final Set<String> users_sids = new HashSet<>();
   				for (final String sid : winAuthUserInfo.getGroupList()) {
   					users_sids.add(sid);
   				}
   				paeCtx.setUsersSIDs(users_sids);
   				paeCtx.setUserSID(winAuthUserInfo.getSid());
   				paeCtx.setDomain(winAuthUserInfo.getDomainName());
   				paeCtx.setUpns(upnSet);
   				paeCtx.setResolvedUpn(winAuthUserInfo.getLogonUpn());

   				PAEContext result = brokerService.registerContext(paeCtx);
   				LOG.debug("Generated user context from SAML subject, paeCtx: " + result);
   				return result;
   			} catch (final WinAuthException e) {
   				LOG.debug("Received winAuthException for non UPN AD search: " + e.getMessage());
   				LOG.error("Received winAuthException for non UPN AD search: ", e);
   				continue;
   			} catch (final ADAMConnectionFailedException e) {
   				LOG.debug("Received ADAMConnectionFailedException for non UPN AD search: " + e.getMessage());
   				LOG.error("Received ADAMConnectionFailedException for non UPN AD search: ", e);
   				continue;
   			} catch (final IllegalStateException e) {
   				LOG.debug("Received IllegalStateException for non UPN AD search: " + e.getMessage());
   				LOG.error("Received IllegalStateException for non UPN AD search: : ", e);
   				continue;
   			} catch (final Exception e) {
   				LOG.debug("Received UnknownException for non UPN AD search: " + e.getMessage());
   				LOG.error("Received UnknownException for non UPN AD search: : ", e);
   				continue;
   			} finally {
                if (context != null) context.releaseVDIContext();
                context = null;
            }
   		}
   		return null;
   	}
    
	public static void setSessionTimeout(final HttpSession session, final int timeout) {
		if (timeout < 0) {
			LOG.warn("Broker session will never timeout");
		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Setting session maxInactiveInterval to " + timeout + " seconds");
			}
		}
		session.setMaxInactiveInterval(timeout);
	}
    
	/**
	 * Authenticate user against the list of UPNs found in the certificate or saml assertion.
	 * 
	 * @param httpRequest HTTP request
	 * @param upns Set of UPNs to try
	 * @param authType - string written to logs representing the credential type being authenticated
	 * @param subjectDNs - during saml, set of subjectDNs from assertion
	 * @param issuerDNs - during saml, set of issuerDNs from assertion
	 * @param userNameHint user name hint, may be null
	 * @return PAE user context valid only if non-null
	 */
    protected final PAEContext authenticateWithUpns(final HttpServletRequest httpRequest, final Set upns,
    		final String authType, final Set subjectDNs, final Set issuerDNs, final String userNameHint,
    		boolean certAuthenticated) {
    	
        PAEContext paeCtx = null;
    	BrokerHandle _brokerService = null;
        try {
            _brokerService = LocalizedMessageSource.getBroker();
        	paeCtx = findUserByCertOrSamlParams(_brokerService, upns, subjectDNs, issuerDNs, userNameHint);
        } catch (final Exception e) {
        	LOG.error("Error instantiating PAEContext for " + authType + ": " + e);
        }
        completeAuthentication(httpRequest, paeCtx, _brokerService, authType, certAuthenticated);
        return paeCtx;
    }
    
    /**
     * Authenticate user by matching the given alternative security identities.
     * 
     * @param httpRequest HTTP request
     * @param upns Set of identities to try
     * @param userNameHint user name hint, may be null
     * @return PAE user context valid only if non-null
     */
    protected final PAEContext authenticateWithAltSecIds(final HttpServletRequest httpRequest, final Set upns, final String userNameHint,
        boolean certAuthenticated) {

        PAEContext paeCtx = null;
        BrokerHandle _brokerService = null;
        try {
            _brokerService = LocalizedMessageSource.getBroker();
            paeCtx = findUserByAltSecIds(_brokerService, upns, userNameHint);
        } catch (final Exception e) {
            LOG.error("Error instantiating PAEContext for altSecIds : " + e);
        }
        if (paeCtx != null) {
            completeAuthentication(httpRequest, paeCtx, _brokerService, paeCtx.getLoginUpn(), certAuthenticated);
            return paeCtx;
        }
        return null;
    }

    /**
     * Authenticate the user with the given SID.
     *
     * @param httpRequest HTTP request
     * @param sid SID of the user
     * @param certAuthenticated whether the user was authenticated by certificate
     * @return PAE user context valid only if non-null
     */
    @SneakyThrows
    public final PAEContext authenticateWithSid(final HttpServletRequest httpRequest, final String sid,
        boolean certAuthenticated) {

        PAEContext paeCtx = null;
        final BrokerHandle _brokerService = LocalizedMessageSource.getBroker();
        final WinAuthAdAdapter winAdAdapter = WinAuthAdAdapter.getInstance();
        AdUserAuthInfo adUserAuthInfo = null;
        try {
            adUserAuthInfo = winAdAdapter.getUserInformationFromSid(sid);
        } catch (final Exception e) {
            LOG.error("Failed to find user using WinAuthAdAdapter. SID :{}, Exception:{} ",
                    new Object[] {sid, e.getMessage()});
        }
        if(adUserAuthInfo == null && HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            final NoTrustAdAdapter noTrustAdapter = NoTrustAdAdapter.getInstance();
            adUserAuthInfo = noTrustAdapter.getUserInformationFromSid(sid);
        }
        if (adUserAuthInfo != null) {
            paeCtx = createPaeContext(_brokerService, Collections.<String>singleton(adUserAuthInfo.getUpn()), null, adUserAuthInfo.getUserName(), adUserAuthInfo.getUserSids(), sid,
                    adUserAuthInfo.getUserDomain(), adUserAuthInfo.getUpn(), adUserAuthInfo.getResolvedUpn());
            paeCtx.setAdUserAuthInfo(adUserAuthInfo);
            completeAuthentication(httpRequest, paeCtx, _brokerService, paeCtx.getLoginUpn(), certAuthenticated);
            return paeCtx;
        } else  {
            LOG.error("Got null AdUserAuthInfo, coudn't find user for Certificate authentication");
            return null;
        }
    }
    
    @SneakyThrows
    private void completeAuthentication(final HttpServletRequest httpRequest, PAEContext paeCtx,
    		BrokerService _brokerService, final String authType, boolean certAuthenticated) {
        
    	if ((paeCtx != null) && (_brokerService != null)) {
    		
    		httpRequest.setAttribute("username", paeCtx.getDomain() + "\\" + paeCtx.getUser());               					      
		
			try {
				paeCtx.resolveUserDN();
				if(_brokerService.isUserDisabled(paeCtx, paeCtx.getUserDN())) {
					// disabled user
					LOG.error("User {} has failed to authenticate to View - reason: User account disabled", new Object[] {authType});
					auditLogger.info("USER_DISABLED: {}", new Object[] {paeCtx.getAuditDescription()});
					throw new AuthenticationException("User "+paeCtx.getUser()+"could not authenticate to View, user account disabled ",
							"filters.auth.user.disabled");
				}
			} 
			catch (final NamingException e) {
				// just continue..we couldn't determine if user was disabled or not
				LOG.info("Could not determine if user was disabled, assume enabled");
			} 			

        	if (CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-certAuthUseSidPwd", false)){
        		paeCtx.setEncPassword(SecurityManagerUtil.encryptText(paeCtx.getUserSID(),SecurityManagerUtil.SESS));
     	    }
     	    paeCtx.setCertAuthenticated(certAuthenticated);
		
		} else {
			// User was not found
			LOG.info("User {} has failed to authenticate to VDM", new Object[] {authType});
			throw new AuthenticationException("User " + authType + " has failed to authenticate to VDM:User not found", "filters.auth.ssl.user.not.found");
		}
    }
 
    /**
     * Given the current gateway info of the request, determine if the request
     * is from an internal gateway.
     * 
     * @param request - the HTTP request
     * @return true if the request came from an internal gateway, false otherwise
     */
    protected static boolean isInternalGateway(final HttpServletRequest request) {

        List<GatewayInfo.Gateway> gatewayInfo = (List<GatewayInfo.Gateway>) request.getAttribute("euc.gateway.info");
        // If there is no gateway info or it is empty, we assume not an internal gateway
        if (gatewayInfo == null || gatewayInfo.isEmpty()) {
            LOG.warn("Gateway list missing");
            return false;
        }
        // If the first gateway in the list is internal then the request is coming from
        // an internal gateway
        if (GatewayInfo.GatewayZone.Internal.name().equals(gatewayInfo.get(0).getZone())) {
            return true;
        }
        // Otherwise the zone of the first gateway of a known type decides, the last gateway
        // in the list is not considered.
        for (int i = 0; i < gatewayInfo.size() - 1; ++i) {
            if (!"unknown".equals(gatewayInfo.get(i).getType())) {
                return GatewayInfo.GatewayZone.Internal.name().equals(gatewayInfo.get(i).getZone());
            }
        }
        // No gateway of a known type was found, assume not an internal gateway
        return false;
    }

    // Timing profiling

    private static AuthenticationTimingProfiler getAuthTimingProfiler(final HttpServletRequest httpRequest) {
        return (AuthenticationTimingProfiler) httpRequest.getAttribute(AuthenticationTimingProfiler.HTTP_REQ_ATTRIBUTE_NAME);
    }

    private TimingProfiler addTimingBreakdown(final HttpServletRequest httpRequest, final String name) {
        TimingProfiler breakdown = null;

        final AuthenticationTimingProfiler authProfiler = getAuthTimingProfiler(httpRequest);
        if (authProfiler != null) {
            breakdown = authProfiler.addBreakdown(name);
        }

        return breakdown;
    }

    private TimingProfiler getPrepareProfiler(final HttpServletRequest httpRequest) {
        return addTimingBreakdown(httpRequest, getAuthType() + " prepare");
    }

    private TimingProfiler getStillAuthProfiler(final HttpServletRequest httpRequest) {
        return addTimingBreakdown(httpRequest, getAuthType() + " stillAuth");
    }

    private void endStillAuthProfiler(final HttpServletRequest httpRequest) {
        final TimingProfiler fastProfiler = getStillAuthProfiler(httpRequest);
        if (fastProfiler != null) {
            fastProfiler.setEnd();
        }
    }

    private TimingProfiler getCheckProfiler(final HttpServletRequest httpRequest) {
        return addTimingBreakdown(httpRequest, getAuthType() + " check");
    }
        
    private void startCheckProfiler(final HttpServletRequest httpRequest) {
        final TimingProfiler checkProfiler = getCheckProfiler(httpRequest);
        if (checkProfiler != null) {
            checkProfiler.setRemoveWhenZero(true);
            checkProfiler.setStart();
        }
    }

    private void endCheckProfiler(final HttpServletRequest httpRequest) {
        final TimingProfiler checkProfiler = getCheckProfiler(httpRequest);
        if (checkProfiler != null) {
            checkProfiler.setEnd();
        }
    }
}
