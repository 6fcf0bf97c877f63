/*
 * Brokers a signed-in user's desktops and applications for one HTTP request: it lists entitled
 * items, saves preferences, and launches, relaunches, unlocks, shadows and operates on sessions.
 * The constructor checks the launch time budget and initialises brokerContext, which later calls
 * read for the user context, entitlements and directory access. Launch items load once into
 * cachedSessions and are enriched by loadPoolInfo, which caches pool attributes in attributeMap. A
 * launch passes through launchSession for validation and headers, then launchSessionWithUser for
 * credentials, protocol and tracker state, then buildLaunchParameters for addresses and tunnels.
 * Failures become session events.
 */
package com.solbevo.vdi.broker;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.broker.filters.UnauthenticatedAccessUtils;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.IconUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.policylib.PolicyComposite;
import com.solbevo.vdi.policylib.PolicyException;
import com.solbevo.vdi.policylib.PolicyLink;
import com.solbevo.vdi.policylib.PolicyLinkItemType;
import com.solbevo.vdi.policylib.PolicyUtil;
import com.solbevo.vdi.policylib.vdm.VDMPolicy;
import com.solbevo.vdi.policylib.vdm.VDMPolicyManager;
import com.solbevo.vdi.sessionclientapi.ClientLaunchTimer;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.SessionFactory;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sso.service.JwtHandler;
import com.solbevo.vdi.sso.service.impl.AppVolumesManagerJWTHandler;
import com.solbevo.vdi.sso.service.impl.AppVolumesManagerJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.model.PAEContext;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUpdateContext;
import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUpdateRequest;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.exceptions.AccessPathRestrictedException;
import com.solbevo.vdi.broker.exceptions.CredentialsMissingException;
import com.solbevo.vdi.broker.exceptions.WeakAuthTypeException;
import com.solbevo.vdi.broker.filters.GatewaySelector;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.util.HttpSessionUtil;
import com.solbevo.vdi.broker.util.SessionUtil;
import com.solbevo.vdi.broker.util.UserFSPUtil;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.ScriptingEventHandler;
import com.solbevo.vdi.desktoptracker.DesktopOperationUtil;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.SessionEventData.SessionState;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.TrackerState;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.AllowedAccessPath;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Gateway;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;
import com.solbevo.vdi.sessionclientapi.AgentCodifiedException;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes;
import com.solbevo.vdi.sessionclientapi.ApplicationSession;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.DesktopSession;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException.MaxIsolatedSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineNotFound;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineSelectionNotAllowedException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException;
import com.solbevo.vdi.sessionclientapi.ModifiableSession;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MaxMultiSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MultiSessionEnforcedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MultiSessionNotAllowedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedBusyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedUnavailableException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.BlockedAgentVersionException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.DesktopInMaintenanceException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.EntraSsoOnlySupportedWithBlastException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.LaunchSessionRequestTimeoutException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineAssignedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMatchingProtocolsException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.PoolEmptyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersNotRespondingException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersOverloadedException;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.OperationFailedException.LogoffBlockedException;
import com.solbevo.vdi.sessionclientapi.ProtocolUnavailableException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionNotActiveException;
import net.calvero.portal.TunnelManager.TunnelManagerException;
import com.solbevo.vdi.sessionclientapi.User;
import com.solbevo.vdi.sessionclientapi.launchcontext.AbstractSessionLaunchContext;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;
import com.solbevo.vdi.ssl.IncompatibleAlgorithmException;
import com.solbevo.vdi.ssl.ThumbprintAlgorithmProvider;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;
import jakarta.servlet.http.HttpSession;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Optional;
import javax.naming.directory.BasicAttribute;
import lombok.SneakyThrows;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.PortalTunnelManager;
import net.calvero.portal.TunnelManager;
import net.calvero.portal.filters.CalveroAuthFilter;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import com.solbevo.vdi.commonobjects.AddressFormat;
import java.util.EnumSet;
import java.util.LinkedHashSet;

/**
 * One instance serves one request and one user. Its fields cache results for the life of that
 * request without any synchronisation, so an instance is meant to be used by the thread handling
 * the request.
 */
public class DesktopsHandler {
    /**
     * Passed as the attribute list to brokerContext.readAttributes when reading the
     * "pae-NameValuePair" preference values; parseNameValuePairs then reads the same attribute
     * name from the result.
     */
    private static final String[] NAME_VALUE_PAIR_CLASSES = { "pae-NameValuePair" };
    /**
     * Attribute list for reading only the "pae-Blob" value of an application entry;
     * getUserSettingsBlob passes it and getBlobValue reads the same name back.
     */
    private static final String[] blobAttrs = { "pae-Blob" };
    
    private static final Logger log = Logger.getLogger(DesktopsHandler.class);
    	
    /**
     * Separate logger named "broker.Audit". performDesktopOperation writes one line to it for each
     * desktop operation request, whether the operation succeeds or fails.
     */
    private static Logger auditLog = Logger.getLogger("broker.Audit");
    
    /**
     * A single static event logger shared by all handlers. It creates and sends the request,
     * kiosk, launch-failure and shadow-session events raised in this class.
     */
    private static final SessionEventLogger sessionEventLogger = new  SessionEventLogger();

    private static final PolicyAttribute[] CLIENT_POLICY_ATTRIBUTES = { PolicyAttribute.VDM_MMR_ALLOWED,
            PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION };
    
	/**
	 * In buildLaunchParameters and configureShadowSessionAddress, a tunneled session whose
	 * protocol is in this list does not send its display traffic through the tunnel. It can only
	 * go through the co-manager, and only when that is available for the protocol.
	 */
	public static final String[] SUPPORTED_PROTOCOLS = new String[] {"PCOIP", "RGS", "BLAST"};
    /**
     * Protocol names that computeProtocols removes from farm and RDS pools when the client has
     * said, through setClientSupportsVmwareProtocolsOnRds(false), that it cannot use them there.
     */
    private static List preferredProtocols = Arrays.asList(new String[] {"PCOIP", "BLAST"});
   
    /**
     * Created and initialised in the constructor from the request. Nearly every method reads the
     * PAEContext, launch items, entitlements, pool attributes or directory entries through it, so
     * it must exist before any other call.
     */
    protected SessionContextSource brokerContext;   

    // HTTP request context.
    protected HttpServletRequest request;
    /**
     * Launch items loaded once by ensureLoaded. The desktops and applications lists are filtered,
     * enriched views of these same map objects, so enriching an item also changes it here.
     */
    private List cachedSessions;
    
    // List of session objects
    private List desktops;
    /**
     * Built once by getApplications and also iterated by getRdsApplicationSessionMaps, which first
     * calls getApplications so that the list is not null.
     */
    private List applications;
    
    /**
     * Maps a pool DN to its attribute map, filled lazily by loadPoolInfo so each pool is read once
     * per handler. The same map is merged with putAll into every launch item of that pool.
     */
    private Map attributeMap;
    /**
     * The capID session attribute as text, cached by getCapId. It stays null, and is re-read on
     * each call, while the session holds no capID.
     */
    private String cachedString = null;
    /**
     * True by default. setClientSupportsVmwareProtocolsOnRds can clear it, after which
     * computeProtocols strips preferredProtocols from farm and RDS pools for the rest of this
     * handler.
     */
    private boolean clientSupportsRdsProtocols = true;
    // Cached RDS licensing information for the duration of this request.
    private RdsLicenseInfo rdsLicenseInfo = null;

    /**
     * Set once in the constructor. It is false on an IPv4-only or IPv6-only network; only
     * isPcoipPsgRequired reads it.
     */
    private boolean dualMode;
    
    /**
     * The constructor replaces this with the seconds actually left for the request.
     * getClientLaunchTimer then rebuilds a timer from it together with cacheTimestamp.
     */
    private int defaultTimeout = 358;   // seconds remaining to launch
    /**
     * Time at which the constructor fixed defaultTimeout. Later timers count the remaining seconds
     * from this instant rather than from the moment they are built.
     */
    private long cacheTimestamp = -1;
    
    /**
     * This host's address, resolved once per class load. getSecurityGatewayId compares it with the
     * selected gateway's address to detect that the gateway is this server itself.
     */
    private static final String brokerAddress;
    /**
     * Signs the token that launchSession puts under "avmAppToken". It is built in the static block
     * with this computer's name and the shared JWT configuration.
     */
    private static final JwtHandler jwtHandler;
    private static final CommonJwtConfig commonJwtConfig;
    
    static {
        // The address lookup falls back in steps: NetworkAddressUtil.getIPAddress, then the local
        // host's InetAddress text, then the loopback string. This way brokerAddress is always
        // assigned, even when name resolution fails.
        String address;
        try {
            address = NetworkAddressUtil.getIPAddress();
        } catch (Exception e) {
            try {
                // InetAddress.toString gives "hostname/address", so in this fallback brokerAddress
                // has a different form than the plain address the first attempt returns.
                address = InetAddress.getLocalHost().toString();
            } catch (UnknownHostException e1) {
                address = NetworkAddressUtil.getLoopbackAddressString();
            }
        }
        log.info("Broker address is {}", address);
        brokerAddress = address;
        // Both JWT objects are created once for the class and shared by all handlers and threads.
        // Every launch that carries an avmAppGuid signs its token with them.
        commonJwtConfig = AppVolumesManagerJwtConfig.getCommonJwtConfig();
        jwtHandler = new AppVolumesManagerJWTHandler(CommonJwtUtil.getComputerName(), commonJwtConfig);
    }
        
    // For nested broker session client protocol and entra auth check
    /**
     * Indicates whether client making the request is running in nested mode.
     */
    protected boolean nestedModeClient;
    /**
     * Flag to indicate whether the client supports Entra auth or not.
     */
    private boolean clientSupportsEntraAuth;
    
    @SneakyThrows
    public DesktopsHandler(HttpServletRequest request) {
        this.request = request;
        // Network mode is read once here, so a change in the host's IP stack during the request is
        // not seen.
        dualMode = isDualMode();
        
        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        int launchSessionTimeout = commonConfig.getStartSessionTimeOut();
        int minTimeout = commonConfig.getStartSessionRequestMinThreshold();
        
        int timeRemaining;
        // The request attribute holds the arrival time in milliseconds as text. When it is missing
        // or unparsable, the catch below takes the remaining time from another attribute instead.
        String launchRequestArrivalTime = (String) request.getAttribute("com.solbevo.vdi.arrival_time");               
        long timeStamp;
        
        try {
        	// When the arrival time parses, a timer seeded with the default of 358 seconds and
        	// that arrival time reports what is left, so time spent before this handler was built
        	// counts against the launch.
        	timeStamp = Long.parseLong(launchRequestArrivalTime);
        	ClientLaunchTimer clientLaunchTimer = new ClientLaunchTimer(358, timeStamp, minTimeout, launchSessionTimeout);
        	timeRemaining = clientLaunchTimer.getTimeRemaining();

        } catch(NullPointerException | NumberFormatException e){        	
        	timeStamp = System.currentTimeMillis();
        	String launchTimeRemaining = (String) request.getAttribute("launchReqRemainingTime");
        	
        	try{
        		timeRemaining = Integer.parseInt(launchTimeRemaining);        		
        	}catch(NullPointerException | NumberFormatException e1){
        		timeRemaining = 358;
        	}
        }
        
        if(log.isTraceEnabled()){
	        log.trace("Launch request arrival time: {}; Time remaining to launch: {} seconds",
	        		  new Date(timeStamp), timeRemaining);        
        }
        // Both values are kept so that getClientLaunchTimer can later rebuild a timer with the
        // same remaining seconds and the same starting instant.
        defaultTimeout = timeRemaining;   
        cacheTimestamp = System.currentTimeMillis();    
        //Time remaining to launch 
        ClientLaunchTimer clientLaunchTimer = new ClientLaunchTimer(timeRemaining, cacheTimestamp, minTimeout, launchSessionTimeout);
        
        // The check runs before brokerContext is created, so an expired request never touches the
        // session context.
        if (clientLaunchTimer.isExpired()) {
        	throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
        }
                
        brokerContext = new SessionContextSource();
        this.brokerContext.initialize(request);        
        
        // Null when there is no HTTP session or no feature set, in which case nestedModeClient and
        // clientSupportsEntraAuth both stay false.
        Set clientFeatures = getClientFeaturesFromSession();
        if (clientFeatures != null) {
            // The feature names "nested" and "entraAuth" come from the client's request. They
            // decide which app sessions buildAppSessionMaps offers for reconnection and whether
            // the entraSso path can be used at launch.
            this.nestedModeClient = clientFeatures.contains("nested");
            this.clientSupportsEntraAuth = clientFeatures.contains("entraAuth");
        }
    }

    @SneakyThrows
    protected ClientLaunchTimer getClientLaunchTimer() {
    	// Reads the thresholds from configuration again on each call, but the remaining seconds
    	// and the starting instant come from the constructor. Callers such as
    	// launchSessionWithUser, and getSessionById with a timer, thus stop a launch that ran out
    	// of time.
    	CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        int launchSessionTimeout = commonConfig.getStartSessionTimeOut();
        int minTimeout = commonConfig.getStartSessionRequestMinThreshold();
        
        ClientLaunchTimer clientLaunchTimer = new ClientLaunchTimer(defaultTimeout,
				cacheTimestamp, minTimeout, launchSessionTimeout);	

		if (clientLaunchTimer.isExpired()) {

			throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(
					clientLaunchTimer);

		}
		return clientLaunchTimer;
    }
    
    boolean isDualMode() {
    	// Dual mode means neither single-stack flag is set. It then lets isPcoipPsgRequired
    	// require the PSG, unless server configuration bypasses it.
    	if (NetworkAddressUtil.isIPv4Only() || NetworkAddressUtil.isIPv6Only())
    		return false;
    	else
    		return true;
    }

    /**
     * This and the getters below read straight from the PAEContext of brokerContext on every call;
     * nothing is cached here.
     */
    public String getUserName() {
        return brokerContext.getUserName();
    }
    
    public String getUserDomain() {
        return brokerContext.getPaeContext().getDomain();
    }
    
    public String getUserSID() {
        return brokerContext.getPaeContext().getUserSID();
    }

    /**
     * Read the ADAM user objectGUID attribute for the current session
     * @return a formatted GUID string
     */
    public String getObjectGUID() {
    	return brokerContext.getPaeContext().getObjectGUID();
    }
    
    /**
     * Read the ADAM user distinguishedName attribute for the current session
     * @return the user DN
     */
    public String getDistinguishedName() {
        return brokerContext.getPaeContext().getDistinguishedName();
    }

    public String getLoginUpn() {
        return brokerContext.getPaeContext().getLoginUpn();
    }
    
    public String getResolvedUpn() {
        return brokerContext.getPaeContext().getResolvedUpn();
    }
    
    /**
     * Always false in this class, but public and not final, so a subclass can change it. It gates
     * client restriction checks, the broker tag headers and matched tags, and the token encryption
     * in buildLaunchParameters, buildSessionCredentialsMap and configureShadowSessionAddress.
     */
    public boolean isLMVBrokeringSession(){
    	return false;
    }
    
    /**
     * Saves the application settings.
     */
    public void saveDesktopApplication(String desktopAppDN, List nvps, String mainAppGUID) {
    	// A blank DN does nothing. Otherwise the app must resolve to an entitlement, or
    	// InvalidDesktopException is thrown, and isAllowedForRequest must accept it, or
    	// NotEntitledException is thrown. NVPs are written only when they differ from the session
    	// snapshot; only when they do not differ does mainAppGUID write or clear the blob.
    	try {
	    	if(StringUtils.isNotBlank(desktopAppDN)){
		    	Map desktopApp = brokerContext.getDesktopApplication(desktopAppDN);
		    	
		    	if (desktopApp == null) {
		    		throw new InvalidDesktopException();
		    	}
		    	
		    	boolean isAuthorized = isAllowedForRequest(desktopApp);
		    	if (!isAuthorized) {
		    		throw new NotEntitledException();
		    	}
		        
		        // hasNvpsChanged also stores the new list as the snapshot, so a second save with
		        // the same NVPs writes nothing and falls through to the blob branch.
		        if(hasNvpsChanged(desktopAppDN, nvps)) {
		            BasicAttributes attrs = toAttributes(nvps);
		            brokerContext.writeAttributes(desktopAppDN, attrs, "pae-DesktopApplication");
		        }else if (mainAppGUID != null) {
		        	writeDesktopApplicationBlob(desktopAppDN, mainAppGUID);
		        }
	    	}
    	} catch (Throwable undeclared$) {
    		throw rethrow$(undeclared$);
    	}
    }
    
    private void writeDesktopApplicationBlob(String desktopAppDN, String mainAppGUID) {
    	// The caller must pass a non-null GUID: both callers check for null first. An empty string
    	// removes "pae-Blob" from the entry, and any other text replaces it.
    	if(mainAppGUID.length() != 0) {
        	BasicAttributes attrs = blobAttributes(mainAppGUID.toString());
        	brokerContext.writeAttributes(desktopAppDN, attrs, "pae-DesktopApplication");
        }else{
        	BasicAttributes attrs = blobAttributes(null);
        	brokerContext.removeAttributes(desktopAppDN, attrs, "pae-DesktopApplication");
        }
    }
   
    public void setUserGlobalPreferences(List nvps) {
        // A null level name makes hasNvpsChanged use the session key "nvps.global". The write goes
        // to the user's own entry, which is addressed by the null DN, and happens only when the
        // pairs changed.
        if (hasNvpsChanged((String) null, nvps)) {
            BasicAttributes attrs = toAttributes(nvps);

            brokerContext.writeAttributes(null, attrs, "pae-NameValuePairs");
        }
    }
    
    public void setUserGlobalBlobPreferences(String blob)
    {
        // A null blob is ignored. An empty string removes the stored blob and other text replaces
        // it, both on the user's own entry.
        if(blob != null) {
        	writeDesktopApplicationBlob(null, blob);
        }
    }

    public List getUserGlobalPreferences() {
        // Reads the user's global pairs, which are null when the entry has none. hasNvpsChanged is
        // called only so that it stores the read list as the snapshot, which makes an identical
        // setUserGlobalPreferences call write nothing.
        Attributes attrs = brokerContext.readAttributes((String) null, 
                "pae-NameValuePairs", NAME_VALUE_PAIR_CLASSES);
            
        List nvps = parseNameValuePairs(attrs);

        hasNvpsChanged((String) null, nvps);
            
        return nvps;
    }

    private void ensureLoaded() {
        // Items load only on the first call per handler. Clearing desktops and applications here
        // makes them rebuild from the fresh list, which matters only if they were somehow set
        // before the load.
        if (cachedSessions == null) {
        	cachedSessions = brokerContext.getLaunchItems();        	
            this.desktops = null;
            this.applications = null;
        }
    }
    
    protected boolean isAccessible(Map session) {
    	// An item is listed only if client-machine-group restrictions, when switched on for it, do
    	// not exclude this client, its access path is allowed for the gateway zone, and its
    	// strong-auth requirement is met. Unlike validateLaunch, the access path and strong auth
    	// checks here do not depend on the enforcement settings.
    	boolean clientRestricted = BooleanUtils.isTrue((Boolean)session.get("clientRestrictions"));
        boolean clientRestrictionApplied = false;
        if(clientRestricted) {
            // The client machine's group SIDs come from the request. A fully identified client
            // machine with no groups gets the "NO_ASSOCIATED_GROUPS" marker, so that restrictions
            // can match that case.
            Set clientMachineGroupSids = Utils.getClientMachineGroupSids(request);
            Map envInfo = ((Map) request.getSession().getAttribute("ENVINFO"));
            clientMachineGroupSids = addNoAssociatedGroupsIfEmpty(envInfo, clientMachineGroupSids);
            // if true, don't include the pool
            clientRestrictionApplied = Utils.isRestrictedForClientGroups(session, clientMachineGroupSids, false); 
        }
        
        if(clientRestrictionApplied) {
            if(log.isTraceEnabled())
                log.trace("Client policy restrictions applied. Following pool has been restricted : "+ ((String) session.get("serverGroup")));

	    	return false;
        }else{
        	return !isAccessPathDenied( session ) && hasStrongAuth(session);
        }
    }

    public List getDesktops(boolean getAssignedServerDetails, boolean getUserSettingsBlob) {
        // Builds the desktop list once per handler; later calls return the cached list whatever
        // the flags say. Without a desktop licence, an empty list is cached and returned before
        // the kiosk check. Each DESKTOP launch item is filtered, has alias or host name applied,
        // and gets NVPs, an optional blob, reset flags, protocols and effective policies.
        ensureLoaded();
        
        if(desktops == null) {
            desktops = new ArrayList();
            
            LicenseCheckResult licenseData = LicenseConfiguration.getLicenseConfiguration().getLicenseData();
            if (!licenseData.getDesktopFeatureEnabled()) {
                return desktops;
            }

            for(Iterator i = cachedSessions.iterator(); i.hasNext(); ) {
                Map session = (Map) i.next();

                SessionType sessionType = SessionFactory.launchMapToSessionType(session);
                
                if (sessionType == SessionType.DESKTOP) {
                    // Skip pools whose delete is in progress.
                    String serverGroupDn = (String)session.get("serverGroup");
                	// A CPE-provisioned pool whose deletion has started is hidden even though the
                	// user is still entitled to it.
                	if (!StringUtils.isBlank(serverGroupDn)) {
                		PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(serverGroupDn);
                		if (poolInfo != null && poolInfo.isCpeProvisioned() && poolInfo.getMarkedForDelete()) {
                			// strike out the pool, do not show them on the client launch page.
                			continue;
                        }
                	}
                    
                    // loadPoolInfo merges the pool's attributes into the item. It returns false
                    // when the pool DN is blank or when the tracker or the context has no data for
                    // the pool, and such items are skipped.
                    if (!loadPoolInfo (session)) {
                    	continue;
                    }
                    if (!isAccessible(session)) {
                    	continue;
                    }
                    
                    boolean machineAliasAppliedForFriendlyName = false;
                    // If 'display machine alias' policy is ON,
                    // look if a valid machine alias exists for the user in pool.
                    if (Boolean.TRUE.equals(session.get("displayMachineAlias"))) {
                        Set assignedDnSet = DesktopTracker.getInstance()
                                .getAssignedDnSetForPoolAndUser(
                                        (String) session
                                                .get("serverGroup"),
                                        getUserSID());
                        // Only a single assignment counts: with zero or several assigned machines
                        // no alias is used, because it would be unclear which machine the alias
                        // belongs to.
                        if(assignedDnSet != null && assignedDnSet.size() == 1) {
                            MachineInformation machineInfo = DesktopTracker.getInstance()
                                    .getMachineInfoByDn((String) assignedDnSet.iterator().next());
                            if(machineInfo != null) {
                                    Map sidMachineAlias = machineInfo.getSidMachineAlias();
                                    if (sidMachineAlias != null) {
                                            String machineAliasName = (String)sidMachineAlias.get(getUserSID()); 
                                            if (machineAliasName != null) {
                                            	session.put("machineAlias", machineAliasName);
		                                            machineAliasAppliedForFriendlyName = true;
		                                            log.debug("Machine alias {} set for pool {}", session.get("machineAlias"), session.get("friendlyName"));
		                                    }
                                    }
                            }
                        }
                        if(!machineAliasAppliedForFriendlyName) {
                        	log.trace("No machine alias found for pool {}", session.get("friendlyName"));
                        }
                    }
                    if (!machineAliasAppliedForFriendlyName) {
                        // If 'Display Assigned Host Name' policy is ON,
                        // look if a valid assigned host name exists for the user in pool.
                        // If yes set it as friendlyName. Otherwise display text 'Not Assigned'
                        if (Boolean.TRUE.equals(session.get("displayAssignedHostName"))) {
                            Set assignedDnSet = DesktopTracker.getInstance()
                                    .getAssignedDnSetForPoolAndUser((String) session.get("serverGroup"),
                                    getUserSID());
                            if(assignedDnSet != null && assignedDnSet.size() == 1) {
                                MachineInformation machineInfo = DesktopTracker.getInstance()
                                        .getMachineInfoByDn((String) assignedDnSet.iterator().next());
                                if(machineInfo != null) {
                                        String assignedHostName = machineInfo.getHostName();
                                        if (assignedHostName != null) {
                                            session.put("friendlyName", assignedHostName);
                                        }
                                }
                            } else {
                                session.put("friendlyName", getLocalizedText("thinapp.machine.notassigned", (String) session.get("friendlyName")));
                            }
                        }
                    }
                                       
                    // The item is added before its NVPs and flags are filled in, which still works
                    // because the same map object is then updated in place.
                    desktops.add(session);
                
                    String desktopAppDN = (String) session.get("appDN");
                    // The pairs are read with the raw, not yet normalised DN. "nvps" can be null
                    // when the application entry has no pairs.
                    List nvps = parseNameValuePairs(brokerContext.readAttributes(desktopAppDN, "pae-DesktopApplication", NAME_VALUE_PAIR_CLASSES));
                    session.put("nvps", nvps);

                    // Stores the read pairs as the snapshot under "nvps." plus the lower-cased DN,
                    // so a later save of the same values writes nothing.
                    hasNvpsChanged(desktopAppDN, nvps);
                    
                    if(getUserSettingsBlob) {
                        String blobValue = getUserSettingsBlob(desktopAppDN);
                        session.put("userSettingsBlob", blobValue);
                    }
                    
                    // getAssignedServerDn is called with pendingSSORequest true, which first
                    // copies the user's current session details (serverDn, sessionId, state and
                    // others) into the item.
                    if (getAssignedServerDetails) {
                    	String assignedServerDN = getAssignedServerDn(session, true);
                     
                        // If user is held for reset and pool type is instant clone, disable reset.
                        PoolType poolType = null;
                        // The pool type is looked up only for held users, so for others the
                        // instant-clone test always fails and the reset decision rests on the
                        // assigned DN alone. A held user on an instant-clone pool gets
                        // userResetAllowed false; otherwise a found assigned machine sets
                        // resetAllowed.
                        if (DesktopTracker.getInstance().isUserOrGroupHeld(getUserSID())) {
                            poolType = getServerGroupPoolType(session);
                        }
                        if (PoolType.AUTO_INSTANT_LC_TYPE.equals(poolType)
                        		|| PoolType.STICKY_INSTANT_LC_TYPE.equals(poolType)) {
                    			session.put("userResetAllowed", Boolean.FALSE);
                        } else if (assignedServerDN != null) {
                    		// Only allow reset if the assigned desktop is valid
                    		session.put("resetAllowed", Boolean.TRUE);
                    	} 
                        
                    }
                    
                    addProtocolInfo(session, sessionType);
                    
                    // Add vmpolicies. get the pool first & then populate the policies
                    String userSid = getUserSID();
                    String poolDn = (String) session.get("serverGroup");
                    VDIContext context = null;
                    try {
                        context = VDIContextFactory.defaultVDIContext();
            			String deskTopName = Util.nameFromDn(poolDn);
            			PolicyLink ngl = PolicyUtil.makeDoubleLink(
            					PolicyLinkItemType.USER, userSid,
            					PolicyLinkItemType.DESKTOP, deskTopName);
                        
            			VDMPolicyManager policyManager = new VDMPolicyManager(context);
                        PolicyComposite resultComposite = policyManager.getEffectivePolicy(ngl, null);
                        VDMPolicy effectivePolicy = (VDMPolicy)resultComposite.getPolicy();
                        
                        // If the item already carries a "policies" map, the effective values are
                        // merged into it and overwrite equal keys; otherwise the policy map
                        // becomes the item's map.
                        Map policies = (Map) session.get("policies");
                        if(policies == null){
                        	session.put("policies", effectivePolicy.toMap());
                        }else{
                        	policies.putAll(effectivePolicy.toMap());
                        }
                        
                    } catch (PolicyException pe){
                        log.error(new StringBuilder("PolicyException while looking up policies for pool DN ").append(poolDn).append(": ").append(pe.getMessage()).toString());
                    } catch (ADAMConnectionFailedException e) {
                        log.error(new StringBuilder("ADAM exception looking up policies for pool DN ").append(poolDn).append(": ").append(e.getMessage()).toString());
                    }finally {
                    
                    	VDIContext.release(context);
                    }

                    // Normalised only after every directory read above, because those reads use
                    // the raw DN taken from the item.
                    session.put("appDN", Util.normaliseDN(desktopAppDN)); // cleanse dn
                }
            }
        }
        // Log an event when a kiosk user is entitled to more than one desktop.
        if (desktops.size() > 1) {
			Boolean isKioskUser = (Boolean) getSessionAttribute("IsClientAuthUser");
			if (Boolean.TRUE.equals(isKioskUser)) {
				PAEContext user = brokerContext.getPaeContext();
				Event event = sessionEventLogger.createSessionEvent(EventType.BROKER_MULTIPLE_DESKTOPS_FOR_KIOSK_USER, user);
				sessionEventLogger.send(event);
			}
        }
        return desktops;
    }

    /*
     * Sets each desktop's friendlyName from its machine alias. Where the alias
     * clashes with another desktop name (machine alias or manual desktop),
     * the machine name is shown in parentheses after the alias.
     */
    public static void mergeFriendlyNames(List<Map<String, Object>> machineAliasDesktops, List<Map<String, Object>> manualDesktops) {
		// Null or empty input returns at once and leaves manualDesktops untouched. Otherwise
		// "machineAlias" is removed from every alias desktop, including those whose friendlyName
		// is not changed.
		if (machineAliasDesktops == null || machineAliasDesktops.isEmpty()) {
			return;
		}	
		// Collects every name seen. The first stream adds to it as a side effect inside filter,
		// which relies on the stream being sequential, as it is here. Names that show up again are
		// gathered as duplicates.
		Set seen = new HashSet();    		
		   
		// Names occurring more than once among the machine alias desktops
		Set uniqueMachineAlias = machineAliasDesktops.stream()
				.filter(map -> {
				    // An alias desktop is keyed by its alias, and an alias desktop without an
				    // alias by its friendlyName, so a plain friendly name can clash with an alias.
				    if (map.get("machineAlias") != null) {
				        if(!seen.add((String)map.get("machineAlias"))) {
				            return true;
				        }
				    } else if(!seen.add((String)map.get("friendlyName"))) {
				    	return true;
				    }
				    return false;
				})
				.map(map -> {
				    if (map.get("machineAlias") != null) {
				        return map.get("machineAlias");
				}
					return map.get("friendlyName");
					})
				.collect(Collectors.toSet());    		
		 // Manual desktop names that are already taken
		Set uniqueVirtualMachineName = new HashSet<>();
		if(manualDesktops != null){
			// Manual desktops are checked against the same seen set, so a manual name equal to an
			// earlier alias or name is collected as taken.
			uniqueVirtualMachineName = manualDesktops.stream()
					.filter(map -> {if(!seen.add((String)map.get("friendlyName"))) {
										return true;
									}
									return false;
						})
					.map(map -> map.get("friendlyName"))
					.collect(Collectors.toSet());
		}    		
		  
		// Keep only the names that occur once
		seen.removeAll(uniqueMachineAlias);
		// What remains in seen are names that occurred once. Example: aliases "A","A","B" and a
		// manual desktop "B": seen {A,B} minus {A} minus {B} leaves {}, so the alias desktops
		// become "A(host1)", "A(host2)" and "B(host3)".
		seen.removeAll(uniqueVirtualMachineName);

		machineAliasDesktops.forEach(map -> {
			if ((map.get("machineAlias") != null) && (seen.contains(map.get("machineAlias")))) {
				map.put("friendlyName", map.get("machineAlias"));
				} else if ((map.get("machineAlias") != null)	&& (!seen.contains(map.get("machineAlias")))) {
					// The machine's own friendly name is appended in parentheses, with no space
					// before them.
					map.put("friendlyName",	(map.get("machineAlias") + "(" + map.get("friendlyName") + ")"));
					}
			map.remove("machineAlias");
			});

    }
    
    public List getApplications(boolean getUserSettingsBlob) {
        // Builds the application list once per handler; later calls return it unchanged whatever
        // flag is passed. Without an application licence, an empty list is cached. Each
        // APPLICATION item needs pool info and accessibility, and a hybrid-logon-via-password user
        // also needs a locally entitled member UPN. Kept items then get protocols, icons, a
        // normalised DN, "type" and an optional blob.
        ensureLoaded();
        
        if(applications == null) {
            applications = new ArrayList();
            
            LicenseCheckResult licenseData = LicenseConfiguration.getLicenseConfiguration().getLicenseData();
            if (!licenseData.getApplicationFeatureEnabled()) {
                return applications;
            }
            
            final PAEContext paeContext = brokerContext.getPaeContext();
            // Caches member DN to UPN across all applications in this call, so a member shared by
            // several apps is looked up in the directory only once.
            final Map<String, String> upnMap = new HashMap<>();
            
            for (Map session : (List<Map>)cachedSessions) {
            	
            	SessionType sessionType = SessionFactory.launchMapToSessionType(session);

                if (sessionType == SessionType.APPLICATION) {
                    if (!loadPoolInfo (session)) {
                    	continue;
                    }
                    if (!isAccessible(session)) {
						continue;
					}
                    
                    // For these users, an app is kept only if one of its member DNs resolves to a
                    // UPN the user holds and that UPN maps to a pod id. The loop stops at the
                    // first UPN the user holds, even when that UPN has no pod id.
                    if (paeContext.isHybridLogonViaPassword()) {
                    	// For unauthenticated access users (hybrid logon via username/password), only keep
                    	// applications whose entitled user belongs to the local pod.
                    	boolean locallyEntitled = false;
                    	final List<String> memberDNs = (List<String>)session.get("member");
                    	for (final String memberDN: memberDNs) {
                    		String upn = upnMap.get(memberDN);
                        	if (StringUtils.isEmpty(upn)) {
                        		// Take the CN value in front of ",CN=ForeignSecurityPrincipals"
                        		String sessionId = StringUtils.substringBetween(memberDN, "CN=", ",CN=ForeignSecurityPrincipals");	
                        		upn = lookupUpn(sessionId);
                            	if (StringUtils.isNotEmpty(upn)) {
                            		upnMap.put(memberDN, upn);
                            	}
                        	} 
                        	if (StringUtils.isEmpty(upn)) {
                        		log.debug("Failed to lookup UPN for for memberDN: {} during app filtering for Unauthenticated Access User (Hybrid Logon - username/password), appName: {}, user: {}",
                        					memberDN, (String)session.get("appDN"), paeContext.getUser());
                        	} else if (paeContext.getUpns().contains(upn)) {
								final String podId = UnauthenticatedAccessUtils.getInstance().getPodIdForUpn(upn);
                    			locallyEntitled = StringUtils.isNotEmpty(podId);
                    			break;
                    		}
                    	}
						if (!locallyEntitled) {
							log.debug(
									"Skipped locally entitled app for Unauthenticated Access User (Hybrid Logon - username/password), appname: {}, entitled user does not belong to the local pod, user: {}",
									session.get("appDN"), paeContext.getUser());
							continue;
						}
					}
                    
                    applications.add(session);

                    String rawDesktopAppDN = (String) session.get("appDN");

                    addProtocolInfo(session, sessionType);
                    
                    List<Icon> icons = null;
                    // Sends only the first icon that has a source. If none has one, the whole list
                    // is sent, which may be empty. When the icon lookup throws NamingException,
                    // "icons" is not set and the app is still listed.
                    try {
                        icons = IconUtil.getInstance().getIconsForApplication(rawDesktopAppDN, false);

                        Icon icon = null;
                        for (Icon tmpIcon : icons) {
                            if (tmpIcon.getIconSource() != null) {
                                icon = tmpIcon;
                                break;
                            }
                        }

	                    if (icon != null) {
	                    	session.put("icons", Collections.singletonList(icon));
	                    } else {
	                    	session.put("icons", icons);
	                    }
                    } catch (NamingException ne) {
                        log.warn("Unable to determine icons for " + rawDesktopAppDN);
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to determine icons for " + rawDesktopAppDN, ne);
                        }
                    }

                    // The raw DN stays in a local because the blob read below must use it after
                    // the map holds the normalised form.
                    session.put("appDN", Util.normaliseDN(rawDesktopAppDN)); // cleanse dn
                    session.put("type", "remote");
                    
                    
                    if(getUserSettingsBlob) {
                        String blobValue = getUserSettingsBlob(rawDesktopAppDN);
                        
                        session.put("userSettingsBlob", blobValue);
                    }                
                }
            }
        }
        return applications;
    }


    private String getUserSettingsBlob(String rawDesktopAppDN) {
        // Reads just "pae-Blob" from the application entry; the result is null when the entry or
        // the attribute is missing.
        Attributes attrs =  brokerContext.readAttributes(rawDesktopAppDN, "pae-DesktopApplication", blobAttrs);
        return getBlobValue(attrs);
    }

    /**
     * Get blob value from corresponding attributes
     */
    static String getBlobValue(Attributes attrs) {
        // Null attributes or a missing "pae-Blob" give null. A NamingException from reading the
        // value is rethrown undeclared rather than turned into null.
        String blobVal = null;
        if(attrs != null) {
	        Attribute blobAttr = attrs.get("pae-Blob");
	        if(blobAttr != null) {
	        	try {
	        		blobVal = (String) blobAttr.get();
	        	} catch (NamingException nex) {
	        		throw rethrow$(nex);
	        	}
	        }
        }
        return blobVal;
    }

    private static String lookupUpn(String sessionId) {
    	// Borrows a pooled LDAP context just for this lookup. Any throwable is logged at debug
    	// level and turned into a null result, so a directory failure only drops that member. The
    	// finally block closes the context on both paths.
    	LdapContext ldapContext = null;
    	try {
    		ldapContext = LdapContextManager.getInstance().getLdapContext();
    		return UnauthenticatedAccessUtils.lookupUpn(ldapContext, sessionId);
        } catch (Throwable e) {
            log.debug("Error reading from LDAP: {}", e);
        } finally {
        	Util.closeContext(ldapContext, true);
        }
    	return null;
    }

   /**
    * The three policy attributes that toPolicyInfo copies into Farm.PolicyInfo, and so the only
    * policies handed to the farm and to buildLaunchParameters.
    */
   private static final PolicyAttribute[] clientPolicyAttributes = new PolicyAttribute[]{PolicyAttribute.VDM_MMR_ALLOWED, PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION};

   public List getRdsApplicationSessionMaps() {
      // Lists the user's existing app sessions with one batch of maps per pool. Pools are
      // pre-launch enabled only when the client announced "supportPreLaunch" and at least one of
      // their apps has preLaunchEnabled. Calling getApplications first makes sure the applications
      // list exists.
      this.getApplications(false);
      List sessionMaps = new LinkedList();
      List addedServerGroups = new ArrayList();
      List serverGroupsPreLaunchEnabled = new ArrayList();
      ClientAddressing addressing;
      if ((addressing = this.clientAddressing(getDefaultProtocol(SessionType.APPLICATION), this.getPreferDNS())).isPreLaunchSupported()) {
         Iterator iterator = this.applications.iterator();

         while(iterator.hasNext()) {
            Map app = (Map)iterator.next();
            if ((Boolean)app.get("preLaunchEnabled")) {
               String serverGroup = (String)app.get("serverGroup");
               if (!serverGroupsPreLaunchEnabled.contains(serverGroup)) {
                  serverGroupsPreLaunchEnabled.add(serverGroup);
               }
            }
         }
      }

      Iterator appIterator = this.applications.iterator();

      while(appIterator.hasNext()) {
         Map app = (Map)appIterator.next();
         String serverGroup = (String)app.get("serverGroup");
         // addedServerGroups makes each pool handled once. Two apps in the same pool give one set
         // of maps, built with the first app's protocols, protocolMatch and serverGroupHash.
         if (!addedServerGroups.contains(serverGroup)) {
            boolean prelaunchEnabled = serverGroupsPreLaunchEnabled.contains(serverGroup);
            // getDetails and preLaunchCheck are false. preLaunchSession is true only for the pools
            // collected above, and then a pool with machines but no app session yields a single
            // fake session map.
            sessionMaps.addAll(this.buildAppSessionMaps(serverGroup, app, false, prelaunchEnabled, false, null, null, getPoolTrackerState(serverGroup, false, (ILoadBalancingPolicy)null)));
            addedServerGroups.add(serverGroup);
         }
      }

      return sessionMaps;
   }

   final boolean hasNvpsChanged(String levelName, List nvps) {
      // Compares the pairs with the snapshot stored in the HTTP session under "nvps." plus the
      // lower-cased level, or "nvps.global". Null pairs return false and store nothing; a missing
      // snapshot or a different size counts as changed. Equal sizes are sorted in place, both
      // lists, and compared pair by pair. Example: stored [a=1,b=2] and new [b=2,a=1] give no
      // change.
      String attributeName;
      if (nvps == null) {
         return false;
      } else {
         boolean changed = false;
         String lowerCaseName = levelName != null ? levelName.toLowerCase() : "global";
         attributeName = "nvps." + lowerCaseName;
         List previousNvps = (List)this.getSessionAttribute(attributeName);
         if (previousNvps != null && previousNvps.size() == nvps.size()) {
            Comparator comparator = NvpComparator.getInstance();
            Collections.sort(nvps, comparator);
            Collections.sort(previousNvps, comparator);

            for(int i = 0; i < nvps.size(); ++i) {
               if (!((NameValuePair)nvps.get(i)).isSameAs((NameValuePair)previousNvps.get(i))) {
                  changed = true;
                  break;
               }
            }
         } else {
            changed = true;
         }

         // Only a changed list is stored, so the snapshot always reflects the last values written
         // to or read from the directory.
         if (changed) {
            this.setSessionAttribute(attributeName, (Object)nvps);
         } else if (log.isTraceEnabled()) {
            log.trace("NVPs for [" + lowerCaseName + "] haven't changed: " + nvps);
         }

         return changed;
      }
   }

   final boolean allMachinesInMaintenance(PoolInformation pi) {
      // Only VC-managed or CPE-provisioned pools can report maintenance. Having no machines for
      // the user gives false. Entries that are not VMs are skipped with a warning; the first VM
      // not being maintained gives false, and otherwise the result is true.
      if (!pi.getPoolType().isVcManaged() && !pi.getPoolType().isCpeProvisioned()) {
         return false;
      } else {
         Set machines = pi.getMachinesForUser(this.getUserSID(), false, true);
         if (machines != null && !machines.isEmpty()) {
            Iterator iterator = machines.iterator();

            while(iterator.hasNext()) {
               MachineInformation vm = (MachineInformation)iterator.next();
               if (!(vm instanceof VmInformation)) {
                  log.warn(vm.getItemDn() + " is not a VM");
                  continue;
               }

               VmInformation vmInformation;
               if ((vmInformation = (VmInformation)vm) == null || !vmInformation.isBeingMaintained()) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private static PoolType getServerGroupPoolType(Map app) {
      // Returns null until loadPoolInfo has merged "serverGroupPoolType" into the map.
      return (PoolType)app.get("serverGroupPoolType");
   }

   protected static boolean isCloudManaged(Map app) {
      // Only Boolean.TRUE counts, so a missing key or a null or false value gives false.
      return Boolean.TRUE.equals(app.get("cloudManaged"));
   }

   protected static boolean isCloudBrokered(Map app) {
      return Boolean.TRUE.equals(app.get("cloudBrokered"));
   }

   final void addProtocolInfo(Map launchMap, SessionType sessionType) {
      // "protocolMatch" is true when at least one protocol survives filtering;
      // getRdsApplicationSessionMaps later copies both values into each app session map.
      List protocols = this.computeProtocols(launchMap, sessionType);
      launchMap.put("protocolMatch", !protocols.isEmpty());
      launchMap.put("protocols", protocols);
   }

   private List computeProtocols(Map app, SessionType sessionType) {
      // Normalises the item's default protocol and protocol levels, filters them by pool type and
      // configuration, and keeps only the ones the client supports. It returns one map per offered
      // protocol with "name" and, for the default, "isDefault" "true". Note that protocolLevels
      // can be the item's own "serverProtocolLevel" list, which the adds and removes below change
      // in place.
      List protocols = new ArrayList();
      String defaultProtocol = (String)app.get("serverProtocolDefault");
      List protocolLevels = (List)app.get("serverProtocolLevel");
      Boolean allowOverride;
      boolean overrideAllowed = (allowOverride = (Boolean)app.get("serverProtocolAllowOverride")) != null && allowOverride;
      // Three repairs: a missing default takes the session type's default as the only level;
      // missing levels become just the default; a default absent from the levels is put at the
      // front.
      if (defaultProtocol == null) {
         defaultProtocol = getDefaultProtocol(sessionType);
         protocolLevels = new ArrayList(Arrays.asList(defaultProtocol));
      } else if (protocolLevels == null) {
         if (log.isDebugEnabled()) {
            log.debug("Application " + app.get("name") + " contains a protocol mismatch, only the default of " + defaultProtocol + " is specified (no protocol levels)");
         }

         protocolLevels = new ArrayList(Arrays.asList(defaultProtocol));
      } else if (!protocolLevels.contains(defaultProtocol)) {
         if (log.isDebugEnabled()) {
            log.debug("Application " + app.get("name") + " contains a protocol mismatch, the default of " + defaultProtocol + " is expected to be present within " + protocolLevels);
         }

         protocolLevels.add(0, defaultProtocol);
      }

      poolProtocolFilters: {
         // Farm and RDS pools lose preferredProtocols when the client said it cannot use them
         // there. Other pools go through the Linux, PCOIP and RDP rules below.
         if (isFarmOrRdsPool(app) && !this.clientSupportsRdsProtocols) {
            if (protocolLevels.removeAll(preferredProtocols) && log.isTraceEnabled()) {
               log.trace("Reduced available protocols to " + protocolLevels + " since client does not support " + preferredProtocols + " on RDS");
            }
         } else {
            boolean linuxOnlyPool = Boolean.TRUE.equals(app.get("linuxOnlyPool"));
            boolean gridEnabledPool = Boolean.TRUE.equals(app.get("gridEnabled"));
            // Linux-only pools under "cs-linuxblastonly", which defaults to true, offer only
            // "BLAST", and that becomes the default. The break skips the PCOIP and RDP filters.
            if (isLinuxBlastOnly(linuxOnlyPool)) {
               protocolLevels = new ArrayList(Arrays.asList("BLAST"));
               defaultProtocol = "BLAST";
               if (log.isTraceEnabled()) {
                  log.trace("Converted available protocols to BLAST since this is a Linux pool");
               }
               break poolProtocolFilters;
            }

            // "PCOIP" is removed when the PSG is required, that is in dual mode without a PSG
            // bypass. Otherwise GRID-enabled pools lose "RDP".
            if (this.isPcoipPsgRequired("PCOIP")) {
               if (protocolLevels.removeAll(Arrays.asList("PCOIP")) && log.isTraceEnabled()) {
                  log.trace("Reduced available protocols to " + protocolLevels + " since configuration does not allow PCOIP");
               }
            } else if (gridEnabledPool && protocolLevels.removeAll(Arrays.asList("RDP")) && log.isTraceEnabled()) {
               log.trace("Reduced available protocols to " + protocolLevels + " since configuration does not allow RDP");
            }
         }
      }

      // Keeps only what the client supports, taken from the session's protocol list or, when the
      // client named none, the session type's default.
      protocolLevels.retainAll(this.getClientProtocols(sessionType));
      if (protocolLevels.size() > 0) {
         // When the default was filtered out, a new one is chosen in the order "BLAST", "PCOIP",
         // "RDP". Example: default "RDP", levels [RDP,BLAST], client [BLAST,PCOIP] leave [BLAST],
         // which becomes the default. If only other names such as "RGS" remain, no entry is marked
         // as default.
         if (!protocolLevels.contains(defaultProtocol)) {
            if (protocolLevels.contains("BLAST")) {
               defaultProtocol = "BLAST";
            } else if (protocolLevels.contains("PCOIP")) {
               defaultProtocol = "PCOIP";
            } else if (protocolLevels.contains("RDP")) {
               defaultProtocol = "RDP";
            }
         }

         PoolType poolType = (PoolType)app.get("serverGroupPoolType");
         Iterator iterator = protocolLevels.iterator();

         while(iterator.hasNext()) {
            String protocol = (String)iterator.next();
            boolean isDefault = protocol.equals(defaultProtocol);
            // Without override permission only the default is offered, except that CPE RDS pools
            // always offer every remaining protocol.
            if (overrideAllowed || isDefault || isCpeRdsPool(poolType)) {
               Map protocolMap = new HashMap();
               protocolMap.put("name", protocol);
               if (isDefault) {
                  protocolMap.put("isDefault", "true");
               }

               protocols.add(protocolMap);
            }
         }
      } else if (log.isDebugEnabled()) {
         log.debug("No common protocol available to launch application " + app.get("name"));
      }

      return protocols;
   }

   @SneakyThrows
   private List pickLaunchProtocol(Map launchMap, SessionType sessionType, boolean entraSsoEnabled) {
      String requestedProtocol = this.getRequestedProtocol(launchMap, sessionType);
      List protocols = this.computeProtocols(launchMap, sessionType);
      boolean found = false;
      Iterator iterator = protocols.iterator();

      while(iterator.hasNext()) {
         Map protocolMap;
         if ((protocolMap = (Map)iterator.next()).containsValue(requestedProtocol)) {
            found = true;
            break;
         }
      }

      if (!found) {
         log.error("Unable to support protocol selection for " + launchMap.get("name") + " and requested protocol " + requestedProtocol);
         throw new NoServersAvailableException.NoMatchingProtocolsException();
      } else if (entraSsoEnabled && !"BLAST".equals(requestedProtocol)) {
         log.error("Entra ID SSO unable to support protocol selection for {} and requested protocol {}", new Object[]{launchMap.get("name"), requestedProtocol});
         throw new NoServersAvailableException.EntraSsoOnlySupportedWithBlastException();
      } else {
         List launchProtocols = new ArrayList(1);
         launchProtocols.add(requestedProtocol);
         if (log.isTraceEnabled()) {
            Map pickProtoMap = new HashMap();
            pickProtoMap.put("appDN", launchMap.get("appDN"));
            pickProtoMap.put("serverProtocolLevel", launchMap.get("serverProtocolLevel"));
            pickProtoMap.put("serverProtocolDefault", launchMap.get("serverProtocolDefault"));
            pickProtoMap.put("serverProtocolAllowOverride", launchMap.get("serverProtocolAllowOverride"));
            pickProtoMap.put("requestProtocol", requestedProtocol);
            pickProtoMap.put("clientSupportedOrDefaultDesktopProtos", this.getClientProtocols(SessionType.DESKTOP));
            pickProtoMap.put("clientSupportedOrDefaultAppProtos", this.getClientProtocols(SessionType.APPLICATION));
            pickProtoMap.put("pickedProtocols", launchProtocols);
            log.trace("Picking protocols for launch: " + pickProtoMap);
         }

         return launchProtocols;
      }
   }

   protected final List getClientProtocols(SessionType sessionType) {
      // Reads the names from the session list for the session type. When the client sent none, or
      // none of its entries has a name, the single default protocol is used. An HTTP request
      // without a session throws IllegalStateException.
      List clientProtocols;
      if (sessionType == SessionType.APPLICATION) {
         clientProtocols = this.getClientProtocolNames("clientSupportedAppProtos");
      } else {
         clientProtocols = this.getClientProtocolNames("clientSupportedDesktopProtos");
      }

      if (clientProtocols == null) {
         if (log.isTraceEnabled()) {
            log.trace("Client has not specified any protocol support, using defaults.");
         }

         clientProtocols = Arrays.asList(getDefaultProtocol(sessionType));
      }

      return clientProtocols;
   }

   private List getClientProtocolNames(String sessionAttrName) {
      // The session value is a list of maps as stored by setClientSupportedDesktopProtos or
      // setClientSupportedAppProtos. Entries without "name" are ignored, and an all-nameless list
      // gives null, the same as no list.
      List clientProtos;
      if ((clientProtos = (List)this.getSessionAttribute(sessionAttrName)) == null) {
         return null;
      } else {
         List protoNames = new ArrayList(clientProtos.size());
         Iterator iterator = clientProtos.iterator();

         String name;
         while(iterator.hasNext()) {
            Map protocolMap;
            if ((name = (String)(protocolMap = (Map)iterator.next()).get("name")) != null) {
               protoNames.add(name);
            }
         }

         if (protoNames.isEmpty()) {
            return null;
         } else {
            return protoNames;
         }
      }
   }

   private boolean isFarmOrRdsPool(Map app) {
      // True for farm pools and CPE RDS pools. An item without a pool type, for instance before
      // loadPoolInfo, gives false.
      PoolType spt;
      if ((spt = getServerGroupPoolType(app)) != null && (spt.isFarm() || isCpeRdsPool(spt))) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isCpeRdsPool(PoolType spt) {
      if (spt != null && spt.isCpeRDSProvisioned()) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isLinuxBlastOnly(boolean linuxOnlyPool) {
      // Both must hold: the pool is Linux-only and the "cs-linuxblastonly" setting, which is true
      // by default, is on.
      if (linuxOnlyPool && getCommonConfigBoolean("cs-linuxblastonly", true)) {
         return true;
      } else {
         return false;
      }
   }

   private String getClientRequestProtocol() {
      // The client's explicit choice comes from the "clientRequestProtocol" request attribute, a
      // map with "name"; the result is null when it is absent.
      Map requestedProtocol = null;
      String name = null;
      if ((requestedProtocol = (Map)this.request.getAttribute("clientRequestProtocol")) != null) {
         name = (String)requestedProtocol.get("name");
      }

      return name;
   }

   public String getReverseConnection() {
      // Also read from the "clientRequestProtocol" map. The value is copied into the launch
      // parameters and the shadow session attributes, and may be null.
      Map requestedProtocol;
      if ((requestedProtocol = (Map)this.request.getAttribute("clientRequestProtocol")) != null) {
         return (String)requestedProtocol.get("reverseConnection");
      } else {
         return null;
      }
   }

   protected final String getRequestedProtocol(Map launchMap, SessionType sessionType) {
      // Precedence: the client's explicit request, then the client's only supported protocol, then
      // the item's "serverProtocolDefault", then the session type's default. Example: no request,
      // client [BLAST,PCOIP], item default "PCOIP" gives "PCOIP".
      String proto = this.getClientRequestProtocol();
      if (proto == null) {
         List cProtocols;
         if ((cProtocols = this.getClientProtocols(sessionType)).size() == 1) {
            proto = (String)cProtocols.get(0);
         } else if (launchMap != null) {
            proto = (String)launchMap.get("serverProtocolDefault");
         }
      }

      if (proto == null) {
         proto = getDefaultProtocol(sessionType);
      }

      return proto;
   }

   protected final String getDefaultProtocol(SessionType sessionType) {
      // Applications default to "BLAST". Desktops default to "BLAST" in cloud sessions and to
      // "RDP" otherwise.
      if (sessionType == SessionType.APPLICATION) {
         return "BLAST";
      } else {
         return this.brokerContext.getPaeContext().isCloudSession() ? "BLAST" : "RDP";
      }
   }

   private boolean loadPoolInfo(Map app) {
      // A blank pool DN gives false. The first use of a pool needs both the tracker's
      // PoolInformation and the context's pool attributes; it adds derived keys and caches the
      // map. Every call then merges the pool map into the item and recomputes
      // "multiSessionAllowed".
      String poolDn;
      if (StringUtils.isBlank(poolDn = (String)app.get("serverGroup"))) {
         log.error("Missing pool DN for " + app.get("appDN"));
         return false;
      } else {
         Map poolMap;
         if (this.attributeMap == null) {
            this.attributeMap = new HashMap();
         }

         if ((poolMap = (Map)this.attributeMap.get(poolDn)) == null) {
            PoolInformation pi = DesktopTracker.getInstance().getPoolInformation(poolDn);
            poolMap = this.brokerContext.getPoolAttributes(poolDn);
            if (pi == null || poolMap == null) {
               return false;
            }

            // Cached before the derived keys are added; since the same map object is cached, later
            // items of this pool see them too.
            this.attributeMap.put(poolDn, poolMap);
            poolMap.put("serverGroupTypeString", getPoolTypeString(pi.getPoolType()));
            poolMap.put("serverGroupPoolType", pi.getPoolType());
            poolMap.put("serverGroupHash", getServerGroupHash(poolDn));
            poolMap.put("gridEnabled", pi.isGRIDEnabled());
            poolMap.put("linuxOnlyPool", pi.isLinuxOnly());
            // The maintenance flag depends on this user's machines, which is safe to cache per
            // pool because a handler serves one user.
            poolMap.put("inMaintenanceMode", this.allMachinesInMaintenance(pi));
            boolean licIsCollabEnabled = LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled();
            // Collaboration is offered only when both the pool enables it and the licence allows
            // it.
            poolMap.put("collaborationEnabled", pi.isCollaborationEnabled() && licIsCollabEnabled);
            poolMap.put("applicationRemotingEnabled", pi.isApplicationRemotingEnabled());
            poolMap.put("supportedSessionType", pi.getSupportedSessionType());
            poolMap.put("cloudManaged", pi.isCloudManaged());
            poolMap.put("idleSessionTimeOut", pi.getSessionTimeOut());
            poolMap.put("entraSSOEnabled", pi.isEntraSsoEnabled());
         }

         // Read from the item before putAll, so the pool's own "multiSessionAllowed" cannot
         // replace it. The pool's value is OR-ed in only for pool types without multi-session
         // support. Example: item false, pool true on such a pool gives true.
         boolean multiSessionAllowed = org.apache.commons.lang3.BooleanUtils.isTrue((Boolean)app.get("multiSessionAllowed"));
         PoolType serverGroupPoolType;
         if (!(serverGroupPoolType = (PoolType)poolMap.get("serverGroupPoolType")).areMultipleSessionsSupported()) {
            multiSessionAllowed = multiSessionAllowed || org.apache.commons.lang3.BooleanUtils.isTrue((Boolean)poolMap.get("multiSessionAllowed"));
         }

         // Pool values overwrite item values with the same key. The hook then runs, and the
         // computed flag is written last, so neither the pool map nor the hook can override it.
         app.putAll(poolMap);
         this.onLaunchMapReady(app);
         app.put("multiSessionAllowed", multiSessionAllowed);
         // The delegate-enabled flag survives only on desktop items while CommonConfigCache
         // reports delegation as enabled; in every other case it is dropped.
         if (!(SessionFactory.launchMapToSessionType(app) == SessionType.DESKTOP && CommonConfigCache.getInstance().isHorizonDelegateEnabled())) {
            app.remove("horizonDelegateEnabled");
         }

         return true;
      }
   }

   protected final String resolveThinAppUrl(String url, String assetKey) {
      // Treats url as a message key in the localized bundle and passes assetKey as its only
      // argument.
      MessageBundle messages = LocalizedMessageSource.getBundle(this.request, "thinapp");
      return messages.getMessage(url, new String[]{assetKey
   });
   }

   /**
    * Empty hook called by loadPoolInfo after the pool attributes are merged, and before
    * "multiSessionAllowed" is written back, so a subclass's value for that key is replaced.
    */
   public void onLaunchMapReady(Map launchMap) {
   }

   static String getServerGroupHash(String poolDn) {
      // An MD5 hex digest of the exact DN text, 32 lowercase hex characters; DNs that differ only
      // in case hash differently. A null DN gives null.
      if (poolDn == null) {
         log.debug("getServerGroupHash called with null poolDn");
         return null;
      } else {
         return DigestUtils.md5Hex(poolDn);
      }
   }

   private static PolicyResult getAppPolicyInfo() {
      // Starts from deny defaults, then takes USB and MMR from the default policy. Host card
      // acceleration stays at the Deny ordinal. On any failure the defaults stay and "error" holds
      // the message.
      Map map = new HashMap(3);
      map.put(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName(), Boolean.FALSE);
      map.put(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName(), Boolean.FALSE);
      map.put(PolicyAttribute.VDM_HOST_CARD_ACCELERATION.getXmlApiName(), VDMPolicy.HostCardAcceleration.Deny.ordinal());
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContextUnchecked();
         VDMPolicyManager manager = new VDMPolicyManager(context);
         VDMPolicy appPolicy = (VDMPolicy)manager.getDefaultPolicy();
         map.put(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName(), appPolicy.getAllowUSBAccess());
         map.put(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName(), appPolicy.getAllowMMR());
      } catch (Exception e) {
         log.error("Problem getting application policy: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Problem getting application policy", e);
         }

         map.put("error", e.getLocalizedMessage());
      } finally {
         VDIContext.release(context);
      }

      return new PolicyResult(map);
   }

   private static PolicyResult getDesktopPolicy(String desktopCn, String userSid) {
      // On success the map holds the effective policy for user and desktop. On failure it holds
      // only "error", which toPolicyInfo drops, leaving no policies.
      Map map = new HashMap();
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContextUnchecked();
         PolicyLink link = PolicyUtil.makeDoubleLink(PolicyLinkItemType.USER, userSid, PolicyLinkItemType.DESKTOP, desktopCn);
         VDMPolicyManager manager = new VDMPolicyManager(context);
         VDMPolicy policy = (VDMPolicy)manager.getEffectivePolicy(link, null).getPolicy();
         map.putAll(policy.toMap());
      } catch (Exception e) {
         log.error("Problem getting desktop policy for userSID " + userSid + ", desktopCN " + desktopCn + ": " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Problem getting desktop policy for userSID " + userSid + ", desktopCN " + desktopCn, e);
         }

         map.put("error", e.getLocalizedMessage());
      } finally {
         VDIContext.release(context);
      }

      return new PolicyResult(map);
   }

   private static Farm.PolicyInfo getDesktopPolicyInfo(String desktopCn, String userSid) {
      PolicyResult policy = getDesktopPolicy(desktopCn, userSid);
      return toPolicyInfo(policy);
   }

   private static Farm.PolicyInfo getAppStartSessionPolicies() {
      PolicyResult policy = getAppPolicyInfo();
      return toPolicyInfo(policy);
   }

   private static Farm.PolicyInfo toPolicyInfo(PolicyResult policy) {
      // Copies only the clientPolicyAttributes keys, as strings: Boolean.FALSE becomes "false" and
      // the host card ordinal its decimal text. Missing keys and "error" are left out.
      Map policies = new HashMap();
      Map policyResult = policy.getPolicies();
      PolicyAttribute[] attributes = clientPolicyAttributes;
      int count = attributes.length;

      for(int index = 0; index < count; ++index) {
         PolicyAttribute attribute;
         String key = (attribute = attributes[index]).getXmlApiName();
         Object value;
         if ((value = policyResult.get(key)) != null) {
            policies.put(key, value.toString());
         }
      }

      return new Farm.PolicyInfo(policies);
   }

   private String getAssignedServerDn(Map app, boolean pendingSSORequest) {
      // With pendingSSORequest the user's current session data is first copied into the map. Only
      // when "userResetAllowed" is true and the pool is VC-managed or CPE-provisioned is a DN
      // sought: the known serverDn, then a persistent pool's single assignment, then, without a
      // prior refresh, a fresh serverDn. Otherwise the result is null.
      boolean multiSessionAllowed = false;
      if (app.get("multiSessionAllowed") != null && (Boolean)app.get("multiSessionAllowed")) {
         multiSessionAllowed = true;
      }

      String serverGroup = (String)app.get("serverGroup");
      PoolType spt = getServerGroupPoolType(app);
      if (pendingSSORequest) {
         this.refreshDesktopSession(serverGroup, app, multiSessionAllowed);
      }

      Boolean isReset;
      if ((isReset = (Boolean)app.get("userResetAllowed")) && (spt.isVcManaged() || spt.isCpeProvisioned())) {
         if (app.get("serverDn") != null) {
            return (String)app.get("serverDn");
         } else {
            if (spt.isPersistent()) {
               Set assignedDns = DesktopTracker.getInstance().getAssignedDnSetForPoolAndUser(serverGroup, this.getUserSID());
               if (assignedDns != null && assignedDns.size() == 1) {
                  return (String)assignedDns.iterator().next();
               }
            }

            if (!pendingSSORequest) {
               this.refreshDesktopSession(serverGroup, app, multiSessionAllowed);
               if (app.get("serverDn") != null) {
                  return (String)app.get("serverDn");
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   private static String getPoolTypeString(PoolType patype) {
      // On-request variants map to the same text as their plain types. Types not listed here give
      // null.
      switch (patype) {
         case FREE_TYPE:
            return "free";
         case STICKY_TYPE:
         case ONREQUEST_STICKY_TYPE:
            return "sticky";
         case AUTO_TYPE:
         case ONREQUEST_AUTO_TYPE:
            return "auto";
         case STICKY_LC_TYPE:
         case ONREQUEST_STICKY_LC_TYPE:
            return "sticky-lc";
         case AUTO_LC_TYPE:
         case ONREQUEST_AUTO_LC_TYPE:
            return "auto-lc";
         case SINGLE_FREE_TYPE:
            return "single-free";
         case FREE_UNMANAGED_TYPE:
            return "free-unmanaged";
         case SINGLE_FREE_UNMANAGED_TYPE:
            return "single-free-unmanaged";
         case STICKY_FREE_UNMANAGED_TYPE:
            return "sticky-free-unmanaged";
         case STICKY_FREE_TYPE:
            return "sticky-free";
         case FREE_UNMANAGED_WTS_TYPE:
            return "free-unmanaged-wts";
         default:
            return null;
      }
   }

   public String getUserDn() {
      PAEContext paeContext;
      return (paeContext = this.brokerContext.getPaeContext()).getUserDN();
   }
    
	@SneakyThrows
	public void endSession(String sessionID, boolean killSession) throws NoSuchSessionException, LogoffBlockedException {
		// Only a session owned by the caller can be ended. A kill first tags the session with the
		// user's SID, from the context or, without one, through Utils. A plain end logs off, which
		// may throw LogoffBlockedException.
		RemoteSession session = getVerifiedSession(sessionID);
		if (killSession) {
			PAEContext ctx = brokerContext.getPaeContext();
			if (ctx != null) {
				Farm farm = FarmImp.getFarm(null);
				farm.setUserSid(session, ctx.getUserSID());
			} else {
				Utils.setSessionUserSid(session);
			}
			session.killSession();
		} else {
			session.logoutSession();
		}
	}
	
	@SneakyThrows
	public List getApplicationStatistics(String sessionID) throws NoSuchSessionException {
		// Ownership is checked first and the user's SID is attached the same way as for kill, then
		// the helpdesk statistics call is made with an empty parameter map. Its result is
		// converted to a list by Utils.
		RemoteSession session = getVerifiedSession(sessionID);
		PAEContext ctx = brokerContext.getPaeContext();
		if (ctx != null) {
			Farm farm = FarmImp.getFarm(null);
			farm.setUserSid(session, ctx.getUserSID());
		} else {
			Utils.setSessionUserSid(session);
		}
		Map statistics = session.helpdeskOperation(HelpdeskOperationCode.APPLICATION_STATISTICS, new HashMap(), 0);
		return Utils.toApplicationStatisticsList(statistics);
	}
	
	/**
     * Helper that disconnects a remote session from the desktop it is connected to.
     * 
     * @param sessionID The ID of the remote session to disconnect
     */
    @SneakyThrows
    public final void disconnectSession(String sessionID) throws NoSuchSessionException
    {
        // Ownership is verified and the user's SID attached before the generic disconnect is sent.
        RemoteSession session = getVerifiedSession(sessionID);
        PAEContext ctx = brokerContext.getPaeContext();
        if (ctx != null) {
            Farm farm = FarmImp.getFarm(null);
            farm.setUserSid(session, ctx.getUserSID());
		} else {
			Utils.setSessionUserSid(session);
		}
        session.disconnectSession(RemoteSession.SessionDisconnectReason.DISCONNECT_GENERIC, false);        
    }

    /**
     * Helper method that returns the remote session with the specified ID
     * 
     * @param sessionID The session ID
     * @param withTimer Whether or not to pass the client launch timer
     * @return a RemoteSession object matching the specified id
     * 
     * @throws NoSuchSessionException if the session isn't found
     */
    private RemoteSession getSessionById(String sessionID, boolean withTimer )
    {
        try
        {
            // A blank ID throws a plain Exception, not NoSuchSessionException. Any failure of the
            // farm lookup, including an expired launch timer when withTimer is set, is reported as
            // NoSuchSessionException, because getClientLaunchTimer runs inside the same try.
            if ( StringUtils.isBlank(sessionID) ) {
                throw new Exception( "Missing session ID" );
            }
    
            Farm farm = FarmImp.getFarm(null);
            RemoteSession session;
            
            try
            {
                session = farm.getSessionById(sessionID, getCapId(), withTimer? getClientLaunchTimer(): null);
            }
            catch ( Exception e )
            {
                throw new NoSuchSessionException();
            }

            return session;
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow(thrown);
        }
    }
	
    /**
	 * Gets the session with the specified id and verifies that it is owned by the
	 * currently logged in user.
	 * 
	 * @param sessionID
	 * @return the session object
	 */
    final RemoteSession getVerifiedSession(String sessionID)
    {
        // Looks the session up without a launch timer, then checks ownership, which also fills in
        // the server session ID when the static GUID matches.
        RemoteSession session = getSessionById(sessionID, false);
        verifySessionOwner( sessionID, session );
        return session;
    }

    private void verifySessionOwner( final String requestedServerSessionID, final RemoteSession session )
    {
        try
        {
            PAEContext ctx = brokerContext.getPaeContext();
            boolean canUse = StringUtils.isBlank(session.getUserDn())?
                    (ctx.getUser().equalsIgnoreCase( session.getUserName()) && ctx.getDomain().equalsIgnoreCase( session.getUserDomainName())) : ctx.getUserDN().equalsIgnoreCase( session.getUserDn() );
            
            // For such requests the session must also be one of the application sessions
            if(HttpSessionUtil.isRestApiRequest( request )){
                // This builds the applications list as a side effect. An empty session map list,
                // or no map matching the ID, denies access.
                boolean foundSession = false;
                List sessionMaps = getRdsApplicationSessionMaps();
                if (sessionMaps.isEmpty()) {
                   canUse = false;  // no app session mapping exist
                } else {
                    for (Iterator iter = sessionMaps.iterator(); iter.hasNext();) {
                        Map map = (Map) iter.next();
                        // match static application session ID or session ID prefix
                        if (matchesSessionId(requestedServerSessionID,map)){
                            foundSession = true;
                            break;
                        }
                    }
                }
                if (!foundSession) {
                    canUse = false; // no match found for given session
                }
            }

            if ( !canUse )
            {
                String errMsg = "Attempt by user [" + ctx.getUserDescription() + "] to access another user's session [" + requestedServerSessionID + "]";
                log.warn(errMsg);
                throw new Exception( errMsg );
            }
            
            if ( session.isFakeSession() ) {
                return;
            }

            // The tracker state of the session's own pool is read without requiring a machine; a
            // pool with no machine states means the session no longer exists.
            final TrackerState tracker = getPoolTrackerState(session.getServerPoolDn(), false, null);
            final Map machineStates = tracker.getMachineStates();
            if ( machineStates == null )
            {
                throw new NoSuchSessionException();
            }
            
            Collection serverSessions = null;
            Map serverStatistics = null;
            
            for ( Iterator iter = machineStates.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next();

                String serverDN = (String)entry.getKey();
                // DNs are compared case-insensitively. A machine missing from the state, or
                // lacking sessions or statistics, ends in NoSuchSessionException.
                if ( serverDN.equalsIgnoreCase( session.getServerDn()) )
                {
                    serverSessions = ((MachineState)entry.getValue()).getSessions();
                    serverStatistics = ((MachineState)entry.getValue()).getStatistics();
                    
                    break;
                }
            }
            if ( (serverSessions == null) || (serverStatistics == null) )
            {
                throw new NoSuchSessionException();
            }

            
            for ( Iterator iter2 = serverSessions.iterator(); iter2.hasNext(); )
            {
                SessionInformation sessionInfo = (SessionInformation)iter2.next();

                // only connected or disconnected sessions are considered
                if(!sessionInfo.isConnectedOrDisconnected()) {
                  continue;
                }

                // A static GUID match copies the tracker's server session ID onto the session and
                // accepts it. Otherwise each checked entry receives the machine's "PROTOCOLS" list
                // before the SCA session ID is compared.
                if (StringUtils.equals(session.getStaticSessionGuid(), sessionInfo.getStaticSessionGuid())) {
                	session.setServerSessionId(sessionInfo.getSessionId());
                    return;
                }
                
                sessionInfo.setServerPort((List)serverStatistics.get("PROTOCOLS"));
                
                if ( session.getSessionId().equals( sessionInfo.getScaSessionId() ) )
                {
                    return;
                }
            }
            
            throw new NoSuchSessionException();
        }
        catch ( Throwable thrown )
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks whether an application session map belongs to the given session ID,
     * either by its static application session ID or by its session ID prefix.
     */
    private static boolean matchesSessionId(String sessionID, Map sessionMap) {
        // Matches when the map's static application session ID equals the ID, or its session ID
        // starts with it. Example: "abc" matches "abc-123". Blank IDs never reach here, since
        // getSessionById rejects them first.
        String mappedSessionId = (String) sessionMap.get("sessionId");
        if (!sessionID.equals(sessionMap.get("staticApplicationSessionId"))
                && (mappedSessionId == null || !mappedSessionId.startsWith(sessionID))) {
            return false;
        }
        return true;
    }
    
    /**
     * Check that a user is entitled to a desktop, and that the desktop is allowed to
     * be restarted/reset. 
     *
     * @param thin The desktop to check, in Map form
     * @param operation The operation to be carried out.
     */
    protected void checkUserEntitlement(Map thin, DesktopOperationType operation) throws NotEntitledException
    {
        // A null desktop gives InvalidDesktopException. A desktop rejected by isAllowedForRequest
        // gives NotEntitledException with localized text. An explicit "userResetAllowed" false
        // also refuses: for an operation whose name() is RESTART the key is
        // "thinapp.restart.not.allowed.error.message". A missing flag does not refuse.
        try {
    	if (thin != null) {
            if (!isAllowedForRequest(thin)) {
            	MessageBundle errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
            	throw new NotEntitledException("user is not entitled to use this desktop",
            			errorMsg.getMessage("thinapp.launch.notentitled.error.message", "You are not entitled to use this desktop"));
            }
            else if (BooleanUtils.isFalse((Boolean)thin.get("userResetAllowed"))) {
            	// Reset/restart by user not allowed so throw exception back
                MessageBundle errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
                throw new NotEntitledException("users are not allowed to "+operation+" this desktop",
    					errorMsg.getMessage("thinapp."+operation.name().toLowerCase()+".not.allowed.error.message", "You are not allowed to "+operation+" this desktop."));
    		}
    	}
    	else {
    		throw new InvalidDesktopException();
    	}
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
	 * Executes a desktop operation - restart, reset, start, shutdown
	 * @param thinappDn The ID of the desktop to carry out the operation on
     * @param operation Desktop Operation
	 */
	public void performDesktopOperation(String thinappDn, DesktopOperationType operation)
			throws NotEntitledException, InvalidDesktopException, LinkedModeException, OperationNotAllowedException {
		try {
		// Order matters: entitlement, pool info, permission check, assigned machine, hold check,
		// maintenance check, then the operation and the audit line. Each refusal throws with
		// localized text, and every exception is logged, audited as a failure and rethrown.
		String serverDN = null;
		Map desktop = null;
        MessageBundle errorMsg = null;
		try {
			// Check that the user has entitlement for the desktop
			desktop = brokerContext.getEntitledResource(thinappDn);
            loadPoolInfo(desktop);
			checkUserEntitlement(desktop, operation);
			
			// Get the VM server
			serverDN = getAssignedServerDn(desktop, false);
			if (serverDN == null) {
                errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
				throw new NotEntitledException("user is not currently able to "+operation+" this desktop",
						errorMsg.getMessage("thinapp." + operation.name().toLowerCase() + ".not.currently.able.error.message", "You are not currently able to " + operation + " this desktop."));
			}
			MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByDn(serverDN);
            // a held machine may not be restarted or reset
            if (DesktopTracker.getInstance().isMachineHeld(machine.getCn())) {
                errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
                throw new OperationNotAllowedException("You are not allowed to restart/reset the desktop",
                        errorMsg.getMessage("thinapp.restart.and.reset.not.allowed.error.message", "You are not allowed to restart/reset the desktop"));
            }
			
            VmInformation vm = DesktopTracker.getInstance().getVmInfoByDn(serverDN);
            
            if(vm != null && vm.isBeingMaintained()){
            	if (log.isDebugEnabled()) {
            		log.debug("Desktop operation not allowed while in Maintenance Mode");
            	}
            	
            	errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
            	throw new OperationNotAllowedException("This desktop is being maintained. Please try again later.",
            		errorMsg.getMessage("thinapp.launch.maintenance.error.message", "This desktop is being maintained. Please try again later."));
            }

			DesktopOperationUtil.executeOperation(operation, serverDN);
			//send audit log message
			StringBuilder msgsb = new StringBuilder(operation+"_REQUEST:Desktop:");
            msgsb.append(thinappDn);
            msgsb.append(';');
            msgsb.append(brokerContext.getPaeContext().getUserDescription());
            msgsb.append("Server:");
            msgsb.append(serverDN);
            msgsb.append(';');
            auditLog.info(msgsb.toString());
            //log success for successful request
            String desktopName = Util.nameFromDn(thinappDn);
            if (log.isDebugEnabled()) {
            	log.debug("User " + brokerContext.getPaeContext().getUserDescription() + " successfully requested a " + operation + 
                    " of VM " + machine.getName() + " (" + machine.getFormattedIpHostNumber() + ") for desktop " + desktopName);
            }
        } catch (Exception e) {
            // log failure for other possible failure conditions.
            log.error("Failed to " + operation + " desktop: " + thinappDn, e);
            //send audit log message
            StringBuilder msgsb = new StringBuilder(operation+"_FAILURE:Desktop:");
            msgsb.append(thinappDn);
            msgsb.append(';');
            msgsb.append(brokerContext.getPaeContext().getUserDescription());
            if (serverDN != null) {
                msgsb.append("Server:");
                msgsb.append(serverDN);
                msgsb.append(';');
            }
            auditLog.info(msgsb.toString());
            
            String desktopName = Util.nameFromDn(thinappDn);
            log.warn("User " + brokerContext.getPaeContext().getUserDescription() + " unsuccessfully requested a " + operation + " for desktop " + desktopName);
            
            throw e;
        }
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
    }
	
	/**
	 * Get the details for launching an application, creating session if one is not available
	 * @param appDN
	 * @param clientParams
	 * @param clientInfo
	 * @param maximized
	 * @param timingProfiler
	 * @return the launch details
	 */
    public Map launchApplication( 
    		String appDN, 
    		Map clientParams, 
	    	Map clientInfo, 
	    	boolean maximized,
	    	LaunchTimingProfiler timingProfiler,
	    	boolean isMultiSession,
            boolean prewarm,
            String machineName ) {
        try {
    	// The request event is sent before the licence check, so unlicensed attempts are still
    	// logged. Multi-session is resolved: a request on a DISABLED mode throws
    	// MultiSessionNotAllowedException, and a refusal on ENABLED_ENFORCED throws
    	// MultiSessionEnforcedException. loadPoolInfo may still OR in the pool's flag later.
    	Event event = sessionEventLogger.createEvent(EventType.BROKER_APPLICATION_REQUEST, brokerContext.getPaeContext());
    	event.put(EventAttribute.PROP_APPLICATION_ID, Util.nameFromDn(appDN));
    	event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
    	sessionEventLogger.send(event);
    	if (!LicenseConfiguration.getLicenseConfiguration().getLicenseData().getApplicationFeatureEnabled()) {
    		throw new UnlicensedLaunchException();
    	}
    	
    	Map map = brokerContext.getEntitledResource(appDN);
    	map.put("maximized", maximized);
        map.put("prewarm", prewarm);
        map.put("nestedModeClient", nestedModeClient);
        // A named machine is accepted only when the item allows machine selection; otherwise
        // MachineSelectionNotAllowedException is thrown before any launch work.
        applyMachineSelection(map, machineName);
        Utils.MultiSessionMode multiSessionMode = (Utils.MultiSessionMode)map.get("multiSessionMode");
        boolean multiSessionAllowed = false;
        if (isMultiSession) {
            if (multiSessionMode == Utils.MultiSessionMode.DISABLED) {
                throw new MultiSessionNotAllowedException();
            } else {
               multiSessionAllowed = true;
            }
        } else {
            if (multiSessionMode == Utils.MultiSessionMode.ENABLED_ENFORCED) {
               throw new MultiSessionEnforcedException();
            }
        }
        log.debug("Application {} is being launched in multi-session mode = {}", new Object[]{map.get("appDN"), multiSessionAllowed});
        map.put("multiSessionAllowed", multiSessionAllowed);
        // clientParams become the header map that the farm receives as its credentials argument,
        // and clientInfo its sslInfo argument. requestImpersonation true makes validateLaunch
        // recheck entitlement.
        return launchSession(new LaunchId(LaunchId.Type.APPLICATION, appDN), map, clientParams, clientInfo, true, timingProfiler);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Get the details for launching an desktop, creating session if one is not available
     * @param desktopDN
     * @param clientParams
     * @param timingProfiler
     * @return the launch details
     */
    public Map launchDesktop(
            String desktopDN,
            Map clientParams,
            LaunchTimingProfiler timingProfiler,
            boolean prewarm,
            String machineName) {
        try {
        // Same steps as the application launch minus the multi-session rules. The event is sent
        // first, then the desktop licence is checked and the entitlement looked up.
        Event event = sessionEventLogger.createEvent( EventType.BROKER_DESKTOP_REQUEST, brokerContext.getPaeContext() );
        event.put(EventAttribute.PROP_DESKTOP_ID, Util.nameFromDn(desktopDN));
        event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
        sessionEventLogger.send(event);
        
        if ( !LicenseConfiguration.getLicenseConfiguration().getLicenseData().getDesktopFeatureEnabled() ) {
            throw new UnlicensedLaunchException();
        }
        Map map = brokerContext.getEntitledResource(desktopDN);
        map.put("prewarm", prewarm);
        applyMachineSelection(map, machineName);
        return launchSession(new LaunchId(LaunchId.Type.DESKTOP, desktopDN), map, clientParams, null, true, timingProfiler);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    @SneakyThrows
    private static void applyMachineSelection(Map desktop, String machineName) {
        // A null machine name does nothing. The stored "requestedMachineName" is treated as an IP
        // by launchSessionWithUser, which maps it to a machine DN through findMachineDnByIp.
        if (machineName != null) {
            if (Boolean.TRUE.equals(desktop.get("machineSelectionAllowed"))) {
               log.debug("Application {} is being launched using user specified machine", new Object[]{desktop.get("appDN")});
               desktop.put("requestedMachineName", machineName);
            } else {
               log.error("Machine selection for session launch is not allowed");
               throw new MachineSelectionNotAllowedException();
            }
         }
    }
    
    /**
     * Check whether the resource is denied based on the restrictions for access
     * path.
     * 
     * @param resourceDetails
     * @return true if the access path of the current request is not allowed
     */
    private boolean isAccessPathDenied(Map resourceDetails) {
        // Items without "restrictedAccessPath" are never denied. Otherwise the Integer value and
        // the user's gateway zone go to AllowedAccessPath.isPathAllowed.
        if (!resourceDetails.containsKey("restrictedAccessPath")) {
            return false;
        } else {
            if (!AllowedAccessPath.isPathAllowed((Integer) resourceDetails.get("restrictedAccessPath"),
                    this.brokerContext.getPaeContext().getGatewayZone())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Check if a desktop or application has restricted access by strong auth
     * If so, the session auth types will be checked.
     *
     * @param resourceData
     * @return whether access is allowed
     */
    private boolean hasStrongAuth(Map resourceData) {
        // Items without "requireStrongAuth" true pass, and so does everything when no strong auth
        // types are configured. Otherwise any used auth type, lower-cased, must be in the
        // configured set. Example: used {"SAML"} matches configured {"saml"} but not {"SAML"}.
        if (!Boolean.TRUE.equals(resourceData.get("requireStrongAuth"))) {
            return true; // strong auth not enabled
        }
        Set<String> strongAuthTypes = CommonConfiguration.getCommonConfiguration().getStrongAuthTypes();
        if (CollectionUtils.isEmpty(strongAuthTypes)) {
            log.warn("Strong auth types are not configured. Allowing connection for {}", new Object[]{resourceData.get("appDN")});
            return true;
        } else {
            HttpSession session = request.getSession(false);
            Set<String> authTypesUsed = (Set<String>) session.getAttribute(CalveroAuthFilter.usedAuthTypesKey);
            return authTypesUsed.stream()
                    .map((type) -> type.toLowerCase())
                    .anyMatch(strongAuthTypes::contains);
        }
    }

    /**
     * Check if a desktop has SSO enabled or not
     *
     * @param desktopDN
     * @return whether SSO enabled
     */
    public boolean isEntraSsoEnabled(String desktopDN) {
        // Any failure to find the entitlement or load the pool gives false, logged as a warning.
        // True only when the merged pool map has "entraSSOEnabled" set to Boolean.TRUE.
        Map entitlements = null; 
        try {
        entitlements = brokerContext.getEntitledResource(desktopDN);
        } catch (Exception e) {
            log.warn("isEntraSsoEnabled: Entitlement not found for: {}", new Object[]{desktopDN});
            return false;
        }
        
        try {
            if (!loadPoolInfo(entitlements)) {
                log.warn("isEntraSsoEnabled: Pool not found for: {}", new Object[]{desktopDN});
                return false;
            }
        } catch (Exception e) {
            log.warn("isEntraSsoEnabled: Pool not found for: {}", new Object[]{desktopDN});
            return false;
        }

       
        // Get entra-sso enabled flag from pool
        if (entitlements != null && Boolean.TRUE.equals(entitlements.get("entraSSOEnabled"))) {
            return true;
        }
        return false;
    }

    /**
     * Check if one or more sessions can be unlocked
     * 
     * @param params The method uses the following params:
     *   CAPID: The broker Connection ID to identify an SCA request
     *   SESSIONID: The broker Session ID
     *   USERSID: The user's SID
     *   TICKET: Encrypted ticket if using Entra authentication
     *   ENTRAUSEROID: The user's Entra ID
     *   CANUSEENTRASSO: Whether Entra ID SSO unlock may be used
     *   
     * @return whether one or more sessions can be unlocked
     */
    public boolean canUnlockSessions(Map params) {
        // Considers every current session in the tracker, with a fresh ID set for de-duplication.
        // With no matching session the result is true, provided a user context exists.
        List sessionsLocal = getLocalSessions();
        Set knownToUnlock = new HashSet();
        List unlocked = filterSessionsForUnlock(sessionsLocal, params, knownToUnlock);
        return unlockSessions(unlocked);
    }
    
    public static List getLocalSessions() {
        DesktopTracker dt = DesktopTracker.getInstance();
        List sessionsLocal = dt.getCurrentSessionsList();
        return sessionsLocal;
    }

    public boolean unlockSessions(List sessions) {
        // Without a user context nothing is tried and false is returned. Each session map receives
        // the user's credentials first; unlockSession2 is called before "&& okay", so every
        // session is tried even after an earlier failure.
        PAEContext paeContext = brokerContext.getPaeContext();
        if (paeContext == null) {
            if( log.isDebugEnabled() ){
                log.debug("One or more sessions could not be unlocked: PaeContext is null");
            }
            return false;
        }

        boolean okay = true;
        for (Object x : sessions) {
            Map m = (Map) x;
            String sessionID = (String) m.get("SCASESSIONID");
            try{
            putPaeCredentials(m, paeContext);
            okay = unlockSession2(m) && okay;
            } catch (Exception e){
                log.debug("unlockSession failed for sessionID: " + sessionID);
                okay = false;
            }
        }
        if( !okay ) {
            if( log.isDebugEnabled() ){
            log.debug("One or more sessions could not be unlocked for capID: " + paeContext.getCapId());

            }
        } else {

            if( log.isDebugEnabled() ){
                log.debug("All sessions unlocked successfully for capID: " + paeContext.getCapId());
            }
        }
        return okay;
    }

    /**
     * Calls RemoteSession unlockSession
     * 
     * @param sessionParams The Map of session params
     * @return True if the unlock succeeded
     */
    public final boolean unlockSession2(Map sessionParams) {
        // Looked up by "SCASESSIONID" without a launch timer; an unknown session throws undeclared
        // NoSuchSessionException, which unlockSessions catches.
        RemoteSession session = getSessionById((String) sessionParams.get("SCASESSIONID"), false);
        return session.unlockSession( sessionParams );
    }
    
    /**
     * Finds sessions on this server we think we can unlock
     * 
     * @param sessions The list of sessions
     * @param params The Map of params to filter by
     * @param sessionIds Used to guarantee all sessions we return have unique ids
     * @return The filtered list of sessions we think we can unlock
     */
    public final List filterSessionsForUnlock(final List sessions, final Map params, final Set sessionIds) {
        // The presence of "TICKET" selects the entraSso path, which matches on session GUID and
        // user SID and carries the decrypted ticket. Otherwise "CAPID" must equal the connection
        // ID ignoring case, the session must be in the connect state and be a desktop. The shared
        // sessionIds set drops repeated SCA session IDs, also across calls.
        List toUnlock = new ArrayList();
        boolean useEntraSso = params.containsKey("TICKET");
        // BooleanUtils.toBoolean accepts "true", "on", "yes" and similar words, so these also turn
        // on the agent-support requirement.
        boolean canUseEntraSso = BooleanUtils.toBoolean((String) params.get("CANUSEENTRASSO"));
        String optionCapId = (String) params.get("CAPID");
        if (log.isTraceEnabled()) {
            Map loggedParams = new HashMap(params);
            // Trace logging masks the ticket in a copy; replace only acts when the key exists, so
            // untouched copies stay as they were.
            loggedParams.replace("TICKET", "***");
            log.trace("Params Received: " + loggedParams);
        }
        for (Object object : sessions) {
            SessionInformation si = (SessionInformation) object;
            
            String id = si.getScaSessionId();
            String guid = si.getSessionGuid();
            
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(guid) || sessionIds.contains(id)) {
                continue;
            }
            
            sessionIds.add(id);
            String connectionId = si.getConnectionId();
            
            if (useEntraSso) {
                Map sessionParams = new HashMap(si.toMap());
                
                // check for sessionID match related to Entra ID SSO unlock
                if (!matchesSession((String) params.get("ENTRAUSEROID"), (String) params.get("USERSID"), (String) params.get("SESSIONID"), sessionParams)) {
                    continue;
                }
                
                // check for agent support of Entra ID SSO unlock
                if (canUseEntraSso) {
                    if (!si.isEntraAuthEnabled()) {
                        if (log.isTraceEnabled())
                            log.trace("Agent doesn't support Entra ID SSO unlock: {}", new Object[]{sessionParams});
                        continue;
                    }
                    // When the caller asked for entraSso unlock, sessions whose agent lacks
                    // support are skipped, and the rest are marked with "CANUSEENTRASSO" "true".
                    sessionParams.put("CANUSEENTRASSO", "true");
                }
                
                // we believe the session can be unlocked
                sessionParams.put("TICKET", SecurityManagerUtil.decryptAsText((String) params.get("TICKET")));
                toUnlock.add(sessionParams);
                
            } else {
                if (optionCapId.equalsIgnoreCase(connectionId)
                        && si.isInState(SessionEventData.SessionState.TYPE_CONNECT)
                        && SessionType.DESKTOP == si.getSessionType()) {
                    // standard unlock: connection ID match && session state == SESSION_CONNECT && session type == DESKTOP
                    toUnlock.add(si.toMap());
                }
            }
        }
        if (log.isTraceEnabled()) {
            List loggedSessions = new ArrayList();
            for (Object unlockParams : toUnlock) {
                Map loggedSession = new HashMap((Map) unlockParams);
                loggedSession.replace("TICKET", "***");
                loggedSessions.add(loggedSession);
            }
            log.trace("Sessions to unlock: " + loggedSessions);
        }
        return toUnlock;
    }
    
    /**
     * Finds sessions on this server we think we can unlock
     * 
     * @param sessions The list of sessions to filter
     * @param params The Map of params to filter by
     * @param sessionIds Used to guarantee all sessions we return have unique ids
     * @return The filtered list of sessions we think we can unlock
     */
    public final List filterSessionMapsForUnlock(final List sessions, final Map params, final Set sessionIds) {
        // Same rules as filterSessionsForUnlock but over plain maps with keys such as those
        // populateDesktopSession writes. State may be under "state" or "STATE" and must be
        // "CONNECTED" ignoring case; the type must be exactly "DESKTOP". "ENTRAAUTHENABLED"
        // defaults to "false".
        List toUnlock = new ArrayList();
        boolean useEntraSso = params.containsKey("TICKET");
        boolean canUseEntraSso = BooleanUtils.toBoolean((String) params.get("CANUSEENTRASSO"));
        String optionCapId = (String) params.get("CAPID");
        for (Object object : sessions) {
            Map session = (Map) object;
            
            // Works on a copy, so adding the ticket or flag never changes the caller's map.
            Map<String, String> sessionParams = new HashMap(session);
            String id = sessionParams.get("SCASESSIONID");
            String guid = sessionParams.get("SESSIONGUID");
            
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(guid) || sessionIds.contains(id)) {
                continue;
            }
            
            sessionIds.add(id);
            String sessionType = sessionParams.get("SESSIONTYPE");
            String connectionId = sessionParams.get("CONNECTIONID");
            String state = sessionParams.get("state");
            boolean entraAuth = Boolean.parseBoolean(sessionParams.getOrDefault("ENTRAAUTHENABLED", "false"));
            
            if (useEntraSso) {
                // check for sessionID match related to Entra ID SSO unlock
                if (!matchesSession((String) params.get("ENTRAUSEROID"), (String) params.get("USERSID"), (String) params.get("SESSIONID"), sessionParams)) {
                    continue;
                }
                
                // check for agent support of Entra ID SSO unlock
                if (canUseEntraSso) {
                    if (!entraAuth) {
                        if (log.isTraceEnabled())
                            log.trace("Agent doesn't support Entra ID SSO unlock: {}", new Object[]{sessionParams});
                        continue;
                    }
                    sessionParams.put("CANUSEENTRASSO", "true");
                }
                
                // we believe the session can be unlocked
                sessionParams.put("TICKET", SecurityManagerUtil.decryptAsText((String) params.get("TICKET")));
                toUnlock.add(sessionParams);
                
            } else {
                if (state == null) {
                    state = sessionParams.get("state".toUpperCase());
                }
                if (optionCapId.equalsIgnoreCase(connectionId)
                        && "CONNECTED".equalsIgnoreCase(state)
                        && "DESKTOP".equals(sessionType)) {
                    // standard unlock: connection ID match && session state == CONNECTED && session type == DESKTOP
                    toUnlock.add(sessionParams);
                }
            }
        }
        return toUnlock;
    }

    protected void validateLaunch(LaunchId launchId, Map machineMap, Map client, boolean desktopAllocated)
            throws NotEntitledException,
            ClientRestrictionException,
            AccessPathRestrictedException, WeakAuthTypeException, Exception {
        if (desktopAllocated && !isAllowedForRequest(machineMap)) {
            log.warn("Selected launch item is no longer available [" +
                    launchId.getDn() + "]");
            throw new NotEntitledException();
        }
        // Throws when isClientAllowedByRestrictions returns true, which happens only when the item
        // has "clientRestrictions" on and Utils.isAllowedForClientGroups returns true for the
        // client's groups.
        if (!isLMVBrokeringSession() && isClientAllowedByRestrictions(client, machineMap, true)) {
            log.warn("Client policy restrictions applied. Following launch item has been restricted : " +
                    launchId.getDn());
            throw new ClientRestrictionException(
                    "Client policy restrictions applied. Following launch item has been restricted : "
                            + launchId.getDn());
        }
        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        if (commonConfig.getEnforceAccessPathRestriction() && isAccessPathDenied(machineMap)) {
            throw new AccessPathRestrictedException("Trying to launch " + launchId.getDn()
                    + " from restricted access path");
        }
        if (commonConfig.getEnforceStrongAuth() && !hasStrongAuth(machineMap)) {
            throw new WeakAuthTypeException("Trying to launch " + launchId.getDn()
                    + "with weak auth type");
        }
    }

    private Map launchSession(LaunchId launchId, Map userDesktop, Map clientMap,
            Map gatewayPolicy, boolean requestImpersonation,
            LaunchTimingProfiler timingProfiler) throws Exception {
        PAEContext ctx = brokerContext.getContext();
        SessionLaunchContext launchCtx = AbstractSessionLaunchContext.get(launchId.toString(),
                ctx.getUser(), ctx.getDomain());
        launchCtx.setTimingProfiler(timingProfiler);
        LaunchId launchId1 = launchId;
        LaunchTimingProfiler timingProfiler1 = timingProfiler;
        String id = Util.nameFromDn(launchId1.getDn());
        switch (launchId1.getType()) {
            case DESKTOP:
                timingProfiler1.addAttrib(EventAttribute.PROP_DESKTOP_ID, id);
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
                break;
            case APPLICATION:
                timingProfiler1.addAttrib(EventAttribute.PROP_APPLICATION_ID, id);
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
            // Relaunch into an existing session uses POOL, which records the application session
            // type but no item ID.
            case POOL:
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
            default:
                break;
        }

        Map map;
        try {
            try {
                if (userDesktop == null) {
                    throw new InvalidDesktopException();
                }
                // loadPoolInfo runs here and again in launchSessionWithUser; the second call is
                // served from attributeMap but reruns the hook and the multi-session merge.
                if (!loadPoolInfo(userDesktop)) {
                    throw new Exception("Missing pool DN for "
                            + userDesktop.get("appDN"));
                }

                // Populate AVM JWT token if avmAppGuid exists
                String avmAppGuid = (String) userDesktop.get("avmAppGuid");
                if (StringUtils.isNotBlank(avmAppGuid)) {
                    String appGuid = avmAppGuid;
                    HashMap headers = new HashMap<String, Object>();
                    headers.put("Hze cluster guid", DesktopTracker.getInstance().getClusterGuid());

                    String userObjectGuid = ctx.getObjectGUID();
                    String userDn = ctx.getDistinguishedName();

                    // If context is missing identity info, try to read complete FSP attributes
                    if (StringUtils.isBlank(userObjectGuid) || StringUtils.isBlank(userDn)) {
                        Map<String, String> fspAttributes = UserFSPUtil.readFspAttributes(ctx.getUserSID(), false);
                        if (fspAttributes != null) {
                            ctx.setObjectGUID(fspAttributes.get("OBJECTGUID"));
                            ctx.setDistinguishedName(fspAttributes.get("DISTINGUISHEDNAME"));
                        }
                    }

                    // If identity info is still missing, schedule background refresh and continue
                    if (StringUtils.isBlank(ctx.getObjectGUID()) || StringUtils.isBlank(ctx.getDistinguishedName())) {
                        String userSid = ctx.getUserSID();
                        String userName = ctx.getUser();
                        String domainName = ctx.getDomain();

                        // A refresh needs SID, user name and domain; without any of them it is
                        // skipped and only logged.
                        if (StringUtils.isBlank(userSid) || StringUtils.isBlank(userName) || StringUtils.isBlank(domainName)) {
                            log.debug("Skipping FSP refresh for AVM identity due to missing account details. hasUserSid={}, hasUser={}, hasDomain={}",
                                    StringUtils.isNotBlank(userSid),
                                    StringUtils.isNotBlank(userName),
                                    StringUtils.isNotBlank(domainName));
                        } else {
                            boolean queued = FSPUpdateTask.getInstance().requestFSPUpdate(userName, domainName, userSid, null, true);
                            if (!queued) {
                                log.warn("Unable to queue FSP refresh for AVM identity. userSid={}", userSid);
                            }
                        }

                        log.warn("Scheduling background FSP refresh and continuing AVM app token generation with incomplete identity info. userSid={}",
                                ctx.getUserSID());
                    }

                    userDn = ctx.getDistinguishedName();
                    userObjectGuid = ctx.getObjectGUID();

                    HashMap claims = new HashMap<String, Object>();
                    claims.put("app guid", appGuid);
                    claims.put("user", userDn);

                    // The GUID claim is added only when known. Text starting with "{" goes through
                    // convertGuidToRFC4122Form, and anything else is treated as hex and goes
                    // through convertHexGuidToRFC4122Format.
                    if (StringUtils.isNotBlank(userObjectGuid)) {
                        // Convert the user object GUID to RFC 4122 form
                        String convertedUserObjectGuid = userObjectGuid;
                        if (!userObjectGuid.startsWith("{")) {
                            convertedUserObjectGuid = Utility.convertHexGuidToRFC4122Format(userObjectGuid);
                        } else {
                            convertedUserObjectGuid = Utility.convertGuidToRFC4122Form(userObjectGuid);
                        }

                        claims.put("user_object_guid", convertedUserObjectGuid);
                    }

                    claims.put("subject", AppVolumesManagerJwtConfig.getJwtSubject());

                    // Validity comes from the JWT configuration in minutes. A blank result leaves
                    // "avmAppToken" unset rather than failing the launch.
                    String jwt = jwtHandler.generateToken(claims, headers,
                            commonJwtConfig.getAccessTokenValidityTimeInMin());
                    if (StringUtils.isNotBlank(jwt)) {
                        userDesktop.put("avmAppToken", jwt);
                    }
                }

                validateLaunch(launchId, userDesktop, clientMap,
                        requestImpersonation);

                // Returns the client's own map, or a new one when it was null, with earlier
                // "Broker_" keys removed and this broker's values added.
                Map impersonationPolicy = addBrokerHeaders(clientMap, userDesktop);
                PAEContext ctx1 = ctx;
                Map m = impersonationPolicy;
                DesktopsHandler this0 = this;
                Set info = new HashSet();
                // Without gateway info no broker data is added
                addGatewayInfo: {
                    try {
                        Gateway gateway = selectGateway(ctx1);
                        info.add(new NameValuePair("GatewayName", gateway.getId()));
                        info.add(new NameValuePair("GatewayType", gateway
                                .getType()));
                        info.add(new NameValuePair("GatewayLocation", gateway
                                .getZone()));
                        info.add(new NameValuePair("Gateway_IP_Address", gateway
                                .getAddr()));
                    } catch (IndexOutOfBoundsException iobexc) {
                        log.warn(
                                "Cannot get gateway info from broker session: {}",
                                iobexc.getMessage());
                        break addGatewayInfo;
                    }
                    info.add(new NameValuePair("GatewayHost", ctx1.getGatewayHost()));
                    for (Iterator i = info.iterator(); i.hasNext();) {
                        NameValuePair bh = (NameValuePair) i.next();
                        String value = bh.getValue();
                        if (StringUtils.isBlank(value) || "unknown".equals(value)) {
                            log.trace("Skipping useless datum: {}", bh);
                            continue;
                        }
                        log.debug(bh);
                        impersonationPolicy.put("Broker_" + bh.getName(), value);
                    }
                }
                m = impersonationPolicy;
                DesktopsHandler this1 = this;
                // Any "Launch_" key left from an earlier launch with the same client map is
                // removed, compared without case over the first 7 characters, before this launch
                // adds its own.
                for (Iterator iter = m.keySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    if (key.regionMatches(true, 0, "Launch_", 0, 7))
                        iter.remove();
                }
                Map userDesktop1 = userDesktop;

                impersonationPolicy.put("Launch_SessionType", SessionFactory
                        .launchMapToSessionType(userDesktop).toString());
                if (!this1.isLMVBrokeringSession()) {
                    @SuppressWarnings({ "unchecked" })
                    List<String> entitlementsTags = (List<String>) userDesktop1.get("entitlementsTags");
                    Set<String> serverTags = ServerConfiguration.getServerConfiguration().getBrokerTags();

                    // "Launch_Matched_Tags" lists the server tags that are also entitlement tags,
                    // joined with ";" in the server set's order. Example: server {a,b}, item [b,c]
                    // gives "b". With no overlap the value is empty; with either list empty the
                    // key is not added.
                    if (entitlementsTags != null && entitlementsTags.size() > 0 && serverTags != null
                            && serverTags.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String tag : serverTags)
                            if (entitlementsTags.contains(tag)) {
                                if (builder.length() > 0)
                                    builder.append(';');
                                builder.append(tag);
                            }

                        impersonationPolicy.put("Launch_Matched_Tags", builder.toString());
                    }
                }
                String name = (String) userDesktop1.get("name");
                impersonationPolicy.put("Launch_ID", name);

                PAEContext ctx2 = ctx;
                Map impersonationPolicy1 = impersonationPolicy;
                // Joined with commas, e.g. "password,saml". An empty set only logs a warning, and
                // no "Broker_AuthMethod" is sent.
                Set authMethods = ctx2.getAuthTypes();
                if (!authMethods.isEmpty()) {
                    String broker_AuthMethod = String.join(",", authMethods);
                    log.debug("AuthMethod={}", broker_AuthMethod);
                    impersonationPolicy1.put("Broker_AuthMethod", broker_AuthMethod);
                }
                else {
                    log.warn("No auth methods recorded for this session!");
                }
                // Cloud sessions pass the DSPEC ID, pool GUID and cloud session ID. Map.of rejects
                // nulls, so all three must be present or the launch fails as a generic launch
                // failure.
                if (ctx.isCloudSession()) {
                    String poolGuid = (String) userDesktop.get("objectGUID");
                    userDesktop.put("V2SESSIONCTX", Map.of("DSPECID", ctx.getDspecId(),
                    "POOLGUID", poolGuid, "CLOUDSESSIONID", ctx.getCloudSessionId()));
                }
                // The headers go to the farm as its credentials argument and the client info as
                // sslInfo.
                Map desktopConnectionMap = launchSession(launchId.getDn(),
                        impersonationPolicy, gatewayPolicy, userDesktop,
                        launchCtx);
                launchCtx.setDesktopConnectionMap(desktopConnectionMap);
                map = desktopConnectionMap;
            } catch (Exception e) {
                // Every exception from the inner block is stored on the launch context before the
                // typed handlers below see it.
                Exception x = e;
                launchCtx.setLaunchException(x);
                throw x;
            }
        } catch (ProtocolUnavailableException e) {
            // Rethrown without a launch failure event
            throw e;
        } catch (AgentCodifiedException e) {
            throw e;
        } catch (AssignedUnavailableException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_ASSIGNED_UNAVAILABLE, launchId, e.getAssigned(), e,
                    false, userDesktop);
            throw e;
        } catch (AssignedBusyException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_ASSIGNED_BUSY, launchId, e.getAssigned(), e, false,
                    userDesktop);
            throw e;
        } catch (DesktopInMaintenanceException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_NOT_READY, launchId, e.getDesktopsInMaintenance(), e,
                    false, userDesktop);
            throw e;
        } catch (NoMatchingProtocolsException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_PROTOCOL_NOT_SUPPORTED,
                    EventType.BROKER_APPLICATION_PROTOCOL_NOT_SUPPORTED, launchId, e, false, userDesktop);
            throw e;
        } catch (EntraSsoOnlySupportedWithBlastException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_ENTRA_SSO_PROTOCOL_NOT_SUPPORTED,
                    EventType.BROKER_APPLICATION_ENTRA_SSO_PROTOCOL_NOT_SUPPORTED, launchId, e, false, userDesktop);
            throw e;
        } catch (PoolEmptyException e) {
            reportLaunchFailure(EventType.BROKER_POOL_EMPTY, launchId, e, false, userDesktop);
            throw e;
        } catch (ServersNotRespondingException e) {
            throw e;
        } catch (ServersOverloadedException e) {
            throw e;
        } catch (NoMachineAssignedException e) {
            reportLaunchFailure(EventType.BROKER_POOL_NO_MACHINE_ASSIGNED, launchId, e, false, userDesktop);
            throw e;
        } catch (NoMachineSupportsUnauthenticatedAccessException e) {
            reportLaunchFailure(EventType.BROKER_POOL_NO_UNAUTHENTICATED_ACCESS_SUPPORT, launchId, e, false,
                    userDesktop);
            throw e;
        } catch (LaunchSessionRequestTimeoutException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, false, userDesktop);
            throw e;
        } catch (BlockedAgentVersionException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_UNAUTHORIZED_AGENT_VERSION, launchId, null,
                    e.getMachineName(), e, userDesktop);
            throw e;
        } catch (NoServersAvailableException e) {
            throw e;
        } catch (NotEntitledException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_NOT_ENTITLED,
                    EventType.BROKER_APPLICATION_NOT_ENTITLED, launchId, e, false, userDesktop);
            throw e;
        } catch (InvalidDesktopException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, true, userDesktop);
            throw e;
        } catch (CoManagerRequiredException e) {
            // The event names the server ID and name that the port-raising code set on the wrapped
            // tunnel exception, which are this broker's identity and the request's server name.
            TunnelManagerException cause = (TunnelManagerException) e.getCause();
            sendLaunchFailureEvent(EventType.BROKER_POOL_COMANAGER_REQUIRED, launchId, cause.getServerId(),
                    cause.getServerName(), cause, userDesktop);
            throw e;
        } catch (TunnelManagerException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_CANNOT_CONNECT, launchId, e.getServerId(),
                    e.getServerName(), e, userDesktop);
            throw e;
        } catch (IncompatibleAddressingException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_CANNOT_CONNECT, launchId, e.getServerId(),
                    e.getServerName(), e, userDesktop);
            throw e;
        } catch (IncompatibleAlgorithmException e) {
            reportLaunchFailure(EventType.AGENT_LAUNCH_FAILED, launchId, e, false, userDesktop);
            throw e;
        } catch (MaxMultiSessionLimitReachedException | MaxIsolatedSessionLimitReachedException e) {
            reportLaunchFailure(EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, false, userDesktop);
            throw e;
        } catch (Exception e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, true, userDesktop);
            throw e;
        } finally {
            // Runs after both success and failure, so the launch context always logs its outcome
            // once per attempt.
            launchCtx.doLogging();
        }
        return map;
    }

    protected static Gateway selectGateway(PAEContext ctx) {
        // Index and filter come from server configuration. PAEContext.getGateway may throw
        // IndexOutOfBoundsException, which its callers catch to mean that no gateway is known.
        ServerConfiguration c = ServerConfiguration.getServerConfiguration();
        GatewaySelector s = c.getGatewaySelector();
        return ctx.getGateway(s.getIndex(), s.getFilter());
    }

    private void reportLaunchFailureForType(EventType eventDesktop, EventType eventApplication,
            LaunchId launchId, Exception exception, boolean logStackTrace, Map launchInfo) {
        LaunchId launchId2 = launchId;
        Map launchInfo2 = launchInfo;
        // Desktop launch IDs report the desktop event; application and pool IDs report the
        // application event.
        reportLaunchFailure((launchId2.getType() == LaunchId.Type.DESKTOP)
                ? eventDesktop
                : eventApplication,
                launchId2, exception, logStackTrace, launchInfo2);
    }

    private void reportLaunchFailure(EventType eventtype, LaunchId launchId, Exception ex, boolean flag,
            Map launchInfo) {
        reportMachinesLaunchFailure(eventtype, launchId, null, ex, flag, launchInfo);
    }

    void sendLaunchFailureEvent(EventType eventtype, LaunchId launchId, String machineId, String machineName,
            Exception ex, Map machineConfig) {

        log.error("Failed to launch " + launchId.getDn() + " for user " +
                brokerContext.getUserName() + ": " + ex.getMessage());
        if (log.isDebugEnabled())
            log.debug("Exception while launching " + launchId.getDn() + ": ", ex);
        Event e = sessionEventLogger.createSessionEvent(eventtype, brokerContext.getContext());
        String name = Util.nameFromDn(launchId.getDn());
        switch (launchId.getType()) {
            case DESKTOP:
                e.put(EventAttribute.PROP_DESKTOP_ID, name);
                e.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
                break;
            case APPLICATION:
                e.put(EventAttribute.PROP_APPLICATION_ID, name);
            case POOL:
                e.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
            default:
                break;
        }

        String sgDn;
        if ((sgDn = (String) machineConfig.get("serverGroup")) != null) {
            e.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(sgDn));
        }
        e.put(EventAttribute.PROP_MACHINE_ID, machineId);
        e.put(EventAttribute.PROP_MACHINE_NAME, machineName);
        e.put(EventAttribute.PROP_PROTOCOL_ID, getRequestedProtocol(machineConfig, SessionFactory
                .launchMapToSessionType(machineConfig)));
        e.put(EventAttribute.PROP_POOL_GUID, machineConfig.get("objectGUID"));
        sessionEventLogger.send(e);
    }

	void reportLaunchFailure(EventType eventType,
		LaunchId aLaunchId,
		Set<String> machines,
		Exception exception,
		boolean isExceptionForSession,
		Map launchItem)
	{
		// Sends a session event for a failed launch. The stack trace is logged at debug only when
		// isExceptionForSession is set. The same fall-through as in sendLaunchFailureEvent
		// applies, and there is no default case.
		String userName = this.brokerContext.getUserName();
		log.error("Failed to launch " + aLaunchId.getDn() + " for user " + userName + ": " + exception.getMessage());
		if (isExceptionForSession && log.isDebugEnabled()) {
			log.debug("Exception while launching " + aLaunchId.getDn() + ": ", exception);
		}
		Event event = sessionEventLogger.createSessionEvent(eventType, this.brokerContext.getPaeContext());

		String aDnUsername = Util.nameFromDn(aLaunchId.getDn());
		switch (aLaunchId.getType()) {
            case DESKTOP: {
	            event.put(EventAttribute.PROP_DESKTOP_ID, aDnUsername);
	            event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
	            break;
            }
            case APPLICATION: {
	            event.put(EventAttribute.PROP_APPLICATION_ID, aDnUsername);
            }
			case POOL: {
                event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
			}
		}

		String serverGroup;
		if (null != (serverGroup = (String)launchItem.get("serverGroup"))) {
			event.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(serverGroup));
		}

		// Only the first machine of the set is reported.
		if (null != machines && !machines.isEmpty()) {
			String machineName;
			Iterator<String> it = machines.iterator();
			if (it.hasNext()) {
				machineName = it.next();
				// The set holds machine DNs: the name comes from the tracker's VM record when
				// there is one, and the ID from the DN itself.
				VmInformation aVmInfo = DesktopTracker.getInstance().getVmInfoByDn(machineName);
				if (null != aVmInfo) {
					event.put(EventAttribute.PROP_MACHINE_NAME, aVmInfo.getName());
				}
				event.put(EventAttribute.PROP_MACHINE_ID, Util.nameFromDn(machineName));
			}
		}

		event.put(EventAttribute.PROP_PROTOCOL_ID, getRequestedProtocol(launchItem, SessionFactory.launchMapToSessionType(launchItem)));
		event.put(EventAttribute.PROP_POOL_GUID, launchItem.get("objectGUID"));
		sessionEventLogger.send(event);
	}

    /**
     * Returns time when the user session will be timed out.
     */
    public long getTimeToIdle()
    {
        PAEContext userContext = brokerContext.getPaeContext();
        return userContext.getTimeToIdle();
    }

    /**
     * Returns true if the user session has been locked.
     */
    /**
     * @return what the client told the broker about itself, kept in its HTTP session under the
     *         name (e.g. ClientThumbprintSupport); null when it told nothing
     */
    protected Object getClientAttribute(String name) {
        // Null when the handler has no request or the request has no session; the session is never
        // created.
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public boolean isLocked()
    {
        PAEContext userContext = brokerContext.getPaeContext();
        return userContext.isLocked();
    }

    /**
     * This is where we take the launchname and map and kick off going to the session broker
     * and getting a session.
     *
     * @param launchname : Launch item name for which the session shall be launched.
     * @param credentials : Credentials handed on to the farm.
     * @param sslInfo : SSL-related settings handed on to the farm.
     * @param params : Launch item map.
     * @param context : Launch context of the session.
     * @return Output map containing details of launched session.
     */
    Map launchSession(String launchname, Map credentials, Map sslInfo, Map params, SessionLaunchContext context)
    {
        // The gateway ID may be null when this server is its own gateway or none is known; the
        // farm then receives a User without one.
        User userInfo = new User();
        userInfo.setSecurityGatewayId(getSecurityGatewayId());
        return launchSessionWithUser(launchname, credentials, sslInfo, params, context, userInfo);
    }

    /**
     * Asks the farm for a session of this user for the given launch item.
     *
     * @param launchname : Launch item name for which the session shall be launched.
     * @param credentials : Credentials handed on to the farm.
     * @param sslInfo : SSL-related settings handed on to the farm.
     * @param params : Launch item map, holding the pool info, launch protocols, and other launch settings.
     * @param context : Launch context of the session.
     * @param userInfo Information of the User which tries to launch the session.
     * @return Output map containing details of launched session.
     */
    @SneakyThrows
    final Map launchSessionWithUser(String launchname, Map credentials, Map sslInfo, Map params, SessionLaunchContext context, User userInfo)
    {
        // Opens the broker, brokerLaunch and machineSelection timing levels and starts the last
        // one.
        LaunchTimingProfiler timingProfiler = context.getTimingProfiler();
        TimingProfiler timingProfilerBroker = timingProfiler.addBreakdown("broker");
        TimingProfiler timingProfilerLaunch = timingProfilerBroker.addBreakdown("brokerLaunch");
        TimingProfiler timingProfilerMachineSelection = timingProfilerLaunch.addBreakdown("machineSelection");
        timingProfilerMachineSelection.setStart();

        PAEContext userContext = brokerContext.getPaeContext();

        // Copies the user's identity, credentials hints and UPNs from the context into the User
        // the farm works with.
        userInfo.setDN(userContext.getUserDN());
        userInfo.setUserName(userContext.getUser());
        userInfo.setDomainName(userContext.getDomain());
        userInfo.setLocationId(LocalizedMessageSource.getLocationId(this.request));
        userInfo.setUserSid(userContext.getUserSID());
        userInfo.setCertAuthenticated(userContext.getCertAuthenticated());
        userInfo.setSmartCardReader(userContext.getSmartCardReader());
        userInfo.setUpns(userContext.getUpns());
        userInfo.setLoginUpn(userContext.getLoginUpn());
        userInfo.setResolvedUpn(userContext.getResolvedUpn());
        userInfo.setWhfbSessionPin(userContext.getWhfbSessionPin());

        // Application sessions with an idle timeout of 0 never expire when forever sessions are allowed.
        SessionType sessionType = SessionFactory.launchMapToSessionType(params);
        // Application sessions of users allowed forever sessions, whose pool idle timeout is the
        // string "0", get a time to live of -1. Everything else uses the context's app session
        // time to live.
        if (sessionType == SessionType.APPLICATION && userContext.isForeverSessionAllowed() &&
              "0".equals(params.get("idleSessionTimeOut"))) {
           userInfo.setBrokerSessionTimeToLive(-1L);
        } else {
           userInfo.setBrokerSessionTimeToLive(userContext.getAppSessionTimeToLive());
        }

        userInfo.setCertSsoAuthenticatorSource(userContext.getCertSsoAuthenticatorSource());
        userInfo.setSmartCardHintUpn(userContext.getSmartCardHintUpn());

        // Flag holding whether the user is unauthenticated.
        userInfo.setUnauthenticatedAccess(userContext.isUnauthenticatedAccess());

        // Set the hybrid logon mode string only when hybrid logon is enabled.
        String hybridLogonMode = "";
        // The mode string stays empty unless hybrid logon is enabled.
        if (userContext.isHybridLogonEnabled()) {
            hybridLogonMode = userContext.getHybridLogonModeString();
        }
        userInfo.setHybridLogonModeString(hybridLogonMode);

        // A pool that vanished since listing gives NotEntitledException, logged with the launch
        // item's name.
        if (!loadPoolInfo(params)) {
        	log.warn("Pool for selected launch item is not available [" + launchname + "]");
			throw new NotEntitledException();
        }

        PoolType poolType = (PoolType) params.get("serverGroupPoolType");
        boolean poolIsPersistent = poolType.isPersistent();
        boolean poolIsMultiSession = poolType.areMultipleSessionsSupported();

        // For pools without multi-session support, the value 0 refuses application launches and 1
        // refuses desktop launches. Any other value allows both.
        int supportedSessionType = (int)params.get("supportedSessionType");
        if (!poolIsMultiSession
        		&& ((sessionType == SessionType.APPLICATION
        			&& supportedSessionType == 0)
        			|| (sessionType == SessionType.DESKTOP
        			&& supportedSessionType == 1)
        	    )
            ) {
        	throw new NoServersAvailableException.UnsupportedSessionRequestException();
        }


        //set SSO flag
        boolean ssoUsable = false;
        if (sessionType == SessionType.DESKTOP) {
            ssoUsable = userContext.isDesktopSsoUsable();
        } else {
            ssoUsable = userContext.isApplicationSsoUsable();
        }
        userInfo.setSsoUsable(ssoUsable);

        // With SSO usable there are three cases. If client, item and context all allow entraSso,
        // the OID is set and an FSP update is queued. If only the item enables it, SSO is switched
        // off entirely. Otherwise the encrypted password and smart card PIN are passed.
        if (ssoUsable) {
            boolean launchItemEntraSSOEnabled = Boolean.TRUE.equals(params.get("entraSSOEnabled"));
            boolean launchItemEntraAuthAvailable = userContext.isEntraAuthAvailable();
            boolean entraSsoEnabled = this.clientSupportsEntraAuth &&
                    launchItemEntraSSOEnabled &&
                    launchItemEntraAuthAvailable;
            log.debug("Entra SSO is {}abled (client={}, broker={}, WS1={})",
                    entraSsoEnabled ? "en" : "dis", this.clientSupportsEntraAuth,
                    launchItemEntraSSOEnabled, launchItemEntraAuthAvailable);
            userInfo.setEntraSsoUsable(entraSsoEnabled);

            if (entraSsoEnabled) {
                // Copy the Entra user's OID from the PAEContext to the User
                userInfo.setEntraUserOid(userContext.getEntraUserOid());

                // Copy the Entra renewable details from the PAEContext to the renewable object.
                EntraIdFspUpdateContext renewableDetails = new EntraIdFspUpdateContext(userContext.getUserSID());
                renewableDetails.setDomain(userContext.getDomain());
                renewableDetails.setUser(userContext.getUser());
                renewableDetails.setEntraLoginId(userContext.getEntraLoginId());
                renewableDetails.setEntraUserOid(userContext.getEntraUserOid());

                FSPUpdateTask.getInstance().requestFSPUpdate(new EntraIdFspUpdateRequest(renewableDetails));
            } else if (launchItemEntraSSOEnabled) {
                // If Entra SSO is enabled for the launch item but could not be used, disable SSO.
                userInfo.setSsoUsable(false);
            } else {
                // If SSO is still usable, put the encrypted password and smart card PIN into the user info.
                String encPassword;
                String encSmartCardpin = userContext.getEncSmartCardPIN();

                // For Hybrid Logon (username/password) the password is looked up by the UPN.
                if (!userContext.isHybridLogonViaPassword()) {
                   encPassword = userContext.getEncPassword();
                } else {
                   // Hybrid logon by password looks the password up by the first UPN in the set's
                   // iteration order. A missing UPN or password throws
                   // CredentialsMissingException.
                   String upn = userContext.getUpns().stream().findFirst().orElse(null);
                   if (StringUtils.isNotEmpty(upn)) {
                       encPassword = UnauthenticatedAccessUtils.getInstance().getHybridLogonPassword(upn);

                       if (StringUtils.isEmpty(encPassword)) {
                          String largeMessage =
                             "Password not available to continue launch via Unauthenticated Access User (Hybrid Logon - username/password) for user: " +
                                                userContext.getUser();
                          log.warn(largeMessage);
                          throw new CredentialsMissingException(largeMessage);
                       }
                   } else {
                       String largeMessage =
                             "Failed to lookup upn during launch for Unauthenticated Access User (Hybrid Logon - username/password) for user: " +
                                                userContext.getUser();
                       log.warn(largeMessage);
                       throw new CredentialsMissingException(largeMessage);
                   }
                }
                userInfo.setEncPassword(encPassword);
                userInfo.setSmartCardPIN(encSmartCardpin);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("SSO has expired for " + userContext.getUserDisplayName() + " for " + sessionType + " launch.");
            }
        }

        // Replaces the maps that addProtocolInfo stored in "protocols" with a one-name list of the
        // protocol to launch.
        List protocols = this.pickLaunchProtocol(params, sessionType, userInfo.isEntraSsoUsable());
        params.put("protocols", protocols);
        params.put("reverseConnection", this.getReverseConnection());

        // Get the latest tracker state of the pool or desktop.
        TrackerState trackerStateOfPoolOrDesktop = launchDesktop(params, timingProfiler);

        // Unauthenticated users are never given multi-session launches, whatever the item says.
        boolean multiSessionParameter = params.get("multiSessionAllowed") != null && (boolean) params.get("multiSessionAllowed")
                && !userInfo.isUnauthenticatedAccess();

        String launchItemName = (String) params.get("name");
        Farm.PolicyInfo policyInfo;
        // Desktop policies use the launch item's name with the user's SID; application launches
        // use the default policy.
        if (sessionType == SessionType.DESKTOP) {
            policyInfo = getDesktopPolicyInfo(launchItemName, userInfo.getUserSid());
        } else {
            policyInfo = getAppStartSessionPolicies();
        }
        Map policies = policyInfo.getPolicies();
        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Looked up policies for ");
            builder.append(userInfo.getFormattedString()).append(" on ");
            if (sessionType == SessionType.DESKTOP) {
                builder.append("desktop ").append(launchItemName);
            } else if (launchItemName != null) {
                builder.append("application ").append(launchItemName);
            } else {
                builder.append("pool ");
                builder.append(Util.nameFromDn((String) params.get("serverGroup")));
            }
            builder.append(": ").append(policies);
            log.debug(builder.toString());
        }

        // The fallback from an existing session is on by default, and retry on protocol failure is
        // off by default.
        params.put("allowFallback", getCommonConfigBoolean("cs-allowfallbackfromexistingsession", true));
        params.put("retryOnProtocolFailure", getCommonConfigBoolean("cs-allowretryonprotocolfailure", false));
        Farm farm = FarmImp.getFarm(null);

        // Launch must fail if protocol requested for RDSH/Farms is RDP and multiple sessions are enabled.
        if (poolIsMultiSession && "RDP".equals(this.getClientRequestProtocol())) {
            if (multiSessionParameter) {
                log.error("RDS pools cannot support RDP in classroom mode.");
                throw new MultiSessionException.MultiSessionRDSPoolUnsupportedProtocolException();
            }
            Integer maxIsolatedSessions = (Integer) params.get("maxIsolatedSessions");
            int maxIsolatedSessionsForPool = 0;
            if (maxIsolatedSessions != null) {
                maxIsolatedSessionsForPool = maxIsolatedSessions.intValue();
            }
            if (maxIsolatedSessionsForPool > 0) {
                log.error("RDS pools cannot support RDP in isolated mode.");
                throw new IsolatedSessionException.IsolatedSessionRDSPoolUnsupportedProtocolException();
            }
        }

        Map machineIdToSessionsMap = new HashMap<>();
        Map machineIdToStatsMap = new HashMap<>();
        Set<String> machineIdsMarkedForNewSessions = new HashSet<>();

        boolean isRequestedMachinePresent = params.get("requestedMachineName") != null;

        // Convert a specific machine IP address to machine DN.
        String desiredMachineDn = isRequestedMachinePresent ?
                findMachineDnByIp(params.get("requestedMachineName").toString(), (String)params.get("serverGroup")) :
                (String) params.get("serverDn");

        // Example with machines M1 and M2 and target M1: with a requested machine both contribute
        // sessions but only M1 statistics; with only a known serverDn, just M1 contributes;
        // without a target all contribute. Dirty or blocked machines are listed whatever the
        // target.
        for (Map.Entry<String, MachineState> mdnToMachine: trackerStateOfPoolOrDesktop.getMachineStates().entrySet()) {
            String machineDn = mdnToMachine.getKey();
            MachineState state = mdnToMachine.getValue();

            // Machines that are dirty or blocked for new sessions are collected separately.
            if (state.isDirtyForNewSessions() || state.isBlockedForNewSessions()) {
                machineIdsMarkedForNewSessions.add(machineDn);
            }

            // Sessions and statistics are collected for all machines, or only for the desired machine if one is given.
            if (null == desiredMachineDn || desiredMachineDn.isEmpty() || machineDn.equals(desiredMachineDn)) {
                machineIdToSessionsMap.put(
                        machineDn,
                        state.getSessions().stream().map(SessionInformation::toMap).collect(Collectors.toList()));

                machineIdToStatsMap.put(machineDn, state.getStatistics());
            } else {
                // For a requested machine, the sessions of the other machines are still included, but not their statistics.
                if (isRequestedMachinePresent) {
                    machineIdToSessionsMap.put(
                            machineDn,
                            state.getSessions().stream().map(SessionInformation::toMap).collect(Collectors.toList()));
                }
            }
        }

        // A requested machine missing from the tracker state leaves no statistics, which gives
        // ServerNotAvailableException.
        if (isRequestedMachinePresent && machineIdToStatsMap.isEmpty()) {
            log.error("User specified machine is not part of pool.");
            throw new MachineSelectionException.ServerNotAvailableException(params.get("requestedMachineName").toString());
        }

		context.setStatistics(machineIdToStatsMap);

        boolean isLoadBalancingEnabled = isLoadBalancingEnabled(params);

        RemoteSession remoteSession = farm.getSessionForApplication(
            userInfo,
            params,
            policyInfo,
            credentials,
            sslInfo,
            getCapId(),
            multiSessionParameter,
            poolIsMultiSession,
            machineIdToSessionsMap,
            machineIdToStatsMap,
            machineIdsMarkedForNewSessions,
            context,
            isLoadBalancingEnabled,
            isFarmOrRdsPool(params) ? this.rdsLicenseInfo : null,
            poolIsPersistent,
            getClientLaunchTimer());

        // Timings are stored under the new session's GUID so they can be matched later.
        recordLaunchTimings(timingProfiler, remoteSession, sessionType);

        // For "ULTRA" sessions the server address is replaced by the tracker's host number and
        // cached IPv4 and IPv6 addresses. This needs the session to be a ModifiableSession and the
        // machine to be known to the tracker.
        if ("ULTRA".equalsIgnoreCase(remoteSession.getServerProtocol())) {
            ModifiableSession s = (ModifiableSession) remoteSession;
            VmInformation vmInformation = DesktopTracker.getInstance().getVmInfoByDn(remoteSession.getServerDn());
            s.setServerAddress(vmInformation.getIpHostNumber(),
                               vmInformation.getIpHostNumberCached().getIpv4Address(),
                               vmInformation.getIpHostNumberCached().getIpv6Address());
        }

        // Multi-session-for-proving sessions are marked in the directory to log off on disconnect.
        if (remoteSession.isMultiSessionForProving()) {
            Utils.setSessionsLogoffOnDisconnectInLdap(remoteSession.getSessionGuid());
        }

        return buildSessionMap(remoteSession, context, launchname, policies, params);
    }

    private boolean isLoadBalancingEnabled(Map launchItemEnt) {
        // A global "cs-applicationloadbalancingenabled" off gives false. An unknown pool or a
        // missing pool setting gives true. Otherwise the setting must equal "true" ignoring case,
        // so "FALSE" or any other text gives false.
        if (! getCommonConfigBoolean("cs-applicationloadbalancingenabled", true)) {
            return false;
        }

        String serverPoolDn = (String)launchItemEnt.get("serverGroup");
        PoolInformation info = DesktopTracker.getInstance().getPoolInformation(serverPoolDn);
        if (info == null) {
            return true;
        }

        Map lbSettings = info.getRdsLBSettings();
        String lbVal = (String) lbSettings.get("lb-loadIndexLoadBalancingEnabled");
        if (lbVal == null) {
            return true;
        }

        return "true".equalsIgnoreCase(lbVal);
    }

    private static void recordLaunchTimings(LaunchTimingProfiler timingProfiler, RemoteSession remoteSession, SessionType sessionType) {
        // Store the profiler in the LaunchTimingProfilerManager.
        timingProfiler.setSessionGuid(remoteSession.getSessionGuid());
        LaunchTimingProfilerManager.getInstance().addTiming(remoteSession.getSessionGuid(), timingProfiler);

        // Add the session details to the timing profiler.
        timingProfiler.addAttrib(EventAttribute.PROP_USER_SID, remoteSession.getUserSid());
        timingProfiler.addAttrib(EventAttribute.PROP_USER_DISPLAY, remoteSession.getUserDomainName() + "\\" + remoteSession.getUserName());
        timingProfiler.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, remoteSession.getSessionType().toString());
        timingProfiler.addAttrib(EventAttribute.PROP_MACHINE_ID, Util.nameFromDn(remoteSession.getServerDn()));
        timingProfiler.addAttrib(EventAttribute.PROP_GROUP_ID, remoteSession.getServerPoolDn());
        timingProfiler.addAttrib(EventAttribute.PROP_MACHINE_DNS_NAME, remoteSession.getServerDn());
        timingProfiler.addAttrib(EventAttribute.PROP_POOL_ID, Util.nameFromDn(remoteSession.getServerPoolDn()));
        timingProfiler.addAttrib(EventAttribute.PROP_PROTOCOL_ID, remoteSession.getServerProtocol());
        // Only application sessions with a non-blank server session ID record the session ID.
        // SessionNotActiveException leaves it out without failing the launch.
        try {
            String serverSessionId = remoteSession.getServerSessionId();
            // For applications record the session Id.
            if ((sessionType == SessionType.APPLICATION) &&
                 !StringUtils.isBlank(serverSessionId)) {
                timingProfiler.addAttrib(EventAttribute.PROP_SESSION_ID, remoteSession.getSessionId());
            }
        } catch (SessionNotActiveException e) {
            // Ignored so that the launch does not fail; the session Id is then not recorded.
        }
    }

    private Map buildSessionCredentialsMap(RemoteSession remoteSession)
    {
        Map outputParams = new HashMap();

        String userName = remoteSession.getUserName();
        String sessionTicket = null;
        String sessionPassword = null;

        // For LMV brokering sessions, or when no encryption is required, the ticket and password are passed as they are.
        boolean isLMVBrokerSession = isLMVBrokeringSession();
        if (isLMVBrokerSession || !Utils.isEncryptionRequired(request))
        {
            sessionTicket = remoteSession.getFrameworkChannelTicket();
            sessionPassword = remoteSession.getUserPassword();
        }
        else
        {
            // Encrypt the ticket and, if present, the password.
            DestroyableString sessionTicketDS = Utils.encrypt(request, remoteSession.getFrameworkChannelTicket());
            sessionTicket = sessionTicketDS.getCipherString();

            String pwd = remoteSession.getUserPassword();
            if (pwd != null)
            {
                sessionPassword = Utils.encrypt(request, pwd).getCipherString();
            }
        }
        boolean newConnectionNeeded = remoteSession.isNewConnectionRequired();

        if (StringUtils.isBlank(userName)) {
            userName = "";
        }
        outputParams.put("userName", userName);

        // An unauthenticated user gets no password or domain details back.
        if (!remoteSession.isUnauthenticatedAccess()) {
            // The password is only returned when a new connection is needed.
            if (newConnectionNeeded) {
                if (StringUtils.isBlank(sessionPassword)) {
                    sessionPassword = "";
                }
                outputParams.put("userPassword", sessionPassword);
            }

            // Return user's domain name
            String domainName = remoteSession.getUserDomainName();
            if (StringUtils.isBlank(domainName)) {
                domainName = "";
            }
            outputParams.put("userDomainName", domainName);
        }
        else {
           // User policy expects the userPassword and userDomainName attribute to be set. Hence set it to empty string.
           outputParams.put("userPassword", "");
           outputParams.put("userDomainName", "");
        }

        outputParams.put("newConnectionNeeded", newConnectionNeeded);

        outputParams.put("serverProtocol", remoteSession.getServerProtocol());
        outputParams.put("serverSessionState", remoteSession.getState());
        outputParams.put("serverDn", remoteSession.getServerDn());

        // Encrypt the WHFB Pin before passing to client
        String strWhfbPin = remoteSession.getWhfbSessionPin();
        if ( strWhfbPin != null )
        {
           // try-with-resources destroys the encrypted PIN holder after its cipher text is read.
           try (DestroyableString pin = Utils.encrypt(request, strWhfbPin)) {
              strWhfbPin = pin.getCipherString();
           }
        }
        outputParams.put("whfbSessionPin", strWhfbPin);

        outputParams.put("frameworkChannelTicket", sessionTicket);

        // Set framework ssl thumbprint algo and it's value in output map
        ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms strongestTPAlgorithm;
        String thumbprint;
        // With a map of thumbprints, the strongest algorithm both the session and the client's
        // "ClientThumbprintSupport" set accept is chosen. Otherwise the session's single algorithm
        // is used. No algorithm means no thumbprint keys at all.
        if (remoteSession.getSupportedThumbprintsMap() != null && !remoteSession.getSupportedThumbprintsMap().isEmpty()) {
            Map supportedThumbprintsMap = remoteSession.getSupportedThumbprintsMap();
            strongestTPAlgorithm = ThumbprintAlgorithmProvider.getStrongestTPAlgorithm(supportedThumbprintsMap,
                    (Set) this.getClientAttribute("ClientThumbprintSupport"));
            thumbprint = (String) supportedThumbprintsMap.get(strongestTPAlgorithm.Algorithm());
        } else {
            strongestTPAlgorithm = ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms.getAlgo(remoteSession.getFrameworkSSLThumbprintAlg());
            thumbprint = remoteSession.getFrameworkSSLThumbprint();
        }
        if (strongestTPAlgorithm != null) {
            outputParams.put("frameworkSSLThumbprint", thumbprint);
            outputParams.put("frameworkSSLThumbprintAlg", strongestTPAlgorithm.Algorithm());
        } else if (log.isDebugEnabled()) {
            log.debug("No framework algorithm provided");
        }

        return outputParams;
    }

    /**
     * Empty hook, package-private and not final. It runs after address overrides, with the start
     * parameter map or the shadow results, so a subclass can add launch settings.
     */
    void applyLaunchSettings(Map reqOutput, AddressPair endPoint, RemoteSession remoteSession)
    {

    }

    /**
     * Returns the preferDNS setting of the common configuration.
     */
    boolean getPreferDNS()
    {
        return CommonConfiguration.getCommonConfiguration().getPreferDNS();
    }

    private static void applyAddressOverrides(String vmDn, AddressPair endPoint) {
        // Each address is passed through the machine's override values. setAddresses then uses the
        // server address when the overridden protocol address is empty.
        MachineInformation vmInfo = DesktopTracker.getInstance().getMachineInfoByDn(vmDn);

        // Apply IP address overrides if neccessary.
        endPoint.setAddresses(
            AgentAddress.getOverriddenAddress(endPoint.getAddress(), vmInfo.getIpHostNumberOverride()),
            AgentAddress.getOverriddenAddress(endPoint.getProtocolAddress(), vmInfo.getProtocolHostNumberOverride()));
    }

    @SneakyThrows
    private Map buildLaunchParameters(RemoteSession rs, SessionLaunchContext slc, String capId, Map clientPolicy, Map launchApp) {
        PAEContext paeContext = brokerContext.getPaeContext();

        Map<String, Object> startParameters = buildSessionMap(rs);
        startParameters.put("logOffAfterDisconnectTimeout", launchApp.get("logOffAfterDisconnectTimeout"));

        // Registered on the launch context before the scripting and address steps, which can
        // throw.
        slc.setStartParameterMap(startParameters);

        // Application sessions add their static session ID. For forever-session users the pool's
        // idle timeout is passed, and "0" also registers the capId and adds the static GUID as a
        // pending forever session; errors there are only logged.
        if (rs instanceof ApplicationSession) {
            ApplicationSession as = (ApplicationSession)rs;

            startParameters.put("staticApplicationSessionId", as.getStaticApplicationSessionId());
            String idleSessionTimeOut = (String)launchApp.get("idleSessionTimeOut");
            if (paeContext != null) {
                if (paeContext.isForeverSessionAllowed() &&idleSessionTimeOut != null) {
                    startParameters.put("idleSessionTimeOut", idleSessionTimeOut);
                    if (("0").equals(idleSessionTimeOut)) {
                        String capID = getCapId();
                        String staticSessionGuid = rs.getStaticSessionGuid();
                        if (capID != null && staticSessionGuid != null) {
                            try {
                                DesktopTracker.getInstance().addToForeverContextMap(capID, paeContext);
                            } catch (IllegalArgumentException e) {
                                log.error("Error while adding capId {} to the foreverContextMap {}", Redact.renderID(capID),
                                        e.getMessage());
                            }
                            try {
                                paeContext.addForeverSession(staticSessionGuid, SessionState.TYPE_PENDING);
                            } catch (IllegalStateException e) {
                                log.error("staticGuid {} already present in foreverSessionMap", Redact.renderID(staticSessionGuid));
                            }
                        } else {
                            log.error("Cannot track this launch as a forever app");
                            log.debug("capId={}, staticGuid={}", Redact.renderID(capID), Redact.renderID(staticSessionGuid));
                        }
                    }
                }
            }
        }

        // When the client can reuse its connection, no addresses, tokens, scripts or tunnels are
        // prepared.
        if (!rs.isNewConnectionRequired()) {
            return startParameters;
        }

        TimingProfiler broker = slc.getTimingProfiler()
                .addBreakdown("broker")
                .addBreakdown("brokerLaunch");
        LaunchTimingProfiler launchTimingProfiler = slc.getTimingProfiler();
        TimingProfiler tp = launchTimingProfiler.addBreakdown("broker")
                .addBreakdown("brokerLaunch")
                .addBreakdown("sessionScript");

        // "SessionRequested" scripts run only when enabled (on by default) and configured,
        // synchronously unless async scripting is on. A failed script throws
        // ScriptedEventFailureException, reported as a generic launch failure. The timing end is
        // set only when a script ran.
        tp.setStart();
        boolean enableScripting = getCommonConfigBoolean("cs-enablesessionrequestscripting", true);
        boolean enableAsyncScripting = getCommonConfigBoolean("cs-enablesessionrequestscriptingasync", false);
        slc.setInitiatingScripts(enableScripting);

        if (!enableScripting) {
            log.trace("Scripts explicitly disabled");
        } else if (!ScriptingEventHandler.isEventEnabled("SessionRequested")) {
            log.trace("Scripts not configured");
        } else {
            PropertyBag env = new PropertyBag();
            MachineInformation mi = DesktopTracker.getInstance().getMachineInfoByDn(rs.getServerDn());
            ScriptingEventHandler.addSessionInfoToEnvironment(rs, env);
            ScriptingEventHandler.addMachineInfoToEnvironment(mi, env);
            if (!ScriptingEventHandler.callEvent("SessionRequested", env, !enableAsyncScripting)) {
                throw new ScriptedEventFailureException("Script run failure");
            }
            tp.setEnd();
        }

        AddressPair serverAddresses = new AddressPair(rs.getServerAddress(), rs.getProtocolServerAddress());

        applyAddressOverrides(rs.getServerDn(), serverAddresses);

        if (serverAddresses.getProtocolAddress().isEmpty()) {
            serverAddresses.setAddresses(serverAddresses.getServerAddress(), serverAddresses.getServerAddress());
        }

        applyLaunchSettings(startParameters, serverAddresses, rs);

        boolean preferDns = getPreferDNS();

        String protocol = rs.getServerProtocol();
        ClientAddressing clientAddressing = clientAddressing(protocol, preferDns);
        AddressFormatOptions gatewayAddressing = gatewayAddressing(preferDns);

        // These forms are chosen for the gateway's accepted formats and used when traffic goes
        // through the tunnel or co-manager. The null checks below treat null as no usable form.
        String serverIpAddress = serverAddresses.getServerAddress().selectFormat(gatewayAddressing.getSupportedFormats(), gatewayAddressing.getPreferredFormat());
        String protocolServerAddress = serverAddresses.getProtocolAddress().selectFormat(gatewayAddressing.getSupportedFormats(), gatewayAddressing.getPreferredFormat());

        String serverDnsName = serverAddresses.getServerAddress().getDnsName();
        String serverId = Util.nameFromDn(rs.getServerDn());
        String protocolServerDnsName = serverAddresses.getProtocolAddress().getDnsName();

        String protocolToken = rs.getProtocolServerToken();

        int serverPort = rs.getServerPort();

        boolean viaGateway = false;

        // PSG end point setup
        boolean psgAvailable = isDesktopAvailable(protocol);
        boolean isTunnelMode = isTunneled();
        boolean isLiteSessionMode = !isTunnelMode && psgAvailable;
        if (isTunnelMode || isLiteSessionMode) {
            boolean usingDisplayProtocolThroughTunnel = isTunnelMode;
            boolean usingDisplayProtocolThroughPSG = false;
            if (usingDisplayProtocolThroughTunnel) {
                for (String str: DesktopsHandler.SUPPORTED_PROTOCOLS) {
                    if (str.equals(protocol)) {
                        usingDisplayProtocolThroughTunnel = false;
                        break;
                    }
                }
            }
            if (!usingDisplayProtocolThroughTunnel && psgAvailable) {
                usingDisplayProtocolThroughPSG = true;
            }

            if (log.isTraceEnabled()) {
                log.trace("protocol = " + protocol + ", normal session = " + isTunnelMode
                          + ", lite session = " + isLiteSessionMode + ", tunnel display protocol = " + usingDisplayProtocolThroughTunnel
                          + ", co-manage display protocol = " + usingDisplayProtocolThroughPSG);
            }

            if (usingDisplayProtocolThroughTunnel || usingDisplayProtocolThroughPSG) {
                if (protocolServerAddress == null || serverIpAddress == null) {
                    throw new IncompatibleAddressingException("Incompatible gateway addressing features: " + gatewayAddressing, serverId, serverDnsName);
                }
                viaGateway = true;
                if (log.isDebugEnabled()) {
                    log.debug("Handling protocol " + protocol + (usingDisplayProtocolThroughTunnel ? " via tunnel": " via comanager"));
                }
                String incomingServer = request.getServerName();
                String protocolServer = protocolServerAddress;
                int protocolPort = serverPort;
                // True when the session is neither connected nor disconnected, for example a
                // session still being set up.
                boolean sessionRestored = !"CONNECTED".equalsIgnoreCase(rs.getState()) && !"DISCONNECTED".equalsIgnoreCase(rs.getState());
                String serviceInstanceId = paeContext.getServerIdentity();
                TunnelManager.PortReply reply = new TunnelManager.PortReply();

                try {
                    TimingProfiler raiseTunnel = broker
                            .addBreakdown("raiseTunnel");
                    raiseTunnel.setStart();
                    // The tunnel manager raises a client-facing port for the agent's protocol
                    // address and fills the reply with the host, port and token the client must
                    // use.
                    TunnelManager.raiseTunnelPort(getCapId(), protocol, protocolToken, protocolServer, serverPort, protocolServerDnsName, incomingServer,
                            clientAddressing.getClientFeatures(), null, sessionRestored, reply, serviceInstanceId, null);
                    raiseTunnel.setEnd();
                } catch (TunnelManagerException tunnelManagerException) {
                    tunnelManagerException.setServerId(serverId);
                    tunnelManagerException.setServerName(serverDnsName);
                    if (usingDisplayProtocolThroughPSG && tunnelManagerException.isProtocolSupported()) {
                        log.error("No co-management availability for protocol " + protocol
                              + ": " + tunnelManagerException.getMessage());
                        tunnelManagerException.setServerId(serviceInstanceId);
                        tunnelManagerException.setServerName(incomingServer);
                        throw new CoManagerRequiredException(tunnelManagerException, protocol);

                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Cannot raise local port for key protocol " + protocol
                                      + ": " + tunnelManagerException);
                        }
                        throw tunnelManagerException;
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot raise local port for key protocol " + protocol, e);
                    }
                    throw e;
                }
                // Reply values override only when given: a port of 0 keeps the agent port, a
                // missing host falls back to the client's loopback, and a missing token keeps the
                // agent token.
                if (reply.getClientPort() > 0) {
                    serverPort = reply.getClientPort();
                }
                if (reply.getClientHost() != null) {
                    protocolServerAddress = reply.getClientHost();
                } else {
                    protocolServerAddress = clientAddressing.getLocalHost();
                }
                if (reply.getClientToken() != null) {
                    protocolToken = reply.getClientToken();
                }
                if (log.isDebugEnabled()) {
                    final StringBuilder b = new StringBuilder("Local port ");
                    b.append(NetworkAddressUtil.buildSocketAddressString(protocolServerAddress, serverPort));
                    b.append(" raised for key protocol port ");
                    b.append(NetworkAddressUtil.buildSocketAddressString(protocolServer, protocolPort));
                    log.debug(b.toString());
                }
            }
        }

        // On the direct route, addresses are re-chosen in formats the client accepts; an address
        // with no such form gives IncompatibleAddressingException.
        if (!viaGateway) {
            serverIpAddress = serverAddresses.getServerAddress().selectFormat(clientAddressing.getSupportedFormats(), clientAddressing.getPreferredFormat());
            protocolServerAddress = serverAddresses.getProtocolAddress().selectFormat(clientAddressing.getSupportedFormats(), clientAddressing.getPreferredFormat());

            if (protocolServerAddress == null || serverIpAddress == null) {
                throw new IncompatibleAddressingException("Incompatible client addressing features: " + clientAddressing, serverId, serverDnsName);
            }
            if (log.isDebugEnabled()) {
                log.debug("Bypassing gateway for protocol: " + protocol
                          + ". Using server address: " + serverIpAddress
                          + ". Using protocol address: " + NetworkAddressUtil.buildSocketAddressString(protocolServerAddress, serverPort));
            }
        }

        // Cloud sessions get no additional listeners. Non-tunneled sessions get direct addresses:
        // a bare port "443" becomes the server address with that port, and a value containing ":"
        // has "%server%" replaced by the server address. Values that do not parse are skipped.
        if (!paeContext.isCloudSession()) {
            Map<String, String> additionalListeners = null;
            if (!isTunnelMode) {
                // Send direct addresses to the client
                additionalListeners = rs.getAdditionalListeners();
                Map<String, String> newAdditionalListeners = new HashMap<>();

                if (additionalListeners != null) {
                    for (Map.Entry<String, String> entry: additionalListeners.entrySet()) {
                        String pathKey = entry.getKey();
                        String path = entry.getValue();
                        String address;
                        if (path.indexOf(':') < 0) {
                            int port;
                            try {
                                port = Integer.parseInt(path);
                            } catch (NumberFormatException e) {
                                log.warn("Unable to parse port for listener " + pathKey + ". Value was: " + path);
                                continue;
                            }
                            address = NetworkAddressUtil.buildSocketAddressString(serverIpAddress, port);
                        } else {
                            address = StringUtils.replace(path, "%server%", NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverIpAddress));
                        }
                        newAdditionalListeners.put(pathKey, address);
                        if (log.isDebugEnabled()) {
                            log.debug("Passing direct address to client for " + pathKey + " for port: " + address);
                        }
                    }
                }
                additionalListeners = newAdditionalListeners;
            } else {
                // tunneled, use the local address
                additionalListeners = rs.getAdditionalListeners();
                Map<String, String> localListeners = new HashMap<>();
                if (additionalListeners != null) {
                    for (Map.Entry<String, String> entry: additionalListeners.entrySet()) {
                        String pathKey = entry.getKey();
                        String path = entry.getValue();
                        String host = clientAddressing.getLocalHost();
                        int port;
                        if (path.indexOf(':') < 0) {
                            int realPort;
                            try {
                                realPort = Integer.parseInt(path);
                            } catch (NumberFormatException e) {
                                log.warn("Unable to parse port for listener " + pathKey + ". Value was: " + path);
                                continue;
                            }
                            try {
                                port = TunnelManager.raiseTunnelPort(getCapId(), serverIpAddress, realPort, null, 0);
                            } catch (Exception e) {
                                log.warn("Cannot raise local port for " + pathKey + ", some functionality may not be available");
                                if (log.isDebugEnabled()) {
                                    log.debug("Cannot raise simple port " + realPort, e);
                                }
                                continue;
                            }
                        } else {
                            path = StringUtils.replace(path, "%server%", NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverIpAddress));
                            TunnelManager.PortReply reply = new TunnelManager.PortReply();
                            try {
                                TunnelManager.raiseTunnelPort(getCapId(), path, null, reply);
                            } catch (Exception e) {
                                log.warn("Cannot raise local port for " + pathKey + ", some functionality may not be available");
                                if (log.isDebugEnabled()) {
                                    log.debug("Cannot raise cs port " + path, e);
                                }
                                continue;
                            }
                            if (reply.getClientHost() != null) {
                                host = reply.getClientHost();
                            }
                            port = reply.getClientPort();
                        }
                        localListeners.put(pathKey, NetworkAddressUtil.buildSocketAddressString(host, port));
                        if (log.isDebugEnabled()) {
                            log.debug("Local port " + port + " raised for additional listener " + pathKey + " for port: " + path);
                        }
                    }
                }
                additionalListeners = localListeners;
            }

            startParameters.put("additionalListeners", additionalListeners);
        }

        startParameters.put("serverAddress", serverIpAddress);
        startParameters.put("localServer", protocolServerAddress);
        startParameters.put("localPort", serverPort);
        // Filled from the string policy values of toPolicyInfo; a key missing there gives null
        // here.
        startParameters.put("enableUsb", clientPolicy.get(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName()));
        startParameters.put("enableMmr", clientPolicy.get(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName()));

        // The token is encrypted only for non-LMV sessions with a token, when token encryption is
        // enabled and a key exists; the holder is destroyed after use.
        if (!isLMVBrokeringSession()
            && StringUtils.isNotEmpty(protocolToken)
            && Utils.isTokenEncryptionEnabled(request) && Utils.hasTokenEncryptionKey(request)) {
            try (DestroyableString token = Utils.encryptToken(request, protocolToken)) {
                protocolToken = token.getCipherString();
            }
        }
        startParameters.put("protocolToken", protocolToken);

        startParameters.put("usbVirtualChannelEnabled", rs.isUsbVirtualChannelEnabled());

        // When the session has RDS licence data it writes its own entries into the start
        // parameters.
        RdsLicenseInfo rdsLicense = rs.getRdsLicenseInfo();
        if (rdsLicense != null) {
            rdsLicense.storeLicense(startParameters);
        }
        startParameters.put("sessionId", rs.getSessionId());

        // Login ID, auth data and the configured resource URI are sent only when the agent
        // returned entraSso auth data.
        if (StringUtils.isNotBlank(rs.getEntraAuthData())) {
            startParameters.put("entraLoginId", paeContext.getEntraLoginId());
            startParameters.put("entraAuthData", rs.getEntraAuthData());
            String entraSSOResourceUri = CommonConfiguration.getCommonConfiguration().getEntraSSOResourceUri();
            startParameters.put("entraResourceUri", entraSSOResourceUri);
        }
        return startParameters;
    }

    final ClientAddressing clientAddressing(String protocol, boolean preferDns)
    {
        // Features may be null, which leaves only IPv4, or only IPv6 on an IPv6-only network, with
        // no DNS and no pre-launch support.
        Set clientFeatures = getClientFeaturesFromSession();

        if (log.isTraceEnabled()) {
            log.trace("Client features: " + clientFeatures
                        + ", protocol=" + protocol
                        + ", preferDNS=" + preferDns);
        }

        ClientAddressing ca = new ClientAddressing(clientFeatures, protocol, preferDns);

        if (log.isDebugEnabled()) {
            log.debug("Client addressing features: " + ca);
        }
        return ca;
    }

    private Set getClientFeaturesFromSession() {
        // A request without a session throws IllegalStateException, which is logged and turned
        // into null.
        Set clientFeatures = null;

        try {
            clientFeatures = (Set<String>)getSessionAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        } catch (IllegalStateException e) {
            log.warn("Cannot get client addressing features: " + e.getMessage());
        }
        return clientFeatures;
    }

    final AddressFormatOptions gatewayAddressing(boolean preferDns)
    {
        // The gateway's feature string is split on commas, semicolons or spaces by
        // AddressFormatOptions; null means no extra formats.
        String gwFeatures = brokerContext.getGatewayFeatures();

        if (log.isTraceEnabled()) {
            log.trace("Gateway features: " + (gwFeatures != null ? gwFeatures : "[]")
                        + ", preferDNS=" + preferDns);
        }

        AddressFormatOptions ga = new AddressFormatOptions(gwFeatures, preferDns);

        if (log.isDebugEnabled()) {
            log.debug("Gateway addressing features: " + ga);
        }
        return ga;
    }

    private Map addBrokerHeaders(Map headers, Map launchApp) {
        // Removes earlier "Broker_" keys, then adds URL, tunnel flags, tags, addresses, user,
        // domain and farm ID. Tags and pool tags are joined with ";" and skipped for LMV sessions.
        if (headers == null) {
            headers = new HashMap();
        }

        // remove old Broker headers
        for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            if (key.regionMatches(true, 0, "Broker_", 0, 7)) {
                i.remove();
            }
        }

        headers.put("Broker_URL", getBrokerUrl());
        headers.put("Broker_Tunneled", Boolean.toString(isTunneled()));
        if (isTunneled()) {
            PortalTunnelManager tm = (PortalTunnelManager)getSessionAttribute("net.calvero.TunnelManager");
            if (tm != null) {
                headers.put("Broker_Tunnel_URL", tm.getTunnelUrl());
            }
        }
        ServerConfiguration serverConfiguration = ServerConfiguration.getServerConfiguration();
        if (!isLMVBrokeringSession()) {
            Set tags = serverConfiguration.getBrokerTags();
            if (tags != null && tags.size() > 0) {
                StringBuilder tagString = new StringBuilder();
                for (Iterator i = tags.iterator(); i.hasNext();) {
                    String tag = (String)i.next();
                    if (tagString.length() > 0) {
                        tagString.append(';');
                    }
                    tagString.append(tag);
                }
                headers.put("Broker_Tags", tagString.toString());
            }
            List poolTags = (List)launchApp.get("entitlementsTags");
            if (poolTags != null && poolTags.size() > 0) {
                StringBuilder tagString = new StringBuilder();
                for (Iterator i = poolTags.iterator(); i.hasNext();) {
                    String tag = (String)i.next();
                    if (tagString.length() > 0) {
                        tagString.append(';');
                    }
                    tagString.append(tag);
                }
                headers.put("Broker_Pool_Tags", tagString.toString());
            }
        }

        PAEContext paeContext = brokerContext != null ? brokerContext.getPaeContext() : null;
        List gatewayIpAddresses = paeContext != null ? paeContext.getRequestPath() : null;
        if (gatewayIpAddresses == null || gatewayIpAddresses.isEmpty()) {
            if (paeContext == null) {
                log.error("No user context!");
            } else {
                log.warn("No gateway info - probably old CPA partner");
            }
            headers.put("Broker_Remote_IP_Address", request.getRemoteAddr());
        } else {
            String sGatewayPath = gatewayIpAddresses.toString();
            // remove braces
            headers.put("Broker_Request_Path", sGatewayPath.substring(1, sGatewayPath.length() - 1));
            headers.put("Broker_Remote_IP_Address", (String)gatewayIpAddresses.get(0));
        }
        headers.put("Broker_DNS_Name", serverConfiguration.getLocalComputerName());
        headers.put("Broker_UserName", getUserName());
        headers.put("Broker_DomainName", getUserDomain());
        String farmDn = (String)launchApp.get("serverGroup");
        if (StringUtils.isNotEmpty(farmDn)) {
            // The farm ID is the pool's CN; the context is closed by try-with-resources.
            try (VDIContext context = VDIContextFactory.defaultVDIContextUnchecked()) {
                headers.put("Broker_Farm_ID", AdamPoolManager.getInstance().getCN(context, farmDn));
            }
        }
        return headers;
    }

    public String getBrokerUrl() {
        return NetworkAddressUtil.buildURIString(request.getScheme(), request.getServerName(), request.getServerPort());
    }

    public CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return brokerContext.getPaeContext().getCertSsoAuthenticatorSource();
    }

    public boolean isPasswordAvailable() {
        return brokerContext.getPaeContext().isPasswordAvailable();
    }

    public boolean isTunneled() {
        return brokerContext.isTunneled();
    }

    public final boolean isDesktopAvailable(String protocol) {
        // False for "PCOIP" whenever the PSG is required; otherwise brokerContext reports whether
        // the protocol is co-managed.
        if (isPcoipPsgRequired(protocol)) {
            return false;
        }
        return brokerContext.isProtocolCoManaged(protocol);
    }

    public final String getServerGroupForDesktop(String serverDn) {
        // Any lookup failure or missing launch app gives null instead of an exception.
        Map desktopLaunchApp = null;
        try {
            desktopLaunchApp = brokerContext.getLaunchApp(serverDn);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to get pool from launchApp.");
            }

            return null;
        }
        if (desktopLaunchApp == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to get launchApp for desktopDN: " + serverDn);
            }
            return null;
        }
        return (String) desktopLaunchApp.get("serverGroup");
    }

    protected boolean isLaunchAllowed(Map launchApp) {
        // Cloud-managed items may launch only in cloud sessions; the result is passed to the
        // tracker as its launching flag.
        return ! (isCloudManaged(launchApp) && !isCloudSession());
    }

    @SneakyThrows
    protected static String findMachineDnByIp(String sessionIp, String poolDn) {
        // The first machine in the pool whose host number equals the given IP, ignoring case; none
        // gives MachineNotFound.
        DesktopTracker tracker = DesktopTracker.getInstance();
        PoolInformation pi = tracker.getPoolInformation(poolDn);
        Optional<MachineInformation> machineInfo = pi.getAllMachines().stream()
            .filter(mi -> sessionIp.equalsIgnoreCase(mi.getIpHostNumber()))
            .findFirst();
        if (machineInfo.isEmpty()) {
            throw new MachineNotFound(sessionIp);
        }
        return machineInfo.get().getNormalizedItemDn();
    }
   /**
    * Holds the same three names, in the same order, as SUPPORTED_PROTOCOLS.
    */
   public static final String[] DEFAULT_PROTOCOL_ORDER = new String[]{"PCOIP", "RGS", "BLAST"};

   @SneakyThrows
   private TrackerState launchDesktop(Map parameters, LaunchTimingProfiler profiler) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      String serverGroupDn = (String)parameters.get("serverGroup");
      Boolean assignOnFirstLogon = (Boolean)parameters.get("assignOnFirstLogon");
      boolean launching = this.isLaunchAllowed(parameters);
      PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
      TrackerState result = this.fetchTrackerState(serverGroupDn, true, profiler, launching, (ILoadBalancingPolicy)null);
      if (null != result.getMachineStates() && !result.getMachineStates().isEmpty()) {
         Set maintenanceGuests = new HashSet();
         Set blockedVersionGuests = new HashSet();
         Iterator guestDnIterator = result.getDNs().iterator();

         while(guestDnIterator.hasNext()) {
            String guestDn = (String)guestDnIterator.next();
            VmInformation guest = tracker.getVmInfoByDn(guestDn);
            if (null != guest) {
               if (guest.isBeingMaintained()) {
                  maintenanceGuests.add(guestDn);
                  guestDnIterator.remove();
               } else if (guest.isBlockedAgentVersion(pool.isLinuxOnly())) {
                  blockedVersionGuests.add(guestDn);
               }
            }
         }

         if (result.getDNs().isEmpty()) {
            throw new NoServersAvailableException.DesktopInMaintenanceException(maintenanceGuests);
         }

         if (result.getDNs().size() == blockedVersionGuests.size()) {
            throw new NoServersAvailableException.BlockedAgentVersionException(PoolManager.GetPoolManager().agentRestrictionMessage, tracker.getVmInfoByDn((String)blockedVersionGuests.iterator().next()).getName());
         }

         return result;
      } else {
         this.brokerContext.getContext();
         String poolName = Util.nameFromDn(serverGroupDn);
         PoolType pType = getServerGroupPoolType(parameters);
         // Without machine states, persistent pools with assigned machines report those as
         // unavailable. Without assignments, they report no machine unless assign-on-first-logon
         // applies and launching is allowed.
         if (pType.isPersistent()) {
            Set desktops = this.getAssignedDns(serverGroupDn);
            if (null != desktops && !desktops.isEmpty()) {
               log.warn("Pool control for desktop " + poolName + " reports machine assigned to " + this.getUserDomain() + "\\" + this.getUserName() + " is unavailable");
               throw new NoServersAvailableException.AssignedUnavailableException(desktops);
            }

            if (!assignOnFirstLogon || !launching) {
               log.warn("Pool control for desktop " + poolName + " reports no machine assigned to " + this.getUserDomain() + "\\" + this.getUserName());
               throw new NoServersAvailableException.NoMachineAssignedException();
            }
         }

         if (log.isDebugEnabled()) {
            // Pool statistics are logged only at debug and only under the pool's read lock, which
            // is released in finally.
            if (pool != null && pool.lockForRead()) {
               try {
                  PoolInformation.PoolStats poolStats = pool.buildStats();
                  log.debug("Pool stats for " + serverGroupDn + " at failed launch: " + String.valueOf(poolStats.toMap()));
               } catch (Exception e) {
                  log.debug("Exception while printing info for " + serverGroupDn + " on failed launch", e);
               } finally {
                  pool.releaseReadLock();
               }
            } else {
               log.debug("Unable to retrieve pool info for " + serverGroupDn + " with read lock");
            }
         }

         // Floating pools, and persistent pools awaiting first-logon assignment, end here as
         // empty.
         log.warn("Pool control for desktop " + poolName + " has no more machines to satisfy requests for desktops, for user " + this.getUserDomain() + "\\" + this.getUserName());
         throw new NoServersAvailableException.PoolEmptyException();
      }
   }

   final Set getAssignedDns(String serverGroupDn) {
      String userSid = this.getUserSID();
      DesktopTracker tracker = DesktopTracker.getInstance();
      return tracker.getAssignedDnSetForPoolAndUser(serverGroupDn, userSid);
   }

   // requireMachine is not passed on: this lookup never requires a machine
   private TrackerState getPoolTrackerState(String serverGroupDn, boolean requireMachine, ILoadBalancingPolicy loadBalanceStrategy) {
      // Never requires a machine and passes no profiler, so it only reads the current state
      // without choosing a machine.
      return this.fetchTrackerState(serverGroupDn, false, (TimingProfiler)null, true, loadBalanceStrategy);
   }

   private TrackerState fetchTrackerState(String serverGroupDn, boolean requireMachine, TimingProfiler profiler, boolean launching, ILoadBalancingPolicy loadBalanceStrategy) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      String userSid = this.getUserSID();
      // The tracker works per pool and user SID. The launching flag and the load-balancing
      // strategy go through unchanged, and the returned DNs are logged.
      TrackerState result = tracker.getTrackerStateForPoolAndUser(serverGroupDn, userSid, requireMachine, profiler, launching, loadBalanceStrategy);
      if (null != result.getDNs()) {
         logTrackerResult(serverGroupDn, userSid, result.getDNs());
      }

      return result;
   }

   private static void logTrackerResult(String serverGroupDn, String userSid, Set guestDns) {
      // Debug shows the DN count and trace lists every DN, each on its own line.
      if (log.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append("For user [");
         sb.append(userSid);
         sb.append("] and pool [");
         sb.append(serverGroupDn);
         sb.append("] DesktopTracker returned ");
         if (null == guestDns) {
            sb.append("null guest DNs");
            log.debug(sb);
         } else {
            sb.append(guestDns.size());
            sb.append(" guest DNs");
            log.debug(sb);
            if (log.isTraceEnabled()) {
               sb.append(':');

               for (String dn : (Set<String>)guestDns) {
                  sb.append('\n');
                  sb.append(" * ");
                  sb.append(dn);
               }

               log.trace(sb);
            }

         }
      }
   }

   private void refreshDesktopSession(String serverGroupDn, Map parameters, boolean getDetails) {
      // getDetails here is the item's multi-session flag, so multi-session users only pick up
      // sessions from the request's location.
      this.populateDesktopSession(serverGroupDn, parameters, getDetails, false, (PoolLoadStatistics)null, (ILoadBalancingPolicy)null, this.getPoolTrackerState(serverGroupDn, false, (ILoadBalancingPolicy)null));
   }

   protected final void populateDesktopSession(String serverGroupDn, Map parameters, boolean getDetails, boolean preLaunchCheck, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy, TrackerState trackerState) {
      // Collects the user's desktop sessions from every machine and picks one. With getDetails,
      // only sessions at the request's location qualify; with several sessions and no getDetails,
      // location is required but falls back to the first. The chosen session's fields go into
      // parameters. Errors are only logged.
      DesktopTracker tracker = DesktopTracker.getInstance();
      PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
      logPoolLoadStats(serverGroupDn, pool, loadStats, loadBalanceStrategy);
      if (null != trackerState.getMachineStates() && 0 != trackerState.getMachineStates().size()) {
         try {
            List sessions = new ArrayList();
            Iterator machineIterator = trackerState.getMachineStates().values().iterator();

            collectSessions:
            while(true) {
               while(true) {
                  if (!machineIterator.hasNext()) {
                     break collectSessions;
                  }

                  MachineState ms = (MachineState)machineIterator.next();
                  Collection vmSessions = ms.getSessions();
                  Map vmStatistics = ms.getStatistics();
                  if (vmSessions != null) {
                     Iterator sessionIterator = vmSessions.iterator();

                     while(sessionIterator.hasNext()) {
                        SessionInformation sessionInfo = (SessionInformation)sessionIterator.next();
                        if (null != sessionInfo) {
                           RemoteSession rs = sessionInfo.generateRemoteSession(vmStatistics, preLaunchCheck);
                           if (rs instanceof DesktopSession) {
                              sessions.add((DesktopSession)rs);
                           }
                        }
                     }
                  }
               }
            }

            if (sessions.size() > 0) {
               boolean locationRequired = getDetails;
               boolean ignoreLocation = false;
               if (sessions.size() > 1 && !getDetails) {
                  log.warn("User " + this.getUserName() + " [" + this.getUserSID() + "] has multiple (" + sessions.size() + ") desktop sessions in pool " + serverGroupDn + ". Desktop sessions: " + sessions);
                  ignoreLocation = true;
                  locationRequired = true;
               }

               RemoteSession selected = null;
               Iterator candidateIterator = sessions.iterator();

               // Among usable sessions, the first one with a user DN wins; if none has a DN, the
               // last usable one stays selected. Example: S1 with no DN at the request's location
               // and S2 with a DN elsewhere, location required, gives S1.
               while(candidateIterator.hasNext()) {
                  RemoteSession session = (RemoteSession)candidateIterator.next();
                  boolean use = false;
                  if (!locationRequired) {
                     use = true;
                  } else if (StringUtils.isNotBlank(session.getLocationId()) && session.getLocationId().equals(LocalizedMessageSource.getLocationId(this.request))) {
                     use = true;
                  }

                  if (use) {
                     selected = session;
                     if (!StringUtils.isBlank(session.getUserDn())) {
                        break;
                     }

                     if (log.isDebugEnabled()) {
                        log.debug("non-View session: " + session + " for pool: " + serverGroupDn);
                     }
                  }
               }

               if (selected == null && ignoreLocation) {
                  log.warn("Could not find a session that matched location requirements.  Using the first session we found instead");
                  selected = (RemoteSession)sessions.get(0);
               }

               if (selected != null) {
                  if (selected.getState() != null) {
                     // These keys, such as SCASESSIONID, SESSIONGUID, CONNECTIONID, SESSIONTYPE
                     // and USERSID, are the ones that filterSessionMapsForUnlock and
                     // matchesSession read.
                     parameters.put("state", selected.getState().toLowerCase());
                  }

                  if (selected.getSessionId() != null) {
                     parameters.put("sessionId", selected.getSessionId());
                     parameters.put("SCASESSIONID", selected.getSessionId());
                  }

                  if (selected.getSessionGuid() != null) {
                     parameters.put("SESSIONGUID", selected.getSessionGuid());
                  }

                  if (selected.getStaticSessionGuid() != null) {
                     parameters.put("staticSessionGuid", selected.getStaticSessionGuid());
                  }

                  if (selected.getServerDn() != null) {
                     parameters.put("serverDn", selected.getServerDn());
                  }

                  if (selected.getStartTime() != null) {
                     parameters.put("startTime", selected.getStartTime());
                  }

                  if (selected.getStartTick() != null) {
                     parameters.put("startTick", selected.getStartTick());
                  }

                  if (selected.getLastConnectTick() != null) {
                     parameters.put("lastConnectTick", selected.getLastConnectTick());
                  }

                  if (selected.getLastDisconnectTick() != null) {
                     parameters.put("lastDisconnectTick", selected.getLastDisconnectTick());
                  }

                  if (selected.getMessageTimeDiff() != null) {
                     parameters.put("messageTimeDiff", selected.getMessageTimeDiff());
                  }

                  if (selected.getCapId() != null) {
                     parameters.put("CONNECTIONID", selected.getCapId());
                  }

                  if (selected.getSessionType() != null) {
                     parameters.put("SESSIONTYPE", selected.getSessionType().toString());
                  }

                  if (selected.getUserSid() != null) {
                     parameters.put("USERSID", selected.getUserSid());
                  }

                  // ENTRAAUTHENABLED is written only when true; readers default the missing key to
                  // false.
                  if (selected.isEntraAuthEnabled()) {
                     parameters.put("ENTRAAUTHENABLED", "true");
                     return;
                  }
                  return;
               }
            }
         } catch (Exception e) {
            String error = "Problem retrieving state for user " + this.getUserName() + " [" + this.getUserSID() + "] for pool " + serverGroupDn;
            log.error(error);
            log.debug(error, e);
         }

      }
   }

   protected final TrackerState getTrackerState(String serverGroupDn, ILoadBalancingPolicy loadBalanceStrategy) {
      return this.getPoolTrackerState(serverGroupDn, false, loadBalanceStrategy);
   }

   protected final List buildAppSessionMaps(String serverGroupDn, Map parameters, boolean getDetails, boolean preLaunchSession, boolean preLaunchCheck, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy, TrackerState trackerState) {
      // Without machine states the result is empty, even for pre-launch. Otherwise the user's app
      // sessions are collected, a fake one is added for empty pre-launch pools, the sessions are
      // filtered by location, connection and nested mode, and each one is turned into a map.
      if (null != trackerState.getMachineStates() && 0 != trackerState.getMachineStates().size()) {
         List protocolsSupportedByClient = (List)parameters.get("protocols");
         Boolean protocolMatch = (Boolean)parameters.get("protocolMatch");
         String serverGroupHash = (String)parameters.get("serverGroupHash");
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
         logPoolLoadStats(serverGroupDn, pool, loadStats, loadBalanceStrategy);

         Object result;
         try {
            List appSessions = new ArrayList();
            Iterator machineIterator = trackerState.getMachineStates().values().iterator();

            collectSessions:
            while(true) {
               while(true) {
                  if (!machineIterator.hasNext()) {
                     break collectSessions;
                  }

                  MachineState ms = (MachineState)machineIterator.next();
                  Collection vmSessions = ms.getSessions();
                  Map vmStatistics = ms.getStatistics();
                  if (!vmSessions.isEmpty()) {
                     Iterator sessionIterator = vmSessions.iterator();

                     while(sessionIterator.hasNext()) {
                        SessionInformation sessionInfo = (SessionInformation)sessionIterator.next();
                        if (null != sessionInfo) {
                           RemoteSession rs = sessionInfo.generateRemoteSession(vmStatistics, preLaunchCheck);
                           if (rs instanceof ApplicationSession) {
                              appSessions.add((ApplicationSession)rs);
                           }
                        }
                     }
                  }
               }
            }

            boolean locationRequired = getDetails;
            boolean ignoreLocation = false;
            if (appSessions.size() > 1 && !getDetails) {
               log.warn("User " + this.getUserName() + " [" + this.getUserSID() + "] has multiple (" + appSessions.size() + ") app sessions in pool " + serverGroupDn + ". App sessions: " + appSessions);
               ignoreLocation = true;
               locationRequired = true;
            }

            String capId = this.getCapId();
            String locationId = LocalizedMessageSource.getLocationId(this.request);
            if (appSessions.isEmpty()) {
               if (!preLaunchSession) {
                  return Collections.emptyList();
               }

               // The fake session is disconnected, runs on server "FAKE" with session ID "0" and
               // the default app protocol, and is flagged FAKESESSION so verifySessionOwner
               // accepts it without a tracker check.
               Map fakeSessionSettings = new HashMap();
               fakeSessionSettings.put("STATE", "Disconnected");
               fakeSessionSettings.put("SESSIONTYPE", SessionType.APPLICATION.toString());
               fakeSessionSettings.put("USERDN", this.getUserDn());
               fakeSessionSettings.put("BROKERUSERSID", this.getUserSID());
               fakeSessionSettings.put("USERNAME", this.getUserName());
               fakeSessionSettings.put("DOMAINNAME", this.getUserDomain());
               fakeSessionSettings.put("SERVERDN", "FAKE");
               fakeSessionSettings.put("SERVERDNSNAME", "");
               fakeSessionSettings.put("SESSIONID", "0");
               fakeSessionSettings.put("CONNECTIONID", this.getCapId());
               fakeSessionSettings.put("LOCATIONID", LocalizedMessageSource.getLocationId(this.request));
               fakeSessionSettings.put("PROTOCOL", this.getDefaultProtocol(SessionType.APPLICATION));
               fakeSessionSettings.put("SERVERPOOLDN", serverGroupDn);
               fakeSessionSettings.put("REMOTABLECONTENT", Boolean.FALSE.toString());
               fakeSessionSettings.put("FAKESESSION", Boolean.TRUE.toString());
               RemoteSession fakeApp = FarmImp.getFarm((String)null).generateSession(fakeSessionSettings, fakeSessionSettings);
               if (log.isDebugEnabled()) {
                  log.debug("Generated fake session: " + fakeApp.getSessionId());
               }

               appSessions.add((ApplicationSession)fakeApp);
            }

            List filteredSessions = new ArrayList();
            Iterator appSessionIterator = appSessions.iterator();

            while(true) {
               while(appSessionIterator.hasNext()) {
                  ApplicationSession session = (ApplicationSession)appSessionIterator.next();
                  boolean use = false;
                  // Authenticated single-session launches follow the location rule.
                  // Unauthenticated users and multi-session launches need both the location and
                  // the capId to match, ignoring case.
                  if (!this.isUnauthenticatedAccess() && !session.isMultiSessionLaunch()) {
                     if (!locationRequired) {
                        use = true;
                     } else if (StringUtils.isNotBlank(session.getLocationId()) && session.getLocationId().equals(locationId)) {
                        use = true;
                     }
                  } else if (StringUtils.equalsIgnoreCase(session.getLocationId(), locationId) && StringUtils.equalsIgnoreCase(session.getCapId(), capId)) {
                     use = true;
                  }

                  // Sessions launched by nested-mode clients are offered only to nested clients,
                  // unless configuration allows nested sessions to reconnect automatically.
                  if (use && (this.nestedModeClient || !session.isNestedModeClient() || !CommonConfiguration.getCommonConfiguration().isDisallowAutoReconnectNestedSession())) {
                     filteredSessions.add(session);
                  }
               }

               // When location was required only because of several sessions and nothing matched,
               // authenticated users get the full list of collected sessions.
               if (filteredSessions.isEmpty() && ignoreLocation && !this.isUnauthenticatedAccess()) {
                  log.debug("Could not find any sessions that met the additional location requirements. Using sessions that met all other requirements.");
                  filteredSessions = appSessions;
               }

               List sessions = new ArrayList();
               Iterator filteredIterator = filteredSessions.iterator();

               while(filteredIterator.hasNext()) {
                  ApplicationSession session = (ApplicationSession)filteredIterator.next();
                  Map sessionMap = new HashMap();
                  sessions.add(sessionMap);
                  if (session.getState() != null) {
                     sessionMap.put("state", session.getState().toLowerCase());
                  }

                  if (session.getSessionId() != null) {
                     sessionMap.put("sessionId", session.getSessionId());
                  }

                  if (session.getStaticApplicationSessionId() != null) {
                     sessionMap.put("staticApplicationSessionId", session.getStaticApplicationSessionId());
                  }

                  if (session.getStaticSessionGuid() != null) {
                     sessionMap.put("staticSessionGuid", session.getStaticSessionGuid());
                  }

                  sessionMap.put("remotableAssets", Boolean.toString(session.hasRemotableContent()));
                  sessionMap.put("protocolMatch", protocolMatch);
                  sessionMap.put("protocols", protocolsSupportedByClient);
                  sessionMap.put("serverGroupHash", serverGroupHash);
                  sessionMap.put("preLaunchSession", preLaunchSession);
                  sessionMap.put("appHistory", session.getAppHistory());
                  sessionMap.put("serverGroup", serverGroupDn);
                  sessionMap.put("serverProtocol", session.getServerProtocol());
                  sessionMap.put("multiSession", session.isMultiSessionLaunch());
                  sessionMap.put("isolatedSession", session.isIsolatedSessionLaunch());
                  sessionMap.put("nestedModeClient", session.isNestedModeClient());
               }

               result = sessions;
               break;
            }
         } catch (Exception e) {
            String error = "Problem retrieving state for user " + this.getUserName() + " [" + this.getUserSID() + "] for pool " + serverGroupDn;
            log.error(error);
            log.debug(error, e);
            return Collections.emptyList();
         }

         return (List)result;
      } else {
         return Collections.emptyList();
      }
   }

   private static void logPoolLoadStats(String serverGroupDn, PoolInformation pool, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy) {
      // Only with both a strategy and a stats object; the pool DN and load index are written into
      // the caller's stats object.
      if (null != loadBalanceStrategy && null != loadStats) {
         loadStats.setPoolDn(serverGroupDn);
         loadStats.setLoadIndex(loadBalanceStrategy.getPoolLoadIndex(pool));
         log.trace("Pool load stats: {}", new Object[]{loadStats.toString()});
      }

   }

   final BasicAttributes toAttributes(List nameValuePairs) {
      // All pairs go into one multi-valued "pae-NameValuePair" attribute as "name=value" strings.
      // Example: [a=1, b=x=y] gives "a=1" and "b=x=y".
      BasicAttributes results = new BasicAttributes();
      results.put(toNameValueAttribute(nameValuePairs));
      return results;
   }

   private static BasicAttribute toNameValueAttribute(List nameValuePairs) {
      BasicAttribute nvp = new BasicAttribute("pae-NameValuePair");
      Iterator pairIterator = nameValuePairs.iterator();

      while(pairIterator.hasNext()) {
         NameValuePair pair = (NameValuePair)pairIterator.next();
         nvp.add(pair.getName() + "=" + pair.getValue());
      }

      return nvp;
   }

   static BasicAttributes blobAttributes(String blob) {
      // A null blob gives an attribute with a null value, which writeDesktopApplicationBlob passes
      // to removeAttributes.
      BasicAttributes attrs = new BasicAttributes();
      attrs.put(new BasicAttribute("pae-Blob", blob));
      return attrs;
   }

   @SneakyThrows
   static List parseNameValuePairs(Attributes attrs) {
      // Each value is split at its first "=", so "b=x=y" gives name "b" and value "x=y". Values
      // without "=" or starting with it are dropped. Missing attributes give null, while present
      // but all-invalid values give an empty list.
      List nameValuePairs = null;
      if (attrs != null) {
         Attribute attrNvp = attrs.get("pae-NameValuePair");
         if (attrNvp != null) {
            nameValuePairs = new LinkedList();

            for(int i = 0; i < attrNvp.size(); ++i) {
               String entry = (String)attrNvp.get(i);
               int nvSeparator = entry.indexOf('=');
               if (nvSeparator > 0) {
                  nameValuePairs.add(new NameValuePair(entry.substring(0, nvSeparator), entry.substring(nvSeparator + 1)));
               }
            }
         }
      }

      if (nameValuePairs == null) {
         return null;
      } else {
         return nameValuePairs;
      }
   }

   public final void checkAdAccount() {
      // The check is on by default through "cs-launchaccountcheck"; how a failing account is
      // reported depends on checkAccount.
      boolean check = getCommonConfigBoolean("cs-launchaccountcheck", true);
      if (check) {
         if (log.isTraceEnabled()) {
            log.trace("Starting launch check of AD account");
         }

         this.brokerContext.getContext().checkAccount();
         if (log.isTraceEnabled()) {
            log.trace("Finished launch check of AD account, OK");
         }

      }
   }

   public Set getUsersSIDs() {
      return this.brokerContext.getContext().getUsersSIDs();
   }

   public String getServerIdentity() {
      return this.brokerContext.getContext().getServerIdentity();
   }

   public String getEncPassword() {
      return this.brokerContext.getContext().getEncPassword();
   }

   private boolean isCloudSession() {
      return this.brokerContext.getContext().isCloudSession();
   }

   public String getCapId() {
      // Cached after the first non-null read. A request without a session throws
      // IllegalStateException through getSessionAttribute.
      if (this.cachedString == null) {
         Object capId = this.getSessionAttribute("capID");
         this.cachedString = capId != null ? capId.toString() : null;
      }

      return this.cachedString;
   }

   public String getSecurityGatewayId() {
      // Returns the selected gateway's ID unless it is blank or "unknown". When the gateway is
      // this server and "cs-SuppressLocalGateway" is on (default true), no tunnel or a co-manager
      // tunnel means no gateway. Without a gateway at the index, the tunnel manager's gateway ID
      // is used.
      String gateway = null;
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      if (ctx != null) {
         try {
            GatewayInfo.Gateway selectedGateway = this.selectGateway(ctx);
            if (brokerAddress != null && brokerAddress.equals(selectedGateway.getAddr()) && CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-SuppressLocalGateway", true)) {
               log.trace("Gateway is this server - check co-manager status");

               try {
                  TunnelManager tunnel = (TunnelManager)this.getSessionAttribute("net.calvero.TunnelManager");
                  if (tunnel == null || tunnel.isCoManager()) {
                     log.debug("Not gatewaying");
                     return null;
                  }
               } catch (IllegalStateException e) {
                  log.error("Unexpected exception - no session!");
               }
            }

            gateway = selectedGateway.getId();
            if (!StringUtils.isBlank(gateway) && !"unknown".equals(gateway)) {
               log.debug("Security Gateway ID set from broker session: {}", new Object[]{gateway});
               return gateway;
            }
         } catch (IndexOutOfBoundsException e) {
         }
      }

      log.debug("No gateway name on session - trying tunnel object");

      try {
         TunnelManager tunnel = (TunnelManager)this.getSessionAttribute("net.calvero.TunnelManager");
         if (tunnel != null) {
            gateway = tunnel.getGatewayId();
            log.debug("Security Gateway ID set from tunnel session: {}", new Object[]{gateway});
            return gateway;
         }
      } catch (IllegalStateException e) {
         log.error("Unexpected exception - no session!");
      }

      log.warn("Cannot get gateway name");
      return null;
   }

   public boolean isUnauthenticatedAccess() {
      // Without a broker context or user context the user counts as authenticated.
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      if (ctx != null) {
         return ctx.isUnauthenticatedAccess();
      } else {
         return false;
      }
   }

   public String getHybridLogonModeString() {
      // Without a context the mode reads "disabled".
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      return ctx != null ? ctx.getHybridLogonModeString() : "disabled";
   }

   public final boolean isAllowedForRequest(Map parameters) {
      return this.brokerContext.isAllowed(this.request, parameters);
   }

   private static List vmwareDisplayProtocols = Arrays.asList(new String[] { "PCOIP", "BLAST" });

   @SneakyThrows
   public Map launchApplication(String sessionId, Map params, boolean isNewConnection, boolean isPreLaunch,
         LaunchTimingProfiler timingProfiler) {

      RemoteSession rds = getSessionById(sessionId, false);
      String serverPoolDn = rds.getServerPoolDn();
      String serverDn = rds.getServerDn();

      // Raise session event - attempt to launch application
      Event beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_APPLICATION_SESSION_REQUEST,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(serverPoolDn));
      beginEvent.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
      beginEvent.put(EventAttribute.PROP_PRE_LAUNCH_SESSION, isPreLaunch);
      sessionEventLogger.send(beginEvent);

      verifySessionOwner(sessionId, rds);

      if (!(rds instanceof ApplicationSession)) {
         throw new NoSuchSessionException();
      }

      Map dynAttrs = new HashMap();
      dynAttrs.put("serverGroup", serverPoolDn);
      if (serverDn != null) {
         dynAttrs.put("serverDn", serverDn);
      }
      dynAttrs.put("preLaunchSession", isPreLaunch);
      dynAttrs.put("nestedModeClient", nestedModeClient);
      dynAttrs.put("serverSessionId", rds.getServerSessionId());
      List objectClasses = new LinkedList();
      objectClasses.add("pae-RDSApplication");
      dynAttrs.put("objectClass", objectClasses);

      LaunchId launchId = new LaunchId(LaunchId.Type.POOL, serverPoolDn);
      Map properties = launchSession(launchId, dynAttrs, params, null, false, timingProfiler);

      // With isNewConnection, sessions matching ReconnectFilter are disconnected; this happens
      // only when the launch needed a new connection, and then only the session with the given ID.
      if (isNewConnection) {
         // Disconnect any old sessions for the same app.
         Boolean newConnectionNeeded = (Boolean) properties.get("newConnectionNeeded");
         ReconnectFilter filter = new ReconnectFilter(newConnectionNeeded, sessionId);
         SessionUtil.disconnectSessions(brokerContext.getPaeContext(),
               RemoteSession.SessionDisconnectReason.DISCONNECT_GENERIC, filter, false);
      }

      return properties;
   }

   /**
    * Stores the client's supported desktop protocols in the current sesssion.
    *
    * @param request
    *           the servlet's request
    * @param desktopProtos
    *           A list of desktop protocols
    */
   public static void setClientSupportedDesktopProtos(HttpServletRequest request, List desktopProtos) {
      // The session must already exist; the list holds maps with "name", as getClientProtocolNames
      // expects.
      HttpSession session = getRequestSession(request);
      session.setAttribute("clientSupportedDesktopProtos", desktopProtos);
   }

   /**
    * Stores the client's supported app protocols in the current session.
    *
    * @param request
    *           the servlet's request
    * @param appProtos
    *           A list of app protocols
    */
   public static void setClientSupportedAppProtos(HttpServletRequest request, List appProtos) {
      // Same rules as the desktop list, read by getClientProtocols for APPLICATION launches.
      HttpSession session = getRequestSession(request);
      session.setAttribute("clientSupportedAppProtos", appProtos);
   }

   /**
    * Ask the PAEContext to reset itself.
    */
   public final void resetContext() {
      PAEContext paeContext = brokerContext.getPaeContext();
      // Whatever the context keeps for the signed-in user is cleared by its own reset.
      paeContext.reset();
   }

   public final void recordUserActivity(long intervalSeconds) {
      long currentTime = System.currentTimeMillis();
      long lastActivityTime = currentTime - intervalSeconds;

      PAEContext paeContext = brokerContext.getPaeContext();
      paeContext.setLastUserActivityTime(lastActivityTime);
   }

   /**
    * Inputs client support per protocol into desktopsHandler
    */
   public void setClientSupportsVmwareProtocolsOnRds(boolean clientSupportsRdsProtocols) {
      // When false, computeProtocols removes preferredProtocols from farm and RDS pools for the
      // rest of this handler.
      this.clientSupportsRdsProtocols = clientSupportsRdsProtocols;
   }

   private static boolean getCommonConfigBoolean(String name, boolean defaultValue) {
      // Missing settings fall back to the given default.
      return CommonConfiguration.getCommonConfiguration().getBoolNvp(name, defaultValue);
   }

   /**
    * Set the RDS session license info
    *
    * @param rdsLicenseInfo
    *           the server session's license information
    */
   public void setRdsLicenseInfo(RdsLicenseInfo rdsLicenseInfo) {
      // Handed to the farm only for farm and RDS pools; otherwise null is passed.
      this.rdsLicenseInfo = rdsLicenseInfo;
   }

   public RdsLicenseInfo getRdsLicenseInfo() {
      return rdsLicenseInfo;
   }

   public static void putPaeCredentials(Map launchParams, PAEContext paeContext) {
      // Overwrites these keys in the given map with the context's credentials. "UPNS" gets a list
      // copy only when the context has a UPN set, so an earlier value stays otherwise.
      launchParams.put("USERPASSWORD", paeContext.getEncPassword());
      launchParams.put("WHFB_SESSION_PIN", paeContext.getWhfbSessionPin());
      launchParams.put("SMARTCARDPIN", paeContext.getEncSmartCardPIN());
      launchParams.put("SMARTCARDHINTUPN", paeContext.getSmartCardHintUpn());
      launchParams.put("SMARTCARDREADER", paeContext.getSmartCardReader());
      launchParams.put("LOGINUPN", paeContext.getLoginUpn());
      launchParams.put("ENTRAUSEROID", paeContext.getEntraUserOid());
      Set upns = paeContext.getUpns();
      if (upns != null) {
         launchParams.put("UPNS", new ArrayList(upns));
      }
   }

   @SneakyThrows
   public Map startShadowSession(final String shadowSessionId) {

      PAEContext paeContext = brokerContext.getPaeContext();
      // Log shadow session
      Event beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());

      sessionEventLogger.send(beginEvent);

      // Shadowing needs a licence with collaboration enabled.
      if (!LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled()) {
         throw new UnlicensedLaunchException();
      }

      DesktopTracker tracker = DesktopTracker.getInstance();

      List<SessionInformation> desktopTrackerSessions = tracker.getCurrentSessionsList();
      String brokerUserSID = paeContext.getUserSID();

      SessionInformation sessionInfo = null;

      if (desktopTrackerSessions != null && !desktopTrackerSessions.isEmpty()) {
         for (SessionInformation regularSession : desktopTrackerSessions) {
            List<String> allowedSIDs = regularSession.getShadowSessionAllowedUserSIDs();
            // An empty list of allowed SIDs never matches.
            if (StringUtils.equals(shadowSessionId, regularSession.getShadowSessionId()) && !allowedSIDs.isEmpty()
                  && allowedSIDs.contains(brokerUserSID)) {
               sessionInfo = regularSession;
               if (log.isDebugEnabled()) {
                  log.debug("Found shadow session for user: " + brokerUserSID);
               }
               break;
            }
         }
         if (sessionInfo == null && log.isDebugEnabled()) {
            log.debug("No shadow session found for user: " + brokerUserSID);
         }
      }

      if (sessionInfo == null) {
         // raise event for failed shadow session request
         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());

         sessionEventLogger.send(beginEvent);

         log.error("StartShadowSession error: No existing session found for given shadow session ID  "
               + shadowSessionId);

         throw new NoSuchSessionException();
      }

      Map attributes = new HashMap();
      attributes.put("BROKERUSERSID", paeContext.getUserSID());
      attributes.put("DOMAINNAME", paeContext.getDomain());
      attributes.put("USERDN", paeContext.getUserDN());
      attributes.put("USERNAME", paeContext.getUser());
      attributes.put("SESSIONGUID", sessionInfo.getSessionGuid());
      attributes.put("PROTOCOL", sessionInfo.getProtocol());
      attributes.put("REVERSE-CONNECTION", getReverseConnection());

      // Looked up with the launch timer, so an expired request also fails here.
      RemoteSession rds = getSessionById(sessionInfo.getScaSessionId(), true);

      Map result = null;
      try {
         result = rds.startShadowSession(attributes);
      } catch (final Exception e) {
         // raise an event for a failed shadow session request due to an exception
         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
         sessionEventLogger.send(beginEvent);

         throw e;
      }

      String sharedUserSID = sessionInfo.getUserSID();
      String serverPoolDn = rds.getServerPoolDn();
      String poolName = Util.nameFromDn(serverPoolDn);
      // get the policy info to check if usb access is allowed.
      Farm.PolicyInfo policyInfo = getDesktopPolicyInfo(poolName, sharedUserSID);
      Map policies = policyInfo.getPolicies();

      Map results = new HashMap();
      results.put("shadowSessionId", shadowSessionId);
      results.put("serverDn", result.get("SERVERDN"));
      boolean shadowSessionEnableUsb = Boolean.parseBoolean((String) result.get("ALLOWUSB"));
      results.put("enableUsb", Boolean.parseBoolean(
            (String) policies.get(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName()))
            && shadowSessionEnableUsb);

      // The agent must return at least one protocol block; the first block's "NAME" is the shadow
      // protocol.
      List availableProtocols = (List) result.get("PROTOCOLS");
      if (availableProtocols == null || availableProtocols.isEmpty()) {
         // raise an event for a failed shadow session request

         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
         sessionEventLogger.send(beginEvent);

         log.debug("StartShadowSession succeeded, but is missing a protocol block.");
         throw new ProtocolUnavailableException("BLAST",
               AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE.toString());
      }

      results.put("shadowSessionProtocol", ((Map) availableProtocols.get(0)).get("NAME"));

      AddressPair addressPair = new AddressPair(rds.getServerAddress(), rds.getProtocolServerAddress());

      applyAddressOverrides(rds.getServerDn(), addressPair);

      if (addressPair.getProtocolAddress().isEmpty()) {
         // copy any server address to the protocol server address
         AgentAddress addr = addressPair.getServerAddress();
         addressPair.setAddresses(addr, addr);
      }

      applyLaunchSettings(results, addressPair, rds);

      boolean isPreferDNS = getPreferDNS();
      String serverProtocol = rds.getServerProtocol();
      AddressFormatOptions addressFormat = gatewayAddressing(isPreferDNS);
      // Unlike buildLaunchParameters, the gateway forms are chosen by primary and secondary format
      // rather than the supported set.
      String gatewayAddress = addressPair.getServerAddress().selectFormat(addressFormat.primaryFormat(),
            addressFormat.secondaryFormat());
      String protocolAddress = addressPair.getProtocolAddress().selectFormat(addressFormat.primaryFormat(),
            addressFormat.secondaryFormat());

      String serverDns = addressPair.getServerAddress().getDnsName();
      String serverId = Util.nameFromDn(rds.getServerDn());
      String protocolServerDns = addressPair.getProtocolAddress().getDnsName();
      String hostname = protocolServerDns;
      String token = rds.getProtocolServerToken();
      configureShadowSessionAddress(isPreferDNS, serverProtocol, gatewayAddress, protocolAddress,
            rds.getServerPort(), token, hostname, serverId, serverDns, addressPair,
            addressFormat, results);
      // raise an event for a successful shadow session request
      beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_SUCCEEDED,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
      sessionEventLogger.send(beginEvent);

      return results;
   }

   /**
    * Check that the requesting client passes the Connection Server Restrictions
    * settings
    */
   private boolean isClientAllowedByRestrictions(Map clientData, Map appSelectMap, boolean desktopSession) {
      // Returns false when the item has no client restrictions. A failed group lookup leaves the
      // SIDs null; otherwise the result of Utils.isAllowedForClientGroups is returned unchanged.
      Boolean clientRestOn = (Boolean) appSelectMap.get("clientRestrictions");
      if (!BooleanUtils.isTrue(clientRestOn)) {
         return false;
      }
      Set machineGroupSIDS = null;
      try {
         machineGroupSIDS = Utils.computeClientMachineGroupSids(clientData);
         machineGroupSIDS = addNoAssociatedGroupsIfEmpty(clientData, machineGroupSIDS);
      } catch (Exception ex) {
         log.debug("AD query error: Unable to find AD groups which client machine is part of");
      }
      boolean clientAllowed = Utils.isAllowedForClientGroups(appSelectMap, machineGroupSIDS, true);

      if (!clientAllowed) {
         return false;
      }
      return true;
   }

   /**
    * Tells if the pcoip protocol requires a PSG for its gateway in the dual mode.
    * When the PSG is defined, it will be chosen for the gateway.
    * On the contrary, the fallback option, when the PSG is not defined, is to use the Gateway
    * to handle the PCOIP gateway traffic.
    *
    * @param protocol
    *           the connection protocol
    *
    * @return true if the protocol is PCoIP and a PSG is defined
    */
   private boolean isPcoipPsgRequired(String protocol) {
      // Only the exact text "PCOIP" can require the PSG; a single-stack network never does.
      if (protocol.equals("PCOIP")) {
         if (!dualMode) {
            return false;
         } else {
            // Based on the bypass setting, choose between either the PSG or the Gateway's
            // tunnel redirection
            return !ServerConfiguration.getServerConfiguration().getBypassPSG();
         }
      }

      return false;
   }

   protected HttpSession getSession() {
      // Never creates a session, so callers fail with IllegalStateException rather than starting
      // an empty one.
      HttpSession session = request.getSession(false);
      if (session == null) {
         throw new IllegalStateException("No session on this request");
      }
      return session;
   }

   protected final Object getSessionAttribute(String name) {
      return getSession().getAttribute(name);
   }

   private void setSessionAttribute(String name, Object value) {
      getSession().setAttribute(name, value);
   }

   private static HttpSession getRequestSession(HttpServletRequest request) {
      // Static form for the protocol setters: a null request gives IllegalArgumentException and a
      // missing session gives IllegalStateException.
      if (request == null) {
         throw new IllegalArgumentException("Request parameter not given");
      }
      HttpSession session = request.getSession(false);
      if (session == null) {
         throw new IllegalStateException("No session on given request");
      }
      return session;
   }

   public List getClientAdGroups(Set supportedDesktopProtos) {
      return Utils.getShadowSessionsForUser(request, getUserSID());
   }

   @SneakyThrows
   public final void configureShadowSessionAddress(final boolean isPreferDNS, String protocol, String gatewayAddress,
         String protocolAddress, int protocolPort, String token, String protocolServerDns, String serverId,
         String serverDns, final AddressPair addressPair, final AddressFormatOptions addressOptions,
         Map resultsMap) {
      // Same routing as buildLaunchParameters. Differences: the tunnel receives only tunnelFormat,
      // sessionRestored is false, and the token is sealed with the shared server secret. Results
      // go to "shadowSessionAddress", "shadowSessionPort" and "shadowSessionToken".
      final ClientAddressing clientAddressing = clientAddressing(protocol, isPreferDNS);

      boolean useProtocolRedirect = false;
      boolean desktopAvailable = isDesktopAvailable(protocol);
      boolean isNormalSession = isTunneled();
      boolean isLiteSession = !isNormalSession && desktopAvailable;

      if (isNormalSession || isLiteSession) {
         boolean keyProtocolTunnelRedirected = isNormalSession;
         boolean keyProtocolCoManageRedirected = false;

         if (keyProtocolTunnelRedirected) {
            for (String supportedProtocol : DesktopsHandler.SUPPORTED_PROTOCOLS) {
               if (supportedProtocol.equals(protocol)) {
                  keyProtocolTunnelRedirected = false;
                  break;
               }
            }
         }
         if (!keyProtocolTunnelRedirected && desktopAvailable) {
            keyProtocolCoManageRedirected = true;
         }

         if (log.isTraceEnabled()) {
            log.trace("protocol = " + protocol + ", normal session = " + isNormalSession + ", lite session = "
                  + isLiteSession + ", tunnel display protocol = " + keyProtocolTunnelRedirected
                  + ", co-manage display protocol = " + keyProtocolCoManageRedirected);
         }

         if (keyProtocolTunnelRedirected || keyProtocolCoManageRedirected) {

            if ((protocolAddress == null) || (gatewayAddress == null)) {
               throw new IncompatibleAddressingException(
                     "Incompatible gateway addressing features: " + addressOptions, serverId, serverDns);
            }

            useProtocolRedirect = true;
            log.debug("Handling protocol " + protocol
                  + (keyProtocolTunnelRedirected ? " via tunnel" : " via comanager"));

            String clientAddress = request.getServerName();

            String agentAddress = protocolAddress;
            int agentPort = protocolPort;
            String tunnelId = brokerContext.getPaeContext().getServerIdentity();

            TunnelManager.PortReply portReply = new TunnelManager.PortReply();
            try {
               // locally raise a tunnel port
               TunnelManager.raiseTunnelPort(getCapId(), protocol, token, protocolAddress, protocolPort,
                     protocolServerDns, clientAddress, clientAddressing.tunnelFormat(), null, false,
                     portReply, tunnelId, null);
            } catch (TunnelManager.TunnelManagerException tme) {
               tme.setServerId(serverId);
               tme.setServerName(serverDns);

               // On the co-manager route a supported protocol becomes CoManagerRequiredException
               // naming this broker; other tunnel errors are rethrown.
               if (keyProtocolCoManageRedirected && tme.isProtocolSupported()) {
                  log.error("No co-management availability for protocol " + protocol + ": " + tme.getMessage());

                  // replace server id and server name in the message
                  tme.setServerId(tunnelId);
                  tme.setServerName(clientAddress);
                  throw new CoManagerRequiredException(tme, protocol);
               }

               if (log.isDebugEnabled()) {
                  log.debug("Cannot raise local port for key protocol " + protocol + ": " + tme);
               }

               throw tme;
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                  log.debug("Cannot raise local port for key protocol " + protocol, e);
               }
               throw e;
            }

            // The reply's port wins only when positive and its host and token only when present.
            // Otherwise the agent port, the client's loopback and the agent token are kept.
            int clientPort = portReply.getClientPort() > 0 ? portReply.getClientPort()
                  : protocolPort;
            String clientHost = portReply.getClientHost() != null ? portReply.getClientHost()
                  : clientAddressing.defaultClientHost();
            token = portReply.getClientToken() != null ? portReply.getClientToken() : token;

            if (log.isDebugEnabled()) {
               StringBuilder buffer = new StringBuilder();
               buffer.append("Local port ").append(NetworkAddressUtil.buildSocketAddressString(clientHost, clientPort));
               buffer.append(" raised for key protocol port ")
                     .append(NetworkAddressUtil.buildSocketAddressString(agentAddress, agentPort));
               log.debug(buffer.toString());
            }

            protocolAddress = clientHost;
            protocolPort = clientPort;
         }
      }

      // On the direct route only the protocol address in a client-accepted form is sent; the
      // server address is only checked for a usable form.
      if (!useProtocolRedirect) {

         String narrowedGatewayAddress = addressPair.getServerAddress().selectFormat(
               clientAddressing.primaryFormat(), clientAddressing.secondaryFormat());

         protocolAddress = addressPair.getProtocolAddress().selectFormat(
               clientAddressing.primaryFormat(), clientAddressing.secondaryFormat());

         if ((protocolAddress == null) || (narrowedGatewayAddress == null)) {
            throw new IncompatibleAddressingException(
                  "Incompatible client addressing features: " + clientAddressing, serverId,
                  serverDns);
         }

         if (log.isDebugEnabled()) {
            log.debug("Bypassing gateway for protocol: " + protocol + ". Using server address: "
                  + narrowedGatewayAddress + ". Using protocol address: "
                  + NetworkAddressUtil.buildSocketAddressString(protocolAddress, protocolPort));
         }

      }
      resultsMap.put("shadowSessionAddress", protocolAddress);
      resultsMap.put("shadowSessionPort", protocolPort);

      // Encrypt token for transport if possible.
      if (!isLMVBrokeringSession() &&
            StringUtils.isNotEmpty(token) &&
            Utils.hasSharedServerSecretKey(request) &&
            Utils.isEncryptTokenEnabled(request)) {
         try (DestroyableString sealedToken = Utils.sealForTransport(request, token)) {
            token = sealedToken.getCipherString();
         }
      }
      resultsMap.put("shadowSessionToken", token);
   }

   private static boolean matchesSession(String entraUserOid, String shadowUserSid, String shadowSessionId, Map s) {
      // The map's SESSIONGUID must equal the requested ID. Then the SIDs may match directly. If
      // not, and the request has an NT domain SID while the session has an isEntraIdSid SID, the
      // converted OID must equal the session SID.
      if (shadowSessionId.equals((String) s.get("SESSIONGUID"))) {
         String existingUserSid = (String) s.get("USERSID");
         // match on generated or domain SID
         if (shadowUserSid.equals(existingUserSid)) {
            return true;
         }
         // Match on Entra domain SID by converting the ENTRAUSEROID from the spec
         if (Utility.isNtDomainSid(shadowUserSid) && Utility.isEntraIdSid(existingUserSid) &&
               StringUtils.isNotBlank(entraUserOid)) {
            String entraDomainSid = Utility.entraOidToSid(entraUserOid);
            if (existingUserSid.equals(entraDomainSid)) {
               return true;
            }
         }
      }
      return false;
   }

   public boolean hasProtocolRedirect() {
      // True when "cs-protocolRedirectUrl" has any text.
      return StringUtils.isNotEmpty(getProtocolRedirectUrl());
   }

   public boolean hasProtocolRedirectUrl() {
      return StringUtils.isNotEmpty(getProtocolRedirectUrl());
   }

   public String getProtocolRedirectUrl() {
      return CommonConfiguration.getCommonConfiguration().getStringNvp("cs-protocolRedirectUrl");
   }

   public int getProtocolRedirectTtl() {
      // The redirect lifetime defaults to 5 when not configured.
      return CommonConfiguration.getCommonConfiguration().getIntNvp("cs-protocolRedirectTtl", 5);
   }

   public String getLocalClusterName() {
      return CommonConfiguration.getCommonConfiguration().getBrokerClusterName();
   }

   public String getLocalBrokerName() {
      return ServerConfiguration.getServerConfiguration().getLocalComputerName();
   }

   /**
    * When the client machine's domain, FQDN and name are all known but no groups were found,
    * the 'NO_ASSOCIATED_GROUPS' value is put into the groups set so that it is not empty.
    *
    * @param clientData
    *           the client data instance
    * @param groups
    *           the set of AD groups
    * @return the modified groups set, if necessary
    */
   protected static Set addNoAssociatedGroupsIfEmpty(Map clientData, Set groups) {
      // Only a client machine with a domain, FQDN and name all known gets the marker. An empty or
      // null group set is replaced by a new set holding "NO_ASSOCIATED_GROUPS", and a non-empty
      // set is returned unchanged.
      if (StringUtils.isNotBlank((CharSequence) clientData.get("Machine_Domain")) &&
            StringUtils.isNotBlank((CharSequence) clientData.get("Machine_FQDN")) &&
            StringUtils.isNotBlank((CharSequence) clientData.get("Machine_Name"))) {
         if (groups == null || groups.isEmpty()) {
            groups = new HashSet();
            groups.add("NO_ASSOCIATED_GROUPS");
         }
      }
      return groups;
   }

   public boolean getClientSupportsEntraAuth() {
      return clientSupportsEntraAuth;
   }

   public String getEntraLoginId() {
      PAEContext paeContext = brokerContext.getPaeContext();
      return paeContext.getEntraLoginId();
   }

   public String getEntraUserOid() {
      PAEContext paeContext = brokerContext.getPaeContext();
      return paeContext.getEntraUserOid();
   }

    /**
     * Represents the object which launch the Desktop.
     */
    public static class LaunchId {
    	private final Type type;
    	private final String dn;

    	/**
    	 * Its text form is the type word, "=" and Util.nameFromDn of the DN; launchSession uses it
    	 * as the launch context key.
    	 */
    	LaunchId(Type type, String dn) {
    		this.type = type;
    		this.dn = dn;
    	}

    	/**
    	 * Gets the {@link Type} of this launch
    	 * @return a {@link Type} value
    	 */
    	public Type getType() {
    		return type;
    	}

    	/**
    	 * Gets the distinguished name of this launch
    	 * @return a distinguished name
    	 */
    	public String getDn() {
    		return dn;
    	}

    	@Override
    	public String toString() {
    		StringBuilder sb = new StringBuilder();

    		switch(type) {
    		case DESKTOP:
    			sb.append("Desktop");
    			break;
    		case APPLICATION:
    			sb.append("Application");
    			break;
    		case POOL:
    			sb.append("Pool");
    			break;
    		}
    		sb.append('=').append(Util.nameFromDn(dn));

    		return sb.toString();
    	}

        /**
         * DESKTOP and APPLICATION are direct launches; POOL is a relaunch into an existing session
         * by its ID.
         */
        enum Type { DESKTOP, APPLICATION, POOL }
    }

    /**
     * Policy values by XML API name; "error" is set when they could not be read.
     */
    private static final class PolicyResult {
        private final Map policies;

        PolicyResult(Map policies) {
            this.policies = policies;
        }

        Map getPolicies() {
            return policies;
        }
    }

    /**
     * The machine's address and the address its display protocol listens on.
     */
    static final class AddressPair {
        private AgentAddress serverAddress;
        private AgentAddress protocolAddress;

        AddressPair(AgentAddress serverAddress, AgentAddress protocolAddress) {
            setAddresses(serverAddress, protocolAddress);
        }

        void setAddresses(AgentAddress serverAddress, AgentAddress protocolAddress) {
            // A null server address becomes an empty AgentAddress, so the getters never return
            // null.
            this.serverAddress = serverAddress != null ? serverAddress : new AgentAddress();
            // An agent that reports no separate protocol address listens on its own address.
            this.protocolAddress = protocolAddress != null && !protocolAddress.isEmpty() ? protocolAddress : this.serverAddress;
        }

        AgentAddress getServerAddress() {
            return serverAddress;
        }

        /**
         * Same as getServerAddress; applyAddressOverrides reads the address through this name.
         */
        AgentAddress getAddress() {
            return serverAddress;
        }

        AgentAddress getProtocolAddress() {
            return protocolAddress;
        }

        @Override
        public String toString() {
            return "server=" + serverAddress + ", protocol=" + protocolAddress;
        }
    }

    /**
     * The address formats a peer (gateway or client) accepts, from its features: IPv4 always,
     * IPv6 with "acceptIPv6Addresses", DNS names with "acceptDnsNames". The preferred format is
     * DNS when preferred and accepted, else IPv6 on an IPv6-only network, else IPv4.
     */
    static class AddressFormatOptions {
        static final String IPV6_FEATURE = "acceptIPv6Addresses";
        static final String DNS_FEATURE = "acceptDnsNames";

        private final Set<AddressFormat> supported = EnumSet.noneOf(AddressFormat.class);
        private final AddressFormat preferred;
        private final AddressFormat secondary;

        /**
         * @param features feature names separated by commas, semicolons or spaces; may be null
         */
        AddressFormatOptions(String features, boolean preferDns) {
            // Splits on runs of commas, semicolons or spaces. A leading separator yields an empty
            // first name, which matches no feature.
            this(features == null ? null : new LinkedHashSet<>(Arrays.asList(features.split("[,; ]+"))), preferDns);
        }

        AddressFormatOptions(Set features, boolean preferDns) {
            // Example: features with both names, preferDns, dual stack give supported {IPV4, IPV6,
            // DNS}, preferred DNS and secondary IPV4. With no features and no DNS preference:
            // {IPV4}, IPV4, null. On IPv6-only networks IPv4 is never supported.
            boolean v6 = features != null && features.contains(IPV6_FEATURE);
            boolean dns = features != null && features.contains(DNS_FEATURE);
            boolean v6Only = NetworkAddressUtil.isIPv6Only();
            if (!v6Only) {
                supported.add(AddressFormat.IPV4);
            }
            if (v6 || v6Only) {
                supported.add(AddressFormat.IPV6);
            }
            if (dns) {
                supported.add(AddressFormat.DNS);
            }
            AddressFormat ip = v6Only ? AddressFormat.IPV6 : AddressFormat.IPV4;
            if (preferDns && dns) {
                preferred = AddressFormat.DNS;
                secondary = ip;
            } else {
                preferred = ip;
                secondary = dns ? AddressFormat.DNS : null;
            }
        }

        Set<AddressFormat> getSupportedFormats() {
            return supported;
        }

        AddressFormat getPreferredFormat() {
            return preferred;
        }

        AddressFormat primaryFormat() {
            return preferred;
        }

        AddressFormat secondaryFormat() {
            return secondary;
        }

        @Override
        public String toString() {
            return "supported=" + supported + ", preferred=" + preferred;
        }
    }

    /**
     * The addressing a client accepts for a protocol, from the features it announced in its
     * configuration request.
     */
    static final class ClientAddressing extends AddressFormatOptions {
        static final String PRE_LAUNCH_FEATURE = "supportPreLaunch";

        private final Set clientFeatures;
        private final String protocol;

        ClientAddressing(Set clientFeatures, String protocol, boolean preferDns) {
            super(clientFeatures, preferDns);
            this.clientFeatures = clientFeatures;
            this.protocol = protocol;
        }

        Set getClientFeatures() {
            return clientFeatures;
        }

        boolean isPreLaunchSupported() {
            // True only when the client announced "supportPreLaunch"; getRdsApplicationSessionMaps
            // uses it to decide whether empty pools get a fake session.
            return clientFeatures != null && clientFeatures.contains(PRE_LAUNCH_FEATURE);
        }

        /**
         * @return the client's own loopback address, where a tunnelled port is raised
         */
        String getLocalHost() {
            return getPreferredFormat() == AddressFormat.IPV6 ? "::1" : "127.0.0.1";
        }

        /**
         * @return the host a client reaches a locally raised port on when the tunnel names none
         */
        String defaultClientHost() {
            return getLocalHost();
        }

        /**
         * @return the format the tunnel hands the client its address in
         */
        AddressFormat tunnelFormat() {
            // When DNS is preferred the tunnel gets the IP fallback, IPv4 or IPv6 by network;
            // otherwise the preferred format.
            return getPreferredFormat() == AddressFormat.DNS ? secondaryFormat() : getPreferredFormat();
        }

        @Override
        public String toString() {
            return super.toString() + ", protocol=" + protocol;
        }
    }

    /**
     * Picks the old session of an application relaunch for disconnection: when the launch
     * needed a new connection, the session it replaced; otherwise none.
     */
    private static final class ReconnectFilter implements SessionUtil.SessionMatcher {
        private final boolean newConnection;
        private final String sessionId;

        ReconnectFilter(Boolean newConnectionNeeded, String sessionId) {
            // Example: TRUE with "s1" matches only the session "s1"; a null or false flag, or a
            // null ID, matches nothing.
            this.newConnection = Boolean.TRUE.equals(newConnectionNeeded);
            this.sessionId = sessionId;
        }

        @Override
        public boolean matches(RemoteSession remoteSession) {
            return newConnection && sessionId != null && sessionId.equals(remoteSession.getSessionId());
        }
    }

    /**
     * Throws any throwable without declaring it (the effect of Lombok's SneakyThrows); the
     * return type lets callers write "throw sneakyThrow(t)".
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        // T is inferred as RuntimeException, so the compiler demands no declaration while the
        // original throwable is thrown unchanged; the return is never reached.
        DesktopsHandler.<RuntimeException>throwUnchecked(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Same as sneakyThrow.
     */
    private static RuntimeException rethrow$(Throwable t) {
        return sneakyThrow(t);
    }

    /**
     * @return the "thinapp" bundle's text for the key in the request's language, else the default
     */
    private String getLocalizedText(String key, String defaultValue) {
        try {
            return LocalizedMessageSource.getMessageBundle(request, "thinapp").getMessage(key, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Reports a failed launch that concerns the given machines (e.g. assigned but unavailable).
     */
    void reportMachinesLaunchFailure(EventType eventType, LaunchId launchId, Set<String> machines, Exception exception,
            boolean isExceptionForSession, Map launchItem) {
        // Adds no behaviour of its own; it gives the launch handlers a name for failures that
        // concern specific machines.
        reportLaunchFailure(eventType, launchId, machines, exception, isExceptionForSession, launchItem);
    }

    /**
     * @return the launch answer of a started session: its start parameters for the client
     */
    private Map buildSessionMap(RemoteSession remoteSession, SessionLaunchContext context, String launchname, Map policies,
            Map params) {
        if (log.isTraceEnabled()) {
            log.trace("Building launch answer for " + launchname);
        }
        // The policies serve as the client policy map; the capId passed is the one cached by
        // getCapId.
        return buildLaunchParameters(remoteSession, context, getCapId(), policies, params);
    }

    /**
     * @return what identifies a session to the client: its ids, machine, pool, protocol and type
     */
    private static Map<String, Object> buildSessionMap(RemoteSession rs) {
        Map<String, Object> map = new HashMap<>();
        map.put("sessionGuid", rs.getSessionGuid());
        map.put("staticSessionGuid", rs.getStaticSessionGuid());
        map.put("serverDn", rs.getServerDn());
        map.put("serverPoolDn", rs.getServerPoolDn());
        map.put("serverProtocol", rs.getServerProtocol());
        map.put("serverProtocolStatus", rs.getServerProtocolStatus());
        // A session without a type keeps null rather than the text "null".
        map.put("sessionType", rs.getSessionType() == null ? null : rs.getSessionType().toString());
        map.put("state", rs.getState());
        map.put("userName", rs.getUserName());
        map.put("userDomainName", rs.getUserDomainName());
        return map;
    }
}
