package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.ComputePolicy;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Driver for one VC entry in LDAP; the fields below hold defaults until a read of that entry
 * applies other values.
 */
public class VirtualCenterDriver extends Driver {

	static Logger log = Logger.getLogger(VirtualCenterDriver.class);

	// Override default update timings
	private long logoffNotificationPollDelay = 30000;
	private long timeToDoOneRefresh = 120000; // Refresh every 2 minutes
	private long timeToDoOneResync  = 240000; // Re-synchronize every 4 minutes
	private long timeToDoOneRebalance = 360000; // Rebalance every 6 minutes

	private boolean guestOsShutdownUseTools = false;
	private long guestOsShutdownToolsTimeout = 60000; // 1min
	private long guestOsShutdownAgentTimeout = 120000; // 2min

	private String vcUsername;
	private String vcPassword;
	private String vcUrl;
	// SVI specific parameters
	private String sviUrl;
	private String sviUserName;
	private String sviPassword;

	// Operation limits
	protected int vmNgvcProvisionLimit = 20;
	protected int vmLcProvisionLimit = 8;
	protected int vmAllRefitLimit = 12;
	protected int vmWarningThenRefitLimit = 6;
	private int vmDigestLimit = 50;
	private int vmSpaceReclamationLimit = 12;
	/**
	 * Starts equal to the inherited power limit and is reset to it whenever pae-VCDeleteDampFactor
	 * changes that limit.
	 */
	protected int vmPriorityPowerOpLimit = vmPowerLimit;
	// Used to inhibit error messages being output every ldap polling interval
	private boolean errorOnVmProvisionLimit = false;
	private boolean errorOnVmPowerLimit = false;
	private boolean errorOnVmOperationTimeout = false;
	private boolean errorOnVmAllRefitLimit = false;

	private boolean cbrcEnable = false;
	private boolean disableSvgaConfig = false;
	private boolean disablePageShareConfig = false;
	private Boolean maxPerfForSingleGpuProfile = null; // tri-state, if not null then use this
	private Set<ComputePolicy> computePolicies = ComputePolicy.getComputePolicies(null);
	private String computePoliciesStr = null;
	private boolean failReplicaOnCbrcMonf = false;
	private boolean enableGraphicsMemoryConfig = false;

	// Space reclamation configuration
	private boolean seSparseReclamationEnable = false;

	private BigInteger featureSetVal = Feature.getDefaultFeatureSet();
	private String featureSetValStr = featureSetVal.toString();

	// Set while the VC is in maintenance mode
	private boolean parentsDisabled = false;
	private boolean instantCloneDebugEnabled = false;
	private int unprimeImageTimeout = NgvcHelper.DEF_UNPRIMING_TIMEOUT_MINS;

	private boolean cleanupParentVmsOp = false;
	private ProvisioningLimitsSpec provLimitsSpec = getDefaultLimitsSpec();
	private String provLimitsStr = null;
	private double icDelProvRatio = 0.5;
	private int icSysprepCustomizingLimit = 0;
	// VM Archival
	private List<String> archivalDatastores = null;
	private int vmArchivingLimit = 5;
	private boolean errorOnVmArchivingLimit = false;

	// Reads the VC entry from LDAP and applies its settings, limits and timeouts, logging each change.
	private void readLdapParametersAndEntries() {

		Attributes vcEntry = null;
		DirContext context = null;
		try {

			// Read in the entry from LDAP
			context = ldap.getLdapContext();
			String vcRdn = Util.dnToRdn(dn, ldap.getBaseDN());
			vcEntry = context.getAttributes(vcRdn);

			vcUsername = Util.processStringAttr(vcEntry, dn, "pae-VCUserName", true);
			vcPassword = Util.processStringAttr(vcEntry, dn, "pae-VCUserPassword", true);
			vcUrl      = Util.processStringAttr(vcEntry, dn, "pae-VCURL", true);

			Attribute attr;
			attr = vcEntry.get("pae-Disabled");
			if (attr != null) {
				String newDisabled = attr.get().toString().trim();
				if (newDisabled.equals("1") || newDisabled.equalsIgnoreCase("true")){
					// Mark as cancelled, since this entry is disabled
					this.cancelled = true;
					// Returning here skips every setting below, so a disabled entry keeps its
					// earlier values; the context is still closed in finally.
					return;
				}
			}

			// For SVI
			sviUrl = Util.processStringAttr(vcEntry, dn, "pae-SVIURL", false);
			sviUserName = Util.processStringAttr(vcEntry, dn, "pae-SVIUserName", false);
			sviPassword = Util.processStringAttr(vcEntry, dn, "pae-SVIUserPassword", false);

			// read Stateless specific attributes
			cbrcEnable = Util.parseBooleanAttr(vcEntry, dn, "pae-CBRCEnable", false, false);
			seSparseReclamationEnable = Util.parseBooleanAttr(vcEntry, dn, "pae-SeSparseReclamationEnable", false, false);

			attr = vcEntry.get("pae-VCOperationTimeout");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				// A non-numeric value throws here and lands in the generic catch, so every setting
				// after this one is left unread for this pass.
				final int newCount = Integer.parseInt(newCountS);
				// Comparing with the current value first means an unchanged value neither logs nor
				// touches the error flag; the flag lets an invalid value log once rather than on
				// every poll.
				if (newCount != operationTimeout) {
					if (newCount < 0) {
						// Warn but don't overwrite the timeout
						if (!errorOnVmOperationTimeout) {
							log.error("VirtualCenterDriver::" + dn + "::vmOperationTimeout value of "
									  + newCount + " is invalid");
						}
						errorOnVmOperationTimeout = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vmOperationTimeout is now " + newCount);
						operationTimeout = newCount;
						errorOnVmOperationTimeout = false;
					}
				}
			}

			// Read limit values from LDAP and apply
			attr = vcEntry.get("pae-VCCreateRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmProvisionLimit) {
					if (newCount < 0 || newCount > 1024) {
						if (!errorOnVmProvisionLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vcProvisionLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmProvisionLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vcProvisionLimit is now " + newCount);
						vmProvisionLimit = newCount;
						errorOnVmProvisionLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-NgvcCreationRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				int newCount = Integer.parseInt(newCountS);
				if (newCount != vmNgvcProvisionLimit) {
					if (newCount < 0 || newCount > 1024) {
						// This shares its error flag with pae-VCCreateRampFactor, so a valid value
						// here clears a pending error from that attribute and lets it log again on
						// the next poll.
						if (!errorOnVmProvisionLimit) {
							log.error("VirtualCenterDriver::" + dn + "::ngvcProvisionLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmProvisionLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::ngvcProvisionLimit is now " + newCount);
						vmNgvcProvisionLimit = newCount;
						// Written only when the ngvc value itself changes, so a spec rebuilt later
						// from vc-provLimits is not given this value again.
						provLimitsSpec.maxVCProvLimit = newCount;
						errorOnVmProvisionLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-VCAllRefitRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);

				if (newCount != vmAllRefitLimit) {
					// Accepted range is 5 to 1024 inclusive.
					if (newCount < 5 || newCount > 1024) {
						if (!errorOnVmAllRefitLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vmAllRefitLimit value of "
									  + newCount + " is invalid (valid range is 6 to 50)");
						}
						errorOnVmAllRefitLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vmAllRefitLimit is now " + newCount);
						vmAllRefitLimit = newCount;
						// Integer division: a refit limit of 13 gives a warning limit of 6, and 5
						// gives 2.
						vmWarningThenRefitLimit = newCount / 2;
						log.debug("VirtualCenterDriver::" + dn + "::vmWarningThenRefitLimit is now "
								  + vmWarningThenRefitLimit);
						errorOnVmAllRefitLimit = false;
					}
				}
			}

			// Read the older setting name first, falling back to the newer one
			attr = vcEntry.get("pae-SVICreateRampFactor");
			if (attr == null) attr = vcEntry.get("pae-SVICreationRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmLcProvisionLimit) {
					// Out-of-range values leave the limit unchanged and set no error flag.
					if (newCount < 0 || newCount > 1024) {
						// Invalid values are ignored without reporting an error
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::SviProvisionLimit is now " + newCount);
						vmLcProvisionLimit = newCount;
					}
				}
			}

			attr = vcEntry.get("pae-VCDeleteDampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmPowerLimit) {
					if (newCount < 0 || newCount > 1024) {
						if (!errorOnVmPowerLimit) {
							log.error("VirtualCenterDriver::" + dn + "::vcPowerLimit value of "
									  + newCount + " is invalid");
						}
						errorOnVmPowerLimit = true;
					} else {
						log.debug("VirtualCenterDriver::" + dn + "::vcPowerLimit is now " + newCount);
						vmPowerLimit = newCount;
						vmPriorityPowerOpLimit = vmPowerLimit;
						errorOnVmPowerLimit = false;
					}
				}
			}

			attr = vcEntry.get("pae-CBRCOperationsLimit");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				// Parse errors are caught here, so only this setting is skipped and the rest of
				// the entry is still read; with no flag, an invalid value logs on every poll.
				try {
					final int newCount = Integer.parseInt(newCountS);
					if (newCount != vmDigestLimit) {
						if (newCount < 0 || newCount > 1024) {
							log.error("VirtualCenterDriver::" + dn + "::vmDigestLimit value of "
									  + newCount + " is invalid");
						} else {
							log.debug("VirtualCenterDriver::" + dn + "::vmDigestLimit is now " + newCount);
							vmDigestLimit = newCount;
						}
					}
				} catch (NumberFormatException ne) {
					log.error("Invalid number for pae-CBRCOperationsLimit on " + dn + ": " + newCountS);
				}
			}

			attr = vcEntry.get("pae-SeSparseOperationsLimit");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				try {
					final int newCount = Integer.parseInt(newCountS);
					if (newCount != vmSpaceReclamationLimit) {
						if (newCount < 0 || newCount > 1024) {
							log.error("VirtualCenterDriver::" + dn + "::vmSpaceReclamationLimit value of "
									  + newCount + " is invalid");
						} else {
							log.debug("VirtualCenterDriver::" + dn + "::vmSpaceReclamationLimit is now "
									  + newCount);
							vmSpaceReclamationLimit = newCount;
						}
					}
				} catch (NumberFormatException ne) {
					log.error("Invalid number for pae-SeSparseOperationsLimit on " + dn + ": " + newCountS);
				}
			}

			// Clean up parent VMs when the VC enters maintenance mode
			final boolean newParentsDisabled = Util.parseBooleanAttr(vcEntry, dn, "pae-MaintenanceMode", false, false);
			// The cleanup is flagged only on entering maintenance mode; leaving it does not clear
			// a pending cleanup.
			if (newParentsDisabled != parentsDisabled) {
				if (newParentsDisabled) {
					// flag the cleanup to run later
					cleanupParentVmsOp = true;
				}
				parentsDisabled = newParentsDisabled;
				log.debug("VirtualCenterDriver:: {} ::parentsDisabled is now {}", dn, parentsDisabled);
			}

			instantCloneDebugEnabled = Util.parseBooleanAttr(vcEntry, dn, "pae-InstantCloneDebugEnabled", false);

			// Other optional name/value pairs
			final Map<String,String> nvp = Util.processNameValuePairsAttr(vcEntry, dn, "pae-NameValuePair", false);

			boolean useTools = false;
			String useToolsRaw = nvp.get("guestOsShutdownUseTools");
			if (useToolsRaw != null) {
				useToolsRaw = useToolsRaw.trim();
				// Only "1" or "true" in any case enable it; any other value or a missing key sets
				// it back to false.
				useTools = "1".equals(useToolsRaw) || "true".equalsIgnoreCase(useToolsRaw);
			}
			if (guestOsShutdownUseTools != useTools) {
				guestOsShutdownUseTools = useTools;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownUseTools is now " + guestOsShutdownUseTools);
			}
			long toolsTimeout = getLongValue(nvp.get("guestOsShutdownToolsTimeoutSec"),
											 "guestOsShutdownToolsTimeoutSec",
											 -1);
			// The setting is in seconds and the field in milliseconds: 90 becomes 90000. A
			// negative or missing value restores the 60000 ms default, and 0 gives 0 ms.
			if (toolsTimeout >= 0) {
				toolsTimeout *= 1000;
			} else {
				toolsTimeout = 60000L;
			}
			if (guestOsShutdownToolsTimeout != toolsTimeout) {
				guestOsShutdownToolsTimeout = toolsTimeout;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownToolsTimeout is now " + guestOsShutdownToolsTimeout);
			}
			long agentTimeout = getLongValue(nvp.get("guestOsShutdownAgentTimeoutSec"),
											 "guestOsShutdownAgentTimeoutSec",
											 -1);
			// Same conversion as above: 45 becomes 45000, and a negative or missing value restores
			// 120000 ms.
			if (agentTimeout >= 0) {
				agentTimeout *= 1000;
			} else {
				agentTimeout = 120000L;
			}
			if (guestOsShutdownAgentTimeout != agentTimeout) {
				guestOsShutdownAgentTimeout = agentTimeout;
				log.debug("VirtualCenterDriver::" + dn
						  + "::guestOsShutdownAgentTimeout is now " + guestOsShutdownAgentTimeout);
			}

			final boolean tmpDisableSvgaConfig = Util.getBoolNVP(nvp, "cs-disablesvgaconfig", false);
			if (disableSvgaConfig != tmpDisableSvgaConfig) {
				disableSvgaConfig = tmpDisableSvgaConfig;
				log.debug("VirtualCenterDriver::" + dn + "::disableSvgaConfig is now " + disableSvgaConfig);
			}

			final boolean tmpDisablePageShareConfig = Util.getBoolNVP(nvp, "cs-disablepageshareconfig", false);
			if (disablePageShareConfig != tmpDisablePageShareConfig) {
				disablePageShareConfig = tmpDisablePageShareConfig;
				log.debug("VirtualCenterDriver::" + dn + "::disablePageShareConfig is now " + disablePageShareConfig);
			}

			final boolean tmpEnableGraphicsMemoryConfig = Util.getBoolNVP(nvp, "cs-enablegraphicsmemoryconfig", false);
			if (enableGraphicsMemoryConfig != tmpEnableGraphicsMemoryConfig) {
				enableGraphicsMemoryConfig = tmpEnableGraphicsMemoryConfig;
				log.debug("VirtualCenterDriver::" + dn + "::enableGraphicsMemoryConfig is now " + enableGraphicsMemoryConfig);
			}

			long _logoffNotificationPollDelay = 30000;
			// Unlike the ...Sec keys, these vc- timings are taken as given, in milliseconds, with
			// no multiplication.
			_logoffNotificationPollDelay = getLongValue(nvp.get("vc-logoffnotificationpolldelay"),
					"Logoff Notification poll time", 30000L);
			if(_logoffNotificationPollDelay != logoffNotificationPollDelay){
				logoffNotificationPollDelay = _logoffNotificationPollDelay;
				log.info("VirtualCenterDriver::" + dn + "::logoff notification poll delay is now " + logoffNotificationPollDelay);
			}

			long _timeToDoOneRefresh = 120000; // Refresh every 2 minutes
			_timeToDoOneRefresh = getLongValue(nvp.get("vc-timetodoonerefresh"),
					"Time to do one refresh", 120000L);
			if(_timeToDoOneRefresh != timeToDoOneRefresh){
				timeToDoOneRefresh = _timeToDoOneRefresh;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one refresh is now " + timeToDoOneRefresh);
			}

			long _timeToDoOneResync  = 240000; // Re-synchronize every 4 minutes
			_timeToDoOneResync = getLongValue(nvp.get("vc-timetodooneresync"),
					"Time to do one resync", 240000L);
			if(_timeToDoOneResync != timeToDoOneResync){
				timeToDoOneResync = _timeToDoOneResync;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one resync is now " + timeToDoOneResync);
			}

			long _timeToDoOneRebalance = 360000; // Rebalance every 6 minutes
			_timeToDoOneRebalance = getLongValue(nvp.get("vc-timetodoonerebalance"),
					 "Time to do one rebalance", 360000L);
			if(_timeToDoOneRebalance != timeToDoOneRebalance){
				timeToDoOneRebalance = _timeToDoOneRebalance;
				log.info("VirtualCenterDriver::" + dn + "::Time to do one rebalance is now " + timeToDoOneRebalance);
			}

			final Boolean tmpMaxPerfForSingleGpuProfile = Util.getBooleanNVP(nvp, "vc-maxperfsinglegpuprofile", null);
			if (maxPerfForSingleGpuProfile != tmpMaxPerfForSingleGpuProfile) {
				maxPerfForSingleGpuProfile = tmpMaxPerfForSingleGpuProfile;
				log.debug("VirtualCenterDriver::" + dn
						  + "::maxPerfForSingleGpuProfile is now " + maxPerfForSingleGpuProfile);
			}

			final boolean tmpFailReplicaOnCbrcMonf = Util.getBoolNVP(nvp, "vc-failreplicaoncbrcmonf", false);
			if (failReplicaOnCbrcMonf != tmpFailReplicaOnCbrcMonf) {
				failReplicaOnCbrcMonf = tmpFailReplicaOnCbrcMonf;
				log.debug("VirtualCenterDriver::" + dn
						  + "::failReplicaOnCbrcMonf is now " + failReplicaOnCbrcMonf);
			}

			final String tmpComputePoliciesStr = Util.getStringNVP(nvp, "vc-computePolicies", null);
			// Objects.equals lets an absent key (null) compare equal to an earlier absent key, so
			// the policies are rebuilt only on a real change.
			if (!Objects.equals(tmpComputePoliciesStr, computePoliciesStr)) {
				computePoliciesStr = tmpComputePoliciesStr;
				computePolicies = ComputePolicy.getComputePolicies(tmpComputePoliciesStr);
				// invalidate the connection spec so that it gets rebuilt
				provLimitsSpec.vcConnectionSpec = null;
				log.info("VirtualCenterDriver::" + dn
						 + "::computePolicies is now " + computePolicies);
			}

			final String tmpProvLimitsStr = Util.getStringNVP(nvp, "vc-provLimits", null);
			// The whole spec is replaced, not merged, so any field set on the old spec is dropped.
			if (!Objects.equals(tmpProvLimitsStr, provLimitsStr)) {
				provLimitsStr = tmpProvLimitsStr;
				provLimitsSpec = constructNewProvLimitsSpec(tmpProvLimitsStr);
				log.info("VirtualCenterDriver::" + dn
						 + "::provLimitsSpec is now " + provLimitsSpec);
			}

			// VM Archival
			List<String> tmpArchivalDatastores = Util.processMultiStringAttr(vcEntry, dn, "pae-ArchivalDatastores", false);
			// Null-safe comparison: a missing attribute and an earlier missing attribute count as
			// unchanged.
			if (!Objects.equals(tmpArchivalDatastores, archivalDatastores)) {
				archivalDatastores = tmpArchivalDatastores;
				log.info("VirtualCenterDriver::" + dn + "::archivalDatastores is now " + archivalDatastores);
			}

			attr = vcEntry.get("pae-VCArchivalRampFactor");
			if (attr != null) {
				String newCountS = attr.get().toString().trim();
				final int newCount = Integer.parseInt(newCountS);
				if (newCount != vmArchivingLimit) {
					// The upper bound is the refit limit read earlier in this same pass, so that
					// block must stay before this one; with a refit limit of 12, accepted values
					// are 1 to 12.
					if (newCount < 1 || newCount > vmAllRefitLimit) {
						if (!errorOnVmArchivingLimit) {
							log.error("VirtualCenterDriver:: {}::vmArchivingLimit value of {} is invalid. Valid values are [0-{}]",
									dn, newCount, vmAllRefitLimit);
						}
						errorOnVmArchivingLimit = true;
					} else {
						log.debug("VirtualCenterDriver::{}::vmArchivingLimit value of {} is valid",
								dn, newCount);
						vmArchivingLimit = newCount;
						errorOnVmArchivingLimit = false;
					}
				}
			}

			final double tmpICDelProvRatio = Util.getDoubleNVP(nvp, "vc-ICDelProvRatio", 0.5);
			if (tmpICDelProvRatio != icDelProvRatio) {
				// Only values in (0, 1] are taken; others are dropped without a log and checked
				// again on the next poll.
				if (tmpICDelProvRatio> 0 && tmpICDelProvRatio <= 1) {
					icDelProvRatio = tmpICDelProvRatio;
					log.debug("VirtualCenterDriver::" + dn
							+ "::ICDelProvRatio is now " + icDelProvRatio);
				}
			}

			// Feature set for the deployment type, sent as a bit mask
			String deploymentType = Util.processStringAttr(vcEntry, dn, "pae-DeploymentType", true);
			final String tmpFeatureSetValStr = GetPoolManager().getFeatureSetStr(deploymentType);
			// A null or empty string keeps the previous feature set. Strings are compared, so the
			// BigInteger is built only on a change; a non-decimal string throws into the generic
			// catch.
			if (StringUtils.isNotEmpty(tmpFeatureSetValStr) && !tmpFeatureSetValStr.equals(featureSetValStr)) {
				featureSetValStr = tmpFeatureSetValStr;
				featureSetVal = new BigInteger(tmpFeatureSetValStr);
				log.info("featureSetVal for " + dn + " is now " + featureSetVal
							+ " and deploymentType is " + deploymentType);
			}


			// Default value is 0; non-positive values are ignored.
			final int tmpCustomizingLimit = Util.getIntNVP(nvp, "vc-ICSysprepCustomizingLimit", 0);
			if (tmpCustomizingLimit != icSysprepCustomizingLimit) {
				// Once set to a positive value, the limit cannot be set back to 0 from config.
				if(tmpCustomizingLimit > 0) {
					icSysprepCustomizingLimit = tmpCustomizingLimit;
					log.debug("VirtualCenterDriver::" + dn
							+ "::ICSysprepCustomizingLimit is now " + icSysprepCustomizingLimit);
				}
			}

			final boolean tmpPersistPCIPassThruParams = Util.getBoolNVP(nvp, "vc-persistPCIPassThruParams", false);
			if (tmpPersistPCIPassThruParams) {
				log.warn("VirtualCenterDriver {} has unsupported config vc-persistPCIPassThruParams", dn);
			}

			// Applied on every pass without a change log.
			this.unprimeImageTimeout = Util.parseIntAttr(vcEntry, "pae-UnpublishImageTimeoutMins",
					NgvcHelper.DEF_UNPRIMING_TIMEOUT_MINS);

			processVsanSpecLdapUpdates(vcEntry, dn);

		} catch (NameNotFoundException nnfe) {
			// Entry has been deleted from LDAP, so we can stop monitoring it
			if (log.isDebugEnabled()) {
				log.debug("VC entry is no longer in LDAP: " + dn);
			}
			// Cancelling stops monitoring of a VC whose entry is gone.
			this.cancelled = true;
			return;
		} catch (NamingException ne) {
			// Other read errors keep the values applied so far in this pass and try again on the
			// next poll.
			log.error(ne.getMessage(), ne);
			return;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		} finally {
			// Runs on every exit, including the early returns for a disabled or deleted entry.
			Util.closeContext(context, false);
		}
	}
}
