/*
 * Records field changes for base image snapshots as entries in a caller's map, each keyed by a
 * prefix plus a field name; only the info helper has setters that write entries.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import java.util.HashMap;
import java.util.Map;

public class BaseImageSnapshotUpdateUtil {
	public static class BaseImageSnapshotInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public BaseImageSnapshotInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			// A null prefix becomes empty, so keys are bare field names, and a null map is
			// replaced by a fresh HashMap held only by this instance.
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}

		public void setNumCPU(Integer value) {
			updates.put(prefix+"numCPU", value);
		}

		public void setNumCoresPerSocket(Integer value) {
			updates.put(prefix+"numCoresPerSocket", value);
		}
	}

	public static class BaseImageSnapshotIncompatibleReasonsUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public BaseImageSnapshotIncompatibleReasonsUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}
}
