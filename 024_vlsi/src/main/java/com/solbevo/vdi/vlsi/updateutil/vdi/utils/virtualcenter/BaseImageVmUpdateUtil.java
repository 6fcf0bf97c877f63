/*
 * Holds a key prefix and an update map for base image VM data; neither nested helper has a method
 * that writes entries into the map.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import java.util.HashMap;
import java.util.Map;

public class BaseImageVmUpdateUtil {
	public static class BaseImageVmInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public BaseImageVmInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			// A null prefix turns into an empty string and a null map into a new HashMap owned by
			// this helper alone.
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class BaseImageVmIncompatibleReasonsUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public BaseImageVmIncompatibleReasonsUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}
}
