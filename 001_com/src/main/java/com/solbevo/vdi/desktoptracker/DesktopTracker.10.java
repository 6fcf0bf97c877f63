package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.ExceptionListener;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import org.apache.commons.lang3.StringUtils;

/**
 * Tracker Contains an in memory view of the Horizon infrastructure held in LDAP
 */
public class DesktopTracker implements ExceptionListener , IReconfigureNotification, ISubscribe
{
	static private final Logger log = Logger.getLogger(DesktopTracker.class);
	/**
	 * Keys are always stored through normaliseId, so lookups ignore case and surrounding
	 * whitespace. For example, " ABC " and "abc" name the same entry.
	 */
	private final Map<String,ExtendedSessionProcessor> foreverContextMap = new ConcurrentHashMap<String,ExtendedSessionProcessor>();

	public final LdapContextManager     ldap                         = LdapContextManager.getInstance();
	private int ldapQueryPageSize = 2000;

	// LDAP Cache Control Tunables value are set below, but can be updated from the LDAP configuration
	public  static int  MaxLDAPNotificationsOutstanding = 10000;
	public  static long FullLDAPPollPeriod              = 300000;  // 5 Minutes
	public  static long LDAPNagleTime                   = 1000;
	/** Controls whether sessions should be suspended or logged off on disconnect; disabled by default */
	private boolean suspendOnDisconnect = false;

	private ConcurrentMap<String, MachineInformation> machineNameMap = new ConcurrentHashMap<String, MachineInformation>();

	// These load between the defaults and the ranges given for them
	private static int SESSION_POLL = 30 * 1000;
	private static int SESSION_LIST_REQUEST_TIMEOUT = 10 * 1000;
	private static int SESSION_POLL_COUNT_INTERVAL = 60;
	/** Cached version of this brokers cluster guid as tagged in LDAP */
	private String clusterGuid = null;

	private final Set<INotify> callbacks = new HashSet<INotify>();

	private final Set<DesktopTrackerEventListener> eventCallbacks = new HashSet<DesktopTrackerEventListener>();

	private LBSettingsCallback lbSettingsCallBackClient = null;

	/**
	 * A simple object to hold the session data collected by the Tracker during the last poll
	 */
	public static class ProtocolSessionData {
		public final HashSet<String> gatewayedRDPSessions = new HashSet<String>();
		public final HashSet<String> gatewayedPCOIPSessions = new HashSet<String>();
		public HashSet<String> gatewayedBLASTSessions = new HashSet<String>();
		public HashSet<String> nonGatewayedRDPSessions = new HashSet<String>();
		public HashSet<String> nonGatewayedPCOIPSessions = new HashSet<String>();
		public HashSet<String> nonGatewayedBLASTSessions = new HashSet<String>();

		/**
		 * The field must be volatile for the double-checked locking in getInstance. Without it,
		 * another thread could see a non-null reference before the object is fully built.
		 */
		public static volatile ProtocolSessionData theInstance = null;
		private static final Object objLock = new Object();
		public static ProtocolSessionData getInstance(){
			if (theInstance == null) {
				synchronized (objLock) {
					// This second check runs under the lock. It stops two threads that both saw
					// null from each creating an instance.
					if (theInstance == null) {
						theInstance = new ProtocolSessionData();
					}
				}
			}
			return theInstance;
		}
	}
	public ProtocolSessionData getProtocolSessionData(){
		return ProtocolSessionData.getInstance();
	}


	/**
	 * Adds a PAE Object which is set to support a forever session to the foreverContextMap.
	 * @param connectionId
	 * @param pae
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public void addToForeverContextMap(String connectionId, ExtendedSessionProcessor pae) throws IllegalArgumentException {
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		String normalisedConnectionId = normaliseId(connectionId);
		// An existing entry is kept. A second add with the same normalised id does not replace the
		// first processor.
		if (!foreverContextMap.containsKey(normalisedConnectionId)) {
			foreverContextMap.put(normalisedConnectionId, pae);
			log.trace("Adding capId {} to the foreverContextMap to track forever session", Redact.renderID(connectionId));
		}
	}

	/**
	 * Removes the PAE object from the foreverContextMap map.
	 * @param connectionId
	 */
	public void removeFromForeverContextMap(String connectionId) throws IllegalArgumentException {
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		String normalisedConnectionId = normaliseId(connectionId);
		if (foreverContextMap.containsKey(normalisedConnectionId)) {
			foreverContextMap.remove(normalisedConnectionId);
			log.trace("Removed capId {} from the foreverContextMap", Redact.renderID(connectionId));
		}
	}

	/**
	 * Retrieves the PAE object for a given connectionId.
	 * @param connectionId lookup this session
	 * @return ExtendedSessionProcessor if found in map. null otherwise.
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public ExtendedSessionProcessor getPAEContextByConnectionId(String connectionId) throws IllegalArgumentException {
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		return foreverContextMap.get(normaliseId(connectionId));
	}

	/**
	 * Check if the connect id is used for a forever session.
	 *
	 * @param connectionId The connection ID of the session that is in question.
	 * @return true if the connection ID is tracked in the foreverContextMap
	 * @throws IllegalArgumentException If the connectionId is null.
	 */
	public boolean isConnectIdUsedForForeverSession (String connectionId) throws IllegalArgumentException {
		if (connectionId == null) {
			throw new IllegalArgumentException("connectionId can't be null");
		}
		return (foreverContextMap.containsKey(normaliseId(connectionId)));
	}

	/**
	 * Returns a consistent version of the received session id (trimmed and lower case).
	 * @param val
	 * @return Consistent representation of val.
	 */
	public static String normaliseId(final String val) {
		// A null input returns null. The public map methods above reject null before calling this,
		// so their keys are never null.
		return (val != null) ? val.trim().toLowerCase() : null;
	}

	public enum ForeverSessionTunnelStatus {
		EXTEND_TUNNEL_TIME_OUT_TO_NEVER,
		RESET_TUNNEL_TIME_OUT,
		DEFAULT_TUNNEL_TIME_OUT

	}
	/**
	 * Farm pools and machines with no pool information are ignored. Names are compared without
	 * regard to case.
	 */
	public boolean isDuplicateMachineName(String machineName) {
		return machineNameMap
				.values()
				.stream()
				.filter(minfo -> minfo.getPoolInformation() != null && !minfo.getPoolInformation().isFarm())
				.anyMatch(machineInformation -> (machineInformation.getName().equalsIgnoreCase(machineName)));
	}

	private static enum SessionProtocol {
		RDP,
		PCOIP,
		BLAST,
		CONSOLE;

		public static SessionProtocol getSessionProtocol(String protocol)
		{
			// valueOf throws IllegalArgumentException for a name outside RDP, PCOIP, BLAST or
			// CONSOLE.
			return valueOf(protocol.toUpperCase());
		}
	}

	private Attributes fetchPropertiesFromLDAP(String attributeName, String[] attributeIds) throws Exception
	{
		DirContext ctx = getDirContext();
		try
		{
			Attributes attrs = ctx.getAttributes(attributeName, attributeIds);

			return attrs;
		}
		catch (Exception e)
		{
			// Any lookup failure is wrapped in one exception type. The finally block still closes
			// the context.
			throw new Exception("No configuration values "+e.getMessage(), e);
		}
		finally
		{
			Util.closeContext(ctx, false);
		}
	}


	private DirContext getDirContext() throws Exception{
		DirContext ctx           = null;

		// Up to 100 attempts are made, one second apart, so this waits roughly 100 seconds before
		// giving up.
		int maxRetries = 100;

		for ( int i = 0; i < maxRetries ; ++i)
		{
			try
			{
				ctx = ldap.getLdapContext();
				break;
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException te)
				{
					log.debug("Sleep interruped while waiting for LDAP to be available: "+te, te);
					// An interrupt ends the retries at once, and no further attempts are made.
					throw new Exception("Sleep interruped while waiting for LDAP to be available: ");
				}

				log.debug("Could not fetch LDAP connection for initialization: "+e, e);
			}
		}

		if (ctx == null)
		{
			log.error("Could not fetch LDAP connection for configuration.");
			throw new Exception("Could not fetch LDAP connection for configuration.");
		}
		return ctx;
	}

	protected void loadSessionReaderConfigFromLdap()
	{
		String sessionPoll = null;
		String sessionRequestTimeout = null;
		String sessionPollCount = null;
		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						// Entries with no '=' or an empty name are skipped. The value after '='
						// may be empty. If a name appears more than once, the last occurrence
						// wins.
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("cs-sessionlistrequesttimeout".equalsIgnoreCase(name))
							{
								sessionRequestTimeout = nvp.substring(index+1);
							}
							if ("cs-sessionpoll".equalsIgnoreCase(name))
							{
								sessionPoll = nvp.substring(index+1);
							}
							if ("cs-sessionpollcount".equalsIgnoreCase(name))
							{
								sessionPollCount = nvp.substring(index+1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Failed to process config: " + e.getMessage(), e);
			// If the fetch fails, all three settings keep their current values.
			return;
		}

		if (sessionRequestTimeout != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionRequestTimeout);
				// The configured value is in seconds and is stored in milliseconds. For example,
				// 15 becomes 15000 ms. Values below 10 leave the current timeout unchanged.
				if (i * 1000 >= 10000)
				{
					SESSION_LIST_REQUEST_TIMEOUT= i * 1000;
				}
				else
				{
					log.error("A session request timeout of "+i+" is not valid. Minimum is 10");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionlistrequesttimeout:"+ sessionRequestTimeout);
			}
		}

		if (sessionPoll != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionPoll);
				// The value is in seconds, with a minimum of 30. For example, 45 becomes 45000 ms.
				if (i * 1000 >= 30000)
				{
					SESSION_POLL= i * 1000;
				}
				else
				{
					log.error("A session poll of "+i+" is not valid. Minimum is 30");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionpoll:"+ sessionPoll);
			}

		}

		if (sessionPollCount != null)
		{
			try
			{
				Integer i = Integer.parseInt(sessionPollCount);
				// This is a plain count rather than a time, so it is not scaled.
				if (i >= 1)
				{
					SESSION_POLL_COUNT_INTERVAL= i;
				}
				else
				{
					log.error("A session poll of "+i+" is not valid. Minimum is 1");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-sessionpollcount:"+ sessionPollCount);
			}
		}
	}

	protected void readSuspendOnDisconnect()
	{
		String suspendOnDisconnectStr = null;
		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("suspendOnDisconnect".equalsIgnoreCase(name))
							{
								suspendOnDisconnectStr = nvp.substring(index+1);
								// Only the exact string "1" enables suspend. Any other value,
								// including "true", disables it. If no entry is present, the flag
								// keeps its previous value.
								suspendOnDisconnect =  "1".equals(suspendOnDisconnectStr.toString());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Cannot read property suspendOnDisconnect " + e.getMessage(), e);
			return;
		}
	}

	protected void loadNotificationConfig()
	{
		String notificationsMaxOutstanding  = null;
		String notificationsFullPollPeriod  = null;
		String notificationsNagleTime       = null;
		String notificationsThreadsUm       = null;
		String notificationsRequeueIgnoreTimeout = null;
		String requireAliveAgentForReconfigureUm = null;
		String ldapQueryPageSizeConfigured = null;

		// Load values between the defaults and the ranges given for them

		try
		{
			Attributes attrs = fetchConfigFromLDAP(true);

			if (attrs != null)
			{
				// LDAP Attributes -> allTunables
				Attribute attr = attrs.get("pae-NameValuePair");
				if (attr != null)
				{
					for (int x=0; x < attr.size(); x++)
					{
						String nvp = (String)attr.get(x);
						int index = nvp.indexOf('=');
						if (index > 0)
						{
							String name = nvp.substring(0,index);
							if ("cs-maxnotificationsoutstanding".equalsIgnoreCase(name))
							{
								notificationsMaxOutstanding = nvp.substring(index+1);
							}
							if ("cs-fullpollperiod".equalsIgnoreCase(name))
							{
								notificationsFullPollPeriod = nvp.substring(index+1);
							}
							if ("cs-notificationnagletime".equalsIgnoreCase(name))
							{
								notificationsNagleTime = nvp.substring(index+1);
							}
							if ("cs-notificationthreadsum".equalsIgnoreCase(name))
							{
								notificationsThreadsUm = nvp.substring(index+1);
							}
							if ("cs-requeueignoretimeout".equalsIgnoreCase(name))
							{
								notificationsRequeueIgnoreTimeout = nvp.substring(index+1);
							}
							if ("cs-requirealiveagentforreconfigureum".equalsIgnoreCase(name))
							{
								requireAliveAgentForReconfigureUm = nvp.substring(index+1);
							}
							if ("cs-ldapquerypagesize".equalsIgnoreCase(name))
							{
								ldapQueryPageSizeConfigured = nvp.substring(index+1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.debug("Failed to process config: " + e.getMessage(), e);
			return;
		}

		if (notificationsMaxOutstanding!= null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsMaxOutstanding);
				// These tunables are static, so a change applies to every instance. A value
				// outside the range is logged and the old value kept.
				if (i >= 1 && i <= 1000000)
				{
					if (MaxLDAPNotificationsOutstanding != i && log.isDebugEnabled())
						log.debug("MaxLDAPNotificationsOutstanding changed: "+i);

					MaxLDAPNotificationsOutstanding = i;
				}
				else
				{
					log.error("A Max LDAP Notifications Outstanding value of "+i+" is not valid. Minimum is 1, maximum is 1000000.");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-maxnotificationsoutstanding:"+ notificationsMaxOutstanding);
			}
		}

		if (notificationsFullPollPeriod != null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsFullPollPeriod);
				// The value is in milliseconds. The default is 300000 (5 minutes) and the maximum
				// is 3600000 (1 hour).
				if (i >= 1 && i <= 3600000)
				{
					if (FullLDAPPollPeriod != i && log.isDebugEnabled())
						log.debug("FullLDAPPollPeriod changed: "+i);

					FullLDAPPollPeriod = i;
				}
				else
				{
					log.error("A Full Poll Period value of "+i+" is not valid. Minimum is 1, maximum is 3600000 (1 hour).");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-fullpollperiod:"+ notificationsFullPollPeriod);
			}
		}

		if (notificationsNagleTime != null)
		{
			try
			{
				Integer i = Integer.parseInt(notificationsNagleTime);
				if (i >= 1  && i <= 100000)
				{
					if (LDAPNagleTime != i && log.isDebugEnabled())
						log.debug("LDAPNagleTime changed: "+i);

					LDAPNagleTime = i;
				}
				else
				{
					log.error("A Notification Nagle Time value of "+i+" is not valid. Minimum is 1, maximum is 100000.");
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-notificationnagletime:"+ notificationsNagleTime);
			}
		}

		if (ldapQueryPageSizeConfigured != null)
		{

			try
			{
				int ldapPageSize = Integer.parseInt(ldapQueryPageSizeConfigured);
				if (ldapPageSize >= 1 && ldapPageSize <= 20000)
				{
					if (this.ldapQueryPageSize != ldapPageSize)
					{
						log.debug("LdapQueryPageSize changed: {}", ldapPageSize);
					}

					this.ldapQueryPageSize = ldapPageSize;
				}
				else
				{
					log.error("An Ldap Query Page Size value of {} is not valid. Minimum is {}, maximum is {}.", ldapPageSize, 1, 20000);
				}
			}
			catch (Exception e)
			{
				log.error("Invalid value given for cs-ldapquerypagesize: {}", ldapQueryPageSizeConfigured);
			}
		}

		// These three values are passed on as raw strings and are null when absent. No range check
		// is done here. They are not reached if the fetch above failed.
		MachineInformation.setLdapNotificationUpdateExecutorThreadCount(notificationsThreadsUm);
		MachineInformation.setPreventRequeueMaxTime(notificationsRequeueIgnoreTimeout);
		MachineInformation.setRequireAliveForLdapReconfigure(requireAliveAgentForReconfigureUm);
	}

	@Override
	public boolean registerCallback(INotify notify)
	{
		// callbacks is a plain HashSet, so every access must hold its lock.
		synchronized(callbacks)
		{
			callbacks.add(notify);
		}
		return true;
	}

	@Override
	public boolean unregisterCallback(INotify notify)
	{
		synchronized(callbacks)
		{
			return callbacks.remove(notify);
		}
	}


	/**
	 * Gets the cluster GUID from LDAP
	 * @return cluster GUID for this broker
	 */
	public String getClusterGuid()
	{
		// The GUID is cached only after a successful read. If the lookup fails or the attribute is
		// missing, it stays null and the next call queries LDAP again.
		if (clusterGuid == null)
		{
			try
			{
				Attributes attrs = fetchConfigFromLDAP(true);

				if (attrs != null)
				{
					Attribute attr = attrs.get("pae-GUID");
					if (attr != null)
					{
						clusterGuid = (String) attr.get();
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to load broker cluster GUID:" + e.getMessage(), e);
			}
			if (log.isDebugEnabled())
				log.debug("Determined GUID to be " + clusterGuid);
		}

		return clusterGuid;
	}

	private void notifyEventListeners(EventData eventData)
	{
		String eventType = eventData.eventType;
		Set<DesktopTrackerEventListener> tmpCallbacks = null;

		synchronized(eventCallbacks)
		{
			if (eventCallbacks.isEmpty())
				return;

			// copy contents here so the lock is not held while calling the listeners
			tmpCallbacks = new HashSet<DesktopTrackerEventListener>(eventCallbacks);
		}
		// Listeners run outside the lock, on the copy. A listener added during dispatch is not
		// called for this event.
		for (DesktopTrackerEventListener listener : tmpCallbacks)
		{
			if (listener.getEventsHandled().contains(eventType))
			{
				listener.onEvent(eventData);
			}
		}
	}


	/**
	 * Method to allow external code to register a desktoptracker event listener
	 * @param listener
	 */
	public void addEventListener(DesktopTrackerEventListener listener)
	{
		if (null==listener)
			return;

		synchronized(eventCallbacks)
		{
			eventCallbacks.add(listener);
		}
	}

	/**
	 * Method to allow clearing up of all listeners, should be called during a shutdown to avoid looking
	 * like memory leak
	 */
	public void removeEventListeners()
	{
		Set<DesktopTrackerEventListener> listeners;

		synchronized(eventCallbacks)
		{
			// The set is copied and cleared under the lock. onShutdown then runs outside it, so a
			// listener can call back into the tracker without blocking on eventCallbacks.
			listeners = new HashSet<DesktopTrackerEventListener>(eventCallbacks);
			eventCallbacks.clear();
		}

		for (DesktopTrackerEventListener listener : listeners)
		{
			listener.onShutdown();
		}
	}

	/**
	 * Compare the ACTIVEBROKER that was passed in with this broker's "Agent Connect To" FQDN to figure
	 * out if this broker is primary for the agent
	 * @param activeConnectionBroker the active broker for an agent
	 * @return true if this broker is primary for the agent
	 */
	public boolean isPrimaryBrokerForAgent(String activeConnectionBroker) {
		String agentConnectToFQHN = PoolManager.GetPoolManager().getAgentConnectToFQHN();

		// If this broker's own address is not configured, it treats itself as primary for every
		// agent.
		if (StringUtils.isBlank(agentConnectToFQHN)) {
			log.warn("This broker's 'agent connect to' attribute is invalid");
			return true;
		}

		try {
			String activeBrokerHostName = Utility.getHostNameFromIP(activeConnectionBroker);
			// The resolved host name must match the configured FQHN, ignoring case.
			return activeBrokerHostName.equalsIgnoreCase(agentConnectToFQHN);
		} catch (UnknownHostException uhe) {
			// The address could not be resolved through DNS; check whether it belongs to a local
			// network interface instead
			if (activeConnectionBroker != null) {
				try {
					// The address is tested as a single-host /32 range. If it belongs to a local
					// interface, this broker is taken as primary even though DNS could not resolve
					// it.
					NetworkAddressUtil.getNetworkInterface(String.format("%s/32", activeConnectionBroker));
					return true;
				} catch (NetworkAddressUtil.VDINetworkException vne) {
					// logged as a warning, with the stack trace only at debug level
					log.warn("Failed to resolve ACTIVEBROKER address for comparison");
					log.debug("Failed to resolve ACTIVEBROKER address for comparison", vne);
					return false;
				}
			}
		}
		// Reached only when resolution failed and the address was null.
		return false;
	}

	/**
	 * Register LB settings callback with Tracker
	 */
	public void registerLBSettingsCallbackClient(LBSettingsCallback client) {
		// On registration, report the LB settings up front for every farm whose settings were
		// updated within the last minute, using a poll interval of 10 seconds.

		this.lbSettingsCallBackClient = client;
		long now = System.currentTimeMillis();

		for (PoolInformation pi : getAllPools())
		{
			if  (pi.isFarm() && now - pi.getLbSettingsLastUpdated() < 60000)
			{
				client.onLBSettingsChange(pi.getNormalizedItemDn(), 10000, pi.getRdsLBSettings());
			}
		}
	}

	/**
	 * Unregister LB settings callback with Tracker
	 */
	public void unRegisterLBSettingsCallbackClient(LBSettingsCallback client) {
		// The argument is not checked: whichever client is currently registered is cleared.
		this.lbSettingsCallBackClient = null;
	}


	/**
	 * Get active registered LB Settings Callback client
	 */
	public LBSettingsCallback getLBSettingsCallbackClient() {
		return this.lbSettingsCallBackClient;
	}

	/**
	 * These sets are replaced whole, never changed in place here. Readers see either the old set
	 * or the new one. The getters hand out the live set itself.
	 */
	private volatile Set<String> heldUserAndGroupDns = new HashSet<>();
	private volatile Set<String> heldVmDns = new HashSet<>();
	private volatile Set<String> sessionsLogoffOnDisconnect = new HashSet<>();

	private void updateHeldUsersAndGroupsFromLdap() {
		Set<String> heldUserAndGroupDns = fetchHeldResourcesFromLDAP("cn=HeldUsersAndGroups,ou=Forensics,ou=Global,ou=Properties", "member");
		// A null result means the fetch failed, so the previous list is kept. An empty set is a
		// valid result and clears all holds.
		if (heldUserAndGroupDns != null) {
			this.heldUserAndGroupDns = heldUserAndGroupDns;
		} else {
			log.error("Held Users and Groups: Unable to retrieve list.");
		}
	}

	private void updateHeldVmsFromLdap() {
		Set<String> heldVmDns = fetchHeldResourcesFromLDAP("cn=HeldResources,ou=Forensics,ou=Global,ou=Properties",
				"pae-MemberDN");
		if (heldVmDns != null) {
			this.heldVmDns = heldVmDns;
		} else {
			log.error("Held VMs: Unable to retrieve list.");
		}
	}

	private Set<String> fetchHeldResourcesFromLDAP(final String cn, final String ldapAttrName) {

		DirContext ctx = null;

		int maxRetries = 100;
		// Unlike getDirContext, an interrupt does not stop the retries, and final failure returns
		// null instead of throwing.
		for ( int i = 0; i < maxRetries ; ++i)
		{
			try
			{
				ctx = ldap.getLdapContext();
				break;
			}
			catch (Exception e)
			{
				log.debug("Could not fetch LDAP connection for initialization: {}", e.getMessage(), e);

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException te)
				{
					log.debug("Sleep interrupted while waiting for LDAP to be available: {}", te.getMessage(), te);
				}
			}
		}

		if (ctx == null)
		{
			log.error("Could not fetch LDAP connection for held resources.");
			return null;
		}

		try {
			final Set<String> heldResources = new HashSet<String>();
			final Map<String, Attributes> attributes = Util.getRangeAttributes(ctx,  cn, ldapAttrName);
			// Results from all range attribute names are merged into one set.
			attributes.forEach((attrName,attrs) ->
					heldResources.addAll(Util.processMultiStringAttrToSetNonNull(attrs, attrName, attrName, false))
			);
			return heldResources;
		} catch (Exception e) {
			log.debug("Failed to get held resources values {}", e.getMessage(), e);
			// Null tells the caller the fetch failed, which is different from an empty list of
			// held resources.
			return null;
		} finally {
			Util.closeContext(ctx, true);
		}
	}

	public Set<String> getHeldUserAndGroupDns() {
		return heldUserAndGroupDns;
	}

	public Set<String> getHeldVmDns() {
		return heldVmDns;
	}

	public Set<String> getSessionsLogoffOnDisconnect() {
		return sessionsLogoffOnDisconnect;
	}

	public boolean isUserOrGroupHeld(final String userOrGroupSid) {
		// When nothing is held, this returns false without building a DN.
		if (!heldUserAndGroupDns.isEmpty()) {
			// The SID is turned into a DN under the FSP container, because the held set stores
			// DNs.
			final String userOrGroupDn = Util.dnFromName(userOrGroupSid, getFspRdn());
			return heldUserAndGroupDns.contains(userOrGroupDn);
		}
		return false;
	}

	public boolean isMachineHeld(final String machineCn) {
		if (!heldVmDns.isEmpty()) {
			final String machineDn = Util.dnFromName(machineCn, getMachinesRdn());
			return heldVmDns.contains(machineDn);
		}
		return false;
	}
}
