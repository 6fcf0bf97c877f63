package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import org.apache.commons.lang3.StringUtils;

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
	private static final Logger log = Logger.getLogger(DesktopTracker.class);

	/**
	 * These are the attributes requested for the gateway settings. Each is read by name in
	 * setSecureGatewaySettings.
	 */
	private static final String[] trackerSecureGatewayConfigAttrs = {
		"pae-BypassTunnel", "pae-BypassPCoIPSecureGateway", "pae-BypassAppBlastSecureGateway", "pae-ABSGDirectHTMLAccessOnly"
	};

	/**
	 * LDAP context
	 */
	public final LdapContextManager ldap = LdapContextManager.getInstance();

	private boolean tunnelEnabled;
	private boolean bsgEnabled;
	private boolean psgEnabled;
	private String externalHostName;
	private boolean bsgOnlyForDirectHTMLAccessEnabled;
	private String hostName;

	/**
	 * Notification queue.
	 */
	protected BlockingQueue<LDAPNotification> ldapNotifications = new LinkedBlockingQueue<LDAPNotification>(DesktopTracker.MaxLDAPNotificationsOutstanding);

	/**
	 * Flag to perform a full update as a result of the notification queue
	 * having been full.
	 */
	protected boolean fullLDAPUpdate = false;

	/**
	 * Map of normalized pool DNs to PoolInformation objects
	 */
	private ConcurrentMap<String, PoolInformation> poolNameMap = new ConcurrentHashMap<String, PoolInformation>();

	TopicSession topicSession;
	TopicSubscriber topicSubscriber;
	TopicConnection topicConnection;
	TopicConfig topicCfg;
	Topic topic;

	private boolean cancelled = false;
	private Thread jmsReader;
	private final Object initialisedGate = new Object();
	private volatile boolean deskTopTrackerInitialised = false;

	private volatile Set<String> sessionsLogoffOnDisconnect = new HashSet<String>();

	/**
	 * This pool has one thread and is static, so forensic refreshes from every tracker run one at
	 * a time in submission order.
	 */
	private static final ExecutorService forensicResourcesExecutor = Executors.newFixedThreadPool(1, (runnable) -> new Thread(runnable, "ForensicResourcesUpdater"));

	private enum SessionProtocol
	{
		RDP, PCOIP, BLAST, CONSOLE;

		public static SessionProtocol getSessionProtocol(String protocol)
		{
			// Upper-casing lets mixed-case names match, so "Blast" becomes BLAST.
			return SessionProtocol.valueOf(protocol.toUpperCase());
		}
	}

	/**
	 * Returns the set of machines assigned to a given user in this pool.
	 *
	 * @param poolDn the DN of the pool
	 * @param userSid the SID of the user
	 * @return a Set of machine DNs
	 */
	public Set<String> getAssignedDnSetForPoolAndUser(String poolDn, String userSid) {
		// Returns null both for an unknown pool and when the read lock cannot be taken.
		PoolInformation poolInfo = getPoolInformation(poolDn);
		if (poolInfo != null) {
			if (poolInfo.lockForRead()) {
				try {
					return poolInfo.getAssignedMachinesForUser(userSid);
				} finally {
					poolInfo.releaseReadLock();
				}
			} else {
				log.error("Unable to read assigned machines from pool");
			}
		}
		return null;
	}

	protected String getDnFromGUID(String guid)
	{
		// The DN is normalised so that it matches the keys used by the machine maps.
		return Util.normaliseDN("cn="+guid+",OU=Servers,"+ldap.getBaseDN());
	}

	/**
	 * Creates a local VmInformation for a new VM and adds it to the pool.
	 *
	 * @param poolInfo
	 * @param vmName
	 * @param vmPath
	 * @return the new VmInformation, or null if the pool lock could not be acquired
	 */
	public VmInformation createNewVmInfo(PoolInformation poolInfo, String vmName, String vmPath)
	{
		// The DN is allocated before the lock. If locking fails, the DN is discarded and nothing
		// is added to the tracker or the pool.
		String newVmDn = getDnFromGUID(VmInformation.allocGUID());
		VmInformation vmInfo = new VmInformation(this, newVmDn);
		if (!poolInfo.lockForWrite()) {
			log.fatal("Unable to acquire lock on create new VmInfo");
			return null;
		}
		try {
			vmInfo.setLocalNotInLDAP(true);
			vmInfo.setPoolInformation(poolInfo); // Most other updates of vmInfo rely on PoolInformation.
			vmInfo.setAlive(false);
			vmInfo.setInTransition(true);
			vmInfo.setVmPath(vmPath);
			vmInfo.setName(vmName);
			vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
			vmInfo.setHoldCustomization(poolInfo.isHoldCustomization());
			putMachine(vmInfo.getNormalizedItemDn(), vmInfo);
			putMachineInIpHostNumberMap(vmInfo.getNormalizedItemDn(), vmInfo.getIpHostNumber(), vmInfo);
			notifyUpdateMachine(vmInfo);
			poolInfo.addVm(vmInfo);
		} finally {
			poolInfo.releaseWriteLock();
		}

		return vmInfo;
	}

	/**
	 * Batched variant of createNewVmInfo that processes several VMs under one pool lock.
	 *
	 * @param poolInfo The pool information
	 * @param vmNames A list of VM names corresponding to vmPaths
	 * @param vmPaths A list of path names pointing to the VM objects
	 * @return a list of VmInformation objects after adding them to the tracker and the pool
	 */
	public List<VmInformation> createMultipleNewVmInfo(PoolInformation poolInfo,
			List<String> vmNames, List<String> vmPaths) {
		// Checked before locking. Empty lists still take and release the lock and return an empty
		// list.
		if (vmNames == null || vmPaths == null || vmNames.size() != vmPaths.size()) {
			throw new IllegalArgumentException("vmNames and vmPaths must be non-null and of equal length");
		}
		// Batch new VmInformation together to avoid sucessive lock acquisition and release
		List<VmInformation> vmInfoList = new ArrayList<>();

		if (!poolInfo.lockForWrite()) {
			log.fatal("Unable to acquire lock on create multiple new VmInfo");
			// A lock failure returns an empty list, never null, just as empty input does.
			return vmInfoList;
		}
		try {
			int nVms = vmNames.size();
			for (int i = 0; i < nVms; i++) {
				// Each VM gets its own freshly allocated GUID DN. Names and paths are paired by
				// index.
				String newVmDn = getDnFromGUID(VmInformation.allocGUID());
				VmInformation vmInfo = new VmInformation(this, newVmDn);
				String vmName = vmNames.get(i);
				String vmPath = vmPaths.get(i);

				vmInfo.setLocalNotInLDAP(true);
				vmInfo.setPoolInformation(poolInfo); // Most other updates of vmInfo rely on PoolInformation.
				vmInfo.setAlive(false);
				vmInfo.setInTransition(true);
				vmInfo.setVmPath(vmPath);
				vmInfo.setName(vmName);
				vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
				vmInfo.setHoldCustomization(poolInfo.isHoldCustomization());
				putMachine(vmInfo.getNormalizedItemDn(), vmInfo);
				putMachineInIpHostNumberMap(vmInfo.getNormalizedItemDn(), vmInfo.getIpHostNumber(), vmInfo);
				notifyUpdateMachine(vmInfo);
				poolInfo.addVm(vmInfo);
				vmInfoList.add(vmInfo);
				log.debug("Created new VmInformation as part of batching: {}", new Object[]{vmInfo.getNormalizedItemDn()});
			}
		} finally {
			poolInfo.releaseWriteLock();
		}
		return vmInfoList;
	}

	public void onEvent(EventData eventData) {
		if (log.isDebugEnabled()) {
			log.debug("onEvent: " + eventData);
		}

		// Events for unknown DNs are dropped before the legacy check, so they never switch the
		// messaging mode.
		MachineInformation theMachine = getMachineInfoByDn(eventData.serverDn);
		if (theMachine == null) {
			if (log.isDebugEnabled()) {
				log.debug("No MachineInformation available for " + eventData.serverDn);
			}
			return;
		}

		// Legacy mode is only ever switched on here, never off.
		if (FarmImp.checkLegacy(eventData.agentCapabilities)) {
			setLegacyMessagingMode(true);
		}

		theMachine.onEvent(eventData);

		notifyEventListeners(eventData);
	}

	private void setupJms()
	{
		int errors = 0;
		// Retries every 2 s until cancelled. If cancelled before success, some topic fields may be
		// set and others still null.
		while (!cancelled)
		{
			try
			{
				JMSCluster jms = JMSCluster.getInstance();
				topicCfg = jms.getTopicConfig("desktopcontrol");
				topicConnection = topicCfg.connection;
				// The listener is registered before start, so connection failures from then on
				// reach onException.
				topicConnection.setExceptionListener(this);
				topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				topic = topicSession.createTopic("desktopcontrol");
				topicSubscriber = topicSession.createSubscriber(topic);
				topicConnection.start();
				break;
			}
			catch (Exception E)
			{
				// Failures 0, 10, 20 and so on are logged at debug, which is about one every 20 s.
				// The rest go to trace only.
				if (errors % 10 == 0)
					log.debug("Failed to connect to JMS: "+E, E);
				else if (log.isTraceEnabled())
					log.trace("Failed to connect to JMS: "+E, E);
				errors++;

				try
				{
					Thread.sleep(2000);
				}
				catch (Exception E1)
				{
				}
			}
		}
		log.debug("DesktopTracker JMS connection up.");
	}

	/**
	 * Each step has its own try, so one failing close does not stop the rest. It is synchronized
	 * so that concurrent teardowns do not interleave.
	 */
	private synchronized void teardownJms()
	{
		try
		{
			if (topicConnection != null)
				topicConnection.stop();
		}
		catch (Exception E)
		{
			log.trace(E);
		}

		try
		{
			if (topicSubscriber != null)
			{
				topicSubscriber.close();
				topicSubscriber = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}

		try
		{
			if (topicSession != null)
				topicConnection.setExceptionListener(null);
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		try
		{
			if (topicSession != null)
			{
				topicSession.close();
				topicSession = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		try
		{
			if (topicCfg != null)
			{
				JMSCluster jms = JMSCluster.getInstance();
				jms.invalTopicConfig(topicCfg);
				// The references are cleared so that the next setupJms builds a new connection,
				// session and subscriber.
				topicCfg = null;
				topicConnection = null;
			}
		}
		catch (Exception E)
		{
			log.trace(E);
		}
		log.debug("DesktopTracker JMS connection down.");
	}

	public void onException(JMSException jmsException) {
		if (log.isDebugEnabled())
			log.debug("JMS Problem: " + jmsException, jmsException);

		teardownJms();
		// The interrupt wakes jmsReader out of any blocking wait once the connection is down.
		jmsReader.interrupt();
	}

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		// These placeholders give the catch block something to log when a failure happens before
		// the parameters are read.
		String dn = "<UNKNOWN>"; // Simplify code in catch (Exception) block
		String category = "<UNKNOWN>"; // Simplify code in catch (Exception) block
		String type = "<UNKNOWN>"; // Simplify code in catch (Exception) block

		try {
			String denormalizedDN = parameters.get("Target", "");
			dn = Util.normaliseDN(denormalizedDN);
			category = parameters.get("Category", "");
			type = parameters.get("Type", "");

			if (log.isTraceEnabled()) {
				log.trace("onReconfigure: " + dn + ", " + category + ", " + type + ", " + parameters);
			}
			// The two reads below are separate, so a failed gateway read still lets the
			// logoff-on-disconnect list refresh. Properties changes are never queued.
			if (StringUtils.equals(category,"Properties")) {
				try {
					this.hostName = WinAuthUtils.getNetBIOSComputerName();
					String attributeId = "cn=" + hostName + ",ou=server,ou=properties";
					Attributes attrs = fetchPropertiesFromLDAP(attributeId, trackerSecureGatewayConfigAttrs);
					log.trace("Fetching the updated secure gateway configuration of the connection server.");
					setSecureGatewaySettings(attrs);
				} catch (Exception e) {
					log.error("Failed to read the properties from LDAP");
					log.debug("Failed to read the properties from LDAP for secure gateway.", e);
				}

				try {
					// Fetch Session Logoff on Disconnect Configuration
					Attributes attrs = fetchPropertiesFromLDAP("cn=common,ou=global,ou=properties", trackerSecureGatewayConfigAttrs);
					log.trace("Fetching the updated list of sessions for logoff on disconnect.");
					updateSessionsLogoffOnDisconnect(attrs);
					return;
				} catch (Exception e) {
					log.error("Failed to read the properties from LDAP for session logoff on disconnect.", e);
					return;
				}
			} else if (StringUtils.equals(category, "Forensics")) {
				log.trace("Fetching updated forensic resources");

				// DNs are compared ignoring case. Refreshes run on the single forensic thread, off
				// the notification thread and one at a time. Forensic DNs that match neither
				// refresh are ignored.
				if (StringUtils.equalsIgnoreCase(dn, DesktopTracker.getForensicHeldUsersAndGroupsDn())) {
					forensicResourcesExecutor.execute(this::updateHeldUsersAndGroupsFromLdap);
				} else if (StringUtils.equalsIgnoreCase(dn, DesktopTracker.getForensicHeldResourcesDn())){
					forensicResourcesExecutor.execute(this::updateHeldVmsFromLdap);
				}
				return;
			} else if (!(StringUtils.equals(category, "ServerGroups") || StringUtils.equals(category, "Servers") || StringUtils.equals(category, "Thin Application"))) { 
				if (log.isTraceEnabled()) {
					log.trace("Ignoring notification... wrong category: "+category);
				}
				return;
			} else if (StringUtils.equals(category, "Thin Application") && !parameters.getAll("ObjectClass").contains("pae-DesktopApplication")) {
				if (log.isTraceEnabled()) {
					log.trace("Ignoring Thin Application notification... object class is not pae-DesktopApplication.");
				}
				return;
			}

			// Map the payload category constant to this class's category constant if needed.
			String mappedCategory = StringUtils.equals(category, "Thin Application") ? LDAPNotification.ChangeCategory.ThinApplications.name() : category;

			LDAPNotification notification = new LDAPNotification(dn, type, mappedCategory, denormalizedDN);
			if (log.isDebugEnabled()) {
				log.debug("Received LDAP notification: " + notification);
			}

			// The queue is bounded, so offer fails instead of blocking this callback. The first
			// overflow sets fullLDAPUpdate and drops the notification. Later overflows are dropped
			// and logged, because a full update is already pending.
			if (!ldapNotifications.offer(notification)) {
				if (!fullLDAPUpdate) {
					log.info("Notification queue full, performing full update next time around.");
					fullLDAPUpdate = true;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Notification dropped as queue full: " + notification);
					}
				}
			}
		} catch (Exception e) {
			String message = "Failed to enqueue LDAP notification: DN=" + dn + ", category=" + category + ", type=" + type + ", failure=" + e;
			log.warn(message);
			if (log.isDebugEnabled()) {
				log.debug(message, e);
			}
		}
	}

	protected void removePool(PoolInformation poolInfo) {
		// Removal is by the argument's DN, and the notification fires only if an entry was
		// actually removed. A second removal of the same pool notifies nobody.
		PoolInformation deletedPoolInfo = poolNameMap.remove(poolInfo.getNormalizedItemDn());
		if (deletedPoolInfo != null) {
			notifyDeletePool(poolInfo);
		}
	}

	public List<String> getBrokerList() {
		return PoolManager.GetPoolManager().getVdmServersForAgent();
	}

	public void waitTillReady() {
		// This fast path on the volatile flag skips the lock after initialisation.
		if (!deskTopTrackerInitialised) {
			log.debug("waiting for first DesktopTracker LDAP read...");
			synchronized (initialisedGate) {
				// The loop guards against spurious wakeups. Interrupts are swallowed, so this
				// returns only once initialisation is flagged.
				while (!deskTopTrackerInitialised) {
					try {initialisedGate.wait();} catch (InterruptedException ie) {}
				}
			}
		}
	}

	public int getAsyncSessionSeconds() {
		return PoolManager.GetPoolManager().getAsyncSessionSeconds();
	}

	private int getSessionValue(Message notification, String nameOfProperty)
	{
		// Returns -1 when the property cannot be read, is null, or does not parse as an integer,
		// including an empty string.
		int sessionValue = -1;
		String sessionValueString = null;

		try
		{
			sessionValueString = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, nameOfProperty);
		}
		catch (JMSException e)
		{
			log.debug("Failed to read "+nameOfProperty, e);
		}

		if (sessionValueString == null)
			return -1;

		try
		{
			sessionValue = Integer.parseInt(sessionValueString);
		}
		catch (NumberFormatException e)
		{
			log.debug("Failed to parse " + sessionValueString + " as an integer when reading" + nameOfProperty , e);
		}
		return sessionValue;
	}

	/**
	 * {@code true} iff the tracker has finished its initialization.
	 */
	public boolean isTrackerInitialized() {
		return deskTopTrackerInitialised;
	}

	/**
	 * Performs the most basic fetch of the configuration from the database.
	 * 
	 * Used for early initialization of settings.
	 * 
	 * @return null will be returned if an LDAP connection cannot be obtained.
	 */
	public Attributes fetchConfigFromLDAP(boolean allowRetries) {
		DirContext ctx = null;
		// With retries, this makes 100 attempts 1 s apart, about 100 s. Without retries, there is
		// one attempt and one sleep on failure. Interrupts are logged and the loop continues.
		int maxRetries = allowRetries ? 100 : 1; // ~1 min 40 seconds
		// wait for the initial connection
		for (int i = 0; i < maxRetries; i ++) {
			try {
				ctx = ldap.getLdapContext();
				break;
			} catch (Exception e) {
				log.debug("Could not fetch LDAP connection for initialization: "+e,e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException te) {
					log.debug("Sleep interruped while waiting for LDAP to be available: "+te, te);
				}
			}
		}
		if (ctx == null) {
			log.error("Could not fetch LDAP connection for configuration.");
			return null;
		}
		try {
			String[] trackerConfigAttrs = new String[]
					{ "pae-NameValuePair", "pae-GUID", "pae-CloudChannelConfig", "pae-DisallowEnhancedSecurityMode"};
			Attributes attrs = ctx.getAttributes("cn=common,ou=global,ou=properties", trackerConfigAttrs);
			return attrs;
		} catch (Exception e) {
			log.debug("No pool management configuration values " + e.getMessage(),e);
			return null;
		} finally {
			// The context is closed on every path after it is obtained, including failure.
			Util.closeContext(ctx,false);
		}
	}

	/**
	 * Updates counters and sets for protocol sessions based on the notification type
	 *
	 * @param notificationType
	 * @param notification
	 * @param sessionEventData
	 * @throws JMSException
	 */
	private void setProtocolSessionsCounters(String notificationType, Message notification, SessionEventData sessionEventData) throws JMSException {
		// Only connects whose SECURITYGATEWAYID matches this broker are added. Disconnects and
		// ends are removed whatever their source, and removing an absent GUID does nothing. All
		// other notification types are ignored.
		if (notificationType.equals("CONNECTED") || notificationType.equals("RECONNECTED")) {
			// Before we update session counters lets make sure the session is launched using the same broker
			// So that our counters won't be corrupted
			if (isSessionLaunchedFromSameBroker(notification)) {
				updateProtocolSessionCounters(sessionEventData, notification, sessionEventData.staticSessionGuid, true);
			}
		} else if (notificationType.equals("DISCONNECTED") || notificationType.equals("ENDED")) {
			updateProtocolSessionCounters(sessionEventData, notification, sessionEventData.staticSessionGuid, false);
		}
	}

	/**
	 * Adds the session to, or removes it from, the gatewayed or non-gatewayed set of its protocol.
	 *
	 * @param sessionEventData
	 * @param notification
	 * @param staticSessionGuid
	 * @param isConnect
	 * @throws JMSException
	 */
	private void updateProtocolSessionCounters(SessionEventData sessionEventData, Message notification, String staticSessionGuid, boolean isConnect)
		throws JMSException
	{
		try {
			// An unknown protocol name makes valueOf throw, and a null one throws in toUpperCase.
			// Both are caught below, so the counters are left unchanged.
			SessionProtocol protocol = SessionProtocol.getSessionProtocol(sessionEventData.protocol);
			ProtocolSessionData protocolSessionData = ProtocolSessionData.getInstance();
			boolean isGatewayed = false;
			switch (protocol) {
				case RDP:
					if (isConnect) {
						// Connect and disconnect each pick the set from the tunnel setting in
						// force when that event arrives.
						if (tunnelEnabled) {
							protocolSessionData.gatewayedRDPSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedRDPSessions.add(staticSessionGuid);
						}
					} else {
						if (tunnelEnabled) {
							protocolSessionData.gatewayedRDPSessions.remove(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedRDPSessions.remove(staticSessionGuid);
						}
					}
					break;
				case PCOIP:
					if (isConnect) {
						if (psgEnabled) {
							protocolSessionData.gatewayedPCOIPSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedPCOIPSessions.add(staticSessionGuid);
						}
					} else {
						if (psgEnabled) {
							protocolSessionData.gatewayedPCOIPSessions.remove(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedPCOIPSessions.remove(staticSessionGuid);
						}
					}
					break;
				case BLAST:
					// bsgOnlyForDirectHTMLAccessEnabled alone is enough to gateway HTML clients,
					// even when bsgEnabled is false.
					if (bsgEnabled || bsgOnlyForDirectHTMLAccessEnabled) {
						if (bsgOnlyForDirectHTMLAccessEnabled) {
							String clientType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTTYPE");
							isGatewayed = "htmlaccess".equalsIgnoreCase(clientType) || "Chrome Native".equalsIgnoreCase(clientType);
						} else {
							isGatewayed = true;
						}

						if (isGatewayed) {
							if (isConnect) {
								protocolSessionData.gatewayedBLASTSessions.add(staticSessionGuid);
							} else {
								protocolSessionData.gatewayedBLASTSessions.remove(staticSessionGuid);
							}
						}
					}
					// This is reached when no Blast gateway setting is on, or when only direct
					// HTML access is gatewayed and the client is not htmlaccess or Chrome Native.
					// For example, a native client with bsgOnlyForDirectHTMLAccessEnabled set is
					// counted as non-gatewayed.
					if (!isGatewayed) {
						if (isConnect) {
							protocolSessionData.nonGatewayedBLASTSessions.add(staticSessionGuid);
						} else {
							protocolSessionData.nonGatewayedBLASTSessions.remove(staticSessionGuid);
						}
					}
					break;
				case CONSOLE:
				default:
					log.trace("Ignoring {} session for {}", new Object[]{sessionEventData.protocol, staticSessionGuid});
					break;
			}
		} catch (Exception e) {
			log.error("Failed to get the session protocol: {}", new Object[]{e.getMessage()});
		}
	}

	/**
	 * Validate that the session is launched on the same broker, before counting it
	 *
	 * @param notification
	 * @return
	 * @throws JMSException
	 */
	private boolean isSessionLaunchedFromSameBroker(Message notification) throws JMSException {
		// While externalHostName is null, no connect is counted. It is set by
		// setSecureGatewaySettings.
		return externalHostName != null ?
				externalHostName.equalsIgnoreCase(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SECURITYGATEWAYID")) : false;
	}

	/**
	 * Store the sessions to log off on disconnect from the configuration entity to a set.
	 *
	 * @param attrs LDAP attributes of the entity
	 */
	private void updateSessionsLogoffOnDisconnect(Attributes attrs) {
		// The set is replaced whole rather than changed in place, so readers of the volatile field
		// always see one complete set.
		sessionsLogoffOnDisconnect = Util.processMultiStringAttrToSet(attrs, "pae-SessionsLogoffOnDisconnect", "pae-SessionsLogoffOnDisconnect", false);
	}

	/**
	 * Set the settings for secure gateway
	 *
	 * @param attrs
	 */
	private void setSecureGatewaySettings(Attributes attrs) {
		this.externalHostName = Util.getExternalHostname();
		Integer byPassTunnel = Util.processIntegerAttr(attrs, "pae-BypassTunnel");
		// A missing attribute keeps the previous value. Only 1 means bypass, so 0, 2 or any other
		// number turns the gateway on.
		if(byPassTunnel!=null) this.tunnelEnabled  = (byPassTunnel != 1);

		Integer byPassPSG = Util.processIntegerAttr(attrs, "pae-BypassPCoIPSecureGateway");
		if(byPassPSG!=null) this.psgEnabled = (byPassPSG != 1);
		
		Integer byPassBSG = Util.processIntegerAttr(attrs, "pae-BypassAppBlastSecureGateway");
		if(byPassBSG!=null) this.bsgEnabled = byPassBSG != 1;

		Integer blastOnlyForDirectHTMLAccessEnabled = Util.processIntegerAttr(attrs, "pae-ABSGDirectHTMLAccessOnly");
		// This flag is the reverse of the bypass flags: only exactly 1 turns it on.
		if(blastOnlyForDirectHTMLAccessEnabled!=null) this.bsgOnlyForDirectHTMLAccessEnabled = blastOnlyForDirectHTMLAccessEnabled == 1;
	}

	public static class ProtocolSessionData {
		public final HashSet<String> gatewayedRDPSessions = new HashSet<>();
		public final HashSet<String> gatewayedPCOIPSessions = new HashSet<>();
		public HashSet<String> gatewayedBLASTSessions = new HashSet<>();
		public HashSet<String> nonGatewayedRDPSessions = new HashSet<>();
		public HashSet<String> nonGatewayedPCOIPSessions = new HashSet<>();
		public HashSet<String> nonGatewayedBLASTSessions = new HashSet<>();

		public static volatile ProtocolSessionData theInstance = null;
		private static final Object objLock = new Object();

		/**
		 * This uses double-checked locking. The volatile field ensures that other threads see a
		 * fully constructed instance.
		 */
		public static ProtocolSessionData getInstance()
		{
			if (theInstance == null)
			{
				synchronized (objLock) {
					if (theInstance == null) {
						theInstance = new ProtocolSessionData();
					}
				}
			}
			return theInstance;
		}
	}
}
