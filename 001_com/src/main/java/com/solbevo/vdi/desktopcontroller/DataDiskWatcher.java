package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmDiskException25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.FileFaultFaultMsg;
import com.solbevo.vim25hic.InvalidDatastoreFaultMsg;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Every two minutes, finds data disks marked DELETING in ADAM, deletes their backing files through
 * vCenter and records the outcome in ADAM.
 */
public class DataDiskWatcher extends Thread {

	protected static final Logger log = Logger.getLogger(DataDiskWatcher.class);

	private static final LdapContextManager ldap = LdapContextManager.getInstance();
	private static final PoolManager poolManager = PoolManager.GetPoolManager();

	static private final String[] uddAttributesRequired = { "distinguishedName", "pae-DataDiskType", "pae-DataDiskDatastorePath", "pae-DataDiskDataCenter", "pae-VCDN" };
	private final SearchControls controls = new SearchControls();

	/**
	 * The constructor first sets instance to the new watcher. This initializer then replaces it
	 * with the wrapping Thread named "DataDiskWatcher", which is the one started, interrupted and
	 * joined.
	 */
	private static Thread instance = new Thread(new DataDiskWatcher(), "DataDiskWatcher");

	// set this to true when it's time for the thread to shutdown
	private static volatile boolean cancelled = true;

	// this is the thread function, which loops through all the UDDs scheduled
	// for deletion, once every two minutes.  handles exceptions
	// and shutdown requests gracefully.

	/** {@inheritDoc} */
	@Override
	public void run() {
		while (!cancelled) {
			deleteAllMarkedUdds();
			try {
				// 2 * 60 * 1000 = 120000 ms. An interrupt from stopDataDiskWatcher ends the sleep
				// early, and the loop condition then sees cancelled.
				Thread.sleep(2 * 60 * 1000);// Sleep 2 minutes.
			} catch (Exception e) {
				/* Do nothing */ }
		}
	}

	// A user calls this function to start this thread for the first time.
	// it should never be called a second time

	public static void startDataDiskWatcher() {
		cancelled = false;
		instance.start();
	}

	// Private constructor

	private DataDiskWatcher() {
		controls.setReturningAttributes(uddAttributesRequired);
		// Only direct children of the search base are returned, each carrying just the attributes
		// listed above.
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

		instance = this;
	}

	// Delete the VM disk backing file from the VM datastore.
	private void deleteVirtualDiskFromVc(ServiceConnection25 vcConn, ManagedObjectReference dcRef, String diskPath) throws VmException25 {
		try {
			ManagedObjectReference taskRef = vcConn.deleteVirtualDisk_Task(diskPath, dcRef);
			Object result = vcConn.waitForTask(taskRef);
			log.debug("Deleting disk finished with result: {}", result);
		} catch (FileFaultFaultMsg | InvalidDatastoreFaultMsg | RuntimeFaultFaultMsg e) {
			throw new VmDiskException25(e.getLocalizedMessage());
		}

	}

	// delete the underlying data disk and always update the ADAM

	private void deleteUdd(String diskDc, String diskPath, String diskDn, String vcDn) {
		// The vCenter outcome is recorded so ADAM is updated whether the delete worked or not.
		Exception problem = null;

		// Get Driver for corresponding virtual center. If none, or not managed by us, do nothing.
		VirtualCenterDriver driver = poolManager.GetVirtualCenterDriver(vcDn);
		// Disks on a vCenter this server does not manage keep their DELETING entry, so every pass
		// finds them again.
		if (driver == null || !DesktopTracker.getInstance().isManagingThisDriver(driver)) {
			return;
		}

		// Try to delete the disk from VCenter
		try {
			ServiceConnection25 vcConn = driver.getServiceConnection25();
			ManagedObjectReference dcRef = vcConn.findManagedObject(diskDc); // Get datacenter object
			// When the datacenter is not found, no delete is issued and problem stays null, so the
			// ADAM entry is still removed.
			if (dcRef != null) {
				// Delete the disk from the vm storage
				log.debug("Calling delete task for disk at: {}", diskPath);
				deleteVirtualDiskFromVc(vcConn, dcRef, diskPath);
			}
		} catch (Exception e) {
			problem = e; // record the exception
		}

		VDIContext ctx = null;

		try {
			ctx = VDIContextFactory.defaultVDIContext();

			// Set in adam according to success or failure of the actual delete
			if (problem == null) {
				AdamDataDiskManager.getInstance().deleteByDN(ctx, diskDn);
			} else {
				log.error("Failed to delete disk {} : {}", diskDn, problem.getMessage());

				// On failure the disk is set to UNATTACHED with the error text. It no longer
				// matches the DELETING filter and is not retried.
				DataDisk disk = AdamDataDiskManager.getInstance().getByDN(ctx, diskDn);
				disk.setDiskError("Failed to delete disk: " + problem.getMessage());
				disk.setDiskType(DataDisk.DataDiskType.UNATTACHED);
				AdamDataDiskManager.getInstance().update(ctx, disk);
			}
		} catch (Exception e) {
			log.error("Failed to update the ADAM after deleted the data disk {} : {}", diskDn, e.getMessage());
		} finally {
			VDIContext.release(ctx);
			ctx = null;
		}
	}

	// this is the main workhorse function for this thread.  Run throught the list
	// of UDDs in ADAM.  If any have type DELETING, then try to
	// delete them
	private void deleteAllMarkedUdds() {
		NamingEnumeration<SearchResult> resultSet = null;
		DirContext context = null;
		String deletingMark = DataDisk.DataDiskType.DELETING.toString();
		try {
			context = ldap.getLdapContext();

			resultSet = context.search("ou=Data Disks", // base directory
					"(pae-DataDiskType=" + deletingMark + ")", // filter
					controls); // search controls
		} catch (Exception e) {
			return;
		} finally {
			Util.closeContext(context, false);
		}
		if (resultSet == null) {
			return;
		}
		try {
		while (resultSet.hasMoreElements()) {
			// Checked per entry so shutdown need not wait for the whole result list.
			if (cancelled) {
				return;
			}
			try {
				SearchResult result = resultSet.next();
				Attributes entry = result.getAttributes();
				String diskDn = Util.processStringAttr(entry, null, "distinguishedName", true);
				String diskType = Util.processStringAttr(entry, null, "pae-DataDiskType", true);
				String diskPath = Util.processStringAttr(entry, null, "pae-DataDiskDatastorePath", true);
				String diskDc = Util.processStringAttr(entry, null, "pae-DataDiskDataCenter", true);
				String vcDn = Util.processStringAttr(entry, null, "pae-VCDN", true);

				// Re-checks the type in case the directory returned a non-matching entry.
				if (!StringUtils.equals(diskType, deletingMark)) {
					continue; // shouldn't happen, paranoia
				}

				deleteUdd(diskDc, diskPath, diskDn, vcDn);
			} // Skip invalid records.
			catch (Exception e) { }
		}
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) { }
		}
	}

	// Function used to kill the thread when a client is completely shutting down
	public static void stopDataDiskWatcher() {
		cancelled = true;
		instance.interrupt();
	}

	// waits for the thread to finish, should be called from main/shutdown
	// after calling stopDataDiskWatcher()
	public static void Wait() {
		// join is retried after an interrupt until cancelled is set; once set, returns without
		// waiting for the thread to end.
		while (true) {
			try {
				instance.join();
			} catch (InterruptedException E) {
				if (cancelled) {
					break;
				}
				continue;
			}
			break;
		}
	}
}
