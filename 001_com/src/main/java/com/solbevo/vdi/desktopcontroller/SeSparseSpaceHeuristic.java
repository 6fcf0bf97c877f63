/*
 * Estimates how much disk space a VM with SeSparse disks could give back, and keeps the per-VM
 * baselines that the estimate is measured from. getSpaceOpportunityHeuristic compares live guest
 * and hypervisor usage with the baselines on VmInformation and returns hypervisor growth minus
 * guest growth. isSpaceReclamationNeeded then checks that figure against the pool threshold.
 * initSeSparseHeuristicInfo stores zero baselines, which the next heuristic call replaces with
 * live readings, and updateSeSparseHeuristicInfo stores live baselines together with a new status.
 * The nested wrapper reads the scan interval and the per-VC enable flag from LDAP, falling back to
 * defaults.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.SeSparseUtils;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class SeSparseSpaceHeuristic {

	private static final Logger log = Logger.getLogger(SeSparseSpaceHeuristic.class);
	
	static final String COMMON_CONFIG_DN = "CN=Common,OU=Global,OU=Properties";

	static final String LDAP_KEY_SCAN_INTERVAL = "pae-SeSparseScanInterval";
	static final String LDAP_KEY_RECLAMATION_ENABLE = "pae-SeSparseReclamationEnable";

	/**
	 * Thin LDAP reader for SeSparse settings; each call borrows a context from the
	 * LdapContextManager singleton and closes it in a finally block, so no context is held between
	 * calls.
	 */
	public static class SeSparseLDAPWrapper {
		private final LdapContextManager lcm;

		public SeSparseLDAPWrapper() {
			lcm = LdapContextManager.getInstance();
		}

		/**
		 * Maps naming failures to ADAMServerException: 2110 for a missing object, which
		 * isVCSESparseReclamationEnable turns back into NameNotFoundException, and 2105 for any
		 * other naming error. NameNotFoundException is a subclass of NamingException, so its catch
		 * has to come first.
		 */
		protected Attributes getAttributes(final String name, final String[] attrIds) throws ADAMServerException {
			DirContext ctx = null;
			try {
				ctx = lcm.getLdapContext();
				return ctx.getAttributes(name, attrIds);
			} catch (NameNotFoundException e) {
				/*
				 * The object does not exist in LDAP
				 */
				log.debug("Retrieve LDAP object failed: ", e);
				throw new ADAMServerException(2110, e.getMessage(), e);
			} catch (NamingException e) {
				log.debug("Retrieve LDAP object attribute failed: ", e);
				throw new ADAMServerException(2105, e.getMessage(), e);
			} finally {
				Util.closeContext(ctx, false);
			}
		}

		/**
		 * Returns defaultValue when the object or attribute is missing, its value is null, LDAP
		 * fails, or the text is not an integer; for example, a stored "abc" yields defaultValue.
		 * Zero or negative numbers are returned as they are.
		 */
		public int getSpaceReclamationRefreshPeriod(int defaultValue) {
			int refreshPeriod = defaultValue;
			try {
				final String[] attrIds = { LDAP_KEY_SCAN_INTERVAL };
				final Attributes attrs = getAttributes(COMMON_CONFIG_DN, attrIds);
				if (attrs != null) {
					final Attribute attribute = attrs.get(LDAP_KEY_SCAN_INTERVAL);
					if (attribute != null) {
						final Object obj = attribute.get();
						if (obj != null) {
							try {
								refreshPeriod = Integer.parseInt(obj.toString());
							} catch (NumberFormatException e) {

							}
						}
					}
				}
			} catch (ADAMServerException | NamingException e) {

			}
			return refreshPeriod;
		}

		/**
		 * The full vcDn is first converted to a name relative to the base DN. A missing VC object
		 * is rethrown as NameNotFoundException, while any other LDAP failure is swallowed and
		 * defaultValue is returned.
		 */
		public boolean isVCSESparseReclamationEnable(String vcDn, boolean defaultValue) throws NameNotFoundException {
			final String vcRdn = Util.dnToRdn(vcDn, lcm.getBaseDN());
			boolean seSparseReclamationEnable = defaultValue;
			try {
				final String[] attrIds = { LDAP_KEY_RECLAMATION_ENABLE };
				final Attributes attrs = getAttributes(vcRdn, attrIds);
				if (attrs != null) {
					seSparseReclamationEnable = Util.parseBooleanAttr(attrs, vcRdn, LDAP_KEY_RECLAMATION_ENABLE,
							seSparseReclamationEnable);
				}
			} catch (ADAMServerException e) {
				if (e.getErrorCode() == 2110) {
					throw new NameNotFoundException("vcDn: " + vcDn + " is not found");
				}
			}
			return seSparseReclamationEnable;
		}

		public int getSpaceReclamationInterval(int defaultValue) {
			return defaultValue;
		}
	}

	private SeSparseSpaceHeuristic() {

	}

	/**
	 * A zero reading from either source counts as a failed query and throws. Example: guest
	 * baseline 40 and current 45 give guestDelta 5; hypervisor baseline 50 and current 58 give
	 * hypervisorDelta 8, so 3 is returned. The result is negative when the guest grew more than
	 * the hypervisor.
	 */
	public static long getSpaceOpportunityHeuristic(final VmInformation vmInfo, final VmController25 vmController25,
			final ServiceConnection25 serviceConnection, final boolean refreshVMStorage) throws VmException25 {
		final long currGuestDiskUsage = vmController25.getVmGuestDiskSpaceUtilization();
		if (currGuestDiskUsage == 0L) {
			throw new VmException25("Failed to query guest disk utilization");
		}
		// Must run before the hypervisor read below, so that read sees refreshed storage info.
		if (refreshVMStorage) {
			serviceConnection.refreshVMStorageInfo(vmController25.getReference());
		}
		final long currHypervisorDiskUsage = vmController25.getVmHypervisorDiskSpaceUtilization(null, null, true);
		if (currHypervisorDiskUsage == 0L) {
			log.debug("vm: " + vmInfo.getMoid() + " failed to get hypervisor usage");
			throw new VmException25("Failed to query vm hypervisor disk utilization");
		}
		boolean isUpdateHypervisorDiskUsage = false;
		boolean isUpdateGuestDiskUsage = false;
		long baselineGuestDiskUsage = vmInfo.getBaselineGuestDiskUsage();
		long guestDelta = currGuestDiskUsage - baselineGuestDiskUsage;
		/*
		 * If guestDelta is negative it means that the guest utilization went down since
		 * the last snapshot we took.
		 */
		if (guestDelta < 0 || baselineGuestDiskUsage == 0L) {
			// A zero baseline means none is recorded yet, which is how initSeSparseHeuristicInfo
			// leaves it. Both cases rebase to the current reading with delta 0. Example: baseline
			// 40 and current 35 give baseline 35 and guestDelta 0, so the whole hypervisorDelta
			// counts as reclaimable.
			isUpdateGuestDiskUsage = true;
			if (log.isDebugEnabled()) {
				log.debug("vm: " + vmInfo.getMoid() + " needs guest baseline update." + "Current:"
						+ currGuestDiskUsage);
			}
			baselineGuestDiskUsage = currGuestDiskUsage;
			guestDelta = 0;
		}
		long baselineHypervisorDiskUsage = vmInfo.getBaselineHypervisorDiskUsage();
		long hypervisorDelta = currHypervisorDiskUsage - baselineHypervisorDiskUsage;
		if (hypervisorDelta < 0 || baselineHypervisorDiskUsage == 0L) {
			// Same rule for the hypervisor side; after a rebase here the result is 0 minus
			// guestDelta, so it is never positive.
			isUpdateHypervisorDiskUsage = true;
			if (log.isDebugEnabled()) {
				log.debug("vm: " + vmInfo.getMoid() + " needs hypervisor baseline update." + "Baseline:"
						+ baselineHypervisorDiskUsage + " Current:" + currHypervisorDiskUsage);
			}
			baselineHypervisorDiskUsage = currHypervisorDiskUsage;
			hypervisorDelta = 0;
		}
		if (isUpdateHypervisorDiskUsage || isUpdateGuestDiskUsage) {
			// Only rebased baselines carry values; the other arguments go as null, and LDAP is
			// written only when at least one baseline changed.
			vmInfo.updateSeSparseInfoInLdap(null, null,
					isUpdateHypervisorDiskUsage ? Long.valueOf(baselineHypervisorDiskUsage) : null,
					isUpdateGuestDiskUsage ? Long.valueOf(baselineGuestDiskUsage) : null);
		}
		final long spaceToReclaim = hypervisorDelta - guestDelta;

		if (log.isDebugEnabled()) {
			log.debug("Space reclamation heuristics on VM:" + vmInfo.getMoid()
					+ ":hypervisor space utilization -> curr:" + currHypervisorDiskUsage + " baseline:"
					+ baselineHypervisorDiskUsage + " delta:" + hypervisorDelta);
			log.debug("Space reclamation heuristics on VM:" + vmInfo.getMoid() + ":guest space utilization -> curr:"
					+ currGuestDiskUsage + " baseline:" + baselineGuestDiskUsage + " delta:" + guestDelta);
			log.debug("VM:" + vmInfo.getMoid() + " Space available to reclaim:" + spaceToReclaim);
		}

		return spaceToReclaim;
	}

	/**
	 * A threshold of zero or less disables reclamation for the pool. Example: with threshold 2048,
	 * 3000 available gives true and 2000 gives false; with threshold 0, any amount gives false.
	 */
	public static boolean isSpaceReclamationNeeded(final VmInformation vmInfo, final VmController25 vmController25,
			final long spaceAvailableToReclaim) {
		final PoolInformation poolInfo = vmInfo.getPoolInformation();
		final long threshold = poolInfo.getSeSparseThreshold();
		boolean spaceReclamationNeeded = false;
		if (threshold > 0L && spaceAvailableToReclaim >= threshold) {
			spaceReclamationNeeded = true;
			if (log.isDebugEnabled()) {
				log.debug("vm:" + vmInfo.getMoid() + " needs space reclamation." + "Pool threshold:" + threshold
						+ " .Space reclaimable:" + spaceAvailableToReclaim);
			}
		}
		return spaceReclamationNeeded;
	}

	/**
	 * Marks a VM that has SeSparse disks as CURRENT and stores zero baselines, so the next
	 * heuristic call rebases both sides to live readings. It returns quietly for a null VM, a
	 * missing VC driver or connection, or a VM without SeSparse disks, and a VmException25 is only
	 * logged.
	 */
	public static void initSeSparseHeuristicInfo(final VmInformation vmInfo) {
		if (vmInfo == null) {
			return;
		}
		final VirtualCenterDriver vcDriver = PoolManager.GetPoolManager()
				.GetVirtualCenterDriver(vmInfo.getPoolInformation().getVmVCDN());
		if (vcDriver == null) {
			return;
		}
		final ServiceConnection25 serviceConnection = vcDriver.getServiceConnection();
		if (serviceConnection == null) {
			return;
		}
		try {
			final VmController25 vmController25 = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(),
					serviceConnection);
			if (!SeSparseUtils.vmHasSeSparseDisks(vmController25)) {
				return;
			}
			vmInfo.updateSeSparseInfoInLdap(
					VmInformation.SeSparseReclamationStatus.CURRENT, null, 0L,
					0L);
			if (log.isDebugEnabled()) {
				log.debug("Initialize Space heuristic for VM:" + vmInfo.getMoid());
			}
		} catch (VmException25 e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to initialize space heuristic info for vm:" + vmInfo.getMoid() + ":" + e);
			}
		}
	}

	/**
	 * Unlike initSeSparseHeuristicInfo, this stores live readings as the new baselines and throws
	 * on failure; VMs without SeSparse disks are skipped.
	 */
	public static void updateSeSparseHeuristicInfo(final VmInformation vmInfo,
			final VmInformation.SeSparseReclamationStatus newStatus, final Long reclaimedAmount,
			final Long adjustBaselineAmount)
			throws VmException25 {

		final VirtualCenterDriver vcDriver = PoolManager.GetPoolManager()
				.GetVirtualCenterDriver(vmInfo.getPoolInformation().getVmVCDN());
		if (vcDriver == null) {
			throw new VmException25("No virtual center driver for vm: " + vmInfo.getMoid());
		}
		final ServiceConnection25 serviceConnection = vcDriver.getServiceConnection();
		
		final VmController25 vmController25 = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(),
				serviceConnection);
		if (!SeSparseUtils.vmHasSeSparseDisks(vmController25)) {
			return;
		}
		final long guestDiskUsage = vmController25.getVmGuestDiskSpaceUtilization();
		if (guestDiskUsage == 0L) {
			throw new VmException25("Failed to query guest disk utilization");
		}
		
		serviceConnection.refreshVMStorageInfo(vmController25.getReference());

		long hypervisorDiskUsage = vmController25.getVmHypervisorDiskSpaceUtilization(null, null, true);
		if (hypervisorDiskUsage == 0L) {
			throw new VmException25("Failed to query vm hypervisor disk utilization");
		}
		
		// Lowers the stored hypervisor baseline. Example: usage 60 with adjustment 5 stores 55, so
		// a later heuristic call at usage 60 sees hypervisorDelta 5.
		if (adjustBaselineAmount != null) {
			hypervisorDiskUsage -= adjustBaselineAmount;
			log.debug("Hypervisor disk usage for VM: " + vmInfo.getMoid() + " adjusted by " + adjustBaselineAmount + " to " + hypervisorDiskUsage);
		}
		
		vmInfo.updateSeSparseInfoInLdap(newStatus, reclaimedAmount, hypervisorDiskUsage, guestDiskUsage);

		if (log.isDebugEnabled()) {
			log.debug("Update Space heuristic for VM:" + vmInfo.getMoid() + ":reclamation status:" + newStatus
					+ " reclaimed amount:" + reclaimedAmount + " hypervisor disk usage:" + hypervisorDiskUsage
					+ " guest disk usage:" + guestDiskUsage);
		}
	}

}
