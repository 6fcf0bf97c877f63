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

public class DesktopsHandler {
    private static final String[] NAME_VALUE_PAIR_CLASSES = { "pae-NameValuePair" };
    private static final String[] blobAttrs = { "pae-Blob" };
    
    private static final Logger log = Logger.getLogger(DesktopsHandler.class);
    	
    private static Logger auditLog = Logger.getLogger("broker.Audit");
    
    private static final SessionEventLogger sessionEventLogger = new  SessionEventLogger();

    private static final PolicyAttribute[] CLIENT_POLICY_ATTRIBUTES = { PolicyAttribute.VDM_MMR_ALLOWED,
            PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION };
    
	public static final String[] SUPPORTED_PROTOCOLS = new String[] {"PCOIP", "RGS", "BLAST"};
    private static List preferredProtocols = Arrays.asList(new String[] {"PCOIP", "BLAST"});
   
    protected SessionContextSource brokerContext;   

    protected HttpServletRequest request;
    private List cachedSessions;
    
    // List of session objects
    private List desktops;
    private List applications;
    
    private Map attributeMap;
    private String cachedString = null;
    private boolean clientSupportsRdsProtocols = true;
    private RdsLicenseInfo rdsLicenseInfo = null;

    private boolean dualMode;
    
    /**
     * The value 358 applies only until the constructor replaces it with the computed time
     * remaining.
     */
    private int defaultTimeout = 358;   // seconds remaining to launch
    private long cacheTimestamp = -1;
    
    private static final String brokerAddress;
    private static final JwtHandler jwtHandler;
    private static final CommonJwtConfig commonJwtConfig;
    
    static {
        // The broker address falls back from the configured IP address, to the local host's
        // name/address string, and then to the loopback address. Class loading therefore never
        // fails for lack of an address.
        String address;
        try {
            address = NetworkAddressUtil.getIPAddress();
        } catch (Exception e) {
            try {
                address = InetAddress.getLocalHost().toString();
            } catch (UnknownHostException e1) {
                address = NetworkAddressUtil.getLoopbackAddressString();
            }
        }
        log.info("Broker address is {}", address);
        brokerAddress = address;
        // The JWT configuration and handler are built once when the class loads and are shared by
        // all handlers.
        commonJwtConfig = AppVolumesManagerJwtConfig.getCommonJwtConfig();
        jwtHandler = new AppVolumesManagerJWTHandler(CommonJwtUtil.getComputerName(), commonJwtConfig);
    }
        
    // For nested broker session client protocol and entra auth check
    protected boolean nestedModeClient;
    private boolean clientSupportsEntraAuth;
    
    public DesktopsHandler(HttpServletRequest request) {
        this.request = request;
        dualMode = isDualMode();
        
        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        int launchSessionTimeout = commonConfig.getStartSessionTimeOut();
        int minTimeout = commonConfig.getStartSessionRequestMinThreshold();
        
        int timeRemaining;
        String launchRequestArrivalTime = (String) request.getAttribute("com.solbevo.vdi.arrival_time");               
        long timeStamp;
        
        // The launch budget starts from the arrival time the request carries. If that attribute is
        // missing or not a number, the current time is used with the "launchReqRemainingTime"
        // attribute, and if that also fails, 358 seconds.
        try {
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
        // Both values are kept so getClientLaunchTimer can rebuild the timer from this same
        // starting point on later calls.
        defaultTimeout = timeRemaining;   
        cacheTimestamp = System.currentTimeMillis();    
        //Time remaining to launch 
        ClientLaunchTimer clientLaunchTimer = new ClientLaunchTimer(timeRemaining, cacheTimestamp, minTimeout, launchSessionTimeout);
        
        // Throws before the session context is set up, so an expired request never reaches the
        // directory.
        if (clientLaunchTimer.isExpired()) {
        	throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
        }
                
        brokerContext = new SessionContextSource();
        this.brokerContext.initialize(request);        
        
        // A null feature set leaves nestedModeClient and clientSupportsEntraAuth false.
        Set clientFeatures = getClientFeaturesFromSession();
        if (clientFeatures != null) {
            this.nestedModeClient = clientFeatures.contains("nested");
            this.clientSupportsEntraAuth = clientFeatures.contains("entraAuth");
        }
    }

    protected ClientLaunchTimer getClientLaunchTimer() {
    	CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        int launchSessionTimeout = commonConfig.getStartSessionTimeOut();
        int minTimeout = commonConfig.getStartSessionRequestMinThreshold();
        
        // Rebuilt from the budget and start time saved in the constructor, so time keeps running
        // across calls. It throws once the budget is used up.
        ClientLaunchTimer clientLaunchTimer = new ClientLaunchTimer(defaultTimeout,
				cacheTimestamp, minTimeout, launchSessionTimeout);	

		if (clientLaunchTimer.isExpired()) {

			throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(
					clientLaunchTimer);

		}
		return clientLaunchTimer;
    }
    
    /**
     * Dual mode means the host is neither IPv4-only nor IPv6-only.
     */
    boolean isDualMode() {
    	if (NetworkAddressUtil.isIPv4Only() || NetworkAddressUtil.isIPv6Only())
    		return false;
    	else
    		return true;
    }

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
    
    public boolean isLMVBrokeringSession(){
    	return false;
    }
    
    /**
     * Saves the application settings.
     */
    public void saveDesktopApplication(String desktopAppDN, List nvps, String mainAppGUID) {
    	try {
	    	// A blank DN does nothing. A DN that does not resolve throws InvalidDesktopException,
	    	// and one the request may not use throws NotEntitledException.
	    	if(StringUtils.isNotBlank(desktopAppDN)){
		    	Map desktopApp = brokerContext.getDesktopApplication(desktopAppDN);
		    	
		    	if (desktopApp == null) {
		    		throw new InvalidDesktopException();
		    	}
		    	
		    	boolean isAuthorized = isAllowedForRequest(desktopApp);
		    	if (!isAuthorized) {
		    		throw new NotEntitledException();
		    	}
		        
		        // The blob is written only when the name value pairs are unchanged. A save that
		        // changes them writes them alone and leaves the blob as it was.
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
    
    /**
     * mainAppGUID must be non-null. An empty value removes the stored blob instead of writing an
     * empty one.
     */
    private void writeDesktopApplicationBlob(String desktopAppDN, String mainAppGUID) {
    	if(mainAppGUID.length() != 0) {
        	BasicAttributes attrs = blobAttributes(mainAppGUID.toString());
        	brokerContext.writeAttributes(desktopAppDN, attrs, "pae-DesktopApplication");
        }else{
        	BasicAttributes attrs = blobAttributes(null);
        	brokerContext.removeAttributes(desktopAppDN, attrs, "pae-DesktopApplication");
        }
    }
   
    public void setUserGlobalPreferences(List nvps) {
        if (hasNvpsChanged((String) null, nvps)) {
            BasicAttributes attrs = toAttributes(nvps);

            brokerContext.writeAttributes(null, attrs, "pae-NameValuePairs");
        }
    }
    
    public void setUserGlobalBlobPreferences(String blob)
    {
        // A null blob leaves the stored preferences untouched, while an empty one removes the
        // blob.
        if(blob != null) {
        	writeDesktopApplicationBlob(null, blob);
        }
    }

    public List getUserGlobalPreferences() {
        Attributes attrs = brokerContext.readAttributes((String) null, 
                "pae-NameValuePairs", NAME_VALUE_PAIR_CLASSES);
            
        List nvps = parseNameValuePairs(attrs);

        hasNvpsChanged((String) null, nvps);
            
        return nvps;
    }

    /**
     * The session list is read once per handler. Clearing the derived lists makes getDesktops and
     * getApplications rebuild them from this list.
     */
    private void ensureLoaded() {
        if (cachedSessions == null) {
        	cachedSessions = brokerContext.getLaunchItems();        	
            this.desktops = null;
            this.applications = null;
        }
    }
    
    protected boolean isAccessible(Map session) {
    	// A missing clientRestrictions value counts as false, so client group checks are skipped.
    	boolean clientRestricted = BooleanUtils.isTrue((Boolean)session.get("clientRestrictions"));
        boolean clientRestrictionApplied = false;
        if(clientRestricted) {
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
        	// With no client restriction, access also needs the access path not denied and the
        	// strong auth check passing.
        	return !isAccessPathDenied( session ) && hasStrongAuth(session);
        }
    }

    public List getDesktops(boolean getAssignedServerDetails, boolean getUserSettingsBlob) {
        ensureLoaded();
        
        // The list is built only on the first call. Later calls return it as is, so the two flags
        // only take effect the first time.
        if(desktops == null) {
            desktops = new ArrayList();
            
            LicenseCheckResult licenseData = LicenseConfiguration.getLicenseConfiguration().getLicenseData();
            if (!licenseData.getDesktopFeatureEnabled()) {
                // The empty list stays cached, and the kiosk event below is skipped on this call.
                return desktops;
            }

            for(Iterator i = cachedSessions.iterator(); i.hasNext(); ) {
                Map session = (Map) i.next();

                SessionType sessionType = SessionFactory.launchMapToSessionType(session);
                
                if (sessionType == SessionType.DESKTOP) {
                    // Skip pools whose delete is in progress.
                    String serverGroupDn = (String)session.get("serverGroup");
                	if (!StringUtils.isBlank(serverGroupDn)) {
                		PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(serverGroupDn);
                		// A pool is hidden only when it is CPE provisioned and also marked for
                		// delete. A pool with no tracker information is kept.
                		if (poolInfo != null && poolInfo.isCpeProvisioned() && poolInfo.getMarkedForDelete()) {
                			// strike out the pool, do not show them on the client launch page.
                			continue;
                        }
                	}
                    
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
                        // The alias is used only when the user has exactly one assigned machine in
                        // the pool with an alias stored for the user's SID.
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
                    // The host name policy is consulted only when no alias was applied. An alias
                    // therefore wins over the assigned host name.
                    if (!machineAliasAppliedForFriendlyName) {
                        // If 'Display Assigned Host Name' policy is ON,
                        // look if a valid assigned host name exists for the user in pool.
                        // If yes set it as friendlyName. Otherwise display text 'Not Assigned'
                        if (Boolean.TRUE.equals(session.get("displayAssignedHostName"))) {
                            Set assignedDnSet = DesktopTracker.getInstance()
                                    .getAssignedDnSetForPoolAndUser((String) session.get("serverGroup"),
                                    getUserSID());
                            // When there are zero or several assigned machines, the localized "not
                            // assigned" text is used, built with the current friendlyName. If one
                            // machine is assigned but has no tracker record or host name,
                            // friendlyName is unchanged.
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
                                       
                    // The map is added before it is filled in. Everything put into the session
                    // below still shows up through this list.
                    desktops.add(session);
                
                    String desktopAppDN = (String) session.get("appDN");
                    // The raw appDN is used for every directory read here. It is normalized only
                    // at the end of the loop.
                    List nvps = parseNameValuePairs(brokerContext.readAttributes(desktopAppDN, "pae-DesktopApplication", NAME_VALUE_PAIR_CLASSES));
                    session.put("nvps", nvps);

                    hasNvpsChanged(desktopAppDN, nvps);
                    
                    if(getUserSettingsBlob) {
                        String blobValue = getUserSettingsBlob(desktopAppDN);
                        session.put("userSettingsBlob", blobValue);
                    }
                    
                    if (getAssignedServerDetails) {
                    	String assignedServerDN = getAssignedServerDn(session, true);
                     
                        // If user is held for reset and pool type is instant clone, disable reset.
                        PoolType poolType = null;
                        // The pool type is looked up only for a held user. For anyone else
                        // poolType stays null, and only the assigned server decides resetAllowed.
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
                    // A policy or directory failure is only logged. The desktop stays in the list
                    // without the extra policies, and the context is released on every path.
                    try {
                        context = VDIContextFactory.defaultVDIContext();
            			String deskTopName = Util.nameFromDn(poolDn);
            			PolicyLink ngl = PolicyUtil.makeDoubleLink(
            					PolicyLinkItemType.USER, userSid,
            					PolicyLinkItemType.DESKTOP, deskTopName);
                        
            			VDMPolicyManager policyManager = new VDMPolicyManager(context);
                        PolicyComposite resultComposite = policyManager.getEffectivePolicy(ngl, null);
                        VDMPolicy effectivePolicy = (VDMPolicy)resultComposite.getPolicy();
                        
                        Map policies = (Map) session.get("policies");
                        if(policies == null){
                        	session.put("policies", effectivePolicy.toMap());
                        }else{
                        	// Entries already in the session's policies are overwritten by
                        	// effective policy values with the same key.
                        	policies.putAll(effectivePolicy.toMap());
                        }
                        
                    } catch (PolicyException pe){
                        log.error(new StringBuilder("PolicyException while looking up policies for pool DN ").append(poolDn).append(": ").append(pe.getMessage()).toString());
                    } catch (ADAMConnectionFailedException e) {
                        log.error(new StringBuilder("ADAM exception looking up policies for pool DN ").append(poolDn).append(": ").append(e.getMessage()).toString());
                    }finally {
                    
                    	VDIContext.release(context);
                    }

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
		if (machineAliasDesktops == null || machineAliasDesktops.isEmpty()) {
			return;
		}	
		// Collects every alias, or friendlyName where a desktop has no alias, across both lists.
		// The stream filters below add to it as a side effect, so alias desktops must be streamed
		// before manual ones.
		Set seen = new HashSet();    		
		   
		// Names occurring more than once among the machine alias desktops
		Set uniqueMachineAlias = machineAliasDesktops.stream()
				.filter(map -> {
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
		seen.removeAll(uniqueVirtualMachineName);

		machineAliasDesktops.forEach(map -> {
			if ((map.get("machineAlias") != null) && (seen.contains(map.get("machineAlias")))) {
				map.put("friendlyName", map.get("machineAlias"));
				} else if ((map.get("machineAlias") != null)	&& (!seen.contains(map.get("machineAlias")))) {
					map.put("friendlyName",	(map.get("machineAlias") + "(" + map.get("friendlyName") + ")"));
					}
			// The alias key is removed from every alias desktop, whichever branch ran.
			map.remove("machineAlias");
			});

    }
    
    public List getApplications(boolean getUserSettingsBlob) {
        ensureLoaded();
        
        if(applications == null) {
            applications = new ArrayList();
            
            LicenseCheckResult licenseData = LicenseConfiguration.getLicenseConfiguration().getLicenseData();
            if (!licenseData.getApplicationFeatureEnabled()) {
                return applications;
            }
            
            final PAEContext paeContext = brokerContext.getPaeContext();
            // This caches UPNs by member DN across all applications in this call. Failed lookups
            // are not stored, so they are retried for the next application.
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
                    
                    // For hybrid password logon, an application is kept only if one of its members
                    // resolves to a UPN the user holds and that UPN maps to a non-empty pod ID.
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
                    			// The first member matching one of the user's UPNs decides the
                    			// result, even when its pod ID is empty.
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
                    try {
                        icons = IconUtil.getInstance().getIconsForApplication(rawDesktopAppDN, false);

                        Icon icon = null;
                        // The first icon with a source is sent on its own. If none has one, the
                        // whole list is sent.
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

                    // Normalized only after the icon lookup and before the blob read; the blob
                    // read uses the raw DN kept in rawDesktopAppDN.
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
        Attributes attrs =  brokerContext.readAttributes(rawDesktopAppDN, "pae-DesktopApplication", blobAttrs);
        return getBlobValue(attrs);
    }

    /**
     * Get blob value from corresponding attributes
     */
    static String getBlobValue(Attributes attrs) {
        // Returns null when attrs is null or has no pae-Blob attribute. A read failure is rethrown
        // rather than returned as null.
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
}
