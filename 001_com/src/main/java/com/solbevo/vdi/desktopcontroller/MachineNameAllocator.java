/*
 * Chooses names for new machines in a pool, in the form prefix-NNNN. It takes the pool's current
 * machine names under a read lock and finds the highest numeric suffix. When name reuse is allowed
 * and gaps exist, it first hands out free lower indexes whose VM path is neither pending nor
 * recorded in LDAP. The remaining names come from indexes above the highest, capped by the pool's
 * maximum count. The name set and highest index live in fields shared with the helper methods, so
 * they reflect the latest allocateMachineName call.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class MachineNameAllocator {
	static final Logger log = Logger.getLogger(MachineNameAllocator.class);

	static final char MACHINE_INDEX_SEPARATOR_CH = '-';
	static final int MACHINE_INDEX_START = 1;

	final Driver driver;
	final PoolInformation poolInfo;
	int maxMachineIndex;
	Set<String> machines;

	public MachineNameAllocator(Driver driver, PoolInformation poolInfo) {
		this.driver = driver;
		this.poolInfo = poolInfo;
	}

	/**
	 * Indexes below 10000 are zero-padded to four digits: ("web", 7) gives "web-0007", while 12345
	 * gives "web-12345".
	 */
	private static String generateMachineName(String prefix, int index) {
		if (index < 10000) {
			return String.format("%s%c%04d", prefix, MACHINE_INDEX_SEPARATOR_CH, index);
		}

		return String.format("%s%c%d", prefix, MACHINE_INDEX_SEPARATOR_CH, index);
	}

	private int findMaxMachineIndex() {
		int curMaxIndex = 0;

		for (String machineName : machines) {
			// The index is whatever follows the last '-', so a prefix that itself contains dashes
			// is still handled.
			int lastIndex = machineName.lastIndexOf(MACHINE_INDEX_SEPARATOR_CH);
			if (lastIndex == -1) {
				log.warn("Ignoring invalid machine name {}", machineName);
				continue;
			}

			String strIndex = machineName.substring(lastIndex + 1);
			log.trace("Found machine {} with index {}", machineName, strIndex);
			// A non-numeric suffix makes parseInt throw, and the exception propagates out of
			// allocateMachineName.
			int curIndex = Integer.parseInt(strIndex);
			curMaxIndex = Math.max(curMaxIndex, curIndex);

			log.trace("Pool {}, maxIndex {}, curIndex {}", poolInfo.getName(), curMaxIndex, curIndex);
		}

		log.debug("Pool {} has maxIndex {}", poolInfo.getName(), curMaxIndex);
		return curMaxIndex;
	}

	public List<String> allocateMachineName(String machineNamePrefix, String machinePathPrefix, int machineCount)
			throws Exception {
		List<String> machineNames = new ArrayList<String>(machineCount);

		// Fetch current machines and their max index
		if (!poolInfo.lockForRead()) {
			// Failing to get the lock returns an empty list rather than throwing, so the caller
			// gets no names this round.
			log.debug("Failed to lock pool {} for read. Retry later.", poolInfo.getName());
			return machineNames;
		}

		machines = poolInfo.getVmNames();
		poolInfo.releaseReadLock();

		log.trace("Read {} machines from pool {}", machines.size(), poolInfo.getName());

		maxMachineIndex = findMaxMachineIndex();

		// Find the missing machine name
		if (poolInfo.isVmNameReuseAllowed() && machines.size() < maxMachineIndex) {
			// Gaps can exist only when there are fewer machines than the highest index; for
			// example, 3 machines with a highest index of 5 leave at least two free indexes.
			machineNames = getMissingMachineNames(machineNamePrefix, machinePathPrefix, machineCount);
			log.debug("Reuse machine name is enabled for pool {}. Reused name for {} missing machines.",
					poolInfo.getName(), machineNames.size());
		}

		// Allocate new machine index
		while (machineNames.size() < machineCount && poolInfo.getVmMaximumCount() > maxMachineIndex) {
			// New indexes are taken above the current highest until enough names are found or the
			// pool maximum is reached. With a highest index of 5, a need for 3 and a maximum of 7,
			// this yields only -0006 and -0007, so the list can be shorter than machineCount.
			String machineName = generateMachineName(machineNamePrefix, ++maxMachineIndex);
			machineNames.add(machineName);

			log.trace("Allocate machine name in pool {} using max index {}", poolInfo.getName(), maxMachineIndex);
		}

		return machineNames;
	}

	private List<String> getMissingMachineNames(String namePrefix, String pathPrefix, int machineCount) throws Exception {
		List<String> machineNames = new ArrayList<String>(machineCount);

		// Find the missing machine index
		log.trace("Searching missing machine in the pool {}", poolInfo.getName());
		// Scans upward from index 1, so the lowest free indexes are reused first.
		for (int iMachine = MACHINE_INDEX_START; iMachine <= maxMachineIndex; ++iMachine) {
			String machineName = generateMachineName(namePrefix, iMachine);
			log.trace("Checking name conflicts for machine {}", machineName);

			// Check whether name already exists
			if (machines.contains(machineName)) {
				continue;
			}

			// Check whether the machine path is still pending or recorded in LDAP
			String machinePath = pathPrefix + machineName;
			// The path prefix is joined directly to the name, so any separator must already be
			// part of the prefix.
			if (doesVmPathExist(machinePath)) {
				log.debug("Skip missing machine {}. Machine path exists in LDAP.", machineName);
				continue;
			}

			// Found missing machine
			log.debug("Reusing {} missing/deleted machine name in pool {}", machineName, poolInfo.getName());
			machineNames.add(machineName);
			if (machineNames.size() == machineCount) {
				break;	// We need no more names
			}
		}

		log.trace("Found {} missing/deleted machines in pool {}", machineNames.size(), poolInfo.getName());
		return machineNames;
	}

	private boolean doesVmPathExist(String vmPath) throws NamingException {
		// A pending operation on the path counts as taken even before LDAP records it.
		if (driver.getPendingOperationSet().isInSet(vmPath)) {
			log.trace("Pending operation found for machine. vmPath {} exists.", vmPath);
			return true;
		}

		DirContext context = null;
		try {
			context = this.driver.getLdapContext();
			// the path is passed as a filter argument so that it is escaped
			String searchString = "(pae-VmPath={0})";

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(null);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration<SearchResult> vmQuery = context.search("ou=Servers", searchString, new Object[] { vmPath }, controls);

			// Becomes true if any entry under ou=Servers has exactly this path.
			boolean available = false;
			while (vmQuery != null && vmQuery.hasMoreElements()) {
				SearchResult sr = vmQuery.next();
				log.trace("LDAP record found for {}. vmPath {} exists.", sr.getNameInNamespace(), vmPath);
				available = true;
			}

			return available;
		} finally {
			Util.closeContext(context, false);
		}
	}
}
