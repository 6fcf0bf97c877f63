/*
 * Coordinates VM pool control on one server node. It discovers drivers and controllers from LDAP
 * and keeps them in maps keyed by normalised DN. It routes VM power and lifecycle requests from
 * the desktop tracker to the matching driver or to CpeOpHelper. A JMS receive loop hands validated
 * HA-control messages to the HA resource manager. Global settings are read from one LDAP entry at
 * start-up and on each "Properties" reconfigure event, then cached in fields behind getters.
 * Security and topology settings go into a shared map, which a background thread broadcasts every
 * three minutes while this node is cluster controller. getDriver, GetVirtualCenterDriverByCn and
 * getGenericController block until startupPendingOpControllers has run once.
 */
package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.IVMControlProvider;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CapacityProviderConfigManager;
import com.solbevo.vdi.generic.ProviderConfig;
import com.solbevo.vdi.generic.controller.FederatedGenericControllerTask;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Acts as the desktop tracker's control provider, as the Runnable behind the "PoolManager" thread
 * started by Start, and as a reconfigure listener registered with TomcatWorkItem during
 * initialise.
 */
public class PoolManager implements Runnable, IVMControlProvider, IReconfigureNotification {

	static Logger log = Logger.getLogger(PoolManager.class);

	public static final String LDAP_PROPERTY_FILE = "ldap.properties";
	public static final String NAME_ATTRIBUTE = "pae-AgentConnectToFQHN";
	public static final String ASYNC_SESSION_ATTRIBUTE = "pae-AgentAsynchSessionIntervalSeconds";
	public static final String FORCED_LOGOFF_TIMEOUT_ATTRIBUTE = "pae-ForcedLogoffTimeout";
	public static final String SHOW_FORCED_LOGOFF_MESSAGE_ATTRIBUTE = "pae-ShowForcedLogoffMessage";
	public static final String FORCED_LOGOFF_MESSAGE_ATTRIBUTE = "pae-PreForcedLogoffMessage";
	public static final String RDS_LOAD_INDEX_THRESHOLD_ATTRIBUTE = "pae-RDSLoadIndexThreshold";
	public static final String RDS_CONNECTING_SESSION_THRESHOLD_ATTRIBUTE = "pae-RDSConnectingSessionThreshold";
	public static final String RDS_LB_CACHE_REFRESH_INTERVAL_ATTRIBUTE = "pae-RDSLBCacheRefreshInterval";
	public static final String MIN_RDS_SERVERS_IN_LB_QUEUE_ATTRIBUTE = "pae-MinRDSServersInLBQueue";
	public static final String DEPLOYMENT_FEATURE_MAP = "pae-DeploymentFeatureMap";
	public static final String SERVER_IN_DESKTOP_MODE = "pae-EnableServerInDesktopMode";
	public static final String DISBALE_KRB5_REFERRALS = "pae-krb5DisableReferrals";
	public static final String FULLCLONE_TEMPLATE = "pae-FullCloneTemplate";
	public static final String AGENT_RESTRICTION_POLICY = "pae-AgentRestrictionPolicy";
	public static final String SYSPREP_DOMAIN_JOIN_ENABLED = "pae-icSysprepDomainJoinEnabled";
	public static final String AGENT_RESTRICTION_MESSAGE = "pae-AgentRestrictionMessage";
	/**
	 * Matches virtual-center entries whose deployment type is not AWS_CORE and that either have
	 * pae-Disabled=0 or carry no pae-Disabled attribute at all, so entries disabled with any other
	 * value are skipped.
	 */
	public static final String VCENTER_SEARCH_STRING = "(&(objectClass=pae-VirtualCenter)"
			+ "(&(!(pae-DeploymentType=AWS_CORE))" + "(|(pae-Disabled=0)"
			+ "(!(pae-Disabled=*)))))";
	/**
	 * Chosen by startupPendingOpControllers in place of VCENTER_SEARCH_STRING while UnderTest()
	 * returns true.
	 */
	public static final String VCENTER_SEARCH_STRING_TESTMODE = "(&(objectClass=pae-VirtualCenter)"
			+ "(&(!(pae-DeploymentType=AWS_CORE))" + "(|(pae-Disabled=0)"
			+ "(!(pae-Disabled=*)))))";
	public static final String VCENTER_OU = "ou=VirtualCenter,ou=Properties";
	public static final String CAPACITY_SERVER_OU = "ou=CapacityServer,ou=Properties";
	/**
	 * Selects the AWS_CORE capacity servers, which startUpDriver turns into drivers of type
	 * DriverFactory.Type.AWS.
	 */
	public static final String CAPACITY_SERVER_SEARCH_STRING = "(&(objectClass=pae-CapacityServer)"
			+ "(pae-DeploymentType=AWS_CORE))";

	/**
	 * Complement of CAPACITY_SERVER_SEARCH_STRING: every capacity server that is not AWS_CORE
	 * becomes a GenericController rather than a driver, so the two filters split the
	 * capacity-server entries between them.
	 */
	public static final String GENERIC_CONTROLLER_SEARCH_STRING = "(&(objectClass=pae-CapacityServer)"
			+ "(!(pae-DeploymentType=AWS_CORE)))";
	// The below string needs to be unique, as it is used as a key by all controllers
	public static final String GENERAL_PO_CONTROLLER_ID = "general-pending-operation-controller";

	private static final String DEF_HZN_STORAGE_POLICY_NAME = "VMware_Horizon";

	public static final String ERROR_RESET_NOT_SUPPORTED_FOR_CPE_PROVISIONED_POOL = "Reset is not supported for CPE-provisioned pools.";

	/**
	 * Keys are produced by Util.normaliseDN, so every lookup must normalise its argument the same
	 * way; values are the Driver objects built by DriverFactory for both virtual centers and AWS
	 * capacity servers.
	 */
	private ConcurrentReaderHashMap driversMap; // all Drivers indexed by DN
	/**
	 * Holds the general controller, every driver (stored as itself) and each generic controller's
	 * pending-ops controller; RunGarbageCollection and getPendingOpsController work only through
	 * this map.
	 */
	private ConcurrentReaderHashMap pendingOpControllers; // all PendingOpsControllers indexed by controller id
	/**
	 * Keyed by normalised capacity-server DN; filled by startGenericControllers and emptied only
	 * through removeGenericController.
	 */
	private ConcurrentHashMap<String, GenericController> genericControllers;
	/**
	 * Thread running run(); stays null until Start, and Stop and doWait return at once while it is
	 * null.
	 */
	private Thread me;
	/**
	 * Set by Stop and cleared by Start; the run loop, the JMS retry loops and the reconfigure
	 * broadcast thread all poll it to decide when to give up.
	 */
	private boolean cancelled;
	public boolean testMode;
	/**
	 * Assigned at the end of initialise, so the most recently constructed instance replaces any
	 * earlier one; GetPoolManager creates one only when this is still null.
	 */
	static PoolManager thisPoolManager; // there can be only one per VM!!!

	// LDAP
	private static LdapContextManager ldap = LdapContextManager.getInstance();

	public String nodeName;
	public String nodeRdn; // LDAP server as opposed to name

	/**
	 * Replaced as a whole list by updateServerList rather than changed in place; being volatile, a
	 * list written by a reconfigure thread becomes visible to reader threads.
	 */
	private volatile List<String> vdmServersForAgent;

	/**
	 * Space-joined form of vdmServersForAgent, rebuilt each time the list is replaced.
	 */
	private String vdmServersString;

	// Async session
	public static final int DEFAULT_ASYNC_SESSION_SECONDS = 2 * 60 + 30;
	private static final int DEFAULT_FORCED_LOGOFF_TIMEOUT_MINUTES = 5;
	public static final String DEFAULT_FORCED_LOGOFF_MESSAGE = "Your desktop is scheduled for an important update and will shut down "
			+ "in 5 minutes. Please save any unsaved work now";

	public static final int DEFAULT_LOAD_INDEX_THRSHOLD = 20;
	public static final int DEFAULT_CONNECTING_SESSION_THRESHOLD = 20;
	public static final int DEFAULT_RDS_LB_CACHE_TIMEOUT = 15;
	public static final int DEFAULT_MIN_HOSTS_IN_BUCKET = 4;

	// Reconfigure
	private static final List<String> TOPOLOGY_RECONFIG_PARAMS = Arrays.asList(
			ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.configKey,
			ReconfigureConfigurations.NAMES_GRP_CONFIG.configKey,
			ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.configKey,
			ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.configKey);
	private int asyncSessionSeconds = DEFAULT_ASYNC_SESSION_SECONDS;
	/**
	 * Held in minutes, matching DEFAULT_FORCED_LOGOFF_TIMEOUT_MINUTES.
	 */
	private long forcedLogoffTimeout = DEFAULT_FORCED_LOGOFF_TIMEOUT_MINUTES;
	private String forcedLogoffMessage = DEFAULT_FORCED_LOGOFF_MESSAGE;
	private boolean showForcedLogoffMessage = false;
	private boolean serverInDesktopModeAllowed;
	private boolean disableCachedDSSelection = false;
	private boolean disableADLookup = false;
	private boolean disableNgvc = false;
	private boolean useManualKrb5Conf = false;
	/**
	 * Stays 0 when cs-bulkAPIThreads is blank or is not an integer.
	 */
	public int bulkAPIThreads = 0;
	private boolean disableScreenDMA = false;
	private boolean disableSeSparse = false;
	private int sddBackupRetries = 0;
	private int loadIndexThreshold = DEFAULT_LOAD_INDEX_THRSHOLD;
	private int connectingSessionThreshold = DEFAULT_CONNECTING_SESSION_THRESHOLD;
	private int rdsLbCacheTimeout = DEFAULT_RDS_LB_CACHE_TIMEOUT;
	private int minHostsInBucket = DEFAULT_MIN_HOSTS_IN_BUCKET;
	private boolean disableCachedRdsLoadBalancing = false;
	private int publishImageTimeoutMins = NgvcHelper.DEF_PRIMING_TIMEOUT_MINS;
	/**
	 * Null while cs-AdEncryptionMode is absent or unparsable; getAdEncryptionMethod returns that
	 * null unchanged.
	 */
	private Integer adEncryptionMethod;

	PoolWatcher thePoolWatcher;
	public HAHeartbeat theHAHeartbeat;
	public HAResourceManager theHAResourceManager;
	/**
	 * Set to true by startUpDriver whenever one of its searches finds nothing, for either driver
	 * type, and set back to false when a search finds entries.
	 */
	private boolean noVCsDefined;
	private boolean noCapacityServersDefined;

	/**
	 * Monitor shared by waitTillReady and startupPendingOpControllers for the one-time "drivers
	 * loaded" signal.
	 */
	private Object initialisedGate = new Object();
	/**
	 * Only ever assigned true, in startupPendingOpControllers; once set, waitTillReady returns
	 * without locking.
	 */
	private boolean poolManagerInitialised = false;
	private String defaultMirageServerURL;
	private String defaultVCOpsServerURL;
	private boolean ceipEnabled = false;
	private String defaultStoragePolicy = DEF_HZN_STORAGE_POLICY_NAME;

	/**
	 * Deployment type to feature string, replaced on every updateGlobalProperties; null until the
	 * first successful read.
	 */
	private Map<String, String> featureSetMap;
	private Boolean disableKrb5Referrals = Boolean.FALSE;
	private Boolean fullCloneTemplate = Boolean.FALSE;
	private Boolean sysprepDomainJoinEnabled = Boolean.FALSE;
	/**
	 * Maps a reconfigure config key to its list of values. It is seeded with the cluster GUID in
	 * initialise and changed by updateAndForwardCommonProperties and updateSingleValueConfig. The
	 * broadcast thread reads it; entries are replaced with new lists rather than edited.
	 */
	private Map<String, List<String>> commonConfigMap = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Router host names last broadcast as topology; changed only under the write lock and read
	 * through getRouterList.
	 */
	private final List<String> routerList = new ArrayList<String>();
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Set whenever a common setting changes and cleared by the broadcast thread after it sends
	 * "Reconfigure"; also cleared when this node is not cluster controller and no broadcast thread
	 * runs.
	 */
	private volatile boolean sendMessage = false;
	/**
	 * Raised when a fresh router fetch differs from routerList; cleared after
	 * sendReconfigureMessage sends "ReconfigureRouters".
	 */
	private volatile boolean sendTopologyChangeMessage = false;
	/**
	 * Raised only by changes to the four TOPOLOGY_RECONFIG_PARAMS settings.
	 */
	private volatile boolean sendReconfigureToMessageClient = false;
	/**
	 * Keeps updateAndForwardCommonProperties from starting a second broadcast thread; the thread
	 * clears it when its loop ends on cancellation.
	 */
	private boolean reconfigureThreadRunning = false;
	/**
	 * Milliseconds, 2 * 1000 = 2000, passed to each SDMessageManager the broadcast thread creates.
	 */
	public static final int RECONFIGURE_COMMAND_TIMEOUT = 2 * 1000;
	private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();
	/**
	 * Rebuilt on every updateAndForwardCommonProperties. Each agent type maps to versions padded
	 * to three parts; the list ends with the "block-" marker when the policy value used that
	 * prefix.
	 */
	public Map<String, List<String>> agentTypeToBlockedVersionsMap;
	public String agentRestrictionMessage;
	private static final String BLOCK_SPECIFIER = "block-";
	/**
	 * Created and started in run only when HA-control support reads as NOT_SET at that moment;
	 * stays null otherwise.
	 */
	private HAControlJmsTopicMonitor haControlMonitor;
	private String agentConnectToFQHN;
	
	/**
	 * Power on Vm
	 */
	@Override
	public void powerOnVm(String vmDn, String vcDn, boolean required) {
		// getDriver blocks in waitTillReady until the first driver startup has completed.
		Driver driver = getDriver(vcDn);
		VmInformation vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmDn);

		if (driver instanceof VirtualCenterDriver) {
			((VirtualCenterDriver) driver).powerOn(vmDn, required);
		} else if (driver instanceof com.solbevo.vdi.desktopcontroller.AmazonWorkspaceDriver) {
			try {
				((AmazonWorkspaceDriver) driver).startAction(vmInfo, required);
			} catch (Exception e) {
				log.error("Unable to start the WSCore instance " + vcDn);
			}
		} else {
			if (vmInfo.getPoolInformation().getPoolType().isCpeProvisioned()) {
				CpeOpHelper.powerOn(vmInfo, vmInfo.getPoolInformation(), required);
			} else {
				log.error("No driver found for " + vcDn);
			}
		}
	}

	/**
	 * Suspend Vm
	 */
	@Override
	public void suspendVm(String vmDn, String vcDn, boolean required) {
		VirtualCenterDriver virtualCenterDriver = GetVirtualCenterDriver(vcDn);

		if (virtualCenterDriver == null) {
			log.error("No VC driver for " + vcDn);
			return;
		}

		virtualCenterDriver.suspend(vmDn, required);
	}

	/**
	 * Power off Vm
	 */
	@Override
	public void powerOffVm(String vmDn, String vcDn, boolean required) {
		Driver driver = getDriver(vcDn);
		VmInformation vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmDn);

		if (driver instanceof VirtualCenterDriver) {
			VirtualCenterDriver virtualDriver = GetVirtualCenterDriver(vcDn);

			if (virtualDriver == null) {
				log.error("No VC driver for " + vcDn);
				return;
			}

			virtualDriver.resetAndPowerOff(vmDn, required);
		} else if (vmInfo.isCpeProvisioned()) {
			CpeOpHelper.powerOff(vmInfo, vmInfo.getPoolInformation(), required);
		}
	}

	/**
	 * Reset Vm
	 */
	@Override
	public void resetVm(String vmDn, boolean required) throws Exception {
		DesktopTracker tracker = DesktopTracker.getInstance();
		VmInformation vmInfo = tracker.getVmInfoByDn(vmDn);

		if (vmInfo == null) {
			throw new Exception("Unknown VM: " + vmDn);
		}else if (vmInfo.isCpeProvisioned()) {
			CpeOpHelper.reset(vmInfo, vmInfo.getPoolInformation(), required);
		} else {
			String vcDn = vmInfo.getPoolInformation().getVmVCDN();
			VirtualCenterDriver virtualCenterDriver = GetVirtualCenterDriver(vcDn);
	
			if (virtualCenterDriver == null) {
				log.error("No VC driver for " + vcDn);
				throw new Exception("No VC driver for " + vcDn);
			}
			virtualCenterDriver.reset(vmInfo, required);
		}
	}

	/**
	 * Rebuild Vm
	 */
	@Override
	public void rebuildVm(String vmDn, boolean required) throws Exception {
		DesktopTracker tracker = DesktopTracker.getInstance();
		VmInformation vmInfo = tracker.getVmInfoByDn(vmDn);

		if (vmInfo == null) {
			throw new Exception("Unknown VM: " + vmDn);
		}

		String vcDn = vmInfo.getPoolInformation().getVmVCDN();
		VirtualCenterDriver virtualCenterDriver = GetVirtualCenterDriver(vcDn);

		if (virtualCenterDriver == null) {
			log.error("No VC driver for " + vcDn);
			throw new Exception("No VC driver for " + vcDn);
		}

		virtualCenterDriver.rebuild(vmInfo, required);
	}

	/**
	 * Resynchronise the VM
	 */
	@Override
	public void resyncVm(String vmDn, boolean required) throws Exception {
		DesktopTracker tracker = DesktopTracker.getInstance();
		VmInformation vmInfo = tracker.getVmInfoByDn(vmDn);
		if (vmInfo == null) {
			throw new Exception("Unknown VM: " + vmDn);
		}
		if(vmInfo.isCpeProvisioned()) {
			CpeOpHelper.resync(vmInfo, vmInfo.getPoolInformation(), required);
		} else {
			String vcDn = vmInfo.getPoolInformation().getVmVCDN();
			VirtualCenterDriver virtualCenterDriver = GetVirtualCenterDriver(vcDn);
			if (virtualCenterDriver == null) {
				log.error("No VC driver for " + vcDn);
				throw new Exception("No VC driver for " + vcDn);
			}
			virtualCenterDriver.resync(vmInfo, required);
		}

	}

	/**
	 * Restart the VM
	 */
	@Override
	public void restartVm(String vmDn, boolean required) throws Exception {
		DesktopTracker tracker = DesktopTracker.getInstance();
		VmInformation vmInfo = tracker.getVmInfoByDn(vmDn);

		if (vmInfo == null) {
			throw new Exception("Unknown VM: " + vmDn);
		}

		String driverDn = vmInfo.getPoolInformation().getControllerDN();
		Driver driver = getDriver(driverDn);

		boolean isCpeProvisioned = vmInfo.getPoolInformation().getPoolType().isCpeProvisioned();
		if (driver == null && !isCpeProvisioned) {
			log.error("No driver for {}", driverDn);
			throw new Exception("No AWD driver for " + driverDn);
		}if (isCpeProvisioned) {
			CpeOpHelper.restart(vmInfo, vmInfo.getPoolInformation(), required);
		} else {
			driver.restart(vmInfo, required);
		}
	}

	/**
	 * Shutdown the VM
	 */
	@Override
	public void shutdownVm(String vmDn, boolean required) throws Exception {
		DesktopTracker tracker = DesktopTracker.getInstance();
		VmInformation vmInfo = tracker.getVmInfoByDn(vmDn);

		if (vmInfo == null) {
			throw new Exception("Unknown VM: " + vmDn);
		}
		if(vmInfo.isCpeProvisioned()) {
			CpeOpHelper.shutdown(vmInfo, vmInfo.getPoolInformation(), required);
		} else {
			String vcDn = vmInfo.getPoolInformation().getVmVCDN();
			VirtualCenterDriver virtualCenterDriver = GetVirtualCenterDriver(vcDn);
			if (virtualCenterDriver == null) {
			String msg = String.format("No VC driver for %s", vcDn);
			log.error(msg);
			throw new Exception(msg);
			}
			virtualCenterDriver.resetAndPowerOff(vmDn, required);
		}
	}

	/*
	 * initialise PoolManager object
	 */
	private void initialise(String nodeName) {

		driversMap = new ConcurrentReaderHashMap();
		pendingOpControllers = new ConcurrentReaderHashMap();
		genericControllers = new ConcurrentHashMap<String, GenericController>();
		this.thePoolWatcher = new PoolWatcher(this);
		this.theHAHeartbeat = new HAHeartbeat(this);
		this.theHAResourceManager = new HAResourceManager(this);

		this.noVCsDefined = false;
		this.noCapacityServersDefined = false;
		this.testMode = false;
		this.nodeName = nodeName;

		// Field initialisers, including jmsController = null, run before any constructor body, so
		// this assignment made from the constructor is the value that remains.
		jmsController = new PoolManagerJmsController();

		// nodeRdn must be known first because it is the input to getAgentConnectToFQHN;
		// onReconfigure recomputes the latter from the same RDN.
		nodeRdn = Util.determineServerRdn();
		agentConnectToFQHN = Util.getAgentConnectToFQHN(nodeRdn);

		// Register for reconfigure notifications
		TomcatWorkItem.AddClient(this);

		// And now get the list of VDMServers for agent
		updateServerList();

		// Register ourselves as a control provider for the DesktopTracker
		DesktopTracker.getInstance().registerControlProvider(this);

		// Populate the cluster guid
		List<String> clusterGuid = new ArrayList<String>();
		// Stored as a one-element list so the cluster GUID is sent with every "Reconfigure"
		// broadcast, which iterates all commonConfigMap keys.
		clusterGuid.add(DesktopTracker.getInstance().getClusterGuid());
		this.commonConfigMap.put(ReconfigureConfigurations.SERVER_CLUSTER_GUID.configKey, clusterGuid);

		// Baseline for change detection: updateAndForwardCommonProperties compares a fresh
		// fetchVDMServers result against this list to decide whether topology changed.
		this.routerList.addAll(this.vdmServersForAgent);

		thisPoolManager = this;
	}

	/**
	 * Returns the instance published by the last initialise, building one named after the local
	 * host if none exists yet.
	 */
	public static PoolManager GetPoolManager() {
		if (thisPoolManager == null)
			thisPoolManager = new PoolManager();

		return thisPoolManager;
	}

	/**
	 * Wraps getStateXml of the shared instance in a dom4j document and serialises it to an XML
	 * string.
	 */
	public static String getXmlDump() {
		Document doc = DocumentHelper.createDocument(GetPoolManager().getStateXml());

		return doc.asXML();
	}

	/**
	 * Only virtual-center drivers contribute state; other driver types in driversMap are skipped.
	 * The agent server list is written as its toString form, or the text "null" before it has been
	 * set.
	 */
	public Element getStateXml() {
		Element rootElement = DocumentHelper.createElement("PoolManager");
		Element virtualCenterDriversElement = DocumentHelper.createElement("virtualCenterDrivers");

		// dump the state of every driver
		Iterator pos = driversMap.entrySet().iterator();

		while (pos.hasNext()) {
			Map.Entry item = (Map.Entry) pos.next();
			if (!(item.getValue() instanceof VirtualCenterDriver)) {
				continue;
			}
			VirtualCenterDriver virtualCenterDriver = (VirtualCenterDriver) item.getValue();

			virtualCenterDriversElement.add(virtualCenterDriver.getStateXml());
		}

		rootElement.add(virtualCenterDriversElement);

		Element serversForAgent = DocumentHelper.createElement("vdmServersForAgent");
		List<String> servers = getVdmServersForAgent();

		serversForAgent.addText(servers == null ? "null" : servers.toString());
		rootElement.add(serversForAgent);

		return rootElement;
	}

	/**
	 * Uses the local host name as node name, falling back to "Unknown" when resolving the local
	 * address throws.
	 */
	public PoolManager() {
		String hostName = null;
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			hostName = localAddress.getHostName();
		} catch (Exception e) {
			hostName = "Unknown";
		}
		initialise(hostName);
	}

	public PoolManager(String nodeName) {
		initialise(nodeName);
	}

	/**
	 * Returns the mode held before the call, so a caller can later pass it back through
	 * EnableTestMode or DisableTestMode.
	 */
	public boolean EnableTestMode() {
		boolean previousMode = this.testMode;
		this.testMode = true;

		return previousMode;
	}

	public boolean DisableTestMode() {
		boolean previousMode = this.testMode;
		this.testMode = false;

		return previousMode;
	}

	public boolean UnderTest() {
		return this.testMode;
	}

	/**
	 * Connection wrapper used by the receive loop, publishing, message creation and the HA-control
	 * support setting.
	 */
	private PoolManagerJmsController jmsController = null;

	/**
	 * Reads messages until the JMS connection is no longer alive. Messages are dropped when their
	 * POOLMESSAGETYPE is not HACONTROL, when signature validation against the broker identity
	 * fails, or when they are neither text nor map messages. The rest are flattened into a
	 * property map and passed to the HA resource manager.
	 */
	protected void processMessages() throws Exception {

		while (true) {
			if (!jmsController.isJMSConnectionAlive()) {
				log.debug("PoolManager receive loop stopping.");
				return;
			}
			Message msg = jmsController.getMessage();
			// A null read just loops back to the liveness check, so losing the connection is the
			// only way out of the loop.
			if (null == msg) {
				continue;
			}
			String propertyName;

			HashMap<String, Object> msgProperties = new HashMap<String, Object>();
			String targetPoolDn = "";
			String poolMessageType = "";
			boolean isInvalidMessageType = false;
			Enumeration propertyNames = msg.getPropertyNames();
			while (propertyNames.hasMoreElements()) {
				propertyName = (String) propertyNames.nextElement();
				String propertyValue = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, propertyName);

				if (propertyName.equalsIgnoreCase("POOLMESSAGETYPE")) {
					poolMessageType = propertyValue;
					// Compared case-insensitively: "hacontrol" passes, while "" or any other type
					// marks the message invalid. A message with no POOLMESSAGETYPE property at all
					// keeps isInvalidMessageType false and carries on.
					if (poolMessageType.length() == 0 || !poolMessageType.equalsIgnoreCase("HACONTROL")) {
						isInvalidMessageType = true;
						// Stopping the scan here leaves the map partly filled, but the message is
						// discarded just below, so nothing reads it.
						break;
					}
				}
				msgProperties.put(propertyName, propertyValue);
				if (propertyName.equalsIgnoreCase("SERVERPOOLDN")) {
					// Normalised like driver keys; used here only to identify the message in log
					// lines.
					targetPoolDn = Util.normaliseDN(propertyValue);
				}
			}

			if (isInvalidMessageType) {
				log.trace("PoolManager received invalid poolMessageType");
				continue;
			}

			// Stamped with elapsed milliseconds on receipt so the HA resource manager can tell how
			// long a request waited.
			msgProperties.put("ARRIVEDTIME", TimeUtil.getElapsedTimeMillis());

			// Validated after the properties are copied, so a rejected message still has its type
			// and pool DN available for the error log.
			if (!JMSMessageSecurity.validateAndCheck(msg, MessageSecurityKeyStore.BrokerIdentity)) {
				log.error("Message validation failed, ignoring pool management message: type: {}, targetPoolDn: {}",
						poolMessageType, targetPoolDn);
				continue;
			}

			if (msg instanceof TextMessage) {
				TextMessage message = null;
				try {
					message = (TextMessage) msg;
					if (message != null) {
						msgProperties.put("TEXTPAYLOAD", message.getText());
					}
				} catch (Exception e) {
				}
			} else if (msg instanceof MapMessage) {
				MapMessage mapMessage = null;
				try {
					mapMessage = (MapMessage) msg;
				} catch (Exception e) {
				}
				if (mapMessage == null) {
					log.debug("Received MapMessage with no MapMessage inside");
					continue;
				}
				// Each map entry is copied by name into a plain HashMap, so the HA resource
				// manager receives ordinary Java values under MAPPAYLOAD rather than a JMS object.
				HashMap<String, Object> response = new HashMap<String, Object>();
				Enumeration pos = mapMessage.getMapNames();
				while (pos.hasMoreElements()) {
					String key = (String) pos.nextElement();
					Object value = mapMessage.getObject(key);

					response.put(key, value);
				}
				msgProperties.put("MAPPAYLOAD", response);
			} else {
				log.warn("Unexpected pool manager notification: poolMessageType: {}, targetPoolDn: {}", poolMessageType,
						targetPoolDn);
				continue;
			}
			theHAResourceManager.OnIncomingMessage(msgProperties);
		}
	}

	/**
	 * Signs and publishes, retrying forever on any exception with a growing sleep. It returns
	 * false only when cancellation is seen after a failure. Sleeps run 0, 150, 300 … 4950, then
	 * 5100 once (4950 + 150), then stay at 5000 ms.
	 */
	public boolean PublishMessage(Message message) {
		int timeout = 0;
		int timeoutClamp = (5 * 1000);

		while (true) {
			try {
				// Signing sits inside the retry, so the message is signed again on every attempt.
				JMSMessageSecurity.signWithDefaultHandler(message);

				jmsController.publish(message);
				break;
			} catch (Exception e) {
				log.debug("Unable to publish JMS message, and going for sleep {}ms, exception- {}", timeout, e);
				try {
					Thread.sleep(timeout);
					timeout = (timeout < timeoutClamp) ? (timeout + 150) : timeoutClamp;
				} catch (Exception Ex) {
					log.debug("Interrupted while publishing the message");
				}
				// Cancellation is checked only after a failed attempt; a successful publish
				// returns true even while stopping.
				if (this.cancelled) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Retries createTextMessage with the same backoff as PublishMessage until it succeeds; if
	 * cancellation is seen after a failure, the loop ends and null is returned.
	 */
	public TextMessage CreateNewTextMessage() {
		int timeout = 0;
		int timeoutClamp = (5 * 1000);
		TextMessage message = null;

		while (true) {
			try {
				message = jmsController.createTextMessage();
			} catch (Exception e) {
				log.debug("Unable to create text JMS message, and going for sleep {}ms, exception-{}", timeout, e);
				try {
					Thread.sleep(timeout);
					timeout = (timeout < timeoutClamp) ? (timeout + 150) : timeoutClamp;
				} catch (Exception Ex) {
					log.debug("Interrupted while creating the JMS text message");
				}
				if (this.cancelled) {
					break;
				}
				continue;
			}
			break;
		}

		return message;
	}

	/**
	 * Map-message counterpart of CreateNewTextMessage, with the same backoff and returning null
	 * when cancelled before a message could be created.
	 */
	public MapMessage CreateNewMapMessage() {
		int timeout = 0;
		int timeoutClamp = (5 * 1000);
		MapMessage message = null;

		while (true) {
			try {
				message = jmsController.createMapMessage();
			} catch (Exception e) {
				log.debug("Unable to create JMS message map, and going for sleep {}ms, exception-{}", timeout, e);
				try {
					Thread.sleep(timeout);
					timeout = (timeout < timeoutClamp) ? (timeout + 150) : timeoutClamp;
				} catch (Exception Ex) {
					log.debug("Interrupted while creating the JMS Map message");
				}
				if (this.cancelled) {
					break;
				}
				continue;
			}
			break;

		}

		return message;
	}

	@Override
	public void run() {
		updateGlobalProperties();
		int timeout = 0;
		int timeoutClamp = (5 * 1000);
		try {
			jmsController.setupJmsConnection();
		} catch (Exception e) {
			log.error("Unable to setupJMS, {}", e);
		}

		// Start up the HeartBeat timer.
		this.theHAHeartbeat.Start();

		// Start up the HAResourceManager
		this.theHAResourceManager.Start();

		// Start up the PoolWatcher
		this.thePoolWatcher.Start();

		DataDiskWatcher.startDataDiskWatcher();

		// Start RDS Load Balancer Cache Refresher
		RdsLbCacheRefresher.start();

		// The monitor runs only when the cluster-wide HA-control support value has not been set in
		// LDAP.
		if (jmsController
				.getAllNodesSupportsHaControlJms() == ADAMCommonConfigManager.HAControlSupport.NOT_SET) {
			haControlMonitor = new HAControlJmsTopicMonitor(jmsController);
			haControlMonitor.Start();
		}

		while (true) {

			try {
				jmsController.setupJmsConnection();
				// Backoff resets only after setup succeeds; when setupJmsConnection itself throws,
				// the delay keeps growing toward the 5000 ms cap.
				timeout = 0;
				processMessages();

			} catch (InterruptedException ie) {
				log.debug("PoolManager interrupted");
			} catch (JMSException e) {
				if (!cancelled) {
					log.debug("PoolManager JMS connection problem: " + e, e);
				}
			} catch (Exception e) {
				if (!cancelled) {
					log.error("PoolManager general exception", e);
				}
			}

			// Connections are torn down after every pass, so each retry starts from a fresh
			// setupJmsConnection.
			jmsController.teardownAllJmsConnections();
			// Shutdown order: cache refresher, data-disk watcher, pool watcher, all controllers,
			// HA resource manager, heartbeat, then the HA-control monitor, each stopped and then
			// waited for before the next.
			if (cancelled) {
				log.debug("PoolManager stopping");
				RdsLbCacheRefresher.stop();
				DataDiskWatcher.stopDataDiskWatcher();
				DataDiskWatcher.Wait();
				this.thePoolWatcher.Stop();
				this.thePoolWatcher.doWait();
				this.shutdownControllers();
				this.theHAResourceManager.Stop();
				this.theHAResourceManager.doWait();
				this.theHAHeartbeat.Stop();
				this.theHAHeartbeat.doWait();
				if (haControlMonitor != null) {
					haControlMonitor.Stop();
					haControlMonitor.doWait();
				}
				log.debug("PoolManager stopped");
				return;
			}

			try {
				log.debug("run()-> going for sleep {}ms before JMS reconnect", timeout);
				// Same backoff sequence as PublishMessage, 0 ms first and then capped near 5000
				// ms, so a lost connection is retried without spinning.
				Thread.sleep(timeout);
				timeout = (timeout < timeoutClamp) ? (timeout + 150) : timeoutClamp;
			} catch (Exception Ex) {
				log.debug("Interrupted in run loop");
			}
		}
	}

	/**
	 * Creates and starts the general controller once, then virtual-center drivers, AWS drivers and
	 * generic controllers, and finally opens the gate that waitTillReady blocks on. DNs already
	 * registered are skipped, so repeated calls only add new ones.
	 */
	public boolean startupPendingOpControllers() {
		boolean ret = false;
		String searchString;

		if (this.pendingOpControllers.get(GENERAL_PO_CONTROLLER_ID) == null) {
			GeneralPOController oc = new GeneralPOController(GENERAL_PO_CONTROLLER_ID, this);
			this.pendingOpControllers.put(GENERAL_PO_CONTROLLER_ID, oc);
			oc.Start();
		}

		if (UnderTest()) {
			searchString = VCENTER_SEARCH_STRING_TESTMODE;
		} else {
			searchString = VCENTER_SEARCH_STRING;
		}

		// start up all the Virtual Centers
		startUpDriver(VCENTER_OU, searchString, DriverFactory.Type.VIRTUAL_CENTER);

		// start up all the Amazon Workspace Controllers
		startUpDriver(CAPACITY_SERVER_OU, CAPACITY_SERVER_SEARCH_STRING, DriverFactory.Type.AWS);

		startGenericControllers();

		// Both startup helpers catch every error, so the gate opens even when LDAP reads fail and
		// waiters are not held by an outage. waitTillReady rechecks this flag in a loop under
		// initialisedGate.
		poolManagerInitialised = true;
		synchronized (initialisedGate) {
			initialisedGate.notifyAll();
		}

		return ret;
	}

	/**
	 * Searches driverDn with the filter and starts a driver for each result DN not already in
	 * driversMap. The driver is registered in both maps under that DN, and its dependent and
	 * federated manager tasks are started. Returns false when nothing matches or on any error,
	 * which is logged; the context is closed on every path.
	 */
	private boolean startUpDriver(String driverDn, String searchString, DriverFactory.Type type) {
		DirContext context = null;

		try {
			context = ldap.getLdapContext();

			// A null SearchControls means JNDI defaults: a one-level search below driverDn
			// returning all attributes.
			NamingEnumeration ldapQuery = context.search(driverDn, searchString, null);

			if ((ldapQuery != null) && ldapQuery.hasMoreElements()) {
				noVCsDefined = false;
			} else {
				if (!noVCsDefined) {
					noVCsDefined = true;
				}
				return false;
			}

			while (ldapQuery.hasMoreElements()) {
				SearchResult searchResult = (SearchResult) ldapQuery.next();
				String dn = Util.normaliseDN(searchResult.getNameInNamespace());

				if (!driversMap.keySet().contains(dn)) {
					
					// On a local partition a DN can replace an existing driver with the same
					// common name. The old driver is stopped and waited for before the new one is
					// created.
					if (LdapPartitionUtil.getInstance().isHznLocalPartition()) {
						Driver driverWithSameCn = getDriverByCn(dn);
						if (driverWithSameCn != null) {
							log.info("Handling driver swap for driver: {}", dn);		
							stopDriver(driverWithSameCn);
						}
					}
					DriverFactory driverFactory = new DriverFactory();
					Driver driver = driverFactory.createDriver(dn, this, type);
					this.driversMap.put(dn, driver);
					// The driver serves as its own pending-operations controller, stored under the
					// same normalised DN.
					this.pendingOpControllers.put(dn, driver);
					driver.Start();
					driver.startupDependentTasks(dn);
					log.debug("started driver {}", dn);

					FederatedManagerTask.FederatedManagerTaskFactory.startManagerTask(driver);
				}
			}
		} catch (NamingException e) {
			log.error("LDAP access error occurred: {}", e.getMessage());
			log.debug("LDAP access error occurred.", e);
			return false;
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.debug(ex.getMessage(), ex);
			return false;

		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return false;
		} finally {
			// Runs on every exit, including the early return for an empty search.
			Util.closeContext(context, false);
		}

		return true;
	}

	/**
	 * Registers a GenericController for each non-AWS capacity server not yet known. Each is built
	 * from a ProviderConfig holding the entry's full attribute set, which the default search
	 * controls return. Its pending-ops controller is stored under the entry's DN and its task
	 * started. Errors are logged and end the scan.
	 */
	private void startGenericControllers() {
		DirContext context = null;

		try {
			context = ldap.getLdapContext();

			NamingEnumeration<SearchResult> ldapQuery = context.search(CAPACITY_SERVER_OU,
					GENERIC_CONTROLLER_SEARCH_STRING, null);

			if ((ldapQuery != null) && ldapQuery.hasMoreElements()) {
				noCapacityServersDefined = false;
			} else {
				if (!noCapacityServersDefined) {
					noCapacityServersDefined = true;
				}
				return;
			}

			while (ldapQuery.hasMoreElements()) {
				SearchResult searchResult = ldapQuery.next();
				String dn = Util.normaliseDN(searchResult.getNameInNamespace());

				if (!genericControllers.containsKey(dn)) {
					ProviderConfig providerConfig = new ProviderConfig(dn, searchResult.getAttributes());
					GenericController controller = new GenericController(providerConfig, this);
					genericControllers.put(dn, controller);
					this.pendingOpControllers.put(dn, controller.getPendingOpsController());
					log.debug("Registered generic controller {}", dn);

					// Startup the controller
					FederatedGenericControllerTask.FederatedGenericControllerTaskFactory.startControllerTask(controller);
				}
			}
		} catch (NamingException e) {
			log.error("LDAP access error occurred: {}", e.getMessage());
			log.debug("LDAP access error occurred.", e);
			return;
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.debug(ex.getMessage(), ex);
			return;

		} catch (Throwable t) {
			log.error(t.getMessage());
			return;
		} finally {
			Util.closeContext(context, false);
		}
	}

	/**
	 * Normalises the id the same way keys were stored, so DN spelling differences still match;
	 * returns null when nothing is registered.
	 */
	public IPendingOpsController getPendingOpsController(String id) {
		String testVCDn = Util.normaliseDN(id);

		return (IPendingOpsController) this.pendingOpControllers.get(testVCDn);

	}

	/**
	 * Blocks like getDriver; null comes back when no driver is registered for the DN.
	 */
	public VirtualCenterDriver GetVirtualCenterDriver(String vcDn) {
		return (VirtualCenterDriver) getDriver(vcDn);
	}

	public VirtualCenterDriver GetVirtualCenterDriverByCn(String vcDn) {
		waitTillReady();
		return (VirtualCenterDriver) getDriverByCn(vcDn);
	}

	/**
	 * Waits for the first startup so callers do not see an empty map while drivers are still
	 * loading.
	 */
	public Driver getDriver(String driverDn) {
		waitTillReady();
		String normaliseDriverDn = Util.normaliseDN(driverDn);
		return (Driver) driversMap.get(normaliseDriverDn);
	}
	
	/**
	 * Linear scan that compares Util.nameFromDn of each key with that of the argument, using
	 * Objects.equals. The first match in map iteration order is returned, or null. Unlike
	 * getDriver it does not wait for startup, which lets startUpDriver call it during startup.
	 */
	public Driver getDriverByCn(String driverDn) {
		String normaliseDriverDn = Util.normaliseDN(driverDn);
		String cn = Util.nameFromDn(normaliseDriverDn);
		for(Object key: driversMap.keySet() ) {
			String keyCn = Util.nameFromDn((String)key);
			if(Objects.equals(cn, keyCn)) {
				return (Driver) driversMap.get(key);
			}			
		}
		return null;
	}

	/**
	 * Blocks until startup, then looks the controller up by normalised capacity-server DN.
	 */
	public GenericController getGenericController(String capacityServerDn) {
		waitTillReady();

		String normalisedCapacityServerDn = Util.normaliseDN(capacityServerDn);
		return genericControllers.get(normalisedCapacityServerDn);
	}

	/**
	 * Returns null once shutdownControllers has removed the general controller from the map.
	 */
	public GeneralPOController getGeneralPOController() {
		GeneralPOController controller = (GeneralPOController) getPendingOpsController(GENERAL_PO_CONTROLLER_ID);

		return controller;
	}

	/**
	 * Drops pending operations owned by the departed node from every driver's set and from the
	 * general controller's set; only these are scanned.
	 */
	public void onPoolManagerLeft(String nodeName) {
		// remove pending Operations for the PoolManager that left
		Iterator pos = this.driversMap.values().iterator();

		while (pos.hasNext()) {
			Object driver = pos.next();
			Driver abstractDriver = (Driver) driver;
			abstractDriver.getPendingOperationSet().removeOperationsForNode(nodeName);
		}

		getGeneralPOController().getPendingOperationSet().removeOperationsForNode(nodeName);
	}

	/**
	 * Unregisters without stopping; stopDriver is the separate stop-and-wait step.
	 */
	public void removeDriver(Driver driver) {
		// Remove the pending operations controller
		this.removePendingOpController(driver);

		// Remove entry from drivers Map
		this.driversMap.remove(driver.dn);
	}

	/**
	 * Only stops and joins the driver; it stays registered in driversMap and pendingOpControllers
	 * until removeDriver is called.
	 */
	public void stopDriver(Driver driver) {
		// We need to
		// 1. Stop driver
		// 2. wait for termination

		driver.Stop();
		driver.doWait();
	}

	/**
	 * Removes the controller from both maps and unregisters its provider config; stopping the
	 * controller is not part of this method.
	 */
	public void removeGenericController(GenericController controller) {
		this.removePendingOpController(controller.getPendingOpsController());
		genericControllers.remove(controller.getProviderConfig().getDn());

		CapacityProviderConfigManager.getInstance().unregister(controller.getProviderConfig());

	}

	/**
	 * Keyed by getControllerId, which must match the key used when the controller was added.
	 */
	public void removePendingOpController(IPendingOpsController poc) {
		this.pendingOpControllers.remove(poc.getControllerId());
	}

	/**
	 * Runs garbage collection on every registered controller: the general one, each driver and
	 * each generic controller's pending-ops controller.
	 */
	public void RunGarbageCollection() {
		Iterator pos = this.pendingOpControllers.entrySet().iterator();

		while (pos.hasNext()) {
			Map.Entry entry = (Map.Entry) pos.next();
			IPendingOpsController ctl = (IPendingOpsController) entry.getValue();

			ctl.runGarbageCollection();
		}
	}

	/**
	 * Stops each driver in turn, waiting for it before removing it from both maps. Generic
	 * controllers are then stopped and their pending-ops entries removed. The general controller
	 * goes last, after everything that may hand work to it.
	 */
	private void shutdownControllers() {
		Iterator pos = this.driversMap.values().iterator();

		while (pos.hasNext()) {
			Object test = pos.next();
			Driver abstractDriver = (Driver) test;

			abstractDriver.Stop();
			abstractDriver.doWait();
			this.pendingOpControllers.remove(abstractDriver.dn);
			// Removing through the values iterator deletes the entry from driversMap itself.
			pos.remove();
		}

		// Shutdown all generic controllers
		genericControllers.values().forEach((controller) -> {
			controller.stopController();
			controller.waitForControllerToStop();
			// Only the pending-ops entry is removed here; genericControllers keeps the controller.
			this.removePendingOpController(controller.getPendingOpsController());
		});

		// Shut down the general pending operations controller
		GeneralPOController oc = (GeneralPOController) this.pendingOpControllers.get(GENERAL_PO_CONTROLLER_ID);

		oc.Stop();
		oc.doWait();
		this.pendingOpControllers.remove(oc.getControllerId());
	}

	/**
	 * Clears cancellation before launching, so a manager stopped earlier can be started again on a
	 * new thread.
	 */
	public void Start() {
		this.cancelled = false;

		me = new Thread(this, "PoolManager");
		me.start();
	}

	/**
	 * Marks cancellation and tears down the JMS connection that processMessages checks on each
	 * pass, then interrupts the thread to break any sleep or wait.
	 */
	public void Stop() {
		if (me == null){
			return;
		}
		
		this.cancelled = true;
		jmsController.teardownAllJmsConnections();
		me.interrupt();
	}

	/**
	 * Joins the run thread. An interrupt during the join is retried while not cancelled. The
	 * result is the negation of cancelled, so waiting after Stop returns false, and true is
	 * returned at once when the thread was never started.
	 */
	public boolean doWait() {
		if (me == null){
			return true;
		}
		for (;;) {
			try {
				me.join();
			} catch (InterruptedException E) {
				if (!this.cancelled)
					continue;
			}
			return !this.cancelled;
		}
	}

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		if (log.isTraceEnabled())
			log.trace("PoolManager processing reconfigure: " + eventName);

		if (parameters.get("Category", "").equalsIgnoreCase("Properties")) {
			log.debug("Updating global configuration");

			ADAMCommonConfigManager.HAControlSupport oldState = jmsController.getAllNodesSupportsHaControlJms();
			updateGlobalProperties();
			if (oldState != jmsController.getAllNodesSupportsHaControlJms()) {
				jmsController.refreshJMSConnection();
			}

			log.debug("Updating server list due to LDAP notification");
			updateServerList();
			agentConnectToFQHN = Util.getAgentConnectToFQHN(nodeRdn);
		}
	}

	/**
	 * Example: a fetch returning ["srv1", "srv2"] sets the string to "srv1 srv2".
	 */
	protected void updateServerList() {

		// Re-fetch the list of VDMs for agents
		vdmServersForAgent = fetchVDMServers();
		vdmServersString = String.join(" ", vdmServersForAgent);
	}

	/**
	 * Get all the FQHN of all VDM servers except "VDMSecurityServer" and
	 * "VDMGateway"
	 */
	protected List<String> fetchVDMServers() {
		ArrayList<String> config = new ArrayList<String>();

		while (true) {
			LdapContext ctx = null;

			try {
				log.debug("Fetching environment configuration from LDAP");
				ctx = ldap.getLdapContext();
				SearchControls controls = new SearchControls();
				controls.setReturningAttributes(new String[] { NAME_ATTRIBUTE });
				controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				NamingEnumeration<SearchResult> ne = ctx.search("ou=server,ou=properties",
						"(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", controls);
				while (ne.hasMoreElements()) {
					SearchResult res = ne.nextElement();
					Attributes attrs = res.getAttributes();
					Attribute attr = attrs.get(NAME_ATTRIBUTE);
					if (null != attr) {
						String connectToFQHN = ((String) attr.get()).toLowerCase();
						log.trace("Added " + connectToFQHN + " to available brokers");
						config.add(connectToFQHN);
					}
				}
				// Sorting makes the list independent of LDAP return order, so the router
				// comparison in updateAndForwardCommonProperties sees no change when only the
				// order differs.
				Collections.sort(config);
				return config;
			} catch (Throwable t) {
				log.warn("Failed to fetch environment configuration from LDAP: " + t, t);
			} finally {
				Util.closeContext(ctx, false);
			}

			log.debug("Retrying configuration shortly.");
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Update global desktop manager settings.
	 */
	protected void updateGlobalProperties() {
		DirContext context = null;
		try {
			context = ldap.getLdapContext();

			final String configDn = "cn=common,ou=global,ou=properties";
			final String asyncSessionAttr = ASYNC_SESSION_ATTRIBUTE;
			final String forcedLogoffAttr = FORCED_LOGOFF_TIMEOUT_ATTRIBUTE;
			final String forcedLogoffMessageAttr = FORCED_LOGOFF_MESSAGE_ATTRIBUTE;
			final String showForcedLogoffMessageAttr = SHOW_FORCED_LOGOFF_MESSAGE_ATTRIBUTE;
			final String pairsAttribName = "pae-NameValuePair";
			final String mirageServerAttr = "pae-MirageServerURL";
			final String vCOpsServerAttr = "pae-VCOpsServerURL";
			final String serverInDesktopModeAttr = SERVER_IN_DESKTOP_MODE;
			final String deploymentFeatureMapAttr = DEPLOYMENT_FEATURE_MAP;
			final String disableKrb5ReferralAttr = DISBALE_KRB5_REFERRALS;
			final String fullCloneTemplateAttr = FULLCLONE_TEMPLATE;
			final String sysprepDomainJoinEnabledAttr = SYSPREP_DOMAIN_JOIN_ENABLED;
			final String loadIndexThresholdAttr = RDS_LOAD_INDEX_THRESHOLD_ATTRIBUTE;
			final String connectingSessionThresholdAttr = RDS_CONNECTING_SESSION_THRESHOLD_ATTRIBUTE;
			final String rdsLbCacheTimeoutAttr = RDS_LB_CACHE_REFRESH_INTERVAL_ATTRIBUTE;
			final String minHostsInBucketAttr = MIN_RDS_SERVERS_IN_LB_QUEUE_ATTRIBUTE;
			final String agentRestrictionPolicyMap = AGENT_RESTRICTION_POLICY;
			final String agentRestrictionMessage = AGENT_RESTRICTION_MESSAGE;
			final String certSigAlgoAttr = ReconfigureConfigurations.CERT_SIG_ALGO_CONFIG.ldapField;
			final String preferredThumbprintAlgoAttr = ReconfigureConfigurations.PREFERRED_THUMBPRINT_ALGO_CONFIG.ldapField;
			final String thumbprintAlgosAttr = ReconfigureConfigurations.THUMBPRINT_ALGOS_CONFIG.ldapField;
			final String namesGrpAttr = ReconfigureConfigurations.NAMES_GRP_CONFIG.ldapField;
			final String clientSigSchemesAttr = ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.ldapField;
			final String serverSigSchemesAttr = ReconfigureConfigurations.SERVER_SIG_SCHEMES_CONFIG.ldapField;
			final String serverCipherSAttr = ReconfigureConfigurations.SERVER_CIPHER_SUITES_CONFIG.ldapField;
			final String clientCipherSAttr = ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.ldapField;
			final String serverProtocolsAttr = ReconfigureConfigurations.SERVER_PROTOCOLS_CONFIG.ldapField;
			final String clientProtocolsAttr = ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.ldapField;
			final String managedCertAdvanceRollOverAttr = ReconfigureConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG.ldapField;
			final String ceipAttr = ReconfigureConfigurations.CEIP_ENABLED.ldapField;
			final String noManagedCertAttr = ReconfigureConfigurations.NO_MANAGED_CERTIFICATE.ldapField;
			final String allNodesSupportsHaControlJmsAttr = "pae-HaControl";

			String[] attrs = { asyncSessionAttr, forcedLogoffAttr, forcedLogoffMessageAttr, showForcedLogoffMessageAttr,
					pairsAttribName, vCOpsServerAttr, mirageServerAttr,serverInDesktopModeAttr, deploymentFeatureMapAttr,
					disableKrb5ReferralAttr, fullCloneTemplateAttr, sysprepDomainJoinEnabledAttr, loadIndexThresholdAttr, connectingSessionThresholdAttr, 				   rdsLbCacheTimeoutAttr, minHostsInBucketAttr, agentRestrictionPolicyMap, agentRestrictionMessage, certSigAlgoAttr,
					preferredThumbprintAlgoAttr, thumbprintAlgosAttr, namesGrpAttr, clientSigSchemesAttr, serverSigSchemesAttr, serverCipherSAttr, clientCipherSAttr, serverProtocolsAttr,
					clientProtocolsAttr, managedCertAdvanceRollOverAttr, ceipAttr, noManagedCertAttr, allNodesSupportsHaControlJmsAttr };
			// Only the requested attribute ids are returned, and ids absent from the entry are
			// simply missing from the result.
			Attributes attribs = context.getAttributes(configDn, attrs);

			// Locals start at defaults, so deleting an attribute in LDAP resets its setting to the
			// default rather than keeping the last value.
			int newAsync = DEFAULT_ASYNC_SESSION_SECONDS;
			long newForcedLogoffTime = DEFAULT_FORCED_LOGOFF_TIMEOUT_MINUTES;
			String newForcedLogoffMessage = DEFAULT_FORCED_LOGOFF_MESSAGE;
			boolean newDisableSeSparse = false;
			boolean newDisableCachedDSSelection = false;
			boolean newDisableADLookup = false;
			boolean newDisableNgvc = false;
			boolean newUseManualKrb5Conf = false;
			boolean newDisableScreenDMA = false;
			boolean newCeipEnabled = false;
			int newSddBackupRetries = 0;
			int newPublishImageTimeoutMins = NgvcHelper.DEF_PRIMING_TIMEOUT_MINS;
			Integer newAdEncryptionMode = null;
			boolean newServerInDesktopMode = false;
			String newDefaultStoragePolicy = "";

			// Get the value for the async session property
			String asyncSecondsS = Util.processStringAttr(attribs, configDn, asyncSessionAttr, false);

			// A non-numeric value is logged and the default of 150 seconds is kept.
			if (asyncSecondsS != null) {
				try {
					newAsync = Integer.parseInt(asyncSecondsS);
				} catch (NumberFormatException Ex) {
					log.warn("Invalid value for async session seconds configuration: " + asyncSecondsS + ": " + Ex, Ex);
				}
			}

			newForcedLogoffTime = Util.parseIntAttr(attribs, forcedLogoffAttr, DEFAULT_FORCED_LOGOFF_TIMEOUT_MINUTES);

			newForcedLogoffMessage = Util.parseStringAttr(attribs, forcedLogoffMessageAttr,
					DEFAULT_FORCED_LOGOFF_MESSAGE);
			
			boolean showForcedLogoffMessage = Util.parseBooleanAttr(attribs, configDn, showForcedLogoffMessageAttr,
					true, false);

			newServerInDesktopMode = Util.parseBooleanAttr(attribs, configDn, serverInDesktopModeAttr, false, false);

			// Name/value pairs from pae-NameValuePair; all the cs-* switches below are read from
			// this map.
			Map<String, String> nvp = Util.processNameValuePairsAttr(attribs, configDn, pairsAttribName, false);

			// Get the value for the cs-disableCachedDSSelection property from NameValuePair
			String disableCachedDSSelectionRaw = nvp.get("cs-disableCachedDSSelection");

			// Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" enables
			// the switch while "yes" or "1" leave it false.
			if (!Utility.isBlank(disableCachedDSSelectionRaw)){
				newDisableCachedDSSelection = Boolean.parseBoolean(disableCachedDSSelectionRaw);
			}else{
				newDisableCachedDSSelection = false;
			}

			// Get the value for the cs-disableADLookup property from Name/Value Pair
			String disableADLookupRaw = nvp.get("cs-disableADLookup");

			if (!Utility.isBlank(disableADLookupRaw)){
				newDisableADLookup = Boolean.parseBoolean(disableADLookupRaw);
			}else{
				newDisableADLookup = false;
			}

			// Get the value for the cs-disableNgvc property from Name/Value Pair
			String disableNgvcRaw = nvp.get("cs-disableNgvc");
			if (!Utility.isBlank(disableNgvcRaw)){
				newDisableNgvc = Boolean.parseBoolean(disableNgvcRaw);

			}else{
				newDisableNgvc = false;
			}

			// Get the value for the thread multiplier for bulk APIs
			int newBulkAPIThreads = 0;
			String threadMult = nvp.get("cs-bulkAPIThreads");

			// A value that is not an integer is logged and the count stays 0.
			if (!Utility.isBlank(threadMult)){
				try{
					newBulkAPIThreads = Integer.parseInt(threadMult);
				}catch (NumberFormatException Ex) {
					log.warn("Invalid value for thread multiplier: {}: ", threadMult, Ex.getMessage());
				}
			}

			// Get the value for the Load Index Threshold
			int newLoadIndexThreshold = Util.parseIntAttr(attribs, loadIndexThresholdAttr, DEFAULT_LOAD_INDEX_THRSHOLD);

			// Get the value for the Connecting Session Threshold
			int newConnectingSessionThreshold = Util.parseIntAttr(attribs, connectingSessionThresholdAttr,
					DEFAULT_CONNECTING_SESSION_THRESHOLD);

			// Get the value for the RDS LB Cache Refresh Interval
			int newRdsLbCacheTimeout = Util.parseIntAttr(attribs, rdsLbCacheTimeoutAttr, DEFAULT_RDS_LB_CACHE_TIMEOUT);

			// Get the value for Min. hosts in the Bucket
			int newMinHostsInBucket = Util.parseIntAttr(attribs, minHostsInBucketAttr, DEFAULT_MIN_HOSTS_IN_BUCKET);

			// Get the value for the cs-disableCachedRdsLoadBalancing property from NameValuePair
			boolean newDisableCachedRdsLoadBalancing = false;
			String disableCachedRdsLoadBalancingRaw = nvp.get("cs-disableCachedRdsLoadBalancing");

			if (!Utility.isBlank(disableCachedRdsLoadBalancingRaw)){
				newDisableCachedRdsLoadBalancing = Boolean.parseBoolean(disableCachedRdsLoadBalancingRaw);
			}else{
				newDisableCachedRdsLoadBalancing = false;
			}

			// Get the value for the cs-useManualKrb5Conf property from NameValuePair
						String useManualKrb5ConfRaw = nvp.get("cs-useManualKrb5Conf");
						if (!Utility.isBlank(useManualKrb5ConfRaw)){
							newUseManualKrb5Conf = Boolean.parseBoolean(useManualKrb5ConfRaw);
						}else{
							newUseManualKrb5Conf = false;
						}
			// Get the value for the cs-disableScreenDMA property from NameValuePair
			String disableScreenDMARaw = nvp.get("cs-disableScreenDMA");
			if (!Utility.isBlank(disableScreenDMARaw)){
				newDisableScreenDMA = Boolean.parseBoolean(disableScreenDMARaw);
			}else{
				newDisableScreenDMA = false;
			}

			// Get the value for the cs-disableSeSparse property from Name/Value Pair
			String disableSeSparseS = nvp.get("cs-disableSeSparse");

			if (!Utility.isBlank(disableSeSparseS)){
				newDisableSeSparse = Boolean.parseBoolean(disableSeSparseS);
			}else{
				newDisableSeSparse = false;
			}

			// Get the value for the cs-sddBackupRetries property from Name/Value Pair
			String sddBackupRetriesS = nvp.get("cs-sddBackupRetries");

			if (!Utility.isBlank(sddBackupRetriesS)) {
				try {
					newSddBackupRetries = Integer.parseInt(sddBackupRetriesS);
				} catch (NumberFormatException Ex) {
					log.warn("Invalid value for sdd backup retries: " + sddBackupRetriesS + ": " + Ex.getMessage());
				}
			} else {
				newSddBackupRetries = 0;
			}

			// Get the desired value for AD the encryption mode.
			String adEncryptionMode = nvp.get("cs-AdEncryptionMode");
			// Stays null when absent or unparsable, and getAdEncryptionMethod then returns null.
			if (!Utility.isBlank(adEncryptionMode)) {
				try	{
					newAdEncryptionMode = Integer.parseInt(adEncryptionMode);
				} catch (NumberFormatException e) {
					log.warn("Invalid value for AD encryption mode " + adEncryptionMode + ": " + e, e);
				}
			}

			// Get the value for the cs-PublishImageTimeoutMins property from NameValuePair
			String publishImageTimeoutMinsRaw = nvp.get("cs-PublishImageTimeoutMins");
			// Falls back to NgvcHelper.DEF_PRIMING_TIMEOUT_MINS when blank; a non-integer value is
			// logged and the same default is kept.
			if(!Utility.isBlank(publishImageTimeoutMinsRaw)) {
				try {
					newPublishImageTimeoutMins = Integer.parseInt(publishImageTimeoutMinsRaw);
				} catch (NumberFormatException e) {
					log.warn("Invalid value for publish image timeout "
												+ publishImageTimeoutMinsRaw + ": " + e, e);
				}
			}else{
				newPublishImageTimeoutMins = NgvcHelper.DEF_PRIMING_TIMEOUT_MINS;
			}

			//Get the value for cs-HARequestTimeout property from NameValuePair
			String haRequestTimeoutStr = nvp.get("cs-HARequestTimeout");			
			
			// Applied straight to the HA resource manager. A blank value sets 15, but an
			// unparsable one is swallowed and leaves the current timeout unchanged.
			if(!Utility.isBlank(haRequestTimeoutStr)) {		
				try {
					int haRequestTimeout = Integer.parseInt(haRequestTimeoutStr);
					theHAResourceManager.setHARequestTimeout(haRequestTimeout);
				} catch(NumberFormatException e) {}			
			} else {
				theHAResourceManager.setHARequestTimeout(15);
			}
			
			//Check for jms support
			int allNodesSupportsHaControlJms = Util.parseIntAttr(attribs, allNodesSupportsHaControlJmsAttr, ADAMCommonConfigManager.HAControlSupport.NOT_SET.getValue());
			jmsController.setAllNodesSupportsHaControlJms(ADAMCommonConfigManager.HAControlSupport.get(allNodesSupportsHaControlJms));
			
			// Get the value for the default storage policy
			String updatedDefaultStoragePolicy = nvp.get("cs-DefaultStoragePolicy");
			if (!Utility.isBlank(updatedDefaultStoragePolicy)) {
				newDefaultStoragePolicy = updatedDefaultStoragePolicy;
			} else {
				newDefaultStoragePolicy = DEF_HZN_STORAGE_POLICY_NAME;
			}

			// Get the value for the mirage server property
			defaultMirageServerURL = Util.processStringAttr(attribs, configDn, mirageServerAttr, false);

			// Get the value for the VC Ops server property
			defaultVCOpsServerURL = Util.processStringAttr(attribs, configDn, vCOpsServerAttr, false);

			// Are server class machines allowed in desktop mode?
			if (serverInDesktopModeAllowed != newServerInDesktopMode) {
				serverInDesktopModeAllowed = newServerInDesktopMode;
				log.debug("Server class machines allowed in Desktop mode: {}", serverInDesktopModeAllowed);
			}

			// Have we got a different async session time?
			if (asyncSessionSeconds != newAsync) {
				asyncSessionSeconds = newAsync;
				log.debug("Async session reporting interval now: " + asyncSessionSeconds);
			}

			if (forcedLogoffTimeout != newForcedLogoffTime) {
				forcedLogoffTimeout = newForcedLogoffTime;
				log.debug("Forced logoff time is now: {}", forcedLogoffTimeout);
			}

			if (!(forcedLogoffMessage.equals(newForcedLogoffMessage))) {
				forcedLogoffMessage = newForcedLogoffMessage;
				log.debug("Forced logoff message is now: {}", forcedLogoffMessage);
			}
			
			if(showForcedLogoffMessage != this.showForcedLogoffMessage) {
				this.showForcedLogoffMessage = showForcedLogoffMessage;
				log.debug("Show forced logoff message is now: {}", this.showForcedLogoffMessage);
			}

			//  have we got a different cached ds selection status?

			if (disableCachedDSSelection != newDisableCachedDSSelection) {
				disableCachedDSSelection = newDisableCachedDSSelection;
				log.debug("Cached DS Selection is now: " + (disableCachedDSSelection ? "disabled" : "enabled"));
			}

			if (disableADLookup != newDisableADLookup) {
				disableADLookup = newDisableADLookup;
				log.debug("AD Lookup to fetch user/group getInfos is now: " + (disableADLookup ? "disabled" : "enabled"));
			}

			//  have we got a different ngvc status?
			if (disableNgvc != newDisableNgvc) {
				disableNgvc = newDisableNgvc;
				log.debug("NGVC is now: " + (disableNgvc ? "disabled" : "enabled"));
			}

			if (useManualKrb5Conf != newUseManualKrb5Conf) {
				useManualKrb5Conf = newUseManualKrb5Conf;
				log.debug("Flag to use manual Krb5.conf is now: " + (useManualKrb5Conf ? "enabled" : "disabled"));
			}

			// Was the cs-disablescreenDMA different?
			if (disableScreenDMA != newDisableScreenDMA) {
				disableScreenDMA = newDisableScreenDMA;
				log.debug("ScreenDMA is now: " + (disableScreenDMA ? "disabled" : "enabled"));
			}

			// Have we got a different Se Sparse status?
			if (disableSeSparse != newDisableSeSparse) {
				disableSeSparse = newDisableSeSparse;
				log.debug("SE sparse feature is now: " + (disableSeSparse ? "disabled" : "enabled"));
			}

			// Have we got a different SDD backup retries?
			if (sddBackupRetries != newSddBackupRetries) {
				sddBackupRetries = newSddBackupRetries;
				log.debug("SDD backup retries is now: " + sddBackupRetries);
			}

			if (!Objects.equals(adEncryptionMethod, newAdEncryptionMode)) {
				adEncryptionMethod = newAdEncryptionMode;
				log.debug("AD encryption method is now: " + newAdEncryptionMode);
			}

			if (bulkAPIThreads != newBulkAPIThreads) {
				bulkAPIThreads = newBulkAPIThreads;
				log.debug("Threads for bulk APIs is now: {}", bulkAPIThreads);
			}

			if (loadIndexThreshold != newLoadIndexThreshold) {
				loadIndexThreshold = newLoadIndexThreshold;
				log.debug("Load index threashold is now: {}", loadIndexThreshold);
			}

			if (connectingSessionThreshold != newConnectingSessionThreshold) {
				connectingSessionThreshold = newConnectingSessionThreshold;
				log.debug("Connecting session threshold is now: {}", connectingSessionThreshold);
			}

			if (rdsLbCacheTimeout != newRdsLbCacheTimeout) {
				rdsLbCacheTimeout = newRdsLbCacheTimeout;
				log.debug("RDS load balance cache timeout is now: {}", rdsLbCacheTimeout);
			}

			if (minHostsInBucket != newMinHostsInBucket) {
				minHostsInBucket = newMinHostsInBucket;
				log.debug("Minimum hosts in RDS Load Balancing bucket is now: {}", minHostsInBucket);
			}

			if (disableCachedRdsLoadBalancing != newDisableCachedRdsLoadBalancing) {
				disableCachedRdsLoadBalancing = newDisableCachedRdsLoadBalancing;
				log.debug("Cached RDS load balancing is now: {}", (disableCachedRdsLoadBalancing ? "disabled" : "enabled"));
				// Toggling the switch acts at once, stopping or starting the RDS load-balancer
				// cache refresher rather than waiting for the next restart.
				if (disableCachedRdsLoadBalancing) {
					RdsLbCacheRefresher.stop();
				} else {
					RdsLbCacheRefresher.start();
				}
			}

			if (publishImageTimeoutMins != newPublishImageTimeoutMins) {
				publishImageTimeoutMins = newPublishImageTimeoutMins;
				log.debug("Publish image timeout is now: " + publishImageTimeoutMins + " mins");
			}

			// Have we got a different default storage policy?
			if (!newDefaultStoragePolicy.equals(defaultStoragePolicy)) {
				defaultStoragePolicy = newDefaultStoragePolicy;
				log.debug("New default storage policy is: " + defaultStoragePolicy);
			}

			newCeipEnabled = Util.parseBooleanAttr(attribs, configDn, ceipAttr, false, false);

			if( newCeipEnabled != ceipEnabled) {
				ceipEnabled = newCeipEnabled;
				log.debug("CEIP is now {}", (ceipEnabled ? "enabled" : "disabled"));
			}			
			
			// These three are overwritten on every call with no change check.
			this.featureSetMap = Util.processNameValuePairsAttr(attribs, configDn, DEPLOYMENT_FEATURE_MAP, false);
			this.disableKrb5Referrals = Util.parseBooleanAttr(attribs, configDn, DISBALE_KRB5_REFERRALS, false, false);
			this.fullCloneTemplate = Util.parseBooleanAttr(attribs, configDn, FULLCLONE_TEMPLATE, false, false);
			boolean newSysprepDomainJoinValue = Util.parseBooleanAttr(attribs, configDn, SYSPREP_DOMAIN_JOIN_ENABLED,
					false, false);
			// sysprepDomainJoinEnabled is a Boolean, so != here unboxes it and compares values,
			// not references.
			if (newSysprepDomainJoinValue != sysprepDomainJoinEnabled) {
				sysprepDomainJoinEnabled = newSysprepDomainJoinValue;
				log.info("{} is now {}", SYSPREP_DOMAIN_JOIN_ENABLED,
						(sysprepDomainJoinEnabled ? "true" : "false"));
			}
			
			// We got the common config map now, we'll send to all routers
			updateAndForwardCommonProperties(attribs);

		} catch (NamingException ex) {
			log.error("Updating global properties: LDAP access error occurred: " + ex.getMessage());
			log.debug("Updating global properties: LDAP access error occurred: " + ex.getMessage(), ex);
		} catch (Exception ex) {
			log.error("Updating global properties: " + ex.getMessage());
			log.debug("Updating global properties: " + ex.getMessage(), ex);
		} catch (Throwable t) {
			log.error("Updating global properties: " + t.getMessage(), t);
		} finally {
			Util.closeContext(context, false);
		}
	}

	/**
	 * For each security setting, a present value that differs from the stored list replaces it and
	 * marks a broadcast. Client-facing settings also mark message clients, and a router change
	 * marks topology. Starts the broadcast thread on the cluster controller and rebuilds the agent
	 * restriction map.
	 */
	private void updateAndForwardCommonProperties(Attributes attribs) {

		final String thumbprintAlgosAttr = ReconfigureConfigurations.THUMBPRINT_ALGOS_CONFIG.ldapField;
		final String certSigAlgoAttr = ReconfigureConfigurations.CERT_SIG_ALGO_CONFIG.ldapField;
		final String preferredThumbprintAlgoAttr = ReconfigureConfigurations.PREFERRED_THUMBPRINT_ALGO_CONFIG.ldapField;
		final String serverSigSchemesAttr = ReconfigureConfigurations.SERVER_SIG_SCHEMES_CONFIG.ldapField;
		final String clientSigSchemesAttr = ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.ldapField;
		final String namesGrpAttr = ReconfigureConfigurations.NAMES_GRP_CONFIG.ldapField;
		final String clientCipherSAttr = ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.ldapField;
		final String serverCipherSAttr = ReconfigureConfigurations.SERVER_CIPHER_SUITES_CONFIG.ldapField;
		final String clientProtocolsAttr = ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.ldapField;
		final String serverProtocolsAttr = ReconfigureConfigurations.SERVER_PROTOCOLS_CONFIG.ldapField;
		final String managedCertAdvanceRollOverAttr = ReconfigureConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG.ldapField;
		final String ceipAttr = ReconfigureConfigurations.CEIP_ENABLED.ldapField;
		final String noManagedCertAttr = ReconfigureConfigurations.NO_MANAGED_CERTIFICATE.ldapField;

		List<String> thumbprintAlgorithmsList = Util.processStringAttrAsList(attribs, null, thumbprintAlgosAttr,
				false);
		// An empty list means the attribute is absent, and the stored value is then kept rather
		// than cleared.
		if(!thumbprintAlgorithmsList.isEmpty()) {
			List<String> thumbprintAlgorithmsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.THUMBPRINT_ALGOS_CONFIG.configKey, new ArrayList<String>());
			if (!thumbprintAlgorithmsList.equals(thumbprintAlgorithmsExisting)) {
				log.debug("Resetting SSL thumbprint algorithms: {}", thumbprintAlgorithmsList);
				this.commonConfigMap.put(ReconfigureConfigurations.THUMBPRINT_ALGOS_CONFIG.configKey,
						thumbprintAlgorithmsList);
				this.sendMessage = true;
			}
		}
		
		// A single value is wrapped in a one-element list so it is compared and stored the same
		// way as list-valued settings.
		String certSig = Util.processStringAttr(attribs, null, certSigAlgoAttr, false);
		if(null != certSig) {
			List<String> certificateSignatureAlgorithmExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.CERT_SIG_ALGO_CONFIG.configKey, new ArrayList<String>());
			List<String> certificateSignatureAlgorithmNew = new ArrayList<String>();
			certificateSignatureAlgorithmNew.add(certSig);
			if (!certificateSignatureAlgorithmNew.equals(certificateSignatureAlgorithmExisting)) {
				log.debug("Resetting SSL certificate signature algorithm: {}", certificateSignatureAlgorithmNew);
				this.commonConfigMap.put(ReconfigureConfigurations.CERT_SIG_ALGO_CONFIG.configKey,
						certificateSignatureAlgorithmNew);
				this.sendMessage = true;
			}
		}

		String preferredThumbprintAlgo = Util.processStringAttr(attribs, null, preferredThumbprintAlgoAttr, false);
		if(null != preferredThumbprintAlgo) {
			List<String> preferredThumbprintAlgorithmExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.PREFERRED_THUMBPRINT_ALGO_CONFIG.configKey,
							new ArrayList<String>());
			List<String> preferredThumbprintAlgorithmNew = new ArrayList<String>();
			preferredThumbprintAlgorithmNew.add(preferredThumbprintAlgo);
			if (!preferredThumbprintAlgorithmNew.equals(preferredThumbprintAlgorithmExisting)) {
				log.debug("Resetting SSL preferred thumbprint algorithm: {}", preferredThumbprintAlgorithmNew);
				this.commonConfigMap.put(ReconfigureConfigurations.PREFERRED_THUMBPRINT_ALGO_CONFIG.configKey,
						preferredThumbprintAlgorithmNew);
				this.sendMessage = true;
			}
		}

		List<String> serverSignatureSchemesList = Util.processStringAttrAsList(attribs, null, serverSigSchemesAttr,
				false);
		if(!serverSignatureSchemesList.isEmpty()) {
			List<String> serverSignatureSchemesExisting = this.commonConfigMap.getOrDefault(
					ReconfigureConfigurations.SERVER_SIG_SCHEMES_CONFIG.configKey, new ArrayList<String>());
			if (!serverSignatureSchemesList.equals(serverSignatureSchemesExisting)) {
				log.debug("Resetting SSL server signature schemes: {}", serverSignatureSchemesList);
				this.commonConfigMap.put(ReconfigureConfigurations.SERVER_SIG_SCHEMES_CONFIG.configKey,
						serverSignatureSchemesList);
				this.sendMessage = true;
			}
		}

		List<String> clientSignatureSchemesList = Util.processStringAttrAsList(attribs, null, clientSigSchemesAttr,
				false);
		// Client signature schemes, named groups, client cipher suites and client protocols also
		// set sendReconfigureToMessageClient, matching TOPOLOGY_RECONFIG_PARAMS.
		if(!clientSignatureSchemesList.isEmpty()) {
			List<String> clientSignatureSchemesExisting = this.commonConfigMap.getOrDefault(
					ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.configKey, new ArrayList<String>());
			if (!clientSignatureSchemesList.equals(clientSignatureSchemesExisting)) {
				log.debug("Resetting SSL client signature schemes: {}", clientSignatureSchemesList);
				this.commonConfigMap.put(ReconfigureConfigurations.CLIENT_SIG_SCHEMES_CONFIG.configKey,
						clientSignatureSchemesList);
				this.sendMessage = true;
				this.sendReconfigureToMessageClient = true;
			}
		}

		List<String> namedGroupsList = Util.processStringAttrAsList(attribs, null, namesGrpAttr, false);
		if(!namedGroupsList.isEmpty()) {
			List<String> namedGroupsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.NAMES_GRP_CONFIG.configKey, new ArrayList<String>());
			if (!namedGroupsList.equals(namedGroupsExisting)) {
				log.debug("Resetting SSL named groups: {}", namedGroupsList);
				this.commonConfigMap.put(ReconfigureConfigurations.NAMES_GRP_CONFIG.configKey, namedGroupsList);
				this.sendMessage = true;
				this.sendReconfigureToMessageClient = true;
			}
		}
		
		List<String> clientCipherSuitsList= Util.processStringAttrAsList(attribs, null, clientCipherSAttr, false);
		if(!clientCipherSuitsList.isEmpty()) {
			List<String> clientCipherSuitsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.configKey, new ArrayList<String>());
			if (!clientCipherSuitsList.equals(clientCipherSuitsExisting)) {
				log.debug("Resetting SSL client cipher suites: {}", clientCipherSuitsList);
				this.commonConfigMap.put(ReconfigureConfigurations.CLIENT_CIPHER_SUITES_CONFIG.configKey,
						clientCipherSuitsList);
				this.sendMessage = true;
				this.sendReconfigureToMessageClient = true;
			}
		}

		List<String> serverCipherSuitsList= Util.processStringAttrAsList(attribs, null, serverCipherSAttr, false);
		if(!serverCipherSuitsList.isEmpty()) {
			List<String> serverCipherSuitsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.SERVER_CIPHER_SUITES_CONFIG.configKey, new ArrayList<String>());
			if (!serverCipherSuitsList.equals(serverCipherSuitsExisting)) {
				log.debug("Resetting SSL server cipher suites: {}", serverCipherSuitsList);
				this.commonConfigMap.put(ReconfigureConfigurations.SERVER_CIPHER_SUITES_CONFIG.configKey,
						serverCipherSuitsList);
				this.sendMessage = true;
			}
		}

		List<String> clientProtocols = Util.processStringAttrAsList(attribs, null, clientProtocolsAttr, false);
		if(!clientProtocols.isEmpty()) {
			List<String> clientProtocolsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.configKey, new ArrayList<String>());
			if (!clientProtocols.equals(clientProtocolsExisting)) {
				log.debug("Resetting SSL client protocols: {}", clientProtocols);
				this.commonConfigMap.put(ReconfigureConfigurations.CLIENT_PROTOCOLS_CONFIG.configKey, clientProtocols);
				this.sendMessage = true;
				this.sendReconfigureToMessageClient = true;
			}
		}

		List<String> serverProtocols = Util.processStringAttrAsList(attribs, null, serverProtocolsAttr, false);
		if(!serverProtocols.isEmpty()) {
			List<String> serverProtocolsExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.SERVER_PROTOCOLS_CONFIG.configKey, new ArrayList<String>());
			if (!serverProtocols.equals(serverProtocolsExisting)) {
				log.debug("Resetting SSL server protocols: {}", serverProtocols);
				this.commonConfigMap.put(ReconfigureConfigurations.SERVER_PROTOCOLS_CONFIG.configKey, serverProtocols);
				this.sendMessage = true;
			}
		}

		String managedCertAdvanceRollOver = Util.processStringAttr(attribs, null, managedCertAdvanceRollOverAttr, false);
		if(managedCertAdvanceRollOver !=null) {
			List<String> managedCertAdvanceRollOverExisting = this.commonConfigMap
					.getOrDefault(ReconfigureConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG.configKey,
							new ArrayList<String>());
			List<String> managedCertAdvanceRollOverNew = new ArrayList<String>();
			managedCertAdvanceRollOverNew.add(managedCertAdvanceRollOver);
			if (!managedCertAdvanceRollOverNew.equals(managedCertAdvanceRollOverExisting)) {
				log.debug("Resetting managed Certificate Advance RollOver: {}", managedCertAdvanceRollOverNew);
				this.commonConfigMap
						.put(ReconfigureConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG.configKey,
								managedCertAdvanceRollOverNew);
				this.sendMessage = true;
			}
		}
		
		String ceipEnabledStr = Util.processStringAttr(attribs, null, ceipAttr, false);
		// Once the key exists, an absent attribute still enters this branch. For example, stored
		// ["1"] against new [null] differ, so [null] is stored and a broadcast is flagged.
		if (ceipEnabledStr != null || this.commonConfigMap.containsKey(ReconfigureConfigurations.CEIP_ENABLED.configKey)) {
			List<String> ceipEnabledExisting = this.commonConfigMap.get(ReconfigureConfigurations.CEIP_ENABLED.configKey);
			List<String> ceipEnabledNew = new ArrayList<String>();
			ceipEnabledNew.add(ceipEnabledStr);
			if (!ceipEnabledNew.equals(ceipEnabledExisting)) {
				log.debug("Resetting CEIP enablement: {}", String.join(",", ceipEnabledNew));
				this.commonConfigMap.put(ReconfigureConfigurations.CEIP_ENABLED.configKey, ceipEnabledNew);
				this.sendMessage = true;
			}
		}

		// Always stored as "1" or "0". The first call therefore compares [] with ["0"] or ["1"]
		// and always flags a broadcast.
		boolean noManagedCertificate = Util.parseBooleanAttr(attribs, null, noManagedCertAttr, false, false);
		List<String> noManagedCertificateExisting = this.commonConfigMap
				.getOrDefault(ReconfigureConfigurations.NO_MANAGED_CERTIFICATE.configKey, new ArrayList<>());
		List<String> noManagedCertificateNew = new ArrayList<>();
		noManagedCertificateNew.add((noManagedCertificate) ? "1" : "0");
		if (!noManagedCertificateNew.equals(noManagedCertificateExisting)) {
			log.debug("Resetting noManagedCertificate: {}", noManagedCertificateNew);
			this.commonConfigMap.put(ReconfigureConfigurations.NO_MANAGED_CERTIFICATE.configKey,
					noManagedCertificateNew);
			this.sendMessage = true;
		}

		String minimumRsaKeyLength = Util.processStringAttr(attribs, null,
				ReconfigureConfigurations.MINIMUM_RSA_KEY_LENGTH.ldapField, false);
		// |= keeps sendMessage true when an earlier setting already raised it.
		sendMessage |= updateSingleValueConfig(ReconfigureConfigurations.MINIMUM_RSA_KEY_LENGTH.configKey, minimumRsaKeyLength);

		Map<String, String> certGenDefaults = Util.processNameValuePairAttr(attribs, null,
				ReconfigureConfigurations.SELF_SIGNED_RSA_KEY_LENGTH.ldapField, false);
		// Reads the "CertGeneration-sso-key-length" pair; a missing attribute gives null, which
		// updateSingleValueConfig treats as no change.
		String selfSignedKeyLength = null != certGenDefaults ? certGenDefaults.get("CertGeneration-sso-key-length")
				: null;
		sendMessage |= updateSingleValueConfig(ReconfigureConfigurations.SELF_SIGNED_RSA_KEY_LENGTH.configKey,
				selfSignedKeyLength);
		
		// Fetched again from LDAP, so this call can block in the retry loop of fetchVDMServers.
		List<String> routerListNew = fetchVDMServers();
		if (!this.getRouterList().equals(routerListNew)) {
			log.debug("Reconfiguring router list");

			// Clear and refill happen under the write lock, so getRouterList never copies a
			// half-filled list.
			Lock lock = readWriteLock.writeLock();
			lock.lock();
			try {
				this.routerList.clear();
				this.routerList.addAll(routerListNew);
			} finally {
				lock.unlock();
			}
			this.sendTopologyChangeMessage = true;
		}
		
		// Starts the broadcast thread at most once, only on the cluster-controller node and not
		// while stopping. On other nodes with no thread running, only sendMessage is cleared; the
		// other two flags keep their values.
		if (reconfigureThreadRunning || taskController.isNodeClusterController()) {
			if (!reconfigureThreadRunning && !cancelled) {
				// Thread used to send messages, for common configuration
				Thread reconfigureThread = new Thread("ReconfigureThread") {
					@Override
					public void run() {
						sendReconfigureMessage();
					}
				};

				reconfigureThread.start();
				reconfigureThreadRunning = true;
			}
		} else {
			// This node is not a master, reset the flags.
			sendMessage = false;
		}
		
		//Retrieve agentRestrictionPolicyMap and populate Map<String,List<String>>agentTypeToBlockedVersionsMap
		Map<String, String> agentRestrictionPolicyMap = Util.processNameValuePairsAttr(attribs, "cn=common,ou=global,ou=properties",
				AGENT_RESTRICTION_POLICY, false);
		agentRestrictionMessage = Util.parseStringAttr(attribs, AGENT_RESTRICTION_MESSAGE,null);
		agentTypeToBlockedVersionsMap = new HashMap<String, List<String>>();
		if(!agentRestrictionPolicyMap.isEmpty()) {
			populateAgentRestrictionPolicyMap(agentRestrictionPolicyMap);
		}
	}
	
	/**
	 * Each agent type maps either to the versions listed after "block-" or to a single version,
	 * padded to three parts. Examples: "block-7.1,8" gives ["7.1.0", "8.0.0", "block-"], and "7.2"
	 * gives ["7.2.0"]. Entries are added to the current agentTypeToBlockedVersionsMap, replacing
	 * any for the same type.
	 */
	public void populateAgentRestrictionPolicyMap(Map<String, String> agentRestrictionPolicyMap) {

		for (Map.Entry<String, String> entry : agentRestrictionPolicyMap.entrySet()) {
			String type = entry.getKey();
			StringBuilder builder = new StringBuilder(entry.getValue());
			// substring(0) yields the whole value as a String.
			String restrictedVersion = builder.substring(0);
			List<String> restrictedAgentVersionList = new ArrayList<>();
			if (restrictedVersion.contains(BLOCK_SPECIFIER)) {
				restrictedAgentVersionList = getSpecificRestrictedAgentVersions(restrictedVersion);
			} else {		     
				restrictedAgentVersionList.add(getFullVersionFormat(restrictedVersion));
			} 
		    agentTypeToBlockedVersionsMap.put(type, restrictedAgentVersionList);
		}
	}

	/**
	 * Text before "block-" is ignored. The rest is split on commas, each part padded by
	 * getFullVersionFormat, and the "block-" marker is appended as the last element.
	 */
	private List<String> getSpecificRestrictedAgentVersions(String restrictedVersion) {
		
	    List<String> restrictedAgentVersionList = Stream.of(restrictedVersion.substring(restrictedVersion.indexOf(BLOCK_SPECIFIER) + BLOCK_SPECIFIER.length()).split(","))
	              .map(PoolManager::getFullVersionFormat)
	              .collect(Collectors.toList());
	    restrictedAgentVersionList.add(BLOCK_SPECIFIER);
		return restrictedAgentVersionList;
	}
	/**
	 * Counts dots: none appends ".0.0" ("8" → "8.0.0"), one appends ".0" ("7.1" → "7.1.0"), and
	 * two or more leave the string unchanged.
	 */
	private static String getFullVersionFormat(String version) {
	  int subVersions  = StringUtils.countMatches(version, ".");
		if (subVersions == 0) {
			version = version.concat(".0.0");
		} else if (subVersions == 1) {
			version = version.concat(".0");
		}
	  return version;
    }
	/**
	 * Sleeps three minutes, then, while this node is cluster controller, sends each flagged
	 * broadcast. The flag is cleared only after its send returns, so a send that throws is retried
	 * next cycle. An interrupt that is not a cancellation sends early. The loop exits only on
	 * cancellation, then clears reconfigureThreadRunning.
	 */
	private void sendReconfigureMessage() {
		log.debug("Starting reconfigure message thread");
		SDMessageManager sdMessageManager;
		while (!cancelled) {
			try {
				try {
					// Wait three minutes between broadcasts
					Thread.sleep(3 * 60 * 1000);
				} catch (InterruptedException e) {
					if (cancelled) {
						break;
					}
				}
				// Checked every cycle. A node that stops being cluster controller sends nothing,
				// but its flags stay set until it leads again.
				if (taskController.isNodeClusterController()) {
					// A null target broadcasts to routers; a new manager is built each cycle.
					sdMessageManager = new SDMessageManager((String)null, RECONFIGURE_COMMAND_TIMEOUT, null);	// To broadcast to routers
					if (sendMessage) {
						HashMap<String, String> msgMap = new HashMap<>();
						// Every key is rendered through getCommonConfig, so list-style settings
						// reach routers as one string each.
						commonConfigMap.forEach((key, value) -> {
							msgMap.put(key, getCommonConfig(key));
						});
						sdMessageManager.sendMessage("Reconfigure", msgMap);
						sendMessage = false;
					}
					if (sendTopologyChangeMessage) {
						Map<String, String> topologyMap = new TreeMap<String, String>();
						for (int i = 0; i < this.getRouterList().size(); i++) {
							// Keys are the ROUTERS config key plus ".1", ".2" and so on. In a
							// TreeMap they sort as strings, so ".10" comes before ".2" once there
							// are ten or more routers.
							String key = ReconfigureConfigurations.ROUTERS.configKey.concat(".")
									.concat(String.valueOf(i + 1));
							topologyMap.put(key, this.getRouterList().get(i));
						}
						List<String> allRouterThumbprints = ThumbprintLdapUtil.getAllRouterThumbprints();
						for (int i = 0; i < allRouterThumbprints.size(); i++) {
							String key = ReconfigureConfigurations.THUMBPRINTS.configKey.concat(".")
									.concat(String.valueOf(i + 1));
							topologyMap.put(key, allRouterThumbprints.get(i));
						}
						log.debug("Routers reconfigured, broadcast reconfigure to message clients");
						sdMessageManager.sendReconfigureToMessageClients("ReconfigureRouters", topologyMap);
						sendTopologyChangeMessage = false;
					}
					if (sendReconfigureToMessageClient) {
						Map<String, String> msgMap = new TreeMap<String, String>();
						commonConfigMap.forEach((key, value) -> {
							// Each value of the four client-facing settings is sent under its own
							// numbered key, for example key.1 and key.2 for a two-entry list.
							if (TOPOLOGY_RECONFIG_PARAMS.contains(key)) {
								for (int i = 0; i < commonConfigMap.get(key).size(); i++) {
									String mapKey = key.concat(".").concat(String.valueOf(i + 1));
									msgMap.put(mapKey, commonConfigMap.get(key).get(i));
								}
							}
						});
						log.debug("Security settings reconfigured, broadcast reconfigure to message clients");
						sdMessageManager.sendReconfigureToMessageClients("Reconfigure", msgMap);
						sendReconfigureToMessageClient = false;
					}

				}
			} catch (Exception e) {
				if (!cancelled) {
					log.warn("Reconfigure loop caught unexpected error: {}", e);
					log.debug("Reconfigure loop caught unexpected error: ", e);
				}
			}
		}
		this.reconfigureThreadRunning = false;
		log.trace("Reconfigure loop finished");
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate without holding the lock
	 * while updates replace the list.
	 */
	private List<String> getRouterList() {
		Lock lock = readWriteLock.readLock();
		lock.lock();
		try {
			return new ArrayList<String>(this.routerList);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns "" for a missing or empty entry. Keys that ReconfigureConfigurations marks as lists
	 * are rendered through RenderList. Others, including keys for which renderAsList throws
	 * IllegalArgumentException, are joined with commas, so ["a", "b"] becomes "a,b".
	 */
	public String getCommonConfig(String configParam) {
		List<String> configParamValues = this.commonConfigMap.get(configParam);
		if (null == configParamValues || configParamValues.isEmpty()) {
			return "";
		}

		try {
			boolean usesList = ReconfigureConfigurations.renderAsList(configParam);
			if (usesList) {
				return RenderList.stringFromList(new ArrayList<String>(configParamValues));
			}
		} catch (IllegalArgumentException e) {
		}

		return String.join(",", configParamValues);
	}

	/**
	 * The fast path reads the flag without locking. Otherwise the caller waits on initialisedGate
	 * until startupPendingOpControllers sets the flag, and interrupts are swallowed rather than
	 * ending the wait.
	 */
	public void waitTillReady() {
		if (!poolManagerInitialised) {
			log.debug("waiting for first PoolManager LDAP read...");
			synchronized (initialisedGate) {
				while (!poolManagerInitialised) {
					try {
						initialisedGate.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	public int getAsyncSessionSeconds() {
		return asyncSessionSeconds;
	}

	public long getForcedLogoffTimeout() {
		return forcedLogoffTimeout;
	}

	public String getForcedLogoffMessage() {
		return forcedLogoffMessage;
	}
	
	public boolean showForcedLogoffMessage() {
		return showForcedLogoffMessage;
	}

	public boolean isServerInDesktopModeAllowed() {
		return serverInDesktopModeAllowed;
	}

	public String getDefaultMirageServerURL() {
		return defaultMirageServerURL;
	}

	public String getDefaultVCOpsServerURL() {
		return defaultVCOpsServerURL;
	}

	/**
	 * The getters below invert the stored disable flags, so callers always receive the enabled
	 * state.
	 */
	public boolean isCachedDSSelection() {
		return !this.disableCachedDSSelection;
	}

	public boolean isADLookupEnabled() {
		return !this.disableADLookup;
	}
	public boolean isNgvcEnabled() {
		return !this.disableNgvc;
	}

	public boolean useManualKrb5Conf() {
		return this.useManualKrb5Conf;
	}

	public boolean isEnableScreenDMA() {
		return !this.disableScreenDMA;
	}

	public boolean isSeSparseGlobalEnabled() {
		return !this.disableSeSparse;
	}

	public List<String> getVdmServersForAgent() {
		return this.vdmServersForAgent;
	}

	public String getVdmServersString() {
		return this.vdmServersString;
	}

	public int getSddBackupRetries() {
		return this.sddBackupRetries;
	}

	public int getPublishImageTimeoutMins() {
		return this.publishImageTimeoutMins;
	}

	public Integer getAdEncryptionMethod() {
		return adEncryptionMethod;
	}

	public String getDefaultStoragePolicy() {
		return defaultStoragePolicy;
	}

	/**
	 * Returns null before the first successful global read or when the deployment type has no
	 * entry.
	 */
	public String getFeatureSetStr(String deploymentType) {
		if(featureSetMap != null) {
		    return featureSetMap.get(deploymentType);
		}
		return null;
	}

	public Boolean getDisableKrb5Referrals() {
		return disableKrb5Referrals;
	}

	public Boolean getFullCloneTemplate() {
		return fullCloneTemplate;
	}

	public Boolean isSysprepDomainJoinEnabled() {
		return sysprepDomainJoinEnabled;
	}

	public int getLoadIndexThreshold() {
		return loadIndexThreshold;
	}

	public int getConnectingSessionThreshold() {
		return connectingSessionThreshold;
	}

	public int getRdsLbCacheTimeout() {
		return rdsLbCacheTimeout;
	}

	public int getMinHostsInBucket() {
		return minHostsInBucket;
	}
	
	public String getAgentConnectToFQHN () {
		return agentConnectToFQHN;
	}


	/**
	 * Stores newValue as a one-element list when it differs and reports whether anything changed;
	 * null means absent and changes nothing. With ["2048"] stored, "2048" returns false and "3072"
	 * returns true.
	 */
	private boolean updateSingleValueConfig(String configKey, String newValue) {
		if (newValue == null)
			return false;

		List<String> existing = commonConfigMap.getOrDefault(configKey, new ArrayList<>());
		List<String> updated = new ArrayList<>();
		updated.add(newValue);
		
		if (!updated.equals(existing)) {
			log.debug("Updating {}: {}", configKey, updated);
			commonConfigMap.put(configKey, updated);
			return true;
		}

		return false;
	}

}
