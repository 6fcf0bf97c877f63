/*
 * Keeps a key prefix and an update map for vSAN datastore cost data; null inputs are replaced by
 * an empty string and a new HashMap.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import java.util.HashMap;
import java.util.Map;

public class VirtualSANUpdateUtil {

	public static class VsanDatastoreCostUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public VsanDatastoreCostUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}
}
