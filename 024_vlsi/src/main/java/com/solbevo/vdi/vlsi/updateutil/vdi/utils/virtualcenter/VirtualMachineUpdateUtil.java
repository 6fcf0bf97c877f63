/*
 * Pairs a key prefix with an update map for virtual machine data; the two nested helpers store
 * these but expose no methods that add entries.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import java.util.HashMap;
import java.util.Map;

public class VirtualMachineUpdateUtil {

	public static class VirtualMachineInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public VirtualMachineInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			// A null prefix becomes an empty string; a null map is swapped for a new HashMap kept
			// only by this instance.
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class VirtualMachineIncompatibleReasonsUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public VirtualMachineIncompatibleReasonsUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}
}
