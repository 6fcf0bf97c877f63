package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatService;
import org.apache.commons.lang3.StringUtils;

public class PoolInformation extends InformationBase {

	private static final Logger log = Logger.getLogger(PoolInformation.class);

	private static final EventLogger events = new EventLogger();
	private static final LdapContextManager ldap = LdapContextManager.getInstance();

	private final Map<String,VmInformation> memberVms = Collections.synchronizedMap(new HashMap<String,VmInformation>());
	/**
	 * VMs are ordered by name and then by item DN, so two VMs compare equal only when their DNs
	 * match. A VM's name and DN must stay unchanged while it is in this set, or remove() will not
	 * find it.
	 */
	private final Set<VmInformation> sortedVms = Collections.synchronizedSortedSet(new TreeSet<VmInformation>(new VMInfoComparator()));
	private final Map<String,MachineInformation> memberMachines = Collections.synchronizedMap(new HashMap<String,MachineInformation>());
	private final Map<String,MachineInformation> sidMachineMap = Collections.synchronizedMap(new HashMap<String,MachineInformation>());

	private boolean consistent = false;

	private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;

	private DesktopPool.Image currentImage = new DesktopPool.Image();

	private String vmFolder = null;

	private boolean provisioningEnabled = true;
	private boolean provisioningSuspendedOnError = true;

	private boolean markedForDelete = false;

	/**
	 * Un-map the specified user SID to the specified machine.
	 *
	 * @param theMachine The machine to un-map.
	 * @param userSid The sid to un-map.
	 */
	protected void unSetMachineForUser(MachineInformation theMachine, String userSid) {
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on unset VM for user - " + getItemDn());
			return;
		}

		try {
			if (log.isDebugEnabled()) {log.debug("unSetMachineForUser before, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
			// A SID hit removes only that mapping and returns without checking theMachine. The
			// machine lookup below runs only when the SID is null or not mapped.
			if (userSid != null && sidMachineMap.containsKey(userSid)) {
				sidMachineMap.remove(userSid);
				if (log.isDebugEnabled()) {log.debug("unSetMachineForUser after SID check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
				return;
			}
			if (theMachine != null && sidMachineMap.containsValue(theMachine)) {
				Iterator<Map.Entry<String, MachineInformation>> iter = sidMachineMap.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<String, MachineInformation> theEntry = iter.next();
					// Identity is tested before equals(), and only the first matching entry is
					// removed, even if the machine is mapped under several SIDs.
					if (theEntry.getValue() == theMachine || theEntry.getValue().equals(theMachine)) {
						iter.remove();
						break;
					}
				}
			}
			if (log.isDebugEnabled()) {log.debug("unSetMachineForUser after Machine check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
		} finally {
			releaseWriteLock();
		}
	}



	/**
	 * Un-map the specified user SIDs to the specified machine.
	 *
	 * @param theMachine The machine to un-map.
	 * @param userSids The SIDs to un-map.
	 */
	protected void unSetMachineForUsers(MachineInformation theMachine, Set<String> userSids) {
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on unset VM for users - " + getItemDn());
			return;
		}

		try {
			// A null set changes nothing. Unlike unSetMachineForUser there is no fallback search
			// by machine, so theMachine is used only for logging.
			if (userSids != null) {
				for (String userSid : userSids) {
					if (sidMachineMap.containsKey(userSid)) {
						sidMachineMap.remove(userSid);
						if (log.isDebugEnabled()) {log.debug("unSetMachineForUsers after SID check, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));}
					} 
				}
			}
		} finally {
			releaseWriteLock();
		}
	}


	/**
	 * Propagate the machine info we have to the appropriate driver hierarchy, in order
	 * to have it dealt with.
	 *
	 * @param machineInfo
	 */
	public void propagate(MachineInformation machineInfo) {
		// While the service is paused, no machine events are forwarded.
		if(TomcatService.isPaused) {
			return;
		}
		//Get the managing driver or controller
		PoolManager poolManager = PoolManager.GetPoolManager();
		Driver driver = poolManager.getDriver(this.getControllerDN());
		GenericController controller = poolManager.getGenericController(this.getControllerDN());

		if (driver != null || controller != null) {
			DesktopTracker tracker = getDesktopTracker();

			if (tracker != null) {
				// A driver takes precedence over a generic controller. Only the node that manages
				// it forwards the event; other nodes drop it.
				if (driver != null && tracker.isManagingThisDriver(driver)) {
					//If we should be handling, then forward on
					log.trace("This node is managing this driver, propagating: {}", new Object[]{driver.getControllerId()});
					driver.onMachineEvent(machineInfo, this);
				}
				else if (controller != null && tracker.isManagingThisController(controller)) {
					//If we should be handling, then forward on
					log.trace("This node is managing this driver, propagating: {}", new Object[]{controller.getProviderConfig().getId()});
					controller.onMachineEvent(machineInfo, this);
				} else {
					log.trace("This node is not managing this driver, not propagating for pool: {}", new Object[]{getName()});
				}
			} else {
				log.debug("Desktop Tracker is not available for this pool: {}. Skipping propagate.", new Object[]{getName()});
			}
		}
	}

	/**
	 * VMs with a blank name sort before all named VMs. Ties on name, including two blank names,
	 * fall back to the item DN, so VMs with the same name are not collapsed into one entry.
	 */
	private class VMInfoComparator implements Comparator<VmInformation> {
		@Override
		public int compare(VmInformation o1, VmInformation o2) {
			if (StringUtils.isBlank(o1.getName()) && StringUtils.isBlank(o2.getName())) {
				return o1.getItemDn().compareTo(o2.getItemDn());
			} else if (StringUtils.isBlank(o1.getName())) {
				return -1;
			} else if (StringUtils.isBlank(o2.getName())) {
				return 1;
			}

			int result = o1.getName().compareTo(o2.getName());
			if (result == 0) {
				return o1.getItemDn().compareTo(o2.getItemDn());
			}

			return result;
		}
	}

	public List<SecurityPrincipal> getEntitledUsers() {
		List<SecurityPrincipal> users = new ArrayList<>();

		String poolName = getName();
		VDIContext defaultCtx = null;
		Desktop desktop = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, poolName);

			// With no desktop entry or no user DNs the result is an empty list, never null.
			if (desktop == null) {
				return users;
			}

			List<String> userSidDNs = desktop.getUserSidDNs();
			if (userSidDNs == null) {
				return users;
			}

			for (String userSidDN : userSidDNs) {
				String userSid = AdamUserManager.getInstance().getCN(VDIContextFactory.defaultVDIContext(), userSidDN);
				SecurityPrincipal user = AdamUserManager.getInstance().getUpdatedSecurityPrincipal(userSid,
						VDIContextFactory.defaultVDIContext());
				// Groups are skipped, so only individual users are returned.
				if (user.isGroup()) {
					log.warn("User groups not supported for pool {}. Ignoring {}", new Object[]{poolName, user.getCn()});
				} else {
					users.add(user);
				}
			}
		} catch (Exception e) {
			log.error("Failed to read Adam Desktop properties for pool {}", new Object[]{poolName, e});
		}

		log.debug("Found {} users entitled to pool {}", new Object[]{Integer.valueOf(users.size()), getName()});
		return users;
	}

	/**
	 * Remove the specified VM information from the active record, until it
	 * gets cleaned from LDAP
	 *
	 * @param theVm
	 */
	public void removeVm(VmInformation theVm) {
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool removeVm - " + getItemDn());
			return;
		}
		VDIContext defaultCtx = null;
		try {
			if (memberVms.containsValue(theVm)) {
				// Owners are unmapped before the VM loses its pool reference.
				// unSetMachineForUser(s) take the write lock again while this method already holds
				// it.
				if (isAllowMultipleAssignments()) {
					unSetMachineForUsers(theVm, theVm.getOwnerSids());
				} else {
					unSetMachineForUser(theVm, theVm.getOwnerSid());
				}
				theVm.setPoolInformation(null);
				memberVms.remove(theVm.getItemDn());
				boolean removeFlag = false;
				removeFlag = sortedVms.remove(theVm);
				if (log.isDebugEnabled()) {
					log.debug("vmName= " + (theVm != null ? theVm.getFormattedIpHostNumber() : "") + " removeFlag= " + String.valueOf(removeFlag));
				}

				onMembershipChange(theVm, false);
			}

			String cn = this.getName();

			// The pool cleanup below runs only once the last VM is gone. It also runs when theVm
			// was not a member, as long as the pool has no VMs left.
			if(!memberVms.isEmpty())
				return;

			Desktop desktop = null;
			try {
				defaultCtx = VDIContextFactory.defaultVDIContext();
				if (!isAutomatedFarm()) {
					desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
				}
			} catch (Exception e) {
				log.error("Fail to check desktop by pool name: " + cn, e);
				return;
			}
			// This local value shadows the field of the same name. Without a desktop entry, a
			// non-farm pool gets 1, while an automated farm gets 2 only when flagged and 0
			// otherwise.
			int markedForDelete = 0;
			if (desktop == null) {
				if (isAutomatedFarm()) {
					if (this.getMarkedForDelete()) {
						markedForDelete = 2;
					}
				} else {
					markedForDelete = 1;
				}
			} else {
				// 0 = no deletion, 1 = delete the LDAP entries, 2 = also delete the VM folder in VC
				markedForDelete = desktop.getMarkedForDelete();
			}

			if (log.isTraceEnabled()) {
				log.trace("vmName= " + (theVm != null ? theVm.getFormattedIpHostNumber() : "") + " markedForDelete" + String.valueOf(markedForDelete));
			}

			// Pools provisioned by NGVC or CPE that still have a parent image state keep their
			// LDAP entries.
			if (poolType.isNgvcOrCpeProvisioned() && currentImage.getParentImageState() != null) {
				return;
			}

			if (markedForDelete != 0) {
				// A failure to destroy the VC folder is only logged and does not stop the LDAP
				// deletion that follows.
				if (markedForDelete == 2 && vmFolder != null) {
					try {
						ServiceConnection25 serviceConnection = PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getVmVCDN()).getServiceConnection();
						ManagedObjectReference mref = serviceConnection.findManagedObject(vmFolder);
						if (mref != null) {
							ManagedObjectReference task = serviceConnection.destroy_Task(mref);
							serviceConnection.waitForTask(task);
						} else {
							log.info("The VM folder " + vmFolder + " is not found");
						}
					} catch (Exception e) {
						log.info("The VM folder " + vmFolder + " is not removed from VC", e);
					}
				}
				try {
					AdamPoolManager.getInstance().delete(defaultCtx, cn);
					log.trace("AdamPoolManager entry delete by cn call success");
				} catch (ADAMServerException e) {
					log.error("Fail to remove pool entry: " + cn + " from LDAP", e);
				}

				if (desktop != null) {
					try {
						AdamDesktopManager.getInstance().delete(defaultCtx, desktop.getId());
					} catch (ADAMServerException e) {
						log.error("Fail to remove desktop entry: " + desktop.getId() + " from LDAP", e);
					}
				}
			}
		} finally {
			releaseWriteLock();
			// The context is released after the lock, and this also covers the early returns
			// above.
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
	}


	/**
	 * Remove the specified PM information from the active record, until it
	 * gets cleaned from LDAP
	 *
	 * @param theMachine
	 */
	protected void removeMachine(MachineInformation theMachine) {
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool removeMachine - " + getItemDn());
			return;
		}
		try {
			if (memberMachines.containsValue(theMachine)) {
				if (log.isDebugEnabled()) {log.debug("Removing member from " + this + ": " + theMachine);}
				if (isAllowMultipleAssignments()) {
					unSetMachineForUsers(theMachine, theMachine.getOwnerSids());
				} else {
					unSetMachineForUser(theMachine, theMachine.getOwnerSid());
				}
				theMachine.setPoolInformation(null);
				memberMachines.remove(theMachine.getItemDn()); 
				onMembershipChange(theMachine, false);
			}

			//Sometimes we just need to clear this data
			if (memberVms.containsKey(theMachine.getItemDn())) {
				memberVms.remove(theMachine.getItemDn());
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Handle a clone error, by disabling this desktop's provisioning and then
	 * notifying the event queue
	 *
	 * @param error
	 * @param message
	 */
	public void onCloneError(Throwable error, String message) {
		// This check comes before the one-time guard, so orphan cleanup errors never disable
		// provisioning, even on repeated errors.
		if (isCpeProvisioned() && CommonConfigCache.getInstance().isOrphanReplacementEnabled()
			&& message != null && OrphanReplacementHelper.hasOrphanCleanupError(message)) {
			log.error("Pool {}: keeping provisioning enabled for orphan-replacement mode; VM requires manual orphan VM cleanup on the capacity provider: {}",
				new Object[]{getName(), message});
			return;
		}

		//only report on events one time
		if (!provisioningSuspendedOnError || !provisioningEnabled) {
			return;
		}
		if (message == null) {
			// A null message falls back to the error's message. Both may be null, and the orphan
			// check below then receives null.
			message = error != null ? error.getMessage() : message;
		}
		if (isCpeProvisioned() && OrphanReplacementHelper.shouldKeepProvisioningEnabled(message)) {
			log.error("Pool {}: preserving provisioning for orphan replacement; manual orphan VM cleanup on the capacity provider is required: {}",
				new Object[]{getName(), message});
			return;
		}
		DirContext context = null;
		try {
			context = ldap.getLdapContext();

			String itemRdn = Util.dnToRdn(this.getItemDn(), ldap.getBaseDN());

			ModificationItem m1 =
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvEnabled", "0"));
			ModificationItem m2 =
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvError", message));
			// The error time is stored in whole seconds, for example 1700000000999 ms becomes
			// "1700000000".
			ModificationItem m3 = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute("pae-VmProvErrorTime", "" + (System.currentTimeMillis() / 1000)));

			context.modifyAttributes(itemRdn, new ModificationItem[]{m1, m2, m3});

			// The flag is cleared only after the LDAP write succeeds. If that write fails, the
			// next clone error tries again and the event is not sent.
			provisioningEnabled = false;

			log
				.error("Pool control for desktop " + getName() + " is disabling provisioning due to a clone error - "
					+ (error != null ? error.getMessage() : message));
			log.debug("Exception for clone error:", error);

			Event ev = events.create(EventType.BROKER_PROVISIONING_DISABLED);
			ev.put(EventAttribute.PROP_POOL_ID, this.getName());
			events.send(ev);
		} catch (Exception e) {
			log.error("Unable to update pool in LDAP", e);
		} finally {
			Util.closeContext(context, true);
		}
	}


	/**
	 * Event handler for termination of this pool.  Removes all known
	 * PMs and VMs.
	 */
	protected void onDeleted() {
		//now that we can't do anything anymore, clean out all of our entries
		Set<VmInformation> remainingVMs = new HashSet<VmInformation>(memberVms.values());
		// Both loops run over copies, so the member maps are not iterated while the callbacks run.
		Set<MachineInformation> remainingPMs = new HashSet<MachineInformation>(memberMachines.values());

		for (VmInformation vmInfo : remainingVMs) {
			vmInfo.onDeleted();
		}

		for (MachineInformation pm : remainingPMs) {
			pm.removeFromPool();
		}

		//and remove ourselves from the desktop tracker
		getDesktopTracker().removePool(this);
		setDesktopTracker(null);
	}
	/**
	 * Set the consistency of this application's state. This will reflect
	 * whether this node should allow any modifications of the data underneath.
	 *
	 * @param consistent The consistent state of the data.
	 */
	protected void setConsistent(boolean consistent) {
		// If the lock cannot be taken, the pool is marked inconsistent whatever value was
		// requested.
		if (!lockForWrite()) {
			log.fatal("Unable to acquire write lock on pool setConsistent - " + getItemDn());
			this.consistent = false;
			return;
		}
		try {
			this.consistent = consistent;
		} finally {
			releaseWriteLock();
		}
	}
	/**
	 * Returns whether this picture of this pool is up to date or not, i.e. is it consistent
	 * with internal and external state expectations?
	 *
	 * @return Up to date result.
	 */
	public boolean isConsistent() {
		// This is read without the lock, so a caller may see a value that is about to change.
		return consistent;
	}

	/**
	 * Test if this particular driver is the one managing this pool.
	 *
	 * @param driver
	 * @return true if the driver id matches this pool's controller DN
	 */
	public boolean isManagedBy(Driver driver) {
		// The driver id is compared with the controller DN, ignoring case.
		if (driver.getDriverId().equalsIgnoreCase(this.getControllerDN())) {
			return true;
		}
		return false;
	}

	public boolean isManagedBy(GenericController controller) {
		if (controller.getProviderConfig().getDn().equalsIgnoreCase(this.getControllerDN())) {
			return true;
		}
		return false;
	}
}
