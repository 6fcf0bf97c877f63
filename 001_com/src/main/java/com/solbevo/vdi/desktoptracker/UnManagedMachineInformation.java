package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

/**
 * Agent-side view of a machine the broker does not manage. It tracks the MAC and subnet broadcast
 * address for Wake-on-LAN, keeps in LDAP what it learns, and pushes config changes to the agent.
 */
public class UnManagedMachineInformation extends MachineInformation {

   /** Attribute name for the machine's OS version */
   public static final String   ATTR_OS_VERSION                = "pae-OSVersion";      //$NON-NLS-1$

   /** Attribute name for VM state. */
   public static final String   ATTR_VM_STATE                  = "pae-VmState";             //$NON-NLS-1$

   /** Attribute name for MAC address. */
   private static final String  ATTR_MAC_ADDRESS               = "pae-MACAddress";             //$NON-NLS-1$

   /** Attribute name for the IP subnet broadcast address. */
   private static final String  ATTR_SUBNET_BROADCAST_ADDRESS = "pae-ipv4SubnetBroadcastAddress";       //$NON-NLS-1$

   /**
    * Attribute name for the server in desktop mode.
    */
   public static final String   ATTR_SERVER_IN_DESKTOP_MODE   = "pae-ServerInDesktopMode";    //$NON-NLS-1$

   /**
    * Attribute containing the terminal golden image public key.
    */
   public static final String   ATTR_GOLDEN_IMAGE_PUBLIC_KEY       = "pae-mVDIOfflineAuthKey";           //$NON-NLS-1$

   /**
    * Attribute containing the pairing helper public key. 
    */
   public static final String   ATTR_PAIRING_HELPER_PUBLIC_KEY    = "pae-mVDIOfflineDataKey";      //$NON-NLS-1$

   /**
    * Attribute containing the terminal golden image temporary public key.
    */
   public static final String   ATTR_GOLDEN_IMAGE_TEMP_PUBLIC_KEY = "pae-mVDIOfflineAuthTempKey";           //$NON-NLS-1$
   
   /** Attribute containing the golden image GUID. */
   public static final String   ATTR_GOLDEN_IMAGE_GUID             = "pae-mVDIOfflineGUID";                //$NON-NLS-1$

   /** Port number exposed for wake-on-lan capability */
   public static final int      WOL_PORT                       = 9;

   /** Machine name attribute for ldap update */
   public static final String   CN                             = "cn";

   /**
    * {@code true} if this machine has been identified as no longer being a member of the controlled
    * pool
    */

   private boolean  markedForRemovalFromPool          = false;

   /** Mark if should unregister the agent when the machine is deleted. **/
   private boolean  markedForUnregisterOnDelete       = true;

   /**
    * Timeout for waiting until vm is powered on
    */
   public final static long   POWERON_TIMEOUT                  = 300000L;
   /**
    * Milliseconds, passed to createSDMessageManager when asking the agent for its golden image
    * key.
    */
   public static final int      SEND_GOLDEN_IMAGE_KEY_TIMEOUT  = 5000;
   /**
    * Zero means no prefix has been received yet. A new prefix of zero never replaces it, so the
    * broadcast address is left alone.
    */
   private int                  prefixLength                   = 0;

   /** UnManaged default log appender */
   private static final Logger             log = Logger.getLogger(UnManagedMachineInformation.class);

   /** Known config parameters and their syntax */
   public enum ConfigurationParams {
         /** broker DNS list string */
         BROKERS(String.class, String::equalsIgnoreCase),
         /** disconnect-timeout in seconds */
         DISCONNECTTIMEOUT(String.class, String::equalsIgnoreCase),
         /** manual mode setting */
         MSMODE(String.class, String::equalsIgnoreCase),
         /** broker public base64 string */
         BROKERPUBLICKEY(String.class, String::equalsIgnoreCase),
         /** asynch session seconds */
         ASYNCSESSIONSECONDS(String.class, String::equalsIgnoreCase),
         /** dedicated pool */
         DEDICATEDPOOL(String.class, String::equalsIgnoreCase),
         /** vc-ops server url. */
         VCOPSSERVERURL(String.class, String::equalsIgnoreCase),
         /** Mirage server url. */
         MIRAGESERVERURL(String.class, String::equalsIgnoreCase),
         /** Maximum Sessions. */
         MAXSESSIONS(String.class, String::equalsIgnoreCase),
         /** Empty Session Timeout. */
         EMPTYSESSIONTIMEOUT(String.class, String::equalsIgnoreCase),
         /** Empty Session Log Off */
         EMPTYSESSIONLOGOFF(String.class, String::equalsIgnoreCase),
         /** PreLaunch Session Timeout */
         PRELAUNCHSESSIONTIMEOUT(String.class, String::equalsIgnoreCase),
         /** Identifier for AppRemotingEnabled */
         APPREMOTINGENABLED(String.class, String::equalsIgnoreCase),
         /** server dn - compared as DN */
         SERVERDN(String.class, Util::compareDn),
         /** pool dn - compared as DN */
         POOLDN(String.class, Util::compareDn),
         /** VM name - ignore case */
         VMNAME(String.class, String::equalsIgnoreCase);

      /**
       * Holds the typed equality test wrapped to accept Object, so every constant can be compared
       * through one signature.
       */
      private final BiPredicate<Object, Object> comparator;

      private <T> ConfigurationParams(Class<T> type, BiPredicate<T, T> eq) {
         // Two nulls are equal and a single null is not. A value of the wrong type is never equal.
         // Otherwise the per-parameter test runs, such as a case-blind match or a DN match.
         comparator = (o1, o2) -> {
            if (o1 == null || o2 == null) {
               return o1 == null && o2 == null;
            } else if (!type.isInstance(o1) || !type.isInstance(o2)) {
               return false;
            } else {
               T t1 = type.cast(o1);
               T t2 = type.cast(o2);
               return eq.test(t1, t2);
            }
         };
      }

      public boolean areEqual(Object v1, Object v2) {
         return comparator.test(v1, v2);
      }

      /**
       * Names come in declaration order and are used as the keys of agent config maps.
       */
      public static String[] getNames() {
         return Stream.of(values()).map(Enum::name).toArray(String[]::new);
      }
   }

   /**
    * The unmanaged names come first, then the common parameters shared with the base class.
    */
   private static final String[] unmanagedConfigurationParams = ArrayUtils.addAll(ConfigurationParams.getNames(), commonConfigurationParams);

   /** the terminal services enabled value from agent's stats hashmap */
   private boolean              isTSEnabled         = false;

   /**
    * {@code true} while the machine has not been verified as being an item requiring monitoring
    */

   private boolean                  isValidating = true;

   /** Fetched from ldap */
   private String osVersion             = null;

   /** Fetched from ldap */
   private String pmState           = null;

   /** MAC address of the machine */
   private String macAddressIPv4        = null;

   /** Computed from agent address and prefix */
   private String subnetBroadcastAddress = null;

   /** Fetched from ldap */
   private boolean serverInDesktopMode = false;

   /**
    * {@code true} if RDS Drain mode is enabled and no more sessions be allowed to logon.
    */
   private boolean rdsDrainModeEnabled = false;

   /** provided by agent stats */
   private int cpuCores = 0;

   /** provided by agent stats */
   private long ramBytes = 0;

   /**
    * Keeps track of what we last sent to the machines.
    * This is used to detect changes that we need to propagate.
    * We only propagate changes relevant for this machine.
    */
   private String appliedMirageServerURL = null;
   private String appliedVCOpsServerURL = null;

   /**
    * Pairing helper public key for communicating with helper.
    */
   private String pairingHelperPublicKey;
   
   /**
    * Golden image UUID assigned by Broker for which the public key required to validate the user tokens.
    */
   private String goldenImageUuid;

  /**
   * Sends a reconfigure message with an empty server DN to the agent.
   * 
   * @param serverDn - Server DN of the target machine.
   */
   public static void sendUnregisterMessage(String serverDn) {
      // A message manager bound to this server DN only.
      SDMessageManager msgmanager = new SDMessageManager(serverDn, 2000);
      HashMap<String, String> msgMap = new HashMap<String, String>();
      // An empty SERVERDN is the signal that tells the agent to drop its registration.
      msgMap.put(ConfigurationParams.SERVERDN.name(), "");
      msgmanager.sendMessage("Reconfigure", msgMap);
   }

	/**
	 * Constructor for UnManagedMachineInformation.
	 * 
	 * @param desktopTracker
	 *            the object that created the MachineInformation objects held here
	 * @param itemDn
	 *            The DN of the machine
	 */
	public UnManagedMachineInformation(DesktopTracker desktopTracker, String itemDn) {
		super(desktopTracker, itemDn);
	}

	@Override
	protected void onStartup(EventData eventData) {
		// The base class handles startup before this agent is marked enabled and its reported URLs
		// are recorded.
		super.onStartup(eventData);
		setAgentEnabled(true);
		updateAppliedServerUrls(eventData);

	}

	@Override
	protected void onReconfigureDone(EventData eventData) {
		super.onReconfigureDone(eventData);

		// Only consider the configuration dirty if it has things we care about.
		// Ldap update and session information
		// will set the configuration to dirty if required.
		if (needReconfiguration(eventData)) {
			if (log.isDebugEnabled()) {
				log.debug("RECONFIGUREDONE received with incorrect configuration, marked as out of sync for next loop: "
						+ getName());
			}
			// Left false so the next LDAP update sends another reconfigure.
			this.configInSync = false;
		} else {
			this.configInSync = true;
		}

		// save off the urls we received in the reconfiguredone event we just
		// received.
		updateAppliedServerUrls(eventData);
	}

	/**
	 * Update the saved urls. This is used to send updates.
	 * 
	 * @param eventData
	 */
	private void updateAppliedServerUrls(EventData eventData) {
		// The event must be a ConfigEventData, or this cast throws ClassCastException.
		ConfigEventData configData = (ConfigEventData) eventData;
		Map<String, String> agentCfg = configData.unmanagedConfig;

		// save off the vcops and mirage urls
		if (agentCfg.containsKey(ConfigurationParams.VCOPSSERVERURL.name())) {
			String vcOpsServerUrl = agentCfg.get(ConfigurationParams.VCOPSSERVERURL.name());
			if (StringUtils.isNotEmpty(vcOpsServerUrl)) {
				appliedVCOpsServerURL = vcOpsServerUrl;
			} else {
				appliedVCOpsServerURL = null;
			}
		}

		if (agentCfg.containsKey(ConfigurationParams.MIRAGESERVERURL.name())) {
			String mirageServerURL = agentCfg.get(ConfigurationParams.MIRAGESERVERURL.name());
			if (StringUtils.isNotEmpty(mirageServerURL)) {
				appliedMirageServerURL = agentCfg.get(ConfigurationParams.MIRAGESERVERURL.name());
			} else {
				appliedMirageServerURL = null;
			}
		}

	}

   @Override
   protected String getConfigurationValue(String configParam) {
      return getUnManagedConfigurationValue(configParam);
   }

   @Override
   protected Map<String, String> getAgentConfigs(EventData eventData) {
      ConfigEventData configData = (ConfigEventData) eventData;
      Map<String, String> agentCfg = configData.unmanagedConfig;
      // Common values overwrite unmanaged ones that share a key. The event's own unmanagedConfig
      // map is changed in place.
      agentCfg.putAll(configData.commonConfig);
      return agentCfg;
   }

   @Override
   protected String[] getConfigParams() {
            return unmanagedConfigurationParams;
   }

   /**
    * Given a string MAC address {@code macStr}, returns an array of 6 bytes holding the
    * corresponding values. Accepts MAC address in xx:xx:xx:xx:xx:xx format or xx-xx-xx-xx-xx-xx
    * format.
    *
    * @param macStr
    *           the MAC address
    * @return an array of 6 bytes holding the MAC address values
    * @throws IllegalArgumentException
    *            if an invalid MAC address is passed
    */
   private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
      byte[] bytes = new byte[6];
      // Splits on either ':' or '-', so a mix of the two is accepted as long as there are six
      // groups.
      String[] hex = macStr.split("(\\:|\\-)"); //$NON-NLS-1$
      if (hex.length != 6) {
         throw new IllegalArgumentException("Invalid MAC address."); //$NON-NLS-1$
      }
      try {
         for (int i = 0; i < 6; i++) {
            // The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as -1 (0xFF).
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
         }

         return bytes;
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("Invalid hex digit in MAC address."); //$NON-NLS-1$
      }
   }

   /**
    * Update the subnet broadcast address and the MAC address in ldap.
    *
    * @param macAddrNew
    * @param ipv4Addr
    */
   private void updateMacAndSubnetBroadcast(String macAddrNew, String ipv4Addr, int prefixLengthNew) {
      Map<String, Object> attrMap = new HashMap<>();

      // A null MAC keeps the stored one. The comparison ignores case, so "AA:BB…" and "aa:bb…"
      // count as unchanged and are not written.
      if (macAddrNew != null && !macAddrNew.equalsIgnoreCase(macAddressIPv4)) {
         macAddressIPv4 = macAddrNew;
         attrMap.put(ATTR_MAC_ADDRESS, this.macAddressIPv4);
      }

      AgentAddress ipAddress = getIpHostNumberCached();

      // The broadcast address is recomputed only when there is an address and a nonzero prefix,
      // and either the address differs from the cached host address or the prefix changed.
      if ((null != ipv4Addr)
            && (0 != prefixLengthNew)
            && (!ipv4Addr.equalsIgnoreCase(ipAddress.getIpv4Address()) || (prefixLengthNew != this.prefixLength))) {
         this.prefixLength = prefixLengthNew;
         String subnet = ipv4Addr + "/" + String.valueOf(prefixLength);
         SubnetUtils utils = new SubnetUtils(subnet);
         this.subnetBroadcastAddress = utils.getInfo().getBroadcastAddress();
         attrMap.put(ATTR_SUBNET_BROADCAST_ADDRESS, this.subnetBroadcastAddress);
      }

      // LDAP failures are only logged. The in-memory MAC and broadcast values stay updated even if
      // the write fails.
      try {
         updateMachineAttrInLdap(attrMap);
      } catch (Exception e) {
         log.warn("Unable to set mac-address/subnetBroadcastAddress for " + getName() + " to subnetBroadcastAddress " + this.subnetBroadcastAddress
               + " and mac-address " + this.macAddressIPv4 + " in ldap");
      }
   }

   @Override
   public void poolConfigChanged() {
      this.configInSync = false;
   }

   /**
    * Handles an LDAP update of this machine.
    *
    * @param pmEntry
    *           Updated PM information
    */
   @Override
   public boolean onLdapUpdate(Attributes pmEntry) {
      String myDn = getNormalizedItemDn();
      if (log.isTraceEnabled()) {
         log.trace("onLdapUpdate " + myDn);
      }

      // These are captured before processLdapUpdate so the checks below compare against what was
      // last sent to the agent.
      String oldVCOpsServerURL = this.appliedVCOpsServerURL;
      String oldMirageServerURL = this.appliedMirageServerURL;
      String oldMaximumSessions = getMaximumSessions();
      processLdapUpdate(pmEntry);

      // Each of these fields is overwritten from the entry itself. This includes the MAC and
      // broadcast values, which may have been set from agent stats.
      osVersion = Util.processStringAttr(pmEntry, myDn, ATTR_OS_VERSION, false);
      pmState = Util.processStringAttr(pmEntry, myDn, ATTR_VM_STATE, false);
      macAddressIPv4 = Util.processStringAttr(pmEntry, myDn, ATTR_MAC_ADDRESS, false);
      subnetBroadcastAddress = Util.processStringAttr(pmEntry, myDn, ATTR_SUBNET_BROADCAST_ADDRESS, false);
      serverInDesktopMode = Util.parseBooleanAttr(pmEntry, myDn, ATTR_SERVER_IN_DESKTOP_MODE, false);

      boolean needReconfig = false;

      // If either of these changed since the last reconfigure was sent, mark
      // this as dirty.
      if (!StringUtils.equals(oldVCOpsServerURL, getEffectiveVCOpsServerURL())
            || !StringUtils.equals(oldMirageServerURL, getEffectiveMirageServerURL())
            || !StringUtils.equals(oldMaximumSessions, getMaximumSessions())) {
         // The applied URLs move to the effective ones only when a change is seen. A change in
         // maximum sessions alone sets them too.
         needReconfig = true;
         this.appliedVCOpsServerURL = getEffectiveVCOpsServerURL();
         this.appliedMirageServerURL = getEffectiveMirageServerURL();
      }

      memberDnOf = Util.processMultiStringAttrNonNull(pmEntry, myDn, "pae-MemberDNOf", false);

      // Handle pool monitoring and pool move
      String newPoolDn = Util.normaliseDN(Util.processStringAttr(pmEntry, myDn, "pae-MemberDNOf", false));
      if (newPoolDn == null) {
         if (getServerPoolDn() != null) {
            // Losing the pool DN removes the machine from its pool and forces a reconfigure.
            removeFromPool();
            needReconfig = true;
         }
      } else if (!newPoolDn.equals(getServerPoolDn())) {
         // Change of monitored pool
         removeFromPool();
         setPoolInformation(getDesktopTracker().getPoolInformation(newPoolDn));
         // If the new pool is unknown, this returns early. Owner, alias and reconfigure handling
         // are skipped for this update.
         if (getPoolInformation() == null) {
            // Ignore the change for now
            return true;
         }

         needReconfig = true;
         // Joining a pool clears any earlier mark for removal before addToPool runs.
         setMarkedForRemovalFromPool(false);

         // send re-register information
         addToPool();
      }

      // Handle changes of the owner
      processOwnerSid(pmEntry);

      processMachineAlias(pmEntry);

      if (getPoolInformation() != null && getPoolInformation().isPoolConfigChanged()) {
         // monitored pool configuration changed
         needReconfig = true;
      }

      if (getDesktopTracker().isGlobalConfigChanged()) {
         // Global configuration changed
         needReconfig = true;
      }

      // A sync that failed earlier forces another attempt on every LDAP update until a reconfigure
      // completes.
      if (!this.configInSync) {
         needReconfig = true;
      }

      if (needReconfig) {
         // Stays false until RECONFIGUREDONE reports a matching config, so a skipped or failed
         // send is retried on a later update.
         this.configInSync = false;

         // A machine that looks offline gets no message but remains out of sync. Only the cluster
         // controller node sends the reconfigure.
         if (requireAliveForLdapReconfigure && !isAlive()) {
            if (log.isTraceEnabled()) {
               log.trace("Will not queue reconfigure message on ldap update, machine appears to be offline: " + getName());
            }
         } else if (taskController.isNodeClusterController()) {
            // Ignoring return value
            sendAsyncReconfig(false);
         }
      }

      return true;
   }

   /** Handle the deletion of the Unmanaged Machine */
   @Override
   protected void onDeleted() {
      // The base deletion runs first. The unregister reconfigure is then sent unless it was turned
      // off with setMarkedForUnregisterOnDelete(false).
      super.onDeleted();
      if (this.markedForUnregisterOnDelete) {
         sendAsyncReconfig(true);
      }
   }

   @Override
   public void setAlive(boolean isAlive) {
      // Any alive report, true or false, ends validation.
      this.isValidating = false;
      super.setAlive(isAlive);
   }

   /**
    * Handles agent heartbeat
    *
    * @param sessionInfo
    *           List of desired session information objects (currently unused)
    * @param statisticsInfo
    *           The additional information from the agent
    * @return the consistency result of the base class
    */
   @Override
   protected boolean onAlive(@SuppressWarnings("rawtypes") List sessionInfo, @SuppressWarnings("rawtypes") Map statisticsInfo) {
      boolean consistent = super.onAlive(sessionInfo, statisticsInfo);

      String tsEnabled = (String) statisticsInfo.get("TERMINALSERVICESENABLED");
      String cpu = (String) statisticsInfo.get("CPUCORES");
      String ram = (String) statisticsInfo.get("RAMBYTES");

      // Missing stats give false or 0. Boolean.valueOf is true only for "true", ignoring case.
      // Numbers that cannot be parsed fall back to 0.
      isTSEnabled = tsEnabled != null ? Boolean.valueOf(tsEnabled).booleanValue() : false;

      try {
         cpuCores = cpu != null ? Integer.valueOf(cpu).intValue() : 0;
      } catch (NumberFormatException e) {
         cpuCores = 0;
      }

      try {
         ramBytes = ram != null ? Long.valueOf(ram).longValue() : 0L;
      } catch (NumberFormatException e) {
         ramBytes = 0;
      }

      return consistent;
   }

   /**
    * Returns the state of the terminal services.
    *
    * @return {@code true} if terminal services are enabled, {@code false} otherwise
    */
   public boolean isTsEnabled() {
      return isTSEnabled;
   }
   /**
    * Returns the number of cpu cores of unmanaged machine.
    *
    * @return number of cpu cores if system
    */
   public int getCpuCores() {
      return cpuCores;
   }

   /**
    * Returns the amount of physical memory available on agent machine.
    *
    * @return {@code memsize } of agent ,{@code 0} if unknown
    */
   public long getRamBytes() {
      return ramBytes;
   }


   /**
    * Returns OS version
    * @return
    */
   public String getOsVersion() {
      return osVersion;
   }

   /**
    * Get the PM state
    */
   public String getPmState() {
      return pmState;
   }

   /**
    * get the Mac address
    */
   public String getMacAddressIPv4() {
      return macAddressIPv4;
   }

   /**
    * get the IP subnet address
    * @return
    */
   public String getSubnetBroadcastAddress() {
      return subnetBroadcastAddress;
   }

   /**
    * Returns server in desktop mode value
    * @return
    */
   public boolean isServerInDesktopMode() {
      return serverInDesktopMode;
   }

   /** {@code true} until the alive state has been set */
   public boolean isValidating() {
      return isValidating;
   }

   /** We refuse to give out one of these as a session candidate */
   @Override
   public boolean isDirtyForNewSessions() {
      return false;
   }

   /**
    * Setter for pool information. Updates logging as appropriate.
    *
    * @param pi
    *           New pool information.
    */
   @Override
   protected void setPoolInformation(PoolInformation pi) {
      if (log.isDebugEnabled() && (getPoolInformation() != pi)) {
         log.debug("Pool information changed for " + this + ": " + pi);
      }

      super.setPoolInformation(pi);
   }

   @Override
   protected boolean isReadyAndPoweredOn(boolean powerOn, TimingProfiler timings) {
      // Wake-on-LAN is tried only when the base check fails and the caller asked for a power-on.
      if (super.isReadyAndPoweredOn(powerOn, timings)) {
         return true;
      }

      if (!powerOn) {
         return false;
      }
      try (DatagramSocket socket = new DatagramSocket()) {
         // A null or malformed MAC throws here and falls to the catch below, so no packet is sent
         // and false is returned.
         byte[] macBytes = getMacBytes(macAddressIPv4);
         // This is the Wake-on-LAN magic packet: six 0xFF bytes, then the MAC repeated 16 times,
         // for 6 + 16 × 6 = 102 bytes.
         byte[] bytes = new byte[6 + 16 * macBytes.length];
         for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xff;
         }
         for (int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
         }

         // The packet goes to the subnet broadcast address, since a sleeping machine has no usable
         // unicast route.
         InetAddress address = InetAddress.getByName(this.subnetBroadcastAddress);
         DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, WOL_PORT);
         socket.send(packet);
         socket.close();
         log.debug("Wake-on-LAN packet sent to machine {}", getName());

         // Wait if VM needs powered on when powerOn flag true
         long timeout = POWERON_TIMEOUT;
         // Waits up to POWERON_TIMEOUT, which is 300000 ms or 5 minutes. Being awake is not
         // enough: the machine must also accept connections and be alive to count as ready.
         if (!powerOn || !this.waitForPowerOn(timeout)) {
            log.debug("Could not wake up PM {} within timeout", getName());
         } else if (isAcceptingConnections() && isAlive()) {
            // PM now powered on
            log.debug("wait over: PM {} is now awake", getName());
            return true;
         }
      } catch (Exception pe) {
         log.warn("Failed to send Wake-on-LAN packet for machine:{} exception: {}", getName(), pe);
      }

      return false;
   }

   @Override
   public boolean onSessionInformation(@SuppressWarnings("rawtypes") List sessionInfo, @SuppressWarnings("rawtypes") Map statisticsInfo) {

      if (null != statisticsInfo) {
         String macNew = (String) statisticsInfo.get("MACADDRESSIPV4");
         String prefixLenStr = (String) statisticsInfo.get("PREFIXLENGTHIPV4");
         // A missing or unparsable prefix stays 0. That leaves the broadcast address unchanged,
         // though the MAC can still be updated.
         int prefixLengthNew = 0;
         if (null != prefixLenStr) {
            try {
               prefixLengthNew = Integer.parseInt(prefixLenStr);
            } catch (NumberFormatException nfe) {
               log.error("Cannot convert prefix length to integer for machine " + getName());
            }
         }
         String dynamicAddress = (String) statisticsInfo.get("DYNAMICIPADDRESS");

         updateMacAndSubnetBroadcast(macNew, dynamicAddress, prefixLengthNew);
      }

      return super.onSessionInformation(sessionInfo, statisticsInfo);

   }

   @Override
	public void onEvent(EventData eventData) {

		// A null event skips the address update but is still passed to the base class. A non-null
		// event must carry a serverAddress.
		if (null != eventData) {
			AgentAddress serverAddress = eventData.serverAddress;
			updateMacAndSubnetBroadcast(eventData.macAddressIPv4, serverAddress.getIpv4Address(), eventData.prefixLength);
		}

		super.onEvent(eventData);
	}

   /**
    * @return true if this machine has been identified as no longer being a member of the controlled
    *         pool
    */
   public boolean isMarkedForRemovalFromPool() {
      return markedForRemovalFromPool;
   }

   /**
    * @param markedForRemovalFromPool
    *           the markedForRemovalFromPool to set
    */
   public void setMarkedForRemovalFromPool(boolean markedForRemovalFromPool) {
      this.markedForRemovalFromPool = markedForRemovalFromPool;
   }

   /**
    * An unmanaged machine is detected. Create an ldap entry for this.
    *
    * @param serverDnsName
    * @throws Exception
    */
   public synchronized void insertUnmanagedMachineIntoLdap(String serverDnsName, String osVersion, PoolInformation poolInfo) throws Exception {
      // Holds both this object's monitor and ldapWriteLock, so this insert cannot overlap other
      // LDAP writes guarded by that lock.
      synchronized (ldapWriteLock) {
         log.debug("::Publishing new unmanaged machine " + this.getNormalizedItemDn());

         DirContext context = null;
         try {

            Attributes attributes = new BasicAttributes();
            attributes.put(new BasicAttribute("objectClass", "pae-PM"));
            attributes.put(new BasicAttribute(CN, getCn()));
            attributes.put(new BasicAttribute("ipHostNumber", serverDnsName));
            attributes.put(new BasicAttribute("pae-thinproto", "DEFAULT_RDP"));
            attributes.put(new BasicAttribute("pae-disabled", "0"));
            attributes.put(new BasicAttribute("pae-DisplayName", serverDnsName));
            attributes.put(new BasicAttribute("description", serverDnsName));
            attributes.put(new BasicAttribute(ATTR_OS_VERSION, osVersion));

            context = ldap.getLdapContext();
            String itemRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
            // The entry must exist before pool membership is changed, because membership refers to
            // this item DN.
            DirContext newEntry = context.createSubcontext(itemRdn, attributes);
            newEntry.close();

            // Add the machine to the desired pool.
            if (poolInfo != null) {
               log.debug("Adding new VM to pool {}", poolInfo.getCn());
               poolInfo.modifyLdapMembership(getItemDn(), context);
            }

            // The machine is marked as present in LDAP only after the entry and any pool
            // membership were written.
            setLocalNotInLDAP(false);
            log.debug("Published new unmanaged machine {}", (poolInfo != null ? poolInfo.getVmFolder() : "") + getName());
         } catch (Exception e) {
            log.debug("Unable to add unmanaged machine", e);
            // The error is logged at debug level and rethrown. The context is still closed in
            // finally.
            throw e;
         } finally {
            Util.closeContext(context, false);
         }
      }
   }

   /** Requests the golden image public key from the agent when none is given. */
   @Override
   public boolean setAsGoldenImage(final PublicKey giPublicKey) {
      PublicKey publicKey = null;
      // Without a given key, the agent is asked to generate one. Its reply is keyed by this
      // machine's normalized DN.
      if (giPublicKey == null) {
         log.debug("Sending golden image request to agent {}", getCn());
         SDMessageManager sdManager = createSDMessageManager(SEND_GOLDEN_IMAGE_KEY_TIMEOUT);
         HashMap<String, String> config = new HashMap<String, String>();
         config.put(ConfigurationParams.BROKERS.name(), getBrokerList());
         HashMap<String, Object> results = sdManager.sendMessage("SetGoldenImage", config);
         String serverDn = getNormalizedItemDn();
         Object result = results.get(serverDn);
         // No reply for this DN, or a key that cannot be parsed, returns false without touching
         // the base state.
         if (result == null) {
            log.error("No public key in SetGoldenImage message");
            return false;
         }
         String goldenImagePublicKey = result.toString();
         try {
            publicKey = JMSMessageSecurity.stringToPublicKey(result.toString());
         } catch (MessageSecurityException e) {
            log.debug("Invalid Golden Image Public Key received from Agent", e);
            return false;
         }
         log.debug("Public key for dn={} is {}", serverDn, goldenImagePublicKey);
      } else {
         publicKey = giPublicKey;
      }
      return super.setAsGoldenImage(publicKey);
   }

   /** Update the Pairing Helper Public Key in ldap */
   public boolean updatePairingHelperKey(String phPublicKey) {
      DirContext context = null;
      // Any failure is logged and reported as false. The cached pairingHelperPublicKey field is
      // not changed here.
      try {
         Map<String, String> attrs = new HashMap<String, String>();
         attrs.put(ATTR_PAIRING_HELPER_PUBLIC_KEY, phPublicKey);
         context = ldap.getLdapContext();
         updateMachineAttrInLdap(attrs);
         log.debug("Updated Pairing Helper public key in LDAP for machine {}", getNormalizedItemDn());
      } catch (Exception ditex) {
         log.error("Exception while updating Pairing Helper public key in LDAP for machine {}", getNormalizedItemDn(), ditex);
         return false;
      } finally {
         Util.closeContext(context, false);
      }
      return true;
   }

   /**
    * @return the Golden Image UUID
    */
   public String getGoldenImageUuid() {
      // Computed on first use from the cn, then cached.
      if (goldenImageUuid != null) {
         return goldenImageUuid;
      }
      this.goldenImageUuid = getCn();
      return this.goldenImageUuid;
   }

   /**
    * @return the Pairing Helper public key
    */
   public String getPairingHelperPublicKey() {
      // Only a non-null key is cached. A null read from LDAP is tried again on the next call.
      if (pairingHelperPublicKey != null) {
         return pairingHelperPublicKey;
      }
      log.debug("Reading LDAP for Pairing Helper public key with identity {}", getIdentity());
      this.pairingHelperPublicKey = getPublicKey(ATTR_PAIRING_HELPER_PUBLIC_KEY);
      return this.pairingHelperPublicKey;
   }

   /**
    * @return the markedForUnregisterOnDelete
    */
   public boolean isMarkedForUnregisterOnDelete() {
      return markedForUnregisterOnDelete;
   }

   /**
    * @param markedForUnregisterOnDelete the markedForUnregisterOnDelete to set
    */
   public void setMarkedForUnregisterOnDelete(boolean markedForUnregisterOnDelete) {
      this.markedForUnregisterOnDelete = markedForUnregisterOnDelete;
   }

}
