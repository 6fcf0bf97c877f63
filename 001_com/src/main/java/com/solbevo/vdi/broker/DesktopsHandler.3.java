package com.solbevo.vdi.broker;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.broker.util.HttpSessionUtil;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopOperationUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.TrackerState;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.servercommon.commonobjects.AllowedAccessPath;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineSelectionNotAllowedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MultiSessionEnforcedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MultiSessionNotAllowedException;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.CalveroAuthFilter;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler
{
    public static final String[] SUPPORTED_PROTOCOLS = { "PCOIP", "RGS", "BLAST" };
    private static List preferredProtocols = Arrays.asList(new String[]{"PCOIP", "BLAST"});
    
    private static final String[] NAME_VALUE_PAIR_CLASSES = new String[] { "pae-NameValuePair" };

    private static final Logger log = Logger.getLogger(DesktopsHandler.class);

    private static Logger auditLog = Logger.getLogger("broker.Audit");

    protected SessionContextSource brokerContext;
    
    protected HttpServletRequest request;

    private List desktops;
    private List cachedSessions;
    private static final SessionEventLogger sessionEventLogger = new SessionEventLogger();

    private static final PolicyAttribute[] clientPolicyAttributes = {
        PolicyAttribute.VDM_MMR_ALLOWED,
        PolicyAttribute.VDM_USB_ACCESS_ALLOWED,
        PolicyAttribute.VDM_HOST_CARD_ACCELERATION
    };
    
    /**
	 * Indicates whether client making the request is running in nested mode.
	 */
	protected boolean nestedModeClient;
    
	public void endSession(String sessionID, boolean killSession) {
		// Ownership is verified before anything else, so another user's session ID fails before
		// any kill or logout.
		RemoteSession session = getVerifiedSession(sessionID);
		if (killSession) {
			// The user SID is set on the session before it is killed, taken from the PAE context
			// when there is one. A plain logout does not set it.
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
	
	public List getApplicationStatistics(String sessionID) {
		RemoteSession session = getVerifiedSession(sessionID);
		PAEContext ctx = brokerContext.getPaeContext();
		if (ctx != null) {
			Farm farm = FarmImp.getFarm(null);
			farm.setUserSid(session, ctx.getUserSID());
		} else {
			Utils.setSessionUserSid(session);
		}
		// Statistics are requested with an empty parameter map.
		Map statistics = session.helpdeskOperation(HelpdeskOperationCode.APPLICATION_STATISTICS, new HashMap(), 0);
		return Utils.toApplicationStatisticsList(statistics);
	}
	
	/**
     * Helper that disconnects a remote session from the desktop it is connected to.
     * 
     * @param sessionID The ID of the remote session to disconnect
     */
    public final void disconnectSession(String sessionID)
    {
        RemoteSession session = getVerifiedSession(sessionID);
        // As in endSession, the user SID is set before the disconnect is issued.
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
            if ( StringUtils.isBlank(sessionID) ) {
                throw new Exception( "Missing session ID" );
            }
    
            Farm farm = FarmImp.getFarm(null);
            RemoteSession session;
            
            try
            {
                // Any lookup failure becomes NoSuchSessionException, so callers cannot tell an
                // unknown ID from other farm errors. The launch timer is passed only when
                // withTimer is true.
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
            // Every failure, including the blank-ID check above, leaves through sneakyThrow.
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
        // No launch timer is passed when looking up a session only to verify or act on it.
        RemoteSession session = getSessionById(sessionID, false);
        verifySessionOwner( sessionID, session );
        return session;
    }

    private void verifySessionOwner( final String requestedServerSessionID, final RemoteSession session )
    {
        try
        {
            PAEContext ctx = brokerContext.getPaeContext();
            // Ownership is decided by DN when the session carries one; only when its DN is blank
            // does the check fall back to a case-insensitive match on both user name and domain.
            boolean canUse = StringUtils.isBlank(session.getUserDn())?
                    (ctx.getUser().equalsIgnoreCase( session.getUserName()) && ctx.getDomain().equalsIgnoreCase( session.getUserDomainName())) : ctx.getUserDN().equalsIgnoreCase( session.getUserDn() );
            
            // For such requests the session must also be one of the application sessions
            if(HttpSessionUtil.isRestApiRequest( request )){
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
                String errMsg = "Attempt by user [" + ctx.getUserDN() + "] to access another user's session [" + requestedServerSessionID + "]";
                log.warn(errMsg);
                throw new Exception( errMsg );
            }
            
            // A fake session is returned once ownership passes, with no machine or tracker lookup.
            if ( session.isFakeSession() ) {
                return;
            }

            final TrackerState tracker = getPoolTrackerState(session.getServerPoolDn(), false, null);
            final Map machineStates = tracker.getMachineStates();
            // The tracker's machine states must include the session's server and both its sessions
            // and statistics, or the session is reported as missing.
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
                // Server DNs are compared case-insensitively, and the first match wins.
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

                // The static session GUID is compared before the SCA session ID, and a GUID match
                // also copies the server's own session ID into the remote session. Only connected
                // or disconnected entries reach this test.
                if (StringUtils.equals(session.getStaticSessionGuid(), sessionInfo.getStaticSessionGuid())) {
                	session.setServerSessionId(sessionInfo.getSessionId());
                    return;
                }
                
                // The server's protocol list is attached only to entries that did not match by
                // GUID, and this happens before the SCA session ID comparison.
                sessionInfo.setServerPort((List)serverStatistics.get("PROTOCOLS"));
                
                if ( session.getSessionId().equals( sessionInfo.getScaSessionId() ) )
                {
                    return;
                }
            }
            
            // Reaching here means the server lists no live session matching by GUID or SCA ID, so
            // the session is treated as absent rather than unowned.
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
        String mappedSessionId = (String) sessionMap.get("sessionId");
        // A map matches on an exact static application session ID, or when its "sessionId" starts
        // with the requested ID. For example, "abc" matches a mapped "abc-42", but "abc-42" does
        // not match a mapped "abc". The requested ID is non-blank here because getSessionById
        // rejects blank IDs first.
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
    protected void checkUserEntitlement(Map thin, DesktopOperationType operation)
    {
        try {
    	// A null desktop means no entitlement was resolved and is reported as an invalid desktop,
    	// not as a missing entitlement.
    	if (thin != null) {
            if (!isAllowedForRequest(thin)) {
            	MessageBundle errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
            	throw new NotEntitledException("user is not entitled to use this desktop",
            			errorMsg.getMessage("thinapp.launch.notentitled.error.message", "You are not entitled to use this desktop"));
            }
            else if (BooleanUtils.isFalse((Boolean)thin.get("userResetAllowed"))) {
            	// Reset/restart by user not allowed so throw exception back
                MessageBundle errorMsg = LocalizedMessageSource.getMessageBundle(request, "thinapp");
                // The message key is built from the operation name in lower case. For example, a
                // name of RESET gives "thinapp.reset.not.allowed.error.message".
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
	public void performDesktopOperation(String thinappDn, DesktopOperationType operation) {
		try {
		String serverDN = null;
		Map desktop = null;
        MessageBundle errorMsg = null;
		try {
			// Check that the user has entitlement for the desktop
			desktop = brokerContext.getEntitledResource(thinappDn);
            // Pool info is loaded into the same map before the entitlement check, which reads
            // "userResetAllowed" from that map.
            loadPoolInfo(desktop);
			checkUserEntitlement(desktop, operation);
			
			// Get the VM server
			serverDN = getAssignedServerDn(desktop, false);
			// A null server DN means no machine is assigned, so the operation cannot run yet.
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
            
            // No VM record is taken as not in maintenance.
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
            // The server is added to the failure audit line only if it had already been resolved
            // when the failure happened.
            if (serverDN != null) {
                msgsb.append("Server:");
                msgsb.append(serverDN);
                msgsb.append(';');
            }
            auditLog.info(msgsb.toString());
            
            String desktopName = Util.nameFromDn(thinappDn);
            log.warn("User " + brokerContext.getPaeContext().getUserDescription() + " unsuccessfully requested a " + operation + " for desktop " + desktopName);
            
            // The original exception is rethrown after both logs, so callers still see the
            // specific cause.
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
    	Event event = sessionEventLogger.createEvent(EventType.BROKER_APPLICATION_REQUEST, brokerContext.getPaeContext());
    	event.put(EventAttribute.PROP_APPLICATION_ID, Util.nameFromDn(appDN));
    	event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
    	sessionEventLogger.send(event);
    	// The request event is sent before the license check, so requests refused for licensing
    	// are still recorded.
    	if (!LicenseConfiguration.getLicenseConfiguration().getLicenseData().getApplicationFeatureEnabled()) {
    		throw new UnlicensedLaunchException();
    	}
    	
    	Map map = brokerContext.getEntitledResource(appDN);
    	map.put("maximized", maximized);
        map.put("prewarm", prewarm);
        map.put("nestedModeClient", nestedModeClient);
        applyMachineSelection(map, machineName);
        Utils.MultiSessionMode multiSessionMode = (Utils.MultiSessionMode)map.get("multiSessionMode");
        boolean multiSessionAllowed = false;
        // Asking for multi-session is refused only when the mode is DISABLED. Not asking is
        // refused only when it is ENABLED_ENFORCED. Any other mode, including null, follows the
        // request.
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
        Event event = sessionEventLogger.createEvent( EventType.BROKER_DESKTOP_REQUEST, brokerContext.getPaeContext() );
        event.put(EventAttribute.PROP_DESKTOP_ID, Util.nameFromDn(desktopDN));
        event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
        sessionEventLogger.send(event);
        
        if ( !LicenseConfiguration.getLicenseConfiguration().getLicenseData().getDesktopFeatureEnabled() ) {
            throw new UnlicensedLaunchException();
        }
        // Unlike the application path, desktop launches apply no multi-session rules and pass no
        // client info.
        Map map = brokerContext.getEntitledResource(desktopDN);
        map.put("prewarm", prewarm);
        applyMachineSelection(map, machineName);
        return launchSession(new LaunchId(LaunchId.Type.DESKTOP, desktopDN), map, clientParams, null, true, timingProfiler);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    private static void applyMachineSelection(Map desktop, String machineName) {
        // A null machine name leaves the map unchanged. Any supplied name needs
        // "machineSelectionAllowed" to be exactly TRUE, or the launch is refused.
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
        // A resource without "restrictedAccessPath" has no path restriction and is never denied
        // here.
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
        // This returns whether access is allowed. It is also true when strong auth is not
        // required, or when no strong auth types are configured.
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
            // Used auth types are lower-cased before lookup, so configured strong auth type names
            // match only if they are stored in lower case.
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
        List sessionsLocal = getLocalSessions();
        // A fresh set is used on each call, so de-duplication here covers only this one unlock
        // request.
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
        PAEContext paeContext = brokerContext.getPaeContext();
        // Without a PAE context, no credentials can be attached, so nothing is attempted and the
        // result is false.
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
            // unlockSession2 is called before "&& okay", so every session is still tried after an
            // earlier failure. An exception counts as a failure for that session only, and the
            // loop continues.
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
        // This looks the session up without an ownership check. Callers reach it through
        // unlockSessions, after PAE credentials have been put into the map.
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
        List toUnlock = new ArrayList();
        // The presence of TICKET alone selects the Entra ID SSO path; its value is decrypted
        // separately for each session that passes.
        boolean useEntraSso = params.containsKey("TICKET");
        boolean canUseEntraSso = BooleanUtils.toBoolean((String) params.get("CANUSEENTRASSO"));
        String optionCapId = (String) params.get("CAPID");
        if (log.isTraceEnabled()) {
            Map loggedParams = new HashMap(params);
            // TICKET is masked in a copy so the trace log never shows it. The same is done for
            // each session map at the end.
            loggedParams.replace("TICKET", "***");
            log.trace("Params Received: " + loggedParams);
        }
        for (Object object : sessions) {
            SessionInformation si = (SessionInformation) object;
            
            String id = si.getScaSessionId();
            String guid = si.getSessionGuid();
            
            // The ID is added to sessionIds before the later filters run. A session dropped by
            // those filters therefore still blocks any later entry with the same SCA ID, including
            // entries in later calls that share the set.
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
                    sessionParams.put("CANUSEENTRASSO", "true");
                }
                
                // we believe the session can be unlocked
                sessionParams.put("TICKET", SecurityManagerUtil.decryptAsText((String) params.get("TICKET")));
                toUnlock.add(sessionParams);
                
            } else {
                // With no TICKET, CAPID must be present, because the comparison is called on it. A
                // connection must match it case-insensitively and be a connected desktop session.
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
        List toUnlock = new ArrayList();
        boolean useEntraSso = params.containsKey("TICKET");
        boolean canUseEntraSso = BooleanUtils.toBoolean((String) params.get("CANUSEENTRASSO"));
        String optionCapId = (String) params.get("CAPID");
        for (Object object : sessions) {
            Map session = (Map) object;
            
            Map<String, String> sessionParams = new HashMap(session);
            String id = (String) sessionParams.get("SCASESSIONID");
            String guid = (String) sessionParams.get("SESSIONGUID");
            
            // This follows the same de-duplication rule as filterSessionsForUnlock. Each input map
            // is copied first, so the caller's maps are never modified.
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(guid) || sessionIds.contains(id)) {
                continue;
            }
            
            sessionIds.add(id);
            String sessionType = (String) sessionParams.get("SESSIONTYPE");
            String connectionId = (String) sessionParams.get("CONNECTIONID");
            String state = (String) sessionParams.get("state");
            // A missing ENTRAAUTHENABLED is read as false, so such agents are skipped whenever
            // CANUSEENTRASSO is true.
            boolean entraAuth = Boolean.parseBoolean((String) sessionParams.getOrDefault("ENTRAAUTHENABLED", "false"));
            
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
                // The state is read from "state" first and from "STATE" only when the lowercase
                // key is absent. The state value is compared case-insensitively, while the session
                // type must be exactly "DESKTOP".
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
	
}
